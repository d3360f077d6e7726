/*
 * Draws a horizontal pill-shaped track filled with a gradient over eight fixed color stops, with
 * an optional thumb drawable, and maps a progress fraction in [0,1] to and from a color on that
 * gradient. onLayout computes the track rectangle and clears the cached gradient, which onDraw
 * then rebuilds lazily and uses together with a thumb placed from progress. Touches and
 * setProgress both clamp and store progress, redraw, and report the interpolated color to the
 * change listener, flagging whether the change came from the user. setColor goes the other way,
 * finding a progress for a color first by matching stops and segments, then by hue.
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

public class RelightColorSeekBar extends View {
    // 最大高度
    private int maxHeight;
    // 把手样式
    private Drawable thumb;
    // 画笔
    private Paint paint;
    // 线框
    private RectF rect;
    // 渐变
    private LinearGradient gradient;

    // 颜色
    int[] colors;
    /**
     * Thumb position as a fraction of the track, kept in [0,1] by setProgress and onTouchEvent;
     * getColor derives its color from it on each call.
     */
    private float progress;

    private OnChangeListener changeListener;
    private OnOperationListener operationListener;

    /**
     * Receives the color at the new progress after every touch event and every setProgress or
     * setColor call; isFromUser is true only for touch.
     */
    public interface OnChangeListener {
        void onProgressChanged(RelightColorSeekBar colorSeekBar, int color, boolean isFromUser);
    }

    /**
     * Brackets a gesture: onTouchDown gets the color before the touch moves the thumb, onTouchUp
     * the color after the final position is applied.
     */
    public interface OnOperationListener {
        void onTouchDown(RelightColorSeekBar colorSeekBar, int color);

        void onTouchUp(RelightColorSeekBar colorSeekBar, int color);
    }

    public RelightColorSeekBar(Context context) {
        this(context, null);
    }

    public RelightColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the two attributes listed in styleableAttrs; a missing maxHeight falls back to
        // Integer.MAX_VALUE, which leaves the track at full padded height in onLayout.
        TypedArray a = context.obtainStyledAttributes(attrs, styleableAttrs);
        setMaxHeight(a.getDimensionPixelSize(maxHeightAttrIndex, Integer.MAX_VALUE));
        setThumb(a.getDrawable(thumbAttrIndex ));
        a.recycle();

        paint = new Paint();
        rect = new RectF();

        // Eight stops give seven equal segments of 1/7 progress each; the gradient and every
        // color-progress mapping depend on this array, so changing its length rescales all of
        // them.
        colors = new int[8];
        colors[0] = Color.parseColor("#FFFFFF");
        colors[1] = Color.parseColor("#E33030");
        colors[2] = Color.parseColor("#B020B0");
        colors[3] = Color.parseColor("#2121BE");
        colors[4] = Color.parseColor("#15CCCC");
        colors[5] = Color.parseColor("#19C619");
        colors[6] = Color.parseColor("#D9D919");
        colors[7] = Color.parseColor("#E32E2E");
    }

    /**
     * Maps hue onto [1/7, 1] in reverse order, leaving the first segment to the white stop: hue 0
     * gives (6/7)*1 + 1/7 = 1, hue 180 gives (6/7)*0.5 + 1/7 = 4/7. Near-white colors return 0.
     */
    private float colorToHueProgress(int color) {
        if (isNearWhite(color)) {
            return 0;
        }
        float startHueProgress = 1.0f / (colors.length - 1);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hueProgress = Math.max(Math.min(hsv[0] / 360f, 1f), 0f);
        return (1f - startHueProgress) * (1f - hueProgress) + startHueProgress;
    }

    /**
     * Returns i/7 for an exact match with stop i; otherwise finds the first segment whose
     * per-channel RGB range contains the color and interpolates by the red channel only. Returns 0
     * when no segment contains the color, which setColor takes as the cue to fall back to hue.
     */
    private float colorToProgress(int color) {
        float progressSpace = 1.0f / (colors.length - 1);
        float r = Color.red(color) / 255.f;
        float g = Color.green(color) / 255.f;
        float b = Color.blue(color) / 255.f;
        for (int i = 0; i < colors.length - 1; i++) {
            // color pos i
            float pr = Color.red(colors[i]) / 255.f;
            float pg = Color.green(colors[i]) / 255.f;
            float pb = Color.blue(colors[i]) / 255.f;
            // color pos i + 1
            float nr = Color.red(colors[i + 1]) / 255.f;
            float ng = Color.green(colors[i + 1]) / 255.f;
            float nb = Color.blue(colors[i + 1]) / 255.f;

            if (r == pr && g == pg && b == pb) {
                return Math.min(i * progressSpace, 1f);
            }

            if (r == nr && g == ng && b == nb) {
                return Math.min((i + 1) * progressSpace, 1f);
            }

            if (r < Math.min(pr, nr) || r > Math.max(pr, nr)
                    || g < Math.min(pg, ng) || g > Math.max(pg, ng)
                    || b < Math.min(pb, nb) || b > Math.max(pb, nb)) {
                continue;
            }

            float rPer = (r - pr) / (nr - pr);
            // The first factor reduces to progressSpace, so this is i/7 plus the red fraction of
            // one segment; e.g. i = 2 and rPer = 0.5 give 2.5/7.
            return (progressSpace * (i + 1) - i * progressSpace) * rPer + i * progressSpace;
        }

        return 0;
    }

    /**
     * All three channels at 250 or above count as white; alpha is ignored.
     */
    private boolean isNearWhite(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int white = 250;
        return r >= white && g >= white && b >= white;
    }

    /**
     * Linear RGB interpolation between the two stops around progress: for 0.5, posMin =
     * (int)(7*0.5) = 3, per = (0.5 - 3/7) / (1/7) = 0.5, so the result is halfway between stops 3
     * and 4.
     */
    private int progressToColor(float progress) {
        int posMin = (int) ((colors.length - 1) * progress);
        // Progress 1 gives posMin 7, which has no following stop, so the last color is returned
        // directly.
        if (posMin >= colors.length - 1) {
            return colors[colors.length - 1];
        }
        float perMin = 1.f / (colors.length - 1) * (posMin);
        float perMax = 1.f / (colors.length - 1) * (posMin + 1);
        float per = (progress - perMin) / (perMax - perMin);

        int[] color0 = new int[3];
        int[] color1 = new int[3];

        color0[0] = Color.red(colors[posMin]);
        color0[1] = Color.green(colors[posMin]);
        color0[2] = Color.blue(colors[posMin]);
        color1[0] = Color.red(colors[posMin + 1]);
        color1[1] = Color.green(colors[posMin + 1]);
        color1[2] = Color.blue(colors[posMin + 1]);

        int[] colorPos = new int[3];
        colorPos[0] = (int) (color0[0] + (color1[0] - color0[0]) * per);
        colorPos[1] = (int) (color0[1] + (color1[1] - color0[1]) * per);
        colorPos[2] = (int) (color0[2] + (color1[2] - color0[2]) * per);

        // Channels are truncated toward zero and the result is fully opaque.
        return Color.rgb(colorPos[0], colorPos[1], colorPos[2]);
    }

    public int getColor() {
        return progressToColor(progress);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built lazily because the track rectangle is only known after layout; onLayout nulls it
        // whenever the rectangle changes so it is recreated with the new edges.
        if (gradient == null) {
            gradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top,
                    colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        // A corner radius of half the height rounds the ends into a pill shape.
        float rh = rect.height() / 2f;
        canvas.drawRoundRect(rect, rh, rh, paint);

        Log.d("HSVSeekBar", "onDraw: " + progress);
        if (thumb != null) {
            Log.d("HSVSeekBar", "onDraw: thumb");
            // Centers the thumb horizontally on rect.left + width*progress and vertically on the
            // track center, using its intrinsic size.
            int x = (int) ((int) (rect.width() * progress + rect.left) - thumb.getIntrinsicWidth() / 2f);
            int y = (int) (rect.centerY() - thumb.getIntrinsicHeight() / 2f);

            thumb.setBounds(x, y, x + thumb.getIntrinsicWidth(), y + thumb.getIntrinsicHeight());
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Insetting the track by half the thumb width on each side keeps a thumb centered at
        // progress 0 or 1 inside the view.
        int ti = thumb != null ? thumb.getIntrinsicWidth() / 2 : 0;

        int r = getPaddingLeft() + ti;
        int t = getPaddingTop();
        int l = getWidth() - getPaddingRight() - ti;
        int b = getHeight() - getPaddingBottom();

        int h = b - t;
        // When the padded height exceeds maxHeight, the track is shrunk equally from top and
        // bottom so it stays vertically centered.
        if (maxHeight < h) {
            int _h = (h - maxHeight) / 2;
            t += _h;
            b -= _h;
        }

        // Skipping the reset when nothing moved avoids rebuilding the gradient on every layout
        // pass.
        if (rect.left != r || rect.top != t || rect.right != l || rect.bottom != b) {
            rect.set(r, t, l, b);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reported before progress changes, so the listener sees the color the gesture started
        // from.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && operationListener != null) {
            operationListener.onTouchDown(this, progressToColor(progress));
        }

        // Every event of the gesture, down, move and up alike, moves the thumb to the touch x;
        // e.g. rect.left 20, width 200 and x 120 give p = 0.5, and any x outside the track clamps
        // to 0 or 1. A zero-width track, as before layout, leaves progress unchanged.
        if (rect.width() > 0) {
            float p = (event.getX() - rect.left) / rect.width();
            p = Math.max(p, 0);
            p = Math.min(p, 1f);
            progress = p;

            invalidate();

            if (changeListener != null) {
                changeListener.onProgressChanged(this, progressToColor(p), true);
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP && operationListener != null) {
            operationListener.onTouchUp(this, progressToColor(progress));
        }

        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    /**
     * Near-white colors map to 0; otherwise stop and segment matching is tried first, and a result
     * of 0 switches to the hue mapping.
     */
    public void setColor(int color) {
        float p = 0;
        if (!isNearWhite(color)) {
            p = colorToProgress(color);
            if (p == 0) {
                p = colorToHueProgress(color);
            }
        }
        setProgress(p);
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        operationListener = listener;
    }

    /**
     * Unlike touch input, this path reports isFromUser false, and it fires even when the value is
     * unchanged.
     */
    public void setProgress(float p) {
        p = Math.max(p, 0);
        p = Math.min(p, 1f);
        progress = p;
        invalidate();

        if (changeListener != null) {
            changeListener.onProgressChanged(this, progressToColor(p), false);
        }
    }

    public void setThumb(Drawable drawable) {
        this.thumb = drawable;
    }

    /**
     * The indexes must match the order of styleableAttrs: maxHeight at 0, the field's default, and
     * thumb at 1.
     */
    static int maxHeightAttrIndex;
    static int thumbAttrIndex = 1;
    static final int[] styleableAttrs;
    static {
        styleableAttrs = new int[] {
                android.R.attr.maxHeight,
                android.R.attr.thumb,
        };
    }
}
