/*
 * Defines the int codes that identify each editing feature, such as the editType an edit step
 * takes through its FuncEnum-annotated constructor. The codes are compile-time constants grouped
 * under the FuncEnum annotation, which lets tooling flag an int argument that is not one of the
 * listed codes. Nothing here checks codes at run time.
 */
package com.weltetec.xt.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 功能类型
 */
public class FuncType {
    /**
     * With source retention the annotation is dropped at compile time, so it only drives IntDef
     * lint checks. A new code must go both into this list and into a constant below before those
     * checks will accept it.
     */
    @IntDef({FACE, BEAUTY, SLIM, STRETCH, LEGS_SLIM, FILTER, TONE, SHRINK, RESHAPE, STEREO, PATCH, BOOB, BUTT, NECK,
            MATT, HIGHLIGHT, TEETH, SMOOTH, WRINKLE, ACNE, EYES, EVEN, BELLY, EFFECT, REMOVE, FIGURE, TATTOO, SKIN,
            CUTOUT, BLUR, CROP, BANGS, TEXTURE, MAKEUP, DETAIL, LEGS_STRAIGHT, FREE_STRETCH, ARMS, RELIGHT, BEAUTY_BODY,
            SLIM_FACE, EXPRESSION, CARTOON, COSMETIC, ALIGN, SMOOTH_BODY, SKIN_TONE, PM_HAIR, BEAUTY_BODY2,
            FACE_MAGIC, BODY_MAGIC, ENHANCE, POINT_DRAG, GRAIN, SIDE_FACE, HSL, AR_STICKER, SELECTIVE, SPLIT_TONE,
            CURVE_TONE, FACE_PLUMP, MAKEUP_BRUSH, TEMPLATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FuncEnum {
    }

    /**
     * Codes start at 1, so 0, the default of an unset int field, matches no feature.
     */
    public static final int FACE = 1;
    public static final int BEAUTY = 2;
    public static final int SLIM = 3;
    public static final int STRETCH = 4;
    public static final int LEGS_SLIM = 5;
    public static final int FILTER = 6;
    public static final int TONE = 7;
    public static final int SHRINK = 8;
    public static final int RESHAPE = 9;
    public static final int STEREO = 10;
    public static final int PATCH = 11;
    public static final int BOOB = 12;
    public static final int BUTT = 13;
    public static final int NECK = 14;
    public static final int MATT = 15;
    public static final int HIGHLIGHT = 16;
    public static final int TEETH = 17;
    public static final int SMOOTH = 18;
    public static final int WRINKLE = 19;
    public static final int ACNE = 20;
    public static final int EYES = 21;
    public static final int EVEN = 22;
    public static final int BELLY = 23;
    public static final int EFFECT = 24;
    public static final int REMOVE = 25;
    public static final int FIGURE = 26;
    public static final int TATTOO = 27;
    public static final int SKIN = 28;
    public static final int CUTOUT = 29;
    public static final int BLUR = 30;
    public static final int CROP = 31;
    public static final int BANGS = 32;
    public static final int TEXTURE = 33;
    public static final int MAKEUP = 34;
    public static final int DETAIL = 35;
    public static final int LEGS_STRAIGHT = 36;
    public static final int FREE_STRETCH = 37;
    public static final int ARMS = 38;
    public static final int RELIGHT = 39;
    public static final int BEAUTY_BODY = 40;
    public static final int SLIM_FACE = 41;
    public static final int EXPRESSION = 42;
    public static final int CARTOON = 43;
    public static final int COSMETIC = 44;
    public static final int ALIGN = 45;
    public static final int SMOOTH_BODY = 46;
    public static final int SKIN_TONE = 47;
    public static final int PM_HAIR = 48;
    public static final int BEAUTY_BODY2 = 49;
    public static final int FACE_MAGIC = 50;
    /**
     * From 1 to 61 each code is one more than the one before. The last two declared codes are 63
     * and then 62, so each value from 1 to 63 appears once and the highest code is 63.
     */
    public static final int BODY_MAGIC = 51;
    /**
     * 画质提升
     */
    public static final int ENHANCE = 52;
    /**
     * 点拖
     */
    public static final int POINT_DRAG = 53;
    /**
     * 胶片
     */
    public static final int GRAIN = 54;
    /**
     * 侧脸分身
     */
    public static final int SIDE_FACE = 55;
    /**
     * hsl
     */
    public static final int HSL = 56;
    /**
     * AR贴纸
     */
    public static final int AR_STICKER = 57;
    /**
     * 选区调整
     */
    public static final int SELECTIVE = 58;
    /**
     * 分离调色
     */
    public static final int SPLIT_TONE = 59;
    /**
     * 曲线调色
     */
    public static final int CURVE_TONE = 60;
    /**
     * 面部饱满度
     */
    public static final int FACE_PLUMP = 61;
    /**
     * 彩妆画笔
     */
    public static final int MAKEUP_BRUSH = 63;
    /**
     * 模板
     */
    public static final int TEMPLATE = 62;
}
