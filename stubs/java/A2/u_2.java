// Stand-in for the obfuscated library type A2.u_2 (no published jar): error reporters; each logs what it reports.
package A2;

import standin.StandIn;

public final class u_2 {
    public static void t(a_2 error, String instanceName, Object registrar) {
        StandIn.call("u_2.t", error.code, error.message, error.details, instanceName, registrar);
    }

    public static void y(Object registrar, String code, String message, String details, String instanceName) {
        StandIn.call("u_2.y", registrar, code, message, details, instanceName);
    }

    public static void A(String code, String message, String details) {
        StandIn.call("u_2.A", code, message, details);
    }
}
