/*
 * Records a video as an ordered list of segments on top of the camera engine, then merges them
 * into one file on save. An int state drives what is shown: 0 is idle with no segments, 2 is set
 * when a shot is requested and before the engine confirms, 3 is set once the engine's start
 * callback succeeds, and 4 is stopped with at least one segment kept. refreshUi maps that state to
 * menu visibility, shutter mode and progress. Engine callbacks arrive off the UI thread and are
 * posted back to it, each rechecking isDestroyed. The segments list feeds total duration, shutter
 * marks, export and deletion, and the usual call order is startShoot, the engine start callback,
 * requestStopRecording, resetToIdle, then save or delete.
 */
package com.weltetec.xt.activity.camera.module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Consumer;
import butterknife.BindView;
import butterknife.OnClick;
import permissions.dispatcher.PermissionUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoSegment;
import com.weltetec.xt.config.ActionGuard;
import com.weltetec.xt.config.CameraPrefs;
import com.weltetec.xt.core.camera.video.record.DurationListener;
import com.weltetec.xt.core.camera.video.record.SegmentInfo;
import com.weltetec.xt.data.AppState;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.dialog.LoadingDialog3;
import com.weltetec.xt.helper.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.helper.MediaStorage;
import app.util.ClickThrottle;
import com.weltetec.xt.util.LocaleHelper;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.TimeFormatUtil;
import com.weltetec.xt.util.VideoMerger;
import app.toast.ToastUtils;
import com.weltetec.xt.view.TwinkleView;
import com.weltetec.xt.view.camera.CameraFlashView;
import com.prilaren.utils.FileUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraVideoModule extends CameraModule {
    /**
     * Both limits use the same units as VideoSegment.duration, as reported by DurationListener.
     * Reaching the maximum stops recording on its own and blocks new segments, while a stop below
     * the minimum is refused.
     */
    private static final long MAX_VIDEO_DURATION = 299970000;
    private static final long MIN_VIDEO_DURATION = 1000000;

    @BindView(R.id.tv_video_duration)
    TextView videoDurationTv;
    @BindView(R.id.tv_video_delete_menu)
    TextView deleteVideoTv;

    private final CameraShotModule shotModule;

    /**
     * Segments are kept in recording order. The one being recorded is already in the list, so
     * totals and the duration display include it live.
     */
    private final List<VideoSegment> segments = new LinkedList<>();
    private VideoSegment currentSegment;
    /**
     * Holds the size and index the engine returned for the previous segment, which are passed to
     * the next startRecording. Both reset to null and -1 once the list empties.
     */
    private Size segmentSize;

    /**
     * 0 is idle, 2 means a start was requested, 3 is set after the engine's start callback
     * succeeds, and 4 means stopped with segments kept; refreshUi and updateShutterMode read it.
     */
    private int state = 0;

    private int segmentIndex = -1;

    /**
     * Runs off the UI thread. The destroyed check is repeated inside the posted runnable because
     * the module can be torn down between posting and running. It writes the live duration into
     * the current segment, so getTotalDuration includes it, and stops recording as soon as the
     * total reaches MAX_VIDEO_DURATION.
     */
    private final DurationListener durationListener = duration -> {
        if (isDestroyed()) return;
        activity.runOnUiThread(() -> {
            if (isDestroyed()) return;
            if (currentSegment != null) {
                currentSegment.duration = duration;
            }
            updateDurationDisplay();
            long totalDuration = getTotalDuration();
            if (totalDuration >= MAX_VIDEO_DURATION) {
                requestStopRecording();
            }
        });
    };

    /**
     * There is at most one overlay at a time, because showFlashView removes any old one first.
     */
    private CameraFlashView flashView;
    private LoadingDialog3 loadingDialog;

    public CameraVideoModule(CameraShotModule shotModule, CameraActivity activity) {
        super(activity);
        this.shotModule = shotModule;
    }

    private void removeFlashView() {
        if (flashView != null) {
            flashView.detach(activity.rootView);
            flashView = null;
        }
    }

    /**
     * True only for facing 0 combined with capture mode 1 from the saved preferences; every other
     * combination skips the flash overlay.
     */
    private boolean isCameraModeReady() {
        int facing = CameraPrefs.getFacing();
        int capMode = CameraPrefs.getCaptureMode();
        return facing == 0 && capMode == 1;
    }

    /**
     * Merges all segments on a background thread and calls callback on that same thread, so
     * callers must switch to the UI thread themselves. The callback gets null when there are no
     * segments or the merge reports failure; otherwise it gets the output location and the first
     * segment's size.
     */
    @SuppressLint("NewApi")
    private void exportMergedVideo(Consumer<Pair<String, Size>> callback) {
        ThreadUtils.runBackground(() -> {
            if (segments.isEmpty()) {
                callback.accept(null);
                return;
            }
            String savedFile;
            if (CameraPrefs.isSaveToAlbum()) {
                // Album saves use a MediaStore uri when the locale helper asks for it or on
                // Android 11 and later, created with the total duration divided by 1000. Otherwise
                // a legacy path is used, and non-album saves go to a private path.
                if (LocaleHelper.useMediaStore() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    savedFile = MediaStorage.createVideoUri(activity, getTotalDuration() / 1000).toString();
                } else {
                    savedFile = MediaStorage.newLegacyVideoPath();
                }
            } else {
                savedFile = MediaStorage.newPrivateVideoPath();
            }
            List<String> paths = new ArrayList<>(segments.size());
            Size videoSize = null;
            for (VideoSegment segment : segments) {
                paths.add(segment.path);
                // Only the first segment's size is taken. Later segments were started with the
                // size the engine returned for earlier ones.
                if (videoSize == null) {
                    videoSize = new Size(segment.width, segment.height);
                }
            }
            if (VideoMerger.merge(App.appContext, savedFile, paths)) {
                callback.accept(new Pair<>(savedFile, videoSize));
            } else {
                callback.accept(null);
            }
        });
    }

    /**
     * Recomputes state from the list alone, which drops any recording state. Once the list is
     * empty, it clears the carried size and index so the next take starts without them.
     */
    private void refreshSegmentState() {
        state = segments.isEmpty() ? 0 : 4;
        refreshUi();
        if (segments.isEmpty()) {
            setSegmentSize(null);
            setSegmentIndex(-1);
        }
    }

    /**
     * Drops the segment whose start failed, so it adds no duration or shutter mark, then returns
     * to state 0 or 4.
     */
    private void onRecordingFailed() {
        segments.remove(currentSegment);
        currentSegment = null;
        resetToIdle();
    }

    /**
     * Releases the touch intercept held while starting or stopping, picks 0 or 4 from whether
     * segments remain, removes the flash overlay and unlocks the menus. currentSegment is left
     * unchanged.
     */
    private void resetToIdle() {
        activity.rootView.setIntercept(false);
        state = segments.isEmpty() ? 0 : 4;
        refreshUi();

        removeFlashView();
        setCameraRecording(false);
    }

    /**
     * Reached only from the engine's successful start callback. State 3 is the only state in which
     * startShoot stops recording.
     */
    private void setPausedState() {
        activity.rootView.setIntercept(false);
        state = 3;
        refreshUi();
    }

    /**
     * Sets state 2 and locks the menus before any countdown runs, so the recording layout appears
     * at once.
     */
    private void setRecordingState() {
        state = 2;
        refreshUi();
        setCameraRecording(true);
        activity.onRecordStart();
    }

    /**
     * Runs on the UI thread after the merge. A null pair means the merge failed; the segments are
     * then kept, so saving can be retried.
     */
    private void onVideoSaved(Pair<String, Size> pair) {
        if (pair == null) {
            ToastUtils.show("fail");
            activity.rootView.setIntercept(false);
            return;
        }
        String path = pair.first;
        Size size = pair.second;
        // Read before discardSegments below clears the list, after which the total would be 0.
        long duration = getTotalDuration();
        if (CameraPrefs.isSaveToAlbum()) {
            // For album saves, analytics, the twinkle effect, the thumbnail load and the intercept
            // release all wait for the first-shot check. That check can finish after
            // discardSegments and the calls below have already run.
            runAfterFirstShotCheck(path, o -> {
                EditAnalytics.videoSaveAlbum();
                if (activity != null && activity.featureIntent != null) {
                    if (activity.featureIntent.type == 8) {
                        if (!TextUtils.isEmpty(activity.featureIntent.name)) {
                            EditAnalytics.featureVideoSave(activity.featureIntent.name);
                            EditAnalytics.featureSave(activity.featureIntent.name);
                        }
                    } else if (activity.featureIntent.type == 10) {
                        EditAnalytics.intentVideoSave();
                    }
                }
                if (AppState.trackSavePrimary) {
                    EditAnalytics.videoSavePrimary();
                }
                if (AppState.trackSaveSecondary) {
                    EditAnalytics.videoSaveSecondary();
                }
                if (ActionGuard.hasFullAccess()) {
                    EditAnalytics.videoSaveFullAccess();
                } else if (ActionGuard.hasAdjustAccess()) {
                    EditAnalytics.videoSaveAdjustAccess();
                    EditAnalytics.videoSaveAdjust();
                }
                if (AppState.trackSaveExtra) {
                    EditAnalytics.videoSaveExtra();
                }
                if (AppState.trackSaveBonus) {
                    EditAnalytics.videoSaveBonus();
                }
                showTwinkleEffect();
                shotModule.loadAlbumThumb(path, true);
                activity.rootView.setIntercept(false);
            });
        } else {
            // Private saves are wrapped as a private video with delete disabled and handed to the
            // shot module for navigation.
            SavedMedia media = new SavedMedia();
            media.addMedia(path);
            media.width = size.getWidth();
            media.height = size.getHeight();
            media.duration = duration;
            media.isVideo = true;
            media.isPrivateMedia = true;
            media.enableDeleteMedia = false;
            shotModule.prepareSaveNavigation(media);
            activity.rootView.setIntercept(false);
        }
        // Deletes the segment files in the background and resets state to 0. The merged output is
        // a separate file and is kept.
        discardSegments();
        activity.onMediaSaved(1);
        MediaStorage.notifySaved(App.appContext, path);
        reportSaveDuration(duration);
    }

    private void onRecordBegin() {
    }

    private void reportSaveDuration(long duration) {
        // Strict comparisons pick the event. For example, 45,000,000 sends the 60s event, while
        // exactly 30,000,000 sends the 30s event.
        if (duration > 60_000_000) {
            EventReporter.send("cam_video_save_5min", "4.5.0");
        } else if (duration > 30_000_000) {
            EventReporter.send("cam_video_save_60s", "4.5.0");
        } else {
            EventReporter.send("cam_video_save_30s", "4.5.0");
        }
    }

    private void setSegmentIndex(int index) {
        segmentIndex = index;
    }

    private void setSegmentSize(Size size) {
        segmentSize = size;
    }

    /**
     * Copies the engine-reported size into the segment so that export can read its width and
     * height later.
     */
    private void updateCurrentSegmentSize(SegmentInfo info) {
        if (currentSegment == null) return;
        Size size = info.getSize();
        currentSegment.width = size.getWidth();
        currentSegment.height = size.getHeight();
    }

    private void showTwinkleEffect() {
        TwinkleView twinkleView = new TwinkleView(activity);
        twinkleView.play(activity.rootView, activity.cameraSv);
    }

    /**
     * Layout for state 0 and any unmapped state: camera menus are shown and the video delete, save
     * and duration views are hidden. The album entry is chosen by whether a latest media thumbnail
     * exists.
     */
    private void showCameraMenus() {
        findView(R.id.ivFlash).setVisibility(View.VISIBLE);
        findView(R.id.ivFlash).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.iv_menu_more).setVisibility(View.VISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.VISIBLE);
        ImageView directionView = (ImageView) findView(R.id.iv_menu_direction);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) directionView.getLayoutParams();
        // -1 is ConstraintLayout's UNSET. This chains the direction button between the ratio and
        // more buttons, undoing the parent-end pin from showRecordingMenus.
        lp.endToEnd = -1;
        lp.endToStart = R.id.iv_menu_more;
        lp.startToEnd = R.id.iv_menu_ratio;
        lp.setMarginEnd(0);
        directionView.setLayoutParams(lp);
        directionView.setVisibility(View.VISIBLE);
        if (CameraShotModule.hasLatestMedia) {
            findView(R.id.view_album_menu).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.tv_album_menu).setVisibility(View.VISIBLE);
        }
        findView(R.id.tv_beauty_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_filter_menu).setVisibility(View.VISIBLE);
        TextView adjustView = (TextView) findView(R.id.tv_adjust_menu);
        if (ActionGuard.hasAdjustAccess()) {
            adjustView.setVisibility(View.VISIBLE);
        } else {
            adjustView.setVisibility(View.GONE);
        }
        findView(R.id.tv_video_delete_menu).setVisibility(View.GONE);
        findView(R.id.tv_video_save_menu).setVisibility(View.GONE);

        findView(R.id.tv_video_duration).setVisibility(View.GONE);
        findView(R.id.view_camera_mode).setVisibility(View.VISIBLE);
        findView(R.id.tv_shoot_shutter).setVisibility(View.GONE);
        findView(R.id.tv_focal_length).setVisibility(View.VISIBLE);
        activity.updateMenus();
    }

    /**
     * Layout for state 4: delete, save and duration appear, and capture menus are hidden. The
     * adjust entry depends on adjust access.
     */
    private void showReviewMenus() {
        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.VISIBLE);
        findView(R.id.ivFlash).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.iv_menu_more).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.INVISIBLE);
        findView(R.id.view_album_menu).setVisibility(View.GONE);
        findView(R.id.tv_album_menu).setVisibility(View.GONE);
        findView(R.id.tv_beauty_menu).setVisibility(View.GONE);
        findView(R.id.tv_filter_menu).setVisibility(View.VISIBLE);
        TextView adjustView = (TextView) findView(R.id.tv_adjust_menu);
        if (ActionGuard.hasAdjustAccess()) {
            adjustView.setVisibility(View.VISIBLE);
        } else {
            adjustView.setVisibility(View.GONE);
        }
        findView(R.id.tv_video_delete_menu).setVisibility(View.VISIBLE);
        findView(R.id.tv_video_save_menu).setVisibility(View.VISIBLE);

        findView(R.id.tv_video_duration).setVisibility(View.VISIBLE);
        findView(R.id.view_camera_mode).setVisibility(View.INVISIBLE);
        findView(R.id.tv_shoot_shutter).setVisibility(View.GONE);
        findView(R.id.tv_focal_length).setVisibility(View.VISIBLE);
        activity.updateMenus();
    }

    /**
     * Layout for states 2 and 3. INVISIBLE keeps a view's layout space while GONE removes it. The
     * photo shutter is shown so stills can be taken while recording.
     */
    private void showRecordingMenus() {

        findView(com.weltetec.moledetect.R.id.iv_back).setVisibility(View.INVISIBLE);
        findView(R.id.ivFlash).setVisibility(View.INVISIBLE);
        findView(R.id.iv_vip).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_burst).setVisibility(View.GONE);
        findView(R.id.iv_menu_more).setVisibility(View.INVISIBLE);
        findView(R.id.iv_menu_ratio).setVisibility(View.INVISIBLE);

        ImageView directionView = (ImageView) findView(R.id.iv_menu_direction);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) directionView.getLayoutParams();
        // 0 is ConstraintLayout's PARENT_ID. This pins the direction button to the parent end with
        // a 10dp margin and clears the chain set by showCameraMenus.
        lp.endToEnd = 0;
        lp.endToStart = -1;
        lp.startToEnd = -1;
        lp.setMarginEnd(ScreenUtils.dpToPx(10.0f));
        directionView.setLayoutParams(lp);
        directionView.setVisibility(View.VISIBLE);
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
     * Uses a persisted flag. The first call ever sets the flag and runs the shot module's capture
     * with preview, calling back when it completes. Later calls mark the engine as shooting for
     * 600 ms, then call back unless the module was destroyed.
     */
    private void runAfterFirstShotCheck(String firstShotCheck, Consumer<Object> callback) {
        boolean isFirstShot = ActionGuard.getBoolean("isFirstShot", false);
        if (!isFirstShot) {
            ActionGuard.putBoolean("isFirstShot", true);
            shotModule.captureWithPreview(o -> {
                callback.accept(null);
            });
        } else {
            CameraEngine.setShooting(true);
            ThreadUtils.runUiDelayed(() -> {
                if (isDestroyed()) return;
                callback.accept(null);
                CameraEngine.setShooting(false);
            }, 600);
        }
    }

    /**
     * The new segment is appended before the engine starts so that duration updates land in it.
     * The intercept stays set until the start callback moves to state 3 or the failure path
     * resets.
     */
    private void startSegmentRecording(boolean withAudio) {
        activity.rootView.setIntercept(true);
        currentSegment = createSegment();
        segments.add(currentSegment);
        clearDeleteSelection();
        CameraEngine.setDurationListener(durationListener);
        // For the first segment these are null and -1. After that they carry the values from the
        // previous start callback.
        CameraEngine.startRecording(currentSegment.path, segmentSize, segmentIndex,
                withAudio, pair -> {
                    if (isDestroyed()) return;
                    activity.runOnUiThread(() -> {
                        // pair.first is the success flag and pair.second is the engine's segment
                        // info.
                        if (pair.first) {
                            SegmentInfo info = pair.second;
                            updateCurrentSegmentSize(info);
                            setSegmentSize(info.size);
                            setSegmentIndex(info.index);
                            setPausedState();
                        } else {
                            onRecordingFailed();
                        }
                    });
                });
    }

    /**
     * Clears the delete button's selection and the shutter's mark on the last segment, undoing the
     * first tap of the two-tap delete.
     */
    private void clearDeleteSelection() {
        deleteVideoTv.setSelected(false);
        activity.shutterView.clearDeleteMark();
    }

    /**
     * This only warns; recording still goes ahead, just without audio.
     */
    private boolean lacksMicPermission() {
        if (!PermissionUtils.hasSelfPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            ToastUtils.showLong(getString(R.string.cam_microphone_permit));
            return true;
        }
        return false;
    }

    /**
     * Blocks touches until the engine confirms the stop, then resets on the UI thread. The last
     * segment keeps the duration from the final listener update.
     */
    private void requestStopRecording() {
        activity.rootView.setIntercept(true);
        CameraEngine.stopRecording(o -> {
            if (isDestroyed()) return;
            activity.runOnUiThread(this::resetToIdle);
        });
    }

    /**
     * Replaces any existing overlay, then attaches the new one at the shutter view's child index
     * in the root view.
     */
    private void showFlashView() {
        if (!isCameraModeReady()) {
            return;
        }
        removeFlashView();

        flashView = new CameraFlashView(activity);
        flashView.setAlpha(0.7f);
        int index = activity.rootView.indexOfChild(activity.shutterView);
        flashView.attach(activity.rootView, index);
    }

    private void clearDeleteIfSelected() {
        if (deleteVideoTv.isSelected()) {
            clearDeleteSelection();
        }
    }

    private void updateDurationDisplay() {
        // Capped at 300,000,000 so progress never exceeds 1. For example, a total of 150,000,000
        // gives 0.5. The text is formatted from the total divided by 1000.
        long totalDuration = Math.min(300000000L, getTotalDuration());
        float progress = totalDuration / 3E08F;
        activity.shutterView.setProgress(progress);
        String timeText = TimeFormatUtil.format(totalDuration / 1000);
        videoDurationTv.setText(timeText);
    }

    /**
     * Builds a cumulative end position for each segment. For example, durations of 60,000,000 and
     * 90,000,000 give marks at 0.2 and 0.5.
     */
    private void updateShutterProgress() {
        List<Float> progressList = new ArrayList<>();
        long segmentDuration = 0;
        for (int i = 0; i < segments.size(); i++) {
            segmentDuration += segments.get(i).duration;
            progressList.add(segmentDuration / 3E08F);
        }
        activity.shutterView.setSegmentMarks(progressList);
    }

    private void discardSegments() {
        if (segments.isEmpty()) {
            return;
        }
        // The list is copied before clearing so the background deletion works on a snapshot while
        // the UI already shows the empty state.
        List<VideoSegment> removedSegments = new ArrayList<>(segments);
        segments.clear();
        refreshSegmentState();
        ThreadUtils.runBackground(() -> {
            for (VideoSegment s : removedSegments) {
                FileUtil.deleteFile(s.path);
            }
        });
    }

    /**
     * Picks the layout from state, then updates the shutter mode, segment marks and duration text,
     * all of which read the segments list.
     */
    private void refreshUi() {
        if (state == 2 || state == 3) {
            showRecordingMenus();
        } else if (state == 4) {
            showReviewMenus();
        } else {
            showCameraMenus();
        }
        updateShutterMode();
        updateShutterProgress();
        updateDurationDisplay();
    }

    private VideoSegment createSegment() {
        VideoSegment segment = new VideoSegment();
        segment.path = MediaStorage.newPrivateVideoPath();
        return segment;
    }

    /**
     * Mode 2 in states 2 and 3; otherwise mode 1 with no segments and mode 3 with some.
     */
    private void updateShutterMode() {
        if (state == 2 || state == 3) {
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
     * Removes only the newest segment. The list and UI are updated before the file is deleted in
     * the background.
     */
    private void deleteLastSegment() {
        if (segments.isEmpty()) return;
        int index = segments.size() - 1;
        VideoSegment segment = segments.remove(index);
        refreshSegmentState();
        if (segment == null) return;
        ThreadUtils.runBackground(() -> {
            FileUtil.deleteFile(segment.path);
        });
    }

    /**
     * Locks menus 1, 4 and 6 while recording. unlockAll releases every lock, not just these.
     */
    private void setCameraRecording(boolean enable) {
        if (enable) {
            activity.getMenuLock().lock(1, 4, 6);
        } else {
            activity.getMenuLock().unlockAll();
        }
    }

    private long getTotalDuration() {
        long duration = 0;
        for (VideoSegment segment : segments) {
            duration += segment.duration;
        }
        return duration;
    }

    /**
     * True from the moment a shot is requested, including any countdown before the engine starts.
     */
    public boolean isRecordingOrPaused() {
        return state == 2 || state == 3;
    }

    /**
     * The shutter's single entry point: it ignores taps while a start is pending, stops if
     * recording has passed the minimum, and otherwise starts a new segment.
     */
    void startShoot() {
        EventReporter.send("cam_video_shoot", "4.5.0");
        if (state == 4) {
            EventReporter.send("cam_video_restart", "4.5.0");
        }

        // State 2 covers the countdown and the wait for the engine, so repeated taps cannot start
        // a second segment.
        if (state == 2) {
            return;
        }

        if (state == 3) {
            // A stop before the total reaches MIN_VIDEO_DURATION is ignored, so recording simply
            // continues.
            if (getTotalDuration() < MIN_VIDEO_DURATION) {
                return;
            }
            requestStopRecording();
        } else {
            // From state 0 or 4, a total already at the maximum refuses a new segment and shows a
            // toast.
            long duration = getTotalDuration();
            if (duration >= MAX_VIDEO_DURATION) {
                ToastUtils.show(getString(R.string.cam_video_max));
                return;
            }

            // Only the first segment of a take goes through the countdown; resuming from state 4
            // starts at once.
            boolean freshClear = state == 0;

            setRecordingState();

            // Held during the countdown, released just before startSegmentRecording, which sets it
            // again.
            activity.rootView.setIntercept(true);
            // Microphone permission is checked once here, before any countdown.
            boolean withAudio = !lacksMicPermission();

            Runnable startRecordingAction = () -> {
                activity.rootView.setIntercept(false);
                showFlashView();
                startSegmentRecording(withAudio);
            };

            if (freshClear) {
                shotModule.startCountdown(o -> {
                    startRecordingAction.run();
                });
            } else {
                startRecordingAction.run();
            }

            onRecordBegin();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @OnClick(R.id.tv_video_delete_menu)
    void onClickDeleteVideoBtn() {
        if (ClickThrottle.isFastClick(300)) return;

        // Two-tap delete: the first tap marks the last segment and selects the button, and the
        // second tap deletes it. The event is sent for either tap.
        if (deleteVideoTv.isSelected()) {
            clearDeleteSelection();
            deleteLastSegment();
        } else {
            activity.shutterView.markLastForDelete();
            deleteVideoTv.setSelected(true);
        }

        EventReporter.send("cam_video_reset", "4.5.0");
    }

    /**
     * Takes a still photo in video mode. Nothing happens if the result is missing, invalid or
     * saves to an empty path. Only the effect and thumbnail updates are posted to the UI thread.
     */
    @OnClick(R.id.tv_shoot_shutter)
    void onClickShootBtn() {
        if (ClickThrottle.isFastClick(300)) return;

        EditAnalytics.videoModeShot();
        CameraEngine.capturePhoto(result -> {
            if (result == null || isDestroyed()) return;
            Bitmap originBmp = result.bitmap;
            String savedFile = null;
            if (result.isValid()) {
                savedFile = shotModule.savePhoto(originBmp);
            }
            if (TextUtils.isEmpty(savedFile)) {
                return;
            }
            String finalSavedFile = savedFile;
            activity.runOnUiThread(() -> {
                showTwinkleEffect();
                shotModule.loadAlbumThumb(finalSavedFile, false);
            });
        });
    }

    @OnClick(R.id.tv_video_save_menu)
    void onClickSaveVideoBtn() {
        if (ClickThrottle.isFastClick(500)) return;
        loadingDialog = new LoadingDialog3(activity, activity.getString(R.string.Loading));
        loadingDialog.showDialog();

        // Touches stay blocked from here until onVideoSaved releases them, and any pending delete
        // mark is cleared first.
        activity.rootView.setIntercept(true);
        clearDeleteIfSelected();
        exportMergedVideo(pair -> {
            // The 300 ms delayed post moves the background callback onto the UI thread before the
            // dialog is dismissed.
            ThreadUtils.runUiDelayed(() -> {
                if (isDestroyed()) return;
                loadingDialog.dismissDialog();
                onVideoSaved(pair);
            }, 300);
        });
    }

    void refresh() {
        refreshUi();
    }

    /**
     * In state 4 only the countdown is cancelled. State 2 resets without asking the engine to
     * stop, and state 3 asks the engine to stop.
     */
    void handleCancel() {
        if (state == 0) {
            return;
        }
        shotModule.cancelCountdown();
        if (state == 2) {
            resetToIdle();
        } else if (state == 3) {
            requestStopRecording();
        }
    }

    /**
     * Returns false only in state 0, so the caller handles back normally. In state 4 the user must
     * confirm exiting; in states 2 and 3 back is consumed without a dialog.
     */
    boolean handleBackPressed() {
        if (state == 0) {
            return false;
        }
        if (state == 4) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setSize(ScreenUtils.dpToPx(260.0f), ScreenUtils.dpToPx(190.0f));
            dialog.setTitle(getString(R.string.Quit));
            dialog.setContent(getString(R.string.edit_back_tip));
            dialog.setConfirmText(getString(R.string.back_yes));
            dialog.setCancelText(getString(R.string.back_no));
            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    activity.exitCamera();
                    EventReporter.send("cam_video_back_yes", "4.6.0");
                }

                @Override
                public void onCancel() {
                    EventReporter.send("cam_video_back_close", "4.6.0");
                }
            });
            dialog.setCancelableOutside(false);
            dialog.showDialog();
        }
        EventReporter.send("cam_video_back_pop", "4.6.0");
        return true;
    }

    /**
     * Returns true only in state 0, letting the caller switch at once. Otherwise it returns false,
     * and the switch happens only on confirm, which discards every segment first. A negative mode
     * discards without switching.
     */
    boolean switchCameraMode(int mode) {
        if (state == 0) {
            return true;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setSize(ScreenUtils.dpToPx(290.0f), ScreenUtils.dpToPx(179.0f));
        dialog.setTitle(getString(R.string.cam_video_switch_pop_title));
        dialog.setContent(getString(R.string.cam_video_switch_pop_text));
        dialog.setConfirmText(getString(R.string.back_yes));
        dialog.setCancelText(getString(R.string.back_no));
        dialog.setEmphasizeConfirm(true);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                discardSegments();
                if (mode >= 0) {
                    activity.cameraModeView.setMode(mode);
                }
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.setCancelableOutside(false);
        dialog.showDialog();
        return false;
    }

}
