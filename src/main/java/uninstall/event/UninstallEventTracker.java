/*
 * Reports uninstall-page user actions to EventReporter. Each track method passes a fixed event key
 * and the version "1.0" to reportEvent, which catches and prints any exception, so tracking never
 * throws to the caller. The keys share one prefix and differ only in their suffix.
 */
package uninstall.event;

import app.billing.EventReporter;

/**
 * All members are static and the class holds no state.
 */
public class UninstallEventTracker {
    /**
     * Any exception from EventReporter.logEvent is caught here; the event is then dropped, leaving
     * only a printed stack trace.
     */
    public static void reportEvent(String key, String version) {
        try {
            EventReporter.logEvent(key, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackNotUninstall() {
        String key = "卸载管理页面_不卸载";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackRetainDialogNotUninstall() {
        String key = "卸载管理页面_卸载_挽留弹窗_不卸载";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackRetainDialogUninstall() {
        String key = "卸载管理页面_卸载_挽留弹窗_卸载";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackRetainDialogLoginApp() {
        String key = "卸载管理页面_卸载_挽留弹窗_卸载_登录应用";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackUninstallClick() {
        String key = "卸载管理页面_卸载_点击";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackOverpaidFeedback() {
        String key = "卸载管理页面_太多付费_反馈";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackAdClaimVip() {
        String key = "卸载管理页面_太多广告_领取Vip";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackAdClaimVipMulti() {
        String key = "卸载管理页面_太多广告_领取Vip_多次";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackCleanCacheSuccess() {
        String key = "卸载管理页面_清理缓存_成功清理缓存";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackCleanResourceSuccess() {
        String key = "卸载管理页面_清理缓存_成功资源文件";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackCleanCacheClick() {
        String key = "卸载管理页面_清理缓存_点击";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackStabilityFeedback() {
        String key = "卸载管理页面_稳定性问题_反馈";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackEnter() {
        String key = "卸载管理页面_进入";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackProblemTell() {
        String key = "卸载管理页面_问题类型_告诉我们";
        String version = "1.0";
        reportEvent(key, version);
    }

    public static void trackProblemSubmitSuccess() {
        String key = "卸载管理页面_问题类型_提交成功";
        String version = "1.0";
        reportEvent(key, version);
    }

    /**
     * The option text is put into the key through %s, so option "2" yields a key ending in "_2"
     * and a null option yields one ending in "null"; each distinct option becomes a distinct event
     * key.
     */
    public static void trackProblemOption(String option) {
        String key = String.format("卸载管理页面_问题类型_选项_%s", option);
        String version = "1.0";
        reportEvent(key, version);
    }
}
