/*
 * Holds the face beauty slider values for one camera edit as thirteen float intensities. The int
 * editMode chooses which of them getIntensity and updateIntensity read and write, so a caller sets
 * editMode first and then moves one value at a time. The other methods work on all thirteen
 * together: they zero them, copy them, test whether any are non-zero, merge in a preset, and set
 * the usedPro flag on each MenuBean in a list. Default values and resetting are handled by
 * CameraEditDataHelper.
 */
package com.weltetec.xt.model.camera;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.helper.CameraEditDataHelper;

import app.util.GeometryUtil;

import java.util.List;

public class BeautyInfo {

    public float smoothIntensity;   //磨皮
    public float skinTextureIntensity;    //皮肤质感
    public float teethIntensity;    //美牙
    public float eyebagIntensity;   //祛眼袋
    public float nasolabialIntensity;   //祛法令纹
    public float highlightIntensity;   //高光祛斑
    public float matteIntensity;    //哑光祛斑
    public float eyesBrightenIntensity;     //  眼睛提亮
    public float lipsBrightenIntensity; //嘴唇提亮
    public float skinIntensity;    // 美肤
    public float tuningIntensity;    // 美型
    public float stereoIntensity;    // 立体
    public float evenIntensity;    // 均匀

    /**
     * Starts at -1. Whenever editMode matches none of the listed MenuConst cases, getIntensity
     * returns 0 and updateIntensity ignores its argument.
     */
    public int editMode = -1;

    /**
     * Zeroes all thirteen intensities but leaves editMode unchanged, so the slider that was
     * selected stays selected after the reset.
     */
    public void resetIntensities() {
        smoothIntensity = 0;
        skinTextureIntensity = 0;
        teethIntensity = 0;
        eyebagIntensity = 0;
        nasolabialIntensity = 0;
        highlightIntensity = 0;
        matteIntensity = 0;
        eyesBrightenIntensity = 0;
        lipsBrightenIntensity = 0;
        skinIntensity = 0;
        tuningIntensity = 0;
        stereoIntensity = 0;
        evenIntensity = 0;
    }

    //复制参数生成新的实例
    public BeautyInfo instanceCopy() {
        // All fields are primitives, so the copy and the source can be changed independently.
        // editMode is copied too, so the copy points at the same slider.
        BeautyInfo beautyInfo = new BeautyInfo();
        beautyInfo.smoothIntensity = smoothIntensity;
        beautyInfo.skinTextureIntensity = skinTextureIntensity;
        beautyInfo.teethIntensity = teethIntensity;
        beautyInfo.eyebagIntensity = eyebagIntensity;
        beautyInfo.nasolabialIntensity = nasolabialIntensity;
        beautyInfo.highlightIntensity = highlightIntensity;
        beautyInfo.matteIntensity = matteIntensity;
        beautyInfo.eyesBrightenIntensity = eyesBrightenIntensity;
        beautyInfo.lipsBrightenIntensity = lipsBrightenIntensity;

        beautyInfo.skinIntensity = skinIntensity;
        beautyInfo.tuningIntensity = tuningIntensity;
        beautyInfo.stereoIntensity = stereoIntensity;
        beautyInfo.evenIntensity = evenIntensity;

        beautyInfo.editMode = editMode;
        return beautyInfo;
    }

    /**
     * Zeroes only highlight, matte and even. skinTextureIntensity and lipsBrightenIntensity keep
     * their values, although checkUsedPro also maps ids to them.
     */
    public void clearProData() {
        highlightIntensity = 0f;
        matteIntensity = 0f;
        evenIntensity = 0f;
    }

