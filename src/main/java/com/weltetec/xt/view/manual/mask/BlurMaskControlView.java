/*
 * Paints a brush mask as straight line segments on maskCanvas and records each segment's mapped
 * end points in currentPoints. drawMask runs only when transformHelper, maskCanvas and a valid
 * layer bitmap are present, then draws from the down position to lastX, lastY. Saved strokes
 * arrive as MaskDrawInfo records, each with its own paint and point list; setMaskInfoBeanList
 * stores them and at once repaints the layer from them. setPencil picks red or green as the stroke
 * color.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class BlurMaskControlView extends BaseMaskControlView {
    /**
     * Saved strokes replayed by redrawMaskInfos; null leaves only a cleared layer.
     */
    public List<MaskDrawInfo> maskInfos;
    public final PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

    public BlurMaskControlView(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupPaints();
    }

    /**
     * Runs on every attach after the base setup: the stroke paint uses SRC_OVER and cursorPaint
     * gets a soft blurred white fill.
     */
    private void setupPaints() {
        paint.setXfermode(srcOverMode);
        paint.setAntiAlias(true);

        cursorPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void drawMask() {
        if (transformHelper != null && maskCanvas != null && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            updateMappedBounds();
            drawStroke(maskCanvas, downX, downY, lastX, lastY);
        }
    }

    /**
     * Draws one segment and moves the down position to its end, so each call continues where the
     * last stopped; onStart is sent only while hasStarted is false. Width is radius over the fit
     * scale: radius 40 at fitScaleY 2 gives 20. The two points are stored as a start/end pair, the
     * layout drawLines reads in redrawMaskInfos.
     */
    public void drawStroke(Canvas canvas, float downX, float downY, float x, float y) {
        if (transformHelper != null
                && isTouchOutOfRange(x, y)
                && isTouching
                && !pointerDown) {

            // listener
            if (!hasStarted) {
                listener.onStart();
            }
            listener.onDrawPreview(true, new float[]{x, y});

            hasStarted = true;

            paint.setStrokeWidth(radius / transformHelper.getFitScaleY());

            // map to bitmap
            float coords[] = toImageCoords(new float[]{downX, downY, x, y});
            canvas.drawLine(coords[0], coords[1], coords[2], coords[3], paint);
            currentPoints.add(new PointF(coords[0], coords[1]));
            currentPoints.add(new PointF(coords[2], coords[3]));

            setDownPosition(x, y);
            listener.onDrawEnd();
        }
    }

    /**
     * The layer is cleared first, so a null list leaves it empty. Each record's points are
     * flattened to x,y values, and drawLines takes every four values, two consecutive points, as
     * one segment in the record's paint.
     */
    public final void redrawMaskInfos(Canvas canvas) {
        if (!BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            return;
        }
        getCanvasBitmap().eraseColor(Color.TRANSPARENT);
        if (maskInfos == null) {
            return;
        }
        for (MaskDrawInfo info : maskInfos) {
            final Paint pt = info.getPaint();
            final List<PointF> pfList = info.getPointFList();
            float[] pts = new float[pfList.size() * 2];
            for (int i = 0; i < pfList.size(); i++) {
                pts[i * 2] = pfList.get(i).x;
                pts[i * 2 + 1] = pfList.get(i).y;
            }
            canvas.drawLines(pts, pt);
        }
    }

    public void undo() {
        createMaskBitmap();
    }

    /**
     * The pencil flag is kept in the inherited visible field.
     */
    public boolean isPencil() {
        return visible;
    }

    public void setPencil(boolean pencil) {
        this.visible = pencil;
        paint.setColor(Color.parseColor(pencil ? "#FF0000" : "#00FF00"));
    }

    public void redrawMasks() {
        redrawMaskInfos(maskCanvas);
    }

    public void clearMask() {
        recycle();
    }

    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfos) {
        this.maskInfos = maskInfos;
        redrawMasks();
    }

    /**
     * Returns a new list holding the same MaskDrawInfo objects: adding or removing items leaves
     * maskInfos unchanged, but edits to the objects are shared.
     */
    public List<MaskDrawInfo> getMaskInfoBeanList() {
        return maskInfos != null ? new ArrayList<>(maskInfos) : null;
    }
}
