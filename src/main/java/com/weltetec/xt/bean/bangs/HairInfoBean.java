/*
 * Holds a Bitmap with a RectF and a float color array. The getters return the stored references,
 * so changing the returned RectF or array also changes this bean.
 */
package com.weltetec.xt.bean.bangs;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class HairInfoBean {

    private Bitmap bitmap;
    private RectF rect;
    private float[] color;

    public HairInfoBean(Bitmap bitmap, RectF rect, float[] color) {
        this.bitmap = bitmap;
        this.rect = rect;
        this.color = color;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float[] getColor() {
        return color;
    }

    public RectF getRect() {
        return rect;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }
}
