/*
 * Builds the makeup group lists for image editing and for the camera, and manages the config files
 * and material packages behind them. Each build parses the full group config, keyed by bean id,
 * then rebuilds groups in the order and nesting given by a lighter layout config. Config files are
 * read from the download directory only when the version number stored under a config key is
 * newer, and otherwise from bundled assets. Downloads store their new version number only on
 * success. Covers and material folders are looked up first in the delivery manager's asset pack,
 * then in local storage, then by download URL.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.LocalizedCover;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.bean.cosmetic.MakeupGroup;
import com.weltetec.xt.bean.cosmetic.SimpleCosmeticGroup;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.prefs.PrefsStore;
import app.util.AssetUtil;
import app.util.CollectionUtils;
import app.util.FileSizeUtils;
import app.util.LanguageUtils;
import app.download.DownloadHelper;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 美妆资源配置管理
 * 读取配置表，管理资源下载、删除、本地化等
 */
public class CosmeticResources {

    /**
     * Holds the downloaded config JSON files, and getCoverFile also looks up cover images here;
     * migrateCacheFiles deletes this whole tree.
     */
    public static final File COSMETIC_CONFIG_DIR = new File(ConfigManager.configDir, "cosmetic");
    /**
     * Root for downloaded resources: getCacheSize measures this tree, and migrateCacheFiles
     * deletes it.
     */
    public static final File COSMETIC_RES_DIR = new File(ConfigManager.filesDir, "cosmetic");
    public static final File COVERS_DIR = new File(COSMETIC_RES_DIR, "covers");
    public static final File MATERIALS_DIR = new File(COSMETIC_RES_DIR, "materials");
    /**
     * The filter predicate in parseGroups is true only for non-null groups whose id is in this
     * set, so these ids decide which parsed groups that filter selects.
     */
    public static final Set<Integer> FILTERED_GROUP_IDS = new HashSet<>(Arrays.asList(
            3600, 3601, 3602, 3603, 3604, 3605, 3606, 3607, 3608, 3609, 3610, 3612, 3614, 3616
    ));

