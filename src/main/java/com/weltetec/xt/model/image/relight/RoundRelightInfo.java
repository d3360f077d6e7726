/*
 * Relight state for one editing round: the chosen mode plus the preset and manual models, either
 * of which may be null.
 */
package com.weltetec.xt.model.image.relight;

import com.weltetec.xt.model.image.RoundBaseInfo;

public class RoundRelightInfo extends RoundBaseInfo {
    @Relight.Type
    public int relightType;
    public RelightPresetModel presetModel;
    public RelightManualModel manualModel;

    @Deprecated
    public RoundRelightInfo() {
    }

    public RoundRelightInfo(int id) {
        super(id);
    }

    @Override
    public RoundRelightInfo instanceCopy() {
        // Keeps the same round id and copies each non-null model through its own instanceCopy.
        RoundRelightInfo instance = new RoundRelightInfo(roundId);
        instance.relightType = relightType;
        instance.presetModel = presetModel == null ? null : presetModel.instanceCopy();
        instance.manualModel = manualModel == null ? null : manualModel.instanceCopy();
        return instance;
    }
}
