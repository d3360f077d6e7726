/*
 * Renders the edited image through the task queue's post pass, encodes it into a cached file, then
 * copies that file into the album and opens the save screen. saveEdit checks readiness and
 * storage, shows a loading dialog and calls doExport with high quality. doExport changes the
 * queue's render size and queues a callback. That callback puts the size back, hands the listener
 * a preview copy and encodes the frame. The listener wraps the file in SavedMedia and calls
 * checkAndFinishSave, whose result either launches EditSaveActivity or shows a retry dialog.
 * exportToCache and exportToGallery go through the same storage check and post doExport onto the
 * task queue's thread.
 */
package app.edit.export;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.ExportConfig;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.util.BitmapUtil;

import app.util.FileUtils;
import app.billing.EventReporter;
import app.billing.MediaFiles;
import app.billing.MediaSaveHelper;
import app.config.DevicePerformance;
import app.dialog.LoadingDialog;
import app.dialog.NoticeDialog;
import app.filter.round.EditBackgroundPass;
import app.util.DeviceInfo;
import app.util.ExifUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

/**
 * 编辑导出模块
 */
public class ExportModule extends EditModule {

    public ExportModule(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Static entry used by saveEdit's listener; it does the same work as saveMedia.
     */
    public static void saveMediaFrom(ExportModule module, SavedMedia savedMedia, LoadingDialog dialog) {
        module.checkAndFinishSave(savedMedia, dialog);
    }

    /**
     * Used by retrySave from a ThreadUtils worker, so the album write stays off the UI thread.
     */
    private void saveMedia(SavedMedia savedMedia, LoadingDialog dialog) {
        checkAndFinishSave(savedMedia, dialog);
    }

    /**
     * Retries only the album copy of the already encoded file, with no new render; the report sent
     * depends on why the earlier attempt failed, read from path.second.
     */
    private void retrySave(SavedMedia savedMedia, Pair path) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        ThreadUtils.execute(() -> saveMedia(savedMedia, dialog));
        if ((Boolean) path.second) {
            EventReporter.reportRetryNoStorage();
        } else {
            EventReporter.reportRetryFailed();
        }
    }

    /**
     * Runs on the UI thread after the album write. A null path.first means failure, and the retry
     * listener keeps the same savedMedia and path, so a failed retry shows this dialog again.
     */
    private void handleSaveResult(LoadingDialog dialog, Pair path, SavedMedia savedMedia) {
        dialog.dismiss();
        Object savedPath = path.first;
        if (savedPath == null) {
            NoticeDialog noticeDialog = new NoticeDialog(activity);
            noticeDialog.setShowCancel(true);
            // second: 是否因存储空间不足而失败
            if ((Boolean) path.second) {
                noticeDialog.setMessage(getStringRes(R.string.save_storage_not_enough_tip));
                EventReporter.reportSaveNoStorage();
            } else {
                noticeDialog.setMessage(getStringRes(R.string.save_failed));
                EventReporter.reportSaveFailed();
            }
            noticeDialog.setTitle(getStringRes(R.string.text_failed_to_save));
            noticeDialog.setListener(() -> retrySave(savedMedia, path));
            noticeDialog.show();
        } else {
            launchSaveActivity(savedMedia, (String) savedPath);
        }
    }

    public void exportToCache(ExportListener callback) {
        exportWithStorageCheck(false, callback);
    }

    /**
     * When taskQueue is null or not ready this returns without calling the callback at all, so
     * callers get no event. A storage shortage calls onFailure at once on the caller's thread;
     * otherwise the export runs later on the task queue's thread.
     */
    public void exportWithStorageCheck(boolean directSave, ExportListener callback) {
        if (taskQueue == null) {
            return;
        }
        if (!taskQueue.isReady()) {
            return;
        }
        if (!hasEnoughStorage()) {
            Log.e("ExportModule", "cache: not enough storage");
            callback.onFailure();
            return;
        }
        taskQueue.postToThread(() -> exportWithListener(directSave, callback));
    }