    /**
     * Sets usedPro on every item in proBeans as a side effect, and returns true if at least one
     * item ends with usedPro set. For example, with id 409 marked proBean and highlightIntensity
     * 0.3, that item gets true and so does the result.
     */
    public boolean checkUsedPro(List<MenuBean> proBeans) {
        // For a null or empty list no item flags change.
        if (proBeans == null || proBeans.isEmpty()) {
            return false;
        }
        boolean usedPro = false;
        // The loop does not stop at the first match, because every item's flag has to be refreshed
        // and not just the first one found.
        for (MenuBean item : proBeans) {
            if (item.proBean()) {
                // Cleared first, so a proBean item whose id is not one of the five checked below
                // ends with false.
                item.usedPro = false;
                if (item.id == 406) {
                    item.usedPro = skinTextureIntensity > 0;
                } else if (item.id == 409) {
                    item.usedPro = highlightIntensity > 0;
                } else if (item.id == 407) {
                    item.usedPro = matteIntensity > 0;
                } else if (item.id == 411) {
                    item.usedPro = lipsBrightenIntensity > 0;
                } else if (item.id == 410) {
                    item.usedPro = evenIntensity > 0;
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
     * Returns the field that matches editMode, or 0f when no case matches.
     */
    public float getIntensity() {
        switch (editMode) {
            case MenuConst.MENU_BEAUTY_SMOOTH:
                return smoothIntensity;
            case MenuConst.MENU_BEAUTY_TEETH:
                return teethIntensity;
            case MenuConst.MENU_BEAUTY_EYEBAG:
                return eyebagIntensity;
            case MenuConst.MENU_BEAUTY_NASOLABIAL:
                return nasolabialIntensity;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT:
                return highlightIntensity;
            case MenuConst.MENU_BEAUTY_MATTE:
                return matteIntensity;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE:
                return skinTextureIntensity;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN:
                return eyesBrightenIntensity;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN:
                return lipsBrightenIntensity;
            // MENU_BEAUTY_TOUCH_UP is paired with stereoIntensity. The same pairing is used in
            // updateIntensity and isAdjusted(int), so all three must be changed together.
            case MenuConst.MENU_BEAUTY_TOUCH_UP:
                return stereoIntensity;
            case MenuConst.MENU_BEAUTY_EVEN:
                return evenIntensity;
            case MenuConst.MENU_BEAUTY_SKIN:
                return skinIntensity;
            case MenuConst.MENU_BEAUTY_TUNING:
                return tuningIntensity;
        }
        return 0f;
    }

    /**
     * Writes the value into the field that matches editMode. The value is stored as given, with no
     * clamping.
     */
    public void updateIntensity(float intensity) {
        switch (editMode) {
            case MenuConst.MENU_BEAUTY_SMOOTH:
                smoothIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_TEETH:
                teethIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_EYEBAG:
                eyebagIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_NASOLABIAL:
                nasolabialIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT:
                highlightIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_MATTE:
                matteIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE:
                skinTextureIntensity = intensity;
                break;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN:
                eyesBrightenIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN:
                lipsBrightenIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_TOUCH_UP:
                stereoIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_EVEN:
                evenIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_SKIN:
                skinIntensity = intensity;
                break;
            case MenuConst.MENU_BEAUTY_TUNING:
                tuningIntensity = intensity;
                break;
        }
    }


    /**
     * 判断是否有某项美颜效果已经调整过
     * @return true为调整过
     */
    public boolean isAdjusted(int mode){
        // Looks at the mode argument, not at editMode. Every case except MENU_BEAUTY_SKIN counts
        // only positive values.
        switch (mode) {
            case MenuConst.MENU_BEAUTY_SMOOTH:
                return smoothIntensity > 0;
            case MenuConst.MENU_BEAUTY_TEETH:
                return teethIntensity > 0;
            case MenuConst.MENU_BEAUTY_EYEBAG:
                return eyebagIntensity > 0;
            case MenuConst.MENU_BEAUTY_NASOLABIAL:
                return nasolabialIntensity > 0;
            case MenuConst.MENU_BEAUTY_HIGHLIGHT:
                return highlightIntensity > 0;
            case MenuConst.MENU_BEAUTY_MATTE:
                return matteIntensity > 0;
            case MenuConst.MENU_BEAUTY_SKIN_TEXTURE:
                return skinTextureIntensity > 0;
            case MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN:
                return eyesBrightenIntensity > 0;
            case MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN:
                return lipsBrightenIntensity > 0;
            case MenuConst.MENU_BEAUTY_TOUCH_UP:
                return stereoIntensity > 0;
            case MenuConst.MENU_BEAUTY_EVEN:
                return evenIntensity > 0;
            case MenuConst.MENU_BEAUTY_SKIN:
                // The skin value counts whenever it is not equal to zero by GeometryUtil's test,
                // so a negative value also counts as adjusted.
                return GeometryUtil.isNotEqual(skinIntensity, 0f);
            case MenuConst.MENU_BEAUTY_TUNING:
                return tuningIntensity > 0;
        }
        return false;
    }

    /**
     * True if any slider is set. As in isAdjusted(int), only skinIntensity counts when negative,
     * and every other field counts only when above zero.
     */
    public boolean isAdjusted() {
        return smoothIntensity > 0
                || skinTextureIntensity > 0
                || teethIntensity > 0
                || eyebagIntensity > 0
                || nasolabialIntensity > 0
                || highlightIntensity > 0
                || matteIntensity > 0
                || eyesBrightenIntensity > 0
                || lipsBrightenIntensity > 0
                || GeometryUtil.isNotEqual(skinIntensity, 0f)
                || tuningIntensity > 0
                || stereoIntensity > 0
                || evenIntensity > 0;
    }

    /**
     * The test for default values is in CameraEditDataHelper, not in this class.
     */
    public boolean isDefault() {
        return CameraEditDataHelper.isDefaultBeauty(this);
    }

    /**
     * Resetting is handed to CameraEditDataHelper, which receives this instance.
     */
    public void trySetToDefault() {
        CameraEditDataHelper.resetBeautyInfo(this);
    }

    /**
     * Merges in the preset field by field. A preset value that GeometryUtil.isEqual treats as zero
     * keeps the current value, and any other value replaces it. For example, with current smooth
     * 0.5 and preset smooth 0, the result is 0.5. A null preset changes nothing.
     */
    public void copyPresetValidIntensities(BeautyInfo preset) {
        if (preset == null) {
            return;
        }

        smoothIntensity = GeometryUtil.isEqual(preset.smoothIntensity, 0f) ? smoothIntensity : preset.smoothIntensity;
        skinTextureIntensity = GeometryUtil.isEqual(preset.skinTextureIntensity, 0f) ? skinTextureIntensity : preset.skinTextureIntensity;
        teethIntensity = GeometryUtil.isEqual(preset.teethIntensity, 0f) ? teethIntensity : preset.teethIntensity;
        eyebagIntensity = GeometryUtil.isEqual(preset.eyebagIntensity, 0f) ? eyebagIntensity : preset.eyebagIntensity;
        // Here a zero preset value behaves differently: when
        // CameraEditDataHelper.isReshapeSupported() is true the preset's zero is copied, so the
        // current value is cleared. Otherwise the current value is kept.
        nasolabialIntensity = GeometryUtil.isEqual(preset.nasolabialIntensity, 0f) ? (CameraEditDataHelper.isReshapeSupported() ? preset.nasolabialIntensity : nasolabialIntensity) : preset.nasolabialIntensity;
        highlightIntensity = GeometryUtil.isEqual(preset.highlightIntensity, 0f) ? highlightIntensity : preset.highlightIntensity;
        matteIntensity = GeometryUtil.isEqual(preset.matteIntensity, 0f) ? matteIntensity : preset.matteIntensity;
        eyesBrightenIntensity = GeometryUtil.isEqual(preset.eyesBrightenIntensity, 0f) ? eyesBrightenIntensity : preset.eyesBrightenIntensity;
        // Works like the nasolabial line, but the zero preset value is copied only when
        // CameraEditDataHelper.isEditSupported() is true.
        lipsBrightenIntensity = GeometryUtil.isEqual(preset.lipsBrightenIntensity, 0f) ? (CameraEditDataHelper.isEditSupported() ? preset.lipsBrightenIntensity : lipsBrightenIntensity) : preset.lipsBrightenIntensity;
        skinIntensity = GeometryUtil.isEqual(preset.skinIntensity, 0f) ? skinIntensity : preset.skinIntensity;
        tuningIntensity = GeometryUtil.isEqual(preset.tuningIntensity, 0f) ? tuningIntensity : preset.tuningIntensity;
        stereoIntensity = GeometryUtil.isEqual(preset.stereoIntensity, 0f) ? stereoIntensity : preset.stereoIntensity;
        evenIntensity = GeometryUtil.isEqual(preset.evenIntensity, 0f) ? evenIntensity : preset.evenIntensity;

    }

}
