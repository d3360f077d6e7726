/*
 * Shows a draggable countdown badge for a limited-time sale over every tracked activity, and opens
 * a sale dialog from it. A single shared instance is set up by init, which adds the first
 * activity, starts a ten-minute CountDownTimer and registers activity, process and membership
 * listeners. Each tracked activity gets its own inflated badge in its decor view, while
 * floatLayout and countdownView always point at the badge of the resumed activity. Timer ticks
 * update text and dialog and persist the remaining time, so a restart resumes it. Sale end, a
 * membership change or the sale being switched off tears everything down through release.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.config.FeatureSwitch;
import com.weltetec.xt.activity.IntentActivity;
import com.weltetec.xt.activity.SplashActivity;
import com.weltetec.xt.activity.SubInfoActivity;
import com.weltetec.xt.bean.SaleConfig;
import app.billing.VipManager;
import app.billing.EventReporter;
import com.weltetec.xt.dialog.SaleDialog;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import app.util.ThreadUtils;
import com.weltetec.xt.util.TimeFormatUtil;
import com.weltetec.xt.util.AnimUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import com.weltetec.xt.data.OfferStore;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 大促点位展示
 * Activity级别，不同Activity的进度已做同步
 */
public class SaleFloatView {

    /**
     * Holds the instance across activities until release sets it back to null, so the next
     * getInstance builds a fresh, uninitialized one.
     */
    @SuppressLint("StaticFieldLeak")
    private static SaleFloatView sInstance;

    /**
     * Creates the instance lazily with no locking, so it is meant for main-thread use only.
     */
    public static SaleFloatView getInstance() {
        if (sInstance == null) {
            sInstance = new SaleFloatView();
        }
        return sInstance;
    }

    private Application application;
    private SaleConfig saleConfig;
    /**
     * Set from the first activity in init; isExcludedActivity skips activities whose class name
     * does not start with this prefix. While it is empty, every name matches.
     */
    private String activityPackage = "";

    private final Set<Activity> activities = new ArraySet<>(5);
    /**
     * Each activity owns a separate badge view; entries are removed on destroy or finish so the
     * map does not keep dead activities.
     */
    private final Map<Activity, LinearLayout> activityLayouts = new ArrayMap<>(10);
    private Activity currentActivity;

    private boolean initialized = false;
    private LinearLayout floatLayout;
    private TextView countdownView;
    /**
     * Badge position shared by all activities, so dragging in one activity carries over to the
     * others on resume; -1 means not yet placed.
     */
    private float floatX = -1;
    private float floatY = -1;

