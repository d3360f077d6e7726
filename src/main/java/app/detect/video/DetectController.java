/*
 * Chooses the pose-detection mode before a video edit goes on. When sampling is allowed, it
 * decodes the video into a texture, runs PoseDetector on every tenth frame until six results or
 * the end of the stream, and then picks single- or multi-person mode from how many frames held one
 * person. If the choice differs from the stored setting, a dialog asks the user to confirm. The
 * flags ready, detecting, done and cancelled gate every entry point, and complete runs the queued
 * actions exactly once. A five-second timeout finishes with the stored mode if no decision has
 * begun by then.
 */
package app.detect.video;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.model.EditStatus;

import app.billing.SettingsStore;
import app.dialog.DetectChangeDialog;
import app.dialog.LoadingDialog;
import app.util.Assertions;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.video.detect.source.DetectDecoder;
import app.video.detect.source.DetectRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Video detection controller.
 */
public class DetectController {
    /**
     * Holds one entry per sampled frame: the first keypoint value cast to int, or 0 when detection
     * failed or returned nothing.
     */
    public final List<Integer> detectResults = new ArrayList<>();
    /**
     * Actions waiting for the mode decision; complete runs them in order and then clears the list.
     */
    public final List<Runnable> pendingActions = new ArrayList<>();
    public final VideoEditActivity activity;
    public DetectDecoder player;
    public DetectRenderer textureHelper;
    public LoadingDialog loadingDialog;
    public DetectChangeDialog popupDialog;
    public int detectMode;
    /**
     * Set only by startDetect. It is true when sampling was started, and every later entry point
     * except cancel checks it.
     */
    public boolean ready;
    public boolean detecting;
    public boolean done;
    public boolean cancelled = false;

    public DetectController(VideoEditActivity activity, Runnable pendingAction) {
        this.activity = activity;
        if (pendingAction != null) {
            pendingActions.add(pendingAction);
        }
    }

    /**
     * Sampling is skipped when the user chose never to see the mode dialog, while trialing, or
     * when the media resumes a previous edit. In that case the stored mode is applied and pending
     * actions run at once.
     */
    public void startDetect(String path) {
        ready = !EditStatus.changeDetectModeNeverPop
            && !activity.trialing
            && !activity.editMedia.fromLastEdit();

        if (ready) {
            // sample the video with the multi-person model first
            detectMode = 0;
            PoseDetector.setPoseMode(detectMode);
            initPlayer(path);
            scheduleTimeout();
        } else {
            detectMode = SettingsStore.detectMode;
            PoseDetector.setPoseMode(detectMode);
            complete(detectMode);
        }
    }

    public boolean isFinished() {
        return done;
    }

    public void cancel() {
        cancelled = true;
        dismissPopup();
        setLoading(false);
        releaseResources();
    }

    public void forceFinish() {
        // Has no effect unless sampling was started and has not yet completed. Unlike
        // completeIfEnabled, it also cuts in while decideMode is waiting on the dialog.
        if (!ready || done) return;
        complete(SettingsStore.detectMode);
        releaseResources();
    }

    public void completeIfEnabled(int mode, boolean enabled) {
        if (!enabled) return;
        if (!ready || detecting || done) return;
        complete(mode);
        releaseResources();
    }

    /**
     * Returns false once a decision is under way or finished, so the caller should then run the
     * action itself. Otherwise the action waits behind a loading dialog until complete.
     */
    public boolean addPendingIfActive(Runnable action) {
        if (!ready || detecting || done) return false;
        pendingActions.add(action);
        setLoading(true);
        return true;
    }

    public final void scheduleTimeout() {
        ThreadUtils.postDelayed(this::onDetectTimeout, 5000L);
    }

    /**
     * Gives up only if no decision has begun; once decideMode sets detecting, the dialog path is
     * left to finish.
     */
    private void onDetectTimeout() {
        if (cancelled || activity.isFinishedOrDestroyed() || detecting || done) return;
        complete(SettingsStore.detectMode);
        releaseResources();
    }

    public final void initPlayer(String uri) {
        if (UriUtils.isUriString(uri)) {
            player = new DetectDecoder(Uri.parse(uri));
        } else {
            player = new DetectDecoder(uri);
        }

        textureHelper = new DetectRenderer();
        // setupPlayer uses the renderer's surface, so it is handed to init rather than called
        // here.
        textureHelper.init(this::onFrameAvailable, this::setupPlayer);
    }

    private void setupPlayer() {
        player.configureCodecAsync(textureHelper.getSurface(), null);
        player.setListener(playerListener);
        player.resumeDecode();
    }

