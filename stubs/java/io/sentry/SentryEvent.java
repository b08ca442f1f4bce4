// Stand-in for Sentry's SentryEvent (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public class SentryEvent {}
