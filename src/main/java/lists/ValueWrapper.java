/*
 * Example: wrap(42) gives [42]; wrap(null) gives [null], which is still a success.
 */
package lists;

import java.util.Collections;

public final class ValueWrapper {
    /** The reply Dart reads as a result: a list of the one value. */
    public static Object wrap(Object value) {
        return Collections.singletonList(value);
    }
}
