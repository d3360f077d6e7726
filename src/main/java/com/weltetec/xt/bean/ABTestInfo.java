/*
 * Holds A/B test rates and turns each into a yes/no decision by checking whether a number read
 * from UserDataStore is below the rate; @JsonIgnore keeps these decisions out of Jackson
 * serialization.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.prefs.UserDataStore;

public class ABTestInfo {

    /**
     * 美化UI调整的AB配置
     */
    public boolean isOpenFilterUITest;
    public float filterUITestRate;

    @Deprecated
    @JsonIgnore
    public boolean shouldUseFilterUI() {
        return isOpenFilterUITest && UserDataStore.getFilterUiTestNum() < filterUITestRate;
    }

    /**
     * 模板入口是否显示 数值{0-1}
     */
    public float showTemplateEnterRate;

    @JsonIgnore
    public boolean showTemplateEnter() {
        // Example: a rate of 0.3 with a stored number of 0.25 shows the entry, while 0.3 or more
        // hides it.
        return UserDataStore.getShowTemplateEnterNum() < showTemplateEnterRate;
    }

    public float aiFilterRate;

    @JsonIgnore
    public boolean showAIFilter() {
        return false;
    }

    /**
     * 相机 保存引导广告
     */
    public float cameraSaveAdTestRate;

    @JsonIgnore
    public boolean shouldShowCameraSaveAd() {
        return UserDataStore.getCameraSaveAdTestNum() < cameraSaveAdTestRate;
    }
}
