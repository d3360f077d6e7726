package com.weltetec.xt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.TestMediaStore;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.compare.ImageBeforeAfterActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.billing.MediaFiles;
import app.billing.MediaSaveHelper;
import app.dialog.CdnErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.VipUnlockDialog;
import app.billing.VipManager;
import app.config.ConfigManager;
import app.prefs.DraneTraStore;
import app.prefs.PrettyUpStore;
import app.prefs.UserDataStore;
import app.util.AppContextHolder;
import app.util.MmkvStore;
import d.j.b.w.dranetra.DraneTraDialog;

@RunWith(RobolectricTestRunner.class)
public class EditSaveActivityTest {
    private TestMediaStore store;
    private static ActivityController<EditSaveActivity> controller;

    @Before
    public void setUp() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        App.appContext = AppContextHolder.context;
        // the start-up steps the screen rests on (App.initMmkv)
        MMKV.initialize(AppContextHolder.context);
        unpaidWithoutPass();
        store = TestMediaStore.install();
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    /** The user these screens start with: no subscription, no reward, no pro pass. */
    public static void unpaidWithoutPass() {
        VipManager vip = VipManager.getInstance();
        vip.purchases = Collections.emptyMap();
        vip.freeVip = false;
        vip.rewardUnlocked = false;
        DraneTraStore.setPermanentDraneTra(false);
    }

    public static void waitFor(BooleanSupplier done) {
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

    /** A photo export as the editor's ExportModule makes it: the picture in the cache, saved to the album, then the result screen. */
    public static SavedMedia exportPhoto(int beforeColor, int afterColor) throws IOException {
        File before = TestMediaStore.writeImage(new File(MediaFiles.newCachedJpgPath()), 120, 160, beforeColor);
        File after = TestMediaStore.writeImage(new File(MediaFiles.newCachedJpgPath()), 120, 160, afterColor);
        SavedMedia media = new SavedMedia();
        media.addMedia(after.getPath());
        media.originalMedia = before.getPath();
        media.width = 120;
        media.height = 160;
        return media;
    }

    /** The photo editor's save: the editor (created as the album opens it) writes the export to the album and opens the result. */
    public static EditSaveActivity launch(SavedMedia media) {
        Intent edit = new Intent(AppContextHolder.context, ImageEditActivity.class)
                .putExtra("editMedia", new ImageEditMedia(media.originalMedia, media.originalMedia));
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, edit).create().get();
        editor.getExportModule().checkAndFinishSave(media, new LoadingDialog(editor));
        return open(shadowOf(editor).getNextStartedActivity());
    }

    /** Opens the result screen with the intent its caller made; returns it once its first frame is laid out. */
    private static EditSaveActivity open(Intent intent) {
        controller = Robolectric.buildActivity(EditSaveActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private int albumCount() {
        try (Cursor c = AppContextHolder.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The latest dialog but the CDN error one that the editor's resource downloads bring up (no server here). */
    private static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof CdnErrorDialog)) return shown.get(i);
        }
        return null;
    }

    @Test
    public void showsTheExportedPhotoAndWhereItWasSaved() throws Exception {
        EditSaveActivity result = launch(exportPhoto(Color.BLUE, Color.RED));

        waitFor(() -> result.binding.ivDisplay.getDrawable() != null && result.binding.ivBefore.getDrawable() != null);
        assertEquals(View.VISIBLE, result.binding.llBeforeAfter.getVisibility());
        assertTrue(latestDialog() instanceof MessageDialog);
        assertTrue(((MessageDialog) latestDialog()).message.startsWith(android.os.Environment.getExternalStorageDirectory() + "/DCIM/Becoco/"));
    }

    @Test
    public void openedWithoutTheSavedMediaClosesItself() {
        EditSaveActivity result = open(new Intent(AppContextHolder.context, EditSaveActivity.class));

        assertTrue(result.isFinishing());
    }

    @Test
    public void showsTheExportedVideoWithoutCompare() throws Exception {
        File clip = TestMediaStore.writeBytes(new File(MediaFiles.newCachedMp4Path()), 64);
        SavedMedia media = new SavedMedia();
        media.addMedia(clip.getPath());
        media.originalMedia = clip.getPath();
        media.isVideo = true;
        media.width = 640;
        media.height = 360;
        // The video editor's save (ExportPresenter.openSaved) ends in the screen's own launch call.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        EditSaveActivity.launch(editor, media, SaveParameter.from(2), MediaSaveHelper.saveVideoToAlbum(media, SaveParameter.from(2)).first);
        EditSaveActivity result = open(shadowOf(editor).getNextStartedActivity());

        assertEquals(View.VISIBLE, result.binding.viewVideo.getVisibility());
        assertEquals(View.GONE, result.binding.llBeforeAfter.getVisibility());
    }

