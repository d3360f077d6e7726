/*
 * Shows a toast-like message by adding one shared view directly to the top activity's window, then
 * fading it out and removing it. Callers set static defaults (theme, bottom margin, click
 * callback) and call showToast. On the UI thread, showToast copies the message, icons, duration
 * and margin onto the shared instance and calls refresh, then resets those defaults so they cover
 * only that one toast. refresh updates the text and icons, cancels any running fade, attaches the
 * view if needed and starts a fade that ends in dismiss. dismiss removes the view from the window
 * and clears its click callback.
 */
package com.weltetec.xt.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.weltetec.xt.App;

import app.beauty.menu.ActivityStack;
import app.ui.binding.ToastRepeatBinding;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

public class RepeatToastView extends FrameLayout {


    /**
     * Window types, see {@link WindowManager.LayoutParams}
     */
    public int windowType = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
    /**
     * When true, refresh starts the fade that ends in dismiss; when false the toast stays until
     * dismiss is called.
     */
    public boolean autoHide = true;
    /**
     * Picks the window gravity and whether the y offset comes from bottomMargin or
     * defaultTopMargin.
     */
    public boolean alignBottom = true;//false 则对齐顶部
    public int bottomMargin = 0;
    public int duration = 0;
    /**
     * -1 hides the start icon; any other value is shown as an image resource.
     */
    public int iconResId = -1;
    public int textSize;
    /**
     * -1 hides the end icon, as with iconResId.
     */
    public int badgeResId = -1;
    public String message;
    public WindowManager windowManager;
    /**
     * Guards addToWindow against adding the view twice; dismiss clears it.
     */
    public boolean attached;
    public ToastRepeatBinding binding;
    public ValueAnimator fadeAnimator;
    /**
     * Created with the application context, so addToWindow never finds an Activity here and uses
     * ActivityStack's top activity for the window.
     */
    public static RepeatToastView instance;
    /**
     * Copied onto the instance by each showToast, then reset to null.
     */
    public static ClickCallback globalClickCallback;
    public ClickCallback clickCallback;

    //默认的top距离
    public static int defaultTopMargin = ScreenUtils.dpToPx(70.0F);
    //没有特殊说明进行中页底部距离屏幕高度一半
    public static int defaultBottomMargin = ScreenUtils.getScreenHeight() / 2;
    public static int defaultDuration = 1500;
    public static int curToastTheme = 0;

    private static final int THEME_ORANGE = 0;
    public static final int THEME_BLUE = 1;

    public static RepeatToastView getInstance() {
        return obtainInstance();
    }

    public static void dismissView(RepeatToastView view) {
        view.dismiss();
    }

    /**
     * The theme decides the constructor margin only when the instance is first created; later
     * calls reuse it and only rewrite defaultBottomMargin (100dp for blue, half the screen height
     * otherwise).
     */
    public static RepeatToastView obtainInstance() {

        if (curToastTheme == THEME_BLUE) {
            if (instance == null) {
                synchronized (RepeatToastView.class) {
                    if (instance == null) {
                        instance = new RepeatToastView(App.appContext, ScreenUtils.dpToPx(100.0F));
                    }
                }
            }
            defaultBottomMargin = ScreenUtils.dpToPx(100.0F);

        } else {
            if (instance == null) {
                synchronized (RepeatToastView.class) {
                    if (instance == null) {
                        instance = new RepeatToastView(App.appContext);
                    }
                }
            }
            defaultBottomMargin = ScreenUtils.getScreenHeight() / 2;
        }
        return instance;
    }


    /**
     * The statics are read inside the runnable, so defaults set after this call but before it runs
     * still apply.
     */
    public static void showToast(String message, int iconRes, int badgeResId, int duration) {
        ThreadUtils.runOnUiThread(() -> {
            // Captured before getInstance, which overwrites defaultBottomMargin. For example, on a
            // 2000px-tall screen with the blue theme and no margin set, requestedMargin is 1000,
            // which matches 2000 / 2, so bottomMargin becomes 100dp; a margin of 300 set
            // beforehand stays 300.
            int requestedMargin = defaultBottomMargin;
            RepeatToastView toastView = RepeatToastView.getInstance();
            if (toastView != null) {
                toastView.iconResId = iconRes;
                toastView.badgeResId = badgeResId;
                toastView.message = message;
                toastView.duration = duration;
                // A margin set before this call wins; otherwise use the theme default set by getInstance.
                toastView.bottomMargin = requestedMargin == ScreenUtils.getScreenHeight() / 2
                        ? defaultBottomMargin : requestedMargin;
                toastView.setClickCallback(globalClickCallback);
                toastView.refresh();
            }
            //回复状态
            RepeatToastView.setCurToastTheme(THEME_ORANGE);
            RepeatToastView.setsDuration(1500);
            RepeatToastView.setsBottomMargin(ScreenUtils.getScreenHeight() / 2);
            RepeatToastView.setsClickCallback(null);
        });
    }

    public static void show(String message, int duration) {
        RepeatToastView.showToast(message, -1, -1, duration);
    }

    /**
     * 全局拦截点击
     */
    public static void setsClickCallback(ClickCallback clickListener) {
        globalClickCallback = clickListener;
    }


    public static void setsDuration(int duration) {
        defaultDuration = duration;
    }

    public static void setsBottomMargin(int bottomMargin) {
        defaultBottomMargin = bottomMargin;
    }

