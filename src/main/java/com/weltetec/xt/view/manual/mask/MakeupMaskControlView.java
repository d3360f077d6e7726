/*
 * Paints soft-edged makeup mask strokes onto the base view's canvas bitmap, and draws on-screen
 * previews of brush opacity and size. Each touch step goes through drawStrokeOnCanvas, which
 * prepares the canvas and calls drawStroke with the previous and current touch points. drawStroke
 * maps those points to canvas space, lays blurred segments along the path in fixed steps, and
 * stores where it stopped as the next start point. Strokes take their opacity and width from
 * realPaintAlpha and realRadius, while paintAlpha and paintSize only drive the previews in onDraw.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.util.GeometryUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;

public class MakeupMaskControlView extends BaseMultiMaskControlView {
    private boolean showAlpha;
    private boolean showPaintWidth;
    /**
     * Field initializers run after the base constructor, so this takes whatever brushColor the
     * base has set by then; setMaskColor keeps the two in step afterwards.
     */
    private int maskColor = brushColor;
    protected float realRadius;
    // 实际笔触透明度
    private int realPaintAlpha = 255;
    // 预览透明度
    private int paintAlpha = 255;
    // 模糊比例
    private float blurRatio = 0.5f;
    private Paint rectPaint;
    private Paint blurPaint;
    private RectF roundRect = new RectF();
    // 形状参数
    private int maskWidth = ScreenUtils.dpToPx(120f);
    private int maskHeight = ScreenUtils.dpToPx(120f);
    private int cornerRadius = ScreenUtils.dpToPx(17f);

    public MakeupMaskControlView(Context context) {
        super(context);
        initPaints();
    }

    public MakeupMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // With a null xfermode, pencil strokes use the paint's default blending and add colour
        // over the bitmap, while eraser mode still uses eraserXfermode.
        pencilXfermode = null;
        rectPaint = new Paint();
        blurPaint = new Paint();

        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));

        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.WHITE);

        blurPaint.setAntiAlias(true);
        blurPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    protected void drawStrokeOnCanvas() {
        // Skips the stroke when there is no transform, no canvas or no usable bitmap.
        if (transformHelper != null && getCanvas() != null && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            prepareDraw();
            drawStroke(getCanvas(), lastTouchX, lastTouchY, touchX, touchY);
        }
    }

    public int getMaskColor() {
        return maskColor;
    }

    public void drawCursor(Canvas canvas, float x, float y) {
        // Draws at the stored touch position rather than at the x and y arguments, whatever the
        // touching or lock state.
        canvas.drawCircle(touchX, touchY, paintSize / 2f, cursorPaint);
    }

    public void drawStroke(Canvas canvas, float px, float py, float x, float y) {
        if (transformHelper == null || !isInDrawArea(x, y) || !touching || drawLocked) {
            return;
        }
        // onStart fires only on the first accepted point of a gesture, because later points find
        // drawing already true.
        if (!drawing) {
            drawListener.onStart();
        }
        drawListener.onDrawPoint(true, new float[]{x, y});
        drawing = true;
        // stroke
        maskPaint.setXfermode(pencil ? pencilXfermode : eraserXfermode);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setAlpha(realPaintAlpha);
        // Dividing by the view scale keeps the on-screen width at realRadius: realRadius 40 at
        // scale 2 gives a 20-pixel stroke in bitmap space, and with blurRatio 0.5 a 10-pixel blur.
        maskPaint.setStrokeWidth(realRadius / transformHelper.getScale());
        maskPaint.setMaskFilter(new BlurMaskFilter(maskPaint.getStrokeWidth() * blurRatio, BlurMaskFilter.Blur.NORMAL));

        // draw
        float[] txy = {px, py, x, y};
        toCanvasPoints(txy);
        float tx = txy[0];
        float ty = txy[1];
        float tx2 = txy[2];
        float ty2 = txy[3];

        // Segments are laid in steps of half the stroke width, so the paint put down per length of
        // path does not depend on how far apart touch events land.
        float stepLen = maskPaint.getStrokeWidth() / 2;
        PointF lastPoint = new PointF(tx, ty);
        PointF nowPoint = new PointF(tx2, ty2);
        PointF nextPoint = GeometryUtil.moveTowards(new PointF(tx, ty), new PointF(tx2, ty2), stepLen);
        // The stepLen check keeps a zero width from looping forever. A step is drawn only while it
        // stays short of the end point: with 25 pixels to cover and a step of 10, segments end at
        // 10 and 20, and the last 5 pixels stay undrawn.
        while (stepLen > 0 && GeometryUtil.distance(nextPoint, lastPoint) < GeometryUtil.distance(lastPoint, nowPoint)) {
            canvas.drawLine(tx, ty, nextPoint.x, nextPoint.y, maskPaint);
            tx = nextPoint.x;
            ty = nextPoint.y;
            nextPoint = GeometryUtil.moveTowards(nextPoint, new PointF(tx2, ty2), stepLen);
        }
        // The last drawn point, not the touch point, becomes the next start, so the undrawn
        // remainder is picked up by the next move. It is mapped back to view space because
        // drawStroke receives its start point in view coordinates.
        float[] lastPointF = {tx, ty};
        toViewPoints(lastPointF);
        updateLastPoint(lastPointF[0], lastPointF[1]);
        drawListener.onDrawFinish();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showAlpha) {
            // Centres the preview card in the view: a 300-pixel card in a 1080-pixel-wide view
            // starts at left 390.
            float margin = (getWidth() - maskWidth) / 2f;
            float top = (getHeight() - maskHeight) / 2f;
            float left = margin;
            float right = left + maskWidth;
            float bottom = top + maskHeight;
            roundRect.set(left, top, right, bottom);
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, rectPaint);

            // center circle
            float cx = left + maskWidth / 2f;
            float cy = top + maskHeight / 2f;
            // setColor also resets the alpha, so paintAlpha must be applied after it; the circle
            // previews the brush colour at the chosen opacity.
            blurPaint.setColor(brushColor);
            blurPaint.setAlpha(paintAlpha);
            float circleRadius = ScreenUtils.dpToPx(22f);
            canvas.drawCircle(cx, cy, circleRadius, blurPaint);
        }

        if (showPaintWidth && !touching) {
            sizePaint.setAlpha(255);
            sizePaint.setStyle(Paint.Style.STROKE);
            // 笔刷显示圆圈宽度
            float bw = ScreenUtils.dpToPx(3f);
            sizePaint.setStrokeWidth(bw);
            // The outline sits 20% outside the brush size, so paintSize 50 gives radius 30. It
            // stays hidden while the finger is down.
            float radius = paintSize / 2f * 1.2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, sizePaint);
        }
    }

    public void setBlurRatio(float blurRatio) {
        // No invalidate: the ratio only affects the blur of the next stroke.
        this.blurRatio = blurRatio;
    }

    public void setMaskColor(int maskColor) {
        brushColor = maskColor;
        this.maskColor = maskColor;
        // Setting the colour also overwrites the paint's alpha, but drawStroke applies
        // realPaintAlpha again before each stroke.
        maskPaint.setColor(maskColor);
    }

    public void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
        invalidate();
    }

    public void setPencil(boolean pencil) {
        this.pencil = pencil;
    }

    public void setRealPaintAlpha(int realPaintAlpha) {
        this.realPaintAlpha = realPaintAlpha;
        invalidate();
    }

    public void setRealRadius(float realRadius) {
        // No invalidate, because onDraw never shows realRadius; the new width only applies from
        // the next stroke.
        this.realRadius = realRadius;
    }

    public void setShowAlpha(boolean showAlpha) {
        this.showAlpha = showAlpha;
        invalidate();
    }

    public void setShowPaintWidth(boolean showPaintWidth) {
        this.showPaintWidth = showPaintWidth;
        invalidate();
    }
}
