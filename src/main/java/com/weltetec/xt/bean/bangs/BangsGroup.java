package com.weltetec.xt.bean.bangs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.DeviceUtil;
import com.weltetec.xt.util.LocalizedTextPicker;

import java.util.List;

/**
 * A named group of bangs styles, with its own localized display name.
 */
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

    public List<BangsBean> bangsBeans;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        switch (DeviceUtil.getLanguageCode()) {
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
            case 7:
                return LocalizedTextPicker.pick(displayNameKo, displayName);
            case 9:
                return LocalizedTextPicker.pick(displayNameFr, displayName);
            case 10:
                return LocalizedTextPicker.pick(displayNameRu, displayName);
            case 11:
                return LocalizedTextPicker.pick(displayNameIt, displayName);
            case 12:
                return LocalizedTextPicker.pick(displayNameJp, displayName);
            default:
                return displayName;
        }
    }
}
