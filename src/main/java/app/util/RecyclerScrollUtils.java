/*
 * Scrolls a RecyclerView to an item, then, in a posted runnable, nudges it so that the item's
 * center sits at the view's center, optionally shifted horizontally by an offset. A negative index
 * or a null view is ignored.
 */
package app.util;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerScrollUtils {
    public static void scrollToPositionSimple(final RecyclerView viewPager, int itemIndex, boolean animate) {
        scrollToPositionWithOffset(viewPager, itemIndex, 0, animate);
    }
    public static void scrollToPositionWithOffset(final RecyclerView viewPager, int itemIndex, final float offset, boolean animate) {
        if (viewPager == null || itemIndex < 0) {
            return;
        }
        if (animate) {
            RecyclerView.LayoutManager layoutManager = viewPager.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                int diff = Math.abs(itemIndex - firstVisibleItemPosition);
                // When the target is more than four items away, an instant jump replaces the
                // smooth scroll, so long distances are not animated.
                if (diff > 4) {
                    viewPager.scrollToPosition(itemIndex);
                } else {
                    viewPager.smoothScrollToPosition(itemIndex);
                }
            } else {
                viewPager.smoothScrollToPosition(itemIndex);
            }
        } else {
            viewPager.scrollToPosition(itemIndex);
        }
        viewPager.post(() -> {
            RecyclerView.LayoutManager layoutManager = viewPager.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            // A target that is not yet laid out yields null, and the centering step is skipped.
            View view = layoutManager.findViewByPosition(itemIndex);
            if (view == null) {
                return;
            }
            if (layoutManager.canScrollHorizontally()) {
                // With width 1000 and offset 0, the goal is x 500; a 200-wide view at x 700 has
                // its center at 800, so dx is 300.
                float scrollToX = viewPager.getWidth() / 2.0f + offset;
                int dx = (int) (view.getX() + view.getWidth() / 2.0f - scrollToX);
                if (animate) {
                    viewPager.smoothScrollBy(dx, 0);
                } else {
                    viewPager.scrollBy(dx, 0);
                }
            } else if (layoutManager.canScrollVertically()) {
                // Vertical centering ignores offset.
                float scrollToY = viewPager.getHeight() / 2.0f;
                int dy = (int) (view.getY() + view.getHeight() / 2.0f - scrollToY);
                if (animate) {
                    viewPager.smoothScrollBy(0, dy);
                } else {
                    viewPager.scrollBy(0, dy);
                }
            }
        });
    }
}
