/*
 * Draws two draggable horizontal guide lines, each with an arrow button at the right edge, and
 * reports their positions, which are pixel y values within the view. setup, or the first onDraw,
 * places the lines inside a vertically centered band of adjustHeight pixels. Touch drags one line
 * or both, bounded by adjustRect or by the whole view when adjustRect is null, and clampLines
 * enforces the bounds and a minimum spacing on release. getNormalizedLine turns a line into a 0..1
 * fraction of the band, and getCurrentPos and setPos move positions in and out as
 * StretchEditInfo.TallerPos. The button bitmaps are recycled on detach and decoded again on
 * attach, so geometry that reads them belongs between those two calls.
 */
package com.weltetec.xt.view.manual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.video.StretchEditInfo;

public class TallerControlView extends View {
    public Bitmap downBitmap;
    public Bitmap upBitmap;
    public Bitmap legBitmap;

    public Paint linePaint;

    public Rect srcRect = new Rect();
    public RectF dstRect = new RectF();

    /**
     * Pixel y of the upper line; setPos can set any value, and clampLines restores the bounds and
     * spacing.
     */
    public float topLine;
    public float bottomLine;

    public RectF adjustRect;
    public float lastTouchY;

    public boolean showGuidelines = true;
    public boolean responseTouch = true;

    /**
     * Chosen in onTouchDown and read by onTouchMove to decide which lines a drag moves.
     */
    public int dragMode = 0;  // 0:nothing, 1:moveTop, 2:moveBottom;  3:moveBoth

    public boolean adjustInitialized;

    public int viewHeight;
    public int viewWidth;
    public int mode;
    public int adjustHeight;   // 调整区域控件的高度

    public TallerControlListener controlListener;

    public StretchEditInfo.TallerPos originalPos;

