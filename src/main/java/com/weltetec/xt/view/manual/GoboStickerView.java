/*
 * Overlays an editable quadrilateral on the content shown by transformView and lets the user move,
 * scale, rotate and deselect it by touch. Its four corners live in gboVerts, in content space
 * offset by the content origin. They are mapped through the content matrix only for drawing and
 * hit tests. On touch down, the gesture state chooses a mode from how close the finger is to the
 * corner handles. Drags then either scale and rotate about the center from the corner-3 handle, or
 * move and pinch the whole quad, with the center kept inside the content. The listener hears
 * onTransformed on each change, onEditEnd after a changed gesture, and onTap for a tap on the
 * close handle.
 */
package com.weltetec.xt.view.manual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import app.util.GeometryUtil;
import com.weltetec.xt.util.HitTestUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.view.StickerTouchHandler;

public class GoboStickerView extends BaseControlView {
    /**
     * The quad is drawn, and transforms apply, only while this is true.
     */
    private boolean selected = false;
    /**
     * Content width and height captured by resetGobo; setGoboVerts does not update it.
     */
    private int[] gboSize = new int[2];
    /**
     * Eight floats holding x,y for corners 0 (top-left), 1 (top-right), 2 (bottom-left) and 3
     * (bottom-right), as the diagram below shows.
     */
    private float[] gboVerts = new float[8];

    private StickerListener listener;

    private Bitmap closeBitmap;
    private Bitmap rotateBitmap;

    private Paint strokePaint;
    private Paint shadowPaint;

