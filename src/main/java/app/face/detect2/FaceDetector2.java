/*
 * Detects faces in RGBA video frames and caches one FaceResult per frame number in the shared
 * DualMapCache. detect forwards to detectFace, which returns early for a released detector or an
 * already cached frame. Otherwise it packs the pixels to RGB, gets a face array from
 * FaceLibEngine, normalizes and sorts it, and refines each face in segmentFaces. segmentFaces
 * crops an enlarged box around the face and runs a VNNHelper landmark model on the crop.
 * detectFace and the helper teardown in release share the instance lock, so release waits for a
 * running detection before destroying the helper.
 */
package app.face.detect2;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.weltetec.xt.detect.vnn.VNNHelper;

import app.face.landmark2.FaceLibEngine;
import app.face.landmark2.FaceTracker;
import app.util.FaceRectUtils;
import app.util.FaceArrayUtils;
import app.portrait.face.PortraitFaceUtil;
import app.video.detect.source.DetectHelper;
import app.video.detect.source.Detector;
import app.video.detect.source.DualMapCache;
import app.pose.FaceResult;

import app.util.AppContextHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

/**
 * 视频人脸检测流程
 */
public class FaceDetector2 implements Detector {
    /**
     * Written by release() before it takes the lock. It is checked on entry to detectFace and
     * again before segmentFaces creates a helper, so no new native helper is built once release
     * has begun.
     */
    public volatile boolean released = false;

    /**
     * Created lazily by segmentFaces for the first face that reaches cropping, and destroyed and
     * nulled by release.
     */
    public VNNHelper helper;
    /** 数据缓存（视频帧帧号 -> 人脸检测数据） */
    public final DualMapCache<Long, FaceResult> cache;

    public FaceDetector2(DualMapCache<Long, FaceResult> cache) {
        this.cache = cache;
    }

    @Override
    public void setDuration(long duration) {
        DetectHelper.skipDetection(this, duration);
    }

    public boolean forceReady;
    @Override
    public boolean isDetectedIn(Set<Long> set) {
        // Compares counts only: true once size() reaches the number of requested frames, without
        // checking which frames are present. forceReady bypasses the check.
        return forceReady || cache.size() >= set.size();
    }

    @Override
    public boolean isFrameDone(long frame) {
        // A frame counts as done once any result is cached for it, including the empty result
        // stored when no face is found.
        return cache.contains(frame);
    }

    @Override
    public void detect(byte[] originalRgbaData, int originalWidth, int originalHeight, long frame) {
        detectFace(originalRgbaData, originalWidth, originalHeight, frame);
    }

    /**
     * Copies the first width*height pixels into a new tightly packed RGB array. For example, a 2x1
     * frame turns its 8 input bytes into 6 bytes [R0,G0,B0,R1,G1,B1]. If rgbaData holds fewer
     * pixels, the tail of the result stays zero.
     */
    public final byte[] toRgb(byte[] rgbaData, int width, int height) {
        // 提取RGB数据并去除Alpha通道 rgbaData -> 初始图(4字节rgba数据)
        byte[] rgbData = new byte[width * height * 3]; // RGB数据大小为宽高 * 3字节
        int rgbIndex = 0;

        for (int i = 0; i < rgbaData.length / 4; i++) {
            // 去除Alpha通道
            int alphaIndex = i * 4;
            // Stops after width*height pixels, so trailing input bytes cannot write past the end
            // of rgbData.
            if (i >= rgbData.length / 3) { // 跳过多余的像素数据
                break;
            }
            rgbData[rgbIndex++] = rgbaData[alphaIndex]; // R
            rgbData[rgbIndex++] = rgbaData[alphaIndex + 1]; // G
            rgbData[rgbIndex++] = rgbaData[alphaIndex + 2]; // B
        }
        return rgbData;
    }

