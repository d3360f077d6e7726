/*
 * Shows text in one reused TextView added to the activity's decor view, then removes it after a
 * set time by a delayed post or by a fade. Each show increments sequence and passes that number to
 * its dismissal, which removes the view only if no newer toast has been shown since. This way an
 * old timer cannot cut a newer message short. Padding, shadow and bold take effect only when the
 * view is first created, while text color, size and background are reapplied through a ToastStyle
 * on every show.
 */
package app.ui.toast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class ToastHelper {
    /**
     * Only y is used, as the reference line that updateYPosition places the toast against.
     */
    public final PointF offset = new PointF(0, 0);
    public Activity activity;

    public float shadowDx;
    public float shadowDy;
    public float shadowRadius;
    public int shadowColor;

    public int textColor = Color.parseColor("#FF6B6B6B");
    public int textSize = 14;
    public int backgroundRes = R.drawable.xt_bg_toast_light;
    public int horizontalPadding = 10;
    public int verticalPadding = 10;

    public boolean animated = false;
    public boolean bold = false;
    public boolean centered = false;

    /**
     * Created once by createView and reused by every later toast.
     */
    public TextView view;
    public int sequence; // 当前toast的序号，用于判断是否仍是最新的toast
    /**
     * Kept so that a new fade can cancel the previous one.
     */
    private ObjectAnimator fadeAnimator;

    public ToastHelper(Activity activity) {
        this.activity = activity;

    }


    /**
     * Skips removal once the activity is finishing or destroyed; a stale seq means a newer toast
     * owns the view.
     */
    private void dismissIfCurrent(int seq) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (seq == sequence) {
            removeView();
        }
    }

    public final void attachView() {
        // Adds the view only while it is detached, so repeated shows do not add it twice; vertical
        // placement comes from setY, not from gravity.
        if (view.getParent() == null) {
            ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER_HORIZONTAL;
            parent.addView(view, params);
        }
    }

    public final void createView() {
        // Returns early after the first call, so later padding, shadow or bold settings never
        // reach an existing view.
        if (view != null) {
            return;
        }
        view = new TextView(activity);
        view.setTextColor(textColor);
        view.setTextSize(textSize);
        view.setBackgroundResource(backgroundRes);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        view.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        // Padding fields are in dp: at density 2.0 the default 10 becomes 20 px.
        int hp = dpToPx(horizontalPadding);
        int vp = dpToPx(verticalPadding);
        view.setPadding(hp, vp, hp, vp);
        view.setGravity(Gravity.CENTER);
        view.setMaxWidth(dpToPx(300));
    }

    public final void removeView() {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        parent.removeView(view);
    }

    public final void scheduleDismiss(long duration, int seq) {
        // Earlier posted callbacks are not cancelled; they still run but see a newer sequence and
        // do nothing.
        view.postDelayed(() -> dismissIfCurrent(seq), duration);
    }

    public final void animateOut(long duration, long delay, int seq) {
        view.clearAnimation();
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // A finished fade leaves alpha at 0, which is why showInternal sets alpha back to 1 on
        // each show.
        ObjectAnimator an = ObjectAnimator.ofFloat(view, "Alpha", 1f, 0f);
        fadeAnimator = an;
        an.setInterpolator(new AccelerateInterpolator());
        an.setDuration(duration);
        an.setStartDelay(delay);
        an.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (animation != null) {
                    animation.removeAllListeners();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // Only the newest toast's fade removes the view.
                if (seq == sequence) {
                    removeView();
                    if (animation != null) {
                        animation.removeAllListeners();
                    }
                }
            }
        });
        an.start();
    }

    public final int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28
        // px.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public float measureHeight(String text) {
        if (view == null) {
            // With no view there is no paint to measure, so this estimates one 10 dp line plus
            // padding.
            return dpToPx(10) + dpToPx(verticalPadding) * 2;
        }

        // String.split drops trailing empty strings, so "a\n" counts as one line.
        String[] lines = text.split("\n");
        float totalHeight = 0;
        Paint.FontMetrics fontMetrics = view.getPaint().getFontMetrics();

        for (String ignored : lines) {
            // Each line adds the font's full top-to-bottom height.
            totalHeight += fontMetrics.bottom - fontMetrics.top;
        }

        return totalHeight + dpToPx(verticalPadding) * 2;
    }

    public ToastHelper setBackgroundRes(int res) {
        this.backgroundRes = res;
        return this;
    }

    public ToastHelper setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public ToastHelper setPadding(int hpDp, int vpDp) {
        this.horizontalPadding = hpDp;
        this.verticalPadding = vpDp;
        return this;
    }

    public ToastHelper setShadow(float radius, float dx, float dy, int shadowColor) {
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = shadowColor;
        return this;
    }

    public ToastHelper setTextColor(String color) {
        this.textColor = Color.parseColor(color);
        return this;
    }

    public ToastHelper setTextSize(int sizeInSp) {
        this.textSize = sizeInSp;
        return this;
    }

    public ToastHelper setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public ToastHelper setOffsetY(int y) {
        this.offset.set(0, y);
        return this;
    }

    /**
     * Must run after createView. It reads the paint before this call's setText and style, so it
     * measures with the text size already on the view.
     */
    public final void updateYPosition(String text) {
        String[] lines = text.split("\n");
        float totalHeight = 0;
        Paint.FontMetrics fontMetrics = view.getPaint().getFontMetrics();

        for (String ignored : lines) {
            totalHeight += fontMetrics.bottom - fontMetrics.top;
        }

        // When centered, the box is centered on offset.y; otherwise its bottom edge sits on
        // offset.y. Example: offset.y 800, text height 40 px and padding 28 px give 752 when
        // centered and 704 otherwise.
        if (centered) {
            float centeredOffset = offset.y - totalHeight / 2 - dpToPx(verticalPadding);
            view.setY(centeredOffset);
        } else {
            float finalOffset = offset.y - totalHeight - dpToPx(verticalPadding) * 2;
            view.setY(finalOffset);
        }
    }

    public void showStyled(ToastStyler style, String text, long duration) {
        // A null style falls back to the helper's current color, size and background; short
        // display is never used here.
        if(style == null){
            ToastStyler styler = new ToastStyle(textColor, textSize, backgroundRes);
            showInternal(styler, text, duration, false);
        } else {
            showInternal(style, text, duration, false);
        }
    }

    public void showInternal(ToastStyler style, String text, long duration, boolean shortDisplay) {
        // Null or empty text shows nothing and leaves sequence unchanged.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Captured now so that this toast's dismissal can tell whether it is still the latest.
        int currentSeq = ++sequence;

        createView();
        attachView();

        updateYPosition(text);

        view.setText(text);
        view.setAlpha(1f);
        if (style != null) {
            style.applyStyle(view);
        }

        if (animated) {
            // Short display holds full opacity for 40% of the time and fades over the rest: 2000
            // ms gives an 800 ms delay and a 1200 ms fade.
            long delay = shortDisplay ? (long) (duration * 0.4f) : 0;
            long animDuration = duration - delay;
            animateOut(animDuration, delay, currentSeq);
        } else {
            scheduleDismiss(duration, currentSeq);
        }
    }

    public void show(String text, long duration) {
        show(text, duration, false);
    }

    public void show(String text, long duration, boolean shortDisplay) {
        // Built from the current fields on each call, so setTextColor, setTextSize and
        // setBackgroundRes still take effect after the view exists.
        ToastStyler styler = new ToastStyle(textColor, textSize, backgroundRes);
        showInternal(styler, text, duration, shortDisplay);
    }
}
