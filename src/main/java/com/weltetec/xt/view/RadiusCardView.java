/*
 * A CardView whose four corners can each take their own radius. The card's built-in uniform radius
 * is set to zero and four corner dimensions are read from styled attributes. They are packed into
 * an eight-value radii array. Layout stores the view's drawing rect in bounds, and each onDraw
 * clips the canvas to a rounded rect built from bounds and radii, so the clip shapes whatever
 * draws after it on that canvas, such as the children. A corner setter rebuilds the array, and the
 * change shows on the next draw.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.cherisher.face.beauty.editor.R;

/**
 * 支持单独设置圆角大小的CardView.
 */
public class RadiusCardView extends CardView {

    /**
     * Corner radii in pixels; a missing attribute gives 0, a square corner.
     */
    public float topLeftRadius;
    public float topRightRadius;
    public float bottomRightRadius;
    public float bottomLeftRadius;
    /**
     * Set in onLayout, which the framework runs before drawing; onDraw reads it.
     */
    public RectF bounds;
    /**
     * Eight floats, an x and y radius per corner, clockwise from top-left, in the order
     * Path.addRoundRect expects; for example, topLeftRadius 8 fills entries 0 and 1 with 8.
     */
    public float[] radii;
    public Path path;

    public RadiusCardView(Context context) {
        this(context, null);
    }

    public RadiusCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadiusCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Zeroes CardView's own uniform corner radius so only the clip path shapes the corners.
        setRadius(0);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RadiusCardView, 0, 0);
        topLeftRadius = typedArray.getDimension(2, 0);
        topRightRadius = typedArray.getDimension(3, 0);
        bottomRightRadius = typedArray.getDimension(1, 0);
        bottomLeftRadius = typedArray.getDimension(0, 0);
        // Replaces the CardView's own background drawable with a plain ColorDrawable.
        setBackground(new ColorDrawable());
        typedArray.recycle();
        path = new Path();
        updateRadii();
    }

    /**
     * Builds a new array from the four fields; each setter calls it so the next onDraw uses the
     * new value.
     */
    public final void updateRadii() {
        radii = new float[]{
                topLeftRadius,
                topLeftRadius,
                topRightRadius,
                topRightRadius,
                bottomRightRadius,
                bottomRightRadius,
                bottomLeftRadius,
                bottomLeftRadius
        };
    }

    /**
     * getDrawingRect includes the scroll offset, so the rect is (scrollX, scrollY, scrollX +
     * width, scrollY + height) and follows scrolled content.
     */
    private RectF getRectF() {
        Rect outBounds = new Rect();
        getDrawingRect(outBounds);
        return new RectF(outBounds);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        path.addRoundRect(bounds, radii, Path.Direction.CW);
        // INTERSECT narrows the current clip, so the rounded shape can only shrink what is already
        // visible.
        canvas.clipPath(path, Region.Op.INTERSECT);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bounds = getRectF();
    }

    public void setBottomRightRadius(float radius) {
        this.bottomRightRadius = radius;
        updateRadii();
    }

    public void setBottomLeftRadius(float radius) {
        this.bottomLeftRadius = radius;
        updateRadii();
    }
}
