/*
 * Runs the settings screen: it binds the layout, fills in the version, device, mode,
 * watermark-switch and membership rows, and wires each row to a dialog, a page or a Google sign-in
 * flow. The membership rows are recomputed from VipManager and DraneTraStore in initViews, in
 * onResume and on each VipChangeEvent, which the activity receives only between onStart and
 * onStop. Sign-in starts with request code 1 from the login prompt or code 2 from the restore row.
 * onActivityResult routes the account to handleInsertResult or handleRestoreResult, and each of
 * these races a server call against a 10-second timeout through shared one-element arrays. The
 * cache size is summed on a background thread and posted back to the UI thread.
 */
package com.weltetec.xt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.activity.cache.XTCacheActivity;
import com.weltetec.xt.activity.dranetra.DraneTraActivity;
import com.weltetec.xt.activity.dranetra.DraneTraFeatureActivity;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.server.ReqManager;
import com.weltetec.xt.server.response.dranetra.DraneTraResponse;
import com.weltetec.xt.server.response.dranetra.DraneTraRestoreResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;
import com.prilaren.gp_delivery.GPDeliveryManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import app.AppState;
import app.ui.binding.SettingsBinding;
import app.detect.cache.DetectCache;
import app.dialog.AssetsDownloadDialog;
import app.dialog.DetectModeDialog;
import app.dialog.ExportLoadingDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dialog.RateDialog;
import app.dialog.RemoveAdDialog;
import d.j.b.w.dranetra.DraneTraShareDialog;
import app.billing.EventReporter;
import app.billing.SettingsStore;
import app.billing.UserConsentManager;
import app.billing.VipManager;
import app.config.CosmeticResources;
import app.config.FilterResources;
import app.dranetra.DraneTraHelper;
import app.prefs.DraneTraStore;
import app.prefs.UserDataStore;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
import app.util.FileSizeFormat;
import app.util.LanguageUtils;
import app.util.NetworkMonitor;
import app.util.PackageChecker;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.storage.StorageUtils;
import app.toast.ToastUtils;
import ads.AdEventLogger;
import app.feedback.FeedbackManager;
import app.share.ShareHelper;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Methods used here but not defined here, such as getContentView, isFinishedOrDestroyed,
 * getActivity and setShowAdBanner, come from BaseAdActivity or its ancestors.
 */
@SuppressLint("NonConstantResourceId")
public class XTSettingActivity extends BaseAdActivity {
    /**
     * Set in onCreate before initViews and initListener run; every view access in this class goes
     * through it, so none of those methods may run earlier.
     */
    public SettingsBinding binding;
    /**
     * Kept so handleInsertResult can close the login prompt after a successful sign-in; it stays
     * null until checkDraneTraLogin shows the prompt.
     */
    public InteractDialog loginDialog;
    /**
     * Created lazily by setLoadingVisible and then reused; it is shown while the Google sign-in
     * page is open and hidden by the result handlers' finally blocks or by the 20-second delayed
     * hide.
     */
    public LoadingDialog waitDialog;
    /**
     * Created lazily by getTutorialDialog, so repeated taps on the tutorial row reuse one download
     * dialog.
     */
    public AssetsDownloadDialog tutorialDialog;

    /**
     * One-shot guards for updateVipStatusView: each makes its analytics event fire at most once
     * per activity instance, even though the view is refreshed many times.
     */
    public boolean vipStatusShown;
    public boolean draneTraStatusShown;
    /**
     * Guards onVipChanged so the ad-shown event is sent at most once per activity instance.
     */
    public boolean hasSendAdEvent;
    /**
     * Held in a field so the same Runnable instance goes to DraneTraHelper.addSuccessCallback and
     * later to removeSuccessCallback in onDestroy.
     */
    public final Runnable draneTraStateRunnable = this::updateDraneTraState;

