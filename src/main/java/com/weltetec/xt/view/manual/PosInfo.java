package com.weltetec.xt.view.manual;

/**
 * The pan and zoom of the picture under a SurfaceControlView: translation in normalized units
 * (2 spans the view) and a scale factor.
 */
public class PosInfo {
    private float translateX;
    private float translateY;
    private float scale = 1.0f;

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void changeTranslate(float dx, float dy) {
        translateX += dx;
        translateY += dy;
    }

    public void changeScale(float factor) {
        scale *= factor;
    }
}
