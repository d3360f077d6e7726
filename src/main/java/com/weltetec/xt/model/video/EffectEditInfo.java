/*
 * Records a chosen effect, the id of its selected flavor, and layer adjusters for one target. The
 * layer getters find the flavor whose id equals flavorId and return all of its layers, only the
 * peak ones, or only the non-peak ones. Each returns null when no bean or flavor id is set or no
 * flavor matches.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;

import java.util.ArrayList;
import java.util.List;

public class EffectEditInfo extends BaseEditInfo {
    public EffectBean effectBean;
    public String flavorId;
    /**
     * The adjusters are copies whenever they arrive through updateAdjusters, but addAdjuster
     * stores the caller's object as given.
     */
    public final List<LayerAdjuster> adjusters = new ArrayList<>(6);

    public void addAdjuster(LayerAdjuster adjuster) {
        // A null adjuster is ignored, so the list never holds null.
        if (adjuster != null) this.adjusters.add(adjuster);
    }

    // query
    public LayerAdjuster getAdjusterByType(int adjusterType) {
        for (LayerAdjuster adjuster : adjusters) {
            // Returns the first adjuster of the type, or null if none has it.
            if (adjuster.type == adjusterType) {
                return adjuster;
            }
        }
        return null;
    }

    public List<EffectLayer> getCommonEffectLayers() {
        if (effectBean == null || flavorId == null) return null;
        for (EffectFlavor flavor : effectBean.flavors) {
            if (flavorId.equals(flavor.id)) {
                // A matching flavor with no layers, or a flavor that is peak as a whole, is
                // skipped and the search goes on. Null layers and peak layers are left out of the
                // result.
                if (flavor.layers == null || flavor.peak) continue;
                List<EffectLayer> layers = new ArrayList<>();
                for (EffectLayer layer : flavor.layers) {
                    if (layer == null) continue;
                    if (!layer.peak) layers.add(layer);
                }
                return layers;
            }
        }
        return null;
    }

    public List<EffectLayer> getEffectLayers() {
        if (effectBean == null || flavorId == null) return null;
        for (EffectFlavor flavor : effectBean.flavors) {
            if (flavorId != null && flavorId.equals(flavor.id)) {
                // This returns the flavor's own list, not a copy.
                return flavor.layers;
            }
        }
        return null;
    }

    public List<EffectFlavor> getFlavors() {
        return effectBean != null ? effectBean.flavors : null;
    }

    public int getFlavorsSize() {
        int flavorsSize = 0;
        if (effectBean != null && effectBean.flavors != null) {
            flavorsSize = effectBean.flavors.size();
        }
        return flavorsSize;
    }

    public List<EffectLayer> getPeakEffectLayers() {
        if (effectBean == null || flavorId == null) return null;
        for (EffectFlavor flavor : effectBean.flavors) {
            if (flavorId.equals(flavor.id)) {
                // A peak flavor yields its whole layer list as is. Otherwise only the peak layers
                // are gathered into a new list.
                if (flavor.layers == null) continue;
                else if (flavor.peak) return flavor.layers;

                List<EffectLayer> layers = new ArrayList<>();
                for (EffectLayer layer : flavor.layers) {
                    if (layer == null) continue;
                    if (layer.peak) layers.add(layer);
                }
                return layers;
            }
        }
        return null;
    }

    // status
    public void updateAdjusters(List<LayerAdjuster> otherAdjusters) {
        // Clearing happens first, so a null argument leaves the list empty instead of unchanged.
        this.adjusters.clear();
        if (otherAdjusters == null)return;

        for (LayerAdjuster adjuster : otherAdjusters) {
            this.adjusters.add(adjuster.instanceCopy());
        }
    }

    @Override
    public EffectEditInfo instanceCopy() {
        EffectEditInfo copied = new EffectEditInfo();
        // The effect bean is shared by reference while the adjusters are copied, so changes to the
        // bean are seen by both instances.
        copied.effectBean = this.effectBean;
        copied.targetIndex = this.targetIndex;
        copied.flavorId = this.flavorId;
        copied.updateAdjusters(this.adjusters);
        return copied;
    }
}
