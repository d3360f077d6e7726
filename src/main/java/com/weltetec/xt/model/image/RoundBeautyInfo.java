/*
 * Holds the state of one beauty-editing round. It keeps a list of per-person intensity sets
 * (PersonBeauty, looked up by targetIndex) and nine per-tool sub-info objects, each created with
 * this round's id. The constructor seeds the default tool intensities. updateBeautyInfo overwrites
 * an existing round from another one, while instanceCopy builds a new round whose persons and
 * sub-infos come from each element's own instanceCopy. RoundEyesManualInfo keeps the eye mask
 * strokes and a brighten intensity, and updateLastEyeInfoBeans rewrites the newest stroke as it is
 * drawn.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.model.record.BeautyEditRecord;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundBeautyInfo extends RoundBaseInfo {
    public RoundSmoothInfo roundSmoothInfo;
    public RoundEvenInfo roundEvenInfo;
    public RoundAcneInfo roundAcneInfo;
    public RoundEyesManualInfo roundEyesManualInfo;
    public RoundWrinkleInfo roundWrinkleInfo;
    public RoundTeethInfo roundTeethInfo;
    public RoundHighlightInfo roundHighlightInfo;
    public RoundMattInfo roundMattInfo;
    public RoundTextureInfo roundTextureInfo;

    /**
     * Final, so the list object is never replaced: updateBeautyInfo clears and refills it, and
     * instanceCopy appends to the copy's own list. The capacity of 3 is only an initial size, not
     * a limit on persons.
     */
    public final List<PersonBeauty> personInfos;

    public int currentStepMenuId;

    /**
     * Creates only the person list and leaves all nine sub-info fields null. updateBeautyInfo and
     * instanceCopy dereference every sub-info, so callers must assign them before those calls.
     */
    @Deprecated
    public RoundBeautyInfo() {
        super();
        personInfos = new ArrayList<>(3);
    }

    /**
     * Every sub-info gets the same roundId as this round. The defaults below then seed the tool
     * intensities; acne gets no intensity default here.
     */
    public RoundBeautyInfo(int roundId) {
        super(roundId);
        personInfos = new ArrayList<>(3);

        roundSmoothInfo = new RoundSmoothInfo(roundId);
        roundEvenInfo = new RoundEvenInfo(roundId);
        roundAcneInfo = new RoundAcneInfo(roundId);
        roundEyesManualInfo = new RoundEyesManualInfo(roundId);
        roundWrinkleInfo = new RoundWrinkleInfo(roundId);
        roundTeethInfo = new RoundTeethInfo(roundId);
        roundHighlightInfo = new RoundHighlightInfo(roundId);
        roundMattInfo = new RoundMattInfo(roundId);
        roundTextureInfo = new RoundTextureInfo(roundId);

        // 设置默认值
        roundSmoothInfo.intensity = 0.8f;
        roundEvenInfo.intensity = 0.8f;
        roundEyesManualInfo.brightenIntensity = 0.5f;
        roundWrinkleInfo.intensity = 0.8f;
        roundTeethInfo.intensity = 0.2f;
        roundHighlightInfo.intensity = 0.4f;
        roundMattInfo.intensity = 0.4f;
        roundTextureInfo.textureIntensity = 0.8f;
    }

    /**
     * Appends without checking targetIndex, so duplicates are possible; findPersonInfos then
     * returns only the earliest one added.
     */
    public void addPersonInfo(PersonBeauty personBeauty) {
        personInfos.add(personBeauty);
    }

    /**
     * Linear scan that returns the first person whose targetIndex matches, or null when none
     * matches or the list is empty.
     */
    public PersonBeauty findPersonInfos(int targetIndex) {
        for (PersonBeauty personInfo : personInfos) {
            if (personInfo.targetIndex == targetIndex) {
                return personInfo;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can add or remove entries without touching this round. The
     * PersonBeauty objects inside are the same instances, though, so changing their fields does
     * change this round.
     */
    public List<PersonBeauty> getPersonInfos() {
        return new ArrayList<>(personInfos);
    }

    public boolean isEmpty() {
        return personInfos.isEmpty();
    }

    /**
     * Overwrites this round in place from other and keeps this roundId. A null other leaves
     * everything unchanged. Persons are deep-copied, but the sub-info objects are kept and only
     * their fields are set. The eye masks are copied entry by entry into a new list, so the two
     * rounds share no mask list or mask entries.
     */
    public void updateBeautyInfo(RoundBeautyInfo other){
        if(other == null){
            return;
        }
        // The old persons are dropped before copying, so persons that exist only in this round are
        // removed rather than merged.
        personInfos.clear();
        for (PersonBeauty personInfo : other.getPersonInfos()) {
            // Each person is copied through PersonBeauty.instanceCopy, so later edits to other's
            // persons do not reach this round, although the BeautyEditRecord reference is shared.
            personInfos.add(personInfo.instanceCopy());
        }
        currentStepMenuId = other.currentStepMenuId;
        // Most tools pass other's bean list through a setter; whether that list is copied depends
        // on the setter, unlike the eye masks below.
        roundSmoothInfo.setSmoothInfoBeans(other.roundSmoothInfo.smoothInfoBeans);
        roundSmoothInfo.intensity = other.roundSmoothInfo.intensity;
        roundEvenInfo.setEvenInfoBeans(other.roundEvenInfo.getEvenInfoBeans());
        roundEvenInfo.intensity = other.roundEvenInfo.intensity;
        roundEvenInfo.radius = other.roundEvenInfo.radius;
        roundAcneInfo.setAcneInfoBeans(other.roundAcneInfo.getAcneInfoBeans());
        roundAcneInfo.iResolution = other.roundAcneInfo.iResolution;
        List<MaskDrawInfo> maskDrawInfos = new ArrayList<>();
        for (MaskDrawInfo maskDrawInfo : other.roundEyesManualInfo.getMaskDrawInfos()) {
            maskDrawInfos.add(maskDrawInfo.instanceCopy());
        }
        roundEyesManualInfo.setMaskDrawInfos(maskDrawInfos);
        roundEyesManualInfo.setBrightenIntensity(other.roundEyesManualInfo.brightenIntensity);
        roundWrinkleInfo.setWrinkleInfoBeans(other.roundWrinkleInfo.getWrinkleInfoBeans());
        roundWrinkleInfo.intensity = other.roundWrinkleInfo.intensity;
        roundWrinkleInfo.radius = other.roundWrinkleInfo.radius;
        roundTeethInfo.setTeethInfoBeans(other.roundTeethInfo.getTeethInfoBeans());
        roundTeethInfo.intensity = other.roundTeethInfo.intensity;
        roundTeethInfo.radius = other.roundTeethInfo.radius;
        roundHighlightInfo.setHighlightInfoBeans(other.roundHighlightInfo.getHighlightInfoBeans());
        roundHighlightInfo.intensity = other.roundHighlightInfo.intensity;
        roundHighlightInfo.radius = other.roundHighlightInfo.radius;
        roundMattInfo.setMattInfoBeans(other.roundMattInfo.getMattInfoBeans());
        roundMattInfo.intensity = other.roundMattInfo.intensity;
        roundMattInfo.radius = other.roundMattInfo.radius;
        roundTextureInfo.setManualDrawInfos(other.roundTextureInfo.getManualDrawInfos());
        roundTextureInfo.textureIntensity = other.roundTextureInfo.textureIntensity;
        roundTextureInfo.textureRadius = other.roundTextureInfo.textureRadius;
    }

    @Override
    public RoundBeautyInfo instanceCopy() {
        // The constructor seeds defaults, but every sub-info is replaced below by a copy of this
        // round's own, so none of the defaults survive into the copy.
        RoundBeautyInfo copy = new RoundBeautyInfo(this.roundId);
        for (PersonBeauty personInfo : personInfos) {
            copy.personInfos.add(personInfo.instanceCopy());
        }
        copy.currentStepMenuId = this.currentStepMenuId;
        copy.roundSmoothInfo = this.roundSmoothInfo.instanceCopy();
        copy.roundEvenInfo = this.roundEvenInfo.instanceCopy();
        copy.roundAcneInfo = this.roundAcneInfo.instanceCopy();
        copy.roundEyesManualInfo = this.roundEyesManualInfo.instanceCopy();
        copy.roundWrinkleInfo = this.roundWrinkleInfo.instanceCopy();
        copy.roundTeethInfo = this.roundTeethInfo.instanceCopy();
        copy.roundHighlightInfo = this.roundHighlightInfo.instanceCopy();
        copy.roundMattInfo = this.roundMattInfo.instanceCopy();
        copy.roundTextureInfo = this.roundTextureInfo.instanceCopy();
        return copy;
    }

    /**
     * One person's settings, with a float intensity per beauty tool plus a one-key flag and an
     * edit record. Matching to a face goes through targetIndex, which is inherited from
     * BaseAutoInfo and copied by instanceCopy.
     */
    public static class PersonBeauty extends BaseAutoInfo {
        public float smoothIntensity;
        public float teethIntensity;
        public float eyebagIntensity;
        public float nasolabialIntensity;
        public float skinTextureIntensity;
        public float matteIntensity;
        public float acneIntensity;
        public float moleIntensity;
        public float highlightIntensity;
        public float evenIntensity;
        public float eyesBrightenIntensity;
        public float lipsBrightenIntensity;
        public float blurIntensity;
        public float skinIntensity;
        public float tuningIntensity;
        public float reflectorIntensity;
        public float brightenIntensity;
        public float concealIntensity;
        public float antiRedIntensity;
        public float correctionIntensity;
        public boolean usedOneKey;
        public BeautyEditRecord record;

        /**
         * True when at least one of seven intensities (smooth, skin texture, acne, even, blur,
         * brighten, conceal) is above zero. Negative values do not count, so brightenIntensity =
         * -0.2 alone gives false here even though isAdjusted gives true.
         */
        public boolean hasTimeConsumingParams() {
            return smoothIntensity > 0f ||
                    skinTextureIntensity > 0f ||
                    acneIntensity > 0f ||
                    evenIntensity > 0f ||
                    blurIntensity > 0f ||
                    brightenIntensity > 0f ||
                    concealIntensity > 0f;
        }

        /**
         * Compares all twenty intensities through GeometryUtil.isEqual and ignores usedOneKey and
         * record. The && chain stops at the first pair that differs.
         */
        public boolean intensitiesSame(PersonBeauty other) {
            return GeometryUtil.isEqual(smoothIntensity, other.smoothIntensity) &&
                    GeometryUtil.isEqual(teethIntensity, other.teethIntensity) &&
                    GeometryUtil.isEqual(eyebagIntensity, other.eyebagIntensity) &&
                    GeometryUtil.isEqual(nasolabialIntensity, other.nasolabialIntensity) &&
                    GeometryUtil.isEqual(skinTextureIntensity, other.skinTextureIntensity) &&
                    GeometryUtil.isEqual(evenIntensity, other.evenIntensity) &&
                    GeometryUtil.isEqual(matteIntensity, other.matteIntensity) &&
                    GeometryUtil.isEqual(acneIntensity, other.acneIntensity) &&
                    GeometryUtil.isEqual(moleIntensity, other.moleIntensity) &&
                    GeometryUtil.isEqual(highlightIntensity, other.highlightIntensity) &&
                    GeometryUtil.isEqual(lipsBrightenIntensity, other.lipsBrightenIntensity) &&
                    GeometryUtil.isEqual(eyesBrightenIntensity, other.eyesBrightenIntensity) &&
                    GeometryUtil.isEqual(blurIntensity, other.blurIntensity) &&
                    GeometryUtil.isEqual(skinIntensity, other.skinIntensity) &&
                    GeometryUtil.isEqual(tuningIntensity, other.tuningIntensity) &&
                    GeometryUtil.isEqual(reflectorIntensity, other.reflectorIntensity) &&
                    GeometryUtil.isEqual(brightenIntensity, other.brightenIntensity) &&
                    GeometryUtil.isEqual(concealIntensity, other.concealIntensity) &&
                    GeometryUtil.isEqual(antiRedIntensity, other.antiRedIntensity) &&
                    GeometryUtil.isEqual(correctionIntensity, other.correctionIntensity);
        }

        /**
         * usedOneKey alone is enough to make this true. Most intensities count only when above
         * zero, but skin, brighten, conceal, antiRed and correction count when they are not equal
         * to zero. For example, skinIntensity = -0.3 gives true, while teethIntensity = -0.3 with
         * everything else at zero gives false.
         */
        public boolean isAdjusted() {
            return usedOneKey || smoothIntensity > 0f || teethIntensity > 0f ||
                    eyebagIntensity > 0f || nasolabialIntensity > 0f || skinTextureIntensity > 0f ||
                    evenIntensity > 0f || matteIntensity > 0f || acneIntensity > 0f ||
                    moleIntensity > 0f || highlightIntensity > 0f || eyesBrightenIntensity > 0f ||
                    lipsBrightenIntensity > 0f || blurIntensity > 0f ||
                    GeometryUtil.isNotEqual(skinIntensity, 0f) || tuningIntensity > 0f ||
                    reflectorIntensity > 0f ||
                    GeometryUtil.isNotEqual(brightenIntensity, 0f) ||
                    GeometryUtil.isNotEqual(concealIntensity, 0f) ||
                    GeometryUtil.isNotEqual(antiRedIntensity, 0f) ||
                    GeometryUtil.isNotEqual(correctionIntensity, 0f);
        }

        /**
         * Scales all twenty intensities by the same factor and leaves usedOneKey and record
         * unchanged. For example, multi(0.5) turns smoothIntensity 0.8 into 0.4. multi(0) zeroes
         * every intensity, yet isAdjusted can still be true through usedOneKey.
         */
        public void multi(float intensity) {
            smoothIntensity *= intensity;
            teethIntensity *= intensity;
            eyebagIntensity *= intensity;
            nasolabialIntensity *= intensity;
            skinTextureIntensity *= intensity;
            matteIntensity *= intensity;
            acneIntensity *= intensity;
            moleIntensity *= intensity;
            highlightIntensity *= intensity;
            evenIntensity *= intensity;
            eyesBrightenIntensity *= intensity;
            lipsBrightenIntensity *= intensity;
            blurIntensity *= intensity;
            skinIntensity *= intensity;
            tuningIntensity *= intensity;
            reflectorIntensity *= intensity;
            brightenIntensity *= intensity;
            concealIntensity *= intensity;
            antiRedIntensity *= intensity;
            correctionIntensity *= intensity;
        }

        /**
         * Clears usedOneKey and all twenty intensities. targetIndex and record keep their values,
         * so the person is still found by findPersonInfos.
         */
        public void resetAdjustParams() {
            usedOneKey = false;
            smoothIntensity = 0;
            teethIntensity = 0;
            eyebagIntensity = 0;
            nasolabialIntensity = 0;
            skinTextureIntensity = 0;
            matteIntensity = 0;
            acneIntensity = 0;
            moleIntensity = 0;
            highlightIntensity = 0;
            evenIntensity = 0;
            eyesBrightenIntensity = 0;
            lipsBrightenIntensity = 0;
            blurIntensity = 0;
            skinIntensity = 0;
            tuningIntensity = 0;
            reflectorIntensity = 0;
            brightenIntensity = 0;
            concealIntensity = 0;
            antiRedIntensity = 0;
            correctionIntensity = 0;
        }

        /**
         * Copies usedOneKey from other. Then each intensity that exactly equals other's, compared
         * with float ==, becomes 0, and each one that differs keeps this object's value. For
         * example, this.smooth 0.5 with other 0.5 gives 0, and this.smooth 0.6 with other 0.5
         * stays 0.6. The exact == compare is stricter than the GeometryUtil.isEqual compare used
         * by intensitiesSame.
         */
        public void setIntensitiesIfUnequals(PersonBeauty other) {
            this.usedOneKey = other.usedOneKey;
            this.smoothIntensity = (other.smoothIntensity == this.smoothIntensity) ? 0f : this.smoothIntensity;
            this.teethIntensity = (other.teethIntensity == this.teethIntensity) ? 0f : this.teethIntensity;
            this.eyebagIntensity = (other.eyebagIntensity == this.eyebagIntensity) ? 0f : this.eyebagIntensity;
            this.nasolabialIntensity = (other.nasolabialIntensity == this.nasolabialIntensity) ? 0f : this.nasolabialIntensity;
            this.skinTextureIntensity = (other.skinTextureIntensity == this.skinTextureIntensity) ? 0f : this.skinTextureIntensity;
            this.evenIntensity = (other.evenIntensity == this.evenIntensity) ? 0f : this.evenIntensity;
            this.matteIntensity = (other.matteIntensity == this.matteIntensity) ? 0f : this.matteIntensity;
            this.acneIntensity = (other.acneIntensity == this.acneIntensity) ? 0 : this.acneIntensity;
            this.moleIntensity = (other.moleIntensity == this.moleIntensity) ? 0 : this.moleIntensity;
            this.highlightIntensity = (other.highlightIntensity == this.highlightIntensity) ? 0f : this.highlightIntensity;
            this.lipsBrightenIntensity = (other.lipsBrightenIntensity == this.lipsBrightenIntensity) ? 0 : this.lipsBrightenIntensity;
            this.eyesBrightenIntensity = (other.eyesBrightenIntensity == this.eyesBrightenIntensity) ? 0f : this.eyesBrightenIntensity;
            this.blurIntensity = (other.blurIntensity == this.blurIntensity) ? 0f : this.blurIntensity;
            this.skinIntensity = (other.skinIntensity == this.skinIntensity) ? 0f : this.skinIntensity;
            this.tuningIntensity = (other.tuningIntensity == this.tuningIntensity) ? 0f : this.tuningIntensity;
            this.reflectorIntensity = (other.reflectorIntensity == this.reflectorIntensity) ? 0f : this.reflectorIntensity;
            this.brightenIntensity = (other.brightenIntensity == this.brightenIntensity) ? 0f : this.brightenIntensity;
            this.concealIntensity = (other.concealIntensity == this.concealIntensity) ? 0f : this.concealIntensity;
            this.antiRedIntensity = (other.antiRedIntensity == this.antiRedIntensity) ? 0f : this.antiRedIntensity;
            this.correctionIntensity = (other.correctionIntensity == this.correctionIntensity) ? 0f : this.correctionIntensity;
        }

        @Override
        public String toString() {
            return "PersonBeauty{" +
                    "smoothIntensity=" + smoothIntensity +
                    ", teethIntensity=" + teethIntensity +
                    ", eyebagIntensity=" + eyebagIntensity +
                    ", nasolabialIntensity=" + nasolabialIntensity +
                    ", skinTextureIntensity=" + skinTextureIntensity +
                    ", matteIntensity=" + matteIntensity +
                    ", acneIntensity=" + acneIntensity +
                    ", moleIntensity=" + moleIntensity +
                    ", highlightIntensity=" + highlightIntensity +
                    ", evenIntensity=" + evenIntensity +
                    ", eyesBrightenIntensity=" + eyesBrightenIntensity +
                    ", lipsBrightenIntensity=" + lipsBrightenIntensity +
                    ", blurIntensity=" + blurIntensity +
                    ", skinIntensity=" + skinIntensity +
                    ", tuningIntensity=" + tuningIntensity +
                    ", reflectorIntensity=" + reflectorIntensity +
                    ", usedOneKey=" + usedOneKey +
                    '}';
        }

        @Override
        public PersonBeauty instanceCopy() {
            // A field-by-field copy of targetIndex, every intensity and usedOneKey. record is
            // assigned by reference, so the copy and the source share the same BeautyEditRecord
            // object.
            PersonBeauty copy = new PersonBeauty();
            copy.targetIndex = this.targetIndex;
            copy.smoothIntensity = this.smoothIntensity;
            copy.teethIntensity = this.teethIntensity;
            copy.eyebagIntensity = this.eyebagIntensity;
            copy.nasolabialIntensity = this.nasolabialIntensity;
            copy.skinTextureIntensity = this.skinTextureIntensity;
            copy.matteIntensity = this.matteIntensity;
            copy.acneIntensity = this.acneIntensity;
            copy.moleIntensity = this.moleIntensity;
            copy.highlightIntensity = this.highlightIntensity;
            copy.evenIntensity = this.evenIntensity;
            copy.eyesBrightenIntensity = this.eyesBrightenIntensity;
            copy.lipsBrightenIntensity = this.lipsBrightenIntensity;
            copy.blurIntensity = this.blurIntensity;
            copy.skinIntensity = this.skinIntensity;
            copy.tuningIntensity = this.tuningIntensity;
            copy.reflectorIntensity = this.reflectorIntensity;
            copy.usedOneKey = this.usedOneKey;
            copy.record = this.record;
            copy.brightenIntensity = brightenIntensity;
            copy.concealIntensity = concealIntensity;
            copy.antiRedIntensity = antiRedIntensity;
            copy.correctionIntensity = correctionIntensity;
            return copy;
        }
    }

    /**
     * Holds the manual eye-brighten strokes as MaskDrawInfo entries in drawing order, with the
     * newest entry last, plus one brighten intensity for the whole round.
     */
    public static class RoundEyesManualInfo extends RoundBaseInfo {
        public List<MaskDrawInfo> maskDrawInfos;
        public float brightenIntensity;

        public RoundEyesManualInfo() {
            super();
            maskDrawInfos = new ArrayList<>();
        }

        public RoundEyesManualInfo(int roundId) {
            super(roundId);
            maskDrawInfos = new ArrayList<>();
        }

        /**
         * Appends a new stroke entry. updateLastEyeInfoBeans then fills in whichever entry is now
         * last.
         */
        public void addEyeInfoBeans(MaskDrawInfo maskDrawInfo) {
            maskDrawInfos.add(maskDrawInfo);
        }

        /**
         * Returns the live list, not a copy, so changes made through it change this object.
         */
        public List<MaskDrawInfo> getMaskDrawInfos() {
            return maskDrawInfos;
        }

        /**
         * Uses a tolerance of 0.000001 instead of an exact compare. For example, brightenIntensity
         * 0.0000005 counts as not adjusted, while 0.00001 counts as adjusted.
         */
        public boolean intensityAdjusted() {
            return Math.abs(brightenIntensity - 0f) > 0.000001f;
        }

        /**
         * True as soon as the list has any entry, including one created by updateLastEyeInfoBeans
         * on an empty list.
         */
        public boolean maskAdjusted() {
            return maskDrawInfos.size() > 0;
        }

        public void reset() {
            maskDrawInfos.clear();
            brightenIntensity = 0f;
        }

        public void setBrightenIntensity(float brightenIntensity) {
            this.brightenIntensity = brightenIntensity;
        }

        /**
         * Stores the given reference directly, so the caller's list becomes this object's list,
         * and later changes to either side are seen by both.
         */
        public void setMaskDrawInfos(List<MaskDrawInfo> maskDrawInfos) {
            this.maskDrawInfos = maskDrawInfos;
        }

        /**
         * Overwrites the last stroke with a new Paint copy and a new point list, so later changes
         * the caller makes to paint, or to the points list itself, do not change the stored
         * stroke. The PointF objects inside are still the caller's instances. On an empty list an
         * entry is created first, so there is always a last entry to fill.
         */
        public void updateLastEyeInfoBeans(List<PointF> points, Paint paint) {
            if (maskDrawInfos.isEmpty()) {
                maskDrawInfos.add(new MaskDrawInfo());
            }
            maskDrawInfos.get(maskDrawInfos.size() - 1).setPaint(new Paint(paint));
            maskDrawInfos.get(maskDrawInfos.size() - 1).setPointFList(new ArrayList<>(points));
        }

        @Override
        public RoundEyesManualInfo instanceCopy() {
            // Builds a fresh object with this roundId and fills it through the overload below.
            RoundEyesManualInfo copy = new RoundEyesManualInfo(roundId);
            return instanceCopy(copy);
        }

        /**
         * Fills a given target in place and returns that same object. Its list object is kept, but
         * its entries are replaced with copies of this object's entries, and its roundId is not
         * changed. Any strokes the target held before are discarded by reset.
         */
        public RoundEyesManualInfo instanceCopy(RoundEyesManualInfo copy) {
            copy.reset();
            copy.brightenIntensity = brightenIntensity;
            copy.maskDrawInfos.clear();
            for (MaskDrawInfo maskDrawInfo : this.maskDrawInfos) {
                copy.maskDrawInfos.add(maskDrawInfo.instanceCopy());
            }
            return copy;
        }
    }

}
