/*
 * Holds the on/off state, size and rotation of a light's region card, defaulting to an inactive
 * 0.05 by 0.05 card with no rotation.
 */
package com.weltetec.xt.model.relight3d.face;

public class FaceLightRegionCard {
    public boolean activate;   // 光源纸卡的开关
    public float width;        // 光源纸卡的宽度
    public float height;       // 光源纸卡的高度
    public float rotation;     // 光源纸卡的旋转

    public FaceLightRegionCard() {
        this.activate = false;
        this.width = 0.05f;
        this.height = 0.05f;
        this.rotation = 0f;
    }

    /**
     * Every field is a primitive, so this field-by-field copy is complete.
     */
    public FaceLightRegionCard instanceCopy() {
        FaceLightRegionCard card = new FaceLightRegionCard();
        card.activate = this.activate;
        card.width = this.width;
        card.height = this.height;
        card.rotation = this.rotation;
        return card;
    }
}
