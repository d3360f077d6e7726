/*
 * Loads an image into an ImageEnhancer, runs enhancement once the image is shown, and lets the
 * user switch between the original and the enhanced result. initPlayer creates the enhancer, loads
 * the edit media and sizes the surface panel. processListener's onLoaded then triggers
 * onImageLoaded, which resets the menus, drops the mask and calls startEnhance. The enhanced
 * bitmap is saved to a temp file off the main thread, and whether enhancedPath is set decides if a
 * tap on the enhance menu switches views or reruns enhancement. Import and export sizes are sorted
 * into buckets and reported as analytics events.
 */
package com.weltetec.xt.activity.enhance.image;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Consumer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.SavedMedia;
import app.dialog.LoadingDialog;
import app.billing.EventReporter;
import com.weltetec.xt.manager.PathUtil;
import com.weltetec.xt.render.player.ProcessListener;
import com.weltetec.xt.render.player.image.enhance.BitmapCallbacks;
import com.weltetec.xt.render.player.image.enhance.ImageEnhancer;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;

public class EnhanceCoreModule extends BaseImageModule {

    private Unbinder unbinder;
    @BindView
    TextView originalMenuTv, enhanceMenuTv;
    private LoadingDialog loadingDialog;
    /**
     * Path of the saved enhanced bitmap. Empty or null means no enhancement has succeeded yet.
     */
    private String enhancedPath;

    public EnhanceCoreModule(ImageEnhanceActivity activity) {
        super(activity);
        unbinder = ButterKnife.bind(this, activity);
    }

    @Override
    public void onReset() {
        super.onReset();

        selectOriginalMenu();
        reportImportEvent();
    }

