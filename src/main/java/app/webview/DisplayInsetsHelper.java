/*
 * Holds the Pigeon registrar that callers such as WebViewClientImpl reach through their api field,
 * and offers two helpers. One installs a window-insets listener on a view, built from the
 * requested inset types. The other creates a ManagedWebView and gathers the display listeners that
 * its construction registers. registerDisplayListeners takes its context from the stored
 * registrar, so that context must be able to supply the display service.
 */
package app.webview;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DisplayInsetsHelper {

    /**
     * Read by the callbacks for its instance manager, binary messenger and codec, and read here
     * for its context.
     */
    public final PigeonRegistrar registrar;

    /**
     * Every value of kind, including values outside 1 to 14, runs the same check-and-store, so the
     * result never depends on kind; a null registrar throws before the field is set.
     */
    public DisplayInsetsHelper(PigeonRegistrar registrar, int kind) {
        switch (kind) {
            case 1:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 2:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 3:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 4:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 5:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 6:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 7:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 8:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 9:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 10:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 11:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 12:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 13:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            case 14:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
            default:
                Intrinsics.checkNotNullParameter(registrar, "pigeonRegistrar");
                this.registrar = registrar;
                return;
        }
    }

    // An empty list installs the default listener; otherwise the listed inset types are combined into one mask.
    public static void applySystemBarFlags(View view, List insetTypes) {
        if (insetTypes.isEmpty()) {
            WebViewMessageHandler handler = new WebViewMessageHandler(9);
            viewsupport.ViewInsets.setInsetsListener(view, handler);
            return;
        }
        // Each listed type ORs its pattern into flags, so order and duplicates do not change the
        // result; e.g. [STATUS_BARS, IME] gives 1 | 8 = 9, and adding SYSTEM_BARS gives 9 | 0x207
        // = 0x20F.
        int flags = 0;
        // The unchecked cast means a non-WindowInsetsType element throws ClassCastException here,
        // and a null element throws NullPointerException at the switch.
        for (WindowInsetsType type : (List<WindowInsetsType>) insetTypes) {
            switch (type) {
                case SYSTEM_BARS:
                    flags |= 0x207;
                    continue;
                case DISPLAY_CUTOUT:
                    flags |= 0x80;
                    continue;
                case CAPTION_BAR:
                    flags |= 4;
                    continue;
                case IME:
                    flags |= 8;
                    continue;
                case MANDATORY_SYSTEM_GESTURES:
                    flags |= 0x20;
                    continue;
                case NAVIGATION_BARS:
                    flags |= 2;
                    continue;
                case STATUS_BARS:
                    flags |= 1;
                    continue;
                case SYSTEM_GESTURES:
                    flags |= 0x10;
                    continue;
                case TAPPABLE_ELEMENT:
                    flags |= 0x40;
                    continue;
                // Unlisted constants add nothing; a non-empty list of only such constants yields
                // flags 0, which still installs an InsetsTypeListener rather than the empty-list
                // handler.
                default:
                    continue;
            }
        }
        InsetsTypeListener insetsListener = new InsetsTypeListener(flags);
        viewsupport.ViewInsets.setInsetsListener(view, insetsListener);
    }

    // Display listeners added while the web view is created are unregistered and wrapped in one listener.
    public ManagedWebView registerDisplayListeners() {
        DisplayManager displayManager = (DisplayManager) registrar.context.getSystemService(Context.DISPLAY_SERVICE);
        // This snapshot must be taken before the constructor runs, so that the later difference
        // holds only listeners the ManagedWebView constructor added; listeners that already
        // existed stay registered as they were.
        ArrayList old = displays.DisplayListeners.getListeners(displayManager);
        ManagedWebView result = new ManagedWebView(this);
        ArrayList added = displays.DisplayListeners.getListeners(displayManager);
        added.removeAll(old);
        if (!added.isEmpty()) {
            for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) added) {
                // Each new listener is removed from the display manager so that it no longer gets
                // events directly as well as through the wrapper.
                displayManager.unregisterDisplayListener(listener);
            }
            // A null handler makes DisplayManager deliver events on the calling thread's looper;
            // when construction added no listeners, nothing is registered.
            displayManager.registerDisplayListener(new DisplayChangeListener(added, displayManager, 0), null);
        }
        return result;
    }
}