    @Test
    public void saveWritesThePhotoWhereTheMediaStoreListsIt() throws Exception {
        SavedMedia media = exportPhoto(Color.BLUE, Color.RED);
        EditSaveActivity result = launch(media);
        int before = albumCount();

        Thread.sleep(200);
        result.binding.llAlbum.performClick();
        waitFor(() -> albumCount() == before + 1 && !result.savedPath.equals(result.getIntent().getStringExtra("savedPath")));

        Uri saved = Uri.parse(result.savedPath);
        try (Cursor c = AppContextHolder.context.getContentResolver().query(saved, new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(media.getFirstMedia()).toPath()),
                    Files.readAllBytes(new File(c.getString(0)).toPath())));
        }
    }

    @Test
    public void shareHandsTheSavedPhotoToTheChooser() throws Exception {
        EditSaveActivity result = launch(exportPhoto(Color.BLUE, Color.RED));

        Thread.sleep(200);
        result.binding.llShare.performClick();

        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(result.savedPath), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void compareOpensTheBeforeAfterScreen() throws Exception {
        SavedMedia media = exportPhoto(Color.BLUE, Color.RED);
        EditSaveActivity result = launch(media);

        Thread.sleep(1100);
        result.binding.llBeforeAfter.performClick();

        Intent compare = shadowOf(result).getNextStartedActivity();
        assertEquals(ImageBeforeAfterActivity.class.getName(), compare.getComponent().getClassName());
        SavedMedia sent = compare.getParcelableExtra("savedMedia");
        assertEquals(media.originalMedia, sent.originalMedia);
        assertEquals(media.getFirstMedia(), sent.getFirstMedia());
        assertTrue(result.isFinishing());
    }

    @Test
    public void nextEditGoesBackToTheAlbumAndHomeReturnsHome() throws Exception {
        EditSaveActivity result = launch(exportPhoto(Color.BLUE, Color.RED));
        Thread.sleep(1100);
        result.binding.llNext.performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        Thread.sleep(1100);
        result.binding.ivHome.performClick();
        Intent home = shadowOf(result).getNextStartedActivity();
        assertEquals(XtMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(result.isFinishing());
    }

    @Test
    public void offerThenRatePromptAtMostOnce() throws Exception {
        // a fresh install: nothing saved, nothing offered or rated yet
        PrettyUpStore.writeInt("EditSave.COUNT", 0);
        PrettyUpStore.writeBoolean("RateDialog.HAS_RATE", false);
        UserDataStore.putBoolean("SUMMER_SALE_DIALOG", false);
        MmkvStore.getInstance("save_ad_config").put("KEY_SAVE_TIMES", 0L);

        // First result: once the saved message goes, the pro pass offer comes first.
        launch(exportPhoto(Color.BLUE, Color.RED));
        ((MessageDialog) latestDialog()).binding.container.performClick();
        assertTrue(latestDialog() instanceof DraneTraDialog);
        latestDialog().dismiss();

        // Second result, with the rating config open to every user: the rate-for-reward prompt.
        File config = new File(ConfigManager.configDir, "rating_info.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"versionCode\": 103, \"rewardRate\": 100, \"open\": true}".getBytes());
        ConfigManager.getRatingInfo(true);
        EditSaveActivity second = launch(exportPhoto(Color.BLUE, Color.RED));
        ((MessageDialog) latestDialog()).binding.container.performClick();
        assertTrue(latestDialog() instanceof VipUnlockDialog);
        assertNotNull(second.rateDialog);
        latestDialog().dismiss();

        // Third result: no prompt again.
        EditSaveActivity third = launch(exportPhoto(Color.BLUE, Color.RED));
        ((MessageDialog) latestDialog()).binding.container.performClick();
        assertTrue(latestDialog() instanceof MessageDialog);
        assertFalse(latestDialog().isShowing());
        assertNull(third.rateDialog);
    }

    @Test
    public void rateForRewardGrantsTheRewardOnlyAfterTimeInTheStore() throws Exception {
        // the pro pass offer made already, the second result, the rating config open to every user
        PrettyUpStore.writeBoolean("RateDialog.HAS_RATE", false);
        UserDataStore.putBoolean("SUMMER_SALE_DIALOG", true);
        MmkvStore.getInstance("save_ad_config").put("KEY_SAVE_TIMES", 1L);
        File config = new File(ConfigManager.configDir, "rating_info.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"versionCode\": 103, \"rewardRate\": 100, \"open\": true}".getBytes());
        ConfigManager.getRatingInfo(true);
        EditSaveActivity result = launch(exportPhoto(Color.BLUE, Color.RED));
        ((MessageDialog) latestDialog()).binding.container.performClick();
        VipUnlockDialog prompt = (VipUnlockDialog) latestDialog();

        // Back from the store at once: no reward.
        Thread.sleep(250);
        prompt.binding.tvYes.performClick();
        assertEquals("market://details?id=" + result.getPackageName(), shadowOf(result).getNextStartedActivity().getDataString());
        controller.pause().resume();
        assertFalse(VipManager.getInstance().isVip());
        assertTrue(prompt.isShowing());

        // Back after three seconds there: the reward, and the prompt goes.
        Thread.sleep(250);
        prompt.binding.tvYes.performClick();
        controller.pause();
        Thread.sleep(3100);
        controller.resume();
        assertTrue(VipManager.getInstance().isVip());
        assertFalse(prompt.isShowing());
        assertNull(result.rateDialog);
    }
}
