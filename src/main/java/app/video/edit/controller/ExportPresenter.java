/*
 * Drives a video export from the editor in stages. It checks free storage, waits for playback to
 * stop and for face detection to settle, then encodes through a VideoExportDrawer and saves the
 * result to the album. The detection wait and the encoding share one progress dialog, weighted by
 * progressWeight. The cancelled flag stops the detection poll and the decoder-reopen path.
 * Compressed media is reopened from its original URI before encoding and from its edit URI when
 * the preview is restored. The done, stop, failure and decoder-cancel paths all end in
 * startExportSetup, which returns the engine to preview at the starting position.
 */
package app.video.edit.controller;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;

import app.billing.MediaFiles;
import app.billing.EventReporter;
import app.billing.MediaSaveHelper;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.DeviceInfo;
import app.util.UriUtils;
import app.video.detect.VideoDataCache;
import app.dialog.NoticeDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dialog.ExportProgressDialog;
import app.render.pipeline.VideoExportDrawer;
import app.render.pipeline.ExportCallback;
import app.util.FileUtils;

public class ExportPresenter extends BasePresenter {

    /**
     * Created by the first updateProgress(true). hideProgress dismisses and drops it, so each
     * export builds a new one.
     */
    public ExportProgressDialog progressDialog;
    /**
     * The blocking dialog shown after a cancel once encoding has produced progress. It is separate
     * from the local dialog onExportReady creates for the album save.
     */
    public LoadingDialog loadingDialog;
    public VideoExportDrawer exporter;
    /**
     * Read by the background detection loop as well as on the main thread. startExport resets it
     * to false.
     */
    public boolean cancelled;
    /**
     * Set by the first encode progress tick. cancelExport uses it to decide whether to show the
     * loading dialog.
     */
    public boolean exportStarted;
    public boolean decoderReady;
    public boolean exportReady;
    public boolean detectorReady;
    /**
     * Fraction, from 0 to 1, of the detection pass completed. finishExport sets it to 1.
     */
    public float progressBase;
    /**
     * Share of the bar given to the detection pass. It stays 0 when faces are already detected, so
     * encoding then fills the whole bar.
     */
    public float progressWeight;
    /**
     * Whole video duration in microseconds. updateProgress divides by it.
     */
    public long totalUs;
    /**
     * Last encoded presentation time, taken from the progress pts.
     */
    public long doneUs;
    /**
     * Decoder position when export began. applyExportSize seeks the preview back to it.
     */
    public long startUs;
    public boolean progressAvailable;
    /**
     * Set when compressed media is reopened from its original URI. exportOriginal acts only while
     * it is true.
     */
    public boolean useOriginal;

