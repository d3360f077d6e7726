/*
 * Downloads a URL into a file on OkHttp's background threads, reporting progress and the outcome
 * through a per-URL listener and keeping a per-URL state. download checks the URL, stores the
 * listener and the ING state keyed by URL, then enqueues the call. The async callback streams the
 * body into a sibling file with a "temp" suffix, renames it onto the target and reports SUCCESS,
 * or reports FAIL with a coded total and passes the error to AppHelper. Both maps are touched by
 * the caller's thread and by callback threads, hence ConcurrentHashMap.
 */
package app.download;

import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.HttpException;
import com.weltetec.xt.util.download.DownloadState;

import app.net.OkHttpManager;
import app.core.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadHelper {
    /**
     * Holds the listener for each in-flight URL; an entry here is what makes a repeated download
     * of the same URL return early.
     */
    private Map<String, ProgressListener> callbacks;
    /**
     * State per URL as read by getState; the callback removes the entry when it finishes, whatever
     * the outcome.
     */
    private Map<String, DownloadState> states = new ConcurrentHashMap<>();
    private OkHttpClient client = OkHttpManager.getInstance().getClient();

    private DownloadHelper() {
        callbacks = new ConcurrentHashMap<>();
    }

    /**
     * Uses the holder idiom: the instance is created when Holder is first loaded, which the JVM
     * does once and thread-safely.
     */
    public static DownloadHelper getInstance() {
        return DownloadHelper.Holder.getInstance();
    }

    /**
     * The id is only echoed back to the listener, while the url keys both maps, so two ids with
     * the same URL share one download. The FAIL total tells causes apart: -1 for a rejected URL or
     * a non-2xx response, 0 for a network failure, -2 for a read or write error.
     */
    public void download(String id, final String url, final File file, final ProgressListener listener) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            Log.e("DownloadHelper", "download: url is null");
            if (listener != null) {
                listener.onProgress(id, 0, -1, DownloadState.FAIL);
            }
            return;
        }
        Log.e("jdoe", "download: " + url);
        // Drops a duplicate request while one is in flight; an entry is stored only when a
        // listener is given, so a first call without a listener does not block later ones.
        if (callbacks.get(url) != null) {
            return;
        }
        final Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", AppHelper.getInstance().getUserAgent()).build();

        if (listener != null) {
            callbacks.put(url, listener);
        }
        states.put(url, DownloadState.ING);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DownloadHelper", "onResponse: 下载文件失败: " + url + ", message=" + e.getMessage());
                states.remove(url);
                // remove returns the listener and clears its slot in one step, so this failure is
                // reported to it at most once.
                ProgressListener pendingListener = callbacks.remove(url);
                if (pendingListener != null) {
                    pendingListener.onProgress(id, 0, 0, DownloadState.FAIL);
                }
                if (e instanceof HttpException) {
                    AppHelper.getInstance().reportLoadError(null, ((HttpException) e).getStatusCode(), url);
                } else {
                    AppHelper.getInstance().reportLoadError(e, -1, url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Data goes to a temp file first so the target path appears only once the whole
                // body is written; e.g. /a/b.png streams into /a/b.pngtemp. A leftover temp file
                // is deleted first.
                File tempFile = new File(file.getPath() + "temp");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // Read from the map rather than the captured parameter, so it is null when no
                // listener was registered.
                ProgressListener listener = callbacks.get(url);
                try {
                    if (!response.isSuccessful()) {
                        if (listener != null) {
                            listener.onProgress(id, 0, -1, DownloadState.FAIL);
                        }
                        states.remove(url);
                        callbacks.remove(url);
                        // A 404 is only logged; any other error code is also reported to
                        // AppHelper.
                        if (response.code() != 404) {
                            AppHelper.getInstance().reportLoadError(null, response.code(), url);
                        }
                        Log.e("DownloadHelper", String.format("download failed, code=%d, url=%s", response.code(), url));
                        response.close();
                        return;
                    }
                    String parentDir = tempFile.getParent();
                    if (!TextUtils.isEmpty(parentDir) && !new File(parentDir).exists()) {
                        new File(parentDir).mkdirs();
                    }

                    // contentLength is -1 when the server sends no length, so ING callbacks then
                    // carry total -1 while sum keeps growing.
                    long total = response.body().contentLength();
                    long sum = 0;
                    states.put(url, DownloadState.ING);
                    is = response.body().byteStream();
                    fos = new FileOutputStream(tempFile);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (listener != null) {
                            // Called once per read of up to 2048 bytes; e.g. a 5000-byte body that
                            // arrives in full reads gives progress 2048, 4096, 5000.
                            listener.onProgress(id, sum, total, DownloadState.ING);
                        }
                    }
                    fos.flush();
                    is.close();
                    fos.close();
                    // The rename runs only after both streams are flushed and closed.
                    tempFile.renameTo(file);
                    states.put(url, DownloadState.SUCCESS);
                    if (listener != null) {
                        // Success reports progress equal to total.
                        listener.onProgress(id, total, total, DownloadState.SUCCESS);
                    }
                } catch (IOException e) {
                    Log.e("DownloadHelper", "onResponse: 写文件失败");
                    e.printStackTrace();
                    states.remove(url);
                    if (listener != null) {
                        listener.onProgress(id, 0, -2, DownloadState.FAIL);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ex) {
                        Log.e("DownloadHelper", "关闭流失败");
                    }
                } finally {
                    // Runs on every path, including success and the early return above, so the URL
                    // can be downloaded again and getState returns FAIL for it afterwards.
                    callbacks.remove(url);
                    states.remove(url);
                }
            }
        });
    }

    /**
     * An unknown URL reads as FAIL, so a download that never started looks the same as a failed
     * one.
     */
    public DownloadState getState(String url) {
        DownloadState state = states.get(url);
        return state == null ? DownloadState.FAIL : state;
    }

    public void removeState(String url) {
        states.remove(url);
    }


    private static class Holder {
        private static final DownloadHelper instance = new DownloadHelper();

        static DownloadHelper getInstance() {
            return instance;
        }
    }

    public interface ProgressListener {
        /**
         * During ING, progress and total are byte counts; on FAIL, total carries the -1, 0 or -2
         * code.
         */
        void onProgress(String id, long progress, long total, DownloadState state);
    }
}
