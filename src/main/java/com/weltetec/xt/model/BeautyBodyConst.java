/*
 * Turns a body-shaping mode from 1 to 4 and one signed intensity into seven per-feature
 * intensities plus a slim mode. Each mode maps to a fixed table of per-feature max and min values,
 * built once at class load. calRealBeautyParams picks the table and writes the scaled results into
 * the edit's BeautyBodyIntensityInfo in place, while any other mode resets that info to all zeros.
 * The two public overloads do the same work for an image person and a video edit.
 */
package com.weltetec.xt.model;

import com.weltetec.xt.model.image.RoundBeautyBodyInfo;
import com.weltetec.xt.model.video.BeautyBodyEditInfo;

public class BeautyBodyConst {

    /**
     * Built during static initialisation; getParamsByBeautyBodyMode reads no other static field,
     * so the order of these four lines does not matter.
     */
    private static final BeautyBodyParams NATURE_PARAMS = getParamsByBeautyBodyMode(1);
    private static final BeautyBodyParams PEAR_PARAMS = getParamsByBeautyBodyMode(2);
    private static final BeautyBodyParams BANANA_PARAMS = getParamsByBeautyBodyMode(3);
    private static final BeautyBodyParams TOP_PARAMS = getParamsByBeautyBodyMode(4);

    public static void calRealBeautyParams(RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo) {
        BeautyBodyParams param;
        switch (personBodyInfo.getBeautyBodyMode()) {
            case 1:
                param = NATURE_PARAMS;
                break;
            case 2:
                param = PEAR_PARAMS;
                break;
            case 3:
                param = BANANA_PARAMS;
                break;
            case 4:
                param = TOP_PARAMS;
                break;
            default:
                // An unknown mode, including 0, zeroes every intensity and the slim mode rather
                // than leaving earlier values in place.
                personBodyInfo.getIntensityInfo().setDefault();
                return;
        }
        float intensity = personBodyInfo.getIntensity();
        calRealIntensity(personBodyInfo.getIntensityInfo(), param, intensity);
    }

    public static void calRealBeautyParams(BeautyBodyEditInfo beautyBodyEditInfo) {
        BeautyBodyParams param;
        switch (beautyBodyEditInfo.getBeautyBodyMode()) {
            case 1:
                param = NATURE_PARAMS;
                break;
            case 2:
                param = PEAR_PARAMS;
                break;
            case 3:
                param = BANANA_PARAMS;
                break;
            case 4:
                param = TOP_PARAMS;
                break;
            default:
                beautyBodyEditInfo.getIntensityInfo().setDefault();
                return;
        }
        float intensity = beautyBodyEditInfo.getIntensity();
        calRealIntensity(beautyBodyEditInfo.getIntensityInfo(), param, intensity);
    }

    /**
     * A positive intensity scales toward max and a negative one toward min, so the sign chooses
     * the direction. For slim in mode 1 (max 0.8, min -0.5), 0.5 gives 0.4 and -0.5 gives
     * range(0.5, -0.5, 0) = -0.25. Nothing is clamped, so intensity 2 would give 1.6.
     */
    private static float calRealIntensity(float intensity, float min, float max) {
        if (intensity == 0) {
            return 0;
        }
        if (intensity < 0) {
            return range(intensity + 1.0f, min, 0);
        }
        return range(intensity, 0, max);
    }

    /**
     * Overwrites all eight fields of the passed info object, so callers holding that object see
     * the new values at once.
     */
    private static void calRealIntensity(BeautyBodyIntensityInfo intensityInfo, BeautyBodyParams param, float intensity) {
        intensityInfo.slimMode = param.slimMode;
        intensityInfo.slimIntensity = BeautyBodyConst.calRealIntensity(intensity, param.slimMin, param.slimMax);
        intensityInfo.hipIntensity = calRealIntensity(intensity, param.hipMin, param.hipMax);
        intensityInfo.swanNeckIntensity = calRealIntensity(intensity, param.swanNeckMin, param.swanNeckMax);
        intensityInfo.shoulderIntensity = calRealIntensity(intensity, param.shoulderMin, param.shoulderMax);
        intensityInfo.tallerIntensity = calRealIntensity(intensity, param.tallerMin, param.tallerMax);
        intensityInfo.headSizeIntensity = calRealIntensity(intensity, param.headSizeMin, param.headSizeMax);
        intensityInfo.headSizeOffsetIntensity = calRealIntensity(intensity, param.headSizeOffsetMin, param.headSizeOffsetMax);
    }

