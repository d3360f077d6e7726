/*
 * A RecyclerView with helpers that scroll a LinearLayoutManager list so a position lands at the
 * start edge, at an offset or in the center. The smartShow variants also bring a neighbour into
 * view so the target is not left at an edge. Each helper does nothing unless the layout manager is
 * a LinearLayoutManager (a GridLayoutManager counts) and the position is non-negative. Fling
 * velocity is scaled by a settable speed, and an optional InterceptListener can stop touch
 * interception so children keep the gesture.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class SmartRecyclerView extends RecyclerView {

    public SmartRecyclerView(Context context) {
        this(context, null);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With saving off, the scroll position is not restored from saved state.
        this.setSaveEnabled(false);
    }

    //get child left offset
    public int getPositionLeft(int position) {
        // The result is 0 both for an item at the left edge and for one not laid out, so callers
        // cannot tell the two apart.
        int left = 0;
        if (getLayoutManager() instanceof LinearLayoutManager && position >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                left = view.getLeft();
            }
        }
        return left;
    }

    //child to left
    public void scrollToLeft(int position) {
        if (this.getLayoutManager() instanceof LinearLayoutManager && position >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
            // An offset of 0 puts the item's start at the list's start edge.
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    //jump most of the way at once, then smooth scroll the rest
    public void scrollPositionLeftTo(int position, int leftOffset) {
        if (this.getLayoutManager() instanceof LinearLayoutManager && position >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                // The net scroll always equals leftOffset, and only the last stretch is animated.
                // For example, an item 200 wide in a list 1000 wide gives offset 100 - 200 = -100.
                // A leftOffset of 500 then jumps 400 and smooth-scrolls the remaining 100. If the
                // item is not laid out, the whole leftOffset is smooth-scrolled.
                float offset = view.getWidth() * 0.5f - getWidth() * 0.2f;
                scrollBy((int) (leftOffset + offset), 0);
                leftOffset -= (leftOffset + offset);
            }
            smoothScrollBy(leftOffset, 0);
        }
    }

    public void scrollToPosition(int position, int offset) {
        if (this.getLayoutManager() instanceof LinearLayoutManager && position >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    /**
     * 跳转到中间快速滚动
     */
    public void scrollToMiddleQuickly(int position) {
        if (getLayoutManager() instanceof LinearLayoutManager && position >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(this.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    // The view moves by box center minus view center, ignoring the snap
                    // preference. For example, box 0..1000 and view 100..300 give 500 - 200 = 300.
                    return (boxEnd - boxStart) / 2 + boxStart - (viewStart + (viewEnd - viewStart) / 2);
                }

                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // This is milliseconds per pixel, so the scroll finishes almost at once.
                    return 1e-5f;
                }
            };
            linearSmoothScroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(linearSmoothScroller);
        }
    }

    public void smoothScrollToMiddle(int position) {
        if (getLayoutManager() instanceof LinearLayoutManager && position >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            // In a grid the position is only scrolled into view, not centered.
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).scrollToPosition(position);
                return;
            }
            View view = layoutManager.findViewByPosition(position);
            // If the target is not laid out, the width of the first completely visible item is
            // used in its place.
            if (view == null) {
                view = layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
            }
            int childCenter = 0;
            if (view != null) {
                childCenter = (int) (view.getWidth() / 2f);
            }
            // The offset is half the list width minus half the child width. For example, a list
            // 1000 wide and a child 200 wide give 400, so the child spans 400..600.
            int center = (int) (getWidth() / 2f - childCenter);
            layoutManager.scrollToPositionWithOffset(position, center);
        }
    }

    public boolean isSmoothScrolling() {
        // With no layout manager this returns false.
        return getLayoutManager() != null && getLayoutManager().isSmoothScrolling();
    }

    private float speed = 1;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The default speed of 1 leaves fling unchanged and 0.5 halves it. The products are
        // truncated to int.
        return super.fling((int) (speed * velocityX), (int) (speed * velocityY));
    }

    public void smartShowQuickly(int target) {
        if (getLayoutManager() instanceof LinearLayoutManager && target >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // A target that is visible but neither the first nor the last item matches no branch
            // below, so nothing scrolls.
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            //没有完全显示
            if (firstVisibleItem == -1 || lastVisibleItem == -1) {
                // -1 means no item is laid out, so the list jumps straight to the target.
                scrollToPosition(target);
                return;
            }
            //位置已经可视了
            if (firstVisibleItem == target || firstCompletelyVisibleItemPosition == target) {
                //如果是第一个已经可见了，就显示在第二个
                scrollToPosition(Math.max(0, target - 1));
            } else if (lastCompletelyVisibleItemPosition == target || lastVisibleItem == target) {
                //如果是最后一个已经可见了，就显示在最后一个前一个
                scrollToPosition (Math.min(layoutManager.getItemCount() - 1, target + 1));
            } else if (target < firstVisibleItem || target > lastVisibleItem) {
                //应该显示在中间
                int showItem = target + (target < (firstVisibleItem + lastVisibleItem) / 2f ? -1 : 1);
                // For example, with items 5..10 visible and target 12, 12 >= 7.5 gives 13. Target
                // 2 gives 1. The result is clamped to 0..itemCount-1.
                showItem = Math.max(0, showItem);
                showItem = Math.min(layoutManager.getItemCount() - 1, showItem);
                scrollToPosition(showItem);
            }
        }
    }

    public void smartShow(int target) {
        // The choice is the same as in smartShowQuickly, but each move is animated with
        // smoothScrollToPosition.
        if (getLayoutManager() instanceof LinearLayoutManager && target >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            //没有完全显示
            if (firstVisibleItem == -1 || lastVisibleItem == -1) {
                scrollToPosition(target);
                return;
            }
            //位置已经可视了
            if (firstVisibleItem == target || firstCompletelyVisibleItemPosition == target) {
                //如果是第一个已经可见了，就显示在第二个
                smoothScrollToPosition(Math.max(0, target - 1));
            } else if (lastCompletelyVisibleItemPosition == target || lastVisibleItem == target) {
                //如果是最后一个已经可见了，就显示在最后一个前一个
                smoothScrollToPosition(Math.min(layoutManager.getItemCount() - 1, target + 1));
            } else if (target < firstVisibleItem || target > lastVisibleItem) {
                //应该显示在中间
                int showItem = target + (target < (firstVisibleItem + lastVisibleItem) / 2f ? -1 : 1);
                showItem = Math.max(0, showItem);
                showItem = Math.min(layoutManager.getItemCount() - 1, showItem);
                smoothScrollToPosition(showItem);
            }
        }
    }

    public interface InterceptListener {
        boolean onIntercept();
    }

    private InterceptListener interceptListener;

    public void setInterceptListener(InterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When the listener returns false, the list never intercepts, so touches pass to its
        // children. When it returns true, or no listener is set, the default applies.
        if (interceptListener != null && !interceptListener.onIntercept()) {
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

}
