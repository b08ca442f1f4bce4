/*
 * Runs every web view callback task, the reply handlers and the Dart-to-native message handlers
 * against a messenger. The messenger records each channel, without the common prefix, and each
 * message into sent, then replies with answer. answer starts as a success without a value, and
 * tests switch it to an error list or to null. Expected reports are built with call from a method
 * name and its arguments, so each assertion compares whole lists in order.
 */
package app.webview;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.emptyList;
import static app.webview.StandInCalls.call;
import static app.webview.StandInCalls.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugin.common.BinaryMessenger;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PigeonCallbacksTest {
    private static final String API = "dev.flutter.pigeon.webview_flutter_android.";
    private final List<Object> sent = new ArrayList<>();
    /**
     * A one-element list holding null is a success with no value, so callbacks finish without
     * reporting unless a test replaces it.
     */
    private Object answer = singletonList(null);
    private final InstanceManager instances = new InstanceManager();
    private final DisplayInsetsHelper api = new DisplayInsetsHelper(new PigeonRegistrar(instances, new BinaryMessenger() {
        public void send(String channel, Object message, BinaryReply reply) {
            sent.add(channel.substring(API.length()));
            sent.add(message);
            // Replying before send returns lets each test check sent and logged() right after the
            // tasks run.
            reply.reply(answer);
        }

        public void setMessageHandler(String channel, BinaryMessageHandler handler) {}
    }, RuntimeEnvironment.getApplication()), 0);
    private final WebViewClientImpl client = new WebViewClientImpl(api);
    private final DownloadListenerHost downloads = new DownloadListenerHost(api);
    private final WebView view = new WebView(RuntimeEnvironment.getApplication());
    private final WebResourceRequest request = StandInCalls.any(WebResourceRequest.class);
    private final Message dontResend = Message.obtain();
    private final Message resend = Message.obtain();
    private final SslErrorHandler sslHandler = new SslErrorHandler();
    private final SslError sslError = new SslError(SslError.SSL_EXPIRED, new SslCertificate("to", "by", "", ""), "https://a");
    private final WebResourceError error = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "lost"; }
    };
    private final WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", null);
    private final ClientCertRequest certRequest = new ClientCertRequest() {
        public String[] getKeyTypes() { return null; }
        public Principal[] getPrincipals() { return null; }
        public String getHost() { return "a"; }
        public int getPort() { return 443; }
        public void proceed(PrivateKey key, X509Certificate[] chain) {}
        public void ignore() {}
        public void cancel() {}
    };
    /** Every web view callback: the task, the channel Dart listens on, and the arguments in the order Dart reads them. */
    private final Object[][] callbacks = {
        {new CallbackRunnable(client, view, dontResend, resend, 0), "WebViewClient.onFormResubmission", asList(client, view, dontResend, resend)},
        {new CallbackRunnable(client, view, sslHandler, sslError, 1), "WebViewClient.onReceivedSslError", asList(client, view, sslHandler, sslError)},
        {new CallbackRunnable(client, view, request, error, 2), "WebViewClient.onReceivedRequestError", asList(client, view, request, error)},
        {new CallbackRunnable(client, view, request, response, 3), "WebViewClient.onReceivedHttpError", asList(client, view, request, response)},
        {new ForwardingRunnable(client, view, certRequest, 0), "WebViewClient.onReceivedClientCertRequest", asList(client, view, certRequest)},
        {new ForwardingRunnable(client, view, request, 1), "WebViewClient.requestLoading", asList(client, view, request)},
        {new ViewCallbackTask(client, view, "a", true, 0), "WebViewClient.doUpdateVisitedHistory", asList(client, view, "a", true)},
        {new DownloadCaptureTask(downloads, "f", "agent", "inline", "text", 5L), "DownloadListener.onDownloadStart",
            asList(downloads, "f", "agent", "inline", "text", 5L)},
    };

    private void runCallbacks() {
        // Runs the tasks in table order, so sent and logged() follow that order too.
        for (Object[] callback : callbacks) ((Runnable) callback[0]).run();
    }

    @Test
    public void knownInstanceSendsArgumentsInOrder() {
        // The client serves the seven WebViewClient tasks and downloads serves the onDownloadStart
        // one.
        instances.addInstance(client);
        instances.addInstance(downloads);
        runCallbacks();
        List<Object> expected = new ArrayList<>();
        // Each callback adds its channel and then its argument list, instance first, the same pair
        // the messenger records.
        for (Object[] callback : callbacks) expected.addAll(asList(callback[1], callback[2]));
        assertEquals(expected, sent);
        // A success reply leads to no report at all.
        assertEquals(emptyList(), logged());
    }

    @Test
    public void unknownInstanceSendsNothing() {
        // With no instance registered, each task reports a missing-instance-error naming its
        // channel instead of sending, one report per callback in table order.
        runCallbacks();
        assertEquals(emptyList(), sent);
        List<String> errors = new ArrayList<>();
        for (Object[] callback : callbacks) {
            errors.add(call("V_2.a", "missing-instance-error", "Callback to `" + callback[1]
                    + "` failed because native instance was not in the instance manager.", ""));
        }
        assertEquals(errors, logged());
    }

    @Test
    public void nullArgumentRejectedByName() {
        instances.addInstance(client);
        // The null check comes before sending: the exception names the parameter resendArg, and
        // nothing reaches the messenger even though the client is registered.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> new CallbackRunnable(client, view, dontResend, null, 0).run());
        assertTrue(e.getMessage().endsWith(", parameter resendArg"));
        assertEquals(emptyList(), sent);
    }

    @Test
    public void errorAndNoListRepliesReported() {
        instances.addInstance(client);
        instances.addInstance(downloads);
        // First pass: every callback passes Dart's code, message and details on unchanged.
        answer = asList("code", "message", "details");
        runCallbacks();
        // Second pass: null is no list, so each callback reports a channel-error with its full
        // channel name.
        answer = null;
        runCallbacks();
        A2.i_2 newInstance = new A2.i_2("registrar");
        // The expected reports show handler 0 passing the error on with WebViewPoint and the
        // registrar it holds, and handler 1 treating a non-list reply as a failed
        // X509Certificate.pigeon_newInstance channel.
        new MultiChannelHandler(0, newInstance).g(asList("code", "message", null));
        new MultiChannelHandler(1, newInstance).g("no list");
        List<String> reports = new ArrayList<>();
        for (Object[] callback : callbacks) reports.add(call("V_2.a", "code", "message", "details"));
        for (Object[] callback : callbacks) {
            reports.add(call("u_2.A", "channel-error", "Unable to establish connection on channel: '" + API + callback[1] + "'.", ""));
        }
        reports.add(call("u_2.t", "code", "message", null, "WebViewPoint", "registrar"));
        reports.add(call("u_2.y", "registrar", "channel-error", "Unable to establish connection on channel: '" + API
                + "X509Certificate.pigeon_newInstance'.", "", "X509Certificate"));
        assertEquals(reports, logged());
    }

    @Test
    public void messageHandlerRepliesWrapped() {
        List<Object> replies = new ArrayList<>();
        A2.s0_2 supporting = new A2.s0_2();
        // With the supporting client, b is set and the reply is a success holding null. With the
        // plain WebViewClient the handler answers with the wrapped IllegalStateException and does
        // not throw.
        new WebViewMessageHandler(7).t(asList(supporting, true), replies::add);
        new WebViewMessageHandler(7).t(asList(new WebViewClient(), true), replies::add);
        // Handler 0 answers with the value stored under the name it is sent, here 42, wrapped as a
        // one-element list.
        J1.F4.values.put("name", 42);
        new WebViewMessageHandler(0).t(singletonList("name"), replies::add);
        assertTrue(supporting.b);
        assertEquals(asList(singletonList(null), asList("IllegalStateException",
                "This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.", null),
                singletonList(42)), replies);
    }

    @Test
    public void valueCallbacksDeliverValue() {
        List<Object> delivered = new ArrayList<>();
        PendingReply reply = new PendingReply(delivered::add);
        // Each onReceiveValue delivers its value as a one-element success list through the
        // PendingReply; kinds 0 and 1 take a boolean and a string here.
        new FutureValueCallback(reply, 0).onReceiveValue(true);
        new FutureValueCallback(reply, 1).onReceiveValue("text");
        assertEquals(asList(singletonList(true), singletonList("text")), delivered);
    }
}
