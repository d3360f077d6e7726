/*
 * Decodes a video onto a render surface. For each frame passed to processFrame, it reads the
 * pixels, runs face landmark detection, and runs body keypoint detection on spaced-out frames,
 * writing both results into the primary maps of shared DualMapCache instances. loadVideo or
 * loadVideoPath must run first: they create the decoder and renderer and hand processFrame and
 * bindTexture to the renderer, and bindTexture attaches the decoder to the renderer's surface.
 * Body frames between two detections are filled by blending, and listener callbacks are posted to
 * the main thread.
 */
package app.face.detect2;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import app.config.DevicePerformance;
import app.detect.video.PoseDetector;
import app.face.detect.FaceLandmarkDetector;
import app.pose.BodyKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.util.FaceArrayUtils;
import app.util.ThreadUtils;
import app.video.detect.VideoDataCache;
import app.video.detect.source.DetectDecoder;
import app.video.detect.source.DetectRenderer;
import app.video.detect.source.DualMapCache;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoDetector {
    /**
     * Longest side, in pixels, of the image used for detection; larger frames are scaled down to
     * it.
     */
    public static final int maxSize = DevicePerformance.isTierThree() ? 1920 : 1080;

    public final DualMapCache<Long, FaceResult> faceCache;
    public final DualMapCache<Long, BodyKeypoints> bodyCache;

    public DetectDecoder decoder;
    public DetectRenderer renderer;
    public FaceLandmarkDetector tracker;
    /**
     * Frame number of the last body detection, or -1 before the first one.
     */
    public long lastFrameTime = -1;
    public VideoListener listener;
    public volatile boolean released = false;

    public interface VideoListener {
        void onFinish();

        void onFrame(long time);
    }

    public VideoDetector(DualMapCache<Long, FaceResult> faceCache, DualMapCache<Long, BodyKeypoints> bodyCache) {
        this.faceCache = faceCache;
        this.bodyCache = bodyCache;
        this.tracker = new FaceLandmarkDetector();
    }

    public final DetectDecoder.DecodeListener playerListener = new DetectDecoder.DecodeListener() {
        @Override
        public boolean shouldRenderFrame(long time) {
            return true;
        }

        @Override
        public void onEndOfStream() {
            // At the end of the stream decoding is paused rather than released, and onFinish is
            // posted to the main thread.
            decoder.pauseDecode();
            if (listener != null) {
                ThreadUtils.runOnMainThread(this::notifyFinish);
            }
        }

        private void notifyFinish() {
            listener.onFinish();
        }
    };

    private void bindTexture() {
        attachSurface(renderer.getSurface());
    }

    private void notifyFrame(long time) {
        listener.onFrame(time);
    }

    public final void attachSurface(Surface surface) {
        decoder.configureCodecAsync(surface, null);
        decoder.setListener(playerListener);
        decoder.resumeDecode();
    }

    public final void interpolateFrames(long currentTimeUs) {
        long time = VideoDataCache.microsToFrames(currentTimeUs);

        // Body detection is skipped while the frame is within 60 frames after the last detection,
        // not earlier than it, and more than 6 frames from the end; e.g. with last 100, frame 130
        // is skipped, while 160, 90 or the final frames are detected.
        if (lastFrameTime >= 0) {
            boolean skipped = time - lastFrameTime >= 60;
            boolean isTimeReversed = time < lastFrameTime;
            boolean isNearEnd = time >= VideoDataCache.microsToFrames(decoder.getDurationUs()) - 6.0;
            // 与上一检测帧相近、未回退且未接近结尾时不再检测
            if (!isTimeReversed && !skipped && !isNearEnd) {
                return;
            }
        }

        // 人体关键点检测
        PoseDetector.FramePos framePos = PoseDetector.computeFramePos(decoder.getWidth(), decoder.getHeight());
        ByteBuffer frame = renderer.readPixelBuffer(framePos.inputWidth, framePos.inputHeight, framePos.offsetX, framePos.offsetY);
        float[] keypoints = PoseDetector.detectBody(frame, framePos);
        if (keypoints == null || keypoints.length <= 0) {
            keypoints = new float[]{0};
        }
        BodyKeypoints curBody = new BodyKeypoints(keypoints);
        // Detected frames are keyframes (mirrored) with valid false; CachedFrameDetector's
        // interpolation keeps such entries, and its backward keyframe search stops at them.
        curBody.valid = false;
        curBody.mirrored = true;
        bodyCache.putPrimary(time, curBody);

        // 对上一检测帧与当前帧之间的帧插值
        if (lastFrameTime >= 0) {
            long start = lastFrameTime;
            BodyKeypoints startBody = bodyCache.get(start);
            // After a jump backward, time is below start, so this loop does not run and only the
            // new keyframe is stored.
            for (long t = start + 1; t < time; t++) {
                // e.g. start 100 and time 160 give frame 130 a ratio of 0.5.
                float ratio = ((float) (t - start)) / (time - start);
                BodyKeypoints blend = BodyKeypoints.blend(startBody, curBody, ratio);
                if (blend != null) {
                    blend.valid = false;
                    blend.mirrored = false;
                    bodyCache.putPrimary(t, blend);
                }
            }
        }
        // Updated even after a backward jump, so the next gap is measured from this frame.
        lastFrameTime = time;
    }

    public final void detectFaces(byte[] data, int width, int height, long time) {
        float[] result = tracker.detectFaces(data, width, height);
        FaceResult value = null;
        if (result != null) {
            // The native result starts with the face count, followed by 564 floats per face: 560
            // landmark values, then 4 bounds.
            int count = (int) result[0];
            FaceData[] faceDataArray = new FaceData[count];
            for (int i = 0; i < count; i++) {
                float[] landmarks = new float[560];
                float[] bounds = new float[4];
                // 解析特征 (x,y)
                int offset = 564 * i;
                // The +1 skips the count header: face 1 copies landmarks from 565 to 1124 and
                // bounds from 1125 to 1128.
                System.arraycopy(result, offset + 1, landmarks, 0, 560);
                // 转换到0~1 | 并将y轴反转
                for (int j = 0; j < bounds.length / 2; j++) {
                    bounds[2 * j] = 0.5f + bounds[2 * j] / 2;
                    bounds[2 * j + 1] = 1 - (bounds[2 * j + 1] + 1) / 2;
                }
                // 解析脸部边界
                offset += 560;
                System.arraycopy(result, offset + 1, bounds, 0, 4);

                float[] poseData = new float[280];
                Arrays.fill(poseData, 1.0f);

                //解析帧信息
                faceDataArray[i] = new FaceData(3, landmarks, bounds, poseData);
            }
            // 按人脸图左右排序
            FaceArrayUtils.sortFaceDataByX(faceDataArray);
            value = new FaceResult(count, faceDataArray);
        }
        if (value == null) {
            Log.d("BgDetector", "detect: 未检测到人脸数据");
            // A missing result is stored as an empty FaceResult, so every processed frame gets a
            // face entry.
            value = FaceResult.empty();
        }
        value.isTemp = false;
        faceCache.putPrimary(time, value);
    }

    public void loadVideo(Uri videoUri) {
        decoder = new DetectDecoder(videoUri);
        renderer = new DetectRenderer();
        initTexture();
    }

    public void loadVideoPath(String videoPath) {
        decoder = new DetectDecoder(videoPath);
        renderer = new DetectRenderer();
        initTexture();
    }

    public final void initTexture() {
        renderer.init(this::processFrame, this::bindTexture);
    }

    public final void processFrame(SurfaceTexture surface) {
        if (released) {
            return;
        }
        // 预先计算检测内容
        int originalWidth = decoder.getWidth();
        int originalHeight = decoder.getHeight();
        int detectWidth = originalWidth;
        int detectHeight = originalHeight;
        // Both sides are scaled by maxSize over the longer side: a 3840×2160 frame with maxSize
        // 1080 becomes 1080×608.
        if (Math.max(originalWidth, originalHeight) > maxSize) {
            detectWidth = Math.round(originalWidth * (maxSize / (float) Math.max(originalWidth, originalHeight)));
            detectHeight = Math.round(originalHeight * (maxSize / (float) Math.max(originalWidth, originalHeight)));
        }
        // Read once and used for face detection, body detection and the onFrame callback alike.
        long lastFrameTimeUs = decoder.getLastFrameTimeUs();
        try {
            surface.updateTexImage();
            surface.getTransformMatrix(renderer.transformMatrix);
            byte[] frame = renderer.readPixelBytes(detectWidth, detectHeight);
            detectFaces(frame, detectWidth, detectHeight, lastFrameTimeUs);
            // 进行插帧
            interpolateFrames(lastFrameTimeUs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when detection throws, so the decoder always learns the frame is done and
            // onFrame is still posted.
            decoder.onFrameProcessed();
            if (listener != null) {
                ThreadUtils.runOnMainThread(() -> notifyFrame(lastFrameTimeUs));
            }
        }
    }

    public void release() {
        if (released) {
            return;
        }
        // Set first so a frame arriving during teardown returns at the top of processFrame.
        released = true;
        // Closed on the render thread, after a frame still in processFrame has finished with it.
        renderer.postToThread(() -> {
            if (tracker != null) {
                tracker.close();
                tracker = null;
            }
        });
        decoder.release();
        renderer.release();
    }

    public void setListener(VideoListener listener) {
        this.listener = listener;
    }
}
