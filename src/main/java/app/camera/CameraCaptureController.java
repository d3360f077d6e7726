/*
 * Coordinates capture on the camera screen. A mode value of 0, 1 or 2 routes shutter presses,
 * cancellations and menu refreshes to one of three per-mode controllers, which share this
 * instance, the activity and the drawer listener forwarded to them. A capture first passes a click
 * throttle and a camera-open check. It then logs the stored settings and starts the mode's own
 * action. The class also drives the self-timer overlay, a snapshot that flies into the album
 * button, the album thumbnail lookup run off the UI thread, and a save-screen hand-off deferred
 * until the activity is resumed.
 */
package app.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Consumer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.view.camera.CameraAlbumView;
import com.weltetec.xt.view.camera.CameraModeView;
import com.weltetec.xt.view.camera.CameraTimerView;
import com.prilaren.album.util.AlbumMediaUtil;

import app.billing.EventReporter;
import app.util.ActivityTransitions;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.ViewAnimations;
import app.toast.ToastUtils;
import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.camera.drawer.CameraDrawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraCaptureController extends CameraControllerBase {

    /**
     * Current mode: 0 routes to photoController, 1 to videoController and 2 to burstController.
     * Only setCameraMode changes it and refreshes the matching controller.
     */
    public int cameraMode = 0;
    public final PhotoModeController photoController;
    public final VideoModeController videoController;
    public final BurstShootController burstController;
    /**
     * Created lazily by showTimer and set back to null by dismissTimer, so it is null whenever no
     * countdown overlay is attached.
     */
    public CameraTimerView timerView;
    /**
     * At most one countdown is held, because startCountdown cancels the previous one before
     * creating a new timer.
     */
    public CountDownTimer countDownTimer;
    /**
     * Save hand-off waiting for the activity to be resumed. runPendingSave runs it and then clears
     * it.
     */
    public Runnable pendingSave;
    /**
     * Last value applied by setMenuHidden, so a repeated call with the same value returns early
     * instead of posting again to the GL thread.
     */
    public boolean menuHidden;

    /**
     * Each sub-controller receives this instance and the same activity, so all three act on one
     * screen.
     */
    public CameraCaptureController(CameraActivity activity) {
        super(activity);
        photoController = new PhotoModeController(this, activity);
        videoController = new VideoModeController(this, activity);
        burstController = new BurstShootController(this, activity);
    }

    /**
     * Only the photo and video modes are offered. Both stored values are reset to 0 after the
     * listener is installed, and cameraMode itself is not touched here.
     */
    public final void setupModeView() {
        CameraModeView.Mode photoMode = new CameraModeView.Mode(0, getStringRes(R.string.cam_p));
        CameraModeView.Mode videoMode = new CameraModeView.Mode(1, getStringRes(R.string.cam_v));
        // the burst mode is built but not offered in the mode list
        new CameraModeView.Mode(2, getStringRes(R.string.cam_burstshoot));
        activity.modeView.setModes(Arrays.asList(photoMode, videoMode));
        activity.modeView.setModeListener(new CameraModeView.ModeListener() {
            @Override
            public boolean checkModeAllowed(int mode) {
                return videoController.confirmModeSwitch(mode);
            }

            @Override
            public void onModeSelected(CameraModeView.Mode mode) {
                // Reading getMode before setMode stores the mode being left as the previous mode.
                // Swapping these two lines would store the new mode twice.
                CameraSetupStore.setPreMode(CameraSetupStore.getMode());
                CameraSetupStore.setMode(mode.modeValue);
                setCameraMode(mode.modeValue);
            }
        });
        CameraSetupStore.setMode(0);
        CameraSetupStore.setPreMode(0);
    }

    public final void setupShutterListeners() {
        activity.findViewById(R.id.view_shutter).setOnClickListener(this::onShutterClicked);
        activity.findViewById(R.id.iv_menu_direction).setOnClickListener(this::onMenuDirectionClicked);
    }

    private void onShutterClicked(View v) {
        capturePhoto();
    }

    private void onMenuDirectionClicked(View v) {
        onMenuDirectionTap();
    }

    public boolean isVideoRecording() {
        return videoController.confirmExit();
    }

    /**
     * True only in mode 1 while the video controller reports recording as active.
     */
    public boolean isVideoModeActive() {
        return cameraMode == 1 && videoController.isRecordingActive();
    }

    public boolean canStartVideo() {
        return videoController.hasProSegment();
    }

    @Override
    public void onShow() {
        // Sub-controllers are shown before the click listeners and the mode list are installed.
        super.onShow();
        photoController.onShow();
        videoController.onShow();
        setupShutterListeners();
        setupModeView();
    }

    @Override
    public void onFlashChanged(boolean isFront) {
        super.onFlashChanged(isFront);
        // Stores direction 0 for front and 1 otherwise. It then unhides the menu, which
        // setMenuHidden delays by 200 ms, and runs the guide check.
        CameraSetupStore.setDirection(isFront ? 0 : 1);
        setMenuHidden(false);
        showGuideIfNeeded();
    }

    public void capturePhoto() {
        capture();
    }

    /**
     * Cancels whatever the current mode has in progress. Any other mode value does nothing.
     */
    public void triggerShutter() {
        if (cameraMode == 0) {
            photoController.cancelCapture();
        } else if (cameraMode == 1) {
            videoController.stopRecordingIfActive();
        } else if (cameraMode == 2) {
            burstController.cancelBurst();
        }
    }

    /**
     * Returns false without capturing when key capture is disabled. True only means capture was
     * requested; capture can still drop it because of the throttle or a closed camera.
     */
    public boolean tryCapture() {
        if (!CameraSetupStore.isKeyCaptureEnabled()) {
            return false;
        }
        capture();
        return true;
    }

    /**
     * Ignored within 500 ms of the previous throttled click. The menu is hidden at once, with no
     * delay, before the drawer is asked to switch cameras.
     */
    public void onMenuDirectionTap() {
        if (ClickThrottle.isWithinInterval(500)) {
            return;
        }
        setMenuHidden(true);
        captureListener.switchCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelCountdown();
        photoController.onDestroyView();
        videoController.onDestroyView();
        burstController.onDestroyView();
    }

    /**
     * A capture proceeds when the capture check is off, or when showRewardIfNeeded returns false.
     * If it returns true, nothing is captured. Settings are logged before the mode action starts,
     * and menus are refreshed after it.
     */
    public final void capture() {
        if (ClickThrottle.isWithinInterval(500) || !captureListener.isCameraOpened()) {
            return;
        }

        if (!CameraSetupStore.isCaptureCheckEnabled() || !activity.showRewardIfNeeded()) {
            applyCaptureParams();
            if (cameraMode == 0) {
                photoController.beginCapture();
            } else if (cameraMode == 1) {
                videoController.toggleRecording();
            } else if (cameraMode == 2) {
                burstController.startBurstCapture();
            }
            activity.refreshMenus();
        }
    }


    @Override
    public void onResume() {
        // Runs any save hand-off that was queued while the activity was not resumed.
        super.onResume();
        runPendingSave();
    }

    /**
     * With a known path, the thumbnail is loaded straight away on the UI thread. With null, the
     * newest gallery item is looked up on a background thread and the result goes back to the UI
     * thread. In both cases the callback receives a media path and passes it to loadAlbumThumb.
     */
    public void loadThumbnail(String path, boolean showRing) {
        Consumer<String> widthCallback = width -> loadAlbumThumb(showRing, width);
        if (path != null) {
            activity.runOnUiThread(() -> notifyLatestPath(widthCallback, path));
        } else {
            ThreadUtils.runOnBackground(() -> loadLatestMedia(widthCallback));
        }
    }

    public String saveBitmapToFile(Bitmap bitmap) {
        return photoController.saveBitmapToGallery(bitmap);
    }

    /**
     * Only reports analytics events for the current stored settings and changes no camera
     * parameter. Facing is reported only in modes 0 and 1. A ratio outside 0 to 3, or any other
     * unmatched value, logs nothing for that setting.
     */
    public final void applyCaptureParams() {
        if (cameraMode == 0) {
            EventReporter.logPhotoModeCapture();
        } else if (cameraMode == 1) {
            EventReporter.logVideoModeCapture();
        }
        if (cameraMode == 0 || cameraMode == 1) {
            int facing = CameraSetupStore.getFacing();
            if (facing == 0) {
                EventReporter.logCaptureFacingZero();
            } else if (facing == 1) {
                EventReporter.logCaptureFacingOne();
            }
        }

        int ratio = CameraSetupStore.getRatio();
        if (ratio == 0) {
            EventReporter.logCaptureRatioZero();
        } else if (ratio == 2) {
            EventReporter.logCaptureRatioTwo();
        } else if (ratio == 1) {
            EventReporter.logCaptureRatioOne();
        } else if (ratio == 3) {
            EventReporter.logCaptureRatioThree();
        }

        int direction = CameraSetupStore.getDirection();
        if (direction == 1) {
            EventReporter.logCaptureDirectionOne();
        } else if (direction == 0) {
            EventReporter.logCaptureDirectionZero();
        }

        int quality = CameraSetupStore.getQuality();
        if (quality == 0) {
            EventReporter.logCaptureQualityZero();
        } else if (quality == 1) {
            EventReporter.logCaptureQualityOne();
        }
    }

    public final void setCameraMode(int mode) {
        // The field is assigned first, so the controller refresh and the activity callback both
        // see the new mode. A value other than 0, 1 or 2 still reaches activity.onFlashChanged.
        this.cameraMode = mode;

        if (mode == 0) {
            photoController.refreshMenu();
        } else if (mode == 1) {
            videoController.updateUi();
        } else if (mode == 2) {
            burstController.resetLayout();
        }

        activity.onFlashChanged(mode);
    }

    @Override
    public void setCaptureListener(CameraDrawer listener) {
        // The same drawer goes to all three controllers, so it must be set through this method for
        // them to stay in step.
        super.setCaptureListener(listener);
        photoController.setCaptureListener(listener);
        videoController.setCaptureListener(listener);
        burstController.setCaptureListener(listener);
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public final void setMenuHidden(boolean hidden) {
        if (menuHidden == hidden) {
            return;
        }
        menuHidden = hidden;
        // Hiding applies immediately, while showing waits 200 ms. In both cases the work runs on
        // the drawer's GL thread.
        long delay = hidden ? 0 : 200;
        captureListener.postDelayedOnGlThread(() -> applyMenuVisibility(hidden), delay);
    }

    /**
     * Returns if the activity is gone. When showing, capture is turned off before the frame filter
     * returns to full size. When hiding, the filter is downscaled, a frame is rendered and then
     * capture is turned on.
     */
    private void applyMenuVisibility(boolean hidden) {
        if (isActivityGone()) {
            return;
        }
        if (!hidden) {
            captureListener.setCapture(false);
        }
        captureListener.getFrameFilter().setDownscaled(hidden);
        if (hidden) {
            captureListener.requestRender();
            captureListener.setCapture(true);
        }
    }

    public void captureBitmap(Consumer<Object> callback) {
        activity.closeMenus();
        // Menus close first, then the post pass is asked for a frame. postSavedBitmap moves the
        // result onto the UI thread.
        captureListener.getPostPass().requestCapture(bitmap -> postSavedBitmap(callback, bitmap));
    }

    private void postSavedBitmap(Consumer<Object> callback, Bitmap bitmap) {
        if (isActivityGone()) return;
        activity.runOnUiThread(() -> showSavedPreview(bitmap, callback));
    }

    /**
     * A null or recycled bitmap ends at once with callback(null) and skips the animation.
     * Otherwise an overlay the size of the surface view shows the bitmap and flies toward the
     * album icon. The callback always receives null.
     */
    private void showSavedPreview(Bitmap bitmap, Consumer<Object> callback) {
        if (bitmap == null || bitmap.isRecycled()) {
            callback.accept(null);
            return;
        }

        captureListener.postToThread(this::enableMenuAfterSave);
        View albumTarget = ((CameraAlbumView) findView(R.id.view_album_menu)).getIconIv();
        ImageView flyView = new ImageView(activity);
        flyView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.topToTop = activity.surfaceView.getId();
        params.startToStart = activity.surfaceView.getId();
        params.width = activity.surfaceView.getWidth();
        params.height = activity.surfaceView.getHeight();
        activity.rootLayout.addView(flyView, params);
        flyView.setImageBitmap(bitmap);
        // Posting defers the animation until the overlay has been laid out at the surface view's
        // size.
        flyView.post(() -> runFlyAnimation(flyView, albumTarget, callback));
    }

    private void runFlyAnimation(ImageView flyView, View target, Consumer<Object> callback) {
        if (isActivityGone()) return;
        ViewAnimations.animateToTarget(flyView, target, o -> onSaveAnimationEnd(flyView, callback, o));
    }

    /**
     * The overlay is removed and the callback completed before the menu state is restored on the
     * drawer thread.
     */
    private void onSaveAnimationEnd(ImageView flyView, Consumer<Object> callback, Object ignored) {
        if (isActivityGone()) return;
        ToastUtils.show(getStringRes(R.string.burst_firstsave));
        activity.rootLayout.removeView(flyView);
        callback.accept(null);
        captureListener.postToThread(this::restoreMenuState);
    }

    /**
     * Reverses enableMenuAfterSave: full-size frame and capture off.
     */
    private void restoreMenuState() {
        captureListener.getFrameFilter().setDownscaled(false);
        captureListener.setCapture(false);
    }

    private void enableMenuAfterSave() {
        captureListener.getFrameFilter().setDownscaled(true);
        captureListener.requestRender();
        captureListener.setCapture(true);
    }

    /**
     * With timer mode 0, the callback runs synchronously and no overlay appears. Example: mode 2
     * gives 7 s, which is 7000 ms, so the overlay shows 7. Each tick shows the rounded remaining
     * seconds, so 6010 ms shows 6. When the timer finishes, the overlay is dismissed and the
     * callback runs.
     */
    public void startCountdown(Consumer<Object> callback) {
        int timerMode = CameraSetupStore.getTimerMode();
        if (timerMode == 0) {
            callback.accept(null);
            return;
        }

        cancelCountdown();
        long millisFuture = timerSecondsFor(timerMode) * 1000L;
        showTimer(true, Math.round(millisFuture / 1000f));
        countDownTimer = new CountDownTimer(millisFuture, 990) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = Math.round(millisUntilFinished / 1000f);
                showTimer(false, seconds);
            }

            @Override
            public void onFinish() {
                dismissTimer();
                callback.accept(null);
                // Cleared once finished, so a later cancelCountdown finds no timer to cancel.
                countDownTimer = null;
            }
        };
        countDownTimer.start();
    }

    /**
     * Works with no timer running, and always dismisses the overlay.
     */
    public void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        dismissTimer();
    }

    /**
     * Modes 1, 2 and 3 map to 3, 7 and 10 seconds. Any other value gives 0.
     */
    public final int timerSecondsFor(int timerMode) {
        switch (timerMode) {
            case 1:
                return 3;
            case 2:
                return 7;
            case 3:
                return 10;
        }
        return 0;
    }

    public void setPendingSave(SavedMedia savedMedia) {
        // Replaces any earlier pending hand-off. It runs now if the activity is resumed; otherwise
        // onResume runs it.
        pendingSave = () -> openSaveActivity(savedMedia);
        if (activity.isResumed()) {
            runPendingSave();
        }
    }

    public final void runPendingSave() {
        if (pendingSave != null) {
            pendingSave.run();
            pendingSave = null;
        }
    }

    /**
     * Chooses fromType as follows. Video gives 3, with beauty giving 5 or filter giving 7. A photo
     * with exactly one media gives 2, with beauty giving 4 or filter giving 6. Beauty is checked
     * first, so it wins when both features apply. Any other media keeps the value set by
     * SaveParameter.from(3).
     */
    private void openSaveActivity(SavedMedia savedMedia) {
        SaveParameter saveParameter = SaveParameter.from(3);
        if (savedMedia.isVideo) {
            saveParameter.fromType = 3;
            if (activity != null) {
                if (activity.isBeautyFeature()) {
                    saveParameter.fromType = 5;
                } else if (activity.isFilterFeature()) {
                    saveParameter.fromType = 7;
                }
            }
        } else if (savedMedia.medias != null && savedMedia.medias.size() == 1) {
            saveParameter.fromType = 2;
            if (activity != null) {
                if (activity.isBeautyFeature()) {
                    saveParameter.fromType = 4;
                } else if (activity.isFilterFeature()) {
                    saveParameter.fromType = 6;
                }
            }
        }

        saveParameter.canPopRate = false;
        saveParameter.showVipBanner = activity != null && activity.shouldShowReward();

        if (activity != null) {
            saveParameter.featureIntent = activity.featureIntent;
        }

        Intent intent = new Intent(activity, SaveActivity.class);
        intent.putExtra("savedMedia", savedMedia);
        intent.putExtra("saveParameter", saveParameter);
        intent.putExtra("topMargin", activity.getBottomMargin());
        ActivityTransitions.startActivityWithSharedElement(intent, activity, activity.surfaceView, 100);
    }

    /**
     * The overlay is created only when show is true. A call with show false only updates the text,
     * and does nothing once the overlay has been dismissed.
     */
    public final void showTimer(boolean show, int seconds) {
        if (timerView == null && show) {
            timerView = new CameraTimerView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.topToTop = activity.surfaceView.getId();
            params.startToStart = activity.surfaceView.getId();
            params.endToEnd = activity.surfaceView.getId();
            params.bottomToBottom = activity.surfaceView.getId();
            activity.rootLayout.addView(timerView, params);
        }
        if (timerView != null) {
            timerView.setText(String.valueOf(seconds));
        }
    }

    public final void dismissTimer() {
        // The field is nulled before removal, so a new countdown can create a fresh overlay while
        // the old one is removed on a later frame.
        View timer = timerView;
        timerView = null;
        if (timer == null) {
            return;
        }
        timer.post(() -> removeOverlay(timer));
    }
    private void removeOverlay(View view) {
        if (isActivityGone()) return;
        activity.rootLayout.removeView(view);
    }


    /**
     * Returns early when the feature intent targets menu 2 before the initial menu is applied, or
     * when the "showedGuid" flag is already true. Otherwise it collects the ten views listed
     * below.
     */
    public void showGuideIfNeeded() {
        if (activity.featureIntent != null && activity.featureIntent.menuId == 2 && !activity.initialMenuApplied) {
            return;
        }

        if (CameraStatusStore.readBoolean("showedGuid", false)) {
            return;
        }

        List<View> guideViews = new ArrayList<>(9);
        guideViews.add(findView(com.weltetec.moledetect.R.id.iv_back));
        guideViews.add(findView(R.id.iv_menu_burst));
        guideViews.add(findView(R.id.iv_menu_ratio));
        guideViews.add(findView(R.id.iv_menu_more));
        guideViews.add(findView(R.id.iv_menu_direction));
        guideViews.add(findView(R.id.view_album_menu));
        guideViews.add(findView(R.id.tv_style_menu));
        guideViews.add(findView(R.id.tv_beauty_menu));
        guideViews.add(findView(R.id.tv_filter_menu));
        guideViews.add(findView(R.id.view_camera_mode));
    }

    /**
     * Static, so it is shared by every instance. It is true after the latest lookup found a media
     * path and false when that lookup found none.
     */
    public static boolean albumHasMedia;

    /**
     * An empty or null path shows the text label in place of the album view. Otherwise the path is
     * handed to the callback for loading.
     */
    private void updateAlbumThumb(String latestPath, Consumer<String> widthCallback) {
        if (isActivityGone()) {
            return;
        }
        if (TextUtils.isEmpty(latestPath)) {
            albumHasMedia = false;
            findView(R.id.tv_album_menu).setVisibility(View.VISIBLE);
            findView(R.id.view_album_menu).setVisibility(View.INVISIBLE);
        } else {
            albumHasMedia = true;
            widthCallback.accept(latestPath);
            findView(R.id.tv_album_menu).setVisibility(View.INVISIBLE);
            findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the image into a 30 dp square. Skipping the memory cache means a new file at the same
     * path is decoded again instead of reused.
     */
    private void loadAlbumThumb(boolean showRing, String latestPath) {
        CameraAlbumView albumView = (CameraAlbumView) findView(R.id.view_album_menu);

        Glide.with(activity)
                .load(latestPath)
                .skipMemoryCache(true)
                .into(new CustomTarget<Drawable>(ScreenUtils.dpToPx(30), ScreenUtils.dpToPx(30)) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        if (isActivityGone()) return;
                        albumView.setIcon(resource, showRing);
                        findView(R.id.tv_album_menu).setVisibility(View.INVISIBLE);
                        findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Called on a background thread from loadThumbnail, so the gallery query stays off the UI
     * thread.
     */
    private void loadLatestMedia(Consumer<String> widthCallback) {
        String latestMedia = AlbumMediaUtil.getLatestMedia(App.appContext);
        activity.runOnUiThread(() -> updateAlbumThumb(latestMedia, widthCallback));
    }

    /**
     * The callback runs only while the activity is still alive.
     */
    private void notifyLatestPath(Consumer<String> callback, String latestPath) {
        if (isActivityGone()) {
            return;
        }
        callback.accept(latestPath);
    }
}
