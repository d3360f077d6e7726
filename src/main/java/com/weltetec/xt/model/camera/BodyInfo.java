/*
 * Holds the body slider values for one camera edit. There are four waist variants, and autoMode
 * chooses which one is active; there are also separate intensities for the belly, chest, butt,
 * neck, shoulders, legs and similar areas. editMode chooses the single field that getIntensity and
 * updateIntensity work on. Editing a waist variant also changes autoMode, and every waist check
 * (getWaistIntensity, the isAdjust methods, isBodyAdjust and checkUsedPro) looks only at the
 * active variant, so an inactive waist value is ignored even when it is non-zero. Default values
 * and resetting are handled by CameraEditDataHelper.
 */
package com.weltetec.xt.model.camera;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.helper.CameraEditDataHelper;

import app.util.GeometryUtil;

import java.util.List;

public class BodyInfo {
    public float waist1Intensity;   //腰形1

    public float waist2Intensity;   //腰形2
    public float waist3Intensity;   //腰形3
    public float waistAutoIntensity;   //腰形自动
    /**
     * Starts at 0, so waist2Intensity is the active waist until a waist slider is edited through
     * updateIntensity.
     */
    public int autoMode;    //腰形模式：0 腰形2，1 腰形自动，2 腰形1，3 腰形3

    public float shrinkIntensity;   //瘦身
    public float boobIntensity;     //胸部
    public float bellyIntensity;    //肚子
    public float buttIntensity;     //臀部

    public float neckIntensity;     //脖长
    public float shoulderIntensity;     //削肩
    public float lengthIntensity;     //长腿


    public float broadIntensity;     //窄肩
    public float longerIntensity;     //头身比
    public float legsIntensity;     //小腿

    /**
     * Starts at -1. Whenever editMode matches no listed MenuConst case, getIntensity returns 0 and
     * updateIntensity does nothing.
     */
    public int editMode = -1;

    /**
     * Zeroes every intensity, but autoMode and editMode stay as they were, so the same waist
     * variant remains active after the reset.
     */
    public void resetIntensities() {
        waist1Intensity = 0;
        waist2Intensity = 0;
        waist3Intensity = 0;
        waistAutoIntensity = 0;
        shrinkIntensity = 0;
        boobIntensity = 0;
        bellyIntensity = 0;
        buttIntensity = 0;
        neckIntensity = 0;
        shoulderIntensity = 0;
        lengthIntensity = 0;
        broadIntensity = 0;
        longerIntensity = 0;
        legsIntensity = 0;
    }

    /**
     * Returns only the waist field chosen by autoMode. For example, with autoMode 1 and
     * waistAutoIntensity 0.4 it returns 0.4, whatever the other waist fields hold. A value outside
     * 0 to 3 returns 0f.
     */
    public float getWaistIntensity() {
        if (autoMode == 2) {
            return waist1Intensity;
        } else if (autoMode == 0) {
            return waist2Intensity;
        } else if (autoMode == 3) {
            return waist3Intensity;
        } else if (autoMode == 1) {
            return waistAutoIntensity;
        }
        return 0f;
    }

    /**
     * Copies each field whose value in bodyInfo is not zero by GeometryUtil.isEqual and keeps the
     * current value where it is zero. autoMode and editMode are not copied, so the active waist
     * does not change. A null argument changes nothing.
     */
    public void copyValidIntensities(BodyInfo bodyInfo) {
        if (bodyInfo == null) {
            return;
        }
        waist1Intensity = GeometryUtil.isEqual(bodyInfo.waist1Intensity, 0f) ? waist1Intensity : bodyInfo.waist1Intensity;
        waist2Intensity = GeometryUtil.isEqual(bodyInfo.waist2Intensity, 0f) ? waist2Intensity : bodyInfo.waist2Intensity;
        waist3Intensity = GeometryUtil.isEqual(bodyInfo.waist3Intensity, 0f) ? waist3Intensity : bodyInfo.waist3Intensity;
        waistAutoIntensity = GeometryUtil.isEqual(bodyInfo.waistAutoIntensity, 0f) ? waistAutoIntensity : bodyInfo.waistAutoIntensity;
        shrinkIntensity = GeometryUtil.isEqual(bodyInfo.shrinkIntensity, 0f) ? shrinkIntensity : bodyInfo.shrinkIntensity;
        boobIntensity = GeometryUtil.isEqual(bodyInfo.boobIntensity, 0f) ? boobIntensity : bodyInfo.boobIntensity;
        bellyIntensity = GeometryUtil.isEqual(bodyInfo.bellyIntensity, 0f) ? bellyIntensity : bodyInfo.bellyIntensity;
        buttIntensity = GeometryUtil.isEqual(bodyInfo.buttIntensity, 0f) ? buttIntensity : bodyInfo.buttIntensity;
        neckIntensity = GeometryUtil.isEqual(bodyInfo.neckIntensity, 0f) ? neckIntensity : bodyInfo.neckIntensity;
        shoulderIntensity = GeometryUtil.isEqual(bodyInfo.shoulderIntensity, 0f) ? shoulderIntensity : bodyInfo.shoulderIntensity;
        lengthIntensity = GeometryUtil.isEqual(bodyInfo.lengthIntensity, 0f) ? lengthIntensity : bodyInfo.lengthIntensity;
        broadIntensity = GeometryUtil.isEqual(bodyInfo.broadIntensity, 0f) ? broadIntensity : bodyInfo.broadIntensity;
        longerIntensity = GeometryUtil.isEqual(bodyInfo.longerIntensity, 0f) ? longerIntensity : bodyInfo.longerIntensity;
        legsIntensity = GeometryUtil.isEqual(bodyInfo.legsIntensity, 0f) ? legsIntensity : bodyInfo.legsIntensity;
    }

