/*
 * Draws a thumb bitmap tinted entirely in one colour, which moves linearly between two fixed
 * colours as setSeekbarProgress is called. The bitmap is decoded on a background thread and the
 * view redraws on the main thread once it is ready. It is recycled on detach and decoded again on
 * re-attach, and onDraw draws nothing until a colour is set and a live bitmap exists.
 */
package com.weltetec.xt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ColorUtils;
import app.util.ThreadUtils;

public class PureColorThumbView extends View {

    public Bitmap thumbBitmap;
    public Rect srcRect;
    public Rect dstRect;
    public Paint paint;
    /**
     * -1 marks "no colour chosen yet", so onDraw draws nothing until setCircleColor runs.
     */
    public int circleColor = -1;

    public PorterDuffXfermode xfermode;

    public int[] defaultRgb = new int[3];
    public int[] activeRgb = new int[3];

    public int defaultColor = -9253633;
    public int activeColor = -25001;

    public Activity activity;

    public PureColorThumbView(Context context) {
        this(context, null);
    }

    public PureColorThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The constructor casts the context, so this view must be created with an Activity
        // context.
        activity = (Activity) context;
        initPaint();
    }

    /**
     * Skips the redraw when the background decode finishes after the activity is finishing or
     * destroyed.
     */
    private void invalidateIfAlive() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        invalidate();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        defaultRgb = toRgbArray(defaultColor);
        activeRgb = toRgbArray(activeColor);
        dstRect = new Rect();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        // 后台解码图片，完成后回到主线程重绘
        ThreadUtils.runBackground(() -> {
            // srcRect is assigned after the bitmap, and onDraw checks both, so a draw that runs
            // before decoding finishes simply returns.
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_tab_pbar_btn3);
            srcRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
            ThreadUtils.runOnMainThread(this::invalidateIfAlive);
        });
    }

    /**
     * Splits the red, green and blue bytes out of a packed colour, ignoring alpha; for example,
     * 0x123456 becomes {0x12, 0x34, 0x56}.
     */
    public final int[] toRgbArray(int color) {
        return new int[]{
                (color & 0xff0000) >> 16,
                (color & 0x00ff00) >> 8,
                (color & 0x0000ff),
        };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decodes again only when a previous detach left a recycled bitmap; the field is replaced
        // after srcRect so drawing never pairs the new rect with the recycled bitmap.
        if (thumbBitmap != null && thumbBitmap.isRecycled()) {
            ThreadUtils.runBackground(() -> {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_tab_pbar_btn3);
                srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                thumbBitmap = bitmap;
                ThreadUtils.runOnMainThread(this::invalidateIfAlive);
            });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BitmapUtil.recycleBitmap(thumbBitmap);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The destination rect always covers the whole view, so the bitmap is stretched to the
        // view bounds.
        dstRect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (circleColor == -1) {
            return;
        }
        if (thumbBitmap == null || thumbBitmap.isRecycled() || srcRect == null) {
            return;
        }

        // Draws the bitmap, then fills the view with the paint colour in SRC_IN mode, so the
        // colour replaces the bitmap's pixels only where the bitmap is drawn. The mode is cleared
        // afterwards so the next bitmap draw is unaffected.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        canvas.drawBitmap(thumbBitmap, srcRect, dstRect, paint);
        paint.setXfermode(xfermode);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setXfermode(null);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        paint.setColor(color);
        invalidate();
    }

    /**
     * Values outside 0 to 100 are ignored. Each channel is interpolated as default plus (active
     * minus default) times progress, then scaled into 0 to 1 for ColorUtils.floatsToColor;
     * progress 0 yields the default colour's channels.
     */
    public void setSeekbarProgress(float progress) {
        if (progress < 0 || progress > 100) {
            return;
        }
        float transitionR = defaultRgb[0] + (activeRgb[0] - defaultRgb[0]) * progress;
        float transitionG = defaultRgb[1] + (activeRgb[1] - defaultRgb[1]) * progress;
        float transitionB = defaultRgb[2] + (activeRgb[2] - defaultRgb[2]) * progress;
        float[] rgb = new float[3];
        rgb[0] = transitionR / 255;
        rgb[1] = transitionG / 255;
        rgb[2] = transitionB / 255;
        setCircleColor(ColorUtils.floatsToColor(rgb));
    }

}
