/*
 * Runs the video editor's face magic panel: a horizontal list of magic effects with group tabs, an
 * intensity seek bar, and per-face segments on the timeline progress bar. Picking a magic makes
 * sure a segment exists at the playhead, writes the bean and its intensity into that segment, and
 * pushes a copy of every face magic segment onto the panel's own step stack. While the panel
 * shows, undo and redo walk that stack. While it is hidden, the activity's steps drive the same
 * work. In both cases restoreSegments brings the shared SegmentPool and the progress bar in line
 * with the chosen snapshot. onShow seeds the stack from the activity's current step, onExit hands
 * the stack's current step back to the activity, and onCancel restores the activity's step
 * instead.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicGroup;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FaceMagicEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.FaceMagicAdapter;
import app.ui.adapter.SelectableAdapter;
import app.beauty.body.base.DetectTipPanel;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.FaceMagicConfig;
import app.ui.binding.AdjustPanelBinding;
import app.beauty.menu.EditOverlay;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Overrides the panel lifecycle and step callbacks of DetectTipPanel; activity and editHost are
 * not declared here, so they come from the superclass.
 */
@SuppressLint("NonConstantResourceId")
public class FaceMagicPanel extends DetectTipPanel {
    /**
     * Local undo/redo history for one showing of the panel. Its base entry is the activity's step
     * pushed in onShow, and later entries come from pushSegmentSnapshot. onCancel and restoreStep
     * (called from onExit) empty it.
     */
    public final StepStacker<SegmentStep<FaceMagicEditInfo>> stepStacker = new StepStacker<>();
    public AdjustPanelBinding binding;
    public FaceMagicAdapter magicAdapter;
    public SmartLinearLayoutManager magicLayoutManager;
    public RecyclerView groupRecycler;
    public SmartRecyclerView magicRecycler;
    public BottomTabAdapter<FaceMagicGroup> groupAdapter;
    public SmartLinearLayoutManager groupLayoutManager;
    public List<FaceMagicGroup> groups;
    /**
     * Stays -1 until applyGroupData reads the config type; 0 and 1 pick the A or B variant of each
     * report event, and any other value sends neither variant.
     */
    public int panelMode = -1;
    public AdjustBubbleSeekBar intensitySeekBar;
    /**
     * While true, applyMagicBean shows the picked magic's name as a tip; onShow sets it and onHide
     * clears it.
     */
    public boolean nameDisplayed;
    /**
     * One-shot flag: clearPendingSave shows the save overlay only the first time a magic is
     * applied after onShow, then resets it.
     */
    public boolean needsSave = false;
    /**
     * True when some segment uses a pro bean and the feature is not open; isTouchBlocked and the
     * activity's menu pair both read it.
     */
    public boolean hasMagicSegments;
    /**
     * Segment being edited for the selected face. It is null until one contains the playhead or
     * ensureSegment creates one, and deleteSegment resets it when that id is removed.
     */
    public EditSegment<FaceMagicEditInfo> currentSegment;
    // While set, selecting a bean only updates the list selection, not the segment
    public boolean skipIntensityUpdate;

    public FaceMagicPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStubId() {
        return R.id.stub_magic_panel;
    }

    @Override
    public int getStepId() {
        return FuncType.FACE_MAGIC;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    public final void initViews() {
        initRecyclerViews();
    }

    @Override
    public boolean isTouchBlocked() {
        // Touch is blocked only while a pro magic is in use without the feature open;
        // hasMagicSegments is refreshed by updateSegmentsState.
        return hasMagicSegments && !VipManager.getInstance().isFeatureOpen();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Set before groups load, so the later syncSelectedBean only highlights the segment's bean
        // and does not overwrite its stored intensity; syncSelectedBean clears it again.
        skipIntensityUpdate = true;
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_magic));
        setFaceVisible(true);

        // Returns at once; applyGroupData later fills the list and syncs the selection on the UI
        // thread.
        loadGroupsAsync();

        // The segment at the playhead is chosen first, and then the activity's current step
        // becomes the stack's base entry, so undo can go back to the state before this showing.
        selectSegmentAt(getCurrentPosition());
        pushCurrentStep();
        updateUndoRedo();

