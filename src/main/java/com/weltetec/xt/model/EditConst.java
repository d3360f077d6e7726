/*
 * Holds fixed limits and defaults for editing tools: trial counts, size caps, brush and patch
 * ranges, reshape step sizes, manual-tool radii and intensities, relight defaults and segment
 * lengths. Values built with ScreenUtils.dpToPx or getScreenWidth are pixel sizes computed once
 * when the class is initialized, so they keep the density and screen width of that moment.
 */
package com.weltetec.xt.model;

import android.graphics.Color;

import app.util.ScreenUtils;

public class EditConst {
    public static final int CAPTURE_MAX_SCREENSHOT_NUM = 10;   // 显示框 最多显示几张截图

    public static final int BEAUTY_MAX_PRO_TRIAL = 3;   // 美体试用时 每次可用pro特效几次

    public static final int ENHANCE_MAX_PRO_TRIAL_COUNT = 3;  // 画质试用时 最多可试用特效几次
    public static final int FRAME_MAX_PRO_TRIAL_COUNT = 3;  // 边框试用时 最多可试用特效几次

    public static final int CUTOUT_MAX_PHOTO_SIZE = 3000;  //最大照片尺寸
    public static final int CUTOUT_MAX_STICKER_SIZE = 1920;  //最大贴纸尺寸
    public static final float CUTOUT_DEFAULT_BLUR = 0.3f;  //默认模糊度
    public static final int EFFECT_HAIR_PIXEL_NUM_MIN = 64;

    public static final float SLIM_FACE_FACE_RECT_EXPEND = 0.35f;  // 瘦脸中心圈距离所属人脸矩形向外扩展

    public static final float STICKER_MIN = ScreenUtils.dpToPx(10);
    public static final float STICKER_MAX = ScreenUtils.dpToPx(50);
    public static final float STICKER_DEFAULT = ScreenUtils.dpToPx(30);

    //画笔大小
    public static final float RADIUS_MAX = ScreenUtils.dpToPx(50);
    public static final float RADIUS_MIN = ScreenUtils.dpToPx(10);

    public static final float CIRCLE_MIN_RADIUS = ScreenUtils.dpToPx(35);
    /**
     * Already a pixel count, half the screen width, not converted from dp.
     */
    public static final float CIRCLE_MAX_RADIUS = ScreenUtils.getScreenWidth() / 2f;

    /**
     * The 17.5 dp default is the midpoint of the 5 dp minimum and 30 dp maximum.
     */
    public static final float PATCH_DEFAULT_RADIUS = ScreenUtils.dpToPx(17.5f);
    public static final float PATCH_MAX_RADIUS = ScreenUtils.dpToPx(30f);
    public static final float PATCH_MIN_RADIUS = ScreenUtils.dpToPx(5f);

    /**
     * Blur and alpha are fractions from 0 to 1; a new patch starts at 0.8 blur and full alpha.
     */
    public static final float PATCH_DEFAULT_BLUR = 0.8f;
    public static final float PATCH_MAX_BLUR = 1f;
    public static final float PATCH_MIN_BLUR = 0f;

    public static final float PATCH_DEFAULT_ALPHA = 1f;
    public static final float PATCH_MAX_ALPHA = 1f;
    public static final float PATCH_MIN_ALPHA = 0f;

    /**
     * Reshape, restore and refine share one range; each default 0.0435 is the midpoint of 0.012
     * and 0.075.
     */
    public static final float RESHAPE_RESHAPE_DEFAULT = 0.0435f;
    public static final float RESHAPE_RESHAPE_MAX = 0.075f;
    public static final float RESHAPE_RESHAPE_MIN = 0.012f;

    public static final float RESHAPE_RESTORE_DEFAULT = 0.0435f;
    public static final float RESHAPE_RESTORE_MAX = 0.075f;
    public static final float RESHAPE_RESTORE_MIN = 0.012f;

    public static final float RESHAPE_REFINE_DEFAULT = 0.0435f;
    public static final float RESHAPE_REFINE_MAX = 0.075f;
    public static final float RESHAPE_REFINE_MIN = 0.012f;

    /**
     * Freeze uses dp sizes instead, with the same 5, 17.5 and 30 dp values as the patch radius.
     */
    public static final float RESHAPE_FREEZE_DEFAULT = ScreenUtils.dpToPx(17.5f);
    public static final float RESHAPE_FREEZE_MAX = ScreenUtils.dpToPx(30f);
    public static final float RESHAPE_FREEZE_MIN = ScreenUtils.dpToPx(5f);

    /**
     * Manual shrink has only a default and a lower bound here.
     */
    public static final float SHRINK_MANUAL_RADIUS_DEFAULT = ScreenUtils.dpToPx(41);
    public static final float SHRINK_MANUAL_RADIUS_MIN = ScreenUtils.dpToPx(20);

