// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. Packs come from the app's local replacement server instead: a fetch downloads
// <app.server.url>asset_packs/<pack>.zip and unpacks it into files/assetpacks/<pack>/assets.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetPackManager {
    /** AssetPackErrorCode.NETWORK_ERROR: the pack could not be downloaded. */
    public static final int NETWORK_ERROR = -6;
    /** The setting that points at the server (the app's own server setting). */
    public static final String SERVER_URL_PROPERTY = "app.server.url";
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> canceled = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File packsDir;

    public AssetPackManager(Context context) {
        packsDir = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Installed packs are COMPLETED with their unpacked size, the others NOT_INSTALLED. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : packNames) {
            map.put(name, installedState(name));
        }
        return Task.forResult(new AssetPackStates(map));
    }

    /**
     * Downloads and unpacks each pack in turn on a worker thread. Listeners hear PENDING,
     * DOWNLOADING (with the bytes so far), then COMPLETED, FAILED or CANCELED on the main thread;
     * the task completes with the final states.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        for (String name : packNames) {
            canceled.remove(name);
            post(new AssetPackState(name, AssetPackStatus.PENDING, 0, 0, 0));
        }
        executor.execute(() -> {
            Map<String, AssetPackState> result = new HashMap<>();
            for (String name : packNames) {
                AssetPackState state = getPackLocation(name) != null ? installedState(name) : download(name);
                result.put(name, state);
                post(state);
            }
            mainHandler.post(() -> task.setResult(new AssetPackStates(result)));
        });
        return task;
    }

    private AssetPackState download(String name) {
        File packDir = new File(packsDir, name);
        File zip = new File(packsDir, name + ".zip");
        try {
            packsDir.mkdirs();
            String server = System.getProperty(SERVER_URL_PROPERTY, "http://localhost:8080/");
            HttpURLConnection connection = (HttpURLConnection) new URL((server.endsWith("/") ? server : server + "/") + "asset_packs/" + name + ".zip").openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return new AssetPackState(name, AssetPackStatus.FAILED, NETWORK_ERROR, 0, 0);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (canceled.remove(name)) {
                        zip.delete();
                        return new AssetPackState(name, AssetPackStatus.CANCELED, 0, done, total);
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    post(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, done, total));
                }
            }
            unzip(zip, new File(packDir, "assets"));
            zip.delete();
            return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, done, done);
        } catch (IOException e) {
            zip.delete();
            delete(packDir);
            return new AssetPackState(name, AssetPackStatus.FAILED, NETWORK_ERROR, 0, 0);
        }
    }

    private static void unzip(File zip, File target) throws IOException {
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the pack: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /** A running download of these packs stops and reports CANCELED. */
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : packNames) {
            canceled.add(name);
            map.put(name, new AssetPackState(name, AssetPackStatus.CANCELED, 0, 0, 0));
        }
        return new AssetPackStates(map);
    }

    /** Null: the pack is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File assets = new File(new File(packsDir, packName), "assets");
        return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
    }

    public Task<Void> removePack(String packName) {
        delete(new File(packsDir, packName));
        return Task.forResult(null);
    }

    /** No dialog can show; the answer is RESULT_CANCELED (0). */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.forResult(0);
    }

    private AssetPackState installedState(String name) {
        if (getPackLocation(name) == null) {
            return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0, 0);
        }
        long size = size(new File(packsDir, name));
        return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size);
    }

    private void post(AssetPackState state) {
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
