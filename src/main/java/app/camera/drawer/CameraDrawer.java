/*
 * Renders the camera preview through GL passes on a dedicated render thread and drives still
 * capture, single-frame grabs and burst shooting. Most public actions post a lambda to that thread
 * through postToThread, so calls on the camera controller and the passes run in posting order on
 * one thread. Camera frames arrive in onFrameAvailable, which latches the texture and asks the
 * render thread to draw; setSurfaceTexture updates the pre-pass transform and tracks cost, and
 * onDrawFinished feeds any open still session. Bursts use two extra HandlerThreads, a capture loop
 * and an optional reprocess consumer, that hand off through a shared queue and several monitor
 * objects. setupCamera (posted by initCameraAsync) must run first, since most actions return early
 * while cameraTexture or cameraController is null.
 */
package app.camera.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.util.Consumer;

import com.weltetec.xt.util.BitmapUtil;

import app.filter.camera.BitmapHolder;
import app.filter.camera.CameraXController;
import app.filter.capture.StillCaptureSession;
import app.gl.GlUtil;
import app.filter.pool.FilterPoolManager;
import app.render.pipeline.GlRenderThread;
import app.render.pipeline.RendererHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves as the SurfaceView holder callback, the camera texture's frame listener and the render
 * thread's callback at once; the constructor starts the render thread, so every instance owns a
 * running GL thread until destroy posts its shutdown.
 */
public class CameraDrawer extends PassHost implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GlRenderThread.GlRenderCallback {
    /**
     * Filled only by surfaceChanged and zero before it; the aspect calculations divide width by
     * height, and several guards test the product for zero.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    /**
     * The burst loop waits on this between shots for up to shotDelayMs; bumpBurstIdAndNotify wakes
     * it so a stop request cuts the delay short.
     */
    public final Object frameLock = new Object();
    /**
     * The burst loop blocks on this after each shot until the picture or capture callback signals
     * that the frame was handled.
     */
    public final Object photoFrameLock = new Object();
    /**
     * The reprocess thread waits here until the GL-side callback has written the reprocessed
     * frame.
     */
    public final Object saveLock = new Object();
    /**
     * Guards the burstFinished handoff: the reprocess thread sleeps on it while the queue is
     * empty, and the capture loop notifies it after each shot and at the end.
     */
    public final Object queueLock = new Object();
    public HandlerThread burstThread;
    public Handler burstHandler;
    public HandlerThread reprocessThread;
    public Handler reprocessHandler;
    /**
     * Generation counter: raised when a burst starts and when stopBurstShot runs; a running
     * BurstCaptureTask compares its own id with it and stops on a mismatch.
     */
    public int burstId;
    /**
     * The capture loop waits on this at the end of a reprocessed burst until ReprocessTask has
     * drained the queue.
     */
    public final Object burstEndLock = new Object();
    /**
     * Frames already written to their temporary file and awaiting reprocessing; filled from camera
     * callbacks and drained by the reprocess thread, hence a concurrent queue.
     */
    public final Queue<BurstFrame> pendingSaveQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set false when a burst starts and true, under queueLock, once the capture loop is done;
     * ReprocessTask keeps looping until it is true and the queue is empty.
     */
    public boolean burstFinished;
    /**
     * Only the width is used by computePreviewSize; the height is rebuilt from the surface aspect.
     */
    public Size previewSize = new Size(1440, 2560);
    public StillCaptureSession stillSession;
    /**
     * As with previewSize, only the width feeds computeScaledPreviewSize.
     */
    public Size pictureSize = new Size(1440, 2560);
    // when false, the viewport is limited to 1080
    public boolean fullResolution = false;
    public SurfaceView surfaceView;
    public SurfaceTexture cameraTexture;
    public CameraXController cameraController;
    /**
     * Last preview size reported by the camera; bitmap processing switches the viewport to the
     * bitmap's size and these restore it afterwards, and zero means no size has arrived yet.
     */
    public int lastPreviewWidth;
    public int lastPreviewHeight;
    public RendererHost eventListener;
    /**
     * True between onGlSurfaceCreated and onGlSurfaceDestroyed.
     */
    public boolean glSurfaceReady;
    public TimeCostListener timeCostListener;
    public GlRenderThread renderThread;
    /**
     * Set when the camera reports a new preview size; the next setSurfaceTexture clears it and
     * calls prepareSurface exactly once.
     */
    public boolean firstFrameCallbackPending;
    /**
     * Count of consecutive setSurfaceTexture calls costing at least 150 ms; at 20 it calls
     * startRecording on the listener and restarts from zero.
     */
    public long slowFrameStreak = 0;
    public long droppedFrameCount = 0;
    public long lastFrameTimeMs = 0;
    /**
     * Largest 20-sample average cost seen so far; it is never reset.
     */
    public long maxAverageCostMs;
    /**
     * Sample counter and running sum for the current averaging window in setSurfaceTexture.
     */
    public long sampleCount;
    public long sampleCostSumMs;

