// Stand-in for the obfuscated library type p0.h_2 (no published jar): a window insets listener.
package p0;

public interface h_2 {
    T_2 a(T_2 insets);
}