    private final Path path = new Path();
    /**
     * Dash pattern of 10dp drawn and 5dp gap, shared by the stroke and shadow paints.
     */
    private final PathEffect dashEffect = new DashPathEffect(new float[]{ScreenUtils.dpToPx(10f), ScreenUtils.dpToPx(5f)}, 0);
    private final StickerTouchHandler touchHandler = new StickerTouchHandler(getContext(), new StickerTouchHandler.TouchGestureListener() {
        // 0 means move or pinch, 1 means a single-finger drag of the corner-3 handle, and 2 means
        // the press began on the close handle at corner 0.
        private int mode = 0;
        private final Matrix matrix = new Matrix();
        // Selection state as it was at the last down. shouldHandle answers from it, so a tap that
        // selects the quad does not change the current gesture's answer.
        private boolean startSelected = selected;
        private boolean changed = false;

        @Override
        public void onDown(float x, float y) {
            startSelected = selected;
            changed = false;

            // Hit tests run in view space, so a copy of the corners is mapped through the content
            // matrix. The corner-3 handle is checked first and wins when both handles lie within
            // 20dp.
            float[] verts = gboVerts.clone();
            transformView.getContentMatrix().mapPoints(verts);
            mode = 0;
            if (selected) {
                if (GeometryUtil.distance(x, y, verts[6], verts[7]) < ScreenUtils.dpToPx(20f)) {
                    // zoom rotate
                    mode = 1;
                } else if (GeometryUtil.distance(x, y, verts[0], verts[1]) < ScreenUtils.dpToPx(20f)) {
                    // close button
                    mode = 2;
                }
            }
        }

        @Override
        public void onTransform(float dx, float dy, float scale, float dRotate) {
            if (!selected) {
                return;
            }
            // Screen deltas become content units; for example, a 30px drag at content scale 2
            // moves the quad 15 units.
            dx /= transformView.getContentScale();
            dy /= transformView.getContentScale();

            if (mode == 1 && touchHandler.getPointerCount() == 1) {
                // single point zoom rotate
                applyScaleRotate(dx, dy);
            } else {
                // translate and multiple points zoom rotate
                float cX = (gboVerts[0] + gboVerts[6]) / 2;
                // The center is the midpoint of the 0–3 diagonal.
                float cY = (gboVerts[1] + gboVerts[7]) / 2;
                float x = transformView.getContentX();
                float y = transformView.getContentY();
                float w = transformView.getContentWidth();
                float h = transformView.getContentHeight();

                // Limits the move so the center stays within the content rectangle; with x=0,
                // w=100 and cX=90, dx is clamped to [-90, 10].
                dx = GeometryUtil.clamp(dx, x - cX, x + w - cX);
                dy = GeometryUtil.clamp(dy, y - cY, y + h - cY);
                // Shrinking stops once the diagonal is under 20 content units, and growing stops
                // once the diagonal exceeds five times the larger content side, for example 500
                // for 100×100 content.
                float size = GeometryUtil.distance(gboVerts[0], gboVerts[1], gboVerts[6], gboVerts[7]);
                if (scale < 1f && size < 20f || (scale > 1f && size / Math.max(w, h) > 5f)) {
                    scale = 1f;
                }
                matrix.reset();
                // Scale and rotation pivot on the current center, and the translation is applied
                // last so it is neither scaled nor rotated.
                matrix.postScale(scale, scale, cX, cY);
                matrix.postRotate((float) Math.toDegrees(dRotate), cX, cY);
                matrix.postTranslate(dx, dy);
                // Rewrites the stored corners in place.
                matrix.mapPoints(gboVerts);
                invalidate();

                changed = true;
                if (listener != null) listener.onTransformed();
            }
        }

        @Override
        public boolean shouldHandle(MotionEvent event) {
            return startSelected;
        }

        @Override
        public void onSingleTap(float x, float y) {
            // The unused mapped copy is still needed for the quad hit test below.
            float[] verts = gboVerts.clone();
            transformView.getContentMatrix().mapPoints(verts);
            if (selected) {
                // The mode comes from this tap's own down event. A tap on the close handle only
                // notifies the listener, while any other tap deselects the quad, including one
                // inside it.
                if (mode == 2) {
                    // tap on the close button
                    if (listener != null) listener.onTap();
                } else {
                    selected = false;
                    invalidate();
                }
            } else {
                // An unselected quad becomes selected only when the tap lands inside its mapped
                // corners.
                if (HitTestUtils.isPointInQuad(x, y, verts)) {
                    selected = true;
                    invalidate();
                }
            }
        }

        @Override
        public void onPointerCountChanged(int count) {
            // When a second finger joins a handle drag, later updates switch to the two-finger
            // pinch path.
            if (mode == 1 && count != 1) {
                mode = 0;
            }
        }

        @Override
        public void onUp(float x, float y) {
            // Reported only when this gesture actually transformed the quad.
            if (changed && listener != null) listener.onEditEnd();
        }

        // Treats the drag as moving corner 3 to p1. Scale is the ratio of the new to the old
        // distance from the center, and rotation is the change in angle. For example, with center
        // (0,0), corner (10,10) and a drag of (10,10), p1 is (20,20), so scale is 2 and rotation
        // is 0. There is no translation and no growth cap here.
        private void applyScaleRotate(float dx, float dy) {
            // gbo verts:
            // 0---1
            // |   |
            // 2---3

            float cX = (gboVerts[0] + gboVerts[6]) / 2;
            float cY = (gboVerts[1] + gboVerts[7]) / 2;
            float pX = gboVerts[6];
            float pY = gboVerts[7];
            float p1X = pX + dx;
            float p1Y = pY + dy;

            float size = GeometryUtil.distance(cX, cY, pX, pY);
            float scale = GeometryUtil.distance(cX, cY, p1X, p1Y) / size;
            // Uses the same 20-unit shrink floor as the pinch path.
            if (scale < 1f && GeometryUtil.distance(gboVerts[0], gboVerts[1], gboVerts[6], gboVerts[7]) < 20f) {
                scale = 1f;
            }
            float rad = GeometryUtil.angle(cX, cY, pX, pY);
            float rad1 = GeometryUtil.angle(cX, cY, p1X, p1Y);
            float dRotate = rad1 - rad;
            matrix.reset();
            matrix.postScale(scale, scale, cX, cY);
            matrix.postRotate((float) Math.toDegrees(dRotate), cX, cY);
            matrix.mapPoints(gboVerts);
            invalidate();

            changed = true;
            if (listener != null) listener.onTransformed();
        }
    });

    public interface StickerListener {
        void onTap();

        void onEditEnd();

        void onTransformed();
    }

    public GoboStickerView(Context context) {
        super(context);
    }

