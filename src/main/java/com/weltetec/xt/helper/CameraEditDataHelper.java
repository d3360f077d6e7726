/*
 * Holds default settings for camera beauty, body, face-retouch and filter edits, with reset
 * methods that write them into a caller's object in place and isDefault checks that test whether
 * an object still matches them. Most defaults depend on CameraStatusStore.isProPreset(), and
 * several beauty values also on FeatureGate.isFeatureAllowed(); both are read on every call, so a
 * reset and a later check agree only while those flags keep their values. The face arrays and tone
 * presets are built once in the static initialiser.
 */
package com.weltetec.xt.helper;

import android.text.TextUtils;

import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.model.camera.BeautyInfo;
import com.weltetec.xt.model.camera.BodyInfo;
import com.weltetec.xt.model.camera.FaceRetouchInfo;
import com.weltetec.xt.model.camera.ToneInfo;
import com.weltetec.xt.model.image.FaceReshape;

import app.beauty.menu.FeatureGate;
import app.prefs.CameraStatusStore;
import app.util.GeometryUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import static com.weltetec.xt.detect.facelandmark.FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE;
import static com.weltetec.xt.detect.facelandmark.FaceEnum.RESHAPE_TYPE_NOSE_LENGTH;
import static com.weltetec.xt.detect.facelandmark.FaceEnum.RESHAPE_TYPE_NOSE_SIZE;
import static com.weltetec.xt.detect.facelandmark.FaceEnum.RESHAPE_TYPE_NOSE_WIDE;
import static com.weltetec.xt.detect.facelandmark.FaceEnum.RESHAPE_TYPE_NOSE_WIDTH;
import static com.weltetec.xt.detect.facelandmark.FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL;

public class CameraEditDataHelper {

    /**
     * Face intensities used when the pro preset is off; the reference is final but the elements
     * can still be written, and any such write changes every later reset and comparison.
     */
    public static final float[] defaultFaceIntensities;
    public static final float[] altFaceIntensities;
    public static final ToneInfo tonePresetOne, tonePresetTwo, tonePresetThree, tonePresetFour;

    static {
        // Cloned so the nose overrides below leave FaceReshape.defaultIntensities untouched; every
        // index outside the six nose entries keeps the shared default.
        defaultFaceIntensities = FaceReshape.defaultIntensities.clone();
        defaultFaceIntensities[RESHAPE_TYPE_SHAPE_NATURAL.ordinal()] = 0.60f;
        defaultFaceIntensities[RESHAPE_TYPE_NOSE_SIZE.ordinal()] = 0.60f;
        defaultFaceIntensities[RESHAPE_TYPE_NOSE_WIDTH.ordinal()] = 0.55f;
        defaultFaceIntensities[RESHAPE_TYPE_NOSE_LENGTH.ordinal()] = 0.60f;
        defaultFaceIntensities[RESHAPE_TYPE_NOSE_BRIDGE.ordinal()] = 0.50f;
        defaultFaceIntensities[RESHAPE_TYPE_NOSE_WIDE.ordinal()] = 0.50f;

        // Same as defaultFaceIntensities except nose bridge 0.65 instead of 0.50 and nose wide
        // 0.60 instead of 0.50; used when the pro preset is on.
        altFaceIntensities = FaceReshape.defaultIntensities.clone();
        altFaceIntensities[RESHAPE_TYPE_SHAPE_NATURAL.ordinal()] = 0.60f;
        altFaceIntensities[RESHAPE_TYPE_NOSE_SIZE.ordinal()] = 0.60f;
        altFaceIntensities[RESHAPE_TYPE_NOSE_WIDTH.ordinal()] = 0.55f;
        altFaceIntensities[RESHAPE_TYPE_NOSE_LENGTH.ordinal()] = 0.60f;
        altFaceIntensities[RESHAPE_TYPE_NOSE_BRIDGE.ordinal()] = 0.65f;
        altFaceIntensities[RESHAPE_TYPE_NOSE_WIDE.ordinal()] = 0.60f;

        // Each preset is a ToneInfo built from an int-to-float map and a separate int; the map is
        // an anonymous ConcurrentHashMap subclass filled by its instance initialiser when the
        // preset is created.
        tonePresetOne = new ToneInfo(new ConcurrentHashMap<Integer, Float>() {{
            put(1705, 0.6f);
        }}, 1680);
        tonePresetTwo = new ToneInfo(new ConcurrentHashMap<Integer, Float>() {{
            put(1600, 0.65f);
            put(1601, 0.675f);
            put(1602, 0.65f);
            put(1603, 0.55f);
            put(1605, 0.575f);
            put(1606, 0.6f);
            put(1609, 0.65f);
            put(1701, 0.65f);
        }}, 1681);
        tonePresetThree = new ToneInfo(new ConcurrentHashMap<Integer, Float>() {{
            put(1600, 0.6f);
            put(1601, 0.6f);
            put(1602, 0.7f);
            put(1604, 0.575f);
            put(1609, 0.525f);
        }}, 1682);
        tonePresetFour = new ToneInfo(new ConcurrentHashMap<Integer, Float>() {{
            put(1601, 0.6f);
            put(1602, 0.6f);
            put(1701, 0.9f);
        }}, 1683);
    }

