/*
 * Wraps one optional grain parameter object. updateGrainInfo and instanceCopy store a fresh
 * instanceCopy of the source parameter, so source and target do not share it, and a null parameter
 * stays null.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.model.image.RoundGrainInfo;

public class GrainEditInfo extends BaseEditInfo {

    private RoundGrainInfo.GrainParam grainParam;

    public GrainEditInfo() {
    }

    public RoundGrainInfo.GrainParam getGrainParam() {
        return grainParam;
    }

    public void setGrainParam(RoundGrainInfo.GrainParam grainParam) {
        this.grainParam = grainParam;
    }

    /**
     * A null source is ignored and the current parameter is kept.
     */
    public void updateGrainInfo(GrainEditInfo editInfo) {
        if (editInfo == null) {
            return;
        }
        this.grainParam = editInfo.grainParam == null ? null : editInfo.grainParam.instanceCopy();
    }

    @Override
    public GrainEditInfo instanceCopy() {
        GrainEditInfo editInfo = new GrainEditInfo();
        editInfo.grainParam = this.grainParam == null ? null : grainParam.instanceCopy();
        return editInfo;
    }
}
