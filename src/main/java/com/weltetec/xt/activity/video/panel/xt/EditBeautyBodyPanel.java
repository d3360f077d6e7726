/*
 * Drives the video-editor panel for automatic body reshaping, where each edit is a time segment
 * that belongs to one detected body and carries a mode (1–4) with its intensity. Menu clicks and
 * seek bar drags find or create the segment under the cursor in SegmentPool, write the mode or
 * intensity into its BeautyBodyEditInfo, then request a render. Each change pushes a snapshot of
 * all segments onto a local StepStacker; undo, redo, back and apply replay or commit those
 * snapshots through applyStep, which makes the pool match a step. During playback, per-frame
 * callbacks redraw the body rectangles, switch to another body when the selected one is no longer
 * detected, and keep the selected segment in line with the play time. A floating one-key button
 * opens this panel with a default mode applied automatically, and the segment list also drives the
 * pro hint and analytics events.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.onekey.OneKeyViewFactory;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.activity.video.panel.BasePanel;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.TipManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.detect.info.FrameInfoManager;
import com.weltetec.xt.guide.PanelType;
import com.weltetec.xt.helper.BodyRectHelper;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BeautyBodyEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import app.util.ClickThrottle;
import app.util.LanguageUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is a BaseEditPanel whose views are bound from the panel stub; multiBodyIv toggles body
 * selection and bidirectionalSb sets the intensity of the selected mode.
 */
@SuppressLint("NonConstantResourceId")
public class EditBeautyBodyPanel extends BaseEditPanel {
    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;
    @BindView(R.id.tv_beauty_body_tips)
    TextView tvBeautyBodyTips;
    @BindView(R.id.bidirectional_sb)
    AdjustSeekBar bidirectionalSb;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;

    /**
     * Holds the panel-local history: the activity's current step is pushed on open, and one
     * snapshot is pushed per user change; applying commits its top to the activity, while back or
     * apply clears it.
     */
    private final StepStacker<SegmentStep<BeautyBodyEditInfo>> stepStacker = new StepStacker<>();
    private MenuAdapter4 menuAdapter;
    /**
     * Segment being edited; it is always for EditStatus.selectedBody. It is set to null on
     * release, on a body switch and when its id is deleted, and the menu and seek bar show nothing
     * while it is null.
     */
    private EditSegment<BeautyBodyEditInfo> currentSegment;
    /**
     * Menu whose mode the seek bar edits; menu ids 3400–3403 map to beauty body modes 1–4 in the
     * switches below.
     */
    private MenuBean selectedMenu;
    private List<MenuBean> menuBeans;
    /**
     * Cached result of updateProState, true when a pro menu is in effect on some segment and the
     * user is not pro.
     */
    private boolean showProHint;
    /**
     * Sequence token for scheduleMultiBodyClick; each click or new schedule increments it, so a
     * delayed click runs only if nothing happened in between.
     */
    private int clickSeq;
    /**
     * Sequence token for scheduleHideRects, used in the same way so that only the newest delayed
     * hide takes effect.
     */
    private int hideSeq;

    private ConstraintLayout onekeyLayout;
    private LinearLayout onekeyBgLayout;
    private TextView onekeyNameTv;
    private ImageView onekeyIconIv;
    private ImageView onekeyProIv;
    /**
     * Set by the one-key button before the panel opens; it suppresses the mode tip and panel
     * refresh and lets autoApplySegment run once.
     */
    private boolean autoOpened;
    /**
     * Guards autoApplySegment so that a single auto open applies the default mode at most once,
     * even though several callbacks call it.
     */
    private boolean autoApplied;
    /**
     * One-shot flag consumed by applyMenuModeToSegment, which marks the segment as made by the
     * one-key path and then resets the flag.
     */
    private boolean useOneKey;

    /**
     * The one-key button is built here, before the panel's own views exist, so that it can be
     * shown from other panels through onPanelSwitched.
     */
    public EditBeautyBodyPanel(VideoEditActivity activity) {
        super(activity);
        initOnekeyView();
    }

    /**
     * Edit type that tags the steps this panel creates and selects which incoming undo/redo steps
     * it handles.
     */
    @Override
    protected int getEditType() {
        return 40;
    }

    @Override
    public PanelType getTipMode() {
        // Manual mode reports the multi-body tip type; otherwise the automatic body tip type is
        // used.
        if (manualMode) {
            return PanelType.BODIES;
        }
        return PanelType.AUTO_BODY;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_beauty_body_panel;
    }

    @Override
    protected void onPanelCreated() {
        // The tips text stays hidden but keeps its layout space because INVISIBLE is used.
        tvBeautyBodyTips.setVisibility(View.INVISIBLE);

        bidirectionalSb.setSeekBarListener(seekBarListener);

        initMenus();
    }

    /**
     * The order matters: the initial step is pushed first so the first undo has a base, and the
     * rectangles and body segment states are refreshed before a segment is selected at the cursor
     * and the menu and seek bar are synced to it.
     */
    @Override
    protected void onPanelOpen() {
        super.onPanelOpen();
        pushInitialStep();
        showPanelTip(PanelType.AUTO_BODY);

        setupMultiBodyClick();
        setupRectSelectListener();

        setRectSelectVisible(true);
        refreshBodyRects(videoEditor.getCurrentTime());
        // Only the selected body's segments are enabled in the segment view; other bodies'
        // segments stay disabled.
        setBodySegmentsEnabled(EditStatus.selectedBody, true);
        selectSegmentAtTime(getCurrentTime());

        refreshAfterSegmentChange();
        updateUndoRedo();
        updateProState(true);
        updateAdjustedState(true);

        // The auto-enter event is reported only when the one-key button opened the panel.
        EventReporter.report("autobody_enter", "4.0.0");
        if (autoOpened) {
            EventReporter.report("autobody_auto_enter", "4.0.0");
        }
    }

    /**
     * Clears the body-selection UI and the selected segment. Passing false to updateAdjustedState
     * keeps the body filter on only if some segment is still adjusted.
     */
    @Override
    protected void onPanelReleased() {
        super.onPanelReleased();

        setRectSelectVisible(false);
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        activity.setTipOffset(0);
        setBodySegmentsEnabled(EditStatus.selectedBody, false);
        currentSegment = null;
        updateProState(true);
        updateAdjustedState(false);

        // autoOpened is reset here, but autoApplied is only reset by the next one-key click.
        autoOpened = false;
    }

