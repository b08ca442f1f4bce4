/*
 * Robolectric tests that build ForwardingRunnable, CallbackRunnable, DownloadCaptureTask,
 * ViewCallbackTask, MultiChannelHandler and WebViewMessageHandler around various targets and check
 * what each passes on. Outcomes are seen three ways: appended to got, delivered through
 * ResultCompleter futures, or logged under StandIn.TAG and matched in order against records that
 * expect() builds with StandInCalls.call. JUnit makes a fresh instance per test method, so got and
 * expected start empty in each test. The emoji font test reruns one load while changing the device
 * between runs: no provider, a provider with no fonts, then one with a font.
 */
package app.webview;

import static app.webview.StandInCalls.call;
import static app.webview.StandInCalls.logged;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.core.provider.FontsContractCompat;

import androidx.lifecycle.y_2;
import androidx.lifecycle.z_2;
import camerainterop.CaptureCallbackAdapter;
import common.CaptureConfig;
import concurrent.ResultCompleter;
import core.CaptureCallbackBase;
import core.IdentifiedSource;
import core.ResultHolder;
import emojiinit.EmojiInitializerLoader;
import failures.CaptureFailureInfo;
import io.sentry.Hint;
import io.sentry.IScope;
import io.sentry.android.replay.capture.BufferCaptureStrategy;
import io.sentry.android.replay.capture.SessionCaptureStrategy;
import processing.ProcessingSessionController;
import requests.RequestHandle;
import results.CaptureResultInfo;
import session.CaptureSessionController;
import tags.RequestTags;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TaskBranchesTest {
    /**
     * Filled by the callbacks and targets under test in the order they run; each test compares it
     * once, at its end, with the full expected sequence.
     */
    private final List<Object> got = new ArrayList<>();
    /**
     * Records added by expect(); comparing the whole list with logged() checks the count and order
     * of calls, not only their presence.
     */
    private final List<String> expected = new ArrayList<>();
    /**
     * Nothing is overridden; it is passed through and shows up in logged records by its Object
     * toString text.
     */
    private final IScope scope = new IScope() {};
    private final View view = new View(RuntimeEnvironment.getApplication());

    /**
     * Fails the test unless the future ended in failure, then unwraps the ExecutionException that
     * Future.get throws so the original cause can be checked by identity.
     */
    private static Throwable failureOf(ResultCompleter completer) {
        return assertThrows(ExecutionException.class, completer.future::get).getCause();
    }

    @Test
    public void sessionTasks() throws Exception {
        RuntimeException broken = new RuntimeException("broken");
        ResultCompleter failed = new ResultCompleter();
        ResultCompleter delivered = new ResultCompleter();
        List<Object> list = asList("a");
        // With a throwable, the holder's completer must fail with that very object; with null, it
        // must complete with the list itself, not a copy, as assertSame shows.
        new ForwardingRunnable(broken, new ResultHolder(failed), list, 2).run();
        new ForwardingRunnable(null, new ResultHolder(delivered), list, 2).run();
        assertSame(broken, failureOf(failed));
        assertSame(list, delivered.future.get());

        CaptureConfig config = new CaptureConfig();
        CaptureSessionController capture = new CaptureSessionController();
        // The capture processor always throws, so its completer must fail with that exception; the
        // processing one adds the config to got and must complete with null.
        capture.processor = applied -> { throw broken; };
        ProcessingSessionController processing = new ProcessingSessionController();
        processing.processor = got::add;
        ResultCompleter captureResult = new ResultCompleter();
        ResultCompleter processingResult = new ResultCompleter();
        new ForwardingRunnable(capture, config, captureResult).run();
        new ForwardingRunnable(processing, config, processingResult).run();
        assertSame(broken, failureOf(captureResult));
        assertNull(processingResult.future.get());

        // Processing is marked active while capture's flag is left unset, so the same pair of
        // runnables takes the inactive path for capture and the active one for processing, making
        // got end config, inactive, active.
        processing.active = true;
        Runnable active = () -> got.add("active");
        Runnable inactive = () -> got.add("inactive");
        new ForwardingRunnable(capture, active, inactive, 4).run();
        new ForwardingRunnable(processing, active, inactive, 8).run();
        assertEquals(asList(config, "inactive", "active"), got);
    }

    @Test
    public void firstSourceWithIdGetsObserver() {
        y_2 first = new y_2();
        y_2 later = new y_2();
        z_2 observer = new z_2() {};
        // Two sources share id b; the observer must land on the first of them only, and an id that
        // matches nothing must pass without throwing or changing either.
        ArrayList<Object> sources = new ArrayList<>(asList(new IdentifiedSource("a", new y_2()),
                new IdentifiedSource("b", first), new IdentifiedSource("b", later)));
        new ForwardingRunnable(sources, observer, "b", 3).run();
        new ForwardingRunnable(sources, observer, "missing", 3).run();
        assertSame(observer, first.observer);
        assertNull(later.observer);

        // The dispatcher must pass the entry's key and value, in that order, to the listener,
        // which records them as k=v.
        new ForwardingRunnable(new dispatch.EntryDispatcher(), (session.SessionListener) (key, value) -> got.add(key + "=" + value),
                new AbstractMap.SimpleEntry<>("k", "v"), 6).run();
        assertEquals(asList("k=v"), got);
    }

    @Test
    public void captureEventsReachCallback() {
        RequestHandle request = new RequestHandle("tag");
        CaptureResultInfo result = new CaptureResultInfo();
        CaptureFailureInfo failure = new CaptureFailureInfo();
        // Both callbacks record the tag carried by the request and the info object itself, so the
        // asserts check the tag came from RequestHandle and the info was not copied.
        CaptureCallbackBase callback = new CaptureCallbackBase() {
            public void onCompleted(RequestTags tags, CaptureResultInfo info) { got.addAll(asList(tags.tag, info)); }
            public void onFailed(RequestTags tags, CaptureFailureInfo info) { got.addAll(asList(tags.tag, info)); }
        };
        new ForwardingRunnable(callback, null, request, result, 14).run();
        new ForwardingRunnable(callback, null, request, failure, 15).run();
        // The adapter forwards to a platform CaptureCallback; nulls for session, request and
        // result are enough because these callbacks read none of them.
        CaptureCallbackAdapter adapter = new CaptureCallbackAdapter(new CameraCaptureSession.CaptureCallback() {
            public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult t) { got.add("completed"); }
            public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) { got.add("failed"); }
        });
        new CallbackRunnable(adapter, null, null, null, 9).run();
        new CallbackRunnable(adapter, null, null, null, 10).run();
        assertEquals(asList("tag", result, "tag", failure, "completed", "failed"), got);
    }

    /** A device's emoji font provider: answers the emoji font query with a row for each id in fontIds. */
    public static class EmojiFontProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance; the test changes what queries
         * return by editing this list after creation, and nothing here clears it.
         */
        static final List<Long> fontIds = new ArrayList<>();

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // Rows are added only when the selection arguments are exactly that one string;
            // otherwise the cursor comes back empty but still carries the _id column.
            if (asList(args).equals(asList("emojicompat-emoji-font"))) fontIds.forEach(id -> cursor.addRow(new Object[]{id}));
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs the emoji branch and waits until its executor has shut down; the outcome the callback heard is in got. */
    private void loadEmojiFont() throws InterruptedException {
        // One worker thread and no keep-alive; awaitTermination answers true only once the
        // executor has been shut down and its task has finished, so a load that leaves it running
        // fails the assertTrue after ten seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        new ForwardingRunnable(new EmojiInitializerLoader(RuntimeEnvironment.getApplication()), new emojiconfig.LoadCallback() {
            public void onLoaded(FontsContractCompat.FontInfo font) { got.add(font.getUri().toString()); }
            public void onFailed(Throwable error) { got.add(error.getMessage()); }
        }, executor, 16).run();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void emojiFontLoadAnswersTheCallbackThenShutsTheExecutorDown() throws Exception {
        // No package answers the font intent yet, so the first load must report that no provider
        // is available.
        loadEmojiFont();
        // Installs a package with one signature and a provider component answering
        // LOAD_EMOJI_FONT, which is what the loader must find.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "fonts.test";
        provider.packageName = "fonts.app";
        provider.name = EmojiFontProvider.class.getName();
        PackageInfo app = new PackageInfo();
        app.packageName = provider.packageName;
        app.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(app);
        packages.addOrUpdateProvider(provider);
        packages.addIntentFilterForProvider(new ComponentName(app.packageName, provider.name),
                new IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"));
        // Attaches an EmojiFontProvider instance to authority fonts.test so content queries there
        // reach its query method.
        Robolectric.buildContentProvider(EmojiFontProvider.class).create(provider);
        // The provider is found but fontIds is empty, so the query yields no rows and the load
        // fails with an empty result.
        loadEmojiFont();
        EmojiFontProvider.fontIds.add(7L);
        loadEmojiFont();
        assertEquals(asList("EmojiCompat font provider not available on this device.", "fetchFonts failed (empty result)",
                "content://fonts.test/7"), got);
    }

    @Test
    public void cameraShutdownReleasesEveryCameraAndHandsTheCompleterOn() {
        I.O_2 repository = new I.O_2();
        // Runs every task at once on the calling thread, so all work scheduled during shutdown has
        // finished when l() returns.
        Executor executor = Runnable::run;
        C.C_2 cameraX = new C.C_2(repository, executor);
        C.A0_2 orientation = new C.A0_2(new OrientationEventListener(RuntimeEnvironment.getApplication()) {
            public void onOrientationChanged(int degrees) {}
        });
        orientation.c.put("a", "b");
        cameraX.o.value = orientation;
        // Calling either camera yields an object whose two-argument method records that camera's
        // release in got.
        I.O_2.Camera one = () -> (listener, on) -> got.add("one released");
        I.O_2.Camera two = () -> (listener, on) -> got.add("two released");
        repository.b.put("one", one);
        repository.b.put("two", two);
        b0.h_2 completer = new b0.h_2();
        assertEquals("CameraX shutdownInternal", new MultiChannelHandler(3, cameraX).l(completer));
        assertEquals(asList("one released", "two released"), got);
        assertEquals(asList(one, two), repository.c);
        assertTrue(repository.b.isEmpty() && orientation.c.isEmpty());
        assertEquals(-1, orientation.d);
        assertSame(repository.d, repository.e);
        // The last logged record must show the completer handed on with a B_2 instance and this
        // same executor; only the ends are compared because the middle holds B_2's identity hash
        // text.
        String handedOn = logged().get(logged().size() - 1);
        assertTrue(handedOn.startsWith("h_2.a[A2.B_2@") && handedOn.endsWith(", " + executor + "]"));

        // With no cameras, the earlier pending future is used, else the done one, which hands the completer on at once.
        List<Runnable> listeners = new ArrayList<>();
        // While repository.d only stores its listener nothing is handed on yet; exactly one
        // listener must be waiting.
        repository.d = (listener, on) -> listeners.add(listener);
        new MultiChannelHandler(3, cameraX).l(completer);
        assertEquals(1, listeners.size());
        // With repository.d null the completed path runs at once and logs B_2.run with 2, cameraX
        // and the completer.
        repository.d = null;
        new MultiChannelHandler(3, cameraX).l(completer);
        assertEquals(call("B_2.run", 2, cameraX, completer), logged().get(logged().size() - 1));
    }

    /**
     * Runs the task, then records the call it should have logged; records are compared as one
     * list, so a missing, extra or misordered call fails.
     */
    private void expect(Runnable task, String name, Object... args) {
        task.run();
        expected.add(call(name, args));
    }

    @Test
    public void sentryCallsReachTargetsInOrder() {
        Date time = new Date();
        io.sentry.protocol.SentryId id = new io.sentry.protocol.SentryId();
        BufferCaptureStrategy buffer = new BufferCaptureStrategy();
        SessionCaptureStrategy session = new SessionCaptureStrategy();
        Object ndk = new io.sentry.android.ndk.NdkScopeObserver();
        Object pixels = new io.sentry.android.replay.screenshot.PixelCopyStrategy();
        io.sentry.SentryEvent event = new io.sentry.SentryEvent();
        Hint hint = new Hint();
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        // Each expect pairs a task with the qualified method it must log and the exact arguments
        // in order, so swapped or dropped arguments change the record text.
        expect(new CallbackRunnable(view, canvas, null, null, 8), "ScreenshotUtils.a", view, canvas, null, null);
        expect(new ForwardingRunnable(ndk, null, "key", 9), "NdkScopeObserver.h", ndk, null, "key");
        expect(new DownloadCaptureTask(buffer, 7L, time, id, null, null, 1), "BufferCaptureStrategy.b", buffer, 7L, time, id, null, null);
        expect(new DownloadCaptureTask(session, 8L, time, id, null, null, 2), "SessionCaptureStrategy.c", session, 8L, time, id, null, null);
        expect(new ViewCallbackTask(pixels, view, null, true, 1), "PixelCopyStrategy.e", pixels, view, null, true);
        expect(() -> new MultiChannelHandler(23, session).run(scope), "SessionCaptureStrategy.b", session, scope);
        io.sentry.PropagationContext context = new io.sentry.PropagationContext();
        expect(() -> new MultiChannelHandler(0, scope).accept(context), "TracingUtils.b", scope, context);
        io.sentry.ILogger logger = new io.sentry.ILogger() {};
        expect(() -> new MultiChannelHandler(26, logger).accept(hint, String.class), "HintUtils.a", logger, hint, String.class);
        // WebViewMessageHandler is given no target, so its records hold only the arguments passed
        // to the call itself.
        expect(() -> new WebViewMessageHandler(16).run(scope), "SessionCaptureStrategy.d", scope);
        expect(() -> new WebViewMessageHandler(0).accept(hint), "HintUtils.d", hint);
        expect(() -> new WebViewMessageHandler(0).execute(event, hint), "SentryFlutterPlugin.Companion.c", event, hint);
        assertEquals(expected, logged());
    }

    @Test
    public void cameraCallsReachTargets() {
        S.k_2 future = new S.k_2();
        b0.h_2 completer = new b0.h_2();
        C.r0_2 analysis = new C.r0_2();
        I.k0 reader = () -> null;
        e2.q_2 zoom = new e2.q_2();
        zoom.d0_3 = new e2.q_2.Scanner();
        // l() must store the completer on the future and return a label ending with the future's
        // hashCode.
        assertEquals("SettableFuture hashCode: " + future.hashCode(), new MultiChannelHandler(9, future).l(completer));
        assertSame(completer, future.o);
        // The function returns its input, so apply must give back the completer itself.
        assertSame(completer, new MultiChannelHandler(0, (E2.a_2) value -> value).apply(completer));
        assertTrue(new MultiChannelHandler(0, new Class<?>[]{String.class, View.class}).c(view));
        C.E0_2 value = new C.E0_2();
        // These three feed got: the value passed on, closed when completion closes the scanner,
        // and the failure's message, lost.
        new MultiChannelHandler(0, (C.N_2) got::add).e(value);
        new MultiChannelHandler(0, (com.google.mlkit.vision.barcode.BarcodeScanner) () -> got.add("closed")).onComplete(new P1.j_2());
        new MultiChannelHandler(0, (kotlin.jvm.functions.Function1<Object, Object>) got::add).onFailure(new Exception("lost"));
        expect(() -> new MultiChannelHandler(5, analysis).d(reader), "r0_2.d", reader);
        // Before zoom.d0_3.h is assigned setZoom must report false; after the assignment it must
        // report true and the 2f zoom ends up in got.
        assertFalse(new MultiChannelHandler(0, zoom).setZoom(2f));
        zoom.d0_3.h = () -> (I.b_2) got::add;
        assertTrue(new MultiChannelHandler(0, zoom).setZoom(2f));
        assertEquals(1, analysis.V);
        // Only the d call on analysis was expected to log, so logged() must hold exactly that one
        // record.
        assertEquals(expected, logged());
        assertEquals(asList(value, "closed", "lost", 2f), got);
    }
}
