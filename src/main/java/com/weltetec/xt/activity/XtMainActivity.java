/*
 * Home screen of an editor app. It binds the home layout, connects the entry cards and the banner
 * pager to flows that open the camera, the album picker or an editor, and runs a chain of startup
 * prompts. onCreate calls setupHeader, which sizes views in posted runnables and schedules
 * checkStartupDialogs. That chain shows at most one of three things: a login dialog, a restore of
 * the last project, or a pro pass dialog. Feature entries pass through runWhenReady and then
 * openRecommendFeature or openMediaEditor, which pick a PermissionGate route. Google sign-in uses
 * request code 1. Preference counters in UserDataStore and DraneTraStore decide how often prompts
 * come back across launches and resumes.
 */
package com.weltetec.xt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import api.upd.UpdateChecker;

import com.cherisher.face.beauty.editor.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.activity.cache.XTCacheActivity;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.dranetra.DraneTraFeatureActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.ABTestInfo;
import com.weltetec.xt.bean.BannerConfig;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FeatureRecommendBean;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.weltetec.xt.server.ReqManager;
import com.weltetec.xt.server.response.dranetra.DraneTraResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;
import com.weltetec.xt.view.CustomNestedScrollView;
import com.weltetec.xt.view.MainDisplayView;
import com.weltetec.xt.view.XConstraintLayout;
import com.prilaren.album.activity.MediaActivity;
import com.prilaren.album.bean.MediaType;
import com.prilaren.gp_delivery.GPDeliveryManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import app.ui.binding.MainEditorBinding;
import app.dialog.AssetsDownloadDialog;
import app.dialog.ExportLoadingDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import d.j.b.w.dialogs.EnterOffsetAnimator;
import d.j.b.w.dialogs.ExitOffsetAnimator;
import d.j.b.w.dranetra.DraneTraDialog;
import d.j.b.w.dranetra.DraneTraDialogUtils;
import d.j.b.w.dranetra.DraneTraShareDialog;
import app.activity.callback.PermissionGate;
import app.dranetra.DraneTraHelper;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.EditSessionStore;
import app.beauty.menu.FeatureGate;
import app.permission.MediaPermissions;
import app.permission.PermissionHelper;
import app.billing.EventReporter;
import app.billing.UserConsentManager;
import app.billing.VipManager;
import app.config.ConfigManager;
import app.prefs.DraneTraStore;
import app.prefs.UserDataStore;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
import app.util.NetworkMonitor;
import app.util.PackageChecker;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import goo.gle.Lo;

import google.secure.SecureGuard;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import spon.bann.BannerSponsor;

/**
 * The fields are public so the static forwarding helpers below and the anonymous listeners can
 * reach them. Most view fields stay null until setupViews has run.
 */
@SuppressLint("NonConstantResourceId")
public class XtMainActivity extends BaseActivity {

    /**
     * Created lazily by setProgressVisible(true) and reused after that. It stays null if the
     * progress dialog has never been shown.
     */
    public LoadingDialog progressDialog;
    /**
     * Assigned in showDraneTraLoginDialog. handleSignInResult dismisses it only when it is
     * non-null. The confirmation dialog's yes button dismisses it through getDraneTraLoginDialog.
     */
    public InteractDialog draneTraLoginDialog;
    public TextView titleView;
    public XConstraintLayout rootLayout;
    public CustomNestedScrollView scrollView;
    public ConstraintLayout contentContainer;
    public ImageView settingsButton, vipBadge;
    public ImageView cacheButton;
    public ConstraintLayout cameraEntry, albumEntry;
    public ConstraintLayout cameraCard;
    public ConstraintLayout faceCard, portraitCard, beautyCard, aiFilterCard, styleEntry;
    public MainDisplayView mainDisplay;
    public ConstraintLayout bottomPanel, bottomPanelExtra;
    public View overlayView, promoView, footerView;
    /**
     * Set to true in onPause and never set back to false in this class. Every resume after the
     * first pause therefore calls showDraneTraPromptIfDue directly.
     */
    public boolean pausedFlag = false;
    /**
     * Comes from the "fromLaunch" intent extra and defaults to false when the extra is absent.
     */
    public boolean fromLaunch;
    /**
     * Captured in onBackPressed after the back navigation runs. onDestroy reads it to decide
     * whether to call DeviceInfo.killApp.
     */
    public boolean taskRoot;
    /**
     * Kept so onKeyboardLayoutChanged can remove the listener after its first callback. It is null
     * before registration and after removal.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Created once by getActionRunner and shared by every runWhenReady call whose asset type is
     * not ready.
     */
    public AssetsDownloadDialog pendingActionRunner;
    public MainEditorBinding binding;

