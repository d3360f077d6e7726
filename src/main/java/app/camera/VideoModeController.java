/*
 * Runs the camera screen's video mode, where a clip is recorded as a list of segments, each
 * written to its own temporary mp4, and the segments are merged into one file on save.
 * toggleRecording puts recordState into the pre-recording state, may run a countdown, and then
 * startRecording appends a new segment and asks captureListener to write it. Callbacks from
 * capture, duration ticks and merging are moved to the UI thread before they touch segments,
 * recordState or views. updateLayout reads recordState and segments to set the menus, shutter
 * mode, segment marks and time text, so it must run after any change to either. onShow must run
 * first, because it binds durationText and deleteMenuView, which the layout and delete code use.
 */
package app.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoSegment;
import com.weltetec.xt.view.TwinkleView;
import com.weltetec.xt.view.camera.CameraFlashView;

import app.beauty.menu.FeatureFlags;
import app.billing.VipManager;
import app.billing.MediaFiles;
import app.billing.EventReporter;
import app.filter.camera.BitmapHolder;
import permissions.dispatcher.PermissionUtils;
import app.util.ThreadUtils;
import app.util.DurationFormat;
import app.util.Mp4Merger;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.DeviceInfo;
import app.toast.ToastUtils;
import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.camera.drawer.CameraDrawer;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Relies on inherited members activity, captureListener, findView, getStringRes and
 * isActivityGone, which every callback here uses.
 */
public class VideoModeController extends CameraControllerBase {
    // 录制状态：空闲 / 准备开始录制 / 录制中 / 已有片段但未在录制
    private static final int RECORD_STATE_NONE = 0;
    /**
     * RECORDING and PRE_RECORDING are handled as one group by updateLayout, updateModeSwitch and
     * isRecordingActive. PAUSED is the only state in which the delete and save menus are shown.
     */
    private static final int RECORD_STATE_PRE_RECORDING = 2;
    private static final int RECORD_STATE_RECORDING = 3;
    private static final int RECORD_STATE_PAUSED = 4;
    /**
     * Compared with getTotalDuration on every tick and before any new segment. It is a little
     * under the 300000000 progress scale, so at the cap the bar reads 299970000 / 3E08 = 0.9999.
     */
    private static final long MAX_VIDEO_DURATION = 299970000L;
    /**
     * Checked against the total of all segments, not the current one. Once earlier segments add up
     * to this much, a new segment can be stopped at once.
     */
    private static final long MIN_VIDEO_DURATION_US = 1000000L;
    // 当前录制会话里的分段快照，每个 segment 对应一个临时 mp4 文件
    public final List<VideoSegment> segments = new LinkedList<>();
    /**
     * Used for the countdown, thumbnails, saving snapshot bitmaps, the pending save and the
     * first-shot capture.
     */
    public final CameraCaptureController cameraController;
    // 控制底部时间文字，在录制和预览状态间切换显隐
    public TextView durationText;
    // 视频模式下的删除按钮，第一次点击选中最后一段，再次点击才删除
    public TextView deleteMenuView;
    /**
     * Only present while a recording runs with the back camera and flash setting 1.
     * finishRecording removes it.
     */
    public CameraFlashView flashView;
    /**
     * Null until the first record result arrives. It is then passed to captureStill so later
     * segments use the same size, and it goes back to null when the last segment is removed.
     */
    public Size segmentSize;
    // recordState 只描述大状态，具体 UI 由 updateLayout() 统一刷新。
    public int recordState = RECORD_STATE_NONE;
    // currentSegment 代表正在向哪个 mp4 文件写入当前这一段画面。
    public VideoSegment currentSegment;
    /**
     * Rotation taken from the first record result and passed to later captures. -1 means no
     * segment has reported one yet.
     */
    public int focusIndex = -1;
    /**
     * A new dialog is created for each save. onMergeComplete dismisses it.
     */
    public LoadingDialog loadingDialog;
    /**
     * Kept as a single instance so the same listener is registered again on each startRecording.
     */
    public final CameraDrawer.TimeCostListener durationListener = this::postDuration;

    public VideoModeController(CameraCaptureController cameraController, CameraActivity activity) {
        super(activity);
        this.cameraController = cameraController;
    }

    private void onShutterClick(View v) {
        takeSnapshot();
    }

