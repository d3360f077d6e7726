/*
 * Provides the video editor's blur panel, where the user places time segments on the timeline and
 * gives each one blur settings: a chosen shape with a normalized rectangle, or portrait (auto)
 * mode, plus blur and feathering intensities. Segments live in the shared SegmentPool singleton
 * and are mirrored into the activity's edit controller timeline. currentSegment tracks the segment
 * under the cursor and drives the shape list, the seek bars and the on-screen shape control. Each
 * finished user change writes into that segment's editInfo, requests a render and pushes a
 * snapshot of all blur segments onto a panel-local StepStacker. Undo and redo replay those
 * snapshots through applyStep, which reconciles the pool by segment id.
 */
package com.weltetec.xt.activity.video.panel;

import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.BlurShapeAdapter;
import com.weltetec.xt.bean.BlurShape;
import com.weltetec.xt.constant.PanelType;
import com.weltetec.xt.helper.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.helper.resource.BlurShapeRepository;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BlurEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.service.ai.AiBeautyManager;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.BlurShapeControlView;
import com.weltetec.xt.view.seekbar.SeekBarTarget;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Panel for the blur feature; it works only on blur segments, selected through the SegmentPool
 * blur lookups.
 */
public class EditBlurPanel extends BaseEditPanel {
    @BindView
    SmartRecyclerView shapesRv;

    @BindView
    ImageView blurSbIv;
    @BindView
    ImageView featheredSbIv;

    @BindView
    AdjustSeekBar blurSb;
    @BindView
    AdjustSeekBar featheredSb;

    /**
     * Clear button; its listener is attached in onShow and removed in onHide, and it is enabled
     * only while a segment is current.
     */
    @Deprecated
    ImageView clearButton;
    /**
     * Add button; onShapeSelected also triggers it programmatically to create a segment when none
     * covers the cursor.
     */
    @Deprecated
    ImageView addButton;

    /**
     * Shown and hidden together with the two intensity icons in setControlsVisible.
     */
    @BindView
    ImageView separateIv;

    private BlurShapeAdapter shapeAdapter;
    private BlurShapeControlView shapeControlView;

    /**
     * Panel-local undo history of SegmentStep snapshots; onShow seeds it with the activity's
     * current step, and onDone and onCancel clear it.
     */
    private StepStacker<SegmentStep<BlurEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Segment that every edit writes into; null when no segment has been selected at the cursor,
     * after its deletion, or while the panel is hidden.
     */
    private EditSegment<BlurEditInfo> currentSegment;
    /**
     * Shape last chosen in the list or read back from currentSegment by refreshShapeSelection.
     */
    private BlurShape currentShape;


    public EditBlurPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public PanelType getPanelType() {
        return null;
    }

    @Override
    protected int getEditType() {
        // Tags this panel's steps; undo, redo and the activity's current-step lookup are filtered
        // by this value.
        return 30;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_blur_panel;
    }

    @Override
    protected void onShow() {
        // Order matters: segments are made visible before one is selected at the cursor, and the
        // activity's step is pushed before undo/redo buttons are refreshed, so the local history
        // starts from the state the panel opened with.
        super.onShow();
        applyPanelType(getPanelType());
        setButtonListeners(true);

        setRenderEnabled(true);

        selectSegmentAt(getCurrentTime());
        refreshAll();
        setControlVisibility(View.VISIBLE);
        pushCurrentStep();
        updateUndoRedo();

        // Passing true forces the blur filter on for the whole time the panel is shown.
        refreshSeparateEnabled(true);

        notifyEditChanged();

        EventReporter.report("blur_enter", "3.3.0");
    }

    @Override
    protected void onHide() {
        // Clearing currentSegment makes the next onShow pick the segment again from the cursor
        // time; passing false to refreshSeparateEnabled leaves the filter on only if some segment
        // still has a used effect.
        super.onHide();
        hideButtons();
        setButtonListeners(false);
        setRenderEnabled(false);
        currentSegment = null;

        setControlVisibility(View.GONE);
        refreshSeparateEnabled(false);
    }

    @Override
    protected void onInit() {
        super.onInit();
        initListeners();
    }


