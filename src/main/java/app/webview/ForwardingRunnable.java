/*
 * Defers a call with a receiver and up to two arguments, dispatched in run by the int kind. Kinds
 * 0 and 1 send WebViewClient events to a Pigeon channel in the same way as CallbackRunnable: null
 * checks first, then the instance-manager lookup. Other kinds settle a result holder or completer,
 * or look up a source by ID. Others choose between two runnables by a controller's active flag,
 * forward to Sentry helpers, report camera capture outcomes, or start loading font metadata on a
 * given executor. The typed constructors place their arguments in target, first and second in the
 * order run reads them, and two of them fix kind to 5 or 7.
 */
package app.webview;

import emojiconfig.DefaultConfigFactory;
import emojiconfig.LoadCallback;

import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import io.flutter.plugin.common.BinaryMessenger;
import io.sentry.IScope;
import io.sentry.ReplayRecording;
import io.sentry.SentryOptions;
import io.sentry.SpanContext;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.android.replay.ReplayCache;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.android.replay.util.ExecutorsKt;
import io.sentry.android.replay.util.PersistableLinkedList;
import io.sentry.cache.PersistingScopeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ForwardingRunnable implements Runnable {

    /**
     * Chooses the branch of run; anything other than 0 to 15 runs the font-loading branch.
     */
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * Keeps the callback as target, the request as first and extra as second, which is the layout
     * kinds 14 and 15 read; the tags used in run are derived again from the request.
     */
    public ForwardingRunnable(core.CaptureCallbackBase callback, tags.RequestTags requestTags,
            requests.RequestHandle request, Object extra, int kind) {
        this.kind = kind;
        this.target = callback;
        this.first = request;
        this.second = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Client-certificate request: the view and request are null-checked, then sent with
            // the client as a three-element list, and the reply goes to ReplyCallback kind 27.
            case 0:
                {
                    WebViewClientImpl client = (WebViewClientImpl) target;
                    WebView view = (WebView) first;
                    ClientCertRequest request = (ClientCertRequest) second;
                    DisplayInsetsHelper api = client.api;
                    WebViewRequestLoading requestLoading = new WebViewRequestLoading(2);
                    Intrinsics.checkNotNullParameter(view, "viewArg");
                    Intrinsics.checkNotNullParameter(request, "requestArg");
                    PigeonRegistrar registrar = api.registrar;
                    if (!registrar.instanceManager.containsInstance(client)) {
                        PigeonErrors.createError("missing-instance-error",
                                "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        BinaryMessenger messenger = registrar.binaryMessenger;
                        messaging.ChannelCodec codec = registrar.getCodec();
                        new common.PigeonChannel(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                                codec, null).send(CollectionsKt.listOf(new Object[]{client, view, request}),
                                        new callbacks.ReplyCallback(27, requestLoading));
                    }
                    return;
                }
            // Same path for requestLoading, with the web view and resource request as arguments
            // and ReplyCallback kind 28 taking the reply.
            case 1:
                {
                    WebViewClientImpl client = (WebViewClientImpl) target;
                    WebView view = (WebView) first;
                    WebResourceRequest request = (WebResourceRequest) second;
                    DisplayInsetsHelper api = client.api;
                    WebViewRequestLoading requestLoading = new WebViewRequestLoading(2);
                    Intrinsics.checkNotNullParameter(view, "webViewArg");
                    Intrinsics.checkNotNullParameter(request, "requestArg");
                    PigeonRegistrar registrar = api.registrar;
                    if (!registrar.instanceManager.containsInstance(client)) {
                        PigeonErrors.createError("missing-instance-error",
                                "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                                "");
                    } else {
                        BinaryMessenger messenger = registrar.binaryMessenger;
                        messaging.ChannelCodec codec = registrar.getCodec();
                        new common.PigeonChannel(messenger,
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading", codec,
                                null).send(CollectionsKt.listOf(new Object[]{client, view, request}),
                                        new callbacks.ReplyCallback(28, requestLoading));
                    }
                    return;
                }
            // Here target is the error and may be null. Null means success, and the list, possibly
            // null, completes the holder's result; a non-null error fails the result and the list
            // is ignored.
            case 2:
                {
                    Throwable error = (Throwable) target;
                    core.ResultHolder holder = (core.ResultHolder) first;
                    List list = (List) second;
                    if (error != null) {
                        holder.result.fail(error);
                    } else {
                        holder.result.complete(list);
                    }
                    return;
                }
            // Takes the first source whose getId equals id; areEqual is null-safe, so a null id
            // matches a null getId. With no match, no source or no observable, run returns without
            // doing anything.
            case 3:
                {
                    ArrayList sources = (ArrayList) target;
                    androidx.lifecycle.z_2 observer = (androidx.lifecycle.z_2) first;
                    String id = (String) second;
                    // An IllegalArgumentException raised during the lookup or while handing over
                    // the observer is dropped, so run ends normally.
                    try {
                        Iterator iterator = sources.iterator();
                        Object candidate;
                        do {
                            if (!iterator.hasNext()) {
                                candidate = null;
                                break;
                            }
                            candidate = iterator.next();
                        } while (!Intrinsics.areEqual(((core.IdentifiedSource) candidate).getId(), id));
                        common.ObservableSource source = (core.IdentifiedSource) candidate;
                        if (source != null) {
                            androidx.lifecycle.y_2 observable = source.getObservable();
                            if (observable != null) {
                                observable.i(observer);
                                return;
                            }
                        }
                        return;
                    } catch (IllegalArgumentException e) {}
                    return;
                }
            case 4:
                {
                    session.CaptureSessionController controller = (session.CaptureSessionController) target;
                    Runnable whenActive = (Runnable) first;
                    Runnable otherwise = (Runnable) second;
                    // controller.active is read when run executes, not when the runnable is built,
                    // so a state change in between picks the other branch; exactly one of the two
                    // runnables runs.
                    if (controller.active) {
                        whenActive.run();
                    } else {
                        otherwise.run();
                    }
                    return;
                }
            case 5:
                {
                    session.CaptureSessionController controller = (session.CaptureSessionController) target;
                    common.CaptureConfig config = (common.CaptureConfig) first;
                    concurrent.ResultCompleter completer = (concurrent.ResultCompleter) second;
                    // Success completes with null; only RuntimeException is routed to fail, so an
                    // Error thrown by apply propagates out of run without reaching the completer.
                    try {
                        controller.processor.apply(config);
                        completer.complete(null);
                    } catch (RuntimeException e) {
                        completer.fail(e);
                    }
                    return;
                }
            // All handling of the listener and map entry is left to the EntryDispatcher.
            case 6:
                ((dispatch.EntryDispatcher) target).dispatch((session.SessionListener) first, (Map.Entry) second);
                return;
            case 7:
                {
                    processing.ProcessingSessionController controller = (processing.ProcessingSessionController) target;
                    common.CaptureConfig config = (common.CaptureConfig) first;
                    concurrent.ResultCompleter completer = (concurrent.ResultCompleter) second;
                    try {
                        controller.processor.apply(config);
                        completer.complete(null);
                    } catch (RuntimeException e) {
                        completer.fail(e);
                    }
                    return;
                }
            // Same choice as kind 4, made from the processing controller's active flag at run
            // time.
            case 8:
                {
                    processing.ProcessingSessionController controller = (processing.ProcessingSessionController) target;
                    Runnable whenActive = (Runnable) first;
                    Runnable otherwise = (Runnable) second;
                    if (controller.active) {
                        whenActive.run();
                    } else {
                        otherwise.run();
                    }
                    return;
                }
            // Kinds 9 to 13 cast the three fields and pass them in order to a static helper of the
            // named Sentry class.
            case 9:
                NdkScopeObserver.h((NdkScopeObserver) target, (byte[]) first, (String) second);
                return;
            case 10:
                PixelCopyStrategy.a((PixelCopyStrategy) target, (View) first, (List) second);
                return;
            case 11:
                ExecutorsKt.a((Runnable) target, (SentryOptions) first, (String) second);
                return;
            case 12:
                PersistableLinkedList.b((PersistableLinkedList) target, (ReplayRecording) first, (ReplayCache) second);
                return;
            case 13:
                PersistingScopeObserver.b((PersistingScopeObserver) target, (SpanContext) first, (IScope) second);
                return;
            case 14:
                {
                    core.CaptureCallbackBase callback = (core.CaptureCallbackBase) target;
                    requests.RequestHandle request = (requests.RequestHandle) first;
                    results.CaptureResultInfo result = (results.CaptureResultInfo) second;
                    // The request is turned into RequestTags when run executes, and the callback
                    // receives those tags together with the result.
                    callback.onCompleted(tags.RequestTags.from(request), result);
                    return;
                }
            case 15:
                {
                    core.CaptureCallbackBase callback = (core.CaptureCallbackBase) target;
                    requests.RequestHandle request = (requests.RequestHandle) first;
                    failures.CaptureFailureInfo failure = (failures.CaptureFailureInfo) second;
                    // Failure counterpart of kind 14: tags are rebuilt from the request the same
                    // way before onFailed.
                    callback.onFailed(tags.RequestTags.from(request), failure);
                    return;
                }
            // Taken by every kind not matched above, including negative values.
            default:
                {
                    emojiinit.EmojiInitializerLoader loader = (emojiinit.EmojiInitializerLoader) target;
                    LoadCallback loadCallback = (LoadCallback) first;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) second;
                    try {
                        emojifont.FontConfig config = DefaultConfigFactory.create(loader.context);
                        // A null config is turned into a RuntimeException so that it reaches the
                        // same catch as any failure from creating or loading.
                        if (config == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        emojifont.FontMetadataLoader metadataLoader = config.metadataLoader;
                        // Assigned under metadataLoader.lock and before load is called, so the
                        // executor is already in place when loading starts.
                        synchronized (metadataLoader.lock) {
                            metadataLoader.executor = executor;
                        }
                        // Results reach loadCallback through the adapter, which is also given the
                        // executor.
                        config.metadataLoader.load(new emojifont.LoaderCallbackAdapter(loadCallback, executor));
                    } catch (Throwable e) {
                        loadCallback.onFailed(e);
                        executor.shutdown();
                    }
                    return;
                }
        }
    }

    /**
     * Fixes kind 5, so that run applies config through the session controller's processor and then
     * settles the completer.
     */
    public ForwardingRunnable(session.CaptureSessionController controller, common.CaptureConfig config,
            concurrent.ResultCompleter completer) {
        kind = 5;
        this.target = controller;
        first = config;
        second = completer;
    }

    /**
     * Fixes kind 7, the same apply-and-settle path driven by a processing session controller.
     */
    public ForwardingRunnable(processing.ProcessingSessionController controller, common.CaptureConfig config,
            concurrent.ResultCompleter completer) {
        kind = 7;
        this.target = controller;
        first = config;
        second = completer;
    }

    /**
     * General form: any kind, with the fields in the order run casts them; nothing is checked
     * until run.
     */
    public ForwardingRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }
}
