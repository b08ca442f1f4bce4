// Stand-in for Sentry's TracingUtils (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.util;

import io.sentry.IScope;
import io.sentry.PropagationContext;

import standin.StandIn;

public class TracingUtils {
    public static void b(IScope scope, PropagationContext context) {
        StandIn.call("TracingUtils.b", scope, context);
    }

    public static void c(IScope scope, PropagationContext context) {
        StandIn.call("TracingUtils.c", scope, context);
    }

    public static void f(IScope scope) {
        StandIn.call("TracingUtils.f", scope);
    }
}
