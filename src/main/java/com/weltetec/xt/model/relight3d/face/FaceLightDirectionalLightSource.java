/*
 * Describes one directional face light with an attached region card; instanceCopy clones both
 * arrays and copies the card, so the copy shares no mutable state.
 */
package com.weltetec.xt.model.relight3d.face;

public class FaceLightDirectionalLightSource {
    public float[] dir;     // 光的方向
    public float[] color;   // 光的颜色
    public float intensity; // 光的强度
    public float softness;  // 光的柔和度
    public float ambientIntensity;  // 环境光的强度

    public FaceLightRegionCard regionCard;

    /**
     * Expects dir, color and regionCard all non-null; a source built without a card fails here.
     */
    public FaceLightDirectionalLightSource instanceCopy() {
        FaceLightDirectionalLightSource light = new FaceLightDirectionalLightSource();
        light.dir = this.dir.clone();
        light.color = this.color.clone();
        light.intensity = this.intensity;
        light.softness = this.softness;
        light.ambientIntensity = this.ambientIntensity;
        light.regionCard = this.regionCard.instanceCopy();
        return light;
    }
}
