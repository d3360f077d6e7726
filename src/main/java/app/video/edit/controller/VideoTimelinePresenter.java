/*
 * Keeps the editor's thumbnail timeline, playhead and time label in step with playback and seeks,
 * and stores the edit segments marked on the timeline. initViews binds the views once an engine is
 * attached and shows a loading dialog that closeEditor or onDestroy dismisses. The thumbnail
 * callback turns the user's drags into seeks on the activity. Time updates arrive through
 * onPlayToggle, onSeekRange and onSeekFrame and are posted to the main thread, which moves the bar
 * and rewrites the label. Segments live in the mantles map keyed by id, and the many segment
 * methods near the end forward to a few underlying ones.
 */
package app.video.edit.controller;

import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MantleInfoBean;
import com.weltetec.xt.view.seekbar.IVideoSeekBar;
import com.weltetec.xt.view.seekbar.VideoThumbnailBar;

import app.util.DurationFormat;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.dialog.OverlayDialog;
import app.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoTimelinePresenter extends BasePresenter {

    public LoadingDialog loadingDialog;
    /**
     * Flips between 0 and 1 on each onPlayToggle call. Only calls that leave it at 1 move the bar,
     * so every second call is skipped.
     */
    public int frameToggle = 0;
    /**
     * Time in ms of the last accepted updateTick.
     */
    public long lastTickMs = 0;
    /**
     * Defaults to one frame at 24 fps, about 41,666 µs, until initViews reads the engine's
     * interval. Drag moves shorter than this are ignored.
     */
    public long frameIntervalUs = 1000000L / 24;
    public ImageView playPole;
    public VideoThumbnailBar thumbnailBar;
    public TextView timeText;
    /** The edit segments marked on the timeline, by segment id, in the order they were added. */
    public final Map<Integer, MantleInfoBean> mantles = new LinkedHashMap<>();

    public VideoTimelinePresenter(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onDestroy() {
        // A dialog that is no longer showing keeps its reference here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Nulling the bar lets a later initViews bind the views again.
        if (thumbnailBar != null) {
            thumbnailBar.release();
            thumbnailBar = null;
        }
    }

    /**
     * Only records the time. Calls within 10 ms of the last recorded one, or after the activity is
     * gone, change nothing.
     */
    public void updateTick() {
        long nowMs = System.currentTimeMillis();
        if (isActivityGone()) {
            return;
        }
        if (Math.abs(lastTickMs - nowMs) < 10) {
            return;
        }
        lastTickMs = nowMs;
    }

    /**
     * Creates the segment's stored bean if it is missing. The mark flag is always set true; the
     * drawMark argument sets only the drawMantle flag.
     */
    public void drawMantle(int mantleId, boolean drawMark) {
        List<MantleInfoBean> list = new ArrayList<>(1);
        MantleInfoBean mantle = obtainMantle(mantleId);
        mantle.setId(mantleId);
        mantle.setDrawMark(true);
        mantle.setDrawMantle(drawMark);
        list.add(mantle);
    }

    /** The stored mark of a segment, or a new one that is stored. */
    public final MantleInfoBean obtainMantle(int id) {
        MantleInfoBean bean = mantles.get(id);
        if (bean == null) {
            bean = new MantleInfoBean();
            bean.setId(id);
            mantles.put(id, bean);
        }
        return bean;
    }

    /**
     * Removing an unknown id changes nothing.
     */
    public void removeMantle(int id) {
        mantles.remove(id);
    }

    /**
     * Needs service to be set, because it reads duration, size and frame interval from it. Once
     * the bar is bound, repeat calls return at once.
     */
    public void initViews() {
        if (thumbnailBar != null) {
            return;
        }
        frameIntervalUs = service.getFrameIntervalUs();
        thumbnailBar = findView(R.id.thumbnail_bar_video);
        playPole = findView(R.id.iv_play_pole);
        timeText = findView(com.weltetec.moledetect.R.id.tv_time);

        thumbnailBar.setIvPlayPole(playPole);
        thumbnailBar.setFrameRate(service.getDecoderRotation());
        thumbnailBar.setDuration(service.getDurationUs());
        // Aspect is height over width. For example, a video 1920 wide and 1080 high gives 1080 /
        // 1920 = 0.5625.
        thumbnailBar.setAspect((float) service.getVideoHeight() / service.getVideoWidth());
        thumbnailBar.setCallback(thumbnailCallback);

        // Edit media given as a URI string is loaded through buildEditUri; any other string is
        // used as a file path.
        if (UriUtils.isUriString(activity.editMedia.editUri)) {
            thumbnailBar.setDataUri(activity.editMedia.buildEditUri());
        } else {
            thumbnailBar.setDataPath(activity.editMedia.editUri);
        }
        updateTimeText(0, service.getDurationUs());

        // The loading dialog stays up until closeEditor or a cancel, and after 5 s it offers a
        // cancel button.
        showLoading();
    }

    public long getCurrentTimeUs() {
        // Returns 0 before initViews or after onDestroy.
        return thumbnailBar != null ? thumbnailBar.getCurrentTimeUs() : 0L;
    }

    public void onPlayToggle(long targetPts, long durationUs, long currentPts, long totalDuration) {
        // Example: starting from 0, the first call makes it 1 and seeks; the second makes it 0 and
        // skips.
        frameToggle = (++frameToggle) % 2;
        if (frameToggle != 0 && !isActivityGone()) {
            ThreadUtils.runOnMainThread(() -> seekAndUpdate(targetPts, durationUs));
        }
    }

    private void seekAndUpdate(long targetPts, long durationUs) {
        if (thumbnailBar != null) {
            thumbnailBar.seekToTime(targetPts);
        }
        // The label updates even when the bar is gone.
        updateTimeText(targetPts, durationUs);
    }

    public void onSeekRange(long targetPts, long currentPts, long durationUs, long totalDuration, long timelineDuration, boolean seekLow) {
        if (isActivityGone()) {
            return;
        }
        // Only the label moves, to currentPts; the bar stays where it is.
        ThreadUtils.runOnMainThread(() -> updateTimeOnly(currentPts, durationUs));
    }

    private void updateTimeOnly(long currentPts, long durationUs) {
        updateTimeText(currentPts, durationUs);
    }

    public void onSeekFrame(long targetPts) {
        ThreadUtils.runOnMainThread(() -> seekTimeOnly(targetPts));
    }

    private void seekTimeOnly(long targetPts) {
        // The activity check runs when the posted work executes on the main thread. The label uses
        // the engine's full duration.
        if (isActivityGone()) {
            return;
        }
        if (thumbnailBar != null) {
            thumbnailBar.seekToTime(targetPts);
        }
        updateTimeText(targetPts, service.getDurationUs());
    }

    public final void updateTimeText(long currentPts, long durationUs) {
        // Times arrive in µs and are formatted in ms. For example, 1,500,000 µs / 1000 gives 1500
        // ms for the current part.
        String timeLabel = DurationFormat.formatDuration(currentPts / 1000L) + "/" + DurationFormat.formatDuration(durationUs / 1000L);
        if (timeText != null) {
            timeText.setText(timeLabel);
        }
    }

    /**
     * Turns drags on the bar into seeks on the activity, remembering the last position sought.
     */
    public final VideoThumbnailBar.VideoThumbnailCallback thumbnailCallback = new VideoThumbnailBar.VideoThumbnailCallback() {
        public long lastPosition;

        @Override
        public void onStart() {
            activity.pausePlayback();
        }

        @Override
        public void onSeek(long position) {
        }

        @Override
        public void onProgress(long position) {
            // Drag moves of less than one frame interval are dropped. At 41,666 µs, a move from
            // 1,000,000 to 1,030,000 is skipped.
            if (Math.abs(position - lastPosition) < frameIntervalUs) {
                return;
            }
            activity.seekTo(position, isBackward(position), false);
            activity.notifyPlayTime(position);
            lastPosition = position;
        }

        @Override
        public void onStop(long position, boolean needRefresh) {
            // On release, the seek goes through whatever the distance, with the final argument
            // true.
            activity.seekTo(position, isBackward(position), true);
            lastPosition = position;
        }

        @Override
        public void onDetectStateChanged(boolean active) {
            // active is passed to closeEditor as keepActivity, so a false state finishes the
            // activity.
            if (isActivityGone()) {
                return;
            }
            ThreadUtils.runOnMainThread(() -> applyDetectState(active));
        }

        private void applyDetectState(boolean active) {
            closeEditor(active);
        }

        public final boolean isBackward(long position) {
            // A seek counts as backward when the new position is earlier than the last one sought.
            return lastPosition > position;
        }
    };

    /**
     * Dismisses and drops any loading dialog after removing its cancel listener. When keepActivity is false,
     * the activity is finished as well.
     */
    public void closeEditor(boolean keepActivity) {
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(null);
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (!keepActivity) {
            activity.finish();
        }
    }

    public void drawMantleId(int mantleId) {
        ArrayList<Integer> ids = new ArrayList<>(1);
        ids.add(mantleId);
        drawMantleList(ids);
    }

    public final void drawMantleList(List<Integer> list) {
    }

    /**
     * A null list is ignored. drawMantle is set only when drawMark is true and the id equals mask
     * (unboxed int comparison).
     */
    public void drawMantles(List<Integer> list, boolean drawMark, int mask) {
        if (list == null) {
            return;
        }
        List<MantleInfoBean> mantles = new ArrayList<>(list.size());
        for (Integer id : list) {
            MantleInfoBean mantle = obtainMantle(id);
            mantle.setId(id);
            mantle.setDrawMark(drawMark);
            mantle.setDrawMantle(drawMark && mask == id);
            mantles.add(mantle);
        }
    }

    public void setProgressType(IVideoSeekBar.ProgressType type) {
        setProgressTypeDetect(type, false);
    }

    /**
     * A null type hides the detect progress view; any other type shows it with the given detecting
     * state. Before initViews, nothing happens.
     */
    public void setProgressTypeDetect(IVideoSeekBar.ProgressType type, boolean detecting) {
        if (thumbnailBar == null) {
            return;
        }
        if (type == null) {
            thumbnailBar.setDetectProgressViewVisibility(false);
        } else {
            thumbnailBar.setDetectProgressViewVisibility(true);
            thumbnailBar.setProgressState(type, detecting);
        }
    }

    /**
     * Updates only the start and end of the stored segment, creating it if needed. Duration and
     * flags keep their values.
     */
    public void addMantleRange(int index, long startTime, long endTime) {
        MantleInfoBean bean = obtainMantle(index);
        bean.setId(index);
        bean.setStartTime(startTime);
        bean.setEndTime(endTime);
        List<MantleInfoBean> list = new ArrayList<>(1);
        list.add(bean);
    }

    /**
     * The single white flag sets both the mark flag and the drawMantle flag.
     */
    public void saveMantle(int index, long start, long end, long duration, boolean white) {
        buildMantle(index, start, end, duration, white, white);
    }

    /**
     * Overwrites every field of the stored bean, so calling it again with the same id replaces
     * that segment's data.
     */
    public void buildMantle(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        MantleInfoBean bean = obtainMantle(id);
        bean.setId(id);
        bean.setStartTime(start);
        bean.setEndTime(end);
        bean.setDuration(duration);
        bean.setDrawMark(drawMark);
        bean.setDrawMantle(drawMantle);
    }

    // ---- the same work under the names the editor and the panels call ----

    public void initTimeline() {
        initViews();
    }

    /** Playback moved to currentUs. */
    public void onPlayTimeUpdate(long currentUs) {
        onSeekFrame(currentUs);
    }

    /** A frame was queued during playback. */
    public void onSeekProgress(long timeUs, long durationUs, long startUs, long endUs) {
        onPlayToggle(timeUs, durationUs, startUs, endUs);
    }

    /** A seek landed at currentUs. */
    public void onProgress(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        onSeekRange(targetUs, currentUs, durationUs, startUs, endUs, backward);
    }

    /** Detection moved on: the detect progress is drawn again. */
    public void refreshDetectProgress() {
        if (thumbnailBar != null) {
            thumbnailBar.invalidateDetect();
        }
    }

    /**
     * This getter and the three below all return the bar's current time, or 0 when no bar is
     * bound.
     */
    public long getCurrentTime() {
        return getCurrentTimeUs();
    }

    public long getPlayheadTime() {
        return getCurrentTimeUs();
    }

    public long getPlaybackPosition() {
        return getCurrentTimeUs();
    }

    public long getLastSegmentEnd() {
        return getCurrentTimeUs();
    }

    /**
     * Five-argument forms pass selected as both flags. Six-argument forms set the mark and
     * drawMantle flags separately.
     */
    public void addSegment(int id, long start, long end, long duration, boolean selected) {
        saveMantle(id, start, end, duration, selected);
    }

    public void addSegment(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        buildMantle(id, start, end, duration, drawMark, drawMantle);
    }

    public void addAndSelectSegment(int id, long start, long end, long duration, boolean selected) {
        saveMantle(id, start, end, duration, selected);
    }

    public void addSegmentBar(int id, long start, long end, long duration, boolean selected) {
        saveMantle(id, start, end, duration, selected);
    }

    public void insertSegment(int id, long start, long end, long duration, boolean selected) {
        saveMantle(id, start, end, duration, selected);
    }

    public void insertSegment(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        buildMantle(id, start, end, duration, drawMark, drawMantle);
    }

    public void restoreSegment(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        buildMantle(id, start, end, duration, drawMark, drawMantle);
    }

    public void addSegmentMark(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        buildMantle(id, start, end, duration, drawMark, drawMantle);
    }

    public void addSegmentTrack(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        buildMantle(id, start, end, duration, drawMark, drawMantle);
    }

    public void createSegment(int id, long start, long end, long duration, boolean selected) {
        saveMantle(id, start, end, duration, selected);
    }

    public void createSegment(int id, long start, long end, long duration, boolean drawMark, boolean drawMantle) {
        buildMantle(id, start, end, duration, drawMark, drawMantle);
    }

    /**
     * The delete, remove and removeMark names all drop the id from mantles.
     */
    public void deleteSegment(int id) {
        removeMantle(id);
    }

    public void removeSegment(int id) {
        removeMantle(id);
    }

    public void removeSegmentMark(int id) {
        removeMantle(id);
    }

    /**
     * These update names change only the segment's time range.
     */
    public void updateSegment(int id, long start, long end) {
        addMantleRange(id, start, end);
    }

    public void updateSegmentRange(int id, long start, long end) {
        addMantleRange(id, start, end);
    }

    public void updateSegmentTime(int id, long start, long end) {
        addMantleRange(id, start, end);
    }

    /**
     * The mark stays drawn; the boolean sets only the drawMantle flag.
     */
    public void setSegmentSelected(int id, boolean selected) {
        drawMantle(id, selected);
    }

    public void selectSegment(int id, boolean selected) {
        drawMantle(id, selected);
    }

    public void setSegmentActive(int id, boolean active) {
        drawMantle(id, active);
    }

    /**
     * drawMantle ends up true only for the id equal to mask, and only when the boolean is true.
     */
    public void setSegmentsSelected(List<Integer> ids, boolean selected, int mask) {
        drawMantles(ids, selected, mask);
    }

    public void setSegmentsVisible(List<Integer> ids, boolean visible, int mask) {
        drawMantles(ids, visible, mask);
    }

    public void setSegmentsEnabled(List<Integer> ids, boolean enabled, int mask) {
        drawMantles(ids, enabled, mask);
    }

    public void setSegmentsShown(List<Integer> ids, boolean shown, int mask) {
        drawMantles(ids, shown, mask);
    }

    /**
     * Only refreshes the tick time; the mantles map is left as it is.
     */
    public void resetMantles() {
        updateTick();
    }

    public final void showLoading() {
        // Each call makes a new dialog and overwrites the field, so an earlier dialog still
        // showing can no longer be reached from here.
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setOnCancelListener(dialog -> onLoadingCancel(dialog));
        loadingDialog.show();
        scheduleHide();
    }

    public final void scheduleHide() {
        // After 5 s a dialog that is still showing gains a cancel button; it is not hidden.
        ThreadUtils.runOnMainThreadDelayed(() -> showLoadingCancel(), 5000L);
    }

    private void showLoadingCancel() {
        if (isActivityGone()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.showCancel();
        }
    }

    private void onLoadingCancel(OverlayDialog dialog) {
        // Cancelling the loading dialog acts like the back key on the editor.
        activity.onBackPressed();
    }

}
