package app.feedback.service;

import android.util.Log;

import java.io.IOException;

import app.core.AppHelper;
import app.feedback.service.data.FeedbackData;
import app.util.JsonUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends feedback messages to the app's server (the "feedback" path under AppHelper's server URL).
 */
public class FeedbackService {
    private static final FeedbackService INSTANCE = new FeedbackService();
    private final OkHttpClient client = new OkHttpClient();
    public String appName;

    public static FeedbackService getInstance() {
        return INSTANCE;
    }

    public void init(String appName) {
        this.appName = appName;
    }

    public void sendFeedback(FeedbackData data) {
        data.appName = appName;
        RequestBody body = RequestBody.create(JsonUtils.toJson(data), MediaType.parse("application/json"));
        String url = AppHelper.getInstance().getUrl(true, "feedback");
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppHelper.getInstance().onRequestFailed(e, -1, url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i("FeedbackService", "feedback sent: " + response.code());
                response.close();
            }
        });
    }
}
