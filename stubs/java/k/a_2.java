// Stand-in for the obfuscated library type k.a_2 (no published jar): a one-argument function.
package k;

public interface a_2 {
    Object apply_2(Object value);
}
