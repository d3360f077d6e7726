/*
 * Horizontal scroller for a video seek bar's thumbnail strip. It turns finger movement into
 * playback-time callbacks, handles two-finger pinch zoom of the strip, selects a mantle on a short
 * tap, and lets a long press drag the selected mantle's middle section. onTouchEvent routes down,
 * move and up events to onTouchDown, onTouchMove or onPinchZoom, and onTouchUp, then hands each
 * event to a GestureDetector that reports long presses. The flags touching, upPending, scrollIdle
 * and snapPending are shared with computeScroll, which keeps reporting progress while inertia runs
 * and fires onStop once the scroller is done.
 */
package com.weltetec.xt.view.seekbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.VibrationHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener {

    public VideoSeekBar seekBar;

    public float touchDownX;
    public float lastMoveX;

    /**
     * Pixel tolerance used by onLongPress to decide the finger has not moved.
     */
    public final int touchSlop = 10;

    // 滚动停泊后派发onStop
    public boolean upPending;

    // 由点选mantle引起，滚动结束时传给回调
    public boolean snapPending;

    // 已到位
    public boolean scrollIdle = true;

    public GestureDetector gestureDetector;
    /**
     * Multiplier applied to every fling velocity; 1 keeps the platform speed.
     */
    public float speedFactor = 1;

    /**
     * Finger distance at the previous pinch step, so each zoomRatio is relative to the last move
     * rather than to the first touch.
     */
    public float baseDistance;
    public float pinchDistance;
    public float zoomRatio;
    /**
     * Fraction of the thumbnail width under the pinch focus; zoomPivot is that fraction times the
     * width, so scrolling to frame * zoomScale - zoomPivot + scrollOffset keeps the focus point
     * still.
     */
    public float zoomScale;
    public float zoomPivot;
    /**
     * scrollX captured when the second finger went down.
     */
    public float scrollOffset;
    public final PointF zoomFocus = new PointF();

    public boolean longPressed;
    public boolean zooming;
    public boolean touching;

    public MScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    private void updateMantle() {
        if (seekBar.hasSelectedMantle()) {
            seekBar.getMantleView().refreshFromBean();
        }
    }

    private void hideShadow() {
        seekBar.getVShadowView().setVisibility(INVISIBLE);
    }

    /**
     * Chooses the zoom-in or zoom-out path by the ratio of the last pinch step.
     */
    public void scrollToFrame(int frame) {
        if (zoomRatio > 1) {
            applyZoomIn(frame);
        } else {
            applyZoomOut(frame);
        }
    }

    /**
     * Does nothing unless the thumbnail's enabled flag is false, which onPinchZoom sets at the
     * start of a step; the flag is set back to true at the end, so each zoom step is applied only
     * once.
     */
    public void applyZoomIn(int frame) {
        if (((ThumbnailView) seekBar.getThumbnailView()).enabled) {
            return;
        }

        // Example: width 2000 with focus at 800 gives zoomScale 0.4 and zoomPivot 800; with
        // scrollOffset 500 and a new width of 1000 this scrolls to 400 - 800 + 500 = 100.
        scrollTo((int) (frame * zoomScale - zoomPivot + scrollOffset), 0);
        if (seekBar.getVideoMarkView() != null) {
            seekBar.getVideoMarkView().setThumbnailViewWidth(frame);
        }

        if (seekBar.getColorMarkView() != null) {
            seekBar.getColorMarkView().setThumbnailViewWidth(frame);
        }

        if (seekBar.getMantleView() != null && seekBar.hasSelectedMantle()) {
            seekBar.getMantleView().refreshFromBean();
        }
        notifyProgress();
        ((ThumbnailView) seekBar.getThumbnailView()).enabled = true;
    }

    /**
     * Zoom-out counterpart of applyZoomIn: the mark views were already resized by onPinchZoom, so
     * only the mantle and the DetectP view get the new width here.
     */
    public void applyZoomOut(int frame) {
        if (((ThumbnailView) seekBar.getThumbnailView()).enabled) {
            return;
        }

        scrollTo((int) (frame * zoomScale - zoomPivot + scrollOffset), 0);
        ((ThumbnailView) seekBar.getThumbnailView()).enabled = true;
        if (seekBar.getMantleView() != null && seekBar.hasSelectedMantle()) {
            seekBar.getMantleView().refreshWithWidth(frame);
        }
        if (seekBar.getDetectPView() != null) {
            seekBar.getDetectPView().applyWidth(frame);
        }
        notifyProgress();
    }

    /**
     * Called on every scroll animation frame. After the finger lifts it reports progress on each
     * frame, unless the scroll came from a mantle snap, and ends the gesture when the scroller
     * stops.
     */
    @Override
    public void computeScroll() {
        try {
            super.computeScroll();
            if (seekBar != null && seekBar.getCallback() != null) {
                if (!touching) {
                    if (upPending) {
                        if (!scrollIdle && !snapPending) {
                            notifyProgress();
                        }

                        if (isScrollerFinished()) {
                            dispatchScrollEnd();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing upPending before calling onStop makes onStop fire at most once per gesture;
     * snapPending is passed along and then reset for the next gesture.
     */
    public final void dispatchScrollEnd() {
        if (seekBar != null && seekBar.getCallback() != null) {
            if (!touching) {
                if (upPending) {
                    upPending = false;
                    scrollIdle = true;
                    seekBar.getCallback().onStop(getMidTimeUs(), snapPending);
                    snapPending = false;
                }
            }
        }
    }

    public final void initGesture() {
        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Reads HorizontalScrollView's private scroller by reflection and asks whether it has
     * finished. Any failure yields false, and in that case computeScroll never ends the gesture.
     */
    public boolean isScrollerFinished() {
        boolean finished = false;
        try {
            Field field = HorizontalScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Object scrollerObj = field.get(this);

            Class cls = field.getType();
            Method method = cls.getMethod("isFinished");
            method.setAccessible(true);
            finished = (Boolean) method.invoke(scrollerObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finished;
    }

    @Override
    public void fling(int velocityX) {
        super.fling((int) (velocityX * speedFactor));
    }

    /**
     * Maps the strip's centre line to a time clamped to 0..duration. Example: seek bar width 1080,
     * left margin 540, scrollX 300 and thumbnail width 2000 give distance 300 and ratio 0.15, so a
     * duration of 10,000,000 yields 1,500,000.
     */
    public long getMidTimeUs() {
        if (seekBar != null) {
            View thumbnailView = seekBar.getThumbnailView();

            float distance = (int) (Math.max(seekBar.getWidth(), seekBar.getLayoutParams().width) / 2f) - (((RelativeLayout.LayoutParams) thumbnailView.getLayoutParams()).leftMargin) + getScrollX();
            float ratio = distance / thumbnailView.getWidth();
            return (long) Math.max(Math.min(seekBar.getDuration() * ratio, seekBar.getDuration()), 0);
        }
        return 0;
    }

    /**
     * Sizes the shadow to the screen space to the right of the zoomed strip's end. Example with a
     * 1080 screen: frame 400, zoomScale 0.5, pivot 600 and offset 300 give scrolled -100 and
     * offset 1040, so the width is 40. Near a selected mantle's end the width shrinks further and
     * is capped at half the screen.
     */
    public final void updateShadowWidth(int frame) {
        if (seekBar.getVShadowView() == null || seekBar.getMantleView() == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seekBar.getVShadowView().getLayoutParams();
        int scrolled = (int) (frame * zoomScale - zoomPivot + scrollOffset);
        int offset = (int) (frame - scrolled + ScreenUtils.getScreenWidth() / 2f);
        lp.width = Math.max(ScreenUtils.getScreenWidth() - offset, 0);
        if (seekBar.hasSelectedMantle()) {
            float convertTime = (seekBar.getDuration() * (IVideoSeekBar.margin / (float) frame));
            float rest = seekBar.getDuration() - seekBar.getMantleView().getMantleInfoBean().getEndTime();
            if (rest < convertTime) {
                lp.width = (int) (lp.width - (convertTime - rest) / convertTime * IVideoSeekBar.margin);
            }
            lp.width = Math.min(ScreenUtils.getScreenWidth() / 2, lp.width);
        }
        seekBar.getVShadowView().setLayoutParams(lp);
    }

    /**
     * Passes the down event to the scroll view's own handling and returns its result as the
     * detector's answer.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    /**
     * Only arms the drag when the finger has not moved, a mantle is selected, the press lands in
     * its middle region and no pinch is active; the move and up handlers then treat longPressed as
     * a drag.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (touchDownX - lastMoveX < touchSlop) {
            // 长按选中mantle的中段后可拖动
            if (seekBar != null && seekBar.hasSelectedMantle() && seekBar.getMantleView() != null &&
                    seekBar.getMantleView().isMidRegion() && !zooming) {
                VibrationHelper.vibrate(100);
                longPressed = true;
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Never takes touches away from child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (seekBar == null) {
            return;
        }
        if (seekBar.hasSelectedMantle() && seekBar.getMantleView() != null) {
            seekBar.getMantleView().refreshFromBean();
        }
        // 超出缩略图右端时拉回并停止惯性
        if (l > seekBar.getThumbnailView().getWidth()) {
            scrollTo(seekBar.getThumbnailView().getWidth(), 0);
            fling(0);
            return;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Hit-tests a tap in the thumbnail row against each mantle's start position plus or minus
     * IVideoSeekBar.margin. Every container child is cast to MantleView, so the container may hold
     * only MantleViews.
     */
    public final void selectMantleAt(MotionEvent ev) {
        if (seekBar.getRlContainerView() == null || seekBar.getMantleView() == null) {
            return;
        }
        if (ev.getY() < ((ThumbnailView) seekBar.getThumbnailView()).getHeight()) {
            float x = ev.getX() -
                    ((RelativeLayout.LayoutParams) seekBar.getThumbnailView().getLayoutParams()).leftMargin + getScrollX();
            List<MantleView> stack = new ArrayList<>();
            // Walks children from last to first, so the hit list is ordered topmost first.
            for (int i = seekBar.getRlContainerView().getChildCount() - 1; i >= 0; --i) {
                MantleView subView = (MantleView) seekBar.getRlContainerView().getChildAt(i);
                float vx = subView.getMantleInfoBean().getStartTime() / (float) seekBar.getDuration() * seekBar.getThumbnailView().getWidth();
                if (x >= vx - IVideoSeekBar.margin && x - vx < IVideoSeekBar.margin) {
                    if (subView.getMantleInfoBean().isDrawMark()) {
                        stack.add(subView);
                    }
                }
            }

            if (stack.size() == 1) {
                if (stack.get(0) == seekBar.getMantleView()) {
                    return;
                }
                selectMantle(stack.get(0));
            } else if (stack.size() > 1) {
                int mantleViewIndex = -1;
                if (seekBar.hasSelectedMantle()) {
                    mantleViewIndex = seekBar.getRlContainerView().indexOfChild(seekBar.getMantleView());
                }

                if (!seekBar.hasSelectedMantle() || mantleViewIndex == 0) {
                    selectMantle(stack.get(0));
                    return;
                }

                for (int i = 0; i < stack.size(); i++) {
                    MantleView next = stack.get(i);
                    int index = seekBar.getRlContainerView().indexOfChild(next);
                    if (mantleViewIndex > index) {
                        selectMantle(next);
                        return;
                    }
                }

                if (mantleViewIndex != seekBar.getRlContainerView().indexOfChild(stack.get(0))) {
                    selectMantle(stack.get(0));
                } else {
                    selectMantle(stack.get(1));
                }
            }
        }
    }

    /**
     * Assumes a callback is set; there is no null check here.
     */
    public void notifyProgress() {
        seekBar.getCallback().onProgress(getMidTimeUs());
    }

    /**
     * Marks the coming scroll as a snap, so computeScroll skips progress reports and onStop
     * receives true.
     */
    public final void selectMantle(MantleView mantleView) {
        if (mantleView.getMantleInfoBean().isDrawMark()) {
            snapPending = true;
            seekBar.selectMantle(mantleView);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While dragging a mantle or pinching, the scroll view's own scrolling is bypassed so the
        // strip stays put.
        if (!longPressed && !zooming) {
            super.onTouchEvent(ev);
        }

        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (seekBar == null) {
                    return false;
                }
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch state is captured only when exactly two fingers are down; a third finger
                // leaves it unchanged.
                if (ev.getPointerCount() == 2) {
                    scrollOffset = getScrollX();
                    zoomFocus.set((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                    // Moves the focus from screen coordinates into thumbnail coordinates by
                    // removing the strip's left margin and adding the current scroll.
                    zoomFocus.x = zoomFocus.x - ((RelativeLayout.LayoutParams) seekBar.getThumbnailView().getLayoutParams()).leftMargin + getScrollX();
                    zoomScale = zoomFocus.x / seekBar.getThumbnailView().getWidth();
                    zoomPivot = seekBar.getThumbnailView().getWidth() * zoomScale;
                    baseDistance = GeometryUtil.distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
                    zooming = true;
                    return super.onTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && ev.getPointerCount() == 2 && !longPressed) {
                    onPinchZoom(ev);
                    return seekBar.onTouchEvent(ev);
                } else if (longPressed) {
                    if (seekBar.isInteractive() && seekBar.hasSelectedMantle() && seekBar.getMantleView() != null) {
                        seekBar.getMantleView().moveMidRegion(ev);
                    }
                    return seekBar.onTouchEvent(ev);
                }

                if (!zooming) {
                    onTouchMove(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the event here, but zooming stays true until the
                // last finger lifts.
                if (ev.getPointerCount() == 2) {
                    return false;
                }
                break;
        }

        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Starts a gesture: it clears upPending so a pending onStop from the previous fling cannot
     * fire while the finger is down.
     */
    public final void onTouchDown(MotionEvent ev) {
        touchDownX = ev.getX();
        touching = true;
        upPending = false;
        scrollIdle = false;
        if (seekBar != null) {
            if (seekBar.hasSelectedMantle() && seekBar.getMantleView() != null) {
                seekBar.getMantleView().setDownX(touchDownX);
            }
            seekBar.getCallback().onStart();
        }
    }

    public final void onTouchMove(MotionEvent ev) {
        lastMoveX = ev.getX();
        // Progress is reported only after the finger has been down for 300 ms; shorter moves are
        // left to the up handling.
        if (ev.getEventTime() - ev.getDownTime() >= 300) {
            notifyProgress();
        }
    }

    /**
     * Runs only when the thumbnail's enabled flag is true; it clears the flag, and the applyZoom
     * methods set it back. Because baseDistance is replaced with the new distance, each step's
     * ratio compares with the previous move only.
     */
    public final void onPinchZoom(MotionEvent ev) {
        if (zoomScale >= 0 && zoomScale <= 1) {   // 平均值可能超上界
            if (((ThumbnailView) seekBar.getThumbnailView()).enabled) {
                ((ThumbnailView) seekBar.getThumbnailView()).enabled = false;
                if (seekBar.getVShadowView() != null) {
                    seekBar.getVShadowView().setVisibility(VISIBLE);
                }
                pinchDistance = GeometryUtil.distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
                zoomRatio = pinchDistance / baseDistance;
                int frame = ((ThumbnailView) seekBar.getThumbnailView()).computeWidth(zoomRatio);
                // If the scroll position is past the new strip end, the focus math is reset so
                // later scrolls are computed from 0.
                if (seekBar.getThumbnailView().getWidth() - getScrollX() < 0) {
                    zoomPivot = 0;
                    scrollOffset = 0;
                    zoomScale = 1;
                }
                updateShadowWidth(zoomRatio < 1 ? frame : seekBar.getThumbnailView().getWidth());
                baseDistance = pinchDistance;
                if (zoomRatio < 1) {
                    if (seekBar.getVideoMarkView() != null) {
                        seekBar.getVideoMarkView().setThumbnailViewWidth(frame);
                    }

                    if (seekBar.getColorMarkView() != null) {
                        seekBar.getColorMarkView().setThumbnailViewWidth(frame);
                    }
                    ((ThumbnailView) seekBar.getThumbnailView()).zoom(zoomRatio, false);
                    applyZoomOut(frame);
                } else {
                    ((ThumbnailView) seekBar.getThumbnailView()).zoom(zoomRatio, true);
                }
            }
        }
    }

    /**
     * Ends a touch. Taps under 300 ms try mantle selection, a long-press drag is committed through
     * onMantleEdited, and otherwise a seek to the centre time is reported. The final computeScroll
     * delivers onStop at once if no fling is running.
     */
    public final void onTouchUp(MotionEvent ev) {
        touching = false;
        upPending = true;
        boolean mantleHandled = false;
        if (ev.getEventTime() - ev.getDownTime() < 300) {
            selectMantleAt(ev);
        }

        if (seekBar.hasSelectedMantle()) {
            // 只处理长按mantle中段后的拖动
            if (longPressed && seekBar.getMantleView() != null && seekBar.getCallback() instanceof VideoSeekBar.VideoSeekBarMantleCallback) {
                seekBar.getMantleView().stopTimer();
                ((VideoSeekBar.VideoSeekBarMantleCallback) seekBar.getCallback()).onMantleEdited(seekBar.getMantleView().getMantleInfoBean());
                mantleHandled = true;
            }

            if (seekBar.getMantleView() != null) {
                seekBar.getMantleView().touchType = MantleView.TouchType.NONE;
                // Posted so the mantle refresh runs after this touch's layout changes have taken
                // effect.
                post(this::updateMantle);
            }
        }

        if (seekBar.getVideoMarkView() == null || (ev.getX() > seekBar.getVideoMarkView().getHeight() && !mantleHandled)) {
            seekBar.getCallback().onSeek(getMidTimeUs());
        }

        if (seekBar.getVShadowView() != null) {
            post(this::hideShadow);
        }

        if (seekBar.getDetectPView() != null) {
            seekBar.getDetectPView().syncWidthToThumbnail();
        }
        longPressed = false;
        zooming = false;

        // scroll and invoke onStop if need
        computeScroll();
    }

    public void setSpeedFactor(float factor) {
        speedFactor = factor;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        this.seekBar = videoSeekBar;
    }

}
