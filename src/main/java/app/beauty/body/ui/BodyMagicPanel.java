/*
 * Lets the user apply body-reshaping presets to time ranges of a video, with each range belonging
 * to one detected person (EditStatus.selectedBody). When the panel is shown, it selects or creates
 * the segment under the playhead for that person. The preset list loads on a background thread and
 * is posted back to the main thread. Choosing a preset or dragging the seek bar writes
 * interpolated intensities into currentSegment's BodyMagicInfo, then snapshots every segment into
 * segmentStepper. Undo and redo replay those snapshots through applySegmentStep, which reconciles
 * SegmentPool and the progress bar. On exit, the latest snapshot is handed to the activity's own
 * step history.
 */
package app.beauty.body.ui;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.BodyMagicConfigBean;
import com.weltetec.xt.bean.BodyMagicValueBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BodyMagicInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

import app.beauty.menu.EditOverlay;
import app.config.BodyMagicManager;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import app.toast.ToastUtils;
import app.util.RecyclerScrollUtils;
import app.util.TapGuard;
import app.view.BubbleTextFormatter;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.BodyMagicAdapter;
import app.ui.binding.BodyMagicPanelBinding;
import app.detect.cache.DetectUtils;

import java.util.ArrayList;
import java.util.List;

public class BodyMagicPanel extends DetectTipPanel {

    /**
     * Taken from the activity's extraIcon4 on inflation; its selected state decides whether
     * refreshBodyRects draws person rectangles.
     */
    public ImageView magicToggle;
    public SmartRecyclerView bodyRecycler;
    public AdjustBubbleSeekBar adjustSeekBar;
    public BodyMagicPanelBinding binding;
    public BodyMagicAdapter bodyAdapter;
    /**
     * Set at the end of onShow and cleared by onHide and hidePanel; hidePanel returns early when
     * it is false, so the video overlay is removed at most once per showing.
     */
    public boolean panelShown = false;
    /**
     * Panel-local undo/redo history: each entry holds deep copies (instanceCopy(true)) of all body
     * segments plus the selected person. It is cleared by onReset and restoreStepState.
     */
    public final StepStacker<SegmentStep<BodyMagicInfo>> segmentStepper = new StepStacker<>();
    /**
     * Preset last picked in the adapter; null until the first pick, and user seek bar changes are
     * ignored while it is null.
     */
    public BodyMagicConfigBean bodyConfig;
    /**
     * Token counter for scheduleAutoClick; only the callback whose token still equals it acts.
     */
    public int clickCounter;
    /**
     * Segment currently being edited. When it is null, currentBodyInfo returns null, so
     * updateBodyInfo drops edits and the seek bar is hidden.
     */
    public EditSegment<BodyMagicInfo> currentSegment;
    /**
     * Reset to true on every inflation, so the first-use toast shows once per inflated view.
     */
    public boolean firstShow;

