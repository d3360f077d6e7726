/*
 * Describes one filter parsed from JSON, plus runtime UI state in @JsonIgnore fields that the
 * mapper neither reads nor writes. Localized getters pick a display or cover name from the current
 * language id. isAdjust and proBean derive flags from stored numbers. instanceCopy builds a
 * detached FilterBean for editing.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.weltetec.xt.util.download.DownloadState;

import app.config.NoOpStubs;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON property "class" selects the concrete type: "CompositeFilterBean" builds that subclass.
 * When the property is absent, a plain FilterBean is built.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, defaultImpl = FilterBean.class, property = "class")
@JsonSubTypes(
        value = {
                @JsonSubTypes.Type(name = "CompositeFilterBean", value = CompositeFilterBean.class),
        }
)
public class FilterBean {

    public int pro;
    public int developedCountryPro;

    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;
    public String lutName;
    public String imageName;
    public List<CameraPatternBean> cameraPatternBeans;
    public int blendMode;
    public String coverName;
    public String coverNameCn;
    public float max;

    public static final String MODE_ORIGINAL = "Original";

    // Initial intensityPro and the baseline that isAdjust compares against.
    public static final int DEFAULT_PROGRESS = 80;

    public LocalizedText description;

    // The fields below are runtime state set by app code. groupName is what isHotPackageBean
    // tests.
    @JsonIgnore
    public String groupName;
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;
    @JsonIgnore
    public int intensityPro = DEFAULT_PROGRESS;
    @JsonIgnore
    public String colorStr = "#FFFFFF";
    @JsonIgnore
    public boolean collected;
    @JsonIgnore
    public boolean lastEdit;
    @JsonIgnore
    public LastEditBean lastEditBean;


    // Ids 2, 3, 7, 8 and 12 all read coverNameCn, with coverName as the default. Every other id
    // returns coverName.
    @JsonIgnore
    public String getCoverNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
            case 7:
            case 12:
            case 3:
            case 8:
                return StringUtils.orDefault(coverNameCn, coverName);
            default:
                return coverName;
        }
    }

    // Returns an empty string, never null, when description is missing.
    @JsonIgnore
    public String getDescriptionStr() {
        return description == null ? "" : description.getShowText();
    }

    // Id 2 reads displayNameCn. Ids 3 and 8 read displayNameTc. All other ids return displayName.
    @JsonIgnore
    public String getDisplayNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(displayNameCn, displayName);
            case 8:
            case 3:
                return StringUtils.orDefault(displayNameTc, displayName);
            default:
                return displayName;
        }
    }

    // True only when intensityPro is neither the default nor zero. Examples: 50 gives true, 80
    // gives false, 0 gives false.
    @JsonIgnore
    public boolean isAdjust() {
        return !(Math.abs(intensityPro - DEFAULT_PROGRESS) <= 0.00001f) && !(Math.abs(intensityPro - 0f) <= 0.00001f);
    }

    @JsonIgnore
    public boolean isHotPackageBean() {
        return "Hot".equals(groupName);
    }

    // NoOpStubs.returnFalse() decides which flag is read. Only the value 1 counts, so 0, 2 or -1 are
    // all non-pro.
    @JsonIgnore
    public boolean proBean() {
        if (NoOpStubs.returnFalse()) {
            return developedCountryPro == 1;
        }
        return pro == 1;
    }

    // Nested LastEditBean and LocalizedText objects are copied through their own instanceCopy. The
    // result is always a plain FilterBean.
    @JsonIgnore
    public FilterBean instanceCopy() {
        FilterBean result = new FilterBean();
        result.pro = pro;
        result.developedCountryPro = developedCountryPro;
        result.name = name;
        result.displayName = displayName;
        result.displayNameCn = displayNameCn;
        result.displayNameTc = displayNameTc;
        result.lutName = lutName;
        result.coverName = coverName;
        result.coverNameCn = coverNameCn;
        result.groupName = groupName;
        result.downloadState = downloadState;
        result.intensityPro = intensityPro;
        result.collected = collected;
        result.lastEdit = lastEdit;
        result.blendMode = blendMode;
        result.imageName = imageName;
        result.max = max;
        result.lastEditBean = lastEditBean == null ? null : lastEditBean.instanceCopy();
        result.description = description == null ? null : description.instanceCopy();

        // A null list stays null and an empty list becomes a new empty list. Null entries are
        // dropped, so the copy may be shorter than the source.
        if (cameraPatternBeans != null) {
            result.cameraPatternBeans = new ArrayList<>();
            for (CameraPatternBean bean : cameraPatternBeans) {
                if (bean == null) {
                    continue;
                }

                result.cameraPatternBeans.add(bean.instanceCopy());
            }
        }

        return result;
    }
}
