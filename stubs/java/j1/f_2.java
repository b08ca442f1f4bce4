// Stand-in for the obfuscated library type j1.f_2 (no published jar): a message reply.
package j1;

public interface f_2 {
    void g(Object reply);
}
