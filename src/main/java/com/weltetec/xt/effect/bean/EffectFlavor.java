/*
 * Holds one variant of an effect: its id, cover, per-media disable flags, ordered layers and
 * adjust parameters. EffectBean's deserializer fills it and drops it when the layers key is
 * missing. EffectBean's landmark and segmentation queries delegate to the scans here, which read
 * each layer's landmarkType.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("all")
public class EffectFlavor {

    public String id;
    /**
     * Ordered as in the JSON; null only when the layers key was absent.
     */
    public List<EffectLayer> layers;
    public String cover;
    public boolean imageDisable;
    public boolean videoDisable;
    public List<AdjustParam> adjustParamList;
    public boolean peak = false;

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

    @JsonIgnore
    public int usedLandmarkType() {
        if (layers == null) {
            return LandmarkType.NONE;
        }
        for (EffectLayer layer : layers) {
            if (layer.landmarkType == LandmarkType.FACE
                    || layer.landmarkType == LandmarkType.BODY
                    || layer.landmarkType == LandmarkType.SEGMENTATION
                    || layer.landmarkType == LandmarkType.COMPOUND_BS
                    || layer.landmarkType == LandmarkType.COMPOUND_FS
                    || layer.landmarkType == LandmarkType.HAIR
            ) {
                return layer.landmarkType;
            }
        }
        return LandmarkType.NONE;
    }

    @JsonIgnore
    public List<Integer> usedLandmarkTypes() {
        if (layers == null) {
            return Collections.emptyList();
        }

        List<Integer> types = new ArrayList<>();
        for (EffectLayer layer : layers) {
            int type = layer.landmarkType;
            if (type == LandmarkType.FACE
                    || type == LandmarkType.BODY
                    || type == LandmarkType.SEGMENTATION
                    || type == LandmarkType.COMPOUND_BS
                    || type == LandmarkType.COMPOUND_FS
                    || type == LandmarkType.HAIR
            ) {
                types.add(type);
            }
        }
        return types;
    }

    @JsonIgnore
    public boolean usedSegmentationType() {
        if (layers == null) {
            return false;
        }
        for (EffectLayer layer : layers) {
            int type = layer.landmarkType;

            if (type == LandmarkType.SEGMENTATION
                    || type == LandmarkType.COMPOUND_BS
                    || type == LandmarkType.COMPOUND_FS
            ) {
                return true;
            }
        }
        return false;
    }
}
