/*
 * Extends CaptureCallbackBase and stores the framework capture callback it is given as delegate.
 */
package camerainterop;

import android.hardware.camera2.CameraCaptureSession;

import core.CaptureCallbackBase;

/** A capture callback whose framework events go straight to delegate. */
public final class CaptureCallbackAdapter extends CaptureCallbackBase {
    public final CameraCaptureSession.CaptureCallback delegate;

    public CaptureCallbackAdapter(CameraCaptureSession.CaptureCallback delegate) {
        this.delegate = delegate;
    }
}
