/*
 * Runs the eye-retouch panel of the video editor. It keeps four per-segment intensities: brighten,
 * details, whiten and color. A drag on the seek bar writes a 0..1 value into the selected menu's
 * field on currentSegment, a segment held in the shared SegmentPool, and then asks for a
 * re-render. Each finished change takes a deep snapshot of every eye segment and the static
 * EditStatus.selectedFace, and pushes it onto the panel's own stepStacker. Undo and redo replay
 * these snapshots through applyEyesStep, which brings the pool and the segment view into line with
 * the step. onPanelShow seeds the stack from the activity's last step of type 21, onDone passes
 * the newest step back to the activity, and onCancel reapplies the activity's step.
 */
package com.weltetec.xt.activity.video.panel;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.data.BodyDetector;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BaseEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.EyesEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.type.PanelType;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 眼睛美容
 */
public class EditEyesPanel extends BaseEditPanel {

    /**
     * Its selected state means face rectangles are on screen for picking a face. detectFaces draws
     * rectangles only while it is selected, and allowTouch and onBlankTouch read it.
     */
    @BindView(R.id.multi_face_iv)
    ImageView multiFaceIv;
    @BindView(R.id.adjust_sb)
    AdjustSeekBar adjustSb;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;

    /**
     * Gets its click listener in onPanelShow and loses it in onPanelHide, so clicks on it do
     * nothing while the panel is hidden.
     */
    @Deprecated
    ImageView clearIv;
    /**
     * Besides user taps, the seek bar's start-touch path calls callOnClick on this view to create
     * a segment when none lies under the play head.
     */
    @Deprecated
    ImageView addIv;

    // 记录Step数据
    private final StepStacker<SegmentStep<EyesEditInfo>> stepStacker = new StepStacker<>();

    /**
     * The pooled segment that the seek bar edits, and not a copy, so writes show up in SegmentPool
     * at once. Null means nothing is selected. selectSegmentAtTime and addEyesSegmentAtTime set
     * it, while face switches, deletes and panel hide clear it.
     */
    private EditSegment<EyesEditInfo> currentSegment;

    private List<MenuBean> menus;
    private MenuAdapter4 menuAdapter;
    /**
     * Its id, one of 2200 to 2203, picks the EyesEditInfo field that getIntensity reads and
     * applyIntensity writes.
     */
    private MenuBean selectedMenu;
    /**
     * A menu tap only changes which field the seek bar shows, so the bar is reloaded from
     * currentSegment's value for the new menu, and no step is pushed.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, bean, byUser) -> {
        selectedMenu = bean;

        refreshAdjustSeekBar();

        EventReporter.report("eyes_" + bean.innerName, "2.6.0");

        return true;
    };

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            // Adjusting is cleared first, so the activity leaves that state even on the early
            // return below.
            activity.setAdjusting(false);

            // With no segment there is nowhere to keep the value, so the bar snaps back to 0.
            if (currentSegment == null) {
                seekBar.updateProgress(0, false);
                return;
            }

            // Progress is scaled to 0..1: for example, 35 of a max of 100 stores 0.35. The step is
            // pushed here, on release, so a whole drag is one undo entry rather than one per tick.
            applyIntensity(seekBar.getProgress() * 1.0f / seekBar.getMax());
            pushEyesStep();
            refreshProLabel();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Live preview on each tick. applyIntensity ignores the call while no segment or menu
            // is selected.
            applyIntensity(progress * 1.0f / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Touching the bar with a segment already selected only pauses playback.
            activity.setAdjusting(true);

            if (currentSegment != null) {
                activity.stopVideo();
                return;
            }

            if (videoEditor == null) {
                return;
            }

            // Otherwise the panel first tries to pick this face's segment under the play head. If
            // there is none, a click on addIv creates one, which also makes it currentSegment for
            // the drag.
            boolean selectedSegment = selectSegmentAtTime(getPlayTime());
            if (selectedSegment) {
                refreshUi();
                activity.stopVideo();
            } else {
                addIv.callOnClick();
            }
        }
    };

    private final View.OnClickListener addClickListener = v -> {
        if (videoEditor == null) {
            return;
        }
        // Segments need the editor's duration and cursor, so adding waits until the editor reports
        // ready.
        if (!videoEditor.isReady()) {
            return;
        }
        // markSegmentAdded is called before the attempt, so it runs even when the range check
        // fails. "eyes_add" is reported on both paths.
        activity.markSegmentAdded(true);
        boolean added = addEyesSegmentAtTime();
        if (added) {
            onSegmentAdded();
            pushEyesStep();
        } else {
            EventReporter.report("eyes_add_fail", "2.6.0");
        }

        EventReporter.report("eyes_add", "2.6.0");
    };

    /**
     * The deletion itself happens in onClearConfirm after the dialog. Here the panel only pauses
     * the video and opens the dialog.
     */
    private final View.OnClickListener clearClickListener = v -> {
        if (currentSegment == null) {
            return;
        }

        activity.stopVideo();
        showClearDialog();
        EventReporter.report("eyes_clear", "2.6.0");

        EventReporter.report("eyes_clear_pop", "2.6.0");
    };

