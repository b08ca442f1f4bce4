// Stand-in for Sentry's Hint (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public class Hint {}
