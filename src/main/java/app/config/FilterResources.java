/*
 * Manages filter resources. On initialize it creates directories, copies the bundled filter assets
 * into the files directory and parses filter group lists from either a downloaded config or the
 * bundled asset, choosing by version. Per-filter helpers resolve where each LUT, image, cover and
 * composite resource lives, preferring an asset-pack copy from GPDeliveryManager and otherwise
 * using a path under filterDir, and they build the matching download URLs through AppHelper.
 * isDownloaded, refreshDownloadState and download all work from those same paths, so changing a
 * path helper changes what counts as downloaded. collectHotFilters and getLastEditFilters match
 * saved names to loaded beans and set flags on the beans themselves.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.CompositeFilterBean;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.download.DownloadHelper;
import app.util.AssetUtil;
import app.util.DeviceInfo;
import app.util.FileSizeUtils;
import app.util.LanguageUtils;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FilterResources {
    /**
     * baseDir is ConfigManager.configDir, where downloaded config files are read. The resource
     * directories below live under filesDir instead.
     */
    public static final File baseDir;
    public static final File resourceDir;
    public static final File materialsDir;

    public static final File filterDir;

    public static final File coversDir;
    public static final File imagesDir;

    static {
        baseDir = ConfigManager.configDir;
        filterDir = new File(ConfigManager.filesDir, "filter");
        coversDir = new File(filterDir, "covers");
        materialsDir = new File(filterDir, "materials");
        imagesDir = new File(filterDir, "images");
        resourceDir = new File(filterDir, "resource");
    }

    public static void initialize() {
        ensureDirs();
        registerFilterPath();
        // Parses the general config (type 0) and the camera config (type 2) once at startup; the
        // returned lists are not kept here.
        loadFilterGroups(0);
        loadFilterGroups(2);
    }

    /**
     * Only filterDir and coversDir are created here; materialsDir, imagesDir and resourceDir are
     * not.
     */
    public static void ensureDirs() {
        if (!filterDir.exists()) {
            filterDir.mkdirs();
        }
        if (!coversDir.exists()) {
            coversDir.mkdirs();
        }
    }

    public static void registerFilterPath() {
        // Copies the bundled "filter" asset folder into filterDir.
        AssetUtil.copyAssets("filter", filterDir.getPath());
    }

    /**
     * Types 2 and 3 have their own file names; every other type, including 0, uses the general
     * filter config.
     */
    public static String getConfigFileName(int type) {
        if (type == 2) {
            return "camera_filter_config.json";
        } else if (type == 3) {
            return "camera_mode_config.json";
        } else {
            return "filter_config380.json";
        }
    }

    /**
     * 加载滤镜配置文件：本地/assets
     *
     * @return 滤镜分组
     */
    public static List<FilterGroup> loadFilterGroups(int type) {
        VersionBean versionBean = ConfigManager.getVersion();
        // Only type 2 has its own asset version field, so every other type, type 3 included, is
        // compared against filterConfigVersion.
        int assetVersion = 0;
        if (versionBean != null) {
            if (type == 2) {
                assetVersion = versionBean.camFilterConfigVersion;
            } else {
                assetVersion = versionBean.filterConfigVersion;
            }
        }
        int localVersion;
        if (type == 2) {
            localVersion = ConfigManager.getConfigInt("camFilterVersion", 0);
        } else {
            localVersion = ConfigManager.getConfigInt("filterVersion", 0);
        }
        String text = null;
        File localFile = new File(baseDir, getConfigFileName(type));
        // The local file is read only when its stored version is strictly greater than the asset
        // version. For example, local 5 against asset 5 uses the asset copy.
        if (localFile.exists() && localVersion > assetVersion) {
            text = FileUtils.readText(localFile.getPath());
        }
        // A missing, older or empty local file falls back to the bundled asset text under
        // "config/".
        if (TextUtils.isEmpty(text)) {
            text = AssetUtil.readAssetText("config/" + getConfigFileName(type));
        }

        try {
            if (!TextUtils.isEmpty(text)) {
                List<FilterGroup> filterGroups = JsonUtils.parseJson(text, new TypeReference<List<FilterGroup>>() {
                });
                // Groups whose minRam exceeds the device RAM are dropped, and a minRam of 0 or
                // less means no limit. For example, minRam 4 on a 3 GB device removes the group.
                int totalRam = DeviceInfo.getTotalRamGb();
                // The explicit iterator is needed because removing from the list inside a for-each
                // loop would throw ConcurrentModificationException.
                Iterator<FilterGroup> iterator = filterGroups.iterator();
                while (iterator.hasNext()) {
                    FilterGroup group = iterator.next();
                    int minRam = group.minRam;
                    if (minRam > 0 && totalRam < minRam) {
                        iterator.remove();
                        continue;
                    }
                    // Each filter copies its group's name and colour. findGroupByGroupName depends
                    // on that copied groupName.
                    for (FilterBean f : group.filters) {
                        f.groupName = group.name;
                        f.colorStr = group.color;
                        // A max of exactly 0 is treated as unset and becomes 1.0.
                        if (f.max == 0f) {
                            f.max = 1.0f;
                        }
                    }
                }
                return filterGroups;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is also reached when both the local and the asset text are empty.
        return new ArrayList<>(0);
    }


    /**
     * Only the final group is checked: the result is true when the bean is the last filter of the
     * last group. With an empty last group, both sides are -1 and the result is true.
     */
    public static boolean isLastInGroup(List<FilterGroup> allFilters, FilterBean filterBean) {
        if (allFilters != null && allFilters.size() != 0) {
            FilterGroup lastGroup = allFilters.get(allFilters.size() - 1);
            return lastGroup.filters.indexOf(filterBean) == lastGroup.filters.size() - 1;
        }
        return false;
    }

    /**
     * A filter counts as downloaded when every file it names exists: the LUT, the image and, for
     * composites, each overlay file and the sequence directory where sequence info is set. A
     * filter that names none of these counts as downloaded.
     */
    public static boolean isDownloaded(FilterBean filter) {
        if (!TextUtils.isEmpty(filter.lutName)) {
            File lutFile = getLutFile(filter);
            // getLutFile can return the asset-pack copy, so a LUT found in the asset pack counts
            // as present.
            if (lutFile == null || !lutFile.exists()) {
                return false;
            }
        }
        if (!TextUtils.isEmpty(filter.imageName)) {
            File imageFile = getImageFile(filter);
            if (imageFile == null || !imageFile.exists()) {
                return false;
            }
        }
        if (filter instanceof CompositeFilterBean) {
            CompositeFilterBean compositeFilter = (CompositeFilterBean) filter;
            List<CompositeFilterBean.Overlay> overlays = compositeFilter.getOverlays();
            if (overlays != null) {
                for (CompositeFilterBean.Overlay overlay : overlays) {
                    if (!TextUtils.isEmpty(overlay.filename)) {
                        // getCompositeDir ends in "/", so the overlay filename is appended
                        // directly.
                        File overlayFile = new File(getCompositeDir(compositeFilter) + overlay.filename);
                        if (!overlayFile.exists()) {
                            return false;
                        }
                    }
                    if (overlay.sequenceInfo != null) {
                        // Only the sequence directory's existence is checked, not its contents.
                        File sequenceDir = new File(getSequenceDir(compositeFilter));
                        if (!sequenceDir.exists()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static DownloadState refreshDownloadState(FilterBean filter) {
        if (isDownloaded(filter)) {
            return filter.downloadState = DownloadState.SUCCESS;
        } else {
            // While a download is in progress (ING), a missing file does not switch the state to
            // FAIL.
            if (filter.downloadState != DownloadState.ING) {
                filter.downloadState = DownloadState.FAIL;
            }
        }
        return filter.downloadState;
    }

    /**
     * Deletes only the LUT and image files; composite overlays and sequence directories stay in
     * place.
     */
    public static void clearDownload(FilterBean filter) {
        filter.downloadState = DownloadState.FAIL;
        if (!TextUtils.isEmpty(filter.lutName)) {
            File lutFile = getLutFile(filter);
            if (lutFile.exists()) {
                FileUtils.deleteFile(lutFile);
            }
        }
        if (!TextUtils.isEmpty(filter.imageName)) {
            File imageFile = getImageFile(filter);
            if (imageFile.exists()) {
                FileUtils.deleteFile(imageFile);
            }
        }
    }

    public static void download(final FilterBean filter, final DownloadHelper.ProgressListener listener) {
        if (isDownloaded(filter)) {
            // An already downloaded filter reports SUCCESS to the listener at once, with an empty
            // name and zero progress and size.
            listener.onProgress("", 0, 0, filter.downloadState = DownloadState.SUCCESS);
            return;
        }
        if (filter instanceof CompositeFilterBean) {
            final CompositeFilterBean compositeFilter = (CompositeFilterBean) filter;
            File zipFile = getResourceFile(compositeFilter);
            // Composite resources arrive as one zip, which is downloaded only when it is not
            // already on disk.
            if (zipFile != null && !zipFile.exists()) {
                String zipUrl = getResourceUrl(compositeFilter);
                DownloadHelper.getInstance().download("", zipUrl, zipFile, (filename, progress, size, state) -> {
                    if (state == DownloadState.SUCCESS) {
                        if (zipFile.exists()) {
                            // On success the zip is unpacked into materialsDir, where
                            // getCompositeDir and getSequenceDir look, and then deleted. Every
                            // state is still passed on to the listener.
                            FileUtils.unzip(zipFile.getAbsolutePath(), materialsDir.getAbsolutePath());
                            zipFile.delete();
                        }
                    }
                    listener.onProgress(filename, progress, size, state);
                });
            }
        } else {
            File lutFile = getLutFile(filter);
            // The state is set to ING before any download starts, so refreshDownloadState does not
            // flip it to FAIL while files are still missing.
            filter.downloadState = DownloadState.ING;
            if (lutFile != null && !lutFile.exists()) {
                String lutUrl = getLutUrl(filter);
                // The LUT and image downloads share one listener, which receives callbacks for
                // each file separately.
                DownloadHelper.getInstance().download("", lutUrl, lutFile, listener);
            }
            if (!TextUtils.isEmpty(filter.imageName)) {
                File imageFile = getImageFile(filter);
                if (imageFile != null && !imageFile.exists()) {
                    String imageUrl = getImageUrl(filter);
                    DownloadHelper.getInstance().download("", imageUrl, imageFile, listener);
                }
            }
        }
    }

    public static LinkedList<FilterBean> collectHotFilters(List<FilterGroup> allFilters) {
        return collectHotFilters(allFilters, CollectionManager.RES_TYPE.FILTER);
    }

    /**
     * Returns the collected beans in the order of the collection list and sets collected on each
     * matched bean. A "ho_" prefix on a saved name marks the hot-package form of a LUT name.
     */
    public static LinkedList<FilterBean> collectHotFilters(List<FilterGroup> allFilters, CollectionManager.RES_TYPE type) {
        if (allFilters == null) {
            return new LinkedList<>();
        }
        List<String> collects = CollectionManager.getCollectedNames(type);
        if (collects.isEmpty()) {
            return new LinkedList<>();
        }
        // 以 ho_ 收藏、但热门分组中找不到而普通分组中存在的滤镜
        List<String> needAddHot = new ArrayList<>();
        // First pass: find "ho_" names whose LUT is in no hot group but is in a normal group. The
        // labelled break stops at the first group containing the LUT, so group order decides. If a
        // normal group holding the LUT comes before the hot group, the name counts as normal only.
        for (String collectedName : collects) {
            if (!collectedName.startsWith("ho_")) {
                continue;
            }
            boolean hotCollected = false;
            boolean normalExisted = false;
            loop:
            for (FilterGroup g : allFilters) {
                for (FilterBean f : g.filters) {
                    if (g.isHotPackage() && collectedName.equals("ho_" + f.lutName)) {
                        hotCollected = true;
                        break loop;
                    }
                    if (collectedName.equals("ho_" + f.lutName)) {
                        normalExisted = true;
                        break loop;
                    }
                }
            }
            if (!hotCollected && normalExisted) {
                needAddHot.add(collectedName);
            }
        }

        LinkedList<FilterBean> filterBeans = new LinkedList<>();
        for (String collectedName : collects) {
            for (FilterGroup g : allFilters) {
                for (FilterBean f : g.filters) {
                    String hotLutName = "ho_" + f.lutName;
                    String lutName = collectedName;
                    // Stripping "ho_" lets either saved form set the bean's collected flag, even
                    // when the bean is not added to the result.
                    if (lutName.startsWith("ho_")) {
                        lutName = lutName.substring(3);
                    }
                    if (lutName.equals(f.lutName)) {
                        f.collected = true;
                    }
                    // The bean's isHotPackageBean decides which form must match: the plain lutName
                    // for normal beans, and "ho_" plus lutName for hot ones.
                    boolean normalCollected = !f.isHotPackageBean() && collectedName.equals(f.lutName);
                    boolean hotCollected = f.isHotPackageBean() && collectedName.equals(hotLutName);
                    // This holds only when collectedName equals hotLutName and that name is in
                    // needAddHot. For example, a saved "ho_abc" with abc present only in a normal
                    // group adds that normal bean.
                    boolean twoCollect = needAddHot.contains(collectedName) && needAddHot.contains(hotLutName);
                    boolean collected = hotCollected || normalCollected;
                    if (collected) {
                        f.collected = true;
                        filterBeans.add(f);
                        // The break exits only the inner filter loop, so a matching bean in a
                        // later group can be added as well.
                        break;
                    } else if (twoCollect) {
                        // Removing the name means this fallback adds at most one bean per saved
                        // name.
                        needAddHot.remove(hotLutName);
                        f.collected = true;
                        filterBeans.add(f);
                    }
                }
            }
        }
        return filterBeans;
    }

    public static List<FilterBean> getLastEditFilters(List<FilterGroup> allFilters) {
        return getLastEditFilters(allFilters, LastEditManager.RES_TYPE.FILTER);
    }


    /**
     * For each last-edit entry, in LastEditManager order, every matching bean in every group is
     * added, with no break. Each match gets lastEdit set and the entry attached.
     */
    public static List<FilterBean> getLastEditFilters(List<FilterGroup> allFilters, LastEditManager.RES_TYPE type) {
        if (allFilters == null) {
            return new ArrayList<>();
        }
        List<LastEditBean> lastEdits = LastEditManager.getByType(type);
        List<FilterBean> filterBeans = new ArrayList<>();
        for (LastEditBean e : lastEdits) {
            for (FilterGroup g : allFilters) {
                for (FilterBean f : g.filters) {
                    boolean normal = !f.isHotPackageBean() && e.getName().equals(f.lutName);
                    boolean hot = f.isHotPackageBean() && e.getName().equals("ho_" + f.lutName);
                    if (normal || hot) {
                        f.lastEdit = true;
                        f.lastEditBean = e;
                        filterBeans.add(f);
                    }
                }
            }
        }
        return filterBeans;
    }

    public static String getCoverUrl(FilterBean filterBean) {
        // The cover folder gets the region suffix, and the file name comes from the bean's
        // language-specific cover name.
        String relPath = LanguageUtils.appendRegionSuffix("filter/covers") + File.separator + filterBean.getCoverNameByLanguage();
        return AppHelper.getInstance().getUrl(true, relPath);
    }

    /**
     * The lookup order is the asset-pack cover, then the downloaded cover in coversDir, then the
     * remote URL. The local file uses coverName, while the other two use getCoverNameByLanguage.
     */
    public static String getCoverPath(FilterBean filterBean) {
        File coverAssetFile = FilterResources.getCoverAssetFile(filterBean);
        if (coverAssetFile != null && coverAssetFile.exists()) {
            return coverAssetFile.getPath();
        }
        File coverFile = FilterResources.getCoverFile(filterBean);
        if (coverFile.exists()) {
            return coverFile.getPath();
        }
        return FilterResources.getCoverUrl(filterBean);
    }

    public static File getCoverFile(FilterBean filterBean) {
        return new File(coversDir, filterBean.coverName);
    }


    public static File getCoverAssetFile(FilterBean filterBean) {
        // Returns null when the asset pack gives no path, so callers must check for null.
        String coverAssetsAbsolutePath = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "filter/covers");
        if (coverAssetsAbsolutePath == null) {
            return null;
        }
        String regionCoverAbsolutePath = LanguageUtils.appendRegionSuffix(coverAssetsAbsolutePath);
        String filePath = regionCoverAbsolutePath + File.separator + filterBean.getCoverNameByLanguage();
        return new File(filePath);
    }

    public static File getLutAssetFile(FilterBean f) {
        if (TextUtils.isEmpty(f.lutName)) {
            return null;
        }
        // The requested asset path ends in "/", so lutName is appended directly.
        String resAssetsAbsPath = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "filter/materials/");
        if (resAssetsAbsPath == null) {
            return null;
        }
        String filterLutPath = resAssetsAbsPath + f.lutName;
        return new File(filterLutPath);
    }

    public static String getLutUrl(FilterBean filterBean) {
        String relPath = "filter/materials/" + filterBean.lutName;
        return AppHelper.getInstance().getUrl(true, relPath);
    }

    /**
     * Returns null when lutName is empty. When an asset-pack copy exists, any downloaded duplicate
     * in materialsDir is deleted on each call and the asset copy is returned. Otherwise the
     * materialsDir path is returned whether or not the file exists.
     */
    public static File getLutFile(FilterBean f) {
        if (TextUtils.isEmpty(f.lutName)) {
            return null;
        }
        File lutAssetFile = getLutAssetFile(f);
        if (lutAssetFile != null && lutAssetFile.exists()) {
            File file = new File(materialsDir, f.lutName);
            if (file.exists()) {
                FileUtils.deleteFile(file);
            }
            return lutAssetFile;
        } else {
            return new File(materialsDir, f.lutName);
        }
    }

    public static String getImageUrl(FilterBean filterBean) {
        String relPath = "filter/images/" + filterBean.imageName;
        return AppHelper.getInstance().getUrl(true, relPath);
    }

    public static File getImageFile(FilterBean f) {
        if (TextUtils.isEmpty(f.imageName)) {
            return null;
        }
        return new File(imagesDir, f.imageName);
    }

    public static String getCompositeDir(CompositeFilterBean filterBean) {
        if (filterBean == null) {
            return "";
        }
        // Returns an empty string for null; otherwise the path ends in "/" so callers can append
        // file names.
        return materialsDir + "/" + filterBean.getCompositeId() + "/";
    }

    public static String getSequenceDir(CompositeFilterBean filterBean) {
        if (filterBean == null) {
            return "";
        }
        return materialsDir + "/" + filterBean.getCompositeId() + "/seq/";
    }

    public static String getResourceUrl(CompositeFilterBean compositeFilter) {
        String relPath = "filter/resource/" + compositeFilter.getResFilename();
        return AppHelper.getInstance().getUrl(true, relPath);
    }

    public static File getResourceFile(CompositeFilterBean compositeFilter) {
        if (TextUtils.isEmpty(compositeFilter.getResFilename())) {
            return null;
        }
        return new File(resourceDir, compositeFilter.getResFilename());
    }

    /**
     * Relies on the groupName copied onto each bean during loadFilterGroups.
     */
    public static FilterGroup findGroupByGroupName(List<FilterGroup> filterGroups, FilterBean filter) {
        if (filterGroups == null || filter == null || TextUtils.isEmpty(filter.groupName)) {
            return null;
        }
        for (FilterGroup g : filterGroups) {
            if (filter.groupName.equals(g.name)) {
                return g;
            }
        }
        return null;
    }

    public static FilterGroup findGroupByBeanName(List<FilterGroup> filterGroups, FilterBean filter) {
        if (filterGroups == null || filter == null) {
            return null;
        }
        for (FilterGroup g : filterGroups) {
            for (FilterBean f : g.filters) {
                // The first group holding a bean with the same name wins.
                if (f.name.equals(filter.name)) {
                    return g;
                }
            }
        }
        return null;
    }

    public static long getFilterDirSize() {
        // Counts everything under filterDir, including the copied assets, covers and downloads.
        return FileSizeUtils.getDirSize(filterDir);
    }
}
