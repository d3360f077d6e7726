/*
 * Transcodes a video opened from a path or content Uri. VideoDecoder2 decodes frames into the pre
 * pass's texture, the two-pass chain draws them at the encoder's input size, and Encoder takes
 * each frame and the audio samples. Setup runs on the class's own HandlerThread: open the source,
 * set up the encoder, initialize without a framebuffer ring, then start track decoding. The
 * listener then gets onPrepared and calls seekToStart. Decoder callbacks drive the rest:
 * renderFrame encodes each frame, onEnd waits for the encoder and finishes, and onDecodeDone or
 * onError report and tear everything down through releaseAll.
 */
package app.render.pipeline;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import app.encode.Encoder;
import app.prefs.DebugConfig;
import app.render.effect.EditBgFilter;
import app.render.effect.SurfaceTextureFilter;
import app.util.Assertions;
import app.video.decode.CallbackUtils;
import app.video.decode.VideoDecoder2;

/**
 * 通过指定路径或者uri进行编码的职责.
 */
public class EncodingRenderer extends BaseRenderer implements VideoDecoder2.FrameListener {

    /**
     * Worker thread behind postToThread, used for setup and resizes; created in the constructor
     * and quit by releaseAll.
     */
    public HandlerThread encodeThread;
    public Handler encodeHandler;

    public VideoDecoder2 player;
    public Encoder encoder;
    /**
     * Timestamp of the last frame handed to the encoder; waitForEncoder compares it with the
     * duration.
     */
    public long lastTimestamp;

    public SurfaceTextureFilter prePass;
    public EditBgFilter postPass;

    /**
     * The source size comes from the decoder; inWidth/inHeight is the encoder size used for
     * rendering, and outWidth/outHeight copies it for getEncodeSize.
     */
    public int sourceWidth, sourceHeight;
    public int inWidth, inHeight;
    public int outWidth, outHeight;

    public EncodeListener listener;

    public EncodingRenderer() {
        super();
        initThread();
    }

    @Override
    public void createPasses() {
        // Order is pre pass then post pass, matching getPrePass and getPostPass; BaseRenderer adds
        // the capture pass after both.
        addPass(prePass = new SurfaceTextureFilter(this));
        addPass(postPass = new EditBgFilter(this));
    }

    @Override
    public EGLContext getEglContext() {
        // Null until setupEncoder has created the encoder, and again after releaseAll.
        return encoder != null ? encoder.getEglContext() : null;
    }

    public final void openUri(Context context, Uri uri) throws Exception {
        player = VideoDecoder2.openUri(context, uri);
        player.setCallback(this);
        Size size = player.getSize();
        sourceWidth = size.getWidth();
        sourceHeight = size.getHeight();
    }

    @Override
    public void onFrameQueued(long frameTime, long duration, long rangeStart, long rangeEnd) {
        // Encode progress: the frame just decoded, the duration and the decoded range.
        if (listener != null) {
            listener.onProgress(frameTime, duration, rangeStart, rangeEnd);
        }
    }

    public final void openPath(String inputPath) throws Exception {
        player = VideoDecoder2.openPath(inputPath);
        player.setCallback(this);
        Size size = player.getSize();
        sourceWidth = size.getWidth();
        sourceHeight = size.getHeight();
    }

    @Override
    public SurfaceTextureFilter getPrePass() {
        return prePass;
    }

    @Override
    public EditBgFilter getPostPass() {
        return postPass;
    }

    public long getEncoderTimestamp() {
        return encoder != null ? encoder.getTimestamp() : -1;
    }

    @Override
    public void onSeekBegin(long seekTime) {
        // The decoder starts a pass at the range start.
        if (listener != null) {
            listener.onPlayStarted();
        }
    }

    @Override
    public void onSeekPrepare(long seekTime) {}

    @Override
    public void onSeekComplete(long seekTime, long readTime, long duration, long start, long end, boolean forward) {
        if (listener != null) {
            listener.onProgress(seekTime, readTime, duration, start, end, forward);
        }
    }

    @Override
    public boolean onAudioSample(byte[] audio, long currentTimestamp) {
        // Reports true when there is no encoder; otherwise returns what the encoder's enqueueAudio
        // returns.
        return encoder == null || encoder.enqueueAudio(audio, currentTimestamp);
    }

