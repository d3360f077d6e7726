/*
 * Gathers makeup identifiers: string mode keys, a list of type names and int effect codes. The eye
 * and brow features have separate left and right mode keys.
 */
package com.weltetec.xt.effect.bean.makeup;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MakeupConst {

    public static final String MODE_LIPSTICK = "lips";
    public static final String MODE_EYESHADOW_LEFT = "eyeshadow_left";
    public static final String MODE_EYESHADOW_RIGHT = "eyeshadow_right";
    public static final String MODE_EYELINER_LEFT = "eyeliner_left";
    public static final String MODE_EYELINER_RIGHT = "eyeliner_right";
    public static final String MODE_EYELASH_LEFT = "eyelash_left";
    public static final String MODE_EYELASH_RIGHT = "eyelash_right";
    public static final String MODE_EYELID_LEFT = "eyelid_left";
    public static final String MODE_EYELID_RIGHT = "eyelid_right";
    public static final String MODE_HIGHLIGHT = "highlight";
    public static final String MODE_SHADING = "shading";
    public static final String MODE_LIPSTICK_OVERLAY = "lips_overlay";
    public static final String MODE_SAIHONG = "saihong";
    public static final String MODE_EYEBROW_LEFT = "eyebrow_left";
    public static final String MODE_EYEBROW_RIGHT = "eyebrow_right";
    public static final String MODE_MEITONG = "meitong";
    public static final String MODE_LOOKUP = "lookup";
    public static final String MODE_EYEMAZING_LEFT = "eyemazing_left";
    public static final String MODE_EYEMAZING_RIGHT = "eyemazing_right";
    public static final String MODE_MOLE = "mole";

    /**
     * Positions line up with the MakeupPartType codes, for example index 0 is "looks" for LOOKS
     * and index 11 is "eyelid" for EYELID, so a new type needs its name at the matching position.
     */
    public static final String[] TYPE_NAMES = new String[]{
            "looks", "lips", "eyeshadow", "eyeliner", "eyelash",
            "highlight", "shading", "saihong", "eyebrow", "meitong",
            "lookup", "eyelid", "eyemazing", MODE_MOLE
    };

    //和MakeupPartType保持一致
    @Retention(RetentionPolicy.SOURCE)
    public @interface EffectType {
        /**
         * Unlike MakeupPartType, where 0 is LOOKS, code 0 here means no effect; codes 1 to 13
         * carry the same values as there. With SOURCE retention the annotation is dropped at
         * compile time and only the inlined int values remain.
         */
        int NONE = 0;
        int LIPSTICK = 1;
        int EYESHADOW = 2;
        int EYELINER = 3;
        int EYELASH = 4;
        int HIGHLIGHT = 5;
        int SHADING = 6;
        int SAIHONG = 7;
        int EYEBROW = 8;
        int MEITONG = 9;
        int LOOKUP = 10;
        int EYELID = 11;
        int EYEMAZING = 12;
        int MOLE = 13;
    }
}
