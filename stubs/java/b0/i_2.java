// Stand-in for the obfuscated library type b0.i_2 (no published jar): a future resolver.
package b0;

public interface i_2 {
    Object l(h_2 completer);
}
