// Helper of the library stand-ins (stands in for nothing itself): logs each call that reaches a stand-in.
package standin;

import android.util.Log;

import java.util.Arrays;

public final class StandIn {
    public static final String TAG = "StandIn";

    /** Logs name and args under TAG, for example "u_2.A[channel-error, message, ]". */
    public static void call(String name, Object... args) {
        // With no args, call("d") logs "d[]".
        Log.i(TAG, name + Arrays.asList(args));
    }
}
