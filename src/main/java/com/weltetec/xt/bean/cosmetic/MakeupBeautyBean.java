/*
 * Data holder for one beauty adjustment: a type code from MakeupBeautyType and its current
 * intensity within min and max, with instanceCopy returning a separate object holding all four
 * values.
 */
package com.weltetec.xt.bean.cosmetic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MakeupBeautyBean {

    /**
     * Source-retention annotation grouping the beauty type codes; they are plain ints, so nothing
     * checks that a type field holds one of them. The codes are not listed in numeric order, for
     * example EVEN is 2 and SKIN_TEXTURE is 3.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MakeupBeautyType {
        int SMOOTH = 1;                  // 磨皮
        int SKIN_TEXTURE = 3;            // 肤质
        int EVEN = 2;                    // 均匀
        int ACNE = 4;                    // 痤疮
        int EYEBAG = 5;                  // 眼袋
        int TEETH = 6;                   // 牙齿
        int SKIN = 7;                    // 美肤
        int NASOLABIAL = 8;              // 法令纹
        int EYES_BRIGHTEN = 9;           // 提亮眼睛
        int MOLE = 10;                    // 淡化痣

        int MATTE           = 11;       // 哑光
        int HIGHLIGHT       = 12;       // 高亮
        int LIPS_BRIGHTEN   = 13;       // 提亮嘴唇

        int REFLECTOR       = 14;       // 反射度
        int TUNING          = 15;       // 色调

        int BLUR            = 16;       // 模糊
        int BRIGHTNESS      = 17;       // 明亮度
        int  SHARPEN        = 18;       // 锐化
    }
    public int type; // 美颜的类型
    public float intensity;    // 当前的数值
    public float max = 1.0f;    // 最大的数值
    public float min;    //最小的数值 默认为0

    public MakeupBeautyBean instanceCopy(){
        MakeupBeautyBean beauty = new MakeupBeautyBean();
        beauty.type = type;
        beauty.intensity = intensity;
        beauty.max = max;
        beauty.min = min;
        return beauty;
    }
}
