/*
 * Holds one round's slimming state: per-target automatic entries and an ordered list of manual
 * region edits, along with an auto flag. Automatic entries store a four-slot intensity array and a
 * mode. Manual entries store a rectangle, an angle, an intensity and a control position. Lookups
 * and getters work as in the other round classes. The update methods and instanceCopy rebuild the
 * lists from per-entry copies.
 */
package com.weltetec.xt.model.image;

import android.graphics.RectF;

import com.weltetec.xt.view.manual.SlimControlPos;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundSlimInfo extends RoundBaseInfo {

    /**
     * Starts as true; instanceCopy carries it over, but the update methods do not change it.
     */
    public boolean auto = true;
    public final List<AutoSlim> autoInfos = new ArrayList<>(3);
    public final List<ManualSlim> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundSlimInfo() {
    }

    public RoundSlimInfo(int roundId) {
        super(roundId);
    }

    public void addAutoInfo(AutoSlim info) {
        this.autoInfos.add(info);
    }

    public void addManualInfo(ManualSlim info) {
        this.manualInfos.add(info);
    }

    /**
     * Returns the first entry with a matching targetIndex, or null.
     */
    public AutoSlim findAutoInfo(int oriIndex) {
        for (AutoSlim info : this.autoInfos) {
            if (info.targetIndex == oriIndex)
                return info;
        }
        return null;
    }

    /**
     * Null when there are no manual edits; otherwise the most recently added one.
     */
    public ManualSlim findLastManualInfo() {
        return this.manualInfos.isEmpty() ? null : this.manualInfos.get(this.manualInfos.size() - 1);
    }

    public List<AutoSlim> getAutoInfos() {
        return new ArrayList<>(this.autoInfos);
    }

    public List<ManualSlim> getManualInfos() {
        return new ArrayList<>(this.manualInfos);
    }

    /**
     * True only when both lists are empty.
     */
    public boolean isEmpty() {
        return this.autoInfos.isEmpty() && this.manualInfos.isEmpty();
    }

    /**
     * Same test as isEmpty.
     */
    public boolean isInfosEmpty() {
        return this.autoInfos.isEmpty() && this.manualInfos.isEmpty();
    }

    /**
     * A null argument leaves the list as it is; otherwise the list is replaced with copies.
     */
    public void updateAutoInfos(List<AutoSlim> infos) {
        if (infos == null)
            return;
        this.autoInfos.clear();
        for (AutoSlim info : infos) {
            this.autoInfos.add(info.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualSlim> infos) {
        if (infos == null)
            return;
        this.manualInfos.clear();
        for (ManualSlim info : infos) {
            this.manualInfos.add(info.instanceCopy());
        }
    }

    /**
     * Copies both lists entry by entry and keeps the auto flag.
     */
    @Override
    public RoundSlimInfo instanceCopy() {
        RoundSlimInfo info = new RoundSlimInfo(this.roundId);
        for (int i = 0, size = this.autoInfos.size(); i < size; i++) {
            info.autoInfos.add(this.autoInfos.get(i).instanceCopy());
        }
        for (int i = 0, size = this.manualInfos.size(); i < size; i++) {
            info.manualInfos.add(this.manualInfos.get(i).instanceCopy());
        }
        info.auto = this.auto;
        return info;
    }

    public static class AutoSlim extends BaseAutoInfo {
        /**
         * Four slots, all zero by default.
         */
        private float[] autoIntensity = new float[4];
        private int autoMode;

        /**
         * Returns the internal array, so writing to it changes this entry.
         */
        public float[] getAutoIntensity() {
            return autoIntensity;
        }

        public int getAutoMode() {
            return autoMode;
        }

        /**
         * Keeps the caller's array itself rather than a copy.
         */
        public void setAutoIntensity(float[] autoIntensity) {
            this.autoIntensity = autoIntensity;
        }

        public void setAutoMode(int autoMode) {
            this.autoMode = autoMode;
        }

        /**
         * Scans every slot with GeometryUtil's inequality test and does not stop early. For
         * example, [0, 0, 0.3, 0] gives true and all zeros give false.
         */
        public boolean usedAuto() {
            boolean used = false;
            for (float intensity : this.autoIntensity) {
                if (GeometryUtil.isNotEqual(intensity, 0))
                    used = true;
            }
            return used;
        }

        /**
         * Clones the intensity array so the copy does not share it.
         */
        @Override
        public AutoSlim instanceCopy() {
            AutoSlim info = new AutoSlim();
            info.targetIndex = this.targetIndex;
            info.autoIntensity = this.autoIntensity.clone();
            info.autoMode = this.autoMode;
            return info;
        }
    }

    /**
     * manual slim
     */
    public static class ManualSlim extends BaseManualInfo {

        /**
         * Each entry owns its RectF; instanceCopy copies its values with set instead of sharing
         * the object.
         */
        public RectF slimRect = new RectF();
        public float radian;
        public float intensity;
        public SlimControlPos controlPos;

        /**
         * Tolerance of 1e-6: an intensity of 0.0000005 counts as not adjusted.
         */
        public boolean adjusted() {
            return Math.abs(intensity - 0) > 0.000001f;
        }

        /**
         * The control position is duplicated through copyInstance when it is present, and the
         * rectangle values are copied into the new entry's own RectF.
         */
        @Override
        public ManualSlim instanceCopy() {
            ManualSlim info = new ManualSlim();
            info.controlPos = this.controlPos == null ? null : this.controlPos.copyInstance();
            info.slimRect.set(this.slimRect);
            info.radian = this.radian;
            info.intensity = this.intensity;
            return info;
        }
    }
}
