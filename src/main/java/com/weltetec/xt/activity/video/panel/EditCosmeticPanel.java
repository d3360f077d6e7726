/*
 * Drives a video-editing panel that attaches makeup choices to time segments of the selected face.
 * Segments live in the shared SegmentPool and are mirrored onto the activity's timeline. Each
 * segment holds a CosmeticEditInfo whose makeup map is keyed by the menu group id. onShow wires
 * the listeners, loads groups on a background thread, selects the segment under the cursor and
 * pushes the activity's saved step as the baseline of a local StepStacker. Every user edit
 * snapshots all cosmetic segments into a SegmentStep, and undo, redo, cancel and restore all pass
 * through applyStep, which reconciles the pool and timeline with a snapshot. Playback and seek
 * callbacks keep currentSegment and the multi-face overlay matched to the play time, and onDone
 * hands the latest snapshot back to the activity.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import app.ui.adapter.MakeupAdapter;
import com.weltetec.xt.adapter.MenuAdapter4;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.detect.Detection;
import com.weltetec.xt.detect.beauty.AiBeautyManager;
import com.weltetec.xt.detect.beauty.info.FaceInfo;
import com.weltetec.xt.detect.data.BodyDetector;
import com.weltetec.xt.feature.FeatureConfig;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.ConfigManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.CosmeticEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.type.PanelType;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.ListUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.CenterLayoutManager;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditCosmeticPanel extends BaseEditPanel {

    /**
     * Effect types that isMakeupDisabled considers. Effects of any other type are skipped there,
     * so a makeup whose effects are all of unlisted types is never reported as disabled.
     */
    private static final Set<Integer> SUPPORTED_EFFECT_TYPES = new HashSet<>(Arrays.asList(
            1, 2, 3, 4, 5, 6, 8, 9)
    );

    @BindView
    ImageView multiFaceIv;
    @BindView
    SmartRecyclerView cosmeticRv;
    @BindView
    SmartRecyclerView makeupRv;

    @Deprecated
    ImageView clearIv;
    @Deprecated
    ImageView addIv;

    /**
     * Panel-local undo history. Its first entry is the activity's own step object, pushed in
     * onShow, and later entries are deep copies of the whole cosmetic segment list. It is cleared
     * on done and on cancel.
     */
    private final StepStacker<SegmentStep<CosmeticEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Built in code by setupIntensityBar and added to the activity root rather than bound from the
     * layout; updateFaceState also reads its y position to place multiFaceIv.
     */
    AdjustSeekBar intensityBar;

    private MenuAdapter4 groupAdapter;
    private MakeupAdapter makeupAdapter;
    private List<CosmeticGroup> cosmeticGroups;
    /**
     * Group whose makeups makeupAdapter lists; it is null when the selected menu id matched no
     * loaded group.
     */
    private CosmeticGroup currentGroup;
    /**
     * Its id is the key used to read a segment's makeup map, so intensity and selection always
     * refer to this group's entry.
     */
    private MenuBean currentMenu;
    /**
     * Segment of the selected face under the cursor, or null. When it is null the clear button is
     * disabled, the intensity bar is hidden and makeup selection shows id 0.
     */
    private EditSegment<CosmeticEditInfo> currentSegment;
    /**
     * Set only after the first group has been selected following a load. An empty config result
     * therefore leaves it false, and the next show tries again.
     */
    private boolean groupsLoaded;
    private boolean proRequired;
    /**
     * Limits showFaceGuide to once for the life of this panel instance.
     */
    private boolean faceHintShown;
    /**
     * Delayed-request counters: each schedule increments one and captures the value, and the
     * delayed runnable acts only if the counter still matches, so only the newest request takes
     * effect.
     */
    private int multiFaceToken;
    private int rectHideToken;

    public EditCosmeticPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Toggles the multi-face button. Every click increments multiFaceToken, which cancels any
     * click still pending from scheduleMultiFaceClick.
     */
    private void setupMultiFaceButton() {
        multiFaceIv.setOnClickListener(v -> {
            multiFaceToken++;
            boolean selected = !multiFaceIv.isSelected();
            if (selected) {
                multiFaceIv.setSelected(true);

                // Playback is stopped and the frame synced first, so the face info read next
                // matches the frame on screen.
                activity.stopVideo();
                activity.syncFrame();
                updateFaceState(editor.getPlayTime());

                showFacesPanel();
                EventReporter.report("cosmetic_multiple_on", "4.8.0");
            } else {
                multiFaceIv.setSelected(false);

                // Passing null removes the drawn face boxes when the mode is switched off.
                activity.getMultiFaceView().setRects(null);

                EventReporter.report("cosmetic_multiple_off", "4.8.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupFaceSelectListener() {
        // 脸部点击选择
        activity.getMultiFaceView().setRectSelectListener(selectFace -> {
            // Every tap, including one on the already selected face or a negative index outside
            // any face, schedules a button click half a second later that toggles the overlay. A
            // newer tap within that time replaces the pending click.
            scheduleMultiFaceClick();
            if (selectFace < 0 || EditStatus.selectedFace == selectFace) {
                return;
            }

            activity.stopVideo();
            // 切换脸部段
            updateFaceSegments(EditStatus.selectedFace, false, -1);
            updateFaceSegments(selectFace, true, -1);

            EditStatus.selectedFace = selectFace;
            // The previous segment belonged to the old face. Clearing it lets selectSegmentAt pick
            // the new face's segment under the cursor.
            currentSegment = null;

            activity.getMultiFaceView().setSelectRect(selectFace);

            selectSegmentAt(currentTime());
            refreshAll();

            // push 一步
            pushCurrentStep();
        });
    }

    /**
     * The editor must exist and be ready. The cosmetic_add event is reported whether or not a
     * segment was added, and a failure also reports cosmetic_add_fail.
     */
    private void onAddClick() {
        if (editor == null || !editor.isReady()) {
            return;
        }
        activity.setEdited(true);
        boolean added = addNewSegment();
        if (added) {
            removeSegmentAndRefresh();

            refreshAll();
            pushCurrentStep();
        } else {
            EventReporter.report("cosmetic_add_fail", "4.8.0");
        }
        EventReporter.report("cosmetic_add", "4.8.0");
    }

    /**
     * Only opens the confirmation dialog; the segment is actually removed in onClearDialogResult.
     */
    private void onClearClick() {
        if (currentSegment == null) {
            return;
        }
        activity.stopVideo();

        showClearDialog();
        updateFaceState(editor.getPlayTime());

        EventReporter.report("cosmetic_clear", "4.8.0");
        EventReporter.report("cosmetic_clear_pop ", "4.8.0");
    }

    /**
     * Looks up the group for the menu id, gives it to the makeup adapter, re-derives the
     * highlighted makeup and intensity from currentSegment, then scrolls to the highlighted item.
     * It returns true for every menu.
     */
    private boolean onMenuSelected(int position, MenuBean menu, boolean byUser) {
        currentMenu = menu;
        cosmeticRv.smartShow(position);

        // A missing id fails the argument check and yields null. In that case the adapter gets a
        // null group and no click event is reported.
        currentGroup = findGroupById(menu.id);
        makeupAdapter.setGroup(currentGroup);

        refreshAll();

        makeupRv.smoothScrollToMiddle(makeupAdapter.getSelectedPosition());

        if (currentGroup != null) {
            EventReporter.report("cosmetic_" + currentGroup.name + "_clicktimes", "4.8.0");
        }
        return true;
    }

    /**
     * If no segment covers the cursor, onAddClick tries to create one. If there is still none
     * (editor not ready, or the range is rejected), the choice is dropped.
     */
    private void onMakeupSelected(int position, MakeupBean makeup) {
        if (makeup == null) {
            ArgumentChecker.check(false);
            return;
        }
        selectSegmentAt(currentTime());
        if (currentSegment == null) {
            onAddClick();
        }
        if (currentSegment == null) {
            return;
        }
        applyMakeupToSegment(makeup);

        refreshAll();
        makeupRv.smoothScrollToPosition(position);

        EventReporter.report("cosmetic_" + makeup.groupName + "_" + makeup.name, " 4.8.0");
    }

    /**
     * peekCurrent must run before clear. The latest snapshot is pushed to the activity only if it
     * is not the baseline object the activity already holds, so showing and leaving without edits
     * adds no history entry.
     */
    private void restorePreviousStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();

        if (step != null && step != activity.getEditStep(getPanelType())) {
            activity.pushStep(step);
        }
    }

    /**
     * instanceCopy(true) is applied to every segment so later edits to the live pool objects do
     * not change this snapshot. The snapshot also records the selected face, which applyStep uses
     * to switch back on undo.
     */
    private void pushCurrentStep() {
        List<EditSegment<CosmeticEditInfo>> csl = SegmentPool.getInstance().getCosmeticSegmentList();
        List<EditSegment<CosmeticEditInfo>> tmp = ListUtils.map(csl, segment -> segment.instanceCopy(true));
        SegmentStep<CosmeticEditInfo> step = new SegmentStep<>(getPanelType(), tmp, EditStatus.selectedFace);

        stepStacker.push(step);
        updateUndoRedo();
        refreshState();
    }

    /**
     * The pool receives a copy, so the step's own segment stays unmodified and can be applied
     * again by a later undo or redo. It is drawn as selected only when it belongs to the selected
     * face and the panel is showing.
     */
    private void restoreSegment(EditSegment<CosmeticEditInfo> segment) {
        EditSegment<CosmeticEditInfo> copy = segment.instanceCopy(true);
        SegmentPool.getInstance().addCosmeticSegment(copy);
        boolean selected = segment.editInfo.targetIndex == EditStatus.selectedFace && isShowing();
        activity.getTimeline().addSegment(segment.id, segment.startTime, segment.endTime, editor.getDuration(), selected, false);
    }

    /**
     * The face is switched first, so timeline visibility and selection below use the step's face.
     * allIds is read before anything is restored, so restored ids never appear in it.
     */
    private void applyStep(SegmentStep<CosmeticEditInfo> step) {
        // 脸部不相同
        switchFaceFromStep(step);

        List<Integer> allIds = SegmentPool.getInstance().findCosmeticSegmentsId();
        // A null step or null segment list removes every cosmetic segment, for example when
        // undoing back to a state with no cosmetic step.
        if (step == null || step.segments == null) {
            for (int id : allIds) {
                removeSegment(id);
            }
            refreshPreview();

            return;
        }

        // 更新、增加 stepSegment
        for (EditSegment<CosmeticEditInfo> s : step.segments) {
            // Existing segments are updated in place, keeping the same pool object, so references
            // to it stay valid.
            if (allIds.contains(s.id)) {
                updateSegment(s);
            } else {
                // 找不到 增加
                restoreSegment(s);
            }
        }

        // 删除allIds中 不存在的一项
        for (int id : allIds) {
            // Example: pool ids {1,2,3} and step ids {2,4}. Id 2 is updated, 4 is restored, and 1
            // and 3 are removed.
            if (!step.isExistId(id)) {
                removeSegment(id);
            }
        }

        refreshPreview();
    }

    /**
     * Looks up all segment ids of one face and shows or hides them together on the timeline.
     */
    private void updateFaceSegments(int face, boolean selected, int mode) {
        List<Integer> ids = SegmentPool.getInstance().findCosmeticSegmentsId(face);
        activity.getTimeline().setSegmentsVisible(ids, selected, mode);
    }

    /**
     * setFace(true) is applied on both show and hide. Hiding also drops the drawn rects.
     */
    private void setFaceOverlayVisible(boolean visible) {
        activity.getMultiFaceView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getMultiFaceView().setFace(true);
        if (!visible) {
            activity.getMultiFaceView().setRects(null);
        }
    }

    /**
     * The baseline is the activity's step object itself, not a copy, so restorePreviousStep can
     * recognise it by identity.
     */
    private void pushInitialStep() {
        SegmentStep<CosmeticEditInfo> step = (SegmentStep<CosmeticEditInfo>) activity.getEditStep(getPanelType());
        stepStacker.push(step);
    }

    /**
     * The start is the timeline cursor when hasSegmentsForFace accepts the face's ids, otherwise
     * 0. The end is the video duration, or the start of the face's next segment. Example: duration
     * 10000, cursor 3000, next segment starting at 7000 gives 3000–7000. When isRangeFree rejects
     * the range, nothing is added and false is returned.
     */
    private boolean addNewSegment() {
        List<Integer> ids = SegmentPool.getInstance().findCosmeticSegmentsId(EditStatus.selectedFace);
        long startTime = hasSegmentsForFace(ids) ? activity.getTimeline().getCursorTime() : 0;

        long endTime = editor.getDuration();
        EditSegment<CosmeticEditInfo> es = SegmentPool.getInstance().findNextCosmeticSegment(startTime, EditStatus.selectedFace);
        if (es != null) {
            endTime = es.startTime;
        }
        if (!isRangeFree(startTime, endTime)) {
            return false;
        }

        EditSegment<CosmeticEditInfo> fes = SegmentPool.getInstance().findContainTimeCosmeticSegment(startTime, EditStatus.selectedFace);
        EditSegment<CosmeticEditInfo> copy;
        // If a segment already covers the start, its makeup is carried into the new segment
        // through instanceCopy(false) and only the range is replaced. Otherwise a fresh
        // CosmeticEditInfo is created and tied to the selected face.
        if (fes != null) {
            copy = fes.instanceCopy(false);

            copy.startTime = startTime;
            copy.endTime = endTime;
        } else {
            copy = new EditSegment<>();
            copy.startTime = startTime;
            copy.endTime = endTime;
            CosmeticEditInfo editInfo = new CosmeticEditInfo();

            editInfo.targetIndex = EditStatus.selectedFace;
            copy.editInfo = editInfo;
        }
        SegmentPool.getInstance().addCosmeticSegment(copy);
        // The new segment is created on the timeline already selected and becomes currentSegment.
        activity.getTimeline().createSegment(copy.id, copy.startTime, copy.endTime, editor.getDuration(), true);
        currentSegment = copy;

        // 选中
        return true;
    }

    /**
     * A null step counts as face 0. While the panel is hidden, only the global face index changes.
     * While showing, it swaps the visible timeline segments, refreshes the overlay, shows a tip
     * and schedules the face rects to hide after half a second.
     */
    private void switchFaceFromStep(SegmentStep<CosmeticEditInfo> step) {
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedFace = person;
            return;
        }

        activity.stopVideo();
        activity.syncFrame();

        // 人脸loop
        updateFaceSegments(EditStatus.selectedFace, false, -1);
        updateFaceSegments(person, true, -1);

        EditStatus.selectedFace = person;
        multiFaceIv.setSelected(true);
        updateFaceState(editor.getPlayTime());

        // The face index is zero-based, so person 0 is shown as face 1.
        String text = String.format(getString(R.string.switch_face), person + 1);
        activity.showTip(true, text);

        // 选中变化
        currentSegment = null;
        scheduleHideRects();
    }

    /**
     * Mutates the live segment's info, then snapshots it so the change is captured in undo
     * history, then re-renders.
     */
    private void applyMakeupToSegment(MakeupBean makeupBean) {
        if (currentSegment == null || currentSegment.editInfo == null) {
            ArgumentChecker.check(false);
            return;
        }
        CosmeticEditInfo editInfo = currentSegment.editInfo;
        editInfo.applyMakeupEffect(makeupBean);
        pushCurrentStep();

        refreshPreview();
    }

    /**
     * Id 0 means no highlight. It is used when the panel is released, no menu or segment is
     * current, the segment has no entry for this group, or the makeup counts as disabled.
     */
    private void updateMakeupSelection() {
        if (isReleased() || currentMenu == null || currentSegment == null) {
            makeupAdapter.setSelectedId(0);
            return;
        }
        CosmeticEditInfo.MakeupInfo makeupInfo = currentMakeupInfo();
        if (makeupInfo == null) {
            makeupAdapter.setSelectedId(0);
            return;
        }

        if (isMakeupDisabled(currentMenu.id, makeupInfo.makeupBean)) {
            makeupAdapter.setSelectedId(0);
        } else {
            int id = makeupInfo.makeupBean.id;

            makeupAdapter.setSelectedId(id);
        }
    }

    private void refreshState() {
        updateAvailability(false);
    }

    /**
     * Only deselects currentSegment when the time falls outside its range; the pool is untouched.
     * It returns true so callers know to refresh the views.
     */
    private boolean removeSegmentIfOutside(long time) {
        if (currentSegment != null) {
            if (!currentSegment.timeWithin(time)) {
                activity.getTimeline().selectSegment(currentSegment.id, false);
                currentSegment = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Pro is required when any segment of any face uses a pro makeup that has an effect and the
     * user is not pro. Adapters are redrawn only while the panel is showing.
     */
    private void updateAvailability(boolean init) {
        proRequired = hasProMakeup() && !VipManager.getInstance().isPro();

        activity.updateProState(48, proRequired, init);

        if (groupAdapter != null && isShowing()) {
            groupAdapter.notifyDataSetChanged();
        }
        if (makeupAdapter != null && isShowing()) {
            makeupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs at most once while EditStatus.showedMultiFaceSelect stays set. It stops playback, draws
     * all face rects with the current face highlighted, and opens the faces sub-panel.
     */
    private void showMultiFaceHint(FaceInfo faceInfo) {
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();

        activity.stopVideo();
        activity.syncFrame();

        activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
        activity.getMultiFaceView().setRects(FaceRectUtils.toRects(faceInfo));

        multiFaceIv.setSelected(true);

        showDetectTip(Detection.Target.FACE, getString(R.string.choose_face_tip));
        showFacesPanel();
    }

    /**
     * Skipped while the faces sub-panel is open. Null face info counts as neither no face nor
     * multiple faces, so the no-face tip is hidden and the multi-face button is hidden.
     */
    private void updateFaceState(long time) {
        if (subPanelShowing) {
            return;
        }
        FaceInfo faceInfo = BodyDetector.getFaceInfo(time);
        boolean multiFaceDetected = faceInfo != null && faceInfo.faceCount > 1;
        boolean noFaceDetected = faceInfo != null && faceInfo.faceCount <= 0;
        activity.showTopTip(noFaceDetected && !activity.isTipBlocked() && !hideNoFaceTip, ScreenUtils.dpToPx(55), getString(R.string.no_face_tip));
        showFaceRectIfNeeded();

        if (!multiFaceDetected) {
            hideView(multiFaceIv);
            activity.getMultiFaceView().setRects(null);
            return;
        }
        prepareMultiFace();
        multiFaceIv.setVisibility(View.VISIBLE);
        // The button is moved vertically to the intensity bar's current y so the two line up.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) multiFaceIv.getLayoutParams();
        params.topMargin = (int) intensityBar.getY();
        multiFaceIv.setLayoutParams(params);

        // Rects are drawn only while the multi-face mode is on.
        if (multiFaceIv.isSelected()) {
            activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
            activity.getMultiFaceView().setRects(FaceRectUtils.toRects(faceInfo));
        }

        // The first time multiple faces are seen, this hint selects the button and opens the faces
        // panel.
        showMultiFaceHint(faceInfo);
    }

    private void showFacesPanel() {
        showSubPanel(PanelType.FACES);
    }

    /**
     * Shown only for a real, enabled makeup in the current group. The progress is the intensity
     * scaled to the bar's maximum, so an intensity of 0.6 with a max of 100 gives 60.
     */
    private void updateIntensityBar() {
        if (isReleased() || currentSegment == null || currentMenu == null) {
            intensityBar.setVisibility(View.GONE);
            return;
        }
        CosmeticEditInfo.MakeupInfo makeupInfo = currentMakeupInfo();
        if (makeupInfo == null || makeupInfo.makeupBean.isNoneBean()) {
            intensityBar.setVisibility(View.GONE);
            return;
        }
        if (isMakeupDisabled(currentMenu.id, makeupInfo.makeupBean)) {
            intensityBar.setVisibility(View.GONE);
        } else {
            intensityBar.setProgress((int) (makeupInfo.intensity * intensityBar.getMax()));
            intensityBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when a different segment becomes current. If no segment covers the time,
     * currentSegment is left as is, which is why callers pair this with removeSegmentIfOutside.
     */
    private boolean selectSegmentAt(long time) {
        EditSegment<CosmeticEditInfo> es = SegmentPool.getInstance().findContainTimeCosmeticSegment(time, EditStatus.selectedFace);
        if (es != null && es != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeline().selectSegment(currentSegment.id, false);
            }
            currentSegment = es;
            activity.getTimeline().selectSegment(currentSegment.id, true);

            return true;
        }
        return false;
    }

    /**
     * Copies the snapshot's info and range into the pool's object instead of replacing it.
     * applyStep calls this only for ids already in the pool.
     */
    private void updateSegment(EditSegment<CosmeticEditInfo> step) {
        EditSegment<CosmeticEditInfo> se = SegmentPool.getInstance().findCosmeticSegment(step.id);

        CosmeticEditInfo editInfo = se.editInfo;
        editInfo.copyFrom(step.editInfo);

        se.startTime = step.startTime;
        se.endTime = step.endTime;
        activity.getTimeline().updateSegment(step.id, step.startTime, step.endTime);
    }

    /**
     * Playback stops only when the selection actually changed.
     */
    private void selectAndStop(long time) {
        boolean selected = selectSegmentAt(time);
        if (selected) {
            activity.stopVideo();
        }
    }

    /**
     * Counts the segments of every face, not just the selected one.
     */
    private void updateClearAddButtons() {
        List<Integer> ids = SegmentPool.getInstance().findCosmeticSegmentsId();
        boolean hasSegment = ids.size() > 0;
        clearIv.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
        addIv.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Falls back to face 0 when the frame has fewer faces than the selected index needs. For
     * example, face index 2 with two detected faces switches to 0. A frame with no faces never
     * switches.
     */
    private void checkFaceSwitch(long time) {
        if (isReleased() || !isShowing()) {
            return;
        }
        int faceCount = BodyDetector.getFaceCount(time);
        boolean shouldSwitch = faceCount > 0 && EditStatus.selectedFace >= faceCount;
        if (shouldSwitch) {
            // 切换第0张脸，loop
            updateFaceSegments(EditStatus.selectedFace, false, -1);
            EditStatus.selectedFace = 0;
            updateFaceSegments(0, true, -1);

            multiFaceIv.setSelected(true);
            updateFaceState(editor.getPlayTime());

            String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
            activity.showTip(true, text);

            // 选中变化
            currentSegment = null;
            scheduleHideRects();
        }
    }

    /**
     * Redraws all segment-dependent controls, and each helper checks currentSegment and
     * currentMenu itself.
     */
    private void refreshAll() {
        clearIv.setEnabled(currentSegment != null);
        updateMakeupSelection();
        updateIntensityBar();
        updateClearAddButtons();
    }

    /**
     * Acts only while activity.leaving is set and only once. The guide is anchored to the first
     * face rect at the current play time.
     */
    private void showFaceRectIfNeeded() {
        if (activity.leaving && !faceHintShown && editor != null) {
            FaceInfo faceInfo = BodyDetector.getFaceInfo(editor.getPlayTime());
            RectF[] rects = FaceRectUtils.toRects(faceInfo);
            if (rects.length > 0) {
                faceHintShown = true;
                showFaceGuide(rects[0]);
            }
        }
    }

    private void updateUndoRedo() {
        activity.setUndoRedoState(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    // Clicks the multi-face button after a delay unless a newer request superseded this one.
    private void scheduleMultiFaceClick() {
        int token = ++multiFaceToken;
        ThreadUtils.runUiDelayed(() -> {
            if (!isShowing() || isFinishing() || token != multiFaceToken) {
                return;
            }
            // callOnClick runs the toggle listener, which increments the token again.
            multiFaceIv.callOnClick();
        }, 500);
    }

    /**
     * Scans every face's segments and stops at the first pro makeup that has an effect.
     */
    private boolean hasProMakeup() {
        for (EditSegment<CosmeticEditInfo> segment : SegmentPool.getInstance().getCosmeticSegmentList()) {
            CosmeticEditInfo editInfo = segment.editInfo;
            if (editInfo == null) {
                continue;
            }
            Collection<CosmeticEditInfo.MakeupInfo> values = editInfo.getMakeupInfoMap().values();
            for (CosmeticEditInfo.MakeupInfo makeupInfo : values) {
                if (makeupInfo.makeupBean.proBean() && makeupInfo.hasEffect()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Hides the face rects after a delay unless a newer request superseded this one.
    private void scheduleHideRects() {
        int token = ++rectHideToken;
        ThreadUtils.runUiDelayed(() -> {
            if (!isShowing() || isFinishing() || token != rectHideToken) {
                return;
            }
            multiFaceIv.setSelected(false);
            activity.getMultiFaceView().setRects(null);
        }, 500);
    }

    /**
     * The timeline entry is deleted even when the panel is hidden, but views are refreshed only
     * while it is showing.
     */
    private void removeSegment(int id) {
        SegmentPool.getInstance().deleteCosmeticSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimeline().deleteSegment(id);

        if (isShowing()) {
            refreshAll();
        }
    }

    /**
     * The keys are gathered into sets, so a makeup used in several segments is reported once.
     */
    private void reportDone() {
        EventReporter.report("cosmetic_done", "4.8.0");
        Set<String> groups = new ArraySet<>();
        Set<String> makeups = new ArraySet<>();
        collectMakeupStats(groups, makeups);
        for (String key : groups) {
            EventReporter.report(key + "_donewithedit", "4.8.0");
        }
        for (String key : makeups) {
            EventReporter.report(key + "_done", "4.8.0");
        }
        if (!groups.isEmpty()) {
            EventReporter.report("cosmetic_donewithedit", "4.8.0");
        }
    }

    /**
     * Linear search over the loaded groups.
     */
    private CosmeticGroup findGroupById(int id) {
        for (CosmeticGroup group : cosmeticGroups) {
            if (group.id == id) {
                return group;
            }
        }
        ArgumentChecker.check(false);
        return null;
    }

    private CosmeticEditInfo.MakeupInfo currentMakeupInfo() {
        if (currentSegment != null && currentMenu != null) {
            // The map is keyed by menu id, so each segment stores at most one makeup per group.
            return currentSegment.editInfo.getMakeupInfoMap().get(currentMenu.id);
        }
        return null;
    }

    /**
     * Maps known group ids to their icon selectors; any other id gets the generic menu icon.
     */
    private int menuIconRes(int groupId) {
        switch (groupId) {
            case 3601:
                return R.drawable.selector_cosmetic_lipstick;
            case 3602:
                return R.drawable.selector_cosmetic_eyeshadow;
            case 3603:
                return R.drawable.selector_cosmetic_eyeliner;
            case 3604:
                return R.drawable.selector_cosmetic_eyelash;
            case 3606:
                return R.drawable.xt_selector_cosmetic_bronzer;
            case 3607:
                return R.drawable.xt_selector_cosmetic_blush;
            case 3608:
                return R.drawable.xt_selector_cosmetic_eyebrow;
            case 3605:
                return R.drawable.selector_cosmetic_highlight;
            case 3609:
                return R.drawable.xt_selector_cosmetic_lens;
            default:
                return R.drawable.selector_menu_cosmetic;
        }
    }

    /**
     * A none makeup adds only a "cosmetic_<group>_none" key to groups. A real makeup with group g
     * and name n adds "cosmetic_g" to groups and "cosmetic_g_n" to makeups. Null segments, infos
     * and beans are skipped.
     */
    private void collectMakeupStats(Set<String> groups, Set<String> makeups) {
        for (EditSegment<CosmeticEditInfo> segment : SegmentPool.getInstance().getCosmeticSegmentList()) {
            if (segment == null) {
                continue;
            }
            CosmeticEditInfo editInfo = segment.editInfo;
            if (editInfo == null) {
                continue;
            }
            Collection<CosmeticEditInfo.MakeupInfo> values = editInfo.getMakeupInfoMap().values();
            for (CosmeticEditInfo.MakeupInfo makeupInfo : values) {
                if (makeupInfo == null || makeupInfo.makeupBean == null) {
                    continue;
                }
                MakeupBean bean = makeupInfo.makeupBean;
                if (bean.isNoneBean()) {
                    groups.add("cosmetic_" + bean.groupName + "_none");
                    continue;
                }
                groups.add("cosmetic_" + bean.groupName);
                makeups.add("cosmetic_" + bean.groupName + "_" + bean.name);
            }
        }
    }

    /**
     * Fetches groups on a background thread and applies them on the UI thread. Each hop re-checks
     * isReleased, since the panel can be released in between.
     */
    private void loadGroups() {
        if (groupsLoaded) {
            return;
        }
        ThreadUtils.runBackground(() -> {
            List<CosmeticGroup> groups = ConfigManager.getCosmeticGroups();
            if (groups.isEmpty()) {
                return;
            }
            ThreadUtils.runUi(() -> {
                if (isReleased()) {
                    return;
                }
                List<MenuBean> menus = new ArrayList<>();
                for (CosmeticGroup group : groups) {
                    menus.add(new MenuBean(group.id, "", menuIconRes(group.id), true, group.name));
                }
                groupAdapter.setData(menus);
                cosmeticGroups = groups;

                // Selecting the first group is queued on the recycler after its data is set. That
                // selection runs onMenuSelected, which needs cosmeticGroups to be assigned first.
                cosmeticRv.post(() -> {
                    if (isReleased()) {
                        return;
                    }
                    groupAdapter.callSelectPosition(0);
                    groupsLoaded = true;
                });
            });
        });
    }

    private void setupAdapters() {
        makeupAdapter = new MakeupAdapter();
        // Only user taps change a segment; selections made in code are ignored here.
        makeupAdapter.setOnItemSelectListener((position, makeup, isFromUser) -> {
            if (isFromUser) {
                onMakeupSelected(position, makeup);
            }
            return false;
        });
        makeupAdapter.setCallback(new CosmeticMakeupCallback(this));
        makeupRv.setLayoutManager(new CenterLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Change animations are turned off so re-highlighting items through notifyDataSetChanged
        // does not cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) makeupRv.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        makeupRv.setAdapter(makeupAdapter);
        makeupRv.setSpeed(0.5f);

        groupAdapter = new MenuAdapter4();
        // Menu items are sized so 5.5 fit across the screen; a 1080 px width gives 196 px items.
        groupAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 5.5f));
        groupAdapter.setItemMargin(0);
        groupAdapter.setShowProTag(false);
        groupAdapter.setSelectable(true);
        groupAdapter.setShowNew(false);
        groupAdapter.setOnItemSelectListener(this::onMenuSelected);
        cosmeticRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        cosmeticRv.setAdapter(groupAdapter);
    }

    private void setupIntensityBar() {
        // 30 dp tall with 10 dp side margins, added to the activity root and hidden until
        // updateIntensityBar shows it.
        intensityBar = new AdjustSeekBar(activity, null, false, true);
        intensityBar.setVisibility(View.GONE);
        intensityBar.setSeekBarListener(seekBarListener);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ScreenUtils.dpToPx(30));
        params.s = activity.redoIv.getId();
        params.u = activity.contrastIv.getId();
        params.i = activity.contrastIv.getId();
        params.l = activity.contrastIv.getId();
        params.setMarginStart(ScreenUtils.dpToPx(10));
        params.setMarginEnd(ScreenUtils.dpToPx(10));
        activity.rootView.addView(intensityBar, params);
    }

    /**
     * Work is posted to the UI thread. The face state uses the stop time, while segment selection
     * uses currentTime().
     */
    @Override
    public void onPlayStop(long time) {
        if (isReleased()) {
            return;
        }
        ThreadUtils.runUi(() -> {
            updateFaceState(time);
            if (selectSegmentAt(currentTime())) {
                refreshAll();
            }

            EventReporter.report("cosmetic_stop", "4.8.0");
        });
    }

    public void showNetError() {
        if (isReleased()) {
            return;
        }

        ToastUtils.show(getString(R.string.net_error));
    }

    /**
     * Ignored while hidden, with no editor, or during playback. The face state reads the editor's
     * play time rather than the time argument.
     */
    @Override
    public void onTimeChanged(long time, int type) {
        if (!isShowing() || editor == null || editor.isPlaying()) {
            return;
        }
        updateFaceState(editor.getPlayTime());
        super.onTimeChanged(time, type);
    }

    /**
     * Removes the click listeners set in onShow, hides the selected face's segments on the
     * timeline and drops the current segment.
     */
    @Override
    protected void onHide() {
        super.onHide();
        setFaceOverlayVisible(false);
        multiFaceIv.setSelected(false);
        multiFaceIv.setVisibility(View.INVISIBLE);
        clearIv.setVisibility(View.INVISIBLE);
        addIv.setVisibility(View.INVISIBLE);
        addIv.setOnClickListener(null);
        clearIv.setOnClickListener(null);
        intensityBar.setVisibility(View.GONE);
        updateFaceSegments(EditStatus.selectedFace, false, -1);
        currentSegment = null;
    }

    @Override
    protected void onInit() {
        super.onInit();
        setupAdapters();
        setupIntensityBar();
    }

    /**
     * The face state is refreshed whether or not the user confirmed. On confirm, the current
     * segment is removed, a snapshot is pushed and the preview is redrawn.
     */
    @Override
    protected void onClearDialogResult(boolean confirmed) {
        updateFaceState(editor.getPlayTime());
        if (!confirmed) {
            EventReporter.report("cosmetic_clear_no", "4.8.0");

            return;
        }
        if (currentSegment == null) {
            return;
        }
        removeSegment(currentSegment.id);
        pushCurrentStep();
        refreshPreview();

        EventReporter.report("cosmetic_clear_yes", "4.8.0");
    }

    /**
     * Reapplies the activity's saved step, discarding every local edit, and then empties the local
     * history.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        SegmentStep<CosmeticEditInfo> step = (SegmentStep<CosmeticEditInfo>) activity.getEditStep(getPanelType());
        applyStep(step);
        stepStacker.clear();
        refreshState();

        EventReporter.report("cosmetic_back", "4.8.0");
    }

    @Override
    public void onDone() {
        // The latest local snapshot is handed to the activity before the pro state and statistics
        // are refreshed.
        super.onDone();
        restorePreviousStep();
        refreshState();
        reportDone();
    }

    @Override
    public void onProStateChanged() {
        if (isInitialized()) {
            refreshState();
        }
    }

    /**
     * Steps of other panels are ignored, but a null step passes the check. When hidden, the
     * activity's step is applied directly; when showing, the local history advances one entry.
     */
    @Override
    public void onRedo(EditStep step) {
        if (step != null && step.editType != getPanelType()) {
            return;
        }
        if (!isShowing()) {
            SegmentStep<CosmeticEditInfo> segmentStep = (SegmentStep<CosmeticEditInfo>) step;
            applyStep(segmentStep);
            refreshState();
            return;
        }
        SegmentStep<CosmeticEditInfo> next = stepStacker.next();
        applyStep(next);
        long time = currentTime();
        removeSegmentIfOutside(time);
        selectAndStop(time);
        updateUndoRedo();
        refreshState();
        refreshAll();
    }

    /**
     * Re-enables the cosmetic filter, resets the face filter and restarts face detection, then
     * applies the restored snapshot.
     */
    @Override
    public void onRestoreStep(EditStep editStep) {
        if (editor != null) {
            editor.getCosmeticFilter().setEnabled(true);
            editor.getFaceFilter().reset();
        }

        SegmentStep<CosmeticEditInfo> s = (SegmentStep<CosmeticEditInfo>) editStep;
        applyStep(s);
        refreshState();

        AiBeautyManager.getInstance().stopDetect();
        AiBeautyManager.getInstance().clearResults();

        if (FeatureConfig.isEnabled()) {
            AiBeautyManager.getInstance().startDetect();
        }
    }

    /**
     * Group keys ending in "none" are skipped, and savewith_cosmetic is reported only when at
     * least one real makeup exists.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        Set<String> groups = new ArraySet<>();
        Set<String> makeups = new ArraySet<>();
        collectMakeupStats(groups, makeups);
        for (String key : groups) {
            if (!key.endsWith("none")) {
                EventReporter.report("savewith_" + key, "4.8.0");
            }
        }
        for (String key : makeups) {
            EventReporter.report(key + "_save", "4.8.0");
        }
        if (!makeups.isEmpty()) {
            EventReporter.report("savewith_cosmetic", "4.8.0");
        }
    }

    /**
     * This value tags this panel's steps, both when fetching from the activity and when filtering
     * undo and redo steps.
     */
    @Override
    protected int getPanelType() {
        return 44;
    }

    /**
     * pushInitialStep must run before any edit so the activity's step is the first history entry.
     * Click listeners are reattached on every show because onHide removes them.
     */
    @Override
    protected void onShow() {
        super.onShow();

        editor.getCosmeticFilter().setEnabled(true);
        editor.getFaceFilter().reset();

        AiBeautyManager.getInstance().stopDetect();
        AiBeautyManager.getInstance().clearResults();

        if (FeatureConfig.isEnabled()) {
            AiBeautyManager.getInstance().startDetect();
        }

        loadGroups();
        showFaceRectIfNeeded();
        enterPanel(PanelType.COSMETIC);
        setupMultiFaceButton();
        setupFaceSelectListener();
        setFaceOverlayVisible(true);
        updateFaceState(editor.getPlayTime());

        // 人脸loop
        updateFaceSegments(EditStatus.selectedFace, true, -1);
        selectSegmentAt(currentTime());

        refreshAll();
        pushInitialStep();
        updateUndoRedo();
        updateAvailability(true);

        addIv.setOnClickListener(v -> onAddClick());
        clearIv.setOnClickListener(v -> onClearClick());

        EventReporter.report("cosmetic_enter", "4.8.0");
    }

    /**
     * Any pending render is cancelled, then a new render is requested on the GL thread.
     */
    void refreshPreview() {
        editor.cancelRender();
        editor.runOnGLThread(() -> editor.requestRender());
    }

    /**
     * Views are refreshed only if the selection was dropped or changed.
     */
    @Override
    public void onSeek(long time) {
        if (isReleased()) {
            return;
        }
        boolean removed = removeSegmentIfOutside(time);
        boolean selected = selectSegmentAt(time);
        if (selected || removed) {
            refreshAll();
        }
    }

    /**
     * When hidden, a step is applied only if the undone step belongs to this panel and the new
     * current step is this panel's or null. A null step removes every segment.
     */
    @Override
    public void onUndo(EditStep lastStep, EditStep currentStep) {
        if (!isShowing()) {
            boolean canSwitch = (lastStep != null && lastStep.editType == getPanelType());
            canSwitch &= (currentStep == null || currentStep.editType == getPanelType());
            if (canSwitch) {
                SegmentStep<CosmeticEditInfo> segmentStep = (SegmentStep<CosmeticEditInfo>) currentStep;
                applyStep(segmentStep);
                refreshState();
            }
            return;
        }

        SegmentStep<CosmeticEditInfo> prev = stepStacker.prev();
        applyStep(prev);
        long time = currentTime();
        removeSegmentIfOutside(time);
        selectAndStop(time);
        updateUndoRedo();
        refreshState();
        refreshAll();
    }

    // For group 3600: true when the makeup has supported effects and every one of them is disabled.
    public boolean isMakeupDisabled(int groupId, MakeupBean bean) {
        // Example: effects of type 1 (disabled) and type 7. Type 7 is skipped and type 1 is
        // supported and disabled, so the result is true. An empty effect list, or any other group
        // id, gives false.
        if (groupId == 3600 && bean.effectBeans != null) {
            boolean hasSupportedEffect = false;
            boolean allDisabled = true;
            for (MakeupEffectBean makeupEffectBean : bean.effectBeans) {
                if (!SUPPORTED_EFFECT_TYPES.contains(makeupEffectBean.type)) {
                    continue;
                }
                hasSupportedEffect = true;
                if (!makeupEffectBean.disable) {
                    allDisabled = false;
                    break;
                }
            }
            if (hasSupportedEffect && allDisabled) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PanelType getDisplayType() {
        return subPanelShowing ? PanelType.FACES : PanelType.COSMETIC;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_cosmetic_panel;
    }

    @Override
    public boolean isProRequired() {
        return proRequired;
    }

    /**
     * Holding the contrast control shows the frame without makeup: the filter is off on
     * ACTION_DOWN and back on at ACTION_UP. The preview is redrawn for every event.
     */
    @Override
    public void onContrastTouch(MotionEvent event) {
        super.onContrastTouch(event);
        if (editor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getCosmeticFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getCosmeticFilter().setEnabled(true);
        }
        refreshPreview();
    }

    /**
     * The lastStep argument is used as the time. Segment selection and face tracking follow
     * playback on the UI thread, skipped while ClickThrottle reports a throttle.
     */
    @Override
    public void onPlayProgress(long lastStep, long playingStep, long p, long d) {
        if (ClickThrottle.isThrottled() || isReleased()) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isReleased()) {
                return;
            }
            boolean removed = removeSegmentIfOutside(lastStep);
            boolean selected = selectSegmentAt(lastStep);
            if (selected || removed) {
                refreshAll();
            }
            updateFaceState(lastStep);
            checkFaceSwitch(lastStep);
        });
    }

    /**
     * Only face tracking and the fallback to face 0 follow these updates; segment selection is
     * left to onPlayProgress.
     */
    @Override
    public void onPlayUpdate(long playingStep, long lastStep, long currentStep, long totalStepCount, long duration, boolean finished) {
        if (ClickThrottle.isThrottled() || isReleased()) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isReleased()) {
                return;
            }
            updateFaceState(lastStep);
            checkFaceSwitch(lastStep);
        });
    }

    @Override
    public void onPlayStart() {
        if (isReleased()) {
            return;
        }
        EventReporter.report("cosmetic_play", "4.8.0");
    }

    /**
     * Dragging updates the intensity live without history. Releasing applies the final value and
     * pushes a single snapshot, so a whole drag is one undo entry.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeeking(false);
            applyIntensity(seekBar.getProgress());
            pushCurrentStep();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                applyIntensity(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Playback stops only when there is a segment whose intensity can change.
            activity.setSeeking(true);
            if (currentSegment != null) {
                activity.stopVideo();
            }
        }

        private void applyIntensity(int progress) {
            if (isReleased() || currentSegment == null || currentMenu == null) {
                return;
            }
            CosmeticEditInfo.MakeupInfo makeupInfo = currentMakeupInfo();
            if (makeupInfo == null) {
                ArgumentChecker.check(false);
                return;
            }
            // 1.0f forces float division; for example, progress 45 of 100 gives 0.45, where
            // integer division would give 0.
            makeupInfo.intensity = 1.0f * progress / intensityBar.getMax();
            refreshPreview();
        }
    };
}
