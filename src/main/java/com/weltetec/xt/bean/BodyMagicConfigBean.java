/*
 * Describes one body reshaping configuration read through Jackson: pro flags, names, a localized
 * title, cover names and a float array per body part. It also keeps an adjust progress per target
 * index that is left out of JSON, and instanceCopy gives an independent deep copy including that
 * map.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.prefs.DraneTraStore;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class BodyMagicConfigBean {
    public static int TYPE_NONE = 0; //无
    public static int TYPE_NORMAL = 1;

    public int type = TYPE_NORMAL;

    public int pro;
    public int developedCountryPro;

    public String name;
    public String coverName;
    public String coverNameCn;
    public LocalizedText title;
    public String colorStr;

    public int slimBodyMode;

    public float[] slimBody;
    public float[] boob;
    public float[] hip;
    public float[] lift;
    public float[] belly;
    public float[] longLeg;
    public float[] shrinkHead;
    public float[] longNeck;
    public float[] slimLeg;

    public float[] neck;
    public float[] shoulder;
    public float[] broad;
    public float[] slimArms;

    /**
     * Keyed by target index; a missing entry reads as 0.5 in getCurTargetAdjustProgress.
     */
    @JsonIgnore
    private HashMap<Integer, Float> adjustProgressMap = new HashMap<>();

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Empty string when there is no title.
        return title == null ? "" : title.getShowText();
    }

    @JsonIgnore
    public String getCoverNameByLanguage() {
        // Language ids 2, 3, 7, 8 and 12 use coverNameCn through StringUtils.orDefault with
        // coverName as fallback; every other id uses coverName.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
            case 12:
            case 3:
            case 7:
            case 8: {
                return StringUtils.orDefault(coverNameCn, coverName);
            }
        }

        return coverName;
    }

    @JsonIgnore
    public boolean proBean() {
        // Only the value 1 means pro; which flag is read depends on
        // DraneTraStore.isDevelopedCountry.
        if (DraneTraStore.isDevelopedCountry()) {
            return developedCountryPro == 1;
        } else {
            return pro == 1;
        }
    }

    public boolean isNoneBean() {
        return type == TYPE_NONE;
    }

    public void updateTargetAdjustProgress(int targetIndex, float targetAdjustProgress) {
        adjustProgressMap.put(targetIndex, targetAdjustProgress);
    }

    public float getCurTargetAdjustProgress(int curTargetIndex) {
        Float progress = adjustProgressMap.get(curTargetIndex);
        // Example: after updateTargetAdjustProgress(1, 0.8f), index 1 reads 0.8 while an unset
        // index 2 reads 0.5.
        return progress == null ? 0.5f : progress;
    }

    @JsonIgnore
    public BodyMagicConfigBean instanceCopy() {
        BodyMagicConfigBean bean = new BodyMagicConfigBean();
        bean.pro = pro;
        bean.developedCountryPro = developedCountryPro;
        bean.name = name;
        bean.coverName = coverName;
        bean.coverNameCn = coverNameCn;
        bean.colorStr = colorStr;
        bean.type = type;

        bean.slimBodyMode = slimBodyMode;
        // Each array is cloned so edits on the copy do not reach this bean; a null array stays
        // null.
        bean.slimBody = slimBody == null ? null : slimBody.clone();
        bean.boob = boob == null ? null : boob.clone();
        bean.hip = hip == null ? null : hip.clone();
        bean.lift = lift == null ? null : lift.clone();
        bean.belly = belly == null ? null : belly.clone();
        bean.longLeg = longLeg == null ? null : longLeg.clone();
        bean.shrinkHead = shrinkHead == null ? null : shrinkHead.clone();
        bean.longNeck = longNeck == null ? null : longNeck.clone();
        bean.slimLeg = slimLeg == null ? null : slimLeg.clone();

        bean.neck = neck == null ? null : neck.clone();
        bean.shoulder = shoulder == null ? null : shoulder.clone();
        bean.broad = broad == null ? null : broad.clone();
        bean.slimArms = slimArms == null ? null : slimArms.clone();

        // A fresh map filled entry by entry, so progress changes on the copy stay separate from
        // this bean.
        bean.adjustProgressMap = new HashMap<>();
        for (Map.Entry<Integer, Float> entry : adjustProgressMap.entrySet()) {
            bean.adjustProgressMap.put(entry.getKey(), entry.getValue());
        }

        bean.title = title == null ? null : title.instanceCopy();

        return bean;
    }
}
