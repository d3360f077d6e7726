/*
 * Horizontal hue slider: a rounded bar painted with the full hue wheel and a thumb at progress, a
 * 0..1 fraction of the bar width. Layout computes the bar rectangle, insets it so the thumb can
 * reach both ends, caps its height at maxHeight, and drops the gradient so onDraw rebuilds it
 * lazily. Touches map x to progress and report to SeekBarChangeListener, bracketed by start and
 * end calls on SeekBarOperationListener.
 */
package com.weltetec.xt.view.palette;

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

public class PMHSVSeekBar extends View {
    public Paint fillPaint;
    public RectF bounds;
    public LinearGradient gradient;
    /**
     * One colour per whole degree from 0 to 360; the gradient spaces them evenly, so progress p
     * sits over a hue of about p × 360.
     */
    public int[] hueColors;

    public float progress;

    /**
     * Tallest bar height in px; it defaults to Integer.MAX_VALUE when the attribute is absent,
     * which disables the centring in onLayout.
     */
    public int maxHeight;
    public Drawable thumb;

    public SeekBarChangeListener changeListener;
    public SeekBarOperationListener operationListener;


    public PMHSVSeekBar(Context context) {
        this(context, null);
    }

    public PMHSVSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, seekBarAttrs);
        // Attribute indices follow the seekBarAttrs order: maxHeight at 0 and thumb at 1.
        setMaxHeight(typedArray.getDimensionPixelSize(maxHeightIndex, Integer.MAX_VALUE));
        setThumb(typedArray.getDrawable(thumbIndex));
        typedArray.recycle();

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);

        bounds = new RectF();

        hueColors = new int[361];

        for (int i = 0; i <= hueColors.length - 1; i++) {
            hueColors[i] = Color.HSVToColor(new float[]{i, 1, 1});
        }
    }

    public float getProgress() {
        return progress;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("HSVSeekBar", "onTouchEvent: " + event.getX());
        // Start is reported with the progress from before this touch moves it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (operationListener != null) {
                operationListener.onOperationStart(this, progress);
            }
        }

        // Zero-width bounds, as before layout, skip the update, but the start and end callbacks
        // still fire.
        if (bounds.width() > 0) {
            float progress = Math.min(Math.max((event.getX() - bounds.left) / bounds.width(), 0), 1);
            this.progress = progress;
            invalidate();
            if (changeListener != null) {
                changeListener.onProgressChanged(this, progress, true);
            }
        }

        // Only ACTION_UP calls onOperationEnd, with the progress just set; ACTION_CANCEL does not.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (operationListener != null) {
                operationListener.onOperationEnd(this, progress);
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (gradient == null) {
            // Null positions spread the 361 colours evenly from bounds.left to bounds.right, and
            // CLAMP repeats the end colours outside that range.
            gradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top, hueColors, null, Shader.TileMode.CLAMP);
            fillPaint.setShader(gradient);
        }
        float corner = ScreenUtils.dpToPx(20.0F) / 2f;
        canvas.drawRoundRect(bounds, corner, corner, fillPaint);
        Log.d("HSVSeekBar", "onDraw: " + progress);
        if (thumb != null) {
            // The thumb is drawn as a fixed 20 dp square centred on the bar at progress, whatever
            // its intrinsic size; a 300 px bar starting at x = 30 at progress 0.5 centres it at
            // 180.
            int x = (int) (bounds.left + bounds.width() * progress);
            int left = (int) (x - ScreenUtils.dpToPx(20.0F) / 2f);
            int top = (int) (bounds.centerY() - ScreenUtils.dpToPx(20.0F) / 2f);
            int right = left + ScreenUtils.dpToPx(20.0F);
            int bottom = top + ScreenUtils.dpToPx(20.0F);
            thumb.setBounds(left, top, right, bottom);
            thumb.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bar ends are inset by half the thumb's intrinsic width so the thumb centre can sit
        // on either end.
        int thumbOffset = thumb != null ? thumb.getIntrinsicWidth() / 2 : 0;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int boundsLeft = paddingLeft + thumbOffset;
        int boundsTop = paddingTop;
        int boundsRight = getWidth() - paddingRight - thumbOffset;
        int boundsBottom = getHeight() - paddingBottom;

        // 居中
        if (boundsBottom - boundsTop > maxHeight) {
            // Extra height is split evenly: 60 px available with maxHeight 20 moves top and bottom
            // in by 20 each, and an odd remainder leaves the bar one pixel taller.
            int offset = (boundsBottom - boundsTop - maxHeight) / 2;
            boundsTop += offset;
            boundsBottom -= offset;
        }

        // The gradient is dropped only when the rectangle actually changes.
        if (bounds.left != boundsLeft || bounds.top != boundsTop || bounds.right != boundsRight || bounds.bottom != boundsBottom) {
            bounds.set(boundsLeft, boundsTop, boundsRight, boundsBottom);
            gradient = null;
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setThumb(Drawable drawable) {
        this.thumb = drawable;
    }

    public void setProgress(float pValue) {
        // Clamps to 0..1 and reports fromUser false; no operation start or end is sent.
        this.progress = Math.min(Math.max(pValue, 0), 1);
        invalidate();
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, false);
        }
    }

    public void setOnChangeListener(SeekBarChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnOperationListener(SeekBarOperationListener listener) {
        this.operationListener = listener;
    }

    public interface SeekBarChangeListener {
        void onProgressChanged(PMHSVSeekBar seekBar, float progress, boolean fromUser);
    }

    public interface SeekBarOperationListener {
        void onOperationStart(PMHSVSeekBar seekBar, float progress);

        void onOperationEnd(PMHSVSeekBar seekBar, float progress);
    }

    public static final int[] seekBarAttrs = new int[]{android.R.attr.maxHeight, android.R.attr.thumb};
    public static int maxHeightIndex = 0;
    public static int thumbIndex = 1;
}
