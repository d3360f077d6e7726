/*
 * Holds body-stretch settings: an automatic intensity and a list of manual stretch operations.
 * Each operation has its own intensity, top and bottom adjustments and an optional TallerPos band.
 * getLastManualStretchInfo lazily creates the operation being edited. lastManualSlimAdjusted
 * checks only the newest operation, while usedManualStretch checks all of them. Copies rebuild
 * each operation, including its TallerPos.
 */
package com.weltetec.xt.model.video;

import java.util.ArrayList;
import java.util.List;

public class StretchEditInfo extends BaseEditInfo {
    public float autoStretchIntensity;
    public final List<ManualStretchInfo> manualInfos;

    public StretchEditInfo() {
        this(6);
    }

    /**
     * The argument only sizes the list's initial capacity; the list can still grow past it.
     */
    public StretchEditInfo(int maxManualOpCount) {
        manualInfos = new ArrayList<>(maxManualOpCount);
    }

    private ManualStretchInfo createNewManualSlimInfo() {
        ManualStretchInfo slimFaceInfo = new ManualStretchInfo();
        manualInfos.add(slimFaceInfo);
        return slimFaceInfo;
    }

    /**
     * Replaces the automatic intensity and every manual operation with copies from other;
     * targetIndex is not changed.
     */
    synchronized public void changeIntensity(StretchEditInfo other) {
        this.autoStretchIntensity = other.autoStretchIntensity;

        this.manualInfos.clear();
        for (ManualStretchInfo manualInfo : other.manualInfos) {
            this.manualInfos.add(manualInfo.instanceCopy());
        }
    }

    public static class ManualStretchInfo {
        public float manualIntensity;
        public float adjustTop;
        public float adjustBottom;

        public TallerPos stretchPos;

        /**
         * Treats magnitudes at or below 1e-5 as zero, so 0.0001 counts as adjusted and 0.000001
         * does not; negative intensities count too.
         */
        public boolean adjusted() {
            return Math.abs(manualIntensity - 0.f) > 1e-05;
        }

        public ManualStretchInfo instanceCopy() {
            ManualStretchInfo info = new ManualStretchInfo();
            info.adjustBottom = this.adjustBottom;
            info.adjustTop = this.adjustTop;
            info.manualIntensity = this.manualIntensity;
            // A missing band stays null instead of being replaced by an empty TallerPos.
            info.stretchPos = this.stretchPos != null ? this.stretchPos.instanceCopy() : null;
            return info;
        }

    }

    @Override
    public StretchEditInfo instanceCopy() {
        StretchEditInfo info = new StretchEditInfo();
        info.targetIndex = this.targetIndex;
        info.autoStretchIntensity = this.autoStretchIntensity;
        for (ManualStretchInfo manualInfo : manualInfos) {
            info.manualInfos.add(manualInfo.instanceCopy());
        }

        return info;
    }

    /**
     * Never returns null: on an empty list it appends a blank operation. The result is the live
     * list element.
     */
    synchronized public ManualStretchInfo getLastManualStretchInfo() {
        if (manualInfos.isEmpty()) {
            return createNewManualSlimInfo();
        }
        return manualInfos.get(manualInfos.size() - 1);
    }

    /**
     * An empty list gives false without creating an operation, unlike getLastManualStretchInfo.
     */
    public boolean lastManualSlimAdjusted() {
        if (manualInfos.isEmpty()) {
            return false;
        }

        return manualInfos.get(manualInfos.size() - 1).adjusted();
    }

    public boolean usedManualStretch() {
        for (ManualStretchInfo manualInfo : manualInfos) {
            if (manualInfo.adjusted()) {
                return true;
            }
        }
        return false;
    }

    public static class TallerPos {
        public float lineTop;
        public float lineBottom;

        public TallerPos() {

        }

        public TallerPos(float lineTop, float lineBottom) {
            this.lineTop = lineTop;
            this.lineBottom = lineBottom;
        }

        public TallerPos instanceCopy() {
            return new TallerPos(lineTop, lineBottom);
        }
    }
}
