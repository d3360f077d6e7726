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
     * Frame numbers come from microsecond timestamps at this rate, so one frame is about 16,667
     * µs.
     */
    public static final int FRAME_RATE = 60;
    public static final FaceResult defaultFrame = FaceResult.empty();
    /**
     * Shared fallback returned by getBlockOrDefault when no entry exists. It holds a one-element
     * zero array, and every caller gets the same instance.
     */
    public static final BodyKeypoints defaultBlock = new BodyKeypoints(new float[]{0});
    public static final EyeKeypoints defaultRange = EyeKeypoints.empty();

    private static final class SingletonHolder {
        private static final VideoDataCache INSTANCE = new VideoDataCache();
    }

    /**
     * 微秒时间戳转换为帧序号（每秒 60 帧）
     */
    public static long microsToFrames(long micros) {
        // Rounds to the nearest frame rather than truncating. For example, 1,000,000 µs gives 60,
        // 16,667 µs gives 1, and 8,333 µs gives 0.
        return Math.round(micros / 1_000_000.0 * FRAME_RATE);
    }

    public static long microsToIndex(long micros) {
        // Integer division into 30-frame buckets, which is half a second at 60 fps. For example,
        // 1,000,000 µs is 60 frames and lands in bucket 2.
        return microsToFrames(micros) / 30L;
    }

    public static long framesToMicros(long frames) {
        // Inverse of microsToFrames, rounded to the nearest microsecond. For example, 1 frame
        // gives 16,667 µs, which converts back to 1.
        return Math.round(frames / (double) FRAME_RATE * 1_000_000);
    }

    public static VideoDataCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * These fields stay null until resetCaches() runs, so clear() and every lookup must come after
     * it.
     */
    private DualMapCache<Long, FaceResult> frameCache;            // 帧缓存

    private DualMapCache<Long, BodyKeypoints> blockCache;

    private DualMapCache<Long, EyeKeypoints> rangeCache;         // 区间缓存
    private DualMapCache<Long, TrackInfo> sliceCache;
    private DualMapCache<Long, SceneResult> indexCache;      // 索引缓存
    private DualMapCache<Long, FrameResult> metaCache;      // metadata缓存
    private DualMapCache<Long, ModelSpec> keyCache;

    /**
     * Written by decoder and detector callbacks on their own threads and read elsewhere, hence
     * volatile.
     */
    public volatile long lastTimestamp;

    public volatile boolean faceReady;
    public volatile boolean bodyReady;
    volatile boolean faceSegmentReady;
    volatile boolean eyeReady;
    public volatile boolean portraitSegmentReady;
    volatile boolean acneReady;
    volatile boolean skinSegmentReady;

    /**
     * Writes each successful frame put through to DetectCache. Failed puts are not saved.
     */
    private final DualMapCache.CacheListener<Long, FaceResult> frameEvictionListener = new DualMapCache.CacheListener<Long, FaceResult>() {
        @Override
        public void onPut(Long key, FaceResult value, boolean isPutFailed) {
            if (!isPutFailed) {
                DetectCache.saveFace(key, value);
            }
        }
    };
    private final DualMapCache.CacheListener<Long, BodyKeypoints> blockEvictionListener = new DualMapCache.CacheListener<Long, BodyKeypoints>() {
        @Override
        public void onPut(Long key, BodyKeypoints value, boolean isPutFailed) {
            if (!isPutFailed) {
                DetectCache.saveBody(key, value);
            }
        }
    };
    private final DualMapCache.CacheListener<Long, TrackInfo> sliceEvictionListener = new DualMapCache.CacheListener<Long, TrackInfo>() {
        @Override
        public void onPut(Long key, TrackInfo value, boolean isPutFailed) {
            DetectCache.saveHumanSegment(key, value);
        }
    };

    private VideoDataCache() {

    }

    /**
     * Empties the current cache instances but leaves the ready flags and lastTimestamp as they
     * are.
     */
    void clear() {
        frameCache.clear();
        blockCache.clear();
        rangeCache.clear();
        sliceCache.clear();
        indexCache.clear();
        metaCache.clear();
        keyCache.clear();
    }

    public DualMapCache<Long, FrameResult> getMetaCache() {
        return metaCache;
    }

    public DualMapCache<Long, BodyKeypoints> getBlockCache() {
        return blockCache;
    }

    public Set<Long> getBlockKeys() {
        return blockCache.keySet();
    }

    public DualMapCache<Long, EyeKeypoints> getRangeCache() {
        return rangeCache;
    }

    public DualMapCache<Long, SceneResult> getIndexCache() {
        return indexCache;
    }

    public DualMapCache<Long, FaceResult> getFrameCache() {
        return frameCache;
    }


    public Set<Long> getFrameKeys() {
        return frameCache.keySet();
    }

    public DualMapCache<Long, TrackInfo> getSliceCache() {
        return sliceCache;
    }

    public Set<Long> getSliceKeys() {
        return sliceCache.keySet();
    }

    public DualMapCache<Long, ModelSpec> getKeyCache() {
        return keyCache;
    }

    public FrameResult getMeta(long timestamp) {
        return metaCache.get(timestamp);
    }

    /**
     * The block cache is keyed by frame number, not by microseconds. The timestamp is converted
     * before lookup, unlike the other getters, which use the key as given.
     */
    public BodyKeypoints getBlockAtMicros(long timestamp) {
        return getBlock(microsToFrames(timestamp));
    }

    public BodyKeypoints getBlock(long frame) {
        return blockCache.get(frame);
    }

    /**
     * @param timestamp 单位 微秒
     */
    public BodyKeypoints getBlockOrDefault(long timestamp) {
        BodyKeypoints value = getBlockAtMicros(timestamp);
        return value != null ? value : defaultBlock;
    }

    public EyeKeypoints getRange(long timestamp) {
        return rangeCache.get(timestamp);
    }

    public EyeKeypoints getRangeOrDefault(long timestamp) {
        EyeKeypoints value = getRange(timestamp);
        return value != null ? value : defaultRange;
    }

    public FaceResult getFrame(long timestamp) {
        return frameCache.get(timestamp);
    }

    public FaceResult getFrameOrDefault(long timestamp) {
        FaceResult value = getFrame(timestamp);
        return value != null ? value : defaultFrame;
    }

    public SceneResult getIndex(long timestamp) {
        return indexCache.get(timestamp);
    }

    public TrackInfo getSlice(long timestamp) {
        return sliceCache.get(timestamp);
    }

    public ModelSpec getKey(long timestamp) {
        return keyCache.get(timestamp);
    }

    /**
     * Replaces the cache objects instead of clearing them, so references taken earlier through the
     * getters keep pointing at the old instances. Only the frame, block and slice caches write
     * through to DetectCache.
     */
    public void resetCaches() {
        frameCache = new DualMapCache<>(frameEvictionListener);
        blockCache = new DualMapCache<>(blockEvictionListener);
        rangeCache = new DualMapCache<>();
        sliceCache = new DualMapCache<>(sliceEvictionListener);
        indexCache = new DualMapCache<>();
        metaCache = new DualMapCache<>();
        keyCache = new DualMapCache<>();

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
