/*
 * Paints mask strokes from touch input onto the base mask canvas and, in parallel, onto a second
 * view-sized layer that holds only the strokes of the gesture in progress. drawMask turns the last
 * touch move into a segment in image coordinates. drawSegment then draws it either as one straight
 * line or as half-stroke-width steps, depending on paint alpha, and records the endpoints in
 * currentPoints. redrawAll rebuilds both layers from saved MaskDrawInfo entries and currentPoints.
 * onDraw overlays one of the two layers through the fit matrix, clipped to mappedBounds, and then
 * draws the blurred cursor circle.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;

import app.face.contour.PointGeometry;

import java.util.List;

/**
 * 蒙板控制view
 */
public class MaskControlView extends BaseMaskControlView {
    /**
     * Saved strokes that redrawMaskInfos replays; each entry's point list is read as consecutive
     * start/end pairs.
     */
    public List<MaskDrawInfo> maskInfoList;

    /**
     * View-sized layer holding only what the current gesture has drawn; drawSegment clears it when
     * a gesture starts, and onDraw shows it while showCurrentPath is set.
     */
    public Canvas maskCanvas2;
    public Bitmap maskBitmap2;

    /**
     * showPath overlays the whole mask when no gesture is active; showCurrentPath overlays only
     * the current gesture's layer. If both are set, the current path wins while a gesture has
     * started.
     */
    public boolean showPath = false;
    public boolean showCurrentPath = false;

    public MaskControlView(Context context) {
        super(context);
        initPaint();
    }

