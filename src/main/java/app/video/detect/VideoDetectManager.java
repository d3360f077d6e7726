/*
 * Runs detection for one video at a time. initialize resets the shared VideoDataCache, hands each
 * store to its detector and starts loading saved face, body and portrait results from DetectCache.
 * The start methods then queue detectors on a background AsyncDetectService or create a decoder
 * that fills the face and body stores. Each OrLoad method reads a store and, on a miss, runs that
 * detector on the given frame, then reads again. Progress and completion reach a single
 * PlaybackListener on the main thread through dispatchSeek and dispatchPrepared, and release
 * undoes initialize, freeing detectors in the background.
 */
package app.video.detect;

import android.net.Uri;
import android.util.Log;

import app.util.ThreadUtils;
import app.face.detect2.AcneDetector;
import app.face.detect2.CachedFrameDetector;
import app.face.detect2.EyeDetector;
import app.face.detect2.FaceDetector2;
import app.face.detect2.FaceSegmentDetector;
import app.face.detect2.HumanSegmenter;
import app.face.detect2.PortraitSegmenter;
import app.face.detect2.VideoDetector;
import app.pose.BodyKeypoints;
import app.pose.EyeKeypoints;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.ModelSpec;
import app.pose.SceneResult;
import app.pose.TrackInfo;
import app.util.Assertions;
import app.util.UriUtils;
import app.video.detect.source.AsyncDetectService;
import app.video.detect.source.DualMapCache;
import app.detect.cache.DetectCache;

import java.util.Map;

public class VideoDetectManager {

    /**
     * 监听视频加载和播放进度
     */
    public interface PlaybackListener {
        void onPrepared(); // 准备就绪

        void onSeek(long timestamp); // 进度更新
    }

    private static final class SingletonHolder {
        private static final VideoDetectManager INSTANCE = new VideoDetectManager();
    }

    public static VideoDetectManager getInstance() {
        return VideoDetectManager.SingletonHolder.INSTANCE;
    }

    /**
     * Checked by every start method, both completion callbacks and flushCaches. It is volatile
     * because those callbacks arrive from other threads while release may flip it.
     */
    private volatile boolean initialized = false;
    private String videoUrl;
    private PlaybackListener listener;
    private AsyncDetectService dataSource; // 后台计算线程
    /**
     * Created lazily by startDecoder and nulled by releaseDecoder, which also runs from the
     * decoder's own onFinish callback.
     */
    private volatile VideoDetector decoder; // 视频解码器
    /**
     * Detector fields are set in initialize and nulled in release. Each one is built around one
     * VideoDataCache store.
     */
    private FaceDetector2 faceDetector;
    private CachedFrameDetector bodyDetector;
    private FaceSegmentDetector faceSegmentDetector;
    private EyeDetector eyeDetector;
    private PortraitSegmenter portraitSegmenter;
    private AcneDetector acneDetector;
    private HumanSegmenter humanSegmenter;

    private VideoDetectManager() {
    }

    // 后台检测就绪
    private final AsyncDetectService.DetectCallback dataSourceListener = new AsyncDetectService.DetectCallback() {

        @Override
        public void onFrame(long timestamp) {
            dispatchSeek(timestamp);
        }

        @Override
        public void onDetectionDone() {
            // Drops a callback arriving after release, since the detector fields read below are
            // nulled there.
            if (!initialized) return;

            // Copies each background detector's state into the shared flags before notifying, so
            // onPrepared sees them. Face and body readiness are set by the decoder callback
            // instead.
            VideoDataCache.getInstance().eyeReady = eyeDetector.isAllCached();
            VideoDataCache.getInstance().faceSegmentReady = faceSegmentDetector.isInitialized();
            VideoDataCache.getInstance().portraitSegmentReady = portraitSegmenter.isReady();
            VideoDataCache.getInstance().acneReady = acneDetector.isAllCached();
            VideoDataCache.getInstance().skinSegmentReady = humanSegmenter.isReady();
            dispatchPrepared();
        }
    };

