/*
 * Drives the video enhance screen: it creates the player, loads the source video and later an
 * enhancement profile as effects, and switches the preview between them. Effect results come back
 * through playerListener and are routed by comparing the result id with originalEffectId and
 * enhanceEffectId, which stay -1 until loaded. A successful original load sizes the video panel
 * and tells the activity its modules are ready, and the first rendered frame then removes the mask
 * and the loading dialog. Play, pause and the menu taps share the play button's selected state and
 * the playRequestId counter.
 */
package com.weltetec.xt.activity.enhance.video;

import android.util.Pair;
import android.util.Size;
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
import app.billing.EventReporter;
import com.weltetec.xt.media.video.enhance.player.VideoEnhancePlayer;
import com.weltetec.xt.dialog.LoadingDialog3;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.XConstraintLayout;

public class EnhanceCoreModule extends ActivityModule {

    /**
     * Effect ids returned by player.loadEffect; -1 means not loaded, and the menu click handlers
     * ignore any negative id.
     */
    private Integer originalEffectId = -1;
    private Integer enhanceEffectId = -1;
    private LoadingDialog3 loadingDialog;
    /**
     * Generation counter for ready polling: every change of the play button bumps it, so a check
     * scheduled with an older value exits. Example: at 4, showLoadingPlayButton makes it 5 and
     * polls with 5; a pause then raises it to 6 and the poll for 5 returns without touching the
     * button.
     */
    private int playRequestId;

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
    @BindView(R.id.tv_enhance_menu)
    TextView enhanceMenuTv;
    @BindView(R.id.tv_retry_menu)
    TextView retryMenuTv;
    private Unbinder unbinder;

    public EnhanceCoreModule(VideoEnhanceActivity activity) {
        super(activity);
        // Fills the @BindView fields and click handlers from the activity's views; the Unbinder is
        // kept so onDestroy can clear them.
        unbinder = ButterKnife.bind(this, activity);
    }

    /**
     * Enhance goes INVISIBLE so it keeps its space, while showEnhanceMenu hides retry with GONE.
     */
    private void showRetryMenu() {
        retryMenuTv.setVisibility(View.VISIBLE);
        enhanceMenuTv.setVisibility(View.INVISIBLE);
    }

    private void showEnhanceMenu() {
        retryMenuTv.setVisibility(View.GONE);
        enhanceMenuTv.setVisibility(View.VISIBLE);
    }

    /**
     * Switches which loaded effect the player renders; a no-op before initPlayer or after
     * onDestroy.
     */
    private void applyEffect(Integer effectId) {
        if (null != player) player.setEffect(effectId);
    }

    private void showPlayButton() {
        // Bumping the counter cancels any pending ready check started by showLoadingPlayButton.
        playRequestId++;
        playIv.setEnabled(true);
        playIv.setImageResource(R.drawable.selector_play);
    }

    private void showLoadingPlayButton() {
        playIv.setEnabled(false);
        playIv.setImageResource(R.drawable.anim_play_loading);
        // Disables the button while the player loads and starts polling under a fresh request id.
        scheduleReadyCheck(++playRequestId);
    }

    /**
     * 视频层宽度为屏幕宽度，高度与预览区域一致
     */
    private void updateVideoLayout(int videoWidth, int videoHeight) {
        // The panel size comes only from transformView's current height and the full screen width.
        int panelH = activity.transformView.getHeight();
        int panelW = ScreenUtils.getScreenWidth();


        // The cast requires videoLayout's parent to be a ConstraintLayout; any other parent makes
        // this throw ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoLayout.getLayoutParams();
        layoutParams.width = panelW;
        layoutParams.height = panelH;
        videoLayout.setLayoutParams(layoutParams);
    }

    /**
     * Polls every 100 ms; the chain ends only when bottomBar gets a nonzero height or the module
     * is released.
     */
    private void waitForLayout(int videoWidth, int videoHeight) {
        // 有一定概率bottomBar还没layout，等待一下
        bottomBar.postDelayed(() -> {
            if (isReleased()) return;

            if (bottomBar.getHeight() == 0) {
                waitForLayout(videoWidth, videoHeight);
            } else {
                updateVideoLayout(videoWidth, videoHeight);
            }
        }, 100);
    }

