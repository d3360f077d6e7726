/*
 * A ConstraintLayout that can block all touch input to itself and its children, toggled directly
 * through touchDisabled or through setEnabled, and that takes any gesture with more than one
 * pointer away from its children.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SmartConstraintLayout extends ConstraintLayout {
    /**
     * Checked on every touch event; setEnabled keeps it the inverse of the enabled state.
     */
    public boolean touchDisabled = false;

    public SmartConstraintLayout(Context context) {
        super(context);
    }

    public SmartConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Swallow touches while disabled or during multi-touch gestures
        if (touchDisabled || ev.getPointerCount() > 1) {
            // Returning true takes over the gesture, so later events come to onTouchEvent and do
            // not reach the children.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            // Returning true consumes the event here, so it is not passed up to the parent either.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.touchDisabled = !enabled;
    }
}
