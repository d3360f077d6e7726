/*
 * Holds one background item: JSON-bound names, image and cover names, a pro flag and topY, plus
 * runtime state that JSON ignores, such as download state, intensity, color and last-edit data.
 * getDisplayNameByLanguage() picks a name and instanceCopy() duplicates part of the item.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;
import com.weltetec.xt.util.download.DownloadState;

public class BackgroundBean {
    /**
     * Starting value of intensityPro for new items.
     */
    public static final int DEFAULT_PROGRESS = 80;

    public int pro;
    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;

    public String imageName;
    public String coverName;

    @JsonIgnore
    public String groupName;

    @JsonIgnore
    public boolean isPhoto;

    /**
     * Defaults to 1f when the JSON omits topY.
     */
    public float topY = 1f;

    @JsonIgnore
    public boolean collected;
    @JsonIgnore
    public boolean lastEdit;
    @JsonIgnore
    public LastEditBean lastEditBean;

    /**
     * Starts as FAIL, so a fresh item is treated as not downloaded until its state is updated.
     */
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    @JsonIgnore
    public int intensityPro = DEFAULT_PROGRESS;
    @JsonIgnore
    public String colorStr = "#FFFFFF";

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Only ids 2, 3 and 8 have translated names; id 2 uses displayNameCn, 3 and 8 use
        // displayNameTc, each with displayName as the orDefault fallback. Every other id returns
        // displayName.
        int language = LanguageUtils.getLanguageId();
        switch (language) {
            case 2:
                return StringUtils.orDefault(displayNameCn, displayName);
            case 3:
            case 8:
                return StringUtils.orDefault(displayNameTc, displayName);
            default:
                return displayName;
        }
    }

    @JsonIgnore
    public BackgroundBean instanceCopy() {
        BackgroundBean instance = new BackgroundBean();
        instance.pro = this.pro;
        instance.name = this.name;
        instance.displayName = this.displayName;
        instance.displayNameCn = this.displayNameCn;
        instance.displayNameTc = this.displayNameTc;

        instance.imageName = this.imageName;
        instance.coverName = this.coverName;
        instance.groupName = this.groupName;

        instance.downloadState = this.downloadState;
        instance.intensityPro = this.intensityPro;

        return instance;
    }

    @JsonIgnore
    public boolean proBean() {
        return pro == 1;
    }
}
