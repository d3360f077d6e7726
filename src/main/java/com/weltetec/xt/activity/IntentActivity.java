/*
 * Takes one image or video shared from another app, copies it into a cache file and hands it to
 * the image or video editor through the PreEditHelper held in pageController. init runs the
 * permission check, then handleShareIntent checks the ACTION_SEND intent and branches on its MIME
 * type. Images first query their real MIME type off the main thread to choose a cache file kind.
 * The copy runs in the background through requestFileAccess and reports back on the main thread,
 * and runWhenReady then waits for app-wide initialization before the editor starts. Failure paths
 * finish the activity, most after a toast and a 400 ms delay.
 */
package com.weltetec.xt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.VideoEditMedia;

import app.detect.cache.DetectCache;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.PermissionHelper;
import app.beauty.menu.PreEditHelper;
import app.billing.MediaFiles;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import app.util.FileUtils;

import androidx.core.util.Consumer;

import java.util.Iterator;
import java.util.Set;

public class IntentActivity extends BaseActivity {

    /**
     * Created in onCreate before init runs. Every later step uses it for toasts, the loading state
     * and starting an editor, so it must be set before handleShareIntent is called.
     */
    public PreEditHelper pageController;
    /**
     * Only the duration-exceeded and cancelled outcomes close this activity. The other
     * notifications are ignored, and no edit log is supplied.
     */
    public final PreEditHelper.EditCallback flowListener = new PreEditHelper.EditCallback() {
        @Override
        public EditLog getEditLog() {
            return null;
        }

        @Override
        public void onEditStart() {

        }

        @Override
        public void onDurationExceeded() {
            // Closing is posted 400 ms later, the same delay this class uses after each of its
            // toasts.
            ThreadUtils.runOnMainThreadDelayed(IntentActivity.this::finish, 400L);
        }

        @Override
        public void onCancelled() {
            IntentActivity.this.finish();
        }

        @Override
        public void onCompressSkipped() {
        }

        @Override
        public void onCompressFailed() {
        }

        @Override
        public void onReadError() {
        }
    };

    /**
     * Copies the content at uri into the cache file at path on a background thread. callback later
     * receives whether the copy succeeded, on the main thread, and is dropped if the activity has
     * finished by then.
     */
    public final void requestFileAccess(Uri uri, String path, Consumer<Boolean> callback) {
        ThreadUtils.runInBackground(() -> resolveMediaAccess(uri, path, callback));
    }

