/*
 * Runs the camera shutter. A shot request passes a throttle, a preview-ready check and an optional
 * activity veto, then reports analytics and goes to the photo, video or burst sub-module chosen by
 * the int mode. The module passes init, release and the camera controller on to those sub-modules.
 * It also handles the self-timer countdown, the front/rear switch transition, the fly-to-album
 * preview of a capture and the album thumbnail. Navigation to SaveActivity is stored as a pending
 * action that runs at once if the activity is in the foreground, or else on the next onResume.
 */
package com.weltetec.xt.activity.camera.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import app.billing.EventReporter;
import com.weltetec.xt.analytics.EditAnalytics;
import com.weltetec.xt.render.camera.core.CameraController;
import com.weltetec.xt.util.AnimUtil;
import com.weltetec.xt.util.TransitionUtil;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.prefs.CameraPrefs;
import com.weltetec.xt.prefs.ActionGuard;
import com.weltetec.xt.view.camera.CameraAlbumView;
import com.weltetec.xt.view.camera.CameraModeView;
import com.weltetec.xt.view.camera.CameraTimerView;
import com.prilaren.album.util.AlbumMediaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 负责拍照/拍视频/连拍等功能
 */
public class CameraShotModule extends CameraModule {

    /**
     * The field is static, so it is shared by every instance. loadAlbumThumb sets it only when it
     * queries the latest media itself, not when it is handed a uri.
     */
    public static boolean hasLatestMedia = false;


    /**
     * Each sub-module gets this instance and the activity at construction, but has no camera
     * controller until setCameraController passes one down.
     */
    private final CameraPhotoModule photoModule;
    private final CameraVideoModule videoModule;
    private final CameraBurstModule burstModule;

    /**
     * 0 is photo, 1 is video and 2 is burst. These are the values tested in doShoot,
     * triggerCapture and setMode.
     */
    private int mode = 0; // 当前模式
    /**
     * This is true after a user-started switch and false once the camera has reopened, so
     * switchDirection ignores a repeat request for the state it is already in.
     */
    private boolean directionSwitching;

    private CameraTimerView timerView; // 自拍界面
    private CountDownTimer countDownTimer;
    /**
     * A save-screen launch held back until the activity is in the foreground. Only one is held at
     * a time, and a newer request replaces an older one that has not run.
     */
    private Runnable pendingAction;

    public CameraShotModule(CameraActivity activity) {
        super(activity);
        photoModule = new CameraPhotoModule(this, activity);
        videoModule = new CameraVideoModule(this, activity);
        burstModule = new CameraBurstModule(this, activity);
    }


    /**
     * Returns early for a feature entry with menuId 2 that the activity has not handled yet, and
     * after the guide flag is set. Otherwise it collects the menu views in a fixed order.
     */
    public void showGuide() {
        if (activity.featureIntent != null && activity.featureIntent.menuId == 2 && !activity.intentHandled) return;
        // 非首次启动 不显示指引
        if (ActionGuard.isDone("showedGuid", false)) return;

        List<View> views = new ArrayList<>(9);
        views.add(findViewById(com.weltetec.moledetect.R.id.iv_back));
        views.add(findViewById(R.id.iv_vip));
        views.add(findViewById(R.id.iv_menu_burst));
        views.add(findViewById(R.id.iv_menu_ratio));
        views.add(findViewById(R.id.iv_menu_more));
        views.add(findViewById(R.id.iv_menu_direction));
        views.add(findViewById(R.id.view_album_menu));
        views.add(findViewById(R.id.tv_style_menu));
        views.add(findViewById(R.id.tv_beauty_menu));
        views.add(findViewById(R.id.tv_filter_menu));
        views.add(findViewById(R.id.view_camera_mode));
    }

    public int getMode() {
        return this.mode;
    }


    /**
     * The return value tells the caller whether the key was used. It is false when volume-key
     * shooting is off, so the key can keep its normal role.
     */
    public boolean onVolumeKeyShoot() {
        if (CameraPrefs.isVolumeShootEnabled()) {
            doShoot();
            return true;
        }
        return false;
    }


