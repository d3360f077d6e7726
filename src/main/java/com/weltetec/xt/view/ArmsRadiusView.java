/*
 * Draws a size indicator for the slimming-arms tool: a white rounded square with two purple
 * vertical bars whose spacing grows with intensity, redrawn whenever setIntensity is called.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.util.ScreenUtils;

/**
 * 瘦手臂 自定义大小view
 */
public class ArmsRadiusView extends View {

    private Paint paint;
    private float barWidth;
    private float intensity = 0.0f;

    public ArmsRadiusView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStrokeWidth(ScreenUtils.dpToPx(2.0f));
        paint.setAntiAlias(true);

        barWidth = ScreenUtils.dpToPx(2.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = 0.5f * getWidth();
        float cy = 0.5f * getHeight();
        float r = 0.15f * getWidth();
        paint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);

        paint.setColor(Color.parseColor("#735DF0"));
        float h = 0.3f * getHeight();
        float w2 = 0.14f * getWidth();
        // Half the bar spacing goes from 7% of the width at intensity 0 to 15% at 1, so on a 100
        // px view it is 7 px to 15 px; values outside 0 to 1 extrapolate.
        float w = (w2 + (0.3f * getWidth() - w2) * intensity) * 0.5f;
        float l1, t1, r1, b1;
        float rad;
        l1 = cx - w;
        t1 = cy - 0.5f * h;
        r1 = l1 + barWidth;
        b1 = t1 + h;
        // The corner radius is 80% of the 2dp bar width.
        rad = (r1 - l1) * 0.8f;
        canvas.drawRoundRect(l1, t1, r1, b1, rad, rad, paint);

        // 右侧沿用左侧的圆角半径
        l1 = cx + w;
        t1 = cy - 0.5f * h;
        r1 = l1 + barWidth;
        b1 = t1 + h;
        canvas.drawRoundRect(l1, t1, r1, b1, rad, rad, paint);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        invalidate();
    }
}
