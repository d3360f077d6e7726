/*
 * Lazily loads three bundled makeup brush colour lists from config/makeupbrush and caches each one
 * in the singleton. preload forces all three to load.
 */
package app.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.MakeupBrushColorBean;

import app.core.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class MakeupBrushConfig {
    public List<MakeupBrushColorBean> skinConfigs;
    public List<MakeupBrushColorBean> makeupConfigs;
    public List<MakeupBrushColorBean> glitterConfigs;

    public static class Holder {
        public static final MakeupBrushConfig instance = new MakeupBrushConfig();

        public static MakeupBrushConfig getInstance() {
            return instance;
        }
    }

    public static MakeupBrushConfig getInstance() {
        return MakeupBrushConfig.Holder.getInstance();
    }

    public final List<MakeupBrushColorBean> loadConfig(String configName) {
        List<MakeupBrushColorBean> resultConfigs = ConfigManager.loadAssetConfig("config/makeupbrush/" + configName, new TypeReference<List<MakeupBrushColorBean>>() {
        });
        // A null result from loadAssetConfig becomes an empty list, which the getters then cache.
        // A missing asset is therefore not retried, and the getters do not return null.
        return resultConfigs == null ? new ArrayList<>() : resultConfigs;
    }

    public List<MakeupBrushColorBean> getGlitterConfigs() {
        if (glitterConfigs == null) {
            glitterConfigs = loadConfig("glitter_config.json");
        }
        return glitterConfigs;
    }

    public List<MakeupBrushColorBean> getMakeupConfigs() {
        if (makeupConfigs == null) {
            makeupConfigs = loadConfig("makeup_config.json");
        }
        return makeupConfigs;
    }

    public List<MakeupBrushColorBean> getSkinConfigs() {
        if (skinConfigs == null) {
            skinConfigs = loadConfig("skin_config.json");
        }
        return skinConfigs;
    }

    /**
     * Loads the skin, makeup and glitter lists in that order, so later getter calls return the
     * cached lists.
     */
    public void preload() {
        getSkinConfigs();
        getMakeupConfigs();
        getGlitterConfigs();
    }

    public static String getGlitterCoverUrl(String coverName) {
        // The cover name is appended as given under the glitter covers folder, and AppHelper turns
        // that into the URL.
        return AppHelper.getInstance().getUrl(true, "makeupbrush/covers/glitter/" + coverName);
    }
}
