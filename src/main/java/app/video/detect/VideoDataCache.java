/*
 * Holds per-video detection results as one process-wide instance: seven DualMapCache stores keyed
 * by Long, one per result kind, plus readiness flags and the last decoded timestamp. resetCaches
 * builds fresh stores and clears the flags. It must run before any getter or clear, since the
 * store fields start null. The face, body and portrait segment stores carry listeners that copy
 * puts into DetectCache. Most lookups pass the key straight to a store; the microsecond body
 * lookups first convert to a 60 fps frame number, and the OrDefault variants turn a miss into a
 * shared empty value.
 */
package app.video.detect;

import app.detect.cache.DetectCache;
import app.pose.BodyKeypoints;
import app.pose.EyeKeypoints;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.ModelSpec;
import app.pose.SceneResult;
import app.pose.TrackInfo;
import app.video.detect.source.DualMapCache;

import java.util.Set;

public class VideoDataCache {
    /**
     * Frames per second used by all three conversion helpers, so it also sets which frame number a
     * microsecond body lookup reads.
     */
    public static final int FRAME_RATE = 60;
    /**
     * Shared fallbacks returned by getFaceOrDefault and getEyeOrDefault on a miss; every caller
     * gets the same instance.
     */
    public static final FaceResult defaultFace = FaceResult.empty();
    /**
     * Shared fallback returned by getBodyOrDefault when no entry exists. It holds a one-element
     * zero array, and every caller gets the same instance.
     */
    public static final BodyKeypoints defaultBody = new BodyKeypoints(new float[]{0});
    public static final EyeKeypoints defaultEye = EyeKeypoints.empty();

    /**
     * The JVM initializes this holder, and so builds the single instance, on the first getInstance
     * call.
     */
    private static final class SingletonHolder {
        private static final VideoDataCache INSTANCE = new VideoDataCache();
    }

    /**
     * 微秒时间戳转换为帧序号（每秒 60 帧）
     */
    public static long microsToFrames(long micros) {
        // Divides in floating point before scaling, then rounds to the nearest frame: 16,667 µs
        // gives 1.00002, so frame 1, and 8,333 µs gives 0.49998, so frame 0.
        return Math.round(micros / 1_000_000.0 * FRAME_RATE);
    }

    /**
     * Groups frames in blocks of 30, half a second at 60 fps. The frame number is rounded first,
     * then integer division truncates: 1,000,000 µs is 60 frames, so index 2, and 490,000 µs is
     * 29.4, rounded to 29 frames, so index 0.
     */
    public static long microsToIndex(long micros) {
        return microsToFrames(micros) / 30L;
    }

    /**
     * Inverse of microsToFrames, rounded to the nearest microsecond: frame 1 gives 16,666.67, so
     * 16,667 µs, which converts back to frame 1.
     */
    public static long framesToMicros(long frames) {
        return Math.round(frames / (double) FRAME_RATE * 1_000_000);
    }

    public static VideoDataCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Store fields are null until resetCaches assigns them, and each reset replaces them with new
     * objects rather than reusing them.
     */
    private DualMapCache<Long, FaceResult> faceCache;

    private DualMapCache<Long, BodyKeypoints> bodyCache;

    private DualMapCache<Long, EyeKeypoints> eyeCache;
    private DualMapCache<Long, TrackInfo> portraitSegmentCache;
    private DualMapCache<Long, SceneResult> faceSegmentCache;
    private DualMapCache<Long, FrameResult> acneCache;
    private DualMapCache<Long, ModelSpec> skinSegmentCache;

    /**
     * Written by the decoder's frame callback in VideoDetectManager and zeroed by resetCaches. It
     * is volatile so the write is visible to threads reading it.
     */
    public volatile long lastTimestamp;

    /**
     * Readiness flags. resetCaches sets all of them false. VideoDetectManager sets face and body
     * when the decoder finishes, and sets the other five from detector state when background
     * detection completes. Only three are public; the other four are package-private.
     */
    public volatile boolean faceReady;
    public volatile boolean bodyReady;
    volatile boolean faceSegmentReady;
    volatile boolean eyeReady;
    public volatile boolean portraitSegmentReady;
    volatile boolean acneReady;
    volatile boolean skinSegmentReady;

    /**
     * Writes each successful face put through to DetectCache. Failed puts are not saved.
     */
    private final DualMapCache.CacheListener<Long, FaceResult> faceSaveListener = new DualMapCache.CacheListener<Long, FaceResult>() {
        @Override
        public void onPut(Long key, FaceResult value, boolean isPutFailed) {
            if (!isPutFailed) {
                DetectCache.saveFace(key, value);
            }
        }
    };
    /**
     * Same write-through as the face listener, for body keypoints, again skipping failed puts.
     */
    private final DualMapCache.CacheListener<Long, BodyKeypoints> bodySaveListener = new DualMapCache.CacheListener<Long, BodyKeypoints>() {
        @Override
        public void onPut(Long key, BodyKeypoints value, boolean isPutFailed) {
            if (!isPutFailed) {
                DetectCache.saveBody(key, value);
            }
        }
    };
    /**
     * Saves on every put callback, whatever isPutFailed holds.
     */
    private final DualMapCache.CacheListener<Long, TrackInfo> portraitSegmentSaveListener = new DualMapCache.CacheListener<Long, TrackInfo>() {
        @Override
        public void onPut(Long key, TrackInfo value, boolean isPutFailed) {
            DetectCache.saveHumanSegment(key, value);
        }
    };

