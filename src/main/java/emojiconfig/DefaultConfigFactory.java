package emojiconfig;

import android.content.Context;
import android.content.Intent;

import emojifont.FontConfig;
import emojifont.FontMetadataLoader;

public final class DefaultConfigFactory {
    /** The config for the system emoji font provider, or null when the device has none. */
    public static FontConfig create(Context context) {
        boolean noProvider = context.getPackageManager()
                .queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0).isEmpty();
        return noProvider ? null : new FontConfig(new FontMetadataLoader());
    }
}
