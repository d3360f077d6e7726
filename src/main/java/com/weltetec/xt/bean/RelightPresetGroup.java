/*
 * Wraps a list of RelightPresetBean entries that starts as an empty ArrayList; setPresets replaces
 * the list reference, so null can be stored.
 */
package com.weltetec.xt.bean;

import java.util.ArrayList;
import java.util.List;

public class RelightPresetGroup {

    private List<RelightPresetBean> presets = new ArrayList<>();

    public List<RelightPresetBean> getPresets() {
        return presets;
    }

    public void setPresets(List<RelightPresetBean> presets) {
        this.presets = presets;
    }
}
