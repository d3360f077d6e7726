/*
 * Drives the hip lift and plump editing panel of the video editor, where effects live in time
 * segments per detected body, kept in the shared SegmentPool and mirrored on the activity's
 * timeline. Playhead moves pick the segment under the current time for EditStatus.selectedBody as
 * currentSegment, and editInfo points at that segment's data or at a default template when none
 * covers the time. The seek bar writes intensities and Butt2ControlView writes the manual region
 * geometry into editInfo, and refreshStepState re-renders the frame after each change. While
 * shown, every committed change pushes a deep snapshot onto a local step stack that drives undo
 * and redo. On pause the top snapshot is handed to the activity's history, and applyStep
 * reconciles the pool with any snapshot.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.ButtPos;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.util.GeometryUtil;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.ButtsEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.adapter.ButtMenuAdapter;
import com.weltetec.xt.adapter.MenuAdapter4;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.SideSelectView;
import com.weltetec.xt.view.manual.Butt2ControlView;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.data.BodyDataHolder;
import com.weltetec.xt.feature.PanelType;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditButtPanel extends BaseEditPanel {
    /**
     * Local undo history of segment snapshots, seeded from the activity's step in onPanelShow and
     * emptied in onPanelPause or onPanelResume.
     */
    private final StepStacker<SegmentStep<ButtsEditInfo>> stepStacker = new StepStacker<>();
    @BindView(R.id.rv_butt)
    SmartRecyclerView rvButt;
    @BindView(R.id.multi_face_iv)
    ImageView multiBodyIv;
    /**
     * Add button: wired in onPanelShow and detached in onPanelHide; the seek bar also fires its
     * click to create a segment when none is under the playhead.
     */
    @Deprecated
    ImageView clearIv;
    /**
     * Clear button, enabled only while a current segment exists; its listener shares the show/hide
     * lifecycle of the add button.
     */
    @Deprecated
    ImageView addIv;
    @BindView(R.id.sb_butt)
    AdjustSeekBar sbButt;
    /**
     * When true, getCurrentEffect edits the auto effects, syncButtPos and syncManualEffect return
     * early and the control view is hidden; switchToManual sets it to true and switchToAuto to
     * false.
     */
    private boolean manualMode;
    /**
     * Set only through syncEditInfo: the current segment's info, or defaultEditInfo when no
     * segment is current.
     */
    private ButtsEditInfo editInfo;
    private EditSegment<ButtsEditInfo> currentSegment;
    /**
     * Created lazily in syncEditInfo and used as the template that insertButtSegment copies when
     * no segment covers the start time.
     */
    private ButtsEditInfo defaultEditInfo;
    private MenuBean selectedMenu;
    private MenuAdapter4 menuAdapter;
    /**
     * Chosen side per key from buildMenuKey; a missing key reads as side 0, both sides.
     */
    private final Map<String, Integer> menuPositions = new HashMap<>();
    private MenuBean modeMenu;
    /**
     * Bumped by each multi-body click and by scheduleBodyClick, so a delayed click runs only if no
     * other click came within its 500 ms.
     */
    private int touchToken;
    /**
     * Same token scheme as touchToken, guarding the delayed reset in scheduleRectReset.
     */
    private int restoreToken;
    private Butt2ControlView butt2ControlView;
    private ImageView sideToggleIv;
    private SideSelectView sideSelectView;



    public EditButtPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected void onPanelInit() {
        // Order matters: initRecycler creates menuAdapter that setupMenus fills, and
        // switchToManual needs modeMenu from setupMenus and calls notifyDataSetChanged on the
        // adapter.
        initRecycler();
        setupMenus();
        initControlView();
        initSideViews();
        sbButt.setSeekBarListener(seekBarListener);
        switchToManual();
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        editor.getButtFilter().setEnabled(true);

        setPanelType(PanelType.BUTT);
        setupMultiBodyClick();
        setupRectSelect();
        setRectVisible(true);
        updateControlVisibility();
        refreshMultiBody(editor.getPlayTime());

        addIv.setOnClickListener(addClickListener);
        clearIv.setOnClickListener(clearClickListener);

        // Highlights the selected body's segments on the timeline before choosing the segment
        // under the playhead.
        setBodySegmentsEnabled(EditStatus.selectedBody, true, -1);
        selectSegmentAt(getCurrentTime());
        // The first visit selects position 0, the lift menu, so syncSeekBar and getCurrentSide
        // have a menu to read.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
        refreshPanel();

        butt2ControlView.onShow();

        // Seeds the local stack with the activity's stored step so the first undo returns to the
        // state on entry.
        pushCurrentStep();

        updateUndoRedo();
        updateSaveState(true);
        updateSideSelect();

        EventReporter.report("hip_enter", "2.3.0");
    }

    @Override
    protected int getEditType() {
        // Edit type of this panel's steps; onUndo, onStepSwapped, pushStepSnapshot and the
        // getEditStep calls all match on this same value.
        return 13;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_butt_panel;
    }

    @Override
    protected void onPanelHide() {
        super.onPanelHide();
        setRectVisible(false);

        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        clearIv.setVisibility(View.INVISIBLE);
        addIv.setVisibility(View.INVISIBLE);
        addIv.setOnClickListener(null);
        clearIv.setOnClickListener(null);
        butt2ControlView.onHide();
        // Restores auto mode on the helper, because switchToAuto turns it off while editing.
        activity.bodyModeHelper.setAutoMode(true);
        updateControlVisibility();

        // Greys out the selected body's segments on the timeline and drops the current segment, so
        // editInfo falls back to the default template.
        setBodySegmentsEnabled(EditStatus.selectedBody, false,-1);
        setCurrentSegment(null);
        updateSideSelect();
    }

    @Override
    protected void onClearConfirmed(boolean confirm) {
        // A declined confirmation only reports the event and leaves the segments untouched.
        if (!confirm) {
            EventReporter.report("hip_clear_no", "1.4.0");
            return;
        }

        if (currentSegment == null) {
            return;
        }

        // Removes the segment from pool and timeline; the snapshot pushed next makes the clear
        // undoable.
        deleteSegment(currentSegment.id);

        pushStepSnapshot();

        resetUi();
        refreshUi();

        EventReporter.report("hip_clear_yes", "1.4.0");
    }

    @Override
    public void onPanelResume() {
        super.onPanelResume();

        // Rebuilds the pool from the activity's stored step for this type, then empties the local
        // stack so stale snapshots cannot be replayed.
        applyStep((SegmentStep<ButtsEditInfo>) activity.getEditStep(13));
        stepStacker.clear();
        refreshUi();
    }

    @Override
    public void onPanelPause() {
        super.onPanelPause();

        // Hands the newest local snapshot to the activity's history before clearing, so the edits
        // outlive the panel session.
        resetStepStack();
        refreshUi();
        reportDoneStats();
    }

    @Override
    public void onVideoSeek(long position, int action) {
        // Only acts while paused; during playback the body overlays are not refreshed on each
        // seek.
        if (isActive() && editor != null && !editor.isPlaying()) {
            refreshMultiBody(editor.getPlayTime());
        }
    }

    @Override
    public void onTimelineChanged() {
        if (isShowing()) {
            refreshUi();
        }
    }

    @Override
    public void onUndo(EditStep undoStep) {
        // Steps of other edit types are ignored; a null step passes through and, when inactive,
        // applyStep(null) deletes every segment.
        if (undoStep != null && undoStep.editType != 13) {
            return;
        }

        // Outside the panel the activity's step is applied as given; inside it the local stack is
        // walked instead.
        if (!isActive()) {
            applyStep((SegmentStep<ButtsEditInfo>) undoStep);
            refreshUi();
            return;
        }

        // While active the given step is not used; next() of the local stack picks the snapshot,
        // and the playhead is then re-matched to a segment.
        SegmentStep<ButtsEditInfo> step = stepStacker.next();
        applyStep(step);

        long timestamp = getCurrentTime();
        releaseIfOutside(timestamp);
        selectAndStop(timestamp);
        updateUndoRedo();
        refreshUi();
        refreshPanel();
        updateSideSelect();
    }

    @Override
    public void onRedo(EditStep redoStep) {
        if (editor != null) {
            // Turns the filter on first so the restored segments are visible after rendering.
            editor.getButtFilter().setEnabled(true);
        }

        applyStep((SegmentStep<ButtsEditInfo>) redoStep);
        refreshUi();
    }

    @Override
    public void onStepSwapped(EditStep before, EditStep after) {
        if (!isActive()) {
            // When inactive, syncs only if the swap leaves this panel's type, or moves to an empty
            // history (after null), which applyStep turns into deleting all segments.
            boolean needSync = before != null
                    && before.editType == 13
                    && (after == null || after.editType == 13);
            if (needSync) {
                applyStep((SegmentStep<ButtsEditInfo>) after);
                refreshUi();
            }
            return;
        }

        // While active, the local stack's prev() snapshot replaces the given step.
        SegmentStep<ButtsEditInfo> step = stepStacker.prev();
        applyStep(step);

        long timestamp = getCurrentTime();
        releaseIfOutside(timestamp);
        selectAndStop(timestamp);
        updateUndoRedo();
        refreshUi();
        refreshPanel();
        updateSideSelect();
    }

    @Override
    public void onSaveStats() {
        if (!isShowing()) {
            return;
        }

        List<EditSegment<ButtsEditInfo>> buttSegmentList = SegmentPool.getInstance().getButtSegmentList();
        if (buttSegmentList == null || buttSegmentList.size() == 0) {
            return;
        }

        // Each flag is set when at least one segment in the pool qualifies; each event is then
        // reported once per save, not per segment.
        boolean withEffect = false;
        boolean withPlump = false;
        boolean withAutoPlump = false;
        boolean withManualPlump = false;
        boolean withAutoLift = false;
        boolean withManualLift = false;
        for (EditSegment<ButtsEditInfo> segment : buttSegmentList) {
            if (!withEffect && segment.editInfo.hasAnyEffect()) {
                withEffect = true;
            }
            if (segment.editInfo.getAutoPlumpEffect().hasEffect()) {
                withPlump = true;
                withAutoPlump = true;
            }
            List<ButtsEditInfo.ManualEffect> manualEffects = segment.editInfo.getManualEffects();
            for (ButtsEditInfo.ManualEffect effect : manualEffects) {
                // Manual effects with mode 1 count toward plump and those with mode 0 toward lift,
                // matching the flags set here; the break stops at the first match per segment.
                if (effect.mode == 1 && effect.hasEffect()) {
                    withPlump = true;
                    withManualPlump = true;
                    break;
                }
            }
            if (segment.editInfo.getAutoLiftEffect().hasEffect()) {
                withAutoLift = true;
            }
            for (ButtsEditInfo.ManualEffect effect : manualEffects) {
                if (effect.mode == 0 && effect.hasEffect()) {
                    withManualLift = true;
                    break;
                }
            }
        }
        if (withEffect) {
            // Same type number as the pro tip in updateSaveState.
            notifySave(11);
            EventReporter.report("savewith_hip_all", "4.7.0");
        }
        if (withPlump) {
            EventReporter.report("savewith_hip_plump", "4.7.0");
        }
        if (withAutoPlump) {
            EventReporter.report("savewith_hip_plump_auto", "4.7.0");
        }
        if (withManualPlump) {
            EventReporter.report("savewith_hip_plump_manual", "4.7.0");
        }
        if (withAutoLift) {
            EventReporter.report("savewith_hip_auto", "4.7.0");
        }
        if (withManualLift) {
            EventReporter.report("savewith_hip_manual", "4.7.0");
        }
    }

    @Override
    public void onTimeChanged(long newTimeUs) {
        if (!isActive() || isReleased()) {
            return;
        }

        // Both calls run, with no short-circuit, so a stale selection is released even when a new
        // one is picked; the panel refreshes if either changed.
        boolean released = releaseIfOutside(newTimeUs);
        boolean selected = selectSegmentAt(newTimeUs);
        if (selected || released) {
            refreshPanel();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editor == null) {
            return;
        }
        // Disables the effect filter while a finger is down and re-enables it on release,
        // re-rendering each time so the frame shows without and then with the effect.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getButtFilter().setEnabled(false);
            updateControlVisibility();
            refreshStepState();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getButtFilter().setEnabled(true);
            updateControlVisibility();
            refreshStepState();
        }
    }

    @Override
    public void onPlayStopped(long newTimeUs) {
        if (isReleased() || !isActive()) {
            return;
        }
        // Posted to the UI thread because this callback may come from the player; the state is
        // read again when the runnable runs.
        ThreadUtils.runOnUi(() -> {
            refreshMultiBody(newTimeUs);
            updateControlVisibility();
            updateControlVisibility();
            if (selectSegmentAt(getCurrentTime())) {
                refreshPanel();
            }
        });
        EventReporter.report("hip_stop", "1.4.0");
    }

    @Override
    public void onPlay() {
        if (isReleased() || !isActive()) {
            return;
        }
        ThreadUtils.runOnUi(() -> updateControlVisibility());
        // Only deselects the segment on the timeline; the pool and currentSegment stay as they
        // are.
        ThreadUtils.runOnUi(() -> removeCurrentSegment());
        EventReporter.report("hip_play", "1.4.0");
    }

    @Override
    public void onSegmentSeek(long startTime, long duration, long videoDuration, long seekTime) {
        // Drops updates while clicks are throttled; the check inside the runnable repeats because
        // the panel can hide before it runs.
        if (ClickThrottle.isThrottling() || !isActive() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased() || !isActive()) {
                return;
            }
            refreshMultiBody(startTime);
            autoSwitchBody(startTime);
            if (releaseIfOutside(startTime)) {
                refreshPanel();
            }
        });
    }

    @Override
    public void onSegmentUpdate(long startTime, long duration, long videoDuration, long rangeDuration, long seekTime, boolean start) {
        if (ClickThrottle.isThrottling() || !isActive() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            refreshMultiBody(startTime);
            autoSwitchBody(startTime);
            // With no segment at the new start for the selected body, the seek bar is reset from
            // editInfo, which is then the default template.
            if (SegmentPool.getInstance().findContainTimeButtSegment(startTime, EditStatus.selectedBody) == null) {
                syncSeekBar();
            }
        });
    }

    @Override
    public boolean hasProHint() {
        // Refreshed by updateSaveState each time the UI is refreshed.
        return hasProHint;
    }

    @Override
    public PanelType getPanelMode() {
        // bodiesMode comes from the base panel and is entered through
        // switchPanelType(PanelType.BODIES) in showBodiesTip.
        if (bodiesMode) {
            return PanelType.BODIES;
        }
        return PanelType.BUTT;
    }

    private boolean hasProHint;

    private final View.OnClickListener addClickListener = v -> {
        // Ignores taps before the editor is ready, since insertButtSegment reads its duration.
        if (editor == null || !editor.isReady()) {
            return;
        }

        activity.markEdited(true);

        // A snapshot is pushed only when a segment was added; "hip_add" is reported either way.
        if (insertButtSegment()) {
            dismissTip();
            refreshPanel();
            pushStepSnapshot();
        } else {
            EventReporter.report("hip_add_fail", "1.4.0");
        }

        EventReporter.report("hip_add", "1.4.0");
    };
    private final View.OnClickListener clearClickListener = v -> {
        // Does nothing without a current segment; otherwise stops playback before clearEdits.
        if (currentSegment == null) {
            return;
        }
        activity.stopVideo();
        clearEdits();

        EventReporter.report("hip_clear", "1.4.0");
        EventReporter.report("hip_clear_pop", "1.4.0");
    };

    private void setupMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            // Any manual tap bumps the token and cancels a click queued by scheduleBodyClick.
            touchToken++;
            // First tap opens body selection: pause, show body rects, hide the control and side
            // views; second tap closes it and removes the rects.
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.prepareSelectBody();
                refreshMultiBody(editor.getPlayTime());
                updateControlVisibility();
                showBodiesTip();
                sideSelectView.setVisibility(View.GONE);
            } else {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateControlVisibility();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelect() {
        activity.getRectView().setRectSelectListener(index -> {
            // Queued for any tap, even one that hits no rect (index below 0), so selection closes
            // itself 500 ms later unless another click intervenes.
            scheduleBodyClick();
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                // Switching body moves the timeline highlight from the old body's segments to the
                // new one's and drops the current segment before the global index changes.
                setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
                setBodySegmentsEnabled(index, true, -1);
                EditStatus.selectedBody = index;
                setCurrentSegment(null);
                activity.getRectView().setSelectRect(index);

                selectSegmentAt(getCurrentTime());
                refreshPanel();
                updateSideSelect();

                // The snapshot records the new selected body, so undo switches back through
                // switchBodyFromStep.
                pushStepSnapshot();
            }
        });
    }

    private void onSideIntensityChanged(int id) {
        // 2014: plump menu
        if (selectedMenu == null || selectedMenu.id != 2014) {
            ArgumentChecker.assertTrue(false);
            return;
        }
        // 记录side调整
        storeMenuPosition(id);
        updateSideSelect();
        syncSeekBar();
        syncButtPos();
        sideSelectView.hideAfterDelay(1_000);
    }

    private void onMenuClicked(MenuBean menuBean) {
        // Lift (2013) and plump (2014) change the selected menu; 2012 is the mode toggle and
        // leaves selectedMenu as it was.
        if (menuBean.id == 2013) {
            selectedMenu = menuBean;
            menuAdapter.selectItem(menuBean);
            EventReporter.report("hip_plump", "4.7.0");
            if (manualMode) {
                EventReporter.report("hip_plump_auto", "4.7.0");
            } else {
                EventReporter.report("hip_plump_manual", "4.7.0");
            }
        } else if (menuBean.id == 2014) {
            selectedMenu = menuBean;
            menuAdapter.selectItem(menuBean);
        } else if (menuBean.id == 2012) {
            if (manualMode) {
                switchToAuto();

                EventReporter.report("hip_manual_clicktimes", "4.7.0");
            } else {
                switchToManual();

                EventReporter.report("hip_auto_clicktimes", "4.7.0");
            }
        } else {
            ArgumentChecker.assertTrue(false);
        }

        // After any click the seek bar, side views, control view and body overlays are resynced to
        // the new menu or mode.
        updateMenuView();
        syncSeekBar();
        sideSelectView.setVisibility(View.GONE);
        updateSideSelect();
        updateControlVisibility();
        syncButtPos();
        long timestaapUs = editor.getPlayTime();
        refreshMultiBody(timestaapUs);
        // autoSwitchBody also checks manualMode and returns early during playback.
        if (manualMode) {
            autoSwitchBody(timestaapUs);
        }

        EventReporter.report("hip_" + menuBean.innerName, "2.1.0");
    }

    private void resetStepStack() {
        // The current snapshot is read before clear() empties the stack.
        EditStep top = stepStacker.peekCurrent();
        stepStacker.clear();
        if (top == null) {
            return;
        }
        // Identity check: when the top is already the activity's stored step, pushing it again
        // would add a duplicate history entry.
        if (top == activity.getEditStep(13)) {
            return;
        }
        activity.pushEditStep(top);
    }

    private void pushStepSnapshot() {
        List<EditSegment<ButtsEditInfo>> oldList = SegmentPool.getInstance().getButtSegmentList();
        // Deep copies each segment so later edits to the pool leave the snapshot unchanged; the
        // selected body is stored with it.
        List<EditSegment<ButtsEditInfo>> newList = ListUtils.map(oldList, it -> it.instanceCopy(true));
        SegmentStep<ButtsEditInfo> snapStep = new SegmentStep<>(
                13,
                newList,
                EditStatus.selectedBody);
        stepStacker.push(snapStep);

        updateUndoRedo();
        refreshUi();
    }

    private void pushCurrentStep() {
        EditStep initStep = activity.getEditStep(13);
        // Pushes the activity's stored step as the stack's base entry, so undo can return to the
        // state on entry.
        stepStacker.push((SegmentStep<ButtsEditInfo>) initStep);
    }

    /**
     * Pauses playback only when a different segment became current, as after undo or redo.
     */
    private boolean selectAndStop(long newTimeUs) {
        boolean select = selectSegmentAt(newTimeUs);
        if (select) {
            activity.stopVideo();
        }
        return select;
    }

    private void restoreButtSegment(EditSegment<ButtsEditInfo> segment) {
        // The pool gets a copy, so the snapshot kept in the step stays unchanged; the timeline
        // entry reuses the segment's id.
        EditSegment<ButtsEditInfo> addSegment = segment.instanceCopy(true);
        SegmentPool.getInstance().addButtSegment(addSegment);

        // The restored timeline entry is enabled only when it belongs to the selected body and the
        // panel is active.
        boolean set2 = segment.editInfo.targetIndex == EditStatus.selectedBody && isActive();
        activity.getTimeLineView().insertSegment(segment.id,
                segment.startTime, segment.endTime, editor.getDuration(), set2, false);
        if (isActive()) {
            updateClearButton();
        }
    }

    private void switchBodyFromStep(SegmentStep<ButtsEditInfo> step) {
        // A null step means body 0. When inactive only the global index changes, with no UI work.
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }

        if (!isActive()) {
            EditStatus.selectedBody = person;
            return;
        }

        activity.stopVideo();
        activity.prepareSelectBody();
        setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
        setBodySegmentsEnabled(person, true, -1);
        EditStatus.selectedBody = person;

        multiBodyIv.setSelected(true);
        refreshMultiBody(editor.getPlayTime());

        // Shows the body number one-based, so index 0 is shown as 1.
        String text = String.format(getString(R.string.switch_body), person + 1);
        activity.showCenterTip(true, text);

        setCurrentSegment(null);
        // Opens body selection briefly and schedules its closing after 500 ms.
        scheduleRectReset();
    }

    private void applyStep(SegmentStep<ButtsEditInfo> step) {
        // The body is switched first, so restored segments get their enabled state against the new
        // selected body.
        switchBodyFromStep(step);
        // Ids are captured before restoring, so segments added below are not deleted by the second
        // loop.
        List<Integer> oldKid = SegmentPool.getInstance().findButtSegmentsId();
        if (step != null && step.segments != null) {
            // Reconciles by id: with pool ids {1,2,3} and step ids {2,4}, segment 2 is updated in
            // place, 4 is restored and 1 and 3 are deleted.
            for (EditSegment<ButtsEditInfo> newSegment : step.segments) {
                boolean found = false;
                for (int oldId : oldKid) {
                    if (newSegment.id == oldId) {
                        updateExistingSegment(newSegment);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    restoreButtSegment(newSegment);
                }
            }
            for (int oldId : oldKid) {
                if (!step.isExistId(oldId)) {
                    deleteSegment(oldId);
                }
            }
            refreshStepState();
        } else {
            // 删除全部
            for (int oldId : oldKid) {
                deleteSegment(oldId);
            }
            refreshStepState();
        }
    }

    private boolean updateProUsage() {
        List<MenuBean> menuBeanList = menuAdapter.getData();
        if (menuBeanList == null) {
            return false;
        }
        List<EditSegment<ButtsEditInfo>> buttSegmentList = SegmentPool.getInstance().getButtSegmentList();
        boolean hasPro = false;
        // Non-pro menus are reset and skipped; a pro menu is marked used when any segment has lift
        // (2013) or plump (2014) effect. The result is true if any menu is marked.
        for (MenuBean menuBean : menuBeanList) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (EditSegment<ButtsEditInfo> segment : buttSegmentList) {
                if (segment.editInfo == null) continue;
                if (menuBean.id == 2013 && segment.editInfo.hasLiftEffect()) {
                    menuBean.usedPro = true;
                    hasPro = true;
                    break;
                } else if (menuBean.id == 2014 && segment.editInfo.hasPlumpEffect()) {
                    menuBean.usedPro = true;
                    hasPro = true;
                    break;
                }
            }
        }
        return hasPro;
    }

    private boolean insertButtSegment() {
        long startTime;
        List<Integer> segmentsId = SegmentPool.getInstance().findButtSegmentsId(EditStatus.selectedBody);
        // A body with no segments starts at 0; with no later segment the end is the video
        // duration, so its first segment spans the whole video.
        if (isEmptyList(segmentsId)) {
            startTime = 0;
        } else {
            startTime = activity.getTimeLineView().getCurrentTime();
        }
        long durationUs = editor.getDuration();
        long endTime;
        // The end stops at the next segment of the same body, or the video end when there is none.
        EditSegment<ButtsEditInfo> nextSegment = SegmentPool.getInstance().findNextButtSegment(startTime, EditStatus.selectedBody);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        } else {
            endTime = durationUs;
        }
        if (!isValidRange(startTime, endTime)) {
            return false;
        }

        EditSegment<ButtsEditInfo> newSegment;
        EditSegment<ButtsEditInfo> right = SegmentPool.getInstance().findContainTimeButtSegment(startTime, EditStatus.selectedBody);
        // A segment covering the start time is copied without effects via instanceCopy(false) and
        // trimmed to the new range; otherwise the default template is copied for the selected
        // body.
        if (right != null) {
            newSegment = right.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            ButtsEditInfo buttsEditInfo = defaultEditInfo.instanceCopy();
            buttsEditInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = buttsEditInfo;
        }

        // Made current before it is added, so editInfo already points at its data when the seek
        // bar writes to it.
        setCurrentSegment(newSegment);
        SegmentPool.getInstance().addButtSegment(newSegment);
        activity.getTimeLineView().addSegment(
                newSegment.id,
                newSegment.startTime, newSegment.endTime, durationUs,
                true);
        return true;
    }

    private boolean releaseIfOutside(long timestamp) {
        // Only deselects on the timeline; currentSegment remains until selectSegmentAt replaces
        // it. Returns whether a deselect happened.
        if (currentSegment != null && !currentSegment.timeWithin(timestamp)) {
            activity.getTimeLineView().selectSegment(currentSegment.id, false);
            return true;
        }
        return false;
    }

    private void storeMenuPosition(int position) {
        // Needs a selected menu because the key is built from its id.
        if (selectedMenu == null) {
            ArgumentChecker.assertTrue(false);
            return;
        }

        menuPositions.put(buildMenuKey(), position);
    }

    private void updateClearButton() {
        clearIv.setEnabled(currentSegment != null);
    }

    private void initControlView() {
        // Created once and added to fill the container, hidden until updateControlVisibility shows
        // it; the viewport is set on the transform helper first so the view maps positions
        // correctly.
        if (butt2ControlView == null) {
            int[] viewSize = editor.getRenderInfo().getViewport();
            activity.getTransformHelper().setViewport(viewSize[0], viewSize[1], viewSize[2], viewSize[3]);

            butt2ControlView = new Butt2ControlView(activity);
            butt2ControlView.setTransformHelper(activity.getTransformHelper());
            butt2ControlView.setOnControlListener(controlListener);
            butt2ControlView.setVisibility(View.GONE);
            butt2ControlView.resetButtPos();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getContainer().addView(butt2ControlView, lp);
        }
    }

    private void showMultiBodyTip(float[] bodys) {
        // Shown at most once, tracked by the global EditStatus flag.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.prepareSelectBody();
        activity.getRectView().setSelectRect(EditStatus.selectedBody);
        activity.getRectView().setRects(FaceRectUtils.toRects(bodys));
        multiBodyIv.setSelected(true);
        showTip(DetectManager.DetectType.BODY, getString(R.string.choose_body_tip));
        showBodiesTip();
    }

    private void setBodySegmentsEnabled(int person, boolean enable, int event) {
        List<Integer> segmentsId = SegmentPool.getInstance().findButtSegmentsId(person);
        activity.getTimeLineView().setSegmentsEnabled(segmentsId, enable, event);
    }

    private void showBodiesTip() {
        switchPanelType(PanelType.BODIES);
    }

    /**
     * Returns true only when a different segment became current. In any other case currentSegment
     * is still set to the result, so a gap leaves it null and editInfo falls back to the template.
     */
    private boolean selectSegmentAt(long timestamp) {
        EditSegment<ButtsEditInfo> result = SegmentPool.getInstance().findContainTimeButtSegment(timestamp, EditStatus.selectedBody);
        if (result != null && result != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeLineView().selectSegment(currentSegment.id, false);
            }
            setCurrentSegment(result);
            activity.getTimeLineView().selectSegment(result.id, true);
            return true;
        } else {
            setCurrentSegment(result);
        }
        return false;
    }

    /**
     * In manualMode the key is per body, for example "auto_menu2014_body1" for plump on body 1;
     * otherwise one "manual_menu<id>" key is shared by all bodies.
     */
    private String buildMenuKey() {
        if (manualMode) {
            return "auto_menu" + selectedMenu.id + "_body" + EditStatus.selectedBody;
        } else {
            return "manual_menu" + selectedMenu.id;
        }
    }

    private void scheduleBodyClick() {
        // The captured token must still match after 500 ms, so a newer click or schedule cancels
        // this one.
        int token = ++touchToken;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isActive() && !isReleased() && token == touchToken) {
                multiBodyIv.callOnClick();
            }
        }, 500);
    }

    private void setRectVisible(boolean visible) {
        activity.getRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // Marks the rects as bodies rather than faces; hiding also clears them.
        activity.getRectView().setFace(false);
        if (!visible) {
            activity.getRectView().setRects(null);
        }
    }

    private void switchToAuto() {
        manualMode = false;
        // Relabels the mode menu, turns off auto mode on the helper and refreshes the activity's
        // mode tip.
        modeMenu.name = getString(R.string.menu_auto);
        modeMenu.iconId = R.drawable.photoedit_icon_eyes_auto;
        menuAdapter.notifyDataSetChanged();
        activity.bodyModeHelper.setAutoMode(false);
        activity.refreshModeTip();
    }

    private void switchToManual() {
        manualMode = true;
        modeMenu.name = getString(R.string.menu_manual);
        modeMenu.iconId = R.drawable.common_icon_manual;
        menuAdapter.notifyDataSetChanged();
        activity.bodyModeHelper.setAutoMode(true);
    }

    private void setupMenus() {
        final List<MenuBean> menuBeans = new ArrayList<>();
        // Both effect menus are pro items; the divider separates them from the mode toggle.
        menuBeans.add(new MenuBean(
                2013,
                getString(R.string.hips_lift),
                R.drawable.selector_butt_munu_lift,
                true,
                "lift"
        ));
        menuBeans.add(new MenuBean(
                2014,
                getString(R.string.hips_plump),
                R.drawable.selector_butt_menu_plump,
                true
                ,"plump"));
        menuBeans.add(new DivideMenuBean());
        // Starts labelled auto, but onPanelInit calls switchToManual right after, which relabels
        // it.
        modeMenu = new MenuBean(
                2012,
                getString(R.string.menu_auto),
                R.drawable.photoedit_icon_eyes_auto,
                true,
                "mode"
        );
        menuBeans.add(modeMenu);
        menuAdapter.setData(menuBeans);
    }

    private void initRecycler() {
        menuAdapter = new ButtMenuAdapter();
        menuAdapter.setSelectable(true);
        menuAdapter.setShowProTag(true);
        // Returning false leaves selection to onMenuClicked, which only selects the effect menus.
        menuAdapter.setOnMenuClickListener((pos, bean, select) -> {
            onMenuClicked(bean);
            return false;
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvButt.setLayoutManager(linearLayoutManager);
        // Turns off change animations so the frequent notifyDataSetChanged calls do not flash the
        // items.
        if (rvButt.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvButt.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        rvButt.setAdapter(menuAdapter);
    }

    private void initSideViews() {
        sideToggleIv = new ImageView(activity);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ScreenUtils.dpToPx(36.0f),
                ScreenUtils.dpToPx(36.0f)
        );
        lp.k = activity.contrastIv.getId();
        lp.v = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.setMarginEnd(ScreenUtils.dpToPx(14.0f));
        lp.bottomMargin = ScreenUtils.dpToPx(6.0f);
        // Both views are inserted into the root at the contrast button's child index, before it in
        // drawing order.
        int index = activity.rootView.indexOfChild(activity.contrastIv);
        activity.rootView.addView(sideToggleIv, index, lp);

        sideToggleIv.setVisibility(View.GONE);
        // Toggles the side picker; the toggle itself is shown only by updateSideSelect for the
        // plump menu.
        sideToggleIv.setOnClickListener(v -> {
            int visibility = sideSelectView.isShown() ? View.GONE : View.VISIBLE;
            sideSelectView.setVisibility(visibility);
        });

        sideSelectView = new SideSelectView(activity);
        ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp2.k = activity.contrastIv.getId();
        lp2.v = ConstraintLayout.LayoutParams.PARENT_ID;
        lp2.setMarginEnd(ScreenUtils.dpToPx(12.0f));
        lp2.bottomMargin = ScreenUtils.dpToPx(41.0f);
        sideSelectView.setVisibility(View.GONE);
        activity.rootView.addView(sideSelectView, index, lp2);
        // Each side pick goes through onSideIntensityChanged, which stores it for the current menu
        // key.
        sideSelectView.setCallback(side -> {
            onSideIntensityChanged(side);
        });
    }

    private void updateEditButtons() {
        // Shown when the pool holds any segment of any body.
        boolean enabled = !SegmentPool.getInstance().findButtSegmentsId().isEmpty();
        clearIv.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        addIv.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void syncButtPos() {
        if (editInfo == null) {
            return;
        }
        // Only outside manualMode; getCurrentManualEffect may create a default effect at the
        // control's reset position.
        if (manualMode) {
            return;
        }
        ArgumentChecker.checkNotNull(butt2ControlView);
        ButtsEditInfo.ManualEffect effect = getCurrentManualEffect();
        ButtPos pos = new ButtPos();
        pos.centerX = effect.centerX;
        pos.centerY = effect.centerY;
        pos.width = effect.width;
        pos.height = effect.height;
        pos.radian = effect.radian;
        butt2ControlView.setButtPos(pos);
        butt2ControlView.setSide(getCurrentSide());
    }

    private void applyIntensity(float progress) {
        int side = getCurrentSide();
        ButtsEditInfo.Effect effect = getCurrentEffect();
        // Side 1 sets left, 2 sets right, any other value both: on side 0 progress 0.4 gives 0.4
        // to each side.
        if (side == 1) {
            effect.leftIntensity = progress;
        } else if (side == 2) {
            effect.rightIntensity = progress;
        } else {
            effect.leftIntensity = progress;
            effect.rightIntensity = progress;
        }
    }

    private void updateControlVisibility() {
        if (!isActive()) {
            butt2ControlView.setVisibility(View.GONE);
            return;
        }
        // Hidden while playing, comparing, dragging the seek bar, in manualMode, or while body
        // selection is open or its icon is absent.
        boolean anim = activity.isVideoPlaying()
                || activity.isComparing()
                || sbButt.isTracking()
                || manualMode
                || (multiBodyIv == null || multiBodyIv.isSelected());
        butt2ControlView.setVisibility(anim ? View.GONE : View.VISIBLE);
    }

    private void updateNoBodyTip(float[] bodyInfo) {
        // The first element of the body data is read as the body count, so 0 means no body was
        // detected.
        boolean show = bodyInfo != null
                && bodyInfo[0] == 0
                && !activity.isComparing()
                && selectedMenu != null && manualMode;
        activity.showBottomTip(show, getString(R.string.no_body_tip));
    }

    private void refreshMultiBody(long timestamp) {
        // Skipped while the body list panel is shown.
        if (bodiesMode) {
            return;
        }
        float[] bodyInfo = BodyDataHolder.getBodyData(timestamp);
        // More than one body shows the selection icon, aligned with the seek bar's top edge, and
        // its rects if selection is open.
        boolean multiBody = bodyInfo != null && bodyInfo[0] > 1.0f;
        updateNoBodyTip(bodyInfo);
        updateControlVisibility();
        if (!multiBody) {
            hideView(multiBodyIv);
            activity.getRectView().setRects(null);
            return;
        }
        onMultiBodyDetected();
        multiBodyIv.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
        layoutParams.topMargin = (int) sbButt.getY();
        multiBodyIv.setLayoutParams(layoutParams);
        if (multiBodyIv.isSelected()) {
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectView().setRects(FaceRectUtils.toRects(bodyInfo));
        }
        showMultiBodyTip(bodyInfo);
    }

    private void updateExistingSegment(EditSegment<ButtsEditInfo> src) {
        // Copies into the pool's own segment rather than replacing it, so currentSegment and
        // editInfo references stay valid.
        EditSegment<ButtsEditInfo> seg = SegmentPool.getInstance().findButtSegment(src.id);
        seg.editInfo.copyFrom(src.editInfo);
        seg.startTime = src.startTime;
        seg.endTime = src.endTime;
        // 仅同步当前操作的编辑项
        if (currentSegment != null && src.id == currentSegment.id) {
            syncSeekBar();
        }
        activity.getTimeLineView().updateSegment(src.id, src.startTime, src.endTime);
    }

    private void syncSeekBar() {
        if (selectedMenu == null) {
            ArgumentChecker.assertTrue(false);
            return;
        }
        if (editInfo == null) {
            return;
        }

        float intensity = getCurrentIntensity();
        // Scales the 0–1 intensity to the bar: 0.35 with max 100 gives 35.
        int progress = Math.round(intensity * sbButt.getMax());
        sbButt.setProgress(progress);
    }

    private float getCurrentIntensity() {
        int side = getCurrentSide();
        ButtsEditInfo.Effect effect = getCurrentEffect();
        if (side == 1) {
            return effect.leftIntensity;
        } else if (side == 2) {
            return effect.rightIntensity;
        } else {
            // Side 0 shows the shared value only when both sides match; differing sides show 0.
            if (GeometryUtil.isEqual(effect.leftIntensity, effect.rightIntensity)) {
                return effect.leftIntensity;
            } else {
                // 双侧有区别，显示为0
                return 0;
            }
        }
    }

    private int getPlumpIconForSide(int side) {
        int icon;
        // Sides 0, 1 and 2 map to the both, left and right icons; other values assert and fall
        // back to the both icon.
        switch (side) {
            case 0:
                icon = R.drawable.btn_plump_change;
                break;
            case 1:
                icon = R.drawable.btn_plump_change_l;
                break;
            case 2:
                icon = R.drawable.btn_plump_change_r;
                break;
            default:
                ArgumentChecker.assertTrue(false);
                icon = R.drawable.btn_plump_change;
                break;
        }
        return icon;
    }

    private void refreshPanel() {
        // Reads currentSegment and editInfo, so call it after any change to the current segment.
        syncSeekBar();
        updateClearButton();
        syncButtPos();
        updateEditButtons();
    }

    /**
     * Always assign through here so editInfo follows the new segment.
     */
    public void setCurrentSegment(EditSegment<ButtsEditInfo> segment) {
        this.currentSegment = segment;
        syncEditInfo();
    }

    private void syncEditInfo() {
        if (null != currentSegment) {
            editInfo = currentSegment.editInfo;
        } else {
            if (null == defaultEditInfo) {
                defaultEditInfo = new ButtsEditInfo();
            }
            this.editInfo = defaultEditInfo;
            // The template's target follows the selected body on each fallback, so segments copied
            // from it belong to that body.
            defaultEditInfo.targetIndex = EditStatus.selectedBody;
        }
    }

    /**
     * Deselects on the timeline only; the segment stays in the pool and stays current.
     */
    private boolean removeCurrentSegment() {
        if (currentSegment != null) {
            activity.getTimeLineView().selectSegment(currentSegment.id, false);
            refreshPanel();
            return true;
        }
        return false;
    }

    private void syncManualEffect() {
        // Only outside manualMode, where the control view is visible.
        if (manualMode) {
            return;
        }

        ButtsEditInfo.ManualEffect effect = getCurrentManualEffect();
        readControlPos(effect);
    }

    private void deleteSegment(int id) {
        SegmentPool.getInstance().deleteButtSegment(id);
        // Drops the current segment when it is the one deleted, so editInfo no longer points at
        // removed data.
        if (currentSegment != null && currentSegment.id == id) {
            setCurrentSegment(null);
        }
        activity.getTimeLineView().deleteSegment(id);
        if (isActive()) {
            refreshPanel();
        }
    }

    private void autoSwitchBody(long timestamp) {
        if (isPlaying()) {
            return;
        }
        if (!isActive()) {
            return;
        }

        float[] bodyInfo = BodyDataHolder.getBodyData(timestamp);
        // In manualMode, when the selected body is past the detected count, the body falls back to
        // 0: selectedBody 2 with 2 bodies gives 3 > 2.
        boolean switchBody = bodyInfo != null
                && bodyInfo[0] > 0
                && manualMode
                && EditStatus.selectedBody + 1 > bodyInfo[0];
        if (switchBody) {
            setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
            EditStatus.selectedBody = 0;
            setBodySegmentsEnabled(EditStatus.selectedBody, true, -1);

            multiBodyIv.setSelected(true);
            refreshMultiBody(editor.getPlayTime());

            String text = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.showCenterTip(true, text);

            setCurrentSegment(null);
            scheduleRectReset();
        }
    }

    private void scheduleRectReset() {
        int token = ++restoreToken;
        // Closes body selection after 500 ms unless a newer reset was scheduled.
        ThreadUtils.runOnUiDelayed(() -> {
            if (isActive() && !isReleased() && token == restoreToken) {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateControlVisibility();
            }
        }, 500);
    }

    /**
     * Copies the control view's centre, size and angle into the effect.
     */
    private void readControlPos(ButtsEditInfo.ManualEffect effect) {
        ArgumentChecker.checkNotNull(butt2ControlView);
        ButtPos pos = butt2ControlView.getButtPos();
        effect.centerX = pos.centerX;
        effect.centerY = pos.centerY;
        effect.width = pos.width;
        effect.height = pos.height;
        effect.radian = pos.radian;
    }

    private void refreshUi() {
        updateSaveState(false);
    }

    private int getCurrentSide() {
        // Returns side 0, both sides, when no menu is selected or no side was stored.
        if (selectedMenu == null) {
            ArgumentChecker.assertTrue(false);
            return 0;
        }
        Integer sideIndex = menuPositions.get(buildMenuKey());
        if (sideIndex != null) {
            return sideIndex;
        }
        return 0;
    }

    private ButtsEditInfo.Effect getCurrentEffect() {
        // In manualMode the auto effect is edited; otherwise the last manual effect of the
        // selected menu.
        if (manualMode) {
            return getAutoEffect();
        } else {
            return getCurrentManualEffect();
        }
    }

    private ButtsEditInfo.AutoEffect getAutoEffect() {
        ArgumentChecker.checkNotNull(editInfo);
        ArgumentChecker.checkNotNull(selectedMenu);
        // Any menu other than lift reads the plump effect.
        if (selectedMenu.id == 2013) {
            return editInfo.getAutoLiftEffect();
        } else {
            return editInfo.getAutoPlumpEffect();
        }
    }

    private ButtsEditInfo.ManualEffect getCurrentManualEffect() {
        ArgumentChecker.checkNotNull(selectedMenu);
        if (selectedMenu.id == 2013) {
            return getLiftManualEffect();
        } else {
            return getPlumpManualEffect();
        }
    }

    private void updateSaveState(boolean force) {
        // The pro tip is shown only to users without VIP whose segments use a pro effect.
        hasProHint = updateProUsage() && !VipManager.getInstance().isVip();
        activity.updateProTip(11, hasProHint, force);
        if (menuAdapter != null && isActive()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private ButtsEditInfo.ManualEffect getLiftManualEffect() {
        ArgumentChecker.checkNotNull(editInfo);
        // Created lazily: the control view is reset and the new default effect takes its position
        // before it is added to editInfo.
        ButtsEditInfo.ManualEffect lastLift = editInfo.getLastManualLiftEffect();
        if (lastLift == null) {
            butt2ControlView.resetButtPos();
            lastLift = ButtsEditInfo.ManualEffect.makeDefaultManualLiftEffect();
            readControlPos(lastLift);
            editInfo.addManualEffect(lastLift);
        }
        return lastLift;
    }

    private ButtsEditInfo.ManualEffect getPlumpManualEffect() {
        ArgumentChecker.checkNotNull(editInfo);
        ButtsEditInfo.ManualEffect lastPlump = editInfo.getLastManualPlumpEffect();
        if (lastPlump == null) {
            butt2ControlView.resetButtPos();
            lastPlump = ButtsEditInfo.ManualEffect.makeDefaultManualPlumpEffect();
            readControlPos(lastPlump);
            editInfo.addManualEffect(lastPlump);
        }
        return lastPlump;
    }

    private void commitManualEffect() {
        if (editInfo == null) {
            return;
        }
        ArgumentChecker.checkNotNull(selectedMenu);
        // When the last manual effect already changes the image, a fresh default effect is
        // appended at the control's position, so each drag edits a new effect and keeps the
        // earlier one.
        if (selectedMenu.id == 2013) {
            if (getLiftManualEffect().hasEffect()) {
                ButtsEditInfo.ManualEffect defaultEffect = ButtsEditInfo.ManualEffect.makeDefaultManualLiftEffect();
                readControlPos(defaultEffect);
                editInfo.addManualEffect(defaultEffect);
            }
        } else {
            if (getPlumpManualEffect().hasEffect()) {
                ButtsEditInfo.ManualEffect defaultEffect = ButtsEditInfo.ManualEffect.makeDefaultManualPlumpEffect();
                readControlPos(defaultEffect);
                editInfo.addManualEffect(defaultEffect);
            }
        }
        syncSeekBar();
    }

    private void updateSideSelect() {
        // Side views appear only for the plump menu while active; the toggle icon reflects the
        // stored side.
        boolean valid = isActive() && selectedMenu != null && selectedMenu.id == 2014;
        if (!valid) {
            sideToggleIv.setVisibility(View.GONE);
            sideSelectView.setVisibility(View.GONE);
        } else {
            int currentSide = getCurrentSide();
            int iconRid = getPlumpIconForSide(currentSide);
            sideToggleIv.setVisibility(View.VISIBLE);
            sideToggleIv.setImageResource(iconRid);
            sideSelectView.setSelectedIndex(currentSide);
        }
    }

    private void reportDoneStats() {
        EventReporter.report("hip_done", "2.3.0");

        List<EditSegment<ButtsEditInfo>> buttSegmentList = SegmentPool.getInstance().getButtSegmentList();
        if (buttSegmentList == null || buttSegmentList.size() == 0) {
            return;
        }

        // segment style
        Set<String> styleList = collectEffectTypes();
        // Reports each kind, auto or manual, once, whatever the number of segments using it.
        for (String style : styleList) {
            EventReporter.report("hip_" + style + "_done", "2.7.0");
        }

        //每个人物的片段数量统计
        int[] personArr = new int[EditConstants.MAX_BODY_COUNT];
        for (EditSegment<ButtsEditInfo> segment : buttSegmentList) {
            // Counts segments per body; targets past the array are skipped.
            if (segment.editInfo.targetIndex >= personArr.length) continue;
            int count = personArr[segment.editInfo.targetIndex];
            personArr[segment.editInfo.targetIndex] = count + 1;
        }

        boolean withEffect = false;
        for (int num : personArr) {
            if (num != 0) {
                withEffect = true;

                // Buckets by count: 10 segments for one body fall past 9 and report
                // "hip_effect_12"; one event per body with segments.
                if (num > 30) {
                    EventReporter.report("hip_effect_30max", "1.4.0");
                } else if (num > 20) {
                    EventReporter.report("hip_effect_30", "1.4.0");
                } else if (num > 12) {
                    EventReporter.report("hip_effect_20", "1.4.0");
                } else if (num > 9) {
                    EventReporter.report("hip_effect_12", "1.4.0");
                } else if (num > 6) {
                    EventReporter.report("hip_effect_9", "1.4.0");
                } else if (num > 3) {
                    EventReporter.report("hip_effect_6", "1.4.0");
                } else if (num > 0) {
                    EventReporter.report("hip_effect_3", "1.4.0");
                }
            }
        }
        if (withEffect) {
            EventReporter.report("hip_donewithedit", "2.3.0");
        }

        boolean withPlump = false;
        boolean withAutoPlump = false;
        boolean withManualPlump = false;
        for (EditSegment<ButtsEditInfo> segment : buttSegmentList) {
            if (segment.editInfo.getAutoPlumpEffect().hasEffect()) {
                withPlump = true;
                withAutoPlump = true;
            }
            List<ButtsEditInfo.ManualEffect> manualEffects = segment.editInfo.getManualEffects();
            for (ButtsEditInfo.ManualEffect effect : manualEffects) {
                if (effect.mode == 1 && effect.hasEffect()) {
                    withPlump = true;
                    withManualPlump = true;
                    break;
                }
            }
        }
        if (withPlump) {
            EventReporter.report("hip_plump_done", "4.7.0");
        }
        if (withAutoPlump) {
            EventReporter.report("hip_plump_auto_done", "4.7.0");
        }
        if (withManualPlump) {
            EventReporter.report("hip_plump_manual_done", "4.7.0");
        }
    }

    @Override
    public boolean allowsSwipe() {
        // Swiping is blocked only while the body icon is visible and selected.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    public void deselectBody() {
        if (multiBodyIv.isSelected()) {
            // Clicking the selected icon closes body selection through its own listener.
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public long getCurrentTime() {
        // Uses the timeline's time, not the player's, for segment lookups.
        return activity.getTimeLineView().getCurrentTime();
    }

    private final Butt2ControlView.OnControlListener controlListener = new Butt2ControlView.OnControlListener() {
        @Override
        public void onControlStart() {
            activity.setAdjusting(true);
            // Append before syncing, so a drag writes into a new manual effect when the last one
            // already has an effect.
            commitManualEffect();
            syncManualEffect();
        }

        @Override
        public void onControlChange() {
            syncManualEffect();
        }

        @Override
        public void onControlEnd() {
            activity.setAdjusting(false);
            syncManualEffect();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        /**
         * @param progress [0, seekbar.getMax()]
         */
        private void applyProgress(int progress) {
            // Converts to 0–1: progress 50 of max 100 gives 0.5.
            float changedProgress = progress * 1.0f / sbButt.getMax();
            applyIntensity(changedProgress);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            updateControlVisibility();
            sideSelectView.setVisibility(View.GONE);

            // Without a current segment the panel first tries the one under the playhead; if there
            // is none, the add button's click inserts a segment to write into.
            if (currentSegment != null) {
                activity.stopVideo();
            } else {
                if (editor != null) {
                    boolean selected = selectSegmentAt(getCurrentTime());
                    if (selected) {
                        refreshPanel();
                        activity.stopVideo();
                    } else {
                        // 没有编辑框则添加编辑框
                        addIv.callOnClick();
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic updates from syncSeekBar are ignored so they do not write back into the
            // effect.
            if (!fromUser) {
                return;
            }
            applyProgress(progress);
            refreshStepState();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            applyProgress(seekBar.getProgress());
            // One snapshot per drag, at release, not per progress change.
            pushStepSnapshot();
            refreshStepState();
            activity.setAdjusting(false);
            updateControlVisibility();

            // With no segment the values went into the template, so the bar is reset to match it.
            if (currentSegment == null) {
                syncSeekBar();
            }
        }
    };

    void refreshStepState() {
        // Prepares on the calling thread, then queues the render on the editor's render thread.
        editor.prepareRender();
        editor.postOnRender(() -> editor.render());
    }

    private Set<String> collectEffectTypes() {
        Set<String> set = new HashSet<>();
        List<EditSegment<ButtsEditInfo>> buttSegmentList = SegmentPool.getInstance().getButtSegmentList();
        // Each type is added once, so the set holds at most "auto" and "manual".
        if (!buttSegmentList.isEmpty()) {
            for (EditSegment<ButtsEditInfo> segment : buttSegmentList) {
                if (segment.editInfo.hasAutoEffect()) {
                    set.add("auto");
                }
                if (segment.editInfo.hasManualEffect()) {
                    set.add("manual");
                }
            }
        }
        return set;
    }
}
