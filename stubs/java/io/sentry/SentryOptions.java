// Stand-in for Sentry's SentryOptions (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public class SentryOptions {
    public interface BeforeSendCallback {
        SentryEvent execute(SentryEvent event, Hint hint);
    }
}
