package ly.eras.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the background pull when the broadcast arrives, for signed-in users only. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A signed-out phone arms nothing, so after a disconnect a broadcast never restarts either
        // the periodic or the one-shot pull.
        if (!Device.signedIn(context)) return;
        Restarter.cancel(context);       // drop any pending restart before re-arming the job
        PushJob.schedule(context);      // re-arm every 15 min
        PushJob.requestNow(context);    // and catch anything that arrived while we were off
    }
}
