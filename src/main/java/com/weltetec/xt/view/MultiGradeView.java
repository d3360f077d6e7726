/*
 * Draws a row of filled circles whose diameters come from gradeSizes, and a touch picks one of
 * them, which is then drawn as a ring of width ringGap. gradeCenters holds each circle's x and
 * must stay the same length as gradeSizes. layoutItems rebuilds it from width, and it runs from
 * onSizeChanged and from the drawOuter and size setters. A touch is matched to an entry by a
 * vertical strip of width itemSize around that entry's center. When dragLocked is true only a
 * press selects, and it reports onSelected; otherwise press and drag report onPreview and the lift
 * reports onSelected.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiGradeView extends View {
    /**
     * Set in onSizeChanged and read by layoutItems, the hit test and drawing, so both stay zero
     * until the first size pass.
     */
    public int width, height;

    /**
     * onDraw draws the selection ring only when 0 <= index < gradeSizes.size(); other values draw
     * no selection.
     */
    public int index;

    public Paint paint;
    public int color;

    /**
     * 各个元素的直径，从左到右
     */
    public List<Integer> gradeSizes;
    // 每个element的圆心横坐标
    public List<Integer> gradeCenters;
    // 触点坐标
    public PointF touchPoint;
    // 为 true 时只响应按下，不响应拖动和抬起
    public boolean dragLocked = true;

    // 每个元素占用的宽度，取最后一个元素的直径
    public int itemSize;
    // 环的间隙，可能是外环，可能是内环
    public int ringGap;
    /**
     * When true, onDraw joins the first and last centers with a 1 dp line through the vertical
     * middle.
     */
    public boolean drawLine = false;
    /**
     * When true, the selection ring is drawn outside the circle and layoutItems keeps ringGap free
     * at both ends so the ring is not cut off; when false, the ring sits inside the circle's edge.
     */
    public boolean drawOuter = false;

    public GradeChooseListener chooseListener;

    public MultiGradeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiGradeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDefaults();
    }

    /**
     * True once the pointer is more than 5 px from the stored touchPoint; during a drag touchPoint
     * is replaced only after this, so small jitter does not re-run the hit test.
     */
    public final boolean isMoved(MotionEvent event) {
        return distance(event, this.touchPoint) > 5.0f;
    }

    /**
     * Tests entries left to right against touchPoint and returns the first hit, also storing it in
     * index as a side effect; a miss returns -1 and leaves index unchanged.
     */
    public final int findTouchedIndex() {
        for (int i = 0; i < gradeSizes.size(); i++) {
            if (isHit(i)) {
                index = i;
                return i;
            }
        }
        return -1;
    }

    // 当前触点与给定点之间的距离
    public final float distance(MotionEvent e, PointF center) {
        float dx = e.getX() - center.x;
        float dy = e.getY() - center.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // 获取第 index 个元素的半径
    public float getRadiusAt(int index) {
        if (gradeSizes == null) return 0;
        return gradeSizes.get(index) / 2f;
    }

    public final void initDefaults() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ScreenUtils.dpToPx(1f));

        // 选中圆环的颜色
        color = 0xFFFFBE83;

        gradeSizes = new ArrayList<>();
        gradeSizes.add(ScreenUtils.dpToPx(8f));
        gradeSizes.add(ScreenUtils.dpToPx(12f));
        gradeSizes.add(ScreenUtils.dpToPx(14f));
        gradeSizes.add(ScreenUtils.dpToPx(16f));
        gradeSizes.add(ScreenUtils.dpToPx(18f));

        ringGap = ScreenUtils.dpToPx(2f);
        // itemSize is taken from the last default diameter and setGradeSizes does not recompute
        // it, so slots and touch strips keep this width for any later list.
        itemSize = gradeSizes.get(gradeSizes.size() - 1);
        // Starts empty; onDraw draws nothing until layoutItems has added one center per diameter.
        gradeCenters = new ArrayList<>();
    }

    /**
     * Places item slots of width itemSize with equal gaps so the first slot starts at the left
     * edge (or ringGap in) and the last ends near the right edge; e.g. width 300, five items,
     * itemSize 18 and drawOuter false gives space (300 - 90) / 4 = 52 and centers 9, 79, 149, 219,
     * 289.
     */
    public final void layoutItems() {
        gradeCenters.clear();
        // 绘制外环时两端各留出 ringGap 的空间
        int space;
        if (drawOuter) {
            // With drawOuter and ringGap 2 in the same example, space is (300 - 90 - 4) / 4 = 51
            // and the centers become 11, 80, 149, 218, 287.
            space = (width - gradeSizes.size() * itemSize - ringGap * 2) / (gradeSizes.size() - 1);
        } else {
            space = (width - gradeSizes.size() * itemSize) / (gradeSizes.size() - 1);
        }

        int x;
        if (drawOuter) {
            x = itemSize / 2 + ringGap;
        } else {
            x = itemSize / 2;
        }
        gradeCenters.add(x);
        for (int i = 1; i < gradeSizes.size(); i++) {
            x += itemSize + space;
            gradeCenters.add(x);
        }
    }

    /**
     * Sets index without a range check and redraws; when callback is true, index must lie within
     * gradeSizes because the listener is given that entry's radius.
     */
    public void setIndex(int index, boolean callback) {
        this.index = index;
        invalidate();
        if (callback && chooseListener != null) {
            chooseListener.onSelected(this.index, gradeSizes.get(this.index) / 2f);
        }
    }

    public float getCurRadius() {
        return getRadiusAt(index);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Half of the first diameter, falling back to half of 13 dp when the list is null or empty.
     */
    public float getMinRadius() {
        float minRadius = 0;
        if (gradeSizes != null && !gradeSizes.isEmpty()) {
            minRadius = gradeSizes.get(0);
        } else {
            minRadius = ScreenUtils.dpToPx(13f);
        }
        return minRadius / 2f;
    }

    public int getSize() {
        return gradeSizes.size();
    }

    /**
     * Each strip spans itemSize around the center over the full view height; with a space of zero
     * or more, neighbouring strips meet only at their edges, where the lower index wins in
     * findTouchedIndex.
     */
    public final boolean isHit(int index) {
        // 触点是否落在第 index 个元素所在的竖条区域内
        int x = gradeCenters.get(index);
        int left = x - itemSize / 2;
        int right = left + itemSize;
        if (touchPoint.x >= left && touchPoint.x <= right && touchPoint.y >= 0 && touchPoint.y <= height) {
            return true;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (gradeSizes.size() != gradeCenters.size()) {
            return;
        }

        if (gradeSizes.isEmpty()) {
            return;
        }

        paint.setColor(0xFFE3DCD5);

        if (drawLine && gradeSizes.size() > 1) {
            paint.setStrokeWidth(ScreenUtils.dpToPx(1f));
            canvas.drawLine(gradeCenters.get(0), height / 2f, gradeCenters.get(gradeCenters.size() - 1), height / 2f, paint);
        }

        paint.setStrokeWidth(ScreenUtils.dpToPx(2f));

        for (int i = 0; i < gradeSizes.size(); i++) {
            canvas.drawCircle(gradeCenters.get(i), (height / 2f), gradeSizes.get(i) / 2f, paint);
        }
        float outerRadius = 0;
        float innerRadius = 0;
        // Colored circle first, then a white circle on top, leaving a colored band of width
        // ringGap; e.g. diameter 16 px and ringGap 2 px gives radii 10 and 8 with drawOuter,
        // otherwise 8 and 6.
        if (index < gradeSizes.size() && index >= 0) {
            if (drawOuter) {
                outerRadius = gradeSizes.get(index) / 2f + ringGap;
                innerRadius = gradeSizes.get(index) / 2f;
            } else {
                outerRadius = gradeSizes.get(index) / 2f;
                innerRadius = gradeSizes.get(index) / 2f - ringGap;
            }
            // 选中的圆
            paint.setColor(color);
            canvas.drawCircle(gradeCenters.get(index), height / 2f, outerRadius, paint);

            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(gradeCenters.get(index), height / 2f, innerRadius, paint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        int size = gradeSizes.size();
        // Recompute centers from the new width before the next draw or touch.
        layoutItems();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fails fast when centers and diameters differ in length instead of hit-testing stale
        // positions.
        if (gradeSizes.size() != gradeCenters.size()) {
            throw new RuntimeException("列表个数不一致");
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchPoint = new PointF(event.getX(), event.getY());
                int index1 = findTouchedIndex();
                if (index1 != -1) {
                    this.index = index1;
                    invalidate();
                    if (chooseListener != null) {
                        // Locked: the press is final, so it reports onSelected; unlocked: the
                        // press is only a preview and the lift commits it.
                        if (dragLocked) {
                            chooseListener.onSelected(this.index, getCurRadius());
                        } else {
                            chooseListener.onPreview(this.index, getCurRadius());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragLocked) {
                    break;
                }
                if (isMoved(event)) {
                    this.touchPoint = new PointF(event.getX(), event.getY());
                    int i = findTouchedIndex();
                    if (i != -1) {
                        this.index = i;
                        invalidate();
                        if (chooseListener != null) {
                            chooseListener.onPreview(this.index, getCurRadius());
                        }
                    }
                }
                break;
            // On lift the last hit wins; if the lift lands outside every strip, index keeps the
            // value from the press or drag and onSelected still reports it.
            case MotionEvent.ACTION_UP:
                if (dragLocked) {
                    break;
                }
                this.touchPoint = new PointF(event.getX(), event.getY());
                int index2 = findTouchedIndex();
                if (index2 != -1) {
                    this.index = index2;
                    invalidate();
                }
                if (chooseListener != null) {
                    chooseListener.onSelected(this.index, getCurRadius());
                }
                break;
        }
        // Consuming every event, including presses that hit nothing, keeps MOVE and UP arriving at
        // this view.
        return true;
    }

    public void setChooseListener(GradeChooseListener chooseListener) {
        this.chooseListener = chooseListener;
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }

    public void setDrawOuter(boolean drawOuter) {
        this.drawOuter = drawOuter;
        layoutItems();
        invalidate();
    }

    /**
     * The list is kept by reference, not copied, and itemSize is not taken from it.
     */
    public void setGradeSizes(List<Integer> gradeSizes) {
        this.gradeSizes = gradeSizes;
        layoutItems();
        invalidate();
    }

    /**
     * Both callbacks receive the index and half that entry's diameter; onPreview does nothing
     * unless overridden.
     */
    public static class GradeChooseListener {
        public void onSelected(int index, float radius) {
            throw null;
        }

        public void onPreview(int index, float radius) {
        }
    }
}
