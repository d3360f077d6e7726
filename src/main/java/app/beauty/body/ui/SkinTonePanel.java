/*
 * Lets the user choose a skin tone preset and adjust its tone and level with two sliders, for time
 * segments of a video being edited. Segments are kept in the shared SegmentPool and drawn as
 * mantles on the activity's progress bar. The panel tracks the segment under the playhead as
 * currentSegment and a working preset as selectedBean. Each user edit snapshots every skin tone
 * segment into a SegmentStep on a local StepStacker, which drives undo and redo while the panel
 * shows. applyStep reconciles the pool with any step, and on exit the latest local snapshot is
 * handed to the activity's step history.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SkinToneEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.seekbar.IVideoSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.VipManager;
import app.billing.EventReporter;
import app.config.SkinToneManager;
import app.util.ThreadUtils;
import app.util.RecyclerScrollUtils;
import app.view.BubbleTextFormatter;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.SkinToneAdapter;
import app.ui.binding.LevelToneBarBinding;
import app.video.detect.VideoDetectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频编辑页面-肤色面板
 */
@SuppressLint("NonConstantResourceId")
public class SkinTonePanel extends DetectTipPanel {

    /**
     * Bound in onViewInflated; the seek bars and the preset list are taken from it, so they stay
     * null until the view is inflated.
     */
    private LevelToneBarBinding binding;
    private AdjustBubbleSeekBar toneSeekBar;
    private AdjustBubbleSeekBar levelSeekBar;
    private SmartRecyclerView recyclerView;
    /**
     * Position of the preset chosen after the presets load and after the segment assets finish
     * downloading.
     */
    private final int defaultIndex = 0;

    private SkinToneAdapter adapter;

    /**
     * Working preset that slider drags write tone and level into; applyBeanToSegment stores a copy
     * of it in the current segment.
     */
    @Nullable
    private SkinToneBean selectedBean;

    /**
     * Undo and redo history for one showing of the panel: seeded with the activity's current step
     * in onShow, and cleared on reset and exit.
     */
    private final StepStacker<SegmentStep<SkinToneEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Segment that contains the playhead while the panel shows; cleared in onHide and when its id
     * is deleted.
     */
    @Nullable
    private EditSegment<SkinToneEditInfo> currentSegment;

    /**
     * True only when features are not open and some segment uses a pro preset; it blocks touches
     * and is passed to selectMenuPair.
     */
    private boolean hasProTone;

    public SkinTonePanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();
        binding = LevelToneBarBinding.bind(panelView);
        toneSeekBar = binding.toneSeekBar;
        levelSeekBar = binding.levelSeekBar;
        recyclerView = binding.rvSkin;

