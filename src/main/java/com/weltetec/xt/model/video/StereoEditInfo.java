/*
 * Holds face-sculpting intensities: one overall one-key value and six per-part values, plus a
 * shared reference to a StereoEditRecord. setAllIntensity and recoverToOneKey push a single value
 * into every field. isAdjustedOneKey detects when a part has moved away from the one-key value.
 * updateIntensity copies only the seven intensities, while instanceCopy also carries targetIndex
 * and the record.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.model.record.StereoEditRecord;

public class StereoEditInfo extends BaseEditInfo {
    public StereoEditRecord record;

    public float oneKeyIntensity;
    public float browIntensity;
    public float cheekIntensity;
    public float foreheadIntensity;
    public float jawIntensity;
    public float mouthIntensity;
    public float noseIntensity;

    /**
     * Sums the six part values and leaves oneKeyIntensity out. For example, cheek 0.3 with all
     * other parts 0 gives 0.3 > 0, which is true.
     */
    public boolean isAdjusted() {
        return browIntensity + cheekIntensity + foreheadIntensity
                + jawIntensity + mouthIntensity + noseIntensity > 0.0f;
    }

    /**
     * Uses exact float comparison: with oneKey 0.5, a nose value of 0.5 matches, but 0.6 returns
     * true at once.
     */
    public boolean isAdjustedOneKey() {
        float[] values = {browIntensity, cheekIntensity, foreheadIntensity,
                jawIntensity, mouthIntensity, noseIntensity};
        for (float value : values) {
            if (value != oneKeyIntensity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the six parts to the current one-key value, so isAdjustedOneKey then returns false.
     */
    public void recoverToOneKey() {
        setAllIntensity(oneKeyIntensity);
    }

    public void setAllIntensity(float val) {
        this.oneKeyIntensity = val;
        this.browIntensity = val;
        this.cheekIntensity = val;
        this.foreheadIntensity = val;
        this.jawIntensity = val;
        this.mouthIntensity = val;
        this.noseIntensity = val;
    }

    public void updateIntensity(StereoEditInfo stereoEditInfo) {
        this.oneKeyIntensity = stereoEditInfo.oneKeyIntensity;
        this.browIntensity = stereoEditInfo.browIntensity;
        this.cheekIntensity = stereoEditInfo.cheekIntensity;
        this.foreheadIntensity = stereoEditInfo.foreheadIntensity;
        this.jawIntensity = stereoEditInfo.jawIntensity;
        this.mouthIntensity = stereoEditInfo.mouthIntensity;
        this.noseIntensity = stereoEditInfo.noseIntensity;
    }

    @Override
    public StereoEditInfo instanceCopy() {
        StereoEditInfo info = new StereoEditInfo();
        info.targetIndex = this.targetIndex;
        info.oneKeyIntensity = this.oneKeyIntensity;
        info.browIntensity = this.browIntensity;
        info.cheekIntensity = this.cheekIntensity;
        info.foreheadIntensity = this.foreheadIntensity;
        info.jawIntensity = this.jawIntensity;
        info.mouthIntensity = this.mouthIntensity;
        info.noseIntensity = this.noseIntensity;
        // The record is shared, not copied.
        info.record = this.record;
        return info;
    }
}
