/*
 * Drives the face-plumpness editing panel of the video editor. Choosing a menu item picks a facial
 * region, and the slider writes that region's intensity into the PlumpEditInfo of the time segment
 * under the playhead for the currently selected face. Segments live in the shared SegmentPool and
 * are mirrored on the activity's progress bar, while currentSegment tracks the one covering the
 * playhead. Each finished change snapshots the whole pool into the panel-local stepStack, and undo
 * and redo inside the panel replay those snapshots through applyStepSegments. onExit hands the
 * latest snapshot to the activity's step history, and playback callbacks are reposted to the UI
 * thread to refresh face boxes, switch faces and resync the segment.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.PlumpEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.view.BubbleTextFormatter;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.PlumpPanelBinding;
import app.detect.cache.DetectUtils;
import app.dialog.InteractDialog;
import app.beauty.menu.EditOverlay;
import app.menu.config.MenuConfig;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.render.effect.VideoDrawer;
import app.util.TapGuard;
import app.util.FaceRectUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class FacePlumpPanel extends DetectTipPanel {

    /**
     * Toolbar icon borrowed from the activity (extraIcon3). Its selected state decides whether
     * updateFaceOverlay draws the face rectangles.
     */
    public ImageView faceToggle;
    public List<MenuBean> menuBeans;
    public PencilMenuAdapter adapter;
    public MenuBean selectedMenu;
    /**
     * Set only by refreshEnabledState and returned by isProUsed.
     */
    public boolean faceEnabled;
    /**
     * Click counter used as a debounce token. Both the toggle's own click handler and
     * scheduleToggleCheck increment it, so a delayed check fires only if no other click happened
     * in between.
     */
    public int toggleClicks;
    /**
     * Latched true after the first successful autoDetectFaces call, so the range selection runs at
     * most once per panel instance.
     */
    public boolean autoDetected;
    /**
     * Debounce token for scheduleSwitchCheck, compared in resetFaceSelection the same way
     * toggleClicks is.
     */
    public int switchClicks;
    /**
     * Segment of the selected face that contains the playhead, or null. Sliders and menu flags
     * read and write its editInfo directly, so it must be the live pool object, not a snapshot.
     */
    public EditSegment<PlumpEditInfo> currentSegment;
    /**
     * Panel-local undo history of full-pool snapshots. Its first entry is the activity's last
     * FACE_PLUMP step, pushed in onShow; later entries come from pushCurrentSegments.
     */
    public final StepStacker<SegmentStep<PlumpEditInfo>> stepStack = new StepStacker<>();
    /**
     * True from onShow until finishIntercept runs. While set, the next manual confirmEdit blocks
     * input and waits for a render callback before showing the overlay.
     */
    public boolean pendingSave;
    public PlumpPanelBinding binding;

    public FacePlumpPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        if (isPanelShowing()) {
            VideoDrawer player = editHost;
            if (player != null && !player.isPlaying()) {
                updateFaceOverlay(editHost.getCurrentTime());
                super.onProgress(timeUs, flag);
            }
        }
    }

    @Override
    public void onHide() {
        // Order matters: the selected face's segments are hidden before currentSegment is cleared.
        // Passing false to setUndoEnabled leaves the plump filter on only if some pooled segment
        // still has an adjustment.
        super.onHide();
        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        currentSegment = null;
        setFaceOverlayVisible(false);
        activity.durationText.setVisibility(View.INVISIBLE);
        faceToggle.setSelected(false);
        faceToggle.setVisibility(View.INVISIBLE);
        binding.plumpSeekBar.setVisibility(View.INVISIBLE);
        EditOverlay.removeOverlay(activity);
        setUndoEnabled(false);
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();
        // The binding must exist before initMenuList, which configures binding.plumpRecyclerView.
        binding = PlumpPanelBinding.bind(panelView);
        binding.plumpSeekBar.setSeekBarListener(seekBarListener);
        faceToggle = activity.extraIcon3;
        initMenuList();
    }

    @Override
    public void onReset() {
        super.onReset();
        SegmentStep<PlumpEditInfo> step = (SegmentStep<PlumpEditInfo>) activity.peekStep(FuncType.FACE_PLUMP);
        applyStepSegments(step);
        stepStack.clear();
    }

    @Override
    public void onExit() {
        super.onExit();
        commitPendingStep();
    }

    @Override
    public void onRedo(EditStep step) {
        // A step of another type is ignored. A null step passes this check and, outside the panel,
        // makes applyStepSegments clear every plump segment.
        if (step != null && step.editType != FuncType.FACE_PLUMP) {
            return;
        }
        // Outside the panel the activity's step is applied as is. Inside, redo walks the panel's
        // own stepStack and then reselects the segment under the playhead.
        if (!isPanelShowing()) {
            SegmentStep<PlumpEditInfo> p = (SegmentStep<PlumpEditInfo>) step;
            applyStepSegments(p);
        } else {
            SegmentStep<PlumpEditInfo> prev = stepStack.next();
            applyStepSegments(prev);
            long currentPosition = getCurrentPosition();
            syncSegmentAt(currentPosition);
            updateNavButtons();
            refreshAfterChange();
        }
    }

    @Override
    public void onUndo(EditStep step, EditStep prevStep) {
        if (!isPanelShowing()) {
            // Outside the panel, reverts only when the undone step is a plump step and the one
            // before it is also plump or absent. A null prevStep clears all plump segments.
            if (step != null && step.editType == FuncType.FACE_PLUMP && (prevStep == null || prevStep.editType == FuncType.FACE_PLUMP)) {
                applyStepSegments((SegmentStep<PlumpEditInfo>) prevStep);
            }
            return;
        }
        // stepStack.prev() yields the previous snapshot. Applying it reconciles the pool, then the
        // segment at the playhead is reselected and the slider, menu flags and nav buttons are
        // refreshed.
        applyStepSegments(stepStack.prev());
        syncSegmentAt(getCurrentPosition());
        updateNavButtons();
        refreshAfterChange();
    }

    @Override
    public void onStepApplied(EditStep step) {
        SegmentStep<PlumpEditInfo> p = (SegmentStep<PlumpEditInfo>) step;
        applyStepSegments(p);
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.FACE_PLUMP;
    }

    @Override
    public int getStepId() {
        return FuncType.FACE_PLUMP;
    }

    @Override
    public int getStubId() {
        return R.id.stub_plump_panel;
    }

    @Override
    public void onSaveStart() {
        // Reports the save event only if the panel was ever inflated and at least one plump
        // segment exists.
        if (!isInflated()) {
            return;
        }
        if (SegmentPool.getInstance().getPlumpSegmentList().isEmpty()) {
            return;
        }
        EventReporter.reportPlumpSaved();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Arms the one-time confirm sequence in confirmEdit.
        pendingSave = true;
        // Seeds stepStack with the activity's current FACE_PLUMP step so the first in-panel undo
        // can return to it.
        pushSegmentStepFromStack();
        setFaceSegmentsVisible(EditStatus.selectedFace, true);
        // When no segment is current, ensureCurrentSegment may create one covering the playhead
        // and push a snapshot of it.
        if (currentSegment == null) {
            ensureCurrentSegment();
        }
        selectSegmentAt(getCurrentPosition());
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_face_plumpness));
        faceToggle.setSelected(false);
        setFaceOverlayVisible(true);
        bindToggleClick();
        bindFaceSelectListener();
        updateFaceOverlay(editHost.getCurrentTime());
        // If the segment assets are missing, a download starts. updateFaceOverlay stays inert
        // until they arrive, and the callback then triggers the activity's save action.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            activity.downloadAssets(AssetsType.SEGMENT, null, this::saveIfNotBlocked);
        }
        updateSliderProgress();
        updateNavButtons();
        refreshEnabledState();
        refreshMenuEditFlags();
        refreshAutoButton();
        setUndoEnabled(true);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        // Turns the plump filter off while a finger is down and back on when it lifts, but only
        // while the panel is showing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getPlumpFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getPlumpFilter().setEnabled(isPanelShowing());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindFaceSelectListener() {
        activity.getPersonMarkView().setRectSelectListener(position -> {
            // Every rectangle tap, including ignored ones, schedules a delayed toggle click.
            scheduleToggleCheck();
            // A negative position or a tap on the already selected face changes nothing else.
            if (position < 0) {
                return;
            }
            if (EditStatus.selectedFace == position) {
                return;
            }
            activity.pausePlayback();
            // Hides the old face's segments on the progress bar, shows the new face's, then drops
            // currentSegment so selectSegmentAt can pick the new face's segment at the playhead. A
            // snapshot is pushed because the face index is part of each SegmentStep.
            setFaceSegmentsVisible(EditStatus.selectedFace, false);
            setFaceSegmentsVisible(position, true);
            EditStatus.selectedFace = position;
            currentSegment = null;
            activity.getPersonMarkView().setSelectRect(position);
            selectSegmentAt(getCurrentPosition());
            refreshAfterChange();
            refreshMenuEditFlags();
            pushCurrentSegments();
        });
    }

    public final void bindToggleClick() {
        faceToggle.setOnClickListener(v -> {
            // Counting here cancels any pending scheduleToggleCheck, whose token no longer
            // matches.
            toggleClicks++;
            // Selecting the toggle pauses playback and draws the face boxes. Deselecting it only
            // clears the rectangles.
            if (!faceToggle.isSelected()) {
                faceToggle.setSelected(true);
                activity.pausePlayback();
                activity.refreshEditorView();
                updateFaceOverlay(editHost.getCurrentTime());
            } else {
                faceToggle.setSelected(false);
                activity.getPersonMarkView().setRects(null);
            }
        });
    }

    @Override
    public void onTimeSeek(long time) {
        if (isPanelShowing() && !isActivityGone()) {
            if (selectSegmentAt(time)) {
                refreshAfterChange();
            }
        }
    }

    public final void commitPendingStep() {
        // Reads the newest snapshot before clearing the stack. It is pushed to the activity unless
        // it is the very step already on top there, for example when nothing changed since onShow.
        EditStep current = stepStack.peekCurrent();
        stepStack.clear();
        if (current != null && current != activity.peekStep(FuncType.FACE_PLUMP)) {
            activity.pushStep(current);
        }
    }

    public final void pushSegmentStepFromStack() {
        SegmentStep<PlumpEditInfo> last = (SegmentStep<PlumpEditInfo>) activity.peekStep(FuncType.FACE_PLUMP);
        stepStack.push(last);
    }

    public final void pushCurrentSegments() {
        // Uses instanceCopy(true) on each pooled segment so later slider moves on the live
        // segments do not alter this history entry.
        List<EditSegment<PlumpEditInfo>> segments = new ArrayList<>();
        List<EditSegment<PlumpEditInfo>> plumpSegmentList = SegmentPool.getInstance().getPlumpSegmentList();
        for (EditSegment<PlumpEditInfo> segment : plumpSegmentList) {
            segments.add(segment.instanceCopy(true));
        }
        SegmentStep<PlumpEditInfo> stepSegment = new SegmentStep<PlumpEditInfo>(FuncType.FACE_PLUMP, segments, EditStatus.selectedFace);
        stepStack.push(stepSegment);
        updateNavButtons();
    }

    public final void applyStepSegments(SegmentStep<PlumpEditInfo> segmentStep) {
        // Pool ids are captured before any additions, so segments added from the step are never
        // considered for deletion in the second loop.
        List<Integer> findPlumpSegmentsId = SegmentPool.getInstance().findPlumpSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            List<EditSegment<PlumpEditInfo>> segments = segmentStep.segments;
            // Reconciles the pool with the step. Example: pool ids {1,2}, step ids {2,3} gives id
            // 2 updated in place, id 3 added, and id 1 deleted.
            for (EditSegment<PlumpEditInfo> segment : segments) {
                boolean exist = false;
                for (Integer integer : findPlumpSegmentsId) {
                    if (segment.id == integer) {
                        exist = true;
                        updateSegment(segment);
                        break;
                    }
                }
                if (!exist) {
                    addSegmentToPool(segment);
                }
            }
            //然后删除此时的seg
            for (Integer integer : findPlumpSegmentsId) {
                if (!segmentStep.isExistId(integer)) {
                    deleteSegmentById(integer);
                }
            }

            // With the panel showing, the filter is forced on; otherwise it stays on only if some
            // remaining segment has an adjustment.
            setUndoEnabled(isPanelShowing());
            editHost.requestRender();
        } else {
            //将保存的seg删除掉呗
            for (Integer integer : findPlumpSegmentsId) {
                deleteSegmentById(integer);
            }

            setUndoEnabled(isPanelShowing());
            editHost.requestRender();
        }
    }

    public final void addSegmentToPool(EditSegment<PlumpEditInfo> segment) {
        // The pool receives instanceCopy(true), not the step's object, so later edits do not write
        // back into the snapshot. The bar entry is marked local only for the selected face while
        // the panel shows.
        SegmentPool.getInstance().addPlumpSegment(segment.instanceCopy(true));
        boolean local = segment.editInfo.targetIndex == EditStatus.selectedFace && isPanelShowing();
        activity.getProgressBar().restoreSegment(segment.id, segment.startTime, segment.endTime, editHost.getDuration(), local, false);
    }

    public final void refreshMenuEditFlags() {
        if (!isPanelShowing()) {
            return;
        }
        if (menuBeans == null) {
            return;
        }
        // With no current segment, every flag is cleared.
        PlumpEditInfo editInfo = currentEditInfo();
        for (MenuBean menu : menuBeans) {
            // The old flag is kept so only items whose edit dot actually flips are redrawn.
            boolean changed = menu.hasEdit;
            menu.hasEdit = false;
            if (editInfo != null) {
                // The auto item reflects useAuto. Each region item is flagged when its intensity
                // is above zero, so 0.0 counts as unedited.
                if (menu.id == MenuConst.MENU_FACE_PLUMP_AUTO) {
                    menu.hasEdit = editInfo.useAuto;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_CHEEKS) {
                    menu.hasEdit = editInfo.cheekIntensity > 0;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_EYEBAGS) {
                    menu.hasEdit = editInfo.eyebagsIntensity > 0;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_NASOLABIAL) {
                    menu.hasEdit = editInfo.nasolabialIntensity > 0;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_FOREHEAD) {
                    menu.hasEdit = editInfo.foreheadIntensity > 0;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_CORNER) {
                    menu.hasEdit = editInfo.cornerIntensity > 0;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_CHIN) {
                    menu.hasEdit = editInfo.chinIntensity > 0;
                } else if (menu.id == MenuConst.MENU_FACE_PLUMP_NOSE) {
                    menu.hasEdit = editInfo.noseIntensity > 0;
                }
            }
            if (changed != menu.hasEdit) {
                adapter.notifyItemChanged(adapter.indexOfItem(menu));
            }
        }
    }

    public final boolean createSegmentAtPlayhead() {
        // Only segments of the selected face are considered.
        List<Integer> findPlumpSegmentsId = SegmentPool.getInstance().findPlumpSegmentsId(EditStatus.selectedFace);
        long segmentStartTime;
        // When isValidSelection accepts the face's segment ids, the new segment starts at time
        // zero; otherwise it starts at the playhead.
        if (isValidSelection(findPlumpSegmentsId)) {
            segmentStartTime = 0;
        } else {
            segmentStartTime = activity.getProgressBar().getPlayheadTime();
        }
        // The segment runs to the end of the video, or up to the start of the face's next segment.
        // Example: playhead 2 s, next segment at 5 s and duration 10 s give a new segment from 2 s
        // to 5 s, subject to checkSegmentLength.
        long segmentEndTime = editHost.getDuration();
        EditSegment<PlumpEditInfo> nextStarTime = SegmentPool.getInstance().findNextPlumpSegment(segmentStartTime, EditStatus.selectedFace);
        if (nextStarTime != null) {
            segmentEndTime = nextStarTime.startTime;
        }
        if (!checkSegmentLength(segmentStartTime, segmentEndTime)) {
            return false;
        }
        // If an existing segment covers the start time, the new one is built from its
        // instanceCopy(false) so it carries those settings. Otherwise it starts with an empty
        // PlumpEditInfo bound to the selected face.
        EditSegment<PlumpEditInfo> segment = SegmentPool.getInstance().findContainTimePlumpSegment(segmentStartTime, EditStatus.selectedFace);
        if (segment != null) {
            EditSegment<PlumpEditInfo> copy = segment.instanceCopy(false);
            copy.startTime = segmentStartTime;
            copy.endTime = segmentEndTime;
            segment = copy;
        } else {
            segment = new EditSegment<>();
            segment.startTime = segmentStartTime;
            segment.endTime = segmentEndTime;
            PlumpEditInfo editInfo = new PlumpEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addPlumpSegment(segment);
        // The created segment is drawn on the bar and becomes current, which is what
        // ensureCurrentSegment checks afterwards.
        activity.getProgressBar().createSegment(segment.id, segment.startTime, segment.endTime, editHost.getDuration(), true);
        currentSegment = segment;
        return true;
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Normalizes the bar position to 0..1. Example: progress 30 with max 100 stores 0.3 in
            // the selected region.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Blocks other controls while dragging, and makes sure a segment exists before the
            // first onProgressChanged writes to it.
            activity.setControlsEnabled(false);
            ensureCurrentSegment();
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            // Writes the final value once more, then records one snapshot for the whole drag
            // rather than one per tick.
            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushCurrentSegments();
            refreshEnabledState();
            refreshMenuEditFlags();
        }
    };

    public final boolean ensureCurrentSegment() {
        long currTime = getCurrentPosition();
        // selectSegmentAt leaves currentSegment untouched when no segment covers the time, so a
        // stale value can survive. A new segment is made only when currentSegment is null.
        selectSegmentAt(currTime);
        if (currentSegment == null) {
            // Playback is stopped before creating the segment. Only a successful creation is
            // snapshotted.
            activity.stopPlayback(true);
            if (createSegmentAtPlayhead()) {
                pushCurrentSegments();
            }
        }
        return currentSegment != null;
    }

    public final boolean selectSegmentAt(long localTimeUs) {
        // Returns true only when a different segment is found. Finding the current one, or none,
        // returns false and changes nothing.
        EditSegment<PlumpEditInfo> segment = SegmentPool.getInstance().findContainTimePlumpSegment(localTimeUs, EditStatus.selectedFace);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            }
            activity.getProgressBar().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    public final void syncSegmentAt(long localTimeUs) {
        boolean regionChanged = selectSegmentAt(localTimeUs);
        if (!regionChanged) {
            return;
        }
        // Playback pauses only when the covering segment actually changed.
        activity.pausePlayback();
    }

    public final void refreshAfterChange() {
        refreshAutoButton();
        refreshMenuEditFlags();
        updateSliderProgress();
    }

    public final PlumpEditInfo currentEditInfo() {
        if (currentSegment == null) {
            return null;
        }
        return currentSegment.editInfo;
    }

    public final void applyIntensity(float progress) {
        // No region is chosen while the auto item or nothing is selected, so progress is dropped.
        if (selectedMenu == null) {
            return;
        }
        PlumpEditInfo editInfo = currentEditInfo();
        if (editInfo != null) {
            setMenuIntensity(editInfo, progress);
            editHost.requestRender();
        }
    }

    public final void setMenuIntensity(PlumpEditInfo editInfo, float progress) {
        if (selectedMenu == null) {
            return;
        }
        // Menu ids outside the seven region constants leave editInfo unchanged.
        switch (selectedMenu.id) {
            case MenuConst.MENU_FACE_PLUMP_CHEEKS:
                editInfo.cheekIntensity = progress;
                break;
            case MenuConst.MENU_FACE_PLUMP_EYEBAGS:
                editInfo.eyebagsIntensity = progress;
                break;
            case MenuConst.MENU_FACE_PLUMP_NASOLABIAL:
                editInfo.nasolabialIntensity = progress;
                break;
            case MenuConst.MENU_FACE_PLUMP_FOREHEAD:
                editInfo.foreheadIntensity = progress;
                break;
            case MenuConst.MENU_FACE_PLUMP_CORNER:
                editInfo.cornerIntensity = progress;
                break;
            case MenuConst.MENU_FACE_PLUMP_CHIN:
                editInfo.chinIntensity = progress;
                break;
            case MenuConst.MENU_FACE_PLUMP_NOSE:
                editInfo.noseIntensity = progress;
                break;
        }
    }

    public final void deleteSegmentById(int id) {
        SegmentPool.getInstance().deletePlumpSegment(id);
        // currentSegment is cleared when its segment is removed, so nothing keeps editing an
        // object that is gone from the pool.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().deleteSegment(id);
    }

    public final void updateSegment(EditSegment<PlumpEditInfo> segment) {
        if (segment == null || segment.editInfo == null) {
            return;
        }
        // Copies the snapshot's settings and time bounds onto the live pool segment with the same
        // id, keeping the pool object's identity that currentSegment and the renderer may hold.
        EditSegment<PlumpEditInfo> target = SegmentPool.getInstance().findPlumpSegment(segment.id);
        PlumpEditInfo targetInfo = target.editInfo;
        targetInfo.updatePlumpEditInfo(segment.editInfo);
        target.startTime = segment.startTime;
        target.endTime = segment.endTime;
        activity.getProgressBar().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    public final void confirmEdit() {
        // Makes sure a segment exists under the playhead before the auto item acts on it.
        ensureCurrentSegment();
        PlumpEditInfo info = currentEditInfo();
        if (info == null) {
            return;
        }
        // The auto item toggles. When useAuto is already set, applyAutoPlump clears it. Otherwise
        // the preset is applied, after a confirmation dialog when the segment already has
        // adjustments.
        if (info.useAuto) {
            applyAutoPlump(info);
            return;
        }
        if (info.isAdjust()) {
            showRestoreDialog(result -> {
                applyAdjustConfirmed(info, result);
            });
            return;
        }
        applyManualPlump(info);
        // Only the first application after onShow blocks touches on the root layout. It queues
        // enableUndoButtons on the render host and waits for a render callback before
        // scheduleFinish releases the block.
        if (pendingSave) {
            activity.rootLayout.setIntercept(true);
            editHost.queueEvent(() -> enableUndoButtons());
            editHost.renderWithCallback(this::scheduleFinish);
        } else {
            editHost.requestRender();
        }
    }

    public final void applyManualPlump(PlumpEditInfo editInfo) {
        // Overwrites every intensity with the preset from createDefaultInfo and marks the segment
        // as using auto. It then snapshots the pool and refreshes the slider and menu flags.
        editInfo.updatePlumpEditInfo(createDefaultInfo());
        editInfo.useAuto = true;
        refreshAutoButton();
        updateSliderProgress();
        pushCurrentSegments();
        refreshEnabledState();
        refreshMenuEditFlags();
    }

    public final void applyAutoPlump(PlumpEditInfo editInfo) {
        // Passes the preset to setIntensitiesIfEquals, clears the auto flag, snapshots, and
        // requests a render.
        editInfo.setIntensitiesIfEquals(createDefaultInfo());
        editInfo.useAuto = false;
        refreshAutoButton();
        updateSliderProgress();
        pushCurrentSegments();
        refreshEnabledState();
        refreshMenuEditFlags();
        editHost.requestRender();
    }

    /**
     * Preset intensities used by the automatic plump mode.
     */
    public final PlumpEditInfo createDefaultInfo() {
        PlumpEditInfo info = new PlumpEditInfo();
        info.cheekIntensity = 0.5F;
        info.eyebagsIntensity = 0.6F;
        info.nasolabialIntensity = 0.6F;
        info.foreheadIntensity = 0.5F;
        info.cornerIntensity = 0.6F;
        info.chinIntensity = 0.6F;
        info.noseIntensity = 0.5F;
        return info;
    }

    /**
     * The dialog result is ignored. A positive answer simply applies the preset and re-renders.
     */
    private void applyAdjustConfirmed(PlumpEditInfo editInfo, Object o) {
        applyManualPlump(editInfo);
        editHost.requestRender();
    }

    public final void showRestoreDialog(Consumer<Object> consumer) {
        // Only the positive button invokes the consumer; the negative one does nothing.
        new InteractDialog(activity).setPositiveText(getString(R.string.back_yes)).setNegativeText(getString(R.string.back_no)).setContent(getString(R.string.stereo_oenkey_restore_tip)).setCallback(new InteractDialog.Callback() {
            @Override
            public void onPositive() {
                consumer.accept(null);
            }

            @Override
            public void onNegative() {
            }
        }).showDialog();
    }

    public final void scheduleToggleCheck() {
        // Example: two taps 200 ms apart give tokens 1 and 2. Only the second delayed check
        // matches toggleClicks and clicks the toggle.
        int clickCount = ++toggleClicks;
        ThreadUtils.runOnUiThreadDelayed(() -> onDelayedClick(clickCount), 500L);
    }

    private void saveIfNotBlocked() {
        if (isActivityGone()) {
            return;
        }
        activity.onSaveAction();
    }

    private void enableUndoButtons() {
        // Turns the plump filter's cache on; finishIntercept turns it off again after the
        // overlay's render.
        editHost.getPlumpFilter().setCacheEnabled(true);
    }

    private void scheduleFinish() {
        // The render callback may arrive off the UI thread, so finishing is reposted there.
        ThreadUtils.runOnUiThread(this::finishIntercept);
    }

    private void finishIntercept() {
        if (isActivityGone()) {
            return;
        }
        // Clearing pendingSave first means later confirmEdit calls only request a render.
        pendingSave = false;
        activity.rootLayout.setIntercept(false);
        // Once the overlay reports back, a render refreshes the preview and then turns the filter
        // cache off.
        EditOverlay.showOverlayWithCallback(activity, () -> {
            if (isActivityGone()) {
                return;
            }
            editHost.renderWithCallback(() -> {
                editHost.refreshPreview();
                editHost.getPlumpFilter().setCacheEnabled(false);
            });
        });
    }

    public final void updateSliderProgress() {
        // the auto item (4800) has no slider
        if (selectedMenu == null || selectedMenu.id == MenuConst.MENU_FACE_PLUMP_AUTO) {
            binding.plumpSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        binding.plumpSeekBar.setVisibility(View.VISIBLE);
        // With no current segment the slider shows zero. Otherwise the stored 0..1 value is scaled
        // back, for example 0.6 times an absolute max of 100 gives 60.
        PlumpEditInfo info = currentEditInfo();
        if (info == null) {
            binding.plumpSeekBar.setProgress(0);
            return;
        }
        int progress = (int) (getMenuIntensity(info) * binding.plumpSeekBar.getAbsoluteMax());
        binding.plumpSeekBar.setProgress(progress);
    }

    public final float getMenuIntensity(PlumpEditInfo editInfo) {
        // Returns 0 when no region is selected or the id is not one of the seven region constants.
        if (selectedMenu == null) {
            return 0;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_FACE_PLUMP_CHEEKS:
                return editInfo.cheekIntensity;
            case MenuConst.MENU_FACE_PLUMP_EYEBAGS:
                return editInfo.eyebagsIntensity;
            case MenuConst.MENU_FACE_PLUMP_NASOLABIAL:
                return editInfo.nasolabialIntensity;
            case MenuConst.MENU_FACE_PLUMP_FOREHEAD:
                return editInfo.foreheadIntensity;
            case MenuConst.MENU_FACE_PLUMP_CORNER:
                return editInfo.cornerIntensity;
            case MenuConst.MENU_FACE_PLUMP_CHIN:
                return editInfo.chinIntensity;
            case MenuConst.MENU_FACE_PLUMP_NOSE:
                return editInfo.noseIntensity;
            default:
                return 0;
        }
    }

    public final void refreshAutoButton() {
        // The auto item must be present in the adapter, since the returned pair is dereferenced
        // and cast without a check.
        Pair pair = adapter.findPositionAndItem(MenuConst.MENU_FACE_PLUMP_AUTO);
        PlumpEditInfo editInfo = currentEditInfo();
        boolean selected = editInfo != null && editInfo.useAuto;
        MultiStateMenuBean item = (MultiStateMenuBean) pair.second;
        if (selected) {
            item.setActive();
        } else {
            item.setInActive();
        }
        adapter.notifyItemChanged((Integer) pair.first);
    }

    /**
     * With true, the filter is enabled outright. With false, it is enabled only if some segment
     * has an adjustment. Callers pass isPanelShowing(), so the filter stays on throughout editing.
     */
    public final void setUndoEnabled(boolean init) {
        // Forcing the filter on skips the scan; otherwise the loop stops at the first segment
        // whose isAdjust() is true.
        if (init) {
            editHost.getPlumpFilter().setEnabled(true);
            return;
        }
        boolean hasEdit = false;
        List<EditSegment<PlumpEditInfo>> plumps = SegmentPool.getInstance().getPlumpSegmentList();
        for (EditSegment<PlumpEditInfo> segment : plumps) {
            PlumpEditInfo editInfo = segment.editInfo;
            if (editInfo == null) {
                continue;
            }
            hasEdit = editInfo.isAdjust();
            if (hasEdit) {
                break;
            }
        }
        editHost.getPlumpFilter().setEnabled(hasEdit);
    }

    public final void updateNavButtons() {
        // Reflects the panel's own stepStack, not the activity's history, while the panel is open.
        activity.updateUndoRedoButtons(stepStack.hasPrev(), stepStack.hasNext());
    }

    public final void setFaceSegmentsVisible(int faceIndex, boolean visible) {
        // Passes -1 as the last argument to the progress bar for the face's segment ids.
        List<Integer> ids = SegmentPool.getInstance().findPlumpSegmentsId(faceIndex);
        activity.getProgressBar().setSegmentsVisible(ids, visible, -1);
    }

    public final void setFaceOverlayVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // Face mode is set in both directions. Hiding also clears the rectangles so stale boxes do
        // not reappear.
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void autoDetectFaces() {
        // Runs only while the activity is in trial mode, only once, and only when the frame's
        // features parse into rectangles. The first rectangle is passed to selectRange.
        if (activity.trialing && !autoDetected && editHost != null) {
            long currentTimeUs = editHost.getCurrentTime();
            float[] features = DetectUtils.getFaceFeatures(currentTimeUs);
            RectF[] faceRects = FaceRectUtils.parseFaceRects(features);
            if (faceRects == null) {
                return;
            }
            autoDetected = true;
            selectRange(faceRects[0]);
        }
    }

    public final boolean isFaceSupported() {
        return false;
    }

    @Override
    public boolean isProUsed() {
        return faceEnabled;
    }

    public final void initMenuList() {
        menuBeans = new ArrayList<>(9);
        MenuConfig.addFacePlumpMenus(menuBeans);
        adapter = new PencilMenuAdapter();
        adapter.setProCheckEnabled(false);
        adapter.setEditModeEnabled(true);
        adapter.setItemWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        adapter.setItemMargin(6);
        adapter.setListener(menuListener);
        adapter.setData(menuBeans);
        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(activity, 0);
        binding.plumpRecyclerView.setLayoutManager(layoutManager);
        if (binding.plumpRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.plumpRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        binding.plumpRecyclerView.setAdapter(adapter);
    }

    public final void refreshEnabledState() {
        // isFaceSupported returns false here, so supported, and with it faceEnabled, is false
        // whatever the VIP state.
        boolean supported = isFaceSupported() && !VipManager.getInstance().isFeatureOpen();
        faceEnabled = supported;
        activity.selectMenuPair(71, supported, false);
        if (adapter != null && isPanelShowing()) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void autoSwitchFace(long localTimeUs) {
        // Returns early whenever TapGuard.skipFrame() is true, in addition to the caller's own
        // check.
        if (TapGuard.skipFrame()) {
            return;
        }
        if (!isPanelShowing()) {
            return;
        }
        long currentTimeUs = localTimeUs;
        float[] features = DetectUtils.getFaceFeatures(currentTimeUs);
        boolean needSwitch = false;
        // the selected face no longer exists in this frame
        if (features != null && features[0] > 0 && EditStatus.selectedFace + 1 > features[0]) {
            needSwitch = true;
        }
        if (!needSwitch) {
            return;
        }
        // Swaps the visible segments to face 0 and shows the boxes with the toggle selected.
        // currentSegment is dropped so the next lookup finds face 0's segment, and a delayed check
        // hides the boxes again.
        setFaceSegmentsVisible(EditStatus.selectedFace, false);
        EditStatus.selectedFace = 0;
        setFaceSegmentsVisible(EditStatus.selectedFace, true);
        faceToggle.setSelected(true);
        updateFaceOverlay(editHost.getCurrentTime());
        // The tip shows the new face as 1-based, so face 0 is shown as 1.
        String msg = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTipAbove(true, msg);
        currentSegment = null;
        scheduleSwitchCheck();
    }

    public final void scheduleSwitchCheck() {
        int clickCount = ++switchClicks;
        ThreadUtils.runOnUiThreadDelayed(() -> resetFaceSelection(clickCount), 500L);
    }

    private void resetFaceSelection(int switchClicks) {
        if (!isPanelShowing()) {
            return;
        }
        if (isActivityGone()) {
            return;
        }
        // Only the latest scheduled switch deselects the toggle and clears the rectangles; earlier
        // ones are stale.
        if (switchClicks == this.switchClicks) {
            faceToggle.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void showMultiFaceHint(float[] features) {
        // Shown once for the whole app state: the EditStatus flag is set before the boxes and tip
        // are displayed.
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.pausePlayback();
        activity.refreshEditorView();
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceRects(features));
        showDetectTip(DetectData.InfoType.FACE, getString(R.string.choose_face_tip));
        faceToggle.setSelected(true);
    }

    /**
     * Does nothing while highlightShowing is set or before the segment assets have been delivered.
     */
    public final void updateFaceOverlay(long localTimeUs) {
        if (highlightShowing) {
            return;
        }
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            return;
        }
        long currTimeUs = localTimeUs;
        float[] features = DetectUtils.getFaceFeatures(currTimeUs);
        // Face boxes and the toggle appear only when features[0] exceeds 1; zero triggers the
        // no-face toast, but only while the editor is not playing. A null feature array counts as
        // neither case.
        boolean hasFace = features != null && features[0] > 1;
        boolean noFace = features != null && features[0] == 0;
        activity.showToastDefault(noFace && !activity.isEditorPlaying(), getString(R.string.no_face_tip));
        // Runs before the face-count check, so trial auto-detection is attempted even when the
        // toggle ends up hidden.
        autoDetectFaces();
        if (!hasFace) {
            hideView(faceToggle);
            activity.getPersonMarkView().setRects(null);
            return;
        }
        clearActionPending();
        faceToggle.setVisibility(View.VISIBLE);
        if (faceToggle.isSelected()) {
            // 设置显示正在编辑的人脸框
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            // 设置人脸框
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceRects(features));
        }
        // Reached only with more than one face, and the hint itself shows at most once.
        showMultiFaceHint(features);

    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {

        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean onSelect) {
            // Selecting an item scrolls it smartly into view; a deselect or repeat tap scrolls it
            // to the middle.
            if (onSelect) {
                binding.plumpRecyclerView.smartShow(position);
            } else {
                binding.plumpRecyclerView.scrollToMiddleQuickly(position);
            }
            // the auto item applies the preset instead of being selected
            if (item.id == MenuConst.MENU_FACE_PLUMP_AUTO) {
                confirmEdit();
                return false;
            }
            // Returning true lets the adapter mark the item selected. The slider is refreshed to
            // the new region's stored value.
            selectedMenu = item;
            updateSliderProgress();
            return true;
        }

    };

    private void onDelayedClick(int clickCount) {
        if (!isPanelShowing()) {
            return;
        }
        if (isActivityGone()) {
            return;
        }
        // A stale token means a newer tap or toggle click superseded this one.
        if (clickCount == toggleClicks) {
            faceToggle.callOnClick();
        }
    }

    private void onPlaySeekMove(long localTimeUs) {
        if (isActivityGone()) {
            return;
        }
        if (!isPanelShowing()) {
            return;
        }
        // The face overlay is refreshed before the auto-switch so the switch acts on the same
        // frame's features.
        updateFaceOverlay(localTimeUs);
        autoSwitchFace(localTimeUs);
    }

    private void onPlaySeekEnd(long localTimeUs) {
        updateFaceOverlay(localTimeUs);
        autoSwitchFace(localTimeUs);
        // When no segment of the selected face covers the end time, the slider is refreshed. The
        // current selection is left as it was.
        EditSegment<PlumpEditInfo> segment = SegmentPool.getInstance().findContainTimePlumpSegment(localTimeUs, EditStatus.selectedFace);
        if (segment == null) {
            updateSliderProgress();
        }
    }

    private void onPlayTimeUpdate(long localTimeUs) {
        updateFaceOverlay(localTimeUs);
        // Uses the player's current position rather than the reported time to pick the segment;
        // the UI refreshes only when the segment changed.
        boolean regionChanged = selectSegmentAt(getCurrentPosition());
        if (regionChanged) {
            refreshAfterChange();
        }
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        // Ignored when TapGuard.skipFrame() is true or the panel is hidden or gone. The work is
        // reposted to the UI thread.
        if (!TapGuard.skipFrame() && isPanelShowing() && !isActivityGone()) {
            ThreadUtils.runOnUiThread(() -> onPlaySeekMove(timeUs));
        }
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        if (!TapGuard.skipFrame() && isPanelShowing() && !isActivityGone()) {
            // The current time, not the target time, is passed on to onPlaySeekEnd.
            ThreadUtils.runOnUiThread(() -> onPlaySeekEnd(currentUs));
        }
    }

    @Override
    public void onTimeChanged(long time) {
        if (!isActivityGone() && isPanelShowing()) {
            // Checked before posting, and onPlayTimeUpdate itself does not check again.
            ThreadUtils.runOnUiThread(() -> onPlayTimeUpdate(time));
        }
    }

}
