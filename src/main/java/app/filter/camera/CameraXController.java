/*
 * Drives a CameraX preview and still capture for a caller's SurfaceTexture. init fetches the
 * camera provider on a single-thread executor. Each open is posted to the main thread, which
 * unbinds the previous camera, builds Preview and ImageCapture, and binds them to the activity;
 * surface and size callbacks come back on the executor. A request counter marks surface results
 * from superseded opens so their surfaces are released. Attach and detach drive CameraCallback,
 * lifecycle listening and the orientation listener. releaseWithTimeout posts unbinding and
 * provider shutdown, then waits briefly for the surface before stopping the executor.
 */
package app.filter.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.math.MathUtils;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressLint({"UnsafeOptInUsageError", "RestrictedApi"})
public class CameraXController {

    // Both locks are static, so every instance shares them, and a notify from one controller also
    // wakes waiters of another.
    public static final Object cameraOpenLock = new Object();
    public static final Object cameraReleaseLock = new Object();

    public Activity activity;
    // Front checks compare by identity with CameraSelector.DEFAULT_FRONT_CAMERA, so only that
    // constant counts as front.
    public CameraSelector lensFacing;
    // Lags behind lensFacing. It still names the old lens while openCamera detaches it, so close
    // and mirror reports describe the lens being closed; it catches up in onAttach.
    public CameraSelector activeLensFacing;
    public Display display;
    public ProcessCameraProvider cameraProvider;
    public ImageCapture imageCapture;
    public Camera camera;
    public SurfaceTexture surfaceTexture;
    public Size outputSize;
    public Size previewSize;
    public DeviceOrientationListener orientationListener;
    public CameraCallback callback;
    public boolean mirrored;
    // Set by releaseWithTimeout, and nothing here clears it. Once it is set, every surface result
    // releases its surface.
    public boolean released;
    // Set when a surface is handed to CameraX, and cleared only for the latest request after
    // release. waitForRelease waits only while it is true.
    public boolean opening;
    // Bumped on the main thread by each openCamera, and captured by that open's surface provider
    // to tell stale results apart.
    public int openRequestId;

    public float initialZoom = -1;
    // Last ratio sent by scaleZoom, starting at 1; each scale multiplies this value.
    public float zoomRatio = 1.0f;
    public int flashMode = 0;

    // Runs the provider listener, the surface and transformation callbacks, and the capture
    // callbacks in order on one thread. It is null after release, which makes provideSurface
    // return early.
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isFrontFacing() {
        return lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    // Runs on the executor when CameraX asks for a surface. The same Surface, wrapping the
    // caller's SurfaceTexture, goes to every request of one open.
    private void provideSurface(Surface surface, int requestId, SurfaceRequest surfaceRequest) {
        if (executor == null) {
            Log.e("CameraXController", "openCamera: parameter is null");
            return;
        }
        opening = true;

        surfaceRequest.setTransformationInfoListener(executor, surfaceRequestListener);
        surfaceRequest.provideSurface(surface, executor, (result) -> releaseStaleSurface(requestId, result));
    }

    // Releases result.getSurface() for superseded requests, or for any request after release. Only the
    // latest request after release clears opening and wakes waitForRelease.
    private void releaseStaleSurface(int requestId, SurfaceRequest.Result result) {
        if ((openRequestId != requestId || released) && result != null) {
            result.getSurface().release();
        }
        // For example, with openRequestId 2 after release, the result for request 1 only releases
        // its surface, while the result for request 2 also clears opening and wakes
        // waitForRelease.
        if (openRequestId == requestId && released) {
            opening = false;
            notifyReleaseLock();
        }
    }

    // Runs on the executor whenever CameraX reports new crop or rotation info, so the sizes can
    // change after binding.
    public final SurfaceRequest.TransformationInfoListener surfaceRequestListener = (surfaceRequest) -> {
        applyResolution(surfaceRequest);
    };

    // outputSize swaps width and height when the rotation is not a multiple of 180, while previewSize and
    // the texture buffer keep the unswapped size. For example, 1920x1080 with rotation 90 gives
    // outputSize 1080x1920.
    private void applyResolution(SurfaceRequest.TransformationInfo surfaceRequest) {
        Rect resolution = surfaceRequest.getCropRect();
        int w = resolution.width();
        int h = resolution.height();
        if (surfaceRequest.getRotationDegrees() % 180 != 0) {
            w = resolution.height();
            h = resolution.width();
        }

        outputSize = new Size(w, h);
        previewSize = new Size(resolution.width(), resolution.height());

        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(resolution.width(), resolution.height());
        }

        // onSizeChanged runs on the executor thread, not the main thread.
        if (callback != null) {
            callback.onSizeChanged(new Size(w, h));
        }

        Log.d("CameraXController", "camerax size=" + resolution.width() + "x" + resolution.height());
    }

