/*
 * Checks display-change fan-out, refresh-rate updates, inset zeroing and how web view display
 * listeners are kept, all through the static events list. Every recorder listener appends
 * name:event:id. The instance initializer clears the list before each test because the list is
 * shared with the shadow. The last test depends on the shadow registering web1 and web2 while
 * DisplayInsetsHelper builds its web view.
 */
package app.webview;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayInsetsTest.ProviderWebView.class)
public class DisplayInsetsTest {
    private static final List<String> events = new ArrayList<>();
    private final DisplayManager displays = displays();

    {
        events.clear();
    }

    private static DisplayManager displays() {
        return (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
    }

    static DisplayManager.DisplayListener recorder(String name) {
        return new DisplayManager.DisplayListener() {
            public void onDisplayAdded(int id) { events.add(name + ":added:" + id); }
            public void onDisplayChanged(int id) { events.add(name + ":changed:" + id); }
            public void onDisplayRemoved(int id) { events.add(name + ":removed:" + id); }
        };
    }

    /** A device's WebView provider, which registers two display listeners when a web view is built. */
    @Implements(WebView.class)
    public static class ProviderWebView extends ShadowWebView {
        /**
         * Robolectric keeps one shadow per WebView, so this flag only stops a second registration
         * for the same view.
         */
        private boolean created;

        @Implementation
        @Override
        public void ensureProviderCreated() {
            super.ensureProviderCreated();
            if (!created) {
                created = true;
                displays().registerDisplayListener(recorder("web1"), null);
                displays().registerDisplayListener(recorder("web2"), null);
            }
        }
    }

    @Test
    public void fanOutSkipsChangesOfGoneDisplays() {
        // Every event goes to a and then b. Only changes are filtered: display 42 is not in the
        // display manager, so its change is dropped, while added and removed for 3 are forwarded.
        DisplayChangeListener fanOut = new DisplayChangeListener(new ArrayList<>(asList(recorder("a"), recorder("b"))), displays, 0);
        fanOut.onDisplayAdded(3);
        fanOut.onDisplayChanged(0);
        fanOut.onDisplayChanged(42);
        fanOut.onDisplayRemoved(3);
        assertEquals(asList("a:added:3", "b:added:3", "a:changed:0", "b:changed:0", "a:removed:3", "b:removed:3"), events);
    }

    @Test
    public void refreshRateOfDisplayZeroOnly() {
        core.VsyncNotifier vsync = new core.VsyncNotifier(new FlutterJNI());
        DisplayChangeListener listener = new DisplayChangeListener(vsync, displays, 1);
        // A change on display 1 leaves the period at zero. The values expected for display 0 agree
        // with each other: 1,000,000,000 ns / 60 truncates to 16,666,666 ns.
        listener.onDisplayChanged(1);
        assertEquals(0, vsync.refreshPeriodNanos);
        listener.onDisplayChanged(0);
        assertEquals(16_666_666L, vsync.refreshPeriodNanos);
        assertEquals(60f, vsync.flutterJni.refreshRateFPS, 0f);
    }

    @Test
    public void systemBarFlagsZeroListedInsets() {
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 40))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        View view = new View(RuntimeEnvironment.getApplication());
        // With no types listed, dispatch returns the very same insets object.
        DisplayInsetsHelper.applySystemBarFlags(view, Collections.emptyList());
        assertSame(insets, view.dispatchApplyWindowInsets(insets));
        DisplayInsetsHelper.applySystemBarFlags(view, asList(WindowInsetsType.STATUS_BARS, WindowInsetsType.IME));
        WindowInsets kept = view.dispatchApplyWindowInsets(insets);
        // getInsets on the combined mask is NONE only if both types were zeroed; navigation bars
        // keep their 40-pixel bottom inset.
        assertEquals(Insets.NONE, kept.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.ime()));
        assertEquals(Insets.of(0, 0, 0, 40), kept.getInsets(WindowInsets.Type.navigationBars()));
    }

    @Test
    public void webViewListenersWrappedOnce() {
        displays.registerDisplayListener(recorder("earlier"), null);
        new DisplayInsetsHelper(new PigeonRegistrar(null, null, RuntimeEnvironment.getApplication()), 0).registerDisplayListeners();
        ShadowDisplayManager.changeDisplay(0, "w500dp");
        // With a null handler the listeners are called on the registering thread's looper, here
        // the main one, so it must be idled before events are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Sorting removes any dependence on notification order, while each of the three listeners
        // must still have fired exactly once.
        Collections.sort(events);
        assertEquals(asList("earlier:changed:0", "web1:changed:0", "web2:changed:0"), events);
    }
}
