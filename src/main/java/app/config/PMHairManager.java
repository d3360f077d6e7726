/*
 * Loads the bundled hair style list once and hands out copies. It resolves thumbnails from the
 * asset pack or a remote URL and downloads per-style images into hairImageDir. downloadHairImage
 * keys in-flight downloads by hair name: the first caller starts the download, and later callers
 * for the same name wait in pendingCallbacks. Download results reach the callbacks on the UI
 * thread through ThreadUtils.
 */
package app.config;

import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.download.DownloadHelper;
import app.util.ThreadUtils;
import app.core.AppHelper;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 美发资源
 */
public class PMHairManager {
    /**
     * Hair files live under filesDir, not under the config directory.
     */
    public static final File hairDir = new File(ConfigManager.filesDir, "hair");
    public static final File hairImageDir = new File(hairDir, "image");

    public List<PMHairBean> hairList;

    public interface Callback2 {
        void onSuccess();

        void onFail();
    }

    public static class Holder {
        public static final PMHairManager instance = new PMHairManager();

        public static PMHairManager getInstance() {
            return instance;
        }
    }

    public static PMHairManager getInstance() {
        return Holder.getInstance();
    }

    /**
     * Returns a local file path when the asset-pack thumbnail exists, and otherwise a remote URL
     * string.
     */
    public String getThumbnailUrl(PMHairBean hairBean) {
        File thumbnailFile = getThumbnailFile(hairBean);
        if (thumbnailFile != null && thumbnailFile.exists()) {
            return thumbnailFile.getPath();
        }
        String relPath = "hair/thumbnail/" + hairBean.getCoverNameByLanguage();
        return AppHelper.getInstance().getUrl(true, relPath);
    }

    public final File getThumbnailFile(PMHairBean hairBean) {
        // Returns null when the asset pack gives no path.
        String coverAssetsAbsolutePath = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "hair/thumbnail/");
        if (coverAssetsAbsolutePath == null) {
            return null;
        }
        return new File(coverAssetsAbsolutePath, hairBean.getCoverNameByLanguage());
    }

    /**
     * Loads the config on first use. Every call returns fresh copies made with instanceCopy, so
     * callers can change the beans without touching hairList.
     */
    public List<PMHairBean> getHairBeans() {
        if (hairList == null) {
            loadConfig();
        }
        List<PMHairBean> result = new ArrayList<>();
        for (PMHairBean p : hairList) {
            result.add(p.instanceCopy());
        }
        return result;
    }

    /**
     * 读取美发配置
     */
    public final void loadConfig() {
        // A null result becomes an empty list, so later loops and getHairBeans can iterate safely.
        hairList = ConfigManager.loadAssetConfig("config/pm_hair_config.json", new TypeReference<List<PMHairBean>>() {
        });
        if (hairList == null) {
            hairList = new ArrayList<>();
        }
        for (PMHairBean h : hairList) {
            if (h == null) {
                continue;
            }
            // Type 4 entries with a colour string are colour-only: the colour is parsed and the
            // entry is marked SUCCESS, so no image download is needed. An invalid string makes
            // Color.parseColor throw.
            if (h.type == 4) {
                if (!TextUtils.isEmpty(h.colorStr)) {
                    h.color = Color.parseColor(h.colorStr);
                    h.downloadState = DownloadState.SUCCESS;
                }
            }

        }
    }

    /**
     * pendingCallbacks holds callers that arrived while a download for the same name was running,
     * and downloadingFlags marks the names in flight. The download handlers below touch both maps
     * on the UI thread.
     */
    public final Map<String, List<Callback2>> pendingCallbacks = new HashMap<>();
    public final Map<String, Boolean> downloadingFlags = new HashMap<>();

    public void downloadHairImage(PMHairBean hair, Callback2 callback) {
        // A null hair or an empty name fails at once; the callback itself must not be null.
        if (hair == null || TextUtils.isEmpty(hair.name)) {
            callback.onFail();
            return;
        }
        // An image already on disk reports success at once, without touching either map.
        if (isImageCached(hair)) {
            callback.onSuccess();
            return;
        }

        String key = hair.name;
        // 检查是否已有下载在进行中
        Boolean isDownloading = downloadingFlags.get(key);
        // While a download is in flight, the callback is queued and called when that download
        // reports SUCCESS or FAIL.
        if (isDownloading != null && isDownloading) {
            List<Callback2> callbacks = pendingCallbacks.get(key);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
            }
            callbacks.add(callback);
            pendingCallbacks.put(key, callbacks);
            return;
        }

        // The flag is set before the download starts, so a second call for the same name arrives
        // to a running download and is queued.
        downloadingFlags.put(hair.name, true);

        File file = new File(getImageFile(hair));
        String url = getImageUrl(hair);
        DownloadHelper.getInstance().download("PFHairManager", url, file, new DownloadHelper.ProgressListener() {
            @Override
            public void onProgress(String url, long progress, long size, DownloadState downloadState) {
                // Only SUCCESS and FAIL are acted on; other states are ignored. Both handlers are
                // posted to the UI thread.
                if (downloadState == DownloadState.SUCCESS) {
                    ThreadUtils.runOnUiThread(() -> handleSuccess(hair, callback, key));
                } else if (downloadState == DownloadState.FAIL) {
                    ThreadUtils.runOnUiThread(() -> handleFail(hair, callback, key));
                }
            }

            private void handleSuccess(PMHairBean hair, Callback2 callback, String key) {
                hair.downloadState = DownloadState.SUCCESS;
                // The starting caller is notified first, then every queued caller, and then the
                // queue is emptied.
                callback.onSuccess();
                List<Callback2> callbacks = pendingCallbacks.get(key);
                if (callbacks != null) {
                    for (Callback2 cb : callbacks) {
                        cb.onSuccess();
                    }
                    callbacks.clear();
                }
            }

            // 处理失败
            private void handleFail(PMHairBean hair, Callback2 callback, String key) {
                hair.downloadState = DownloadState.FAIL;
                // Removing the flag lets a later call start a new download for this name.
                downloadingFlags.remove(key);
                callback.onFail();
                List<Callback2> callbacks = pendingCallbacks.get(key);
                if (callbacks != null) {
                    for (Callback2 cb : callbacks) {
                        cb.onFail();
                    }
                    callbacks.clear();
                }
            }
        });
    }

    public boolean isImageCached(PMHairBean hair) {
        return FileUtils.exists(getImageFile(hair));
    }

    public String getImageFile(PMHairBean hair) {
        // The path is built by plain string concatenation. isImageCached and the download target
        // both use this same string, so they always agree.
        return hairImageDir + hair.lutName;
    }

    public String getImageUrl(PMHairBean hair) {
        // The URL is built from lutName, while name serves only as the in-flight key.
        String relPath = "hair/image/" + hair.lutName;
        return AppHelper.getInstance().getUrl(true, relPath);
    }

}
