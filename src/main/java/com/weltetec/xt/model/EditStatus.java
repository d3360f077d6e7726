/*
 * Holds app-wide editing state in static fields: which tips and guides have been shown, which
 * features have had an edit record saved, the per-feature use-last-record values, the trial and
 * popup counters, and the current face and body selection. Most setters change the field and then
 * write the same value to StatusStore under a string key, so the value outlives the process.
 * reset() sets the session values back to their defaults. It loads persisted booleans that are
 * still false, and ints that are still -1, from StatusStore. Those fields hold their defaults
 * until reset() has run.
 */
package com.weltetec.xt.model;

import app.prefs.StatusStore;

/**
 * 编辑是否保存过和提示框已显示过
 */
public class EditStatus {
    /**
     * On every call, reset() sets this group to true, together with the two Cam flags below. Each
     * flag has a setter that writes true to StatusStore, but this class never reads these keys
     * back from StatusStore.
     */
    public static boolean showedBeautyBlurTip;
    public static boolean showedBeautyTuningTip;
    public static boolean showedBeautySkinTip;
    public static boolean showedBeautyReflectorTip;
    public static boolean showedBeautySkinMovedTip;
    public static boolean showedBeautyBodySelectTip;
    public static boolean frameInterpolationSlowTip;
    public static boolean showedBodySlimSelectTip;
    public static boolean showedFaceShapeSelectTip;
    public static boolean showedReshapeResizeTutorial;
    public static boolean showedCamFaceShapeSelectTip;
    public static boolean showedCamBodySlimSelectTip;

    /**
     * reset() loads these three mask flags from StatusStore while they are false. Their setters
     * set them to true, and resetEditMask() clears them both in memory and in storage.
     */
    public static boolean showedEditFaceMagicMask;
    public static boolean showedEditBodyMagicMask;
    public static boolean showedEditManualBodyMagicMask;
    // 人脸是点拖编辑提示
    public static boolean showedEditFacePointAdjustTip;

    /**
     * These are per-feature flags for the record-save tip. Once a flag is true, its setter returns
     * early, so repeat calls write nothing.
     */
    public static boolean faceShowedEditRecordSaveTip;
    public static boolean beautyShowedEditRecordSaveTip;
    public static boolean stereoShowedEditRecordSaveTip;
    public static boolean adjustShowedEditRecordSaveTip;
    public static boolean makeupShowedEditRecordSaveTip;
    public static boolean savedEditRecord;
    //保存编辑记录时填充预设描述tip
    public static boolean faceShowedRecordPresetTip;
    public static boolean beautyShowedRecordPresetTip;
    public static boolean stereoShowedRecordPresetTip;
    public static boolean adjustShowedRecordPresetTip;
    public static boolean makeupShowedRecordPresetTip;
    //编辑记录删除记录tip
    public static boolean showedEditRecordDeleteTip;

    /**
     * These per-feature flags mark that a record was saved for that feature. As with the save-tip
     * flags, the setters skip the write when the flag is already true, and reset() loads them
     * while they are false.
     */
    public static boolean savedFaceEditRecord;
    public static boolean savedBeautyEditRecord;
    public static boolean savedStereoEditRecord;
    public static boolean savedAdjustEditRecord;
    public static boolean savedMakeupEditRecord;

    /**
     * -1 means not yet loaded. reset() replaces -1 with the stored int, defaulting to 0, and
     * leaves any other value alone. The setters store any int, so storing -1 makes each later
     * reset() read StatusStore again.
     */
    public static int faceShowedUseLastRecord = -1;
    public static int beautyShowedUseLastRecord = -1;
    public static int stereoShowedUseLastRecord = -1;
    public static int adjustShowedUseLastRecord = -1;
    public static int makeupShowedUseLastRecord = -1;

    /**
     * These are the indexes of the selected face and body. reset() returns both to 0, and nothing
     * here persists them.
     */
    public static int selectedFace = 0;
    public static int selectedBody = 0;

    /**
     * The trial counters start at -1 and reset() does not load them. Each update adds one and then
     * stores the result, so starting from -1 the first update stores 0 and the second stores 1.
     */
    public static int beautyProTrialCount = -1;
    public static int enhanceProTrialCount = -1;
    public static int frameInterpolationProTrialCount = -1;

    /**
     * The pop count uses the same increment-then-store step. changeDetectModeNeverPop only becomes
     * true through its updater, and reset() does not load it.
     */
    public static int changeDetectModePopCount = -1;
    public static boolean changeDetectModeNeverPop;

