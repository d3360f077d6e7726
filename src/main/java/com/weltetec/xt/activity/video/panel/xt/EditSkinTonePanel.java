/*
 * Edits skin tone over time segments of a video. Each segment in the shared SegmentPool holds a
 * SkinToneBean whose tone and level the two seek bars adjust, and the activity's segment
 * controller mirrors the pool on the timeline. Picking a preset or dragging a bar first makes sure
 * a segment covers the playhead, creating one if needed, then stores a copy of the working bean in
 * it and requests a render. A finished change records a snapshot of the whole segment list on the
 * local step stack, and undo and redo replay those snapshots through applySegmentStep. On done the
 * newest snapshot goes to the activity's history, and on back the activity's stored step is
 * restored.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import app.ui.adapter.SkinToneAdapter;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.engine.beauty.AiBeautyManager;
import com.weltetec.xt.feature.PanelType;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.manager.filter.FilterDataManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SkinToneEditInfo;
import com.weltetec.xt.util.RecyclerScrollHelper;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.seekbar.SeekBarTarget;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class EditSkinTonePanel extends BaseEditPanel {
    // 肤色调整 level的范围
    private static final float levelMin = 0F;
    /**
     * Level runs from 0 to 1, and the level bar maps its progress fraction straight onto this
     * range.
     */
    private static final float levelMax = 1F;
    // 肤色调整 tone的范围
    private static final float toneMin = -1F;
    /**
     * Tone spans -1 to 1. With toneRateMin at 0.5 the tone bar covers only the upper half, from
     * tone 0 at no progress to tone 1 at full progress.
     */
    private static final float toneMax = 1F;
    // 肤色调整 tone1值对应tone2值的映射范围
    private static final float toneRateMin = 0.5F;
    /**
     * Horizontal preset list; a selection from the adapter goes to selectSkinTone.
     */
    @BindView
    SmartRecyclerView rvSkin;
    @BindView
    AdjustBubbleSeekBar toneSeekBar;
    @BindView
    AdjustBubbleSeekBar levelSeekBar;
    /**
     * Local history for one panel session. The base entry is the activity's stored step, and each
     * later entry records the whole skin tone segment list. It is cleared on back and on done.
     */
    private final StepStacker<SegmentStep<SkinToneEditInfo>> steps = new StepStacker<>();
    private SkinToneAdapter adapter;
    /**
     * The segment that edits are written to. It changes only when another segment is found at the
     * playhead, so it can stay set after the playhead leaves it, and it is cleared on dismiss or
     * when that segment is removed.
     */
    private EditSegment<SkinToneEditInfo> currentSegment;
    /**
     * Working bean that the seek bars change; applyBeanToSegment stores bean.instanceCopy() in the
     * segment rather than this object.
     */
    private SkinToneBean currentBean;
    /**
     * Set only for a non-pro user when a pro-flagged preset is in a segment; recomputed by
     * updateProSkinTone and returned by hasAdjusted.
     */
    private boolean hasProSkinTone;

    public EditSkinTonePanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.SKIN_TONE;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_skin_tone_panel;
    }

    @Override
    protected void onPanelInit() {
        super.onPanelInit();
        initViews();
        bindSeekBarListeners();
        // Gives the preview view the same content rectangle as the player's render view.
        int[] size = player.getRenderView().getContentRect();
        activity.getPreviewView().setContentRect(size[0], size[1], size[2], size[3]);
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.Skin_Tone));
        showPanelTip(getPanelType());
        // Order matters: segments are enabled and the one at the playhead is selected before
        // refreshUi reads its bean, and the activity's stored step is pushed as the stack's base
        // before the undo and redo buttons are updated.
        setSkinToneSegmentsEnabled(true);
        selectSegmentAtTime(getCurrentTimeUs());
        refreshUi();
        pushInitialStep();
        updateUndoRedo();
        resetSegmentEditing();
        setSkinToneEnabledFlag(true);
        EventReporter.report("skin_enter", "3.2.0");
    }

    @Override
    protected void onPanelDismiss() {
        super.onPanelDismiss();
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        setSkinToneSegmentsEnabled(false);
        // Dropping the selection makes the next show start by selecting the segment at the
        // playhead again.
        currentSegment = null;
        // With the panel hidden, the renderer keeps skin tone on only if some segment still has a
        // bean.
        setSkinToneEnabledFlag(false);
    }

    @Override
    public void onSave() {
        super.onSave();
        List<EditSegment<SkinToneEditInfo>> skinToneSegmentList = SegmentPool.getInstance().getSkinToneSegmentList();
        if (skinToneSegmentList != null && skinToneSegmentList.size() != 0) {
            EditAnalytics.logSkinToneSave();

            // Each flag is set once however many segments use that preset, so each preset's save
            // event is logged at most once per save.
            boolean has005 = false;
            boolean has001 = false;
            boolean has002 = false;
            boolean has003 = false;
            boolean has004 = false;
            for (EditSegment<SkinToneEditInfo> segment : skinToneSegmentList) {
                if (segment == null || segment.editInfo == null || segment.editInfo.skinToneBean == null) {
                    return;
                }
                SkinToneBean skinToneBean = segment.editInfo.skinToneBean;
                if ("st005".equals(skinToneBean.name)) {
                    has005 = true;
                } else if ("st001".equals(skinToneBean.name)) {
                    has001 = true;
                } else if ("st002".equals(skinToneBean.name)) {
                    has002 = true;
                } else if ("st003".equals(skinToneBean.name)) {
                    has003 = true;
                } else if ("st004".equals(skinToneBean.name)) {
                    has004 = true;
                }
            }

            if (has005) {
                EditAnalytics.logSkinToneSt005Save();
            }
            if (has001) {
                EditAnalytics.logSkinToneSt001Save();
            }
            if (has002) {
                EditAnalytics.logSkinToneSt002Save();
            }
            if (has003) {
                EditAnalytics.logSkinToneSt003Save();
            }
            if (has004) {
                EditAnalytics.logSkinToneSt004Save();
            }
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        // Puts the pool and timeline back to the step the activity held before this session, then
        // discards every local snapshot.
        SegmentStep<SkinToneEditInfo> initStep = (SegmentStep<SkinToneEditInfo>) activity.getEditStep(getEditType());
        applySegmentStep(initStep);
        steps.clear();
        loadCurrentBean();
        updateProSkinTone();
        EventReporter.report("skin_back", "3.2.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        commitPendingStep();
    }

    @Override
    public void onPlayProgress(long us) {
        if (isReleased() || !isShowing()) {
            return;
        }
        // Selection and UI refresh are posted to the UI thread. The UI is refreshed only when the
        // playhead has moved into a different segment.
        ThreadUtils.runUi(() -> {
            if (selectSegmentAtTime(getCurrentTimeUs())) {
                refreshUi();
            }
        });
    }

    @Override
    public void onRangeChanged(long doneSeekTime, long startSeekTime, long startTime, long endTime) {
    }

    @Override
    public void onSegmentUpdated(long startSeekTime, long currentParam, long startTime, long endTime, long newSeekTime, boolean forceUseCurrentTime) {
    }

    @Override
    public void onSeekTo(long us) {
        if (!isShowing() || isReleased()) {
            return;
        }
        boolean needUpdate = isTimeValid(us);

        if (selectSegmentAtTime(us) || needUpdate) {
            refreshUi();
        }
    }

    @Override
    public void onVideoReady() {
        if (!isShowing() || isReleased()) {
            return;
        }
        ThreadUtils.runUi(this::canApplyEdit);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (player == null) {
            return;
        }
        // 按下时显示原图，抬起时恢复效果
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            player.getRenderer().setSkinToneEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The effect comes back on release only while the panel is showing.
            player.getRenderer().setSkinToneEnabled(isShowing());
        }
    }

    @Override
    public void onFrameUpdate(long targetFrameTimeUs, int frameCount) {
        if (!isShowing()) {
            return;
        }

        long playerTime = player.getCurrentTime();
        handleTimelineSeek(playerTime);
        // Redraws the segment timeline on each frame update while the panel is shown.
        activity.getSegmentController().refresh();
    }

    @Override
    public void onUndo(EditStep editStep) {
        // Steps of another edit type belong to other panels and are ignored; a null step passes
        // through.
        if (editStep != null && editStep.editType != getEditType()) {
            return;
        }
        // While hidden, the activity's step is applied directly; the local stack is used only
        // during a session.
        if (!isShowing()) {
            applySegmentStep((SegmentStep<SkinToneEditInfo>) editStep);
            updateProSkinTone();
            return;
        }
        // While shown, the snapshot comes from next() on the local stack rather than from the
        // passed step, and playback stops if a different segment becomes selected.
        SegmentStep<SkinToneEditInfo> stepSnapshot = steps.next();
        applySegmentStep(stepSnapshot);

        long current = getCurrentTimeUs();
        isTimeValid(current);
        selectSegmentAndStop(current);
        updateUndoRedo();
        refreshUi();
        updateProSkinTone();
    }

    @Override
    public void onStepApplied(EditStep editStep) {
        SegmentStep<SkinToneEditInfo> stepSnapshot = (SegmentStep<SkinToneEditInfo>) editStep;
        applySegmentStep(stepSnapshot);
        resetSegmentEditing();
        updateProSkinTone();
    }

    @Override
    public void onStepChanged(EditStep oldStep, EditStep newStep) {
        if (!isShowing()) {
            // Applied only when the old step was a skin tone step and the new one is null or also
            // skin tone; a null step removes all skin tone segments in applySegmentStep.
            if (oldStep != null && oldStep.editType == getEditType()) {
                if (newStep == null || newStep.editType == getEditType()) {
                    applySegmentStep((SegmentStep<SkinToneEditInfo>) newStep);
                    updateProSkinTone();
                }
            }
            return;
        }
        // While shown, the snapshot comes from prev() on the local stack, the counterpart of
        // onUndo's next().
        SegmentStep<SkinToneEditInfo> snapshotStep = steps.prev();
        applySegmentStep(snapshotStep);

        long current = getCurrentTimeUs();
        isTimeValid(current);
        selectSegmentAndStop(current);
        updateUndoRedo();
        refreshUi();
        updateProSkinTone();
    }

    @Override
    protected void onPlayPaused() {
        if (isInitialized()) {
            updateProSkinTone();
        }
    }

    @Override
    protected void onDeleteSegment(boolean isFind) {
        if (!isFind) {
            return;
        }
        // Removes the selected segment from pool and timeline, then records the new list so the
        // deletion can be stepped back.
        EditSegment<SkinToneEditInfo> segment = currentSegment;
        if (segment == null) {
            return;
        }
        removeSkinToneSegment(segment.id);
        refreshUi();
        pushSegmentSnapshot();
        requestRender();
        updateProSkinTone();
    }

    // region segment lifecycle
    private boolean ensureSegment() {
        // Returns true when a segment covers the playhead after this call. An existing one is
        // selected; otherwise a new one is created and recorded as a snapshot. It returns false
        // when creation is refused.
        selectSegmentAtTime(getCurrentTimeUs());
        if (currentSegment == null) {
            activity.setUserOperated(true);
            boolean addSuccess = createSegmentAtCurrentTime();
            if (addSuccess) {
                onSegmentAdded();
                pushSegmentSnapshot();
            }
        }
        return currentSegment != null;
    }

    private boolean isTimeValid(long us) {
        return true;
    }

    private boolean createSegmentAtCurrentTime() {
        // The new segment runs from its start to the next segment's start, or to the end of the
        // video if none follows. For example, with a 10 s video, the playhead at 3 s and a segment
        // starting at 7 s, it spans 3 s to 7 s. The start is 0 instead when shouldAddFromStart
        // accepts the current ids.
        long rangeStart;
        List<Integer> idList = SegmentPool.getInstance().findSkinToneSegmentsId(0);
        if (shouldAddFromStart(idList)) {
            rangeStart = 0;
        } else {
            rangeStart = activity.getSegmentController().getCurrentTime();
        }
        final long rangeEnd;
        long playerTime = player.getDuration();
        EditSegment<SkinToneEditInfo> next = SegmentPool.getInstance().findNextSkinToneSegment(rangeStart, 0);
        if (next != null) {
            rangeEnd = next.startTime;
        } else {
            rangeEnd = playerTime;
        }
        // canAddSegment can refuse the range; then the pool and timeline are left untouched.
        if (!canAddSegment(rangeStart, rangeEnd)) {
            return false;
        }

        EditSegment<SkinToneEditInfo> copied = null;
        // When a segment already contains the start time, its settings carry into the new range.
        // Otherwise the new segment targets index 0 and has no bean until one is applied.
        EditSegment<SkinToneEditInfo> oldSegment = SegmentPool.getInstance().findContainTimeSkinToneSegment(rangeStart, 0);
        if (oldSegment != null) {
            copied = oldSegment.instanceCopy(false);
            copied.startTime = rangeStart;
            copied.endTime = rangeEnd;
        } else {
            copied = new EditSegment();
            copied.startTime = rangeStart;
            copied.endTime = rangeEnd;
            SkinToneEditInfo editInfo = new SkinToneEditInfo();
            editInfo.targetIndex = 0;
            copied.editInfo = editInfo;
        }

        SegmentPool.getInstance().addSkinToneSegment(copied);
        activity.getSegmentController().addSegment(copied.id, copied.startTime, copied.endTime, playerTime, true);
        currentSegment = copied;
        return true;
    }

    private boolean selectSegmentAtTime(long currentUs) {
        // Returns true only when a segment other than the current one contains the time, and moves
        // the timeline highlight to it. If no segment contains the time, currentSegment is left as
        // it is.
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<SkinToneEditInfo> segment = pool.findContainTimeSkinToneSegment(currentUs, 0);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getSegmentController().setSegmentSelected(currentSegment.id, false);
            }
            activity.getSegmentController().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    private boolean selectSegmentAndStop(long currentUs) {
        // Used after undo and redo; playback is stopped only when the selection actually changed.
        boolean selected = selectSegmentAtTime(currentUs);
        if (selected) {
            activity.stopVideo();
        }
        return selected;
    }
    // endregion

    // region record
    private void pushSegmentSnapshot() {
        // Records the whole skin tone segment list, not just the changed segment, so applying the
        // step can rebuild the pool exactly.
        List<EditSegment<SkinToneEditInfo>> segments = SegmentPool.getInstance().getSkinToneSegmentList();
        List<EditSegment<SkinToneEditInfo>> copies = new ArrayList<>(segments.size());
        for (EditSegment<SkinToneEditInfo> segment : segments) {
            copies.add(segment.instanceCopy(true));
        }
        SegmentStep<SkinToneEditInfo> step = new SegmentStep<>(getEditType(), copies, 0);
        steps.push(step);
        updateUndoRedo();
    }

    private void updateUndoRedo() {
        activity.updateUndoRedoState(steps.hasPrev(), steps.hasNext());
    }

    private void applySegmentStep(SegmentStep<SkinToneEditInfo> stepSnapshot) {
        // Makes the pool and timeline match the snapshot. Ids already in the pool get their bean
        // and times synced, others are added, and pool ids absent from the snapshot are removed.
        // For example, with pool ids {1,2} and snapshot {2,3}, 2 is synced, 3 is added and 1 is
        // removed. A null step or list removes every skin tone segment.
        List<Integer> targetIds = SegmentPool.getInstance().findSkinToneSegmentsId();
        if (stepSnapshot != null && stepSnapshot.segments != null) {
            for (EditSegment<SkinToneEditInfo> segment : stepSnapshot.segments) {
                boolean exist = false;
                for (int id : targetIds) {
                    if (segment.id == id) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    syncSegmentToPool(segment);
                } else {
                    addSegment(segment);
                }
            }
            for (int id : targetIds) {
                if (!stepSnapshot.isExistId(id)) {
                    removeSkinToneSegment(id);
                }
            }
            // The renderer flag is recomputed after the pool changes, so a hidden panel turns skin
            // tone off once no segment has a bean.
            setSkinToneEnabledFlag(isShowing());
            requestRender();
            return;
        }
        for (int id : targetIds) {
            removeSkinToneSegment(id);
        }
        setSkinToneEnabledFlag(isShowing());
        requestRender();
    }

    private void commitPendingStep() {
        // Hands the newest local snapshot to the activity's history and empties the local stack.
        // Nothing is pushed when the stack is empty or the snapshot is the very object the
        // activity already holds, as after only pushInitialStep.
        EditStep pending = steps.peekCurrent();
        steps.clear();
        if (pending == null) {
            return;
        }
        if (pending == activity.getEditStep(getEditType())) {
            return;
        }
        activity.pushStep(pending);
    }
    // endregion

    // region segment sync
    private void addSegment(EditSegment<SkinToneEditInfo> segment) {
        // The pool receives instanceCopy(true) of the snapshot segment instead of the snapshot
        // object. The timeline highlight is set only for a segment with targetIndex 0 while the
        // panel is shown.
        SegmentPool.getInstance().addSkinToneSegment(segment.instanceCopy(true));
        boolean select = segment.editInfo.targetIndex == 0 && isShowing();
        activity.getSegmentController().restoreSegment(segment.id, segment.startTime, segment.endTime,
                player.getDuration(), select, false);
    }

    private void removeSkinToneSegment(int id) {
        SegmentPool.getInstance().deleteSkinToneSegment(id);
        // Clears the selection if it pointed at the removed segment, so later edits do not go to a
        // segment that has left the pool.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getSegmentController().deleteSegment(id);
    }

    private void syncSegmentToPool(EditSegment<SkinToneEditInfo> template) {
        // Templates without a bean are skipped. The id comes from the pool's own id list, so the
        // lookup below is expected to find the segment.
        if (template == null || template.editInfo == null || template.editInfo.skinToneBean == null) {
            return;
        }
        EditSegment<SkinToneEditInfo> target = SegmentPool.getInstance().findSkinToneSegment(template.id);
        target.editInfo.skinToneBean = template.editInfo.skinToneBean.instanceCopy();
        target.startTime = template.startTime;
        target.endTime = template.endTime;
        activity.getSegmentController().updateSegment(template.id, template.startTime, template.endTime);
    }

    private void setSkinToneEnabledFlag(boolean enable) {
        // While the panel is open the effect stays on. Otherwise it stays on only if at least one
        // segment has a bean, so presets still in use remain visible after closing.
        if (enable) {
            player.getRenderer().setSkinToneEnabled(true);
        } else {
            boolean exist = false;
            List<EditSegment<SkinToneEditInfo>> skinToneList = SegmentPool.getInstance().getSkinToneSegmentList();
            for (EditSegment<SkinToneEditInfo> segment : skinToneList) {
                if (segment.editInfo == null) {
                    continue;
                }
                // exist is overwritten for each segment, but the loop breaks at the first true, so
                // the result is whether any segment has a bean.
                exist = segment.editInfo.skinToneBean != null;
                if (exist) {
                    break;
                }
            }
            player.getRenderer().setSkinToneEnabled(exist);
        }
    }

    private boolean canApplyEdit() {
        return true;
    }
    // endregion

    // region UI / seek bars
    private void initViews() {
        initSkinToneList();

        toneSeekBar.setTrackDrawable(R.drawable.xt_seekbar_progress);
        toneSeekBar.setCenterPointDrawable(0);
        toneSeekBar.applyStyle();
    }

    private void bindSeekBarListeners() {
        toneSeekBar.setSeekBarListener(seekBarListener);
        levelSeekBar.setSeekBarListener(seekBarListener);
    }

    private void initSkinToneList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvSkin.setLayoutManager(layoutManager);
        adapter = new SkinToneAdapter();
        rvSkin.setAdapter(adapter);
        adapter.setOnItemSelectListener(this::selectSkinTone);
        // Change animations are turned off so a selection change redraws the item without
        // RecyclerView's cross-fade.
        SimpleItemAnimator itemAnimator = (DefaultItemAnimator) rvSkin.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        loadSkinToneBeans();
    }

    private void loadSkinToneBeans() {
        // The config is read off the UI thread; an empty or missing list leaves the adapter empty.
        ThreadUtils.runBackground(() -> {
            List<SkinToneBean> beans = FilterDataManager.getInstance().getSkinToneConfig().filters;
            if (beans == null || beans.size() == 0) {
                return;
            }
            ThreadUtils.runUi(() -> {
                // The panel can be released while loading, in which case the views are not
                // touched.
                if (isReleased()) {
                    return;
                }
                currentBean = beans.get(0);
                adapter.setSelectedPosition(0);
                adapter.setData(beans);
                // The first preset is applied through selectSkinTone, which creates a segment at
                // the playhead if none covers it and records a snapshot.
                selectSkinTone(0, currentBean);
                updateSeekBarProgress();
            });
        });
    }

    private void refreshUi() {
        loadCurrentBean();
        updateSeekBarProgress();
    }

    private void loadCurrentBean() {
        // Without a segment or bean, the list shows no selection and both bars go to 0. Otherwise
        // currentBean becomes instanceCopy() of the segment's bean, and because that is a
        // different object, applyBeanToSegment writes a copy of it back.
        if (currentSegment == null || currentSegment.editInfo.getSkinToneBean() == null) {
            adapter.setSelectedPosition(-1);
            resetSeekBars();
            requestRender();
        } else {
            currentBean = currentSegment.editInfo.getSkinToneBean().instanceCopy();
            updateSeekBarProgress();
            applyBeanToSegment(currentBean);
            int index = adapter.indexOf(currentBean);
            adapter.setSelectedPosition(index);
            RecyclerScrollHelper.scrollToPosition(rvSkin, index, true);
        }
    }

    private void selectSkinTone(int index, SkinToneBean bean) {
        // If no segment can be found or created, the tap changes nothing. Otherwise the chosen
        // bean becomes the working bean, a copy of it goes to the segment, and one snapshot is
        // recorded per tap.
        activity.setUserOperated(true);
        if (!ensureSegment()) {
            return;
        }
        currentBean = bean;
        applyBeanToSegment(currentBean);
        updateSeekBarProgress();
        pushSegmentSnapshot();
        RecyclerScrollHelper.scrollToPosition(rvSkin, index, true);
    }

    private void applyBeanToSegment(SkinToneBean bean) {
        // Skips when there is no segment or bean, or when the segment already holds this exact
        // object; otherwise it stores a new instanceCopy and requests a render.
        if (currentSegment == null || bean == null || bean == currentSegment.editInfo.skinToneBean) {
            return;
        }
        currentSegment.editInfo.skinToneBean = bean.instanceCopy();
        requestRender();
    }

    private void updateSeekBarProgress() {
        if (currentBean == null) {
            return;
        }
        // Reverse of the tone mapping, ((tone + 1) / 2 - 0.5) * absoluteMax. For example, tone 0.5
        // gives 0.25 of absoluteMax.
        int value1 = (int) ((((currentBean.tone - toneMin) / (toneMax - toneMin)) - toneRateMin) * toneSeekBar.getAbsoluteMax());
        toneSeekBar.setProgress(value1);

        // Because levelMin is 0, this is level / levelMax * absoluteMax; for example, level 0.4
        // gives 0.4 of absoluteMax.
        int value2 = (int) ((currentBean.level - levelMin) / levelMax * levelSeekBar.getAbsoluteMax());
        levelSeekBar.setProgress(value2);
    }

    private void resetSeekBars() {
        toneSeekBar.setProgress(0);
        levelSeekBar.setProgress(0);
    }

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls made by code arrive with fromUser false and are ignored, so
            // restoring the bars from a bean does not write back into it.
            if (!fromUser || currentBean == null) {
                return;
            }
            // Dragging with no selected segment first creates one at the playhead and gives it the
            // working bean.
            if (currentSegment == null) {
                ensureSegment();
                applyBeanToSegment(currentBean);
            }
            if (seekBar == toneSeekBar) {
                // Progress p of max M maps to (0.5 + 0.5 * p / M) * 2 - 1, which reduces to p / M.
                // For example, p 30 of 100 gives (0.5 + 0.15) * 2 - 1 = 0.3.
                currentBean.tone = (toneRateMin + progress * 1.0F / seekBar.getMax() * (1 - toneRateMin)) * (toneMax - toneMin) + toneMin;
            } else if (seekBar == levelSeekBar) {
                // Level is p / M across 0 to 1; for example, 25 of 100 gives 0.25.
                currentBean.level = (levelMin + (progress * 1.0F / seekBar.getMax()) * (levelMax - levelMin));
            }
            // Each tick stores a new copy of the working bean in the segment and requests a
            // render, so the preview follows the drag.
            applyBeanToSegment(currentBean);
        }

        @Override
        public void onStartTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTouching(true);
        }

        @Override
        public void onStopTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            applyBeanToSegment(currentBean);
            // One snapshot is recorded on release rather than per tick, so a single undo step
            // covers the whole gesture.
            pushSegmentSnapshot();
        }
    };
    // endregion

    private void setSkinToneSegmentsEnabled(boolean enable) {
        // Turns the timeline items on or off for each skin tone segment id the pool returns.
        List<Integer> ids = SegmentPool.getInstance().findSkinToneSegmentsId(0);
        activity.getSegmentController().setSegmentsEnabled(ids, enable, -1);
    }

    private void resetSegmentEditing() {
        AiBeautyManager.getInstance().reset();
        if (isShowing()) {
            activity.getSegmentController().setSeekBarMode(SeekBarTarget.SeekBarMode.SEGMENT);
        }
    }

    private void pushInitialStep() {
        // The activity's stored step becomes the stack's base entry, so stepping back through
        // local snapshots ends at the state the panel opened with.
        SegmentStep<SkinToneEditInfo> initStep = (SegmentStep<SkinToneEditInfo>) activity.getEditStep(getEditType());
        steps.push(initStep);
    }

    private void handleTimelineSeek(long us) {
    }

    private void updateProSkinTone() {
        // Pro users are never flagged. For others, the flag is set when any segment's bean has pro
        // equal to 1, and the result is reported to the activity.
        hasProSkinTone = false;
        if (!VipManager.getInstance().isPro()) {
            for (EditSegment<SkinToneEditInfo> segment : SegmentPool.getInstance().getSkinToneSegmentList()) {
                if (segment.editInfo.skinToneBean != null && segment.editInfo.skinToneBean.pro == 1) {
                    hasProSkinTone = true;
                    break;
                }
            }
        }
        activity.updateProState(34, hasProSkinTone, false);
    }

    @Override
    public boolean hasAdjusted() {
        // Only a non-pro user with a pro preset in use counts as adjusted.
        return hasProSkinTone;
    }

    @Override
    protected int getEditType() {
        return 47;
    }
}
