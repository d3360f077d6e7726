/*
 * Shows a badge that, for non-pro users, slides its container in and collapses the text label
 * after a delay, and stays hidden or icon-only otherwise. animationToken is a generation counter:
 * showing, hiding and detaching bump it, and delayed callbacks and running animators compare their
 * captured token to it and bail out once superseded. Clicks on the text or icon are re-raised as
 * clicks on this view, while onTouchEvent returns false for touches on the view itself.
 */
package com.weltetec.xt.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

import app.util.ScreenUtils;
import app.util.ViewAnimations;

public class ProView extends RelativeLayout {

    public RelativeLayout container;
    public TextView textView;
    public ImageView iconView;

    /**
     * The label's full width, with -1 meaning not measured yet; captured on the first collapse and
     * reused by every later one.
     */
    public int savedTextWidth = -1;

    public ProView(Context context) {
        this(context, null);
    }

    public ProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_pro, this);

        container = findViewById(R.id.rl_container);
        textView = findViewById(R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);

        textView.setOnClickListener(this::onTextClick);
        iconView.setOnClickListener(this::onIconClick);
    }

    private void onIconClick(View view) {
        performClick();
    }

    private void onTextClick(View view) {
        performClick();
    }

    @Override
    public void onDetachedFromWindow() {
        // Bumping the token cancels any pending collapse and makes a running width animation
        // restore the label and stop.
        animationToken++;
        textView.clearAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * For pro users the label is hidden and the container's animation is cleared; otherwise the
     * slide-in and collapse run.
     */
    public void setTextShown(boolean isPro) {
        setVisibility(VISIBLE);
        if (isPro) {
            textView.setVisibility(GONE);
            container.clearAnimation();
        } else {
            showText();
        }
    }

    public final void showText() {
        textView.setVisibility(VISIBLE);
        container.clearAnimation();
        // Slides the container in from 400dp to the right over 400 ms, then queues the collapse.
        ViewAnimations.slideHorizontally(container, ScreenUtils.dpToPx(400.0f), 0.0f, 400);
        scheduleCollapse();
    }

    public int animationToken;

    public final void scheduleCollapse() {
        // Each call takes a new token, so only the most recent scheduling can start a collapse two
        // seconds later.
        int token = ++animationToken;
        postDelayed(() -> startCollapse(token), 2000L);
    }

    public void hide() {
        animationToken++;
        container.clearAnimation();
        setVisibility(INVISIBLE);
    }

    private void startCollapse(int token) {
        if (token != animationToken) {
            return;
        }
        // The width is read only while the label is fully laid out; later collapses reuse it
        // because the label is reset to that width at the end.
        if (savedTextWidth == -1) {
            savedTextWidth = textView.getWidth();
        }
        container.clearAnimation();
        textView.setVisibility(VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(savedTextWidth, 0);
        animator.setDuration(400);
        animator.addUpdateListener(animation -> {
            onWidthAnimate(token, animation);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the collapse, the layout width and alpha are restored and the label is set
                // GONE, so the next showText starts from the full width.
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                if (token != animationToken) {
                    return;
                }
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                layoutParams.width = savedTextWidth;
                textView.setLayoutParams(layoutParams);
                textView.setAlpha(1f);
                textView.setVisibility(GONE);
            }
        });
        animator.start();
    }

    private void onWidthAnimate(int token, ValueAnimator animator) {
        int width = (int) animator.getAnimatedValue();
        // A stale animation puts the full width and alpha back and stops instead of shrinking.
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        if (token != animationToken) {
            layoutParams.width = savedTextWidth;
            textView.setLayoutParams(layoutParams);
            textView.setAlpha(1f);
            animator.cancel();
            return;
        }
        layoutParams.width = width;
        textView.setLayoutParams(layoutParams);
        // Alpha follows the remaining width fraction only below 0.4. For example, at a saved width
        // of 100, a width of 30 gives alpha 0.3, while above 40 the alpha stays where it was.
        float percent = ((int) animator.getAnimatedValue()) * 1.0f / savedTextWidth;
        if (percent < 0.4) {
            textView.setAlpha(percent);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

}
