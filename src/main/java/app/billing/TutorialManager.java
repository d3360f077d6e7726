package app.billing;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.weltetec.xt.bean.VersionBean;
import com.weltetec.xt.bean.tutorial.TutorialBean;
import com.weltetec.xt.bean.tutorial.TutorialTagBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.util.download.DownloadState;

import app.config.ConfigManager;
import app.core.AppHelper;
import app.download.DownloadHelper;
import app.util.AssetUtil;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tutorials: their catalog and tags (config/tutorial_config.json and
 * config/tutorial_tag_config.json, or the newer copies the server sent), and their videos, which
 * come from the tutorial pack when it is installed and are downloaded one by one otherwise.
 */
public class TutorialManager {
    public static final File bannerDir = new File(ConfigManager.filesDir, "ui/banner");
    public static final File videoDir = new File(ConfigManager.filesDir, "tutorial");
    public static List<TutorialBean> tutorials;
    public static List<TutorialTagBean> tags;

    /** Where a banner image of that name is kept once downloaded (it may not exist yet). */
    public static String resolveBannerPath(String name) {
        return new File(bannerDir, name).getPath();
    }

    public static synchronized List<TutorialBean> getTutorials() {
        if (tutorials == null) {
            VersionBean version = ConfigManager.getVersion();
            tutorials = loadConfig("tutorial_config.json", version != null ? version.tutorialConfigVersion : 0,
                    "TutorialConfigVersion", new TypeReference<List<TutorialBean>>() {
                    });
        }
        for (TutorialBean bean : tutorials) {
            if (bean.downloadState != DownloadState.ING) {
                bean.downloadState = new File(getTutorialLocalPath(bean)).exists() ? DownloadState.SUCCESS : DownloadState.FAIL;
            }
        }
        return tutorials;
    }

    public static synchronized List<TutorialTagBean> getTutorialTags() {
        if (tags == null) {
            VersionBean version = ConfigManager.getVersion();
            tags = loadConfig("tutorial_tag_config.json", version != null ? version.tutorialTagConfigVersion : 0,
                    "TutorialTagConfigVersion", new TypeReference<List<TutorialTagBean>>() {
                    });
        }
        return tags;
    }

    public static List<String> getTutorialTagNames() {
        List<String> names = new ArrayList<>();
        for (TutorialTagBean tag : getTutorialTags()) {
            names.add(tag.getCategoryNameStr());
        }
        return names;
    }

    /** A tag's components are positions in the tutorial list; a tag without any lists them all. */
    public static List<TutorialBean> getTutorialsByTag(TutorialTagBean tag) {
        List<TutorialBean> all = getTutorials();
        if (tag == null || tag.components == null || tag.components.isEmpty()) {
            return new ArrayList<>(all);
        }
        List<TutorialBean> result = new ArrayList<>();
        for (Integer index : tag.components) {
            if (index != null && index >= 0 && index < all.size()) {
                result.add(all.get(index));
            }
        }
        return result;
    }

    /** Tutorials whose title, name or keywords hold the text, ignoring case. */
    public static List<TutorialBean> searchTutorials(String text) {
        List<TutorialBean> result = new ArrayList<>();
        String key = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        for (TutorialBean bean : getTutorials()) {
            StringBuilder words = new StringBuilder(bean.getTitleByLanguage()).append('\n').append(bean.getNameByLanguage());
            for (String keyword : bean.getKeywords()) {
                words.append('\n').append(keyword);
            }
            if (words.toString().toLowerCase(Locale.ROOT).contains(key)) {
                result.add(bean);
            }
        }
        return result;
    }

    public static TutorialBean findTutorial(Tutorials tutorial) {
        for (TutorialBean bean : getTutorials()) {
            if (tutorial.getTag().equals(bean.tag)) {
                return bean;
            }
        }
        return null;
    }

    public static Tutorials toTutorialEnum(TutorialBean bean) {
        for (Tutorials tutorial : Tutorials.values()) {
            if (tutorial.getTag().equals(bean.tag)) {
                return tutorial;
            }
        }
        return null;
    }

    /** The video in the tutorial pack when the pack is installed, else the downloaded copy. */
    public static String getTutorialLocalPath(TutorialBean bean) {
        String name = bean.tag + ".mp4";
        GPDeliveryManager delivery = GPDeliveryManager.INS;
        if (delivery.isTutorialReady()) {
            String path = delivery.getAbsoluteAssetPath(delivery.getTutorialPackName(), name);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return new File(videoDir, name).getPath();
    }

    /** Fetches the video from the server's tutorial folder unless it is on the device already. */
    public static void download(TutorialBean bean, DownloadHelper.ProgressListener listener) {
        File target = new File(getTutorialLocalPath(bean));
        if (target.exists()) {
            bean.downloadState = DownloadState.SUCCESS;
            listener.onProgress(target.getPath(), target.length(), target.length(), DownloadState.SUCCESS);
            return;
        }
        bean.downloadState = DownloadState.ING;
        String url = AppHelper.getInstance().getResourceUrl(true, "tutorial/" + target.getName());
        DownloadHelper.getInstance().download("", url, target, (id, progress, total, state) -> {
            if (state != DownloadState.ING) {
                bean.downloadState = state;
            }
            listener.onProgress(id, progress, total, state);
        });
    }

    private static <T> List<T> loadConfig(String name, int assetVersion, String versionKey, TypeReference<List<T>> type) {
        String json = null;
        File file = new File(ConfigManager.configDir, name);
        if (ConfigManager.getConfigInt(versionKey, 0) > assetVersion && file.exists()) {
            json = FileUtils.readString(file.getPath());
        }
        if (TextUtils.isEmpty(json)) {
            json = AssetUtil.readAssetText("config/" + name);
        }
        try {
            if (!TextUtils.isEmpty(json)) {
                return JsonUtils.readValue(json, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(0);
    }
}