    /**
     * 加载图片编辑美妆group列表
     */
    public static List<CosmeticGroup> loadImageCosmeticGroups() {
        // The full groups serve only as a lookup source for bean data; the layout list decides
        // which groups exist and in what order. If either list is empty, the result is an empty
        // list.
        List<CosmeticGroup> imageGroups = loadImageGroups();
        List<CosmeticGroup> cosmeticGroups = new ArrayList<>();
        if (imageGroups == null || imageGroups.size() == 0) {
            return cosmeticGroups;
        }

        List<SimpleCosmeticGroup> simpleGroups = loadImageSimpleGroups();
        if (simpleGroups == null || simpleGroups.size() == 0) {
            return cosmeticGroups;
        }

        // A later bean with the same non-zero id replaces the earlier one in this map. Id 0 marks
        // the "none" entry: only the first one found is kept, as a copy used as a template.
        Map<Integer, MakeupBean> beanId2MakeupBean = new HashMap<>();
        MakeupBean noneMakeupBean = null;
        for (CosmeticGroup group : imageGroups) {
            if (group == null || group.makeupBeans == null) {
                continue;
            }
            for (MakeupBean makeupBean : group.makeupBeans) {
                if (makeupBean == null) {
                    continue;
                }
                if (makeupBean.id == 0) {
                    if (noneMakeupBean == null) {
                        noneMakeupBean = makeupBean.instanceCopy();
                    }
                } else {
                    beanId2MakeupBean.put(makeupBean.id, makeupBean);
                }
            }
        }
        for (SimpleCosmeticGroup simpleGroup : simpleGroups) {
            if (simpleGroup == null) {
                continue;
            }
            // Beans placed into the new groups are the same objects held in the map, not copies. A
            // bean listed in several layout groups is therefore shared, and it keeps the groupId
            // and groupName that parseGroups stamped from the full config.
            CosmeticGroup cosmeticGroup = new CosmeticGroup();
            cosmeticGroup.id = simpleGroup.id;
            cosmeticGroup.name = simpleGroup.name;
            cosmeticGroup.pro = simpleGroup.pro;
            cosmeticGroup.color = simpleGroup.color;
            cosmeticGroup.makeupBeans = new ArrayList<>();
            // Each group gets its own copy of the "none" bean, tagged with this group's id and
            // name, and always at index 0 ahead of the real beans.
            if (noneMakeupBean != null) {
                MakeupBean none = noneMakeupBean.instanceCopy();
                none.groupId = cosmeticGroup.id;
                none.groupName = cosmeticGroup.name;
                cosmeticGroup.makeupBeans.add(none);
            }
            // When a layout group has sub-groups, its makeupBeanIds are ignored. Sub-groups with a
            // null bean list are skipped rather than added empty, and sub-groups get only a name,
            // not an id.
            if (simpleGroup.makeupGroups != null) {
                cosmeticGroup.subGroups = new ArrayList<>();
                for (MakeupGroup subGroup : simpleGroup.makeupGroups) {
                    if (subGroup == null || subGroup.simpleMakeupBeans == null) {
                        continue;
                    }
                    CosmeticGroup cosmeticSubGroup = new CosmeticGroup();
                    cosmeticSubGroup.name = subGroup.name;
                    cosmeticSubGroup.makeupBeans = new ArrayList<>();
                    for (MakeupBean simpleMakeupBean : subGroup.simpleMakeupBeans) {
                        // Ids with no bean in the full config are dropped silently, so a sub-group
                        // can end up empty.
                        MakeupBean makeupBean = beanId2MakeupBean.get(simpleMakeupBean.id);
                        if (makeupBean != null) {
                            // These writes change the shared bean object. If two layout entries
                            // list bean 7 with different intensities, the one processed last
                            // decides both values.
                            makeupBean.beautifyIntensity = simpleMakeupBean.beautifyIntensity; // overwrite config's intensity
                            makeupBean.retouchIntensity = simpleMakeupBean.retouchIntensity; // overwrite config's intensity
                            cosmeticSubGroup.makeupBeans.add(makeupBean);
                            // The bean goes into both the sub-group and the parent's flat list, so
                            // the parent list holds every bean across its sub-groups, after the
                            // "none" entry.
                            cosmeticGroup.makeupBeans.add(makeupBean);
                        }
                    }
                    cosmeticGroup.subGroups.add(cosmeticSubGroup);
                }
            } else if (simpleGroup.makeupBeanIds != null) {
                for (Integer beanId : simpleGroup.makeupBeanIds) {
                    MakeupBean makeupBean = beanId2MakeupBean.get(beanId.intValue());
                    if (makeupBean != null) {
                        cosmeticGroup.makeupBeans.add(makeupBean);
                    }
                }
            }
            cosmeticGroups.add(cosmeticGroup);
        }

        return cosmeticGroups;
    }

