/*
 * Holds a patch from one point to another, with gradient, radius and alpha values, all reached
 * through getters and setters.
 */
package com.weltetec.xt.bean;

import android.graphics.PointF;

public class PatchInfoBean {

    /**
     * Both points start at (0, 0). The getters return the stored PointF itself and the setters
     * keep the caller's object, so later changes to either show through.
     */
    private PointF fromPoint = new PointF();
    private PointF toPoint = new PointF();
    private float gradient;
    private float radius;
    private float alpha;

    public float getAlpha() {
        return alpha;
    }

    public PointF getFromPoint() {
        return fromPoint;
    }

    public float getGradient() {
        return gradient;
    }

    public float getRadius() {
        return radius;
    }

    public PointF getToPoint() {
        return toPoint;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setFromPoint(PointF fromPoint) {
        this.fromPoint = fromPoint;
    }

    public void setGradient(float gradient) {
        this.gradient = gradient;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setToPoint(PointF toPoint) {
        this.toPoint = toPoint;
    }
}
