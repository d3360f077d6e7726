/*
 * Drives the video preview on the capture screen. startPlayer creates a VideoInfoProvider bound to
 * the SurfaceView and loads the edit media, and videoListener receives its events. A successful
 * decode sizes the video panel once the layout has been measured, and the first frame removes the
 * mask view and the loading dialog. capture() grabs a frame plus a thumbnail, saves both and hands
 * a CaptureBean to the activity, while the saving flag blocks overlapping captures. View fields
 * are bound in the constructor and unbound in onDestroy, which also releases the provider.
 */
package com.weltetec.xt.activity.capture.module;

import android.graphics.Bitmap;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.capture.VideoCaptureActivity;
import com.weltetec.xt.bean.CaptureBean;
import app.dialog.LoadingDialog;
import com.weltetec.xt.manager.EditSession;
import com.weltetec.xt.render.player.PlayerCallback;
import com.weltetec.xt.render.player.video.VideoFrameCallback;
import com.weltetec.xt.render.player.video.VideoInfoProvider;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.XConstraintLayout;

public class CaptureCoreModule extends CaptureLifecycle {
    /**
     * Static, so the last decoded size is shared by every instance. It stays 1x1 until a decode
     * succeeds, and it is the size passed to setCaptureSize when grabbing.
     */
    private static Size previewSize = new Size(1, 1);
    /**
     * Also static. Holds the pixel size of the most recently grabbed frame, and is 1x1 before any
     * capture.
     */
    private static Size captureSize = new Size(1, 1);
    @BindView
    XConstraintLayout rootView;
    @BindView
    ConstraintLayout bottomBar;
    @BindView
    SurfaceView videoSv;
    @BindView
    FrameLayout videoLayout;
    @BindView
    View videoMaskView;
    private Unbinder unbinder;
    private boolean saving;

    public CaptureCoreModule(VideoCaptureActivity activity) {
        super(activity);
        // Binds the annotated view fields from the activity's layout. The returned Unbinder is
        // kept so onDestroy can clear them.
        unbinder = ButterKnife.bind(this, activity);
    }

    /**
     * Records the decoded size in previewSize, but sizes the panel to the screen width by the
     * transformView height rather than to the video's aspect.
     */
    private void updateVideoLayout(int width, int height) {
        int panelHeight = activity.transformView.getHeight();
        int panelWidth = ScreenUtils.getScreenWidth();
        previewSize = new Size(width, height);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoLayout.getLayoutParams();
        layoutParams.width = panelWidth;
        layoutParams.height = panelHeight;
        videoLayout.setLayoutParams(layoutParams);
    }

    /**
     * Re-posts itself every 100 ms on bottomBar until bottomBar has a nonzero height, then applies
     * the layout. A released module ends the loop.
     */
    private void waitForLayoutThenUpdate(int width, int height) {
        bottomBar.postDelayed(() -> {
            if (isReleased()) {
                return;
            }
            int bottomHeight = bottomBar.getHeight();
            // Not measured yet, try again later
            if (bottomHeight == 0) {
                waitForLayoutThenUpdate(width, height);
                return;
            }
            updateVideoLayout(width, height);
        }, 100);
    }

    /**
     * Runs on the main thread after decoding. A failed decode shows a message chosen by whether
     * the media is MP4, then closes the activity. A zero width or height in the output size is
     * treated the same way; for example 1920x0 gives a product of 0.
     */
    private void onVideoDecoded(boolean ok) {
        if (isReleased() || videoInfoProvider == null) {
            return;
        }
        if (!ok) {
            ToastUtils.show(getString(
                    activity.editMedia.isMp4() ? R.string.decoder_err_tip : R.string.video_format_unsupported
            ));
            activity.exitActivity();
            return;
        }
        Size videoSize = videoInfoProvider.getOutputSize();
        int width = videoSize.getWidth();
        int height = videoSize.getHeight();
        if (width * height == 0) {
            ToastUtils.show(getString(R.string.decoder_err_tip));
            activity.exitActivity();
            return;
        }
        waitForLayoutThenUpdate(width, height);
        activity.stopRecording();
    }

    /**
     * Receives player events, which may arrive off the main thread, so decode results are posted
     * to the main thread before any view is touched.
     */
    final PlayerCallback videoListener = new PlayerCallback() {
        // Makes onFirstFrame act once per listener, so the mask removal is queued only on the
        // first frame.
        private boolean firstFrame = true;

        @Override
        public void onFirstFrame() {
            if (firstFrame) {
                firstFrame = false;
                // Mask removal is deferred until the provider reports ready.
                videoInfoProvider.whenReady(videoInfoProvider1 -> removeMaskView());
            }
        }

        @Override
        public void onProgress(long curTime, long startTime, long endTime, long totalTime, long playTime, boolean triggeredByTouch) {
            if (activity != null) {
                activity.updateRecordTime(curTime, startTime, endTime, totalTime, playTime, triggeredByTouch);
            }
        }

        @Override
        public void onDecodeResult(boolean success) {
            if (isReleased()) {
                return;
            }
            runOnMain(() -> onVideoDecoded(success));
        }

        @Override
        public void onDecodeError() {
            if (isReleased()) {
                return;
            }
            runOnMain(() -> {
                ToastUtils.show(
                        getString(activity.editMedia.isMp4() ? R.string.decoder_err_tip : R.string.video_format_unsupported)
                );
                activity.exitActivity();
            });
        }
    };

