/*
 * Subclasses override only the events they need; each event gets the request's tags with the
 * result or failure info.
 */
package core;

import failures.CaptureFailureInfo;
import results.CaptureResultInfo;
import tags.RequestTags;

/** Camera capture callback; both events are ignored unless a subclass overrides them. */
public abstract class CaptureCallbackBase {
    public void onCompleted(RequestTags tags, CaptureResultInfo result) {}

    public void onFailed(RequestTags tags, CaptureFailureInfo failure) {}
}
