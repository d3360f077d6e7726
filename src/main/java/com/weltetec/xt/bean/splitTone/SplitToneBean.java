/*
 * Holds one split-tone color preset: its id, a tint color, a name, a position on the color wheel,
 * and the start, end and display colors, plus an intensity that starts at 0.50. instanceCopy
 * returns a new bean with every field copied, and isAdjust reports whether intensity differs from
 * zero.
 */
package com.weltetec.xt.bean.splitTone;

import app.util.GeometryUtil;

public class SplitToneBean {
    public static final float DEFAULT_INTENSITY = 0.50f;

    public int id;
    public int color;
    public String innerName;
    public float intensity = DEFAULT_INTENSITY;
    public float ratio;//色轮位置
    public int startColor;//左渐变色
    public int endColor;//右渐变色
    public int displayColor;//显示颜色
    public SplitToneBean() {
    }

    /**
     * Intensity is not a parameter here, so every preset built this way starts at
     * DEFAULT_INTENSITY.
     */
    public SplitToneBean(int id, int color, String innerName, float ratio, int startColor, int endColor, int displayColor) {
        this.id = id;
        this.color = color;
        this.innerName = innerName;
        this.ratio = ratio;
        this.startColor = startColor;
        this.endColor = endColor;
        this.displayColor = displayColor;
    }

    public SplitToneBean instanceCopy() {
        SplitToneBean bean = new SplitToneBean();
        bean.id = this.id;
        bean.color = this.color;
        bean.innerName = this.innerName;
        bean.intensity = this.intensity;
        bean.ratio = this.ratio;
        bean.startColor = this.startColor;
        bean.endColor = this.endColor;
        bean.displayColor = this.displayColor;
        return bean;
    }

    public boolean isAdjust(){
        return GeometryUtil.isNotEqual(intensity,0.0F);
    }
}
