/*
 * Drives the burst-shot mode of the camera screen, from the shutter tap to the saved photos. A tap
 * locks the UI, waits for the shutter to finish scaling, and asks the host controller for a
 * countdown. It then hands a BurstConfig to the CameraDrawer in captureListener together with
 * captureCallback. The drawer reports start, per-shot progress, loop end, result or rejection
 * through that callback, and each report is moved onto the UI thread before it touches views. The
 * state field links the phases: 2 while preparing, 3 while shooting, 0 when idle again; a tap
 * during shooting stops the burst.
 */
package app.camera;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.view.camera.BurstRippleView;
import com.weltetec.xt.view.camera.CameraFlashView;

import app.billing.MediaFiles;
import app.camera.drawer.CameraDrawer;
import app.dialog.LoadingDialog;
import app.prefs.CameraSetupStore;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

public class BurstShootController extends CameraControllerBase {
    public final CameraCaptureController host;

    /**
     * Phase flag. lockUi sets it to 2, beginCapture sets it to 3, and onCaptureFinished or
     * onCaptureError return it to 0; startBurstCapture and cancelBurst branch on it.
     */
    public int state = 0;
    /**
     * Planned shot count and per-shot interval from the last startBurst call. beginCapture shows
     * the count and tickDuration reads the interval.
     */
    public int burstCount;
    public long durationMs;

    public TextView hintText;
    public TextView countText;
    public BurstRippleView rippleView;
    public CameraFlashView flashView;
    /**
     * Progress dialog that setHelperVisible creates on demand and drops again when hidden.
     */
    public LoadingDialog burstHelper;

    /**
     * Drawer callbacks may arrive off the UI thread. Each one bails out when the activity is
     * missing, finishing or destroyed, and otherwise posts its handler with runOnUiThread. Saved
     * and failed single-shot events are ignored here.
     */
    public final CameraDrawer.CaptureListener captureCallback = new CameraDrawer.CaptureListener() {
        @Override
        public void onShotFailed() {}

        @Override
        public void onShotSaved() {}

        @Override
        public void onShotProgress(final int total, final int done) {
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> updateProgress(total, done));
        }

