// Stand-in for the obfuscated library type A2.i_2 (no published jar): holds a registrar in y.
package A2;

public final class i_2 {
    public final Object y;

    public i_2(Object y) {
        this.y = y;
    }
}
