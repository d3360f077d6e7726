/*
 * Splits a FrameLayout's touch stream into abstract down, move and up callbacks for subclasses.
 * The framework handling runs first. On ACTION_DOWN the subclass's result decides whether the
 * gesture is kept. For later events the framework's result is returned.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public abstract class BaseTouchView extends FrameLayout {

    public BaseTouchView(Context context) {
        super(context);
    }

    public BaseTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The subclass's return value replaces the framework result here, so returning
                // false drops the rest of the gesture.
                return onActionDown(event);
            case MotionEvent.ACTION_MOVE:
                this.onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is handled like up, so subclasses get one end callback either way.
            case MotionEvent.ACTION_CANCEL:
                this.onActionUp(event);
                break;
            default:
                break;
        }

        return handled;
    }

    public abstract boolean onActionMove(MotionEvent event);

    public abstract boolean onActionDown(MotionEvent event);

    public abstract void onActionUp(MotionEvent event);
}
