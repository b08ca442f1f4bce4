/*
 * Builds the view on the registrar's context; api itself is not kept.
 */
package app.webview;

import android.webkit.WebView;

/** The web view the helper builds; the WebView provider registers its display listeners while it is built. */
public final class ManagedWebView extends WebView {
    public ManagedWebView(DisplayInsetsHelper api) {
        super(api.registrar.context);
    }
}