    private void onDeleteMenuClick(View v) {
        toggleDeleteMode();
    }

    private void onSaveMenuClick(View v) {
        saveVideo();
    }

    @Override
    public void onShow() {
        // durationText and deleteMenuView are assigned only here. updateProgressText,
        // hideDeleteMenu and toggleDeleteMode dereference them, so none of them may run before
        // onShow.
        super.onShow();

        durationText = activity.findViewById(R.id.tv_video_duration);
        deleteMenuView = activity.findViewById(R.id.tv_video_delete_menu);

        activity.findViewById(R.id.tv_shoot_shutter).setOnClickListener(this::onShutterClick);
        activity.findViewById(R.id.tv_video_delete_menu).setOnClickListener(this::onDeleteMenuClick);
        activity.findViewById(R.id.tv_video_save_menu).setOnClickListener(this::onSaveMenuClick);
    }

    /**
     * drawTime replaces the current segment's duration rather than adding to it, so it is the
     * elapsed time of that segment alone. Runs on the UI thread, then refreshes the time text and
     * requests a stop once the summed duration reaches the cap.
     */
    private void updateDuration(long drawTime) {
        if (isActivityGone()) {
            return;
        }

        if (currentSegment != null) {
            currentSegment.duration = drawTime;
        }

        updateProgressText();
        if (getTotalDuration() >= MAX_VIDEO_DURATION) {
            requestStopRecording();
        }
    }

    /**
     * The drawer reports time off the UI thread. The hop keeps segment changes and view updates on
     * the UI thread.
     */
    private void postDuration(long duration) {
        if (isActivityGone()) {
            return;
        }

        activity.runOnUiThread(() -> updateDuration(duration));
    }

    /**
     * A null result means nothing to merge or a failed merge. finishSave turns it into a failure
     * toast.
     */
    private void onMergeComplete(Pair<String, Size> result) {
        if (isActivityGone()) {
            return;
        }

        loadingDialog.dismiss();
        finishSave(result);
    }

    /**
     * Waits 300 ms after mergeSegments hands over the result before the dialog is dismissed and
     * the save is finished.
     */
    private void delayedMergeComplete(Pair<String, Size> pair) {
        ThreadUtils.runDelayed(() -> onMergeComplete(pair), 300L);
    }

    /**
     * Same flash as a saved video, but the thumbnail is loaded with false instead of the true used
     * in finishFirstShot.
     */
    private void showSnapshotResult(String path) {
        playTwinkle();
        cameraController.loadThumbnail(path, false);
    }

    /**
     * The bitmap is written to a file before the UI hop. A null holder, a holder with no bitmap,
     * or an empty path ends the call with no feedback.
     */
    private void onSnapshotCaptured(BitmapHolder holder) {
        if (holder == null || isActivityGone()) {
            return;
        }

        Bitmap bitmap = holder.bitmap;
        String path = holder.hasBitmap() ? cameraController.saveBitmapToFile(bitmap) : null;
        if (TextUtils.isEmpty(path)) {
            return;
        }

        activity.runOnUiThread(() -> showSnapshotResult(path));
    }

    /**
     * Runs after the countdown, or at once when resuming. It releases the touch intercept that
     * toggleRecording set; startRecording then sets it again until the record result arrives.
     */
    private void onRecordingReady(boolean audioEnabled) {
        activity.rootLayout.setIntercept(false);
        addFlashView();
        startRecording(audioEnabled);
    }

    /**
     * A tap while preparing is ignored. A tap while recording stops only when the total is at
     * least MIN_VIDEO_DURATION_US. From NONE or PAUSED it starts a new segment unless the cap is
     * reached. Example: PAUSED with a total of 120000000 gives no countdown and appends a second
     * segment at once.
     */
    public void toggleRecording() {
        if (recordState == RECORD_STATE_PRE_RECORDING) {
            return;
        }

        if (recordState == RECORD_STATE_RECORDING) {
            if (getTotalDuration() < MIN_VIDEO_DURATION_US) {
                return;
            }
            requestStopRecording();
            return;
        }

        if (getTotalDuration() >= MAX_VIDEO_DURATION) {
            ToastUtils.showText(getStringRes(R.string.cam_video_max));
            return;
        }

        Runnable next;
        // Must be read before enterRecordingState changes the state. Afterwards it would always be
        // false, and the first segment would skip its countdown.
        boolean showCountdown = recordState == RECORD_STATE_NONE;
        enterRecordingState();
        activity.rootLayout.setIntercept(true);
        // Microphone permission is checked once per segment. If it is denied, the user gets a
        // toast and the segment is recorded without audio.
        boolean audioEnabled = !showMicPermissionDenied();
        next = () -> onRecordingReady(audioEnabled);
        if (showCountdown) {
            cameraController.startCountdown(v -> next.run());
        } else {
            next.run();
        }
    }

