/*
 * Downloads a URL to a local file asynchronously through a shared OkHttp client and reports
 * progress and outcome to a per-call listener. download registers the listener under the URL,
 * marks the target path as in progress, and enqueues the request. The callback then streams the
 * body into a sibling file ending in "temp" and renames it onto the target path once the body is
 * fully written. The listeners map, keyed by URL, blocks a second download of the same URL until
 * the first finishes, while the states map, keyed by path, records each destination's latest
 * outcome.
 */
package app.download2;

import android.util.Log;

import com.prilaren.deviceinfo.util.download.DownloadState;

import app.core.AppHelper;
import app.util.FileUtils;
import app.util2.OkHttpProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 资源下载
 */
public class DownloadHelper {
    public OkHttpClient client;
    /**
     * Holds one entry per URL in flight; the callback removes it when it finishes, so the same URL
     * can be downloaded again afterwards.
     */
    public Map<String, ProgressListener> listeners = Collections.synchronizedMap(new HashMap<String, ProgressListener>());
    /**
     * Maps a destination path to its latest state: ING when enqueued, then SUCCESS or FAIL.
     */
    public Map<String, DownloadState> states = Collections.synchronizedMap(new HashMap<String, DownloadState>());
    public static volatile DownloadHelper instance;

    /**
     * Creates the single instance lazily; the volatile field plus a second null check inside the
     * lock keeps two threads from each constructing one.
     */
    public static DownloadHelper getInstance() {
        if (instance == null) {
            synchronized (DownloadHelper.class) {
                if (instance == null) {
                    instance = new DownloadHelper();
                }
            }
        }
        return instance;
    }
    public HashMap<String, Call> calls = new HashMap<>();
    public DownloadHelper() {
        client = OkHttpProvider.getInstance().getClient();
    }

    public interface ProgressListener {
        /**
         * @param total 文件总大小
         */
        void onProgress(String filaName, long progress, long total, DownloadState state);
    }

    public void download(final String fileName, final String url, final String path, final ProgressListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", ((AppHelper) null).getHttpHelper().getUserAgent())
                .build();
        // The check and the insert share one lock, so two concurrent calls for the same URL cannot
        // both pass; the later call returns without enqueuing, and its listener is never called.
        synchronized (listeners) {
            if (listeners.get(url) != null) return;
            listeners.put(url, listener);
        }
        states.put(path, DownloadState.ING);

        System.currentTimeMillis();
        // enqueue runs these callbacks on OkHttp's dispatcher threads, so listeners are called off
        // the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DownloadHelper", "onResponse: 下载文件失败=" + url, e);
                ((AppHelper) null).getHttpHelper().reportDownloadError(e, -1, url);
                states.put(path, DownloadState.FAIL);
                listeners.remove(url); // 自己主动移除
                // A total of 0 marks a network failure, unlike -1 for an HTTP error status and -2
                // for a local write error below.
                if (listener != null) listener.onProgress(fileName, 0, 0, DownloadState.FAIL);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                long total = 0;
                long sum = 0;

                InputStream is = null;
                FileOutputStream fos = null;
                File file = new File(path);
                // The old file is deleted before the status is checked, so even a failed response
                // leaves no file at the path.
                if (file.exists()) {
                    file.delete();
                    Log.d("DownloadHelper", "onResponse: 删除文件 " + path);
                }
                File tempFile = new File(path + "temp");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                FileUtils.prepareFilePath(tempFile.getAbsolutePath());
                try {
                    // OkHttp gives -1 when the length is unknown, and that -1 is then passed as
                    // total in the progress and SUCCESS calls.
                    total = response.body().contentLength();
                    if (!response.isSuccessful()) {
                        Log.e("DownloadHelper", "onResponse error:" + response.code());
                        ((AppHelper) null).getHttpHelper().reportDownloadError(null, response.code(), url);
                        states.put(path, DownloadState.FAIL);
                        // Removed here because the early return skips the removal at the end of
                        // the callback.
                        listeners.remove(url); // 自己主动移除
                        if (listener != null) listener.onProgress(fileName, 0, -1, DownloadState.FAIL);
                        response.close();
                        return;
                    }
                    is = response.body().byteStream();

                    fos = new FileOutputStream(tempFile);
                    int len;
                    byte[] buffer = new byte[1024 * 2];
                    // Example: a 5000-byte body read in full 2048-byte chunks reports sum 2048,
                    // 4096, then 5000; shorter reads give more updates.
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        sum += len;
                        if (listener != null) {
                            listener.onProgress(fileName, sum, total, DownloadState.ING);
                        }
                    }
                    fos.flush();
                    is.close();
                    fos.close();

                    // Writing to the temp file and renaming only after both streams are closed
                    // keeps partial data off the target path.
                    tempFile.renameTo(file);
                    states.put(path, DownloadState.SUCCESS);

                    if (listener != null) {
                        listener.onProgress(fileName, total, total, DownloadState.SUCCESS);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DownloadHelper", "onResponse: 写文件失败", e);
                    states.put(path, DownloadState.FAIL);
                    if (file.exists()) file.delete();
                    if (tempFile.exists()) tempFile.delete();
                    if (listener != null) {
                        listener.onProgress(fileName, 0, -2, DownloadState.FAIL);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException closeError) {
                        Log.e("DownloadHelper", "关闭流失败", closeError);
                    }
                }
                // Reached after both success and a write failure, freeing the URL for another
                // download.
                listeners.remove(url); // 自己主动移除
            }
        });
    }
}
