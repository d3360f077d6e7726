/*
 * Shows the source image, owns the GIF preview player, and drives the seek bar and time label.
 * loadMedia shows a loading dialog, creates the player and prepares it over 0 to 3,000,000 µs. The
 * player's prepared callback posts loadPreview to the UI thread. loadPreview checks the size,
 * loads the image, sets up the seek bar, tells all modules they are ready, starts playback and
 * hides the dialog. Seek bar callbacks pause playback on touch and restart it over the newly
 * chosen range. Progress callbacks move the seek position and update the time text.
 */
package com.weltetec.xt.activity.togif.image;

import android.graphics.Bitmap;
import android.util.Size;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BaseEditMedia;
import app.billing.EventReporter;
import com.weltetec.xt.media.player.PlayerListener;
import com.weltetec.xt.media.player.gif.image.GifPreviewPlayer;
import com.weltetec.xt.dialog.LoadingDialog3;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.ThreadUtils;
import com.weltetec.xt.util.TimeFormatUtil;
import app.util.UriUtils;
import app.image.ImageLoader;
import app.toast.ToastUtils;
import com.weltetec.xt.view.seekbar.togif.ToGifSeekBar;

public class ToGifImageDisplayModule extends ToGifModule {

    @BindView
    ImageView ivContent;
    @BindView
    TextView tvTime;
    @BindView
    ToGifSeekBar seekBar;
    @BindView
    ImageView playIv;
    private Unbinder unbinder;
    /**
     * Created on the first show and set to null on hide, so the next show builds a fresh dialog.
     */
    private LoadingDialog3 loadingDialog;

