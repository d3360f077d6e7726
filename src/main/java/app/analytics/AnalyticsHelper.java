package app.analytics;

import app.startup.tracking.AnalyticsSink;

/**
 * Sends EventReporter's events to the sink App hands in at start (AnalyticsManager). Each event
 * goes with its version label as the content type. Events sent before init are dropped.
 */
public class AnalyticsHelper {
    private static volatile AnalyticsSink sink;

    public static void init(AnalyticsSink analyticsSink) {
        sink = analyticsSink;
    }

    public static void logEvent(String event, String version) {
        AnalyticsSink s = sink;
        if (s != null) {
            s.logEventWithType(event, version);
        }
    }

    public static void logCategoryEvent(String category, String event, String version) {
        logEvent(category + "_" + event, version);
    }

    /** An argument as an event-name segment: spaces become '_', null becomes "null". */
    public static String formatParam(String param) {
        return String.valueOf(param).trim().replace(' ', '_');
    }
}
