/*
 * Plays the same forwarding role as the assets adapter, but routes to
 * TestPackDownloader.onDownloadStateChanged. Each instance holds one file's target, pack and asset
 * names, slot index and task count. It also holds the batch-wide success flag, progress array and
 * latch.
 */
package app.delivery.test;

import com.prilaren.gp_delivery.test.DownloadState;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class TestProgressListener implements FileDownloader.ProgressListener {

    public final File targetFile;
    public final boolean[] successFlags;
    public final String assetName;
    public final CountDownLatch latch;
    public final float[] progresses;
    public final String packName;
    public final int index;
    public final int total;

    public TestProgressListener(String packName, File targetFile, boolean[] successFlags, String assetName, CountDownLatch latch, float[] progresses, int index, int total) {
        this.packName = packName;
        this.targetFile = targetFile;
        this.successFlags = successFlags;
        this.assetName = assetName;
        this.latch = latch;
        this.progresses = progresses;
        this.index = index;
        this.total = total;
    }

    @Override
    public final void onProgress(String key, long current, long total, DownloadState state) {
        // The parameter total is the byte size and shadows the field; this.total is the task
        // count.
        TestPackDownloader.onDownloadStateChanged(packName, this.targetFile, this.successFlags, this.assetName, this.latch, this.progresses, this.index, this.total, key, current, total, state);
    }
}
