/*
 * WindowInsets.Builder copies every type outside typeMask from the original, so only the masked
 * types reach the view as zero.
 */
package app.webview;

import android.graphics.Insets;
import android.view.WindowInsets;

/** Insets listener that sets the inset types in typeMask to zero before the view sees them. */
public final class InsetsTypeListener implements p0.h_2 {
    public final int typeMask;

    public InsetsTypeListener(int typeMask) {
        this.typeMask = typeMask;
    }

    @Override
    public p0.T_2 a(p0.T_2 insets) {
        return new p0.T_2(new WindowInsets.Builder(insets.insets).setInsets(typeMask, Insets.NONE).build());
    }
}