    public BodyMagicPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStepId() {
        return FuncType.BODY_MAGIC;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public @IdRes
    int getStubId() {
        return R.id.stub_body_magic_panel;
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();
        // The binding must be bound before initViews, because initRecycler and the seek bar
        // listener setup use bodyRecycler and adjustSeekBar.
        binding = BodyMagicPanelBinding.bind(panelView);
        bodyRecycler = binding.bodyMagicList;
        adjustSeekBar = binding.bodyMagicSeekBar;
        magicToggle = activity.extraIcon4;
        firstShow = true;
        initViews();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_magic));
        // selectSegmentAtTime returns false both when no segment covers the playhead and when the
        // one found is already current. In either case addSegmentAtTime runs, and it may still add
        // nothing if checkSegmentLength rejects the span.
        if (!selectSegmentAtTime(getCurrentPosition())) {
            addSegmentAtTime();
        }
        // The list arrives later on the main thread; the adapter selection is set by
        // refreshMagicState only once applyBodyList runs.
        loadBodyListAsync();
        bindToggleClick();
        bindRectSelect();
        setRectVisible(true);
        updateUsedFlag(true);
        // Records the state on entry as the first snapshot, so a later segmentStepper.prev() has
        // something to return to.
        pushSegmentStep();
        refreshAdjustBar();
        refreshBodyRects(editHost.getDecoderPositionUs());
        if (firstShow) {
            firstShow = false;
            ToastUtils.showText(getString(R.string.body_magic_first_tip));
            // The tip is dismissed 2000 ms after it appears.
            ThreadUtils.postDelayed(ToastUtils::dismiss, 2000);
        }
        panelShown = true;
    }

    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        setRectVisible(false);
        // The adapter selection is cleared before the editHost null check, so it resets even when
        // there is no host.
        bodyAdapter.updateSelection(-1);
        if (editHost == null) return;
        magicToggle.setSelected(false);
        magicToggle.setVisibility(View.INVISIBLE);
        // resetMagicState calls editHost.stop(), so it is queued to run on the render side rather
        // than called directly.
        editHost.runOnRender(this::resetMagicState);
        panelShown = false;
        EditOverlay.removeOverlay(activity);
    }

    @Override
    public void onReset() {
        super.onReset();
        // Discards panel-local edits by reapplying the activity's latest BODY_MAGIC step. If there
        // is none, applySegmentStep receives null and deletes every body segment. Local history is
        // cleared afterwards.
        applySegmentStep((SegmentStep<BodyMagicInfo>) activity.peekStep(FuncType.BODY_MAGIC));
        segmentStepper.clear();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Commits the panel's latest snapshot into the activity's history.
        restoreStepState();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveMagicNames();
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        // Rectangles follow progress only while the decoder is paused and touch is not blocked,
        // and they use the decoder position rather than timeUs.
        if (editHost != null && !editHost.isDecoderPlaying() && !isTouchBlocked()) {
            refreshBodyRects(editHost.getDecoderPositionUs());
        }
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isTouchBlocked()) {
            return;
        }
        // Deferred to the main thread; delayedUpdateSeek re-checks that the activity is still
        // alive before touching views.
        ThreadUtils.post(() -> delayedUpdateSeek(timeUs));
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        // Skipped when TapGuard.alternateB() returns true or touch is blocked; otherwise
        // rectangles refresh at currentUs.
        if (!TapGuard.alternateB() && !isTouchBlocked()) {
            ThreadUtils.post(() -> delayedUpdateEnd(currentUs));
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The effect control is disabled while a finger is down and re-enabled on release; other
        // actions leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setFaceTrack(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setFaceTrack(true);
        }
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        if (!TapGuard.alternateB() && !isTouchBlocked()) {
            // Same guards as onSegmentChanged, but rectangles refresh at timeUs.
            ThreadUtils.post(() -> delayedUpdateStart(timeUs));
        }
    }

    /**
     * Forwards adapter picks to onConfigChanged.
     */
    public final BodyMagicAdapter.OnBodyMagicSelectListener bodyItemListener = (index, bean) -> onConfigChanged(index, bean);

    /**
     * During a drag, each user change rewrites intensities live without recording a step. Release
     * goes through commitProgress, which pushes one snapshot. Progress is normalized by getMax(),
     * for example 50 of 100 gives 0.5.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                BodyMagicConfigBean currentBean = bodyConfig;
                if (null == currentBean) {
                    return;
                }
                float adjustProgress = progress * 1.0f / seekBar.getMax();
                updateBodyInfo(bodyConfig, adjustProgress);
                hideEditPanel();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Activity controls stay disabled for the whole drag and are re-enabled in
            // onStopTrackingTouch.
            activity.setControlsEnabled(false);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            float adjustProgress = seekBar.getProgress() * 1.0f / seekBar.getMax();
            commitProgress(adjustProgress);
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    private void onConfigChanged(int index, BodyMagicConfigBean bean) {
        bodyConfig = bean;
        // Reapplies the progress this preset last stored for the selected person, so switching
        // presets restores each person's earlier slider position.
        commitProgress(bean.getCurTargetAdjustProgress(EditStatus.selectedBody));
        refreshAdjustBar();
    }

    public final void commitProgress(float adjustProgress) {
        // The loading indicator is hidden only after the render queue reaches scheduleHidePanel,
        // which posts back to the main thread. updateBodyInfo runs before pushSegmentStep so the
        // snapshot includes the new values.
        showLoading(true);
        updateBodyInfo(bodyConfig, adjustProgress);
        hideEditPanel();
        pushSegmentStep();
        editHost.runOnRender(this::scheduleHidePanel);
    }

    private void scheduleHidePanel() {
        ThreadUtils.post(this::hidePanelIfAlive);
    }

    private void hidePanelIfAlive() {
        // Guards against the activity finishing or being destroyed between the post and its
        // execution.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            showLoading(false);
            hidePanel();
        }
    }

    private void delayedUpdateStart(long progressUs) {
        if (isTouchBlocked()) {
            return;
        }
        refreshBodyRects(progressUs);
    }

    private void delayedUpdateSeek(long timeUs) {
        if (isActivityGone()) {
            return;
        }
        refreshBodyRects(timeUs);
    }

    private void delayedUpdateEnd(long endTimeUs) {
        refreshBodyRects(endTimeUs);
    }

    public final void initViews() {
        initRecycler();
        adjustSeekBar.setSeekBarListener(seekListener);
    }

    public final void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bodyRecycler.setLayoutManager(layoutManager);
        bodyAdapter = new BodyMagicAdapter();
        bodyAdapter.setListener(bodyItemListener);
        bodyRecycler.setAdapter(bodyAdapter);
        // Change animations are turned off so selection updates redraw items without a cross-fade;
        // the cast assumes the recycler keeps its default animator.
        SimpleItemAnimator defaultItemAnimator = (DefaultItemAnimator) bodyRecycler.getItemAnimator();
        if (null != defaultItemAnimator) {
            defaultItemAnimator.setSupportsChangeAnimations(false);
        }
    }

    public final void loadBodyListAsync() {
        ThreadUtils.runAsync(this::loadBodyList);
    }

    private void loadBodyList() {
        // Runs off the main thread; only the returned copy crosses to the main thread through the
        // post.
        List<BodyMagicConfigBean> bodyCopy = BodyMagicManager.getInstance().getConfigsCopy();
        ThreadUtils.post(() -> applyBodyList(bodyCopy));
    }

    private void applyBodyList(List<BodyMagicConfigBean> bodyCopy) {
        // The activity may be gone by the time the post runs, so the adapter is left untouched in
        // that case.
        if (isActivityGone()) {
            return;
        }
        bodyAdapter.setData(bodyCopy);
        refreshMagicState();
    }

    public final void refreshMagicState() {
        if (bodyAdapter == null) {
            return;
        }

        // Falls back to position 0 when there is no current segment; otherwise it uses the adapter
        // index of the segment's stored preset name.
        int index = 0;
        BodyMagicInfo bodyInfo = currentBodyInfo(false);
        if (null != bodyInfo) {
            index = bodyAdapter.indexOfName(bodyInfo.magicName);
        }
        bodyAdapter.updateSelection(index);
        RecyclerScrollUtils.scrollToPositionSimple(bodyRecycler, index, false);
    }

    public final void bindToggleClick() {
        magicToggle.setOnClickListener(this::onToggleClick);
    }

    public final void bindRectSelect() {
        activity.getPersonMarkView().setRectSelectListener(this::onBodySelected);
    }

    public final void setRectVisible(boolean visible) {
        // Hiding also clears the rectangles, so stale boxes are not shown the next time the view
        // appears.
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getPersonMarkView().setFace(false);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void hidePanel() {
        // Prevents a second overlay removal after onHide or an earlier commit has already hidden
        // it.
        if (!panelShown) return;
        panelShown = false;
        hideToolbar();
    }

    public final void hideToolbar() {
        EditOverlay.removeVideoOverlay(activity);
    }

    public final void setFaceTrack(boolean enable) {
        if (null != editHost) {
            editHost.getEffectControl().setEnabled(enable);
        }
    }

    private void onToggleClick(View view) {
        // Turning the toggle on pauses playback and draws rectangles at the decoder position;
        // turning it off only clears them.
        if (!magicToggle.isSelected()) {
            magicToggle.setSelected(true);
            activity.pausePlayback();
            activity.refreshEditorView();
            refreshBodyRects(editHost.getDecoderPositionUs());
        } else {
            magicToggle.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void showMultiBodyTip(@Nullable float[] faceInfo) {
        // Shown once, guarded by the global EditStatus.showedMultiBodySelect flag. It is called on
        // every refreshBodyRects that finds a target, and it also switches the toggle on.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }

        EditStatus.setShowedMultiBodySelect();
        activity.pausePlayback();
        activity.refreshEditorView();
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedBody);
        activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceRects(faceInfo));
        magicToggle.setSelected(true);
        showDetectTip(DetectData.InfoType.BODY, getString(R.string.choose_body_tip));
    }

    private void onBodySelected(int newIdx) {
        // Scheduled before the index checks, so even a tap with a negative index or on the
        // already-selected person triggers the toggle click 500 ms later.
        scheduleAutoClick();
        if (newIdx < 0 || EditStatus.selectedBody == newIdx) {
            return;
        }
        activity.pausePlayback();
        // The person switches before segment lookup, so selectSegmentAtTime and addSegmentAtTime
        // search that person's segments.
        EditStatus.selectedBody = newIdx;
        activity.getPersonMarkView().setSelectRect(newIdx);
        if (!selectSegmentAtTime(getCurrentPosition())) {
            addSegmentAtTime();
        }
        refreshMagicState();
        refreshAdjustBar();
        pushSegmentStep();
    }

    // Only the most recent selection within the delay triggers the toggle click.
    public final void scheduleAutoClick() {
        // For example, two taps 200 ms apart set the counter to 1 and then 2. The first callback
        // sees token 1 != 2 and does nothing; only the second clicks the toggle.
        final int token = ++clickCounter;
        ThreadUtils.postDelayed(() -> onAutoClick(token), 500);
    }

    private void onAutoClick(final int token) {
        // The delayed click is dropped if the panel has closed or the activity has gone in the
        // meantime.
        if (!isPanelShowing() || isActivityGone()) {
            return;
        }

        if (token == clickCounter) {
            magicToggle.callOnClick();
        }
    }

    public final void refreshBodyRects(long timeUs) {
        // highlightShowing is inherited from the base panel; while it is set, rectangles and tips
        // are left as they are.
        if (highlightShowing) {
            return;
        }
        float[] bodyInfo = DetectUtils.getLandmarks(timeUs);
        // Only the first element is tested. A value above 1 shows the toggle, exactly 0 can
        // trigger the no-body tip, and a value of 1 hides the toggle without that tip.
        boolean hasTarget = null != bodyInfo && bodyInfo[0] > 1f;
        showNoBodyTip(bodyInfo);
        if (!hasTarget) {
            hideView(magicToggle);
            activity.getPersonMarkView().setRects(null);
            return;
        } else {
            clearActionPending();
            magicToggle.setVisibility(View.VISIBLE);
        }

        if (magicToggle.isSelected()) {
            // Rectangles are drawn only while the toggle is selected; otherwise the toggle is just
            // made visible.
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedBody);
            RectF[] faceRects = FaceRectUtils.parseFaceRects(bodyInfo);
            activity.getPersonMarkView().setRects(faceRects);
        }
        showMultiBodyTip(bodyInfo);
    }

    public final void showNoBodyTip(@Nullable float[] bodyInfo) {
        // The tip is shown only when detection data exists, its first element is 0, the editor is
        // paused, and a preset has been picked; otherwise false is passed so the toast is hidden.
        boolean show = null != bodyInfo && bodyInfo[0] == 0 && !activity.isEditorPlaying() && bodyConfig != null;
        activity.showToastDefault(show, getString(R.string.no_body_tip));
    }

    public final void applySegmentStep(SegmentStep<BodyMagicInfo> step) {
        // Switches person first, so segments added below are marked visible for the step's person.
        switchToStepPerson(step);
        List<Integer> existingIds = SegmentPool.getInstance().findBodyMagicSegmentsId();
        // Reconciles the pool with the snapshot by id. For example, with pool {1,2} and step
        // {2,3}, segment 2 is updated in place, 3 is added as a copy, and 1 is deleted. A null
        // step or null segment list deletes every pool segment.
        if (null != step && null != step.segments) {
            for (EditSegment<BodyMagicInfo> segment : step.segments) {
                boolean existing = false;
                for (int selectedIdInt : existingIds) {
                    if (segment.id == selectedIdInt) {
                        updateExistingSegment(segment);
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    addSegmentToTimeline(segment);
                }
            }

            for (int id : existingIds) {
                if (!step.isExistId(id)) {
                    deleteSegmentById(id);
                }
            }
            updateUsedFlag(isPanelShowing());
            hideEditPanel();
        } else {
            for (Integer id : existingIds) {
                deleteSegmentById(id);
            }
            updateUsedFlag(isPanelShowing());
            hideEditPanel();
        }
    }

    public final void updateExistingSegment(EditSegment<BodyMagicInfo> segment) {
        // The id comes from the pool's own id list, so the lookup is expected to find it.
        // editInfo.update writes into the pool object, so currentSegment, if it is that object,
        // sees the new values.
        EditSegment<BodyMagicInfo> dest = SegmentPool.getInstance().findBodyMagicSegment(segment.id);
        dest.editInfo.update(segment.editInfo);
        dest.startTime = segment.startTime;
        dest.endTime = segment.endTime;
        activity.getProgressBar().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    public final void addSegmentToTimeline(EditSegment<BodyMagicInfo> segment) {
        // A copy is stored so later edits to the pool do not change the snapshot held in history.
        SegmentPool.getInstance().addBodyMagicSegment(segment.instanceCopy(true));

        // The segment is shown on the bar only when it belongs to the selected person and the
        // panel is showing.
        boolean show = segment.editInfo.targetIndex == EditStatus.selectedBody && isPanelShowing();
        activity.getProgressBar().insertSegment(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), show, false);
    }

    public final void switchToStepPerson(SegmentStep<BodyMagicInfo> step) {
        // A null step means person 0. When the panel is hidden, only the index changes and no UI
        // is touched.
        int idx = null != step ? step.person : 0;
        if (idx == EditStatus.selectedBody) {
            return;
        }
        if (!isPanelShowing()) {
            EditStatus.selectedBody = idx;
            return;
        }
        activity.pausePlayback();
        activity.refreshEditorView();
        EditStatus.selectedBody = idx;
        magicToggle.setSelected(true);
        long time = editHost.getDecoderPositionUs();
        refreshBodyRects(time);
        // The tip uses a 1-based number, so index 0 is shown as 1.
        String str = String.format(getString(R.string.switch_body), idx + 1);
        activity.showTipAbove(true, str);
        // Cleared so the next selectSegmentAtTime picks a segment of the new person instead of
        // keeping the old one.
        currentSegment = null;
    }

    public final boolean selectSegmentAtTime(long timeUs) {
        // Returns true only when a different segment is selected; the previous one is first
        // deselected on the progress bar.
        EditSegment<BodyMagicInfo> findSticker = SegmentPool.getInstance().findContainTimeBodyMagicSegment(timeUs, EditStatus.selectedBody);
        if (null != findSticker && findSticker != currentSegment) {
            if (null != currentSegment) {
                activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            }
            currentSegment = findSticker;
            activity.getProgressBar().setSegmentSelected(findSticker.id, true);
            return true;
        }
        return false;
    }

    public final boolean addSegmentAtTime() {
        List<Integer> eligible = SegmentPool.getInstance().findBodyMagicSegmentsId(EditStatus.selectedBody);
        // isValidSelection is inherited. When it returns true the new segment starts at 0,
        // otherwise at the progress bar time.
        long curTimeUs = isValidSelection(eligible) ? 0 : activity.getProgressBar().getCurrentTime();
        long totalDurationUs = editHost.getDurationUs();
        EditSegment<BodyMagicInfo> nextSegment = SegmentPool.getInstance().findNextBodyMagicSegment(curTimeUs, EditStatus.selectedBody);
        // For example, starting at 2,000,000 µs with this person's next segment at 5,000,000 µs
        // gives a 2–5 s segment; with no later segment it ends at the video duration.
        long endTimeLimitUs = null != nextSegment ? nextSegment.startTime : totalDurationUs;
        if (!checkSegmentLength(curTimeUs, endTimeLimitUs)) {
            return false;
        }

        // If a segment of this person already covers the start, its settings are carried over
        // through instanceCopy(false), unlike the instanceCopy(true) used for snapshots.
        EditSegment<BodyMagicInfo> copySegment = SegmentPool.getInstance().findContainTimeBodyMagicSegment(curTimeUs, EditStatus.selectedBody);
        EditSegment<BodyMagicInfo> segment;
        if (null != copySegment) {
            segment = copySegment.instanceCopy(false);
            segment.startTime = curTimeUs;
            segment.endTime = endTimeLimitUs;
        } else {
            segment = new EditSegment<>();
            segment.startTime = curTimeUs;
            segment.endTime = endTimeLimitUs;
            BodyMagicInfo info = new BodyMagicInfo();
            info.targetIndex = EditStatus.selectedBody;
            segment.editInfo = info;
        }
        SegmentPool.getInstance().addBodyMagicSegment(segment);
        activity.getProgressBar().addSegment(segment.id, segment.startTime, segment.endTime, totalDurationUs, true);
        currentSegment = segment;
        return true;
    }

    public final void updateBodyInfo(BodyMagicConfigBean currentConfig, float adjustProgress) {
        // Edits currentSegment's info in place; with no current segment the change is dropped.
        BodyMagicInfo bodyMagicInfo = currentBodyInfo(true);
        if (bodyMagicInfo == null) {
            return;
        }

        if (currentConfig != null) {
            // The name is stored before the none check, so choosing the none preset still records
            // its name on the segment.
            bodyMagicInfo.magicName = currentConfig.name;
        }

        // Null or TYPE_NONE resets all intensities and skips storing progress on the preset.
        if (currentConfig == null || currentConfig.type == BodyMagicConfigBean.TYPE_NONE) {
            bodyMagicInfo.reset();
            return;
        }

        // Progress is remembered per person on the preset, which onConfigChanged later reads back.
        bodyConfig.updateTargetAdjustProgress(EditStatus.selectedBody, adjustProgress);
        bodyMagicInfo.adjustProgress = adjustProgress;
        bodyMagicInfo.slimBodyMode = currentConfig.slimBodyMode;
        // Each config array must hold at least three values; interpolateIntensity reads indices 0,
        // 1 and 2.
        bodyMagicInfo.slimBodyIntensity = interpolateIntensity(currentConfig.slimBody, adjustProgress);
        bodyMagicInfo.boobIntensity = interpolateIntensity(currentConfig.boob, adjustProgress);
        bodyMagicInfo.hipIntensity = interpolateIntensity(currentConfig.hip, adjustProgress);
        bodyMagicInfo.liftIntensity = interpolateIntensity(currentConfig.lift, adjustProgress);
        bodyMagicInfo.bellyIntensity = interpolateIntensity(currentConfig.belly, adjustProgress);
        bodyMagicInfo.longLegIntensity = interpolateIntensity(currentConfig.longLeg, adjustProgress);
        bodyMagicInfo.shrinkHeadIntensity = interpolateIntensity(currentConfig.shrinkHead, adjustProgress);
        bodyMagicInfo.longNeckIntensity = interpolateIntensity(currentConfig.longNeck, adjustProgress);
        bodyMagicInfo.slimLegIntensity = interpolateIntensity(currentConfig.slimLeg, adjustProgress);
        bodyMagicInfo.neckIntensity = interpolateIntensity(currentConfig.neck, adjustProgress);
        bodyMagicInfo.shoulderIntensity = interpolateIntensity(currentConfig.shoulder, adjustProgress);
        bodyMagicInfo.broadIntensity = interpolateIntensity(currentConfig.broad, adjustProgress);
        bodyMagicInfo.slimArmsIntensity = interpolateIntensity(currentConfig.slimArms, adjustProgress);
    }

    // Curve through the config's three key values at -1, 0.5 and 1, passing through 0 at 0.
    public final float interpolateIntensity(float[] bodyArray, float adjustProgress) {
        // At progress 0 the result is 0, at 0.5 it is bodyArray[1], and at 1 it is bodyArray[2].
        // Values between the points come from getV.
        BodyMagicValueBean bodyMagicValueBean = new BodyMagicValueBean(
                new BodyMagicValueBean.VPBean(-1.0f, bodyArray[0]),
                new BodyMagicValueBean.VPBean(0.0f, 0.0f),
                new BodyMagicValueBean.VPBean(0.5f, bodyArray[1]),
                new BodyMagicValueBean.VPBean(1.0f, bodyArray[2]));

        return bodyMagicValueBean.getV(adjustProgress);
    }

    public final BodyMagicInfo currentBodyInfo(boolean createBodyMagicInfo) {
        // Returns the current segment's own info object, so callers that modify it change the pool
        // entry directly.
        if (currentSegment == null) {
            return null;
        }

        return currentSegment.editInfo;
    }

    public final void refreshAdjustBar() {
        BodyMagicInfo bodyMagicInfo = currentBodyInfo(false);
        if (bodyMagicInfo == null) {
            adjustSeekBar.setVisibility(View.INVISIBLE);
            return;
        }

        // The bar is hidden when there is no info, the stored name matches no loaded preset, or
        // the preset is the none entry.
        BodyMagicConfigBean config = bodyAdapter.findBeanByName(bodyMagicInfo.magicName);
        if (config == null || config.isNoneBean()) {
            adjustSeekBar.setVisibility(View.INVISIBLE);
        } else {
            adjustSeekBar.setVisibility(View.VISIBLE);
            // The cast truncates: 0.357 with a max of 100 gives 35.
            int seekBarProgress = (int) (bodyMagicInfo.adjustProgress * adjustSeekBar.getMax());
            adjustSeekBar.setProgress(seekBarProgress);
        }
    }

    public final void pushSegmentStep() {
        // Every segment is deep-copied, so later in-place edits cannot alter entries already in
        // history.
        List<EditSegment<BodyMagicInfo>> bljSegments = SegmentPool.getInstance().getBodyMagicSegmentList();
        List<EditSegment<BodyMagicInfo>> copyList = new ArrayList<>(bljSegments.size());
        for (EditSegment<BodyMagicInfo> segment : bljSegments) {
            EditSegment<BodyMagicInfo> copy = segment.instanceCopy(true);
            copyList.add(copy);
        }
        SegmentStep<BodyMagicInfo> step = new SegmentStep<>(FuncType.BODY_MAGIC,
                copyList,
                EditStatus.selectedBody);
        segmentStepper.push(step);
        updateUndoRedo();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Steps of other types are ignored; a null step passes through and is treated as this
        // panel's.
        if (null != step) {
            if (step.editType != FuncType.BODY_MAGIC) {
                return;
            }
        }

        // While hidden, the activity's step is applied directly. While showing, the passed step is
        // ignored and the panel advances its own history instead (redo).
        if (!isPanelShowing()) {
            applySegmentStep((SegmentStep<BodyMagicInfo>) step);
        } else {
            SegmentStep<BodyMagicInfo> next = segmentStepper.next();
            applySegmentStep(next);
            selectAndRefresh(getCurrentPosition());
            updateUndoRedo();
            refreshMagicState();
            refreshAdjustBar();
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isPanelShowing()) {
            // Applies only when the old step is BODY_MAGIC and the new one is null or BODY_MAGIC;
            // a null new step removes every body segment.
            boolean isMine = (null != oldStep && oldStep.editType == FuncType.BODY_MAGIC) &&
                    (null == newStep || newStep.editType == FuncType.BODY_MAGIC);
            if (isMine) {
                applySegmentStep((SegmentStep<BodyMagicInfo>) newStep);
            }
        } else {
            // While showing, this acts as undo on the panel's own history instead of using the
            // steps passed in.
            SegmentStep<BodyMagicInfo> prev = segmentStepper.prev();
            applySegmentStep(prev);
            selectAndRefresh(getCurrentPosition());
            updateUndoRedo();
            refreshMagicState();
            refreshAdjustBar();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        applySegmentStep((SegmentStep<BodyMagicInfo>) step);
    }

    public final boolean selectAndRefresh(long time) {
        // Playback pauses only when the selection actually changes.
        boolean changed = selectSegmentAtTime(time);
        if (changed) {
            activity.pausePlayback();
        }
        return changed;
    }

    public final void updateUndoRedo() {
        activity.updateUndoRedoButtons(segmentStepper.hasPrev(), segmentStepper.hasNext());
    }

    public final void updateUsedFlag(boolean used) {
        // true enables the effect unconditionally; false enables it only if at least one pool
        // segment reports isUsed().
        if (used) {
            editHost.getEffectControl().setEnabled(true);
        } else {
            boolean usedSegment = false;
            List<EditSegment<BodyMagicInfo>> segments = SegmentPool.getInstance().getBodyMagicSegmentList();
            for (EditSegment<BodyMagicInfo> segment : segments) {
                if (segment.editInfo != null && segment.editInfo.isUsed()) {
                    usedSegment = true;
                    break;
                }
            }
            editHost.getEffectControl().setEnabled(usedSegment);
        }
    }

    public final void restoreStepState() {
        // The snapshot is read before clearing. It is pushed only if it is not, by reference, the
        // step already on top of the activity's BODY_MAGIC history.
        EditStep curStep = segmentStepper.peekCurrent();
        segmentStepper.clear();
        if (null != curStep) {
            if (curStep != activity.peekStep(FuncType.BODY_MAGIC)) {
                activity.pushStep(curStep);
            }
        }
    }

    public final void deleteSegmentById(int segId) {
        SegmentPool.getInstance().deleteBodyMagicSegment(segId);
        // Clears currentSegment when it is the deleted segment, so later edits do not go to a
        // segment no longer in the pool.
        if (null != currentSegment && currentSegment.id == segId) {
            currentSegment = null;
        }
        activity.getProgressBar().deleteSegment(segId);
    }

    private void resetMagicState() {
        // Queued to the render side by onHide.
        editHost.stop();
    }

    public final void saveMagicNames() {
        List<EditSegment<BodyMagicInfo>> bodySegments = SegmentPool.getInstance().getBodyMagicSegmentList();
        // Nothing is reported when there are no segments; otherwise one start event is sent, then
        // one name event per segment with a non-empty name, so a name shared by several segments
        // is reported several times.
        if (bodySegments == null || bodySegments.size() == 0) {
            return;
        }
        EventReporter.reportMagicStart();
        for (EditSegment<BodyMagicInfo> segment : bodySegments) {
            if (segment == null) {
                continue;
            }
            BodyMagicInfo bodyMagicInfo = segment.editInfo;
            if (bodyMagicInfo == null) {
                continue;
            }
            if (!TextUtils.isEmpty(bodyMagicInfo.magicName)) {
                EventReporter.reportMagicName(bodyMagicInfo.magicName);
            }
        }
    }
}