    /**
     * Supplies one bitmap for every position on the seek bar, decoded off the main thread and then
     * cached.
     */
    ToGifSeekBar.ThumbnailProvider thumbnailProvider = new ToGifSeekBar.ThumbnailProvider() {
        @Override
        public void requestThumbnail(long timeUs, int width, int height) {

        }

        private Bitmap cachedBitmap;
        // True while a decode is in flight, so repeated draws do not start more decodes.
        private boolean requesting;

        @Override
        public Bitmap getThumbnail(long timeUs, int width, int height) {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                return cachedBitmap;
            }
            // 不卡ui线程
            if (requesting) {
                return null;
            }
            requesting = true;
            ThreadUtils.runOnBackground(() -> {
                Bitmap bitmap;
                // Edit URIs are decoded through the built URI with a context; anything else is
                // decoded as a plain URI.
                if (UriUtils.isEditUri(activity.editMedia.editUri)) {
                    bitmap = BitmapUtil.decodeEditUri(activity, activity.editMedia.buildEditUri(), width, height);
                } else {
                    bitmap = BitmapUtil.decodeUri(activity.editMedia.editUri, width, height);
                }
                ThreadUtils.runOnMain(() -> {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // When the screen is gone, nothing will draw the bitmap, so it is recycled
                        // at once to free its memory.
                        if (isActivityInvalid()) {
                            bitmap.recycle();
                            return;
                        }
                        cachedBitmap = bitmap;
                        requesting = false;
                        seekBar.invalidate();
                    }
                });
            });
            return null;
        }

        @Override
        public void release() {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
        }
    };

    public ToGifImageDisplayModule(ImageToGifActivity activity) {
        super(activity);
        unbinder = ButterKnife.bind(this, activity);
    }

    /**
     * Buckets are chosen by the longest side. A 1080x1920 image has a longest side of 1920 and
     * reports 1080p2k; an 800x600 image has 800, which is below 852, and reports 480porless.
     */
    private void trackImport(Size rotatedSize) {
        int maxScale = Math.max(rotatedSize.getWidth(), rotatedSize.getHeight());
        if (maxScale >= 3000) {
            EventReporter.report("gif_photo_import_3k4k", "4.8.0");
        } else if (maxScale >= 2560) {
            EventReporter.report("gif_photo_import_2k3k", "4.8.0");
        } else if (maxScale >= 1920) {
            EventReporter.report("gif_photo_import_1080p2k", "4.8.0");
        } else if (maxScale >= 1280) {
            EventReporter.report("gif_photo_import_720p1080p", "4.8.0");
        } else if (maxScale >= 852) {
            EventReporter.report("gif_photo_import_480p720p", "4.8.0");
        } else {
            EventReporter.report("gif_photo_import_480porless", "4.8.0");
        }
    }

    private void loadPreview(boolean ready) {
        if (isActivityInvalid()) {
            return;
        }
        // The player is null after release, so a late callback does nothing.
        if (player == null) {
            return;
        }
        if (!ready) {
            // 视频解码准备时遇到错误
            activity.exitEditor();
            return;
        }
        Size displaySize = player.getSize();
        int width = displaySize.getWidth();
        int height = displaySize.getHeight();
        // A prepared player that reports a non-positive width or height means the image could not
        // be read, so the screen shows an error and exits.
        if (width <= 0 || height <= 0) {
            ToastUtils.show(getString(R.string.image_read_err_tip));
            activity.exitEditor();
            return;
        }

        if (UriUtils.isEditUri(activity.editMedia.editUri)) {
            ImageLoader.loadUri(activity.editMedia.buildEditUri()).into(ivContent);
        } else {
            ImageLoader.loadPath(activity.editMedia.editUri).into(ivContent);
        }
        // 3,000,000 µs is 3 seconds, the same range loadMedia prepares; change both together.
        seekBar.setDuration(3000000L);
        seekBar.setThumbnailProvider(thumbnailProvider);
        seekBar.setSeekBarCallback(seekBarCallback);
        seekBar.invalidate();

        // The seek bar is configured before the other modules are told the player is ready.
        activity.notifyModulesReady();

        updateTimeText(0, player.getDuration());
        startPlayback();
        showLoading(false);
    }

    /**
     * Toggles between play and pause, using the play icon's selected state as the record of
     * whether playback is running; taps within 400 ms are ignored.
     */
    @OnClick
    void clickPlay() {
        if (player == null) {
            return;
        }
        if (!ClickThrottle.isClickAllowed(400L)) {
            return;
        }
        if (playIv.isSelected()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Selected means playing; both helpers skip when the views have been unbound or the player has
     * been released.
     */
    private void startPlayback() {
        if (playIv != null && player != null) {
            playIv.setSelected(true);
            player.play();
        }
    }

    private void pausePlayback() {
        if (playIv != null && player != null) {
            playIv.setSelected(false);
            player.pause();
        }
    }

    /**
     * The player reports microseconds and formatTime takes milliseconds. For example, 1,500,000 µs
     * becomes 1500.
     */
    private void updateTimeText(long playedUs, long durationUs) {
        String text = TimeFormatUtil.formatTime(playedUs / 1000) + "/" + TimeFormatUtil.formatTime(durationUs / 1000);
        if (tvTime != null) {
            tvTime.setText(text);
        }
    }

    private ToGifSeekBar.SeekBarListener seekBarCallback = new ToGifSeekBar.SeekBarListener() {
        @Override
        public void onTouchDown() {
            // Touching the bar pauses playback and hides the play pole while the user drags.
            player.pause();
            seekBar.setDrawPlayPole(false);
            seekBar.invalidate();
        }

        @Override
        public void onSeekFinished(long startTimeUs, long endTimeUs) {
            // The new range is applied before seeking, so playback restarts from its start and
            // stays inside it.
            player.setStartTime(startTimeUs);
            player.setEndTime(endTimeUs);
            player.seekTo(startTimeUs);
            startPlayback();
            seekBar.setDrawPlayPole(true);
            seekBar.invalidate();
        }

        @Override
        public void onLimitReached() {
            // Shows the limit toast at most once every 2 seconds, however often the limit is hit.
            if (ClickThrottle.isIntervalPassed(2000L)) {
                ToastUtils.show(getString(R.string.gif_10s));
            }
        }

        @Override
        public void onClipRangeChanged(long startTimeUs, long endTimeUs, ToGifSeekBar.DragTarget target) {

        }
    };

    private PlayerListener playerListener = new PlayerListener() {
        @Override
        public void onProgress(long playedUs, long durationUs, long frame, long frameCount) {
            super.onProgress(playedUs, durationUs, frame, frameCount);
            // Updates are posted to the UI thread and re-checked there, because the screen may
            // have closed by the time they run.
            activity.runOnUiThread(() -> {
                if (isActivityInvalid()) {
                    return;
                }
                seekBar.setSeekTimeUs(playedUs);
                seekBar.invalidate();
                updateTimeText(playedUs, durationUs);
            });
        }

        @Override
        public void onPrepared() {
            super.onPrepared();
            // Checked before posting and again inside loadPreview, since the screen can close in
            // between.
            if (isActivityInvalid()) {
                return;
            }
            activity.runOnUiThread(() -> {
                loadPreview(true);
            });
        }
    };

    @Override
    protected void onRelease() {
        super.onRelease();
        // The player is set to null after release, so the null checks elsewhere turn later clicks
        // and callbacks into no-ops.
        if (player != null) {
            player.release();
            player = null;
        }
        if (seekBar != null) {
            seekBar.releaseResources();
        }
        // Unbinder is set to null so the bindings are not cleared a second time.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * The player is created only when absent and then reused. It receives the stored width and
     * height, while the import event uses the rotated size.
     */
    public void loadMedia() {
        showLoading(true);
        if (player == null) {
            player = new GifPreviewPlayer();
            player.setPlayerListener(playerListener);
        }
        BaseEditMedia editMedia = activity.editMedia;
        if (UriUtils.isEditUri(editMedia.editUri)) {
            // Edit URIs are prepared with the application context; other sources are prepared as
            // file paths.
            player.prepareUri(activity.getApplicationContext(), editMedia.buildEditUri(), editMedia.width, editMedia.height, 0L, 3000000L);
        } else {
            player.preparePath(editMedia.editUri, editMedia.width, editMedia.height, 0L, 3000000L);
        }
        trackImport(editMedia.getRotatedSize());
    }

    /**
     * Showing creates a cancelable dialog if none exists. Hiding dismisses the dialog and drops
     * it, and does nothing if no dialog is shown.
     */
    protected void showLoading(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog3(activity);
                loadingDialog.setCancelEnabled(true);
            }
        }

        if (show) {
            loadingDialog.showDialog();
        } else if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }
    }

}
