/*
 * Represents a single sticker: its JSON-loaded names, images, pro flags and blend mode, plus
 * @JsonIgnore fields that hold runtime state such as group, download state, intensity and color.
 * Identity is the sticker name alone, so equals and hashCode let stickers be matched by name in
 * lists and sets. instanceCopy produces a detached bean for editing.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.download.DownloadState;

import app.prefs.DraneTraStore;
import app.util.LanguageUtils;
import app.util.StringUtils;

public class StickerBean {

    public static final int DEFAULT_PROGRESS = 100;

    public int pro;

    /**
     * 国家版本专用pro
     */
    public int developedCountryPro;

    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;
    public String imageName;
    public String coverName;

    // 混合模式
    public int blendMode;

    @JsonIgnore
    public String groupName;

    @JsonIgnore
    public boolean collected;
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;
    @JsonIgnore
    public int intensityPro = DEFAULT_PROGRESS;
    @JsonIgnore
    public String colorStr = "#FFFFFF";

    @JsonIgnore
    public String type;
    @JsonIgnore
    public boolean lastEdit;
    @JsonIgnore
    public LastEditBean lastEditBean;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Id 2 uses displayNameCn, and ids 3 and 8 share displayNameTc, each falling back to
        // displayName through StringUtils.orDefault. Other ids return displayName.
        switch (LanguageUtils.getLanguageId()) {
            case 2: {
                return StringUtils.orDefault(displayNameCn, displayName);
            }
            case 3:
            case 8: {
                return StringUtils.orDefault(displayNameTc, displayName);
            }
            default: {
                return displayName;
            }
        }
    }

    @JsonIgnore
    public StickerBean instanceCopy() {
        StickerBean stickerBean = new StickerBean();
        stickerBean.pro = pro;
        stickerBean.developedCountryPro = developedCountryPro;
        stickerBean.name = name;
        stickerBean.displayName = displayName;
        stickerBean.displayNameCn = displayNameCn;
        stickerBean.displayNameTc = displayNameTc;
        stickerBean.imageName = imageName;
        stickerBean.coverName = coverName;
        stickerBean.groupName = groupName;
        stickerBean.downloadState = downloadState;
        stickerBean.intensityPro = intensityPro;
        stickerBean.blendMode = blendMode;
        stickerBean.type = type;
        return stickerBean;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StickerBean)) {
            return false;
        }
        // Only the name is compared, and TextUtils.equals treats two null names as equal.
        return TextUtils.equals(((StickerBean) o).name, this.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal beans share a hash; a null name
        // hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @JsonIgnore
    public boolean proBean() {
        if (DraneTraStore.isDevelopedCountry()) {
            return developedCountryPro == 1;
        } else {
            return pro == 1;
        }
    }
}