    /**
     * The guards are checked in order: the 500 ms throttle, then the preview being ready, then the
     * activity's veto, which is asked only when the shoot check preference is on. The first guard
     * that fails aborts the shot with nothing reported.
     */
    private void doShoot() {
        if (ClickThrottle.isFastClick(500L)) {
            return;
        }
        if (!cameraController.isPreviewReady()) {
            return;
        }
        if (CameraPrefs.isShootCheckEnabled() && activity.interceptShoot()) {
            return;
        }

        // Analytics run before the sub-module acts, so they reflect the settings that were in
        // force for this shot.
        syncShootParams();
        if (mode == 0) {
            photoModule.takePhoto();
        } else if (mode == 1) {
            videoModule.toggleRecord();
        } else if (mode == 2) {
            burstModule.startBurst();
        }

        // This is reached for any mode value once the guards pass, even one that matches no
        // branch.
        activity.onShoot();
    }

    /**
     * Only sends analytics events and changes nothing. Front flash is reported only in photo or
     * video mode, while rear flash, grid and self-timer are reported in every mode. Unlisted
     * preference values send no event.
     */
    private void syncShootParams() {
        if (mode == 0) {
            EditAnalytics.trackPhotoShot();
        } else if (mode == 1) {
            EditAnalytics.trackVideoShot();
        }

        if (mode == 0 || mode == 1) {
            int frontFlash = CameraPrefs.getFrontFlashState();
            if (frontFlash == 0) {
                EditAnalytics.trackFrontFlashOff();
            } else if (frontFlash == 1) {
                EditAnalytics.trackFrontFlashOn();
            }
        }
        int rearFlash = CameraPrefs.getRearFlashState();
        if (rearFlash == 0) {
            EditAnalytics.trackRearFlashOff();
        } else if (rearFlash == 2) {
            EditAnalytics.trackRearFlashAuto();
        } else if (rearFlash == 1) {
            EditAnalytics.trackRearFlashOn();
        } else if (rearFlash == 3) {
            EditAnalytics.trackRearFlashTorch();
        }

        int gridState = CameraPrefs.getGridState();
        if (gridState == 1) {
            EditAnalytics.trackGridOn();
        } else if (gridState == 0) {
            EditAnalytics.trackGridOff();
        }

        int timerState = CameraPrefs.getSelfTimerState();
        if (timerState == 0) {
            EditAnalytics.trackSelfTimerOff();
        } else if (timerState == 1) {
            EditAnalytics.trackSelfTimerOn();
        }
    }


    /**
     * setupModes runs last, after the photo and video modules are initialised. The burst module is
     * not initialised here.
     */
    @Override
    public void init() {
        super.init();
        photoModule.init();
        videoModule.init();
        setupModes();
    }

    /**
     * The countdown is cancelled before the sub-modules are released, so a timer cannot finish and
     * fire its shot callback into released modules.
     */
    @Override
    public void release() {
        super.release();
        cancelCountdown();
        photoModule.release();
        videoModule.release();
        burstModule.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        runPendingAction();
    }

    @Override
    public void onMediaSaved() {
        super.onMediaSaved();

        // This guards the case where media is saved before any controller has been set.
        if (cameraController == null) {
            return;
        }

        if (cameraController.isFrontCamera()) {
            EventReporter.report("cam_front_save", "4.6.0");
            if (mode == 0) {
                EventReporter.report("cam_front_photo_save", "4.6.0");
            } else if (mode == 1) {
                EventReporter.report("cam_front_video_save", "4.6.0");
            }
        } else {
            EventReporter.report("cam_rear_save", "4.6.0");
            EventReporter.report("cam_front_save", "4.6.0");

            if (mode == 0) {
                EventReporter.report("cam_rear_photo_save", "4.6.0");
            } else if (mode == 1) {
                EventReporter.report("cam_rear_video_save", "4.6.0");
            }
        }
    }

    /**
     * All three sub-modules must share this module's controller, because they capture through it.
     */
    @Override
    public void setCameraController(CameraController controller) {
        super.setCameraController(controller);
        photoModule.setCameraController(controller);
        videoModule.setCameraController(controller);
        burstModule.setCameraController(controller);
    }

