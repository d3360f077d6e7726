/*
 * Runs one still capture from shutter press to saved file. beginCapture blocks touches on the root
 * layout and starts the countdown; when it completes, captureWithFlash optionally attaches a
 * CameraFlashView overlay, then asks the capture listener for a photo, passing a twinkle-animation
 * callback and onPhotoBitmapReady. The bitmap is written to the gallery when auto-save is on,
 * otherwise to the cache, and the result is posted to the UI thread, where onPhotoSaved removes
 * the overlay and saveBitmapMedia records the save or a pending save and releases the touch block.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.TwinkleView;
import com.weltetec.xt.view.camera.CameraFlashView;

import app.beauty.menu.FeatureFlags;
import app.billing.EventReporter;
import app.billing.MediaFiles;
import app.filter.camera.BitmapHolder;
import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.util.DeviceInfo;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

/**
 * Performs still-photo capture: countdown, flash overlay, twinkle animation and save.
 */
public class PhotoModeController extends CameraControllerBase {

    /**
     * Countdown, thumbnail loading, pending saves and first-shot capture are delegated to this
     * controller.
     */
    public final CameraCaptureController cameraController;
    /**
     * The overlay currently attached to rootLayout, or null; hideFlashView removes and clears it.
     */
    public CameraFlashView flashView;
    /**
     * True from beginCapture until captureWithFlash runs or the capture is cancelled; it gates
     * only cancelCapture, while the root layout's own intercept stays on until clearIntercept.
     */
    public boolean isIntercepting;

    public PhotoModeController(CameraCaptureController delegate, CameraActivity activity) {
        super(activity);
        cameraController = delegate;
    }

    public void beginCapture() {
        setIntercepting();
        // The countdown's callback argument is ignored; completion alone triggers the flash
        // decision and capture.
        cameraController.startCountdown(ignored -> captureWithFlash());
    }

    public final void clearIntercept() {
        isIntercepting = false;
        activity.rootLayout.setIntercept(false);
    }

    public final void resetIntercepting() {
        // Unlike clearIntercept, this leaves rootLayout intercepting touches.
        isIntercepting = false;
    }

    public final void setIntercepting() {
        isIntercepting = true;
        activity.rootLayout.setIntercept(true);
    }

    public final void saveBitmapMedia(String savedPath, Size imageSize) {
        // A null path means no bitmap was available or every write failed; the toast replaces any
        // save, and touches are released so another shot can be taken.
        if (savedPath == null) {
            ToastUtils.showText(getStringRes(R.string.text_failed_to_save));
            clearIntercept();
            return;
        }
        activity.onModeChanged(0);
        // With auto-save the file is already in the gallery, so only the thumbnail is refreshed;
        // touches stay blocked until that callback runs.
        if (CameraSetupStore.isAutoSave()) {
            saveWithFirstShotCheck(savedPath, saved -> {
                cameraController.loadThumbnail(savedPath, true);
                clearIntercept();
            });
        } else {
            // imageSize is non-null here, because onPhotoBitmapReady yields a non-null path only
            // when the holder had a bitmap; the cached photo is wrapped as private, non-deletable
            // media and handed to setPendingSave.
            SavedMedia media = new SavedMedia();
            media.addMedia(savedPath);
            media.isVideo = false;
            media.width = imageSize.getWidth();
            media.height = imageSize.getHeight();
            media.isPrivateMedia = true;
            media.enableDeleteMedia = false;
            cameraController.setPendingSave(media);
            clearIntercept();
        }
    }

