/*
 * Sends POST requests as multipart forms with one "data" field that holds a JSON string, using the
 * client the singleton creates at construction. postJson serializes an object, prefixes the path
 * with AppHelper's server URL and passes the result to postForm. Results come back through
 * OkHttp's asynchronous callback.
 */
package app.network;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.core.AppHelper;
import app.util.JsonUtils;

public class PostMan2 {
    public OkHttpClient client;

    public static class InstanceHolder {
        public static PostMan2 instance = new PostMan2();
    }

    public static PostMan2 getInstance() {
        return InstanceHolder.instance;
    }

    public PostMan2() {
        client = HttpClientFactory.create();
    }

    public void postForm(String url, String data, Callback callback) {
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", data) // data: json
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("X-App-Edition", "1")
                .header("X-OS", "a")
                .post(requestBody)
                .build();
        // enqueue returns at once, and the callback runs later on an OkHttp thread.
        client.newCall(request).enqueue(callback);
    }

    public void postJson(String urlPath, Object obj, Callback callback) {
        String json = JsonUtils.toJson(obj);
        // Logs the object and its JSON at error level on every call.
        Log.e("PostMan", "postRequest: " + obj + " " + json);
        if (!TextUtils.isEmpty(json)) {
            String url = AppHelper.getServerUrl() + urlPath;
            postForm(url, json, callback);
        } else {
            // A serialization failure, where toJson gives null, reaches the callback as onFailure
            // with a null call and a null exception, so callbacks must accept both nulls.
            callback.onFailure(null, null);
        }
    }
}
