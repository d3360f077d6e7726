/*
 * Describes one blur shape with its width and height ratios, shape, covers and per-language
 * display names. getDisplayNameByLanguage picks the name field for the current language id, and
 * two negative ids mark the special auto and none entries.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.LanguageUtils;
import app.util.StringUtils;

public class BlurShape {

    public int id;
    public float widthRadio;
    public float heightRadio;
    public String shape;
    public String name;

    public String displayName;
    public String displayNameTc;
    public String displayNameRu;
    public String displayNameCn;
    public String displayNameDe;
    public String displayNameEs;
    public String displayNameFr;
    public String displayNameIt;
    public String displayNameJp;
    public String displayNameKo;
    public String displayNamePt;

    public String cover;
    public String selectedCover;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Each listed language id reads its own field through StringUtils.orDefault with
        // displayName as the fallback; ids 3 and 8 share displayNameTc, and id 1 or any unlisted
        // id returns displayName directly.
        switch (LanguageUtils.getLanguageId()) {
            case 1: {
                return displayName;
            }
            case 7: {
                return StringUtils.orDefault(displayNameKo, displayName);
            }
            case 2: {
                return StringUtils.orDefault(displayNameCn, displayName);
            }
            case 3:
            case 8: {
                return StringUtils.orDefault(displayNameTc, displayName);
            }
            case 12: {
                return StringUtils.orDefault(displayNameJp, displayName);
            }
            case 11: {
                return StringUtils.orDefault(displayNameIt, displayName);
            }
            case 5: {
                return StringUtils.orDefault(displayNamePt, displayName);
            }
            case 6: {
                return StringUtils.orDefault(displayNameEs, displayName);
            }
            case 4: {
                return StringUtils.orDefault(displayNameDe, displayName);
            }
            case 9: {
                return StringUtils.orDefault(displayNameFr, displayName);
            }
            case 10: {
                return StringUtils.orDefault(displayNameRu, displayName);
            }
        }

        return displayName;
    }

    @JsonIgnore
    public boolean isAutoBean() {
        return id == getAutoBeanId();
    }

    @JsonIgnore
    public static int getAutoBeanId() {
        // -2 and -1 are reserved for the auto and none entries, so a real shape must not use
        // either id or it will be treated as one of them.
        return -2;
    }

    @JsonIgnore
    public boolean isNoneBean() {
        return id == getNoneBeanId();
    }

    @JsonIgnore
    public static int getNoneBeanId() {
        return -1;
    }

}
