/*
 * Drives the preview screen for frame interpolation. It creates a VideoPlayer on the activity's
 * surface and adds the original video as one source. An interpolated file is later added as a
 * second source, and the user can switch between the two, play or pause, and toggle slow playback.
 * Player events arrive through videoCallback, and decode and interpolation results are routed by
 * source index to onVideoDecoded or onFrameInterpolationResult on the UI thread. Most methods
 * return early while player is null, so initVideoPlayer must run first; release frees the player
 * and the view bindings.
 */
package com.weltetec.xt.activity.frame.module;

import android.graphics.Color;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.frame.VideoFrameActivity;
import app.billing.EventReporter;
import com.weltetec.xt.media.video.player.VideoPlayer;
import com.weltetec.xt.dialog.LoadingDialog3;
import app.util.ThreadUtils;
import app.util.UriUtils;
import com.weltetec.xt.util.AnimUtil;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.XConstraintLayout;

public class FrameCoreModule extends BaseFrameModule {

    /**
     * Created lazily by showLoadingDialog(true) and set to null on hide, so each show after a hide
     * builds a fresh dialog.
     */
    private LoadingDialog3 loadingDialog;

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
    @BindView(R.id.iv_play)
    ImageView playIv;
    @BindView(R.id.tv_original_menu)
    TextView originalMenuTv;
    @BindView(R.id.tv_frame_menu)
    TextView frameMenuTv;
    @BindView(R.id.tv_slow_btn)
    TextView slowPreviewTv;

    /**
     * Source index that addSource returned for the original video. It stays -1 if the edit URI is
     * empty, which makes clickOriginalMenu ignore taps. It is a boxed Integer, so videoCallback
     * compares it with equals.
     */
    private Integer originalFrameIndex = -1;
    /**
     * Source index of the interpolated video from loadFrameIndex. A value of -1 means nothing is
     * loaded or interpolation failed, and clickOfFrameMenu then ignores taps.
     */
    private Integer frameMenuIndex = -1;
    /**
     * Incremented by every pause and every loading request, and a waitForPlayReady poll stops once
     * this no longer matches its own value. For example, a loading request at 3 makes it 4 and
     * polls with 4; a pause then makes it 5, so the next poll returns.
     */
    private int playToken; // 对应每次播放请求
    /**
     * Cleared only after a frame-menu tap that does not show the slow-preview tip. When the tip
     * does show, a later frame-menu switch starts playback instead.
     */
    private boolean firstFrameClick = true; // 首次切到插帧画面时提示或自动播放

    private Unbinder unbinder;

    /**
     * Binds the annotated fields and click handlers against the activity's view tree; the returned
     * Unbinder is kept for release.
     */
    public FrameCoreModule(VideoFrameActivity activity) {
        super(activity);
        unbinder = ButterKnife.bind(this, activity);
    }

    /**
     * Handles the decode result of the original source. On failure the message depends on the
     * container: a non-MP4 file gets the unsupported-format text and an MP4 gets the decoder
     * error, then the activity closes.
     */
    private void onVideoDecoded(boolean success) {
        if (isDestroyed() || player == null) {
            return;
        }

        int tipStrId;
        if (!success) {
            if (!activity.editMedia.isMp4()) {
                tipStrId = R.string.video_format_unsupported;
            } else {
                tipStrId = R.string.decoder_err_tip;
            }
            ToastUtils.show(getString(tipStrId));
            activity.exitActivity();
            return;
        }

        // size
        Size videoSize = player.getVideoSize();
        int videoWidth = videoSize.getWidth();
        int videoHeight = videoSize.getHeight();
        // The product is zero if either side is zero, e.g. 1920 x 0, and that size is treated like
        // a decode failure.
        if (videoWidth * videoHeight == 0) {
            ToastUtils.show(getString(R.string.decoder_err_tip));
            activity.exitActivity();
            return;
        }

        // videoLayout
        resizeVideoLayoutWhenReady(videoWidth, videoHeight);

        activity.clearModules();
    }

