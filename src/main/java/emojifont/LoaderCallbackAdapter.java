/*
 * Passes the single outcome on to callback and then shuts the executor down. Because the callback
 * runs on that executor, shutdown lets the current task finish and rejects new ones, so the
 * executor serves only this one load.
 */
package emojifont;

import androidx.core.provider.FontsContractCompat;

import emojiconfig.LoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

/** Hands the outcome of a load to callback, then shuts down the executor the load ran on. */
public final class LoaderCallbackAdapter implements LoadCallback {
    private final LoadCallback callback;
    private final ThreadPoolExecutor executor;

    public LoaderCallbackAdapter(LoadCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(FontsContractCompat.FontInfo font) {
        callback.onLoaded(font);
        executor.shutdown();
    }

    @Override
    public void onFailed(Throwable error) {
        callback.onFailed(error);
        executor.shutdown();
    }
}
