/*
 * Forwards the gesture callbacks it receives as a BaseTouchView to touchListener, letting the
 * listener's answer to touchDown decide whether the later callbacks of the gesture are passed on.
 * touchDown always returns true, so the view keeps receiving the gesture even when the listener
 * turns it down; the later callbacks are then dropped here.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 将触摸事件转发给监听器，只有按下事件被接受后才转发后续事件
 */
public class TransformView extends BaseTouchView {

    public boolean moveEnabled;

    public boolean scaleEnabled;

    public boolean rotateEnabled;

    /**
     * 用于记录初始触摸事件是否被响应。
     */
    public boolean touchAccepted;

    public TransformView(Context context) {
        super(context);
    }

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void touchCancel(MotionEvent event) {
        if (touchListener != null && touchAccepted) {
            touchListener.touchCancel(event);
        }
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        if (touchListener != null) {
            touchAccepted = touchListener.touchDown(event);
        }

        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (touchListener != null && touchAccepted) {
            touchListener.touchMove(event);
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        if (touchListener != null && touchAccepted) {
            touchListener.pointerDown(event);
        }
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (touchListener != null && touchAccepted) {
            touchListener.twoPointerMove(event);
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (touchListener != null && touchAccepted) {
            touchListener.pointerUp(event);
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        if (touchListener != null && touchAccepted) {
            touchListener.touchUp(event);
        }
    }
}
