/*
 * Draws a vertical text wheel that shows a list of items and highlights the row in its centre
 * band. Attributes read once in the constructor set the row height, width, text size and colours.
 * A WheelScroller owns the scroll state, handles touch and computeScroll, and reports the current
 * index. onMeasure sizes the view from the row height and item count, then rebuilds the centre,
 * upper and lower rects. onDraw then fills the centre band, draws the rows around the scrolled
 * position, and draws the divider lines on top.
 */
package com.weltetec.xt.view.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import app.ui.picker.WheelPickerListener;
import app.ui.picker.WheelScroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WheelPicker<T> extends View {
    /**
     * Holds every entry. setEntries clears and refills this same list, so the field's reference
     * never changes.
     */
    public final List<T> items = new ArrayList<>();

    public int contentWidth;  // 滚轮宽度
    public int itemHeight;
    /**
     * Set to the entry count by setEntries. It sets both how many rows drawItems covers and the
     * preferred height.
     */
    public int itemCount;
    public boolean cyclic;   // 是否循环模式

    public TextPaint normalTextPaint;
    public TextPaint selectedTextPaint;
    public Paint dividerPaint;  // 辅助线
    public Paint centerPaint;  // 选中矩形
    public Rect upperRect;
    public Rect centerRect;
    public Rect lowerRect;

    /**
     * Created in the constructor with this view, so it can be used by every method after
     * construction.
     */
    public WheelScroller controller;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        TypedArray stateTypedArray = context.obtainStyledAttributes(attrs, R.styleable.WheelPicker);
        boolean cyclic = stateTypedArray.getBoolean(0, false);
        // Attribute indexes refer to positions in R.styleable.WheelPicker, not resource ids.
        int contentWidth = stateTypedArray.getDimensionPixelOffset(6, dp(70));
        int itemHeight = stateTypedArray.getDimensionPixelOffset(5, dp(36));
        int wheelTextSize = stateTypedArray.getDimensionPixelSize(9, dp(17));

        int wheelTextColor = stateTypedArray.getColor(8, Color.parseColor("#608E76FF"));
        int wheelSelectedTextColor = stateTypedArray.getColor(7, Color.parseColor("#8E76FF"));

        int dividerColor = stateTypedArray.getColor(1, Color.parseColor("#00000000"));
        int centerColor = stateTypedArray.getColor(3, Color.parseColor("#00000000"));
        stateTypedArray.recycle();

        this.cyclic = cyclic;
        this.contentWidth = contentWidth;
        this.itemHeight = itemHeight;

        normalTextPaint = new TextPaint();
        normalTextPaint.setAntiAlias(true);
        normalTextPaint.setTextAlign(Paint.Align.CENTER);
        normalTextPaint.setTextSize(wheelTextSize);
        normalTextPaint.setColor(wheelTextColor);

        selectedTextPaint = new TextPaint();
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setTextSize(wheelTextSize);
        selectedTextPaint.setColor(wheelSelectedTextColor);
        selectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dp(1f));
        dividerPaint.setColor(dividerColor);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(centerColor);

        controller = new WheelScroller(context, this);
    }

    /**
     * Rounds to the nearest pixel. For example, 70dp at density 2.75 gives 192.5 + 0.5 = 193.
     */
    public final int dp(float dpValue) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * The dividers sit on the top and bottom edges of centerRect, so updateRects must have run
     * first.
     */
    public final void drawDividers(Canvas canvas) {
        Rect centerRect = this.centerRect;
        int startX = centerRect.left;
        canvas.drawLine(startX, centerRect.top, centerRect.right, centerRect.top, dividerPaint);
        canvas.drawLine(startX, centerRect.bottom, centerRect.right, centerRect.bottom, dividerPaint);
    }

    public final void drawCenterRect(Canvas canvas) {
        canvas.drawRect(centerRect, centerPaint);
    }

    @Override
    public void computeScroll() {
        controller.updateScroll();
    }

    /**
     * Skips positions that getItemAt maps to null, which are out of range when the wheel is not
     * cyclic, or every position when the list is empty.
     */
    public void drawItem(Canvas canvas, int pos, int remainder) {
        T item = getItemAt(pos);
        if (item == null) {
            return;
        }

        final int centerX = centerRect.centerX();
        final int centerY = centerRect.centerY();

        // 计算需要偏移的距离
        final int scaledItems = controller.getScrolledItems();
        // Vertical distance of this row from the centre. With itemHeight 36 and remainder 10, the
        // row at the scrolled position sits at -10 and the next row at 36 - 10 = 26.
        int displacement = (pos - scaledItems) * itemHeight - remainder;
        Paint.FontMetrics metrics = normalTextPaint.getFontMetrics();
        // Font top is negative and bottom positive, so their mean is the baseline's offset from
        // the text's middle. Subtracting it centres the glyphs on the row's y.
        int fontOffset = (int) ((metrics.top + metrics.bottom) / 2);
        String itemText = String.valueOf(item);
        // Only a row within half a row height of the centre uses the bold selected paint. In the
        // example above, -10 qualifies and 26 exceeds 18, so it does not.
        TextPaint curPaint = Math.abs(displacement) <= (float) itemHeight / 2 ? selectedTextPaint : normalTextPaint;
        // 开始绘制
        canvas.drawText(itemText, 0, itemText.length(), centerX, centerY + displacement - fontOffset, curPaint);
    }

    public final void drawItems(Canvas canvas) {
        int start, end;
        int scaledItems = controller.getScrolledItems();
        int remainder = controller.getRemainderOffset();

        // For itemCount 5, halfItem is 3. With no remainder the loop draws scrolled-3 up to
        // scrolled+2, and a nonzero remainder adds one extra row on the side it points to.
        int halfItem = (itemCount + 1) / 2;
        if (remainder < 0) {
            start = scaledItems - halfItem - 1;
            end = scaledItems + halfItem;
        } else if (remainder > 0) {
            start = scaledItems - halfItem;
            end = scaledItems + halfItem + 1;
        } else {
            start = scaledItems - halfItem;
            end = scaledItems + halfItem;
        }

        for (int i = start; i < end; i++) {
            drawItem(canvas, i, remainder);
        }
    }

    /**
     * In cyclic mode negative indexes wrap forward. With size 5, index -7 gives -7 % 5 = -2, plus
     * 5 = 3.
     */
    public T getItemAt(int index) {
        int size = items.size();
        if (size == 0) {
            return null;
        }
        T item = null;
        if (isCyclic()) {
            int newIndex = index % size;
            if (newIndex < 0) {
                newIndex += size;
            }
            item = items.get(newIndex);
        } else if (index >= 0 && index < size) {
            item = items.get(index);
        }

        return item;
    }


    /**
     * Always bounds-checked with no wrapping, unlike getItemAt. It returns null for any index
     * outside the list.
     */
    public T getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }

        return items.get(index);
    }

    public int getCurrentIndex() {
        return controller.getCurrentIndex();
    }

    public T getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int getItemSize() {
        return items.size();
    }

    public WheelPickerListener getOnWheelChangedListener() {
        return controller.listener;
    }

    /**
     * Uses itemCount, so the preferred height grows with the number of entries.
     */
    public int getPrefHeight() {
        return getPaddingTop() + getPaddingBottom() + itemHeight * itemCount;
    }

    public int getPrefWidth() {
        return getPaddingLeft() + getPaddingRight() + contentWidth;
    }

    public int getSelectedTextColor() {
        return selectedTextPaint.getColor();
    }

    public int getTextColor() {
        return normalTextPaint.getColor();
    }

    public float getTextSize() {
        return normalTextPaint.getTextSize();
    }


    public boolean isCyclic() {
        return cyclic;
    }

    public void scrollToIndex(int index, boolean smooth) {
        controller.scrollToIndex(index, smooth);
    }

    /**
     * With top padding 0 and a content bottom at 180, halfHeight is 90. itemHeight 36 then puts
     * centerRect at 72 to 108, and the upper and lower rects fill the space above and below it.
     */
    public final void updateRects() {
        int paddingLeft = getPaddingLeft();
        int viewRight = getMeasuredWidth() - getPaddingRight();
        int viewTop = getPaddingTop();
        int viewBottom = getMeasuredHeight() - getPaddingBottom();

        int halfHeight = (viewTop + viewBottom) / 2;
        centerRect = new Rect();
        centerRect.left = paddingLeft;
        centerRect.right = viewRight;
        centerRect.top = halfHeight - itemHeight / 2;
        centerRect.bottom = halfHeight + itemHeight / 2;

        upperRect = new Rect();
        upperRect.left = paddingLeft;
        upperRect.right = viewRight;
        upperRect.top = viewTop;
        upperRect.bottom = halfHeight - itemHeight / 2;

        lowerRect = new Rect();
        lowerRect.left = paddingLeft;
        lowerRect.right = viewRight;
        lowerRect.top = halfHeight + itemHeight / 2;
        lowerRect.bottom = viewBottom;

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order sets the layering: background, centre band, text, then dividers on top.
        canvas.drawColor(Color.parseColor("#05FF0000"));
        drawCenterRect(canvas);
        drawItems(canvas);
        drawDividers(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int resultWidth = widthSize;
        int resultHeight = heightSize;
        // Only an EXACTLY dimension is kept as given. Any other mode falls back to the preferred
        // size from padding plus contentWidth or itemHeight times itemCount.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // 宽高均为exactly时使用指定的宽高
        } else if (widthMode == MeasureSpec.EXACTLY) {
            resultHeight = getPrefHeight();
        } else if (heightMode == MeasureSpec.EXACTLY) {
            resultWidth = getPrefWidth();
        } else {
            resultWidth = getPrefWidth();
            resultHeight = getPrefHeight();
        }
        setMeasuredDimension(resultWidth, resultHeight);
        // The rects depend on the measured size, so they are rebuilt on every measure. Drawing
        // needs centerRect to be non-null.
        updateRects();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return controller.handleTouchEvent(event);
    }

    public void setCurrentIndex(int index) {
        scrollToIndex(index, false);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        controller.resetScroll();
        invalidate();
    }

    /**
     * A null or empty array leaves the list empty, so itemCount becomes 0 and getItemAt returns
     * null for every row.
     */
    public void setEntries(T... entries) {
        items.clear();
        if (entries != null && entries.length > 0) {
            Collections.addAll(items, entries);
        }
        itemCount = items.size();
        controller.resetScroll();
        invalidate();
    }

    public void setEntries(Collection<T> data) {
        items.clear();
        if (data != null && data.size() > 0) {
            items.addAll(data);
        }
        itemCount = items.size();
        controller.resetScroll();
        invalidate();
    }

    public void setOnWheelChangedListener(WheelPickerListener listener) {
        this.controller.listener = listener;
    }

    public void setSelectedTextColor(int color) {
        selectedTextPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        normalTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets both paints together, so the selected and normal rows keep the same size.
     */
    public void setTextSize(int size) {
        normalTextPaint.setTextSize(size);
        selectedTextPaint.setTextSize(size);
        invalidate();
    }
}
