/*
 * Holds one tutorial entry for Jackson mapping: a tag, an "only" media filter, localized title,
 * name and content, keywords, and a download state kept out of JSON. The ByLanguage getters return
 * each LocalizedText's display string, or an empty string when that text is absent.
 */
package com.weltetec.xt.bean.tutorial;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.bean.LocalizedText;
import com.weltetec.xt.util.download.DownloadState;

import java.util.ArrayList;
import java.util.List;

public class TutorialBean {

    @JsonIgnore
    private static final String ONLY_IMAGE = "image";
    @JsonIgnore
    private static final String ONLY_VIDEO = "video";
    public String tag;
    public String only;
    public LocalizedText title;
    public LocalizedText name;
    public LocalizedText content;
    public List<String> keywords = new ArrayList<>();

    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    public String getTag() {
        return tag;
    }

    public String getOnly() {
        return only;
    }

    public void setOnly(String only) {
        this.only = only;
    }

    @JsonIgnore
    public String getTitleByLanguage() {
        return null == title ? "" : title.getShowText();
    }

    public String getNameByLanguage() {
        return null == name ? "" : name.getShowText();
    }

    @JsonIgnore
    public String getContentByLanguage() {
        return null == content ? "" : content.getShowText();
    }

    public List<String> getKeywords() {
        return keywords;
    }

    @JsonIgnore
    public boolean onlyImage() {
        // Calling equals on the constant makes a null only give false instead of throwing.
        return ONLY_IMAGE.equals(getOnly());
    }

    @JsonIgnore
    public boolean onlyVideo() {
        return ONLY_VIDEO.equals(getOnly());
    }
}
