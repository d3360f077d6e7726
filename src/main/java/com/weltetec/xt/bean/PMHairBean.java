/*
 * Describes one hair color option that Jackson serializes, with a type chosen from the constants
 * below. Fields marked @JsonIgnore (bright, strength, color, downloadState) live only in memory.
 * After parsing they keep their defaults: bright 0, strength 0.8, color 0, state FAIL.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

import app.config.NoOpStubs;
import app.util.LanguageUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.download.DownloadState;

public class PMHairBean {

    public String coverName;

    public String name;

    public String lutName;

    @JsonIgnore
    public float bright;

    public int pro;

    public int developedCountryPro;

    //染色强度
    @JsonIgnore
    public float strength = 0.8f;

    //染色类型
    public int type = PATH;

    //自定义颜色
    @JsonIgnore
    public int color;

    //色板
    public String colorStr;

    public static final int NONE = -1;
    public static final int PATH = 1;
    public static final int CUSTOM = 2; // 用户自定义
    public static final int PALETTE = 3;
    public static final int COLOR = 4; // 纯色

    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    /**
     * pro and developedCountryPro are ints where 1 means paid; any other value, including 0, means
     * free.
     */
    @JsonIgnore
    public boolean proBean() {
        if (NoOpStubs.returnFalse()) {
            return developedCountryPro == 1;
        } else {
            return pro == 1;
        }
    }

    @JsonIgnore
    public String getCoverNameByLanguage() {
        LanguageUtils.getLanguageId();
        return coverName;
    }

    /**
     * The name is used only when both name and lutName are non-empty. Otherwise the custom color
     * is shown as unpadded hex, so 0xFF00FF00 becomes ff00ff00 and 0x0000FF becomes ff.
     */
    @JsonIgnore
    public String getUsedColorName() {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(lutName)) {
            return name;
        }
        return Integer.toHexString(color);
    }

    /**
     * Copies all eleven instance fields, so edits to the copy leave the original untouched; any
     * new field must be added here too.
     */
    @JsonIgnore
    public PMHairBean instanceCopy() {
        PMHairBean pmHairBeanCopy = new PMHairBean();
        pmHairBeanCopy.pro = this.pro;
        pmHairBeanCopy.developedCountryPro = this.developedCountryPro;
        pmHairBeanCopy.name = this.name;
        pmHairBeanCopy.coverName = this.coverName;
        pmHairBeanCopy.lutName = this.lutName;
        pmHairBeanCopy.bright = this.bright;
        pmHairBeanCopy.strength = this.strength;
        pmHairBeanCopy.color = this.color;
        pmHairBeanCopy.type = this.type;
        pmHairBeanCopy.colorStr = this.colorStr;
        pmHairBeanCopy.downloadState = this.downloadState;
        return pmHairBeanCopy;
    }
}
