// Stand-in for Sentry's SentryId (the app.webview files call Sentry under names no published jar has).
package io.sentry.protocol;

public class SentryId {}
