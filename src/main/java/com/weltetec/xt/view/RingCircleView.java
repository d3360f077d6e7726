/*
 * Draws a color swatch as a circle. fillPaint holds the chosen color, backgroundPaint is a white
 * copy used for the gap in the ring, and strokePaint is a gray outline drawn when the fill is near
 * white, so a white swatch still shows an edge. mode 0 draws a filled circle at 80% of the largest
 * radius that fits. mode 1 draws a ring: a colored disc, a white band and an inner colored disc.
 * mode 2 draws a single stroked circle in the fill color.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class RingCircleView extends View {
    public final Paint fillPaint = new Paint();
    public final Paint backgroundPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public int mode = 0;

    public RingCircleView(Context context) {
        this(context, null);
    }

    public RingCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // This 1dp width is overwritten in onDraw with 1px or 10% of the radius.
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
     * Near white means each channel is above 240; 245,245,245 counts and 240,240,240 does not.
     * Alpha is ignored.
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

    @Override
    public void onDraw(Canvas canvas) {
        int centerX = (int) (getWidth() * 0.5f);
        int centerY = (int) (getHeight() * 0.5f);
        // For a 100x80 view, the center is (50, 40) and maxRadius is 40.
        int maxRadius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);
        if (mode == 0) { //filled circle
            // The style is reset because mode 2 switches the shared fillPaint to STROKE.
            fillPaint.setStyle(Paint.Style.FILL);

            float radius = maxRadius * 0.8f;
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            if (isWhiteFill()) {
                strokePaint.setStrokeWidth(1.0f);
                // A 1px stroke is centered on its path, so radius - 0.5 puts its outer edge at the
                // circle's edge.
                canvas.drawCircle(centerX, centerY, radius - 0.5f, strokePaint);
            }
        } else if (mode == 1) { //ring
            fillPaint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(centerX, centerY, maxRadius, fillPaint);
            // With maxRadius 40: a color disc of 40, a white disc of 36 and a color disc of 32,
            // leaving a 4px white band between two color areas.
            float outBound = 0.9f * maxRadius;
            float radius = maxRadius * 0.8f;
            if (isWhiteFill()) {
                // For a white fill with maxRadius 40, a 4px gray stroke centered at 38 covers 36
                // to 40, and a thin outline marks the inner disc at 32.
                float strokeWidth = 0.1f * maxRadius;
                strokePaint.setStrokeWidth(strokeWidth);
                canvas.drawCircle(centerX, centerY, maxRadius - strokeWidth / 2.0f, strokePaint);
                strokePaint.setStrokeWidth(1.0f);
                canvas.drawCircle(centerX, centerY, radius - 0.5f, strokePaint);
            } else {
                canvas.drawCircle(centerX, centerY, outBound, backgroundPaint);
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
            }


        } else if (mode == 2) {
            fillPaint.setStyle(Paint.Style.STROKE);
            // Stroke width is 10% of maxRadius, centered at 95%; with maxRadius 40, a 4px stroke
            // at 38 spans 36 to 40, so it ends at the edge.
            fillPaint.setStrokeWidth(0.1f * maxRadius);
            canvas.drawCircle(centerX, centerY, 0.95f * maxRadius, fillPaint);
        }
    }
}
