package app.gl.effect;

import app.util.Assertions;

/**
 * 模型类型转换器
 */
public class ModelTypeConverter {


    /**
     * 3601–3609 map to 1–9, 3610 maps to 11 and 3612 to 13. Every other code, 3611 included,
     * reaches the assertion and then returns 0.
     */
    public static int mapTypeCode(int type) {
        switch (type) {
            case 3601:
                return 1;
            case 3602:
                return 2;
            case 3603:
                return 3;
            case 3604:
                return 4;
            case 3605:
                return 5;
            case 3606:
                return 6;
            case 3607:
                return 7;
            case 3608:
                return 8;
            case 3609:
                return 9;
            case 3610:
                return 11;
            case 3612:
                return 13;
            default:
                Assertions.assertTrueWithMessage(false, "未定义类型: " + type);
                return 0;
        }
    }

}
