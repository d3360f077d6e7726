/*
 * Reports whether a rewarded ad should be shown, based on remote ad configuration.
 */
package app.beauty.menu;

import com.weltetec.xt.bean.RewardAdConfig;

import app.config.ConfigManager;

/**
 * 激励广告辅助工具类
 * 
 * 判断当前是否应该显示激励广告。
 */
public class RewardAdHelper {

    /**
     * 检查是否应该显示激励广告
     */
    public static boolean shouldShowRewardAd() {
        RewardAdConfig config = ConfigManager.getRewardAdConfig(false);
        // A missing config means no ad; otherwise the config's own shouldDisplayRewardAd decides.
        return config != null && config.shouldDisplayRewardAd();
    }
}
