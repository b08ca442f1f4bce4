/*
 * Example: an IOException comes back as it is; a String or null gives null.
 */
package results;

public final class ResultValues {
    /** The failure a result carries: the result itself when it is a Throwable, else null. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Throwable ? (Throwable) result : null;
    }
}
