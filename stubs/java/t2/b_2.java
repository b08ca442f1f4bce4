// Stand-in for the obfuscated library type t2.b_2 (no published jar): a message handler.
package t2;

public interface b_2 {
    void t(Object message, j1.f_2 reply);
}
