// Stand-in for Sentry's IScope (the app.webview files call Sentry under names no published jar has).
package io.sentry;

public interface IScope {}