    // 分身多选引导
    public static boolean showedMultiFaceSelect;
    public static boolean showedMultiBodySelect;

    /** The multi-person pick guide was shown in this editing session (reset() clears it). */
    public static void setShowedMultiFaceSelect() {
        showedMultiFaceSelect = true;
    }

    /**
     * Sets the body flag in memory only, with no StatusStore write.
     */
    public static void setShowedMultiBodySelect() {
        showedMultiBodySelect = true;
    }

    /**
     * Starts at -1 like the trial counters. Its updater increments it and then stores the new
     * value.
     */
    public static int beautyOneKeyAnimCount = -1;

    /**
     * The increment comes before the write, so the stored value is the in-memory count after this
     * call: -1 becomes 0, and 0 is written.
     */
    public static void updateBeautyProTrialCount() {
        beautyProTrialCount++;
        StatusStore.writeInt("beautyProTrailCount", beautyProTrialCount);
    }

    /**
     * Same increment-then-store step as the beauty counter, under its own key.
     */
    public static void updateEnhanceProTrial() {
        enhanceProTrialCount++;
        StatusStore.writeInt("enhanceProTrialCount", enhanceProTrialCount);
    }

    public static void updateFrameInterpolationProTrial() {
        frameInterpolationProTrialCount++;
        StatusStore.writeInt("frameInterpolationProTrialCount", frameInterpolationProTrialCount);
    }

    public static void updateBeautyOneKeyAnimCount() {
        beautyOneKeyAnimCount++;
        StatusStore.writeInt("beautyOneKeyAnimCount", beautyOneKeyAnimCount);
    }

    /**
     * Writes true both in memory and in storage. No call in this class sets it back to false.
     */
    public static void updateChangeDetectModeNeverPop() {
        changeDetectModeNeverPop = true;
        StatusStore.writeBoolean("changeDetectModeNeverPop", true);
    }

    /**
     * The increment comes first, so the store holds the count including this call. Starting from
     * -1, three calls store 2.
     */
    public static void updateChangeDetectModePopCount() {
        changeDetectModePopCount++;
        StatusStore.writeInt("changeDetectModePopCount", changeDetectModePopCount);
    }

