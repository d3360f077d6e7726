/*
 * Extends BaseGroup with a color, a video flag and the group's effects, and adds two copy helpers
 * and a localized display name. effectGroupCopy makes a new group that shares the same effectBeans
 * list. effectGroupSimpleCopy writes the same metadata into a group the caller passes in and
 * leaves that group's effectBeans alone. getDisplayNameByLanguage picks one per-language name
 * using LanguageUtils.getLanguageId().
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.bean.BaseGroup;

import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class EffectGroup extends BaseGroup {
    public String color;
    public boolean notSupportVideo;
    public List<EffectBean> effectBeans;

    public EffectGroup() {
    }

    @JsonIgnore
    public EffectGroup effectGroupCopy() {
        EffectGroup group = new EffectGroup();
        group.type = this.type;
        group.newPack = this.newPack;
        group.name = this.name;
        group.displayName = this.displayName;
        group.displayNameCn = this.displayNameCn;
        group.displayNameTc = this.displayNameTc;
        group.displayNameDe = this.displayNameDe;
        group.displayNamePt = this.displayNamePt;
        group.displayNameEs = this.displayNameEs;
        group.displayNameKo = this.displayNameKo;
        group.displayNameFr = this.displayNameFr;
        group.displayNameRu = this.displayNameRu;
        group.displayNameIt = this.displayNameIt;
        group.displayNameJp = this.displayNameJp;
        group.displayNameAr = this.displayNameAr;
        group.displayNameBn = this.displayNameBn;
        group.displayNameHi = this.displayNameHi;
        group.displayNameIn = this.displayNameIn;
        group.displayNameUr = this.displayNameUr;
        group.minRam = this.minRam;
        group.color = this.color;
        group.notSupportVideo = this.notSupportVideo;
        group.effectBeans = this.effectBeans;
        return group;
    }

    @JsonIgnore
    public EffectGroup effectGroupSimpleCopy(EffectGroup group) {
        group.type = this.type;
        group.newPack = this.newPack;
        group.name = this.name;
        group.displayName = this.displayName;
        group.displayNameCn = this.displayNameCn;
        group.displayNameTc = this.displayNameTc;
        group.displayNameDe = this.displayNameDe;
        group.displayNamePt = this.displayNamePt;
        group.displayNameEs = this.displayNameEs;
        group.displayNameKo = this.displayNameKo;
        group.displayNameFr = this.displayNameFr;
        group.displayNameRu = this.displayNameRu;
        group.displayNameIt = this.displayNameIt;
        group.displayNameJp = this.displayNameJp;
        group.displayNameAr = this.displayNameAr;
        group.displayNameBn = this.displayNameBn;
        group.displayNameHi = this.displayNameHi;
        group.displayNameIn = this.displayNameIn;
        group.displayNameUr = this.displayNameUr;
        group.minRam = this.minRam;
        group.color = this.color;
        group.notSupportVideo = this.notSupportVideo;
        return group;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        int languageId = LanguageUtils.getLanguageId();
        switch (languageId) {
            case 2:
                return StringUtils.orDefault(displayNameCn, displayName);
            case 3:
            case 8:
                return StringUtils.orDefault(displayNameTc, displayName);
            case 4:
                return StringUtils.orDefault(displayNameDe, displayName);
            case 5:
                return StringUtils.orDefault(displayNamePt, displayName);
            case 6:
                return StringUtils.orDefault(displayNameEs, displayName);
            case 7:
                return StringUtils.orDefault(displayNameKo, displayName);
            case 9:
                return StringUtils.orDefault(displayNameFr, displayName);
            case 10:
                return StringUtils.orDefault(displayNameRu, displayName);
            case 11:
                return StringUtils.orDefault(displayNameIt, displayName);
            case 12:
                return StringUtils.orDefault(displayNameJp, displayName);
            default:
                return displayName;
        }
    }

    @JsonIgnore
    public boolean isHotPackage() {
        // Compares name, not displayName, with "Hot", exactly and case-sensitively.
        return "Hot".equals(name);
    }
}
