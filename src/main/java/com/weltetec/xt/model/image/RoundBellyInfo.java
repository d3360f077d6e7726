/*
 * Keeps the belly edits of one round as two lists: automatic entries found by targetIndex, and
 * manual entries kept in the order they were added. Callers add entries one at a time, or replace
 * a whole list with copies taken from another round. They read the lists back as new ArrayLists,
 * so adding or removing items there leaves this round's lists alone. instanceCopy builds a new
 * round with the same roundId and a fresh copy of every entry, and RoundBodyAllInfo.instanceCopy
 * calls it when it copies a whole body edit.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.video.BoobsEditInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundBellyInfo extends RoundBaseInfo {
    /**
     * Final, so the update methods clear and refill this list in place. The capacities 3 and 10
     * are starting sizes, not limits.
     */
    public final List<AutoBellyInfo> autoBellyInfos = new ArrayList<>(3);
    public final List<ManualBellyInfo> manualBellyInfos = new ArrayList<>(10);

    @Deprecated
    public RoundBellyInfo() {}

    public RoundBellyInfo(int roundId) {
        super(roundId);
    }

    public void addBellyInfo(AutoBellyInfo info) {
        autoBellyInfos.add(info);
    }

    public void addManualInfo(ManualBellyInfo info) {
        manualBellyInfos.add(info);
    }

    /**
     * Linear scan that returns the first entry whose targetIndex matches, or null when none does.
     * If two entries share an index, the later one is never found.
     */
    public AutoBellyInfo findBellyInfo(int targetIndex) {
        for (AutoBellyInfo info : autoBellyInfos) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }
        return null;
    }

    /**
     * The most recently added manual entry is treated as the current one. An empty list gives null
     * rather than an exception.
     */
    public ManualBellyInfo findLastManualInfo() {
        if (manualBellyInfos.isEmpty()) {
            return null;
        }
        return manualBellyInfos.get(manualBellyInfos.size() - 1);
    }

    /**
     * The returned list is new but holds the same entry objects, so editing an entry through it
     * still changes this round.
     */
    public List<AutoBellyInfo> getAutoInfos() {
        return new ArrayList<>(autoBellyInfos);
    }

    public List<ManualBellyInfo> getManualInfos() {
        return new ArrayList<>(manualBellyInfos);
    }

    public boolean isEmpty() {
        return autoBellyInfos.isEmpty() && manualBellyInfos.isEmpty();
    }

    /**
     * A null list leaves the entries as they were, while an empty list clears them. Each entry is
     * copied, so the source keeps its own objects.
     */
    public void updateBellyInfos(List<AutoBellyInfo> list) {
        if (list == null) {
            return;
        }
        autoBellyInfos.clear();
        for (AutoBellyInfo bellyInfo : list) {
            autoBellyInfos.add(bellyInfo.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualBellyInfo> list) {
        if (list == null) {
            return;
        }
        manualBellyInfos.clear();
        for (ManualBellyInfo bellyInfo : list) {
            manualBellyInfos.add(bellyInfo.instanceCopy());
        }
    }

    @Override
    public RoundBellyInfo instanceCopy() {
        RoundBellyInfo roundBellyInfo = new RoundBellyInfo(roundId);
        for (AutoBellyInfo bellyInfo : autoBellyInfos) {
            roundBellyInfo.autoBellyInfos.add(bellyInfo.instanceCopy());
        }
        for (ManualBellyInfo bellyInfo : manualBellyInfos) {
            roundBellyInfo.manualBellyInfos.add(bellyInfo.instanceCopy());
        }
        return roundBellyInfo;
    }

    public static class AutoBellyInfo extends BaseAutoInfo {
        public float intensity;

        @Deprecated
        public AutoBellyInfo() {}

        @Override
        public AutoBellyInfo instanceCopy() {
            AutoBellyInfo autoBellyInfo = new AutoBellyInfo();
            autoBellyInfo.targetIndex = targetIndex;
            autoBellyInfo.intensity = intensity;
            return autoBellyInfo;
        }
    }

    public static class ManualBellyInfo extends BaseManualInfo {
        public float intensity;
        public float centerX;
        public float centerY;
        public float radius;
        public BoobsEditInfo.BreastPos breastPos;

        @Deprecated
        public ManualBellyInfo() {}

        /**
         * Uses an exact comparison, so an intensity of 0.00001 already counts as adjusted.
         */
        public boolean adjusted() {
            return intensity != 0f;
        }

        @Override
        public ManualBellyInfo instanceCopy() {
            ManualBellyInfo manualBellyInfo = new ManualBellyInfo();
            manualBellyInfo.centerX = centerX;
            manualBellyInfo.centerY = centerY;
            manualBellyInfo.radius = radius;
            manualBellyInfo.intensity = intensity;
            manualBellyInfo.breastPos = this.breastPos != null ? this.breastPos.instanceCopy() : null;
            return manualBellyInfo;
        }
    }
}
