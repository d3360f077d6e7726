/*
 * Draws the same color swatch as RingCircleView but sized to the full radius, with setters for all
 * three modes and an endless pulse animation. fillPaint holds the color, backgroundPaint stays
 * white, and strokePaint outlines near-white fills. mode 0 fills the full circle. mode 1 draws a
 * white disc with a smaller colored disc inside. mode 2 strokes a ring whose outer edge touches
 * the view bounds. startAnim and stopAnim scale the view itself, not the drawing.
 */
package com.weltetec.xt.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class RingCircleView2 extends View {
    public final Paint fillPaint = new Paint();
    public final Paint backgroundPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public int mode = 0;

    public RingCircleView2(Context context) {
        this(context, null);
    }

    public RingCircleView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingCircleView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        // Copied before any setColor, so it stays white while fillPaint changes.
        backgroundPaint.set(fillPaint);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#A0A0A0"));
        strokePaint.setStrokeWidth((float) ScreenUtils.dpToPx(1.0F));
    }

    public void setColor(int color) {
        this.fillPaint.setColor(color);
        invalidate();
    }

    public void setColor(String color) {
        int parsedColor = Color.parseColor(color);
        this.fillPaint.setColor(parsedColor);
        invalidate();
    }

    /**
     * True when red, green and blue are each above 240; alpha is ignored.
     */
    public final boolean isWhiteFill() {
        int color = fillPaint.getColor();
        int diff = 240;
        return Color.red(color) > diff &&
                Color.green(color) > diff &&
                Color.blue(color) > diff;
    }

    public void setModeNormal() {
        mode = 0;
        invalidate();
    }

    public void setModeRing() {
        mode = 1;
        invalidate();
    }

    public void setModeStroke() {
        mode = 2;
        invalidate();
    }

    /**
     * Held so stopAnim can cancel it; null when no pulse is running.
     */
    public ObjectAnimator pulseAnimator;

    /**
     * Pulses the swatch (scale 1 -> 0.8 -> 1) until stopAnim.
     */
    public void startAnim() {
        // Stops any earlier pulse first so repeated starts don't run two animators on the same
        // properties.
        stopAnim();
        // Each 800 ms cycle scales from 1 to 0.8 and back, repeating until cancelled, around the
        // view's pivot.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.8f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.8f, 1f));
        pulseAnimator.setDuration(800);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    public void stopAnim() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // cancel leaves the view at its current scale partway through, so scale is set back to 1.
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerX = (int) (getWidth() * 0.5f);
        int centerY = (int) (getHeight() * 0.5f);
        int maxRadius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);
        if (mode == 0) { //filled circle
            // The style is reset because mode 2 switches the shared fillPaint to STROKE.
            fillPaint.setStyle(Paint.Style.FILL);

            float radius = maxRadius;
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            if (isWhiteFill()) {
                strokePaint.setStrokeWidth(1.0f);
                // A 1px stroke centered at radius - 0.5 puts its outer edge on the circle's edge.
                canvas.drawCircle(centerX, centerY, radius - 0.5f, strokePaint);
            }
        } else if (mode == 1) { //ring
            fillPaint.setStyle(Paint.Style.FILL);

            float radius = maxRadius;
            // In ring mode the white disc fills the full radius, and the color sits inside it.
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
            if (isWhiteFill()) {
                float strokeWidth = 0.1f * maxRadius;
                strokePaint.setStrokeWidth(strokeWidth);
                // For a white fill, a gray band covers the outer 10% of the radius, and a thin
                // outline marks the edge.
                canvas.drawCircle(centerX, centerY, maxRadius - strokeWidth / 2.0f, strokePaint);
                strokePaint.setStrokeWidth(1.0f);
                canvas.drawCircle(centerX, centerY, radius - 0.5f, strokePaint);
            } else {
                // With maxRadius 30, the colored disc has radius 26, leaving a 4px white band.
                canvas.drawCircle(centerX, centerY, radius * 0.8666667f, fillPaint);
            }


        } else if (mode == 2) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(0.1f * maxRadius);
            // The radius is reduced by half the stroke so the outer edge touches the bounds; with
            // maxRadius 40, a 4px stroke sits at radius 38.
            float radius = maxRadius - 0.5f * fillPaint.getStrokeWidth();
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
        }
    }
}
