package app.feedback.tracker;

/**
 * Keeps the app name under which the feedback screen's events are told apart.
 */
public class FeedbackTracker {
    private static final FeedbackTracker INSTANCE = new FeedbackTracker();
    public String appName;

    public static FeedbackTracker getInstance() {
        return INSTANCE;
    }

    public void init(String appName) {
        this.appName = appName;
    }
}