    /**
     * These manual radii are plain ints not passed through dpToPx, unlike the brush and patch
     * sizes.
     */
    public static final int EVEN_MANUAL_RADIUS = 60;
    public static final float EVEN_MANUAL_INTENSITY = 0.8f;

    public static final int HIGHLIGHT_MANUAL_RADIUS = 60;
    public static final float HIGHLIGHT_MANUAL_INTENSITY = 0.4f;

    public static final int MATTE_MANUAL_RADIUS = 60;
    public static final float MATTE_MANUAL_INTENSITY = 0.4f;

    /**
     * Texture radius is a float fraction, unlike the integer radii of the other manual tools.
     */
    public static final float TEXTURE_MANUAL_RADIUS = 0.7f;
    public static final float TEXTURE_MANUAL_INTENSITY = 0.8f;

    public static final float EYES_MANUAL_PROGRESS_DEFAULT = 0.5f;

    public static final float EYES_DETAILS_MANUAL_PROGRESS_DEFAULT = 1.0f;

    public static final float EYES_PAINT_PROGRESS_DEFAULT = 0.5f;

    public static final float EYES_WHITEN_PAINT_PROGRESS_DEFAULT = 0.3f;

    public static final float TEETH_MANUAL_INTENSITY = 0.8f;
    public static final int TEETH_MANUAL_RADIUS = 20;

    public static final float WRINKLE_MANUAL_INTENSITY = 1.0f;
    public static final int WRINKLE_MANUAL_RADIUS = 50;

    /**
     * Face and background light share intensity 0.5; their default colors are parsed from hex
     * strings at class initialization.
     */
    public static final float RELIGHT_FACE_LIGHT_INTENSITY_DEFAULT = 0.5f;
    public static final float RELIGHT_BG_LIGHT_INTENSITY_DEFAULT = 0.5f;

    public static final int RELIGHT_FACE_LIGHT_COLOR_DEFAULT = Color.parseColor("#E7E3FF");
    public static final int RELIGHT_BG_LIGHT_COLOR_DEFAULT = Color.parseColor("#FFE278");

    public static final int TONE_SELECTIVE_MAX_POINTS_NUM = 8;


    /**
     * Body intensity defaults lie between 0.5 and 0.75.
     */
    public static final float BEAUTY_BODY_TOP_INTENSITY_DEFAULT = 0.75f;

    public static final float BEAUTY_BODY_BANANA_INTENSITY_DEFAULT = 0.6f;

    public static final float BEAUTY_BODY_NATURE_INTENSITY_DEFAULT = 0.6f;

    public static final float BEAUTY_BODY_PEAR_INTENSITY_DEFAULT = 0.5f;

    /**
     * Brush defaults run above the paint defaults for makeup (0.7 against 0.5) and glitter (1.0
     * against 0.3).
     */
    public static final float MAKEUP_BRUSH_SKIN_PROGRESS_DEFAULT = 0.7f;
    public static final float MAKEUP_BRUSH_MAKEUP_PROGRESS_DEFAULT = 0.7f;
    public static final float MAKEUP_BRUSH_GLITTER_PROGRESS_DEFAULT = 1.0f;

    public static final float MAKEUP_PAINT_MAKEUP_PROGRESS_DEFAULT = 0.5f;
    public static final float MAKEUP_PAINT_GLITTER_PROGRESS_DEFAULT = 0.3f;
    public static final float MAKEUP_PAINT_FOUNDATION_PROGRESS_DEFAULT = 0.5f;


    /**
     * Video manual tools pair an intensity with an integer radius: smooth, acne and wrinkle use
     * 50, while highlight and matte use 60 like their photo counterparts.
     */
    public static final float VIDEO_MANUAL_SMOOTH_INTENSITY = 0.5f;
    public static final int VIDEO_MANUAL_SMOOTH_RADIUS = 50;

    public static final float VIDEO_MANUAL_ACNE_INTENSITY = 0.5f;
    public static final int VIDEO_MANUAL_ACNE_RADIUS = 50;

    public static final float VIDEO_MANUAL_WRINKLE_INTENSITY = 0.7f;
    public static final int VIDEO_MANUAL_WRINKLE_RADIUS = 50;

    public static final float VIDEO_MANUAL_HIGHLIGHT_INTENSITY = 0.4f;
    public static final int VIDEO_MANUAL_HIGHLIGHT_RADIUS = 60;

    public static final float VIDEO_MANUAL_MATTE_INTENSITY = 0.7f;
    public static final int VIDEO_MANUAL_MATTE_RADIUS = 60;

    public static final float MIN_SEGMENT_SEC = 0.1f;  //分段时的最短长度
    public static final int FULL_SEGMENT_THRESHOLD_SEC = 60;  //分段长度阈值
}
