/*
 * Keeps a stack of cutout sticker views on one touch surface, sends gestures to the selected
 * sticker, and draws a preview circle for brush or eraser size and blur. Stickers are created,
 * copied, restored from saved item info and removed here. Each one is appended both to
 * stickerViewList and as a child view, and the selection is found by scanning for the sticker
 * whose isSelected is true. This container takes every touch. Down and up events decide between a
 * tap, which can change the selection, and a stroke, which goes to the selected sticker. Several
 * steps that position or restore stickers run in postDelayed runnables after the view has been
 * added.
 */
package com.weltetec.xt.view.manual.cutout;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltetec.xt.bean.CutoutStickerBean;
import com.weltetec.xt.manager.EditStateUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.image.RoundCutoutInfo;
import com.weltetec.xt.view.manual.BaseControlView;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 整个容器
 */
public class CutoutStickerHolderView extends BaseControlView {
    /**
     * Appended in step with addView in createStickerView, so list order matches stacking order;
     * handleTap scans from the end to hit the topmost sticker first.
     */
    private List<CutoutStickerView> stickerViewList = new ArrayList<>();
    private CutoutStickerView.StickerListener stickerListener;

    /**
     * Incremented before use by getCurId, so after resetDefaults the first id handed out is 1.
     */
    private int idCounter; // id计数器
    private BaseMaskControlView.DrawControlListener drawControlListener;
    /**
     * Passed to buildItemInfo when copying a sticker; it is set from outside through setSize.
     */
    private Size size;
    private int maxNum = 5; //最多的贴片数量
    // 圆环
    public boolean radiusVisible;
    /**
     * Shared by the ring and the blur preview, so its style and mask filter are switched before
     * each draw.
     */
    private Paint paint; //画圆环,画渐变
    public float brushBlur = 0.3f;
    /**
     * Follows whichever of brushBlur or eraserBlur was set last, and drives the blur preview in
     * dispatchDraw.
     */
    public float displayBlur = 0.3f; //要显示的值的中间值
    public float eraserBlur = 0.3f;
    public float brushRadius = EditConst.STICKER_DEFAULT;
    public float eraserRadius = EditConst.STICKER_DEFAULT;
    /**
     * Set by the last radius or blur setter called, and picks eraserRadius over brushRadius for
     * both preview circles.
     */
    private boolean eraserMode;
    public boolean blurVisible;
    /**
     * Together with touchDownX and touchDownY, recorded on the down event and compared on release
     * to tell a tap from a drag.
     */
    private long touchDownTime;
    private float touchDownX;
    private float touchDownY;

    /**
     * Copy of the latest drawing move, obtained here and recycled when it is replaced or flushed.
     */
    private MotionEvent pendingEvent;

