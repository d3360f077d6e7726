/*
 * Shows the result page after an edit is saved. It reads the saved media, its save parameters and
 * its stored path from the launching intent, sizes a preview to the media's aspect ratio, and
 * shows either a looping video or the image with before and after copies. On entry it counts
 * visits in the save_ad_config store and either offers a full-screen ad or goes straight to the
 * saved-path message. Dismissing that message leads on to a promotion dialog, a rating dialog or
 * the after-save dialog. Buttons share the file, save it again on a background thread, open the
 * album or the comparison page, or go home.
 */
package com.weltetec.xt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.compare.ImageBeforeAfterActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.RatingInfo;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.prilaren.album.bean.MediaType;

import app.activity.callback.EditSaveCallback;
import app.activity.callback.EditSaveConfirmListener;
import app.ui.binding.SaveResultBinding;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.NoticeDialog;
import app.dialog.VipUnlockDialog;
import d.j.b.w.dranetra.DraneTraDialog;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.FeatureGate;
import app.beauty.menu.SdkBridge;
import app.billing.EventReporter;
import app.billing.MediaFiles;
import app.billing.MediaSaveHelper;
import app.billing.VipManager;
import app.config.ConfigManager;
import app.prefs.PrettyUpStore;
import app.prefs.DraneTraStore;
import app.prefs.UserDataStore;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
import app.util.FontManager;
import app.util.GeometryUtil;
import app.util.MmkvStore;
import app.util.NetworkMonitor;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import ads.AdEventLogger;
import app.startup.market.MarketUtil;
import app.share.ShareHelper;
import app.util.FileUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("NonConstantResourceId")
public class EditSaveActivity extends BaseAdActivity {
    /**
     * Puts the three extras under the keys readIntentExtras reads back; if any of them is null,
     * the new page finishes itself at once in onCreate.
     */
    public static void launch(Activity activity, SavedMedia savedMedia, SaveParameter saveParameter, String path) {
        Intent serviceIntent = new Intent(activity, EditSaveActivity.class);
        serviceIntent.putExtra("savedMedia", savedMedia);
        serviceIntent.putExtra("saveParameter", saveParameter);
        serviceIntent.putExtra("savedPath", path);
        activity.startActivity(serviceIntent);
    }

    /**
     * Logs one user-state event: the DraneTra one when DraneTraStore reports an active DraneTra,
     * and the free-user one otherwise.
     */
    public static void reportDraneTraState() {
        if (DraneTraStore.hasActiveDraneTra()) {
            EventReporter.logDraneTraUserState();
        } else {
            EventReporter.logFreeUserState();
        }
    }

    /**
     * Media to preview and save again; after readIntentExtras succeeds it is non-null and its
     * medias list holds at least one entry.
     */
    public SavedMedia savedMedia;
    public SaveParameter saveParameter;
    /**
     * Location of the saved file, either a URI string or a plain path; a successful resave
     * replaces it with the new location, so later shares use the latest copy.
     */
    public String savedPath;
    public SaveResultBinding binding;
    /**
     * True while the screen ad from maybeShowSaveAd is up, so onVideoPrepared leaves the video
     * paused until onAdClosed resumes it.
     */
    public boolean adShowing;
    /**
     * Rating dialog shown by tryShowRating; while it is non-null no second one opens, and onResume
     * dismisses and clears it once the reward is granted.
     */
    public VipUnlockDialog rateDialog;

