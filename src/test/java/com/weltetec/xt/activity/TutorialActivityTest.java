package com.weltetec.xt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.gp_delivery.GPDeliveryManager;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.tutorial.TutorialBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.billing.TutorialManager;
import app.config.ConfigManager;
import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // the start-up steps the screen rests on (App.initMmkv, AppInitializer)
        MMKV.initialize(app);
        AppContextHolder.context = app;
        App.appContext = app;
        EditSaveActivityTest.unpaidWithoutPass();
        server = new LocalFileServer(serverDir.getRoot(), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
        // no tutorial pack on the device yet
        GPDeliveryManager.INS.removeAssetsPack(GPDeliveryManager.INS.getTutorialPackName());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // the screen posts its first play 200 ms on
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> tags(List<TutorialBean> tutorials) {
        List<String> tags = new ArrayList<>();
        for (TutorialBean tutorial : tutorials) {
            tags.add(tutorial.tag);
        }
        return tags;
    }

    @Test
    public void tagTabsShowSearchFiltersAndTheFirstVideoIsFetched() throws Exception {
        // the catalogs and a video as the server sends them
        write(new File(ConfigManager.configDir, "tutorial_config.json"),
                "[{\"tag\":\"Face Retouch\",\"title\":{\"en\":\"Face retouch\"},\"keywords\":[\"skin\"]},"
                        + "{\"tag\":\"Hair\",\"title\":{\"en\":\"Hair\"},\"keywords\":[\"hair\",\"color\"]},"
                        + "{\"tag\":\"Legs\",\"title\":{\"en\":\"Longer legs\"},\"keywords\":[\"body\"]}]");
        write(new File(ConfigManager.configDir, "tutorial_tag_config.json"),
                "[{\"categoryId\":\"face\",\"categoryName\":{\"en\":\"Face\"},\"components\":[0,1]},"
                        + "{\"categoryId\":\"body\",\"categoryName\":{\"en\":\"Body\"},\"components\":[2]}]");
        ConfigManager.putConfigInt("TutorialConfigVersion", 1);
        ConfigManager.putConfigInt("TutorialTagConfigVersion", 1);
        TutorialManager.tutorials = null;
        TutorialManager.tags = null;
        write(new File(serverDir.getRoot(), "tutorial/Face Retouch.mp4"), "video");

        // the tutorial pack as the asset delivery serves it
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverDir.newFolder("asset_packs"), "z_tutorial.zip")))) {
            zip.putNextEntry(new ZipEntry("Legs.mp4"));
            zip.write("pack video".getBytes(StandardCharsets.UTF_8));
        }

        // Settings' tutorial row: the pack is downloaded first, then the tutorials open.
        XTSettingActivityTest.networkUp();
        XTSettingActivity settings = XTSettingActivityTest.openFromHome();
        settings.binding.llTutorial.performClick();
        settings.tutorialDialog.downloadBtn.performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), opened.getComponent().getClassName());
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, opened).setup().get();
        waitFor(() -> screen.tagAdapter.getItemCount() == 2);
        assertEquals(List.of("Face Retouch", "Hair"), tags(screen.tutorialAdapter.tutorials));

        screen.tutorialList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.tutorialList.layout(0, 0, 1080, 1920);
        File video = new File(TutorialManager.videoDir, "Face Retouch.mp4");
        waitFor(video::exists);

        screen.onSearchShown();
        screen.searchInput.setText("hair");
        assertEquals(List.of("Hair"), tags(screen.tutorialAdapter.tutorials));
    }
}
