/*
 * Lets horizontal gestures reach child views by declining to intercept once accumulated horizontal
 * movement exceeds vertical movement. ACTION_DOWN resets both totals and the last position, and
 * each ACTION_MOVE adds the absolute deltas.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class CustomNestedScrollView extends NestedScrollView {

    // 总共滑动的水平距离
    public float totalDx;
    // 总共滑动的竖直距离
    public float totalDy;
    // 点击屏幕的最后一个x位置
    public float lastX;
    // 点击屏幕的最后一个y位置
    public float lastY;
    public CustomNestedScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDy = 0;
                totalDx = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getX();
                float curY = ev.getY();

                // Sums absolute steps, so back-and-forth motion adds up; moves of +10 and then -10
                // in x give totalDx 20.
                totalDx += Math.abs(curX - lastX);
                totalDy += Math.abs(curY - lastY);

                lastX = curX;
                lastY = curY;

                // Ties count as vertical and fall through to the normal NestedScrollView check.
                if (totalDx > totalDy) {
                    return false; // 判定为横向，不接管事件
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
