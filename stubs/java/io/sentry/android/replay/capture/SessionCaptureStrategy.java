// Stand-in for Sentry's SessionCaptureStrategy (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.replay.capture;

import io.sentry.IScope;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.protocol.SentryId;

import java.util.Date;

import kotlin.jvm.functions.Function1;

import standin.StandIn;

public class SessionCaptureStrategy extends BaseCaptureStrategy {
    public static void c(SessionCaptureStrategy strategy, long duration, Date segmentTimestamp, SentryId replayId, ScreenshotRecorderConfig config, Function1 store) {
        StandIn.call("SessionCaptureStrategy.c", strategy, duration, segmentTimestamp, replayId, config, store);
    }

    public static void b(SessionCaptureStrategy strategy, IScope scope) {
        StandIn.call("SessionCaptureStrategy.b", strategy, scope);
    }

    public static void d(IScope scope) {
        StandIn.call("SessionCaptureStrategy.d", scope);
    }
}
