/*
 * Finds a face with the injected EyeFinder, passes its scaled result and the RGBA frame to the
 * native iris routine, converts the returned coordinates to fractions of the frame size and caches
 * them under the raw timestamp. detect and releaseIris share the instance lock, so disposal waits
 * for a frame that is still in progress.
 */
package app.face.detect2;

import android.util.Log;

import com.prilaren.jni.PixelType;
import com.prilaren.jni.facelib.IrisHelper;

import app.pose.EyeKeypoints;
import app.pose.FaceResult;
import app.video.detect.source.DetectHelper;
import app.video.detect.source.Detector;
import app.video.detect.source.DualMapCache;

import java.util.Set;

public class EyeDetector implements Detector {
    public final DualMapCache<Long, EyeKeypoints> cache;
    public EyeFinder detector;
    public boolean allCached = false;
    public volatile boolean released = false;

    public interface EyeFinder {
        FaceResult detect(byte[] data, int width, int height, long time);
    }

    public EyeDetector(DualMapCache<Long, EyeKeypoints> cache) {
        this.cache = cache;
    }

    @Override
    public boolean isDetectedIn(Set<Long> times) {
        // Compares the number of cached entries with the number of requested times instead of
        // checking each time; e.g. 10 cached entries satisfy a set of 8 times even if those times
        // differ.
        allCached = cachedCount() >= times.size();
        return allCached;
    }

    @Override
    public synchronized void detect(byte[] data, int width, int height, long time) {
        try {
            if (released) {
                return;
            }
            if (isFrameDone(time)) {
                return;
            }
            FaceResult result = detector.detect(data, width, height, time);
            // A null face result caches nothing, so the frame can be tried again.
            if (result == null) {
                Log.d("EyepupilDetector", "detect: 未缓存人脸数据");
                return;
            }

            IrisHelper.init();
            float[] eyepupilPoint = IrisHelper.nativeProcessIris(
                    result.scale(width, height), data, data.length, width, height, PixelType.PIXEL_RGBA.getId(), 0);
            // An empty iris result is stored as a single zero so the frame still counts as done.
            if (eyepupilPoint == null || eyepupilPoint.length <= 0) {
                eyepupilPoint = new float[]{0f};
            } else {
                normalizePoints(eyepupilPoint, width, height);
            }
            EyeKeypoints keypoints = new EyeKeypoints(eyepupilPoint);
            saveResult(time, keypoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isFrameDone(long time) {
        // Keys are raw timestamps, with no frame-index conversion.
        return cache.contains(time);
    }

    public final void saveResult(long time, EyeKeypoints keypoints) {
        cache.putPrimary(time, keypoints);
    }

    public final int cachedCount() {
        return cache.size();
    }

    public final synchronized void releaseIris() {
        try {
            IrisHelper.dispose();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public boolean isAllCached() {
        return this.allCached;
    }

    public final void normalizePoints(float[] eyepupilPoint, int width, int height) {
        // 统一为0~1
        for (int i = 1; i < eyepupilPoint.length; i += 2) {
            // Element 0 is left as it is; values from index 1 on are x, y pairs, e.g. 320, 240 on
            // a 640×480 frame become 0.5, 0.5.
            eyepupilPoint[i] = eyepupilPoint[i] / width;
            eyepupilPoint[i + 1] = eyepupilPoint[i + 1] / height;
        }
    }

    @Override
    public void setDuration(long duration) {
        DetectHelper.skipDetection(this, duration);
    }

    public void release() {
        if (released) {
            return;
        }
        // Set before disposal so later detect calls return without using the native iris code.
        released = true;

        releaseIris();
    }

    public void setDetector(EyeFinder detector) {
        this.detector = detector;
    }
}