    public void exportToGallery(ExportListener callback) {
        exportWithStorageCheck(true, callback);
    }

    /**
     * Compares the size of the edit source against free storage with a strict less-than, so equal
     * values count as not enough.
     */
    public final boolean hasEnoughStorage() {
        long needSize = FileUtils.getUriSize(activity, activity.editMedia.editUri);
        return needSize < DeviceInfo.getAvailableStorage();
    }

    /**
     * Always a normal-quality export; events are dropped once the activity is gone, and a null
     * callback is tolerated.
     */
    private void exportWithListener(boolean directSave, ExportListener callback) {
        doExport(false, directSave, new ExportListener() {
            @Override
            public void onFailure() {
                if (isActivityGone()) return;
                if (callback != null) callback.onFailure();
            }

            @Override
            public void onBitmap(Bitmap bitmap, int width, int height) {
                if (isActivityGone()) return;
                if (callback != null) callback.onBitmap(bitmap, width, height);
            }

            @Override
            public void onFile(String filePath, int width, int height) {
                if (isActivityGone()) return;
                if (callback != null) callback.onFile(filePath, width, height);
            }
        });
    }

    public final void exportWithDefaults(boolean highQuality, ExportListener callback) {
        doExport(highQuality, false, callback);
    }

    /**
     * With highQuality the activity's ExportConfig may override quality, output size, EXIF copying
     * and format, and encoding then runs on the thread that delivers the bitmap. Otherwise it runs
     * on a ThreadUtils worker. directSave turns off JPEG output.
     */
    @SuppressLint("NewApi")
    public final void doExport(boolean highQuality, boolean directSave, ExportListener callback) {
        Size renderSize = taskQueue.getFitSize();
        // Defaults when there is no config or highQuality is false: quality 100, the queue's fit
        // size, no EXIF, JPEG.
        int quality = 100;
        boolean saveExif = false;
        boolean jpegOutput = true;
        if (highQuality) {
            ExportConfig config = activity.getExportConfig();
            if (config != null) {
                quality = config.quality;
                // A config of width 0 and height 0 keeps the fit size; if either dimension is 1 or
                // more, the configured pair is used as given.
                if (config.width >= 1 || config.height >= 1) {
                    renderSize = new Size(config.width, config.height);
                }
                saveExif = config.saveExif;
                // Format value 1 selects PNG; any other value keeps JPEG.
                jpegOutput = config.format != 1;
            }
        }
        // Captured before the render size is changed so onBitmapReady can set the queue back to
        // it.
        Size fitSize = taskQueue.getSize();
        taskQueue.setRenderSizeInternal(renderSize.getWidth(), renderSize.getHeight());

        // Example: exportToGallery passes directSave true, so useJpeg is false and the cache file
        // is PNG unless the device check in encodeAndSave picks WebP.
        boolean useJpeg = !directSave && jpegOutput;
        int finalQuality = quality;
        // Despite its name this holds the saveExif flag, not highQuality.
        boolean finalHighQuality = saveExif;
        taskQueue.getPostPass().queueCallback(new EditBackgroundPass.ResultCallback() {
            // The path is chosen in order: the device check combined with normal quality gives
            // WebP, then the jpegFormat flag gives JPG, and anything else gives PNG. Width and
            // height are read before the bitmap is recycled, and EXIF from originalUri is copied
            // only after a successful write.
            private void encodeAndSave(Bitmap bitmap, boolean highQuality, boolean jpegFormat, int quality, boolean keepExif, ExportListener callback) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                String outputPath;
                if (DevicePerformance.isModelPbam00() && !highQuality) {
                    outputPath = MediaFiles.newCachedWebpPath();
                } else if (jpegFormat) {
                    outputPath = MediaFiles.newCachedJpgPath();
                } else {
                    outputPath = MediaFiles.newCachedPngPath();
                }
                boolean success = BitmapUtil.saveBitmapWithQuality(bitmap, outputPath, quality);
                // The source is recycled whether or not the write succeeded; the listener only
                // ever sees the copy made in onBitmapReady.
                if (BitmapUtil.isBitmapValid(bitmap)) {
                    bitmap.recycle();
                }
                if (success) {
                    if (keepExif) {
                        ExifUtils.copyExif(activity, activity.editMedia.originalUri, outputPath);
                    }
                    callback.onFile(outputPath, width, height);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onBitmapReady(Bitmap bitmap) {
                if (bitmap == null || bitmap.isRecycled()) {
                    callback.onFailure();
                    Log.e("ExportModule", "doExport: bitmap read failed!");
                } else {
                    // Puts the render size back to what it was before doExport changed it, now
                    // that the frame has been read.
                    taskQueue.fitRenderSize(fitSize.getWidth(), fitSize.getHeight());
                    Bitmap copyBitmap;
                    try {
                        // The listener gets a copy because the original is recycled after
                        // encoding. On OOM no preview is delivered.
                        copyBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, false);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        copyBitmap = null;
                    }
                    // When the copy could not be made, onBitmap is skipped and only onFile or
                    // onFailure follows.
                    if (copyBitmap != null) {
                        callback.onBitmap(copyBitmap, copyBitmap.getWidth(), copyBitmap.getHeight());
                    }

                    boolean isHdr = highQuality;
                    Runnable runnable = () -> {
                        encodeAndSave(bitmap, isHdr, useJpeg, finalQuality, finalHighQuality, callback);
                    };
                    // The high-quality path encodes right here, so onFile or onFailure arrives on
                    // this callback's thread before it returns.
                    if (isHdr) {
                        runnable.run();
                    } else {
                        ThreadUtils.execute(runnable);
                    }
                }
            }
        });
    }

