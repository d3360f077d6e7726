/*
 * Paints blurred mask strokes onto the base view's canvas bitmap and can overlay the resulting
 * mask on the view. drawStrokeOnCanvas passes the previous and current touch points to drawStroke.
 * drawStroke maps them to canvas space and draws one straight line for a fully opaque paint, or a
 * stepped stroke otherwise. onDraw draws the mask overlay when showPath is on and no stroke is in
 * progress, then draws a blurred cursor circle while the user is touching.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import app.util.GeometryUtil;
import com.weltetec.xt.util.BitmapUtil;

public class MultiMaskControlView extends BaseMultiMaskControlView {
    private boolean showPath = false;

    public MultiMaskControlView(Context context) {
        super(context);
        initPaints();
    }

    public MultiMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // Replaces the inherited cursorPaint with a new paint that carries a blur filter, giving
        // the cursor a soft edge.
        cursorPaint = new Paint();
        cursorPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));
    }

    @Override
    protected void drawStrokeOnCanvas() {
        if (transformHelper != null && getCanvas() != null && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            prepareDraw();
            drawStroke(getCanvas(), lastTouchX, lastTouchY, touchX, touchY);
        }
    }

    public void drawCursor(Canvas canvas, float x, float y) {
        if (touching && !drawLocked) {
            // The cursor is drawn a little larger than the brush. A stroke width of 30 adds 5
            // pixels to the radius, and any width under 12 adds the 2-pixel minimum. The width
            // read here is whatever the last drawStroke set.
            canvas.drawCircle(x, y, paintSize / 2f + Math.max(maskPaint.getStrokeWidth() / 6f, 2f), cursorPaint);
        }
    }

    public void drawStroke(Canvas canvas, float px, float py, float x, float y) {
        if (transformHelper == null || !isInDrawArea(x, y) || !touching || drawLocked) {
            return;
        }
        if (!drawing) {
            drawListener.onStart();
        }
        drawListener.onDrawPoint(true, new float[]{x, y});
        drawing = true;
        // init paint
        maskPaint.setXfermode(pencil ? pencilXfermode : eraserXfermode);
        // Dividing by the view scale keeps the on-screen width at paintSize. The blur radius is a
        // third of that width, and never less than 2.
        maskPaint.setStrokeWidth(paintSize / transformHelper.getScale());
        maskPaint.setMaskFilter(new BlurMaskFilter(Math.max(maskPaint.getStrokeWidth() / 3f, 2f), BlurMaskFilter.Blur.NORMAL));

        // draw
        float[] txy = {px, py, x, y};
        toCanvasPoints(txy);
        // An opaque paint is drawn as one straight line, and the raw view point becomes the next
        // start. A translucent paint goes through drawSmoothStroke, which stores its own end
        // point.
        if (maskPaint.getAlpha() == 255) {
            drawDirectLine(canvas, txy);
            updateLastPoint(x, y);
        } else {
            drawSmoothStroke(canvas, txy);
        }
        drawListener.onDrawFinish();
    }

    public void drawSmoothStroke(Canvas canvas, float[] txy) {
        float tx = txy[0];
        float ty = txy[1];
        float tx2 = txy[2];
        float ty2 = txy[3];

        float stepLen = maskPaint.getStrokeWidth() / 2;
        PointF lastPoint = new PointF(tx, ty);
        PointF nowPoint = new PointF(tx2, ty2);
        PointF nextPoint = GeometryUtil.moveTowards(new PointF(tx, ty), new PointF(tx2, ty2), stepLen);
        // A step is drawn only while it stays short of the end point: with 25 pixels to cover and
        // a step of 10, segments end at 10 and 20, and the rest carries into the next move.
        while (GeometryUtil.distance(nextPoint, lastPoint) < GeometryUtil.distance(lastPoint, nowPoint)) {
            canvas.drawLine(tx, ty, nextPoint.x, nextPoint.y, maskPaint);
            tx = nextPoint.x;
            ty = nextPoint.y;
            nextPoint = GeometryUtil.moveTowards(nextPoint, new PointF(tx2, ty2), stepLen);
        }
        float[] lastPointF = {tx, ty};
        // Mapped back to view space because drawStroke takes its start point in view coordinates.
        toViewPoints(lastPointF);
        updateLastPoint(lastPointF[0], lastPointF[1]);
    }

    public void drawDirectLine(Canvas canvas, float[] txy) {
        canvas.drawLine(txy[0], txy[1], txy[2], txy[3], maskPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showPath && !drawing && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            // save and restore limit the clip to the overlay, so the cursor drawn after it is not
            // clipped to drawRect.
            canvas.save();
            canvas.clipRect(drawRect);
            // The overlay uses alpha 178 of 255 for an opaque brush and 204 otherwise, and is
            // placed on screen with transformHelper's matrix.
            bitmapPaint.setAlpha(maskPaint.getAlpha() == 255 ? 178 : 204);
            canvas.drawBitmap(getCanvasBitmap(), transformHelper.getMatrix(), bitmapPaint);
            canvas.restore();
        }
        drawCursor(canvas, touchX, touchY);
    }

    public void setPencil(boolean pencil) {
        this.pencil = pencil;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
        invalidate();
    }
}
