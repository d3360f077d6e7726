/*
 * Draws a fixed-size, downward-pointing filled triangle whose fill color callers set through
 * setColor. The constructor builds the path once in pixel units, and onMeasure reports exactly the
 * triangle's bounds, so the arrow alone decides the view's size.
 */
package com.weltetec.xt.view.IndicatorSeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class ArrowView extends View {

    public final int arrowWidth;
    public final int arrowHeight;

    public final Path arrowPath;
    public final Paint fillPaint;

    public ArrowView(Context context) {
        this(context, null);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both sizes come from ScreenUtils.dpToPx once and are shared by the path and by
        // onMeasure.
        arrowWidth = ScreenUtils.dpToPx(12);
        arrowHeight = ScreenUtils.dpToPx(7);

        // 绘制三角形的尖朝下 间距距离是 arrowWidth
        arrowPath = new Path();
        // The path spans the full measured width along the top edge and meets at the bottom
        // center, so it fills the view's bounds exactly.
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(arrowWidth, 0);
        arrowPath.lineTo(arrowWidth / 2f, arrowHeight);
        arrowPath.close();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPath(arrowPath, fillPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so parent constraints never change the arrow's size.
        setMeasuredDimension(arrowWidth, arrowHeight);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        // Redraws so the new paint color shows.
        invalidate();
    }

}
