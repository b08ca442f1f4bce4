// Stand-in for Sentry's FirstDrawDoneListener (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.core.internal.util;

import android.view.Window;

import io.sentry.android.core.BuildInfoProvider;

import standin.StandIn;

public class FirstDrawDoneListener {
    public static void a(Window window, Window.Callback callback, Runnable onDrawDone, BuildInfoProvider buildInfo) {
        StandIn.call("FirstDrawDoneListener.a", window, callback, onDrawDone, buildInfo);
    }
}
