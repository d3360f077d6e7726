/*
 * Holds one round's neck adjustments as a list of entries, one per target, each with a three-value
 * intensity array. Entries are looked up by target index and replaced from another list. Both the
 * replace path and instanceCopy copy every entry, so a copied round shares no intensity arrays
 * with its source.
 */
package com.weltetec.xt.model.image;

import java.util.ArrayList;
import java.util.List;

public class RoundNeckInfo extends RoundBaseInfo {

    /**
     * Starts with room for three entries. Nothing stops two entries from having the same
     * targetIndex; findAutoInfo then returns the earlier one.
     */
    public List<AutoNeck> autoNeckInfo = new ArrayList<>(3);


    public void addAutoNeckInfo(AutoNeck autoNeck) {
        autoNeckInfo.add(autoNeck);
    }

    /**
     * Scans in list order and returns the first entry whose targetIndex matches, or null when none
     * does.
     */
    public AutoNeck findAutoInfo(int targetIndex) {
        for (AutoNeck info : autoNeckInfo) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }
        return null;
    }

    public List<AutoNeck> getAutoNeckInfo() {
        // Returns a new list, so adding or removing items does not touch the stored list, but the
        // entries in it are the same objects.
        return autoNeckInfo == null ? new ArrayList<>() : new ArrayList<>(autoNeckInfo);
    }

    public boolean isInfosEmpty() {
        return autoNeckInfo.isEmpty();
    }

    @Deprecated
    public RoundNeckInfo() {
    }

    /**
     * A null list leaves the current entries as they are, while an empty list clears them. Each
     * entry is copied, so later edits to the source entries do not reach this round.
     */
    public void updateAutoInfos(List<AutoNeck> autoHeadInfo) {
        if (autoHeadInfo == null) {
            return;
        }
        this.autoNeckInfo.clear();
        for (AutoNeck info : autoHeadInfo) {
            autoNeckInfo.add(info.instanceCopy());
        }
    }

    @Override
    public RoundNeckInfo instanceCopy() {
        RoundNeckInfo copy = new RoundNeckInfo(roundId);
        for (int i = 0; i < autoNeckInfo.size(); i++) {
            AutoNeck autoNeck = autoNeckInfo.get(i);
            copy.autoNeckInfo.add(autoNeck.instanceCopy());
        }
        return copy;
    }

    public RoundNeckInfo(int roundId) {
        super(roundId);
    }

    public static class AutoNeck extends BaseAutoInfo {

        public float[] intensity;

        public AutoNeck() {
            this.intensity = new float[3];
        }

        /**
         * Compares exactly against zero, so even a tiny value counts as adjusted.
         */
        public boolean adjusted() {
            for (float v : intensity) {
                if (v != 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public AutoNeck instanceCopy() {
            AutoNeck copy = new AutoNeck();
            // The clone gives the copy its own array, so editing the copy's intensities leaves
            // this entry unchanged.
            copy.intensity = intensity.clone();
            copy.targetIndex = targetIndex;
            return copy;
        }
    }

}
