/*
 * Describes one advertised feature: its id, the page it belongs to, version numbers, a guide
 * video, the media types it applies to, and a FeatureDescriptor with texts in several languages.
 * Each of the descriptor's four ByLanguage getters reads LanguageUtils.getLanguageId() on every
 * call. It picks the matching language copy and hands it, with the base text, to
 * StringUtils.orDefault. Ids the getters do not list return the base text directly, and nothing is
 * cached between calls.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

public class NewFeature {
    /**
     * Values for featurePage; a new instance starts at PAGE_EDIT.
     */
    public static final int PAGE_EDIT = 0;
    public static final int PAGE_CAMERA = 1;

    /**
     * Values for featureType. That field starts at -1, which matches none of these until a value
     * is assigned.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_ALL = 3;

    /**
     * 功能id
     */
    public int featureId;

    /**
     * 功能页面(0-编辑页面,1-拍摄页面)
     */
    public int featurePage = PAGE_EDIT;

    /**
     * APK版本号
     */
    public int apkVersion;
    /**
     * 功能版本
     */
    public int featureVersion;
    /**
     * 含义名
     */
    public String name;

    /**
     * Holds the localized texts. It stays null unless assigned, so check it before calling its
     * ByLanguage getters.
     */
    public FeatureDescriptor descriptor;
    /**
     * 引导视频
     */
    public IntroduceVideo introduceVideo;

    /**
     * 作用类型(1-图片,2-视频,3-全部)
     */
    public int featureType = -1;

    /**
     * Plain pair of a video name and a fromTutorial flag; nothing in this class resolves the name
     * to a file.
     */
    public static class IntroduceVideo {
        public String videoName;
        public boolean fromTutorial;
    }

    /**
     * Every text has a base form plus one copy per language suffix; the ByLanguage getters choose
     * among them from LanguageUtils.getLanguageId().
     */
    public static class FeatureDescriptor {
        /**
         * Base texts, returned for unlisted ids and passed as the alternative alongside every
         * suffix copy.
         */
        public String tag;
        public String title;
        public String tip;
        public String function;

        /**
         * Adding a language needs fields here plus a case in each of the four getters; a language
         * without a case gets the base text.
         */
        public String tagCN;
        public String titleCN;
        public String tipCN;
        public String functionCN;

        public String tagFR;
        public String titleFR;
        public String tipFR;
        public String functionFR;

        public String tagDE;
        public String titleDE;
        public String tipDE;
        public String functionDE;

        public String tagIT;
        public String titleIT;
        public String tipIT;
        public String functionIT;

        public String tagKO;
        public String titleKO;
        public String tipKO;
        public String functionKO;

        public String tagES;
        public String titleES;
        public String tipES;
        public String functionES;

        public String tagJP;
        public String titleJP;
        public String tipJP;
        public String functionJP;

        public String tagPT;
        public String titlePT;
        public String tipPT;
        public String functionPT;

        public String tagHK;
        public String titleHK;
        public String tipHK;
        public String functionHK;

        public String tagRU;
        public String titleRU;
        public String tipRU;
        public String functionRU;

        @JsonIgnore
        public String getTagByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.tagCN, this.tag);
                case 3:
                // Ids 3 and 8 fall through to the same HK copy.
                case 8:
                    return StringUtils.orDefault(this.tagHK, this.tag);
                case 4:
                    return StringUtils.orDefault(this.tagDE, this.tag);
                case 5:
                    return StringUtils.orDefault(this.tagPT, this.tag);
                case 6:
                    return StringUtils.orDefault(this.tagES, this.tag);
                case 7:
                    return StringUtils.orDefault(this.tagKO, this.tag);
                case 9:
                    return StringUtils.orDefault(this.tagFR, this.tag);
                case 10:
                    return StringUtils.orDefault(this.tagRU, this.tag);
                case 11:
                    return StringUtils.orDefault(this.tagIT, this.tag);
                case 12:
                    return StringUtils.orDefault(this.tagJP, this.tag);
                // Any other id, including 1, returns tag without orDefault, so a null tag comes
                // back as null.
                default:
                    return this.tag;
            }
        }

        /**
         * Same id-to-suffix mapping as getTagByLanguage, applied to tip. Keep all four getters in
         * step when a language is added.
         */
        @JsonIgnore
        public String getTipByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.tipCN, this.tip);
                case 3:
                case 8:
                    return StringUtils.orDefault(this.tipHK, this.tip);
                case 4:
                    return StringUtils.orDefault(this.tipDE, this.tip);
                case 5:
                    return StringUtils.orDefault(this.tipPT, this.tip);
                case 6:
                    return StringUtils.orDefault(this.tipES, this.tip);
                case 7:
                    return StringUtils.orDefault(this.tipKO, this.tip);
                case 9:
                    return StringUtils.orDefault(this.tipFR, this.tip);
                case 10:
                    return StringUtils.orDefault(this.tipRU, this.tip);
                case 11:
                    return StringUtils.orDefault(this.tipIT, this.tip);
                case 12:
                    return StringUtils.orDefault(this.tipJP, this.tip);
                default:
                    return this.tip;
            }
        }

        /**
         * Same mapping for title; for example, id 12 passes titleJP and title to
         * StringUtils.orDefault.
         */
        @JsonIgnore
        public String getTitleByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.titleCN, this.title);
                case 3:
                case 8:
                    return StringUtils.orDefault(this.titleHK, this.title);
                case 4:
                    return StringUtils.orDefault(this.titleDE, this.title);
                case 5:
                    return StringUtils.orDefault(this.titlePT, this.title);
                case 6:
                    return StringUtils.orDefault(this.titleES, this.title);
                case 7:
                    return StringUtils.orDefault(this.titleKO, this.title);
                case 9:
                    return StringUtils.orDefault(this.titleFR, this.title);
                case 10:
                    return StringUtils.orDefault(this.titleRU, this.title);
                case 11:
                    return StringUtils.orDefault(this.titleIT, this.title);
                case 12:
                    return StringUtils.orDefault(this.titleJP, this.title);
                default:
                    return this.title;
            }
        }

        /**
         * Same mapping for function. Id 5 picks functionPT, and an unlisted id returns function
         * unchanged.
         */
        @JsonIgnore
        public String getFunctionByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.functionCN, this.function);
                case 3:
                case 8:
                    return StringUtils.orDefault(this.functionHK, this.function);
                case 4:
                    return StringUtils.orDefault(this.functionDE, this.function);
                case 5:
                    return StringUtils.orDefault(this.functionPT, this.function);
                case 6:
                    return StringUtils.orDefault(this.functionES, this.function);
                case 7:
                    return StringUtils.orDefault(this.functionKO, this.function);
                case 9:
                    return StringUtils.orDefault(this.functionFR, this.function);
                case 10:
                    return StringUtils.orDefault(this.functionRU, this.function);
                case 11:
                    return StringUtils.orDefault(this.functionIT, this.function);
                case 12:
                    return StringUtils.orDefault(this.functionJP, this.function);
                default:
                    return this.function;
            }
        }
    }
}
