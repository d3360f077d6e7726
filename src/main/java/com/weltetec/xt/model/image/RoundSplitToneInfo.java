/*
 * Stores split-tone settings in a map keyed by an integer type: key 1 is read as shadows and key 2
 * as highlights. Every write stores a copy of the bean, and a round counts as adjusted as soon as
 * any key is present.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.splitTone.SplitToneBean;

import java.util.HashMap;
import java.util.Map;

public class RoundSplitToneInfo extends RoundBaseInfo {

    public final Map<Integer, SplitToneBean> splitToneBeanMap = new HashMap<>();

    public RoundSplitToneInfo() {
    }

    public RoundSplitToneInfo(int roundId) {
        super(roundId);
    }

    /**
     * Looks up key 2; returns null if it was never set.
     */
    public SplitToneBean getHighlightSplitToneBean() {
        return getSplitToneBean(2);
    }

    /**
     * Looks up key 1; returns null if it was never set.
     */
    public SplitToneBean getShadowSplitToneBean() {
        return getSplitToneBean(1);
    }

    public SplitToneBean getSplitToneBean(int type) {
        return this.splitToneBeanMap.get(type);
    }

    /**
     * Checks only whether a key exists, not whether the stored bean differs from a neutral value.
     */
    public boolean isAdjust() {
        return !this.splitToneBeanMap.isEmpty();
    }

    public void reset() {
        this.splitToneBeanMap.clear();
    }

    /**
     * A null bean is ignored rather than removing the key; a second call for the same type
     * replaces the first.
     */
    public void updateSplitToneInfo(int type, SplitToneBean bean) {
        if (bean == null)
            return;
        this.splitToneBeanMap.put(type, bean.instanceCopy());
    }

    /**
     * Replaces every entry with copies from the other round; null values there are skipped, and a
     * null source changes nothing.
     */
    public void updateSplitToneInfo(RoundSplitToneInfo other) {
        if (other == null)
            return;
        reset();
        for (Map.Entry<Integer, SplitToneBean> entry : other.splitToneBeanMap.entrySet()) {
            if (entry.getValue() == null)
                continue;
            this.splitToneBeanMap.put(entry.getKey(), entry.getValue().instanceCopy());
        }
    }

    /**
     * Copies each non-null bean under its key; null values are dropped from the copy.
     */
    @Override
    public RoundSplitToneInfo instanceCopy() {
        RoundSplitToneInfo info = new RoundSplitToneInfo(this.roundId);
        for (Map.Entry<Integer, SplitToneBean> entry : this.splitToneBeanMap.entrySet()) {
            if (entry.getValue() == null)
                continue;
            info.splitToneBeanMap.put(entry.getKey(), entry.getValue().instanceCopy());
        }
        return info;
    }

}
