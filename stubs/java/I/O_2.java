// Stand-in for the obfuscated library type I.O_2 (no published jar): a camera repository: lock a, cameras b, releasing c, pending future d, completer e.
package I;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class O_2 {
    public final Object a = new Object();
    public final Map<String, Camera> b = new LinkedHashMap<>();
    public final List<Camera> c = new ArrayList<>();
    public S1.a_2 d;
    public b0.h_2 e;

    public interface Camera {
        S1.a_2 release();
    }
}
