package tr.com.xc.coininsight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import market.MarketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job from the app's start, MainActivity, against the stand-in server; prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static MarketServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { server(); }

    static void server() throws Exception {
        if (server == null) {
            server = new MarketServer();
            System.setProperty("xc.server", server.url());
        }
        server.down = false;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app as its launcher does and waits for the market's answer. */
    MainActivity start() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        await(() -> activity.status.length() > 0);
        return activity;
    }

    static String screen(MainActivity activity, String step) {
        StringBuilder text = new StringBuilder();
        for (TextView view : new TextView[] { activity.note, activity.status, activity.range }) text.append(view.getText()).append(" | ");
        text.append(activity.chart.prices.length).append(" chart points");
        for (int i = 0; i < activity.list.getChildCount(); i++) text.append("\n  ").append(((TextView) activity.list.getChildAt(i)).getText());
        System.out.println("[" + step + "] " + text);
        return text.toString();
    }

    void signIn(MainActivity activity, String password) {
        activity.email.setText("ayse@example.com");
        activity.password.setText(password);
        activity.signIn.performClick();
    }

    @Test public void marketListIsRankedCachedAndShownOffline() throws Exception {
        server.down = true;
        MainActivity activity = start();
        screen(activity, "no source");
        assertEquals("Market source unavailable", activity.status.getText().toString());
        server.down = false;
        File unwritable = new File(app.getFilesDir(), "market.tmp");
        assertTrue(unwritable.mkdir());
        assertEquals("Market source unavailable", start().status.getText().toString());
        assertTrue(unwritable.delete());
        assertEquals(" | Updated 2026-12-16T09:00:00Z |  | 0 chart points\n  #1  BTC  97250.5\n  #1  ETH  3620.1\n  #3  SOL  212.4\n  -  DOGE  0.41",
                screen(start(), "market"));
        server.down = true;
        activity = start();
        assertEquals("Updated 2026-12-16T09:00:00Z (offline)", activity.status.getText().toString());
        assertEquals(4, activity.list.getChildCount());
    }

    @Test public void tappedCoinShowsItsHistoryAndItsSavedFileOffline() throws Exception {
        MainActivity activity = start();
        activity.list.getChildAt(0).performClick();
        await(() -> activity.range.length() > 0);
        assertEquals("BTC: 2026-12-12 to 2026-12-16", activity.range.getText().toString());
        double[] prices = { 94100, 95320, 93980, 96410, 97250.5 };
        assertArrayEquals(prices, activity.chart.prices, 0);
        screen(activity, "chart");
        server.down = true;
        activity.list.getChildAt(0).performClick();
        await(() -> activity.range.getText().toString().endsWith("(offline)"));
        assertArrayEquals(prices, activity.chart.prices, 0);
    }

    @Test public void signInAsksForNotificationsAndRegistersPush() throws Exception {
        MainActivity activity = start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        signIn(activity, "wrong");
        await(() -> activity.note.length() > 0);
        assertEquals("Wrong email or password", activity.note.getText().toString());
        signIn(activity, "insight7");
        await(() -> activity.note.getText().toString().startsWith("Signed in") && activity.repository.latest.viewerId == 7);
        assertFalse(new File(app.getFilesDir(), "market.json").exists());
        String installation = PushClient.installation(app);
        assertFalse(server.tokens.containsKey(installation));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
        await(() -> server.tokens.containsKey(installation));
        assertEquals(PushClient.prefs(app).getString("token", null), server.tokens.get(installation));
        screen(activity, "signed in, push registered");
    }

    @Test public void signOutUnregistersPushAndReloadsAnonymous() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        signIn(activity, "insight7");
        String installation = PushClient.installation(app);
        await(() -> server.tokens.containsKey(installation) && activity.repository.latest.viewerId == 7);
        activity.signOut.performClick();
        await(() -> !server.tokens.containsKey(installation) && activity.repository.latest.viewerId == 0 && activity.note.length() == 0);
        assertEquals(null, activity.account.member());
        assertFalse(PushClient.prefs(app).getBoolean("enabled", true));
        screen(activity, "signed out, push unregistered");
    }

    @Test public void updateFileIsServedReadOnly() throws Exception {
        File file = new File(app.getCacheDir(), "updates/app.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 'P', 'K', 3, 4 });
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://tr.com.xc.coininsight.updates/app.apk");
        try (InputStream input = resolver.openInputStream(uri)) { assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, input.readAllBytes()); }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("app.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    }

    @Test public void leavingTheScreenDropsLateResults() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        await(() -> activity.list.getChildCount() == 4);
        activity.history("BTC");
        controller.destroy();
        assertTrue(activity.repository.executor.awaitTermination(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.range.length());
        assertEquals(0, activity.chart.prices.length);
    }
}
