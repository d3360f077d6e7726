/*
 * Exports the video held by a VideoDrawer. It takes over the drawer's decoder, builds an
 * EncoderConfig with a video encoder and an optional AAC encoder, and renders each decoded frame
 * through the drawer into the encoder's input surface. prepare posts setup to the drawer's worker
 * thread, which opens the source, configures the encoders, creates the InputSurface, resizes the
 * drawer and reports onPrepared; start or startPlayback then seeks the decoder to begin. Decoder
 * callbacks render frames, let audio through once the first frame is encoded and forward progress.
 * On end, stop or error they release the encoders and clear the callback.
 */
package app.render.pipeline;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import app.encode.EncoderConfig;
import app.encode.surface.InputSurface;
import app.gl.GlUtil;
import app.overlay.codec.AacEncoder;
import app.overlay.codec.VideoEncoder;
import app.prefs.DebugConfig;
import app.render.effect.VideoDrawer;
import app.util.Assertions;
import app.video.decode.CallbackUtils;
import app.video.decode.VideoDecoder2;

import androidx.core.util.Consumer;

/**
 * 使用播放器/解码器中负责解析视频帧，使用VideoDrawer处理视图，
 * 并将数据转交编码器负责最终的输出.
 */
public class VideoExportDrawer implements VideoDecoder2.FrameListener {

    /**
     * Drawer that owns the decoder, the render chain and the worker thread that post uses.
     */
    public VideoDrawer host;
    public InputSurface encoderSurface;
    public VideoDecoder2 player;
    public int videoWidth;
    public int videoHeight;
    public int encodeWidth;
    public int encodeHeight;
    /**
     * Held while mediaSource drains or stops, so the two never overlap.
     */
    public final Object lock = new Object();

    /**
     * 首帧编码完成后为 true，此前的音频数据不写入编码器.
     */
    public boolean frameReady;

    /**
     * Created by openUri or openPath and set to null when configure fails.
     */
    public EncoderConfig mediaSource;

    public ExportListener callback;

    public boolean paused;

    public VideoExportDrawer(VideoDrawer host) {
        this.host = host;
    }

    public void setCallback(ExportListener callback) {
        this.callback = callback;
    }

    /**
     * Passed to the video encoder as its frame callback; the argument is ignored.
     */
    private void notifyFrame(Object info) {
        if (callback != null) {
            callback.onFrame();
        }
    }

    public void start() {
        // Uses 3000 as the requestSeek offset.
        startPlayback(3000L);
    }

    public void startPlayback(long seekOffset) {
        if (player == null || mediaSource == null || host == null) {
            Log.e("VideoExportDrawer", "start: null");
            return;
        }
        if (player.getCurrentPosition() > 0) {
            player.seekTo(0);
        }
        player.requestSeek(seekOffset);
        paused = false;
    }

    public void pause() {
        if (player != null) {
            player.pauseSeek();
        }
        paused = true;
    }

    /**
     * full is true only from onEnd; the failure, early-stop and error paths pass false.
     */
    public void release(boolean full) {
        synchronized (lock) {
            if (mediaSource != null) {
                mediaSource.stop(full);
            }
        }
        releaseEncoder();
    }

    public final void releaseEncoder() {
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
    }

