/*
 * A horizontal hue slider whose track shows a fixed rainbow gradient and whose thumb sits at a
 * progress fraction from 0 to 1. onLayout sizes the track, and onDraw lazily builds the gradient
 * and places the thumb. A touch anywhere on the view sets progress from the finger's x. Every
 * progress update goes to the change listener, while the operation listener hears only when a
 * gesture starts and ends.
 */
package com.weltetec.xt.view.hsv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class HSVSeekBar extends View {
    public OnProgressChangeListener listener;
    public Paint paint;
    public RectF trackRect;
    public LinearGradient gradient;
    public static final int[] styleableAttrs = {android.R.attr.maxHeight, android.R.attr.thumb};
    public static int maxHeightAttrIndex = 0;
    public static int thumbAttrIndex = 1;
    public int maxHeight;
    public int[] hueColors;
    public Drawable thumb;
    public float progress;
    public OnOperationListener operationListener;

    public HSVSeekBar(Context context) {
        this(context, null);
    }

    public HSVSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, styleableAttrs);
        setMaxHeight(array.getDimensionPixelSize(maxHeightAttrIndex, Integer.MAX_VALUE));
        setThumb(array.getDrawable(thumbAttrIndex));
        array.recycle();
        paint = new Paint();
        trackRect = new RectF();
        // 361 colors, one per degree from 0 to 360 inclusive, so both ends are red; evenly spaced
        // in the gradient, each x fraction roughly equals hue/360.
        hueColors = new int[361];
        for (int i = 0; i <= hueColors.length - 1; i++) {
            hueColors[i] = Color.HSVToColor(new float[]{i, 1, 1});
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The track is inset by half the thumb's width, so the thumb stays within the padding at
        // progress 0 and 1.
        int halfThumbWidth = thumb != null ? thumb.getIntrinsicWidth() / 2 : 0;
        int left_ = getPaddingLeft() + halfThumbWidth;
        int top_ = getPaddingTop();
        int right_ = getWidth() - getPaddingRight() - halfThumbWidth;
        int bottom_ = getHeight() - getPaddingBottom();

        int trackHeight = bottom_ - top_;
        // Example: a padded height of 48 with maxHeight 12 gives an offset of 18, leaving a 12px
        // track centered vertically.
        if (maxHeight < trackHeight) {
            int offset = (trackHeight - maxHeight) / 2;
            top_ += offset;
            bottom_ -= offset;
        }

        // Setting the gradient to null makes the next onDraw rebuild it for the new track
        // coordinates.
        if (trackRect.left != left_ || trackRect.top != top_ || trackRect.right != right_ || trackRect.bottom != bottom_) {
            trackRect.set(left_, top_, right_, bottom_);
            gradient = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, hueColors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        // A radius of half the height gives the track rounded ends.
        float cornerRadius = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        Log.d("HSVSeekBar", "onDraw: " + progress);
        if (thumb != null) {
            Log.d("HSVSeekBar", "onDraw: thumb");
            // Example: a track from 20 to 320 and progress 0.25 put the thumb center at x 95,
            // centered vertically on the track.
            int cx = (int) ((trackRect.width() * progress) + trackRect.left);
            int left = (int) (cx - thumb.getIntrinsicWidth() / 2f);
            int top = (int) (trackRect.centerY() - thumb.getIntrinsicHeight() / 2f);
            int right = left + thumb.getIntrinsicWidth();
            int bottom = top + thumb.getIntrinsicHeight();
            thumb.setBounds(left, top, right, bottom);
            thumb.draw(canvas);
        }
    }

    public void setProgress(float progress) {
        // Clamped to 0..1 and reported with fromUser false; the operation listener is not called.
        this.progress = Math.min(Math.max(progress, 0), 1);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, false);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public float getProgress() {
        return progress;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("HSVSeekBar", "onTouchEvent: " + event.getX());
        // Unlike a thumb-only slider, a drag may start anywhere, and the start is reported with
        // the progress from before this touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (operationListener != null) {
                operationListener.onStartTrackingTouch(this, progress);
            }
        }
        // Before layout the track has zero width, so progress is left unchanged.
        if (trackRect.width() > 0) {
            // With a track left of 20 and width 300, x = 170 gives 0.5; positions outside the
            // track clamp to 0 or 1.
            float progress = Math.min(Math.max((event.getX() - trackRect.left) / trackRect.width(), 0), 1);
            this.progress = progress;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
        // Only ACTION_UP reports the end, using the progress field that was just updated from the
        // release position.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (operationListener != null) {
                operationListener.onStopTrackingTouch(this, progress);
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps the whole gesture on this view.
        return true;
    }

    public void setOnChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.operationListener = listener;
    }


    public interface OnProgressChangeListener {
        void onProgressChanged(HSVSeekBar seekBar, float progress, boolean fromUser);
    }

    public interface OnOperationListener {
        void onStartTrackingTouch(HSVSeekBar seekBar, float progress);

        void onStopTrackingTouch(HSVSeekBar seekBar, float progress);
    }
}
