// Stand-in for the obfuscated library type E2.m_2 (no published jar): wraps a value in the reply list Dart reads.
package E2;

import java.util.Collections;

public final class m_2 {
    public static Object c(Object value) {
        return Collections.singletonList(value);
    }
}