        // Also sets up the preset list and starts loading presets in the background.
        initSeekBars();
        bindSeekBarListeners();
        // The four viewport values are passed to setupImage in the same order.
        int[] cropBound = editHost.getRenderer().getViewport();
        activity.getEditorHandler().setupImage(cropBound[0], cropBound[1], cropBound[2], cropBound[3]);
    }

    @Override
    public int getStubId() {
        return R.id.stub_skin_tone_panel;
    }

    @Override
    public int getStepId() {
        return FuncType.SKIN_TONE;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Re-applies the activity's latest step for this function, drops the local history, then
        // resyncs sliders, list and the pro flag.
        SegmentStep<SkinToneEditInfo> step = (SegmentStep<SkinToneEditInfo>) activity.peekStep(getStepId());
        applyStep(step);
        stepStacker.clear();
        restoreSegmentState();
        updateProFlag();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Hands the latest local snapshot back to the activity before the local history is lost.
        restoreBeforeEdit();
    }

    @Override
    public boolean isTouchBlocked() {
        return hasProTone;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }

        // The renderer is switched off while a finger is down; on release it is switched back on
        // only if the panel is still showing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getSkinToneRenderer().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getSkinToneRenderer().setEnabled(isPanelShowing());
        }
    }

    @Override
    public void onUpdate() {
        if (isInflated()) {
            updateProFlag();
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // While hidden, a replacement is applied only when the old step belongs to this function
        // and the new one is null or also belongs to it; while showing, the local history is
        // stepped back one entry instead.
        if (!isPanelShowing()) {
            if (oldStep != null && oldStep.editType == getStepId() && (newStep == null || newStep.editType == getStepId())) {
                SegmentStep<SkinToneEditInfo> step = (SegmentStep<SkinToneEditInfo>) newStep;
                applyStep(step);
                updateProFlag();
            }
            return;
        }
        SegmentStep<SkinToneEditInfo> prev = stepStacker.prev();
        applyStep(prev);
        // After the pool changes, the segment under the playhead is picked again and playback
        // pauses if a different one was selected.
        long progress = getCurrentPosition();
        refreshSegmentAt(progress);
        updateUndoRedoButtonsState();
        refreshPanel();
        updateProFlag();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Redo counterpart of onStepReplaced: a null step or one of this function moves the local
        // history forward one entry while showing, or is applied directly while hidden.
        if (step == null || step.editType == getStepId()) {
            if (!isPanelShowing()) {
                SegmentStep<SkinToneEditInfo> newStep = (SegmentStep<SkinToneEditInfo>) step;
                applyStep(newStep);
                updateProFlag();
                return;
            }
            SegmentStep<SkinToneEditInfo> next = stepStacker.next();
            applyStep(next);
            long progress = getCurrentPosition();
            refreshSegmentAt(progress);
            updateUndoRedoButtonsState();
            refreshPanel();
            updateProFlag();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Applies a step pushed from outside without touching the local history.
        SegmentStep<SkinToneEditInfo> newStep = (SegmentStep<SkinToneEditInfo>) step;
        applyStep(newStep);
        refreshTipsAndProgress();
        updateProFlag();
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
        List<EditSegment<SkinToneEditInfo>> segmentsList = SegmentPool.getInstance().getSkinToneSegmentList();
        // Without any skin tone segments no save event is reported.
        if (segmentsList == null || segmentsList.size() == 0) {
            return;
        }

        EventReporter.videoSkinToneSave();

        // Flags record which preset names are used, so each preset's save event fires at most once
        // however many segments share it.
        boolean hasToneA = false;
        boolean hasToneB = false;
        boolean hasToneC = false;
        boolean hasToneD = false;
        boolean hasToneE = false;
        for (EditSegment<SkinToneEditInfo> segment : segmentsList) {
            // A null segment, edit info or preset ends the method before any per-preset event is
            // sent.
            if (segment == null) {
                return;
            }
            SkinToneEditInfo segmentEditInfo = segment.editInfo;
            if (segmentEditInfo == null) {
                return;
            }
            SkinToneBean bean = segmentEditInfo.skinToneBean;
            if (bean == null) {
                return;
            }

            String beanName = bean.name;
            if ("st005".equals(beanName)) {
                hasToneA = true;
            } else if ("st001".equals(beanName)) {
                hasToneB = true;
            } else if ("st002".equals(beanName)) {
                hasToneC = true;
            } else if ("st003".equals(beanName)) {
                hasToneD = true;
            } else if ("st004".equals(beanName)) {
                hasToneE = true;
            }
        }

        if (hasToneA) {
            EventReporter.videoSkinToneSaveSt005();
        }
        if (hasToneB) {
            EventReporter.videoSkinToneSaveSt001();
        }
        if (hasToneC) {
            EventReporter.videoSkinToneSaveSt002();
        }
        if (hasToneD) {
            EventReporter.videoSkinToneSaveSt003();
        }
        if (hasToneE) {
            EventReporter.videoSkinToneSaveSt004();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.Skin_Tone));

        // When segment assets are missing, a download is requested; the first callback selects the
        // default preset (creating a segment at the playhead if needed) and the second calls the
        // activity's save action.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            activity.downloadAssets(
                    AssetsType.SEGMENT,
                    () -> {
                        if (isUnavailable()) {
                            return;
                        }
                        selectBeanAt(defaultIndex, selectedBean);
                    },
                    () -> {
                        if (isActivityGone()) {
                            return;
                        }
                        activity.onSaveAction();
                    }
            );
        }

        // Highlights the segments and selects the one under the playhead before seeding the local
        // history, so the first undo returns to the state the panel opened with.
        refreshSegmentsEnabled(true);
        long progress = getCurrentPosition();
        selectSegmentAt(progress);
        refreshPanel();
        pushCurrentStep();
        updateUndoRedoButtonsState();
        refreshTipsAndProgress();
        updateSegmentFlag(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        refreshSegmentsEnabled(false);
        // Clearing the current segment makes the next showing highlight it again, since
        // selectSegmentAt treats it as new.
        currentSegment = null;
        updateSegmentFlag(false);
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelShowing()) {
            if (isActivityGone()) {
                return;
            }
            // The panel is refreshed only when playback crosses into a different segment, not on
            // every time update.
            boolean changed = selectSegmentAt(timeUs);
            if (changed) {
                refreshPanel();
            }
        }
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isActivityGone()) {
            return;
        }
        if (isPanelShowing()) {
            // Posted to the UI thread, since refreshCurrent updates views.
            ThreadUtils.runOnUi(() -> refreshCurrent());
        }
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        if (isPanelShowing()) {
            activity.getProgressBar().updateTick();
        }
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.SKIN_TONE;
    }

    private void updateUndoRedoButtonsState() {
        // Button states follow whether the local history has entries before and after the current
        // one.
        boolean hasPrevious = stepStacker.hasPrev();
        boolean hasNext = stepStacker.hasNext();
        activity.updateUndoRedoButtons(hasPrevious, hasNext);
    }

    private void updateSegmentFlag(boolean show) {
        // While showing, the renderer is always on; when hidden, it stays on only if at least one
        // segment has a preset.
        if (show) {
            editHost.getSkinToneRenderer().setEnabled(true);
        } else {
            List<EditSegment<SkinToneEditInfo>> allSegmentList = SegmentPool.getInstance().getSkinToneSegmentList();
            boolean flag = false;
            for (EditSegment<SkinToneEditInfo> segment : allSegmentList) {
                if (segment.editInfo != null && segment.editInfo.skinToneBean != null) {
                    flag = true;
                }
                if (flag) {
                    break;
                }
            }
            editHost.getSkinToneRenderer().setEnabled(flag);
        }
    }

    /**
     * Returns whether a current segment exists afterwards: first looks for one at the playhead,
     * and only if none is found stops playback and creates one, saving a step on success.
     */
    private boolean ensureSegmentCreated() {
        long progress = getCurrentPosition();
        selectSegmentAt(progress);

        if (currentSegment == null) {
            activity.stopPlayback(true);
            boolean segmentCreated = createSegment();
            if (segmentCreated) {
                saveStep();
            }
        }
        return currentSegment != null;
    }

    private void refreshSegmentAt(long layerPositionUs) {
        boolean available = selectSegmentAt(layerPositionUs);
        // Pauses playback only when a different segment became current.
        if (available) {
            activity.pausePlayback();
        }
    }

    /**
     * Returns true only when a different segment became the current one.
     */
    private boolean selectSegmentAt(long layerPositionUs) {
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<SkinToneEditInfo> segment = pool.findContainTimeSkinToneSegment(layerPositionUs, 0);

        // A gap with no segment leaves currentSegment unchanged, so it can still point at a
        // segment the playhead has left.
        if (segment == null || segment == currentSegment) {
            return false;
        }
        // Swaps the highlight from the old segment's mantle to the new one.
        if (currentSegment != null) {
            activity.getProgressBar().drawMantle(currentSegment.id, false);
        }
        activity.getProgressBar().drawMantle(segment.id, true);
        currentSegment = segment;
        return true;
    }

    private boolean createSegment() {
        long startTimeUs;
        // Starts at time zero when isValidSelection accepts the ids from
        // findSkinToneSegmentsId(0), otherwise at the progress bar's current time.
        if (isValidSelection(SegmentPool.getInstance().findSkinToneSegmentsId(0))) {
            startTimeUs = 0;
        } else {
            startTimeUs = activity.getProgressBar().getCurrentTimeUs();
        }
        long durationUs = editHost.getDuration();
        long endTimeUs = durationUs;

        // The segment ends where the next segment starts, or at the video's end. Example: start 2
        // s, next segment at 5 s, duration 10 s gives 2 s to 5 s.
        EditSegment<SkinToneEditInfo> next = SegmentPool.getInstance().findNextSkinToneSegment(startTimeUs, 0);
        if (next != null) {
            endTimeUs = next.startTime;
        }

        // A span rejected by checkSegmentLength adds nothing and reports failure.
        if (!checkSegmentLength(startTimeUs, endTimeUs)) {
            return false;
        }

        EditSegment<SkinToneEditInfo> segment;
        EditSegment<SkinToneEditInfo> contain = SegmentPool.getInstance().findContainTimeSkinToneSegment(startTimeUs, 0);
        // Inside an existing segment the new one starts from instanceCopy(false) of it with the
        // new bounds; elsewhere it gets fresh edit info with targetIndex 0 and no preset.
        if (contain != null) {
            segment = contain.instanceCopy(false);
            segment.startTime = startTimeUs;
            segment.endTime = endTimeUs;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTimeUs;
            segment.endTime = endTimeUs;
            SkinToneEditInfo editInfo = new SkinToneEditInfo();
            editInfo.targetIndex = 0;
            segment.editInfo = editInfo;
        }

        SegmentPool.getInstance().addSkinToneSegment(segment);
        activity.getProgressBar().saveMantle(segment.id, segment.startTime, segment.endTime, durationUs, true);
        currentSegment = segment;
        return true;
    }

    private void refreshPanel() {
        restoreSegmentState();
        syncSeekBars();
    }

    private void addSegmentCopy(EditSegment<SkinToneEditInfo> segment) {
        // Adds instanceCopy(true) of the step's segment rather than the step's own object; its
        // mantle shows a line only for targetIndex 0 while the panel shows.
        SegmentPool.getInstance().addSkinToneSegment(segment.instanceCopy(true));
        boolean showLine = segment.editInfo.targetIndex == 0 && isPanelShowing();
        activity.getProgressBar().buildMantle(segment.id, segment.startTime, segment.endTime, editHost.getDuration(), showLine, false);
    }

    private void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteSkinToneSegment(segmentId);

        // Clears the current segment when it is the one removed, so later edits do not write into
        // a segment no longer in the pool.
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getProgressBar().drawMantleId(segmentId);
    }

    private void updateSegment(EditSegment<SkinToneEditInfo> segment) {
        if (segment == null) {
            return;
        }
        SkinToneEditInfo editInfo = segment.editInfo;
        // Segments without a preset are skipped entirely, so their bounds are not updated either.
        if (editInfo == null || editInfo.skinToneBean == null) {
            return;
        }

        // The pooled segment keeps its own edit info object; only a copy of the preset and the
        // bounds are taken from the step.
        EditSegment<SkinToneEditInfo> editSegment = SegmentPool.getInstance().findSkinToneSegment(segment.id);
        editSegment.editInfo.skinToneBean = segment.editInfo.skinToneBean.instanceCopy();
        editSegment.startTime = segment.startTime;
        editSegment.endTime = segment.endTime;
        activity.getProgressBar().addMantleRange(segment.id, segment.startTime, segment.endTime);
    }

    private void syncSeekBars() {
        if (selectedBean == null) {
            return;
        }

        // Reduces to tone / 2 × absolute max. Example: tone 0.5 with an absolute max of 100 gives
        // progress 25, and tone 0 gives 0.
        int progress = (int) (((selectedBean.tone - -1.0f) / 2f - 0.5f) * toneSeekBar.getAbsoluteMax());
        toneSeekBar.setProgress(progress);
        // Level maps linearly: level 0.3 with an absolute max of 100 gives progress 30.
        progress = (int) ((selectedBean.level - 0.0f) / 1f * levelSeekBar.getAbsoluteMax());
        levelSeekBar.setProgress(progress);
    }

    private void resetSeekBars() {
        toneSeekBar.setProgress(0);
        levelSeekBar.setProgress(0);
    }

    private void refreshTipsAndProgress() {
        // The decoder is started whether or not the panel shows; only the progress bar type
        // depends on it.
        VideoDetectManager.getInstance().startDecoder();
        if (isPanelShowing()) {
            activity.getProgressBar().setProgressType(IVideoSeekBar.ProgressType.SEGMENT);
        }
    }

    private void pushCurrentStep() {
        // The activity's latest step for this function becomes the base entry of the local
        // history.
        SegmentStep<SkinToneEditInfo> step = (SegmentStep<SkinToneEditInfo>) activity.peekStep(getStepId());
        stepStacker.push(step);
    }

    private void restoreSegmentState() {
        // With a preset on the current segment, a copy becomes the working bean;
        // applyBeanToSegment then stores a fresh copy back, as the two are distinct objects.
        if (currentSegment != null && currentSegment.editInfo.getSkinToneBean() != null) {
            selectedBean = currentSegment.editInfo.getSkinToneBean().instanceCopy();
            syncSeekBars();
            applyBeanToSegment(selectedBean);
            int selectedIndex = adapter.indexOf(selectedBean);
            adapter.selectPosition(selectedIndex);
            RecyclerScrollUtils.scrollToPositionSimple(recyclerView, selectedIndex, true);
        } else {
            adapter.selectPosition(-1);
            resetSeekBars();
            hideEditPanel();
        }
    }

    private void loadSkinToneBeansAsync() {
        ThreadUtils.runBackground(this::loadSkinToneBeans);
    }

    private void loadSkinToneBeans() {
        // Runs on a background thread; an empty or null list returns early, leaving the adapter
        // empty and selectedBean unset.
        List<SkinToneBean> beans = SkinToneManager.getInstance().getSkinToneGroup().filters;
        if (beans == null || beans.size() == 0) {
            return;
        }

        ThreadUtils.runOnUi(() -> onBeansLoaded(beans));
    }

    private void onBeansLoaded(List<SkinToneBean> beans) {
        if (isActivityGone()) {
            return;
        }

        // Defaults to the first preset; it is applied to a segment only when the assets are
        // already downloaded, otherwise the download callback in onShow applies it.
        selectedBean = beans.get(defaultIndex);
        adapter.setData(beans);
        adapter.selectPosition(defaultIndex);
        if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            selectBeanAt(defaultIndex, selectedBean);
        }
        syncSeekBars();
    }

    private void refreshCurrent() {
        long progress = getCurrentPosition();
        // Refreshes only when the seek landed in a different segment.
        boolean available = selectSegmentAt(progress);
        if (available) {
            refreshPanel();
        }
    }

    private void initSeekBars() {
        initRecyclerView();
        // The tone bar gets its track drawable, center point and visible thumb; the level bar is
        // left as inflated.
        toneSeekBar.setTrackDrawable(R.drawable.xt_seekbar_progress);
        toneSeekBar.setCenterPointDrawable(0);
        toneSeekBar.showThumb();
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SkinToneAdapter();
        recyclerView.setAdapter(adapter);

        // Taps on a list item go to selectBeanAt with the item's position and preset.
        adapter.setListener(this::selectBeanAt);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            // Change animations are turned off for the list's item updates.
            itemAnimator.setSupportsChangeAnimations(false);
        }

        loadSkinToneBeansAsync();
    }

    private void bindSeekBarListeners() {
        // One listener serves both bars and tells them apart by identity.
        AdjustBubbleSeekBar.ProgressListener listener = new AdjustBubbleSeekBar.ProgressListener() {
            @Override
            public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
                return BubbleTextFormatter.formatProgress(this, seekBar, progress);
            }

            @Override
            public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags edit the preset, so setProgress calls from syncSeekBars do not
                // feed back into the bean.
                if (fromUser && selectedBean != null) {
                    // A first drag with no segment at the playhead creates one and attaches the
                    // working preset before the value is written.
                    if (currentSegment == null) {
                        ensureSegmentCreated();
                        applyBeanToSegment(selectedBean);
                    }
                    // Tone reduces to progress / max: progress 50 of max 100 gives -1 + 2 × 0.75 =
                    // 0.5. Level is progress / max: 30 of 100 gives 0.3.
                    if (seekBar == toneSeekBar) {
                        // -1 ~ 1
                        selectedBean.tone = -1f + 2 * (0.5f + 0.5f * progress / seekBar.getMax());
                    } else if (seekBar == levelSeekBar) {
                        //  0 ~ 1
                        selectedBean.level = 0 + 1 * ((float) progress / seekBar.getMax());
                    }
                    applyBeanToSegment(selectedBean);
                }
            }

            @Override
            public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
                // Other controls stay disabled for the length of the drag.
                activity.setControlsEnabled(false);
            }

            @Override
            public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
                activity.setControlsEnabled(true);
                applyBeanToSegment(selectedBean);
                // A step is saved once per drag, not on every progress tick.
                saveStep();
            }
        };

        toneSeekBar.setSeekBarListener(listener);
        levelSeekBar.setSeekBarListener(listener);
    }

    private void selectBeanAt(int position, SkinToneBean bean) {
        // Without a segment at the playhead or a creatable one, the tap is ignored and the working
        // preset is left unchanged.
        activity.stopPlayback(true);

        if (!ensureSegmentCreated()) {
            return;
        }

        // Keeps the list's own object as the working preset; the segment receives a copy through
        // applyBeanToSegment.
        selectedBean = bean;

        applyBeanToSegment(bean);

        syncSeekBars();
        saveStep();

        RecyclerScrollUtils.scrollToPositionSimple(recyclerView, position, true);
    }

    private void applyBeanToSegment(SkinToneBean bean) {
        if (currentSegment == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        // The check is by identity, and the segment holds a copy, so repeated calls with the same
        // working bean replace the segment's preset each time and hide the edit panel.
        if (bean != currentSegment.editInfo.skinToneBean) {
            currentSegment.editInfo.skinToneBean = bean.instanceCopy();
            hideEditPanel();
        }
    }

    private void restoreBeforeEdit() {
        // Pushes the latest local snapshot only when it is not already the activity's current
        // step, then drops the local history.
        SegmentStep<SkinToneEditInfo> current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.peekStep(getStepId())) {
            activity.pushStep(current);
        }
    }

    private void saveStep() {
        // Builds the snapshot from instanceCopy(true) of every pooled segment, then moves the
        // local history to it.
        List<EditSegment<SkinToneEditInfo>> allSegmentList = SegmentPool.getInstance().getSkinToneSegmentList();
        List<EditSegment<SkinToneEditInfo>> segmentList = new ArrayList<>(allSegmentList.size());
        for (EditSegment<SkinToneEditInfo> segment : allSegmentList) {
            segmentList.add(segment.instanceCopy(true));
        }
        SegmentStep<SkinToneEditInfo> step = new SegmentStep<>(getStepId(), segmentList, 0);
        stepStacker.push(step);
        updateUndoRedoButtonsState();
    }

    private void applyStep(SegmentStep<SkinToneEditInfo> step) {
        // Reconciles the pool with the step by id: pool ids {1, 2} and step segments {2, 3} update
        // 2, add 3 and delete 1. A null step or one without segments deletes every segment.
        List<Integer> allSegmentIds = SegmentPool.getInstance().findSkinToneSegmentsId();

        if (step != null && step.segments != null) {
            for (EditSegment<SkinToneEditInfo> segment : step.segments) {
                boolean have = false;
                for (int id : allSegmentIds) {
                    if (segment.id == id) {
                        have = true;
                        updateSegment(segment);
                        break;
                    }
                }
                if (!have) {
                    addSegmentCopy(segment);
                }
            }

            for (int id : allSegmentIds) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
        } else {
            for (int id : allSegmentIds) {
                deleteSegment(id);
            }
        }

        // Renderer state is recomputed after the pool changes, following the rule in
        // updateSegmentFlag.
        updateSegmentFlag(isPanelShowing());
        hideEditPanel();
    }

    private void refreshSegmentsEnabled(boolean enabled) {
        // Redraws every segment's mantle with the enabled state, using white.
        List<Integer> allSegmentIds = SegmentPool.getInstance().findSkinToneSegmentsId(0);
        activity.getProgressBar().drawMantles(allSegmentIds, enabled, Color.WHITE);
    }

    private void updateProFlag() {
        // Reset on each call; segments are scanned only when isFeatureOpen is false, and the scan
        // stops at the first pro preset.
        hasProTone = false;
        if (!VipManager.getInstance().isFeatureOpen()) {
            List<EditSegment<SkinToneEditInfo>> allSegmentList = SegmentPool.getInstance().getSkinToneSegmentList();
            for (EditSegment<SkinToneEditInfo> segment : allSegmentList) {
                if (segment.editInfo.skinToneBean != null && segment.editInfo.skinToneBean.proBean()) {
                    hasProTone = true;
                    break;
                }
            }
        }
        // The pro state is passed on to the activity's menu through selectMenuPair.
        activity.selectMenuPair(34, hasProTone, false);
    }
}
