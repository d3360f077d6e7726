/*
 * Prepares a picked image or video on a background thread, then opens the matching editor on the
 * UI thread and finishes the host activity. An image is rescaled to the size SizeCalculator picks
 * and rewritten as a cached JPEG when that size differs from the original. A video has its
 * metadata read and is rejected when too long. It is re-encoded with a 1080 short side when
 * needsDownscale finds it worth shrinking. When no feature intent is set, a body-area check on the
 * image or first frame may attach a detect intent. Outcomes go to the EditCallback, which must be
 * set before processing starts, and each UI step is skipped once the activity is finishing or
 * destroyed.
 */
package app.beauty.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.util.Size;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.util.BitmapUtil;

import app.config.DevicePerformance;
import app.billing.MediaFiles;
import app.billing.SizeCalculator;
import app.util.ExifUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.TapGuard;
import app.util.UriUtils;
import app.toast.ToastUtils;
import app.ui.toast.ToastHelper;
import app.detect.PoseBitmapUtil;
import app.dialog.ExportLoadingDialog;
import app.dialog.LoadingDialog;
import app.dialog.InteractDialog;
import app.dialog.OverlayDialog;
import app.render.pipeline.EncodingRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 编辑前预处理工具类
 * 
 * 提供图片/视频在进入编辑页前的压缩、尺寸校验、格式转换等预处理功能。
 * 
 * 使用方式：
 * 1. 创建 PreEditHelper 实例
 * 2. 设置 EditCallback 接收结果
 * 3. 调用 startImageEditIfNeeded / preprocessVideoIfNeeded
 */
public class PreEditHelper {

    // ==================== 回调接口 ====================
    
    public interface EditCallback {
        /** 准备进入编辑页 */
        void onEditStart();
        
        /** 视频压缩被取消 */
        void onCancelled();
        
        /** 视频时长超限 */
        void onDurationExceeded();
        
        /** 读取失败 */
        void onReadError();
        
        /** 压缩失败 */
        void onCompressFailed();
        
        /** 压缩流程结束（含已有压缩结果的情况） */
        void onCompressSkipped();
        
        /** 获取编辑日志 */
        EditLog getEditLog();
    }

    // ==================== 成员变量 ====================
    
    public Activity activity;
    /**
     * Called without null checks in most paths, so setEditCallback must run before any processing
     * method.
     */
    public EditCallback callback;
    /**
     * Created on first toast and reused afterwards.
     */
    public ToastHelper toast;
    /**
     * Non-null only while the loading spinner is showing; setLoading(false) drops it.
     */
    public LoadingDialog loadingDialog;
    /**
     * Non-null only while video compression progress is on screen; dismissProgress nulls it.
     */
    public ExportLoadingDialog progressDialog;

    public PreEditHelper(Activity activity) {
        this.activity = activity;
    }

    public void setEditCallback(EditCallback callback) {
        this.callback = callback;
    }

    // ==================== Activity 管理 ====================
    
    /**
     * 关闭加载框与进度框
     */
    public void hideAllDialogs() {
        // Closes both the spinner and the compression progress dialog; either may already be null.
        setLoading(false);
        dismissProgress();
    }

    public void onImagesSelected(ArrayList<ImageEditMedia> medias) {
    }

    // ==================== 主入口 ====================
    
    /**
     * 图片编辑：检查是否需要预处理
     */
    public void startImageEditIfNeeded(ImageEditMedia media) {
        // Media that has an edit intent with a non-zero destination is left untouched, and no
        // callback fires.
        if (media.editIntent == null || media.editIntent.destination == 0) {
            preprocessImage(media);
        }
    }

    /**
     * 视频编辑：检查是否需要预处理
     */
    public void preprocessVideoIfNeeded(VideoEditMedia media) {
        // Same gate as for images: only media with no intent or destination 0 is processed.
        if (media.editIntent == null || media.editIntent.destination == 0) {
            preprocessVideo(media);
        }
    }

    // ==================== 图片处理 ====================
    
    /**
     * 预处理图片（压缩+检测）
     */
    public void preprocessImage(ImageEditMedia media) {
        // The spinner is shown on the calling thread and later hidden by whichever UI step ends
        // the flow.
        setLoading(true);
        ThreadUtils.runOnBackgroundThread(() -> processImage(media));
    }

