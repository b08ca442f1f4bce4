// Stand-in for the obfuscated library type Y.i_2 (no published jar): a static value b.
package Y;

public final class i_2 {
    public static Object b;
}