    /**
     * Posts to the main thread and checks for release again, because it runs from the provider's
     * readiness callback. Removing the mask exposes the SurfaceView, and the loading dialog is
     * dismissed.
     */
    private void removeMaskView() {
        runOnMain(() -> {
            if (isReleased() || videoInfoProvider == null) {
                return;
            }
            videoLayout.removeView(videoMaskView);
            showLoading(false);
        });
    }

    /**
     * Ignored until the provider exists and reports ready, so early seeks are dropped rather than
     * queued.
     */
    void seekTo(long time, boolean showProgress, boolean accurate) {
        if (videoInfoProvider == null || !videoInfoProvider.isReady()) {
            return;
        }
        videoInfoProvider.seek(time, showProgress, accurate);
    }

    /**
     * The saving flag blocks overlapping captures. It is cleared here only when the grab gives no
     * valid frame or a file fails to save. After a successful capture it stays set until
     * setSaving(false) is called.
     */
    public void capture() {
        if (videoInfoProvider == null || saving) {
            return;
        }

        saving = true;
        showLoading(true);

        Size videoSize = videoInfoProvider.getVideoSize();
        // The first lambda runs before the grab: it sets the output size to the decoded
        // previewSize and unmutes. The listener then receives the full frame and a thumbnail.
        videoInfoProvider.getFrameGrabber().grabFrames(() -> {
            videoInfoProvider.setCaptureSize(previewSize.getWidth(), previewSize.getHeight());
            videoInfoProvider.setMuted(false);
        }, new VideoFrameCallback.Listener() {
            @Override
            protected void onFrames(Bitmap frameBitmap, Bitmap thumbBitmap) {
                // Restores the provider's size to the video size that was read before the grab.
                videoInfoProvider.notifySize(videoSize.getWidth(), videoSize.getHeight());
                if (BitmapUtil.isBitmapValid(frameBitmap) && BitmapUtil.isBitmapValid(thumbBitmap)) {
                    long currentTime = System.currentTimeMillis();
                    String imageName = EditSession.imageName(currentTime);
                    String thumbName = EditSession.thumbName(currentTime);
                    // Both files are written before any release check. Their names come from the
                    // same timestamp, so the image and the thumbnail pair up.
                    boolean imageSaved = BitmapUtil.save(frameBitmap, imageName);
                    boolean thumbSaved = BitmapUtil.save(thumbBitmap, thumbName);
                    captureSize = new Size(frameBitmap.getWidth(), frameBitmap.getHeight());
                    // Only the full frame is recycled here. thumbBitmap stays alive because it is
                    // passed to onCaptured.
                    BitmapUtil.recycle(frameBitmap);
                    if (isReleased()) {
                        return;
                    }
                    runOnMain(() -> {
                        if (isReleased()) {
                            return;
                        }
                        showLoading(false);
                        if (imageSaved && thumbSaved) {
                            CaptureBean captureBean = new CaptureBean();
                            captureBean.captureTime = currentTime;
                            captureBean.src = imageName;
                            captureBean.thumb = thumbName;
                            if (activity != null) {
                                activity.onCaptured(captureBean, thumbBitmap);
                            }
                        } else {
                            saving = false;
                        }
                    });
                } else {
                    // Invalid frame: the full bitmap is recycled, then the loading dialog and the
                    // flag are cleared on the main thread.
                    BitmapUtil.recycle(frameBitmap);
                    runOnMain(() -> {
                        if (isReleased()) {
                            return;
                        }
                        showLoading(false);
                        saving = false;
                    });
                }
            }
        });
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getCaptureSize() {
        return captureSize;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoInfoProvider != null) {
            // Released before nulling, so that later calls such as pausePlayback and seekTo see
            // null and do nothing.
            videoInfoProvider.release();
            videoInfoProvider = null;
        }
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /// 视频部分

    public void pausePlayback() {
        if (videoInfoProvider == null) {
            return;
        }
        videoInfoProvider.pause();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Reuses an existing provider; only the first call creates it and attaches the listener and
     * the surface. An empty editUri means loading from the URI built by editMedia; otherwise the
     * stored URI is loaded directly.
     */
    public void startPlayer() {
        showLoading(true);
        if (videoInfoProvider == null) {
            videoInfoProvider = new VideoInfoProvider();
            videoInfoProvider.setListener(videoListener);
            videoInfoProvider.setSurface(videoSv);
        }
        if (UriUtils.isEmptyUri(activity.editMedia.editUri)) {
            videoInfoProvider.loadEditUri(activity.getApplicationContext(), activity.editMedia.buildEditUri());
        } else {
            videoInfoProvider.loadUri(activity.editMedia.editUri);
        }
    }

    public void setSaving(boolean saving) {
        this.saving = saving;
    }

    private LoadingDialog loadingDialog;

    /**
     * Each show call creates the dialog if it is absent and then calls show on it. Hiding
     * dismisses the dialog and drops it, so the next show builds a fresh, cancelable one.
     */
    protected void showLoading(boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCancelable(true);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
