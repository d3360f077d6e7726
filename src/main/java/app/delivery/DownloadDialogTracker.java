/*
 * Reports six fixed events, one per method, all with the same value. They cover dialog and pack
 * download success and download start for the body and advance packs. logEvent catches and prints
 * any exception from EventReporter, so callers are unaffected.
 */
package app.delivery;

import app.billing.EventReporter;

public class DownloadDialogTracker {

    public static void logEvent(String event, String value) {
        try {
            EventReporter.report(event, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logBodyDialogDownloaded() {
        logEvent("下载弹窗_身体编辑弹窗_下载成功", "1.0.1");
    }

    public static void logBodyPackDownloaded() {
        logEvent("下载弹窗_身体编辑包_下载成功", "1.0.1");
    }

    public static void logAdvanceDialogDownloaded() {
        logEvent("下载弹窗_advance弹窗_下载成功", "1.0.1");
    }

    public static void logAdvancePackDownloaded() {
        logEvent("下载弹窗_advance包_下载成功", "1.0.1");
    }

    public static void logBodyPackDownloadStarted() {
        logEvent("下载弹窗_身体编辑包_开始下载资源", "1.0.1");
    }

    public static void logAdvancePackDownloadStarted() {
        logEvent("下载弹窗_advance包_开始下载资源", "1.0.1");
    }
}
