// Stand-in for the obfuscated library type J1.y4 (no published jar): the direct executor.
package J1;

import java.util.concurrent.Executor;

public final class y4 {
    public static Executor a() {
        return Runnable::run;
    }
}
