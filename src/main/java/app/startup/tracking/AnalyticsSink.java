package app.startup.tracking;

/**
 * Where analytics events end; AnalyticsManager is the app's sink.
 */
public interface AnalyticsSink {
    void logEvent(String eventName);

    void logEventWithType(String eventName, String contentType);
}
