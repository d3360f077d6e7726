/*
 * Builds and runs the settings screen. It fills in the version, CPU and model text once at
 * creation, keeps the max-count, cache-size, detect-mode, email, rate-row, unread-badge and
 * pro-row views up to date, and sends each tapped row to a screen, dialog, browser or store page.
 * onCreate runs initViews once, while onStart refreshes the unread badge, pro visibility and cache
 * size, starts the banner animation and subscribes to VIP change events, which onStop undoes.
 * Values picked in dialogs are written to EditConstants, DetectConfigNotifier is told of the
 * change, and the matching label is redrawn.
 */
package com.weltetec.xt.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.ResumeHelper;
import com.weltetec.xt.bean.BulletinBean;
import com.weltetec.xt.bean.EmailBean;
import com.weltetec.xt.bean.ProParams;
import app.billing.VipManager;
import com.weltetec.xt.manager.CacheManager;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.manager.config.BulletinManager;
import com.weltetec.xt.manager.config.EmailManager;
import com.weltetec.xt.manager.FilterConfigManager;
import com.weltetec.xt.dialog.MaxCountDialog;
import com.weltetec.xt.dialog.BulletinDialog;
import app.dialog.DetectModeDialog;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.util.BrowserUtil;
import app.util.ThreadUtils;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import com.weltetec.xt.util.LocaleHelper;
import com.weltetec.xt.AppState;
import com.weltetec.xt.config.StartupConfig;
import com.weltetec.xt.view.AboutView;
import com.weltetec.xt.detect.config.DetectConfigNotifier;
import com.prilaren.feedback.FeedbackManager;

import common.kit.anim.BannerAnimator;
import app.startup.market.MarketUtil;
import common.kit.share.ShareHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The view fields below are filled in by SettingActivity_ViewBinding and set back to null by its
 * unbind, so they are only usable while that binding is live.
 */
