// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. No asset pack is installed and none can be fetched here: a fetch ends in a failed state.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AssetPackManager();
        }
        return instance;
    }
}
