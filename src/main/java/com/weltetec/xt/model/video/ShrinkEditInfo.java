/*
 * Holds three shrink values: size and vertical and horizontal offsets. Each edit method tests one
 * field with an exact != 0, and isDefault is true only when all three are exactly zero.
 */
package com.weltetec.xt.model.video;

public class ShrinkEditInfo extends BaseEditInfo {

    public float size;

    public float offsetV;

    public float offsetH;

    /**
     * Copies the three values but not targetIndex.
     */
    public void changeIntensity(ShrinkEditInfo shrinkEditInfo) {
        this.size = shrinkEditInfo.size;
        this.offsetV = shrinkEditInfo.offsetV;
        this.offsetH = shrinkEditInfo.offsetH;
    }

    public boolean isDefault() {
        return size == 0f && offsetV == 0 && offsetH == 0;
    }

    /**
     * Also carries the inherited targetIndex.
     */
    @Override
    public ShrinkEditInfo instanceCopy() {
        ShrinkEditInfo editInfo = new ShrinkEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.size = size;
        editInfo.offsetV = offsetV;
        editInfo.offsetH = offsetH;
        return editInfo;
    }

    public boolean editShrink() {
        return size != 0f;
    }

    public boolean editNeckH() {
        return offsetH != 0;
    }

    public boolean editNeckV() {
        return offsetV != 0;
    }
}
