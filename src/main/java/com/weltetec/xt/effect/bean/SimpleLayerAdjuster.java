/*
 * An adjuster with a single float intensity on top of LayerAdjuster's type and params.
 */
package com.weltetec.xt.effect.bean;

import java.util.List;

/**
 * 简单的一级强度调节
 */
public class SimpleLayerAdjuster extends LayerAdjuster {
    public float intensity = 0;

    @Deprecated
    public SimpleLayerAdjuster() {
    }

    @Override
    public LayerAdjuster instanceCopy() {
        // The super constructor copies adjustParams into a new list, but the AdjustParam objects
        // themselves are shared with this adjuster.
        SimpleLayerAdjuster adjuster = new SimpleLayerAdjuster(type, adjustParams);
        adjuster.intensity = this.intensity;
        return adjuster;
    }

    public SimpleLayerAdjuster(int type) {
        super(type);
    }

    public SimpleLayerAdjuster(int type, List<AdjustParam> adjustParams) {
        super(type, adjustParams);
    }
}
