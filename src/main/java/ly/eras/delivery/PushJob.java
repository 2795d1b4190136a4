package ly.eras.delivery;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodically asks the server for new notifications and shows what it finds,
 * independent of whether the app or its service is running.
 */
public class PushJob extends JobService {

    /**
     * Separate ids matter because schedule() replaces any pending job that has the same id.
     */
    private static final int JOB_ID = 1501;
    private static final int NOW_ID = 1502;

    /** Run a one-shot pull in about a second, once any network is available. */
    static void requestNow(Context ctx) {
        // There is no pending check here, so a repeat call replaces the waiting one-shot and
        // restarts its 1 s delay.
        if (!Device.signedIn(ctx)) return;
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null) return;
            JobInfo j = new JobInfo.Builder(NOW_ID, new ComponentName(ctx, PushJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000)
                .build();
            js.schedule(j);
        } catch (Throwable ignored) {}
    }

    static void schedule(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            // An already-pending periodic job is left alone, so repeat calls do not reset its
            // period.
            if (js == null || js.getPendingJob(JOB_ID) != null) return;
            JobInfo j = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PushJob.class))
                .setPeriodic(15 * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
            js.schedule(j);
        } catch (Throwable ignored) {}
    }

    static void cancel(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js != null) {
                js.cancel(JOB_ID);   // the 15-min periodic pull
                js.cancel(NOW_ID);   // and any pending one-shot, so it can't fire post-disconnect
            }
        } catch (Throwable ignored) {}
    }

    @Override public boolean onStartJob(final JobParameters params) {
        // A job firing after sign-out cancels both jobs and ends at once.
        if (!Device.signedIn(this)) { cancel(this); return false; }
        final Context ctx = getApplicationContext();
        // Returning true keeps the job open until jobFinished, which the finally block always
        // calls.
        new Thread(() -> {
            try {
                PushService.pullOnce(ctx, Device.key(ctx));
            } finally {
                jobFinished(params, false);
            }
        }, "eras-push-job").start();
        return true;
    }

    /**
     * true asks the system to reschedule a job stopped early. The running thread itself is not
     * interrupted.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
