/*
 * Draws corner brackets over a list of rectangles and reports which rectangle a touch lands in.
 * The rectangles arrive as fractions of viewWidth/viewHeight. setRects posts refreshRects, which
 * turns them into rectList in view units. updateTransform builds matrix, and both onDraw and
 * hitTestRect map rectList through it. setViewSize must run before the posted refresh, because
 * rectList uses the size current at that moment.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonMarkView extends View {

    public final static float faceCornerWidth = ScreenUtils.dpToPx(15.0f);
    public final static float faceCornerHeight = ScreenUtils.dpToPx(15.0f);
    public final static float boxCornerWidth = ScreenUtils.dpToPx(48.0f);
    public final static float boxCornerHeight = ScreenUtils.dpToPx(114.0f);

    /**
     * Defaults of 1 keep the division in updateTransform finite before setViewSize is called.
     */
    public int viewWidth = 1;
    public int viewHeight = 1;
    public final Matrix matrix = new Matrix();

    public RectF[] rects;// 原始矩形框（相对视图尺寸的比例坐标）
    public final RectF mappedRect = new RectF();
    public final Paint paint = new Paint();
    public final float strokeWidth = ScreenUtils.dpToPx(4.0f);
    public final RectF topLeftCorner = new RectF();
    public final RectF topRightCorner = new RectF();
    public final RectF bottomRightCorner = new RectF();
    public final RectF bottomLeftCorner = new RectF();
    public boolean faceMode;
    public final List<RectF> rectList = new ArrayList<>(5);
    /**
     * -1 leaves every bracket white. Otherwise it is an index into rectList.
     */
    public int selectedIndex = -1;
    public boolean detached;
    public RectSelectListener rectSelectListener;
    public boolean dispatchDown = false;

    public PersonMarkView(Context context) {
        super(context);
        initPaint();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final OnTouchListener onTouchListener = this::handleTouch;

    /**
     * Lets the touch through when there is nothing to select or when more than one pointer is
     * down. On down it hit-tests, which may notify the listener. With dispatchDown, a miss returns
     * false so the gesture goes to views below. Without it, every single-pointer event is
     * consumed.
     */
    private boolean handleTouch(View v, MotionEvent e) {
        if (rects == null || rects.length == 0 || rectSelectListener == null) {
            return false;
        }
        if (e.getPointerCount() >= 2) {
            return false;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean bool = hitTestRect(e.getX(), e.getY());
            if (dispatchDown)
                return bool;
        }
        return true;
    }

    private void refreshRects() {
        updateRects();
        invalidate();
    }

    /**
     * Multiplies each fraction by the view size. Example: (0.1, 0.2, 0.5, 0.6) with a 1000x800
     * view gives (100, 160, 500, 480). It leaves rectList empty while detached.
     */
    public final void updateRects() {
        rectList.clear();
        if (rects == null || rects.length == 0 || detached) {
            return;
        }
        int w = viewWidth;
        int h = viewHeight;
        for (RectF rect : rects) {
            rectList.add(new RectF(rect.left * w, rect.top * h, rect.right * w, rect.bottom * h));
        }
    }

    /**
     * Turns raw screen coordinates into view-local ones by subtracting this view's on-screen
     * position.
     */
    public boolean checkTouchOnScreen(float x, float y) {
        int[] location = {0, 0};
        this.getLocationOnScreen(location);
        return hitTestRect(x - location[0], y - location[1]);
    }

    /**
     * Tests each rectangle in rectList order with matrix applied, edges inclusive. The first match
     * wins, so with overlapping rectangles the earlier index is picked and reported to the
     * listener. Before the posted refresh runs, rectList may still be empty even though rects is
     * set.
     */
    public boolean hitTestRect(float x, float y) {
        if (rects == null || rects.length == 0) {
            return false;
        }

        for (int i = 0; i < rectList.size(); i++) {
            mappedRect.set(rectList.get(i).left, rectList.get(i).top, rectList.get(i).right, rectList.get(i).bottom);
            matrix.mapRect(mappedRect);
            if (mappedRect.left <= x
                    && mappedRect.right >= x
                    && mappedRect.top <= y
                    && mappedRect.bottom >= y) {
                if (rectSelectListener != null) {
                    rectSelectListener.onRectSelected(i);
                }
                return true;
            }
        }
        return false;
    }

    public final void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        setOnTouchListener(onTouchListener);
    }

    /**
     * 返回各标记框在屏幕坐标中的矩形
     */
    public List<RectF> getFormatRects() {
        if (rectList == null || rectList.isEmpty()) {
            return new ArrayList<>(0);
        }

        int[] location = new int[2];
        getLocationOnScreen(location);
        List<RectF> list = new ArrayList<>(rectList.size());
        // Maps each rectList value through the transform matrix, then adds the view's screen
        // offset.
        for (RectF r : rectList) {
            RectF rectF = new RectF(r);
            matrix.mapRect(rectF);
            // Width and height are taken before left and top are shifted, so right and bottom are
            // rebuilt at the same size.
            float w = rectF.width();
            float h = rectF.height();
            rectF.left = rectF.left + location[0];
            rectF.top = rectF.top + location[1];
            rectF.right = w + rectF.left;
            rectF.bottom = h + rectF.top;
            rectF.left = rectF.left + 0;
            rectF.top = rectF.top + 0;
            rectF.right = rectF.right - 0;
            rectF.bottom = rectF.bottom - 0;
            list.add(rectF);
        }
        return list;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public Size getViewSize() {
        return new Size(viewWidth, viewHeight);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * The matrix first scales view units onto dispRect's size, then moves them to dispRect's
     * origin, then applies editMatrix. Example: viewWidth 1000 and a 500-wide dispRect at left 20
     * send x = 100 to 70, before editMatrix. A null editMatrix resets to identity and ignores
     * dispRect.
     */
    public void updateTransform(Matrix editMatrix, RectF dispRect) {
        if (editMatrix == null) {
            matrix.reset();
        } else {
            float scaleX = dispRect.width() / viewWidth;
            float scaleY = dispRect.height() / viewHeight;
            matrix.reset();
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(dispRect.left, dispRect.top);
            matrix.postConcat(editMatrix);
        }
        invalidate();
    }

    /**
     * Does not rebuild rectList. Rectangles already converted keep the old size until the next
     * updateRects.
     */
    public void setViewSize(int width, int height) {
        viewHeight = height;
        viewWidth = width;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(rectList == null){
            return;
        }
        // Each bracket arm grows with the on-screen zoom, capped at 2.5x. It is then limited so
        // opposite corners on a side leave at least centerSideSize between them.
        for (int i = 0; i < rectList.size(); i++) {
            mappedRect.set(rectList.get(i));
            matrix.mapRect(mappedRect);
            float scale = Math.abs(mappedRect.width() / rectList.get(i).width());
            scale = Math.min(scale, 2.5f);
            float rectWidth = mappedRect.width();
            float rectHeight = mappedRect.height();
            float centerSideSize = ScreenUtils.dpToPx(faceMode ? 5.0f : 15.0f);
            float bitmapWidth = scale * (faceMode ? faceCornerWidth : boxCornerWidth);
            float bitmapHeight = scale * (faceMode ? faceCornerHeight : boxCornerHeight);
            // Example with scale 1 and a 20dp-wide face box: (20 - 5) / 2 = 7.5dp, which is below
            // 15dp. Making the arms square then sets both width and height to 7.5dp.
            if (faceMode) {
                bitmapWidth = Math.min(bitmapWidth, (rectWidth - centerSideSize) / 2);
                bitmapHeight = Math.min(bitmapHeight, (rectHeight - centerSideSize) / 2);
                // 人脸模式下，保证四个角长度一致
                bitmapWidth = Math.min(bitmapWidth, bitmapHeight);
                bitmapHeight = Math.min(bitmapWidth, bitmapHeight);
            } else {
                // The abs calls keep the limits positive when the box is narrower than
                // centerSideSize, or mirrored by the matrix.
                bitmapWidth = Math.min(bitmapWidth, Math.abs((rectWidth - centerSideSize) / 2));
                bitmapHeight = Math.min(bitmapHeight, Math.abs((rectHeight - centerSideSize) / 2));
                // 保持角标的长宽比例
                float cornerWidth = bitmapWidth;
                bitmapWidth = Math.min(bitmapWidth, Math.abs(bitmapHeight * (boxCornerWidth / boxCornerHeight)));
                bitmapHeight = Math.min(Math.abs(cornerWidth * (boxCornerHeight / boxCornerWidth)), bitmapHeight);
            }

            topLeftCorner.set(mappedRect.left, mappedRect.top, mappedRect.left + bitmapWidth, mappedRect.top + bitmapHeight);
            topRightCorner.set(mappedRect.right - bitmapWidth, mappedRect.top, mappedRect.right, mappedRect.top + bitmapHeight);
            bottomRightCorner.set(mappedRect.right - bitmapWidth, mappedRect.bottom - bitmapHeight, mappedRect.right, mappedRect.bottom);
            bottomLeftCorner.set(mappedRect.left, mappedRect.bottom - bitmapHeight, mappedRect.left + bitmapWidth, mappedRect.bottom);

            Log.e("jdoe", "onDraw: bitmapWidth = " + bitmapWidth + ", bitmapHeight = " + bitmapHeight);
            if (selectedIndex == i) {
                paint.setColor(Color.parseColor("#ffbe83"));
            } else {
                paint.setColor(Color.parseColor("#ffffff"));
            }
            // Each arm that meets at a corner is extended outward by half the stroke width, so the
            // two thick strokes close the corner with no notch.
            canvas.drawLine(topLeftCorner.left - strokeWidth / 2, topLeftCorner.top, topLeftCorner.right, topLeftCorner.top, paint);
            canvas.drawLine(topLeftCorner.left, topLeftCorner.top - strokeWidth / 2, topLeftCorner.left, topLeftCorner.bottom, paint);

            canvas.drawLine(topRightCorner.left, topRightCorner.top, topRightCorner.right + strokeWidth / 2, topRightCorner.top, paint);
            canvas.drawLine(topRightCorner.right, topRightCorner.top - strokeWidth / 2, topRightCorner.right, topRightCorner.bottom, paint);

            canvas.drawLine(bottomRightCorner.left, bottomRightCorner.bottom, bottomRightCorner.right + strokeWidth / 2, bottomRightCorner.bottom, paint);
            canvas.drawLine(bottomRightCorner.right, bottomRightCorner.top, bottomRightCorner.right, bottomRightCorner.bottom + strokeWidth / 2, paint);

            canvas.drawLine(bottomLeftCorner.left - strokeWidth / 2, bottomLeftCorner.bottom, bottomLeftCorner.right, bottomLeftCorner.bottom, paint);
            canvas.drawLine(bottomLeftCorner.left, bottomLeftCorner.top, bottomLeftCorner.left, bottomLeftCorner.bottom + strokeWidth / 2, paint);
        }
    }

    public void setDispatchDown(boolean dispatchDown) {
        this.dispatchDown = dispatchDown;
    }

    public void setFace(boolean faceMode) {
        this.faceMode = faceMode;
    }

    public void setRectSelectListener(RectSelectListener rectSelectListener) {
        this.rectSelectListener = rectSelectListener;
    }

    /**
     * post defers rebuilding rectList and redrawing to a later pass on the view's message queue.
     * rectList is not changed during this call.
     */
    public void setRects(RectF[] rects) {
        this.rects = rects;
        post(this::refreshRects);
    }

    /**
     * Skips the redraw when the index is unchanged.
     */
    public void setSelectRect(int index) {
        if (selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        invalidate();
    }

    public interface RectSelectListener {
        void onRectSelected(int index);
    }

}