    /**
     * Returns true, after showing a toast, when RECORD_AUDIO is not granted. Returns false
     * otherwise.
     */
    public final boolean showMicPermissionDenied() {
        if (!PermissionUtils.hasSelfPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            ToastUtils.showTextNow(getStringRes(R.string.cam_microphone_permit));
            return true;
        }
        return false;
    }

    /**
     * Ignores taps within 300 ms of the last throttled click. It captures the frame on screen; the
     * shutter button for this is visible only in the recording menu.
     */
    public void takeSnapshot() {
        if (ClickThrottle.isWithinInterval(300L)) {
            return;
        }

        EventReporter.videoSnapshotClick();

        captureListener.captureCurrentFrame(this::onSnapshotCaptured);
    }

    /**
     * The segment is added to the list before capture confirms it, so onRecordCancelled must
     * remove it on failure. hideDeleteMenu clears any pending delete selection before the list
     * grows. For the first segment, segmentSize is null and focusIndex is -1.
     */
    public final void startRecording(boolean audioEnabled) {
        activity.rootLayout.setIntercept(true);

        currentSegment = createSegment();
        segments.add(currentSegment);

        hideDeleteMenu();
        captureListener.setTimeCostListener(durationListener);
        captureListener.captureStill(currentSegment.path, segmentSize, focusIndex, audioEnabled, this::postRecordResult);
    }

    /**
     * On success, the rotated size is stored on the segment, while the unrotated size and rotation
     * are kept for later segments. Then the state becomes RECORDING and the intercept is released.
     * On failure, the new segment is dropped.
     */
    private void onRecordResult(Pair<Boolean, CameraDrawer.PhotoResult> pair) {
        if (pair.first) {
            CameraDrawer.PhotoResult result = pair.second;

            applySegmentSize(result);
            setSegmentSize(result.size);
            setFocusIndex(result.rotation);

            setRecordingState();
        } else {
            onRecordCancelled();
        }
    }

    /**
     * Capture reports its result off the UI thread, and all state changes are made on it.
     */
    private void postRecordResult(Pair<Boolean, CameraDrawer.PhotoResult> pair) {
        if (isActivityGone()) {
            return;
        }

        activity.runOnUiThread(() -> onRecordResult(pair));
    }

    /**
     * The stop callback's argument is ignored; only the finishing on the UI thread matters.
     */
    private void postRecordStop(Object obj) {
        if (isActivityGone()) {
            return;
        }

        activity.runOnUiThread(this::finishRecording);
    }

    public final void setSegmentSize(Size size) {
        this.segmentSize = size;
    }

    public final void setFocusIndex(int index) {
        this.focusIndex = index;
    }

    /**
     * Any old overlay is removed first, so at most one exists. The new one is inserted at the
     * shutter view's child index in the root layout.
     */
    public final void addFlashView() {
        if (!canShowFlashView()) {
            return;
        }

        removeFlashView();
        flashView = new CameraFlashView(activity);
        flashView.setAlpha(0.7f);

        int index = activity.rootLayout.indexOfChild(activity.shutterView);
        flashView.addTo(activity.rootLayout, index);
    }

    /**
     * True only for the back-facing camera when the stored flash setting equals 1.
     */
    public final boolean canShowFlashView() {
        int camDirection = CameraSetupStore.getDirection();
        int flashSetup = CameraSetupStore.getFlash();

        return camDirection == Camera.CameraInfo.CAMERA_FACING_BACK && flashSetup == 1;
    }

    public final void removeFlashView() {
        if (flashView == null) {
            return;
        }
        flashView.removeFrom(activity.rootLayout);
        flashView = null;
    }

