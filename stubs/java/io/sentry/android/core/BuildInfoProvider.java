// Stand-in for Sentry's BuildInfoProvider (the app.webview files call Sentry under names no published jar has).
package io.sentry.android.core;

public class BuildInfoProvider {}
