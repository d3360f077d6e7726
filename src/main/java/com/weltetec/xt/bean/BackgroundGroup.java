package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.DeviceUtil;
import com.weltetec.xt.util.LocalizedTextPicker;

import java.util.List;

/**
 * Group of backgrounds; the per-language display name fields come from BaseGroup.
 */
public class BackgroundGroup extends BaseGroup {
    public String color;
    public String thumbnail;

    //是否为照片背景
    public boolean isPhoto;

    public List<BackgroundBean> backgrounds;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        int language = DeviceUtil.getLanguage();
        switch (language) {
            case 2:
                return LocalizedTextPicker.pick(displayNameCn, displayName);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(displayNameTc, displayName);
            case 7:
                return LocalizedTextPicker.pick(displayNameKo, displayName);
            case 12:
                return LocalizedTextPicker.pick(displayNameJp, displayName);
            case 4:
                return LocalizedTextPicker.pick(displayNameDe, displayName);
            case 6:
                return LocalizedTextPicker.pick(displayNameEs, displayName);
            case 9:
                return LocalizedTextPicker.pick(displayNameFr, displayName);
            case 10:
                return LocalizedTextPicker.pick(displayNameRu, displayName);
            case 11:
                return LocalizedTextPicker.pick(displayNameIt, displayName);
            case 5:
                return LocalizedTextPicker.pick(displayNamePt, displayName);
            default:
                return displayName;
        }
    }
}