    private void processImage(ImageEditMedia media) {
        // Runs on the background thread; a false result means the image could not be sized or
        // decoded, so the user gets a read-error toast.
        if (!prepareImage(media)) {
            if (isActivityInvalid()) return;
            runOnUiThread(this::showImageReadError);
            return;
        }

        // 预检测处理
        if (media.featureIntent == null) {
            // The bitmap is decoded from prepareImage's output, because prepareImage may have
            // already pointed originalUri at the rescaled JPEG.
            Bitmap bitmap = UriUtils.isUriString(media.originalUri)
                    ? BitmapUtil.decodeUriBitmap(activity, media.buildOriginalUri())
                    : BitmapUtil.decodeFileBitmap(media.originalUri);
            // A ratio above 0.1 counts as enough body in the frame to attach a detect intent.
            float score = PoseBitmapUtil.computeBodyAreaRatio(bitmap, media.degree);
            if (score > 0.1F) {
                media.featureIntent = FeatureIntent.detectIntent("", 2, false);
            }
            classifyFaceScore(score, "p_");
        }

        // Skips the UI post if the activity closed during the background work.
        if (isActivityInvalid()) return;
        runOnUiThread(() -> openImageEditor(media));
    }

    private void showImageReadError() {
        // The spinner is hidden before the toast, and the activity stays open so the user can pick
        // again.
        setLoading(false);
        showToast(getString(R.string.image_read_err_tip));
    }

    private void openImageEditor(ImageEditMedia media) {
        // Hides the spinner before launching the editor, which may also finish this activity.
        setLoading(false);
        openImageEditorAndFinish(media);
    }

    // ==================== 视频处理 ====================
    
    /**
     * 预处理视频（检测+压缩）
     */
    public void preprocessVideo(VideoEditMedia media) {
        // All metadata reads and frame grabs run off the UI thread.
        setLoading(true);
        ThreadUtils.runOnBackgroundThread(() -> processVideo(media));
    }

    private void processVideo(VideoEditMedia media) {
        // Declared outside the try so finally can release it on every path, including the early
        // returns below.
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // A content URI string needs the context-aware data source; anything else is treated
            // as a file path.
            if (UriUtils.isUriString(media.originalUri)) {
                retriever.setDataSource(activity, Uri.parse(media.originalUri));
            } else {
                retriever.setDataSource(media.originalUri);
            }
            
            // A missing metadata key makes parseInt throw, which falls to the catch and shows a
            // read error.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int degree = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            media.width = width;
            media.height = height;
            media.editWidth = width;
            media.editHeight = height;
            media.duration = duration;

            // The first frame feeds the same body-area test used for images, using the stream's
            // rotation.
            if (media.featureIntent == null) {
                Bitmap bitmap = retriever.getFrameAtTime(0);
                float score = PoseBitmapUtil.computeBodyAreaRatio(bitmap, degree);
                if (score > 0.1F) {
                    media.featureIntent = FeatureIntent.detectIntent("", 2, false);
                }
                classifyFaceScore(score, "v_");
            }

            // Length is checked before size, so an over-long video is rejected without offering
            // compression.
            if (isDurationExceeded(duration)) {
                if (isActivityInvalid()) return;
                runOnUiThread(this::handleDurationExceeded);
                return;
            }

            // Compression runs on the UI thread because it shows a progress dialog and starts an
            // async encoder.
            if (needsDownscale(media)) {
                if (isActivityInvalid()) return;
                runOnUiThread(() -> onVideoNeedsCompression(media, width, height, degree));
                return;
            }

            // Reached only when the video is within the length limit and needs no downscale.
            if (isActivityInvalid()) return;
            runOnUiThread(() -> onVideoPreprocessed(media, degree, duration));
        } catch (Exception e) {
            // Any failure, including metadata parsing or frame extraction, ends in the read-error
            // path.
            e.printStackTrace();
            if (isActivityInvalid()) return;
            runOnUiThread(() -> showVideoReadError(media));
        } finally {
            // Release can throw IOException, so that failure is logged here instead of hiding the
            // result.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleDurationExceeded() {
        // The toast shows the tier-dependent limit from getMaxDurationText before the callback
        // fires.
        setLoading(false);
        showDurationTooLongToast();
        callback.onDurationExceeded();
    }

    private void onVideoNeedsCompression(VideoEditMedia media, int width, int height, int degree) {
        // The spinner is replaced by the compression progress dialog that compressVideo opens.
        setLoading(false);
        compressVideo(media, width, height, degree);
    }

