/*
 * Ready-made view animations: a combined translation-and-scale tween, alpha fades, horizontal and
 * vertical slides, and a fly-to-target move that shrinks a view onto another. The property-based
 * ones drive a ValueAnimator and report completion through an optional Consumer. The fade and
 * slide helpers use legacy view Animations and cancel any running one first.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;

import org.opencv.core.Rect;

public class ViewAnimations {

    /**
     * range and scaleRange each hold a start and an end value, and both are interpolated linearly
     * over 400 ms; for example, range {0, 200} at fraction 0.5 puts translationY at 100.
     */
    public static void animateYAndScale(View view, float[] range, float[] scaleRange, Consumer<Object> callback) {
        float startY = range[0];
        float endY = range[1];
        float startScale = scaleRange[0];
        float endScale = scaleRange[1];
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(animation -> {
            float fraction = (float)animation.getAnimatedValue();
            float scale = startScale + (endScale - startScale) * fraction;
            view.setTranslationY(startY + (endY - startY) * fraction);
            view.setScaleX(scale);
            view.setScaleY(scale);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are removed before the callback, so the finished animator no longer
                // holds the lambdas that capture the view.
                valueAnimator.removeAllListeners();
                valueAnimator.removeAllUpdateListeners();
                if (callback != null) {
                    callback.accept(null);
                }
            }
        });
        valueAnimator.start();
    }

    public static void fadeIn(View view, long duration) {
        fadeInWithOffset(view, duration, 0, null);
    }

    /**
     * The offset delays the start of the fade by that many milliseconds, and clearAnimation first
     * cancels any fade or slide already running on the view.
     */
    public static void fadeInWithOffset(View view, long duration, long offset, Animation.AnimationListener l) {
        view.clearAnimation();
        Animation a = new AlphaAnimation(0, 1);
        a.setDuration(duration);
        a.setStartOffset(offset);
        view.startAnimation(a);
        a.setAnimationListener(l);
    }

    public static void fadeOut(View view, long duration) {
        fadeOutWithListener(view, duration, null);
    }

    /**
     * Fill-after is not set, so the view returns to full opacity when the fade ends unless the
     * listener hides it.
     */
    public static void fadeOutWithListener(View view, long duration, Animation.AnimationListener l) {
        view.clearAnimation();
        Animation a = new AlphaAnimation(1, 0);
        a.setDuration(duration);
        view.startAnimation(a);
        a.setAnimationListener(l);
    }

    public static void slideHorizontally(View view, float fromXDelta, float toXDelta, int duration) {
        if (view == null) {
            return;
        }

        view.clearAnimation();

        Animation animation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        view.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static void slideVertically(View view, int from, int to) {
        view.clearAnimation();
        Animation animation = new TranslateAnimation(0, 0, from, to);
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    /**
     * Moves the view by rewriting its ConstraintLayout margins and size, so with any other layout
     * type the animation is skipped and the callback runs at once.
     */
    public static void animateToTarget(View view, View target, Consumer<Object> callback) {
        if (!(view.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            callback.accept(null);
            return;
        }
        int[] viewPos = new int[2];
        int[] targetPos = new int[2];
        view.getLocationOnScreen(viewPos);
        target.getLocationOnScreen(targetPos);
        // The OpenCV Rect takes x, y, width and height, filled here from on-screen positions and
        // current sizes.
        Rect beginRect = new Rect(viewPos[0], viewPos[1], view.getWidth(), view.getHeight());
        Rect endRect = new Rect(targetPos[0], targetPos[1], target.getWidth(), target.getHeight());

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(1200);
        // Single-element arrays let the lambda keep state between frames: the last value it
        // handled and the rectangle reached at the end of the first phase.
        final float[] lastValue = {-1};
        final Rect[] laysRect = {new Rect()};
        valueAnimator.addUpdateListener(animation -> {
            float value = (float)animation.getAnimatedValue();
            float diff = Math.abs(value - lastValue[0]);
            // Frames that move the progress by less than 0.001 are skipped to avoid needless
            // relayouts.
            if (diff < 0.001f) {
                return;
            }
            lastValue[0] = value;

            // The larger of the width and height ratios becomes the final scale, reached linearly;
            // for example, going from 200x100 to 50x50 gives 0.5, so at value 0.5 the size is
            // 150x75.
            float scale = endRect.width / (float) beginRect.width;
            float scaleY = endRect.height / (float) beginRect.height;
            scale = Math.max(scale, scaleY);
            scale = 1.0f - (1.0f - scale) * value;
            int w = (int) (beginRect.width * scale);
            int h = (int) (beginRect.height * scale);
            float x, y;
            // First phase: the view shrinks about its horizontal centre while y is set to dy times
            // value times 0.8, which is 0.16 dy at value 0.2; this state is saved for the last
            // phase.
            if (value <= 0.2f) {
                int dy = endRect.y - beginRect.y;
                x = beginRect.x + (beginRect.width - w) * 0.5f;
                y = dy * value * 0.8f;
                laysRect[0].x = (int) x;
                laysRect[0].y = (int) y;
                laysRect[0].width = w;
                laysRect[0].height = h;
            } else if (value <= 0.4f) {
                return;
            } else {
                int dx = endRect.x - laysRect[0].x;
                int dy = endRect.y - laysRect[0].y;
                // p maps value 0.4..1 to 0..1, moving the view from the saved rectangle to the
                // target position while an extra factor shrinks it to half size; at value 0.5, p
                // is about 0.167 and 150x75 becomes 137x68.
                float p = (value - 0.4f) * 1.6666666f;
                y = (laysRect[0].y + dy * p);
                scale = 1.0f - p * 0.5f;
                w *= scale;
                h *= scale;
                x = laysRect[0].x + dx * p;
            }

            ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams)view.getLayoutParams();
            lp.leftMargin = (int) x;
            lp.topMargin = (int) y;
            lp.width = w;
            lp.height = h;
            view.setLayoutParams(lp);

            // Above 0.8, alpha starts at 0.8 and falls by 5 per unit of progress, for example 0.3
            // at 0.9, reaching 0 at 0.96.
            if (value > 0.8f) {
                float alpha = 0.8f - (value - 0.8f) * 5;
                alpha = Math.max(0, alpha);
                view.setAlpha(alpha);
            }

        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                valueAnimator.removeAllUpdateListeners();
                if (callback != null) {
                    callback.accept(null);
                }
            }
        });
        valueAnimator.start();
    }
}
