/*
 * Picks, parses and caches the banner list, and keeps the banner image folder and the downloaded
 * banner config in step with it. loadBanners reads the downloaded config only when its stored
 * version is newer than the version ConfigManager reports, otherwise the bundled asset, filters it
 * through parseBanners and replaces bannerCache. getBanners serves or reloads that cache,
 * reloadBanners also prunes images no banner names, and checkBannerVersion fetches a newer config.
 */
package app.config;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.BannerConfig;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.album.bean.MediaType;

import app.beauty.menu.FeatureGate;
import app.download.DownloadHelper;
import app.util.AssetUtil;
import app.util.ThreadUtils;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BannerCache {
    private final static File filesDir = App.appContext.getFilesDir();
    private final static File configDir = ConfigManager.configDir;
    /**
     * Null until the first load; every load replaces it with a non-null list, empty when the
     * config could not be read or parsed.
     */
    public static List<BannerConfig.BannerBean> bannerCache;

    /**
     * Runs on the caller's thread; loading first matters because pruning keeps only files named by
     * the fresh cache.
     */
    public static void reloadBanners() {
        loadBanners();
        deleteUnusedBannerFiles(bannerCache);
    }


    /**
     * A bundled asset counts before any downloaded copy is checked; an empty name is never
     * available.
     */
    public static boolean isBannerAvailable(String bannerName) {
        if (TextUtils.isEmpty(bannerName)) {
            return false;
        }
        if (AssetUtil.assetExists("banner", bannerName)) {
            return true;
        }
        String filePath = getBannerFilePath(bannerName);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * A file survives only if some banner image name maps to exactly its path. A null list deletes
     * nothing, while an empty list deletes every file in the folder.
     */
    private static void deleteUnusedBannerFiles(List<BannerConfig.BannerBean> configList) {
        if (configList == null) {
            return;
        }
        File fileParent = new File(filesDir, "banner");
        File[] files = fileParent.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            boolean isUse = false;
            for (BannerConfig.BannerBean config : configList) {
                for (String imageName : config.getImagesName()) {
                    String path = getBannerFilePath(imageName);
                    if (path.equals(file.getPath())) {
                        isUse = true;
                        break;
                    }
                }
                if (isUse) {
                    break;
                }
            }
            if (!isUse) {
                FileUtils.delete(file);
            }
        }
    }

    /**
     * Null input gives null. A config is kept only when 103 lies between minVersionCode and
     * maxVersionCode inclusive; a max of zero or less means no upper bound, so min 100 with max 0
     * passes and min 104 is skipped. Null items and items failing the FeatureGate checks are
     * dropped.
     */
    private static List<BannerConfig.BannerBean> parseBanners(List<BannerConfig> configs) {
        if (configs == null) {
            return null;
        }
        List<BannerConfig.BannerBean> anyList = new ArrayList<>();
        for (BannerConfig config : configs) {
            int minVersionCode = config.minVersionCode;
            int maxVersionCode = config.maxVersionCode <= 0 ? Integer.MAX_VALUE : config.maxVersionCode;
            if (103 < minVersionCode || 103 > maxVersionCode) {
                continue;
            }
            if (config.bannerBeans == null) {
                continue;
            }
            for (BannerConfig.BannerBean item : config.bannerBeans) {
                if (item == null) {
                    continue;
                }
                if (item.menuId == 72 && !FeatureGate.isEffectsSafe()) {
                    continue;
                }
                if (item.mediaType == MediaType.VIDEO && !FeatureGate.isVersionAboveThree()) {
                    continue;
                }
                anyList.add(item);
            }
        }
        return anyList;
    }

    /**
     * Gives an android_asset URL for bundled banners but a plain path for downloaded ones, so
     * callers must accept both forms.
     */
    public static String getBannerUrl(String bannerName) {
        if (AssetUtil.assetExists("banner", bannerName)) {
            return "file:///android_asset/" + "banner" + File.separator + bannerName;
        }
        File file = new File(filesDir, "banner" + File.separator + bannerName);
        return file.getPath();
    }

    private static String getBannerFilePath(String bannerName) {
        final File file = new File(filesDir, "banner" + File.separator + bannerName);
        return file.getPath();
    }

    /**
     * Example: reported bannerVersion 3, stored 5 and the file present, so the downloaded JSON is
     * read; stored 3 or an empty file falls back to the asset. Parse errors are only logged. The
     * caller gets a copy.
     */
    private static synchronized List<BannerConfig.BannerBean> loadBanners() {
        VersionBean versionBean = ConfigManager.getVersion();
        int assetCfgVer = versionBean != null ? versionBean.bannerVersion : 0;
        int localCfgVer = ConfigManager.getConfigInt("bannerVersion", 0);
        String json = null;
        List<BannerConfig.BannerBean> list = null;

        File file = new File(configDir, "banner_config_beta_440.json");
        if (file.exists() && localCfgVer > assetCfgVer) {
            json = FileUtils.readString(file.getPath());
        }
        if (TextUtils.isEmpty(json)) {
            json = AssetUtil.readAssetText("config/banner_config_beta_440.json");
        }
        try {
            if (!TextUtils.isEmpty(json)) {
                List<BannerConfig> configList = JsonUtils.readValue(json, new TypeReference<List<BannerConfig>>() {
                });
                list = parseBanners(configList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bannerCache = (list != null ? new ArrayList<>(list) : new ArrayList<>(0));
        return new ArrayList<>(bannerCache);
    }

    /**
     * When a load is needed the callback runs later on the background thread; otherwise at once on
     * the caller's thread with a copy.
     */
    public static synchronized void getBanners(boolean forceReload, final Consumer<List<BannerConfig.BannerBean>> callback) {
        if (bannerCache == null || forceReload) {
            ThreadUtils.runBackground(() -> {
                List<BannerConfig.BannerBean> banners = loadBanners();
                if (callback != null) {
                    callback.accept(banners);
                }
            });
        } else if (callback != null) {
            callback.accept(new ArrayList<>(bannerCache));
        }
    }

    /**
     * The new version is stored only on SUCCESS, so a failed download is tried again at the next
     * check.
     */
    public static void checkBannerVersion(VersionBean versionBean) {
        int localCfgVer = ConfigManager.getConfigInt("bannerVersion", 0);
        if (versionBean == null || localCfgVer >= versionBean.bannerVersion) {
            return;
        }
        int cfgVersion = versionBean.bannerVersion;
        File file = new File(configDir, "banner_config_beta_440.json");
        String urlNew = AppHelper.getInstance().getResourceUrl(true, "config_150/banner_config_beta_440.json");
        DownloadHelper.getInstance().download("", urlNew, file, (tag, current, total, downloadState) -> {
            if (downloadState == DownloadState.SUCCESS) {
                ConfigManager.putConfigInt("bannerVersion", cfgVersion);
            }
        });
    }
}
