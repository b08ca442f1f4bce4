/*
 * refreshPeriodNanos starts at zero and is set by display-change handling, as DisplayInsetsTest
 * shows for display 0.
 */
package core;

import io.flutter.embedding.engine.FlutterJNI;

/** Vsync state: the frame period and the engine to tell the refresh rate. */
public final class VsyncNotifier {
    public long refreshPeriodNanos;
    public final FlutterJNI flutterJni;

    public VsyncNotifier(FlutterJNI flutterJni) {
        this.flutterJni = flutterJni;
    }
}
