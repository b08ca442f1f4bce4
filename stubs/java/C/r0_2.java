// Stand-in for the obfuscated library type C.r0_2 (no published jar): an image analysis counting readers (V) under lock x; d logs the reader.
package C;

import standin.StandIn;

public final class r0_2 {
    public final Object x = new Object();
    public int V;

    public void d(I.k0 imageReader) {
        StandIn.call("r0_2.d", imageReader);
    }
}
