/*
 * Four eye adjustment strengths for one edit target, with a method to take values from another
 * instance and one to build a copy.
 */
package com.weltetec.xt.model.video;

public class EyesEditInfo extends BaseEditInfo {
    public float brightenIntensity;
    public float detailsIntensity;
    public float whitenIntensity;
    public float colorIntensity;

    /**
     * Overwrites only the four strengths from info and keeps this object's targetIndex.
     */
    public void changeIntensity(EyesEditInfo info) {
        this.brightenIntensity = info.brightenIntensity;
        this.detailsIntensity = info.detailsIntensity;
        this.whitenIntensity = info.whitenIntensity;
        this.colorIntensity = info.colorIntensity;
    }

    @Override
    public EyesEditInfo instanceCopy() {
        EyesEditInfo editInfo = new EyesEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.brightenIntensity = brightenIntensity;
        editInfo.detailsIntensity = detailsIntensity;
        editInfo.whitenIntensity = whitenIntensity;
        editInfo.colorIntensity = colorIntensity;
        return editInfo;
    }
}