    /**
     * Unlike getWaistIntensity, this ignores autoMode: each waist case returns its own field even
     * when that variant is not active.
     */
    public float getIntensity() {
        switch (editMode) {
            case MenuConst.MENU_AUTO_SLIM1:
                return waist1Intensity;
            case MenuConst.MENU_AUTO_SLIM2:
                return waist2Intensity;
            case MenuConst.MENU_AUTO_SLIM3:
                return waist3Intensity;
            case MenuConst.MENU_AUTO_SLIM:
                return waistAutoIntensity;
            case MenuConst.MENU_BELLY_AUTO:
                return bellyIntensity;
            case MenuConst.MENU_CHEST_AUTO:
                return boobIntensity;
            case MenuConst.MENU_BUTT_AUTO:
                return buttIntensity;
            case MenuConst.MENU_NECK_AUTO:
                return neckIntensity;
            case MenuConst.MENU_SHOULDER_AUTO:
                return shoulderIntensity;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
                return legsIntensity;
            case MenuConst.MENU_NECK_LENGTH:
                return lengthIntensity;
            case MenuConst.MENU_SHRINK_AUTO:
                return shrinkIntensity;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
                return longerIntensity;
            case MenuConst.MENU_BROAD_AUTO:
                return broadIntensity;
        }
        return 0f;
    }

    /**
     * Stores the value with no clamping. For the four waist cases it also changes autoMode, which
     * makes the edited variant the active one.
     */
    public void updateIntensity(float intensity) {
        switch (editMode) {
            // For example, editing MENU_AUTO_SLIM1 sets waist1Intensity and changes autoMode to 2.
            // After that, getWaistIntensity and isAdjust() read waist1Intensity, and any value
            // left in waist2Intensity no longer counts.
            case MenuConst.MENU_AUTO_SLIM1:
                waist1Intensity = intensity;
                autoMode = 2;
                break;
            case MenuConst.MENU_AUTO_SLIM2:
                waist2Intensity = intensity;
                autoMode = 0;
                break;
            case MenuConst.MENU_AUTO_SLIM3:
                waist3Intensity = intensity;
                autoMode = 3;
                break;
            case MenuConst.MENU_AUTO_SLIM:
                waistAutoIntensity = intensity;
                autoMode = 1;
                break;
            case MenuConst.MENU_BELLY_AUTO:
                bellyIntensity = intensity;
                break;
            case MenuConst.MENU_CHEST_AUTO:
                boobIntensity = intensity;
                break;
            case MenuConst.MENU_BUTT_AUTO:
                buttIntensity = intensity;
                break;
            case MenuConst.MENU_NECK_AUTO:
                neckIntensity = intensity;
                break;
            case MenuConst.MENU_SHOULDER_AUTO:
                shoulderIntensity = intensity;
                break;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
                legsIntensity = intensity;
                break;
            case MenuConst.MENU_NECK_LENGTH:
                lengthIntensity = intensity;
                break;
            case MenuConst.MENU_SHRINK_AUTO:
                shrinkIntensity = intensity;
                break;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
                longerIntensity = intensity;
                break;
            case MenuConst.MENU_BROAD_AUTO:
                broadIntensity = intensity;
                break;
        }
    }

    //复制参数生成新的实例
    public BodyInfo instanceCopy() {
        // Copies every field, including autoMode and editMode. All of them are primitives, so the
        // copy shares no state with the source.
        BodyInfo bodyInfo = new BodyInfo();
        bodyInfo.waist1Intensity = waist1Intensity;
        bodyInfo.waist2Intensity = waist2Intensity;
        bodyInfo.waist3Intensity = waist3Intensity;
        bodyInfo.waistAutoIntensity = waistAutoIntensity;
        bodyInfo.shrinkIntensity = shrinkIntensity;
        bodyInfo.boobIntensity = boobIntensity;
        bodyInfo.bellyIntensity = bellyIntensity;
        bodyInfo.buttIntensity = buttIntensity;
        bodyInfo.neckIntensity = neckIntensity;
        bodyInfo.shoulderIntensity = shoulderIntensity;
        bodyInfo.lengthIntensity = lengthIntensity;
        bodyInfo.broadIntensity = broadIntensity;
        bodyInfo.longerIntensity = longerIntensity;
        bodyInfo.legsIntensity = legsIntensity;
        bodyInfo.autoMode = autoMode;
        bodyInfo.editMode = editMode;
        return bodyInfo;
    }

