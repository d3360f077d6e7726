// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. No asset pack is installed and none can be fetched here: a fetch ends in a failed state.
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
