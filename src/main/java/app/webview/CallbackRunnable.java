/*
 * Packs a receiver and up to three arguments into a Runnable so the call can be queued and run
 * later, with the int kind choosing which call run makes. Kinds 0 to 3 forward WebViewClient
 * events to a Pigeon channel. Each of them null-checks its three arguments and looks the client up
 * in the registrar's instance manager. If the client is found, it sends the client plus the
 * arguments as one list, with a reply handler. Kinds 4 to 8 pass the four fields straight to
 * static helpers of Sentry classes, and kind 9 and every other kind hand a camera capture outcome
 * to an adapter's delegate. The fields are fixed at construction and cast back in run, so each
 * kind needs the matching argument types.
 */
package app.webview;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.flutter.plugin.common.BinaryMessenger;
import io.sentry.ILogger;
import io.sentry.IScopes;
import io.sentry.ProfileChunk;
import io.sentry.SentryOptions;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.EnvelopeFileObserverIntegration;
import io.sentry.android.core.PerfettoContinuousProfiler;
import io.sentry.android.core.ScreenshotEventProcessor;
import io.sentry.android.core.internal.util.FirstDrawDoneListener;
import io.sentry.android.core.internal.util.ScreenshotUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackRunnable implements Runnable {

    /**
     * Selects the branch of run; any value outside 0 to 9 takes the default branch, which treats
     * the fields as a failed camera capture.
     */
    public final int kind;
    /**
     * Receiver of the call; its required type depends on kind, and a mismatch surfaces as a
     * ClassCastException only when run executes, not at construction.
     */
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the arguments as given, with kind last; nothing is checked here, so null or
     * wrong-typed values fail later in run.
     */
    public CallbackRunnable(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Each branch returns right after its call, so exactly one path runs per invocation.
        switch (this.kind) {
            case 0:
                {
                    WebViewClientImpl client = (WebViewClientImpl) target;
                    WebView view = (WebView) first;
                    Message dontResend = (Message) second;
                    Message resend = (Message) third;
                    DisplayInsetsHelper api = client.api;
                    // A fresh reply target is made on every dispatch; it is only handed to the
                    // reply handler below.
                    WebViewRequestLoading requestLoading = new WebViewRequestLoading(2);
                    // These checks run before the instance lookup, so a null argument throws even
                    // when the client is no longer registered.
                    Intrinsics.checkNotNullParameter(view, "viewArg");
                    Intrinsics.checkNotNullParameter(dontResend, "dontResendArg");
                    Intrinsics.checkNotNullParameter(resend, "resendArg");
                    PigeonRegistrar registrar = api.registrar;
                    // Only a client held by the instance manager is sent; otherwise the
                    // missing-instance error is built and the branch ends, so nothing goes over
                    // the channel and no reply arrives.
                    if (!registrar.instanceManager.containsInstance(client)) {
                        PigeonErrors.createError("missing-instance-error",
                                "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        BinaryMessenger messenger = registrar.binaryMessenger;
                        messaging.ChannelCodec codec = registrar.getCodec();
                        // The message list puts the client first and then the event arguments in
                        // field order, e.g. [client, view, dontResend, resend], and the channel
                        // name ties the list to onFormResubmission.
                        new common.PigeonChannel(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec,
                                null).send(CollectionsKt.listOf(new Object[]{client, view, dontResend, resend}),
                                        new WebViewMessageHandler(3, requestLoading));
                    }
                    return;
                }
            // SSL errors take the same path as kind 0, with the handler and error after the view
            // and WebViewMessageHandler kind 4 taking the reply.
            case 1:
                {
                    WebViewClientImpl client = (WebViewClientImpl) target;
                    WebView view = (WebView) first;
                    SslErrorHandler handler = (SslErrorHandler) second;
                    SslError error = (SslError) third;
                    DisplayInsetsHelper api = client.api;
                    WebViewRequestLoading requestLoading = new WebViewRequestLoading(2);
                    Intrinsics.checkNotNullParameter(view, "viewArg");
                    Intrinsics.checkNotNullParameter(handler, "handlerArg");
                    Intrinsics.checkNotNullParameter(error, "errorArg");
                    PigeonRegistrar registrar = api.registrar;
                    if (!registrar.instanceManager.containsInstance(client)) {
                        PigeonErrors.createError("missing-instance-error",
                                "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        BinaryMessenger messenger = registrar.binaryMessenger;
                        messaging.ChannelCodec codec = registrar.getCodec();
                        new common.PigeonChannel(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec,
                                null).send(CollectionsKt.listOf(new Object[]{client, view, handler, error}),
                                        new WebViewMessageHandler(4, requestLoading));
                    }
                    return;
                }
            // Request errors follow the same path, with the resource request and error after the
            // view and WebViewMessageHandler kind 0 taking the reply.
            case 2:
                {
                    WebViewClientImpl client = (WebViewClientImpl) target;
                    WebView view = (WebView) first;
                    WebResourceRequest request = (WebResourceRequest) second;
                    WebResourceError error = (WebResourceError) third;
                    DisplayInsetsHelper api = client.api;
                    WebViewRequestLoading requestLoading = new WebViewRequestLoading(2);
                    Intrinsics.checkNotNullParameter(view, "webViewArg");
                    Intrinsics.checkNotNullParameter(request, "requestArg");
                    Intrinsics.checkNotNullParameter(error, "errorArg");
                    PigeonRegistrar registrar = api.registrar;
                    if (!registrar.instanceManager.containsInstance(client)) {
                        PigeonErrors.createError("missing-instance-error",
                                "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        BinaryMessenger messenger = registrar.binaryMessenger;
                        messaging.ChannelCodec codec = registrar.getCodec();
                        new common.PigeonChannel(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                                codec, null).send(CollectionsKt.listOf(new Object[]{client, view, request, error}),
                                        new WebViewMessageHandler(0, requestLoading));
                    }
                    return;
                }
            // Unlike kinds 0 to 2, the reply here goes to a ReplyCallback rather than a
            // WebViewMessageHandler.
            case 3:
                {
                    WebViewClientImpl client = (WebViewClientImpl) target;
                    WebView view = (WebView) first;
                    WebResourceRequest request = (WebResourceRequest) second;
                    WebResourceResponse response = (WebResourceResponse) third;
                    DisplayInsetsHelper api = client.api;
                    WebViewRequestLoading requestLoading = new WebViewRequestLoading(2);
                    Intrinsics.checkNotNullParameter(view, "webViewArg");
                    Intrinsics.checkNotNullParameter(request, "requestArg");
                    Intrinsics.checkNotNullParameter(response, "responseArg");
                    PigeonRegistrar registrar = api.registrar;
                    if (!registrar.instanceManager.containsInstance(client)) {
                        PigeonErrors.createError("missing-instance-error",
                                "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        BinaryMessenger messenger = registrar.binaryMessenger;
                        messaging.ChannelCodec codec = registrar.getCodec();
                        new common.PigeonChannel(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec,
                                null).send(CollectionsKt.listOf(new Object[]{client, view, request, response}),
                                        new callbacks.ReplyCallback(23, requestLoading));
                    }
                    return;
                }
            // Kinds 4 to 8 only cast the four fields and hand them, in order, to a static helper
            // of the named class. The target field can be a plain argument here, as with the
            // Window in kind 7 or the View in kind 8.
            case 4:
                EnvelopeFileObserverIntegration.a((EnvelopeFileObserverIntegration) target, (IScopes) first,
                        (SentryOptions) second, (String) third);
                return;
            case 5:
                PerfettoContinuousProfiler.a((PerfettoContinuousProfiler) target, (IScopes) first,
                        (ProfileChunk.Builder) second, (SentryOptions) third);
                return;
            case 6:
                ScreenshotEventProcessor.b((ScreenshotEventProcessor) target, (AtomicReference) first,
                        (Activity) second, (CountDownLatch) third);
                return;
            case 7:
                FirstDrawDoneListener.a((Window) target, (Window.Callback) first, (Runnable) second,
                        (BuildInfoProvider) third);
                return;
            case 8:
                ScreenshotUtils.a((View) target, (Canvas) first, (ILogger) second, (CountDownLatch) third);
                return;
            case 9:
                {
                    // The target must be a CaptureCallbackAdapter, because run casts it to reach
                    // its delegate; a CaptureCallbackBase of any other type throws
                    // ClassCastException.
                    core.CaptureCallbackBase callback = (core.CaptureCallbackBase) target;
                    CameraCaptureSession session = (CameraCaptureSession) first;
                    CaptureRequest request = (CaptureRequest) second;
                    TotalCaptureResult result = (TotalCaptureResult) third;
                    ((camerainterop.CaptureCallbackAdapter) callback).delegate.onCaptureCompleted(session, request, result);
                    return;
                }
            // Reached by every kind other than 0 to 9, including negative values, so an unexpected
            // kind lands here and fails on the casts unless the fields match a capture failure.
            default:
                {
                    core.CaptureCallbackBase callback = (core.CaptureCallbackBase) target;
                    CameraCaptureSession session = (CameraCaptureSession) first;
                    CaptureRequest request = (CaptureRequest) second;
                    CaptureFailure failure = (CaptureFailure) third;
                    ((camerainterop.CaptureCallbackAdapter) callback).delegate.onCaptureFailed(session, request, failure);
                    return;
                }
        }
    }
}
