/*
 * Wraps a list of skin-tone beans and can produce a deep copy of it.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class SkinToneGroup {

    public List<SkinToneBean> filters = new ArrayList<>();

    @JsonIgnore
    public SkinToneGroup instanceCopy() {
        SkinToneGroup skinToneGroup = new SkinToneGroup();
        // A fresh list holding a copy of each bean means edits to the copy never reach the
        // original group.
        skinToneGroup.filters = new ArrayList<>();
        for (SkinToneBean filterBean : filters) {
            skinToneGroup.filters.add(filterBean.instanceCopy());
        }
        return skinToneGroup;
    }

}
