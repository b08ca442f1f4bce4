// Stand-in for Sentry's PerfettoContinuousProfiler (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.core;

import io.sentry.IScopes;
import io.sentry.ProfileChunk;
import io.sentry.SentryOptions;

import standin.StandIn;

public class PerfettoContinuousProfiler {
    public static void a(PerfettoContinuousProfiler profiler, IScopes scopes, ProfileChunk.Builder chunk, SentryOptions options) {
        StandIn.call("PerfettoContinuousProfiler.a", profiler, scopes, chunk, options);
    }
}