    private static BeautyBodyParams getParamsByBeautyBodyMode(int beautyBodyMode) {
        BeautyBodyParams params;
        switch (beautyBodyMode) {
            case 1:
                // After the slim mode, the arguments come as max, min pairs for slim, hip, swan
                // neck, shoulder, taller, head size and head size offset, so here slim spans -0.5
                // to 0.8.
                params = new BeautyBodyParams(1, 0.8f, -0.5f, 0.5f, -0.25f, 0.5f, 0f, 0.6f, -0.3f, 0.4f, 0f, 0.8f, 0f, 0.3f, -0.25f);
                break;
            case 2:
                params = new BeautyBodyParams(2, 0.9f, -0.5f, 1.0f, 0f, 0.5f, 0f, 0.6f, -0.3f, 0.4f, 0f, 0.8f, 0f, 0.3f, -0.25f);
                break;
            case 3:
                // Mode 3 reuses slim mode 1 and sets both hip values to 0, so its hip intensity is
                // 0 for any input.
                params = new BeautyBodyParams(1, 1.0f, -0.5f, 0f, 0f, 0.5f, 0f, 0.6f, -0.3f, 0.4f, 0f, 0.8f, 0f, 0.3f, -0.25f);
                break;
            case 4:
                // Mode 4 is the only table with slim mode 0.
                params = new BeautyBodyParams(0, 1.0f, -0.2f, 0.7f, -0.2f, 0.8f, 0f, 0.7f, -0.3f, 0.6f, 0f, 0.8f, 0f, 0.3f, -0.25f);
                break;
            default:
                // Any other mode gets an all-zero table.
                params = new BeautyBodyParams();
        }
        return params;
    }

    /**
     * Linear interpolation: percentage 0 gives start, 1 gives end, and values outside 0..1
     * extrapolate.
     */
    private static float range(float percentage, float start, float end) {
        return start + (end - start) * percentage;
    }

    private static class BeautyBodyParams {
        int slimMode;
        float slimMax;
        float slimMin;
        float hipMax;
        float hipMin;
        float swanNeckMax;
        float swanNeckMin;
        float shoulderMax;
        float shoulderMin;
        float tallerMax;
        float tallerMin;
        float headSizeMax;
        float headSizeMin;
        float headSizeOffsetMax;
        float headSizeOffsetMin;

        public BeautyBodyParams() {

        }

        public BeautyBodyParams(int slimMode,
                                float slimMax, float slimMin,
                                float hipMax, float hipMin,
                                float swanNeckMax, float swanNeckMin,
                                float shoulderMax, float shoulderMin,
                                float tallerMax, float tallerMin,
                                float headSizeMax, float headSizeMin,
                                float headSizeOffsetMax, float headSizeOffsetMin) {
            this.slimMode = slimMode;
            this.slimMax = slimMax;
            this.slimMin = slimMin;
            this.hipMax = hipMax;
            this.hipMin = hipMin;
            this.swanNeckMax = swanNeckMax;
            this.swanNeckMin = swanNeckMin;
            this.shoulderMax = shoulderMax;
            this.shoulderMin = shoulderMin;
            this.tallerMax = tallerMax;
            this.tallerMin = tallerMin;
            this.headSizeMax = headSizeMax;
            this.headSizeMin = headSizeMin;
            this.headSizeOffsetMax = headSizeOffsetMax;
            this.headSizeOffsetMin = headSizeOffsetMin;
        }
    }
}
