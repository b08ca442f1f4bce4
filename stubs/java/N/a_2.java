// Stand-in for the obfuscated library type N.a_2 (no published jar): an async function.
package N;

public interface a_2 {
    S1.a_2 apply(Object value);
}
