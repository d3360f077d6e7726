/*
 * Holds body-reshaping settings for a video edit: one slider value per mode (nature, pear, banana,
 * top), the selected mode, and intensityInfo, which is handed to
 * BeautyBodyConst.calRealBeautyParams for recalculation. Setters recalculate only when a change
 * touches the active mode. updateIntensities and instanceCopy move state between instances without
 * recalculating, and carry intensityInfo across from the source instead.
 */
package com.weltetec.xt.model.video;

import app.util.GeometryUtil;
import com.weltetec.xt.model.BeautyBodyConst;
import com.weltetec.xt.model.BeautyBodyIntensityInfo;

public class BeautyBodyEditInfo extends BaseEditInfo {
    // 各模式的滑动进度
    private float natureIntensity;
    private float pearIntensity;
    private float bananaIntensity;
    private float topIntensity;

    // 0 无, 1 自然, 2 梨形, 3 香蕉, 4 上身; 以及各个部位的形变强度
    private int beautyBodyMode = 0;
    private BeautyBodyIntensityInfo intensityInfo = new BeautyBodyIntensityInfo();

    private boolean useOneKey;

    public int getBeautyBodyMode() {
        return beautyBodyMode;
    }

    public void setBeautyBodyMode(int beautyBodyMode) {
        // Recalculates only on a real mode change; setting the same mode again leaves
        // intensityInfo as it is.
        if (this.beautyBodyMode != beautyBodyMode) {
            this.beautyBodyMode = beautyBodyMode;
            updateIntensityInfo(this);
        }
    }

    public float getNatureIntensity() {
        return natureIntensity;
    }

    /**
     * Each slider setter stores its value even when its mode is inactive, so switching back later
     * restores it. Only the active mode's setter triggers a recalculation.
     */
    public void setNatureIntensity(float natureIntensity) {
        this.natureIntensity = natureIntensity;
        if (beautyBodyMode == 1) {
            this.updateIntensityInfo(this);
        }
    }

    public float getPearIntensity() {
        return pearIntensity;
    }

    public void setPearIntensity(float pearIntensity) {
        this.pearIntensity = pearIntensity;
        if (beautyBodyMode == 2) {
            this.updateIntensityInfo(this);
        }
    }

    public float getBananaIntensity() {
        return bananaIntensity;
    }

    public void setBananaIntensity(float bananaIntensity) {
        this.bananaIntensity = bananaIntensity;
        if (beautyBodyMode == 3) {
            this.updateIntensityInfo(this);
        }
    }

    public float getTopIntensity() {
        return topIntensity;
    }

    public void setTopIntensity(float topIntensity) {
        this.topIntensity = topIntensity;
        if (beautyBodyMode == 4) {
            this.updateIntensityInfo(this);
        }
    }

    public BeautyBodyIntensityInfo getIntensityInfo() {
        return intensityInfo;
    }

    public boolean isNatureMode() {
        return beautyBodyMode == 1;
    }

    public boolean isPearMode() {
        return beautyBodyMode == 2;
    }

    public boolean isBananaMode() {
        return beautyBodyMode == 3;
    }

    public boolean isTopMode() {
        return beautyBodyMode == 4;
    }

    public boolean isNoneMode() {
        return beautyBodyMode == 0;
    }

    /**
     * Returns the active mode's slider; mode 0 or any value outside 1 to 4 gives 0.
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
        return 0f;
    }

    /**
     * Only the active mode's slider counts: values left in other modes don't make this true, and
     * mode 0 never does.
     */
    public boolean isAdjusted() {
        return this.beautyBodyMode == 1 && !GeometryUtil.isEqual(natureIntensity, 0f)
                || this.beautyBodyMode == 2 && !GeometryUtil.isEqual(pearIntensity, 0f)
                || this.beautyBodyMode == 3 && !GeometryUtil.isEqual(bananaIntensity, 0f)
                || this.beautyBodyMode == 4 && !GeometryUtil.isEqual(topIntensity, 0f);
    }

    public boolean isUseOneKey() {
        return useOneKey;
    }

    public void setUseOneKey(boolean useOneKey) {
        this.useOneKey = useOneKey;
    }

    /**
     * Assigns the raw fields directly instead of going through the setters, so no recalculation
     * runs here. intensityInfo is filled from the source's intensityInfo, and targetIndex keeps
     * its current value.
     */
    public void updateIntensities(BeautyBodyEditInfo in) {

        this.beautyBodyMode = in.beautyBodyMode;
        this.natureIntensity = in.natureIntensity;
        this.pearIntensity = in.pearIntensity;
        this.bananaIntensity = in.bananaIntensity;
        this.topIntensity = in.topIntensity;

        this.useOneKey = in.useOneKey;

        this.intensityInfo.updateIntensities(in.intensityInfo);
    }

    /**
     * Every caller here passes this, so the calculation reads this same instance.
     */
    private void updateIntensityInfo(BeautyBodyEditInfo info) {
        BeautyBodyConst.calRealBeautyParams(info);
    }

    @Override
    public BeautyBodyEditInfo instanceCopy() {
        BeautyBodyEditInfo editInfo = new BeautyBodyEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.beautyBodyMode = beautyBodyMode;
        editInfo.natureIntensity = natureIntensity;
        editInfo.pearIntensity = pearIntensity;
        editInfo.bananaIntensity = bananaIntensity;
        editInfo.topIntensity = topIntensity;
        editInfo.intensityInfo = intensityInfo.instanceCopy();
        editInfo.useOneKey = useOneKey;
        return editInfo;
    }
}
