/*
 * Loads the sticker group configuration for one sticker category and resolves where each sticker's
 * cover and material image can be found: a Play asset pack path from GPDeliveryManager, a
 * directory under the app files dir, or a remote URL. The static currentType picks the category
 * for the helpers that take no type, such as config name, version key, materials dir, collected
 * and last-edit lists. loadGroups sets currentType and stickerGroups, so those helpers follow
 * whichever type was loaded last. Download state lives on each StickerBean and is updated in place
 * by refreshDownloadState, downloadMaterial and deleteMaterial.
 */
package com.weltetec.xt.manager.config;

import android.text.TextUtils;

import app.config.ConfigManager;
import app.download.DownloadHelper;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.AssetUtil;
import app.util.FileSizeUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.StickerBanner;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.gp_delivery.GPDeliveryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerConfigManager {
    public static final File configDir = ConfigManager.configDir;

    /**
     * Each category has a root under the files dir, with "covers" and "materials" subdirectories
     * built from that root below.
     */
    public static final File bannerDir = new File(ConfigManager.filesDir, "sticker/banner");
    public static final File absDir = new File(ConfigManager.filesDir, "sticker/abs");
    public static final File cleavageDir = new File(ConfigManager.filesDir, "sticker/cleavage");
    public static final File tattooDir = new File(ConfigManager.filesDir, "sticker/tattoo");
    public static final File clavicleDir = new File(ConfigManager.filesDir, "sticker/clavicle");
    public static final File pectoralsDir = new File(ConfigManager.filesDir, "sticker/pectorals");

    public static final File absCoversDir = new File(absDir, "covers");
    public static final File cleavageCoversDir = new File(cleavageDir, "covers");
    public static final File tattooCoversDir = new File(tattooDir, "covers");
    public static final File clavicleCoversDir = new File(clavicleDir, "covers");
    public static final File pectoralsCoversDir = new File(pectoralsDir, "covers");

    public static final File absMaterialsDir = new File(absDir, "materials");
    public static final File cleavageMaterialsDir = new File(cleavageDir, "materials");
    public static final File tattooMaterialsDir = new File(tattooDir, "materials");
    public static final File clavicleMaterialsDir = new File(clavicleDir, "materials");
    public static final File pectoralsMaterialsDir = new File(pectoralsDir, "materials");

    /**
     * Stays null until loadGroups parses a config. getCollectedStickers and getLastEditStickers
     * return an empty list while it is null.
     */
    public static List<StickerGroup> stickerGroups;
    /**
     * loadGroups resets the loaded type's entry to false. Nothing in this class sets an entry to
     * true.
     */
    public static Map<STICKER_TYPE, Boolean> typeReadyMap = new HashMap<>();

    public static STICKER_TYPE currentType = STICKER_TYPE.ABS;

    /**
     * currentType is set before the version and config-name helpers run, because getVersionKey,
     * getConfigVersion and getCurrentConfigName all read it. Moving the assignment later would mix
     * two categories' files and versions.
     */
    public static List<StickerGroup> loadGroups(STICKER_TYPE type) {
        createDirs();
        currentType = type;
        typeReadyMap.put(type, false);

        VersionBean version = ConfigManager.getVersion();

        // The bundled version defaults to 0 when ConfigManager has no version bean, and
        // getConfigVersion is never called with null.
        int defaultVersion = 0;
        if (version != null) {
            defaultVersion = StickerConfigManager.getConfigVersion(version);
        }
        int localVersion = ConfigManager.getConfigInt(getVersionKey(), 0);

        // prefer the downloaded config only when it is newer than the bundled one
        String json = null;
        File cacheFile = new File(configDir, getCurrentConfigName());
        if (cacheFile.exists()) {
            // The downloaded copy wins only when strictly newer. With a stored version of 3 and a
            // bundled version of 2 the cache is read. With 2 and 2, the asset
            // "config/sticker/abs_config.json" is used for ABS.
            if (localVersion > defaultVersion) {
                json = FileUtils.readText(cacheFile.getPath());
            }
        }
        // This also covers a cache file that exists but reads as empty text.
        if (TextUtils.isEmpty(json)) {
            json = AssetUtil.readAssetText("config/sticker/" + getCurrentConfigName());
        }

        try {
            if (!TextUtils.isEmpty(json)) {
                stickerGroups = JsonUtils.readValue(json,
                        new TypeReference<List<StickerGroup>>() {
                        });
                // Each sticker receives its group's name, type and color, so a bean carries them
                // without a reference back to its group.
                for (StickerGroup group : stickerGroups) {
                    for (StickerBean stickerBean : group.stickers) {
                        stickerBean.groupName = group.name;
                        stickerBean.type = group.type;
                        stickerBean.colorStr = group.color;
                    }
                }
                return stickerGroups;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A parse error or missing JSON returns a new empty list.
        return new ArrayList<>(0);
    }

    public static STICKER_TYPE getCurrentType() {
        return currentType;
    }

    /**
     * A null type is ignored, so currentType is never null through this setter.
     */
    public static void setCurrentType(STICKER_TYPE type) {
        if (type != null) {
            currentType = type;
        }
    }

    /**
     * Creates the directories, then copies the bundled "sticker/banner" assets into bannerDir so
     * getBannerPath can serve them locally.
     */
    public static void init() {
        createDirs();
        cacheBannerPath();
    }

    /**
     * Reports SUCCESS if either the asset-pack image or the local material file exists. Otherwise
     * it reports FAIL, except while the state is ING, so a running download is not marked failed.
     * The result is also written to the bean.
     */
    public static DownloadState refreshDownloadState(STICKER_TYPE type, StickerBean stickerBean) {
        File assetFile = getImageAssetFile(type, stickerBean);
        File materialFile = getMaterialFile(type, stickerBean);

        if ((assetFile != null && assetFile.exists()) || materialFile.exists()) {
            stickerBean.downloadState = DownloadState.SUCCESS;
        } else {
            if (stickerBean.downloadState != DownloadState.ING) {
                stickerBean.downloadState = DownloadState.FAIL;
            }
        }
        return stickerBean.downloadState;
    }

    /**
     * mkdirs also creates missing parents, so making cleavage, clavicle, tattoo and pectorals
     * covers dirs creates their category roots too.
     */
    public static void createDirs() {
        if (!bannerDir.exists()) {
            bannerDir.mkdirs();
        }
        if (!absDir.exists()) {
            absDir.mkdirs();
        }
        if (!cleavageCoversDir.exists()) {
            cleavageCoversDir.mkdirs();
        }
        if (!clavicleCoversDir.exists()) {
            clavicleCoversDir.mkdirs();
        }
        if (!tattooCoversDir.exists()) {
            tattooCoversDir.mkdirs();
        }
        if (!pectoralsCoversDir.exists()) {
            pectoralsCoversDir.mkdirs();
        }
    }

    public static void cacheBannerPath() {
        AssetUtil.copyAssets("sticker/banner", bannerDir.getPath());
    }

    /**
     * The state becomes FAIL before only the local material is deleted. If an asset-pack copy
     * exists, a later refreshDownloadState reports SUCCESS again.
     */
    public static void deleteMaterial(STICKER_TYPE type, StickerBean stickerBean) {
        stickerBean.downloadState = DownloadState.FAIL;
        File materialFile = getMaterialFile(type, stickerBean);
        if (materialFile.exists()) {
            FileUtils.delete(materialFile);
        }
    }

    /**
     * The asset pack is checked first, then the local file. If either exists, the listener gets
     * one immediate SUCCESS call with an empty tag and zero sizes, and nothing is downloaded.
     */
    public static void downloadMaterial(StickerBean stickerBean, STICKER_TYPE type, DownloadHelper.ProgressListener listener) {
        File imageAssetFile = getImageAssetFile(type, stickerBean);
        if (imageAssetFile != null && imageAssetFile.exists()) {
            stickerBean.downloadState = DownloadState.SUCCESS;
            listener.onProgress("", 0L, 0L, stickerBean.downloadState);
            return;
        }

        File imageFile = getMaterialFile(type, stickerBean);
        if (imageFile.exists()) {
            stickerBean.downloadState = DownloadState.SUCCESS;
            listener.onProgress("", 0L, 0L, stickerBean.downloadState);
            return;
        }
        // ING is set before the download starts, so refreshDownloadState keeps reporting it
        // instead of FAIL while the file is absent.
        stickerBean.downloadState = DownloadState.ING;
        String url = getMaterialUrl(type, stickerBean);
        // The download target is the local materials file, which later existence checks look for.
        // For ABS and "x.png" the URL path passed to getUrl is "sticker/abs/materials/x.png".
        DownloadHelper.getInstance().download("", url, imageFile, listener);
    }

    public static void downloadCurrent(StickerBean stickerBean, DownloadHelper.ProgressListener listener) {
        downloadMaterial(stickerBean, currentType, listener);
    }

    /**
     * Local covers path. BANNER falls through to the abs covers dir.
     */
    public static File getCoverFile(STICKER_TYPE type, StickerBean stickerBean) {
        File coversDir = getCoversDir(type);
        return new File(coversDir, stickerBean.coverName);
    }

    /**
     * Returns null when GPDeliveryManager gives no absolute path for the resource pack's covers
     * prefix.
     */
    public static File getCoverAssetFile(STICKER_TYPE type, StickerBean stickerBean) {
        GPDeliveryManager manager = GPDeliveryManager.INS;
        String absoluteAssetPath = manager.getAbsoluteAssetPath(manager.getResourcePackName(), getCoversPrefix(type));
        if (absoluteAssetPath == null) {
            return null;
        }
        return new File(absoluteAssetPath, stickerBean.coverName);
    }

    /**
     * Looks only in the asset pack for currentType, so the result can be null or point to a
     * missing file.
     */
    public static File getCurrentImageFile(StickerBean stickerBean) {
        return getImageAssetFile(currentType, stickerBean);
    }

    public static File getImageAssetFile(STICKER_TYPE type, StickerBean stickerBean) {
        GPDeliveryManager manager = GPDeliveryManager.INS;
        String absoluteAssetPath = manager.getAbsoluteAssetPath(manager.getResourcePackName(), getMaterialsPrefix(type));
        if (absoluteAssetPath == null) {
            return null;
        }
        return new File(absoluteAssetPath, stickerBean.imageName);
    }

    /**
     * Prefers an existing asset-pack file. Otherwise it returns the local materials path for
     * currentType without checking that it exists.
     */
    public static File getImageFile(StickerBean stickerBean) {
        File dir = getCurrentImageFile(stickerBean);
        if (dir != null && dir.exists()) {
            return dir;
        }
        File materialsDir = getMaterialsDir();
        return new File(materialsDir, stickerBean.imageName);
    }

    public static File getMaterialFile(STICKER_TYPE type, StickerBean stickerBean) {
        File materialsDirFor = getMaterialsDirFor(type);
        return new File(materialsDirFor, stickerBean.imageName);
    }

    public static String getMaterialUrl(STICKER_TYPE type, StickerBean stickerBean) {
        String url = getMaterialsPrefix(type) + stickerBean.imageName;
        return AppHelper.getInstance().getUrl(true, url);
    }

    /**
     * The banner URL always uses the abs covers prefix, whatever category is current.
     */
    public static String getBannerUrl(StickerBanner stickerBanner) {
        String url = "sticker/abs/covers/" + stickerBanner.iconName;
        return AppHelper.getInstance().getUrl(true, url);
    }

    public static File getBannerFile(StickerBanner stickerBanner) {
        return new File(bannerDir, stickerBanner.iconName);
    }

    /**
     * A local copy, such as one placed by cacheBannerPath, is preferred. Otherwise the remote URL
     * is returned.
     */
    public static String getBannerPath(StickerBanner stickerBanner) {
        File bannerFile = getBannerFile(stickerBanner);
        if (bannerFile.exists()) {
            return bannerFile.getPath();
        }
        return getBannerUrl(stickerBanner);
    }

    /**
     * Works in two passes. The first flags matching beans as collected and gathers them in group
     * order. The second reorders them by the stored collection list. Names [c, a] with groups
     * holding a then c give allStickers [a, c] and a result of [c, a].
     */
    public static List<StickerBean> getCollectedStickers() {
        if (stickerGroups == null) {
            return new ArrayList<>();
        }

        final List<String> stickerNameList = CollectionManager.getCollectedNames(currentType.name());
        List<StickerBean> allStickers = new ArrayList<>();
        if (!stickerNameList.isEmpty()) {
            for (StickerGroup stickerGroup : stickerGroups) {
                for (StickerBean stickerBean : stickerGroup.stickers) {
                    // Matching is by imageName, the same field getMaterialFile and getMaterialUrl
                    // use. A name present in two groups adds both beans.
                    if (stickerNameList.contains(stickerBean.imageName)) {
                        stickerBean.collected = true;
                        allStickers.add(stickerBean);
                    }
                }
            }
        }

        // order the result by the collection order
        List<StickerBean> collectStickers = new ArrayList<>();
        for (String s : stickerNameList) {
            for (StickerBean sticker : allStickers) {
                if (s.equals(sticker.imageName)) {
                    collectStickers.add(sticker);
                }
            }
        }

        return collectStickers;
    }

    public static String getCoverUrl(STICKER_TYPE type, StickerBean stickerBean) {
        String url = getCoversPrefix(type) + stickerBean.coverName;
        return AppHelper.getInstance().getUrl(true, url);
    }

    /**
     * Falls back in order: asset-pack cover, then local cover file, then remote cover URL.
     */
    public static String getCoverLocation(STICKER_TYPE type, StickerBean stickerBean) {
        File coverAssetFile = getCoverAssetFile(type, stickerBean);
        if (coverAssetFile != null && coverAssetFile.exists()) {
            return coverAssetFile.getPath();
        }

        File coverFile = getCoverFile(type, stickerBean);
        if (coverFile.exists()) {
            return coverFile.getPath();
        }
        return getCoverUrl(type, stickerBean);
    }

    /**
     * BANNER has its own config name, version key and directory. It shares ABS's covers and
     * materials prefixes and directories through the switch defaults below.
     */
    public enum STICKER_TYPE {
        BANNER,
        ABS,
        CLEAVAGE,
        TATTOO,
        CLAVICLE,
        PECTORALS,
    }

    public static String getCurrentConfigName() {
        return getConfigName(currentType);
    }

    public static int getConfigVersion(VersionBean versionBean) {
        return getConfigVersionByType(versionBean, currentType);
    }

    public static String getVersionKey() {
        return getVersionKeyByType(currentType);
    }

    public static File getMaterialsDir() {
        return getMaterialsDirFor(currentType);
    }

    /**
     * ABS has no case and gets the default "abs_config.json".
     */
    public static String getConfigName(STICKER_TYPE type) {
        switch (type) {
            case BANNER:
                return "sticker_banner_config.json";
            case CLEAVAGE:
                return "cleavage_config.json";
            case TATTOO:
                return "tattoo_config.json";
            case CLAVICLE:
                return "clavicle_config.json";
            case PECTORALS:
                return "pectorals_config.json";
        }
        return "abs_config.json";
    }

    /**
     * Every constant has a case, so the trailing 0 is not reached for the current constants.
     * versionBean must be non-null.
     */
    public static int getConfigVersionByType(VersionBean versionBean, STICKER_TYPE type) {
        switch (type) {
            case BANNER:
                return versionBean.stickerConfigVersion;
            case ABS:
                return versionBean.absConfigVersion;
            case CLEAVAGE:
                return versionBean.cleavageConfigVersion;
            case TATTOO:
                return versionBean.tattooConfigVersion;
            case CLAVICLE:
                return versionBean.clavicleConfigVersion;
            case PECTORALS:
                return versionBean.pectoralsConfigVersion;
        }
        return 0;
    }

    /**
     * Every constant maps to a key. loadGroups reads and compares the stored integer under it.
     */
    public static String getVersionKeyByType(STICKER_TYPE type) {
        switch (type) {
            case BANNER:
                return "stickerVersionBanner";
            case ABS:
                return "stickerVersionAbs";
            case CLEAVAGE:
                return "stickerVersionCleavage";
            case TATTOO:
                return "stickerVersionTattoo";
            case CLAVICLE:
                return "stickerVersionClavicle";
            case PECTORALS:
                return "stickerVersionPectorals";
        }
        return null;
    }

    /**
     * The order follows LastEditManager's list, most recent first. Each matched bean is flagged
     * and given its LastEditBean. The key is currentType.name(), so "ABS" matches entries saved
     * with LastEditManager.RES_TYPE.ABS.
     */
    public static List<StickerBean> getLastEditStickers() {
        if (stickerGroups == null) {
            return new ArrayList<>();
        }

        final List<LastEditBean> stickerNameList = LastEditManager.getByKey(currentType.name());
        List<StickerBean> stickerBeans = new ArrayList<>();

        for (LastEditBean editBean : stickerNameList) {
            for (StickerGroup stickerGroup : stickerGroups) {
                for (StickerBean stickerBean : stickerGroup.stickers) {
                    // Matching is by imageName. An edit entry whose name matches no sticker is
                    // skipped, and one matching several beans adds each.
                    if (editBean.getName().equals(stickerBean.imageName)) {
                        stickerBean.lastEdit = true;
                        stickerBean.lastEditBean = editBean;
                        stickerBeans.add(stickerBean);
                    }
                }
            }
        }

        return stickerBeans;
    }

    /**
     * The same prefix builds both the asset-pack lookup path and the cover URL path. ABS and
     * BANNER share "sticker/abs/covers/".
     */
    public static String getCoversPrefix(STICKER_TYPE type) {
        switch (type) {
            case CLEAVAGE:
                return "sticker/cleavage/covers/";
            case TATTOO:
                return "sticker/tattoo/covers/";
            case CLAVICLE:
                return "sticker/clavicle/covers/";
            case PECTORALS:
                return "sticker/pectorals/covers/";
        }
        return "sticker/abs/covers/";
    }

    public static String getMaterialsPrefix(STICKER_TYPE type) {
        switch (type) {
            case CLEAVAGE:
                return "sticker/cleavage/materials/";
            case TATTOO:
                return "sticker/tattoo/materials/";
            case CLAVICLE:
                return "sticker/clavicle/materials/";
            case PECTORALS:
                return "sticker/pectorals/materials/";
        }
        return "sticker/abs/materials/";
    }

    /**
     * Used for local cover files. Any type without a case, currently BANNER, resolves to
     * absCoversDir.
     */
    public static File getCoversDir(STICKER_TYPE type) {
        switch (type) {
            case ABS:
                return absCoversDir;
            case CLEAVAGE:
                return cleavageCoversDir;
            case TATTOO:
                return tattooCoversDir;
            case CLAVICLE:
                return clavicleCoversDir;
            case PECTORALS:
                return pectoralsCoversDir;
        }
        return absCoversDir;
    }

    /**
     * Used for local material files, where downloads land. BANNER resolves to absMaterialsDir.
     */
    public static File getMaterialsDirFor(STICKER_TYPE type) {
        switch (type) {
            case ABS:
                return absMaterialsDir;
            case CLEAVAGE:
                return cleavageMaterialsDir;
            case TATTOO:
                return tattooMaterialsDir;
            case CLAVICLE:
                return clavicleMaterialsDir;
            case PECTORALS:
                return pectoralsMaterialsDir;
        }
        return absMaterialsDir;
    }

    /**
     * Measures the whole category root, covers and materials included. For BANNER it measures
     * bannerDir, unlike the covers and materials helpers.
     */
    public static long getDirSize(STICKER_TYPE type) {
        switch (type) {
            case BANNER:
                return FileSizeUtils.getSize(bannerDir);
            case ABS:
                return FileSizeUtils.getSize(absDir);
            case CLEAVAGE:
                return FileSizeUtils.getSize(cleavageDir);
            case TATTOO:
                return FileSizeUtils.getSize(tattooDir);
            case CLAVICLE:
                return FileSizeUtils.getSize(clavicleDir);
            case PECTORALS:
                return FileSizeUtils.getSize(pectoralsDir);
        }
        return 0;
    }
}
