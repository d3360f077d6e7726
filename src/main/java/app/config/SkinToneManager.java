/*
 * Single lazily created manager that loads the skin tone group from a bundled asset once and hands
 * out copies of it. Cover images resolve to remote resource URLs, while the cold, tone and warm
 * LUTs resolve through the asset delivery manager under skintone/.
 */
package app.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.bean.SkinToneGroup;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;

import app.core.AppHelper;
import app.util.FileUtils;

public class SkinToneManager {

    private SkinToneManager() {
    }

    private static class InstanceHolder {
        private static final SkinToneManager instance = new SkinToneManager();

        public static SkinToneManager getInstance() {
            return instance;
        }
    }

    public static SkinToneManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private SkinToneGroup cachedGroup;

    /**
     * The cover name depends on language and is fetched remotely via getResourceUrl.
     */
    public String getCoverUrl(SkinToneBean bean) {
        String coverPackPath = "skintone/covers/" + bean.getCoverNameByLanguage();
        return AppHelper.getInstance().getResourceUrl(true, coverPackPath);
    }

    public String getColdLutPath(SkinToneBean bean) {
        return AssetsDeliveryManager.getInstance().getFilePath("skintone/" + bean.coldLut.lutName);
    }

    public String getToneLutPath(SkinToneBean bean) {
        return AssetsDeliveryManager.getInstance().getFilePath("skintone/" + bean.toneLut.lutName);
    }

    public String getWarmLutPath(SkinToneBean bean) {
        return AssetsDeliveryManager.getInstance().getFilePath("skintone/" + bean.warmLut.lutName);
    }

    /**
     * Returns instanceCopy of the cached group so callers can change it freely.
     */
    public SkinToneGroup getSkinToneGroup() {
        if (cachedGroup == null) {
            loadConfig();
        }
        return cachedGroup.instanceCopy();
    }

    /**
     * A null parse result becomes an empty group, so getSkinToneGroup never copies null.
     */
    private synchronized void loadConfig() {
        cachedGroup = ConfigManager.loadAssetConfig("config/skin_tone_config.json", new TypeReference<SkinToneGroup>() {
        });

        if (cachedGroup == null) {
            cachedGroup = new SkinToneGroup();
        }
    }

    //基础资源是否准备好
    public boolean isResourceReady(SkinToneBean bean) {
        // All three LUT files, warm, cold and tone, must exist; any one missing makes the bean not
        // ready, as does a null bean.
        if (bean == null) {
            return false;
        }
        return FileUtils.exists(getWarmLutPath(bean))
                && FileUtils.exists(getColdLutPath(bean))
                && FileUtils.exists(getToneLutPath(bean));
    }
}
