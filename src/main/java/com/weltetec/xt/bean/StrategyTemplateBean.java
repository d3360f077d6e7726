/*
 * Describes one strategy template by name, path, icon, placeholder, feature id, a free-form panel
 * map, a video flag and an int type.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public class StrategyTemplateBean {
    public String name;
    public String path;
    public String icon;
    public String placeholder;

    public int featureId;
    public Map<String, Object> panelMap;

    @JsonIgnore
    public static final int TYPE_IMAGE = 1;
    @JsonIgnore
    public static final int TYPE_VIDEO = 2;

    public boolean isVideo;
    public int type;

    /**
     * TYPE_PRESET and TYPE_MANUAL use the values 1 and 2, the same as TYPE_IMAGE and TYPE_VIDEO.
     */
    @JsonIgnore
    public static final int TYPE_ALL = 3;
    @JsonIgnore
    public static final int TYPE_MANUAL = 2;
    @JsonIgnore
    public static final int TYPE_PRESET = 1;

}