    private void onVideoPreprocessed(VideoEditMedia media, int degree, int duration) {
        setLoading(false);
        // When the gate passes, the video goes to the editor with its rotation and length.
        // Otherwise it goes straight to the save screen with request code 100, marked private and
        // not deletable.
        if (FeatureGate.isVersionAboveThree()) {
            media.degree = degree;
            media.duration = duration;
            openVideoEditor(media);
        } else {
            media.degree = degree;
            SavedMedia savedMedia = new SavedMedia();
            savedMedia.width = media.width;
            savedMedia.height = media.height;
            savedMedia.isVideo = true;
            savedMedia.isPrivateMedia = true;
            savedMedia.enableDeleteMedia = false;
            savedMedia.medias.add(media.editUri);
            savedMedia.duration = media.duration;
            SaveParameter saveParameter = SaveParameter.from(3);
            saveParameter.canPopAd = false;
            saveParameter.canPopRate = false;
            saveParameter.showVipBanner = false;
            SaveActivity.startSaveActivity(activity, savedMedia, saveParameter, 100);
        }
    }

    private void showVideoReadError(VideoEditMedia media) {
        setLoading(false);
        // An MP4 that failed gets the read-error text; any other container gets the
        // unsupported-format text.
        showToast(getString(media.isMp4() ? R.string.video_read_err_tip : R.string.video_format_unsupported));
        callback.onReadError();
    }

    // ==================== 辅助方法 ====================
    
    public final boolean isActivityInvalid() {
        // A null activity counts as invalid, so background work never posts to a missing host.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public final void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public final void showLoading(String text) {
        // The dialog is created once and reused until dismissProgress drops it.
        if (progressDialog == null) {
            progressDialog = new ExportLoadingDialog(activity);
        }
        progressDialog.show();
    }

    public final void dismissProgress() {
        // Nulling the field makes the next showLoading build a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public final String getString(int resId) {
        return activity.getString(resId);
    }

    public final void finishActivity() {
        activity.finish();
    }

    // ==================== 图片预处理 ====================

    @SuppressLint("NewApi")
    public final boolean prepareImage(ImageEditMedia media) {
        // The same URI-or-path test picks the size reader, the rotation reader and the bitmap
        // loader below.
        boolean isUri = UriUtils.isUriString(media.originalUri);
        Size originalSize;
        if (isUri) {
            originalSize = BitmapUtil.getUriImageSize(activity, media.buildOriginalUri());
        } else if (new File(media.originalUri).exists()) {
            originalSize = BitmapUtil.getFileImageSize(media.originalUri);
        } else {
            originalSize = null;
        }

        // A path that does not exist, or an unreadable URI, fails here before any decode.
        if (originalSize == null) {
            return false;
        }

        // The rotation is read from the source, either a URI or a file path.
        int degree;
        if (isUri) {
            degree = BitmapUtil.readUriRotation(activity, media.buildOriginalUri());
        } else {
            degree = BitmapUtil.readPathRotation(media.originalUri);
        }

        // When SizeCalculator keeps the original width, the file is used as is and keeps its
        // rotation.
        Size targetSize = SizeCalculator.getScaledSize(originalSize.getWidth(), originalSize.getHeight());
        if (targetSize.getWidth() == originalSize.getWidth()) {
            media.width = originalSize.getWidth();
            media.height = originalSize.getHeight();
            media.degree = degree;
            return true;
        }

        int w = targetSize.getWidth();
        int h = targetSize.getHeight();
        // For 90 or 270 degrees the target width and height are swapped. For example, a 1080x1920
        // target becomes 1920x1080.
        if (degree % 180 != 0) {
            int temp = w;
            w = h;
            h = temp;
        }

        Bitmap outputBitmap;
        // The load is tried with the final flag true first. On OutOfMemoryError it is retried once
        // with the flag false; a second error is not caught.
        try {
            if (isUri) {
                outputBitmap = BitmapUtil.loadUriBitmap(activity, media.buildOriginalUri(), w, h, true);
            } else {
                outputBitmap = BitmapUtil.loadBitmapWithFit(media.originalUri, w, h, true);
            }
        } catch (OutOfMemoryError error) {
            Log.e("PreEditHelper", "compressImage: " + error.getMessage());
            if (isUri) {
                outputBitmap = BitmapUtil.loadUriBitmap(activity, media.buildOriginalUri(), w, h, false);
            } else {
                outputBitmap = BitmapUtil.loadBitmapWithFit(media.originalUri, w, h, false);
            }
        }

        // A failed decode leaves media unchanged and reports failure.
        if (outputBitmap == null) {
            return false;
        }

        // The bitmap is written to a fresh cache JPEG and recycled right after, so only the file
        // remains.
        String outputPath = MediaFiles.newCachedJpgPath();
        BitmapUtil.saveBitmap(outputBitmap, outputPath);
        if (!outputBitmap.isRecycled()) {
            outputBitmap.recycle();
        }

        // EXIF is copied from the original source before originalUri is overwritten below, so it
        // still names the source.
        ExifUtils.copyExif(this.activity, media.originalUri, outputPath);

        // Both URIs now point at the rescaled file, and degree 0 marks its pixels as stored
        // upright.
        media.originalUri = outputPath;
        media.editUri = outputPath;
        media.width = w;
        media.height = h;
        media.degree = 0;
        return true;
    }

