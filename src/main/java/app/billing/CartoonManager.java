package app.billing;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.weltetec.xt.bean.CartoonBean;
import com.weltetec.xt.server.request.AIAvatarCommitTaskRequest;
import com.weltetec.xt.server.request.CancelRequest;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskCancelResponse;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskResponse;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskResultResponse;
import com.weltetec.xt.server.response.TaskResponse.ApiStateResponse;
import com.weltetec.xt.server.response.TaskResponse.DomainResponse;
import com.weltetec.xt.server.response.TaskResponse.ImageUploadResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBase;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import app.core.AppHelper;
import app.network.PostMan2;
import app.util.AppContextHolder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the cartoon (AI avatar) server. A cartoon is made in four calls: the photo is
 * uploaded (as its byte-inverted copy, the form the server expects), a task is submitted for
 * the chosen style, the task's result is polled until it is done, and the result image is
 * downloaded. Every reply is a ResponseBean whose data is the JSON of the call's response;
 * code 0 is success, any other code (or a failed request, SERVER_ERROR) goes to onError.
 * Callbacks run on the HTTP client's thread.
 *
 * The server is reached at AppHelper.getServerUrl() (the "app.server.url" setting), or at the
 * upload domain the server named in fetchUploadDomain for uploads.
 */
public final class CartoonManager {

    public interface ResultCallback<T> {
        void onSuccess(T object);

        void onError(int code);
    }

    /** Platform code sent with a task (Android). */
    public static final int PLATFORM = 1;

    private static volatile String uploadDomain;

    private CartoonManager() {
    }

    // ==================== server calls ====================

