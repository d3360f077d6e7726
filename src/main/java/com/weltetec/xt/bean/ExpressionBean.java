/*
 * Holds one expression item read from JSON: pro flag, type, names in eleven language fields, zoom
 * limit, model, image and cover names, and an optional localized cover set. Runtime fields
 * groupName, colorStr and downloadState are kept out of JSON. The two ByLanguage methods use
 * LanguageUtils.getLanguageId() to choose a translated name or cover, falling back to the default
 * field, and instanceCopy() gives a full independent copy including the nested cover.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;
import com.weltetec.xt.util.download.DownloadState;

public class ExpressionBean {

    public int pro;
    public int type;

    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;
    public String displayNameDe;
    public String displayNamePt;
    public String displayNameEs;
    public String displayNameFr;
    public String displayNameRu;
    public String displayNameIt;
    public String displayNameJp;
    public String displayNameKo;

    public int zoomLimit;
    public String modelName;
    public String imageName;
    public String coverName;

    /**
     * Not bound from JSON, so it stays null unless set in code.
     */
    @JsonIgnore
    public String groupName;

    @JsonIgnore
    public String colorStr = "#FFFFFF";

    /**
     * Starts as FAIL until the download state is updated.
     */
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    /**
     * Private, so Jackson binds it through getCover() and setCover() under the name cover.
     */
    private CoverBean cover;

    public CoverBean getCover() {
        return cover;
    }

    public void setCover(CoverBean cover) {
        this.cover = cover;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Ids 2 to 12 each select one translated field, with 3 and 8 sharing displayNameTc. For
        // example id 4 calls orDefault(displayNameDe, displayName). Ids with no case, including 1,
        // return displayName.
        int language = LanguageUtils.getLanguageId();
        switch (language) {
            case 2:
                return StringUtils.orDefault(displayNameCn, displayName);
            case 3:
            case 8:
                return StringUtils.orDefault(displayNameTc, displayName);
            case 4:
                return StringUtils.orDefault(displayNameDe, displayName);
            case 5:
                return StringUtils.orDefault(displayNamePt, displayName);
            case 6:
                return StringUtils.orDefault(displayNameEs, displayName);
            case 9:
                return StringUtils.orDefault(displayNameFr, displayName);
            case 10:
                return StringUtils.orDefault(displayNameRu, displayName);
            case 11:
                return StringUtils.orDefault(displayNameIt, displayName);
            case 12:
                return StringUtils.orDefault(displayNameJp, displayName);
            case 7:
                return StringUtils.orDefault(displayNameKo, displayName);
            default:
                return displayName;
        }
    }

    @JsonIgnore
    public String getCoverNameByLanguage() {
        // Without a cover set every language gets coverName, and no locale is looked up.
        if (cover == null) {
            return coverName;
        }
        int language = LanguageUtils.getLanguageId();
        // Same id mapping as the display name, but read from cover with coverName as the fallback.
        // For id 12 with cover.getJp() null, orDefault receives null and coverName. The en entry
        // is never read here.
        switch (language) {
            case 2:
                return StringUtils.orDefault(cover.getCn(), coverName);
            case 3:
            case 8:
                return StringUtils.orDefault(cover.getTc(), coverName);
            case 4:
                return StringUtils.orDefault(cover.getDe(), coverName);
            case 5:
                return StringUtils.orDefault(cover.getPt(), coverName);
            case 6:
                return StringUtils.orDefault(cover.getEs(), coverName);
            case 9:
                return StringUtils.orDefault(cover.getFr(), coverName);
            case 10:
                return StringUtils.orDefault(cover.getRu(), coverName);
            case 11:
                return StringUtils.orDefault(cover.getIt(), coverName);
            case 12:
                return StringUtils.orDefault(cover.getJp(), coverName);
            case 7:
                return StringUtils.orDefault(cover.getKo(), coverName);
            default:
                return coverName;
        }
    }

    @JsonIgnore
    public ExpressionBean instanceCopy() {
        ExpressionBean instance = new ExpressionBean();

        instance.pro = pro;
        instance.type = type;

        instance.name = name;

        instance.zoomLimit = this.zoomLimit;

        instance.displayName = this.displayName;
        instance.displayNameCn = this.displayNameCn;
        instance.displayNameTc = this.displayNameTc;
        instance.displayNameDe = this.displayNameDe;
        instance.displayNamePt = this.displayNamePt;
        instance.displayNameEs = this.displayNameEs;
        instance.displayNameFr = this.displayNameFr;
        instance.displayNameRu = this.displayNameRu;
        instance.displayNameIt = this.displayNameIt;
        instance.displayNameJp = this.displayNameJp;
        instance.displayNameKo = this.displayNameKo;

        instance.modelName = this.modelName;
        instance.imageName = this.imageName;
        instance.coverName = this.coverName;

        instance.groupName = this.groupName;
        instance.colorStr = this.colorStr;

        instance.cover = cover == null ? null : cover.instanceCopy();
        instance.downloadState = this.downloadState;

        return instance;
    }

    @JsonIgnore
    public boolean proBean() {
        return pro == 1;
    }

    @SuppressWarnings("unused")
    public static class CoverBean {
        private String en;
        private String cn;
        private String jp;
        private String ko;
        private String tc;

        private String de;
        private String pt;
        private String es;
        private String fr;
        private String ru;
        private String it;

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public String getCn() {
            return cn;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public String getTc() {
            return tc;
        }

        public void setTc(String tc) {
            this.tc = tc;
        }

        public String getJp() {
            return jp;
        }

        public void setJp(String jp) {
            this.jp = jp;
        }

        public String getKo() {
            return ko;
        }

        public void setKo(String ko) {
            this.ko = ko;
        }

        public String getDe() {
            return de;
        }

        public void setDe(String de) {
            this.de = de;
        }

        public String getPt() {
            return pt;
        }

        public void setPt(String pt) {
            this.pt = pt;
        }

        public String getEs() {
            return es;
        }

        public void setEs(String es) {
            this.es = es;
        }

        public String getFr() {
            return fr;
        }

        public void setFr(String fr) {
            this.fr = fr;
        }

        public String getRu() {
            return ru;
        }

        public void setRu(String ru) {
            this.ru = ru;
        }

        public String getIt() {
            return it;
        }

        public void setIt(String it) {
            this.it = it;
        }

        /**
         * Copies all eleven strings into a new CoverBean; strings are immutable, so sharing them
         * is enough.
         */
        public CoverBean instanceCopy() {
            CoverBean instance = new CoverBean();

            instance.en = this.en;
            instance.cn = this.cn;
            instance.jp = this.jp;
            instance.ko = this.ko;
            instance.tc = this.tc;
            instance.de = this.de;
            instance.pt = this.pt;
            instance.es = this.es;
            instance.fr = this.fr;
            instance.ru = this.ru;
            instance.it = this.it;

            return instance;
        }
    }
}
