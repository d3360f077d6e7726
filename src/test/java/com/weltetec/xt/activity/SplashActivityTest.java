package com.weltetec.xt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.uninstall.activity.UninstallActivity;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.model.MenuConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.NoRemindDialog;
import app.prefs.UserDataStore;
import app.startup.device.AppConfig;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    private ActivityController<SplashActivity> launch(String shortcut) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (shortcut != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut), app, SplashActivity.class);
        }
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** Runs the main looper in step with the clock (the native libraries load on a worker). */
    private Intent nextScreen() throws InterruptedException {
        return nextScreen(5000);
    }

    private Intent nextScreen(long waitMillis) throws InterruptedException {
        for (int t = 0; t < waitMillis; t += 10) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return null;
    }

    @Test
    public void plainLaunchOpensHome() throws Exception {
        ActivityController<SplashActivity> splash = launch(null);
        Intent next = nextScreen();
        assertEquals(XtMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLaunch", false));
        assertTrue(splash.get().isFinishing());
    }

    // shortcut1 is the uninstall page, 2 and 3 the album for face magic and makeup, 4 the camera.
    @Test
    public void eachShortcutOpensItsScreen() throws Exception {
        launch("shortcut1");
        assertEquals(UninstallActivity.class.getName(), nextScreen().getComponent().getClassName());
        launch("shortcut2");
        Intent magic = nextScreen();
        assertEquals(AlbumActivity.class.getName(), magic.getComponent().getClassName());
        assertEquals(MenuConst.MENU_FACE_MAGIC, ((FeatureIntent) magic.getParcelableExtra("featureIntent")).menuId);
        launch("shortcut3");
        Intent makeup = nextScreen();
        assertEquals(AlbumActivity.class.getName(), makeup.getComponent().getClassName());
        assertEquals(MenuConst.MENU_COSMETIC, ((FeatureIntent) makeup.getParcelableExtra("featureIntent")).menuId);
        launch("shortcut4");
        assertEquals(CameraActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** A 6 GiB device with 100 MiB free: the launch shows the low-memory tip; taps the given button. */
    private void tapLowMemoryTip(int button) throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 6L << 30;
        memory.availMem = 100L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        AppConfig.init();
        UserDataStore.setLowMemoryTipCounter(0);
        UserDataStore.setWeeklyTipCount(0);
        launch(null);
        for (int t = 0; t < 5000 && !(ShadowDialog.getLatestDialog() instanceof NoRemindDialog
                && ShadowDialog.getLatestDialog().isShowing()); t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void lowMemoryTipStaysOnAfterOkAndStopsAfterDoNotRemind() throws Exception {
        UserDataStore.setLowMemoryTipEnabled(true);
        tapLowMemoryTip(R.id.tv_yes);
        assertTrue(UserDataStore.isLowMemoryTipEnabled());
        tapLowMemoryTip(R.id.tv_cancel);
        assertFalse(UserDataStore.isLowMemoryTipEnabled());
    }

    @Test
    public void failedNativeLibrariesShowTheNoticeAndGoNowhere() throws Exception {
        boolean loaded = App.nativeLoaded;
        App.nativeLoaded = false;
        try {
            ActivityController<SplashActivity> splash = launch(null);
            Dialog notice = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(R.id.tv_content);
                if (message != null && message.getText().toString().startsWith("Failed to launch the app")) {
                    notice = dialog;
                }
            }
            assertNotNull(notice);
            assertNull(nextScreen(500));
            notice.findViewById(R.id.tv_yes).performClick();
            assertTrue(splash.get().isFinishing());
        } finally {
            App.nativeLoaded = loaded;
        }
    }
}
