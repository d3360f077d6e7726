package com.weltetec.xt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.ABTestInfo;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.ImageMedia;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.HScrollView;
import com.weltetec.xt.view.MultiImagePager;
import com.weltetec.xt.view.VideoTextureView;

import app.activity.callback.SaveActivityConfirmListener;
import app.ui.binding.VideoEditorBinding;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.VipUnlockDialog;
import d.j.b.w.dranetra.DraneTraDialog;
import d.j.b.w.dranetra.DraneTraShareDialog;
import app.billing.EventReporter;
import app.billing.MediaFiles;
import app.billing.MediaSaveHelper;
import app.billing.VipManager;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import app.config.ConfigManager;
import app.beauty.menu.FeatureFlags;
import app.beauty.menu.PreEditHelper;
import app.beauty.menu.SdkBridge;
import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.prefs.DraneTraStore;
import app.prefs.UserDataStore;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
import app.util.GeometryUtil;
import app.util.MmkvStore;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import ads.AdEventLogger;
import ads.reward.RewardAdManager;
import app.util.FileUtils;
import app.share.ShareHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Public fields are filled from the view binding in setupViews. savedMedia and saveParameter come
 * from the intent extras and are non-null once onCreate gets past its early finish.
 */
@SuppressLint("NonConstantResourceId")
public class SaveActivity extends BaseAdActivity {

    private final static String TAG = "SaveActivity";

    /**
     * Created only in setupPager, which runs for non-video media. It stays null for videos, so
     * saveCurrentMedia reads its index as -1.
     */
    public MultiImagePager imagePager;
    public VideoTextureView videoView;
    public ImageView placeholderView;
    public ImageView playButton;
    public ConstraintLayout titleBar;
    public ConstraintLayout toolsBar;
    public ConstraintLayout leftBar;
    public ConstraintLayout rightBar;

    public FrameLayout previewFrame;
    public RelativeLayout vipBannerLayout;
    public ConstraintLayout rootLayout;
    public ConstraintLayout bottomBar;
    public FrameLayout mediaContainer;

    public HScrollView thumbnailScroll;
    public LinearLayout thumbnailStrip;

    /**
     * Replaced on every startSave call; onSaveResult dismisses whichever dialog was created last.
     */
    public LoadingDialog loadingDialog;
    /**
     * Created lazily on the first openInEditor call and reused after that; releaseResources hides
     * its dialogs when the screen goes away.
     */
    public PreEditHelper editorHelper;
    public SaveParameter saveParameter;
    public SavedMedia savedMedia;
    /**
     * Empty until a save succeeds or a page change in a multi-image pager sets it. While it is
     * non-empty, confirmBeforeLeave skips its dialog, shareMedia shares this path without saving
     * again, and onBackPressed can return it as the result.
     */
    public String savedPath;
    /**
     * Copied from startSave's shouldShowResult; showSaveResult reads it to choose between the path
     * dialog and going straight to the rating prompt.
     */
    public boolean showResultDialog;
    /**
     * True while the ad started by showAdAfterSave is on screen. startVideoLoop will not start
     * playback, and onSaveResult defers the result dialog, until onAdDismissed clears it.
     */
    public boolean adShowing;
    /**
     * Set when a save finishes while the ad is showing, so onAdDismissed knows it still has to
     * show the save result.
     */
    public boolean pendingResultDialog;

    /**
     * Read from the "topMargin" extra with a default of 0. startSaveActivity never sets that
     * extra, so the value is 0 unless the caller adds it. It becomes the preview frame's top
     * margin.
     */
    public int topMarginPx;

    /**
     * Pixel width the thumbnail strip should reach, computed in prepareThumbnails;
     * extractThumbnails subtracts one frame width per thumbnail until the budget is used up.
     */
    public int remainingFrames;
    /**
     * Set in every onStop so that onResume can restart a video the user had not paused.
     */
    public boolean resumeVideoPending;

    public VideoEditorBinding binding;

    /**
     * The extra keys here must match the ones onCreate reads. The caller receives a result under
     * requestCode; for private media that was saved, the result is RESULT_OK with the saved path
     * under "INPUT_ALBUM_IMAGE_PATH".
     */
    public static void startSaveActivity(Activity activity, SavedMedia savedMedia, SaveParameter saveParameter, int requestCode) {
        Intent intent = new Intent(activity, SaveActivity.class);
        intent.putExtra("savedMedia", savedMedia);
        intent.putExtra("saveParameter", saveParameter);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish; passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_save;
    }

    /**
     * Returns false here. openInEditor and the edit-log callback branch on it, and because it is
     * not final a subclass can change the result.
     */
    public boolean isStandalone() {
        return false;
    }

    @Override
    public void setupViews() {
        // The superclass must run first, because the binding is built from getContentView.
        super.setupViews();

        binding = VideoEditorBinding.bind(getContentView());
        rootLayout = binding.rootLayout;
        previewFrame = binding.flVideo;
        videoView = binding.viewVideo;
        thumbnailScroll = binding.svVideoFrames;
        thumbnailStrip = binding.llVideoFrames;
        playButton = binding.ivPlay;
        placeholderView = binding.ivSlider;

        titleBar = binding.clBack;
        toolsBar = binding.clEdit;
        leftBar = binding.clShare;
        rightBar = binding.clHome;
        mediaContainer = binding.flImageContainer;
        vipBannerLayout = binding.rlProBar;
        bottomBar = binding.clBottomBar;

        // Taps land on the video surface itself rather than on the play icon; togglePlayback then
        // uses the icon's visibility as the paused flag.
        videoView.setOnClickListener(this::onPlayButtonClick);
        binding.ivSave.setOnClickListener(this::onSaveButtonClick);
        binding.rlProBar.setOnClickListener(this::onVipButtonClick);
        binding.clShare.setOnClickListener(this::onShareButtonClick);
        binding.clBack.setOnClickListener(this::onBackButtonClick);
        binding.clHome.setOnClickListener(this::onHomeButtonClick);
        binding.clEdit.setOnClickListener(this::onEditButtonClick);
    }

