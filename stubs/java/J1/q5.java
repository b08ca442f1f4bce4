// Stand-in for the obfuscated library type J1.q5 (no published jar): a future factory: it hands a new completer to the resolver and returns it as the future.
package J1;

public final class q5 {
    public static S1.a_2 a(b0.i_2 resolver) {
        b0.h_2 completer = new b0.h_2();
        resolver.l(completer);
        return completer;
    }
}
