// Stand-in for Sentry's BaseCaptureStrategy (the app.webview files call Sentry under names no published jar has).
package io.sentry.android.replay.capture;

public class BaseCaptureStrategy {}
