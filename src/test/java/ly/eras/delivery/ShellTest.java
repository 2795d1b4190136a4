package ly.eras.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public class ShellTest extends AppCase {
    private ShadowApplication host;

    @Before public void setUp() {
        host = shadowOf(ctx);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView web(ActivityController<MainActivity> shell) {
        return (WebView) ((ViewGroup) shell.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity.Bridge page(ActivityController<MainActivity> shell) {
        return (MainActivity.Bridge) shadowOf(web(shell)).getJavascriptInterface("ErasApp");
    }

    private static void assertService(Intent intent) {
        assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
    }

    @Test public void dashboardOpensAndRunsLiveDeliveryOnlyOnScreen() {
        Device.setSignedIn(ctx, true);
        Notifier.show(ctx, 1, "طلب جديد", "#1", null);
        ActivityController<MainActivity> shell = launch(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        assertEquals(Config.START_URL, shadowOf(web(shell)).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(shell.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(MainActivity.inForeground);
        assertEquals(0, tray.size());
        assertService(host.getNextStartedService());

        shell.stop();
        assertFalse(MainActivity.inForeground);
        assertService(host.getNextStoppedService());
        assertNotNull(jobs.getPendingJob(1501));
    }

    @Test public void tappedAlertOpensItsUrlAlsoWhenTheShellIsOpen() {
        Notifier.show(ctx, 7, "طلب جديد", "#7", "/orders/7");
        ActivityController<MainActivity> shell = launch(shadowOf(tray.getNotification("eras-local-7", 7).contentIntent).getSavedIntent());
        assertEquals("https://shop-portal.example/orders/7", shadowOf(web(shell)).getLastLoadedUrl());

        Notifier.show(ctx, 8, "طلب جديد", "#8", "orders/8");
        shell.newIntent(shadowOf(tray.getNotification("eras-local-8", 8).contentIntent).getSavedIntent());
        assertEquals("https://shop-portal.example/orders/8", shadowOf(web(shell)).getLastLoadedUrl());
    }

    @Test public void pageConnectsThePhone() throws Exception {
        MainActivity.Bridge page = page(launch(new Intent(Intent.ACTION_MAIN)));
        String key = page.deviceKey();
        assertEquals(Device.key(ctx), key);
        page.setSignedIn(true);
        assertTrue(Device.signedIn(ctx));
        assertNotNull(jobs.getPendingJob(1501));
        assertService(host.getNextStartedService());
        await(() -> backend.token(key) != null);
        await(() -> Device.prefs(ctx).getBoolean("fcm_ok", false));
    }

    @Test public void pageDisconnectsThePhone() throws Exception {
        MainActivity.Bridge page = page(launch(new Intent(Intent.ACTION_MAIN)));
        String key = page.deviceKey();
        page.setSignedIn(true);
        await(() -> backend.token(key) != null);
        Device.setLastId(ctx, 5);
        PushJob.requestNow(ctx);

        page.setSignedIn(false);
        assertFalse(Device.signedIn(ctx));
        assertEquals(0, Device.lastId(ctx));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertService(host.getNextStoppedService());
        await(() -> backend.token(key) == null);
    }
}
