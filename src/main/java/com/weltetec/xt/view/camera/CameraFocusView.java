/*
 * Draws a tap-to-focus marker: a white ring around the focus point and, beside it, a sun icon on a
 * vertical track that shows a progress value from 0 to 1. focusAt shows the marker at a point, and
 * seekBy moves the progress with vertical drags. scheduleHide hides the marker one second later
 * unless another focusAt, seekBy or scheduleHide call comes first. touchToken enforces that
 * ordering. The getters report the point and radius as fractions of the view's size.
 */
package com.weltetec.xt.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.math.MathUtils;

import com.cherisher.face.beauty.editor.R;

public class CameraFocusView extends View {

    public final PointF focusPoint = new PointF();
    public boolean focusVisible;

    public Paint paint;

    // 外圈的宽度
    public float strokeWidth;
    // 外圈半径
    public float focusRadius;

    // 控制进度的太阳icon
    public Drawable sunDrawable;
    /**
     * Starts at the midpoint, so the sun sits level with the focus point.
     */
    public float seekBarProgress = 0.5f;

    public float iconOffset;
    public float thinStrokeWidth;
    public float trackLength;

    public boolean attached;

    // 用于让过期的延迟隐藏任务失效
    public int touchToken;

    public CameraFocusView(Context context) {
        super(context);

        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        strokeWidth = dpToPx(2);
        focusRadius = dpToPx(35);
        iconOffset = dpToPx(14);
        thinStrokeWidth = dpToPx(2);
        // The track is four times the ring radius, for example 140 dp with a 35 dp radius, and is
        // centered vertically on the focus point.
        trackLength = focusRadius * 4;

        sunDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.cam_focus_btn_sun);
    }

    public boolean isFocusVisible() {
        return focusVisible;
    }

    public PointF getFocusPoint() {
        // Normalized by the view size; (540, 960) in a 1080×1920 view gives (0.5, 0.5).
        return new PointF(focusPoint.x / getWidth(), focusPoint.y / getHeight());
    }

    public float getSeekBarProgress() {
        return seekBarProgress;
    }

    public float getFocusRadiusRatio() {
        return focusRadius / getWidth();
    }

    public void seekBy(float deltaY) {
        // Drags are ignored while the marker is hidden.
        if (!focusVisible) {
            return;
        }

        // Bumping the token cancels any pending hide.
        ++touchToken;
        // The change is the drag length over the track length: a 14 dp drag on a 140 dp track
        // moves progress by 0.1.
        float deltaValue = deltaY / trackLength;
        seekBarProgress += deltaValue;
        // Values within 0.008 of the middle snap to 0.5 before clamping; for example, 0.505
        // becomes 0.5.
        if (Math.abs(seekBarProgress - 0.5f) < 0.008f) {
            seekBarProgress = 0.5f;
        }
        seekBarProgress = MathUtils.clamp(seekBarProgress, 0f, 1f);

        invalidate();
    }

    public void focusAt(float focusX, float focusY) {
        ++touchToken;
        focusPoint.set(focusX, focusY);
        focusVisible = true;
        invalidate();
    }

    public void scheduleHide() {
        // Captures the new token, so any later focusAt, seekBy or scheduleHide call turns this
        // hide into a no-op.
        final int token = ++touchToken;
        postDelayed(() -> {
            hideIfCurrent(token);
        }, 1000);
    }

    private void hideIfCurrent(int token) {
        // The attached check keeps a hide posted before detaching from changing state afterwards.
        if (attached && token == touchToken) {
            focusVisible = false;
            invalidate();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!focusVisible) {
            return;
        }

        paint.setStrokeWidth(strokeWidth);

        // 对焦框
        canvas.drawCircle(focusPoint.x, focusPoint.y, focusRadius, paint);

        float sunRadius = sunDrawable.getIntrinsicWidth() * 0.5f;
        float left = focusPoint.y;
        float sunCenterX = focusPoint.x + focusRadius + iconOffset + sunRadius;
        // The icon sits right of the ring and flips to the left when its right edge would pass the
        // view's width.
        if (sunCenterX + sunRadius > getWidth()) {
            sunCenterX = focusPoint.x - focusRadius - iconOffset - sunRadius;
        }
        float sunBottom = focusPoint.y + trackLength * 0.5f;
        // Progress 0 puts the icon's center at the track bottom and progress 1 at the track top.
        // At 0.5 it is level with the focus point.
        float sunCenterY = sunBottom - trackLength * seekBarProgress;
        // The bounds are the icon's intrinsic size, centered on (sunCenterX, sunCenterY).
        sunDrawable.setBounds((int) (sunCenterX - sunRadius), (int) (sunCenterY - sunDrawable.getIntrinsicHeight() * 0.5f),
                (int) (sunCenterX - sunRadius + sunDrawable.getIntrinsicWidth()), (int) (sunCenterY - sunDrawable.getIntrinsicHeight() * 0.5f + sunDrawable.getIntrinsicHeight()));

        // 太阳图标
        sunDrawable.draw(canvas);
        float sunTop = sunCenterY - sunDrawable.getIntrinsicHeight() * 0.5f;
        float sunMiddle = sunTop + sunDrawable.getIntrinsicHeight();

        // 上半部分竖线
        float topLineStart = left - trackLength * 0.5f;
        float topLineTop = topLineStart;
        // Leaves a 1 dp gap above the icon, and the line is drawn only when there is room.
        float topLineEnd = sunTop - dpToPx(1);
        paint.setStrokeWidth(thinStrokeWidth);
        if (topLineTop < topLineEnd) {
            canvas.drawLine(sunCenterX, topLineTop, sunCenterX, topLineEnd, paint);
        }

        // 下半部分竖线
        float bottomLineTop = sunMiddle + dpToPx(1);
        float bottomLineStart = bottomLineTop;
        float bottomLineEnd = sunBottom;
        paint.setStrokeWidth(thinStrokeWidth);
        if (bottomLineStart < bottomLineEnd) {
            canvas.drawLine(sunCenterX, bottomLineStart, sunCenterX, bottomLineEnd, paint);
        }
    }

    public final int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 35 dp at density 2.75 gives 96.25, plus 0.5, truncated to
        // 96.
        return (int) (dp * scale + 0.5f);
    }
}
