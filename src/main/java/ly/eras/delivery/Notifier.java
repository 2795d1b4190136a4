/*
 * Builds and posts tray alerts on a high-importance alert channel, each opening MainActivity at
 * the alert's link when tapped. show and showEvent both lead into showTagged, which recreates the
 * channels, raises a shared unread counter shown as the badge number and posts under a tag plus id
 * pair. clearUnread zeroes the counter and cancels the alert-channel notifications. The entry
 * points are synchronized on the class, so the counter and id set stay consistent when several
 * push threads post at once.
 */
package ly.eras.delivery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

/** Shows alerts in the system tray. */
final class Notifier {
    private Notifier() {}

    static final String CH_ALERTS  = "eras_alerts";
    static final String CH_SERVICE = "eras_service";
    static final int SERVICE_ID = 2;

    /**
     * Creating a channel that already exists does not reset the user's settings, so calling this
     * before every post is harmless and makes sure both channels exist.
     */
    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CH_ALERTS,
                ctx.getString(R.string.channel_orders),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.channel_orders_desc));
        ch.setShowBadge(true);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);

        // Minimal importance with no sound, vibration or badge keeps this channel quiet.
        NotificationChannel svc = new NotificationChannel(CH_SERVICE, "خدمة إيراس",
                NotificationManager.IMPORTANCE_MIN);
        svc.setShowBadge(false);
        svc.setSound(null, null);
        svc.enableVibration(false);
        nm.createNotificationChannel(svc);
    }

    /** Opens the app (dashboard) when the alert is tapped, at the alert's URL if it has one. */
    static PendingIntent open(Context ctx, String url, int rc) {
        Intent i = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW);
        // SINGLE_TOP hands the intent to a MainActivity already on top through onNewIntent instead
        // of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.isEmpty()) i.setData(Uri.parse(absolute(url)));
        // The request code is the notification id; FLAG_IMMUTABLE is required for PendingIntents
        // on recent Android versions.
        return PendingIntent.getActivity(ctx, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static String absolute(String url) {
        if (url.startsWith("https://")) return url;
        String path = url.startsWith("/") ? url : "/" + url;
        return "https://" + Config.HOST + path;
    }

    private static final Set<Integer> alertIds = new HashSet<>();
    private static int unread = 0;

    static synchronized void show(Context ctx, int id, String title, String body, String url) {
        showTagged(ctx, "eras-local-" + id, id, title, body, url);
    }

    /** A notification pulled from the backend — tagged by its row id so re-fetching the same
     *  row replaces the banner instead of stacking a duplicate, and counted with the rest. */
    static synchronized void showEvent(Context ctx, long evtId, String title, String body, String url) {
        // Every pulled event shares notification id 100, so the tag carrying the row id is what
        // keeps events apart and lets a repeated row replace its own banner.
        showTagged(ctx, "eras-event-" + evtId, 100, title, body, url);
    }

    private static void showTagged(Context ctx, String tag, int id, String title, String body, String url) {
        channels(ctx);
        // The counter only grows until clearUnread runs; e.g. three alerts in a row give badge
        // number 3.
        unread++;
        alertIds.add(id);
        Notification n = new Notification.Builder(ctx, CH_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_eras)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setColor(ctx.getColor(R.color.brand))
                .setContentTitle(title == null || title.isEmpty() ? ctx.getString(R.string.app_name) : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setNumber(unread).setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(open(ctx, url, id)).build();
        ctx.getSystemService(NotificationManager.class).notify(tag, id, n);
    }

    // Reset the unread count and remove the alert banners.
    static synchronized void clearUnread(Context ctx) {
        unread = 0;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            // Only alert-channel entries are cancelled, so anything on the service channel stays
            // in the tray.
            if (CH_ALERTS.equals(sbn.getNotification().getChannelId()))
                nm.cancel(sbn.getTag(), sbn.getId());
        }
        alertIds.clear();
    }
}
