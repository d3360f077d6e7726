/*
 * Draws a flat array of 2D points as numbered labels, with optional triangle wireframes between
 * them, all through a zoom helper's display matrix. setLandmarks stores the array and triggers a
 * redraw. The helper must be set before any draw with non-null landmarks, because onDraw reads its
 * matrix without a check.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.beauty.menu.ZoomController;

import java.util.List;

public class LandmarkView extends View {

    /**
     * Flat x,y pairs: point i sits at index 2i for x and 2i+1 for y.
     */
    public float[] landmarks;
    public Paint paint;
    /**
     * The first three values of each entry are point indices, cast to int; e.g. {3,7,9} connects
     * the points at landmarks[6..7], [14..15] and [18..19].
     */
    public List<float[]> triangles;
    public ZoomController transformHelper;

    public LandmarkView(Context context) {
        super(context);
        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setColor(Color.RED);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (landmarks == null) {
            return;
        }
        canvas.save();
        // Concatenating the helper's matrix lets points be given in their own coordinate space;
        // the save above and restore below keep this transform out of later drawing.
        canvas.concat(transformHelper.getDisplayMatrix());

        paint.setColor(Color.RED);
        if (triangles != null) {
            for (float[] triangle : triangles) {
                canvas.drawLine(landmarks[(int) triangle[0] * 2], landmarks[(int) triangle[0] * 2 + 1], landmarks[(int) triangle[1] * 2], landmarks[(int) triangle[1] * 2 + 1], paint);
                canvas.drawLine(landmarks[(int) triangle[0] * 2], landmarks[(int) triangle[0] * 2 + 1], landmarks[(int) triangle[2] * 2], landmarks[(int) triangle[2] * 2 + 1], paint);
                canvas.drawLine(landmarks[(int) triangle[2] * 2], landmarks[(int) triangle[2] * 2 + 1], landmarks[(int) triangle[1] * 2], landmarks[(int) triangle[1] * 2 + 1], paint);
            }
        }

        paint.setColor(Color.GREEN);
        paint.setTextSize(12);
        // An odd length drops the trailing value: 9 values give 4.5, which becomes 4 labels.
        int count = (int) (landmarks.length / 2.0f);
        for (int i = 0; i < count; i++) {
            // Indices 104 and 105 are drawn in black; every other label is green.
            if (i == 104 || i == 105)
                paint.setColor(Color.BLACK);
            else
                paint.setColor(Color.GREEN);
            canvas.drawText(String.valueOf(i), landmarks[i*2], landmarks[i*2+1], paint);
        }
        canvas.restore();
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
        invalidate();
    }

    /**
     * No invalidate here, so a new matrix only shows on the next redraw.
     */
    public void setTransformHelper(ZoomController transformHelper) {
        this.transformHelper = transformHelper;
    }
}
