package com.weltetec.xt.activity.compare;

import static com.weltetec.xt.activity.EditSaveActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.album.TestMediaStore;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.EditSaveActivityTest;
import com.weltetec.xt.activity.XtMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import app.compare.render.CompareDrawer;
import app.compare.render.ExportDrawer;
import app.encode.EncoderConfig;
import app.util.AppContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageBeforeAfterActivityTest {
    private static final int BEFORE = Color.BLUE;
    private static final int AFTER = Color.RED;

    @Before
    public void setUp() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        App.appContext = AppContextHolder.context;
        MMKV.initialize(AppContextHolder.context);
        TestMediaStore.install();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    /** A photo export's result screen, then its compare button; returns the compare screen with its pictures loaded. */
    private static ImageBeforeAfterActivity openCompare() throws Exception {
        EditSaveActivity result = EditSaveActivityTest.launch(EditSaveActivityTest.exportPhoto(BEFORE, AFTER));
        Thread.sleep(1100);
        result.binding.llBeforeAfter.performClick();
        Intent intent = shadowOf(result).getNextStartedActivity();
        ImageBeforeAfterActivity compare = Robolectric.buildActivity(ImageBeforeAfterActivity.class, intent).setup().visible().get();
        waitFor(() -> compare.binding.beforeImage.getWidth() > 0 && compare.binding.beforeImage.bitmap != null
                && !compare.beforeRect.isEmpty());
        return compare;
    }

    private static int albumCount() {
        try (Cursor c = AppContextHolder.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    @Test
    public void opensWithTheBeforeAndAfterPicturesAndATemplatePerTransition() throws Exception {
        ImageBeforeAfterActivity compare = openCompare();

        assertTrue(near(BEFORE, compare.binding.beforeImage.bitmap.getPixel(10, 10)));
        assertTrue(near(AFTER, compare.binding.afterImage.bitmap.getPixel(10, 10)));
        compare.binding.videoTabText.performClick();
        assertEquals(3, compare.binding.videoPager.getAdapter().getCount());
        for (ImageView cover : compare.pageCovers.subList(0, 2)) {
            waitFor(() -> cover.getDrawable() != null);
        }
    }

    @Test
    public void saveWritesTheSideBySidePictureWhereTheMediaStoreListsIt() throws Exception {
        ImageBeforeAfterActivity compare = openCompare();
        int before = albumCount();

        compare.binding.saveLayout.performClick();
        waitFor(() -> compare.savedPath != null);

        assertEquals(before + 1, albumCount());
        Bitmap saved;
        try (Cursor c = AppContextHolder.context.getContentResolver().query(Uri.parse(compare.savedPath), new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            saved = BitmapFactory.decodeFile(c.getString(0));
        }
        assertNotNull(saved);
        int y = saved.getHeight() / 2;
        assertTrue(near(BEFORE, saved.getPixel(saved.getWidth() / 4, y)));
        assertTrue(near(Color.WHITE, saved.getPixel(saved.getWidth() / 2, y)));
        assertTrue(near(AFTER, saved.getPixel(saved.getWidth() * 3 / 4, y)));
    }

    @Test
    public void homeAsksBeforeLeavingUnsavedAndNotOnceSaved() throws Exception {
        ImageBeforeAfterActivity compare = openCompare();

        Thread.sleep(1100);
        compare.binding.homeButton.performClick();
        android.widget.TextView ask = compare.getWindow().getDecorView().findViewById(com.cherisher.face.beauty.editor.R.id.tv_tip_content);
        assertEquals(compare.getString(com.cherisher.face.beauty.editor.R.string.edit_save_confirm_content), ask.getText().toString());
        assertFalse(compare.isFinishing());

        compare.binding.saveLayout.performClick();
        waitFor(() -> compare.savedPath != null);
        Thread.sleep(1100);
        compare.binding.homeButton.performClick();
        assertEquals(XtMainActivity.class.getName(), shadowOf(compare).getNextStartedActivity().getComponent().getClassName());
        assertTrue(compare.isFinishing());
    }

    @Test
    public void anExportStartedAfterACancelRendersItsFrames() throws Exception {
        // The render thread runs each posted frame at once, before start() has returned.
        CompareDrawer host = new CompareDrawer() {
            @Override
            public void postToThread(Runnable task) {
                task.run();
            }
        };
        host.duration = 80;
        ExportDrawer export = new ExportDrawer(host);
        export.exporter = EncoderConfig.fromPath(new File(AppContextHolder.context.getCacheDir(), "compare.mp4").getPath());
        export.cancel();
        List<String> heard = new ArrayList<>();
        export.setListener(new ExportDrawer.ExportListener() {
            @Override public void onProgress(long timeUs, long durationUs, long doneUs, long totalUs) { heard.add("progress"); }
            @Override public void onFailed() { heard.add("failed"); }
            @Override public void onSuccess() { heard.add("success"); }
            @Override public void onNotSupported() { heard.add("not supported"); }
            @Override public void onCancelled(long totalFrames) { heard.add("cancelled"); }
        });

        export.start();
        assertEquals(Arrays.asList("progress", "progress", "progress", "success"), heard);
        host.destroy();
    }
}
