/*
 * Loads the effect configuration and resolves where each effect's files live. A config JSON is
 * read from the cache directory when its stored version is newer than the bundled one, and
 * otherwise from app assets. The parsed groups can be filtered for the device and source type, and
 * each bean gets its group's name and colour. Helpers then mark beans from collection and
 * last-edit records. Materials and covers are resolved in a fixed order: the delivered asset pack,
 * then the local effect folders, then a remote URL through DownloadHelper.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.LastEffectEditBean;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.download.DownloadHelper;
import app.util.AssetUtil;
import app.util.DeviceInfo;
import app.util.FileSizeUtils;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EffectConfigUtils {
    /**
     * Directory holding config JSON files newer than the bundled ones; loadEffectGroups reads it
     * by config file name.
     */
    public static final File cacheDir = ConfigManager.configDir;

    /**
     * Root of locally stored effect data; getEffectDirSize measures it, and covers and materials
     * are subfolders of it.
     */
    public static final File effectDir = new File(ConfigManager.filesDir, "effect");
    public static final File coversDir = new File(effectDir, "covers");
    public static final File materialsDir = new File(effectDir, "materials");

    /**
     * Same as the four-argument overload with resource set to true, so for photo and video it
     * reads the 360 effect config.
     */
    public static List<EffectGroup> loadEffectGroups(boolean deviceFilter, boolean filterSegmentationBeans, int sourceType) {
        return loadEffectGroups(deviceFilter, filterSegmentationBeans, sourceType, true);
    }

    /**
     * Source type 2 (camera) always gets the low camera config, whatever resource is; other types
     * choose between the effect config and the AR sticker config by resource.
     */
    public static String getEffectConfigName(int sourceType, boolean resource) {
        if (sourceType == 2) {
            return "camera_effect_config_low.json";
        } else if (resource) {
            return getEffectConfigName360();
        } else {
            return getArStickerConfigName();
        }
    }

    /**
     * Both video (1) and camera (2) count as video here, so photo (0) is the only non-video type.
     */
    public static boolean isVideoSourceType(int sourceType) {
        return sourceType == 2 || sourceType == 1;
    }

    public static boolean canUseSegmentation() {
        return DevicePerformance.isTierOne();
    }

    /**
     * Strips every non-digit and parses the rest, so digits are joined across the whole string,
     * not only the end: "frame_12.png" gives 12 and "a1b2" gives 12. A name with no digits parses
     * an empty string and returns -1, as does a digit run too large for int.
     */
    public static int parseTrailingInt(String text) {
        try {
            return Integer.parseInt(text.replaceAll("[^\\d]", ""));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 根据机型过滤列表
     *
     * @param filterSegmentationBeans 是否滤除抠图ID
     * @param sourceType              0：photo 1：video 2：camera
     */
    public static List<EffectGroup> filterGroupsByDevice(
            List<EffectGroup> sourceGroups, boolean filterSegmentationBeans, int sourceType) {
        // Device RAM in whole gigabytes, compared below against each bean's minRam.
        int memoryLevel = DeviceInfo.getTotalRamGb();
        ArrayList<EffectGroup> groups = new ArrayList<>(sourceGroups.size());
        for (EffectGroup sourceGroup : sourceGroups) {
            // Whole groups marked notSupportVideo are skipped for video and camera, before any
            // copy is made.
            if (sourceGroup.notSupportVideo && isVideoSourceType(sourceType)) continue;
            // The group object is copied so its bean list can be replaced without touching the
            // source group.
            EffectGroup group = sourceGroup.effectGroupCopy();
            List<EffectBean> beans = new ArrayList<>(sourceGroup.effectBeans.size());
            group.effectBeans = beans;
            for (EffectBean sourceBean : sourceGroup.effectBeans) {
                // Segmented beans are dropped only on video or camera sources, and only when the
                // device is tier one or the caller asks for it.
                boolean mayDropSegmented = canUseSegmentation() || filterSegmentationBeans;
                boolean segmentedOnVideo = isVideoSourceType(sourceType) && sourceBean.usedSegmentationType();
                if (mayDropSegmented && segmentedOnVideo) continue;
                // A minRam of 0 or less means no limit; e.g. minRam 4 on a 3 GB device drops the
                // bean.
                if (sourceBean.minRam > 0 && memoryLevel < sourceBean.minRam) {
                    continue;
                }
                if (sourceBean.notSupportVideo && isVideoSourceType(sourceType)) continue;
                // Beans with a null flavor list are left out entirely.
                if (sourceBean.flavors == null) continue;
                ArrayList<EffectFlavor> flavors = new ArrayList<>(sourceBean.flavors.size());
                for (EffectFlavor flavor : sourceBean.flavors) {
                    if (flavor == null) continue;
                    // Photo (0) checks imageDisable; video and camera both check videoDisable.
                    if (sourceType == 0) {
                        if (!flavor.imageDisable) {
                            flavors.add(flavor);
                        }
                    } else {
                        if (!flavor.videoDisable) {
                            flavors.add(flavor);
                        }
                    }
                }
                // This replaces the flavors on the shared source bean, not on a copy. Only the
                // group object and the bean list are new, so later readers of sourceGroups see the
                // filtered flavors.
                sourceBean.flavors = flavors;
                // A bean whose flavors are all disabled is left out, though its flavor list has
                // already been emptied.
                if (!flavors.isEmpty()) {
                    beans.add(sourceBean);
                }
            }
            // Groups left with no beans are omitted from the result.
            if (!beans.isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    public static List<EffectGroup> loadEffectGroups(
            boolean deviceFilter, boolean filterSegmentationBeans, int sourceType, boolean resource) {
        // Bundled config version from the version info; stays 0 when there is none, so any stored
        // local version above 0 prefers the cache.
        VersionBean information = ConfigManager.getVersion();
        int assetVersion = 0;
        if (information != null) {
            assetVersion = sourceType == 2 ? information.camEffectConfigVersion : information.effectConfigVersion;
        }
        int localVersion =
                ConfigManager.getConfigInt(sourceType == 2 ? "camEffectVersion" : "effectVersion", 0);
        String configName = getEffectConfigName(sourceType, resource);
        File cachedConfigFile = new File(cacheDir, configName);
        String configJson = null;
        if (cachedConfigFile.exists() && localVersion > assetVersion) {
            configJson = FileUtils.readText(cachedConfigFile.getPath());
        }
        // An empty or unreadable cached file falls back to the bundled asset copy.
        if (TextUtils.isEmpty(configJson)) {
            configJson = AssetUtil.readAssetText("config/" + configName);
        }
        // A parse failure, or any failure in filtering, returns an empty list instead of throwing.
        try {
            List<EffectGroup> groups =
                    JsonUtils.parse(configJson, new TypeReference<List<EffectGroup>>() {
                    });
            if (deviceFilter) {
                groups = filterGroupsByDevice(groups, filterSegmentationBeans, sourceType);
            }
            // Group info is applied after filtering, so only beans that survived get it.
            applyGroupInfo(groups);
            return groups;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>(0);
        }
    }

    /**
     * Copies each group's colour and name into its beans, so a bean can be shown or matched
     * without its group.
     */
    public static void applyGroupInfo(List<EffectGroup> groups) {
        for (EffectGroup group : groups) {
            for (EffectBean bean : group.effectBeans) {
                bean.colorStr = group.color;
                bean.groupName = group.name;
            }
        }
    }

    /**
     * Uses List.contains, so matching follows EffectBean.equals; returns the first group holding
     * the bean, or null.
     */
    public static EffectGroup findGroupOfBean(List<EffectGroup> groups, EffectBean bean) {
        if (groups == null || bean == null) return null;
        for (EffectGroup group : groups) {
            if (group.effectBeans.contains(bean)) return group;
        }
        return null;
    }

    /**
     * Collected effects of the EFFECT type; a segmented bean can be marked invalid only on
     * tier-one devices.
     */
    public static LinkedList<EffectBean> getCollectedEffectsOfType(List<EffectGroup> groups, boolean addCollectedSegmentIds) {
        return getCollectedEffects(groups, CollectionManager.RES_TYPE.EFFECT, addCollectedSegmentIds, false);
    }

    /**
     * 按收藏记录查找特效，并标记 collected / invalid
     */
    public static LinkedList<EffectBean> getCollectedEffects(
            List<EffectGroup> groups, CollectionManager.RES_TYPE type,
            boolean addCollectedSegmentIds, boolean addCollectedAllSegmentIds) {
        // Marks beans as collected or invalid in place on the shared group beans, and returns the
        // matched beans in collection order.
        if (groups == null) return new LinkedList<>();
        List<String> fromManager = CollectionManager.getCollectedIds(type);
        if (fromManager.isEmpty()) return new LinkedList<>();

        // Ids with the "ho_" prefix whose first match sits in a group that is not a hot package;
        // they may also be resolved through the unprefixed bean id below.
        List<String> onlyBgIds = new ArrayList<>();
        for (String segId : fromManager) {
            if (!segId.startsWith("ho_")) continue;
            boolean isHaveSegment = false, isInGroups = false;
            EFFECT_LOOP:
            for (EffectGroup group : groups) {
                for (EffectBean bean : group.effectBeans) {
                    if (group.isHotPackage() && segId.equals(bean.id)) {
                        //包含该抠图包
                        isHaveSegment = true;
                        isInGroups = true;
                        // The labelled break stops at the first match across all groups, so a
                        // later hot-package match for the same id is not seen.
                        break EFFECT_LOOP;
                    }
                    if (segId.equals(bean.id)) {
                        isInGroups = true;
                        break EFFECT_LOOP;
                    }
                }
            }
            if (!isHaveSegment && isInGroups) {
                onlyBgIds.add(segId);
            }
        }
        LinkedList<EffectBean> collectedBeans = new LinkedList<>();
        for (String collectedId : fromManager) {
            for (EffectGroup group : groups) {
                for (EffectBean bean : group.effectBeans) {
                    // The id with its "ho_" prefix toggled; a bean matching it is marked collected
                    // but not added to the result.
                    String newId = collectedId.startsWith("ho_") ? collectedId.substring("ho_".length()) : "ho_" + collectedId;
                    if (newId.equals(bean.id)) {
                        bean.collected = true;
                    }
                    if (collectedId.equals(bean.id)) {
                        bean.collected = true;
                        // Invalid only when segmentation checks are requested, the device is tier
                        // one or all segment ids are allowed, and the bean uses segmentation; an
                        // empty flavor list is invalid anyway.
                        bean.invalid = addCollectedSegmentIds &&
                                (canUseSegmentation() || addCollectedAllSegmentIds)
                                && bean.usedSegmentationType();
                        if (bean.flavors.isEmpty()) bean.invalid = true;
                        collectedBeans.add(bean);
                        // Leaves only this group's bean loop; other groups are still searched for
                        // the same id.
                        break;
                    }
                    String segId = "ho_" + bean.id;
                    // E.g. a collected "ho_abc" in onlyBgIds matches a bean with id "abc"; its
                    // "ho_abc" entry is removed so that pairing is added once.
                    if (onlyBgIds.contains(collectedId) && onlyBgIds.contains(segId)) {
                        onlyBgIds.remove(segId);
                        bean.collected = true;
                        bean.invalid = addCollectedSegmentIds &&
                                (canUseSegmentation() || addCollectedAllSegmentIds)
                                && bean.usedSegmentationType();
                        if (bean.flavors.isEmpty()) bean.invalid = true;
                        collectedBeans.add(bean);
                    }
                }
            }
        }
        return collectedBeans;
    }

    /**
     * Last-edit effects of the EFFECT type, with segmentation judged only by the device tier.
     */
    public static List<EffectBean> getLastEditEffectsOfEffectType(
            List<EffectGroup> groups, boolean considerSegmentationError) {
        return getLastEditEffects(groups, LastEditManager.RES_TYPE.EFFECT, considerSegmentationError, false);
    }

    public static List<EffectBean> getLastEditEffects(
            List<EffectGroup> groups, LastEditManager.RES_TYPE type, boolean checkUsedSegmentation, boolean useSegmentation) {
        if (groups == null) return new ArrayList<>();
        // Result order follows the last-edit records; a record whose name matches beans in several
        // groups adds each of them.
        List<LastEffectEditBean> beans = LastEditManager.getByTypeAs(type, LastEffectEditBean.class);
        ArrayList<EffectBean> lastEditEffectBeans = new ArrayList<>();
        for (LastEffectEditBean lastEditBean : beans) {
            for (EffectGroup group : groups) {
                for (EffectBean bean : group.effectBeans) {
                    if (lastEditBean.getName().equals(bean.id)) {
                        // The record is attached to the shared bean so later UI can restore the
                        // previous edit.
                        bean.lastEdit = true;
                        bean.lastEditBean = lastEditBean;
                        if ((canUseSegmentation() || useSegmentation) && checkUsedSegmentation && bean.usedSegmentationType()) {
                            bean.invalid = true;
                        }
                        if (bean.flavors.isEmpty()) bean.invalid = true;
                        lastEditEffectBeans.add(bean);
                    }
                }
            }
        }
        return lastEditEffectBeans;
    }

    /**
     * Matches by id and copies the English and Simplified Chinese names from the config beans into
     * the given beans, which may be different objects from the ones in groups.
     */
    public static void copyEffectNames(List<EffectGroup> groups, List<EffectBean> collectedBeans) {
        for (EffectGroup group : groups) {
            for (EffectBean bean : group.effectBeans) {
                for (EffectBean collectedEffectBean : collectedBeans) {
                    if (collectedEffectBean.id.equals(bean.id)) {
                        collectedEffectBean.name.en = bean.name.en;
                        collectedEffectBean.name.zhHans = bean.name.zhHans;
                    }
                }
            }
        }
    }

    // ------------------------- Cache Files ---------------------------------

    public static boolean allMaterialsInAssets(EffectBean bean) {
        // Checks the delivered asset pack; an empty flavor list counts as all present, while a
        // missing pack path returns false.
        if (bean == null || bean.flavors == null) return false;
        String materialsRootPath = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "effect/materials/");
        if (materialsRootPath == null) return false;
        File materialsRoot = new File(materialsRootPath);
        for (EffectFlavor flavor : bean.flavors) {
            for (EffectLayer layer : flavor.layers) {
                if (!layer.isMaterialsExist(materialsRoot)) return false;
            }
        }
        return true;
    }

    public static File getMaterialAssetFile(String relativePath) {
        String materialsRootPath = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "effect/materials/");
        if (materialsRootPath == null) return null;
        return new File(materialsRootPath, relativePath);
    }

    public static File getCoverAssetFile(String relativePath) {
        String coversRootPath = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "effect/covers/");
        if (coversRootPath == null) return null;
        return new File(coversRootPath, relativePath);
    }

    public static File getCoverFile(String relativePath) {
        return new File(coversDir, relativePath);
    }

    /**
     * Cover lookup order: asset pack, local covers folder, then a remote resource URL; an empty
     * path gives "".
     */
    public static String getCoverPath(String relativePath) {
        if (TextUtils.isEmpty(relativePath)) return "";
        File assetFile = getCoverAssetFile(relativePath);
        if (assetFile != null && assetFile.exists()) return assetFile.getPath();
        File cacheFile = getCoverFile(relativePath);
        if (cacheFile.exists()) return cacheFile.getPath();
        return AppHelper.getInstance().getResourceUrl(true, "effect/covers/" + relativePath);
    }

    public static File getMaterialFileOf(String relativePath) {
        return new File(materialsDir, relativePath);
    }

    /**
     * Prefers the asset-pack file when it exists; otherwise returns the local materials path
     * whether or not it exists.
     */
    public static File getMaterialFile(String relativePath) {
        File assetFile = getMaterialAssetFile(relativePath);
        if (assetFile != null && assetFile.exists()) return assetFile;
        return getMaterialFileOf(relativePath);
    }

    public static String getMaterialPath(String relativePath) {
        File assetFile = getMaterialAssetFile(relativePath);
        if (assetFile != null && assetFile.exists()) {
            // When the asset pack holds the material, the local copy is deleted so only one copy
            // is kept.
            File cacheFile = getMaterialFileOf(relativePath); // 若有缓存文件，删除之
            FileUtils.delete(cacheFile);
            return assetFile.getPath();
        }
        File cacheFile = getMaterialFileOf(relativePath);
        return cacheFile.getPath();
    }

    public static boolean isMaterialsExistLocal(EffectBean bean) {
        if (bean == null || bean.flavors == null) return false;
        for (EffectFlavor flavor : bean.flavors) {
            for (EffectLayer layer : flavor.layers) {
                if (!layer.isMaterialsExist(materialsDir)) return false;
            }
        }
        return true;
    }

    /**
     * True when any layer lists material files under materialsDir; otherwise true only if the bean
     * names a non-empty resource.
     */
    public static boolean hasMaterials(EffectBean bean) {
        if (bean != null && bean.flavors != null && bean.resource != null) {
            for (EffectFlavor flavor : bean.flavors) {
                for (EffectLayer layer : flavor.layers) {
                    if (!layer.getAllMaterialsFile(materialsDir).isEmpty()) return true;
                }
            }
            return !TextUtils.isEmpty(bean.resource);
        } else {
            return false;
        }
    }

    public static String getRemoteMaterialPath(String name) {
        return AppHelper.getInstance().getResourceUrl(true, "effect/materials/" + name);
    }

    /**
     * Asset pack and local files both count as SUCCESS; otherwise the state recorded by
     * DownloadHelper for the remote URL is returned.
     */
    public static DownloadState getDownloadState(EffectBean bean) {
        if (allMaterialsInAssets(bean)) return DownloadState.SUCCESS;
        if (isMaterialsExistLocal(bean)) return DownloadState.SUCCESS;
        String remotePath = getRemoteMaterialPath(bean.resource);
        return DownloadHelper.getInstance().getState(remotePath);
    }

    /**
     * 下载素材压缩包，解压到 materials 目录后删除压缩包
     */
    public static void downloadEffect(EffectBean bean, final DownloadHelper.ProgressListener callback) {
        // The archive is downloaded to materials/<resource> and unpacked into that file's parent
        // folder.
        if (bean == null || bean.resource == null) return;
        File file = getMaterialFileOf(bean.resource);
        String url = getRemoteMaterialPath(bean.resource);
        DownloadHelper.getInstance().download("", url, file, (downloadUrl, cur, total, state) -> {
            // Progress updates are not forwarded; the callback hears only the final state.
            if (state == DownloadState.ING) return;
            if (state == DownloadState.SUCCESS) {
                // A failed unzip is reported as FAIL even though the download itself succeeded.
                if (!FileUtils.unzip(file.getPath(), file.getParent())) {
                    state = DownloadState.FAIL;
                }
                // The archive is deleted after every successful download, whether or not unzipping
                // worked.
                FileUtils.delete(file);
            }
            if (callback != null) {
                callback.onProgress(downloadUrl, cur, total, state);
            }
        });
    }

    public static void deleteEffectFiles(EffectBean bean) {
        if (bean == null || bean.flavors == null || bean.resource == null)
            return;
        // Removes any archive left at the download path before removing the unpacked layer files.
        File coverFile = getMaterialFileOf(bean.resource);
        if (coverFile.exists()) {
            FileUtils.delete(coverFile);
        }
        for (EffectFlavor flavor : bean.flavors) {
            for (EffectLayer layer : flavor.layers) {
                for (File file : layer.getAllMaterialsFile(materialsDir)) {
                    if (file.exists()) {
                        FileUtils.delete(file);
                    }
                }
            }
        }
        String url = getRemoteMaterialPath(bean.resource);
        // Clears the stored download state so getDownloadState no longer reports a finished
        // download for this URL.
        DownloadHelper.getInstance().removeState(url);
    }

    /**
     * Returns null for an empty path, a path that is not a directory, or an empty directory.
     */
    public static List<String> listMaterialPaths(String relativePath) {
        if (TextUtils.isEmpty(relativePath)) return null;
        File materialFile = getMaterialFile(relativePath);
        String[] list = materialFile.list();
        if (list == null || list.length == 0) return null;
        // Orders frames by their digits, e.g. "f10", "f2", "f1" become f1, f2, f10 rather than
        // alphabetical order.
        Arrays.sort(list, (o1, o2) -> {
            int n1 = parseTrailingInt(o1), n2 = parseTrailingInt(o2);
            return n1 - n2;
        });
        // The prefix comes from getMaterialPath, which also deletes the local copy when the asset
        // pack has one.
        String materialRelativePath = getMaterialPath(relativePath);
        List<String> fullNames = new ArrayList<>(list.length);
        for (String fileName : list) {
            fullNames.add(materialRelativePath + File.separator + fileName);
        }
        return fullNames;
    }

    public static long getEffectDirSize() {
        return FileSizeUtils.getSize(effectDir);
    }

    public static String getArStickerConfigName() {
        return "ar_sticker_config_360.json";
    }

    public static String getEffectConfigName360() {
        return "effect_config_360.json";
    }
}