    /**
     * The finally block always tells the decoder the frame was handled, even if detection throws.
     * When six results exist, decoding stops and the decision is posted; decideMode's own guards
     * cover any repeat calls.
     */
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (cancelled) return;

        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureHelper.transformMatrix);

            // The decoder's size is mapped to the model input size and padding offsets, and pixels
            // are read at that size, which matches what detectBody asserts.
            PoseDetector.FramePos pos =
                PoseDetector.computeFramePos(player.getWidth(), player.getHeight());
            ByteBuffer buffer =
                textureHelper.readPixelBuffer(pos.inputWidth, pos.inputHeight, pos.offsetX, pos.offsetY);
            float[] keypoints = PoseDetector.detectBody(buffer, pos);
            detectResults.add(keypoints != null && keypoints.length > 0 ? (int) keypoints[0] : 0);
        } catch (Exception e) {
            Assertions.logThrowable(e);
        } finally {
            player.onFrameProcessed();
            if (detectResults.size() >= 6) {
                player.pauseDecode();
                releaseResources();
                ThreadUtils.post(this::decideMode);
            }
        }
    }

    public final DetectDecoder.DecodeListener playerListener =
        new DetectDecoder.DecodeListener() {
            public int frameCount = 0;

            @Override
            public boolean shouldRenderFrame(long presentationTimeUs) {
                // Renders frames 0, 10, 20 and so on, so six results cover up to the 51st decoded
                // frame.
                return frameCount++ % 10 == 0;
            }

            @Override
            public void onEndOfStream() {
                player.pauseDecode();
                releaseResources();
                ThreadUtils.post(DetectController.this::decideMode);
            }
        };

    public final void releaseResources() {
        if (player != null) player.release();
        if (textureHelper != null) textureHelper.release();
    }

    public final void decideMode() {
        if (cancelled || detecting || done
            || activity.isDestroyed() || activity.isFinishing()) return;

        // Set before any early return so that later timeouts, frames and completeIfEnabled calls
        // leave the decision alone.
        detecting = true;

        BaseEditMedia editMedia = activity.editMedia;
        // Media opened from a banner or recommendation keeps the stored mode without a dialog.
        if (editMedia != null
            && editMedia.featureIntent != null
            && (editMedia.featureIntent.fromBanner() || editMedia.featureIntent.fromRecommend())) {
            complete(SettingsStore.detectMode);
            return;
        }

        // total counts frames with at least one detection, and singleCount counts frames whose
        // value is exactly 1. Zero values do not count toward the ratio.
        int total = 0, singleCount = 0;
        for (int result : detectResults) {
            if (result > 0) total++;
            if (result == 1) singleCount++;
        }
        if (total == 0) {
            complete(SettingsStore.detectMode);
            return;
        }

        // frames with exactly one person in the majority select the single-person mode (1)
        int suggestedMode = (singleCount * 1.0f / total) < 0.5f
            ? 0
            : 1;

        int currentMode = SettingsStore.detectMode;
        if (currentMode == suggestedMode) {
            complete(currentMode);
        } else {
            showModeDialog(suggestedMode, confirmed -> applyChoice(suggestedMode, confirmed));
        }
    }

    private void applyChoice(int target, Boolean confirmed) {
        // A declined dialog falls back to the stored setting, not to the sampling mode 0.
        complete(confirmed ? target : SettingsStore.detectMode);
    }

    public final void complete(int mode) {
        // done makes this idempotent, so whichever of the timeout, the frames, forceFinish or the
        // dialog arrives first wins.
        if (done) return;
        if (detectMode != mode) {
            detectMode = mode;
            PoseDetector.setPoseMode(mode);
        }
        dismissPopup();
        setLoading(false);
        done = true;
        for (Runnable action : pendingActions) {
            action.run();
        }
        pendingActions.clear();
    }

    public final void dismissPopup() {
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    /**
     * Creates the dialog lazily on show, and dismisses and drops it on hide, so the next show
     * builds a fresh one.
     */
    public final void setLoading(boolean show) {
        if (loadingDialog == null && show) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setAutoDismiss(false);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public final void showModeDialog(int targetMode, Consumer<Boolean> callback) {
        if (activity.getRootLayout() != null) {
            activity.getRootLayout().interceptForShortTime();
        }
        // The counter is updated before it is read, so the "never" option appears only once it
        // exceeds 2.
        EditStatus.updateChangeDetectModePopCount();

        boolean showNever = EditStatus.changeDetectModePopCount > 2;
        // Any target other than 1 gets the multi-person texts.
        if (targetMode != 1) {
            String[] msgs = {
                activity.getString(R.string.detect_change_multi_tip1),
                activity.getString(R.string.detect_change_mode_tip2)
            };
            popupDialog = new DetectChangeDialog(activity)
                .setTitle(activity.getString(R.string.detect_change_multi_titlte))
                .setMessages(msgs)
                .setShowNeverPop(showNever)
                .setListener((checked, notShowAgain) ->
                    onMultiChoice(callback, checked, notShowAgain));
            popupDialog.show();
        } else {
            String[] msgs = {
                activity.getString(R.string.detect_change_single_tip1),
                activity.getString(R.string.detect_change_mode_tip2)
            };
            popupDialog = new DetectChangeDialog(activity)
                .setTitle(activity.getString(R.string.detect_change_single_titlte))
                .setMessages(msgs)
                .setShowNeverPop(showNever)
                .setListener((checked, notShowAgain) ->
                    onSingleChoice(callback, checked, notShowAgain));
            popupDialog.show();
        }
    }

    /**
     * popupDialog is cleared before the callback so that complete's dismissPopup does not dismiss
     * the closing dialog again. Choosing "never" sets the flag that startDetect reads to skip
     * sampling next time.
     */
    private void onSingleChoice(Consumer<Boolean> callback, boolean checked, boolean notShowAgain) {
        popupDialog = null;
        callback.accept(checked);
        if (notShowAgain) {
            EditStatus.updateChangeDetectModeNeverPop();
        }
    }

    private void onMultiChoice(Consumer<Boolean> callback, boolean checked, boolean notShowAgain) {
        popupDialog = null;
        callback.accept(checked);
        if (notShowAgain) {
            EditStatus.updateChangeDetectModeNeverPop();
        }
    }
}
