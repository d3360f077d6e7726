/*
 * Drives the grain adjustment panel of the video editor. Four menu entries choose which grain
 * parameter (intensity, size, highlight or roughness) the bubble seek bar edits. Edits are written
 * into time-ranged grain segments kept in the shared SegmentPool and drawn as mantles on the
 * activity's progress bar. While the panel is shown, each finished drag snapshots all grain
 * segments into a SegmentStep on a panel-local StepStacker; undo and redo walk that stack, and
 * applyStep reconciles the pool with the chosen snapshot. On exit the latest local step is handed
 * to the activity's step history, and pro usage, read from the RoundPool grain rounds, blocks
 * touch unless the pro feature is open.
 */
package app.beauty.body.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundGrainInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.GrainEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.util.ThreadUtils;
import app.view.BubbleTextFormatter;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.PencilMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.PanelViewBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The seek bar always edits the GrainParam of currentSegment, read through getCurrentGrainParam,
 * which yields null when no segment is current.
 */
public class GrainPanel extends DetectTipPanel {

    public PanelViewBinding binding;
    /**
     * Position of the menu entry selected each time the panel is shown.
     */
    public final int defaultIndex = 0;

    /**
     * Segment whose grain parameters the seek bar writes. onHide clears it, and so does deleting
     * its segment; selectSegmentAtTime never clears it, so it can stay on a segment that does not
     * cover the playhead.
     */
    public EditSegment<GrainEditInfo> currentSegment;
    /**
     * Panel-local undo/redo history of grain snapshots. pushCurrentStep seeds it on show and
     * pushSegmentStep grows it; onReset and restoreStep clear it.
     */
    public final StepStacker<SegmentStep<GrainEditInfo>> stepStacker = new StepStacker<>();

    public SmartRecyclerView menuList;
    public AdjustBubbleSeekBar seekBar;

    public List<MenuBean> menuBeans;
    public PencilMenuAdapter menuAdapter;
    /**
     * True only when some pro menu entry is in use and the pro feature is not open; isTouchBlocked
     * reports this flag.
     */
    public boolean proUsed;
    public MenuBean selectedMenu;

    /**
     * Selecting a menu entry is never vetoed. The listener records the entry and redraws the seek
     * bar for the parameter that entry maps to.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean menuBean, boolean refresh) {
            GrainPanel.this.selectedMenu = menuBean;
            GrainPanel.this.updateSeekBar();
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only changes reported as coming from the user are written into the current segment's
            // grain parameters.
            if (fromUser) {
                GrainPanel.this.setGrainProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Controls are locked for the drag. A segment is found or created at the playhead
            // first, so the drag has a GrainParam to write into.
            activity.setControlsEnabled(false);
            ensureSegmentExists();
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // After the drag, controls are unlocked, playback pauses, the final progress is
            // written and the edited marks are refreshed. Then all segments are snapshotted as one
            // undo step and pro usage is rechecked. The snapshot must follow the final write so
            // that it holds the finished value.
            activity.setControlsEnabled(true);
            activity.pausePlayback();
            GrainPanel.this.setGrainProgress(seekBar.getProgress());
            GrainPanel.this.updateMenuEditedState();
            GrainPanel.this.pushSegmentStep();
            GrainPanel.this.refreshProUsageState();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public GrainPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStepId() {
        return FuncType.GRAIN;
    }

    @Override
    public int getStubId() {
        return R.id.stub_grain_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * The binding is taken from the inflated view before initMenus runs, because initMenus needs
     * menuList and seekBar to be set.
     */
    @Override
    public void onViewInflated() {
        super.onViewInflated();
        binding = PanelViewBinding.bind(panelView);
        menuList = binding.menuList;
        seekBar = binding.seekBar;
        initMenus();
    }

    @Override
    public void onReset() {
        super.onReset();
        // Reapplies the activity's latest grain step to the pool, then drops the local history so
        // that undo and redo start empty.
        applyStep((SegmentStep<GrainEditInfo>) activity.peekStep(FuncType.GRAIN));
        stepStacker.clear();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Hands the local stack's current snapshot to the activity history before the stack is
        // cleared.
        restoreStep();
    }

    @Override
    public void onStepApplied(EditStep curr) {
        applyStep((SegmentStep<GrainEditInfo>) curr);
    }

