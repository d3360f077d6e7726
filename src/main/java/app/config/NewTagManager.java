/*
 * Tracks "new" badges. reloadTags parses the bundled tag config and puts each menu key and
 * sub-item key into tagMap when its stored version is below the tag's version. isNewTag and
 * clearNewTag build keys from the current mode, so setMode must use the same mode strings as the
 * config. Clearing writes the tag version to the keyed store, so the badge stays hidden on later
 * reloads until the config's version rises.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.NewTagBean;

import app.prefs.KeyedMmkvStore;
import app.util.Assertions;
import app.util.AssetUtil;
import app.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class NewTagManager {
    public static final File baseDir;

    /**
     * Menu keys and sub-item keys share this one map; sub-item keys carry a "#" suffix.
     */
    public static final HashMap<String, NewTagBean> tagMap = new HashMap<>();

    public static final KeyedMmkvStore tagPrefs = new KeyedMmkvStore("PRETTYUP_NewTagManager");

    public static String mode = "";

    static {
        baseDir = ConfigManager.configDir;
    }

    /**
     * For example, mode "edit", type "filter", id "7" and sub-item "a" give "edit_filter_7#a". A
     * null type or id gives an empty string.
     */
    public static String buildSubItemKey(String mode, String menuType, String menuId, String subItem) {
        if (menuType == null || menuId == null) {
            return "";
        }
        return mode + "_" + menuType + "_" + menuId + "#" + subItem;
    }

    public static String buildKey(String mode, String menuType, String menuId) {
        if (menuType == null || menuId == null) {
            return "";
        }
        return mode + "_" + menuType + "_" + menuId;
    }

    public static void setMode(String mode) {
        NewTagManager.mode = mode;
    }

    public static void init() {
        reloadTags();
    }

    public static synchronized void reloadTags() {
        String configPath = "config/newtag_config.json";
        String config = AssetUtil.readAssetText(configPath);
        try {
            List<NewTagBean> newTagBeans = JsonUtils.parseJson(config, new TypeReference<List<NewTagBean>>() {
            });
            // The map is cleared only after parsing succeeds, so a parse failure keeps the
            // previous tags.
            tagMap.clear();
            for (NewTagBean tagBean : newTagBeans) {
                // Entries missing a type, id or mode trigger an assertion and are skipped.
                if (TextUtils.isEmpty(tagBean.menuType) || TextUtils.isEmpty(tagBean.menuId) || TextUtils.isEmpty(tagBean.mode)) {
                    Assertions.assertTrue(false);
                    continue;
                }
                if (!tagBean.checkVersionCode(103)) {
                    continue;
                }
                String menuKey = buildKey(tagBean.mode, tagBean.menuType, tagBean.menuId);
                // The default of -1 means a never-cleared key shows the tag for any version of 0
                // or above.
                int savedVersion = tagPrefs.readInt(menuKey, -1);
                // For example, a stored 2 against config version 3 shows the tag, and a stored 3
                // hides it.
                if (savedVersion < tagBean.version) {
                    tagMap.put(menuKey, tagBean);
                }
                // Each sub-item is checked against its own stored version, independently of the
                // parent menu key.
                List<String> subItems = tagBean.subItems;
                if (subItems != null) {
                    for (String subItemId : subItems) {
                        String subItemKey = buildSubItemKey(tagBean.mode, tagBean.menuType, tagBean.menuId, subItemId);
                        savedVersion = tagPrefs.readInt(subItemKey, -1);
                        if (savedVersion < tagBean.version) {
                            tagMap.put(subItemKey, tagBean);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Assertions.logThrowable(e);
        }
    }

    public static boolean isNewTag(String menuType, String menuId) {
        // Only the menu-level key is queried here; sub-item keys in the map are not.
        String menuKey = buildKey(mode, menuType, menuId);
        return tagMap.containsKey(menuKey);
    }

    public static void clearNewTag(String menuType, String menuId) {
        String menuKey = buildKey(mode, menuType, menuId);
        if (tagMap.containsKey(menuKey)) {
            NewTagBean tag = tagMap.remove(menuKey);
            if (tag != null) {
                // Storing the version keeps reloadTags from re-adding the tag until the config's
                // version exceeds it.
                tagPrefs.writeInt(menuKey, tag.version);
            }
        }
    }
}
