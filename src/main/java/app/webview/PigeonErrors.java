/*
 * ReplyCallback reports error replies through the same call, with the three fields passed
 * unchanged.
 */
package app.webview;

public final class PigeonErrors {
    /** Builds the error and hands it to the error reporter, since no Dart reply awaits it. */
    public static void createError(String code, String message, String details) {
        J1.V_2.a(new A2.a_2(code, message, details));
    }
}
