/*
 * Records tone-adjustment slider positions keyed by menu id, plus a one-key flag, and compares two
 * such records by value. A missing map entry is read as that slider's default position, so a
 * record that never touched a slider equals one that set it back to its default.
 */
package com.weltetec.xt.model.record;

import android.util.ArrayMap;

import com.weltetec.xt.model.MenuConst;

import app.util.GeometryUtil;

import java.util.HashSet;
import java.util.Map;

public class AdjustEditRecord extends BaseEditRecord {
    /**
     * Entries exist only for sliders that were set; an absent key means the default position
     * chosen in same.
     */
    public final Map<Integer, Float> toneProgress = new ArrayMap<>();
    public boolean usedOneKey;

    public AdjustEditRecord() {
    }

    public AdjustEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    /**
     * Checks the flag first, then every menu id present in either map.
     */
    @Override
    public boolean same(BaseEditRecord edit) {
        if (!(edit instanceof AdjustEditRecord)) {
            return false;
        }
        AdjustEditRecord record = (AdjustEditRecord) edit;
        if (this.usedOneKey != record.usedOneKey) {
            return false;
        }
        // Uses the union of both key sets, so an entry held by only one side is still compared
        // against the other side's default.
        HashSet<Integer> menuIds = new HashSet<>(this.toneProgress.keySet());
        menuIds.addAll(record.toneProgress.keySet());
        for (Integer menuId : menuIds) {
            Float progress = this.toneProgress.get(menuId);
            Float otherProgress = record.toneProgress.get(menuId);
            // 这些调节项的默认值居中
            float defaultProgress = menuId == MenuConst.MENU_TONE_BRIGHTNESS || menuId == MenuConst.MENU_TONE_EXPOSURE
                    || menuId == MenuConst.MENU_TONE_HIGHLIGHT || menuId == MenuConst.MENU_TONE_SHADOW
                    || menuId == MenuConst.MENU_TONE_CONTRAST
                    || menuId == MenuConst.MENU_TONE_SATURATION || menuId == MenuConst.MENU_TONE_VIBRANCE
                    || menuId == MenuConst.MENU_TONE_AMBIANCE || menuId == MenuConst.MENU_TONE_TEMP
                    || menuId == MenuConst.MENU_TONE_HUE || menuId == MenuConst.MENU_TONE_VIGNETTE ? 0.5f : 0.0f;
            if (progress == null) {
                progress = defaultProgress;
            }
            if (otherProgress == null) {
                otherProgress = defaultProgress;
            }
            if (!GeometryUtil.isEqual(progress, otherProgress)) {
                return false;
            }
        }
        return true;
    }
}
