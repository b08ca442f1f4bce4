/*
 * Turns a WebView ValueCallback result into a reply on a PendingReply. Kind 0 expects a Boolean
 * and every other kind a String. If ResultValues.exceptionOrNull finds a Throwable in the value, a
 * failure wrapper is delivered; otherwise the value itself is wrapped and delivered.
 */
package app.webview;

import android.webkit.ValueCallback;

import errors.FailureWrapper;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.TypeIntrinsics;
import lists.ValueWrapper;
import results.ResultValues;

public final class FutureValueCallback implements ValueCallback {
    public final int kind;
    public final FunctionBase completer;

    public FutureValueCallback(FunctionBase completer, int kind) {
        this.kind = kind;
        this.completer = completer;
    }

    @Override
    public void onReceiveValue(Object value) {
        switch (kind) {
            case 0: {
                PendingReply future = (PendingReply) completer;
                Boolean result = (Boolean) value;
                // The Kotlin intrinsic checks that the completer is a one-argument function before
                // it is used as one.
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(future, 1);
                Throwable error = ResultValues.exceptionOrNull(result);
                future.reply.deliver(error == null ? ValueWrapper.wrap(result) : FailureWrapper.wrap(error));
                return;
            }
            // Same steps as kind 0, with the value cast to String.
            default: {
                PendingReply future = (PendingReply) completer;
                String result = (String) value;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(future, 1);
                Throwable error = ResultValues.exceptionOrNull(result);
                future.reply.deliver(error == null ? ValueWrapper.wrap(result) : FailureWrapper.wrap(error));
            }
        }
    }
}
