/*
 * Draws a ruler from -maxValue to +maxValue, one tick per unit and a longer labelled tick every
 * fifth unit, for scrolling inside a horizontal scroll view. Its width is the ruler length plus
 * one screen width, so half a screen of blank space lies on each side and both ends can reach the
 * screen center. Each draw reads its grandparent's scroll offset to find where every tick lands on
 * screen. It highlights the centered tick and fades or hides ticks near or past the screen edges.
 */
package com.weltetec.xt.view.manual.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.util.ScreenUtils;

public class CropWheelView extends View {

    public final int tickSpacing = ScreenUtils.dpToPx(8);
    public final int tickWidth = ScreenUtils.dpToPx(2);
    public final int tickHeight = ScreenUtils.dpToPx(15);
    public int maxValue = 45;
    /**
     * Covers 2 * maxValue gaps plus one tick width, e.g. 90 gaps of 8dp plus 2dp.
     */
    public int totalWidth = (tickSpacing * 2 * maxValue) + tickWidth;
    public final Paint paint = new Paint();

    public CropWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Posted because the layout params are not yet attached while the constructor runs, and
        // updateLayoutWidth writes into them.
        post(this::updateLayoutWidth);
    }

    public static int measureTextWidth(Paint paint, String text) {
        // Adds up each character width rounded up, so the result can exceed the exact text width;
        // two glyphs of 6.2 give 14.
        if (text == null || text.length() <= 0) {
            return 0;
        }

        int size = text.length();
        float[] widths = new float[size];
        paint.getTextWidths(text, widths);
        int width = 0;
        for (int i = 0; i < size; i++) {
            width += (int) Math.ceil(widths[i]);
        }
        return width;
    }

    public final void drawTicks(Canvas canvas) {
        // The wheel sits inside a container whose parent is the scrolling view.
        int childScrollX = 0;
        if (getParent() != null) {
            View scrollView = (View) getParent().getParent();
            if (scrollView != null) {
                childScrollX = scrollView.getScrollX();
            }
        }
        for (int i = 0; i <= maxValue * 2; i++) {
            boolean major = i % 5 == 0;
            // Tick i sits i gaps right of half a screen width, so tick 0 lines up with the screen
            // center when the scroll offset is 0.
            float x = (tickSpacing * i) + tickWidth / 2f + (ScreenUtils.getScreenWidth() / 2f);
            float startY = major ? 0 : tickHeight / 4f;
            float length = major ? tickHeight : tickHeight / 2f;
            float textY = tickHeight + ScreenUtils.dpToPx(18);
            // Subtracting the scroll offset turns the tick's position in the content into its
            // position on screen.
            float drawX = x - childScrollX;
            // A tick counts as centered when it is within a third of a gap of the screen middle.
            if (Math.abs(drawX - ScreenUtils.getScreenWidth() / 2f) < tickSpacing / 3f) {
                paint.setColor(0xEEA135);
            } else {
                paint.setColor(Color.WHITE);
            }
            // Hide ticks off screen and fade those near the edges.
            if (drawX < 0 || drawX > ScreenUtils.getScreenWidth()) {
                paint.setAlpha(0);
            } else if (drawX < tickSpacing * 2 || drawX > ScreenUtils.getScreenWidth() - tickSpacing * 2) {
                paint.setAlpha(155);
            } else {
                paint.setAlpha(255);
            }
            if (major) {
                // Labels are shifted by maxValue, so with maxValue 45 tick 0 reads -45 and tick 45
                // reads 0.
                String text = String.valueOf(i - maxValue);
                int textWidth = measureTextWidth(paint, text);
                paint.setTextSize(ScreenUtils.dpToPx(12));
                canvas.drawText(text, 0, text.length(), x - textWidth / 2f, textY, paint);
                paint.setStrokeWidth(4);
                // Major ticks reach tickHeight above and below y 0; minor ticks start a quarter
                // height down and run half a height.
                canvas.drawLine(x, startY - length, x, startY + length, paint);
            } else {
                paint.setStrokeWidth(2);
                canvas.drawLine(x, startY, x, startY + length, paint);
            }
        }
    }

    public final void updateLayoutWidth() {
        paint.setColor(Color.parseColor("#d4d3d6"));
        paint.setStrokeWidth(tickWidth);
        paint.setAntiAlias(true);

        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = totalWidth + ScreenUtils.getScreenWidth();
        setLayoutParams(lp);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTicks(canvas);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.totalWidth = (tickSpacing * 2 * maxValue) + tickWidth;
        // Before the first layout, the posted updateLayoutWidth picks up the new totalWidth
        // anyway, so resizing happens here only once the view has a width.
        if (getWidth() > 0) {
            updateLayoutWidth();
        }
    }
}
