/*
 * A sticker group adds a thumbnail, a color string and its sticker list to the fields it inherits
 * from BaseGroup. It picks its display name for the current language from the inherited
 * per-language name fields.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.List;

public class StickerGroup extends BaseGroup {

    public String thumbnail;
    public String color;
    public List<StickerBean> stickers;

    /**
     * Returns the list field itself, so changes made through it affect the group. It is null if
     * stickers was never set.
     */
    public List<StickerBean> getStickers() {
        return stickers;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Each listed language id reads one localized name through StringUtils.orDefault, with
        // displayName as the fallback. Ids 3 and 8 both use displayNameTc. Any id outside the
        // cases, such as 1 or 17, returns displayName. @JsonIgnore keeps Jackson from writing this
        // getter as a property.
        switch (LanguageUtils.getLanguageId()) {
            case 2: {
                return StringUtils.orDefault(displayNameCn, displayName);
            }
            case 3:
            case 8: {
                return StringUtils.orDefault(displayNameTc, displayName);
            }
            case 9: {
                return StringUtils.orDefault(displayNameFr, displayName);
            }
            case 11: {
                return StringUtils.orDefault(displayNameIt, displayName);
            }
            case 10: {
                return StringUtils.orDefault(displayNameRu, displayName);
            }
            case 12: {
                return StringUtils.orDefault(displayNameJp, displayName);
            }
            case 4: {
                return StringUtils.orDefault(displayNameDe, displayName);
            }
            case 7: {
                return StringUtils.orDefault(displayNameKo, displayName);
            }
            case 6: {
                return StringUtils.orDefault(displayNameEs, displayName);
            }
            case 5: {
                return StringUtils.orDefault(displayNamePt, displayName);
            }
            case 13: {
                return StringUtils.orDefault(displayNameAr, displayName);
            }
            case 16: {
                return StringUtils.orDefault(displayNameIn, displayName);
            }
            case 15: {
                return StringUtils.orDefault(displayNameHi, displayName);
            }
            case 14: {
                return StringUtils.orDefault(displayNameBn, displayName);
            }
            case 21: {
                return StringUtils.orDefault(displayNameUr, displayName);
            }
            default: {
                return displayName;
            }
        }
    }
}