    /**
     * Asks the server where uploads go and keeps the first address of the list for this region;
     * callback (may be null) gets that address.
     */
    public static void fetchUploadDomain(ResultCallback<String> callback) {
        post("cartoon/domain", new Object(), DomainResponse.class, new ResultCallback<DomainResponse>() {
            @Override
            public void onSuccess(DomainResponse object) {
                String[] list = isChina() ? object.cn : object.other;
                if (list != null && list.length > 0 && !TextUtils.isEmpty(list[0])) {
                    uploadDomain = list[0].endsWith("/") ? list[0] : list[0] + "/";
                }
                if (callback != null) {
                    callback.onSuccess(getUploadDomain());
                }
            }

            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /** Whether the free and pro channels are open now. */
    public static void fetchServerState(ResultCallback<ApiStateResponse> callback) {
        post("cartoon/state", new Object(), ApiStateResponse.class, callback);
    }

    /**
     * Uploads the file at path (already byte-inverted, see FileCopyUtil.copyFileInverted) and
     * hands back the name the server stored it under, which submitTask takes.
     */
    public static void uploadImage2(String path, ResultCallback<String> callback) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            fail(callback, ResponseBase.INVALID_PARAMS.getResultCode());
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        Request request = new Request.Builder().url(getUploadDomain() + "cartoon/upload").post(body).build();
        PostMan2.getInstance().client.newCall(request).enqueue(replyHandler(ImageUploadResponse.class, new ResultCallback<ImageUploadResponse>() {
            @Override
            public void onSuccess(ImageUploadResponse object) {
                if (TextUtils.isEmpty(object.fileUrl)) {
                    fail(callback, ResponseBase.SERVER_ERROR.getResultCode());
                } else {
                    callback.onSuccess(object.fileUrl);
                }
            }

            @Override
            public void onError(int code) {
                fail(callback, code);
            }
        }));
    }

    /** Starts a cartoon of style type (bgType: its background) on the uploaded image. */
    public static void submitTask(String objectName, int type, int bgType, ResultCallback<AIAvatarTaskResponse> callback) {
        AIAvatarCommitTaskRequest request = new AIAvatarCommitTaskRequest();
        request.pf = PLATFORM;
        request.locale = Locale.getDefault().toString();
        request.tt = type;
        request.bt = bgType;
        request.img = objectName;
        post("cartoon/commit", request, AIAvatarTaskResponse.class, callback);
    }

    /**
     * The state of the task: results holds one ResponseBean under the task id, SUCCESS with the
     * result image URL as data when done, NOT_COMPLETE while it runs.
     */
    public static void fetchTaskResult(String taskId, ResultCallback<AIAvatarTaskResultResponse> callback) {
        CancelRequest request = new CancelRequest();
        request.key = taskId;
        post("cartoon/result", request, AIAvatarTaskResultResponse.class, callback);
    }

    /** Drops the task on the server; callback may be null. */
    public static void cancelTask(String taskId, ResultCallback<AIAvatarTaskCancelResponse> callback) {
        CancelRequest request = new CancelRequest();
        request.key = taskId;
        post("cartoon/cancel", request, AIAvatarTaskCancelResponse.class, callback);
    }

    /** Downloads url into dir/fileName and hands back that file's path. */
    public static void downloadFile(String url, String dir, String fileName, ResultCallback<String> callback) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            fail(callback, ResponseBase.INVALID_PARAMS.getResultCode());
            return;
        }
        Request request = new Request.Builder().url(url).get().build();
        PostMan2.getInstance().client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, ResponseBase.SERVER_ERROR.getResultCode());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        fail(callback, ResponseBase.SERVER_ERROR.getResultCode());
                        return;
                    }
                    File folder = new File(dir);
                    //noinspection ResultOfMethodCallIgnored
                    folder.mkdirs();
                    File target = new File(folder, fileName);
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    callback.onSuccess(target.getPath());
                } catch (IOException e) {
                    fail(callback, ResponseBase.SERVER_ERROR.getResultCode());
                } finally {
                    response.close();
                }
            }
        });
    }

    // ==================== files ====================

    public static String getCartoonDir() {
        return AppContextHolder.context.getFilesDir().getPath() + "/cartoon/";
    }

    /** Where downloaded results are kept. */
    public static String getResultDir() {
        return getCartoonDir() + "result/";
    }

    /** One result file per style and background, so a style already made is not fetched twice. */
    public static String getResultFileName(CartoonBean bean) {
        return "cartoon_" + bean.type + "_" + bean.bgType + ".jpg";
    }

    /** Where the byte-inverted copies for upload are written. */
    public static String getNegateDir() {
        return getCartoonDir() + "negate/";
    }

    /** The photo as sized for upload. */
    public static String getOriginPath() {
        new File(getCartoonDir()).mkdirs();
        return getCartoonDir() + "origin.jpg";
    }

    /** A new file for one undo step's image. */
    public static String newStepFilePath() {
        File dir = new File(getCartoonDir() + "step/");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "step_" + System.nanoTime() + ".jpg").getPath();
    }

    /** Deletes the upload copies, results and step images of the last session. */
    public static void clearTempFiles() {
        deleteTree(new File(getCartoonDir()));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    // ==================== transport ====================

    public static String getUploadDomain() {
        return uploadDomain != null ? uploadDomain : AppHelper.getServerUrl();
    }

    private static boolean isChina() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    private static <T> void post(String path, Object request, Class<T> clazz, ResultCallback<T> callback) {
        PostMan2.getInstance().postJson(path, request, replyHandler(clazz, callback));
    }

    private static <T> Callback replyHandler(Class<T> clazz, ResultCallback<T> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, ResponseBase.SERVER_ERROR.getResultCode());
            }

            @Override
            public void onResponse(Call call, Response response) {
                T body;
                int code;
                try {
                    ResponseBean bean = JSON.parseObject(response.body().string(), ResponseBean.class);
                    code = bean == null ? ResponseBase.SERVER_ERROR.getResultCode() : bean.getResultCode();
                    body = bean == null || !bean.isMiscSuccessful() || bean.getData() == null ? null : JSON.parseObject(bean.getData(), clazz);
                } catch (Exception e) {
                    code = ResponseBase.SERVER_ERROR.getResultCode();
                    body = null;
                } finally {
                    response.close();
                }
                if (body == null) {
                    fail(callback, code == ResponseBase.MISC_SUCCESS.getResultCode() ? ResponseBase.SERVER_ERROR.getResultCode() : code);
                } else if (callback != null) {
                    callback.onSuccess(body);
                }
            }
        };
    }

    private static void fail(ResultCallback<?> callback, int code) {
        if (callback != null) {
            callback.onError(code);
        }
    }
}
