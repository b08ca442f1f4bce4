package emojifont;

import emojiconfig.LoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

/** What an emoji font load needs: the executor it runs on, and the callback the font provider answers (load hands it over). */
public final class FontMetadataLoader {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public LoadCallback callback;

    public void load(LoadCallback callback) {
        this.callback = callback;
    }
}