public class SettingActivity extends BaseActivity {
    @BindView(R.id.cl_vip_banner)
    ConstraintLayout vipBannerCl;
    @BindView(R.id.tv_feedback)
    TextView feedBackTv;
    @BindView(R.id.tv_vip_type)
    TextView vipTypeTv;
    @BindView(R.id.view_separate_pro)
    View proSeparateView;
    @BindView(R.id.view_separate_pro_title)
    View proSeparateTitleView;
    @BindView(R.id.tv_pro)
    TextView proMenuTv;
    @BindView(R.id.iv_banner)
    ImageView patternIv;
    @BindView(com.weltetec.moledetect.R.id.tv_version)
    TextView versionTv;
    @BindView(R.id.tv_cpu)
    TextView cpuTv;
    @BindView(R.id.tv_model)
    TextView modelTv;
    @BindView(R.id.ll_ins)
    View ll_ins;
    @BindView(R.id.tv_max_body)
    TextView maxBodyTv;
    @BindView(R.id.tv_max_face)
    TextView maxFaceTv;
    @BindView(R.id.ll_clean_cache)
    LinearLayout cleanCacheLl;
    @BindView(R.id.tv_cache_size)
    TextView cacheSizeTv;
    @BindView(R.id.tv_clean_cache)
    TextView cleanCacheTv;
    @BindView(R.id.tv_detect_mode)
    TextView detectModeTv;
    @BindView(R.id.tv_email)
    TextView emailTv;
    @BindView(R.id.view_bar_rate)
    View barRate;
    @BindView(R.id.tv_rate)
    TextView rateTv;

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_setting;
    }

    /**
     * The version text puts the fixed string "1.9.2" and the OS release into a template, picking
     * the HarmonyOS template and version when LocaleHelper reports HarmonyOS and the Android
     * template and Build.VERSION.RELEASE otherwise. After the CPU and model lines it may show the
     * startup popup and then runs each refresh once; onStart runs refreshCacheSize again, so cache
     * size is requested twice on first display.
     */
    private void initViews() {
        // version
        String strVersion = String.format(getString(LocaleHelper.isHarmonyOs() ? R.string.version_harmony : R.string.version_android), "1.9.2",
                LocaleHelper.isHarmonyOs() ? LocaleHelper.getHarmonyVersion() : Build.VERSION.RELEASE);
        versionTv.setText(strVersion);
        // cpu
        cpuTv.setText(String.format(getString(R.string.cpu_display), LocaleHelper.getCpuName()));
        modelTv.setText(String.format(getString(R.string.model_display), LocaleHelper.getDeviceModel()));

        showStartupPopup();

        refreshMaxCounts();
        refreshCacheSize();
        refreshDetectMode();
        refreshEmail();
        refreshRateVisibility();
    }

    /**
     * Shows AboutView only when StartupConfig allows it; clickAbout opens the same view on demand
     * without this check.
     */
    private void showStartupPopup() {
        if (StartupConfig.shouldShowStartupPopup()) {
            AboutView dialog = new AboutView(this);
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResumeHelper.onResume(this);
    }

    /**
     * Runs on every return to the foreground, so the badge, pro row and cache size show changes
     * made on other screens, such as a reset unread count after feedback or a cache cleared in
     * CacheActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshUnreadCount();
        refreshProVisibility();
        refreshCacheSize();
        BannerAnimator.start(patternIv);
        // The isRegistered check keeps the activity from being registered on the bus twice.
        if (!VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the banner animation and unsubscribes, so VIP events are handled only between
        // onStart and onStop.
        BannerAnimator.stop();
        VipEventBus.get().unregister(this);
    }

    /**
     * MAIN thread mode makes the view changes in refreshProVisibility run on the UI thread
     * whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        refreshProVisibility();
    }

    @OnClick(com.weltetec.moledetect.R.id.iv_back)
    void clickBack() {
        finish();
    }

    @OnClick(R.id.tv_tutorials)
    void clickTutorials() {
        // Drops the tap when ClickThrottle rejects it. Other handlers pass 200, 500 or 800 to the
        // same check.
        if (!ClickThrottle.canClick(500)) {
            return;
        }
        TutorialActivity.start(this, null, -1);
        EventReporter.report("settings_tutorials", "1.7.0");
    }

    @OnClick(R.id.tv_about)
    void clickAbout() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        AboutView dialog = new AboutView(this);
        dialog.show();
        EventReporter.report("settings_aboutus", "2.3.0");
    }

    @OnClick(R.id.tv_share)
    void clickShare() {
        ShareHelper dialog = new ShareHelper(this);
        dialog.share();
        EventReporter.report("settings_share", "1.4.0");
    }

    @OnClick(R.id.tv_rate)
    void clickRate() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        MarketUtil.openMarket(this, getPackageName());
        EventReporter.report("settings_rateus", "1.4.0");
    }

    @OnClick(R.id.tv_privacy)
    void clickPrivacy() {
        if (!ClickThrottle.canClick(500)) {
            return;
        }
        BrowserUtil.openUrl(this, Uri.parse(getString(R.string.privacy_policy_website)));
    }

    @OnClick(R.id.ll_contact)
    void clickFaq() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        FaqActivity.start(this);
        EventReporter.report("settings_contact", "2.9.0");
    }

    @OnClick(R.id.ll_feedback)
    void clickFeedback() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        // The bulletin is read off the main thread, and FeedbackManager is given its bulletin flag
        // and callback before startFeedback is called on the main thread. With no bulletin the
        // callback is cleared; otherwise it opens a BulletinDialog on whatever activity the
        // feedback flow passes in. The whole result is dropped if this activity is finishing or
        // destroyed by then.
        ThreadUtils.runBackground(() -> {
            BulletinBean bulletinBean = BulletinManager.getBulletin();
            ThreadUtils.runOnMain(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (bulletinBean == null) {
                    FeedbackManager.getInstance().setHasBulletin(false);
                    FeedbackManager.getInstance().setBulletinCallback(null);
                } else {
                    FeedbackManager.getInstance().setHasBulletin(true);
                    FeedbackManager.getInstance().setBulletinCallback(activity -> {
                        BulletinDialog bulletinDialog = new BulletinDialog(activity);
                        bulletinDialog.setBulletin(bulletinBean);
                        bulletinDialog.show();
                    });
                }

                FeedbackManager.getInstance().startFeedback(this);
                // Resetting the shared count means the next onStart hides the unread badge.
                AppState.unreadFeedbackCount = 0;
                EventReporter.report("settings_feedback", "1.4.0");
            });
        });

    }

    @OnClick(R.id.tv_sub_info)
    void clickSubInfo() {
        startActivity(new Intent(this, SubInfoActivity.class));
        EventReporter.report("settings_info", "1.4.0");
    }

    /**
     * Both the VIP banner and the pro menu row are bound to this handler.
     */
    @OnClick(R.id.tv_pro)
    void clickPro(View view) {
        if (!ClickThrottle.canClick(500)) {
            return;
        }
        ProParams params = ProParams.newInstance(3
                , new String[]{"paypage_settings"}
                , new String[]{"paypage_settings_unlock"}
                , null);
        ProActivity.launchPro(this, params);
    }

    @OnClick(R.id.ll_ins)
    void clickIns() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        EventReporter.report("settings_instagram", "2.2.0");
        FilterConfigManager.openInstagram(this);
    }

    /**
     * The dialog opens with EditConstants.getMaxCountLimit() as the upper bound and the current
     * body count selected. Its callback gets a confirm flag and the chosen count. A null count or
     * a false flag only reports a close.
     */
    @OnClick(R.id.ll_max_body)
    void clickMaxBody() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        MaxCountDialog dialog = new MaxCountDialog(this);
        SpannableString info = new SpannableString(getString(R.string.max_body_tip));
        dialog.setTip(info);
        dialog.setTitle(getString(R.string.menu_max_body));
        dialog.setIcon(R.drawable.setting_icon_bodies);
        dialog.setButtonText(getString(R.string.max_set_select_finish));
        dialog.setCounts(EditConstants.getMaxCountLimit(), EditConstants.maxBodyCount);
        dialog.setCallback((confirm, integer) -> {
            if (confirm && integer != null) {
                // A choice of 3 is saved at once. Any other value is saved only after
                // showMaxConfirmDialog reports yes. The "_confirm" and "_ok" events are reported
                // when that dialog opens, before the user answers.
                if (integer == 3) {
                    EditConstants.setMaxBodyCount(integer);
                    DetectConfigNotifier.onMaxCountChanged();
                    refreshMaxCounts();
                    EventReporter.report("settings_bodies_confirm_" + String.valueOf(integer), "2.8.0");
                } else {
                    showMaxConfirmDialog(confirm1 -> {
                        if (confirm1) {
                            EditConstants.setMaxBodyCount(integer);
                            DetectConfigNotifier.onMaxCountChanged();
                            refreshMaxCounts();
                            EventReporter.report("settings_bodies_confirm_yes", "2.8.0");
                            EventReporter.report("settings_bodies_confirm_" + String.valueOf(integer), "2.8.0");
                        } else {
                            EventReporter.report("settings_bodies_confirm_no", "2.8.0");
                        }
                    });
                    EventReporter.report("settings_bodies_confirm", "2.8.0");
                    EventReporter.report("settings_bodies_ok", "2.8.0");
                }
            } else {
                EventReporter.report("settings_bodies_close", "2.8.0");
            }
        });
        dialog.showDialog();
        EventReporter.report("settings_bodies", "2.8.0");
    }

    @OnClick(R.id.ll_max_face)
    void clickMaxFace() {
        if (!ClickThrottle.canClick(800)) {
            return;
        }
        String tips = getString(R.string.max_face_tip);
        String highLightTips = getString(R.string.max_face_tip_highlight);
        // If the highlight text is missing, indexOf returns -1 and the start is clamped to 0. The
        // span then colours the first highlight-length characters. For example, a tip "Up to 5
        // faces" with highlight "5 faces" colours indexes 6 to 13.
        int indexStart = Math.max(0, tips.indexOf(highLightTips));
        int indexEnd = indexStart + highLightTips.length();
        SpannableString info = new SpannableString(tips);
        info.setSpan(new ForegroundColorSpan(Color.parseColor("#F77080")), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        MaxCountDialog dialog = new MaxCountDialog(this);
        dialog.setTip(info);
        dialog.setTitle(getString(R.string.menu_max_face));
        dialog.setIcon(R.drawable.setting_icon_faces);
        dialog.setButtonText(getString(R.string.max_set_select_finish));
        dialog.setCounts(EditConstants.getMaxCountLimit(), EditConstants.maxFaceCount);
        dialog.setCallback((confirm, integer) -> {
            if (confirm && integer != null) {
                // Works like clickMaxBody but stores the face count: 3 is saved directly, and
                // other values wait for a yes in showMaxConfirmDialog.
                if (integer == 3) {
                    EditConstants.setMaxFaceCount(integer);
                    DetectConfigNotifier.onMaxCountChanged();
                    refreshMaxCounts();
                    EventReporter.report("settings_faces_confirm_" + String.valueOf(integer), "2.8.0");
                } else {
                    showMaxConfirmDialog(confirm1 -> {
                        if (confirm1) {
                            EditConstants.setMaxFaceCount(integer);
                            DetectConfigNotifier.onMaxCountChanged();
                            refreshMaxCounts();
                            EventReporter.report("settings_faces_confirm_yes", "2.8.0");
                            EventReporter.report("settings_faces_confirm_" + String.valueOf(integer), "2.8.0");
                        } else {
                            EventReporter.report("settings_faces_confirm_no", "2.8.0");
                        }
                    });
                    EventReporter.report("settings_faces_confirm", "2.8.0");
                    EventReporter.report("settings_faces_ok", "2.8.0");
                }
            } else {
                EventReporter.report("settings_faces_close", "2.8.0");
            }
        });
        dialog.showDialog();
        EventReporter.report("settings_faces", "2.8.0");
    }

    @OnClick(R.id.ll_clean_cache)
    void clickCleanCache() {
        if (!ClickThrottle.canClick(500)) {
            return;
        }
        CacheActivity.start(this);
        EventReporter.report("settings_cache_clicktimes", "3.6.0");
    }

    @OnClick(R.id.ll_detect_mode)
    void clickDetectMode() {
        if (!ClickThrottle.canClick(200)) {
            return;
        }
        DetectModeDialog dialog = new DetectModeDialog(this);
        // detectMode 1 is single mode and 0 is multi mode, matching refreshDetectMode. A gesture
        // selection stores 1. The value is saved before the label is redrawn and listeners are
        // notified, so both read the new mode.
        dialog.setSingleMode(EditConstants.detectMode == 1);
        dialog.setCallback(new DetectModeDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSelect(boolean gesture) {
                int mode = gesture ? 1 : 0;
                EditConstants.setDetectMode(mode);
                refreshDetectMode();
                DetectConfigNotifier.onDetectModeChanged();
            }
        });
        dialog.showDialog();
    }

    @OnClick(R.id.ll_official_website)
    void clickOfficialWebsite() {
        if (!ClickThrottle.canClick(500)) {
            return;
        }
        // If no app can handle the VIEW intent, startActivity throws and the exception is ignored.
        // The website event is then not reported.
        try {
            Uri uri = Uri.parse("https://www.app-site.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            EventReporter.report("settings_website", "2.6.0");
        } catch (Exception e) {
        }
    }

    @OnLongClick(R.id.ll_official_website)
    void longClickOfficialWebsite() {
        // A long press copies the official_website string resource as plain text and confirms with
        // a toast. It has no click throttle.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", getString(R.string.official_website));
        cmb.setPrimaryClip(mClipData);
        ToastUtils.show(getString(R.string.copied));
    }


    /**
     * Calls the consumer with false on the negative button and true on the positive one. The
     * consumer is not called if the dialog is dismissed some other way.
     */
    private void showMaxConfirmDialog(androidx.core.util.Consumer<Boolean> aBoolean) {
        String tips = getString(R.string.max_face_warning);
        String divisionTips = getString(R.string.max_warning_devision);
        // highlight the text after the divider
        int indexStart = Math.max(0, tips.indexOf(divisionTips) + 1);
        int indexEnd = tips.length();
        SpannableString info = new SpannableString(tips);
        info.setSpan(new ForegroundColorSpan(Color.parseColor("#F77080")), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setIcon(R.drawable.pop_icon_ps_small);
        dialog.setTitle(getString(R.string.max_set_confirm_title));
        dialog.setTitleColor(Color.parseColor("#856CFF"));
        dialog.setContent(info);
        dialog.setContentTextSize(13);
        dialog.setNegativeText(getString(R.string.interact_no));
        dialog.setPositiveText(getString(R.string.interact_yes));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onNegative() {
                aBoolean.accept(false);
            }

            @Override
            public void onPositive() {
                aBoolean.accept(true);
            }
        });
        dialog.showDialog();
    }

    /**
     * Reads the static counts in EditConstants, so it must run after the setters for the labels to
     * show the new values.
     */
    private void refreshMaxCounts() {
        String maxBodyStr = String.valueOf(EditConstants.maxBodyCount);
        maxBodyTv.setText(maxBodyStr);
        String maxFaceStr = String.valueOf(EditConstants.maxFaceCount);
        maxFaceTv.setText(maxFaceStr);
    }

    /**
     * CacheManager delivers the size through a callback that may arrive off the main thread, so
     * the update is posted with runOnUiThread and skipped once the activity is closing. A size of
     * 12 shows "12M" and enables the row. Zero or less shows "0M", dims the row to 0.6 alpha and
     * disables it, so an empty cache cannot open CacheActivity.
     */
    private void refreshCacheSize() {
        CacheManager.getCacheSize((cacheSize) -> runOnUiThread(() -> {
            if (isDestroyedOrFinishing()) {
                return;
            }
            String strSize = cacheSize > 0 ? cacheSize + "M" : "0M";
            cacheSizeTv.setText(strSize);
            cleanCacheLl.setAlpha(cacheSize > 0 ? 1f : 0.6f);
            cleanCacheLl.setEnabled(cacheSize > 0);
        }));
    }

    private void refreshDetectMode() {
        String value = getString(EditConstants.detectMode == 0 ? R.string.multi_mode : R.string.single_mode);
        detectModeTv.setText(value);
    }

    /**
     * When there is no email bean or no email inside it, the label keeps whatever text it already
     * had.
     */
    private void refreshEmail() {
        ThreadUtils.runBackground(() -> {
            EmailBean emailBean = EmailManager.getEmail();
            ThreadUtils.runOnMain(() -> {
                if (isDestroyedOrFinishing()) {
                    return;
                }

                if (emailBean == null || emailBean.email == null) {
                    return;
                }
                emailTv.setText(emailBean.email.getShowText());
            });
        });
    }

    /**
     * The rate row and its separator bar are hidden when a bulletin exists and shown when
     * BulletinManager returns null.
     */
    private void refreshRateVisibility() {
        ThreadUtils.runBackground(() -> {
            BulletinBean bulletinBean = BulletinManager.getBulletin();
            ThreadUtils.runOnMain(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                boolean rateVisible = bulletinBean != null;

                barRate.setVisibility(rateVisible ? View.GONE : View.VISIBLE);
                rateTv.setVisibility(rateVisible ? View.GONE : View.VISIBLE);
            });
        });
    }

    /**
     * The badge view is looked up by id on each call rather than bound. Any count above zero is
     * shown as its number, for example "3", and zero or less hides the badge.
     */
    private void refreshUnreadCount() {
        TextView tvUnread = findViewById(com.weltetec.moledetect.R.id.tv_unread);
        if (AppState.unreadFeedbackCount <= 0) {
            tvUnread.setVisibility(View.GONE);
        } else {
            tvUnread.setVisibility(View.VISIBLE);
            tvUnread.setText("" + AppState.unreadFeedbackCount);
        }
    }


    /**
     * When needShowVipBanner is true, nothing changes. Otherwise the banner is hidden and the pro
     * separators and menu row are shown. No branch makes the banner visible again, so once hidden
     * it stays hidden for this activity instance.
     */
    private void refreshProVisibility() {
        boolean proEnable = VipManager.getInstance().needShowVipBanner();
        if (proEnable) {
            return;
        }

        vipBannerCl.setVisibility(View.GONE);
        proSeparateView.setVisibility(View.VISIBLE);
        proSeparateTitleView.setVisibility(View.VISIBLE);
        proMenuTv.setVisibility(View.VISIBLE);
    }
}
