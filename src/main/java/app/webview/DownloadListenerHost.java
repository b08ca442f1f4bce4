/*
 * Its callbacks send nothing until it has been added to the instance manager.
 */
package app.webview;

/** Native side of a Dart DownloadListener; api holds the registrar its callback uses. */
public final class DownloadListenerHost {
    public final DisplayInsetsHelper api;

    public DownloadListenerHost(DisplayInsetsHelper api) {
        this.api = api;
    }
}
