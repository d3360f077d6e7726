/*
 * Holds a named body preset: a progress value, a slim mode and thirteen per-region intensities.
 * isUsed tests the intensities, reset returns every value to zero, update pulls all values from
 * another instance, and instanceCopy builds a new one. Only instanceCopy copies targetIndex; reset
 * and update leave it as it is.
 */
package com.weltetec.xt.model.video;

public class BodyMagicInfo extends BaseEditInfo {

    public String magicName;
    public float adjustProgress;

    public float slimBodyIntensity;
    /**
     * An integer mode that reset sets to 0 and isUsed ignores.
     */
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

    /**
     * Returns true when any of the thirteen intensities is nonzero, negative values included.
     * magicName, adjustProgress and slimBodyMode do not affect the result, so a preset with
     * progress 0.5 but all intensities at 0 reports false.
     */
    public boolean isUsed() {
        return slimBodyIntensity != 0f ||
                boobIntensity != 0f ||
                hipIntensity != 0f ||
                liftIntensity != 0f ||
                bellyIntensity != 0f ||
                longLegIntensity != 0f ||
                shrinkHeadIntensity != 0f ||
                longNeckIntensity != 0f ||
                slimLegIntensity != 0f ||
                neckIntensity != 0f ||
                shoulderIntensity != 0f ||
                broadIntensity != 0f ||
                slimArmsIntensity != 0f;
    }

    /**
     * Zeroes the mode, the progress and every intensity, and sets magicName to an empty string
     * rather than null. Afterwards isUsed returns false, and targetIndex is kept.
     */
    public void reset() {
        slimBodyIntensity = 0f;
        slimBodyMode = 0;
        boobIntensity = 0f;
        hipIntensity = 0f;
        liftIntensity = 0f;
        bellyIntensity = 0f;
        longLegIntensity = 0f;
        shrinkHeadIntensity = 0f;
        longNeckIntensity = 0f;
        slimLegIntensity = 0f;
        neckIntensity = 0f;
        shoulderIntensity = 0f;
        broadIntensity = 0f;
        slimArmsIntensity = 0f;
        adjustProgress = 0f;
        magicName = "";
    }

    /**
     * A null source is ignored and leaves this object unchanged. Otherwise every field except
     * targetIndex is taken from info.
     */
    public void update(BodyMagicInfo info) {
        if (info == null) {
            return;
        }

        slimBodyIntensity = info.slimBodyIntensity;
        slimBodyMode = info.slimBodyMode;
        boobIntensity = info.boobIntensity;
        hipIntensity = info.hipIntensity;
        liftIntensity = info.liftIntensity;
        bellyIntensity = info.bellyIntensity;
        longLegIntensity = info.longLegIntensity;
        shrinkHeadIntensity = info.shrinkHeadIntensity;
        longNeckIntensity = info.longNeckIntensity;
        slimLegIntensity = info.slimLegIntensity;
        neckIntensity = info.neckIntensity;
        shoulderIntensity = info.shoulderIntensity;
        broadIntensity = info.broadIntensity;
        slimArmsIntensity = info.slimArmsIntensity;
        adjustProgress = info.adjustProgress;
        magicName = info.magicName;
    }

    @Override
    public BodyMagicInfo instanceCopy() {
        BodyMagicInfo copy = new BodyMagicInfo();
        copy.slimBodyIntensity = slimBodyIntensity;
        copy.slimBodyMode = slimBodyMode;
        copy.boobIntensity = boobIntensity;
        copy.hipIntensity = hipIntensity;
        copy.liftIntensity = liftIntensity;
        copy.bellyIntensity = bellyIntensity;
        copy.longLegIntensity = longLegIntensity;
        copy.shrinkHeadIntensity = shrinkHeadIntensity;
        copy.longNeckIntensity = longNeckIntensity;
        copy.slimLegIntensity = slimLegIntensity;
        copy.neckIntensity = neckIntensity;
        copy.shoulderIntensity = shoulderIntensity;
        copy.broadIntensity = broadIntensity;
        copy.slimArmsIntensity = slimArmsIntensity;
        copy.adjustProgress = adjustProgress;
        copy.magicName = magicName;
        copy.targetIndex = targetIndex;
        return copy;
    }

}
