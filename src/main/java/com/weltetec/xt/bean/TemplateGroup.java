/*
 * Adds a template list to a BaseGroup and picks the group's display name for the current app
 * language id.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class TemplateGroup extends BaseGroup {

    public List<TemplateBean> templates;

    /**
     * Each language id maps to one localized field, which is passed to StringUtils.orDefault with
     * displayName as the fallback; ids 3 and 8 share the Tc name, and any unlisted id, such as 1
     * or 17 through 20, returns displayName directly.
     */
    @JsonIgnore
    public String getDisplayNameByLanguage() {
        int language = LanguageUtils.getLanguageId();
        switch (language) {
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
            case 13:
                return StringUtils.orDefault(displayNameAr, displayName);
            case 14:
                return StringUtils.orDefault(displayNameBn, displayName);
            case 15:
                return StringUtils.orDefault(displayNameHi, displayName);
            case 16:
                return StringUtils.orDefault(displayNameIn, displayName);
            case 21:
                return StringUtils.orDefault(displayNameUr, displayName);
            default:
                return displayName;

        }
    }

    /**
     * A case-sensitive check of the inherited name against "Hot"; a null name gives false.
     */
    @JsonIgnore
    public boolean isHotPackage() {
        return "Hot".equals(name);
    }
}