    /**
     * The path visits corners 0, 1, 3, 2, so it traces the perimeter instead of crossing the
     * diagonals. Both paints are created lazily on the first draw.
     */
    private void drawOutline(Canvas canvas, float[] verts) {
        path.reset();
        path.moveTo(verts[0], verts[1]);
        path.lineTo(verts[2], verts[3]);
        path.lineTo(verts[6], verts[7]);
        path.lineTo(verts[4], verts[5]);
        path.close();
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(ScreenUtils.dpToPx(2f));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setPathEffect(dashEffect);
        }
        if (shadowPaint == null) {
            // The shadow copies the stroke's width, style and dash, then adds a blur. It is drawn
            // first so the white stroke sits on top.
            shadowPaint = new Paint(strokePaint);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setPathEffect(dashEffect);
            shadowPaint.setMaskFilter(new BlurMaskFilter(3.f, BlurMaskFilter.Blur.NORMAL));
            shadowPaint.setColor(Color.parseColor("#80000000"));
        }
        canvas.drawPath(path, shadowPaint);
        canvas.drawPath(path, strokePaint);
    }

    private void drawControls(Canvas canvas, float[] verts) {
        // Both bitmaps are decoded together on the first draw, so checking only the close bitmap
        // is enough.
        if (closeBitmap == null) {
            closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_close);
            rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_roatate);
        }
        // The handles are centered on corners 0 and 3, the same points onDown tests against.
        canvas.drawBitmap(
                closeBitmap,
                verts[0] - closeBitmap.getWidth() / 2f,
                verts[1] - closeBitmap.getHeight() / 2f,
                null
        );
        canvas.drawBitmap(
                rotateBitmap,
                verts[6] - rotateBitmap.getWidth() / 2f,
                verts[7] - rotateBitmap.getHeight() / 2f,
                null
        );
    }

    /**
     * Places a square whose side is 80% of the smaller content side, centered on the content. For
     * example, w=1000 and h=500 give a side of 400 and corners from (300,50) to (700,450), plus
     * the content origin.
     */
    public void resetGobo() {
        int w = transformView.getContentWidth();
        int h = transformView.getContentHeight();
        float size = Math.min(w, h) * 0.8f;
        float radius = size / 2;
        float cX = w / 2f + transformView.getContentX();
        float cY = h / 2f + transformView.getContentY();
        gboSize = new int[]{w, h};
        gboVerts = new float[8];
        gboVerts[0] = cX - radius;
        gboVerts[1] = cY - radius;
        gboVerts[2] = cX + radius;
        gboVerts[3] = cY - radius;
        gboVerts[4] = cX - radius;
        gboVerts[5] = cY + radius;
        gboVerts[6] = cX + radius;
        gboVerts[7] = cY + radius;
        invalidate();
    }

    /**
     * Returns a copy, so callers cannot change the stored size.
     */
    public int[] getGoboSize() {
        return gboSize.clone();
    }

    /**
     * Returns corners relative to the content origin, the inverse of setGoboVerts while the origin
     * stays the same.
     */
    public float[] getGoboVerts() {
        float x = transformView.getContentX();
        float y = transformView.getContentY();
        float[] verts = new float[8];
        verts[0] = gboVerts[0] - x;
        verts[1] = gboVerts[1] - y;
        verts[2] = gboVerts[2] - x;
        verts[3] = gboVerts[3] - y;
        verts[4] = gboVerts[4] - x;
        verts[5] = gboVerts[5] - y;
        verts[6] = gboVerts[6] - x;
        verts[7] = gboVerts[7] - y;
        return verts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is clipped to the visible content, so handles past its edge are cut off.
        if (selected) {
            float[] verts = gboVerts.clone();
            transformView.getContentMatrix().mapPoints(verts);
            RectF crop = transformView.getVisibleRect();
            canvas.save();
            canvas.clipRect(crop);
            drawOutline(canvas, verts);
            drawControls(canvas, verts);
            canvas.restore();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture handler gets the first chance at each event; the base view handles only what
        // it declines.
        return touchHandler.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setGoboSelected(boolean enable) {
        this.selected = enable;
        invalidate();
    }

    /**
     * Expects eight content-relative floats and builds a new array, so later changes to the
     * caller's array have no effect here.
     */
    public void setGoboVerts(float[] verts) {
        float x = transformView.getContentX();
        float y = transformView.getContentY();
        this.gboVerts = new float[]{
                verts[0] + x,
                verts[1] + y,
                verts[2] + x,
                verts[3] + y,
                verts[4] + x,
                verts[5] + y,
                verts[6] + x,
                verts[7] + y
        };
        invalidate();
    }

    public void setOnStickerListener(StickerListener listener) {
        this.listener = listener;
    }
}
