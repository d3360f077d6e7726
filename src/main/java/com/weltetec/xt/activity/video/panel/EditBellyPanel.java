/*
 * Drives the belly-slimming panel of the video editor. It keeps per-body time segments in the
 * shared SegmentPool; each segment holds an automatic intensity and a list of manual adjustments,
 * and changes are pushed to the editor's belly filter. Playback callbacks such as onProgress,
 * onPlayStop and onSegmentChanged put the segment under the playhead into currentSegment, which
 * the seek bar, the two menus and the draggable BreastControlView then read and write. Each
 * committed change is deep-copied into a SegmentStep on a panel-local StepStacker; undo and redo
 * replay those snapshots through applyStep. onApply folds the newest snapshot into the activity's
 * history, while onBack restores the activity's stored step. EditStatus.selectedBody is shared
 * state that decides which detected body new segments, bar highlights and body switches refer to.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BellyEditInfo;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.render.video.editor.VideoEditor;
import com.weltetec.xt.type.PanelType;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.BreastControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 瘦肚子面板
 */
@SuppressLint("NonConstantResourceId")
public class EditBellyPanel extends BaseEditPanel {
    @BindView(R.id.adjust_sb)
    AdjustSeekBar adjustSb;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;

    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;
    @Deprecated
    ImageView clearButton;
    @Deprecated
    ImageView addButton;

    private List<MenuBean> menuBeans;
    private MenuAdapter4 menuAdapter;
    private MenuBean selectedMenu;
    private BreastControlView breastControlView;
    /**
     * Cached by updateMenuState: true only when a pro menu's effect is in use in some segment and
     * the user is not pro; isProUsed returns it.
     */
    private boolean proUsed;
    /**
     * Generation counter for scheduleMultiBodyClick. The multi-body button's own click handler
     * also increments it, so a manual click cancels any pending delayed click.
     */
    private int multiBodyClickCount;
    /**
     * Generation counter for scheduleMultiBodyDeselect; only the most recently scheduled deselect
     * runs.
     */
    private int multiBodyDeselectCount;
    /**
     * The pool segment that the seek bar and manual control edit: the segment of the selected body
     * under the playhead, or null when none is selected. It refers to the live pool entry, not a
     * copy.
     */
    private EditSegment<BellyEditInfo> currentSegment;
    /**
     * Panel-local undo history of full belly snapshots. onShow seeds it with the activity's step,
     * and onApply or onBack clear it.
     */
    private StepStacker<SegmentStep<BellyEditInfo>> stepStacker = new StepStacker<>();

    //手动调整 面板
    private final BreastControlView.ControlListener breastControlListener = new BreastControlView.ControlListener() {
        @Override
        public void onControlStart() {
            // A new drag after an adjustment with nonzero intensity appends a fresh
            // ManualBellyInfo, so the earlier adjustment is kept and only the new last entry is
            // edited. A zero-intensity last entry is reused instead.
            if (currentSegment != null && currentSegment.editInfo.getLastManualBellyInfo().intensity != 0) {
                BellyEditInfo.ManualBellyInfo manualBellyInfo = new BellyEditInfo.ManualBellyInfo();
                currentSegment.editInfo.manualBellyInfos.add(manualBellyInfo);
                saveManualPos();
                updateSeekBarProgress();
            }
            // Paired with setUserOperating(false) in onControlEnd and in the seek bar's stop
            // callback.
            activity.setUserOperating(true);
        }

        @Override
        public void onControlMove() {
            // Throttled moves skip saving. The final position is still written by onControlEnd, so
            // no drag result is lost.
            if (ClickThrottle.isTooFrequent()) {
                return;
            }
            saveManualPos();
            notifyChanged();
        }

        @Override
        public void onControlEnd() {
            // 用户操作结束 可以切换视频
            activity.setUserOperating(false);
            if (currentSegment == null) {
                return;
            }
            saveManualPos();
        }

        @Override
        public void onControlCancel() {

        }
    };

    //风格选中监听
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (pos, bean, isClick) -> {
        // The selected menu decides what the seek bar shows and writes: 600 is the automatic
        // style, 601 the manual adjustment.
        selectedMenu = bean;
        updateSeekBarProgress();

        //手动调整
        if (selectedMenu.id == 601) {
            // Manual mode works on a paused frame. If the video is already paused, the control is
            // loaded from the segment at once; if it is playing, it is only stopped here.
            activity.prepareManualEdit();
            hideMultiBody();
            if (activity.isPlaying()) {
                activity.stopVideo();
            } else {
                syncBreastPos();
            }
            updateBreastControlVisibility();
            EventReporter.report("belly_manual", "2.8.0");
            // Preview gestures are turned off so drags reach the control; the automatic branch
            // turns them back on.
            activity.gestureView.setGestureEnabled(false);
        } else {
            // 自动功能
            activity.gestureView.setGestureEnabled(true);
            EventReporter.report("belly_auto", "2.8.0");
        }

        // Model mode adds a per-menu event built from the bean's innerName, for example
        // model_belly_manual.
        if (activity.isModelMode) {
            EventReporter.report(String.format("model_belly_%s", bean.innerName), "2.7.0");
        }
        updateManualControlVisible();

        // Body detection is only consulted outside body mode, and its result feeds the no-body
        // warning.
        long currentTime = videoEditor.getPlayTime();
        //多人放这里判断
        if (!isBodyMode) {
            float[] rects = BodyDetector.getBodyRects(currentTime);
            updateNoBodyTip(rects);
        }

        // Only the style menu depends on detected bodies, so only it can force the selected body
        // back to 0.
        if (selectedMenu.id == 600) {
            checkBodySwitch(currentTime);
        }
        return true;
    };

