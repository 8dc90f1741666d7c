/*
 * Fetches a market snapshot of coins from the server on a background thread and delivers it on the
 * Android main thread. If the fetch fails, it falls back to the last snapshot in memory or the
 * copy cached on disk. load and history share one single-thread executor, so their requests run
 * one after another and never write cache files at the same time. Snapshot parses and validates
 * the JSON and ranks the coins by research_score. close sets closed, interrupts the worker and
 * drops pending posts, and each posted callback checks closed again before it runs.
 */
package tr.com.xc.coininsight;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketRepository {
    /** The server's base URL: the system property xc.server, by default https://market.example. */
    static final String SERVER = System.getProperty("xc.server", "https://market.example");
    static final String ENDPOINT = SERVER + "/api.php?model=2";
    /**
     * snapshot can be null when nothing is in memory or on disk and the fetch failed; stale is
     * true whenever the network fetch failed.
     */
    interface Callback { void result(Snapshot snapshot, boolean stale); }
    /**
     * When neither the network nor the disk cache gives a readable points array, prices is empty
     * and from and to are empty strings; cached is true whenever the network request failed.
     */
    interface HistoryCallback { void result(double[] prices, String from, String to, boolean cached); }
    final File cache;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both flags are volatile because the worker thread writes busy and the caller's thread reads
     * it; busy makes load ignore calls while a load is running, and closed stops new work and
     * result delivery.
     */
    volatile boolean busy, closed;
    /**
     * Holds the last result so that a failed refresh returns the previous data instead of reading
     * the disk again.
     */
    Snapshot latest;
    /**
     * When set, the cookies it holds for ENDPOINT are copied into the request headers; when null,
     * no cookie headers are sent.
     */
    CookieManager cookies;
    MarketRepository(File directory) { cache = new File(directory, "market.json"); }
    void load(Callback callback) { load(callback, true); }
    /**
     * With cached false the disk copy is skipped, but latest is still used as the fallback.
     */
    void load(Callback callback, boolean cached) {
        // A call made while another load runs is dropped, and its callback never fires.
        if (busy || closed) return;
        busy = true;
        executor.execute(() -> {
            Snapshot snapshot = latest;
            // The disk copy is read only when nothing is in memory; a missing or unparsable file
            // leaves snapshot null.
            if (cached && snapshot == null && cache.isFile()) {
                try (InputStream input = new FileInputStream(cache)) { snapshot = new Snapshot(read(input)); }
                catch (Exception ignored) { }
            }
            HttpURLConnection connection = null;
            boolean stale = false;
            try {
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // Redirects are not followed, so a 3xx response fails the 200 check below and
                // counts as stale.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "XCAndroid/1.2");
                CookieManager jar = cookies;
                // CookieManager.get returns header names mapped to values, for example Cookie ->
                // [a=1, b=2], which is sent as "a=1; b=2".
                if (jar != null) for (Map.Entry<String, List<String>> item : jar.get(new URI(ENDPOINT), Collections.emptyMap()).entrySet())
                    connection.setRequestProperty(item.getKey(), TextUtils.join("; ", item.getValue()));
                // A non-200 status is turned into an exception so that it takes the same stale
                // path as network errors.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Source unavailable");
                String text;
                try (InputStream input = connection.getInputStream()) { text = read(input); }
                // The payload is parsed before anything is written, so a malformed response throws
                // and never replaces the cache.
                Snapshot fresh = new Snapshot(text);
                if (fresh.viewerId == 0) {
                    // Only anonymous payloads are cached; an account-specific snapshot
                    // removes the cached copy instead.
                    File temporary = new File(cache.getParentFile(), "market.tmp");
                    // The full text is written and synced to a temporary file and then moved into
                    // place by rename, so market.json is never left half written; if the rename
                    // fails, the temporary file is removed and the old cache stays.
                    try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(text.getBytes("UTF-8")); output.getFD().sync(); }
                    if (!temporary.renameTo(cache)) temporary.delete();
                } else {
                    cache.delete();
                }
                snapshot = fresh;
            }
            catch (Exception error) {
                // On failure, snapshot keeps the fallback from memory or disk.
                Log.w("XCMarket", error.getClass().getSimpleName() + ": " + error.getMessage());
                stale = true;
            } finally { if (connection != null) connection.disconnect(); }
            // This also runs on failure, so a snapshot read from disk becomes latest for later
            // loads.
            latest = snapshot;
            // busy is cleared before the callback is posted, so the callback itself can start
            // another load.
            busy = false;
            Snapshot value = snapshot;
            boolean isStale = stale;
            // closed is checked again on the main thread because close may run after the post but
            // before the callback executes.
            main.post(() -> { if (!closed) callback.result(value, isStale); });
        });
    }
    /**
     * After close, load and history return at once; shutdownNow interrupts a running task, and
     * pending main-thread posts are removed.
     */
    void close() {
        closed = true;
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * history has no busy guard, so calls queue on the executor. Each symbol and day count gets
     * its own cache file: symbol BTC/USD with days 30 uses history-BTC_USD-30.json.
     */
    void history(String symbol, int days, HistoryCallback callback) {
        if (closed) return;
        executor.execute(() -> {
            File file = new File(cache.getParentFile(), "history-" + safeFileName(symbol) + "-" + days + ".json");
            String text = null;
            boolean stale = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(SERVER + "/history.php?coin="
                        + URLEncoder.encode(symbol, "UTF-8") + "&days=" + days).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("History unavailable");
                try (InputStream input = connection.getInputStream()) { text = read(input); }
                // The body is parsed only to check that a points array exists before it overwrites
                // the cache; an invalid body throws and falls back to the file.
                new JSONObject(text).getJSONArray("points");
                try (FileOutputStream output = new FileOutputStream(file)) { output.write(text.getBytes("UTF-8")); }
            } catch (Exception ignored) {
                stale = true;
                // text is reset first so that a partly read or invalid response is never parsed
                // below.
                text = null;
                try (FileInputStream input = new FileInputStream(file)) { text = read(input); }
                catch (Exception ignoredAlso) { }
            } finally { if (connection != null) connection.disconnect(); }
            // These defaults stay when text is null or has no points array.
            double[] values = new double[0];
            String from = "", to = "";
            try {
                JSONArray points = new JSONObject(text).getJSONArray("points");
                values = new double[points.length()];
                for (int i = 0; i < values.length; i++) values[i] = points.getJSONObject(i).getDouble("price");
                // from and to are the "at" values of the first and last points.
                if (values.length > 0) { from = points.getJSONObject(0).getString("at"); to = points.getJSONObject(values.length - 1).getString("at"); }
            } catch (Exception ignored) { }
            double[] parsed = values;
            String start = from, end = to;
            boolean usedCache = stale;
            main.post(() -> { if (!closed) callback.result(parsed, start, end, usedCache); });
        });
    }

    /**
     * Each character other than an ASCII letter, digit or hyphen becomes an underscore, for
     * example "eth.x/1" becomes "eth_x_1".
     */
    static String safeFileName(String value) { return value.replaceAll("[^a-zA-Z0-9-]", "_"); }

    /**
     * Reads the whole stream and decodes it as UTF-8. The 12 MiB cap is checked after each 8 KiB
     * chunk, so the data can pass the cap by up to one chunk before the read stops.
     */
    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            if (output.size() > 12 * 1024 * 1024) throw new IOException("Response too large");
        }
        return output.toString("UTF-8");
    }

    /**
     * Parses one market payload. Any missing required field, bad coin count or duplicate id throws
     * JSONException and rejects the whole snapshot.
     */
    static final class Snapshot {
        final List<Coin> coins = new ArrayList<>();
        final String updated;
        final long viewerId;
        final boolean relativeAllowed;
        final int tierId;
        Snapshot(String raw) throws JSONException {
            JSONObject object = new JSONObject(raw);
            JSONObject access = object.optJSONObject("access");
            // Without an access object, viewerId is 0 (anonymous, so load caches it),
            // relativeAllowed is false and tierId is 1.
            viewerId = access == null ? 0 : access.optLong("viewer_id");
            relativeAllowed = access != null && access.optBoolean("relative_score");
            tierId = access == null ? 1 : access.optInt("tier_id", 1);
            updated = object.getString("updated_at");
            JSONArray array = object.getJSONArray("coins");
            // The payload must list between 1 and 1000 coins.
            if (array.length() < 1 || array.length() > 1000) throw new JSONException("Invalid universe");
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                Coin coin = new Coin(array.getJSONObject(i));
                // HashSet.add returns false for an id already seen.
                if (!ids.add(coin.id)) throw new JSONException("Duplicate asset");
                coins.add(coin);
            }
            // The sort works on a copy, so coins keeps the server's order.
            List<Coin> ranked = new ArrayList<>(coins);
            ranked.sort((left, right) -> Double.compare(
                    right.sortValue("research_score"), left.sortValue("research_score")));
            Double previous = null;
            int rank = 0;
            for (int i = 0; i < ranked.size(); i++) {
                Coin coin = ranked.get(i);
                Double score = coin.number("research_score");
                if (score == null) {
                    coin.raw.put("research_rank", JSONObject.NULL);
                } else {
                    // Equal scores share a rank and the next distinct score takes its position:
                    // scores 9, 9, 7 get ranks 1, 1, 3. Coins with no score get JSON null instead.
                    if (previous == null || !score.equals(previous)) rank = i + 1;
                    coin.raw.put("research_rank", rank);
                    previous = score;
                }
            }
        }
    }
}
