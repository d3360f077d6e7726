package com.weltetec.xt.bean;

import com.cherisher.face.beauty.editor.R;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.DeviceUtil;
import com.weltetec.xt.util.LocalizedTextPicker;

/**
 * Tip text from config. Title and content each have per-language variants chosen by
 * DeviceUtil.getLanguageCode().
 */
public class TipsInfo {
    public int id;
    public String name;
    public int version;
    public String iconUrl;
    public String imageUrl;
    public String followUrl;
    public String title;
    public String titleTC;
    public String titleCN;
    public String titleKO;

    public String titleDE;
    public String titlePT;
    public String titleES;
    public String titleFR;
    public String titleRU;
    public String titleIT;
    public String titleJP;

    public String content;
    public String contentTC;
    public String contentCN;
    public String contentKO;

    public String contentDE;
    public String contentPT;
    public String contentES;
    public String contentFR;
    public String contentRU;
    public String contentIT;
    public String contentJP;

    /**
     * Logo and banner are local drawable resource ids and are never read from JSON. They keep
     * these defaults until setLogo or setBanner is called.
     */
    @JsonIgnore
    public int logo = R.drawable.save_insbanner_small_insicon;

    @JsonIgnore
    public int banner = R.drawable.pop_ins_banner;

    /**
     * Codes 3 and 8 both use contentTC. A code without a case returns content without going
     * through LocalizedTextPicker. Each variant is passed to the picker with content as the second
     * argument.
     */
    @JsonIgnore
    public String getContentByLanguage() {
        switch (DeviceUtil.getLanguageCode()) {
            case 2:
                return LocalizedTextPicker.pick(contentCN, content);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(contentTC, content);
            case 4:
                return LocalizedTextPicker.pick(contentDE, content);
            case 5:
                return LocalizedTextPicker.pick(contentPT, content);
            case 6:
                return LocalizedTextPicker.pick(contentES, content);
            case 7:
                return LocalizedTextPicker.pick(contentKO, content);
            case 9:
                return LocalizedTextPicker.pick(contentFR, content);
            case 10:
                return LocalizedTextPicker.pick(contentRU, content);
            case 11:
                return LocalizedTextPicker.pick(contentIT, content);
            case 12:
                return LocalizedTextPicker.pick(contentJP, content);
            default:
                return content;
        }
    }

    /**
     * Mirrors getContentByLanguage for titles. Keeping the two switches aligned keeps a tip's
     * title and body in the same language.
     */
    @JsonIgnore
    public String getTitleByLanguage() {
        switch (DeviceUtil.getLanguageCode()) {
            case 2:
                return LocalizedTextPicker.pick(titleCN, title);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(titleTC, title);
            case 4:
                return LocalizedTextPicker.pick(titleDE, title);
            case 5:
                return LocalizedTextPicker.pick(titlePT, title);
            case 6:
                return LocalizedTextPicker.pick(titleES, title);
            case 7:
                return LocalizedTextPicker.pick(titleKO, title);
            case 9:
                return LocalizedTextPicker.pick(titleFR, title);
            case 10:
                return LocalizedTextPicker.pick(titleRU, title);
            case 11:
                return LocalizedTextPicker.pick(titleIT, title);
            case 12:
                return LocalizedTextPicker.pick(titleJP, title);
            default:
                return title;
        }
    }

    @JsonIgnore
    public void setLogo(int logo) {
        this.logo = logo;
    }

    @JsonIgnore
    public void setBanner(int banner) {
        this.banner = banner;
    }
}
