// Stand-in for the obfuscated library type N.f_2 (no published jar): future propagation; e logs its arguments.
package N;

import java.util.concurrent.Executor;

import standin.StandIn;

public final class f_2 {
    public static void e(boolean cancel, S1.a_2 future, b0.h_2 completer, Executor executor) {
        StandIn.call("f_2.e", cancel, future, completer, executor);
    }
}
