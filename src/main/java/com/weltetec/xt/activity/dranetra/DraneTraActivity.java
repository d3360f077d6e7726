/*
 * Shows a promotional page that unlocks a permanent pass after a Google Sign-In, in one of two
 * layouts chosen by DraneTraStore.isRamadanPromoVisible. Tapping the pulsing button runs
 * startLogin, whose dialog leads to startGoogleSignIn. The result comes back through
 * onActivityResult to handleSignInResult, which sends the account email with
 * ReqManager.insertDraneTra. Whichever of the server reply and a ten-second timeout arrives first
 * calls onDraneTraUnlocked, guarded by two one-element flag arrays that both callbacks share. The
 * timers, the pending rewards callback and the loading dialog held in fields are released in
 * onDestroy or by toggleLoading.
 */
package com.weltetec.xt.activity.dranetra;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.bean.DraneTraConfig;
import com.weltetec.xt.dialog.dranetra.DraneTraShareSuccessDialog;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.server.ReqManager;
import com.weltetec.xt.server.response.dranetra.DraneTraResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import app.ui.adapter.BannerAdapter;
import app.ui.binding.ProPageBindingLayout;
import app.dialog.ExportLoadingDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dranetra.DraneTraHelper;
import app.billing.EventReporter;
import app.config.DraneTraConfigManager;
import app.prefs.DraneTraStore;
import app.util.ClickThrottle;
import app.util.DateUtils;
import app.util.FontManager;
import app.util.NetworkMonitor;
import app.util.PackageChecker;
import app.util.RangeSpanBuilder;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.share.ShareHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("NonConstantResourceId")
public class DraneTraActivity extends BaseActivity {
    public ProPageBindingLayout binding;
    public AnimatorSet scaleAnimator;//缩放0.1
    public CountDownTimer pulseTimer;//缩放频率2秒
    /**
     * Held in a field so that the same instance given to DraneTraHelper.runWhenReady can be
     * removed again in onDestroy; a new method reference would be a different object.
     */
    public final Runnable rewardsRunnable = this::updateRewardsLeft;
    public CountDownTimer countdownTimer;
    /**
     * Created lazily by toggleLoading(true) and reused across sign-in attempts.
     */
    public LoadingDialog loadingDialog;

    /**
     * Both starters use request code 85 for the caller's onActivityResult. In the shown code,
     * setResult(RESULT_OK) is set only on unlock.
     */
    public static void start2(Activity activity) {
        Intent intent = new Intent(activity, DraneTraActivity.class);
        activity.startActivityForResult(intent, 85);
    }

    /**
     * Wraps the map in a one-element list because trackEnterFrom and onDraneTraUnlocked read the
     * extra back as a list of maps and use element 0. A null params gives an empty list, which
     * those readers treat as an empty map.
     */
    public static void startWithParams(Activity activity, Map<String, Object> params) {
        List<Map<String, Object>> params2 = new ArrayList<>();
        if (params != null) {
            params2.add(params);
        }
        Intent intent = new Intent(activity, DraneTraActivity.class);
        intent.putExtra("KEY_FROM_PAGE_PARAM", (Serializable) params2);
        activity.startActivityForResult(intent, 85);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pro_pass;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initViews and initListener run, because both dereference
        // it.
        binding = ProPageBindingLayout.bind(getContentView());
        initViews();
        initListener();
    }

    @Override
    public void onDestroy() {
        // Both timers run for a near-endless duration, so they are cancelled here; otherwise their
        // ticks would keep touching the views of a destroyed page.
        super.onDestroy();
        //停止响应set剩余下载次数
        DraneTraHelper.removePendingCallback(rewardsRunnable);
        if (pulseTimer != null) {
            pulseTimer.cancel();
            pulseTimer = null;
        }
        binding.clGetPro.clearAnimation();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Banner polling runs only while the page is in the foreground; onResume, which also
        // follows onCreate, restarts it.
        binding.rvBanner.stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.rvBanner.startPolling();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller receives the default RESULT_CANCELED when the
        // user leaves with back.
        finish();
    }