    @Override
    public void onCameraOpened(boolean front) {
        super.onCameraOpened(front);
        // The stored value is 0 for the front camera and 1 for the rear camera.
        CameraPrefs.setFacing(!front ? 1 : 0);

        // Ends any transition that onClickDirectionBtn started. Calling this after every open also
        // covers the first open, where the flag is already false and the call does nothing.
        switchDirection(false);
        showGuide();
    }


    public boolean isVideoAvailable() {
        return videoModule.isRecordAvailable();
    }

    public boolean isVideoRecording() {
        // The mode is checked first, so a recording that is still active after leaving video mode
        // reports false.
        return mode == 1 && videoModule.isRecording();
    }

    /**
     * Unlike doShoot, this skips the throttle, the guards and the analytics and calls the
     * sub-module directly.
     */
    public void triggerCapture() {
        if (mode == 0) {
            photoModule.triggerPhoto();
        } else if (mode == 1) {
            videoModule.triggerVideo();
        } else if (mode == 2) {
            burstModule.triggerBurst();
        }
    }

    @OnClick
    void clickShutter() {
        doShoot();
    }


    @OnClick
    void onClickDirectionBtn() {
        if (ClickThrottle.isFastClick(500L)) {
            return;
        }
        switchDirection(true);

        cameraController.switchCamera();
    }

    /**
     * Worked case: a tap calls this with true, so the flag becomes true and the transition filter
     * is turned on at once. When the camera reopens, a call with false resets the flag and turns
     * the filter off 200 ms later. A second tap before the reopen sees the flag already true and
     * queues nothing.
     */
    private void switchDirection(boolean animate) {
        if (directionSwitching == animate) return;
        directionSwitching = animate;

        // The 200 ms delay on the closing side keeps the transition on for a short time while the
        // new camera's frames start.
        long delay = animate ? 0 : 200;
        cameraController.queueEventDelayed(() -> {
            if (isDestroyed()) return;
            if (!animate) cameraController.setTransitioning(false);
            cameraController.getTransitionFilter().setEnabled(animate);
            if (animate) {
                cameraController.requestRender();
                cameraController.setTransitioning(true);
            }
        }, delay);
    }

    private void setupModes() {
        // 模式排序的顺序
        CameraModeView.Mode photo = new CameraModeView.Mode(0, getString(R.string.cam_p));
        CameraModeView.Mode video = new CameraModeView.Mode(1, getString(R.string.cam_v));
        getString(R.string.cam_burstshoot);
        // Only photo and video are offered, so this view never passes mode 2 to setMode.
        activity.cameraModeView.setModes(Arrays.asList(photo, video));
        activity.cameraModeView.setModeListener(new CameraModeView.ModeListener() {

            @Override
            public boolean onPreSelect(int newMode) {
                // The video module can veto the switch by returning false, for example while a
                // recording is in progress.
                return videoModule.onPreModeSwitch(newMode);
            }

            @Override
            public void onSelected(CameraModeView.Mode newMode) {
                // The previous mode is saved as the last mode before the current mode is
                // overwritten.
                CameraPrefs.setLastMode(CameraPrefs.getCurrentMode());
                CameraPrefs.setCurrentMode(newMode.id);
                setMode(newMode.id);
            }
        });
        // These run once at init, so each start is recorded as photo mode, matching the field's
        // initial 0.
        CameraPrefs.setCurrentMode(0);
        CameraPrefs.setLastMode(0);
    }

    private void setMode(int newMode) {
        mode = newMode;
        if (mode == 0) {
            photoModule.onPhotoModeSelected();
        } else if (mode == 1) {
            videoModule.onVideoModeSelected();
        } else if (mode == 2) {
            burstModule.onBurstModeSelected();
        }
        activity.onModeChanged(newMode);
    }

    /**
     * This is package-private so the sub-modules can reach the photo module's saver through this
     * shared parent.
     */
    String savePhotoBitmap(Bitmap bitmap) {
        return photoModule.saveBitmap(bitmap);
    }

