/*
 * Draws a translucent white disc with an outline ring, centered in the view and sized by a ratio
 * of its shorter side; the ring color can be changed at runtime.
 */
package com.weltetec.xt.view.relight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RelightLightView extends View {
    private final Paint fillPaint;
    private final Paint ringPaint;

    private float radiusRatio = 0.5f;

    public RelightLightView(Context context) {
        this(context, null);
    }

    public RelightLightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelightLightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint = new Paint();
        fillPaint = new Paint();
        init();
    }

    private void init() {
        setWillNotDraw(false);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // White with alpha 0x70, so the disc is partly see-through.
        fillPaint.setColor(Color.parseColor("#70ffffff"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = (int) (getWidth() * 0.5f);
        int centerY = (int) (getHeight() * 0.5f);
        // A 200x300 view with the default ratio of 0.5 gives a radius of 100 and a ring 8 px wide,
        // drawn at radius 96 so its stroke spans 92 to 100 and its outer edge meets the disc's
        // edge.
        int radius = (int) (Math.min(getWidth(), getHeight()) * radiusRatio);
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        float ringWidth = radius * 0.08f;
        ringPaint.setStrokeWidth(ringWidth);
        canvas.drawCircle(centerX, centerY, radius - ringWidth / 2f, ringPaint);
    }

    /**
     * Takes effect on the next draw; unlike setRingColor, it does not call invalidate.
     */
    public void setRadiusRatio(float radiusRatio) {
        this.radiusRatio = radiusRatio;
    }

    public void setRingColor(int ringColor) {
        ringPaint.setColor(ringColor);
        invalidate();
    }
}
