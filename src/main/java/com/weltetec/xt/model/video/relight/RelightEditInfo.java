/*
 * Video relight edit state: the chosen type plus a preset model and a manual model, either of
 * which may be null.
 */
package com.weltetec.xt.model.video.relight;

import com.weltetec.xt.model.video.BaseEditInfo;

public class RelightEditInfo extends BaseEditInfo {

    @Relight.Type
    public int relightType;

    public RelightPresetModel presetModel;
    public RelightManualModel manualModel;

    public RelightEditInfo() {
    }

    @Override
    public RelightEditInfo instanceCopy() {
        RelightEditInfo relightEditInfo = new RelightEditInfo();
        relightEditInfo.relightType = relightType;
        relightEditInfo.presetModel = presetModel != null ? presetModel.instanceCopy() : null;
        relightEditInfo.manualModel = manualModel != null ? manualModel.instanceCopy() : null;
        return relightEditInfo;
    }
}
