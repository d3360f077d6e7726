/*
 * Lets the user edit one time range on the video seek bar as a draggable strip. The left child's
 * left margin marks the start time, and this view's width marks the end time, both scaled by the
 * thumbnail strip's width against the seek bar duration. Touches on the three child views go
 * through dispatchTouch into onTouchEvent, which picks a touch type on down and drives the
 * matching move method. Holding a drag near a screen edge starts a timer that scrolls the seek
 * bar, shifts the bean's times and lays the strip out again from the bean. The seek bar and the
 * bean are used without null checks, so both must be set before any touch or refresh.
 */
package com.weltetec.xt.view.seekbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MantleInfoBean;

import app.ui.binding.MantlePanelBinding;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.ViewPointUtils;

public class MantleView extends FrameLayout {
    /**
     * Pixels moved per auto-scroll tick; scrollStep takes this value, or its negative when
     * scrolling toward the left edge.
     */
    public final int minStep = 10;
    /**
     * Shortest range the timer-driven handle moves keep, in the bean's time units; the finger-drag
     * clamps use the same amount written as 100000f.
     */
    public final long minDuration = (long) 1e5;

    public enum TouchType {
        NONE, LEFT_ICON, RIGHT_ICON, MID_REGION
    }

    public interface MantleCallback {
        void onMantleChanged();
    }

    /**
     * Set on down from the touched child's id and reset to NONE on up; timer ticks and move
     * handling dispatch on it.
     */
    public TouchType touchType = TouchType.NONE;
    public float touchX;
    /**
     * Last x seen; each move applies the delta from it and then stores the new x, so the drag
     * advances step by step rather than from the down point.
     */
    public float downX;
    /**
     * Snapshot taken on a mid-region down; the mid drag keeps this view's width minus the left
     * margin equal to this value minus midStartLeftMargin.
     */
    public float midWidth;
    public float midStartLeftMargin;

    public Paint paint;
    public MantlePanelBinding binding;
    public MantleLeftView leftView;
    public MantleRightView rightView;
    public MantleMidView midView;
    public MantleCallback callback;
    /**
     * Ticks every 10 ms for up to 500 seconds, unless cancelled on up, at a range limit or when
     * the finger leaves the edge zone.
     */
    public CountDownTimer scrollTimer;
    /**
     * While true, finger moves stop resizing the strip so that only the timer moves the range.
     */
    public boolean autoScrolling;
    public int scrollStep;
    /**
     * Cleared by each refresh and set again by a posted runnable after layout, so timer ticks do
     * at most one step per layout pass.
     */
    public boolean updatePending;
    public VideoSeekBar videoSeekBar;

    public long touchDownTime;
    public MantleInfoBean mantleInfoBean;
    /**
     * Child that received the down; null outside a gesture, which makes onTouchDown ignore the
     * event.
     */
    public View touchedView;

