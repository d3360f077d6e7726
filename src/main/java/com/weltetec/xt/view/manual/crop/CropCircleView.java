/*
 * Draws a circular progress ring: a full grey track circle with a purple arc starting at the top
 * and sweeping clockwise in proportion to a 0–100 progress value.
 */
package com.weltetec.xt.view.manual.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class CropCircleView extends View {
    private int trackColor = Color.parseColor("#d5d4d7");
    private int progressColor = Color.parseColor("#745ef0");
    private Paint paint;
    private RectF arcBounds;
    private int progress;

    public CropCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Posting the setup defers it until the view has a size, so the arc bounds use real
        // dimensions. If a draw comes first, drawProgressRing runs the setup itself and requests
        // another frame.
        post(this::initPaint);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The stroke is a fixed 6px, while the arc bounds are inset by 2dp.
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = ScreenUtils.dpToPx(2);
        arcBounds = new RectF(strokeWidth, strokeWidth,
                getWidth() - strokeWidth, getHeight() - strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgressRing(canvas);
    }

    private void drawProgressRing(Canvas canvas) {
        if (paint == null) {
            initPaint();
            invalidate();
            return;
        }
        paint.setColor(trackColor);
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f,
                getWidth() / 2.0f - ScreenUtils.dpToPx(2), paint);
        paint.setColor(progressColor);
        // Starting at -90 degrees puts the arc's origin at 12 o'clock. A progress of 25 sweeps 90
        // degrees, and values outside 0–100 are not clamped.
        canvas.drawArc(arcBounds, -90, progress / 100.0f * 360, false, paint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
