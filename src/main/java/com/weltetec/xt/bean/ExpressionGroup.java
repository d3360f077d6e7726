package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.DeviceUtil;
import com.weltetec.xt.util.LocalizedTextPicker;

import java.util.List;

/**
 * Group of expressions with a display name per language; color and thumbnail are plain strings
 * from JSON.
 */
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

    public List<ExpressionBean> expressionBeans;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        int language = DeviceUtil.getLanguage();
        switch (language) {
            case 2:
                return LocalizedTextPicker.pick(displayNameCn, displayName);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(displayNameTc, displayName);
            case 4:
                return LocalizedTextPicker.pick(displayNameDe, displayName);
            case 5:
                return LocalizedTextPicker.pick(displayNamePt, displayName);
            case 6:
                return LocalizedTextPicker.pick(displayNameEs, displayName);
            case 9:
                return LocalizedTextPicker.pick(displayNameFr, displayName);
            case 10:
                return LocalizedTextPicker.pick(displayNameRu, displayName);
            case 11:
                return LocalizedTextPicker.pick(displayNameIt, displayName);
            case 12:
                return LocalizedTextPicker.pick(displayNameJp, displayName);
            case 7:
                return LocalizedTextPicker.pick(displayNameKo, displayName);
            default:
                return displayName;
        }
    }
}
