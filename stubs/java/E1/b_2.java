// Stand-in for the obfuscated library type E1.b_2 (no published jar): wraps an error in the reply list Dart reads.
package E1;

import java.util.Arrays;

public final class b_2 {
    public static Object a(Throwable error) {
        return Arrays.asList(error.getClass().getSimpleName(), error.getMessage(), null);
    }
}