    //seekBar监听
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setUserOperating(false);
            updateBreastControlVisibility();
            // With no segment there is nothing to write, so the thumb snaps back to 0.
            if (currentSegment == null) {
                seekBar.updateProgress(0, false);
                return;
            }
            // Progress maps linearly to 0..1; for example 30 with a max of 100 gives 0.3. The undo
            // step is pushed only here, once per drag, not on each move.
            setIntensity(seekBar.getProgress() * 1f / seekBar.getMax());
            pushBellyStep();
            refreshState();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write intensity. Programmatic setProgress calls from
            // updateSeekBarProgress do not feed back into the segment.
            if (fromUser) {
                setIntensity(progress * 1f / seekBar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setUserOperating(true);
            updateBreastControlVisibility();

            // A segment is already selected, so the drag edits it once the video is paused.
            if (currentSegment != null) {
                activity.stopVideo();
                return;
            }
            if (videoEditor != null) {
                long currentTime = getCurrentTime();
                // selectSegmentAt is true only when a different segment of the selected body
                // covers the current time. Otherwise a new segment is created through the add
                // button, whose listener (set in onShow) also sets currentSegment before the drag
                // writes to it.
                if (selectSegmentAt(currentTime)) {
                    refreshUi();
                    activity.stopVideo();
                } else {
                    //当前时间不存在片段，则添加片段
                    addButton.callOnClick();
                }
            }
        }
    };

    //添加段的监听
    private final View.OnClickListener addClickListener = v -> {
        // Ignored until the editor is prepared, because addSegment reads the video duration. A
        // failure reports its own event in addition to the general add event.
        if (videoEditor != null && videoEditor.isPrepared()) {
            activity.markSegmentAdded(true);
            if (addSegment()) {
                refreshSegments();
                pushBellyStep();
            } else {
                EventReporter.report("belly_add_fail", "2.7.0");
            }
            EventReporter.report("belly_add", "2.7.0");
        }
    };

    //历史清除段的监听
    private final View.OnClickListener clearClickListener = v -> {
        // Nothing is deleted here. In this class the deletion happens in onClearConfirm, which
        // removes currentSegment when called with yes.
        if (currentSegment == null) {
            return;
        }
        activity.stopVideo();
        clearSegments();
        EventReporter.report("belly_clear", "2.7.0");
        EventReporter.report("belly_clear_pop", "2.7.0");
    };

    public EditBellyPanel(VideoEditActivity activity) {
        super(activity);
    }


