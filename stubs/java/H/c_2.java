// Stand-in for the obfuscated library type H.c_2 (no published jar): a surface listener; it stores its kind and surface.
package H;

import android.view.Surface;

public final class c_2 {
    public final int kind;
    public final Surface surface;

    public c_2(int kind, Surface surface) {
        this.kind = kind;
        this.surface = surface;
    }
}