    private VideoDataCache() {

    }

    /**
     * Empties each store in place, so references handed out earlier see the removal, unlike
     * resetCaches. The flags and lastTimestamp are left as they are. Needs resetCaches to have
     * run, since the store fields start null.
     */
    void clear() {
        faceCache.clear();
        bodyCache.clear();
        eyeCache.clear();
        portraitSegmentCache.clear();
        faceSegmentCache.clear();
        acneCache.clear();
        skinSegmentCache.clear();
    }

    public DualMapCache<Long, FrameResult> getAcneCache() {
        return acneCache;
    }

    public DualMapCache<Long, BodyKeypoints> getBodyCache() {
        return bodyCache;
    }

    /**
     * Body keys are frame numbers, as getBodyAtMicros shows, not microseconds.
     */
    public Set<Long> getBodyKeys() {
        return bodyCache.keySet();
    }

    public DualMapCache<Long, EyeKeypoints> getEyeCache() {
        return eyeCache;
    }

    public DualMapCache<Long, SceneResult> getFaceSegmentCache() {
        return faceSegmentCache;
    }

    public DualMapCache<Long, FaceResult> getFaceCache() {
        return faceCache;
    }


    public Set<Long> getFaceKeys() {
        return faceCache.keySet();
    }

    public DualMapCache<Long, TrackInfo> getPortraitSegmentCache() {
        return portraitSegmentCache;
    }

    public Set<Long> getPortraitSegmentKeys() {
        return portraitSegmentCache.keySet();
    }

    public DualMapCache<Long, ModelSpec> getSkinSegmentCache() {
        return skinSegmentCache;
    }

    public FrameResult getAcne(long timestamp) {
        return acneCache.get(timestamp);
    }

    /**
     * The body cache is keyed by frame number, not by microseconds. The timestamp is converted
     * before lookup, unlike the other getters, which use the key as given.
     */
    public BodyKeypoints getBodyAtMicros(long timestamp) {
        return getBody(microsToFrames(timestamp));
    }

    /**
     * Uses the frame number directly as the key, with no conversion.
     */
    public BodyKeypoints getBody(long frame) {
        return bodyCache.get(frame);
    }

    /**
     * @param timestamp 单位 微秒
     */
    public BodyKeypoints getBodyOrDefault(long timestamp) {
        // Goes through getBodyAtMicros, so the timestamp becomes a frame first: 1,000,000 µs reads
        // frame 60.
        BodyKeypoints value = getBodyAtMicros(timestamp);
        return value != null ? value : defaultBody;
    }

    public EyeKeypoints getEye(long timestamp) {
        return eyeCache.get(timestamp);
    }

    public EyeKeypoints getEyeOrDefault(long timestamp) {
        EyeKeypoints value = getEye(timestamp);
        return value != null ? value : defaultEye;
    }

    public FaceResult getFace(long timestamp) {
        return faceCache.get(timestamp);
    }

    public FaceResult getFaceOrDefault(long timestamp) {
        FaceResult value = getFace(timestamp);
        return value != null ? value : defaultFace;
    }

    public SceneResult getFaceSegment(long timestamp) {
        return faceSegmentCache.get(timestamp);
    }

    public TrackInfo getPortraitSegment(long timestamp) {
        return portraitSegmentCache.get(timestamp);
    }

    public ModelSpec getSkinSegment(long timestamp) {
        return skinSegmentCache.get(timestamp);
    }

    /**
     * Replaces the cache objects instead of clearing them, so references taken earlier through the
     * getters keep pointing at the old instances. Only the face, body and portrait segment caches
     * write through to DetectCache.
     */
    public void resetCaches() {
        faceCache = new DualMapCache<>(faceSaveListener);
        bodyCache = new DualMapCache<>(bodySaveListener);
        eyeCache = new DualMapCache<>();
        portraitSegmentCache = new DualMapCache<>(portraitSegmentSaveListener);
        faceSegmentCache = new DualMapCache<>();
        acneCache = new DualMapCache<>();
        skinSegmentCache = new DualMapCache<>();

        // Clears the last timestamp and every readiness flag, so readiness has to be set again for
        // the new stores.
        lastTimestamp = 0;
        faceReady = false;
        bodyReady = false;
        faceSegmentReady = false;
        eyeReady = false;
        portraitSegmentReady = false;
        acneReady = false;
        skinSegmentReady = false;

    }
}
