/*
 * Describes one magic or style preset: its names in two languages, its pro flags, and the reshape,
 * beauty, stereo, filter, cosmetic and skin settings it applies with their intensities.
 * instanceCopy copies strings and numbers directly and copies each non-null nested settings object
 * through that object's own instanceCopy; groupName is not carried over. The other methods answer
 * questions about the preset: whether it is the none entry, whether it counts as pro, which
 * display and cover name to show for the current language, which media it supports, and whether
 * its filter and makeup assets are ready.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupShrinkBean;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundFaceInfo;
import com.weltetec.xt.model.image.RoundStereoInfo;
import com.weltetec.xt.util.download.DownloadState;

import app.config.CosmeticResources;
import app.config.FilterResources;
import app.config.NoOpStubs;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 魔法、风格bean
 */
public class FaceMagicBean {
    public static int TYPE_NONE = 0;
    public static int TYPE_NORMAL = 1;

    public int pro;//1 pro , 0 normal
    public int developedCountryPro; //1 pro , 0 normal
    public String name;//名字
    public String displayName;//展示名字-英文
    public String displayNameCn;//展示名字-中文
    public String coverName;//封面名字
    public String coverNameCn;//封面名字-中文
    @JsonIgnore
    public String groupName;

    //调色基本
    public RoundFaceInfo.PersonFace faceReshape;
    public RoundBeautyInfo.PersonBeauty faceBeauty;
    public RoundStereoInfo.PersonStereo faceStereo;
    public FilterBean filterBean;
    public RoundCosmeticInfo cosmeticInfo;

    //调色强度
    public float filterLutIntensity;
    public float filterImageIntensity;

    public MakeupShrinkBean shrinkBean;
    //人像美肤
    public FaceMagicSkinBean skinBean;

    //风格的美肤
    public SkinToneBean skinToneBean;

    /**
     * A new bean is normal; only an explicit TYPE_NONE makes isNoneBean true.
     */
    public int type = TYPE_NORMAL;

    //不给json创建
    @JsonIgnore
    public String colorStr;

    /**
     * Default intensities, kept until a parsed value or a caller replaces them; instanceCopy
     * carries all five over.
     */
    public float beautifyIntensity = 0.80f;
    public float retouchIntensity = 0.80f;

    public float skinIntensity = 0.80f;
    public float makeupIntensity = 0.6f;
    public float filterIntensity = 1f;


    /**
     * TYPE_ALL (0) is the default and counts as both image and video in supportImage and
     * supportVideo.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public int supportType = TYPE_ALL;


    /**
     * Returns a new bean whose nested objects are fresh copies, so edits to them do not reach this
     * preset; a null nested field stays null.
     */
    @JsonIgnore
    public FaceMagicBean instanceCopy() {
        FaceMagicBean faceMagicBean = new FaceMagicBean();
        faceMagicBean.pro = this.pro;
        faceMagicBean.developedCountryPro = this.developedCountryPro;
        faceMagicBean.name = this.name;
        faceMagicBean.displayName = this.displayName;
        faceMagicBean.displayNameCn = this.displayNameCn;
        faceMagicBean.coverName = this.coverName;
        faceMagicBean.coverNameCn = this.coverNameCn;
        faceMagicBean.colorStr = this.colorStr;
        faceMagicBean.type = this.type;
        faceMagicBean.supportType = this.supportType;

        faceMagicBean.skinToneBean = this.skinToneBean == null ? null : this.skinToneBean.instanceCopy();

        faceMagicBean.faceReshape = this.faceReshape == null ? null : this.faceReshape.instanceCopy();
        faceMagicBean.faceBeauty = this.faceBeauty == null ? null : this.faceBeauty.instanceCopy();
        faceMagicBean.faceStereo = this.faceStereo == null ? null : this.faceStereo.instanceCopy();
        faceMagicBean.filterBean = this.filterBean == null ? null : this.filterBean.instanceCopy();
        faceMagicBean.cosmeticInfo = this.cosmeticInfo == null ? null : this.cosmeticInfo.instanceCopy();

        faceMagicBean.filterLutIntensity = this.filterLutIntensity;
        faceMagicBean.filterImageIntensity = this.filterImageIntensity;

        faceMagicBean.shrinkBean = this.shrinkBean == null ? null : this.shrinkBean.instanceCopy();
        faceMagicBean.skinBean = this.skinBean == null ? null : this.skinBean.instanceCopy();

        faceMagicBean.beautifyIntensity = this.beautifyIntensity;
        faceMagicBean.retouchIntensity = this.retouchIntensity;
        faceMagicBean.skinIntensity = this.skinIntensity;
        faceMagicBean.makeupIntensity = this.makeupIntensity;
        faceMagicBean.filterIntensity = this.filterIntensity;

        return faceMagicBean;
    }

