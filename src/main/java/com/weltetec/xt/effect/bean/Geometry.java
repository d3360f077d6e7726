/*
 * Holds a width, height and centre point, all public and mutable; the constructor stores the given
 * PointF as is rather than copying it.
 */
package com.weltetec.xt.effect.bean;

import android.graphics.PointF;

public class Geometry {
    public float width;
    public float height;
    public PointF center;

    public Geometry(float width, float height, PointF center) {
        this.width = width;
        this.height = height;
        this.center = center;
    }
}
