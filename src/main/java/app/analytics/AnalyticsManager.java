package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.startup.tracking.AnalyticsSink;

/**
 * Singleton wrapper around Firebase analytics and crash reporting.
 */
public class AnalyticsManager implements AnalyticsSink {
    /**
     * Shared by every instance and null until initialize runs; each log method checks it and
     * returns early while it is null.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public static AnalyticsManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Initializes the underlying analytics SDK; event logging is a no-op until this
     * has been called.
     *
     * @param context context required by the SDK
     */
    public void initialize(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void attach(Context context) {
    }

    @Override
    public void logEvent(String eventName) {
        // Read once into a local so the null check and the call use the same reference.
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            return;
        }
        analytics.logEvent(eventName, null);
    }

    @Override
    public void logEventWithType(String eventName, String contentType) {
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /** An event with its version label, from screens that log without an instance at hand. */
    public static void logEvent(String eventName, String version) {
        getInstance().logEventWithType(eventName, version);
    }

    /**
     * Exceptions are only recorded after initialize, because the check is on the analytics
     * instance, not on Crashlytics.
     */
    public void logException(Throwable throwable) {
        if (firebaseAnalytics == null) {
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Holder idiom: INSTANCE is built when this class first loads, and class initialization gives
     * one instance across threads.
     */
    public static final class InstanceHolder {
        public static AnalyticsManager getInstance() {
            return INSTANCE;
        }

        public static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }
}
