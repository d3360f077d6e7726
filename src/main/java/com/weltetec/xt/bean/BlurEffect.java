/*
 * Describes one blur effect for the interface: its name, localized display name, cover, color and
 * parameter map, plus pro flags and device limits. instanceCopy gives a separate copy for editing,
 * and isProEffect picks which pro flag applies depending on DraneTraStore.isDevelopedCountry.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.effect.bean.EffectName;

import app.prefs.DraneTraStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 界面配置信息
 */
public class BlurEffect {

    public int pro;
    public int developedCountryPro;
    public String name;
    public EffectName displayName;
    public String cover;
    public String colorStr = "#FFFFFF";
    public Map<String, Object> effectParams;
    public int minDeviceLevel = -1;
    public int minRam = -1;

    @JsonIgnore
    public boolean coverLoaded;

    @JsonIgnore
    public boolean isNone() {
        // Null, empty and "none" in any case all mean no effect.
        return name == null || "".equals(name) || "none".equalsIgnoreCase(name);
    }

    @JsonIgnore
    public boolean isProEffect() {
        // Only the value 1 marks pro; 0 or any other number means free.
        if (DraneTraStore.isDevelopedCountry()) {
            return developedCountryPro == 1;
        } else {
            return pro == 1;
        }
    }

    @JsonIgnore
    public BlurEffect instanceCopy() {
        BlurEffect effect = new BlurEffect();
        effect.pro = pro;
        effect.developedCountryPro = developedCountryPro;
        effect.name = name;
        effect.cover = cover;
        effect.displayName = displayName.instanceCopy();
        effect.colorStr = colorStr;
        if (effectParams == null) {
            effect.effectParams = null;
        } else {
            // A new map holding the same entries, so adding or removing keys on the copy leaves
            // the original alone, though the values themselves are shared.
            effect.effectParams = new HashMap<>(effectParams);
        }
        effect.minDeviceLevel = minDeviceLevel;
        effect.minRam = minRam;

        return effect;
    }

    @JsonIgnore
    public String getNameByLanguage() {
        if (name != null && displayName != null) {
            return displayName.getByLanguage();
        } else {
            return "";
        }
    }
}
