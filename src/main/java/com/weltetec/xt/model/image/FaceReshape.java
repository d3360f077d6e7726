/*
 * Static face-reshape defaults and GL helpers: one default intensity per FaceEnum value, the types
 * treated as unidirectional, and shader source prefixing that depends on half-float colour buffer
 * support.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.detect.facelandmark.FaceEnum;

import app.gl.GlUtil;

import java.util.Arrays;

public class FaceReshape {

    public static final int defaultShapeMode = FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();

    /**
     * 微笑, 头型;
     */
    public static final int[] unidirectionalIndexes = {
            FaceEnum.RESHAPE_TYPE_EYE_SMILEY.ordinal(),
            FaceEnum.RESHAPE_TYPE_FACE_TOP.ordinal()
    };
    /**
     * Indexed by FaceEnum ordinal. The static block first fills every slot with 0.5 and then sets
     * the unidirectional types to 0.0, so that order matters.
     */
    public static final float[] defaultIntensities = new float[FaceEnum.values().length];

    static {
        Arrays.fill(defaultIntensities, 0.5f);
        for (int type : unidirectionalIndexes) {
            defaultIntensities[type] = 0.0f;
        }
    }

    /**
     * 检查设备是否支持半精度浮点纹理
     */
    public static boolean enableFloatOffsetTexture() {
        return GlUtil.supportsHalfFloatColorBuffer();
    }

    public static boolean isUnidirectional(int type) {
        for (int t : unidirectionalIndexes) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    public static String formatShader(String src) {
        if (enableFloatOffsetTexture()) {
            return "#define ENABLE_FLOAT_TEXTURE\n" + src;
        }
        return src;
    }
}
