/*
 * Color picker indicator made of concentric white stroked rings with soft shadows. When showColor
 * is on, a wide band near the edge and the small center disc are also painted in the chosen color.
 * The outermost ring follows the view size, while the middle and inner rings use fixed dp radii.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class ColorPickerView extends View {
    public final Paint strokePaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final int strokeWidth = ScreenUtils.dpToPx(2.0f);
    public final int outerRadius = ScreenUtils.dpToPx(33.0f);
    public final int innerRadius = ScreenUtils.dpToPx(7.0f);
    public final int selectRingWidth = ScreenUtils.dpToPx(12.0f);
    public int ringStrokeWidth = ScreenUtils.dpToPx(2.0f);
    public int shadowRadius = ScreenUtils.dpToPx(1.0f);
    public int shadowColor = Color.parseColor("#80000000");
    public boolean showColor = false;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        // The software layer lets the shadow layers on these paints render on circles; hardware
        // rendering on older Android versions applies them only to text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerX = (int) (getWidth() * 0.5f);
        int centerY = (int) (getHeight() * 0.5f);
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);

        strokePaint.setStrokeWidth(strokeWidth);
        // Inset by half the stroke plus shadowRadius, so the stroke's outer edge sits shadowRadius
        // inside the view bounds.
        canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2.0f - shadowRadius, strokePaint);

        if (showColor) {
            // fillPaint is reused: stroke style for the two rings here, then FILL again further
            // down for the center disc.
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(ringStrokeWidth);
            fillPaint.setShadowLayer(ScreenUtils.dpToPx(8.0f), 0, 0, shadowColor);
            // This thin ring lies wholly inside the wide band drawn next, so mainly its 8dp
            // blurred shadow shows at the band's inner edge.
            canvas.drawCircle(centerX, centerY, radius - strokeWidth - shadowRadius - selectRingWidth + ringStrokeWidth, fillPaint);

            fillPaint.setStrokeWidth(selectRingWidth);
            fillPaint.clearShadowLayer();
            // The +1 makes the band overlap the outer stroke's inner edge by 1px, so no gap shows
            // between them.
            canvas.drawCircle(centerX, centerY, radius - strokeWidth - shadowRadius - selectRingWidth / 2.0f + 1, fillPaint);
        }

        // Fixed 33dp radius whatever the view size.
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth / 2.0f - shadowRadius, strokePaint);

        strokePaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, innerRadius - strokeWidth / 2.0f, strokePaint);

        if (showColor) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.clearShadowLayer();
            // The stroked inner ring spans innerRadius - strokeWidth to innerRadius, so this disc
            // reaches 1px under it and leaves no gap.
            canvas.drawCircle(centerX, centerY, innerRadius - strokeWidth + 1, fillPaint);
        }
    }

    public void setColor(int color){
        fillPaint.setColor(color);
        invalidate();//调用invalidate()使得颜色生效
    }

    public void setShowColor(boolean showColor) {
        // An unchanged value returns early without a redraw.
        if (this.showColor == showColor)
            return;
        this.showColor = showColor;
        invalidate();
    }
}
