/*
 * Describes one relight preset: its id, internal and per-language display names, pro and
 * face-detection flags, thumbnail and resource locations, a version code, adjustable flavors and a
 * RelightPresetItem. Private fields are reached through getter and setter pairs. Runtime-only
 * state (divider, downloadState, coverLoaded) is marked @JsonIgnore so Jackson skips it.
 * getDisplayNameByLanguage picks a name for LanguageUtils.getLanguageId() on each call, while
 * getPresetType and isHot derive values from presetItem and presetId.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.model.relight3d.preset.RelightPresetItem;
import com.weltetec.xt.model.relight3d.preset.RelightPresetType;
import app.util.LanguageUtils;
import app.util.StringUtils;
import com.weltetec.xt.util.download.DownloadState;

import java.util.ArrayList;
import java.util.List;

public class RelightPresetBean {

    /**
     * Ids above 100000 count as hot in isHot.
     */
    private int presetId;//id
    private String name;//名字
    private String displayName;

    /**
     * Per-language copies of displayName. getDisplayNameByLanguage passes each one, with
     * displayName, to StringUtils.orDefault.
     */
    private String displayNameCn;
    private String displayNameTc;
    private String displayNameDe;
    private String displayNameEs;
    private String displayNameFr;
    private String displayNameIt;
    private String displayNameJp;
    private String displayNameKo;
    private String displayNamePt;
    private String displayNameRu;

    private boolean faceDetect;//是否需要人脸检测
    private boolean pro;//是否是pro
    private boolean projector;
    private String thumbnail;//缩略图 src地址
    private String resource;//资源地址
    private int versionCode;
    /**
     * Starts as an empty list, but setFlavors stores whatever it gets, null included. getFlavors
     * returns this same list, so edits made through it change the bean.
     */
    private List<FlavorsBean> flavors = new ArrayList<>();

    /**
     * When this is null, getPresetType reports 0.
     */
    private RelightPresetItem presetItem;//预设构造体

    @JsonIgnore
    private boolean divider;//是否是分割线
    /**
     * downloadState starts at FAIL and coverLoaded at false until code updates them; Jackson
     * neither reads nor writes either one.
     */
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;
    @JsonIgnore
    public boolean coverLoaded;

    /**
     * 当前版本所用预设code
     */
    public static final int CURRENT_VERSION_CODE = 147;

    /**
     * One adjustable setting of the preset. min and max default to 0 and 1, and setProgress stores
     * its value without clamping it to that range.
     */
    public static class FlavorsBean {
        private int editType;
        private float progress;
        private float max = 1.0f;
        private float min = 0.0f;
        private boolean pro;

        public int getEditType() {
            return editType;
        }

        public float getProgress() {
            return progress;
        }

        public float getMax() {
            return max;
        }

        public float getMin() {
            return min;
        }

        public boolean isPro() {
            return pro;
        }

        public void setEditType(int editType) {
            this.editType = editType;
        }

        public void setMax(float max) {
            this.max = max;
        }

        public void setMin(float min) {
            this.min = min;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public void setPro(boolean pro) {
            this.pro = pro;
        }

        /**
         * 拷贝 FlavorsBean
         */
        public FlavorsBean copy() {
            // All five fields are primitives, so the copy shares nothing with the original. To
            // duplicate a flavors list, copy each element.
            FlavorsBean item = new FlavorsBean();
            item.setEditType(this.editType);
            item.setProgress(this.progress);
            item.setMax(this.max);
            item.setMin(this.min);
            item.setPro(this.pro);
            return item;
        }

    }

    public int getPresetId() {
        return presetId;
    }

    public void setPresetId(int presetId) {
        this.presetId = presetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFaceDetect() {
        return faceDetect;
    }

    public void setFaceDetect(boolean faceDetect) {
        this.faceDetect = faceDetect;
    }

    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<FlavorsBean> getFlavors() {
        return flavors;
    }

    public void setFlavors(List<FlavorsBean> flavors) {
        this.flavors = flavors;
    }

    /**
     * Returns displayName as stored; use getDisplayNameByLanguage for the localized name.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(this.displayNameCn, this.displayName);
            case 3:
            case 8:
                return StringUtils.orDefault(this.displayNameTc, this.displayName);
            case 4:
                return StringUtils.orDefault(this.displayNameDe, this.displayName);
            case 5:
                return StringUtils.orDefault(this.displayNamePt, this.displayName);
            case 6:
                return StringUtils.orDefault(this.displayNameEs, this.displayName);
            case 7:
                return StringUtils.orDefault(this.displayNameKo, this.displayName);
            case 9:
                return StringUtils.orDefault(this.displayNameFr, this.displayName);
            case 10:
                return StringUtils.orDefault(this.displayNameRu, this.displayName);
            case 11:
                return StringUtils.orDefault(this.displayNameIt, this.displayName);
            case 12:
                return StringUtils.orDefault(this.displayNameJp, this.displayName);
            // Other ids, 1 included, return displayName unchanged.
            default:
                return this.displayName;
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Reads type from presetItem and returns 0 when presetItem is null; the value is annotated as
     * a RelightPresetType.
     */
    @RelightPresetType
    public int getPresetType() {
        return presetItem != null ? presetItem.type : 0;
    }

    public RelightPresetItem getPresetItem() {
        return presetItem;
    }

    public void setPresetItem(RelightPresetItem presetItem) {
        this.presetItem = presetItem;
    }

    public boolean isDivider() {
        return divider;
    }

    public void setDivider(boolean divider) {
        this.divider = divider;
    }

    /**
     * Raw per-language getters and setters that let Jackson and callers reach the private copies.
     * They return stored values with no fallback.
     */
    public String getDisplayNameCn() {
        return this.displayNameCn;
    }

    public void setDisplayNameCn(String displayNameCn) {
        this.displayNameCn = displayNameCn;
    }

    public String getDisplayNameTc() {
        return this.displayNameTc;
    }

    public void setDisplayNameTc(String displayNameTc) {
        this.displayNameTc = displayNameTc;
    }

    public String getDisplayNameDe() {
        return this.displayNameDe;
    }

    public void setDisplayNameDe(String displayNameDe) {
        this.displayNameDe = displayNameDe;
    }

    public String getDisplayNameEs() {
        return this.displayNameEs;
    }

    public void setDisplayNameEs(String displayNameEs) {
        this.displayNameEs = displayNameEs;
    }

    public String getDisplayNameFr() {
        return this.displayNameFr;
    }

    public void setDisplayNameFr(String displayNameFr) {
        this.displayNameFr = displayNameFr;
    }

    public String getDisplayNameIt() {
        return this.displayNameIt;
    }

    public void setDisplayNameIt(String displayNameIt) {
        this.displayNameIt = displayNameIt;
    }

    public String getDisplayNameJp() {
        return this.displayNameJp;
    }

    public void setDisplayNameJp(String displayNameJp) {
        this.displayNameJp = displayNameJp;
    }

    public String getDisplayNameKo() {
        return this.displayNameKo;
    }

    public void setDisplayNameKo(String displayNameKo) {
        this.displayNameKo = displayNameKo;
    }

    public String getDisplayNamePt() {
        return this.displayNamePt;
    }

    public void setDisplayNamePt(String displayNamePt) {
        this.displayNamePt = displayNamePt;
    }

    public String getDisplayNameRu() {
        return this.displayNameRu;
    }

    public void setDisplayNameRu(String displayNameRu) {
        this.displayNameRu = displayNameRu;
    }

    public boolean isProjector() {
        return this.projector;
    }

    public void setProjector(boolean projector) {
        this.projector = projector;
    }

    /**
     * The preset's own version number, separate from the CURRENT_VERSION_CODE constant.
     */
    public int getVersionCode() {
        return this.versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * The comparison is strict: presetId 100000 is not hot, but 100001 is.
     */
    public boolean isHot() {
        return presetId > 100000;
    }
}