    /**
     * The entry events are reported first, and the animator is built before the pulse timer whose
     * ticks start it.
     */
    public final void initViews() {
        trackEnterFrom();
        initAnimators();
        startPulseTimer();
        initRewardList();
        //设置字体
        binding.tvTitle.setTypeface(FontManager.getInstance().getRalewayBoldTypeface());
        binding.tvTitle.setColors("#ffea7000", "#fffca92c");
        binding.tvLimited.setColors("#FFFDBC4A", "#FFFF8717");
        // In the promo layout, each heading is centred on a point at a fixed fraction of the
        // screen width: the code measures the heading's unconstrained width and sets a start
        // margin. The other layout shows the remaining-rewards counter and keeps it refreshed.
        if (DraneTraStore.isRamadanPromoVisible()) {
            //居中
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            binding.tvTitle.measure(widthMeasureSpec, heightMeasureSpec);
            int measuredWidth = binding.tvTitle.getMeasuredWidth();
            float screenWidth = ScreenUtils.getScreenWidth();
            //调整x偏移
            int displacement = (int) ((screenWidth * 0.492f - measuredWidth / 2f));
            displacement = Math.max(displacement, 0);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.tvTitle.getLayoutParams();
            layoutParams.setMarginStart(displacement);
            binding.tvTitle.setLayoutParams(layoutParams);

            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            binding.tvLimited.measure(widthMeasureSpec, heightMeasureSpec);
            measuredWidth = binding.tvLimited.getMeasuredWidth();
            screenWidth = ScreenUtils.getScreenWidth();
            //调整x偏移
            displacement = (int) ((screenWidth * 0.49333334f - measuredWidth / 2f));
            displacement = Math.max(displacement, 0);
            layoutParams = (ConstraintLayout.LayoutParams) binding.tvLimited.getLayoutParams();
            layoutParams.setMarginStart(displacement);
            binding.tvLimited.setLayoutParams(layoutParams);

            Glide.with(this).load(R.drawable.event_summer_banner).into(binding.ivBanner);
            // INVISIBLE rather than GONE keeps the counter's space in the layout while the
            // countdown line is shown.
            binding.tvRemaining.setVisibility(View.INVISIBLE);
            binding.tvRamadanCountDown.setVisibility(View.VISIBLE);
            binding.tvContent.setText(getString(R.string.summer_sale_pro_pass_content));
            binding.tvRule1.setText(getString(R.string.summer_sale_pro_pass_rule1_1));
            // Only this layout shows event timing, so updateEventTime and its countdown timer are
            // never started in the other branch.
            updateEventTime();
        } else {
            // Mirrors the banner image horizontally in right-to-left layouts; the explicit 1 keeps
            // the normal orientation otherwise.
            if (isRtl()) {
                binding.ivBanner.setScaleX(-1f);
            } else {
                binding.ivBanner.setScaleX(1);
            }
            String fullText = getString(R.string.pro_pass_content3);
            String flag = getString(R.string.pro_pass_content3_flag);
            SpannableStringBuilder contentText = new RangeSpanBuilder(fullText, flag)
                    .colorize(Color.parseColor("#D98333"))
                    .bold()
                    .getSpannable();
            binding.tvContent.setText(contentText);
            // Fills the counter now and hands rewardsRunnable to DraneTraHelper.runWhenReady for a
            // later refresh. onDestroy removes it, and updateRewardsLeft returns early on a
            // finished page.
            updateRewardsLeft();
            DraneTraHelper.runWhenReady(rewardsRunnable);
        }
    }

