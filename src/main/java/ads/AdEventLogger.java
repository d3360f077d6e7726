package ads;

import app.billing.EventReporter;

/**
 * 广告事件日志工具类
 * 负责统一管理广告相关的事件埋点上报
 */
public class AdEventLogger {

    /**
     * Every event in this class is reported with this version tag.
     */
    private static final String VERSION_181 = "1.8.1";

    /**
     * 安全发送事件
     */
    public static void sendEvent(String eventName, String version) {
        // Catches any Exception from EventReporter and only prints it, so reporting never throws
        // to the caller.
        try {
            EventReporter.report(eventName, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========== 激励广告请求相关事件 (1.8.1) ==========

    /**
     * 记录激励广告请求出现loading
     */
    public static void logRewardLoadingShown() {
        // Event names go to EventReporter as exact strings. Changing any character creates a
        // different event key.
        sendEvent("激励广告_请求_出现loading", VERSION_181);
    }

    /**
     * 记录激励广告请求时缓存池已有广告
     */
    public static void logRewardCachePoolHasAd() {
        sendEvent("激励广告_请求_缓存池已有广告", VERSION_181);
    }

    /**
     * 记录请求失败-解锁
     */
    public static void logRewardRequestFailedUnlock() {
        sendEvent("激励广告_请求失败_解锁", VERSION_181);
    }

    /**
     * 记录请求成功-成功播放
     */
    public static void logRewardRequestSucceededPlay() {
        sendEvent("激励广告_请求成功_成功播放", VERSION_181);
    }

    /**
     * 记录请求成功-解锁
     */
    public static void logRewardRequestSucceededUnlock() {
        sendEvent("激励广告_请求成功_解锁", VERSION_181);
    }

    // ========== 激励广告全局请求相关事件 (1.8.1) ==========

    /**
     * 记录全局请求-发起请求
     */
    public static void logRewardGlobalRequestSent() {
        // Global request events come in pairs, one when a request is sent and one when it
        // succeeds.
        sendEvent("激励广告_全局请求_发起请求", VERSION_181);
    }

    /**
     * 记录全局请求-请求成功
     */
    public static void logRewardGlobalRequestSucceeded() {
        sendEvent("激励广告_全局请求_请求成功", VERSION_181);
    }

    // ========== 激励广告请求loading相关事件 (1.8.1) ==========

    /**
     * 记录请求-loading-请求成功
     */
    public static void logRewardRequestLoadingSucceeded() {
        sendEvent("激励广告_请求_loading_请求成功", VERSION_181);
    }

    // ========== 激励广告请求耗时相关事件 (1.8.1) ==========

    /**
     * 记录请求耗时0-0.5
     */
    public static void logRewardRequestDuration0_0_5() {
        // Duration buckets are 0 to 0.5, 0.5 to 1, 1 to 2, 2 to 3, and 3 upward. In method and
        // event names an underscore marks the decimal point, so 0_0_5 means 0 to 0.5.
        sendEvent("激励广告_请求耗时_0_0_5", VERSION_181);
    }

    /**
     * 记录请求耗时0.5-1
     */
    public static void logRewardRequestDuration0_5_1() {
        sendEvent("激励广告_请求耗时_0_5_1", VERSION_181);
    }

    /**
     * 记录请求耗时1-2
     */
    public static void logRewardRequestDuration1_2() {
        sendEvent("激励广告_请求耗时_1_2", VERSION_181);
    }

    /**
     * 记录请求耗时2-3
     */
    public static void logRewardRequestDuration2_3() {
        sendEvent("激励广告_请求耗时_2_3", VERSION_181);
    }

    /**
     * 记录请求耗时3以上
     */
    public static void logRewardRequestDuration3Plus() {
        sendEvent("激励广告_请求耗时_3以上", VERSION_181);
    }

    // ========== 插屏广告事件 (1.8.1) ==========

    /**
     * 记录插屏广告-全局请求-发起请求
     */
    public static void logInterstitialGlobalRequestSent() {
        sendEvent("插屏广告_全局请求_发起请求", VERSION_181);
    }

    /**
     * 记录插屏广告-全局请求-请求成功
     */
    public static void logInterstitialGlobalRequestSucceeded() {
        sendEvent("插屏广告_全局请求_请求成功", VERSION_181);
    }

    /**
     * 记录插屏广告-请求耗时-0~0.5
     */
    public static void logInterstitialRequestDuration0_0_5() {
        sendEvent("插屏广告_请求耗时_0_0_5", VERSION_181);
    }

    /**
     * 记录插屏广告-请求耗时-0.5~1
     */
    public static void logInterstitialRequestDuration0_5_1() {
        sendEvent("插屏广告_请求耗时_0_5_1", VERSION_181);
    }

    /**
     * 记录插屏广告-请求耗时-1~2
     */
    public static void logInterstitialRequestDuration1_2() {
        sendEvent("插屏广告_请求耗时_1_2", VERSION_181);
    }

    /**
     * 记录插屏广告-请求耗时-2~3
     */
    public static void logInterstitialRequestDuration2_3() {
        sendEvent("插屏广告_请求耗时_2_3", VERSION_181);
    }

    /**
     * 记录插屏广告-请求耗时-3以上
     */
    public static void logInterstitialRequestDuration3Plus() {
        sendEvent("插屏广告_请求耗时_3以上", VERSION_181);
    }

    // ========== Banner广告事件 (1.8.1) ==========

    /**
     * 记录banner广告-全局请求-发起请求
     */
    public static void logBannerGlobalRequestSent() {
        // Case matters here. This group uses "Banner", while the page and duration events use
        // "banner".
        sendEvent("Banner广告_全局请求_发起请求", VERSION_181);
    }

    /**
     * 记录banner广告-全局请求-请求成功
     */
    public static void logBannerGlobalRequestSucceeded() {
        sendEvent("Banner广告_全局请求_请求成功", VERSION_181);
    }

    /**
     * 记录banner广告-相册页-成功展示
     */
    public static void logBannerAlbumShown() {
        // Each page has a shown event and an entries event. They are reported separately.
        sendEvent("banner广告_相册页_成功展示", VERSION_181);
    }

    /**
     * 记录banner广告-相册页-进入次数
     */
    public static void logBannerAlbumEntries() {
        sendEvent("banner广告_相册页_进入次数", VERSION_181);
    }

    /**
     * 记录banner广告-编辑完成页-成功展示
     */
    public static void logBannerEditDoneShown() {
        sendEvent("banner广告_编辑完成页_成功展示", VERSION_181);
    }

    /**
     * 记录banner广告-编辑完成页-进入次数
     */
    public static void logBannerEditDoneEntries() {
        sendEvent("banner广告_编辑完成页_进入次数", VERSION_181);
    }

    /**
     * 记录banner广告-自拍完成页-成功展示
     */
    public static void logBannerSelfieDoneShown() {
        sendEvent("banner广告_自拍完成页_成功展示", VERSION_181);
    }

    /**
     * 记录banner广告-自拍完成页-进入次数
     */
    public static void logBannerSelfieDoneEntries() {
        sendEvent("banner广告_自拍完成页_进入次数", VERSION_181);
    }

    /**
     * 记录banner广告-设置页-成功展示
     */
    public static void logBannerSettingsShown() {
        sendEvent("banner广告_设置页_成功展示", VERSION_181);
    }

    /**
     * 记录banner广告-设置页-进入次数
     */
    public static void logBannerSettingsEntries() {
        sendEvent("banner广告_设置页_进入次数", VERSION_181);
    }

    /**
     * 记录banner广告-请求耗时-0~0.5
     */
    public static void logBannerRequestDuration0_0_5() {
        sendEvent("banner广告_请求耗时_0_0_5", VERSION_181);
    }

    /**
     * 记录banner广告-请求耗时-0.5~1
     */
    public static void logBannerRequestDuration0_5_1() {
        sendEvent("banner广告_请求耗时_0_5_1", VERSION_181);
    }

    /**
     * 记录banner广告-请求耗时-1~2
     */
    public static void logBannerRequestDuration1_2() {
        sendEvent("banner广告_请求耗时_1_2", VERSION_181);
    }

    /**
     * 记录banner广告-请求耗时-2~3
     */
    public static void logBannerRequestDuration2_3() {
        sendEvent("banner广告_请求耗时_2_3", VERSION_181);
    }

    /**
     * 记录banner广告-请求耗时-3以上
     */
    public static void logBannerRequestDuration3Plus() {
        sendEvent("banner广告_请求耗时_3以上", VERSION_181);
    }

}
