/*
 * Loads the template catalogue, matches it with the user's collected and last edited templates,
 * and checks, downloads or deletes each template's resource files. Files live in
 * filesDir/template, seeded from bundled assets by ensureCacheDir, and each file has a remote URL
 * under template/ with the same relative path. The catalogue comes from a downloaded config when
 * its stored version is newer than the version ConfigManager reports, otherwise from the bundled
 * asset; checkConfigVersion fetches a newer config. isTemplateReady, refreshDownloadState,
 * downloadTemplateFiles and deleteTemplateFiles walk the same set of files for a template.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.bean.template.BaseElement;
import com.weltetec.xt.bean.template.MediaElement;
import com.weltetec.xt.bean.template.TextElement;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.util.download.DownloadState;

import app.download.DownloadHelper;
import app.util.AssetUtil;
import app.util.DeviceInfo;
import app.util.FileSizeUtils;
import app.util.FontManager;
import app.core.AppHelper;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TemplateManager {
    /**
     * Holds template resources; resolveFile builds every local file path from here.
     */
    private final static File templateCacheDir = new File(ConfigManager.filesDir, "template");
    /**
     * Holds the downloaded template_config.json, apart from the resource files.
     */
    private final static File templateConfigDir = new File(ConfigManager.configDir, "template");

    /**
     * Copies the bundled template assets into the cache folder, so templates shipped with the app
     * are ready without a download.
     */
    public static void ensureCacheDir() {
        if (!templateCacheDir.exists()) {
            templateCacheDir.mkdirs();
        }
        AssetUtil.copyAssets("template", templateCacheDir.getPath());
    }

    /**
     * A null versionBean does nothing; otherwise the remote template config version is compared
     * with the stored one.
     */
    public static void checkConfigVersion(VersionBean versionBean) {
        if (versionBean == null) {
            return;
        }
        int templateConfigVersion = versionBean.templateConfigVersion;
        int localConfigVersion = ConfigManager.getConfigInt("TemplateConfigVersion", 0);
        downloadTemplateConfig(templateConfigVersion, localConfigVersion);
    }

    /**
     * Downloads only when the remote version is higher. The version is stored only on SUCCESS, so
     * a failed download is retried on the next check, and loadTemplateGroups keeps using the
     * previous source meanwhile.
     */
    private static void downloadTemplateConfig(int cfgVer, int localCfgVer) {
        if (localCfgVer >= cfgVer) {
            return;
        }
        File file = new File(templateConfigDir, "template_config.json");
        String configPathNew = AppHelper.getInstance().getResourceUrl(true, "config_150/template/template_config.json");
        DownloadHelper.getInstance().download("", configPathNew, file, (tag, current, total, downloadState) -> {
            if (downloadState == DownloadState.SUCCESS) {
                ConfigManager.putConfigInt("TemplateConfigVersion", cfgVer);
            }
        });
    }

    /**
     * Example: reported templateConfigVersion 2, stored 4 and the file present, so the downloaded
     * JSON is read; stored 2 or an empty file falls back to the asset. Groups needing more RAM
     * than the device has are removed, and each remaining template gets its group's name. Any
     * exception during parsing or filtering gives an empty list rather than a partial one.
     */
    public static List<TemplateGroup> loadTemplateGroups() {
        VersionBean versionBean = ConfigManager.getVersion();
        int assetCfgVer = versionBean != null ? versionBean.templateConfigVersion : 0;
        int localCfgVer = ConfigManager.getConfigInt("TemplateConfigVersion", 0);
        String json = null;
        List<TemplateGroup> templateGroupList;

        File file = new File(templateConfigDir, "template_config.json");
        if (localCfgVer > assetCfgVer && file.exists()) {
            json = FileUtils.readString(file.getPath());
        }
        if (TextUtils.isEmpty(json)) {
            json = AssetUtil.readAssetText("config/template_config.json");
        }
        try {
            if (json != null && !json.isEmpty()) {
                templateGroupList = JsonUtils.readValue(json, new TypeReference<List<TemplateGroup>>() {
                });
                int deviceTotalRam = DeviceInfo.getTotalRamGb();
                Iterator<TemplateGroup> iterator = templateGroupList.iterator();
                while (iterator.hasNext()) {
                    TemplateGroup group = iterator.next();
                    // 小于最低内存，移除
                    if (group.minRam > 0 && deviceTotalRam < group.minRam) {
                        iterator.remove();
                        continue;
                    }
                    // 填充分组名
                    for (TemplateBean bean : group.templates) {
                        bean.groupName = group.name;
                    }
                }
            } else {
                templateGroupList = new ArrayList<>(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            templateGroupList = new ArrayList<>(0);
        }

        return templateGroupList;
    }

    public static LinkedList<TemplateBean> getCollectedTemplates(List<TemplateGroup> groupList) {
        return getCollectedTemplatesByType(groupList, CollectionManager.RES_TYPE.TEMPLATE);
    }

    /**
     * Collected names are plain template IDs, or ho_ plus an ID for hot package entries. The
     * result follows the order of the collection list, and matching templates get collected set to
     * true; this method never sets it back to false. A null group list or an empty collection
     * gives an empty list.
     */
    public static LinkedList<TemplateBean> getCollectedTemplatesByType(List<TemplateGroup> groupList, CollectionManager.RES_TYPE type) {
        if (groupList == null) {
            return new LinkedList<>();
        }

        List<String> collectionList = CollectionManager.getCollectionNames(type);
        if (collectionList.isEmpty()) {
            return new LinkedList<>();
        }

        // 找到没有配置的热门收藏
        List<String> hotNoInConfigList = new ArrayList<>();
        // Only ho_ names can enter the leftover list; they are the ones whose first matching
        // template sits outside a hot package group.
        for (String s : collectionList) {
            if (!s.startsWith("ho_")) {
                continue;
            }

            // 是否存在热门
            boolean noExist = true;
            // 是否在config中配置
            boolean inConfigList = false;

            // 只看第一个匹配的模板
            groupLoop:
            for (TemplateGroup group : groupList) {
                for (TemplateBean templateBean : group.templates) {
                    // The first template with a matching ID decides: in a hot package group the
                    // name counts as still configured there; in any other group it goes to the
                    // leftover list. No match at all leaves it out.
                    if (group.isHotPackage() && s.equals("ho_" + templateBean.templateId)) {
                        noExist = false;
                        break groupLoop;
                    }
                    if (s.equals("ho_" + templateBean.templateId)) {
                        inConfigList = true;
                        break groupLoop;
                    }
                }
            }

            if (noExist && inConfigList) {
                hotNoInConfigList.add(s);
            }
        }

        LinkedList<TemplateBean> anyList = new LinkedList<>();
        for (String collectName : collectionList) {
            for (TemplateGroup group : groupList) {
                for (TemplateBean templateBean : group.templates) {
                    // Strips the ho_ prefix so every template with the same ID is marked
                    // collected, hot or not, even when it is not added to the result.
                    String beanId = collectName.startsWith("ho_") ? collectName.substring(3) : collectName;
                    if (beanId.equals("" + templateBean.templateId)) {
                        templateBean.collected = true;
                    }
                    String hotPkgName = "ho_" + templateBean.templateId;

                    boolean isCollectName = !templateBean.isHotPackageBean() && collectName.equals(String.valueOf(templateBean.templateId));
                    boolean isHotName = templateBean.isHotPackageBean() && collectName.equals(hotPkgName);
                    // True when both this collected name and this template's ho_ name are in the
                    // leftover list; removing the ho_ name below lets that template be added at
                    // most once this way. Example: ho_7 whose first match is template 7 in a
                    // normal group is listed; if that template is not a hot package bean, neither
                    // direct test matches, so it is added here and ho_7 removed.
                    boolean isHotNoInConfigName = hotNoInConfigList.contains(collectName) && hotNoInConfigList.contains(hotPkgName);
                    // 收藏了
                    if (isHotName || isCollectName) {
                        templateBean.collected = true;
                        anyList.add(templateBean);
                        // Stops scanning this group only; later groups are still checked for the
                        // same name.
                        break;
                    }
                    // 存在相同的id，是热门除外
                    else if (isHotNoInConfigName) {
                        hotNoInConfigList.remove(hotPkgName);
                        templateBean.collected = true;
                        anyList.add(templateBean);
                    }
                }
            }
        }
        return anyList;
    }

    public static List<TemplateBean> getLastEditTemplates(List<TemplateGroup> groupList) {
        return getLastEditTemplatesByType(groupList, LastEditManager.RES_TYPE.TEMPLATE);
    }

    /**
     * Follows LastEditManager's order. There is no break, so a template matching an entry is added
     * once for every group that holds it, each time with lastEdit set and the LastEditBean
     * attached. Hot package beans match ho_ plus the ID, other beans the bare ID.
     */
    public static List<TemplateBean> getLastEditTemplatesByType(List<TemplateGroup> groupList, LastEditManager.RES_TYPE type) {
        if (groupList == null) {
            return new ArrayList<>();
        }
        List<LastEditBean> dataList = LastEditManager.getByType(type);
        List<TemplateBean> anyList = new ArrayList<>();
        for (LastEditBean edit : dataList) {
            for (TemplateGroup group : groupList) {
                for (TemplateBean templateBean : group.templates) {
                    boolean isEditName = !templateBean.isHotPackageBean() && edit.getName().equals(String.valueOf(templateBean.templateId));
                    boolean isHotName = templateBean.isHotPackageBean() && edit.getName().equals("ho_" + templateBean.templateId);
                    if (isEditName || isHotName) {
                        templateBean.lastEdit = true;
                        templateBean.lastEditBean = edit;
                        anyList.add(templateBean);
                    }
                }
            }
        }
        return anyList;
    }

    /**
     * A template without elements counts as ready. Returns false at the first missing file, widget
     * first, then per element. Media elements get srcImage and useImage pointed at their local
     * file even when it does not exist yet. Font effects and backgrounds count as files only when
     * their value contains .webp.
     */
    public static boolean isTemplateReady(TemplateBean bean) {
        if (bean.elements == null) {
            return true;
        }
        if (!TextUtils.isEmpty(bean.widgetName)) {
            File widgetFile = resolveFile("encrypt/widget_webp/", bean.widgetName);
            if (!widgetFile.exists()) {
                return false;
            }
        }
        for (BaseElement element : bean.elements) {
            if (element instanceof MediaElement) {
                MediaElement mediaElement = (MediaElement) element;
                if (!TextUtils.isEmpty(mediaElement.mediaFileName)) {
                    mediaElement.srcImage = resolveFile("default_image_webp/", mediaElement.mediaFileName).getPath();
                    mediaElement.useImage = resolveFile("default_image_webp/", mediaElement.mediaFileName).getPath();
                    File file = resolveFile("default_image_webp/", mediaElement.mediaFileName);
                    if (!file.exists()) {
                        return false;
                    }
                }
            } else if (element instanceof TextElement) {
                TextElement textElement = (TextElement) element;
                if (!TextUtils.isEmpty(textElement.fontName)) {
                    // The file name comes from FontManager, so the check uses the mapped name, not
                    // fontName itself.
                    File file = resolveFile("font/", FontManager.getInstance().getFontFileName(textElement.fontName));
                    if (!file.exists()) {
                        return false;
                    }
                }
                if (!TextUtils.isEmpty(textElement.fontFx) && textElement.fontFx.contains(".webp")) {
                    File file = resolveFile("fonttexture_webp/", textElement.fontFx);
                    if (!file.exists()) {
                        return false;
                    }
                }
                if (!TextUtils.isEmpty(textElement.fontBack) && textElement.fontBack.contains(".webp")) {
                    File file = resolveFile("fonttexture_webp/", textElement.fontBack);
                    if (!file.exists()) {
                        return false;
                    }

                }
            }
        }
        return true;
    }

    /**
     * A null bean reports FAIL without storing anything. A template that is not ready keeps ING so
     * a running download is not shown as failed; any other state becomes FAIL.
     */
    public static DownloadState refreshDownloadState(TemplateBean bean) {
        if (bean == null) {
            return DownloadState.FAIL;
        }
        if (isTemplateReady(bean)) {
            bean.downloadState = DownloadState.SUCCESS;
        } else {
            if (DownloadState.ING != bean.downloadState) {
                bean.downloadState = DownloadState.FAIL;
            }
        }
        return bean.downloadState;
    }

    /**
     * Removes the same files isTemplateReady checks. Fonts and textures are found by name, so a
     * file also used by another template is removed for it too.
     */
    public static void deleteTemplateFiles(TemplateBean bean) {
        if (bean == null || bean.elements == null) {
            return;
        }
        if (!TextUtils.isEmpty(bean.widgetName)) {
            File file = resolveFile("encrypt/widget_webp/", bean.widgetName);
            FileUtils.delete(file);
        }
        for (BaseElement element : bean.elements) {
            if (element instanceof MediaElement) {
                MediaElement mediaElement = (MediaElement) element;
                if (!TextUtils.isEmpty(mediaElement.mediaFileName)) {
                    File file = resolveFile("default_image_webp/", mediaElement.mediaFileName);
                    FileUtils.delete(file);
                }
            } else if (element instanceof TextElement) {
                TextElement textElement = (TextElement) element;
                if (!TextUtils.isEmpty(textElement.fontName)) {
                    File file = resolveFile("font/", FontManager.getInstance().getFontFileName(textElement.fontName));
                    FileUtils.delete(file);
                }
                if (!TextUtils.isEmpty(textElement.fontFx) && textElement.fontFx.contains(".webp")) {
                    File file = resolveFile("fonttexture_webp/", textElement.fontFx);
                    FileUtils.delete(file);
                }
                if (!TextUtils.isEmpty(textElement.fontBack) && textElement.fontBack.contains(".webp")) {
                    File file = resolveFile("fonttexture_webp/", textElement.fontBack);
                    FileUtils.delete(file);
                }
            }
        }
    }

    /**
     * Reports SUCCESS with zero sizes at once when everything is present. Otherwise one download
     * starts for each missing file, all reporting to the same listener, so it receives separate
     * callbacks for each file.
     */
    public static void downloadTemplateFiles(TemplateBean bean, DownloadHelper.ProgressListener progressListener) {
        if (isTemplateReady(bean)) {
            progressListener.onProgress("", 0, 0, bean.downloadState = DownloadState.SUCCESS);
            return;
        }
        if (bean.elements == null) {
            progressListener.onProgress("", 0, 0, bean.downloadState = DownloadState.SUCCESS);
            return;
        }

        if (!TextUtils.isEmpty(bean.widgetName)) {
            File file = resolveFile("encrypt/widget_webp/", bean.widgetName);
            if (!file.exists()) {
                // The remote URL mirrors the local path: widget w is fetched from
                // template/encrypt/widget_webp/w.
                String url = getDownloadUrl("encrypt/widget_webp/", bean.widgetName);
                DownloadHelper.getInstance().download("", url, file, progressListener);
            }
        }
        for (BaseElement element : bean.elements) {
            if (element instanceof MediaElement) {
                MediaElement mediaElement = (MediaElement) element;
                if (!TextUtils.isEmpty(mediaElement.mediaFileName)) {
                    // Sets the element's image paths before downloading, matching what
                    // isTemplateReady sets.
                    mediaElement.srcImage = resolveFile("default_image_webp/", mediaElement.mediaFileName).getPath();
                    mediaElement.useImage = resolveFile("default_image_webp/", mediaElement.mediaFileName).getPath();
                    File file = resolveFile("default_image_webp/", mediaElement.mediaFileName);
                    if (!file.exists()) {
                        String url = getDownloadUrl("default_image_webp/", mediaElement.mediaFileName);
                        DownloadHelper.getInstance().download("", url, file, progressListener);
                    }
                }
            } else if (element instanceof TextElement) {
                TextElement textElement = (TextElement) element;
                if (!TextUtils.isEmpty(textElement.fontName)) {
                    File file = resolveFile("font/", FontManager.getInstance().getFontFileName(textElement.fontName));
                    if (!file.exists()) {
                        String url = getDownloadUrl("font/", FontManager.getInstance().getFontFileName(textElement.fontName));
                        DownloadHelper.getInstance().download("", url, file, progressListener);
                    }
                }
                if (!TextUtils.isEmpty(textElement.fontFx) && textElement.fontFx.contains(".webp")) {
                    File file = resolveFile("fonttexture_webp/", textElement.fontFx);
                    if (!file.exists()) {
                        String url = getDownloadUrl("fonttexture_webp/", textElement.fontFx);
                        DownloadHelper.getInstance().download("", url, file, progressListener);
                    }
                }
                if (!TextUtils.isEmpty(textElement.fontBack) && textElement.fontBack.contains(".webp")) {
                    File file = resolveFile("fonttexture_webp/", textElement.fontBack);
                    if (!file.exists()) {
                        String url = getDownloadUrl("fonttexture_webp/", textElement.fontBack);
                        DownloadHelper.getInstance().download("", url, file, progressListener);
                    }
                }
            }
        }
    }

    /**
     * Folder names carry their trailing slash and are joined directly: font/ with a.ttf gives
     * filesDir/template/font/a.ttf.
     */
    public static File resolveFile(String folderName, String fileName) {
        File cacheDir = templateCacheDir;
        return new File(cacheDir, folderName + fileName);
    }

    /**
     * Same relative path as resolveFile, prefixed with template/ and passed to getResourceUrl.
     */
    static String getDownloadUrl(String folder, String fileName) {
        return AppHelper.getInstance().getResourceUrl(true, "template/" + folder + fileName);
    }

    /**
     * Null for a null bean; otherwise the local large cover file, which may not exist.
     */
    public static File getCoverFile(TemplateBean bean) {
        if (bean == null) {
            return null;
        } else {
            return resolveFile("cover/", getTemplateThumbnailName(bean.templateId));
        }
    }

    /**
     * Remote counterpart of getCoverFile; a null bean gives an empty string.
     */
    public static String getCoverUrl(TemplateBean bean) {
        if (bean == null) {
            return "";
        } else {
            return AppHelper.getInstance().getResourceUrl(true, "template/cover/" + getTemplateThumbnailName(bean.templateId));
        }
    }

    /**
     * Local list cover for the bean; null for a null bean.
     */
    public static File getThumbCoverFile(TemplateBean bean) {
        if (bean == null) {
            return null;
        } else {
            return resolveFile("thumbCover/", getListCoverFileName(bean.templateId));
        }
    }

    public static String getThumbCoverUrl(TemplateBean bean) {
        if (bean == null) {
            return "";
        } else {
            return AppHelper.getInstance().getResourceUrl(true, "template/thumbCover/" + getListCoverFileName(bean.templateId));
        }
    }

    /**
     * Example: ID 42 gives listcover_thumbnail_42.webp.
     */
    static String getListCoverFileName(int templateId) {
        return String.format("listcover_thumbnail_%s.webp", templateId);
    }

    /**
     * Example: ID 42 gives template_thumbnail_42.webp.
     */
    static String getTemplateThumbnailName(int id) {
        return String.format("template_thumbnail_%s.webp", id);
    }

    /**
     * Covers the whole cache folder, bundled copies from ensureCacheDir included.
     */
    public static long getCacheSize() {
        return FileSizeUtils.getSize(templateCacheDir);
    }

    /**
     * Resolves under font/ without mapping the name through FontManager.
     */
    public static File getFontFile(String finalFontName) {
        return resolveFile("font/", finalFontName);
    }
}
