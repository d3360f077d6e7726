/*
 * Holds one int version number per configuration set, each 0 until assigned; the class has no
 * methods, so any comparison between versions happens in its callers.
 */
package com.weltetec.xt.bean;

public class VersionBean {
    public int absConfigVersion;
    public int templateConfigVersion;
    public int filterConfigVersion;
    public int camFilterConfigVersion;
    public int effectConfigVersion;
    public int tattooConfigVersion;
    public int stickerConfigVersion;

    public int videoCosmeticConfigVersion;
    public int imageCosmeticConfigVersion;
    public int imageCosmeticDefaultConfigVersion;
    public int imageCosmeticAsConfigVersion;
    public int camEffectConfigVersion;
    public int ratingConfigVersion;
    public int tutorialConfigVersion;
    public int tutorialTagConfigVersion;
    public int draneTraConfigVersion;
    public int rewardAdConfigVersion;
    public int bannerVersion;
    public int abTestConfigVersion;
    public int pectoralsConfigVersion;
    public int cleavageConfigVersion;
    public int clavicleConfigVersion;
}
