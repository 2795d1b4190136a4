/*
 * Sends this device's Firebase Cloud Messaging token to the backend, keyed by the device key, and
 * turns incoming messages into tray alerts through Notifier. A fresh token fetch and a token
 * rotation both end in save, which posts on a background thread and records under fcm_ok whether
 * the backend answered true.
 */
package ly.eras.delivery;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Registers this device's FCM token with the backend and shows incoming FCM messages. */
public class FcmService extends FirebaseMessagingService {

    /** Push a fresh FCM token for this device's key. */
    static void refreshToken(Context ctx) {
        // The success listener runs later, so it holds the application context rather than the
        // caller's.
        Context app = ctx.getApplicationContext();
        // Any throwable from reaching Firebase is swallowed, and the token is then simply not
        // sent.
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(t -> save(app, t));
        } catch (Throwable ignored) {}
    }

    private static void save(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        if (!Device.signedIn(ctx)) return;
        final String dk = Device.key(ctx);
        // Network calls cannot run on the main thread, so the post runs on its own thread.
        new Thread(() -> {
            try {
                String body = "{\"p_token\":\"" + dk + "\",\"p_fcm\":\""
                    + token.replace("\"", "") + "\"}";
                String res = PushApi.call("set_native_fcm_token", body);
                // Remember whether the backend accepted the token.
                Device.prefs(ctx).edit().putBoolean("fcm_ok", "true".equals(res.trim())).apply();
            } catch (Throwable ignored) {
                // Any failure, including an error status that PushApi.call throws as IOException,
                // records fcm_ok as false.
                Device.prefs(ctx).edit().putBoolean("fcm_ok", false).apply();
            }
        }).start();
    }

    @Override public void onNewToken(String token) { save(this, token); }

    @Override public void onMessageReceived(RemoteMessage m) {
        Map<String, String> d = m.getData();
        // Data fields win; the notification payload only fills a title or body that the data left
        // null.
        String title = d.get("title"), body = d.get("body"), url = d.get("url");
        if (m.getNotification() != null) {
            if (title == null) title = m.getNotification().getTitle();
            if (body == null) body = m.getNotification().getBody();
        }
        if (title == null) return;
        String tag = d.get("tag");
        // A tag gives a stable id, so later messages with the same tag replace the alert; without
        // one, the time in milliseconds mod 100000 gives an id from 0 to 99999.
        int id = tag != null ? tag.hashCode()
                 : (int) (System.currentTimeMillis() % 100000);
        // Masking clears the sign bit of a negative hash, e.g. -5 becomes 2147483643.
        Notifier.show(this, id & 0x7fffffff, title, body == null ? "" : body, url);
    }
}
