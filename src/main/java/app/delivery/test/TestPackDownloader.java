/*
 * Downloads packs from a fixed base URL into a private delivery_test directory. progressMap holds
 * a pack's average progress only while its download runs, listeners holds one DeliveryListener per
 * pack, and the gp_delivery preferences hold a done flag per pack name. downloadPack works on a
 * new thread and starts one FileDownloader request per missing file. It then waits on a latch that
 * onDownloadStateChanged counts down. Each success then tries the body pack and, once that is
 * done, the resource pack.
 */
package app.delivery.test;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.test.DownloadState;

import app.delivery.DeliveryListener;

import app.util.AppContextHolder;
import app.util.FileUtils;
import app.util.SharedPrefsManager;

import app.nativelib.NativeLibRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

// 测试用
public class TestPackDownloader {

    /**
     * An entry exists only while downloadPack runs for that pack, and its presence blocks a second
     * concurrent run of the same pack.
     */
    public static final ConcurrentHashMap<String, Float> progressMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, DeliveryListener> listeners = new ConcurrentHashMap<>();
    public static final String testDir = AppContextHolder.context.getFilesDir().getPath() + File.separator + "delivery_test";

    /**
     * A running download reports its latest average; otherwise the done flag decides, e.g. no
     * entry with flag true gives 1.0 and no entry with flag false gives 0.0.
     */
    public static float getProgress(String packName) {
        Float progress = progressMap.get(packName);
        if (progress == null) {
            if (isPackDownloaded(packName)) {
                progress = 1f;
            }
        }
        return progress == null ? 0.0f : progress;
    }

    public static void addListener(String packName, DeliveryListener listener) {
        listeners.put(packName, listener);
    }

    public static void removeListener(String packName) {
        listeners.remove(packName);
    }

    public static final SharedPreferences prefs = SharedPrefsManager.getInstance().getSharedPreferences("gp_delivery", Context.MODE_PRIVATE);

