package com.prilaren.gp_delivery.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class AssetsDeliveryManagerTest {
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        server = new LocalFileServer(serverDir.getRoot(), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static boolean[] download(AssetsType type) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] result = new boolean[2]; // success heard, failure heard
        AssetsDeliveryManager.getInstance().startDownload(type, new AssetsDeliveryManager.DownloadListener() {
            @Override
            public void onSuccess() {
                result[0] = true;
                done.countDown();
            }

            @Override
            public void onFailure() {
                result[1] = true;
                done.countDown();
            }

            @Override
            public void onProgress(float progress) {
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void packIsDownloadedFromTheServerAndUnpacked() throws Exception {
        File zip = new File(serverDir.getRoot(), "assets_delivery/texture.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("texture/paper.txt"));
            out.write("paper".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }

        boolean[] result = download(AssetsType.TEXTURE);

        assertTrue(result[0]);
        AssetsDeliveryManager manager = AssetsDeliveryManager.getInstance();
        assertTrue(manager.isDownloaded(AssetsType.TEXTURE));
        File unpacked = new File(manager.getFilePath("texture/paper.txt"));
        assertEquals("paper", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(manager.getFilePath("TEXTURE_temp.zip")).exists());
    }

    @Test
    public void missingPackFailsAndStaysNotDownloaded() throws Exception {
        boolean[] result = download(AssetsType.GRAIN);

        assertTrue(result[1]);
        assertFalse(AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.GRAIN));
    }
}
