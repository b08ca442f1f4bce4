// Stand-in for Sentry's IScopes (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public interface IScopes {}
