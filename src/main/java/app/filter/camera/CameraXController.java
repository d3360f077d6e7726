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
import android.util.Size;
import android.view.Display;
import android.view.Surface;

import androidx.camera.core.CameraControl;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LiveData;

import c.e.b.b2;
import c.e.b.c3;
import c.e.b.d2;
import c.e.b.i2;
import c.e.b.k2;
import c.e.b.q2;
import c.e.b.r1;
import c.e.b.t2;
import c.e.b.w1;
import c.e.b.x1;
import c.e.c.e_2;
import c.j.h.a_2;

import d.i.b.j.a.m_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs one camera session per activity. Opens are posted to the main thread, and each open gets a
 * request id so surface results from older requests can be released. Callers can block on init and
 * release through two locks.
 */
@SuppressLint({"UnsafeOptInUsageError", "RestrictedApi"})
public class CameraXController {

    // Both locks are static, so waits and notifies are shared by every instance.
    public static final Object cameraOpenLock = new Object();
    public static final Object cameraReleaseLock = new Object();

    public Activity activity;
    public x1 lensFacing;
    public x1 activeLensFacing;
    public Display display;
    public e_2 cameraProvider;
    public i2 imageCapture;
    public r1 camera;
    public SurfaceTexture surfaceTexture;
    public Size outputSize;
    public Size previewSize;
    public DeviceOrientationListener orientationListener;
    public CameraCallback callback;
    public boolean mirrored;
    public boolean released;
    public boolean opening;
    // Incremented by each openCamera call. Surface callbacks compare the id they captured against
    // it to spot superseded requests.
    public int openRequestId;

    // zoomRatio holds the last ratio sent to the camera. resetZoom sets it back to 1.0 without
    // sending anything.
    public float initialZoom = -1;
    public float zoomRatio = 1.0f;
    public int flashMode = 0;

    // Surface and capture callbacks run on this single thread. Release shuts it down and sets it
    // to null, after which provideSurface ignores requests.
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Reads lensFacing, which openCamera updates just before binding. activeLensFacing keeps the
    // older value until the open callback.
    public boolean isFrontFacing() {
        return lensFacing == x1.a;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    private void provideSurface(Surface surface, int requestId, SurfaceRequest surfaceRequest) {
        if (executor == null) {
            Log.e("CameraXController", "openCamera: parameter is null");
            return;
        }
        // Set before the surface is handed over, so a release during the handoff waits in
        // waitForRelease.
        opening = true;

        surfaceRequest.m(executor, surfaceRequestListener);
        surfaceRequest.l(surface, executor, (result) -> releaseStaleSurface(requestId, result));
    }

    // Releases result.b() for superseded requests, or for any request after release. Only the
    // latest request after release clears opening and wakes waitForRelease.
    private void releaseStaleSurface(int requestId, SurfaceRequest.e_2 result) {
        if ((openRequestId != requestId || released) && result != null) {
            result.b().release();
        }
        if (openRequestId == requestId && released) {
            opening = false;
            notifyReleaseLock();
        }
    }

    public final SurfaceRequest.g_2 surfaceRequestListener = (surfaceRequest) -> {
        applyResolution(surfaceRequest);
    };

    // outputSize swaps width and height when b() is not a multiple of 180, while previewSize and
    // the texture buffer keep the unswapped size. For example, 1920x1080 with b() = 90 gives
    // outputSize 1080x1920.
    private void applyResolution(SurfaceRequest.f_2 surfaceRequest) {
        Rect resolution = surfaceRequest.a();
        int w = resolution.width();
        int h = resolution.height();
        if (surfaceRequest.b() % 180 != 0) {
            w = resolution.height();
            h = resolution.width();
        }

        outputSize = new Size(w, h);
        previewSize = new Size(resolution.width(), resolution.height());

        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(resolution.width(), resolution.height());
        }

        if (callback != null) {
            callback.onSizeChanged(new Size(w, h));
        }

        Log.d("CameraXController", "camerax size=" + resolution.width() + "x" + resolution.height());
    }

