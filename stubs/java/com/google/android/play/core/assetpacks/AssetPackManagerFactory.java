// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. Its packs come from the app's local replacement server (see AssetPackManager).
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AssetPackManager(context.getApplicationContext());
        }
        return instance;
    }
}
