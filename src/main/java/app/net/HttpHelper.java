/*
 * Fetches a URL with an asynchronous OkHttp GET and turns the reply into a typed callback. get
 * enqueues the request on the shared OkHttpManager client. A transport failure flows through
 * handleError into reportError, while a body flows through handleResponse into parseResponse,
 * which maps the JSON onto the requested class. reportError passes IO problems to AppHelper and
 * hands the callback a ResponseBean with the SERVER_ERROR code and the exception message.
 */
package app.net;

import com.bumptech.glide.load.HttpException;
import com.weltetec.xt.util.http.resposeBean.ResponseBase;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import app.core.AppHelper;
import app.util.JsonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {

    public static void handleResponse(String tag,String string, Class clazz, HttpHelper.ResponseCallback responseCallback) {
        parseResponse(tag,string, clazz, responseCallback);
    }

    public static void handleError(final String url ,Exception e, HttpHelper.ResponseCallback responseCallback) {
        reportError(url,e, responseCallback);
    }

    public static <T> void reportError(final String tag,Exception e, ResponseCallback<T> resultCallback) {
        // A null callback ends the call here, before anything is reported to AppHelper.
        if (resultCallback == null) {
            return;
        }
        if (e instanceof IOException) {
            // HttpException extends IOException, so it is tested inside this branch; other
            // IOExceptions are reported with -1 as the status code.
            if (e instanceof HttpException) {
                HttpException httpException = (HttpException) e;
                AppHelper.getInstance().onRequestFailed(null, httpException.getStatusCode(), tag);
            } else {
                AppHelper.getInstance().onRequestFailed((IOException) e, -1, tag);
            }
        }
       resultCallback.onFailure(new ResponseBean(ResponseBase.SERVER_ERROR.getResultCode(), e.getMessage()));
    }

    public static <T> void parseResponse(String tag,String string, Class<T> clazz, ResponseCallback<T> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        // A JSON mapping failure surfaces as IOException and is routed to onFailure instead of
        // onSuccess.
        try {
            T data;
            data = JsonUtils.fromJson(string, clazz);
            resultCallback.onSuccess(data);
        } catch (IOException e) {
            reportError(tag,e, resultCallback);
        }
    }

    public static <T> void get(final String url, Class<T> clazz, final HttpHelper.ResponseCallback<T> responseCallback) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // enqueue runs these callbacks on OkHttp's worker threads, not on the caller's thread.
            OkHttpManager.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handleError(url, e, responseCallback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        handleResponse(url, response.body().string(), clazz, responseCallback);
                    } catch (IOException e) {
                        handleError(url, e, null);
                    }
                }
            });
        } catch (Exception e) {
            // Building the request, for example from a malformed URL, can throw before enqueue;
            // that failure reaches the callback synchronously on the caller's thread.
            reportError(url, e, responseCallback);
        }
    }

    public interface ResponseCallback<T> {
        void onSuccess(T obj);

        void onFailure(ResponseBean responseBean);
    }
}