    private void resolveMediaAccess(Uri uri, String path, Consumer<Boolean> callback) {
        boolean copied = FileUtils.copyUriToCache(this, uri, path);
        // The check is repeated in acceptIfActive because the activity can finish between this
        // point and the posted task running.
        if (isFinishedOrDestroyed()) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> acceptIfActive(callback, copied));
    }

    private void acceptIfActive(Consumer<Boolean> callback, boolean success) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        callback.accept(success);
    }

    public final void handleShareIntent() {
        Intent intent = getIntent();

        // Set when any extra key contains "album" in any letter case, so a key such as "FromAlbum"
        // matches. The result later selects flags 2 instead of 4 on the media passed to an editor.
        boolean containsKeyWithSubstring = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Set<String> strings = extras.keySet();
            Iterator<String> iterator = strings.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!TextUtils.isEmpty(key) && key.toLowerCase().contains("album")) {
                    containsKeyWithSubstring = true;
                    break;
                }
            }
        }
        // Only ACTION_SEND is handled, and any other action finishes at once.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // A share without an EXTRA_STREAM uri has nothing to edit, so the activity closes
            // without a message.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                finish();
                return;
            }
            // Ignore shares that point back to this app's own content
            if ((uri.getAuthority() != null && uri.getAuthority().contains(getPackageName())) || (uri.getPath() != null && uri.getPath().contains(getPackageName())))
            {
                finish();
                return;
            }
            String type = intent.getType();
            // The declared intent type alone decides between the image and video branches.
            if (TextUtils.isEmpty(type)) {
                pageController.showToast(getString(R.string.format_unsupported));
                ThreadUtils.runOnMainThreadDelayed(IntentActivity.this::finish, 400L);
                return;
            }
            // Any open video and image editor activities are asked to finish through ActivityStack
            // before loading starts.
            ActivityStack.finishActivity(VideoEditActivity.class);
            ActivityStack.finishActivity(ImageEditActivity.class);
            // Loading stays on until an editor is started or a copy failure turns it off.
            pageController.setLoading(true);
            // The flag is copied into a final local so the lambdas below can capture it.
            final boolean fromAlbum = containsKeyWithSubstring;
            // Images still need a MIME lookup before a cache path is chosen. Any video/ subtype
            // goes straight to the path from newCachedMp4Path.
            if (type.startsWith("image/")) {
                ThreadUtils.runInBackground(() -> {
                    handleImageUri(uri, fromAlbum);
                });
            } else if (type.startsWith("video/")) {
                String path = MediaFiles.newCachedMp4Path();
                requestFileAccess(uri, path, success -> openVideoEdit(path, fromAlbum, success));
            } else {
                pageController.showToast(getString(R.string.format_unsupported));
                ThreadUtils.runOnMainThreadDelayed(IntentActivity.this::finish, 400L);
            }
        } else {
            finish();
        }
    }

    /**
     * Called on a background thread from handleShareIntent. The lookup result may be null and is
     * passed to prepareImage on the main thread.
     */
    private void handleImageUri(Uri uri, boolean fromAlbum) {
        String mimeType = UriUtils.queryMimeType(this, uri);
        ThreadUtils.runOnMainThread(() -> prepareImage(uri, mimeType, fromAlbum));
    }

    /**
     * Chooses the cache path from the queried MIME type and falls back to the uri's ending when it
     * is null. For example, a null type with a uri ending in ".png" uses newCachedPngPath, and
     * anything that is neither PNG nor GIF uses the JPEG path.
     */
    private void prepareImage(Uri uri, String mimeType, boolean fromAlbum) {
        String uriStr = uri.toString();
        String path;
        // gif images are not supported
        boolean isGif = false;

        if (mimeType != null) {
            if (mimeType.equals("image/png")) {
                path = MediaFiles.newCachedPngPath();
            } else if (mimeType.equals("image/gif")) {
                path = MediaFiles.newCachedGifPath();
                isGif = true;
            } else {
                path = MediaFiles.newCachedJpgPath();
            }
        } else {
            if (uriStr.endsWith(".png")) {
                path = MediaFiles.newCachedPngPath();
            } else if (uriStr.endsWith(".gif")) {
                path = MediaFiles.newCachedGifPath();
                isGif = true;
            } else {
                path = MediaFiles.newCachedJpgPath();
            }
        }

        // A GIF is rejected at this point, so no copy is ever made for it.
        if (isGif) {
            pageController.showToast(getString(R.string.format_unsupported));
            ThreadUtils.runOnMainThreadDelayed(this::finish, 400L);
        } else {
            requestFileAccess(uri, path, success -> openImageEdit(path, fromAlbum, success));
        }
    }

    /**
     * success comes from the copy started in requestFileAccess. flags 2 marks a share whose extras
     * had an album key, and 4 marks any other share.
     */
    private void openImageEdit(String path, boolean fromAlbum, Boolean success) {
        if (success) {
            ImageEditMedia edit = new ImageEditMedia(path, path);
            if (fromAlbum) {
                edit.flags = 2;
            } else {
                edit.flags = 4;
            }
            edit.isGif = FileUtils.isGifFile(path);
            // The editor starts only once runWhenReady sees initialization done. Its result
            // argument is always null and is not used.
            runWhenReady(result -> applyImageMedia(edit, result));
        } else {
            ToastUtils.showText("failed");
            pageController.setLoading(false);
            ThreadUtils.runOnMainThreadDelayed(this::finish, 400L);
        }
    }

    private void applyImageMedia(ImageEditMedia edit, Object result) {
        pageController.startImageEditIfNeeded(edit);
        pageController.setLoading(false);
    }

    private void openVideoEdit(String path, boolean fromAlbum, Boolean success) {
        // The copy failure is handled the same way as in openImageEdit: a toast, loading off, then
        // a delayed finish.
        if (!success) {
            ToastUtils.showText("failed");
            pageController.setLoading(false);
            ThreadUtils.runOnMainThreadDelayed(this::finish, 400L);
            return;
        }
        VideoEditMedia media = new VideoEditMedia(path, path);
        if (fromAlbum) {
            media.flags = 2;
        } else {
            media.flags = 4;
        }
        media.fileFormat = "mp4";
        // Cached detection data is cleared before each shared video goes to preprocessing.
        DetectCache.clearDatabase();
        runWhenReady(result -> applyVideoMedia(media, result));
    }

    private void applyVideoMedia(VideoEditMedia media, Object result) {
        pageController.preprocessVideoIfNeeded(media);
        pageController.setLoading(false);
    }

    /**
     * Calls callback with null at once when both App flags are set. Otherwise it re-checks every
     * 200 ms on the main thread until they are set, with no retry limit, and stops silently once
     * the activity has finished.
     */
    public final void runWhenReady(Consumer<Object> callback) {
        if (App.backgroundInitDone && App.nativeInitialized) {
            callback.accept(null);
        } else {
            ThreadUtils.runOnMainThreadDelayed(() -> runIfActive(callback), 200L);
        }
    }

    private void runIfActive(Consumer<Object> callback) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        runWhenReady(callback);
    }

    /**
     * When permission is already granted the share is handled at once. Otherwise the request's
     * callback, onPermissionResult, continues with handleShareIntent.
     */
    public final void init() {
        if (PermissionHelper.isGranted()) {
            handleShareIntent();
            return;
        }
        PermissionHelper.grantForActivity(this, this::onPermissionResult);
    }

    private void onPermissionResult(Boolean success) {
        handleShareIntent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageController must exist before init, because init can call handleShareIntent
        // synchronously.
        pageController = new PreEditHelper(this);
        pageController.setEditCallback(flowListener);
        init();
    }

    @Override
    public void onDestroy() {
        // Dialogs shown through pageController are dismissed before the base class tears the
        // activity down.
        pageController.hideAllDialogs();
        super.onDestroy();
    }

}
