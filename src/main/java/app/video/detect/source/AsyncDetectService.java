/*
 * Drives frame-by-frame detection over one video. The decoder renders frames into the renderer's
 * Surface. Each arriving frame is read back as RGBA bytes and handed to every registered Detector
 * that still needs that timestamp. Only then is the decoder told to release its next frame. Setup
 * is chained: GL init on the renderer, then codec configuration with the renderer's Surface, then
 * detector durations and resumed decoding. At end of stream the pass restarts from zero until
 * every detector accepts the decoded timestamps, after which decoding pauses and the callback
 * hears onDetectionDone.
 */
package app.video.detect.source;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import androidx.core.util.Consumer;

import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncDetectService {

    /**
     * Guarded by its own monitor; other code reads it through getDetectors, which copies it, so
     * iteration never races an addDetector.
     */
    public final List<Detector> detectors = new ArrayList<>();
    /**
     * No core threads and a SynchronousQueue: each submitted task goes straight to a thread, up to
     * ten at once, and idle threads end after ten seconds.
     */
    public final ExecutorService executor = new ThreadPoolExecutor(0, 10, 10L, TimeUnit.SECONDS, new SynchronousQueue<>());

    public DetectCallback callback;
    public final DetectDecoder decoder;
    public final DetectRenderer renderer;
    /**
     * Last position requested through seekToWithCallback; addDetector restarts decoding here so a
     * new detector joins at the current position.
     */
    public long lastSeekUs;

    public final DetectDecoder.DecodeListener decoderListener = new DetectDecoder.DecodeListener() {
        @Override
        public boolean shouldRenderFrame(long timeUs) {
            for (Detector detector : getDetectors()) {
                if (!detector.isFrameDone(timeUs)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onEndOfStream() {
            if (allDetected()) {
                decoder.pauseDecode();
                if (callback != null) ThreadUtils.post(this::notifyDetectionDone);
                Log.d("AsyncDetectService", "onReachedEndOfStream: 检测完成，暂停解码");
            } else {
                seekTo(0);
                Log.d("AsyncDetectService", "onReachedEndOfStream: 未测检测完成，从0开始");
            }
        }

        private void notifyDetectionDone() {
            callback.onDetectionDone();
        }

    };

    /**
     * Both constructors only start the asynchronous chain; the codec is not configured when they
     * return, so getDurationUs may still be 0.
     */
    public AsyncDetectService(String videoPath) {
        this.decoder = new DetectDecoder(videoPath);
        this.renderer = new DetectRenderer();
        initPipeline();
    }

    public AsyncDetectService(Uri videoUri) {
        this.decoder = new DetectDecoder(videoUri);
        this.renderer = new DetectRenderer();
        initPipeline();
    }

    /**
     * Runs on the decoder thread after configureCodec; with no detectors decoding stays paused
     * until addDetector resumes it.
     */
    private void syncDetectors() {
        List<Detector> detectors = getDetectors();
        if (detectors.size() > 0) {
            for (Detector detector : detectors) {
                detector.setDuration(decoder.getDurationUs());
            }
            decoder.resumeDecode();
        }
    }

    private void initDecoder() {
        startDecoder(renderer.getSurface());
    }

    /**
     * Duplicates are rejected by equals. The new detector gets the duration known so far, and
     * decoding restarts from lastSeekUs even if it was paused after a finished pass.
     */
    public void addDetector(Detector detector) {
        if (detector == null) return;
        synchronized (detectors) {
            if (!detectors.contains(detector)) {
                detectors.add(detector);

                detector.setDuration(decoder.getDurationUs());
                decoder.seekTo(lastSeekUs, null);
                decoder.resumeDecode();
            }
        }
    }

    /**
     * False until the decoder has seen end of stream during a pass from zero; then every detector
     * must accept the set of timestamps decoded in that pass. With no detectors it returns true
     * once end of stream is seen.
     */
    public final boolean allDetected() {
        if (!decoder.hasEndOfStream()) return false;
        boolean isAll = true;
        Set<Long> detectedTimes = decoder.getDecodedTimestamps();
        for (Detector detector : getDetectors()) {
            if (!detector.isDetectedIn(detectedTimes)) {
                isAll = false;
                break;
            }
        }
        return isAll;
    }

    private void dispatchFrame(long timeUs) {
        callback.onFrame(timeUs);
    }

    /**
     * Pausing first keeps the codec's first outputs queued until syncDetectors resumes decoding.
     */
    public final void startDecoder(Surface surface) {
        decoder.pauseDecode();
        decoder.setListener(decoderListener);
        decoder.configureCodecAsync(surface, this::syncDetectors);
    }

    public List<Detector> getDetectors() {
        synchronized (detectors) {
            return new ArrayList<>(detectors);
        }
    }

    public final void initPipeline() {
        renderer.init(this::onFrameAvailable, this::initDecoder);
    }

    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        long start = System.currentTimeMillis();
        int w = decoder.getWidth(), h = decoder.getHeight();
        // Read before updateTexImage; this is the timestamp the decoder stored when it released
        // this frame for rendering.
        long timeUs = decoder.getLastFrameTimeUs();
        Log.d("AsyncDetectService", "onFrameAvailable: " + timeUs);
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(renderer.transformMatrix);

            // The returned array is reused on the next frame; invokeAll and the direct call both
            // return only after detection finishes, so it is not overwritten while detectors run.
            byte[] bytes = renderer.readPixelBytes(w, h);

            List<Callable<Boolean>> callables = new ArrayList<>();
            for (Detector detector : getDetectors()) {
                if (!detector.isFrameDone(timeUs)) {
                    callables.add(() -> {
                        detector.detect(bytes, w, h, timeUs);
                        Log.d("AsyncDetectService", "detector.detect: " + timeUs);
                        return true;
                    });
                }
            }

            // A single pending detector runs on this thread without the pool; two or more run in
            // parallel.
            if (callables.size() > 0) {
                if (callables.size() > 1) {
                    executor.invokeAll(callables);
                } else {
                    callables.get(0).call();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // In finally so the decoder always gets its next frame even when reading or detection
            // throws; otherwise frameInFlight would stay set and decoding would stall.
            decoder.onFrameProcessed();
            if (callback != null) {
                ThreadUtils.post(() -> dispatchFrame(timeUs));
            }
        }
    }

    public void release() {
        decoder.release();
        renderer.release();
        executor.shutdown();
    }

    public void seekTo(long timeUs) {
        seekToWithCallback(timeUs, null);
    }

    public void seekToWithCallback(long timeUs, Consumer<Boolean> callback) {
        lastSeekUs = timeUs;
        // While paused no seek is posted and the callback gets false at once on the calling
        // thread, though lastSeekUs is still updated; otherwise the decoder's result is posted
        // through ThreadUtils.
        if (decoder.isPaused()) {
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }
        decoder.seekTo(timeUs, accurate -> {
            if (callback != null) {
                ThreadUtils.post(() -> {
                    callback.accept(accurate);
                });
            }
        });
    }

    public void setCallback(DetectCallback callback) {
        this.callback = callback;
    }

    public interface DetectCallback {
        void onFrame(long timeUs);

        void onDetectionDone();
    }

}
