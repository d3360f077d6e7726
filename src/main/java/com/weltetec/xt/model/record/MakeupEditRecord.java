/*
 * Holds one MakeupInfo copy per key, taken from a RoundCosmeticInfo for a single target index. The
 * copy constructor and saveFromEditInfo both store instanceCopy results, so the record does not
 * share objects with live edit state. same compares records by makeup id and three intensities
 * only.
 */
package com.weltetec.xt.model.record;

import com.weltetec.xt.model.image.RoundCosmeticInfo;

import app.util.CollectionUtils;
import app.util.GeometryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class MakeupEditRecord extends BaseEditRecord {
    /**
     * Values are instanceCopy results when filled by the copy constructor or saveFromEditInfo.
     */
    public HashMap<Integer, RoundCosmeticInfo.MakeupInfo> makeupInfoMap = new HashMap<>();

    public MakeupEditRecord() {
    }

    public MakeupEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    /**
     * Copies each value with instanceCopy; version is reset to 1 rather than taken from the
     * source.
     */
    public MakeupEditRecord(MakeupEditRecord record) {
        super(1, record.cover, record.createTime);
        for (Map.Entry<Integer, RoundCosmeticInfo.MakeupInfo> entry : record.makeupInfoMap.entrySet()) {
            this.makeupInfoMap.put(entry.getKey(), entry.getValue().instanceCopy());
        }
    }

    @Override
    public boolean same(BaseEditRecord edit) {
        if (!(edit instanceof MakeupEditRecord)) {
            return false;
        }
        MakeupEditRecord record = (MakeupEditRecord) edit;
        // With equal sizes, checking each key of record is enough: a key missing here shows up as
        // info1 being null.
        if (this.makeupInfoMap.size() != record.makeupInfoMap.size()) {
            return false;
        }
        for (Integer key : record.makeupInfoMap.keySet()) {
            RoundCosmeticInfo.MakeupInfo info1 = this.makeupInfoMap.get(key);
            RoundCosmeticInfo.MakeupInfo info2 = record.makeupInfoMap.get(key);
            // The same object, or null on both sides, counts as a match.
            if (info1 == info2) {
                continue;
            }
            if (info1 == null || info2 == null) {
                return false;
            }
            // Only the makeup id and the three intensities below are compared; other MakeupInfo
            // fields are ignored.
            if (info1.makeupBean.id != info2.makeupBean.id) {
                return false;
            }
            if (!GeometryUtil.isEqual(info1.intensity, info2.intensity)
                    || !GeometryUtil.isEqual(info1.beautifyIntensity, info2.beautifyIntensity)
                    || !GeometryUtil.isEqual(info1.retouchIntensity, info2.retouchIntensity)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the map first, so keys without a qualifying entry in the source are dropped. Example:
     * if a key's list holds infos for targetIndex 0 and 1 and only the second has an effect, a
     * call with targetIndex 1 stores a copy of it, while targetIndex 0 stores nothing for that
     * key.
     */
    public void saveFromEditInfo(RoundCosmeticInfo roundCosmeticInfo, int targetIndex) {
        this.makeupInfoMap.clear();
        HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> makeupMapInfos = roundCosmeticInfo.getMakeupMapInfos();
        for (Integer key : makeupMapInfos.keySet()) {
            RoundCosmeticInfo.MakeupInfo recordInfo = CollectionUtils.findFirst(makeupMapInfos.get(key), makeupInfo -> makeupInfo.targetIndex == targetIndex && makeupInfo.hasEffect());
            if (recordInfo != null) {
                this.makeupInfoMap.put(key, recordInfo.instanceCopy());
            }
        }
    }
}
