/*
 * Horizontal scroll view that scales fling speed, lets a listener decide touch interception, and
 * turns scroll changes into started, scrolled and stopped events. Stopping is detected by polling:
 * the first change posts scrollStopChecker, which re-posts itself until no change has been seen
 * for longer than scrollStopDelay. Moves made through scrollTo are kept out of these events by the
 * programmaticScroll flag.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

    public ScrollChangedListener scrollChangedListener;

    public long lastScrollTime = -1;

    public int lastScrollX = 0;

    public int getLastScrollX() {
        return lastScrollX;
    }

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float speedFactor = 1;

    public void setSpeed(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    @Override
    public void fling(int velocityX) {
        // For example, with speedFactor 0.5 a fling of 4000 px/s starts at 2000.
        super.fling((int) (velocityX * speedFactor));
    }

    public InterceptListener interceptListener;

    public void setInterceptListener(InterceptListener listener) {
        this.interceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptListener != null) {
            // The base handler still runs so its drag tracking sees every event, but the
            // listener's answer is what gets returned.
            super.onInterceptTouchEvent(ev);
            return interceptListener.onIntercept(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public boolean programmaticScroll = true;

    @Override
    public void scrollTo(int x, int y) {
        // Clearing the flag makes onScrollChanged drop the change this call causes. The start
        // callback fires for any x of 0, even if the view was already at the start.
        programmaticScroll = false;
        super.scrollTo(x, y);
        if (x == 0 && scrollToStartListener != null) {
            scrollToStartListener.onScrollToStart(x);
        }
    }

    public ScrollToStartListener scrollToStartListener;

    public void setScrollToStartListener(ScrollToStartListener l) {
        scrollToStartListener = l;
    }

    public long scrollStopDelay = 80;

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Updated before the skip check, so programmatic moves still change the position that is
        // later reported on stop.
        lastScrollX = x;

        // Skip the change caused by scrollTo
        if (!programmaticScroll) {
            programmaticScroll = true;
            return;
        }

        // A value of -1 means no scroll is in progress; the first change of a gesture reports only
        // onScrollStarted, not onScrolled.
        if (lastScrollTime == -1) {
            lastScrollTime = System.currentTimeMillis();
            if (scrollChangedListener != null) {
                scrollChangedListener.onScrollStarted();
            }
            postDelayed(scrollStopChecker, scrollStopDelay);
        } else {
            lastScrollTime = System.currentTimeMillis();
            if (scrollChangedListener != null) {
                scrollChangedListener.onScrolled(x, y, oldX, oldY);
            }
        }
    }

    public Runnable scrollStopChecker = new Runnable() {
        @Override
        public void run() {
            // For example, with the last change at t=1000 a check at 1050 sees 50, not over 80, so
            // it re-posts; a check at 1130 sees 130 and reports the stop, always with y 0.
            if (System.currentTimeMillis() - lastScrollTime > scrollStopDelay) {
                lastScrollTime = -1;
                if (scrollChangedListener != null) {
                    scrollChangedListener.onScrollStopped(lastScrollX, 0);
                }
            } else {
                postDelayed(this, scrollStopDelay);
            }
        }
    };

    public void setScrollChangedListener(ScrollChangedListener l) {
        this.scrollChangedListener = l;
    }

    public interface ScrollChangedListener {
        void onScrolled(int x, int y, int oldX, int oldY);

        void onScrollStopped(int x, int y);

        void onScrollStarted();
    }

    public interface InterceptListener {
        boolean onIntercept(MotionEvent ev);
    }

    public interface ScrollToStartListener {
        void onScrollToStart(int x);
    }
}
