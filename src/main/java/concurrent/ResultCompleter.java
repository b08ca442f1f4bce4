/*
 * Only the first complete or fail takes effect, since CompletableFuture ignores later completions;
 * callers read the outcome from future.
 */
package concurrent;

import java.util.concurrent.CompletableFuture;

/** Completes future with a value or a failure. */
public final class ResultCompleter {
    public final CompletableFuture<Object> future = new CompletableFuture<>();

    public void complete(Object value) {
        future.complete(value);
    }

    public void fail(Throwable error) {
        future.completeExceptionally(error);
    }
}