    /**
     * Toggles body-selection mode. Selecting pauses the video and shows every detected body rect;
     * deselecting clears the rects. Both paths re-evaluate the manual control, since it is hidden
     * while selection is on.
     */
    private void bindMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            multiBodyClickCount++;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.prepareBodySelect();
                updateMultiBody(videoEditor.getPlayTime());
                updateBreastControlVisibility();
                EventReporter.report("belly_multiple_on", "2.7.0");
            } else {
                multiBodyIv.setSelected(false);
                activity.getMultiRectView().setRects(null);
                updateBreastControlVisibility();
                EventReporter.report("belly_multiple_off", "2.7.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelectListener() {
        // Tapping a body rect moves editing to that body: its bar segments are enabled, the
        // previous body's disabled, the segment under the playhead reselected and a step recorded.
        // The delayed click is scheduled before the checks, so selection mode closes shortly after
        // the last tap even when the tap is ignored.
        activity.getMultiRectView().setRectSelectListener(index -> {
            scheduleMultiBodyClick();
            if (index < 0 || EditStatus.selectedBody == index) {
                return;
            }
            activity.stopVideo();
            // index改变
            setSegmentsEnabled(EditStatus.selectedBody, false);
            setSegmentsEnabled(index, true);
            EditStatus.selectedBody = index;
            activity.getMultiRectView().setSelectRect(EditStatus.selectedBody);

            selectSegmentAt(getCurrentTime());
            refreshUi();
            pushBellyStep();
        });
    }

    /**
     * Collapses the panel's history into one activity step: the newest snapshot is added unless it
     * is null or the same object the activity already holds for type 23, which is the edit type
     * getEditType returns. The local stack is cleared either way.
     */
    private void undoStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step == null || step == activity.getEditStep(23)) {
            return;
        }
        // 保留历史 还原记录
        activity.addEditStep(step);
    }

    /**
     * Snapshots every belly segment of all bodies with instanceCopy(true), together with the
     * selected body, so later edits to pool entries cannot change the recorded step.
     */
    private void pushBellyStep() {
        List<EditSegment<BellyEditInfo>> bellySegmentList = SegmentPool.getInstance().getBellySegmentList();
        List<EditSegment<BellyEditInfo>> copyData = new ArrayList<>(bellySegmentList.size());
        for (EditSegment<BellyEditInfo> segment : bellySegmentList) {
            copyData.add(segment.instanceCopy(true));
        }
        SegmentStep<BellyEditInfo> step = new SegmentStep<>(23, copyData, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedo();
    }

    /**
     * The pool receives a copy, which keeps the step's own segment untouched. The bar entry is
     * shown enabled only when it belongs to the selected body and the panel is active.
     */
    private void addSegmentToPool(EditSegment<BellyEditInfo> segment) {
        SegmentPool.getInstance().addBellySegment(segment.instanceCopy(true));
        activity.getSegmentBar().restoreSegment(segment.id, segment.startTime, segment.endTime, videoEditor.getDuration(),
                segment.editInfo.targetIndex == EditStatus.selectedBody && isActive(), false);
    }

    /**
     * Makes the pool match a snapshot. Segments present in both are updated in place, segments
     * only in the step are added, and pool ids missing from the step are deleted. A null step or
     * null segment list deletes every belly segment. The selected body is switched first, so bar
     * highlights follow the step's person.
     */
    private void applyStep(SegmentStep<BellyEditInfo> step) {
        switchBody(step);
        List<Integer> segmentsId = SegmentPool.getInstance().findBellySegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<BellyEditInfo> segment : step.segments) {
                boolean find = false;
                for (int id : segmentsId) {
                    if (segment.id == id) {
                        applySegmentChange(segment);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    addSegmentToPool(segment);
                }
            }
            // Ids were collected before additions, so segments added just above are never
            // considered for deletion.
            for (int id : segmentsId) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
            updateBellyEnabled(isActive());
            notifyChanged();
            return;
        }
        for (int i : segmentsId) {
            deleteSegment(i);
        }
        updateBellyEnabled(isActive());
        notifyChanged();
    }

    /**
     * Leaving the panel hides body selection and the add and clear buttons, detaches their
     * listeners and drops currentSegment.
     */
    @Override
    protected void onReset() {
        super.onReset();
        setRectViewVisible(false);
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        addButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        updateManualControlVisible();
        activity.gestureView.setGestureEnabled(true);
        setSegmentsEnabled(EditStatus.selectedBody, false);
        currentSegment = null;
        // With false, the filter stays on only when some segment still has an effect, so leaving
        // the panel does not disable applied edits.
        updateBellyEnabled(false);
    }

    /**
     * Marks each pro menu as used when any segment uses it. The style menu counts a segment whose
     * automatic intensity is nonzero, and the manual menu counts a segment whose useManual is
     * true. For example, one segment with intensity 0.4 and no manual entries marks only the style
     * menu. Non-pro menus are always cleared. An empty segment list gives false.
     */
    private boolean updateProUsed() {
        if (menuBeans == null) {
            return false;
        }
        List<EditSegment<BellyEditInfo>> bellySegmentList = SegmentPool.getInstance().getBellySegmentList();
        boolean proUsed = false;
        for (MenuBean bean : menuBeans) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }
            boolean used = false;
            for (EditSegment<BellyEditInfo> segment : bellySegmentList) {
                if (bean.id == 600) {
                    used = GeometryUtil.isNotEqual(segment.editInfo.intensity, 0f);
                } else {
                    used = segment.editInfo.useManual();
                }
                if (used) {
                    break;
                }
            }
            bean.usedPro = used;
            proUsed |= used;
        }
        return proUsed;
    }


    // 手动实现
    private void syncBreastPos() {
        if (currentSegment == null) {
            updateManualControlVisible();
            return;
        }
        BoobsEditInfo.BreastPos pos = currentSegment.editInfo.getLastManualBellyInfo().breastPos;
        // A manual entry without a position adopts a copy of the control's current position, so
        // the entry and the control start out in agreement.
        if (pos == null && breastControlView.getCurrentPos() != null) {
            pos = breastControlView.getCurrentPos().instanceCopy();
            currentSegment.editInfo.getLastManualBellyInfo().breastPos = pos;
        }
        breastControlView.setPos(pos);
        updateManualControlVisible();
    }

    // UI
    private void setSegmentsEnabled(int person, boolean enabled) {
        // Enables or disables on the segment bar only the segments that belong to the given body
        // index.
        List<Integer> ids = SegmentPool.getInstance().findBellySegmentsId(person);
        activity.getSegmentBar().setSegmentsEnabled(ids, enabled, -1);
    }

    private void setRectViewVisible(boolean visible) {
        activity.getMultiRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // The rect view is switched to body rects rather than faces. Hiding it also clears the
        // rects so stale ones don't reappear on the next show.
        activity.getMultiRectView().setFace(false);
        if (!visible) {
            activity.getMultiRectView().setRects(null);
        }
    }

    private void pushCurrentStep() {
        // Seeds the local stack with the activity's current belly step, the base that panel undo
        // returns to. The cast assumes the activity stores a SegmentStep for type 23.
        SegmentStep<BellyEditInfo> step = (SegmentStep<BellyEditInfo>) activity.getEditStep(23);
        stepStacker.push(step);
    }

    /**
     * Moves the selected body to the step's person, or to 0 for a null step. While inactive, only
     * the shared index changes. While active, the video stops, the bar highlights follow, the
     * rects flash with a tip naming the 1-based body number, and selection closes shortly after.
     */
    private void switchBody(SegmentStep<BellyEditInfo> segmentStep) {
        int newPerson = 0;
        if (segmentStep != null) {
            newPerson = segmentStep.person;
        }
        if (newPerson == EditStatus.selectedBody) {
            return;
        }
        if (!isActive()) {
            EditStatus.selectedBody = newPerson;
            return;
        }
        activity.stopVideo();
        activity.prepareBodySelect();
        setSegmentsEnabled(EditStatus.selectedBody, false);
        setSegmentsEnabled(newPerson, true);
        EditStatus.selectedBody = newPerson;
        multiBodyIv.setSelected(true);
        updateMultiBody(videoEditor.getPlayTime());
        String text = String.format(getString(R.string.switch_body), newPerson + 1);
        activity.showTopTip(true, text
        );
        scheduleMultiBodyDeselect();
    }

    private void updateNoBodyTip(float[] rects) {
        // The first element of the detection result is read as the body count. The warning shows
        // only when detection returned a result with zero bodies, the video is paused and the
        // style menu is selected.
        boolean show = rects != null && rects[0] == 0 && !activity.isPlaying() && selectedMenu != null
                && selectedMenu.id == 600;
        activity.showWarnTip(show, getString(R.string.no_body_tip));
    }

    private void updateBreastControlVisibility() {
        if (breastControlView != null && multiBodyIv != null) {
            // The control shows only in the manual menu while paused, not dragging the seek bar,
            // not in body selection and not showing the original. Callers that also run
            // updateManualControlVisible get whichever visibility was set last.
            boolean show = !multiBodyIv.isSelected() && !activity.isPlaying()
                    && !adjustSb.isTracking() && !isAutoMenu() && !activity.isShowingOriginal();
            breastControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateManualControlVisible() {
        if (breastControlView != null) {
            // Shows the control whenever the panel is active with the manual menu selected,
            // regardless of playback. updateBreastControlVisibility applies the finer conditions.
            boolean show = isActive() && selectedMenu != null && selectedMenu.id == 601;
            breastControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshState() {
        updateMenuState(false);
    }

    private void updateMenuState(boolean force) {
        // A used pro effect counts only for non-pro users. The same flag is reported to the
        // activity and cached for isProUsed.
        proUsed = updateProUsed() && !VipManager.getInstance().isPro();
        activity.updateProState(16, proUsed, force);
        if (menuAdapter != null && isActive()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-reads detection at the given time. More than one body shows the multi-body button aligned
     * to the seek bar's y, and redraws the rects if selection is on. The first multi-body frame
     * ever seen also opens selection with a tip. Body mode skips all of this.
     */
    private void updateMultiBody(long time) {
        if (isBodyMode) {
            return;
        }
        float[] rect = BodyDetector.getBodyRects(time);
        boolean multi = rect != null && rect[0] > 1;
        updateNoBodyTip(rect);
        updateBreastControlVisibility();
        if (!multi) {
            hideView(multiBodyIv);
            activity.getMultiRectView().setRects(null);
        } else {
            prepareMultiBody();
            multiBodyIv.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
            params.topMargin = (int) adjustSb.getY();
            multiBodyIv.setLayoutParams(params);
            if (multiBodyIv.isSelected()) {
                activity.getMultiRectView().setSelectRect(EditStatus.selectedBody);
                activity.getMultiRectView().setRects(FaceRectUtils.toRects(rect));
            }
            showMultiBodyTip(rect);
        }
    }

    /**
     * The seek bar follows currentSegment: hidden with no menu, 0 with no segment, and otherwise
     * the menu's intensity scaled by half the absolute max. For example, intensity 1.0 with an
     * absolute max of 100 gives 50.
     */
    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);
        if (currentSegment == null) {
            adjustSb.setProgress(0);
            return;
        }
        // 风格的 menu
        if (selectedMenu.id == 600) {
            float progress = currentSegment.editInfo.intensity;
            adjustSb.setProgress((int) (progress * adjustSb.getAbsoluteMax() / 2f));
        } else if (selectedMenu.id == 601) {
            float progress = currentSegment.editInfo.getLastManualBellyInfo().intensity;
            adjustSb.setProgress((int) (progress * adjustSb.getAbsoluteMax() / 2f));
        }
    }

    /**
     * Copies the snapshot's values into the live pool entry instead of replacing it, so
     * currentSegment and other references to that entry stay valid. The bar's time range is
     * updated to match.
     */
    private void applySegmentChange(EditSegment<BellyEditInfo> segment) {
        EditSegment<BellyEditInfo> segmentReal = SegmentPool.getInstance().findBellySegment(segment.id);
        segmentReal.editInfo.changeIntensity(segment.editInfo);
        segmentReal.startTime = segment.startTime;
        segmentReal.endTime = segment.endTime;
        activity.getSegmentBar().updateSegmentTime(segment.id, segment.startTime, segment.endTime);
    }

    // 段 相关 ↓
    private boolean addSegment() {
        List<Integer> ids = SegmentPool.getInstance().findBellySegmentsId(EditStatus.selectedBody);
        long startTime;
        if (isIdsEmpty(ids)) {
            startTime = 0;
        } else {
            startTime = activity.getSegmentBar().getCurrentTime();
        }
        long endTime = videoEditor.getDuration(); // endTime 修改为视频 最长时长
        EditSegment<BellyEditInfo> next = SegmentPool.getInstance().findNextBellySegment(startTime, EditStatus.selectedBody);
        if (next != null) {
            endTime = next.startTime;
        }
        // When the range is not free, nothing is added and the caller reports a failure event.
        if (!isRangeFree(startTime, endTime)) {
            return false;
        }
        EditSegment<BellyEditInfo> newSegment;
        EditSegment<BellyEditInfo> contain = SegmentPool.getInstance().findContainTimeBellySegment(startTime, EditStatus.selectedBody);
        if (contain != null) {
            newSegment = contain.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;

        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            BellyEditInfo beautyEditInfo = new BellyEditInfo();
            beautyEditInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = beautyEditInfo;
        }
        SegmentPool.getInstance().addBellySegment(newSegment);
        activity.getSegmentBar().addSegment(newSegment.id, newSegment.startTime, newSegment.endTime, videoEditor.getDuration(), true);
        currentSegment = newSegment;
        return true;
    }

    private void updateClearButton() {
        clearButton.setEnabled(currentSegment != null);
    }

    /**
     * The style menu writes the segment's automatic intensity. Any other menu writes the last
     * manual entry's intensity and also saves the control's current position. The filter is
     * notified but no step is pushed; committing is left to the caller.
     */
    private void setIntensity(float intensity) {
        if (selectedMenu == null || currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        if (selectedMenu.id == 600) {
            currentSegment.editInfo.intensity = intensity;
        } else {
            currentSegment.editInfo.getLastManualBellyInfo().intensity = intensity;
            saveManualPos();
        }

        updateBreastControlVisibility();
        notifyChanged();
    }

    private void updateButtonsVisibility() {
        // Counts segments of every body, not just the selected one, so the buttons stay visible
        // while any body has a segment.
        int segmentCount = SegmentPool.getInstance().findBellySegmentsId().size();
        boolean showClear = segmentCount > 0;
        clearButton.setVisibility(showClear ? View.VISIBLE : View.INVISIBLE);
        addButton.setVisibility(showClear ? View.VISIBLE : View.INVISIBLE);
    }

    // 保存手动调整结果
    private void saveManualPos() {
        if (currentSegment == null) {
            return;
        }
        BellyEditInfo.ManualBellyInfo info = currentSegment.editInfo.getLastManualBellyInfo();
        BoobsEditInfo.BreastPos pos = breastControlView.getCurrentPos();
        info.breastPos = pos;
        info.centerX = pos.getCenterX() / breastControlView.getSizeWidth();
        info.centerY = pos.getCenterY() / breastControlView.getSizeHeight();
        info.radius = pos.getRadius() / breastControlView.getSizeWidth();
    }

    // 刷新ui
    private void refreshUi() {
        // Each step reads currentSegment, so call this after the current segment changes.
        updateClearButton();
        updateSeekBarProgress();
        syncBreastPos();
        updateButtonsVisibility();
    }

    private void hideMultiBody() {
        // Deselects through the button's click listener, so the rects are cleared and the off
        // event is reported exactly as for a user tap.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    private void updateUndoRedo() {
        // Enablement comes only from the panel's local stack, not from the activity's history.
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void selectDefaultMenu() {
        // Forces the style menu on entry unless it is already selected. The call goes through the
        // adapter, which may run menuClickListener.
        if (selectedMenu == null || selectedMenu.id != 600) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private boolean removeOutOfRangeSegment(long time) {
        // Clears the bar highlight and drops currentSegment once the time leaves its range.
        if (currentSegment != null && !currentSegment.timeWithin(time)) {
            activity.getSegmentBar().setSegmentSelected(currentSegment.id, false);
            currentSegment = null;
            // True tells onProgress to refresh the UI even when no new segment gets selected.
            return true;
        }
        return false;
    }

    private void showMultiBodyTip(float[] rect) {
        // Shown at most once while EditStatus keeps its flag. It pauses the video, opens body
        // selection and marks the button selected, as if the user had tapped it.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.prepareBodySelect();
        activity.getMultiRectView().setSelectRect(EditStatus.selectedBody);
        activity.getMultiRectView().setRects(FaceRectUtils.toRects(rect));

        showTip(DetectManager.DetectType.BODY, getString(R.string.choose_body_tip));
        multiBodyIv.setSelected(true);
    }

    /**
     * True turns the filter on unconditionally while editing. False keeps it on only if some
     * segment has a nonzero automatic intensity or manual use; segments with null editInfo are
     * skipped.
     */
    private void updateBellyEnabled(boolean enable) {
        // 根据数据 决定是否启用特效
        if (enable) {
            videoEditor.getBellyFilter().setEnabled(true);
        } else {
            List<EditSegment<BellyEditInfo>> bellySegmentList = SegmentPool.getInstance().getBellySegmentList();
            boolean used = false;
            for (EditSegment<BellyEditInfo> segment : bellySegmentList) {
                if (segment.editInfo == null) {
                    continue;
                }
                if (GeometryUtil.isNotEqual(segment.editInfo.intensity, 0f)
                        || segment.editInfo.useManual()
                ) {
                    used = true;
                    break;
                }
            }
            videoEditor.getBellyFilter().setEnabled(used);
        }
    }

    /**
     * Returns true only when the selection changes to a different segment of the selected body
     * covering the time. It also returns false when that segment is already current, so false does
     * not mean no segment covers the time.
     */
    private boolean selectSegmentAt(long time) {
        EditSegment<BellyEditInfo> segment = SegmentPool.getInstance().findContainTimeBellySegment(time, EditStatus.selectedBody);
        if (segment != null && segment != this.currentSegment) {
            if (this.currentSegment != null) {
                activity.getSegmentBar().setSegmentSelected(this.currentSegment.id, false);
            }
            activity.getSegmentBar().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    /**
     * Pauses only when the selection actually changed, as after undo or redo.
     */
    private boolean selectSegmentAndStop(long time) {
        boolean containSegment = selectSegmentAt(time);
        if (containSegment) {
            activity.stopVideo();
        }
        return containSegment;
    }

    /**
     * Falls back to body 0 when the style menu targets a body the frame lacks. The first element
     * is read as the body count; for example, selected body 2 (the third person) with a count of 2
     * gives 3 > 2, so it switches. A count of 0 never switches.
     */
    private void checkBodySwitch(long time) {
        if (isReleased() || !isActive()) {
            return;
        }
        //多人切换
        float[] multiBodyRect = BodyDetector.getBodyRects(time);
        boolean needSwitchBody = multiBodyRect != null && multiBodyRect[0] > 0
                && selectedMenu != null && selectedMenu.id == 600 && EditStatus.selectedBody + 1 > multiBodyRect[0];
        if (needSwitchBody) {
            setSegmentsEnabled(EditStatus.selectedBody, false);
            EditStatus.selectedBody = 0;
            setSegmentsEnabled(0, true);

            multiBodyIv.setSelected(true);
            updateMultiBody(videoEditor.getPlayTime());

            String text = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.showTopTip(true, text);
            scheduleMultiBodyDeselect();
        }
    }

    /**
     * Each call bumps the counter and captures the new value, so only the latest delayed click
     * runs. The released check stops a click on a torn-down panel.
     */
    private void scheduleMultiBodyClick() {
        int count = ++multiBodyClickCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isReleased() || count != multiBodyClickCount) {
                return;
            }
            multiBodyIv.callOnClick();
        }, 500);
    }

    private void scheduleMultiBodyDeselect() {
        // Same counter scheme as scheduleMultiBodyClick, but it only deselects without reporting
        // an event.
        int count = ++multiBodyDeselectCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isReleased() || count != multiBodyDeselectCount) {
                return;
            }
            multiBodyIv.setSelected(false);
            activity.getMultiRectView().setRects(null);
            updateBreastControlVisibility();
        }, 500);
    }

    // 段 操作 ↓
    private void deleteSegment(int segmentId) {
        // Removes the segment from pool and bar. currentSegment is cleared only if it is that
        // segment, so later writes cannot reach a deleted entry.
        SegmentPool.getInstance().deleteBellySegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentBar().deleteSegment(segmentId);
    }

    private boolean deleteCurrentSegment() {
        // Despite its name, this only unhighlights the current segment in the bar and refreshes
        // the UI. The pool and currentSegment are left unchanged.
        if (currentSegment == null) {
            return false;
        }
        activity.getSegmentBar().setSegmentSelected(currentSegment.id, false);
        refreshUi();
        return true;
    }


    @Override
    public boolean isSeekable() {
        // Seeking is blocked while body selection is open and on screen.
        return !(multiBodyIv.isShown() && multiBodyIv.isSelected());
    }

    @Override
    public void resetMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        // Holding a touch down previews the unedited frame, and lifting it restores the effect.
        // The control is hidden meanwhile through isShowingOriginal.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getBellyFilter().setShowOriginal(true);
            updateBreastControlVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getBellyFilter().setShowOriginal(false);
            updateBreastControlVisibility();
        }
    }

    @Override
    protected void onInit() {
        // The seek bar listener is attached first, and the control view is created before the
        // menus, whose listener uses it.
        adjustSb.setSeekBarListener(seekBarListener);
        initBreastControl();
        initMenus();
    }

    @Override
    public void onPlay() {
        // Work is posted to the UI thread, and the play event is reported only for an active,
        // unlocked panel.
        if (!isActive() || isLocked()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            updateBreastControlVisibility();
        });
        ThreadUtils.runOnUiThread(this::deleteCurrentSegment);
        EventReporter.report("belly_play", "2.7.0");
    }

    @Override
    public void onSegmentAdded(long start, long end, long executeTime, long roundTime) {
        // Throttled. The active and locked checks are repeated inside the posted task because
        // state may change before it runs.
        if (ClickThrottle.isSeekTooFrequent() || !isActive() || isLocked()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            if (isLocked() || !isActive()) {
                return;
            }
            updateMultiBody(start);
            checkBodySwitch(start);
        });
    }

    @Override
    public void onSegmentChanged(long start, long end, long executeTime, long roundTime, long duration, boolean isSeekLast) {
        if (ClickThrottle.isSeekTooFrequent() || !isActive() || isLocked()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            // Detection and body checks use the new end time. The seek bar is reset only when no
            // segment of the selected body covers that time.
            updateMultiBody(end);
            checkBodySwitch(end);
            EditSegment<BellyEditInfo> segment = SegmentPool.getInstance().findContainTimeBellySegment(end, EditStatus.selectedBody);
            if (segment == null) {
                updateSeekBarProgress();
            }
        });
    }

    @Override
    public PanelType getPanelType() {
        return isBodyMode ? PanelType.BODIES : PanelType.BELLY;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_belly_panel;
    }

    @Override
    protected void onShow() {
        // Order matters: listeners are bound before anything can click the button, the bar is
        // enabled and the segment selected before refreshUi reads currentSegment, and the stack is
        // seeded before updateUndoRedo reads it.
        super.onShow();
        setPanelType(getPanelType());

        bindMultiBodyClick();
        bindRectSelectListener();

        setRectViewVisible(true);
        updateManualControlVisible();
        updateMultiBody(videoEditor.getPlayTime());
        setSegmentsEnabled(EditStatus.selectedBody, true);
        selectSegmentAt(getCurrentTime());
        refreshUi();
        addButton.setOnClickListener(addClickListener);
        clearButton.setOnClickListener(clearClickListener);

        pushCurrentStep();

        updateUndoRedo();
        updateMenuState(true);
        // The filter is forced on while the panel is visible, even with no effects yet, so edits
        // preview at once.
        updateBellyEnabled(true);
        selectDefaultMenu();

        EventReporter.report("belly_enter", "1.4.0");
    }

    @Override
    public void onProgress(long time) {
        if (!isActive() || isLocked()) {
            return;
        }
        // Both checks run before refreshing, so leaving one segment and entering another refreshes
        // only once.
        boolean removedCurrent = removeOutOfRangeSegment(time);
        boolean containSegment = selectSegmentAt(time);
        if (containSegment || removedCurrent) {
            refreshUi();
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        // Discards in-panel edits by restoring the activity's stored belly step; a null step
        // deletes every belly segment.
        SegmentStep<BellyEditInfo> preStep = (SegmentStep<BellyEditInfo>) activity.getEditStep(23);
        applyStep(preStep);
        stepStacker.clear();
        refreshState();
        EventReporter.report("belly_back", "2.7.0");
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Applies a step chosen from the activity's history; the cast assumes a belly step.
        applyStep((SegmentStep<BellyEditInfo>) step);
        refreshState();
    }

    @Override
    protected void onClearConfirm(boolean yes) {
        if (!yes) {
            EventReporter.report("belly_clear_no", "2.7.0");
            return;
        }
        // A confirmed clear removes currentSegment only, then records the new state as a step.
        if (currentSegment == null) {
            return;
        }
        deleteSegment(currentSegment.id);
        pushBellyStep();
        refreshUi();
        notifyChanged();
        refreshState();
        EventReporter.report("belly_clear_yes", "2.7.0");
    }

    @Override
    public void onApply() {
        // Folds the panel's history into one activity step before the pro state and done events
        // are recomputed.
        super.onApply();
        undoStep();
        refreshState();
        reportDone();
    }

    private void reportDone() {
        EventReporter.report("belly_done", "2.7.0");
        // Counts segments per target body. Indexes above MAX_BODY_COUNT are skipped.
        List<EditSegment<BellyEditInfo>> bellySegmentList = SegmentPool.getInstance().getBellySegmentList();
        int[] arr = new int[EditConstants.MAX_BODY_COUNT];
        for (EditSegment<BellyEditInfo> segment : bellySegmentList) {
            if (segment.editInfo.targetIndex > EditConstants.MAX_BODY_COUNT) {
                continue;
            }
            arr[segment.editInfo.targetIndex]++;
        }
        Set<String> set = collectUsedTypes();
        for (String str : set) {
            EventReporter.report("belly_" + str + "_done", "2.7.0");
            if (activity.isModelMode) {
                EventReporter.report("model_belly_" + str + "_done", "2.7.0");
            }
        }

        boolean withEdit = false;
        // Each body with segments reports one bucket event. For example, 10 segments report
        // belly_effect_12, because 10 > 9 but not > 12, and 35 report belly_effect_30max.
        for (int i = 0; i < EditConstants.MAX_BODY_COUNT; i++) {
            if (arr[i] != 0) {
                withEdit = true;
                if (arr[i] > 30) {
                    EventReporter.report("belly_effect_30max", "2.7.0");
                } else if (arr[i] > 20) {
                    EventReporter.report("belly_effect_30", "2.7.0");
                } else if (arr[i] > 12) {
                    EventReporter.report("belly_effect_20", "2.7.0");
                } else if (arr[i] > 9) {
                    EventReporter.report("belly_effect_12", "2.7.0");
                } else if (arr[i] > 6) {
                    EventReporter.report("belly_effect_9", "2.7.0");
                } else if (arr[i] > 3) {
                    EventReporter.report("belly_effect_6", "2.7.0");
                } else if (arr[i] > 0) {
                    EventReporter.report("belly_effect_3", "2.7.0");
                }
            }
        }
        // done with edit
        if (withEdit) {
            EventReporter.report("belly_donewithedit", "2.7.0");
        }
    }

    private Set<String> collectUsedTypes() {
        // Returns "auto" when any segment has a nonzero automatic intensity and "manual" when any
        // uses manual edits; the set removes duplicates. An empty pool gives an empty set.
        Set<String> set = new HashSet<>();
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        if (!segments.isEmpty()) {
            for (EditSegment<BellyEditInfo> segment : segments) {
                if (segment.editInfo.intensity != 0) {
                    set.add("auto");
                }
                if (segment.editInfo.useManual()) {
                    set.add("manual");
                }
            }
        }

        return set;
    }

    @Override
    public void onSave() {
        if (!isPanelReady()) {
            return;
        }
        Set<String> set = collectUsedTypes();
        for (String str : set) {
            EventReporter.report("savewith_belly_" + str, "2.9.0");
        }
        // The panel is marked edited only when at least one effect type is in use.
        if (!set.isEmpty()) {
            EventReporter.report("savewith_belly", "2.9.0");
            markEdited(16);
        }
    }

    @Override
    public void onPlayStop(long time) {
        if (isLocked() || !isActive()) {
            return;
        }
        // Once playback stops, detection, control visibility and segment selection are
        // re-evaluated on the UI thread.
        ThreadUtils.runOnUiThread(() -> {
            updateMultiBody(time);
            updateManualControlVisible();
            updateBreastControlVisibility();
            boolean selected = selectSegmentAt(getCurrentTime());
            if (selected) {
                refreshUi();
            }
        });
        EventReporter.report("belly_stop", "2.7.0");
    }

    @Override
    public void onSeekDone(long time, int reason) {
        // Nothing happens while playing; detection updates after a paused seek.
        if (!isActive() || videoEditor == null || videoEditor.isPlaying()) {
            return;
        }
        updateMultiBody(videoEditor.getPlayTime());
    }

    @Override
    public void onUndo(EditStep step, EditStep preStep) {
        // While inactive, the activity's previous step is applied only when both steps are belly
        // steps or the previous one is null. The panel's own stack is left alone.
        if (!isActive()) {
            if (step != null && step.editType == 23
                    && (preStep == null || preStep.editType == 23)) {
                applyStep((SegmentStep<BellyEditInfo>) preStep);
                refreshState();
            }
            return;
        }
        // When active, the local stack moves back, and selection is recomputed because the
        // restored segments may no longer cover the playhead.
        applyStep(stepStacker.prev());
        long time = getCurrentTime();
        removeOutOfRangeSegment(time);
        selectSegmentAndStop(time);
        updateUndoRedo();
        refreshState();
        refreshUi();
    }

    @Override
    public void onRedo(EditStep targetStep) {
        // Redo targets of other edit types are ignored; a null target falls through to apply.
        if (targetStep != null && targetStep.editType != 23) {
            return;
        }
        if (!isActive()) {
            applyStep((SegmentStep<BellyEditInfo>) targetStep);
            refreshState();
            return;
        }
        applyStep(stepStacker.next());
        long time = getCurrentTime();
        removeOutOfRangeSegment(time);
        selectSegmentAndStop(time);
        updateUndoRedo();
        refreshState();
        refreshUi();
    }

    @Override
    protected int getEditType() {
        return 23;
    }

    @Override
    public boolean isProUsed() {
        return proUsed;
    }

    @Override
    public void onPreview() {
        if (isPanelReady()) {
            refreshState();
        }
    }


    /**
     * These constants name the literal ids 600 and 601 used across the class.
     */
    private final static int BELLY_STYLE = 600;
    private final static int BELLY_MANUAL = 601;

    private void initBreastControl() {
        // Created once, sized to the preview and centered in the container, with the video rect
        // given to the shared transform helper for position mapping. It starts hidden until the
        // manual menu shows it.
        if (breastControlView == null) {
            Size canvasSize = activity.previewSize;
            breastControlView = new BreastControlView(activity);

            int[] videoRect = videoEditor.getDisplayer().getVideoRect();
            activity.getTransformHelper().setVideoRect(videoRect[0], videoRect[1], videoRect[2], videoRect[3]);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(canvasSize.getWidth(), canvasSize.getHeight());
            lp.gravity = Gravity.CENTER;
            breastControlView.setVisibility(View.GONE);
            getContainer().addView(breastControlView, lp);
            breastControlView.setTransformHelper(activity.getTransformHelper());
            breastControlView.setCanvasSize(canvasSize.getWidth(), canvasSize.getHeight());
            breastControlView.setControlListener(breastControlListener);
        }
    }

    private void initMenus() {
        // Only two menus exist, and position 0, the style menu, starts selected.
        menuBeans = new ArrayList<>(2);
        menuBeans.add(new MenuBean(BELLY_STYLE, getString(R.string.menu_belly), R.drawable.selector_belly_menu, true, "belly"));
        menuBeans.add(new MenuBean(BELLY_MANUAL, getString(R.string.menu_belly_manual), R.drawable.selector_function_manual, true, "manual"));

        menuAdapter = new MenuAdapter4();
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectedPosition(0);
        menuAdapter.setShowUsedPro(true);
        menuAdapter.setMenuSelectListener(menuClickListener);
        menuAdapter.setCenterScroll(true);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        menusRv.setHasFixedSize(true);
        menusRv.setSpeed(0.5f);
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private boolean isAutoMenu() {
        // No selection counts as automatic, which hides the manual control.
        return selectedMenu == null || selectedMenu.id == 600;
    }
}
