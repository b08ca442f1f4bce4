package app.webview;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.emptyList;
import static app.webview.StandInCalls.call;
import static app.webview.StandInCalls.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PigeonCallbacksTest {
    private static final String API = "dev.flutter.pigeon.webview_flutter_android.";
    private static final List<String> CALLBACKS = asList("WebViewClient.onFormResubmission", "WebViewClient.requestLoading",
            "WebViewClient.doUpdateVisitedHistory", "DownloadListener.onDownloadStart");
    private final List<Object> sent = new ArrayList<>();
    private Object answer = singletonList(null);
    private final InstanceManager instances = new InstanceManager();
    private final DisplayInsetsHelper api = new DisplayInsetsHelper(new PigeonRegistrar(instances, (channel, message, reply) -> {
        sent.add(channel.substring(API.length()));
        sent.add(message);
        reply.reply(answer);
    }, RuntimeEnvironment.getApplication()), 0);
    private final WebViewClientImpl client = new WebViewClientImpl(api);
    private final DownloadListenerHost downloads = new DownloadListenerHost(api);
    private final WebView view = new WebView(RuntimeEnvironment.getApplication());
    private final WebResourceRequest request = StandInCalls.any(WebResourceRequest.class);

    private void runCallbacks(Message dontResend, Message resend) {
        new CallbackRunnable(client, view, dontResend, resend, 0).run();
        new ForwardingRunnable(client, view, request, 1).run();
        new ViewCallbackTask(client, view, "a", true, 0).run();
        new DownloadCaptureTask(downloads, "f", "agent", "inline", "text", 5L).run();
    }

    @Test
    public void knownInstanceSendsArgumentsInOrder() {
        instances.addInstance(client);
        instances.addInstance(downloads);
        Message dontResend = Message.obtain();
        Message resend = Message.obtain();
        runCallbacks(dontResend, resend);
        assertEquals(asList(
                "WebViewClient.onFormResubmission", asList(client, view, dontResend, resend),
                "WebViewClient.requestLoading", asList(client, view, request),
                "WebViewClient.doUpdateVisitedHistory", asList(client, view, "a", true),
                "DownloadListener.onDownloadStart", asList(downloads, "f", "agent", "inline", "text", 5L)),
                sent);
        assertEquals(emptyList(), logged());
    }

    @Test
    public void unknownInstanceSendsNothing() {
        runCallbacks(Message.obtain(), Message.obtain());
        assertEquals(emptyList(), sent);
        List<String> errors = new ArrayList<>();
        for (String callback : CALLBACKS) {
            errors.add(call("V_2.a", "missing-instance-error", "Callback to `" + callback
                    + "` failed because native instance was not in the instance manager.", ""));
        }
        assertEquals(errors, logged());
    }

    @Test
    public void nullArgumentRejectedByName() {
        instances.addInstance(client);
        NullPointerException e = assertThrows(NullPointerException.class, () -> runCallbacks(Message.obtain(), null));
        assertTrue(e.getMessage().endsWith(": resendArg"));
        assertEquals(emptyList(), sent);
    }

    @Test
    public void errorAndNoListRepliesReported() {
        instances.addInstance(client);
        instances.addInstance(downloads);
        answer = asList("code", "message", "details");
        runCallbacks(Message.obtain(), Message.obtain());
        answer = null;
        runCallbacks(Message.obtain(), Message.obtain());
        A2.i_2 newInstance = new A2.i_2("registrar");
        new MultiChannelHandler(0, newInstance).g(asList("code", "message", null));
        new MultiChannelHandler(1, newInstance).g("no list");
        String error = call("V_2.a", "code", "message", "details");
        List<String> reports = new ArrayList<>(asList(error, error, error, error));
        for (String callback : CALLBACKS) {
            reports.add(call("u_2.A", "channel-error", "Unable to establish connection on channel: '" + API + callback + "'.", ""));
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
        new WebViewMessageHandler(7).t(asList(supporting, true), replies::add);
        new WebViewMessageHandler(7).t(asList(new WebViewClient(), true), replies::add);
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
        new FutureValueCallback(reply, 0).onReceiveValue(true);
        new FutureValueCallback(reply, 1).onReceiveValue("text");
        assertEquals(asList(singletonList(true), singletonList("text")), delivered);
    }
}
