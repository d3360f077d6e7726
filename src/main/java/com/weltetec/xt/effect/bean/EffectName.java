/*
 * Holds an effect's display name in English and Simplified Chinese, picks one by the app's current
 * language id, and can copy itself field by field.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.util.LanguageUtils;
import app.util.StringUtils;

public class EffectName {
    public String en;

    /**
     * Maps the JSON key zh-Hans, which is not a legal Java identifier, onto this field.
     */
    @JsonProperty("zh-Hans")
    public String zhHans;

    @JsonIgnore
    public String getByLanguage() {
        int languageId = LanguageUtils.getLanguageId();
        // languages 2, 3 and 8 prefer the zh-Hans name, falling back to en
        if (languageId == 2 ||
                languageId == 3 ||
                languageId == 8) {
            return StringUtils.orDefault(zhHans, en);
        }
        return en;
    }

    public EffectName instanceCopy() {
        EffectName effectName = new EffectName();
        effectName.en = en;
        effectName.zhHans = zhHans;
        return effectName;
    }

}
