package app.base.feedback.chat.adapter;

import com.prilaren.feedback.http.response.AppQuestion;

public class AskCallbacks {
    /** A common question picked from the chat. */
    public interface AskListener {
        void onSelect(AppQuestion question);
    }
}
