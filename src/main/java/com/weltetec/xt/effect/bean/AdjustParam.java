/*
 * Describes one adjustable parameter: its id, icon type, display name, default intensity and
 * min/max range. With Jackson's NON_DEFAULT setting, fields still at their default values are left
 * out when serialized. getRealIconType resolves the NONE icon type into an actual one, and
 * instanceCopy copies every field into a fresh object.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class AdjustParam {

    @Retention(RetentionPolicy.SOURCE)
    public @interface IconType {
        String EFFECT = "effect";
        String FILTER = "filter";
        String NONE = "none";
    }


    public String id;
    public String iconType = IconType.NONE;
    public String displayName;
    public float defIntensity = 1.0f;
    public float min = 0f;
    public float max = 1.0f;

    public AdjustParam() {
    }

    public AdjustParam(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public AdjustParam(String id, String displayName, float defIntensity) {
        this.id = id;
        this.displayName = displayName;
        this.defIntensity = defIntensity;
    }

    /**
     * JsonIgnore keeps this getter-style method from being serialized as a "realIconType"
     * property.
     */
    @JsonIgnore
    public String getRealIconType() {
        // With NONE, an id of "filter" or "effect" doubles as the icon type and any other id falls
        // back to "effect". Example: id "filter" gives "filter", and id "glow" gives "effect". Any
        // type other than NONE is returned as is.
        if (IconType.NONE.equals(iconType)) {
            if (IconType.FILTER.equals(id) || IconType.EFFECT.equals(id)) {
                return id;
            } else {
                return IconType.EFFECT;
            }
        }
        return iconType;
    }

    @JsonIgnore
    public AdjustParam instanceCopy() {
        AdjustParam adjustParam = new AdjustParam();
        adjustParam.id = this.id;
        adjustParam.iconType = this.iconType;
        adjustParam.displayName = this.displayName;
        adjustParam.defIntensity = this.defIntensity;
        adjustParam.min = this.min;
        adjustParam.max = this.max;
        return adjustParam;
    }
}
