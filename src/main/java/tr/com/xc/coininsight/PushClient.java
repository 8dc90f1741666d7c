/*
 * Keeps this device's Firebase Cloud Messaging registration in step with the signed-in member's
 * push preference, storing its state in a private SharedPreferences file. sync reads the member
 * from AccountClient. If the member has opted out, it clears local state and deletes the token;
 * otherwise it records the user and language, creates the notification channel, gets a token and
 * registers it with the server through client.action. beforeLogout clears local state first and
 * then, if push was enabled, asks the server to unregister this installation before running done.
 */
package tr.com.xc.coininsight;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;

/** Firebase push registration for members who opted in to announcements. */
final class PushClient {
    static final String PREFS = "xc.push";
    static final String CHANNEL = "xc_announcements";
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * The ID is created on first use and reused afterwards; clear does not remove it, so
     * unregistering refers to the same installation.
     */
    static String installation(Context context) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString("installation", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("installation", value).apply();
        }
        return value;
    }
    /**
     * Channels exist only from API 26; creating one again with the same id updates its name and
     * description rather than adding another.
     */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "XC", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("XC announcements / XC duyuruları");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    /**
     * The runtime permission is checked only from API 33, and notifications must also be enabled
     * for the app.
     */
    static boolean permission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
    static void clear(Context context) {
        // Removing the registered signature makes the next opt-in register again, and turning off
        // auto-init keeps Firebase from creating a new token by itself.
        prefs(context).edit().putLong("user", 0).putBoolean("enabled", false).remove("registered").apply();
        context.getSystemService(NotificationManager.class).cancelAll();
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseMessaging.getInstance().deleteToken();
    }
    static void sync(Context context, AccountClient client, boolean permitted) {
        // With permitted false, nothing changes, not even clearing.
        if (!permitted) return;
        JSONObject member = client.member();
        SharedPreferences prefs = prefs(context);
        if (member == null || !member.optBoolean("push_opt_in") || !member.optBoolean("push_available")) {
            // Clearing happens only when push was enabled, so repeated syncs while opted out do
            // not delete the token each time.
            if (prefs.getBoolean("enabled", false)) clear(context);
            return;
        }
        long user = member.optLong("id");
        String language = member.optString("message_language", client.language);
        // These values are saved before the permission check, so enabled follows the member's
        // choice even when the system blocks notifications.
        prefs.edit().putLong("user", user).putString("language", language).putBoolean("enabled", true).apply();

        if (!permission(context)) return;
        channel(context);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            prefs.edit().putString("token", token).apply();
            // Registration is repeated when the user, language or token changes, or when the last
            // success is an hour old.
            String signature = user + ":" + language + ":" + token;
            long age = System.currentTimeMillis() - prefs.getLong("registered_at", 0);
            if (signature.equals(prefs.getString("registered", "")) && age < DateUtils.HOUR_IN_MILLIS) return;
            JSONObject current = client.member();
            // The member is read again inside the asynchronous listener; if the user changed or
            // clear ran in the meantime, registration is skipped.
            if (current == null || current.optLong("id") != user || !prefs.getBoolean("enabled", false)) return;
            try {
                JSONObject body = new JSONObject();
                body.put("action", "register_push");
                body.put("token", token);
                body.put("installation_id", installation(context));
                client.action(body, (response, ok) -> {
                    // Only a confirmed success stores the signature and time, so a failure is
                    // retried on the next sync.
                    if (ok && response.optBoolean("ok")) {
                        prefs.edit().putString("registered", signature)
                                .putLong("registered_at", System.currentTimeMillis()).apply();
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }
    /**
     * enabled is read before clear resets it. done runs immediately when push was off or the
     * request cannot be built; otherwise it runs once the server replies, whatever the outcome.
     */
    static void beforeLogout(Context context, AccountClient client, Runnable done) {
        boolean registered = prefs(context).getBoolean("enabled", false);
        clear(context);
        if (!registered) {
            done.run();
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("action", "unregister_push");
            body.put("installation_id", installation(context));
            client.action(body, (response, ok) -> done.run());
        } catch (Exception ignored) {
            done.run();
        }
    }
}
