/*
 * Int constants for crop modes, NONE 0 and CENTER_CROP 1, plus a source-only Values annotation.
 */
package com.weltetec.xt.effect.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CropMode {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Values {
    }

    public static final int NONE = 0;
    public static final int CENTER_CROP = 1;

}
