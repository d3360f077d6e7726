package app.render.effect;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.filter.egl.EglCore;
import app.filter.audio.AudioTrackPlayer;
import app.gl.GlUtil;
import app.prefs.DebugConfig;
import androidx.core.util.Consumer;

import app.beauty.editor.render.RenderStateListener;
import app.render.pipeline.ExportCallback;
import app.render.pipeline.GlRenderThread;
import app.util.Assertions;
import app.video.decode.CallbackUtils;
import app.video.decode.VideoDecoder2;

/**
 * 视频播放绘制：接收解码器回调、SurfaceHolder 回调与 GL 渲染线程回调
 */
public class VideoDrawer extends EffectPipeline implements VideoDecoder2.FrameListener, SurfaceHolder.Callback, GlRenderThread.GlRenderCallback {


    /**
     * Created and started in the constructor, so render-thread posts work from the moment the
     * drawer exists.
     */
    public GlRenderThread glRenderer;
    /** GL Surface 是否已创建 */
    public volatile boolean glReady = false;

    public VideoDecoder2 decoder;       //视频解码器

    public HandlerThread seekThread;
    public Handler seekHandler;
    public RenderStateListener listener;

    /** The video is open and its decoder prepared. */
    public volatile boolean prepared;
    /** prepareFirstFrame has run on the render thread. */
    public volatile boolean firstFrameReady;
    /** Frames drawn since the video was opened. */
    public volatile long drawnFrames;
    public volatile boolean restoringProject;
    public volatile boolean exporting;
    public volatile boolean useOriginal;
    public int maxFaceCount;
    public int maxBodyCount;

    /** 音频播放器，视频有音轨时创建 */
    public AudioTrackPlayer segmentFilter;

    /** VideoDecoder 是否在 seek 中  */
    public volatile boolean seeking;
    /** seek count 用来对抗异步 */
    public volatile int seekCount;

    /** Surface 宽度 */
    public int surfaceWidth;
    /** Surface 高度 */
    public int surfaceHeight;

    /** 最近一次设置的播放位置 */
    public long lastPositionUs;

    /**
     * The render thread starts here, before a decoder or surface exists; tasks posted early wait
     * on that thread.
     */
    public VideoDrawer() {
        initRenderer();
    }

    private void setRenderPaused(boolean paused) {
        if (glRenderer != null) {
            glRenderer.setPaused(paused);
        }
    }

    /**
     * Seeking is paused before playback stops, and the field is cleared so later calls see "no
     * video".
     */
    public final void releaseDecoder() {
        if (decoder != null) {
            decoder.pauseSeek();
            decoder.stopPlayback();
            decoder = null;
        }
    }

    /**
     * Runs on the render thread (posted by release). Queued seeks are dropped first, then
     * decoder, seek thread and audio player are freed, then the base pipeline, and the render
     * thread last.
     */
    private void releaseAll() {
        cancelPendingSeeks();
        releaseDecoder();
        if (seekThread != null) {
            seekThread.quit();
            seekThread = null;
        }
        if (segmentFilter != null) {
            segmentFilter.stop();
            segmentFilter.release();
            segmentFilter = null;
        }
        super.release();
        if (glRenderer != null) {
            glRenderer.release();
        }
    }

