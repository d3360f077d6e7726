/*
 * Runs skin segmentation on each RGBA frame into a reused 320x320 bitmap. It saves the bitmap at a
 * DetectCache path per frame and caches a ModelSpec with that path and size under the frame
 * number. detect does not check isFrameDone, so a repeated frame is segmented again and its entry
 * written again.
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
import app.pose.ModelSpec;

import java.util.Set;

public class HumanSegmenter implements Detector {
    public volatile boolean released = false;

    /**
     * Allocated once at 320x320 and overwritten on every frame, so each result is saved before the
     * next detect.
     */
    public Bitmap bitmap;
    public boolean ready = false;
    /** 人体皮肤分割结果（帧号 -> 模型信息） */
    public final DualMapCache<Long, ModelSpec> cache;

    public HumanSegmenter(DualMapCache<Long, ModelSpec> cache) {
        this.cache = cache;
    }

    @Override
    public void setDuration(long duration) {
        DetectHelper.skipDetection(this, duration);
    }

    @Override
    public boolean isDetectedIn(Set<Long> set) {
        // Compares counts only and records the outcome for isReady.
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

            SegmentModels.segmentSkinTyped(originalRgbaData, width, height, bitmap, PixelType.PIXEL_RGBA, false);

            String savePath = DetectCache.skinSegmentImagePath(frame);
            BitmapUtil.saveBitmap(bitmap, savePath);

            ModelSpec modelSpec = new ModelSpec();
            modelSpec.name = savePath;
            modelSpec.width = 320;
            modelSpec.height = 320;

            putResult(frame, modelSpec);
        } catch (Exception e) {
            // A failure is reported through Assertions, and nothing is cached for the frame.
            Assertions.assertTrueWithMessage(false,"人像分割异常");
        }
    }

    public final void putResult(long frame, ModelSpec result) {
        cache.putPrimary(frame, result);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Synchronized with detect, so the model and bitmap are freed only after a running
     * segmentation finishes.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;

        SegmentModels.releaseSkinModel();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
