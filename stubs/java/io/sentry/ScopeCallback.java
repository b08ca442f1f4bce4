// Stand-in for Sentry's ScopeCallback (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public interface ScopeCallback {
    void run(IScope scope);
}