    public static boolean isPackDownloaded(String packName) {
        return prefs.getBoolean(packName, false);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isBodyDownloaded(String bodyPackName) {
        return TestPackDownloader.isPackDownloaded(bodyPackName);
    }

    public static void deletePack(String packName) {
        FileUtils.deleteDirectory(testDir + File.separator + packName);
        prefs.edit().putBoolean(packName, false).apply();
    }

    /**
     * 获取某个pack里资源文件的完整路径
     */
    @SuppressWarnings("SameParameterValue")
    public static String getFilePath(String packName, String fileName) {
        // 下载测试，返回一个测试环境的路径
        return TestPackDownloader.testDir + File.separator + packName + File.separator + fileName;
    }

    // 身体编辑包未下载时开始下载
    public static void downloadBodyPack() {
        GPDeliveryManager INS = GPDeliveryManager.INS;
        String bodyPackName = INS.getBodyPackName();
        if (!isBodyDownloaded(bodyPackName)) downloadPack(bodyPackName, null);
    }

    // 身体编辑包下载完成之后，才开始下载资源包
    public static void downloadResourcePack() {
        GPDeliveryManager INS = GPDeliveryManager.INS;
        // The resource pack waits for the body pack's flag. Both checks run after every successful
        // pack, so finishing the body pack is what starts the resource pack.
        if (isBodyDownloaded(INS.getBodyPackName()) && !isPackDownloaded(INS.getResourcePackName()))
            downloadPack(INS.getResourcePackName(), null);
    }

    public static void downloadPack(String packName, DeliveryListener listener) {
        new Thread(() -> {
            if (listener != null) {
                // Registered before the duplicate check, so a caller joining a running download
                // replaces its listener and gets that run's remaining callbacks.
                addListener(packName, listener);
            }

            // putIfAbsent returns the existing value when another run already owns this pack, and
            // this call then stops.
            if (progressMap.putIfAbsent(packName, 0f) != null) return;

            List<String> assetNames = new ArrayList<>();
            if (!isPackDownloaded(packName))
                assetNames.add(packName);

            if (assetNames.isEmpty()) {
                DeliveryListener deliveryListener = listeners.get(packName);
                if (deliveryListener != null) {
                    deliveryListener.onSuccess();
                }
                progressMap.remove(packName);

                downloadBodyPack();
                downloadResourcePack();

                return;
            }

            // 多个资源文件并发下载，全部结束后再汇总结果
            int taskNum = assetNames.size();
            // A one-element array, so callbacks on the downloader's threads can clear it; any
            // single failure marks the whole pack failed.
            boolean[] success = new boolean[]{true};
            float[] progresses = new float[taskNum];
            CountDownLatch latch = new CountDownLatch(taskNum);
            for (int i = 0; i < taskNum; i++) {
                int finalI = i;
                String assetName = assetNames.get(i);
                // For asset z_body_v8 this is the fixed base followed by z_body_v8.zip.
                String urlToDownload = String.format("%s%s.%s", "https://downloads.example/xt_test/gp_delivery/", assetName, "zip");
                String filePath = testDir + File.separator + assetName + "_temp.zip";
                File targetFile = new File(filePath);
                // The key passed is empty; the listener carries the pack and asset names itself.
                FileDownloader.getInstance().download(
                        "",
                        urlToDownload,
                        targetFile,
                        new TestProgressListener(packName, targetFile, success, assetName, latch, progresses, finalI, taskNum)
                );
            }

            try {
                // On interrupt the trace is printed and the result comes from whatever the flag
                // holds then.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            DeliveryListener deliveryListener = listeners.get(packName);
            if (success[0]) {
                if (deliveryListener != null) {
                    deliveryListener.onSuccess();
                }
                downloadBodyPack();
                downloadResourcePack();

                // Removing the entry lets getProgress fall back to the done flag and lets a later
                // downloadPack run.
                progressMap.remove(packName);
            } else {
                if (deliveryListener != null) {
                    deliveryListener.onFailure();
                }

                progressMap.remove(packName);
            }
        }).start();
    }

    /**
     * Called on the downloader's threads for each file. SUCCESS unzips and marks the pack done,
     * ING updates the averaged progress, and FAIL marks the batch failed. Only SUCCESS and FAIL
     * count the latch down.
     */
    public static void onDownloadStateChanged(String packName, File targetFile, boolean[] successFlags, String assetName, CountDownLatch latch, float[] progresses, int index, int total, String key, long current, long allSize, DownloadState state) {
        if (state == DownloadState.SUCCESS) {
            boolean unzipped = FileUtils.unzip(targetFile.getPath(), targetFile.getParent());
            if (!unzipped)
                successFlags[0] = false;

            FileUtils.deleteFile(targetFile);
            copyResourcesToTestDir();

            if (unzipped)
                prefs.edit().putBoolean(assetName, true).apply();

            // Counted down after the flag is set. apply updates memory at once, so
            // isPackDownloaded already reads true when the waiting thread resumes.
            latch.countDown();
        } else if (state == DownloadState.ING) {
            // Here total is the file count and allSize the byte size; e.g. two files at 0.5 and
            // 0.0 give (0.5 + 0.0) / 2 = 0.25.
            progresses[index] = (float) ((double) current / allSize);
            float count = 0f;
            for (float progress : progresses) {
                count += progress;
            }
            count = count / total;
            progressMap.put(packName, count);

            DeliveryListener deliveryListener = listeners.get(packName);
            if (deliveryListener != null) {
                deliveryListener.onProgress(count);
            }

            try {
                Thread.sleep(0L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (state == DownloadState.FAIL) {
                successFlags[0] = false;
                latch.countDown();
            }
        }
    }

    /**
     * Picks the v8 library list on arm64 devices, otherwise v7, and registers each name as
     * installed at testDir plus that name. It is called after every file's SUCCESS, even when
     * unzipping failed.
     */
    public static void copyResourcesToTestDir() {
        List<String> names = NativeLibRegistry.isArm64Device() ? NativeLibRegistry.v8Libraries : NativeLibRegistry.v7Libraries;
        for (String name : names) {
            String dest = testDir + File.separator + name;
            NativeLibRegistry.registerInstalled(name, dest);
        }
    }
}
