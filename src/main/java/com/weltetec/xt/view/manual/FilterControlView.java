/*
 * Turns horizontal swipes into filter-change events on top of the base control view's touch
 * handling. A single-finger move that travels more than 100 px within 800 ms of touch down, while
 * the image is at fit scale, fires at once. When a one-finger gesture ends, checkSwipeOffset also
 * checks how far the fit matrix has shifted the image edges against swipeThreshold.
 * notifyFilterChange sends at most one event per 400 ms. The value 10086 in touchStartX blocks
 * further move-based swipes until the next touchDown.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.util.ScreenUtils;

public class FilterControlView extends BaseControlView {

    /**
     * Sixty dp in pixels; only the edge-offset check on lift uses it.
     */
    public static final int swipeThreshold = ScreenUtils.dpToPx(60);
    public float touchStartX;
    public long touchDownTime;
    public long lastChangeTime;
    public FilterChangeListener filterChangeListener;
    /**
     * These flags gate only checkSwipeOffset; the move-based swipe in handleSwipeDrag ignores
     * them.
     */
    public boolean leftSwipeEnabled = true;
    public boolean rightSwipeEnabled = false;

    public FilterControlView(Context context) {
        super(context);
    }

    public FilterControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        touchStartX = event.getX();
        touchDownTime = System.currentTimeMillis();
        return super.touchDown(event);
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (transformHelper != null) {
            // Panning reaches the base class only when the image is not at fit scale; at fit scale
            // a drag serves only swipe detection.
            if (!transformHelper.isAtFitScale()) {
                super.touchMove(event);
            }
        }
        if (event.getPointerCount() == 1) {
            handleSwipeDrag(event);
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        super.pointerDown(event);
        // Marks the gesture as multi-touch, so touchUp skips the swipe check and then clears the
        // flag.
        pointerDown = true;
    }

    @Override
    public void touchUp(MotionEvent event) {
        super.touchUp(event);
        // Blocks handleSwipeDrag until the next touchDown sets a real start position.
        touchStartX = 10086;

        if (!pointerDown) {
            checkSwipeOffset();
        }
        pointerDown = false;
    }

    public final void notifyFilterChange(float swipeOffset) {
        if (System.currentTimeMillis() - lastChangeTime > 400) {
            if (filterChangeListener != null) {
                // The listener gets true for any offset below 100. A leftward move swipe (below
                // -100) and a rightOffset below -swipeThreshold both give true; a rightward move
                // swipe (above 100) gives false.
                filterChangeListener.onFilterChange(swipeOffset < 100);
                lastChangeTime = System.currentTimeMillis();
            }
        }
        // Runs even when the event is throttled or no listener is set.
        transformHelper.resetTouch();
    }

    public void checkSwipeOffset() {
        if (transformHelper == null) {
            return;
        }
        float offsetX = transformHelper.getOffsetX();
        // Maps the inset edges at x = offsetX and x = viewWidth - offsetX through the fit matrix.
        // Example: offsetX 20 and viewWidth 1080 give points at 20 and 1060; if they map to -180
        // and 860, both offsets are -200.
        float[] points = {
                offsetX,
                0,
                transformHelper.viewWidth - offsetX,
                0
        };
        transformHelper.getFitMatrix().mapPoints(points);

        float leftOffset = points[0] - offsetX;
        float rightOffset = points[2] - (transformHelper.viewWidth - offsetX);

        if (rightOffset < -swipeThreshold && leftSwipeEnabled) {
            notifyFilterChange(rightOffset);
        } else if (leftOffset > swipeThreshold && rightSwipeEnabled) {
            notifyFilterChange(leftOffset);
        }
    }

    public final void handleSwipeDrag(MotionEvent event) {
        if (transformHelper == null) {
            return;
        }
        long duration = System.currentTimeMillis() - touchDownTime;
        // A move swipe counts only with one finger, before the sentinel is set, within 800 ms, and
        // at fit scale.
        if (event.getPointerCount() == 1 && touchStartX != 10086
                && duration < 800 && transformHelper.isAtFitScale()) {
            float swipeOffset = event.getX() - touchStartX;

            if (swipeOffset > 100 || swipeOffset < -100) {
                // The sentinel is set before notifying, so one drag fires at most once.
                touchStartX = 10086;
                notifyFilterChange(swipeOffset);
            }
        }
    }

    public void setSwipeDirections(boolean left, boolean right) {
        leftSwipeEnabled = left;
        rightSwipeEnabled = right;
    }

    public void setFilterChangeListener(FilterChangeListener filterChangeListener) {
        this.filterChangeListener = filterChangeListener;
    }

    public interface FilterChangeListener {
        void onFilterChange(boolean isLeftSwipe);
    }
}
