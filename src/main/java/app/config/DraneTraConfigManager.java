/*
 * Keeps one lazily loaded DraneTraConfig, choosing between the bundled asset copy and a downloaded
 * local copy by comparing version numbers. checkUpdate downloads a newer copy into the config
 * directory and records its version only after the download succeeds. The next loadConfig call
 * then prefers that local file. Both paths share the stored key "draneTraConfigVersion", which
 * ties the downloaded file to the version that selects it.
 */
package app.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.DraneTraConfig;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.util.download.DownloadState;

import app.download.DownloadHelper;
import app.prefs.DraneTraStore;
import app.core.AppHelper;

import java.io.File;

public class DraneTraConfigManager {
    public DraneTraConfig draneTraConfig;

    public static class Holder {
        /**
         * Holder is initialised on its first access, so the manager is created lazily, and the
         * JVM's class initialisation creates it only once.
         */
        public static final DraneTraConfigManager instance = new DraneTraConfigManager();

        public static DraneTraConfigManager getInstance() {
            return instance;
        }
    }

    public static DraneTraConfigManager getInstance() {
        return Holder.getInstance();
    }

    public DraneTraConfig getDraneTraConfig() {
        if (draneTraConfig == null) {
            loadConfig();
        }
        return draneTraConfig;
    }

    public void refresh() {
        // This loads the config only if none is held yet; an already loaded config is not reread
        // here.
        getDraneTraConfig();
        DraneTraStore.refreshDownloadStats();
    }

    /**
     * If the asset config is missing, draneTraConfig is left unchanged, so the getter can return
     * null. The local copy wins only if it parsed and its stored version is strictly newer than
     * the bundled one.
     */
    public final synchronized void loadConfig() {
        String localPath = ConfigManager.configDir + File.separator + "pro_pass_config.json";
        DraneTraConfig config = ConfigManager.loadAssetConfig("config/pro_pass_config.json", new TypeReference<DraneTraConfig>() {
        });
        DraneTraConfig localConfig = ConfigManager.loadLocalConfig(localPath, new TypeReference<DraneTraConfig>() {
        });
        if (config == null) {
            return;
        }
        VersionBean versionBean = ConfigManager.getVersion();
        // A missing version bean counts as asset version 0, so any positive stored local version
        // beats it.
        int assetVersion = versionBean != null ? versionBean.draneTraConfigVersion : 0;
        int localVersion = ConfigManager.getConfigInt("draneTraConfigVersion", 0);
        if (localConfig != null && localVersion > assetVersion) {
            draneTraConfig = localConfig;
        } else {
            draneTraConfig = config;
        }
    }

    public static void checkUpdate(VersionBean versionBean) {
        if (versionBean == null) {
            return;
        }
        int currVersion = ConfigManager.getConfigInt("draneTraConfigVersion", 0);
        int targetVersion = versionBean.draneTraConfigVersion;
        // For example, stored version 3 and remote version 4 starts a download, while equal
        // versions do nothing.
        if (targetVersion > currVersion) {
            File saveFile = new File(ConfigManager.configDir, "pro_pass_config.json");
            String url = AppHelper.getInstance().getUrl(true, "config_150/pro_pass_config.json");
            DownloadHelper.getInstance().download("DraneTraConfigManager", url, saveFile, (filename, progress, size, state) -> {
                if (state == DownloadState.SUCCESS) {
                    // The version is stored only on SUCCESS, so a failed download leaves the old
                    // version and is retried on the next check. The in-memory config is not
                    // reloaded here.
                    ConfigManager.putConfigInt("draneTraConfigVersion", targetVersion);
                }
            });
        }
    }
}
