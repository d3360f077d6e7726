package com.weltetec.xt.activity.dranetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.bean.MediaType;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.bean.FeatureIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import app.billing.VipManager;
import app.config.ConfigManager;
import app.config.DraneTraConfigManager;
import app.prefs.DraneTraStore;
import app.util.ClickThrottle;
import app.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class RamadanSuccessActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private File config;

    @Before
    public void setUp() throws Exception {
        DraneTraStore.setPermanentDraneTra(false);
        VipManager.getInstance().purchases = Collections.emptyMap();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(play);
        // The server's pro pass config during the sale (the Ramadan page's promo), as the app stores a newer one it downloads.
        long now = System.currentTimeMillis();
        config = new File(ConfigManager.configDir, "pro_pass_config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"showDraneTra\":false,\"showSummerSale\":true,\"summerSaleStartTime\":" + (now - 86_400_000L)
                + ",\"summerSaleEndTime\":" + (now + 30 * 86_400_000L) + "}").getBytes(StandardCharsets.UTF_8));
        ConfigManager.putConfigInt("draneTraConfigVersion", 1);
        DraneTraConfigManager.getInstance().loadConfig();
    }

    @After
    public void tearDown() {
        config.delete();
        ConfigManager.putConfigInt("draneTraConfigVersion", 0);
        DraneTraConfigManager.getInstance().loadConfig();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** During the sale, unlocking the pass (offline sign-in fallback) leads to the Ramadan page. */
    private RamadanSuccessActivity unlockDuringTheSale() {
        Activity billing = Robolectric.buildActivity(Activity.class).setup().get();
        DraneTraActivity.start2(billing);
        DraneTraActivity pass = Robolectric.buildActivity(DraneTraActivity.class, shadowOf(billing).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(pass.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ClickThrottle.lastCheckedTime = 0;
        pass.binding.clGetPro.performClick();
        pass.getWindow().getDecorView().findViewById(R.id.tv_active).performClick();
        shadowOf(pass).receiveResult(shadowOf(pass).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertTrue(pass.isFinishing());
        Intent next = shadowOf(pass).getNextStartedActivity();
        assertEquals(RamadanSuccessActivity.class.getName(), next.getComponent().getClassName());
        RamadanSuccessActivity page = Robolectric.buildActivity(RamadanSuccessActivity.class, next).setup().visible().get();
        idle();
        return page;
    }

    @Test
    public void ramadanPageOffersTheUnlockedLooksAndOpensTheAlbumWithThePickedOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        RamadanSuccessActivity page = unlockDuringTheSale();
        assertTrue(DraneTraStore.hasPermanentDraneTra());
        assertEquals(6, page.buildMakeupList().size());
        assertTrue(page.makeupAdapter.getItemCount() > 0);
        assertTrue(page.effectAdapter.getItemCount() > 0);

        View look = page.binding.rvMakeup.getLayoutManager().findViewByPosition(0);
        ClickThrottle.lastCheckedTime = 0;
        look.performClick();

        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        FeatureIntent feature = album.getParcelableExtra("featureIntent");
        assertEquals(48, feature.menuId);
        assertEquals(110029, feature.panelMap.get("cosmeticMakeupId"));
    }

    @Test
    public void anEffectOpensTheAlbumWithPhotosAndVideos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // A 4 GB phone, whose album can offer videos.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        DeviceInfo.cachedRamGb = 0;
        try {
            RamadanSuccessActivity page = unlockDuringTheSale();
            View effect = page.binding.rvEffect.getLayoutManager().findViewByPosition(0);
            ClickThrottle.lastCheckedTime = 0;
            effect.performClick();

            Intent album = shadowOf(app).getNextStartedActivity();
            assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
            assertEquals(68, ((FeatureIntent) album.getParcelableExtra("featureIntent")).menuId);
            assertEquals(MediaType.ALL, AlbumActivity.lastMediaType);
        } finally {
            DeviceInfo.cachedRamGb = 0;
        }
    }
}
