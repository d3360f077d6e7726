/*
 * Holds the arm adjustments for one round, split into auto entries and manual entries. Auto
 * entries carry an overall intensity and radius plus per-arm-part values that can be filled from
 * the overall ones. Manual entries carry a control position, a rectangle, an angle and one
 * intensity. Callers read snapshots through the getters and replace contents through the update
 * methods, which store copies. A round counts as adjusted once any entry has a nonzero intensity.
 */
package com.weltetec.xt.model.image;

import android.graphics.RectF;

import com.weltetec.xt.view.manual.SlimControlPos;

import java.util.ArrayList;
import java.util.List;

public class RoundArmsInfo extends RoundBaseInfo {

    /**
     * Final lists whose contents are replaced in place by the update methods; add methods do not
     * reject duplicates.
     */
    public final List<AutoArmsInfo> autoArmsInfos = new ArrayList<>(3);
    public final List<ManualArmsInfo> manualArmsInfos = new ArrayList<>(10);

    @Deprecated
    public RoundArmsInfo() { }

    public RoundArmsInfo(int roundId) {
        super(roundId);
    }

    public void addArmsInfo(AutoArmsInfo armsInfo) {
        autoArmsInfos.add(armsInfo);
    }

    public void addManualInfo(ManualArmsInfo info) {
        manualArmsInfos.add(info);
    }

