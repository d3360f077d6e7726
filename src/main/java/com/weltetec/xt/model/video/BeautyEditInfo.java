/*
 * Holds fifteen float intensities for face and skin adjustments, plus a one-key flag and a linked
 * record. The methods compare, test, clear, transfer and copy these values. intensitiesSame and
 * isAdjusted only read the state. resetAdjustParams, setIntensitiesIfUnequals and
 * updateIntensities change it in place, either on their own or from another instance. None of
 * these three touch targetIndex or record, so those two fields survive resets and updates; only
 * instanceCopy carries them over.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.model.record.BeautyEditRecord;

import app.util.GeometryUtil;

public class BeautyEditInfo extends BaseEditInfo {

    public float smoothIntensity;
    public float acneIntensity;
    public float skinTextureIntensity;
    public float teethIntensity;
    public float eyebagIntensity;
    public float nasolabialIntensity;
    public float eyesBrightenIntensity;
    public float lipsBrightenIntensity;
    public float highlightIntensity;
    public float matteIntensity;
    public float skinIntensity;
    public float tuningIntensity;
    public float reflectorIntensity;
    public float antiRedIntensity;
    public float correctionIntensity;

    /**
     * Counts as an adjustment on its own in isAdjusted, even when every intensity is zero.
     */
    public boolean usedOneKey;

    public BeautyEditRecord record;

    /**
     * Compares all fifteen intensities through GeometryUtil.isEqual rather than ==. usedOneKey,
     * record and targetIndex play no part, so two infos that differ only in the one-key flag still
     * count as the same. info must be non-null.
     */
    public boolean intensitiesSame(BeautyEditInfo info) {
        return (GeometryUtil.isEqual(smoothIntensity, info.smoothIntensity)
                && GeometryUtil.isEqual(acneIntensity, info.acneIntensity)
                && GeometryUtil.isEqual(skinTextureIntensity, info.skinTextureIntensity)
                && GeometryUtil.isEqual(teethIntensity, info.teethIntensity)
                && GeometryUtil.isEqual(eyebagIntensity, info.eyebagIntensity)
                && GeometryUtil.isEqual(nasolabialIntensity, info.nasolabialIntensity)
                && GeometryUtil.isEqual(matteIntensity, info.matteIntensity)
                && GeometryUtil.isEqual(highlightIntensity, info.highlightIntensity)
                && GeometryUtil.isEqual(lipsBrightenIntensity, info.lipsBrightenIntensity)
                && GeometryUtil.isEqual(eyesBrightenIntensity, info.eyesBrightenIntensity)
                && GeometryUtil.isEqual(skinIntensity, info.skinIntensity)
                && GeometryUtil.isEqual(tuningIntensity, info.tuningIntensity)
                && GeometryUtil.isEqual(reflectorIntensity, info.reflectorIntensity)
                && GeometryUtil.isEqual(antiRedIntensity, info.antiRedIntensity)
                && GeometryUtil.isEqual(correctionIntensity, info.correctionIntensity));
    }

    /**
     * Returns true if the one-key flag is set or any intensity is away from neutral. Thirteen
     * intensities count only when positive, so -0.2 in one of them reads as unadjusted.
     * skinIntensity and correctionIntensity count whenever they differ from zero, so -0.2 in
     * either returns true.
     */
    public boolean isAdjusted() {
        return (usedOneKey
                || smoothIntensity > 0f
                || acneIntensity > 0f
                || skinTextureIntensity > 0f
                || teethIntensity > 0f
                || eyebagIntensity > 0f
                || nasolabialIntensity > 0f
                || matteIntensity > 0f
                || highlightIntensity > 0f
                || lipsBrightenIntensity > 0f
                || eyesBrightenIntensity > 0f
                || GeometryUtil.isNotEqual(skinIntensity, 0f)
                || tuningIntensity > 0f
                || reflectorIntensity > 0f
                || antiRedIntensity > 0f
                || GeometryUtil.isNotEqual(correctionIntensity, 0f));
    }

    /**
     * Puts the object back in the neutral state, for which isAdjusted returns false.
     */
    public void resetAdjustParams() {
        usedOneKey = false;

        smoothIntensity = 0f;
        acneIntensity = 0f;
        skinTextureIntensity = 0f;
        teethIntensity = 0f;
        eyebagIntensity = 0f;
        nasolabialIntensity = 0f;
        matteIntensity = 0f;
        highlightIntensity = 0f;
        lipsBrightenIntensity = 0f;
        eyesBrightenIntensity = 0f;
        skinIntensity = 0f;
        tuningIntensity = 0f;
        reflectorIntensity = 0f;
        antiRedIntensity = 0f;
        correctionIntensity = 0f;
    }

    /**
     * Keeps only the intensities that differ from info and zeroes those that match, using exact
     * float == rather than GeometryUtil. Example: smooth 0.5 against info's 0.5 becomes 0, while
     * acne 0.7 against 0.3 stays 0.7. usedOneKey is not changed, and info must be non-null.
     */
    public void setIntensitiesIfUnequals(BeautyEditInfo info) {
        smoothIntensity = info.smoothIntensity == smoothIntensity ? 0f : smoothIntensity;
        acneIntensity = info.acneIntensity == acneIntensity ? 0f : acneIntensity;
        skinTextureIntensity = info.skinTextureIntensity == skinTextureIntensity ? 0f : skinTextureIntensity;
        teethIntensity = info.teethIntensity == teethIntensity ? 0f : teethIntensity;
        eyebagIntensity = info.eyebagIntensity == eyebagIntensity ? 0f : eyebagIntensity;
        nasolabialIntensity = info.nasolabialIntensity == nasolabialIntensity ? 0f : nasolabialIntensity;
        matteIntensity = info.matteIntensity == matteIntensity ? 0f : matteIntensity;
        highlightIntensity = info.highlightIntensity == highlightIntensity ? 0f : highlightIntensity;
        eyesBrightenIntensity = info.eyesBrightenIntensity == eyesBrightenIntensity ? 0f : eyesBrightenIntensity;
        lipsBrightenIntensity = info.lipsBrightenIntensity == lipsBrightenIntensity ? 0f : lipsBrightenIntensity;
        skinIntensity = info.skinIntensity == skinIntensity ? 0f : skinIntensity;
        tuningIntensity = info.tuningIntensity == tuningIntensity ? 0f : tuningIntensity;
        reflectorIntensity = info.reflectorIntensity == reflectorIntensity ? 0f : reflectorIntensity;
        antiRedIntensity = info.antiRedIntensity == antiRedIntensity ? 0f : antiRedIntensity;
        correctionIntensity = info.correctionIntensity == correctionIntensity ? 0f : correctionIntensity;
    }

    /**
     * Copies every intensity and usedOneKey from info, which must be non-null. targetIndex and
     * record keep their current values.
     */
    public void updateIntensities(BeautyEditInfo info) {
        smoothIntensity = info.smoothIntensity;
        acneIntensity = info.acneIntensity;
        skinTextureIntensity = info.skinTextureIntensity;
        teethIntensity = info.teethIntensity;
        eyebagIntensity = info.eyebagIntensity;
        nasolabialIntensity = info.nasolabialIntensity;
        matteIntensity = info.matteIntensity;
        highlightIntensity = info.highlightIntensity;
        lipsBrightenIntensity = info.lipsBrightenIntensity;
        eyesBrightenIntensity = info.eyesBrightenIntensity;
        skinIntensity = info.skinIntensity;
        tuningIntensity = info.tuningIntensity;
        reflectorIntensity = info.reflectorIntensity;
        antiRedIntensity = info.antiRedIntensity;
        correctionIntensity = info.correctionIntensity;
        usedOneKey = info.usedOneKey;
    }

    /**
     * Copies every field, including targetIndex. The new object refers to the same record
     * instance, so changes made through one object's record show in the other.
     */
    @Override
    public BeautyEditInfo instanceCopy() {
        BeautyEditInfo copy = new BeautyEditInfo();
        copy.targetIndex = targetIndex;
        copy.smoothIntensity = smoothIntensity;
        copy.acneIntensity = acneIntensity;
        copy.skinTextureIntensity = skinTextureIntensity;
        copy.teethIntensity = teethIntensity;
        copy.eyebagIntensity = eyebagIntensity;
        copy.nasolabialIntensity = nasolabialIntensity;
        copy.matteIntensity = matteIntensity;
        copy.highlightIntensity = highlightIntensity;
        copy.lipsBrightenIntensity = lipsBrightenIntensity;
        copy.eyesBrightenIntensity = eyesBrightenIntensity;
        copy.skinIntensity = skinIntensity;
        copy.tuningIntensity = tuningIntensity;
        copy.reflectorIntensity = reflectorIntensity;
        copy.antiRedIntensity = antiRedIntensity;
        copy.correctionIntensity = correctionIntensity;
        copy.usedOneKey = usedOneKey;
        copy.record = record;
        return copy;
    }

}
