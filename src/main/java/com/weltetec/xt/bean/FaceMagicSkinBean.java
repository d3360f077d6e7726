/*
 * Skin setting of a magic preset, a color string plus an intensity; instanceCopy returns a
 * field-for-field copy.
 */
package com.weltetec.xt.bean;

/**
 * 美肤信息
 */
public class FaceMagicSkinBean {
    public String colorString;
    public float intensity;

    public FaceMagicSkinBean instanceCopy() {
        FaceMagicSkinBean skinBean = new FaceMagicSkinBean();
        skinBean.colorString = this.colorString;
        skinBean.intensity = this.intensity;
        return skinBean;
    }
}