    @Override
    public boolean onAudioSample(byte[] audio, long timestamp) {
        try {
            // Without an audio encoder a sample is reported as taken (true). Before the first
            // frame is encoded it is refused (false), and an exception also reports true.
            AacEncoder encoder = mediaSource.getAudioEncoder();
            if (encoder == null) {
                return true;
            }
            if (!frameReady) {
                return false;
            }
            return encoder.enqueueRaw(audio, audio.length, timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public void onDecodeDone(long elapsedMs) {
        if (callback != null) {
            callback.onStop(elapsedMs);
            // The callback is cleared after notifying, so later callbacks from this run are not
            // delivered to it.
            callback = null;
        }
        release(false);
    }

    @Override
    public void onFrameTimestamp(long timestamp) {
        CallbackUtils.notifyCallback(this, timestamp);
    }

    @Override
    public void onFrameQueued(long frameTime, long queueSize, long maxSize, long minQueueSize) {
        if (host != null) {
            host.onFrameQueued(frameTime, queueSize, maxSize, minQueueSize);
        }
        if (callback != null) {
            callback.onProgress(frameTime, queueSize, maxSize, minQueueSize);
        }
    }

    @Override
    public void onEnd() {
        // The encoders stop before onFinished is delivered.
        release(true);
        if (callback != null) {
            callback.onFinished();
            callback = null;
        }
    }

    @Override
    public void onFrameReady(long timestamp) {}

    @Override
    public void onError() {
        CallbackUtils.clearCallback(this);
        if (callback != null) {
            callback.onFail();
            callback = null;
        }
        release(false);
    }

    @Override
    public void renderFrame(SurfaceTexture surfaceTexture, long timestamp) {
        // The drawer gets this frame's position before its chain renders.
        host.setPosition(timestamp);
        try {
            host.getPrePass().updateTransformMatrix(surfaceTexture);
            // Renders at encodeWidth x encodeHeight, the encoder's input size once configure has
            // run.
            host.renderFrame(encodeWidth, encodeHeight);
            // The timestamp is multiplied by 1000 for setPresentationTime. frameReady turns true
            // once encodeFrame returns without throwing, and from then on audio is let through.
            encodeFrame(timestamp * 1000);
            frameReady = true;
        } catch (Exception e) {
            if (DebugConfig.isDebugEnabled()) {
                Assertions.logThrowable(e);
            }
        }
        drainPlayer();
    }

    /**
     * 编码一帧画面.
     */
    public void encodeFrame(long timestamp) {
        if (encoderSurface == null) {
            Log.e("VideoExportDrawer", "notifyEncoder: encoderInputSurface is null");
            return;
        }
        // Sets the presentation time, drains pending encoder output under lock, then swapBuffers
        // submits the rendered frame.
        encoderSurface.setPresentationTime(timestamp);
        synchronized (lock) {
            mediaSource.drain();
        }
        encoderSurface.swapBuffers();
    }

    public final void drainPlayer() {
        if (player != null) {
            player.wakeSync();
        }
    }

    @Override
    public void onSeekBegin(long startMs) {
        if (host != null) {
            host.onSeekBegin(startMs);
        }
    }

    @Override
    public void onSeekPrepare(long startMs) { }

    @Override
    public boolean shouldRender(long timestamp) {
        return true;
    }

    @Override
    public void onSeekComplete(long seekTo, long readTimestamp, long currentTimestamp, long durationMs, long start, boolean early) {

    }

    public void post(Runnable runnable) {
        // Without a host the task is dropped.
        if (host == null) {
            return;
        }
        host.postToThread(runnable);
    }

    public void prepare(Context context, String outputPath, int lastFrameRate, int lastBitrate) {
        // Always passes a null Uri, so the path route is taken with outputPath.
        startInternal(outputPath, context, null, lastFrameRate, lastBitrate);
    }

    public final void startInternal(String outputPath, Context context, Uri inputUri, int lastFrameRate, int lastBitrate) {
        post(() -> prepareExport(lastFrameRate, lastBitrate, inputUri, context, outputPath));
    }

    private void prepareExport(int lastFrameRate, int lastBitrate, Uri inputUri, Context context, String outputPath) {
        try {
            frameReady = false;
            openSource();
            // A caller size is used only when the product is positive, e.g. 1280 and 720, while a
            // zero keeps the earlier values. Either way configure later replaces them with the
            // encoder's own size.
            if (lastFrameRate * lastBitrate > 0) {
                encodeWidth = lastFrameRate;
                encodeHeight = lastBitrate;
            }

            try {
                if (inputUri != null) {
                    // The Uri route throws below API 26; the inner catch handles it.
                    if (Build.VERSION.SDK_INT < 26) {
                        throw new IllegalArgumentException("SDK version must be greater than 26");
                    }
                    openUri(context, inputUri);
                } else {
                    openPath(outputPath);
                }
                configure(context, encodeWidth, encodeHeight, player.hasAudioTrack(), this::notifyFrame);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onCleanup();
                    callback.onFrameOut();
                }
                throw e;
            }
            startEncoder();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFail();
            }
            release(false);
            return;
        }
        // onPrepared fires only after the encoder surface is ready.
        if (callback != null) {
            callback.onPrepared();
        }
    }

    public final void openSource() throws Exception {
        // Pauses the drawer's decoder and takes it over; setCallback sends its frame callbacks
        // here.
        host.pauseDecoder();
        player = host.getDecoder();
        player.setCallback(this);
        Size size = player.getSize();
        videoWidth = size.getWidth();
        videoHeight = size.getHeight();
    }

    /**
     * 配置编码器.
     */
    public final void configure(Context context, int lastFrameRate, int lastBitrate, boolean hasAudio,
                           Consumer<Object> callback) throws Exception {
        VideoEncoder videoEncoder = null;
        try {
            // The local names follow the calls as written: frameRate holds getFrameCount() and
            // seeds bitrate, and -1 switches to getBitrate(context). maxBitrate holds
            // getFrameRate() and defaults to 25 when it is not positive.
            int frameRate = player.getFrameCount();
            int maxBitrate = player.getFrameRate();
            maxBitrate = maxBitrate > 0 ? maxBitrate : 25;
            int trackIndex = player.getVideoTrack();
            int bitrate = frameRate;
            boolean useDefaultBitrate = frameRate == -1;
            if (useDefaultBitrate) {
                bitrate = player.getBitrate(context);
            }
            videoEncoder = new VideoEncoder(lastFrameRate, lastBitrate, maxBitrate,
                    bitrate, mediaSource);
            videoEncoder.setTrackIndex(trackIndex);
            videoEncoder.setFrameCallback(callback);
            AacEncoder audioEncoder = hasAudio ? new AacEncoder(mediaSource) : null;
            mediaSource.attachEncoders(videoEncoder, audioEncoder);
            mediaSource.setMuxerActive(false);
            // 准备完毕后，更新使用编码器输入纹理的宽高作为最终的渲染尺寸
            encodeWidth = videoEncoder.getWidth();
            encodeHeight = videoEncoder.getHeight();

            // videoWidth/videoHeight become the rect GlUtil.getCenterInsideRect computes from the
            // encode size and the player's aspect ratio, truncated to ints.
            RectF fill = GlUtil.getCenterInsideRect(encodeWidth, encodeHeight, player.getAspectRatio(), 0.0001f);
            videoWidth = (int)fill.width();
            videoHeight = (int)fill.height();
        } catch (Exception e) {
            // On failure the encoder, if built, is released, mediaSource is stopped and cleared,
            // and the exception is rethrown.
            if (mediaSource != null) {
                if (videoEncoder == null) {
                    mediaSource.stop(false);
                    mediaSource = null;
                } else {
                    videoEncoder.release();
                    mediaSource.stop(false);
                    mediaSource = null;
                }
            }
            throw e;
        }
    }

    public final void openUri(Context context, Uri uri) throws Exception {
        mediaSource = EncoderConfig.fromUri(context, uri);
    }

    public final void openPath(String outputPath) throws Exception {
        mediaSource = EncoderConfig.fromPath(outputPath);
    }

    public final void startEncoder() throws Exception {
        // Built on the drawer's segment holder and the video encoder's input surface; prepare must
        // succeed before the drawer is resized to the encode size.
        encoderSurface = new InputSurface(host.getSegmentHolder(),
                mediaSource.getVideoEncoder().getInputSurface(),
                false);
        encoderSurface.prepare();
        host.setRenderListener(null);
        host.resize(encodeWidth, encodeHeight);
    }

    public int getEncodeWidth() {
        return encodeWidth;
    }

    public int getEncodeHeight() {
        return encodeHeight;
    }

    /**
     * Export callbacks: onFrame for each encoder frame callback, onCleanup and onFrameOut when
     * opening or configuring fails before onFail, and a no-op onDrain.
     */
    public static abstract class ExportListener extends RenderListener {
        public abstract void onFrame();

        public abstract void onCleanup();

        public abstract void onFail();

        /** The encoder could not be set up for this video. */
        public abstract void onFrameOut();

        @Override
        @Deprecated
        public void onDrain(boolean receivedData) {}
    }

}
