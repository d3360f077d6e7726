/*
 * A ConstraintLayout that can take touches away from its children, either until switched off, only
 * inside an optional rectangle, or for a fixed delay. When not intercepting, it hands its own
 * touch handling to an XTouchListener. dispatchTouchEvent clears touchConsumed, and onTouchEvent
 * may set it. When an ACTION_UP is consumed but not by the listener's handleTouch, the listener
 * still gets onTouchUp. interceptToken ties each delayed reset to the latest request.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class XConstraintLayout extends ConstraintLayout {

    public boolean intercept = false;
    public Rect touchRegion;
    public boolean touchConsumed = false;
    public XTouchListener xTouchListener;
    // Incremented to invalidate pending delayed intercept resets
    public int interceptToken;

    public XConstraintLayout(Context context) {
        super(context);
    }

    public XConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptRegion(boolean intercept, Rect touchRegion) {
        this.intercept = intercept;
        // A region only applies while intercepting, and switching interception off drops it.
        this.touchRegion = intercept ? touchRegion : null;
    }

    public void setIntercept(boolean intercept) {
        setInterceptRegion(intercept, null);
    }

    public void interceptForShortTime(){
        setInterceptMoment(200L);
    }

    public void setInterceptMoment(long delayMillis) {
        // Each call bumps the token, so a reset posted by an earlier call is ignored. A 200 ms
        // call followed by a 500 ms call keeps interception on until the later call's 500 ms run
        // out.
        int token = ++interceptToken;

        // A null region means the whole view is intercepted.
        setInterceptRegion(true, null);
        postDelayed(() -> clearInterceptIfCurrent(token), delayMillis);
    }

    private void clearInterceptIfCurrent(int token) {
        // Also skips when detached. onDetachedFromWindow bumps the token, so resets posted before
        // detaching never fire afterwards.
        if (token == interceptToken && isAttachedToWindow()) {
            setIntercept(false);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        interceptToken++;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Cleared for every event, so the flag reflects only the event being dispatched now.
        touchConsumed = false;
        boolean consumed = super.dispatchTouchEvent(ev);
        if (consumed && ev.getAction() == MotionEvent.ACTION_UP) {
            if (xTouchListener != null && !touchConsumed) {
                xTouchListener.onTouchUp(ev);
            }
        }
        return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true steals the event from children and routes the gesture to this view's
        // onTouchEvent.
        if (intercept && isInTouchRegion(ev)) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without interception the listener's result becomes the return value. While intercepting,
        // or with no listener, default handling applies.
        if (!intercept && xTouchListener != null) {
            touchConsumed = xTouchListener.handleTouch(event);
            return touchConsumed;
        }
        return super.onTouchEvent(event);
    }

    public final boolean isInTouchRegion(MotionEvent event) {
        if (touchRegion == null) {
            return true;
        }

        // Coordinates are relative to this view and truncated to ints. Rect.contains excludes the
        // right and bottom edges.
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        return touchRegion.contains(eventX, eventY);
    }

    public void setXTouchListener(XTouchListener xTouchListener) {
        this.xTouchListener = xTouchListener;
    }

    public interface XTouchListener {
        boolean handleTouch(MotionEvent event);
        void onTouchUp(MotionEvent event);
    }
}
