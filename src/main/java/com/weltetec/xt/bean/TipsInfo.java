/*
 * Carries a tip's id, name, version, three URLs, and a base title and content with per-language
 * variants, plus two drawable resource ids for a logo and a banner. The language getters read the
 * language id on every call. Logo and banner are @JsonIgnore on both field and setter, so
 * deserialization leaves their R.drawable defaults and only code can change them.
 */
package com.weltetec.xt.bean;

import com.cherisher.face.beauty.editor.R;
import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

/**
 * Tip text from config. Title and content each have per-language variants chosen by
 * LanguageUtils.getLanguageId().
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
     * An int resource id from the generated R class, not an image object.
     */
    @JsonIgnore
    public int logo = R.drawable.save_insbanner_small_insicon;

    /**
     * Same kind of resource id default as logo.
     */
    @JsonIgnore
    public int banner = R.drawable.pop_ins_banner;

    /**
     * Codes 3 and 8 both use contentTC. A code without a case returns content without going
     * through StringUtils. Each variant is passed to the picker with content as the second
     * argument.
     */
    @JsonIgnore
    public String getContentByLanguage() {
        // Example: id 10 passes contentRU and content; id 12 passes contentJP and content.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(contentCN, content);
            case 3:
            case 8:
                return StringUtils.orDefault(contentTC, content);
            case 4:
                return StringUtils.orDefault(contentDE, content);
            case 5:
                return StringUtils.orDefault(contentPT, content);
            case 6:
                return StringUtils.orDefault(contentES, content);
            case 7:
                return StringUtils.orDefault(contentKO, content);
            case 9:
                return StringUtils.orDefault(contentFR, content);
            case 10:
                return StringUtils.orDefault(contentRU, content);
            case 11:
                return StringUtils.orDefault(contentIT, content);
            case 12:
                return StringUtils.orDefault(contentJP, content);
            default:
                return content;
        }
    }

    @JsonIgnore
    public String getTitleByLanguage() {
        // Mirrors getContentByLanguage with the title fields: ids 2 to 12 pick a variant passed
        // with title as the second argument, ids 3 and 8 both use titleTC, and any other id
        // returns title directly.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(titleCN, title);
            case 3:
            case 8:
                return StringUtils.orDefault(titleTC, title);
            case 4:
                return StringUtils.orDefault(titleDE, title);
            case 5:
                return StringUtils.orDefault(titlePT, title);
            case 6:
                return StringUtils.orDefault(titleES, title);
            case 7:
                return StringUtils.orDefault(titleKO, title);
            case 9:
                return StringUtils.orDefault(titleFR, title);
            case 10:
                return StringUtils.orDefault(titleRU, title);
            case 11:
                return StringUtils.orDefault(titleIT, title);
            case 12:
                return StringUtils.orDefault(titleJP, title);
            default:
                return title;
        }
    }

    @JsonIgnore
    public void setLogo(int logo) {
        this.logo = logo;
    }

    /**
     * Same as setLogo, for banner.
     */
    @JsonIgnore
    public void setBanner(int banner) {
        this.banner = banner;
    }
}
