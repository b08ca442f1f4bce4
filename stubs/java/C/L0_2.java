// Stand-in for the obfuscated library type C.L0_2 (no published jar): a surface request of size b; a stores the surface provided for it.
package C;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;

public final class L0_2 {
    public final Size b;
    public Surface surface;
    public Executor executor;
    public Object listener;

    public L0_2(Size b) {
        this.b = b;
    }

    public void a(Surface surface, Executor executor, Object listener) {
        this.surface = surface;
        this.executor = executor;
        this.listener = listener;
    }
}
