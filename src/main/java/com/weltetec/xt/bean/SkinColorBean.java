/*
 * Pairs an int type with a color string; the five constants name the type values, and each
 * is-method compares type against one of them. The constructor accepts any int, so a type outside
 * 0 to 4 makes every is-method return false.
 */
package com.weltetec.xt.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SkinColorBean {

    public static final int COLOR = 0;
    public static final int NONE = 1;
    public static final int COLOR_PICKER = 2;
    public static final int COLOR_PALETTE = 3;
    public static final int VIEWER_COLOR = 4;

    /**
     * Source retention keeps this annotation out of the compiled class, and it lists no allowed
     * values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkinColorType {
    }

    public int type;
    public String color;

    public SkinColorBean(@SkinColorType int type, String color) {
        this.type = type;
        this.color = color;
    }

    public boolean isColor() {
        return type == COLOR;
    }

    public boolean isNone() {
        return type == NONE;
    }

    public boolean isColorPicker() {
        return type == COLOR_PICKER;
    }

    public boolean isColorPalette() {
        return type == COLOR_PALETTE;
    }

    public boolean isViewerColor() {
        return type == VIEWER_COLOR;
    }
}
