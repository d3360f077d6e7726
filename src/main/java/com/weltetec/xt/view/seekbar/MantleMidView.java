/*
 * Fills its whole area with the colour given to setColor, at partial opacity, forming the middle
 * section of a mantle.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.ScreenUtils;

// mantle中段view，半透明纯色填充
public class MantleMidView extends AppCompatImageView {

    public Paint paint;
    public float lineWidth = ScreenUtils.dpToPx(2.5f);

    public MantleMidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so onDraw is called for this view.
        setWillNotDraw(false);
        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    /**
     * The alpha set after the colour replaces the colour's own alpha, so every colour is drawn at
     * 150 of 255.
     */
    public void setColor(int color) {
        paint.setColor(color);
        paint.setAlpha(150);
    }
}