    private SaleDialog saleDialog;
    private CountDownTimer countdownTimer;
    /**
     * Last formatted text, kept so newly inflated or restored badges start in sync with the timer.
     */
    private String countdownText = "10:00";
    /**
     * Set once when ten seconds or less remain; after that the icon animation is restarted
     * whenever a badge is restored.
     */
    private boolean lowTimeShown = false;
    /**
     * Remaining time at the last write to OfferStore, used by saveTimeState to throttle writes.
     */
    private long lastSavedTime;
    /**
     * Last time accepted from the timer; the dialog and the analytics checks read it, not the live
     * timer.
     */
    private long remainingMillis = 10 * 60 * 1000;
    private boolean saleFinished = false;

    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        /**
         * App退到后台也保存时间
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            // Forced save, so backgrounding always stores the exact remaining time and the current
            // wall-clock time, bypassing the five-second throttle.
            saveTimeState(true);
        }
    };

    private final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (isExcludedActivity(activity)) {
                return;
            }
            addActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (isExcludedActivity(activity)) {
                return;
            }
            removeActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // No exclusion check is needed here, because removing an activity that was never
            // tracked finds nothing in either collection.
            if (activity.isFinishing()) {
                removeActivity(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isExcludedActivity(activity)) {
                return;
            }
            // The resumed activity becomes the target of drags, dialogs and text updates.
            currentActivity = activity;
            restoreLayout(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    private boolean isExcludedActivity(Activity activity) {
        if (activity == null) {
            return true;
        }
        String fullName = activity.getClass().getName();
        // Excludes activities outside the app package and three specific screens, so they never
        // get a badge or become currentActivity.
        return !fullName.startsWith(activityPackage)
                || activity.getClass() == SplashActivity.class
                || activity.getClass() == IntentActivity.class
                || activity.getClass() == SubInfoActivity.class;
    }

    private SaleFloatView() {
    }

    /**
     * Only the first call has effect; later calls return at once, even with a different activity
     * or config, until release creates a new instance.
     */
    public void init(Application app, Activity activity, SaleConfig config) {
        if (initialized) {
            return;
        }

        // 初始化参数
        initialized = true;
        application = app;
        currentActivity = activity;
        // The activity's package name becomes the prefix used by isExcludedActivity.
        activityPackage = activity.getClass().getPackage().getName();
        saleConfig = config;

        // 是否有已保存的倒计时
        boolean showDrop = SaleFloatView.getRemainingTime() > 0;
        // 添加首个Activity
        addActivity(activity);
        // 开启计时器
        startCountdown();
        // 监听所有Activity的生命周期
        app.registerActivityLifecycleCallbacks(activityCallbacks);
        // 没有已保存的倒计时时首次展示弹窗
        showDropIfNeeded(showDrop);
        // App暂停时保存时间
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        // 监听会员变更
        VipEventBus.get().register(this);
    }

