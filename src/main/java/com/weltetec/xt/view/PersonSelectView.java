/*
 * Draws a dimming mask over an image with one framed region per person, lets the user pick one by
 * touch, and forwards every other touch to a listener. setRects turns normalized rects into
 * frame-local layout rects via computeRects, which sizes top and bottom frame bitmaps to each
 * rect's width. onDraw and selectAt both map those layout rects through offsetByFrame and then
 * transformMatrix, so drawing and hit testing share one coordinate path. The eight frame bitmaps
 * must be set before setRects, and they are recycled when the view leaves the window.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 人物选择的遮罩，包含多个rect，点击时依次遍历，
 * 将返回所在的rect，并隐藏
 */
@SuppressLint("ViewConstructor")
public class PersonSelectView extends HighlightView {
    /**
     * Set once a down event lands inside a region; while true, onTouchEvent stops forwarding
     * events to dispatchTouch.
     */
    public boolean downInRect;

    /**
     * One rect per entry of rects, in pixels relative to frameRect's top-left corner, spanning
     * from the top frame piece to the bottom one; rebuilt by computeRects.
     */
    public List<RectF> rectList = new ArrayList<>();

    /**
     * Picks the "On" bitmap set when true and the "Off" set when false, and switches the spacing
     * and shrink rules in computeRects and onDraw.
     */
    public boolean faceType;

    /**
     * Scratch rects reused by computeRects and onDraw for the top and bottom frame pieces, so no
     * RectF is allocated per region per frame.
     */
    public RectF topRect = new RectF();
    public RectF bottomRect = new RectF();

    /**
     * The "selected" variants are used for the region at selectedIndex and the plain ones for
     * every other region.
     */
    public Bitmap selectedTopOn;
    public Bitmap selectedBottomOn;
    public Bitmap topOn;
    public Bitmap bottomOn;

    public Bitmap selectedTopOff;
    public Bitmap selectedBottomOff;
    public Bitmap topOff;
    public Bitmap bottomOff;

    /**
     * Index into rects of the highlighted region; it only chooses bitmaps, and rectList keeps the
     * value it had when computeRects last ran.
     */
    public int selectedIndex;
    /**
     * Region bounds as fractions of frameRect's width and height; computeRects multiplies them by
     * the frame size.
     */
    public RectF[] rects;

    // 有效区域
    public RectF validRect;

    // 底图有的区域
    public RectF frameRect = new RectF();

    /**
     * Scratch rect shared by onDraw and selectAt for mapping a region into view coordinates.
     */
    public RectF tempRect = new RectF();

    /**
     * Applied after the frame offset in drawing and hit testing; selectAt compares the mapped
     * rects with raw screen coordinates, so this matrix has to map into that same space.
     */
    public Matrix transformMatrix = new Matrix();

    /**
     * Filled over the whole canvas before the regions are drawn.
     */
    public int maskColor2;

    public RectSelectListener rectSelectListener;
    public boolean detached;
    public TouchHandleListener handleTouchListener;

    public boolean touchEnabled;

    protected PersonSelectView() {
        super(null);
    }

