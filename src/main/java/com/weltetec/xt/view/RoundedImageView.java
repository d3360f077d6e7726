/*
 * An image view that clips everything it draws, both a solid background fill and the image itself,
 * to a rounded rectangle. The corner radii come from styled attributes in the constructor or from
 * the two radius setters. The constructor fills radii first and then runs init, which creates the
 * paint, rect and path. Each onDraw rebuilds the path from the current size and radii, clips to
 * it, fills bgColor and only then lets the superclass draw the image.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.styleable.StyleableAttrs;
import app.util.GeometryUtil;

public class RoundedImageView extends AppCompatImageView {

    public RectF bounds;
    public Path clipPath;
    public Paint bgPaint;
    /**
     * Holds eight values, an x and a y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, which is the layout Path.addRoundRect reads. The constructor
     * always sets it through one of the setters.
     */
    public float[] radii;

    public int bgColor;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The indices below are positions in StyleableAttrs.roundedImageViewAttrs and must stay in
        // step with that array. Missing attributes read as 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.roundedImageViewAttrs, 0, 0);

        final int index_leftTopRadiusPx = 12;
        final int index_rightTopRadiusPx = 16;
        final int index_rightBottomRadiusPx = 17;
        final int index_leftBottomRadiusPx = 4;
        final int index_radiusPx = 1;

        float topLeftRadius = a.getDimension(index_leftTopRadiusPx, 0);
        float topRightRadius = a.getDimension(index_rightTopRadiusPx, 0);
        float bottomRightRadius = a.getDimension(index_rightBottomRadiusPx, 0);
        float bottomLeftRadius = a.getDimension(index_leftBottomRadiusPx, 0);
        float radius = a.getDimension(index_radiusPx, 0);
        a.recycle();

        // For example, radius 8 with a top-left radius of 20 still gives all eight entries 8,
        // because the uniform branch wins.
        if (!GeometryUtil.isEqual(radius, 0)) {
            setRadius(radius);
        } else {
            // a non-zero uniform radius takes precedence over the per-corner radii
            setRadii(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
        }

        // init must run before the first onDraw, which uses bgPaint, bounds and clipPath. The
        // radius setters only write radii, so they can safely run before it.
        init();
    }

    public final void init() {
        bgPaint = new Paint();
        bgPaint.setDither(true);
        bgPaint.setAntiAlias(true);
        bounds = new RectF();
        clipPath = new Path();
        // The background colour is painted under the image and shows wherever the image does not
        // cover the view.
        bgColor = Color.WHITE;
    }

    public void setRadius(float radius) {
        radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        invalidate();
    }

    public void setRadii(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        radii = new float[]{topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius};
        invalidate();
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The path is reset each frame so that a resize or new radii never stack onto the previous
        // shape.
        clipPath.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        // radii is public and can be replaced, so the rounded shape is only added when the array
        // holds exactly eight values.
        if (radii != null && radii.length == 8) {
            clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
        }
        // Clip before the fill and the image draw so both stay inside the rounded shape.
        canvas.clipPath(clipPath);
        bgPaint.setColor(bgColor);
        // The fill covers the full bounds, but the clip above trims it to the rounded shape.
        canvas.drawRect(bounds, bgPaint);
        super.onDraw(canvas);
    }

}
