/*
 * Hosts a stack of StickerView children over an editing canvas, keeps track of the one selected
 * sticker, and routes touches through the BaseControlView gesture hooks. Each gesture goes either
 * to the selected sticker or to the base behaviour. Selection lives in each child's selected flag,
 * and stickerViews mirrors the child order, so lookups, taps and hit tests all walk those same
 * views. A short, nearly still touch becomes a tap that re-selects by hit test, and any other
 * touch ends with a release callback. The apply methods push brush and eraser radius or blur to
 * every sticker and drive the size ring and blur preview that dispatchDraw paints over the
 * children.
 */
package com.weltetec.xt.view.manual.sticker;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.view.manual.BaseControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;

import app.face.landmark2.GeometryUtil;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerHolderView extends BaseControlView {
    // 监听器相关
    public StickerView.StickerListener stickerListener;
    public BaseMaskControlView.MaskControlListener drawControlListener;

    // 触摸时间记录
    public long lastTouchTime;

    /**
     * Together with lastTouchTime, the down position is compared in handleTouchEnd to decide
     * whether the gesture was a tap.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Chooses which radius the ring in dispatchDraw shows; the eraser apply methods set it true
     * and the paint ones set it false.
     */
    public boolean eraserMode;

    // 绘制相关
    public Paint maskPaint;
    /**
     * Blur strengths become a BlurMaskFilter radius of 1 + blur × 10; currentBlur holds whichever
     * of paint or eraser blur was applied last and feeds the preview.
     */
    public float paintBlur = 0.4F;
    public float currentBlur = 0.4F;
    public float eraserBlur = 0.4F;
    public float paintRadius = EditConst.STICKER_DEFAULT;
    public float eraserRadius = EditConst.STICKER_DEFAULT;
    /**
     * radiusVisible shows the brush-size ring and previewVisible shows the blur preview, both
     * centred in dispatchDraw.
     */
    public boolean radiusVisible;
    public boolean previewVisible;

    // 预览绘制相关
    public final RectF previewRect = new RectF();
    /**
     * The preview card is a 120 dp square with 17 dp corners, centred in the view.
     */
    public final int previewWidth = ScreenUtils.dpToPx(120.0F);
    public final int previewHeight = ScreenUtils.dpToPx(120.0F);
    public final int previewCorner = ScreenUtils.dpToPx(17.0F);
    public final Paint previewFillPaint = new Paint();
    public final Paint previewBlurPaint = new Paint();

    // 贴纸视图管理
    public final List<StickerView> stickerViews = new ArrayList<>();

    public StickerHolderView(Context context) {
        super(context);
        // Paint setup runs from the constructor, so maskPaint exists before any apply method or
        // draw touches it.
        findTransformView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims every touch, so child StickerViews never receive events directly; the holder
        // forwards them to the selected sticker through the handle methods.
        return true;
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        super.touchDown(event);
        handleTouchDown(event);
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        // A sticker that is active or drawing a mask takes single-finger moves itself; otherwise
        // the base class handles the move and the selected sticker is redrawn so it follows.
        if (selectedSticker != null && (selectedSticker.hasActiveState() || selectedSticker.drawMask)) {
            handleStickerMove(event);
            return;
        }
        super.touchMove(event);
        if (selectedSticker != null) {
            selectedSticker.invalidate();
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        // The base class sees the second finger unless the selected sticker is active and not
        // drawing a mask; the sticker itself is told about it in every case.
        if (selectedSticker == null || !selectedSticker.hasActiveState() || selectedSticker.drawMask) {
            super.pointerDown(event);
        }
        handleSecondPointerDown(event);
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        // Two-finger moves scale the selected sticker only when it is active and not drawing a
        // mask; mask mode falls through to the base class like the no-selection case.
        if (selectedSticker != null && selectedSticker.hasActiveState() && !selectedSticker.drawMask) {
            onStickerDrag(event);
            return;
        }
        super.twoPointerMove(event);
        if (selectedSticker != null) {
            selectedSticker.invalidate();
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        super.touchUp(event);
        handleTouchEnd(event);
    }

    public void findTransformView() {
        // BlurMaskFilter, used by maskPaint and the preview, needs a software layer on
        // hardware-accelerated views.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setStrokeWidth(5);
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.parseColor("#ffffff"));

        previewFillPaint.setAntiAlias(true);
        previewFillPaint.setColor(Color.WHITE);
        previewBlurPaint.setAntiAlias(true);
        previewBlurPaint.setColor(Color.GRAY);
        // This fixed blur is replaced on every preview draw by one built from currentBlur.
        previewBlurPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));

        resetDefaults();
    }

    @Override
    public void recycle() {
        // Each sticker is recycled before the list is cleared and the children removed, leaving
        // the holder empty.
        for (StickerView stickerView : stickerViews) {
            stickerView.recycle();
        }
        stickerViews.clear();
        removeAllViews();
    }

    /**
     * 添加贴纸的方法
     */
    public void addSticker(StickerBean stickerBean, boolean drawMask) {
        // 创建新的贴纸视图
        StickerView stickerView = new StickerView(getContext(), stickerBean, drawMask);
        // The new sticker is appended last in both the list and the child order, so it is topmost
        // for hit tests; it is then selected without an onStickerTap callback.
        stickerViews.add(stickerView);

        // 设置监听器
        stickerView.setOnStickerListener(stickerListener);
        stickerView.setOnDrawControlListener(drawControlListener);

        // 添加到视图并设置布局参数
        addView(stickerView);
        // Each sticker receives the holder's transformHelper from BaseControlView.
        stickerView.setTransformHelper(transformHelper);

        // The cast requires the params assigned by addView to be ConstraintLayout.LayoutParams;
        // the sticker takes the holder's current size, which is 0 × 0 if the holder has not been
        // laid out yet.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) stickerView.getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        stickerView.setLayoutParams(params);

        // 选中新添加的贴纸
        setSelectedSticker(stickerView, false);
    }

    /**
     * Hit-tests from the last child, which draws on top, down to the first, and selects the first
     * sticker containing the touch with a listener callback; a miss leaves the selection
     * unchanged. The cast assumes every child is a StickerView.
     */
    public final void selectStickerAt(MotionEvent event) {
        // 从顶层向底层遍历
        for (int i = getChildCount() - 1; i >= 0; i--) {
            StickerView stickerView = (StickerView) getChildAt(i);
            if (stickerView.containsTouch(event)) {
                setSelectedSticker(stickerView, true);
                break;
            }
        }
    }

    public void removeSticker(StickerView stickerView) {
        // The selected flag is cleared before removal; the sticker is recycled only after it is
        // out of both the list and the view tree.
        stickerView.setSelected(false);
        stickerViews.remove(stickerView);
        removeView(stickerView);
        stickerView.recycle();
    }

    public final void onStickerDrag(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        if (selectedSticker != null) {
            selectedSticker.onScaleGesture(event);
        }
    }

    // 事件处理方法
    public final void handleTouchDown(MotionEvent event) {
        // Time and position are recorded for tap detection in handleTouchEnd before the down is
        // forwarded to the selected sticker.
        lastTouchTime = System.currentTimeMillis();
        touchDownX = event.getX();
        touchDownY = event.getY();
        resetStickerStates();
        StickerView selectedSticker = getSelectedSticker();
        if (selectedSticker != null) {
            selectedSticker.onTouchDown(event);
        }
    }

    public final void handleStickerMove(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        if (selectedSticker != null) {
            selectedSticker.onTouchMove(event);
        }
    }

    public final void handleSecondPointerDown(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        if (selectedSticker != null) {
            selectedSticker.onSecondPointerDown(event);
        }
    }

    /**
     * A tap is an up within 300 ms of the down and under 10 px from the down point; for example,
     * an up after 250 ms and 6 px away is a tap, while one after 350 ms is not, whatever the
     * distance.
     */
    public final void handleTouchEnd(MotionEvent event) {
        // 判断是否为点击事件
        boolean isClick = System.currentTimeMillis() - lastTouchTime <= 300 &&
            GeometryUtil.distance(touchDownX, touchDownY, event.getX(), event.getY()) < 10f;

        if (isClick) {
            // 点击事件处理
            handleTap(event);
            return;
        }

        // 触摸释放处理
        StickerView selectedSticker = getSelectedSticker();
        // A non-tap end reaches the sticker only when a listener is set, and onStickerRelease
        // fires only if the sticker's onTouchUp returns true.
        if (selectedSticker != null && stickerListener != null) {
            boolean isRelease = selectedSticker.onTouchUp(event);
            if (isRelease) {
                stickerListener.onStickerRelease(selectedSticker);
            }
        }
    }

    /**
     * Restores the blur and radius values only; the state of maskPaint and the ring and preview
     * flags are left as they are.
     */
    public void resetDefaults() {
        paintBlur = 0.4F;
        currentBlur = 0.4F;
        eraserBlur = 0.4F;
        paintRadius = EditConst.STICKER_DEFAULT;
        eraserRadius = EditConst.STICKER_DEFAULT;
    }

    public final void handleTap(MotionEvent event) {
        StickerView selectedSticker = getSelectedSticker();
        // Active state is read before onTouchUp, so the choice below reflects the sticker as it
        // was when the tap landed.
        boolean hadActiveState = selectedSticker != null && selectedSticker.hasActiveState();

        // 先处理之前选中贴纸的触摸释放
        if (selectedSticker != null) {
            selectedSticker.onTouchUp(event);
        }

        // 选中的贴纸不处于激活状态时，按点击位置重新选择贴纸
        if (!hadActiveState && (selectedSticker == null || getStickerViewList().contains(selectedSticker))) {
            // Re-selection by hit test happens only when the selected sticker was not active and,
            // if one exists, is still in the list.
            selectStickerAt(event);
        }
    }

    /**
     * Selects the sticker with the greatest lastTouchTime, keeping the earliest in the list on
     * ties; a sticker whose time is 0 or less is never picked, and with none eligible the
     * selection is left as is.
     */
    public void selectLatestSticker() {
        StickerView latestSticker = null;
        long latestTime = 0;

        for (StickerView stickerView : stickerViews) {
            if (stickerView.lastTouchTime > latestTime) {
                latestTime = stickerView.lastTouchTime;
                latestSticker = stickerView;
            }
        }

        if (latestSticker != null) {
            setSelectedSticker(latestSticker, true);
        }
    }

    /**
     * Passing null clears every selection; with notifyListener set, the listener still gets
     * onStickerTap, then with null.
     */
    public void setSelectedSticker(StickerView sticker, boolean notifyListener) {
        for (StickerView stickerView : stickerViews) {
            stickerView.setSelected(sticker == stickerView);
        }
        if (stickerListener != null && notifyListener) {
            stickerListener.onStickerTap(sticker);
        }
    }

    public final void resetStickerStates() {
        for (StickerView stickerView : stickerViews) {
        }
    }

    // 绘制相关方法
    public void applyEraserBlur(boolean show, float blur) {
        // A blur of 0.4 gives a filter radius of 1 + 0.4 × 10 = 5; the new filter replaces the
        // null filter and stroke style that the radius methods set.
        eraserMode = true;
        this.eraserBlur = blur;
        this.currentBlur = blur;
        previewVisible = show;
        for (StickerView stickerView : stickerViews) {
            stickerView.setEraserBlur(blur);
        }
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setMaskFilter(new BlurMaskFilter(1f + blur * 10f, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    public void applyPaintBlur(boolean show, float blur) {
        eraserMode = false;
        this.paintBlur = blur;
        this.currentBlur = blur;
        previewVisible = show;
        for (StickerView stickerView : stickerViews) {
            stickerView.setPaintBlur(blur);
        }
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setMaskFilter(new BlurMaskFilter(1f + blur * 10f, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Switches maskPaint to an unblurred stroke for the ring. With needDelayHide, a hide is posted
     * for 500 ms later; each call posts its own, so an earlier pending hide still fires on its own
     * schedule.
     */
    public void applyPaintRadius(boolean needDelayHide, float radius) {
        paintRadius = radius;
        eraserMode = false;
        radiusVisible = true;
        for (StickerView stickerView : stickerViews) {
            stickerView.setPaintRadius(radius);
        }
        maskPaint.setMaskFilter(null);
        maskPaint.setStyle(Paint.Style.STROKE);
        if (needDelayHide) {
            postDelayed(StickerHolderView.this::hidePaintRadius, 500);
        }
        invalidate();
    }

    /**
     * Mirrors applyPaintRadius for the eraser and sets eraserMode, so the ring shows eraserRadius.
     */
    public void applyEraserRadius(boolean needDelayHide, float radius) {
        eraserRadius = radius;
        eraserMode = true;
        radiusVisible = true;
        for (StickerView stickerView : stickerViews) {
            stickerView.setEraserRadius(radius);
        }
        maskPaint.setMaskFilter(null);
        maskPaint.setStyle(Paint.Style.STROKE);
        if (needDelayHide) {
            postDelayed(StickerHolderView.this::hideEraserRadius, 500);
        }
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Overlays are drawn after the children so they sit above the stickers. The ring radius is
        // 0.6 of the active radius (50 gives 30 px), and the filter and style are reset here
        // because the blur methods may have changed maskPaint.
        super.dispatchDraw(canvas);
        if (radiusVisible) {
            maskPaint.setMaskFilter(null);
            maskPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                (eraserMode ? eraserRadius : paintRadius) / 2f * 1.2f, maskPaint);
        }

        // The preview blur is rebuilt on every draw from currentBlur, so a change from either blur
        // method shows on the next frame.
        if (previewVisible) {
            float left = (getWidth() - previewWidth) / 2f;
            float top = (getHeight() - previewHeight) / 2f;
            previewRect.set(left, top, left + previewWidth, top + previewHeight);
            canvas.drawRoundRect(previewRect, previewCorner, previewCorner, previewFillPaint);
            previewBlurPaint.setMaskFilter(new BlurMaskFilter(1f + currentBlur * 10f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(left + previewWidth / 2f, top + previewHeight / 2f,
                ScreenUtils.dpToPx(22.0F), previewBlurPaint);
        }
    }

    // Getter和Setter方法
    public StickerView getSelectedSticker() {
        // Returns the first selected sticker in list order, or null when none is selected.
        for (StickerView stickerView : stickerViews) {
            if (stickerView.isSelected()) {
                return stickerView;
            }
        }
        return null;
    }

    @Deprecated
    public int getSelectedStickerId() {
        // Uses the view's hashCode as the id, and -1 when nothing is selected.
        StickerView selectedSticker = getSelectedSticker();
        if (selectedSticker == null) {
            return -1;
        }
        return selectedSticker.hashCode();
    }

    public int getSelectedStickerIndex() {
        StickerView selectedSticker = getSelectedSticker();
        if (selectedSticker == null) {
            return -1;
        }
        // Position in stickerViews, or -1 when nothing is selected.
        return stickerViews.indexOf(selectedSticker);
    }

    public List<StickerView> getStickerViewList() {
        stickerViews.size();
        return stickerViews;
    }

    public void setOnDrawControlListener(BaseMaskControlView.MaskControlListener maskControlListener) {
        // Listeners are copied into each sticker only in addSticker, so stickers added before
        // these setters run keep the earlier listener.
        this.drawControlListener = maskControlListener;
    }

    public void setOnStickerListener(StickerView.StickerListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    private void hidePaintRadius() {
        radiusVisible = false;
        invalidate();
    }

    private void hideEraserRadius() {
        radiusVisible = false;
        invalidate();
    }

    /**
     * Pushes edit mode to the existing stickers only; stickers added later are not updated here.
     */
    public void applyEditMode(boolean stickerEditEnable) {
        for (StickerView stickerView : stickerViews) {
            stickerView.setEditMode(stickerEditEnable);
        }
    }
}
