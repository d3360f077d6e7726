/*
 * Loads app configuration from bundled assets, local files and a remote version manifest, and
 * caches parsed results in static fields. initConfig prepares the MMKV store and config directory,
 * reads the bundled version file, then requests the remote one; on success that manifest becomes
 * currentVersion and applyVersionUpdates hands it to each sub-config checker. Rating, A/B test and
 * reward-ad configs are downloaded into configDir only when the remote version number is higher
 * than the one recorded in MMKV. Their getters parse those files and keep the result in static
 * fields.
 */
package app.config;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.compare.module.BeforeAfterModule;
import com.weltetec.xt.bean.ABTestInfo;
import com.weltetec.xt.bean.RatingInfo;
import com.weltetec.xt.bean.RewardAdConfig;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;
import com.tencent.mmkv.MMKV;

import app.billing.ResourceUseManager;
import app.net.HttpHelper;
import app.util.AssetUtil;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.download.DownloadHelper;

import java.io.File;
import java.io.IOException;

public class ConfigManager {
    /**
     * Resolved when the class loads, so App.appContext must already be set before any member here
     * is touched.
     */
    public static final File filesDir = App.appContext.getFilesDir();
    public static final File configDir = new File(filesDir, "config");

    /**
     * Created lazily by initStore; holds the last applied version number for each downloadable
     * config.
     */
    public static MMKV configStore;
    /**
     * Parsed from the bundled asset by loadVersionConfig.
     */
    public static VersionBean version;
    /**
     * Set from the remote manifest; stays null until a fetch succeeds.
     */
    public static VersionBean currentVersion;
    public static RatingInfo ratingInfo;
    public static ABTestInfo abTestInfo;
    public static RewardAdConfig rewardAdConfig;


    /**
     * Returns the stored value so the call can be used inline.
     */
    public static VersionBean setCurrentVersion(VersionBean net) {
        currentVersion = net;
        return currentVersion;
    }

    public static void updateConfigs() {
        applyVersionUpdates();
    }

    /**
     * The store and directory are set up first because later steps read stored versions and write
     * into configDir. Remote results reach the other managers through the fetch's success
     * callback, not through this sequence.
     */
    public static void initConfig(){
        initStore();
        ensureConfigDir();
        loadVersionConfig();
        fetchNetVersionConfig();
        BannerCache.reloadBanners();
        DevicePerformance.initDevice();
        StickerConfigManager.init();
        FilterResources.initialize();
        CosmeticResources.initCache();
        ResourceUseManager.initUseRecords();
        BlurEffectManager.loadEffects();
        DraneTraConfigManager.getInstance().refresh();
        BeforeAfterModule.loadConfigList();
        // A forced read picks up a rating file saved by an earlier download.
        getRatingInfo(true);
        NoOpStubs.doNothing();
        TemplateManager.ensureCacheDir();

    }

    public static void ensureConfigDir() {
        if (!configDir.exists()) {
            // mkdirs also creates any missing parent directories.
            configDir.mkdirs();
        }
    }

    public static synchronized void initStore() {
        // Checked inside a synchronized method so concurrent first calls create only one store.
        if (configStore == null) {
            configStore = MMKV.mmkvWithID("config_version");
        }
    }