    /**
     * The work is posted to the UI thread. It uncovers the surface by removing the mask, closes
     * the dialog opened in initVideoPlayer and lets the activity refresh its export state.
     */
    private void onFirstFrameReady() {
        ThreadUtils.runOnUi(() -> {
            if (isDestroyed() || player == null) {
                return;
            }
            videoLayout.removeView(videoMaskView);
            showLoadingDialog(false);
            activity.refreshExport();
        });
    }

    /**
     * Switches which added source the player shows, using an index obtained from addSource.
     */
    private void applyFrameIndex(Integer frameIndex) {
        player.setPlayIndex(frameIndex);
    }

    /**
     * Invalidates any pending waitForPlayReady poll and restores the play button to its enabled
     * play image.
     */
    private void resetPlayState() {
        playToken++;
        playIv.setEnabled(true);
        playIv.setImageResource(R.drawable.selector_play);
    }

    /**
     * 首次使用，提示时间减速
     */
    private boolean showSlowPreviewTip() {
        // Returns false without showing anything once the tip flag is set. Otherwise it marks the
        // flag and returns true, and clickOfFrameMenu uses that result to decide whether to start
        // playing.
        if (EditStatus.frameInterpolationSlowTip) {
            return false;
        }
        EditStatus.setFrameInterpolationSlowTip();

        HighlightView highlightView = new HighlightView(activity);
        HighlightView.HighlightBuilder highlightBuilder = new HighlightView.HighlightBuilder();
        // The highlight frames the slow button scaled to 1.1 times its size.
        highlightBuilder.setTarget(slowPreviewTv, HighlightView.HighlightShape.Rectangle);
        highlightBuilder.setScale(1.1f);
        highlightView.addHighlight(highlightBuilder.build());

        int[] xy = ScreenUtils.getLocationOnScreen(slowPreviewTv);

        TextView tv = new TextView(activity);
        tv.setTextSize(14);
        tv.setTextColor(Color.parseColor("#FFFFFFFF"));
        tv.setText(getString(R.string.interpolate_firstuse_guide_text));
        tv.setLineSpacing(4.0f, 1.0f);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMarginStart(ScreenUtils.dpToPx(30));
        params1.setMarginEnd(ScreenUtils.dpToPx(30));
        // The text sits 80 dp above the slow button's top on screen. For a button at y = 1500 px
        // on a 3x density screen, the margin is 1500 - 240 = 1260 px.
        params1.topMargin = xy[1] - ScreenUtils.dpToPx(80);

        highlightView.addView(tv, params1);

        ImageView iv = new ImageView(activity);
        iv.setImageResource(R.drawable.guide_icon_hand_drag);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The hand icon starts just below the button at its horizontal center. A button at x = 600
        // px that is 200 px wide gives a start margin of 700 px.
        params2.topMargin = xy[1] + slowPreviewTv.getHeight();
        params2.setMarginStart((int) (xy[0] + slowPreviewTv.getWidth() * 0.5f));
        highlightView.addView(iv, params2);
        highlightView.show();
        // Tapping the highlight goes through the same path as a tap on the play button.
        highlightView.setOnClickHighlight(this::clickPlay);
        AnimUtil.startGuideAnim(iv, 400L);

        // Dismisses the overlay after two seconds if it is still showing; this is skipped once the
        // module is destroyed.
        ThreadUtils.runOnUiDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (highlightView.isShowing()) {
                highlightView.dismiss();
            }
        }, 2000L);

        return true;
    }

    /**
     * Disables the play button, shows the loading animation and starts polling under a new token.
     */
    private void showPlayLoading() {
        playIv.setEnabled(false);
        playIv.setImageResource(R.drawable.anim_play_loading);
        waitForPlayReady(++playToken);
    }

    /**
     * Sizes the video panel to the full screen width and to the current height of the activity's
     * transform view.
     */
    private void resizeVideoLayout(int vw, int vh) {
        int panelHeight = activity.transformView.getHeight();
        int panelWidth = ScreenUtils.getScreenWidth();
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoLayout.getLayoutParams();
        lp.width = panelWidth;
        lp.height = panelHeight;
        videoLayout.setLayoutParams(lp);
    }

    // 等待底部view的layout完成
    private void resizeVideoLayoutWhenReady(int vw, int vh) {
        // Re-checks every 100 ms until the bottom bar has a non-zero height, meaning it has been
        // laid out, and only then sizes the panel. It stops if the module is destroyed.
        bottomBar.postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (bottomBar.getHeight() == 0) {
                resizeVideoLayoutWhenReady(vw, vh);
                return;
            }
            resizeVideoLayout(vw, vh);
        }, 100L);
    }

    /**
     * Polls every 300 ms while the token is current. Once the player stops preparing, it restores
     * the button and calls clickPlay, which then passes its preparing check and plays.
     */
    private void waitForPlayReady(int token) {
        ThreadUtils.runOnUiDelayed(() -> {
            if (isDestroyed() || playToken != token) {
                return;
            }
            if (player == null || !player.isReady()) {
                return;
            }
            if (!player.isPreparing()) {
                playIv.setEnabled(true);
                playIv.setImageResource(R.drawable.selector_play);
                clickPlay();
                return;
            }
            waitForPlayReady(token);
        }, 300L);
    }

    @Override
    public void onShow() {
        // The original source is shown first, so its menu entry starts selected.
        originalMenuTv.setSelected(true);
    }

    @Override
    public void release() {
        // Releases the base module, then the player, then the bindings. After unbind, the bound
        // view fields are null.
        super.release();
        if (player != null) {
            player.release();
            player = null;
        }
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlay();
    }

    /**
     * On failure, the index is reset so the frame menu stays inert. On success, playback stops and
     * the player seeks to the start. When the seek completes, a frame-menu tap is simulated on the
     * UI thread, which switches to the interpolated source through clickOfFrameMenu.
     */
    void onFrameInterpolationResult(boolean success) {
        if (!success) {
            frameMenuIndex = -1;
            return;
        }

        player.stopPlay();
        player.seekTo(0, false, true, () -> {
            if (isDestroyed()) {
                return;
            }
            postOnUi(() -> {
                frameMenuTv.callOnClick();
                activity.updateProViews();
            });
        });

        EventReporter.report("interplt_free", "3.0.0");
    }

    /**
     * Registers the interpolated file as another player source; its result later arrives in
     * onInterpolationState under this index.
     */
    void loadFrameIndex(String framePath) {
        if (player != null) {
            this.frameMenuIndex = player.addSource(framePath);
        }
    }

    /**
     * Does nothing if the player is already playing. Otherwise it marks the play button as
     * selected, and clickPlay reads that mark as playing, so the next tap pauses.
     */
    public void playWithSpeed(float speed) {
        if (player == null || player.isPlaying()) {
            return;
        }
        playIv.setSelected(true);
        player.play(speed);
    }

    protected void showLoadingDialog(boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog3(activity);
            // Lets the back key cancel the dialog.
            loadingDialog.setCancelOnBack(true);
        }
        if (show) {
            loadingDialog.showDialog();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
                loadingDialog = null;
            }
        }
    }

    /**
     * Ignored until the player reports ready; no completion callback is passed.
     */
    void seekTo(long timeUs, boolean silence, boolean frameSeek) {
        if (player == null || !player.isReady()) {
            return;
        }
        player.seekTo(timeUs, silence, frameSeek, null);
    }

    /**
     * Clears the playing mark and bumps the token before pausing, so a pending loading poll cannot
     * restart playback.
     */
    public void pausePlay() {
        if (player == null) {
            return;
        }
        playIv.setSelected(false);
        resetPlayState();
        player.pause();
    }

    @OnClick(R.id.tv_frame_menu)
    void clickOfFrameMenu() {
        // Taps are throttled to one per 500 ms.
        if (ClickThrottle.isFastClick(500L)) {
            return;
        }

        // Nothing to do if this source is already shown or no interpolated source exists.
        if (frameMenuTv.isSelected() || frameMenuIndex < 0) {
            return;
        }
        frameMenuTv.setSelected(true);
        originalMenuTv.setSelected(false);
        applyFrameIndex(frameMenuIndex);

        // On a switch while firstFrameClick is set, the slow-preview tip is tried first, and
        // playback starts right away only when the tip is not shown.
        if (firstFrameClick) {
            if (!showSlowPreviewTip()) {
                firstFrameClick = false;
                clickPlay();
            }
        }
        EventReporter.report("interplt_smooth_clicktimes", "3.0.0");
    }

    @OnClick(R.id.tv_original_menu)
    void clickOriginalMenu() {
        if (ClickThrottle.isFastClick(500L)) {
            return;
        }
        // Same guard for the original source: already selected, or no original source added.
        if (originalMenuTv.isSelected() || originalFrameIndex < 0) {
            return;
        }
        frameMenuTv.setSelected(false);
        originalMenuTv.setSelected(true);
        applyFrameIndex(originalFrameIndex);
        EventReporter.report("interplt_original_clicktimes", "3.0.0");
    }

    @OnClick(R.id.iv_play)
    void clickPlay() {
        // While the player is preparing, a tap becomes a loading request before the throttle is
        // consulted. The throttle applies only to real play and pause toggles.
        if (player == null || !player.isReady()) {
            return;
        }
        if (player.isPreparing()) { // 播放准备过程中，需要做loading提示
            showPlayLoading();
            return;
        }
        if (ClickThrottle.isFastClick(400L)) {
            return;
        }
        if (playIv.isSelected()) {
            pausePlay();
            return;
        }
        // Slow mode plays at 0.4x, otherwise 1x.
        playWithSpeed(slowPreviewTv.isSelected() ? 0.4f : 1.0f);
    }

    @OnClick(R.id.tv_slow_btn)
    void clickSlowBtn() {
        if (ClickThrottle.isFastClick(300L)) {
            return;
        }
        // Toggles slow mode and applies the new speed to the player at once, also during playback.
        slowPreviewTv.setSelected(!slowPreviewTv.isSelected());
        if (player != null) {
            float speed = slowPreviewTv.isSelected() ? 0.4f : 1.0f;
            player.setSpeed(speed);
        }
        if (slowPreviewTv.isSelected()) {
            EventReporter.report("interplt_slow_on", "3.0.0");
        } else {
            EventReporter.report("interplt_slow_off", "3.0.0");
        }
    }

    /**
     * Receives player events. Progress and seek updates go straight to the activity, onReady
     * renders the first frame once, and interpolation state is dispatched on the UI thread by
     * source index.
     */
    final VideoPlayer.PlayerListener videoCallback = new VideoPlayer.PlayerListener() {

        // True until the first onReady, so later ready events do not render the first frame again.
        private boolean readyHandled = true;

        @Override
        public void onProgress(long curTimeUs, long durationUs, long startTimeUs, long endTimeUs) {
            if (activity != null) {
                activity.onTimeUpdate(curTimeUs, durationUs, startTimeUs, endTimeUs);
            }
        }

        @Override
        public void onSeekDone(long targetTime, long durationUs, long startFrameTimeUs, long endFrameTimeUs, long deltaUs, boolean loop) {
            if (activity != null) {
                activity.onTimeChanged(targetTime, durationUs, startFrameTimeUs, endFrameTimeUs, deltaUs, loop);
            }
        }

        @Override
        public void onReady() {
            if (readyHandled) {
                readyHandled = false;
                //渲染第一帧
                player.renderFirstFrame(player -> onFirstFrameReady());
            }
        }

        @Override
        public void onInterpolationState(Pair<Integer, Boolean> result) {
            if (isDestroyed()) {
                return;
            }
            postOnUi(() -> {
                // equals compares the Integer values. A result for the original index means
                // decoding finished, one for the interpolated index means interpolation finished,
                // and any other index is ignored.
                if (result.first.equals(originalFrameIndex)) {
                    onVideoDecoded(result.second);
                } else if (result.first.equals(frameMenuIndex)) {
                    onFrameInterpolationResult(result.second);
                }
            });
        }

    };

    /**
     * Opens the loading dialog that onFirstFrameReady closes, attaches the player to the
     * activity's surface view and adds the original video as the first source.
     */
    public void initVideoPlayer() {
        showLoadingDialog(true);
        player = new VideoPlayer();
        player.setSurfaceView(activity.videoSv);
        player.setListener(videoCallback);
        if (!UriUtils.isEmpty(activity.editMedia.editUri)) {
            originalFrameIndex = player.addSource(activity.editMedia.editUri);
        }
    }

}
