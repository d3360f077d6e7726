/*
 * Data holder for one effect item: intensities plus texture, blend, image and mode strings.
 */
package com.weltetec.xt.bean.cosmetic;

public class MakeupEffectItem {
    public float intensity;
    public float warpIntensity;

    public String tex;
    public String blend;
    public String image;
    public String image2;

    public String mode;
}
