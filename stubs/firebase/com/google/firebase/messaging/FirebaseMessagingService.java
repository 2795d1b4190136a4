// Stand-in for Google's push SDK (com.google.firebase.messaging). The push service starts it with
// a delivered message as the intent's extras: "notification.title" and "notification.body" form the
// notification part, every other string extra the data. An intent with the NEW_TOKEN action hands
// its "token" extra to onNewToken instead.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String NOTIFICATION = "notification.";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (NEW_TOKEN.equals(intent == null ? null : intent.getAction())) {
            onNewToken(extras == null ? null : extras.getString("token"));
        } else if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String k : extras.keySet()) {
                String v = extras.getString(k);
                if (v != null && !k.startsWith(NOTIFICATION)) data.put(k, v);
            }
            String title = extras.getString(NOTIFICATION + "title"), body = extras.getString(NOTIFICATION + "body");
            onMessageReceived(new RemoteMessage(data,
                title == null && body == null ? null : new RemoteMessage.Notification(title, body)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