    // 视频解码器就绪
    private final VideoDetector.VideoListener decoderListener = new VideoDetector.VideoListener() {
        @Override
        public void onFrame(long timestamp) {
            dispatchSeek(timestamp);
            VideoDataCache.getInstance().lastTimestamp = timestamp;
        }

        @Override
        public void onFinish() {
            if (!initialized) return;

            // The decoder has filled both the face and body caches by now, so both are marked
            // ready before the decoder is dropped.
            VideoDataCache.getInstance().faceReady = true;
            VideoDataCache.getInstance().bodyReady = true;
            releaseDecoder(); // 完成后就释放视频解码器
            // These null checks guard against release having cleared the fields.
            if (faceDetector != null)
                faceDetector.setForceReady(true);

            if (bodyDetector != null) bodyDetector.setReady(true);
            dispatchPrepared();
        }
    };

    /**
     * Does nothing before initialize or after release, when dataSource is null.
     */
    public void seekDataSource(long timestamp) {
        if (dataSource != null) dataSource.seekTo(timestamp);
    }

    /**
     * Requires initialize() first, because acneDetector is null before that.
     */
    public void setAcneListener(AcneDetector.DetectListener listener) {
        acneDetector.setListener(listener);
    }

    /**
     * Must follow initialize, because dataSource is used without a null check. The data source
     * gets the internal callback, not the given listener; the listener hears events only through
     * dispatchSeek and dispatchPrepared.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        dataSource.setCallback(dataSourceListener);
    }

    public void startAcneLoading() {
        if (!initialized) return;

        dataSource.addDetector(acneDetector);
    }

    public void startDecoder() {
        if (!initialized) {
            return;
        }

        // Builds at most one decoder at a time. A repeat call while it exists does nothing, but
        // once onFinish has released it, another call creates a new decoder and decodes again.
        if (decoder == null) {
            // 初始化视频解码器
            DualMapCache<Long, FaceResult> faceCache = VideoDataCache.getInstance().getFaceCache();
            DualMapCache<Long, BodyKeypoints> bodyCache = VideoDataCache.getInstance().getBodyCache();
            // The decoder writes into the same face and body cache instances that the detectors
            // created in initialize() use.
            decoder = new VideoDetector(faceCache, bodyCache);
            decoder.setListener(decoderListener);
            // 后台加载视频
            if (UriUtils.isUriString(videoUrl)) {
                Uri uri = Uri.parse(videoUrl);
                decoder.loadVideo(uri);
            } else {
                decoder.loadVideoPath(videoUrl);
            }
        }
    }

    public void startBodyLoading() {
        if (!initialized) return;

        // 添加后台模型计算线程
        dataSource.addDetector(bodyDetector);
    }

    public void startFaceLoading() {
        if (!initialized) return;

        dataSource.addDetector(faceDetector);
    }

    public void startPortraitSegmentLoading() {
        if (!initialized) return;

        dataSource.addDetector(portraitSegmenter);
    }

    /**
     * Both reads convert the microsecond timestamp to a frame, since the body store is keyed by
     * frame. The result comes only from the second read, so a detection that stores nothing, or a
     * null bodyDetector, gives null.
     */
    public BodyKeypoints getBodyOrLoad(byte[] imageData, int width, int height, long timestamp) {
        BodyKeypoints value = VideoDataCache.getInstance().getBodyAtMicros(timestamp);
        if (value != null) {
            return value;
        } else if (bodyDetector != null) {
            bodyDetector.detect(imageData, width, height, timestamp);
            // Reports the timestamp as a seek event after a fresh detection, delivered on the main
            // thread.
            dispatchSeek(timestamp);
        }
        return VideoDataCache.getInstance().getBodyAtMicros(timestamp);
    }

    /**
     * Same read, detect and reread pattern as the body loader, but keyed by the timestamp as
     * given.
     */
    public EyeKeypoints getEyeOrLoad(byte[] imageData, int width, int height, long timestamp) {
        EyeKeypoints value = VideoDataCache.getInstance().getEye(timestamp);
        if (value != null) {
            return value;
        } else if (eyeDetector != null) {
            eyeDetector.detect(imageData, width, height, timestamp);
            dispatchSeek(timestamp);
        }
        return VideoDataCache.getInstance().getEye(timestamp);
    }

    /**
     * Also passed as the face source to the face segment, eye and acne loaders, so they reuse
     * cached face results and only detect on a miss.
     */
    private FaceResult getFaceOrLoad(byte[] imageData, int width, int height, long timestamp) {
        FaceResult value = VideoDataCache.getInstance().getFace(timestamp);
        if (value != null) {
            return value;
        } else if (faceDetector != null) {
            faceDetector.detect(imageData, width, height, timestamp);
            dispatchSeek(timestamp);
        }
        return VideoDataCache.getInstance().getFace(timestamp);
    }

