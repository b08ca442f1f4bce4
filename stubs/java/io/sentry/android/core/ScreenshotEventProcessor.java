// Stand-in for Sentry's ScreenshotEventProcessor (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.core;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

public class ScreenshotEventProcessor {
    public static void b(ScreenshotEventProcessor processor, AtomicReference screenshot, Activity activity, CountDownLatch latch) {
        StandIn.call("ScreenshotEventProcessor.b", processor, screenshot, activity, latch);
    }
}