    @SuppressLint("NewApi")
    public String saveBitmapToGallery(Bitmap bitmap) {
        String path = null;
        // On API 30 and later, or on devices flagged by DeviceInfo, the image goes to a Uri from
        // MediaFiles.insertJpgUri, and the returned path is that Uri's string form rather than a
        // file path.
        if (DeviceInfo.isUnsupportedDevice() || Build.VERSION.SDK_INT >= 30) {
            Uri uri = MediaFiles.insertJpgUri(activity);
            if (BitmapUtil.saveBitmapToUri(App.appContext, uri, bitmap, Bitmap.CompressFormat.JPEG)) {
                path = uri.toString();
            }
        }
        // Fallback when the Uri write was not tried or failed: write to a newly generated album
        // file path.
        if (path == null) {
            String generatedPath = MediaFiles.newAlbumJpgPath();
            if (BitmapUtil.saveBitmap(bitmap, generatedPath)) {
                path = generatedPath;
            }
        }
        // Analytics fire only after a successful write; each feature flag or preset adds its own
        // event, so one photo can report several.
        if (path != null) {
            EventReporter.reportPhotoSaved();
            if (activity != null && activity.featureIntent != null) {
                int featureType = activity.featureIntent.type;
                if (featureType == 8) {
                    if (!TextUtils.isEmpty(activity.featureIntent.name)) {
                        EventReporter.reportFeatureName(activity.featureIntent.name);
                        EventReporter.reportFeatureSaved(activity.featureIntent.name);
                    }
                } else if (featureType == 10) {
                    EventReporter.reportSpecialFeature();
                }
            }
            if (FeatureFlags.beautyUsed) {
                EventReporter.reportBeautyUsed();
            }
            if (FeatureFlags.makeupUsed) {
                EventReporter.reportMakeupUsed();
            }
            // Standard and pro presets are exclusive here, and the pro branch reports two events.
            if (CameraStatusStore.isStandardPreset()) {
                EventReporter.reportStandardPreset();
            } else if (CameraStatusStore.isProPreset()) {
                EventReporter.reportProPreset();
                EventReporter.reportProPresetApplied();
            }
            if (FeatureFlags.filterUsed) {
                EventReporter.reportFilterUsed();
            }
            if (FeatureFlags.reshapeUsed) {
                EventReporter.reportReshapeUsed();
            }
            if (FeatureFlags.stickerUsed) {
                EventReporter.reportStickerUsed();
            }
        }
        MediaFiles.scanMediaFiles(App.appContext, path);
        return path;
    }

    /**
     * Returns null on write failure, which saveBitmapMedia turns into the failure toast.
     */
    public String saveBitmapToCache(Bitmap bitmap) {
        String path = MediaFiles.newCachedJpgPath();
        if (BitmapUtil.saveBitmap(bitmap, path)) {
            return path;
        }
        return null;
    }

    public final void showTwinkle() {
        new TwinkleView(activity).show(activity.rootLayout, activity.surfaceView);
    }

