/*
 * Holds one automatic body-smoothing intensity for a target; instanceCopy carries over both
 * targetIndex and that intensity.
 */
package com.weltetec.xt.model.video;

public class SmoothBodyEditInfo extends BaseEditInfo {
    public float autoIntensity;

    @Override
    public SmoothBodyEditInfo instanceCopy() {
        SmoothBodyEditInfo info = new SmoothBodyEditInfo();
        info.targetIndex = this.targetIndex;
        info.autoIntensity = this.autoIntensity;
        return info;
    }
}
