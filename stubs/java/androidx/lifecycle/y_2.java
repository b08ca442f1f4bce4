// Stand-in for the obfuscated library type androidx.lifecycle.y_2 (no published jar): observable data; i stores the observer.
package androidx.lifecycle;

public final class y_2 {
    public z_2 observer;

    public void i(z_2 observer) {
        this.observer = observer;
    }
}
