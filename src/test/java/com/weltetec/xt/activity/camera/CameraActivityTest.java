package com.weltetec.xt.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Executor;

import app.util.ClickThrottle;

/**
 * The camera as the app opens it. The device is Robolectric's camera service with a back and a
 * front lens; CameraX binds to them, but Robolectric's capture session delivers no pictures, so
 * {@link PlainPicture} stands in for the lens at CameraX's still capture. GL draws nothing here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.PlainPicture.class, instrumentedPackages = "androidx.camera.core")
public class CameraActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /** The lens's still picture: a plain JPEG, handed to the capture callback as the device would. */
    @Implements(ImageCapture.class)
    public static class PlainPicture {
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(200, 120, 90));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            ByteBuffer bytes = ByteBuffer.wrap(jpeg.toByteArray());
            ImageInfo info = new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return 0; }
                @Override public int getRotationDegrees() { return 0; }
                @Override public void populateExifData(ExifData.Builder exifBuilder) { }
            };
            ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            };
            executor.execute(() -> callback.onCaptureSuccess(new ImageProxy() {
                @Override public void close() { }
                @Override public Rect getCropRect() { return new Rect(0, 0, 480, 640); }
                @Override public void setCropRect(Rect rect) { }
                @Override public int getFormat() { return android.graphics.ImageFormat.JPEG; }
                @Override public int getHeight() { return 640; }
                @Override public int getWidth() { return 480; }
                @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[]{plane}; }
                @Override public ImageInfo getImageInfo() { return info; }
                @Override public Image getImage() { return null; }
            }));
        }
    }

    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void addLens(String id, int facing) {
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(lens);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // HAL formats: 0x21 still (JPEG), 0x22 preview (PRIVATE), 0x23 YUV.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(4032, 3024), new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480)}) {
                sizes.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, lens);
    }

    @Before
    public void device() {
        addLens("0", CameraCharacteristics.LENS_FACING_BACK);
        addLens("1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** Opens the camera with the intent its caller builds and lets the preview surface come up. */
    private CameraActivity open(Intent intent) throws InterruptedException {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        runFor(500);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(camera.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
        for (int t = 0; t < 5000 && (camera.cameraController == null || !camera.cameraController.isCameraOpened()); t += 50) {
            runFor(50);
        }
        return camera;
    }

    private Intent nextScreen() throws InterruptedException {
        for (int t = 0; t < 4000; t += 20) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            runFor(20);
        }
        return null;
    }

    // The launcher's camera shortcut: the front lens opens, and a shot goes to the result screen.
    @Test
    public void shortcutCameraTakesAPhotoToTheResultScreen() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        assertTrue(camera.cameraController.isCameraOpened());
        assertTrue(camera.cameraController.isFrontCamera());

        ClickThrottle.lastCheckedTime = 0;
        camera.shutterView.performClick();
        Intent result = nextScreen();
        assertNotNull(result);
        assertEquals(SaveActivity.class.getName(), result.getComponent().getClassName());
        SavedMedia photo = result.getParcelableExtra("savedMedia");
        assertFalse(photo.isVideo);
        assertEquals(SaveParameter.FROM_CAMERA_IMAGE, ((SaveParameter) result.getParcelableExtra("saveParameter")).fromType);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.medias.get(0), bounds);
        assertTrue(new File(photo.medias.get(0)).isFile());
        assertEquals(photo.width, bounds.outWidth);
    }
}