    /**
     * Per-session selection state goes back to its defaults, and a fixed set of tip flags is
     * forced to true. Persisted flags and ints are pulled from StatusStore only where memory still
     * holds the default. Once a flag is true or an int is not -1, later reset() calls skip reading
     * that key.
     */
    public static void reset() {
        selectedFace = 0;
        selectedBody = 0;
        showedMultiFaceSelect = false;
        showedMultiBodySelect = false;

        // These flags become true whatever StatusStore holds, so after reset() each one reads true
        // until it is assigned directly.
        showedFaceShapeSelectTip = true;
        showedBodySlimSelectTip = true;
        showedReshapeResizeTutorial = true;
        showedBeautyBlurTip = true;
        showedBeautyTuningTip = true;
        showedBeautySkinTip = true;
        showedBeautyReflectorTip = true;
        showedBeautySkinMovedTip = true;
        showedBeautyBodySelectTip = true;
        frameInterpolationSlowTip = true;
        showedCamFaceShapeSelectTip = true;
        showedCamBodySlimSelectTip = true;

        // Each persisted flag is read only while it is false. A true value in memory is kept and
        // the store is not touched. A false value takes the stored one, which defaults to false
        // when the key is absent.
        if (!showedEditFaceMagicMask)
            showedEditFaceMagicMask = StatusStore.readBoolean("showedEditFaceMask", false);
        if (!showedEditBodyMagicMask)
            showedEditBodyMagicMask = StatusStore.readBoolean("showedEditBodyMask", false);
        if (!showedEditManualBodyMagicMask)
            showedEditManualBodyMagicMask = StatusStore.readBoolean("showedEditManualBodyMask", false);
        if (!showedEditFacePointAdjustTip)
            showedEditFacePointAdjustTip = StatusStore.readBoolean("funcEditFacePointAdjustTutorial", false);

        // The record-tip and saved-record flags follow the same read-while-false rule. Once one of
        // them is true, reset() keeps it true unless it is assigned directly.
        if (!faceShowedEditRecordSaveTip)
            faceShowedEditRecordSaveTip = StatusStore.readBoolean("faceShowedEditRecordSaveTip", false);
        if (!beautyShowedEditRecordSaveTip)
            beautyShowedEditRecordSaveTip = StatusStore.readBoolean("beautyShowedEditRecordSaveTip", false);
        if (!stereoShowedEditRecordSaveTip)
            stereoShowedEditRecordSaveTip = StatusStore.readBoolean("stereoShowedEditRecordSaveTip", false);
        if (!adjustShowedEditRecordSaveTip)
            adjustShowedEditRecordSaveTip = StatusStore.readBoolean("adjustShowedEditRecordSaveTip", false);
        if (!makeupShowedEditRecordSaveTip)
            makeupShowedEditRecordSaveTip = StatusStore.readBoolean("makeupShowedEditRecordSaveTip", false);
        if (!savedEditRecord)
            savedEditRecord = StatusStore.readBoolean("savedEditRecord", false);
        if (!faceShowedRecordPresetTip)
            faceShowedRecordPresetTip = StatusStore.readBoolean("faceShowedRecordPresetTip", false);
        if (!beautyShowedRecordPresetTip)
            beautyShowedRecordPresetTip = StatusStore.readBoolean("beautyShowedRecordPresetTip", false);
        if (!stereoShowedRecordPresetTip)
            stereoShowedRecordPresetTip = StatusStore.readBoolean("stereoShowedRecordPresetTip", false);
        if (!adjustShowedRecordPresetTip)
            adjustShowedRecordPresetTip = StatusStore.readBoolean("adjustShowedRecordPresetTip", false);
        if (!makeupShowedRecordPresetTip)
            makeupShowedRecordPresetTip = StatusStore.readBoolean("makeupShowedRecordPresetTip", false);
        if (!showedEditRecordDeleteTip)
            showedEditRecordDeleteTip = StatusStore.readBoolean("showedEditRecordDeleteTip", false);
        if (!savedFaceEditRecord)
            savedFaceEditRecord = StatusStore.readBoolean("savedFaceEditRecord", false);
        if (!savedBeautyEditRecord)
            savedBeautyEditRecord = StatusStore.readBoolean("savedBeautyEditRecord", false);
        if (!savedStereoEditRecord)
            savedStereoEditRecord = StatusStore.readBoolean("savedStereoEditRecord", false);
        if (!savedAdjustEditRecord)
            savedAdjustEditRecord = StatusStore.readBoolean("savedAdjustEditRecord", false);
        if (!savedMakeupEditRecord)
            savedMakeupEditRecord = StatusStore.readBoolean("savedMakeupEditRecord", false);

        // These ints use -1 to mean not loaded, and a missing key yields 0. After that, reset()
        // will not read the key again unless the value is set back to -1.
        if (faceShowedUseLastRecord == -1)
            faceShowedUseLastRecord = StatusStore.readInt("faceShowedUseLastEditRecord", 0);
        if (beautyShowedUseLastRecord == -1)
            beautyShowedUseLastRecord = StatusStore.readInt("beautyShowedUseLastEditRecord", 0);
        if (stereoShowedUseLastRecord == -1)
            stereoShowedUseLastRecord = StatusStore.readInt("stereoShowedUseLastEditRecord", 0);
        if (adjustShowedUseLastRecord == -1)
            adjustShowedUseLastRecord = StatusStore.readInt("adjustShowedUseLastEditRecord", 0);
        if (makeupShowedUseLastRecord == -1)
            makeupShowedUseLastRecord = StatusStore.readInt("makeupShowedUseLastEditRecord", 0);
    }

    /**
     * 重置编辑蒙版提示tip
     */
    public static void resetEditMask() {
        // Both memory and storage are cleared. reset() only reads the store while a flag is false,
        // so clearing memory alone would let the next reset() reload true.
        EditStatus.showedEditFaceMagicMask = false;
        StatusStore.writeBoolean("showedEditFaceMask", false);
        EditStatus.showedEditBodyMagicMask = false;
        StatusStore.writeBoolean("showedEditBodyMask", false);
        EditStatus.showedEditManualBodyMagicMask = false;
        StatusStore.writeBoolean("showedEditManualBodyMask", false);
    }

    /**
     * Setters of this form write memory and then storage every time, even when the flag is already
     * true.
     */
    public static void setShowedBeautyBlurTip() {
        EditStatus.showedBeautyBlurTip = true;
        StatusStore.writeBoolean("showedBeautyBlurTip", true);
    }

    public static void setShowedBeautyTuningTip() {
        EditStatus.showedBeautyTuningTip = true;
        StatusStore.writeBoolean("showedBeautyTuningTip", true);
    }

    public static void setShowedBeautySkinTip() {
        EditStatus.showedBeautySkinTip = true;
        StatusStore.writeBoolean("showedBeautySkinTip", true);
    }

