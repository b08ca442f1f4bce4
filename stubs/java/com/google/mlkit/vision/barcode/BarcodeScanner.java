// Stand-in for ML Kit's BarcodeScanner (served only as an AAR graph Maven cannot resolve).
package com.google.mlkit.vision.barcode;

public interface BarcodeScanner {
    void close();
}
