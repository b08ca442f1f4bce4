// Stand-in for the obfuscated library type S1.a_2 (no published jar): a listenable future.
package S1;

import java.util.concurrent.Executor;

public interface a_2 {
    void a(Runnable listener, Executor executor);
}
