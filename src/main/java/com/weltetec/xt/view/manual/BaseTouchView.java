/*
 * Turns raw MotionEvents into separate callbacks for the first finger down, moves, extra finger
 * down and up, last finger up, and cancel, leaving the gesture handling to subclasses. interrupt
 * lets a subclass stop receiving the rest of a gesture until the next ACTION_DOWN clears the flag.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseTouchView extends ConstraintLayout {
    public TouchEventListener touchListener;
    /**
     * 是否中止了触摸事件的分发.
     */
    public boolean interrupted;

    public BaseTouchView(Context context) {
        super(context);
    }

    public BaseTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 从现在起一直拒绝接受新的触摸事件,直到重新接收到{@link MotionEvent#ACTION_DOWN}
     */
    public void interrupt() {
        this.interrupted = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent handling runs first and on every event, even when the rest of this method
        // then ignores it.
        boolean handled = super.onTouchEvent(event);

        // Masking drops the pointer index bits, so a second or third finger's POINTER_DOWN and
        // POINTER_UP match the cases below.
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        if (actionMasked != MotionEvent.ACTION_DOWN && interrupted) {
            return false;
        }

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                interrupted = false;
                // The result of touchDown becomes the return value for ACTION_DOWN, so returning
                // false there means the view receives no more events of that gesture.
                return touchDown(event);
            case MotionEvent.ACTION_MOVE:
                // Exactly two pointers go to twoPointerMove; one, three or more go to touchMove.
                if (event.getPointerCount() == 2) {
                    twoPointerMove(event);
                } else {
                    touchMove(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchCancel(event);
                break;
            case MotionEvent.ACTION_UP:
                touchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                pointerUp(event);
            }
            break;
        }

        // For everything except ACTION_DOWN the result is whatever the parent class returned.
        return handled;
    }

    public abstract void touchCancel(MotionEvent event);

    public abstract boolean touchDown(MotionEvent event);

    public abstract void touchMove(MotionEvent event);

    public abstract void pointerDown(MotionEvent event);

    public abstract void twoPointerMove(MotionEvent event);

    public abstract void pointerUp(MotionEvent event);

    public abstract void touchUp(MotionEvent event);

    public void setOnTouchListener(TouchEventListener l) {
        this.touchListener = l;
    }

    public interface TouchEventListener {
        void touchCancel(MotionEvent event);

        boolean touchDown(MotionEvent event);

        void touchMove(MotionEvent event);

        void pointerDown(MotionEvent event);

        void twoPointerMove(MotionEvent event);

        void pointerUp(MotionEvent event);

        void touchUp(MotionEvent event);
    }
}
