/*
 * Defines the integer codes that name each portrait-editing menu, tool and option, as plain static
 * int constants with no methods or state. Top-level menus take the consecutive values 0 to 74.
 * Each sub-menu family takes its own block at 250 and above, usually a run inside one hundred,
 * such as 500 to 523 for the crop options. No two constants here share a value, so any code that
 * compares these ints can tell every menu apart. A new constant must take a number no other
 * constant already uses.
 */
package com.weltetec.xt.model;

/**
 * 人像编辑菜单唯一常量
 */
public class MenuConst {
    /**
     * Value 0 is deprecated and is the only top-level code below MENU_BODY; the live top-level
     * menus run from 1 to 74.
     */
    @Deprecated
    public static final int MENU_ZYGOTE = 0;
    /**
     * The top-level values rise by one with no gaps up to MENU_ERASER at 74. The next free
     * top-level value is therefore 75, and nothing from 75 up to 249 is taken, because the lowest
     * sub-menu block starts at 250.
     */
    public static final int MENU_BODY = 1;
    public static final int MENU_FACE = 2;
    public static final int MENU_REMODE = 3;
    public static final int MENU_PATCH = 4;
    public static final int MENU_FILTER = 5;
    public static final int MENU_TONE = 6;
    public static final int MENU_BEAUTY = 7;
    public static final int MENU_SLIM = 8;
    public static final int MENU_STRETCH_LEGS = 9;
    public static final int MENU_SLIM_LEGS = 10;
    public static final int MENU_BUTT = 11;
    public static final int MENU_NECK = 12;
    public static final int MENU_BOOB = 13;
    public static final int MENU_STEREO = 14;
    public static final int MENU_EYES = 15;
    public static final int MENU_BELLY = 16;
    public static final int MENU_EFFECT = 17;
    public static final int MENU_REMOVE = 18;
    public static final int MENU_STICKER = 19;
    public static final int MENU_TATTOO = 20;
    public static final int MENU_BLUR = 21;
    public static final int MENU_CUTOUT = 22;
    public static final int MENU_CROP = 23;
    public static final int MENU_RETOUCH = 24;
    public static final int MENU_SHRINK = 25;
    public static final int MENU_SMOOTH = 26;
    public static final int MENU_ACNE = 27;
    public static final int MENU_TEETH = 28;
    public static final int MENU_WRINKLE = 29;
    public static final int MENU_HIGHLIGHT = 30;
    public static final int MENU_MATT = 31;
    public static final int MENU_EVEN = 32;
    public static final int MENU_BANGS = 33;
    public static final int MENU_SKIN = 34;
    public static final int MENU_TEXTURE = 35;
    public static final int MENU_MAKEUP = 36;
    public static final int MENU_DETAIL = 37;
    public static final int MENU_STRAIGHT_LEGS = 38;
    public static final int MENU_FREE_STRETCH = 39;
    public static final int MENU_ARMS = 40;
    public static final int MENU_RELIGHT = 41;
    public static final int MENU_BEAUTY_BODY = 42;
    public static final int MENU_SLIM_FACE = 43;
    public static final int MENU_EXPRESSION = 44;
    public static final int MENU_CARTOON = 45;
    public static final int MENU_ENHANCE = 46;
    public static final int MENU_FRAME = 47;
    public static final int MENU_COSMETIC = 48;
    public static final int MENU_ALIGN = 49;
    public static final int MENU_CAPTURE = 50;
    public static final int MENU_SMOOTH_BODY = 51;
    public static final int MENU_TO_GIF = 52;
    public static final int MENU_FACE_MAGIC = 53;
    public static final int MENU_SKIN_TONE = 54;
    public static final int MENU_HAIR = 55;
    public static final int MENU_BODY_AUTO = 56;
    public static final int MENU_BODY_MANUAL = 57;
    public static final int MENU_ABS = 58;
    public static final int MENU_CLEAVAGE = 59;
    public static final int MENU_CLAVICLE = 60;
    public static final int MENU_PECTORALS = 61;
    public static final int MENU_BODY_MAGIC = 62;
    public static final int MENU_BEAUTY_MANUAL = 63;
    public static final int MENU_EDIT = 64;
    public static final int MENU_GRAIN = 65;
    public static final int MENU_SIDE_FACE = 66;
    public static final int MENU_HSL = 67;
    public static final int MENU_AR_STICKER = 68;
    public static final int MENU_SPLIT_TONE = 69;
    public static final int MENU_CURVE_TONE = 70;
    public static final int MENU_FACE_PLUMPNESS = 71;
    public static final int MENU_TEMPLATE = 72;
    public static final int MENU_MAKEUP_BRUSH = 73;
    public static final int MENU_ERASER = 74;
    /**
     * These two continue the 1200 block as 1203 and 1204 after MENU_AUTO_SLIM1 to 3 (1200 to
     * 1202), which are declared much further down. Declaration order does not follow value order,
     * so check the values themselves, not a constant's position, before choosing a new number.
     */
    public static final int MENU_AUTO_SLIM = 1203;
    public static final int MENU_MANUAL_SLIM = 1204;
    /**
     * Leg options come in auto and manual pairs, with the even value for auto and the odd for
     * manual: stretch 1000/1001, slim 1002/1003, straight 1004/1005.
     */
    public static final int MENU_LEGS_AUTO_STRETCH = 1000;
    public static final int MENU_LEGS_MANUAL_STRETCH = 1001;
    public static final int MENU_LEGS_AUTO_SLIM = 1002;
    public static final int MENU_LEGS_MANUAL_SLIM = 1003;
    public static final int MENU_LEGS_AUTO_STRAIGHT = 1004;
    public static final int MENU_LEGS_MANUAL_STRAIGHT = 1005;
    /**
     * Butt options fill 2010 to 2014. Their manual lift and plump codes sit at 2072 and 2073, next
     * to the wrinkle pencil and eraser at 2070 and 2071, so a range of values is not reserved for
     * a single prefix.
     */
    public static final int MENU_BUTT_AUTO = 2010;
    public static final int MENU_BUTT_MANUAL = 2011;
    public static final int MENU_BUTT_MODE = 2012;
    public static final int MENU_BUTT_LIFT = 2013;
    public static final int MENU_BUTT_PLUMP = 2014;
    public static final int MENU_BUTT_LIFT_MANUAL = 2072;
    public static final int MENU_BUTT_PLUMP_MANUAL = 2073;
    /**
     * Neck, shoulder and broad take 2020 to 2022, but BROAD (2022) is declared before SHOULDER
     * (2021).
     */
    public static final int MENU_NECK_AUTO = 2020;
    public static final int MENU_BROAD_AUTO = 2022;
    public static final int MENU_SHOULDER_AUTO = 2021;
    /**
     * Brush tools come in pencil/eraser pairs where the pencil ends in 0 and the eraser in 1:
     * matte 2030/2031, highlight 2040/2041, teeth 2050/2051, smooth 2060/2061, wrinkle 2070/2071.
     * The even, remove, texture and detail groups further down follow the same pattern.
     */
    public static final int MENU_HIGHLIGHT_PENCIL = 2040;
    public static final int MENU_HIGHLIGHT_ERASER = 2041;
    public static final int MENU_MATTE_PENCIL = 2030;
    public static final int MENU_MATTE_ERASER = 2031;
    public static final int MENU_SMOOTH_PENCIL = 2060;
    public static final int MENU_SMOOTH_ERASER = 2061;
    public static final int MENU_WRINKLE_PENCIL = 2070;
    public static final int MENU_WRINKLE_ERASER = 2071;
    public static final int MENU_TEETH_PENCIL = 2050;
    public static final int MENU_TEETH_ERASER = 2051;
    /**
     * 1900 is the automatic stereo option, and 1901 to 1906 each name one facial area.
     */
    public static final int MENU_STEREO_AUTO = 1900;
    public static final int MENU_STEREO_BROW = 1901;
    public static final int MENU_STEREO_NOSE = 1902;
    public static final int MENU_STEREO_LIPS = 1903;
    public static final int MENU_STEREO_FOREHEAD = 1904;
    public static final int MENU_STEREO_CHEEK = 1905;
    public static final int MENU_STEREO_JAW = 1906;
    /**
     * Beauty options use 400 to 420, with no constant at 404. Several suffixes repeat in other
     * groups with different values. HIGHLIGHT, for example, is 409 here, 30 at top level, 1606
     * under TONE, 3605 under COSMETIC, 4002 under MANUAL_BEAUTY and 4701 under GRAIN, so the
     * prefix, not the suffix, decides the value.
     */
    public static final int MENU_BEAUTY_SMOOTH = 400;
    public static final int MENU_BEAUTY_TEETH = 401;
    public static final int MENU_BEAUTY_EYEBAG = 402;
    public static final int MENU_BEAUTY_NASOLABIAL = 403;
    public static final int MENU_BEAUTY_ACNE = 405;
    public static final int MENU_BEAUTY_SKIN_TEXTURE = 406;
    public static final int MENU_BEAUTY_MATTE = 407;
    public static final int MENU_BEAUTY_AUTO = 408;
    public static final int MENU_BEAUTY_HIGHLIGHT = 409;
    public static final int MENU_BEAUTY_EVEN = 410;
    public static final int MENU_BEAUTY_LIPS_BRIGHTEN = 411;
    public static final int MENU_BEAUTY_BLUR = 412;
    public static final int MENU_BEAUTY_TUNING = 413;
    public static final int MENU_BEAUTY_SKIN = 414;
    public static final int MENU_BEAUTY_MOLE = 415;
    public static final int MENU_BEAUTY_REFLECTOR = 416;
    public static final int MENU_BEAUTY_TOUCH_UP = 417;
    public static final int MENU_BEAUTY_CONCEAL = 418;
    public static final int MENU_BEAUTY_ANTI_RED = 419;
    public static final int MENU_BEAUTY_CORRECTION = 420;
    /**
     * Smooth-body options take 3800 to 3804, with auto and manual at the first two values,
     * matching the x00/x01 pattern of other groups.
     */
    public static final int MENU_SMOOTH_BODY_AUTO = 3800;
    public static final int MENU_SMOOTH_BODY_MANUAL = 3801;
    public static final int MENU_SMOOTH_BODY_SMOOTH = 3802;
    public static final int MENU_SMOOTH_BODY_EVEN = 3803;
    public static final int MENU_SMOOTH_BODY_MODE = 3804;
    /**
     * MENU_MY_EDIT is the only constant in the 2600 range.
     */
    public static final int MENU_MY_EDIT = 2600;
    /**
     * These three options belong with the top-level MENU_MAKEUP_BRUSH (73) by name, but their
     * values run from 2800 to 2802.
     */
    public static final int MENU_MAKEUP_BRUSH_SKIN = 2800;
    public static final int MENU_MAKEUP_BRUSH_MAKEUP = 2801;
    public static final int MENU_MAKEUP_BRUSH_GLITTER = 2802;
    /**
     * Crop options fill 500 to 523 with no gaps, but FREE (501) is declared before ORIGINAL (500).
     * The correction sub-options 517 to 521 follow RESTORE (516). ROTATE_90 (522) and VERTICAL
     * (523) come last, not next to HORIZONTAL (512) and ROTATE (513).
     */
    public static final int MENU_CROP_FREE = 501;
    public static final int MENU_CROP_ORIGINAL = 500;
    public static final int MENU_CROP_1_1 = 502;
    public static final int MENU_CROP_4_5 = 503;
    public static final int MENU_CROP_5_4 = 504;
    public static final int MENU_CROP_3_4 = 505;
    public static final int MENU_CROP_4_3 = 506;
    public static final int MENU_CROP_2_3 = 507;
    public static final int MENU_CROP_3_2 = 508;
    public static final int MENU_CROP_9_16 = 509;
    public static final int MENU_CROP_16_9 = 510;
    public static final int MENU_CROP_1_2 = 511;
    public static final int MENU_CROP_HORIZONTAL = 512;
    public static final int MENU_CROP_ROTATE = 513;
    public static final int MENU_CROP_CROP = 514;
    public static final int MENU_CROP_CORRECT = 515;
    public static final int MENU_CROP_RESTORE = 516;
    public static final int MENU_CROP_CORRECT_CORRECT = 517;
    public static final int MENU_CROP_CORRECT_VERTICAL = 518;
    public static final int MENU_CROP_CORRECT_HORIZONTAL = 519;
    public static final int MENU_CROP_CORRECT_FILL = 520;
    public static final int MENU_CROP_CORRECT_RESTORE = 521;
    public static final int MENU_CROP_ROTATE_90 = 522;
    public static final int MENU_CROP_VERTICAL = 523;
    /**
     * Cutout holds the lowest sub-menu block, 250 to 256; the four CUTOUT_CUTOUT codes take 253 to
     * 256.
     */
    public static final int MENU_CUTOUT_BACKGROUND = 250;
    public static final int MENU_CUTOUT_BLEND = 251;
    public static final int MENU_CUTOUT_ADD_STICKER = 252;
    public static final int MENU_CUTOUT_CUTOUT_AUTO = 253;
    public static final int MENU_CUTOUT_CUTOUT_ERASER = 254;
    public static final int MENU_CUTOUT_CUTOUT_RESTORE = 255;
    public static final int MENU_CUTOUT_CUTOUT_PREVIEW = 256;
    /**
     * The two enhance codes are named as inactive and active states at 4400 and 4401, not as
     * separate tools.
     */
    public static final int MENU_ENHANCE_INACTIVE = 4400;
    public static final int MENU_ENHANCE_ACTIVE = 4401;
    /**
     * This deprecated code shares the 1700 range with the tone codes from 1701 to 1705. Grain also
     * has the top-level MENU_GRAIN (65) and its own 4700 block.
     */
    @Deprecated
    public static final int MENU_TONE_GRAIN = 1700;
    /**
     * Tone codes fall in four runs: adjustments 1600 to 1609; TAB and further options 1620 to
     * 1630, with the ONE_KEY codes at 1627 to 1630; presets 1680 to 1683; and 1701 to 1705.
     * CLARITY (1705) is declared before EXPOSURE (1701).
     */
    public static final int MENU_TONE_BRIGHTNESS = 1600;
    public static final int MENU_TONE_CONTRAST = 1601;
    public static final int MENU_TONE_SATURATION = 1602;
    public static final int MENU_TONE_VIBRANCE = 1603;
    public static final int MENU_TONE_SHARPEN = 1604;
    public static final int MENU_TONE_AMBIANCE = 1605;
    public static final int MENU_TONE_HIGHLIGHT = 1606;
    public static final int MENU_TONE_SHADOW = 1607;
    public static final int MENU_TONE_STRUCTURE = 1608;
    public static final int MENU_TONE_TEMP = 1609;
    public static final int MENU_TONE_CLARITY = 1705;
    public static final int MENU_TONE_EXPOSURE = 1701;
    public static final int MENU_TONE_HUE = 1702;
    public static final int MENU_TONE_SELECTIVE = 1703;
    public static final int MENU_TONE_LARGE = 1704;
    public static final int MENU_TONE_TAB_LIGHT = 1620;
    public static final int MENU_TONE_TAB_COLOR = 1621;
    public static final int MENU_TONE_TAB_DETAIL = 1622;
    public static final int MENU_TONE_FADE = 1623;
    public static final int MENU_TONE_DISPERSION = 1624;
    public static final int MENU_TONE_VIGNETTE = 1625;
    public static final int MENU_TONE_GLOW = 1626;
    public static final int MENU_TONE_ONE_KEY_BRIGHTNESS = 1627;
    public static final int MENU_TONE_ONE_KEY_CONTRAST = 1628;
    public static final int MENU_TONE_ONE_KEY_VIBRANCE = 1629;
    public static final int MENU_TONE_ONE_KEY_EXPOSURE = 1630;
    public static final int MENU_TONE_PRESET_HD = 1680;
    public static final int MENU_TONE_PRESET_VIVID = 1681;
    public static final int MENU_TONE_PRESET_SATURATION = 1682;
    public static final int MENU_TONE_PRESET_EXPO = 1683;
    /**
     * Even-tone pencil/eraser use 2220/2221, the same 0/1 ending as the other brush pairs.
     */
    public static final int MENU_EVEN_PENCIL = 2220;
    public static final int MENU_EVEN_ERASER = 2221;
    /**
     * Chest, like belly at 600/601, puts auto at x00 and manual at x01.
     */
    public static final int MENU_CHEST_AUTO = 800;
    public static final int MENU_CHEST_MANUAL = 801;
    /**
     * Hair takes 4900 and 4901; 4901 is the largest value in the class.
     */
    public static final int MENU_HAIR_DYE = 4900;
    public static final int MENU_HAIR_SMOOTH = 4901;
    public static final int MENU_AUTO_SLIM1 = 1200;
    public static final int MENU_AUTO_SLIM2 = 1201;
    public static final int MENU_AUTO_SLIM3 = 1202;
    /**
     * Eye options take 2200 to 2205, with AUTO (2204) and MANUAL (2205) placed after the four
     * detail options, not first.
     */
    public static final int MENU_PRETTIFY_EYE_BRIGHTEN = 2200;
    public static final int MENU_PRETTIFY_EYE_DETAILS = 2201;
    public static final int MENU_PRETTIFY_EYE_WHITEN = 2202;
    public static final int MENU_PRETTIFY_EYE_COLOR = 2203;
    public static final int MENU_PRETTIFY_EYE_AUTO = 2204;
    public static final int MENU_PRETTIFY_EYE_MANUAL = 2205;
    /**
     * Free stretch uses 3000 for direction, then 3001 for auto and 3002 for manual.
     */
    public static final int MENU_FREE_STRETCH_DIRECTION = 3000;
    public static final int MENU_FREE_STRETCH_AUTO = 3001;
    public static final int MENU_FREE_STRETCH_MANUAL = 3002;
    /**
     * The relight targets are 3200 to 3203.
     */
    public static final int MENU_RELIGHT_FACE = 3200;
    public static final int MENU_RELIGHT_BACKGROUND = 3201;
    public static final int MENU_RELIGHT_ATMOSPHERE = 3202;
    public static final int MENU_RELIGHT_EYES = 3203;
    /**
     * Arm options: 3100 covers all arms, 3101 to 3104 alternate left and right across the fore and
     * upper parts, and 3105 is manual.
     */
    public static final int MENU_ARMS_ALL = 3100;
    public static final int MENU_ARMS_FORE_LEFT = 3101;
    public static final int MENU_ARMS_UPPER_LEFT = 3102;
    public static final int MENU_ARMS_FORE_RIGHT = 3103;
    public static final int MENU_ARMS_UPPER_RIGHT = 3104;
    public static final int MENU_ARMS_MANUAL = 3105;
    /**
     * Remove holds two pencil/eraser pairs, 2240/2241 and 2242/2243, both keeping the 0/1 ending
     * within a pair.
     */
    public static final int MENU_REMOVE_REMOVE_PENCIL = 2240;
    public static final int MENU_REMOVE_REMOVE_ERASER = 2241;
    public static final int MENU_REMOVE_MASK_PENCIL = 2242;
    public static final int MENU_REMOVE_MASK_ERASER = 2243;
    /**
     * Sticker codes 2263 to 2267 are interleaved with the figure codes 2260 to 2262 and 2268, and
     * are declared out of value order, starting with ROTATE (2264) before RESHAPE (2263).
     */
    public static final int MENU_STICKER_ROTATE = 2264;
    public static final int MENU_STICKER_RESHAPE = 2263;
    public static final int MENU_STICKER_HORIZONTAL = 2266;
    public static final int MENU_STICKER_VERTICAL = 2267;
    public static final int MENU_STICKER_PENCIL = 2265;
    public static final int MENU_FIGURE_ABS = 2260;
    public static final int MENU_FIGURE_CLAVICLE = 2261;
    public static final int MENU_FIGURE_CLEAVAGE = 2262;
    public static final int MENU_FIGURE_PECTORALS = 2268;
    /**
     * Texture paint/eraser are 2700/2701.
     */
    public static final int MENU_TEXTURE_PAINT = 2700;
    public static final int MENU_TEXTURE_ERASER = 2701;
    /**
     * Cosmetic items take 3600 to 3610 consecutively, then only the even values 3612, 3614 and
     * 3616, with no constants at 3611, 3613 or 3615. MAKEUP, BEAUTIFY and RETOUCH form a separate
     * run at 3700 to 3702. The same three names appear again under FACE_MAGIC at 4600 to 4602.
     */
    public static final int MENU_COSMETIC_LOOKS = 3600;
    public static final int MENU_COSMETIC_LIPSTICK = 3601;
    public static final int MENU_COSMETIC_EYESHADOW = 3602;
    public static final int MENU_COSMETIC_EYELINER = 3603;
    public static final int MENU_COSMETIC_EYELASH = 3604;
    public static final int MENU_COSMETIC_HIGHLIGHT = 3605;
    public static final int MENU_COSMETIC_SHADING = 3606;
    public static final int MENU_COSMETIC_SAIHONG = 3607;
    public static final int MENU_COSMETIC_EYEBROW = 3608;
    public static final int MENU_COSMETIC_MEITONG = 3609;
    public static final int MENU_COSMETIC_EYELID = 3610;
    public static final int MENU_COSMETIC_MOLE = 3612;
    public static final int MENU_COSMETIC_SKIN_TEXTURE = 3614;
    public static final int MENU_COSMETIC_DIMPLE = 3616;
    public static final int MENU_COSMETIC_MAKEUP = 3700;
    public static final int MENU_COSMETIC_BEAUTIFY = 3701;
    public static final int MENU_COSMETIC_RETOUCH = 3702;

