/*
 * Holds face-reshape settings as two float arrays, one for the left side and one for the right,
 * indexed by reshape-type id. It also holds a separate shrink-head amount. editMode picks the
 * index that the current getters and updateIntensity read and write. The recent*Mode fields
 * remember the last sub-mode chosen in each FaceEnum category. Default checks compare the arrays
 * with FaceReshape.defaultIntensities and drive the adjusted state, pro-usage flags on menu beans,
 * and resets. copyValidIntensities merges values from another instance, and copyInstance produces
 * a full copy.
 */
package com.weltetec.xt.model.camera;

import com.alibaba.fastjson.annotation.JSONField;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.helper.CameraEditDataHelper;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.image.FaceReshapeDeserializer;

import app.face.contour.FloatGeometry;
import app.util.Assertions;
import app.util.GeometryUtil;

import java.util.List;

public class FaceRetouchInfo {
    /**
     * Indexes follow FaceEnum ordinals and menu bean ids, which this class uses interchangeably as
     * array positions.
     */
    @JSONField(deserializeUsing = FaceReshapeDeserializer.class)
    public float[] leftIntensities;
    @JSONField(deserializeUsing = FaceReshapeDeserializer.class)
    public float[] rightIntensities;

    /**
     * Kept outside the arrays: isAdjust() ignores it, while isDefault() and
     * isAdjust(MENU_SHRINK_AUTO) take it into account.
     */
    public float shrinkHeadSize;

    /**
     * The constructor's -1 is out of range, so getCur*Intensity return 0 and updateIntensity does
     * nothing until a mode is set.
     */
    public int editMode;    // 当前编辑模式
    public int recentShapeMode;     // 最近一次的 形状 编辑模式
    public int recentFaceMode;      // 最近一次的 美型 编辑模式
    public int recentNoesMode;    // 最近一次的 鼻型 编辑模式
    public int recentLipsMode;     // 最近一次的 唇型 编辑模式
    public int recentEyesMode;     // 最近一次的 眼型 编辑模式
    public int recentEyebrowsMode;      // 最近一次的 眉型 编辑模式

    public int tabId;

    public FaceRetouchInfo() {
        // Cloned so that edits to this instance never write into the shared default table.
        leftIntensities = FaceReshape.defaultIntensities.clone();
        rightIntensities = FaceReshape.defaultIntensities.clone();
        shrinkHeadSize = 0.0f;
        editMode = -1;
        recentShapeMode = -1;
        recentFaceMode = -1;
        recentNoesMode = -1;
        recentLipsMode = -1;
        recentEyesMode = -1;
        recentEyebrowsMode = -1;
        tabId = -1;
    }

