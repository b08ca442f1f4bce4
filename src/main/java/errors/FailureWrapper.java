/*
 * Example: new IllegalStateException("x") wraps to ["IllegalStateException", "x", null]; details
 * are always null.
 */
package errors;

import java.util.Arrays;

public final class FailureWrapper {
    /** The reply Dart reads as an error: code, message and details. */
    public static Object wrap(Throwable error) {
        return Arrays.asList(error.getClass().getSimpleName(), error.getMessage(), null);
    }
}
