/*
 * Draws a teardrop-shaped bubble: a circle whose lower part narrows to a point, filled with
 * bubbleColor and holding centered text in textColor. measureBubble sizes the bubble from a sample
 * string and rebuilds the path. setProgress then only swaps the drawn text and redraws, so the
 * size stays as first measured. One Paint serves both the fill and the text, and onDraw switches
 * its color between the two draws.
 */
package com.weltetec.xt.view.IndicatorSeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class CircleBubbleView extends View {

    public Path bubblePath;
    public float bubbleWidth;
    public float bubbleHeight;
    public Paint textPaint;
    public float textSize;
    public int textColor;
    public int bubbleColor;
    public String text;
    public float textHeight;
    public Context context;

    public CircleBubbleView(Context context) {
        this(context, null);
    }

    public CircleBubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attribute-based constructors measure against the sample "100" using the field's
        // default textSize.
        measureBubble("100");
    }

    public CircleBubbleView(Context context, float textSize, int textColor, int bubbleColor, String text) {
        super(context, null, 0);
        this.context = context;
        this.textSize = textSize;
        this.textColor = textColor;
        this.bubbleColor = bubbleColor;
        measureBubble(text);
    }

    /**
     * Creates a fresh Paint on each call and must run before onMeasure or onDraw, since both read
     * textPaint, bubbleWidth and bubbleHeight.
     */
    public void measureBubble(String text) {
        // 初始化文字画笔
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        // 计算文字的宽高
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);

        // 文字左右宽度添加两个dp
        bubbleWidth = rect.width() + ScreenUtils.dpToPx(4);

        // 预设一个最小的值
        int minLimit = ScreenUtils.dpToPx(36);
        if (bubbleWidth < minLimit) {
            bubbleWidth = minLimit;
        }

        this.textHeight = rect.height();

        // 气泡有尖角，所以高度设为宽度的1.2倍
        bubbleHeight = bubbleWidth * 1.2f;

        buildPath();
    }

    public void buildPath() {
        // 绘制气泡路径
        bubblePath = new Path();
        // The circle has diameter bubbleWidth. Android angles run clockwise from the positive
        // x-axis, so the arc starts at the lower left (135°) and sweeps 270° over the top to the
        // lower right. The bottom quarter is left open, and the lines to the tip and back close
        // that gap.
        RectF oval = new RectF(0, 0, bubbleWidth, bubbleWidth);
        bubblePath.arcTo(oval, 135, 270);
        bubblePath.lineTo(bubbleWidth / 2f, bubbleHeight);
        bubblePath.close();
    }

    @Override
    public void onDraw(Canvas canvas) {
        textPaint.setColor(bubbleColor);
        canvas.drawPath(bubblePath, textPaint);
        textPaint.setColor(textColor);
        // The baseline sits at half the bubble height plus a quarter of the text height. For a 36
        // dp bubble that is 21.6 dp plus the offset, a little below the circle's center at 18 dp.
        canvas.drawText(text, bubbleWidth / 2f, bubbleHeight / 2f + textHeight / 4, textPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Float sizes are truncated to whole pixels.
        setMeasuredDimension((int) bubbleWidth, (int) bubbleHeight);
    }

    public void setProgress(String progress) {
        this.text = progress;
        invalidate();
    }

}