    public static void loadVersionConfig() {
        String configJson = AssetUtil.readAssetText("config/version_config.json");
        try {
            // Empty asset text skips parsing; that case and a parse error both leave version
            // unchanged, so it can stay null.
            if (!TextUtils.isEmpty(configJson)) {
                version = JsonUtils.parseJson(configJson, VersionBean.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void fetchNetVersionConfig() {
        String url = AppHelper.getInstance().getResourceUrl(true, "config_150/version_config.json");
        HttpHelper.get(url, VersionBean.class, new HttpHelper.ResponseCallback<VersionBean>() {
            @Override
            public void onFailure(ResponseBean error) {
                Log.e("ConfigManager", "readNetVersionConfig onFailure: " + error.toString());
            }

            @Override
            public void onSuccess(VersionBean result) {
                // Stored before updateConfigs because applyVersionUpdates reads the static field
                // rather than taking a parameter.
                setCurrentVersion(result);
                ConfigManager.updateConfigs();
            }
        });
    }

    /**
     * Requires currentVersion to be set: the download methods read its fields directly.
     */
    public static void applyVersionUpdates() {
        DraneTraConfigManager.checkUpdate(currentVersion);
        downloadRatingConfig(currentVersion);
        downloadAbTestConfig(currentVersion);
        downloadRewardAdConfig(currentVersion);
        BannerCache.checkBannerVersion(currentVersion);
        CosmeticResources.updateConfigs(currentVersion);
        TemplateManager.checkConfigVersion(currentVersion);
        
    }

    /**
     * Any failure, including a missing asset or bad JSON, is logged and turned into null.
     */
    public static <T> T loadAssetConfig(String assetPath, TypeReference<T> typeReference) {
        try {
            String json = AssetUtil.readAssetText(assetPath);
            return JsonUtils.parseJsonType(json, typeReference);
        } catch (Exception e) {
            Log.e("ConfigManager", "loadAssetConfig: ", e);
            return null;
        }
    }

    public static <T> T loadLocalConfig(String filePath, TypeReference<T> typeReference) {
        try {
            String content = FileUtils.readText(filePath);
            // Empty file content returns null without attempting a parse.
            if (!TextUtils.isEmpty(content)) {
                return JsonUtils.parseJsonType(content, typeReference);
            }
        } catch (Exception e) {
            Log.e("ConfigManager", "loadLocalConfig: ", e);
        }
        return null;
    }

    // Downloads the config only when the server version is newer than the stored one.
    public static void downloadRatingConfig(VersionBean versionBean) {
        if (versionBean.ratingConfigVersion > getConfigInt("rating_version", 0)) {
            String url = AppHelper.getInstance().getResourceUrl(true, "config_150/rating_info.json");
            File target = new File(configDir, "rating_info.json");
            DownloadHelper.getInstance().download("", url, target, (local, progress, total, state) -> {
                if (state == DownloadState.SUCCESS) {
                    // The cache is re-read from the new file before the version is recorded.
                    getRatingInfo(true);
                    putConfigInt("rating_version", versionBean.ratingConfigVersion);
                }
            });
        }
    }

    /**
     * Same version-gated download as the rating config, keyed by "ab_test_version".
     */
    public static void downloadAbTestConfig(VersionBean versionBean) {
        if (versionBean.abTestConfigVersion > getConfigInt("ab_test_version", 0)) {
            String url = AppHelper.getInstance().getResourceUrl(true, "config_150/ab_test_info.json");
            File target = new File(configDir, "ab_test_info.json");
            DownloadHelper.getInstance().download("", url, target, (local, progress, total, state) -> {
                if (state == DownloadState.SUCCESS) {
                    getAbTestInfo(true);
                    putConfigInt("ab_test_version", versionBean.abTestConfigVersion);
                }
            });
        }
    }

    /**
     * Same version-gated download as the rating config, keyed by "reward_ad_version".
     */
    public static void downloadRewardAdConfig(VersionBean versionBean) {
        if (versionBean.rewardAdConfigVersion > getConfigInt("reward_ad_version", 0)) {
            String url = AppHelper.getInstance().getResourceUrl(true, "config_150/reward_ad_config.json");
            File target = new File(configDir, "reward_ad_config.json");
            DownloadHelper.getInstance().download("", url, target, (local, progress, total, state) -> {
                if (state == DownloadState.SUCCESS) {
                    getRewardAdConfig(true);
                    putConfigInt("reward_ad_version", versionBean.rewardAdConfigVersion);
                }
            });
        }
    }

    public static void putConfigInt(String key, int value) {
        // Lazy initialization lets this work even if initConfig has not run yet.
        if (configStore == null) {
            initStore();
        }
        configStore.putInt(key, value);
    }

    public static int getConfigInt(String key, int defaultValue) {
        // Lazy initialization lets this work even if initConfig has not run yet.
        if (configStore == null) {
            initStore();
        }
        return configStore.getInt(key, defaultValue);
    }

    public static VersionBean getVersion() {
        return version;
    }

    /**
     * Re-reads the downloaded file when nothing is cached or isForce is true. A missing, empty or
     * unparseable file keeps the previous cached value, so the result is null until a read
     * succeeds.
     */
    public static synchronized RatingInfo getRatingInfo(boolean isForce) {
        if (ratingInfo == null || isForce) {
            String config = "";
            File target = new File(configDir, "rating_info.json");
            if (target.exists()) {
                config = FileUtils.readText(target.getPath());
            }
            if (!TextUtils.isEmpty(config)) {
                try {
                    ratingInfo = JsonUtils.parseJson(config, RatingInfo.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ratingInfo;
    }

    /**
     * Same caching and fallback rules as getRatingInfo, using ab_test_info.json.
     */
    public static synchronized ABTestInfo getAbTestInfo(boolean isForce) {
        if (abTestInfo == null || isForce) {
            String config = "";
            File target = new File(configDir, "ab_test_info.json");
            if (target.exists()) {
                config = FileUtils.readText(target.getPath());
            }
            if (!TextUtils.isEmpty(config)) {
                try {
                    abTestInfo = JsonUtils.parseJson(config, ABTestInfo.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return abTestInfo;
    }

    /**
     * Same caching and fallback rules as getRatingInfo, using reward_ad_config.json.
     */
    public static synchronized RewardAdConfig getRewardAdConfig(boolean isForce) {
        if (rewardAdConfig == null || isForce) {
            String config = "";
            File target = new File(configDir, "reward_ad_config.json");
            if (target.exists()) {
                config = FileUtils.readText(target.getPath());
            }
            if (!TextUtils.isEmpty(config)) {
                try {
                    rewardAdConfig = JsonUtils.parseJson(config, RewardAdConfig.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rewardAdConfig;
    }
}
