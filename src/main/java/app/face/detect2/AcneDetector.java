/*
 * Crops each detected face out of an RGBA video frame, runs an edge segmentation model on a
 * 320×320 copy, strengthens the edges with OpenCV morphology and saves one image file per face.
 * detect asks the injected FaceFinder for faces, builds a FrameResult whose boxes hold the saved
 * file paths, and stores it in the shared cache under the frame index derived from the timestamp.
 * Listener callbacks are posted to the main thread. detect and releaseModels share the instance
 * lock, so a release waits for a frame that is still being processed.
 */
package app.face.detect2;

import android.graphics.Bitmap;
import android.util.Log;

import com.weltetec.xt.util.BitmapUtil;

import app.detect.cache.DetectCache;
import app.detect.cache.DetectUtils;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.ObjectBox;
import app.util.Assertions;
import app.util.SegmentModels;
import app.util.ThreadUtils;
import app.video.detect.VideoDataCache;
import app.video.detect.source.DetectHelper;
import app.video.detect.source.Detector;
import app.video.detect.source.DualMapCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AcneDetector implements Detector {
    public final DualMapCache<Long, FrameResult> cache;
    public FaceFinder detector;
    public DetectListener listener;
    /**
     * Set only by isDetectedIn: true after every checked frame was cached, false as soon as one
     * was missing.
     */
    public boolean allCached = false;
    /**
     * Volatile so a release from another thread is seen by the next detect call, which then
     * returns without touching the models.
     */
    public volatile boolean released = false;

    public interface DetectListener {
        void onFrame(long time);

        void onFinish();
    }

    public interface FaceFinder {
        FaceResult detect(byte[] data, int width, int height, long time);
    }

    public AcneDetector(DualMapCache<Long, FrameResult> cache) {
        this.cache = cache;
    }

    private void notifyFrame(long time) {
        listener.onFrame(time);
    }

    private void notifyFinish() {
        listener.onFinish();
    }

    @Override
    public boolean isDetectedIn(Set<Long> times) {
        // Stops at the first frame not yet cached; an empty set counts as complete and still posts
        // onFinish.
        for (long time : times) {
            if (!isFrameDone(time)) {
                allCached = false;
                return false;
            }
        }
        allCached = true;
        if (listener != null) {
            ThreadUtils.runOnMainThread(this::notifyFinish);
        }
        return true;
    }

    @Override
    public synchronized void detect(byte[] data, int width, int height, long time) {
        if (released) {
            return;
        }
        try {
            FaceResult result = detector.detect(data, width, height, time);
            // A null result stores nothing, so isFrameDone stays false for this frame and it can
            // be detected again later.
            if (result == null) {
                Log.d("AcneDetector", "detect: 未缓存人脸数据");
                return;
            }

            // detect
            int count = Math.min(result.faceCount, 5);
            if (count <= 0) {
                // result not null but no face detected
                saveResult(time, FrameResult.empty());
                return;
            }
            FrameResult frameResult = new FrameResult();
            frameResult.timestamp = time;
            frameResult.count = count;
            ObjectBox[] boxes = new ObjectBox[count];
            // The pixels are copied into a direct buffer sized for 4 bytes per pixel, which the
            // Mat wraps as 8-bit RGBA; data longer than width*height*4 overflows the buffer and
            // ends in the catch below.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4)
                    .order(ByteOrder.nativeOrder())
                    .put(data);
            Mat fullMat = new Mat(height, width, CvType.CV_8UC4, byteBuffer);
            float[] landmarks = new float[212];
            float[] bounds = new float[4];
            final int imageSize = 320;
            // Both 320×320 bitmaps are reused for every face and recycled once after the loop.
            Bitmap srcBmp = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            Bitmap outBmp = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < count; i++) {
                result.getFace(i, landmarks, bounds);
                // The bounds read after DetectUtils.expandBox are used for both the crop and the
                // stored rect, as fractions of the frame size.
                DetectUtils.expandBox(bounds);
                float x1 = bounds[0];
                float y1 = bounds[1];
                float x2 = bounds[2];
                float y2 = bounds[3];
                // Fractions become pixel rows and columns: e.g. x1 0.25 and x2 0.75 on a 640-wide
                // frame crop columns 160 to 480.
                Mat faceMat = fullMat.submat((int) (y1 * height), (int) (y2 * height), (int) (x1 * width), (int) (x2 * width));
                Imgproc.resize(faceMat, faceMat, new Size(imageSize, imageSize));
                Utils.matToBitmap(faceMat, srcBmp);
                SegmentModels.segmentEdge(srcBmp, outBmp);
                System.currentTimeMillis();
                // enhanceEdges rewrites outBmp in place, so the saved file holds the enhanced
                // edges rather than the raw model output.
                enhanceEdges(outBmp);
                String path = DetectCache.acneImagePath(time, i);
                BitmapUtil.saveBitmap(outBmp, path);
                ObjectBox box = new ObjectBox();
                box.label = path;
                box.width = imageSize;
                box.height = imageSize;
                // Stored as left, top, width, height: bounds 0.2, 0.1, 0.6, 0.7 give 0.2, 0.1,
                // 0.4, 0.6.
                box.rect = new float[]{x1, y1, x2 - x1, y2 - y1};
                boxes[i] = box;
            }
            srcBmp.recycle();
            outBmp.recycle();
            frameResult.boxes = boxes;
            frameResult.faceResult = result;
            saveResult(time, frameResult);
        } catch (Throwable throwable) {
            Assertions.logThrowable(throwable);
        }
    }

    @Override
    public boolean isFrameDone(long time) {
        long index = VideoDataCache.microsToIndex(time);
        return cache.contains(index);
    }

    public final void saveResult(long time, FrameResult value) {
        long index = VideoDataCache.microsToIndex(time);
        cache.putPrimary(index, value);
        if (listener != null) {
            // onFrame receives the original microsecond time, not the converted index.
            ThreadUtils.runOnMainThread(() -> notifyFrame(time));
        }
    }

    public boolean isAllCached() {
        return this.allCached;
    }

    public final void enhanceEdges(Bitmap srcBitmap) {
        Mat src = new Mat();
        Mat erodeMat = new Mat();
        Mat dilateMat = new Mat();
        // 将bitmap转化为mat
        Utils.bitmapToMat(srcBitmap, src);
        // 腐蚀, 提取边缘 (核大小越大 边缘越多)
        final int kernelSize = 5;
        Mat structure = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kernelSize, kernelSize));
        // Erosion followed by dilation with the same 5×5 kernel is a morphological opening, which
        // removes bright detail narrower than the kernel.
        Imgproc.erode(src, erodeMat, structure);
        // 减少多余边缘
        Imgproc.dilate(erodeMat, erodeMat, structure);
        // 相减
        Core.subtract(src, erodeMat, dilateMat);
        // 加厚 (核大小越大 边缘越厚)
        final int imageSize = 7;
        // Subtracting the opened image from the original leaves only that removed thin detail,
        // which this 7×7 dilation then thickens.
        Mat strongStructure = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(imageSize, imageSize));
        Imgproc.dilate(dilateMat, dilateMat, strongStructure);
        // 模糊
        Size s = new Size(3, 3);
        Imgproc.GaussianBlur(dilateMat, dilateMat, s, 0);
        // 再与原图相加
        Core.add(src, dilateMat, src);
        // 大于128置255 小于置0
        Imgproc.threshold(src, src, 128, 255, Imgproc.THRESH_BINARY);
        // 模糊边缘
        Imgproc.GaussianBlur(src, src, new Size(7, 7), 0);
        // The 8-bit add saturates at 255, and the threshold at 128 turns each channel into 0 or
        // 255 before the final blur; the result is written back into the caller's bitmap.
        Utils.matToBitmap(src, srcBitmap);
    }

    @Override
    public void setDuration(long duration) {
        DetectHelper.skipDetection(this, duration);
    }

    public void release() {
        if (released) {
            return;
        }
        // Set before the models are freed so any later detect call returns at once.
        released = true;

        // 最后再删除图片
        releaseModels();
    }

    /**
     * Synchronized with detect, so the edge model and saved images are removed only after a frame
     * already in progress has finished.
     */
    public final synchronized void releaseModels() {
        try {
            SegmentModels.releaseEdgeModel();
            DetectCache.deleteAcneImages();
        } catch (Exception e) {
            Assertions.logThrowable(e);
        }
    }

    public void setDetector(FaceFinder detector) {
        this.detector = detector;
    }

    public void setListener(DetectListener listener) {
        this.listener = listener;
    }
}