    private void scheduleReadyCheck(int requestId) {
        // Checks every 300 ms. While the player is still loading it reschedules with the same id;
        // once loading ends it restores the play button and calls clickPlay, which toggles
        // playback by the button's selected state. If the player is missing or not ready, polling
        // stops and the button stays disabled.
        ThreadUtils.runDelayed(() -> {
            if (isReleased()) return;
            if (playRequestId != requestId) return;

            if (null != player && player.isReady()) {
                if (player.isLoading()) {
                    scheduleReadyCheck(requestId);
                } else {
                    playIv.setEnabled(true);
                    playIv.setImageResource(R.drawable.selector_play);
                    clickPlay();
                }
            }
        }, 300);
    }

    /**
     * Player callbacks; onEffectResult hands its work to runOnUi before touching views or the
     * effect ids.
     */
    final VideoEnhancePlayer.PlayerListener playerListener = new VideoEnhancePlayer.PlayerListener() {

        // Only the first onFirstFrame schedules removal of the mask; later ones are ignored.
        private boolean firstCallback = true;

        @Override
        public void onProgress(long realP, long realD, long effectSpeedP, long effectSpeedD) {
            // Reads the activity once into a local so the null check and the call see the same
            // reference.
            VideoEnhanceActivity activity = EnhanceCoreModule.this.activity;
            if (null != activity) activity.updateProgress(realP, realD, effectSpeedP, effectSpeedD);
        }

        @Override
        public void onFirstFrame() {
            if (firstCallback) {
                firstCallback = false;
                player.runWhenReady(player -> removeMaskView());
            }
        }

        @Override
        public void onPlayState(long lastDecodePosition, long decodeTime, long effectTime, long renderTime, long renderWaitTime, boolean looped) {
            VideoEnhanceActivity activity = EnhanceCoreModule.this.activity;
            if (null != activity) activity.onPlayState(lastDecodePosition, decodeTime, effectTime, renderTime, renderWaitTime, looped);
        }

        @Override
        public void onEffectResult(Pair<Integer, Boolean> pair) {
            if (isReleased()) return;

            runOnUi(() -> {
                // An id that matches neither field is ignored.
                if (pair.first.equals(originalEffectId)) {
                    onDecodeResult(pair.second);
                } else if (pair.first.equals(enhanceEffectId)) {
                    onEnhanceResult(pair.second);
                }
            });
        }
    };

    /**
     * Handles the result of loading the source video as the original effect.
     */
    private void onDecodeResult(boolean success) {
        if (isReleased() || null == player) return;

        if (!success) {

            // The message depends on the container: non-MP4 input reports an unsupported format,
            // MP4 a decoder error; either way the editor closes.
            ToastUtils.show(getString(!activity.editMedia.isMp4() ? R.string.video_format_unsupported : R.string.decoder_err_tip));
            activity.exitEditor();
            return;
        }
        Size videoSize = player.getVideoSize();
        int videoWidth = videoSize.getWidth();
        int videoHeight = videoSize.getHeight();
        // A zero width or height, e.g. 1920x0, makes the product zero and is treated as a decode
        // failure.
        if (videoWidth * videoHeight == 0) {

            ToastUtils.show(getString(R.string.decoder_err_tip));
            activity.exitEditor();
            return;
        }
        // 准备工作完成
        waitForLayout(videoWidth, videoHeight);
        activity.notifyModulesReady();
    }

    /**
     * 第一帧处理完成后执行
     */
    private void removeMaskView() {
        // State is rechecked inside the task because the module may be released between the
        // first-frame callback and this run.
        runOnUi(() -> {
            if (isReleased() || null == player) return;
            videoLayout.removeView(videoMaskView);
            // Dismisses the dialog opened in initPlayer, then lets the activity continueSave.
            showLoading(false);
            activity.continueSave();
        });
    }

    // effect -> ui
    void onEnhanceResult(boolean success) {
        if (success) {

            // Restarts the stream from 0; the menu only updates inside the seek callback, after
            // the seek completes.
            player.resetState();
            player.seek(0, false, true, () -> {
                if (isReleased()) return;
                runOnUi(() -> {
                    showEnhanceMenu();
                    // callOnClick goes through clickEnhanceMenu, which selects the enhance entry
                    // and applies enhanceEffectId, subject to its 400 ms throttle and
                    // already-selected check.
                    enhanceMenuTv.callOnClick();
                    activity.refreshProView();
                });
            });
        } else {

            // Resetting to -1 makes clickEnhanceMenu ignore taps until a new profile loads.
            enhanceEffectId = -1;
            showRetryMenu();
        }
    }

