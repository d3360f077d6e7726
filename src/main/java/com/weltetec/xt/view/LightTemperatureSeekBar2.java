/*
 * Draws a rounded horizontal track filled with a three-stop gradient, from colors[0] at the left
 * to colors[2] at the right, plus a thumb placed by a progress fraction in 0..1, and reports the
 * color interpolated at that point. onLayout fixes trackRect and clears the cached shader when the
 * rect moves, and onDraw rebuilds it and places a 21 dp thumb inside an inset travel range. Touch
 * maps x to progress and calls one listener for start, progress and stop, while setProgress
 * reports with isTouch false. setColor inverts the mapping from the red channel and accepts stops
 * whose reds rise or fall.
 */
package com.weltetec.xt.view;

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

import app.util.ScreenUtils;

public class LightTemperatureSeekBar2 extends View {
    public interface OnSeekBarChangedListener {
        /**
         * isTouch is true for drag events and false when the change comes from setProgress or
         * setColor.
         */
        void onProgressChanged(LightTemperatureSeekBar2 seekBar, int p, boolean isTouch);
        void onStartTrackingTouch(LightTemperatureSeekBar2 seekBar, int p);
        void onStopTrackingTouch(LightTemperatureSeekBar2 seekBar, int p);
    }

    private Paint paint;
    private LinearGradient gradient;
    /**
     * Package-private, so same-package code can change the stops; a change shows in the track only
     * after gradient is rebuilt, which happens when onLayout clears it.
     */
    int[] colors;
    private RectF trackRect;

    /**
     * Reused by onDraw for the inset thumb range, so drawing allocates no RectF for it per frame.
     */
    private RectF thumbRect = new RectF();
    private Drawable thumb;
    private float progress;

    private int maxHeight;

    private OnSeekBarChangedListener listener;

    static final int[] styleAttrs = new int[]{
            android.R.attr.maxHeight,
            android.R.attr.thumb
    };

    static int maxHeightAttr = 0, thumbAttr = 1;

    public LightTemperatureSeekBar2(Context context) {
        this(context, null);
    }

