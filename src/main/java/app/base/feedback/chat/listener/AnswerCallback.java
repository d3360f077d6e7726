package app.base.feedback.chat.listener;

public interface AnswerCallback {
    void onResult(boolean success);
}
