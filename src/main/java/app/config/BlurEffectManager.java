/*
 * Resolves blur effect cover images and lazily loads the blur effect list from a bundled asset,
 * dropping effects the device cannot meet. getEffects and isProEffectByName load the list on first
 * use; once set, it is never reloaded.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.BlurEffect;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.util.AssetUtil;
import app.util.DeviceInfo;
import app.core.AppHelper;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BlurEffectManager {
    private static List<BlurEffect> effects;

    /**
     * Returns null when the delivery manager gives no folder for the resource pack; the file
     * itself may still be absent.
     */
    public static File getBlurCoverFile(String coverName) {
        GPDeliveryManager gpDeliveryManager = GPDeliveryManager.INS;
        String assetPath = gpDeliveryManager.getAbsoluteAssetPath(gpDeliveryManager.getResourcePackName(), "blurEffect/covers/");
        if (assetPath == null) {
            return null;
        }
        return new File(assetPath, coverName);
    }

    /**
     * Empty names give an empty string; otherwise the local pack file path if it exists, else the
     * remote resource URL.
     */
    public static String getBlurCoverUrl(String coverName) {
        if (TextUtils.isEmpty(coverName)) {
            return "";
        } else {
            final File blurCoverFile = getBlurCoverFile(coverName);
            if (blurCoverFile != null && blurCoverFile.exists()) {
                return blurCoverFile.getPath();
            } else {
                return AppHelper.getInstance().getResourceUrl(true, "blurEffect/covers/" + coverName);
            }
        }
    }

    public static List<BlurEffect> getEffects() {
        if (effects == null) {
            loadEffects();
        }
        return effects;
    }

    /**
     * A negative minDeviceLevel or a minRam of zero or less means no requirement. Example: minRam
     * 6 on a 4 GB device skips the effect. On any exception the list becomes empty and stays so,
     * since later calls see it as loaded.
     */
    public static void loadEffects() {
        if (effects != null) {
            return;
        }
        try {
            final String s = AssetUtil.readAssetText("config/blur_effect_config.json");
            List<BlurEffect> configList = JsonUtils.readValue(s, new TypeReference<List<BlurEffect>>() {
            });
            effects = new ArrayList<>();
            if (configList != null) {
                // 当前设备的内存
                int deviceTotalRam = DeviceInfo.getTotalRamGb();
                for (BlurEffect blurEffect : configList) {
                    if (blurEffect.minDeviceLevel >= 0 && blurEffect.minDeviceLevel > DevicePerformance.getDeviceTier()) {
                        continue;
                    }
                    if (blurEffect.minRam > 0 && blurEffect.minRam > deviceTotalRam) {
                        continue;
                    }
                    effects.add(blurEffect);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            effects = new ArrayList<>();
        }
    }

    /**
     * Uses the first effect whose name matches; unknown or empty names are not pro.
     */
    public static boolean isProEffectByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        List<BlurEffect> effects = getEffects();
        for (BlurEffect effect : effects) {
            if (name.equals(effect.name)) {
                return effect.isProEffect();
            }
        }
        return false;
    }
}
