/*
 * Circular progress indicator that draws a full background ring and, over it, a foreground arc
 * running clockwise from 12 o'clock for progress × 360 degrees. Ring thickness and radius scale
 * with the smaller view side. The arc switches to the selected color while the view is selected.
 * setProgress and the background and foreground color setters call invalidate, so the next onDraw
 * uses the new value.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

public class CircleProgressBar extends View {
    public final Paint paint = new Paint();
    public final Path path = new Path();

    public int circleBgColor = Color.parseColor("#c6c1bb");
    public int circleFgColor = Color.parseColor("#ce8e53");
    @ColorInt
    public int circleFgSelectedColor = Color.parseColor("#ce8e53");
    // 范围[0,1]
    public float progress = 0.5f;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    public final void initPaint() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint.setAntiAlias(true);
        // Stroke style with round caps, so both circles are drawn as rings rather than discs and
        // the arc has rounded ends.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getCircleBgColor() {
        return circleBgColor;
    }

    public int getCircleFgColor() {
        return circleFgColor;
    }

    @ColorInt
    public int getCircleFgSelectedColor() {
        return circleFgSelectedColor;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float min = Math.min(width, height);
        // Example: a 100x200 view gives min 100, stroke 8 and radius 50. Both circles use radius
        // 42, so the 8px stroke spans 38..46 and stays inside the view.
        float strokeWidth = min * 0.08f;
        float centerX = width / 2;
        float radius = min / 2;
        float centerY = height / 2;

        paint.setStrokeWidth(strokeWidth);

        paint.setColor(circleBgColor);
        canvas.drawCircle(centerX, centerY, radius - strokeWidth, paint);

        path.reset();
        float deltaRadius = radius - strokeWidth;
        // Starts at -90 degrees (the top) and sweeps clockwise; progress 0.5 gives a half ring
        // that ends at the bottom.
        path.addArc(
                centerX - deltaRadius,
                centerY - deltaRadius,
                centerX + deltaRadius,
                centerY + deltaRadius,
                -90,
                progress * 360
        );
        // The selected state picks only the arc color; the background ring always uses
        // circleBgColor.
        paint.setColor(isSelected() ? circleFgSelectedColor : circleFgColor);
        canvas.drawPath(path, paint);
    }

    public void setCircleBgColor(int circleBgColor) {
        this.circleBgColor = circleBgColor;
        invalidate();
    }

    public void setCircleFgColor(int circleFgColor) {
        this.circleFgColor = circleFgColor;
        invalidate();
    }

    public void setCircleFgSelectedColor(@ColorInt int circleFgSelectedColor) {
        this.circleFgSelectedColor = circleFgSelectedColor;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