    /**
     * The one-key button appears on any switched-to panel when feature 42 is available; switching
     * to this panel also resets the button to its unselected label.
     */
    @Override
    public void onPanelSwitched(BasePanel panel) {
        super.onPanelSwitched(panel);
        if (onekeyLayout != null) {
            onekeyLayout.setVisibility(activity.isFeatureAvailable(42) ? View.VISIBLE : View.GONE);
        }
        if (panel == this) {
            resetOnekeyButton();
        }
    }

    @Override
    public void onPanelLeft(BasePanel panel) {
        super.onPanelLeft(panel);
        if (onekeyLayout != null) {
            onekeyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A panel opened by the one-key button skips the mode tip.
     */
    @Override
    protected void onShowModeTip(PanelType panelType) {
        if (autoOpened) {
            return;
        }
        super.onShowModeTip(panelType);
    }

    /**
     * The one-key button is visible only for mode event 1 and hidden for any other event.
     */
    @Override
    public void onPanelModeChanged(int event) {
        super.onPanelModeChanged(event);
        if (onekeyLayout != null) {
            int visibility = (event == 1) ? View.VISIBLE : View.GONE;
            onekeyLayout.setVisibility(visibility);
        }
    }

    /**
     * On a confirmed cancel the selected segment is deleted from the pool and the segment view,
     * and the deletion is recorded as a new snapshot so it can be undone.
     */
    @Override
    protected void onCancelEdit(boolean confirmed) {
        if (!confirmed || currentSegment == null) {
            return;
        }
        deleteSegmentById(currentSegment.id);
        refreshAfterSegmentChange();
        refreshProStateDefault();
        pushStepSnapshot();
        requestRender();
    }

    /**
     * After an auto open the base refresh is skipped.
     */
    @Override
    protected void onPanelRefresh() {
        if (autoOpened) {
            return;
        }
        super.onPanelRefresh();
    }

    /**
     * autoApplySegment is delayed 100 ms after layout, so the menu adapter and segment view are
     * ready before the default menu is clicked; the release check covers a panel closed within
     * that delay.
     */
    @Override
    protected void onAfterLayout() {
        super.onAfterLayout();
        scheduleTip(100L);
        ThreadUtils.runOnUiDelayed(() -> {
            if (isReleased()) {
                return;
            }
            autoApplySegment();
        }, 100L);
    }

    @Override
    public void onPanelPause() {
        super.onPanelPause();
    }

    @Override
    public void onPanelResume() {
        super.onPanelResume();
    }

    /**
     * The callback may arrive off the UI thread, so the work is posted to it and the release state
     * is checked again when it runs.
     */
    @Override
    public void onPlayPositionChanged(long currentTime) {
        if (isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            refreshBodyRects(currentTime);
            // The menu and seek bar are refreshed only when the segment under the play head
            // changed.
            if (selectSegmentAtTime(getCurrentTime())) {
                refreshAfterSegmentChange();
            }
        });
    }

    /**
     * Rectangles are refreshed and the base start runs only while the panel is showing and the
     * editor is not already playing.
     */
    @Override
    public void onPlayStarted(long startTimeUs, int from) {
        if (isShowing() && videoEditor != null && !videoEditor.isPlaying()) {
            refreshBodyRects(videoEditor.getCurrentTime());
            super.onPlayStarted(startTimeUs, from);
        }
    }

    @Override
    public void onPlaybackUpdate(long currentTimeUs) {
        if (isReleased()) {
            return;
        }
        // Both steps run before the check, so leaving the current segment's range and entering
        // another one in the same update each take effect.
        boolean removed = removeSegmentIfOutOfTime(currentTimeUs);
        boolean selected = selectSegmentAtTime(currentTimeUs);
        if (selected || removed) {
            refreshAfterSegmentChange();
        }
    }

    /**
     * Low-end devices skip per-frame rectangle refresh and automatic body switching.
     */
    @Override
    public void onPlayProgressFrame(long currentTimeUs, long rangeStartUs, long rangeEndUs, long durationUs) {
        if (LanguageUtils.isLowEnd() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            refreshBodyRects(currentTimeUs);
            autoSwitchBody(currentTimeUs);
        });
    }

