package ly.eras.delivery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** A pending restart of PushService: an alarm that would start it again. */
final class Restarter {
    private Restarter() {}

    /** Drops the pending restart, where one exists. */
    static void cancel(Context ctx) {
        PendingIntent pi = PendingIntent.getService(ctx, 0, new Intent(ctx, PushService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi == null) return;
        ctx.getSystemService(AlarmManager.class).cancel(pi);
        pi.cancel();
    }
}
