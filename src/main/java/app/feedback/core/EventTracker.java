package app.feedback.core;

import app.feedback.service.FeedbackService;
import app.feedback.service.data.FeedbackData;

/**
 * Sends a short text the user wrote (such as an uninstall reason) to the app's server as
 * feedback of the type set last.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();
    private long type;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void setType(long type) {
        this.type = type;
    }

    public void send(String content) {
        FeedbackData data = new FeedbackData();
        data.type = type;
        data.content = content;
        FeedbackService.getInstance().sendFeedback(data);
    }
}
