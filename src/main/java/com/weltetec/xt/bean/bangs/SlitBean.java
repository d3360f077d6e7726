/*
 * Holds one private float array named rect, with no accessors or constructor.
 */
package com.weltetec.xt.bean.bangs;

public class SlitBean {
    private float[] rect;
}
