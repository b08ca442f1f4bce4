// Stand-in for Sentry's PersistingScopeObserver (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.cache;

import io.sentry.IScope;
import io.sentry.SpanContext;

import standin.StandIn;

public class PersistingScopeObserver {
    public static void b(PersistingScopeObserver observer, SpanContext spanContext, IScope scope) {
        StandIn.call("PersistingScopeObserver.b", observer, spanContext, scope);
    }
}