    /**
     * The first dialog is posted to the badge so it opens after the badge is laid out. If the
     * current activity got no badge (member or sale finished), floatLayout is null and no dialog
     * is shown.
     */
    private void showDropIfNeeded(boolean showDrop) {
        if (!showDrop) {
            if (floatLayout != null) {
                floatLayout.post(() -> {
                    // The posted runnable may run after the activity has gone away, so it checks
                    // again before opening a dialog.
                    if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                        return;
                    }
                    showDialog(false, false);
                });
            }
        }
    }

    /**
     * Removes badges, listeners and references, and drops the singleton. The timer is not
     * cancelled here; callers that need it stopped do that themselves.
     */
    private void release() {
        // 移除所有浮标
        removeAllViews();
        // 移除所有生命周期
        application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        // 移除APP生命周期
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        // 取消会员监听
        VipEventBus.get().unregister(this);
        // 数据清空
        activities.clear();
        saleDialog = null;
        currentActivity = null;
        floatLayout = null;
        countdownView = null;
        sInstance = null;
    }

    private void addActivity(Activity activity) {
        activities.add(activity);
        refreshActivity(activity);
    }

    private void removeActivity(Activity activity) {
        activities.remove(activity);
        // If the removed badge was the active one, the active references are cleared too, so later
        // text updates and drags do not touch a view of a dead activity.
        View layout = activityLayouts.remove(activity);
        if (activity == currentActivity) {
            currentActivity = null;
        }
        if (layout == floatLayout) {
            floatLayout = null;
            countdownView = null;
        }
    }

    private void removeAllViews() {
        for (Map.Entry<Activity, LinearLayout> entry : activityLayouts.entrySet()) {
            Activity dstActivity = entry.getKey();
            LinearLayout dstLayout = entry.getValue();
            if (dstActivity != null && dstLayout != null) {
                ((FrameLayout) dstActivity.getWindow().getDecorView()).removeView(dstLayout);
            }
        }
        activityLayouts.clear();
    }

    /**
     * Used after a membership change to a non-member, to rebuild badges in every tracked activity.
     */
    private void refreshAllActivities() {
        for (Activity activity : activities) {
            refreshActivity(activity);
        }
    }

    /**
     * Does nothing once the sale has ended or the user is a member. An existing badge is only
     * rebound when its activity is current; otherwise a new badge is inflated, added to the decor
     * view and positioned.
     */
    private void refreshActivity(Activity activity) {
        if (saleFinished) {
            return;
        }
        if (VipManager.getInstance().isPro()) {
            return;
        }
        // Only the current activity's badge becomes floatLayout; badges for background activities
        // are created but not made active.
        boolean needRetore = activity == currentActivity;
        LinearLayout actLayout = activityLayouts.get(activity);
        if (actLayout != null) {
            TextView actCountdown = actLayout.findViewById(R.id.tv_countdown);
            floatLayout = needRetore ? actLayout : floatLayout;
            countdownView = needRetore ? actCountdown : countdownView;
            return;
        }
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.view_sale_float, null);
        TextView tvCountdown = layout.findViewById(R.id.tv_countdown);
        tvCountdown.setText(countdownText);
        // Kept invisible until its position is set, so it never flashes at the top-left corner.
        layout.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.addView(layout, layoutParams);
        layout.setOnTouchListener(touchListener);
        activityLayouts.put(activity, layout);
        // Both coordinates are still unset (negative), so this is the first badge. Its width is
        // only known after layout, so placement is posted: right edge flush with the screen,
        // vertically half the screen height plus 100dp.
        if (!(floatX >= 0) && !(floatY >= 0)) {
            // 在右下角
            layout.post(() -> {
                floatX = ScreenUtils.getScreenWidth() - layout.getWidth();
                floatY = ScreenUtils.getScreenHeight() * 0.5f + ScreenUtils.dpToPx(100);
                layout.setX(floatX);
                layout.setY(floatY);
                layout.setVisibility(View.VISIBLE);
            });
        } else {
            layout.setX(floatX);
            layout.setY(floatY);
            layout.setVisibility(View.VISIBLE);
        }
        floatLayout = needRetore ? layout : floatLayout;
        countdownView = needRetore ? tvCountdown : countdownView;
    }

    /**
     * Rebinds the active references on resume. It also reapplies text and position, because the
     * timer and drags in other activities changed them while this badge was hidden.
     */
    private void restoreLayout(Activity activity) {
        floatLayout = activityLayouts.get(activity);
        if (floatLayout != null) {
            countdownView = floatLayout.findViewById(R.id.tv_countdown);
            countdownView.setText(countdownText);
            floatLayout.setX(floatX);
            floatLayout.setY(floatY);
            restartIconAnimationIfNeeded();
        }
    }

    /**
     * Brings the low-time animation back on a badge that may have been inflated before it started.
     */
    private void restartIconAnimationIfNeeded() {
        if (lowTimeShown) {
            startIconAnimation();
        }
    }

    /**
     * The drawable is replaced only if it is not already an AnimationDrawable, so repeated calls
     * while resuming do not restart a running animation.
     */
    private void startIconAnimation() {
        if (floatLayout == null) {
            return;
        }
        ImageView ivIcon = floatLayout.findViewById(R.id.iv_icon);
        if (!(ivIcon.getDrawable() instanceof AnimationDrawable)) {
            ivIcon.setImageResource(R.drawable.anim_sale_cd);
            AnimationDrawable background = (AnimationDrawable) ivIcon.getDrawable();
            if (!background.isRunning()) {
                background.start();
            }
        }
    }

    /**
     * Resumes from the persisted time when it is still positive; an expired or missing value
     * starts a fresh ten-minute run. Ticks are asked for every 100 ms.
     */
    private void startCountdown() {
        long totalTime = getRemainingTime();
        if (totalTime <= 0) {
            totalTime = 10 * 60 * 1000L;
        }
        countdownTimer = new CountDownTimer(totalTime, 100L) {
            @Override
            public void onTick(long leftTime) {
                // Unless the dialog needs frequent updates, a tick is dropped while it is under
                // one second from the last accepted value. For example, with 540000 accepted, a
                // tick at 539400 (diff 600) is skipped and one at 538950 (diff 1050) is accepted.
                if (!isDialogActive() && Math.abs(leftTime - remainingMillis) < 1000) {
                    return;
                }
                remainingMillis = leftTime;
                updateCountdownText(leftTime);
                checkLowTimeAnimation(leftTime);
                saveTimeState(false);
            }

            @Override
            public void onFinish() {
                onSaleEnded();
            }
        };
        countdownTimer.start();
    }

    /**
     * Once 10.1 s or less remain and the dialog is open in its normal, non-seconds mode, it is
     * reopened as a drop dialog opened automatically.
     */
    private void tryShowDropDialog() {
        if (remainingMillis > 10 * 1000 + 100) {
            // 时间大于10s
            return;
        }
        if (saleDialog == null) {
            return;
        }
        // 展示掉落弹窗
        if (!saleDialog.isSecondsMode() && saleDialog.isShowing()) {
            showDialog(true, true);
        }
    }

    /**
     * Refreshes the badge and then the dialog. Seconds mode gets rounded seconds (9600 ms gives
     * 10); otherwise the time is split into three parts for the dialog.
     */
    private void updateCountdownText(long leftMillis) {
        this.countdownText = TimeFormatUtil.formatCountdown(leftMillis, false);
        if (countdownView != null) {
            countdownView.setText(countdownText);
        }
        if (saleDialog != null) {
            tryShowDropDialog();
            if (saleDialog.isSecondsMode()) {
                saleDialog.updateSeconds(Math.round(leftMillis / 1000f));
            } else {
                String[] digits = TimeFormatUtil.splitCountdown(leftMillis);
                saleDialog.updateTime(digits[0], digits[1], digits[2]);
            }
        }
    }

    /**
     * Triggers only once, the first time ten seconds or less remain.
     */
    private void checkLowTimeAnimation(long leftMillis) {
        if (leftMillis <= 10 * 1000 && !lowTimeShown) {
            lowTimeShown = true;
            startIconAnimation();
        }
    }

    /**
     * One listener is shared by all badges, but it always moves floatLayout, the current
     * activity's badge, not the touched view.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        private int lastX;
        private int lastY;
        private long downTime;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    moved = false;
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveFloat(event);
                    // A gesture counts as a drag only if a move arrives more than 120 ms after the
                    // down event, so a quick short swipe still ends as a click.
                    moved = (System.currentTimeMillis() - downTime) > 120;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        onFloatClicked();
                    }
                    break;
            }
            // Consumes the touch only while there is an active badge.
            return floatLayout != null;
        }

        // Moves by the raw delta since the last event, then clamps so the badge stays fully on
        // screen. For example, with a 1080 px screen and a 200 px badge, x is clamped to 0..880.
        private void moveFloat(MotionEvent event) {
            if (floatLayout == null) {
                return;
            }
            int dx = (int) event.getRawX() - lastX;
            int dy = (int) event.getRawY() - lastY;
            lastX = (int) event.getRawX();
            lastY = (int) event.getRawY();
            floatX = floatLayout.getX() + dx;
            floatX = Math.max(0, floatX);
            floatX = Math.min(floatX, ScreenUtils.getScreenWidth() - floatLayout.getWidth());
            floatY = floatLayout.getY() + dy;
            floatY = Math.max(0, floatY);
            floatY = Math.min(floatY, ScreenUtils.getScreenHeight() - floatLayout.getHeight());
            floatLayout.setX(floatX);
            floatLayout.setY(floatY);
        }
    };

    private void onFloatClicked() {
        // Taps closer together than 500 ms are ignored, so a double tap does not open two dialogs.
        if (!ClickThrottle.canClick(500)) {
            return;
        }
        showDialog(true, false);
    }

    /**
     * hideFloatByDrop marks a dialog opened from the badge or by the drop, not the first automatic
     * one; autoOpen marks the automatic drop at ten seconds. Any open dialog is closed first, so
     * only one exists at a time.
     */
    private void showDialog(final boolean hideFloatByDrop, final boolean autoOpen) {
        if (currentActivity == null) {
            return;
        }
        dismissDialog();
        final SaleDialog dialog = new SaleDialog(currentActivity, saleConfig);
        dialog.setActionListener(new SaleDialog.ActionListener() {
            @Override
            public void onClose() {
                // When the sale has ended, dismissing first makes isPopupVisible false, so the
                // second onSaleEnded call takes the release branch and removes the badges.
                if (saleFinished) {
                    dismissDialog();
                    onSaleEnded();
                    return;
                }
                // The dialog is dismissed when the collapse animation ends, or at once if there is
                // no dialog or badge to animate to.
                playShowAnimation(ssuccess -> ThreadUtils.runOnUi(() -> dismissDialog()));
                if (hideFloatByDrop) {
                    EventReporter.report("limited_purchase_pop_drop_close", "3.0.0");
                    if (remainingMillis <= 10000) {
                        EventReporter.report("limited_purchase_pop_full_close", "3.0.0");
                    }
                } else {
                    EventReporter.report("limited_purchase_pop_first_close", "3.0.0");
                }
            }

            @Override
            public void onRetry() {
                EventReporter.report("limited_purchase_failure_again", "3.0.0");
            }

            @Override
            public void onLater() {
                EventReporter.report("limited_purchase_failure_later", "3.0.0");
            }

            @Override
            public void onStart() {
                // Only a user tap on the badge gets the shrink and expand animation; the first
                // dialog and the automatic drop just hide the badge.
                if (hideFloatByDrop && !autoOpen) {
                    playHideAnimation();
                } else {
                    if (floatLayout != null) {
                        floatLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPurchaseResult(boolean success) {
                if (!success) {
                    EventReporter.report("limited_purchase_failure_pop", "3.0.0");
                    return;
                }
                // Re-reads membership, which removes the badges and dismisses the dialog once the
                // purchase has made the user a member.
                onVipChanged(null);
                if (hideFloatByDrop) {
                    EventReporter.trackUnlockEvent("limited_purchase_pop_drop_unlock", "3.0.0");
                    if (remainingMillis <= 10000) {
                        EventReporter.trackUnlockEvent("limited_purchase_pop_full_unlock", "3.0.0");
                    }
                } else {
                    EventReporter.trackUnlockEvent("limited_purchase_pop_first_unlock", "3.0.0");
                }
                EventReporter.report("limited_purchase_success_pop", "3.0.0");
                EventReporter.report("limited_purchase_success_ok", "3.0.0");
            }
        });
        saleDialog = dialog;
        if (hideFloatByDrop) {
            EventReporter.report("limited_purchase_pop_drop_clicktimes", "3.0.0");
            if (remainingMillis <= 10000) {
                EventReporter.report("limited_purchase_pop_full", "3.0.0");
            }
        } else {
            EventReporter.report("limited_purchase_pop_first", "3.0.0");
        }
        // Seconds are truncated here (9600 ms gives 9), while tick updates in seconds mode round.
        saleDialog.showWithSeconds((int) (remainingMillis / 1000f));
    }

    /**
     * A dialog that needs frequent updates turns off the one-second tick filter in onTick.
     */
    private boolean isDialogActive() {
        return saleDialog != null && saleDialog.needsFrequentUpdate();
    }

    private boolean isPopupVisible() {
        return saleDialog != null && saleDialog.isShowing();
    }

    private void dismissDialog() {
        if (saleDialog != null) {
            saleDialog.close();
            saleDialog = null;
        }
    }

    /**
     * The dialog grows out of the badge's centre on screen over 300 ms while the badge shrinks
     * over 140 ms and is then hidden.
     */
    private void playHideAnimation() {
        if (saleDialog == null) {
            return;
        }
        if (floatLayout == null) {
            return;
        }
        // dialog放大
        int[] windowPos = new int[2];
        floatLayout.getLocationOnScreen(windowPos);
        int floatPickX = (int) (windowPos[0] + floatLayout.getWidth() * 0.5f);
        int floatPickY = (int) (windowPos[1] + floatLayout.getHeight() * 0.5f);
        AnimUtil.expandFromPoint(saleDialog.getContentView(), floatPickX, floatPickY, 300);
        // 浮标缩小
        AnimUtil.shrinkAway(floatLayout, 140, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (floatLayout != null) {
                    floatLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Reverses the open animation. The callback gets false at once when there is no dialog or
     * badge, and true once the 300 ms collapse ends. The badge grows back from its own centre in
     * parent coordinates.
     */
    private void playShowAnimation(Consumer<Boolean> callback) {
        if (saleDialog == null) {
            callback.accept(false);
            return;
        }
        if (floatLayout == null) {
            callback.accept(false);
            return;
        }
        // dialog缩小
        int[] windowPos = new int[2];
        floatLayout.getLocationOnScreen(windowPos);
        int floatPickX = (int) (windowPos[0] + floatLayout.getWidth() * 0.5f);
        int floatPickY = (int) (windowPos[1] + floatLayout.getHeight() * 0.5f);
        AnimUtil.collapseToPoint(saleDialog.getContentView(), floatPickX, floatPickY, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.accept(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // 浮标恢复大小
        floatPickX = (int) (floatLayout.getX() + floatLayout.getWidth() * 0.5f);
        floatPickY = (int) (floatLayout.getY() + floatLayout.getHeight() * 0.5f);
        AnimUtil.growBack(floatLayout, floatPickX, floatPickY, 120, 160, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (floatLayout != null) {
                    floatLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Marks the sale over so no new badges are made. A visible dialog is left open and shown 0,
     * and cleanup waits for its close. The stored offer data is cleared either way.
     */
    private void onSaleEnded() {
        saleFinished = true;
        if (isPopupVisible()) {
            // 不回收浮标
            updateCountdownText(0);
        } else {
            // 回收所有浮标
            release();
        }
        // 清空本地数据
        clearSaleSettings();
    }

    private void clearSaleSettings() {
        OfferStore.clear();
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Unforced saves are skipped until the remaining time has moved five seconds or more from the
     * last save. For example, last saved 300000 and now 296000 is skipped; at 295000 it is
     * written.
     */
    private void saveTimeState(boolean necessary) {
        if (!necessary && Math.abs(lastSavedTime - remainingMillis) < 5 * 1000) {
            return;
        }
        lastSavedTime = remainingMillis;
        OfferStore.saveRemainingTime(lastSavedTime);
        // Stores the wall-clock time with the remaining time, so getRemainingTime can subtract the
        // time spent while the app was not running.
        OfferStore.saveRecordTime(System.currentTimeMillis());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        if (FeatureSwitch.isSaleAvailable()) {
            if (VipManager.getInstance().isPro()) {
                dismissDialog();
                removeAllViews();
            } else {
                refreshAllActivities();
            }
        } else {
            cancelCountdown();
            release();
            // 清空本地数据
            clearSaleSettings();
        }
    }

    /**
     * Returns the saved remaining time minus the wall-clock time since it was saved, or -1 when no
     * data is stored or the clock moved backwards. For example, 300000 saved 120000 ms ago gives
     * 180000. An expired offer gives zero or a negative value.
     */
    public static long getRemainingTime() {
        long duration = OfferStore.getRemainingTime();
        if (duration <= 0) {
            return -1;
        }
        long startTime = OfferStore.getRecordTime();
        if (startTime <= 0) {
            return -1;
        }
        long pastTime = System.currentTimeMillis() - startTime;
        if (pastTime < 0) {
            // 时间不可逆处理
            return -1;
        }
        return duration - pastTime;
    }

}
