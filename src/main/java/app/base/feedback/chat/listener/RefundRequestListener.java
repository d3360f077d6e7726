package app.base.feedback.chat.listener;

public interface RefundRequestListener {
    void onRequest();
}
