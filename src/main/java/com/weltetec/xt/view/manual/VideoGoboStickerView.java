/*
 * Draws and edits a four-corner mask over video content. The corners are kept in content
 * coordinates and are mapped through the inherited transformHelper's matrix whenever they are
 * drawn or hit-tested. Touches go to a StickerTouchHandler whose listener picks a handle in
 * onDown, changes the corners in onMove, and reports progress to the StickerListener. The selected
 * and enabled flags control both whether the outline is drawn and whether gestures are acted on.
 * getGoboVerts and setGoboVerts convert between the internal coordinates and coordinates relative
 * to the content origin.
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

import app.util.GeometryUtil;
import com.weltetec.xt.util.HitTestUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.view.StickerTouchHandler;

public class VideoGoboStickerView extends BaseControlView {
    /**
     * The dash pattern is 10dp drawn and 5dp skipped, and both the stroke paint and the shadow
     * paint use it.
     */
    private final PathEffect dashEffect = new DashPathEffect(new float[]{
            ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(5)
    }, 0);
    private final StickerTouchHandler gestureHelper = new StickerTouchHandler(getContext(),
            new StickerTouchHandler.TouchGestureListener() {
        private final Matrix matrix = new Matrix();
        // This is recomputed on every onDown, so only the value from the latest gesture matters.
        private boolean active = selected;
        private boolean transformed;
        private int handle = 0; // 0: translate, 1: transform, 2: dismiss

        // Scales and rotates about the midpoint of corners 0 and 3 so that corner 3 follows the
        // drag. The scale is the new distance from the centre divided by the old one, and the
        // rotation is the change in angle. For example, with the centre at (0,0), a corner at
        // (10,0) and a drag of (10,0), the scale is 20/10 = 2 and the angle is unchanged.
        private void scaleAndRotate(float dx, float dy) {
            float cx = (goboVerts[0] + goboVerts[6]) / 2;
            float cy = (goboVerts[1] + goboVerts[7]) / 2;
            float x = goboVerts[6];
            float y = goboVerts[7];
            float x2 = x + dx;
            float y2 = y + dy;

            float r = GeometryUtil.distance(cx, cy, x, y);
            float r2 = GeometryUtil.distance(cx, cy, x2, y2);
            float s = r2 / r;
            // Shrinking stops once the diagonal is under 20 content units, though growing is still
            // allowed.
            if (s < 1 && GeometryUtil.distance(goboVerts[0], goboVerts[1], goboVerts[6], goboVerts[7]) < 20) {
                s = 1;
            }

            // The difference is converted from radians with Math.toDegrees, as postRotate expects
            // degrees.
            float c = GeometryUtil.angle(cx, cy, x, y);
            float c2 = GeometryUtil.angle(cx, cy, x2, y2);
            float degree = c2 - c;

            matrix.reset();
            matrix.postScale(s, s, cx, cy);
            matrix.postRotate((float) Math.toDegrees(degree), cx, cy);
            // Transforms all four corners in place, still in content coordinates.
            matrix.mapPoints(goboVerts);
            invalidate();
            transformed = true;
            if (stickerListener != null) {
                stickerListener.onTransformed();
            }
        }

        @Override
        public void onDown(float x, float y) {
            active = selected && enabled;
            transformed = false;

            // Works on a copy so that mapping to view coordinates leaves the stored corners
            // untouched.
            float[] verts = goboVerts.clone();
            transformHelper.getTransformMatrix().mapPoints(verts);
            handle = 0;
            if (active) {
                // Each handle has a 20dp touch radius. Corner 3 is tested first, so the transform
                // handle wins when both corners are within reach.
                if (GeometryUtil.distance(x, y, verts[6], verts[7]) < ScreenUtils.dpToPx(20)) {
                    handle = 1;
                } else if (GeometryUtil.distance(x, y, verts[0], verts[1]) < ScreenUtils.dpToPx(20)) {
                    handle = 2;
                }
            }
        }

        @Override
        public void onMove(float dx, float dy, float scale, float rotation) {
            if (!active) return;
            // Converts the view-space drag into content units; at a scale of 2, a 10px drag moves
            // the corners 5 units.
            float cdx = dx / transformHelper.getScale();
            float cdy = dy / transformHelper.getScale();

            // A one-finger drag on the transform handle scales and rotates. With more pointers the
            // code falls through to the pinch path.
            if (handle == 1 && gestureHelper.getPointerCount() == 1) {
                scaleAndRotate(cdx, cdy);
                return;
            }

            // The diagonal midpoint is both the pivot for pinching and the point kept inside the
            // content. With x=0, w=100 and cx=90, cdx is limited to the range -90 to 10.
            float cx = (goboVerts[0] + goboVerts[6]) / 2;
            float cy = (goboVerts[1] + goboVerts[7]) / 2;
            float x = transformHelper.getContentX();
            float y = transformHelper.getContentY();
            float w = transformHelper.getContentWidth();
            float h = transformHelper.getContentHeight();
            // 平移时将跟随范围限制在编辑区域内
            cdx = GeometryUtil.clamp(cdx, x - cx, x + w - cx);
            cdy = GeometryUtil.clamp(cdy, y - cy, y + h - cy);

            float d = GeometryUtil.distance(goboVerts[0], goboVerts[1], goboVerts[6], goboVerts[7]);
            // Pinch scaling is ignored when shrinking with a diagonal under 20, or when growing
            // with a diagonal over five times the longer content side (over 1000 for 200x100).
            if ((scale < 1 && d < 20) || (scale > 1 && d / Math.max(w, h) > 5)) {
                scale = 1;
            }

            // The corners are scaled and rotated about the old centre first and only then
            // translated, so the pivot does not move with the drag.
            matrix.reset();
            matrix.postScale(scale, scale, cx, cy);
            matrix.postRotate((float) Math.toDegrees(rotation), cx, cy);
            matrix.postTranslate(cdx, cdy);
            matrix.mapPoints(goboVerts);
            invalidate();
            // This lets onUp tell a drag from a plain press.
            transformed = true;
            if (stickerListener != null) {
                stickerListener.onTransformed();
            }
        }

        @Override
        public void onTap(float x, float y) {
            // Uses the handle chosen by the preceding onDown. While the mask is selected, a tap on
            // the close corner calls onCloseTapped, and any other tap, even one inside the mask,
            // deselects it. While it is unselected, only a tap inside the mapped quad selects it.
            if (!enabled) return;
            float[] verts = goboVerts.clone();
            transformHelper.getTransformMatrix().mapPoints(verts);
            if (selected) {
                if (handle == 2) {
                    if (stickerListener != null) {
                        stickerListener.onCloseTapped();
                    }
                } else {
                    selected = false;
                    invalidate();
                }
            } else {
                if (HitTestUtils.isPointInside(x, y, verts)) {
                    selected = true;
                    invalidate();
                }
            }
        }

        @Override
        public void onPointerCountChanged(int actionPtrCount) {
            // A second finger on the transform handle switches it to plain translate. The handle
            // is not restored when the count drops back to one.
            if (handle != 1 || actionPtrCount == 1) return;
            handle = 0;
        }

        @Override
        public void onUp(float x, float y) {
            // onTransformEnded fires only when the gesture began active and moved at least once.
            if (!active) return;
            if (transformed) {
                if (stickerListener != null) {
                    stickerListener.onTransformEnded();
                }
            }
        }

        @Override
        public boolean canHandle(MotionEvent event) {
            // Returns the flag set in the latest onDown, which is true only while the mask is
            // selected and enabled.
            return active;
        }

    });

    private StickerListener stickerListener;

    private int[] goboSize = new int[2]; // 内容区域的宽高
    /**
     * Stored as x,y pairs in the order top-left, top-right, bottom-left, bottom-right, as
     * resetGoboVerts lays them out. Indices 0/1 and 6/7 are therefore opposite corners.
     */
    private float[] goboVerts = new float[8]; // 蒙版四个顶点的坐标
    private Paint strokePaint;
    private Paint shadowPaint;
    private final Path outlinePath = new Path();
    private Bitmap closeBitmap;
    private Bitmap rotateBitmap;

    private boolean selected = false;
    private boolean enabled = true;

    public VideoGoboStickerView(Context context) {
        super(context);
    }

    /**
     * 重置蒙版至和画面内容一致的宽高，并采用画面内容中心的80%区域
     */
    public void resetGoboVerts() {
        // For 1000x500 content at (0,0), r is 200, which gives a 400-unit square centred on
        // (500,250).
        int w = transformHelper.getContentWidth();
        int h = transformHelper.getContentHeight();
        float r = Math.min(w, h) * 0.8f / 2;
        float cx = w / 2.0f + transformHelper.getContentX();
        float cy = h / 2.0f + transformHelper.getContentY();
        // Records the content size at reset time and does not follow later content changes.
        goboSize = new int[]{w, h};
        goboVerts = new float[]{
                cx - r, cy - r,
                cx + r, cy - r,
                cx - r, cy + r,
                cx + r, cy + r,
        };
        invalidate();
    }

    public int[] getGoboSize() {
        // Returns a copy so callers cannot change the stored size.
        return goboSize.clone();
    }

    public float[] getGoboVerts() {
        // The inverse of setGoboVerts, so passing the result back to setGoboVerts restores the
        // same corners.
        float x = transformHelper.getContentX();
        float y = transformHelper.getContentY();
        float[] ds = new float[8]; // 返回相对内容区域原点的顶点数据
        ds[0] = goboVerts[0] - x;
        ds[1] = goboVerts[1] - y;
        ds[2] = goboVerts[2] - x;
        ds[3] = goboVerts[3] - y;
        ds[4] = goboVerts[4] - x;
        ds[5] = goboVerts[5] - y;
        ds[6] = goboVerts[6] - x;
        ds[7] = goboVerts[7] - y;
        return ds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!selected || !enabled) return;
        float[] verts = goboVerts.clone();
        transformHelper.getTransformMatrix().mapPoints(verts); // 将顶点映射到视图坐标
        RectF rect = transformHelper.getVisibleRect(); // 仅在可见区域内绘制
        canvas.save();
        canvas.clipRect(rect);
        drawOutline(canvas, verts);
        drawHandles(canvas, verts);
        canvas.restore();
    }

    private void drawHandles(Canvas canvas, float[] verts) {
        // Both bitmaps are decoded together on the first draw, so checking only the close bitmap
        // is enough.
        if (closeBitmap == null) {
            closeBitmap = BitmapFactory.decodeResource(getResources(),
                    com.cherisher.face.beauty.editor.R.drawable.adjust_btn_close);
            rotateBitmap = BitmapFactory.decodeResource(getResources(),
                    com.cherisher.face.beauty.editor.R.drawable.adjust_btn_roatate);
        }
        // The icons are centred on corners 0 and 3, matching the hit areas tested in onDown.
        canvas.drawBitmap(closeBitmap, verts[0] - closeBitmap.getWidth() / 2.0f,
                verts[1] - closeBitmap.getHeight() / 2.0f, null);
        canvas.drawBitmap(rotateBitmap, verts[6] - rotateBitmap.getWidth() / 2.0f,
                verts[7] - rotateBitmap.getHeight() / 2.0f, null);
    }

    private void drawOutline(Canvas canvas, float[] verts) {
        outlinePath.reset();
        // The path visits corners 0, 1, 3, 2 to trace the perimeter rather than crossing a
        // diagonal.
        outlinePath.moveTo(verts[0], verts[1]);
        outlinePath.lineTo(verts[2], verts[3]);
        outlinePath.lineTo(verts[6], verts[7]);
        outlinePath.lineTo(verts[4], verts[5]);
        outlinePath.close();
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(ScreenUtils.dpToPx(2));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setPathEffect(dashEffect);
        }
        if (shadowPaint == null) {
            // The shadow copies the stroke and becomes blurred, semi-transparent black. It is
            // drawn first so the white dashes sit on top of it.
            shadowPaint = new Paint(strokePaint);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setPathEffect(dashEffect);
            shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
            shadowPaint.setColor(Color.parseColor("#80000000"));
        }
        canvas.drawPath(outlinePath, shadowPaint);
        canvas.drawPath(outlinePath, strokePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the default handling when the gesture handler does not consume the event.
        return gestureHelper.handleTouch(event) || super.onTouchEvent(event);
    }

    public void setGoboSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void setGoboEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidate();
        }
    }

    /**
     * update with new verts
     */
    public void setGoboVerts(float[] verts) {
        // Expects at least eight values relative to the content origin; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        float x = transformHelper.getContentX();
        float y = transformHelper.getContentY();
        goboVerts = new float[]{
                verts[0] + x, verts[1] + y,
                verts[2] + x, verts[3] + y,
                verts[4] + x, verts[5] + y,
                verts[6] + x, verts[7] + y,
        };
        invalidate();
    }

    public void setOnStickerListener(StickerListener l) {
        this.stickerListener = l;
    }

    /**
     * onTransformed fires on every move step, onTransformEnded fires on release after a move, and
     * onCloseTapped fires on a tap on the close corner.
     */
    public interface StickerListener {
        void onTransformed();

        void onTransformEnded();

        void onCloseTapped();
    }
}
