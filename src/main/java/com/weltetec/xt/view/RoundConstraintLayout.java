/*
 * A ConstraintLayout that clips its children to a rounded rect, with a separate radius for each
 * corner. radii holds x,y pairs per corner, clockwise from top-left. dispatchDraw rebuilds the
 * path from the current size on every frame and clips only while children draw. The corner setters
 * write their pair and rebuild the path through updatePath.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

import java.util.Arrays;

/**
 * 四个角可单独设置圆角，原理是clipPath。
 */
public class RoundConstraintLayout extends ConstraintLayout {

    public float[] radii;
    public Path path;
    public final RectF bounds = new RectF();

    public RoundConstraintLayout(Context context) {
        this(context, null);
    }

    public RoundConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadii(attrs == null ? null : context.obtainStyledAttributes(attrs, R.styleable.RoundConstraintLayout));
    }

    public final void initRadii(TypedArray array) {

        // Ten slots; Path.addRoundRect reads the first eight, and setR fills all ten.
        radii = new float[10];
        path = new Path();
        if (array == null) {
            // Without attributes, every corner is square.
            Arrays.fill(radii, 0);
        } else {
            // One dimension attribute sets all four corners alike.
            setR(array.getDimension(0, 0));
            array.recycle();
        }
    }

    /**
     * path重新赋值
     */
    public void updatePath() {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radii, Path.Direction.CCW);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Rebuilt on every draw, so a size change is picked up with no work in onSizeChanged.
        bounds.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(bounds, radii, Path.Direction.CCW);
        canvas.save();
        // The clip is applied before the children draw so they are cut to the rounded shape;
        // restore removes it for whatever draws afterwards.
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setLtR(float r) {
        radii[0] = r;
        radii[1] = r;
        updatePath();
    }

    public void setRtR(float r) {
        radii[2] = r;
        radii[3] = r;
        updatePath();
    }

    public void setRbR(float r) {
        radii[4] = r;
        radii[5] = r;
        updatePath();
    }

    public void setLbR(float r) {
        radii[6] = r;
        radii[7] = r;
        updatePath();
    }

    /**
     * Left corners: top-left (slots 0 and 1) and bottom-left (slots 6 and 7).
     */
    public void setLR(float r) {
        setLtR(r);
        setLbR(r);
    }

    /**
     * Right corners: bottom-right (slots 4 and 5) and top-right (slots 2 and 3).
     */
    public void setRR(float r) {
        setRbR(r);
        setRtR(r);
    }

    public void setR(float r) {
        Arrays.fill(radii, r);
        updatePath();
    }
}