    /**
     * Gives the x at which the bitmap's right edge meets the view's right edge; for example, a
     * 120-pixel button in a 1080-pixel view starts at 960. A missing or recycled bitmap gives 0.
     */
    public final float getBitmapOffset(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0F;
        }
        return getWidth() - bitmap.getWidth();
    }

    /**
     * Without an explicit rect, the whole view from setup's size bounds the lines.
     */
    private RectF getAdjustRectF() {
        return adjustRect == null ? new RectF(0F, 0F, viewWidth, viewHeight) : adjustRect;
    }

    /*
     * 返回归一化之后的line值
     */
    public final float getNormalizedLine(boolean upLine, Matrix matrix) {
        // The band is centered vertically; for example, a 1600-pixel view with a 1000-pixel band
        // starts the band at 300, so a line at 800 normalizes to 0.5 and one at 200 clamps to 0.
        float adjustTop = (viewHeight - adjustHeight) * 0.5F;
        float normalTopLine = topLine;
        float normalBottomLine = bottomLine;
        // Taking the min or max returns the upper or lower line even when the two have crossed.
        float finalNormalLine =
                upLine ? Math.min(normalTopLine, normalBottomLine) : Math.max(normalTopLine, normalBottomLine);
        float adjustControlHeight = adjustHeight;

        if (matrix != null) {
            float[] points = new float[]{0F, finalNormalLine};
            matrix.mapPoints(points);
            finalNormalLine = points[1];
        }

        // 归一化的line值不能超出调整区域
        finalNormalLine = Math.max(finalNormalLine - adjustTop, 0F);
        finalNormalLine = Math.min(finalNormalLine, adjustControlHeight);

        // adjustHeight must be positive; with 0, the clamp above leaves 0 and the result is 0/0,
        // NaN.
        return finalNormalLine / adjustControlHeight;
    }

    // 修正两条调整线之间的最小距离，并将调整线限制在调整区域内
    public final void clampLines() {
        adjustRect = getAdjustRectF();
        // The down button's height is the minimum gap, so downBitmap must be loaded when this
        // runs.
        float lineSpace = downBitmap.getHeight();
        if (topLine >= adjustRect.top && bottomLine <= adjustRect.bottom) {
            float space = Math.abs(bottomLine - topLine);
            // Spacing that is too small is widened equally on both sides; for example, lines at
            // 500 and 520 with a 60-pixel minimum move to 480 and 540.
            if (space < lineSpace) {
                space = lineSpace - space;
                space *= 0.5f;
                topLine -= space;
                bottomLine += space;
            }
        }
        // A line pushed past an edge is pinned to it, and the other line is moved to restore the
        // gap only as far as the opposite edge allows.
        if (topLine < adjustRect.top) {
            topLine = adjustRect.top;
            if (Math.abs(bottomLine - topLine) < lineSpace) {
                bottomLine = Math.min(adjustRect.bottom, topLine + lineSpace);
            }
        }
        if (bottomLine > adjustRect.bottom) {
            bottomLine = adjustRect.bottom;
            if (Math.abs(bottomLine - topLine) < lineSpace) {
                topLine = Math.max(adjustRect.top, bottomLine - lineSpace);
            }
        }
        invalidate();
    }

    public final void initResources() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);

        // 上下按钮图片的初始化
        downBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_down);
        upBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_up);

        // 直线图片的初始化
        legBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.manual_adjust_legs_line);
        // The full line bitmap is the source, and onDraw stretches it into dstRect for each line.
        srcRect.set(0, 0, legBitmap.getWidth(), legBitmap.getHeight());
    }

    public final void resetLines() {
        adjustInitialized = true;
        float adjustTop = (viewHeight - adjustHeight) * 0.5F;
        // Places the lines at 50% and 80% of the band; with a 1000-pixel band starting at 300,
        // they land at 800 and 1100.
        topLine = adjustHeight * 0.5F + adjustTop;
        bottomLine = adjustHeight * 0.8F + adjustTop;
        // Saves the starting pose so callers can later compare with it or return to it through
        // getOriginalPos and setPos.
        originalPos = getCurrentPos();

        if (controlListener != null) {
            controlListener.onLinesReset();
        }
    }

    /**
     * Only y is tested: the area runs from the top of the up button to the bottom of the down
     * button, across the full width.
     */
    public final boolean isInTouchArea(float x, float y) {
        float top = topLine - upBitmap.getHeight() * 0.5F;
        float bottom = bottomLine + downBitmap.getHeight() * 0.5F;
        return top <= y && y <= bottom;
    }

    public final void onTouchDown(MotionEvent event) {
        // The top line is checked first, so when both lines lie within this half button height of
        // the touch, the top line is the one dragged.
        int dragDrawable = (int) (upBitmap.getHeight() * 0.5f);
        if (Math.abs(topLine - event.getY()) < dragDrawable) {
            dragMode = 1;
        } else if (Math.abs(bottomLine - event.getY()) < dragDrawable) {
            dragMode = 2;
        } else if (topLine < event.getY() && event.getY() < bottomLine) {
            dragMode = 3;
        } else {
            // A touch that hits neither line nor the space between them moves nothing, but it
            // still counts as handled and the listener still gets its callbacks.
            dragMode = 0;
        }
        lastTouchY = event.getY();

        if (controlListener != null) {
            controlListener.onLineDragStart();
        }
        if (controlListener != null) {
            controlListener.onLineDragBegin();
        }
        if (controlListener != null) {
            controlListener.onLinesChanged();
        }
        invalidate();
    }

    public final void onTouchMove(MotionEvent event) {
        adjustRect = getAdjustRectF();
        // Each move applies only the change since the previous event, measured from lastTouchY.
        float modify = event.getY() - lastTouchY;
        lastTouchY = event.getY();
        float minSpace = downBitmap.getHeight();
        if (dragMode == 1) {
            topLine = topLine + modify;
            // The spacing limit is applied last, so it wins over the top edge when the two
            // conflict.
            topLine = Math.max(adjustRect.top, topLine);
            topLine = Math.min(bottomLine - minSpace, topLine);

        } else if (dragMode == 2) {
            bottomLine = bottomLine + modify;
            bottomLine = Math.min(adjustRect.bottom, bottomLine);
            bottomLine = Math.max(topLine + minSpace, bottomLine);

        } else if (dragMode == 3) {
            float tempTopLine = topLine + modify;
            float tempBottomLine = bottomLine + modify;

            // Both lines shift by one amount, reduced so that neither passes the edge; for
            // example, a top line at 120 with the edge at 100 and a move of -50 moves only -20.
            // The minimum spacing is left to clampLines on release.
            modify += Math.max(0F, adjustRect.top - tempTopLine);
            modify -= Math.max(0F, tempBottomLine - adjustRect.bottom);
            topLine += modify;
            bottomLine += modify;
        }

        if (controlListener != null) {
            controlListener.onLinesChanged();
        }
        invalidate();
    }

    public final void onTouchUp(MotionEvent event) {
        dragMode = 0;
        // Clamping on release applies the spacing rule that a mode 3 drag does not enforce.
        clampLines();

        if (controlListener != null) {
            controlListener.onLineDragEnd();
        }
    }

    public TallerControlView(Context context) {
        super(context);
        initResources();
    }

    public int getAdjustHeight() {
        return adjustHeight;
    }

    public float getLineBottom() {
        return bottomLine;
    }

    public float getLineTop() {
        return topLine;
    }

    public float getNormalizeBottomLine() {
        return getNormalizedLine(false, null);
    }

    public float getNormalizeTopLine() {
        return getNormalizedLine(true, null);
    }

    public StretchEditInfo.TallerPos getOriginalPos() {
        return originalPos;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Calling this again resets the lines, replacing any position set earlier.
     */
    public void setup(int width, int height, int mode, int adjustHeight) {
        this.viewHeight = height;
        this.viewWidth = width;
        this.mode = mode;
        this.adjustHeight = adjustHeight;
        resetLines();
    }

    public void setAdjustRect(RectF adjustRect) {
        this.adjustRect = adjustRect;
    }

    public void setControlListener(TallerControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * Sets the lines without clamping, so a position outside the band stays until the next release
     * calls clampLines; null is ignored.
     */
    public void setPos(StretchEditInfo.TallerPos pos) {
        if (pos == null) {
            return;
        }
        this.topLine = pos.lineTop;
        this.bottomLine = pos.lineBottom;

        if (controlListener != null) {
            controlListener.onLinesChanged();
        }
        invalidate();
    }

    public void setResponseTouch(boolean touchResponsive) {
        this.responseTouch = touchResponsive;
    }

    public void setShowGuidelines(boolean show) {
        if (this.showGuidelines != show) {
            this.showGuidelines = show;
            invalidate();
        }
    }

    /**
     * Only the two button bitmaps are released; onAttachedToWindow decodes them again.
     */
    public final void releaseBitmaps() {
        if (upBitmap != null && !upBitmap.isRecycled()) {
            upBitmap.recycle();
            upBitmap = null;
        }

        if (downBitmap != null && !downBitmap.isRecycled()) {
            downBitmap.recycle();
            downBitmap = null;
        }
    }

    public StretchEditInfo.TallerPos getCurrentPos() {
        return new StretchEditInfo.TallerPos(topLine, bottomLine);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (upBitmap == null || upBitmap.isRecycled()) {
            upBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_up);
        }
        if (downBitmap == null || downBitmap.isRecycled()) {
            downBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_down);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        releaseBitmaps();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!showGuidelines) {
            return;
        }
        if (upBitmap == null || upBitmap.isRecycled()) {
            return;
        }
        // If setup never ran, the lines are placed here from whatever sizes are stored, which are
        // 0 by default.
        if (!adjustInitialized) {
            resetLines();
        }

        // The line runs from the left edge to where the button starts and is half the button width
        // thick; for example, a 120-pixel-wide button gives a 60-pixel band centered on the line.
        float lineWidth = getWidth() - upBitmap.getWidth();
        float lineHeight = upBitmap.getWidth() * 0.25F;
        float lineTop = topLine - lineHeight;
        dstRect.set(0, lineTop, lineWidth, lineTop + lineHeight * 2F);
        canvas.drawBitmap(legBitmap, srcRect, dstRect, linePaint);
        float offsetTop = topLine - upBitmap.getHeight() * 0.5F;
        canvas.drawBitmap(upBitmap, getBitmapOffset(upBitmap), offsetTop, linePaint);

        float lineBottom = downBitmap.getWidth() * 0.25F;
        float bottomLineTop = bottomLine - lineBottom;
        dstRect.set(0, bottomLineTop, lineWidth, bottomLineTop + lineBottom * 2F);
        canvas.drawBitmap(legBitmap, srcRect, dstRect, linePaint);
        float offsetBottom = bottomLine - downBitmap.getHeight() * 0.5F;
        canvas.drawBitmap(downBitmap, getBitmapOffset(downBitmap), offsetBottom, linePaint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Refusing ACTION_DOWN when touch is off or the touch misses the lines leaves the
                // gesture to other views, and later events of that gesture do not arrive here.
                if (responseTouch && isInTouchArea(event.getX(), event.getY())) {
                    onTouchDown(event);
                } else {
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;

            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;

            default:
                break;
        }

        return true;
    }

    public interface TallerControlListener {
        void onLineDragStart();

        void onLineDragEnd();

        void onLineDragBegin();

        void onLinesChanged();

        void onLinesReset();
    }
}
