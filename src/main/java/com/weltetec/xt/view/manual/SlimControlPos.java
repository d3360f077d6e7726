/*
 * Holds a snapshot of the manual slim control: a center, four edge control points, a rotation
 * handle, a rotation angle and a grid of floats. copyInstance builds a deep copy so an edited
 * state can be kept apart from the live one. The getters and setters hand out and store references
 * directly, so changing a returned PointF or array changes this object.
 */
package com.weltetec.xt.view.manual;

import android.graphics.PointF;

/**
 * 手动模式控件位置信息类
 */
public class SlimControlPos {
    /**
     * Grid of floats; copyInstance replaces a null grid with a 9x9 zero grid and copies each row
     * up to the first row's length.
     */
    private float[][] values;
    private PointF center;//中心点
    private PointF centerLeft;//左控制点
    private PointF centerTop;//上控制点
    private PointF centerRight;//右控制点
    private PointF centerBottom;//下控制点
    private PointF centerRotate;//旋转控制点
    private float rotation;//旋转角度


    public SlimControlPos(float[][] values, PointF center, PointF centerLeft, PointF centerTop, PointF centerRight,
                          PointF centerBottom, PointF centerRotate, float rotation) {
        this.values = values;
        this.center = center;
        this.centerLeft = centerLeft;
        this.centerTop = centerTop;
        this.centerRight = centerRight;
        this.centerBottom = centerBottom;
        this.centerRotate = centerRotate;
        this.rotation = rotation;
    }

    /**
     * Deep copy with new arrays and PointFs; every control point is read, so all must be non-null,
     * while the null check covers only values and also sets it on this object, not just the copy.
     * Rows are expected to share the first row's length.
     */
    public SlimControlPos copyInstance() {
        if (values == null) {
            values = new float[9][9];
        }
        float[][] valuesNew = new float[values.length][values[0].length];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(values[i], 0, valuesNew[i], 0, valuesNew[i].length);
        }

        PointF centerNew = new PointF(center.x, center.y);
        PointF centerLeftNew = new PointF(centerLeft.x, centerLeft.y);
        PointF centerTopNew = new PointF(centerTop.x, centerTop.y);
        PointF centerRightNew = new PointF(centerRight.x, centerRight.y);
        PointF centerBottomNew = new PointF(centerBottom.x, centerBottom.y);
        PointF centerRotateNew = new PointF(centerRotate.x, centerRotate.y);

        return new SlimControlPos(valuesNew, centerNew, centerLeftNew, centerTopNew, centerRightNew, centerBottomNew, centerRotateNew, rotation);
    }

    /**
     * Leaves every point null and rotation 0, so the setters must fill the points before
     * copyInstance is called.
     */
    @Deprecated
    public SlimControlPos() {
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public PointF getCenterLeft() {
        return centerLeft;
    }

    public void setCenterLeft(PointF centerLeft) {
        this.centerLeft = centerLeft;
    }

    public PointF getCenterRight() {
        return centerRight;
    }

    public void setCenterRight(PointF centerRight) {
        this.centerRight = centerRight;
    }

    public PointF getCenterBottom() {
        return centerBottom;
    }

    public void setCenterBottom(PointF centerBottom) {
        this.centerBottom = centerBottom;
    }

    public PointF getCenterTop() {
        return centerTop;
    }

    public void setCenterTop(PointF centerTop) {
        this.centerTop = centerTop;
    }

    public PointF getCenterRotate() {
        return centerRotate;
    }

    public void setCenterRotate(PointF centerRotate) {
        this.centerRotate = centerRotate;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public float[][] getValues() {
        return values;
    }

    public void setValues(float[][] values) {
        this.values = values;
    }
}
