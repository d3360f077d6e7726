/*
 * Turns horizontal scrolling of its content into a progress value from -1 to 1, where a scroll to
 * the middle means 0. During a drag, each scroll change goes to onProgress. On finger lift the
 * view sets isSnapping and posts a scroll to the nearest of maxValue equal steps, and the next
 * scroll change is reported once as onSettle. setMaxValue recomputes totalWidth and the stops
 * together.
 */
package com.weltetec.xt.view.manual.crop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.util.ScreenUtils;

import java.util.HashSet;
import java.util.Set;

public class CropScrollView extends HorizontalScrollView {

    public boolean isSnapping;
    public boolean isTouchDown;
    public CropScrollListener listener;
    public int lastScrollX;
    public int centerScrollX;
    public int maxValue = 90;
    public int totalWidth = ScreenUtils.dpToPx(8f) * (maxValue * 2) + ScreenUtils.dpToPx(2f) - ScreenUtils.dpToPx(2f);
    public Set<Integer> scrollStops = new HashSet<>();

    public interface CropScrollListener {
        void onSettle(float progress);
        void onProgress(float progress);
    }

    public CropScrollView(Context context) {
        this(context, null);
    }

    public CropScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeStops();
        // Deferred so the child has been laid out, since HorizontalScrollView clamps scroll
        // positions to its child; scrolling to the center earlier could leave it at 0.
        postDelayed(this::scrollToCenter, 50);
    }

    private void scrollToX(int x) {
        scrollTo(x, 0);
    }

    public final void snapToNearestStop() {
        int scrollX = getScrollX();
        // Rounds to the nearest of maxValue steps. With maxValue 90, a scrollX at 0.37 of
        // totalWidth gives round(33.3) = 33, so the target is 33 steps of totalWidth/90.
        int closest = Math.round(scrollX / (float) totalWidth * maxValue);
        int closestX = (int) (totalWidth / (float) maxValue * closest);
        postDelayed(() -> scrollToX(closestX), 10);
    }

    public final void computeStops() {
        int step = maxValue;
        float partial = (float) totalWidth / (float) maxValue;
        // Stops run from 0 to totalWidth inclusive. The last one is totalWidth itself, so rounding
        // cannot leave it short. The center stop is the one at maxValue/2, which is 45 for 90.
        for (int i = 0; i <= step; i++) {
            if (i == step) {
                scrollStops.add(totalWidth);
            } else {
                int stop = Math.round(i * partial);
                scrollStops.add(stop);
                if (i == step / 2) {
                    centerScrollX = stop;
                }
            }
        }
    }

    public void scrollToCenter() {
        scrollTo(centerScrollX, 0);
    }

    public final void notifyProgress() {
        if (listener != null && totalWidth > 0) {
            listener.onProgress(getProgress());
        }
    }

    @Override
    public void fling(int velocityX) {
        // Strongly damped so the wheel barely coasts after release.
        super.fling(velocityX / 10000);
    }

    public float getProgress() {
        int scrollX = getScrollX();
        // Maps 0 to -1, totalWidth/2 to 0 and totalWidth to 1.
        return (scrollX / (float) totalWidth - 0.5f) * 2;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The first scroll change after a lift is the snap, so it is reported as settled and the
        // flag is cleared. onTouchEvent sets the flag only when a listener exists.
        if (isSnapping) {
            listener.onSettle(getProgress());
            isSnapping = false;
        } else {
            notifyProgress();
            lastScrollX = getScrollX();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        int action = ev.getAction() & 0xFF;
        if (action == MotionEvent.ACTION_DOWN) {
            isTouchDown = true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (listener != null) {
                isSnapping = true;
                snapToNearestStop();
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.totalWidth = ScreenUtils.dpToPx(8f) * (maxValue * 2) + ScreenUtils.dpToPx(2f) - ScreenUtils.dpToPx(2f);
        computeStops();
    }

    public void setOnScrollListener(CropScrollListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        // Inverse of getProgress: 0.5 gives three quarters of totalWidth, before snapping to a
        // step.
        int x = (int) ((progress + 1) / 2f * totalWidth);
        scrollTo(x, 0);
        snapToNearestStop();
    }
}
