/*
 * Watches the MediaStore image and video collections for new rows and reports those that look like
 * screenshots or screen recordings. startListen registers four MediaContentObserver instances on a
 * main-looper handler. Each change moves to a background thread, where queryLatestMedia reads the
 * newest row of the changed collection and posts its path, date taken and size back to the main
 * thread. There handleChange filters the row through isScreenshot, drops repeats through
 * markHandled, and calls the listener's video or screenshot callback depending on the path's
 * extension. screenSize and handledPaths are static and shared by every instance; startTime,
 * lastChangeTime and listener belong to one instance. The expected order of calls is create on the
 * main thread, setListener, startListen, and finally stopListen, which also clears the listener.
 */
package app.billing;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ScreenCaptureManager {

    private static final String TAG = "ScreenCaptureManager";
    /**
     * Each keyword is matched with contains against the lower-cased path, so it can appear
     * anywhere in the directory or file name; for example, any path containing "snap" passes.
     */
    public static final String[] SCREENSHOT_KEYWORDS = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "snap",
            "截屏",
            "screenrecorder"
    };

    /**
     * Matched with contains rather than endsWith, and the first hit in array order wins, so a path
     * that has one of these strings anywhere in it is reported as a video.
     */
    public static final String[] VIDEO_EXTENSIONS = {
            ".mp4",
            ".flv",
            ".f4v",
            ".webm",
            ".m4v",
            ".mov",
            ".3gp",
            ".3g2",
            ".rm",
            ".rmvb",
            ".wmv",
            ".avi",
            ".asf",
            ".mpg",
            ".mpeg",
            ".mpe",
            ".ts",
            ".div",
            ".dv",
            ".divx",
            ".vob",
            ".dat",
            ".mkv",
            ".lavf",
            ".cpk",
            ".dirac",
            ".ram",
            ".qt",
            ".fli",
            ".flc",
            ".mod",
    };

    /**
     * Used for both the image and the video URIs; queryLatestMedia reads these four columns by
     * name from the first row.
     */
    public static final String[] PROJECTION_COLUMNS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
    };

    /**
     * Static, so the first constructor to run measures the display and every later instance reuses
     * that value; getRealSize gives the full display size.
     */
    public static Point screenSize;

    /**
     * Bound to the main looper, so each observer's onChange runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Context context;

    /**
     * Set by startListen; isScreenshot rejects any row taken before this moment.
     */
    public long startTime;
    /**
     * Newest dateTaken accepted so far; a row with an earlier date is rejected, so timestamps only
     * move forward.
     */
    public long lastChangeTime;

    public MediaContentObserver imagesInternalObserver;
    public MediaContentObserver imagesExternalObserver;
    public MediaContentObserver videosInternalObserver;
    public MediaContentObserver videosExternalObserver;

    public ScreenshotListener listener;
    /**
     * Shared by every instance and not synchronized; it is changed only in markHandled, which is
     * reached through handleChange after queryLatestMedia posts with ThreadUtils.runOnMainThread.
     */
    public final static List<String> handledPaths = new ArrayList<>();

    public ScreenCaptureManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        } else {
            this.context = context;
            // The screen size is measured only once per process, not once per instance.
            if (screenSize == null) {
                screenSize = getScreenSize();
            }
        }
    }

    /**
     * The Point is created before anything that can throw, so the result is never null. If no
     * WindowManager is found or the call fails, it stays at 0,0, and isScreenshot then rejects
     * every row with a positive width or height.
     */
    public final Point getScreenSize() {
        Point point = null;
        try {
            point = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getRealSize(point);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * Construction is tied to the main thread, the same thread that startListen and stopListen
     * require.
     */
    public static ScreenCaptureManager create(Context context) {
        assertMainThread();
        return new ScreenCaptureManager(context);
    }

    /**
     * Throws when called from a thread other than the main one; if the stack has at least four
     * frames, the message names one of them to help locate the call.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            String methodMsg = null;
            if (elements.length >= 4) {
                methodMsg = elements[3].toString();
            }
            throw new IllegalStateException("Call the method must be in main thread: " + methodMsg);
        }
    }

    // Returns true if the path was already handled; otherwise remembers it (keeping at most 20 entries)
    public final boolean markHandled(String imagePath) {
        if (handledPaths.contains(imagePath)) {
            Log.d(TAG, "ScreenShot: imgPath has done; imagePath = " + imagePath);
            return true;
        }
        // Once 20 paths are stored, the five oldest are dropped: 20 entries become 15, and 16
        // after the add, so the list never grows past 20.
        if (handledPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                handledPaths.remove(0);
            }
        }
        handledPaths.add(imagePath);
        return false;
    }

    /**
     * Rules are checked in order: the row must be taken after startListen, within the last 10
     * seconds, no earlier than the previous accepted row, no larger than the screen, and its path
     * must contain a keyword.
     */
    public final boolean isScreenshot(String imagePath, long dateTaken, int width, int height) {
        if (dateTaken < startTime) {
            return false;
        }
        long current = System.currentTimeMillis();
        // 1000 * 10 is a 10-second window measured against the wall clock; for example, a row
        // taken 12000 ms ago is rejected.
        if (current - dateTaken > 1000 * 10) {
            return false;
        }

        // 保证上次检测不晚于这次检测
        if (lastChangeTime > dateTaken) {
            return false;
        }
        // This is updated before the size and path checks, so a row later rejected for size or
        // name still moves the ordering mark forward.
        lastChangeTime = dateTaken;

        // A row is rejected only when it is larger than the screen in both orientations. On a
        // 1080x2400 screen, 2400x1080 passes as a landscape capture, while 1440x3200 fails because
        // it is too big either way.
        if (screenSize != null) {
            if ((width > screenSize.x || height > screenSize.y)
                    && (height > screenSize.x || width > screenSize.y)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        }
        String lowerPath = imagePath.toLowerCase();
        for (String keyWord : SCREENSHOT_KEYWORDS) {
            if (lowerPath.contains(keyWord)) {
                return true;
            }
        }
        return false;
    }

    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    /**
     * Must run on the main thread. It records the start time and registers observers with
     * notifyForDescendants set to true, so a change to any item URI under a collection also
     * triggers its observer.
     */
    public void startListen() {
        assertMainThread();
        startTime = System.currentTimeMillis();

        imagesInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        imagesExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);

        videosInternalObserver = new MediaContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, handler);
        videosExternalObserver = new MediaContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, handler);

        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, this.imagesInternalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.imagesExternalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, this.videosInternalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this.videosExternalObserver);

        Log.e(TAG, "ScreenShotListenManager  startListen");
    }

    /**
     * Each observer is unregistered in its own try block so that one failure does not stop the
     * rest; the fields are then nulled, so a repeated call skips them. Clearing the listener means
     * that a change arriving later is filtered but not reported.
     */
    public void stopListen() {
        assertMainThread();
        if (imagesInternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(imagesInternalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            imagesInternalObserver = null;
        }
        if (imagesExternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(imagesExternalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            imagesExternalObserver = null;
        }
        if (videosInternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(videosInternalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            videosInternalObserver = null;
        }
        if (videosExternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(videosExternalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            videosExternalObserver = null;
        }
        startTime = 0;
        lastChangeTime = 0;
        listener = null;
    }

    /**
     * Both callbacks receive the lower-cased path, not the path as stored in MediaStore.
     */
    public interface ScreenshotListener {
        void onVideoDetected(String videoPath);

        void onScreenshotDetected(String imagePath);
    }

    /**
     * An inner class tied to its outer manager; it keeps its own uri so that the query targets the
     * same collection that changed.
     */
    public class MediaContentObserver extends ContentObserver {
        public final Uri uri;

        public MediaContentObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "onChange: ScreenShotListenManager  MediaContentObserver  onChange");
            // onChange arrives on the main-looper handler, and the ContentResolver query is handed
            // to ThreadUtils.runBackground so that it does not run on the main thread.
            ThreadUtils.runBackground(this::dispatchChange);
        }

        private void dispatchChange() {
            onMediaChanged(ScreenCaptureManager.this, uri);
        }
    }

    public static void onMediaChanged(ScreenCaptureManager screenShotListenManager, Uri uri) {
        screenShotListenManager.queryLatestMedia(uri);
    }

    /**
     * Reads only the newest row, sorted by DATE_ADDED, while the timing checks later use
     * DATE_TAKEN. From Android Q the limit and sort are passed as Bundle query arguments; older
     * versions add "limit 1" to the sort-order string instead.
     */
    public final void queryLatestMedia(Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                cursor = contentResolver.query(uri, PROJECTION_COLUMNS, queryArgs, null);
            } else {
                cursor = contentResolver.query(uri, PROJECTION_COLUMNS, null,
                        null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");
            }

            // A null cursor means there are no rows to read; the method logs and returns, and the
            // finally block has nothing to close.
            if (cursor == null) {
                Log.e(TAG, "Deviant logic.");
                return;
            }

            if (cursor.moveToFirst()) {

                // A missing column gives -1, which makes the getter below throw; the catch block
                // swallows the error and the row is skipped.
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
                int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);

                String fileName = cursor.getString(dataIndex);
                long dateTaken = cursor.getLong(dateIndex);
                int width = cursor.getInt(widthIndex);
                int height = cursor.getInt(heightIndex);
                // The values are copied out before posting, so the main-thread task never touches
                // the cursor, which the finally block closes.
                ThreadUtils.runOnMainThread(() -> processMedia(fileName, dateTaken, width, height));
            } else {
                Log.d(TAG, "Cursor no data.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void processMedia(String path, long dateTaken, int width, int height) {
        handleChange(path, dateTaken, width, height);
    }


    /**
     * Runs on the main thread with one row's values. markHandled is reached only when a listener
     * is set, so rows that arrive with no listener are never recorded as handled.
     */
    public final void handleChange(String data, long dateTaken, int width, int height) {
        if (!isScreenshot(data, dateTaken, width, height)) {
            Log.w(TAG, "Media content changed, but not screenshot: path = " + data + "; size = " + width + " * " + height + "; date = " + dateTaken);
            return;
        }
        Log.d(TAG, "ScreenShot: path = " + data + "; size = " + width + " * " + height + "; date = " + dateTaken);
        if (listener != null && !markHandled(data)) {
            String lowerPath = data.toLowerCase();
            boolean exist = false;
            for (String ext : VIDEO_EXTENSIONS) {
                if (lowerPath.contains(ext)) {
                    exist = true;
                    listener.onVideoDetected(lowerPath);
                    break;
                }
            }
            if (!exist) {
                listener.onScreenshotDetected(lowerPath);
            }
        }
    }
}