    /**
     * Set when the market page was opened and read once in onResume to decide the rate reward;
     * rateJumpTime holds the wall-clock millis of that jump.
     */
    public boolean waitingForRate;
    public long rateJumpTime;
    /**
     * This visit's ordinal from KEY_SAVE_TIMES, counting the current visit, so it is 1 on the
     * first visit.
     */
    public long saveTimes;
    /**
     * Set in onStop so that onResume restarts playback only after the page was actually hidden.
     */
    public boolean paused;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_save;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        // All later view access in this page goes through this binding of the inflated content
        // view.
        binding = SaveResultBinding.bind(getContentView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntentExtras calls finish on missing extras, and the isFinishing check then stops
        // setup before anything reads the null media.
        readIntentExtras();
        if (isFinishing()) {
            return;
        }
        logEntryEvent();
        initViews();
        initListener();

        boolean hasShowFloatBar = UserDataStore.getBoolean("SUMMER_SALE_DIALOG", false);
        // The counter is incremented and stored before the decision. Example: with 0 stored, this
        // visit gets 1 and takes the else branch. The next visit gets 2, and if that earlier visit
        // showed no ad and SUMMER_SALE_DIALOG is set, the ad path runs. If an ad is shown there,
        // true is stored, so the following visit skips the ad.
        saveTimes = MmkvStore.getInstance("save_ad_config").getLong("KEY_SAVE_TIMES") + 1;
        MmkvStore.getInstance("save_ad_config").put("KEY_SAVE_TIMES", saveTimes);
        boolean lastHasPopAd = MmkvStore.getInstance("save_ad_config").getBoolean("KEY_LAST_HAS_POP_AD");

        if (saveTimes > 1 && !lastHasPopAd && hasShowFloatBar) {
            // Posted so the ad attaches after the root layout is laid out; the saved-path dialog
            // then waits for onAdClosed or for the no-ad fallback.
            binding.rootLayout.post(this::maybeShowSaveAd);
        } else {
            showSaveDialog();
            // Storing false keeps the next visit eligible for an ad.
            MmkvStore.getInstance("save_ad_config").put("KEY_LAST_HAS_POP_AD", Boolean.FALSE);
        }

        if (!VipManager.getInstance().isVip() && !UserDataStore.isAdRemoved()) {
            AdEventLogger.logBannerEditDoneEntries();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the stop so onResume can tell a return from the background apart from the first
        // resume.
        paused = true;
        pauseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A visible play icon means the user paused by tapping the preview, so playback stays
        // paused after returning.
        if (paused && binding.ivPlay.getVisibility() != View.VISIBLE) {
            resumeVideo();
            paused = false;
        }
        if (waitingForRate) {
            waitingForRate = false;
            long currentTime = System.currentTimeMillis();
            // A return within 3 seconds of the market jump counts as not having rated. Example: a
            // jump at t and a resume at t+2000 ms shows the failure toast, while a resume at
            // t+5000 ms grants the reward. The wait flag is already cleared either way, so the
            // check runs once per jump.
            if (currentTime - rateJumpTime < TimeUnit.SECONDS.toMillis(3)) {
                ToastUtils.show(getString(R.string.text_content_rate_for_paid_failed));
            } else {
                if (rateDialog != null) {
                    rateDialog.dismiss();
                    rateDialog = null;
                }

                // After the reward, the banner setting and the one-time ad-shown event are checked
                // again against the new VIP state.
                VipManager.getInstance().grantRateReward();
                setShowAdBanner(!VipManager.getInstance().isVip() && !UserDataStore.isAdRemoved());
                if (!hasSendAdEvent && !VipManager.getInstance().isVip() && !UserDataStore.isAdRemoved()) {
                    hasSendAdEvent = true;
                    EventReporter.logAdShown();
                }
                new NoticeDialog(getContext())
                        .setMessage(getString(R.string.text_content_rate_for_paid_new_success))
                        .setConfirmText(getString(R.string.pro_pass_ok))
                        .show();
                EventReporter.logRateRewardSuccess();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across recreation so a page rebuilt while the user was in the market can still
        // judge the reward; onRestoreInstanceState runs before onResume, so the values are in
        // place for that check.
        outState.putBoolean("SAVE_KEY_WAITING_USER_RATE_FOR_FREE_TRIAL", waitingForRate);
        outState.putLong("SAVE_KEY_USER_RATE_FOR_FREE_TRIAL_JUMP_TIME", rateJumpTime);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        waitingForRate = savedInstanceState.getBoolean("SAVE_KEY_WAITING_USER_RATE_FOR_FREE_TRIAL");
        rateJumpTime = savedInstanceState.getLong("SAVE_KEY_USER_RATE_FOR_FREE_TRIAL_JUMP_TIME");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player when the page goes away; onStop only pauses it.
        releaseVideo();
    }

    public final void initListener() {
        // Taps on the preview area toggle play and pause; toggleControls ignores them for images.
        binding.clRenderArea.setOnClickListener(v -> {
            toggleControls();
        });
        binding.ivBack.setOnClickListener(this::onBackClick);
        binding.ivHome.setOnClickListener(this::onHomeClick);
        // llNext opens the album and llAlbum saves the file again.
        binding.llNext.setOnClickListener(this::onAlbumClick);
        binding.flTemplate.setOnClickListener(this::onRecommendClick);
        binding.llAlbum.setOnClickListener(this::onNextClick);
        // All four share buttons go to one handler, which tells them apart by the view it
        // receives.
        binding.llInstagram.setOnClickListener(this::onShareClick);
        binding.llWhatsapp.setOnClickListener(this::onShareClick);
        binding.llSnapchat.setOnClickListener(this::onShareClick);
        binding.llShare.setOnClickListener(this::onShareClick);
        binding.llBeforeAfter.setOnClickListener(this::onCompareClick);
    }

    public final void initViews() {
        // Pushes the top bar down below the status bar.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.flTopBar.getLayoutParams();
        layoutParams.topMargin = ScreenUtils.getStatusBarHeight();
        binding.flTopBar.setLayoutParams(layoutParams);
        binding.tvSavedToAlbum.setTypeface(FontManager.getInstance().getRalewayBoldTypeface());
        // The comparison button is shown for images and hidden for videos.
        if (savedMedia.isVideo) {
            binding.llBeforeAfter.setVisibility(View.GONE);
        } else {
            binding.llBeforeAfter.setVisibility(View.VISIBLE);
        }

        // The template suggestion is hidden when the result already used a template or the
        // FeatureGate check fails.
        if (saveParameter.usedTemplate || !FeatureGate.isEffectsSafe()) {
            binding.flTemplate.setVisibility(View.GONE);
        } else {
            binding.flTemplate.setVisibility(View.VISIBLE);
        }
        if (UserDataStore.isTemplateNew()) {
            binding.ivTemplateNew.setVisibility(View.VISIBLE);
        } else {
            binding.ivTemplateNew.setVisibility(View.GONE);
        }
        // Posted because the render area has no measured width or height until after layout.
        binding.rootLayout.post(this::adjustPreviewSize);
    }

    private void adjustPreviewSize() {
        if (isFinishedOrDestroyed()) {
            return;
        }

        // Fits the render area to the media ratio inside its current bounds. For example, a 1080
        // by 1920 video gives 0.5625, and the rectangle from GeometryUtil replaces the area's
        // layout size. Playback or image loading starts only after this resize.
        float mediaRatio = (float) savedMedia.width / savedMedia.height;
        Rect rect = GeometryUtil.fitToAspectRect(binding.clRenderArea.getWidth(),
                binding.clRenderArea.getHeight(), mediaRatio);
        ViewGroup.LayoutParams layoutParams = binding.clRenderArea.getLayoutParams();
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        binding.clRenderArea.setLayoutParams(layoutParams);

        if (savedMedia.isVideo) {
            showVideo();
        } else {
            loadImages();
        }
    }

    public void requestRating() {
        openRating();
    }

    private void openRating() {
        try {
            // The wait flag and jump time are set only when opening the market did not throw, so a
            // failed jump never triggers the onResume reward; the jump event is logged in both
            // cases.
            MarketUtil.openMarket(getContext(), getContext().getPackageName());
            waitingForRate = true;
            rateJumpTime = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }
        EventReporter.logRateJump();
    }

    /**
     * Returns true only when it actually showed the rating dialog, and showSaveDialog uses that
     * result to skip the after-save dialog.
     */
    public final boolean tryShowRating() {
        if (saveParameter != null && saveParameter.canPopRate) {
            RatingInfo ratingInfo = ConfigManager.getRatingInfo(false);
            // Every condition must hold: the save parameter allows a rating prompt, the user has
            // not rated before, the remote rating info allows it, the user is not VIP, the
            // DraneTra state is hidden or showable, the network is up, and no rating dialog is
            // already open.
            boolean hasRate = PrettyUpStore.readBoolean("RateDialog.HAS_RATE", false);
            if (!hasRate && ratingInfo != null && ratingInfo.shouldShowRating()
                    && !VipManager.getInstance().isVip()
                    && (DraneTraStore.isDraneTraHidden() || DraneTraStore.shouldShowDraneTra())
                    && NetworkMonitor.isConnected()
                    && rateDialog == null) {

                // Requires at least the second save-page visit. HAS_RATE is written before the
                // dialog shows, so it appears at most once while that flag stays stored.
                if (saveTimes >= 2) {
                    PrettyUpStore.writeBoolean("RateDialog.HAS_RATE", true);
                    rateDialog = VipUnlockDialog.createDefault(this, new EditSaveCallback(this));
                    rateDialog.show();
                    EventReporter.logRateDialogShow();
                    return true;
                }
            }
        }
        return false;
    }

    private void onCompareClick(View view) {
        openCompare();
    }

    public final void openCompare() {
        // A one-second throttle keeps repeated taps from opening two comparison pages; this page
        // closes once the comparison page is started.
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        ImageBeforeAfterActivity.start(this, savedMedia, saveParameter);
        onBackPressed();
    }

    private void onNextClick(View view) {
        saveMedia();
    }

    private void onRecommendClick(View view) {
        openRecommendAlbum();
    }

    private void onAlbumClick(View view) {
        openAlbum();
    }

    private void onHomeClick(View view) {
        goHome();
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void onShareClick(View view) {
        // A 150 ms throttle drops repeated taps, and any exception thrown while sharing is printed
        // and swallowed.
        if (!ClickThrottle.isIntervalElapsed(150)) {
            return;
        }

        try {
            if (view == binding.llInstagram) {
                // Each app button passes savedPath, the video flag, its own target code and its
                // install-first message, then logs a share event split by media type and app name.
                new ShareHelper(this).shareToTargetApp(savedPath, savedMedia.isVideo, 3, getString(R.string.install_instagram_first));
                if (savedMedia.isVideo) {
                    EventReporter.logVideoShare("instagram");
                } else {
                    EventReporter.logImageShare("instagram");
                }
            } else if (view == binding.llWhatsapp) {
                new ShareHelper(this).shareToTargetApp(savedPath, savedMedia.isVideo, 1, getString(R.string.install_whatsapp_first));
                if (savedMedia.isVideo) {
                    EventReporter.logVideoShare("whatsapp");
                } else {
                    EventReporter.logImageShare("whatsapp");
                }
            } else if (view == binding.llSnapchat) {
                new ShareHelper(this).shareToTargetApp(savedPath, savedMedia.isVideo, 0, getString(R.string.install_snapchat_first));
                if (savedMedia.isVideo) {
                    EventReporter.logVideoShare("snapchat");
                } else {
                    EventReporter.logImageShare("snapchat");
                }
            } else if (view == binding.llShare) {
                // The generic share button goes through shareMedia and logs under the name more.
                shareMedia(savedMedia.isVideo, savedPath);
                if (savedMedia.isVideo) {
                    EventReporter.logVideoShare("more");
                } else {
                    EventReporter.logImageShare("more");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleControls() {
        // Images, and a page without media, ignore taps.
        if (savedMedia == null || !savedMedia.isVideo) {
            return;
        }

        // The play icon is visible exactly while the user has paused: a tap hides it and plays,
        // and another tap shows it and pauses.
        if (binding.ivPlay.getVisibility() == View.VISIBLE) {
            binding.ivPlay.setVisibility(View.INVISIBLE);
            resumeVideo();
        } else {
            binding.ivPlay.setVisibility(View.VISIBLE);
            pauseVideo();
        }
    }

    public final void logEntryEvent() {
        // Logs at most one source event and one feature event per entry. fromType 12 logs only
        // when the feature intent carries a non-empty name, and unlisted values log nothing.
        if (saveParameter == null) {
            return;
        }

        if (saveParameter.from == 1) {
            EventReporter.logSavePageShowFromCamera();
        } else if (saveParameter.from == 2) {
            EventReporter.logSavePageShowFromAlbum();
        }

        if (saveParameter.fromType == 1) {
            EventReporter.logSavePageShowMusic();
        } else if (saveParameter.fromType == 8) {
            EventReporter.logSavePageShowOneKey();
        } else if (saveParameter.fromType == 9) {
            EventReporter.logSavePageShowSticker();
        } else if (saveParameter.fromType == 10) {
            EventReporter.logSavePageShowSexy();
        } else if (saveParameter.fromType == 11) {
            EventReporter.logSavePageShowSweety();
        } else if (saveParameter.fromType == 13) {
            EventReporter.logSavePageShowRecommend();
        } else if (saveParameter.fromType == 12 && saveParameter.featureIntent != null && !TextUtils.isEmpty(saveParameter.featureIntent.name)) {
            EventReporter.logSavePageShowFeature(saveParameter.featureIntent.name);
        } else if (saveParameter.fromType == 2) {
            EventReporter.logSavePageShowTemplate();
        } else if (saveParameter.fromType == 3) {
            EventReporter.logSavePageShowBeauty();
        }
    }

    public final void resumeVideo() {
        // Acts only for a video that isn't already playing; ivPlay is selected afterwards even if
        // start threw.
        if (savedMedia.isVideo && !binding.viewVideo.isPlaying()) {
            try {
                binding.viewVideo.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            binding.ivPlay.setSelected(true);
        }
    }

    public final void pauseVideo() {
        // ivPlay is deselected whether or not anything was playing.
        if (binding.viewVideo.isPlaying()) {
            try {
                binding.viewVideo.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        binding.ivPlay.setSelected(false);
    }

    public final void releaseVideo() {
        // Errors from release are printed and ignored, so onDestroy finishes its work.
        try {
            binding.viewVideo.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        binding.ivPlay.setSelected(false);
    }

    // Whether a screen ad is due on the save page.
    public static boolean shouldShowSaveAd() {
        // VIP users and users with ads removed never get the ad.
        if (VipManager.getInstance().isVip() || UserDataStore.isAdRemoved()) {
            return false;
        }
        long saveTime = MmkvStore.getInstance("save_ad_config").getLong("KEY_SAVE_TIMES");
        boolean lastHasPopAd = MmkvStore.getInstance("save_ad_config").getBoolean("KEY_LAST_HAS_POP_AD");
        // The ad is due when at least one visit is recorded and the last visit showed no ad;
        // unlike onCreate, this check does not look at the visit count or the summer-sale flag.
        return saveTime > 0 && !lastHasPopAd;
    }

    public final void maybeShowSaveAd() {
        // There are three outcomes: the ad is shown, SdkBridge does not show it, or the ad is not
        // allowed. In the last two, the video resumes and the saved-path dialog shows at once, and
        // false is stored so the next visit may try again.
        if (saveParameter.canPopAd && !VipManager.getInstance().isVip() && !UserDataStore.isAdRemoved()) {
            EventReporter.logScreenAdChance();
            // postToView reports whether the ad went up, and onAdClosed is the close callback that
            // carries on the flow.
            adShowing = SdkBridge.postToView(binding.rootLayout, this::onAdClosed);
            if (adShowing) {
                EventReporter.logScreenAdShow();
                UserDataStore.putBoolean("SHOWED_SCREEN_AD", true);
                // Storing true makes the next visit skip the ad.
                MmkvStore.getInstance("save_ad_config").put("KEY_LAST_HAS_POP_AD", Boolean.TRUE);
            } else {
                resumeVideo();
                showSaveDialog();
                MmkvStore.getInstance("save_ad_config").put("KEY_LAST_HAS_POP_AD", Boolean.FALSE);
            }
        } else {
            resumeVideo();
            showSaveDialog();
            MmkvStore.getInstance("save_ad_config").put("KEY_LAST_HAS_POP_AD", Boolean.FALSE);
        }
    }

    /*
     * 广告关闭回调
     * */
    private void onAdClosed() {
        // Does nothing if the page closed while the ad was up. Otherwise it clears adShowing
        // before resuming, matching the flag onVideoPrepared checks.
        if (isFinishedOrDestroyed()) {
            return;
        }
        adShowing = false;
        resumeVideo();
        showSaveDialog();
    }

    public final void showVideo() {
        setupVideoView();
    }

    public final void loadImages() {
        // Loads the first edited media into the display and after slots and the original into the
        // before slot; medias has at least one entry after readIntentExtras.
        Glide.with(this).load(savedMedia.medias.get(0)).into(binding.ivDisplay);
        Glide.with(this).load(savedMedia.originalMedia).into(binding.ivBefore);
        Glide.with(this).load(savedMedia.medias.get(0)).into(binding.ivAfter);
    }

    public final void setupVideoView() {
        binding.viewVideo.setVisibility(View.VISIBLE);
        // Every playback error is consumed by returning true, and completion does nothing because
        // onVideoPrepared turns looping on.
        binding.viewVideo.setOnErrorListener((mp, what, extra) -> true);
        binding.viewVideo.setOnPreparedListener(this::onVideoPrepared);
        binding.viewVideo.setOnCompletionListener(mp -> {
        });
        // Setting the URI leads to onVideoPrepared once the player is ready.
        binding.viewVideo.setVideoURI(Uri.parse(savedMedia.getFirstMedia()));
    }

    private void onVideoPrepared(MediaPlayer mp) {
        // Ignored after the page closed. Otherwise looping is turned on and playback starts,
        // unless the screen ad is still showing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            mp.setLooping(true);
            if (!adShowing) {
                resumeVideo();
            }
        });
    }

    public final void showSaveDialog() {
        // saveHint is the text the message shows: the stored path itself, or, for a URI string,
        // the file path looked up from it.
        String saveHint = savedPath;
        if (UriUtils.isUriString(savedPath)) {
            saveHint = UriUtils.queryFilePathFromString(this, savedPath);
        }

        // The media scan, the save-success events and the save counter run on every call, before
        // the message and whether or not it appears.
        MediaFiles.scanMediaFiles(App.appContext, savedPath);
        logSaveSuccess();
        MediaSaveHelper.increaseSaveCount();

        // With an empty hint, no message is shown and none of the follow-up dialogs run.
        if (!TextUtils.isEmpty(saveHint)) {
            MessageDialog dialog = new MessageDialog(this, saveHint);
            Runnable task = () -> {
                // The task runs from two sides, the dialog's listener and a 2500 ms timer; because
                // the first run dismisses the dialog, the isShowing check lets only that run act.
                if (dialog.isShowing()) {
                    dialog.dismiss();

                    // summer sale
                    boolean hasShowFloatBar = UserDataStore.getBoolean("SUMMER_SALE_DIALOG", false);
                    // The summer sale dialog comes first, once: when its flag is unset and either
                    // promo check passes, it shows and sets the flag, so later passes fall through
                    // to rating or the after-save dialog.
                    if (!hasShowFloatBar && (DraneTraStore.isRamadanPromoEligible() || DraneTraStore.shouldShowDraneTra())) {
                        // 有summer sale打开弹窗
                        EventReporter.logSummerSaleDialogShow();
                        UserDataStore.putBoolean("SUMMER_SALE_DIALOG", true);
                        DraneTraDialog draneTraDialog = new DraneTraDialog(this);
                        draneTraDialog.setListener(EditSaveConfirmListener.INSTANCE);
                        draneTraDialog.show();
                    } else {
                        // The after-save dialog appears only when no rating dialog was shown.
                        if (!tryShowRating()) {
                            MediaSaveHelper.showAfterSaveDialog(this);
                        }
                    }
                }
            };

            dialog.setListener(task::run);
            dialog.show();
            // The timer goes through runIfAlive, so it does nothing once the page has finished or
            // been destroyed.
            ThreadUtils.runOnMainDelayed(() -> runIfAlive(task), 2500);
        }
    }

    /**
     * Uses the same from and fromType mapping as logEntryEvent, but with save-done events, logging
     * at most one of each group.
     */
    public final void logSaveSuccess() {
        if (saveParameter == null) {
            return;
        }

        if (saveParameter.from == 1) {
            EventReporter.logSaveDoneFromCamera();
        } else if (saveParameter.from == 2) {
            EventReporter.logSaveDoneFromAlbum();
        }

        if (saveParameter.fromType == 1) {
            EventReporter.logSaveDoneMusic();
        } else if (saveParameter.fromType == 8) {
            EventReporter.logSaveDoneOneKey();
        } else if (saveParameter.fromType == 9) {
            EventReporter.logSaveDoneSticker();
        } else if (saveParameter.fromType == 10) {
            EventReporter.logSaveDoneSexy();
        } else if (saveParameter.fromType == 11) {
            EventReporter.logSaveDoneSweety();
        } else if (saveParameter.fromType == 13) {
            EventReporter.logSaveDoneRecommend();
        } else if (saveParameter.fromType == 12 && saveParameter.featureIntent != null && !TextUtils.isEmpty(saveParameter.featureIntent.name)) {
            EventReporter.logSaveDoneFeature(saveParameter.featureIntent.name);
        } else if (saveParameter.fromType == 2) {
            EventReporter.logSaveDoneTemplate();
        } else if (saveParameter.fromType == 3) {
            EventReporter.logSaveDoneBeauty();
        }
    }

    public final void saveMedia() {
        if (!ClickThrottle.isIntervalElapsed(150)) {
            return;
        }

        if (savedMedia == null) {
            return;
        }

        // Save-again events are logged by source when the save parameter is present, and always by
        // media type.
        if (saveParameter != null) {
            if (saveParameter.from == 1) {
                EventReporter.logSaveAgainFromCamera();
            } else if (saveParameter.from == 2) {
                EventReporter.logSaveAgainFromAlbum();
            }
        }
        if (savedMedia.isVideo) {
            EventReporter.logVideoSaveAgain();
        } else {
            EventReporter.logImageSaveAgain();
        }

        // Resaves the first media entry. For images that path is what gets saved, while the video
        // save works from savedMedia and saveParameter.
        startSave(savedMedia.getFirstMedia());
    }

    public final void startSave(String selectedPath) {
        // An empty path or a storage shortage stops the save before the loading dialog appears.
        if (TextUtils.isEmpty(selectedPath)) {
            return;
        }

        if (!checkStorageEnough(selectedPath)) {
            return;
        }

        String msg = getString(R.string.Saving);
        LoadingDialog loadingDialog = new LoadingDialog(this, msg);
        loadingDialog.showDialog();
        // The save runs off the main thread, and the result returns to onSaveResult on the main
        // thread, which dismisses the loading dialog passed along with it.
        ThreadUtils.runBackground(() -> performSave(selectedPath, loadingDialog));
    }

    private void performSave(String selectedPath, LoadingDialog loadingDialog) {
        Pair<String, Boolean> result;
        // In the result pair, first is the new location and is null on failure; second is read
        // only on failure and marks the storage-shortage case.
        if (savedMedia.isVideo) {
            result = MediaSaveHelper.saveVideo(savedMedia, saveParameter);
        } else {
            result = MediaSaveHelper.saveImage(selectedPath);
        }

        ThreadUtils.runOnMain(() -> onSaveResult(loadingDialog, result, selectedPath));
    }

    private void onSaveResult(LoadingDialog loadingDialog, Pair<String, Boolean> result, String selectedPath) {
        // If the page closed during the save, it returns before touching any dialog.
        if (isFinishedOrDestroyed()) {
            return;
        }

        loadingDialog.dismissDialog();
        // On failure, the notice offers a retry with the same path; confirming calls onSaveRetry,
        // which checks storage again and saves again.
        if (result.first == null) {
            NoticeDialog noticeDialog = new NoticeDialog(getActivity());
            noticeDialog.setShowCancel(true);
            if (result.second) {
                noticeDialog.setMessage(getString(R.string.save_storage_not_enough_tip));
                EventReporter.logSaveNoStorage();
            } else {
                noticeDialog.setMessage(getString(R.string.save_failed));
                EventReporter.logSaveFailed();
            }
            noticeDialog.setTitle(getString(R.string.text_failed_to_save));
            noticeDialog.setListener(() -> onSaveRetry(result, selectedPath));

            noticeDialog.show();
            return;
        }

        // savedPath now points at the new copy, so later shares use it.
        savedPath = result.first;
        String saveHint = result.first;
        if (UriUtils.isUriString(saveHint)) {
            saveHint = UriUtils.queryFilePathFromString(this, saveHint);
        }

        MediaFiles.scanMediaFiles(App.appContext, savedPath);
        logSaveSuccess();
        MediaSaveHelper.increaseSaveCount();
        // Uses the same 2500 ms auto-close as showSaveDialog, but both of its paths lead straight
        // to the after-save dialog with no promotion or rating step.
        if (!TextUtils.isEmpty(saveHint)) {
            MessageDialog dialog = new MessageDialog(this, saveHint);
            dialog.setListener(() -> onToastDismissed(dialog));
            dialog.show();
            ThreadUtils.runOnMainDelayed(() -> onDelayedDismiss(dialog), 2500);
        }
    }

    /**
     * The page check keeps the timer from showing dialogs on a closed page, and the isShowing
     * check keeps the after-save dialog from opening twice.
     */
    private void onDelayedDismiss(MessageDialog dialog) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
            MediaSaveHelper.showAfterSaveDialog(this);
        }
    }

    private void runIfAlive(Runnable action) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        action.run();
    }

    /**
     * Whichever of this and onDelayedDismiss runs first dismisses the dialog; the other then finds
     * it closed and does nothing.
     */
    private void onToastDismissed(MessageDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
            MediaSaveHelper.showAfterSaveDialog(this);
        }
    }

    private void onSaveRetry(Pair<String, Boolean> result, String selectedPath) {
        // Logs the retry event by failure kind, then starts again from startSave, so the storage
        // check and loading dialog run again.
        if (result.second) {
            EventReporter.logSaveRetryNoStorage();
        } else {
            EventReporter.logSaveRetryFailed();
        }
        startSave(selectedPath);
    }

    public final boolean checkStorageEnough(String savedPath) {
        // Compares the file size with free storage, and equal counts as not enough. For example, a
        // 500 MB file with 500 MB free fails and shows a 300 by 166 dp notice with only a confirm
        // button.
        long saveSize = FileUtils.getFileSize(this, savedPath);
        if (saveSize >= DeviceInfo.getAvailableStorage()) {
            float dialogWidth = 300;
            float dialogHeight = 166;
            new InteractDialog(this)
                    .setSize(ScreenUtils.dpToPx(dialogWidth), ScreenUtils.dpToPx(dialogHeight))
                    .setContentColor(Color.parseColor("#928B85"))
                    .setContent(getString(R.string.save_storage_not_enough_tip))
                    .setShowCancel(false)
                    .setConfirmText(getString(R.string.not_enough_storage_ok))
                    .safeShow();
            return false;
        } else {
            return true;
        }
    }

    public final void shareMedia(boolean isVideo, String media) {
        if (TextUtils.isEmpty(media)) {
            return;
        }

        try {
            // URI strings are shared as URIs and plain paths as files, with the video flag
            // choosing between the video and image variants; exceptions are logged and swallowed.
            if (UriUtils.isUriString(media)) {
                if (isVideo) {
                    new ShareHelper(this).shareVideo(Uri.parse(media));
                } else {
                    new ShareHelper(this).shareImage(Uri.parse(media));
                }
            } else {
                if (isVideo) {
                    new ShareHelper(this).shareVideoFile(media);
                } else {
                    new ShareHelper(this).shareImageFile(media);
                }
            }
        } catch (Exception e) {
            Log.e("EditSaveActivity", "shareMedia: ", e);
        }
    }

    public final void goHome() {
        // A one-second throttle guards the tap; launchClearTop opens the main page, then this page
        // closes.
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        XtMainActivity.launchClearTop(this, false);
        onBackPressed();
    }

    public final void openRecommendAlbum() {
        if (!ClickThrottle.isIntervalElapsed(150)) {
            return;
        }

        // Opening the recommendation clears the stored new-template flag and hides its badge on
        // this page.
        UserDataStore.clearTemplateNew();
        binding.ivTemplateNew.setVisibility(View.GONE);

        MediaType type = MediaType.IMAGE;
        EditIntent albumIntent = new EditIntent(0);
        // 13 is the fromType value that logEntryEvent and logSaveSuccess map to the recommend
        // events.
        albumIntent.fromType = 13;
        AlbumActivity.openAlbum(this, type, null, FeatureIntent.recommendIntent("", 72), albumIntent);
        ActivityStack.finishAllExcept(AlbumActivity.class);
    }

    public final void openAlbum() {
        if (!ClickThrottle.isIntervalElapsed(150)) {
            return;
        }

        if (saveParameter != null) {
            if (saveParameter.from == 1) {
                EventReporter.logAlbumClickFromCamera();
            } else if (saveParameter.from == 2) {
                EventReporter.logAlbumClickFromAlbum();
            }
        }

        if (savedMedia.isVideo) {
            EventReporter.logVideoAlbumClick();
        } else {
            EventReporter.logImageAlbumClick();
        }

        MediaType type = MediaType.ALL;
        // The album offers every media type, or images only when the version gate fails.
        if (!FeatureGate.isVersionAboveThree()) {
            type = MediaType.IMAGE;
        }

        EditIntent albumIntent = new EditIntent(0);
        AlbumActivity.openAlbum(this, type, null, null, albumIntent);
        ActivityStack.finishAllExcept(AlbumActivity.class);
    }

    public final void readIntentExtras() {
        savedMedia = getIntent().getParcelableExtra("savedMedia");
        saveParameter = getIntent().getParcelableExtra("saveParameter");
        savedPath = getIntent().getStringExtra("savedPath");

        // A missing extra or an empty medias list finishes the page; later code reads these fields
        // and medias.get(0) without null checks, which is why onCreate stops when isFinishing is
        // true.
        if (savedMedia == null || saveParameter == null || savedPath == null
                || savedMedia.medias == null || savedMedia.medias.size() == 0) {
            finish();
        }
    }
}
