/*
 * Runs body segmentation on each RGBA frame into a reused 320x320 bitmap and extracts 150 contour
 * points from it. It saves the bitmap at a DetectCache path per frame. It then caches a TrackInfo
 * holding the path, size, four box values scaled by 320 and the contour array. detect does not
 * skip frames already cached.
 */
package app.face.detect2;

import android.graphics.Bitmap;

import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.jni.PixelType;

import app.util.Assertions;
import app.util.SegmentModels;
import app.detect.cache.DetectCache;
import app.video.detect.source.DetectHelper;
import app.video.detect.source.Detector;
import app.video.detect.source.DualMapCache;
import app.pose.TrackInfo;

import java.util.Set;

public class PortraitSegmenter implements Detector {
    public volatile boolean released = false;

    /**
     * Allocated once at 320x320 and overwritten per frame, so it is saved before the next detect
     * call.
     */
    public Bitmap bitmap;
    public boolean ready = false;
    /** 人像分割结果（帧号 -> 模型信息） */
    public final DualMapCache<Long, TrackInfo> cache;

    public PortraitSegmenter(DualMapCache<Long, TrackInfo> cache) {
        this.cache = cache;
    }

    @Override
    public void setDuration(long duration) {
        DetectHelper.skipDetection(this, duration);
    }

    @Override
    public boolean isDetectedIn(Set<Long> set) {
        ready = cache.size() >= set.size();
        return ready;
    }

    @Override
    public boolean isFrameDone(long frame) {
        return cache.contains(frame);
    }

    @Override
    public synchronized void detect(byte[] originalRgbaData, int width, int height, long frame) {
        if (released) {
            return;
        }

        try {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            }

            // Four integers written by segmentBody, in the 320-pixel space of the bitmap.
            int[] contains = new int[4];
            SegmentModels.segmentBody(originalRgbaData, width, height, bitmap, contains, PixelType.PIXEL_RGBA, false);

            // Room for 150 x,y pairs read from the segmented bitmap.
            float[] contours = new float[150 * 2];
            SegmentModels.getFaceContours(bitmap, bitmap.getWidth(), bitmap.getHeight(), contours);

            String savePath = DetectCache.humanSegmentImagePath(frame);
            BitmapUtil.saveBitmap(bitmap, savePath);

            TrackInfo bodyModelInfo = new TrackInfo();
            bodyModelInfo.name = savePath;
            bodyModelInfo.width = 320;
            bodyModelInfo.height = 320;
            // Each value is divided by 320 to become a fraction of the mask. For example, [64, 32,
            // 256, 288] becomes [0.2, 0.1, 0.8, 0.9].
            bodyModelInfo.points = new float[] {
                    contains[0] / 320f, contains[1] / 320f, contains[2] / 320f, contains[3] / 320f
            };
            // The scores field carries the contour coordinates, not confidence values.
            bodyModelInfo.scores = contours;
            putResult(frame, bodyModelInfo);
        } catch (Exception e) {
            // A failure is reported through Assertions, and no TrackInfo is cached for the frame.
            Assertions.assertTrueWithMessage(false,"人像分割异常");
        }
    }

    public final void putResult(long frame, TrackInfo result) {
        cache.putPrimary(frame, result);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shares the lock with detect, so the body model and bitmap are released only after a running
     * segmentation completes.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;

        SegmentModels.releaseBodyModel();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
