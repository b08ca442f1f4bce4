// Stand-in for the obfuscated library type J1.F4 (no published jar): a lookup of values by name; a returns the value stored for the name.
package J1;

import java.util.HashMap;
import java.util.Map;

public final class F4 {
    public static final Map<String, Object> values = new HashMap<>();

    public static Object a(String name) {
        return values.get(name);
    }
}
