/*
 * Drives skin-color editing on a video timeline. Each time range (a segment) carries a color and
 * an intensity, is held in the shared SegmentPool, and is mirrored onto the activity's segment
 * controller and the player's skin module. Any color choice, whether from the list, the palette or
 * the eyedropper, first makes sure a segment covers the playhead. If none does, it creates one
 * that runs to the next segment or to the end of the video, writes the choice into it, and pushes
 * a snapshot of all skin segments onto a local step stack. While the panel is open, undo and redo
 * walk that stack and reconcile the pool with the chosen snapshot through restoreSegments; while
 * it is closed, they apply the activity's own steps. Done hands the newest local step to the
 * activity and logs usage, and cancel restores the activity's last skin step.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.BaseSelectAdapter;
import com.weltetec.xt.adapter.SkinColorAdapter;
import com.weltetec.xt.bean.SkinColorBean;
import com.weltetec.xt.edit.manager.EditManager;
import com.weltetec.xt.enums.FeatureType;
import app.analytics.AnalyticsManager;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.SkinColorConfig;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.SkinEditInfo;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.render.video.player.FrameReader;
import com.weltetec.xt.render.video.player.VideoPlayer;
import com.weltetec.xt.util.AnimUtil;
import app.util.ColorUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.RegionTouchView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.manual.ColorPickerControlView;
import com.weltetec.xt.view.seekbar.SegmentSeekBar;
import com.weltetec.xt.view.skin.SkinColorPaletteView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditSkinPanel extends BaseVideoEditPanel {
    /**
     * Local undo history for one panel session. onShow seeds it with the activity's current skin
     * step, each committed edit pushes a snapshot, and it is emptied on cancel and on done.
     */
    private final StepStacker<SegmentStep<SkinEditInfo>> skinStepStacker = new StepStacker<>();
    private SkinColorAdapter colorsAdapter;
    /**
     * List item currently marked as selected. It stays null until loadSelectedColor or a user pick
     * sets it, and selectDefaultColor only acts while it is null.
     */
    private SkinColorBean selectedColor;
    /**
     * Created lazily by ensureColorPicker the first time the eyedropper is shown. After that it is
     * reused and only its visibility is toggled.
     */
    private ColorPickerControlView colorPickerView;
    /**
     * Non-null only while the eyedropper overlay is up: updateRegionTouchView creates it on show
     * and dismisses and nulls it on hide.
     */
    private RegionTouchView regionTouchView;
    /**
     * Pool segment that intensity and color edits are written into. It is set when the playhead
     * lands in a segment or a new one is created, and cleared on hide or when a segment with its
     * id is deleted.
     */
    private EditSegment<SkinEditInfo> currentSegment;
    @BindView(R.id.clTopBar)
    SmartConstraintLayout clTopBar;
    @BindView(R.id.redoIv)
    ImageView redoIv;
    @BindView(R.id.undoIv)
    ImageView undoIv;
    @BindView(R.id.contrastIv)
    ImageView contrastIv;
    @BindView(R.id.playIv)
    ImageView playIv;
    @BindView(R.id.sbIconIv)
    ImageView sbIconIv;
    @BindView(R.id.adjustSb)
    AdjustSeekBar adjustSb;
    @BindView(R.id.colorsRv)
    SmartRecyclerView colorsRv;
    @BindView(R.id.colorPaletteView)
    SkinColorPaletteView colorPaletteView;

    /**
     * True only for a non-pro user with at least one colored skin segment. isProUsed reports it,
     * and updateColorState passes it to the activity.
     */
    private boolean hasSkinColor;

    public EditSkinPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getEditType() {
        return 28;
    }

    @Override
    protected int getViewStubId() {
        return R.id.stub_skin_panel;
    }

    @Override
    public FeatureType getFeatureType() {
        return FeatureType.SKIN;
    }


    @Override
    protected void onHide() {
        super.onHide();
        setColorPickerShown(false);
        setPaletteVisible(false);
        adjustSb.setVisibility(View.GONE);
        setSegmentsVisible(false);
        currentSegment = null;
        updateHasEffectState(false);
    }

    @Override
    protected void onInit() {
        // The renderer's texture rect is handed to the transform helper as its image rect.
        // pickColorAt relies on that helper to map screen touches back into image pixels.
        super.onInit();
        setupColorList();
        setupPalette();
        int[] textureRect = videoPlayer.getRenderer().getTextureRect();
        activity.getTransformHelper().setImageRect(textureRect[0], textureRect[1],
                textureRect[2], textureRect[3]);
    }

    @Override
    protected void onShow() {
        // Order matters here. Segments are shown and the one under the playhead selected before
        // refreshSelection reads currentSegment, and the activity's step is pushed as the stack's
        // base before updateUndoRedo reads hasPrev and hasNext. The final call keeps the skin
        // module on for as long as the panel is open.
        super.onShow();
        onFeatureEnter(getFeatureType());
        setSegmentsVisible(true);
        selectSegmentAt(getCurrentTime());
        refreshSelection();
        pushCurrentStep();
        updateUndoRedo();
        resetSegmentState();
        updateHasEffectState(true);

        AnalyticsManager.logEvent("skin_enter", "3.2.0");
    }

    @Override
    protected void onDeleteSegment(boolean varied) {
        if (!varied) {
            return;
        }
        EditSegment<SkinEditInfo> segment = currentSegment;
        if (segment == null) {
            return;
        }

        deleteSegmentById(segment.id);
        refreshSelection();
        pushSegmentSnapshot();
        requestRender();
        updateColorState();
    }

    @Override
    public void onCancel() {
        // Rolls the pool back to the activity's last skin step, which discards everything done in
        // this session. The local stack is then cleared, and the list selection and pro flag are
        // recomputed from the restored segments.
        super.onCancel();
        restoreSegments((SegmentStep<SkinEditInfo>) activity.peekEditStep(getEditType()));
        skinStepStacker.clear();
        loadSelectedColor();
        updateColorState();

        AnalyticsManager.logEvent("skin_back", "3.2.0");
    }

    @Override
    public void onDone() {
        // A palette that is still open is confirmed first, so its color lands in the custom slot.
        // After the base class finishes, discardLastStep hands the newest local snapshot to the
        // activity.
        onPaletteColorPicked(colorPaletteView.getColor());

        super.onDone();
        discardLastStep();
        reportDoneEvents();
    }

    @Override
    public void onProStateChanged() {
        // Runs only after init. A change of pro status can flip hasSkinColor, since colored
        // segments only count for non-pro users.
        if (isInitialized()) {
            updateColorState();
        }
    }

    @Override
    public void onRedo(EditStep step) {
        if (step != null && step.editType != getEditType()) {
            return;
        }
        if (!isSelected()) {
            restoreSegments((SegmentStep<SkinEditInfo>) step);
            updateColorState();
            return;
        }
        restoreSegments(skinStepStacker.next());

        // After the pool changes, the segment under the playhead is reselected. Playback stops
        // only if that selection actually changed.
        long frameTime = getCurrentTime();
        isSegmentValidAt(frameTime);
        selectSegmentAndStop(frameTime);

        updateUndoRedo();
        refreshSelection();
        updateColorState();
    }

    @Override
    public void onRestoreStep(EditStep step) {
        // Applies an activity step as a whole and resets edit state. The skin module ends enabled
        // according to whether the panel is open, through restoreSegments.
        restoreSegments((SegmentStep<SkinEditInfo>) step);
        resetSegmentState();
        updateColorState();
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        // hasEffect is reassigned for each non-null segment, but the loop breaks at the first
        // colored one, so it ends true exactly when some segment has a non-empty color. For
        // example, colors "" then "#ffffff" give false, then true, and the loop stops there.
        boolean hasEffect = false;
        List<EditSegment<SkinEditInfo>> segments = SegmentPool.getInstance().getSkinSegmentList();
        for (EditSegment<SkinEditInfo> segment : segments) {
            if (segment == null) {
                continue;
            }
            SkinEditInfo editInfo = segment.editInfo;
            hasEffect = (editInfo != null && !TextUtils.isEmpty(editInfo.colorString));
            if (hasEffect) {
                break;
            }
        }
        if (hasEffect) {
            AnalyticsManager.logEvent("skin_save", "3.2.0");

            // Uses the same id that updateColorState passes to updateProFeature.
            recordFeatureSaved(34);
        }
    }

    @Override
    public boolean isProUsed() {
        return hasSkinColor;
    }

    @Override
    public void onContrastTouch(MotionEvent ev) {
        if (videoPlayer == null) {
            return;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            videoPlayer.getSkinModule().setEnabled(false);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            videoPlayer.getSkinModule().setEnabled(isSelected());
        }
    }

    @Override
    public void onSeek(long frameTime) {
        // isSegmentValidAt returns true, so every seek while the panel is open refreshes the list
        // selection and intensity bar, not only seeks that move into another segment.
        if (!isSelected() || isReleased()) {
            return;
        }
        boolean isValidSegment = isSegmentValidAt(frameTime);
        boolean isSegmentSelected = selectSegmentAt(frameTime);

        boolean shouldRefresh = isSegmentSelected || isValidSegment;
        if (shouldRefresh) {
            refreshSelection();
        }
    }

    @Override
    public void onUndo(EditStep prev, EditStep cur) {
        if (!isSelected()) {
            if ((prev != null && prev.editType == getEditType()) && (cur == null || cur.editType == getEditType())) {
                restoreSegments((SegmentStep<SkinEditInfo>) cur);
                updateColorState();
            }
            return;
        }

        // Steps the local stack back one entry and rebuilds the pool from it. The rest mirrors
        // onRedo.
        restoreSegments(skinStepStacker.prev());

        long frameTime = getCurrentTime();
        isSegmentValidAt(frameTime);
        selectSegmentAndStop(frameTime);

        updateUndoRedo();
        refreshSelection();
        updateColorState();
    }

    @Override
    public void onSegmentMoved(long startTime, long endTime, long toStart, long toEnd, long fixDuration, boolean lastSegment) {
    }

    @Override
    public void onSegmentTimeChanged(long da, long speedId, long startTime, long endTime) {
    }

    @Override
    public void onPlayStart() {
        if (!isSelected() || isReleased()) {
            return;
        }
        ThreadUtils.runOnMain(this::isPanelActive);
    }

    @Override
    public void onPlayPaused(long frameTime) {
        if (isReleased() || !isSelected()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            boolean isSegmentSelected = selectSegmentAt(getCurrentTime());
            if (isSegmentSelected) refreshSelection();
        });
    }

    @Override
    public void onPlayProgress(long currentUs, int playState) {
        if (!isSelected()) {
            return;
        }
        onFrameTimeUpdate(videoPlayer.getPlayTime());
        activity.getSegmentController().refreshCursor();
    }

    private void onFrameTimeUpdate(long currentUs) {

    }

    private void updateColorState() {
        // Pro users always end with false. For others, the first segment with a non-empty color
        // string sets the flag and stops the scan.
        hasSkinColor = false;
        if (!VipManager.getInstance().isPro()) {
            List<EditSegment<SkinEditInfo>> skinSegments = SegmentPool.getInstance().getSkinSegmentList();
            for (EditSegment<SkinEditInfo> segment : skinSegments) {
                String colorString = segment.editInfo.colorString;
                if (TextUtils.isEmpty(colorString)) {
                    continue;
                }
                hasSkinColor = true;
                break;
            }
        }
        activity.updateProFeature(34, hasSkinColor, false);
    }

    private void pushCurrentStep() {
        // The activity's latest skin step becomes the base of the local stack, so undoing all the
        // way back restores the state the panel opened with.
        SegmentStep<SkinEditInfo> segmentStep = (SegmentStep<SkinEditInfo>) activity.peekEditStep(getEditType());
        skinStepStacker.push(segmentStep);
    }

    private void discardLastStep() {
        // The current step is read before the stack is cleared. It is pushed to the activity only
        // if it is a different object from the activity's own current step, so opening and closing
        // without edits adds nothing, because the only entry is the one pushCurrentStep took from
        // the activity.
        EditStep step = skinStepStacker.peekCurrent();
        skinStepStacker.clear();
        if (step != null && step != activity.peekEditStep(getEditType())) {
            activity.pushEditStep(step);
        }
    }

    private void pushSegmentSnapshot() {
        // Wraps the instanceCopy of every pool segment in a step of this panel's type. It is
        // called after each committed edit so the stack holds one entry per edit, and the undo and
        // redo buttons are refreshed right after the push.
        List<EditSegment<SkinEditInfo>> skinSegments = SegmentPool.getInstance().getSkinSegmentList();
        List<EditSegment<SkinEditInfo>> segments = new ArrayList<>(skinSegments.size());
        for (EditSegment<SkinEditInfo> segment : skinSegments) {
            segments.add(segment.instanceCopy(true));
        }
        SegmentStep<SkinEditInfo> segmentStep = new SegmentStep<>(getEditType(), segments, 0);
        skinStepStacker.push(segmentStep);
        updateUndoRedo();
    }

    private void addSegmentToPool(EditSegment<SkinEditInfo> segment) {
        // The pool receives the instanceCopy result, not the step's own segment object. The
        // segment is editable on the timeline only when its target index is 0 and the panel is
        // open.
        SegmentPool.getInstance().addSkinSegment(segment.instanceCopy(true));
        boolean editTab = segment.editInfo.targetIndex == 0 && isSelected();
        activity.getSegmentController().restoreSegment(
                segment.id, segment.startTime, segment.endTime,
                videoPlayer.getDuration(), editTab, false
        );
    }

    private void updateSegment(EditSegment<SkinEditInfo> segment) {
        // Writes the step's values into the pool's existing segment object rather than replacing
        // it. Any reference such as currentSegment therefore keeps pointing at the live pool
        // entry.
        EditSegment<SkinEditInfo> segmentCache = SegmentPool.getInstance().findSkinSegment(segment.id);
        segmentCache.editInfo.changeIntensity(segment.editInfo);
        segmentCache.startTime = segment.startTime;
        segmentCache.endTime = segment.endTime;
        activity.getSegmentController().updateSegmentTime(segment.id, segment.startTime, segment.endTime);
    }

    private void restoreSegments(SegmentStep<SkinEditInfo> segmentStep) {
        // Reconciles the pool with a step in three passes: ids in both are updated in place, ids
        // only in the step are added, and ids only in the pool are deleted. For example, pool
        // {1,2} and step {2,3} update 2, add 3 and delete 1. A null step or segment list deletes
        // every pool segment.
        List<Integer> poolIdList = SegmentPool.getInstance().findSkinSegmentsId();
        if (segmentStep == null || segmentStep.segments == null) {
            for (Integer idInPool : poolIdList) {
                deleteSegmentById(idInPool);
            }
        } else {
            for (EditSegment<SkinEditInfo> segment : segmentStep.segments) {
                boolean isContain = false;
                // poolIdList was captured before any additions, so segments added in this pass are
                // never matched here or removed by the deletion pass below.
                for (int id : poolIdList) {
                    if (segment.id == id) {
                        updateSegment(segment);
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    addSegmentToPool(segment);
                }
            }
            for (Integer idInPool : poolIdList) {
                if (!segmentStep.isExistId(idInPool)) {
                    deleteSegmentById(idInPool);
                }
            }
        }
        updateHasEffectState(isSelected());
        requestRender();
    }

    private void deleteSegmentById(int id) {
        // Also drops currentSegment when it is the segment being deleted, so later edits cannot
        // land on a segment that is no longer in the pool.
        SegmentPool.getInstance().deleteSkinSegment(id);
        EditSegment<SkinEditInfo> curSegment = currentSegment;
        if (curSegment != null && curSegment.id == id) {
            currentSegment = null;
        }
        activity.getSegmentController().deleteSegment(id);
    }

    private void resetSegmentState() {
        // The timeline switches to segment mode only while the panel is open; otherwise only the
        // edit state is reset.
        EditManager.getInstance().resetState();
        if (isSelected()) {
            activity.getSegmentController().setSeekBarMode(SegmentSeekBar.SeekBarMode.SEGMENT);
        }
    }

    private void updateHasEffectState(boolean editTab) {
        // Inside the panel the skin module is always enabled. Outside it is enabled only if some
        // segment with edit info has a non-empty color, found with the same first-match scan as
        // onSave.
        if (editTab) {
            videoPlayer.getSkinModule().setEnabled(true);
        } else {
            boolean hasEffect = false;
            List<EditSegment<SkinEditInfo>> segments = SegmentPool.getInstance().getSkinSegmentList();
            for (EditSegment<SkinEditInfo> segment : segments) {
                SkinEditInfo editInfo = segment.editInfo;
                if (editInfo == null) {
                    continue;
                }
                hasEffect = !TextUtils.isEmpty(editInfo.colorString);
                if (hasEffect) {
                    break;
                }
            }
            videoPlayer.getSkinModule().setEnabled(hasEffect);
        }
    }

    private void updateUndoRedo() {
        activity.updateUndoRedoState(skinStepStacker.hasPrev(), skinStepStacker.hasNext());
    }

    private boolean isSegmentValidAt(long frameTime) {
        return true;
    }

    private boolean selectSegmentAt(long frameTime) {
        // Finds the pool segment containing frameTime. If it differs from currentSegment, the old
        // one is deselected on the controller, the new one selected, and true returned. If no
        // segment contains the time, currentSegment is left as it was and false is returned, so a
        // stale selection can survive here.
        boolean changed = false;
        EditSegment<SkinEditInfo> segment = SegmentPool.getInstance().findContainTimeSkinSegment(frameTime, 0);
        if (segment != null) {
            if (segment != currentSegment) {
                if (currentSegment != null) {
                    activity.getSegmentController().selectSegment(currentSegment.id, false);
                }
                activity.getSegmentController().selectSegment(segment.id, true);
                changed = true;
                currentSegment = segment;
            }
        }
        return changed;
    }

    private boolean selectSegmentAndStop(long frameTime) {
        boolean selectedSegment = selectSegmentAt(frameTime);
        if (selectedSegment) {
            activity.stopVideo();
        }
        return selectedSegment;
    }

    private boolean ensureSegmentSelected() {
        // Guarantees an edit target before a color is applied. A current segment that no longer
        // covers the playhead is deselected and cleared, covering the case selectSegmentAt leaves
        // alone. If nothing is current, a segment is created at the playhead and snapshotted. It
        // returns false only when creation is refused.
        long frameTime = getCurrentTime();
        selectSegmentAt(frameTime);
        if (currentSegment != null && SegmentPool.getInstance().findContainTimeSkinSegment(frameTime, 0) == null) {
            activity.getSegmentController().selectSegment(currentSegment.id, false);
            currentSegment = null;
        }
        if (currentSegment == null) {
            activity.setEditing(true);
            if (createSegmentAtPlayhead()) {
                refreshSegmentView();
                pushSegmentSnapshot();
            }
        }
        return currentSegment != null;
    }

    private boolean createSegmentAtPlayhead() {
        // With no skin segments yet, the new segment starts at 0 instead of at the cursor. It ends
        // at the next segment's start or at the video duration. Example: duration 10 s, cursor at
        // 4 s and next segment at 7 s give a 4 to 7 s range; canAddSegment may reject it, and then
        // nothing is created.
        boolean isEmpty = isEmptyList(SegmentPool.getInstance().findSkinSegmentsId(0));
        long frameTime = isEmpty ? 0 : activity.getSegmentController().getCursorTime();
        long time = videoPlayer.getDuration();
        EditSegment<SkinEditInfo> nextSegment = SegmentPool.getInstance().findNextSkinSegment(frameTime, 0);
        long segmentEndTime = nextSegment != null ? nextSegment.startTime : time;
        if (!canAddSegment(frameTime, segmentEndTime)) {
            return false;
        }
        // When the start time lies inside an existing segment, the new one is built from that
        // segment's instanceCopy(false) and given the new range. Otherwise it gets a new
        // SkinEditInfo with target index 0.
        EditSegment<SkinEditInfo> containSegment = SegmentPool.getInstance().findContainTimeSkinSegment(frameTime, 0);
        EditSegment<SkinEditInfo> segment;
        if (containSegment != null) {
            segment = containSegment.instanceCopy(false);
            segment.startTime = frameTime;
            segment.endTime = segmentEndTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = frameTime;
            segment.endTime = segmentEndTime;

            SkinEditInfo editInfo = new SkinEditInfo();
            editInfo.targetIndex = 0;
            segment.editInfo = editInfo;
        }
        // This object itself goes into the pool, with no copy, and becomes currentSegment. Later
        // setIntensity and applyColorBean writes therefore reach the pool directly.
        SegmentPool.getInstance().addSkinSegment(segment);

        activity.getSegmentController().addSegment(
                segment.id, segment.startTime, segment.endTime,
                time, true
        );

        currentSegment = segment;
        return true;
    }

    private void setIntensity(float intensity) {
        // Writes straight into the current segment and re-renders without recording a step. Only
        // onStopTrackingTouch pushes a snapshot, so one drag yields one undo entry.
        EditSegment<SkinEditInfo> curSegment = currentSegment;
        if (curSegment == null) {
            return;
        }
        curSegment.editInfo.intensity = intensity;
        requestRender();
    }

    private void loadSelectedColor() {
        // An eyedropper color is first loaded into the custom slot and then selected there. Other
        // colors are matched by their string, and with no current segment the selection is made
        // with null.
        EditSegment<SkinEditInfo> segment = currentSegment;
        if (segment != null) {
            SkinEditInfo editInfo = segment.editInfo;
            String colorString = editInfo.colorString;
            if (editInfo.viewerColor && !TextUtils.isEmpty(colorString)) {
                colorsAdapter.setCustomColor(colorString);
                selectedColor = colorsAdapter.selectCustomColor();
            } else {
                selectedColor = colorsAdapter.selectColor(colorString);
            }
        } else {
            selectedColor = colorsAdapter.selectColor(null);
        }
    }

    private void reportColorEvent() {
        // Non-viewer event names embed the color without its hash, so "#ffffff" logs as
        // "skin_ffffff"; the none item logs as "skin_none".
        if (selectedColor == null) {
            return;
        }
        if (selectedColor.isViewerColor()) {
            AnalyticsManager.logEvent("skin_viewer", "3.5.0");
        } else {
            AnalyticsManager.logEvent("skin_" + (selectedColor.isNone() ? "none" : selectedColor.color.replace("#", "")), "3.2.0");
        }
    }

    private void selectDefaultColor() {
        // Runs only once data is loaded and nothing is selected yet. It picks the first item and
        // logs it like a user choice.
        if (colorsAdapter != null && selectedColor == null && !colorsAdapter.isEmpty()) {
            selectedColor = colorsAdapter.selectItem(0);
            updateIntensityBar();

            reportColorEvent();
        }
    }

    private void applyColorBean(SkinColorBean colorBean) {
        EditSegment<SkinEditInfo> curSegment = currentSegment;
        if (curSegment == null || colorBean == null) {
            return;
        }
        curSegment.editInfo.colorString = colorBean.color;
        curSegment.editInfo.viewerColor = colorBean.isViewerColor();
        requestRender();
    }

    private void updateIntensityBar() {
        // Without a segment or a non-empty selected color, the bar and its icon become INVISIBLE
        // rather than GONE, so they keep their layout space.
        EditSegment<SkinEditInfo> curSegment = currentSegment;
        if (curSegment == null || selectedColor == null || TextUtils.isEmpty(selectedColor.color)) {
            adjustSb.setVisibility(View.INVISIBLE);
            sbIconIv.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);
        sbIconIv.setVisibility(View.VISIBLE);

        // Intensity is stored as a fraction of the bar's max and truncated back to an int. For
        // instance 0.375 with a max of 100 gives 37.
        int progress = (int) (curSegment.editInfo.intensity * adjustSb.getMax());
        adjustSb.setProgress(progress);
    }

    private void refreshSelection() {
        loadSelectedColor();
        updateIntensityBar();
    }

    private void onPaletteColorPicked(int color) {
        // Acts only while the palette is visible, so the call from onDone is a no-op when it is
        // already closed. The segment already received the color through onColorChanged; this only
        // stores it in the custom slot as a color string and slides the palette away.
        if (colorPaletteView.getVisibility() == View.VISIBLE) {
            colorsAdapter.selectCustomColor();
            colorsAdapter.setCustomColor(ColorUtils.toColorString(color));
            colorsAdapter.refreshCustomColor();
            setPaletteVisible(false);

            AnalyticsManager.logEvent("skin_palette_ok", "3.5.0");
        }
    }

    private boolean isPanelActive() {
        return true;
    }

    /**
     * Touching any region with a non-negative index closes the eyedropper; the listener always
     * returns false.
     */
    private final RegionTouchView.RegionClickListener regionTouchListener = (index) -> {
        if (index >= 0) {
            setColorPickerShown(false);
        }
        return false;
    };

    /**
     * Pick start turns on the player's color-picking mode, hides the picker's swatch, selects the
     * custom slot and samples once. Moves keep sampling. Pick end samples a last time, closes the
     * picker, turns picking mode off and refreshes the custom item.
     */
    private final ColorPickerControlView.ColorPickerListener colorPickerListener = new ColorPickerControlView.ColorPickerListener() {
        @Override
        public void onDismiss() {
            setColorPickerShown(false);
        }

        @Override
        public void onPickEnd(float x, float y) {
            pickColorAt(x, y);
            setColorPickerShown(false);

            VideoPlayer videoEditor = videoPlayer;
            if (videoEditor != null && videoEditor.isPrepared()) {
                videoPlayer.setColorPicking(false);
            }

            colorsAdapter.refreshCustomColor();
        }

        @Override
        public void onPickStart(float x, float y) {
            VideoPlayer videoEditor = videoPlayer;
            if (videoEditor != null && videoEditor.isPrepared()) {
                videoPlayer.setColorPicking(true);
            }

            colorPickerView.setShowColor(false);
            colorsAdapter.selectCustomColor();
            pickColorAt(x, y);
        }

        @Override
        public void onPickMove(float x, float y) {
            pickColorAt(x, y);
        }
    };

    private void pickColorAt(float x, float y) {
        // Maps a screen point to an image pixel by applying the inverse transform matrix,
        // subtracting the image offsets and clamping to the image bounds. With a width of 1080, a
        // mapped x of 1100 becomes 1079 and -3 becomes 0.
        VideoPlayer videoEditor = videoPlayer;
        if (videoEditor == null || !videoEditor.isPrepared()) {
            return;
        }
        float[] point = new float[]{x, y};
        activity.getTransformHelper().getInvertMatrix().mapPoints(point);
        point[0] -= activity.getTransformHelper().getOffsetX();
        point[1] -= activity.getTransformHelper().getOffsetY();
        point[0] = Math.min(Math.max(0f, point[0]), activity.getTransformHelper().getImageWidth() - 1);
        point[1] = Math.min(Math.max(0f, point[1]), activity.getTransformHelper().getImageHeight() - 1);
        videoPlayer.getRenderer().pickColor(new Point((int) point[0], (int) point[1]), new FrameReader.BitmapCaptureListener() {
            @Override
            protected void onPixelRead(int color) {
                super.onPixelRead(color);
                // The read result is posted to the main thread and dropped if the panel has been
                // hidden by then. It updates only the custom slot and the picker, not the current
                // segment.
                ThreadUtils.runOnMain(() -> {
                    if (EditSkinPanel.this.isHidden()) {
                        return;
                    }

                    colorsAdapter.setCustomColor(ColorUtils.toColorString(color));
                    colorPickerView.setColor(color);
                });
            }
        });
    }

    private void setColorPickerShown(boolean shown) {
        // Does nothing when the requested state already matches; a picker not yet created counts
        // as hidden. The adapter's picker-selected flag is updated together with the view.
        if (shown == (colorPickerView != null && colorPickerView.getVisibility() == View.VISIBLE)) {
            return;
        }
        colorsAdapter.setColorPickerSelected(shown);
        setColorPickerVisible(shown);
    }

    private void setSegmentsVisible(boolean visible) {
        List<Integer> allSkinIdList = SegmentPool.getInstance().findSkinSegmentsId(0);
        activity.getSegmentController().setSegmentsVisible(allSkinIdList, visible, -1);
    }

    private void setColorPickerVisible(boolean visible) {
        // The picker must exist before its visibility is set, so it is created on first use, even
        // when the call is hiding it.
        ensureColorPicker();

        colorPickerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateRegionTouchView(visible);
    }

    private void setPaletteVisible(boolean visible) {
        // Slides the palette in from its own height down to 0, or back out again. On hide the
        // INVISIBLE state is applied after a 300 ms delay, so the view stays visible during the
        // slide-out.
        if (visible) {
            colorPaletteView.setVisibility(View.VISIBLE);
            AnimUtil.translateY(colorPaletteView, colorPaletteView.getHeight(), 0f);
        } else {
            AnimUtil.translateY(colorPaletteView, 0f, colorPaletteView.getHeight());
            ThreadUtils.runOnMainDelayed(() -> colorPaletteView.setVisibility(View.INVISIBLE), 300);
        }
    }

    private void updateRegionTouchView(boolean isShown) {
        // The overlay is built once per showing. It gets touch regions for the top bar and the
        // redo, undo, compare and play buttons, and its top limit is set to the color list's
        // on-screen top edge.
        if (isShown && regionTouchView == null) {
            int[] location = new int[2];
            colorsRv.getLocationOnScreen(location);
            int bottomY = location[1];
            List<RegionTouchView.Region2> regions = new ArrayList<>();
            RegionTouchView.RegionBuilder regionBuilder;
            regionBuilder = new RegionTouchView.RegionBuilder();
            regionBuilder.setView(clTopBar);
            regions.add(regionBuilder.build());

            regionBuilder = new RegionTouchView.RegionBuilder();
            regionBuilder.setView(redoIv);
            regions.add(regionBuilder.build());

            regionBuilder = new RegionTouchView.RegionBuilder();
            regionBuilder.setView(undoIv);
            regions.add(regionBuilder.build());

            regionBuilder = new RegionTouchView.RegionBuilder();
            regionBuilder.setView(contrastIv);
            regions.add(regionBuilder.build());

            regionBuilder = new RegionTouchView.RegionBuilder();
            regionBuilder.setView(playIv);
            regions.add(regionBuilder.build());

            RegionTouchView regionTouchView = new RegionTouchView(activity, regionTouchListener);
            this.regionTouchView = regionTouchView;
            regionTouchView.setLimitTop(bottomY);
            regionTouchView.setRegions(regions);
            regionTouchView.show();
        } else {
            RegionTouchView regionTouchView = this.regionTouchView;
            if (regionTouchView != null) {
                regionTouchView.dismiss();
                this.regionTouchView = null;
            }
        }
    }

    private void ensureColorPicker() {
        // The picker fills the control layout and shares the activity's transform helper, so its
        // screen coordinates line up with those used by pickColorAt.
        if (colorPickerView == null) {
            colorPickerView = new ColorPickerControlView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            colorPickerView.setVisibility(View.VISIBLE);
            colorPickerView.setTransformHelper(activity.getTransformHelper());
            colorPickerView.setColorPickerListener(colorPickerListener);
            getControlLayout().addView(colorPickerView, layoutParams);
        }
    }

    private void setupPalette() {
        // The listener reuses one color item for every palette change. onColorChanged applies a
        // color only when it differs from the last one seen; lastColor starts at 0, so an initial
        // change to color 0 is not applied. Closing the palette confirms it the same way OK does.
        colorPaletteView.setColorPaletteListener(new SkinColorPaletteView.ColorPaletteListener() {
            private final SkinColorBean colorBean = new SkinColorBean(4, "#ffffff");
            private int lastColor;

            @Override
            public void onConfirm(int color) {
                onPaletteColorPicked(color);
            }

            @Override
            public void onColorChanged(int color) {
                if (color != lastColor) {
                    colorBean.color = ColorUtils.toColorString(color);
                    applyColorBean(colorBean);
                    lastColor = color;
                }
            }

            @Override
            public void onClose(int color) {
                onConfirm(color);
            }
        });
        colorPaletteView.setHsvSeekBarMarginBottom(ScreenUtils.dpToPx(12));
    }

    private void setupColorList() {
        // The intensity bar listener is attached here, so onInit must run before any seek bar
        // interaction.
        adjustSb.setSeekBarListener(seekBarListener);
        colorsAdapter = new SkinColorAdapter();
        colorsAdapter.setSelectListener(colorItemListener);
        colorsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) colorsRv.getItemAnimator()).setSupportsChangeAnimations(false);
        colorsRv.setAdapter(colorsAdapter);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) colorsRv.getLayoutParams();
        layoutParams.i = -1;
        layoutParams.bottomMargin = ScreenUtils.dpToPx(12);
        colorsRv.setLayoutParams(layoutParams);

        // load the color list off the main thread, then fill the adapter on the UI thread
        ThreadUtils.runInBackground(() -> {
            // Items are built off the main thread. A panel released in the meantime skips the UI
            // update, and the default color is chosen only if the panel is open when the data
            // arrives.
            List<String> skinColors = SkinColorConfig.getColors();
            List<SkinColorBean> colorBeans = new ArrayList<>();
            for (String color : skinColors) {
                colorBeans.add(new SkinColorBean(0, color));
            }
            if (isReleased()) {
                return;
            }
            activity.runOnUiThread(() -> {
                colorsAdapter.setData(colorBeans);
                if (isSelected()) {
                    selectDefaultColor();
                }
            });
        });
    }

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        // Starting a drag stops playback when there is a segment to edit. Each change updates the
        // intensity live, and the release commits it with a snapshot. Without a segment the bar
        // snaps back to 0.
        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(false);
            if (currentSegment == null) {
                adjustSeekBar.updateProgress(0, false);
            } else {
                setIntensity((float) adjustSeekBar.getProgress() / adjustSeekBar.getMax());
                pushSegmentSnapshot();
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean isByUser) {
            setIntensity((float) progress / adjustSeekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(true);
            if (currentSegment != null) {
                activity.stopVideo();
            }
        }
    };

    private final BaseSelectAdapter.MenuSelectListener<SkinColorBean> colorItemListener = (index, item, varied) -> {
        // The eyedropper item toggles the picker and does not need a segment. Every other item
        // first ensures a segment exists at the playhead and gives up if none can be created. The
        // handler returns true only for a regular color.
        activity.setEditing(true);
        if (item.isColorPicker()) {
            if (colorsAdapter.isColorPickerSelected()) {
                setColorPickerShown(false);
            } else {
                hideColorPicker();
                setColorPickerShown(true);

                AnalyticsManager.logEvent("skin_straw", "3.5.0");
            }
            return false;
        }

        boolean isSegmentSelected = ensureSegmentSelected();
        if (!isSegmentSelected) {
            return false;
        }
        // The palette opens on the custom color when the adapter has one, otherwise on the
        // configured default, and the color string is parsed into an int first.
        if (item.isColorPalette()) {
            setColorPickerShown(false);
            colorPaletteView.setColor(Color.parseColor(colorsAdapter.hasCustomColor() ?
                    colorsAdapter.getCustomColor() : SkinColorConfig.getDefaultColor()));
            setPaletteVisible(true);

            AnalyticsManager.logEvent("skin_palette", "3.5.0");
            return false;
        } else {
            colorsRv.smoothScrollToMiddle(index);
            selectedColor = item;
            applyColorBean(item);
            updateIntensityBar();
            pushSegmentSnapshot();
            updateColorState();
            if (varied) {
                setColorPickerShown(false);
            }
            reportColorEvent();
        }
        return true;
    };

    private void hideColorPicker() {
        // Resets the picker's position and hides its swatch but leaves its visibility unchanged.
        ColorPickerControlView picker = colorPickerView;
        if (picker != null) {
            picker.resetPosition();
            colorPickerView.setShowColor(false);
        }
    }

    private void reportDoneEvents() {
        // Distinct colors are collected in a set, so a color used by several segments logs its
        // done event only once. Segments without a color are skipped.
        AnalyticsManager.logEvent("skin_done", "3.2.0");
        Set<String> usedColors = new ArraySet<>();
        boolean viewerColor = false;
        List<EditSegment<SkinEditInfo>> segments = SegmentPool.getInstance().getSkinSegmentList();
        for (EditSegment<SkinEditInfo> segment : segments) {
            if (segment == null) {
                continue;
            }
            SkinEditInfo editInfo = segment.editInfo;
            if (editInfo == null || TextUtils.isEmpty(editInfo.colorString)) {
                continue;
            }
            if (segment.editInfo.viewerColor) {
                viewerColor = true;
            }
            usedColors.add(segment.editInfo.colorString.replace("#", ""));
        }
        for (String usedColor : usedColors) {
            AnalyticsManager.logEvent(String.format("skin_%s_done", usedColor), "3.2.0");
        }
        if (!usedColors.isEmpty()) {
            AnalyticsManager.logEvent("skin_donewithedit", "3.2.0");
        }
        if (viewerColor) {
            AnalyticsManager.logEvent("skin_viewer_done", "3.5.0");
        }

        // The count is the list size, including null entries. It is reported by bucket: 7 segments
        // log skin_effect_9, 31 log skin_effect_30max, and 0 log nothing.
        int count = segments.size();
        if (count > 30) {
            AnalyticsManager.logEvent("skin_effect_30max", "3.2.0");
        } else if (count > 20) {
            AnalyticsManager.logEvent("skin_effect_30", "3.2.0");
        } else if (count > 12) {
            AnalyticsManager.logEvent("skin_effect_20", "3.2.0");
        } else if (count > 9) {
            AnalyticsManager.logEvent("skin_effect_12", "3.2.0");
        } else if (count > 6) {
            AnalyticsManager.logEvent("skin_effect_9", "3.2.0");
        } else if (count > 3) {
            AnalyticsManager.logEvent("skin_effect_6", "3.2.0");
        } else if (count > 0) {
            AnalyticsManager.logEvent("skin_effect_3", "3.2.0");
        }
    }
}
