/*
 * Holds an expression group from JSON: a name with eleven translated display names, a color, a
 * thumbnail and its list of ExpressionBean items. getDisplayNameByLanguage() picks the display
 * name for the current language id, falling back to displayName.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class ExpressionGroup {
    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;
    public String displayNameDe;
    public String displayNamePt;
    public String displayNameEs;
    public String displayNameFr;
    public String displayNameRu;
    public String displayNameIt;
    public String displayNameJp;
    public String displayNameKo;
    public String color;

    public String thumbnail;

    /**
     * Items as read from JSON; their groupName is ignored by JSON, so it is not filled from this
     * list here.
     */
    public List<ExpressionBean> expressionBeans;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Ids 2 to 12 map one to one onto the translated fields except 3 and 8, which share
        // displayNameTc. For example id 7 calls orDefault(displayNameKo, displayName). Any other
        // id returns displayName unchanged.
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
            case 9:
                return StringUtils.orDefault(displayNameFr, displayName);
            case 10:
                return StringUtils.orDefault(displayNameRu, displayName);
            case 11:
                return StringUtils.orDefault(displayNameIt, displayName);
            case 12:
                return StringUtils.orDefault(displayNameJp, displayName);
            case 7:
                return StringUtils.orDefault(displayNameKo, displayName);
            default:
                return displayName;
        }
    }
}
