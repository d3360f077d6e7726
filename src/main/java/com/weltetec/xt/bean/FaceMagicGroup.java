/*
 * A group of magic presets with a localized title, color and thumbnail, on top of BaseGroup's
 * type, name, per-language names and minRam. instanceCopy copies these fields, copies the title
 * through its own instanceCopy, and rebuilds magics as a new list of copies of each preset. Null
 * presets are dropped, so the copied list can be shorter; a null list stays null.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * 魔法、风格组 bean
 */
public class FaceMagicGroup extends BaseGroup {
    public LocalizedText title;
    public List<FaceMagicBean> magics;

    public String color;

    public String thumbnail;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // A group without a title shows an empty string rather than null.
        if (title == null) {
            return "";
        }
        return title.getShowText();
    }

    public FaceMagicGroup instanceCopy() {
        FaceMagicGroup newBean = new FaceMagicGroup();
        newBean.type = this.type;
        newBean.newPack = this.newPack;
        newBean.name = this.name;
        newBean.displayName = this.displayName;
        newBean.displayNameCn = this.displayNameCn;
        newBean.displayNameTc = this.displayNameTc;
        newBean.displayNameDe = this.displayNameDe;
        newBean.displayNamePt = this.displayNamePt;
        newBean.displayNameEs = this.displayNameEs;
        newBean.displayNameKo = this.displayNameKo;
        newBean.displayNameFr = this.displayNameFr;
        newBean.displayNameRu = this.displayNameRu;
        newBean.displayNameIt = this.displayNameIt;
        newBean.displayNameJp = this.displayNameJp;
        newBean.displayNameAr = this.displayNameAr;
        newBean.displayNameBn = this.displayNameBn;
        newBean.displayNameHi = this.displayNameHi;
        newBean.displayNameIn = this.displayNameIn;
        newBean.displayNameUr = this.displayNameUr;
        newBean.minRam = this.minRam;
        newBean.thumbnail = this.thumbnail;
        newBean.color = this.color;
        newBean.title = this.title == null ? null : this.title.instanceCopy();
        if (this.magics != null) {
            // A new list, so adding or removing presets in the copy does not change this group.
            newBean.magics = new ArrayList<>();
            for (FaceMagicBean bean : this.magics) {
                if (bean == null) {
                    continue;
                }
                newBean.magics.add(bean.instanceCopy());
            }
        }
        return newBean;
    }

}