    /**
     * 加载相机美妆group列表
     */
    public static List<CosmeticGroup> loadCameraCosmeticGroups() {
        // Works like loadImageCosmeticGroups, but the layout comes only from the camera asset, and
        // sub-groups are flattened into the group's bean list without building subGroups.
        // loadImageGroups parses new objects on every call, so intensity writes from an image
        // build do not carry over into this list.
        List<CosmeticGroup> imageGroups = loadImageGroups();
        List<CosmeticGroup> cosmetics = new ArrayList<>();
        if (imageGroups == null || imageGroups.size() == 0) {
            return cosmetics;
        }

        List<SimpleCosmeticGroup> simpleGroups = loadCameraSimpleGroups();
        if (simpleGroups == null || simpleGroups.size() == 0) {
            return cosmetics;
        }

        Map<Integer, MakeupBean> beanId2MakeupBean = new HashMap<>();
        MakeupBean noneMakeupBean = null;
        for (CosmeticGroup group : imageGroups) {
            if (group == null || group.makeupBeans == null) {
                continue;
            }
            for (MakeupBean makeupBean : group.makeupBeans) {
                if (makeupBean == null) {
                    continue;
                }
                if (makeupBean.id == 0) {
                    if (noneMakeupBean == null) {
                        noneMakeupBean = makeupBean.instanceCopy();
                    }
                } else {
                    beanId2MakeupBean.put(makeupBean.id, makeupBean);
                }
            }
        }
        for (SimpleCosmeticGroup simpleGroup : simpleGroups) {
            if (simpleGroup == null) {
                continue;
            }
            CosmeticGroup cosmeticGroup = new CosmeticGroup();
            cosmeticGroup.id = simpleGroup.id;
            cosmeticGroup.name = simpleGroup.name;
            cosmeticGroup.pro = simpleGroup.pro;
            cosmeticGroup.color = simpleGroup.color;
            cosmeticGroup.makeupBeans = new ArrayList<>();
            if (noneMakeupBean != null) {
                MakeupBean none = noneMakeupBean.instanceCopy();
                none.groupId = cosmeticGroup.id;
                none.groupName = cosmeticGroup.name;
                cosmeticGroup.makeupBeans.add(none);
            }
            if (simpleGroup.makeupGroups != null) {
                for (MakeupGroup subGroup : simpleGroup.makeupGroups) {
                    if (subGroup == null || subGroup.simpleMakeupBeans == null) {
                        continue;
                    }
                    for (MakeupBean simpleMakeupBean : subGroup.simpleMakeupBeans) {
                        MakeupBean makeupBean = beanId2MakeupBean.get(simpleMakeupBean.id);
                        if (makeupBean != null) {
                            makeupBean.beautifyIntensity = simpleMakeupBean.beautifyIntensity; // overwrite config's intensity
                            makeupBean.retouchIntensity = simpleMakeupBean.retouchIntensity; // overwrite config's intensity
                            cosmeticGroup.makeupBeans.add(makeupBean);
                        }
                    }
                }
            } else if (simpleGroup.makeupBeanIds != null) {
                for (Integer beanId : simpleGroup.makeupBeanIds) {
                    MakeupBean makeupBean = beanId2MakeupBean.get(beanId.intValue());
                    if (makeupBean != null) {
                        cosmeticGroup.makeupBeans.add(makeupBean);
                    }
                }
            }
            cosmetics.add(cosmeticGroup);
        }
        return cosmetics;
    }