    /**
     * Opens the path, sets the position range from its duration and creates audio if there is a
     * track. The outcome goes to listener.onOpened, not to a callback.
     */
    private void openPath(String path) {
        boolean success;
        try {
            releaseDecoder();

            decoder = VideoDecoder2.openPath(path);
            resetDecoderPosition();
            prepareDecoder();
            createSegmentFilter();
            success = true;
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (listener != null) {
            listener.onPrepared(success);
        }
    }

    /**
     * Replaces any current decoder and only prepares it: no position reset and no audio player.
     * The outcome goes to the callback.
     */
    private void openPathAsync(String path, ExportCallback callback) {
        boolean success;
        try {
            releaseDecoder();

            decoder = VideoDecoder2.openPath(path);
            prepareDecoder();
            success = true;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onResult(success);
        }
    }

    private void openUri(Context context, Uri uri, ExportCallback callback) {
        boolean success;
        try {
            releaseDecoder();

            decoder = VideoDecoder2.openUri(context, uri);
            prepareDecoder();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (callback != null) {
            callback.onResult(success);
        }
    }

    /**
     * Like openPath but from a Uri, and any current decoder is freed first.
     */
    private void openUriAndStart(Context context, Uri uri) {
        boolean success;
        try {
            releaseDecoder();

            decoder = VideoDecoder2.openUri(context, uri);
            resetDecoderPosition();
            prepareDecoder();
            createSegmentFilter();
            success = true;
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (listener != null) {
            listener.onPrepared(success);
        }
    }

    /**
     * Runs on the seek thread. It stores the timestamp the decoder actually landed on, which can
     * differ from the target. The seeking flag is cleared no matter how many newer seeks are
     * queued.
     */
    private void seekInternal(long us) {
        if (decoder == null) {
            return;
        }
        long ts = decoder.seekAndGet(us);

        setPosition(ts);
        seeking = false;
    }

    /**
     * Runs on the seek thread. The count was taken when the seek was queued. seeking is cleared
     * only if no newer seek or pauseDecoder has bumped seekCount since then.
     */
    private void seekWithSync(long us, boolean isAsync, boolean isSync, int count) {
        if (decoder == null) {
            return;
        }
        decoder.seekFrame(us, isAsync, isSync);
        if (isSync) {
            if (seekCount == count) {
                seeking = false;
            }
        }
    }

    /**
     * Blocks the seek thread until the decoder reports ready. The callback then gets true.
     */
    private void flushDecoder(Consumer<Boolean> callback) {
        if (decoder == null) {
            return;
        }
        decoder.waitReady();
        seeking = false;
        if (callback != null) {
            callback.accept(true);
        }
    }

    /**
     * The task runs first, then the current frame is drawn if the decoder is idle.
     */
    private void runAndRefresh(Runnable runnable) {
        runnable.run();
        requestRender();
    }

    private void runAndRequestRender(Runnable runnable) {
        runnable.run();
        renderFrame(contentWidth, contentHeight);
    }

    public final void initRenderer() {
        this.glRenderer = new GlRenderThread();
        this.glRenderer.setCallback(this);
        this.glRenderer.start();
    }

    /**
     * Clears every queued seek, flush and sync task; one already running still finishes.
     */
    public final void cancelPendingSeeks() {
        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns 0x0 when there is no decoder.
     */
    public Size getVideoSize() {
        if (decoder != null) {
            return decoder.getSize();
        }
        return new Size(0, 0);
    }

    public Size getSurfaceSize() {
        return new Size(surfaceWidth, surfaceHeight);
    }

    public int getVideoWidth() {
        if (decoder != null) {
            return decoder.getHeight();
        }
        return 0;
    }

    public int getVideoHeight() {
        if (decoder != null) {
            return decoder.getWidth();
        }
        return 0;
    }

    public long getDurationUs() {
        if (decoder != null) {
            return decoder.getDuration();
        }
        return 0;
    }

    /**
     * With no decoder this falls back to 24 fps: 1000000 / 24 = 41666 us after integer division.
     */
    public long getFrameIntervalUs() {
        if (decoder != null) {
            return decoder.getFrameInterval();
        }
        return 1000000 / 24;
    }

    public int getDecoderRotation() {
        return decoder != null ? decoder.getFrameRate() : -1;
    }

    public long getDecoderPositionUs() {
        if (decoder != null) {
            return decoder.getCurrentPosition();
        }
        return 0L;
    }

    /**
     * Keeps the last position here as well as in the pipeline: the edit passes read the previous
     * and the current time to find their segments.
     */
    public void setPosition(long ts) {
        setLastTimeUsAll(lastPositionUs);
        lastPositionUs = ts;
        setTimeUsAll(ts);
    }

    /** A freshly opened video starts at 0. */
    public void resetPosition(long durationUs) {
        drawnFrames = 0;
        firstFrameReady = false;
        setPosition(0L);
    }

    /** 在 GLThread 设置渲染暂停状态 */
    public void setFrozen(boolean paused) {
        postToThread(() -> this.setRenderPaused(paused));
    }

    /** 在 GLThread 打开视频路径并准备解码器 */
    public void loadVideoPath(String path) {
        postToThread(() -> openPath(path));
    }

    /** 在 GLThread 打开视频路径并准备解码器，结果通过回调返回 */
    public void queueOpenPathAsync(String path, ExportCallback callback) {
        postToThread(() -> openPathAsync(path, callback));
    }

    /** 在 GLThread 打开视频 Uri 并准备解码器，结果通过回调返回 */
    public void queueOpenUriAsync(Context context, Uri uri, ExportCallback callback) {
        postToThread(() -> openUri(context, uri, callback));
    }

    /** 按解码器时长重置播放位置 */
    public void resetDecoderPosition() {
        initialize(false);

        try {
            resetPosition(decoder != null ? decoder.getDuration() : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 在 GLThread 打开视频 Uri 并准备解码器 */
    public void loadVideoUri(Context context, Uri uri) {
        postToThread(() -> openUriAndStart(context, uri));
    }

    /** 准备解码器 */
    public final void prepareDecoder() {
        // Does nothing if already prepared, so repeated opens or calls are harmless. Failures are
        // logged and rethrown, so the open reports them.
        if (decoder == null) {
            Log.e("VideoDrawer", "prepareDecode: VideoDecoder is null");
            return;
        }
        if (decoder.isReady()) return;

        try {
            decoder.updateFrameDuration();
            decoder.setCallback(this);
            decoder.startTrackDecode(getPrePass().getTextureId());
        } catch (Exception e) {
            Log.e("VideoDrawer", "prepareDecoder: decoder prepare failed");
            throw new RuntimeException(e);
        }
    }

    /** 视频有音轨时创建音频播放器 */
    public final void createSegmentFilter() {
        try {
            if (decoder != null && decoder.hasAudioTrack()) {
                segmentFilter = new AudioTrackPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 开始播放视频 */
    public void startDecoder() {
        if (decoder == null || decoder.isDecoding()) {
            Log.e("VideoDrawer", "start: can't start decoder");
            return;
        }
        if (!decoder.isReady()) {
            Log.e("VideoDrawer", "start: decoder is not prepared");
            return;
        }
        cancelPendingSeeks();
        if (segmentFilter != null) {
            segmentFilter.start();
        }
        if (decoder != null) {
            decoder.requestDecode(true, 1f);
        }
    }

    /** 停止视频播放 */
    public void stopSegmentFilter() {
        if (segmentFilter != null) {
            segmentFilter.stop();
        }
        if (decoder != null) {
            decoder.pauseSeek();
        }
    }

    /** 在 GLThread 开始播放 */
    public void queueStart() {
        postToThread(this::startDecoder);
    }

    /** 在 GLThread 停止播放 */
    public void queueStop() {
        postToThread(this::stopSegmentFilter);
    }

    @Override
    public void postToGl(Runnable task) {
        if (glRenderer != null && task != null) {
            glRenderer.post(() -> runAndRefresh(task));
        }
    }

    public void postToGlThread(Runnable task) {
        if (glRenderer != null && task != null) {
            glRenderer.post(() -> runAndRequestRender(task));
        }
    }

    @Override
    public void postToThread(Runnable task) {
        if (glRenderer != null) glRenderer.post(task);
    }

    /**
     * The task is only queued, while renderFrame(true) runs at once on the calling thread, so it
     * does not wait for the task.
     */
    public void postToPreview(Runnable task) {
        if (glRenderer != null) {
            glRenderer.post(task);
            renderFrame(true);
        }
    }

    /**
     * The count is taken before posting so the task can tell whether it is still the latest. A
     * sync seek drops older queued seeks and marks the decoder busy.
     */
    public void seekTo(long us, boolean isAsync, boolean isSync) {
        if (this.decoder == null) {
            return;
        }
        int count = nextSeekCount();

        ensureSeekThread();
        if (isSync) {
            cancelPendingSeeks();
            decoder.setBusy(true);
        }
        seekHandler.post(() -> seekWithSync(us, isAsync, isSync, count));
    }

    public void flushAsync(final Consumer<Boolean> callback) {
        if (this.decoder == null) return;
        nextSeekCount();

        ensureSeekThread();
        seekHandler.post(() -> flushDecoder(callback));
    }

    /**
     * seeking=true drops queued seeks first, so only the newest target runs.
     */
    public void seekTo(long us, boolean seeking) {
        if (this.decoder == null) return;
        nextSeekCount();

        ensureSeekThread();
        if (seeking) {
            cancelPendingSeeks();
        }
        seekHandler.post(() -> seekInternal(us));
    }

    /**
     * Counts wrap to stay within 1..128: at 128 the next call resets to 0 and returns 1. Every
     * call also marks seeking.
     */
    public final int nextSeekCount() {
        seekCount = seekCount > 127 ? 0 : seekCount;
        int result = ++seekCount;
        seeking = true;
        return result;
    }

    public VideoDecoder2 getDecoder() {
        return decoder;
    }

    /**
     * Synchronized so calls from several threads make only one seek thread and handler.
     */
    public final synchronized void ensureSeekThread() {
        if (seekHandler == null) {
            seekThread = new HandlerThread("SeekThread");
            seekThread.start();
            seekHandler = new Handler(seekThread.getLooper());
        }
    }

    /** 刷新渲染器 */
    public void flushRenderer() {
        try {
            if (glRenderer != null && glRenderer.getRenderer() != null) {
                glRenderer.getRenderer().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 解码器未在解码时渲染当前帧 */
    public void requestRender() {
        if (decoder == null || decoder.isDecoding() || exporting) return;
        if (decoder.getSurfaceTexture() == null) return;

        if (glRenderer != null) {
            glRenderer.renderTexture(decoder.getSurfaceTexture());
        }
    }

    /** 把解码器当前纹理交给渲染线程，always 为 false 时仅在未解码时执行 */
    public void renderFrame(boolean always) {
        if (decoder == null) return;
        if (!always && decoder.isDecoding()) return;
        if (decoder.getSurfaceTexture() == null) return;

        if (glRenderer != null) {
            glRenderer.setTexture(decoder.getSurfaceTexture());
        }
    }

    /** 解码器未在解码时渲染最新一帧 */
    public void renderLatestFrame() {
       renderFrame(false);
    }

    /** 重新设置解码器回调 */
    public void reattachDecoder() {
        if (decoder == null) return;
        decoder.setCallback(this);
    }

    /** 恢复渲染线程 */
    public void resumeRenderer() {
        if (glRenderer != null) {
            glRenderer.resume();
        }
    }

    /** 暂停渲染线程 */
    public void pauseRenderer() {
        if (glRenderer != null) {
            glRenderer.pause();
        }
    }

    /** 作废当前 seek 并清除待处理的 seek 任务 */
    public void pauseDecoder() {
        seekCount++;
        seeking = false;
        if (decoder != null) {
            decoder.setBusy(true);
        }
        cancelPendingSeeks();
    }

    /** 设置播放 Surface */
    public void setSurfaceView(SurfaceView view) {
        view.getHolder().addCallback(this);
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        try {
            getPrePass().updateTransformMatrix(surfaceTexture);
            renderFrame(contentWidth, contentHeight);
            onFrameDrawn(lastPositionUs);
        } catch (Exception e) {
            if (DebugConfig.isDebugEnabled()) Assertions.logThrowable(e);
        }
    }

    /**
     * Fits the video aspect ratio inside the surface and centers it, then resizes the pipeline to
     * that rect inside the full surface.
     */
    public void resizeGl(int width, int height) {
        Size size = getVideoSize();
        RectF rect = GlUtil.getCenterInsideRect(width, height,
                (float) size.getWidth() / size.getHeight(), 0.01f);
        super.resizeAsync((int) rect.width(), (int) rect.height(), width, height);
    }

    @Override
    public void onFrameQueued(long index, long frameCount, long sampleCount, long pts) {
        if (listener != null) {
            listener.onSeekProgress(index, frameCount, sampleCount, pts);
        }
    }

    @Override
    public void onFrameTimestamp(long timestamp) {
        if (listener != null) {
            listener.onPlayTimeUpdate(timestamp);
        }
    }

    /**
     * Always returns true. Samples are dropped when there is no audio player or it is not ready.
     */
    @Override
    public boolean onAudioSample(byte[] data, long pts) {
        if (segmentFilter != null && segmentFilter.isReady()) {
            segmentFilter.write(data);
        }
        return true;
    }

    @Override
    public void onEnd() {
        renderFrame(true);
    }

    /** Playback stopped (paused, or the end of the range was reached). */
    @Override
    public void onDecodeDone(long pts) {
        if (segmentFilter != null) {
            segmentFilter.stop();
        }
        if (listener != null) {
            listener.onPlayStopped();
        }
    }

    /** Playback starts at pts. */
    @Override
    public void onSeekBegin(long pts) {
        if (listener != null) {
            listener.onPlayStarted();
        }
    }

    /**
     * After an error this drawer gets no more decoder callbacks.
     */
    @Override
    public void onError() {
        CallbackUtils.clearCallback(this);
    }

    public void onInit() {
    }

    @Override
    public void onSeekComplete(long reported, long target, long prevPts, long currentPts, long position, boolean accept) {
        if (listener != null) {
            listener.onProgress(reported, target, prevPts, currentPts, position, accept);
        }
    }

    @Override
    public boolean shouldRender(long position) {
        return true;
    }

    /** Looped playback went back to position. */
    @Override
    public void onSeekPrepare(long position) {
        setPosition(position);
    }

    @Override
    public void onFrameReady(long ts) {
        setPosition(ts);
    }

    /** A frame reached the surface. The first one is reported once after every open. */
    public void onFrameDrawn(long ts) {
        long count = ++drawnFrames;
        if (listener != null) {
            if (count == 1) {
                listener.onFirstFrameRendered();
            }
            listener.onFrameRendered(count);
        }
    }

    public boolean isGlReady() {
        return glReady;
    }

    public boolean isRendererEmpty() {
        return glRenderer == null || glRenderer.getRenderer() == null;
    }

    @Override
    public void onGlContextCreated() {
        Log.d("VideoDrawer", "onGLContextCreated: ");
    }

    @Override
    public void onGlSurfaceCreated() {
        Log.d("VideoDrawer", "onGLSurfaceCreated: ");
        glReady = true;
        requestRender();
        if (listener != null) {
            listener.onSurfaceReady();
        }
    }

    @Override
    public EGLContext getEglContext() {
        if (glRenderer != null && glRenderer.getEglCore() != null) {
            return glRenderer.getEglCore().getEglContext();
        }
        return null;
    }

    public EglCore getSegmentHolder() {
        if (glRenderer != null) {
            return glRenderer.getEglCore();
        }
        return null;
    }

    @Override
    public void onGlSurfaceDestroyed() {
        Log.d("VideoDrawer", "onGLSurfaceDestroyed: ");
        glReady = false;
    }

    @Override
    public void onGlContextShutdown() {
        Log.d("VideoDrawer", "onGLContextShutdown: ");
        if (listener != null) {
            listener.onRenderReleased();
        }
    }

    /** 正在 seek */
    public boolean isSeeking() {
        return seeking;
    }

    /** 是否正在解码 */
    public boolean isDecoderPlaying() {
        return decoder != null && decoder.isDecoding();
    }

    public boolean isPlaying() {
        return isDecoderPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True once prepareFirstFrame has run after the first frame was drawn. */
    public boolean hasFirstFrame() {
        return firstFrameReady;
    }

    public long getCurrentTime() {
        return lastPositionUs;
    }

    public long getDuration() {
        return getDurationUs();
    }

    /** Starts playback from the current position. */
    public void play() {
        queueStart();
    }

    /** Pauses playback on the render thread, after the work queued before. */
    public void pause() {
        queueStop();
    }

    /** Stops playback now and drops the queued seeks. */
    public void stop() {
        pauseDecoder();
        stopSegmentFilter();
    }

    /**
     * Runs on the render thread once the first frame is on screen: the edit passes get the
     * current time, then the callback hears that the edits can be loaded.
     */
    public void prepareFirstFrame(Consumer<Boolean> callback) {
        postToThread(() -> applyFirstFrame(callback));
    }

    private void applyFirstFrame(Consumer<Boolean> callback) {
        setPosition(lastPositionUs);
        firstFrameReady = true;
        if (callback != null) {
            callback.accept(Boolean.TRUE);
        }
    }

    /** Runs the task on the render thread after the work queued before it. */
    public void queueEvent(Runnable task) {
        postToThread(task);
    }

    /** While held, only the first and last passes run: the frame shows without edits. */
    public void setShowOriginal(boolean showOriginal) {
        setDualPass(showOriginal);
        postToThread(this::requestRender);
    }

    /** While a project is restored, the passes refresh their cached state on every frame. */
    public void setRestoringProject(boolean restoring) {
        restoringProject = restoring;
        postToThread(() -> setPendingRefreshAll(restoring));
    }

    public void setMaxFaceCount(int count) {
        maxFaceCount = count;
    }

    public void setMaxBodyCount(int count) {
        maxBodyCount = count;
    }

    /** The pass that places the frame in the view: zoom, pan and the background. */
    public EditBgFilter getTransformFilter() {
        return getPostPass();
    }

    // ---- the passes, under the names the panels ask for them ----

    /** Slim, long legs and stretch of the body tool. */
    public SlimEffect getBodyFilter() {
        return getSlimEffect();
    }

    /** Breast and neck of the body tool. */
    public BreastNeckDrawer getUpperBodyFilter() {
        return getBreastNeckDrawer();
    }

    public BellyEffect getBellyFilter() {
        return getBellyEffect();
    }

    public ButtsEffect getButtFilter() {
        return getButtsEffect();
    }

    public BodyMagicFilter getEffectControl() {
        return getBodyMagicFilter();
    }

    public StretchFilter getEffectFilter() {
        return getStretchFilter();
    }

    /** Stereo face. */
    public FaceSlimEffect getInputGuard() {
        return getFaceSlimEffect();
    }

    public FaceReshapeFilter getFaceRenderer() {
        return getFaceReshapeFilter();
    }

    public FaceMagicRenderer getFaceMagicFilter() {
        return getFaceMagicRenderer();
    }

    /** Beauty (smooth, acne, teeth...) with its brushed masks. */
    public SlimFaceFilter2 getPlaybackController() {
        return getSlimFaceFilter2();
    }

    public SlimFaceFilter2 getBeautyEngine() {
        return getSlimFaceFilter2();
    }

    /** Manual slim face strokes. */
    public SlimFaceFilter getSlimEngine() {
        return getSlimFaceFilter();
    }

    /** Beauty, showing the mask of the part being picked. */
    public SlimFaceFilter2 getEffectPipeline() {
        return getSlimFaceFilter2();
    }

    public ToneEditEffect getTouchController() {
        return getToneEditEffect();
    }

    public CurveToneRenderPass getCurveToneRenderer() {
        return getCurveToneRenderPass();
    }

    public SplitToneEffect getSplitToneRenderer() {
        return getSplitToneEffect();
    }

    public GrainFilter getGrainRender() {
        return getGrainFilter();
    }

    public HslFilter getTimeline() {
        return getHslFilter();
    }

    public SkinToneFilter getSkinToneRenderer() {
        return getSkinToneFilter();
    }

    public FilterStackFilter getFilterDrawer() {
        return getFilterStackFilter();
    }

    public SmoothBodyEffect getContrastView() {
        return getSmoothBodyEffect();
    }

    public VideoEffectFilter getEffectRenderer() {
        return getVideoEffectFilter();
    }

    /** The last pass: where the frame sits in the view, and reading it back. */
    public EditBgFilter getBgFilter() {
        return getPostPass();
    }

    public EditBgFilter getRenderer() {
        return getPostPass();
    }

    public EditBgFilter getPreviewInfo() {
        return getPostPass();
    }

    public EditBgFilter getRenderParams() {
        return getPostPass();
    }

    public EditBgFilter getViewportHelper() {
        return getPostPass();
    }

    public EditBgFilter getViewport() {
        return getPostPass();
    }

    public EditBgFilter getViewHelper() {
        return getPostPass();
    }

    public EditBgFilter getEditorRender() {
        return getPostPass();
    }

    public EditBgFilter getDisplayInfo() {
        return getPostPass();
    }

    public long getVideoDuration() {
        return getDurationUs();
    }

    /** The effect layers are rebuilt for the current time. */
    public void refreshEffects() {
        refreshRender();
    }

    public void refreshPreview() {
        requestRender();
    }

    /** Runs the task on the render thread after the frames queued before it. */
    public void renderWithCallback(Runnable task) {
        postToThread(task);
    }

    public void runOnRenderThread(Runnable task) {
        postToThread(task);
    }

    public void runOnRender(Runnable task) {
        postToThread(task);
    }

    public void postToEditor(Runnable task) {
        postToThread(task);
    }

    /** A stroke is about to be painted: the passes know an edit is under way. */
    public void prepareEdit() {
        postToThread(() -> setPendingEditAll(true));
    }

    /** A segment's values change: the passes take them again on the next frame. */
    public void resetSegmentState() {
        postToThread(() -> setPendingRefreshAll(true));
    }

    /** True while the frame is zoomed or panned away from its fitted place. */
    public boolean isTransformChanged() {
        EditBgFilter filter = editBgFilter;
        if (filter == null || filter.vertexCoords == null) {
            return false;
        }
        float orgX = (filter.outWidth - filter.fitWidth) * 0.5f;
        float orgY = (filter.outHeight - filter.fitHeight) * 0.5f;
        float[] fitted = {orgX, orgY, filter.fitWidth + orgX, orgY,
                filter.fitWidth + orgX, filter.fitHeight + orgY, orgX, filter.fitHeight + orgY};
        return !java.util.Arrays.equals(fitted, filter.vertexCoords);
    }

    /** While exporting, the preview draws nothing and the decoder feeds the exporter. */
    public void setExporting(boolean exporting) {
        this.exporting = exporting;
    }

    /** The export reads the original media rather than the compressed copy being edited. */
    public void setUseOriginal(boolean useOriginal) {
        this.useOriginal = useOriginal;
    }

    /** After an export: the decoder reports to this drawer again. */
    public void restoreRender() {
        reattachDecoder();
    }

    /** After an export: the current frame is drawn again. */
    public void restoreFrame() {
        requestRender();
    }

    /** After an export: the passes are sized for the preview surface again. */
    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        resizeGl(width, height);
    }

    public void setOutputSurface(android.view.Surface surface) {
        if (glRenderer != null) {
            glRenderer.setSurface(surface);
        }
    }

    /** The face pass, told about each frame whose face detection arrives. */
    public FaceReshapeFilter getFaceEffect() {
        return getFaceReshapeFilter();
    }

    /** The body pass, told about each frame whose body detection arrives. */
    public SlimEffect getBodyEffect() {
        return getSlimEffect();
    }

    /** 销毁渲染器 */
    @Override
    public void release() {
        prepared = false;
        if (listener != null) {
            listener.onRenderReleased();
        }
        listener = null;
        pauseRenderer();
        postToThread(this::releaseAll);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoDrawer", "surfaceCreated: ");
        if (glRenderer != null) {
            glRenderer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoDrawer", "surfaceChanged: ");
        // Size is stored before resizeGl so getSurfaceSize is current when the listener runs.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        resizeGl(width, height);

        requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("VideoDrawer", "surfaceDestroyed: ");
        if (glRenderer != null) {
            glRenderer.clearSurface();
        }
    }

    @Override
    public void renderFrame(SurfaceTexture surfaceTexture, long timestampUs) {
        if (glRenderer != null) {
            glRenderer.renderTexture(surfaceTexture);
        }
    }

    public void setRenderListener(RenderStateListener listener) {
        this.listener = listener;
    }
}
