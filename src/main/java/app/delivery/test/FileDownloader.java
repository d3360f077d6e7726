/*
 * Downloads files over a shared OkHttp client and reports through a ProgressListener. download
 * checks the URL, skips it when a listener is already registered for that URL, and enqueues an
 * asynchronous call. The callbacks run on OkHttp threads: they stream the body into a sibling temp
 * file, report cumulative bytes, then move the file onto the target and report SUCCESS. Each
 * failure reports FAIL with loaded 0, and total tells the cause: -1 for a bad URL or unsuccessful
 * response, 0 for a network failure, -2 for a write error. Both maps are cleared for the URL once
 * a response or failure is handled.
 */
package app.delivery.test;

import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.HttpException;
import com.prilaren.gp_delivery.test.DownloadState;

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

public class FileDownloader {

    public OkHttpClient client;
    /**
     * Keyed by URL, this map doubles as the in-flight marker that download checks. Both maps are
     * concurrent because the callbacks run on OkHttp threads.
     */
    public Map<String, ProgressListener> progressListeners = new ConcurrentHashMap<>();
    public Map<String, DownloadState> states = new ConcurrentHashMap<>();

    public static FileDownloader getInstance() {
        return FileDownloader.InstanceHolder.getInstance();
    }

    public void download(final String packName, final String url, final File target, final ProgressListener listener) {
        // startsWith http also accepts https. A rejected URL fails synchronously on the caller's
        // thread, and no request is made.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            Log.e("DownloadHelper", "download: url is null");
            if (listener != null) {
                listener.onProgress(packName, 0L, -1L, DownloadState.FAIL);
            }
        } else {
            // An in-flight URL makes this call a no-op: no request is made and the new listener
            // gets no callback.
            if (this.progressListeners.get(url) == null) {
                Request request = new Request.Builder().url(url).header("User-Agent", AppHelper.getInstance().getUserAgent()).build();
                if (listener != null) {
                    // Only non-null listeners are stored, so downloads without one are never
                    // treated as in flight.
                    this.progressListeners.put(url, listener);
                }

                this.states.put(url, DownloadState.ING);
                this.client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("DownloadHelper", "onResponse: 下载文件失败 message=" + e.getMessage());
                        states.remove(url);
                        // Removed before notifying, so the URL already counts as free by the time
                        // the listener runs.
                        ProgressListener listener = progressListeners.remove(url);
                        if (listener != null) {
                            listener.onProgress(packName, (long) 0, (long) 0, DownloadState.FAIL);
                        }

                        // An HttpException reports its status code with no exception; anything
                        // else reports the exception with code -1.
                        if (e instanceof HttpException) {
                            AppHelper.getInstance().reportDownloadError(null, ((HttpException) e).getStatusCode(), url);
                        } else {
                            AppHelper.getInstance().reportDownloadError(e, -1, url);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The temp file is the target path with temp appended, e.g. a.zip becomes
                        // a.ziptemp; a leftover from an earlier run is deleted first.
                        File tmpFile = new File(target.getPath() + "temp");
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        // Read, not removed here; the finally block removes it on every path.
                        ProgressListener listener = progressListeners.get(url);
                        InputStream is = null;
                        FileOutputStream fos = null;

                        try {
                            try {
                                if (!response.isSuccessful()) {
                                    if (listener != null) {
                                        listener.onProgress(packName, (long) 0, -1L, DownloadState.FAIL);
                                    }
                                    states.remove(url);
                                    progressListeners.remove(url);
                                    // A 404 is logged but not reported; the return below still
                                    // runs the finally block.
                                    if (response.code() != 404) {
                                        AppHelper.getInstance().reportDownloadError(null, response.code(), url);
                                    }
                                    Log.e("DownloadHelper", String.format("download failed, code=%d, url=%s", response.code(), url));
                                    response.close();
                                    return;
                                }
                                String parent = tmpFile.getParent();
                                if (!TextUtils.isEmpty(parent) && !(new File(parent)).exists()) {
                                    (new File(parent)).mkdirs();
                                }
                                // OkHttp gives -1 when the length is unknown, and that value
                                // reaches the listener unchanged as total.
                                long total = response.body().contentLength();
                                states.put(url, DownloadState.ING);
                                is = response.body().byteStream();
                                fos = new FileOutputStream(tmpFile);
                                long cur = 0L;
                                int len;
                                // The listener is called after each read with the running byte
                                // count, e.g. 6144 after three full 2048-byte reads.
                                byte[] by = new byte[2048];
                                while ((len = is.read(by)) != -1) {
                                    fos.write(by, 0, len);
                                    cur += (long) len;
                                    if (listener != null) {
                                        listener.onProgress(packName, cur, total, DownloadState.ING);
                                    }
                                }
                                fos.flush();
                                is.close();
                                fos.close();
                                // The target path is reached only through this move, after both
                                // streams are closed.
                                tmpFile.renameTo(target);
                                states.put(url, DownloadState.SUCCESS);
                                if (listener != null) {
                                    listener.onProgress(packName, total, total, DownloadState.SUCCESS);
                                }
                            } catch (IOException writeError) {
                                Log.e("DownloadHelper", "onResponse: 写文件失败");
                                writeError.printStackTrace();
                                states.remove(url);
                                if (listener != null) {
                                    listener.onProgress(packName, 0L, -2L, DownloadState.FAIL);
                                }
                                try {
                                    if (is != null) {
                                        is.close();
                                    }

                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException closeError) {
                                    Log.e("DownloadHelper", "关闭流失败");
                                }
                            }
                        } finally {
                            // Runs on every path, including success, so the same URL can be
                            // downloaded again afterwards.
                            progressListeners.remove(url);
                            states.remove(url);
                        }
                    }
                });
            }
        }
    }

    public FileDownloader() {
        this.client = HttpClientProvider.getInstance().getClient();
    }

    public static class InstanceHolder {
        public static final FileDownloader instance = new FileDownloader();

        public static FileDownloader getInstance() {
            return instance;
        }
    }

    /**
     * flag is the packName given to download; total is the byte size or a negative failure code.
     */
    public interface ProgressListener {
        void onProgress(String flag, long loaded, long total, DownloadState state);
    }
}
