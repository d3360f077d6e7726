/*
 * A horizontal slider that draws a rounded track filled with caller-supplied colors and a thumb
 * placed by a progress fraction from 0 to 1. onLayout computes the track and a narrower thumb
 * travel range, which drawing, hit-testing and popup placement all share. A drag may only start on
 * the thumb; moving it maps the finger's x to progress, snaps near the middle to exactly 0.5, and
 * reports each step to the listener. While dragging, a bubble above the thumb shows the progress
 * text; it is dismissed on release or cancel, when the view is hidden, and when the view is
 * detached.
 */
package com.weltetec.xt.view.hsl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.ScreenUtils;
import app.util.VibrationHelper;
import app.view.SeekBarBubble;

public class HSLColorSeekBar extends View {

    /**
     * Default thumb edge length in pixels, 21dp, used until setThumbSize changes it.
     */
    public static final int defaultThumbSize = ScreenUtils.dpToPx(21.0F);

    public OnSeekBarChangedListener listener;
    public final Paint paint;
    public final RectF trackRect;
    public LinearGradient gradient;
    public static final int[] styleableAttrs = {android.R.attr.maxHeight, android.R.attr.thumb};
    /**
     * The index is the position of the attribute in styleableAttrs, so both must change together.
     */
    public static int maxHeightAttrIndex = 0;
    public static int thumbAttrIndex = 1;
    public int maxHeight;
    public int[] hueColors;
    public Drawable thumb;
    public int thumbSize = defaultThumbSize;
    public float progress;
    /**
     * Progress scaled to 0..200, so the center is 100; touch handling compares it with the
     * previous value to detect entering the snap zone.
     */
    public int progressPercent;
    /**
     * Set by setHueParams so the next onDraw rebuilds the gradient from the new colors.
     */
    public boolean gradientDirty;
    /**
     * The track narrowed on each side by half the thumb size minus 2dp; the thumb center travels
     * between its left and right edges.
     */
    public final RectF thumbRange = new RectF();
    public SeekBarBubble popup;
    /**
     * An extra horizontal shift for the thumb and the popup, scaled by (progress - 0.5):
     * -gapSize/2 at 0, none at the center, +gapSize/2 at 1.
     */
    public int gapSize = 0;

    public boolean adjusted;
    public ProgressTextProvider progressTextProvider;
    public String progressTextPrefix;


    public HSLColorSeekBar(Context context) {
        this(context, null);
    }

