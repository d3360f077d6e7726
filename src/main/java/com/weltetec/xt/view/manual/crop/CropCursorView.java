/*
 * Draws a fixed indicator in the horizontal middle of the view: a short vertical bar with the
 * current value and a degree sign above it. setProgress stores the integer and invalidates, so
 * each change leads to onDraw, which hands off to drawCursor using the paint built in the
 * constructor.
 */
package com.weltetec.xt.view.manual.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.ScreenUtils;

public class CropCursorView extends View {

    public Paint paint;
    public int progress;

    public CropCursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Draws nothing while paint is null. The bar runs from 12dp to 31dp down, and the text
     * baseline sits at 8dp, above the bar.
     */
    public final void drawCursor(Canvas canvas) {
        if (paint != null) {
            paint.setStrokeWidth(6);
            canvas.drawLine(getWidth() / 2f, ScreenUtils.dpToPx(12f),
                    getWidth() / 2f, ScreenUtils.dpToPx(12f + 19f), paint);
            paint.setStrokeWidth(4);
            paint.setTextSize(22);
            String cs = progress + "°";
            // Center only the number; the degree sign hangs to the right.
            float tWidth = paint.measureText(String.valueOf(progress));
            canvas.drawText(cs, getWidth() / 2f - tWidth / 2f, ScreenUtils.dpToPx(8f), paint);
        }
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#735ef0"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCursor(canvas);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
