package com.weltetec.xt.model.video;

import android.util.ArrayMap;

import com.weltetec.xt.model.record.AdjustEditRecord;

import app.util.GeometryUtil;

import java.util.Map;

public class ToneEditInfo extends BaseEditInfo {
    /**
     * Progress values keyed by integer ids. An id that is missing from the map has no stored
     * value.
     */
    public final Map<Integer, Float> toneProgress = new ArrayMap<>();
    public boolean usedOneKey;
    public AdjustEditRecord record;

    public ToneEditInfo() {

    }

    /**
     * Adjusted when one-key was used or any listed id holds a value that differs from its neutral
     * value of 0.5 or 0.0. Ids not listed here never affect the result.
     */
    public boolean isAdjusted() {
        return usedOneKey ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1701), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1602), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1623), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1601), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1700), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1605), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1626), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1606), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1607), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1609), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1702), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1604), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1600), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1705), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1608), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1624), 0.0f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1625), 0.5f) ||
                GeometryUtil.isDifferentNonNull(toneProgress.get(1603), 0.5f);
    }

    /**
     * A null source keeps the current state. Otherwise the progress map is replaced, skipping null
     * and NaN values so they never enter it. record is not copied.
     */
    public void updateInfo(ToneEditInfo editInfo) {
        if (editInfo == null) {
            return;
        }
        this.toneProgress.clear();
        for (Integer key : editInfo.toneProgress.keySet()) {
            Float aFloat = editInfo.toneProgress.get(key);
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
        // The Float values cannot be changed, so copying the map entries is enough to keep the two
        // maps independent. The record reference is shared.
        info.toneProgress.putAll(this.toneProgress);
        info.usedOneKey = this.usedOneKey;
        info.record = this.record;
        return info;
    }
}
