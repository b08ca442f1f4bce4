// Stand-in for the obfuscated library type J1.t4 (no published jar): a hook; a logs that it ran.
package J1;

import standin.StandIn;

public final class t4 {
    public static void a() {
        StandIn.call("t4.a");
    }
}
