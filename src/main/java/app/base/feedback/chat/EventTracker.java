package app.base.feedback.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.message.Message;

import app.AppState;
import app.base.feedback.chat.listener.AnswerCallback;
import app.core.AppHelper;
import app.util.JsonUtils;
import app.util.SharedPrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The feedback chat with the app's support server (paths under feedback/ on the app server):
 * pages of messages in time order, sending texts, answering a common question, and polling for
 * replies while the chat is open. Results reach the listener on a worker thread.
 */
public class EventTracker {
    public interface Listener {
        void onSendFailed();

        void onInitialLoaded(List<Message> messages);

        void onHistoryLoaded(List<Message> messages);

        void onMessageSent(Message message);

        void onRefreshed(long refreshId, List<Message> messages);

        void onEmptyPage();

        void onError();

        void onLoadingDone();

        void onLoadFailed();
    }

    /** A page of messages as the server sends it. */
    public static class Page {
        public List<Message> messages = new ArrayList<>();
        public boolean hasMore;
    }

    public static final int PAGE_SIZE = 20;
    public static final long POLL_SECONDS = 10;
    private static final EventTracker INSTANCE = new EventTracker();

    public final OkHttpClient client = new OkHttpClient();
    public Listener listener;
    public ScheduledExecutorService worker;
    public volatile boolean more;
    public volatile long lastMsgId;
    public final Set<Long> answered = new HashSet<>();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void connect() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "feedback-chat");
                thread.setDaemon(true);
                return thread;
            });
        }
        // a new chat screen loads its pages afresh
        lastMsgId = 0;
        more = false;
        answered.clear();
        for (String id : prefs().getStringSet("answered", new HashSet<>())) {
            answered.add(Long.parseLong(id));
        }
    }

    /** Stops polling and forgets the listener; the next connect starts afresh. */
    public synchronized void release() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        listener = null;
    }

    public boolean hasMore() {
        return more;
    }

    /** Messages after fromId: 0 loads the first page, any other id the ones after it. */
    public void loadMessages(long fromId) {
        run(() -> {
            Page page = fetch(fromId);
            Listener l = listener;
            if (page == null) {
                if (l != null) l.onLoadFailed();
                return;
            }
            more = page.hasMore;
            remember(page.messages);
            if (l == null) return;
            if (fromId == 0) {
                l.onInitialLoaded(page.messages);
            } else if (page.messages.isEmpty()) {
                l.onEmptyPage();
            } else {
                l.onRefreshed(fromId, page.messages);
            }
        });
    }

    /** The next page after what is loaded. */
    public void loadMore() {
        run(() -> {
            Page page = fetch(lastMsgId);
            Listener l = listener;
            if (page == null) {
                if (l != null) l.onLoadFailed();
                return;
            }
            more = page.hasMore;
            remember(page.messages);
            if (l != null) {
                l.onHistoryLoaded(page.messages);
                l.onLoadingDone();
            }
        });
    }

    /** While connected, new replies are fetched every POLL_SECONDS. */
    public synchronized void startListening() {
        if (worker == null) {
            return;
        }
        worker.scheduleWithFixedDelay(() -> {
            long from = lastMsgId;
            Page page = fetch(from);
            if (page != null && !page.messages.isEmpty()) {
                remember(page.messages);
                Listener l = listener;
                if (l != null) l.onRefreshed(from, page.messages);
            }
        }, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
    }

    public void sendText(String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("user", userId());
        body.put("content", text);
        run(() -> {
            Page page = post("feedback/send", body);
            Listener l = listener;
            if (page == null) {
                if (l != null) l.onSendFailed();
                return;
            }
            remember(page.messages);
            for (Message message : page.messages) {
                if (l != null) l.onMessageSent(message);
            }
        });
    }

    public void sendReply(String text) {
        sendText(text);
    }

    public void answerQuestion(AppQuestion question, AnswerCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("user", userId());
        body.put("questionId", question.id);
        run(() -> {
            Page page = post("feedback/question", body);
            callback.onResult(page != null);
            if (page == null) return;
            remember(page.messages);
            Listener l = listener;
            for (Message message : page.messages) {
                if (l != null) l.onMessageSent(message);
            }
        });
    }

    public void acceptAsk(long msgId) {
        markAnswered(msgId);
    }

    public void rejectAsk(long msgId) {
        markAnswered(msgId);
    }

    public boolean isAnswered(long msgId) {
        return answered.contains(msgId);
    }

    /** A new talk: earlier replies no longer ask whether they helped. */
    public void resetSession() {
        answered.clear();
        prefs().edit().remove("answered").apply();
    }

    public void markRead() {
        AppState.feedbackUnread = 0;
    }

    private void markAnswered(long msgId) {
        answered.add(msgId);
        Set<String> ids = new HashSet<>();
        for (Long id : answered) {
            ids.add(String.valueOf(id));
        }
        prefs().edit().putStringSet("answered", ids).apply();
    }

    private void remember(List<Message> messages) {
        for (Message message : messages) {
            lastMsgId = Math.max(lastMsgId, message.msgId);
        }
    }

    private synchronized void run(Runnable task) {
        if (worker == null) {
            connect();
        }
        worker.execute(task);
    }

    private Page fetch(long fromId) {
        String url = AppHelper.getInstance().getResourceUrl(false, "feedback/messages?user=" + userId() + "&after=" + fromId + "&limit=" + PAGE_SIZE);
        return call(new Request.Builder().url(url).build());
    }

    private Page post(String path, Map<String, Object> body) {
        String url = AppHelper.getInstance().getResourceUrl(false, path);
        RequestBody requestBody = RequestBody.create(JsonUtils.toJson(body), MediaType.parse("application/json"));
        return call(new Request.Builder().url(url).post(requestBody).build());
    }

    private Page call(Request request) {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return JsonUtils.fromJson(response.body().string(), new TypeReference<Page>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String userId() {
        SharedPreferences prefs = prefs();
        String id = prefs.getString("user", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user", id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs() {
        return SharedPrefsManager.getInstance().getSharedPreferences("feedback_chat", Context.MODE_PRIVATE);
    }
}
