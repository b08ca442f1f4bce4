// Stand-in for the obfuscated library type O.c_2 (no published jar): a surface-texture listener; it stores its kind, surface and texture.
package O;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class c_2 {
    public final int kind;
    public final Surface surface;
    public final SurfaceTexture texture;

    public c_2(int kind, Surface surface, SurfaceTexture texture) {
        this.kind = kind;
        this.surface = surface;
        this.texture = texture;
    }
}
