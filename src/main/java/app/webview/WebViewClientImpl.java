/*
 * Must be added to the instance manager before its callbacks run, or they send nothing.
 */
package app.webview;

/** Native side of a Dart WebViewClient; api holds the registrar its callbacks use. */
public final class WebViewClientImpl {
    public final DisplayInsetsHelper api;

    public WebViewClientImpl(DisplayInsetsHelper api) {
        this.api = api;
    }
}
