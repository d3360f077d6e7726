/*
 * Draws a pill-shaped track filled with a three-stop horizontal gradient, with a drawable thumb
 * placed by progress, a fraction from 0 to 1. Every touch event sets progress straight from the
 * finger's x on the track. Listeners receive the colour found by interpolating the stops at that
 * progress. setColor works the mapping backwards from the red channel alone. Layout sizes the
 * track, and the gradient shader is rebuilt lazily on the next draw whenever the track bounds
 * change.
 */
package com.weltetec.xt.view.seekbar;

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

public class LightTemperatureSeekBar extends View {
    private float progress;
    private int maxHeight;
    private Paint paint;
    private Drawable thumb;
    private LinearGradient gradient;
    private RectF trackRect;

    private OperationListener operationListener;
    private ChangeListener changeListener;

    /**
     * Three colour stops. The gradient is created with null positions, so they sit at 0, 0.5 and
     * 1, matching colorAt.
     */
    int[] gradientColors;

    /**
     * Read in this order by obtainStyledAttributes; the index fields below must match the
     * positions here.
     */
    static final int[] styleableAttrs = new int[]{
            android.R.attr.maxHeight, // 0
            android.R.attr.thumb     // 1
    };

    static int maxHeightAttrIndex = 0;
    static int thumbAttrIndex = 1;

    public LightTemperatureSeekBar(Context context) {
        this(context, null);
    }