    public void setEnableTouchListen(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setRectSelectListener(RectSelectListener rectSelectListener) {
        this.rectSelectListener = rectSelectListener;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor2 = maskColor;
    }

    /**
     * computeRects reads frameRect, the bitmaps, faceType and selectedIndex, so those must be set
     * before this call or the layout uses stale or empty values.
     */
    public void setRects(RectF[] rects) {
        this.rects = rects;
        computeRects();
        invalidate();
    }

    /**
     * Stores the caller's rect by reference; it clips drawing and gates hit testing.
     */
    public void setValidRect(RectF validRect) {
        this.validRect = validRect;
    }

    /**
     * Copies the values, so later changes to the caller's rect have no effect.
     */
    public void setFrameRect(RectF frameRect) {
        this.frameRect.set(frameRect);
    }

    public interface RectSelectListener {
        void onRectSelected(int index);
    }

    /**
     * Skips the redraw when the index is unchanged.
     */
    public void setSelectRectIndex(int selectedIndex) {
        if (this.selectedIndex == selectedIndex) {
            return;
        }
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    /**
     * Copies the given matrix into the owned one; null resets it to identity.
     */
    public void setTransformMatrix(Matrix transformMatrix) {
        if (transformMatrix == null) {
            this.transformMatrix.reset();
        } else {
            this.transformMatrix.set(transformMatrix);
        }
        invalidate();
    }

    public void setFaceType(boolean faceType) {
        this.faceType = faceType;
    }

    /**
     * Always clears rectList first, so if the rects, the attached state or selectedTopOn are
     * missing, the result is an empty list. For each rect, each bitmap's height is scaled to the
     * rect width. For example, a 200px-wide rect and a 400x100 bitmap give 200 / 4 = 50px. The top
     * piece is pinned to the rect top, and the bottom piece to the rect bottom clamped to the
     * frame height. The two pieces are then clamped so they do not cross.
     */
    public final void computeRects() {
        rectList.clear();
        if (rects == null || detached || selectedTopOn == null) {
            return;
        }
        for (int i = 0; i < rects.length; i++) {
            float rectW = rects[i].width() * frameRect.width();
            float rectL = rects[i].left * frameRect.width();
            float rectT = rects[i].top * frameRect.height();
            float rectB = rects[i].bottom * frameRect.height();

            Bitmap topBitmap;
            if (selectedIndex == i) {
                topBitmap = faceType ? selectedTopOn : selectedTopOff;
            } else {
                topBitmap = faceType ? topOn : topOff;
            }
            float topH = rectW / ((float) topBitmap.getWidth() / topBitmap.getHeight());
            topRect.left = rectL;
            topRect.top = rectT;
            topRect.right = rectL + rectW;
            topRect.bottom = Math.min(frameRect.height(), (rectT + topH));

            Bitmap bottomBitmap;
            if (selectedIndex == i) {
                bottomBitmap = faceType ? selectedBottomOn : selectedBottomOff;
            } else {
                bottomBitmap = faceType ? bottomOn : bottomOff;
            }
            float bottomH = rectW / ((float) bottomBitmap.getWidth() / bottomBitmap.getHeight());
            bottomRect.left = rectL;
            bottomRect.bottom = Math.min(frameRect.height(), rectB);
            bottomRect.right = rectL + rectW;
            bottomRect.top = bottomRect.bottom - bottomH;
            bottomRect.top = Math.max(topRect.top, bottomRect.top);
            topRect.bottom = Math.min(bottomRect.bottom, topRect.bottom);

            // Outside face mode, if the gap between the pieces is below 15dp, both pieces are
            // moved to either side of their shared midpoint with exactly spaceH between them. The
            // width is then recomputed from the shrunk top height times the top bitmap's aspect
            // ratio, so the pair narrows and stays centred on centreX.
            float spaceH = faceType ? ScreenUtils.dpToPx(5.0f) : ScreenUtils.dpToPx(15.0f);
            if (bottomRect.top - topRect.bottom < spaceH && !faceType) {
                // 空间不够
                float centreH = (topRect.centerY() + bottomRect.centerY()) / 2;
                float centreX = (topRect.centerX() + bottomRect.centerX()) / 2;
                topRect.bottom = centreH - spaceH / 2;
                bottomRect.top = centreH + spaceH / 2;
                float topW = (topRect.height() * ((float) topBitmap.getWidth() / topBitmap.getHeight()));
                topRect.left = centreX - topW / 2;
                topRect.right = centreX + topW / 2;
                bottomRect.left = topRect.left;
                bottomRect.right = topRect.right;
            }
            // Stores the union of the two pieces, from the top piece's left/top corner to the
            // bottom piece's right/bottom corner.
            rectList.add(new RectF(topRect.left, topRect.top, bottomRect.right, bottomRect.bottom));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before super and before recycling, so a computeRects call during teardown returns
        // early instead of reading recycled bitmaps.
        detached = true;
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    /**
     * Recycles each live bitmap and nulls its field, which makes computeRects produce nothing and
     * onDraw return early; a bitmap that was already recycled keeps its field.
     */
    public final void recycleBitmaps() {
        if (selectedTopOn != null && !selectedTopOn.isRecycled()) {
            selectedTopOn.recycle();
            selectedTopOn = null;
        }
        if (selectedBottomOn != null && !selectedBottomOn.isRecycled()) {
            selectedBottomOn.recycle();
            selectedBottomOn = null;
        }
        if (bottomOn != null && !bottomOn.isRecycled()) {
            bottomOn.recycle();
            bottomOn = null;
        }
        if (topOn != null && !topOn.isRecycled()) {
            topOn.recycle();
            topOn = null;
        }

        if (selectedTopOff != null && !selectedTopOff.isRecycled()) {
            selectedTopOff.recycle();
            selectedTopOff = null;
        }
        if (selectedBottomOff != null && !selectedBottomOff.isRecycled()) {
            selectedBottomOff.recycle();
            selectedBottomOff = null;
        }
        if (bottomOff != null && !bottomOff.isRecycled()) {
            bottomOff.recycle();
            bottomOff = null;
        }
        if (topOff != null && !topOff.isRecycled()) {
            topOff.recycle();
            topOff = null;
        }
    }

    /**
     * Draws in two passes: the shrunk region rects with the inherited paint over the mask colour,
     * then the frame bitmaps over them. Nothing at all is drawn beyond super once selectedTopOff
     * is gone.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rectList == null) {
            return;
        }
        if (selectedTopOff == null || selectedTopOff.isRecycled()) {
            return;
        }
        // 先填充遮罩色，再画出各个rect区域
        canvas.drawColor(maskColor2);
        // 抠图区域
        canvas.save();
        if (validRect != null) {
            canvas.clipRect(validRect);
        }
        for (int i = 0; i < rectList.size(); i++) {
            RectF rect = rectList.get(i);
            // Shrinks each region around its centre. Outside face mode both sides lose 5% of the
            // width; in face mode the height loses 5% of the height. For example, 200x300 becomes
            // 190x290, or 190x285 in face mode. The right edge is then pulled in another 1dp.
            float w = rect.width() - rect.width() * 0.05f;
            float h = rect.height() - rect.width() * 0.05f;
            if (faceType) {
                w = rect.width() - rect.width() * 0.05f;
                h = rect.height() - rect.height() * 0.05f;
            }
            float l = rect.centerX() - w * 0.5f;
            float r = rect.centerX() + w * 0.5f - dpToPx(1.0f);
            float t = rect.centerY() - h * 0.5f;
            float b = rect.centerY() + h * 0.5f;
            tempRect.set(l, t, r, b);
            offsetByFrame(tempRect);
            transformMatrix.mapRect(tempRect);
            canvas.drawRoundRect(tempRect, 0, 0, paint);
        }
        canvas.restore();
        // The second save happens only when validRect is set, and it is paired with the
        // conditional restore after the loop.
        if (validRect != null) {
            canvas.save();
            canvas.clipRect(validRect);
        }
        for (int i = 0; i < rectList.size(); i++) {
            // 通过匹配宽度来做
            RectF rect = rectList.get(i);

            // top 画
            Bitmap topBitmap;
            if (selectedIndex == i) {
                topBitmap = faceType ? selectedTopOn : selectedTopOff;
            } else {
                topBitmap = faceType ? topOn : topOff;
            }
            // Recomputes each piece from the stored union rect instead of reusing computeRects'
            // clamped rects. The top piece hangs from the rect top and the bottom piece rests on
            // the rect bottom, each with a height matching its bitmap's aspect ratio at the rect's
            // width.
            float topWH = (float) topBitmap.getWidth() / topBitmap.getHeight();
            float topH = rect.width() / topWH;
            topRect.set(rect.left, rect.top, rect.right, rect.top + topH);
            offsetByFrame(topRect);
            transformMatrix.mapRect(topRect);
            canvas.drawBitmap(topBitmap, null, topRect, null);

            // bottom 画
            Bitmap bottomBitmap;
            if (selectedIndex == i) {
                bottomBitmap = faceType ? selectedBottomOn : selectedBottomOff;
            } else {
                bottomBitmap = faceType ? bottomOn : bottomOff;
            }
            float bottomWH = (float) bottomBitmap.getWidth() / bottomBitmap.getHeight();
            float bottomH = rect.width() / bottomWH;
            bottomRect.set(rect.left, rect.bottom - bottomH, rect.right, rect.bottom);
            offsetByFrame(bottomRect);
            transformMatrix.mapRect(bottomRect);
            canvas.drawBitmap(bottomBitmap, null, bottomRect, null);
        }
        if (validRect != null) {
            canvas.restore();
        }
    }

    /**
     * Converts a frame-local rect into view coordinates before the transform matrix is applied.
     */
    public final void offsetByFrame(RectF rectF) {
        rectF.offset(frameRect.left, frameRect.top);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down event inside a region selects it and consumes the event, so it is neither
                // forwarded nor passed to super.
                if (selectAt(event.getRawX(), event.getRawY())) {
                    downInRect = true;
                    return true;
                }
                break;
        }
        // Events are forwarded only while touch forwarding is enabled and the gesture did not
        // start in a region.
        if (!downInRect && touchEnabled) {
            dispatchTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Checks regions in list order, so the lowest index wins where regions overlap. The validRect
     * test uses the same raw point for every region, so a point outside it matches nothing. A hit
     * notifies the listener with the index and then dismisses the mask.
     */
    public final boolean selectAt(float x, float y) {
        if (rectList == null) {
            return false;
        }
        for (int i = 0; i < rectList.size(); i++) {
            if (validRect == null ||
                    validRect.contains(x, y)) {
                RectF rect = rectList.get(i);
                tempRect.set(rect);
                offsetByFrame(tempRect);
                transformMatrix.mapRect(tempRect);
                if (tempRect.contains(x, y)) {
                    if (rectSelectListener != null) {
                        rectSelectListener.onRectSelected(i);
                    }
                    dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the masked action so pointer-index bits do not prevent matching the multi-touch cases.
     * A move with two or more pointers goes to onMultiMove instead of onMove.
     */
    public final void dispatchTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dispatchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dispatchPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    dispatchMultiMove(event);
                } else {
                    dispatchMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                dispatchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                dispatchPointerUp(event);
                break;
        }
    }

    /**
     * Each dispatcher copies the event, transforms the copy by this view's own transform matrix,
     * and recycles it after the callback, so a listener must not keep the event it receives. With
     * no listener the event is dropped.
     */
    public boolean dispatchDown(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.transform(getMatrix());
            handleTouchListener.onDown(obtain);
            obtain.recycle();
        }
        return true;
    }

    public void dispatchMove(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.transform(getMatrix());
            handleTouchListener.onMove(obtain);
            obtain.recycle();
        }
    }

    public void dispatchPointerDown(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.transform(getMatrix());
            handleTouchListener.onPointerDown(obtain);
            obtain.recycle();
        }
    }

    public void dispatchMultiMove(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.transform(getMatrix());
            handleTouchListener.onMultiMove(obtain);
            obtain.recycle();
        }
    }

    public void dispatchPointerUp(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.transform(getMatrix());
            handleTouchListener.onPointerUp(obtain);
            obtain.recycle();
        }
    }

    public void dispatchUp(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent obtain = MotionEvent.obtain(event);
            obtain.transform(getMatrix());
            handleTouchListener.onUp(obtain);
            obtain.recycle();
        }
    }

    public void setHandleTouchListener(TouchHandleListener handleTouchListener) {
        this.handleTouchListener = handleTouchListener;
    }

    public interface TouchHandleListener {
        void onDown(MotionEvent event);

        void onPointerDown(MotionEvent event);

        void onMultiMove(MotionEvent event);

        void onMove(MotionEvent event);

        void onPointerUp(MotionEvent event);

        void onUp(MotionEvent event);
    }

}
