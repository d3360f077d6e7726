/*
 * Mask editing view where each touch move is drawn as a single straight line into the mask canvas
 * in image coordinates. The line is lightly blurred by a fixed one-view-pixel amount, converted to
 * image pixels. A second finger, or lifting the finger, ends the stroke: listener.onFinish is sent
 * only if a stroke had started, and the preview is hidden. Two-finger moves are passed to the base
 * class and then reported to scaleListener. Saved MaskDrawInfo strokes can be replayed into the
 * mask with redrawMaskInfos.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;

import java.util.List;

/**
 * 蒙板控制view
 */
public class RemoveMaskControlView extends BaseMaskControlView {
    public List<MaskDrawInfo> maskInfoList;
    /**
     * Notified after each two-finger move has been handled by the base class.
     */
    public ScaleListener scaleListener;

    public RemoveMaskControlView(Context context) {
        super(context);
        initPaint();
    }

    public RemoveMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        cursorPaint = new Paint();
        cursorPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // pointerDown is set before anything else, so drawSegment refuses further segments until
        // touchUp clears it.
        pointerDown = true;
        if (transformView != null) {
            transformView.pointerDown(event);
        }
        if (listener != null) {
            // Only a stroke that actually drew something is reported as finished; the preview is
            // hidden either way.
            if (hasStarted) {
                listener.onFinish();
            }
            listener.onDrawPreview(false, null);
        }
        hasStarted = false;
        invalidate();
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        super.twoPointerMove(event);
        if (scaleListener != null) {
            scaleListener.onScale();
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        // A single-finger lift first draws a last segment to the lift point. isTouching is still
        // true at this point, so drawSegment accepts it.
        if (!pointerDown) {
            lastPoint = null;
            float x = event.getX();
            float y = event.getY();
            lastX = x;
            lastY = y;
            drawMask();
        }
        isTouching = false;
        if (transformView != null) {
            // pointerDown is cleared only when a transformView is attached.
            pointerDown = false;
            transformView.touchUp(event);
        }
        // onFinish is sent only when no second finger is marked and at least one segment was
        // drawn.
        if (!pointerDown && hasStarted && listener != null) {
            listener.onFinish();
        }
        if (listener != null) {
            float x = event.getX();
            float y = event.getY();
            listener.onDrawPreview(false, new float[]{x, y});
        }
        // Resetting hasStarted makes the next gesture send onStart again.
        hasStarted = false;
        invalidate();
    }

    @Override
    public void drawMask() {
        if (transformHelper == null || maskCanvas == null || !BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            return;
        }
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

        if (!hasStarted && listener != null) {
            listener.onStart();
        }
        if (listener != null) {
            listener.onDrawPreview(true, new float[]{x2, y2});
        }

        hasStarted = true;
        paint.setXfermode(visible ? drawOverXfermode : eraseXfermode);
        // The stroke width is in image pixels, and the blur is 1/fitScaleY, which is one view
        // pixel: at fit scale 2, the blur is 0.5 image px.
        paint.setStrokeWidth(radius / transformHelper.getFitScaleY());
        paint.setMaskFilter(new BlurMaskFilter(1f / transformHelper.getFitScaleY(), BlurMaskFilter.Blur.NORMAL));
        float[] f = toImageCoords(new float[]{x1, y1, x2, y2});
        canvas.drawLine(f[0], f[1], f[2], f[3], paint);
        currentPoints.add(new PointF(f[0], f[1]));
        currentPoints.add(new PointF(f[2], f[3]));
        // Each segment starts where the previous one ended.
        setDownPosition(x2, y2);

        if (listener != null) {
            listener.onDrawEnd();
        }
    }

    public final void redrawMaskInfos(Canvas canvas) {
        // With no saved list, the mask is left as it is and not cleared. This method uses
        // transformHelper and the canvas bitmap without checking them.
        if (maskInfoList == null) {
            return;
        }
        getCanvasBitmap().eraseColor(Color.TRANSPARENT);
        for (MaskDrawInfo info : maskInfoList) {
            Paint pt = info.getPaint();
            // The saved paint's blur is reset to the current fit scale, so replayed strokes match
            // new ones.
            pt.setMaskFilter(new BlurMaskFilter(1f / transformHelper.getFitScaleY(), BlurMaskFilter.Blur.NORMAL));
            List<PointF> pointFList = info.getPointFList();
            float[] p = new float[2 * pointFList.size()];
            for (int i = 0; i < pointFList.size(); i++) {
                p[2 * i] = pointFList.get(i).x;
                p[2 * i + 1] = pointFList.get(i).y;
            }

            // Points are read as start/end pairs; with an odd count, the last point is ignored.
            canvas.drawLines(p, info.getPaint());
        }
    }

    public boolean isPencil() {
        return visible;
    }

    public void redrawAll() {
        redrawMaskInfos(maskCanvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCursorCircle(canvas, lastX, lastY);
    }

    public void setMaskColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfoList) {
        this.maskInfoList = maskInfoList;
        // Unlike the plain mask view, the redraw runs right away, and currentPoints is left
        // untouched.
        redrawAll();
        invalidate();
    }

    public void setOnScaleListener(ScaleListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    public void setPencil(boolean pencil) {
        this.visible = pencil;
    }

    public interface ScaleListener {
        void onScale();
    }
}