    /**
     * 图片编辑美妆，group类型统一
     */
    public static List<CosmeticGroup> loadImageGroups() {
        // The downloaded file wins only when its stored number is strictly greater than the one in
        // ConfigManager.getVersion(). For example, with 3 in that VersionBean, a stored 4 reads
        // the file and a stored 3 reads the asset; a missing VersionBean counts as 0.
        VersionBean version = ConfigManager.getVersion();
        int defaultConfigVersion = version != null ? version.imageCosmeticConfigVersion : 0;
        int localConfigVersion = ConfigManager.getConfigInt("imageCosmeticConfigVersion", 0);

        File localConfigFile = new File(COSMETIC_CONFIG_DIR, "image_cosmetic_config.json");
        String jsonStr = null;
        if (localConfigVersion > defaultConfigVersion && localConfigFile.exists()) {
            jsonStr = FileUtils.readFile(localConfigFile.getPath());
        }
        // An empty or unreadable downloaded file also falls back to the bundled asset, so
        // parseGroups always gets asset text in that case.
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = AssetUtil.readAssetText("config/cosmetic/image_cosmetic_config.json");
        }
        return parseGroups(jsonStr);
    }

    /**
     * mkdirs also creates missing parents, so the second call alone would create the root as well;
     * MATERIALS_DIR is not created here.
     */
    public static void ensureCacheDirs() {
        if (!COSMETIC_RES_DIR.exists()) {
            COSMETIC_RES_DIR.mkdirs();
        }
        if (!COVERS_DIR.exists()) {
            COVERS_DIR.mkdirs();
        }
    }

    /**
     * Runs once per cache format: a stored value below 3, such as 0 on a fresh install, wipes both
     * trees and then records 3. Raising currentVersion forces another wipe. The number is written
     * after the deletes, so an interrupted run repeats on the next call.
     */
    public static void migrateCacheFiles() {
        int currentVersion = 3;
        int version = PrefsStore.getInt("Cosmetic.FILE_VERSION", 0);
        if (version < currentVersion) {
            FileUtils.delete(COSMETIC_CONFIG_DIR);
            FileUtils.delete(COSMETIC_RES_DIR);
            PrefsStore.putInt("Cosmetic.FILE_VERSION", currentVersion);
        }
    }

    /**
     * Migration has to run first; in the other order, the directories just created could be
     * deleted again at once.
     */
    public static void initCache() {
        migrateCacheFiles();
        ensureCacheDirs();
    }

    /**
     * Only the full config and the language-specific layout file are downloaded; the camera layout
     * always comes from assets. The key and file chosen here must match the ones
     * loadImageSimpleGroups reads, or a download would be recorded under a key the loader never
     * checks.
     */
    public static void updateConfigVersions(VersionBean version) {
        if (version == null) {
            return;
        }
        // 美妆配置
        downloadConfigIfNewer("imageCosmeticConfigVersion", "image_cosmetic_config.json",
                version.imageCosmeticConfigVersion,
                ConfigManager.getConfigInt("imageCosmeticConfigVersion", 0));
        // 美妆简单配置
        String simpleConfigName = getImageConfigFileName();
        // Language is checked here and in getImageConfigFileName separately; both branches of the
        // check must agree for the key to match the file.
        int localVersion;
        String configKey;
        int remoteVersion;
        if (LanguageUtils.isEastAsianLanguage()) {
            configKey = "imageCosmeticAsConfigVersion";
            remoteVersion = version.imageCosmeticAsConfigVersion;
            localVersion = ConfigManager.getConfigInt(configKey, 0);
        } else {
            configKey = "imageCosmeticDefaultConfigVersion";
            remoteVersion = version.imageCosmeticDefaultConfigVersion;
            localVersion = ConfigManager.getConfigInt(configKey, 0);
        }
        downloadConfigIfNewer(configKey, simpleConfigName, remoteVersion, localVersion);
    }

    /**
     * Just a null-checked entry point to updateConfigVersions.
     */
    public static void updateConfigs(VersionBean version) {
        if (version == null) {
            return;
        }
        updateConfigVersions(version);
    }

    /**
     * Skips when the local number is at least the remote one. For remote 5 and local 4, it
     * downloads into the config directory, and the success callback stores 5 under configKey.
     * Other end states leave 4, so the next update tries again.
     */
    public static void downloadConfigIfNewer(String configKey, String fileName,
                                             int remoteVersion, int localVersion) {
        if (localVersion >= remoteVersion) {
            return;
        }
        File file = new File(COSMETIC_CONFIG_DIR, fileName);
        String url = AppHelper.getInstance().getUrl(true, "config_150/cosmetic/" + fileName);
        DownloadHelper.getInstance().download("", url, file, (url1, progress, totalSize, state) -> {
            if (state == DownloadState.SUCCESS) {
                ConfigManager.putConfigInt(configKey, remoteVersion);
            }
        });
    }

    /**
     * Only the resource tree is measured; config JSON files and covers under COSMETIC_CONFIG_DIR
     * are not counted.
     */
    public static long getCacheSize() {
        return FileSizeUtils.getSize(COSMETIC_RES_DIR);
    }

    /**
     * Uses the same version rule as loadImageGroups, with the key and file picked by language. A
     * parse IOException is printed and an empty list returned, which makes loadImageCosmeticGroups
     * return nothing.
     */
    public static List<SimpleCosmeticGroup> loadImageSimpleGroups() {
        VersionBean version = ConfigManager.getVersion();
        String configKey;
        int defaultConfigVersion;
        int localConfigVersion;
        String assetName;
        if (LanguageUtils.isEastAsianLanguage()) {
            configKey = "imageCosmeticAsConfigVersion";
            defaultConfigVersion = version != null ? version.imageCosmeticAsConfigVersion : 0;
            assetName = "image_cosmetic_config_as.json";
        } else {
            configKey = "imageCosmeticDefaultConfigVersion";
            defaultConfigVersion = version != null ? version.imageCosmeticDefaultConfigVersion : 0;
            assetName = "image_cosmetic_config_default.json";
        }
        localConfigVersion = ConfigManager.getConfigInt(configKey, 0);
        File localConfigFile = new File(COSMETIC_CONFIG_DIR, assetName);
        String jsonStr = null;
        if (localConfigVersion > defaultConfigVersion && localConfigFile.exists()) {
            jsonStr = FileUtils.readFile(localConfigFile.getPath());
        }
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = AssetUtil.readAssetText("config/cosmetic/" + assetName);
        }
        List<SimpleCosmeticGroup> cosmeticGroups = new ArrayList<>();
        try {
            cosmeticGroups = JsonUtils.readValue(jsonStr, new TypeReference<List<SimpleCosmeticGroup>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cosmeticGroups;
    }

    /**
     * Must stay in step with the asset names in loadImageSimpleGroups, since downloads are saved
     * under this name and read back under those.
     */
    public static String getImageConfigFileName() {
        return LanguageUtils.isEastAsianLanguage() ? "image_cosmetic_config_as.json" : "image_cosmetic_config_default.json";
    }

    /**
     * The camera layout has no downloaded override or version check, and a parse failure yields an
     * empty list.
     */
    public static List<SimpleCosmeticGroup> loadCameraSimpleGroups() {
        String fileName = "camera_cosmetic_config.json";
        String jsonStr = AssetUtil.readAssetText("config/cosmetic/" + fileName);
        List<SimpleCosmeticGroup> cosmeticGroups = new ArrayList<>();
        try {
            cosmeticGroups = JsonUtils.readValue(jsonStr, new TypeReference<List<SimpleCosmeticGroup>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cosmeticGroups;
    }

    /**
     * For example, min 100 with max -1 passes, min 104 fails, and min 50 with max 200 fails, since
     * any upper limit at all excludes the bean.
     */
    public static boolean isVersionSupported(MakeupBean makeupBean) {
        if (makeupBean == null) {
            return false;
        }
        return makeupBean.minVersionCode <= 103 // 最低版本
                && makeupBean.maxVersionCode == -1; // 无最高版本限制
    }

    /**
     * Each bean is stamped with its group's id and name and takes the group color when its own
     * colorStr is empty. Beans failing isVersionSupported are dropped, except id 0, which is kept
     * whatever its version fields say. Empty input returns an empty list.
     */
    public static List<CosmeticGroup> parseGroups(String jsonStr) {
        List<CosmeticGroup> cosmeticGroups = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                cosmeticGroups.addAll(JsonUtils.readValue(jsonStr, new TypeReference<List<CosmeticGroup>>() {
                }));
                for (CosmeticGroup cosmeticGroup : cosmeticGroups) {
                    List<MakeupBean> beans = new ArrayList<>();
                    for (MakeupBean cosmetic : cosmeticGroup.makeupBeans) {
                        cosmetic.groupId = cosmeticGroup.id;
                        cosmetic.groupName = cosmeticGroup.name;
                        if (TextUtils.isEmpty(cosmetic.colorStr)) {
                            cosmetic.colorStr = cosmeticGroup.color;
                        }
                        if (cosmetic.id == 0 || isVersionSupported(cosmetic)) {
                            beans.add(cosmetic);
                        }
                    }
                    cosmeticGroup.makeupBeans = beans;
                }

                // This is the only return path that applies the FILTERED_GROUP_IDS predicate; if
                // an exception is caught, cosmeticGroups is returned as it stands.
                return CollectionUtils.filterWithIndex(cosmeticGroups, (group, integer) -> group != null && FILTERED_GROUP_IDS.contains(group.id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cosmeticGroups;
    }

    /**
     * Returns null when the pack path cannot be resolved. The region suffix goes on the folder and
     * the language-specific name on the file, and the returned File may not exist.
     */
    public static File getCoverAssetFile(LocalizedCover localizedCover) {
        String folderPath = GPDeliveryManager.INS.getAbsoluteAssetPath(
                GPDeliveryManager.INS.getResourcePackName(), "cosmetic2/covers");
        if (folderPath == null) {
            return null;
        }
        String coverPath = LanguageUtils.appendRegionSuffix(folderPath) + File.separator + localizedCover.getCoverNameByLanguage();
        // 不一定存在
        return new File(coverPath);
    }

    /**
     * 封面本地路径
     */
    public static String getCoverLocalPath(MakeupBean bean) {
        // Lookup order is asset pack, then the local file, then the download URL. The result is
        // therefore either a file path or a URL, and callers must handle both.
        if (bean == null || bean.cover == null) {
            return null;
        }
        File assetFilePath = getCoverAssetFile(bean.cover);
        if (assetFilePath != null && assetFilePath.exists()) {
            return assetFilePath.getPath();
        }
        File filePath = getCoverFile(bean.cover);
        if (filePath.exists()) {
            return filePath.getPath();
        }
        return getCoverDownloadUrl(bean.cover);
    }

    /**
     * 封面下载地址
     */
    public static String getCoverDownloadUrl(LocalizedCover localizedCover) {
        // Builds the same relative path shape as getCoverAssetFile, so the remote layout mirrors
        // the pack's region folders.
        String coverPath = LanguageUtils.appendRegionSuffix("cosmetic2/covers") + File.separator + localizedCover.getCoverNameByLanguage();
        return AppHelper.getInstance().getUrl(true, coverPath);
    }

    /**
     * Local covers sit directly in COSMETIC_CONFIG_DIR under their language-specific name, without
     * the region suffix used for pack and URL paths.
     */
    public static File getCoverFile(LocalizedCover localizedCover) {
        return new File(COSMETIC_CONFIG_DIR, localizedCover.getCoverNameByLanguage());
    }

    /**
     * 材料包资源下载地址
     */
    public static String getMaterialsUrl(String resource) {
        // The URL and getMaterialsFile use the same relative resource string; the download state
        // for a bean is stored under this URL.
        return AppHelper.getInstance().getUrl(true, "cosmetic2/materials_st240/" + resource);
    }

    /**
     * 材料包本地存储文件
     */
    public static File getMaterialsFile(String resource) {
        // Download target for the archive; a resource like "lips/rose.zip" lands in a "lips"
        // sub-folder of MATERIALS_DIR.
        return new File(MATERIALS_DIR, resource);
    }

    /**
     * 材料包资源存储路径
     */
    public static String getMaterialsDir(String resource) {
        // Prefers the pack folder when it exists on disk. Otherwise it returns the download folder
        // path without checking that it exists; both paths end in a separator.
        if (TextUtils.isEmpty(resource)) {
            return null;
        }
        String assetFolderPath = GPDeliveryManager.INS.getAbsoluteAssetPath(
                GPDeliveryManager.INS.getResourcePackName(),
                "cosmetic2/materials_st240/" + resource + File.separator);
        if (assetFolderPath != null && new File(assetFolderPath).exists()) {
            return assetFolderPath;
        }
        return MATERIALS_DIR + File.separator + resource + File.separator;
    }

    /**
     * 材料包资源是否存在
     */
    public static boolean isMaterialsInAssets(MakeupBean bean) {
        // Null effectBeans gives false. An empty effectBeans list gives true, since the loop then
        // checks nothing; otherwise every effect's materials must exist under the pack folder.
        if (bean == null || TextUtils.isEmpty(bean.resource)) {
            return false;
        }
        String folderPath = GPDeliveryManager.INS.getAbsoluteAssetPath(
                GPDeliveryManager.INS.getResourcePackName(), "cosmetic2/materials_st240/");
        if (folderPath == null) {
            return false;
        }
        File filePath = new File(folderPath);
        if (bean.effectBeans != null) {
            for (MakeupEffectBean effectBean : bean.effectBeans) {
                if (!effectBean.isMaterialsExist(filePath)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 材料包资源是否存在
     */
    public static boolean isMaterialsDownloaded(MakeupBean bean) {
        // Uses the same all-effects rule as isMaterialsInAssets, but checked against
        // MATERIALS_DIR.
        if (bean == null || TextUtils.isEmpty(bean.resource)) {
            return false;
        }
        if (bean.effectBeans != null) {
            for (MakeupEffectBean effectBean : bean.effectBeans) {
                if (!effectBean.isMaterialsExist(MATERIALS_DIR)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 删除材料包资源文件
     */
    public static void deleteBeanResources(MakeupBean bean) {
        // Clearing the helper's state first stops getBeanDownloadState from reporting a stale
        // state for this URL after the files are gone.
        if (bean == null || TextUtils.isEmpty(bean.resource)) {
            return;
        }
        String downloadUrl = getMaterialsUrl(bean.resource);
        DownloadHelper.getInstance().removeState(downloadUrl);
        // delete materials file
        if (bean.effectBeans != null) {
            for (MakeupEffectBean effectBean : bean.effectBeans) {
                effectBean.deleteMaterials(MATERIALS_DIR);
            }
        }
    }

    /**
     * 下载材料包资源
     */
    public static void downloadBeanResources(MakeupBean bean, DownloadHelper.ProgressListener progressListener) {
        // The listener must be non-null on this early path, where FAIL is reported with an empty
        // URL; the callback below tolerates null.
        if (bean == null || TextUtils.isEmpty(bean.resource)) {
            progressListener.onProgress("", 0, 0, DownloadState.FAIL);
            return;
        }
        File file = getMaterialsFile(bean.resource);
        String url = getMaterialsUrl(bean.resource);
        DownloadHelper.getInstance().download("", url, file, (url1, progress, totalSize, state) -> {
            // In-progress updates are dropped, so the listener only hears end states.
            if (state == DownloadState.ING) {
                return;
            }
            // For resource "lips/rose.zip", name becomes "rose". The archive unzips into
            // MATERIALS_DIR/lips, and MATERIALS_DIR/lips/rose is copied to MATERIALS_DIR/rose,
            // where the effect beans look for materials.
            if (state == DownloadState.SUCCESS) {
                // unzip
                String name = bean.name;
                String[] split = bean.resource.split("/");
                if (split.length > 1) {
                    String[] splitOut = split[1].split("\\.");
                    name = splitOut[0];
                }
                String newFilePath = MATERIALS_DIR.getPath() + File.separator + name;
                String oldFilePath = file.getParent() + File.separator + name;
                boolean unzipSuccess = FileUtils.unzip(file.getPath(), file.getParent());
                if (unzipSuccess) {
                    unzipSuccess = FileUtils.copyDir(oldFilePath, newFilePath);
                }
                // A failed unzip or copy turns the reported state into FAIL. The archive and the
                // extracted folder are removed either way.
                if (!unzipSuccess) {
                    state = DownloadState.FAIL;
                }
                FileUtils.delete(file);
                FileUtils.deletePath(oldFilePath);
            }
            if (progressListener != null) {
                progressListener.onProgress(url1, progress, totalSize, state);
            }
        });
    }

    /**
     * 获取美妆材料包下载状态
     */
    public static DownloadState getBeanDownloadState(MakeupBean bean) {
        // 在assets中
        if (isMaterialsInAssets(bean)) {
            // Precondition: bean is non-null, or the resource check below throws. When the pack
            // holds the materials, any downloaded copy is deleted and its download state cleared,
            // since the pack copy takes precedence.
            deleteBeanResources(bean);
            return DownloadState.SUCCESS;
        }

        // 已下载
        if (isMaterialsDownloaded(bean)) {
            return DownloadState.SUCCESS;
        }

        // 无资源文件
        if (TextUtils.isEmpty(bean.resource)) {
            // A bean with no resource has nothing to download, so it counts as ready.
            return DownloadState.SUCCESS;
        }

        // 下载状态
        String url = getMaterialsUrl(bean.resource);
        // Falls back to the helper's stored state for the same URL that downloadBeanResources uses
        // and deleteBeanResources clears.
        return DownloadHelper.getInstance().getState(url);
    }

}
