/*
 * Exports the compare view to a video file by rendering it frame by frame into a hardware encoder.
 * startExport posts doExport to the render thread, which stops seeking, opens an EncoderConfig
 * from a Uri or a path, attaches a VideoEncoder and wraps its input surface. start() then posts
 * encodeTask, which renders one frame, hands it to the encoder, advances timeUs by 40 and reposts
 * itself until durationUs is reached. cancel() swaps the pending run for one that takes the
 * cancelled path. stop() and frame draining share lock, so the output cannot be finished during a
 * drain.
 */
package app.compare.render;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.util.Consumer;
import app.overlay.codec.VideoEncoder;
import app.encode.EncoderConfig;
import app.encode.surface.InputSurface;
import app.util.Assertions;
import app.prefs.DebugConfig;
import app.render.pipeline.GlRenderThread;
import app.render.pipeline.RenderListener;

public class ExportDrawer {

    public CompareDrawer host;
    public GlRenderThread pipeline;
    public EncoderConfig exporter;
    public InputSurface encoderSurface;

    public int width;
    public int height;
    /**
     * Set by cancel() and reset by start(); encodeTask reads it on each run to choose between
     * cancelling and rendering.
     */
    public boolean cancelled;

    /**
     * Current export position; start() resets it to 0 and each frame adds 40 to it.
     */
    public long timeUs;
    /**
     * Guards calls on exporter (stop and drain), so stop() cannot finish the output while a
     * frame is being drained.
     */
    public final Object lock = new Object();
    public long durationUs;

    public ExportDrawer.ExportListener listener;