    public EditEyesPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Cached result of the last refreshProState, returned by isUsedPro without recomputing.
     */
    private boolean proEnabled;

    private void setupMultiFaceClick() {
        multiFaceIv.setOnClickListener(v -> {
            // Bumping the counter invalidates any auto-click queued by scheduleFaceClick, because
            // that callback fires only if the count it captured is still current.
            faceClickCount++;

            if (!multiFaceIv.isSelected()) {
                // Selection must be set before detectFaces, since detectFaces draws the rectangles
                // only while this view is selected.
                multiFaceIv.setSelected(true);

                activity.stopVideo();
                activity.prepareFaceSelect();

                detectFaces(videoEditor.getCurrentTime());

                EventReporter.report("eyes_multiple_on", "2.6.0");
            } else {
                multiFaceIv.setSelected(false);
                activity.getFaceRectView().setRects(null);

                EventReporter.report("eyes_multiple_off", "2.6.0");
            }
        });
    }

    private void setupRectSelectListener() {
        // scheduleFaceClick runs before the checks, so even a tap that is ignored (negative index
        // or the same face) still closes face picking after 500 ms.
        activity.getFaceRectView().setRectSelectListener(i -> {
            scheduleFaceClick();

            if (i < 0) {
                return;
            }
            if (EditStatus.selectedFace == i) {
                return;
            }

            activity.stopVideo();

            // The old index is read from EditStatus before it is overwritten: the old face's
            // segments are disabled in the timeline and the new face's are enabled.
            updateFaceSegments(EditStatus.selectedFace, false, -1);
            updateFaceSegments(i, true, -1);

            EditStatus.selectedFace = i;
            // The previous segment belongs to the old face, so it is dropped and a segment of the
            // new face under the play head is picked instead.
            currentSegment = null;

            activity.getFaceRectView().setSelectRect(i);
            selectSegmentAtTime(getPlayTime());
            refreshUi();
            // A face change is an undoable step, because SegmentStep records the selected face as
            // person.
            pushEyesStep();
        });
    }

    private void restoreLastStep() {
        // peekCurrent is read before clear empties the stack. The step is not pushed if it is the
        // very object the activity already holds, as happens when nothing changed since
        // pushInitialStep.
        SegmentStep<EyesEditInfo> step = stepStacker.peekCurrent();
        stepStacker.clear();

        if (step != null && step != activity.getLastStep(21)) {
            activity.pushStep(step);
        }
    }

    private void pushEyesStep() {
        // Every segment is copied with instanceCopy(true), so later edits to pooled segments
        // cannot change a step already on the stack.
        List<EditSegment<EyesEditInfo>> eyesSegmentList = SegmentPool.getInstance().getEyesSegmentList();
        List<EditSegment<EyesEditInfo>> segments = new ArrayList<>(eyesSegmentList.size());
        for (EditSegment<EyesEditInfo> segment : eyesSegmentList) {
            segments.add(segment.instanceCopy(true));
        }
        SegmentStep<EyesEditInfo> step = new SegmentStep<>(21, segments, EditStatus.selectedFace);
        stepStacker.push(step);
        refreshUndoRedo();
    }

    private void addSegment(EditSegment<EyesEditInfo> segment) {
        // The pool gets a copy, so the step's own segment stays unchanged when the pooled one is
        // edited later. The timeline entry is active only for the selected face while the panel is
        // shown.
        SegmentPool.getInstance().addEyesSegment(segment.instanceCopy(true));

        boolean isActive = segment.editInfo.targetIndex == EditStatus.selectedFace && isPanelActive();
        activity.getSegmentView().addSegment(segment.id, segment.startTime, segment.endTime, videoEditor.getDuration(), isActive, false);
    }

    private void applyEyesStep(SegmentStep<EyesEditInfo> step) {
        // The face is switched first because addSegment decides whether an entry is active by
        // comparing against EditStatus.selectedFace.
        switchFace(step);

        // The ids present before reconciling, e.g. pool {1,2} with step {2,3}: segment 2 is
        // updated in place, 3 is added and 1 is deleted below.
        List<Integer> segments = SegmentPool.getInstance().findEyesSegmentsId();

        if (step != null && step.segments != null) {
            // 更新或者添加Step片段
            for (EditSegment<EyesEditInfo> segment : step.segments) {
                boolean flag = false;
                for (Integer segmentId : segments) {
                    if (segment.id == segmentId) {
                        flag = true;
                        // Updated in place rather than replaced, so a currentSegment reference to
                        // this pooled object stays valid.
                        updateSegment(segment);
                        break;
                    }
                }

                if (!flag) {
                    addSegment(segment);
                }
            }

            // 删除不在Step中的片段
            for (Integer segmentId : segments) {
                if (!step.isExistId(segmentId)) {
                    deleteEyesSegment2(segmentId);
                }
            }

            // While the panel is visible the renderer is switched on outright; otherwise it stays
            // on only if some segment still has a positive intensity.
            updateSaveState(isPanelActive());
            requestRender();
            return;
        }

        // 删除所有片段
        for (Integer segmentId : segments) {
            // A null step, or one without a segment list, means no eye edits at that point in
            // history, so every pooled eye segment is removed.
            deleteEyesSegment2(segmentId);
        }
        updateSaveState(isPanelActive());
        requestRender();
    }

