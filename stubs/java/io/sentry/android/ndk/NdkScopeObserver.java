// Stand-in for Sentry's NdkScopeObserver (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.ndk;

import standin.StandIn;

public class NdkScopeObserver {
    public static void h(NdkScopeObserver observer, byte[] data, String key) {
        StandIn.call("NdkScopeObserver.h", observer, data, key);
    }
}