    public LightTemperatureSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleAttrs);
        setMaxHeight(typedArray.getDimensionPixelSize(maxHeightAttr, Integer.MAX_VALUE));
        setThumb(typedArray.getDrawable(thumbAttr));
        typedArray.recycle();

        paint = new Paint();
        trackRect = new RectF();
        colors = new int[3];
        colors[0] = Color.parseColor("#FA9265");
        colors[1] = Color.parseColor("#E7E3FF");
        colors[2] = Color.parseColor("#9BCEFF");
    }

    // Interpolates within the first or second half of the three-color gradient
    private int interpolateColor(float proportion) {
        int[] start = new int[3];
        int[] end = new int[3];
        if(proportion < 0.5f) {
            start[0] = Color.red(colors[0]);
            start[1] = Color.green(colors[0]);
            start[2] = Color.blue(colors[0]);
            end[0] = Color.red(colors[1]);
            end[1] = Color.green(colors[1]);
            end[2] = Color.blue(colors[1]);
        } else {
            start[0] = Color.red(colors[1]);
            start[1] = Color.green(colors[1]);
            start[2] = Color.blue(colors[1]);
            end[0] = Color.red(colors[2]);
            end[1] = Color.green(colors[2]);
            end[2] = Color.blue(colors[2]);
            proportion = proportion - 0.5f;
        }
        // Rescales the half to 0..1: 0.25 gives 0.5 between stops 0 and 1, and 0.75 gives (0.75 -
        // 0.5) * 2 = 0.5 between stops 1 and 2; 0.5 takes the else branch and returns colors[1].
        proportion = proportion * 2;
        int[] result = {
                (int) ((end[0] - start[0]) * proportion + start[0]),
                (int) ((end[1] - start[1]) * proportion + start[1]),
                (int) ((end[2] - start[2]) * proportion + start[2])
        };
        // Channels are truncated toward zero and alpha is dropped by Color.rgb.
        return Color.rgb(result[0], result[1], result[2]);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt lazily after construction or after a layout that moved trackRect, so the
        // gradient always spans the current track.
        if(gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        float cornerRadius = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        Log.d("LightTemperatureSeekBar", "onDraw: " + progress);
        if(thumb != null) {
            Log.d("LightTemperatureSeekBar", "onDraw: thumb");
            int thumbWidth = ScreenUtils.dpToPx(21f);
            int thumbHeight = ScreenUtils.dpToPx(21f);
            // Inset the thumb's travel range so it stays close to the track's ends
            thumbRect.set(trackRect.left, trackRect.top, trackRect.right, trackRect.bottom);
            // For the 21 dp thumb each side is inset by 10.5 dp minus 2 dp, so the thumb edge
            // overhangs each track end by about 2 dp at progress 0 or 1.
            thumbRect.left = thumbRect.left + (thumbWidth / 2f - ScreenUtils.dpToPx(2f));
            thumbRect.right = thumbRect.right - (thumbWidth / 2f - ScreenUtils.dpToPx(2f));
            // Centre x is inset left plus progress times inset width, truncated to whole pixels,
            // minus half the thumb width to give its left edge.
            int thumbLeft = (int) ((int) (thumbRect.width() * progress + thumbRect.left) - thumbWidth / 2f);
            int thumbTop = (int) (thumbRect.centerY() - thumbHeight / 2f);
            thumb.setBounds(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbTop + thumbHeight);
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int thumbDiameter = 0;
        if(thumb != null) {
            // Half the intrinsic width, kept free on each side of the track so the thumb is not
            // clipped at the ends.
            thumbDiameter = thumb.getIntrinsicWidth() / 2;
        }
        int trackLeft = getPaddingLeft() + thumbDiameter;
        int trackTop = getPaddingTop();
        int trackRight = getWidth() - getPaddingRight() - thumbDiameter;
        int trackBottom = getHeight() - getPaddingBottom();
        // Centres a track capped at maxHeight: content height 30 with maxHeight 8 gives delta 11
        // and a track from 11 to 19.
        if(maxHeight < trackBottom - trackTop) {
            int delta = (trackBottom - trackTop - maxHeight) / 2;
            trackTop = trackTop + delta;
            trackBottom = trackBottom - delta;
        }
        // Only a real change clears the shader, so identical relayouts keep the cached gradient.
        if(trackRect.left != trackLeft || trackRect.top != trackTop || trackRect.right != trackRight || trackRect.bottom != trackBottom) {
            trackRect.set(trackLeft, trackTop, trackRight, trackBottom);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("LightTemperatureSeekBar", "onTouchEvent: " + event.getX());
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if(getParent() != null && getParent().getParent() != null) {
                // Asks the grandparent to stop intercepting so an enclosing scroller does not take
                // over the drag.
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }
            if(listener != null) {
                listener.onStartTrackingTouch(this, interpolateColor(progress));
            }
        }
        // Each action, ACTION_DOWN and ACTION_UP included, moves progress; with trackLeft 40 and
        // width 200, x 90 gives 0.25, and positions off the track clamp to 0 or 1.
        if(trackRect.width() > 0) {
            float newProgress = (event.getX() - trackRect.left) / trackRect.width();
            progress = Math.min(Math.max(newProgress, 0), 1);
            invalidate();
            if(listener != null) {
                listener.onProgressChanged(this, interpolateColor(progress), true);
            }
        }
        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            if(listener != null) {
                listener.onStopTrackingTouch(this, interpolateColor(progress));
            }
        }
        return true;
    }

    public void setColor(int color) {
        int r = Color.red(color);
        int r1 = Color.red(colors[0]);
        int r2 = Color.red(colors[1]);
        int r3 = Color.red(colors[2]);
        float p;
        // Using Math.min and Math.max lets each half match whether reds rise or fall; with stop
        // reds 250, 200 and 100, red 150 skips the first range and gives 0.5 + (150 - 200) / (100
        // - 200) * 0.5 = 0.75. Red equal to r2 gives exactly 0.5, and a red outside every range
        // falls back to 0.5.
        if(r >= Math.min(r1, r2) && r <= Math.max(r1, r2)) {
            p = (r - r1) * 1f / (r2 - r1) * 0.5f;
        } else if(r >= Math.min(r2, r3) && r <= Math.max(r2, r3)) {
            p = 0.5f + (r - r2) * 1f / (r3 - r2) * 0.5f;
        } else {
            p = 0.5f;
        }
        setProgress(p);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        // Clamps to 0..1, redraws, and notifies the listener with isTouch false.
        this.progress = Math.min(Math.max(progress, 0), 1);
        invalidate();
        if(listener != null) {
            listener.onProgressChanged(this, interpolateColor(this.progress), false);
        }
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }
}
