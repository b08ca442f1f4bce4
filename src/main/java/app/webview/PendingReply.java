/*
 * Wraps a Reply as a Kotlin function of arity one; in the test, FutureValueCallback delivers each
 * value through it as a one-element list.
 */
package app.webview;

import kotlin.jvm.internal.FunctionBase;

/** The one-argument function that answers a pending Dart message through reply. */
public final class PendingReply implements FunctionBase {
    public final Reply reply;

    public PendingReply(Reply reply) {
        this.reply = reply;
    }

    @Override
    public int getArity() {
        return 1;
    }

    public interface Reply {
        void deliver(Object message);
    }
}
