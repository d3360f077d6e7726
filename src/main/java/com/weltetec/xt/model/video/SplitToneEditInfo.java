/*
 * Keeps split-tone settings as copies of SplitToneBean, keyed by layer index. The shadow getter
 * reads key 1 and the highlight getter reads key 2. Every write stores a bean copy, so later edits
 * to the caller's bean do not reach this map. isAdjust counts any stored key as an adjustment, and
 * reset empties the map.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.bean.splitTone.SplitToneBean;

import java.util.HashMap;
import java.util.Map;

public class SplitToneEditInfo extends BaseEditInfo {
    public final Map<Integer, SplitToneBean> splitToneBeanMap = new HashMap<>();

    public SplitToneBean getHighlightSplitToneBean() {
        return getSplitToneBean(2);
    }

    public SplitToneBean getShadowSplitToneBean() {
        return getSplitToneBean(1);
    }

    public SplitToneBean getSplitToneBean(int targetIndex) {
        return splitToneBeanMap.get(targetIndex);
    }

    public boolean isAdjust() {
        return !splitToneBeanMap.isEmpty();
    }

    public void reset() {
        splitToneBeanMap.clear();
    }

    /**
     * A null bean is ignored, and any bean already stored under that index stays.
     */
    public void updateSplitToneInfo(int layerIndex, SplitToneBean splitToneBean) {
        if (splitToneBean == null) {
            return;
        }
        splitToneBeanMap.put(layerIndex, splitToneBean.instanceCopy());
    }

    /**
     * Replaces the whole map with copies of editInfo's entries and skips null values. A null
     * editInfo leaves this info unchanged rather than clearing it.
     */
    public void updateSplitToneInfo(SplitToneEditInfo editInfo) {
        if (editInfo == null) {
            return;
        }
        reset();
        for (Map.Entry<Integer, SplitToneBean> entry : editInfo.splitToneBeanMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            splitToneBeanMap.put(entry.getKey(), entry.getValue().instanceCopy());
        }
    }

    @Override
    public SplitToneEditInfo instanceCopy() {
        SplitToneEditInfo info = new SplitToneEditInfo();
        for (Map.Entry<Integer, SplitToneBean> entry : this.splitToneBeanMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            info.splitToneBeanMap.put(entry.getKey(), entry.getValue().instanceCopy());
        }
        return info;
    }
}
