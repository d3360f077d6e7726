/*
 * Base type for every effect layer. It defines the numeric layer types the deserializer dispatches
 * on, the tuning fields shared by all layers, and a time-driven intensity animation. Subclasses
 * supply their material files, an existence check and instanceCopy.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.config.EffectConfigUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@SuppressWarnings("all")
public abstract class EffectLayer {
    /**
     * Kept only in source and has no members, so it marks int type values but checks nothing at
     * run time; any int can be stored in type.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayerType {

    }

    /**
     * Values run from 1 to 11 and from 20 to 25, with VARIABLE_SHADER at 21 though it is declared
     * last; each value has a case in EffectBean's deserializer switch.
     */
    public static final int LUT_IMAGE = 1;

    public static final int BLEND_IMAGE = 2;
    public static final int BLEND_VIDEO = 3;

    public static final int SIMPLE_SHADER = 4;
    public static final int PREQUEL_SHADER = 5;

    public static final int STICKER = 6;

    public static final int SEGMENT = 7;
    public static final int MOTION = 8;
    public static final int TEXT = 9;
    public static final int TONE = 10;
    public static final int MORPH = 11;
    public static final int BLUR = 20;
    public static final int KIRA = 22;
    public static final int DISCO_STAR = 23;
    /**
     * disco star 子effect
     */
    public static final int DISCO_STAR_SUB = 24;

    public static final int STYLE_GROUP = 25;

    public static final int VARIABLE_SHADER = 21;

    @LayerType
    public int type;
    public int minVersionCode = 0;
    public int maxVersionCode = -1;
    /**
     * EffectFlavor's scans compare this with six tracked LandmarkType values.
     */
    public int landmarkType = LandmarkType.NONE;
    public boolean adjust = true;
    public float intensity = 1f;
    /**
     * json定义的默认强度
     */
    public float defaultIntensity = 1f;
    public float max = 1;
    public float min = 0;
    public boolean background = false;
    /**
     * 每次evaluate的动画时长
     */
    public long evaluateDuration = -1L;
    public long elapsedTimeUs = -1L;
    public boolean peak = false;
    public boolean lowCpuDisable = false;

    @JsonIgnore
    private float getEvaluateIntensity(long timeUs, long durationUs) {
        // cycleUs is durationUs times 1,000,000, computed as a long and held as a float; the
        // phases fade in, hold and fade out, each lasting one cycle.
        float cycleUs = durationUs * 1000000L;
        float time = timeUs;
        // cycles through fade in, keep and fade out phases
        int phase = (int) (time / cycleUs) % 3;
        boolean fadeOut = phase == 2;
        boolean keep = phase == 1;
        if (fadeOut) {
            return 1 - time % cycleUs / cycleUs;
        } else if (keep) {
            return 1;
        } else {
            return time % cycleUs / cycleUs;
        }
    }

    /**
     * 部分图层支持时间拾取、且json中有配置时才会有动画
     */
    @JsonIgnore
    public float evaluateIntensity() {
        // With either field at its default of -1 the result is 1; otherwise evaluateDuration is
        // passed as the durationUs argument.
        if (elapsedTimeUs < 0 || evaluateDuration <= 0) {
            return 1;
        } else {
            return getEvaluateIntensity(elapsedTimeUs, evaluateDuration);
        }
    }

    @JsonIgnore
    public abstract List<File> getAllMaterialsFile(File sourceDir);

    @JsonIgnore
    public abstract boolean isMaterialsExist(File sourceDir);

    @JsonIgnore
    public String getMaterialPath(String materialName) {
        return EffectConfigUtils.getMaterialPath(materialName);
    }

    @JsonIgnore
    public abstract EffectLayer instanceCopy();
}