    @Override
    public void onSegmentUpdate(long realStartTimeUs, long currentTimeUs, long realEndTimeUs, long segStartTimeUs, long segEndTimeUs, boolean selected) {
        if (LanguageUtils.isLowEnd() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            refreshBodyRects(currentTimeUs);
            autoSwitchBody(currentTimeUs);
            // When no segment of the selected body covers the time, the menu is cleared and the
            // seek bar is hidden through currentSegment's state.
            EditSegment<BeautyBodyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautyBodySegment(currentTimeUs, EditStatus.selectedBody);
            if (segment == null) {
                selectMenuForMode();
                refreshSeekBar();
            }
        });
    }

    @Override
    public void onPlayBegin() {
        if (isReleased()) {
            return;
        }
        // Playback start deselects the current segment in the segment view but keeps
        // currentSegment.
        ThreadUtils.runOnUi(() -> removeCurrentSegment());
    }

    @Override
    public void onTouchCompare(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        // Holding a finger down shows the unedited frame through the body filter, and lifting it
        // restores the edited frame; other actions change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getBeautyBodyFilter().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getBeautyBodyFilter().setShowOriginal(false);
        }
    }

    /**
     * Touches reach the video unless body selection is active, meaning the multi-body button is on
     * screen and selected.
     */
    @Override
    public boolean canTouchVideo() {
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    /**
     * Closing goes through the click listener, so the rectangles and tip are cleared the same way
     * as a user tap.
     */
    @Override
    public void closeMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    /**
     * A null step or one with this panel's edit type is handled. While showing, the panel replays
     * the next entry of its own stacker and reselects at the cursor; otherwise it applies the
     * given step directly.
     */
    @Override
    public void onStepUndo(EditStep step) {
        if (step == null || step.editType == getEditType()) {
            if (isShowing()) {
                applyStep(stepStacker.next());
                long currentTimeUs = getCurrentTime();
                removeSegmentIfOutOfTime(currentTimeUs);
                selectSegmentAndStop(currentTimeUs);
                updateUndoRedo();
                refreshProStateDefault();
                refreshAfterSegmentChange();
            } else {
                // The cast assumes steps of this edit type are SegmentSteps of BeautyBodyEditInfo.
                applyStep((SegmentStep<BeautyBodyEditInfo>) step);
                refreshProStateDefault();
            }
        }
    }

    @Override
    public void onStepRedo(EditStep step) {
        applyStep((SegmentStep<BeautyBodyEditInfo>) step);
        refreshProStateDefault();
    }

    /**
     * While showing, the previous local snapshot is replayed. Otherwise the current step is
     * applied only when the previous step was this panel's and the current one is null or also
     * this panel's.
     */
    @Override
    public void onStepChanged(EditStep prevStep, EditStep currentStep) {
        if (isShowing()) {
            applyStep(stepStacker.prev());
            long currentTimeUs = getCurrentTime();
            removeSegmentIfOutOfTime(currentTimeUs);
            selectSegmentAndStop(currentTimeUs);
            updateUndoRedo();
            refreshProStateDefault();
            refreshAfterSegmentChange();
        } else if ((prevStep != null && prevStep.editType == getEditType()) & (currentStep == null || currentStep.editType == getEditType())) {
            applyStep((SegmentStep<BeautyBodyEditInfo>) currentStep);
            refreshProStateDefault();
        }
    }

    /**
     * Going back restores the activity's last committed step for this edit type, which discards
     * every local snapshot, and then empties the stacker.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();
        applyStep((SegmentStep<BeautyBodyEditInfo>) activity.getCurrentStep(getEditType()));
        stepStacker.clear();
        refreshProStateDefault();
        EventReporter.report("autobody_back", "4.0.0");
    }

    /**
     * Apply commits the top local snapshot to the activity history before the stats read the final
     * segment list.
     */
    @Override
    public void onApplyEdit() {
        super.onApplyEdit();
        commitPendingStep();
        refreshProStateDefault();
        reportDoneStats();
    }

    /**
     * Each of the four modes is reported at most once, on the first segment using it with a
     * nonzero intensity; feature 42 is marked used only if some mode was reported.
     */
    @Override
    public void onSaveStats() {
        if (!isCreated()) {
            return;
        }
        boolean usedAny = false;
        boolean usedOneKey = false;
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        // The ids 3400–3403 and -1 serve as markers for what has been reported; -1 records that a
        // one-key segment was seen.
        List<Integer> types = new ArrayList<>(4);
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            if (!types.contains(3400)
                    && segment.editInfo.isNatureMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getNatureIntensity(), 0.0F)) {
                types.add(3400);
                EventReporter.report(String.format("savewith_autobody_%s", "nature"), "4.0.0");
                usedAny = true;
            }
            if (!types.contains(3401)
                    && segment.editInfo.isPearMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getPearIntensity(), 0.0F)) {
                types.add(3401);
                EventReporter.report(String.format("savewith_autobody_%s", "pear"), "4.0.0");
                usedAny = true;
            }
            if (!types.contains(3402)
                    && segment.editInfo.isBananaMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getBananaIntensity(), 0.0F)) {
                types.add(3402);
                EventReporter.report(String.format("savewith_autobody_%s", "banana"), "4.0.0");
                usedAny = true;
            }
            if (!types.contains(3403)
                    && segment.editInfo.isTopMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getTopIntensity(), 0.0F)) {
                types.add(3403);
                EventReporter.report(String.format("savewith_autobody_%s", "top"), "4.0.0");
                usedAny = true;
            }
            if (!types.contains(-1) && segment.editInfo.isUseOneKey()) {
                usedOneKey = segment.editInfo.isUseOneKey();
                types.add(-1);
            }
        }
        if (usedAny) {
            markFeatureUsed(42);
            EventReporter.report("savewith_autobody", "4.0.0");
            if (usedOneKey) {
                EventReporter.report("savewith_autobody_auto_enter", "4.0.0");
            }
        }
    }

    @Override
    public boolean isProHintShown() {
        return showProHint;
    }

    @Override
    public void onPanelUpdate() {
        if (isCreated()) {
            refreshProStateDefault();
        } else {
            refreshOnekeyProVisibility();
        }
    }

    /**
     * The pro hint needs a pro menu in effect on some segment and a non-pro user. The adapter is
     * redrawn only while showing, so its pro badges follow the usedPro flags that hasUsedProMenu
     * just recomputed.
     */
    private void updateProState(boolean reportStats) {
        showProHint = hasUsedProMenu() && !VipManager.getInstance().isPro();
        activity.updateFeaturePro(42, showProHint, reportStats);
        refreshOnekeyProVisibility();
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * true forces the body filter on while the panel is open. false enables it only if at least
     * one segment with edit info reports isAdjusted, so a panel closed with no edits renders
     * nothing.
     */
    private void updateAdjustedState(boolean enable) {
        if (enable) {
            videoEditor.getBeautyBodyFilter().setEnabled(true);
            return;
        }
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        boolean adjusted = false;
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            if (segment.editInfo == null) {
                continue;
            }
            adjusted |= segment.editInfo.isAdjusted();
        }
        videoEditor.getBeautyBodyFilter().setEnabled(adjusted);
    }

    /**
     * The activity's current step for this edit type becomes the stacker's base, and
     * commitPendingStep compares against it to tell whether anything changed.
     */
    private void pushInitialStep() {
        SegmentStep<BeautyBodyEditInfo> initStep = (SegmentStep<BeautyBodyEditInfo>) activity.getCurrentStep(getEditType());
        stepStacker.push(initStep);
    }

    /**
     * The snapshot holds instanceCopy(true) of every beauty body segment in the pool for all
     * bodies, plus the selected body index, so replaying it restores the body as well as the
     * segments.
     */
    private void pushStepSnapshot() {
        List<EditSegment<BeautyBodyEditInfo>> currentList = SegmentPool.getInstance().getBeautyBodySegmentList();
        List<EditSegment<BeautyBodyEditInfo>> segments = new ArrayList<>(currentList.size());
        for (EditSegment<BeautyBodyEditInfo> itemSegment : currentList) {
            segments.add(itemSegment.instanceCopy(true));
        }
        SegmentStep<BeautyBodyEditInfo> currentStep = new SegmentStep<>(getEditType(), segments, EditStatus.selectedBody);
        stepStacker.push(currentStep);
        updateUndoRedo();
    }

    /**
     * The top is read before clearing. It is pushed to the activity only when it is not the same
     * object as the activity's current step, so opening and applying with no edits adds no history
     * entry.
     */
    private void commitPendingStep() {
        EditStep editStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (editStep != null && editStep != activity.getCurrentStep(getEditType())) {
            activity.pushStep(editStep);
        }
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Reads the intensity of the selected menu's mode from the segment; with no menu or an unknown
     * id the result is 0.
     */
    private float getCurrentIntensity(EditSegment<BeautyBodyEditInfo> segment) {
        if (selectedMenu == null) {
            return 0.0F;
        }
        switch (selectedMenu.id) {
            case 3400:
                return segment.editInfo.getNatureIntensity();
            case 3401:
                return segment.editInfo.getPearIntensity();
            case 3402:
                return segment.editInfo.getBananaIntensity();
            case 3403:
                return segment.editInfo.getTopIntensity();
            default:
                return 0.0F;
        }
    }

    /**
     * progress is a fraction of the seek bar maximum; for example, 30 of a maximum of 100 gives
     * 0.3, written to the selected mode's intensity and rendered at once.
     */
    private void setCurrentIntensity(float progress) {
        if (selectedMenu == null || currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 3400:
                currentSegment.editInfo.setNatureIntensity(progress);
                break;
            case 3401:
                currentSegment.editInfo.setPearIntensity(progress);
                break;
            case 3402:
                currentSegment.editInfo.setBananaIntensity(progress);
                break;
            case 3403:
                currentSegment.editInfo.setTopIntensity(progress);
                break;
            default:
                break;
        }
        requestRender();
    }

    /**
     * Selecting a menu sets the segment's mode. A segment not yet adjusted also gets a default
     * intensity: 0.6 for modes 1 and 3, 0.5 for mode 2 and 0.75 for mode 4.
     */
    private void applyMenuModeToSegment() {
        if (currentSegment == null || selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 3400:
                currentSegment.editInfo.setBeautyBodyMode(1);
                if (!currentSegment.editInfo.isAdjusted()) {
                    currentSegment.editInfo.setNatureIntensity(0.6f);//默认调整强度
                }
                break;
            case 3401:
                currentSegment.editInfo.setBeautyBodyMode(2);
                if (!currentSegment.editInfo.isAdjusted()) {
                    currentSegment.editInfo.setPearIntensity(0.5f);//默认调整强度
                }
                break;
            case 3402:
                currentSegment.editInfo.setBeautyBodyMode(3);
                if (!currentSegment.editInfo.isAdjusted()) {
                    currentSegment.editInfo.setBananaIntensity(0.6f);//默认调整强度
                }
                break;
            case 3403:
                currentSegment.editInfo.setBeautyBodyMode(4);
                if (!currentSegment.editInfo.isAdjusted()) {
                    currentSegment.editInfo.setTopIntensity(0.75f);//默认调整强度
                }
                break;
            default:
                break;
        }
        // The one-key flag is moved onto the segment once and cleared, so later manual menu clicks
        // do not mark other segments.
        if (useOneKey) {
            currentSegment.editInfo.setUseOneKey(true);
            useOneKey = false;
        }
    }

    /**
     * Maps the segment's mode to a menu: mode 1 to index 0 (id 3400) through mode 4 to index 3 (id
     * 3403). A missing segment, fewer than four menus or any other mode clears the selection.
     */
    private void selectMenuForMode() {
        if (menuAdapter == null) {
            return;
        }
        if (currentSegment == null || menuBeans == null || menuBeans.size() < 4) {
            clearMenuSelection();
            return;
        }
        switch (currentSegment.editInfo.getBeautyBodyMode()) {
            case 1:
                selectedMenu = menuBeans.get(0);
                menuAdapter.setSelectedById(3400);
                break;
            case 2:
                selectedMenu = menuBeans.get(1);
                menuAdapter.setSelectedById(3401);
                break;
            case 3:
                selectedMenu = menuBeans.get(2);
                menuAdapter.setSelectedById(3402);
                break;
            case 4:
                selectedMenu = menuBeans.get(3);
                menuAdapter.setSelectedById(3403);
                break;
            default:
                clearMenuSelection();
        }
    }

    /**
     * The seek bar is hidden with no segment or in none mode. Otherwise it shows the selected
     * mode's intensity scaled to the bar; for example, 0.6 with a maximum of 100 gives position
     * 60.
     */
    private void refreshSeekBar() {
        if (currentSegment == null || currentSegment.editInfo.isNoneMode()) {
            bidirectionalSb.setVisibility(View.INVISIBLE);
            return;
        }
        bidirectionalSb.setVisibility(View.VISIBLE);
        if (currentSegment == null) {
            bidirectionalSb.setRelativeProgress(0, false);
        } else {
            float progress = getCurrentIntensity(currentSegment);
            bidirectionalSb.setProgress((int) (progress * bidirectionalSb.getMax()));
        }
    }

    private void refreshProStateDefault() {
        updateProState(false);
    }

    private boolean canShowBodyTips() {
        return true;
    }

    /**
     * Creates a segment for the selected body from a start time to the next such segment's start,
     * or to the video end. The start is 0 when the body has no segments, otherwise the cursor. For
     * example, a 10 s video with the cursor at 4 s and the next segment at 7 s gives 4–7 s. Inside
     * an existing segment the new one copies its settings; otherwise it gets fresh edit info
     * targeting the selected body. If canAddSegment rejects the range, nothing is added and false
     * is returned.
     */
    private boolean createSegmentAtTime(boolean autoSelect) {
        List<Integer> ids = SegmentPool.getInstance().findBeautyBodySegmentsId(EditStatus.selectedBody);
        long startTimeUs = noSegments(ids) ? 0 : activity.getSegmentView().getCursorTime();
        long durationUs = videoEditor.getDuration();
        EditSegment<BeautyBodyEditInfo> nextSegment = SegmentPool.getInstance().findNextBeautyBodySegment(startTimeUs, EditStatus.selectedBody);
        long endTimeUs = nextSegment != null ? nextSegment.startTime : durationUs;
        if (!canAddSegment(startTimeUs, endTimeUs)) {
            return false;
        }
        EditSegment<BeautyBodyEditInfo> curSegment = SegmentPool.getInstance().findContainTimeBeautyBodySegment(startTimeUs, EditStatus.selectedBody);
        EditSegment<BeautyBodyEditInfo> segment;
        if (curSegment != null) {
            segment = curSegment.instanceCopy(false);
            segment.startTime = startTimeUs;
            segment.endTime = endTimeUs;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTimeUs;
            segment.endTime = endTimeUs;
            BeautyBodyEditInfo editInfo = new BeautyBodyEditInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addBeautyBodySegment(segment);
        activity.getSegmentView().addNewSegment(segment.id, segment.startTime, segment.endTime, durationUs, true);
        currentSegment = segment;
        // With autoSelect the new segment takes the selected menu's mode and default intensity at
        // once.
        if (autoSelect) {
            applyMenuModeToSegment();
        }
        return true;
    }

    /**
     * Requires a prepared editor. When autoSelect is true the caller pushes the snapshot after
     * applying its change, so only the autoSelect false path pushes one here.
     */
    private void ensureSegmentAtTime(boolean autoSelect) {
        if (videoEditor == null || !videoEditor.isPrepared()) {
            return;
        }
        //创建特效段
        activity.setEdited(true);
        if (createSegmentAtTime(autoSelect)) {
            if (!autoSelect) {
                pushStepSnapshot();
            }
        }
    }

    /**
     * Ensures there is a segment to edit before a menu or seek bar change: it keeps the current
     * one, selects the one under the cursor, or creates one there. Video stops in the first two
     * cases.
     */
    private void ensureSegmentSelected() {
        if (currentSegment != null) {
            activity.stopVideo();
            return;
        }
        if (videoEditor == null) {
            return;
        }
        if (selectSegmentAtTime(getCurrentTime())) {
            refreshAfterSegmentChange();
            activity.stopVideo();
        } else {
            ensureSegmentAtTime(true);
        }
    }

    /**
     * Deselects the current segment in the segment view and refreshes the controls; currentSegment
     * and the pool are left as they were.
     */
    private boolean removeCurrentSegment() {
        if (currentSegment == null) {
            return false;
        }
        activity.getSegmentView().setSegmentSelected(currentSegment.id, false);
        refreshAfterSegmentChange();
        return true;
    }

    /**
     * Returns true and deselects in the segment view only when a segment is selected and the time
     * lies outside its range; currentSegment itself is kept.
     */
    private boolean removeSegmentIfOutOfTime(long currentTimeUs) {
        if (currentSegment == null || currentSegment.timeWithin(currentTimeUs)) {
            return false;
        }
        activity.getSegmentView().setSegmentSelected(currentSegment.id, false);
        return true;
    }


    /**
     * Menu first, because refreshSeekBar reads selectedMenu to choose which intensity to show.
     */
    private void refreshAfterSegmentChange() {
        selectMenuForMode();
        refreshSeekBar();
    }

    /**
     * Runs once per one-key open. If no segment of the selected body covers the cursor, or that
     * segment was not made by one-key, it flags useOneKey and clicks the first menu, which goes
     * through menuClickListener to create or select a segment and apply mode 1. The resulting
     * segment is highlighted in the segment view 10 ms later.
     */
    private void autoApplySegment() {
        if (!autoOpened || autoApplied) {
            return;
        }
        autoApplied = true;
        EditSegment<BeautyBodyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautyBodySegment(getCurrentTime(), EditStatus.selectedBody);
        if (segment == null || !segment.editInfo.isUseOneKey()) {
            useOneKey = true;
            selectDefaultMenu();
        }
        ThreadUtils.runOnUiDelayed(() -> {
            if (isReleased()) {
                return;
            }
            if (currentSegment != null) {
                activity.getSegmentView().setSegmentSelected(currentSegment.id, true);
            }
        }, 10L);
    }

    /**
     * The multi-body tip shows only while body selection is active and visible, outside manual
     * mode, with the panel showing.
     */
    private void refreshMultiBodyTip() {
        boolean showTip = multiBodyIv.isSelected() && multiBodyIv.isShown() && !manualMode && isShowing();
        activity.setTipOffset(0);
        activity.showTopTip(showTip, getString(R.string.longer_legs_multi_tip));
    }

    /**
     * Skipped in manual mode. The first element of cores is compared as a body count: above 1
     * means several bodies, 0 means none. No body shows a top tip while paused. With at most one
     * body the rectangles are cleared and autoApplySegment is tried; with several, the button is
     * shown and the rectangles are drawn while selection is active.
     */
    private void refreshBodyRects(long currentTimeUs) {
        if (manualMode) {
            return;
        }
        float[] cores = BodyDetector.getBodyData(currentTimeUs);
        boolean multiBody = cores != null && cores[0] > 1.0F;
        boolean noBody = cores != null && cores[0] == 0.0F;
        boolean showNoBody = noBody && !activity.isPlaying() && canShowBodyTips();
        activity.showTopTip(showNoBody, getString(R.string.no_body_tip_no_manual));

        if (!multiBody) {
            hideView(multiBodyIv);
            activity.getRectSelectView().setRects(null);
            autoApplySegment();
            return;
        }
        onMultiBodyDetected();
        multiBodyIv.setVisibility(View.VISIBLE);
        if (multiBodyIv.isSelected()) {
            float[] playerRects = FrameInfoManager.getInstance().getFrameInfo(currentTimeUs).getRect();
            activity.getRectSelectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectSelectView().setRects(BodyRectHelper.toViewRects(playerRects, cores, videoEditor.getViewWidth(), videoEditor.getViewHeight()));
        }
        // The first time several bodies appear, the guide opens body selection instead, and
        // auto-apply waits until a body is picked through the rectangle listener.
        if (!showMultiBodyGuide(cores)) {
            autoApplySegment();
        }
    }

    /**
     * The first tap enters body selection: video stops, rectangles are drawn and the multi-body
     * tip is shown. A second tap clears the rectangles. Incrementing clickSeq cancels any pending
     * scheduleMultiBodyClick.
     */
    private void setupMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            clickSeq++;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.prepareBodySelect();
                refreshBodyRects(videoEditor.getCurrentTime());
                refreshMultiBodyTip();
                showBodiesMode();
            } else {
                multiBodyIv.setSelected(false);
                activity.getRectSelectView().setRects(null);
                refreshMultiBodyTip();
            }
        });
    }

    /**
     * Any rectangle tap schedules the button to close selection after 500 ms. Picking a different
     * body moves segment enabling and the filter to that body, reselects at the cursor and records
     * a snapshot; both branches then try the pending auto-apply.
     */
    private void setupRectSelectListener() {
        activity.getRectSelectView().setRectSelectListener(index -> {
            scheduleMultiBodyClick();
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                setBodySegmentsEnabled(EditStatus.selectedBody, false);
                setBodySegmentsEnabled(index, true);
                EditStatus.selectedBody = index;
                videoEditor.getBeautyBodyFilter().setSelectedBody(EditStatus.selectedBody);
                currentSegment = null;
                activity.getRectSelectView().setSelectRect(index);
                selectSegmentAtTime(getCurrentTime());
                refreshAfterSegmentChange();
                pushStepSnapshot();
                autoApplySegment();
            } else {
                autoApplySegment();
            }
        });
    }

    /**
     * Each call takes a new token; when the 500 ms delay ends, the click fires only if no click or
     * newer schedule changed the token.
     */
    private void scheduleMultiBodyClick() {
        final int seq = ++clickSeq;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isReleased()) {
                if (seq == clickSeq) {
                    multiBodyIv.callOnClick();
                }
            }
        }, 500L);
    }

    /**
     * Same token scheme as scheduleMultiBodyClick, but it clears selection and rectangles directly
     * without running the click listener.
     */
    private void scheduleHideRects() {
        final int seq = ++hideSeq;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isReleased()) {
                if (seq == hideSeq) {
                    multiBodyIv.setSelected(false);
                    activity.getRectSelectView().setRects(null);
                }
            }
        }, 500L);
    }

    /**
     * Shown only until EditStatus records it: it stops the video, draws the rectangles, enters
     * selection and shows the choose-body tip. It returns true only when shown.
     */
    private boolean showMultiBodyGuide(float[] cores) {
        if (!EditStatus.showedMultiBodySelect) {
            EditStatus.setShowedMultiBodySelect();
            activity.stopVideo();
            activity.prepareBodySelect();
            float[] playerRects = FrameInfoManager.getInstance().getFrameInfo(videoEditor.getCurrentTime()).getRect();
            activity.getRectSelectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectSelectView().setRects(BodyRectHelper.toViewRects(playerRects, cores, videoEditor.getViewWidth(), videoEditor.getViewHeight()));
            multiBodyIv.setSelected(true);
            showDetectTip(TipManager.TipType.BODY, getString(R.string.choose_body_tip), false);
            showBodiesMode();
            return true;
        }
        return false;
    }

    /**
     * Enables or disables, in the segment view, the segments of the body at index; the final -1 is
     * passed through unchanged.
     */
    private void setBodySegmentsEnabled(int index, boolean enable) {
        List<Integer> ids = SegmentPool.getInstance().findBeautyBodySegmentsId(index);
        activity.getSegmentView().setSegmentsEnabled(ids, enable, -1);
    }

    /**
     * Rectangles are used in body mode rather than face mode, and hiding also clears them.
     */
    private void setRectSelectVisible(boolean visible) {
        activity.getRectSelectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getRectSelectView().setFace(false);
        if (!visible) {
            activity.getRectSelectView().setRects(null);
        }
    }

    private void showBodiesMode() {
        onShowModeTip(PanelType.BODIES);
    }

    /**
     * Falls back to the first body when the selected one is no longer detected.
     */
    private void autoSwitchBody(long currentTimeUs) {
        if (isReleased() || !isShowing()) return;
        float[] cores = BodyDetector.getBodyData(currentTimeUs);
        if (cores != null && cores[0] > 0.0F
                && EditStatus.selectedBody + 1 > cores[0]) {
            setBodySegmentsEnabled(EditStatus.selectedBody, false);
            EditStatus.selectedBody = 0;
            setBodySegmentsEnabled(0, true);
            multiBodyIv.setSelected(true);
            refreshBodyRects(videoEditor.getCurrentTime());
            String hint = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.showToastTip(true, hint);
            currentSegment = null;
            scheduleHideRects();
        }
    }

    /**
     * Looks up the selected body's segment covering the time. It switches the selection and
     * returns true only for a different non-null segment; when none covers the time,
     * currentSegment is left unchanged.
     */
    private boolean selectSegmentAtTime(long currentTimeUs) {
        boolean changed = false;
        EditSegment<BeautyBodyEditInfo> segment = SegmentPool.getInstance().findContainTimeBeautyBodySegment(currentTimeUs, EditStatus.selectedBody);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getSegmentView().setSegmentSelected(currentSegment.id, false);
            }
            activity.getSegmentView().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            changed = true;
        }
        return changed;
    }

    private boolean selectSegmentAndStop(long currentTimeUs) {
        boolean selected = selectSegmentAtTime(currentTimeUs);
        if (selected) {
            activity.stopVideo();
        }
        return selected;
    }

    /**
     * The id is taken from the pool's current ids, so the lookup finds a segment; only intensities
     * and times are copied from the step, and the segment view gets the new range.
     */
    private void updateExistingSegment(EditSegment<BeautyBodyEditInfo> segment) {
        EditSegment<BeautyBodyEditInfo> curSegment = SegmentPool.getInstance().findBeautyBodySegment(segment.id);
        curSegment.editInfo.updateIntensities(segment.editInfo);
        curSegment.startTime = segment.startTime;
        curSegment.endTime = segment.endTime;
        activity.getSegmentView().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    /**
     * Adds instanceCopy(true) of the step's segment, so the step's own segment object is not what
     * the pool holds; it is drawn selected only if it belongs to the selected body and the panel
     * is showing.
     */
    private void addSegmentToPool(EditSegment<BeautyBodyEditInfo> segment) {
        SegmentPool.getInstance().addBeautyBodySegment(segment.instanceCopy(true));
        boolean selected = segment.editInfo.targetIndex == EditStatus.selectedBody && isShowing();
        activity.getSegmentView().addSegment(segment.id, segment.startTime, segment.endTime, videoEditor.getDuration(), selected, false);
    }

    /**
     * Makes the pool equal to the step: the body is switched first, step segments whose id exists
     * are updated, the rest are added, and pool ids absent from the step are deleted. A null step
     * or null segment list deletes every segment.
     */
    private void applyStep(SegmentStep<BeautyBodyEditInfo> step) {
        switchBodyFromStep(step);

        List<Integer> currentIds = SegmentPool.getInstance().findBeautyBodySegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<BeautyBodyEditInfo> segment : step.segments) {
                boolean exist = false;
                for (int id : currentIds) {
                    if (segment.id == id) {
                        updateExistingSegment(segment);
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    addSegmentToPool(segment);
                }
            }
            for (int id : currentIds) {
                if (!step.isExistId(id)) {
                    deleteSegmentById(id);
                }
            }
        } else {
            for (int id : currentIds) {
                deleteSegmentById(id);
            }
        }
        // While the panel is closed, the filter's enabled state follows whether any segment
        // remains adjusted.
        updateAdjustedState(isShowing());
        requestRender();
    }

    /**
     * A null step means body 0. When hidden, only the index and filter change. When showing, the
     * same visible switch as autoSwitchBody runs: the toast shows the 1-based index, and
     * rectangles hide after 500 ms.
     */
    private void switchBodyFromStep(SegmentStep<BeautyBodyEditInfo> step) {
        int targetIndex = step != null ? step.person : 0;
        if (targetIndex == EditStatus.selectedBody) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedBody = targetIndex;
            videoEditor.getBeautyBodyFilter().setSelectedBody(EditStatus.selectedBody);
            return;
        }
        activity.stopVideo();
        activity.prepareBodySelect();
        setBodySegmentsEnabled(EditStatus.selectedBody, false);
        setBodySegmentsEnabled(targetIndex, true);
        EditStatus.selectedBody = targetIndex;
        multiBodyIv.setSelected(true);
        refreshBodyRects(videoEditor.getCurrentTime());
        String hint = String.format(getString(R.string.switch_body), targetIndex + 1);
        activity.showToastTip(true, hint);
        videoEditor.getBeautyBodyFilter().setSelectedBody(EditStatus.selectedBody);
        currentSegment = null;
        scheduleHideRects();
    }

    /**
     * Goes through the adapter's click path, so menuClickListener runs as for a user tap on the
     * first menu.
     */
    private void selectDefaultMenu() {
        if (menuAdapter != null) {
            menuAdapter.clickById(3400);
        }
    }

    private void clearMenuSelection() {
        if (menuAdapter != null) {
            menuAdapter.clearSelection();
        }
    }

    /**
     * Recomputes usedPro on each menu. Non-pro menus are false; a pro menu is true if any segment
     * uses its mode with a nonzero intensity. All four menus built in initMenus are pro.
     */
    private boolean hasUsedProMenu() {
        if (menuBeans == null) {
            return false;
        }
        boolean used = false;
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        for (MenuBean bean : menuBeans) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }
            bean.usedPro = false;
            for (EditSegment<BeautyBodyEditInfo> segment : segments) {
                switch (bean.id) {
                    case 3400:
                        bean.usedPro = segment.editInfo.getBeautyBodyMode() == 1
                                && GeometryUtil.isNotEqual(segment.editInfo.getNatureIntensity(), 0.0F);
                        break;
                    case 3401:
                        bean.usedPro = segment.editInfo.getBeautyBodyMode() == 2
                                && GeometryUtil.isNotEqual(segment.editInfo.getPearIntensity(), 0.0F);
                        break;
                    case 3402:
                        bean.usedPro = segment.editInfo.getBeautyBodyMode() == 3
                                && GeometryUtil.isNotEqual(segment.editInfo.getBananaIntensity(), 0.0F);
                        break;
                    case 3403:
                        bean.usedPro = segment.editInfo.getBeautyBodyMode() == 4
                                && GeometryUtil.isNotEqual(segment.editInfo.getTopIntensity(), 0.0F);
                        break;
                }
                if (bean.usedPro) {
                    break;
                }
            }
            used = used || bean.usedPro;
        }
        return used;
    }

    /**
     * Removes the id from the pool and the segment view, and drops currentSegment when it is the
     * one removed.
     */
    private void deleteSegmentById(int segmentId) {
        SegmentPool.getInstance().deleteBeautyBodySegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentView().deleteSegment(segmentId);
    }

    /**
     * Shown once per EditStatus flag, and only after a menu has been chosen.
     */
    private void showSelectTipOnce() {
        if (EditStatus.showedBeautyBodySelectTip || selectedMenu == null) {
            return;
        }
        EditStatus.setShowedBeautyBodySelectTip();
        activity.showToastTip(true, getString(R.string.face_shape_select_tip));
    }

    /**
     * Counts segments per body index, skipping indexes at or beyond bodyLimit, and reports each
     * mode used once. Each nonzero count gets one bucket event; for example, 10 segments exceed 9
     * but not 12, giving autobody_effect_12. The one-key event follows only when some body has
     * segments.
     */
    private void reportDoneStats() {
        EventReporter.report("autobody_done", "4.0.0");
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        int size = EditConstants.bodyLimit;
        int[] effectCount = new int[size];
        List<Integer> types = new ArrayList<>(4);
        boolean usedOneKey = false;
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= size) {
                continue;
            }
            effectCount[segment.editInfo.targetIndex]++;
            if (!types.contains(3400)
                    && segment.editInfo.isNatureMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getNatureIntensity(), 0.0F)) {
                types.add(3400);
                EventReporter.report(String.format("autobody_%s_done", "nature"), "4.0.0");
            }
            if (!types.contains(3401)
                    && segment.editInfo.isPearMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getPearIntensity(), 0.0F)) {
                types.add(3401);
                EventReporter.report(String.format("autobody_%s_done", "pear"), "4.0.0");
            }
            if (!types.contains(3402)
                    && segment.editInfo.isBananaMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getBananaIntensity(), 0.0F)) {
                types.add(3402);
                EventReporter.report(String.format("autobody_%s_done", "banana"), "4.0.0");
            }
            if (!types.contains(3403)
                    && segment.editInfo.isTopMode()
                    && GeometryUtil.isNotEqual(segment.editInfo.getTopIntensity(), 0.0F)) {
                types.add(3403);
                EventReporter.report(String.format("autobody_%s_done", "top"), "4.0.0");
            }
            if (!types.contains(-1) && segment.editInfo.isUseOneKey()) {
                usedOneKey = segment.editInfo.isUseOneKey();
                types.add(-1);
            }
        }
        boolean hasEdit = false;
        for (int count : effectCount) {
            if (count == 0) {
                continue;
            }
            if (count > 30) {
                EventReporter.report("autobody_effect_30max", "4.0.0");
            } else if (count > 20) {
                EventReporter.report("autobody_effect_30", "4.0.0");
            } else if (count > 12) {
                EventReporter.report("autobody_effect_20", "4.0.0");
            } else if (count > 9) {
                EventReporter.report("autobody_effect_12", "4.0.0");
            } else if (count > 6) {
                EventReporter.report("autobody_effect_9", "4.0.0");
            } else if (count > 3) {
                EventReporter.report("autobody_effect_6", "4.0.0");
            } else if (count > 0) {
                EventReporter.report("autobody_effect_3", "4.0.0");
            }
            hasEdit = true;
        }
        if (hasEdit) {
            EventReporter.report("autobody_donewithedit", "4.0.0");
            if (usedOneKey) {
                EventReporter.report("autobody_auto_enter_done", "3.6.0");
            }
        }
    }

    /**
     * Builds the one-key button at 175 by 63 dp, centred horizontally and 10 dp above the bottom
     * bar. It is inserted at the bottom bar's child index, placing it before the bar in drawing
     * order, and it starts hidden with the pro badge shown for non-pro users.
     */
    private void initOnekeyView() {
        ConstraintLayout layout = (ConstraintLayout) new OneKeyViewFactory().create(activity);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ScreenUtils.dpToPx(175.0F), ScreenUtils.dpToPx(63.0F));
        params.bottomToTop = activity.bottomBar.getId();
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomMargin = ScreenUtils.dpToPx(10.0F);
        activity.rootView.addView(layout, activity.rootView.indexOfChild(activity.bottomBar), params);
        onekeyLayout = layout;
        onekeyLayout.setOnClickListener(onekeyClickListener);
        onekeyBgLayout = layout.findViewById(R.id.ll_beauty_onkey_bg);
        onekeyNameTv = layout.findViewById(R.id.tv_beauty_onekey_name);
        onekeyIconIv = layout.findViewById(R.id.iv_beauty_onekey_icon);
        onekeyProIv = layout.findViewById(R.id.iv_beauty_onekey_pro);
        onekeyBgLayout.setBackground(AppCompatResources.getDrawable(App.appContext, R.drawable.icon_magic_body_bg));
        onekeyNameTv.setText(R.string.menu_beauty_body_auto_open);
        onekeyIconIv.setImageResource(R.drawable.selector_magic_body_icon);
        onekeyProIv.setVisibility(VipManager.getInstance().isPro() ? View.GONE : View.VISIBLE);
        onekeyLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the button to its unselected state with the open label and visible icon each time
     * this panel is switched to.
     */
    private void resetOnekeyButton() {
        onekeyLayout.setSelected(false);
        onekeyNameTv.setText(getString(R.string.menu_beauty_body_auto_open));
        onekeyIconIv.setVisibility(View.VISIBLE);
    }

    private void refreshOnekeyProVisibility() {
        if (onekeyProIv != null) {
            onekeyProIv.setVisibility(VipManager.getInstance().isPro() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A click passes when the 200 ms throttle allows it, or always while autoOpened is set. It
     * acts only while the panel is not showing: it arms a fresh auto-apply and opens feature 42.
     */
    private final View.OnClickListener onekeyClickListener = v -> {
        if (ClickThrottle.allowClick(200L) || autoOpened) {
            if (!isShowing()) {
                autoOpened = true;
                autoApplied = false;
                activity.rootView.dismissPopups();
                activity.openFeature(42);
            }
        }
    };

    /**
     * A menu tap sets the menu, refreshes rectangles if paused, makes sure a segment exists,
     * writes the mode, syncs the seek bar and pro state, then records one snapshot and renders.
     * Returning true accepts the selection.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (position, bean, userAction) -> {
        showSelectTipOnce();
        selectedMenu = bean;
        if (!activity.isPlaying()) {
            refreshBodyRects(videoEditor.getCurrentTime());
        }
        ensureSegmentSelected();
        applyMenuModeToSegment();
        refreshSeekBar();
        refreshProStateDefault();
        pushStepSnapshot();
        requestRender();
        EventReporter.report("autobody_" + bean.innerName, "4.0.0");
        return true;
    };

    /**
     * Touch start makes sure a segment exists, so the drag edits something. Each move updates the
     * intensity live without recording history, and touch end writes the final value and records
     * one snapshot for the whole drag.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(true);
            ensureSegmentSelected();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            setCurrentIntensity(progress / (float) adjustSeekBar.getMax());
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(false);
            // With no segment, for example when segment creation was refused, the bar is reset and
            // nothing is recorded.
            if (currentSegment == null) {
                adjustSeekBar.setRelativeProgress(0, false);
                return;
            }
            setCurrentIntensity(adjustSeekBar.getProgress() / (float) adjustSeekBar.getMax());
            pushStepSnapshot();
            refreshProStateDefault();
        }
    };

    /**
     * The list order must match selectMenuForMode, which maps modes 1–4 to indexes 0–3.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(4);
        menuBeans.add(new MenuBean(3400, activity.getString(R.string.menu_beauty_body_nature), R.drawable.selector_menu_beauty_body_nature, true, "nature"));
        menuBeans.add(new MenuBean(3401, activity.getString(R.string.menu_beauty_body_pear), R.drawable.selector_menu_beauty_body_pear, true, "pear"));
        menuBeans.add(new MenuBean(3402, activity.getString(R.string.menu_beauty_body_banana), R.drawable.selector_menu_beauty_body_banana, true, "banana"));
        menuBeans.add(new MenuBean(3403, activity.getString(R.string.menu_beauty_body_top), R.drawable.selector_menu_beauty_body_top, true, "top"));

        menuAdapter = new MenuAdapter4();
        menuAdapter.setData(menuBeans);
        // Four items fill the screen width; for example, a 1080 px screen gives 270 px per item.
        int gap = (int) ((ScreenUtils.getScreenWidth()) / 4f);
        menuAdapter.setItemWidth(gap);
        menuAdapter.setItemMargin(0);
        menuAdapter.setSelectable(true);
        menuAdapter.setSelectListener(menuClickListener);
        menuAdapter.setShowPro(true);

        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        menusRv.setHasFixedSize(true);
        menusRv.setSpeed(0.5f);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menusRv.getItemAnimator();
        if (itemAnimator != null) {
            // Change animations are turned off so notifyDataSetChanged from updateProState redraws
            // without a cross-fade.
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menusRv.setAdapter(menuAdapter);
    }
}