    public static void setCurToastTheme(int theme) {
        curToastTheme = theme;
    }

    public RepeatToastView(Context context) {
        this(context, ScreenUtils.dpToPx(235.0F));
    }

    public RepeatToastView(Context context, int bottomMargin) {
        this(context, bottomMargin, 12);
    }

    public RepeatToastView(Context context, int bottomMargin, int textSize) {
        super(context);
        this.bottomMargin = bottomMargin;
        this.textSize = textSize;
        initView();
    }

    public final void initView() {
        // Inflated without attaching, then added with its own params that give a 10dp margin on
        // every side.
        binding = ToastRepeatBinding.inflate(LayoutInflater.from(getContext()), this, false);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int padding = ScreenUtils.dpToPx(10.0F);
        lp.setMargins(padding, padding, padding, padding);
        addView(binding.getRoot(), lp);
        binding.text.setTextSize(textSize);
        updateText();
        updateIcons();
    }

    /**
     * Window params are set only on first attach. A refresh while attached keeps the earlier
     * gravity, offset and touch flags, even if the margin or click callback changed.
     */
    public final void addToWindow() {
        try {
            if (attached) {
                return;
            }
            Context context = getContext();
            final Activity activity = context instanceof Activity ? (Activity) context : ActivityStack.getTopActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // NOT_FOCUSABLE keeps key input with the activity. With a callback,
                // NOT_TOUCH_MODAL lets the toast take its own touches while touches outside it
                // pass to windows below; without one, NOT_TOUCHABLE passes every touch through.
                lp.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                if (clickCallback != null) {
                    lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                } else {
                    lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                }
                lp.token = getWindowToken();
                lp.type = windowType;
                lp.format = PixelFormat.TRANSLUCENT;
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = alignBottom ? Gravity.BOTTOM : Gravity.TOP;
                // With bottom gravity, a margin of 1000 places the view 1000px above the bottom
                // edge.
                lp.y = alignBottom ? bottomMargin : defaultTopMargin;

                windowManager.addView(this, lp);
                attached = true;
            }
        } catch (Exception e) {
            // If addView throws, the error is logged and attached stays false, so the next refresh
            // tries again.
            e.printStackTrace();
        }
    }

    public final void cancelAnimation() {
        if (fadeAnimator != null) {
            // Listeners are removed first because cancel would otherwise fire onAnimationEnd,
            // which dismisses the toast being reshown.
            fadeAnimator.removeAllListeners();
            fadeAnimator.removeAllUpdateListeners();
            fadeAnimator.cancel();
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        if (binding != null) {
            binding.text.setTextSize(textSize);
        }
    }

    public void setAlinBottom(boolean alinBottom) {
        this.alignBottom = alinBottom;
    }

    public final void refresh() {
        updateText();
        updateIcons();
        cancelAnimation();

        // Alpha is reset because a cancelled fade may have left the view partly transparent.
        setAlpha(1f);
        setVisibility(View.VISIBLE);

        addToWindow();

        if (autoHide) {
            startFadeAnimation();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public final void dismiss() {
        cancelAnimation();
        try {
            if (windowManager != null) {
                // Cleared after removal so a second dismiss skips removeView.
                windowManager.removeView(this);
                windowManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        attached = false;
        setVisibility(View.GONE);
        // Also makes the root non-clickable so the next toast starts without a click handler.
        setClickCallback(null);
    }

    public final void updateText() {
        if (binding == null) {
            return;
        }
        if (message != null) {
            binding.text.setText(message);
            binding.text.setVisibility(VISIBLE);
            binding.text.setAlpha(1.0f);
        } else {
            binding.text.setVisibility(View.GONE);
        }
    }

    public final void updateIcons() {
        if (binding == null) {
            return;
        }
        if (iconResId != -1) {
            binding.startIcon.setImageResource(iconResId);
            binding.startIcon.setVisibility(View.VISIBLE);
        } else {
            binding.startIcon.setVisibility(View.GONE);
        }

        if (badgeResId != -1) {
            binding.endIcon.setImageResource(badgeResId);
            binding.endIcon.setVisibility(View.VISIBLE);
        } else {
            binding.endIcon.setVisibility(View.GONE);
        }
    }

    /**
     * With duration 1500, the toast stays fully visible for 1500 ms, fades linearly over 500 ms,
     * and is then dismissed, about 2000 ms in all.
     */
    public final void startFadeAnimation() {
        fadeAnimator = ValueAnimator.ofFloat(1, 0);
        fadeAnimator.setDuration(500).setStartDelay(duration);
        fadeAnimator.setInterpolator(new LinearInterpolator());
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAlpha((float) animation.getAnimatedValue());
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dismissView(RepeatToastView.this);
            }
        });
        fadeAnimator.start();
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
        if (clickCallback == null) {
            binding.getRoot().setOnClickListener(null);
            binding.getRoot().setClickable(false);
            return;
        }
        // Touches reach this only if the window was attached without NOT_TOUCHABLE, that is, when
        // a callback was set before addToWindow.
        binding.getRoot().setOnClickListener(v -> clickCallback.onClick());
    }

    public void setWindowType(int windowType) {
        this.windowType = windowType;
    }

    public void setNeedHideAuto(boolean autoHide) {
        this.autoHide = autoHide;
    }


    public interface ClickCallback {
        void onClick();
    }
}
