package com.weltetec.xt.model.record;

import android.util.ArrayMap;

import com.weltetec.xt.model.MenuConst;

import app.util.GeometryUtil;

import java.util.HashSet;
import java.util.Map;

/**
 * Tone values are keyed by adjustment id; an absent key means that item is at its default.
 */
public class AdjustEditRecord extends BaseEditRecord {
    public final Map<Integer, Float> toneProgress = new ArrayMap<>();
    public boolean usedOneKey;

    public AdjustEditRecord() {
    }

    public AdjustEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    @Override
    public boolean same(BaseEditRecord edit) {
        if (!(edit instanceof AdjustEditRecord)) {
            return false;
        }
        AdjustEditRecord record = (AdjustEditRecord) edit;
        if (this.usedOneKey != record.usedOneKey) {
            return false;
        }
        HashSet<Integer> clsSet = new HashSet<>(this.toneProgress.keySet());
        clsSet.addAll(record.toneProgress.keySet());
        // Compares over the union of both key sets, with a missing entry read as its default. For
        // example, id 1600 absent on one side and 0.5 on the other compares equal.
        for (Integer cls : clsSet) {
            Float p1 = this.toneProgress.get(cls);
            Float p2 = record.toneProgress.get(cls);
            // 这些调节项的默认值居中
            float defaultP = cls == MenuConst.MENU_TONE_BRIGHTNESS || cls == MenuConst.MENU_TONE_EXPOSURE
                    || cls == MenuConst.MENU_TONE_HIGHLIGHT || cls == MenuConst.MENU_TONE_SHADOW
                    || cls == MenuConst.MENU_TONE_CONTRAST
                    || cls == MenuConst.MENU_TONE_SATURATION || cls == MenuConst.MENU_TONE_VIBRANCE
                    || cls == MenuConst.MENU_TONE_AMBIANCE || cls == MenuConst.MENU_TONE_TEMP
                    || cls == MenuConst.MENU_TONE_HUE || cls == MenuConst.MENU_TONE_VIGNETTE ? 0.5f : 0.0f;
            if (p1 == null) {
                p1 = defaultP;
            }
            if (p2 == null) {
                p2 = defaultP;
            }
            if (!GeometryUtil.isEqual(p1, p2)) {
                return false;
            }
        }
        return true;
    }
}
