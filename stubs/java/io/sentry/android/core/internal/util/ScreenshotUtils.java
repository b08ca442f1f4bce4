// Stand-in for Sentry's ScreenshotUtils (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.core.internal.util;

import android.graphics.Canvas;
import android.view.View;

import io.sentry.ILogger;

import java.util.concurrent.CountDownLatch;

import standin.StandIn;

public class ScreenshotUtils {
    public static void a(View view, Canvas canvas, ILogger logger, CountDownLatch latch) {
        StandIn.call("ScreenshotUtils.a", view, canvas, logger, latch);
    }
}
