/*
 * Preset relight state: the preset id, its flavor slider values, a RelightPresetItem with the
 * light content, and gobo size and vertex data. The adjust methods pass these to
 * RelightItemAdjuster to sync the item and the flavors or to place the gobo card. copyTo writes
 * every field into another model.
 */
package com.weltetec.xt.model.video.relight;

import com.weltetec.xt.helper.RelightItemAdjuster;
import com.weltetec.xt.bean.RelightPresetBean;
import com.weltetec.xt.manager.relight.RelightPresetManager;
import app.util.GeometryUtil;
import app.util.ListUtils;
import com.weltetec.xt.model.relight3d.preset.RelightPresetItem;
import com.weltetec.xt.model.relight3d.preset.RelightPresetType;

import java.util.ArrayList;
import java.util.List;

public class RelightPresetModel {
    public int presetId = 0;
    public boolean pro = false;

    // 预设数值
    public List<RelightPresetBean.FlavorsBean> flavorsBeans = new ArrayList<>();
    public RelightPresetItem presetItem;

    public int[] goboSize; // 用于校准泛光卡位置
    public float[] goboVert;

    public RelightPresetModel() {
    }

    public boolean hasEffect() {
        // A missing item counts as no effect.
        return presetItem != null && presetItem.contents.hasEffect();
    }

    /**
     * Compares the current flavor progress with the preset bean's stored flavors, index by index,
     * and returns true at the first difference. An unknown presetId or a different flavor count
     * gives false. For example, bean progress [0.5, 0.3] against current [0.5, 0.7] differs at
     * index 1, so the result is true.
     */
    public boolean adjustEffect() {
        RelightPresetBean bean = RelightPresetManager.getBean(presetId);
        if (bean == null) {
            return false;
        }
        if (bean.getFlavors().size() == flavorsBeans.size()) {
            for (int i = 0; i < bean.getFlavors().size(); i++) {
                if (!GeometryUtil.isEqual(bean.getFlavors().get(i).getProgress(), flavorsBeans.get(i).getProgress())) {
                    return true;
                }
            }
        }
        return false;
    }

    @RelightPresetType
    public int getPresetType() {
        // Gives 0 when no item is loaded.
        return presetItem != null ? presetItem.type : 0;
    }

    public RelightPresetModel instanceCopy() {
        RelightPresetModel model = new RelightPresetModel();
        copyTo(model);
        return model;
    }

    /**
     * Fills an existing model: flavors go through FlavorsBean::copy one by one, the arrays are
     * cloned, and the item uses its own instanceCopy. Null arrays and a null item stay null.
     */
    public void copyTo(RelightPresetModel model) {
        model.presetId = presetId;
        model.pro = pro;
        model.flavorsBeans = ListUtils.copyList(flavorsBeans, RelightPresetBean.FlavorsBean::copy);

        model.goboSize = goboSize != null ? goboSize.clone() : null;
        model.goboVert = goboVert != null ? goboVert.clone() : null;

        model.presetItem = presetItem != null ? presetItem.instanceCopy() : null;
    }

    public void adjustGoboCardItemPosition() {
        RelightItemAdjuster.updateGoboPosition(presetItem, goboSize, goboVert);
    }

    public void adjustFlavorsByPresetItem() {
        RelightItemAdjuster.updateFlavorsByItem(presetItem, flavorsBeans);
    }

    public void adjustPresetItemByFlavors() {
        RelightItemAdjuster.updateItemByFlavors(presetItem, flavorsBeans);
    }
}
