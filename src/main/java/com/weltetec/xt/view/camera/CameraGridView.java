/*
 * Draws a rule-of-thirds grid: two horizontal and two vertical semi-transparent lines that split
 * the view into nine equal cells. Positions are recomputed from the current size on every draw, so
 * the grid follows any resize.
 */
package com.weltetec.xt.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.util.ScreenUtils;

public class CameraGridView extends View {

    public Paint gridPaint;

    public CameraGridView(Context context) {
        super(context);

        initPaint();
    }


    public final void initPaint() {
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.parseColor("#80EEEEEE"));
        // Line thickness is 1 dp converted through ScreenUtils.
        gridPaint.setStrokeWidth(ScreenUtils.dpToPx(1));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // 画水平线条
        float yText = h / 3f;
        canvas.drawLine(0, yText, w, yText, gridPaint);
        yText = h / 3f * 2;
        canvas.drawLine( 0, yText, w, yText, gridPaint);

        // 画垂直线条
        float xText = w / 3f;
        canvas.drawLine(xText, 0, xText, h, gridPaint);
        xText = w / 3f * 2;
        canvas.drawLine(xText, 0, xText, h, gridPaint);
    }
}
