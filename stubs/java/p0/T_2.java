// Stand-in for the obfuscated library type p0.T_2 (no published jar): window insets; it holds the framework insets.
package p0;

import android.view.WindowInsets;

public final class T_2 {
    public final WindowInsets insets;

    public T_2(WindowInsets insets) {
        this.insets = insets;
    }
}
