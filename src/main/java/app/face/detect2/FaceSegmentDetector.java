/*
 * Produces per-frame face parsing masks and caches them as a SceneResult per frame number. detect
 * asks the callback for the frame's FaceResult, so setCallback must run first. It copies the
 * landmarks of up to five faces into a reused VNN face array and runs the face parser model
 * through a lazily created VNNHelper. Each output mask is turned into a bitmap and saved at a
 * DetectCache path. That path, the mask's box and the matching face's rect and landmarks are
 * recorded in the result. The reused buffers are touched only inside the synchronized detect, and
 * releaseVnn shares that lock.
 */
package app.face.detect2;

import android.graphics.Bitmap;
import android.util.Log;

import com.duowan.vnnlib.VNN;
import com.weltetec.xt.App;
import com.weltetec.xt.detect.vnn.VNNHelper;
import com.weltetec.xt.util.BitmapUtil;

import relight.layer.MaskData;

import app.face.landmark2.FaceTracker;
import app.detect.cache.DetectCache;
import app.video.detect.source.DetectHelper;
import app.video.detect.source.Detector;
import app.video.detect.source.DualMapCache;
import app.pose.FaceResult;
import app.pose.ObjectBox;
import app.pose.SceneResult;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

public class FaceSegmentDetector implements Detector {
    /**
     * Set by each isDetectedIn call and read by isInitialized, so it reflects only the most recent
     * check.
     */
    public boolean ready = false;
    public volatile boolean released = false;

    /**
     * Created on first use in detect and destroyed and nulled by releaseVnn.
     */
    public VNNHelper helper;

    // 关联解析器
    public FaceDetectCallback callback;

    // 处理过程中复用的临时变量
    public VNN.VNN_FaceFrameDataArr faceArr = null;
    /**
     * Receives one face's landmarks from FaceResult.getFace before they are copied into the VNN
     * slot.
     */
    public final float[] landmarkBuf = new float[212]; // kp坐标
    /**
     * RGBA staging bytes for convertToBitmap, reallocated together with maskBitmap.
     */
    public byte[] pixelBuffer = null;
    /**
     * A single bitmap reused for every mask. Each mask must be saved before the next
     * convertToBitmap call overwrites it.
     */
    public Bitmap maskBitmap;

    /** 数据缓存（视频帧帧号 -> 所有人脸遮罩+遮罩图路径）*/
    public final DualMapCache<Long, SceneResult> cache;

    public FaceSegmentDetector(DualMapCache<Long, SceneResult> cache) {
        this.cache = cache;
    }

    @Override
    public void setDuration(long duration) {
        DetectHelper.skipDetection(this, duration);
    }

