/*
 * Names one lookup-table asset together with its is512 flag, and copies itself field by field so
 * that skin-tone beans can be deep-copied.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SkinToneLutItem {

    public String lutName;
    public boolean is512;

    @JsonIgnore
    public SkinToneLutItem instanceCopy() {
        SkinToneLutItem skinToneLutItem = new SkinToneLutItem();
        skinToneLutItem.lutName = lutName;
        skinToneLutItem.is512 = is512;
        return skinToneLutItem;
    }
}
