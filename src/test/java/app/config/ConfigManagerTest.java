package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;
import com.weltetec.xt.bean.VersionBean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private static LocalFileServer server;

    /** The app's server: the files under stubs/server, served from this machine before the app starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalFileServer(new File("stubs/server"), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        AppContextHolder.context = context;
        MMKV.initialize(context);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void configIsLoadedAtStartAndItsCatalogsDownloaded() throws Exception {
        // The app's start-up (App.initBackgroundData) runs ConfigManager.initConfig.
        waitFor(() -> ConfigManager.getConfigInt("reward_ad_version", 0) == 1
                && ConfigManager.getConfigInt("rating_version", 0) == 1
                && ConfigManager.getConfigInt("ab_test_version", 0) == 1);

        assertNotNull(ConfigManager.getVersion());
        assertEquals(1, ConfigManager.currentVersion.rewardAdConfigVersion);
        assertTrue(new File(ConfigManager.configDir, "reward_ad_config.json").exists());
        assertTrue(ConfigManager.getRewardAdConfig(true).open);
        assertEquals(100, ConfigManager.getRatingInfo(true).rewardRate);
        assertEquals(100f, ConfigManager.getAbTestInfo(true).showTemplateEnterRate, 0f);
    }

    @Test
    public void onlyANewerServerVersionDownloadsACatalogAgain() throws Exception {
        ConfigManager.ensureConfigDir();
        ConfigManager.putConfigInt("rating_version", 1);
        File target = new File(ConfigManager.configDir, "rating_info.json");
        target.delete();
        VersionBean server = new VersionBean();

        server.ratingConfigVersion = 1;
        ConfigManager.downloadRatingConfig(server);
        Thread.sleep(500);
        assertFalse(target.exists());

        server.ratingConfigVersion = 2;
        ConfigManager.downloadRatingConfig(server);
        waitFor(() -> ConfigManager.getConfigInt("rating_version", 0) == 2);
        assertEquals(2, ConfigManager.getConfigInt("rating_version", 0));
        assertTrue(target.exists());
    }
}
