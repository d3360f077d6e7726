/*
 * Holds one round's effect choice: which EffectBean, which flavor of it, the layer adjusters and
 * the target index. Updates and copies share the EffectBean object but give every adjuster a fresh
 * instanceCopy, so adjuster edits in one round never reach another.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;

import java.util.ArrayList;
import java.util.List;

public class RoundEffectInfo extends RoundBaseInfo {

    /**
     * This field is final, so updates copy values into this object instead of replacing it.
     */
    public final EffectInfo effectInfo = new EffectInfo();

    @Deprecated
    public RoundEffectInfo() {
    }

    public RoundEffectInfo(int roundId) {
        super(roundId);
    }

    public void setEffectInfo(EffectInfo effectInfo) {
        updateEffectInfo(effectInfo);
    }

    /**
     * The bean is shared by reference, while the adjusters are replaced by copies of info's.
     */
    public void updateEffectInfo(EffectInfo info) {
        this.effectInfo.targetIndex = info.targetIndex;
        this.effectInfo.effectBean = info.effectBean;
        this.effectInfo.flavorId = info.flavorId;
        this.effectInfo.updateAdjusters(info.adjusters);
    }

    public boolean useEffect() {
        return effectInfo.effectBean != null;
    }

    /**
     * Needs a chosen bean that reports itself as a pro effect; returns false when no effect is
     * set.
     */
    public boolean useProEffect() {
        return effectInfo.effectBean != null && effectInfo.effectBean.isProEffect();
    }

    @Override
    public RoundEffectInfo instanceCopy() {
        RoundEffectInfo instance = new RoundEffectInfo(roundId);
        instance.updateEffectInfo(effectInfo);
        return instance;
    }

    public static class EffectInfo extends BaseAutoInfo {
        public EffectBean effectBean;
        public String flavorId;
        public final List<LayerAdjuster> adjusters = new ArrayList<>(6);

        public LayerAdjuster getAdjusterByType(int type) {
            for (LayerAdjuster adjuster : adjusters) {
                if (adjuster.type == type) {
                    return adjuster;
                }
            }
            return null;
        }

        /**
         * Returns a new list holding the same LayerAdjuster objects, so changes to an adjuster
         * still show here.
         */
        public List<LayerAdjuster> getAdjustersCopy() {
            return new ArrayList<>(adjusters);
        }

        /**
         * Returns the layers of the flavor whose id equals flavorId, or null when there is no
         * bean, no flavor id or no match.
         */
        public List<EffectLayer> getEffectLayers() {
            if (effectBean != null && flavorId != null) {
                for (EffectFlavor flavor : effectBean.flavors) {
                    if (flavorId.equals(flavor.id)) {
                        return flavor.layers;
                    }
                }
            }
            return null;
        }

        public List<EffectFlavor> getFlavors() {
            return effectBean != null ? new ArrayList<>(effectBean.flavors) : null;
        }

        /**
         * Gives zero when there is no bean or its flavor list is null.
         */
        public int getFlavorsSize() {
            if (effectBean == null) {
                return 0;
            }
            return effectBean.flavors != null ? effectBean.flavors.size() : 0;
        }

        /**
         * Clears first, so a null list leaves no adjusters; each given adjuster is stored as its
         * own copy.
         */
        public void updateAdjusters(List<LayerAdjuster> adjusters) {
            this.adjusters.clear();
            if (adjusters == null) {
                return;
            }
            for (LayerAdjuster adjuster : adjusters) {
                this.adjusters.add(adjuster.instanceCopy());
            }
        }

        @Override
        public EffectInfo instanceCopy() {
            EffectInfo instance = new EffectInfo();
            instance.targetIndex = targetIndex;
            instance.effectBean = effectBean;
            instance.flavorId = flavorId;
            instance.updateAdjusters(adjusters);
            return instance;
        }
    }
}
