/*
 * Keeps a list of view-sized ARGB bitmaps, each with its own Canvas, and treats the one at
 * canvasIndex as the active mask layer. One-finger moves only record positions and invalidate;
 * onDraw then calls the subclass's drawContent, which reads those positions and paints into the
 * active layer. A second finger sets pointerDown, ends any stroke in progress and hands the
 * gesture to transformView. DrawControlListener is told when a touch starts, when drawing finishes
 * and where the finger is. createLayers must run after transformHelper is set, and recycle frees
 * every layer.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.manual.BaseControlView;

import app.face.landmark2.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiMaskControlView extends BaseControlView {
    /**
     * Parallel to layerCanvases: the canvas at each index draws into the bitmap at the same index;
     * both lists are filled by createLayers and emptied by recycle.
     */
    public List<Bitmap> canvasBitmaps = new ArrayList<>();
    public List<Canvas> layerCanvases = new ArrayList<>();
    /**
     * Selects the layer returned by getCanvas and getCanvasBitmap; it is not checked against the
     * list size, so an index past the end makes both return null.
     */
    public int canvasIndex;
    public final int strokeLimit = 50;
    public Paint paint = new Paint();
    public Paint clearPaint = new Paint();
    public Paint radiusPaint = new Paint();
    public Paint cursorPaint = new Paint();

    public interface DrawControlListener {
        void onStart();
        void onTouchDown();
        void onDrawStep();
        void onDrawPoint(boolean down, float[] coords);
        void onFinish();
    }

    public DrawControlListener listener;
    public float radius = EditConst.RESHAPE_FREEZE_DEFAULT;
    public int maskColor = Color.parseColor("#735df0");
    public PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    public PorterDuffXfermode dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

    public Rect viewRect = new Rect();
    public RectF mappedRect = new RectF();

    public float downX, downY;
    /**
     * Latest single-finger position in view coordinates, set on down and on each move; subclasses
     * read it in drawContent as the stroke end point.
     */
    public float lastX6, lastY6;
    /**
     * Touch-down position for isDistantFromLastPoint; set to null once the finger has moved far
     * enough, after which every check passes until the next touchDown.
     */
    public PointF lastPoint = new PointF();
    public boolean touching;
    /**
     * True while a stroke is in progress (set by subclass drawStroke); decides whether onFinish is
     * sent when the gesture ends.
     */
    public boolean drawing;

    public boolean pencil = true;
    public boolean showRadius;


    public BaseMultiMaskControlView(Context context) {
        super(context);
    }

    public BaseMultiMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findTransformView();
    }

    /**
     * Runs on attach: sets viewRect to the scaled image area inside the padding, e.g. padding
     * (20,40) and scaled size 300x400 give (20,40,320,440). The stroke paint takes the current
     * radius, round caps and joins and DST_OVER, so new paint goes beneath pixels already in the
     * layer.
     */
    public final void findTransformView() {
        if (transformView != null) {
            viewRect.set(
                    (int) transformHelper.getPaddingX(),
                    (int) transformHelper.getPaddingY(),
                    (int) (transformHelper.getScaledWidth() + transformHelper.getPaddingX()),
                    (int) (transformHelper.getScaledHeight() + transformHelper.getPaddingY())
            );
        }

        paint.setColor(maskColor);
        paint.setStrokeWidth(radius);
        paint.setXfermode(dstOverMode);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // radiusPaint is rebuilt as a half-transparent white fill for the size circle drawn in
        // dispatchDraw.
        radiusPaint = new Paint();
        radiusPaint.setStrokeWidth(radius);
        radiusPaint.setStyle(Paint.Style.FILL);
        radiusPaint.setAntiAlias(true);
        radiusPaint.setColor(Color.parseColor("#80ffffff"));

        clearPaint.setAlpha(178);

        // Clears the will-not-draw flag so onDraw, and thus drawContent, is called for this view.
        setWillNotDraw(false);
    }

    @Override
    public void recycle() {
        for (Bitmap bitmap : canvasBitmaps) {
            BitmapUtil.recycleBitmap(bitmap);
        }
        canvasBitmaps.clear();
        layerCanvases.clear();
    }

    /**
     * Dead zone around the touch-down point: false while the finger is within 20 px of it or a
     * second finger is down. Example: down at (100,100), a move to (110,105) is about 11 px away
     * and returns false; (120,100) is exactly 20 px, returns true and clears lastPoint. From then
     * on every call returns true at once, even with pointerDown set, until the next touchDown.
     */
    public boolean isDistantFromLastPoint(float x, float y) {
        if (lastPoint == null) {
            return true;
        }

        final float distance = GeometryUtil.distanceBetween(lastPoint, new PointF(x, y));
        if (distance < 20f || pointerDown) {
            return false;
        } else {
            lastPoint = null;
            return true;
        }
    }

    public Canvas getCanvas() {
        return getCanvasAt(canvasIndex);
    }

    public Bitmap getCanvasBitmap() {
        return getBitmapAt(canvasIndex);
    }

    /**
     * Returns null instead of throwing when index is at or past the end, as before createLayers or
     * after recycle.
     */
    public Canvas getCanvasAt(int index) {
        if (layerCanvases.size() <= index) {
            return null;
        }
        return layerCanvases.get(index);
    }

    public Bitmap getBitmapAt(int index) {
        if (canvasBitmaps.size() <= index) {
            return null;
        }
        return canvasBitmaps.get(index);
    }

    public void setDownPoint(float x, float y) {
        downX = x;
        downY = y;
    }

    /**
     * Maps view coordinates into layer-bitmap coordinates in place through the inverse fit matrix
     * and returns the same array; if the fit matrix cannot be inverted, matrix stays identity and
     * the points come back unchanged.
     */
    public float[] mapToBitmap(float[] coords) {
        Matrix matrix = new Matrix();
        Matrix fitMatrix = transformHelper.getFitMatrix();
        fitMatrix.invert(matrix);
        matrix.mapPoints(coords);
        return coords;
    }

    /**
     * Inverse of mapToBitmap: maps in place through the fit matrix and returns the same array.
     */
    public float[] mapToView(float[] coords) {
        Matrix fitMatrix = transformHelper.getFitMatrix();
        fitMatrix.mapPoints(coords);
        return coords;
    }

    @Override
    public boolean touchDown(final MotionEvent event) {
        if (transformView != null) {
            transformView.touchDown(event);
        }

        touching = true;
        pointerDown = false;
        downX = event.getX();
        downY = event.getY();
        lastX6 = event.getX();
        lastY6 = event.getY();
        lastPoint = new PointF(event.getX(), event.getY());

        if (listener != null) {
            listener.onTouchDown();
            postDelayed(() -> {
                if (!pointerDown && touching) {
                    listener.onDrawPoint(true, new float[]{lastX6, lastY6});
                }
            }, 200L);
        }
        invalidate();

        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (pointerDown && transformView != null) {
            transformView.touchMove(event);
            return;
        }

        lastX6 = event.getX();
        lastY6 = event.getY();
        invalidate();
    }

    @Override
    public void pointerDown(MotionEvent event) {
        pointerDown = true;
        if (transformView != null) {
            if (drawing) {
                transformView.touchUp(event);
            } else {
                transformView.pointerDown(event);
            }
        }
        if (listener != null) {
            if (drawing) {
                listener.onFinish();
            }
            listener.onDrawPoint(false, null);
        }
        drawing = false;
        invalidate();
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (transformView != null) {
            transformView.twoPointerMove(event);
            invalidate();
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.pointerUp(event);
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        touching = false;
        if (!pointerDown && drawing && listener != null) { // 处理touchUp时有绘制的情况
            listener.onFinish();
        }
        if (listener != null && !pointerDown) {
            listener.onDrawPoint(false, new float[]{event.getX(), event.getY()});
        }
        if (transformView != null) {
            pointerDown = false;
            transformView.touchUp(event);
        }

        drawing = false;
        invalidate();
    }

    /**
     * recycle runs first, so existing layer content is lost before size fresh transparent bitmaps
     * the size of transformHelper's view are made; with no transformHelper, or size 0, both lists
     * end up empty.
     */
    public void createLayers(int size) {
        recycle();
        for (int i = 0; i < size; i++) {
            if (transformHelper != null) {
                final Bitmap bitmap = Bitmap.createBitmap(transformHelper.viewWidth, transformHelper.viewHeight, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                canvasBitmaps.add(bitmap);
                layerCanvases.add(canvas);
            }
        }
    }

    /**
     * Maps the left-top and right-bottom corners of viewRect through the fit matrix and stores
     * them in mappedRect.
     */
    public void updateMappedRect() {
        float[] points = new float[]{
                viewRect.left,
                viewRect.top,
                viewRect.right,
                viewRect.bottom,
        };
        transformHelper.getFitMatrix().mapPoints(points);
        mappedRect.set(points[0], points[1], points[2], points[3]);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawContent();
    }

    public abstract void drawContent();

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // draw radius
        if (showRadius && !touching) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2 * 1.2f, radiusPaint);
        }
    }

    public void setOnDrawControlListener(DrawControlListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Works on the bitmap returned by scaleBitmapToWidth with width 500, recycled at the end; an
     * invalid result counts as empty. Pixels with alpha above 40 are counted and the scan stops at
     * the 21st: 20 such pixels still count as nearly empty, 21 do not.
     */
    public boolean isNearlyEmpty() {
        Bitmap bitmap = BitmapUtil.scaleBitmapToWidth(getCanvasBitmap(), 500);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return true;
        }

        int count = 0;
        boolean nearlyEmpty = true;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) > 40) {
                if (++count > 20) {
                    nearlyEmpty = false;
                    break;
                }
            }
        }

        BitmapUtil.recycleBitmap(bitmap);
        return nearlyEmpty;
    }

    /**
     * Out-of-range indexes are ignored. The layer is cleared and maskBitmap drawn unscaled at its
     * top-left corner; an invalid maskBitmap leaves the layer empty, and an invalid layer bitmap
     * leaves everything untouched.
     */
    public void replaceLayer(int index, Bitmap maskBitmap) {
        if (index < 0 || index >= canvasBitmaps.size() || index >= layerCanvases.size()) {
            return;
        }
        // clear old
        Bitmap bitmap = canvasBitmaps.get(index);
        if (BitmapUtil.isBitmapValid(bitmap)) {
            bitmap.eraseColor(Color.TRANSPARENT);
            if (BitmapUtil.isBitmapValid(maskBitmap)) {
                layerCanvases.get(index).drawBitmap(maskBitmap, 0, 0, null);
            }
        }
    }

    /**
     * No bounds check; getCanvasAt and getBitmapAt return null for an index past the end.
     */
    public void setCanvasBitmapIndex(int canvasIndex) {
        this.canvasIndex = canvasIndex;
    }

    public void setDrawRadius(boolean showRadius) {
        this.showRadius = showRadius;
        invalidate();
    }

}