    /**
     * Reports whether the slider named by mode is in use. A waist case is true only when its
     * variant is also the active one: with autoMode 0 and waist1Intensity 0.5, MENU_AUTO_SLIM1
     * gives false. A mode that matches no case gives false.
     */
    public boolean isAdjust(int mode){
        boolean result = false;
        switch (mode) {
            case MenuConst.MENU_AUTO_SLIM1:
                result = autoMode == 2 && GeometryUtil.isNotEqual(waist1Intensity, 0f);
                break;
            case MenuConst.MENU_AUTO_SLIM2:
                result = autoMode == 0 && GeometryUtil.isNotEqual(waist2Intensity, 0f);
                break;
            case MenuConst.MENU_AUTO_SLIM3:
                result = autoMode == 3 && GeometryUtil.isNotEqual(waist3Intensity, 0f);
                break;
            case MenuConst.MENU_AUTO_SLIM:
                result = autoMode == 1 && GeometryUtil.isNotEqual(waistAutoIntensity, 0f);
                break;
            case MenuConst.MENU_BELLY_AUTO:
                result = GeometryUtil.isNotEqual(bellyIntensity, 0f);
                break;
            case MenuConst.MENU_CHEST_AUTO:
                result = GeometryUtil.isNotEqual(boobIntensity, 0f);
                break;
            case MenuConst.MENU_BUTT_AUTO:
                result = GeometryUtil.isNotEqual(buttIntensity, 0f);
                break;
            case MenuConst.MENU_NECK_AUTO:
                // Neck and broad count only when positive. Every other non-waist field counts when
                // it is not equal to zero, so negative values count for those.
                result = neckIntensity > 0;
                break;
            case MenuConst.MENU_SHOULDER_AUTO:
                result = GeometryUtil.isNotEqual(shoulderIntensity, 0f);
                break;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
                result = GeometryUtil.isNotEqual(legsIntensity, 0f);
                break;
            case MenuConst.MENU_NECK_LENGTH:
                result = GeometryUtil.isNotEqual(lengthIntensity, 0f);
                break;
            case MenuConst.MENU_SHRINK_AUTO:
                result = GeometryUtil.isNotEqual(shrinkIntensity, 0f);
                break;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
                result = GeometryUtil.isNotEqual(longerIntensity, 0f);
                break;
            case MenuConst.MENU_BROAD_AUTO:
                result = broadIntensity > 0;
                break;
        }
        return result;
    }

    /**
     * Combines the active waist variant with every other field. The zero tests are the same as in
     * isAdjust(int), so the two stay consistent.
     */
    public boolean isAdjust() {
        boolean result = false;
        // If autoMode is outside 0 to 3, the waist check stays false and only the non-waist fields
        // decide the result.
        if (autoMode == 2) {
            result = GeometryUtil.isNotEqual(waist1Intensity, 0f);
        } else if (autoMode == 0) {
            result = GeometryUtil.isNotEqual(waist2Intensity, 0f);
        } else if (autoMode == 3) {
            result = GeometryUtil.isNotEqual(waist3Intensity, 0f);
        } else if (autoMode == 1) {
            result = GeometryUtil.isNotEqual(waistAutoIntensity, 0f);
        }
        return result ||
                GeometryUtil.isNotEqual(shrinkIntensity, 0f) ||
                GeometryUtil.isNotEqual(bellyIntensity, 0f) ||
                GeometryUtil.isNotEqual(buttIntensity, 0f) ||
                GeometryUtil.isNotEqual(boobIntensity, 0f) ||
                neckIntensity > 0 ||
                GeometryUtil.isNotEqual(shoulderIntensity, 0f) ||
                GeometryUtil.isNotEqual(lengthIntensity, 0f) ||
                broadIntensity > 0 ||
                GeometryUtil.isNotEqual(longerIntensity, 0f) ||
                GeometryUtil.isNotEqual(legsIntensity, 0f);
    }

    /**
     * True when the neck or broad value is positive, or the shoulder value is non-zero.
     */
    public boolean neckAdjust() {
        return neckIntensity > 0 || broadIntensity > 0 || GeometryUtil.isNotEqual(shoulderIntensity, 0f);
    }

