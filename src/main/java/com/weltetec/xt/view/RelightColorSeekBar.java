/*
 * Draws a horizontal color slider: a rounded track filled with a gradient through eight fixed
 * stops, where a progress from 0 to 1 maps to a color by linear interpolation between neighbouring
 * stops. Touch moves the progress to the finger's x and reports the color through ChangeListener,
 * while OperationListener marks where a drag starts and stops. applyColor works the other way,
 * estimating a progress for a given color by first finding it on a gradient segment and then
 * falling back to its hue. Layout places the track, and the gradient shader is rebuilt lazily
 * whenever the track changes.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RelightColorSeekBar extends View {
    private Paint paint;
    private RectF trackRect;
    private Rect thumbRect;
    private Drawable thumb;
    private LinearGradient gradient;
    private int[] colors;
    private float progress;
    private int maxHeight;
    private boolean dragging;
    private boolean thumbResponsive;

    private ChangeListener changeListener;
    private OperationListener operationListener;

    /**
     * The positions in this array must match maxHeightAttr and thumbAttr.
     */
    static final int[] ATTRS = new int[]{
            android.R.attr.maxHeight, // 0
            android.R.attr.thumb // 1
    };

    static int maxHeightAttr = 0;
    static int thumbAttr = 1;

    public RelightColorSeekBar(Context context) {
        this(context, null);
    }

    public RelightColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
        // Integer.MAX_VALUE as the default means the track thickness is not capped.
        setMaxHeight(ta.getDimensionPixelSize(maxHeightAttr, Integer.MAX_VALUE));
        setThumb(ta.getDrawable(thumbAttr));
        ta.recycle();

        paint = new Paint();
        trackRect = new RectF();
        thumbRect = new Rect();
        // Eight stops give seven segments, each 1/7 of the progress range.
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
     * An exact match with a stop returns that stop's position. Otherwise it takes the first
     * segment whose red, green and blue ranges each contain the sample and interpolates using the
     * red channel alone. A sample in segment 2 with red halfway between its stops gives 2/7 +
     * 0.5/7 ≈ 0.357. It returns 0 when nothing matches, and applyColor reads that as not found.
     */
    private float findProgressOfColor(int color) {
        float step = (float) 1 / (colors.length - 1);
        float sampleR = (float) Color.red(color) / 255;
        float sampleG = (float) Color.green(color) / 255;
        float sampleB = (float) Color.blue(color) / 255;
        for (int i = 0; i < colors.length - 1; i++) {
            float r1 = (float) Color.red(colors[i]) / 255;
            float g1 = (float) Color.green(colors[i]) / 255;
            float b1 = (float) Color.blue(colors[i]) / 255;

            float r2 = (float) Color.red(colors[i + 1]) / 255;
            float g2 = (float) Color.green(colors[i + 1]) / 255;
            float b2 = (float) Color.blue(colors[i + 1]) / 255;

            if (sampleR == r1 && sampleG == g1 && sampleB == b1) {
                return Math.min(step * i, 1f);
            }

            if (sampleR == r2 && sampleG == g2 && sampleB == b2) {
                return Math.min(step * (i + 1), 1f);
            }

            if (sampleR < Math.min(r1, r2) || sampleR > Math.max(r1, r2)) {
                continue;
            }

            if (sampleG < Math.min(g1, g2) || sampleG > Math.max(g1, g2)) {
                continue;
            }

            if (sampleB < Math.min(b1, b2) || sampleB > Math.max(b1, b2)) {
                continue;
            }

            float p = step * i + (step * (i + 1) - step * i) * ((sampleR - r1) / (r2 - r1));
            return p;
        }
        return 0f;
    }

    /**
     * Near-white maps to 0. Any other hue is reversed and spread over [1/7, 1]: hue 0 gives 1, and
     * hue 180 gives 1/7 + 0.5 × 6/7 = 4/7.
     */
    private float hueToProgress(int color) {
        if (isNearWhite(color)) {
            return 0f;
        }
        float step = (float) 1 / (colors.length - 1);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float h = Math.max(Math.min(hsv[0] / 360, 1), 0);
        h = 1 - h;
        return step * 1 + h * (1 - step);
    }

    private boolean isOnThumb(float x, float y) {
        return getThumbRect().contains((int) x, (int) y);
    }

    /**
     * A color counts as near white only when all three channels are at least 250.
     */
    private boolean isNearWhite(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return r >= 250 && g >= 250 && b >= 250;
    }

    /**
     * c0 is the segment index, and progress 1 gives c0 = 7, which returns the last stop. For 0.5,
     * c0 = 3, the segment runs from 3/7 to 4/7 and ratio = 0.5, so each channel is the midpoint of
     * stops 3 and 4, truncated to an int.
     */
    private int progressToColor(float progress) {
        int c0 = (int) (progress * (colors.length - 1));
        if (c0 >= colors.length - 1) {
            return colors[colors.length - 1];
        }

        float minP = (float) 1 / (colors.length - 1);
        float minPStart = minP * c0;
        float minPEnd = minP * (c0 + 1);

        float ratio = (progress - minPStart) / (minPEnd - minPStart);
        int[] c0RGB = new int[]{Color.red(colors[c0]), Color.green(colors[c0]), Color.blue(colors[c0])};
        int[] c1RGB = new int[]{Color.red(colors[c0 + 1]), Color.green(colors[c0 + 1]), Color.blue(colors[c0 + 1])};
        int[] cRGB = new int[]{
                ((int) (c0RGB[0] + (c1RGB[0] - c0RGB[0]) * ratio)),
                ((int) (c0RGB[1] + (c1RGB[1] - c0RGB[1]) * ratio)),
                ((int) (c0RGB[2] + (c1RGB[2] - c0RGB[2]) * ratio))
        };
        return Color.rgb(cRGB[0], cRGB[1], cRGB[2]);
    }

    /**
     * Centres the thumb's intrinsic size horizontally at the progress point on the track and
     * vertically on the track's centre. It reuses the thumbRect field and assumes a thumb is set.
     */
    private Rect getThumbRect() {
        int left = (int) (trackRect.width() * progress + trackRect.left);
        left = (int) (left - thumb.getIntrinsicWidth() / 2f);
        int top = (int) (trackRect.centerY() - thumb.getIntrinsicHeight() / 2f);

        int right = left + thumb.getIntrinsicWidth();
        int bottom = top + thumb.getIntrinsicHeight();

        thumbRect.set(left, top, right, bottom);
        return thumbRect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The flag is read before the event is handled, so the parent is told not to intercept
        // from the event after ACTION_DOWN onwards, until the next gesture after release.
        getParent().requestDisallowInterceptTouchEvent(dragging);
        return super.dispatchTouchEvent(event);
    }

    public void applyColor(int color, boolean notify) {
        float progress = 0;
        if (isNearWhite(color)) {
            progress = 0;
        } else {
            float pOfC = findProgressOfColor(color);
            if (pOfC == 0f) {
                pOfC = hueToProgress(color);
            }
            progress = pOfC;
        }
        setProgress(progress, notify);
    }

    /**
     * Clamps to [0, 1]. Programmatic changes are reported with fromUser false, and only when
     * notify is set.
     */
    public void setProgress(float progress, boolean notify) {
        this.progress = Math.min(Math.max(progress, 0), 1);
        invalidate();
        if (changeListener != null && notify) {
            changeListener.onColorChanged(this, progressToColor(this.progress), false);
        }
    }

    public int getColor() {
        return progressToColor(progress);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient runs horizontally across the current track. onLayout nulls it when the
        // track moves, so it is rebuilt here.
        if (gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }

        // A corner radius of half the track height gives rounded ends.
        float r = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, r, r, paint);

        if (thumb != null) {
            thumb.setBounds(getThumbRect());
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The track is inset by half the thumb width on each side so the thumb's centre can reach
        // both ends without being clipped.
        int halfThumbWidth = thumb != null ? thumb.getIntrinsicWidth() / 2 : 0;

        int rectLeft = getPaddingLeft() + halfThumbWidth;
        int rectTop = getPaddingTop();
        int rectRight = getWidth() - getPaddingRight() - halfThumbWidth;
        int rectBottom = getHeight() - getPaddingBottom();
        int height = rectBottom - rectTop;
        // maxHeight caps the track thickness and keeps it centred. For example, a 40 px content
        // height with maxHeight 10 gives a 15 px margin top and bottom.
        if (maxHeight < height) {
            int margin = (height - maxHeight) / 2;
            rectTop += margin;
            rectBottom -= margin;
        }

        // Rebuilding only on a real change avoids allocating a new shader on every layout pass.
        if (trackRect.left != rectLeft || trackRect.top != rectTop || trackRect.right != rectRight || trackRect.bottom != rectBottom) {
            trackRect.set(rectLeft, rectTop, rectRight, rectBottom);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still consumes the events, but nothing changes.
        if (!isEnabled()) {
            return true;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Returning false refuses the whole gesture when thumb-only mode is on and the press
            // misses the thumb.
            if (thumbResponsive && !isOnThumb(event.getX(), event.getY())) {
                return false;
            }
            dragging = true;
            if (operationListener != null) {
                operationListener.onStartTouch(this, progressToColor(progress));
            }
        }

        // Every event, including down and up, moves the progress to the finger's x. This is
        // skipped while the track has no width, before layout, because the width is the divisor.
        if (trackRect.width() > 0) {
            float progress = Math.min(Math.max((event.getX() - trackRect.left) / trackRect.width(), 0), 1);
            this.progress = progress;
            invalidate();

            if (changeListener != null) {
                changeListener.onColorChanged(this, progressToColor(progress), true);
            }
        }

        // A cancel ends the drag just like a lift, so the parent may intercept again and the stop
        // callback still fires.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (operationListener != null) {
                operationListener.onStopTouch(this, progressToColor(progress));
            }
        }

        return true;
    }

    public void setColor(int color) {
        applyColor(color, true);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setOnOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    /**
     * When true, a drag must start on the thumb; otherwise a press anywhere jumps the progress to
     * that point.
     */
    public void setThumbResponse(boolean thumbResponsive) {
        this.thumbResponsive = thumbResponsive;
    }

    public interface ChangeListener {
        void onColorChanged(RelightColorSeekBar seekBar, int color, boolean fromUser);
    }

    public interface OperationListener {
        void onStartTouch(RelightColorSeekBar seekBar, int color);

        void onStopTouch(RelightColorSeekBar seekBar, int color);
    }
}