    /**
     * Each segment gets a fresh cache mp4 path. usedPro records shouldShowReward at creation time,
     * and hasProSegment checks it on save.
     */
    public final VideoSegment createSegment() {
        VideoSegment segment = new VideoSegment();
        segment.path = MediaFiles.newCachedMp4Path();
        segment.usedPro = activity.shouldShowReward();
        return segment;
    }

    /**
     * Does nothing when no segment is being written. Width and height come from the rotated size,
     * which is what mergeSegments later reports.
     */
    public final void applySegmentSize(CameraDrawer.PhotoResult result) {
        if (currentSegment == null) {
            return;
        }

        Size size = result.getRotatedSize();
        currentSegment.width = size.getWidth();
        currentSegment.height = size.getHeight();
    }

    /**
     * PAUSED counts as inactive even when segments exist.
     */
    public boolean isRecordingActive() {
        return recordState == RECORD_STATE_RECORDING || recordState == RECORD_STATE_PRE_RECORDING;
    }

    /**
     * Any countdown is cancelled first. While preparing, no segment exists yet, so finishing
     * directly gives NONE or PAUSED depending on earlier segments. While recording, the session is
     * closed asynchronously. In PAUSED only the countdown is cancelled.
     */
    public void stopRecordingIfActive() {
        if (recordState == RECORD_STATE_NONE) {
            return;
        }

        cameraController.cancelCountdown();
        if (recordState == RECORD_STATE_PRE_RECORDING) {
            finishRecording();
        } else if (recordState == RECORD_STATE_RECORDING) {
            requestStopRecording();
        }
    }

    /**
     * Removes the segment from the list only. No file deletion is started here.
     */
    public final void onRecordCancelled() {
        if (currentSegment != null) {
            segments.remove(currentSegment);
        }
        finishRecording();
    }

    /**
     * Touches stay intercepted until the session has closed and postRecordStop has run
     * finishRecording, which releases them.
     */
    public final void requestStopRecording() {
        activity.rootLayout.setIntercept(true);
        captureListener.closeStillSessionAsync(this::postRecordStop);
    }

    /**
     * The state is derived from the list, not from where the call came from: PAUSED if any segment
     * is kept, otherwise NONE. The flash overlay and gestures are torn down last.
     */
    public final void finishRecording() {
        activity.rootLayout.setIntercept(false);
        recordState = segments.isEmpty() ? RECORD_STATE_NONE : RECORD_STATE_PAUSED;
        updateLayout();
        removeFlashView();
        setCameraMode(false);
    }

    /**
     * Gesture flags are passed as given when recording; when not recording, all of them are
     * disabled.
     */
    public final void setCameraMode(boolean recording) {
        if (recording) {
            activity.getOrientationModule().enableGestures(1, 4, 6);
            return;
        }
        activity.getOrientationModule().disableGestures();
    }

    /**
     * Menus switch and open menus close before any countdown starts, so the settings cannot change
     * during preparation.
     */
    public final void enterRecordingState() {
        recordState = RECORD_STATE_PRE_RECORDING;
        updateLayout();
        setCameraMode(true);
        activity.closeMenus();
    }

    /**
     * Called only after capture confirms success, which is the point where touches are allowed
     * again.
     */
    public final void setRecordingState() {
        activity.rootLayout.setIntercept(false);
        recordState = RECORD_STATE_RECORDING;
        updateLayout();
    }

    public void updateUi() {
        updateLayout();
    }

    /**
     * Every state change ends here, so this is the one place that maps recordState to views. It
     * depends on onShow having run.
     */
    public final void updateLayout() {
        if (recordState == RECORD_STATE_RECORDING
                || recordState == RECORD_STATE_PRE_RECORDING) {
            showRecordingMenu();
        } else if (recordState == RECORD_STATE_PAUSED) {
            showPausedMenu();
        } else {
            showPreviewMenu();
        }

        updateModeSwitch();
        updateSegmentMarks();
        updateProgressText();
    }

    /**
     * The duration is clamped to 300000000 before scaling. Example: a total of 75000000 gives
     * progress 0.25, and 75000000 / 1000 = 75000 is passed to the formatter.
     */
    public final void updateProgressText() {
        long duration = Math.min(300000000L, getTotalDuration());
        activity.shutterView.setProgress(duration / 3E08F);

        String format = DurationFormat.formatDuration(duration / 1000);
        durationText.setText(format);
    }

