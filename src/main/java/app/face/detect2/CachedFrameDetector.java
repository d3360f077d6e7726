/*
 * Runs body keypoint detection on single frames, padding each one to the pose model's input size,
 * and stores the keypoints by frame number in the cache's secondary map. Each detected frame is
 * marked as a keyframe (mirrored), and the frames between it and the nearest keyframes before and
 * after are filled by blending, unless get reports an existing entry there as invalid. isFrameDone
 * treats frames shortly after a cached one as covered, while isDetectedIn only reports the
 * externally set ready flag.
 */
package app.face.detect2;

import app.detect.video.PoseDetector;
import app.pose.BodyKeypoints;
import app.util.Assertions;
import app.video.detect.VideoDataCache;
import app.video.detect.source.Detector;
import app.video.detect.source.DualMapCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CachedFrameDetector implements Detector {
    public final DualMapCache<Long, BodyKeypoints> bodyCache;
    public boolean ready = false;
    /**
     * Holds the value passed to setDuration; isFrameDone converts it to frames to locate the end
     * of the video.
     */
    public long currentTime;

    public CachedFrameDetector(DualMapCache<Long, BodyKeypoints> bodyCache) {
        this.bodyCache = bodyCache;
    }

    @Override
    public boolean isDetectedIn(Set<Long> times) {
        return ready;
    }

    @Override
    public void detect(byte[] data, int width, int height, long time) {
        try {
            PoseDetector.FramePos framePos = PoseDetector.computeFramePos(width, height);
            byte[] resize = data;
            // Frames whose size already matches the model input are passed on unchanged.
            if (framePos.inputWidth != width || framePos.inputHeight != height) {
                int zoomWidth = framePos.inputWidth - 2 * framePos.offsetX;
                int zoomHeight = framePos.inputHeight - 2 * framePos.offsetY;
                // The canvas starts opaque black, so OR-ing the resized frame into the inner
                // rectangle copies its pixels and leaves the padding black; e.g. a 256×256 input
                // with offsetY 56 places a 256×144 image between two 56-row bars.
                Mat newMat = new Mat(framePos.inputHeight, framePos.inputWidth, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
                Mat originRoi = new Mat(newMat, new Rect(framePos.offsetX, framePos.offsetY, zoomWidth, zoomHeight));
                Mat originMat = new Mat(height, width, CvType.CV_8UC4);
                // data must hold width*height*4 bytes for this RGBA Mat.
                originMat.put(0, 0, data);
                Imgproc.resize(originMat, originMat, new Size(zoomWidth, zoomHeight));
                Core.bitwise_or(originRoi, originMat, originRoi);
                resize = new byte[framePos.inputHeight * framePos.inputWidth * 4];
                newMat.get(0, 0, resize);
            }
            ByteBuffer frameBuffer = ByteBuffer.allocateDirect(resize.length)
                    .order(ByteOrder.nativeOrder());
            frameBuffer.put(resize);
            // put advances the position, so it is reset to 0 before the buffer is handed to the
            // detector.
            frameBuffer.position(0);
            storeFrame(frameBuffer, framePos, time);
        } catch (Exception e) {
            Assertions.logThrowable(e);
        }
    }

    @Override
    public boolean isFrameDone(long time) {
        long index = VideoDataCache.microsToFrames(time);
        if (bodyCache.contains(index)) {
            return true;
        }
        // Scans every key for the largest one below index, which is the nearest earlier cached
        // frame.
        long start = -1;
        for (long key : bodyCache.keySet()) {
            if (key > start && key < index) {
                start = key;
            }
        }
        if (start < 0) {
            return false;
        } else {
            // Done when that entry is fewer than 60 frames back and the frame lies more than 6
            // frames before the end; e.g. entry 100 with end 500 gives true for frame 130 and
            // false for frame 170.
            boolean skipped = index - start >= 60;
            boolean isNearEnd = index >= VideoDataCache.microsToFrames(currentTime) - 6.0;
            return !skipped && !isNearEnd;
        }
    }

    @Override
    public void setDuration(long duration) {
        currentTime = duration;
    }

    public synchronized void storeFrame(ByteBuffer frameBuffer, PoseDetector.FramePos framePos, long time) {
        long index = VideoDataCache.microsToFrames(time);
        // Synchronized and checked per frame number, so the same frame is not detected twice.
        if (bodyCache.contains(index)) {
            return;
        }

        float[] keypoints = PoseDetector.detectBody(frameBuffer, framePos);
        // An empty detection is stored as a single zero so the frame is still cached.
        if (keypoints == null || keypoints.length <= 0) {
            keypoints = new float[]{0};
        }
        BodyKeypoints curBody = new BodyKeypoints(keypoints);
        curBody.valid = true;
        curBody.mirrored = true;
        bodyCache.putSecondary(index, curBody);

        // With no earlier keyframe found, findPrevKeyframe returns index and the backward pass is
        // skipped.
        final long interpolatePrevIndex = findPrevKeyframe(index);
        if (interpolatePrevIndex != index) {
            long start = interpolatePrevIndex;
            BodyKeypoints startBody = bodyCache.get(start);
            for (long t = start + 1; t < index; t++) {
                // The ratio grows linearly across the gap: start 10 and index 14 give 0.25, 0.5
                // and 0.75 for frames 11 to 13.
                float atio = (t - start) / (float) (index - start);
                BodyKeypoints blend = BodyKeypoints.blend(startBody, curBody, atio);
                blend.valid = true;
                blend.mirrored = false;
                // Existing entries that get reports as invalid are kept rather than overwritten
                // with a blend.
                if (bodyCache.get(t) == null || bodyCache.get(t).valid) {
                    bodyCache.putSecondary(t, blend);
                }
            }
        }
        final long interpolateAfterIndex = findNextKeyframe(index);
        if (interpolateAfterIndex != index) {
            long end = interpolateAfterIndex;
            BodyKeypoints endBody = bodyCache.get(end);
            // Blends from this frame toward the next keyframe the same way, with the ratio
            // measured from index.
            for (long t = index + 1; t < end; t++) {
                float ratio = (t - index) / (float) (end - index);
                BodyKeypoints blend = BodyKeypoints.blend(curBody, endBody, ratio);
                blend.valid = true;
                blend.mirrored = false;
                if (bodyCache.get(t) == null || bodyCache.get(t).valid) {
                    bodyCache.putSecondary(t, blend);
                }
            }
        }
    }

    /**
     * Looks back at most 89 frames and stops at the first entry with valid=false. Returns the
     * nearest mirrored frame found, or index itself if there is none.
     */
    public final long findPrevKeyframe(long index) {
        long result = index;
        for (int i = 1; i < 90; i++) {
            long prev = index - i;
            if (prev < 0) {
                break;
            }
            BodyKeypoints body = bodyCache.get(prev);
            if (body != null) {
                // An invalid entry ends the search, so no keyframe is taken from beyond it.
                if (!body.valid) {
                    break;
                } else if (body.mirrored) {
                    result = prev;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks ahead at most 89 frames and stops at the first mirrored frame. Returns the nearest
     * mirrored frame found, or index itself.
     */
    public final long findNextKeyframe(long index) {
        long result = index;
        for (int i = 1; i < 90; i++) {
            long after = index + i;
            BodyKeypoints body = bodyCache.get(after);
            if (body != null && body.mirrored) {
                result = after;
                break;
            }
        }
        return result;
    }

    public void reset() {
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
