/*
 * Downloads a URL into a file on OkHttp's asynchronous queue and reports progress, completion,
 * failure or cancellation to one listener registered per URL. enqueueDownload registers the
 * listener, starts the call and streams the body into a "temp_" file holding the bitwise
 * complement of each byte, then renames or copies that file to the target name. Each outcome is
 * wrapped in a Message whose what code is 0 for error, 1 for progress, 2 for done and 3 for
 * cancel. It is passed straight to dispatchMessage on the callback thread, not through a Handler,
 * and terminal codes remove the URL from both maps.
 */
package app.util;

import android.os.Message;

import app.util.FileUtils;
import app.core.AppHelper;
import app.net.OkHttpManager;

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
 * Lazy singleton created under a lock. The maps are also touched from OkHttp callback threads.
 */
public class Downloader {
    /**
     * Holds one listener per URL from enqueue until a terminal message. Its presence is what
     * blocks a second download of the same URL.
     */
    public Map<String, DownloadListener> listeners = Collections.synchronizedMap(new HashMap<String, DownloadListener>());
    /**
     * Holds the Call for each URL. It is removed together with the listener on a terminal message.
     */
    public Map<String, Call> calls = Collections.synchronizedMap(new HashMap<String, Call>());
    public static Downloader instance;

    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    public final OkHttpClient client = OkHttpManager.getInstance().getClient();

    public void enqueueDownload(final String url, final String parentDir, final String fileName, final DownloadListener l) {
        // Locking on the synchronized map itself makes the containsKey check and the put one
        // atomic step, so two threads enqueueing the same URL cannot both start. The later caller
        // returns with no callback ever reaching its listener.
        synchronized (listeners) {
            if (listeners.containsKey(url)) {
                return;
            }
            listeners.put(url, l);
        }
        final Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        calls.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                AppHelper.getInstance().reportDownloadError(e, -1, url);
                Message message = Message.obtain();
                // A call cancelled through OkHttp also ends here, so the cancel state selects code
                // 3 instead of the generic error 0. The error report above uses -1 because there
                // is no HTTP status.
                if (call.isCanceled()) {
                    message.what = 3;
                } else {
                    message.what = 0;
                }
                message.obj = new DownloadMessage(url, "");
                dispatchMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A completed exchange with a non-2xx status reports its real status code and is
                // treated as an error.
                if (!response.isSuccessful()) {
                    AppHelper.getInstance().reportDownloadError(null, response.code(), url);
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = new DownloadMessage(url, "");
                    dispatchMessage(message);
                    return;
                }

                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                long sum = 0;
                FileOutputStream fos = null;
                final String parentPath = ensureDirectory(parentDir);
                final File tmpFile = new File(parentPath,
                        "temp_" + (fileName != null ? fileName : fileNameOf(url)));
                // Any leftover temp file from an earlier run is removed before writing.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                final File targetFile = new File(parentPath,
                        fileName != null ? fileName : fileNameOf(url));
                try {
                    is = response.body().byteStream();
                    final long total = response.body().contentLength();
                    fos = new FileOutputStream(tmpFile);
                    int preProgress = -1;
                    while ((len = is.read(buf)) != -1) {
                        // invert every byte of the downloaded data
                        for (int i = 0; i < len; i++) {
                            // Flipping every bit maps 0x00 to 0xFF, so the file on disk differs
                            // from the served bytes; applying the same step again restores them.
                            buf[i] = (byte) (~buf[i]);
                        }
                        fos.write(buf, 0, len);
                        sum += len;
                        // The percentage is bytes so far over contentLength, truncated: with a
                        // total of 10000, after 2048 bytes 20.48 becomes 20.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // Only increases are dispatched, so a known length yields at most one
                        // message per percent point, not one per 2048-byte chunk.
                        if (progress > preProgress) {
                            // send progress message
                            preProgress = progress;
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = new DownloadMessage(url, progress);
                            dispatchMessage(msg);
                        }
                    }
                    fos.flush();
                    boolean success = false;
                    Message msg = Message.obtain();
                    msg.obj = new DownloadMessage(url, targetFile.getAbsolutePath());
                    // copyFile is only tried when the rename fails; either success marks the
                    // download done with the target path.
                    if (tmpFile.renameTo(targetFile) || FileUtils.copyFile(tmpFile, targetFile)) {
                        msg.what = 2;
                        success = true;
                    }
                    // On failure both files are deleted so that no partial target stays behind.
                    if (!success) {
                        msg.what = 0;
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    }
                    dispatchMessage(msg);
                } catch (Exception e) {
                    // Read and write errors end here, including those raised when the call is
                    // cancelled mid-stream. The temp file is removed, but the target path is still
                    // sent as data.
                    Message message = Message.obtain();
                    if (call.isCanceled()) {
                        message.what = 3;
                    } else {
                        message.what = 0;
                    }
                    message.obj = new DownloadMessage(url, targetFile.getAbsolutePath());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    dispatchMessage(message);
                } finally {
                    // Each stream is closed in its own try, so an error closing one still lets the
                    // other close.
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    public final String fileNameOf(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Listener callbacks run on the calling thread, here an OkHttp callback thread. Messages for a
     * URL with no registered listener are dropped.
     */
    public void dispatchMessage(Message message) {
        DownloadMessage dm = (DownloadMessage) message.obj;
        if (dm == null) return;
        DownloadListener l = listeners.get(dm.url);
        if (l == null) return;
        // The data cast matches what each sender stored: an Integer percentage for code 1 and the
        // target path String for code 2.
        switch (message.what) {
            case 0:
            case 3:
                l.onError(message.what);
                listeners.remove(dm.url);
                calls.remove(dm.url);
                break;
            case 1:
                // progress
                l.onProgress((int) dm.data);
                break;
            case 2:
                // download done
                l.onDone((String) dm.data);
                listeners.remove(dm.url);
                calls.remove(dm.url);
                break;
        }

    }

    /**
     * mkdirs also creates any missing parent directories. The absolute path returned is where both
     * the temp file and the target file are placed.
     */
    public final String ensureDirectory(String dir) throws IOException {
        final File f = new File(dir);
        if (!f.mkdirs()) {
            f.createNewFile();
        }
        return f.getAbsolutePath();
    }

    /**
     * Carries the URL that selects the listener, plus a payload whose type depends on the message
     * code.
     */
    public class DownloadMessage {
        public String url;
        public Object data;

        public DownloadMessage(String url, Object data) {
            this.url = url;
            this.data = data;
        }

    }

    public interface DownloadListener {
        void onProgress(final int len);

        void onError(final int code);

        void onDone(final String filePath);
    }

}