    public static void setShowedBeautyReflectorTip() {
        EditStatus.showedBeautyReflectorTip = true;
        StatusStore.writeBoolean("showedBeautyReflectorTip", true);
    }

    public static void setShowedBeautySkinMovedTip() {
        EditStatus.showedBeautySkinMovedTip = true;
        StatusStore.writeBoolean("showedBeautySkinMovedTip", true);
    }

    public static void setShowedBeautyBodySelectTip() {
        EditStatus.showedBeautyBodySelectTip = true;
        StatusStore.writeBoolean("showedVideoBeautyBodySelectTip", true);
    }

    public static void setFrameInterpolationSlowTip() {
        EditStatus.frameInterpolationSlowTip = true;
        StatusStore.writeBoolean("frameInterpolationSlowTip", true);
    }

    public static void setShowedBodySlimSelectTip() {
        EditStatus.showedBodySlimSelectTip = true;
        StatusStore.writeBoolean("showedBodySlimSelectTip", true);
    }

    public static void setShowedFaceShapeSelectTip() {
        EditStatus.showedFaceShapeSelectTip = true;
        StatusStore.writeBoolean("showedFaceShapeSelectTip", true);
    }

    public static void setShowedReshapeResizeTutorial() {
        EditStatus.showedReshapeResizeTutorial = true;
        StatusStore.writeBoolean("showedReshapeResizeTutorial", true);
    }

    public static void setShowedCamFaceShapeSelectTip() {
        EditStatus.showedCamFaceShapeSelectTip = true;
        StatusStore.writeBoolean("showedCamFaceShapeSelectTip", true);
    }

    public static void setShowedCamBodySlimSelectTip() {
        EditStatus.showedCamBodySlimSelectTip = true;
        StatusStore.writeBoolean("showedBodySlimSelectTip", true);
    }

    public static void setShowedEditFaceMask() {
        EditStatus.showedEditFaceMagicMask = true;
        StatusStore.writeBoolean("showedEditFaceMask", true);
    }

    public static void setShowedEditBodyMask() {
        EditStatus.showedEditBodyMagicMask = true;
        StatusStore.writeBoolean("showedEditBodyMask", true);
    }

    public static void setShowedEditManualBodyMagicMask() {
        EditStatus.showedEditManualBodyMagicMask = true;
        StatusStore.writeBoolean("showedEditManualBodyMask", true);
    }

    /**
     * Writes under the same key that reset() reads for showedEditFacePointAdjustTip, so a true
     * written here is loaded by the next reset() in a new process.
     */
    public static void setShowedFacePointAdjust() {
        EditStatus.showedEditFacePointAdjustTip = true;
        StatusStore.writeBoolean("funcEditFacePointAdjustTutorial", true);
    }

    public static void setFaceShowedEditRecordSaveTip() {
        // Returning early keeps repeat calls from writing the same true to StatusStore again.
        if (faceShowedEditRecordSaveTip) {
            //已经显示，不更新
            return;
        }
        EditStatus.faceShowedEditRecordSaveTip = true;
        StatusStore.writeBoolean("faceShowedEditRecordSaveTip", true);
    }

    public static void setBeautyShowedEditRecordSaveTip() {
        if (beautyShowedEditRecordSaveTip) {
            //已经显示，不更新
            return;
        }
        EditStatus.beautyShowedEditRecordSaveTip = true;
        StatusStore.writeBoolean("beautyShowedEditRecordSaveTip", true);
    }

    public static void setStereoShowedEditRecordSaveTip() {
        if (stereoShowedEditRecordSaveTip) {
            //已经显示，不更新
            return;
        }
        EditStatus.stereoShowedEditRecordSaveTip = true;
        StatusStore.writeBoolean("stereoShowedEditRecordSaveTip", true);
    }

    public static void setAdjustShowedEditRecordSaveTip() {
        if (adjustShowedEditRecordSaveTip) {
            //已经显示，不更新
            return;
        }
        EditStatus.adjustShowedEditRecordSaveTip = true;
        StatusStore.writeBoolean("adjustShowedEditRecordSaveTip", true);
    }

    public static void setMakeupShowedEditRecordSaveTip() {
        if (makeupShowedEditRecordSaveTip) {
            //已经显示，不更新
            return;
        }
        EditStatus.makeupShowedEditRecordSaveTip = true;
        StatusStore.writeBoolean("makeupShowedEditRecordSaveTip", true);
    }

