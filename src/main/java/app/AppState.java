package app;

/**
 * State shared by the screens for the app's run: the count of unread feedback replies that the
 * settings screen resets when support is opened.
 */
public class AppState {
    public static int feedbackUnread;
}