    /**
     * Detail paint/eraser are 2900/2901.
     */
    public static final int MENU_DETAIL_PAINT = 2900;
    public static final int MENU_DETAIL_ERASER = 2901;
    /**
     * Blur uses 2400 for auto, 2401/2402 for its paint/eraser pair and 2403 for shape.
     */
    public static final int MENU_BLUR_AUTO = 2400;
    public static final int MENU_BLUR_PAINT = 2401;
    public static final int MENU_BLUR_ERASER = 2402;
    public static final int MENU_BLUR_SHAPE = 2403;
    /**
     * The four body-shape options are 3400 to 3403.
     */
    public static final int MENU_BEAUTY_BODY_NATURE = 3400;
    public static final int MENU_BEAUTY_BODY_PEAR = 3401;
    public static final int MENU_BEAUTY_BODY_BANANA = 3402;
    public static final int MENU_BEAUTY_BODY_TOP = 3403;
    /**
     * Face-plump options take 4800 for auto and 4801 to 4807 for individual areas.
     */
    public static final int MENU_FACE_PLUMP_AUTO = 4800;
    public static final int MENU_FACE_PLUMP_CHEEKS = 4801;
    public static final int MENU_FACE_PLUMP_EYEBAGS = 4802;
    public static final int MENU_FACE_PLUMP_NASOLABIAL = 4803;
    public static final int MENU_FACE_PLUMP_FOREHEAD = 4804;
    public static final int MENU_FACE_PLUMP_CORNER = 4805;
    public static final int MENU_FACE_PLUMP_CHIN = 4806;
    public static final int MENU_FACE_PLUMP_NOSE = 4807;
    /**
     * Reshape options take 2080 to 2084, but FREEZE_AUTO sits ten past FREEZE at 2090, not at
     * 2085.
     */
    public static final int MENU_RESHAPE_RESHAPE = 2080;
    public static final int MENU_RESHAPE_REFINE = 2081;
    public static final int MENU_RESHAPE_RESIZE = 2082;
    public static final int MENU_RESHAPE_RESTORE = 2083;
    public static final int MENU_RESHAPE_FREEZE = 2084;
    public static final int MENU_RESHAPE_FREEZE_AUTO = 2090;
    /**
     * The grain settings are 4700 to 4703.
     */
    public static final int MENU_GRAIN_LEVEL = 4700;
    public static final int MENU_GRAIN_HIGHLIGHT = 4701;
    public static final int MENU_GRAIN_SIZE = 4702;
    public static final int MENU_GRAIN_ROUGHNESS = 4703;
    /**
     * Side-face options are 4200 to 4204.
     */
    public static final int MENU_SIDE_FACE_PROTRUSION = 4200;
    public static final int MENU_SIDE_FACE_DOUBLE_CHIN = 4201;
    public static final int MENU_SIDE_FACE_JAWLINE = 4202;
    public static final int MENU_SIDE_FACE_CHIN_LENGTH = 4203;
    public static final int MENU_SIDE_FACE_FIX_FORWARD = 4204;
    /**
     * Belly auto/manual are 600/601.
     */
    public static final int MENU_BELLY_AUTO = 600;
    public static final int MENU_BELLY_MANUAL = 601;
    /**
     * Neck LENGTH (1401) and FORWARD (1403) are interleaved with SHRINK_AUTO (1400) and
     * SHRINK_MANUAL (1402) in the same 1400 run, so no block belongs to a single prefix.
     */
    public static final int MENU_NECK_LENGTH = 1401;
    public static final int MENU_NECK_FORWARD = 1403;
    public static final int MENU_SHRINK_AUTO = 1400;
    public static final int MENU_SHRINK_MANUAL = 1402;
    /**
     * Face-magic options are 4600 to 4604.
     */
    public static final int MENU_FACE_MAGIC_BEAUTIFY = 4600;
    public static final int MENU_FACE_MAGIC_RETOUCH = 4601;
    public static final int MENU_FACE_MAGIC_MAKEUP = 4602;
    public static final int MENU_FACE_MAGIC_FILTER = 4603;
    public static final int MENU_FACE_MAGIC_SKIN = 4604;
    /**
     * Manual beauty tools take eleven consecutive values, 4000 to 4010. This is the last block
     * declared but not the highest range, since hair reaches 4901.
     */
    public static final int MENU_MANUAL_BEAUTY_SLIM_FACE = 4000;
    public static final int MENU_MANUAL_BEAUTY_SMOOTH = 4001;
    public static final int MENU_MANUAL_BEAUTY_HIGHLIGHT = 4002;
    public static final int MENU_MANUAL_BEAUTY_MATTE = 4003;
    public static final int MENU_MANUAL_BEAUTY_ACNE = 4004;
    public static final int MENU_MANUAL_BEAUTY_WRINKLE = 4005;
    public static final int MENU_MANUAL_BEAUTY_EVEN = 4006;
    public static final int MENU_MANUAL_BEAUTY_BRIGHTEN_EYE = 4007;
    public static final int MENU_MANUAL_BEAUTY_TEETH = 4008;
    public static final int MENU_MANUAL_BEAUTY_LIPS = 4009;
    public static final int MENU_MANUAL_BEAUTY_TEXTURE = 4010;
}
