/*
 * Stores tone-adjustment slider values in an ArrayMap keyed by MenuConst tone menu ids, together
 * with a one-key flag and a shared AdjustEditRecord. isAdjusted compares each known tone key with
 * a fixed baseline through GeometryUtil. updateInfo copies another info's values into this one and
 * drops null and NaN values. instanceCopy copies the values, the flag, targetIndex and the record
 * reference.
 */
package com.weltetec.xt.model.video;

import android.util.ArrayMap;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.record.AdjustEditRecord;

import app.util.GeometryUtil;

import java.util.Map;

public class ToneEditInfo extends BaseEditInfo {
    /**
     * Only keys that have been set are present; the map starts empty.
     */
    public final Map<Integer, Float> toneProgress = new ArrayMap<>();
    public boolean usedOneKey;
    public AdjustEditRecord record;

    public ToneEditInfo() {

    }

    public boolean isAdjusted() {
        // The one-key flag alone makes the result true. Otherwise each listed key is tested
        // against its baseline: 0.0 for fade, grain, glow, clarity and dispersion, and 0.5 for the
        // rest. Keys not listed here never affect the result.
        return usedOneKey ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_EXPOSURE), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_SATURATION), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_FADE), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_CONTRAST), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_GRAIN), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_AMBIANCE), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_GLOW), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_HIGHLIGHT), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_SHADOW), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_TEMP), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_HUE), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_SHARPEN), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_BRIGHTNESS), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_CLARITY), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_STRUCTURE), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_DISPERSION), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_VIGNETTE), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_VIBRANCE), 0.5f);
    }

    /**
     * A null editInfo leaves this info unchanged. Otherwise existing values are cleared first, so
     * keys missing from editInfo disappear here too. The record and targetIndex are not touched.
     */
    public void updateInfo(ToneEditInfo editInfo) {
        if (editInfo == null) {
            return;
        }
        this.toneProgress.clear();
        for (Integer key : editInfo.toneProgress.keySet()) {
            Float aFloat = editInfo.toneProgress.get(key);
            // Skipping NaN keeps unusable values out of the map; the key then behaves as if it had
            // never been set.
            if (aFloat == null || aFloat.isNaN()) {
                continue;
            }
            toneProgress.put(key, aFloat);
        }
        this.usedOneKey = editInfo.usedOneKey;
    }

    @Override
    public ToneEditInfo instanceCopy() {
        ToneEditInfo info = new ToneEditInfo();
        info.targetIndex = this.targetIndex;
        // Copies every entry as stored, with no NaN filtering.
        info.toneProgress.putAll(this.toneProgress);
        info.usedOneKey = this.usedOneKey;
        info.record = this.record;
        return info;
    }
}
