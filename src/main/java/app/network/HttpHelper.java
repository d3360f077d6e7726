/*
 * Wraps asynchronous OkHttp GET requests that deliver results through callbacks. requestAsync adds
 * any caller headers plus fixed User-Agent and GX-OS headers, and enqueues the request on the
 * shared client from OkHttpProvider. parseBody turns the body into a raw string, an org.json
 * object or array, or a Jackson-mapped value. Every failure path (setup exception, network
 * failure, missing body, read or parse error) ends with the callback receiving null through
 * reportErrorDetail. A non-2xx status is reported to AppHelper, but its body is still parsed and
 * passed to the callback.
 */
package app.network;

import com.fasterxml.jackson.core.type.TypeReference;

import app.core.AppHelper;
import app.util.JsonUtils;
import app.util.LogUtil;
import app.util2.OkHttpProvider;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Raw-typed entry point used by requestAsync. All three report methods end in
     * reportErrorDetail.
     */
    public static void reportError(Exception e, ResultCallback callback) {
        reportErrorSimple(e, callback);
    }

    public static <T> void reportErrorSimple(Exception e, ResultCallback<T> callback) {
        reportErrorDetail(e, callback, "");
    }

    public static <T> void reportErrorDetail(Exception e, ResultCallback<T> callback, String url) {
        // With a null callback, the error is dropped without the log line.
        if (callback == null) {
            return;
        }
        if (url == null) {
            url = "";
        }
        LogUtil.log("callbackResponse", "callbackFailure: " + url + " ex=" + e);
        callback.onResult(null);
    }

    /**
     * GET异步请求
     * <p>
     * 返回请求结果泛型
     */
    public static <E> void getWithType(String url, final TypeReference<E> t, ResultCallback<E> callback) {
        requestAsync(url, null, t, callback);
    }

    /**
     * GET异步请求
     * <p>
     * 用户的返回值是String的时候使用
     */
    public static void getString(String url, ResultCallback<String> callback) {
        getWithType(url, new TypeReference<String>() {
        }, callback);
    }

    public static <E> void requestAsync(String url, final Map<String, String> headerMap, final TypeReference<E> t, final ResultCallback<E> callback) {
        try {
            final OkHttpClient client = OkHttpProvider.getInstance().getClient();
            Request.Builder builder = new Request.Builder().url(url);
            if (headerMap != null) {
                for (String key : headerMap.keySet()) {
                    String value = headerMap.get(key);
                    if (value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }
            // The fixed headers are added after the headers from headerMap, and addHeader appends,
            // so a caller-supplied User-Agent is sent alongside this one.
            final Request request = builder.get()
                    .addHeader("User-Agent", AppHelper.getInstance().getUserAgent())
                    .addHeader("GX-OS", "2")
                    .build();
            final Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // -1 stands in for a status code when no response arrived.
                    AppHelper.getInstance().reportNetworkError(e, -1, url);
                    reportError(e, callback);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        AppHelper.getInstance().reportNetworkError(null, response.code(), url);
                    }
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        reportError(new NullPointerException("Response body is Null"), callback);
                        return;
                    }
                    String body = null;
                    try {
                        // string() reads the whole body and closes it, so it can only be called
                        // once.
                        body = responseBody.string();
                        E value = parseBody(body, t);
                        // If onResult itself throws, the catch below calls the callback a second
                        // time, with null.
                        callback.onResult(value);
                    } catch (Exception error) {
                        reportError(error, callback);
                    }
                }
            });
        } catch (Exception e) {
            // A setup error, such as a malformed URL, is reported synchronously on the caller's
            // thread instead of an OkHttp thread.
            reportErrorSimple(e, callback);
        }
    }

    public static <E> E parseBody(String body, final TypeReference<E> t) throws Exception {
        // The checks use exact type identity. TypeReference<String> returns the body unchanged,
        // while TypeReference<List<CpuBean>> goes through Jackson.
        if (t.getType() == String.class) {
            return (E) body;
        }
        if (t.getType() == JSONObject.class) {
            return (E) new JSONObject(body);
        }
        if (t.getType() == JSONArray.class) {
            return (E) new JSONArray(body);
        }
        return JsonUtils.parseJson(body, t);
    }


}
