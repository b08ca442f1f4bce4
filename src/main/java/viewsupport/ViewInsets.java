/*
 * Replaces any earlier listener on the view; the view keeps the insets of the wrapper that
 * listener returns.
 */
package viewsupport;

import android.view.View;

public final class ViewInsets {
    /** Makes listener the view's window insets listener: it gets the insets and returns the ones the view keeps. */
    public static void setInsetsListener(View view, p0.h_2 listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.a(new p0.T_2(insets)).insets);
    }
}