    /**
     * The prompt appears only when purchases are not open, a permanent pass is stored, no Google
     * account has been saved yet and the network is connected; if any one of these fails, the
     * method returns without showing anything.
     */
    public final void checkDraneTraLogin() {
        boolean needLogin = !VipManager.getInstance().isPurchaseOpen()
                && DraneTraStore.hasPermanentDraneTra()
                && TextUtils.isEmpty(DraneTraStore.readString("GOOGLE_ACCOUNT"))
                && NetworkMonitor.isConnected();
        if (!needLogin) {
            return;
        }
        EventReporter.draneTraLoginDialogShown();
        // setDismissOnClick(false) keeps the prompt up after a button tap, so the cancel path can
        // ask for confirmation and close the prompt itself.
        loginDialog = new InteractDialog(XTSettingActivity.this)
                .setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(220))
                .setTitleLabel(getString(R.string.pro_pass_login_title))
                .setContentText(getString(R.string.pro_pass_login_content))
                .setInactiveLabel(getString(R.string.xt_Cancel))
                .setActiveLabel(getString(R.string.pro_pass_login))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        super.onActive();
                        // Sign-in needs the Play Store app; without it a toast is shown and the
                        // prompt stays open.
                        if (!PackageChecker.isPackageInstalled("com.android.vending")) {
                            ToastUtils.showText(getString(R.string.goople_play_not_install));
                            return;
                        }
                        // false selects request code 1, so the sign-in result reaches
                        // handleInsertResult.
                        startGoogleSignIn(false);
                    }

                    @Override
                    public void onInactive() {
                        super.onInactive();
                        // Cancel opens a second warning dialog; only that dialog's active button
                        // closes the login prompt, and its inactive button leaves the prompt open.
                        new InteractDialog(XTSettingActivity.this)
                                .setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(194))
                                .setTitleLabel(getString(R.string.text_warning_title))
                                .setContentText(getString(R.string.login_warning_cotent))
                                .setInactiveLabel(getString(R.string.login_no))
                                .setActiveLabel(getString(R.string.login_yes))
                                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                                    @Override
                                    public void onActive() {
                                        super.onActive();
                                        loginDialog.dismissDialog();
                                    }

                                    @Override
                                    public void onInactive() {
                                        super.onInactive();
                                    }
                                }).showDialog();
                    }
                }).setDismissOnClick(false);
        loginDialog.showDialog();
        // Hides the wait dialog after 20 seconds if the activity is still alive, in case no
        // sign-in result ever arrives.
        ThreadUtils.runOnUiDelayed(this::hideLoadingIfIdle, 20000);
    }

    public final AssetsDownloadDialog getTutorialDialog() {
        if (tutorialDialog == null) {
            tutorialDialog = new AssetsDownloadDialog(this, null);
        }
        return tutorialDialog;
    }

    public final void loadCacheSizeAsync() {
        // calculateCacheSize runs off the UI thread and posts its total back through
        // runOnUiThread; onStart calls this method, so the figure refreshes each time the screen
        // becomes visible.
        ThreadUtils.runInBackground(XTSettingActivity.this::calculateCacheSize);
    }

    /**
     * Handles request code 2: it saves the account email, then asks the server whether that email
     * holds a pass. Any exception ends in a network-error toast; this includes the ApiException
     * that getResult throws when sign-in failed or was cancelled. The finally block always hides
     * the wait dialog that startGoogleSignIn showed.
     */
    public final void handleRestoreResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            DraneTraStore.writeString("GOOGLE_ACCOUNT", account.getEmail());
            // cancelled: the user closed the loading dialog; timedOut: the request was already handled
            boolean[] cancelled = new boolean[]{false};
            // One-element arrays let the lambdas and the anonymous callback change these values,
            // because captured locals must be effectively final.
            final boolean[] timedOut = new boolean[]{false};
            ExportLoadingDialog[] loadingDialogs = new ExportLoadingDialog[]{new ExportLoadingDialog(XTSettingActivity.this, getString(R.string.Loading))};
            // Cancelling the loading dialog only sets the flag; the request keeps running, but its
            // result is then ignored.
            loadingDialogs[0].setOnCancelListener(dialog -> cancelled[0] = true);
            loadingDialogs[0].showDialog();
            // Whichever of applyRestore and onRestoreTimeout runs first sets timedOut[0] and
            // handles the outcome, and the other then returns. Example: a reply after 3 seconds is
            // applied and the 10-second timeout then does nothing; a reply after 12 seconds is
            // dropped because the timeout has already shown the error toast.
            ReqManager.restoreDraneTra(account.getEmail(), new ReqManager.ReqCallback<DraneTraRestoreResponse>() {
                private void applyRestore(final boolean[] cancelled,
                                          final boolean[] timedOut,
                                          final ExportLoadingDialog[] loadingDialogs,
                                          final DraneTraRestoreResponse response,
                                          final ResponseBean bean) {
                    if (cancelled[0] || timedOut[0] || isFinishedOrDestroyed()) {
                        return;
                    }
                    timedOut[0] = true;
                    if (loadingDialogs[0] != null) {
                        loadingDialogs[0].dismissDialog();
                        loadingDialogs[0] = null;
                    }
                    // A null response, a null bean, or a bean that reports failure all count as a
                    // failed restore.
                    if (response == null || bean == null || !bean.isMiscSuccessful()) {
                        EventReporter.draneTraRestoreFailed();
                        ToastUtils.showText(getString(R.string.restore_network_error));
                        return;
                    }
                    // An account restored 50 times or more no longer gets the pass
                    if (response.count >= 50) {
                        // Example: count 50 with isDraneTra true from the server still ends in the
                        // not-VIP toast.
                        response.isDraneTra = false;
                    }
                    if (response.isDraneTra) {
                        EventReporter.draneTraRestoreSucceeded();
                        ToastUtils.showText(getString(R.string.restore_succeed));
                        // Stores the pass permanently and posts VipChangeEvent, so onVipChanged
                        // refreshes the membership rows on this screen.
                        DraneTraStore.setPermanentDraneTra(true);
                        VipEventBus.get().post(new VipChangeEvent());
                    } else {
                        ToastUtils.showText(getString(R.string.restore_not_vip));
                    }
                }

                @Override
                public void onResponse(final DraneTraRestoreResponse response, final ResponseBean bean) {
                    // runOnUiThread moves the dialog and toast work onto the main thread, whatever
                    // thread delivers the callback.
                    runOnUiThread(() -> applyRestore(cancelled, timedOut, loadingDialogs, response, bean));
                }
            });
            // Schedules the 10-second timeout that competes with the response for the timedOut
            // flag.
            ThreadUtils.runOnUiDelayed(() -> onRestoreTimeout(cancelled, timedOut, loadingDialogs), 10000L);
        } catch (Exception e) {
            Log.e("XTSettingActivity", "handleSignInResult: ", e);
            ToastUtils.showText(getString(R.string.restore_network_error));
        } finally {
            setLoadingVisible(false);
        }
    }

    /**
     * Passes true through to XTCacheActivity.start; openCacheManager passes false.
     */
    public final void openCacheManagerWithVip() {
        XTCacheActivity.start(XTSettingActivity.this, true);
    }

    /**
     * Handles the result of request code 1 (login from the prompt dialog). Unlike restore, it
     * closes the login prompt first, and any failure, including timeout, falls back to
     * DraneTraHelper polling instead of a toast.
     */
    public final void handleInsertResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            DraneTraStore.writeString("GOOGLE_ACCOUNT", account.getEmail());
            if (loginDialog != null) {
                loginDialog.dismissDialog();
            }
            // cancelled: the user closed the loading dialog; timedOut: the request was already handled
            boolean[] cancelled = new boolean[]{false};
            final boolean[] timedOut = new boolean[]{false};
            ExportLoadingDialog[] loadingDialogs = new ExportLoadingDialog[]{new ExportLoadingDialog(XTSettingActivity.this, getString(R.string.Loading))};
            loadingDialogs[0].setOnCancelListener(dialog -> cancelled[0] = true);
            loadingDialogs[0].showDialog();
            // Same race as in handleRestoreResult, with applyInsert and onInsertTimeout sharing
            // the flags; only the bean's success is read, not the response body.
            ReqManager.insertDraneTra(account.getEmail(), new ReqManager.ReqCallback<DraneTraResponse>() {
                private void applyInsert(final boolean[] cancelled,
                                         final boolean[] timedOut,
                                         final ExportLoadingDialog[] loadingDialogs,
                                         final ResponseBean bean) {
                    if (cancelled[0] || timedOut[0] || isFinishedOrDestroyed()) {
                        return;
                    }
                    timedOut[0] = true;
                    if (loadingDialogs[0] != null) {
                        loadingDialogs[0].dismissDialog();
                        loadingDialogs[0] = null;
                    }
                    // On failure the saved email is kept and DraneTraHelper.startPolling takes
                    // over, the same fallback the timeout uses.
                    if (bean == null || !bean.isMiscSuccessful()) {
                        DraneTraHelper.startPolling();
                        return;
                    }
                    EventReporter.draneTraLoginSucceeded();
                    // Unlike restore, success here writes this flag and posts no VipChangeEvent,
                    // so the membership rows are not refreshed by this call.
                    DraneTraStore.writeBoolean("INSERT_GP_ACCOUNT_SUCCESS", true);
                }

                @Override
                public void onResponse(final DraneTraResponse response, final ResponseBean bean) {
                    runOnUiThread(() -> applyInsert(cancelled, timedOut, loadingDialogs, bean));
                }
            });
            ThreadUtils.runOnUiDelayed(() -> onInsertTimeout(cancelled, timedOut, loadingDialogs), 10000L);
        } catch (Exception e) {
            Log.e("XTSettingActivity", "handleSignInResult: ", e);
            // A failed sign-in on this path shows the login-failed toast, while the restore path
            // shows the network-error toast.
            ToastUtils.showText(getString(R.string.pro_pass_login_failed));
        } finally {
            setLoadingVisible(false);
        }
    }

    public final void openDraneTraFeature() {
        // Taps are ignored unless ClickThrottle reports that its 200 ms interval has elapsed.
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }
        startActivity(new Intent(XTSettingActivity.this, DraneTraFeatureActivity.class));
    }

    public final void initViews() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) binding.clTopBar.getLayoutParams();
        // Offsets the top bar by the status bar height.
        lp.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.clTopBar.setLayoutParams(lp);
        String versionTemplate = getString(DeviceInfo.isOhos() ? R.string.version_harmony : R.string.version_android);
        // The version name is a literal; the second argument is the platform version when
        // DeviceInfo.isOhos() is true and the Android release otherwise, matching the template
        // chosen above.
        String versionText = String.format(versionTemplate,
                "2.4.2",
                DeviceInfo.isOhos() ? DeviceInfo.getPlatformVersion() : Build.VERSION.RELEASE);
        binding.tvVersion.setText(versionText);
        binding.tvCpu.setText(String.format(getString(R.string.cpu_display), DeviceInfo.getHardware()));
        binding.tvModel.setText(String.format(getString(R.string.model_display), DeviceInfo.getModel()));

        updateModeText();
        updateWatermarkSwitch();

        updateVipEntry();
        updateDraneTraView();
        updateRemoveAdsView();

        // Runs after the membership rows are set, and may show the login prompt as soon as the
        // screen opens.
        checkDraneTraLogin();
        updateBannerVisibility();
    }

    public final void openUserSupport() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        // Feedback opens with setEnabled(false) and no launcher, and afterwards the unread counter
        // in AppState is reset to zero.
        FeedbackManager.getInstance().setEnabled(false);
        FeedbackManager.getInstance().setLauncher(null);
        FeedbackManager.getInstance().openFeedback(XTSettingActivity.this);
        AppState.feedbackUnread = 0;
    }

    public final void showModeDialog() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        // Single mode is preselected when detectMode is 1; on confirm, single maps to 1 and multi
        // to 0.
        new DetectModeDialog(XTSettingActivity.this)
                .setSingleSelected(SettingsStore.detectMode == 1)
                .setListener(new DetectModeDialog.OnDetectModeListener() {
                    @Override
                    public void onConfirm(boolean singleMode) {
                        int mode = singleMode ? 1 : 0;
                        SettingsStore.setDetectMode(mode);
                        XTSettingActivity.this.updateModeText();
                        // Cached detection results are cleared whenever a mode is confirmed, even
                        // if the mode did not change.
                        DetectCache.clearCache();
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .showDialog();
    }

    public final void handleDraneTraClick() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        // If today's sign-in is already done, a dialog showing the remaining days opens instead of
        // the sign-in page.
        if (DraneTraStore.isSignedInToday()) {
            showDraneTraSignedDialog();
            return;
        }
        // The double-brace map is an anonymous HashMap subclass that passes 17 under
        // KEY_ENTER_FROM_TYPE, the same value openVipPage sends.
        DraneTraActivity.startWithParams(XTSettingActivity.this, new HashMap<String, Object>() {{
            put("KEY_ENTER_FROM_TYPE", 17);
        }});
    }

    public final void showPrivacyDialog() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        // Shows RateDialog with a listener that ignores its callback.
        RateDialog.create(XTSettingActivity.this, start -> {
        }).show();
    }

    public final void openCacheManager() {
        XTCacheActivity.start(XTSettingActivity.this, false);
    }

    /**
     * The checks run in order: throttle, network, Play Store; every failure after the throttle
     * shows a toast and stops before the dialog appears.
     */
    public final void startDraneTraLogin() {
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }
        if (!NetworkMonitor.isNetworkAvailable()) {
            ToastUtils.showText(getString(R.string.restore_network_error));
            return;
        }
        if (!PackageChecker.isPackageInstalled("com.android.vending")) {
            ToastUtils.showText(getString(R.string.goople_play_not_install));
            return;
        }
        EventReporter.draneTraRestoreDialogShown();
        new InteractDialog(XTSettingActivity.this)
                .setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(194))
                .setTitleLabel(getString(R.string.pro_pass_login_title2))
                .setContentText(getString(R.string.pro_pass_login_content2))
                .setInactiveLabel(getString(R.string.xt_Cancel))
                .setActiveLabel(getString(R.string.pro_pass_login))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        super.onActive();
                        // true selects request code 2, so the sign-in result reaches
                        // handleRestoreResult.
                        startGoogleSignIn(true);
                    }

                    @Override
                    public void onInactive() {
                        super.onInactive();
                    }
                }).showDialog();
        // The 20-second fallback hide counts from when this dialog is shown, not from when sign-in
        // starts.
        ThreadUtils.runOnUiDelayed(XTSettingActivity.this::hideLoadingOnTimeout, 20000);
    }

    public final void openFeedbackPage() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        // ShareHelper shares the app itself.
        ShareHelper shareHelper = new ShareHelper(XTSettingActivity.this);
        shareHelper.shareApp();
    }

    /**
     * If GPDeliveryManager reports the tutorial pack is ready, the tutorial opens at once;
     * otherwise the download dialog is shown and receives the same action.
     */
    public final void openTutorialPage() {
        Runnable action = this::openTutorial;
        GPDeliveryManager deliveryManager = GPDeliveryManager.INS;
        boolean ready = deliveryManager.isTutorialReady();
        if (ready) {
            action.run();
            return;
        }
        EventReporter.tutorialDownloadShown();
        // The download dialog gets openTutorial as its action, along with the value 4.
        getTutorialDialog().showDownload(4, action);
        getTutorialDialog().showDialog();
    }

    private void openTutorial() {
        Intent intent = new Intent(XTSettingActivity.this, TutorialActivity.class);
        startActivity(intent);
    }

    public final void openVipPage() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        // A stored permanent pass turns this entry into the remove-ads dialog instead of billing.
        if (DraneTraStore.hasPermanentDraneTra()) {
            new RemoveAdDialog(this).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("KEY_ENTER_FROM_TYPE", 17);
        }};
        // Billing opens for a result with code 85 only when the pass or promo row can show;
        // onActivityResult then shows the share dialog on RESULT_OK.
        boolean billingForResult = DraneTraStore.shouldShowDraneTra() || DraneTraStore.isRamadanPromoEligible();
        if (billingForResult) {
            XTBillingActivity.startForResult(this, params, 85);
        } else {
            XTBillingActivity.start(this, params);
        }
    }

    /**
     * Until a pass number is stored, a loading animation replaces the type text; once a number
     * exists, the animation stops and the label is shown with the number appended, for example the
     * label followed by 123 for num "123".
     */
    public final void updateDraneTraState() {
        String num = DraneTraStore.readString("PRO_PASS_NUM");
        if (TextUtils.isEmpty(num)) {
            binding.ivVipLoading.setVisibility(View.VISIBLE);
            binding.tvVipType.setVisibility(View.INVISIBLE);
            Animation loadingAnim = AnimationUtils.loadAnimation(this, R.anim.xt_loading);
            loadingAnim.setInterpolator(new LinearInterpolator());
            binding.ivVipLoading.startAnimation(loadingAnim);
            return;
        }
        binding.ivVipLoading.clearAnimation();
        binding.ivVipLoading.setVisibility(View.GONE);
        binding.tvVipType.setVisibility(View.VISIBLE);
        String text = getString(R.string.setting_pro_pass_no) + num;
        binding.tvVipType.setText(text);
    }

    public final void updateDraneTraView() {
        // The row shows when either condition holds. The promo text replaces the default only when
        // the promo applies, and nothing here sets the text back afterwards.
        if (DraneTraStore.shouldShowDraneTra() || DraneTraStore.isRamadanPromoEligible()) {
            binding.llDraneTra.setVisibility(View.VISIBLE);
            if (DraneTraStore.isRamadanPromoEligible()) {
                binding.tvDraneTra.setText(getString(R.string.setting_summer_dranetra));
            }
        } else {
            binding.llDraneTra.setVisibility(View.GONE);
        }
    }

    public final void updateRemoveAdsView() {
        // The restore row is hidden when purchases are open or a permanent pass exists, and shown
        // otherwise.
        boolean needShowRemoveAds = VipManager.getInstance().isPurchaseOpen() || DraneTraStore.hasPermanentDraneTra();
        if (needShowRemoveAds) {
            binding.llRestore.setVisibility(View.GONE);
        } else {
            binding.llRestore.setVisibility(View.VISIBLE);
        }
    }

    public final void updateVipStatusView() {
        // Hides the status area when the feature is off, suppressed, or billing is open. Otherwise
        // the first matching branch sets the title and type, checked in order: yearly, monthly,
        // VipManager pass, then stored active pass. If none matches, the title is empty and the
        // type text is left as it was.
        if (!VipManager.getInstance().isFeatureOpen() || VipManager.getInstance().isSuppressed() || VipManager.getInstance().isBillingOpen()) {
            binding.clVipArea.setVisibility(View.GONE);
            return;
        }
        binding.clVipArea.setVisibility(View.VISIBLE);
        if (LanguageUtils.isRtlLocale()) {
            // The banner image is mirrored for right-to-left locales and drawn unflipped
            // otherwise.
            binding.ivVipBanner.setScaleX(-1);
        } else {
            binding.ivVipBanner.setScaleX(1);
        }
        // Resets the loading state that updateDraneTraState may have set; the stored-pass branch
        // below may set it again.
        binding.ivVipLoading.setVisibility(View.INVISIBLE);
        binding.tvVipType.setVisibility(View.VISIBLE);
        String title = "";
        String subtitle = getString(R.string.setting_all_feature);
        String type = "";
        if (VipManager.getInstance().isYearly()) {
            if (!draneTraStatusShown) {
                EventReporter.settingVipShown();
                draneTraStatusShown = true;
            }
            title = getString(R.string.setting_vip_user);
            type = getString(R.string.setting_vip_type_yearly);
        } else if (VipManager.getInstance().isMonthly()) {
            if (!draneTraStatusShown) {
                EventReporter.settingVipShown();
                draneTraStatusShown = true;
            }
            title = getString(R.string.setting_vip_user);
            type = getString(R.string.setting_vip_type_monthly);
        } else if (VipManager.getInstance().isDraneTra()) {
            if (!draneTraStatusShown) {
                EventReporter.settingVipShown();
                draneTraStatusShown = true;
            }
            title = getString(R.string.setting_vip_user);
            type = getString(R.string.setting_vip_type_pro_pass);
        } else if (DraneTraStore.hasActiveDraneTra()) {
            if (!vipStatusShown) {
                EventReporter.settingDraneTraShown();
                vipStatusShown = true;
            }
            String status = getString(R.string.setting_pro_pass_user);
            // With this flag set, the type shows the pass label directly. Otherwise
            // updateDraneTraState fills in the number or shows loading, and if no number is stored
            // yet, the runnable is registered so the view refreshes when DraneTraHelper succeeds.
            if (DraneTraStore.readBoolean("SIGN_IN_RAMADAN", false)) {
                type = getString(R.string.setting_vip_type_pro_pass);
            } else {
                updateDraneTraState();
                if (TextUtils.isEmpty(DraneTraStore.readString("PRO_PASS_NUM"))) {
                    DraneTraHelper.addSuccessCallback(draneTraStateRunnable);
                }
            }
            title = status;
            subtitle = getString(R.string.setting_access_to_all_features);
        }
        binding.tvVipTitle.setText(title);
        // An empty type keeps tvVipType's current text, which preserves the number or loading
        // state written by updateDraneTraState.
        if (!TextUtils.isEmpty(type)) {
            binding.tvVipType.setText(type);
        }
        binding.tvVipFeature.setText(subtitle);

        // setFlags replaces the whole flag set, so underline becomes the only paint flag on this
        // text.
        binding.tvVipFeature.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        binding.tvVipTitle.setColors("#ffdb7114", "#ff914c0f");
    }

    public final void showDraneTraSignedDialog() {
        // Example: after 1 signed-in day, remain is 3 and the formatted message shows 3; the
        // dialog has one confirm button and ignores taps outside it.
        int remain = 4 - DraneTraStore.getSignInDays();
        String message = String.format(getString(R.string.pro_pass_has_signed), remain);
        new InteractDialog(XTSettingActivity.this)
                .setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(220))
                .setContentText(message)
                .setButtonsActive(false)
                .setConfirmLabel(getString(R.string.pro_pass_ok))
                .setDismissOnClick(true)
                .setCancelableOutside(false)
                .showDialog();
    }

    /**
     * Shows or hides the single shared wait dialog; hiding it before it was ever created does
     * nothing.
     */
    public final void setLoadingVisible(boolean show) {
        if (show) {
            if (waitDialog == null) {
                waitDialog = new LoadingDialog(this);
            }
            waitDialog.showDialog();
        } else {
            if (waitDialog != null) {
                waitDialog.dismissDialog();
            }
        }
    }

    /**
     * Shows the wait dialog, then launches the Google sign-in page asking for the email; signOut
     * is called first so a previously chosen account is not reused.
     */
    public final void startGoogleSignIn(boolean restore) {
        setLoadingVisible(true);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        client.signOut();
        Intent signInIntent = client.getSignInIntent();
        // Request code 2 marks restore and 1 marks insert; onActivityResult depends on this
        // mapping.
        if (restore) {
            startActivityForResult(signInIntent, 2);
        } else {
            startActivityForResult(signInIntent, 1);
        }
    }

    public final void updateWatermarkSwitch() {
        // The switch mirrors SettingsStore's camera-shortcut flag; onWatermarkToggled writes the
        // flag and then calls this method to resync the switch.
        boolean enabled = SettingsStore.isCameraShortcutEnabled();
        binding.switchView.setChecked(enabled);
    }

    public final void updateModeText() {
        // detectMode 0 shows the multi-body label, and any other value shows the single-mode
        // label.
        String templateText = getString(SettingsStore.detectMode == 0 ? R.string.multi_body : R.string.single_mode);
        binding.tvMultiBody.setText(templateText);
    }

    public final void updateBannerVisibility() {
        // The privacy-options row appears only when the feature is off and consent requires
        // privacy options; its click listener is attached each time the row is shown.
        boolean needShow = !VipManager.getInstance().isFeatureOpen() && UserConsentManager.getInstance().isPrivacyOptionsRequired();
        if (needShow) {
            binding.llPrivacyOption.setVisibility(View.VISIBLE);
            binding.llPrivacyOption.setOnClickListener(this::onBannerClick);
        } else {
            binding.llPrivacyOption.setVisibility(View.GONE);
        }
    }

    public final void updateVipEntry() {
        // The status area is refreshed first, even when the entry row ends up hidden below.
        updateVipStatusView();
        if (VipManager.getInstance().isPurchaseOpen() || VipManager.getInstance().isBillingOpen()) {
            binding.llVip.setVisibility(View.GONE);
            return;
        }
        // Hidden when ads are removed and a permanent pass exists; otherwise the row starts as
        // join-VIP and switches to remove-ads when a permanent pass exists.
        if (VipManager.getInstance().hasRemoveAds() && DraneTraStore.hasPermanentDraneTra()) {
            binding.llVip.setVisibility(View.GONE);
            return;
        }
        binding.llVip.setVisibility(View.VISIBLE);
        binding.ivVipIcon.setImageResource(R.drawable.setting_icon_vip);
        binding.tvVip.setText(getString(R.string.setting_join_vip));
        if (DraneTraStore.hasPermanentDraneTra()) {
            binding.ivVipIcon.setImageResource(R.drawable.setting_icon_removeads);
            binding.tvVip.setText(getString(R.string.setting_remove_ads));
        }
    }

    public final void initListener() {
        // Each row gets a method reference; the handler bodies below show which page or dialog
        // each row actually opens.
        binding.ivBack.setOnClickListener(this::onBackClick);
        binding.llResourceCenter.setOnClickListener(this::onCacheClick);
        binding.llCleanCache.setOnClickListener(this::onOfflineCacheClick);
        binding.llFeedback.setOnClickListener(this::onShareClick);
        binding.llRateUs.setOnClickListener(this::onPrivacyClick);
        binding.llShare.setOnClickListener(this::onFeedbackClick);
        binding.clMultiBody.setOnClickListener(this::onModeClick);
        binding.llTutorial.setOnClickListener(this::onTutorialClick);
        binding.llDraneTra.setOnClickListener(this::onDraneTraClick);
        binding.llVip.setOnClickListener(this::onVipClick);
        binding.llRestore.setOnClickListener(this::onGoogleLoginClick);
        binding.tvVipFeature.setOnClickListener(this::onDraneTraFeatureClick);
        binding.clVipArea.setOnClickListener(this::onDraneTraInfoClick);
        binding.switchView.setOnCheckedChangeListener(this::onWatermarkToggled);
    }

    private void hideLoadingIfIdle() {
        // Skipped once the activity is finishing or destroyed, so no dialog call is made after
        // teardown.
        if (isFinishedOrDestroyed()) {
            return;
        }
        setLoadingVisible(false);
    }

    private void onRestoreTimeout(final boolean[] cancelled,
                                  final boolean[] timedOut,
                                  final ExportLoadingDialog[] loadingDialogs) {
        // Runs 10 seconds after the restore request. Unless a response, a cancel or teardown came
        // first, it claims the flag, reports a failed restore, closes the loading dialog and shows
        // the network-error toast.
        if (cancelled[0] || timedOut[0] || isFinishedOrDestroyed()) {
            return;
        }
        timedOut[0] = true;
        EventReporter.draneTraRestoreFailed();
        if (loadingDialogs[0] != null) {
            loadingDialogs[0].dismissDialog();
            loadingDialogs[0] = null;
        }
        ToastUtils.showText(getString(R.string.restore_network_error));
    }

    private void onInsertTimeout(final boolean[] cancelled,
                                 final boolean[] timedOut,
                                 final ExportLoadingDialog[] loadingDialogs) {
        // Timeout counterpart for insert: the same guard and flag, but it falls back to
        // DraneTraHelper polling without a toast.
        if (cancelled[0] || timedOut[0] || isFinishedOrDestroyed()) {
            return;
        }
        timedOut[0] = true;
        if (loadingDialogs[0] != null) {
            loadingDialogs[0].dismissDialog();
            loadingDialogs[0] = null;
        }
        DraneTraHelper.startPolling();
    }

    private void calculateCacheSize() {
        // Adds the storage cache bytes, the body and tutorial packs only when each is ready, the
        // filter and cosmetic directories, and five sticker directories. Example: 10 MB cache, a
        // ready 40 MB body pack, a tutorial pack that is not ready, and zero elsewhere give 50 MB.
        long v = StorageUtils.getStorageInfo(getActivity()).cacheBytes;
        GPDeliveryManager ins = GPDeliveryManager.INS;
        v = v + (ins.isBodyReady() ? ins.getBodyPackSize() : 0L);
        v = v + (ins.isTutorialReady() ? ins.getTutorialPackSize() : 0L);
        v = v + FilterResources.getFilterDirSize();
        v = v + CosmeticResources.getCacheSize();
        v = v + StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.TATTOO);
        v = v + StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.ABS);
        v = v + StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.CLEAVAGE);
        v = v + StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.CLAVICLE);
        v = v + StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.PECTORALS);
        // Copied to a final local because the lambda captures it and v is reassigned above.
        final long total = v;
        runOnUiThread(() -> showCacheSize(total));
    }

    private void showCacheSize(final long total) {
        // The background sum may finish after the activity closes; the result is then dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        binding.tvMemorySize.setText(FileSizeFormat.formatFileSizeWithContext(getActivity(), total));
    }

    private void hideLoadingOnTimeout() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        setLoadingVisible(false);
    }

    /**
     * One-line adapters from view clicks to the action methods above.
     */
    private void onBackClick(View v) { onBackPressed(); }
    private void onCacheClick(View v) { openCacheManager(); }
    private void onOfflineCacheClick(View v) { openCacheManagerWithVip(); }
    private void onShareClick(View v) { openUserSupport(); }
    private void onPrivacyClick(View v) { showPrivacyDialog(); }
    private void onFeedbackClick(View v) { openFeedbackPage(); }
    private void onModeClick(View v) { showModeDialog(); }
    private void onTutorialClick(View v) { openTutorialPage(); }
    private void onDraneTraClick(View v) { handleDraneTraClick(); }
    private void onVipClick(View v) { openVipPage(); }
    private void onGoogleLoginClick(View v) { startDraneTraLogin(); }
    private void onDraneTraFeatureClick(View v) { openDraneTraFeature(); }
    private void onDraneTraInfoClick(View v) { openDraneTraFeature(); }
    private void onBannerClick(View v) {
        if (TapGuard.skipSync(500))
            return;
        UserConsentManager.getInstance().showPrivacyOptionsForm(XTSettingActivity.this);
    }

    private void onWatermarkToggled(CompoundButton buttonView, boolean isChecked) {
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }
        // Saves the new value, then reads it back into the switch so the view matches what was
        // stored.
        SettingsStore.setCameraShortcut(isChecked);
        updateWatermarkSwitch();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 85 shows the share dialog only on RESULT_OK. Codes 2 and 1 go to their
        // handlers whatever the result code, and a cancelled sign-in then surfaces as the
        // exception that getResult throws inside them.
        if (requestCode == 85 && resultCode == RESULT_OK) {
            DraneTraShareDialog dialog = new DraneTraShareDialog(this);
            dialog.show();
        } else if (requestCode == 2) {
            handleRestoreResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == 1) {
            handleInsertResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    @Override
    public void onBackPressed() {
        // When this activity is the task root, back opens the main activity with clear-top and a
        // slide-out animation, instead of leaving the task empty.
        if (!isTaskRoot()) {
            super.onBackPressed();
            return;
        }
        XtMainActivity.launchClearTop(this, false);
        overridePendingTransition(0, R.anim.xt_slide_right_out);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_xt_setting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initViews and initListener, which both read its views.
        binding = SettingsBinding.bind(getContentView());

        initViews();

        initListener();

        // The settings banner entry is logged only for users with no VIP and no ad removal.
        if (!VipManager.getInstance().hasAnyVip() && !UserDataStore.isAdRemoved()) {
            AdEventLogger.logBannerSettingsEntries();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binding.ivVipLoading.clearAnimation();
        // Removes the pending pass-number callback, so DraneTraHelper does not call into a
        // destroyed activity.
        DraneTraHelper.removeSuccessCallback(draneTraStateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes rows that may have changed while another page, such as billing, was on top;
        // updateVipEntry also refreshes the status area.
        updateDraneTraView();
        updateRemoveAdsView();
        updateVipEntry();
        updateBannerVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadCacheSizeAsync();
        // The isRegistered check avoids registering twice; paired with onStop, events reach this
        // activity only while it is started.
        if (!VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        updateVipEntry();
        updateDraneTraView();
        updateRemoveAdsView();
        updateBannerVisibility();

        // Ads show only with no VIP and no ad removal; the first time this holds in an activity
        // instance, the ad-shown event is reported.
        boolean hasAd = !VipManager.getInstance().hasAnyVip()
                && !UserDataStore.isAdRemoved();
        setShowAdBanner(hasAd);
        if (!hasSendAdEvent && hasAd) {
            hasSendAdEvent = true;
            EventReporter.settingAdShown();
        }
    }
}
