/*
 * Stores per-person side-face intensities for one round, matched by targetIndex. Every method that
 * touches the list is synchronized on the round object, so adds, lookups, copies and replacements
 * do not interleave on the same instance. Getters return a copy of the list, while updates and
 * instanceCopy copy each entry.
 */
package com.weltetec.xt.model.image;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundSideFaceInfo extends RoundBaseInfo {

    public final List<PersonSideFaceInfo> personInfos = new ArrayList<>();

    @Deprecated
    public RoundSideFaceInfo() {
    }

    public RoundSideFaceInfo(int roundId) {
        super(roundId);
    }

    /**
     * Appends with no duplicate check; findPersonInfo returns the first match.
     */
    public synchronized void addPersonInfo(PersonSideFaceInfo info) {
        this.personInfos.add(info);
    }

    /**
     * Returns null when no person has that index.
     */
    public synchronized PersonSideFaceInfo findPersonInfo(int oriIndex) {
        for (PersonSideFaceInfo info : this.personInfos) {
            if (info.targetIndex == oriIndex)
                return info;
        }
        return null;
    }

    /**
     * Shallow copy taken under the lock: the caller can iterate it freely, but the entries are the
     * live objects.
     */
    public synchronized List<PersonSideFaceInfo> getPersonInfos() {
        return new ArrayList<>(this.personInfos);
    }

    /**
     * A null source leaves this round as it is; otherwise the list is replaced with copies of
     * every source entry.
     */
    public synchronized void updatePersonInfos(RoundSideFaceInfo other) {
        if (other == null)
            return;
        this.personInfos.clear();
        for (PersonSideFaceInfo info : other.personInfos) {
            this.personInfos.add(info.instanceCopy());
        }
    }

    @Override
    public synchronized RoundSideFaceInfo instanceCopy() {
        RoundSideFaceInfo info = new RoundSideFaceInfo(this.roundId);
        for (int i = 0, size = this.personInfos.size(); i < size; i++) {
            info.personInfos.add(this.personInfos.get(i).instanceCopy());
        }
        return info;
    }

    public static class PersonSideFaceInfo extends BaseAutoInfo {
        /**
         * 嘴巴强度
         */
        public float mouth;

        /**
         * 双下巴强度
         */
        public float doubleChin;
        /**
         * 下颚线强度
         */
        public float jawline;
        /**
         * 下巴强度
         */
        public float jaw;
        /**
         * 矫正正脸
         */
        public float fixForward;

        /**
         * Compares each of the five values with zero using GeometryUtil's inequality test; a
         * change to any one counts.
         */
        public boolean isAdjust() {
            return GeometryUtil.isNotEqual(mouth, 0) || GeometryUtil.isNotEqual(doubleChin, 0)
                    || GeometryUtil.isNotEqual(jaw, 0) || GeometryUtil.isNotEqual(jawline, 0)
                    || GeometryUtil.isNotEqual(fixForward, 0);
        }

        /**
         * Copies targetIndex and all five intensities into a new entry.
         */
        @Override
        public PersonSideFaceInfo instanceCopy() {
            PersonSideFaceInfo info = new PersonSideFaceInfo();
            info.targetIndex = this.targetIndex;
            info.mouth = this.mouth;
            info.doubleChin = this.doubleChin;
            info.jawline = this.jawline;
            info.jaw = this.jaw;
            info.fixForward = this.fixForward;
            return info;
        }
    }
}
