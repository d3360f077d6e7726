/*
 * Shows one large, white countdown value centred in a 150 dp square. Each value passed to setText
 * replaces the text and restarts a 500 ms fade-and-grow animation. Any running animation is
 * cleared first, and cleared again when the view is detached.
 */
package com.weltetec.xt.view.camera;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.ScreenUtils;

public class CameraTimerView extends FrameLayout {

    public TextView timerText;

    public CameraTimerView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public final void initViews() {
        timerText = new TextView(getContext());
        // The size is in sp, the unit TextView.setTextSize uses by default.
        timerText.setTextSize(100);
        timerText.setTextColor(0xffffffff);
        timerText.setGravity(Gravity.CENTER);
        LayoutParams layoutParams = new LayoutParams(ScreenUtils.dpToPx(150.0f), ScreenUtils.dpToPx(150.0f));
        layoutParams.gravity = Gravity.CENTER;
        addView(timerText, layoutParams);
    }


    public void setText(String num) {
        timerText.setText(num);

        // 倒计时 - 每秒动画
        playEntryAnimation();
    }

    /**
     * 倒计时 - 每秒动画
     */
    public final void playEntryAnimation() {
        // Clearing first means a new value restarts the animation instead of layering over a
        // half-finished one.
        timerText.clearAnimation();

        // 透明度 渐变动画
        AnimationSet animationSet = new AnimationSet(false);
        Animation alphaAnimation = new AlphaAnimation(0F, 1F);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setDuration(500);
        animationSet.addAnimation(alphaAnimation);

        // 缩放 动画
        final float centerX = ScreenUtils.dpToPx(150.0f) * 0.5f;
        // The pivot is half of the 150 dp box, so the text grows from its centre.
        final float centerY = ScreenUtils.dpToPx(150.0f) * 0.5f;
        // Scale runs from 0 to 1 on both axes, alongside the alpha animation.
        ScaleAnimation scaleAnim = new ScaleAnimation(0, 1f, 0, 1f, centerX, centerY);
        scaleAnim.setDuration(500);
        animationSet.addAnimation(scaleAnim);

        // 透明渐变动画，缩放动画
        timerText.startAnimation(animationSet);
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the running animation before the view leaves the window.
        timerText.clearAnimation();
        super.onDetachedFromWindow();
    }
}
