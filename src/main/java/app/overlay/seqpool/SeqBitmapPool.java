/*
 * Prefetches a looping image sequence into a small bitmap cache so that a frame can be fetched by
 * playback position. The constructor starts fillLoop on a background thread, which decodes files
 * in order until seven are cached and then refills one slot whenever getBitmap removes a bitmap.
 * getBitmap returns null until that first fill completes. Positions wrap every 2 s, split evenly
 * across seqCount frames.
 */
package app.overlay.seqpool;

import android.graphics.Bitmap;
import android.util.Log;

import com.weltetec.xt.util.BitmapUtil;

import app.util.ThreadUtils;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SeqBitmapPool {
    public String dirPath;
    public String namePrefix;
    public int seqCount;
    public long frameStepUs;
    public DecimalFormat indexFormat = new DecimalFormat("000");

    public ConcurrentHashMap<String, Bitmap> cache;
    public ConcurrentLinkedQueue<String> pendingRemoval;

    public final int maxCached = 7;
    public final long loopUs = 2 * 1000_000L;

    public boolean running;
    public int seqIndex = 0;
    public ReentrantLock mutex;
    public Condition readyCondition;
    public Condition spaceCondition;

    public boolean needsClear = true;
    public boolean filled;

    public BitmapListener listener;
    public boolean awaitingFirst;
    public Object lock = new Object();

    public SeqBitmapPool(int seqCount, String dirPath, String namePrefix) {
        this.seqCount = seqCount;
        this.dirPath = dirPath;
        this.namePrefix = namePrefix;
        // Integer step per frame: 50 frames give 40,000 µs. seqCount must be positive, or this
        // division throws.
        this.frameStepUs = loopUs / seqCount;

        cache = new ConcurrentHashMap<>(maxCached);
        pendingRemoval = new ConcurrentLinkedQueue<>();
        mutex = new ReentrantLock();
        readyCondition = mutex.newCondition();
        spaceCondition = mutex.newCondition();
        start();
    }

    private void fillLoop() {
        while (running) {
            if (needsClear) {
                cache.clear();
                needsClear = false;
            }

            final int size = cache.size();
            if (size == maxCached) {
                // When the cache is full, this polls every 5 ms until getBitmap frees a slot.
                ThreadUtils.sleep(5L);
                continue;
            }

            if (!filled) {
                while (cache.size() < maxCached) {
                    loadNext();
                    seqIndex %= seqCount;
                }
                filled = true;
            } else {
                loadNext();
            }
            seqIndex %= seqCount;
        }
        // Bitmaps still cached when the loop ends are recycled here; ones already taken belong to
        // their callers.
        if (cache.size() > 0) {
            for (final Map.Entry<String, Bitmap> entry : cache.entrySet()) {
                if (BitmapUtil.isBitmapValid(entry.getValue())) {
                    entry.getValue().recycle();
                }
            }
        }
    }

    // Maps a position to a frame index within the 2 s loop, rounding up.
    public final int toSeqIndex(long posUs) {
        // With a 40,000 µs step: 2,050,000 µs gives mod 50,000, which rounds up to 2. 80,000 µs
        // gives exactly 2. Rounding up can reach seqCount, which wraps back to 0.
        long mod = posUs % loopUs;
        int index = (int) ((mod % frameStepUs == 0) ? (mod / frameStepUs) : (mod / frameStepUs + 1));
        return index % seqCount;
    }

    public final String fileName(int index) {
        // The "000" pattern pads to three digits, so index 7 gives namePrefix_007.jpg, while 1234
        // stays four digits.
        return namePrefix + "_" + indexFormat.format(index) + ".jpg";
    }

    public Bitmap getBitmap(long positionUs) {
        if (!filled) return null;

        int index = toSeqIndex(positionUs);
        // The fill thread's next load starts at this frame, so prefetching follows playback.
        seqIndex = index;
        String fileName = fileName(index);

        Bitmap bitmap = takeBitmap(fileName);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            int retry = maxCached;
            // On a miss, this walks back through up to eight earlier frames, wrapping from 0 to
            // seqCount - 1, and can still return null.
            while (!BitmapUtil.isBitmapValid(bitmap) && retry >= 0) {
                index = (index - 1 + seqCount) % seqCount;
                fileName = fileName(index);

                bitmap = takeBitmap(fileName);
                retry--;
            }
        }
        Log.w("OverlaySeqPool", "need seq bitmap: " + fileName + ", size: " + cache.size());

        return bitmap;
    }

    public final Bitmap takeBitmap(String fileName) {
        // Removing the bitmap hands ownership to the caller and frees a slot for fillLoop.
        return cache.remove(fileName);
    }

    public final void loadNext() {
        // seqIndex advances even when decoding fails, so an unreadable file is skipped rather than
        // retried.
        final String fileName = fileName(seqIndex++);
        final Bitmap bitmap = BitmapUtil.decodeScaledBitmap(dirPath + "/" + fileName);
        if (BitmapUtil.isBitmapValid(bitmap)) {
            Log.w("OverlaySeqPool", "product seq bitmap: " + fileName);
            cache.put(fileName, bitmap);
            // Notifies the listener once, with the first bitmap cached after awaitingFirst is set;
            // that bitmap also stays in the cache.
            if (awaitingFirst) {
                awaitingFirst = false;
                if (listener != null) {
                    listener.onBitmap(bitmap);
                }
            }
        }
    }

    public void release() {
        // fillLoop sees this on its next pass and exits; here, only bitmaps whose names are queued
        // in pendingRemoval are recycled.
        running = false;

        while (!pendingRemoval.isEmpty()) {
            final String fileName = pendingRemoval.poll();
            final Bitmap bitmap = cache.remove(fileName);
            if (BitmapUtil.isBitmapValid(bitmap)) {
                bitmap.recycle();
            }
        }
    }

    // Fills the cache on a background thread until released.
    public final void start() {
        running = true;
        ThreadUtils.runBackground(() -> fillLoop());
    }

    public interface BitmapListener {
        void onBitmap(Bitmap bitmap);
    }
}