    public ExportPresenter(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onDestroy() {
        // Detaching the callback leaves later exporter events with no listener in this presenter.
        if (exporter != null) {
            exporter.pause();
            exporter.setCallback(null);
            exporter = null;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Setting cancelled stops pollDetector, finishExport and onDecoderResult. The blocking loading
     * dialog appears only once encode progress has arrived; scheduleExportDone hides it. Always
     * returns true.
     */
    private boolean cancelExport() {
        cancelled = true;
        if (exporter != null) {
            exporter.pause();
            if (exportStarted) {
                showLoading(true);
            }
        }
        return true;
    }

    /** Export starts when the editor's save goes ahead. */
    public void start() {
        onExportStart();
    }

    public void onExportStart() {
        // Without an attached engine there is nothing to export.
        if (service == null) {
            return;
        }
        // Playback pauses first. Export goes on only if checkFreeSpace reports TRUE, because
        // setDecoderResult ignores FALSE.
        activity.pausePlayback();
        checkFreeSpace(result -> setDecoderResult(result));
    }

    /**
     * Waits for the decoder to stop playing. The first check comes 500 ms after setDecoderResult,
     * then every 300 ms. retryCount values 0 to 10 allow 11 checks, about 3.5 s in all, after
     * which it returns without exporting.
     */
    private void pollExport(int retryCount) {
        if (service == null || isActivityGone() || retryCount > 10) {
            return;
        }
        if (!service.isDecoderPlaying()) {
            startExport();
        } else {
            scheduleDecoderPoll(300, retryCount + 1);
        }
    }

    public final void scheduleDecoderPoll(long delay, int nextCount) {
        ThreadUtils.runOnMainThreadDelayed(() -> pollExport(nextCount), delay);
    }

    public final void startExport() {
        // progressBase and progressWeight start at 0, so until checkDetector sets a weight the bar
        // follows encoding alone.
        progressBase = 0.0f;
        progressWeight = 0.0f;
        exportReady = true;
        detectorReady = true;
        progressAvailable = true;
        doneUs = 0;
        totalUs = service.getDurationUs();
        startUs = service.getDecoderPositionUs();
        exportStarted = false;
        cancelled = false;
        // show=true creates the dialog and shows it at 0%.
        updateProgress(true);
        checkDetector();
    }

    public final void checkDetector() {
        long totalDuration = totalUs;
        long timestamp = VideoDataCache.getInstance().lastTimestamp;
        if (VideoDataCache.getInstance().faceReady) {
            startExportIfReady();
        } else {
            // Example: totalUs 10,000,000 and a last detected timestamp of 4,000,000 give
            // (6,000,000 × 0.5) / 10,000,000 = 0.3. The detection wait then fills at most 30% of
            // the bar.
            progressWeight = (float) ((totalDuration - timestamp) * 0.5 / totalDuration);
            Log.d("EditExportModule", "checkDetector: " + progressWeight);
            // pollDetector sleeps between polls, so it runs off the main thread and posts its UI
            // updates back.
            ThreadUtils.runInBackground(() -> pollDetector(totalDuration, timestamp));
        }
    }

    /**
     * Runs on a background thread, polling every 100 ms. It ends on faceReady, on cancel, or
     * after about 1.6 s without a new timestamp.
     */
    private void pollDetector(long totalDuration, long startTimestamp) {
        long lastTimestamp = VideoDataCache.getInstance().lastTimestamp;
        int retryCount = 0;
        // Gives up after 16 polls without a new detected frame
        while (!VideoDataCache.getInstance().faceReady && !cancelled) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long currentTimestamp = VideoDataCache.getInstance().lastTimestamp;
            Log.d("EditExportModule", "checkDetector: " + currentTimestamp + " ddd:" + totalDuration);
            if (lastTimestamp == currentTimestamp) {
                retryCount++;
                if (retryCount > 15) {
                    break;
                }
            } else {
                // Fraction of the span from the starting timestamp to the end that has now been
                // detected. For example, start 4 s, current 7 s and total 10 s give 3 / 6 = 0.5.
                float progress = (float) ((currentTimestamp - startTimestamp) * 1.0 / (totalDuration - startTimestamp));
                activity.runOnUiThread(() -> setProgress(progress));
                lastTimestamp = currentTimestamp;
                retryCount = 0;
            }
        }
        // A cancel returns here without scheduling finishExport.
        if (cancelled) {
            return;
        }
        // Also reached after 16 stalled polls, so export goes ahead even when faceReady never
        // became true.
        ThreadUtils.runOnMainThreadDelayed(() -> finishExport(), 100L);
    }

    private void setProgress(float progress) {
        progressBase = progress;
        updateProgress(false);
    }

    private void finishExport() {
        if (cancelled) {
            return;
        }
        // Marks the detection share complete before encoding begins.
        progressBase = 1.0f;
        updateProgress(false);
        startExportIfReady();
    }

    public final void startExportIfReady() {
        if (isActivityGone()) {
            return;
        }
        chooseExportPath();
    }

    public final void chooseExportPath() {
        // Compressed media needs its original opened in the engine first. Encoding then starts
        // from onDecoderResult once that open succeeds.
        if (activity.editMedia.isCompressed() && service != null) {
            useOriginal = true;
            ExportCallback callback = success -> onDecoderDone(success);
            exportToUri(activity.editMedia.originalUri, callback);
        } else {
            startExportTask();
        }
    }

    private void onDecoderDone(boolean success) {
        if (isActivityGone()) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> onDecoderResult(success));
    }

    /**
     * On cancel or failure, restores the preview and progress UI; only a failure shows the error
     * toast.
     */
    private void onDecoderResult(boolean success) {
        if (cancelled) {
            startExportSetup();
            hideProgress();
            ScreenUtils.keepScreenOn(activity, false);
            decoderReady = false;
            return;
        }
        // Only a successful open with no cancel reaches the encoder. A failure restores the
        // preview and shows the decoder error tip.
        if (success) {
            startExportTask();
        } else {
            startExportSetup();
            hideProgress();
            ToastUtils.showText(getString(R.string.export_decoder_error_tip));
        }
    }

    /**
     * Strings that UriUtils reports as URIs are parsed and opened through the app context; any
     * other string is opened as a file path. Both opens are queued and report through callback.
     */
    public final void exportToUri(String uri, ExportCallback callback) {
        if (UriUtils.isUriString(uri)) {
            service.queueOpenUriAsync(App.appContext, Uri.parse(uri), callback);
        } else {
            service.queueOpenPathAsync(uri, callback);
        }
    }

    /**
     * After an export from the original, reopens the edit URI so the preview shows the edited
     * media again. A failed open only shows a toast.
     */
    public final void exportOriginal() {
        if (!useOriginal) {
            return;
        }
        ExportCallback callback = success -> onDecoderError(success);
        exportToUri(activity.editMedia.editUri, callback);
    }

    private void onDecoderError(boolean success) {
        if (isActivityGone()) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> {
            if (!success) {
                ToastUtils.showText("decoder error");
            }
        });
    }