    @Override
    public void onDecodeDone(long elapsedMs) {
        // The decoder stopped before the end (paused or cancelled).
        if (listener != null) {
            listener.onStop(elapsedMs);
        }
        // The listener is called before releaseAll, which clears it.
        releaseAll();
    }

    @Override
    public void renderFrame(SurfaceTexture surfaceTexture, long timestamp) {
        // Per-frame decoder callback. Frames arriving before setupEncoder or after releaseAll are
        // ignored.
        if (encoder == null) {
            return;
        }
        try {
            // The pre pass takes the SurfaceTexture's transform, the chain renders at the encoder
            // size, and the encoder gets the timestamp times 1000 (40 becomes 40000). An exception
            // skips the encode and the lastTimestamp update.
            getPrePass().updateTransformMatrix(surfaceTexture);
            renderFrame(inWidth, inHeight);
            encoder.encodeFrame(timestamp * 1000);
            lastTimestamp = timestamp;
        } catch (Exception e) {
            if (DebugConfig.isDebugEnabled()) {
                Assertions.logThrowable(e);
            }
        }
        // Wakes the decoder whether or not this frame was encoded.
        drainPlayer();
    }

    @Override
    public void onEnd() {
        // Waits up to about one second for the encoder to reach the duration before stopping it
        // and reporting onFinished.
        waitForEncoder();
        if (encoder != null) {
            encoder.stop();
        }
        if (listener != null) {
            listener.onFinished();
        }
        releaseAll();
    }


    /**
     * 构建编码设置.
     */
    public final void setupEncoder(Context context, String outputPath, int lastFrameRate, int lastBitrate) throws Exception {
        int frameRate = player.getFrameRate();
        // Falls back to 25 when the decoder reports a frame rate of 0 or less.
        frameRate = frameRate > 0 ? frameRate : 25;

        // bitrate starts from getFrameCount(), and only -1 makes it fall back to
        // getBitrate(context); on the path route context is null.
        int bitrate = player.getFrameCount();
        if (bitrate == -1) {
            bitrate = player.getBitrate(context);
        }
        encoder = new Encoder();
        // The caller's lastFrameRate and lastBitrate go in alongside the values read from the
        // decoder.
        encoder.configure(outputPath, lastFrameRate, lastBitrate, frameRate, bitrate,
                player.hasAudioTrack(), player.getVideoTrack());
        encoder.start();
        // 准备完毕后，更新使用编码器输入纹理的宽高作为最终的渲染尺寸
        inWidth = encoder.getWidth();
        inHeight = encoder.getHeight();
        outWidth = inWidth;
        outHeight = inHeight;
        // resize only posts a task to the encode thread, and this code already runs there.
        // updateSize therefore runs after the current task, once initialize has built the passes
        // it resizes.
        resize(outWidth, outHeight);
    }

    /**
     * The size frames are encoded at: the encoder's input size once setupEncoder ran.
     */
    public Size getEncodeSize() {
        return new Size(outWidth, outHeight);
    }

    public void startFromPathAsync(String outputPath,
                                   String inputPath, int lastFrameRate, int lastBitrate) {
        postToThread(() -> startFromPath(inputPath, outputPath, lastFrameRate, lastBitrate));
    }

    public void startFromUriAsync(String outputPath,
                                  Context context, Uri inputUri, int lastFrameRate, int lastBitrate) {
        postToThread(() -> startFromUri(context, inputUri, outputPath, lastFrameRate, lastBitrate));
    }

