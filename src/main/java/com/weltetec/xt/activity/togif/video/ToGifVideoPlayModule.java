/*
 * Drives video playback for the video-to-GIF screen: loadMedia creates a VideoPlayer on the
 * inherited videoPlayer field, attaches playerListener and the surface, and sets the data source.
 * Player callbacks are posted to the UI thread, each first checking isReleased. When decoding is
 * ready, onDecoderReady validates the stream, caps the play range at 10 s, sizes the video panel
 * once the bottom bar is laid out and reports import events; the first rendered frame then removes
 * the mask, hides the loading dialog and starts playback. The play button toggles play and pause,
 * and while the player is still loading it shows a spinner and polls until playback can start.
 */
package com.weltetec.xt.activity.togif.video;

import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import app.billing.EventReporter;
import com.weltetec.xt.media.player.PlayerListener2;
import com.weltetec.xt.media.player.video.core.VideoPlayer;
import com.weltetec.xt.dialog.LoadingDialog3;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.TimeFormatUtil;
import app.util.UriUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.TransformView;

public class ToGifVideoPlayModule extends ActivityModule {
    private Unbinder unbinder;

    public ToGifVideoPlayModule(VideoToGifActivity activity) {
        super(activity);
        new Size(1, 1);
        unbinder = ButterKnife.bind(this, activity);
    }

    @BindView(R.id.cl_root)
    XConstraintLayout rootView;
    @BindView(R.id.cl_bottom_bar)
    ConstraintLayout bottomBar;
    @BindView(R.id.sv_video)
    SurfaceView videoSv;
    @BindView(R.id.fl_video_panel)
    FrameLayout videoLayout;
    @BindView(R.id.view_surface_mask)
    View videoMaskView;
    @BindView(R.id.view_transform)
    TransformView transformView;
    @BindView(com.weltetec.moledetect.R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.iv_play)
    ImageView playIv;

    /**
     * Created on the first show and dropped on hide, so the next show builds a new dialog.
     */
    private LoadingDialog3 loadingDialog;
    /**
     * Generation counter for waitUntilReady polls: every reset or new spinner increments it, so a
     * poll scheduled with an older value finds a mismatch and stops.
     */
    private int loadToken;

    final PlayerListener2 playerListener = new PlayerListener2() {
        // Lets onRenderReady act only on the first render notification from this listener.
        private boolean notifyEnded = true;

        @Override
        public void onError() {
            if (isReleased()) {
                return;
            }
            // Non-MP4 sources get the unsupported-format message, MP4 sources the decoder error,
            // then the page is closed.
            activity.runOnUiThread(() -> {
                ToastUtils.show(getString(
                        activity.editMedia.isMp4() ? R.string.decoder_err_tip
                                : R.string.video_format_unsupported));
                activity.exitPage();
            });
        }

        @Override
        public void onPrepared(boolean pipeline) {
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> onDecoderReady(pipeline));
        }

        @Override
        public void onPositionChanged(long frameTimeUs, long timeUs, long durationUs,
                                      long rangeStartUs, long rangeEndUs, boolean playing) {
            if (isReleased()) {
                return;
            }
            // Only the time label is refreshed here, while onPlayProgress and onTimeUpdate also
            // pass the position to the quality module.
            ThreadUtils.runOnUiThread(() -> updateTime(timeUs, durationUs));
        }

        @Override
        public void onPlayProgress(long timeUs, long durationUs, long startUs, long endUs) {
            if (isReleased()) {
                return;
            }
            ThreadUtils.runOnUiThread(() -> {
                activity.qualityModule.updateProgress(timeUs);
                updateTime(timeUs, durationUs);
            });
        }

        @Override
        public void onTimeUpdate(long timeUs) {
            if (isReleased()) {
                return;
            }
            ThreadUtils.runOnUiThread(() -> {
                activity.qualityModule.updateProgress(timeUs);
                // Duration is passed as timeUs too, so the label shows the same value on both
                // sides of the slash.
                updateTime(timeUs, timeUs);
            });
        }

