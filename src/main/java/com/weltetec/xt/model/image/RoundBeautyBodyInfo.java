/*
 * Per-round body-slimming state made of a list of per-person entries, each keyed by targetIndex.
 * Each entry holds a mode, one intensity per mode and a derived BeautyBodyIntensityInfo. The mode
 * and intensity setters recompute the derived info through BeautyBodyConst only when the change
 * touches the active mode. instanceCopy, updateBodyInfo and updatePersonInfos copy persons one by
 * one with PersonBodyInfo.instanceCopy, so a round never shares person objects with its source.
 */
package com.weltetec.xt.model.image;

import app.util.GeometryUtil;
import com.weltetec.xt.model.BeautyBodyConst;
import com.weltetec.xt.model.BeautyBodyIntensityInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundBeautyBodyInfo extends RoundBaseInfo {
    // 美体信息
    public final List<PersonBodyInfo> personInfos = new ArrayList<>();

    @Deprecated
    public RoundBeautyBodyInfo() {
    }

    public RoundBeautyBodyInfo(int roundId) {
        super(roundId);
    }

    public void addPersonInfo(PersonBodyInfo personInfo) {
        personInfos.add(personInfo);
    }


    /**
     * Linear scan that returns the first person whose targetIndex equals index, or null when none
     * does.
     */
    public PersonBodyInfo findPersonInfos(int index) {
        for (PersonBodyInfo info : personInfos) {
            if (info.targetIndex == index) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns a new list holding the same PersonBodyInfo objects, so edits to an entry still reach
     * this round.
     */
    public List<PersonBodyInfo> getPersonInfos() {
        return new ArrayList<>(personInfos);
    }

    @Override
    public RoundBeautyBodyInfo instanceCopy() {
        RoundBeautyBodyInfo info = new RoundBeautyBodyInfo(roundId);
        for (PersonBodyInfo personInfo : personInfos) {
            info.personInfos.add(personInfo.instanceCopy());
        }
        return info;
    }

    /**
     * A null argument leaves the list as it is; otherwise the list is emptied and refilled with
     * copies, so any person absent from the argument is dropped.
     */
    public void updateBodyInfo(RoundBeautyBodyInfo bodyInfo) {
        if (bodyInfo == null) {
            return;
        }

        personInfos.clear();
        for (PersonBodyInfo personInfo : bodyInfo.personInfos) {
            personInfos.add(personInfo.instanceCopy());
        }
    }

    /**
     * Follows the same replace-with-copies rule as updateBodyInfo, but takes a bare list instead
     * of a round.
     */
    public void updatePersonInfos(List<PersonBodyInfo> bodyInfos) {
        if (bodyInfos == null) {
            return;
        }

        personInfos.clear();
        for (PersonBodyInfo personInfo : bodyInfos) {
            personInfos.add(personInfo.instanceCopy());
        }
    }

    public static class PersonBodyInfo extends BaseAutoInfo {
        // 美体模式
        // 0: 初始状态，或者默认状态，表示没有使用美体功能
        // 1：自然瘦
        // 2：梨形瘦
        // 3：香蕉瘦
        // 4：倒三角瘦
        public int beautyBodyMode = 0;

        // 美体档位选择
        // 自然瘦
        public float natureIntensity;
        // 梨形瘦
        public float pearIntensity;
        // 香蕉瘦
        public float bananaIntensity;
        // 倒三角瘦
        public float topIntensity;

        /**
         * Holds the derived parameters for the active mode; it is refreshed by updateIntensityInfo
         * and deep-copied by instanceCopy.
         */
        private BeautyBodyIntensityInfo intensityInfo = new BeautyBodyIntensityInfo();

        /**
         * Passes its argument to BeautyBodyConst rather than using this object, and every caller
         * passes this.
         */
        private void updateIntensityInfo(PersonBodyInfo personBodyInfo) {
            BeautyBodyConst.calRealBeautyParams(personBodyInfo);
        }

        public float getBananaIntensity() {
            return bananaIntensity;
        }

        public int getBeautyBodyMode() {
            return beautyBodyMode;
        }

        /**
         * Returns the intensity of the active mode, e.g. mode 2 with pearIntensity 0.5 gives 0.5;
         * mode 0, or any value outside 1 to 4, gives 0.
         */
        public float getIntensity() {
            switch (beautyBodyMode) {
                case 1:
                    return natureIntensity;
                case 2:
                    return pearIntensity;
                case 3:
                    return bananaIntensity;
                case 4:
                    return topIntensity;
            }

            return 0;
        }

        public BeautyBodyIntensityInfo getIntensityInfo() {
            return intensityInfo;
        }

        public float getNatureIntensity() {
            return natureIntensity;
        }

        public float getPearIntensity() {
            return pearIntensity;
        }

        public float getTopIntensity() {
            return topIntensity;
        }

        @Override
        public PersonBodyInfo instanceCopy() {
            PersonBodyInfo personBodyInfo = new PersonBodyInfo();
            personBodyInfo.targetIndex = targetIndex;
            personBodyInfo.beautyBodyMode = beautyBodyMode;
            personBodyInfo.natureIntensity = natureIntensity;
            personBodyInfo.pearIntensity = pearIntensity;
            personBodyInfo.bananaIntensity = bananaIntensity;
            personBodyInfo.topIntensity = topIntensity;
            personBodyInfo.intensityInfo = intensityInfo.instanceCopy();
            return personBodyInfo;
        }

        /**
         * True only when the active mode's own intensity differs from zero as judged by
         * GeometryUtil; for example, mode 1 with natureIntensity 0 gives false even when
         * pearIntensity is nonzero.
         */
        public boolean isAdjusted() {
            return beautyBodyMode == 1 && GeometryUtil.isNotEqual(natureIntensity, 0.0F)
                    || beautyBodyMode == 2 && GeometryUtil.isNotEqual(pearIntensity, 0.0F)
                    || beautyBodyMode == 3 && GeometryUtil.isNotEqual(bananaIntensity, 0.0F)
                    || beautyBodyMode == 4 && GeometryUtil.isNotEqual(topIntensity, 0.0F);
        }

        /**
         * Always stores the value but recomputes the derived info only while mode 3 is active, so
         * editing an inactive mode's intensity leaves intensityInfo as it was until
         * setBeautyBodyMode switches to that mode.
         */
        public void setBananaIntensity(float bananaIntensity) {
            this.bananaIntensity = bananaIntensity;
            if (beautyBodyMode == 3) {
                this.updateIntensityInfo(this);
            }
        }

        /**
         * Setting the current mode again skips recomputation; a real change, such as 1 to 3,
         * recomputes from the stored bananaIntensity.
         */
        public void setBeautyBodyMode(int beautyBodyMode) {
            if (this.beautyBodyMode != beautyBodyMode) {
                this.beautyBodyMode = beautyBodyMode;
                this.updateIntensityInfo(this);
            }
        }

        /**
         * Recomputes only while mode 1 is active, the same rule the other intensity setters
         * follow.
         */
        public void setNatureIntensity(float natureIntensity) {
            this.natureIntensity = natureIntensity;
            if (beautyBodyMode == 1) {
                updateIntensityInfo(this);
            }
        }

        public void setPearIntensity(float pearIntensity) {
            this.pearIntensity = pearIntensity;
            if (beautyBodyMode == 2) {
                updateIntensityInfo(this);
            }
        }

        public void setTopIntensity(float topIntensity) {
            this.topIntensity = topIntensity;
            if (beautyBodyMode == 4) {
                updateIntensityInfo(this);
            }
        }

        /**
         * Copies this person's mode, intensities and derived info into the argument, not the other
         * way round, and leaves the argument's targetIndex untouched.
         */
        public void updateIntensities(PersonBodyInfo intensity) {
            intensity.beautyBodyMode = beautyBodyMode;
            intensity.natureIntensity = natureIntensity;
            intensity.pearIntensity = pearIntensity;
            intensity.bananaIntensity = bananaIntensity;
            intensity.topIntensity = topIntensity;
            intensity.intensityInfo.updateIntensities(intensityInfo);
        }
    }

}
