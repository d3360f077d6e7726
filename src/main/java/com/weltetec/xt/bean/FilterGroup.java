/*
 * Groups FilterBeans under a name inherited from BaseGroup, adding a color, a thumbnail and a
 * localized display-name lookup.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class FilterGroup extends BaseGroup {
    public String color;
    public String thumbnail;

    public List<FilterBean> filters;

    /**
     * Comparing with the literal first means a null name simply gives false.
     */
    @JsonIgnore
    public boolean isHotPackage() {
        return "Hot".equals(name);
    }

    /**
     * Covers more ids than FilterBean: 2, 4 to 7, 9 to 16 and 21 each map to one suffix field. Ids
     * 3 and 8 share displayNameTc. Any other id returns displayName. The displayName* fields are
     * inherited from BaseGroup.
     */
    @JsonIgnore
    public String getDisplayNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(displayNameCn, displayName);
            case 5:
                return StringUtils.orDefault(displayNamePt, displayName);
            case 9:
                return StringUtils.orDefault(displayNameFr, displayName);
            case 4:
                return StringUtils.orDefault(displayNameDe, displayName);
            case 11:
                return StringUtils.orDefault(displayNameIt, displayName);
            case 7:
                return StringUtils.orDefault(displayNameKo, displayName);
            case 10:
                return StringUtils.orDefault(displayNameRu, displayName);
            case 6:
                return StringUtils.orDefault(displayNameEs, displayName);
            case 12:
                return StringUtils.orDefault(displayNameJp, displayName);
            case 13:
                return StringUtils.orDefault(displayNameAr, displayName);
            case 8:
            case 3:
                return StringUtils.orDefault(displayNameTc, displayName);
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
}
