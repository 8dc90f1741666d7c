package tr.com.xc.coininsight;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts account actions as JSON to account.php on a background thread, keeping the session in
 * cookies, and posts each reply to the main looper. A reply holding member replaces member().
 */
final class AccountClient {
    interface Callback { void result(JSONObject response, boolean ok); }
    final CookieManager cookies = new CookieManager();
    final String language = Locale.getDefault().getLanguage();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    volatile JSONObject member;

    JSONObject member() { return member; }

    void action(JSONObject body, Callback callback) {
        executor.execute(() -> {
            JSONObject response = new JSONObject();
            boolean ok = false;
            HttpURLConnection connection = null;
            try {
                URI uri = new URI(MarketRepository.SERVER + "/account.php");
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                for (Map.Entry<String, List<String>> item : cookies.get(uri, Collections.emptyMap()).entrySet())
                    connection.setRequestProperty(item.getKey(), TextUtils.join("; ", item.getValue()));
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
                int code = connection.getResponseCode();
                cookies.put(uri, connection.getHeaderFields());
                try (InputStream input = connection.getInputStream()) { response = new JSONObject(MarketRepository.read(input)); }
                ok = code == HttpURLConnection.HTTP_OK;
                if (response.has("member")) member = response.optJSONObject("member");
            } catch (Exception error) {
                Log.w("XCAccount", error.getClass().getSimpleName() + ": " + error.getMessage());
            } finally { if (connection != null) connection.disconnect(); }
            JSONObject value = response;
            boolean isOk = ok;
            main.post(() -> callback.result(value, isOk));
        });
    }
}
