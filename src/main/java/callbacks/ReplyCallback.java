/*
 * Reports only failures, because a one-element list is a success and leads to no call. kind only
 * chooses the channel name for the connection error: 5, 23 and 27 have their own names, and any
 * other kind, 0 for example, names requestLoading.
 */
package callbacks;

import app.webview.WebViewRequestLoading;

import java.util.List;

/** Handles Dart's reply to a web view callback; kind names the callback's channel. */
public final class ReplyCallback implements t2.c_2 {
    public final int kind;

    public ReplyCallback(int kind, WebViewRequestLoading callback) {
        this.kind = kind;
    }

    /** A list of more than one element is the error Dart sent; a reply that is no list means no one answered. */
    @Override
    public void g(Object reply) {
        String channel;
        switch (kind) {
            case 5:
                channel = "DownloadListener.onDownloadStart";
                break;
            case 23:
                channel = "WebViewClient.onReceivedHttpError";
                break;
            case 27:
                channel = "WebViewClient.onReceivedClientCertRequest";
                break;
            default:
                channel = "WebViewClient.requestLoading";
        }
        // instanceof is false for null, so a reply that never arrived takes this branch.
        if (!(reply instanceof List)) {
            A2.u_2.A("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android." + channel + "'.", "");
        } else if (((List) reply).size() > 1) {
            List error = (List) reply;
            // Expects Dart's three-element error envelope, each element a String or null.
            J1.V_2.a(new A2.a_2((String) error.get(0), (String) error.get(1), (String) error.get(2)));
        }
    }
}
