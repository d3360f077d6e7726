/*
 * Draws a circular progress ring: a full track circle, a clockwise arc from twelve o'clock
 * proportional to progress out of maxProgress, and an optional centred percentage label. Colours,
 * sizes and the text flag come from styled attributes read once in the constructor, before the
 * paints are built from them.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.styleable.StyleableAttrs;

public class ProgressView extends View {
    public float radius;
    public float strokeWidth;
    public int progressColor;
    public int trackColor;
    public int textColor;
    public Paint trackPaint;
    public Paint textPaint;
    public Paint progressPaint;
    public int progress;
    public int maxProgress = 100;
    public int centerX;
    public int centerY;
    public boolean showText;
    public float arcRadius;
    public final RectF arcRect = new RectF();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.PROGRESS_VIEW,
                0, 0);
        // Attributes are read by index into StyleableAttrs.PROGRESS_VIEW, so these indices must
        // match that array's order.
        radius = typedArray.getDimension(0, 30f);
        strokeWidth = typedArray.getDimension(4, 10f);
        progressColor = typedArray.getColor(2, Color.BLACK);
        trackColor = typedArray.getColor(1, Color.WHITE);
        textColor = typedArray.getColor(6, Color.WHITE);
        showText = typedArray.getBoolean(5, true);
        arcRadius = typedArray.getDimension(3, 0);
        typedArray.recycle();
        // An unset or zero arc radius defaults to the circle radius plus half the stroke. For
        // example, radius 30 and stroke 10 give 35, which centres the stroke on the circle's outer
        // edge.
        arcRadius = arcRadius == 0 ? radius + strokeWidth / 2f : arcRadius;
    }

    public void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        // The text paint exists only when showText is true; onDraw reads it only under the same
        // flag.
        if (showText) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            textPaint.setTextSize(radius / 2f);
        }
    }

    public long getTotalProgress() {
        return maxProgress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The arc rect is centred on the view each draw, with arcRadius on each side; the right
        // and bottom expressions equal centerX and centerY plus arcRadius.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        arcRect.left = centerX - arcRadius;
        arcRect.top = centerY - arcRadius;
        arcRect.right = centerX - arcRadius + arcRadius * 2f;
        arcRect.bottom = centerY - arcRadius + arcRadius * 2f;
        canvas.drawArc(arcRect, 0f,360f, false, trackPaint);
        // A negative progress skips both the arc and the label, leaving only the track.
        if (progress >= 0) {
            arcRect.left = centerX - arcRadius;
            arcRect.top = centerY - arcRadius;
            arcRect.right = centerX - arcRadius + arcRadius * 2f;
            arcRect.bottom = centerY - arcRadius + arcRadius * 2f;
            // The sweep starts at -90 degrees, which is the top; for example, progress 25 of 100
            // sweeps 90 degrees clockwise.
            canvas.drawArc(arcRect, -90f, (float) progress / (float) maxProgress * 360f, false, progressPaint);
            if (showText) {
                String text = progress + "%";
                int pl = (int) (centerX - textPaint.measureText(text, 0, text.length()) / 2f);

                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float ftop = fontMetrics.top;
                float fbottom = fontMetrics.bottom;
                // Centres the text vertically by placing the baseline at centerY minus the average
                // of the font's top and bottom. For example, top -20 and bottom 5 put the baseline
                // 7.5px below centre.
                int pt = (int) (centerY - ftop / 2 - fbottom / 2);
                canvas.drawText(text, pl, pt, textPaint);
            }
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets callers update progress from a non-UI thread.
        postInvalidate();
    }

}
