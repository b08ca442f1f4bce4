// Stand-in for the obfuscated library type J1.V_2 (no published jar): an error reporter; it logs what it reports.
package J1;

import standin.StandIn;

public final class V_2 {
    public static void a(A2.a_2 error) {
        StandIn.call("V_2.a", error.code, error.message, error.details);
    }
}
