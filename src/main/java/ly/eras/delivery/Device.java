package ly.eras.delivery;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The device's own private key — generated on first launch and kept on the phone.
 * Backend calls identify this device by it.
 */
final class Device {
    private Device() {}

    private static final String PREFS = "eras";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The 64-char key this phone registers. Created once and reused afterwards. */
    static synchronized String key(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String k = p.getString("device_key", null);
        // A missing or malformed stored key is replaced, so callers always get 64 lowercase hex
        // chars: 32 random bytes at two digits each.
        if (k == null || !k.matches("[0-9a-f]{64}")) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                // Masking each nibble with 0xf drops sign extension, so byte -1 gives "ff", not a
                // negative digit.
                sb.append(Character.forDigit((x >> 4) & 0xf, 16))
                  .append(Character.forDigit(x & 0xf, 16));
            }
            k = sb.toString();
            // synchronized stops two first-launch callers in this process from each generating and
            // saving a different key.
            p.edit().putString("device_key", k).apply();
        }
        return k;
    }

    // Whether this phone is connected to the dashboard; pulls only run while it is.
    static boolean signedIn(Context ctx) { return prefs(ctx).getBoolean("signed_in", false); }

    static void setSignedIn(Context ctx, boolean v) {
        SharedPreferences.Editor e = prefs(ctx).edit().putBoolean("signed_in", v);
        // Clearing last_id makes it read back as 0, so the next sign-in pulls from the beginning.
        if (!v) e.remove("last_id");   // forget pull progress on sign-out
        e.apply();
    }

    // The last notification id already handled on this phone.
    static long lastId(Context ctx) { return prefs(ctx).getLong("last_id", 0); }
    static void setLastId(Context ctx, long id) {
        prefs(ctx).edit().putLong("last_id", id).apply();
    }

}
