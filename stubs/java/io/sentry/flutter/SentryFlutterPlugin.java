// Stand-in for Sentry's SentryFlutterPlugin (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.flutter;

import io.sentry.Hint;
import io.sentry.IScope;
import io.sentry.SentryEvent;

import standin.StandIn;

public final class SentryFlutterPlugin {
    public static final class Companion {
        public static void a(String key, IScope scope) {
            StandIn.call("SentryFlutterPlugin.Companion.a", key, scope);
        }

        /** Logs the event and hint and lets the event through. */
        public static SentryEvent c(SentryEvent event, Hint hint) {
            StandIn.call("SentryFlutterPlugin.Companion.c", event, hint);
            return event;
        }
    }
}
