/*
 * Holds the chosen relight preset: its id, pro flag, flavour beans, the preset item, and the gobo
 * size and vertices. The adjust methods pass these fields to RelightPresetAdjuster to push
 * flavours into the item, pull flavours back from it, or place the gobo card. copyTo and
 * instanceCopy clone the arrays and copy each bean and the item.
 */
package com.weltetec.xt.model.image.relight;

import com.weltetec.xt.manager.RelightPresetAdjuster;
import com.weltetec.xt.bean.RelightPresetBean;
import app.util.ListUtils;
import com.weltetec.xt.model.relight3d.preset.RelightPresetItem;
import com.weltetec.xt.model.relight3d.preset.RelightPresetType;

import java.util.ArrayList;
import java.util.List;

public class RelightPresetModel {

    public int presetId = 0;

    public boolean pro = false;

    public List<RelightPresetBean.FlavorsBean> flavorsBeans = new ArrayList<>();

    public RelightPresetItem presetItem;
    public int[] goboSize;
    public float[] goboVert;

    public boolean hasEffect() {
        return presetItem != null && presetItem.contents.hasEffect();
    }

    public boolean hasVipEffect() {
        // Same test as hasEffect, but it also requires the pro flag, so a pro preset with no
        // visible effect is not counted.
        return presetItem != null && presetItem.contents.hasEffect() && pro;
    }

    public RelightPresetModel instanceCopy() {
        RelightPresetModel model = new RelightPresetModel();
        this.copyTo(model);
        return model;
    }

    public void adjustPresetItemByFlavors() {
        RelightPresetAdjuster.applyPresetItem(presetItem, flavorsBeans);
    }

    public void adjustFlavorsByPresetItem() {
        RelightPresetAdjuster.applyFlavors(presetItem, flavorsBeans);
    }

    public void adjustGoboCardItemPosition() {
        RelightPresetAdjuster.applyGoboCardPosition(presetItem, goboSize, goboVert);
    }

    /**
     * Overwrites every field of the target. Null arrays and a null preset item stay null rather
     * than becoming empty.
     */
    public void copyTo(RelightPresetModel model) {
        model.presetId = presetId;
        model.pro = pro;
        model.flavorsBeans = ListUtils.mapCopies(flavorsBeans, RelightPresetBean.FlavorsBean::copy);
        model.goboSize = goboSize == null ? null : goboSize.clone();
        model.goboVert = goboVert == null ? null : goboVert.clone();
        model.presetItem = presetItem == null ? null : presetItem.instanceCopy();
    }

    @RelightPresetType
    public int getPresetType() {
        // Falls back to 0 when no preset item is chosen.
        return presetItem == null ? 0 : presetItem.type;
    }
}