    public MantleView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Records the child on down before forwarding, because onTouchEvent receives only the event
     * while onTouchDown needs the child's id.
     */
    public boolean dispatchTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchedView = v;
        }
        return onTouchEvent(event);
    }

    /**
     * Handle listeners always consume the event so the handle keeps the rest of the gesture; the
     * mid listener returns whatever onTouchEvent returns.
     */
    private boolean onLeftTouch(View v, MotionEvent event) {
        dispatchTouch(v, event);
        return true;
    }

    private boolean onMidTouch(View v, MotionEvent event) {
        return dispatchTouch(v, event);
    }

    private boolean onRightTouch(View v, MotionEvent event) {
        dispatchTouch(v, event);
        return true;
    }

    private void allowUpdateAfterLayout() {
        updatePending = true;
    }

    private void allowUpdateAfterScale() {
        updatePending = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_mantle, this);
        binding = MantlePanelBinding.bind(getChildAt(0));
        leftView = binding.leftView;
        rightView = binding.rightView;
        midView = binding.midView;
        leftView.setOnTouchListener(this::onLeftTouch);
        binding.midView.setOnTouchListener(this::onMidTouch);
        binding.rightView.setOnTouchListener(this::onRightTouch);

        // A FrameLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setColor(Color.BLACK);

        // Each tick hops to the UI thread because the moves change view layout params.
        scrollTimer = new CountDownTimer((long) 5e5, 10) {
            @Override
            public void onTick(long millisUntilFinished) {


                ThreadUtils.runOnUiThread(() ->{
                    // Skips ticks until the previous refresh has been laid out, so a step never
                    // reads margins and widths left over from before that refresh.
                    if (!updatePending) return;

                    switch (touchType) {
                        case LEFT_ICON:
                            moveLeftHandle(null);
                            break;
                        case MID_REGION:
                            moveMidRegion(null);
                            break;
                        case RIGHT_ICON:
                            moveRightHandle(null);
                            break;
                    }
                });

            }

            @Override
            public void onFinish() {

            }
        };
    }

    public boolean isMidRegion() {
        return touchType == TouchType.MID_REGION;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * 触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(touchedView, event);

                // A handle down only records the touch, while a mid-region down also goes straight
                // into the move path.
                if (touchType == TouchType.LEFT_ICON
                        || touchType == TouchType.RIGHT_ICON)
                    return true;

                onTouchMove(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchUp(event);
                break;
        }

        return super.onTouchEvent(event);
    }

    public final void onTouchDown(View v, MotionEvent event) {
        // The seek bar is notified before the null check, so onStart fires even when no child was
        // recorded.
        videoSeekBar.callback.onStart();

        if (touchedView == null) return;

        touchDownTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.mantleLeftView:
                touchType = TouchType.LEFT_ICON;
                downX = event.getX();
                break;
            case R.id.mantleMidView:
                touchType = TouchType.MID_REGION;
                // Width and margin are captured here so the mid drag can move both edges together.
                midWidth = getWidth();
                midStartLeftMargin = getLeftMargin();
                break;
            case R.id.mantleRightView:
                touchType = TouchType.RIGHT_ICON;
                downX = event.getX();
                break;
        }
    }

    public void onTouchMove(MotionEvent event) {
        handleTouchMove(event);
    }

    public final void handleTouchMove(MotionEvent event) {
        // Only the handles are moved here; the change is then reported through updateMoveType.
        touchX = event.getX();

        switch (touchType) {
            case LEFT_ICON:
                moveLeftHandle(event);
                break;
            case RIGHT_ICON:
                moveRightHandle(event);
                break;
        }

        updateMoveType();
    }

    public void handleTouchUp(MotionEvent event) {
        // Clearing touchedView means a later down that does not come through a child listener does
        // nothing beyond onStart.
        touchedView = null;

        scrollTimer.cancel();
        autoScrolling = false;

        // Handle drags report the edited bean; the selected mantle is then laid out again from its
        // bean, snapping the strip to the stored times.
        if (videoSeekBar.hasSelectedMantle()) {
            if (videoSeekBar.selectedMantle.touchType == TouchType.LEFT_ICON
                    || videoSeekBar.selectedMantle.touchType == TouchType.RIGHT_ICON) {
                videoSeekBar.callback.onMantleEdited(videoSeekBar.selectedMantle.getMantleInfoBean());
            }
            videoSeekBar.selectedMantle.refreshFromBean();
        }
        touchType = TouchType.NONE;
    }

    public void refreshWithWidth(int width) {
        updatePending = false;
        // Example: start 2,000,000, end 5,000,000, duration 10,000,000 and width 1000 give
        // leftMargin 200 and width 300 + 2 * margin + 200.
        float left = (float) mantleInfoBean.getStartTime() / videoSeekBar.duration * width;
        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
        mlp.leftMargin = (int) left;
        leftView.setLayoutParams(mlp);

        float rat = (float) (mantleInfoBean.getEndTime() - mantleInfoBean.getStartTime()) / videoSeekBar.duration;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = (int) (rat * width) + IVideoSeekBar.margin * 2 + getLeftMargin();
        setLayoutParams(params);

        // Posted so that updatePending turns true only after the new layout params have been
        // applied.
        post(() -> allowUpdateAfterScale());
    }

    public void refreshFromBean() {
        updatePending = false;
        // Same mapping as refreshWithWidth, but measured against the thumbnail strip's current
        // width.
        float left = (float) mantleInfoBean.getStartTime() / videoSeekBar.duration * videoSeekBar.thumbnailView.getWidth();
        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
        mlp.leftMargin = (int) left;
        leftView.setLayoutParams(mlp);

        float rat = (float) (mantleInfoBean.getEndTime() - mantleInfoBean.getStartTime()) / videoSeekBar.duration;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = (int) (rat * videoSeekBar.thumbnailView.getWidth()) + IVideoSeekBar.margin * 2 + getLeftMargin();
        setLayoutParams(params);

        post(() -> allowUpdateAfterLayout());
    }

    /**
     * Turns the layout back into times, the inverse of the refresh mapping. The mid region writes
     * both times, each handle writes only its own, and NONE writes nothing; the end comes from the
     * right child's right edge minus twice its width.
     */
    public final void saveTimesToBean() {

        switch (touchType) {
            case MID_REGION:
                mantleInfoBean.setStartTime((long) (getLeftMargin() / (float) videoSeekBar.thumbnailView.getWidth() * videoSeekBar.duration));
                mantleInfoBean.setEndTime((long) ((rightView.getRight() - rightView.getWidth() * 2) / (float) videoSeekBar.thumbnailView.getWidth() * videoSeekBar.duration));
                break;
            case LEFT_ICON:
                mantleInfoBean.setStartTime((long) (getLeftMargin() / (float) videoSeekBar.thumbnailView.getWidth() * videoSeekBar.duration));
                break;
            case RIGHT_ICON:
                mantleInfoBean.setEndTime((long) ((rightView.getRight() - rightView.getWidth() * 2) / (float) videoSeekBar.thumbnailView.getWidth() * videoSeekBar.duration));
                break;
        }

    }

    /**
     * Runs only when a callback is set. LEFT_ICON maps to LEFT, MID_REGION to MID, and any other
     * type, NONE included, to RIGHT.
     */
    public final void updateMoveType() {
        if (callback != null) {
            getMantleInfoBean().setMoveType(touchType == TouchType.LEFT_ICON ? MantleInfoBean.MoveType.LEFT
                    : (touchType == TouchType.MID_REGION ? MantleInfoBean.MoveType.MID : MantleInfoBean.MoveType.RIGHT));
            callback.onMantleChanged();
        }
    }

    public void stopTimer() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
    }

    /**
     * 移动整个区域（开始和结束时间点同时移动）；event 为 null 时执行一次自动滚动
     */
    public void moveMidRegion(MotionEvent event) {
        if (event == null) {
            // One tick converts the pixel step into time as scrollStep * duration / strip width,
            // for example 10 * 10,000,000 / 1000 = 100,000. Both times shift and are capped at the
            // duration, and the scroll view moves by the same pixels.
            mantleInfoBean.setStartTime((long) Math.min(getMantleInfoBean().getStartTime() + (float) (scrollStep * videoSeekBar.duration) / videoSeekBar.thumbnailView.getWidth()
                    , videoSeekBar.duration));
            mantleInfoBean.setEndTime((long) Math.min(getMantleInfoBean().getEndTime() + (float) (scrollStep * videoSeekBar.duration) / videoSeekBar.thumbnailView.getWidth()
                    , videoSeekBar.duration));
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);

            // A start below zero shifts the whole range so that it begins at 0 with the same
            // length: start -50,000 and end 2,950,000 become 0 and 3,000,000. The timer then
            // stops.
            if (getMantleInfoBean().getStartTime() <= 0) {
                getMantleInfoBean().setEndTime(getMantleInfoBean().getEndTime() - getMantleInfoBean().getStartTime());
                getMantleInfoBean().setStartTime(0);
                scrollTimer.cancel();
            }

            // At the far end the start is pulled back by the end's overshoot, the end is pinned to
            // the duration and the timer stops.
            if (getMantleInfoBean().getEndTime() >= videoSeekBar.duration) {
                getMantleInfoBean().setStartTime(getMantleInfoBean().getStartTime() - (getMantleInfoBean().getEndTime() - videoSeekBar.duration));
                getMantleInfoBean().setEndTime(videoSeekBar.duration);
                scrollTimer.cancel();
            }

            refreshFromBean();
            videoSeekBar.invalidateMarks();
        } else {
            if (!autoScrolling) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                // The finger delta moves the left margin, which is kept at or above 0, left of the
                // right handle, and far enough left that the mid view stays inside the thumbnail
                // strip.
                lp.leftMargin += Math.round(event.getX() - downX);
                lp.leftMargin = Math.max(lp.leftMargin, 0);
                lp.leftMargin = Math.min(lp.leftMargin, rightView.getLeft() - leftView.getWidth());
                lp.leftMargin = Math.min(lp.leftMargin, videoSeekBar.thumbnailView.getWidth() - midView.getWidth());
                leftView.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) getLayoutParams();
                // The width follows the margin change, so the right edge moves with the left:
                // midWidth 500 with the margin going from 200 to 260 gives width 560.
                lp.width = (int) (midWidth + (getLeftMargin() - midStartLeftMargin));
                setLayoutParams(lp);
            }

            setDownX(event.getX());

            PointF pointF = new PointF(event.getX(), event.getY());
            // This edge test uses the raw x in this view's coordinates and starts the timer only
            // while the scroll view reports a long press.
            if (((pointF.x < ScreenUtils.dpToPx(50)) || (ScreenUtils.getScreenWidth() - pointF.x) < ScreenUtils.dpToPx(50))
                    && videoSeekBar.scrollView.longPressed) {
                if (!autoScrolling) {
                    scrollStep = pointF.x < ScreenUtils.dpToPx(50) ? -minStep : minStep;
                    autoScrolling = true;
                    scrollTimer.start();

                }
            }else {
                // Away from the edges the layout is committed to the bean, the timer stops and the
                // change is reported.
                saveTimesToBean();
                autoScrolling = false;
                if(scrollTimer != null){
                    scrollTimer.cancel();
                }

                updateMoveType();
            }
        }

    }

    public final void moveLeftHandle(MotionEvent event) {
        if (event == null) {
            // On a timer tick only the start time shifts, by the same pixel-to-time conversion as
            // the mid region.
            mantleInfoBean.setStartTime((long) Math.min(getMantleInfoBean().getStartTime() + (float) (scrollStep * videoSeekBar.duration) / videoSeekBar.thumbnailView.getWidth()
                    , videoSeekBar.duration));
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);

            // Keeps at least minDuration before the end by clamping the start and stopping the
            // timer; the zero clamp runs afterwards.
            if (getMantleInfoBean().getStartTime() > getMantleInfoBean().getEndTime() - minDuration) {
                scrollTimer.cancel();
                getMantleInfoBean().setStartTime(getMantleInfoBean().getEndTime() - minDuration);
            }
            if (getMantleInfoBean().getStartTime() < 0) {
                getMantleInfoBean().setStartTime(0);
                scrollTimer.cancel();
            }

            refreshFromBean();
            videoSeekBar.invalidateMarks();
        } else {
            if (!autoScrolling) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                lp.leftMargin += Math.round(event.getX() - downX);
                lp.leftMargin = Math.max(lp.leftMargin, 0);
                // The minimum pixel gap is 100000 / duration * strip width, for example 10 px for
                // duration 10,000,000 and width 1000.
                lp.leftMargin = (int) Math.min(lp.leftMargin, rightView.getLeft() - leftView.getWidth() - 100000f / videoSeekBar.duration * videoSeekBar.thumbnailView.getWidth());
                leftView.setLayoutParams(lp);
            }

            setDownX(event.getX());

            // After moving, checks whether the finger sits in an edge zone to start or stop
            // auto-scrolling.
            autoScrollAtEdge(event);
        }
    }

    public final void moveRightHandle(MotionEvent event) {
        if (event == null) {
            // On a timer tick only the end time shifts, capped at the duration.
            mantleInfoBean.setEndTime((long) Math.min(getMantleInfoBean().getEndTime() + (float) (scrollStep * videoSeekBar.duration) / videoSeekBar.thumbnailView.getWidth()
                    , videoSeekBar.duration));
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);

            // Keeps the end at least minDuration after the start, then pins it to the duration;
            // either limit stops the timer.
            if (getMantleInfoBean().getEndTime() < getMantleInfoBean().getStartTime() + minDuration) {
                scrollTimer.cancel();
                getMantleInfoBean().setEndTime(getMantleInfoBean().getStartTime() + minDuration);
            }
            if (getMantleInfoBean().getEndTime() > videoSeekBar.duration) {
                getMantleInfoBean().setEndTime(videoSeekBar.duration);
                scrollTimer.cancel();
            }

            refreshFromBean();
            videoSeekBar.invalidateMarks();
        } else {
            if (!autoScrolling) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.width += Math.round(event.getX() - downX);
                // The width is at least two handle widths plus the left margin plus the minimum
                // gap, and at most the strip width plus two handle widths.
                lp.width = (int) Math.max(lp.width, leftView.getWidth() * 2 + ((RelativeLayout.LayoutParams) leftView.getLayoutParams()).leftMargin + 100000f / videoSeekBar.duration * videoSeekBar.thumbnailView.getWidth());
                lp.width = Math.min(lp.width, videoSeekBar.thumbnailView.getWidth() + rightView.getWidth() * 2);
                setLayoutParams(lp);
            }

            setDownX(event.getX());

            autoScrollAtEdge(event);
        }
    }

    public final void autoScrollAtEdge(MotionEvent event) {
        PointF pointF = new PointF(event.getX(), event.getY());
        // Maps the point into the scroll view's coordinates before testing it against 50 dp zones
        // at each screen edge.
        ViewPointUtils.mapPointFromViewSpace(pointF, this, videoSeekBar.scrollView);

        if (((pointF.x < ScreenUtils.dpToPx(50)) || (ScreenUtils.getScreenWidth() - pointF.x) < ScreenUtils.dpToPx(50))) {
            if (!autoScrolling) {
                // The left zone scrolls by -minStep and the right zone by +minStep; the timer
                // starts only once on entering a zone.
                scrollStep = pointF.x < ScreenUtils.dpToPx(50) ? -minStep : minStep;
                autoScrolling = true;
                scrollTimer.start();
            }
        } else {
            // Outside both zones the current layout is committed to the bean and auto-scrolling
            // ends.
            saveTimesToBean();
            autoScrolling = false;
            scrollTimer.cancel();
        }
    }

    public void setCallback(MantleCallback callback) {
        this.callback = callback;
    }

    public void setDownX(float downX) {
        this.downX = downX;
    }

    public MantleInfoBean getMantleInfoBean() {
        return mantleInfoBean;
    }

    /**
     * The strip's start edge is the left handle's margin inside this view.
     */
    public int getLeftMargin() {
        return ((RelativeLayout.LayoutParams) leftView.getLayoutParams()).leftMargin;
    }

    public void setMantleInfoBean(MantleInfoBean mantleInfoBean) {
        this.mantleInfoBean = mantleInfoBean;

        // Color.parseColor throws IllegalArgumentException for an unrecognised string; the same
        // color tints all three parts.
        midView.setColor(Color.parseColor(mantleInfoBean.getMarkColorBean().getColor()));
        leftView.setBackgroundColor(Color.parseColor(getMantleInfoBean().getMarkColorBean().getColor()));
        rightView.setBackgroundColor(Color.parseColor(getMantleInfoBean().getMarkColorBean().getColor()));
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        this.videoSeekBar = videoSeekBar;
    }
}