        @Override
        public void onRenderReady() {
            if (notifyEnded) {
                notifyEnded = false;
                // Deferring to runAfterRender ties onPlaybackEnded to the first frame being drawn,
                // which removes the mask and starts playback.
                videoPlayer.runAfterRender(player -> onPlaybackEnded());
            }
        }
    };

    private void updateTime(long position, long duration) {
        // Positions arrive in microseconds and are divided by 1000 before formatting, e.g.
        // 2,500,000 µs becomes 2500.
        String time = TimeFormatUtil.formatTime(position / 1000) + "/" + TimeFormatUtil.formatTime(duration / 1000);
        if (tvTime != null) {
            tvTime.setText(time);
        }
    }

    private void resetPlayButton() {
        // Incrementing the token cancels any pending waitUntilReady poll so it cannot start
        // playback after a pause.
        loadToken++;
        playIv.setEnabled(true);
        playIv.setImageResource(R.drawable.selector_play);
    }

    private void showLoadingButton() {
        playIv.setEnabled(false);
        playIv.setImageResource(R.drawable.anim_play_loading);
        // Pre-increment gives the new poll the current token value, invalidating polls started
        // earlier.
        waitUntilReady(++loadToken);
    }

    private void resizeVideoLayout(int width, int height) {
        // Sizes the panel to the full screen width and the transform view's current height.
        int viewHeight = transformView.getHeight();
        int screenWidth = ScreenUtils.getScreenWidth();
        new Size(width, height);
        //求videoLayout真实宽高
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoLayout.getLayoutParams();
        lp.width = screenWidth;
        lp.height = viewHeight;
        videoLayout.setLayoutParams(lp);
    }

    private void reportImportStats(Size rotatedSize) {
        // The longer side decides the size bucket, e.g. 1280x720 gives 1280, the 720p~1080p
        // bucket.
        int maxLength = Math.max(rotatedSize.getWidth(), rotatedSize.getHeight());
        if (maxLength >= 2560) {
            //>=2K
            EventReporter.report("gif_video_import_2k4k","4.8.0");
        } else if (maxLength >= 1920) {
            //1080p~2k
            EventReporter.report("gif_video_import_1080p2k","4.8.0");
        } else if (maxLength >= 1280) {
            //720p~1080p
            EventReporter.report("gif_video_import_720p1080p","4.8.0");
        } else {
            //<720p
            EventReporter.report("gif_video_import_720porless","4.8.0");
        }
        // 帧率
        VideoPlayer player = videoPlayer;
        if (player == null) {
            return;
        }
        int frameRate = player.getFrameRate();
        // Bounds are exclusive: 60 fps is not above 60 but is above 50, so it reports the 50~60
        // bucket.
        if (frameRate > 60) {
            //>60帧
            EventReporter.report("gif_video_import_60ormore","4.8.0");

        } else if (frameRate > 50) {
            //50~60帧
            EventReporter.report("gif_video_import_60","4.8.0");
        } else if (frameRate > 30) {
            //30~50帧
            EventReporter.report("gif_video_import_50","4.8.0");
        } else if (frameRate > 25) {
            //25~30帧
            EventReporter.report("gif_video_import_30","4.8.0");
        } else if (frameRate > 24) {
            //24~25帧
            EventReporter.report("gif_video_import_25","4.8.0");
        } else if (frameRate > 15) {
            //15~24帧
            EventReporter.report("gif_video_import_24","4.8.0");
        } else {
            //15帧以内
            EventReporter.report("gif_video_import_15orless","4.8.0");
        }

        long duration = player.getDuration();
        // Duration is in microseconds; e.g. 45,000,000 becomes 45 s, above 30 but not 60, giving
        // the 60s bucket.
        float durationS = duration * 1.0f / 1_000_000;
        if (durationS > 30 * 60) {
            EventReporter.report("gif_video_import_max30","4.8.0");
        } else if (durationS > 10 * 60) {
            EventReporter.report("gif_video_import_30min","4.8.0");
        } else if (durationS > 5 * 60) {
            EventReporter.report("gif_video_import_10min","4.8.0");
        } else if (durationS > 60) {
            EventReporter.report("gif_video_import_5min","4.8.0");
        } else if (durationS > 30) {
            EventReporter.report("gif_video_import_60s","4.8.0");
        } else {
            EventReporter.report("gif_video_import_30s","4.8.0");
        }
    }

    private void resizeWhenLaidOut(int width, int height) {
        // Polls every 100 ms until bottomBar has a nonzero height, with no retry limit, and stops
        // if the module is released.
        bottomBar.postDelayed(() -> {
            if (isReleased()) {
                return;
            }
            if (bottomBar.getHeight() == 0) {
                resizeWhenLaidOut(width, height);
                return;
            }
            resizeVideoLayout(width, height);
        }, 100L);
    }

    private void waitUntilReady(int loadToken) {
        ThreadUtils.runOnUiThreadDelayed(() -> {
            // Stops when a newer token has been issued or the module has been released.
            if (this.loadToken != loadToken || isReleased()) {
                return;
            }
            VideoPlayer player = videoPlayer;
            // If the player is missing or not initialized the poll ends silently and the play
            // button stays disabled on the spinner.
            if (player != null && player.isInitialized()) {
                if (videoPlayer.isLoading()) {
                    waitUntilReady(loadToken);
                } else {
                    playIv.setEnabled(true);
                    playIv.setImageResource(R.drawable.selector_play);
                    // Calls clickPlay so the usual checks and the play/pause toggle apply to the
                    // deferred action.
                    clickPlay();
                }
            }
        }, 300L);
    }

    private void onDecoderReady(boolean pipeline) {
        if (isReleased() || videoPlayer == null) {
            return;
        }
        // A false pipeline flag is handled like onError: toast and exit.
        if (!pipeline) {
            ToastUtils.show(getString(
                    activity.editMedia.isMp4() ? R.string.decoder_err_tip
                            : R.string.video_format_unsupported));
            activity.exitPage();
            return;
        }
        Size rotatedSize = videoPlayer.getVideoSize();
        int rotatedWidth = rotatedSize.getWidth();
        int rotatedHeight = rotatedSize.getHeight();
        // A zero width or height gives a zero product and ends with the decoder error.
        if (rotatedWidth * rotatedHeight == 0) {
            ToastUtils.show(getString(R.string.decoder_err_tip));
            activity.exitPage();
            return;
        }
        // Clamps the range to start no earlier than 0 and end no later than 10,000,000 µs, e.g. an
        // end time of 25 s becomes 10 s.
        videoPlayer.setPlayRange(Math.max(0L, videoPlayer.getStartTime()), Math.min(videoPlayer.getEndTime(), 10000000L));
        //每隔100ms检测一次bottomBar是否已布局
        resizeWhenLaidOut(rotatedWidth, rotatedHeight);

        activity.stopModules();
        updateTime(0, videoPlayer.getDuration());
        reportImportStats(activity.editMedia.getRotatedSize());
    }

    private void onPlaybackEnded() {
        if (isReleased()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (isReleased() || videoPlayer == null) {
                return;
            }
            // Removing the mask uncovers the surface once a frame has been rendered; the blocking
            // dialog from loadMedia is hidden here.
            videoLayout.removeView(videoMaskView);
            showLoadingDialog(false);
            startPlayback();
        });
    }

    void seekTo(long time, boolean notify, boolean sync) {
        if (videoPlayer == null || !videoPlayer.isInitialized()) {
            return;
        }
        videoPlayer.seekTo(time, notify, sync);
    }

    public void pausePlayback() {
        if (videoPlayer == null) {
            return;
        }
        // An unselected button marks the paused state that clickPlay reads to choose between pause
        // and start.
        playIv.setSelected(false);
        resetPlayButton();
        videoPlayer.pause();
    }

    @OnClick(R.id.iv_play)
    void clickPlay() {
        VideoPlayer player = videoPlayer;
        if (player == null || !player.isInitialized()) {
            return;
        }
        // While still loading, a tap becomes a spinner that retries automatically instead of being
        // lost.
        if (videoPlayer.isLoading()) {
            showLoadingButton();
            return;
        }
        // Throttling comes after the loading check so taps during loading always reach
        // showLoadingButton.
        if (!ClickThrottle.canClick(400L)) {
            return;
        }
        if (playIv.isSelected()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            // Nulling the player makes the null checks in startPlayback, seekTo and the UI-thread
            // tasks return early.
            videoPlayer.release();
            videoPlayer = null;
        }
        if (unbinder != null) {
            unbinder.unbind();
            // Nulling the unbinder keeps a second onDestroy from unbinding twice, which would
            // throw.
            unbinder = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pausePlayback also cancels any pending loading poll through resetPlayButton.
        pausePlayback();
    }

    public void loadMedia() {
        showLoadingDialog(true);
        VideoPlayer player = videoPlayer;
        // The player is created once; the listener and surface are attached only then, so repeated
        // loads reuse them and only change the data source.
        if (player == null) {
            player = new VideoPlayer();
            videoPlayer = player;
            player.setListener(playerListener);
            player.setSurfaceView(videoSv);
        }
        // Values UriUtils accepts as a URI are opened through the application context; others are
        // passed as a path.
        if (UriUtils.isUri(activity.editMedia.editUri)) {
            player.setDataSource(activity.getApplicationContext(),
                    activity.editMedia.buildEditUri());
        } else {
            player.setDataSourcePath(activity.editMedia.editUri);
        }
    }

    void stopPlayer() {
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    public void startPlayback() {
        // Returns early when already playing, so repeated calls leave running playback alone.
        if (videoPlayer == null || videoPlayer.isPlaying()) {
            return;
        }
        if (videoPlayer.isLoading()) {
            showLoadingButton();
            return;
        }
        // Selecting the button records the playing state before play is issued.
        playIv.setSelected(true);
        videoPlayer.play();
    }

    protected void showLoadingDialog(boolean show) {
        // Showing reuses an existing dialog; hiding drops it so the next show creates a fresh
        // blocking one.
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog3(activity);
            loadingDialog.setBlocking(true);
        }
        if (show) {
            loadingDialog.showLoading();
        } else if (loadingDialog != null) {
            loadingDialog.hideLoading();
            loadingDialog = null;
        }
    }
}
