/*
 * Describes a sticker banner entry whose caption comes in several language variants, with one
 * method that picks the caption for the current language.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.LanguageUtils;
import app.util.StringUtils;

public class StickerBanner {

    public int stickerType;
    public String innerName;
    public String iconName;

    /**
     * The base caption that every language variant below falls back to.
     */
    public String text;
    public String textCN;
    public String textKO;
    public String textHK;
    public String textIT;
    public String textJP;
    public String textDE;
    public String textFR;
    public String textRU;
    public String textES;
    public String textPT;

    @JsonIgnore
    public String getTextByLanguage() {
        // Each listed language id reads one variant field, passed to StringUtils.orDefault with
        // text as the fallback. Ids 3 and 8 both read textHK. Any id not listed, such as 1,
        // returns text unchanged.
        switch (LanguageUtils.getLanguageId()) {
            case 2: {
                return StringUtils.orDefault(textCN, text);
            }
            case 3: {
                return StringUtils.orDefault(textHK, text);
            }
            case 4: {
                return StringUtils.orDefault(textDE, text);
            }
            case 9: {
                return StringUtils.orDefault(textFR, text);
            }
            case 11: {
                return StringUtils.orDefault(textIT, text);
            }
            case 10: {
                return StringUtils.orDefault(textRU, text);
            }
            case 12: {
                return StringUtils.orDefault(textJP, text);
            }
            case 7: {
                return StringUtils.orDefault(textKO, text);
            }
            case 6: {
                return StringUtils.orDefault(textES, text);
            }
            case 8: {
                return StringUtils.orDefault(textHK, text);
            }
            case 5: {
                return StringUtils.orDefault(textPT, text);
            }
            default: {
                return text;
            }
        }
    }
}
