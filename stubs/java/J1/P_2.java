// Stand-in for the obfuscated library type J1.P_2 (no published jar): a logger: a logs at debug level, k at warning level.
package J1;

import android.util.Log;

public final class P_2 {
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    public static void k(String tag, String message) {
        Log.w(tag, message);
    }
}