    /**
     * Turns on the enhancer's mask and loading overlays while the bitmap is grabbed, and turns
     * them off when it arrives. Work then continues on the UI thread: a released module or a null
     * or recycled bitmap counts as a failure, and otherwise the bitmap is saved.
     */
    private void startEnhance() {
        showLoading(true);
        enhancer.getMaskController().setActive(true);
        enhancer.getLoadingController().setActive(true);
        enhancer.grabBitmap(new BitmapCallbacks.Listener() {
            @Override
            protected void onBitmap(Bitmap bitmap, int filterId, int adjustId) {
                if (isReleased()) {
                    return;
                }
                enhancer.getMaskController().setActive(false);
                enhancer.getLoadingController().setActive(false);
                ThreadUtils.runOnUiThread(() -> {
                    if (isReleased() || bitmap == null || bitmap.isRecycled()) {
                        onEnhanceFailed();
                    } else {
                        enhanceBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Does nothing when transformView is null. Otherwise it retries every 100 ms until
     * transformView has a nonzero height, then sizes the surface.
     */
    private void waitForLayoutThenUpdate(int width, int height) {
        ViewGroup transformView = activity.transformView;
        if (transformView == null) {
            return;
        }
        transformView.postDelayed(() -> {
            if (isReleased()) {
                return;
            }
            int panelHeight = activity.transformView.getHeight();
            // Not measured yet, try again later
            if (panelHeight == 0) {
                waitForLayoutThenUpdate(width, height);
                return;
            }
            updateSurfaceLayout(width, height);
        }, 100);
    }

    /**
     * The width and height arguments are not used; the panel takes the full screen width and the
     * transformView height.
     */
    private void updateSurfaceLayout(int width, int height) {
        int panelHeight = activity.transformView.getHeight();
        int panelWidth = ScreenUtils.getScreenWidth();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) activity.surfaceLayout.getLayoutParams();
        layoutParams.width = panelWidth;
        layoutParams.height = panelHeight;
        activity.surfaceLayout.setLayoutParams(layoutParams);
    }

    /**
     * onReset selects the original menu and reports the import size before the mask view is
     * removed and enhancement begins.
     */
    private void onImageLoaded() {
        ThreadUtils.runOnUiThread(() -> {
            if (isReleased()) {
                return;
            }
            onReset();
            activity.surfaceLayout.removeView(activity.surfaceMaskView);
            startEnhance();
        });
    }

    /**
     * Only hides the loading dialog. enhancedPath stays empty, so a later tap on the enhance menu
     * retries.
     */
    private void onEnhanceFailed() {
        showLoading(false);
    }

    private void enhanceBitmap(Bitmap bitmap) {
        // An empty or null path from the save counts as a failure.
        saveBitmapAsync(bitmap, path -> {
            if (TextUtils.isEmpty(path)) {
                onEnhanceFailed();
                return;
            }
            showLoading(false);
            // enhancedPath must be set before callOnClick. Otherwise clickEnhanceMenu would see an
            // empty path and start enhancement again instead of selecting the enhanced view.
            enhancedPath = path;
            enhanceMenuTv.callOnClick();
            enhancer.setPreviewBitmap(bitmap, true, null);
            activity.updateProViews();
        });
    }

    /**
     * Writes to a new temp path on a background thread, then delivers the path, or null on
     * failure, on the main thread. The callback is skipped entirely if the module is released in
     * between.
     */
    private void saveBitmapAsync(Bitmap bitmap, Consumer<String> callback) {
        ThreadUtils.runOnBackground(() -> {
            String outputPath = PathUtil.createTempPath();
            boolean success = BitmapUtil.save(bitmap, outputPath);
            if (isReleased()) {
                return;
            }
            runOnMain(() -> {
                if (isReleased()) {
                    return;
                }
                callback.accept(success ? outputPath : null);
            });
        });
    }

    private void selectEnhanceMenu() {
        enhanceMenuTv.setSelected(true);
        originalMenuTv.setSelected(false);
    }

    private void selectOriginalMenu() {
        enhanceMenuTv.setSelected(false);
        originalMenuTv.setSelected(true);
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so it stays until code
     * dismisses it. show is skipped when the dialog is already showing, and dismiss runs only on a
     * showing dialog, which is then dropped.
     */
    protected void showLoading(boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (show && !loadingDialog.isShowing()) {
            loadingDialog.show();
        } else if (!show && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Ignores taps that ClickThrottle rejects and taps on the menu that is already selected.
     * Without an enhanced result it starts enhancement; otherwise it selects this menu and has the
     * compare controller hide the original.
     */
    @OnClick
    void clickEnhanceMenu() {
        if (ClickThrottle.isThrottled(500)) {
            return;
        }
        if (enhanceMenuTv.isSelected()) {
            return;
        }
        if (TextUtils.isEmpty(enhancedPath)) {
            startEnhance();
            return;
        }
        selectEnhanceMenu();
        enhancer.getCompareController().setOriginalShown(false);
        EventReporter.report("hd_restore_clicktimes", "3.0.0");
    }

    /**
     * Ignores throttled taps and taps on the already selected menu, then switches the compare
     * controller back to the original image.
     */
    @OnClick
    void clickOriginalMenu() {
        if (ClickThrottle.isThrottled(500)) {
            return;
        }
        if (originalMenuTv.isSelected()) {
            return;
        }
        selectOriginalMenu();
        enhancer.getCompareController().setOriginalShown(true);
        EventReporter.report("hd_original_clicktimes", "3.0.0");
    }

    @Override
    public void onDestroy() {
        // Views are unbound and the enhancer is released and nulled, so later report calls return
        // early.
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        if (enhancer != null) {
            enhancer.release();
            enhancer = null;
        }
    }

    /**
     * Buckets by the shorter side of both the enhanced and the saved size, testing the branches in
     * order. Example: an enhancer size of 1920x1080 gives 1080 and a saved size of 1280x720 gives
     * 720. The first test fails because 1080 > 720, and the second matches, so the 720p1080p_720p
     * event is reported. A shorter side above 2000 on either size reports nothing.
     */
    public void reportExportEvent(SavedMedia savedMedia) {
        if (savedMedia == null) {
            return;
        }
        if (enhancer == null) {
            return;
        }
        Size resultSize = enhancer.getSize();
        int enhanceResolution = Math.min(resultSize.getWidth(), resultSize.getHeight());
        long savedResolution = Math.min(savedMedia.width, savedMedia.height);
        if (enhanceResolution <= 720 && savedResolution <= 720) {
            EventReporter.report("hd_photo_export_720porless_720p", "3.0.0");
        } else if (enhanceResolution <= 1080 && savedResolution <= 720) {
            EventReporter.report("hd_photo_export_720p1080p_720p", "3.0.0");
        } else if (enhanceResolution <= 1080 && savedResolution <= 1080) {
            EventReporter.report("hd_photo_export_720p1080p_1080p", "3.0.0");
        } else if (enhanceResolution <= 2000 && savedResolution <= 720) {
            EventReporter.report("hd_photo_export_1080p2k_720p", "3.0.0");
        } else if (enhanceResolution <= 2000 && savedResolution <= 1080) {
            EventReporter.report("hd_photo_export_1080p2k_1080p", "3.0.0");
        } else if (enhanceResolution <= 2000 && savedResolution <= 2000) {
            EventReporter.report("hd_photo_export_1080p2k_2k", "3.0.0");
        }
    }

    public String getEnhancedPath() {
        return enhancedPath;
    }

    /**
     * Uses the shorter side of the loaded image. For example, 4000x3000 gives 3000, which is above
     * every bound, so no event is sent.
     */
    public void reportImportEvent() {
        if (enhancer == null) {
            return;
        }
        Size importSize = enhancer.getSize();
        int resolution = Math.min(importSize.getWidth(), importSize.getHeight());
        if (resolution <= 720) {
            EventReporter.report("hd_photo_import_720porless", "3.0.0");
        } else if (resolution <= 1080) {
            EventReporter.report("hd_photo_import_720p1080p", "3.0.0");
        } else if (resolution <= 2000) {
            EventReporter.report("hd_photo_import_1080p2k", "3.0.0");
        }
    }

    /**
     * Creates the enhancer only on the first call. The loading dialog is shown before the size
     * check, and a rotated size with a zero dimension shows an error and closes the activity
     * before anything is loaded.
     */
    void initPlayer() {
        showLoading(true);
        if (enhancer == null) {
            enhancer = new ImageEnhancer();
            enhancer.setProcessListener(processListener);
            enhancer.setSurface(activity.renderSv);
        }
        Size editSize = activity.editMedia.getRotatedSize();
        if (editSize.getWidth() * editSize.getHeight() == 0) {
            ToastUtils.show(getString(R.string.image_read_err_tip));
            activity.exitActivity();
            return;
        }
        if (UriUtils.isEmptyUri(activity.editMedia.editUri)) {
            enhancer.loadEditUri(activity.getApplicationContext(), activity.editMedia.buildEditUri());
        } else {
            enhancer.loadUri(activity.editMedia.editUri);
        }
        // Panel sizing waits for layout, while loading continues through processListener.
        waitForLayoutThenUpdate(editSize.getWidth(), editSize.getHeight());
    }

    /**
     * On success, onLoaded hands off to onImageLoaded, which posts to the UI thread. On failure it
     * posts an error toast, exits the activity and reports the failure.
     */
    private final ProcessListener processListener = new ProcessListener() {
        @Override
        public void onLoaded(boolean success) {
            if (success) {
                onImageLoaded();
            } else {
                ThreadUtils.runOnUiThread(() -> {
                    if (isReleased()) {
                        return;
                    }
                    ToastUtils.show(getString(R.string.image_read_err_tip));
                    activity.exitActivity();
                    EventReporter.report("album_import_fail", "2.1.0");
                });
            }
        }

        @Override
        public void onError() {
            if (isReleased()) {
                return;
            }
            // On a processing error the activity is asked to refresh the effect, unless the module
            // has been released.
            activity.refreshEffect();
        }
    };
}