    @Override
    public void onTouchEvent(MotionEvent event) {
        // Touches are ignored until an editor exists; only ACTION_DOWN and ACTION_UP change the
        // filter, so moves leave it as set by the press.
        if (editor == null) {
            return;
        }
        // The blur is switched off while pressed so the original can be compared.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getBlurFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getBlurFilter().setEnabled(true);
        }
    }

    @Override
    public void onSeek(long currentTimeUs) {
        // Release runs before select so that when the cursor moves into a gap, currentSegment is
        // cleared, which selectSegmentAt alone never does. Example: current segment spans 0 to 2 s
        // and the cursor seeks to 3 s inside another segment: release deselects the first, select
        // picks the second, and the UI refreshes once.
        if (shouldIgnore()) {
            return;
        }
        boolean releaseSegment = releaseSegmentOutside(currentTimeUs);
        boolean selectSegment = selectSegmentAt(currentTimeUs);
        if (selectSegment || releaseSegment) {
            refreshAll();
        }
    }

    @Override
    public void onStepRestored(EditStep step) {
        // The restored step is cast to a blur SegmentStep, so callers must only deliver steps of
        // this panel's edit type.
        applyStep((SegmentStep<BlurEditInfo>) step);
        notifyEditChanged();
    }

    @Override
    public void onSave() {
        // Counts each distinct choice once through the set: a portrait segment counts as auto
        // before its shape is checked. Example: segments using auto, shape A, shape A, auto report
        // auto once and shape A once, then the overall save event and the feature record.
        if (!hasEntered()) {
            return;
        }
        Set<String> set = new ArraySet<>(8);
        List<EditSegment<BlurEditInfo>> blurSegmentList = SegmentPool.getInstance().getBlurSegmentList();
        for (EditSegment<BlurEditInfo> editSegment : blurSegmentList) {
            if (editSegment.editInfo.usePortrait && !set.contains(BlurShape.getAutoBeanId())) {
                set.add(BlurShape.getAutoBeanId());
                EventReporter.report("blur_auto_save", "3.3.0");
            } else if (editSegment.editInfo.blurShape != null && !set.contains(editSegment.editInfo.blurShape.id)) {
                set.add(editSegment.editInfo.blurShape.id);
                EventReporter.report(String.format("blur_shape_%s_save", editSegment.editInfo.blurShape.name), "3.3.0");
            }
        }
        if (!set.isEmpty()) {
            EventReporter.report("savewith_blur", "3.3.0");
            recordFeatureUse(21);
        }
    }

    @Override
    public void onDone() {
        // The final snapshot is handed to the activity first, so reportUsage then reads the pool
        // in its committed state.
        super.onDone();
        restoreLastStep();
        reportUsage();
    }

    @Override
    public void onCancel() {
        // Reapplying the activity's stored step reverts the pool to the last committed blur state,
        // after which the local history is discarded.
        super.onCancel();
        applyStep((SegmentStep<BlurEditInfo>) activity.getCurrentStep(getEditType()));
        stepStacker.clear();
        EventReporter.report("blur_back", "3.3.0");
    }

    @Override
    public void onUndo(EditStep prev, EditStep current) {
        // While hidden this is an activity-level undo: the step is applied only if the undone step
        // was a blur step and the step now current is either none or also a blur step. A null
        // current step makes applyStep delete every blur segment.
        if (!isShowing()) {
            if ((prev != null && prev.editType == getEditType()) & (current == null || current.editType == getEditType())) {
                applyStep((SegmentStep<BlurEditInfo>) current);
            }
            return;
        }
        // While shown, undo walks the local stack instead; selection then follows the cursor, and
        // playback stops only when a different segment gets selected.
        applyStep(stepStacker.prev());
        long targetUs = getCurrentTime();
        releaseSegmentOutside(targetUs);
        selectAndStop(targetUs);
        updateUndoRedo();
        refreshAll();
    }

    @Override
    public void onRedo(EditStep next) {
        // Steps of other edit types are ignored; a null step passes through, and while hidden
        // applyStep(null) removes all blur segments.
        if (next != null && next.editType != getEditType()) {
            return;
        }
        if (!isShowing()) {
            applyStep((SegmentStep<BlurEditInfo>) next);
            return;
        }
        applyStep(stepStacker.next());
        long targetUs = getCurrentTime();
        releaseSegmentOutside(targetUs);
        selectAndStop(targetUs);
        updateUndoRedo();
        refreshAll();
    }

    @Override
    public void onTimeRangeChanged(long oldProgressUs, long oldStartUs, long oldEndUs, long oldDurationUs) {
    }

    @Override
    public void onPlayPause(long currentTimeUs) {
        if (shouldIgnore()) {
            return;
        }
        // Selection is redone on the main thread using the time at which the task runs, not the
        // currentTimeUs passed in.
        ThreadUtils.runOnMain(() -> {
            boolean selectSegment = selectSegmentAt(getCurrentTime());
            if (selectSegment) {
                refreshAll();
            }
        });
    }

    @Override
    public void onPlayStart() {
        if (shouldIgnore()) {
            return;
        }
        // Only deselects the segment on the timeline; currentSegment itself stays set during
        // playback.
        ThreadUtils.runOnMain(this::endCurrentSegment);
    }

    @Override
    public void onProgressUpdate(long oldProgressUs, long oldStartUs, long oldEndUs, long oldDurationUs, long progressUs, boolean seek) {

    }

    @Override
    public void onPlayProgress(long playingTargetUs, int targetIndex) {
        // Timeline progress is forwarded only while this panel is on screen.
        if (!isShowing()) {
            return;
        }
        activity.getEditController().updatePlayProgress();
    }

    private void applyStep(SegmentStep<BlurEditInfo> segmentStep) {
        // Ids are read before any change, so segments added below are never picked up by the
        // deletion loop. Example: pool ids {1, 2}, step ids {2, 3}: segment 2 is updated in place,
        // 3 is added, and 1 is deleted.
        List<Integer> blurSegmentsId = SegmentPool.getInstance().findBlurSegmentsId();
        // A null step or a step without segments falls through to the code below and deletes every
        // blur segment.
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<BlurEditInfo> editSegment : segmentStep.segments) {
                boolean found = false;
                for (Integer id : blurSegmentsId) {
                    if (editSegment.id == id) {
                        updateSegment(editSegment);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The step's segment is not in the pool yet, so it is added through
                    // addSegmentToPool rather than updated.
                    addSegmentToPool(editSegment);
                }
            }
            // Segments missing from the step are removed.
            for (Integer id : blurSegmentsId) {
                if (!segmentStep.isExistId(id)) {
                    deleteSegment(id);
                }
            }
            // Both paths end the same way: filter state is recomputed for whether the panel is
            // shown and a render is requested.
            refreshSeparateEnabled(isShowing());
            requestRender();
            return;
        }
        for (Integer id : blurSegmentsId) {
            deleteSegment(id);
        }
        refreshSeparateEnabled(isShowing());
        requestRender();
    }

    private void deleteSegment(int id) {
        // Removes the segment from the pool and the timeline, and drops currentSegment if it was
        // that segment so later edits do not write into it.
        SegmentPool.getInstance().deleteBlurSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getEditController().deleteSegment(id);
    }

    private boolean selectAndStop(long targetUs) {
        // Playback is stopped only when the selection actually changed, so a redo or undo that
        // lands on the same segment keeps playing.
        boolean selectSegment = selectSegmentAt(targetUs);
        if (selectSegment) {
            activity.stopVideo();
        }
        return selectSegment;
    }

    private boolean selectSegmentAt(long targetUs) {
        // Returns true only when a different segment becomes current; when no segment covers
        // targetUs, currentSegment is left unchanged and the method returns false. The previous
        // segment is deselected on the timeline before the new one is selected.
        EditSegment<BlurEditInfo> segment = SegmentPool.getInstance().findContainTimeBlurSegment(targetUs, 0);
        if (segment != null) {
            if (segment != currentSegment) {
                if (currentSegment != null) {
                    activity.getEditController().selectSegment(currentSegment.id, false);
                }
                activity.getEditController().selectSegment(segment.id, true);

                currentSegment = segment;
                return true;
            }
        }
        return false;
    }

    /**
     * Deselects the segment in the timeline and clears currentSegment.
     */
    private boolean releaseSegmentOutside(long targetUs) {
        // Returns true only when a segment was current and targetUs lies outside it; while the
        // cursor stays inside, nothing changes.
        if (currentSegment != null && !currentSegment.timeWithin(targetUs)) {
            activity.getEditController().selectSegment(currentSegment.id, false);
            currentSegment = null;
            return true;
        }
        return false;
    }

    private boolean endCurrentSegment() {
        // Returns false when nothing is current; otherwise the timeline deselects the segment
        // while currentSegment keeps pointing at it.
        if (currentSegment == null) {
            return false;
        }
        activity.getEditController().selectSegment(currentSegment.id, false);
        refreshAll();
        return true;
    }

    private void setRenderEnabled(boolean renderEnabled) {
        // Shows or hides every blur segment on the timeline in one call.
        List<Integer> blurSegmentsId = SegmentPool.getInstance().findBlurSegmentsId(0);
        activity.getEditController().setSegmentsVisible(blurSegmentsId, renderEnabled, -1);
    }

    private boolean addNewSegment() {
        long targetUs;
        // The start is 0 when shouldStartFromZero accepts the current segment ids, otherwise the
        // timeline cursor.
        if (shouldStartFromZero(SegmentPool.getInstance().findBlurSegmentsId(0))) {
            targetUs = 0L;
        } else {
            targetUs = activity.getEditController().getCursorTime();
        }
        long durationUs = editor.getDuration();

        // The new segment reaches up to the next segment or the end of the video.
        EditSegment<BlurEditInfo> nextSegment = SegmentPool.getInstance().findNextBlurSegment(targetUs, 0);
        // Example: cursor at 2 s, next segment starting at 5 s, video 10 s long: the new segment
        // spans 2 s to 5 s; with no later segment it spans 2 s to 10 s.
        long nextStartUs = nextSegment != null ? nextSegment.startTime : durationUs;

        // A span rejected by checkSegmentDuration creates nothing, and the caller reports the
        // failure.
        if (!checkSegmentDuration(targetUs, nextStartUs)) {
            return false;
        }
        EditSegment<BlurEditInfo> addSegment;
        EditSegment<BlurEditInfo> curSegment = SegmentPool.getInstance().findContainTimeBlurSegment(targetUs, 0);
        // Inside an existing segment the new one starts from instanceCopy(false) of it, so it
        // carries those blur settings but gets its own start and end times.
        if (curSegment != null) {
            addSegment = curSegment.instanceCopy(false);

            addSegment.startTime = targetUs;
            addSegment.endTime = nextStartUs;
        } else {
            addSegment = new EditSegment<>();
            addSegment.startTime = targetUs;
            addSegment.endTime = nextStartUs;
            // Outside any segment the new one starts with default blur info for target index 0.
            BlurEditInfo blurEditInfo = new BlurEditInfo();
            blurEditInfo.targetIndex = 0;
            addSegment.editInfo = blurEditInfo;
        }

        SegmentPool.getInstance().addBlurSegment(addSegment);

        activity.getEditController().addSegment(addSegment.id, addSegment.startTime, addSegment.endTime, durationUs, true);

        // The new segment becomes current, so the shape or intensity chosen next applies to it.
        currentSegment = addSegment;
        return true;
    }

    private void addSegmentToPool(EditSegment<BlurEditInfo> editSegment) {
        // The pool stores instanceCopy(true) of the step's segment, not the step's own object; the
        // timeline entry is visible only if the panel is showing.
        SegmentPool.getInstance().addBlurSegment(editSegment.instanceCopy(true));
        activity.getEditController().restoreSegment(editSegment.id, editSegment.startTime, editSegment.endTime, editor.getDuration(), isShowing(), false);
    }

    private void updateSegment(EditSegment<BlurEditInfo> editSegment) {
        // Only called for ids applyStep found in the pool, so segment is expected to exist; fields
        // are copied into the existing pool object, which keeps currentSegment and other
        // references valid.
        EditSegment<BlurEditInfo> segment = SegmentPool.getInstance().findBlurSegment(editSegment.id);
        segment.editInfo.updateInfo(editSegment.editInfo);
        segment.startTime = editSegment.startTime;
        segment.endTime = editSegment.endTime;
        activity.getEditController().updateSegment(editSegment.id, editSegment.startTime, editSegment.endTime);
    }

    private void hideButtons() {
        // INVISIBLE keeps the buttons' layout space while hiding them.
        clearButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
    }

    private void setButtonListeners(boolean set) {
        if (set) {
            addButton.setOnClickListener(addClickListener);
            clearButton.setOnClickListener(deleteClickListener);
        } else {
            addButton.setOnClickListener(null);
            clearButton.setOnClickListener(null);
        }
    }

    private void refreshSeparateEnabled(boolean clearDisable) {
        // true forces the filter on; false turns it on only if some segment's editInfo reports
        // isUsed, and off otherwise.
        if (clearDisable) {
            editor.getBlurFilter().setEnabled(true);
        } else {
            boolean enable = false;
            for (EditSegment<BlurEditInfo> segment : SegmentPool.getInstance().getBlurSegmentList()) {
                if (segment.editInfo != null && segment.editInfo.isUsed()) {
                    enable = true;
                    break;
                }
            }
            editor.getBlurFilter().setEnabled(enable);
        }
    }

    @Override
    protected void onDeleteConfirm(boolean positive) {
        // Declining the dialog, or having no current segment, leaves everything as it is.
        if (!positive) {
            return;
        }
        if (currentSegment == null) {
            return;
        }
        deleteSegment(currentSegment.id);
        refreshAll();
        requestRender();
        // The snapshot is pushed after deletion, so undo brings the segment back.
        pushSegmentSnapshot();
    }

    private void initShapeControl() {
        // Built once: a full-size overlay sized to the renderer's render size, added to the
        // control layout and kept hidden until onShow makes it visible.
        if (shapeControlView != null) {
            return;
        }
        Size wh = editor.getRenderer().getRenderSize();
        shapeControlView = new BlurShapeControlView(activity, wh.getWidth(), wh.getHeight());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        shapeControlView.setLayoutParams(layoutParams);
        getControlLayout().addView(shapeControlView);
        shapeControlView.setControlListener(shapeControlListener);
        shapeControlView.setVisibility(View.GONE);
    }

    private void initListeners() {
        initShapeList();
        initShapeControl();

        // The blur icon starts selected, so the blur seek bar is the one shown first.
        blurSbIv.setSelected(true);
        blurSbIv.setOnClickListener(blurIconClickListener);
        featheredSbIv.setOnClickListener(featherIconClickListener);

        blurSb.setSeekBarListener(blurSeekBarListener);
        featheredSb.setSeekBarListener(featherSeekBarListener);
    }

    private void initShapeList() {
        shapeAdapter = new BlurShapeAdapter();
        shapeAdapter.setSingleSelect(true);
        // The listener's return value is onShapeSelected's result, false when no segment could be
        // found or created.
        shapeAdapter.setOnShapeSelectListener((position, shape, userClick) -> {
            return onShapeSelected(position, shape, userClick);
        });

        shapesRv.setHasFixedSize(true);
        shapesRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        shapesRv.setSpeed(0.5f);
        ((SimpleItemAnimator) shapesRv.getItemAnimator()).setSupportsChangeAnimations(false);
        shapesRv.setAdapter(shapeAdapter);

        // Shapes load off the main thread and are handed to the adapter on the UI thread; a panel
        // destroyed meanwhile drops the result.
        ThreadUtils.runInBackground(() -> {
            final List<BlurShape> list = BlurShapeRepository.loadShapes(false);
            if (isDestroyed()) {
                return;
            }
            activity.runOnUiThread(() -> shapeAdapter.setData(list));
        });
        EventReporter.report("blur_shape_none", "3.3.0");
    }

    private void refreshAll() {
        // refreshShapeSelection runs first because it also updates currentShape from the current
        // segment.
        refreshShapeSelection();
        refreshClearButton();
        refreshSeekBars();
        refreshButtons();
        refreshShapeState();
    }

    private void refreshShapeSelection() {
        // Mapping: no current segment or no shape without portrait selects the none entry,
        // portrait without a shape selects the auto entry, and otherwise the shape's own id is
        // selected.
        if (shapeAdapter == null) {
            return;
        }
        if (currentSegment == null) {
            shapeAdapter.setSelectedId(BlurShape.getNoneBeanId());
            return;
        }
        currentShape = currentSegment.editInfo.blurShape;
        boolean usePortrait = currentSegment.editInfo.usePortrait;
        if (currentShape == null) {
            shapeAdapter.setSelectedId(usePortrait ? BlurShape.getAutoBeanId() : BlurShape.getNoneBeanId());
        } else {
            shapeAdapter.setSelectedId(currentShape.id);
        }
    }

    private void refreshButtons() {
        // Both buttons appear only while at least one blur segment exists.
        boolean hasSegment = !SegmentPool.getInstance().findBlurSegmentsId().isEmpty();
        clearButton.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
        addButton.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
    }


    private void refreshClearButton() {
        clearButton.setEnabled(currentSegment != null);
    }

    private void refreshShapeState() {
        // The shape control accepts touches only for a segment with a shape, and is loaded with
        // that segment's stored rectangle.
        boolean isShapeSegment = currentSegment != null && currentSegment.editInfo.blurShape != null;
        setControlRespond(isShapeSegment);
        if (isShapeSegment) {
            shapeControlView.setNormalizedShapeRect(currentSegment.editInfo.normalizedShapeRect);
            activity.onShapeShown();
        }
    }

    private void refreshSeekBars() {
        // Bars and icons are shown only for a current segment that has a shape or uses portrait
        // mode.
        boolean seekBarVisible = currentSegment != null && (currentSegment.editInfo.blurShape != null || currentSegment.editInfo.usePortrait);
        if (!seekBarVisible) {
            blurSb.setVisibility(View.INVISIBLE);
            featheredSb.setVisibility(View.INVISIBLE);
            setControlsVisible(false);
            return;
        }
        setControlsVisible(true);

        if (blurSbIv.isSelected()) {
            blurSb.setVisibility(View.VISIBLE);
            featheredSb.setVisibility(View.INVISIBLE);

            // Intensities are stored in 0 to 1 and scaled to the bar, truncating; for example
            // 0.456 with a maximum of 100 gives progress 45.
            int relativeProgress = (int) (currentSegment.editInfo.blurIntensity * blurSb.getMax());
            blurSb.setProgress(relativeProgress);
        } else if (featheredSbIv.isSelected()) {
            featheredSb.setVisibility(View.VISIBLE);
            blurSb.setVisibility(View.INVISIBLE);

            int relativeProgress = (int) (currentSegment.editInfo.featheredIntensity * featheredSb.getMax());
            featheredSb.setProgress(relativeProgress);
        }
    }

    private void reportUsage() {
        EventReporter.report("blur_done", "3.3.0");
        Set<String> set = new ArraySet<>(8);
        List<EditSegment<BlurEditInfo>> blurSegmentList = SegmentPool.getInstance().getBlurSegmentList();
        // Segments are counted per targetIndex, so each segment's index must lie within 0 to
        // TARGET_COUNT - 1.
        final int targetCount = EditConstants.TARGET_COUNT;
        int[] effectCountArray = new int[targetCount];
        for (EditSegment<BlurEditInfo> editSegment : blurSegmentList) {
            // Same once-per-choice rule as onSave, reported with done events instead.
            if (editSegment.editInfo.usePortrait && !set.contains(BlurShape.getAutoBeanId())) {
                set.add(BlurShape.getAutoBeanId());
                EventReporter.report("blur_auto_done", "3.3.0");
            } else if (editSegment.editInfo.blurShape != null && !set.contains(editSegment.editInfo.blurShape.id)) {
                set.add(editSegment.editInfo.blurShape.id);
                EventReporter.report(String.format("blur_shape_%s_done", editSegment.editInfo.blurShape.name), "3.3.0");
            }
            effectCountArray[editSegment.editInfo.targetIndex]++;
        }
        if (!set.isEmpty()) {
            EventReporter.report("blur_donewithedit", "3.3.0");
        }
        // Each non-empty target reports one bucket: 1 to 3, 4 to 6, 7 to 9, 10 to 12, 13 to 20, 21
        // to 30, and above 30. Example: 7 segments on one target report the 9 bucket.
        for (int effectCount : effectCountArray) {
            if (effectCount == 0) {
                continue;
            }
            if (effectCount > 30) {
                EventReporter.report("blur_effect_30max", "3.3.0");
            } else if (effectCount > 20) {
                EventReporter.report("blur_effect_30", "3.3.0");
            } else if (effectCount > 12) {
                EventReporter.report("blur_effect_20", "3.3.0");
            } else if (effectCount > 9) {
                EventReporter.report("blur_effect_12", "3.3.0");
            } else if (effectCount > 6) {
                EventReporter.report("blur_effect_9", "3.3.0");
            } else if (effectCount > 3) {
                EventReporter.report("blur_effect_6", "3.3.0");
            } else if (effectCount > 0) {
                EventReporter.report("blur_effect_3", "3.3.0");
            }
        }
    }

    private void updateUndoRedo() {
        // The activity's buttons mirror whether the local stack can move back or forward.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void restoreLastStep() {
        // The top snapshot is compared by reference with the activity's step; opening the panel
        // and pressing done with no change leaves the step pushed by pushCurrentStep on top, so
        // nothing new is pushed.
        EditStep curEditStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (curEditStep == null || curEditStep == activity.getCurrentStep(getEditType())) {
            return;
        }
        activity.pushStep(curEditStep);
    }

    private void pushSegmentSnapshot() {
        // Stores instanceCopy(true) of every pool segment rather than the pool objects, then
        // refreshes the undo/redo buttons.
        List<EditSegment<BlurEditInfo>> blurSegmentList = SegmentPool.getInstance().getBlurSegmentList();
        List<EditSegment<BlurEditInfo>> tmpSegments = new ArrayList<>(blurSegmentList.size());
        for (EditSegment<BlurEditInfo> editSegment : blurSegmentList) {
            tmpSegments.add(editSegment.instanceCopy(true));
        }
        SegmentStep<BlurEditInfo> segmentStep = new SegmentStep<>(getEditType(), tmpSegments, 0);
        stepStacker.push(segmentStep);
        updateUndoRedo();
    }

    private void pushCurrentStep() {
        // Seeds the local history with the activity's committed blur step; the cast assumes a step
        // of this edit type.
        EditStep curStep = activity.getCurrentStep(getEditType());
        stepStacker.push((SegmentStep<BlurEditInfo>) curStep);
    }

    private final View.OnClickListener addClickListener = v -> {
        // Clicks do nothing until the editor exists and is prepared.
        if (editor == null) {
            return;
        }
        if (!editor.isPrepared()) {
            return;
        }
        activity.setEdited(true);
        // A successful add pushes its own snapshot; the generic add event is reported whether or
        // not a segment was created.
        boolean addNewSegment = addNewSegment();
        if (addNewSegment) {
            onSegmentAdded();
            pushSegmentSnapshot();
        } else {
            EventReporter.report("blur_add_fail", "3.3.0");
        }
        EventReporter.report("blur_add", "3.3.0");
    };
    private final View.OnClickListener deleteClickListener = v -> {
        // Playback stops before the confirmation dialog opens; deletion happens in
        // onDeleteConfirm.
        if (currentSegment == null) {
            return;
        }
        activity.stopVideo();
        showDeleteDialog();
    };

    private final View.OnClickListener blurIconClickListener = v -> {
        // The two icons toggle as a pair, so exactly one bar is chosen for refreshSeekBars.
        blurSbIv.setSelected(true);
        featheredSbIv.setSelected(false);
        refreshSeekBars();
    };
    private final View.OnClickListener featherIconClickListener = v -> {
        blurSbIv.setSelected(false);
        featheredSbIv.setSelected(true);
        refreshSeekBars();
    };

    /**
     * While dragging, each change is written and rendered without a snapshot; only stopping the
     * touch pushes one, so a whole drag becomes a single undo step. Example: progress 25 of a
     * maximum of 100 stores 0.25.
     */
    private final AdjustSeekBar.AdjustSeekBarListener blurSeekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            float value = (float) progress / seekBar.getMax();
            setBlurIntensity(value);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            // With no current segment the bar snaps back to 0 and nothing is recorded.
            if (currentSegment == null) {
                seekBar.setRelativeProgress(0, false);
                return;
            }
            float value = (float) seekBar.getProgress() / seekBar.getMax();
            setBlurIntensity(value);
            pushSegmentSnapshot();
        }
    };
    /**
     * Same drag-then-snapshot pattern as the blur bar, writing the feathering intensity.
     */
    private final AdjustSeekBar.AdjustSeekBarListener featherSeekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            float value = (float) progress / seekBar.getMax();
            setFeatheredIntensity(value);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            if (currentSegment == null) {
                seekBar.setRelativeProgress(0, false);
                return;
            }
            float value = (float) seekBar.getProgress() / seekBar.getMax();
            setFeatheredIntensity(value);
            pushSegmentSnapshot();
        }
    };

    private boolean onShapeSelected(int position, BlurShape shape, boolean userClick) {
        activity.setEdited(true);
        // Selection is refreshed at the cursor first; with no segment there, clicking the add
        // button runs the full add flow, including its own snapshot.
        selectSegmentAt(getCurrentTime());
        if (currentSegment == null) {
            addButton.callOnClick();
        }
        if (currentSegment == null) {
            // Still no segment, for example when the span was too short, so the selection is
            // refused.
            return false;
        }
        shapesRv.smoothScrollToMiddle(position);
        currentShape = shape;
        // The auto entry switches to portrait mode and makes the shape control ignore touches; any
        // other entry, including the null none entry, goes through setShapeMode.
        if (shape != null && shape.isAutoBean()) {
            setPortraitMode();
            setControlRespond(false);
            EventReporter.report("blur_auto", "3.3.0");
        } else {
            setShapeMode(shape);
            applyShapeSize(shape);

            setControlRespond(true);
            if (shape != null) {
                activity.onShapeShown();
            }
            EventReporter.report("blur_shape_" + (shape == null ? "none" : shape.name), "3.3.0");
        }
        if (editor != null) {
            editor.setNeedsUpdate(true);
        }

        refreshAll();
        // A second snapshot records the shape choice, so undo first reverts the shape and then the
        // added segment.
        pushSegmentSnapshot();
        return true;
    }

    private void applyShapeSize(BlurShape shape) {
        // A null shape leaves the control's ratio unchanged.
        if (shape != null) {
            shapeControlView.setShapeRatio(shape.widthRadio, shape.heightRadio);
        }
    }

    private void setShapeMode(BlurShape blurShape) {
        if (currentSegment == null) {
            return;
        }
        // Shape and portrait modes exclude each other; the control's current rectangle becomes the
        // segment's shape area.
        currentSegment.editInfo.usePortrait = false;
        currentSegment.editInfo.blurShape = blurShape;
        currentSegment.editInfo.normalizedShapeRect = shapeControlView.getNormalizedShapeRect();
    }

    private void setPortraitMode() {
        if (currentSegment == null) {
            return;
        }
        // The stored rectangle is kept, so switching back to a shape later starts from a fresh
        // read of the control.
        currentSegment.editInfo.usePortrait = true;
        currentSegment.editInfo.blurShape = null;
    }

    private void setControlsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the row layout stable when the controls hide.
        blurSbIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        featheredSbIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        separateIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setControlVisibility(int visibility) {
        // Both helpers tolerate a control view that has not been created yet.
        if (shapeControlView != null) {
            shapeControlView.setVisibility(visibility);
        }
    }

    private void setControlRespond(boolean respond) {
        if (shapeControlView != null) {
            shapeControlView.setRespondEvent(respond);
        }
    }

    private final BlurShapeControlView.ShapeControlListener shapeControlListener = new BlurShapeControlView.ShapeControlListener() {

        @Override
        public void onControlEnd(RectF shapeRef) {
            // One snapshot per finished gesture on the shape control, pushed even when no segment
            // is current.
            pushSegmentSnapshot();
        }

        @Override
        public void onShapeChanged(RectF normalizedShapeRect) {
            // Live updates during a gesture only change the rectangle and render, with no history
            // entry.
            if (currentSegment == null) {
                return;
            }
            currentSegment.editInfo.normalizedShapeRect = normalizedShapeRect;
            requestRender();
        }
    };

    private void setBlurIntensity(float progress) {
        // Values from the seek bars lie in 0 to 1; with no current segment the change is dropped.
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.blurIntensity = progress;
        requestRender();
    }

    private void setFeatheredIntensity(float progress) {
        // Same rule as setBlurIntensity for the feathering value.
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.featheredIntensity = progress;
        requestRender();
    }

    private void notifyEditChanged() {
        // The AI beauty manager is refreshed on every call; the timeline switches to segment mode
        // only while the panel is shown.
        AiBeautyManager.getInstance().refresh();
        if (isShowing()) {
            activity.getEditController().setMode(SeekBarTarget.SeekBarMode.SEGMENT, false);
        }
    }

}
