// Stand-in for Sentry's SentryFlutterReplayRecorder (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.flutter;

import io.sentry.IScope;

import standin.StandIn;

public class SentryFlutterReplayRecorder {
    public static void a(R2.n_2 recorder, IScope scope) {
        StandIn.call("SentryFlutterReplayRecorder.a", recorder, scope);
    }
}
