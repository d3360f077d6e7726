/*
 * A slider view that wraps an inner SeekBar, an overlaid thumb image, optional minus and plus
 * icons, and a popup that shows the mapped value. The inner SeekBar is disabled, so onTouchEvent
 * turns the finger's x position into progress and stores it through setProgressInternal, and
 * getProgress reads it back. setProgressInternal splits the value over the primary and secondary
 * progress so the filled span runs from the midpoint to the value. updateThumbAndText then moves
 * the thumb and rewrites the popup text, and repeats in onLayout when widths were still zero. Drag
 * notifications are throttled, and a counter cancels stale delayed popup dismissals.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cherisher.face.beauty.editor.R;
import app.util.ScreenUtils;

/**
 * 调整大小控制条
 */
public class AdjustSeekBar2 extends ConstraintLayout {
    private boolean detached;

    /**
     * Receives gesture callbacks: onAdjustStart when a press lands on the thumb, onAdjustProgress
     * with touchByUser true from drags and releases and false from setProgress, and
     * onAdjustFinished on release only while the view is attached and its host Activity is neither
     * finishing nor destroyed.
     */
    public interface AdjustListener {

        void onAdjustStart(AdjustSeekBar2 seek);

        void onAdjustProgress(AdjustSeekBar2 seek, int progress, boolean touchByUser);

        void onAdjustFinished(AdjustSeekBar2 seek);
    }

    /**
     * Minimum gap in milliseconds between drag notifications; integer division gives 41, about 24
     * per second.
     */
    private final static long defaultNotifyInterval = 1000 / 24;

    private SeekBar seekBar;
    private ImageView thumbView;
    private ImageView centerPointView;
    private ImageView addIconView;
    private ImageView subIconView;
    private TextView progressText;

    /**
     * Bumped by showPopup and by every dismiss request; a posted dismiss runs only if the counter
     * still equals the value it captured, so a newer touch cancels older dismissals.
     */
    private int touchSequence;
    private AdjustListener listener;
    /**
     * -1 marks that no drag notification has been sent in the current gesture; it is reset on each
     * press.
     */
    private long lastNotifyTime = -1L;
    private int lastNotifiedProgress;
    private long notifyInterval = defaultNotifyInterval;
    private PopupWindow progressPopup;
    private int popupX = -1;
    private int popupY = -1;
    /**
     * Distance in pixels the popup sits above the thumb's top on screen, 20dp unless styled.
     */
    private float popupOffsetY;
    /**
     * Screen y above which the popup text is clipped, set through setMaxClipY.
     */
    private int maxClipY;
    private float maxValue = 100f;
    private float minValue = 0f;
    private boolean speedMode = false;
    private boolean pendingUpdate;
    /**
     * When true the SeekBar max is 200 and progress is stored relative to its midpoint, so
     * getProgress ranges from -100 to 100.
     */
    private boolean centered;

    public AdjustSeekBar2(Context context) {
        this(context, null);
    }