    private void startFromPath(String inputPath, String outputPath, int lastFrameRate, int lastBitrate) {
        try {
            openPath(inputPath);
            configureAndStart(null, outputPath, lastFrameRate, lastBitrate);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFail();
            }
            releaseAll();
            return;
        }
        if (listener != null) {
            listener.onStart();
            // Set up: the caller starts the encode (seekToStart) from onPrepared.
            listener.onPrepared();
        }
    }

    private void startFromUri(Context context, Uri inputUri, String outputPath, int lastFrameRate, int lastBitrate) {
        try {
            openUri(context, inputUri);
            configureAndStart(context, outputPath, lastFrameRate, lastBitrate);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFail();
            }
            releaseAll();
            return;
        }
        if (listener != null) {
            listener.onStart();
            // Set up: the caller starts the encode (seekToStart) from onPrepared.
            listener.onPrepared();
        }
    }

    public final void configureAndStart(Context context, String outputPath, int lastFrameRate, int lastBitrate)
            throws Exception {
        setupEncoder(context, outputPath, lastFrameRate, lastBitrate);
        // Runs after setupEncoder, so the encoder exists when createPasses builds the passes;
        // false means no FramebufferRing.
        initialize(false);
        startPlayer();
    }

    public final void startPlayer() throws Exception {
        // Decoding targets the pre pass's texture id, so initialize must already have created that
        // pass.
        player.startTrackDecode(getPrePass().getTextureId());
    }

    public final void waitForEncoder() {
        // With no player the duration is 0, so the loop exits on its first check.
        long duration = player != null ? player.getDuration() : 0;
        long start = System.currentTimeMillis();
        // Polls every 30 ms for at most 1000 ms. It leaves once the encoder timestamp is negative
        // (-1 when there is no encoder) or has reached the duration. A frame is drained only when
        // lastTimestamp is already at the duration.
        while (System.currentTimeMillis() - start < 1000) {
            long frameTimestamp = getEncoderTimestamp();
            if (frameTimestamp < 0 || frameTimestamp >= duration) {
                break;
            }
            try {
                if (encoder != null && lastTimestamp >= duration) {
                    encoder.drainFrame();
                }
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the encoder, stops the decoder, releases the base renderer, quits the encode thread
     * and drops the listener; only the constructor creates the thread.
     */
    public void releaseAll() {
        if (encoder != null) {
            encoder.cancel();
            encoder = null;
        }
        if (player != null) {
            player.stopPlayback();
            player = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        super.release();
        if (encodeThread != null) {
            encodeThread.quit();
            encodeThread = null;
        }
        listener = null;
    }

    public void setListener(EncodeListener listener) {
        this.listener = listener;
    }

    public void seekToStart() {
        if (player == null) {
            return;
        }
        // Rewinds to 0 only when past the start, then requests a seek with 1000. lastTimestamp is
        // reset so waitForEncoder compares from zero.
        if (player.getCurrentPosition() > 0) {
            player.seekTo(0);
        }
        player.requestSeek(1000L);
        lastTimestamp = 0;
    }

    public void pausePlayer() {
        if (player != null) {
            player.pauseSeek();
        }
    }

    public final void initThread() {
        encodeThread = new HandlerThread("EncodeThread");
        encodeThread.start();
        // The callback returns true for messages posted without a Runnable; posted Runnables run
        // on this thread's looper.
        encodeHandler = new Handler(encodeThread.getLooper(), message -> true);
    }

    @Override
    public void postIdle(Runnable runnable) {}

    @Override
    public void postToThread(Runnable runnable) {
        if (encodeHandler != null) {
            encodeHandler.post(runnable);
        }
    }

    @Override
    public void postDelayed(Runnable runnable) {}

    @Override
    public void postToGl(Runnable runnable) {}

    @Override
    public boolean shouldRender(long timestamp) {
        // Every decoded frame is rendered; no timestamp is skipped.
        return true;
    }

    public final void drainPlayer() {
        if (player != null) {
            player.wakeSync();
        }
    }

    @Override
    public void onFrameTimestamp(long timestamp) {
        CallbackUtils.notifyCallback(this, timestamp);
    }

    @Override
    public void onFrameReady(long timestamp) {}

    @Override
    public void onError() {
        // Drops this object's registration with CallbackUtils before reporting the failure and
        // releasing.
        CallbackUtils.clearCallback(this);
        if (listener != null) {
            listener.onFail();
        }
        releaseAll();
    }

    @Override
    public void onReady() {}

    /**
     * Adds onFail to the RenderListener callbacks and makes onDrain a no-op.
     */
    public static abstract class EncodeListener extends RenderListener {
        @Override
        @Deprecated
        public void onDrain(boolean drained) {}

        public abstract void onFail();
    }
}
