/*
 * Horizontal color slider: a rounded track filled with a seven-stop left-to-right gradient, plus
 * an optional thumb drawable placed by a progress fraction in [0, 1]. onLayout computes the track
 * rectangle and clears the cached gradient, onDraw rebuilds the gradient on demand and positions
 * the thumb, and onTouchEvent turns the finger's x into progress. A color is derived from progress
 * by linear RGB interpolation between neighbouring stops. setColor runs the reverse mapping, first
 * by searching the stops in RGB, then by hue. The listener receives the interpolated color on each
 * change.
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

public class RelightColorSeekBar2 extends View {

    /**
     * Touch gestures report fromUser true from onTouchEvent, while setProgress reports false; each
     * callback gets the color interpolated at the current progress.
     */
    public interface OnSeekBarChangedListener {

        void onProgressChanged(RelightColorSeekBar2 seekBar, int color, boolean fromUser);

        void onStopTrackingTouch(RelightColorSeekBar2 seekBar, int color);

        void onStartTrackingTouch(RelightColorSeekBar2 seekBar, int color);
    }

    public static final int DEFAULT_COLOR = Color.parseColor("#E33030");

    /**
     * Positions within STYLEABLE_ATTRS; they must follow the array's order.
     */
    static int ATTR_MAX_HEIGHT_INDEX = 0;
    static int ATTR_THUMB_INDEX = 1;

    final static int[] STYLEABLE_ATTRS = new int[]{
            android.R.attr.maxHeight,
            android.R.attr.thumb
    };

    private Paint paint;
    private RectF trackRect;
    private LinearGradient gradient;
    private Drawable thumb;
    private RectF thumbRect = new RectF();
    private int maxHeight;
    private OnSeekBarChangedListener listener;

    /**
     * Fraction along the track, kept within [0, 1] by setProgress and onTouchEvent.
     */
    private float progress;
    /**
     * Gradient stops, evenly spaced; the first and last are both reds, so the gradient starts and
     * ends near the same hue.
     */
    int[] colors;

    public RelightColorSeekBar2(Context context) {
        this(context, null);
    }

    public RelightColorSeekBar2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, STYLEABLE_ATTRS);
        // With no maxHeight attribute, the default Integer.MAX_VALUE leaves the track height
        // unclamped in onLayout.
        setMaxHeight(typedArray.getDimensionPixelSize(ATTR_MAX_HEIGHT_INDEX, Integer.MAX_VALUE));
        setThumb(typedArray.getDrawable(ATTR_THUMB_INDEX));
        typedArray.recycle();
        paint = new Paint();
        trackRect = new RectF();

        colors = new int[7];
        colors[0] = Color.parseColor("#E33030");
        colors[1] = Color.parseColor("#B020B0");
        colors[2] = Color.parseColor("#2121BE");
        colors[3] = Color.parseColor("#15CCCC");
        colors[4] = Color.parseColor("#19C619");
        colors[5] = Color.parseColor("#D9D919");
        colors[6] = Color.parseColor("#E32E2E");
    }

    //颜色转换为进度值（0-1）
    private float getProgressFromHue(int color) {
        // Result lies in [0, 1] with hue reversed, following the hues of the stops: hue 0 gives 1,
        // hue 180 gives 0.5, hue 360 gives 0.
        if (isNearWhite(color)) {
            return 0f;
        }
        float hueStep = 1f / (colors.length - 1);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float offsetProgress = Math.max(Math.min(hsv[0] / 360f, 1f), 0f);
        return 1f - offsetProgress;
    }

    /**
     * Walks the six segments and returns i/6 when the color exactly matches a stop. Otherwise it
     * takes the first segment whose RGB box contains the color and places it by the red component
     * alone. Example: colors[2] matches at i=1 as the end stop, giving 2/6 ≈ 0.333. A result of 0
     * covers both a match of colors[0] and no segment found, and setColor treats it as the latter.
     */
    private float findProgressForColor(int targetColor) {
        float segmentSize = 1f / (colors.length - 1); // 每个渐变段占的比例
        float r1, g1, b1, r2, g2, b2, rt, gt, bt;

        // 将 targetColor 转换为归一化的 RGB 分量
        rt = Color.red(targetColor) / 255f;
        gt = Color.green(targetColor) / 255f;
        bt = Color.blue(targetColor) / 255f;

        for (int i = 0; i < colors.length - 1; i++) {
            // 获取当前段的颜色
            r1 = Color.red(colors[i]) / 255f;
            g1 = Color.green(colors[i]) / 255f;
            b1 = Color.blue(colors[i]) / 255f;
            r2 = Color.red(colors[i + 1]) / 255f;
            g2 = Color.green(colors[i + 1]) / 255f;
            b2 = Color.blue(colors[i + 1]) / 255f;

            // 检查 targetColor 是否是完全匹配的颜色之一
            if ((rt == r1 && gt == g1 && bt == b1)) {
                return Math.min(i * segmentSize, 1f); // 精确匹配起点颜色
            } else if ((rt == r2 && gt == g2 && bt == b2)) {
                return Math.min((i + 1) * segmentSize, 1f); // 精确匹配终点颜色
            }

            // 检查 targetColor 的 RGB 分量是否在当前段的颜色范围内
            if (rt < Math.min(r1, r2) || rt > Math.max(r1, r2) ||
                    gt < Math.min(g1, g2) || gt > Math.max(g1, g2) ||
                    bt < Math.min(b1, b2) || bt > Math.max(b1, b2)) {
                continue; // 不在范围内，跳过这个段
            }

            // targetColor 在当前段的颜色范围内，按红色分量计算比例
            float t = (rt - r1) / (r2 - r1);

            // The bracketed difference equals segmentSize, so this is (i + t) / 6.
            return i * segmentSize + (segmentSize * (i + 1) - segmentSize * i) * t; // 返回对应的位置百分比
        }

        return 0; // 如果未找到匹配项
    }


    private boolean isTouchOnThumb(float x, float y) {
        if (thumbRect == null) {
            return false;
        }
        // Uses thumbRect from the latest onDraw, which sets it only when a thumb drawable exists;
        // before that the rect is all zeros.
        int thumbCenterX = (int) (thumbRect.left + thumbRect.width() * progress);
        int thumbRadius = ScreenUtils.dpToPx(21f);
        // Only x is compared: the hit zone is 21 dp wide, centered on the thumb, at any y.
        return x >= thumbCenterX - thumbRadius / 2f && x <= thumbCenterX + thumbRadius / 2f;
    }

    private boolean isNearWhite(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Each channel must be at least 250 of 255 to count as near white.
        int threshold = 250;
        return red >= threshold && green >= threshold && blue >= threshold;
    }

    /**
     * Example with seven stops: progress 0.25 gives index (int)1.5 = 1, start 1/6, end 2/6 and
     * fraction 0.5, which is the midpoint of colors[1] and colors[2]. Progress 1 gives index 6 and
     * returns the last stop directly.
     */
    private int getColorForProgress(float progress) {
        int index = (int) (progress * (colors.length - 1));
        if (index >= colors.length - 1) {
            return colors[colors.length - 1];
        }

        float start = 1f / (colors.length - 1) * index;
        float end = 1f / (colors.length - 1) * (index + 1);
        float fraction = (progress - start) / (end - start);

        int[] fromColor = new int[3];
        int[] toColor = new int[3];
        fromColor[0] = Color.red(colors[index]);
        fromColor[1] = Color.green(colors[index]);
        fromColor[2] = Color.blue(colors[index]);
        toColor[0] = Color.red(colors[index + 1]);
        toColor[1] = Color.green(colors[index + 1]);
        toColor[2] = Color.blue(colors[index + 1]);

        int[] newColor = new int[3];
        // The int cast truncates, so channel values between whole numbers round down.
        newColor[0] = (int) (fromColor[0] + (toColor[0] - fromColor[0]) * fraction);
        newColor[1] = (int) (fromColor[1] + (toColor[1] - fromColor[1]) * fraction);
        newColor[2] = (int) (fromColor[2] + (toColor[2] - fromColor[2]) * fraction);

        return Color.rgb(newColor[0], newColor[1], newColor[2]);
    }

    // end private methods

    // begin public methods

    public void setAdjusted(boolean isAdjusted) {

    }

    public int getColor() {
        return getColorForProgress(progress);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Near white maps to the left end. Otherwise the RGB search runs first, and when it yields 0
     * the hue mapping decides.
     */
    public void setColor(int color) {
        float progress;
        if (isNearWhite(color)) {
            progress = 0f;
        } else {
            progress = findProgressForColor(color);
            if (progress == 0f) {
                progress = getProgressFromHue(color);
            }
        }
        // setProgress clamps, redraws and notifies with fromUser false.
        setProgress(progress);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        this.progress = Math.min(Math.max(progress, 0f), 1f);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getColorForProgress(this.progress), false);
        }
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    // end public methods

    // begin overrides View
    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is built from trackRect coordinates, so onLayout clears it whenever the rect
        // changes; null positions spread the stops evenly.
        if (gradient == null) {
            gradient = new LinearGradient(trackRect.left, trackRect.top, trackRect.right, trackRect.top, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        float radius = trackRect.height() / 2;
        canvas.drawRoundRect(trackRect, radius, radius, paint);

        Log.d("HSVSeekBar", "onDraw: " + progress);
        if (thumb != null) {
            Log.d("HSVSeekBar", "onDraw: thumb");
            int w = ScreenUtils.dpToPx(21f);
            int h = ScreenUtils.dpToPx(21f);
            thumbRect.set(trackRect.left, trackRect.top, trackRect.right, trackRect.bottom);
            // The thumb travels on the track inset by half the thumb width minus 2 dp on each
            // side, so at progress 0 and 1 the 21 dp thumb overhangs the track ends by 2 dp.
            thumbRect.left += w / 2f - ScreenUtils.dpToPx(2f);
            thumbRect.right -= w / 2f - ScreenUtils.dpToPx(2f);
            int left = (int) ((int) (thumbRect.left + thumbRect.width() * progress) - w / 2f);
            int top = (int) (thumbRect.centerY() - h / 2f);
            thumb.setBounds(left, top, left + w, top + h);
            thumb.draw(canvas);
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The track is inset by half the thumb's intrinsic width on each side, while the drawn
        // thumb uses a fixed 21 dp size instead.
        int thumbWidth = thumb != null ? thumb.getIntrinsicWidth() / 2 : 0;
        left = getPaddingLeft() + thumbWidth;
        top = getPaddingTop();
        right = getWidth() - getPaddingRight() - thumbWidth;
        bottom = getHeight() - getPaddingBottom();

        int height = bottom - top;
        // Example: a content height of 60 px with maxHeight 20 px trims 20 px from both top and
        // bottom, centering a 20 px track.
        if (maxHeight < height) {
            int newTop = top + (height - maxHeight) / 2;
            int newBottom = bottom - (height - maxHeight) / 2;
            top = newTop;
            bottom = newBottom;
        }

        // Clearing gradient only on a real change keeps onDraw from rebuilding the shader after
        // every layout pass.
        if (trackRect.left != left
                || trackRect.top != top
                || trackRect.right != right
                || trackRect.bottom != bottom
        ) {
            trackRect.set(left, top, right, bottom);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!isTouchOnThumb(event.getX(), event.getY())) {
                // Returning false on ACTION_DOWN means the view gets no further events of this
                // gesture, so a drag has to start on the thumb.
                return false;
            }
            // Asks the grandparent not to intercept, so an enclosing scrolling container does not
            // take over the drag.
            if (getParent().getParent().getParent() != null) {
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (listener != null) {
                listener.onStartTrackingTouch(this, getColorForProgress(progress));
            }
        }
        if (trackRect.width() > 0) {
            // Progress follows the finger across the full trackRect, not the inset thumb path; for
            // example, x at trackRect.left plus half the width gives 0.5. ACTION_DOWN also moves
            // progress to the touch point.
            progress = Math.min(Math.max((event.getX() - trackRect.left) / trackRect.width(), 0f), 1f);
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, getColorForProgress(progress), true);
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onStopTrackingTouch(this, getColorForProgress(progress));
            }
        }
        return true;
    }

}
