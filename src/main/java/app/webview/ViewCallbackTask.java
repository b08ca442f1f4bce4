/*
 * Defers one of two view-related jobs to run(), chosen by kind. Kind 0 reports a WebViewClient
 * doUpdateVisitedHistory event to Dart, and only when the client is registered in its registrar's
 * instance manager. Any other kind passes the view, a ViewHierarchyNode and the flag to
 * PixelCopyStrategy.e. The payload field is a URL string for kind 0 and a ViewHierarchyNode
 * otherwise, and view must be a WebView for kind 0.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;

import common.PigeonChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;
import kotlin.collections.CollectionsKt;
import messaging.ChannelCodec;

public final class ViewCallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final View view;
    public final Object payload;
    public final boolean enabled;

    public ViewCallbackTask(Object target, View view, Object payload, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.payload = payload;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                WebViewClientImpl instance = (WebViewClientImpl) target;
                WebView webView = (WebView) view;
                String url = (String) payload;
                DisplayInsetsHelper helper = instance.api;
                // The reply to the channel message goes to this callback, wrapped in
                // WebViewMessageHandler.
                WebViewRequestLoading callback = new WebViewRequestLoading(2);
                PigeonRegistrar registrar = helper.registrar;
                // The client instance is the first element of the message, so nothing is sent
                // unless the instance manager holds it.
                if (!registrar.instanceManager.containsInstance(instance)) {
                    // The instance is unknown, so nothing is sent.
                    PigeonErrors.createError("missing-instance-error",
                            "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = registrar.binaryMessenger;
                    ChannelCodec codec = registrar.getCodec();
                    // The argument order instance, webView, url, enabled must match the Dart
                    // handler on this channel name; enabled is boxed to a Boolean.
                    new PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
                            codec, null).send(CollectionsKt.listOf(new Object[]{instance, webView, url, enabled}), new WebViewMessageHandler(6, callback));
                }
                return;
            }
            // This branch covers every kind other than 0; target must be a PixelCopyStrategy and
            // payload a ViewHierarchyNode, or the casts throw.
            default: {
                PixelCopyStrategy strategy = (PixelCopyStrategy) target;
                ViewHierarchyNode node = (ViewHierarchyNode) payload;
                PixelCopyStrategy.e(strategy, view, node, enabled);
            }
        }
    }
}