    /**
     * Starts this activity with FLAG_ACTIVITY_CLEAR_TOP and the fromLaunch extra. It then asks
     * ActivityStack to finish every activity except this class, so the caller is also closed.
     */
    public static void launchClearTop(Activity activity, boolean fromLaunch) {
        Intent intent = new Intent(activity, XtMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromLaunch", fromLaunch);
        activity.startActivity(intent);
        ActivityStack.finishAllExcept(XtMainActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_xt_main;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        // Every view field is read from the binding here. initListener, setupHeader and the sizing
        // runnables dereference these fields, so this binding must exist before they run.
        binding = MainEditorBinding.bind(getContentView());
        rootLayout = binding.rootView;
        titleView = binding.tvDebug;
        overlayView = binding.viewBottomBg;
        scrollView = binding.scrollView;
        contentContainer = binding.clTopBar;
        settingsButton = binding.ivSetting;
        vipBadge = binding.ivPro;
        cacheButton = binding.ivResourceCenter;
        cameraEntry = binding.clCameraBtn;
        albumEntry = binding.clGalleryBtn;
        cameraCard = binding.clCameraBtn2;
        faceCard = binding.clGalleryBtn2;
        portraitCard = binding.clRetouch;
        beautyCard = binding.clMakeup;
        aiFilterCard = binding.clHair;
        styleEntry = binding.clFilter;
        mainDisplay = binding.displayView;
        bottomPanel = binding.clBottomArea;
        bottomPanelExtra = binding.clBottomBar;
        promoView = binding.cardView;
        footerView = binding.placeholderView;
        // Exactly one of styleEntry and clTemplate ends up visible. The template entry wins only
        // when the AB info exists, showTemplateEnter is true and FeatureGate.isEffectsSafe is
        // true. A null AB info falls back to the filter entry.
        ABTestInfo abTestInfo = ConfigManager.getAbTestInfo(false);
        if (abTestInfo != null && abTestInfo.showTemplateEnter() && FeatureGate.isEffectsSafe()) {
            styleEntry.setVisibility(View.GONE);
            binding.clTemplate.setVisibility(View.VISIBLE);
        } else {
            styleEntry.setVisibility(View.VISIBLE);
            binding.clTemplate.setVisibility(View.GONE);
        }
    }

    /**
     * These static helpers forward to instance methods. The anonymous listeners further down call
     * them with an explicit activity reference.
     */
    public static boolean checkLoginThenOpen(XtMainActivity activity) {
        return activity.requestLoginOrPrivilege();
    }

    public static void startCameraWithIntent(XtMainActivity activity, FeatureIntent intent) {
        activity.openCameraGated(intent);
    }

    public static void startGoogleSignIn(XtMainActivity activity) {
        activity.launchGoogleSignIn();
    }

    public static void runAfterGate(XtMainActivity activity, int assetType, Runnable action) {
        activity.runWhenReady(assetType, action);
    }

    public static InteractDialog getDraneTraLoginDialog(XtMainActivity activity) {
        return activity.draneTraLoginDialog;
    }

    /**
     * When a saved-state bundle is present, the recreated activity finishes at once instead of
     * rebuilding the home screen.
     */
    @Override
    public void restoreFromBundle(Bundle savedInstanceState) {
        super.restoreFromBundle(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
        }
    }

    /**
     * The four attach/show calls run before super.onCreate. After it, the order matters:
     * setupHeader reads bound views and schedules the startup check, initListener wires the
     * clicks, and registerLayoutListener measures the status bar once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SecureGuard.attach(this);
        Lo.show(this);
        UpdateChecker.attach(this);
        BannerSponsor.attach(this);
        super.onCreate(savedInstanceState);
        fromLaunch = getIntent().getBooleanExtra("fromLaunch", false);
        UserConsentManager.getInstance().initConsent(this);
        setupHeader();
        initListener();
        registerLayoutListener();
    }

    /**
     * Hands checkStartupDialogs to ThreadUtils.post instead of calling it inline from setupHeader.
     */
    public final void scheduleStartupCheck() {
        ThreadUtils.post(this::checkStartupDialogs);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshVipBadge();
        UserConsentManager.getInstance().showConsentForm(this);
        EventReporter.homeShow();
        EventReporter.homeEnter();
        // Resumes are counted only after the first pro pass prompt was dismissed.
        // showDraneTraPromptIfDue uses this count to re-prompt on every third resume.
        if (UserDataStore.getBoolean("HOME_PRO_PASS_CLICK_CANCEL", false)) {
            UserDataStore.putInt("HOME_RESUME_COUNT", UserDataStore.getInt("HOME_RESUME_COUNT", 0) + 1);
        }
        // pausedFlag is false on the very first resume, so the startup chain alone decides the
        // first prompt. Later resumes call showDraneTraPromptIfDue after the resume counter above
        // has been incremented.
        if (pausedFlag) {
            showDraneTraPromptIfDue();
        }
    }

    /**
     * The badge is hidden when either isVip or isPremium is true, and shown otherwise. The
     * finished check matters because the event bus can also call this.
     */
    public final void refreshVipBadge() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        boolean isVipOrClosed = VipManager.getInstance().isVip() || VipManager.getInstance().isPremium();
        vipBadge.setVisibility(isVipOrClosed ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedFlag = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskRoot) {
            DeviceInfo.killApp();
        }
    }

    /**
     * The result code is not checked for request 1. A failed or cancelled sign-in yields a failed
     * task, and getResult then throws into the catch branch of handleSignInResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
        // Request code 85 is the pro page opened by openDraneTraOrHome. The share dialog follows
        // only on RESULT_OK.
        if (requestCode == 85 && resultCode == RESULT_OK) {
            new DraneTraShareDialog(this).show();
        }
    }

    /**
     * Several views share handlers. albumEntry and faceCard both open the media picker, and
     * cameraEntry and cameraCard both open the camera. styleEntry leads to requestFaceRecommend
     * and clTemplate to requestStyleRecommend.
     */
    public final void initListener() {
        titleView.setOnClickListener(this::onNoOpClick);
        settingsButton.setOnClickListener(this::onSettingsClick);
        vipBadge.setOnClickListener(this::onVipBadgeClick);
        cacheButton.setOnClickListener(this::onCacheClick);
        portraitCard.setOnClickListener(this::onPortraitClick);
        beautyCard.setOnClickListener(this::onBeautyClick);
        aiFilterCard.setOnClickListener(this::onAiFilterClick);
        styleEntry.setOnClickListener(this::onFaceClick);
        binding.clTemplate.setOnClickListener(this::onStyleClick);
        // pagerListener is an instance field initialised at its declaration, so it is already
        // non-null when this runs from onCreate.
        mainDisplay.setPagerListener(pagerListener);
        cameraEntry.setOnClickListener(this::onCameraButtonClick);
        albumEntry.setOnClickListener(this::onAlbumButtonClick);
        cameraCard.setOnClickListener(this::onCameraCardClick);
        faceCard.setOnClickListener(this::onMediaPickerClick);
    }

    private void onMediaPickerClick(View view) {
        openMediaPicker();
    }

    /**
     * titleView is hidden in setupHeader, and its click handler runs the empty noOpAction.
     */
    private void onNoOpClick(View view) {
        noOpAction();
    }

    private void onAlbumButtonClick(View view) {
        openMediaPicker();
    }

    private void onSettingsClick(View view) {
        openSettings();
    }

    private void onVipBadgeClick(View view) {
        openDraneTraOrHome();
    }

    private void onCacheClick(View view) {
        openCacheList();
    }

    private void onPortraitClick(View view) {
        requestPortraitRecommend();
    }

    private void onBeautyClick(View view) {
        openBeautyRecommend();
    }

    private void onAiFilterClick(View view) {
        requestAiFilterRecommend();
    }

    private void onFaceClick(View view) {
        requestFaceRecommend();
    }

    private void onStyleClick(View view) {
        requestStyleRecommend();
    }

    private void onCameraButtonClick(View view) {
        openCameraFeature();
    }

    private void onCameraCardClick(View view) {
        openCameraFeature();
    }

    public final void noOpAction() {
    }

    /**
     * Returns without doing anything unless ClickThrottle.isIntervalElapsed(1000) passes.
     * Screen-opening entries here use 1000 and the feature cards use 500.
     */
    public final void openSettings() {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        startActivity(new Intent(this, XTSettingActivity.class));
    }

    public final void openCacheList() {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        XTCacheActivity.start(this, false);
        EventReporter.homeCacheClick();
    }

    /**
     * Worked example: when showAIFilter is true the bean gets featureId 45 and fromType 11;
     * otherwise it gets 55 and 4. featureType 1 makes openRecommendFeature choose MediaType.IMAGE.
     * Asset type 0 makes runWhenReady run the lambda at once.
     */
    public final void requestAiFilterRecommend() {
        if (!ClickThrottle.isIntervalElapsed(500)) {
            return;
        }
        EventReporter.homeAiFilterClick();
        runAfterGate(this, 0, () -> {
            FeatureRecommendBean recommendBean = new FeatureRecommendBean();
            recommendBean.featureType = 1;
            ABTestInfo aiFilterInfo = ConfigManager.getAbTestInfo(false);
            int fromType;
            if (aiFilterInfo != null && aiFilterInfo.showAIFilter()) {
                recommendBean.featureId = 45;
                fromType = 11;
            } else {
                recommendBean.featureId = 55;
                fromType = 4;
            }
            recommendBean.otherFeatureId = -1;
            recommendBean.panelMap = new HashMap<>();
            openRecommendFeature(fromType, recommendBean);
        });
    }

    public final void requestFaceRecommend() {
        if (!ClickThrottle.isIntervalElapsed(500)) {
            return;
        }
        EventReporter.homeFaceClick();
        // Asset type 0 is always ready in runWhenReady, so buildFaceRecommend runs synchronously.
        runAfterGate(this, 0, this::buildFaceRecommend);
    }

    public final void requestPortraitRecommend() {
        if (!ClickThrottle.isIntervalElapsed(500)) {
            return;
        }
        EventReporter.homePortraitClick();
        runAfterGate(this, 0, this::buildPortraitRecommend);
    }

    /**
     * Unlike the other card handlers, this one reports no click event before running
     * buildStyleRecommend through the asset-type-0 gate.
     */
    public final void requestStyleRecommend() {
        if (!ClickThrottle.isIntervalElapsed(500)) {
            return;
        }
        runAfterGate(this, 0, this::buildStyleRecommend);
    }

    /**
     * Builds its bean inline without runAfterGate. featureType 1 and fromType 3 open the image
     * picker for featureId 48.
     */
    public final void openBeautyRecommend() {
        if (!ClickThrottle.isIntervalElapsed(500)) {
            return;
        }
        EventReporter.homeBeautyClick();
        FeatureRecommendBean recommendBean = new FeatureRecommendBean();
        recommendBean.featureType = 1;
        recommendBean.featureId = 48;
        recommendBean.otherFeatureId = -1;
        recommendBean.panelMap = new HashMap<>();
        openRecommendFeature(3, recommendBean);
    }

    /**
     * Marks the FeatureIntent with type 10 and passes it to openCameraGated, which blocks touches
     * until the camera session load calls back.
     */
    public final void openCameraFeature() {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        EventReporter.homeCameraClick();
        FeatureIntent cameraIntent = new FeatureIntent();
        cameraIntent.type = 10;
        openCameraGated(cameraIntent);
    }

    /**
     * The continuous-camera counter is reset to 0 before the permission check, so it is cleared
     * even when this tap only triggers a permission request. In that case the picker does not open
     * from this call.
     */
    public final void openMediaPicker() {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        UserDataStore.putInt("CONTINUOUS_OPEN_CAMERA_COUNT", 0);
        if (PermissionHelper.needsPermission(this)) {
            PermissionHelper.requestPermission(this);
            return;
        }
        EventReporter.homeAlbumClick();
        MediaType mediaType = MediaType.IMAGE;
        // Video shows up alongside images only when FeatureGate.isVersionAboveThree is true.
        // fromType 1 is sent with no FeatureIntent.
        if (FeatureGate.isVersionAboveThree()) {
            mediaType = MediaType.ALL;
        }
        EditIntent editIntent = new EditIntent(0);
        editIntent.fromType = 1;
        openMediaEditor(mediaType, null, null, editIntent);
    }

    public final void openDraneTraOrHome() {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        // With the new flow enabled, DraneTraFeatureActivity opens with no extras. Otherwise the
        // billing screen opens with KEY_ENTER_FROM_TYPE 16.
        if (DraneTraStore.isNewDraneTraEnabled()) {
            startActivity(new Intent(this, DraneTraFeatureActivity.class));
        } else {
            HashMap<String, Object> extras = new HashMap<String, Object>() {
                {
                    put("KEY_ENTER_FROM_TYPE", 16);
                }
            };
            // Request code 85 is used only while a pro pass or Ramadan offer is eligible. Only
            // that launch can lead to the share dialog in onActivityResult; the plain start gives
            // no result back.
            if (DraneTraStore.shouldShowDraneTra() || DraneTraStore.isRamadanPromoEligible()) {
                XTBillingActivity.startForResult(this, extras, 85);
            } else {
                XTBillingActivity.start(this, extras);
            }
        }
    }

    /**
     * Maps featureType to a media type: 1 gives IMAGE, 2 gives VIDEO and 3 gives ALL. Any other
     * value returns without opening anything. For example, buildFaceRecommend on a version above
     * three sets type 3, which gives ALL.
     */
    public final void openRecommendFeature(int fromType, FeatureRecommendBean recommendBean) {
        FeatureIntent featureIntent = FeatureIntent.recommendIntent(recommendBean.name, recommendBean.featureId);
        EditIntent editIntent = new EditIntent(0);
        editIntent.fromType = fromType;
        int type = recommendBean.featureType;
        MediaType mediaType;
        if (type == 1) {
            mediaType = MediaType.IMAGE;
        } else if (type == 2) {
            mediaType = MediaType.VIDEO;
        } else {
            if (type != 3) {
                return;
            }
            mediaType = MediaType.ALL;
        }
        openMediaEditor(mediaType, null, featureIntent, editIntent);
    }

    /**
     * Returns whatever EditSessionStore.restoreLastProject returns and passes it
     * openSnapshotInEditor as the callback. checkStartupDialogs skips the pro pass prompt when
     * this returns true.
     */
    public final boolean requestLoginOrPrivilege() {
        return EditSessionStore.restoreLastProject(this, this::openSnapshotInEditor);
    }

    /**
     * The branch on MediaPermissions.needsMediaPermissions picks either the media-permission route
     * or the storage-permission route in PermissionGate. Both routes get the same media type and
     * intents.
     */
    public void openMediaEditor(MediaType mediaType, MediaType disabledType, FeatureIntent featureIntent, EditIntent editIntent) {
        if (MediaPermissions.needsMediaPermissions()) {
            PermissionGate.openWithMediaPermission(this, mediaType, null, featureIntent, editIntent);
        } else {
            PermissionGate.openWithStoragePermission(this, mediaType, null, featureIntent, editIntent);
        }
    }

    /**
     * Clears MediaActivity's album state before AlbumActivity opens with all four arguments.
     * openAlbum and showAlbum both reach the picker through here.
     */
    public void openAlbumPicker(MediaType mediaType, MediaType disabledType, FeatureIntent featureIntent, EditIntent editIntent) {
        MediaActivity.clearAlbumState();
        AlbumActivity.openAlbum(this, mediaType, disabledType, featureIntent, editIntent);
    }

    public void openAlbum(MediaType mediaType, MediaType disabledType, FeatureIntent featureIntent, EditIntent editIntent) {
        openAlbumPicker(mediaType, disabledType, featureIntent, editIntent);
    }

    public void showAlbum(MediaType mediaType, MediaType disabledType, FeatureIntent featureIntent, EditIntent editIntent) {
        openAlbumPicker(mediaType, disabledType, featureIntent, editIntent);
    }

    /**
     * resumeSnapshot and reopenSnapshot both end in openVideoOrImageSnapshot.
     */
    public void resumeSnapshot(ProjectSnapshot snapshot) {
        openVideoOrImageSnapshot(snapshot);
    }

    public void reopenSnapshot(ProjectSnapshot snapshot) {
        openVideoOrImageSnapshot(snapshot);
    }

    /**
     * Same permission split as openMediaEditor, applied to reopening a saved project.
     */
    public void openSnapshotInEditor(ProjectSnapshot snapshot) {
        if (MediaPermissions.needsMediaPermissions()) {
            PermissionGate.openProjectWithMedia(this, snapshot);
        } else {
            PermissionGate.openProjectWithStorage(this, snapshot);
        }
    }

    /**
     * ORs 16 into the media's flags on the snapshot's own object; for example, flags 1 becomes 17.
     * It then opens the matching editor. Media that is neither video nor image opens nothing.
     */
    public void openVideoOrImageSnapshot(ProjectSnapshot snapshot) {
        BaseEditMedia editMedia = snapshot.editMedia;
        if (editMedia instanceof VideoEditMedia) {
            VideoEditMedia media = (VideoEditMedia) editMedia;
            media.flags |= 16;
            VideoEditActivity.launch(this, media, snapshot.editLog);
        } else if (editMedia instanceof ImageEditMedia) {
            ImageEditMedia media = (ImageEditMedia) editMedia;
            media.flags |= 16;
            ImageEditActivity.launch(this, media, snapshot.editLog);
        }
    }

    /**
     * Runs on the main thread, and only while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        refreshVipBadge();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered checks keep register and unregister from running twice for this
        // subscriber.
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

    /**
     * Back presses are throttled to one per 1000 ms. taskRoot is read after super.onBackPressed so
     * onDestroy knows whether this activity was the root of its task.
     */
    @Override
    public void onBackPressed() {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        super.onBackPressed();
        taskRoot = isTaskRoot();
    }

    // Login prompt first, then the project restore prompt, then the pro pass prompt.
    private void checkStartupDialogs() {
        if (!showLoginPromptIfNeeded()) {
            if (!requestLoginOrPrivilege()) {
                showDraneTraPromptIfDue();
            }
        }
    }

    /**
     * A login prompt needs all of these: the user is not VIP, the new flow is enabled,
     * SHOW_LOGIN_DIALOG is still true (default true), no GOOGLE_ACCOUNT is stored,
     * PRO_PASS_LAUNCH_TIME is less than LAUNCH_TIME, and the network is connected. With both
     * counters at their default of 0, the comparison 0 < 0 fails and nothing is shown.
     */
    public final boolean showLoginPromptIfNeeded() {
        boolean showDialog = DraneTraStore.readBoolean("SHOW_LOGIN_DIALOG", true);
        int launchTime = DraneTraStore.readInt("LAUNCH_TIME", 0);
        boolean canShow = !VipManager.getInstance().isVip()
                && DraneTraStore.isNewDraneTraEnabled()
                && showDialog
                && TextUtils.isEmpty(DraneTraStore.readString("GOOGLE_ACCOUNT"))
                && DraneTraStore.readIntOrZero("PRO_PASS_LAUNCH_TIME") < launchTime
                && NetworkMonitor.isConnected();
        Log.e("XtMainActivity", "showLoginDialog: " + NetworkMonitor.isConnected());

        // Returning true stops checkStartupDialogs before the restore and pro pass steps, even
        // though the dialog itself is posted with runOnUiThread.
        if (canShow) {
            runOnUiThread(this::showDraneTraLoginDialog);
            return true;
        }
        return false;
    }

    /**
     * Nothing happens unless shouldShowDraneTra or isRamadanPromoEligible is true.
     */
    public final void showDraneTraPromptIfDue() {
        if (DraneTraStore.shouldShowDraneTra() || DraneTraStore.isRamadanPromoEligible()) {
            int launchTime = UserDataStore.getInt("enter_app_time", 0);
            boolean shown = UserDataStore.getBoolean("HOME_PRO_PASS_ENTER_SHOW", false);
            // The first prompt appears only when enter_app_time is exactly 2 and the prompt has
            // not been shown before. The shown flag is written before the dialog opens, so a
            // second call cannot repeat it. Dismissing sets HOME_PRO_PASS_CLICK_CANCEL, which
            // starts resume counting in onResume.
            if (launchTime == 2 && !shown) {
                UserDataStore.putBoolean("HOME_PRO_PASS_ENTER_SHOW", true);
                showDraneTraPromptDelayed(new DraneTraDialog.DraneTraListener() {
                    @Override
                    public void onUpgrade() {
                        if (DraneTraStore.isRamadanPromoVisible()) {
                            EventReporter.campaignDraneTraClick();
                        } else {
                            EventReporter.draneTraClick();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        UserDataStore.putBoolean("HOME_PRO_PASS_CLICK_CANCEL", true);
                    }
                });
            } else {
                boolean clickCancel = UserDataStore.getBoolean("HOME_PRO_PASS_CLICK_CANCEL", false);
                int popupCount = UserDataStore.getInt("HOME_PRO_PASS_SHOW_COUNT", 0);
                int resumeCount = UserDataStore.getInt("HOME_RESUME_COUNT", 0);
                // Example of the repeat rule: resume counts 3, 6 and 9 raise
                // HOME_PRO_PASS_SHOW_COUNT from 0 to 1, 2 and 3. At count 12 the show count is 3,
                // which fails the check, so at most three repeat prompts appear. A count of 0 is
                // excluded even though 0 % 3 is 0.
                if (clickCancel && popupCount < 3 && resumeCount > 0 && resumeCount % 3 == 0) {
                    UserDataStore.putInt("HOME_PRO_PASS_SHOW_COUNT", popupCount + 1);
                    showDraneTraPromptDelayed(new DraneTraDialog.DraneTraListener() {
                        @Override
                        public void onUpgrade() {
                            if (DraneTraStore.isRamadanPromoVisible()) {
                                EventReporter.campaignDraneTraClick();
                            } else {
                                EventReporter.draneTraClick();
                            }
                        }

                        @Override
                        public void onDismiss() {
                            // On dismiss, the repeat prompt passes its own listener to
                            // DraneTraDialogUtils.attachListener instead of writing the cancel
                            // flag again.
                            DraneTraDialogUtils.attachListener(this);
                        }
                    });
                }
            }
        }
    }

    /**
     * The finished check is needed because this runs from a runOnUiThread post.
     */
    private void showDraneTraLoginDialog() {
        XtMainActivity activity = this;
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
        EventReporter.loginDialogShow();
        // Clearing SHOW_LOGIN_DIALOG makes later startup checks fail the showDialog condition, so
        // this dialog opens once per stored flag. The tracked event fires only until an account
        // insert has succeeded.
        DraneTraStore.writeBoolean("SHOW_LOGIN_DIALOG", false);
        if (!DraneTraStore.readBoolean("INSERT_GP_ACCOUNT_SUCCESS", false)) {
            EventReporter.trackedLoginDialogShow();
        }
        // The panel is 300 by 220 dp. setDismissOnClick(false) keeps the dialog open after a
        // button press, so the code dismisses it itself on success or on confirmation.
        activity.draneTraLoginDialog = new InteractDialog(activity)
                .setPanelSize(ScreenUtils.dpToPx(300.0F), ScreenUtils.dpToPx(220.0F))
                .setTitleLabel(activity.getString(R.string.pro_pass_login_title))
                .setContentText(activity.getString(R.string.pro_pass_login_content))
                .setInactiveLabel(activity.getString(R.string.xt_Cancel))
                .setActiveLabel(activity.getString(R.string.pro_pass_login))
                .setListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        super.onActive();
                        // Sign-in starts only when the package named here is installed. Otherwise
                        // a toast appears and the login dialog stays open.
                        if (!PackageChecker.isPackageInstalled("com.android.vending")) {
                            ToastUtils.showText(activity.getString(R.string.goople_play_not_install));
                            return;
                        }
                        startGoogleSignIn(activity);
                    }

                    // Cancel does not close the login dialog; it opens a 300 by 194 dp
                    // confirmation. Yes dismisses the login dialog and goes on to the last-project
                    // restore. No closes only the confirmation.
                    @Override
                    public void onInactive() {
                        super.onInactive();
                        new InteractDialog(activity).setPanelSize(ScreenUtils.dpToPx(300.0F), ScreenUtils.dpToPx(194.0F))
                                .setTitleLabel(activity.getString(R.string.text_warning_title))
                                .setContentText(activity.getString(R.string.login_warning_cotent))
                                .setInactiveLabel(activity.getString(R.string.login_no))
                                .setActiveLabel(activity.getString(R.string.login_yes))
                                .setListener(new InteractDialog.EmptyInteractListener() {
                                    @Override
                                    public void onActive() {
                                        super.onActive();
                                        getDraneTraLoginDialog(activity).dismiss();
                                        checkLoginThenOpen(activity);
                                    }

                                    @Override
                                    public void onInactive() {
                                        super.onInactive();
                                    }
                                })
                                .show();
                    }
                })
                .setDismissOnClick(false);
        activity.draneTraLoginDialog.show();
        // After 20000 ms, dismissProgress hides the progress dialog whatever the sign-in state is,
        // unless the activity is finished by then.
        ThreadUtils.postDelayed(activity::dismissProgress, 20000);
    }

    private void dismissProgress() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        setProgressVisible(false);
    }

    /**
     * Shows the progress dialog and requests the email scope. It signs the client out before
     * launching the intent, so no cached account is reused silently. The result comes back through
     * request code 1.
     */
    public final void launchGoogleSignIn() {
        setProgressVisible(true);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        client.signOut();
        startActivityForResult(client.getSignInIntent(), 1);
    }

    /**
     * Failure handling: getResult throws when the task failed, and the catch logs it, reports a
     * tracked failure until an insert has succeeded, and shows a toast. The finally block hides
     * the progress dialog on both paths as soon as this method returns, before the server replies.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> task) {
        ExportLoadingDialog loadingDialog = new ExportLoadingDialog(this, getString(R.string.Loading));
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            DraneTraStore.writeString("GOOGLE_ACCOUNT", account.getEmail());
            if (draneTraLoginDialog != null) {
                draneTraLoginDialog.dismiss();
            }
            // A one-element array lets the cancel lambda write a flag that the response lambda
            // reads. isLoaded is shared with onSignInTimeout so the timeout does nothing once the
            // response has been handled.
            boolean[] isCancel = new boolean[]{false};
            AtomicBoolean isLoaded = new AtomicBoolean(false);
            loadingDialog.setOnCancelListener(dialog -> isCancel[0] = true);
            loadingDialog.show();
            ReqManager.insertDraneTra(account.getEmail(), new ReqManager.ReqCallback<DraneTraResponse>() {
                @Override
                public void onResponse(DraneTraResponse resp, ResponseBean responseBean) {
                    // The response is handled on the UI thread. It is dropped if the user
                    // cancelled the loading dialog or the activity has finished.
                    XtMainActivity.this.runOnUiThread(() -> {
                        if (isCancel[0]) {
                            return;
                        }
                        if (XtMainActivity.this.isFinishedOrDestroyed()) {
                            return;
                        }
                        isLoaded.set(true);
                        loadingDialog.dismiss();
                        // A null or unsuccessful response bean starts DraneTraHelper polling.
                        // Success sets INSERT_GP_ACCOUNT_SUCCESS, which silences the tracked login
                        // events from then on.
                        if (responseBean == null || !responseBean.isMiscSuccessful()) {
                            if (!DraneTraStore.readBoolean("INSERT_GP_ACCOUNT_SUCCESS", false)) {
                                EventReporter.trackedLoginFail();
                            }
                            DraneTraHelper.startPolling();
                        } else {
                            if (!DraneTraStore.readBoolean("INSERT_GP_ACCOUNT_SUCCESS", false)) {
                                EventReporter.trackedLoginSuccess();
                            }
                            EventReporter.loginSuccess();
                            DraneTraStore.writeBoolean("INSERT_GP_ACCOUNT_SUCCESS", true);
                        }
                    });
                }
            });
            // If no response has arrived 10000 ms after the request, onSignInTimeout closes the
            // loading dialog and starts polling.
            ThreadUtils.postDelayed(() -> onSignInTimeout(isCancel, isLoaded, loadingDialog), 10000);
        } catch (Exception e) {
            Log.e("XtMainActivity", "handleSignInResult: ", e);
            if (!DraneTraStore.readBoolean("INSERT_GP_ACCOUNT_SUCCESS", false)) {
                EventReporter.trackedLoginFail();
            }
            ToastUtils.showText(getString(R.string.pro_pass_login_failed));
        } finally {
            setProgressVisible(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to both PermissionHelper and PermissionGate. The runnable given to
        // PermissionHelper requests the permission again through requestCameraPermission.
        PermissionHelper.onPermissionResult(this, permissions, grantResults, () -> requestCameraPermission(), null, null);
        PermissionGate.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void requestCameraPermission() {
        PermissionHelper.requestPermission(this);
    }

    /**
     * featureId 5 with fromType 10. featureType becomes 3 (ALL media) on versions above three, and
     * stays 1 (images) otherwise.
     */
    private void buildFaceRecommend() {
        FeatureRecommendBean recommendBean = new FeatureRecommendBean();
        recommendBean.featureType = 1;
        if (FeatureGate.isVersionAboveThree()) {
            recommendBean.featureType = 3;
        }
        recommendBean.featureId = 5;
        recommendBean.otherFeatureId = -1;
        recommendBean.panelMap = new HashMap<>();
        openRecommendFeature(10, recommendBean);
    }

    /**
     * featureId 24 with fromType 2, using the same image-or-all choice as buildFaceRecommend.
     */
    private void buildPortraitRecommend() {
        FeatureRecommendBean recommendBean = new FeatureRecommendBean();
        recommendBean.featureType = 1;
        if (FeatureGate.isVersionAboveThree()) {
            recommendBean.featureType = 3;
        }
        recommendBean.featureId = 24;
        recommendBean.otherFeatureId = -1;
        recommendBean.panelMap = new HashMap<>();
        openRecommendFeature(2, recommendBean);
    }

    /**
     * Always image-only: featureType 1, featureId 72 and fromType 12.
     */
    private void buildStyleRecommend() {
        FeatureRecommendBean recommendBean = new FeatureRecommendBean();
        recommendBean.featureType = 1;
        recommendBean.featureId = 72;
        recommendBean.otherFeatureId = -1;
        recommendBean.panelMap = new HashMap<>();
        openRecommendFeature(12, recommendBean);
    }

    /**
     * The checks run in order: user cancel, response already handled, activity finished. Only when
     * all three pass does it mark loaded, dismiss the dialog and start polling.
     */
    private void onSignInTimeout(boolean[] isCancel, AtomicBoolean isLoaded, ExportLoadingDialog loadingDialog) {
        if (isCancel[0]) {
            return;
        }
        if (isLoaded.get()) {
            return;
        }
        if (isFinishedOrDestroyed()) {
            return;
        }
        isLoaded.set(true);
        loadingDialog.dismiss();
        DraneTraHelper.startPolling();
    }

    /**
     * Hiding before the dialog was ever created does nothing, because progressDialog is still
     * null.
     */
    public final void setProgressVisible(boolean visible) {
        if (visible) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Touches on the root are intercepted while EditSessionStore loads camera snapshots, so
     * repeated taps cannot stack launches. The callback clears the intercept and starts
     * CameraActivity.
     */
    public final void openCameraGated(FeatureIntent cameraIntent) {
        rootLayout.setIntercept(true);
        EditSessionStore.loadCameraSnapshots(granted -> onCameraGateResult(cameraIntent, granted));
    }

    private void onCameraGateResult(FeatureIntent cameraIntent, Boolean granted) {
        // If the activity has finished, this returns before clearing the intercept or starting the
        // camera.
        if (isFinishedOrDestroyed()) {
            return;
        }
        rootLayout.setIntercept(false);
        CameraActivity.start(this, cameraIntent);
    }

    public final void showDraneTraPromptDelayed(DraneTraDialog.DraneTraListener callback) {
        // The offsets computed in showDraneTraPrompt read view positions, so the prompt is posted
        // on the root view with a 50 ms delay.
        binding.getRoot().postDelayed(() -> showDraneTraPrompt(callback), 50L);
    }

    /**
     * The dialog centre is taken as the screen centre because (W - 300dp)/2 + 300dp/2 equals W/2.
     * Example: W is 1080, the badge x is 960 and its width is 80, so xOffset = 1000 - 540 = 460.
     * With root height 2000, top bar y 60, badge y 20, badge height 80 and no scroll, yOffset =
     * 120 - 1000 = -880.
     */
    private void showDraneTraPrompt(DraneTraDialog.DraneTraListener callback) {
        XtMainActivity activity = this;
        if (activity.isFinishedOrDestroyed()) {
            return;
        }
        if (DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.campaignDraneTraShow();
        } else {
            EventReporter.draneTraShow();
        }
        DraneTraDialog draneTraDialog = new DraneTraDialog(activity);
        // Offsets from the dialog centre to the pro badge, used for the enter/exit animation.
        float xOffset = (activity.binding.ivPro.getX() + activity.binding.ivPro.getWidth() / 2f) -
                ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(300.0F)) / 2f + (ScreenUtils.dpToPx(300.0F) / 2f));
        float yOffset = (activity.binding.clTopBar.getY() + activity.binding.ivPro.getY() + activity.binding.ivPro.getHeight() / 2f) -
                ((activity.binding.rootView.getHeight() - ScreenUtils.dpToPx(320.0F)) / 2f + (ScreenUtils.dpToPx(320.0F) / 2f)) -
                activity.binding.scrollView.getScrollY();
        draneTraDialog.setEnterAnimator(new EnterOffsetAnimator(xOffset, yOffset));
        draneTraDialog.setExitAnimator(new ExitOffsetAnimator(xOffset, yOffset));
        draneTraDialog.setListener(callback);
        draneTraDialog.show();
    }

    /**
     * If the decor view is null, it retries every 100 ms. The listener removes itself after its
     * first callback, so the measurement runs only once.
     */
    public void registerLayoutListener() {
        View target = XtMainActivity.this.getWindow().getDecorView();
        if (target == null) {
            ThreadUtils.postDelayed(this::registerLayoutListener, 100);
            return;
        }
        layoutListener = () -> onKeyboardLayoutChanged(target);
        target.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Stores a status bar height in ScreenUtils. A positive visible-frame top is used as is.
     * Otherwise the height is the screen height minus the content child's height and the
     * navigation bar. For example, 2400 - (2232 + 96) = 72 is stored if it differs from the
     * current value.
     */
    private void onKeyboardLayoutChanged(View target) {
        View child = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (child == null) {
            return;
        }
        Rect rect = new Rect();
        target.getWindowVisibleDisplayFrame(rect);
        int statusBarTop = rect.top;
        boolean keyboardOpen = statusBarTop > 0;
        if (keyboardOpen) {
            ScreenUtils.setStatusBarHeight(statusBarTop);
        } else {
            int navBarHeight = ScreenUtils.getScreenHeight() - (child.getHeight() + ScreenUtils.getNavigationBarHeight(this));
            if (navBarHeight != ScreenUtils.getStatusBarHeight()) {
                ScreenUtils.setStatusBarHeight(navBarHeight);
            }
        }
        if (layoutListener != null) {
            target.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    /**
     * Runs from a post so widths are already measured. The gap is (screenWidth - 4 x portraitCard
     * width)/5. Example: 1080 px and a 200 px card give a gap of 56. At density 3 the 186 by 79 dp
     * default is 558 by 237. Since (558 + 56) x 2 exceeds 1080, the width becomes (1080 - 112)/2 =
     * 484 and the height is 484 divided by 558/237, which gives 205.
     */
    private void onSizeEntryCards(ConstraintLayout leftCard, ConstraintLayout rightCard) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        int screenWidth = ScreenUtils.getScreenWidth();
        int cardGap = (screenWidth - portraitCard.getWidth() * 4) / 5;
        int cardWidth = ScreenUtils.dpToPx(186.0F);
        int cardHeight = ScreenUtils.dpToPx(79.0F);
        float ratio = cardWidth / (float) cardHeight;
        if (screenWidth < (cardWidth + cardGap) * 2) {
            cardWidth = (screenWidth - cardGap * 2) / 2;
            cardHeight = (int) (cardWidth / ratio);
        }
        ConstraintLayout.LayoutParams lpLeft = (ConstraintLayout.LayoutParams) leftCard.getLayoutParams();
        lpLeft.setMarginStart(cardGap);
        lpLeft.width = cardWidth;
        lpLeft.height = cardHeight;
        leftCard.setLayoutParams(lpLeft);
        ConstraintLayout.LayoutParams lpRight = (ConstraintLayout.LayoutParams) rightCard.getLayoutParams();
        lpRight.setMarginEnd(cardGap);
        lpRight.width = cardWidth;
        lpRight.height = cardHeight;
        rightCard.setLayoutParams(lpRight);
        // The footer placeholder takes the final card height, so it matches the resized entry
        // cards.
        ConstraintLayout.LayoutParams lpFooter = (ConstraintLayout.LayoutParams) footerView.getLayoutParams();
        lpFooter.height = cardHeight;
        footerView.setLayoutParams(lpFooter);
    }

    /**
     * The Ramadan grant event fires once, guarded by FIT_RAMADAN_GA. The top bar is pushed below
     * the status bar. Card sizing and panel heights are posted to run after layout. The hair
     * card's icon and text switch on showAIFilter, and the startup check is scheduled last.
     */
    public final void setupHeader() {
        boolean flagGet = DraneTraStore.readBoolean("FIT_RAMADAN_GA", false);
        if (!flagGet && DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.ramadanPresetGrant();
            DraneTraStore.writeBoolean("FIT_RAMADAN_GA", true);
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.topMargin = ScreenUtils.getStatusBarHeight();
        contentContainer.setLayoutParams(layoutParams);
        postSizeEntryCards();
        postAdjustLayout();

        ABTestInfo abTestInfo = ConfigManager.getAbTestInfo(false);
        if (abTestInfo != null && abTestInfo.showAIFilter()) {
            binding.ivHair.setImageDrawable(getDrawable(R.drawable.home_tab_btn_aifilter));
            binding.tvHair.setText(getString(R.string.menu_ai_filter));
        } else {
            binding.ivHair.setImageDrawable(getDrawable(R.drawable.home_tab_btn_hair));
            binding.tvHair.setText(getString(R.string.Hair));
        }
        titleView.setVisibility(View.GONE);
        scheduleStartupCheck();
    }

    /**
     * The preview height is the screen width divided by the display's image ratio. Space beyond
     * the button height plus 112.5 dp is shared out: about 21.7% becomes extra gap above the
     * bottom panel and about 8.7% becomes the top margin of the extra panel. Example at density 2:
     * screen 1080, ratio 0.75, root 2200, button 240. Then extra = 760 - 465 = 295, gap = 64,
     * panel margin = 94 and extra margin = 25.
     */
    private void adjustLayoutHeights() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        int previewHeight = (int) (ScreenUtils.getScreenWidth() / mainDisplay.getImageRatio());
        int rootHeight = rootLayout.getHeight();
        int availableHeight = rootHeight - previewHeight;
        int buttonHeight = Math.max(cameraEntry.getHeight(), cameraCard.getHeight());
        int minRequired = buttonHeight + ScreenUtils.dpToPx(112.5F);
        int effectiveGap = 0;
        ConstraintLayout.LayoutParams lpPanel = (ConstraintLayout.LayoutParams) bottomPanel.getLayoutParams();
        if (availableHeight > minRequired) {
            float extra = availableHeight - minRequired;
            effectiveGap = (int) (extra * 0.2173913F);
            lpPanel.topMargin = effectiveGap + ScreenUtils.dpToPx(15.0F);

            ConstraintLayout.LayoutParams lpExtra = (ConstraintLayout.LayoutParams) bottomPanelExtra.getLayoutParams();
            lpExtra.topMargin = (int) (extra * 0.08695652F);
            bottomPanelExtra.setLayoutParams(lpExtra);
        }
        // The panel grows to fill the rest of the root below its current y, less the gap, only
        // when that is taller than its current height. It never shrinks.
        int calculatedHeight = (int) (rootHeight - bottomPanel.getY() - effectiveGap);
        if (calculatedHeight > bottomPanel.getHeight()) {
            lpPanel.height = calculatedHeight;
            bottomPanel.setLayoutParams(lpPanel);
        }
    }

    /**
     * The listener is supplied to mainDisplay in initListener. Page selection is ignored.
     */
    public final MainDisplayView.PagerListener pagerListener = new MainDisplayView.PagerListener() {

        @Override
        public void onBannerPageSelected(int position, BannerConfig.BannerBean banner) {
        }

        @Override
        public void onBannerClicked(final BannerConfig.BannerBean banner) {
            if (banner == null) {
                return;
            }
            EventReporter.bannerClick(banner.name);
            // Banner type 0 goes through runWhenReady with the banner's asset type. Type 2 opens
            // the camera directly. Other types only report the click.
            int bannerType = banner.bannerType;
            if (bannerType == 0) {
                runAfterGate(XtMainActivity.this, banner.assetType, () -> openBannerFeature(banner));
            } else if (bannerType == 2) {
                FeatureIntent cameraIntent = FeatureIntent.cameraIntent(banner.name, banner.menuId, banner.panelMap);
                startCameraWithIntent(XtMainActivity.this, cameraIntent);
            }
        }

        // The banner is opened with fromType 6. ALL is downgraded to IMAGE unless
        // FeatureGate.isVersionAboveThree is true.
        private void openBannerFeature(final BannerConfig.BannerBean banner) {
            FeatureIntent featureIntent = FeatureIntent.bannerIntent(
                    banner.name, banner.menuId, banner.showCamera, banner.panelMap
            );
            EditIntent editIntent = new EditIntent(0);
            editIntent.fromType = 6;
            MediaType targetMediaType = banner.mediaType;
            if (targetMediaType == MediaType.ALL && !FeatureGate.isVersionAboveThree()) {
                targetMediaType = MediaType.IMAGE;
            }
            openMediaEditor(targetMediaType, null, featureIntent, editIntent);
        }
    };

    /**
     * Posting on rootLayout defers sizing until views have measured widths, which onSizeEntryCards
     * depends on.
     */
    public final void postSizeEntryCards() {
        rootLayout.post(() -> onSizeEntryCards(cameraEntry, albumEntry));
    }

    public final void postAdjustLayout() {
        rootLayout.post(this::adjustLayoutHeights);
    }

    public final AssetsDownloadDialog getActionRunner() {
        if (pendingActionRunner == null) {
            pendingActionRunner = new AssetsDownloadDialog(this, null);
        }
        return pendingActionRunner;
    }

    /**
     * Asset types 0 and 1 are always ready, and type 2 is ready when GPDeliveryManager reports the
     * body as ready. Any other type is never ready here, so its action goes to the shared download
     * dialog with showDownload before the dialog is shown.
     */
    public final void runWhenReady(int assetType, Runnable action) {
        boolean ready = false;
        if (assetType == 0 || assetType == 1) {
            ready = true;
        } else if (assetType == 2) {
            ready = GPDeliveryManager.INS.isBodyReady();
        }
        if (ready) {
            action.run();
        } else {
            getActionRunner().showDownload(assetType, action);
            getActionRunner().show();
        }
    }

}
