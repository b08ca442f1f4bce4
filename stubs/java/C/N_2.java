// Stand-in for the obfuscated library type C.N_2 (no published jar): a consumer of C.E0_2.
package C;

public interface N_2 {
    void e(E0_2 value);
}
