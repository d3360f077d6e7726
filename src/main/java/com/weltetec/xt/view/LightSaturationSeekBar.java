/*
 * Draws a horizontal rounded track filled with a two-color left-to-right gradient, plus a thumb
 * drawable placed by a progress fraction clamped to 0..1, and reports the color interpolated at
 * that fraction. onLayout derives trackRect from padding, thumb width and maxHeight, and clears
 * the cached gradient whenever the rect moves, so onDraw rebuilds the shader against the current
 * bounds. Touch events map the x coordinate onto the track and call the listener's start, progress
 * and stop callbacks. Code can also change the position through setProgress, updateProgress or
 * setColor; setColor inverts the mapping by the red channel only.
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

public class LightSaturationSeekBar extends View {
    public interface OnSeekBarChangedListener {
        void onProgressChanged(LightSaturationSeekBar seekBar, int p, boolean isTouch);
        void onStartTrackingTouch(LightSaturationSeekBar seekBar, int p);
        void onStopTrackingTouch(LightSaturationSeekBar seekBar, int p);
    }

    private Paint paint;
    /**
     * Cached shader; null means onDraw must rebuild it from trackRect before drawing.
     */
    private LinearGradient gradient;
    /**
     * Track bounds in view pixels, set by onLayout; empty until the first layout, so touches
     * before then change nothing because its width is 0.
     */
    private RectF trackRect;

    private Drawable thumb;
    /**
     * Fraction along the track, kept in 0..1 by every method that writes it.
     */
    private float progress;
    /**
     * Gradient stops, start at index 0 and end at index 1, read both by interpolateColor and by
     * the shader.
     */
    private int[] colors;

    /**
     * Upper limit on the track height in pixels; Integer.MAX_VALUE when the attribute is absent,
     * which leaves the track at full content height.
     */
    private int maxHeight;

    private OnSeekBarChangedListener listener;

    /**
     * Positions in this array must match maxHeightAttr and thumbAttr, because the TypedArray is
     * read by index.
     */
    static final int[] styleAttrs = new int[]{
            android.R.attr.maxHeight,
            android.R.attr.thumb
    };

    static int maxHeightAttr = 0, thumbAttr = 1;

    public LightSaturationSeekBar(Context context) {
        this(context, null);
    }

    public LightSaturationSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleAttrs);
        setMaxHeight(typedArray.getDimensionPixelSize(maxHeightAttr, Integer.MAX_VALUE));
        setThumb(typedArray.getDrawable(thumbAttr));
        typedArray.recycle();

        paint = new Paint();
        trackRect = new RectF();
        colors = new int[2];
        colors[0] = Color.parseColor("#FFFFFF");
        colors[1] = Color.parseColor("#FFFFFF");
    }
    /**
     * Linear per-channel blend from colors[0] at 0 to colors[1] at 1, truncated toward zero, with
     * alpha dropped because Color.rgb returns an opaque color; red 255 to 55 at 0.5 gives 255 +
     * (-200 * 0.5) = 155.
     */
    private int interpolateColor(float proportion) {
        int[] start = new int[3];
        int[] end = new int[3];
        start[0] = Color.red(colors[0]);
        start[1] = Color.green(colors[0]);
        start[2] = Color.blue(colors[0]);
        end[0] = Color.red(colors[1]);
        end[1] = Color.green(colors[1]);
        end[2] = Color.blue(colors[1]);
        int[] result = {
                (int) ((end[0] - start[0]) * proportion + start[0]),
                (int) ((end[1] - start[1]) * proportion + start[1]),
                (int) ((end[2] - start[2]) * proportion + start[2])
        };
        return Color.rgb(result[0], result[1], result[2]);
    }

    public void setEndColor(int color) {
        if(colors == null) return;
        colors[1] = color;
        // Built from the current trackRect, which is empty before the first layout; onLayout then
        // clears gradient, so onDraw rebuilds it at the real size.
        gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        invalidate();
    }
    public void setColors(int color1, int color2) {
        if(colors == null) return;
        colors[0] = color1;
        colors[1] = color2;
        gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        invalidate();
    }
    public void updateProgress(float progress, boolean isTouch) {
        // Clamping comes first, so 1.4 becomes 1 and -0.2 becomes 0; the listener fires only when
        // isTouch is true and receives the blended color with its own flag set to false.
        this.progress = Math.min(Math.max(progress, 0), 1);
        invalidate();
        if(listener != null && isTouch) {
            listener.onProgressChanged(this, interpolateColor(this.progress), false);
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        // Half the height gives fully rounded, pill-shaped ends.
        float cornerRadius = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        if(thumb != null) {
            int thumbWidth = ScreenUtils.dpToPx(21f);
            int thumbHeight = ScreenUtils.dpToPx(21f);
            // Inset the thumb's travel range so it stays close to the track's ends
            RectF tmpRectF = new RectF(trackRect);
            // With a 21 dp thumb the inset per side is 10.5 dp minus 2 dp, so the thumb centre
            // travels a range 17 dp narrower than the track and its edge overhangs each end by
            // about 2 dp.
            tmpRectF.left = tmpRectF.left + (thumbWidth / 2f - ScreenUtils.dpToPx(2f));
            tmpRectF.right = tmpRectF.right - (thumbWidth / 2f - ScreenUtils.dpToPx(2f));
            // Centre x is inset left plus progress times inset width, truncated to whole pixels,
            // then shifted by half the thumb width to give the left edge.
            int thumbLeft = (int) ((int) (tmpRectF.width() * progress + tmpRectF.left) - thumbWidth / 2f);
            int thumbTop = (int) (tmpRectF.centerY() - thumbHeight / 2f);
            thumb.setBounds(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbTop + thumbHeight);
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Holds half the thumb's intrinsic width, reserved on each side so the thumb centred on
        // either track end is not clipped.
        int thumbDiameter = 0;
        if(thumb != null) {
            thumbDiameter = thumb.getIntrinsicWidth() / 2;
        }
        int trackLeft = getPaddingLeft() + thumbDiameter;
        int trackTop = getPaddingTop();
        int trackRight = getWidth() - getPaddingRight() - thumbDiameter;
        int trackBottom = getHeight() - getPaddingBottom();
        // Centres a track capped at maxHeight: content height 40 with maxHeight 10 gives delta 15
        // and a track from 15 to 25; an odd excess rounds down, so height 41 yields a track 11
        // high.
        if(maxHeight < trackBottom - trackTop) {
            int delta = (trackBottom - trackTop - maxHeight) / 2;
            trackTop = trackTop + delta;
            trackBottom = trackBottom - delta;
        }
        // Only a real change resets the shader, so repeated layouts with identical bounds keep the
        // cached gradient.
        if(trackRect.left != trackLeft || trackRect.top != trackTop || trackRect.right != trackRight || trackRect.bottom != trackBottom) {
            trackRect.set(trackLeft, trackTop, trackRight, trackBottom);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("LightSaturationSeekBar", "onTouchEvent: " + event.getX());
        // A disabled bar still consumes the gesture but leaves progress and listeners untouched.
        if (!isEnabled()) return true;
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Asks the grandparent rather than the direct parent to stop intercepting, so an
            // enclosing scroller does not take over the drag.
            if(getParent() != null && getParent().getParent() != null) {
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }
            if(listener != null) {
                listener.onStartTrackingTouch(this, interpolateColor(progress));
            }
        }
        // Every event, ACTION_DOWN and ACTION_UP included, moves the thumb; with trackLeft 50 and
        // width 200, x 150 gives (150 - 50) / 200 = 0.5, and an x outside the track clamps to 0 or
        // 1.
        if(trackRect.width() > 0) {
            float newProgress = (event.getX() - trackRect.left) / trackRect.width();
            progress = Math.min(Math.max(newProgress, 0), 1);
            invalidate();
            if(listener != null) {
                listener.onProgressChanged(this, interpolateColor(progress), true);
            }
        }
        // On release the stop callback follows the final progress callback and reports the same
        // color.
        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            if(listener != null) {
                listener.onStopTrackingTouch(this, interpolateColor(progress));
            }
        }
        return true;
    }

    public void setColor(int color) {
        int redRange = Color.red(colors[1]) - Color.red(colors[0]);
        // Recovers progress from red alone: with start red 255 and end red 55, a color with red
        // 155 gives (155 - 255) / -200 = 0.5. When both stops share a red value the current
        // progress is kept, and setProgress then clamps it and notifies.
        float p = redRange == 0 ? progress : (Color.red(color) - Color.red(colors[0])) * 1f / redRange;
        setProgress(p);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        updateProgress(progress, true);
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }
}