    /**
     * Captures the current frame and shows it as an overlay that flies into the album icon, then
     * calls back. The callback always receives null: it fires at once if the capture failed, and
     * otherwise only after the animation, so callers use it as a done signal.
     */
    void captureWithPreview(androidx.core.util.Consumer<Object> callback) {
        activity.onCaptureStart();
        cameraController.getFrameCapturer().capture(bitmap -> {
            // The capture callback can arrive after the module is destroyed. In that case nothing
            // runs and the callback is never invoked.
            if (isDestroyed()) return;
            activity.runOnUiThread(() -> {
                if (bitmap == null || bitmap.isRecycled()) {
                    callback.accept(null);
                    return;
                }
                // The transition filter is turned on through the render queue while the still
                // image covers the preview. It is turned off again only after the flight ends.
                cameraController.queueEvent(() -> {
                    cameraController.getTransitionFilter().setEnabled(true);
                    cameraController.requestRender();
                    cameraController.setTransitioning(true);
                });
                View albumIv = ((CameraAlbumView) findViewById(R.id.view_album_menu)).getIconIv();
                ImageView capIv = new ImageView(activity);
                capIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Width and height are copied from the surface's current pixel size, so the
                // overlay exactly covers the preview.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
                params.i = activity.cameraSv.getId();
                params.t = activity.cameraSv.getId();
                params.width = activity.cameraSv.getWidth();
                params.height = activity.cameraSv.getHeight();
                activity.rootView.addView(capIv, params);

                capIv.setImageBitmap(bitmap);
                // Posting waits until the overlay has been laid out, so flyToTarget starts from
                // real bounds.
                capIv.post(() -> {
                    if (isDestroyed()) return;
                    AnimUtil.flyToTarget(capIv, albumIv, o -> {
                        if (isDestroyed()) return;
                        ToastUtils.show(getString(R.string.burst_firstsave));
                        activity.rootView.removeView(capIv);
                        callback.accept(null);
                        cameraController.queueEvent(() -> {
                            cameraController.getTransitionFilter().setEnabled(false);
                            cameraController.setTransitioning(false);
                        });
                    });
                });
            });
        });
    }

    /**
     * Runs the callback straight away when the self-timer is off. Otherwise it shows a countdown
     * and runs the callback when the countdown finishes. Any earlier countdown is cancelled first,
     * and its callback is then never called.
     */
    void startCountdown(androidx.core.util.Consumer<Object> callback) {
        int timer = CameraPrefs.getCountdownState();
        if (timer == 0) {
            callback.accept(null);
            return;
        }

        cancelCountdown();
        // For example, state 2 gives 7 × 1000 = 7000 ms, and the first display shows round(7000 /
        // 1000) = 7. An unknown state gives 0 ms, so the timer finishes almost at once.
        long timeMs = countdownSecondsFor(timer) * 1000;
        showCountdown(true, Math.round(timeMs / 1000f));
        // Ticks come every 990 ms rather than 1000 ms. The remaining time is rounded, so a tick
        // with 2010 ms left still shows 2.
        countDownTimer = new CountDownTimer(timeMs, 990L) {
            @Override
            public void onTick(long untilFinish) {
                showCountdown(false, Math.round(untilFinish / 1000f));
            }

            @Override
            public void onFinish() {
                // The field is nulled after the callback, so cancelCountdown does not cancel a
                // timer that has already finished.
                removeTimerView();
                callback.accept(null);
                countDownTimer = null;
            }
        };
        countDownTimer.start();
    }

