package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One variant of an effect. EffectBean drops a parsed flavor whose layers are null.
 */
@SuppressWarnings("all")
public class EffectFlavor {

    public String id;
    public List<EffectLayer> layers;
    public String cover;
    public boolean imageDisable;
    public boolean videoDisable;
    public List<AdjustParam> adjustParamList;
    public boolean peak = false;

    /**
     * Deep-copies layers and adjustParamList through instanceCopy; a null list stays null in the
     * copy.
     */
    @JsonIgnore
    public EffectFlavor instanceCopy() {
        EffectFlavor flavor = new EffectFlavor();
        flavor.id = id;
        flavor.cover = cover;
        if (layers != null) {
            flavor.layers = new ArrayList<>();
            for (EffectLayer layer : layers) {
                flavor.layers.add(layer.instanceCopy());
            }
        }
        if (adjustParamList != null) {
            flavor.adjustParamList = new ArrayList<>();
            for (AdjustParam param : adjustParamList) {
                flavor.adjustParamList.add(param.instanceCopy());
            }
        }
        flavor.imageDisable = imageDisable;
        flavor.videoDisable = videoDisable;
        return flavor;
    }

    /**
     * Landmark type of the first layer whose value is 2 to 7. Any other value, including the
     * default 1, reads as 1.
     */
    @JsonIgnore
    public int usedLandmarkType() {
        if (layers == null) {
            return 1;
        }
        for (EffectLayer layer : layers) {
            if (layer.landmarkType == 2
                    || layer.landmarkType == 3
                    || layer.landmarkType == 4
                    || layer.landmarkType == 5
                    || layer.landmarkType == 6
                    || layer.landmarkType == 7
            ) {
                return layer.landmarkType;
            }
        }
        return 1;
    }

    /**
     * Every layer value from 2 to 7, in layer order, with duplicates kept;
     * EffectBean.usedLandmarkTypes removes them.
     */
    @JsonIgnore
    public List<Integer> usedLandmarkTypes() {
        if (layers == null) {
            return Collections.emptyList();
        }

        List<Integer> types = new ArrayList<>();
        for (EffectLayer layer : layers) {
            int type = layer.landmarkType;
            if (type == 2
                    || type == 3
                    || type == 4
                    || type == 5
                    || type == 6
                    || type == 7
            ) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Only values 4 to 6 count here, a subset of what usedLandmarkTypes reports.
     */
    @JsonIgnore
    public boolean usedSegmentationType() {
        if (layers == null) {
            return false;
        }
        for (EffectLayer layer : layers) {
            int type = layer.landmarkType;

            if (type == 4
                    || type == 5
                    || type == 6
            ) {
                return true;
            }
        }
        return false;
    }
}
