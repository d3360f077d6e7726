/*
 * Int constants naming which landmark source a layer uses, grouped under the Values marker
 * annotation.
 */
package com.weltetec.xt.effect.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LandmarkType {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Values {}

    /**
     * Values start at 1, so an unset int field (0) matches none of them.
     */
    public static final int NONE = 1;
    public static final int FACE = 2;
    public static final int BODY = 3;
    public static final int SEGMENTATION = 4;
    public static final int COMPOUND_BS = 5;
    public static final int COMPOUND_FS = 6;
    public static final int HAIR = 7;

}