    /**
     * Besides returning whether any pro reshape is in use, this sets usedPro on each sub bean, and
     * on each parent that has sub beans. Parents without sub beans keep whatever flag they already
     * had.
     */
    public boolean checkUsedPro(List<MenuBean> menuBeans) {
        if (menuBeans == null || menuBeans.isEmpty()) {
            return false;
        }
        boolean used = false;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.subMenuBeans != null && !menuBean.subMenuBeans.isEmpty()) {
                boolean parentUsed = false;
                for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                    if (!subMenuBean.proBean()) {
                        subMenuBean.usedPro = false;
                    } else {
                        // Reset first, so a true left over from an earlier call is cleared once
                        // the value is back to its default.
                        subMenuBean.usedPro = false;
                        if (!isDefaultValue(subMenuBean.id)) {
                            subMenuBean.usedPro = true;
                            // The parent becomes true if any one of its pro children differs from
                            // default; a non-default non-pro child never sets it.
                            used = parentUsed = true;
                        }
                    }
                }
                // Written even when false, which clears a stale parent flag.
                menuBean.usedPro = parentUsed;
            }
        }
        return used;
    }

    /**
     * Only pro sub entries are reset, on both sides; shrinkHeadSize and the edit modes are left
     * alone.
     */
    public void clearProData(List<MenuBean> menuBeans) {
        if (menuBeans == null || menuBeans.isEmpty()) {
            return;
        }
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.subMenuBeans != null && !menuBean.subMenuBeans.isEmpty()) {
                for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                    if (subMenuBean.proBean()) {
                        leftIntensities[subMenuBean.id] = FaceReshape.defaultIntensities[subMenuBean.id];
                        rightIntensities[subMenuBean.id] = FaceReshape.defaultIntensities[subMenuBean.id];
                    }
                }
            }
        }
    }

    public FaceRetouchInfo copyInstance() {
        // The new instance gets default-length arrays from the constructor, so the arraycopy calls
        // below need this instance's arrays to be no longer than the default table.
        FaceRetouchInfo faceRetouchInfo = new FaceRetouchInfo();
        faceRetouchInfo.editMode = editMode;
        faceRetouchInfo.recentShapeMode = recentShapeMode;
        faceRetouchInfo.recentFaceMode = recentFaceMode;
        faceRetouchInfo.recentNoesMode = recentNoesMode;
        faceRetouchInfo.recentLipsMode = recentLipsMode;
        faceRetouchInfo.recentEyesMode = recentEyesMode;
        faceRetouchInfo.recentEyebrowsMode = recentEyebrowsMode;
        faceRetouchInfo.shrinkHeadSize = shrinkHeadSize;
        faceRetouchInfo.tabId = tabId;

        System.arraycopy(leftIntensities, 0, faceRetouchInfo.leftIntensities, 0, leftIntensities.length);
        System.arraycopy(rightIntensities, 0, faceRetouchInfo.rightIntensities, 0, rightIntensities.length);

        return faceRetouchInfo;
    }

    // 从另一实例中复制非默认的强度参数
    public void copyValidIntensities(FaceRetouchInfo proInfo) {
        if (proInfo == null) {
            return;
        }
        // The shrink size is always taken from the other instance, even when it is 0.
        shrinkHeadSize = proInfo.shrinkHeadSize;
        float[] otherLeftIntensities = proInfo.leftIntensities;
        float[] otherRightIntensities = proInfo.rightIntensities;
        Assertions.assertTrue(otherLeftIntensities.length == leftIntensities.length &&
                otherRightIntensities.length == rightIntensities.length);
        for (int i = 0; i < otherLeftIntensities.length; i++) {
            // An exact != test decides "non-default", and nose types are copied even at their
            // default value. Example: if other[i] equals default[i] and i is not a nose type, this
            // instance keeps its own value at i.
            if (otherLeftIntensities[i] != FaceReshape.defaultIntensities[i] || CameraEditDataHelper.isNoseReshapeType(i)) {
                leftIntensities[i] = otherLeftIntensities[i];
            }
        }
        for (int i = 0; i < otherRightIntensities.length; i++) {
            if (otherRightIntensities[i] != FaceReshape.defaultIntensities[i] || CameraEditDataHelper.isNoseReshapeType(i)) {
                rightIntensities[i] = otherRightIntensities[i];
            }
        }
    }

    // 获取当前类型下的子模式
    public int findRecentMode(int type) {
        // Returns -1 for any id that is not one of the six categories.
        int mode = -1;
        if (type == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
            mode = recentShapeMode;
        } else if (type == FaceEnum.RESHAPE_TYPE_FACE.ordinal()) {
            mode = recentFaceMode;
        } else if (type == FaceEnum.RESHAPE_TYPE_NOSE.ordinal()) {
            mode = recentNoesMode;
        } else if (type == FaceEnum.RESHAPE_TYPE_LIPS.ordinal()) {
            mode = recentLipsMode;
        } else if (type == FaceEnum.RESHAPE_TYPE_EYES.ordinal()) {
            mode = recentEyesMode;
        } else if (type == FaceEnum.RESHAPE_TYPE_EYEBROWS.ordinal()) {
            mode = recentEyebrowsMode;
        }
        return mode;
    }

    public float getCurLeftIntensity() {
        // Example: with editMode at -1, or past the array end, the result is 0 instead of an
        // exception.
        if (editMode < 0 || editMode >= leftIntensities.length) {
            return 0.0f;
        }
        return leftIntensities[editMode];
    }

    public float getCurRightIntensity() {
        if (editMode < 0 || editMode >= rightIntensities.length) {
            return 0.0f;
        }
        return rightIntensities[editMode];
    }

    public float getShrinkHeadSize() {
        return shrinkHeadSize;
    }

    public boolean isAdjust() {
        // Uses an approximate array comparison. A changed shrinkHeadSize alone does not count
        // here.
        return !FloatGeometry.arraysApproxEqual(leftIntensities, FaceReshape.defaultIntensities) ||
                !FloatGeometry.arraysApproxEqual(rightIntensities, FaceReshape.defaultIntensities);
    }

    public boolean isDefault() {
        // Unlike isAdjust(), this also requires shrinkHeadSize to be 0.
        return CameraEditDataHelper.isDefaultFaceRetouch(this) &&
                GeometryUtil.isEqual(shrinkHeadSize, 0);
    }

    // 返回是否等于默认值
    public boolean isDefaultLeftValue(int reshapeType) {
        // An index past either array counts as non-default. Because && short-circuits,
        // isDefaultValue then returns false without reading the right array.
        return reshapeType < leftIntensities.length && reshapeType < FaceReshape.defaultIntensities.length &&
                FloatGeometry.nearlyEqual(leftIntensities[reshapeType], FaceReshape.defaultIntensities[reshapeType]);
    }

    public boolean isDefaultRightValue(int reshapeType) {
        return FloatGeometry.nearlyEqual(rightIntensities[reshapeType], FaceReshape.defaultIntensities[reshapeType]);
    }

    public boolean isDefaultValue(int reshapeType) {
        return isDefaultLeftValue(reshapeType) && isDefaultRightValue(reshapeType);
    }

    /**
     * Copies defaults into the existing arrays; the edit modes and recent modes are kept.
     */
    public void resetIntensities() {
        shrinkHeadSize = 0.0f;
        System.arraycopy(FaceReshape.defaultIntensities, 0, leftIntensities, 0, leftIntensities.length);
        System.arraycopy(FaceReshape.defaultIntensities, 0, rightIntensities, 0, rightIntensities.length);
    }

    public void setShrinkHeadSize(float shrinkHeadSize) {
        this.shrinkHeadSize = shrinkHeadSize;
    }

    public void trySetToDefault() {
        shrinkHeadSize = 0.0f;
        // Array resetting is left to CameraEditDataHelper, while this method clears shrinkHeadSize
        // itself.
        CameraEditDataHelper.resetFaceRetouchInfo(this);
    }

    public void updateIntensity(float intensity) {
        // The same value goes to both sides, so per-side differences at this index are lost.
        if (editMode >= 0 && editMode < leftIntensities.length &&
                editMode < rightIntensities.length) {
            leftIntensities[editMode] = intensity;
            rightIntensities[editMode] = intensity;
        }
    }

    public void updateRecentMode(MenuBean selType, MenuBean selMode) {
        if (selType == null) return;

        int type = selType.id;
        // A null mode selection records -1, and an unknown type id changes nothing.
        int mode = (selMode != null ? selMode.id : -1);
        if (type == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
            recentShapeMode = mode;
        } else if (type == FaceEnum.RESHAPE_TYPE_FACE.ordinal()) {
            recentFaceMode = mode;
        } else if (type == FaceEnum.RESHAPE_TYPE_NOSE.ordinal()) {
            recentNoesMode = mode;
        } else if (type == FaceEnum.RESHAPE_TYPE_LIPS.ordinal()) {
            recentLipsMode = mode;
        } else if (type == FaceEnum.RESHAPE_TYPE_EYES.ordinal()) {
            recentEyesMode = mode;
        } else if (type == FaceEnum.RESHAPE_TYPE_EYEBROWS.ordinal()) {
            recentEyebrowsMode = mode;
        }
    }

    public boolean isAdjust(int position) {
        // The shrink menu is judged only by shrinkHeadSize, before any array lookup.
        if (position == MenuConst.MENU_SHRINK_AUTO)
            return !GeometryUtil.isEqual(shrinkHeadSize, 0.0f);

        // 脸型 增加单独判定
        if ((FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal() == position && recentShapeMode == position)
                || (FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal() == position && recentShapeMode == position)
                || (FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal() == position && recentShapeMode == position)
                || (FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal() == position && recentShapeMode == position)
                || (FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal() == position && recentShapeMode == position)) {
            // A face-shape sub-mode counts as adjusted only while it is the recent shape mode and
            // its value differs from default.
            return !isDefaultValue(position);
        }

        // 未选中的脸型子模式视为未调整
        if (FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal() == position || FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal() == position ||
                FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal() == position || FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal() == position ||
                FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal() == position) {
            // Example: if position is the oval ordinal while recentShapeMode is natural, this
            // returns false even when the oval value is not the default.
            return false;
        }

        // All other positions are treated as array indexes and compared with the defaults.
        return !isDefaultValue(position);
    }
}