    // Runs on the main thread via openCameraFacing. The request id is bumped before unbinding, so
    // late callbacks from the previous request count as superseded.
    private void openCamera(SurfaceTexture surfaceTexture, x1 facing, Size size, Size resolution) {
        activeLensFacing = lensFacing;
        final int requestId = ++openRequestId;

        unbindAllUseCases();

        try {
            this.surfaceTexture = surfaceTexture;
            Surface surface = new Surface(surfaceTexture);

            int ratio = chooseAspectRatio(facing, size);
            // Swaps the given dimensions, for example 1080x1920 becomes 1920x1080.
            Size sensorSize = new Size(size.getHeight(), size.getWidth());
            createImageCapture(ratio, resolution);

            t2 preview = new t2.b_2()
                    .f(facing)
                    .g(sensorSize)
                    .i(ratio)
                    .l(useCaseEventListener)
                    .c();

            preview.U((surfaceRequest) -> {
                provideSurface(surface, requestId, surfaceRequest);
            });

            // Set before binding so isFrontFacing and the open callback see the new facing.
            lensFacing = facing;
            camera = cameraProvider.b((c.q.i_2) activity, facing, preview, imageCapture);
        } catch (Exception e) {
            // Any failure here is reported once through onError, and camera keeps its previous
            // value.
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    // b() brings activeLensFacing up to lensFacing and starts lifecycle listening. a() undoes this
    // and reports the facing that was active.
    public final UseCase.b_2 useCaseEventListener = new UseCase.b_2() {
        @Override
        public void a() {
            cancelListenLifeOwner();
            onMirrorChanged();
            onCameraClosed();
        }

        @Override
        public void b(w1 cameraControl) {
            activeLensFacing = lensFacing;
            listenLifeOwner();
            onCameraOpened();
            notifyFacing();
        }
    };

    // The consumer gets null when there is no camera, on a capture error, or when A0 throws.
    // Otherwise it gets the decoded bitmap, which may itself be null.
    public void takePicture(c.j.m.a_2<Bitmap> consumer) {
        try {
            if (camera == null) {
                consumer.accept(null);
                Log.e("CameraXController", "takePictureForBitmap: camera is null");
                return;
            }

            imageCapture.A0(executor, new i2.k_2() {
                @Override
                public void a(k2 image) {
                    Bitmap bitmap = null;
                    try {
                        Log.d("CameraXController", "onCaptureSuccess: size=" + image.getWidth() + "x" + image.getHeight());
                        bitmap = BitmapUtils.imageProxyToBitmap(image);
                        int rotation = image.v0().b();
                        boolean mirrored = isFrontFacing();
                        // Skips the extra bitmap copy unless b() is not a multiple of 180 or
                        // isFrontFacing is true.
                        if (rotation % 180 != 0 || mirrored) {
                            bitmap = BitmapUtils.rotateBitmap(bitmap, mirrored, rotation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();
                    } finally {
                        // The image is closed before the consumer runs, even if decoding failed.
                        try {
                            image.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        consumer.accept(bitmap);
                    }
                }

                @Override
                public void b(ImageCaptureException exception) {
                    exception.printStackTrace();
                    consumer.accept(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            consumer.accept(null);
        }
    }

    // Registered per activity on API 29 and above. Older versions use
    // applicationLifecycleCallbacks instead.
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

    // Receives events for every activity in the application and forwards only those for the bound
    // activity.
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

    // The API-level branch must match cancelListenLifeOwner, so the same callback object is the
    // one removed.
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

    // mirrored is true from onCameraOpened until onCameraClosed.
    public final void onCameraClosed() {
        mirrored = false;
        if (callback != null) {
            callback.onCameraClosed(activeLensFacing == x1.a);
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

    // Uses the same x1.a comparison as isFrontFacing, but on activeLensFacing.
    public final void onMirrorChanged() {
        if (callback != null) {
            callback.onMirrorChanged(activeLensFacing == x1.a);
        }
    }

    public final void notifyFacing() {
        if (callback != null) {
            callback.onFacingChanged(isFrontFacing());
        }
    }

    public boolean openFrontCamera(SurfaceTexture surfaceTexture, Size sensorSize, Size resolution) {
        x1 lensFacing = x1.a;
        return openCameraFacing(lensFacing, surfaceTexture, sensorSize, resolution);
    }

    public boolean openBackCamera(SurfaceTexture surfaceTexture, Size sensorSize, Size resolution) {
        x1 lensFacing = x1.b;
        return openCameraFacing(lensFacing, surfaceTexture, sensorSize, resolution);
    }

    // Returns true once the open is posted, not once it succeeds. Later failures arrive through
    // onError.
    public final boolean openCameraFacing(x1 lensFacing, SurfaceTexture surfaceTexture, Size sensorSize, Size resolution) {
        if (cameraProvider == null || activity == null) {
            Log.e("CameraXController", "openCamera: camera is uninitialized");
            return false;
        }
        mainHandler.post(() -> openCamera(surfaceTexture, lensFacing, sensorSize, resolution));
        return true;
    }

    // Order matters here. released is set first so in-flight surface results release their
    // surfaces, and init waiters are woken so they stop waiting. It then waits up to timeout for
    // the surface result before shutting the executor. Cleanup runs on the main thread and may
    // finish after this returns.
    public void releaseWithTimeout(long timeout) {
        released = true;

        unbindLifecycle();

        stopOrientationListener();

        mainHandler.post(this::cleanup);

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

    public final void unbindAllUseCases() {
        if (cameraProvider != null) {
            cameraProvider.l();
        }
    }

    public final void releaseCameraProvider() {
        if (cameraProvider != null) {
            cameraProvider.k();
            cameraProvider = null;
        }
    }

    public final void unbindLifecycle() {
        cancelListenLifeOwner();
        activity = null;
    }

    public void resetZoom() {
        zoomRatio = 1.0f;
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    // Returns without change when there is no camera or camera.b().d() is false. A value outside 0
    // to 3 is stored but changes nothing.
    public void setFlashMode(int flashMode) {
        try {
            if (camera == null) return;
            if (!camera.b().d()) return;
            this.flashMode = flashMode;
            CameraControl cameraControl = camera.c();

            // imageCapture flash modes: 0 = auto, 1 = on, 2 = off
            switch (flashMode) {
                case 0:
                    if (DeviceQuirks.needsRotationWorkaround()) {
                        cameraControl.h(false);
                    } else {
                        cameraControl.h(false);
                        imageCapture.y0(2);
                    }
                    break;
                case 1:
                    cameraControl.h(true);
                    imageCapture.y0(2);
                    break;
                case 2:
                    if (DeviceQuirks.needsRotationWorkaround()) {
                        cameraControl.h(true);
                    } else {
                        cameraControl.h(false);
                        imageCapture.y0(1);
                    }
                    break;
                case 3:
                    cameraControl.h(false);
                    imageCapture.y0(0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Multiplies the last ratio by scale, capped at the reported maximum and at 2 for x1.a or 5
    // otherwise. For example, a reported maximum of 10 on x1.a caps at 2. Changes under 0.001 are
    // not sent.
    public float scaleZoom(float scale) {
        try {
            if (camera == null) {
                return zoomRatio;
            }

            CameraControl cameraControl = camera.c();
            LiveData<c3> zoomState = camera.b().f();
            if (zoomState.f() == null) {
                return zoomRatio;
            }

            float maxZoom = Math.min(zoomState.f().a(), isFrontFacing() ? 2.0f : 5.0f);
            float ratio = a_2.a(zoomRatio * scale, 1.0f, maxZoom);
            if (Math.abs(ratio - zoomRatio) < 0.001f) {
                return zoomRatio;
            }
            zoomRatio = ratio;
            cameraControl.e(zoomRatio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zoomRatio;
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

    // Returns at once when no open is in flight or the timeout is not positive. Interruption
    // simply ends the wait.
    public final void waitForRelease(long timeout) {
        if (!opening || timeout <= 0) return;
        synchronized (cameraReleaseLock) {
            try {
                cameraReleaseLock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Waits at most 5 seconds, ending early when the provider future completes or on release.
    public final void waitForInit() {
        synchronized (cameraOpenLock) {
            try {
                cameraOpenLock.wait(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // point is taken as a fraction of the preview and scaled in place to preview pixels, so the
    // caller's PointF is changed. NoSuchMethodError is caught along with exceptions.
    public void focusAt(PointF point) {
        try {
            if (camera == null) return;
            if (previewSize == null || display == null) {
                return;
            }

            point.x *= previewSize.getWidth();
            point.y *= previewSize.getHeight();
            q2 meteringPoint = new b2(display, camera.b(), previewSize.getWidth(), previewSize.getHeight())
                    .b(point.x, point.y);

            CameraControl control = camera.c();
            d2 action = new d2.a_2(meteringPoint, 5)
                    .c(5L, TimeUnit.SECONDS)
                    .b();
            control.c();
            control.k(action);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    public final void createImageCapture(int ratio, Size resolution) {
        imageCapture = new i2.f_2()
                .h(ratio)
                .f(resolution)
                .c();
    }

    public final void createOrientationListener() {
        orientationListener = new DeviceOrientationListener();
    }

    public interface CameraCallback {
        void onFacingChanged(boolean front);

        void onCameraOpened(boolean front);

        void onCameraClosed(boolean front);

        void onMirrorChanged(boolean mirrored);

        void onSizeChanged(Size size);

        void onError();
    }

    // Returns 0 for x1.a on model SM-J730GM, with a case-sensitive match. -1 means no override.
    public final int getDeviceLensOverride(x1 lensFacing) {
        if (lensFacing == x1.a && "SM-J730GM".equals(Build.MODEL)) {
            return 0;
        }
        return -1;
    }

    // aspect ratio: 0 = 4:3, 1 = 16:9
    public final int chooseAspectRatio(x1 lensFacing, Size size) {
        // Device checks come before the size test, so these devices ignore size.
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

        // Uses height over width, so ties go to 1. For example, 1080x1920 gives 1.78, nearer 16:9,
        // so 1; 1080x1440 gives 1.33, so 0.
        final float ratio = size.getHeight() / (float) size.getWidth();
        final float difference4x3 = Math.abs(ratio - (4 / 3f));
        final float difference16x9 = Math.abs(ratio - (16 / 9f));

        return difference4x3 < difference16x9 ? 0 : 1;
    }

    // Returns 0 when no listener was created.
    public int getDeviceOrientation() {
        return orientationListener != null ? orientationListener.getOrientation() : 0;
    }

    // The provider future completes on the executor, and init waiters are woken even if get fails
    // and cameraProvider stays null. With async true, this call blocks for up to 5 seconds.
    public void init(Context context, Activity activity, Display display, boolean async) {
        this.activity = activity;
        this.display = display;
        m_2 future = e_2.c(context);
        future.a(() -> {
            try {
                cameraProvider = (e_2) future.get();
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
