// Stand-in for the obfuscated library type S.k_2 (no published jar): a settable future; o stores its completer.
package S;

public final class k_2 {
    public b0.h_2 o;
}
