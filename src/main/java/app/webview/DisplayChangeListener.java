/*
 * Android display callbacks are relayed in one of two modes, and the shared listeners field is
 * cast per mode on every event. The constructor must therefore pair kind 0 with an ArrayList of
 * DisplayManager.DisplayListener and any other kind with a VsyncNotifier, or the first event
 * throws ClassCastException. Kind 0 forwards added and removed events unconditionally but forwards
 * changed events only while the display manager still resolves the id.
 */
package app.webview;

import android.hardware.display.DisplayManager;
import android.view.Display;

import core.VsyncNotifier;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Kind 0 fans display events out to an ArrayList of delegate listeners. Any other kind holds a
 * VsyncNotifier and reacts only to changes on the default display; for that kind, added and
 * removed events do nothing.
 */
public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final int kind;
    public final Object listeners;
    public final DisplayManager displayManager;

    public DisplayChangeListener(Object listeners, DisplayManager displayManager, int kind) {
        this.kind = kind;
        this.listeners = listeners;
        this.displayManager = displayManager;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        switch (kind) {
            case 0: {
                // The list is walked with its own iterator, so a delegate that adds to or removes
                // from this same ArrayList during the callback triggers
                // ConcurrentModificationException.
                Iterator iterator = ((ArrayList) listeners).iterator();
                while (iterator.hasNext()) {
                    ((DisplayManager.DisplayListener) iterator.next()).onDisplayAdded(displayId);
                }
            }
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
        switch (kind) {
            case 0: {
                // A display that is already gone when the change arrives gets no changed event, so
                // delegates never see an id that getDisplay cannot resolve.
                if (displayManager.getDisplay(displayId) != null) {
                    Iterator iterator = ((ArrayList) listeners).iterator();
                    while (iterator.hasNext()) {
                        ((DisplayManager.DisplayListener) iterator.next()).onDisplayChanged(displayId);
                    }
                }
                return;
            }
            default: {
                if (displayId == Display.DEFAULT_DISPLAY) {
                    // The rate is read again at each change rather than cached, so the values set
                    // below follow the current display mode.
                    float refreshRateFPS = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
                    VsyncNotifier vsyncNotifier = (VsyncNotifier) listeners;
                    // The frame period in nanoseconds is 1e9 divided by frames per second,
                    // computed in double and then truncated by the cast: 60 Hz gives 16,666,666 ns
                    // and 120 Hz gives 8,333,333 ns.
                    vsyncNotifier.refreshPeriodNanos = (long) (1E9d / refreshRateFPS);
                    // Both the stored period and the rate passed through flutterJni come from the
                    // same single reading, so they cannot disagree.
                    vsyncNotifier.flutterJni.setRefreshRateFPS(refreshRateFPS);
                }
                return;
            }
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        switch (kind) {
            case 0: {
                Iterator iterator = ((ArrayList) listeners).iterator();
                while (iterator.hasNext()) {
                    ((DisplayManager.DisplayListener) iterator.next()).onDisplayRemoved(displayId);
                }
            }
        }
    }
}