    public SceneResult getFaceSegmentOrLoad(byte[] imageData, int width, int height, long timestamp) {
        SceneResult value = VideoDataCache.getInstance().getFaceSegment(timestamp);
        if (value != null) {
            return value;
        }
        // faceSegmentDetector wraps faceSegmentCache, so it is the loader that fills the face
        // segment results.
        if (faceSegmentDetector != null) {
            faceSegmentDetector.detect(imageData, width, height, timestamp);
            dispatchSeek(timestamp);
        }
        return VideoDataCache.getInstance().getFaceSegment(timestamp);
    }

    public TrackInfo getPortraitSegmentOrLoad(byte[] imageData, int width, int height, long timestamp) {
        TrackInfo value = VideoDataCache.getInstance().getPortraitSegment(timestamp);
        if (value != null) {
            return value;
        }

        // portraitSegmenter wraps portraitSegmentCache, so it is the loader that fills the portrait
        // segment results.
        if (portraitSegmenter != null) {
            portraitSegmenter.detect(imageData, width, height, timestamp);
            dispatchSeek(timestamp);
        }
        return VideoDataCache.getInstance().getPortraitSegment(timestamp);
    }

    /**
     * humanSegmenter was given the skin segment store in initialize, so its detect is what fills
     * these results.
     */
    public ModelSpec getSkinSegmentOrLoad(byte[] imageData, int width, int height, long timestamp) {
        ModelSpec value = VideoDataCache.getInstance().getSkinSegment(timestamp);
        if (value != null) {
            return value;
        }

        if (humanSegmenter != null) {
            humanSegmenter.detect(imageData, width, height, timestamp);
            dispatchSeek(timestamp);
        }
        return VideoDataCache.getInstance().getSkinSegment(timestamp);
    }


    /**
     * @param videoUrl     localFilepath or uri
     */
    public void initialize(String videoUrl, boolean isColdVideo) {
        Log.d("VideoDetectManager2", "initVideo: ");
        // A second initialize without release raises an assertion and leaves the running session
        // untouched.
        if (initialized) {
            Assertions.assertTrueWithMessage(false, VideoDetectManager.class.getName() + " 初始化失败");
            return;
        }
        // Set before DetectCache.load below, so flushCaches, which that load calls back into,
        // passes its initialized check.
        initialized = true;
        this.videoUrl = videoUrl;
        if (UriUtils.isUriString(videoUrl)) {
            Uri uri = Uri.parse(videoUrl);
            dataSource = new AsyncDetectService(uri);
        } else {
            dataSource = new AsyncDetectService(videoUrl);
        }

        // Must come before the stores are fetched, because it replaces them, and the detectors
        // must hold the same instances the getters return.
        VideoDataCache.getInstance().resetCaches();

        DualMapCache<Long, FaceResult> faceCache = VideoDataCache.getInstance().getFaceCache();
        DualMapCache<Long, BodyKeypoints> bodyCache = VideoDataCache.getInstance().getBodyCache();
        DualMapCache<Long, EyeKeypoints> eyeCache = VideoDataCache.getInstance().getEyeCache();
        DualMapCache<Long, TrackInfo> portraitSegmentCache = VideoDataCache.getInstance().getPortraitSegmentCache();
        DualMapCache<Long, SceneResult> faceSegmentCache = VideoDataCache.getInstance().getFaceSegmentCache();
        DualMapCache<Long, FrameResult> acneCache = VideoDataCache.getInstance().getAcneCache();
        DualMapCache<Long, ModelSpec> skinSegmentCache = VideoDataCache.getInstance().getSkinSegmentCache();

        // Saved results arrive through this callback. flushCaches applies only the call with isEnd
        // set.
        DetectCache.load(videoUrl, isColdVideo, (isEnd, faceKeypoints, bodyKeypoints, portraitSegments) ->
                flushCaches(faceCache, bodyCache, portraitSegmentCache, isEnd, faceKeypoints, bodyKeypoints, portraitSegments));

        faceDetector = new FaceDetector2(faceCache);
        bodyDetector = new CachedFrameDetector(bodyCache);

        faceSegmentDetector = new FaceSegmentDetector(faceSegmentCache);
        faceSegmentDetector.setCallback(this::getFaceOrLoad);

        eyeDetector = new EyeDetector(eyeCache);
        eyeDetector.setDetector(this::getFaceOrLoad);

        portraitSegmenter = new PortraitSegmenter(portraitSegmentCache);

        acneDetector = new AcneDetector(acneCache);
        acneDetector.setDetector(this::getFaceOrLoad);

        humanSegmenter = new HumanSegmenter(skinSegmentCache);
    }

