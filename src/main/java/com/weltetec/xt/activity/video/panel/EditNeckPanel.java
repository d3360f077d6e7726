/*
 * Lets the user slim the neck, slim the shoulders or broaden the shoulders of one chosen person in
 * a video, by editing time segments held in the shared SegmentPool and mirrored as views on the
 * activity's timeline player. A horizontal menu picks which of three intensity slots the seek bars
 * write into. Each add, confirmed clear, body switch or seek-bar release pushes a snapshot of all
 * neck segments onto a panel-local StepStacker, and undo or redo replays a snapshot through
 * applyNeckStep, which reconciles the pool by id. EditStatus.selectedBody is shared state that
 * decides whose segments are edited and enabled on the timeline, while body detection at the play
 * time decides whether the multi-body button and body rectangles appear. Done hands the stacker's
 * top step to the activity; back reapplies the activity's stored step instead.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.engine.video.editor.VideoEditor;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.NecksEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.feature.PanelType;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditNeckPanel extends BaseEditPanel {
    
    @BindView(R.id.sb_neck)
    AdjustSeekBar sbNeck;
    @BindView(R.id.sb_shoulder)
    AdjustSeekBar sbShoulder;
    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;
    @BindView(R.id.rv_neck)
    SmartRecyclerView rvNeck;

    @Deprecated
    ImageView clearBtn;
    @Deprecated
    ImageView addBtn;

    /**
     * Holds only steps recorded while the panel is shown: onShow pushes the activity's current
     * step as the bottom entry, and both onBack and onDone clear it.
     */
    private StepStacker<SegmentStep<NecksEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Segment the seek bars write into. It is set by selectSegmentAt and addNewSegment, and reset
     * to null on a body switch, on hide, and when its id is removed from the pool.
     */
    private EditSegment<NecksEditInfo> currentSegment;
    
    // body
    private String[] bodyPartNames = {
            "neck", "shoulder", "broad"
    };
    // pro
    private boolean proEnabled;
    
    // 瘦身相关参数
    private MenuBean selectedMenu;  // 瘦脖子、瘦肩、加宽肩
    
    // adapter
    private MenuAdapter4 neckAdapter;
    
    // control
    private int clickCount;  // 单人与多人编辑模式切换时，识别点击的次数
    /**
     * Generation counter for scheduleHideRects, used the same way clickCount is used for the
     * multi-body click.
     */
    private int delayCount;

    public EditNeckPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getEditType() {
        // Tags every SegmentStep this panel builds, and is compared with a step's editType in
        // onUndo and onRedo to decide whether that step belongs to this panel.
        return 14;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_neck_panel;
    }

    @Override
    public boolean isProEnabled() {
        return proEnabled;
    }

    /**
     * 在进入界面时往stacker第一格push一个初始step
     * stacker里的step只保存当层操作时候的信息
     */
    private void pushInitialStep() {
        // The activity's stored step becomes the bottom of the stacker, so undoing all the way
        // restores the state at panel entry. applyNeckStep treats a null step as having no
        // segments at all.
        SegmentStep<NecksEditInfo> initialStep = (SegmentStep<NecksEditInfo>) activity.getStepOfType(getEditType());
        stepStacker.push(initialStep);
    }

    private void pushNeckStep() {
        // Each pool segment goes through instanceCopy(true) into a list owned by the new step. The
        // step also records EditStatus.selectedBody, so replaying it can switch back to that
        // person.
        List<EditSegment<NecksEditInfo>> segmentList = SegmentPool.getInstance().getNeckSegmentList();
        List<EditSegment<NecksEditInfo>> segmentCopyList = new ArrayList<>(segmentList.size());
        for (EditSegment<NecksEditInfo> editSegment : segmentList) {
            segmentCopyList.add(editSegment.instanceCopy(true));
        }
        SegmentStep<NecksEditInfo> step = new SegmentStep<>(getEditType(), segmentCopyList, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedo();
    }
    
    private void applyNeckStep(SegmentStep<NecksEditInfo> neckStep) {
        // The person is switched before the reconciliation, so addSegmentCopy compares targetIndex
        // with the step's person when it decides whether a new timeline view starts selected.
        switchBodyIfNeeded(neckStep);

        // Ids are captured before any change. For example, with pool ids {1, 2} and step segments
        // {2, 3}: segment 2 is overwritten in place, 3 is added as a copy, and 1 is removed
        // because the step lacks it.
        List<Integer> segmentIdList = SegmentPool.getInstance().findNeckSegmentsId();
        if (neckStep != null && neckStep.segments != null) {
            for (EditSegment<NecksEditInfo> neckSegment : neckStep.segments) {
                boolean alreadyHasSegment = false;
                for (int editId : segmentIdList) {
                    if (neckSegment.id == editId) {
                        // 替换
                        applySegmentToPool(neckSegment);
                        alreadyHasSegment = true;
                        break;
                    }
                }
                if (!alreadyHasSegment) {
                    // 添加
                    addSegmentCopy(neckSegment);
                }
            }
            // 删除
            for (int editId : segmentIdList) {
                if (!neckStep.isExistId(editId)) {
                    removeSegment(editId);
                }
            }
        } else {
            // 全部删除
            for (int editId : segmentIdList) {
                removeSegment(editId);
            }
        }

        updateAdjustedFlag(isPanelShown());
        applyChange();
    }

    private void switchBodyIfNeeded(SegmentStep<NecksEditInfo> neckStep) {
        // A null step falls back to person 0.
        int person = neckStep != null ? neckStep.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }
        // While hidden, only the shared selection changes; playback, timeline views and rectangles
        // are left alone.
        if (!isPanelShown()) {
            EditStatus.selectedBody = person;
            return;
        }
        activity.stopVideo();
        activity.pauseForEdit();
        // The old person's segments are disabled and the new person's enabled before selectedBody
        // changes, so each call looks up its ids for the intended person.
        setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
        setBodySegmentsEnabled(person, true, -1);
        EditStatus.selectedBody = person;
        multiBodyIv.setSelected(true);
        updateBodyDetect(videoEditor.getPlayTime());
        String tip = String.format(getStr(R.string.switch_body), person + 1);
        activity.showSwitchTip(true, tip);
        // The previous selection belongs to the other person, so it is dropped rather than left
        // for the seek bars to edit.
        currentSegment = null;
        scheduleHideRects();
    }
    
    private void updateBodyTip(float[] bodyRects) {
        boolean showTip = false;
        // The first element is read as the number of detected bodies. The tip shows only when it
        // is zero, the video is paused and a menu item is selected.
        if (bodyRects != null && bodyRects[0] == 0 && !activity.isVideoPlaying()) {
            if (selectedMenu != null) {
                showTip = true;
            }
        }
        activity.showBodyTip(showTip, getStr(R.string.no_body_tip_no_manual));
    }

    // 是否使用了pro功能
    private boolean hasUsedPro() {
        // Walks every menu and marks usedPro when the menu is pro and any pool segment has a
        // nonzero intensity in that menu's slot. For example, a segment with intensity [0, 0.4, 0]
        // marks only the 2021 menu (slot 1) and the method returns true. Non-pro menus are always
        // reset to false.
        if (neckAdapter == null || neckAdapter.getItems() == null) {
            return false;
        }
        List<EditSegment<NecksEditInfo>> segmentList = SegmentPool.getInstance().getNeckSegmentList();
        boolean hasUsed = false;
        for (MenuBean menu : neckAdapter.getItems()) {
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }
            menu.usedPro = false;
            for (EditSegment<NecksEditInfo> segment : segmentList) {
                float intensity = segment.editInfo.intensity[bodyIndexOf(menu)];
                menu.usedPro = intensity != 0;
                if (menu.usedPro) {
                    break;
                }
            }
            hasUsed = hasUsed || menu.usedPro;
        }

        return hasUsed;
    }
    
    private void refreshProState() {
        updateProState(false);
    }

    private void updateProState(boolean init) {
        // The pro state is set only when pro adjustments are in use and the user is not a pro
        // subscriber.
        proEnabled = hasUsedPro() && !VipManager.getInstance().isPro();
        activity.setFuncProState(12, proEnabled, init);

        // The menu is redrawn so that the usedPro flags just computed show, and only while the
        // panel is visible.
        if (neckAdapter != null && isPanelShown()) {
            neckAdapter.notifyDataSetChanged();
        }
    }

    private void updateBodyDetect(long time) {
        if (isBodyMode) {
            return;
        }
        float[] bodyRects = BodyDetector.detect(time);
        // More than one detected body shows the multi-body button. Rectangles are drawn only while
        // that button is selected, and otherwise are cleared in the else branch.
        boolean needSwitch = bodyRects != null && bodyRects[0] > 1;
        updateBodyTip(bodyRects);

        if (needSwitch) {
            showBodyLayer();
            multiBodyIv.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
            // The button's top margin follows the shoulder seek bar's current y, so it sits level
            // with the bars.
            lp.topMargin = (int) sbShoulder.getY();
            multiBodyIv.setLayoutParams(lp);
            
            if (multiBodyIv.isSelected()) {
                activity.getRectView().setSelectRect(EditStatus.selectedBody);
                activity.getRectView().setRects(FaceRectUtils.toRects(bodyRects));
            }
            // showMultiBodyTip acts only the first time, guarded by
            // EditStatus.showedMultiBodySelect, and then stops playback and enters body mode.
            showMultiBodyTip(bodyRects);
        } else {
            hideView(multiBodyIv);
            activity.getRectView().setRects(null);
        }
    }
    
    private void refreshSeekBars() {
        if (selectedMenu == null) {
            sbNeck.setVisibility(View.INVISIBLE);
            sbShoulder.setVisibility(View.INVISIBLE);
            return;
        }
        // Menu 2021 uses the shoulder bar and every other menu uses the neck bar, so exactly one
        // bar is visible when a menu is selected.
        sbNeck.setVisibility(selectedMenu.id == 2021 ? View.INVISIBLE : View.VISIBLE);
        sbShoulder.setVisibility(selectedMenu.id == 2021 ? View.VISIBLE : View.INVISIBLE);
        
        // Without a current segment both bars read zero, even though the menu is selected.
        if (currentSegment == null) {
            sbNeck.setProgress(0);
            sbShoulder.setProgress(0);
            return;
        }
        
        if (selectedMenu.id == 2021) {
            // The stored fraction is scaled back into progress. For example, 0.5 in slot 1 with an
            // absolute max of 100 gives 50.
            sbShoulder.setProgress((int) (currentSegment.editInfo.intensity[currentBodyIndex()] * sbShoulder.getAbsoluteMax()));
        } else {
            sbNeck.setProgress((int) (currentSegment.editInfo.intensity[currentBodyIndex()] * sbNeck.getMax()));
        }
    }

    private void applySegmentToPool(EditSegment<NecksEditInfo> neckSegment) {
        // The id came from the pool's own id list, so the segment is found. It is updated in place
        // rather than swapped, so other references to the pool object, such as currentSegment,
        // stay valid.
        EditSegment<NecksEditInfo> targetSegment = SegmentPool.getInstance().findNeckSegment(neckSegment.id);
        targetSegment.editInfo.changeIntensity(neckSegment.editInfo);
        targetSegment.startTime = neckSegment.startTime;
        targetSegment.endTime = neckSegment.endTime;
        activity.getTimelinePlayer().updateSegmentView(neckSegment.id, neckSegment.startTime, neckSegment.endTime);
    }
    
    private void addSegmentCopy(EditSegment<NecksEditInfo> neckSegment) {
        // The pool receives instanceCopy(true) of the step's segment, not the step's own object.
        // Its timeline view starts selected only if it belongs to the current person and the panel
        // is shown.
        SegmentPool.getInstance().addNeckSegment(neckSegment.instanceCopy(true));
        boolean selected = neckSegment.editInfo.targetIndex == EditStatus.selectedBody && isPanelShown();
        activity.getTimelinePlayer().addSegmentView(neckSegment.id, neckSegment.startTime, neckSegment.endTime, videoEditor.getDuration(), selected, false);
    }

    private void updateClearButton() {
        clearBtn.setEnabled(currentSegment != null);
    }

    private void updateButtons() {
        // Counts neck segments of every person, not just the selected one.
        boolean hasAnyNeckSegment = SegmentPool.getInstance().findNeckSegmentsId().size() > 0;
        clearBtn.setVisibility(hasAnyNeckSegment ? View.VISIBLE : View.INVISIBLE);
        addBtn.setVisibility(hasAnyNeckSegment ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshAll() {
        refreshSeekBars();
        updateClearButton();
        updateButtons();
    }

    private void updateUndoRedo() {
        // Undo and redo are offered according to the panel-local stacker only.
        activity.setUndoRedoState(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private boolean isTimeValid(long currentTime) {
        return true;
    }

    private void showMultiBodyTip(float[] bodyRects) {
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.pauseForEdit();
        activity.getRectView().setSelectRect(EditStatus.selectedBody);
        activity.getRectView().setRects(FaceRectUtils.toRects(bodyRects));
        multiBodyIv.setSelected(true);
        showTip(DetectManager.DetectType.BODY, getStr(R.string.choose_body_tip));
        switchToBodiesMode();
    }
    
    private void switchToBodiesMode() {
        switchPanel(PanelType.BODIES);
    }

    private boolean selectSegmentAt(long time) {
        // Only segments of the selected person are considered. The method returns true only when a
        // different non-null segment becomes selected. A time in a gap leaves currentSegment as it
        // was.
        EditSegment<NecksEditInfo> segment = SegmentPool.getInstance().findContainTimeNeckSegment(time, EditStatus.selectedBody);
        if (segment != null && segment != currentSegment) {  // 选中的segment变化了
            if (currentSegment != null) {
                activity.getTimelinePlayer().setSegmentSelected(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getTimelinePlayer().setSegmentSelected(segment.id, true);
            return true;
        }
        return false;
    }

    private boolean selectSegmentAndStop(long currentTime) {
        boolean selectSegment = selectSegmentAt(currentTime);
        if (selectSegment) {
            activity.stopVideo();
        }
        return selectSegment;
    }

    private void switchBodyOnSeek(long time) {
        // Skipped while locked or hidden.
        if (isLocked() || !isPanelShown()) {
            return;
        }
        float[] bodyRects = BodyDetector.detect(time);
        // Falls back to person 0 when the selected index exceeds the detected count. For example,
        // with selectedBody 2 and two bodies detected, 2 + 1 > 2 triggers the switch. It also
        // needs a selected menu.
        boolean needSwitch = bodyRects != null && bodyRects[0] > 0 && selectedMenu != null && EditStatus.selectedBody + 1 > bodyRects[0];
        if (needSwitch) {
            setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
            EditStatus.selectedBody = 0;
            setBodySegmentsEnabled(EditStatus.selectedBody, true, -1);
            multiBodyIv.setSelected(true);
            updateBodyDetect(videoEditor.getPlayTime());
            String tip = String.format(getStr(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.showSwitchTip(true, tip);
            currentSegment = null;
            scheduleHideRects();
        }
    }

    /**
     * While shown, the timeline is always enabled and the result is false. While hidden, it is
     * enabled only if some segment reports adjusted(), and the result is true. The break keeps the
     * first true value, since each iteration overwrites enable.
     */
    private boolean updateAdjustedFlag(boolean panelShown) {
        if (panelShown) {
            videoEditor.getTimeline().setEnabled(true);
            return false;
        }
        boolean enable = false;
        for (EditSegment<NecksEditInfo> segment : SegmentPool.getInstance().getNeckSegmentList()) {
            if (segment.editInfo == null) {
                continue;
            }
            enable = segment.editInfo.adjusted();
            if (enable) {
                break;
            }
        }
        videoEditor.getTimeline().setEnabled(enable);
        return true;
    }
    
    private void scheduleMultiBodyClick() {
        // Each click or call bumps clickCount. The posted task clicks the button 500 ms later only
        // if no further click happened in between, so only the latest request toggles it. It is
        // skipped if the panel is hidden or busy by then.
        int currentClick = ++clickCount;
        ThreadUtils.postDelayed(() -> {
            if (!isPanelShown() || isBusy()) {
                return;
            }
            if (currentClick == clickCount) {
                multiBodyIv.callOnClick();
            }
        }, 500);
    }
    
    private void scheduleHideRects() {
        // Only the most recent call, 500 ms later, deselects the button and clears the rectangles.
        // Earlier ones see a newer delayCount and do nothing.
        int currentDelay = ++delayCount;
        ThreadUtils.postDelayed(() -> {
            if (isLocked()) {
                return;
            }
            if (currentDelay == delayCount) {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
            }
        }, 500);
    }

    private void removeSegment(int id) {
        // The pool, currentSegment and the timeline view are all updated, but the controls are
        // refreshed only while visible.
        SegmentPool.getInstance().deleteNeckSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimelinePlayer().removeSegmentView(id);
        if (isPanelShown()) {
            refreshAll();
        }
    }

    private boolean isPlaybackAllowed() {
        return true;
    }

    private void reportDoneEvents() {
        EventReporter.report("swanneck_done", "2.3.0");
        List<EditSegment<NecksEditInfo>> segments = SegmentPool.getInstance().getNeckSegmentList();
        Set<String> effectedBodies = collectEditedBodies();
        // Segments are tallied per person index. A targetIndex at or beyond BODY_COUNT is skipped
        // so the array index stays in bounds.
        int[] bodyCount = new int[EditConstants.BODY_COUNT];
        for (EditSegment<NecksEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= EditConstants.BODY_COUNT) {
                continue;
            }
            bodyCount[segment.editInfo.targetIndex]++;
        }
        if (!effectedBodies.isEmpty()) {
            EventReporter.report("model_swanneck_done", "2.7.0");
        }
        for (String effectedBody : effectedBodies) {
            EventReporter.report("swanneck_" + effectedBody + "_done", "2.7.0");
        }
        // 这一次使用了瘦身功能
        boolean usedNeck = false;
        // Each person with segments reports one bucket. For example, 7 segments fall into the
        // count > 6 branch and report swanneck_effect_9, and 31 report swanneck_effect_30max.
        for (int count : bodyCount) {
            if (count == 0) {
                continue;
            }
            usedNeck = true;
            if (count > 30) {
                EventReporter.report("swanneck_effect_30max", "1.4.0");
            } else if (count > 20) {
                EventReporter.report("swanneck_effect_30", "1.4.0");
            } else if (count > 12) {
                EventReporter.report("swanneck_effect_20", "1.4.0");
            } else if (count > 9) {
                EventReporter.report("swanneck_effect_12", "1.4.0");
            } else if (count > 6) {
                EventReporter.report("swanneck_effect_9", "1.4.0");
            } else if (count > 3) {
                EventReporter.report("swanneck_effect_6", "1.4.0");
            } else if (count > 0) {
                EventReporter.report("swanneck_effect_3", "1.4.0");
            }
        }
        if (usedNeck) {
            EventReporter.report("swanneck_donewithedit", "2.3.0");
        }
    }

    private Set<String> collectEditedBodies() {
        Set<String> bodies = new HashSet<>();
        for (EditSegment<NecksEditInfo> segment : SegmentPool.getInstance().getNeckSegmentList()) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            // Segments aimed at a person index above 2 are ignored. Intensity slot i is named
            // through bodyPartNames, so slot 1 with a positive value adds "shoulder". Only
            // positive values count.
            if (segment.editInfo.targetIndex > 2) {
                continue;
            }
            for (int i = 0; i < segment.editInfo.intensity.length; i++) {
                if (segment.editInfo.intensity[i] > 0) {
                    bodies.add(bodyPartNames[i]);
                }
            }
        }
        return bodies;
    }

    private int currentBodyIndex() {
        return bodyIndexOf(selectedMenu);
    }

    /**
     * Maps menu ids to intensity slots: 2020 to 0, 2021 to 1 and 2022 to 2. A null or unknown menu
     * also maps to slot 0.
     */
    private int bodyIndexOf(MenuBean menu) {
        if (menu == null) {
            return 0;
        }
        switch (menu.id) {
            case 2022:
                return 2;
            case 2021:
                return 1;
            case 2020:
            default:
                return 0;
        }
    }

    private void setBodySegmentsEnabled(int person, boolean enabled, int selectedId) {
        // selectedId -1 is passed by every caller in this panel.
        List<Integer> segmentIds = SegmentPool.getInstance().findNeckSegmentsId(person);
        activity.getTimelinePlayer().setSegmentsEnabled(segmentIds, enabled, selectedId);
    }

    void onAdd() {
        // Nothing happens until the editor exists and is ready. After that, swanneck_add is
        // reported whether or not the add succeeds.
        if (videoEditor == null || !videoEditor.isReady()) {
            return;
        }
        activity.setAddEnabled(true);
        if (addNewSegment()) {
            onSegmentAdded();
            refreshAll();
            pushNeckStep();
        } else {
            EventReporter.report("swanneck_add_fail", "1.4.0");
        }
        EventReporter.report("swanneck_add", "1.4.0");
    }

    private boolean addNewSegment() {
        // A person's first segment starts at 0; later ones start at the playhead. The end is the
        // start of the person's next segment, or the video duration. For example, a playhead at
        // 3000 and a next segment at 8000 give 3000–8000.
        long currentTime = isEmptySegments(SegmentPool.getInstance().findNeckSegmentsId(EditStatus.selectedBody)) ? 0 : activity.getTimelinePlayer().getCurrentPos();
        long duration = videoEditor.getDuration();
        EditSegment<NecksEditInfo> nextSegment = SegmentPool.getInstance().findNextNeckSegment(currentTime, EditStatus.selectedBody);
        if (nextSegment != null) {
            duration = nextSegment.startTime;
        }
        if (!canAddSegment(currentTime, duration)) {
            return false;
        }

        EditSegment<NecksEditInfo> containTimeSegment = SegmentPool.getInstance().findContainTimeNeckSegment(currentTime, EditStatus.selectedBody);
        EditSegment<NecksEditInfo> newSegment;
        // Inside an existing segment, the new one is built from
        // containTimeSegment.instanceCopy(false) with new bounds rather than from empty edit info.
        if (containTimeSegment != null) {
            newSegment = containTimeSegment.instanceCopy(false);
            newSegment.startTime = currentTime;
            newSegment.endTime = duration;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = currentTime;
            newSegment.endTime = duration;
            NecksEditInfo editInfo = new NecksEditInfo();
            // targetIndex ties the segment to the selected person; the pool lookups by person
            // depend on it.
            editInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addNeckSegment(newSegment);
        activity.getTimelinePlayer().insertSegmentView(newSegment.id, newSegment.startTime, newSegment.endTime, videoEditor.getDuration(), true);
        currentSegment = newSegment;
        return true;
    }

    void onClear() {
        // Nothing is removed here; the removal and its undo step happen in onClearConfirmed.
        if (currentSegment == null) {
            return;
        }

        // 暂停播放
        activity.stopVideo();

        // showDialog
        clearPendingSegment();

        EventReporter.report("swanneck_clear", "1.4.0");
        EventReporter.report("swanneck_clear_pop", "1.4.0");
    }

    private void setIntensity(float intensity) {
        if (selectedMenu == null || currentSegment == null || videoEditor == null) {
            return;
        }

        // Only the selected menu's slot is written, so the three adjustments within one segment
        // stay independent.
        currentSegment.editInfo.intensity[currentBodyIndex()] = intensity;

        applyChange();
    }

    private void initRecyclerView() {
        neckAdapter = new MenuAdapter4();
        // Cancelling is allowed, and onShow reselects position 0 whenever selectedMenu is null.
        neckAdapter.setSingleSelect(true);
        neckAdapter.setAllowCancel(true);
        neckAdapter.setItemListener(menuListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvNeck.setLayoutManager(layoutManager);
        rvNeck.setAdapter(neckAdapter);
    }

    private void initMenuData() {
        List<MenuBean> menuBeans = new ArrayList<>(3);
        menuBeans.add(new MenuBean(2020, getStr(R.string.menu_shoulder_neck), R.drawable.selector_neck_slim_menu, true, "neck"));
        menuBeans.add(new MenuBean(2021, getStr(R.string.menu_shoulder_shoulder), R.drawable.selector_shoulder_menu, true, "shoulder"));
        menuBeans.add(new MenuBean(2022, getStr(R.string.menu_shoulder_broad), R.drawable.selector_broad_menu, true, "broad"));
        
        neckAdapter.setData(menuBeans);
        neckAdapter.selectItem(menuBeans.get(0));
    }

    @Override
    protected void onInitViews() {
        sbNeck.setSeekBarListener(seekBarListener);
        sbShoulder.setSeekBarListener(seekBarListener);
        
        initRecyclerView();
        
        initMenuData();
    }

    @Override
    public void onExitMultiBody() {
        // Goes through the click handler so the rectangles are cleared and the off event is
        // reported, just as for a user tap.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public boolean canPassTouch() {
        // Touches pass through unless the multi-body button is both shown and selected.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }
    
    private void bindMultiBodyButton() {
        multiBodyIv.setOnClickListener(v -> {
            // The bump cancels any click that scheduleMultiBodyClick has pending.
            clickCount++;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.pauseForEdit();
                updateBodyDetect(videoEditor.getPlayTime());
                switchToBodiesMode();
                EventReporter.report("swanneck_multiple_on", "2.3.0");
            } else {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                EventReporter.report("swanneck_multiple_off", "2.3.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelectListener() {
        activity.getRectView().setRectSelectListener(this::onRectSelected);
    }

    private void onRectSelected(int index) {
        // A click is scheduled on every rectangle tap, even one on the already selected person.
        scheduleMultiBodyClick();

        // A negative index or the same person changes nothing further. Otherwise the timeline
        // enables swap, the selection resets and is re-sought at the playhead, and the switch
        // becomes an undo step.
        if (index >= 0 && EditStatus.selectedBody != index) {
            activity.stopVideo();
            setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
            setBodySegmentsEnabled(index, true, -1);
            EditStatus.selectedBody = index;
            currentSegment = null;
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            selectSegmentAt(currentTime());
            refreshAll();
            pushNeckStep();
        }
    }

    private void setRectPanelVisible(boolean show) {
        activity.getRectView().setVisibility(show ? View.VISIBLE : View.GONE);
        // setFace(false) is set on every visibility change, and the rectangles are emptied when
        // hiding.
        activity.getRectView().setFace(false);
        if (!show) {
            activity.getRectView().setRects(null);
        }
    }

    private void revertPendingStep() {
        // 把正在进行的编辑保存下，等待done的时候push stack，使得undo正确的回滚到initial step
        // 退出界面时，把stacker顶部的step存下来
        EditStep pendingStep = stepStacker.peekCurrent();
        // The step is read before clearing, then applied through the activity only if it is a
        // different object from the stored one, meaning something was recorded during this visit.
        stepStacker.clear();
        if (pendingStep != null && pendingStep != activity.getStepOfType(getEditType())) {
            activity.applyStep(pendingStep);
        }
    }

    @Override
    public void onBack() {
        super.onBack();

        // Back discards the panel's edits by reconciling the pool to the step stored before entry.
        SegmentStep<NecksEditInfo> originStep = (SegmentStep<NecksEditInfo>) activity.getStepOfType(getEditType());
        applyNeckStep(originStep);

        stepStacker.clear();
        refreshProState();
        EventReporter.report("swanneck_back", "2.3.0");
    }

    @Override
    public void onDone() {
        super.onDone();

        revertPendingStep();
        refreshProState();
        reportDoneEvents();
    }

    @Override
    public void onSave() {
        // Save events and saveAsStep fire only when changes exist and at least one slot holds a
        // positive intensity.
        if (!hasChanges()) {
            return;
        }
        Set<String> effectedBodies = collectEditedBodies();
        for (String bodyPart : effectedBodies) {
            EventReporter.report("savewith_swanneck_" + bodyPart, "2.7.0");
        }
        if (!effectedBodies.isEmpty()) {
            EventReporter.report("savewith_swanneck", "2.3.0");
            EventReporter.report("savewith_swanneck_auto", "2.3.0");
            saveAsStep(12);
        }
    }

    @Override
    public void onDataChanged() {
        if (hasChanges()) {
            refreshProState();
        }
    }

    @Override
    public void onApplyStep(EditStep step) {
        applyNeckStep((SegmentStep<NecksEditInfo>) step);
        refreshProState();
    }

    @Override
    public void onUndo(EditStep currentStep, EditStep targetStep) {
        if (!isPanelShown()) {
            // While hidden, a step is applied only when the current step is of this type and the
            // target is of this type or null. A null target removes all neck segments.
            if ((currentStep != null && currentStep.editType == getEditType()) && (targetStep == null || targetStep.editType == getEditType())) {
                applyNeckStep((SegmentStep<NecksEditInfo>) targetStep);
                refreshProState();
            }
            return;
        }
        // While shown, undo walks the panel-local stacker and ignores the steps passed in.
        SegmentStep<NecksEditInfo> undoStep = stepStacker.prev();
        applyNeckStep(undoStep);
        long currentTime = currentTime();
        isTimeValid(currentTime);
        selectSegmentAndStop(currentTime);
        updateUndoRedo();
        refreshProState();
        refreshAll();
    }

    @Override
    public void onRedo(EditStep nextStep) {
        // Steps of another edit type are ignored here; a null step passes through.
        if (nextStep != null && nextStep.editType != getEditType()) {
            return;
        }
        if (!isPanelShown()) {
            applyNeckStep((SegmentStep<NecksEditInfo>) nextStep);
            refreshProState();
            return;
        }
        SegmentStep<NecksEditInfo> redoStep = stepStacker.next();
        applyNeckStep(redoStep);
        long currentTime = currentTime();
        isTimeValid(currentTime);
        selectSegmentAndStop(currentTime);
        updateUndoRedo();
        refreshProState();
        refreshAll();
    }

    @Override
    protected void onHide() {
        super.onHide();

        setRectPanelVisible(false);

        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        clearBtn.setVisibility(View.INVISIBLE);
        addBtn.setVisibility(View.INVISIBLE);
        addBtn.setOnClickListener(null);
        clearBtn.setOnClickListener(null);
        // The selected person's segments are disabled on the timeline while the panel is away.
        setBodySegmentsEnabled(EditStatus.selectedBody, false, -1);
        currentSegment = null;
        // Once hidden, the timeline stays enabled only if some segment is adjusted.
        updateAdjustedFlag(false);
    }

    @Override
    protected void onShow() {
        super.onShow();

        // The listeners are bound before updateBodyDetect, since detection may show the button and
        // the tip that switches into body mode.
        initPanel(PanelType.SHOULDER);
        bindMultiBodyButton();

        bindRectSelectListener();
        setRectPanelVisible(true);

        updateBodyDetect(videoEditor.getPlayTime());
        addBtn.setOnClickListener(addClickListener);
        clearBtn.setOnClickListener(clearClickListener);

        setBodySegmentsEnabled(EditStatus.selectedBody, true, -1);

        selectSegmentAt(currentTime());
        if (selectedMenu == null) {
            neckAdapter.callSelectPosition(0);
        }
        refreshAll();

        // The initial step is pushed after the selection refresh, so the stacker's first entry is
        // the activity's step and undo starts disabled.
        pushInitialStep();
        updateUndoRedo();
        updateProState(true);
        // The timeline is kept enabled for as long as the panel is visible.
        updateAdjustedFlag(true);

        if (selectedMenu == null) {
            neckAdapter.callSelectPosition(0);
        }
        refreshSeekBars();

        EventReporter.report("swanneck_enter", "2.3.0");
    }

    private final View.OnClickListener addClickListener = v -> onAdd();

    private final View.OnClickListener clearClickListener = v -> onClear();

    @Override
    protected void onClearConfirmed(boolean yes) {
        if (yes) {
            // The selection may have been cleared since the dialog opened, in which case nothing
            // is removed.
            if (currentSegment == null) {
                return;
            }
            removeSegment(currentSegment.id);
            pushNeckStep();
            applyChange();
            refreshProState();
            EventReporter.report("swanneck_clear_yes", "1.4.0");
        } else {
            EventReporter.report("swanneck_clear_no", "1.4.0");
        }
    }

    private AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekbar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            // Only user drags write intensity. For example, progress 30 on a bar with absolute max
            // 100 stores 0.3.
            setIntensity(progress * 1.0f / seekbar.getAbsoluteMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // If there is no selection, a drag first tries to select the segment at the playhead.
            // Failing that, it clicks add, so the drag edits a newly created segment.
            activity.setScrubbing(true);
            if (currentSegment != null) {
                activity.stopVideo();
            } else if (videoEditor != null) {
                boolean selected = selectSegmentAt(currentTime());
                if (selected) {
                    refreshAll();
                    activity.stopVideo();
                } else {
                    addBtn.callOnClick();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            // The final value is written again before the snapshot, so each drag yields one undo
            // step rather than one per progress change.
            setIntensity(seekBar.getProgress() * 1.0f / seekBar.getAbsoluteMax());
            pushNeckStep();
            activity.setScrubbing(false);
            refreshProState();
        }
    };

    private MenuAdapter5.MenuSelectListener<MenuBean> menuListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onMenuSelect(int position, MenuBean currMenu, boolean selectedChange) {
            // Any selected item overwrites selectedMenu and re-targets the bars.
            selectedMenu = currMenu;
            EventReporter.report("swanneck_" + currMenu.innerName, "2.7.0");
            
            refreshSeekBars();
            
            return true;
        }
    };

    @Override
    public PanelType getPanelType() {
        return isBodyMode ? PanelType.BODIES : PanelType.SHOULDER;
    }

    @Override
    public long currentTime() {
        return activity.getTimelinePlayer().getCurrentPos();
    }

    @Override
    public void onEditTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The timeline is touch-locked from finger down until finger up on the edit surface.
            videoEditor.getTimeline().setTouchLock(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getTimeline().setTouchLock(false);
        }
    }

    @Override
    public void onSeekTo(long time) {
        if (isLocked()) {
            return;
        }
        boolean validSegment = isTimeValid(time);
        // selectSegmentAt runs on every call, even though the result of isTimeValid alone decides
        // whether the controls refresh.
        boolean needRefresh = selectSegmentAt(time) || validSegment;
        if (needRefresh) {
            refreshAll();
        }
    }

    @Override
    public void onPlay() {
        if (isLocked()) {
            return;
        }
        ThreadUtils.execute(() -> isPlaybackAllowed());

        EventReporter.report("swanneck_play", "2.3.0");
    }

    @Override
    public void onPlayProgress(long currTime, long startTime, long endTime, long stopTime) {
        // Throttled or locked progress ticks are dropped before anything is posted to the UI
        // thread.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (isLocked()) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Checked again inside the task because the lock may change before the posted task
            // runs.
            if (isLocked()) {
                return;
            }
            updateBodyDetect(currTime);
            switchBodyOnSeek(currTime);
            boolean needRefresh = isTimeValid(currTime);
            if (needRefresh) {
                refreshAll();
            }
        });
    }

    @Override
    public void onPlayPositionChanged(long startTime, long currTime, long endTime, long stopTime, long playTime, boolean firstTime) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (isLocked()) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Detection and body switching run first, so the segment lookup uses the person that
            // may have just been switched.
            updateBodyDetect(currTime);
            switchBodyOnSeek(currTime);
            EditSegment<NecksEditInfo> segment = SegmentPool.getInstance().findContainTimeNeckSegment(currTime, EditStatus.selectedBody);
            // 不在区间内，刷新进度条
            if (segment == null) {
                refreshSeekBars();
            }
        });
    }
    
    @Override
    public void onPlaybackStopped(long currTime) {
        // Skipped while busy. When shown, detection and selection use the timeline position on the
        // UI thread.
        if (!isBusy()) {
            if (isPanelShown()) {
                activity.runOnUiThread(() -> {
                    updateBodyDetect(currTime);
                    boolean needRefresh = selectSegmentAt(currentTime());
                    if (needRefresh) {
                        refreshAll();
                    }
                });
                EventReporter.report("swanneck_stop", "2.3.0");
            }
        }
    }

    @Override
    public void onProgressUpdated(long rawDuration, int progress) {
        if (!isPanelShown()) {
            return;
        }
        // No detection runs while the editor is absent or seeking.
        if (videoEditor == null || videoEditor.isSeeking()) {
            return;
        }
        updateBodyDetect(videoEditor.getPlayTime());
    }
}
