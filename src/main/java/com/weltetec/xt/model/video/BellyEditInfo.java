/*
 * Stores an overall belly intensity and a list of manually placed adjustment circles. Each circle
 * has a center, radius and intensity, plus an optional BoobsEditInfo.BreastPos. The list reference
 * is final, so changeIntensity and instanceCopy fill it with per-entry copies rather than
 * replacing it. getLastManualBellyInfo returns the newest entry, and useManual checks whether any
 * entry has a nonzero intensity.
 */
package com.weltetec.xt.model.video;

import java.util.ArrayList;
import java.util.List;

public class BellyEditInfo extends BaseEditInfo {
    public float intensity;

    // 手动调节信息
    public final List<ManualBellyInfo> manualBellyInfos;

    public BellyEditInfo() {
        this(1);
    }

    /**
     * reserve only sets the list's initial capacity; the list still starts empty.
     */
    public BellyEditInfo(int reserve) {
        manualBellyInfos = new ArrayList<>(reserve);
    }

    /**
     * Overwrites intensity and replaces the manual list with copies of the source's entries, so
     * later edits to one object's entries do not reach the other's. targetIndex is left unchanged.
     */
    public void changeIntensity(BellyEditInfo bellyEditInfo) {
        intensity = bellyEditInfo.intensity;
        manualBellyInfos.clear();
        for (BellyEditInfo.ManualBellyInfo manualBreastInfo : bellyEditInfo.manualBellyInfos) {
            manualBellyInfos.add(manualBreastInfo.instanceCopy());
        }
    }

    /**
     * Never returns null: when the list is empty, a fresh zeroed entry is appended and returned.
     */
    public synchronized ManualBellyInfo getLastManualBellyInfo() {
        if (manualBellyInfos.isEmpty()) {
            BellyEditInfo.ManualBellyInfo manualBellyInfo = new BellyEditInfo.ManualBellyInfo();
            manualBellyInfos.add(manualBellyInfo);
            return manualBellyInfo;
        }
        return manualBellyInfos.get(manualBellyInfos.size() - 1);
    }

    /**
     * Returns false for an empty list or when every entry has intensity 0.
     */
    public boolean useManual() {
        for (ManualBellyInfo manualBreastInfo : manualBellyInfos) {
            if (manualBreastInfo.intensity != 0f) {
                return true;
            }
        }
        return false;
    }

    public static class ManualBellyInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public BoobsEditInfo.BreastPos breastPos;

        public ManualBellyInfo instanceCopy() {
            ManualBellyInfo newInfo = new ManualBellyInfo();
            newInfo.centerX = centerX;
            newInfo.centerY = centerY;
            newInfo.radius = radius;
            newInfo.intensity = intensity;
            // A null position stays null instead of being copied.
            newInfo.breastPos = breastPos == null ? null : breastPos.instanceCopy();
            return newInfo;
        }
    }

    @Override
    public BellyEditInfo instanceCopy() {
        BellyEditInfo copy = new BellyEditInfo();
        copy.targetIndex = targetIndex;
        copy.intensity = intensity;
        for (BellyEditInfo.ManualBellyInfo manualBreastInfo : manualBellyInfos) {
            copy.manualBellyInfos.add(manualBreastInfo.instanceCopy());
        }
        return copy;
    }
}