    /**
     * Calls the listener directly on the main thread and otherwise posts there. The posted path
     * reads listener again when it runs, so a release in between suppresses the call.
     */
    void dispatchPrepared() {
        if (ThreadUtils.isMainThread()) {
            if (listener != null) {
                listener.onPrepared();
            }
        } else {
            ThreadUtils.runOnMainThread(this::notifyPreparedInternal);
        }
    }

    private void notifyPreparedInternal() {
        if (listener != null) {
            listener.onPrepared();
        }
    }

    /**
     * The lambda captures this call's timestamp, so each posted seek reports its own value, with
     * the same listener recheck as dispatchPrepared.
     */
    public void dispatchSeek(long timestamp) {
        if (ThreadUtils.isMainThread()) {
            if (listener != null) {
                listener.onSeek(timestamp);
            }
        } else {
            ThreadUtils.runOnMainThread(() -> notifySeekInternal(timestamp));
        }
    }

    private void notifySeekInternal(long timestamp) {
        if (listener != null) {
            listener.onSeek(timestamp);
        }
    }

    public void release() {
        Log.d("VideoDetectManager2", "release: ");
        if (!initialized) {
            return;
        }
        // Cleared first, so callbacks and flushCaches arriving from other threads during teardown
        // return early.
        initialized = false;
        listener = null;

        if (dataSource != null) {
            dataSource.release();
            dataSource = null;
        }
        releaseDecoder();
        // Empties the same store instances the detectors and decoder were given, rather than
        // replacing them.
        VideoDataCache.getInstance().clear();

        // Local copies let the fields be nulled now while the background task still releases the
        // old objects, so a later initialize can assign new detectors without waiting.
        FaceDetector2 faceDetector = this.faceDetector;
        CachedFrameDetector bodyDetector = this.bodyDetector;
        FaceSegmentDetector faceSegmentDetector = this.faceSegmentDetector;
        EyeDetector eyeDetector = this.eyeDetector;
        PortraitSegmenter portraitSegmenter = this.portraitSegmenter;
        AcneDetector acneDetector = this.acneDetector;
        HumanSegmenter humanSegmenter = this.humanSegmenter;

        this.faceDetector = null;
        this.bodyDetector = null;
        this.faceSegmentDetector = null;
        this.eyeDetector = null;
        this.portraitSegmenter = null;
        this.acneDetector = null;
        this.humanSegmenter = null;

        // 异步释放资源
        ThreadUtils.runBackground(() -> {
            try {
                faceDetector.release();
                // The body detector is reset rather than released. Any throw is logged, and the
                // calls after it in this block do not run.
                bodyDetector.reset();
                faceSegmentDetector.release();
                eyeDetector.release();
                portraitSegmenter.release();
                acneDetector.release();
                humanSegmenter.release();
            } catch (Throwable e) {
                Assertions.logThrowable(e);
            }
        });
    }

    /**
     * The null check means repeat calls, from onFinish and then release, do nothing after the
     * first.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }


    private void flushCaches(
            DualMapCache<Long, FaceResult> faceCache,
            DualMapCache<Long, BodyKeypoints> bodyCache,
            DualMapCache<Long, TrackInfo> portraitSegmentCache,
            boolean isEnd,
            Map<Long, FaceResult> faceKeypoints,
            Map<Long, BodyKeypoints> bodyKeypoints,
            Map<Long, TrackInfo> portraitSegments
    ) {
        // Drops results that arrive for a session already released.
        if (!initialized) {
            return;
        }

        // Only the final batch is applied, and it goes into the stores captured at initialize, not
        // whatever VideoDataCache holds by now.
        if (!isEnd) return;
        faceCache.putAllPrimary(faceKeypoints);
        bodyCache.putAllPrimary(bodyKeypoints);
        portraitSegmentCache.putAllPrimary(portraitSegments);
    }
}
