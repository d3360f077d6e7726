/*
 * Describes one skin-tone option with its name, cover image names, tone and level values, warm,
 * cold and tone lookup-table entries and a localized title. It adds helpers for language-dependent
 * text, deep copying and reading the pro flag.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.prefs.DraneTraStore;
import app.util.LanguageUtils;
import app.util.StringUtils;

public class SkinToneBean {

    public int pro;
    public int developedCountryPro;

    public String name;
    public String coverName;
    public String coverNameCn;
    public float tone;
    public float level;

    public SkinToneLutItem warmLut;
    public SkinToneLutItem coldLut;

    public SkinToneLutItem toneLut;

    public LocalizedText title;

    @JsonIgnore
    public String getCoverNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
            case 3:
            case 7:
            case 8:
            case 12:
                return StringUtils.orDefault(coverNameCn, coverName);
            default:
                return coverName;
        }
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        if (title == null) {
            return "";
        }
        return title.getShowText();
    }

    @JsonIgnore
    public SkinToneBean instanceCopy() {
        SkinToneBean skinToneBean = new SkinToneBean();
        skinToneBean.pro = pro;
        skinToneBean.developedCountryPro = developedCountryPro;
        skinToneBean.name = name;
        skinToneBean.coverName = coverName;
        skinToneBean.coverNameCn = coverNameCn;
        skinToneBean.tone = tone;
        skinToneBean.level = level;
        skinToneBean.warmLut = warmLut == null ? null : warmLut.instanceCopy();
        skinToneBean.coldLut = coldLut == null ? null : coldLut.instanceCopy();
        skinToneBean.toneLut = toneLut == null ? null : toneLut.instanceCopy();
        skinToneBean.title = title == null ? null : title.instanceCopy();
        return skinToneBean;
    }

    @JsonIgnore
    public boolean proBean() {
        // DraneTraStore.isDevelopedCountry() decides which flag counts, and only the value 1 marks
        // the bean as pro.
        if (DraneTraStore.isDevelopedCountry()) {
            return developedCountryPro == 1;
        } else {
            return pro == 1;
        }
    }
}