    /**
     * A FALSE result from the storage dialog leaves playback paused and starts no export.
     */
    private void setDecoderResult(Boolean result) {
        if (result) {
            decoderReady = true;
            ScreenUtils.keepScreenOn(activity, true);
            // waiting for export
            scheduleDecoderPoll(500, 0);
        }
    }

    /**
     * Blends both phases into one percentage: base × weight + doneUs / totalUs × (1 − weight).
     * Example: weight 0.3, base 1.0 and 5 s of 10 s encoded give 0.3 + 0.5 × 0.7 = 0.65, shown as
     * 65.
     */
    public final void updateProgress(boolean show) {
        double progress = progressBase * progressWeight + doneUs * 1.0 / totalUs * (1 - progressWeight);
        int showProgress = (int) (progress * 100.0);
        // Only a call with show=true creates the dialog. Ticks with show=false after hideProgress
        // update nothing.
        if (progressDialog == null && show) {
            progressDialog = new ExportProgressDialog(activity);
            progressDialog.setListener(() -> cancelExport());
        }
        if (show && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        if (progressDialog != null) {
            progressDialog.setProgress(showProgress);
        }
    }

    @SuppressLint("NewApi")
    public final void startExportTask() {
        if (service == null || isActivityGone()) {
            return;
        }
        // The preview renderer is stopped and switched to export mode before the encoder is built.
        service.stop();
        service.setExporting(true);
        if (activity.editMedia.isCompressed()) {
            service.setUseOriginal(true);
        }

        // The encode goes to a new cached MP4. savedMedia gathers what the save step and the
        // result screen need; its width and height are filled in onPrepared.
        String exportPath = MediaFiles.newCachedMp4Path();
        SavedMedia savedMedia = new SavedMedia();
        savedMedia.originalMedia = activity.editMedia.editUri;
        savedMedia.addMedia(exportPath);
        savedMedia.isVideo = true;
        savedMedia.duration = service.getDurationUs();
        Size exportSize = activity.getExportSize();

        exporter = new VideoExportDrawer(service);
        // Each listener method that touches the UI posts its work to the main thread, some after a
        // 400 or 500 ms delay. The handlers that change export state check isActivityGone first.
        exporter.setCallback(new VideoExportDrawer.ExportListener() {

            // Runs 500 ms after onFrame. An empty or missing output file counts as failure:
            // checkStorage shows the toast, and the preview is restored without saving.
            private void onExportReady(SavedMedia media) {
                if (isActivityGone()) {
                    return;
                }
                hideProgress();
                ScreenUtils.keepScreenOn(activity, false);
                if (!checkStorage(media)) {
                    startExportSetup();
                    releaseDrawer();
                    decoderReady = false;
                    return;
                }
                activity.onSaveFinished();
                startExportSetup();
                releaseDrawer();
                decoderReady = false;

                SaveParameter parames = SaveParameter.from(2);
                parames.canPopRate = !activity.useModel;
                EditIntent editIntent = activity.editMedia.editIntent;
                if (editIntent != null && editIntent.fromType == 8) {
                    parames.fromType = 3;
                }
                // This local dialog, not the loadingDialog field, covers the album save, so
                // scheduleExportDone never touches it. onSaveResult dismisses it.
                LoadingDialog loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();
                ThreadUtils.runInBackground(() -> saveExport(media, parames, loadingDialog));
            }

            @Override
            public void onStop(long durationUs) {
                ThreadUtils.runOnMainThreadDelayed(() -> onExportIdle(), 400L);
            }

            @Override
            public void onFrame() {
                ThreadUtils.runOnMainThreadDelayed(() -> onExportReady(savedMedia), 500L);
            }

            @Override
            public void onProgress(long pts, long duration, long doneUs, long totalUs) {
                // Ticks refused by TapGuard.allowTick(200L) are dropped. The pts argument, not
                // doneUs, becomes the encoded position.
                if (!TapGuard.allowTick(200L)) {
                    return;
                }
                ThreadUtils.runOnMainThread(() -> onExportProgress(pts));
            }

            @Override
            public void onFail() {
                ThreadUtils.runOnMainThreadDelayed(() -> onExportAbort(), 400L);
            }

            @Override
            public void onFrameOut() {
                ThreadUtils.runOnMainThread(() -> showEncoderUnsupported());
            }

            @Override
            public void onCleanup() {
            }

            @Override
            public void onPrepared() {
                // Encoding starts only if this exporter is still current and the engine reports GL
                // ready.
                if (exporter == null || service == null || !service.isGlReady()) {
                    return;
                }
                // The encoded size is known only after prepare, so it is copied into savedMedia
                // here, before start.
                savedMedia.width = exporter.getEncodeWidth();
                savedMedia.height = exporter.getEncodeHeight();
                exporter.start();
            }

            // Runs 400 ms after onStop. It undoes export mode with no save and no toast.
            private void onExportIdle() {
                if (isActivityGone()) {
                    return;
                }
                stopRenderer();
                startExportSetup();
                hideProgress();
                ScreenUtils.keepScreenOn(activity, false);
                releaseDrawer();
                decoderReady = false;
            }

            private void onExportProgress(long pts) {
                if (isActivityGone()) {
                    return;
                }
                // Records that encoding has produced output, so a later cancel shows the loading
                // dialog.
                exportStarted = true;
                doneUs = pts;
                updateProgress(false);
            }

            // Same teardown as onExportIdle, plus the export-failed toast.
            private void onExportAbort() {
                if (isActivityGone()) {
                    return;
                }
                stopRenderer();
                startExportSetup();
                hideProgress();
                ScreenUtils.keepScreenOn(activity, false);
                showExportFailed();
                releaseDrawer();
                decoderReady = false;
            }

            private void showEncoderUnsupported() {
                ToastUtils.showMessage(getString(R.string.video_exp_notsupport_toast));
            }

            private void saveExport(SavedMedia mediaData, SaveParameter para, LoadingDialog loadingDialog) {
                saveMediaAsync(mediaData, para, loadingDialog);
            }

            public final void stopRenderer() {
                if (service != null) {
                    service.stop();
                }
            }

            // Clears the outer exporter field, so a later onDestroy has no exporter to pause.
            public final void releaseDrawer() {
                if (exporter != null) {
                    exporter.setCallback(null);
                    exporter = null;
                }
            }

        });
        // Encoding itself starts from onPrepared, not here.
        exporter.prepare(App.appContext, exportPath, exportSize.getWidth(), exportSize.getHeight());
    }

    /**
     * Measures the preview container on the calling thread, then applies that size on the engine's
     * thread through postToThread.
     */
    public final void startExportSetup() {
        if (service == null || isActivityGone()) {
            return;
        }
        Size size = new Size(activity.previewContainer.getWidth(), activity.previewContainer.getHeight());
        exportOriginal();
        service.postToThread(() -> applyExportSize(size));
    }

    private void applyExportSize(Size size) {
        if (service == null || isActivityGone()) {
            return;
        }
        if (activity.editMedia.isCompressed()) {
            service.setUseOriginal(false);
        }
        service.setExporting(false);
        service.setRenderListener(activity.renderListener);
        service.restoreRender();
        service.restoreFrame();
        service.setSurfaceSize(size.getWidth(), size.getHeight());

        if (DeviceInfo.isOhos()) {
            service.setOutputSurface(null);
        }

        // Returns the preview to where the playhead was when export began. scheduleExportDone then
        // hides any cancel loading dialog.
        service.seekTo(startUs, false);
        scheduleExportDone();
    }

    public final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A missing or empty output file counts as failure. The toast is shown here, so callers only
     * restore state.
     */
    public final boolean checkStorage(SavedMedia savedMedia) {
        if (FileUtils.getFileSize(activity, savedMedia.getFirstMedia()) > 0L) {
            return true;
        } else {
            showExportFailed();
            return false;
        }
    }

    public final void showExportFailed() {
        ToastUtils.showText(getString(R.string.export_failed));
    }

    /**
     * Returns at once when no cancel dialog exists. Otherwise the dialog is hidden 100 ms later on
     * the main thread.
     */
    public final void scheduleExportDone() {
        if (loadingDialog == null) {
            return;
        }
        ThreadUtils.runOnMainThreadDelayed(() -> hideLoading(), 100L);
    }

    private void hideLoading() {
        if (isActivityGone()) {
            return;
        }
        showLoading(false);
    }

    /**
     * show=true reuses an existing dialog or makes one that does not dismiss itself. show=false
     * dismisses the dialog and drops it.
     */
    public final void showLoading(boolean show) {
        if (loadingDialog == null && show) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setAutoDismiss(false);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Calls back with TRUE at once when the edit file's size is below the free storage. Otherwise
     * it asks the user, and the two dialog buttons answer FALSE and TRUE.
     */
    public final void checkFreeSpace(Consumer<Boolean> callback) {
        long fileSize = FileUtils.getFileSize(activity, activity.editMedia.editUri);
        if (fileSize < DeviceInfo.getAvailableStorage()) {
            callback.accept(Boolean.TRUE);
            return;
        }
        // The figure in the tip is rounded to one decimal place and suffixed with M.
        float sizeMb = Math.round(fileSize / 8f / 1024f / 1024f * 10f) / 10f;
        String clearTip = String.format(getString(R.string.storage_low_tip), sizeMb + "M");
        InteractDialog dialog = new InteractDialog(activity);
        dialog.setActiveLabel(getString(R.string.storage_low_inactive))
                .setInactiveLabel(getString(R.string.storage_low_active))
                .setContentText(clearTip)
                .setTitleLabel(getString(R.string.storage_low_title))
                .setClickListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onInactive() {
                        callback.accept(Boolean.FALSE);
                    }

                    @Override
                    public void onActive() {
                        callback.accept(Boolean.TRUE);
                    }
                })
                .showDialog();
    }

