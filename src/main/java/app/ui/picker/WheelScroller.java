/*
 * Tracks a WheelPicker's vertical scroll offset in pixels and turns drags, flings and programmatic
 * scrolls into that offset. Drags change the offset directly. Flings, snaps and animated scrolls
 * run through the inherited Scroller, and updateScroll applies each step as the difference between
 * getCurrY and scrollOffset, so every animation must start at the current offset. Every change
 * passes through applyScrollDelta, which clamps in non-cyclic mode and reports index changes to
 * the listener. When an animation ends, snapToItem starts a short scroll to the nearest item
 * boundary.
 */
package app.ui.picker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.weltetec.xt.view.picker.WheelPicker;

public class WheelScroller extends Scroller {
    public final WheelPicker picker;

    // 滚动状态
    public boolean isFlinging;
    /**
     * Y of the previous touch event, so each move applies only the distance since the last one.
     */
    public float lastTouchY;
    public VelocityTracker velocityTracker;

    /**
     * Zero selects item 0 and each itemHeight is one item; only cyclic mode lets it go negative or
     * past the last item.
     */
    public int scrollOffset;           // 当前滚动偏移

    // 监听器
    public WheelPickerListener listener;
    /**
     * Starts at -1, so when items exist the first notifyIndexChanged always fires.
     */
    public int selectedIndex = -1;

    public WheelScroller(Context context, WheelPicker picker) {
        super(context);
        this.picker = picker;
    }

    /**
     * Advances the running animation by one step; when it finishes, snapToItem may start another
     * animation and set isFlinging true again.
     */
    public void updateScroll() {
        if (isFlinging) {
            isFlinging = computeScrollOffset();

            // 更新滚动位置
            int newOffset = getCurrY();
            int delta = newOffset - scrollOffset;
            // Applying the difference rather than the absolute Y keeps clamping and index
            // reporting in one place.
            applyScrollDelta(delta);

            if (isFlinging) {
                picker.postInvalidate();
            } else {
                snapToItem();
            }
        }
    }

    public final void applyScrollDelta(int delta) {
        scrollOffset += delta;

        // 非循环模式下限制滚动范围
        if (!picker.isCyclic()) {
            // Example: 5 items of height 40 allow offsets from 0 to 160.
            int maxScroll = (picker.getItemSize() - 1) * picker.itemHeight;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
            }
        }

        notifyIndexChanged();
    }

    /**
     * 获取当前选中的项目索引
     */
    public int getCurrentIndex() {
        int itemHeight = picker.itemHeight;
        int itemCount = picker.getItemSize();

        if (itemCount == 0) return -1;

        // 四舍五入到最近的项目
        int baseIndex;
        // Rounds to the nearest item by adding or subtracting half an item before Java's
        // toward-zero division. With height 40, offset 70 gives (70+20)/40 = 2, and offset -70
        // gives -90/40 = -2.
        if (scrollOffset < 0) {
            baseIndex = (scrollOffset - itemHeight / 2) / itemHeight;
        } else {
            baseIndex = (scrollOffset + itemHeight / 2) / itemHeight;
        }

        // 处理循环逻辑
        int index = baseIndex % itemCount;
        // Java's % keeps the sign, so -2 with 5 items becomes 3, which wraps cyclic scrolls.
        if (index < 0) {
            index += itemCount;
        }

        return index;
    }

    /**
     * 获取滚动过的项目数量
     */
    public int getScrolledItems() {
        int itemHeight = picker.itemHeight;
        if (itemHeight == 0) return 0;

        // Division truncates toward zero: -70 with height 40 gives -1.
        return scrollOffset / itemHeight;
    }

    /**
     * 获取余数偏移
     */
    public int getRemainderOffset() {
        int itemHeight = picker.itemHeight;
        if (itemHeight == 0) return 0;

        // The sign follows scrollOffset: -70 % 40 is -30.
        return scrollOffset % itemHeight;
    }

    /**
     * 移动到最接近的项目
     */
    public void snapToItem() {
        // Picks the direction from the signed remainder. With height 40, offset 70 leaves 30 and
        // scrolls +10 to 80; offset 50 leaves 10 and scrolls -10 to 40; offset -70 leaves -30 and
        // scrolls -10 to -80. A zero remainder starts nothing.
        int itemHeight = picker.itemHeight;
        int offset = scrollOffset % itemHeight;

        if (offset > 0 && offset < itemHeight / 2) {
            isFlinging = true;
            startScroll(0, scrollOffset, 0, -offset, 400);
            picker.invalidate();
        } else if (offset >= itemHeight / 2) {
            isFlinging = true;
            startScroll(0, scrollOffset, 0, itemHeight - offset, 400);
            picker.invalidate();
        } else if (offset < 0 && offset > -itemHeight / 2) {
            isFlinging = true;
            startScroll(0, scrollOffset, 0, -offset, 400);
            picker.invalidate();
        } else if (offset <= -itemHeight / 2) {
            isFlinging = true;
            startScroll(0, scrollOffset, 0, -itemHeight - offset, 400);
            picker.invalidate();
        }
    }

    /**
     * The listener fires only on a real change; selectedIndex is updated even when no listener is
     * set.
     */
    public void notifyIndexChanged() {
        int oldIndex = selectedIndex;
        int newIndex = getCurrentIndex();

        if (oldIndex != newIndex) {
            selectedIndex = newIndex;
            if (listener != null) {
                listener.onItemSelected(picker, oldIndex, newIndex);
            }
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // 初始化速度追踪器
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                forceFinished(true); // 停止任何正在进行的滚动
                // Clearing the flag keeps updateScroll from applying the stopped scroller's
                // position.
                isFlinging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float currentY = event.getY();
                int deltaY = (int) (currentY - lastTouchY);
                if (deltaY != 0) {
                    // Negated so that dragging the finger down lowers the offset toward earlier
                    // items.
                    applyScrollDelta(-deltaY);
                    picker.invalidate();
                }
                lastTouchY = currentY;
                break;

            case MotionEvent.ACTION_UP:
                // 计算速度并启动惯性滚动
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();

                if (Math.abs(velocity) > 0) {
                    isFlinging = true;
                    // Velocity, in pixels per second, is negated to match the drag direction; the
                    // Y bounds are unlimited, so applyScrollDelta does the clamping as the steps
                    // arrive.
                    fling(0, scrollOffset, 0, (int) -velocity, 0, 0,
                            Integer.MIN_VALUE, Integer.MAX_VALUE);
                    picker.invalidate();
                } else {
                    // 如果没有速度，直接移动到最近的项目
                    snapToItem();
                }
                // 继续执行回收
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL only recycles the tracker and, unlike ACTION_UP, starts no snap.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }

        // Every event is consumed.
        return true;
    }

    public void resetScroll() {
        isFlinging = false;
        scrollOffset = 0;
        selectedIndex = -1;
        // With selectedIndex back at -1, the listener receives (-1, 0) when items exist and
        // nothing when the list is empty.
        notifyIndexChanged();
        forceFinished(true);
    }

    public void scrollToIndex(int index, boolean animate) {
        // In non-cyclic mode, out-of-range indexes are clamped by applyScrollDelta, step by step
        // when animated.
        int targetOffset = index * picker.itemHeight;
        int delta = targetOffset - scrollOffset;

        if (delta != 0) {
            if (animate) {
                isFlinging = true;
                startScroll(0, scrollOffset, 0, delta, 400);
                picker.invalidate();
            } else {
                applyScrollDelta(delta);
                picker.invalidate();
            }
        }
    }
}
