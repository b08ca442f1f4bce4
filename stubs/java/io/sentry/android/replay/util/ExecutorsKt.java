// Stand-in for Sentry's ExecutorsKt (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.replay.util;

import io.sentry.SentryOptions;

import standin.StandIn;

public class ExecutorsKt {
    public static void a(Runnable task, SentryOptions options, String name) {
        StandIn.call("ExecutorsKt.a", task, options, name);
    }
}
