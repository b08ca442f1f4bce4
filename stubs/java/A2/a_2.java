// Stand-in for the obfuscated library type A2.a_2 (no published jar): an error value (code, message, details).
package A2;

public final class a_2 {
    public final String code;
    public final String message;
    public final String details;

    public a_2(String code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
