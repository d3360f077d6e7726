/*
 * Describes one uninstall problem entry mapped by Jackson: a type code, an icon, and title, button
 * and content texts, each with a base field plus one field per language suffix. Three lookup
 * methods read LanguageUtil's current id once per call and pick the matching localized field for
 * title, content or button text. getIconPath resolves the icon through UninstallConfigManager. All
 * three lookups share one id-to-suffix table, so a new language needs a case in each.
 */
package com.prilaren.uninstall.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import uninstall.config.UninstallConfigManager;
import uninstall.util.LanguageUtil;
import uninstall.util.StringUtil;

public class ProblemBean {

    /**
     * An annotation type used only to hold the int codes 1 to 5 for type. It marks the field, but
     * nothing in this class checks that a value is one of these codes.
     */
    public @interface ProblemType {
        int CLEAR = 1;
        int FEEDBACK = 2;
        int TOO_MANY_ADS = 3;
        int TOO_MANY_FEATURES = 4;
        int NOT_MEET_NEEDS = 5;
    }

    public String name;

    @ProblemType
    public int type;

    /**
     * Passed by getIconPath to UninstallConfigManager.getAssetUrl to form the path returned to
     * callers.
     */
    public String icon;
    public String btn;
    public String content;
    /**
     * These base texts are returned directly when the language id has no case of its own.
     */
    public String title;


    /**
     * Localized titles read by getTitleByLanguage; their suffixes match those of the btn and
     * content fields below.
     */
    public String titleZh;
    public String titleHk;
    public String titleIn;
    public String titleJa;
    public String titleKo;
    public String titleHi;
    public String titleBn;
    public String titleEs;
    public String titleAr;
    public String titleFr;
    public String titleDe;
    public String titleIt;
    public String titlePt;
    public String titleRu;
    public String titleTh;
    public String titleVi;
    public String titleTr;
    public String titleMs;

    /**
     * Localized button texts, chosen by getBtnNameByLanguage.
     */
    public String btnZh;
    public String btnHk;
    public String btnIn;
    public String btnJa;
    public String btnKo;
    public String btnHi;
    public String btnBn;
    public String btnEs;
    public String btnAr;
    public String btnFr;
    public String btnDe;
    public String btnIt;
    public String btnPt;
    public String btnRu;
    public String btnTh;
    public String btnVi;
    public String btnTr;
    public String btnMs;

    /**
     * Localized content texts, chosen by getContentByLanguage.
     */
    public String contentZh;
    public String contentHk;
    public String contentIn;
    public String contentJa;
    public String contentKo;
    public String contentHi;
    public String contentBn;
    public String contentEs;
    public String contentAr;
    public String contentFr;
    public String contentDe;
    public String contentIt;
    public String contentPt;
    public String contentRu;
    public String contentTh;
    public String contentVi;
    public String contentTr;
    public String contentMs;

    public boolean hide;

    @JsonIgnore
    public String getTitleByLanguage() {
        int id = LanguageUtil.getLanguageId();
        switch (id) {
            case 4:
                return StringUtil.defaultIfNull(titleDe, title);
            case 5:
                return StringUtil.defaultIfNull(titleEs, title);
            case 6:
                return StringUtil.defaultIfNull(titleFr, title);
            case 8:
                return StringUtil.defaultIfNull(titleIn, title);
            case 10:
                return StringUtil.defaultIfNull(titleJa, title);
            case 11:
                return StringUtil.defaultIfNull(titleKo, title);
            case 13:
                return StringUtil.defaultIfNull(titlePt, title);
            case 14:
                return StringUtil.defaultIfNull(titleRu, title);
            case 18:
                return StringUtil.defaultIfNull(titleZh, title);
            case 19:
                return StringUtil.defaultIfNull(titleHk, title);
            case 16:
                return StringUtil.defaultIfNull(titleTr, title);
            case 15:
                return StringUtil.defaultIfNull(titleTh, title);
            case 7:
                return StringUtil.defaultIfNull(titleHi, title);
            case 9:
                return StringUtil.defaultIfNull(titleIt, title);
            case 3:
                return StringUtil.defaultIfNull(titleBn, title);
            case 2:
                return StringUtil.defaultIfNull(titleAr, title);
            case 17:
                return StringUtil.defaultIfNull(titleVi, title);
            case 12:
                return StringUtil.defaultIfNull(titleMs, title);
            default:
                return this.title;
        }
    }

