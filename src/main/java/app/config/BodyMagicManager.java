/*
 * Lazily creates one instance through a holder class and loads the body magic configs from a
 * bundled asset on first request. Callers receive copies made with instanceCopy, so their edits
 * never reach the cached list.
 */
package app.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.BodyMagicConfigBean;

import app.util.LanguageUtils;
import app.core.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BodyMagicManager {

    private BodyMagicManager() {
    }

    private static class InstanceHolder {
        private static final BodyMagicManager instance = new BodyMagicManager();

        public static BodyMagicManager getInstance() {
            return InstanceHolder.instance;
        }
    }

    public static BodyMagicManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private List<BodyMagicConfigBean> configs;

    /**
     * The cover folder gets a region suffix from LanguageUtils and the file name depends on
     * language; the result goes through getResourceUrl.
     */
    public String getCoverUrl(BodyMagicConfigBean config) {
        String coverPackPath = LanguageUtils.appendRegionSuffix("filter/covers");
        String coverFile = coverPackPath + File.separator + config.getCoverNameByLanguage();
        return AppHelper.getInstance().getResourceUrl(true, coverFile);
    }

    public List<BodyMagicConfigBean> getConfigsCopy() {
        if (configs == null) {
            loadConfigs();
        }
        List<BodyMagicConfigBean> list = new ArrayList<>();
        for (BodyMagicConfigBean config : configs) {
            list.add(config.instanceCopy());
        }
        return list;
    }

    /**
     * A null parse result becomes an empty list, so getConfigsCopy never iterates null.
     */
    private void loadConfigs() {
        configs = ConfigManager.loadAssetConfig("config/edit_body_magic_config.json",
                new TypeReference<List<BodyMagicConfigBean>>() {
                });
        if (configs == null) {
            configs = new ArrayList<>();
        }
    }
}
