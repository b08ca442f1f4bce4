// Stand-in for Sentry's Scope (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public class Scope {
    public interface IWithPropagationContext {
        void accept(PropagationContext propagationContext);
    }
}
