/*
 * A plain value holder; kind is fixed at construction and read directly.
 */
package app.webview;

/** The callback a web view callback hands its reply handler; kind selects which one. */
public final class WebViewRequestLoading {
    public final int kind;

    public WebViewRequestLoading(int kind) {
        this.kind = kind;
    }
}