    /**
     * Default filter strength: 35 with the pro preset, 20 without; isDefaultFilter compares
     * against it and findFilterBean writes it onto the matched bean.
     */
    public static int getFilterIntensity() {
        if (CameraStatusStore.isProPreset()) {
            return 35;
        } else {
            return 20;
        }
    }

    /**
     * Returns false for null. Compares thirteen fields against the values the matching reset
     * writes, but also requires highlight, matte, skin, tuning and even to be zero, which neither
     * reset touches, so a reset object with a non-zero value there still fails.
     */
    public static boolean isDefaultBeauty(BeautyInfo beautyInfo) {
        if (beautyInfo == null) {
            return false;
        }
        // Expected values mirror applyBeautyDefaults, e.g. smooth 0.2 and nasolabial 0.3, with eye
        // bag and lip brighten 0.3 only when the feature gate allows it, else 0.
        if (CameraStatusStore.isProPreset()) {
            return GeometryUtil.isEqual(beautyInfo.smoothIntensity, 0.2f)
                    && GeometryUtil.isEqual(beautyInfo.skinTextureIntensity, 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.teethIntensity, 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.eyebagIntensity, FeatureGate.isFeatureAllowed() ? 0.3f : 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.nasolabialIntensity, 0.3f)
                    && GeometryUtil.isEqual(beautyInfo.highlightIntensity, 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.matteIntensity, 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.eyesBrightenIntensity, 0.3f)
                    && GeometryUtil.isEqual(beautyInfo.lipsBrightenIntensity, FeatureGate.isFeatureAllowed() ? 0.3f : 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.skinIntensity, 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.tuningIntensity, 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.stereoIntensity, FeatureGate.isFeatureAllowed() ? 0.0f : 0.0f)
                    && GeometryUtil.isEqual(beautyInfo.evenIntensity, 0.0f);
        }
        // Without the pro preset the expected values mirror applyBeautyBaseDefaults: smooth 0.5,
        // texture 0.1, teeth 0.8, eye brighten 0.2, and stereo 0.5 plus eye bag 0.8 only when the
        // gate allows, else 0.
        return GeometryUtil.isEqual(beautyInfo.smoothIntensity, 0.5f)
                && GeometryUtil.isEqual(beautyInfo.skinTextureIntensity, 0.1f)
                && GeometryUtil.isEqual(beautyInfo.teethIntensity, 0.8f)
                && GeometryUtil.isEqual(beautyInfo.eyebagIntensity, FeatureGate.isFeatureAllowed() ? 0.8f : 0.0f)
                && GeometryUtil.isEqual(beautyInfo.nasolabialIntensity, 0.0f)
                && GeometryUtil.isEqual(beautyInfo.highlightIntensity, 0.0f)
                && GeometryUtil.isEqual(beautyInfo.matteIntensity, 0.0f)
                && GeometryUtil.isEqual(beautyInfo.eyesBrightenIntensity, 0.2f)
                && GeometryUtil.isEqual(beautyInfo.lipsBrightenIntensity, 0.0f)
                && GeometryUtil.isEqual(beautyInfo.skinIntensity, 0.0f)
                && GeometryUtil.isEqual(beautyInfo.tuningIntensity, 0.0f)
                && GeometryUtil.isEqual(beautyInfo.stereoIntensity, FeatureGate.isFeatureAllowed() ? 0.5f : 0.0f)
                && GeometryUtil.isEqual(beautyInfo.evenIntensity, 0.0f);

    }

