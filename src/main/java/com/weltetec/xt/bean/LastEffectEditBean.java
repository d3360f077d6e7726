/*
 * Extends the last-edit record with effect intensities, a flavor id and named adjustment values.
 */
package com.weltetec.xt.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 上一次编辑的参数
 */
public class LastEffectEditBean extends LastEditBean {

    public String flavorId;
    public float morphIntensity = 1f;
    public float lutIntensity = 1f;


    public float materialIntensity = 1f;
    public float strengthIntensity = 1f;
    public Map<String, Float> adjustParameter = new HashMap<>();

    /**
     * Sets version to 1, while a plain LastEditBean starts at 0.
     */
    public LastEffectEditBean() {
        version = 1;
    }


    @Override
    public LastEffectEditBean instanceCopy() {
        LastEffectEditBean result = new LastEffectEditBean();
        result.version = version;
        result.setName(getName());
        result.setParams(getParams());
        result.flavorId = flavorId;
        result.morphIntensity = morphIntensity;
        result.lutIntensity = lutIntensity;
        result.materialIntensity = materialIntensity;
        result.strengthIntensity = strengthIntensity;
        // Each instance owns its own map, and putAll copies the entries into the copy's map. The
        // params array, however, stays shared.
        result.adjustParameter.putAll(adjustParameter);
        return result;
    }
}
