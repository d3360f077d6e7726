/*
 * Draws a rounded track filled with a three-stop gradient and a thumb drawable positioned by a
 * progress fraction in 0..1, and reports the color found at that fraction. Layout sizes trackRect
 * from padding, thumb width and maxHeight and drops the cached shader when the bounds change;
 * onDraw then rebuilds it. Listeners are split: OnChangeListener hears every progress change,
 * flagged true for touch and false for setProgress, while OnOperationListener hears only touch
 * start and stop. setColor maps a color back to progress by comparing its red channel with the
 * three stops.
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
import android.view.MotionEvent;
import android.view.View;

public class LightTemperatureSeekBar extends View {
    /**
     * Called for touch moves with fromUser true, and for setProgress and setColor with fromUser
     * false.
     */
    public interface OnChangeListener {
        void onProgressChanged(LightTemperatureSeekBar seekBar, int color, boolean fromUser);
    }

    /**
     * Called only from onTouchEvent: on ACTION_DOWN with the color before the touch moves the
     * thumb, and on ACTION_UP after the final move.
     */
    public interface OnOperationListener {
        void onStartTrackingTouch(LightTemperatureSeekBar seekBar, int color);

        void onStopTrackingTouch(LightTemperatureSeekBar seekBar, int color);
    }

    private Paint paint;
    private LinearGradient gradient;
    /**
     * Three gradient stops at positions 0, 0.5 and 1, since the shader is given null positions and
     * spaces them evenly, matching the 0.5 split in interpolateColor.
     */
    private int[] colors;
    private RectF trackRect;

    private Drawable thumb;
    private float progress;

    private int maxHeight;

    private OnChangeListener changeListener;
    private OnOperationListener operationListener;

    static final int[] styleAttrs = new int[]{
            android.R.attr.maxHeight,
            android.R.attr.thumb
    };

    static int maxHeightAttr = 0, thumbAttr = 1;

    public LightTemperatureSeekBar(Context context) {
        this(context, null);
    }

    public LightTemperatureSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleAttrs);
        setMaxHeight(typedArray.getDimensionPixelSize(maxHeightAttr, Integer.MAX_VALUE));
        setThumb(typedArray.getDrawable(thumbAttr));
        typedArray.recycle();

        paint = new Paint();
        trackRect = new RectF();
        colors = new int[3];
        colors[0] = Color.parseColor("#9BCEFF");
        colors[1] = Color.parseColor("#E7E3FF");
        colors[2] = Color.parseColor("#FA9265");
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
        // Rescales the chosen half to 0..1: 0.25 becomes 0.5 between stops 0 and 1, and 0.75
        // becomes (0.75 - 0.5) * 2 = 0.5 between stops 1 and 2; exactly 0.5 takes the second
        // branch and yields colors[1].
        proportion = proportion * 2;
        int[] result = {
                (int) ((end[0] - start[0]) * proportion + start[0]),
                (int) ((end[1] - start[1]) * proportion + start[1]),
                (int) ((end[2] - start[2]) * proportion + start[2])
        };
        // Channels are truncated toward zero and alpha is dropped, since Color.rgb builds an
        // opaque color.
        return Color.rgb(result[0], result[1], result[2]);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Null after construction and after any layout that moved trackRect, so the shader spans
        // the current track.
        if(gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        float cornerRadius = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        if(thumb != null) {
            // The thumb is drawn at its intrinsic size with its centre at trackLeft plus progress
            // times width, so at 0 and 1 it overhangs the track by half its width, which onLayout
            // reserves.
            int thumbLeft = (int) ((int) (trackRect.width() * progress + trackRect.left) - thumb.getIntrinsicWidth() / 2f);
            int thumbTop = (int) (trackRect.centerY() - thumb.getIntrinsicHeight() / 2f);
            int thumbRight = thumbLeft + thumb.getIntrinsicWidth();
            int thumbBottom = thumbTop + thumb.getIntrinsicHeight();
            thumb.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int thumbDiameter = 0;
        if(thumb != null) {
            // Half the intrinsic width, reserved on each side so a thumb centred on either track
            // end still fits inside the view.
            thumbDiameter = thumb.getIntrinsicWidth() / 2;
        }
        int trackLeft = getPaddingLeft() + thumbDiameter;
        int trackTop = getPaddingTop();
        int trackRight = getWidth() - getPaddingRight() - thumbDiameter;
        int trackBottom = getHeight() - getPaddingBottom();
        // Vertical centring applies only when maxHeight is below the content height; the default
        // of Integer.MAX_VALUE never triggers it.
        if(maxHeight < trackBottom - trackTop) {
            int delta = (trackBottom - trackTop - maxHeight) / 2;
            trackTop = trackTop + delta;
            trackBottom = trackBottom - delta;
        }
        // Resetting gradient only on change keeps the cached shader across layouts with identical
        // bounds.
        if(trackRect.left != trackLeft || trackRect.top != trackTop || trackRect.right != trackRight || trackRect.bottom != trackBottom) {
            trackRect.set(trackLeft, trackTop, trackRight, trackBottom);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if(operationListener != null) {
                operationListener.onStartTrackingTouch(this, interpolateColor(progress));
            }
        }
        // Every action, down included, moves progress to the touch x; with trackLeft 20 and width
        // 100, x 70 gives 0.5, and before layout a width of 0 leaves progress unchanged.
        if(trackRect.width() > 0) {
            float newProgress = (event.getX() - trackRect.left) / trackRect.width();
            progress = Math.min(Math.max(newProgress, 0), 1);
            invalidate();
            if(changeListener != null) {
                changeListener.onProgressChanged(this, interpolateColor(progress), true);
            }
        }
        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            if(operationListener != null) {
                operationListener.onStopTrackingTouch(this, interpolateColor(progress));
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
        // The ranges only match when the reds ascend across the stops; for stop reds 100, 200 and
        // 250, red 150 gives 0.25 and red 225 gives 0.5 + 25 / 50 * 0.5 = 0.75. A red outside both
        // ranges falls back to the centre, 0.5.
        if(r >= r1 && r <= r2) {
            p = (r - r1) * 1f / (r2 - r1) * 0.5f;
        } else if(r > r2 && r <= r3) {
            p = 0.5f + (r - r2) * 1f / (r3 - r2) * 0.5f;
        } else {
            p = 0.5f;
        }
        setProgress(p);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.operationListener = listener;
    }

    public void setProgress(float progress) {
        // Clamps to 0..1 before storing, then notifies changeListener with fromUser false;
        // setColor also ends up here.
        this.progress = Math.min(Math.max(progress, 0), 1);
        invalidate();
        if(changeListener != null) {
            changeListener.onProgressChanged(this, interpolateColor(this.progress), false);
        }
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }
}
