package com.weltetec.xt.activity.cache;

import static com.weltetec.xt.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.gp_delivery.GPDeliveryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.cache.ui.CacheItemInfo;
import app.cache.ui.CleanCacheAdapter;
import app.cache.ui.ResourceAdapter;
import app.config.ConfigManager;
import app.core.AppHelper;
import app.dialog.ConfirmDialog;
import app.util.FileSizeUtils;
import app.util.NetworkMonitor;
import app.util.Throttle;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XTCacheActivityTest.DeviceStorageStats.class, XTCacheActivityTest.DeviceStorage.class})
public class XTCacheActivityTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private LocalFileServer server;
    private final Application app = ApplicationProvider.getApplicationContext();

    /** The system's storage stats as a device reports them: the app's folders as they are on disk. */
    @Implements(StorageStatsManager.class)
    public static class DeviceStorageStats extends ShadowStorageStatsManager {
        @Implementation
        protected StorageStats queryStatsForUid(UUID storageUuid, int uid) {
            Application app = ApplicationProvider.getApplicationContext();
            StorageStats stats = new StorageStats();
            stats.cacheBytes = FileSizeUtils.getSize(app.getCacheDir());
            stats.dataBytes = FileSizeUtils.getSize(app.getDataDir());
            return stats;
        }
    }

    /** The app's folders are on the device's internal storage. */
    @Implements(StorageManager.class)
    public static class DeviceStorage extends ShadowStorageManager {
        @Implementation
        protected UUID getUuidForPath(File path) {
            return StorageManager.UUID_DEFAULT;
        }
    }

    @Before
    public void setUp() throws Exception {
        // the shipped filter catalog, not one another test stored as downloaded
        ConfigManager.putConfigInt("filterVersion", 0);
        // the app's data folder where a device has it
        new File(app.getDataDir().getParentFile(), app.getPackageName()).mkdirs();
        server = new LocalFileServer(serverDir.getRoot(), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static CacheItemInfo row(CleanCacheAdapter adapter, int index) {
        for (CacheItemInfo item : adapter.items) {
            if (item.index == index && item.type != 0) return item;
        }
        return null;
    }

    /** Taps the action of a row of the clean list. */
    private static void tapRow(XTCacheActivity screen, CacheItemInfo item) {
        layout(screen.tabRecycler);
        int position = screen.tabAdapter.items.indexOf(item);
        ((CleanCacheAdapter.CacheItemViewHolder) screen.tabRecycler.findViewHolderForAdapterPosition(position)).binding.actionButton.performClick();
    }

    /** The system reports the network up to the callback the app's start registers. */
    private void networkUp() throws InterruptedException {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        waitFor(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
    }

    /** The resource tab's feature card (row 1): body, tutorial and quality packs. */
    private static ResourceAdapter.FeatureCardHolder packCard(XTCacheActivity screen) throws InterruptedException {
        waitFor(() -> screen.itemAdapter.getItemCount() > 1);
        layout(screen.itemRecycler);
        return (ResourceAdapter.FeatureCardHolder) screen.itemRecycler.findViewHolderForAdapterPosition(1);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** The cache screen as its callers open it (settings' clean row: true, home's resource entry: false). */
    private XTCacheActivity open(boolean openClean) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        XTCacheActivity.start(caller, openClean);
        return Robolectric.buildActivity(XTCacheActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void cacheScreenShowsTheCacheSizeAndClearingFreesIt() throws Exception {
        File cached = new File(app.getCacheDir(), "edit_temp.jpg");
        Files.write(cached.toPath(), new byte[4096]);

        XTCacheActivity screen = open(true);
        waitFor(() -> row(screen.tabAdapter, 0) != null);
        CacheItemInfo cacheRow = row(screen.tabAdapter, 0);
        assertEquals(1, cacheRow.type);
        assertEquals(4096, cacheRow.size);

        tapRow(screen, cacheRow);

        waitFor(() -> row(screen.tabAdapter, 0).size == 0);
        assertFalse(cached.exists());
    }

    @Test
    public void tutorialPackIsDownloadedFromTheServerListedAndDeleted() throws Exception {
        File zip = new File(serverDir.getRoot(), "asset_packs/z_tutorial.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tutorial/slim.mp4"));
            out.write(new byte[2048]);
            out.closeEntry();
        }
        networkUp();
        GPDeliveryManager packs = GPDeliveryManager.INS;
        assertFalse(packs.isTutorialReady());

        XTCacheActivity screen = open(false);
        ResourceAdapter.FeatureCardHolder card = packCard(screen);
        Throttle.lastCheckTime = 0;
        card.binding.tutorialButton.performClick();
        waitFor(packs::isTutorialReady);
        waitFor(() -> screen.downloadIdle);
        assertEquals(View.VISIBLE, card.binding.tutorialReadyView.getVisibility());
        File video = new File(packs.getAbsoluteAssetPath("z_tutorial", "tutorial/slim.mp4"));
        assertTrue(video.exists());

        screen.binding.cleanTabText.performClick();
        waitFor(() -> row(screen.tabAdapter, 530) != null);
        tapRow(screen, row(screen.tabAdapter, 530));
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).binding.tvYes.performClick();

        waitFor(() -> row(screen.tabAdapter, 530) == null);
        assertFalse(packs.isTutorialReady());
        assertFalse(video.exists());
    }

    @Test
    public void packDownloadSaysWhenItCannotStartOrFails() throws Exception {
        XTCacheActivity screen = open(false);
        ResourceAdapter.FeatureCardHolder card = packCard(screen);
        // no network reported (the monitor keeps its state across tests): nothing is fetched
        NetworkMonitor.setNetworkAvailable(false);
        Throttle.lastCheckTime = 0;
        card.binding.qualityButton.performClick();
        assertEquals(screen.getString(R.string.net_error), toast());
        assertTrue(screen.downloadIdle);

        // the server has no such pack
        networkUp();
        Throttle.lastCheckTime = 0;
        card.binding.qualityButton.performClick();
        waitFor(() -> screen.downloadIdle);
        assertEquals(screen.getString(R.string.gp_delivery_download_failed_tip), toast());
        assertFalse(GPDeliveryManager.INS.isQualityReady());
    }

    @Test
    public void packDownloadStillStartsWhenOneOfTwoNetworksIsLost() throws Exception {
        XTCacheActivity screen = open(false);
        ResourceAdapter.FeatureCardHolder card = packCard(screen);
        // wifi and mobile data are both up, then wifi drops while mobile data stays
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        waitFor(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        Network wifi = ShadowNetwork.newInstance(101);
        Network mobile = ShadowNetwork.newInstance(102);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onAvailable(mobile);
            callback.onLost(wifi);
        }

        Throttle.lastCheckTime = 0;
        card.binding.qualityButton.performClick();
        waitFor(() -> screen.downloadIdle);
        // the request went out (the server has no such pack) instead of a "no network" refusal
        assertEquals(screen.getString(R.string.gp_delivery_download_failed_tip), toast());
    }
}
