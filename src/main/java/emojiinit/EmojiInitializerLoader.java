/*
 * Holds only the context it was given.
 */
package emojiinit;

import android.content.Context;

public final class EmojiInitializerLoader {
    public final Context context;

    public EmojiInitializerLoader(Context context) {
        this.context = context;
    }
}
