/*
 * Round swatch: a filled circle sized to the smaller view side, optionally with a ring band inside
 * it. setColor changes only fillPaint, so the band keeps ringPaint's own color, copied as white in
 * initPaint.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    public final Paint fillPaint = new Paint();
    public final Paint ringPaint = new Paint();
    public boolean showRing;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        ringPaint.set(fillPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerX = (int) (getWidth() * 0.5f);
        int centerY = (int) (getHeight() * 0.5f);
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        // ringPaint at 0.9 is covered by fillPaint at 0.8, leaving a band between 80% and 90% of
        // the radius; a radius of 50 gives a band from 40 to 45.
        if (showRing) {
            canvas.drawCircle(centerX, centerY, radius * 0.9f, ringPaint);
            canvas.drawCircle(centerX, centerY, radius * 0.8f, fillPaint);
        }
    }

    //设置方式1：通过Android source设置颜色
    public void setColor(int color){
        fillPaint.setColor(color);
        invalidate();//调用invalidate()使得颜色生效
    }
    //设置方式2：通过Hexadecimal设置颜色
    public void setColor(String colorString) {
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for strings it cannot parse.
        int color = Color.parseColor(colorString);//#ff00ff为colorString
        fillPaint.setColor(color);
        invalidate();//调用invalidate()使得颜色生效
    }

    public void setShowRing(boolean showRing) {
        this.showRing = showRing;
        invalidate();
    }
}
