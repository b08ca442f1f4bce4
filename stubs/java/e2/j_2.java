// Stand-in for the obfuscated library type e2.j_2 (no published jar): a one-argument callback.
package e2;

public interface j_2 {
    void invoke(Object value);
}
