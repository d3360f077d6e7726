// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. Its packs come from the app's local replacement server (see AssetPackManager).
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    public AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