    @Override
    public void onStepChanged(EditStep curr) {
        // A null step is handled like a grain step. While the panel is shown, the change walks the
        // local stack forward with next() and the UI is resynced to the playhead; while it is
        // hidden, the given step is applied directly.
        if (curr == null || curr.editType == FuncType.GRAIN) {
            if (isPanelShowing()) {
                SegmentStep<GrainEditInfo> sStep = stepStacker.next();
                applyStep(sStep);
                selectAndRefresh(getCurrentPosition());
                updateUndoRedoState();
                refreshAllMenus();
            } else {
                applyStep((SegmentStep<GrainEditInfo>) curr);
            }
        }
    }

    @Override
    public void onStepReplaced(EditStep prev, EditStep curr) {
        if (isPanelShowing()) {
            // While the panel is shown, the local stack moves back with prev() and that snapshot
            // is applied, then the selection, the undo/redo buttons and the menus are refreshed.
            SegmentStep<GrainEditInfo> sStep = stepStacker.prev();
            applyStep(sStep);
            selectAndRefresh(getCurrentPosition());
            updateUndoRedoState();
            refreshAllMenus();
        } else {
            // While the panel is hidden, the new step is applied only if the replaced step was a
            // grain step and the new one is null or also a grain step.
            if (prev != null && prev.editType == FuncType.GRAIN &&
                    (curr == null || curr.editType == FuncType.GRAIN)) {
                // 已退出
                applyStep((SegmentStep<GrainEditInfo>) curr);
            }
        }
    }

    @Override
    public boolean isTouchBlocked() {
        return proUsed;
    }

    @Override
    public void onSaveStart() {
        // The grain save event is reported only when the panel was inflated and at least one grain
        // segment exists.
        if (!isInflated()) {
            // 页面未初始化
            return;
        }

        if (SegmentPool.getInstance().getGrainSegmentList().isEmpty()) {
            // 没有数据
            return;
        }

        EventReporter.reportGrainSave();
    }