    /**
     * Looks only at the shrink and length fields. isBodyAdjust is the check that leaves these two
     * out.
     */
    public boolean isShrinkAdjust() {
        return GeometryUtil.isNotEqual(shrinkIntensity, 0f) || GeometryUtil.isNotEqual(lengthIntensity, 0f);
    }

    /**
     * Same check as isAdjust() except that shrinkIntensity and lengthIntensity are left out; those
     * two are covered by isShrinkAdjust.
     */
    public boolean isBodyAdjust() {
        boolean result = false;
        if (autoMode == 2) {
            result = GeometryUtil.isNotEqual(waist1Intensity, 0f);
        } else if (autoMode == 0) {
            result = GeometryUtil.isNotEqual(waist2Intensity, 0f);
        } else if (autoMode == 3) {
            result = GeometryUtil.isNotEqual(waist3Intensity, 0f);
        } else if (autoMode == 1) {
            result = GeometryUtil.isNotEqual(waistAutoIntensity, 0f);
        }
        return result ||
                GeometryUtil.isNotEqual(bellyIntensity, 0f) ||
                GeometryUtil.isNotEqual(buttIntensity, 0f) ||
                GeometryUtil.isNotEqual(boobIntensity, 0f) ||
                neckIntensity > 0 ||
                GeometryUtil.isNotEqual(shoulderIntensity, 0f) ||
                broadIntensity > 0 ||
                GeometryUtil.isNotEqual(longerIntensity, 0f) ||
                GeometryUtil.isNotEqual(legsIntensity, 0f);
    }

    /**
     * Zeroes eleven fields. waist1Intensity, shrinkIntensity and longerIntensity keep their
     * values, and autoMode does not change.
     */
    public void clearProData() {
        waist2Intensity = 0f;
        waist3Intensity = 0f;
        waistAutoIntensity = 0f;
        boobIntensity = 0f;
        bellyIntensity = 0f;
        buttIntensity = 0f;
        neckIntensity = 0f;
        shoulderIntensity = 0f;
        lengthIntensity = 0f;
        broadIntensity = 0f;
        legsIntensity = 0f;
    }

    /**
     * Refreshes usedPro on every item in proBeans and returns true if any item ends with it set. A
     * null or empty list returns false and leaves all flags alone. Every item is visited, even
     * after a match.
     */
    public boolean checkUsedPro(List<MenuBean> proBeans) {
        if (proBeans == null || proBeans.isEmpty()) {
            return false;
        }
        boolean usedPro = false;
        for (MenuBean item : proBeans) {
            if (item.proBean()) {
                // Cleared first, so a proBean item whose id has no branch here ends with false.
                item.usedPro = false;
                // The waist ids count only when their variant is active. For example, id 1201 with
                // autoMode 1 matches none of the branches and stays false, even when
                // waist2Intensity is 0.5.
                if (item.id == 1201 && autoMode == 0) {
                    item.usedPro = GeometryUtil.isNotEqual(waist2Intensity, 0f);
                } else if (item.id == 1202 && autoMode == 3) {
                    item.usedPro = GeometryUtil.isNotEqual(waist3Intensity, 0f);
                } else if (item.id == 1203 && autoMode == 1) {
                    item.usedPro = GeometryUtil.isNotEqual(waistAutoIntensity, 0f);
                } else if (item.id == 800) {
                    item.usedPro = GeometryUtil.isNotEqual(boobIntensity, 0f);
                } else if (item.id == 600) {
                    item.usedPro = GeometryUtil.isNotEqual(bellyIntensity, 0f);
                } else if (item.id == 2010) {
                    item.usedPro = GeometryUtil.isNotEqual(buttIntensity, 0f);
                } else if (item.id == 2020) {
                    item.usedPro = neckIntensity > 0;
                } else if (item.id == 2021) {
                    item.usedPro = GeometryUtil.isNotEqual(shoulderIntensity, 0f);
                } else if (item.id == 1401) {
                    item.usedPro = GeometryUtil.isNotEqual(lengthIntensity, 0f);
                } else if (item.id == 2022) {
                    item.usedPro = broadIntensity > 0;
                } else if (item.id == 1002) {
                    item.usedPro = GeometryUtil.isNotEqual(legsIntensity, 0f);
                }
            } else {
                item.usedPro = false;
            }
            // Once usedPro is true, later items cannot set it back to false.
            if (!usedPro && item.usedPro) {
                usedPro = true;
            }
        }
        return usedPro;
    }

    /**
     * The test for default values is in CameraEditDataHelper, which receives this instance.
     */
    public boolean isDefault() {
        return CameraEditDataHelper.isDefaultBody(this);
    }

    /**
     * Resetting is handed to CameraEditDataHelper, which acts on this instance.
     */
    public void trySetToDefault() {
        CameraEditDataHelper.resetBodyInfo(this);
    }
}
