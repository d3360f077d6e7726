/*
 * Holds one round's tone adjustments: slider values keyed by menu id, a one-key flag, an edit
 * record and a list of selective-point histories. The getters hand out copies of the map and the
 * list rather than the live collections. updateInfo and instanceCopy transfer state between
 * objects by copying each history and every map entry. isAdjusted decides whether anything departs
 * from neutral by checking the flag and then each known slider against its default.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.record.AdjustEditRecord;

import app.util.GeometryUtil;
import app.geometry.EditHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RoundToneInfo extends RoundBaseInfo {

    public boolean usedOneKey;
    public AdjustEditRecord record;
    /**
     * Keys are MenuConst tone ids and values are slider progress; the concurrent map allows reads
     * and writes from different threads without outside locking.
     */
    public final ConcurrentHashMap<Integer, Float> toneProgress = new ConcurrentHashMap<>();
    public List<EditHistory> selectivePointsInfoList = new ArrayList<>();

    public RoundToneInfo(int roundId) {
        super(roundId);
    }

    @Deprecated
    public RoundToneInfo() {
    }

    public void addSelectivePointsInfo(EditHistory selectivePointsInfo) {
        selectivePointsInfoList.add(selectivePointsInfo);
    }

    /**
     * Returns the newest history, or null when the list is empty; unlike the getter below, it
     * hands back the stored object itself and not a copy.
     */
    public EditHistory findLastSelectivePointsInfo() {
        EditHistory selectivePointsInfo;
        if (selectivePointsInfoList.isEmpty()) {
            selectivePointsInfo = null;
        } else {
            selectivePointsInfo = selectivePointsInfoList.get(selectivePointsInfoList.size() - 1);
        }
        return selectivePointsInfo;
    }

    public List<EditHistory> getSelectivePointsInfoList() {
        List<EditHistory> result = new ArrayList<>();
        if (this.selectivePointsInfoList == null) {
            return result;
        }
        // The list is snapshotted before the loop so iteration walks a fixed sequence, and each
        // entry is then copied, so callers get a new list they can change freely.
        List<EditHistory> listCopy = new ArrayList<>(selectivePointsInfoList);
        for (EditHistory selectivePointsInfo : listCopy) {
            result.add(selectivePointsInfo.copy());
        }
        return result;
    }

    public ConcurrentHashMap<Integer, Float> getToneProgress() {
        return new ConcurrentHashMap<>(toneProgress);
    }

    /**
     * Each slider is compared with its neutral value: 0.5 for sliders that start centred, such as
     * exposure, contrast or temperature, and 0 for those that start at zero, such as fade, grain,
     * glow, clarity and dispersion. For example, an exposure stored as 0.6 is checked against 0.5,
     * while a glow of 0 matches its neutral value.
     */
    public boolean isAdjusted() {
        return usedOneKey
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_EXPOSURE), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_SATURATION), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_FADE), 0.f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_CONTRAST), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_GRAIN), 0.f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_AMBIANCE), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_GLOW), 0.f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_HIGHLIGHT), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_SHADOW), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_TEMP), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_HUE), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_SHARPEN), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_BRIGHTNESS), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_CLARITY), 0.f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_STRUCTURE), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_DISPERSION), 0.f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_VIGNETTE), 0.5f)
                || GeometryUtil.isDifferentNonNull(toneProgress.get(MenuConst.MENU_TONE_VIBRANCE), 0.5f);
    }

    public void updateInfo(RoundToneInfo other) {
        if (other == null) {
            return;
        }
        // When other's list is null, the current histories are kept; otherwise they are replaced
        // by copies of other's entries.
        if (other.selectivePointsInfoList != null) {
            selectivePointsInfoList.clear();
            for (EditHistory editHistory : other.selectivePointsInfoList) {
                selectivePointsInfoList.add(editHistory.copy());
            }
        }
        // Clearing before putAll drops any slider this object had that other lacks, so the map
        // ends up equal to other's.
        toneProgress.clear();
        this.usedOneKey = other.usedOneKey;
        // The record is assigned by reference here and in instanceCopy, so both objects point to
        // the same AdjustEditRecord.
        this.record = other.record;
        toneProgress.putAll(other.toneProgress);
    }

    @Override
    public RoundToneInfo instanceCopy() {
        RoundToneInfo newRoundToneInfo = new RoundToneInfo(roundId);
        for (EditHistory selectivePointsInfo : this.selectivePointsInfoList) {
            newRoundToneInfo.selectivePointsInfoList.add(selectivePointsInfo.copy());
        }
        newRoundToneInfo.toneProgress.putAll(toneProgress);
        newRoundToneInfo.usedOneKey = usedOneKey;
        newRoundToneInfo.record = record;
        return newRoundToneInfo;
    }
}
