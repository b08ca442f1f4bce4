// Stand-in for the obfuscated library type Q0.o_2 (no published jar): a surface-producer callback; it stores its kind and request.
package Q0;

import io.flutter.view.TextureRegistry;

public final class o_2 implements TextureRegistry.SurfaceProducer.Callback {
    public final int kind;
    public final C.L0_2 request;

    public o_2(int kind, C.L0_2 request) {
        this.kind = kind;
        this.request = request;
    }
}