    void resetMenus() {
        showRetryMenu();
    }

    // ui -> effect
    void startEnhance(String profile) {
        // The returned id is matched later in onEffectResult; without a player the previous id is
        // kept.
        if (null != player) enhanceEffectId = player.loadEffect(profile);
    }

    public void play() {
        if (null != player && !player.isPlaying()) {
            // The selected state of playIv is the play/pause flag that clickPlay reads.
            playIv.setSelected(true);
            player.start();
        }
    }

    protected void showLoading(boolean show) {
        // The dialog is created lazily and discarded on dismiss, so each show after a hide builds
        // a new one.
        if (show && null == loadingDialog) {
            loadingDialog = new LoadingDialog3(activity);
            loadingDialog.setCancelable(true);
        }
        if (show) {
            loadingDialog.show();
        } else {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    void seekTo(long time, boolean toBeforeKeyFrame, boolean updateUI) {
        // Seeks are ignored until the player reports ready, and no completion callback is passed.
        if (null != player && player.isReady()) {
            player.seek(time, toBeforeKeyFrame, updateUI, null);
        }
    }

    public void pause() {
        if (null == player) return;

        playIv.setSelected(false);
        // showPlayButton also bumps playRequestId, cancelling any pending auto-play from the
        // loading poll.
        showPlayButton();
        player.stop();
    }

    @OnClick
    void clickEnhanceMenu() {
        if (ClickThrottle.isFastClick(400)) return;

        // 已选中 | 未增强成功
        if (enhanceMenuTv.isSelected() || enhanceEffectId < 0) return;

        // The two entries are kept mutually exclusive here and in clickOriginalMenu.
        enhanceMenuTv.setSelected(true);
        originalMenuTv.setSelected(false);

        applyEffect(enhanceEffectId);
        EventReporter.report("hd_restore_clicktimes", "3.0.0");
    }

    @OnClick
    void clickOriginalMenu() {
        if (ClickThrottle.isFastClick(400)) return;

        // 已选中 | 原视频未加载
        if (originalMenuTv.isSelected() || originalEffectId < 0) return;

        enhanceMenuTv.setSelected(false);
        originalMenuTv.setSelected(true);

        applyEffect(originalEffectId);
        EventReporter.report("hd_original_clicktimes", "3.0.0");
    }

    @OnClick
    void clickPlay() {
        // The loading check comes before the throttle, so a tap while loading always switches to
        // the loading icon and starts the ready poll.
        if (null == player || !player.isReady()) return;

        if (player.isLoading()) {
            showLoadingPlayButton();
            return;
        }

        if (ClickThrottle.isFastClick(400)) return;

        if (playIv.isSelected()) {
            pause();
        } else {
            play();
        }
    }

    @OnClick
    void clickRetryMenu() {
        if (ClickThrottle.isFastClick(400)) return;

        // retry...
        pause();

        activity.saveModule.reset();

        applyEffect(enhanceEffectId);
        EventReporter.report("hd_retry_clicktimes", "3.0.0");
    }


    @Override
    public void onCreate() {
        // The original entry starts selected, matching the original effect that initPlayer loads
        // first.
        originalMenuTv.setSelected(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the player turns the null-guarded calls in the handlers and callbacks into
        // no-ops after destruction.
        if (null != player) {
            player.release();
            player = null;
        }
        if (null != unbinder) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pause returns early when there is no player.
        pause();
    }

    void initPlayer() {
        // The dialog stays up until removeMaskView runs after the first frame.
        showLoading(true);

        player = new VideoEnhancePlayer();
        player.setSurface(activity.videoSv);
        player.setListener(playerListener);
        // With an empty edit URI no original effect is loaded and originalEffectId stays -1.
        if (!UriUtils.isEmpty(activity.editMedia.editUri))
            originalEffectId = player.loadEffect(activity.editMedia.editUri);
    }

}
