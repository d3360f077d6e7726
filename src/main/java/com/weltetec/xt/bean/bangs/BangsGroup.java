/*
 * Describes one named group of bangs with a thumbnail, a color string, per-language display names
 * and the BangsBean items it contains. getDisplayNameByLanguage is @JsonIgnore, so Jackson does
 * not write it out, and it reads the language id on each call.
 */
package com.weltetec.xt.bean.bangs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class BangsGroup {
    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;
    public String thumbnail;
    public String color;

    public String displayNameDe;
    public String displayNamePt;
    public String displayNameEs;
    public String displayNameFr;
    public String displayNameRu;
    public String displayNameIt;
    public String displayNameJp;
    public String displayNameKo;

    /**
     * Null until set from JSON or by code; nothing in this class copies or checks it.
     */
    public List<BangsBean> bangsBeans;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Same mapping as BangsBean.getDisplayNameByLanguage: 3 and 8 use displayNameTc, 12 uses
        // displayNameJp, each variant goes to StringUtils.orDefault with displayName second, and
        // unlisted ids return displayName.
        switch (LanguageUtils.getLanguageId()) {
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
}
