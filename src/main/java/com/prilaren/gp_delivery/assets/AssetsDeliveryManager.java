/*
 * Downloads zipped asset packs per AssetsType and records each finished type as a true boolean in
 * the "assets_delivery" preferences, keyed by its enum name. startDownload marks a type as
 * downloading and queues downloadAssets on one worker thread, so downloads run one after another.
 * downloadAssets starts a FileDownloader for a missing type and blocks on a latch until
 * handleDownloadState, reached through onDownloadState, unzips the file, sets the flag and counts
 * down. Progress, downloading status and one listener per type sit in concurrent maps shared by
 * callers and that worker, and are cleared when each download ends.
 */
package com.prilaren.gp_delivery.assets;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.prilaren.gp_delivery.test.DownloadState;

import app.delivery.AdvanceDownloadTracker;
import app.delivery.assets.AssetsProgressListener;
import app.delivery.test.FileDownloader;
import app.delivery.test.TestPackDownloader;
import app.core.AppHelper;
import app.util.AppContextHolder;
import app.util.FileUtils;
import app.util.SharedPrefsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetsDeliveryManager {

    /**
     * isDownloaded reads only these flags, and a flag is written only after a successful unzip.
     */
    public final SharedPreferences prefs;
    /**
     * Holds fractions from 0 to 1, averaged over the parts of a download; an entry exists only
     * while its download runs.
     */
    public final ConcurrentHashMap<AssetsType, Float> progressMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<AssetsType, Boolean> downloadingMap = new ConcurrentHashMap<>();
    /**
     * At most one listener per type; addListener and each downloadAssets call with a listener
     * replace the earlier one.
     */
    public final ConcurrentHashMap<AssetsType, DownloadListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * One worker thread, so queued downloads never overlap, and a download blocked on its latch
     * holds up every later one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Evaluated when the class loads, so AppContextHolder.context must already be set; zips are
     * saved and unzipped here.
     */
    public static final String deliveryDir = AppContextHolder.context.getFilesDir().getPath() + File.separator + "assets_delivery";

    /**
     * Remote zip names; every AssetsType constant has an entry, e.g. TEXTURE gives
     * "assets_delivery/texture.zip" in getZipUrl.
     */
    public static final Map<AssetsType, String> typeFolderNames = new HashMap<AssetsType, String>() {
        {
            put(AssetsType.SEGMENT, "segment");
            put(AssetsType.MOLE_DETECT, "detect");
            put(AssetsType.TEXTURE, "texture");
            put(AssetsType.GRAIN, "grain");
            put(AssetsType.SKIN_TEXTURE, "skin_texture");
            put(AssetsType.BEAUTY_CORRECTION, "beauty_correction");
            put(AssetsType.FACE_PLUMP, "face_plump");
            put(AssetsType.MAKEUP_BRUSH, "makeup_brush");
            put(AssetsType.AI_REMOVE, "ai_remove");
        }
    };

    /**
     * Holder idiom: the instance, with its preferences and worker thread, is created on first use
     * of InstanceHolder.
     */
    public static class InstanceHolder {
        public static final AssetsDeliveryManager INSTANCE = new AssetsDeliveryManager();

        public static AssetsDeliveryManager getInstance() {
            return INSTANCE;
        }
    }

    public static AssetsDeliveryManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public AssetsType currentType;

    private AssetsDeliveryManager() {
        // Queued first, so it names the worker thread before any download runs on it.
        executor.execute(() -> Thread.currentThread().setName("AssetsDeliveryManager#downloadThread"));
        prefs = SharedPrefsManager.getInstance().getSharedPreferences("assets_delivery", Application.MODE_PRIVATE);
    }

    /**
     * A stored flag wins: a downloaded type reports false even if downloadingMap still holds true,
     * and a missing entry also means false.
     */
    public boolean isDownloading(AssetsType type) {
        if (isDownloaded(type)) {
            return false;
        }
        Boolean isDownloading = downloadingMap.get(type);
        return isDownloading != null && isDownloading;
    }

    public void removeListener(AssetsType type) {
        listenerMap.remove(type);
    }

    public interface DownloadListener {
        void onSuccess();

        void onFailure();

        void onProgress(float progress);
    }

    public void addListener(AssetsType type, DownloadListener listener) {
        listenerMap.put(type, listener);
    }

    public boolean isDownloaded(AssetsType type) {
        return prefs.getBoolean(type.name(), false);
    }

    /**
     * Does nothing while currentType is set and not yet flagged; otherwise, including when
     * currentType is null, makes sure SEGMENT is fetched.
     */
    public void ensureCurrentAssets() {
        if (currentType != null && !isDownloaded(currentType)) {
            return;
        }
        ensureSegmentAssets();
    }

    /**
     * Starts SEGMENT only when its flag is missing and logs start, finish or failure through
     * AdvanceDownloadTracker; logDownloadStarted runs right after queueing, before the download
     * begins.
     */
    public final void ensureSegmentAssets() {
        AssetsType type = AssetsType.SEGMENT;
        if (!isDownloaded(type)) {
            startDownload(type, new DownloadListener() {
                @Override
                public void onSuccess() {
                    AdvanceDownloadTracker.logDownloadFinished();
                }

                @Override
                public void onFailure() {
                    AdvanceDownloadTracker.logDownloadFailed();
                }

                @Override
                public void onProgress(float progress) {
                }
            });
            AdvanceDownloadTracker.logDownloadStarted();
        }
    }

    /**
     * A flagged type queues nothing; otherwise it is marked downloading at once, so isDownloading
     * is true even while the task waits behind another on the worker.
     */
    public void startDownload(AssetsType type, DownloadListener listener) {
        if (isDownloaded(type)) {
            downloadingMap.put(type, false);
            return;
        }
        downloadingMap.put(type, true);
        executor.execute(() -> downloadAssets(type, listener));
    }

    public String getFilePath(String fileName) {
        return deliveryDir + File.separator + fileName;
    }

    public String getZipUrl(AssetsType type) {
        String fileName = typeFolderNames.get(type);
        String path = "assets_delivery/" + fileName + ".zip";
        return AppHelper.getInstance().getFileUrl(true, path);
    }

    /**
     * Runs on the worker thread and blocks until every started part reports SUCCESS or FAIL.
     */
    private void downloadAssets(AssetsType type, DownloadListener listener) {
        progressMap.put(type, 0f);
        downloadingMap.put(type, true);
        if (listener != null) {
            listenerMap.put(type, listener);
        }
        // Holds only the requested type, or nothing if its flag was set while the task waited in
        // the queue.
        List<AssetsType> targetTypes = new ArrayList<>();
        if (!isDownloaded(type)) {
            targetTypes.add(type);
        }
        // Flag set in the meantime: report success at once and still run the SEGMENT check.
        if (targetTypes.isEmpty()) {
            DownloadListener inner = listenerMap.get(type);
            if (inner != null) {
                inner.onSuccess();
            }
            progressMap.remove(type);
            downloadingMap.remove(type);
            ensureSegmentAssets();
            return;
        }
        currentType = type;
        // One-element arrays let the progress listener, which runs outside this method, update
        // shared values; any failing part leaves success false for good.
        final boolean[] success = {true};
        final int size = targetTypes.size();
        final float[] progressArr = new float[size];
        final CountDownLatch latch = new CountDownLatch(size);
        for (int i = 0; i < size; i++) {
            final int index = i;
            AssetsType assetsType = targetTypes.get(i);
            String zipUrl = getZipUrl(assetsType);
            // The temp name uses the enum name, e.g. deliveryDir/TEXTURE_temp.zip, and the file is
            // deleted after unzipping.
            String path = deliveryDir + File.separator + assetsType.name() + "_temp.zip";
            File downloadZip = new File(path);
            FileDownloader.getInstance().download("", zipUrl, downloadZip, new AssetsProgressListener(this, downloadZip, success, assetsType, latch, progressArr, index, size));
        }
        try {
            // ING callbacks do not count down; only SUCCESS and FAIL do.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DownloadListener inner = listenerMap.get(type);
        if (success[0]) {
            if (inner != null) {
                inner.onSuccess();
            }
            // Queues SEGMENT behind this download when its flag is missing; a no-op after SEGMENT
            // itself succeeds, since its flag is already stored.
            ensureSegmentAssets();
            Log.e("jdoe", "downloadAssets: " +  type.name() +" has download");
        } else {
            if (inner != null) {
                inner.onFailure();
            }
        }
        // Removing these ends isDownloading's true result for this type.
        progressMap.remove(type);
        downloadingMap.remove(type);
        currentType = null;
    }

    /**
     * Public entry for the AssetsProgressListener built in downloadAssets, which is given the same
     * zip, flag array, latch, progress array, index and size.
     */
    public void onDownloadState(File downloadZip, boolean[] success, AssetsType assetsType, CountDownLatch latch, float[] progressArr, int index, int size, String taskId, long soFarBytes, long totalBytes, DownloadState state) {
        handleDownloadState(downloadZip, success, assetsType, latch, progressArr, index, size, taskId, soFarBytes, totalBytes, state);
    }

    private void handleDownloadState(File downloadZip, boolean[] success, AssetsType assetsType, CountDownLatch latch, float[] progressArr, int index, int size, String taskId, long soFarBytes, long totalBytes, DownloadState state) {
        // The flag is written before countDown, so downloadAssets sees the type as downloaded when
        // it wakes; the zip is deleted even when unzip fails.
        if (state == DownloadState.SUCCESS) {
            boolean downloadSuccess = FileUtils.unzip(
                    downloadZip.getPath(), downloadZip.getParent()
            );
            if (!downloadSuccess) {
                success[0] = false;
            }
            FileUtils.deleteFile(downloadZip);
            TestPackDownloader.copyResourcesToTestDir();
            if (downloadSuccess) {
                prefs.edit().putBoolean(assetsType.name(), true).apply();
            }
            latch.countDown();
        } else if (state == DownloadState.ING) {
            // Example: soFarBytes 512 of totalBytes 2048 stores 0.25; with size 1 that is the
            // reported progress, and parts at 0.5 and 1.0 would give 0.75.
            progressArr[index] = (float) ((double) soFarBytes / totalBytes);
            float total = 0f;
            for (float p : progressArr) total += p;
            float progress = total / size;
            progressMap.put(assetsType, progress);
            downloadingMap.put(assetsType, true);
            DownloadListener inner = listenerMap.get(assetsType);
            if (inner != null) {
                inner.onProgress(progress);
            }
        } else if (state == DownloadState.FAIL) {
            success[0] = false;
            latch.countDown();
        }
    }
}