    /**
     * Resolved again on every call; the result is whatever the config manager returns for icon.
     */
    public String getIconPath() {
        return UninstallConfigManager.getInstance().getAssetUrl(icon);
    }

    /**
     * Same id table as getTitleByLanguage, applied to the content fields: id 10 selects contentJa,
     * and an unlisted id returns content.
     */
    public String getContentByLanguage() {
        int id = LanguageUtil.getLanguageId();
        switch (id) {
            case 4:
                return StringUtil.defaultIfNull(contentDe, content);
            case 5:
                return StringUtil.defaultIfNull(contentEs, content);
            case 6:
                return StringUtil.defaultIfNull(contentFr, content);
            case 8:
                return StringUtil.defaultIfNull(contentIn, content);
            case 10:
                return StringUtil.defaultIfNull(contentJa, content);
            case 11:
                return StringUtil.defaultIfNull(contentKo, content);
            case 13:
                return StringUtil.defaultIfNull(contentPt, content);
            case 14:
                return StringUtil.defaultIfNull(contentRu, content);
            case 18:
                return StringUtil.defaultIfNull(contentZh, content);
            case 19:
                return StringUtil.defaultIfNull(contentHk, content);
            case 16:
                return StringUtil.defaultIfNull(contentTr, content);
            case 15:
                return StringUtil.defaultIfNull(contentTh, content);
            case 7:
                return StringUtil.defaultIfNull(contentHi, content);
            case 9:
                return StringUtil.defaultIfNull(contentIt, content);
            case 3:
                return StringUtil.defaultIfNull(contentBn, content);
            case 2:
                return StringUtil.defaultIfNull(contentAr, content);
            case 17:
                return StringUtil.defaultIfNull(contentVi, content);
            case 12:
                return StringUtil.defaultIfNull(contentMs, content);
            default:
                return this.content;
        }
    }

    /**
     * Same id table again for button text: id 5 selects btnEs, passed with btn as the second
     * argument, and an unlisted id returns btn.
     */
    public String getBtnNameByLanguage() {
        int id = LanguageUtil.getLanguageId();
        switch (id) {
            case 4:
                return StringUtil.defaultIfNull(btnDe, btn);
            case 5:
                return StringUtil.defaultIfNull(btnEs, btn);
            case 6:
                return StringUtil.defaultIfNull(btnFr, btn);
            case 8:
                return StringUtil.defaultIfNull(btnIn, btn);
            case 10:
                return StringUtil.defaultIfNull(btnJa, btn);
            case 11:
                return StringUtil.defaultIfNull(btnKo, btn);
            case 13:
                return StringUtil.defaultIfNull(btnPt, btn);
            case 14:
                return StringUtil.defaultIfNull(btnRu, btn);
            case 18:
                return StringUtil.defaultIfNull(btnZh, btn);
            case 19:
                return StringUtil.defaultIfNull(btnHk, btn);
            case 16:
                return StringUtil.defaultIfNull(btnTr, btn);
            case 15:
                return StringUtil.defaultIfNull(btnTh, btn);
            case 7:
                return StringUtil.defaultIfNull(btnHi, btn);
            case 9:
                return StringUtil.defaultIfNull(btnIt, btn);
            case 3:
                return StringUtil.defaultIfNull(btnBn, btn);
            case 2:
                return StringUtil.defaultIfNull(btnAr, btn);
            case 17:
                return StringUtil.defaultIfNull(btnVi, btn);
            case 12:
                return StringUtil.defaultIfNull(btnMs, btn);
            default:
                return this.btn;
        }
    }
}