    /**
     * Linear scan that returns the first entry with a matching targetIndex, or null if none
     * matches; a later duplicate index is never returned.
     */
    public AutoArmsInfo findArmsInfo(int targetIndex) {
        for (AutoArmsInfo info : autoArmsInfos) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }
        return null;
    }

    /**
     * Null on an empty list, otherwise the most recently added manual entry.
     */
    public ManualArmsInfo findLastManualInfo() {
        return manualArmsInfos.isEmpty() ? null : manualArmsInfos.get(manualArmsInfos.size() - 1);
    }

    /**
     * A new list each call, so adding or removing on it leaves this round unchanged, though its
     * elements are the same objects held here.
     */
    public List<AutoArmsInfo> getAutoInfos() {
        return new ArrayList<>(autoArmsInfos);
    }

    public List<ManualArmsInfo> getManualInfos() {
        return new ArrayList<>(manualArmsInfos);
    }

    /**
     * Stops at the first auto or manual entry that reports an adjustment; an empty round returns
     * false.
     */
    public boolean isAdjusted() {
        for (AutoArmsInfo autoArmsInfo : autoArmsInfos) {
            if (autoArmsInfo.isAdjusted()) {
                return true;
            }
        }
        for (ManualArmsInfo manualInfo : manualArmsInfos) {
            if (manualInfo.isAdjusted()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return autoArmsInfos.isEmpty() && manualArmsInfos.isEmpty();
    }

    public void updateAutoInfos(List<AutoArmsInfo> newInfos) {
        // Null keeps the current entries, while an empty list clears them.
        if (newInfos == null) {
            return;
        }
        autoArmsInfos.clear();
        for (AutoArmsInfo newInfo : newInfos) {
            // Stores copies, so later edits to the caller's entries do not reach this round.
            autoArmsInfos.add(newInfo.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualArmsInfo> newInfos) {
        if (newInfos == null) {
            return;
        }
        manualArmsInfos.clear();
        for (ManualArmsInfo newInfo : newInfos) {
            manualArmsInfos.add(newInfo.instanceCopy());
        }
    }

    @Override
    public RoundArmsInfo instanceCopy() {
        RoundArmsInfo copy = new RoundArmsInfo(roundId);
        for (AutoArmsInfo info : autoArmsInfos) {
            copy.autoArmsInfos.add(info.instanceCopy());
        }
        for (ManualArmsInfo info : manualArmsInfos) {
            copy.manualArmsInfos.add(info.instanceCopy());
        }
        return copy;
    }

    public static class AutoArmsInfo extends BaseAutoInfo {
        /**
         * Radii start at 0.5, which satisfies radiusValid on a new entry.
         */
        public float allRadius = 0.5f;
        public float leftArmRadius = 0.5f;
        public float rightArmRadius = 0.5f;

        public float allIntensity;
        public float leftForearmIntensity;
        public float leftUpperarmIntensity;
        public float rightForearmIntensity;
        public float rightUpperarmIntensity;

        public boolean isAdjusted() {
            // Uses a 1e-6 tolerance, so an intensity of 5e-7 still counts as unadjusted.
            return Math.abs(allIntensity - (float) 0) > 1e-6f
                    || Math.abs(leftForearmIntensity - (float) 0) > 1e-6f
                    || Math.abs(leftUpperarmIntensity - (float) 0) > 1e-6f
                    || Math.abs(rightForearmIntensity - (float) 0) > 1e-6f
                    || Math.abs(rightUpperarmIntensity - (float) 0) > 1e-6f;
        }

        /**
         * Exact float comparison, true after setIntensitiesToAll has run with no later per-part
         * change.
         */
        public boolean isIntensitiesFromAll() {
            return allIntensity == leftForearmIntensity
                    && allIntensity == leftUpperarmIntensity
                    && allIntensity == rightForearmIntensity
                    && allIntensity == rightUpperarmIntensity
                    && allRadius == leftArmRadius
                    && allRadius == rightArmRadius;
        }

        /**
         * Checks only the two arm radii; allRadius is ignored.
         */
        public boolean radiusValid() {
            return leftArmRadius > 0 || rightArmRadius > 0;
        }

        public void setIntensitiesToAll() {
            leftForearmIntensity = allIntensity;
            leftUpperarmIntensity = allIntensity;
            rightForearmIntensity = allIntensity;
            rightUpperarmIntensity = allIntensity;
            leftArmRadius = allRadius;
            rightArmRadius = allRadius;
        }

        /**
         * Copies all eight values but not targetIndex, so this entry keeps its own target.
         */
        public void updateIntensity(AutoArmsInfo armsInfo) {
            allIntensity = armsInfo.allIntensity;
            leftForearmIntensity = armsInfo.leftForearmIntensity;
            leftUpperarmIntensity = armsInfo.leftUpperarmIntensity;
            rightForearmIntensity = armsInfo.rightForearmIntensity;
            rightUpperarmIntensity = armsInfo.rightUpperarmIntensity;
            allRadius = armsInfo.allRadius;
            leftArmRadius = armsInfo.leftArmRadius;
            rightArmRadius = armsInfo.rightArmRadius;
        }

        @Override
        public AutoArmsInfo instanceCopy() {
            AutoArmsInfo info = new AutoArmsInfo();
            // Copies targetIndex with the values, unlike updateIntensity.
            info.targetIndex = targetIndex;
            info.allIntensity = allIntensity;
            info.leftForearmIntensity = leftForearmIntensity;
            info.leftUpperarmIntensity = leftUpperarmIntensity;
            info.rightForearmIntensity = rightForearmIntensity;
            info.rightUpperarmIntensity = rightUpperarmIntensity;
            info.allRadius = allRadius;
            info.leftArmRadius = leftArmRadius;
            info.rightArmRadius = rightArmRadius;
            return info;
        }
    }

    public static class ManualArmsInfo extends BaseManualInfo {
        public SlimControlPos controlPos;
        public RectF slimRect = new RectF();
        public float radian;
        public float intensity;

        public boolean isAdjusted() {
            // Same 1e-6 tolerance as the auto entries.
            return Math.abs(intensity - (float) 0) > 1e-6f;
        }

        @Override
        public ManualArmsInfo instanceCopy() {
            ManualArmsInfo info = new ManualArmsInfo();
            // A null controlPos stays null. RectF.set copies the coordinates into the copy's own
            // rectangle, so the two rectangles are not shared.
            info.controlPos = controlPos != null ? controlPos.copyInstance() : null;
            info.slimRect.set(slimRect);
            info.radian = radian;
            info.intensity = intensity;
            return info;
        }
    }

}
