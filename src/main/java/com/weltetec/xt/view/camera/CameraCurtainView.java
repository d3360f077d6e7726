/*
 * Fills itself white and animates a light gray band that moves and resizes vertically from one
 * rectangle to another. The rectangles and duration can be stored ahead with setAnimationArgs and
 * run later through startCurtainIfReady, or passed straight to startCurtain. Either way,
 * animateCurtain replaces any running animator. Each frame interpolates the band's vertical center
 * and height, while its left and right edges stay at fromRect's, and the end consumer runs when
 * the animator ends.
 */
package com.weltetec.xt.view.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.util.Consumer;

public class CameraCurtainView extends View {

    public final Rect curtainRect = new Rect();
    public Paint paint;
    public long duration;
    public Rect fromRect;
    public Rect toRect;
    public ValueAnimator animator;

    public CameraCurtainView(Context context) {
        super(context);

        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#EDEDED"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setAnimationArgs(Rect fromRect, Rect toRect, long duration) {
        this.fromRect = fromRect;
        this.toRect = toRect;
        // Negative durations are stored as 0.
        this.duration = Math.max(0, duration);
    }

    public final void animateCurtain(long duration, Consumer<Object> endConsumer) {
        cancelAnimator();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.addUpdateListener(this::applyAnimation);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are stripped once the run ends, so the finished animator keeps no
                // references to this view or the consumer.
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                if (endConsumer != null) {
                    endConsumer.accept(null);
                }
            }
        });
        animator.start();
    }

    public void startCurtain(Rect fromRect, Rect toRect, long duration, Consumer<Object> endConsumer) {
        this.fromRect = fromRect;
        this.toRect = toRect;
        // Emptied so only the white background shows until the first update places the band.
        curtainRect.setEmpty();
        animateCurtain(duration, endConsumer);
    }

    public void startCurtainIfReady(Consumer<Object> endConsumer) {
        if (this.fromRect != null && this.toRect != null) {
            startCurtain(fromRect, toRect, duration, endConsumer);
        } else {
            // Without both rectangles the animation is skipped and the consumer is called at once,
            // so the caller's continuation runs either way.
            endConsumer.accept(null);
        }
    }

    public final void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 绘制白色底色
        canvas.drawColor(0xffffffff);

        canvas.drawRect(curtainRect, paint);
    }

    private void applyAnimation(ValueAnimator animation) {
        float progress = (float) animation.getAnimatedValue();

        // Example: from centerY 100 and height 200 to centerY 500 and height 400, progress 0.5
        // gives center 300 and height 300, so the band spans 150 to 450.
        int curCenterY = (int) (fromRect.centerY() + (toRect.centerY() - fromRect.centerY()) * progress);
        int curH = (int) (fromRect.height() + (toRect.height() - fromRect.height()) * progress);

        // The horizontal edges stay fixed at the start rectangle's.
        curtainRect.left = fromRect.left;
        curtainRect.right = fromRect.right;

        curtainRect.top = (int) (curCenterY - curH * 0.5f);
        curtainRect.bottom = curtainRect.top + curH;

        invalidate();
    }

}
