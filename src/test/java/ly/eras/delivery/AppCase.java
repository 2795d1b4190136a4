package ly.eras.delivery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import backend.Backend;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app under Robolectric, its backend stand-in, its tray and its jobs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    Application ctx;
    Backend backend;
    ShadowNotificationManager tray;
    JobScheduler jobs;

    @Before public void setUpApp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        backend = Backend.start(Config.API_KEY);
        tray = shadowOf(ctx.getSystemService(NotificationManager.class));
        jobs = ctx.getSystemService(JobScheduler.class);
        MainActivity.inForeground = false;
    }

    /** Waits up to 10 s for a condition that another thread makes true. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
