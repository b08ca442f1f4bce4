// Stand-in for Sentry's SentryGestureListener (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.core.internal.gestures;

import io.sentry.IScope;
import io.sentry.ITransaction;

import standin.StandIn;

public class SentryGestureListener {
    public static void e(SentryGestureListener listener, IScope scope) {
        StandIn.call("SentryGestureListener.e", listener, scope);
    }

    public static void d(ITransaction[] transactions, IScope scope) {
        StandIn.call("SentryGestureListener.d", transactions, scope);
    }
}