        @Override
        public void onShotStart(int index) {
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> tickDuration());
        }

        @Override
        public void onBurstResult(final CameraDrawer.BurstResult result) {
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> onCaptureFinished(result));
        }

        @Override
        public void onLoopEnded() {
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> showHelper());
        }

        @Override
        public void onBurstRejected() {
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> onCaptureError());
        }

        @Override
        public void onBurstStart() {
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> beginCapture());
        }
    };

    public BurstShootController(CameraCaptureController host, CameraActivity activity) {
        super(activity);
        this.host = host;
    }

    /**
     * In state 2 the tap is ignored because a burst is already being prepared; in state 3 it acts
     * as a stop button.
     */
    public void startBurstCapture() {
        if (state == 2) {
            return;
        }
        if (state == 3) {
            stopBurst();
            return;
        }
        lockUi();
        // The UI is locked into state 2 before the wait, so repeated taps during the zoom wait and
        // the countdown fall into the first branch and are ignored.
        waitForZoomIdle(item -> requestPrepare());
    }

    private void requestPrepare() {
        host.startCountdown(this::onPrepared);
    }

    private void onPrepared(Object item) {
        startBurst();
    }

    /**
     * Runs when the drawer reports the burst has started. It switches to state 3, turns off the
     * root layout's interception, and shows the 0-of-N text, the badge, the ripple and, if the
     * settings allow, the flash overlay.
     */
    public final void beginCapture() {
        state = 3;
        activity.rootLayout.setIntercept(false);
        showBurstCountText(burstCount, 0);
        updateCountText(0);
        addRippleView();
        animateRipple();
        addFlashView();
    }

    /**
     * Shared teardown for a finished or abandoned burst. It hides the helper dialog, restores the
     * normal shutter and menus, returns to state 0 and removes the overlays before any saving is
     * reported.
     */
    public final void onCaptureFinished(CameraDrawer.BurstResult result) {
        activity.rootLayout.setIntercept(false);
        setHelperVisible(false);
        resetUi();
        state = 0;
        playCountAnimation();
        hideCountView();
        removeRippleView();
        setBurstLocked(false);
        removeFlashView();
        // A null result comes from cancelBurst during preparation, and an empty file list means
        // nothing was saved; in both cases there is nothing to scan or announce.
        if (result == null || result.savedFiles.isEmpty()) return;
        notifySavedBurst(result);
    }

    /**
     * Reached when the drawer rejects the burst. It shows a generic error toast and restores the
     * idle UI, gesture state and state 0.
     */
    public final void onCaptureError() {
        ToastUtils.showText("error");
        activity.rootLayout.setIntercept(false);
        resetUi();
        setBurstLocked(false);
        state = 0;
    }

    public final void lockUi() {
        state = 2;
        activity.rootLayout.setIntercept(true);
        setBurstLocked(true);
        enterCaptureUi();
    }

    /**
     * While locked, gestures 1, 4 and 6 are enabled on the orientation module; unlocking disables
     * gestures again.
     */
    public final void setBurstLocked(boolean locked) {
        if (locked) {
            activity.getOrientationModule().enableGestures(1, 4, 6);
        } else {
            activity.getOrientationModule().disableGestures();
        }
    }

    /**
     * Restores the idle camera UI: shutter back to mode 4 with its icon and no progress, menus
     * visible, video controls gone, album entry enabled. enterCaptureUi is its mirror image.
     */
    public final void resetUi() {
        activity.shutterView.cancelProgressAnimator();
        activity.shutterView.setProgress(0);
        activity.shutterView.setMode(4);
        activity.shutterView.setIconVisible(true);
        findView(R.id.view_camera_mode).setVisibility(View.VISIBLE);
        findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_filter_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_beauty_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_style_menu).setVisibility(View.VISIBLE);
        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_more).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_direction).setVisibility(View.VISIBLE);
        findView(R.id.tv_video_delete_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_save_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_duration).setVisibility(View.GONE);
        findView(R.id.view_album_menu).setEnabled(true);
        activity.refreshVipCheck();
    }

    /**
     * Capture layout: shutter mode 5 without icon and most menus invisible, so their space stays
     * reserved. The album entry stays visible but is disabled.
     */
    public final void enterCaptureUi() {
        activity.shutterView.setSectorProgress(0);
        activity.shutterView.setProgress(0);
        activity.shutterView.setMode(5);
        activity.shutterView.setIconVisible(false);
        findView(R.id.view_camera_mode).setVisibility(View.INVISIBLE);
        findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_filter_menu).setVisibility(View.INVISIBLE);
        findView(R.id.tv_beauty_menu).setVisibility(View.INVISIBLE);
        findView(R.id.tv_style_menu).setVisibility(View.INVISIBLE);
        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_more).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_direction).setVisibility(View.INVISIBLE);
        findView(R.id.tv_video_delete_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_save_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_duration).setVisibility(View.GONE);
        findView(R.id.view_album_menu).setEnabled(false);
    }

    /**
     * Added once per burst. The null check prevents a second ripple if beginCapture runs again
     * before removeRippleView.
     */
    public final void addRippleView() {
        if (rippleView != null) return;
        rippleView = new BurstRippleView(activity);
        // Sized relative to the shutter and constrained to all four of its edges, so the ripple
        // stays centred on it; for example, a 100 px shutter gives a 180 px ripple.
        int size = (int) (activity.shutterView.getWidth() * 1.8f);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(size, size);
        lp.topToTop = activity.shutterView.getId();
        lp.startToStart = activity.shutterView.getId();
        lp.endToEnd = activity.shutterView.getId();
        lp.bottomToBottom = activity.shutterView.getId();
        activity.rootLayout.addView(rippleView, lp);
    }

    public final void animateRipple() {
        if (rippleView != null) {
            rippleView.startRipple(1000);
        }
    }

    public final void removeRippleView() {
        if (rippleView != null) {
            activity.rootLayout.removeView(rippleView);
        }
        rippleView = null;
    }

    /**
     * Shown only for the lens and flash settings accepted by isFlashAvailable. Any previous
     * overlay is removed first, so at most one exists.
     */
    public final void addFlashView() {
        if (!isFlashAvailable()) return;
        removeFlashView();
        flashView = new CameraFlashView(activity);
        flashView.setAlpha(0.7f);
        // The overlay is inserted at the shutter's child index in the root layout.
        int index = activity.rootLayout.indexOfChild(activity.shutterView);
        flashView.addTo(activity.rootLayout, index);
    }

    public final void removeFlashView() {
        if (flashView != null) {
            flashView.removeFrom(activity.rootLayout);
            flashView = null;
        }
    }

    public final boolean isFlashAvailable() {
        int lensFacing = CameraSetupStore.getDirection();
        int flashMode = CameraSetupStore.getFlash();
        return lensFacing == 0 && flashMode == 3;
    }

    /**
     * Builds the burst configuration from the current settings. Output paths come from MediaFiles,
     * and the shot count and interval come from CameraSetupStore, keyed by the filter menu's count
     * and interval values.
     */
    public final void startBurst() {
        String tempDir = MediaFiles.getMediaCacheDir();
        String targetDir = MediaFiles.getAlbumDir();
        String baseName = MediaFiles.generateAlbumFileName();
        String ext = MediaFiles.getDefaultExtension();

        CameraDrawer.BurstConfig config = new CameraDrawer.BurstConfig();
        config.setPaths(tempDir, targetDir, baseName, ext);

        int filterIndex = activity.getFilterMenu().getCountValue();
        float gatePos = activity.getFilterMenu().getIntervalValue();
        int count = CameraSetupStore.getBurstNumber(filterIndex);
        // The store value is scaled by 1000 into milliseconds, so 0.5 becomes 500.
        long intervalMs = (long) (1000.0f * CameraSetupStore.getBurstInterval(gatePos));
        config.shotCount = count;
        config.shotDelayMs = intervalMs;
        // Reprocessing is enabled only above 200 ms: 500 ms sets it, but exactly 200 ms does not.
        config.useReprocess = intervalMs > 200;
        // Kept so that tickDuration can size the shutter progress animation for each shot.
        durationMs = intervalMs;
        burstCount = count;

        captureListener.takeBurstShot(config, captureCallback);
    }

    /**
     * Asks the drawer to stop and shows the helper dialog; onCaptureFinished dismisses it when the
     * result arrives.
     */
    public final void stopBurst() {
        if (captureListener != null) {
            captureListener.stopBurstShot();
        }
        setHelperVisible(true);
    }

    /**
     * Creates the hint label lazily, vertically centred on the top bar and 22 dp from the parent's
     * start; later calls only update its text.
     */
    public final void showBurstCountText(int total, int done) {
        if (hintText == null) {
            hintText = new TextView(activity);
            hintText.setGravity(Gravity.CENTER);
            hintText.setTextSize(16);
            hintText.setTextColor(Color.WHITE);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(-2, -2);
            lp.topToTop = activity.topBarLayout.getId();
            lp.bottomToBottom = activity.topBarLayout.getId();
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.setMarginStart(ScreenUtils.dpToPx(22.0f));
            activity.rootLayout.addView(hintText, lp);
        }
        // The format string receives done first, then total, e.g. 3 and 10 for the third of ten
        // shots.
        String text = String.format(getStringRes(R.string.burstshoot_photo), done, total);
        hintText.setText(text);
        hintText.setVisibility(View.VISIBLE);
    }

    public final void hideCountView() {
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the shutter sector with the done fraction (3 of 10 gives 0.3) and refreshes both the
     * badge and the hint text.
     */
    public final void updateProgress(int total, int done) {
        float progress = (float) done / (float) total;
        activity.shutterView.setSectorProgress(progress);
        updateCountText(done);
        showBurstCountText(total, done);
    }

    /**
     * The badge is created once and pinned near the album icon's top-right corner using screen
     * coordinates.
     */
    public final void updateCountText(int count) {
        if (countText == null) {
            countText = new TextView(activity);
            countText.setGravity(Gravity.CENTER);
            countText.setTextSize(10.0f);
            countText.setTextColor(Color.WHITE);
            countText.setBackgroundResource(R.drawable.xt_bg_cam_album_text);
            int[] loc = activity.albumView.getIconLocation();
            int[] size = activity.albumView.getIconSize();
            int[] panel = ScreenUtils.getLocationOnScreen(activity.rootLayout);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(16.0f), ScreenUtils.dpToPx(16.0f));
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            // 60% of the badge overlaps the icon and 40% extends past its right edge. For example,
            // with an icon at x 100 and width 60 and a 48 px badge, 160 - 28.8 gives a margin of
            // 131.
            lp.setMarginStart((int) ((loc[0] + size[0]) - (lp.width * 0.6f)));
            // The icon's top is converted from screen coordinates to root-layout coordinates, then
            // the badge is raised by 10% of its height.
            lp.topMargin = (int) (((loc[1] - panel[1]) - (lp.height * 0.1f)));
            activity.rootLayout.addView(countText, lp);
        }
        countText.setText(String.valueOf(count));
        // A negative count hides the badge while keeping its place in the layout.
        countText.setVisibility(count < 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public final void removeCountText() {
        if (countText != null) {
            activity.bottomPanel.removeView(countText);
            countText = null;
        }
    }

    public final void removeHintText() {
        if (hintText != null) {
            activity.rootLayout.removeView(hintText);
            hintText = null;
        }
    }

    /**
     * Pops the badge to 130% over 150 ms and back over the next 150 ms, both around its centre;
     * nothing happens if no badge exists.
     */
    public final void playCountAnimation() {
        if (countText == null) return;
        AnimationSet set = new AnimationSet(false);
        Animation anim1 = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setRepeatCount(0);
        anim1.setDuration(150);
        set.addAnimation(anim1);
        Animation anim2 = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim2.setRepeatCount(0);
        anim2.setDuration(150);
        anim2.setStartOffset(150);
        set.addAnimation(anim2);
        countText.startAnimation(set);
        countText.setVisibility(View.INVISIBLE);
    }

    /**
     * Only intervals of at least one second get a shutter progress animation; shorter ones, such
     * as 500 ms, skip it.
     */
    public final void tickDuration() {
        if (durationMs < 1000) return;
        activity.shutterView.startProgressAnimation(durationMs);
    }

    public final void showHelper() {
        setHelperVisible(true);
    }

    /**
     * Showing creates the dialog on first use. Hiding dismisses it and drops the reference, so the
     * next show builds a new one.
     */
    public final void setHelperVisible(boolean visible) {
        if (visible && burstHelper == null) {
            burstHelper = new LoadingDialog(activity);
            burstHelper.setAutoDismiss(true);
        }
        if (visible) {
            burstHelper.showDialog();
        } else if (burstHelper != null) {
            burstHelper.dismiss();
            burstHelper = null;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onModeChanged(int mode) {
        // Mode 2 keeps the burst overlays. Any other mode removes the badge and hint and asks the
        // drawer to stop its burst threads asynchronously.
        if (mode == 2) return;
        removeCountText();
        removeHintText();
        if (captureListener != null) {
            captureListener.stopBurstThreadsAsync();
        }
    }

    public void resetLayout() {
        resetUi();
    }

    /**
     * Publishes a finished burst: a media scan and thumbnail, an optional preview entry for the
     * host, then a toast with the saved count.
     */
    public final void notifySavedBurst(CameraDrawer.BurstResult result) {
        String[] paths = result.getPaths();
        notifySaved(paths);
        if (CameraSetupStore.isPreviewEnabled()) {
            SavedMedia media = new SavedMedia();
            media.addMedia(result.getPaths());
            media.isVideo = false;
            // sizes holds the width at index 0 and the height at index 1.
            media.width = result.sizes[0];
            media.height = result.sizes[1];
            media.isPrivateMedia = false;
            media.enableDeleteMedia = false;
            host.setPendingSave(media);
        }
        // One saved file uses the singular message; more than one formats the count into the
        // plural message.
        if (result.savedFiles.size() == 1) {
            ToastUtils.showText(getStringRes(R.string.burstshoot_photo_saved_1));
        } else if (result.savedFiles.size() > 1) {
            ToastUtils.showText(String.format(getStringRes(R.string.burstshoot_photo_saved_1more), result.savedFiles.size()));
        }
        activity.onModeChanged(2);
        if (result.savedFiles.size() > 5 && result.savedFiles.size() >= 10 && result.savedFiles.size() >= 15) {
            result.savedFiles.size();
        }
    }

    public final void notifySaved(String[] paths) {
        if (paths == null || paths.length == 0) return;
        // The last path in the array becomes the thumbnail; the whole array is then passed to the
        // media scan.
        host.loadThumbnail(paths[paths.length - 1], true);
        MediaFiles.scanMediaFiles(App.appContext, paths);
    }

    /**
     * Continues only once the shutter's horizontal scale is at least 1. If it already is, the
     * callback runs immediately; otherwise menus are closed and it runs after 300 ms, unless the
     * activity has gone by then. The callback always receives null.
     */
    public final void waitForZoomIdle(final Consumer<Object> callback) {
        if (activity.shutterView.getScaleX() >= 1.0f) {
            callback.accept(null);
        } else {
            activity.closeMenus();
            ThreadUtils.runOnUiDelayed(() -> {
                if (isActivityGone()) return;
                callback.accept(null);
            }, 300L);
        }
    }

    /**
     * Cancels the host countdown first. In state 3 the running burst is stopped; in state 2 the
     * preparation is abandoned through onCaptureFinished with a null result, which restores the UI
     * without saving. In state 0 only the countdown is cancelled.
     */
    public void cancelBurst() {
        host.cancelCountdown();
        if (state == 3) {
            stopBurst();
        } else if (state == 2) {
            onCaptureFinished(null);
        }
    }
}
