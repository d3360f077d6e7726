package com.weltetec.xt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.util.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import app.billing.MediaFiles;
import app.util.AppContextHolder;
import app.util.ClickThrottle;

/** The result screen as the camera opens it after a shot (CameraCaptureController.openSaveActivity). */
@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** A shot kept in the cache (auto-save off), as the photo controller hands it on. */
    private SaveActivity openOnShot(boolean showVipBanner) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Statics outlive a test here: the context holder, the user's purchases, the album folder
        // MediaFiles fixed in the first test (the device's storage stays there) and FileProvider's roots.
        AppContextHolder.context = app;
        EditSaveActivityTest.unpaidWithoutPass();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(MediaFiles.sdCardPath));
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The device's storage: 4 GB free.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        Bitmap shot = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        String path = MediaFiles.newCachedJpgPath();
        assertTrue(BitmapUtil.saveBitmap(shot, path));
        SavedMedia media = new SavedMedia();
        media.addMedia(path);
        media.width = 300;
        media.height = 400;
        media.enableDeleteMedia = false;
        SaveParameter parameter = SaveParameter.from(SaveParameter.FROM_CAMERA);
        parameter.fromType = SaveParameter.FROM_CAMERA_IMAGE;
        parameter.canPopRate = false;
        parameter.showVipBanner = showVipBanner;
        Intent intent = new Intent(app, SaveActivity.class)
                .putExtra("savedMedia", media).putExtra("saveParameter", parameter).putExtra("topMargin", 0);
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        runFor(300);
        return save;
    }

    private static void tap(android.view.View view) {
        ClickThrottle.lastCheckedTime = 0;
        view.performClick();
    }

    private Intent nextScreen() throws InterruptedException {
        for (int t = 0; t < 3000; t += 20) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            runFor(20);
        }
        return null;
    }

    @Test
    public void showsTheShotAndSavesAndSharesIt() throws Exception {
        SaveActivity save = openOnShot(false);
        assertNotNull(save.imagePager);
        assertEquals(1, save.imagePager.imageList.size());

        tap(save.binding.ivSave);
        runFor(1000);
        assertNotNull(save.savedPath);

        runFor(400);
        tap(save.binding.clShare);
        Intent chooser = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void editAndHomeLeaveTheResult() throws Exception {
        SaveActivity save = openOnShot(false);
        // Edit opens the photo editor on (a prepared copy of) the shot, marked to come back here.
        tap(save.binding.clEdit);
        runFor(3000);
        Intent edit = nextScreen();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(102, ((ImageEditMedia) edit.getParcelableExtra("editMedia")).editIntent.backPage);

        // Unsaved, home first asks whether to leave without saving; leaving opens home.
        tap(save.binding.clHome);
        runFor(100);
        android.view.View leave = save.getWindow().getDecorView().findViewById(R.id.tv_inactive);
        assertEquals(app.getString(R.string.save_confirm_yes), ((android.widget.TextView) leave).getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        tap(leave);
        assertEquals(XtMainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(save.isFinishing());
    }

    // An unpaid user who shot with a pro look is sent to the subscription page instead of saving.
    @Test
    public void proShotAsksUnpaidUserToSubscribe() throws Exception {
        SaveActivity save = openOnShot(true);
        tap(save.binding.ivSave);
        assertEquals(XTBillingActivity.class.getName(), nextScreen().getComponent().getClassName());
    }
}
