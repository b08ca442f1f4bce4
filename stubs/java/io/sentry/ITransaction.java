// Stand-in for Sentry's ITransaction (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public interface ITransaction {}
