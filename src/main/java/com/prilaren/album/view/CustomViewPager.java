/*
 * A ViewPager whose touch paging can be switched off with setCanScroll. While off, it neither
 * intercepts nor consumes touches, and an IllegalArgumentException thrown by the base touch
 * handling is caught.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean canScroll = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the base class throws IllegalArgumentException, the trace is printed and the event
        // is still reported as consumed.
        try {
            return canScroll && super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void setCanScroll(boolean scroll) {
        canScroll = scroll;
    }

}
