/*
 * Describes one bangs item read from JSON: a pro flag, internal, image and cover names,
 * per-language display names, and a CoverBean of per-language cover names. Fields marked
 * @JsonIgnore (group name, download state, intensity, color) are never bound from JSON and keep
 * their initializers until code sets them. instanceCopy builds a new bean with its own CoverBean,
 * and the two language getters read the language id on each call to choose a display name or a
 * cover name.
 */
package com.weltetec.xt.bean.bangs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;
import com.weltetec.xt.util.download.DownloadState;

public class BangsBean {
    /**
     * Initial intensityPro; since Jackson skips that field, every bean read from JSON starts at
     * this value.
     */
    public static final int DEFAULT_PROGRESS = 80;
    /**
     * proBean treats only 1 as pro; 0, 2 or any other value reads as not pro.
     */
    public int pro;
    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;
    public String imageName;
    public String coverName;
    public String displayNameKo;
    public String displayNameDe;
    public String displayNamePt;
    public String displayNameEs;
    public String displayNameFr;
    public String displayNameRu;
    public String displayNameIt;
    public String displayNameJp;

    public boolean origin;
    public int type;

    @JsonIgnore
    public String groupName;
    /**
     * Starts as FAIL for every bean, including ones built from JSON, because Jackson skips this
     * field.
     */
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    /**
     * Private with a getter and setter, so Jackson binds it through setCover. instanceCopy and
     * getCoverNameByLanguage dereference it, so both require a non-null cover.
     */
    private CoverBean cover;

    @JsonIgnore
    public int intensityPro = DEFAULT_PROGRESS;
    /**
     * Hex color string that starts as white.
     */
    @JsonIgnore
    public String colorStr = "#FFFFFF";

    public CoverBean getCover() {
        return cover;
    }

    public void setCover(CoverBean cover) {
        this.cover = cover;
    }

    @JsonIgnore
    public boolean proBean() {
        return pro == 1;
    }

    @JsonIgnore
    public BangsBean instanceCopy() {
        // Only the fields assigned below are carried over; every other field of the copy keeps its
        // initializer or Java default, so colorStr in a copy is always white.
        BangsBean temp = new BangsBean();

        temp.pro = pro;
        temp.name = name;
        temp.displayName = displayName;
        temp.displayNameCn = displayNameCn;
        temp.displayNameTc = displayNameTc;
        temp.imageName = imageName;
        temp.coverName = coverName;
        temp.groupName = groupName;
        temp.downloadState = downloadState;
        temp.intensityPro = intensityPro;

        // The copy gets its own CoverBean from CoverBean.instanceCopy, so setting the copy's cover
        // fields leaves the source untouched; a null cover throws NullPointerException here.
        temp.setCover(getCover().instanceCopy());
        return temp;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Ids 2 to 12 each pick one display-name variant and pass it with displayName as the
        // second argument to StringUtils.orDefault; 3 and 8 share displayNameTc, and any other id
        // returns displayName directly. Example: id 7 passes displayNameKo.
        switch (LanguageUtils.getLanguageId()) {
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
            case 7:
                return StringUtils.orDefault(displayNameKo, displayName);
            case 9:
                return StringUtils.orDefault(displayNameFr, displayName);
            case 10:
                return StringUtils.orDefault(displayNameRu, displayName);
            case 11:
                return StringUtils.orDefault(displayNameIt, displayName);
            case 12:
                return StringUtils.orDefault(displayNameJp, displayName);
            default:
                return displayName;
        }
    }

    @JsonIgnore
    public String getCoverNameByLanguage() {
        // Uses the same id mapping but reads the variant from cover and passes coverName as the
        // second argument; cover.en is not read here.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(cover.cn, coverName);
            case 3:
            case 8:
                return StringUtils.orDefault(cover.tc, coverName);
            case 4:
                return StringUtils.orDefault(cover.de, coverName);
            case 5:
                return StringUtils.orDefault(cover.pt, coverName);
            case 6:
                return StringUtils.orDefault(cover.es, coverName);
            case 7:
                return StringUtils.orDefault(cover.ko, coverName);
            case 9:
                return StringUtils.orDefault(cover.fr, coverName);
            case 10:
                return StringUtils.orDefault(cover.ru, coverName);
            case 11:
                return StringUtils.orDefault(cover.it, coverName);
            case 12:
                return StringUtils.orDefault(cover.jp, coverName);
            default:
                return coverName;
        }
    }


    /**
     * Per-language cover names. The enclosing BangsBean reads the private fields directly, which
     * Java allows for a nested class, while Jackson binds them through the public getters and
     * setters.
     */
    public static class CoverBean {

        private String en;
        private String cn;
        private String ko;
        private String tc;
        private String jp;
        private String de;
        private String pt;
        private String es;
        private String fr;
        private String ru;
        private String it;

        public String getCn() {
            return cn;
        }

        public String getDe() {
            return de;
        }

        public String getEn() {
            return en;
        }

        public String getEs() {
            return es;
        }

        public String getFr() {
            return fr;
        }

        public String getIt() {
            return it;
        }

        public String getJp() {
            return jp;
        }

        public String getKo() {
            return ko;
        }

        public String getPt() {
            return pt;
        }

        public String getRu() {
            return ru;
        }

        public String getTc() {
            return tc;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public void setDe(String de) {
            this.de = de;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public void setEs(String es) {
            this.es = es;
        }

        public void setFr(String fr) {
            this.fr = fr;
        }

        public void setIt(String it) {
            this.it = it;
        }

        public void setJp(String jp) {
            this.jp = jp;
        }

        public void setKo(String ko) {
            this.ko = ko;
        }

        public void setPt(String pt) {
            this.pt = pt;
        }

        public void setRu(String ru) {
            this.ru = ru;
        }

        public void setTc(String tc) {
            this.tc = tc;
        }

        /**
         * Copies all eleven language strings into a new CoverBean; Strings are immutable, so
         * sharing the references keeps the two covers independent.
         */
        @JsonIgnore
        public CoverBean instanceCopy() {
            CoverBean temp = new CoverBean();
            temp.en = en;
            temp.cn = cn;
            temp.jp = jp;
            temp.ko = ko;
            temp.tc = tc;
            temp.de = de;
            temp.pt = pt;
            temp.es = es;
            temp.fr = fr;
            temp.ru = ru;
            temp.it = it;
            return temp;
        }
    }
}
