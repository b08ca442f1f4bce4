// Stand-in for Sentry's EnvelopeFileObserverIntegration (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.core;

import io.sentry.IScopes;
import io.sentry.SentryOptions;

import standin.StandIn;

public class EnvelopeFileObserverIntegration {
    public static void a(EnvelopeFileObserverIntegration integration, IScopes scopes, SentryOptions options, String path) {
        StandIn.call("EnvelopeFileObserverIntegration.a", integration, scopes, options, path);
    }
}