    public final void restoreMenu() {
        if (isActivityGone()) return;
        activity.shutterView.setMode(0);
        activity.shutterView.clearPoints();
        findView(R.id.view_camera_mode).setVisibility(View.VISIBLE);
        // The album entry shows either the album menu view or its text entry, depending on whether
        // the album has media.
        if (CameraCaptureController.albumHasMedia) {
            findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.tv_album_menu).setVisibility(View.VISIBLE);
        }
        findView(R.id.tv_filter_menu).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_more).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.tv_video_delete_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_save_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_duration).setVisibility(View.GONE);
        TextView adjust = (TextView) findView(R.id.tv_adjust_menu);
        // The adjust menu is offered only while the pro preset is active.
        if (CameraStatusStore.isProPreset()) {
            adjust.setVisibility(View.VISIBLE);
        } else {
            adjust.setVisibility(View.GONE);
        }
    }

    public final void saveWithFirstShotCheck(final String path, final Consumer<Object> callback) {
        // While the persisted "isFirstShot" flag is unset, the capture goes through
        // cameraController.captureBitmap and the flag is set; every later capture turns the
        // capture listener's request on, waits 600 ms, runs the callback, then turns it off.
        if (!CameraStatusStore.readBoolean("isFirstShot", false)) {
            CameraStatusStore.writeBoolean("isFirstShot", true);
            cameraController.captureBitmap(callback);
        } else {
            captureListener.requestCapture(true);
            ThreadUtils.runDelayed(() -> {
                // If the activity closed during the delay, neither the callback nor
                // requestCapture(false) runs.
                if (isActivityGone()) {
                    return;
                }
                callback.accept(null);
                captureListener.requestCapture(false);
            }, 600L);
        }
    }

    public final void showFlashOverlay(Consumer<Object> nextAction) {
        // Removing any earlier overlay first keeps at most one CameraFlashView attached.
        hideFlashView();
        flashView = new CameraFlashView(activity);
        flashView.setAlpha(1.0F);
        flashView.addTo(activity.rootLayout, -1);
        // Giving the overlay the shutter view's elevation puts the two at the same elevation, so
        // it is not left beneath the shutter by elevation alone.
        flashView.setElevation(activity.shutterView.getElevation());
        if (nextAction != null) {
            nextAction.accept(null);
        }
    }

    public final void captureWithFlash() {
        // Both callbacks are built up front: showTwinkle is handed to the capture listener along
        // with the bitmap callback, and onPhotoReady starts the capture.
        Consumer showTwinkle = ignored -> runShowTwinkleOnUi(ignored);
        Consumer onPhotoReady = payload -> processBitmapResult(showTwinkle, payload);
        // The overlay is attached before the photo is requested, so it is on screen during the
        // capture; without flash the capture starts at once.
        if (isFlashRequired()) {
            showFlashOverlay(onPhotoReady);
        } else {
            onPhotoReady.accept(null);
        }
        // From here on cancelCapture does nothing, but rootLayout keeps intercepting until
        // saveBitmapMedia calls clearIntercept.
        resetIntercepting();
    }

    public void refreshMenu() {
        restoreMenu();
    }

    private void runShowTwinkleOnUi(Object ignored) {
        if (isActivityGone()) return;
        activity.runOnUiThread(() -> showTwinkleView());
    }

    public void cancelCapture() {
        // Only acts during the countdown window; once capture has started, isIntercepting is
        // false.
        if (isIntercepting) {
            cameraController.cancelCountdown();
            clearIntercept();
        }
    }

    public final void hideFlashView() {
        if (flashView != null) {
            flashView.removeFrom(activity.rootLayout);
            flashView = null;
        }
    }

    private void hideFlashIfActive() {
        if (isActivityGone()) return;
        hideFlashView();
    }

    public final boolean isFlashRequired() {
        int direction = CameraSetupStore.getDirection();
        int flash = CameraSetupStore.getFlash();
        return direction == 0 && flash == 1;
    }

    private void processBitmapResult(Consumer showTwinkle, Object ignored) {
        // takePhoto receives the twinkle callback and this::onPhotoBitmapReady; when each runs is
        // up to the listener.
        captureListener.takePhoto(showTwinkle, this::onPhotoBitmapReady);
    }

    private void onPhotoBitmapReady(BitmapHolder holder) {
        if (isActivityGone()) return;
        // A missing or recycled bitmap only removes the flash overlay on the UI thread; no save or
        // toast follows.
        if (holder == null || holder.bitmap == null || holder.bitmap.isRecycled()) {
            activity.runOnUiThread(() -> hideFlashIfActive());
        } else {
            Bitmap bitmap = holder.bitmap;
            // size and savedPath can be non-null only when hasBitmap() is true, so saveBitmapMedia
            // returns on the null path before it ever reads a null size.
            Size size = holder.hasBitmap()
                    ? new Size(bitmap.getWidth(), bitmap.getHeight()) : null;
            String savedPath = null;
            // Writing happens on the calling thread; only the hand-off to onPhotoSaved is posted
            // to the UI thread.
            if (CameraSetupStore.isAutoSave()) {
                if (holder.hasBitmap()) {
                    savedPath = saveBitmapToGallery(bitmap);
                }
            } else if (holder.hasBitmap()) {
                savedPath = saveBitmapToCache(bitmap);
            }
            String finalSavedPath = savedPath;
            Size finalSize = size;
            activity.runOnUiThread(() -> onPhotoSaved(finalSavedPath, finalSize));
        }
    }

    private void onPhotoSaved(String savedPath, Size imageSize) {
        if (isActivityGone()) return;
        // The overlay is removed before the save result is applied, so it goes away whether saving
        // succeeded or failed.
        hideFlashView();
        saveBitmapMedia(savedPath, imageSize);
    }

    private void showTwinkleView() {
        if (isActivityGone()) return;
        showTwinkle();
    }
}
