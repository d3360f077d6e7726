/*
 * Image view whose drawing, background included, is clipped to a rectangle with 5 dp rounded left
 * corners, forming the left end of a mantle. The clip path is rebuilt from the radii array
 * whenever the view's size changes.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.ScreenUtils;

import java.util.Arrays;

/**
 * mantle左端view，按左侧圆角裁切
 */
public class MantleLeftView extends AppCompatImageView {

    public float[] radii;
    public Path clipPath = new Path();

    public MantleLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadii();
        setWillNotDraw(false);
    }

    /**
     * Radii are x/y pairs in top-left, top-right, bottom-right, bottom-left order, so indices 0, 1
     * and 6, 7 round the two left corners.
     */
    public final void initRadii() {
        radii = new float[8];
        int radius = ScreenUtils.dpToPx(5);
        Arrays.fill(radii, 0);

        radii[0] = radius;
        radii[1] = radius;

        radii[6] = radius;
        radii[7] = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping in draw rather than onDraw also covers the background.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CCW);
    }

}
