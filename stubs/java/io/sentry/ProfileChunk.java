// Stand-in for Sentry's ProfileChunk (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public class ProfileChunk {
    public static class Builder {}
}