    public MaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        cursorPaint = new Paint();
        // Soft edge for the cursor circle: a 10 px normal blur on a semi-transparent white fill.
        cursorPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));
    }

    @Override
    public void recycle() {
        super.recycle();
        BitmapUtil.recycleBitmap(maskBitmap2);
    }

    @Override
    public void drawCursorCircle(Canvas canvas, float x, float y) {
        if (isTouching && !pointerDown) {
            // The circle is slightly larger than the brush: for example radius 40 and stroke width
            // 30 give 20 + max(5, 2) = 25. The stroke width is whatever the last drawn segment
            // set.
            canvas.drawCircle(x, y, radius / 2f + Math.max(paint.getStrokeWidth() / 6f, 2), cursorPaint);
        }
    }

    @Override
    public void createMaskBitmap() {
        super.createMaskBitmap();
        // The second layer is created only when it is missing or recycled and a transformHelper
        // exists, so repeated calls reuse it.
        if (!BitmapUtil.isBitmapValid(maskBitmap2) && transformHelper != null) {
            maskBitmap2 = Bitmap.createBitmap(transformHelper.viewWidth, transformHelper.viewHeight, Bitmap.Config.ARGB_8888);
            maskCanvas2 = new Canvas(maskBitmap2);
        }
    }

    @Override
    public void drawMask() {
        if (transformHelper == null || maskCanvas == null || !BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            return;
        }
        // mappedBounds is refreshed before drawing so that onDraw clips to the current transform.
        updateMappedBounds();
        drawSegment(maskCanvas, downX, downY, lastX, lastY);
    }

    public void drawSegment(Canvas canvas, float x1, float y1, float x2, float y2) {
        if (transformHelper == null) {
            return;
        }
        // Returns early unless isTouchOutOfRange reports true for the segment end.
        if (!isTouchOutOfRange(x2, y2)) {
            return;
        }
        if (!isTouching || pointerDown) {
            return;
        }

        // On the first segment of a gesture, the second layer is wiped so it holds this gesture
        // only.
        if (!hasStarted) {
            listener.onStart();
            maskCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        listener.onDrawPreview(true, new float[]{x2, y2});

        hasStarted = true;
        paint.setXfermode(visible ? drawOverXfermode : eraseXfermode);
        // The width is converted from view pixels to image pixels: radius 40 at fit scale 2 gives
        // a 20 px stroke, and the line below then sets a blur of max(20/3, 2) ≈ 6.7 px.
        paint.setStrokeWidth(radius / transformHelper.getFitScaleY());
        paint.setMaskFilter(new BlurMaskFilter(Math.max(paint.getStrokeWidth() / 3f, 2), BlurMaskFilter.Blur.NORMAL));
        float[] f = toImageCoords(new float[]{x1, y1, x2, y2});
        // Opaque paint draws the whole segment at once and moves the down position to its end.
        // Translucent paint goes through drawBrushLine, which sets the down position itself.
        if (paint.getAlpha() == 255) {
            drawStraightLine(canvas, maskCanvas2, f);
            setDownPosition(x2, y2);
        } else {
            drawBrushLine(canvas, maskCanvas2, f);
        }

        listener.onDrawEnd();
    }

    public final void redrawMaskInfos(Canvas canvas) {
        // The base mask bitmap is cleared first, so the saved infos fully replace what was drawn
        // before.
        if (hasMaskBitmap()) {
            getCanvasBitmap().eraseColor(Color.TRANSPARENT);
        }
        if (maskInfoList != null) {
            for (MaskDrawInfo info : maskInfoList) {
                Paint pt = info.getPaint();
                // Each saved paint gets a blur derived from its own stroke width, using the same
                // rule as drawSegment.
                pt.setMaskFilter(new BlurMaskFilter(Math.max(pt.getStrokeWidth() / 3f, 2), BlurMaskFilter.Blur.NORMAL));
                List<PointF> pointFList = info.getPointFList();
                float[] p = new float[2 * pointFList.size()];
                for (int i = 0; i < pointFList.size(); i++) {
                    p[2 * i] = pointFList.get(i).x;
                    p[2 * i + 1] = pointFList.get(i).y;
                }

                // drawLines uses every four floats as one segment, so a list with an odd number of
                // points leaves its last point undrawn.
                canvas.drawLines(p, info.getPaint());
            }
        }
    }

    public final void redrawPoints(Canvas canvas) {
        // maskBitmap2 is erased whichever canvas is passed. currentPoints is then replayed with
        // the current paint, not with each stroke's saved paint.
        if (BitmapUtil.isBitmapValid(maskBitmap2)) {
            maskBitmap2.eraseColor(Color.TRANSPARENT);
        }
        if (currentPoints != null && !currentPoints.isEmpty()) {
            float[] p = new float[2 * currentPoints.size()];
            for (int i = 0; i < currentPoints.size(); i++) {
                p[2 * i] = currentPoints.get(i).x;
                p[2 * i + 1] = currentPoints.get(i).y;
            }
            canvas.drawLines(p, paint);
        }
    }

    public void drawBrushLine(Canvas canvas, Canvas sCanvas, float[] f) {
        float x1 = f[0];
        float y1 = f[1];
        float x2 = f[2];
        float y2 = f[3];

        // 以半个笔宽为步长，沿线段分段绘制
        float dist = paint.getStrokeWidth() / 2f;
        PointF lastP = new PointF(x1, y1);
        PointF step = PointGeometry.moveTowards(new PointF(x1, y1), new PointF(x2, y2), dist);
        // lastP stays at the segment start, so the loop runs while the next step point is still
        // closer to the start than the end point is. A segment shorter than one step draws
        // nothing.
        while (PointGeometry.distanceBetween(step, lastP) < PointGeometry.distanceBetween(lastP, new PointF(x2, y2))) {
            currentPoints.add(new PointF(x1, y1));
            currentPoints.add(new PointF(step.x, step.y));
            canvas.drawLine(x1, y1, step.x, step.y, paint);
            sCanvas.drawLine(x1, y1, step.x, step.y, paint);
            x1 = step.x;
            y1 = step.y;
            step = PointGeometry.moveTowards(step, new PointF(x2, y2), dist);
        }
        // The down position goes back to the last drawn point in view coordinates, so the undrawn
        // remainder starts the next segment.
        float[] d = toViewCoords(new float[]{x1, y1});
        setDownPosition(d[0], d[1]);
    }

    public void drawStraightLine(Canvas canvas, Canvas sCanvas, float[] f) {
        canvas.drawLine(f[0], f[1], f[2], f[3], paint);
        sCanvas.drawLine(f[0], f[1], f[2], f[3], paint);
        // Endpoints are stored as image-coordinate pairs, which is the layout redrawPoints and
        // drawLines expect.
        currentPoints.add(new PointF(f[0], f[1]));
        currentPoints.add(new PointF(f[2], f[3]));
    }

    public void redrawAll() {
        redrawMaskInfos(maskCanvas);
        redrawPoints(maskCanvas2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showCurrentPath && hasStarted && BitmapUtil.isBitmapValid(maskBitmap2)) {
            canvas.save();
            canvas.clipRect(mappedBounds);
            // The overlay is drawn at alpha 204 for translucent brushes and 114 for opaque ones.
            dimPaint.setAlpha(paint.getAlpha() != 255 ? 204 : 114);
            canvas.drawBitmap(maskBitmap2, transformHelper.getFitMatrix(), dimPaint);
            canvas.restore();
        } else if (showPath && !isTouching && !hasStarted && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            canvas.save();
            canvas.clipRect(mappedBounds);
            dimPaint.setAlpha(paint.getAlpha() != 255 ? 204 : 114);
            canvas.drawBitmap(getCanvasBitmap(), transformHelper.getFitMatrix(), dimPaint);
            canvas.restore();
        }
        drawCursorCircle(canvas, lastX, lastY);
    }

    public void setMaskColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfoList) {
        this.maskInfoList = maskInfoList;
        // currentPoints is rebuilt from every saved stroke, so redrawPoints repaints them all into
        // the second layer with the current paint.
        currentPoints.clear();
        if (maskInfoList != null) {
            for (MaskDrawInfo info : maskInfoList) {
                List<PointF> pointFList = info.getPointFList();
                for (int i = 0; i < pointFList.size(); i++) {
                    currentPoints.add(new PointF(pointFList.get(i).x, pointFList.get(i).y));
                }
            }
        }
        // The redraw is posted to run later on the UI thread, not inside this call.
        post(this::redrawAll);
        invalidate();
    }

    public void setPencil(boolean pencil) {
        // true paints with drawOverXfermode; false erases with eraseXfermode.
        this.visible = pencil;
    }

    public void setShowCurrentPath(boolean showCurrentPath) {
        this.showCurrentPath = showCurrentPath;
        invalidate();
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
        invalidate();
    }
}
