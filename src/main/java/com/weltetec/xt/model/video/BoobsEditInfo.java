/*
 * Keeps an automatic breast intensity alongside a list of manual adjustment circles. Each circle
 * has a center, radius and intensity, plus an optional BreastPos holding a position and radius.
 * changeAutoIntensity transfers only the automatic value, while changeIntensity also rebuilds the
 * manual list from per-entry copies. The final list is refilled, never swapped.
 * getLastManualBoobsInfo returns the newest entry, creating one if none exist.
 */
package com.weltetec.xt.model.video;

import java.util.ArrayList;
import java.util.List;

public class BoobsEditInfo extends BaseEditInfo {
    /**
     * 自动大胸强度
     */
    public float autoBoobIntensity;

    /**
     * 手动调节信息
     */
    public final List<ManualBreastInfo> manualBreastInfos;

    public BoobsEditInfo() {
        this(1);
    }

    /**
     * reserve only sets the list's initial capacity; the list still starts empty.
     */
    public BoobsEditInfo(int reserve) {
        manualBreastInfos = new ArrayList<>(reserve);
    }

    /**
     * The manual list is left as it is, so its entries keep their current values.
     */
    public void changeAutoIntensity(BoobsEditInfo boobsEditInfo) {
        autoBoobIntensity = boobsEditInfo.autoBoobIntensity;
    }

    /**
     * Clears the list before refilling it, so no old entries remain. targetIndex is not changed,
     * and the source must be non-null.
     */
    public void changeIntensity(BoobsEditInfo boobsEditInfo) {
        autoBoobIntensity = boobsEditInfo.autoBoobIntensity;
        manualBreastInfos.clear();
        for (ManualBreastInfo manualBreastInfo : boobsEditInfo.manualBreastInfos) {
            manualBreastInfos.add(manualBreastInfo.instanceCopy());
        }
    }

    /**
     * Synchronized on this instance. Always returns an entry, appending a zeroed one when the list
     * is empty.
     */
    public synchronized ManualBreastInfo getLastManualBoobsInfo() {
        if (manualBreastInfos.isEmpty()) {
            ManualBreastInfo manualBreastInfo = new ManualBreastInfo();
            manualBreastInfos.add(manualBreastInfo);
            return manualBreastInfo;
        }
        return manualBreastInfos.get(manualBreastInfos.size() - 1);
    }

    /**
     * Returns false for an empty list. Returns true as soon as one entry has an intensity other
     * than 0, including a negative one.
     */
    public boolean useManual() {
        for (ManualBreastInfo manualBreastInfo : manualBreastInfos) {
            if (manualBreastInfo.intensity != 0f) {
                return true;
            }
        }
        return false;
    }

    public static class ManualBreastInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public BreastPos breastPos;

        public ManualBreastInfo instanceCopy() {
            ManualBreastInfo newInfo = new ManualBreastInfo();
            newInfo.centerX = centerX;
            newInfo.centerY = centerY;
            newInfo.radius = radius;
            newInfo.intensity = intensity;
            // A null position stays null; otherwise the entry gets its own BreastPos copy.
            newInfo.breastPos = breastPos == null ? null : breastPos.instanceCopy();
            return newInfo;
        }
    }

    public static class BreastPos {
        private float centerX;
        private float centerY;
        private float radius;
        private int viewWidth;
        private int viewHeight;

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getRadius() {
            return radius;
        }

        /**
         * Builds the copy through the three-argument constructor, carrying over the center and
         * radius.
         */
        public BreastPos instanceCopy() {
            return new BreastPos(centerX, centerY, radius);
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public void setCenterY(float centerY) {
            this.centerY = centerY;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        /**
         * Leaves the center and radius at 0 until the setters are called.
         */
        @Deprecated
        public BreastPos() {
        }

        public BreastPos(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    /**
     * Per-entry copies keep the new object's manual list independent of this one, and targetIndex
     * is carried over.
     */
    @Override
    public BoobsEditInfo instanceCopy() {
        BoobsEditInfo copy = new BoobsEditInfo();
        copy.targetIndex = targetIndex;
        copy.autoBoobIntensity = autoBoobIntensity;
        for (ManualBreastInfo manualBreastInfo : manualBreastInfos) {
            copy.manualBreastInfos.add(manualBreastInfo.instanceCopy());
        }
        return copy;
    }
}
