package app.feedback.service.data;

/**
 * One feedback message as the app sends it to its server.
 */
public class FeedbackData {
    public String appName;
    public String content;
    public String contact;
    /** What the message is about; 1 is a reason given on the uninstall page. */
    public long type;
}