    /**
     * Places one mark at each segment's cumulative end, without clamping. Example: durations
     * 30000000 and 60000000 give marks at 0.1 and 0.3.
     */
    public final void updateSegmentMarks() {
        List<Float> positions = new ArrayList<>();
        long sum = 0;
        for (int i = 0; i < segments.size(); i++) {
            sum += segments.get(i).duration;
            positions.add(sum / 3E08F);
        }
        activity.shutterView.setPoints(positions);
    }

    public final void showPreviewMenu() {
        // Restores the direction button to sit between the ratio and more buttons, which undoes
        // the pinning done by showRecordingMenu. Only one album view is made visible, chosen by
        // albumHasMedia.
        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.VISIBLE);
        findView(R.id.ivFlash).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.iv_menu_more).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.VISIBLE);
        ImageView directionImageView = (ImageView) findView(R.id.iv_menu_direction);
        ConstraintLayout.LayoutParams directionLayoutParams = (ConstraintLayout.LayoutParams) directionImageView.getLayoutParams();
        directionLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        directionLayoutParams.endToStart = R.id.iv_menu_more;
        directionLayoutParams.startToEnd = R.id.iv_menu_ratio;
        directionLayoutParams.setMarginEnd(0);
        directionImageView.setLayoutParams(directionLayoutParams);
        directionImageView.setVisibility(View.VISIBLE);
        if (CameraCaptureController.albumHasMedia) {
            findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.tv_album_menu).setVisibility(View.VISIBLE);
        }
        findView(R.id.tv_beauty_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_filter_menu).setVisibility(View.VISIBLE);
        TextView adjustTv = (TextView) findView(R.id.tv_adjust_menu);
        if (CameraStatusStore.isProPreset()) {
            adjustTv.setVisibility(View.VISIBLE);
        } else {
            adjustTv.setVisibility(View.GONE);
        }
        findView(R.id.tv_video_delete_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_save_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_duration).setVisibility(View.GONE);
        findView(R.id.view_camera_mode).setVisibility(View.VISIBLE);
        findView(R.id.tv_shoot_shutter).setVisibility(View.GONE);

        findView(R.id.tv_focal_length).setVisibility(View.VISIBLE);
        activity.refreshVipCheck();
    }

    public final void showPausedMenu() {
        // Shows the delete, save and duration views so the user can trim or finish. The direction
        // button's constraints are not touched, so it keeps whichever were set last.
        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.VISIBLE);
        findView(R.id.ivFlash).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.iv_menu_more).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.INVISIBLE);
        findView(R.id.view_album_menu).setVisibility(View.GONE);
        findView(R.id.tv_album_menu).setVisibility(View.GONE);
        findView(R.id.tv_beauty_menu).setVisibility(View.GONE);
        findView(R.id.tv_filter_menu).setVisibility(View.VISIBLE);
        TextView adjustTv = (TextView) findView(R.id.tv_adjust_menu);
        if (CameraStatusStore.isProPreset()) {
            adjustTv.setVisibility(View.VISIBLE);
        } else {
            adjustTv.setVisibility(View.GONE);
        }
        findView(R.id.tv_video_delete_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_video_save_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_video_duration).setVisibility(View.VISIBLE);
        findView(R.id.view_camera_mode).setVisibility(View.INVISIBLE);
        findView(R.id.tv_shoot_shutter).setVisibility(View.GONE);

        findView(R.id.tv_focal_length).setVisibility(View.VISIBLE);
        activity.refreshVipCheck();
    }

    public final void showRecordingMenu() {
        // Hides navigation and settings, and pins the direction button to the parent's end with a
        // 10 dp margin. The shutter button stays visible for snapshots.
        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.INVISIBLE);
        findView(R.id.ivFlash).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.iv_menu_more).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.INVISIBLE);
        ImageView directionImageView = (ImageView) findView(R.id.iv_menu_direction);
        ConstraintLayout.LayoutParams directionLayoutParams = (ConstraintLayout.LayoutParams) directionImageView.getLayoutParams();
        directionLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        directionLayoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        directionLayoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        directionLayoutParams.setMarginEnd(ScreenUtils.dpToPx(10));
        directionImageView.setLayoutParams(directionLayoutParams);
        directionImageView.setVisibility(View.VISIBLE);
        findView(R.id.view_album_menu).setVisibility(View.GONE);
        findView(R.id.tv_album_menu).setVisibility(View.GONE);
        findView(R.id.tv_beauty_menu).setVisibility(View.INVISIBLE);
        findView(R.id.tv_filter_menu).setVisibility(View.GONE);
        findView(R.id.tv_adjust_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_delete_menu).setVisibility(View.INVISIBLE);
        findView(R.id.tv_video_save_menu).setVisibility(View.INVISIBLE);
        findView(R.id.tv_video_duration).setVisibility(View.VISIBLE);
        findView(R.id.view_camera_mode).setVisibility(View.INVISIBLE);
        findView(R.id.tv_shoot_shutter).setVisibility(View.VISIBLE);

        findView(R.id.tv_focal_length).setVisibility(View.INVISIBLE);
    }

    /**
     * Shutter mode 2 for both active states. Otherwise mode 1 with no segments and mode 3 when
     * segments are kept.
     */
    public final void updateModeSwitch() {
        if (recordState == RECORD_STATE_RECORDING
                || recordState == RECORD_STATE_PRE_RECORDING) {
            activity.shutterView.setMode(2);
        } else {
            if (segments.isEmpty()) {
                activity.shutterView.setMode(1);
            } else {
                activity.shutterView.setMode(3);
            }
        }
    }

    /**
     * Only the first call ever takes the first branch, because the flag is persisted before the
     * capture. Later calls enable rendering and then, after 600 ms, cancelFirstShot calls the
     * callback and turns rendering off again.
     */
    public final void runFirstShotFlow(String path, Consumer<Object> callback) {
        if (!CameraStatusStore.readBoolean("isFirstShot", false)) {
            CameraStatusStore.writeBoolean("isFirstShot", true);
            cameraController.captureBitmap(b -> callback.accept(null));
        } else {
            captureListener.setRenderEnabledAsync(true);
            ThreadUtils.runDelayed(() -> cancelFirstShot(callback), 600);
        }
    }

    /**
     * The callback is skipped if the activity has gone, and in that case rendering is left on.
     */
    private void cancelFirstShot(Consumer<Object> callback) {
        if (isActivityGone()) {
            return;
        }
        callback.accept(null);
        captureListener.setRenderEnabledAsync(false);
    }

    /**
     * True if any kept segment was created while shouldShowReward held. An empty list gives false.
     */
    public boolean hasProSegment() {
        for (VideoSegment segment : segments) {
            if (segment.usedPro) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores taps within 500 ms. If any segment used the pro feature and the feature is not open,
     * the billing page opens and nothing is merged. Otherwise a loading dialog and the touch
     * intercept stay up until the merge result is handled.
     */
    public void saveVideo() {
        if (ClickThrottle.isWithinInterval(500L)) {
            return;
        }

        boolean hasProSegment = hasProSegment();
        if (!VipManager.getInstance().isFeatureOpen() && hasProSegment) {
            activity.showBillingPage();
            return;
        }

        loadingDialog = new LoadingDialog(activity, activity.getString(R.string.Loading));
        loadingDialog.show();

        activity.rootLayout.setIntercept(true);

        hideDeleteMenuIfSelected();

        mergeSegmentsAsync(this::delayedMergeComplete);
    }

    @SuppressLint("NewApi")
    public final void mergeSegmentsAsync(Consumer<Pair<String, Size>> callback) {
        ThreadUtils.runBackground(() -> mergeSegments(callback));
    }

    // 没有片段或合并失败时回调 null
    private void mergeSegments(Consumer<Pair<String, Size>> callback) {
        if (segments.isEmpty()) {
            callback.accept(null);
            return;
        }

        String dstPath;
        // With auto-save, the file goes to a new album path on supported devices below Android R,
        // and otherwise to a content Uri string from insertMp4Uri with the total duration divided
        // by 1000. Without auto-save, it goes to a cache path.
        if (CameraSetupStore.isAutoSave()) {
            if (!DeviceInfo.isUnsupportedDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                dstPath = MediaFiles.newAlbumMp4Path();
            } else {
                long durationSecond = getTotalDuration() / 1000;
                Uri uri = MediaFiles.insertMp4Uri(activity, durationSecond);
                dstPath = uri.toString();
            }
        } else {
            dstPath = MediaFiles.newCachedMp4Path();
        }

        // The reported size is taken from the first segment only. The order of pathList matches
        // the order of segments.
        Size size = null;
        List<String> pathList = new ArrayList<>(segments.size());
        for (VideoSegment segment : segments) {
            pathList.add(segment.path);
            if (size == null) {
                size = new Size(segment.width, segment.height);
            }
        }
        // The result pair is built only on success, so a failed merge is passed on as null.
        boolean succ = Mp4Merger.mergeMovies(App.appContext, dstPath, pathList);
        Pair<String, Size> pair = succ ? new Pair<>(dstPath, size) : null;
        callback.accept(pair);
    }

    public final void finishSave(Pair<String, Size> pair) {
        // On failure, the segments are kept, so the user can try saving again.
        if (pair == null) {
            ToastUtils.showText(getStringRes(R.string.text_failed_to_save));
            activity.rootLayout.setIntercept(false);
            return;
        }

        String path = pair.first;
        Size size = pair.second;

        // Read here, because clearSegments below empties the list and the total would then be 0.
        long videoDuration = getTotalDuration();

        // With auto-save, finishFirstShot releases the intercept later. Without it, the merged
        // file is handed over as a pending SavedMedia, and the intercept is released right away.
        if (CameraSetupStore.isAutoSave()) {
            runFirstShotFlow(path, result -> finishFirstShot(path, result));
        } else {
            SavedMedia savedMedia = new SavedMedia();
            savedMedia.addMedia(path);
            savedMedia.width = size.getWidth();
            savedMedia.height = size.getHeight();
            savedMedia.duration = videoDuration;
            savedMedia.isVideo = true;
            savedMedia.isPrivateMedia = true;
            savedMedia.enableDeleteMedia = false;
            cameraController.setPendingSave(savedMedia);

            activity.rootLayout.setIntercept(false);
        }

        // Deletes the segment files in the background and resets the state to NONE before the mode
        // change and the media scan.
        clearSegments();

        activity.onModeChanged(1);

        MediaFiles.scanMediaFiles(App.appContext, path);
    }

    /**
     * Reports save events according to the feature intent type and the features used, then plays
     * the flash, loads the thumbnail with true, and releases the touch intercept. result is not
     * read.
     */
    private void finishFirstShot(String path, Object result) {
        EventReporter.videoSaved();
        if (activity != null) {
            FeatureIntent featureIntent = activity.featureIntent;
            if (featureIntent != null) {
                int type = featureIntent.type;
                if (type == 8) {
                    if (!TextUtils.isEmpty(featureIntent.name)) {
                        EventReporter.featureVideoSaved(featureIntent.name);
                        EventReporter.featureSaved(featureIntent.name);
                    }
                } else if (type == 10) {
                    EventReporter.otherIntentVideoSaved();
                }
            }
        }
        if (FeatureFlags.beautyUsed) {
            EventReporter.beautyVideoSaved();
        }
        if (FeatureFlags.filterUsed) {
            EventReporter.filterVideoSaved();
        }
        if (CameraStatusStore.isStandardPreset()) {
            EventReporter.adjustDefaultVideoSaved();
        } else if (CameraStatusStore.isProPreset()) {
            EventReporter.adjustVideoSaved();
            EventReporter.adjustMenuVideoSaved();
        }
        if (FeatureFlags.makeupUsed) {
            EventReporter.makeupVideoSaved();
        }
        if (FeatureFlags.reshapeUsed) {
            EventReporter.reshapeVideoSaved();
        }
        if (FeatureFlags.stickerUsed) {
            EventReporter.stickerVideoSaved();
        }
        playTwinkle();
        cameraController.loadThumbnail(path, true);
        activity.rootLayout.setIntercept(false);
    }

    /**
     * Sums every segment's duration, including the one being written. An empty list gives 0.
     */
    public final long getTotalDuration() {
        long total = 0;
        for (VideoSegment segment : segments) {
            total += segment.duration;
        }
        return total;
    }

    // 第一次点击只选中最后一段，再次点击才真正删除
    public void toggleDeleteMode() {
        // Taps within 300 ms are ignored. The first tap also updates the shutter sweep highlight,
        // and hideDeleteMenu resets it before the delete.
        if (ClickThrottle.isWithinInterval(300L)) {
            return;
        }

        if (deleteMenuView.isSelected()) {
            hideDeleteMenu();
            deleteLastSegment();
            activity.updateShortcutVisibility();
        } else {
            activity.shutterView.updateSweep();
            deleteMenuView.setSelected(true);
        }
    }

    /**
     * Used before saving, so a pending delete selection does not stay active.
     */
    public final void hideDeleteMenuIfSelected() {
        if (deleteMenuView.isSelected()) {
            hideDeleteMenu();
        }
    }

    /**
     * Clears both the button's selection and the shutter sweep, which together mark a pending
     * delete.
     */
    public final void hideDeleteMenu() {
        deleteMenuView.setSelected(false);
        activity.shutterView.resetSweep();
    }

    /**
     * Does nothing on an empty list. The list and layout are updated first, and the file is
     * deleted on a background thread afterwards.
     */
    public final void deleteLastSegment() {
        if (segments.isEmpty()) {
            return;
        }

        int index = segments.size() - 1;
        VideoSegment segment = segments.remove(index);
        refreshAfterSegmentChange();
        if (segment == null) {
            return;
        }

        ThreadUtils.runBackground(() -> FileUtils.deleteFile(segment.path));
    }

    public final void clearSegments() {
        if (segments.isEmpty()) {
            return;
        }

        // The list is copied before it is cleared, so the background deletion walks its own list
        // while segments can be reused right away.
        List<VideoSegment> deleteSegments = new ArrayList<>(segments);
        segments.clear();
        refreshAfterSegmentChange();

        ThreadUtils.runBackground(() -> {
            for (VideoSegment segment : deleteSegments) {
                FileUtils.deleteFile(segment.path);
            }
        });
    }

    // 空录制或删完最后一段时要恢复到初始态。
    public final void refreshAfterSegmentChange() {
        // Also runs after a single delete, so removing a middle count of segments keeps PAUSED and
        // redraws the marks.
        recordState = segments.isEmpty() ? RECORD_STATE_NONE : RECORD_STATE_PAUSED;
        updateLayout();
        if (segments.isEmpty()) {
            setSegmentSize(null);
            setFocusIndex(-1);
        }
    }

    // 只要不在空闲态就拦截返回；已有片段时弹窗确认退出。
    public boolean confirmExit() {
        // Returns true to consume the back action. PRE_RECORDING and RECORDING consume it with no
        // dialog, and only PAUSED asks before exiting.
        if (recordState == RECORD_STATE_NONE) {
            return false;
        }

        if (recordState == RECORD_STATE_PAUSED) {
            new InteractDialog(activity)
                    .setPanelSize(ScreenUtils.dpToPx(260), ScreenUtils.dpToPx(190))
                    .setTitleLabel(getStringRes(R.string.Quit))
                    .setContentText(getStringRes(R.string.edit_back_tip))
                    .setActiveLabel(getStringRes(R.string.back_yes))
                    .setInactiveLabel(getStringRes(R.string.back_no))
                    .setInteractListener(new InteractDialog.EmptyInteractListener() {
                        @Override
                        public void onActive() {
                            activity.exitCamera();
                        }

                        @Override
                        public void onInactive() {
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        return true;
    }

    /**
     * Returns true only in NONE, which lets the caller switch at once. Otherwise it returns false
     * and shows a dialog. Confirming clears all segments and sets newMode when it is zero or more.
     */
    public boolean confirmModeSwitch(int newMode) {
        if (recordState == RECORD_STATE_NONE) {
            return true;
        }
        new InteractDialog(activity)
                .setPanelSize(ScreenUtils.dpToPx(290), ScreenUtils.dpToPx(179))
                .setTitleLabel(getStringRes(R.string.cam_video_switch_pop_title))
                .setContentText(getStringRes(R.string.cam_video_switch_pop_text))
                .setActiveLabel(getStringRes(R.string.back_yes))
                .setInactiveLabel(getStringRes(R.string.back_no))
                .setDismissOnClick(true)
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        clearSegments();

                        if (newMode >= 0) {
                            activity.modeView.setMode(newMode);
                        }
                    }

                    @Override
                    public void onInactive() {
                    }
                })
                .setCancelable(false)
                .show();
        return false;
    }

    /**
     * Creates a new view on each call and shows it over the root layout with the camera surface.
     */
    public final void playTwinkle() {
        TwinkleView twinkleView = new TwinkleView(activity);
        twinkleView.show(activity.rootLayout, activity.surfaceView);
    }

}
