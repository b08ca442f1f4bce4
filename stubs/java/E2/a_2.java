// Stand-in for the obfuscated library type E2.a_2 (no published jar): a one-argument function.
package E2;

public interface a_2 {
    Object invoke(Object value);
}