    private boolean hasUsedPro() {
        // Scans every segment for each pro menu and stores a usedPro flag on the menu. Only ids
        // 2202 (whitenIntensity) and 2203 (colorIntensity) can turn true, and non-pro menus are
        // always reset to false.
        if (menus == null) {
            return false;
        }
        List<EditSegment<EyesEditInfo>> eyesSegmentList = SegmentPool.getInstance().getEyesSegmentList();
        boolean hasUsedPro = false;
        for (MenuBean menu : menus) {
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }

            // Reset before the scan, so a flag left from a deleted or zeroed segment is cleared.
            menu.usedPro = false;
            for (EditSegment<EyesEditInfo> s : eyesSegmentList) {
                if (menu.id == 2202) {
                    menu.usedPro = s.editInfo.whitenIntensity > 0;
                } else if (menu.id == 2203) {
                    menu.usedPro = s.editInfo.colorIntensity > 0;
                }
                if (menu.usedPro) {
                    break;
                }
            }

            if (hasUsedPro || menu.usedPro) {
                hasUsedPro = true;
            }
        }

        return hasUsedPro;
    }

    private void updateFaceSegments(int oldIndex, boolean active, int currentTime) {
        // Enables or disables in the timeline every eye segment that targets the given face index.
        List<Integer> segmentList = SegmentPool.getInstance().findEyesSegmentsId(oldIndex);
        activity.getSegmentView().setSegmentsEnabled(segmentList, active, currentTime);
    }

    private void setFaceRectVisible(boolean visible) {
        activity.getFaceRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // setFace is called on both paths; when hiding, the rectangles are also dropped so nothing
        // stale shows on the next open.
        activity.getFaceRectView().setFace(true);
        if (!visible) {
            activity.getFaceRectView().setRects(null);
        }
    }

    private void pushInitialStep() {
        // Seeds the local stack with the activity's last type-21 step, which may be null, so
        // undoing all panel edits returns to the state at entry.
        SegmentStep<EyesEditInfo> step = (SegmentStep<EyesEditInfo>) activity.getLastStep(21);
        stepStacker.push(step);
    }

    private void switchFace(SegmentStep<EyesEditInfo> step) {
        // A null step falls back to face 0.
        int face = 0;
        if (step != null) {
            face = step.person;
        }

        if (face == EditStatus.selectedFace) {
            return;
        }

        // 切换人脸
        // 如果并未显示该功能面板, 则只需缓存相应的数据
        if (!isPanelActive()) {
            // While hidden, only the shared index changes and no UI is touched.
            EditStatus.selectedFace = face;
            return;
        }

        // 如果显示功能面板
        activity.stopVideo();
        activity.prepareFaceSelect();
        updateFaceSegments(EditStatus.selectedFace, false, -1);
        updateFaceSegments(face, true, -1);

        EditStatus.selectedFace = face;
        // Selecting the toggle makes detectFaces draw the rectangles, and scheduleHideRects
        // removes them again after 500 ms.
        multiFaceIv.setSelected(true);

        detectFaces(videoEditor.getCurrentTime());

        // The index is shown one-based, so face index 1 appears as 2.
        String tipText = String.format(getString(R.string.switch_face), face + 1);
        activity.showTopTip(true, tipText);

        currentSegment = null;
        scheduleHideRects();
    }

    private boolean isPlayable() {
        return true;
    }

    private void refreshProLabel() {
        refreshProState(false);
    }

    private void refreshProState(boolean tryShow) {
        // The pro label shows only when a pro feature is in use and the user is not pro. tryShow
        // is true only from onPanelShow.
        boolean proEnabled = hasUsedPro() && !VipManager.getInstance().isPro();
        this.proEnabled = proEnabled;
        activity.updateProState(15, proEnabled, tryShow);

        if (menuAdapter != null && isPanelActive()) {
            // Redraws the menu items so the usedPro flags set in hasUsedPro show, and does so only
            // while the panel is visible.
            menuAdapter.notifyDataSetChanged();
        }
    }

    private boolean isTimeValid(long time) {
        return true;
    }

    private void detectFaces(long currentTime) {
        if (facesMode) {
            return;
        }

        // Index 0 of the returned array is read as the face count. A null array counts as neither
        // multi-face nor no-face, so the toggle is hidden.
        float[] pointsArray = BodyDetector.getFaceInfo(currentTime);
        boolean isMultiFace = pointsArray != null && pointsArray[0] > 1;
        boolean noFace = pointsArray != null && pointsArray[0] == 0;

        // The no-face tip is suppressed while a dialog is showing.
        activity.showNoFaceTip(noFace && !activity.isDialogShowing(), getString(R.string.no_face_tip));
        showInitialFaceRect();

        if (!isMultiFace) {
            hideView(multiFaceIv);

            activity.getFaceRectView().setRects(null);
            return;
        }

        onMultiFaceDetected();
        multiFaceIv.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams multiFaceLp = (ConstraintLayout.LayoutParams) multiFaceIv.getLayoutParams();
        // Places the toggle at the seek bar's current y position, through its top margin.
        multiFaceLp.topMargin = (int) adjustSb.getY();
        multiFaceIv.setLayoutParams(multiFaceLp);

        // Rectangles are drawn only while the user is picking a face; otherwise just the toggle
        // appears.
        if (multiFaceIv.isSelected()) {
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceRectView().setRects(FaceRectUtils.toRects(pointsArray));
        }

        showFaceSelectTip(pointsArray);
    }

    private void refreshAdjustSeekBar() {
        // The bar stays invisible until a menu is chosen. Without a segment it shows 0; otherwise
        // it shows the field times max, e.g. 0.357 × 100 truncated to 35.
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }

        if (currentSegment == null) {
            adjustSb.setVisibility(View.VISIBLE);
            adjustSb.setProgress(0);
            return;
        }

        adjustSb.setVisibility(View.VISIBLE);
        int progress = (int) (getIntensity(currentSegment) * adjustSb.getMax());
        adjustSb.setProgress(progress);
    }

    private void updateSegment(EditSegment<EyesEditInfo> sourceSegment) {
        // The caller matches the id against the pool first, so findEyesSegment is expected to find
        // it. Intensities and times are copied into the pooled object, not swapped for it.
        EditSegment<EyesEditInfo> pooledSegment = SegmentPool.getInstance().findEyesSegment(sourceSegment.id);
        pooledSegment.editInfo.changeIntensity(sourceSegment.editInfo);
        pooledSegment.startTime = sourceSegment.startTime;
        pooledSegment.endTime = sourceSegment.endTime;

        activity.getSegmentView().updateSegmentTime(sourceSegment.id, sourceSegment.startTime, sourceSegment.endTime);
    }

    private void refreshClearButton() {
        clearIv.setEnabled(currentSegment != null);
    }

    private void refreshButtons() {
        // Counts eye segments of every face, not only the selected one, so the buttons stay
        // visible while any face has edits.
        int count = SegmentPool.getInstance().findEyesSegmentsId().size();
        boolean hasEyesSegment = count > 0;
        clearIv.setVisibility(hasEyesSegment ? View.VISIBLE : View.INVISIBLE);
        addIv.setVisibility(hasEyesSegment ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshUi() {
        refreshClearButton();
        refreshAdjustSeekBar();
        refreshButtons();
    }

    private void refreshUndoRedo() {
        // Enables undo and redo from the local stack only, not from the activity's history.
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private boolean addEyesSegmentAtTime() {
        // A face's first segment starts at 0; later ones start at the timeline cursor. The end is
        // the start of the next segment of the same face, or the video end. For example, with
        // cursor 3000, the next segment at 6000 and duration 10000, the result is 3000–6000.
        long startTime;
        if (isEmptySegments(SegmentPool.getInstance().findEyesSegmentsId(EditStatus.selectedFace))) {
            startTime = 0;
        } else {
            startTime = activity.getSegmentView().getCursorTime();
        }

        long totalDuration = videoEditor.getDuration();
        EditSegment<EyesEditInfo> next = SegmentPool.getInstance().findNextEyesSegment(startTime, EditStatus.selectedFace);
        long endTime = next != null ? next.startTime : totalDuration;

        // checkSegmentRange in the base class can reject the span, and then nothing is added.
        if (!checkSegmentRange(startTime, endTime)) {
            return false;
        }

        EditSegment<EyesEditInfo> shareSegment = SegmentPool.getInstance()
            .findContainTimeEyesSegment(startTime, EditStatus.selectedFace);

        // When the start falls inside an existing segment, the new one copies its intensities
        // through instanceCopy(false), so the effect carries on across the split. Otherwise it
        // gets a new EyesEditInfo aimed at the selected face.
        if (shareSegment != null) {
            EditSegment<EyesEditInfo> newSegment = shareSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            SegmentPool.getInstance().addEyesSegment(newSegment);

            activity.getSegmentView().addNewSegment(newSegment.id, newSegment.startTime, newSegment.endTime, totalDuration, true);

            currentSegment = newSegment;
        } else {
            EditSegment<EyesEditInfo> newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            EyesEditInfo editInfo = new EyesEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            newSegment.editInfo = editInfo;
            SegmentPool.getInstance().addEyesSegment(newSegment);

            activity.getSegmentView().addNewSegment(newSegment.id, newSegment.startTime, newSegment.endTime, totalDuration, true);

            currentSegment = newSegment;
        }

        return true;
    }

    private float getIntensity(EditSegment<EyesEditInfo> segment) {
        // Needs selectedMenu to be non-null; refreshAdjustSeekBar checks this before calling.
        // Unknown menu ids yield 0.
        float intensity = 0f;
        switch (selectedMenu.id) {
            case 2200:
                intensity = segment.editInfo.brightenIntensity;
                break;
            case 2201:
                intensity = segment.editInfo.detailsIntensity;
                break;
            case 2202:
                intensity = segment.editInfo.whitenIntensity;
                break;
            case 2203:
                intensity = segment.editInfo.colorIntensity;
                break;
            default:
                break;
        }
        return intensity;
    }

    private void applyIntensity(float intensity) {
        // Does nothing until both a menu and a segment with edit info exist. Every accepted write
        // requests a render so the preview follows the drag.
        if (selectedMenu == null || currentSegment == null || currentSegment.editInfo == null) {
            return;
        }

        switch (selectedMenu.id) {
            case 2200:
                currentSegment.editInfo.brightenIntensity = intensity;
                break;
            case 2201:
                currentSegment.editInfo.detailsIntensity = intensity;
                break;
            case 2202:
                currentSegment.editInfo.whitenIntensity = intensity;
                break;
            case 2203:
                currentSegment.editInfo.colorIntensity = intensity;
                break;
            default:
                break;
        }
        requestRender();
    }

    private void selectFirstMenu() {
        // Only an unset selection picks item 0, so reopening the panel keeps the previously chosen
        // menu.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void showFaceSelectTip(float[] pointsArray) {
        // Gated by a flag in EditStatus, so the guided face-choice tip shows at most once while
        // that flag stays set, whichever panel sets it.
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();

        activity.stopVideo();
        activity.prepareFaceSelect();

        activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
        activity.getFaceRectView().setRects(FaceRectUtils.toRects(pointsArray));

        showDetectTip(DetectManager.DetectType.FACE, getString(R.string.choose_face_tip));

        multiFaceIv.setSelected(true);
    }

    private void updateSaveState(boolean hasGlobalSegment) {
        // true forces the renderer on. false keeps it on only if some segment has any positive
        // intensity, and segments without edit info count as no effect.
        if (hasGlobalSegment) {
            videoEditor.getEyesRenderer().setEffectEnabled(true);
            return;
        }

        boolean hasEffect = false;
        List<EditSegment<EyesEditInfo>> segmentList = SegmentPool.getInstance().getEyesSegmentList();
        for (EditSegment<EyesEditInfo> segment : segmentList) {
            EyesEditInfo editInfo = segment.editInfo;

            boolean segmentHasEffect = editInfo != null && (
                editInfo.brightenIntensity > 0.0 ||
                    editInfo.detailsIntensity > 0.0 ||
                    editInfo.whitenIntensity > 0.0 ||
                    editInfo.colorIntensity > 0.0);

            if (segmentHasEffect) {
                hasEffect = true;
            }
        }

        videoEditor.getEyesRenderer().setEffectEnabled(hasEffect);
    }

    private boolean selectSegmentAtTime(long currentTime) {
        // Returns true only for a segment that differs from the current one. With no segment at
        // that time, currentSegment is left as it was and false is returned.
        EditSegment<EyesEditInfo> segment = SegmentPool.getInstance().findContainTimeEyesSegment(currentTime, EditStatus.selectedFace);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getSegmentView().setSegmentSelected(currentSegment.id, false);
            }

            activity.getSegmentView().setSegmentSelected(segment.id, true);

            currentSegment = segment;

            return true;
        }
        return false;
    }

    private boolean selectSegmentAndStop(long currentTime) {
        boolean selectedSegment = selectSegmentAtTime(currentTime);
        if (selectedSegment) {
            activity.stopVideo();
        }
        return selectedSegment;
    }

    /**
     * Generation counters for the delayed callbacks below. Each schedule or manual click
     * increments them.
     */
    private int faceClickCount;
    private int hideRectCount;

    // Only the most recently scheduled call takes effect.
    private void scheduleFaceClick() {
        // Example: two calls within 500 ms capture 1 and 2, so the first callback sees the field
        // at 2 and does nothing, and only the second clicks.
        int currentCount = ++faceClickCount;

        ThreadUtils.runOnUiDelayed(() -> {
            // Delayed work is dropped while the panel is paused.
            if (isPaused()) {
                return;
            }
            if (currentCount == faceClickCount) {
                multiFaceIv.callOnClick();
            }
        }, 500L);
    }

    private void scheduleHideRects() {
        // Same generation check: a later face switch postpones hiding to its own 500 ms delay.
        int currentCount = ++hideRectCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isPaused()) {
                return;
            }
            if (currentCount == hideRectCount) {
                multiFaceIv.setSelected(false);
                activity.getFaceRectView().setRects(null);
            }
        }, 500L);
    }

    /**
     * Makes the auto-focus on a face happen at most once for this panel instance.
     */
    private boolean hasCheckedFace;

    private void showInitialFaceRect() {
        // Runs only when the activity enables autoFocusFace. The flag is set only after rectangles
        // are found, so later calls retry until a face is seen, then focus on the first rectangle.
        if (!activity.autoFocusFace) {
            return;
        }
        if (hasCheckedFace) {
            return;
        }

        if (videoEditor == null) {
            return;
        }

        float[] pointsArray = BodyDetector.getFaceInfo(videoEditor.getCurrentTime());
        RectF[] tempRects = FaceRectUtils.toRects(pointsArray);
        if (tempRects == null) {
            return;
        }

        hasCheckedFace = true;
        focusFaceRect(tempRects[0]);
    }

    private void switchFaceIfNeeded(long currentTime) {
        if (isPaused() || !isPanelActive()) {
            return;
        }

        float[] pointsArray = BodyDetector.getFaceInfo(currentTime);
        // The selected face no longer exists at this time: e.g. index 2 with 2 faces gives 3 > 2,
        // so the panel falls back to face 0. A count of 0 or a null array does not trigger this.
        boolean outOfBound = pointsArray != null && pointsArray[0] > 0 && EditStatus.selectedFace + 1 > pointsArray[0];
        if (outOfBound) {
            updateFaceSegments(EditStatus.selectedFace, false, -1);
            EditStatus.selectedFace = 0;
            updateFaceSegments(0, true, -1);

            multiFaceIv.setSelected(true);
            detectFaces(videoEditor.getCurrentTime());

            String tipText = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
            activity.showTopTip(true, tipText);

            currentSegment = null;
            scheduleHideRects();
        }
    }

    private void deleteEyesSegment2(int segmentId) {
        // currentSegment is cleared if it was the deleted one, so the seek bar cannot keep writing
        // into a removed segment.
        SegmentPool.getInstance().deleteEyesSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }

        activity.getSegmentView().deleteSegment(segmentId);
    }

    private void reportEyesUsage() {
        // Counts segments per face, skipping targets at or beyond MAX_FACE_COUNT, and reports each
        // feature used at most once per call.
        EventReporter.report("eyes_done", "2.6.0");

        List<EditSegment<EyesEditInfo>> segments = SegmentPool.getInstance().getEyesSegmentList();
        boolean hasEdit = false;
        int[] faceCount = new int[EditConstants.MAX_FACE_COUNT];
        List<Integer> usedMenuIDs = new ArrayList<>();
        for (EditSegment<EyesEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= faceCount.length) {
                continue;
            }
            faceCount[segment.editInfo.targetIndex]++;

            if (!usedMenuIDs.contains(2200) && segment.editInfo.brightenIntensity > 0) {
                usedMenuIDs.add(2200);
                EventReporter.report(String.format("eyes_%s_done", "brighten"), "2.6.0");
            }
            if (!usedMenuIDs.contains(2201) && segment.editInfo.detailsIntensity > 0) {
                usedMenuIDs.add(2201);
                EventReporter.report(String.format("eyes_%s_done", "details"), "2.6.0");
            }
            if (!usedMenuIDs.contains(2202) && segment.editInfo.whitenIntensity > 0) {
                usedMenuIDs.add(2202);
                EventReporter.report(String.format("eyes_%s_done", "whiten"), "2.6.0");
            }
            if (!usedMenuIDs.contains(2203) && segment.editInfo.colorIntensity > 0) {
                usedMenuIDs.add(2203);
                EventReporter.report(String.format("eyes_%s_done", "color"), "2.6.0");
            }
        }

        // Buckets each face's segment count: e.g. 10 segments report "eyes_effect_12" and 4 report
        // "eyes_effect_6". Faces with no segments are skipped.
        for (int count : faceCount) {
            if (count == 0) {
                continue;
            }

            hasEdit = true;
            if (count > 30) {
                EventReporter.report("eyes_effect_30max", "2.6.0");
            } else if (count > 20) {
                EventReporter.report("eyes_effect_30", "2.6.0");
            } else if (count > 12) {
                EventReporter.report("eyes_effect_20", "2.6.0");
            } else if (count > 9) {
                EventReporter.report("eyes_effect_12", "2.6.0");
            } else if (count > 6) {
                EventReporter.report("eyes_effect_9", "2.6.0");
            } else if (count > 3) {
                EventReporter.report("eyes_effect_6", "2.6.0");
            } else if (count > 0) {
                EventReporter.report("eyes_effect_3", "2.6.0");
            }
        }

        if (hasEdit) {
            EventReporter.report("eyes_donewithedit", "2.6.0");
        }
    }

    private void initMenu() {
        // Builds the four menu entries in id order 2200 to 2203, matching the ids the intensity
        // switches expect.
        menus = new ArrayList<>(7);
        menus.add(new MenuBean(2200, getString(R.string.menu_prettify_eyes_brighten), R.drawable.xt_selector_eyes_brighten, "brighten"));
        menus.add(new MenuBean(2201, getString(R.string.menu_prettify_eyes_details), R.drawable.selector_eyes_details, "details"));
        menus.add(new MenuBean(2202, getString(R.string.menu_prettify_eyes_whiten), R.drawable.selector_eyes_whiten, true, "whiten"));
        menus.add(new MenuBean(2203, getString(R.string.menu_prettify_eyes_color), R.drawable.selector_eyes_color, true, "color"));

        menuAdapter = new MenuAdapter4();
        menuAdapter.setData(menus);
        // Each item is a quarter of the screen width, so the four entries fill one row.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.0f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setShowProTag(true);

        menusRv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        menusRv.setHasFixedSize(true);
        menusRv.setSpeed(0.5F);
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    @Override
    protected void initViews() {
        // The seek bar listener is attached once here, while the add and clear listeners are
        // attached on every show.
        adjustSb.setSeekBarListener(seekBarListener);

        initMenu();
    }

    @Override
    public boolean isUsedPro() {
        // Reads the cached flag without calling hasUsedPro again.
        return proEnabled;
    }

    @Override
    public void onRedo(EditStep step) {
        // Steps of other edit types are ignored; a null step is let through.
        if (step != null && step.editType != 21) {
            return;
        }

        if (!isPanelActive()) {
            // While hidden, the activity-supplied step is applied directly, since the local stack
            // is empty outside a panel session.
            applyEyesStep((SegmentStep<EyesEditInfo>) step);
            refreshProLabel();
            return;
        }

        // While visible, the local stack's next snapshot is used, then the segment under the play
        // head is reselected.
        SegmentStep<EyesEditInfo> segmentStep = stepStacker.next();
        applyEyesStep(segmentStep);
        long currentTime = getPlayTime();
        isTimeValid(currentTime);
        selectSegmentAndStop(currentTime);
        refreshUndoRedo();
        refreshProLabel();
        refreshUi();
    }

    @Override
    public void onRestoreStep(EditStep step) {
        // Applies the given step as is and refreshes only the pro label.
        applyEyesStep((SegmentStep<EyesEditInfo>) step);
        refreshProLabel();
    }

    @Override
    public void onUndo(EditStep lastStep, EditStep curStep) {
        // While hidden, curStep is applied only when the step being undone was an eye step and the
        // step beneath it is either absent or also an eye step.
        if (!isPanelActive()) {
            if (lastStep != null && lastStep.editType == 21
                & (curStep == null || curStep.editType == 21)) {
                applyEyesStep((SegmentStep<EyesEditInfo>) curStep);
                refreshProLabel();
            }
            return;
        }

        // While visible, the local stack's previous snapshot is used, then the panel reselects at
        // the play time and refreshes.
        SegmentStep<EyesEditInfo> segmentStep = stepStacker.prev();
        applyEyesStep(segmentStep);
        long currentTime = getPlayTime();
        isTimeValid(currentTime);
        selectSegmentAndStop(currentTime);
        refreshUndoRedo();
        refreshProLabel();
        refreshUi();
    }

    @Override
    public boolean allowTouch() {
        // Touches are blocked only while the toggle is shown and selected, that is, during face
        // picking.
        return !multiFaceIv.isShown() || !multiFaceIv.isSelected();
    }

    @Override
    public void onBlankTouch() {
        // A tap on blank space closes face picking by toggling the button off.
        if (multiFaceIv.isSelected()) {
            multiFaceIv.callOnClick();
        }
    }

    @Override
    protected int getStubId() {
        return R.id.stub_eyes_panel;
    }

    @Override
    protected int getEditType() {
        return 21;
    }

    @Override
    public PanelType getPanelType() {
        // The type depends on facesMode, which also makes detectFaces skip all work.
        return facesMode ? PanelType.FACES : PanelType.AUTO_EYES;
    }

    @Override
    public void onSave() {
        // Skipped if the panel was never initialized or there are no eye segments.
        if (!isInitialized()) {
            return;
        }

        List<EditSegment<EyesEditInfo>> segmentList = SegmentPool.getInstance().getEyesSegmentList();
        if (segmentList == null || segmentList.size() == 0) {
            return;
        }

        boolean useBrighten = false, useDetails = false, useWhiten = false, useColor = false;
        // OR-accumulates across segments, so each feature is reported once however many segments
        // use it.
        for (EditSegment<EyesEditInfo> segment : segmentList) {
            if (segment.editInfo == null) {
                continue;
            }
            useBrighten |= (segment.editInfo.brightenIntensity > 0.0f);
            useDetails |= (segment.editInfo.detailsIntensity > 0.0f);
            useWhiten |= (segment.editInfo.whitenIntensity > 0.0f);
            useColor |= (segment.editInfo.colorIntensity > 0.0f);
        }

        if (useBrighten) {
            EventReporter.report("savewith_eyes_brighten", "2.6.0");
        }
        if (useDetails) {
            EventReporter.report("savewith_eyes_details", "2.6.0");
        }
        if (useWhiten) {
            EventReporter.report("savewith_eyes_whiten", "2.6.0");
        }
        if (useColor) {
            EventReporter.report("savewith_eyes_color", "2.6.0");
        }

        if (useBrighten || useDetails || useWhiten || useColor) {
            EventReporter.report("savewith_eyes", "2.6.0");

            // The same value 15 that refreshProState passes to updateProState.
            markSaveUsage(15);
        }
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();

        // Must run before detectFaces, which calls it as well; the hasCheckedFace flag keeps the
        // focus to one time.
        showInitialFaceRect();

        initDetectMode(getPanelType());
        setupMultiFaceClick();
        setupRectSelectListener();

        setFaceRectVisible(true);
        detectFaces(videoEditor.getCurrentTime());

        // Enables the selected face's segments before selection, then picks the one under the play
        // head so the UI shows its values.
        updateFaceSegments(EditStatus.selectedFace, true, -1);
        selectSegmentAtTime(getPlayTime());
        refreshUi();

        addIv.setOnClickListener(addClickListener);
        clearIv.setOnClickListener(clearClickListener);

        // The stack is seeded before refreshUndoRedo, so the buttons reflect the base step.
        pushInitialStep();
        refreshUndoRedo();
        refreshProState(true);
        // The renderer is forced on while the panel is visible.
        updateSaveState(true);
        selectFirstMenu();

        EventReporter.report("eyes_enter", "1.4.0");
    }

    @Override
    public void onPlayProgress(long startTime, long endTime, long seekTime, long totalDuration) {
        // Progress updates are throttled through ClickThrottle. The panel state is checked again
        // on the UI thread because it can change before the posted work runs.
        if (ClickThrottle.isFastClick()) {
            return;
        }
        if (!isPanelActive() || isBusy()) {
            return;
        }

        ThreadUtils.runOnUi(() -> {
            if (isBusy() || !isPanelActive()) {
                return;
            }
            detectFaces(startTime);
            switchFaceIfNeeded(startTime);
        });
    }

    @Override
    public void onSeekProgress(long startTime, long currentSeekTime, long seekTime, long totalDuration, long endTime, boolean needSeek) {
        if (ClickThrottle.isFastClick()) {
            return;
        }
        if (!isPanelActive() || isBusy()) {
            return;
        }

        ThreadUtils.runOnUi(() -> {
            detectFaces(currentSeekTime);
            switchFaceIfNeeded(currentSeekTime);

            // The bar is reset only when no segment lies under the seek time; currentSegment
            // itself is not changed here.
            EditSegment<EyesEditInfo> segment =
                SegmentPool.getInstance().findContainTimeEyesSegment(currentSeekTime, EditStatus.selectedFace);

            if (segment == null) {
                refreshAdjustSeekBar();
            }
        });
    }

    @Override
    public void onVideoPlay() {
        if (!isPanelActive() || isBusy()) {
            return;
        }

        EditEyesPanel panel = this;
        // isPlayable returns true and has no side effects, so the posted call only reaches the UI
        // thread.
        ThreadUtils.runOnUi(panel::isPlayable);
        EventReporter.report("eyes_play", "2.6.0");
    }

    @Override
    public void onVideoStop(long currentTime) {
        if (isBusy() || !isPanelActive()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            // After stopping, faces are detected at the stop time and the segment under the play
            // head is selected.
            detectFaces(currentTime);

            boolean selectedSegment = selectSegmentAtTime(getPlayTime());
            if (selectedSegment) {
                refreshUi();
            }
        });

        EventReporter.report("eyes_stop", "2.6.0");
    }

    @Override
    public void onSeekComplete(long targetSeekTime, int editType) {
        if (!isPanelActive()) {
            return;
        }
        // Runs only while paused, since the play progress callbacks already run detection during
        // playback.
        if (videoEditor == null || videoEditor.isPlaying()) {
            return;
        }
        detectFaces(videoEditor.getCurrentTime());
    }

    @Override
    public void onProStateChanged() {
        if (isInitialized()) {
            refreshProLabel();
        }
    }

    @Override
    protected void onClearConfirm(boolean yes) {
        // Dismissing the dialog only reports the event; nothing is deleted.
        if (!yes) {
            EventReporter.report("eyes_clear_no", "2.6.0");
            return;
        }

        if (currentSegment == null) {
            return;
        }

        deleteEyesSegment2(currentSegment.id);
        refreshUi();
        // The deletion is pushed as an undo step, and the pro label is refreshed because a removed
        // whiten or color segment can end pro use.
        pushEyesStep();
        requestRender();
        refreshProLabel();

        EventReporter.report("eyes_clear_yes", "2.6.0");
    }

    @Override
    protected void onPanelHide() {
        super.onPanelHide();

        setFaceRectVisible(false);
        multiFaceIv.setSelected(false);
        multiFaceIv.setVisibility(View.INVISIBLE);
        clearIv.setVisibility(View.INVISIBLE);
        addIv.setVisibility(View.INVISIBLE);

        // Listeners are detached so the two buttons do nothing while the panel is hidden.
        addIv.setOnClickListener(null);
        clearIv.setOnClickListener(null);

        updateFaceSegments(EditStatus.selectedFace, false, -1);
        currentSegment = null;
        // With false, the effect stays on only if some segment still has a positive intensity.
        updateSaveState(false);
    }

    @Override
    public void onSeekTo(long seekTime) {
        if (!isPanelActive()) {
            return;
        }

        if (isBusy()) {
            return;
        }

        // isTimeValid returns true, so refreshUi runs on every seek that gets this far, whether or
        // not a new segment was selected.
        boolean validTime = isTimeValid(seekTime);
        boolean selectedEditSegment = selectSegmentAtTime(seekTime) || validTime;

        if (selectedEditSegment) {
            refreshUi();
        }
    }

    @Override
    public void onCancel() {
        super.onCancel();

        // Resets the pool to the activity's last eye step, discarding every change made in this
        // session, then empties the local stack.
        applyEyesStep((SegmentStep<EyesEditInfo>) activity.getLastStep(21));
        stepStacker.clear();
        refreshProLabel();

        EventReporter.report("eyes_back", "2.6.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // The newest local step is handed to the activity before usage is reported.
        restoreLastStep();
        refreshProLabel();
        reportEyesUsage();
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        // A press shows the unedited frame and a release turns the effect back on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getEyesRenderer().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getEyesRenderer().setShowOriginal(false);
        }
    }

}