    public CutoutStickerHolderView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Builds the white anti-aliased preview paint and then restores default sizes, blur and the id
     * counter.
     */
    public void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff"));
        resetDefaults();
    }

    public void resetDefaults() {
        this.brushBlur = 0.3f;
        displayBlur = 0.3f;
        this.eraserBlur = 0.3f;
        eraserRadius = brushRadius = EditConst.STICKER_DEFAULT;
        this.idCounter = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps every touch sequence in this container, so stickers see gestures
        // only through the forwarding below.
        return true;
    }

    /**
     * 释放所有sticker
     */
    @Override
    public void release() {
        super.release();
        // Each sticker is released before the list is cleared and the children removed.
        for (CutoutStickerView stickerView : stickerViewList) {
            stickerView.release();
        }
        stickerViewList.clear();
        removeAllViews();
    }

    /**
     * The new sticker becomes selected without notifying the listener.
     */
    public void addSticker(CutoutStickerBean cutoutStickerBean) {
        CutoutStickerView stickerView = createStickerView(cutoutStickerBean);
        selectSticker(stickerView, false);
    }

    /**
     * Restores a saved sticker from a copy of its bean marked not normal, so createStickerView
     * neither offsets it from the current selection nor gives it the draw mask. After 100 ms the
     * saved geometry is applied, it is selected quietly, an update is reported, and it is selected
     * again with notification. stickerListener must be set, because the runnable calls it without
     * a check.
     */
    public void addStickerFromInfo(RoundCutoutInfo.StickerItemInfo info) {
        CutoutStickerBean cutoutStickerBean = info.cutoutStickerBean.instanceCopy();
        cutoutStickerBean.setNormal(false);
        CutoutStickerView stickerView = createStickerView(cutoutStickerBean);
        stickerView.isNewSticker = false;
        stickerView.postDelayed(() -> {
            stickerView.applyItemInfo(info, true);
            selectSticker(stickerView, false);
            stickerListener.onStickerUpdate(true, true);
            selectSticker(stickerView, true);
        }, 100L);
    }

    /**
     * 能否继续添加贴片
     */
    public boolean canAddSticker() {
        // Compares the count minus one, so with maxNum 5 a list of 5 views still allows one more
        // (4 < 5), while 6 views do not (5 < 5 fails).
        return getStickerViewList().size() - 1 < maxNum;
    }

    /**
     * 原图能否编辑
     */
    public boolean isOriginEditable() {
        // Outside editing the original image is never editable.
        if (!EditStateUtil.isEditing()) {
            return false;
        }
        // The first origin sticker decides the answer; with no origin sticker in the list the
        // result is true.
        for (CutoutStickerView curStickerView : stickerViewList) {
            if (curStickerView.stickerBean.isOrigin()) {
                return curStickerView.isStickerEnabled();
            }
        }
        return true;
    }

    public boolean isSelectedLocked() {
        CutoutStickerView selectedSticker = getSelectedSticker();
        // Locked means a sticker is selected during editing, is not enabled, and is not in
        // draw-mask mode; the move handlers then route input to the base class instead of the
        // sticker.
        return selectedSticker != null && EditStateUtil.isEditing() && !selectedSticker.isStickerEnabled() && !selectedSticker.drawMask;
    }

    /**
     * 拷贝当前选中的贴片
     */
    public void copySelectedSticker() {
        CutoutStickerView selectedSticker = getSelectedSticker();
        if (selectedSticker == null) {
            return;
        }
        // The copy gets a fresh id from getCurId and is flagged as a copy, so createStickerView
        // gives it no draw mask.
        CutoutStickerBean cutoutStickerBean = selectedSticker.stickerBean.instanceCopy();
        cutoutStickerBean.setCopy(true);
        cutoutStickerBean.setId(getCurId());
        CutoutStickerView copyStickerView = createStickerView(cutoutStickerBean);
        copyStickerView.copyState = selectedSticker.copyState;
        // After 50 ms every vertex of the source is shifted by 10 dp. If the shifted shape lies
        // inside the frame it is used; otherwise the copy keeps its own verts. The result is
        // applied, stored as originalVerts, selected with notification and reported ready.
        copyStickerView.postDelayed(() -> {
            float[] copyStickerVertex = selectedSticker.verts.clone();
            // Every coordinate, x and y alike, gets the same shift; at 3 px per dp each point
            // moves 30 px right and 30 px down.
            for (int i = 0; i < copyStickerVertex.length; i++) {
                copyStickerVertex[i] += ScreenUtils.dpToPx(10f);
            }
            boolean isInside = copyStickerView.isInsideFrame(copyStickerVertex);

            RoundCutoutInfo.StickerItemInfo info = selectedSticker.buildItemInfo(size);
            info.verts = isInside ? copyStickerVertex.clone() : copyStickerView.verts.clone();
            copyStickerView.applyItemInfo(info, true);
            copyStickerView.originalVerts = info.verts.clone();
            selectSticker(copyStickerView, true);
            stickerListener.onStickerReady(copyStickerView);
        }, 50L);
    }

    public CutoutStickerView createStickerView(CutoutStickerBean cutoutStickerBean) {
        CutoutStickerView preStickerView = null;
        // The current selection serves as the offset anchor only for normal beans; restored and
        // other non-normal beans get none.
        if (getSelectedSticker() != null && cutoutStickerBean.isNormal()) {
            preStickerView = getSelectedSticker();
        }
        CutoutStickerView cutoutStickerView = new CutoutStickerView(getContext(), cutoutStickerBean);
        stickerViewList.add(cutoutStickerView);
        cutoutStickerView.setOnStickerListener(stickerListener);
        cutoutStickerView.setOnDrawControlListener(drawControlListener);
        addView(cutoutStickerView);
        cutoutStickerView.setTransformHelper(transformHelper);
        // addView must run first so the sticker has layout params, which are then stretched to
        // this container's current size.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cutoutStickerView.getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        cutoutStickerView.setLayoutParams(params);
        CutoutStickerView finalPreStickerView = preStickerView;
        // Deferred by 50 ms; the anchor is captured in a final local so the lambda can use it.
        cutoutStickerView.postDelayed(() -> {
            float[] pos = computeOffsetVerts(finalPreStickerView, cutoutStickerView);
            if (pos != null) {
                cutoutStickerView.verts = pos.clone();
                cutoutStickerView.originalVerts = pos.clone();
            }
        }, 50);
        // Only normal beans that are neither the origin nor a copy are made the single sticker
        // drawing the mask.
        if (!cutoutStickerBean.isOrigin() && !cutoutStickerBean.isCopy() && cutoutStickerBean.isNormal()) {
            setDrawMask(cutoutStickerView);
        }
        return cutoutStickerView;
    }

    // 把新贴片移到上一个贴片的中心附近，超出范围时保持原位置；上一个贴片为空或是原图时返回null
    private float[] computeOffsetVerts(CutoutStickerView preStickerView, CutoutStickerView cutoutStickerView) {
        if (preStickerView == null || preStickerView.stickerBean.isOrigin()) {
            return null;
        }
        float[] preStickerPosArray = preStickerView.verts.clone();
        // Centre x averages the x values at indexes 0 and 2, and centre y the y values at indexes
        // 1 and 5, so verts must hold at least three x,y pairs.
        float preStickerCenterX = (preStickerPosArray[0] + preStickerPosArray[2]) / 2f;
        float preStickerCenterY = (preStickerPosArray[1] + preStickerPosArray[5]) / 2f;

        float[] curStickerPosArray = cutoutStickerView.verts;
        float curStickerCenterX = (curStickerPosArray[0] + curStickerPosArray[2]) / 2f;
        float curStickerCenterY = (curStickerPosArray[1] + curStickerPosArray[5]) / 2f;

        float preStickerToCurStickerX = preStickerCenterX - curStickerCenterX;
        float preStickerToCurStickerY = preStickerCenterY - curStickerCenterY;
        float[] copyStickerVertex = curStickerPosArray.clone();
        // Steps over x,y pairs and moves each point by the centre difference plus 10 dp. With a
        // previous centre of (200,400), a current centre of (150,300) and 10 dp = 30 px, each
        // point moves by (80,130), landing the centre at (230,430).
        for (int i = 0; i < copyStickerVertex.length / 2; i++) {
            int pt = i * 2;
            copyStickerVertex[pt] += ScreenUtils.dpToPx(10f) + preStickerToCurStickerX;
            copyStickerVertex[pt + 1] += ScreenUtils.dpToPx(10f) + preStickerToCurStickerY;
        }
        boolean isInside = cutoutStickerView.isInsideFrame(copyStickerVertex);
        return isInside ? copyStickerVertex.clone() : cutoutStickerView.verts.clone();
    }

    public void removeSticker(CutoutStickerView stickerView) {
        // The sticker is deselected, dropped from the list and from the children, then released;
        // no other sticker is selected in its place.
        stickerView.setSelected(false);
        stickerViewList.remove(stickerView);
        removeView(stickerView);
        stickerView.release();
    }

    /**
     * Sends a second-finger move to onMultiTouchMove of the selected sticker; used by
     * onActionPointerMove while drawing.
     */
    private void forwardToSelectedUp(MotionEvent event) {
        CutoutStickerView sticker = getSelectedSticker();
        if (sticker != null) sticker.onMultiTouchMove(event);
    }

    /**
     * Sends a pointer-up to onPointerUp of the selected sticker; used by onActionPointerUp.
     */
    private void forwardToSelectedMove(MotionEvent event) {
        CutoutStickerView sticker = getSelectedSticker();
        if (sticker != null) sticker.onPointerUp(event);
    }

    /**
     * Sends a drawing move to handleActionMove of the selected sticker; used by onActionMove.
     */
    private void forwardToSelectedScale(MotionEvent event) {
        CutoutStickerView sticker = getSelectedSticker();
        if (sticker != null) sticker.handleActionMove(event);
    }

    /**
     * Sends a second pointer going down to onSecondPointerDown of the selected sticker; used by
     * onActionPointerDown.
     */
    private void forwardToSelectedEnd(MotionEvent event) {
        CutoutStickerView sticker = getSelectedSticker();
        if (sticker != null) sticker.onSecondPointerDown(event);
    }

    private void handleTouchDown(MotionEvent e) {
        // Time and position are stored for the tap test in handleTouchRelease.
        touchDownTime = System.currentTimeMillis();
        touchDownX = e.getX();
        touchDownY = e.getY();

        CutoutStickerView selectedSticker = getSelectedSticker();
        // Every sticker gets autoRefresh set before the selected one receives the down event.
        resetDrawFlags();

        if (selectedSticker != null) {
            selectedSticker.handleActionDown(e);
            Log.e("handleTouchDown", "" + selectedSticker.getStickerId());
        }
    }

    public void flushPendingEvent() {
        CutoutStickerView sticker = getSelectedSticker();
        // Replays the stored move as an up to the selected sticker, but only when that sticker
        // reports hasPendingUp_forPinDrawPath; the copy is then recycled and cleared so it is
        // delivered once.
        if (sticker != null && sticker.hasPendingUp_forPinDrawPath && pendingEvent != null) {
            sticker.handleActionUp(pendingEvent);
            pendingEvent.recycle();
            pendingEvent = null;
        }
    }

    private void handleTouchRelease(MotionEvent event) {
        // A release within 300 ms and under 10 px from the down point counts as a tap; for
        // example, 200 ms and 6 px is a tap, but 200 ms and 12 px is not.
        boolean isClick = System.currentTimeMillis() - touchDownTime <= 300 &&
                GeometryUtil.distance(touchDownX, touchDownY, event.getX(), event.getY()) < 10;
        if (isClick) {
            handleTap(event);
        } else {
            CutoutStickerView sticker = getSelectedSticker();
            if (sticker != null) sticker.handleActionUp(event);
        }
    }

    private void handleTap(MotionEvent event) {
        CutoutStickerView current = getSelectedSticker();

        // If the selected sticker contains the point or is drawing the mask, it gets the up and
        // every sticker's action is reset.
        if (current != null && (current.contains(event) || current.drawMask)) {
            current.handleActionUp(event);
            resetAllStickers();
            return;
        }

        // Scans from topmost down. A hit on an enabled, unselected sticker selects it, and a hit
        // on the selected one hands it the up. A disabled hit is passed over, and a tap that hits
        // nothing leaves the selection unchanged.
        for (int i = stickerViewList.size() - 1; i >= 0; i--) {
            CutoutStickerView sticker = stickerViewList.get(i);
            if (sticker.isInsideRegion(event) && getSelectedSticker() != sticker && sticker.isStickerEnabled()) {
                selectSticker(sticker, true);
                return;
            } else if (sticker.isInsideRegion(event) && getSelectedSticker() == sticker) {
                sticker.handleActionUp(event);
                return;
            }
        }
    }

    private void resetAllStickers() {
        for (CutoutStickerView s : stickerViewList) {
            s.resetAction();
        }
    }

    private void resetDrawFlags() {
        for (CutoutStickerView s : stickerViewList) {
            s.autoRefresh = true;
        }
    }

    @Override
    public boolean onActionDown(MotionEvent event) {
        // The base class handles the down first; returning true keeps the rest of the gesture
        // here.
        super.onActionDown(event);
        handleTouchDown(event);
        return true;
    }

    @Override
    public void onActionPointerDown(MotionEvent event) {
        CutoutStickerView selected = getSelectedSticker();
        // Base handling is skipped only during a non-mask stroke on an unlocked selected sticker;
        // the sticker still gets the pointer either way.
        if (selected == null || !selected.isDrawing() || selected.drawMask || isSelectedLocked()) {
            super.onActionPointerDown(event);
        }
        forwardToSelectedEnd(event);
    }

    @Override
    public void onActionMove(MotionEvent event) {
        CutoutStickerView selected = getSelectedSticker();
        boolean isDrawing = selected != null && (selected.isDrawing() || selected.drawMask);
        // While the selected sticker draws or paints the mask and is not locked, the move is kept
        // for flushPendingEvent and sent only to the sticker; otherwise the base class moves the
        // view and the sticker is redrawn.
        if (isDrawing && !isSelectedLocked()) {
            // The previous copy is recycled before it is replaced, so only one obtained event is
            // held at a time.
            if (pendingEvent != null) pendingEvent.recycle();
            pendingEvent = MotionEvent.obtain(event);
            forwardToSelectedScale(event);
            return;
        }
        super.onActionMove(event);
        if (selected != null) selected.invalidate();
    }

    @Override
    public void onActionPointerMove(MotionEvent event) {
        CutoutStickerView selected = getSelectedSticker();
        // Two-finger moves go to the sticker only during an unlocked non-mask stroke; otherwise
        // the base transform runs.
        if (selected != null && selected.isDrawing() && !selected.drawMask && !isSelectedLocked()) {

            forwardToSelectedUp(event);
            return;
        }
        super.onActionPointerMove(event);
        if (selected != null) selected.invalidate();
    }

    @Override
    public void onActionPointerUp(MotionEvent event) {
        // Both the base class and the selected sticker see every pointer-up.
        super.onActionPointerUp(event);
        forwardToSelectedMove(event);
    }

    @Override
    public void onActionUp(MotionEvent event) {
        super.onActionUp(event);
        handleTouchRelease(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        //画blur 和radius
        if (radiusVisible) {
            paint.setMaskFilter(null);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (eraserMode ? eraserRadius : brushRadius) / 2f * 1.2f, paint);
        }
        if (blurVisible) {
            paint.setStyle(Paint.Style.FILL);
            // The blur radius is displayBlur * 10 + 1, so 0.3 gives 4 and 0 gives 1, and it stays
            // positive as BlurMaskFilter requires.
            paint.setMaskFilter(new BlurMaskFilter(displayBlur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (eraserMode ? eraserRadius : brushRadius) / 2f * 1.2f, paint);
        }
    }

    public CutoutStickerView getStickerById(int id) {
        // Linear scan that returns the first id match, or null.
        for (CutoutStickerView stickerView : getStickerViewList()) {
            if ((stickerView).getStickerId() == id)
                return stickerView;
        }

        return null;
    }

    public int getCurId() {
        // Pre-increment gives each call a new value, starting at 1 after a reset.
        return ++idCounter;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public CutoutStickerView getOriginSticker() {
        for (CutoutStickerView cutoutStickerView : stickerViewList) {
            if (cutoutStickerView.stickerBean.isOrigin()) {
                return cutoutStickerView;
            }
        }
        return null;
    }


    public CutoutStickerView getSelectedSticker() {
        // selectSticker sets the selected flag on one sticker at most, so the first match is taken
        // as the selection.
        for (CutoutStickerView curStickerView : stickerViewList) {
            if (curStickerView.isSelected()) {
                return curStickerView;
            }
        }
        return null;
    }


    public int getSelectedStickerId() {
        return getSelectedSticker() != null ? getSelectedSticker().getStickerId() : -1;
    }

    public int getSelectedStickerIndex() {
        CutoutStickerView selectedSticker = getSelectedSticker();
        if (selectedSticker == null) {
            return -1;
        }
        // Index in the list, which is also the stacking position.
        return stickerViewList.indexOf(selectedSticker);
    }

    public Size getSize() {
        return size;
    }

    public List<CutoutStickerView> getStickerViewList() {
        // Returns the live list, so changes made by callers affect this container directly.
        return stickerViewList;
    }

    /**
     * 同步状态
     */
    public boolean syncStickers(List<RoundCutoutInfo.StickerItemInfo> stickerInfoList) {
        // Reconciles with the saved list by id. Missing stickers are restored through
        // addStickerFromInfo and finished after its delay, surplus stickers are removed with an
        // update each, and existing ones are left in place. With no listener it does nothing and
        // returns false.
        boolean dirty = false;
        if (stickerListener == null) return dirty;
        Map<Integer, CutoutStickerView> middleData = new HashMap<>();
        for (CutoutStickerView stickerView : stickerViewList) {
            middleData.put(stickerView.getStickerId(), stickerView);
        }
        //把没有的增加，存在的无需更新位置
        for (RoundCutoutInfo.StickerItemInfo stickerItemInfo : stickerInfoList) {
            int id = stickerItemInfo.cutoutStickerBean.getId();
            if (!middleData.containsKey(id)) {
                addStickerFromInfo(stickerItemInfo);
                dirty = true;
            }
            // Removing each listed id leaves in the map only the views whose ids the input lacks.
            middleData.remove(id);
        }
        //把middleData里所有元素都移除,全部remove掉
        for (CutoutStickerView value : middleData.values()) {
            removeSticker(value);
            stickerListener.onStickerUpdate(true, true);
            dirty = true;
        }
        return dirty;
    }

    public void setOnStickerListener(CutoutStickerView.StickerListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    public void setOnDrawControlListener(BaseMaskControlView.DrawControlListener drawControlListener) {
        this.drawControlListener = drawControlListener;
    }


    public void setDrawMask(CutoutStickerView stickerView) {
        // Clears the draw mask on every other sticker and sets it on the given one; null clears it
        // on all.
        for (CutoutStickerView curStickerView : stickerViewList) {
            if (stickerView != curStickerView) {
                curStickerView.setDrawMask(false);
            }
        }
        if (stickerView != null) {
            stickerView.setDrawMask(true);
        }
    }

    /**
     * @param maxNum 最大贴片数量
     */
    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * 选中时间戳最大的贴片，并且回调监听
     */
    public void selectMostRecent() {
        selectMostRecentExcept(null);
    }

    public void selectMostRecentExcept(CutoutStickerView excluded) {
        CutoutStickerView sticker = null;
        long time = 0L;
        for (CutoutStickerView view : stickerViewList) {
            long timestamp = (view).startTime;
            // The strict comparison keeps the earlier sticker on ties, and startTime values of 0
            // or less never win; if none qualifies, the selection is unchanged.
            if (timestamp > time && excluded != view) {
                sticker = view;
                time = timestamp;
            }
        }
        if (sticker != null) {
            selectSticker(sticker, true);
        }
    }

    public void selectSticker(CutoutStickerView stickerView, boolean callListener) {
        for (CutoutStickerView s : stickerViewList) {
            // Every flag is rewritten, so passing null or a view not in the list deselects all.
            s.setSelected(stickerView == s);
        }
        if (stickerListener != null && callListener) {
            stickerListener.onStickerSelected(stickerView);
        }
    }

    public void setBrushBlur(boolean show, float blurRadius) {
        // Switches the preview to brush mode, stores the value as both brush and display blur,
        // pushes it to each sticker and prepares the fill blur paint; dispatchDraw rebuilds the
        // filter from displayBlur anyway.
        eraserMode = false;
        this.displayBlur = this.brushBlur = blurRadius;
        this.blurVisible = show;
        for (CutoutStickerView stickerView : stickerViewList) {
            stickerView.setPaintBlur(blurRadius);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setMaskFilter(new BlurMaskFilter(blurRadius * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    public void setEraserBlur(boolean show, float blurRadius) {
        // Like setBrushBlur, but in eraser mode, storing into eraserBlur and pushing through
        // setEraserBlur on each sticker.
        eraserMode = true;
        this.eraserBlur = blurRadius;
        this.displayBlur = blurRadius;
        this.blurVisible = show;
        for (CutoutStickerView stickerView : stickerViewList) {
            stickerView.setEraserBlur(blurRadius);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setMaskFilter(new BlurMaskFilter(blurRadius * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    public void setBrushRadius(boolean autoHide, boolean visible, float radius) {

        // Stores the radius in brush mode, pushes it to each sticker and prepares the stroke
        // paint; with autoHide the ring hides 500 ms later.
        this.brushRadius = radius;
        eraserMode = false;
        radiusVisible = visible;
        for (CutoutStickerView stickerView : stickerViewList) {
            stickerView.setPaintRadius(radius);
        }

        paint.setMaskFilter(null);
        paint.setStyle(Paint.Style.STROKE);
        if (autoHide) {
            postDelayed(() -> {
                radiusVisible = false;
                invalidate();
            }, 500);
        }
        invalidate();
    }

    public void setEraserRadius(boolean autoHide, boolean visible, float radius) {

        // Like setBrushRadius, but in eraser mode, pushing the radius through setEraserRadius on
        // each sticker.
        this.eraserRadius = radius;
        eraserMode = true;
        radiusVisible = visible;
        for (CutoutStickerView stickerView : stickerViewList) {
            stickerView.setEraserRadius(radius);
        }

        paint.setMaskFilter(null);
        paint.setStyle(Paint.Style.STROKE);
        if (autoHide) {
            postDelayed(() -> {
                radiusVisible = false;
                invalidate();
            }, 500);
        }
        invalidate();
    }
}
