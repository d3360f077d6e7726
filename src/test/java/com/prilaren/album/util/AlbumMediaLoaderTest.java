package com.prilaren.album.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.album.TestMediaStore;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.FakeAlbumMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumMediaLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        store.addImage(new File(tmp.getRoot(), "DCIM/photo.jpg"), 30, 20);
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "DCIM/empty.jpg"), 0), "image/jpeg", 30, 20, 0);
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "Movies/clip.mp4"), 64), "video/mp4", 640, 360, 4000);
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "Movies/clip.mov"), 64), "video/quicktime", 640, 360, 5000);
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "Movies/clip.avi"), 64), "video/x-msvideo", 640, 360, 6000);
        store.add(TestMediaStore.writeBytes(new File(tmp.getRoot(), "Download/anim.gif"), 64), "image/gif", 10, 10, 0);
    }

    private static List<String> names(List<AlbumMedia> medias) {
        List<String> names = new ArrayList<>();
        for (AlbumMedia media : medias) names.add(new File(media.getPath()).getName());
        return names;
    }

    @Test
    public void eachTypeKeepsOnlyTheFilesTheEditorsTake() {
        AlbumMediaLoader loader = new AlbumMediaLoader();

        // ALL: photos and mp4/mov videos, newest first; no GIF, no empty file, no other container.
        MediasBundle all = loader.loadSyn(context, MediaType.ALL);
        assertEquals(List.of("clip.mov", "clip.mp4", "photo.jpg"), names(all.allMedias));
        assertEquals(List.of("clip.mov", "clip.mp4"), names(all.videoMedias));
        assertEquals(List.of("photo.jpg"), names(all.imageMedias));
        assertEquals(2, all.allMediaFolders.size());
        assertEquals("Movies", all.allMediaFolders.get(0).getName());

        // VIDEO: mp4 only, with GIFs among the videos.
        assertEquals(List.of("anim.gif", "clip.mp4"), names(loader.loadSyn(context, MediaType.VIDEO).videoMedias));

        assertEquals(List.of("photo.jpg"), names(loader.loadSyn(context, MediaType.IMAGE).allMedias));
    }

    @Test
    public void folderParcelKeepsTheExtraCoverAndWhatFollowsIt() {
        MediaFolder folder = new MediaFolder();
        folder.addImage(new FakeAlbumMedia("/a.mp4", null, 4000, "video/mp4", 640, 360, 0, "mp4", "/a.jpg"));
        folder.addImage(new AlbumMedia("/b.jpg", null, 0, "image/jpeg", 30, 20, 0, "jpg"));
        folder.setFolderType(MediaFolder.FOLDER_VIDEO);
        folder.setExtraMediaCount(1);
        Parcel parcel = Parcel.obtain();
        folder.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        MediaFolder read = MediaFolder.CREATOR.createFromParcel(parcel);
        assertEquals("/a.jpg", ((FakeAlbumMedia) read.getImages().get(0)).getExtraCover());
        assertEquals("/b.jpg", read.getImages().get(1).getPath());
        assertEquals(MediaFolder.FOLDER_VIDEO, read.getFolderType());
        assertEquals(1, read.getExtraMediaCount());
    }
}
