/*
 * Routes many unrelated callback interfaces through one class. Each instance holds an integer kind
 * and a captured target, and each overridden method casts the target to the type its kind expects
 * and forwards to it. The camera paths hand surfaces to surface requests, discard stray images,
 * store completers for futures and release cameras on shutdown. Flutter channel replies become
 * error reports, and Sentry scope, hint and propagation callbacks go to static helpers. The kind
 * must match the target's real type, because a mismatch fails with a ClassCastException when the
 * method is called.
 */
package app.webview

import A2.B_2
import A2.X_2
import A2.a_2
import A2.i_2
import A2.u_2

import C.A0_2
import C.E0_2
import C.L0_2

import J1.q5
import J1.t4
import J1.y4

import android.view.View

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions

import io.flutter.view.TextureRegistry
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutterPlugin
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils

import java.util.concurrent.Executors

/** Runs the surface result listeners of every surface request, so each request needs no thread of its own. */
private val surfaceResultExecutor = Executors.newSingleThreadExecutor()

/** Shared callback object; [kind] selects the behaviour and [target] is the captured object it works on. */
class MultiChannelHandler(@JvmField val kind: Int, @JvmField val target: Any?) :
    t2.c_2, B2.c_2, b0.i_2, C.N_2, I.j0_2, N.a_2, k.a_2, P1.g_2, P1.f_2, P1.e_2, C.u0_2,
    ZoomSuggestionOptions.ZoomCallback, ScopeCallback, HintUtils.SentryHintFallback, Scope.IWithPropagationContext {

    // Fixes the kind at 17 and keeps only the surface producer as the target; the scanner argument
    // is not stored.
    constructor(scanner: e2.l, surfaceProducer: TextureRegistry.SurfaceProducer) : this(17, surfaceProducer)

    // Kind 13 forwards to a target of type e2.j_2, and every other kind treats the target as X_2.
    override fun a(value: Any?) {
        when (kind) {
            13 -> (target as e2.j_2).invoke(value)
            else -> (target as X_2).invoke(value)
        }
    }

    override fun accept(context: PropagationContext) {
        TracingUtils.b(target as IScope, context)
    }

    override fun apply(value: Any?): S1.a_2 {
        return (target as E2.a_2).invoke(value) as S1.a_2
    }

    // Registers a callback holding the request and sizes the producer to the requested resolution
    // before reading its surface, so the surface handed over already has the requested size. The
    // result listener receives that surface and runs on the shared single-thread executor.
    override fun b(request: L0_2) {
        val surfaceProducer = target as TextureRegistry.SurfaceProducer
        surfaceProducer.setCallback(Q0.o_2(9, request))
        val size = request.b
        surfaceProducer.setSize(size.width, size.height)
        val surface = surfaceProducer.surface
        request.a(surface, surfaceResultExecutor, H.c_2(3, surface))
    }

    // Any class in the array matches through isInstance, so subclasses count: an array holding
    // TextView matches a Button. An empty array yields false.
    override fun c(view: View): Boolean {
        val classes = target as Array<Class<*>>
        for (type in classes) {
            if (type.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun d(imageReader: I.k0) {
        when (kind) {
            5 -> {
                val analysis = target as C.r0_2
                // Increments the counter while holding the lock object x, then passes the reader
                // to the analysis' own d.
                synchronized(analysis.x) {
                    analysis.V++
                }
                analysis.d(imageReader)
            }
            else -> {
                // With no current request, any acquired image is closed at once rather than held.
                // An IllegalStateException from acquiring or closing ends the call quietly.
                try {
                    val image: AutoCloseable? = imageReader.acquireLatestImage()
                    J1.P_2.a(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = ${image == null}"
                    )
                    if (image != null) {
                        t4.a()
                        J1.P_2.k("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + image)
                        image.close()
                    }
                } catch (exception: IllegalStateException) {
                    // A failed acquire is ignored.
                }
            }
        }
    }

    override fun e(value: E0_2) {
        (target as C.N_2).e(value)
    }

    // Kind 0 names WebViewPoint and any other kind names X509Certificate. A list of one element or
    // none counts as success and does nothing, while a non-list reply is reported as an
    // unreachable channel.
    override fun g(reply: Any?) {
        val instanceName: String
        val channelError: String
        when (kind) {
            0 -> {
                instanceName = "WebViewPoint"
                channelError = "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'."
            }
            else -> {
                instanceName = "X509Certificate"
                channelError = "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'."
            }
        }
        val registrar = (target as i_2).y
        if (reply is List<*>) {
            // A reply with more than one element carries an error.
            if (reply.size > 1) {
                val code = reply[0] as String
                val message = reply[1] as String
                val details = reply[2] as String?
                u_2.t(a_2(code, message, details), instanceName, registrar)
            }
        } else {
            u_2.y(registrar, "channel-error", channelError, "", instanceName)
        }
    }

    // Each branch stores the completer where the matching future will use it, then returns a label
    // describing that future.
    override fun l(completer: b0.h_2): Any? {
        return when (kind) {
            3 -> {
                val cameraX = target as C.C_2
                cameraX.n.f()
                // When the optional value is present, its first component is disabled, its
                // collection cleared and its index reset to -1 under that value's own lock.
                if (cameraX.o.a()) {
                    val value = cameraX.o.value as A0_2
                    synchronized(value.a) {
                        value.b.disable()
                        value.c.clear()
                        value.d = -1
                    }
                }
                val repository = cameraX.a
                // Under the repository lock, an empty camera map returns the existing pending
                // future or the constant N.h_2.V. Otherwise one deinit future is created only if
                // none exists; kind 7 stores its completer in the repository. Every camera is then
                // copied into the releasing collection and told to release, and the map is
                // emptied.
                val future: S1.a_2 = synchronized(repository.a) {
                    if (repository.b.isEmpty()) {
                        repository.d ?: N.h_2.V
                    } else {
                        var pending = repository.d
                        if (pending == null) {
                            pending = q5.a(MultiChannelHandler(7, repository))
                            repository.d = pending
                        }
                        repository.c.addAll(repository.b.values)
                        for (camera in repository.b.values) {
                            camera.release().a(B_2(9, repository, camera), y4.a())
                        }
                        repository.b.clear()
                        pending
                    }
                }
                // Attaches a listener built from the CameraX object and the caller's completer,
                // run on the executor cameraX.d.
                future.a(B_2(2, cameraX, completer), cameraX.d)
                "CameraX shutdownInternal"
            }
            7 -> {
                val repository = target as I.O_2
                synchronized(repository.a) {
                    repository.e = completer
                }
                "CameraRepository-deinit"
            }
            8 -> {
                val future = target as S1.a_2
                // Links the wrapped future to the completer with a false flag, and the label
                // embeds the future's toString.
                N.f_2.e(false, future, completer, y4.a())
                "nonCancellationPropagating[" + future + "]"
            }
            9 -> {
                val future = target as S.k_2
                future.o = completer
                "SettableFuture hashCode: " + future.hashCode()
            }
            else -> {
                (target as S.m_2).e0 = completer
                "SurfaceOutputImpl close future complete"
            }
        }
    }

    // Closes the target scanner once the task reports completion.
    override fun onComplete(task: P1.j_2) {
        (target as BarcodeScanner).close()
    }

    // Passes the localized message to the callback, falling back to toString when the message is
    // null.
    override fun onFailure(e: Exception) {
        val callback = target as (Any?) -> Any?
        val localizedMessage = e.localizedMessage
        callback.invoke(localizedMessage ?: e.toString())
    }

    // Kinds 20 to 25 call the static helper matching the target's class, and any other kind
    // applies the target propagation context to the scope.
    override fun run(scope: IScope) {
        when (kind) {
            20 -> SentryGestureListener.e(target as SentryGestureListener, scope)
            21 -> SentryGestureListener.d(target as Array<ITransaction>, scope)
            22 -> BufferCaptureStrategy.a(target as BufferCaptureStrategy, scope)
            23 -> SessionCaptureStrategy.b(target as SessionCaptureStrategy, scope)
            24 -> SentryFlutterPlugin.Companion.a(target as String, scope)
            25 -> SentryFlutterReplayRecorder.a(target as R2.n_2, scope)
            else -> TracingUtils.c(scope, target as PropagationContext)
        }
    }

    // Returns false only when the scanner has no camera, signalled by e2.w_2. A camera without a
    // zoom control still yields true.
    override fun setZoom(zoomRatio: Float): Boolean {
        val handler = target as e2.q_2
        return try {
            val scanner = handler.d0_3!!
            val camera = scanner.h ?: throw e2.w_2()
            val control = camera.p()
            if (control != null) {
                (control as I.b_2).h(zoomRatio)
            }
            true
        } catch (exception: e2.w_2) {
            false
        }
    }

    // Kind 26 hands the hint to the target logger, and other kinds hand it to the target consumer.
    override fun accept(hint: Any?, clazz: Class<*>) {
        when (kind) {
            26 -> HintUtils.a(target as ILogger, hint, clazz)
            else -> HintUtils.b(target as HintUtils.SentryNullableConsumer<Any?>, hint, clazz)
        }
    }

    override fun apply_2(value: Any?): Any? {
        return (target as Y.c_2).invoke(value)
    }
}
