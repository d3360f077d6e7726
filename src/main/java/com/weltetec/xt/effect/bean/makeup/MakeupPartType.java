/*
 * Int codes for makeup part types, kept only in source. LOOKS (0) is the type whose beans load
 * child parts, and INVALID (-1) lies outside the 0 to 13 range.
 */
package com.weltetec.xt.effect.bean.makeup;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MakeupPartType {
    int INVALID = -1;
    int LOOKS = 0;
    int LIPSTICK = 1;
    int EYESHADOW = 2;
    int EYELINER = 3;
    int EYELASH = 4;
    int HIGHLIGHT = 5;
    int SHADING = 6;
    int SAIHONG = 7;
    int EYEBROW = 8;
    int MEITONG = 9;
    int LOOKUP = 10;//滤镜
    int EYELID = 11;//双眼皮
    int EYEMAZING = 12;
    int MOLE = 13;//痣
}
