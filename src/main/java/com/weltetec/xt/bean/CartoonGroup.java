/*
 * Groups cartoon items under a name and color, with a localized display name. The display name
 * falls back to an empty string when displayName is absent.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class CartoonGroup {
    public String name;
    public String color;
    public LocalizedText displayName;
    public List<CartoonBean> cartoonBeans;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        if (displayName == null) {
            return "";
        }
        return displayName.getShowText();
    }
}
