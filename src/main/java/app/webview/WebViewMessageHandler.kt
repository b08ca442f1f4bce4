/*
 * Groups stateless callbacks behind one integer kind: an identity mapping, surface requests served
 * by a detached SurfaceTexture, focus checks, Sentry event and scope hooks, Flutter channel reply
 * handling, and two message handlers that answer through a reply object. Methods without a when
 * ignore the kind, and the secondary constructor drops its second argument.
 */
package app.webview

import A2.a_2
import A2.s0_2
import A2.u_2

import C.L0_2

import J1.F4
import J1.y4

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import android.webkit.WebViewClient

import io.sentry.Hint
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutterPlugin
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils

/** Shared callback object; [kind] selects which behaviour the implemented callbacks run. */
class WebViewMessageHandler(@JvmField val kind: Int) :
  t2.c_2, t2.b_2, p0.h_2, B2.c_2, C.u0_2, k.a_2, io.flutter.view.j_2, ScopeCallback,
  SentryOptions.BeforeSendCallback, HintUtils.SentryHintFallback, HintUtils.SentryConsumer<Any> {

  constructor(kind: Int, unused: Any?) : this(kind)

  override fun a(value: p0.T_2): p0.T_2 {
    return value
  }

  override fun accept(value: Any) {
    HintUtils.d(value)
  }

  /**
   * Kind 14 returns the constant Y.i_2.b whatever the input, and every other kind returns null.
   */
  override fun apply_2(value: Any?): Any? {
    return when (kind) {
      14 -> Y.i_2.b
      else -> null
    }
  }

  /**
   * Builds a SurfaceTexture with texture name 0, sizes its default buffers to the request and
   * detaches it from the GL context. The surface and texture go to the result listener, which runs
   * on the executor from y4.a().
   */
  override fun b(request: L0_2) {
    val texture = SurfaceTexture(0)
    texture.setDefaultBufferSize(request.b.width, request.b.height)
    texture.detachFromGLContext()
    val surface = Surface(texture)
    request.a(surface, y4.a(), O.c_2(0, surface, texture))
  }

  override fun c(view: View): Boolean {
    return view.hasFocus()
  }

  override fun execute(event: SentryEvent, hint: Hint): SentryEvent? {
    return SentryFlutterPlugin.Companion.c(event, hint)
  }

  /**
   * Kinds 0 to 5 name specific WebViewClient callbacks in the failure text, and any other kind
   * names doUpdateVisitedHistory. A list with at least two elements is wrapped as an error and
   * passed on, and a non-list reply becomes a channel-error.
   */
  override fun g(reply: Any?) {
    val channelName = when (kind) {
      0 -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError'."
      1 -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'."
      2 -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'."
      3 -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'."
      4 -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'."
      5 -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'."
      else -> "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'."
    }
    if (reply is List<*>) {
      // A reply with more than one element carries an error.
      if (reply.size > 1) {
        val code = reply[0] as String
        val message = reply[1] as String
        val details = reply[2] as String?
        J1.V_2.a(a_2(code, message, details))
      }
    } else {
      u_2.A("channel-error", channelName, "")
    }
  }

  /**
   * Kind 16 applies the session capture helper to the scope, and any other kind applies the
   * tracing helper.
   */
  override fun run(scope: IScope) {
    when (kind) {
      16 -> SessionCaptureStrategy.d(scope)
      else -> TracingUtils.f(scope)
    }
  }

  /**
   * Kind 7 sets the flag only on clients of type s0_2 and reports an exception for any other
   * client. Other kinds pass the first argument through F4.a. Throwables raised inside each try
   * are wrapped and sent back through reply.g instead of propagating.
   */
  override fun t(message: Any?, reply: j1.f_2) {
    when (kind) {
      7 -> {
        val args = message as List<Any?>
        val client = args[0] as WebViewClient
        val value = args[1] as Boolean
        val wrapped = try {
          if (client !is s0_2) {
            throw IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.")
          }
          client.b = value
          E2.m_2.c(null)
        } catch (exception: Throwable) {
          E1.b_2.a(exception)
        }
        reply.g(wrapped)
      }
      else -> {
        val args = message as List<Any?>
        val argument = args[0] as String
        val wrapped = try {
          E2.m_2.c(F4.a(argument))
        } catch (exception: Throwable) {
          E1.b_2.a(exception)
        }
        reply.g(wrapped)
      }
    }
  }

  override fun accept(hint: Any?, clazz: Class<*>) {
    HintUtils.c(hint, clazz)
  }
}