        // Passing true only enables the filter, so effects render while the panel is open even if
        // no segment has a bean yet.
        updateHasFaceMagic(true);
        nameDisplayed = true;
        needsSave = true;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) return;
        // Pressing disables the filter so the frame shows without the effect. Releasing re-enables
        // it only if the panel is still showing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getFaceMagicFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getFaceMagicFilter().setEnabled(isPanelShowing());
        }
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
        reportSegments();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Discards this session's edits by restoring the activity's last face magic step, then
        // drops the local history.
        restoreSegments((SegmentStep<FaceMagicEditInfo>) activity.peekStep(FuncType.FACE_MAGIC));
        stepStacker.clear();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Pushes the stack's current snapshot to the activity (if it changed), then reports exit
        // events with the still-selected bean.
        restoreStep();

        reportSelected();
    }

    @Override
    public void onHide() {
        super.onHide();
        setFaceVisible(false);
        updateSegmentsState();

        activity.durationText.setVisibility(View.INVISIBLE);

        if (editHost == null) {
            return;
        }
        intensitySeekBar.setVisibility(View.GONE);

        // Remembered intensities last only for one showing; the next showing starts with bean
        // defaults.
        intensityByName.clear();
        nameDisplayed = false;

        // The filter's LUT and blend images are cleared from a task on the render thread rather
        // than from here.
        editHost.runOnRenderThread(() -> {
            resetEditState();
        });
        needsSave = false;

        EditOverlay.removeOverlay(activity);
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();
        binding = AdjustPanelBinding.bind(panelView);
        magicRecycler = binding.faceMagicList;
        groupRecycler = binding.faceMagicTabList;
        intensitySeekBar = binding.adjustSeekBar;
        initViews();
    }

    private void resetEditState() {
        editHost.getFaceMagicFilter().clearLutImage();
        editHost.getFaceMagicFilter().clearBlendImage();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        updateSegmentsState();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Steps of other types are ignored. A null step passes through, and restoreSegments then
        // removes every face magic segment.
        if (step != null && step.editType != FuncType.FACE_MAGIC) {
            return;
        }

        // Hidden: the activity's step is applied as is. Showing: the argument is ignored and redo
        // advances the local stack instead.
        if (!isPanelShowing()) {
            restoreSegments((SegmentStep<FaceMagicEditInfo>) step);
            updateSegmentsState();
        } else {
            restoreSegments(stepStacker.next());
            // Records the restored segment's intensity under its bean name, so picking that magic
            // again reuses it.
            saveIntensityByName();
            activity.pausePlayback();
            updateUndoRedo();
            syncSelectedBean();
            updateIntensityBar();
            updateSegmentsState();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (editHost != null) {
            // Re-enables the filter before rebuilding segments from the applied step.
            editHost.getFaceMagicFilter().setEnabled(true);
        }
        restoreSegments((SegmentStep<FaceMagicEditInfo>) step);
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // Undo while hidden only acts when the replaced step is face magic and the new one is face
        // magic or null; null clears all segments.
        if (!isPanelShowing()) {
            // Only react when the undone step belongs to this panel
            if (oldStep != null && oldStep.editType == FuncType.FACE_MAGIC && ((newStep == null || newStep.editType == FuncType.FACE_MAGIC))) {
                restoreSegments((SegmentStep<FaceMagicEditInfo>) newStep);
                updateSegmentsState();
            }
        } else {
            // Undo while showing moves back in the local stack, then refreshes the same state as
            // redo does.
            restoreSegments(stepStacker.prev());
            saveIntensityByName();
            activity.pausePlayback();
            updateUndoRedo();
            syncSelectedBean();
            updateIntensityBar();
            updateSegmentsState();
        }
    }

    public void onDownloadChanged(DownloadState downloadState, FaceMagicBean magicBean) {
        // The index is matched by name and is -1 if the adapter or its list is not ready or the
        // bean is absent. Any -1 ends the call, as do a null bean, a null state, a hidden panel or
        // a finished activity.
        int index = magicAdapter != null && magicAdapter.magics != null ? indexOfBean(magicAdapter.magics, magicBean) : -1;
        if (magicBean == null || downloadState == null || index == -1 || !isPanelShowing() || activity.isFinishedOrDestroyed()) {
            return;
        }

        if (downloadState == DownloadState.SUCCESS) {
            // A finished download whose filter config is not usable changes nothing and pushes no
            // snapshot.
            if (!FaceMagicConfig.getInstance().isFilterUsable(magicBean)) {
                return;
            }
            if (magicBean.filterBean != null) {
                magicBean.filterBean.downloadState = downloadState;
            }
            applyMagicBean(magicBean);
            magicAdapter.notifyItemChanged(magicAdapter.indexOfMagic(magicBean));
            updateIntensityBar();
            pushSegmentSnapshot();
            updateSegmentsState();

        } else if (downloadState == DownloadState.FAIL) {
            // On failure the row is redrawn so it leaves its downloading look, and a network error
            // toast is shown.
            refreshItem(magicBean);
            ToastUtils.showTextNow(getString(R.string.net_error));
        }
    }

    public final void initRecyclerViews() {
        // Called from onViewInflated after binding, so both recyclers and the seek bar are already
        // set. Magic rows and group tabs both scroll horizontally.
        magicLayoutManager = new SmartLinearLayoutManager(activity);
        magicLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        magicRecycler.setLayoutManager(magicLayoutManager);
        magicAdapter = new FaceMagicAdapter();
        magicAdapter.setProEnabled(true);
        magicAdapter.setItemMargin(0);
        magicAdapter.setListener(itemClickListener);
        magicRecycler.setAdapter(magicAdapter);

        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        groupRecycler.setLayoutManager(groupLayoutManager);
        groupAdapter = new BottomTabAdapter<FaceMagicGroup>() {
            @Override
            public String getTitle(FaceMagicGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };

        ((SimpleItemAnimator) groupRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        groupAdapter.setListener(groupSelectListener);
        groupAdapter.setCompact(true);
        groupRecycler.setAdapter(groupAdapter);

        // Change animations are turned off for both lists, so notifyItemChanged redraws a row in
        // place without a cross-fade.
        SimpleItemAnimator magicItemAnimator = (SimpleItemAnimator) magicRecycler.getItemAnimator();
        if (magicItemAnimator != null) {
            magicItemAnimator.setSupportsChangeAnimations(false);
        }

        // The group tab list starts hidden.
        groupRecycler.setVisibility(View.GONE);
        intensitySeekBar.setSeekBarListener(seekBarListener);
    }

    public final void setFaceVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // The mark view is always put in face mode. Hiding it also clears its rects, so stale face
        // boxes are not kept.
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    public final void selectSegmentAt(long timeUs) {
        // Looks for the segment of the selected face that covers timeUs. If none covers it, or it
        // is already current, nothing changes, including a null currentSegment.
        EditSegment<FaceMagicEditInfo> target = SegmentPool.getInstance()
                .findContainTimeFaceMagicSegment(timeUs, EditStatus.selectedFace);
        if (target == null || target == currentSegment) {
            return;
        }
        if (currentSegment != null) {
            activity.getProgressBar().selectSegment(currentSegment.id, false);
        }
        // Only one segment is highlighted on the progress bar: the old one is unselected before
        // the new one is selected.
        activity.getProgressBar().selectSegment(target.id, true);
        currentSegment = target;
    }

    public final void pushCurrentStep() {
        // The activity may have no face magic step yet; a null base entry makes undo back to it
        // remove all segments.
        SegmentStep<FaceMagicEditInfo> snapshot = (SegmentStep<FaceMagicEditInfo>) activity.peekStep(FuncType.FACE_MAGIC);
        stepStacker.push(snapshot);
    }

    public final void restoreStep() {
        // The current entry is read before clearing. It is pushed only if it is not the same
        // object the activity already holds, so an unchanged session adds no duplicate step.
        EditStep current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.peekStep(FuncType.FACE_MAGIC)) {
            activity.pushStep(current);
        }
    }

    public void showTip(String message) {
        activity.showTipText(message);
    }

    public final void updateUndoRedo() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    public final void pushSegmentSnapshot() {
        // Each segment is copied with instanceCopy(true), so later edits to live segments do not
        // change the stored snapshot. The snapshot also records the selected face.
        List<EditSegment<FaceMagicEditInfo>> current = SegmentPool.getInstance().getFaceMagicSegmentList();
        List<EditSegment<FaceMagicEditInfo>> copies = new ArrayList<>(current.size());
        for (EditSegment<FaceMagicEditInfo> segment : current) {
            copies.add(segment.instanceCopy(true));
        }
        SegmentStep<FaceMagicEditInfo> snapshot = new SegmentStep<>(FuncType.FACE_MAGIC, copies, EditStatus.selectedFace);
        stepStacker.push(snapshot);
        updateUndoRedo();
    }

    public final void restoreSegments(SegmentStep<FaceMagicEditInfo> snapshot) {
        // Ids are collected before any change, so segments added below are never deleted by the
        // last loop.
        List<Integer> existing = SegmentPool.getInstance().findFaceMagicSegmentsId();
        // A null snapshot or segment list means no face magic: every existing segment is deleted.
        if (snapshot == null || snapshot.segments == null) {
            for (int id : existing) {
                deleteSegment(id);
            }
            refreshFaceMagicFlag(isPanelShowing());
            hideEditPanel();
            return;
        }

        // Reconciles by id. For example, with pool ids {1,2} and snapshot ids {2,3}, segment 2 is
        // updated in place, 3 is added, and 1 is deleted.
        for (EditSegment<FaceMagicEditInfo> restored : snapshot.segments) {
            boolean found = false;
            for (int id : existing) {
                if (restored.id == id) {
                    updateSegment(restored);
                    found = true;
                    break;
                }
            }
            if (!found) {
                addNewSegment(restored);
            }
        }

        for (int id : existing) {
            if (!snapshot.isExistId(id)) {
                deleteSegment(id);
            }
        }

        refreshFaceMagicFlag(isPanelShowing());
        hideEditPanel();
    }

    /**
     * Showing forces the filter on. Otherwise the loop sets hasBeauty from each segment that has
     * edit info and stops at the first with a bean, so the filter stays on only if some segment
     * uses a magic.
     */
    public final void refreshFaceMagicFlag(boolean panelShowing) {
        if (panelShowing) {
            editHost.getFaceMagicFilter().setEnabled(true);
            return;
        }
        boolean hasBeauty = false;
        for (EditSegment<FaceMagicEditInfo> segment : SegmentPool.getInstance().getFaceMagicSegmentList()) {
            if (segment.editInfo == null) {
                continue;
            }
            hasBeauty = segment.editInfo.faceMagicBean != null;
            if (hasBeauty) {
                break;
            }
        }
        editHost.getFaceMagicFilter().setEnabled(hasBeauty);
    }

    /**
     * Gives the same result as refreshFaceMagicFlag: true forces the filter on, false enables it
     * only when some segment holds a bean.
     */
    public final void updateHasFaceMagic(boolean allowed) {
        if (allowed) {
            editHost.getFaceMagicFilter().setEnabled(true);
            return;
        }
        boolean hasActive = false;
        for (EditSegment<FaceMagicEditInfo> segment : SegmentPool.getInstance().getFaceMagicSegmentList()) {
            if (segment.editInfo != null && segment.editInfo.faceMagicBean != null) {
                hasActive = true;
                break;
            }
        }
        editHost.getFaceMagicFilter().setEnabled(hasActive);
    }

    public final void addNewSegment(EditSegment<FaceMagicEditInfo> template) {
        // The pool stores a copy, while the progress bar uses the template's id and times. The bar
        // segment is visible only for face index 0 while the panel shows.
        SegmentPool.getInstance().addFaceMagicSegment(template.instanceCopy(true));
        boolean visible = template.editInfo.targetIndex == 0 && isPanelShowing();
        activity.getProgressBar().addSegment(template.id, template.startTime, template.endTime, editHost.getDuration(), visible, false);
    }

    public final void updateSegment(EditSegment<FaceMagicEditInfo> template) {
        // Mutates the pooled segment in place rather than replacing it, so currentSegment
        // references to it stay valid. The bean is copied, or set to null.
        EditSegment<FaceMagicEditInfo> target = SegmentPool.getInstance().findFaceMagicSegment(template.id);
        target.editInfo.faceMagicBean = template.editInfo.faceMagicBean == null ? null : template.editInfo.faceMagicBean.instanceCopy();
        target.editInfo.intensity = template.editInfo.intensity;
        target.startTime = template.startTime;
        target.endTime = template.endTime;
        activity.getProgressBar().updateSegment(template.id, template.startTime, template.endTime);
    }

    public final void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteFaceMagicSegment(segmentId);
        // Clears currentSegment when its id is removed, so later edits do not go to a segment that
        // is no longer in the pool.
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getProgressBar().deleteSegment(segmentId);
    }

    public final void saveIntensityByName() {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        FaceMagicBean bean = currentSegment.editInfo.faceMagicBean;
        // The key is the segment bean's name, so the stored value follows the magic, not the
        // segment.
        String key = bean != null ? bean.name : "";
        intensityByName.put(key, currentSegment.editInfo.intensity);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void updateSegmentsState() {
        // Recomputes the pro flag, passes it to the activity's menu pair, and redraws the whole
        // list only while the panel shows.
        hasMagicSegments = hasProBean() && !VipManager.getInstance().isFeatureOpen();
        activity.selectMenuPair(53, hasMagicSegments, false);
        if (magicAdapter != null && isPanelShowing()) {
            magicAdapter.notifyDataSetChanged();
        }
    }

    public final boolean hasProBean() {
        for (EditSegment<FaceMagicEditInfo> segment : SegmentPool.getInstance().getFaceMagicSegmentList()) {
            if (segment.editInfo == null
                    || segment.editInfo.faceMagicBean == null) {
                continue;
            }
            if (segment.editInfo.faceMagicBean.proBean()) {
                return true;
            }
        }
        return false;
    }

    public final void selectBean(FaceMagicBean magicBean) {
        // A bean still downloading is ignored. A downloaded one is applied and snapshotted. A
        // failed one starts a new download. Null or any other state does nothing.
        if (magicBean != null && magicBean.getAssetsDownloadState() == DownloadState.ING) {
            return;
        }
        if (magicBean != null && magicBean.getAssetsDownloadState() == DownloadState.SUCCESS) {
            applyMagicBean(magicBean);
            updateIntensityBar();
            pushSegmentSnapshot();
            updateSegmentsState();
        } else if (magicBean != null && magicBean.getAssetsDownloadState() == DownloadState.FAIL) {
            // The download callback hops to the UI thread and is dropped if the panel is
            // unavailable by then. The row is redrawn at once to show its new download state.
            FaceMagicConfig.getInstance().downloadResources(magicBean,  state -> {
                ThreadUtils.runUi(() -> {
                    if (isUnavailable()) return;
                    onDownloadChanged(state, magicBean);
                });
            });
            int index = magicAdapter.indexOfMagic(magicBean);
            magicAdapter.notifyItemChanged(index);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void applyMagicBean(FaceMagicBean magicBean) {
        // Only downloaded beans are applied, and only once the adapter and editHost exist.
        if (magicBean == null || magicAdapter == null || magicBean.getAssetsDownloadState() != DownloadState.SUCCESS || editHost == null) {
            return;
        }

        // A segment is created at the playhead first when none is current, so the bean has
        // somewhere to go.
        ensureSegment();
        FaceMagicBean previous = getCurrentBean();
        // When the name changes, the old and new rows are redrawn and the new one scrolls into
        // view. For example, a 1080 px screen with 25 dp as 75 px gives an offset of 540 − 75 =
        // 465 px from the left edge.
        if (previous == null || !magicBean.name.equals(previous.name)) {
            refreshItem(previous);
            setCurrentBean(magicBean);
            refreshItem(magicBean);
            int screenWidth = ScreenUtils.getScreenWidth();
            int visibleWidth = screenWidth / 2 - ScreenUtils.dpToPx(25f);
            magicLayoutManager.scrollToPositionWithOffset(magicAdapter.indexOfMagic(magicBean), visibleWidth);
        }
        // During the first sync after onShow, the bean is only highlighted: no tip, no change to
        // the segment, no loading.
        if (skipIntensityUpdate) {
            return;
        }
        if (nameDisplayed) {
            showTip(magicBean.getDisplayNameByLanguage());
        }

        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.update(magicBean);
        // Starts from the bean's default intensity, then swaps in the remembered one. For example,
        // a default of 0.6 with 0.3 stored under that name gives 0.3.
        currentSegment.editInfo.intensity = magicBean.beautifyIntensity;
        // Reuse the intensity the user last chose for this magic, if any
        String key = currentSegment.editInfo.faceMagicBean != null ? currentSegment.editInfo.faceMagicBean.name : "";
        Float stored = intensityByName.get(key);
        if (stored != null) {
            currentSegment.editInfo.intensity = stored;
        }

        // Loading shows until the render thread reaches the posted task, which hops back to the UI
        // thread to hide it and maybe show the save overlay.
        showLoading(true);
        hideEditPanel();
        editHost.runOnRenderThread(() -> postSaveIfNeeded());
    }

    public final void setCurrentBean(FaceMagicBean magicBean) {
        if (magicAdapter != null) {
            // The adapter keeps a copy, so the selection is a separate object from the list entry.
            magicAdapter.selectedMagic = magicBean == null ? null : magicBean.instanceCopy();
        }
    }

    public final void loadGroupsAsync() {
        // Config groups are read on a background thread, then applied on the UI thread.
        ThreadUtils.runBackground(this::loadGroups);
    }

    private void loadGroups() {
        groups = FaceMagicConfig.getInstance().getVideoMagicGroups();
        ThreadUtils.runUi(this::applyGroupData);
    }

    private void applyGroupData() {
        if (isActivityGone()) {
            return;
        }
        // Runs on the UI thread; the list is filled before the selection sync, which needs it to
        // find and scroll to the bean.
        magicAdapter.setData(groups);
        syncSelectedBean();
        // The mode is read here, so enter, save and exit events use it only after groups have
        // loaded.
        panelMode = FaceMagicConfig.getInstance().getFaceMagicConfigType();
        if (panelMode == 0) {
            EventReporter.magicEnterTypeA();
        } else if (panelMode == 1) {
            EventReporter.magicEnterTypeB();
        }
    }

    public final void syncSelectedBean() {
        // Prefers the bean already stored in the current segment, and falls back to the first
        // magic in the list.
        ensureSegment();
        if (currentSegment != null && currentSegment.editInfo != null && currentSegment.editInfo.faceMagicBean != null) {
            applyMagicBean(currentSegment.editInfo.faceMagicBean);
            skipIntensityUpdate = false;
            return;
        }
        // With an empty or missing list nothing is applied, but the skip flag is still cleared
        // below.
        if (magicAdapter != null && magicAdapter.magics != null && !magicAdapter.magics.isEmpty()) {
            applyMagicBean(magicAdapter.magics.get(0));
        }
        // From here on, picking a magic writes its intensity into the segment.
        skipIntensityUpdate = false;
    }

    public final void createSegmentAtCursor() {
        long start;
        // Starts at 0 when isValidSelection accepts the selected face's segment ids, otherwise at
        // the progress bar's current time.
        if (isValidSelection(SegmentPool.getInstance().findFaceMagicSegmentsId(EditStatus.selectedFace))) {
            start = 0;
        } else {
            start = activity.getProgressBar().getCurrentTime();
        }
        // The video duration is both the end when no later segment exists and the total length
        // passed to the progress bar.
        long current = editHost.getDuration();
        // The new segment runs until the next segment or the end of the video
        EditSegment<FaceMagicEditInfo> next = SegmentPool.getInstance().findNextFaceMagicSegment(start, EditStatus.selectedFace);
        // For example, a start of 2,000,000 and a next segment at 5,000,000 give an end of
        // 5,000,000. With no next segment and a duration of 10,000,000, the end is 10,000,000.
        long end = next != null ? next.startTime : current;
        // If checkSegmentLength rejects the range, no segment is made and currentSegment stays
        // null.
        if (!checkSegmentLength(start, end)) {
            return;
        }
        EditSegment<FaceMagicEditInfo> segment;
        EditSegment<FaceMagicEditInfo> contained = SegmentPool.getInstance().findContainTimeFaceMagicSegment(start, EditStatus.selectedFace);
        // Inside an existing segment, the new one copies it with instanceCopy(false) and so
        // inherits its edit info, but takes the new range.
        if (contained != null) {
            segment = contained.instanceCopy(false);
            segment.startTime = start;
            segment.endTime = end;
        } else {
            // Otherwise it gets empty edit info tied to the selected face.
            segment = new EditSegment<>();
            segment.startTime = start;
            segment.endTime = end;
            FaceMagicEditInfo editInfo = new FaceMagicEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            segment.editInfo = editInfo;
        }
        // The segment goes into the pool and onto the progress bar, selected, before it becomes
        // current.
        SegmentPool.getInstance().addFaceMagicSegment(segment);
        activity.getProgressBar().insertSegment(segment.id, segment.startTime, segment.endTime, current, true);
        // Becomes current so the calling applyMagicBean writes into it.
        currentSegment = segment;
    }

    public final void reportSegments() {
        // The mode's save event is sent always. The used events and per-item events follow only if
        // any segment exists.
        if (panelMode == 0) {
            EventReporter.magicSaveTypeA();
        } else if (panelMode == 1) {
            EventReporter.magicSaveTypeB();
        }
        // One item event is sent per segment whose bean has a non-empty name; segments without a
        // bean are skipped.
        List<EditSegment<FaceMagicEditInfo>> segments = SegmentPool.getInstance().getFaceMagicSegmentList();
        if (segments == null || segments.size() == 0) {
            return;
        }
        EventReporter.magicSaveUsed();
        if (panelMode == 0) {
            EventReporter.magicSaveUsedTypeA();
        } else if (panelMode == 1) {
            EventReporter.magicSaveUsedTypeB();
        }
        for (EditSegment<FaceMagicEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null || segment.editInfo.faceMagicBean == null) {
                continue;
            }
            FaceMagicBean bean = segment.editInfo.faceMagicBean;
            if (!TextUtils.isEmpty(bean.name)) {
                EventReporter.magicSaveItem(bean.name);
            }
        }
    }

    public final void reportSelected() {
        // The exit event is sent always, and the used-exit event only when the selected bean is
        // not the none type and has a name.
        if (panelMode == 0) {
            EventReporter.magicExitTypeA();
        } else if (panelMode == 1) {
            EventReporter.magicExitTypeB();
        }
        FaceMagicBean bean = getCurrentBean();
        if (bean == null || bean.type == FaceMagicBean.TYPE_NONE || TextUtils.isEmpty(bean.name)) {
            return;
        }
        if (panelMode == 0) {
            EventReporter.magicExitUsedTypeA();
        } else if (panelMode == 1) {
            EventReporter.magicExitUsedTypeB();
        }
    }

    public final int indexOfBean(List<FaceMagicBean> list, FaceMagicBean magicBean) {
        // Matches by name, not identity; a null bean or no match gives -1. Null list entries are
        // skipped.
        if (magicBean == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            FaceMagicBean current = list.get(i);
            if (current != null && current.name.equals(magicBean.name)) {
                return i;
            }
        }
        // No entry matched the name.
        return -1;
    }

    public final void updateIntensityBar() {
        // The bar hides when there is no segment, no bean, or the none bean.
        if (currentSegment == null || currentSegment.editInfo == null
                || currentSegment.editInfo.faceMagicBean == null
                || currentSegment.editInfo.faceMagicBean.isNoneBean()) {
            intensitySeekBar.setVisibility(View.GONE);
        } else {
            intensitySeekBar.setVisibility(View.VISIBLE);
            // Maps intensity to bar progress. For example, 0.45 with max 100 gives 45; the cast
            // truncates, so 0.456 also gives 45.
            int value = (int) (currentSegment.editInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(value);
        }
    }

    public final void applyProgress(int progress) {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        // Inverse of updateIntensityBar: 45 with max 100 gives 0.45. The float cast keeps the
        // division from truncating to 0.
        currentSegment.editInfo.intensity = (float) progress / intensitySeekBar.getMax();
        hideEditPanel();
    }

    public final void ensureSegment() {
        // Playback stops first, so the cursor time used for the new segment is fixed.
        if (currentSegment == null) {
            activity.stopPlayback(true);
            createSegmentAtCursor();
        }
    }

    public final void notifySave() {
        // Shown through clearPendingSave, at most once per showing.
        EditOverlay.showOverlay(activity);
    }

    private void saveIfNeeded() {
        // Runs on the UI thread after the render thread task; it stops if the activity is
        // finishing or destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        showLoading(false);
        clearPendingSave();
    }

    private void postSaveIfNeeded() {
        ThreadUtils.runUi(this::saveIfNeeded);
    }

    public final void clearPendingSave() {
        // Only the first call after onShow shows the overlay.
        if (!needsSave) return;
        needsSave = false;
        notifySave();
    }

    public final void refreshItem(FaceMagicBean magicBean) {
        // Rows the adapter cannot find are skipped.
        int index = magicAdapter.indexOfMagic(magicBean);
        if (index >= 0) {
            magicAdapter.notifyItemChanged(index);
        }
    }

    // Index of the group's first magic in the flat list of all magics
    public int positionOfGroup(FaceMagicGroup group) {
        // Adds the magic counts of the groups before the match. With groups A (3), B (5) and C, C
        // gives 8; an unknown group gives the total count.
        int position = 0;
        for (FaceMagicGroup item : groups) {
            if (item.name.equals(group.name)) {
                break;
            }
            position += item.magics.size();
        }
        return position;
    }

    public final FaceMagicBean getCurrentBean() {
        // The adapter's copy of the selected bean, or null before the views are built.
        return magicAdapter == null ? null : magicAdapter.selectedMagic;
    }

    /**
     * Adapter row taps route to onMagicClick.
     */
    public final FaceMagicAdapter.MagicSelectListener itemClickListener = this::onMagicClick;

    private void onMagicClick(FaceMagicBean bean) {
        if (isUnavailable() || bean == null) return;
        setInterceptMoment(500);
        // Skin tone magics need the segmentation assets first
        if (bean.skinToneBean != null) {
            // Skin tone magics need the segmentation assets. If they are missing, the click waits
            // for the download, and selection finishes in onSuccess.
            AssetsDeliveryManager assetsManager = AssetsDeliveryManager.getInstance();
            AssetsType assetsType = AssetsType.SEGMENT;
            if (!assetsManager.isDownloaded(assetsType)) {
                AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
                    // Only the first progress tick redraws the row, which avoids a redraw on every
                    // tick.
                    public boolean refreshed = false;

                    @Override
                    public void onSuccess() {
                        // Callbacks may arrive off the UI thread, so each hops to it and stops if
                        // the panel is unavailable.
                        ThreadUtils.runUi(()-> {
                            if(isUnavailable()) return;

                            selectBean(bean);
                        });
                    }

                    @Override
                    public void onFailure() {
                        ThreadUtils.runUi(()-> {
                            if(isUnavailable()) return;

                            ToastUtils.showText(activity.getString(R.string.net_error));
                            // On failure the row is redrawn to drop its downloading look.
                            int index = magicAdapter.indexOfMagic(bean);
                            magicAdapter.notifyItemChanged(index);
                        });
                    }

                    @Override
                    public void onProgress(float progress) {
                        // Later progress ticks return without work.
                        if (refreshed) {
                            return;
                        }
                        refreshed = true;
                        ThreadUtils.runUi(()-> {
                            if(isUnavailable()) return;

                            int index = magicAdapter.indexOfMagic(bean);
                            magicAdapter.notifyItemChanged(index);
                        });
                    }
                };
                // A download already running gets this listener added; otherwise a new download
                // starts with it.
                if (assetsManager.isDownloading(assetsType)) {
                    assetsManager.addListener(assetsType, listener);
                } else {
                    assetsManager.startDownload(assetsType, listener);
                }
                return;
            }
        }
        // Assets are ready or not needed, so selection runs now.
        selectBean(bean);
        updateIntensityBar();
    }

    public boolean selectGroupAndScroll(int position, FaceMagicGroup group, boolean smooth) {
        // Always reports the selection as handled.
        selectGroupItem(position, group, smooth);
        return true;
    }

    public final void selectGroupItem(int position, FaceMagicGroup group, boolean smooth) {
        // With no group, only the tab list scrolls to the given position.
        if (group == null) {
            scrollToGroupIndex(position);
            return;
        }
        // Only smooth selections record a new-pack group with NewPackManager.
        if (group.newPack && smooth) {
            NewPackManager.addByKey(group.type, group.name);
        }
        // Highlights the tab, then scrolls the magic list so the group's first item is at the left
        // edge.
        scrollToGroup(group, false);
        magicAdapter.selectedGroup = group;
        int groupPos = positionOfGroup(group);
        magicLayoutManager.scrollToPositionWithOffset(groupPos, 0);
    }

    public final void scrollToGroup(FaceMagicGroup group, boolean force) {
        // Matches by name; when no group matches, index -1 scrolls the tabs to the start.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(group.name)) {
                scrollToGroupIndex(i);
                return;
            }
        }
        scrollToGroupIndex(-1);
    }

    public final void scrollToGroupIndex(int index) {
        // Selection changes first, then the tab is centered using its laid-out width when its view
        // exists.
        groupAdapter.changeSelectPosition(index);
        View target = groupLayoutManager.findViewByPosition(index);
        if (target == null && index == -1) {
            groupLayoutManager.scrollToPosition(0);
        } else {
            int screenWidth = ScreenUtils.getScreenWidth();
            int buttonOffset = ScreenUtils.dpToPx(55f);
            // A tab not yet laid out counts as width 0.
            float center = target == null ? 0 : target.getWidth() / 2f;
            // For example, a 1080 px screen, 55 dp as 165 px and a 200 px tab give 540 − 165 − 100
            // = 275 px.
            int offset = (int) (screenWidth / 2 - buttonOffset - center);
            groupLayoutManager.scrollToPositionWithOffset(index, offset);
        }
    }

    /**
     * Tab selection is handed to FaceGroupSelectListener with this panel.
     */
    public final SelectableAdapter.SelectionListener<FaceMagicGroup> groupSelectListener = new FaceGroupSelectListener(this);

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the intensity; setProgress from updateIntensityBar does not.
            if (fromUser) {
                applyProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Other controls are disabled while dragging.
            activity.setControlsEnabled(false);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            // One snapshot is pushed per drag, on release, and the intensity is remembered under
            // the bean name.
            pushSegmentSnapshot();
            saveIntensityByName();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Remembered intensity per magic name: filled on seek release and on undo or redo, read in
     * applyMagicBean, cleared in onHide.
     */
    public final HashMap<String, Float> intensityByName = new HashMap<>();

}
