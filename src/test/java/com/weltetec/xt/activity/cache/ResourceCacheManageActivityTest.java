package com.weltetec.xt.activity.cache;

import static com.weltetec.xt.TestLooper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;
import com.weltetec.xt.bean.FilterBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.billing.ResourceUseManager;
import app.config.ConfigManager;
import app.config.FilterResources;
import app.dialog.ConfirmDialog;
import app.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheManageActivityTest {
    private static final long DAY = 24L * 3600 * 1000;

    private static List<String> names(List<Object> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(((FilterBean) item).name);
        }
        return names;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadedFiltersAreListedByLastUseAndTheSelectedOnesDeleted() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // the start-up steps the screen rests on (App.initMmkv, AppInitializer)
        MMKV.initialize(app);
        AppContextHolder.context = app;
        // the filter catalog as the server sends it, three filters downloaded, used 200, 60 and 0 days ago
        write(new File(FilterResources.baseDir, FilterResources.getConfigFileName(1)),
                "[{\"name\":\"Warm\",\"filters\":[{\"name\":\"F1\",\"imageName\":\"f1.png\",\"coverName\":\"f1.webp\"},"
                        + "{\"name\":\"F2\",\"imageName\":\"f2.png\",\"coverName\":\"f2.webp\"},{\"name\":\"F3\",\"imageName\":\"f3.png\",\"coverName\":\"f3.webp\"}]}]");
        ConfigManager.putConfigInt("filterVersion", 1);
        for (String image : new String[]{"f1.png", "f2.png", "f3.png"}) {
            write(new File(FilterResources.imagesDir, image), "png");
        }
        long now = System.currentTimeMillis();
        write(new File(ResourceUseManager.flushUseRecords, "resource_use_config.json"),
                "{\"FilterBean_F1\":" + (now - 200 * DAY) + ",\"FilterBean_F2\":" + (now - 60 * DAY) + ",\"FilterBean_F3\":" + now + "}");
        ResourceUseManager.useTimestamps = null;

        Intent intent = new Intent(app, ResourceCacheManageActivity.class).putExtra("KEY_CACHE_SUBTYPE", 544);
        ResourceCacheManageActivity screen = Robolectric.buildActivity(ResourceCacheManageActivity.class, intent).setup().get();
        waitFor(() -> screen.recentCacheItems != null);

        assertEquals(List.of("F1"), names(screen.oldCacheItems));
        assertEquals(List.of("F2"), names(screen.midCacheItems));
        assertEquals(List.of("F3"), names(screen.recentCacheItems));

        screen.binding.oldGroupCheck.performClick();
        screen.binding.deleteSelectedButton.performClick();
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        List<Object> before = screen.oldCacheItems;
        confirm.binding.tvYes.performClick();
        waitFor(() -> screen.oldCacheItems != before);

        assertFalse(new File(FilterResources.imagesDir, "f1.png").exists());
        assertTrue(screen.oldCacheItems.isEmpty());
        assertEquals(List.of("F2"), names(screen.midCacheItems));
        assertEquals(List.of("F3"), names(screen.recentCacheItems));
    }
}
