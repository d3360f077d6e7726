/*
 * Draws a horizontal adjustment slider from a disabled SeekBar that only paints the track, a
 * separately positioned thumb image, optional start and end icons and a center marker. The value
 * is kept relative to a middle point. In centered mode the bar's max is 200 and the middle is 100;
 * otherwise the middle is 0. The filled span between the middle and the value is stored as SeekBar
 * progress and secondary progress. Touches on this layout become progress through
 * setRelativeProgress, which re-encodes the value and moves the thumb, and a listener hears the
 * start of each drag, throttled changes and the stop. A popup above the bar shows the signed value
 * while dragging and is dismissed later through a request-id token that lets newer shows or
 * dismissals cancel older ones.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cherisher.face.beauty.editor.R;
import app.util.ScreenUtils;

public class AdjustSeekBar extends ConstraintLayout {
    private SeekBar seekBar;
    private ImageView thumbView;
    private ImageView startIconView;
    private ImageView endIconView;
    private PopupWindow progressPopup;
    private TextView progressText;
    private AdjustSeekBarListener seekBarListener;
    /**
     * True when the value is signed around the bar's midpoint; set once in init and read by
     * getMiddle and getMax.
     */
    private boolean centeredMode;
    /**
     * Distance in pixels between the thumb's top on screen and the popup's top, from attribute 6
     * or 20dp.
     */
    private float popupGap;
    /**
     * When true, a drag can only start on the thumb image; otherwise it can start anywhere within
     * the bar's horizontal span.
     */
    private boolean thumbOnlyTouch = false;
    // 是否正在拖拽
    private boolean dragging = false;
    // 拖拽过程中，过渡时进度调整的间隔
    private long notifyInterval = 41;
    // 拖拽过程中，上次通知监听者的时间
    private long lastNotifyTime = -1;
    // 拖拽过程中，是否已经通知过监听者
    private boolean notified = false;
    // 开始拖拽前的进度
    private int startProgress;
    private ImageView centerPointView;
    // 是否需要布局设置
    private boolean needsLayout = true;
    // popup 的位置
    private int popupX = -1;
    private int popupY = -1;
    /**
     * Set on detach and cleared on attach; while set, posted dismissals and the stop callback are
     * skipped.
     */
    private boolean detached;
    /**
     * Token bumped by every show or scheduled dismissal; a posted dismissal runs only if the token
     * still matches, so any later call cancels it.
     */
    private int popupRequestId;

    public AdjustSeekBar(Context context) {
        this(context, null);
    }

    public AdjustSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is not used; this path takes centered mode and icon hiding only from XML
        // attributes.
        this(context, attrs, false, false);
    }

    /**
     * Passing true for centered or hideIcon overrides the matching XML attribute; false defers to
     * it.
     */
    public AdjustSeekBar(Context context, AttributeSet attrs, boolean centered, boolean hideIcon) {
        super(context, attrs);
        init(context, attrs, centered, hideIcon);
    }

    public void setStartIvRotation(int startIvRotation) {
        startIconView.setRotation(startIvRotation);
    }

    public void setEndIvRotation(int endIvRotation) {
        endIconView.setRotation(endIvRotation);
    }

    /**
     * @param keepLayout 为 true 时，占位显示，即使 invisible
     */
    public void setKeepLayout(boolean keepLayout) {
        findViewById(R.id.view_keep).setVisibility(keepLayout ? INVISIBLE : GONE);
    }

    private int progressFromX(float x) {
        // Maps a bar-relative x to raw progress by proportion, truncating, e.g. x 300 on a
        // 400-pixel bar with max 200 gives 150.
        return (int) (x / seekBar.getWidth() * seekBar.getMax());
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel, e.g. 50dp at density 2.75 gives 137.5 + 0.5, which
        // truncates to 138.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void dismissPopupDelayed() {
        dismissPopupAfter(500);
    }

    private void dismissPopupAfter(long millis) {
        // Capturing the incremented id lets showPopup or a newer dismissal invalidate this one
        // before it runs.
        final int autoDismissRequestId = ++popupRequestId;
        postDelayed(() -> {
            if (!detached && autoDismissRequestId == popupRequestId && progressPopup != null) {
                try {
                    progressPopup.dismiss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, millis);
    }

    private boolean isInBarBounds(float x, float y) {
        // Only the horizontal position counts and y is ignored, so a touch at any height inside
        // this view can begin a drag.
        return x >= seekBar.getLeft() && x <= seekBar.getRight();
    }

    private boolean isInThumbBounds(float x, float y) {
        // Tests against the thumb's current translated position across its full width and height.
        return x >= thumbView.getX() && x <= thumbView.getX() + thumbView.getWidth()
                && y >= thumbView.getY() && y <= thumbView.getY() + thumbView.getHeight();
    }

    private void init(Context context, AttributeSet attrs, boolean centered, boolean hideIcon) {
        // Attribute indices follow the order of R.styleable.AdjustSeekBar.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdjustSeekBar, 0, 0);
        boolean startWithCenterPoint = centered;
        if (!centered) {
            // Attribute 7 is read only when the constructor did not already request centered mode.
            startWithCenterPoint = a.getBoolean(7, false);
        }
        boolean hideSlideIcon = hideIcon || a.getBoolean(8, false);
        float iconMargin = a.getDimension(2, 0);
        float iconWidth = a.getDimension(4, -1);
        popupGap = a.getDimension(6, ScreenUtils.dpToPx(20));
        // Defaults to true, so the view_keep placeholder stays INVISIBLE and keeps its space
        // unless the attribute says otherwise.
        boolean keepLayout = a.getBoolean(5, true);
        thumbOnlyTouch = a.getBoolean(9, false);
        Drawable startDrawable = null;
        Drawable endDrawable = null;
        if (!hideSlideIcon) {
            // Attribute 0 defaults to true and selects the built-in minus and add icons; when
            // false, custom drawables come from attributes 3 (start) and 1 (end), and either may
            // be absent.
            if (a.getBoolean(0, true)) {
                startDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_minus);
                endDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_add);
            } else {
                startDrawable = a.getDrawable(3);
                endDrawable = a.getDrawable(1);
            }
        }
        // All attribute reads must come before this; the TypedArray must not be used after
        // recycling.
        a.recycle();

        this.centeredMode = startWithCenterPoint;
        // Child views exist only after inflation, so every findViewById below depends on this
        // order.
        inflate(getContext(), R.layout.view_seek_bar, this);
        seekBar = findViewById(R.id.seek_bar);
        thumbView = findViewById(R.id.iv_thumb);
        centerPointView = findViewById(R.id.iv_center_point);
        startIconView = findViewById(R.id.iv_sub);
        endIconView = findViewById(R.id.iv_add);
        progressText = new TextView(getContext());
        progressText.setTextColor(Color.parseColor("#8781F4"));
        progressText.setTextSize(16);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        progressText.setLayoutParams(layoutParams);
        progressText.setGravity(Gravity.CENTER);
        // One popup window of 50dp by 20dp is created here and reused for every drag.
        progressPopup = new PopupWindow(progressText, getProgressTextViewWidth(), getProgressTextViewHeight());

        if (startDrawable == null) {
            startIconView.setVisibility(GONE);
        } else {
            // Width is overridden only for a positive attribute value; the default of -1 keeps the
            // layout's width.
            if (iconWidth > 0) {
                final ViewGroup.LayoutParams params = startIconView.getLayoutParams();
                params.width = (int) iconWidth;
                startIconView.setLayoutParams(params);
            }
            startIconView.setImageDrawable(startDrawable);
            startIconView.setVisibility(VISIBLE);
        }

        if (endDrawable == null) {
            endIconView.setVisibility(GONE);
        } else {
            if (iconWidth > 0) {
                final ViewGroup.LayoutParams params = endIconView.getLayoutParams();
                params.width = (int) iconWidth;
                endIconView.setLayoutParams(params);
            }
            endIconView.setImageDrawable(endDrawable);
            endIconView.setVisibility(VISIBLE);
        }
        // The same margin goes on both sides of the bar.
        if (iconMargin > 0) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
            params.setMarginStart((int) iconMargin);
            params.setMarginEnd((int) iconMargin);
        }

        // The SeekBar never handles touches itself; this layout's onTouchEvent drives it.
        seekBar.setEnabled(false);
        if (!startWithCenterPoint) {
            centerPointView.setVisibility(GONE);
        } else {
            // A max of 200 gives a middle of 100, so relative values run from -100 to +100.
            seekBar.setMax(200);
            centerPointView.setVisibility(VISIBLE);
        }
        this.setKeepLayout(keepLayout);
    }

    /**
     * Wrapped contexts are unwrapped to find the Activity. A context with no Activity behind it
     * counts as not alive.
     */
    private boolean isHostAlive() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        } else {
            return false;
        }
    }

    private void updateThumbPosition() {
        // Widths are zero before the first layout; the flag stays set so onLayout retries this
        // method once sizes exist.
        needsLayout = seekBar.getWidth() == 0 || thumbView.getWidth() == 0;
        if (needsLayout) {
            return;
        }
        final float thumbMaxX = seekBar.getWidth() - thumbView.getWidth();
        // Thumb travel is the bar width minus the thumb width, e.g. bar 400, thumb 40 and absolute
        // 130 of 200 give 130/200*360 = 234 px from the bar's left.
        float thumbX = 1f * getAbsoluteProgress() / seekBar.getMax() * thumbMaxX;
        thumbView.setX(seekBar.getLeft() + thumbX);
        final int progress = getProgress();
        // Positive values gain a plus sign; negatives already carry a minus, and zero shows as 0.
        String progressString = (progress > 0 ? "+" : "") + progress;
        progressText.setText(progressString);
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 如果 seek bar 在滑动，通告父 view 不要拦截事件
        getParent().requestDisallowInterceptTouchEvent(dragging);
        // The flag reflects the state before this event is handled, so on ACTION_DOWN the parent
        // may still intercept until the next event.
        return super.dispatchTouchEvent(ev);
    }

    private void setProgressFromRaw(int raw) {
        // Converts raw bar progress to a value relative to the middle without notifying the
        // listener, e.g. raw 150 with middle 100 gives 50.
        setRelativeProgress(raw - getMiddle(), false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // 先判断点击区域
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false on a down outside the allowed area means this view receives none of
            // the gesture's later events.
            if (!(thumbOnlyTouch ? isInThumbBounds(event.getX(), event.getY()) : isInBarBounds(event.getX(), event.getY()))) {
                return false;
            }
            dragging = true;
            // Resetting to -1 makes the first move pass the throttle check, since its gap to the
            // current time far exceeds the interval.
            lastNotifyTime = -1;
            notified = false;
            // Saved so hasProgressChanged can compare the final value once the drag ends.
            startProgress = getProgress();
            if (seekBarListener != null) {
                seekBarListener.onStartTrackingTouch(this);
            }
        }

        // 只响应 bar
        float dx = Math.max(0, event.getX() - seekBar.getLeft());
        dx = Math.min(seekBar.getLeft() + seekBar.getWidth(), dx);
        int progress = progressFromX(dx);
        // Every event of the gesture, including down and up, moves the value and the thumb.
        setProgressFromRaw(progress);

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long now = System.currentTimeMillis();
            // Throttle: a change is reported only if more than notifyInterval ms have passed since
            // the last report; with 41 ms, of moves 20 ms and 50 ms after a report, only the
            // second reports.
            notified = Math.abs(now - lastNotifyTime) > notifyInterval;
            if (notified && seekBarListener != null) {
                lastNotifyTime = now;
                notified = true;
                seekBarListener.onProgressChanged(this, getProgress(), true);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // If the last move was throttled or no move happened, the final value is reported here
            // so a listener still sees where the drag ended.
            if (!notified && seekBarListener != null) {
                seekBarListener.onProgressChanged(this, getProgress(), true);
            }
            dragging = false;
            // The stop callback is skipped once the view is detached or its Activity is finishing
            // or destroyed.
            if (seekBarListener != null && !detached && isHostAlive()) {
                seekBarListener.onStopTrackingTouch(this);
            }
        }

        // The popup is placed once at touch down and stays there while dragging; only its text
        // follows the value.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showPopup();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Dismissal waits 500 ms, and a new touch down within that time cancels it through the
            // request id.
            dismissPopupDelayed();
        }
        return true;
    }

    private void showPopup() {
        popupRequestId++;  // cancel dismiss
        // A popup that is already showing is closed first so showAtLocation can place it again at
        // the fresh position.
        if (progressPopup.isShowing()) {
            progressPopup.dismiss();
        }
        updatePopupPosition();
        progressPopup.showAtLocation(this, Gravity.NO_GRAVITY, popupX, popupY);
    }

    private void updatePopupPosition() {
        int[] loc = new int[2];
        int[] thumbLoc = new int[2];
        seekBar.getLocationOnScreen(loc);
        thumbView.getLocationOnScreen(thumbLoc);
        // Centers the popup over the bar, e.g. bar at screen x 100 and width 400 with a 138 px
        // popup gives 100 + 0.5*262 = 231.
        popupX = (int) (loc[0] + 0.5f * (seekBar.getWidth() - getProgressTextViewWidth()));
        // The popup's top sits popupGap pixels above the thumb's top on screen.
        popupY = (int) (thumbLoc[1] - popupGap);
    }

    private int getAbsoluteProgress() {
        int middle = getMiddle();
        int secondary = seekBar.getSecondaryProgress();
        // Returns the end of the filled span away from the middle: secondary progress when the
        // value is positive, otherwise primary progress.
        return secondary > middle ? secondary : seekBar.getProgress();
    }

    private int getMiddle() {
        // Half the bar's max in centered mode, e.g. 100 for 200; otherwise 0, which makes relative
        // and raw progress equal.
        return centeredMode ? (int) (seekBar.getMax() / 2f) : 0;
    }

    private int getProgressTextViewHeight() {
        return dpToPx(20);
    }

    private int getProgressTextViewWidth() {
        return dpToPx(50);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Marked before super so callbacks posted earlier already see the view as detached.
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-runs positioning only while an earlier attempt found zero widths.
        if (needsLayout) {
            updateThumbPosition();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bar is measured again and its layout height is pinned to that measured height.
        measureChild(seekBar, widthMeasureSpec, heightMeasureSpec);
        final ConstraintLayout.LayoutParams layoutParams
                = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        layoutParams.height = seekBar.getMeasuredHeight();
        seekBar.setLayoutParams(layoutParams);
    }

    public int getMax() {
        // In centered mode this is the reach on one side, e.g. 100 for a bar max of 200.
        return centeredMode ? (int) (seekBar.getMax() / 2f) : seekBar.getMax();
    }

    public int getAbsoluteMax() {
        return seekBar.getMax();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            // Posted with no delay, this also voids any pending delayed dismissal.
            dismissPopupAfter(0);
        }
    }

    public void setProgress(int value) {
        // Unlike drag updates, programmatic changes call the listener whenever one is set, with
        // fromUser false.
        setRelativeProgress(value, true);
    }

    public void setRelativeProgress(int value, boolean outside) {
        int middle = getMiddle();
        // No range check is made here; e.g. centered value 30 gives progress 100 and secondary
        // 130, while value -40 gives progress 60 and secondary 100.
        int absolute = middle + value;
        if (absolute > middle) {
            seekBar.setProgress(middle);
            seekBar.setSecondaryProgress(absolute);
        } else {
            seekBar.setProgress(absolute);
            seekBar.setSecondaryProgress(middle);
        }
        if (seekBarListener != null && outside) {
            seekBarListener.onProgressChanged(this, value, false);
        }
        updateThumbPosition();
    }

    public int getProgress() {
        int middle = getMiddle();
        int secondary = seekBar.getSecondaryProgress();
        // Decodes what setRelativeProgress stored: secondary 130 gives 30, and progress 60 with
        // secondary 100 gives -40.
        return secondary > middle ? secondary - middle : seekBar.getProgress() - middle;
    }

    public void setSeekBarListener(AdjustSeekBarListener seekBarListener) {
        this.seekBarListener = seekBarListener;
    }

    /**
     * @return 判断是否进度值是否真的改变。
     */
    public boolean hasProgressChanged() {
        // Meaningful only after a drag began, since startProgress is set on touch down and starts
        // at 0 before that.
        return startProgress != getProgress();
    }

    public void setCenterPointDrawable(int centerPointDrawable) {
        if (centerPointView != null) {
            centerPointView.setImageResource(centerPointDrawable);
        }
    }

    public void setProgressTextColor(String color) {
        if (progressText != null) {
            progressText.setTextColor(Color.parseColor(color));
        }
    }

    public void setThumbDrawable(int thumbDrawable) {
        if (thumbView != null) {
            thumbView.setImageResource(thumbDrawable);
        }
    }

    public void setTrackDrawable(@DrawableRes int thumbDrawable) {
        if (seekBar == null) {
            return;
        }
        Drawable drawable = null;
        try {
            // A resource id of 0, or one that cannot be found, falls back to the default track
            // drawable.
            if (thumbDrawable != 0) {
                drawable = ResourcesCompat.getDrawable(getResources(), thumbDrawable, null);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        if (drawable == null) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_adjust_seek_bar, null);
        }
        if (drawable == seekBar.getProgressDrawable()) {
            return;
        }
        // The old track's bounds are copied to the new drawable so it covers the same area right
        // away.
        final Rect rect = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(drawable);
        seekBar.getProgressDrawable().setBounds(rect);
    }

    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public void setSeekBarElevation(float seekBarElevation) {
        // All three views share one elevation, so their relative stacking still follows layout
        // order.
        centerPointView.setElevation(seekBarElevation);
        thumbView.setElevation(seekBarElevation);
        seekBar.setElevation(seekBarElevation);
        seekBar.setClipToOutline(true);
        seekBar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Clips the bar to a rounded rectangle inset 1dp on each side, with a 5dp corner
                // radius.
                outline.setRoundRect(ScreenUtils.dpToPx(1), 0, view.getWidth() - ScreenUtils.dpToPx(1), view.getHeight(), ScreenUtils.dpToPx(5));
            }
        });
    }

    public ImageView getEndIv() {
        return endIconView;
    }

    public AdjustSeekBar setEndIconResource(int endIconResId) {
        this.endIconView.setImageResource(endIconResId);
        // A resource id of 0 hides the icon; the method returns this for chaining.
        this.endIconView.setVisibility(endIconResId == 0 ? GONE : VISIBLE);
        return this;
    }

    public AdjustSeekBar setStartIconResource(int startIconResId) {
        this.startIconView.setImageResource(startIconResId);
        this.startIconView.setVisibility(startIconResId == 0 ? GONE : VISIBLE);
        return this;
    }

    public void setStartIcon(int startIconResId) {
        // Changes only the image and leaves visibility as it was, unlike setStartIconResource.
        this.startIconView.setImageResource(startIconResId);
    }

    /**
     * Callbacks receive values relative to the middle; onProgressChanged fires during drags with
     * fromUser true and from setProgress with fromUser false.
     */
    public interface AdjustSeekBarListener {

        void onStopTrackingTouch(AdjustSeekBar seekBar);

        void onProgressChanged(AdjustSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(AdjustSeekBar seekBar);
    }
}
