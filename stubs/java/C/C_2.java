// Stand-in for the obfuscated library type C.C_2 (no published jar): a camera holder: n stops, o may hold a value, a is the camera repository, d the executor.
package C;

import java.util.concurrent.Executor;

import standin.StandIn;

public final class C_2 {
    public final Stopper n = new Stopper();
    public final Holder o = new Holder();
    public final I.O_2 a;
    public final Executor d;

    public C_2(I.O_2 a, Executor d) {
        this.a = a;
        this.d = d;
    }

    public static final class Stopper {
        public void f() {
            StandIn.call("C_2.n.f");
        }
    }

    public static final class Holder {
        public Object value;

        public boolean a() {
            return value != null;
        }
    }
}
