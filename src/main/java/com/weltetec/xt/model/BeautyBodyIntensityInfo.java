/*
 * Mutable result of the body-shaping calculation: seven feature intensities plus a slim mode,
 * filled in place by BeautyBodyConst or zeroed by setDefault. instanceCopy makes a detached
 * duplicate, while updateIntensities copies another instance's values into this one so every
 * holder of this reference sees them.
 */
package com.weltetec.xt.model;

public class BeautyBodyIntensityInfo {
    public float slimIntensity;
    public float hipIntensity;
    public float swanNeckIntensity;
    public float shoulderIntensity;
    public float tallerIntensity;
    public float headSizeIntensity;
    public float headSizeOffsetIntensity;
    public int slimMode;

    public BeautyBodyIntensityInfo instanceCopy() {
        BeautyBodyIntensityInfo copy = new BeautyBodyIntensityInfo();
        copy.slimMode = slimMode;
        copy.slimIntensity = slimIntensity;
        copy.hipIntensity = hipIntensity;
        copy.swanNeckIntensity = swanNeckIntensity;
        copy.shoulderIntensity = shoulderIntensity;
        copy.tallerIntensity = tallerIntensity;
        copy.headSizeIntensity = headSizeIntensity;
        copy.headSizeOffsetIntensity = headSizeOffsetIntensity;
        return copy;
    }

    /**
     * Sets everything to zero, which matches what the all-zero default table in BeautyBodyConst
     * would produce.
     */
    public void setDefault() {
        slimMode = 0;
        slimIntensity = 0f;
        hipIntensity = 0f;
        swanNeckIntensity = 0f;
        shoulderIntensity = 0f;
        tallerIntensity = 0f;
        headSizeIntensity = 0f;
        headSizeOffsetIntensity = 0f;
    }

    /**
     * Copies field by field rather than replacing the reference; a null argument throws
     * NullPointerException on the first read.
     */
    public void updateIntensities(BeautyBodyIntensityInfo intensityInfo) {
        this.slimMode = intensityInfo.slimMode;
        this.slimIntensity = intensityInfo.slimIntensity;
        this.hipIntensity = intensityInfo.hipIntensity;
        this.swanNeckIntensity = intensityInfo.swanNeckIntensity;
        this.shoulderIntensity = intensityInfo.shoulderIntensity;
        this.tallerIntensity = intensityInfo.tallerIntensity;
        this.headSizeIntensity = intensityInfo.headSizeIntensity;
        this.headSizeOffsetIntensity = intensityInfo.headSizeOffsetIntensity;
    }
}
