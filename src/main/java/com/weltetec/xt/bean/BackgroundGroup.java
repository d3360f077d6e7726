/*
 * Holds a background group from JSON: a color, thumbnail, photo flag and the list of its
 * backgrounds, with per-language display names inherited from BaseGroup.
 * getDisplayNameByLanguage() chooses among those names for the current language id.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class BackgroundGroup extends BaseGroup {
    public String color;
    public String thumbnail;

    //是否为照片背景
    public boolean isPhoto;

    public List<BackgroundBean> backgrounds;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Each id from 2 to 12 maps to one translated field, with 3 and 8 sharing displayNameTc;
        // for example id 10 passes displayNameRu and displayName to orDefault. Ids with no case
        // return displayName.
        int language = LanguageUtils.getLanguageId();
        switch (language) {
            case 2:
                return StringUtils.orDefault(displayNameCn, displayName);
            case 3:
            case 8:
                return StringUtils.orDefault(displayNameTc, displayName);
            case 7:
                return StringUtils.orDefault(displayNameKo, displayName);
            case 12:
                return StringUtils.orDefault(displayNameJp, displayName);
            case 4:
                return StringUtils.orDefault(displayNameDe, displayName);
            case 6:
                return StringUtils.orDefault(displayNameEs, displayName);
            case 9:
                return StringUtils.orDefault(displayNameFr, displayName);
            case 10:
                return StringUtils.orDefault(displayNameRu, displayName);
            case 11:
                return StringUtils.orDefault(displayNameIt, displayName);
            case 5:
                return StringUtils.orDefault(displayNamePt, displayName);
            default:
                return displayName;
        }
    }
}
