/*
 * load reads executor under lock and runs the whole fetch on it, so the caller never waits for the
 * provider; executor must be set before load, or load throws NullPointerException. On the executor
 * thread, fetchFont accepts only the first font of a successful result. Any Throwable, including
 * fetchFont's own RuntimeExceptions, goes to onFailed, and onLoaded is then skipped.
 */
package emojifont;

import android.content.Context;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import emojiconfig.LoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

/** Loads the emoji font from a font provider, on the executor set before load is called. */
public final class FontMetadataLoader {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    private final Context context;
    private final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    /** Asks the provider for the font on the executor: the font found goes to onLoaded, anything else to onFailed. */
    public void load(LoadCallback callback) {
        ThreadPoolExecutor executor;
        synchronized (lock) {
            // Only the read is locked; the task is submitted outside the lock, so changing
            // executor later affects only later loads.
            executor = this.executor;
        }
        executor.execute(() -> {
            FontsContractCompat.FontInfo font;
            try {
                font = fetchFont();
            } catch (Throwable e) {
                callback.onFailed(e);
                return;
            }
            callback.onLoaded(font);
        });
    }

    private FontsContractCompat.FontInfo fetchFont() throws Exception {
        // With no cancellation signal the fetch cannot be cancelled, and it holds this executor
        // thread until the provider answers.
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        // Example: STATUS_OK with a first font whose result code is not RESULT_CODE_OK fails here,
        // even if later fonts are fine.
        if (fonts[0].getResultCode() != FontsContractCompat.Columns.RESULT_CODE_OK) {
            throw new RuntimeException("fetchFonts result is not OK (" + fonts[0].getResultCode() + ")");
        }
        return fonts[0];
    }
}
