/*
 * create only locates the provider and builds the config; no font is fetched until the loader's
 * load runs. When several providers answer the action, the first one the package manager returns
 * is used. That package's signing certificates become the FontRequest's single certificate set,
 * which fetchFonts checks the provider against.
 */
package emojiconfig;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.core.provider.FontRequest;

import emojifont.FontConfig;
import emojifont.FontMetadataLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DefaultConfigFactory {
    /**
     * The config for the system emoji font provider, or null when the device has none. Its loader asks the first
     * provider that answers the action, by its authority and package, checked against that package's signatures.
     */
    public static FontConfig create(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> providers = packageManager
                .queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        if (providers.isEmpty()) return null;
        ProviderInfo provider = providers.get(0).providerInfo;
        List<byte[]> certificates = new ArrayList<>();
        // A package removed after the query makes getPackageInfo throw NameNotFoundException,
        // which leaves create.
        for (Signature signature : packageManager.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures) {
            certificates.add(signature.toByteArray());
        }
        FontRequest request = new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font",
                Collections.singletonList(certificates));
        return new FontConfig(new FontMetadataLoader(context, request));
    }
}