    /**
     * Renders one frame per run and reposts itself. The listener is cleared after onCancelled or
     * onSuccess, so each listener gets at most one final callback.
     */
    public final Runnable encodeTask = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                // 已取消
                if (listener != null) {
                    listener.onCancelled(timeUs);
                    listener = null;
                }
                // A cancelled export is stopped without saving the output.
                stop(false);
            } else {
                if (listener != null) {
                    listener.onProgress(timeUs, durationUs, 0, durationUs);
                }
                host.setProgress(timeUs);

                try {
                    // 执行任务
                    host.renderFrame(width, height);
                    // 将帧送入编码器
                    notifyEncoder(timeUs * 1000000L);
                } catch (Exception e) {
                    if (DebugConfig.isDebugEnabled()) {
                        Assertions.logThrowable(e);
                    }
                }

                // 导出完成
                if (timeUs >= durationUs) {
                    // The output is finished before onSuccess, so the listener sees a complete
                    // file.
                    stop(true);
                    if (listener != null) {
                        listener.onSuccess();
                        listener = null;
                    }
                } else {
                    timeUs += 40L;
                    host.postToThread(encodeTask);
                }
            }
        }
    };

    public ExportDrawer(CompareDrawer host) {
        this.host = host;
        this.pipeline = host.getRenderThread();
        this.durationUs = host.getDuration();
    }

    /**
     * Passed to VideoEncoder as its frame callback and forwarded to the listener as onFrame.
     */
    private void onFrameReady(Object drawable) {
        if (listener != null) {
            listener.onFrame();
        }
    }

    public abstract static class ExportListener extends RenderListener {

        public abstract void onFailed();

        public void onFrame() {
        }

        public abstract void onSuccess();

        /** The encoder could not be set up for this output. */
        public abstract void onNotSupported();

        @Override
        @Deprecated
        public void onPlayStateChanged(boolean smoothPlay) {
        }

        public abstract void onCancelled(long totalFrames);
    }

    /**
     * Runs on the render thread. onPrepared is sent only after every step succeeds, and any
     * failure sends onFailed and stops the export.
     */
    private void doExport(int width, int height, Uri uri, Context context, String dstPath) {
        try {
            prepareHost();
            // If width times height is zero or negative, the previously stored size is kept.
            if (width * height > 0) {
                this.width = width;
                this.height = height;
            }
            try {
                if (uri != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        openUri(context, uri);
                    } else {
                        throw new IllegalArgumentException("SDK version must be greater than " + Build.VERSION_CODES.O);
                    }
                } else {
                    openPath(dstPath);
                }
                startEncoding(this.width, this.height, this::onFrameReady);
            } catch (Exception e) {
                if (listener != null) {
                    listener.onNotSupported();
                }
                throw e;
            }
            startEncoder();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailed();
            }
            stop(false);
            return;
        }
        // onPrepared is only sent once every setup step has succeeded.
        if (listener != null) {
            listener.onPrepared();
        }
    }

    public final void startEncoding(int width, int height, Consumer<Object> onFrameReady) throws Exception {
        // Bitrate scales with pixel count at 25 frames per second; 1280×720 gives 0.38 × 921,600 ×
        // 25, about 8,755,200.
        int bitRate = (int) (0.38f * width * height * 25);
        VideoEncoder mv = null;
        try {
            mv = new VideoEncoder(
                    width, height, 25,
                    bitRate, exporter
            );
            // The encoder reports its real size back here, which can differ from the requested
            // one.
            mv.setFrameInterval(-1);
            mv.setFrameCallback(onFrameReady);
            exporter.attachEncoders(mv, null);
            exporter.setMuxerActive(false);
            this.width = mv.getWidth();
            this.height = mv.getHeight();
        } catch (Exception e) {
            if (exporter != null) {
                if (mv == null) {
                    exporter.stop(false);
                    exporter = null;
                } else {
                    mv.release();
                    exporter.stop(false);
                    exporter = null;
                }
            }
            throw e;
        }
    }


    public final void releaseEncoderSurface() {
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
    }

    public void setListener(ExportDrawer.ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Works only after doExport has set exporter; otherwise it logs and returns.
     */
    public void start() {
        if (exporter == null || host == null) {
            Log.e("ExportDrawer", "start: null");
            return;
        }
        timeUs = 0L;
        host.setProgress(timeUs);
        cancelled = false;
        host.postToThread(encodeTask);
    }

    /**
     * The queued run is removed first, so no further frame renders; reposting then lets the
     * cancelled path run on the render thread.
     */
    public void cancel() {
        pipeline.removeTask(encodeTask);
        cancelled = true;
        host.postToThread(encodeTask);
    }

    public final void openUri(Context context, Uri uri) throws Exception {
        exporter = EncoderConfig.fromUri(context, uri);
    }

    public final void openPath(String outputPath) throws Exception {
        exporter = EncoderConfig.fromPath(outputPath);
    }

    public void stop(boolean saved) {
        synchronized (lock) {
            if (exporter != null) {
                exporter.stop(saved);
            }
        }
        releaseEncoderSurface();
    }


    public int getOutputHeight() {
        return height;
    }

    public int getOutputWidth() {
        return width;
    }

    /**
     * Sets the frame time, drains encoded output under lock, then swaps buffers to submit the
     * frame. Without an encoder surface, the frame is dropped with a log.
     */
    public void notifyEncoder(long nsec) {
        if (encoderSurface == null) {
            Log.e("ExportDrawer", "notifyEncoder: encoderInputSurface is null");
            return;
        }
        encoderSurface.setPresentationTime(nsec);
        synchronized (lock) {
            exporter.drain();
        }
        encoderSurface.swapBuffers();
    }

    public void postOnEngine(Runnable runnable) {
        if (host == null) {
            return;
        }
        host.postToThread(runnable);
    }

    public void export(Context context, String dst, int width, int height) {
        startExport(dst, context, null, width, height);
    }

    public final void startExport(String dstPath, Context context, Uri uri, int width, int height) {
        postOnEngine(() -> doExport(width, height, uri, context, dstPath));
    }

    public final void prepareHost() throws Exception {
        host.stopSeek();
    }


    /**
     * Wraps the encoder's input surface in the host's render context, then resizes the host to the
     * encoder's final width and height.
     */
    public final void startEncoder() throws Exception {
        encoderSurface = new InputSurface(host.getRenderContext(),
                exporter.getVideoEncoder().getInputSurface(), false);
        encoderSurface.prepare();
        host.resize(width, height);
    }
}
