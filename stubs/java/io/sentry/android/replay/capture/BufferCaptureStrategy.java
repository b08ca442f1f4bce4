// Stand-in for Sentry's BufferCaptureStrategy (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.replay.capture;

import io.sentry.IScope;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.protocol.SentryId;

import java.util.Date;

import kotlin.jvm.functions.Function1;

import standin.StandIn;

public class BufferCaptureStrategy extends BaseCaptureStrategy {
    public static void b(BufferCaptureStrategy strategy, long duration, Date segmentTimestamp, SentryId replayId, ScreenshotRecorderConfig config, Function1 store) {
        StandIn.call("BufferCaptureStrategy.b", strategy, duration, segmentTimestamp, replayId, config, store);
    }

    public static void a(BufferCaptureStrategy strategy, IScope scope) {
        StandIn.call("BufferCaptureStrategy.a", strategy, scope);
    }
}
