// Stand-in for the obfuscated library type A2.X_2 (no published jar): a one-argument callback.
package A2;

public interface X_2 {
    void invoke(Object value);
}
