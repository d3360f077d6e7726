/*
 * Draws the coloured range lines and mark bitmaps that sit under the seek bar's mantles, one per
 * MantleView child of the seek bar's containerView. setVideoSeekBar stores a weak reference to the
 * seek bar and later widens this view; setLayoutWidth and setThumbnailViewWidth copy the thumbnail
 * width that turns times into x positions. On each onDraw, getUpMantleList first works out which
 * marks start so close together that they must be staggered. drawMarks then draws every visible
 * mark, and draws the selected mantle's bitmap last so it sits on top.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.weltetec.xt.bean.MantleInfoBean;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class VideoColorMarkView extends FrameLayout {

    /**
     * One Paint serves both the lines and the bitmaps; its colour is set again before each line,
     * so no mark keeps the previous mark's colour.
     */
    public final Paint paint = new Paint();
    // 重叠的字典
    public Map<Integer, SortedSet<Integer>> overlapMap = new HashMap<>();
    // thumbnail长度
    public int thumbnailWidth;
    /**
     * Null until setVideoSeekBar runs; drawMarks dereferences it without a check, so drawing goes
     * through drawMarksIfReady.
     */
    public WeakReference<VideoSeekBar> seekBarRef;

    public VideoColorMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A ViewGroup skips onDraw unless this flag is cleared, and then no marks would ever
        // appear.
        setWillNotDraw(false);

        paint.setStrokeWidth(ScreenUtils.dpToPx(2.5f));
    }

    // 给个足够大的宽度
    private void resetLayoutWidth() {
        // 100000 dp, so marks far along a long timeline are not clipped by this view's own bounds.
        setLayoutWidth(ScreenUtils.dpToPx(1000 * 100));
    }

    /**
     * Returns the child indices whose bitmap is drawn at the top edge instead of 3 dp down, so
     * marks that start almost together do not hide each other.
     */
    private Set<Integer> getUpMantleList() {
        VideoSeekBar videoSeekBar = seekBarRef.get();
        // With no selection the topmost child counts as selected.
        int selectedIndex = videoSeekBar.containerView.getChildCount() - 1;
        overlapMap.clear();
        Set<Integer> upIndexSet = new HashSet<>();
        if (videoSeekBar.hasSelectedMantle()) {
            selectedIndex = videoSeekBar.containerView.indexOfChild(videoSeekBar.selectedMantle);
        }
        for (int i = videoSeekBar.containerView.getChildCount() - 1; i >= 0; i--) {
            SortedSet<Integer> overlaps = new TreeSet<>();
            View view = videoSeekBar.containerView.getChildAt(i);
            MantleInfoBean bean = ((MantleView) view).getMantleInfoBean();
            if (bean == null) {
                continue;
            }
            // Example: start 2000, duration 10000 and thumbnailWidth 500 give 100 + margin; the
            // float cast comes before the division, so the quotient is not truncated.
            float startX = (float) bean.getStartTime() / bean.getDuration() * thumbnailWidth + IVideoSeekBar.margin;
            for (int j = videoSeekBar.containerView.getChildCount() - 1; j >= 0; j--) {
                if (j == i) {
                    continue;
                }
                MantleView mv2 = (MantleView) videoSeekBar.containerView.getChildAt(j);
                MantleInfoBean bean2 = mv2.getMantleInfoBean();
                if (bean2 == null) {
                    continue;
                }
                float startX2 = (float) bean2.getStartTime() / bean2.getDuration() * thumbnailWidth + IVideoSeekBar.margin;
                // 起点相距不到半个边距即视为重叠
                if (Math.abs(startX2 - startX) < IVideoSeekBar.margin / 2.0f && mv2.getMantleInfoBean().isDrawMark()) {
                    overlaps.add(j);
                }
            }
            if (overlaps.size() > 0) {
                overlapMap.put(i, overlaps);
            }
        }
        // Works on a copy so that merging sets does not change overlapMap while it is being
        // iterated.
        Map<Integer, SortedSet<Integer>> deepOverlapMap = new HashMap<>();
        for (Integer i : overlapMap.keySet()) {
            SortedSet<Integer> just = new TreeSet<>();
            for (Integer neighbour : overlapMap.get(i)) {
                just.add(neighbour);
            }
            deepOverlapMap.put(i, just);
        }
        // One pass in ascending order merges each neighbour's set into i's set. If 0 overlaps 1
        // and 1 overlaps {0, 2}, then the set for 0 becomes {0, 1, 2}.
        for (int i = 0; i < videoSeekBar.containerView.getChildCount(); i++) {
            if (overlapMap.containsKey(i)) {
                for (Integer neighbour : overlapMap.get(i)) {
                    if (overlapMap.get(i).contains(neighbour) && deepOverlapMap.containsKey(neighbour)) {
                        deepOverlapMap.get(i).addAll(deepOverlapMap.get(neighbour));
                    }
                }
            }
        }

        for (SortedSet<Integer> set : deepOverlapMap.values()) {
            // For three or more marks, the largest index below selectedIndex is raised; with
            // selectedIndex 0, set.last() is raised instead. Example: {1, 3, 5} with selectedIndex
            // 4 raises 3. With no index below, nothing is raised.
            if (set.size() > 2) {
                int raisedIndex = -1;
                for (Integer integer : set) {
                    if (selectedIndex == 0) {
                        raisedIndex = set.last();
                        break;
                    }
                    if (integer < selectedIndex) {
                        raisedIndex = integer;
                    }
                }
                if (raisedIndex >= 0) {
                    upIndexSet.add(raisedIndex);
                }
            } else if (set.size() == 2) {
                for (Integer integer : set) {
                    if (videoSeekBar.hasSelectedMantle() && videoSeekBar.containerView.indexOfChild(videoSeekBar.selectedMantle) == integer) {
                        if (integer.equals(set.last())) {
                            upIndexSet.add(set.first());
                            break;
                        }
                        upIndexSet.add(set.last());
                        break;
                    }
                    upIndexSet.add(set.first());
                }
            }
        }
        return upIndexSet;
    }

    public final void drawMarksIfReady(Canvas canvas) {
        if (seekBarRef != null && seekBarRef.get() != null) {
            drawMarks(canvas);
        }
    }

    /**
     * Expects seekBarRef to hold a live seek bar. The selected mantle's bitmap is skipped in the
     * loop and drawn afterwards, so it ends up above the others.
     */
    public final void drawMarks(Canvas canvas) {
        VideoSeekBar videoSeekBar = seekBarRef.get();
        Set<Integer> upIndexSet = getUpMantleList();

        // 绘制其他的mark
        for (int i = 0; i < videoSeekBar.containerView.getChildCount(); i++) {
            View view = videoSeekBar.containerView.getChildAt(i);
            if (!(view instanceof MantleView)) {
                continue;
            }
            MantleView mv = (MantleView) view;
            MantleInfoBean infoBean = mv.getMantleInfoBean();

            // 无对应的mantle，即表示mantle被“删除”了
            if (infoBean == null || !infoBean.isDrawMark()) {
                continue;
            }

            // 绘制markBitmap
            float markStartX = (float) infoBean.getStartTime() / infoBean.getDuration() * thumbnailWidth + IVideoSeekBar.margin;

            // 铺满线，标记范围就行了
            float coverStartX = (float) infoBean.getStartTime() / infoBean.getDuration() * thumbnailWidth;
            coverStartX += IVideoSeekBar.margin;
            float coverEndX = (float) infoBean.getEndTime() / infoBean.getDuration() * thumbnailWidth + IVideoSeekBar.margin;

            // The bean's colour string must be in a format Color.parseColor accepts, or it throws.
            paint.setColor(Color.parseColor(infoBean.getMarkColorBean().getColor()));
            // The line spans from the start time to the end time, 4 dp above this view's bottom
            // edge.
            canvas.drawLine(coverStartX, getHeight() - ScreenUtils.dpToPx(4), coverEndX, getHeight() - ScreenUtils.dpToPx(4), paint);
            if (!(videoSeekBar.hasSelectedMantle() && videoSeekBar.selectedMantle == mv)
                    && BitmapUtil.isBitmapValid(infoBean.getMarkBitmap())) {

                // Centres the bitmap on the start x. Raised marks are drawn at y 0, the others 3
                // dp lower.
                float x = markStartX - infoBean.getMarkBitmap().getWidth() / 2f;
                canvas.drawBitmap(infoBean.getMarkBitmap(), x, upIndexSet.contains(i) ? 0 : ScreenUtils.dpToPx(3), paint);
            }
        }

        // 绘制selectedMantle的标记（如果有的话）
        if (videoSeekBar.hasSelectedMantle()) {
            MantleInfoBean infoBean = videoSeekBar.selectedMantle.getMantleInfoBean();

            float markStartX = (float) infoBean.getStartTime() / infoBean.getDuration() * thumbnailWidth + IVideoSeekBar.margin;

            // 绘制markBitmap
            if (BitmapUtil.isBitmapValid(infoBean.getMarkBitmap())) {
                float x = markStartX - infoBean.getMarkBitmap().getWidth() / 2f;
                canvas.drawBitmap(infoBean.getMarkBitmap(), x, ScreenUtils.dpToPx(3), paint);
            }
        }
    }

    /**
     * Does nothing until the seek bar is set, and it casts the layout params to
     * RelativeLayout.LayoutParams. It also copies the thumbnail view's current width into
     * thumbnailWidth, which triggers a redraw.
     */
    public void setLayoutWidth(int width) {
        if (seekBarRef != null && seekBarRef.get() != null) {
            VideoSeekBar videoSeekBar = seekBarRef.get();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.width = width;
            setLayoutParams(params);

            setThumbnailViewWidth(videoSeekBar.thumbnailView.getWidth());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMarksIfReady(canvas);
    }

    public void setThumbnailViewWidth(int width) {
        this.thumbnailWidth = width;
        invalidate();
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        this.seekBarRef = new WeakReference<>(videoSeekBar);

        // Posted so that the width change runs later on the UI thread, once layout params are in
        // place.
        post(() -> resetLayoutWidth());
    }
}
