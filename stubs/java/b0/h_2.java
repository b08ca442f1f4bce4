// Stand-in for the obfuscated library type b0.h_2 (no published jar): a completer that is its own future; adding a listener logs it.
package b0;

import java.util.concurrent.Executor;

import standin.StandIn;

public final class h_2 implements S1.a_2 {
    @Override
    public void a(Runnable listener, Executor executor) {
        StandIn.call("h_2.a", listener, executor);
    }
}
