/*
 * Drives a handful of native web view callbacks and two Dart-to-native calls against a fake
 * messenger and prints the traffic. The fake messenger looks the channel up in answers, prints the
 * message and that answer, and replies at once, so each task's reply handling has finished before
 * its run() returns. Every callback reaches the same registrar through DisplayInsetsHelper. The
 * client and download listener are added to the instance manager first, because a callback for an
 * instance the manager lacks sends nothing and reports a missing-instance-error instead, as the
 * fourth case shows.
 */
package app.webview;

import android.content.Context;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Dart side of the webview_flutter_android pigeon channels: runs a few of the library's web view
 * callbacks and reply handlers and prints what went over each channel, what came back and what the library
 * reported (its log, which goes to standard output).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {
    private static final String API = "dev.flutter.pigeon.webview_flutter_android.";

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // What Dart answers on each channel: a one-element list is a result, three elements an error. A channel
        // with no Dart handler answers null.
        Map<String, Object> answers = new HashMap<>();
        answers.put(API + "WebViewClient.onFormResubmission", Collections.singletonList(null));
        // A three-element answer is not handed back to the task; its code, message and details are
        // passed on as a report.
        answers.put(API + "DownloadListener.onDownloadStart", Arrays.asList("download-refused", "Dart refused the download", null));
        BinaryMessenger dart = new BinaryMessenger() {
            @Override
            public void send(String channel, Object message, BinaryReply reply) {
                System.out.println("  sent on " + channel + ": " + message);
                System.out.println("  Dart answered: " + answers.get(channel));
                // doUpdateVisitedHistory has no entry in answers, so it gets null, and the reply
                // handling reports a null reply as a channel-error naming the full channel.
                reply.reply(answers.get(channel));
            }

            @Override
            public void setMessageHandler(String channel, BinaryMessageHandler handler) {}
        };
        Context context = RuntimeEnvironment.getApplication();
        InstanceManager instances = new InstanceManager();
        DisplayInsetsHelper api = new DisplayInsetsHelper(new PigeonRegistrar(instances, dart, context), 0);
        WebViewClientImpl client = new WebViewClientImpl(api);
        DownloadListenerHost downloads = new DownloadListenerHost(api);
        instances.addInstance(client);
        instances.addInstance(downloads);
        WebView view = new WebView(context);

        System.out.println("WebViewClient.onFormResubmission:");
        new CallbackRunnable(client, view, Message.obtain(), Message.obtain(), 0).run();
        System.out.println("DownloadListener.onDownloadStart:");
        new DownloadCaptureTask(downloads, "https://example.org/a.pdf", "agent", "attachment", "application/pdf", 1024L).run();
        System.out.println("WebViewClient.doUpdateVisitedHistory:");
        new ViewCallbackTask(client, view, "https://example.org/", false, 0).run();
        System.out.println("WebViewClient.onFormResubmission for a client Dart does not know:");
        // This fresh client was never added to the instance manager, so nothing is sent and a
        // missing-instance-error naming onFormResubmission is reported.
        new CallbackRunnable(new WebViewClientImpl(api), view, Message.obtain(), Message.obtain(), 0).run();

        System.out.println("Dart sets returnValueForShouldOverrideUrlLoading on a client that supports it:");
        A2.s0_2 supporting = new A2.s0_2();
        callNative(Arrays.asList(supporting, true));
        // The test expects b to be true after this call.
        System.out.println("  flag now " + supporting.b);
        System.out.println("Dart sets it on a plain WebViewClient:");
        // A plain WebViewClient cannot take the flag, so the handler answers with the wrapped
        // IllegalStateException (simple class name, message, null details) instead of throwing.
        callNative(Arrays.asList(new WebViewClient(), true));
    }

    private static void callNative(List<Object> message) {
        System.out.println("  Dart sent: " + message);
        // With 7 the handler reads the message as the client followed by the flag, and answers
        // through the lambda, which only prints the reply list.
        new WebViewMessageHandler(7).t(message, reply -> System.out.println("  native answered: " + reply));
    }
}
