package com.weltetec.xt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.TestMediaStore;
import com.prilaren.album.activity.MediaActivity;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.model.MenuConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.beauty.menu.FeatureFlags;
import app.util.ClickThrottle;
import app.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private TestMediaStore store;

    @Before
    public void setUp() {
        MediaActivity.clearAlbumState();
        store = TestMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // A 4 GB phone: home's album offers photos and videos.
        fourGbPhone();
    }

    @After
    public void tearDown() {
        // The RAM read is kept for the process: the next tests get the plain Robolectric device again.
        DeviceInfo.cachedRamGb = 0;
    }

    static void fourGbPhone() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        Context app = ApplicationProvider.getApplicationContext();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        DeviceInfo.cachedRamGb = 0;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Intent started() {
        Intent[] next = new Intent[1];
        Application app = ApplicationProvider.getApplicationContext();
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens home, taps the entry, opens the album with the intent it starts and waits for the store's media. */
    private AlbumActivity openFromHome(int entry) {
        XtMainActivity home = Robolectric.buildActivity(XtMainActivity.class).setup().get();
        ClickThrottle.lastCheckedTime = 0;
        home.findViewById(entry).performClick();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, started()).setup().get();
        RecyclerView grid = album.findViewById(R.id.rv_medias);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        return album;
    }

    /** Taps the nth cell from the end: the store's media, oldest last, come after the album's demo models. */
    private static void pick(AlbumActivity album, int fromEnd) {
        RecyclerView grid = album.findViewById(R.id.rv_medias);
        int last = grid.getAdapter().getItemCount() - fromEnd;
        grid.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(last).itemView.performClick();
    }

    @Test
    public void aPhotoPickedFromHomesAlbumOpensThePhotoEditor() throws Exception {
        File photo = new File(tmp.getRoot(), "DCIM/Camera/IMG_1.jpg");
        store.addImage(photo, 64, 48);
        AlbumActivity album = openFromHome(R.id.clGalleryBtn);
        pick(album, 1);
        Intent editor = started();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        ImageEditMedia media = editor.getParcelableExtra("editMedia");
        assertEquals(photo.getAbsolutePath(), media.originalUri);
        assertEquals(64, media.width);
        assertEquals(1, media.editIntent.fromType);
        assertTrue(album.isFinishing());
    }

    @Test
    public void aVideoPickedFromHomesAlbumOpensTheVideoEditor() throws Exception {
        installBodyPack();
        File clip = video("VID_1.mp4", 12_000);
        AlbumActivity album = openFromHome(R.id.clGalleryBtn);
        pick(album, 1);
        Intent editor = started();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        VideoEditMedia media = editor.getParcelableExtra("editMedia");
        assertEquals(clip.getAbsolutePath(), media.originalUri);
        assertEquals(12_000, media.duration);
        assertEquals(1280, media.height);
    }

    @Test
    public void aFeatureCardHandsThePickToThatFeature() throws Exception {
        store.addImage(new File(tmp.getRoot(), "DCIM/Camera/IMG_1.jpg"), 64, 48);
        AlbumActivity album = openFromHome(R.id.clMakeup);
        pick(album, 1);
        Intent editor = started();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        FeatureIntent feature = ((ImageEditMedia) editor.getParcelableExtra("editMedia")).featureIntent;
        assertEquals(MenuConst.MENU_COSMETIC, feature.menuId);
    }

    @Test
    public void aTooLongVideoGivesTheLimitAndOpensNothing() throws Exception {
        video("VID_1.mp4", 300_100);
        AlbumActivity album = openFromHome(R.id.clGalleryBtn);
        pick(album, 1);
        settle();
        assertEquals(String.format(app.getString(R.string.duration_beyond_format), "5"), toastOf(album));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMissingPhotoGivesTheReadError() throws Exception {
        File photo = new File(tmp.getRoot(), "DCIM/Camera/IMG_1.jpg");
        store.addImage(photo, 64, 48);
        photo.delete();
        AlbumActivity album = openFromHome(R.id.clGalleryBtn);
        pick(album, 1);
        settle();
        assertEquals(app.getString(R.string.image_read_err_tip), toastOf(album));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Home's face card comes with edit type 10: its album leads with the camera tile, which opens the camera with the feature.
    @Test
    public void theFaceCardsAlbumLeadsWithTheCamera() throws Exception {
        store.addImage(new File(tmp.getRoot(), "DCIM/Camera/IMG_1.jpg"), 64, 48);
        AlbumActivity album = openFromHome(R.id.clFilter);
        RecyclerView grid = album.findViewById(R.id.rv_medias);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent camera = started();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(5, ((FeatureIntent) camera.getParcelableExtra("featureIntent")).menuId);
        assertTrue(FeatureFlags.fromEditType10);
    }

    // On a 4 GB phone a photo of 500 to 1500 ten-thousand pixels goes to the editor as a copy at 0.9 of its size.
    @Test
    public void aLargePhotoReachesTheEditorAsADownscaledCopy() throws Exception {
        File photo = new File(tmp.getRoot(), "DCIM/Camera/IMG_1.jpg");
        store.addImage(photo, 2400, 2100);
        AlbumActivity album = openFromHome(R.id.clGalleryBtn);
        pick(album, 1);
        ImageEditMedia media = started().getParcelableExtra("editMedia");
        assertEquals(List.of(2160, 1890), List.of(media.width, media.height));
        assertNotEquals(photo.getAbsolutePath(), media.originalUri);
        assertTrue(new File(media.originalUri).exists());
    }

    // A video nothing can read: an mp4 gives the read error, a mov the unsupported format.
    @Test
    public void anUnreadableVideoGivesTheMessageOfItsFormat() throws Exception {
        installBodyPack();
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "DCIM/Camera/VID_1.mp4"), 2048), "video/mp4", 720, 1280, 12_000);
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "DCIM/Camera/VID_2.mov"), 2048), "video/quicktime", 720, 1280, 12_000);
        AlbumActivity album = openFromHome(R.id.clGalleryBtn);
        pick(album, 1);
        settle();
        assertEquals(app.getString(R.string.video_read_err_tip), toastOf(album));

        album = openFromHome(R.id.clGalleryBtn);
        pick(album, 2);
        settle();
        assertEquals(app.getString(R.string.video_format_unsupported), toastOf(album));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Answers the permission dialog the activity opened, as the system does. */
    private static void answer(Activity activity, Intent dialog, int result) {
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    // Without the media permissions home's album entry asks for them; a refusal opens no album,
    // and while the system would still ask, home asks again.
    @Test
    public void withoutPermissionTheAlbumEntryAsksAndARefusalOpensNoAlbum() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        XtMainActivity home = Robolectric.buildActivity(XtMainActivity.class).setup().get();
        ClickThrottle.lastCheckedTime = 0;
        home.findViewById(R.id.clGalleryBtn).performClick();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
                List.of(dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        answer(home, dialog, PackageManager.PERMISSION_DENIED);
        settle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The device has the body pack: its folder where the asset packs live. */
    static void installBodyPack() throws Exception {
        Field dir = AssetPackManager.class.getDeclaredField("packsDir");
        dir.setAccessible(true);
        File packs = (File) dir.get(AssetPackManagerFactory.getInstance(ApplicationProvider.getApplicationContext()));
        new File(packs, GPDeliveryManager.INS.getBodyPackName() + "/assets").mkdirs();
    }

    private static String toastOf(AlbumActivity album) {
        return album.editPresenter.toast.view.getText().toString();
    }

    private File video(String name, long durationMs) throws Exception {
        File file = TestMediaStore.writeBytes(new File(tmp.getRoot(), "DCIM/Camera/" + name), 2048);
        store.add(file, "video/mp4", 720, 1280, durationMs);
        readable(file.getAbsolutePath(), 0, durationMs);
        return file;
    }

    /** What the device's media reader tells of a 720x1280 video at the path (Robolectric decodes none). */
    static void readable(String path, int rotation, long durationMs) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
    }
}
