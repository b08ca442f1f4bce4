// Stand-in for Sentry's ScreenshotRecorderConfig (the app.webview files call Sentry under names no published jar has).
package io.sentry.android.replay;

public class ScreenshotRecorderConfig {}
