/*
 * Helpers for the video detection pipeline: sizing the preview, enlarging normalized boxes,
 * looking up cached body and face data by frame time in VideoDataCache, and converting landmark
 * arrays into -1..1 coordinates. Landmark arrays here keep a header value at index 0 followed by
 * x,y pairs, which is why the loops start at index 1.
 */
package app.detect.cache;

import android.graphics.Rect;
import android.util.Size;

import app.billing.SettingsStore;
import app.pose.BodyKeypoints;
import app.pose.FaceResult;
import app.util.FaceArrayUtils;
import app.video.detect.VideoDataCache;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class DetectUtils {

    /**
     * Scales the longer side to 720 keeping the aspect ratio, then swaps the sides for 90 or 270
     * rotations; e.g. 1920x1080 gives 720x405, and with rotation 90 gives 405x720.
     */
    public static Size calcPreviewSize(int imageWidth, int imageHeight, int rotation) {
        int w, h;
        if (imageWidth > imageHeight) {
            w = 720;
            h = (int) (720 / ((float) imageWidth / imageHeight));
        } else {
            h = 720;
            w = (int) (720 * ((float) imageWidth / imageHeight));
        }
        if (rotation == 90 || rotation == 270) {
            int t = w;
            w = h;
            h = t;
        }
        return new Size(w, h);
    }

    public static int getTargetWidth() {
        return SettingsStore.maxFace;
    }

    /**
     * Box is left, top, right, bottom in 0-1. It grows a quarter of the width on each side, half
     * the height upward and a fifth downward, clamped to 0-1; e.g. 0.4,0.4,0.6,0.6 becomes
     * 0.35,0.3,0.65,0.64.
     */
    public static void expandBox(float[] box) {
        float width = box[2] - box[0];
        float height = box[3] - box[1];
        box[0] = Math.max(0.0f, box[0] - Math.abs(width) * 0.25f);
        box[1] = Math.max(0.0f, box[1] - Math.abs(height) * 0.5f);
        box[2] = Math.min(1.0f, box[2] + Math.abs(width) * 0.25f);
        box[3] = Math.min(1.0f, box[3] + Math.abs(height) * 0.20f);
    }


    /**
     * Returns null when the cache has no body for that time.
     */
    public static float[] getLandmarks(long timeUs) {
        BodyKeypoints body = VideoDataCache.getInstance().getBodyAtMicros(timeUs);
        if (body != null) {
            return body.scale(1.0f, 1.0f);
        }
        return null;
    }

    /**
     * Copies the keys into a TreeSet on each call and returns null only for an empty set. A tie
     * goes to the later key, e.g. keys 100 and 200 with time 150 give 200.
     */
    public static Long findClosestTime(Set<Long> frameKeys, long time) {
        TreeSet<Long> sorted = new TreeSet<>(frameKeys);
        Long low = sorted.floor(time);
        Long high = sorted.ceiling(time);

        if (low == null && high == null) {
            return null;
        } else if (low == null) {
            return high;
        } else if (high == null) {
            return low;
        }

        if (((float) Math.abs(time - low)) < Math.abs(time - high)) {
            return low;
        }
        return high;
    }

    /**
     * Index 0 is copied unchanged. Odd indices are x, mapped as x/width*2-1; even indices are y,
     * flipped so the top is +1. E.g. width 100 maps x 25 to -0.5, and height 200 maps y 50 to 0.5.
     */
    public static float[] normalizeLandmarks(float[] landmarks, int width, int height) {
        float[] nlandmarks = new float[landmarks.length];
        nlandmarks[0] = landmarks[0];
        for (int i = 1; i <= landmarks.length / 2; i++) {
            nlandmarks[i * 2] = ((float) height - landmarks[i * 2]) / height * 2.0f - 1.0f;
            nlandmarks[i * 2 - 1] = landmarks[i * 2 - 1] / width * 2.0f - 1.0f;
        }
        return nlandmarks;
    }

    /**
     * Scales both axes by roi width over width, offsets by the roi corner, then maps into -1..1 of
     * the sWidth by sHeight surface with y flipped; a null roi falls back to plain normalization.
     */
    public static float[] mapLandmarksToRect(float[] landmarks, int width, int height, int sWidth, int sHeight, Rect roi) {
        if (roi == null) {
            return normalizeLandmarks(landmarks, width, height);
        }

        float[] nlandmarks = new float[landmarks.length];
        nlandmarks[0] = landmarks[0];

        float r = (float) roi.width() / width;
        for (int i = 1; i <= landmarks.length / 2; i++) {
            nlandmarks[i * 2] = ((landmarks[i * 2] * r + roi.top) / sHeight - 0.5f) * -2.0f;
            nlandmarks[i * 2 - 1] = ((landmarks[i * 2 - 1] * r + roi.left) / sWidth - 0.5f) * 2.0f;
        }
        return nlandmarks;
    }

    /**
     * Records are 216 floats after the header. An insertion sort on each record's first value
     * fills indices with record start offsets. Fewer than two records returns the input array
     * itself.
     */
    public static float[] sortFacesByX(float[] faceFeatures) {
        final int len = faceFeatures.length / 216;
        if (len < 2) {
            return faceFeatures;
        }
        int[] indices = new int[len];
        Arrays.fill(indices, -1);
        for (int i = 0; i < len; i++) {
            int start = i * 216 + 1;
            float val = faceFeatures[start];
            for (int j = 0; j < len; j++) {
                if (indices[j] == -1) {
                    indices[j] = start;
                    break;
                }

                // Strict less-than puts an equal value after those already placed, so ties keep
                // their input order; e.g. first values 0.7 then 0.2 give indices 217, 1.
                if (val < faceFeatures[indices[j]]) {
                    System.arraycopy(indices, j, indices, j + 1, len - j - 1);
                    indices[j] = start;
                    break;
                }
            }
        }

        float[] result = new float[faceFeatures.length];
        result[0] = faceFeatures[0];
        for (int i = 0, pos = 1; i < len; i++, pos += 216) {
            System.arraycopy(faceFeatures, indices[i], result, pos, 216);
        }

        return result;
    }

    /**
     * Normalized faces are truncated using SettingsStore.maxFace; returns null when no face is
     * cached at that exact time.
     */
    public static float[] getFaceFeatures(long timeUs) {
        FaceResult faceResult = VideoDataCache.getInstance().getFace(timeUs);
        if (faceResult != null) {
            return FaceArrayUtils.truncateFaces(faceResult.toNormalized(), getTargetWidth());
        }
        return null;
    }

    public static float[] getFaceFeaturesNearby(long timeUs) {
        FaceResult data = VideoDataCache.getInstance().getFace(timeUs);
        if (data == null) {
            Long closest = findClosestTime(VideoDataCache.getInstance().getFaceKeys(), timeUs);
            // Times are in microseconds, so the fallback takes the nearest cached face only when
            // it lies strictly within 0.5 s.
            if (closest != null && Math.abs(closest - timeUs) < 500 * 1000) {
                data = VideoDataCache.getInstance().getFace(closest);
            }
        }
        if (data != null) {
            return FaceArrayUtils.truncateFaces(data.toNormalized(), getTargetWidth());
        }
        return null;
    }
}
