package ly.eras.delivery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background worker, run only while the app is on screen.
 *
 * Two things trigger a pull:
 *   - a realtime socket that rings when a new row arrives
 *   - a recurring poll, in case the socket dies silently
 *
 * The periodic PushJob covers delivery when this service is not running.
 */
public class PushService extends Service {

    /**
     * Static, so one pull runs at a time across this service and PushJob in the same process. A
     * second caller returns without fetching.
     */
    private static final AtomicBoolean PULLING = new AtomicBoolean(false);
    private static final long POLL_INTERVAL_MS = 10_000;

    private volatile boolean alive;
    private Thread worker;
    private Thread poller;
    private volatile RealtimeSocket socket;
    /**
     * Read and written only inside synchronized pull().
     */
    private long lastPull;   // ms — drops redundant pulls (poller + socket both fire on the same ring)

    /** Schedules the periodic job and, while the app is on screen, starts the service. */
    static void start(Context ctx) {
        if (!Device.signedIn(ctx)) return;
        PushJob.schedule(ctx);
        // The periodic job is scheduled even when the service itself is not started.
        if (!MainActivity.inForeground) return;
        try {
            ctx.startService(new Intent(ctx, PushService.class));
        } catch (Throwable e) {
            // Starting refused; the periodic job still delivers.
        }
    }

    static void stop(Context ctx) {
        PushJob.cancel(ctx);
        Restarter.cancel(ctx);          // stop it resurrecting the service we just stopped
        ctx.stopService(new Intent(ctx, PushService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-checked on every start, since sign-out or leaving the screen may have happened since
        // start() was called.
        if (!Device.signedIn(this)) { stopSelf(); return START_NOT_STICKY; }

        // Only run while the app is on screen; the periodic PushJob covers delivery otherwise.
        if (!MainActivity.inForeground) { stopSelf(); return START_NOT_STICKY; }

        if (worker == null || !worker.isAlive()) {
            // Both threads share alive. It must be true before start so their first loop check
            // passes.
            alive = true;
            worker = new Thread(this::loop, "eras-push");
            worker.start();
        }
        // A recurring poll, independent of the socket, since "socket is open" does not
        // mean "events are flowing".
        if (poller == null || !poller.isAlive()) {
            alive = true;
            final String dk = Device.key(this);
            poller = new Thread(() -> pollLoop(dk), "eras-push-poll");
            poller.start();
        }
        // After being killed the service is not recreated. The periodic job covers delivery
        // instead.
        return START_NOT_STICKY;
    }

    /** Keeps the socket connected, reconnecting with backoff if it drops. On every
     *  (re)connect it pulls once, catching anything it missed while down. */
    private void loop() {
        final String dk = Device.key(this);
        final String topic = PushApi.topic(dk);
        // Waits run 2, 4, 8, 16, 32 s, then stay at 60 s.
        long backoff = 2000;
        while (alive && Device.signedIn(this)) {
            // Published before run() so onDestroy can close it from another thread.
            RealtimeSocket s = socket = new RealtimeSocket();
            try {
                s.run(Config.BACKEND_HOST, Config.API_KEY, topic, new RealtimeSocket.Listener() {
                    @Override public void onJoined() { pull(dk); }      // caught up on reconnect
                    @Override public void onRing() { pull(dk); }        // the publisher says new row
                    @Override public void onBeat() { /* connection is alive */ }
                });
            } catch (Throwable ignored) {}
            // onDestroy clears alive and closes the socket, which ends run(). The loop then exits
            // without another pull.
            if (!alive) break;
            pull(dk);                      // errored/closed — still do a catch-up pull
            try { Thread.sleep(backoff); } catch (InterruptedException e) { return; }
            backoff = Math.min(backoff * 2, 60_000);
        }
    }

    /** Pulls every POLL_INTERVAL_MS while signed in. Survives if the socket does not. */
    private void pollLoop(String dk) {
        while (alive && Device.signedIn(this)) {
            pull(dk);
            try { Thread.sleep(POLL_INTERVAL_MS); } catch (InterruptedException e) { return; }
        }
    }

    /** Serialised: poller + socket-ring can request a pull at the same moment. */
    private synchronized void pull(String dk) {
        long now = System.currentTimeMillis();
        // A request within 1.5 s of the last is dropped, not queued. A poll at t=0 and a ring at
        // t=1.0 s make one fetch, and the next poll within 10 s catches any row missed that way.
        if (now - lastPull < 1500) return;     // one network pull per burst, not three
        lastPull = now;
        pullOnce(this, dk);
    }

    /** One round-trip: fetch anything after the last seen id, show it, advance. */
    static void pullOnce(Context ctx, String dk) {
        // Shared with PushJob, so this guards across threads that the synchronized pull() does not
        // cover.
        if (!PULLING.compareAndSet(false, true)) return;
        try {
            long after = Device.lastId(ctx);
            String res = PushApi.pull(dk, after);
            JSONObject o = new JSONObject(res);
            // A response without ok, or without items, leaves last_id unchanged, so the same range
            // is asked for again.
            if (!o.optBoolean("ok")) return;
            JSONArray items = o.optJSONArray("items");
            if (items == null) return;
            long newest = after;
            // While the app is open no tray notification is raised, but last_id still
            // advances so the backlog isn't re-shown the next time the app closes.
            for (int i = 0; i < items.length(); i++) {
                JSONObject n = items.getJSONObject(i);
                long id = n.getLong("id");
                // Items at or below the cursor are skipped, so a backend resending old rows shows
                // nothing twice.
                if (id <= after) continue;
                if (!MainActivity.inForeground)
                    Notifier.showEvent(ctx, id, n.optString("title"),
                        n.optString("body"), n.optString("url"));
                // The cursor takes the largest id, so item order does not matter. With after=5 and
                // ids 9, 7, last_id becomes 9.
                newest = Math.max(newest, id);
            }
            // Saved only after the loop. A throw on a bad item leaves last_id unchanged, and the
            // re-shown rows replace their banners by tag.
            if (newest > after) Device.setLastId(ctx, newest);
        } catch (Throwable e) {
            // Failed pull; the next tick retries.
        } finally {
            // Runs on every exit, including the early returns, so the flag cannot stay stuck.
            PULLING.set(false);
        }
    }

    /** The user swiped the app out of recents: make sure the periodic job is still scheduled. */
    @Override public void onTaskRemoved(Intent rootIntent) {
        PushJob.schedule(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        alive = false;
        RealtimeSocket s = socket;
        if (s != null) s.close();
        // Interrupt wakes the threads from sleep so they exit without waiting out the delay.
        if (worker != null) worker.interrupt();
        if (poller != null) poller.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
