package ly.eras.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class DeliveryTest extends AppCase {
    private String key;

    @Before public void setUp() {
        key = Device.key(ctx);
    }

    @Test public void backgroundPullShowsNewRowsAndStopsWhenSignedOut() throws Exception {
        Device.setSignedIn(ctx, true);
        long first = backend.addRow(key, "طلب جديد", "#7", "/orders/7");
        long second = backend.addRow(key, "طلب جديد", "#8", null);
        PushJob job = Robolectric.buildService(PushJob.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        assertNotNull(tray.getNotification("eras-event-" + first, 100));
        assertNotNull(tray.getNotification("eras-event-" + second, 100));
        assertEquals(second, Device.lastId(ctx));

        PushJob.schedule(ctx);
        PushJob.requestNow(ctx);
        Device.setSignedIn(ctx, false);
        assertFalse(job.onStartJob(null));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void liveAlertsRingTheSocketAndRaiseNoBanner() throws Exception {
        Device.setSignedIn(ctx, true);
        MainActivity.inForeground = true;
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        await(() -> backend.listening(key));
        Thread.sleep(1600);   // past the window in which PushService merges pulls
        long id = backend.addRow(key, "طلب جديد", "#9", "/orders/9");
        long added = System.currentTimeMillis();
        await(() -> Device.lastId(ctx) == id);
        assertTrue("pulled on the ring, not on the 10 s poll", System.currentTimeMillis() - added < 5000);
        assertEquals(0, tray.size());

        service.destroy();
        await(() -> !backend.listening(key));
    }

    @Test public void bootRearmsOnlyASignedInPhone() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        Device.setSignedIn(ctx, true);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(jobs.getPendingJob(1501).isPeriodic());
        assertNotNull(jobs.getPendingJob(1502));
    }

    private void push(Intent message) {
        Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1);
    }

    @Test public void pushMessagesShowOneAlertPerTag() {
        push(new Intent().putExtra("title", "طلب جديد").putExtra("body", "#1").putExtra("tag", "order-1"));
        push(new Intent().putExtra("notification.title", "طلب معدل").putExtra("tag", "order-1"));
        push(new Intent().putExtra("body", "no title anywhere"));
        List<Notification> shown = tray.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("طلب معدل", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test public void newPushTokenReachesTheBackend() throws Exception {
        Device.setSignedIn(ctx, true);
        push(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "token-1"));
        await(() -> "token-1".equals(backend.token(key)));
        await(() -> Device.prefs(ctx).getBoolean("fcm_ok", false));
    }

    @Test public void deviceKeyIsKeptAndAMalformedOneReplaced() {
        assertTrue(key.matches("[0-9a-f]{64}"));
        assertEquals(key, Device.key(ctx));
        Device.prefs(ctx).edit().putString("device_key", key.toUpperCase()).commit();
        String replaced = Device.key(ctx);
        assertTrue(replaced.matches("[0-9a-f]{64}"));
        assertNotEquals(key, replaced);
    }

    @Test public void topicsAndAlertUrls() {
        assertEquals("eras-dev-9ccf1ee1f1616fee2de3eb450492c3e6239ac13fdf70fc79bdb55aac969b9ea6", PushApi.topic(""));
        assertEquals("https://shop-portal.example/orders/7", Notifier.absolute("orders/7"));
        assertEquals("https://shop-portal.example/orders/7", Notifier.absolute("/orders/7"));
        assertEquals("https://elsewhere.example/x", Notifier.absolute("https://elsewhere.example/x"));
    }

    @Test public void backendErrorsCarryTheirBody() {
        IOException e = assertThrows(IOException.class, () -> PushApi.call("no_such_function", "{}"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("backend answered 404: {\"message\":\"no function"));
    }
}
