/*
 * Holds the body reshaping values set for one target: magicName, an adjust progress and one
 * intensity per body part. instanceCopy copies these plus the inherited targetIndex, reset zeroes
 * them, and isUsed tells whether any intensity is non-zero.
 */
package com.weltetec.xt.bean;

import com.weltetec.xt.model.image.BaseAutoInfo;

/**
 * 界面信息
 */
public class BodyMagicBean extends BaseAutoInfo {
    public String magicName;
    public float adjustProgress;        //调整百分比

    public float slimBodyIntensity;
    public int slimBodyMode;
    public float boobIntensity;
    public float hipIntensity;
    public float liftIntensity;
    public float bellyIntensity;
    public float longLegIntensity;
    public float shrinkHeadIntensity;
    public float longNeckIntensity;
    public float slimLegIntensity;

    public float neckIntensity;
    public float shoulderIntensity;
    public float broadIntensity;
    public float slimArmsIntensity;

    @Override
    public BodyMagicBean instanceCopy() {
        // Copies every intensity, slimBodyMode, adjustProgress, magicName and the inherited
        // targetIndex into a new bean, so editing the copy leaves this one unchanged.
        BodyMagicBean bean = new BodyMagicBean();
        bean.slimBodyIntensity = slimBodyIntensity;
        bean.slimBodyMode = slimBodyMode;
        bean.boobIntensity = boobIntensity;
        bean.hipIntensity = hipIntensity;
        bean.liftIntensity = liftIntensity;
        bean.bellyIntensity = bellyIntensity;
        bean.longLegIntensity = longLegIntensity;
        bean.shrinkHeadIntensity = shrinkHeadIntensity;
        bean.longNeckIntensity = longNeckIntensity;
        bean.slimLegIntensity = slimLegIntensity;

        bean.neckIntensity = neckIntensity;
        bean.shoulderIntensity = shoulderIntensity;
        bean.broadIntensity = broadIntensity;
        bean.slimArmsIntensity = slimArmsIntensity;

        bean.adjustProgress = adjustProgress;
        bean.magicName = magicName;
        bean.targetIndex = targetIndex;

        return bean;
    }

    public void reset() {
        slimBodyIntensity = 0;
        slimBodyMode = 0;
        boobIntensity = 0;
        hipIntensity = 0;
        liftIntensity = 0;
        bellyIntensity = 0;
        longLegIntensity = 0;
        shrinkHeadIntensity = 0;
        longNeckIntensity = 0;
        slimLegIntensity = 0;

        neckIntensity = 0;
        shoulderIntensity = 0;
        broadIntensity = 0;
        slimArmsIntensity = 0;

        adjustProgress = 0;
        // magicName becomes an empty string rather than null, and targetIndex is left as it is.
        magicName = "";
    }

    public boolean isUsed() {
        // Only the intensities are checked; slimBodyMode, adjustProgress and magicName are
        // ignored, so a bean with just slimBodyMode set to 2 still reports unused.
        return slimBodyIntensity != 0 ||
                boobIntensity != 0 ||
                hipIntensity != 0 ||
                liftIntensity != 0 ||
                bellyIntensity != 0 ||
                longLegIntensity != 0 ||
                shrinkHeadIntensity != 0 ||
                longNeckIntensity != 0 ||
                slimLegIntensity != 0 ||
                neckIntensity != 0 ||
                shoulderIntensity != 0 ||
                broadIntensity != 0 ||
                slimArmsIntensity != 0;
    }

}
