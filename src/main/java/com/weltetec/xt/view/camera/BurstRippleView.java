/*
 * Animates a filled circle that grows from the center to the view's inscribed radius while fading
 * from opaque to clear, repeating until stopped. startRipple drives progress from 0 to 1 with a
 * ValueAnimator whose updates store the value and redraw. stopRipple, also run on detach, cancels
 * and drops the animator, so the next start builds a new one.
 */
package com.weltetec.xt.view.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 向外扩散并淡出的波纹动画
 */
public class BurstRippleView extends View {
    public Paint fillPaint;
    public final int rippleColor = Color.parseColor("#FF99E1");
    public ValueAnimator animator;

    public float progress;

    public BurstRippleView(Context context) {
        this(context, null);
    }

    public BurstRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public final void initPaint() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
    }

    public void startRipple(long duration) {
        // A running animation is cancelled before the existing animator is reused with the new
        // duration.
        if (animator != null) {
            animator.cancel();
        }
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 1);
            // Each repeat restarts from 0, so the ripple bursts again from the center.
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.setDuration(duration);
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        stopRipple();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 圆圈中心点
        int cx = (int) (getWidth() / 2f);
        int cy = (int) (getHeight() / 2f);

        // Half the shorter side keeps the full circle inside the view; a 200×300 view gives a 100
        // px maximum radius.
        float rippleRadius = 0.5f * Math.min(getWidth(), getHeight());
        float fraction = progress;
        fillPaint.setColor(rippleColor);
        // Alpha falls linearly with growth: at progress 0.25 the example circle has radius 25 px
        // and alpha 191.
        fillPaint.setAlpha((int) (255 * (1 - fraction)));
        canvas.drawCircle(cx, cy, rippleRadius * fraction, fillPaint);
    }

    private void updateProgress(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();

        invalidate();
    }
}
