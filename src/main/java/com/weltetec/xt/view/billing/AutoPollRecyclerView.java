/*
 * A RecyclerView that scrolls itself by one pixel along each axis about every 16 ms. startPolling
 * posts a runnable that re-posts itself and holds the view only weakly. A finger down stops the
 * loop, and lifting or cancelling the touch restarts it when pendingResume is set. Each tick
 * checks polling, so stopPolling ends the loop both by removing the queued callback and by failing
 * that check.
 */
package com.weltetec.xt.view.billing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class AutoPollRecyclerView extends RecyclerView {

    public boolean polling;
    public boolean pendingResume;
    public AutoPollRunnable pollRunnable;

    public AutoPollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pollRunnable = new AutoPollRunnable(this);
    }

    public void startPolling() {
        // Removes any queued callback first so only one loop is posted.
        if (polling) {
            stopPolling();
        }
        // Marks that polling should resume after the next touch ends.
        pendingResume = true;
        polling = true;
        postDelayed(pollRunnable, 16);
    }

    public void stopPolling() {
        polling = false;
        removeCallbacks(pollRunnable);
    }

    public static class AutoPollRunnable implements Runnable {

        public final WeakReference<AutoPollRecyclerView> viewRef;

        public AutoPollRunnable(AutoPollRecyclerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            AutoPollRecyclerView view = viewRef.get();
            // A collected view or a stopped poll ends the loop here by not re-posting.
            if (view != null && view.polling && view.pendingResume) {
                // One pixel right and down per tick, about 60 pixels per second at 16 ms.
                view.scrollBy(1, 1);
                view.postDelayed(view.pollRunnable, 16);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (polling) {
                    stopPolling();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if (pendingResume) {
                    startPolling();
                }
                break;
        }
        // Events still reach RecyclerView, so manual dragging keeps working.
        return super.onTouchEvent(ev);
    }
}
