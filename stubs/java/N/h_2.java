// Stand-in for the obfuscated library type N.h_2 (no published jar): V, a future that is already complete, so it runs each listener at once.
package N;

public final class h_2 {
    public static final S1.a_2 V = (listener, executor) -> executor.execute(listener);
}