    private void saveMedia(SavedMedia savedMedia, SaveParameter parameter, LoadingDialog loadingDialog) {
        saveMediaAsync(savedMedia, parameter, loadingDialog);
    }

    /**
     * Blocks on the album save, so callers run it on background threads. The result is handled on
     * the UI thread.
     */
    public final void saveMediaAsync(SavedMedia savedMedia, SaveParameter parameter, LoadingDialog loadingDialog) {
        Pair<String, Boolean> pair = MediaSaveHelper.saveVideoToAlbum(savedMedia, parameter);
        activity.runOnUiThread(() -> onSaveResult(loadingDialog, pair, savedMedia, parameter));
    }

    private void onSaveResult(LoadingDialog loadingDialog, Pair<String, Boolean> pair, SavedMedia savedMedia, SaveParameter parameter) {
        loadingDialog.dismiss();
        String filePath = pair.first;
        // A null path means the save failed. pair.second chooses the storage-shortage message and
        // event over the general ones.
        if (filePath == null) {
            NoticeDialog noticeDialog = new NoticeDialog(activity);
            noticeDialog.setShowCancel(true);
            if (pair.second) {
                noticeDialog.setMessage(getString(R.string.save_storage_not_enough_tip));
                EventReporter.reportSaveStorageFail();
            } else {
                noticeDialog.setMessage(getString(R.string.save_failed));
                EventReporter.reportSaveFail();
            }
            noticeDialog.setTitle(getString(R.string.text_failed_to_save));
            // Retrying reruns the save with the same media and parameters.
            noticeDialog.setListener(() -> retrySave(savedMedia, parameter, pair));
            noticeDialog.show();
        } else {
            openSaved(savedMedia, parameter, filePath);
        }
    }