    /**
     * This is safe to call with no timer running, since it only removes any timer view.
     */
    void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        removeTimerView();
    }

    /**
     * Builds the save-screen launch and runs it now if the activity is in the foreground, or
     * otherwise keeps it for onResume. Only the latest request is kept.
     */
    void prepareSaveNavigation(SavedMedia media) {
        pendingAction = () -> {
            // fromType is 3, 5 or 7 for a video and 2, 4 or 6 for a single photo, split by plain
            // entry, feature entry or preset entry. Multi-item photo sets keep whatever
            // SaveParameter.from(3) produced.
            int defFromType = 3;
            SaveParameter saveParameter = SaveParameter.from(defFromType);
            boolean video = media.isVideo;
            if (video) {
                saveParameter.fromType = 3;
                if (activity != null) {
                    if (activity.isFromFeatureEntry()) {
                        saveParameter.fromType = 5;
                    } else if (activity.isFromPresetEntry()) {
                        saveParameter.fromType = 7;
                    }
                }
            } else if (media.medias != null && media.medias.size() == 1) {
                saveParameter.fromType = 2;
                if (activity != null) {
                    if (activity.isFromFeatureEntry()) {
                        saveParameter.fromType = 4;
                    } else if (activity.isFromPresetEntry()) {
                        saveParameter.fromType = 6;
                    }
                }
            }
            saveParameter.canPopRate = false;
            saveParameter.showVipBanner = activity != null && activity.shouldShowVipBanner();
            if (activity != null) {
                saveParameter.featureIntent = activity.featureIntent;
            }

            Intent intent = new Intent(activity, SaveActivity.class);
            intent.putExtra("savedMedia", media);
            intent.putExtra("saveParameter", saveParameter);
            // The result of SaveActivity comes back to the activity under request code 100. The
            // preview surface is passed as the shared view for the transition.
            TransitionUtil.startActivityForResult(intent, activity, activity.cameraSv, 100);
        };

        if (activity.isForeground()) {
            runPendingAction();
        }
    }

    /**
     * With a uri, only the thumbnail is loaded, on the UI thread. With null, the newest media is
     * looked up off the main thread, which decides between the "album" text and the thumbnail and
     * sets hasLatestMedia.
     */
    public void loadAlbumThumb(String uri, boolean isFinish) {
        androidx.core.util.Consumer<String> loadAction = newUri -> {
            final CameraAlbumView v = (CameraAlbumView) findViewById(R.id.view_album_menu);
            Glide.with(activity).load(newUri)
                    .skipMemoryCache(true)
                    .into(new AlbumThumbTarget(this, ScreenUtils.dpToPx(30.0F), ScreenUtils.dpToPx(30.0F), v, isFinish));
        };
        if (uri != null) {
            activity.runOnUiThread(() -> {
                if (isDestroyed()) return;
                loadAction.accept(uri);
            });
        } else {
            ThreadUtils.runBackground(() -> {
                final String path = AlbumMediaUtil.getLatestMedia(App.appContext);
                activity.runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // When no media is found, the text entry is shown instead of an empty
                    // thumbnail. Both views open the album.
                    if (TextUtils.isEmpty(path)) {
                        hasLatestMedia = false;
                        findViewById(R.id.tv_album_menu).setVisibility(View.VISIBLE);
                        findViewById(R.id.view_album_menu).setVisibility(View.INVISIBLE);
                    } else {
                        hasLatestMedia = true;
                        loadAction.accept(path);
                        findViewById(R.id.tv_album_menu).setVisibility(View.INVISIBLE);
                        findViewById(R.id.view_album_menu).setVisibility(View.VISIBLE);
                    }
                });
            });
        }
    }

    /**
     * Only a call with animate set to true creates the view. A tick that arrives after the view
     * was removed only updates an existing view, so it cannot bring the view back.
     */
    private void showCountdown(boolean animate, int count) {
        if (timerView == null && animate) {
            timerView = new CameraTimerView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.i = activity.cameraSv.getId();
            params.t = activity.cameraSv.getId();
            params.v = activity.cameraSv.getId();
            params.l = activity.cameraSv.getId();
            activity.rootView.addView(timerView, params);
        }
        if (timerView != null) {
            timerView.setText(String.valueOf(count));
        }
    }

    private void runPendingAction() {
        // The action runs at most once, because it is cleared after running.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Maps the self-timer state to seconds: 1 gives 3, 2 gives 7 and 3 gives 10. 0 and any unknown
     * state give 0.
     */
    private int countdownSecondsFor(int state) {
        switch (state) {
            case 0: {
                return 0;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 7;
            }
            case 3: {
                return 10;
            }
        }
        return 0;
    }

    private void removeTimerView() {
        // The field is cleared at once so a new countdown can create a fresh view. The old view is
        // removed later, in a post, and only if the module is still alive.
        View view = timerView;
        timerView = null;
        if (view == null) {
            return;
        }
        view.post(() -> {
            if (isDestroyed()) {
                return;
            }
            activity.rootView.removeView(view);
        });
    }
}
