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
import android.os.SystemClock;
import android.util.Size;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.EditSaveActivityTest;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.bean.CameraPatternBean;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.manager.CollectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Executor;

import app.beauty.menu.EditSessionStore;
import app.camera.CameraCaptureController;
import app.camera.CameraPermissionController;
import app.camera.VideoModeController;
import app.camera.panel.CameraFilterPanel;
import app.camera.panel.CameraPanel;
import app.camera.panel.CameraRatioPanel;
import app.camera.panel.CameraSettingPanel;
import app.filter.tone.ExposureFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.core.AppHelper;
import app.util.ClickThrottle;
import d.j.b.e0.k.pattern.CameraPatternRenderer;
import localserver.LocalFileServer;

/**
 * The camera as the app opens it. The device is Robolectric's camera service with a back and a
 * front lens; CameraX binds to them, but Robolectric's capture session delivers no pictures, so
 * {@link PlainPicture} stands in for the lens at CameraX's still capture. GL draws nothing here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.PlainPicture.class, instrumentedPackages = "androidx.camera.core")
public class CameraActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private LocalFileServer server;

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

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
    public void device() throws Exception {
        // Stores and the server outlive a test in Robolectric: each test starts from a fresh camera setup.
        CameraSetupStore.open();
        CameraSetupStore.mmkv.clearAll();
        CameraStatusStore.open();
        CameraStatusStore.mmkv.clearAll();
        EditSessionStore.cameraEditSnapshot = null;
        EditSaveActivityTest.unpaidWithoutPass();
        server = new LocalFileServer(new File("stubs/server"), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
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
        for (int t = 0; t < 5000 && granted(Manifest.permission.CAMERA) && !camera.cameraController.isCameraOpened(); t += 50) {
            runFor(50);
        }
        return camera;
    }

    private boolean granted(String permission) {
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Taps past the double-tap guards. */
    private static void tap(View view) throws InterruptedException {
        ClickThrottle.lastThrottledTime = 0;
        ClickThrottle.lastCheckedTime = 0;
        view.performClick();
        runFor(600);
    }

    /** A finger's tap on the middle of the view as drawn: whatever lies on top there takes it. */
    private static void touch(CameraActivity camera, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        ClickThrottle.lastThrottledTime = 0;
        ClickThrottle.lastCheckedTime = 0;
        long now = SystemClock.uptimeMillis();
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        runFor(600);
    }

    private static void tapItem(RecyclerView list, int position) throws InterruptedException {
        tap(list.findViewHolderForAdapterPosition(position).itemView);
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

        tap(camera.shutterView);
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

    // Home's camera entry: each tab opens its panel and closes it again.
    @Test
    public void eachTabOpensItsPanel() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class).putExtra("featureIntent", new FeatureIntent()));
        int[] tabs = {R.id.tv_style_menu, R.id.iv_menu_burst, R.id.iv_menu_ratio, R.id.iv_menu_more,
                R.id.tv_filter_menu, R.id.tv_beauty_menu, R.id.tv_adjust_menu};
        for (int tab : tabs) {
            View button = camera.findViewById(tab);
            CameraPanel panel = camera.menuByView.get(button);
            tap(button);
            assertTrue(app.getResources().getResourceEntryName(tab), panel.isShown());
            assertEquals(panel, camera.currentMenu);
            tap(button);
            assertFalse(panel.isShown());
        }
    }

    // The filter panel stands above its bar's hide button, which takes a tap where it is drawn
    // (the panel's lists lay over it).
    @Test
    public void filterPanelClosesFromTheHideButton() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        tap(camera.findViewById(R.id.tv_filter_menu));
        assertTrue(camera.filterMenu.isShown());
        touch(camera, camera.findViewById(R.id.iv_panel_hide));
        assertFalse(camera.filterMenu.isShown());
    }

    // In video mode the ratio and lens buttons stay at the right of the top bar: a tap on back
    // leaves the camera (they lay over it and took the tap).
    @Test
    public void videoModeBackLeavesTheCamera() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        camera.modeView.setMode(1);
        runFor(500);
        assertEquals(1, CameraSetupStore.getMode());
        touch(camera, camera.backButton);
        assertTrue(camera.isFinishing());
    }

    // A video segment whose capture cannot start (Robolectric has no AAC encoder, so the session setup fails)
    // is not kept: the camera is back in its preview with back shown.
    @Test
    public void failedVideoSegmentIsNotKept() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        camera.modeView.setMode(1);
        runFor(500);
        VideoModeController video = ((CameraCaptureController) camera.getPresetMenu()).videoController;
        tap(camera.shutterView);
        runFor(1000);
        assertEquals(0, video.segments.size());
        assertEquals(View.VISIBLE, camera.backButton.getVisibility());
    }

    // Flash, timer and ratio choices are stored and a new camera starts with them; a timer delays the shot.
    @Test
    public void flashTimerAndRatioChoicesAreKept() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        // Flash starts on; the front lens offers off and on only.
        tap(camera.flashButton);
        assertEquals(0, CameraSetupStore.getFlash());
        tap(camera.flashButton);
        assertEquals(1, CameraSetupStore.getFlash());

        tap(camera.moreButton);
        tapItem(((CameraSettingPanel) camera.findMenu(CameraSettingPanel.class)).recyclerView, 0);
        assertEquals(1, CameraSetupStore.getTimer());

        tap(camera.findViewById(R.id.iv_menu_ratio));
        CameraRatioPanel ratio = (CameraRatioPanel) camera.findMenu(CameraRatioPanel.class);
        tapItem(ratio.recyclerView, ratio.menuItems.size() - 1);
        runFor(1000);
        assertEquals(3, CameraSetupStore.getRatio());
        assertEquals(camera.surfaceView.getLayoutParams().width, camera.surfaceView.getLayoutParams().height);

        // The 3 s countdown shows first; the picture is taken when it ends.
        ClickThrottle.lastThrottledTime = 0;
        camera.shutterView.performClick();
        assertEquals("3", ((CameraCaptureController) camera.getPresetMenu()).timerView.timerText.getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(SaveActivity.class.getName(), nextScreen().getComponent().getClassName());

        CameraActivity next = open(new Intent(app, CameraActivity.class));
        assertEquals(3, next.getRatioMode());
        assertEquals(1, CameraSetupStore.getTimer());
    }

    // Media granted, camera refused: the code's message shows with its settings and later buttons,
    // the camera stays closed, and the next camera shows the message without asking again.
    @Test
    public void refusedCameraShowsTheMessage() throws Exception {
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        ShadowActivity.PermissionsRequest storage = shadowOf(camera).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        camera.onRequestPermissionsResult(1, storage.requestedPermissions, new int[]{0, 0});
        ShadowActivity.PermissionsRequest cam = shadowOf(camera).getLastRequestedPermission();
        assertEquals(2, cam.requestCode);
        assertEquals(Manifest.permission.CAMERA, cam.requestedPermissions[0]);
        camera.onRequestPermissionsResult(2, cam.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        runFor(300);
        CameraPermissionController permissions = (CameraPermissionController) camera.findModule(CameraPermissionController.class);
        assertTrue(permissions.cameraPermissionDialog.isShowing());
        TextView message = permissions.cameraPermissionDialog.view.findViewById(R.id.tv_tip_content);
        assertEquals(app.getString(R.string.no_permission_camera_tip), message.getText().toString());
        assertFalse(camera.cameraController.isCameraOpened());

        // "Later" leaves the camera for home.
        tap(permissions.cameraPermissionDialog.view.findViewById(R.id.tv_inactive));
        assertTrue(camera.isFinishing());
        assertEquals(XtMainActivity.class.getName(), nextScreen().getComponent().getClassName());

        CameraActivity again = open(new Intent(app, CameraActivity.class));
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
        assertTrue(((CameraPermissionController) again.findModule(CameraPermissionController.class)).cameraPermissionDialog.isShowing());
    }

    /** Opens the filter tab and picks a filter of the shipped catalog, downloading it from the app's server. */
    private FilterBean pickFilter(CameraActivity camera, int group, int index) throws InterruptedException {
        tap(camera.findViewById(R.id.tv_filter_menu));
        CameraFilterPanel panel = camera.filterMenu;
        FilterBean filter = panel.filterGroups.get(group).filters.get(index);
        panel.filterClickListener.onFilterSelected(filter);
        for (int t = 0; t < 5000 && panel.selectedFilter != filter; t += 50) {
            runFor(50);
        }
        assertEquals(filter, panel.selectedFilter);
        return filter;
    }

    // The filter panel's favourites tab, with nothing collected yet, says how to add one.
    @Test
    public void emptyFavouritesTabSaysHowToAddOne() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        tap(camera.findViewById(R.id.tv_filter_menu));
        CameraFilterPanel panel = camera.filterMenu;
        // the favourites icon is the last tab before the groups (a last-edit tab may come first)
        tapItem(panel.groupRecyclerView, panel.groupAdapter.getExtraCount() - 1);
        assertTrue(panel.collectedMode);
        TextView row = panel.filterRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_collect);
        assertEquals(app.getString(R.string.ui_items_collect_empty), row.getText().toString());
    }

    // A filter unfavourited in the filter panel is dropped from the stored favourites.
    @Test
    public void unfavouritedFilterIsNoLongerStored() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        tap(camera.findViewById(R.id.tv_filter_menu));
        CameraFilterPanel panel = camera.filterMenu;
        FilterBean filter = panel.filterGroups.get(0).filters.get(0);
        panel.toggleFavorite(0, filter);
        assertTrue(CollectionManager.getCollectedNames(CollectionManager.RES_TYPE.CAM_FILTER).contains(filter.lutName));
        panel.toggleFavorite(0, filter);
        assertFalse(CollectionManager.getCollectedNames(CollectionManager.RES_TYPE.CAM_FILTER).contains(filter.lutName));
    }

    // A filter picked in the filter panel is kept in the camera settings: the next camera starts with it.
    @Test
    public void filterChoiceIsKeptForTheNextCamera() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        pickFilter(camera, 0, 1);
        tap(camera.findViewById(R.id.tv_filter_menu));
        camera.finish();
        runFor(300);

        CameraActivity next = open(new Intent(app, CameraActivity.class));
        for (int t = 0; t < 3000 && next.filterMenu.selectedFilter == null; t += 50) {
            runFor(50);
        }
        assertEquals("Cool", next.filterMenu.selectedFilter.name);
    }

    // The pro gate: with a pro filter an unpaid user's shot reaches the result screen marked for the
    // subscription banner, which then stands in front of saving (SaveActivityTest).
    @Test
    public void proFilterMarksAnUnpaidShot() throws Exception {
        grantAll();
        CameraActivity camera = open(new Intent(app, CameraActivity.class));
        // The shipped catalog has no pro filter: its Mono entry is made one here.
        camera.filterMenu.filterGroups.get(1).filters.get(0).pro = 1;
        pickFilter(camera, 1, 0);
        assertTrue(camera.shouldShowReward());
        tap(camera.findViewById(R.id.tv_filter_menu));
        tap(camera.shutterView);
        Intent result = nextScreen();
        assertTrue(((SaveParameter) result.getParcelableExtra("saveParameter")).showVipBanner);
    }

    // A camera pattern marked adjustable draws at the strength set: a light pattern at half strength gives half its exposure.
    @Test
    public void anAdjustablePatternFollowsItsStrength() {
        float[] exposure = new float[1];
        CameraPatternRenderer patterns = new CameraPatternRenderer(new TextureManager());
        patterns.curveChain.levelsFilter = new ExposureFilter() {
            @Override
            public void apply(int srcTexture, float[] params, int width, int height) {
                exposure[0] = params[1];
            }
        };
        CameraPatternBean light = new CameraPatternBean();
        light.type = CameraPatternBean.CameraPatternType.KO_LIGHT;
        light.adjust = true;
        light.params = new float[]{0, 0.8f, 0, 0.5f, 0.5f};
        patterns.setPatterns(Collections.singletonList(light));
        patterns.setStrength(0.5f);
        GlTexture photo = patterns.context.createTextureSized(8, 8);
        patterns.applyPatterns(photo, 8, 8).release();
        photo.release();
        assertEquals(0.4f, exposure[0], 0.001f);
    }

    // A light pattern's shadow amount reaches the shadow pass: 1 lifts the shadows fully.
    @Test
    public void aLightPatternLiftsItsShadows() {
        CameraPatternRenderer patterns = new CameraPatternRenderer(new TextureManager());
        CameraPatternBean light = new CameraPatternBean();
        light.type = CameraPatternBean.CameraPatternType.KO_LIGHT;
        light.params = new float[]{0, 0, 0, 1, 0.5f};
        patterns.setPatterns(Collections.singletonList(light));
        GlTexture photo = patterns.context.createTextureSized(8, 8);
        patterns.applyPatterns(photo, 8, 8).release();
        photo.release();
        assertEquals(1f, patterns.curveChain.toneFilter.shadows, 0.001f);
    }
}
