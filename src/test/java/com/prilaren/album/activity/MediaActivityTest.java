package com.prilaren.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.Album;
import com.prilaren.album.TestMediaStore;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.MediaType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestMediaStore store;
    private File camera1, camera2, shot;

    @Before
    public void setUp() throws Exception {
        // The picker keeps where it stood per stateId across instances; each test starts afresh.
        MediaActivity.clearAlbumState();
        store = TestMediaStore.install();
        camera1 = new File(tmp.getRoot(), "DCIM/Camera/IMG_1.jpg");
        camera2 = new File(tmp.getRoot(), "DCIM/Camera/IMG_2.jpg");
        shot = new File(tmp.getRoot(), "Pictures/Screenshots/shot.png");
        store.addImage(camera1, 64, 48);
        store.addImage(shot, 40, 80);
        store.addImage(camera2, 48, 64);
    }

    /** Opens the picker the way a caller does and returns it once the media store is loaded. */
    static MediaActivity openPicker(Album album) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        album.openForResult(caller, 7);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        MediaActivity picker = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        waitFor(() -> grid(picker).getAdapter().getItemCount() > 0 && grid(picker).getChildCount() > 0);
        return picker;
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView grid(Activity picker) {
        return picker.findViewById(R.id.rv_medias);
    }

    static RecyclerView folders(Activity picker) {
        return picker.findViewById(R.id.rv_folders);
    }

    static List<String> folderNames(Activity picker) {
        RecyclerView rv = folders(picker);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            names.add(((TextView) item.findViewById(R.id.tvFolderName)).getText()
                    + " " + ((TextView) item.findViewById(R.id.tvCount)).getText());
        }
        return names;
    }

    @Test
    public void listsFoldersAndMediaAndReturnsTheTappedPhoto() {
        MediaActivity picker = openPicker(Album.create().mediaType(MediaType.ALL));

        // The synthetic album folder holds everything, then the folders by size.
        assertEquals(List.of("Album 3", "Camera 2", "Screenshots 1"), folderNames(picker));
        assertEquals(3, grid(picker).getAdapter().getItemCount());

        // Newest first: the last row added is the first cell.
        grid(picker).findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        AlbumMedia picked = shadowOf(picker).getResultIntent().getParcelableExtra(Album.KEY_ALBUM_MEDIAS);
        assertEquals(camera2.getAbsolutePath(), picked.getPath());
        assertEquals("image/jpeg", picked.getMimeType());
    }

    @Test
    public void aFolderTapShowsOnlyItsMedia() {
        MediaActivity picker = openPicker(Album.create().mediaType(MediaType.ALL));
        picker.findViewById(R.id.ivFolder).performClick();
        folderNames(picker);
        folders(picker).findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Screenshots", ((TextView) picker.findViewById(R.id.tvFolderName)).getText().toString());
        assertEquals(1, grid(picker).getAdapter().getItemCount());
    }

    @Test
    public void severalPicksStopAtTheLimitCanBeDraggedIntoOrderAndComeBack() {
        MediaActivity picker = openPicker(Album.create().single(false).maxPhoto(2).mediaType(MediaType.IMAGE));
        RecyclerView grid = grid(picker);
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        assertEquals("2 photos selected, that is the most", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) picker.findViewById(R.id.tv_multi_select_num)).getText().toString());

        // Long-press the first pick and drag it past the second.
        RecyclerView strip = picker.findViewById(R.id.rv_multi_select);
        View first = strip.findViewHolderForAdapterPosition(0).itemView;
        float y = first.getTop() + first.getHeight() / 2f;
        float x = first.getLeft() + first.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int step = 1; step <= 8; step++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + step * 20, MotionEvent.ACTION_MOVE, x + step * first.getWidth() * 0.2f, y, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x + first.getWidth() * 1.6f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        picker.findViewById(R.id.tv_multi_select_start).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<AlbumMedia> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(Album.KEY_ALBUM_MEDIAS);
        assertEquals(List.of(shot.getAbsolutePath(), camera2.getAbsolutePath()), List.of(picked.get(0).getPath(), picked.get(1).getPath()));
    }

    private static MediaActivity openAskingPicker() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Album.create().mediaType(MediaType.ALL).requestPermission(true).openForResult(caller, 7);
        MediaActivity picker = Robolectric.buildActivity(MediaActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        waitFor(() -> picker.findViewById(R.id.maskView).getVisibility() != View.VISIBLE);
        return picker;
    }

    @Test
    public void withoutPermissionItAsksAndReadsTheStoreOnlyOnceGranted() {
        MediaActivity refused = openAskingPicker();
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, grid(refused).getAdapter().getItemCount());

        MediaActivity granted = openAskingPicker();
        asked = shadowOf(granted).getLastRequestedPermission();
        assertEquals(0, grid(granted).getAdapter().getItemCount());
        shadowOf(granted.getApplication()).grantPermissions(asked.requestedPermissions);
        granted.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> grid(granted).getAdapter().getItemCount() == 3);
    }
}
