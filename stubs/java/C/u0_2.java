// Stand-in for the obfuscated library type C.u0_2 (no published jar): a consumer of surface requests.
package C;

public interface u0_2 {
    void b(L0_2 request);
}
