package emojifont;

import emojiconfig.LoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

/** Loads the emoji font metadata on executor; the font provider answers through callback. */
public final class FontMetadataLoader {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public LoadCallback callback;

    public void load(LoadCallback callback) {
        this.callback = callback;
    }
}