    /**
     * Returns false for null; otherwise requires all fourteen fields to be zero, the same fourteen
     * that resetBodyInfo clears.
     */
    public static boolean isDefaultBody(BodyInfo bodyInfo) {
        if (bodyInfo == null) {
            return false;
        }

        return GeometryUtil.isEqual(bodyInfo.waist1Intensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.waist2Intensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.waist3Intensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.waistAutoIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.shrinkIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.bellyIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.buttIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.boobIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.neckIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.shoulderIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.lengthIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.broadIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.longerIntensity, 0.0f)
                && GeometryUtil.isEqual(bodyInfo.legsIntensity, 0.0f);
    }

    /**
     * Has no null guard, so the argument must be non-null. Arrays.equals needs equal lengths and
     * exactly equal floats; e.g. with the pro preset on, a nose bridge of 0.50 on either side
     * fails because altFaceIntensities holds 0.65 there.
     */
    public static boolean isDefaultFaceRetouch(FaceRetouchInfo faceRetouchInfo) {
        if (CameraStatusStore.isProPreset()) {
            return Arrays.equals(faceRetouchInfo.leftIntensities, altFaceIntensities)
                    && Arrays.equals(faceRetouchInfo.rightIntensities, altFaceIntensities)
                    && faceRetouchInfo.recentShapeMode == RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        } else {
            return Arrays.equals(faceRetouchInfo.leftIntensities, defaultFaceIntensities)
                    && Arrays.equals(faceRetouchInfo.rightIntensities, defaultFaceIntensities)
                    && faceRetouchInfo.recentShapeMode == RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }

    }

    /**
     * True for exactly the six ordinals the static initialiser overrides, i.e. the entries where
     * the two face arrays can differ from FaceReshape defaults.
     */
    public static boolean isNoseReshapeType(int reshapeTypeOrdinal) {
        return reshapeTypeOrdinal == RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || reshapeTypeOrdinal == RESHAPE_TYPE_NOSE_SIZE.ordinal()
                || reshapeTypeOrdinal == RESHAPE_TYPE_NOSE_WIDTH.ordinal()
                || reshapeTypeOrdinal == RESHAPE_TYPE_NOSE_LENGTH.ordinal()
                || reshapeTypeOrdinal == RESHAPE_TYPE_NOSE_BRIDGE.ordinal()
                || reshapeTypeOrdinal == RESHAPE_TYPE_NOSE_WIDE.ordinal();
    }

    /**
     * Picks the default set by the current pro preset flag, the same flag isDefaultBeauty reads.
     */
    public static void resetBeautyInfo(BeautyInfo info) {
        if (CameraStatusStore.isProPreset()) {
            applyBeautyDefaults(info);
        } else {
            applyBeautyBaseDefaults(info);
        }
    }

    /**
     * Null is ignored. Writes only eight fields; highlight, matte, skin, tuning and even keep
     * whatever values they had. Stereo ends at 0 whether or not the gate allows the feature.
     */
    public static void applyBeautyDefaults(BeautyInfo info) {
        if (info == null) {
            return;
        }
        info.smoothIntensity = 0.2f;
        info.skinTextureIntensity = 0.f;

        if (FeatureGate.isFeatureAllowed()) {
            info.stereoIntensity = 0.0f;
            info.eyebagIntensity = 0.3f;
            info.lipsBrightenIntensity = 0.3f;
        } else {
            info.stereoIntensity = 0.0f;
            info.eyebagIntensity = 0.0f;
            info.lipsBrightenIntensity = .0f;
        }

        info.teethIntensity = 0.f;
        info.nasolabialIntensity = 0.3f;
        info.eyesBrightenIntensity = 0.3f;
    }

