/*
 * Wraps a list of auto-shrink entries and hands out copies of that list.
 */
package com.weltetec.xt.bean.cosmetic;

import com.weltetec.xt.model.image.RoundShrinkInfo;

import java.util.ArrayList;
import java.util.List;

public class MakeupShrinkBean {

    public List<RoundShrinkInfo.AutoShrink> autoShrinks;

    /**
     * Returns a new list on each call, empty when the field is null; the entries are shared, so
     * changes to them reach this bean.
     */
    public List<RoundShrinkInfo.AutoShrink> getAutoInfos() {
        return autoShrinks == null ? new ArrayList<>() : new ArrayList<>(autoShrinks);
    }

    /**
     * Deep copy that drops null entries and turns a null list into an empty one.
     */
    public MakeupShrinkBean instanceCopy(){
        MakeupShrinkBean shrink = new MakeupShrinkBean();
        List<RoundShrinkInfo.AutoShrink> shrinks = new ArrayList<>();
        if (autoShrinks != null) {
            for (RoundShrinkInfo.AutoShrink autoShrink : autoShrinks) {
                if (autoShrink == null) {
                    continue;
                }
                shrinks.add(autoShrink.instanceCopy());
            }
        }
        shrink.autoShrinks = shrinks;
        return shrink;
    }
}
