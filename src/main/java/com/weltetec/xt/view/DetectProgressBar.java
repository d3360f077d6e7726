/*
 * Draws an 8-pixel line along the top edge in the track colour. For each value in progressValues
 * it then draws a progress-coloured segment starting at that fraction of the width and one tenth
 * of the width long. Example: width 400 and value 0.25 give a segment from 100 to 140.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DetectProgressBar extends View {
    private Paint paint;

    private float[] progressValues;

    private int trackColor = Color.parseColor("#FAACE8");
    private int progressColor = Color.parseColor("#99F4F5");
    private float segmentRatio = 0.1f;

    public DetectProgressBar(Context context) {
        this(context, null);
    }

    public DetectProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on y = 0, so half of its width falls above the view's top edge.
        paint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(trackColor);
        canvas.drawLine(0, 0, getWidth(), 0, paint);
        if (progressValues == null) {
            return;
        }
        float pieceWidth = segmentRatio * getWidth();
        paint.setColor(progressColor);
        for (int i = 0; i < progressValues.length; i++) {
            float startX = progressValues[i] * getWidth();
            canvas.drawLine(startX, 0, startX + pieceWidth, 0, paint);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unknown string; no redraw is
     * requested.
     */
    public void setProgressColor(String colorString) {
        progressColor = Color.parseColor(colorString);
    }
}
