/*
 * Adapts one file's download callbacks to AssetsDeliveryManager. Each instance captures that
 * file's target, its slot index and the task count. It also holds the success flags, progress
 * array and latch shared by every file of one batch. Every progress call is forwarded to
 * manager.onDownloadState together with that context.
 */
package app.delivery.assets;

import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;
import com.prilaren.gp_delivery.test.DownloadState;

import app.delivery.test.FileDownloader;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class AssetsProgressListener implements FileDownloader.ProgressListener {
    public final AssetsDeliveryManager manager;
    public final File targetFile;
    public final boolean[] successFlags;
    public final AssetsType assetsType;
    public final CountDownLatch latch;
    public final float[] progresses;
    public final int index;
    public final int total;

    public AssetsProgressListener(AssetsDeliveryManager manager, File targetFile, boolean[] successFlags, AssetsType assetsType, CountDownLatch latch, float[] progresses, int index, int total) {
        this.manager = manager;
        this.targetFile = targetFile;
        this.successFlags = successFlags;
        this.assetsType = assetsType;
        this.latch = latch;
        this.progresses = progresses;
        this.index = index;
        this.total = total;
    }

    @Override
    public final void onProgress(String key, long current, long total, DownloadState state) {
        // The bare total here is the byte size from the downloader, while this.total is the task
        // count; both are passed on.
        this.manager.onDownloadState(this.targetFile, this.successFlags, this.assetsType, this.latch, this.progresses, this.index, this.total, key, current, total, state);
    }
}