    // Runs only on the main thread, posted by openCameraFacing. size feeds the aspect ratio choice
    // and, swapped, the preview's maximum resolution; resolution caps the still capture.
    private void openCamera(SurfaceTexture surfaceTexture, CameraSelector facing, Size size, Size resolution) {
        activeLensFacing = lensFacing;
        // Pre-increment makes this open's id the latest, so results still pending for earlier
        // opens now count as stale.
        final int requestId = ++openRequestId;

        // Fires onDetach for a previously bound camera before any new use case is built.
        unbindAllUseCases();

        try {
            this.surfaceTexture = surfaceTexture;
            Surface surface = new Surface(surfaceTexture);

            int ratio = chooseAspectRatio(facing, size);
            // For example, a size of 1080x1920 gives a preview cap of 1920x1080.
            Size sensorSize = new Size(size.getHeight(), size.getWidth());
            createImageCapture(ratio, resolution);

            // The lens is chosen at binding (bindToLifecycle takes the selector).
            Preview preview = new Preview.Builder()
                    .setMaxResolution(sensorSize)
                    .setTargetAspectRatio(ratio)
                    .build();

            preview.setSurfaceProvider((surfaceRequest) -> {
                provideSurface(surface, requestId, surfaceRequest);
            });

            // Set before binding so that onAttach copies the new lens into activeLensFacing.
            lensFacing = facing;
            camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, facing, preview, imageCapture);
            // The bound use cases are attached to the camera now.
            useCaseEventListener.onAttach(camera.getCameraInfo());
        } catch (Exception e) {
            // Any failure here, such as an activity that is not a LifecycleOwner, reaches onError.
            // Whatever ran before the failure, such as the detach, stays in effect.
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    // onAttach brings activeLensFacing up to lensFacing and starts lifecycle listening. onDetach
    // undoes this and reports the facing that was active.
    public final UseCaseEventCallback useCaseEventListener = new UseCaseEventCallback() {
        @Override
        public void onDetach() {
            // Lifecycle callbacks are removed first, so no start or stop report follows the close
            // reports.
            cancelListenLifeOwner();
            onMirrorChanged();
            onCameraClosed();
        }

        @Override
        public void onAttach(CameraInfo cameraInfo) {
            activeLensFacing = lensFacing;
            listenLifeOwner();
            onCameraOpened();
            notifyFacing();
        }
    };

    // The consumer gets null when there is no camera, on a capture error, or when takePicture throws.
    // Otherwise it gets the decoded bitmap, which may itself be null.
    public void takePicture(Consumer<Bitmap> consumer) {
        try {
            if (camera == null) {
                consumer.accept(null);
                Log.e("CameraXController", "takePictureForBitmap: camera is null");
                return;
            }

            // Callbacks run on the executor, so the consumer is called on that thread.
            imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
                @Override
                public void onCaptureSuccess(ImageProxy image) {
                    // If a later step throws, the consumer gets whatever was last assigned here:
                    // possibly the unrotated decode, or null.
                    Bitmap bitmap = null;
                    try {
                        Log.d("CameraXController", "onCaptureSuccess: size=" + image.getWidth() + "x" + image.getHeight());
                        bitmap = BitmapUtils.imageProxyToBitmap(image);
                        int rotation = image.getImageInfo().getRotationDegrees();
                        boolean mirrored = isFrontFacing();
                        // Skips the extra bitmap copy unless the rotation is not a multiple of 180 or
                        // isFrontFacing is true.
                        if (rotation % 180 != 0 || mirrored) {
                            // For example, a 4000x3000 decode at rotation 90 becomes 3000x4000,
                            // and the decoded bitmap is recycled.
                            bitmap = BitmapUtils.rotateBitmap(bitmap, mirrored, rotation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();
                    } finally {
                        try {
                            // The ImageProxy is closed before the consumer runs, even when
                            // decoding fails.
                            image.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        consumer.accept(bitmap);
                    }
                }

                @Override
                public void onError(ImageCaptureException exception) {
                    exception.printStackTrace();
                    consumer.accept(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            consumer.accept(null);
        }
    }

    // From API 29 this is registered on the activity itself, so it hears only that activity: start
    // re-reports facing and stop re-reports mirroring.
    public final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            notifyFacing();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            onMirrorChanged();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    // Below API 29 callbacks are registered on the Application and hear every activity, so each
    // one is filtered by identity against the stored activity.
    public final Application.ActivityLifecycleCallbacks applicationLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (activity != CameraXController.this.activity) return;
            activityCallbacks.onActivityStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity != CameraXController.this.activity) return;
            activityCallbacks.onActivityStopped(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public final void listenLifeOwner() {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                activity.registerActivityLifecycleCallbacks(activityCallbacks);
            } else {
                if (activity.getApplication() != null) {
                    activity.getApplication().registerActivityLifecycleCallbacks(applicationLifecycleCallbacks);
                }
            }
        } catch (NullPointerException e) {
            Log.e("CameraXController", "listenLifeOwner: " + e.getMessage());
        }
    }

    // Uses the same API branch as listenLifeOwner so that the same callback object is removed. It
    // does nothing once activity is null.
    public final void cancelListenLifeOwner() {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                activity.unregisterActivityLifecycleCallbacks(activityCallbacks);
            } else {
                if (activity.getApplication() != null) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(applicationLifecycleCallbacks);
                }
            }
        } catch (Exception e) {
            Log.e("CameraXController", "cancelListenLifeOwner: " + e.getMessage());
        }
    }

    public final void notifyReleaseLock() {
        synchronized (cameraReleaseLock) {
            cameraReleaseLock.notifyAll();
        }
    }

    public final void notifyInitLock() {
        synchronized (cameraOpenLock) {
            cameraOpenLock.notifyAll();
        }
    }

    public final void onCameraClosed() {
        mirrored = false;
        if (callback != null) {
            callback.onCameraClosed(activeLensFacing == CameraSelector.DEFAULT_FRONT_CAMERA);
        }
        stopOrientationListener();
    }

    public final void onCameraOpened() {
        mirrored = true;
        if (callback != null) {
            callback.onCameraOpened(isFrontFacing());
        }
        startOrientationListener();
    }

    // Uses the same front-lens comparison as isFrontFacing, but on activeLensFacing.
    public final void onMirrorChanged() {
        if (callback != null) {
            callback.onMirrorChanged(activeLensFacing == CameraSelector.DEFAULT_FRONT_CAMERA);
        }
    }

    public final void notifyFacing() {
        if (callback != null) {
            callback.onFacingChanged(isFrontFacing());
        }
    }

    public boolean openFrontCamera(SurfaceTexture surfaceTexture, Size sensorSize, Size resolution) {
        CameraSelector lensFacing = CameraSelector.DEFAULT_FRONT_CAMERA;
        return openCameraFacing(lensFacing, surfaceTexture, sensorSize, resolution);
    }

    public boolean openBackCamera(SurfaceTexture surfaceTexture, Size sensorSize, Size resolution) {
        CameraSelector lensFacing = CameraSelector.DEFAULT_BACK_CAMERA;
        return openCameraFacing(lensFacing, surfaceTexture, sensorSize, resolution);
    }

    // Returns true as soon as the open is posted, before binding; a later failure arrives only
    // through onError. Returns false before init has a provider, or after release.
    public final boolean openCameraFacing(CameraSelector lensFacing, SurfaceTexture surfaceTexture, Size sensorSize, Size resolution) {
        if (cameraProvider == null || activity == null) {
            Log.e("CameraXController", "openCamera: camera is uninitialized");
            return false;
        }
        mainHandler.post(() -> openCamera(surfaceTexture, lensFacing, sensorSize, resolution));
        return true;
    }

    // Order matters: released is set first so late surface results release their surfaces, and
    // lifecycle callbacks are removed while activity is still set. Cleanup is only posted, so when
    // this is called on the main thread the cleanup cannot run until this returns.
    public void releaseWithTimeout(long timeout) {
        released = true;

        unbindLifecycle();

        stopOrientationListener();

        mainHandler.post(this::cleanup);

        // Wakes any thread still blocked in waitForInit.
        notifyInitLock();

        waitForRelease(timeout);

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private void cleanup() {
        unbindAllUseCases();
        releaseCameraProvider();
    }

    // camera keeps its last value, so onDetach fires on each call after a successful bind,
    // including the call from cleanup.
    public final void unbindAllUseCases() {
        if (cameraProvider != null) {
            if (camera != null) {
                useCaseEventListener.onDetach();
            }
            cameraProvider.unbindAll();
        }
    }

    public final void releaseCameraProvider() {
        if (cameraProvider != null) {
            // Clearing the field makes openCameraFacing return false afterwards.
            cameraProvider.shutdownAsync();
            cameraProvider = null;
        }
    }

    public final void unbindLifecycle() {
        cancelListenLifeOwner();
        activity = null;
    }

    // Only the stored ratio changes. The camera keeps its zoom until the next scaleZoom, which
    // then starts from 1.
    public void resetZoom() {
        zoomRatio = 1.0f;
    }

    // From this class's own calls, callbacks run on the main thread, except onSizeChanged, which
    // runs on the executor.
    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    // Returns without change when there is no camera or it has no flash unit. A value outside 0
    // to 3 is stored but changes nothing.
    public void setFlashMode(int flashMode) {
        try {
            if (camera == null) return;
            if (!camera.getCameraInfo().hasFlashUnit()) return;
            this.flashMode = flashMode;
            CameraControl cameraControl = camera.getCameraControl();

            // imageCapture flash modes: 0 = auto, 1 = on, 2 = off
            switch (flashMode) {
                // Mode 0 turns the torch off and, except where needsRotationWorkaround is true,
                // sets capture flash off. Mode 1 lights the torch with capture flash off. Mode 2
                // lights the torch on those models and otherwise sets capture flash on. Mode 3
                // sets capture flash to auto with the torch off.
                case 0:
                    if (DeviceQuirks.needsRotationWorkaround()) {
                        cameraControl.enableTorch(false);
                    } else {
                        cameraControl.enableTorch(false);
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                    }
                    break;
                case 1:
                    cameraControl.enableTorch(true);
                    imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                    break;
                case 2:
                    if (DeviceQuirks.needsRotationWorkaround()) {
                        cameraControl.enableTorch(true);
                    } else {
                        cameraControl.enableTorch(false);
                        imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                    }
                    break;
                case 3:
                    cameraControl.enableTorch(false);
                    imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Multiplies the last ratio by scale, capped at the reported maximum and at 2 for the front lens
    // or 5 otherwise. For example, a reported maximum of 10 on the front lens caps at 2. Changes under 0.001 are
    // not sent.
    public float scaleZoom(float scale) {
        try {
            if (camera == null) {
                return zoomRatio;
            }

            CameraControl cameraControl = camera.getCameraControl();
            LiveData<ZoomState> zoomState = camera.getCameraInfo().getZoomState();
            // The zoom state can be empty before the camera has reported one; the stored ratio is
            // then returned unchanged.
            if (zoomState.getValue() == null) {
                return zoomRatio;
            }

            float maxZoom = Math.min(zoomState.getValue().getMaxZoomRatio(), isFrontFacing() ? 2.0f : 5.0f);
            // For example, ratio 1.5 and scale 2 on the back lens with a reported maximum of 8
            // gives a cap of min(8, 5) = 5 and a new ratio of 3.0. Results below 1 clamp to 1.
            float ratio = MathUtils.clamp(zoomRatio * scale, 1.0f, maxZoom);
            if (Math.abs(ratio - zoomRatio) < 0.001f) {
                return zoomRatio;
            }
            // Stored before the camera confirms the change, so the return value is the requested
            // ratio.
            zoomRatio = ratio;
            cameraControl.setZoomRatio(zoomRatio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zoomRatio;
    }

    // progress 0..1 spans the lens's exposure compensation range, so 0.5 is no compensation.
    public void setExposure(float progress) {
        try {
            if (camera == null) return;
            ExposureState state = camera.getCameraInfo().getExposureState();
            if (!state.isExposureCompensationSupported()) return;
            Range<Integer> range = state.getExposureCompensationRange();
            // For example, a range of -12 to 12 and progress 0.75 gives -12 + 0.75 x 24 = 6.
            // progress is not clamped here.
            int index = Math.round(range.getLower() + progress * (range.getUpper() - range.getLower()));
            camera.getCameraControl().setExposureCompensationIndex(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startOrientationListener() {
        if (orientationListener != null) {
            orientationListener.startListening();
        }
    }

    public final void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.stopListening();
        }
    }

    public final void waitForRelease(long timeout) {
        // Returns at once when no surface is pending or timeout is not positive. Otherwise the
        // wait ends on any notify on the shared lock, or on the timeout.
        if (!opening || timeout <= 0) return;
        synchronized (cameraReleaseLock) {
            try {
                cameraReleaseLock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void waitForInit() {
        synchronized (cameraOpenLock) {
            // Checking and waiting under the same lock means the notify that follows setting
            // cameraProvider cannot be missed. A failed fetch still notifies, so the caller wakes
            // with cameraProvider null. The wait never exceeds 5 seconds.
            if (cameraProvider != null || released) return;
            try {
                cameraOpenLock.wait(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // point must be given as fractions of the preview size, and it is overwritten with pixels. For
    // example, (0.5, 0.25) on a 1920x1080 preview becomes (960, 270). Focus and white balance are
    // metered there, not exposure, and the action cancels after 5 seconds.
    public void focusAt(PointF point) {
        try {
            if (camera == null) return;
            if (previewSize == null || display == null) {
                return;
            }

            point.x *= previewSize.getWidth();
            point.y *= previewSize.getHeight();
            MeteringPoint meteringPoint = new DisplayOrientedMeteringPointFactory(display, camera.getCameraInfo(), previewSize.getWidth(), previewSize.getHeight())
                    .createPoint(point.x, point.y);

            CameraControl control = camera.getCameraControl();
            FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AWB)
                    .setAutoCancelDuration(5L, TimeUnit.SECONDS)
                    .build();
            control.cancelFocusAndMetering();
            control.startFocusAndMetering(action);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    // resolution is an upper bound on capture size; ratio takes the 0 or 1 codes from
    // chooseAspectRatio.
    public final void createImageCapture(int ratio, Size resolution) {
        imageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(ratio)
                .setMaxResolution(resolution)
                .build();
    }

    // Called from init. The new listener stays disabled until onCameraOpened starts it.
    public final void createOrientationListener() {
        orientationListener = new DeviceOrientationListener();
    }

    // Each boolean reports whether the relevant lens is the default front selector.
    // onMirrorChanged also gets that lens test, not the mirrored field.
    public interface CameraCallback {
        void onFacingChanged(boolean front);

        void onCameraOpened(boolean front);

        void onCameraClosed(boolean front);

        void onMirrorChanged(boolean mirrored);

        void onSizeChanged(Size size);

        void onError();
    }

    // What the bound use cases report: attached to the opened camera, detached when unbound.
    public interface UseCaseEventCallback {
        void onAttach(CameraInfo cameraInfo);

        void onDetach();
    }

    // Returns 0 for the front lens on model SM-J730GM, with a case-sensitive match. -1 means no override.
    public final int getDeviceLensOverride(CameraSelector lensFacing) {
        if (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA && "SM-J730GM".equals(Build.MODEL)) {
            return 0;
        }
        return -1;
    }

    // aspect ratio: 0 = 4:3, 1 = 16:9
    public final int chooseAspectRatio(CameraSelector lensFacing, Size size) {
        // Checked in order: model quirks, then the per-device lens override, then the ratio
        // nearest to size.
        if (DeviceQuirks.hasCameraIssue()) {
            return 1;
        }

        if (DeviceQuirks.needsFocusWorkaround()) {
            return 0;
        }

        final int lensOverride = getDeviceLensOverride(lensFacing);
        if (lensOverride != -1) {
            return lensOverride;
        }

        // The ratio is height over width. A 1080x1920 size gives 1.778 and picks 16:9. A 1920x1080
        // size gives 0.5625, which is nearer 4:3 and picks 0. A tie picks 1.
        final float ratio = size.getHeight() / (float) size.getWidth();
        final float difference4x3 = Math.abs(ratio - (4 / 3f));
        final float difference16x9 = Math.abs(ratio - (16 / 9f));

        return difference4x3 < difference16x9 ? 0 : 1;
    }

    // Returns 0 until init creates the listener. After that it returns the last degrees the
    // listener reported, which stay as they were while the listener is stopped.
    public int getDeviceOrientation() {
        return orientationListener != null ? orientationListener.getOrientation() : 0;
    }

    // The provider listener runs on the executor and notifies waitForInit even when fetching
    // fails; in that case cameraProvider stays null, so opens return false. With async true, this
    // call blocks for up to 5 seconds until the provider is ready.
    public void init(Context context, Activity activity, Display display, boolean async) {
        this.activity = activity;
        this.display = display;
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyInitLock();
        }, executor);

        createOrientationListener();
        if (async) {
            waitForInit();
        }
    }
}
