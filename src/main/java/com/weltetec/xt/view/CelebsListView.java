/*
 * Draws a list of titles as rounded chips laid out left to right, wrapping to new rows, with one
 * chip drawn as selected. layoutItems computes one RectF per title and caches it in itemRects.
 * onMeasure, onDraw and touch handling all share that cache, and setTitleList discards it. A
 * touch-up reports the index of the chip under the finger to the OnItemSelectListener. The caller
 * chooses the highlighted chip through setSelectedIndex, which does not redraw by itself. The
 * margin and padding setters leave the cache in place, so they must be called before setTitleList
 * to change the layout.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CelebsListView extends View {
    public CelebsListView(Context context) {
        super(context);
        init();
    }

    public CelebsListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CelebsListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Turns on anti-aliasing and bitmap filtering for every draw call made on the canvas in
     * onDraw.
     */
    private final PaintFlagsDrawFilter drawFilter =
            new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static final float textSize = ScreenUtils.spToPx(14f);
    private static final int textColor = Color.parseColor("#585858");

    /**
     * Height of the bounds of "A" in textPaint. It sets the item height and vertically centres the
     * text baseline.
     */
    private float textHeight;

    private float itemVerticalMargin = ScreenUtils.dpToPx(10f);
    private float itemHorizontalMargin = ScreenUtils.dpToPx(10f);

    private float itemVerticalPadding = ScreenUtils.dpToPx(12f);
    private float itemHorizontalPadding = ScreenUtils.dpToPx(15f);

    /**
     * At 0 dp, every cornerOffset term in layoutItems adds nothing, so the first chip sits at (0,
     * 0).
     */
    private static final float cornerOffset = ScreenUtils.dpToPx(0f);

    private static final float cornerRadius = ScreenUtils.dpToPx(10f);
    private static final int itemBgColor = Color.parseColor("#ffffff");

    /**
     * -1 means no chip is selected or pressed.
     */
    private int selectedIndex = -1;
    private int pressedIndex = -1;
    /**
     * Null means the layout must be rebuilt on the next measure, draw or touch.
     */
    private List<RectF> itemRects;
    /**
     * Built lazily from the selected chip's rect in onDraw; setPressedIndex nulls it so the next
     * draw rebuilds it.
     */
    private LinearGradient gradient;
    private Paint textPaint;
    private Paint selectPaint;
    private Paint itemBgPaint;
    private List<String> titleList;
    private OnItemSelectListener onItemSelectListener;

    /**
     * Lays the chips out with the spec sizes and returns the bottom of the last rect. That rect is
     * always on the lowest row because top never decreases. It returns 0 for no titles. Example:
     * textHeight 30 and vertical padding 36 give item height 102; a second row with margin 30
     * starts at 132 and ends at 234.
     */
    private int measureHeight(int widthMeasureSpec, int heightMeasureSpec) {
        layoutItems(widthMeasureSpec, heightMeasureSpec);
        if (titleList == null || titleList.isEmpty()
                || itemRects == null || itemRects.isEmpty()) {
            return 0;
        }

        return (int) itemRects.get(itemRects.size() - 1).bottom;
    }

    /**
     * Returns the first rect containing the point, or -1. Zero-width rects of empty titles never
     * match, because RectF.contains needs left < right.
     */
    private int findItemIndex(float x, float y) {
        layoutItems(getWidth(), getHeight());
        if (itemRects != null) {
            for (int i = 0; i < itemRects.size(); i++) {
                RectF rectF = itemRects.get(i);
                if (rectF.contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Text width plus padding on both sides, truncated: 100.6 + 2 × 45 = 190.6 gives 190.
     */
    private int measureItemWidth(String titleTextView) {
        return (int) (textPaint.measureText(titleTextView)
                + 2 * itemHorizontalPadding);
    }

    private void init() {
        initTextPaint();
        initBackgroundPaints();
    }

    /**
     * Builds itemRects once and keeps it until setTitleList discards it. Chips go left to right
     * and wrap when the next one would pass availableWidth. An empty title gets a zero-width rect
     * in place, which draws and hits nothing, so rect i stays title i's.
     */
    private void layoutItems(int availableWidth, int availableHeight) {
        if (itemRects != null
                || availableWidth < 0 || availableHeight < 0
                || titleList == null || titleList.isEmpty()) {
            return;
        }
        itemRects = new ArrayList<>();
        float left = cornerOffset / 2f;
        float top = cornerOffset / 2f;
        for (String titleTextView : titleList) {
            if (TextUtils.isEmpty(titleTextView)) {
                itemRects.add(new RectF(left, top, left, top + getItemHeight()));
                continue;
            }
            float width = measureItemWidth(titleTextView);
            float height = getItemHeight();
            // horizontal space taken by the item, including the offset
            float occupiedWidth = (int) (width + cornerOffset);
            // Example with availableWidth 500, margin 30 and two chips of width 200: the first
            // goes at 0 and left becomes 230. The second fits (230 + 200 = 430) and left becomes
            // 460. A third would reach 660, so it wraps to the next row.
            if (left + occupiedWidth > availableWidth) {
                left = (int) (cornerOffset / 2f);
                top += itemVerticalMargin + height + cornerOffset;
            }
            RectF rectF = new RectF(left, top, left + width, top + height);
            itemRects.add(rectF);
            left += occupiedWidth + itemHorizontalMargin;
        }
    }

    private void initBackgroundPaints(){
        itemBgPaint = new Paint();
        itemBgPaint.setStyle(Paint.Style.FILL);
        itemBgPaint.setColor(itemBgColor);

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.FILL);
    }

    private void createGradient(RectF rectF) {
        // Spans the selected rect horizontally, from its left to its right edge at the same y.
        gradient = new LinearGradient(rectF.left, rectF.top, rectF.right,
                rectF.top,
                new int[]{Color.parseColor("#5C60DF"), Color.parseColor("#5C60DF")}, null,
                Shader.TileMode.REPEAT);
    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // Centred alignment lets onDraw pass the chip's centreX as the text x.
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect rect = new Rect();
        textPaint.getTextBounds("A", 0, 1, rect);
        textHeight = rect.height();
    }

    /**
     * Does nothing without titles or when the index is unchanged; otherwise it forces the gradient
     * to be rebuilt and redraws.
     */
    private void setPressedIndex(int index) {
        if (titleList == null || titleList.isEmpty()) {
            return;
        }
        if (this.pressedIndex == index) {
            return;
        }
        this.pressedIndex = index;
        gradient = null;
        invalidate();
    }

    /**
     * Truncated to int, so the rect heights and row spacing use whole pixels.
     */
    public int getItemHeight() {
        return (int) (textHeight + 2 * itemVerticalPadding);
    }

    public float getItemHorizontalMargin() {
        return itemHorizontalMargin;
    }

    public float getItemHorizontalPadding() {
        return itemHorizontalPadding;
    }

    public float getItemVerticalMargin() {
        return itemVerticalMargin;
    }

    public float getItemVerticalPadding() {
        return itemVerticalPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);

        layoutItems(getWidth(), getHeight());
        if (titleList == null || titleList.isEmpty()
                || itemRects == null || itemRects.isEmpty()) {
            return;
        }

        // Indexes itemRects by title index, relying on layoutItems adding one rect per title,
        // empty ones included.
        for (int i = 0; i < titleList.size(); i++) {
            String title = titleList.get(i);
            RectF rectF = itemRects.get(i);
            if (i == selectedIndex) {
                if (gradient == null) {
                    createGradient(rectF);
                    selectPaint.setShader(gradient);
                }
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, selectPaint);
                textPaint.setColor(Color.WHITE);
            } else {
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, itemBgPaint);
            }

            float x = rectF.centerX();
            // Baseline at centre plus half the cap height centres capital letters vertically in
            // the chip.
            float y = rectF.centerY() + textHeight / 2f;
            canvas.drawText(title, x, y, textPaint);

            // Restores the normal text colour after each chip so the white used for the selected
            // chip does not carry over.
            textPaint.setColor(textColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets default dimensions first; only the wrap_content cases below replace them. If
        // neither dimension is wrap_content, super's result stands. This needs layout params,
        // which a parent supplies before measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Builds and caches the layout against the spec width, so onDraw reuses it rather than
        // laying out again with the final width.
        int measureHeight = measureHeight(widthSize, heightSize);
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Both wrap_content: takes the spec width and the content height.
            setMeasuredDimension(widthSize, measureHeight);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Width only: both spec sizes are kept as given.
            setMeasuredDimension(widthSize, heightSize);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Height only: spec width with the content height.
            setMeasuredDimension(widthSize, measureHeight);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int index = findItemIndex(event.getX(), event.getY());
                if (index != -1 && index != pressedIndex) {
                    setPressedIndex(index);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Reports the chip under the finger at release, which may differ from the one
                // pressed on ACTION_DOWN.
                int index = findItemIndex(event.getX(), event.getY());
                if (index != -1 && onItemSelectListener != null) {
                    onItemSelectListener.onItemSelected(index);
                }
                // pressedIndex is reset directly rather than through setPressedIndex, so the
                // gradient is kept.
                pressedIndex = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                pressedIndex = -1;
                invalidate();
                break;
        }
        // Consuming every event, including the first DOWN, is what makes the view receive the
        // later UP.
        return true;
    }

    /**
     * These four setters do not clear itemRects or trigger a layout.
     */
    public void setItemHorizontalMargin(float itemHorizontalMargin) {
        this.itemHorizontalMargin = itemHorizontalMargin;
    }

    public void setItemHorizontalPadding(float itemHorizontalPadding) {
        this.itemHorizontalPadding = itemHorizontalPadding;
    }

    public void setItemVerticalMargin(float itemVerticalMargin) {
        this.itemVerticalMargin = itemVerticalMargin;
    }

    public void setItemVerticalPadding(float itemVerticalPadding) {
        this.itemVerticalPadding = itemVerticalPadding;
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    /**
     * No invalidate here; the caller must redraw for the new selection to appear.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Copies the titles into this view's own list; a null argument throws NullPointerException
     * from addAll. Dropping itemRects forces a fresh layout, but nothing requests layout or a
     * redraw.
     */
    public void setTitleList(List<String> titleList) {
        if (this.titleList == null) {
            this.titleList = new ArrayList<>();
        }
        this.titleList.clear();
        this.titleList.addAll(titleList);
        if (this.itemRects != null) {
            this.itemRects.clear();
            this.itemRects = null;
        }
    }

    public interface OnItemSelectListener {

        void onItemSelected(int index);

    }
}
