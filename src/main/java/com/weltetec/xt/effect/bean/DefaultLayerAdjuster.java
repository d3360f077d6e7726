/*
 * Layer adjuster with no extra state. Its copy gets the same type and the same adjustParams list
 * object, so list changes show through both.
 */
package com.weltetec.xt.effect.bean;

import java.util.List;

/**
 * 不可调参数，默认
 */
public class DefaultLayerAdjuster extends LayerAdjuster {
    @Deprecated
    public DefaultLayerAdjuster() {
    }

    public DefaultLayerAdjuster(int type) {
        super(type);
    }

    public DefaultLayerAdjuster(int type, List<AdjustParam> adjustParams) {
        super(type, adjustParams);
    }

    @Override
    public LayerAdjuster instanceCopy() {
        return new DefaultLayerAdjuster(type, adjustParams);
    }

}
