/*
 * Soft makeup brush on the multi-layer base view: on each redraw drawContent extends the stroke
 * from the down point toward the latest touch on the active layer, in blurred steps of half the
 * stroke width, either adding color or erasing with DST_OUT. The size and opacity shown to the
 * user (radius, paintAlpha) are kept apart from those used to paint (realRadius, realPaintAlpha).
 * onDraw adds two optional previews in the view's centre: a color and opacity swatch and the
 * brush-size ring.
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

import com.weltetec.xt.util.BitmapUtil;

import app.face.contour.PointGeometry;
import app.util.ScreenUtils;

public class MakeupBrushMaskControlView extends BaseMultiMaskControlView {
    /**
     * Stroke width in view pixels before division by the fit scale; radius only sizes the cursor
     * and ring.
     */
    public float realRadius;
    /**
     * Blur radius as a fraction of the painted stroke width.
     */
    public float blurRatio = 0.5f;

    //预览相关
    public int paintAlpha = 255;
    public int realPaintAlpha = 255;
    public boolean showAlpha;
    public boolean showPaintWidth;

    public RectF previewRect = new RectF();
    public Paint previewPaint = new Paint();
    public Paint previewBlurPaint = new Paint();
    public int previewWidth = ScreenUtils.dpToPx(40.0F);
    public int previewHeight = ScreenUtils.dpToPx(40.0F);
    public int previewCorner = ScreenUtils.dpToPx(5.0F);

    /**
     * Initialised from the base maskColor and kept equal to it by setMaskColor; getMaskColor
     * returns it.
     */
    public int maskColorValue = maskColor;

    public MakeupBrushMaskControlView(Context context) {
        super(context);
        setupPaints();
    }

    public MakeupBrushMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaints();
    }

    private void setupPaints() {
        // With dstOverMode null, pencil strokes call setXfermode(null), plain source-over, instead
        // of DST_OVER; this runs in the constructor, before the base attach setup, which also
        // applies the null mode.
        dstOverMode = null;

        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));

        previewPaint.setAntiAlias(true);
        previewPaint.setColor(Color.WHITE);

        previewBlurPaint.setAntiAlias(true);
        previewBlurPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    public void drawContent() {
        if (transformHelper != null && getCanvas() != null && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            updateMappedRect();
            drawStroke(getCanvas(), downX, downY, lastX6, lastY6);
        }
    }

    /**
     * Circle of half the radius centred on the latest touch lastX6, lastY6.
     */
    public void drawCursor(Canvas canvas, float x, float y) {
        canvas.drawCircle(lastX6, lastY6, radius / 2, cursorPaint);
    }

    /**
     * Nothing is painted until the finger leaves the 20 px dead zone of isDistantFromLastPoint,
     * and never while two fingers are down; onStart is sent only while drawing is false. Paint
     * settings are reapplied each call: realRadius 60 at fitScaleY 2 gives width 30 and, with
     * blurRatio 0.5, blur 15.
     */
    public void drawStroke(Canvas canvas, float downX, float downY, float x, float y) {
        if (transformHelper != null
                && isDistantFromLastPoint(x, y)
                && touching
                && !pointerDown) {

            // listener
            if (!drawing) {
                listener.onStart();
            }
            listener.onDrawPoint(true, new float[]{x, y});

            drawing = true;

            paint.setXfermode(pencil ? dstOverMode : dstOutMode);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(realPaintAlpha);
            paint.setStrokeWidth(realRadius / transformHelper.getFitScaleY());
            paint.setMaskFilter(new BlurMaskFilter(paint.getStrokeWidth() * blurRatio, BlurMaskFilter.Blur.NORMAL));

            // map to bitmap
            float coords[] = mapToBitmap(new float[]{downX, downY, x, y});
            float startX = coords[0];
            float startY = coords[1];
            float endX = coords[2];
            float endY = coords[3];

            // draw in steps of half the stroke width towards the end point
            float radiusDelta = paint.getStrokeWidth() / 2f;
            PointF startPoint = new PointF(startX, startY);
            PointF point = PointGeometry.moveTowards(new PointF(startX, startY), new PointF(endX, endY), radiusDelta);
            // A step is drawn while it stays closer to the original start than the end point is.
            // With step 15 and a gap of 40, segments reach 15 and 30; the step to 45 ends the loop
            // and the last 10 stay undrawn. A gap under one step draws nothing; radiusDelta > 0
            // keeps a zero width out of the loop.
            while (radiusDelta > 0 && PointGeometry.distanceBetween(point, startPoint) < PointGeometry.distanceBetween(startPoint, new PointF(endX, endY))) {
                canvas.drawLine(startX, startY, point.x, point.y, paint);
                startX = point.x;
                startY = point.y;
                point = PointGeometry.moveTowards(point, new PointF(endX, endY), radiusDelta);
            }

            // reset down info
            float mappedCoords[] = mapToView(new float[]{startX, startY});

            setDownPoint(mappedCoords[0], mappedCoords[1]);

            listener.onDrawStep();
        }
    }

    public void setPencil(boolean pencil) {
        // Read by the next drawStroke, which uses a null transfer mode to paint and DST_OUT to
        // erase.
        this.pencil = pencil;
    }

    public void setShowPaintWidth(boolean showPaintWidth) {
        this.showPaintWidth = showPaintWidth;
        invalidate();
    }

    /**
     * Like setBlurRatio this does not invalidate; the value is used from the next drawStroke.
     */
    public void setRealRadius(float realRadius) {
        this.realRadius = realRadius;
    }

    public void setBlurRatio(float blurRatio) {
        this.blurRatio = blurRatio;
    }

    public void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
        invalidate();
    }

    /**
     * Opacity applied to strokes; paintAlpha only affects the swatch.
     */
    public void setRealPaintAlpha(int paintAlpha) {
        this.realPaintAlpha = paintAlpha;
        invalidate();
    }

    /**
     * Also colors the swatch; drawStroke replaces the paint's alpha from this color with
     * realPaintAlpha.
     */
    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        this.maskColorValue = maskColor;
        paint.setColor(maskColor);
    }

    public int getMaskColor() {
        return maskColorValue;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 40 dp white rounded square centred in the view with a 13 dp blurred dot in the brush
        // color. setAlpha follows setColor because setColor also sets alpha from the color.
        if (showAlpha) {
            float left = (getWidth() - previewWidth) / 2f;
            float top = (getHeight() - previewHeight) / 2f;
            float right = left + previewWidth;
            float bottom = top + previewHeight;
            previewRect.set(left, top, right, bottom);
            canvas.drawRoundRect(previewRect, previewCorner, previewCorner, previewPaint);
            previewBlurPaint.setColor(maskColor);
            previewBlurPaint.setAlpha(paintAlpha);
            canvas.drawCircle(left + previewWidth / 2f, top + previewHeight / 2f,
                    ScreenUtils.dpToPx(13.0F), previewBlurPaint);
        }

        // draw radius
        if (showPaintWidth && !touching) {
            // Turns the shared radiusPaint into an opaque 3 dp outline; the settings stay on the
            // paint, so the base dispatchDraw circle is drawn the same way afterwards.
            radiusPaint.setAlpha(255);
            radiusPaint.setStyle(Paint.Style.STROKE);
            radiusPaint.setStrokeWidth(ScreenUtils.dpToPx(3.0F));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2 * 1.2f, radiusPaint);
        }
    }

    public void setShowAlpha(boolean showAlpha) {
        this.showAlpha = showAlpha;
        invalidate();
    }
}