    /**
     * 保存编辑结果
     */
    public void saveEdit() {
        // These early returns happen before the dialog is shown, so nothing needs dismissing; a
        // storage shortage is only logged, with no message to the user.
        if (activity == null) {
            return;
        }
        if (taskQueue == null) {
            return;
        }
        if (!taskQueue.isReady()) {
            return;
        }
        if (!hasEnoughStorage()) {
            Log.e("ExportModule", getStringRes(R.string.save_storage_not_enough_tip));
            return;
        }
        activity.zoomController.resetTouch();
        activity.rootLayout.setInterceptMoment(500L);
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        // onBitmap frees the preview because saving does not use it. onFile fills SavedMedia and
        // then does the album write on its own thread. onFailure shows a toast and closes the
        // dialog on the UI thread.
        final ExportListener exportListener = new ExportListener() {
            @Override
            public void onFailure() {
                if (isActivityGone()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    ToastUtils.showText("Failed");
                    dialog.dismiss();
                });
            }

            @Override
            public void onBitmap(Bitmap bitmap, int width, int height) {
                BitmapUtil.recycleBitmap(bitmap);
            }

            @Override
            public void onFile(String filePath, int width, int height) {
                if (isActivityGone()) {
                    return;
                }
                SavedMedia savedMedia = new SavedMedia();
                savedMedia.addMedia(filePath);
                savedMedia.originalMedia = activity.editMedia.editUri;
                savedMedia.isVideo = false;
                savedMedia.width = width;
                savedMedia.height = height;
                // 刷新编辑页
                activity.runOnUiThread(() -> refreshEditor());
                // The dialog passes through to handleSaveResult, which dismisses it on the UI
                // thread.
                saveMediaFrom(ExportModule.this, savedMedia, dialog);
            }

            private void refreshEditor() {
                if (isActivityGone()) {
                    return;
                }
                activity.refreshPanels();
            }
        };
        // highQuality true applies ExportConfig and encodes synchronously; directSave false keeps
        // JPEG unless the config picks PNG.
        exportWithDefaults(true, exportListener);
    }

    /**
     * Reads back only the given rectangle. An invalid bitmap reports onFailure on the delivering
     * thread; otherwise the file is written on a ThreadUtils worker, which also calls onPath or
     * onFailure, not the UI thread.
     */
    @SuppressLint("NewApi")
    public void exportRegion(Rect rect, String savePath, ExportPathCallback callback) {
        taskQueue.getPostPass().queueRectCallback(rect, null, new EditBackgroundPass.ResultCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    callback.onFailure();
                    return;
                }
                ThreadUtils.execute(() -> {
                    boolean success = BitmapUtil.saveBitmap(bitmap, savePath);
                    BitmapUtil.recycleBitmap(bitmap);
                    if (success) {
                        callback.onPath(savePath);
                    } else {
                        callback.onFailure();
                    }
                });
            }
        });
    }

    /**
     * canPopRate is false when the editor was opened from home. usedTemplate follows whether the
     * template layout is visible.
     */
    public final void launchSaveActivity(SavedMedia savedMedia, String savePath) {
        SaveParameter saveParameter = SaveParameter.from(1);
        saveParameter.canPopRate = !activity.fromHome;
        saveParameter.usedTemplate = activity.templateLayout.getVisibility() == View.VISIBLE;
        BaseEditMedia editMedia = activity.editMedia;
        if (editMedia != null) {
            saveParameter.featureIntent = editMedia.featureIntent;
            EditIntent editIntent = editMedia.editIntent;
            if (editIntent != null) {
                // Each listed source maps to the matching SaveParameter constant; any other value
                // leaves the fromType that SaveParameter.from(1) set.
                switch (editIntent.fromType) {
                    case EditIntent.FROM_GALLERY_BTN:
                        saveParameter.fromType = SaveParameter.FROM_GALLERY_BTN;
                        break;
                    case EditIntent.FROM_RETOUCH_BTN:
                        saveParameter.fromType = SaveParameter.FROM_RETOUCH_BTN;
                        break;
                    case EditIntent.FROM_MAKEUP_BTN:
                        saveParameter.fromType = SaveParameter.FROM_MAKEUP_BTN;
                        break;
                    case EditIntent.FROM_HAIR_BTN:
                        saveParameter.fromType = SaveParameter.FROM_HAIR_BTN;
                        break;
                    case EditIntent.FROM_TATTOO_BTN:
                        saveParameter.fromType = SaveParameter.FROM_TATTOO_BTN;
                        break;
                    case EditIntent.FROM_FILTER_BTN:
                        saveParameter.fromType = SaveParameter.FROM_FILTER_BTN;
                        break;
                    case EditIntent.FROM_BANNER:
                        saveParameter.fromType = SaveParameter.FROM_BANNER;
                        break;
                    case EditIntent.FROM_CAMERA_IMAGE:
                        saveParameter.fromType = SaveParameter.FROM_CAMERA_IMAGE;
                        break;
                }
            }
        }
        EditSaveActivity.launch(activity, savedMedia, saveParameter, savePath);
    }

    /**
     * The album write runs on the calling thread, and only the handling of the result moves to the
     * UI thread.
     */
    public final void checkAndFinishSave(SavedMedia savedMedia, LoadingDialog dialog) {
        Pair path = MediaSaveHelper.saveImageToAlbum(savedMedia.getFirstMedia());
        activity.runOnUiThread(() -> handleSaveResult(dialog, path, savedMedia));
    }

    /**
     * Used by exportRegion; its methods are called off the UI thread.
     */
    public interface ExportPathCallback {

        void onPath(String path);

        void onFailure();
    }

    /**
     * For doExport, onBitmap gets the preview first when a copy can be made, then onFile or
     * onFailure. onFailure or onFile can arrive without onBitmap.
     */
    public interface ExportListener {

        void onFailure();

        void onBitmap(Bitmap bitmap, int width, int height);

        void onFile(String filePath, int width, int height);
    }
}
