// Stand-in for the obfuscated library type C.A0_2 (no published jar): orientation state reset under lock a.
package C;

import android.view.OrientationEventListener;

import java.util.HashMap;
import java.util.Map;

public final class A0_2 {
    public final Object a = new Object();
    public final OrientationEventListener b;
    public final Map<Object, Object> c = new HashMap<>();
    public int d;

    public A0_2(OrientationEventListener b) {
        this.b = b;
    }
}
