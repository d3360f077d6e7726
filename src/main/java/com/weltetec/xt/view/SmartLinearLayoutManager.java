/*
 * A LinearLayoutManager whose smooth scrolls run through its own scroller. That scroller moves at
 * a fixed time per pixel scaled by screen density and stops with the target item aligned to the
 * start edge.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class SmartLinearLayoutManager extends LinearLayoutManager {
    public SmartLinearLayoutManager(Context context) {
        super(context);
    }

    public SmartLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Any exception while starting the scroll is printed and swallowed, leaving the list where
        // it was.
        try {
            SlowSmoothScroller smoothScroller = new SlowSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public class SlowSmoothScroller extends LinearSmoothScroller {
        public final float speedScale = 0.8f;

        public SlowSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel: with density 3 this is 0.8 / 3 ≈ 0.27 ms, so 1000 px take
            // about 267 ms.
            return speedScale / displayMetrics.density;
        }

        // Snap the target item to the start of the list
        @Override
        public int getHorizontalSnapPreference() {
            return -1;
        }

        @Override
        public int getVerticalSnapPreference() {
            return -1;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager, which gives the direction toward the target from its
            // orientation and layout direction.
            return SmartLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }
    }
}