    @Override
    public void onShow() {
        super.onShow();

        // Seeds the local stack with the activity's current grain step, so the first undo can
        // return to the state from before this visit.
        pushCurrentStep();
        setSegmentsEnabled(true);
        // Guarantees an editable segment on show. ensureSegmentExists creates one at the playhead
        // when none covers it, and records the creation as a step.
        if (currentSegment == null) {
            ensureSegmentExists();
        }
        selectSegmentAtTime(getCurrentPosition());

        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_grain));

        // Grain is rendered against the export size rather than the preview size.
        editHost.getGrainRender().setOverrideSize(activity.getExportSize());

        menuAdapter.callSelectPosition(defaultIndex);

        // Refreshes the enable marks, edited marks, undo/redo buttons and pro blocking, then
        // forces grain rendering on while the panel is open.
        updateMenuEnableState();
        updateMenuEditedState();
        updateUndoRedoState();
        refreshProUsageState();
        updateEditFlag(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        setSegmentsEnabled(false);
        // Dropping the selection makes the next show pick the segment at the playhead again.
        // updateEditFlag(false) keeps grain rendering on only if some segment has an adjusted
        // parameter.
        currentSegment = null;
        updateEditFlag(false);
        activity.durationText.setVisibility(View.INVISIBLE);
        selectedMenu = null;
        seekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates a grain segment from a start time up to the next segment's start or the video end,
     * registers it in the pool and on the progress bar, and makes it current. It returns false
     * without changes when checkSegmentLength rejects the range. Example: a start of 2,000,000 µs
     * with the next segment at 5,000,000 µs gives a 2–5 s segment; with no next segment it runs to
     * the video duration.
     */
    public final boolean createGrainSegment() {
        long curTime;
        // The start is 0 when isValidSelection accepts the ids from findGrainSegmentsId(0);
        // otherwise it is the playhead time.
        if (isValidSelection(SegmentPool.getInstance().findGrainSegmentsId(0))) {
            curTime = 0L;
        } else {
            curTime = activity.getProgressBar().getCurrentTimeUs();
        }

        long videoDuration = editHost.getVideoDuration();
        EditSegment nextSegment = SegmentPool.getInstance().findNextGrainSegment(curTime, 0);
        long duration = nextSegment != null ? nextSegment.startTime : videoDuration;
        if (!checkSegmentLength(curTime, duration)) {
            return false;
        }

        EditSegment<GrainEditInfo> segment = SegmentPool.getInstance().findContainTimeGrainSegment(curTime, 0);
        // When a segment already covers the start, its instanceCopy(false) supplies the settings
        // and is given the new span. Otherwise a fresh default GrainParam with targetIndex 0 is
        // used.
        if (segment != null) {
            segment = segment.instanceCopy(false);
            segment.startTime = curTime;
            segment.endTime = duration;
        } else {
            segment = new EditSegment();
            segment.startTime = curTime;
            segment.endTime = duration;
            GrainEditInfo baseEditInfo = new GrainEditInfo();
            baseEditInfo.setGrainParam(new RoundGrainInfo.GrainParam());
            baseEditInfo.targetIndex = 0;
            segment.editInfo = baseEditInfo;

        }

        SegmentPool.getInstance().addGrainSegment(segment);

        // Draws the new range on the progress bar under the segment's id.
        activity.getProgressBar().saveMantle(segment.id, segment.startTime, segment.endTime, videoDuration, true);
        currentSegment = segment;
        return true;
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        if (!isPanelShowing()) {
            return;
        }
        activity.getProgressBar().resetMantles();
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelShowing() && !isActivityGone()) {
            if (selectSegmentAtTime(timeUs)) {
                refreshAllMenus();
            }
        }
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }

        // The reselection and menu refresh touch views, so they are posted to the UI thread.
        ThreadUtils.runOnUiThread(this::updateSelectionAndUi);
    }


    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        // empty method body
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        // empty method body
    }

    /**
     * Maps seek-bar progress to a fraction of max and writes it into the field chosen by
     * selectedMenu. For example, progress 30 with max 100 sets 0.3. The float cast avoids integer
     * division, which would give 0 for any progress below max. Nothing is written when no menu
     * entry or no segment is current.
     */
    public final void setGrainProgress(int progress) {
        if (selectedMenu == null) {
            return;
        }

        float percent = (float) progress / seekBar.getMax();
        RoundGrainInfo.GrainParam grainParam = getCurrentGrainParam();
        if (grainParam != null) {
            switch (selectedMenu.id) {
                case MenuConst.MENU_GRAIN_LEVEL:
                    grainParam.intensity = percent;
                    break;
                case MenuConst.MENU_GRAIN_SIZE:
                    grainParam.size = percent;
                    break;
                case MenuConst.MENU_GRAIN_HIGHLIGHT:
                    grainParam.highlight = percent;
                    break;
                case MenuConst.MENU_GRAIN_ROUGHNESS:
                    grainParam.rough = percent;
                    break;
            }
            // Intensity may have crossed zero, and that changes whether the other three entries
            // are enabled.
            updateMenuEnableState();
            hideEditPanel();
        }
    }

    /**
     * Makes the grain segment that covers curTime current and swaps the highlighted mantle. It
     * returns true only when that segment differs from the current one; if no segment covers
     * curTime, currentSegment is left as it is.
     */
    public final boolean selectSegmentAtTime(long curTime) {
        EditSegment<GrainEditInfo> next = SegmentPool.getInstance().findContainTimeGrainSegment(curTime, 0);
        if (next != null && next != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().drawMantle(currentSegment.id, false);
            }
            activity.getProgressBar().drawMantle(next.id, true);
            currentSegment = next;
            return true;
        }
        return false;
    }

    /**
     * Playback pauses only when the selection moved to another segment.
     */
    public final void selectAndRefresh(long curTime) {
        if (selectSegmentAtTime(curTime)) {
            activity.pausePlayback();
        }
    }

    /**
     * Passing true forces grain rendering on. Passing false leaves it on only if some pool segment
     * has a GrainParam whose isAdjust() is true; the scan stops at the first such segment.
     */
    public final void updateEditFlag(boolean hasEdit) {
        if (hasEdit) {
            editHost.getGrainRender().setEnabled(true);
        } else {
            boolean edited = false;
            List<EditSegment<GrainEditInfo>> list = SegmentPool.getInstance().getGrainSegmentList();
            for (EditSegment<GrainEditInfo> segment : list) {
                if (segment.editInfo != null &&
                        segment.editInfo.getGrainParam() != null) {
                    edited = segment.editInfo.getGrainParam().isAdjust();
                    if (edited) {
                        break;
                    }
                }
            }
            editHost.getGrainRender().setEnabled(edited);
        }
    }

    /**
     * Tries to select the segment at the playhead. If none is current after that, it stops
     * playback and creates one, and a successful creation is recorded as a step. A currentSegment
     * left from earlier also counts, in which case nothing is created. Returns whether a segment
     * is current.
     */
    public final boolean ensureSegmentExists() {
        selectSegmentAtTime(getCurrentPosition());
        if (currentSegment == null) {
            activity.stopPlayback(true);
            boolean suc = createGrainSegment();
            if (suc) {
                pushSegmentStep();
            }
        }
        return currentSegment != null;
    }

    /**
     * Removes the segment from the pool and the progress bar, and clears currentSegment if it was
     * that segment.
     */
    public final void deleteGrainSegment2(int id) {
        SegmentPool.getInstance().deleteGrainSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }

        activity.getProgressBar().drawMantleId(id);
    }

    public final RoundGrainInfo.GrainParam getCurrentGrainParam() {
        if (currentSegment != null && currentSegment.editInfo != null) {
            return currentSegment.editInfo.getGrainParam();
        }
        return null;
    }

    /**
     * Builds four entries in the order level, size, highlight, roughness. The last three are
     * EnableMenuBeans, which updateMenuEnableState disables while intensity is not above zero.
     */
    public final void initMenus() {
        menuBeans = new ArrayList<>(4);
        MenuBean menuBean0 = new MenuBean(MenuConst.MENU_GRAIN_LEVEL, getString(R.string.menu_grain_level), R.drawable.xt_selector_menu_level, false, "level");
        menuBeans.add(menuBean0);
        EnableMenuBean menuBean1 = new EnableMenuBean(MenuConst.MENU_GRAIN_SIZE, getString(R.string.menu_grain_size), R.drawable.xt_selector_menu_size, false, "size", R.drawable.edit_tab_btn_grain_size_n2, R.string.grain_not_editable);
        menuBeans.add(menuBean1);
        EnableMenuBean menuBean2 = new EnableMenuBean(MenuConst.MENU_GRAIN_HIGHLIGHT, getString(R.string.menu_grain_highlight), R.drawable.xt_selector_menu_highlight, false, "highlight", R.drawable.edit_tab_btn_grain_highlight_n2, R.string.grain_not_editable);
        menuBeans.add(menuBean2);
        EnableMenuBean menuBean3 = new EnableMenuBean(MenuConst.MENU_GRAIN_ROUGHNESS, getString(R.string.menu_grain_roughness), R.drawable.xt_selector_menu_roughness, false, "roughness", R.drawable.edit_tab_btn_grain_roughness_n2, R.string.grain_not_editable);
        menuBeans.add(menuBean3);

        menuAdapter = new PencilMenuAdapter();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setItemMargin(15);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setListener(menuSelectListener);
        menuAdapter.setData(menuBeans);
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        // Turning off change animations makes per-item notifyItemChanged refreshes skip the
        // cross-fade.
        if (menuList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) menuList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        menuList.setAdapter(menuAdapter);
        seekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * Pushes the local current snapshot only when it is a different object from the activity's
     * latest grain step. Opening and closing the panel without edits therefore adds no step,
     * because pushCurrentStep seeded the stack with that same step.
     */
    public final void restoreStep() {
        EditStep current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.peekStep(FuncType.GRAIN)) {
            activity.pushStep(current);
        }
    }

    /**
     * Builds a step from instanceCopy(true) of each pooled grain segment, pushes it on the local
     * stack, then refreshes the undo/redo buttons.
     */
    public final void pushSegmentStep() {
        List<EditSegment<GrainEditInfo>> grainSegmentList = SegmentPool.getInstance().getGrainSegmentList();
        List<EditSegment<GrainEditInfo>> copyList = new ArrayList(grainSegmentList.size());
        for (EditSegment<GrainEditInfo> segment : grainSegmentList) {
            copyList.add(segment.instanceCopy(true));
        }
        SegmentStep<GrainEditInfo> segmentStep = new SegmentStep<>(FuncType.GRAIN, copyList, 0);
        stepStacker.push(segmentStep);
        updateUndoRedoState();
    }

    public final void addSegmentCopy(EditSegment<GrainEditInfo> segment) {
        SegmentPool.getInstance().addGrainSegment(segment.instanceCopy(true));
        // The mantle is built as editable only for targetIndex 0 and only while the panel is
        // shown.
        boolean isEditMantle = segment.editInfo.targetIndex == 0 && isPanelShowing();
        activity.getProgressBar().buildMantle(segment.id, segment.startTime, segment.endTime, editHost.getVideoDuration(), isEditMantle, false);
    }

    /**
     * Reconciles the pool with a snapshot. Ids found in both are updated in place, snapshot-only
     * segments are added as copies, and pool-only ids are deleted; a null step or null segment
     * list deletes every grain segment. Example: pool {1,2} and snapshot {2,3} update 2, add 3 and
     * delete 1.
     */
    public final void applyStep(SegmentStep<GrainEditInfo> segmentStep) {
        // Ids are read before anything is added, so segments added during this call are not
        // removed by the delete loop.
        List<Integer> idList = SegmentPool.getInstance().findGrainSegmentsId();
        boolean exist;
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<GrainEditInfo> segmentCopy : segmentStep.segments) {
                exist = false;
                for (int id : idList) {
                    if (segmentCopy.id == id) {
                        exist = true;
                        updateSegment(segmentCopy);
                        break;
                    }
                }

                if (!exist) {
                    addSegmentCopy(segmentCopy);
                }
            }
            for (int id : idList) {
                if (!segmentStep.isExistId(id)) {
                    deleteGrainSegment2(id);
                }
            }
            // Afterwards the render flag follows the pool contents when the panel is hidden, and
            // the edit panel is hidden.
            updateEditFlag(isPanelShowing());
            hideEditPanel();
        } else {
            for (int id : idList) {
                deleteGrainSegment2(id);
            }
            updateEditFlag(isPanelShowing());
            hideEditPanel();
        }
    }

    /**
     * Size, highlight and roughness are enabled exactly when the current intensity is above zero,
     * and disabled when there is no current segment. Only entries whose state flips are redrawn.
     */
    public final void updateMenuEnableState() {
        if (menuBeans == null || menuAdapter == null) {
            return;
        }

        boolean hasEdit;
        RoundGrainInfo.GrainParam grainParam = getCurrentGrainParam();
        if (grainParam != null) {
            hasEdit = grainParam.intensity > 0.0f;
        } else {
            hasEdit = false;
        }

        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menuBean = menuBeans.get(i);
            if (menuBean instanceof EnableMenuBean) {
                EnableMenuBean enableMenuBean = (EnableMenuBean) menuBean;
                if (enableMenuBean.isEnable() != hasEdit) {
                    enableMenuBean.setEnable(hasEdit);
                    menuAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Marks each entry as edited when its parameter on the current segment is above zero. It runs
     * only while the panel is shown and redraws only the entries that flipped.
     */
    public final void updateMenuEditedState() {
        if (!isPanelShowing()) {
            return;
        }

        if (menuBeans == null) {
            return;
        }

        RoundGrainInfo.GrainParam grainParam = getCurrentGrainParam();
        for (MenuBean menuBean : menuBeans) {
            boolean oldEdit = menuBean.hasEdit;
            menuBean.hasEdit = false;
            if (grainParam != null) {
                switch (menuBean.id) {
                    case 4700:
                        menuBean.hasEdit = grainParam.intensity > 0.0f;
                        break;
                    case 4701:
                        menuBean.hasEdit = grainParam.highlight > 0.0f;
                        break;
                    case 4702:
                        menuBean.hasEdit = grainParam.size > 0.0f;
                        break;
                    case 4703:
                        menuBean.hasEdit = grainParam.rough > 0.0f;
                        break;
                }
            }

            if (oldEdit != menuBean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menuBean));
            }
        }
    }

    /**
     * For each pro entry, usedPro becomes true if any non-null grain round has that entry's
     * parameter above zero; the round loop stops at the first hit. Non-pro entries are reset to
     * false. Returns whether any pro entry is in use.
     */
    public final boolean computeProUsage() {
        if (menuBeans == null) {
            return false;
        }

        List<EditRound<RoundGrainInfo>> list = RoundPool.getInstance().getGrainRoundList();
        boolean anyUsed = false;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.proBean()) {
                menuBean.usedPro = false;
                for (EditRound<RoundGrainInfo> grainRound : list) {
                    if (grainRound == null || grainRound.editInfo == null ||
                            grainRound.editInfo.getGrainParam() == null) {
                        continue;
                    }

                    RoundGrainInfo.GrainParam grainParam = grainRound.editInfo.getGrainParam();
                    switch (menuBean.id) {
                        case 4700:
                            menuBean.usedPro = grainParam.intensity > 0.0f;
                            break;
                        case 4701:
                            menuBean.usedPro = grainParam.highlight > 0.0f;
                            break;
                        case 4702:
                            menuBean.usedPro = grainParam.size > 0.0f;
                            break;
                        case 4703:
                            menuBean.usedPro = grainParam.rough > 0.0f;
                            break;
                    }

                    if (menuBean.usedPro) {
                        break;
                    }
                }
                // anyUsed only ever changes from false to true as the entries are scanned.
                if (anyUsed || menuBean.usedPro) {
                    anyUsed = true;
                }
            } else {
                menuBean.usedPro = false;
            }
        }
        return anyUsed;
    }

    /**
     * Draws or clears the mantles of all grain segments found by findGrainSegmentsId(0).
     */
    public final void setSegmentsEnabled(boolean enabled) {
        List<Integer> idList = SegmentPool.getInstance().findGrainSegmentsId(0);
        activity.getProgressBar().drawMantles(idList, enabled, -1);
    }

    public final void pushCurrentStep() {
        SegmentStep<GrainEditInfo> segmentStep = (SegmentStep<GrainEditInfo>) activity.peekStep(FuncType.GRAIN);
        stepStacker.push(segmentStep);
    }

    public final void refreshProUsageState() {
        // Pro usage blocks touch only when the pro feature is not open, and the activity's menu
        // pair is updated with the same flag.
        proUsed = computeProUsage() && !VipManager.getInstance().isFeatureOpen();
        activity.selectMenuPair(65, isTouchBlocked(), false);
    }

    /**
     * Hides the seek bar when no entry is selected. A disabled entry also clears the adapter
     * selection; an enabled entry with no adapter selection is selected again. Otherwise progress
     * is the parameter times max, truncated: 0.555 with max 100 gives 55.
     */
    public final void updateSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }

        if (selectedMenu instanceof EnableMenuBean) {
            if (!((EnableMenuBean) selectedMenu).isEnable()) {
                seekBar.setVisibility(View.INVISIBLE);
                menuAdapter.callSelectPosition(-1);
                return;
            } else if (menuAdapter.getSelectedItem() == null) {
                menuAdapter.selectItem(selectedMenu);
            }
        }

        seekBar.setVisibility(View.VISIBLE);
        int progress = 0;
        RoundGrainInfo.GrainParam grainParam = getCurrentGrainParam();
        if (grainParam != null) {
            float percent = 0.0f;
            switch (selectedMenu.id) {
                case MenuConst.MENU_GRAIN_LEVEL:
                    percent = grainParam.intensity;
                    break;
                case MenuConst.MENU_GRAIN_SIZE:
                    percent = grainParam.size;
                    break;
                case MenuConst.MENU_GRAIN_HIGHLIGHT:
                    percent = grainParam.highlight;
                    break;
                case MenuConst.MENU_GRAIN_ROUGHNESS:
                    percent = grainParam.rough;
                    break;
            }
            progress = (int) (percent * seekBar.getMax());
        }
        seekBar.setProgress(progress);
    }

    /**
     * Copies a snapshot's grain info and range onto the pooled segment with the same id and moves
     * its mantle. The id must already be in the pool, which applyStep checks before calling this.
     */
    public final void updateSegment(EditSegment<GrainEditInfo> segment) {
        if (segment != null && segment.editInfo != null) {
            EditSegment<GrainEditInfo> grainSegment = SegmentPool.getInstance().findGrainSegment(segment.id);
            grainSegment.editInfo.updateGrainInfo(segment.editInfo);
            grainSegment.startTime = segment.startTime;
            grainSegment.endTime = segment.endTime;
            activity.getProgressBar().addMantleRange(segment.id, segment.startTime, segment.endTime);
        }
    }

    /**
     * Enable marks are refreshed first, because updateSeekBar hides the bar for a disabled entry.
     */
    public final void refreshAllMenus() {
        updateMenuEnableState();
        updateMenuEditedState();
        updateSeekBar();
    }

    public final void updateUndoRedoState() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }

        // Grain rendering is off while a finger is down, and is restored on release if the panel
        // is still shown.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getGrainRender().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getGrainRender().setEnabled(isPanelShowing());
        }
    }

    /**
     * Menus are refreshed only when the seek moved the selection to another segment.
     */
    private void updateSelectionAndUi() {
        if (selectSegmentAtTime(getCurrentPosition())) {
            refreshAllMenus();
        }
    }
}