    public final boolean needsDownscale(BaseEditMedia media) {
        // Media within 1920 on both sides is never downscaled.
        if (media.width <= 1920 && media.height <= 1920) {
            return false;
        } else {
            // Returns true only when the target has fewer pixels than the source. For 3840x2160,
            // the target is 1920x1080, which is smaller, so it returns true. For 2000x1000, the
            // target is 2160x1080, which has more pixels, so it returns false.
            Size targetSize = computeTargetSize(media.width, media.height, media.degree);
            long originalPixels = media.width * media.height;
            long targetPixels = targetSize.getWidth() * targetSize.getHeight();
            return targetPixels < originalPixels;
        }
    }

    public final Size computeTargetSize(int width, int height, int degree) {
        int w = width;
        int h = height;
        // Sizes are measured as displayed, so a 90 or 270 degree rotation swaps width and height
        // first.
        if (degree % 180 != 0) {
            w = height;
            h = width;
        }

        // The short side is fixed at 1080 and the long side keeps the aspect ratio. For example,
        // 1920x1080 gives 1920x1080, 1080x1920 gives 1080x1920, and 1920x1080 at 90 degrees gives
        // 1080x1920.
        float aspectRatio = w / (float) h;
        int resultW = 1080;
        int resultH = Math.round(resultW / aspectRatio);
        // Only landscape ratios above 1 take this branch; square and portrait keep width 1080.
        if (aspectRatio > 1.0F) {
            resultW = Math.round(resultW * aspectRatio);
            resultH = 1080;
        }

        return new Size(resultW, resultH);
    }

    // ==================== 视频压缩 ====================

