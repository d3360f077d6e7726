/*
 * Holds adjustment values for an adjust layer, stored by parameter id in a concurrent map. Single
 * values are read and written by id, and a missing id reads as 0. "Strength" treats the whole
 * adjustParams list as one value: setStrength writes it to every id, and getStrength returns the
 * first id in list order that has a value. instanceCopy builds a new map and list, but the
 * AdjustParam objects inside are shared.
 */
package com.weltetec.xt.effect.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可调参数，调整图层的调整参数
 */
public class AdjustLayerAdjuster extends LayerAdjuster {
    public Map<String, Float> parameter = new ConcurrentHashMap<>();

    @Deprecated
    public AdjustLayerAdjuster() {
    }

    public AdjustLayerAdjuster(int type) {
        super(type);
    }

    public AdjustLayerAdjuster(int type, List<AdjustParam> adjustParams) {
        super(type, adjustParams);
    }

    public void setParameter(String adjustId, float value) {
        // ConcurrentHashMap rejects null keys, so a null adjustId throws NullPointerException.
        parameter.put(adjustId, value);
    }

    public float getParameter(String adjustId) {
        Float aParam = parameter.get(adjustId);
        return aParam == null ? 0 : aParam;
    }

    public float getStrength() {
        for (AdjustParam adjustParam : adjustParams) {
            Float aParam = parameter.get(adjustParam.id);
            if (aParam != null) {
                return aParam;
            }
        }
        return 0f;
    }

    public void setStrength(float strength) {
        for (AdjustParam adjustParam : adjustParams) {
            parameter.put(adjustParam.id, strength);
        }
    }

    @Override
    public LayerAdjuster instanceCopy() {
        AdjustLayerAdjuster copy = new AdjustLayerAdjuster(type);
        copy.parameter = new ConcurrentHashMap<>(parameter);
        copy.adjustParams = new ArrayList<>(adjustParams);
        return copy;
    }
}
