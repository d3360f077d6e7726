/*
 * Records the makeups applied to one target, one entry per makeup group id. A makeup in the looks
 * group counts as global, and any other group counts as local. applyMakeupEffect first reconciles
 * the earlier entries through updatePrevMakeupInfo, then stores a copy of the new bean under its
 * group. Applying again in the same group therefore replaces the earlier entry.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.model.MenuConst;

import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CosmeticEditInfo extends BaseEditInfo {
    private Map<Integer, MakeupInfo> makeupInfoMap = new HashMap<>();

    /**
     * 1. 当前应用的美妆是全局美妆（即 美妆组为 3600）
     *      情况1：之前没有应用过美妆，直接应用。
     *      情况2：之前已经应用过局部美妆，清空之前的美妆信息，重新应用。
     * 2. 当前应用的美妆是局部美妆
     *      情况1: 之前没有应用过美妆，直接应用。
     *      情况2: 之前已应用过全局美妆，那么查看新应用的美妆中有没有之前全局美妆中需要修改的部位的效果。
     *              如果有，将之前全局美妆中对应的效果的开关设置为关闭，否则，直接应用。
     * @param makeupBean 准备应用的美妆
     */
    private void updatePrevMakeupInfo(MakeupBean makeupBean) {
        if (makeupBean.groupId == MenuConst.MENU_COSMETIC_LOOKS) {
            // A new look discards every stored entry, local ones included, before it is put back
            // in.
            makeupInfoMap.clear();
        } else {
            MakeupInfo globalMakeupInfo = makeupInfoMap.get(MenuConst.MENU_COSMETIC_LOOKS);
            if (globalMakeupInfo == null || globalMakeupInfo.makeupBean == null || globalMakeupInfo.makeupBean.effectBeans == null) return;
            if (makeupBean.effectBeans == null) return;

            for (MakeupEffectBean curEffectBean : makeupBean.effectBeans) {
                for (MakeupEffectBean preEffectBean : globalMakeupInfo.makeupBean.effectBeans) {
                    if (curEffectBean.type == preEffectBean.type) {
                        // This changes the stored global bean in place, which is the copy kept in
                        // the map and not the caller's bean. For example, if the global look has
                        // effect types {1, 2, 3} and the new local makeup has type 2, then type 2
                        // inside the stored look is disabled.
                        preEffectBean.disable = true;
                    }
                }
            }
        }
    }

    public void applyMakeupEffect(MakeupBean makeupBean) {
        updatePrevMakeupInfo(makeupBean);

        MakeupInfo makeupInfo = new MakeupInfo();
        // A copy is stored, so later changes to the caller's bean do not alter the recorded
        // makeup.
        makeupInfo.makeupBean = makeupBean.instanceCopy();
        makeupInfo.intensity = makeupBean.intensity;
        if (makeupBean.groupId != MenuConst.MENU_COSMETIC_LOOKS) {
            if (makeupBean.effectBeans != null && !makeupBean.effectBeans.isEmpty()) {
                // For a local makeup, the recorded intensity comes from its first effect bean. If
                // there are no effect beans, the bean's own intensity is kept.
                makeupInfo.intensity = makeupBean.effectBeans.get(0).intensity;
            }
        }
        makeupInfoMap.put(makeupBean.groupId, makeupInfo);
    }

    public void copyFrom(CosmeticEditInfo another) {
        this.targetIndex = another.targetIndex;
        // Builds a new map of copied MakeupInfo values, so the two edit infos share no entries.
        this.makeupInfoMap = MapUtils.mapValues(another.makeupInfoMap, (k, makeupInfo) -> makeupInfo.instanceCopy());
    }

    public Map<Integer, MakeupInfo> getMakeupInfoMap() {
        // This returns the live map, so changes a caller makes go straight into this edit info.
        return makeupInfoMap;
    }

    @Override
    public CosmeticEditInfo instanceCopy() {
        CosmeticEditInfo copied = new CosmeticEditInfo();
        copied.targetIndex = this.targetIndex;
        copied.makeupInfoMap = MapUtils.mapValues(this.makeupInfoMap, (k, makeupInfo) -> makeupInfo.instanceCopy());
        return copied;
    }

    @SuppressWarnings("WeakerAccess")
    public static class MakeupInfo {
        public MakeupBean makeupBean;
        public float intensity;

        public boolean hasEffect() {
            // An intensity of 0 or below counts as no effect.
            return intensity > 0;
        }

        public MakeupInfo instanceCopy() {
            MakeupInfo copied = new MakeupInfo();
            // The bean is copied too, so the copy can be changed without touching the original.
            copied.makeupBean = this.makeupBean == null ? null : this.makeupBean.instanceCopy();
            copied.intensity = this.intensity;
            return copied;
        }
    }
}