    public final void compressVideo(VideoEditMedia media, int width, int height, int degree) {
        // Re-encodes into a cached temp file and renames it to <name>_<hash of the source
        // uri>_compress.mp4 on success. A result already cached under that name is reused without
        // encoding.
        String fileName = getFileNameWithoutExtension(media.originalUri) + "_" + Integer.toHexString(media.originalUri.hashCode());
        // The temp name differs from the result name, so a half-written file is never mistaken for
        // a finished one.
        String tempFile = fileName + "_compress.temp";
        String resultFileName = fileName + "_compress.mp4";
        // Both files live in the MP4 cache directory under the names built above.
        File tempFileObj = new File(MediaFiles.resolveCachedMp4Path(tempFile));
        File resultFile = new File(MediaFiles.resolveCachedMp4Path(resultFileName));
        // A leftover temp file from an interrupted run is removed before encoding starts.
        if (tempFileObj.exists()) {
            tempFileObj.delete();
        }

        Size exportSize = SizeCalculator.getExportSize(width, height);
        Size targetSize = computeTargetSize(width, height, degree);
        // True when SizeCalculator's export size has more pixels than the 1080-short-side target.
        // Only then does the original stay the source, with the encoded file used for editing.
        boolean needCompress = exportSize.getWidth() * exportSize.getHeight() > targetSize.getWidth() * targetSize.getHeight();

        // The edit size is set before the cache check, so both the reuse and the encode paths edit
        // at the target size.
        media.editWidth = targetSize.getWidth();
        media.editHeight = targetSize.getHeight();

        // A finished result already cached from the same source is reused without encoding again.
        if (resultFile.exists()) {
            // When no further compression is needed, the encoded file also replaces the original
            // and its size. Otherwise only the rotation is recorded.
            if (!needCompress) {
                media.width = targetSize.getWidth();
                media.height = targetSize.getHeight();
                media.originalUri = resultFile.getPath();
            } else {
                media.degree = degree;
            }
            media.editUri = resultFile.getPath();
            openVideoEditor(media);
            callback.onCompressSkipped();
        } else {
            // The flag picks which optimizing message is passed, and the progress dialog is
            // created here.
            showLoading(getString(needCompress ? R.string.optimizing_high_quality_tip : R.string.optimizing_high_quality_tip2));
            // The screen is kept on during encoding, and every end path (stop, fail or finish)
            // turns this off again.
            ScreenUtils.keepScreenOn(activity, true);
            EncodingRenderer render = new EncodingRenderer();
            // The encoder writes to the temp path at the target size, reading from either a
            // content URI or a file path.
            if (UriUtils.isUriString(media.originalUri)) {
                render.startFromUriAsync(tempFileObj.getPath(), App.appContext, media.buildOriginalUri(), targetSize.getWidth(), targetSize.getHeight());
            } else {
                render.startFromPathAsync(tempFileObj.getPath(), media.originalUri, targetSize.getWidth(), targetSize.getHeight());
            }
            // Listener callbacks are not assumed to arrive on the UI thread, so each one re-posts
            // any UI work.
            render.setListener(new EncodingRenderer.EncodeListener() {
                @Override
                public void onStop(long playedUs) {
                    Log.d("PreEditHelper", "onDrawerStop: ");
                    // On stop the dialog closes and the screen-on flag is cleared, but no callback
                    // is sent.
                    if (isActivityInvalid()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        hideProgress();
                    });
                }

                @Override
                public void onProgress(long playedUs, long totalUs, long limit, long stepStartTimeUs) {
                    if (isActivityInvalid()) {
                        return;
                    }
                    // A 200 ms tick guard limits how often progress is posted to the UI.
                    if (TapGuard.allowTick(200L)) {
                        runOnUiThread(() -> {
                            reportProgress(playedUs, totalUs);
                        });
                    }
                }

                @Override
                public void onFail() {
                    Log.d("PreEditHelper", "onDrawerInitError: ");
                    if (isActivityInvalid()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        handleFailed(needCompress, media, width, height, degree);
                    });
                }

                @Override
                public void onPrepared() {
                    Log.d("PreEditHelper", "onDrawerPrepared: ");
                    if (isActivityInvalid()) {
                        return;
                    }
                    // Once the encoder is ready, it is moved back to the beginning.
                    render.seekToStart();
                }

                @Override
                public void onFinished() {
                    if (isActivityInvalid()) {
                        return;
                    }
                    // The rename runs on the listener's thread before posting. It is what turns
                    // the temp file into the cached result that later runs reuse.
                    boolean isRename = tempFileObj.renameTo(resultFile);
                    runOnUiThread(() -> {
                        handleFinished(isRename, media, width, height, degree, needCompress, targetSize, resultFile);
                    });
                }
            });
            // showLoading has just created the dialog, so cancelling it pauses the encoder and
            // reports onCancelled.
            if (progressDialog != null) {
                progressDialog.setOnCancelListener(dialog -> {
                    onCompressFinished(render, dialog);
                });
            }
        }
    }

    private void handleFinished(boolean isRename, VideoEditMedia media, int width, int height, int degree, boolean needCompress, Size targetSize, File mp4ResultFile) {
        // Closes the progress dialog and clears the screen-on flag before reporting the result.
        dismissProgress();
        ScreenUtils.keepScreenOn(activity, false);
        // onCompressSkipped marks the end of the compression flow, so it fires here as well as on
        // cache reuse.
        callback.onCompressSkipped();
        // A failed rename is treated as a compression failure, even though encoding finished.
        if (!isRename) {
            showCompressFailedDialog(media, width, height, degree);
        } else {
            // Same media update as the cache-reuse branch, so both paths leave identical state.
            if (!needCompress) {
                media.width = targetSize.getWidth();
                media.height = targetSize.getHeight();
                media.originalUri = mp4ResultFile.getPath();
            } else {
                media.degree = degree;
            }
            media.editUri = mp4ResultFile.getPath();
            openVideoEditor(media);
        }
    }

    private void reportProgress(long playedUs, long totalUs) {
        // Converts microseconds to a percentage. For example, 3,000,000 played out of 12,000,000
        // total gives 25.
        onCompressProgress((int) (100.0F * playedUs / totalUs));
    }

    private void hideProgress() {
        dismissProgress();
        ScreenUtils.keepScreenOn(activity, false);
    }

    private void handleFailed(boolean needCompress, VideoEditMedia media, int width, int height, int degree) {
        dismissProgress();
        ScreenUtils.keepScreenOn(activity, false);
        // When no compression was needed, the failure means the encoder could not handle this
        // size, so a toast is shown. Otherwise the compression-failed dialog is shown.
        if (!needCompress) {
            ToastUtils.showText(getString(R.string.video_size_unsupported));
        } else {
            showCompressFailedDialog(media, width, height, degree);
        }
    }

    private void onCompressFinished(EncodingRenderer render, OverlayDialog dialog) {
        // The encoder is paused rather than released, and the caller learns of the cancel through
        // onCancelled.
        if (render != null) {
            render.pausePlayer();
        }
        callback.onCancelled();
    }

    public final void onCompressProgress(int progress) {
    }

    public final String getFileNameWithoutExtension(String path) {
        // The part after the last separator is taken, but a separator at index 0 is kept. For
        // example, /sdcard/a/clip.mp4 gives clip, while /clip.mp4 gives /clip.
        int index = path.lastIndexOf(File.separator);
        if (index > 0) {
            path = path.substring(index + 1);
        }

        // A leading dot is not treated as an extension, so .hidden stays .hidden.
        index = path.lastIndexOf(".");
        if (index > 0) {
            return path.substring(0, index);
        } else {
            return path;
        }
    }

    public void showToast(String text) {
        if (toast == null) {
            // The toast sits 45% of the screen height down. For example, a 2000 px screen gives an
            // offset of 900.
            int offsetY = (int) (0.45F * (float) ScreenUtils.getScreenHeight());
            toast = new ToastHelper(activity).setTextColor("#FF6B6B6B").setTextSize(16).setPadding(30, 15).setOffsetY(offsetY);
        }

        toast.show(text, 400L);
    }

    public final void openImageEditorAndFinish(ImageEditMedia media) {
        // The launch is skipped entirely if the host is already closing.
        if (!isActivityInvalid()) {
            callback.onEditStart();
            ImageEditActivity.launch(activity, media, callback.getEditLog());
            // The host stays open only when the intent's backPage is 102; otherwise it is finished
            // after launching.
            if (media.editIntent == null || media.editIntent.backPage != 102) {
                finishActivity();
            }
        }
    }

    public final void openVideoEditor(VideoEditMedia media) {
        // Unlike the image path, there is no activity-state check here, and the host is always
        // finished after launching.
        callback.onEditStart();
        Activity host = activity;
        EditCallback editCallback = callback;
        VideoEditActivity.launch(host, media, editCallback != null ? editCallback.getEditLog() : null);
        finishActivity();
    }

    public final boolean showCompressFailedDialog(VideoEditMedia media, int width, int height, int degree) {
        // The dialog shows a single confirm button, built with setButtonsActive(false).
        new InteractDialog(activity)
                .setPanelSize(ScreenUtils.dpToPx(300.0F), ScreenUtils.dpToPx(166.0F))
                .setContentColor(Color.parseColor("#928B85"))
                .setContentText(getString(R.string.video_compress_failed))
                .setButtonsActive(false)
                .setConfirmLabel(getString(R.string.video_compress_failed_ok))
                .show();

        // The callback fires right after show(), not when the user dismisses the dialog.
        callback.onCompressFailed();
        return false;
    }

    public void setLoading(boolean isShow) {
        // The dialog is created lazily on show; hiding dismisses it and drops it, so each show
        // uses a new instance.
        if (isShow && loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }

        if (isShow) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showDurationTooLongToast() {
        // The limit text is inserted into the resource's format string.
        String max = getMaxDurationText();
        showToast(String.format(getString(R.string.duration_beyond_format), max));
    }

    public final String getMaxDurationText() {
        // These texts match isDurationExceeded's limits: 1,800,000 ms is 30 minutes and 300,000 ms
        // is 5 minutes.
        if (DevicePerformance.isTierThree()) {
            return "30";
        }
        return "5";
    }

    public final void classifyFaceScore(float score, String tag) {
        if (!(score <= 1.0F) && !(score <= 10.0F) && !(score <= 20.0F) && !(score <= 30.0F) && !(score <= 50.0F)) {
            int order = score < 70.0F ? -1 : score == 70.0F ? 0 : 1;
        }
    }

    public boolean isDurationExceeded(long durationMs) {
        long max = DevicePerformance.isTierThree() ? 1800000L : 300000L;
        // A video counts as too long only when it is at least 100 ms over the limit. For example,
        // with the 300,000 ms limit, 300,099 passes and 300,100 is rejected.
        return durationMs - max >= 100L;
    }
}
