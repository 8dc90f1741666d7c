package tr.com.xc.coininsight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.xc.coininsight.AppTest.await;
import static tr.com.xc.coininsight.AppTest.server;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PushClient.prefs(app);

    @Before public void up() throws Exception { server(); }

    @Test public void snapshotRefusesBadPayloadsAndRanksTiesAndUnscoredLast() throws Exception {
        StringBuilder many = new StringBuilder("{id:0}");
        for (int i = 1; i <= 1000; i++) many.append(",{id:").append(i).append('}');
        for (String bad : new String[] { "{coins:[{id:1}]}", "{updated_at:t}", "{updated_at:t,coins:[]}",
                "{updated_at:t,coins:[" + many + "]}", "{updated_at:t,coins:[{id:1},{id:1}]}", "{updated_at:t,coins:[{}]}" }) {
            try {
                new MarketRepository.Snapshot(bad);
                fail(bad);
            } catch (JSONException expected) { }
        }
        MarketRepository.Snapshot snapshot = new MarketRepository.Snapshot(
                "{updated_at:t,coins:[{id:a,research_score:9},{id:b,research_score:7},{id:c,research_score:null},{id:d,research_score:9},{id:e,research_score:-1}]}");
        Object[] ranks = new Object[5];
        for (int i = 0; i < 5; i++) ranks[i] = snapshot.coins.get(i).raw.get("research_rank");
        assertArrayEquals(new Object[] { 1, 3, JSONObject.NULL, 1, 4 }, ranks);
    }

    @Test public void loadIgnoresCallsWhileBusyAndAfterClose() throws Exception {
        MarketRepository repository = new MarketRepository(app.getFilesDir());
        int[] calls = { 0 };
        repository.load((snapshot, stale) -> calls[0]++);
        repository.load((snapshot, stale) -> calls[0] += 10);
        await(() -> calls[0] > 0);
        repository.executor.shutdown();
        assertTrue(repository.executor.awaitTermination(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        repository.close();
        repository.load((snapshot, stale) -> calls[0]++);
        repository.history("BTC", 30, (prices, from, to, cached) -> calls[0]++);
    }

    @Test public void historyOfAnUnknownCoinWithNoSavedFileIsEmpty() throws Exception {
        Object[] result = new Object[4];
        new MarketRepository(app.getFilesDir()).history("XYZ/USD", 7, (prices, from, to, cached) -> {
            result[0] = prices.length;
            result[1] = from;
            result[2] = to;
            result[3] = cached;
        });
        await(() -> result[3] != null);
        assertArrayEquals(new Object[] { 0, "", "", true }, result);
        assertFalse(new File(app.getFilesDir(), "history-XYZ_USD-7.json").exists());
    }

    @Test public void uriSafeAndTheReadCap() throws Exception {
        assertEquals("BTC_USD-1", MarketRepository.safeFileName("BTC/USD-1"));
        assertEquals(12 * 1024 * 1024, MarketRepository.read(new ByteArrayInputStream(new byte[12 * 1024 * 1024])).length());
        try {
            MarketRepository.read(new ByteArrayInputStream(new byte[12 * 1024 * 1024 + 1]));
            fail();
        } catch (IOException expected) { }
    }

    @Test public void providerRefusesOtherModesPathsAuthoritiesAndMissingFile() throws Exception {
        UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class);
        Uri apk = Uri.parse("content://tr.com.xc.coininsight.updates/app.apk");
        assertNull(provider.query(apk, null, null, null, null));
        File file = new File(app.getCacheDir(), "updates/app.apk");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        for (Object[] call : new Object[][] { { apk, "w" }, { apk, "rw" }, { Uri.parse("content://tr.com.xc.coininsight.updates/other.apk"), "r" },
                { Uri.parse("content://tr.com.xc.coininsight.files/app.apk"), "r" } }) {
            try {
                provider.openFile((Uri) call[0], (String) call[1]).close();
                fail(call[0] + " " + call[1]);
            } catch (FileNotFoundException expected) { }
        }
        assertNull(provider.query(Uri.parse("content://tr.com.xc.coininsight.files/app.apk"), null, null, null, null));
        try (Cursor cursor = provider.query(apk, new String[] { "_data", OpenableColumns.SIZE }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.isNull(0));
            assertEquals(0, cursor.getLong(1));
        }
    }

    static String token() {
        String[] token = { null };
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(value -> token[0] = value);
        return token[0];
    }

    @Test public void syncWhileOptedOutClearsOnlyWhenPushWasEnabled() {
        AccountClient anonymous = new AccountClient();
        String token = token();
        PushClient.sync(app, anonymous, true);
        assertEquals(token, token());
        prefs.edit().putBoolean("enabled", true).putString("registered", "7:tr:" + token).apply();
        PushClient.sync(app, anonymous, true);
        assertNotEquals(token, token());
        assertFalse(prefs.getBoolean("enabled", true));
        assertFalse(prefs.contains("registered"));
    }

    AccountClient member() throws Exception {
        AccountClient client = new AccountClient();
        client.action(MainActivity.body("login", "email", "ayse@example.com", "password", "insight7"), (response, ok) -> { });
        await(() -> client.member() != null);
        return client;
    }

    /** Runs what the client has queued and the replies it posts. */
    static void drain(AccountClient client) throws Exception {
        client.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void registrationIsRetriedAfterAFailureAndNotRepeatedWithinTheHour() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AccountClient client = member();
        String installation = PushClient.installation(app);
        server.down = true;
        PushClient.sync(app, client, true);
        drain(client);
        assertFalse(prefs.contains("registered"));
        server.down = false;
        PushClient.sync(app, client, true);
        drain(client);
        assertTrue(server.tokens.containsKey(installation));
        server.tokens.remove(installation);
        PushClient.sync(app, client, true);
        drain(client);
        assertFalse(server.tokens.containsKey(installation));
        prefs.edit().putLong("registered_at", System.currentTimeMillis() - 3_600_001L).apply();
        PushClient.sync(app, client, true);
        drain(client);
        assertTrue(server.tokens.containsKey(installation));
    }

    @Test public void beforeLogoutWithPushOffRunsDoneWithoutTheServer() throws Exception {
        AccountClient client = member();
        String installation = PushClient.installation(app);
        server.tokens.put(installation, "kept");
        boolean[] done = { false };
        PushClient.beforeLogout(app, client, () -> done[0] = true);
        assertTrue(done[0]);
        drain(client);
        assertEquals("kept", server.tokens.get(installation));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void sparkViewInsetsEvenlySpacedPointsAndDrawsAFlatSeriesAtMidHeight() {
        SparkView view = new SparkView(app);
        view.layout(0, 0, 112, 112);
        Canvas canvas = new Canvas(Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888));
        RectF bounds = new RectF();
        view.set(new double[] { 5, 1, 3, 2, 4 }, 0xff000000);
        view.draw(canvas);
        view.line.computeBounds(bounds, true);
        assertEquals(new RectF(6, 6, 106, 106), bounds);
        // (6,6) (31,106) (56,56) (81,81) (106,31)
        double length = Math.hypot(25, 100) + 2 * Math.hypot(25, 50) + Math.hypot(25, 25);
        assertEquals(length, new PathMeasure(view.line, false).getLength(), 0.01);
        view.set(new double[] { 2, 2 }, 0xff000000);
        view.draw(canvas);
        view.line.computeBounds(bounds, true);
        assertEquals(new RectF(6, 56, 106, 56), bounds);
    }
}
