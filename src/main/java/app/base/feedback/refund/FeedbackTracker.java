package app.base.feedback.refund;

import com.prilaren.feedback.http.response.ListRefundProgressResponse;
import com.prilaren.feedback.refund.model.WechatRefund;

import app.base.callback.ResultCallback;
import app.base.feedback.chat.EventTracker;
import app.core.AppHelper;
import app.util.JsonUtils;
import app.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The user's refund requests on the app's support server (feedback/refunds, feedback/refund).
 * Callbacks run on a worker thread; a failed request gives null (or false).
 */
public class FeedbackTracker {
    private static final FeedbackTracker INSTANCE = new FeedbackTracker();
    public final OkHttpClient client = new OkHttpClient();

    public static FeedbackTracker getInstance() {
        return INSTANCE;
    }

    public void fetchRefundProgress(ResultCallback<ListRefundProgressResponse> callback) {
        String url = AppHelper.getInstance().getResourceUrl(false, "feedback/refunds?user=" + EventTracker.userId());
        ThreadUtils.runBackground(() -> callback.onResult(call(new Request.Builder().url(url).build())));
    }

    /** How many refund requests the user has made (0 when they cannot be fetched). */
    public void getRefundCount(ResultCallback<Integer> callback) {
        fetchRefundProgress(response -> callback.onResult(response == null || response.refundProgress == null ? 0 : response.refundProgress.size()));
    }

    /** Sends a new request, or changes the one with the same id. */
    public void submitRefund(WechatRefund refund, ResultCallback<Boolean> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("user", EventTracker.userId());
        body.put("refund", refund);
        String url = AppHelper.getInstance().getResourceUrl(false, "feedback/refund");
        RequestBody requestBody = RequestBody.create(JsonUtils.toJson(body), MediaType.parse("application/json"));
        ThreadUtils.runBackground(() -> callback.onResult(call(new Request.Builder().url(url).post(requestBody).build()) != null));
    }

    private ListRefundProgressResponse call(Request request) {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return JsonUtils.fromJson(response.body().string(), ListRefundProgressResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