    /**
     * Wraps a BitmapHolder consumer as a CapturePass callback that releases the pre-pass bitmap
     * texture, restores the viewport to the last camera preview size and rotates the result to the
     * device orientation before handing it on.
     */
    private CapturePass.BitmapCallback toBitmapHolderCallback(final Consumer<BitmapHolder> callback) {
        return bitmap -> {
            getPrePass().releaseBitmapTexture();
            updateViewport(new Size(lastPreviewWidth, lastPreviewHeight));
            // Raw sensor angle, not snapped; it is stored as-is in the holder, so an angle of 100
            // gives holder.rotation 100 while the bitmap turns by 90.
            final int rotation = cameraController.getDeviceOrientation();

            Bitmap rotatedBitmap = bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                // Example: 100 rotates by 90, 200 by 180 and 270 by -90; angles of 45 or less, 315
                // or more, and the exact boundaries 135 and 225 leave the bitmap unrotated.
                if (rotation > 45 && rotation < 135) {
                    rotatedBitmap = BitmapUtil.rotateBitmap(bitmap, 90);
                } else if (rotation > 135 && rotation < 225) {
                    rotatedBitmap = BitmapUtil.rotateBitmap(bitmap, 180);
                } else if (rotation > 225 && rotation < 315) {
                    rotatedBitmap = BitmapUtil.rotateBitmap(bitmap, -90);
                }
            }

            BitmapHolder bitmapHolder = new BitmapHolder();
            bitmapHolder.bitmap = rotatedBitmap;
            bitmapHolder.rotation = rotation;

            callback.accept(bitmapHolder);
        };
    }

    /**
     * Relays controller events to eventListener; each handler checks for null because destroy
     * clears the listener while the camera may still report.
     */
    public final CameraXController.CameraCallback cameraStateListener = new CameraXController.CameraCallback() {

        @Override
        public void onError() {
        }

        @Override
        public void onSizeChanged(final Size previewSize) {
            // Runs on the render thread so the viewport and crop matrix change on the GL thread,
            // and arms the one-shot prepareSurface call for the next frame.
            postToThread(() -> {
                firstFrameCallbackPending = true;
                updatePreviewSize(previewSize);
            });
        }

        // This handler and the three below pass their boolean straight to a single eventListener
        // setter, doing nothing when no listener is set.
        @Override
        public void onCameraOpened(boolean isOpen) {
            if (eventListener != null)
                eventListener.setPaused(isOpen);
        }

        @Override
        public void onCameraClosed(boolean isOpen) {
            if (eventListener != null)
                eventListener.setRecording(isOpen);
        }

        @Override
        public void onFacingChanged(boolean isFront) {
            if (eventListener != null)
                eventListener.setVisible(isFront);
        }

        @Override
        public void onMirrorChanged(boolean isMirror) {
            if (eventListener != null)
                eventListener.setMirrored(isMirror);
        }
    };

    /**
     * Records the size so later captures and resolution toggles can return to it, then rebuilds
     * the viewport from it.
     */
    public final void updatePreviewSize(Size previewSize) {
        lastPreviewWidth = previewSize.getWidth();
        lastPreviewHeight = previewSize.getHeight();
        updateViewport(new Size(lastPreviewWidth, lastPreviewHeight));
    }

    /**
     * Starting the render thread here means postToThread works at once, well before setupCamera
     * creates the camera texture.
     */
    public CameraDrawer() {
        initRenderThread();
    }

    /**
     * Returns null until the render thread has an EGL holder.
     */
    @Override
    public EGLContext getEglContext() {
        return renderThread != null && renderThread.getEglHolder() != null ? renderThread.getEglHolder().getEglContext() : null;
    }

    /**
     * Runs the task, then redraws synchronously through setSurfaceTexture; null tasks are dropped.
     */
    @Override
    public void postToGl(final Runnable runnable) {
        if (renderThread != null && runnable != null) {
            renderThread.post(() -> runThenRedraw(runnable));
        }
    }

    /**
     * Runs the task, then asks the render thread for a draw of the camera texture; unlike
     * postToGl, a null runnable is not filtered out here.
     */
    public void postRunWithFrame(Runnable runnable) {
        if (renderThread != null) {
            renderThread.post(() -> runThenRender(runnable));
        }
    }

    public void postRunWithDraw(Runnable runnable) {
        if (renderThread != null && runnable != null) {
            renderThread.post(() -> runThenDrawTexture(runnable));
        }
    }

    /**
     * Silently drops the task when no render thread exists.
     */
    @Override
    public void postToThread(Runnable runnable) {
        if (renderThread != null) renderThread.post(runnable);
    }

    public void attachTexture() {
        if (renderThread != null)
            renderThread.renderTexture(cameraTexture);
    }

    @Override
    public void onGlContextCreated() {
        // Each of these GL lifecycle callbacks logs and forwards to one listener method,
        // null-checked.
        Log.d("CameraDrawer", "onGLContextCreated: ");
        if (eventListener != null)
            eventListener.stopRecording();
    }

    @Override
    public void onGlSurfaceCreated() {
        Log.d("CameraDrawer", "onGLSurfaceCreated: ");
        glSurfaceReady = true;
        if (eventListener != null)
            eventListener.stop();
    }

    @Override
    public void onGlSurfaceDestroyed() {
        Log.d("CameraDrawer", "onGLSurfaceDestroyed: ");
        glSurfaceReady = false;
        if (eventListener != null)
            eventListener.onSurfaceReady();
    }

    @Override
    public void onGlContextShutdown() {
        Log.d("CameraDrawer", "onGLContextShutdown: ");
        if (eventListener != null)
            eventListener.onDestroy();
    }

    @Override
    public void onDrawFinished() {
        // Called after each draw, so an open still session receives every rendered frame.
        encodeStillFrame();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        final SurfaceTexture texture = surfaceTexture;
        // Latches the newest camera image before the draw is requested, so the draw uses it.
        refreshCameraTexture();
        if (renderThread != null)
            renderThread.requestDraw(texture);
    }

    /**
     * Pulls the latest camera image into the external texture; any exception, including one from a
     * null cameraTexture, is printed and swallowed so callers continue.
     */
    public final void refreshCameraTexture() {
        try {
            // update the texture
            cameraTexture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        final SurfaceTexture texture = surfaceTexture;
        long startMs = System.currentTimeMillis();
        try {
            // The render context must be current before the pre-pass reads the texture transform
            // and rotation is applied; failures are printed and timing still runs.
            renderThread.makeCurrent();
            // draw the pass
            getPrePass().updateTransform(texture);
            applyRotation(getWidth(), getHeight(), getRotationDegrees());
        } catch (Exception e) {
            e.printStackTrace();
        }
        long cost = System.currentTimeMillis() - startMs;
        // Example: 20 calls in a row at 160 ms call startRecording once and reset the streak; a
        // single call under 150 ms resets it too.
        if (cost >= 150) {
            slowFrameStreak++;
            if (slowFrameStreak >= 20 && eventListener != null) {
                slowFrameStreak = 0;
                eventListener.startRecording();
            }
        } else {
            slowFrameStreak = 0;
        }
        // 按每20帧计算平均值，完成后更新最大值，并清空
        if (sampleCount == 20) {
            // The call that closes a window adds no cost of its own, so a window spans 21 calls;
            // example: 20 costs summing 400 ms give an average of 20, kept if above the current
            // max.
            long avg = sampleCostSumMs / 20;
            maxAverageCostMs = Math.max(maxAverageCostMs, avg);
            sampleCount = 0;
            sampleCostSumMs = 0;
        } else {
            sampleCount++;
            sampleCostSumMs += cost;
        }
        if (firstFrameCallbackPending) {
            firstFrameCallbackPending = false;
            if (eventListener != null) eventListener.prepareSurface();
        }
    }

    /**
     * Does nothing without a still session; otherwise makes the session's surface current, draws
     * the cached pass into it and encodes, printing encode errors, and reports the session's time
     * cost even when encoding threw.
     */
    public final void encodeStillFrame() {
        StillCaptureSession session = this.stillSession;
        if (session == null) {
            return;
        }
        session.makeCurrent();
        getCachePass().drawCache();
        try {
            this.stillSession.encodeFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (timeCostListener != null) {
            timeCostListener.onTimeCostReported(this.stillSession.getTimeCost());
        }
    }

    /**
     * Latches the texture first, then derives both sizes from the current surface aspect and opens
     * the requested facing with them.
     */
    public final void startPreview(boolean front) {
        refreshCameraTexture();
        Size previewSize = computePreviewSize();
        Size pictureSize = computeScaledPreviewSize(1f);
        // open the camera
        if (front) cameraController.openFrontCamera(cameraTexture, previewSize, pictureSize);
        else cameraController.openBackCamera(cameraTexture, previewSize, pictureSize);
    }

    /**
     * Snaps the sensor angle to a quarter turn: 100 gives 90, 200 gives 180, 300 gives 270; 10,
     * 330 and the exact boundaries 45, 135, 225 and 315 give 0.
     */
    public final int getRotationDegrees() {
        final int angle = cameraController.getDeviceOrientation();
        int rotation = 0;

        if (angle > 45 && angle < 135) {
            rotation = 90;
        } else if (angle > 135 && angle < 225) {
            rotation = 180;
        } else if (angle > 225 && angle < 315) {
            rotation = 270;
        }
        return rotation;
    }

    /**
     * Returns the surface size, not the camera preview size.
     */
    public Size getPreviewSize() {
        return new Size(surfaceWidth, surfaceHeight);
    }

    public boolean isFrontCamera() {
        return cameraController != null && cameraController.isFrontFacing();
    }

    public boolean isCameraOpened() {
        // Reports the controller's isMirrored flag, the same flag the capture and camera-control
        // paths below use as their gate.
        return cameraController != null && cameraController.isMirrored();
    }

    public boolean isGlSurfaceReady() {
        return glSurfaceReady;
    }

    private void setRenderEnabled(boolean enabled) {
        setRenderEnabledOnGlThread(enabled);
    }

    /**
     * Posting is the way to toggle rendering from other threads, since setRenderEnabledOnGlThread
     * ignores callers not on the render thread.
     */
    public void setRenderEnabledAsync(boolean enabled) {
        if (renderThread == null) return;
        renderThread.post(() -> setRenderEnabled(enabled));
    }

    public void setRenderEnabledOnGlThread(boolean enabled) {
        if (renderThread == null) return;
        // Calls from any other thread return without effect.
        if (!renderThread.isCurrentThread(Thread.currentThread())) return;
        renderThread.setRenderEnabled(enabled);
    }

    private void runThenRender(Runnable runnable) {
        runnable.run();
        renderThread.requestDraw(cameraTexture);
    }

    /**
     * Redraws synchronously instead of requesting a draw; postToGl relies on this.
     */
    private void runThenRedraw(Runnable runnable) {
        runnable.run();
        setSurfaceTexture(cameraTexture);
    }

    private void runThenDrawTexture(Runnable runnable) {
        runnable.run();
        renderThread.requestDraw(cameraTexture);
    }

    /**
     * Returns without scheduling when no render thread exists.
     */
    public void postDelayedOnGlThread(Runnable runnable, long delayMs) {
        if (renderThread == null) return;
        renderThread.postDelayed(runnable, delayMs);
    }

    public void reattachTexture() {
        if (renderThread != null)
            renderThread.renderTexture(cameraTexture);
    }

    public void requestRender() {
        if (renderThread != null)
            renderThread.requestDraw(cameraTexture);
    }

    /**
     * Camera controls below post to the render thread so they run in order with setup and release.
     */
    public void switchCamera() {
        postToThread(this::switchCameraOnGl);
    }

    public void focusAt(float x, float y) {
        PointF p = new PointF(x, y);
        postToThread(() -> setFocusPoint(p));
    }

    public void setFlashMode(int mode) {
        postToThread(() -> applyFlashMode(mode));
    }

    public void setZoom(float ratio) {
        postToThread(() -> applyZoom(ratio));
    }

    /**
     * Delivers the value returned by scaleZoom; the callback is never invoked while the camera is
     * not ready.
     */
    public void setZoom(float t, Consumer<Float> callback) {
        postToThread(() -> queryCameraValueOnGl(t, callback));
    }

    public void setHighQuality(boolean fullRes) {
        postToThread(() -> applyFullResolution(fullRes));
    }

    public void takeBurstShot(BurstConfig config, CaptureListener callback) {
        postToThread(() -> startBurstOnGl(callback, config));
    }

    /**
     * Runs on the render thread; changing the id makes the running BurstCaptureTask see a
     * mismatch, and notifyAll wakes it from its between-shot wait.
     */
    private void bumpBurstIdAndNotify() {
        burstId++;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    public void stopBurstShot() {
        postToThread(this::bumpBurstIdAndNotify);
    }

    public void captureStill(String path, Size size, int rotation, boolean mirror, Consumer<Pair<Boolean, PhotoResult>> callback) {
        postToThread(() -> captureStillOnGl(callback, rotation, size, path, mirror));
    }

    public void closeStillSessionAsync(Consumer<Object> callback) {
        postToThread(() -> closeStillSession(callback));
    }

    public void captureCurrentFrame(Consumer<BitmapHolder> callback) {
        postToThread(() -> captureFrameOnGl(callback));
    }

    public void takePhoto(Consumer<Object> done, Consumer<BitmapHolder> callback) {
        postToThread(() -> captureFrameWithCallback(callback, done));
    }


    // -----------------------------
    // Internal helpers
    // -----------------------------

    private void bindSurface(Surface surface) {
        if (renderThread != null) {
            renderThread.setSurface(surface);
        }
    }

    private void unbindSurface() {
        if (renderThread != null) {
            renderThread.onSurfaceDestroyed();
        }
    }

    /**
     * Picks 3:4 when the surface ratio is at least 0.75, else 9:16, and derives height from
     * pictureSize width; example: surface 1080x1920 (0.5625) with width 1440 gives 1440x2560 at
     * scale 1, while a 1080x1440 surface gives 1440x1920.
     */
    public final Size computeScaledPreviewSize(float scale) {
        float aspect = (surfaceWidth / (float) surfaceHeight) >= 0.75f ? 3f / 4f : 9f / 16f;
        float baseWidth = pictureSize.getWidth();
        int baseHeight = Math.round(baseWidth / aspect);
        return new Size((int) (baseWidth * scale), (int) (baseHeight * scale));
    }

    /**
     * Same aspect choice as above without scaling; example: width 1440 on a 9:16 surface gives
     * 1440x2560.
     */
    public final Size computePreviewSize() {
        float aspect = (surfaceWidth / (float) surfaceHeight) >= 0.75f ? 3f / 4f : 9f / 16f;
        int width = previewSize.getWidth();
        int height = Math.round(width / aspect);
        return new Size(width, height);
    }

    public final void initRenderThread() {
        // Shares the EGL context held by FilterPoolManager; the callback is set before start so no
        // lifecycle event is missed.
        renderThread = new GlRenderThread(FilterPoolManager.getInstance().getEglContext());
        renderThread.setCallback(this);
        renderThread.start();
    }

    public void initCameraAsync(final Context context, final Activity activity) {
        postToThread(() -> setupCamera(context, activity));
    }

    /**
     * Clears the listener first so teardown callbacks do not reach it, pauses drawing, then posts
     * the release that ends with the thread quitting.
     */
    public void destroy() {
        eventListener = null;
        if (renderThread != null) {
            renderThread.pause();
        }
        postToThread(this::releaseOnGlThread);
    }

    private void setupCamera(Context context, Activity activity) {
        // initialize must run before getOutputTexture, because the camera SurfaceTexture wraps the
        // pre-pass texture id.
        initialize(false);
        int id = getPrePass().getOutputTexture();
        cameraTexture = new SurfaceTexture(id);
        cameraTexture.setOnFrameAvailableListener(this);
        cameraController = new CameraXController();
        // Reads the bound SurfaceView's display, so bindSurfaceView must have been called before
        // this task runs.
        cameraController.init(context, activity, surfaceView.getDisplay(), true);
        cameraController.setCallback(cameraStateListener);
        if (eventListener != null) {
            eventListener.setLooping(true);
        }
    }

    /**
     * Re-enables rendering before release, bounds camera shutdown to 4000 ms, and quits the render
     * thread last, so nothing posted afterwards runs.
     */
    private void releaseOnGlThread() {
        if (renderThread != null) renderThread.setRenderEnabled(true);
        release();
        stopBurstThreads();
        if (cameraController != null) {
            cameraController.releaseWithTimeout(4000L);
            cameraController = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (renderThread != null) {
            renderThread.quit();
        }
    }

    public void stopBurstThreadsAsync() {
        postToThread(this::stopBurstThreads);
    }

    public void bindSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        // After this, the holder's surface lifecycle drives bindSurface and unbindSurface on the
        // render thread.
        surfaceView.getHolder().addCallback(this);
    }

    public void setPreviewSizes(Size previewSize, Size pictureSize) {
        // Takes effect on the next startPreview; the current preview is not reopened.
        this.previewSize = previewSize;
        this.pictureSize = pictureSize;
    }

    public void setEventListener(RendererHost listener) {
        this.eventListener = listener;
    }

    public void setTimeCostListener(TimeCostListener listener) {
        this.timeCostListener = listener;
    }

    /**
     * Scales the source toward 1080 unless fullResolution is set, fits it center-inside the
     * surface aspect to get the pass size, and sets the crop matrix from source to that size.
     */
    public final void updateViewport(Size targetSize) {
        float aspect = surfaceWidth / (float) surfaceHeight;
        int sourceWidth = targetSize.getWidth();
        int sourceHeight = targetSize.getHeight();

        if (!fullResolution) {
            // limit to 1080 and keep aspect ratio
            float imgAspect = sourceWidth / (float) sourceHeight;
            // Example: 1440x2560 (aspect 0.5625) becomes 1080x1920, while a 720-wide portrait
            // source keeps its size; a landscape 2560x1440 becomes 1920x1080, and any landscape
            // source is set to height 1080.
            if (imgAspect <= 1.0f) {
                sourceWidth = Math.min(1080, sourceWidth);
                sourceHeight = Math.round(sourceWidth / imgAspect);
            } else {
                sourceWidth = Math.round(1080 * imgAspect);
                sourceHeight = 1080;
            }
        }

        RectF area = GlUtil.getCenterInsideRectDefault(sourceWidth, sourceHeight, aspect);
        int outWidth = Math.round(area.width());
        int outHeight = Math.round(area.height());
        updateSize(outWidth, outHeight, surfaceWidth, surfaceHeight);
        getPrePass().updateCropMatrix(outWidth, outHeight, sourceWidth, sourceHeight);
    }

    // -----------------------------
    // SurfaceHolder.Callback
    // -----------------------------

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CameraDrawer", "surfaceChanged: ");
        // Only records the size and informs the listener; the viewport is rebuilt on the next
        // preview size or capture.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        if (eventListener != null) {
            eventListener.setOutputSize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraDrawer", "surfaceCreated: ");
        bindSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("CameraDrawer", "surfaceDestroyed: ");
        if (eventListener != null) {
            // The listener hears of the loss before the render thread drops its surface.
            eventListener.releaseHost();
        }
        unbindSurface();
    }

    /**
     * Closes and cancels the session, then stops cache recording; the callback always fires with
     * null, even when no session was open.
     */
    private void closeStillSession(Consumer<Object> callback) {
        if (stillSession != null) {
            stillSession.close();
            releaseStillCaptureSession();
            stillSession = null;
            getCachePass().stopRecording();
        }
        callback.accept(null);
    }

    /**
     * May be called from any thread; postToGl runs the setup and then redraws, and the wrapped
     * callback receives the rotated result.
     */
    public final void processCapturedBitmap(Bitmap bitmap, Consumer<BitmapHolder> callback) {
        CapturePass.BitmapCallback cb = toBitmapHolderCallback(callback);
        this.postToGl(() -> finishCapturedBitmap(bitmap, cb));
    }


    /**
     * Switches the viewport to the bitmap's size and loads it as pre-pass input; the capture is
     * armed even for a null or recycled bitmap, in which case the input stays as it was.
     */
    private void finishCapturedBitmap(Bitmap bitmap, CapturePass.BitmapCallback callback) {
        if (bitmap != null && !bitmap.isRecycled()) {
            updateViewport(new Size(bitmap.getWidth(), bitmap.getHeight()));
            // input bitmap
            getPrePass().setBitmap(bitmap);
        }

        getPostPass().armCapture(callback);
    }

    /**
     * BurstCaptureTask reports onShotStart, then onShotSaved or onShotFailed, then onShotProgress
     * per shot, and finally onLoopEnded and onBurstResult; startBurstOnGl sends onBurstStart or
     * onBurstRejected.
     */
    public interface CaptureListener {
        void onLoopEnded();
        void onBurstStart();
        void onShotStart(int index);
        void onShotFailed();
        void onShotSaved();
        void onShotProgress(int total, int current);
        void onBurstRejected();
        void onBurstResult(BurstResult result);
    }

    public interface TimeCostListener {
        void onTimeCostReported(long costMs);
    }

    /**
     * size is before rotation; example: 1080x1920 with rotation 90 gives 1920x1080 from
     * getRotatedSize.
     */
    public static class PhotoResult {
        public Size size;
        public int rotation;
        public boolean mirrored;

        public Size getRotatedSize() {
            return rotation % 180 != 0 ? new Size(size.getHeight(), size.getWidth()) : size;
        }
    }

    public static class BurstResult {
        public List<File> savedFiles = new ArrayList<>();
        /**
         * Width and height of the first saved frame in upright orientation; stays 0,0 if no frame
         * arrived.
         */
        public int[] sizes = new int[2];

        public String[] getPaths() {
            String[] paths = new String[savedFiles.size()];
            for (int i = 0; i < savedFiles.size(); i++) {
                paths[i] = savedFiles.get(i).getPath();
            }
            return paths;
        }
    }

    public static class BurstConfig {
        public boolean useReprocess;
        public int shotCount;
        public long shotDelayMs;
        /**
         * Holds primary directory, secondary directory, file prefix and extension, in that order,
         * as set by setPaths.
         */
        public final String[] filePaths = new String[4];

        public void setPaths(String primaryDir, String secondaryDir, String prefix, String ext) {
            filePaths[0] = primaryDir;
            filePaths[1] = secondaryDir;
            filePaths[2] = prefix;
            filePaths[3] = ext;
        }

        /**
         * Example: prefix "IMG", extension "jpg" and id 3 give "IMG-3.jpg" in the primary
         * directory; the secondary variant uses the same name in the other directory.
         */
        public File getPrimaryFile(int id) {
            String name = filePaths[2] + "-" + id + "." + filePaths[3];
            return new File(filePaths[0], name);
        }

        public File getSecondaryFile(int id) {
            String name = filePaths[2] + "-" + id + "." + filePaths[3];
            return new File(filePaths[1], name);
        }
    }

    public static class BurstFrame {
        public int index;
        public File sourceFile;
        public File targetFile;
        public int rotation;
    }

    /**
     * Consumer for reprocessed bursts: takes queued frames one at a time, re-renders each through
     * processCapturedBitmap and waits for it to be saved before the next.
     */
    public final class ReprocessTask implements Runnable {
        public final BurstCaptureTask burstTask;

        public ReprocessTask(BurstCaptureTask burstTask) {
            this.burstTask = burstTask;
        }

        @Override
        public void run() {
            // Keeps going after the burst ends until the queue is drained.
            while (!burstFinished || !pendingSaveQueue.isEmpty()) {
                if (pendingSaveQueue.isEmpty()) {
                    synchronized (queueLock) {
                        try {
                            // burstFinished is rechecked under queueLock, the lock the capture
                            // loop sets it under, so the final wake-up cannot slip in before this
                            // wait.
                            if (!burstFinished) queueLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                final BurstFrame task = pendingSaveQueue.poll();
                if (task == null) continue;
                // A missing temp file or an undecodable image is skipped without any listener
                // callback.
                if (task.sourceFile == null || !task.sourceFile.exists()) continue;
                Bitmap bm = BitmapFactory.decodeFile(task.sourceFile.getPath());
                if (bm == null || bm.isRecycled()) continue;
                // Runs on the render thread: deletes the raw temp file, writes the processed image
                // to the target and reports the outcome to the capture task.
                processCapturedBitmap(bm, (b) -> {
                    task.sourceFile.delete();
                    File out = task.targetFile;
                    if (BitmapUtil.saveBitmap(b.bitmap, out.getPath())) {
                        burstTask.onSaveSucceeded(out);
                    } else {
                        burstTask.onSaveFailed(out);
                    }
                    synchronized (saveLock) {
                        saveLock.notifyAll();
                    }
                });
                synchronized (saveLock) {
                    try {
                        saveLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Releases the capture loop waiting on burstEndLock.
            synchronized (burstEndLock) {
                burstEndLock.notifyAll();
            }
        }
    }

    /**
     * Capture loop for one burst on the burst thread, shooting shotCount frames numbered from 1
     * and stopping early when the controller disappears, its gate turns false or the burst id
     * changes.
     */
    public final class BurstCaptureTask implements Runnable {
        public final CaptureListener callback;
        public final BurstConfig config;
        public final int burstId;
        public final List<File> savedFiles = new ArrayList<>();

        public BurstCaptureTask(int burstId, BurstConfig config, CaptureListener callback) {
            this.burstId = burstId;
            this.config = config;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Drops leftovers from an earlier burst before shooting.
            pendingSaveQueue.clear();
            // Shared with the shot callbacks, which fill it from the first frame that arrives.
            final int[] size = new int[2];
            for (int i = 1; i <= config.shotCount; i++) {
                if (cameraController == null) break;
                // 相机没打开，直接跳出循环
                if (!cameraController.isMirrored()) break;
                // The task's own id against the current generation; stopBurstShot or a newer burst
                // ends this loop.
                if (burstId != CameraDrawer.this.burstId) break;

                final File primaryFile = config.getPrimaryFile(i);
                final File secondaryFile = config.getSecondaryFile(i);
                // 重处理时先存到 primaryFile，最终结果为 secondaryFile
                final File tempFile = config.useReprocess ? primaryFile : secondaryFile;
                final BurstFrame task = new BurstFrame();
                task.index = i;
                task.sourceFile = tempFile;
                task.targetFile = secondaryFile;
                // Rotation is taken when the shot starts, so later orientation changes do not
                // affect it.
                task.rotation = getRotationDegrees();
                callback.onShotStart(i);
                if (config.useReprocess) {
                    // Reprocess path: the raw camera picture goes to the primary file and is
                    // queued; savedFiles is filled later, from the reprocess side.
                    cameraController.takePicture(bitmap -> {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            BitmapUtil.saveBitmap(bitmap, tempFile.getPath());
                            pendingSaveQueue.offer(task);
                            if (size[0] == 0) {
                                // Example: rotation 90 and a 1920x1080 bitmap give size 1080x1920.
                                size[0] = task.rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
                                size[1] = task.rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
                            }
                        }
                        synchronized (photoFrameLock) {
                            photoFrameLock.notifyAll();
                        }
                    });
                } else {
                    // Direct path: the rendered output is written straight to the secondary file
                    // and reported here.
                    getPostPass().requestCapture(bitmap -> {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (BitmapUtil.saveBitmap(bitmap, tempFile.getPath())) {
                                onSaveSucceeded(tempFile);
                            } else {
                                onSaveFailed(tempFile);
                            }
                            if (size[0] == 0) {
                                size[0] = task.rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
                                size[1] = task.rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
                            }
                        }
                        synchronized (photoFrameLock) {
                            photoFrameLock.notifyAll();
                        }
                    });
                }
                // Blocks until the shot callback signals.
                synchronized (photoFrameLock) {
                    try {
                        photoFrameLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Wakes the reprocess thread, since a frame may just have been queued.
                synchronized (queueLock) {
                    queueLock.notifyAll();
                }
                synchronized (frameLock) {
                    try {
                        // A stopped burst skips the delay entirely.
                        if (burstId == CameraDrawer.this.burstId) {
                            frameLock.wait(config.shotDelayMs);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                callback.onShotProgress(config.shotCount, i);
            }
            // A stopped burst drops frames not yet reprocessed so the consumer can finish quickly.
            if (burstId != CameraDrawer.this.burstId) {
                pendingSaveQueue.clear();
            }
            callback.onLoopEnded();
            if (config.useReprocess) {
                // Holding burstEndLock before setting the flag means the consumer's final notify
                // cannot happen before this thread waits, since wait releases the lock.
                synchronized (burstEndLock) {
                    // 通知重处理线程连拍已结束，并等待其处理完队列
                    synchronized (queueLock) {
                        burstFinished = true;
                        queueLock.notifyAll();
                    }
                    try {
                        burstEndLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            BurstResult result = new BurstResult();
            result.savedFiles.addAll(savedFiles);
            result.sizes = size;
            callback.onBurstResult(result);
        }

        /**
         * Called for direct shots from the capture callback and for reprocessed shots from the
         * render thread.
         */
        public void onSaveFailed(File file) {
            callback.onShotFailed();
        }

        public void onSaveSucceeded(File file) {
            savedFiles.add(file);
            callback.onShotSaved();
        }
    }

    public void requestOpenCamera(boolean front, boolean fullRes) {
        postToThread(() -> openCamera(fullRes, front));
    }

    private void applyFlashMode(int mode) {
        // Flash, zoom and exposure changes apply only while the texture and controller exist and
        // the controller's gate flag is true; otherwise they are dropped.
        if (cameraTexture != null && cameraController != null && cameraController.isMirrored()) {
            cameraController.setFlashMode(mode);
        }
    }

    private void applyZoom(float scale) {
        if (cameraTexture != null && cameraController != null && cameraController.isMirrored()) {
            cameraController.scaleZoom(scale);
        }
    }

    public void setExposureProgress(float progress) {
        postToThread(() -> applyExposure(progress));
    }

    private void applyExposure(float progress) {
        if (cameraTexture != null && cameraController != null && cameraController.isMirrored()) {
            cameraController.setExposure(progress);
        }
    }

    private void queryCameraValueOnGl(float value, Consumer<Float> callback) {
        if (cameraTexture == null || cameraController == null || !cameraController.isMirrored())
            return;

        callback.accept(cameraController.scaleZoom(value));
    }

    private void applyFullResolution(boolean enable) {
        // Ignored, flag included, until the camera has reported a preview size.
        if (lastPreviewWidth * lastPreviewHeight == 0) return;
        fullResolution = enable;
        updateViewport(new Size(lastPreviewWidth, lastPreviewHeight));
    }

    /**
     * Runs on the render thread; rejects when the camera is not ready, otherwise starts a new
     * generation and posts the reprocess consumer before the capture loop.
     */
    private void startBurstOnGl(CaptureListener callback, BurstConfig config) {
        if (cameraTexture == null || cameraController == null || !cameraController.isMirrored()) {
            callback.onBurstRejected();
            return;
        }
        callback.onBurstStart();
        startBurstThreads();
        // Reset before either task is posted, so the consumer does not exit at once.
        burstFinished = false;
        BurstCaptureTask task = new BurstCaptureTask(++burstId, config, callback);
        if (config.useReprocess) {
            reprocessHandler.post(new ReprocessTask(task));
        }
        burstHandler.post(task);
    }

    /**
     * Threads are created lazily and reused across bursts until stopBurstThreads.
     */
    public final void startBurstThreads() {
        if (burstThread == null) {
            burstThread = new HandlerThread("burstShotThread");
            burstThread.start();
            burstHandler = new Handler(burstThread.getLooper());
        }
        if (reprocessThread == null) {
            reprocessThread = new HandlerThread("burstReprocessThread");
            reprocessThread.start();
            reprocessHandler = new Handler(reprocessThread.getLooper());
        }
    }

    /**
     * quit discards queued tasks but does not interrupt one already running.
     */
    public final void stopBurstThreads() {
        if (burstThread != null) {
            burstThread.quit();
            burstThread = null;
        }
        if (reprocessThread != null) {
            reprocessThread.quit();
            reprocessThread = null;
        }
        burstHandler = null;
        reprocessHandler = null;
    }

    private void setFocusPoint(PointF point) {
        // Focus also needs a reported preview size.
        if (cameraTexture == null || cameraController == null || !cameraController.isMirrored() || lastPreviewWidth == 0 || lastPreviewHeight == 0)
            return;
        cameraController.focusAt(point);
    }

    /**
     * Cancels rather than closes, then forgets the session.
     */
    public final void releaseStillCaptureSession() {
        if (stillSession != null) {
            stillSession.cancel();
            stillSession = null;
        }
    }

    private void switchCameraOnGl() {
        if (cameraTexture != null && cameraController != null && surfaceWidth * surfaceHeight != 0) {
            // Zoom resets before the opposite facing opens with freshly computed sizes.
            cameraController.resetZoom();
            startPreview(!cameraController.isFrontFacing());
            return;
        }
        Log.e("CameraDrawer", "switchCamera: camera not initialized");
    }

    /**
     * Delivers null when the camera is not ready; otherwise captures the rendered output and
     * rotates it by the snapped angle.
     */
    private void captureFrameOnGl(Consumer<BitmapHolder> callback) {
        if (cameraTexture == null || cameraController == null || !cameraController.isMirrored()) {
            callback.accept(null);
            return;
        }
        getPostPass().requestCapture((b) -> convertCapturedBitmap(callback, b));
    }

    private void captureFrameWithCallback(Consumer<BitmapHolder> consumer, Consumer<Object> done) {
        if (cameraTexture == null || cameraController == null || !cameraController.isMirrored()) {
            consumer.accept(null);
            return;
        }
        // done is invoked once the bitmap is handed to the GL thread, before the consumer gets its
        // holder.
        cameraController.takePicture((bitmap) -> {
            processCapturedBitmap(bitmap, consumer);
            done.accept(null);
        });
    }

    private void captureStillOnGl(Consumer<Pair<Boolean, PhotoResult>> callback, int rotation, Size outputSize, String path, boolean mirror) {
        if (cameraTexture == null || cameraController == null || !cameraController.isMirrored()) {
            callback.accept(new Pair<>(false, null));
            return;
        }
        PhotoResult photoResult = new PhotoResult();
        // A negative rotation means use the current device orientation; a null size falls back to
        // the pass size from getSize.
        int mapRotation = (rotation >= 0) ? rotation : getRotationDegrees();
        Size effectiveOutputSize = outputSize != null ? outputSize : getSize();
        // Example: 1080x1920 with rotation 90 configures the session at 1920x1080, while
        // PhotoResult.size keeps 1080x1920.
        Size finalOutputSize = mapRotation % 180 != 0
                ? new Size(effectiveOutputSize.getHeight(), effectiveOutputSize.getWidth())
                : effectiveOutputSize;

        // Any previous session is cancelled before a new one is created.
        releaseStillCaptureSession();
        stillSession = new StillCaptureSession();
        boolean success = true;
        try {
            stillSession.configure(renderThread.getEglHolder(), finalOutputSize.getWidth(), finalOutputSize.getHeight(), path, mirror);
            getCachePass().updateSize(mapRotation, finalOutputSize);
            getCachePass().startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            releaseStillCaptureSession();
            success = false;
        } finally {
            photoResult.size = effectiveOutputSize;
            photoResult.rotation = mapRotation;
            photoResult.mirrored = mirror;
            // Runs on success and failure alike, so the callback always fires once; success is
            // false when configuration threw.
            callback.accept(new Pair<>(success, photoResult));
        }
    }

    private void openCamera(boolean fullRes, boolean front) {
        if (cameraTexture == null || cameraController == null || surfaceWidth * surfaceHeight == 0) {
            Log.e("CameraDrawer", "openCamera: camera not initialized");
            return;
        }
        // The resolution flag is stored before the preview opens, and the next preview size report
        // applies it.
        fullResolution = fullRes;
        startPreview(front);
    }

    /**
     * Unlike toBitmapHolderCallback, stores the snapped angle, so holder.rotation is 0, 90, 180 or
     * 270.
     */
    private void convertCapturedBitmap(Consumer<BitmapHolder> callback, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            callback.accept(null);
            return;
        }

        int rotation = getRotationDegrees();
        Bitmap rotatedBitmap = bitmap;
        if (rotation != 0) {
            rotatedBitmap = BitmapUtil.rotateBitmap(bitmap, rotation);
        }

        BitmapHolder bitmapHolder = new BitmapHolder();
        bitmapHolder.bitmap = rotatedBitmap;
        bitmapHolder.rotation = rotation;

        callback.accept(bitmapHolder);
    }

}
