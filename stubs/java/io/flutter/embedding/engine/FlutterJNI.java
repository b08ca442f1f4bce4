// Stand-in for the Flutter engine's FlutterJNI (host program, not served here): it stores the refresh rate it is given.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public float refreshRateFPS;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }
}
