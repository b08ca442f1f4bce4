/*
 * Defers one of three jobs to a later run() call, chosen by kind. Kind 0, built by the first
 * constructor, sends a WebView download-start event to Dart over a Pigeon channel, but only if the
 * listener is registered in its registrar's instance manager. Kinds 1 and 2, built by the second
 * constructor, hand Sentry replay arguments to static methods of BufferCaptureStrategy or
 * SessionCaptureStrategy. The generic fields are reused per kind: url holds a Date, userAgent a
 * SentryId, contentDisposition the recorder config, mimeType the store function and contentLength
 * the duration.
 */
package app.webview;

import common.PigeonChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.android.replay.capture.BaseCaptureStrategy;
import io.sentry.android.replay.capture.BufferCaptureStrategy;
import io.sentry.android.replay.capture.SessionCaptureStrategy;
import io.sentry.protocol.SentryId;
import messaging.ChannelCodec;
import callbacks.ReplyCallback;

import java.util.Date;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class DownloadCaptureTask implements Runnable {
    /**
     * 0 selects the download event, 1 selects the buffer strategy, and every other value falls to
     * the session strategy branch.
     */
    public final int kind;
    public final Object owner;
    public final Object url;
    public final Object userAgent;
    public final Object contentDisposition;
    public final Object mimeType;
    public final long contentLength;

    public DownloadCaptureTask(DownloadListenerHost owner, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        kind = 0;
        this.owner = owner;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DownloadListenerHost listener = (DownloadListenerHost) owner;
                String url = (String) this.url;
                String userAgent = (String) this.userAgent;
                String contentDisposition = (String) this.contentDisposition;
                String mimetype = (String) mimeType;
                long contentLength = this.contentLength;
                // The registrar, and through it the messenger, codec and instance manager, comes
                // from the listener's api, so each listener reports through its own registrar.
                DisplayInsetsHelper helper = listener.api;
                WebViewRequestLoading callback = new WebViewRequestLoading(0);
                PigeonRegistrar registrar = helper.registrar;
                // The listener itself is the first element of the message, so it is sent only when
                // its registrar's instance manager holds it.
                if (!registrar.instanceManager.containsInstance(listener)) {
                    // The instance is unknown, so nothing is sent.
                    PigeonErrors.createError("missing-instance-error",
                            "Callback to `DownloadListener.onDownloadStart` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = registrar.binaryMessenger;
                    ChannelCodec codec = registrar.getCodec();
                    // The argument order listener, url, userAgent, contentDisposition, mimetype,
                    // contentLength must match the Dart handler on this channel name;
                    // contentLength is boxed to a Long in the list.
                    new PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart", codec,
                            null).send(CollectionsKt.listOf(new Object[]{listener, url, userAgent, contentDisposition, mimetype, contentLength}),
                            new ReplyCallback(5, callback));
                }
                return;
            }
            case 1: {
                BufferCaptureStrategy strategy = (BufferCaptureStrategy) this.owner;
                Date currentSegmentTimestamp = (Date) this.url;
                SentryId replayId = (SentryId) this.userAgent;
                ScreenshotRecorderConfig config = (ScreenshotRecorderConfig) this.contentDisposition;
                Function1 store = (Function1) this.mimeType;
                // Here contentLength carries the duration that the second constructor stored in
                // it.
                BufferCaptureStrategy.b(strategy, contentLength, currentSegmentTimestamp, replayId, config, store);
                return;
            }
            // This branch covers kind 2 and any value other than 0 and 1.
            default: {
                SessionCaptureStrategy strategy = (SessionCaptureStrategy) this.owner;
                Date currentSegmentTimestamp = (Date) this.url;
                SentryId replayId = (SentryId) this.userAgent;
                ScreenshotRecorderConfig config = (ScreenshotRecorderConfig) this.contentDisposition;
                Function1 store = (Function1) this.mimeType;
                SessionCaptureStrategy.c(strategy, contentLength, currentSegmentTimestamp, replayId, config, store);
            }
        }
    }

    /**
     * kind comes from the caller; passing 0 here would make run() cast the capture strategy to
     * DownloadListenerHost and fail.
     */
    public DownloadCaptureTask(BaseCaptureStrategy strategy, long duration, Date currentSegmentTimestamp, SentryId replayId, ScreenshotRecorderConfig config, Function1 store, int kind) {
        this.kind = kind;
        this.owner = strategy;
        this.contentLength = duration;
        this.url = currentSegmentTimestamp;
        this.userAgent = replayId;
        this.contentDisposition = config;
        this.mimeType = store;
    }
}
