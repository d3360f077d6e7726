/*
 * Describes one auxiliary menu entry, built either locally through the full constructor or by JSON
 * binding. copyFromNet() then lays the network fields and flags over a local entry, and
 * getLocalNetImage() picks the image for the current language.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

public class AuxiliaryMenuBean {
    public String name;
    public String netImage;
    public String netImageAsia;
    public LocalizedText netText;

    public boolean newMenu;
    public boolean enable;
    public boolean pro;

    public int menuId;

    /**
     * Local-only resource id and label; JSON neither reads nor writes them.
     */
    @JsonIgnore
    public int image;
    @JsonIgnore
    public String text;

    public AuxiliaryMenuBean() {
    }

    @JsonIgnore
    public AuxiliaryMenuBean(String name, int image, String text, int menuId, boolean newMenu, boolean enable, boolean pro) {
        this.name = name;
        this.image = image;
        this.text = text;

        this.newMenu = newMenu;
        this.menuId = menuId;
        this.enable = enable;
        this.pro = pro;
    }

    @JsonIgnore
    public void copyFromNet(AuxiliaryMenuBean sourceBean) {
        this.netImage = sourceBean.netImage;
        this.netImageAsia = sourceBean.netImageAsia;
        this.netText = sourceBean.netText == null ? null : sourceBean.netText;

        this.newMenu = sourceBean.newMenu;
        this.menuId = sourceBean.menuId;
        this.enable = sourceBean.enable;
        this.pro = sourceBean.pro;
    }

    @JsonIgnore
    public String getLocalNetImage() {
        // Language ids 2, 3, 7, 8 and 12 ask StringUtils.orDefault for netImageAsia with netImage
        // as fallback; every other id returns netImage directly.
        int language = LanguageUtils.getLanguageId();
        switch (language) {
            case 2:
            case 3:
            case 7:
            case 8:
            case 12:
                return StringUtils.orDefault(netImageAsia, netImage);
            default:
                return netImage;
        }
    }
}