    public final void initAnimators() {
        // Scales the button 1 → 1.1 → 1 on both axes together over 300 ms, so one run is a single
        // pulse that ends at normal size.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
                binding.clGetPro, "scaleX", 1, 1.1f, 1
        );

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
                binding.clGetPro, "scaleY", 1, 1.1f, 1
        );

        scaleAnimator = new AnimatorSet();
        scaleAnimator.playTogether(scaleXAnimator, scaleYAnimator);
        scaleAnimator.setDuration(300L);
    }

    public final void startPulseTimer() {
        // With Long.MAX_VALUE the timer never reaches onFinish in practice. Every 2 s it starts a
        // pulse unless the previous one is still running, until onDestroy cancels it.
        long countDown = Long.MAX_VALUE;
        pulseTimer = new CountDownTimer(countDown, 2000L) {
            @Override
            public void onTick(long l) {
                if (isFinishedOrDestroyed()) return;
                if (scaleAnimator != null) {
                    if (scaleAnimator.isRunning()) return;
                    scaleAnimator.start();
                }
            }

            @Override
            public void onFinish() {
            }
        };

        pulseTimer.start();
    }

    public final void initRewardList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        binding.rvBanner.setLayoutManager(layoutManager);
        BannerAdapter bannerAdapter = new BannerAdapter();
        binding.rvBanner.setAdapter(bannerAdapter);
        bannerAdapter.setData(DraneTraHelper.getFunctionMenuItems());
    }

    public final void initListener() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.ivShare.setOnClickListener(v -> shareApp());
        binding.clGetPro.setOnClickListener(this::onLoginClicked);
    }

    public final void startLogin() {
        // Ignores a tap that comes within 300 ms of the previous one, as judged by ClickThrottle.
        if (!ClickThrottle.isIntervalElapsed(300L)) {
            return;
        }
        // Sign-in depends on this package, so when it is missing only a toast is shown: no event
        // is reported and no dialog opens.
        if (!PackageChecker.isPackageInstalled("com.android.vending")) {
            ToastUtils.showText(getString(R.string.goople_play_not_install));
            return;
        }
        trackLoginClick();

        // Confirm reports an event and starts sign-in; cancel only shows a failure toast.
        InteractDialog dialog = new InteractDialog(this);
        int width = ScreenUtils.dpToPx(300.0F);
        int height = ScreenUtils.dpToPx(220.0F);
        dialog.setPanelSize(width, height)
                .setTitleLabel(getString(R.string.pro_pass_login_title))
                .setContentText(getString(R.string.pro_pass_login_content3))
                .setInactiveLabel(getString(R.string.xt_Cancel))
                .setActiveLabel(getString(R.string.pro_pass_login))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        super.onActive();
                        trackQuickLoginDialogAction();
                        startGoogleSignIn();
                    }

                    @Override
                    public void onInactive() {
                        super.onInactive();
                        ToastUtils.showText(getString(R.string.pro_pass_Login_failed));
                    }
                })
                .show();
        // Hides the loading dialog 20 s after this dialog appears, whatever state the sign-in is
        // in, so the spinner cannot stay stuck if no result returns.
        ThreadUtils.runDelayed(this::dismissLoadingOnTimeout, 20000L);
    }

    private void trackLoginClick() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanGetProClick();
            EventReporter.ramadanLoginDialogShow();
        } else {
            EventReporter.draneTraGetProClick();
            EventReporter.draneTraLoginDialogShow();
        }
    }

    private void trackQuickLoginDialogAction() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanLoginDialogConfirm();
        } else {
            EventReporter.draneTraLoginDialogConfirm();
        }
    }

    private void dismissLoadingOnTimeout() {
        if (isFinishedOrDestroyed()) return;
        toggleLoading(false);
    }

    public final void shareApp() {
        if (!ClickThrottle.isIntervalElapsed(300L)) {
            return;
        }
        EventReporter.draneTraShareClick();
        // The promo layout swaps the text but appends the same link. Share errors are only logged,
        // with no message to the user.
        String shareContent = getString(R.string.pro_pass_share_content)
                + "https://play.google.com/store/apps/details?id=com.cherisher.face.beauty.editor&utm_source=share";
        if (DraneTraStore.isRamadanPromoVisible()) {
            shareContent = getString(R.string.summer_sale_share_content)
                    + "https://play.google.com/store/apps/details?id=com.cherisher.face.beauty.editor&utm_source=share";
        }
        try {
            new ShareHelper(this, shareContent).shareApp();
        } catch (Exception exception) {
            Log.e("DraneTraActivity", "onClickShare: ", exception);
        }
    }

    private void onLoginClicked(View view) {
        startLogin();
    }

    /**
     * Reached from a server reply, from the timeout, or from a sign-in fallback. The promo layout
     * opens the success page with the first params map and finishes at once with RESULT_OK; the
     * other layout finishes only when the non-cancelable dialog is confirmed.
     */
    public final void onDraneTraUnlocked() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanUnlockSuccess();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) getIntent().getSerializableExtra("KEY_FROM_PAGE_PARAM");
            Map<String, Object> params = list != null && !list.isEmpty() ? list.get(0) : new HashMap<>();
            RamadanSuccessActivity.launch(this, params);
            setResult(RESULT_OK);
            finish();
        } else {
            EventReporter.draneTraUnlockSuccess();
            DraneTraShareSuccessDialog successDialog = new DraneTraShareSuccessDialog(this).setLifeTime(true);
            successDialog.setCancelable(false);
            successDialog.setListener(new DraneTraShareSuccessDialog.ShareSuccessListener() {
                @Override
                public void onConfirm() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            successDialog.show();
        }

        // These writes and the VIP event run in both branches right away, even while the success
        // dialog is still open.
        DraneTraStore.setPermanentDraneTra(true);
        DraneTraStore.writeBoolean("NEW_PRO_PASS", true);
        // Copies the stored LAUNCH_TIME value into PRO_PASS_LAUNCH_TIME, using 0 when nothing is
        // stored.
        int popCountValue = DraneTraStore.readInt("LAUNCH_TIME", 0);
        DraneTraStore.writeInt("PRO_PASS_LAUNCH_TIME", popCountValue);
        VipEventBus.get().post(new VipChangeEvent());
    }

    /**
     * With used = 250, left = 999750. That number is formatted with Locale.US into the resource
     * text and then coloured and bolded wherever its digits occur in it.
     */
    public final void updateRewardsLeft() {
        if (isFinishedOrDestroyed()) return;
        int used = DraneTraStore.computeAvailableDownloads();
        int left = 1000000 - used;
        String total = String.format(Locale.US, getString(R.string.pro_pass_remaining_rewards), left);
        String leftStr = String.valueOf(left);
        SpannableStringBuilder spannable = new RangeSpanBuilder(total, leftStr)
                .colorize(Color.parseColor("#FF9641"))
                .bold().getSpannable();
        binding.tvRemaining.setText(spannable);
    }

    /**
     * Reads KEY_ENTER_FROM_TYPE from the first params map. A missing list, an empty list or a
     * missing key reports only the page-enter event. Types 18 to 20 have one event for each
     * layout, 17 has a single event, and other values add nothing.
     */
    public final void trackEnterFrom() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanPageEnter();
        } else {
            EventReporter.draneTraPageEnter();
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) getIntent().getSerializableExtra("KEY_FROM_PAGE_PARAM");
        Map<String, Object> params = list != null && !list.isEmpty() ? list.get(0) : new HashMap<>();
        Integer fromType = (Integer) params.get("KEY_ENTER_FROM_TYPE");
        if (fromType == null) {
            return;
        }
        if (fromType == 18) {
            if (DraneTraStore.isRamadanPromoVisible()) {
                EventReporter.ramadanEnterFromType18();
            } else {
                EventReporter.draneTraEnterFromType18();
            }
        } else if (fromType == 19) {
            if (DraneTraStore.isRamadanPromoVisible()) {
                EventReporter.ramadanEnterFromType19();
            } else {
                EventReporter.draneTraEnterFromType19();
            }
        } else if (fromType == 20) {
            if (DraneTraStore.isRamadanPromoVisible()) {
                EventReporter.ramadanEnterFromType20();
            } else {
                EventReporter.draneTraEnterFromType20();
            }
        } else if (fromType == 17) {
            EventReporter.enterFromType17();
        }
    }

    public final void updateEventTime() {
        // Within the last day or week before the end, a live countdown is shown and refreshed
        // every second. Otherwise the configured start and end dates are shown as yyyy.MM.dd, or
        // nothing at all if no config is loaded.
        boolean rampageEnd = DraneTraStore.isRamadanEndingWithinDay() || DraneTraStore.isRamadanEndingWithinWeek();
        if (rampageEnd) {
            // Reuses an existing timer, so a repeated call does not stack several timers that
            // write to the same view.
            if (countdownTimer == null) {
                // Integer.MAX_VALUE ms is about 24.8 days, so the timer keeps ticking for the rest
                // of the page's life until onDestroy cancels it.
                countdownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String countdownText = DraneTraStore.getRamadanCountdownText();
                        binding.tvRamadanCountDown.setText(countdownText);
                    }

                    @Override
                    public void onFinish() {

                    }
                };
            }
            countdownTimer.start();
        } else {
            DraneTraConfig draneTraConfig = DraneTraConfigManager.getInstance().getDraneTraConfig();
            if (draneTraConfig == null) return;
            String startTime = DateUtils.formatTimestamp(draneTraConfig.getRamadanStartTime(), "yyyy.MM.dd");
            String endTime = DateUtils.formatTimestamp(draneTraConfig.getRamadanEndTime(), "yyyy.MM.dd");
            String dataText = String.format(Locale.US, getContext2().getString(R.string.ramadan_dialog_activity_time), startTime, endTime);
            binding.tvRamadanCountDown.setText(dataText);
        }
    }

    /**
     * The two one-element arrays are mutable flags shared by the server callback and the timeout.
     * signInTimeout becomes true if the user cancels the loading dialog. signInSuccessOrFail is
     * claimed by whichever of handleInsertResult and onSignInTimeout runs first, so the unlock
     * happens once.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> task) {
        ExportLoadingDialog loadingDialog = new ExportLoadingDialog(this, getString(R.string.Loading));
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            trackLoginSuccess();

            // The email is stored before the server call, so it is kept even if the request fails
            // or times out.
            DraneTraStore.writeString("GOOGLE_ACCOUNT", account.getEmail());

            boolean[] signInTimeout = {false};
            boolean[] signInSuccessOrFail = {false};
            loadingDialog.setOnCancelListener(dialog -> signInTimeout[0] = true);
            loadingDialog.show();
            ReqManager.insertDraneTra(account.getEmail(), new ReqManager.ReqCallback<DraneTraResponse>() {
                @Override
                public void onResponse(DraneTraResponse response, ResponseBean bean) {
                    // Handling is posted to the UI thread because it dismisses dialogs and may
                    // finish the activity.
                    runOnUiThread(() -> handleInsertResult(signInTimeout, signInSuccessOrFail, loadingDialog, bean));
                }
            });
            // After 10 s without a reply, the unlock goes ahead anyway and polling starts.
            ThreadUtils.runDelayed(() -> onSignInTimeout(signInTimeout, signInSuccessOrFail, loadingDialog), 10000L);
        } catch (Exception exception) {
            Log.e("DraneTraActivity", "handleSignInResult: ", exception);
            // A cancel only adds an event and then falls through: the user gets the toast while
            // online and the unlock while offline. Any other status, or any other exception,
            // counts as neither cancel nor failure.
            boolean isSignInFailed = false;
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                if (apiException.getStatusCode() == 12501) {
                    // sign-in cancelled by the user
                    if (DraneTraStore.isRamadanPromoVisible()) {
                        EventReporter.ramadanGoogleLoginCancel();
                    } else {
                        EventReporter.draneTraGoogleLoginCancel();
                    }
                } else if (apiException.getStatusCode() == 12500) {
                    // sign-in failed
                    isSignInFailed = true;
                }
            }
            // without network any failure unlocks, with network only a failed sign-in does
            if (isSignInFailed || !NetworkMonitor.isConnected()) {
                EventReporter.loginFallbackUnlock();
                onDraneTraUnlocked();
                DraneTraHelper.startPolling();
            } else {
                ToastUtils.showText(getString(R.string.pro_pass_login_failed));
            }
        } finally {
            // Runs on every path and hides the spinner started by startGoogleSignIn. The separate
            // ExportLoadingDialog stays up until the reply or the timeout.
            toggleLoading(false);
        }
    }

    private void trackLoginSuccess() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanGoogleLoginSuccess();
        } else {
            EventReporter.draneTraGoogleLoginSuccess();
        }
    }

    private void trackLoginFailed() {
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanServerRecordFail();
            if (!NetworkMonitor.isConnected()) {
                EventReporter.loginFallbackUnlock();
            }
        } else {
            EventReporter.draneTraServerRecordFail();
        }
    }

    private void onSignInTimeout(boolean[] signInTimeout, boolean[] signInSuccessOrFail, ExportLoadingDialog loadingDialog) {
        // A cancelled loading dialog, an earlier reply or a closed page stops this path. Otherwise
        // it claims the flag so that a late reply is ignored, records the server failure and
        // unlocks anyway.
        if (signInTimeout[0] || signInSuccessOrFail[0] || isFinishedOrDestroyed()) {
            return;
        }
        signInSuccessOrFail[0] = true;
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanServerRecordFail();
        } else {
            EventReporter.draneTraServerRecordFail();
        }
        loadingDialog.dismiss();
        onDraneTraUnlocked();
        DraneTraHelper.startPolling();
    }

    private void handleInsertResult(boolean[] signInTimeout, boolean[] signInSuccessOrFail,
                                    ExportLoadingDialog loadingDialog, ResponseBean bean) {
        // Unlocks whatever the reply says. Only a successful bean sets INSERT_GP_ACCOUNT_SUCCESS;
        // a null or failed bean reports the failure and starts DraneTraHelper polling.
        if (signInTimeout[0] || signInSuccessOrFail[0] || isFinishedOrDestroyed()) return;
        signInSuccessOrFail[0] = true;
        loadingDialog.dismiss();
        onDraneTraUnlocked();
        if (bean != null && bean.isMiscSuccessful()) {
            ToastUtils.showEmpty("后端服务器记录成功");
            if (DraneTraStore.isRamadanPromoVisible()) {
                EventReporter.ramadanServerRecordSuccess();
            } else {
                EventReporter.draneTraServerRecordSuccess();
            }
            DraneTraStore.writeBoolean("INSERT_GP_ACCOUNT_SUCCESS", true);
        } else {
            trackLoginFailed();
            DraneTraHelper.startPolling();
        }
    }

    public final void toggleLoading(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    public final void startGoogleSignIn() {
        toggleLoading(true);
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        // Signs out any cached account before the intent is built, so the user picks an account
        // again.
        googleSignInClient.signOut();
        // Request code 1 is the one onActivityResult routes to handleSignInResult.
        startActivityForResult(googleSignInClient.getSignInIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Every result code, including a cancel, is passed on; for a failed sign-in, getResult
            // throws and the catch branch decides what happens.
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

}