    private void retrySave(SavedMedia savedMedia, SaveParameter parameter, Pair<String, Boolean> pair) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        ThreadUtils.runInBackground(() -> saveMedia(savedMedia, parameter, loadingDialog));
        // The retry event matches the failure kind of the first attempt, because it reuses that
        // attempt's pair.
        if (pair.second) {
            EventReporter.reportSaveStorageRetry();
        } else {
            EventReporter.reportSaveRetry();
        }
    }

    public final void openSaved(SavedMedia savedMedia, SaveParameter parameter, String filePath) {
        EditSaveActivity.launch(activity, savedMedia, parameter, filePath);
        checkMediaSize(savedMedia);
    }

    public void checkMediaSize(SavedMedia savedMedia) {
        if (savedMedia == null) {
            return;
        }
        if (DeviceInfo.getTotalRamGb() >= 6) {
        }
        if (service != null) {
            Size size = service.getVideoSize();
            int baseScale = Math.min(size.getWidth(), size.getHeight());
            long exportScale = Math.min(savedMedia.width, savedMedia.height);
            if (baseScale > 1440 ? exportScale <= 1440 && exportScale <= 1080 : baseScale > 1080 && exportScale <= 1080) {
                int scaleCompare = Long.compare(exportScale, 720L);
            }
        }
        long duration = savedMedia.duration;
        if (duration <= 300 * 1000000L && duration <= 60 * 1000000L) {
            int durationCompare = Long.compare(duration, 30 * 1000000L);
        }
    }

}
