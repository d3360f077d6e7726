/*
 * A slider built from a disabled SeekBar that this layout drives itself. onTouchEvent turns a
 * touch x into a position, setProgressInternal stores it as a progress/secondary pair, and
 * updateThumbPosition moves a separate thumb layout and the floating BubbleView that shows the
 * value. In centered mode the value is signed around a middle point; otherwise it starts at 0. The
 * bubble is not a child of this layout: it is added to the activity's content view after
 * construction and placed in screen coordinates. showCounter tokens let a later show cancel a
 * pending hide, and a ProgressListener receives throttled changes and supplies the bubble text.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.res.ResourcesCompat;

import com.cherisher.face.beauty.editor.R;

import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.VibratorHelper;

public class AdjustBubbleSeekBar extends ConstraintLayout {
    public boolean showPrefixText;
    public SeekBar seekBar;
    public ImageView thumbImage;
    public ImageView centerPointImage;
    public ImageView startIconView, endIconView;
    /**
     * Receives the thumb's 0..1 fraction on each updateThumbPosition, but only after showThumb has
     * set thumbVisible.
     */
    public PureColorThumbView thumbView;
    /**
     * The view that actually moves along the track; updateThumbPosition sets its X from the
     * current value.
     */
    public ConstraintLayout thumbLayout;
    public BubbleView bubbleView;

    public ProgressListener seekBarListener;

    public ClickListener clickListener;
    public String prefix;

    /**
     * Signed progress captured at the last accepted ACTION_DOWN, which hasProgressChanged compares
     * against.
     */
    public int lastProgress;
    /**
     * When true, a drag must start inside thumbLayout's bounds; otherwise it may start anywhere in
     * the seekBar's horizontal span.
     */
    public boolean touchOnThumb = false;

    /**
     * When true, the seekBar max is forced to 200 and progress is signed around 100.
     */
    public boolean centered;

    /**
     * True from an accepted ACTION_DOWN until UP or CANCEL; dispatchTouchEvent uses it to keep the
     * parent from intercepting the drag.
     */
    public boolean dragging = false;
    /**
     * -1 makes the first MOVE of a drag always pass the throttle check.
     */
    public long lastNotifyTime = -1;
    /**
     * Minimum gap in milliseconds between listener notifications during MOVE events.
     */
    public long notifyInterval = 41;
    /**
     * Whether the most recent MOVE notified; UP and CANCEL send the final value only when it did
     * not.
     */
    public boolean notified = false;

    /**
     * Set when the seekBar or thumb has no width yet; onLayout then retries the thumb placement.
     */
    public boolean needsLayout = true;

    /**
     * Token bumped by every show and hide request; a delayed hide runs only if the token is
     * unchanged when it fires.
     */
    public int showCounter;

    /**
     * Pixels the bubble sits above the thumb's top edge.
     */
    public float bubbleOffset;
    public boolean detached;

    public boolean thumbVisible = false;

    /**
     * Screen coordinates for the bubble, -1 until updateBubblePosition first runs.
     */
    public int bubbleX = -1, bubbleY = -1;
    /**
     * Extra pixels that spread the thumb outward from the center; see updateThumbPosition.
     */
    public int gapSize = ScreenUtils.dpToPx(7);
    // 离开中间点后为 true，下次吸附到中间点时震动
    public boolean snappedToCenter = false;

    public static boolean isShowPrefixText(AdjustBubbleSeekBar bar) {
        return bar.showPrefixText;
    }

    public static String getPrefix(AdjustBubbleSeekBar bar) {
        return bar.prefix;
    }

    /**
     * Runs from postHideBubble's delayed task. It hides the bubble only if no later show or hide
     * has bumped showCounter and the view is still attached. Example: a hide posted with token 3
     * does nothing if showBubble has since raised the counter to 4.
     */
    private void hideBubbleIfStale(int counter) {
        if (!detached && counter == showCounter) {
            if (bubbleView != null) {
                bubbleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires the context to be an Activity whose content view's first child is a ViewGroup; any
     * other context throws ClassCastException. The bubble is sized WRAP_CONTENT by 22dp and stays
     * hidden until a touch shows it.
     */
    private void attachBubbleView(Context context) {
        ((ViewGroup) ((ViewGroup) ((Activity) context)
                .findViewById(android.R.id.content)).getChildAt(0))
                .addView(bubbleView, new ViewGroup.LayoutParams(
                        getProgressTextViewWidth(),
                        getProgressTextViewHeight()));
        bubbleView.setVisibility(GONE);
    }

    private void onStartIconClick(View v) {
        if (clickListener != null) {
            clickListener.onStartClick();
        }
    }

    private void onEndIconClick(View v) {
        if (clickListener != null) {
            clickListener.onEndClick();
        }
    }

    /**
     * Returns the raw SeekBar position from 0 to max by undoing the split made in
     * setProgressInternal: whichever of the two values lies away from the middle is the position.
     * Example, centered: progress 100 and secondary 150 give 150; progress 40 and secondary 100
     * give 40.
     */
    private int getAbsoluteProgress() {
        int middle = getMiddle();
        int secondary = seekBar.getSecondaryProgress();
        // 往最后选
        if (secondary > middle) {
            return secondary;
        } else {
            return seekBar.getProgress();
        }
    }

    /**
     * 100 in centered mode, where the max is 200, and 0 otherwise; all signed progress is measured
     * from this value.
     */
    private int getMiddle() {
        return centered ? (int) (seekBar.getMax() / 2f) : 0;
    }

    private int getProgressTextViewHeight() {
        return dpToPx(22);
    }

    private int getProgressTextViewWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Converts a raw 0..max position to signed progress and applies it without notifying;
     * onTouchEvent sends its own throttled notifications.
     */
    private void setAbsoluteProgress(int progress) {
        setProgressInternal(progress - getMiddle(), false);
    }

    public AdjustBubbleSeekBar(Context context) {
        this(context, (AttributeSet) null);
    }

    public AdjustBubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustBubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, false, false);
    }

    /**
     * A true flag forces centered mode or hidden icons regardless of the XML attributes.
     */
    public AdjustBubbleSeekBar(Context context, AttributeSet attrs, boolean isCentered, boolean isHidden) {
        super(context, attrs);
        initView(context, attrs, isCentered, isHidden);
    }

    /**
     * Changes how far the bubble sits above the thumb; this takes effect the next time
     * updateBubblePosition runs.
     */
    public void adjustBubbleOffset(float adjust) {
        bubbleOffset += adjust;
    }

    /**
     * Maps a touch x to a raw value, truncated. Example: width 400, x 100, max 200 gives 0.25 and
     * so 50. When isRtlLocale() is true, x is mirrored first, giving 0.75 and so 150.
     */
    public final int progressFromX(float x) {
        float relativeX = x / seekBar.getWidth();
        if (LanguageUtils.isRtlLocale()) {
            relativeX = 1 - relativeX;
        }
        // The result is not clamped here, so an x outside 0..width maps outside 0..max.
        return (int) (relativeX * (float) seekBar.getMax());
    }

    public final int dpToPx(float dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 22dp at density 2.75 gives 60.5 + 0.5, which truncates to
        // 61.
        return (int) (dp * scale + 0.5f);
    }


    public void hideEndIcon() {
        endIconView.setVisibility(INVISIBLE);
    }

    /**
     * Called on UP and CANCEL so the bubble lingers for 500 ms; a new touch within that time
     * cancels the hide by bumping showCounter.
     */
    public final void scheduleHideBubble() {
        postHideBubble(500);
    }

    public final void postHideBubble(long delayMillis) {
        // The incremented value identifies this request, and any later show or hide makes it
        // stale.
        int counter = ++showCounter;
        postDelayed(() -> hideBubbleIfStale(counter), delayMillis);
    }

    public void hideStartIcon() {
        startIconView.setVisibility(INVISIBLE);

    }

    /**
     * Checks only the horizontal span in this layout's coordinates; y is ignored, so any height
     * within the layout counts as a hit.
     */
    public final boolean isInSeekBar(float x, float y) {
        return x >= seekBar.getLeft()
                && x <= seekBar.getRight();
    }

    /**
     * getX and getY include the translation set by updateThumbPosition, so the hit area follows
     * the thumb as it moves.
     */
    public final boolean isInThumb(float x, float y) {
        return x >= thumbLayout.getX()
                && x <= thumbLayout.getX() + thumbLayout.getWidth()
                && y >= thumbLayout.getY()
                && y <= thumbLayout.getY() + thumbLayout.getHeight();
    }

    /**
     * Indices refer to entries of R.styleable.AdjustSeekBar. A true constructor flag wins over the
     * matching attribute.
     */
    public final void initView(Context context, AttributeSet attrs, boolean isCentered, boolean isHidden) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdjustSeekBar, 0, 0);
        boolean centered = isCentered
                || ta.getBoolean(7, false);
        boolean hiddenIcon = isHidden
                || ta.getBoolean(8, false);
        Drawable startDrawable = hiddenIcon ? null
                : ta.getDrawable(3),
                endDrawable = hiddenIcon ? null
                        : ta.getDrawable(1);
        float seekbarMargin = ta.getDimension(2, 0);
        float iconWidth = ta.getDimension(4, -1);
        // Defaults to a 20dp lift when the attribute is absent.
        bubbleOffset = ta.getDimension(6, ScreenUtils.dpToPx(20f));
        boolean keepLayout = ta.getBoolean(5, false);
        touchOnThumb = ta.getBoolean(9, false);
        ta.recycle();
        this.centered = centered;

        // The findViewById calls below depend on these ids being present in view_bubble_seek_bar.
        ViewGroup.inflate(getContext(), R.layout.view_bubble_seek_bar, this);
        seekBar = findViewById(R.id.seek_bar);
        thumbImage = findViewById(R.id.iv_thumb);
        centerPointImage = findViewById(R.id.iv_center_point);
        startIconView = findViewById(R.id.iv_sub);
        endIconView = findViewById(R.id.iv_add);
        thumbView = findViewById(R.id.thumbView);
        thumbLayout = findViewById(R.id.clThumb);
        bubbleView = new BubbleView(getContext());
        // Posted, so the bubble is added on a later main-thread pass after the constructor has
        // returned.
        this.post(() -> attachBubbleView(context));

        if (startDrawable == null) {
            startIconView.setVisibility(INVISIBLE);
        } else {
            // iconWidth defaults to -1, so the layout's own icon width is kept unless the
            // attribute gives a positive size.
            if (iconWidth > 0) {
                ViewGroup.LayoutParams layoutParams = startIconView.getLayoutParams();
                layoutParams.width = (int) iconWidth;
                startIconView.setLayoutParams(layoutParams);
            }

            startIconView.setImageDrawable(startDrawable);
            startIconView.setVisibility(VISIBLE);
        }
        if (endDrawable == null) {
            endIconView.setVisibility(INVISIBLE);
        } else {
            if (iconWidth > 0) {
                ViewGroup.LayoutParams layoutParams = endIconView.getLayoutParams();
                layoutParams.width = (int) iconWidth;
                endIconView.setLayoutParams(layoutParams);
            }
            endIconView.setImageDrawable(endDrawable);
            endIconView.setVisibility(VISIBLE);
        }

        // The same margin is applied at both ends. The LayoutParams object is changed in place,
        // before the first layout pass reads it.
        if (seekbarMargin > 0) {
            LayoutParams layoutParams = (LayoutParams) seekBar.getLayoutParams();
            layoutParams.setMarginStart((int) seekbarMargin);
            layoutParams.setMarginEnd((int) seekbarMargin);
        }
        // 禁止对seekBar手动滑动
        seekBar.setEnabled(false);
        if (centered) {
            // A max of 200 makes the middle 100, so signed progress runs from -100 to 100 and
            // getMax reports 100.
            seekBar.setMax(200);
            centerPointImage.setVisibility(VISIBLE);
        } else {
            centerPointImage.setVisibility(GONE);
        }
        setKeepLayout(keepLayout);

        startIconView.setOnClickListener(v -> onStartIconClick(v));
        endIconView.setOnClickListener(v -> onEndIconClick(v));
    }

    /**
     * A context that is not an Activity counts as not alive, so onStopTrackingTouch is skipped for
     * it.
     */
    public final boolean isActivityAlive() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            return !activity.isFinishing()
                    && !activity.isDestroyed();
        } else {
            return false;
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean hasProgressChanged() {
        return lastProgress != getProgress();
    }

    /**
     * Until both views have a width, it sets needsLayout and returns, and onLayout calls it again.
     * Otherwise the thumb's X is the raw fraction of max times the free track (seekBar width minus
     * thumb width), pushed outward from the center by gapSize times the distance from 0.5, then
     * mirrored for right-to-left locales. Example: free track 300 and gapSize 20; fraction 0.25
     * gives 75 - 20*0.25 = 70, and fraction 1 gives 300 + 10 = 310.
     */
    public final void updateThumbPosition() {
        needsLayout = seekBar.getWidth() == 0 || thumbLayout.getWidth() == 0;
        if (needsLayout) {
            return;
        }
        final float available = seekBar.getWidth() - thumbLayout.getWidth();
        final float relative = (float) getAbsoluteProgress() / seekBar.getMax();
        float px = relative * available;
        // Exactly 0.5 gets no shift, so the middle value sits at half the free track.
        if (relative < 0.5f) {
            px -= gapSize * (0.5f - relative);
        } else if (relative > 0.5f) {
            px += gapSize * (relative - 0.5f);
        }
        if (LanguageUtils.isRtlLocale()) {
            px = available - px;
        }
        thumbLayout.setX(seekBar.getLeft() + px);
        // The bubble text is the listener's text when a listener is set, else BubbleView's signed
        // default such as +25.
        int progress = getProgress();
        if (seekBarListener != null) {
            bubbleView.setProgressString(seekBarListener.getProgressText(this, progress));
        } else {
            bubbleView.setProgress(progress);
        }

        if (thumbVisible) {
            thumbView.setSeekbarProgress(relative);
        }

        updateBubblePosition();
        // The bubble's width here is WRAP_CONTENT and its height is fixed at 22dp.
        bubbleView.placeAt(bubbleX,
                bubbleY,
                getProgressTextViewWidth(),
                getProgressTextViewHeight());
    }

    /**
     * Sizes the bubble from the listener's text for progress 0. Clearing the cached width makes
     * measureBubbleWidth take this text as its baseline, and the result is applied to the bubble
     * and its inner root. Does nothing when no listener is set.
     */
    public final void refreshBubbleText() {
        if (seekBarListener != null && bubbleView != null) {
            bubbleView.resetTextWidth();
            String text = seekBarListener.getProgressText(this, 0f);
            // 强制提前更新
            bubbleView.setProgressString(text);
            int width = (int) bubbleView.measureBubbleWidth();
            bubbleView.setWidth(width);
        }
    }

    public AdjustBubbleSeekBar setEndIconResource(int resId) {
        endIconView.setImageResource(resId);
        endIconView.setVisibility(resId == 0 ? INVISIBLE : VISIBLE);
        return this;
    }

    /**
     * Takes signed progress and stores it as a progress/secondary pair that spans from the middle
     * to the value, so the filled part of the track starts at the middle. Example, centered
     * (middle 100): 30 becomes 130, giving progress 100 and secondary 130; -30 becomes 70, giving
     * progress 70 and secondary 100. Not centered, 0 sets both values to 0. The listener is
     * called, with fromUser false, only when notify is true.
     */
    public void setProgressInternal(int progress, boolean notify) {
        int middle = getMiddle();
        progress += middle;
        // 往最后选
        if (progress > middle) {
            seekBar.setProgress(middle);
            seekBar.setSecondaryProgress(progress);

        } else {
            seekBar.setProgress(progress);
            seekBar.setSecondaryProgress(middle);

        }
        if (seekBarListener != null && notify) {
            seekBarListener.onProgressChanged(this, progress - middle, false);
        }
        // 跟着进度变更thumb
        updateThumbPosition();
    }

    public AdjustBubbleSeekBar setStartIconResource(int resId) {
        startIconView.setImageResource(resId);
        startIconView.setVisibility(resId == 0 ? INVISIBLE : VISIBLE);
        return this;
    }

    public void showEndIcon() {
        endIconView.setVisibility(VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every event before dispatch: while a drag is active, the parent must not take
        // over the gesture.
        getParent().requestDisallowInterceptTouchEvent(dragging);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Bumping showCounter makes any pending delayed hide stale, so the bubble stays up during a
     * new touch; the position is recomputed from the thumb's current screen location.
     */
    public final void showBubble() {
        ++showCounter;
        updateBubblePosition();
        bubbleView.setVisibility(VISIBLE);
        bubbleView.placeAt(bubbleX, bubbleY,
                bubbleView.getWidth(), bubbleView.getHeight());
    }

    public void showThumb() {
        thumbVisible = true;
        thumbView.setVisibility(VISIBLE);
    }

    public void showStartIcon() {
        startIconView.setVisibility(VISIBLE);
    }

    /**
     * The raw SeekBar max, which is 200 in centered mode.
     */
    public int getAbsoluteMax() {
        return seekBar.getMax();
    }

    public ImageView getEndIv() {
        return endIconView;
    }

    /**
     * Limit of the signed range: half the raw max when centered (100), and the raw max otherwise.
     */
    public int getMax() {
        return centered ? (int) (seekBar.getMax() / 2f) : seekBar.getMax();
    }


    /**
     * Inverse of setProgressInternal: takes whichever of progress and secondary lies away from the
     * middle and subtracts the middle. Example, centered: progress 100 and secondary 130 give 30;
     * progress 70 and secondary 100 give -30.
     */
    public int getProgress() {
        int middle = getMiddle();
        int secondary = seekBar.getSecondaryProgress();
        // 往最后选
        if (secondary > middle) {
            return secondary - middle;
        } else {
            return seekBar.getProgress() - middle;
        }
    }

    public ImageView getStartIv() {
        return startIconView;
    }

    /**
     * The center point is shown only in centered mode. Hiding here uses INVISIBLE, which keeps its
     * space, while initView uses GONE for bars that are not centered.
     */
    public void setCenterPointVisible(boolean visible) {
        if (null != centerPointImage) {
            if (visible && centered) {
                centerPointImage.setVisibility(VISIBLE);
            } else {
                centerPointImage.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Centers the bubble horizontally over the thumb in screen coordinates and lifts it
     * bubbleOffset above the thumb's top. Example: a thumb at screen x 300 with width 40 and a
     * bubble 80 wide give 300 + (40 - 80) / 2 = 280.
     */
    public final void updateBubblePosition() {

        int l1[] = new int[2];
        int l2[] = new int[2];
        seekBar.getLocationOnScreen(l1);
        thumbLayout.getLocationOnScreen(l2);
        int width = bubbleView.getWidth();
        this.bubbleX = (int) (l2[0]
                + (thumbLayout.getWidth() - width) * 0.5f);
        this.bubbleY = (int) (l2[1] - bubbleOffset);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared so delayed hides and stop-tracking callbacks run again after the view is
        // reattached.
        detached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before super, so hides posted earlier do nothing and onStopTrackingTouch is skipped
        // from now on.
        detached = true;
        super.onDetachedFromWindow();
    }

    /**
     * 仅onLayout后可以获取view的宽度
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (needsLayout) {
            // onLayout后可以获取view的宽度
            updateThumbPosition();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // After the normal pass, the seekBar is measured again with this view's specs, and its
        // measured height is written into its layout params to pin its height for later passes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChild(seekBar, widthMeasureSpec, heightMeasureSpec);
        LayoutParams layoutParams = (LayoutParams) seekBar.getLayoutParams();
        layoutParams.height = seekBar.getMeasuredHeight();
        seekBar.setLayoutParams(layoutParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar rejects the whole gesture.
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is hit-tested. Returning false for it means the rest of that
            // gesture is not delivered here.
            boolean match = touchOnThumb ? isInThumb(event.getX(), event.getY()) : isInSeekBar(event.getX(), event.getY());
            if (!match) {
                return false;
            }
            dragging = true;
            // Reset so the first MOVE always notifies and an UP with no MOVE still sends one
            // change.
            lastNotifyTime = -1;
            notified = false;
            lastProgress = getProgress();
            if (seekBarListener != null) {
                seekBarListener.onStartTrackingTouch(this);
            }
        }
        float x = event.getX();
        // x becomes relative to the seekBar's left edge, floored at 0.
        x = Math.max(0, x - seekBar.getLeft());
        x = Math.min(seekBar.getLeft() + seekBar.getWidth(), x);
        float delta = seekBar.getWidth() / 2f;
        // Within 3dp of the center, x snaps to the exact center, which gives raw 100 and signed 0
        // when the max is 200. It vibrates only when entering the snap zone, because the flag is
        // true only after a touch outside it.
        if (centered && Math.abs(delta - x) < ScreenUtils.dpToPx(3)) {
            if (snappedToCenter) {
                VibratorHelper.getInstance().vibrate(40);
            }
            snappedToCenter = false;
            x = delta;
        } else {
            snappedToCenter = true;
        }
        int progress = progressFromX(x);
        // Applied for every event type, including DOWN and UP, so the thumb follows the finger;
        // notification is handled separately below.
        setAbsoluteProgress(progress);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long now = System.currentTimeMillis();
            // Example with the default 41 ms: MOVEs at 0, 30 and 50 ms notify at 0 and at 50,
            // while the one at 30 sets notified to false.
            notified = Math.abs(now - lastNotifyTime) > notifyInterval;
            if (notified && seekBarListener != null) {
                lastNotifyTime = now;
                seekBarListener.onProgressChanged(this, getProgress(), true);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A drag whose last MOVE was throttled, or that had no MOVE at all, still reports its
            // final value here.
            if (!notified && seekBarListener != null) {
                seekBarListener.onProgressChanged(this,
                        getProgress(), true);
            }
            dragging = false;
            if (seekBarListener != null && !detached && isActivityAlive()) {
                seekBarListener.onStopTrackingTouch(this);
            }
        }
        // The bubble appears on DOWN and is hidden after a delay on UP or CANCEL; between them,
        // MOVEs reposition it through updateThumbPosition.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showBubble();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scheduleHideBubble();
        }

        // Every event of an accepted gesture is consumed.
        return true;
    }

    public void setCenterPointDrawable(int resId) {
        if (null != centerPointImage) {
            centerPointImage.setImageResource(resId);
        }
    }


    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEndIvRotation(int r) {
        endIconView.setRotation(r);
    }

    /**
     * Takes effect on the next updateThumbPosition.
     */
    public void setGapSize(int gapSize) {
        this.gapSize = gapSize;
    }

    /**
     * INVISIBLE keeps the view_keep placeholder's space in the layout, while GONE removes it.
     */
    public void setKeepLayout(boolean keep) {
        findViewById(R.id.view_keep).setVisibility(keep ? View.INVISIBLE : View.GONE);
    }


    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    /**
     * Then re-measures the bubble from the listener's text, which can read the prefix through
     * getPrefix.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
        refreshBubbleText();
    }

    /**
     * The value is signed progress, for example -100..100 when centered; the listener is notified
     * with fromUser false.
     */
    public void setProgress(int absoluteProgress) {
        setProgressInternal(absoluteProgress, true);
    }

    public void setProgressTextColor(String colorStr) {
        if (bubbleView != null) {
            bubbleView.setProgressTextColor(colorStr);
        }
    }

    /**
     * Clips the track to a rounded rectangle inset 1dp at each side with a 5dp corner radius, so
     * the elevation shadow follows that shape.
     */
    public void setSeekBarElevation(float elevation) {
        centerPointImage.setElevation(elevation);
        thumbLayout.setElevation(elevation);
        seekBar.setElevation(elevation);

        seekBar.setClipToOutline(true);
        seekBar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(ScreenUtils.dpToPx(1), 0
                        , view.getWidth() - ScreenUtils.dpToPx(1), view.getHeight(), ScreenUtils.dpToPx(5));
            }
        });
    }

    public void setSeekBarListener(ProgressListener seekBarListener) {
        this.seekBarListener = seekBarListener;
    }

    public void setShowPrefixText(boolean showPrefixText) {
        this.showPrefixText = showPrefixText;
    }

    public void setStartIcon(int icon) {
        this.startIconView.setImageResource(icon);
    }

    public void setStartIvRotation(int r) {
        startIconView.setRotation(r);
    }

    public void setThumbDrawable(int resId) {
        if (thumbImage != null) {
            thumbImage.setImageResource(resId);
        }
    }

    /**
     * A resId of 0, or one that cannot be found, falls back to xt_seekbar_progress2. The old
     * drawable's bounds are copied to the new one so it draws at the track size before the next
     * layout.
     */
    public void setTrackDrawable(int resId) {
        if (seekBar != null) {
            Drawable progressDrawable;
            if (resId != 0) {
                try {
                    progressDrawable = ResourcesCompat.getDrawable(getResources(), resId, null);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    progressDrawable = null;
                }
            } else {
                progressDrawable = null;
            }
            if (progressDrawable == null) {
                progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.xt_seekbar_progress2, null);
            }
            if (seekBar.getProgressDrawable() == progressDrawable) {
                return;
            }
            Rect rect = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(progressDrawable);
            seekBar.getProgressDrawable().setBounds(rect);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            // A zero-delay hide still goes through the showCounter token, so a showBubble that
            // runs before it cancels it.
            postHideBubble(0);
        }
    }

    public interface ClickListener {
        void onEndClick();

        void onStartClick();
    }

    /**
     * getProgressText receives 0f from refreshBubbleText and the signed progress from
     * updateThumbPosition. onProgressChanged gets fromUser true from touches and false from
     * setProgress.
     */
    public interface ProgressListener {
        void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser);

        String getProgressText(AdjustBubbleSeekBar bar, float progress);

        void onStartTrackingTouch(AdjustBubbleSeekBar bar);

        void onStopTrackingTouch(AdjustBubbleSeekBar bar);

    }

}
