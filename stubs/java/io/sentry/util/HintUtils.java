// Stand-in for Sentry's HintUtils (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.util;

import io.sentry.ILogger;

import standin.StandIn;

public final class HintUtils {
    public static void a(ILogger logger, Object hint, Class<?> type) {
        StandIn.call("HintUtils.a", logger, hint, type);
    }

    public static void b(SentryNullableConsumer<Object> consumer, Object hint, Class<?> type) {
        StandIn.call("HintUtils.b", consumer, hint, type);
    }

    public static void c(Object hint, Class<?> type) {
        StandIn.call("HintUtils.c", hint, type);
    }

    public static void d(Object hint) {
        StandIn.call("HintUtils.d", hint);
    }

    public interface SentryHintFallback {
        void accept(Object hint, Class<?> type);
    }

    public interface SentryConsumer<T> {
        void accept(T value);
    }

    public interface SentryNullableConsumer<T> {}
}
