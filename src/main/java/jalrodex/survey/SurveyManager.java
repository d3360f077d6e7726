/*
 * Keeps survey state for the process in one shared instance and talks to a survey server over
 * HTTP. Callers fill baseUrl, prefs, checkResponse and surveyModel, which getSid, getCid and
 * findContent then read. submitAnswer and reportOpened post JSON asynchronously through postJson.
 * OkHttp runs the callbacks on its own threads, so results reach the caller through postOnMain on
 * the main looper. A successful answer is remembered in SharedPreferences under the survey's sid.
 */
package jalrodex.survey;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import com.prilaren.jalrodex.JalroDexActivity;
import com.prilaren.jalrodex.data.model.CheckSurveyNeededResponse;
import com.prilaren.jalrodex.data.model.CheckSurveyNeededResponseData;
import com.prilaren.jalrodex.data.model.SendSurveyAnsRequest;
import com.prilaren.jalrodex.data.model.SendSurveyAnsResponse;
import com.prilaren.jalrodex.data.model.SurveyContent;
import com.prilaren.jalrodex.data.model.SurveyModel;
import com.prilaren.jalrodex.data.model.SurveyOpenedTimesRequest;

import app.util.JsonUtils;
import app.util.LogUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Singleton manager for survey data.
 */
public class SurveyManager {
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile SurveyManager instance;
    
    public SharedPreferences prefs;

    public boolean loaded = false;
    public boolean answered = false;
    public boolean skipped = false;
    public boolean closed = false;
    public boolean pendingSubmit;
    public boolean submitting = false;

    public boolean surveyLoading = false;
    public CheckSurveyNeededResponse checkResponse;
    public SurveyModel surveyModel;
    public SendSurveyAnsResponse sendResponse;
    public Consumer<Integer> resultCallback;

    public SurveyListener listener = new SurveyListener() {

    };
    public String baseUrl;

    /**
     * One client serves every request, and the 120 second connect, read and write timeouts apply
     * to each call.
     */
    public OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    public static void postOnMain(SurveyManager manager, Runnable runnable) {
        manager.runOnMainThread(runnable);
    }

    public static SendSurveyAnsResponse getSendResponse(SurveyManager manager) {
        return manager.sendResponse;
    }

    public static SendSurveyAnsResponse setSendResponse(SurveyManager manager, SendSurveyAnsResponse sendResponse) {
        manager.sendResponse = sendResponse;
        return sendResponse;
    }

    public static SurveyModel getSurveyModel(SurveyManager manager) {
        return manager.surveyModel;
    }

    public static void saveBoolean(SurveyManager manager, String key, boolean value) {
        manager.putBoolean2(key, value);
    }

    public static SurveyManager getInstance() {
        if (instance == null) {
            synchronized (SurveyManager.class) {
                if (instance == null) {
                    instance = new SurveyManager();
                }
            }
        }
        return instance;
    }

    public SurveyManager() {
    }

    /**
     * Linear scan of surveyModel.svContents that skips null entries and returns the first entry
     * whose contentId matches; it returns null when no model is loaded or nothing matches.
     */
    public SurveyContent findContent(int contentId) {
        if (null == surveyModel) {
            return null;
        }

        for (SurveyContent svContent : surveyModel.svContents) {
            if (svContent == null) {
                continue;
            }
            if (contentId == svContent.contentId) {
                return svContent;
            }
        }
        return null;
    }

    /**
     * This and getSid fall back to -1 until a check response with data is stored, so reportOpened
     * sends -1 rather than failing.
     */
    public int getCid() {
        return checkResponse != null && checkResponse.data != null ? checkResponse.data.cid : -1;
    }

    public int getSid() {
        return checkResponse != null && checkResponse.data != null ? checkResponse.data.sid : -1;
    }

    public interface SurveyListener {
    }

    /**
     * Passes 2 for answered and 1 otherwise, and does nothing when no resultCallback is set.
     */
    public void notifyResult(boolean answered) {
        if (resultCallback != null) {
            resultCallback.accept(answered ? 2 : 1);
        }
    }

    /**
     * A new Handler is made per call, and the runnable always runs later on the main thread, even
     * when called from it.
     */
    public final void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void submitAnswer(SendSurveyAnsRequest ansRequest, JalroDexActivity.SubmitCallback callback) {
        // With a pending submit, the in-memory flags are reset and -1 is written as the saved cid
        // before the request goes out, so prefs must already be set.
        if (pendingSubmit) {
            answered = false;
            submitting = false;

            putCid(-1);
        }

        String postData = JsonUtils.toJson(ansRequest);
        // The path is appended directly, so baseUrl must end with a slash for the address to
        // resolve to ans/send under it.
        final String sendAnsUrl = baseUrl + "ans/send";

        postJson(sendAnsUrl, postData, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.log("JalroDexData", "send survey answer failed");
                postOnMain(SurveyManager.this, () -> {
                    callback.onSubmitted(false);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // With no body the method returns without calling callback, so the caller gets no
                // result in this case.
                if (null == response.body()) {
                    return;
                }


                String json = response.body().string();

                // The parsed reply is kept in the shared sendResponse field; a body that fails to
                // parse returns just below, also without calling callback.
                setSendResponse(SurveyManager.this, JsonUtils.fromJson(json, SendSurveyAnsResponse.class));

                if (null == getSendResponse(SurveyManager.this)) {
                    return;
                }
                // Success needs both resultCode 100 and data 1; for example, resultCode 100 with
                // data 0 reports false.
                if (getSendResponse(SurveyManager.this).resultCode != 100
                        || getSendResponse(SurveyManager.this).data != 1) {
                    postOnMain(SurveyManager.this, () -> {
                        callback.onSubmitted(false);
                    });

                    return;
                }

                // Marks the survey done with its sid as the key, e.g. sid 42 is saved as "42" =
                // true; surveyModel must be non-null here.
                saveBoolean(SurveyManager.this, Integer.toString(getSurveyModel(SurveyManager.this).sid), true);

                postOnMain(SurveyManager.this, () -> {
                    callback.onSubmitted(true);
                });
            }
        });
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background.
     */
    public final void putCid(int cid) {
        prefs.edit().putInt("surveyCid", cid).apply();
    }

    public final void putBoolean2(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Fire-and-forget: both callbacks are empty, so failures are ignored; sid and cid are -1 when
     * no check response is stored.
     */
    public void reportOpened() {
        SurveyOpenedTimesRequest openedTimesRequest = new SurveyOpenedTimesRequest();
        openedTimesRequest.sid = getSid();
        openedTimesRequest.cid = getCid();
        postJson(baseUrl + "ans/oc/m", JsonUtils.toJson(openedTimesRequest), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    /**
     * Sends postData as a UTF-8 JSON body; enqueue returns at once and OkHttp calls callback on a
     * background thread.
     */
    public final void postJson(String url, String postData, Callback callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), postData);
        Request request = new Request.Builder().url(url).post(requestBody).build();

        httpClient.newCall(request).enqueue(callback);
    }
}
