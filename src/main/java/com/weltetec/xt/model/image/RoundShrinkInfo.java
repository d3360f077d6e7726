/*
 * Holds one editing round's shrink adjustments: per-target automatic entries matched by
 * targetIndex, and an ordered list of manual entries. Each entry carries three float intensities,
 * for face shrink and for vertical and horizontal neck stretch as the field comments say. Callers
 * append entries, look one up by target index or take the newest manual entry, and get list copies
 * from the getters. The update methods and instanceCopy rebuild the lists from each entry's own
 * instanceCopy, so the result holds new entry objects.
 */
package com.weltetec.xt.model.image;

import app.face.contour.FloatGeometry;

import java.util.ArrayList;
import java.util.List;

public class RoundShrinkInfo extends RoundBaseInfo {

    /**
     * The list reference is final, but the list is public and can be changed directly; 3 is only
     * the starting capacity, not a limit.
     */
    public final List<AutoShrink> autoInfos = new ArrayList<>(3);
    /**
     * Order matters: findLastManualInfo treats the tail element as the current manual edit.
     */
    public final List<ManualShrink> manualInfos = new ArrayList<>(10);

    public RoundShrinkInfo() {
    }

    public RoundShrinkInfo(int roundId) {
        super(roundId);
    }

    public void addManualInfo(ManualShrink info) {
        this.manualInfos.add(info);
    }

    /**
     * Appends without checking for duplicates; if two entries share a targetIndex, findPersonInfo
     * only ever returns the earlier one.
     */
    public void addPersonInfo(AutoShrink info) {
        this.autoInfos.add(info);
    }

    /**
     * Returns null when no manual entry exists, so callers must check.
     */
    public ManualShrink findLastManualInfo() {
        return this.manualInfos.isEmpty() ? null : this.manualInfos.get(this.manualInfos.size() - 1);
    }

    /**
     * Linear scan that returns the first entry whose targetIndex matches, or null if none does.
     */
    public AutoShrink findPersonInfo(int oriIndex) {
        for (AutoShrink info : autoInfos) {
            if (info.targetIndex == oriIndex)
                return info;
        }
        return null;
    }

    /**
     * Only the list is copied; the entries are the same objects, so editing a returned entry
     * changes this round.
     */
    public List<AutoShrink> getAutoInfos() {
        return new ArrayList<>(this.autoInfos);
    }

    public List<ManualShrink> getManualInfos() {
        return new ArrayList<>(this.manualInfos);
    }

    /**
     * Looks only at automatic entries: a round with manual entries but no automatic ones still
     * counts as empty.
     */
    public boolean isEmpty() {
        return this.autoInfos.isEmpty();
    }

    /**
     * A null argument leaves the list as it is; an empty list clears it. Each entry is copied, so
     * later changes to the argument do not reach this round.
     */
    public void updateManualInfos(List<ManualShrink> infos) {
        if (infos == null)
            return;
        this.manualInfos.clear();
        for (ManualShrink info : infos) {
            this.manualInfos.add(info.instanceCopy());
        }
    }

    public void updatePersonInfos(List<AutoShrink> infos) {
        if (infos == null)
            return;
        this.autoInfos.clear();
        for (AutoShrink info : infos) {
            this.autoInfos.add(info.instanceCopy());
        }
    }

    /**
     * Builds a new round with the same roundId and copies every automatic and manual entry through
     * its own instanceCopy.
     */
    @Override
    public RoundShrinkInfo instanceCopy() {
        RoundShrinkInfo info = new RoundShrinkInfo(this.roundId);
        for (int i = 0, size = this.autoInfos.size(); i < size; i++) {
            info.autoInfos.add(this.autoInfos.get(i).instanceCopy());
        }
        for (int i = 0, size = this.manualInfos.size(); i < size; i++) {
            info.manualInfos.add(this.manualInfos.get(i).instanceCopy());
        }
        return info;
    }

    /**
     * shrink
     */
    public static class AutoShrink extends BaseAutoInfo {
        // 瘦脸拉伸强度
        public float size;
        // 细脖子垂直拉伸强度
        public float offsetV;
        // 细脖子水平拉伸强度
        public float offsetH;

        /**
         * Exact comparison with zero, unlike ManualShrink.adjusted, which allows a small
         * tolerance.
         */
        public boolean editNeckH() {
            return offsetH != 0;
        }

        public boolean editNeckV() {
            return offsetV != 0;
        }

        public boolean editShrink() {
            return size != 0;
        }

        /**
         * True only when all three intensities are exactly zero.
         */
        public boolean isDefault() {
            return size == 0 && offsetV == 0 && offsetH == 0;
        }

        /**
         * Scales all three intensities by the factor. For example, size 0.4 with factor 0.5
         * becomes 0.2, and a factor of 0 makes isDefault true.
         */
        public void multi(float type) {
            this.size *= type;
            this.offsetV *= type;
            this.offsetH *= type;
        }

        /**
         * Takes only the three intensities from the other entry; this entry's targetIndex stays
         * the same.
         */
        public void updateIntensity(AutoShrink other) {
            this.size = other.size;
            this.offsetV = other.offsetV;
            this.offsetH = other.offsetH;
        }

        @Override
        public AutoShrink instanceCopy() {
            AutoShrink info = new AutoShrink();
            info.targetIndex = this.targetIndex;
            info.size = this.size;
            info.offsetV = this.offsetV;
            info.offsetH = this.offsetH;
            return info;
        }
    }

    public static class ManualShrink extends BaseManualInfo {
        // 瘦脸拉伸强度
        public float size;
        // 细脖子垂直拉伸强度
        public float offsetV;
        // 细脖子水平拉伸强度
        public float offsetH;

        /**
         * Cloned in instanceCopy, so copies never share this array.
         */
        public float[] center;
        public float radius;

        /**
         * Uses a near-zero test, so tiny floating-point leftovers count as not adjusted.
         */
        public boolean adjusted() {
            return FloatGeometry.isNotNearZero(size)
                    || FloatGeometry.isNotNearZero(offsetV)
                    || FloatGeometry.isNotNearZero(offsetH);
        }

        @Override
        public ManualShrink instanceCopy() {
            ManualShrink info = new ManualShrink();
            info.size = this.size;
            info.offsetV = this.offsetV;
            info.offsetH = this.offsetH;
            info.center = this.center == null ? null : this.center.clone();
            info.radius = this.radius;
            return info;
        }
    }
}