    public LightTemperatureSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleableAttrs);
        // Without a maxHeight attribute the default is Integer.MAX_VALUE, so the track fills the
        // padded height.
        int maxHeight = typedArray.getDimensionPixelSize(maxHeightAttrIndex, Integer.MAX_VALUE);
        setMaxHeight(maxHeight);
        Drawable thumbDrawable = typedArray.getDrawable(thumbAttrIndex);
        setThumb(thumbDrawable);
        typedArray.recycle();

        this.paint = new Paint();
        this.trackRect = new RectF();
        this.gradientColors = new int[3];
        gradientColors[0] = Color.parseColor("#9BCEFF");
        gradientColors[1] = Color.parseColor("#E7E3FF");
        gradientColors[2] = Color.parseColor("#FA9265");
    }

    /**
     * Linear per-channel blend inside whichever half percent falls in, rescaled to 0..1 within
     * that half. Example: 0.75 becomes 0.5 in the second half, which is the midpoint between stops
     * 1 and 2. The result is opaque and each channel is truncated toward zero.
     */
    private int colorAt(float percent) {
        int[] fromColor = new int[3];
        int[] toColor = new int[3];
        if (percent < 0.5f) {
            fromColor[0] = Color.red(gradientColors[0]);
            fromColor[1] = Color.green(gradientColors[0]);
            fromColor[2] = Color.blue(gradientColors[0]);
            toColor[0] = Color.red(gradientColors[1]);
            toColor[1] = Color.green(gradientColors[1]);
            toColor[2] = Color.blue(gradientColors[1]);
        } else {
            fromColor[0] = Color.red(gradientColors[1]);
            fromColor[1] = Color.green(gradientColors[1]);
            fromColor[2] = Color.blue(gradientColors[1]);
            toColor[0] = Color.red(gradientColors[2]);
            toColor[1] = Color.green(gradientColors[2]);
            toColor[2] = Color.blue(gradientColors[2]);
            percent -= 0.5f;
        }
        percent *= 2.0f;
        int[] rgb = new int[3];
        rgb[0] = (int) ((toColor[0] - fromColor[0]) * percent + fromColor[0]);
        rgb[1] = (int) ((toColor[1] - fromColor[1]) * percent + fromColor[1]);
        rgb[2] = (int) ((toColor[2] - fromColor[2]) * percent + fromColor[2]);
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built here rather than in the constructor because the track bounds are known only after
        // layout; onLayout clears it when they change.
        if (gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top,
                    gradientColors,
                    null,
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }

        // Half the height as corner radius gives fully rounded ends.
        float radius = trackRect.height() / 2.0f;
        canvas.drawRoundRect(trackRect, radius, radius, paint);

        Log.d("LightTemperatureSeekBar", "onDraw: " + progress);
        if (thumb != null) {
            Log.d("LightTemperatureSeekBar", "onDraw: thumb");
            // Centres the thumb on the progress point horizontally and on the track vertically.
            final int x = (int) ((int) (trackRect.width() * progress + trackRect.left) - thumb.getIntrinsicWidth() / 2.0f);
            final int y = (int) (trackRect.centerY() - thumb.getIntrinsicHeight() / 2.0f);
            thumb.setBounds(x, y, x + thumb.getIntrinsicWidth(), y + thumb.getIntrinsicHeight());
            thumb.draw(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Insets the track by half the thumb width so the thumb stays inside the view at 0 and at
        // 1.
        int inset = (thumb != null) ? (thumb.getIntrinsicWidth() / 2) : 0;
        final int l = getPaddingLeft() + inset;
        int t = getPaddingTop();
        final int r = getWidth() - getPaddingRight() - inset;
        int b = getHeight() - getPaddingBottom();
        // Caps the track height at maxHeight, centred in the padded area. Example: a padded height
        // of 60 with maxHeight 20 trims 20 from each side.
        if (maxHeight < b - t) {
            inset = (b - t - maxHeight) / 2;
            t += inset;
            b -= inset;
        }
        // only rebuild the gradient when the track bounds change
        if (trackRect.left != l || trackRect.top != t || trackRect.right != r || trackRect.bottom != b) {
            trackRect.set(l, t, r, b);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onOperationStart gets the colour from before this down event moves progress.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && operationListener != null) {
            operationListener.onOperationStart(this, colorAt(progress));
        }

        // Every event, including the down and up, moves progress to the finger, clamped to the
        // track. Nothing happens before layout gives the track a width.
        if (trackRect.width() > 0) {
            float x = event.getX();
            this.progress = Math.min(Math.max((x - trackRect.left) / trackRect.width(), 0), 1);
            invalidate();
            if (changeListener != null) {
                changeListener.onProgressChanged(this, colorAt(progress), true);
            }
        }

        // onOperationEnd runs after the up event has set the final progress.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && operationListener != null) {
            operationListener.onOperationEnd(this, colorAt(progress));
        }
        return true;
    }

    /**
     * Only red is compared. A red between stops 0 and 1 maps into 0..0.5, and a red between stops
     * 1 and 2 maps into 0.5..1. Anything else gives 0.5. The mapping assumes red rises from stop
     * to stop. Example: a red exactly midway between stops 0 and 1 gives 0.25.
     */
    public void setColor(int color) {
        int colorRed = Color.red(color);
        int colorRed0 = Color.red(gradientColors[0]);
        int colorRed1 = Color.red(gradientColors[1]);
        int colorRed2 = Color.red(gradientColors[2]);

        float p = 0.5f;
        if (colorRed >= colorRed0 && colorRed <= colorRed1) {
            p = 0.5f * ((colorRed - colorRed0) * 1.0f / (colorRed1 - colorRed0));
        } else if (colorRed > colorRed1 && colorRed <= colorRed2) {
            p = 0.5f + (colorRed - colorRed1) * 1.0f / (colorRed2 - colorRed1) * 0.5f;
        }
        setProgress(p);
    }

    /**
     * Takes effect only when onLayout next runs.
     */
    public void setMaxHeight(int h) {
        maxHeight = h;
    }

    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setOnOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Clamps to 0..1 and reports the change with fromUser false, unlike touch changes.
     */
    public void setProgress(float p) {
        this.progress = Math.min(Math.max(p, 0), 1);
        invalidate();
        if (changeListener != null) {
            changeListener.onProgressChanged(this, colorAt(progress), false);
        }
    }

    /**
     * Also changes the track inset, but only at the next layout.
     */
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public interface OperationListener {
        void onOperationEnd(LightTemperatureSeekBar lightTemperatureSeekBar, int color);

        void onOperationStart(LightTemperatureSeekBar lightTemperatureSeekBar, int color);
    }

    public interface ChangeListener {
        void onProgressChanged(LightTemperatureSeekBar lightTemperatureSeekBar, int color, boolean fromUser);
    }
}
