/*
 * Base for adjusters that carry an int type and their own list of AdjustParam, with each subclass
 * supplying instanceCopy.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public abstract class LayerAdjuster {
    public int type;
    public List<AdjustParam> adjustParams = new ArrayList<>();

    @Deprecated
    public LayerAdjuster() {
    }

    public LayerAdjuster(int type) {
        this.type = type;
    }

    public LayerAdjuster(int type, List<AdjustParam> adjustParams) {
        this.type = type;
        // Copies the entries into this adjuster's own list, so later changes to the caller's list
        // don't show here; null leaves the list empty.
        if (adjustParams != null) {
            this.adjustParams.addAll(adjustParams);
        }
    }

    @JsonIgnore
    public abstract LayerAdjuster instanceCopy();

}