    /**
     * Each call caches a result for the frame, real or empty, unless an exception escapes. Callers
     * pass frames of exactly width*height*4 bytes, because segmentFaces copies the same array into
     * a bitmap of that size.
     */
    public synchronized void detectFace(byte[] originalRgbaData, int originalWidth, int originalHeight, long frame) {
        if (released) {
            return;
        }

        if (isFrameDone(frame)) {
            return;
        }

        FaceResult faceData = null;
        try {
            FaceLibEngine.loadModelsFromAssets();
            byte[] rgbData = toRgb(originalRgbaData, originalWidth, originalHeight);
            float[] faces = FaceLibEngine.processFace(rgbData, originalWidth, originalHeight, 1);
            // faces[0] holds the face count. After divideAllPoints the coordinates are fractions
            // of the frame, which the crop math in segmentFaces multiplies back by the frame size.
            if (faces != null) {
                // 人脸坐标点归一化
                FaceArrayUtils.divideAllPoints(faces, originalWidth, originalHeight);
                // 人脸按x坐标排序(从左到右)
                FaceArrayUtils.sortFacesByX(faces);
                // Runs on the normalized, sorted array, so anything mergeFaces does to faces is in
                // place before FaceResult.fromArray reads it.
                segmentFaces(originalRgbaData, originalWidth, originalHeight, faces);
                faceData = FaceResult.fromArray(faces);
            }

            // An empty result is still cached, so isFrameDone becomes true and the frame is not
            // detected again.
            if (faceData == null) {
                Log.d("FaceDetector", "detect: 未检测到人脸数据");
                faceData = FaceResult.empty();
            }
            faceData.isTemp = true;
            Log.d("FaceDetector", "detectFace: " + faceData.faceCount);
            cache.putPrimary(frame, faceData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds facesExt as a count followed by one 568-float slot per face, and packs in it only the
     * faces whose landmark call succeeded. Only Error is caught here. Exceptions from the crop or
     * the bitmap copy reach detectFace's catch, but the finally block still recycles bmp.
     */
    public final void segmentFaces(byte[] originalRgbaData, int originalWidth, int originalHeight, float[] faces) {
        Bitmap bmp = null;
        try{
            // A zero face count skips all work, including the bitmap allocation.
            if (faces != null && faces[0] > 0) {
                RectF[] faceRects = FaceRectUtils.parseFaceRects(faces);
                int faceCount = (int) faces[0];
                float[] facesExt = new float[faceCount * 568 + 1];
                // Counts the faces that got landmarks, as distinct from faceCount, which counts
                // all detected faces.
                facesExt[0] = 0;

                bmp = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
                ByteBuffer buffer = ByteBuffer.allocateDirect(originalWidth * originalHeight * 4)
                        .order(ByteOrder.nativeOrder())
                        .put(originalRgbaData);
                // put leaves the buffer's position at its end, and copyPixelsFromBuffer reads from
                // the current position. Without the rewind the copy would find no bytes left.
                buffer.rewind();
                bmp.copyPixelsFromBuffer(buffer);
                buffer.clear();

                // 对每个检测到的人脸进行处理
                int validFaceCount = 0;
                for (int i = 0; i < faceCount; i++) {
                    // Faces without a parsed rect are skipped and get no slot.
                    if (i >= faceRects.length) {
                        continue;
                    }

                    // 扩展区域
                    RectF rect = faceRects[i];
                    // The box grows by 25% of its width on each side, 80% of its height upward and
                    // 25% downward. For example, rect (0.4,0.3,0.6,0.5) becomes
                    // (0.35,0.14,0.65,0.55). On a 1000x800 frame that maps to left 350, top 112,
                    // right 650, bottom 440, a 300x328 crop.
                    float l = rect.left - rect.width() * 0.25f;
                    float t = rect.top - rect.height() * 0.8f;
                    float r = rect.right + rect.width() * 0.25f;
                    float b = rect.bottom + rect.height() * 0.25f;

                    // 确保裁剪区域不超出原始图像边界
                    int left = Math.min(originalWidth, Math.max(0, (int)(l * originalWidth)));
                    int top = Math.min(originalHeight, Math.max(0, (int)(t * originalHeight)));
                    int right = (int)(r * originalWidth);
                    int bottom = (int)(b * originalHeight);


                    // 确保裁剪区域有效（宽度和高度至少为1像素）
                    right = Math.min(originalWidth, Math.max(left + 1, right));
                    bottom = Math.min(originalHeight, Math.max(top + 1, bottom));

                    // 裁剪区域尺寸
                    int cropWidth = right - left;
                    int cropHeight = bottom - top;

                    // 裁剪
                    if (helper == null && !released) {
                        helper = new VNNHelper(AppContextHolder.context);
                        helper.createModels(VNNHelper.MODEL_FACE);
                    }
                    Bitmap cropped = Bitmap.createBitmap(bmp, left, top, cropWidth, cropHeight);

                    float[] curFacePoints = PortraitFaceUtil.detectFaceLandmarks(helper, cropped, true);
                    if (curFacePoints != null) {
                        // validFaceCount counts faces whose landmark call returned null.
                        // Subtracting it packs the successful faces into consecutive slots. For
                        // example, if face 0 fails and face 1 succeeds, face 1 is written to slot
                        // 0.
                        int curPointIndex = (i - validFaceCount) * 568;
                        System.arraycopy(curFacePoints, 0, facesExt, curPointIndex + 1, curFacePoints.length);
                        facesExt[0] += 1;

                        // The last four floats of the slot hold the crop box as fractions of the
                        // frame, e.g. 350/1000=0.35, 112/800=0.14, 0.65, 0.55.
                        facesExt[curPointIndex + 565] = left / (float) originalWidth;
                        facesExt[curPointIndex + 566] = top / (float) originalHeight;
                        facesExt[curPointIndex + 567] = right / (float) originalWidth;
                        facesExt[curPointIndex + 568] = bottom / (float) originalHeight;
                    } else {
                        validFaceCount++;
                    }
                }

                // Called even when facesExt[0] is 0, that is, when no face got landmarks.
                FaceTracker.mergeFaces(facesExt, faces);
            }
        } catch (Error e){
            e.printStackTrace();
        } finally {
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    /**
     * 释放人脸检测资源
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;

        // Taking the lock waits for any detectFace in progress, so the helper is not destroyed
        // while segmentFaces is using it.
        synchronized (this) {
            if (helper != null) {
                helper.destroyVNN(VNNHelper.MODEL_FACE);
                helper = null;
            }
        }
        onRelease();
    }

    public final synchronized void onRelease() {
        // nothing to do
    }

    public void reset() {
    }

    public void setForceReady(boolean forceReady) {
        this.forceReady = forceReady;
    }
}