    public AdjustSeekBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustSeekBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, false, false);
    }

    /**
     * The flags are ORed with the styled attributes, so either source can turn on centered mode or
     * hide the icons.
     */
    public AdjustSeekBar2(Context context, AttributeSet attrs, boolean centered, boolean invisibleSubAddIcon) {
        super(context, attrs);
        initViews(context, attrs, centered, invisibleSubAddIcon);
    }

    /**
     * Maps a pixel offset within the SeekBar to raw progress by proportion; with width 400 and max
     * 200, 300 px gives 150, truncated toward zero.
     */
    private int pixelToProgress(float pixel) {
        return (int) (pixel / seekBar.getWidth() * seekBar.getMax());
    }

    private int dpToPx(float dp) {
        return (int) (dp
                * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void scheduleDismiss() {
        dismissPopupAfter(500);
    }

    /**
     * Each call takes a new sequence number and posts the dismissal; the task does nothing if the
     * view was detached or another touch or dismiss request moved touchSequence on in the
     * meantime.
     */
    private void dismissPopupAfter(long delay) {
        int seq = ++touchSequence;
        postDelayed(() -> {
            if (!detached && seq == touchSequence) {
                if (progressPopup != null) {
                    try {
                        progressPopup.dismiss();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, delay);
    }

    /**
     * Only the thumb's horizontal span is tested, so a press at any height that lines up with the
     * thumb counts as a hit.
     */
    private boolean isThumbHit(float x, float y) {
        return x >= thumbView.getX() && x <= thumbView.getX() + thumbView.getWidth();
    }

    private void initViews(Context context, AttributeSet attrs, boolean centered, boolean invisibleSubAddIcon) {
        // Attributes are read by index into the AdjustSeekBar styleable; the array is recycled
        // once all values and drawables have been taken.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.AdjustSeekBar, 0, 0);
        centered = centered || ta.getBoolean(7, false);
        invisibleSubAddIcon = invisibleSubAddIcon || ta.getBoolean(8, false);
        float sideMargin = ta.getDimension(2, 0);
        float subAddIconWidth = ta.getDimension(4, -1);
        popupOffsetY = ta.getDimension(6, dpToPx(20));
        boolean keepLayout = ta.getBoolean(5, true);

        Drawable subIcon;
        Drawable addIcon;
        if (invisibleSubAddIcon) {
            subIcon = null;
            addIcon = null;
        } else {
            // When this attribute is true, its default, the built-in minus and plus drawables are
            // used; otherwise the icons come from the styled attributes and may be null, which
            // hides them below.
            boolean testRule = ta.getBoolean(0, true);
            if (testRule) {
                subIcon = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_minus);
                addIcon = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_add);
            } else {
                subIcon = ta.getDrawable(3);
                addIcon = ta.getDrawable(1);
            }
        }
        ta.recycle();

        this.centered = centered;

        View view = inflate(getContext(), R.layout.view_seek_bar, this);

        seekBar = view.findViewById(R.id.seek_bar);
        thumbView = view.findViewById(R.id.iv_thumb);
        centerPointView = view.findViewById(R.id.iv_center_point);
        subIconView = view.findViewById(R.id.iv_sub);
        addIconView = view.findViewById(R.id.iv_add);

        // The popup content is a plain TextView filling a fixed 50dp by 20dp window.
        progressText = new TextView(getContext());
        progressText.setTextColor(Color.parseColor("#8781F4"));
        progressText.setTextSize(16);
        progressText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressText.setGravity(Gravity.CENTER);

        progressPopup = new PopupWindow(progressText, getProgressTextViewWidth(),
                getProgressTextViewHeight());

        if (subIcon == null) {
            subIconView.setVisibility(GONE);
        } else {
            // A positive styled width overrides the layout width of each shown icon; the default
            // -1 keeps the inflated layout.
            if (subAddIconWidth > 0) {
                ViewGroup.LayoutParams p = subIconView.getLayoutParams();
                p.width = (int) subAddIconWidth;
                subIconView.setLayoutParams(p);
            }
            subIconView.setImageDrawable(subIcon);
            subIconView.setVisibility(VISIBLE);
        }
        if (addIcon == null) {
            addIconView.setVisibility(GONE);
        } else {
            if (subAddIconWidth > 0) {
                ViewGroup.LayoutParams p = addIconView.getLayoutParams();
                p.width = (int) subAddIconWidth;
                addIconView.setLayoutParams(p);
            }
            addIconView.setImageDrawable(addIcon);
            addIconView.setVisibility(VISIBLE);
        }

        if (sideMargin > 0) {
            ConstraintLayout.LayoutParams sp = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
            sp.setMarginStart((int) sideMargin);
            sp.setMarginEnd((int) sideMargin);
        }
        // Touches are handled by this container's onTouchEvent rather than by the SeekBar itself.
        seekBar.setEnabled(false);
        if (centered) {
            // A max of 200 puts the midpoint at 100, giving progress from -100 to 100 on either
            // side of the shown center point.
            seekBar.setMax(200);
            centerPointView.setVisibility(VISIBLE);
        } else {
            centerPointView.setVisibility(GONE);
        }

        setKeepLayout(keepLayout);
    }

    /**
     * Walks ContextWrapper base contexts until it reaches an Activity; returns false when none is
     * found, such as for an application context.
     */
    private boolean isHostAlive() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity
                && !((Activity) context).isFinishing()
                && !((Activity) context).isDestroyed();
    }

    private void updateThumbAndText() {
        // Before layout the widths are zero and the position computed here is off, so
        // pendingUpdate makes onLayout repeat the update once sizes exist.
        if (seekBar.getWidth() == 0 || thumbView.getWidth() == 0) {
            pendingUpdate = true;
        } else {
            pendingUpdate = false;
        }
        // The thumb travels over the SeekBar width minus its own width; raw progress 130 of 200
        // with widths 400 and 40 puts it 0.65 * 360 = 234 px right of the SeekBar's left edge.
        float x = (float) getAbsoluteProgress() / seekBar.getMax()
                * (float) (seekBar.getWidth() - thumbView.getWidth());
        thumbView.setX(seekBar.getLeft() + x);

        // Maps signed progress onto the range from setRange; centered progress -40 of 100 with the
        // default 0 to 100 range gives -40.
        float v = minValue + getProgress() / (float) getMax() * (maxValue - minValue);
        int hundredths = (int) (v * 100) + 0;
        int wholeValue = hundredths / 100;
        String text;
        // Speed mode truncates to one decimal and appends x, so 1.25 shows as 1.2x; otherwise only
        // the whole part is shown.
        if (speedMode) {
            text = ((int) (v * 10) / 10f) + "x";
        } else {
            text = wholeValue + "";
        }
        progressText.setText(text);
    }

    /**
     * Converts raw progress from a touch to signed progress and stores it without notifying, since
     * onTouchEvent sends its own throttled notifications.
     */
    private void seekToProgress(int progress) {
        setProgressInternal(progress - getMiddle(), false);
    }

    private void showPopup() {
        // Invalidates any pending delayed dismiss before the popup is shown again.
        touchSequence++;
        if (progressPopup.isShowing()) {
            progressPopup.dismiss();
        }
        updatePopupPosition();

        // Clips the top of the text when the popup would start above maxClipY; with maxClipY 200
        // and popupY 150 the first 50 px are hidden.
        int clipY;
        if (popupY < maxClipY) {
            clipY = maxClipY - popupY;
        } else {
            clipY = 0;
        }
        progressText.setClipBounds(new Rect(0, clipY, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()));

        progressPopup.showAtLocation(this, Gravity.NO_GRAVITY, popupX, popupY);
    }

    private void updatePopupPosition() {
        int[] seekBarArray = new int[2];
        int[] thumbArray = new int[2];

        seekBar.getLocationOnScreen(seekBarArray);
        thumbView.getLocationOnScreen(thumbArray);
        // Centers the popup horizontally over the SeekBar and places it popupOffsetY above the
        // thumb's screen top, so the thumb must already sit at the new progress.
        popupX = (int) (seekBarArray[0] + 0.5f * (seekBar.getWidth() - getProgressTextViewWidth()));
        popupY = (int) (thumbArray[1] - popupOffsetY);
    }

    private int getAbsoluteProgress() {
        int mid = getMiddle();
        if (seekBar.getSecondaryProgress() > mid) {
            return seekBar.getSecondaryProgress() - mid + mid;
        } else {
            return seekBar.getProgress() - mid + mid;
        }
    }

    private int getMiddle() {
        return centered ? (int) (seekBar.getMax() / 2f) : 0;
    }

    private int getProgressTextViewHeight() {
        return dpToPx(20);
    }

    private int getProgressTextViewWidth() {
        return dpToPx(50);
    }

    // 设置百分比
    public void setProgress(int progress) {
        setProgressInternal(progress, true);
    }

    public void setRange(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Stores signed progress in two SeekBar fields so the fill spans from the midpoint to the
     * value: in centered mode (mid 100) 30 becomes primary 100 and secondary 130, and -40 becomes
     * primary 60 and secondary 100. In non-centered mode mid is 0, so 30 becomes primary 0 and
     * secondary 30. The listener gets touchByUser false only when notify is set.
     */
    public void setProgressInternal(int progress, boolean notify) {
        int mid = getMiddle();
        if (progress + mid > mid) {
            seekBar.setProgress(mid);
            seekBar.setSecondaryProgress(progress + mid);
        } else {
            seekBar.setProgress(progress + mid);
            seekBar.setSecondaryProgress(mid);
        }
        if (listener != null && notify) {
            listener.onAdjustProgress(this, progress, false);
        }
        updateThumbAndText();
    }

    public int getAbsoluteMax() {
        return seekBar.getMax();
    }

    /**
     * Half the raw max in centered mode, 100 for the 200 set at init, and the full raw max
     * otherwise.
     */
    public int getMax() {
        return centered ? (int) (seekBar.getMax() / 2f) : seekBar.getMax();
    }

    /**
     * Reverses setProgressInternal: a secondary value above the midpoint holds a positive value,
     * otherwise the primary holds zero or a negative one.
     */
    public int getProgress() {
        int mid = getMiddle();
        if (seekBar.getSecondaryProgress() > mid) {
            return seekBar.getSecondaryProgress() - mid;
        } else {
            return seekBar.getProgress() - mid;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so delayed dismiss tasks and the release callback see the view as detached.
        detached = true;
        super.onDetachedFromWindow();

        if (progressPopup != null && progressPopup.isShowing()) {
            progressPopup.dismiss();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingUpdate) {
            updateThumbAndText();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Pins the SeekBar's layout height to the height it measures at for the given specs.
        measureChild(seekBar, widthMeasureSpec, heightMeasureSpec);
        int height = seekBar.getMeasuredHeight();
        ConstraintLayout.LayoutParams sp = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        sp.height = height;
        seekBar.setLayoutParams(sp);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false on a press that misses the thumb means the rest of that gesture is
            // not delivered here.
            if (!isThumbHit(event.getX(), event.getY())) {
                return false;
            }
            // 提升父组件的事件处理权限
            if (getParent().getParent().getParent() != null) {
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Resetting to -1 lets the first move event pass the throttle.
            lastNotifyTime = -1L;
            getProgress();
            if (listener != null) {
                listener.onAdjustStart(this);
            }
        }
        // Every event, including press, release and cancel, moves the value to the finger's x,
        // clamped at the left edge.
        float x = Math.max(0f, event.getX() - seekBar.getLeft());
        seekToProgress(pixelToProgress(Math.min(seekBar.getLeft() + seekBar.getWidth(), x)));
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long currMS = System.currentTimeMillis();
            // Notifies at most once per notifyInterval; the release check below covers moves
            // skipped here.
            if (Math.abs(currMS - lastNotifyTime) > notifyInterval) {
                if (listener != null) {
                    lastNotifyTime = currMS;
                    lastNotifiedProgress = getProgress();
                    listener.onAdjustProgress(this, lastNotifiedProgress, true);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // No MOVE notification was sent during this gesture, for example on a plain tap, or
            // the last one sent differs from the final value, so the final value is reported here.
            if (lastNotifyTime < 0 || lastNotifiedProgress != getProgress()) {
                if (listener != null) {
                    listener.onAdjustProgress(this, getProgress(), true);
                }
            }
            // onAdjustFinished comes only on release, not on cancel, and only while the view is
            // attached to a live Activity.
            if (listener != null && !detached && isHostAlive()) {
                listener.onAdjustFinished(this);
            }
        }
        // The popup is shown after seeking so it follows the new thumb; release or cancel hides it
        // after 500 ms unless a new press comes first.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showPopup();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scheduleDismiss();
        }
        return true;
    }

    public void setKeepLayout(boolean enable) {
        // The placeholder view is INVISIBLE to keep taking up space, or GONE to collapse it.
        findViewById(R.id.view_keep).setVisibility(enable ? INVISIBLE : GONE);
    }

    public void setMaxClipY(int maxClipY) {
        this.maxClipY = maxClipY;
    }

    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public void setSeekBarListener(AdjustListener listener) {
        this.listener = listener;
    }

    public void setSpeedMode(boolean enable) {
        speedMode = enable;
    }

    public void setStartIcon(int resId) {
        subIconView.setImageResource(resId);
    }

    /**
     * An id of zero or one that cannot be found falls back to the default track drawable; the old
     * drawable's bounds are copied onto the new one.
     */
    public void setTrackDrawable(int drawableResId) {
        if (seekBar == null)
            return;

        Drawable resId = null;
        if (drawableResId != 0) {
            try {
                resId = ResourcesCompat.getDrawable(getResources(), drawableResId, null);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        if (resId == null) {
            resId = ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_adjust_seek_bar, null);
        }

        if (seekBar.getProgressDrawable() == resId)
            return;

        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(resId);
        seekBar.getProgressDrawable().setBounds(bounds);
    }

    @Override
    public void setVisibility(int p) {
        super.setVisibility(p);
        // Any state other than VISIBLE hides the popup through a task posted with no delay, which
        // still passes the sequence check.
        if (p != VISIBLE) {
            dismissPopupAfter(0);
        }
    }
}