    public boolean isNoneBean() {
        return this.type == TYPE_NONE;
    }

    @JsonIgnore
    public boolean proBean() {
        // When this check holds, developedCountryPro decides; otherwise pro does. Either flag
        // counts only when it equals 1, so 0 or any other value means free.
        if (NoOpStubs.returnFalse()) {
            return this.developedCountryPro == 1;
        }
        return this.pro == 1;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Only language id 2 goes through displayNameCn, with displayName passed to orDefault as
        // the alternative. Every other id returns displayName as it is, even when it is null.
        int languageId = LanguageUtils.getLanguageId();
        if (languageId == 2) {
            return StringUtils.orDefault(displayNameCn, displayName);
        }
        return displayName;
    }

    @JsonIgnore
    public String getCoverNameByLanguage() {
        int languageId = LanguageUtils.getLanguageId();
        // Five ids (2, 3, 7, 8, 12) use coverNameCn with coverName as the alternative, a wider set
        // than getDisplayNameByLanguage uses.
        if (languageId == 2 || languageId == 3 || languageId == 7 || languageId == 8 || languageId == 12) {
            return StringUtils.orDefault(coverNameCn, coverName);
        }
        return coverName;
    }

    public boolean supportImage() {
        return supportType == TYPE_ALL || supportType == TYPE_IMAGE;
    }

    public boolean supportVideo() {
        return supportType == TYPE_ALL || supportType == TYPE_VIDEO;
    }

    @JsonIgnore
    public DownloadState getAssetsDownloadState() {
        // Starts as SUCCESS, so a preset with no filter and no cosmetic info reports ready.
        DownloadState state = DownloadState.SUCCESS;


        FilterBean item = this.filterBean;
        if (item != null) {
            // Refreshes the filter's state before reading it. That state becomes the fallback
            // result, but the makeup scan below still runs. For example, a filter in FAIL with all
            // makeups ready returns FAIL, while a filter in SUCCESS with one makeup in ING returns
            // ING.
            FilterResources.refreshDownloadState(item);
            state = item.downloadState;
        }

        RoundCosmeticInfo cosmeticInfo = this.cosmeticInfo;
        if (cosmeticInfo != null) {
            Map<Integer, List<RoundCosmeticInfo.MakeupInfo>> make = cosmeticInfo.getMakeupMapInfos();
            if (make != null) {
                for (Map.Entry<Integer, List<RoundCosmeticInfo.MakeupInfo>> entry : make.entrySet()) {
                    if (entry == null) {
                        continue;
                    }
                    List<RoundCosmeticInfo.MakeupInfo> value = entry.getValue();
                    if (value != null) {
                        for (RoundCosmeticInfo.MakeupInfo makeupInfo : value) {
                            // The labeled block lets break skip a null entry, the same as continue
                            // here.
                            makeupInfo:
                            {
                                if (makeupInfo == null) {
                                    break makeupInfo;
                                }
                                MakeupBean makeupBean = makeupInfo.makeupBean;
                                if (makeupBean != null) {
                                    DownloadState localState = CosmeticResources.getBeanDownloadState(makeupBean);
                                    // The first makeup found in FAIL or ING ends the method with
                                    // that state. If both occur, the map's iteration order decides
                                    // which one is returned.
                                    if (localState == DownloadState.FAIL) {
                                        return DownloadState.FAIL;
                                    } else if (localState == DownloadState.ING) {
                                        return DownloadState.ING;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no makeup is failing or downloading. It returns the filter's state, or
        // SUCCESS when there is no filter.
        return state;

    }
}
