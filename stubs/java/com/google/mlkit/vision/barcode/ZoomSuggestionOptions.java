// Stand-in for ML Kit's ZoomSuggestionOptions (served only as an AAR graph Maven cannot resolve).
package com.google.mlkit.vision.barcode;

public class ZoomSuggestionOptions {
    public interface ZoomCallback {
        boolean setZoom(float zoomRatio);
    }
}
