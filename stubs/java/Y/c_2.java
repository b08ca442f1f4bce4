// Stand-in for the obfuscated library type Y.c_2 (no published jar): a one-argument function.
package Y;

public interface c_2 {
    Object invoke(Object value);
}