    public HSLColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, styleableAttrs);
        // With no maxHeight attribute, Integer.MAX_VALUE is used, so the track fills the whole
        // padded height.
        setMaxHeight(array.getDimensionPixelSize(maxHeightAttrIndex, Integer.MAX_VALUE));
        setThumb(array.getDrawable(thumbAttrIndex));
        array.recycle();
        paint = new Paint();
        trackRect = new RectF();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The track is inset by half the thumb's intrinsic width, which is independent of
        // thumbSize.
        int halfThumbWidth = thumb != null ? thumb.getIntrinsicWidth() / 2 : 0;
        int left_ = getPaddingLeft() + halfThumbWidth;
        int top_ = getPaddingTop();
        int right_ = getWidth() - getPaddingRight() - halfThumbWidth;
        int bottom_ = getHeight() - getPaddingBottom();
        int trackHeight = bottom_ - top_;
        // For example, a padded height of 40 with maxHeight 8 gives an offset of 16 and an 8px
        // track centered vertically; with an odd difference, the pixel lost to integer division
        // stays in the track.
        if (maxHeight < trackHeight) {
            int offset = (trackHeight - maxHeight) / 2;
            top_ += offset;
            bottom_ -= offset;
        }
        // The gradient and thumbRange depend on the track coordinates, so both are reset only when
        // the track actually moves or resizes.
        if (trackRect.left != left_ || trackRect.top != top_ || trackRect.right != right_ || trackRect.bottom != bottom_) {
            trackRect.set(left_, top_, right_, bottom_);
            gradient = null;
            thumbRange.set(trackRect);
            // For example, with thumbSize 60 and 2dp equal to 6px, each side moves in by 24.
            thumbRange.left += thumbSize / 2f - ScreenUtils.dpToPx(2.0F);
            thumbRange.right -= thumbSize / 2f - ScreenUtils.dpToPx(2.0F);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setHueParams has supplied colors.
        if (hueColors == null) {
            return;
        }
        if (gradient == null || gradientDirty) {
            // Positions are null, so the colors are spaced evenly from left to right, and CLAMP
            // repeats the end colors outside the track.
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, hueColors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        float cornerRadius = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        if (thumb != null) {
            // Example: a thumbRange of 24..276 and progress 0.5 put the center at 150, so
            // thumbLeft becomes 120 for a 60px thumb; with gapSize 20 and progress 1, the center
            // is 276 and the shift adds 10.
            int thumbLeft = (int) (thumbRange.width() * progress + thumbRange.left);
            thumbLeft -= thumbSize / 2f;

            thumbLeft += (progress - 0.5f) * (gapSize);
            int thumbTop = (int) (thumbRange.centerY() - thumbSize / 2f);
            thumb.setBounds(thumbLeft, thumbTop, thumbLeft + thumbSize, thumbTop + thumbSize);
            thumb.draw(canvas);
        }
    }


    /**
     * The listener is always notified here, and it receives byUser as false.
     */
    public void setProgress(float progress) {
        updateProgress(progress, true);
    }

    public void updateProgress(float progress, boolean fromUser) {
        // Out-of-range input is clamped; for example, 1.3 becomes 1 and progressPercent 200.
        this.progress = Math.min(Math.max(progress, 0), 1);
        progressPercent = (int) (this.progress * 200);
        invalidate();
        if (fromUser && listener != null) {
            listener.onProgressChanged(this, this.progress, false);
        }
    }

    public void setProgressTextPrefixProvider(ProgressTextProvider progressTextProvider) {
        this.progressTextProvider = progressTextProvider;
    }

    public void setProgressTextPrefix(String prefix) {
        progressTextPrefix = prefix;
    }

    /**
     * The array is stored by reference.
     */
    public void setHueParams(int[] hueColors) {
        this.hueColors = hueColors;
        gradientDirty = true;
        invalidate();
    }

    /**
     * Takes effect at the next onLayout.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setAdjusted(boolean adjusted) {
        this.adjusted = adjusted;
    }

    public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
        this.listener = listener;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    /**
     * thumbRange is recomputed from thumbSize only when onLayout sees a changed track, so a later
     * change resizes the drawn thumb without changing its travel range.
     */
    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }

    public float getProgress() {
        return progress;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture that does not start over the thumb is declined by returning false on
        // ACTION_DOWN, so this view receives no further events from it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isHitThumb(event.getX(), event.getY())) {
                // Asks the ancestors not to intercept the rest of the gesture, so an enclosing
                // container cannot take over the drag.
                if (getParent().getParent().getParent() != null)
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this, progress);
            } else {
                return false;
            }
        }

        // Before layout the track has zero width; progress is left unchanged, but the popup is
        // still shown.
        if (trackRect.width() > 0) {
            // Progress comes from x relative to the full trackRect, not thumbRange: with a track
            // left of 30 and width 300, x = 180 gives 0.5.
            float progress = Math.min(Math.max((event.getX() - trackRect.left) / trackRect.width(), 0), 1);
            int progressPercent = (int) (progress * 200);
            // Snap to the center, vibrating once when entering the snap zone
            if (Math.abs(progressPercent - 100) < 3) {
                // Computed percents 98 to 102, that is, raw progress from 0.49 up to just below
                // 0.515, become exactly 0.5.
                progress = 0.5f;
                // this.progressPercent still holds the previous move's percent here, so the
                // vibration fires only on the move that enters the zone, not on later moves inside
                // it.
                if (Math.abs(this.progressPercent - 100) >= 3) {
                    VibrationHelper.vibrateDefault();
                }
            }

            this.progress = progress;
            // The unsnapped percent is stored, so the next move's zone check uses the raw
            // position.
            this.progressPercent = progressPercent;

            invalidate();

            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
        // The bubble is updated on every event of an accepted gesture, including the final one,
        // before being dismissed below.
        showPopup();
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                // Outside the width check, progress here is the field, so the stop call reports
                // the last stored value.
                listener.onStopTrackingTouch(this, progress);
            }
            dismissPopup();
        }
        return true;
    }

    public final void showPopup() {
        // A single bubble is created lazily and reused across drags.
        if (popup == null) {
            popup = new SeekBarBubble(getContext());

        }
        popup.setText(getProgressText());

        int[] xy = new int[2];
        getLocationOnScreen(xy);

        // The anchor is the thumb center on screen, with the same gap shift as onDraw, 3dp above
        // the view's top.
        int thumbLeft = (int) (thumbRange.width() * progress + thumbRange.left);
        int offsetX = (int) (xy[0] + thumbLeft + (progress - 0.5f) * (gapSize));
        int offsetY = xy[1] - ScreenUtils.dpToPx(3.0F);

        popup.show(this, offsetX, offsetY);
    }


    /**
     * The provider's prefix wins over progressTextPrefix, and the provider's text wins over the
     * default; the default for 0.5 is "+50" and for 0 is "0", so with prefix "Hue" the result is
     * "Hue +50".
     */
    private String getProgressText() {
        float progressValue;
        progressValue = getProgress();

        String prefix = null;
        if (progressTextProvider != null) {
            prefix = progressTextProvider.getProgressPrefix(this, progressValue);
        }
        if (prefix == null && progressTextPrefix != null) {
            prefix = progressTextPrefix;
        }

        String progressText = null;
        if (progressTextProvider != null) {
            progressText = progressTextProvider.formatProgressText(this, progressValue);
        }
        if (progressText == null) {
            progressText = (progressValue > 0 ? "+" : "") + (int) (progressValue * 100);
        }

        if (prefix != null) {
            return prefix + " " + progressText;
        } else {
            return progressText;
        }
    }

    /**
     * Does nothing if no popup has been shown yet.
     */
    public final void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The bubble is closed whenever this view or an ancestor stops being visible.
        if (visibility != VISIBLE) {
            dismissPopup();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The bubble is anchored to this view, so it is closed before the view leaves the window.
        dismissPopup();
        super.onDetachedFromWindow();
    }

    /**
     * Only x is tested; y is ignored, and the gapSize shift is not applied, so the zone is a
     * 21dp-wide band centered on the unshifted thumb center.
     */
    public final boolean isHitThumb(float x, float y) {
        if (thumbRange == null) return false;
        // Example: thumbRange left 24, width 252 and progress 0.5 give 150; with 21dp equal to
        // 63px, hits fall between 118.5 and 181.5.
        int thumbPosition = (int) (thumbRange.left + thumbRange.width() * progress);

        int padding = ScreenUtils.dpToPx(21.0F);
        float halfPadding = padding / 2f;

        float left = thumbPosition - halfPadding;
        float right = thumbPosition + halfPadding;

        if (x >= left && x <= right) {
            return true;
        } else {
            return false;
        }
    }

    public void setGapSize(int gapSize) {
        this.gapSize = gapSize;
    }

    /**
     * onStartTrackingTouch fires only when a touch starts on the thumb, and onStopTrackingTouch
     * fires on release or cancel; byUser is true only for drag updates.
     */
    public interface OnSeekBarChangedListener {

        void onProgressChanged(HSLColorSeekBar seekBar, float progress, boolean byUser);

        void onStartTrackingTouch(HSLColorSeekBar seekBar, float progress);

        void onStopTrackingTouch(HSLColorSeekBar seekBar, float progress);
    }

    /**
     * Provider for the progress text and its prefix.
     */
    public interface ProgressTextProvider {

        /**
         * @return Prefix text to be shown left of the progress value text, or null
         */
        String getProgressPrefix(HSLColorSeekBar slider, float progress);

        /**
         * @return Progress text to be shown, or null for the default text
         */
        String formatProgressText(HSLColorSeekBar slider, float progress);

    }

}