    /**
     * Order matters: postPreviewLayout is queued on rootLayout before setupMediaViews queues
     * setupPreview, so the preview frame is sized from the camera ratio before the video view or
     * image pager is fitted inside it.
     */
    public final void layoutViews() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) vipBannerLayout.getLayoutParams();
        // Keeps the VIP banner below the status bar, with 8 dp of extra space.
        params.topMargin = ScreenUtils.getStatusBarHeightFallback() + ScreenUtils.dpToPx(8);
        vipBannerLayout.setLayoutParams(params);
        if (CameraStatusStore.isProPreset()) {
            rootLayout.setBackgroundColor(Color.BLACK);
        }
        postPreviewLayout();
        setupMediaViews();

        updateVipBanner();

        // Counts every visit to this screen, before and whether or not anything is saved.
        UserDataStore.incrementSaveTimes();
        if (savedMedia.isVideo) {
            // INVISIBLE rather than GONE, so the other bars keep their constraint positions when
            // the edit button is hidden for video.
            toolsBar.setVisibility(View.INVISIBLE);
        }

        showSummerSaleDialog();
    }

    /**
     * A 300 ms throttle drops double taps. If the VIP prompt opens, nothing is saved. Otherwise
     * the current item is saved and, when the A/B config enables it, the ad counter runs.
     */
    public void performSave() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        if (savedMedia == null) {
            return;
        }
        if (showVipPrompt()) {
            return;
        }
        saveCurrentMedia();

        ABTestInfo abTestInfo = ConfigManager.getAbTestInfo(false);
        if (abTestInfo != null && abTestInfo.shouldShowCameraSaveAd()) {
            // Increments the persisted save counter by one and writes it back before comparing it
            // with the save count stored when the last ad was shown.
            long savedTime = MmkvStore.getInstance("save_ad_config").getLong("KEY_SAVE_TIMES") + 1;
            MmkvStore.getInstance("save_ad_config").put("KEY_SAVE_TIMES", savedTime);
            long lastPopAdTime = MmkvStore.getInstance("save_ad_config").getLong("KEY_LAST_POP_AD_TIMES");
            // Example: the save counter reaches 6 and the last ad was recorded at 3; 6 - 3 = 3, so
            // the ad is posted, and the return skips the preload below.
            if (savedTime - lastPopAdTime >= 3) {
                // Posted so that the ad attempt runs on the UI thread after the save has started
                // and its loading dialog is up.
                rootLayout.post(() -> showAdAfterSave(savedTime));
                return;
            }
            if (shouldShowSaveAd()) {
                // Preloads the reward ad through the application context, so the load does not
                // hold a reference to this activity.
                RewardAdManager.getInstance().ensureLoaded(App.appContext);
            }
        }
    }

    /**
     * If nothing has been saved yet, saves first without a result dialog and with the "Loading"
     * message, then shares from onSavedPathReady; otherwise shares the saved path at once. The VIP
     * prompt blocks sharing just as it blocks saving.
     */
    public void shareMedia() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        if (showVipPrompt()) {
            return;
        }

        trackShareStart();

        if (TextUtils.isEmpty(savedPath)) {
            startSave(savedMedia.getFirstMedia(), false, true, this::onSavedPathReady);
        } else {
            shareSavedMedia(savedMedia.isVideo, savedPath);
        }
    }

    /**
     * Uses a longer 1000 ms throttle and also ignores taps while the activity is finishing.
     */
    public void goHome() {
        if (isFinishing() || !ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        // Passing null for toSave means the dialog's active option runs nothing here. Leaving
        // opens the main screen with its clear-top launcher and then calls onBackPressed, so a
        // private-media result is still returned.
        confirmBeforeLeave(null, new Runnable() {
            @Override
            public void run() {
                XtMainActivity.launchClearTop(SaveActivity.this, false);
                onBackPressed();
            }
        });
    }

    public void goBack() {
        if (!ClickThrottle.isIntervalElapsed(500)) {
            return;
        }
        onBackPressed();
    }

    /**
     * Picks the saved path, or the first original media if nothing has been saved, checks that it
     * still exists as a content URI or as a file, and then hands it to PreEditHelper in a form
     * chosen by saveParameter.from.
     */
    public void openInEditor() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        if (showVipPrompt()) {
            return;
        }
        String mediaPath = savedPath;
        if (TextUtils.isEmpty(mediaPath) && savedMedia != null && savedMedia.medias != null) {
            // Assumes the medias list has at least one entry when it is non-null.
            mediaPath = savedMedia.medias.get(0);
        }
        if (TextUtils.isEmpty(mediaPath)) {
            return;
        }

        trackEntry();

        // Content URIs are checked by trying to open them, and plain paths by a file-existence
        // check; either failure shows the same not-found toast and stops.
        if (UriUtils.isUriString(mediaPath)) {
            if (!UriUtils.canOpenUriString(this, mediaPath)) {
                ToastUtils.showText(getString(com.prilaren.album.R.string.album_file_not_found));
                return;
            }
        } else {
            if (!FileUtils.isFileExists(mediaPath)) {
                ToastUtils.showText(getString(com.prilaren.album.R.string.album_file_not_found));
                return;
            }
        }

        if (editorHelper == null) {
            editorHelper = new PreEditHelper(this);
        }
        // from values 7 and 8 are both treated as GIF sources and take the same route as
        // standalone mode.
        boolean isGif = saveParameter.from == 7 || saveParameter.from == 8;
        if (isStandalone() || isGif) {
            ImageEditMedia imageEditMedia = new ImageEditMedia(mediaPath, mediaPath);
            imageEditMedia.width = savedMedia.width;
            imageEditMedia.height = savedMedia.height;
            // Every edit media built in this method uses flags 128.
            imageEditMedia.flags = 128;
            imageEditMedia.featureIntent = null;
            if (saveParameter.featureIntent != null) {
                // Only menuId 45 gets a feature intent; any other feature intent leaves it null.
                if (saveParameter.featureIntent.menuId == 45) {
                    imageEditMedia.featureIntent = FeatureIntent.savePageIntent("comic_savepage", 22, false);
                }
            }
            imageEditMedia.isGif = isGif;
            AlbumActivity.closeAlbum();
            editorHelper.startImageEditIfNeeded(imageEditMedia);
        } else {
            // from 3 and from 4 choose video or image by savedMedia.isVideo, from 5 is always sent
            // as video, and from 6 is always sent as an image. Any other from value starts no
            // editor, though the callback below is still installed.
            if (saveParameter.from == 3) {
                if (savedMedia.isVideo) {
                    VideoEditMedia videoEditMedia = new VideoEditMedia(mediaPath, mediaPath);
                    videoEditMedia.width = savedMedia.width;
                    videoEditMedia.height = savedMedia.height;
                    videoEditMedia.fileFormat = FileUtils.getFileFormat(mediaPath);
                    videoEditMedia.featureIntent = null;
                    videoEditMedia.flags = 128;
                    EditIntent editIntent = new EditIntent(0);
                    // Only the from 3 branches attach an EditIntent with backPage 102, and this
                    // branch does not close the album, unlike the 4, 5 and 6 branches.
                    editIntent.backPage = 102;
                    videoEditMedia.editIntent = editIntent;
                    editorHelper.preprocessVideoIfNeeded(videoEditMedia);
                } else {
                    ImageEditMedia imageEditMedia = new ImageEditMedia(mediaPath, mediaPath);
                    imageEditMedia.width = savedMedia.width;
                    imageEditMedia.height = savedMedia.height;
                    imageEditMedia.featureIntent = null;
                    imageEditMedia.flags = 128;
                    EditIntent editIntent = new EditIntent(0);
                    editIntent.backPage = 102;
                    imageEditMedia.editIntent = editIntent;
                    editorHelper.startImageEditIfNeeded(imageEditMedia);
                }
            } else if (saveParameter.from == 5) {
                VideoEditMedia videoEditMedia = new VideoEditMedia(mediaPath, mediaPath);
                videoEditMedia.width = savedMedia.width;
                videoEditMedia.height = savedMedia.height;
                videoEditMedia.fileFormat = FileUtils.getFileFormat(mediaPath);
                videoEditMedia.featureIntent = null;
                videoEditMedia.flags = 128;
                editorHelper.preprocessVideoIfNeeded(videoEditMedia);
                AlbumActivity.closeAlbum();
            } else if (saveParameter.from == 4) {
                if (savedMedia.isVideo) {
                    VideoEditMedia videoEditMedia = new VideoEditMedia(mediaPath, mediaPath);
                    videoEditMedia.width = savedMedia.width;
                    videoEditMedia.height = savedMedia.height;
                    videoEditMedia.fileFormat = FileUtils.getFileFormat(mediaPath);
                    videoEditMedia.featureIntent = null;
                    videoEditMedia.flags = 128;
                    editorHelper.preprocessVideoIfNeeded(videoEditMedia);
                } else {
                    ImageEditMedia imageEditMedia = new ImageEditMedia(mediaPath, mediaPath);
                    imageEditMedia.width = savedMedia.width;
                    imageEditMedia.height = savedMedia.height;
                    imageEditMedia.featureIntent = null;
                    imageEditMedia.flags = 128;
                    editorHelper.startImageEditIfNeeded(imageEditMedia);
                }
                AlbumActivity.closeAlbum();
            } else if (saveParameter.from == 6) {
                ImageEditMedia imageEditMedia = new ImageEditMedia(mediaPath, mediaPath);
                imageEditMedia.width = savedMedia.width;
                imageEditMedia.height = savedMedia.height;
                imageEditMedia.featureIntent = null;
                imageEditMedia.flags = 128;
                imageEditMedia.editIntent = new EditIntent(0);
                editorHelper.startImageEditIfNeeded(imageEditMedia);
                AlbumActivity.closeAlbum();
            }
        }
        // The callback is installed after the start call. Its handlers here are empty apart from
        // getEditLog.
        editorHelper.setEditCallback(new PreEditHelper.EditCallback() {
            @Override
            public EditLog getEditLog() {
                // Outside standalone mode no edit log is supplied.
                if (!isStandalone()) {
                    return null;
                }
                EditLog editLog = new EditLog();
                // Each event name is the feature intent name plus a fixed suffix, so a name "abc"
                // gives "abc_savepage_editpage_enter"; the pay-page names add a "paypage_" prefix.
                editLog.enterLog = saveParameter.featureIntent.name + "_savepage_editpage_enter";
                editLog.backLog = saveParameter.featureIntent.name + "_savepage_editpage_back";
                editLog.saveLog = saveParameter.featureIntent.name + "_savepage_editpage_save";

                editLog.paypageEnterLog = "paypage_" + saveParameter.featureIntent.name + "_savepage_editpage_enter";
                editLog.paypageUnlockLog = "paypage_" + saveParameter.featureIntent.name + "_savepage_editpage_unlock";
                return editLog;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onCompressFailed() {
            }

            @Override
            public void onCompressSkipped() {
            }

            @Override
            public void onReadError() {
            }

            @Override
            public void onDurationExceeded() {
            }

            @Override
            public void onEditStart() {
            }
        });
    }

    /**
     * If the media is already saved, justLeave runs at once with no dialog. Otherwise the dialog
     * asks first: the inactive option, labelled with the "yes" string, runs justLeave, and the
     * active option, labelled with the "no" string, runs toSave. Either Runnable may be null.
     */
    public final void confirmBeforeLeave(Runnable toSave, Runnable justLeave) {
        if (!TextUtils.isEmpty(savedPath)) {
            if (justLeave != null) {
                justLeave.run();
            }
            return;
        }
        InteractDialog dialog = new InteractDialog(this);
        dialog.setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(194))
                .setTitleLabel(getString(R.string.save_confirm_warning))
                .setTitleColor(Color.parseColor("#CE8E53"))
                .setContentText(getString(R.string.save_confirm_content))
                .setInactiveLabel(getString(R.string.save_confirm_yes))
                .setActiveLabel(getString(R.string.save_confirm_no))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onInactive() {
                        if (justLeave != null) {
                            justLeave.run();
                        }
                    }

                    @Override
                    public void onActive() {
                        if (toSave != null) {
                            toSave.run();
                        }
                    }

                    @Override
                    public void onConfirm() {
                    }
                })
                .setCancelableOutside(false)
                .showDialog();
    }

    @Override
    public void onDestroy() {
        // releaseResources runs before super.onDestroy so that video and media cleanup happen
        // while the views still exist. It may already have run from onPause, so it can run twice.
        releaseResources();
        super.onDestroy();
    }

    public final void releaseResources() {
        SdkBridge.release();
        stopVideo();
        // When enableDeleteMedia is set, the media files behind this screen are deleted as it
        // closes.
        if (savedMedia != null && savedMedia.enableDeleteMedia) {
            MediaFiles.deleteFiles(savedMedia.addAllMediaArray());
        }
        if (editorHelper != null) {
            editorHelper.hideAllDialogs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the activity is finishing, cleanup starts here instead of waiting for onDestroy, so
        // playback stops and files are removed early.
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so VIP events are handled only while the screen
        // is visible.
        VipEventBus.get().unregister(this);
        // The flag is set on every stop; onResume restarts playback only if the play icon is
        // hidden, meaning the user had not paused.
        resumeVideoPending = true;
        pauseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner ads are turned off on this screen each time it resumes.
        setShowAdBanner(false);
        updateVipBanner();

        if (resumeVideoPending && playButton.getVisibility() != View.VISIBLE) {
            resumeVideo();
            resumeVideoPending = false;
        }
        // Checks a pending rating reward. Coming back within 3 seconds of ratedTime counts as a
        // failed rating and only shows a toast; coming back later closes the stored rating dialog
        // and starts the yearly trial. For example, a return 2 seconds after rating shows the
        // failure toast.
        if (VipManager.rated) {
            VipManager.rated = false;
            if (System.currentTimeMillis() - VipManager.ratedTime < TimeUnit.SECONDS.toMillis(3)) {
                ToastUtils.showText(getString(R.string.text_content_rate_for_paid_failed));
            } else {
                VipUnlockDialog dialog = VipManager.ratingDialogRef != null ? VipManager.ratingDialogRef.get() : null;
                if (dialog != null) {
                    dialog.dismiss();
                    VipManager.ratingDialogRef = null;
                }
                VipManager.getInstance().startYearlyTrial();
                ToastUtils.showText(getString(R.string.paid_dialog_free_vip_toast));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 85 shows the share dialog on RESULT_OK; request code 101 shows the reward
        // toast, suppresses VIP prompts in VipManager and refreshes the banner.
        if (requestCode == 85) {
            if (resultCode == RESULT_OK) {
                new DraneTraShareDialog(this).show();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                ToastUtils.showText(getString(R.string.billing_reward_success));
                VipManager.getInstance().setSuppressed(true);
                updateVipBanner();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, since onStart runs again each time the screen
        // returns from the background.
        if (!VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
        ABTestInfo abTestInfo = ConfigManager.getAbTestInfo(false);
        if (abTestInfo != null && abTestInfo.shouldShowCameraSaveAd()) {
            if (shouldShowSaveAd()) {
                RewardAdManager.getInstance().ensureLoaded(App.appContext);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Private media that has been saved is handed back to the caller as its path instead of
        // taking the default back behaviour.
        if (savedMedia != null && !TextUtils.isEmpty(savedPath) && savedMedia.isPrivateMedia) {
            Intent intent = new Intent();
            intent.putExtra("INPUT_ALBUM_IMAGE_PATH", savedPath);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before anything touches them; if either parcel is missing the activity
        // finishes before layoutViews, so no later code sees a null savedMedia or saveParameter.
        savedMedia = getIntent().getParcelableExtra("savedMedia");
        saveParameter = getIntent().getParcelableExtra("saveParameter");
        topMarginPx = getIntent().getIntExtra("topMargin", 0);
        if (savedMedia == null || saveParameter == null) {
            finish();
            return;
        }

        trackEnter();
        layoutViews();

        // The banner entry is logged only for users with no VIP and no ad removal.
        if (VipManager.getInstance().hasAnyVip() || UserDataStore.isAdRemoved()) {
            return;
        }
        AdEventLogger.logBannerSelfieDoneEntries();
    }

    /**
     * Delivered on the main thread because updateVipBanner changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        updateVipBanner();
    }

    /**
     * Runs from a rootLayout post. Video gets the sized player, the frame strip and the scroll
     * listener; images wait one more post for the pager.
     */
    private void setupPreview() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        if (savedMedia.isVideo) {
            postVideoLayout();
            setupThumbnailStrip();
            setupScrollListener();
        } else {
            postSetupPager();
        }
    }

    public final void setupScrollListener() {
        // Only the start of a scroll pauses playback; the other callbacks are empty.
        thumbnailScroll.setScrollChangedListener(new HScrollView.ScrollChangedListener() {
            @Override
            public void onScrolled(int oldl, int oldt, int l, int t) {
            }

            @Override
            public void onScrollStarted() {
                pauseVideoFromScroll(SaveActivity.this);
            }

            @Override
            public void onScrollStopped(int startX, int endX) {
            }
        });
    }

    /**
     * Fits the video view inside the measured preview frame at the media's width-to-height ratio,
     * for example 1080/1920 = 0.5625. The frame is made visible only after the view has its size
     * and video URI.
     */
    private void layoutVideo() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        float mediaRatio = savedMedia.width * 1.0f / savedMedia.height;
        Rect transitionRect = GeometryUtil.fitToAspectRect(previewFrame.getWidth(), previewFrame.getHeight(), mediaRatio);
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.width = transitionRect.width();
        layoutParams.height = transitionRect.height();
        videoView.setLayoutParams(layoutParams);
        setupVideoView();
        previewFrame.setVisibility(View.VISIBLE);
    }

    private void layoutPreview(int cameraMode) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // The ratio comes from the camera mode and is fitted inside the root layout; that fitted
        // size becomes the preview frame's size.
        float previewRatio = getPreviewRatio(cameraMode);
        Rect previewBounds = GeometryUtil.fitToAspectRect(rootLayout.getWidth(), rootLayout.getHeight(), previewRatio);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) previewFrame.getLayoutParams();
        layoutParams.width = previewBounds.width();
        layoutParams.height = previewBounds.height();
        layoutParams.topMargin = topMarginPx;
        previewFrame.setLayoutParams(layoutParams);
        // Stays -1 when either dimension is 0, so media with unknown size never counts as
        // landscape.
        float mediaWh = -1.0f;
        if (savedMedia.width != 0 && savedMedia.height != 0) {
            mediaWh = savedMedia.width * 1.0f / savedMedia.height;
        }
        float pageWh = rootLayout.getWidth() * 1.0f / rootLayout.getHeight();
        // The bars switch to their selected look when the mode is neither 0 nor 1 and the preview
        // ratio differs from the page ratio, or when the media is wider than tall (1920x1080 gives
        // 1.78 > 1). The pro preset never switches them.
        if (((cameraMode != 0 && !GeometryUtil.isEqual(previewRatio, pageWh) && cameraMode != 1) || mediaWh > 1) && !CameraStatusStore.isProPreset()) {
            titleBar.setSelected(true);
            toolsBar.setSelected(true);
            leftBar.setSelected(true);
            rightBar.setSelected(true);
        }
        // The bottom bar sits 35 dp above the bottom by default. In 9:16 mode on a wide screen it
        // fills the gap under the preview: a root 2200 px high with a 100 px top margin and a 1800
        // px preview gives 300 px, never below 0.
        float bottomMarginPx = ScreenUtils.dpToPx(35);
        if (cameraMode == 1 && CameraActivity.isWideScreen()) {
            bottomMarginPx = Math.max(0, rootLayout.getHeight() - topMarginPx - previewBounds.height());
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomBar.getLayoutParams();
        params.bottomMargin = (int) bottomMarginPx;
        bottomBar.setLayoutParams(params);
    }

    // Width / height ratio of the preview for the given camera ratio mode
    public final float getPreviewRatio(int cameraMode) {
        // Mode 0 follows the page's own ratio, so the preview fills the root layout. Any mode
        // other than 0, 1 or 2 gives a square.
        if (cameraMode == 0) {
            return rootLayout.getWidth() * 1.0f / rootLayout.getHeight();
        } else if (cameraMode == 1) {
            return 9f / 16f;
        } else if (cameraMode == 2) {
            return 3f / 4f;
        } else {
            return 1;
        }
    }

    /**
     * Errors from the player are printed and ignored. The icon is deselected even if nothing was
     * playing.
     */
    public final void pauseVideo() {
        if (videoView != null && videoView.isPlaying()) {
            try {
                videoView.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playButton.setSelected(false);
    }

    /**
     * The frame strip and placeholder are always hidden, and the play icon is hidden for images.
     * Setup waits for a post so that the views have been measured.
     */
    public final void setupMediaViews() {
        thumbnailScroll.setVisibility(View.GONE);
        placeholderView.setVisibility(View.GONE);
        if (!savedMedia.isVideo) {
            playButton.setVisibility(View.GONE);
        }
        rootLayout.post(() -> {
            setupPreview();
        });
    }

    public final void postSetupPager() {
        rootLayout.post(this::setupPager);
    }

    private void setupPager() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        float mediaRatio = savedMedia.width * 1.0f / savedMedia.height;
        Rect transitionRect = GeometryUtil.fitToAspectRect(mediaContainer.getWidth(), mediaContainer.getHeight(), mediaRatio);
        ViewGroup.LayoutParams layoutParams = mediaContainer.getLayoutParams();
        layoutParams.width = transitionRect.width();
        layoutParams.height = transitionRect.height();
        mediaContainer.setLayoutParams(layoutParams);
        imagePager = new MultiImagePager(this, new Size(transitionRect.width(), transitionRect.height()));
        mediaContainer.addView(imagePager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        List<ImageMedia> imageMedias = new ArrayList<>();
        if (savedMedia.medias != null) {
            for (String media : savedMedia.medias) {
                ImageMedia imageMedia = new ImageMedia();
                imageMedia.media = media;
                imageMedia.isGif = savedMedia.isGif;
                imageMedias.add(imageMedia);
            }
        }
        imagePager.setImages(imageMedias);
        previewFrame.setVisibility(View.VISIBLE);
        imagePager.setPagerChangedListener((position, mediaPath) -> onPageChanged(position, mediaPath));
    }

    public final void postVideoLayout() {
        rootLayout.post(this::layoutVideo);
    }

    public final void postPreviewLayout() {
        // The ratio setting is read now, at call time, rather than when the post runs.
        int ratio = CameraSetupStore.getRatio();
        rootLayout.post(() -> {
            layoutPreview(ratio);
        });
    }

    public final void setupThumbnailStrip() {
        // Pads both sides by half of the screen width minus 48 dp. On a 1080 px screen at 3x
        // density that is (1080 - 144) / 2 = 468 px each.
        int padding = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(48)) / 2f);
        thumbnailStrip.setPadding(padding, 0, padding, 0);
        String videoPath = savedMedia.getFirstMedia();
        prepareThumbnails(videoPath);
    }

    public final void prepareThumbnails(String videoPath) {
        // Frames are decoded at 1x on low memory (at most 0.6 GB of RAM or at most 200 MB of free
        // Java heap) and at 2x otherwise.
        float scale = DeviceInfo.getAvailableRamGb() <= 0.6 || DeviceInfo.getFreeJavaHeapMb() <= 200 ? 1 : 2f;
        int interval = getFrameInterval();
        // duration and interval are in the microseconds that getFrameAtTime takes. A 20,000,000 µs
        // clip at a 500,000 µs interval gives 40 frames; with 108 px thumbnails on a 1080 px
        // screen the budget is 4,320 px, which is 40 loop passes.
        float total = 1f * savedMedia.duration / interval;
        int thumbWidth = Math.round(ScreenUtils.getScreenWidth() * 0.1f);
        remainingFrames = (int) (total * thumbWidth);
        ThreadUtils.runOnBackground(() -> extractThumbnails(videoPath, thumbWidth, interval, scale));
    }

    public final int getFrameInterval() {
        // Clips under 30 s get a frame every 0.5 s, and longer clips one every second.
        if (savedMedia.duration < 30_000_000) {
            return 500_000;
        }
        return 1_000_000;
    }

    /**
     * Runs on a background thread. It opens content URIs through the content resolver and closes
     * the descriptor once the retriever has its data source, then decodes one frame per pass and
     * posts each thumbnail to the UI thread.
     */
    private void extractThumbnails(String videoPath, int frameWidth, int interval, float scale) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (UriUtils.isUriString(videoPath)) {
                Uri uri = Uri.parse(videoPath);
                ParcelFileDescriptor parcelFileDescriptor = App.appContext.getContentResolver().openFileDescriptor(uri, "r");
                retriever.setDataSource(parcelFileDescriptor.getFileDescriptor());
                try {
                    parcelFileDescriptor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                retriever.setDataSource(videoPath);
            }
            int remaining = remainingFrames;
            int frameHeight = ScreenUtils.dpToPx(30);
            long lastExtractTime = -1;
            int index = 0;
            // Each pass uses up one frame width, so the loop runs ceil(remainingFrames /
            // frameWidth) times unless the activity begins finishing.
            while (remaining > 0 && !isFinishing() && !isDestroyed()) {
                remaining -= frameWidth;
                // Clamped so that the last request never asks for a time past the end of the clip.
                long extractTime = Math.min(savedMedia.duration, index * (long) interval);
                int dstWidth = (int) Math.max(1, frameWidth * scale);
                int dstHeight = (int) Math.max(1, frameHeight * scale);
                Bitmap frame = retriever.getFrameAtTime(extractTime, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                // When a frame cannot be decoded, the last time that worked is tried again.
                // lastExtractTime > 0 skips the retry before the first success and when that
                // success was at time 0.
                if (frame == null && lastExtractTime > 0) {
                    frame = retriever.getFrameAtTime(lastExtractTime, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                }
                Bitmap bitmap;
                if (frame == null) {
                    // A plain white tile at the target size keeps the strip's spacing when no
                    // frame exists.
                    bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.RGB_565);
                    bitmap.eraseColor(Color.WHITE);
                } else {
                    lastExtractTime = extractTime;
                    bitmap = BitmapUtil.fitBitmap(frame, dstWidth, dstHeight);
                }
                // Checked again after the slow decode, so that nothing is posted to an activity
                // that is closing.
                if (isFinishing() || isDestroyed()) {
                    break;
                }
                Bitmap finalBitmap = bitmap;
                runOnUiThread(() -> addThumbnailOnUi(finalBitmap, frameWidth, frameHeight));
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // release runs in finally, whether decoding succeeded or not; it is wrapped because
            // release declares IOException.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addThumbnailOnUi(Bitmap bitmap, int frameWidth, int frameHeight) {
        addThumbnail(bitmap, frameWidth, frameHeight);
    }

    /**
     * The ImageView is added even for a null or recycled bitmap, so every slot keeps its width in
     * the strip.
     */
    public final void addThumbnail(Bitmap bitmap, int frameWidth, int frameHeight) {
        if (isFinishing() || isDestroyed() || thumbnailStrip == null) {
            return;
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(frameWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        thumbnailStrip.addView(imageView, layoutParams);

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        imageView.setImageBitmap(bitmap);
    }

    public final void setupVideoView() {
        videoView.setVisibility(View.VISIBLE);
        // Returning true marks every playback error as handled, so the default error dialog of
        // VideoView is not shown.
        videoView.setOnErrorListener((mp, what, extra) -> true);
        videoView.setOnPreparedListener(this::onVideoPrepared);
        // Looping is turned on in the prepared callback, so completion needs no handling.
        videoView.setOnCompletionListener(mp -> {
        });
        videoView.setVideoURI(Uri.parse(savedMedia.getFirstMedia()));
    }

    private void onVideoPrepared(MediaPlayer mp) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Hops to the UI thread before touching the player.
        runOnUiThread(() -> startVideoLoop(mp));
    }

    private void startVideoLoop(MediaPlayer mp) {
        mp.setLooping(true);
        // While an ad is showing, playback waits; onAdDismissed starts it.
        if (!adShowing) {
            resumeVideo();
        }
    }

    /**
     * Does nothing for images. It starts only a player that is not already playing, and errors
     * from start are printed and ignored.
     */
    public final void resumeVideo() {
        if (!savedMedia.isVideo) {
            return;
        }
        if (videoView != null && !videoView.isPlaying()) {
            videoView.getDuration();
            try {
                videoView.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            playButton.setSelected(true);
        }
    }

    /**
     * Null checks are needed because this also runs during teardown, possibly before setup has
     * happened.
     */
    public final void stopVideo() {
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (playButton != null) {
            playButton.setSelected(false);
        }
    }

    private void onPlayButtonClick(View view) {
        togglePlayback();
    }

    /**
     * A visible play icon means paused; a tap hides it and plays, or shows it and pauses.
     */
    public void togglePlayback() {
        if (savedMedia == null || !savedMedia.isVideo) {
            return;
        }
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.INVISIBLE);
            resumeVideo();
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseVideo();
        }
    }

    /**
     * For multi-image sets that are not private, the page on screen becomes savedPath, so edit and
     * share use it and confirmBeforeLeave treats the set as saved.
     */
    private void onPageChanged(int position, String mediaPath) {
        if (savedMedia.hasMultiMedia() && !savedMedia.isPrivateMedia) {
            setSavedPath(mediaPath, true);
        }
    }

    /**
     * SdkBridge.postToView reports whether an ad was shown; only then is the ad flag recorded and
     * the current save count stored as the last-ad count. VIP users, users with ads removed, or a
     * parameter with canPopAd off get no ad, and playback resumes instead.
     */
    public final void showAdAfterSave(long savedTime) {
        if (saveParameter.canPopAd && !VipManager.getInstance().hasAnyVip() && !UserDataStore.isAdRemoved()) {
            boolean result = SdkBridge.postToView(rootLayout, () -> onAdDismissed());
            adShowing = result;
            if (result) {
                UserDataStore.putBoolean("SHOWED_SCREEN_AD", true);
                MmkvStore.getInstance("save_ad_config").put("KEY_LAST_POP_AD_TIMES", savedTime);
            }
            if (shouldShowSaveAd()) {
                RewardAdManager.getInstance().ensureLoaded(App.appContext);
            }
        } else {
            resumeVideo();
        }
    }

    /**
     * Clears the ad flag, shows a save result that was deferred while the ad was up, and restarts
     * the video.
     */
    private void onAdDismissed() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        adShowing = false;
        if (pendingResultDialog) {
            showSaveResult();
        }
        resumeVideo();
    }

    /**
     * Runs on a background thread. Video saves the whole savedMedia and ignores imagePath, while
     * images save imagePath. In the pair, first is the saved path or null, and second, read only
     * on failure, picks the storage-shortage toast.
     */
    private void processSave(String imagePath, Consumer<String> callback, boolean forShare) {
        Pair<String, Boolean> result;
        if (savedMedia.isVideo) {
            result = MediaSaveHelper.saveMediaToGallery(savedMedia, saveParameter);
        } else {
            result = MediaSaveHelper.saveImageToGallery(imagePath);
        }
        ThreadUtils.runDelayed(() -> onSaveResult(result, callback, forShare), 300);
    }

    /**
     * A multi-image set saves the pager's current page; if the pager is missing or the index is
     * out of range, nothing is saved.
     */
    public final void saveCurrentMedia() {
        if (savedMedia.hasMultiMedia()) {
            int position = imagePager != null ? imagePager.getCurrentIndex() : -1;
            if (position >= 0 && position < savedMedia.medias.size()) {
                saveMedia(savedMedia.medias.get(position));
            }
        } else {
            saveMedia(savedMedia.getFirstMedia());
        }
    }

    public final void saveMedia(String mediaPath) {
        startSave(mediaPath, true, false, null);
    }

    /**
     * An empty path does nothing. A failed storage check shows its own dialog and returns without
     * calling the callback. The loading dialog says "Loading" for shares and "Saving" otherwise.
     */
    public final void startSave(String mediaPath, boolean shouldShowResult, boolean forShare, Consumer<String> callback) {
        if (TextUtils.isEmpty(mediaPath)) {
            return;
        }
        if (!checkStorage(mediaPath, shouldShowResult, callback)) {
            return;
        }
        showResultDialog = shouldShowResult;
        String messageRaw = getString(R.string.Saving);
        String message = forShare ? getString(R.string.Loading) : messageRaw;
        loadingDialog = new LoadingDialog(this, message);
        loadingDialog.showDialog();
        ThreadUtils.runOnBackground(() -> processSave(mediaPath, callback, forShare));
    }

    /**
     * If the activity is already finishing, the result is dropped without dismissing the dialog or
     * calling back.
     */
    private void onSaveResult(Pair<String, Boolean> result, Consumer<String> callback, boolean forShare) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        loadingDialog.dismissDialog();
        // A null path means failure; the callback still runs, with null, so a share can fall back
        // to the original media.
        if (result.first == null) {
            if (result.second) {
                ToastUtils.show(getString(R.string.save_storage_not_enough_tip));
            } else {
                ToastUtils.show(getString(R.string.save_failed));
            }
            if (callback != null) {
                callback.accept(null);
            }
            return;
        }
        setSavedPath(result.first, savedMedia.hasMultiMedia());
        // Saves made for sharing skip the tracking, the save count and the result dialog.
        if (!forShare) {
            trackSaveResult();
            MediaSaveHelper.incrementSaveCount();
            if (adShowing) {
                pendingResultDialog = true;
            } else {
                pendingResultDialog = false;
                showSaveResult();
            }
        }
        if (callback != null) {
            callback.accept(result.first);
        }
    }

    /**
     * A content URI is turned into a file path for display. The close handler and a 2.5 s
     * auto-dismiss share one flag, so the rating prompt opens at most once.
     */
    public final void showSaveResult() {
        if (showResultDialog) {
            String displayPath = savedPath;
            if (UriUtils.isUriString(savedPath)) {
                displayPath = UriUtils.queryFilePathFromString(this, savedPath);
            }
            AtomicBoolean ratingShown = new AtomicBoolean(false);
            MessageDialog dialog = new MessageDialog(this, displayPath);
            dialog.setListener(() -> onResultDialogClosed(dialog, ratingShown));
            dialog.show();
            ThreadUtils.runDelayed(() -> onResultDialogTimeout(dialog, ratingShown), 2500);
        } else {
            MediaSaveHelper.showRateDialogIfNeeded(this);
        }
    }

    private void onResultDialogClosed(MessageDialog dialog, AtomicBoolean ratingShown) {
        dialog.dismiss();
        if (!ratingShown.get()) {
            ratingShown.set(true);
            MediaSaveHelper.showRateDialogIfNeeded(this);
        }
    }

    private void onResultDialogTimeout(MessageDialog dialog, AtomicBoolean ratingShown) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        dialog.dismiss();
        if (!ratingShown.get()) {
            ratingShown.set(true);
            MediaSaveHelper.showRateDialogIfNeeded(this);
        }
    }

    /**
     * Stores the new path and resolves a display path for content URIs; the media scan gets the
     * raw stored path.
     */
    public final void setSavedPath(String filePath, boolean multiMedia) {
        savedPath = filePath;
        String displayPath = savedPath;
        if (UriUtils.isUriString(displayPath)) {
            displayPath = UriUtils.queryFilePathFromString(this, savedPath);
        }
        int start;
        if (multiMedia) {
            start = (displayPath != null ? displayPath : "").lastIndexOf("DCIM");
            start = Math.max(0, start);
            start = (displayPath != null ? displayPath : "").lastIndexOf("/");
            start = Math.max(0, start);
        } else {
            start = (displayPath != null ? displayPath : "").lastIndexOf("DCIM");
            start = Math.max(0, start);
        }
        MediaFiles.scanMediaFiles(App.appContext, savedPath);
    }

    /**
     * Content URIs and plain file paths go through different ShareHelper calls. Any exception is
     * logged and the share is dropped.
     */
    public final void shareSavedMedia(boolean isVideo, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            if (UriUtils.isUriString(path)) {
                if (isVideo) {
                    new ShareHelper(this).shareVideo(Uri.parse(path));
                } else {
                    new ShareHelper(this).shareImage(Uri.parse(path));
                }
            } else {
                if (isVideo) {
                    new ShareHelper(this).shareVideoFile(path);
                } else {
                    new ShareHelper(this).shareImageFile(path);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "shareMedia: ", e);
        }
    }

    /**
     * If the save failed and returned null, the first original media is shared instead.
     */
    private void onSavedPathReady(String savedPath) {
        String shareTarget = savedPath;
        if (TextUtils.isEmpty(shareTarget) && savedMedia.medias != null) {
            shareTarget = savedMedia.medias.get(0);
        }
        shareSavedMedia(savedMedia.isVideo, shareTarget);
    }

    /**
     * A static entry point that the anonymous scroll listener calls to pause this activity's
     * video.
     */
    public static void pauseVideoFromScroll(SaveActivity activity) {
        activity.pauseVideo();
    }

    public void onVipButtonAction() {
        if (!ClickThrottle.isIntervalElapsed(300)) {
            return;
        }
        showVipPrompt();
    }

    /**
     * Returns true after opening the billing page with enter type 21 when the feature is locked
     * and the parameter asks for the VIP banner. Save, share and edit all stop when it returns
     * true.
     */
    public final boolean showVipPrompt() {
        boolean hasVip = VipManager.getInstance().isFeatureOpen();
        boolean showVip = !hasVip && saveParameter.showVipBanner;
        if (showVip) {
            HashMap<String, Object> extraData = new HashMap<String, Object>() {
                {
                    put("KEY_ENTER_FROM_TYPE", 21);
                }
            };
            XTBillingActivity.start(this, extraData);
            return true;
        }
        return false;
    }

    /**
     * Compares the size FileUtils reports for the media path with the device's free storage; if it
     * is equal or larger, an OK-only dialog is shown and false is returned.
     */
    public final boolean checkStorage(String mediaPath, boolean shouldShowResult, Consumer<String> callback) {
        long mediaSize = FileUtils.getAvailableSpace(this, mediaPath);
        long freeSpace = DeviceInfo.getAvailableStorage();
        if (mediaSize >= freeSpace) {
            InteractDialog dialog = new InteractDialog(this);
            dialog.setPanelSize(ScreenUtils.dpToPx(300), ScreenUtils.dpToPx(166))
                    .setContentColor(Color.parseColor("#928B85"))
                    .setContentText(getString(R.string.save_storage_not_enough_tip))
                    .setButtonsActive(false)
                    .setConfirmLabel(getString(R.string.not_enough_storage_ok))
                    .showDialog();
            return false;
        }
        return true;
    }

    /**
     * Uses the same rule as showVipPrompt. INVISIBLE keeps the banner's space so the layout does
     * not shift.
     */
    public final void updateVipBanner() {
        boolean hasVip = VipManager.getInstance().isFeatureOpen();
        boolean showVip = !hasVip && saveParameter.showVipBanner;
        vipBannerLayout.setVisibility(showVip ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shown at most once per install: the stored flag is written before the dialog opens, and
     * either of the two store checks must allow it.
     */
    public final void showSummerSaleDialog() {
        if (UserDataStore.getBoolean("SUMMER_SALE_DIALOG", false) || (!DraneTraStore.shouldShowDraneTra() && !DraneTraStore.isRamadanPromoEligible())) {
            return;
        }
        EventReporter.reportSummerSaleShown();
        UserDataStore.putBoolean("SUMMER_SALE_DIALOG", true);
        DraneTraDialog dialog = new DraneTraDialog(this);
        dialog.setListener(SaveActivityConfirmListener.INSTANCE);
        dialog.show();
    }

    /**
     * Reports whether the promo was visible or skipped, based on the store's current visibility
     * flag.
     */
    public static void onDraneTraUpgrade() {
        if (!DraneTraStore.isRamadanPromoVisible()) {
            EventReporter.reportRamadanPromoSkipped();
        } else {
            EventReporter.reportRamadanPromoShown();
        }
    }

    /**
     * Example: 7 saves with the last ad at 4 gives 3, so an ad is due; VIP users and users with
     * ads removed always get false.
     */
    public static boolean shouldShowSaveAd() {
        if (VipManager.getInstance().hasAnyVip() || UserDataStore.isAdRemoved()) {
            return false;
        }
        long lastPopSaveAdTime = MmkvStore.getInstance("save_ad_config").getLong("KEY_LAST_POP_AD_TIMES");
        long saveTimes = MmkvStore.getInstance("save_ad_config").getLong("KEY_SAVE_TIMES");
        return saveTimes - lastPopSaveAdTime >= 3;
    }

    public final void trackEntry() {
        if (saveParameter == null) {
            return;
        }
        // fromType 2, 4 and 6 form the edit-source group that these trackers share.
        if (saveParameter.fromType == 2 || saveParameter.fromType == 4 || saveParameter.fromType == 6) {
            EventReporter.reportEditEntry();
        }
    }

    public final void trackEnter() {
        if (FeatureFlags.firstSession) {
            EventReporter.reportFirstSessionEnter();
        }
        if (FeatureFlags.returningSession) {
            EventReporter.reportReturningSessionEnter();
        }
        if (saveParameter == null) {
            return;
        }
        // 2, 4 and 6 report as edit sources and 3, 5 and 7 as album sources; any other value
        // reports neither.
        if (saveParameter.fromType == 2 || saveParameter.fromType == 4 || saveParameter.fromType == 6) {
            EventReporter.reportEditEnter();
        } else if (saveParameter.fromType == 3 || saveParameter.fromType == 5 || saveParameter.fromType == 7) {
            EventReporter.reportAlbumEnter();
        }

        // Feature type 8 reports under its name, skipped when the name is empty, and type 10
        // reports a fixed special-feature event.
        if (saveParameter.featureIntent != null) {
            if (saveParameter.featureIntent.type == 8) {
                if (!TextUtils.isEmpty(saveParameter.featureIntent.name)) {
                    EventReporter.reportFeatureEnter(saveParameter.featureIntent.name);
                }
            } else if (saveParameter.featureIntent.type == 10) {
                EventReporter.reportSpecialFeatureEnter();
            }
        }
    }

    /**
     * Uses the same source groups as trackEnter, with share events.
     */
    public final void trackShareStart() {
        if (saveParameter == null) {
            return;
        }
        if (saveParameter.fromType == 2 || saveParameter.fromType == 4 || saveParameter.fromType == 6) {
            EventReporter.reportEditShare();
        } else if (saveParameter.fromType == 3 || saveParameter.fromType == 5 || saveParameter.fromType == 7) {
            EventReporter.reportAlbumShare();
        }
    }

    /**
     * Reports the session flags first, then events by media type, preset and option flags; after
     * that come the source group events, where 4, 6, 5 and 7 also get their own events, and
     * finally the feature events.
     */
    public final void trackSaveResult() {
        if (FeatureFlags.firstSession) {
            EventReporter.reportFirstSessionSave();
        }
        if (FeatureFlags.returningSession) {
            EventReporter.reportReturningSessionSave();
        }
        if (savedMedia != null) {
            if (savedMedia.isVideo) {
                if (CameraStatusStore.isStandardPreset()) {
                    EventReporter.reportVideoProPresetSave();
                } else if (CameraStatusStore.isProPreset()) {
                    EventReporter.reportVideoStandardPreset();
                    EventReporter.reportVideoStandardPresetExtra();
                }
                if (FeatureFlags.optionG) {
                    EventReporter.reportVideoOptionG();
                }
                if (FeatureFlags.optionH) {
                    EventReporter.reportVideoOptionH();
                }
                if (FeatureFlags.optionI) {
                    EventReporter.reportVideoOptionI();
                }
            } else {
                if (CameraStatusStore.isStandardPreset()) {
                    EventReporter.reportImageProPresetSave();
                } else if (CameraStatusStore.isProPreset()) {
                    EventReporter.reportImageStandardPreset();
                    EventReporter.reportImageStandardPresetExtra();
                }
                if (FeatureFlags.optionG) {
                    EventReporter.reportImageOptionG();
                }
                if (FeatureFlags.optionH) {
                    EventReporter.reportImageOptionH();
                }
                if (FeatureFlags.optionI) {
                    EventReporter.reportImageOptionI();
                }
            }
        }

        if (saveParameter == null) {
            return;
        }
        if (saveParameter.fromType == 2 || saveParameter.fromType == 4 || saveParameter.fromType == 6) {
            EventReporter.reportEditSave();

            if (saveParameter.fromType == 4) {
                EventReporter.reportEditSaveFrom4();
            } else if (saveParameter.fromType == 6) {
                EventReporter.reportEditSaveFrom6();
            }
        } else if (saveParameter.fromType == 3 || saveParameter.fromType == 5 || saveParameter.fromType == 7) {
            EventReporter.reportAlbumSave();

            if (saveParameter.fromType == 5) {
                EventReporter.reportAlbumSaveFrom5();
            } else if (saveParameter.fromType == 7) {
                EventReporter.reportAlbumSaveFrom7();
            }
        }

        if (saveParameter.featureIntent != null) {
            if (saveParameter.featureIntent.type == 8) {
                if (!TextUtils.isEmpty(saveParameter.featureIntent.name)) {
                    EventReporter.reportFeatureSave(saveParameter.featureIntent.name);
                }
            } else if (saveParameter.featureIntent.type == 10) {
                EventReporter.reportSpecialFeatureSave();
            }
        }
    }

    /**
     * Each click handler forwards to a public method, which applies its own throttle and checks.
     */
    private void onShareButtonClick(View view) {
        shareMedia();
    }

    private void onBackButtonClick(View view) {
        goBack();
    }

    private void onHomeButtonClick(View view) {
        goHome();
    }

    private void onEditButtonClick(View view) {
        openInEditor();
    }

    private void onSaveButtonClick(View view) {
        performSave();
    }

    private void onVipButtonClick(View view) {
        onVipButtonAction();
    }

}
