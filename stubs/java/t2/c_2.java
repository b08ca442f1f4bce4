// Stand-in for the obfuscated library type t2.c_2 (no published jar): a reply handler.
package t2;

public interface c_2 {
    void g(Object reply);
}