    /**
     * Null is ignored. Writes the same eight fields as applyBeautyDefaults with the non-pro
     * values; the other beauty fields are left unchanged.
     */
    public static void applyBeautyBaseDefaults(BeautyInfo info) {
        if (info == null) {
            return;
        }
        info.smoothIntensity = 0.5f;
        info.skinTextureIntensity = 0.1f;

        if (FeatureGate.isFeatureAllowed()) {
            info.stereoIntensity = 0.5f;
            info.eyebagIntensity = 0.8f;
        } else {
            info.stereoIntensity = 0.0f;
            info.eyebagIntensity = 0.0f;
        }

        info.teethIntensity = 0.80f;
        info.eyesBrightenIntensity = 0.2f;
        info.lipsBrightenIntensity = 0f;
        info.nasolabialIntensity = 0.0f;
    }

    /**
     * Null is ignored; zeroes the fourteen body fields that isDefaultBody checks.
     */
    public static void resetBodyInfo(BodyInfo info) {
        if (info == null) {
            return;
        }

        info.waist1Intensity = 0.f;
        info.waist2Intensity = 0.f;
        info.waist3Intensity = 0.f;
        info.waistAutoIntensity = 0.f;

        info.shrinkIntensity = 0.f;

        info.boobIntensity = 0.f;
        info.bellyIntensity = 0.f;

        info.buttIntensity = 0.f;

        info.neckIntensity = 0.f;

        info.shoulderIntensity = 0.f;

        info.lengthIntensity = 0.f;
        info.broadIntensity = 0.f;

        info.longerIntensity = 0.f;
        info.legsIntensity = 0.f;
    }

    /**
     * Null is ignored. Copies into the existing left and right arrays instead of assigning the
     * shared ones, so later edits to the object never change the defaults; each target must be at
     * least as long as the source or System.arraycopy throws, and isDefaultFaceRetouch further
     * needs equal lengths.
     */
    public static void resetFaceRetouchInfo(FaceRetouchInfo info) {
        if (info == null) {
            return;
        }

        if (CameraStatusStore.isProPreset()) {
            System.arraycopy(CameraEditDataHelper.altFaceIntensities, 0, info.leftIntensities, 0, CameraEditDataHelper.altFaceIntensities.length);
            System.arraycopy(CameraEditDataHelper.altFaceIntensities, 0, info.rightIntensities, 0, CameraEditDataHelper.altFaceIntensities.length);
            info.recentShapeMode = RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        } else {
            System.arraycopy(CameraEditDataHelper.defaultFaceIntensities, 0, info.leftIntensities, 0, CameraEditDataHelper.defaultFaceIntensities.length);
            System.arraycopy(CameraEditDataHelper.defaultFaceIntensities, 0, info.rightIntensities, 0, CameraEditDataHelper.defaultFaceIntensities.length);
            info.recentShapeMode = RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        }
    }

    /**
     * Returns true for null, unlike the beauty and body checks; otherwise both name and
     * intensityPro must match getFilterName and getFilterIntensity.
     */
    public static boolean isDefaultFilter(FilterBean filterBean) {
        if (filterBean == null) {
            return true;
        }
        return CameraEditDataHelper.getFilterName().equals(filterBean.name)
                && CameraEditDataHelper.getFilterIntensity() == filterBean.intensityPro;
    }

    /**
     * Supplies the name isDefaultFilter and findFilterBean match against.
     */
    public static String getFilterName() {
        if (CameraStatusStore.isProPreset()) {
        }
        return "";
    }

    /**
     * Returns null without scanning when getFilterName gives a null or empty name. Otherwise keeps
     * the first bean, in group order, whose name matches, skipping later groups; that bean's
     * intensityPro is overwritten with getFilterIntensity, so the change also shows through the
     * list.
     */
    public static FilterBean findFilterBean(List<FilterGroup> groups) {
        if (TextUtils.isEmpty(getFilterName())) {
            return null;
        }
        FilterBean filterBean = null;
        for (FilterGroup filterGroup : groups) {
            if (filterBean == null) {
                for (FilterBean bean : filterGroup.filters) {
                    if (getFilterName().equals(bean.name)) {
                        filterBean = bean;
                        break;
                    }
                }
            }
        }
        if (filterBean != null) {
            filterBean.intensityPro = CameraEditDataHelper.getFilterIntensity();
            return filterBean;
        }
        return null;
    }

    public static boolean isEditSupported() {
        return true;
    }

    public static boolean isReshapeSupported() {
        return true;
    }
}
