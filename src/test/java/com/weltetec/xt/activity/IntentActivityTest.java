package com.weltetec.xt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.weltetec.xt.activity.AlbumActivityTest.readable;
import static com.weltetec.xt.activity.AlbumActivityTest.started;
import static com.weltetec.xt.activity.AlbumActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.TestMediaStore;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.VideoEditMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.AdManager;
import app.billing.MediaFiles;
import app.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private TestMediaStore store;

    @Before
    public void setUp() {
        store = TestMediaStore.install();
        // A 4 GB phone keeps a small photo as it is.
        AlbumActivityTest.fourGbPhone();
        // This app's start-up is done once its background steps have turned on ad loading (the
        // flags are statics that an earlier test's app may have set already).
        AdManager.getInstance().autoLoad = false;
        waitFor(() -> AdManager.getInstance().autoLoad && App.backgroundInitDone && App.nativeInitialized);
    }

    @After
    public void tearDown() {
        DeviceInfo.cachedRamGb = 0;
    }

    /** Another app shares the uri: the system picks this app's screen from the manifest and starts it. */
    private IntentActivity share(String type, Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
        send.setComponent(app.getPackageManager().resolveActivity(send, 0).activityInfo.getComponentName());
        return Robolectric.buildActivity(IntentActivity.class, send).setup().get();
    }

    @Test
    public void aSharedPhotoOpensThePhotoEditorOnACopy() throws Exception {
        File photo = new File(tmp.getRoot(), "Download/shared.jpg");
        Uri uri = store.addImage(photo, 64, 48);
        IntentActivity screen = share("image/*", uri);
        Intent editor = started();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        ImageEditMedia media = editor.getParcelableExtra("editMedia");
        assertTrue(media.originalUri.startsWith(MediaFiles.mediaCacheDir));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(media.originalUri).toPath()));
        assertEquals(BaseEditMedia.FROM_OTHER_SHARE, media.flags);
        assertTrue(screen.isFinishing());
    }

    // The video waits for the app's start-up to finish before it goes to the editor.
    @Test
    public void aSharedVideoOpensTheVideoEditorOnceTheAppHasStarted() throws Exception {
        AlbumActivityTest.installBodyPack();
        File clip = TestMediaStore.writeBytes(new File(tmp.getRoot(), "Download/clip.mp4"), 4096);
        Uri uri = store.add(clip, "video/mp4", 720, 1280, 8_000);
        App.backgroundInitDone = false;
        List<String> before = cached();
        share("video/mp4", uri);
        waitFor(() -> cached().size() > before.size());
        List<String> copy = cached();
        copy.removeAll(before);
        String path = MediaFiles.mediaCacheDir + File.separator + copy.get(0);
        readable(path, 90, 8_000);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(app).getNextStartedActivity());

        App.backgroundInitDone = true;
        Intent editor = started();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        VideoEditMedia media = editor.getParcelableExtra("editMedia");
        assertEquals(path, media.originalUri);
        assertEquals(List.of(90, 8000L, "mp4"), List.of(media.degree, media.duration, media.fileFormat));
    }

    // A shared video that cannot be copied closes the screen instead of reaching the editor.
    @Test
    public void aSharedVideoThatCannotBeCopiedClosesTheScreen() throws Exception {
        IntentActivity screen = share("video/mp4", Uri.fromFile(new File(tmp.getRoot(), "Download/gone.mp4")));
        waitFor(screen::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // On a device the intent carries the media as a parcel, so the length must survive one.
    @Test
    public void aVideoKeepsItsLengthThroughTheIntentParcel() {
        VideoEditMedia media = new VideoEditMedia("/sdcard/DCIM/clip.mp4", null);
        media.duration = 8_000;
        media.fileFormat = "mp4";
        Parcel parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VideoEditMedia copy = VideoEditMedia.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(List.of(8000L, "mp4"), List.of(copy.duration, copy.fileFormat));
    }

    private static List<String> cached() {
        String[] names = new File(MediaFiles.mediaCacheDir).list();
        return new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
    }

    // A GIF gets the unsupported-format toast, a share without a stream or of this app's own
    // content closes at once; none reaches an editor.
    @Test
    public void whatTheEditorsCannotTakeClosesTheScreen() throws Exception {
        File gif = TestMediaStore.writeBytes(new File(tmp.getRoot(), "Download/moving.gif"), 64);
        IntentActivity screen = share("image/*", store.add(gif, "image/gif", 8, 8, 0));
        waitFor(() -> screen.pageController.toast != null);
        assertEquals(app.getString(R.string.format_unsupported), screen.pageController.toast.view.getText().toString());
        waitFor(screen::isFinishing);

        assertTrue(share("image/jpeg", null).isFinishing());
        assertTrue(share("image/jpeg", Uri.parse("content://" + app.getPackageName() + ".provider/x.jpg")).isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
