/*
 * Records, for one edit round, automatic straightening entries keyed by targetIndex and manual
 * entries kept in the order they were added. The find methods look up an auto entry by index or
 * return the newest manual one. The update methods replace a whole list with copies of the given
 * entries, and instanceCopy copies both lists entry by entry. ManualStraight copies its two
 * StraightControlPos values through copyInstance when they are present.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.view.manual.StraightControlPos;

import java.util.ArrayList;
import java.util.List;

public class RoundStraightInfo extends RoundBaseInfo {

    public final List<AutoStraight> autoInfos = new ArrayList<>(3);

    public final List<ManualStraight> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundStraightInfo() {}

    public RoundStraightInfo(int roundId) {
        super(roundId);
    }

    public void addAutoInfo(AutoStraight autoInfo) {
        autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualStraight manualInfo) {
        manualInfos.add(manualInfo);
    }

    /**
     * The first match wins; returns null when no auto entry has that targetIndex.
     */
    public AutoStraight findAutoInfo(int targetIndex) {
        for (AutoStraight autoInfo : autoInfos) {
            if (autoInfo.targetIndex == targetIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    public ManualStraight findLastManualInfo() {
        // Returns the manual entry added last, or null when there are none.
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public List<AutoStraight> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }

    public List<ManualStraight> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    /**
     * True only when both lists are empty.
     */
    public boolean isInfosEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    /**
     * A null list keeps the current entries; otherwise the old entries are dropped and copies of
     * the given ones are stored.
     */
    public void updateAutoInfos(List<AutoStraight> autoInfos) {
        if (autoInfos == null) {
            return;
        }
        this.autoInfos.clear();
        for (AutoStraight autoInfo : autoInfos) {
            this.autoInfos.add(autoInfo.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualStraight> manualInfos) {
        if (manualInfos == null) {
            return;
        }
        this.manualInfos.clear();
        for (ManualStraight manualInfo : manualInfos) {
            this.manualInfos.add(manualInfo.instanceCopy());
        }
    }

    @Override
    public RoundStraightInfo instanceCopy() {
        RoundStraightInfo roundStraightInfo = new RoundStraightInfo(roundId);
        for (AutoStraight autoStraight : autoInfos) {
            roundStraightInfo.autoInfos.add(autoStraight.instanceCopy());
        }
        for (ManualStraight manualStraight : manualInfos) {
            roundStraightInfo.manualInfos.add(manualStraight.instanceCopy());
        }
        return roundStraightInfo;
    }


    public static class AutoStraight extends BaseAutoInfo {
        // 自动拉直程度
        public float autoIntensity;

        @Override
        public AutoStraight instanceCopy() {
            AutoStraight autoStraight = new AutoStraight();
            autoStraight.targetIndex = this.targetIndex;
            autoStraight.autoIntensity = this.autoIntensity;
            return autoStraight;
        }
    }

    public static class ManualStraight extends BaseManualInfo {
        public float manualIntensity;

        public StraightControlPos controlPos;
        public StraightControlPos renderPos;

        public boolean adjusted() {
            // True when manualIntensity is more than 0.00001 away from zero in either direction:
            // -0.2 gives true and 0.000005 gives false.
            return Math.abs(manualIntensity - 0) > 0.00001f;
        }

        @Override
        public ManualStraight instanceCopy() {
            ManualStraight manualStraight = new ManualStraight();
            manualStraight.manualIntensity = this.manualIntensity;
            // Null positions stay null in the copy, and non-null ones are copied through
            // copyInstance instead of being shared.
            manualStraight.controlPos = this.controlPos != null ? this.controlPos.copyInstance() : null;
            manualStraight.renderPos = this.renderPos != null ? this.renderPos.copyInstance() : null;
            return manualStraight;
        }
    }
}