    /**
     * Sets the general saved-record flag under the key reset() reads. It is separate from the five
     * per-feature saved flags.
     */
    public static void updateFirstSaveEditRecord() {
        EditStatus.savedEditRecord = true;
        StatusStore.writeBoolean("savedEditRecord", true);
    }

    /**
     * The preset-tip setters write on every call, unlike the save-tip setters above, which skip
     * the write when the flag is already true.
     */
    public static void setFaceShowedRecordPresetTip() {
        EditStatus.faceShowedRecordPresetTip = true;
        StatusStore.writeBoolean("faceShowedRecordPresetTip", true);
    }

    public static void setBeautyShowedRecordPresetTip() {
        EditStatus.beautyShowedRecordPresetTip = true;
        StatusStore.writeBoolean("beautyShowedRecordPresetTip", true);
    }

    public static void setStereoShowedRecordPresetTip() {
        EditStatus.stereoShowedRecordPresetTip = true;
        StatusStore.writeBoolean("stereoShowedRecordPresetTip", true);
    }

    public static void setAdjustShowedRecordPresetTip() {
        EditStatus.adjustShowedRecordPresetTip = true;
        StatusStore.writeBoolean("adjustShowedRecordPresetTip", true);
    }

    public static void setMakeupShowedRecordPresetTip() {
        EditStatus.makeupShowedRecordPresetTip = true;
        StatusStore.writeBoolean("makeupShowedRecordPresetTip", true);
    }

    public static void setShowedEditRecordDeleteTip() {
        EditStatus.showedEditRecordDeleteTip = true;
        StatusStore.writeBoolean("showedEditRecordDeleteTip", true);
    }

    public static void setSavedFaceEditRecord() {
        // Only a call that finds the flag false changes it and writes the store. This includes a
        // flag that reset() has already loaded as true.
        if (savedFaceEditRecord) {
            return;
        }
        savedFaceEditRecord = true;
        StatusStore.writeBoolean("savedFaceEditRecord", true);
    }

    public static void setSavedBeautyEditRecord() {
        if (savedBeautyEditRecord) {
            return;
        }
        savedBeautyEditRecord = true;
        StatusStore.writeBoolean("savedBeautyEditRecord", true);
    }

    public static void setSavedStereoEditRecord() {
        if (savedStereoEditRecord) {
            return;
        }
        savedStereoEditRecord = true;
        StatusStore.writeBoolean("savedStereoEditRecord", true);
    }

    public static void setSavedAdjustEditRecord() {
        if (savedAdjustEditRecord) {
            return;
        }
        savedAdjustEditRecord = true;
        StatusStore.writeBoolean("savedAdjustEditRecord", true);
    }

    public static void setSavedMakeupEditRecord() {
        if (savedMakeupEditRecord) {
            return;
        }
        savedMakeupEditRecord = true;
        StatusStore.writeBoolean("savedMakeupEditRecord", true);
    }

    /**
     * Stores whatever int is passed, with no range check, both in memory and under the key reset()
     * reads. Passing -1 leaves the field in its not-loaded state.
     */
    public static void setFaceShowedUseLastRecord(int showedUseLastRecord) {
        EditStatus.faceShowedUseLastRecord = showedUseLastRecord;
        StatusStore.writeInt("faceShowedUseLastEditRecord", showedUseLastRecord);
    }

    public static void setBeautyShowedUseLastRecord(int beautyShowedUseLastRecord) {
        EditStatus.beautyShowedUseLastRecord = beautyShowedUseLastRecord;
        StatusStore.writeInt("beautyShowedUseLastEditRecord", beautyShowedUseLastRecord);
    }

    public static void setStereoShowedUseLastRecord(int stereoShowedUseLastRecord) {
        EditStatus.stereoShowedUseLastRecord = stereoShowedUseLastRecord;
        StatusStore.writeInt("stereoShowedUseLastEditRecord", stereoShowedUseLastRecord);
    }

    public static void setAdjustShowedUseLastRecord(int adjustShowedUseLastRecord) {
        EditStatus.adjustShowedUseLastRecord = adjustShowedUseLastRecord;
        StatusStore.writeInt("adjustShowedUseLastEditRecord", adjustShowedUseLastRecord);
    }

    public static void setMakeupShowedUseLastRecord(int makeupShowedUseLastRecord) {
        EditStatus.makeupShowedUseLastRecord = makeupShowedUseLastRecord;
        StatusStore.writeInt("makeupShowedUseLastEditRecord", makeupShowedUseLastRecord);
    }
}