    @Override
    public boolean isDetectedIn(Set<Long> set) {
        // Compares counts only: the set's actual frame numbers are not checked.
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

        if (isFrameDone(frame)) {
            return;
        }

        try {
            // A null callback throws here and the catch below swallows it. A null result returns
            // without caching anything, so the frame is retried on a later call.
            FaceResult faceResult = callback.detectFace(originalRgbaData, width, height, frame);
            if (faceResult == null) {
                Log.d("FaceSegmentDetector", "detect: 未缓存人脸数据");
                return;
            }

            // Capped at the five slots prepareFaceArr allocates. With seven faces, only
            // getFace(0..4) are used.
            int faceCount = Math.min(faceResult.faceCount, 5);
            // No faces still caches an empty SceneResult, which marks the frame as done.
            if (faceCount <= 0) {
                putResult(frame, SceneResult.empty());
                return;
            }

            VNN.VNN_FaceFrameDataArr faceArr = prepareFaceArr();
            // Slots beyond facesNum keep stale data from earlier frames, but facesNum keeps them
            // out of the count.
            faceArr.facesNum = faceCount;

            // 填充人脸数据
            for (int i = 0; i < faceCount; i++) {
                VNN.VNN_FaceFrameData faceFrameData = faceArr.facesArr[i];

                float[] faceLms = faceFrameData.faceLandmarks;
                faceResult.getFace(i, landmarkBuf, null);
                FaceTracker.copyLandmarks(landmarkBuf, faceLms);

                faceFrameData.faceScore = 1.0f;
                // Takes the bounding box of all 278 landmark points after they have been copied
                // in.
                faceFrameData.faceRect = boundingBox(faceLms);
                faceFrameData.inputWidth = 1;
                faceFrameData.inputHeight = 1;
                faceFrameData.faceLandmarksNum = 278;
                faceFrameData.faceLandmarks = faceLms;
            }

            VNN.VNN_Image imageData = new VNN.VNN_Image();
            imageData.width = width;
            imageData.height = height;
            imageData.data = originalRgbaData;
            imageData.ori_fmt = 0;
            imageData.pix_fmt = 6;
            imageData.mode_fmt = 1;

            if (helper == null) {
                helper = new VNNHelper(App.appContext);
                helper.createModels(VNNHelper.MODEL_FACE_PARSER);
            }
            helper.applyFaceParser(VNNHelper.MODEL_FACE_PARSER, imageData, faceArr);
            // The parser's output is read from the helper's own imageArr, so it has to be consumed
            // before the next applyFaceParser call.
            VNN.VNN_ImageArr outImageArr = helper.imageArr;
            SceneResult sceneResult = new SceneResult();
            sceneResult.count = outImageArr.imgsNum;
            sceneResult.boxes = new ObjectBox[sceneResult.count];
            sceneResult.markers = new MaskData[sceneResult.count];
            // Output i is paired with input slot i. If imgsNum exceeded 5, the facesArr index
            // would throw and the frame would go uncached.
            for (int i = 0; i < outImageArr.imgsNum; i++) {
                VNN.VNN_Image image = outImageArr.imgsArr[i];
                // Returns the shared maskBitmap, which is why it is saved to disk before the loop
                // moves to the next mask.
                Bitmap bitmap = convertToBitmap(image);
                String segmentImagePath = DetectCache.faceSegmentImagePath(frame, i);
                BitmapUtil.saveBitmap(bitmap, segmentImagePath);

                ObjectBox boxData = new ObjectBox();
                boxData.label = segmentImagePath;
                boxData.width = image.width;
                boxData.height = image.height;
                boxData.rect = toRect(image.rect);
                sceneResult.boxes[i] = boxData;

                VNN.VNN_FaceFrameData faceFrameData = faceArr.facesArr[i];
                // 缓存人脸遮罩数据和bitmap到缓存中
                MaskData maskData = new MaskData();
                // faceRect is stored as left, top, right, bottom and converted to left, top,
                // width, height.
                maskData.points = toRect(faceFrameData.faceRect);          // 人脸rect
                maskData.hasMask = true;
                maskData.invert = true;
                maskData.enabled = true;
                // Cloned because the faceArr slot is overwritten on the next frame.
                maskData.weights = faceFrameData.faceLandmarks.clone();
                sceneResult.markers[i] = maskData;
            }
            putResult(frame, sceneResult);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans exactly 278 points, so kps needs at least 556 floats. The ±100000 starting values are
     * replaced by the first point. For example, points (0.2,0.3), (0.5,0.1) and (0.4,0.6) give
     * [0.2, 0.1, 0.5, 0.6].
     */
    public static float[] boundingBox(float[] kps) {
        // kps = [x1, y1, x2, y2, ...]
        float left = 100000;
        float right = -100000;
        float top = 100000;
        float bottom = -100000;
        for (int i = 0; i < 278; i++) {
            float curX = kps[2 * i];
            float curY = kps[2 * i + 1];
            left = Math.min(left, curX);
            right = Math.max(right, curX);
            top = Math.min(top, curY);
            bottom = Math.max(bottom, curY);
        }
        return new float[]{left, top, right, bottom};
    }

    /**
     * For example, [10, 20, 50, 80] becomes [10, 20, 40, 60].
     */
    public static float[] toRect(float[] rectCoordinates) {
        // ltbr -> ltwh
        return new float[]{
                rectCoordinates[0],
                rectCoordinates[1],
                rectCoordinates[2] - rectCoordinates[0],
                rectCoordinates[3] - rectCoordinates[1]
        };
    }

    public final void putResult(long frame, SceneResult result) {
        cache.putPrimary(frame, result);
    }

    /**
     * 释放人脸检测模型
     */
    public final synchronized void releaseVnn() {
        try {
            if (helper != null) {
                helper.destroyVNN(VNNHelper.MODEL_FACE_PARSER);
                helper = null;
            }
            DetectCache.deleteFaceSegmentImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocates the array only on first call: five slots, each with 556 landmark floats and 278
     * scores all set to 1.
     */
    public final VNN.VNN_FaceFrameDataArr prepareFaceArr() {
        if (faceArr == null) {
            VNN.VNN_FaceFrameDataArr arr = new VNN.VNN_FaceFrameDataArr();
            arr.facesNum = 5;
            arr.facesArr = new VNN.VNN_FaceFrameData[5];
            for (int i = 0; i < 5; i++) {
                VNN.VNN_FaceFrameData frame = new VNN.VNN_FaceFrameData();
                frame.faceLandmarks = new float[556];
                frame.faceLandmarkScores = new float[278];
                Arrays.fill(frame.faceLandmarkScores, 1);
                arr.facesArr[i] = frame;
            }
            this.faceArr = arr;
        }
        return faceArr;
    }

    public boolean isInitialized() {
        return ready;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        // releaseVnn takes the instance lock, so it waits for a running detect. maskBitmap is
        // recycled only after that returns.
        releaseVnn();

        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    /**
     * Expands a one-byte-per-pixel mask into RGBA, with the mask value in R, G and B left at 0 and
     * A set to 255. The bitmap and buffer are reused while the size stays the same. pixelBuffer
     * holds data.length*4 bytes, so data.length must equal width*height for the pixel copy to fill
     * the bitmap.
     */
    public final Bitmap convertToBitmap(VNN.VNN_Image image) {
        int width = image.width;
        int height = image.height;

        // Both are rebuilt when the mask size changes or the bitmap was recycled elsewhere. A new
        // pixelBuffer starts zeroed.
        if (maskBitmap == null || maskBitmap.getWidth() != width || maskBitmap.getHeight() != height || maskBitmap.isRecycled()) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
            pixelBuffer = new byte[image.data.length * 4];
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // G and B bytes are never written, so they keep their zero from allocation.
        for (int i = 0; i < image.data.length; i++) {
            pixelBuffer[i * 4] = image.data[i];         // R (灰度值)
            pixelBuffer[i * 4 + 3] = (byte) 0xFF;       // A (设置为不透明)
        }

        final ByteBuffer wrap = ByteBuffer.wrap(pixelBuffer);
        maskBitmap.copyPixelsFromBuffer(wrap);
        return maskBitmap;
    }

    public void setCallback(FaceDetectCallback callback) {
        this.callback = callback;
    }

    public interface FaceDetectCallback {
        FaceResult detectFace(byte[] originalRgbaData, int width, int height, long frame);
    }
}
