/*
 * Maps MenuConst cosmetic menu codes to the type codes 1 to 9, 11 and 13, one code per item,
 * through a plain switch that keeps no state.
 */
package app.gl.effect;

import com.weltetec.xt.model.MenuConst;

import app.util.Assertions;

/**
 * 模型类型转换器
 */
public class ModelTypeConverter {


    public static int mapTypeCode(int type) {
        switch (type) {
            case MenuConst.MENU_COSMETIC_LIPSTICK:
                return 1;
            case MenuConst.MENU_COSMETIC_EYESHADOW:
                return 2;
            case MenuConst.MENU_COSMETIC_EYELINER:
                return 3;
            case MenuConst.MENU_COSMETIC_EYELASH:
                return 4;
            case MenuConst.MENU_COSMETIC_HIGHLIGHT:
                return 5;
            case MenuConst.MENU_COSMETIC_SHADING:
                return 6;
            case MenuConst.MENU_COSMETIC_SAIHONG:
                return 7;
            case MenuConst.MENU_COSMETIC_EYEBROW:
                return 8;
            case MenuConst.MENU_COSMETIC_MEITONG:
                return 9;
            case MenuConst.MENU_COSMETIC_EYELID:
                return 11;
            case MenuConst.MENU_COSMETIC_MOLE:
                return 13;
            default:
                // Any other code is reported through Assertions. If that call returns, the result
                // is 0, a value that no listed case produces.
                Assertions.assertTrueWithMessage(false, "未定义类型: " + type);
                return 0;
        }
    }

}
