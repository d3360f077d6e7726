/*
 * Serves per-vendor CPU tables (lists of CpuBean) through lazily filled fields, each loaded on
 * first use by loadCpuList. loadCpuList compares the version in the bundled asset config.json with
 * the copy in the config directory. It reads the table file from the newer source and stores that
 * source's Config in the shared `config` field. When remote config is enabled, it then fetches
 * config.json from the server in the background. If the server version beats `config`,
 * updateConfigFile replaces config.json on disk and starts a download of the table file, which a
 * later loadCpuList call can pick up.
 */
package app.config2;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.deviceinfo.config.Config;
import com.prilaren.deviceinfo.cpu.CpuBean;
import com.prilaren.utils.EncryptShaderUtil;

import app.startup.device.AppConfig;
import app.lib.device.callback.ConfigCallback;
import app.network.HttpHelper;
import app.util.JsonUtils;
import app.util2.StorageDirs;
import app.download2.DownloadHelper;
import app.core.AppHelper;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConfigManager {
    /**
     * Each list is null until its getter first runs. loadCpuList never returns null, so even an
     * empty table is cached and is not reloaded by later getter calls.
     */
    public List<CpuBean> qualcommCpus;
    public List<CpuBean> hisiliconCpus;
    public List<CpuBean> rockchipCpus;
    public List<CpuBean> mediatekCpus;
    public List<CpuBean> allwinnerCpus;
    public List<CpuBean> spreadtrumCpus;
    public List<CpuBean> amlogicCpus;
    public List<CpuBean> samsungCpus;
    public List<CpuBean> marvellCpus;
    public List<CpuBean> broadcomCpus;
    public List<CpuBean> tiCpus;

    /**
     * Config picked by the latest loadCpuList call, either the asset or the local copy. It is set
     * before the server request is made, and updateConfigFile compares the server version against
     * it.
     */
    public Config config;

    /**
     * Holder idiom: the instance is built when this nested class is first initialized, which the
     * outer getInstance triggers.
     */
    public static class InstanceHolder {
        public static final ConfigManager instance = new ConfigManager();

        public static ConfigManager getInstance() {
            return instance;
        }
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Loads the file on the first call and returns the cached list afterwards. Every vendor getter
     * below follows this pattern with its own file name.
     */
    public List<CpuBean> getQualcommCpus() {
        if (qualcommCpus == null) {
            qualcommCpus = loadCpuList("qualcomm.json");
        }
        return qualcommCpus;
    }

    public List<CpuBean> getHisiliconCpus() {
        if (hisiliconCpus == null) {
            hisiliconCpus = loadCpuList("hisilicon.json");
        }
        return hisiliconCpus;
    }

    public List<CpuBean> getMediatekCpus() {
        if (mediatekCpus == null) {
            mediatekCpus = loadCpuList("mediatek.json");
        }
        return mediatekCpus;
    }

    public List<CpuBean> getSpreadtrumCpus() {
        if (spreadtrumCpus == null) {
            spreadtrumCpus = loadCpuList("spreadtrum.json");
        }
        return spreadtrumCpus;
    }

    public List<CpuBean> getAmlogicCpus() {
        if (amlogicCpus == null) {
            amlogicCpus = loadCpuList("amlogic.json");
        }
        return amlogicCpus;
    }

    public List<CpuBean> getSamsungCpus() {
        if (samsungCpus == null) {
            samsungCpus = loadCpuList("samsung.json");
        }
        return samsungCpus;
    }

    public List<CpuBean> getAllwinnerCpus() {
        if (allwinnerCpus == null) {
            allwinnerCpus = loadCpuList("allwinner.json");
        }
        return allwinnerCpus;
    }

    public List<CpuBean> getRockchipCpus() {
        if (rockchipCpus == null) {
            rockchipCpus = loadCpuList("rockchip.json");
        }
        return rockchipCpus;
    }

    public List<CpuBean> getMarvellCpus() {
        if (marvellCpus == null) {
            marvellCpus = loadCpuList("marvell.json");
        }
        return marvellCpus;
    }

    public List<CpuBean> getBroadcomCpus() {
        if (broadcomCpus == null) {
            broadcomCpus = loadCpuList("broadcom.json");
        }
        return broadcomCpus;
    }

    public List<CpuBean> getTiCpus() {
        if (tiCpus == null) {
            tiCpus = loadCpuList("ti.json");
        }
        return tiCpus;
    }

    /**
     * Plain concatenation. The config directory ends with '/', so "ti.json" becomes
     * ".../AppInnerFiles/.works/config/ti.json". Calling this also creates the directory if it is
     * missing.
     */
    public final String resolvePath(String fileName) {
        StorageDirs sd = StorageDirs.getInstance();
        return sd.getConfigDir() + fileName;
    }

    /**
     * Takes AppHelper's URL with debug fixed to true, then replaces each "null" substring, the
     * device id and the serial with "a_deviceinfo". Any exception yields "" rather than null.
     */
    public final String buildServerUrl(String fileName) {
        String url = null;
        try {
            AppHelper appHelper = AppHelper.getInstance();
            boolean debug = true;
            url = appHelper.buildUrl(debug, fileName);
            url = url.replace("null", "a_deviceinfo");

            final String deviceId = appHelper.getDeviceId();
            // Guarded because String.replace with an empty target would insert the replacement
            // between every character.
            if (!TextUtils.isEmpty(deviceId)) {
                url = url.replace(deviceId, "a_deviceinfo");
            }

            final String sn = appHelper.getDeviceSerial();
            if (!TextUtils.isEmpty(sn)) {
                url = url.replace(sn, "a_deviceinfo");
            }

            if (!url.contains("?v=")) {
                // Milliseconds divided by 1,000,000 change once every 1000 seconds, so the query
                // stays stable for about 16.7 minutes; for example, 5,432,100,000 ms gives
                // "?v=5432".
                url = url + "?v=" + System.currentTimeMillis() / 1000_000;
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = "";
        }
        return url;
    }

    // 加载本地/Asset/远程配置表
    // 本地版本高于asset版本则优先读取本地配置表，否则读取asset版本；开启远程配置时从服务器
    // 请求配置，获取成功且版本更高时更新本地数据
    public final synchronized List<CpuBean> loadCpuList(String fileName) {
        List<CpuBean> cpu = new ArrayList<>();
        final String configFile = "config.json";
        final String fullPath = resolvePath(configFile);

        // Both copies of config.json are read on every call. If the asset copy cannot be read or
        // parsed, the method returns an empty list without setting `config` or contacting the
        // server.
        Config assetConfig = loadAssetConfig(configFile, new TypeReference<Config>() {
        });
        Config localConfig = loadLocalConfig(fullPath, new TypeReference<Config>() {
        });
        if (assetConfig == null) {
            return cpu;
        }

        final String cpuPath = resolvePath(fileName);
        // The local copy wins only when it is strictly newer. Local 5 against asset 4 reads the
        // table from the config directory; local 4 against asset 4 reads the asset table.
        if (localConfig != null && localConfig.getVersion() > assetConfig.getVersion()) {
            config = localConfig;
            cpu = loadLocalConfig(cpuPath, new TypeReference<List<CpuBean>>() {
            });
            if (cpu == null) {
                // No local table file: use the asset pair, so a newer server config downloads it.
                config = assetConfig;
                cpu = loadAssetConfig(fileName, new TypeReference<List<CpuBean>>() {
                });
            }
        } else {
            config = assetConfig;
            cpu = loadAssetConfig(fileName, new TypeReference<List<CpuBean>>() {
            });
        }
        // A missing or unparsable table in the chosen source still yields an empty, non-null list.
        if (cpu == null) {
            cpu = new ArrayList<>();
        }

        // The request is asynchronous: this call returns the current table, and a newly downloaded
        // table is read only by a later loadCpuList call.
        if (AppConfig.remoteConfigEnabled) {
            loadServerConfig(buildServerUrl(configFile), new TypeReference<Config>() {
            }, serverConfig -> updateConfigFile(fileName, cpuPath, serverConfig));
        }

        return cpu;
    }

    /**
     * Runs inside the HTTP result callback, on an OkHttp thread or, after a setup error, on the
     * caller's thread. Nothing happens unless the server version is strictly greater than the
     * version in `config`.
     */
    private void updateConfigFile(String fileName, String cpuPath, Config serverConfig) {
        if (serverConfig == null) {
            return;
        }
        if (serverConfig.getVersion() > config.getVersion()) {
            final String configFile = "config.json";
            final String configPath = resolvePath(configFile);
            File targetFile = new File(configPath);

            // The JSON is written to config.json + "temp" and then renamed over config.json, so
            // the file is replaced by a complete copy instead of being rewritten in place. A
            // leftover temp file from an earlier attempt is deleted first.
            final String temp = resolvePath(configFile) + "temp";
            File tempFile = new File(temp);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            String json = JsonUtils.toJson(serverConfig);
            boolean writeOk = FileUtils.writeText(json, temp);
            if (writeOk) {
                boolean renameOk = tempFile.renameTo(targetFile);
                if (renameOk) {
                    // 更新并下载主配置完成，下载allwinner等基础配置表
                    String serverUrl = buildServerUrl(fileName);
                    // The table download starts only after config.json has been replaced. If the
                    // write or the rename fails, the table is left as it is.
                    DownloadHelper.getInstance().download("ConfigManager", serverUrl, cpuPath, null);
                }
            }
        }
    }

    /**
     * Reads the asset through EncryptShaderUtil and parses it. Any failure, including a parse
     * error, is logged and gives null.
     */
    public <T> T loadAssetConfig(String fileName, TypeReference<T> tr) {
        T configT = null;
        try {
            String json = EncryptShaderUtil.instance.getShaderStringFromAsset(fileName);
            configT = JsonUtils.fromJson(json, tr);
        } catch (Exception e) {
            Log.e("ConfigManager", "loadAssetConfig: ", e);
        }
        return configT;
    }

    /**
     * Same as loadAssetConfig but reads from a full file path. Null bytes or empty text give null
     * without logging.
     */
    public <T> T loadLocalConfig(String filePath, TypeReference<T> tr) {
        T configT = null;
        try {
            byte[] json = EncryptShaderUtil.instance.getBinFromFullPath(filePath);
            if (json != null) {
                // Decoded with the platform default charset.
                String text = new String(json);
                if (!TextUtils.isEmpty(text)) {
                    configT = JsonUtils.fromJson(text, tr);
                }
            }
        } catch (Exception e) {
            Log.e("ConfigManager", "loadLocalConfig: ", e);
        }
        return configT;
    }

    /**
     * Fetches the URL as a string and parses it into T. The callback receives null on an empty
     * body, a parse failure, or any failure that HttpHelper reports. A null callback means no
     * request is made.
     */
    public <T> void loadServerConfig(String url, TypeReference<T> tr, ConfigCallback<T> callback) {
        if (callback == null) {
            return;
        }

        HttpHelper.getString(url, data -> {
            if (TextUtils.isEmpty(data)) {
                callback.onResult(null);
            } else {
                T result;
                try {
                    result = JsonUtils.fromJson(data, tr);
                    callback.onResult(result);
                } catch (IOException e) {
                    Log.e("ConfigManager", "loadServerConfig: ", e);
                    callback.onResult(null);
                }
            }
        });
    }
}
