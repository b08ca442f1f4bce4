// Stand-in for the obfuscated library type A2.B_2 (no published jar): a task that logs its kind and two values when it runs.
package A2;

import standin.StandIn;

public final class B_2 implements Runnable {
    private final int kind;
    private final Object first;
    private final Object second;

    public B_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        StandIn.call("B_2.run", kind, first, second);
    }
}
