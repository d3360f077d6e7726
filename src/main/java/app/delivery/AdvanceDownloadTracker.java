/*
 * Reports a fixed event name with a fixed condition value for each download outcome. logEvent
 * catches and prints any exception, so callers never see reporting errors.
 */
package app.delivery;

import app.billing.EventReporter;

public class AdvanceDownloadTracker {

    public static void logEvent(String event, String condition) {
        try {
            EventReporter.report(event, condition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logDownloadStarted() {
        logEvent("Advance压缩包_自动下载_开始", "1.8.1");
    }

    public static void logDownloadFinished() {
        logEvent("Advance压缩包_自动下载_完成", "1.8.1");
    }

    public static void logDownloadFailed() {
        logEvent("Advance压缩包_自动下载_失败", "1.8.1");
    }
}
