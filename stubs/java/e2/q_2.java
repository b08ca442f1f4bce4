// Stand-in for the obfuscated library type e2.q_2 (no published jar): a scanner handler: d0_3 is the scanner, whose h is the camera.
package e2;

public final class q_2 {
    public Scanner d0_3;

    public static final class Scanner {
        public Camera h;
    }

    public interface Camera {
        Object p();
    }
}
