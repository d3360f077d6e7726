/*
 * Describes one cartoon style item loaded through Jackson, with its ids, pro flags, type values
 * and localized name. Jackson skips the members marked JsonIgnore. Helper methods report whether
 * the item is pro or the empty choice, and instanceCopy makes copies.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.config.NoOpStubs;

public class CartoonBean {
    public int id;
    public int pro;
    public int developedCountryPro;
    public int type;
    public int bgType;
    public int zoomLimit;
    public String name;
    public String coverName;
    @JsonIgnore
    public String groupName;
    public LocalizedText displayName; //国际化
    /**
     * Defaults to white and is never read from JSON, because of JsonIgnore.
     */
    @JsonIgnore
    public String colorStr = "#FFFFFF";

    public String getCoverNameByLanguage() {
        // Returns coverName unchanged, whatever the current language.
        return coverName;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // A missing displayName yields an empty string, so this method never returns null because
        // of that field.
        if (displayName == null) {
            return "";
        }
        return displayName.getShowText();
    }

    /**
     * When NoOpStubs.returnFalse() is true, developedCountryPro decides. Otherwise pro decides. In both
     * cases only the value 1 means pro.
     */
    @JsonIgnore
    public boolean proBean() {
        return NoOpStubs.returnFalse() ?
                developedCountryPro == 1 :
                pro == 1;
    }

    @JsonIgnore
    public boolean noneBean() {
        // True only when type is exactly 0; any other value, including negatives, counts as a real
        // item.
        return type == 0;
    }

    @JsonIgnore
    public CartoonBean instanceCopy() {
        // Copies every field that comes from JSON, and copies displayName through its own
        // instanceCopy. groupName and colorStr are not copied, so the copy has a null groupName
        // and the default "#FFFFFF" color.
        CartoonBean cartoonBean = new CartoonBean();
        cartoonBean.id = this.id;
        cartoonBean.pro = this.pro;
        cartoonBean.developedCountryPro = this.developedCountryPro;
        cartoonBean.type = this.type;
        cartoonBean.bgType = this.bgType;
        cartoonBean.zoomLimit = this.zoomLimit;
        cartoonBean.name = this.name;
        cartoonBean.displayName = this.displayName == null ? null : this.displayName.instanceCopy();
        cartoonBean.coverName = this.coverName;
        return cartoonBean;
    }
}
