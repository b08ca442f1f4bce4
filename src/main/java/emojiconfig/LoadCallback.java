/*
 * FontMetadataLoader calls exactly one of the two for each load.
 */
package emojiconfig;

import androidx.core.provider.FontsContractCompat;

public interface LoadCallback {
    void onLoaded(FontsContractCompat.FontInfo font);

    void onFailed(Throwable error);
}
