/*
 * Holds one feature-recommendation entry as public fields filled by JSON mapping, with a nested
 * RecommendDescriptor that carries five groups of per-language strings. Each descriptor getter
 * asks LanguageUtils for the language id at call time and picks the matching localized field,
 * handing the base field to StringUtils.orDefault as the default. The getters are marked
 * @JsonIgnore so the mapper does not treat them as properties. The outer class also defines
 * integer flags TYPE_IMAGE, TYPE_VIDEO and TYPE_ALL that combine by bitwise OR.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.Map;

public class FeatureRecommendBean {
    /**
     * Bit flags: TYPE_IMAGE is 1 (binary 01) and TYPE_VIDEO is 1 << 1 = 2 (binary 10), so TYPE_ALL
     * = 1 | 2 = 3. A value v includes video when (v & TYPE_VIDEO) != 0, for example 3 & 2 = 2.
     */
    @JsonIgnore
    public static final int TYPE_IMAGE = 1;
    @JsonIgnore
    public static final int TYPE_VIDEO = 1 << 1;
    @JsonIgnore
    public static final int TYPE_ALL = TYPE_IMAGE | TYPE_VIDEO;


    /**
     * Five groups of eleven strings each: a base field plus CN, HK, DE, FR, ES, RU, IT, JP, KO and
     * PT variants. In every getter below, the base field is the fallback.
     */
    public static class RecommendDescriptor {

        /**
         * Returned unchanged for any language id outside the switch, and passed as the default
         * argument for the localized cases.
         */
        public String text;
        public String textCN;
        public String textHK;
        public String textDE;
        public String textFR;
        public String textES;
        public String textRU;
        public String textIT;
        public String textJP;
        public String textKO;
        public String textPT;

        /**
         * Read only by getPromotionalTitleByLanguage, using the same id-to-suffix mapping as the
         * text group.
         */
        public String promotionalTitle;
        public String promotionalTitleCN;
        public String promotionalTitleHK;
        public String promotionalTitleDE;
        public String promotionalTitleFR;
        public String promotionalTitleES;
        public String promotionalTitleRU;
        public String promotionalTitleIT;
        public String promotionalTitleJP;
        public String promotionalTitleKO;
        public String promotionalTitlePT;

        /**
         * Read only by getPromotionalDoneTextByLanguage, using the same mapping.
         */
        public String promotionalDoneText;
        public String promotionalDoneTextCN;
        public String promotionalDoneTextHK;
        public String promotionalDoneTextDE;
        public String promotionalDoneTextFR;
        public String promotionalDoneTextES;
        public String promotionalDoneTextRU;
        public String promotionalDoneTextIT;
        public String promotionalDoneTextJP;
        public String promotionalDoneTextKO;
        public String promotionalDoneTextPT;

        /**
         * Read only by getUpdateTitleByLanguage, using the same mapping.
         */
        public String updateTitle;
        public String updateTitleCN;
        public String updateTitleHK;
        public String updateTitleDE;
        public String updateTitleFR;
        public String updateTitleES;
        public String updateTitleRU;
        public String updateTitleIT;
        public String updateTitleJP;
        public String updateTitleKO;
        public String updateTitlePT;

        /**
         * Read only by getUpdateTipsByLanguage, using the same mapping.
         */
        public String updateTips;
        public String updateTipsCN;
        public String updateTipsHK;
        public String updateTipsDE;
        public String updateTipsFR;
        public String updateTipsES;
        public String updateTipsRU;
        public String updateTipsIT;
        public String updateTipsJP;
        public String updateTipsKO;
        public String updateTipsPT;

        /**
         * The id is read on every call, so the result follows the current language setting, not
         * the one active when the bean was parsed. Ids 3 and 8 both read textHK. Ids 2, 4 to 7 and
         * 9 to 12 each map to one field. Any other id, including 1, returns text directly.
         * Example: id 8 yields StringUtils.orDefault(textHK, text), while id 13 yields text.
         */
        @JsonIgnore
        public String getTextByLanguage() {
            final int languageId = LanguageUtils.getLanguageId();
            switch (languageId) {
                case 2:
                    return StringUtils.orDefault(textCN, text);
                case 3:
                case 8:
                    return StringUtils.orDefault(textHK, text);
                case 4:
                    return StringUtils.orDefault(textDE, text);
                case 9:
                    return StringUtils.orDefault(textFR, text);
                case 6:
                    return StringUtils.orDefault(textES, text);
                case 10:
                    return StringUtils.orDefault(textRU, text);
                case 11:
                    return StringUtils.orDefault(textIT, text);
                case 12:
                    return StringUtils.orDefault(textJP, text);
                case 7:
                    return StringUtils.orDefault(textKO, text);
                case 5:
                    return StringUtils.orDefault(textPT, text);
                default:
                    return text;
            }
        }

        /**
         * Same id-to-suffix mapping as getTextByLanguage, applied to the promotionalTitle fields.
         * A new language must be added to all five switches to stay consistent.
         */
        @JsonIgnore
        public String getPromotionalTitleByLanguage() {
            final int languageId = LanguageUtils.getLanguageId();
            switch (languageId) {
                case 2:
                    return StringUtils.orDefault(promotionalTitleCN, promotionalTitle);
                case 3:
                case 8:
                    return StringUtils.orDefault(promotionalTitleHK, promotionalTitle);
                case 4:
                    return StringUtils.orDefault(promotionalTitleDE, promotionalTitle);
                case 9:
                    return StringUtils.orDefault(promotionalTitleFR, promotionalTitle);
                case 6:
                    return StringUtils.orDefault(promotionalTitleES, promotionalTitle);
                case 10:
                    return StringUtils.orDefault(promotionalTitleRU, promotionalTitle);
                case 11:
                    return StringUtils.orDefault(promotionalTitleIT, promotionalTitle);
                case 12:
                    return StringUtils.orDefault(promotionalTitleJP, promotionalTitle);
                case 7:
                    return StringUtils.orDefault(promotionalTitleKO, promotionalTitle);
                case 5:
                    return StringUtils.orDefault(promotionalTitlePT, promotionalTitle);
                default:
                    return promotionalTitle;
            }
        }

        /**
         * Same mapping again, applied to the promotionalDoneText fields. Ids 3 and 8 share the HK
         * variant.
         */
        @JsonIgnore
        public String getPromotionalDoneTextByLanguage() {
            final int languageId = LanguageUtils.getLanguageId();
            switch (languageId) {
                case 2:
                    return StringUtils.orDefault(promotionalDoneTextCN, promotionalDoneText);
                case 3:
                case 8:
                    return StringUtils.orDefault(promotionalDoneTextHK, promotionalDoneText);
                case 4:
                    return StringUtils.orDefault(promotionalDoneTextDE, promotionalDoneText);
                case 9:
                    return StringUtils.orDefault(promotionalDoneTextFR, promotionalDoneText);
                case 6:
                    return StringUtils.orDefault(promotionalDoneTextES, promotionalDoneText);
                case 10:
                    return StringUtils.orDefault(promotionalDoneTextRU, promotionalDoneText);
                case 11:
                    return StringUtils.orDefault(promotionalDoneTextIT, promotionalDoneText);
                case 12:
                    return StringUtils.orDefault(promotionalDoneTextJP, promotionalDoneText);
                case 7:
                    return StringUtils.orDefault(promotionalDoneTextKO, promotionalDoneText);
                case 5:
                    return StringUtils.orDefault(promotionalDoneTextPT, promotionalDoneText);
                default:
                    return promotionalDoneText;
            }
        }

        /**
         * Same mapping, applied to the updateTitle fields. Unknown ids return updateTitle without
         * consulting StringUtils.
         */
        @JsonIgnore
        public String getUpdateTitleByLanguage() {
            final int languageId = LanguageUtils.getLanguageId();
            switch (languageId) {
                case 2:
                    return StringUtils.orDefault(updateTitleCN, updateTitle);
                case 3:
                case 8:
                    return StringUtils.orDefault(updateTitleHK, updateTitle);
                case 4:
                    return StringUtils.orDefault(updateTitleDE, updateTitle);
                case 9:
                    return StringUtils.orDefault(updateTitleFR, updateTitle);
                case 6:
                    return StringUtils.orDefault(updateTitleES, updateTitle);
                case 10:
                    return StringUtils.orDefault(updateTitleRU, updateTitle);
                case 11:
                    return StringUtils.orDefault(updateTitleIT, updateTitle);
                case 12:
                    return StringUtils.orDefault(updateTitleJP, updateTitle);
                case 7:
                    return StringUtils.orDefault(updateTitleKO, updateTitle);
                case 5:
                    return StringUtils.orDefault(updateTitlePT, updateTitle);
                default:
                    return updateTitle;
            }
        }

        /**
         * Same mapping, applied to the updateTips fields. Unknown ids return updateTips without
         * consulting StringUtils.
         */
        @JsonIgnore
        public String getUpdateTipsByLanguage() {
            final int languageId = LanguageUtils.getLanguageId();
            switch (languageId) {
                case 2:
                    return StringUtils.orDefault(updateTipsCN, updateTips);
                case 3:
                case 8:
                    return StringUtils.orDefault(updateTipsHK, updateTips);
                case 4:
                    return StringUtils.orDefault(updateTipsDE, updateTips);
                case 9:
                    return StringUtils.orDefault(updateTipsFR, updateTips);
                case 6:
                    return StringUtils.orDefault(updateTipsES, updateTips);
                case 10:
                    return StringUtils.orDefault(updateTipsRU, updateTips);
                case 11:
                    return StringUtils.orDefault(updateTipsIT, updateTips);
                case 12:
                    return StringUtils.orDefault(updateTipsJP, updateTips);
                case 7:
                    return StringUtils.orDefault(updateTipsKO, updateTips);
                case 5:
                    return StringUtils.orDefault(updateTipsPT, updateTips);
                default:
                    return updateTips;
            }
        }
    }

    /**
     * These start at -1 and keep that value when the JSON omits them, so a missing value can be
     * told apart from 0.
     */
    public int otherFeatureId = -1;
    public int featureType = -1;
    public int featureId;
    public String otherName;
    public String name;
    public String bgIcon;
    public boolean enable;
    public boolean asianModel;
    public RecommendDescriptor descriptor;
    public int minApkVersion;
    public int maxEffectApkVersion;
    public int minEffectApkVersion;
    public String netUri;
    public String local;
    public String marketUri;
    public String icon;
    public boolean contrastTextShow;
    /**
     * Values are untyped Objects, so each reader must cast the entries it needs.
     */
    public Map<String, Object> panelMap;


    public String promotionalPicture;
    public String promotionalVideo;
    public boolean promotionalFromTutorial;
    public boolean hasPromotional;

    public boolean updateFromTutorial;
    public String updateVideo;
}
