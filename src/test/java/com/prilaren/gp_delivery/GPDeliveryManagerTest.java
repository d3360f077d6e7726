package com.prilaren.gp_delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppHelper;
import app.delivery.DeliveryListener;
import app.nativelib.NativeLibRegistry;
import app.util.AppContextHolder;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class GPDeliveryManagerTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AppContextHolder.context = context;
        NativeLibRegistry.init(context);
        server = new LocalFileServer(serverDir.getRoot(), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    /** Starts the download and runs the main looper until the pack's listener hears the end. */
    private static String download(String pack) throws InterruptedException {
        StringBuilder heard = new StringBuilder();
        GPDeliveryManager.INS.downloadAssets(pack, new DeliveryListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                heard.append("success");
            }

            @Override
            public void onFailure() {
                heard.append("failure");
            }

            @Override
            public void onCancel() {
            }
        });
        for (int i = 0; i < 1000 && heard.length() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return heard.toString();
    }

    @Test
    public void bodyPackIsFetchedUnpackedRegisteredAndRemoved() throws Exception {
        GPDeliveryManager manager = GPDeliveryManager.INS;
        String pack = manager.getBodyPackName();
        String libDir = NativeLibRegistry.isArm64Device() ? "v8" : "v7";
        File zip = new File(serverDir.getRoot(), "asset_packs/" + pack + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(libDir + "/model.txt"));
            out.write("body".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        assertFalse(manager.isBodyReady());

        assertEquals("success", download(pack));

        assertTrue(manager.isBodyReady());
        assertTrue(NativeLibRegistry.isInstalled(pack));
        File unpacked = new File(manager.getAbsoluteAssetPath(pack, libDir + "/model.txt"));
        assertEquals("body", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));

        manager.removeAssetsPack(pack);
        assertFalse(manager.isBodyReady());
        assertFalse(unpacked.exists());
    }

    @Test
    public void packMissingOnTheServerFailsAndStaysNotReady() throws Exception {
        assertEquals("failure", download("z_quality"));
        assertFalse(GPDeliveryManager.INS.isQualityReady());
    }
}
