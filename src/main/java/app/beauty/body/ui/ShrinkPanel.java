/*
 * Runs the video editor's shrink panel, which edits per-face shrink and neck values stored as time
 * segments in the shared SegmentPool. Player callbacks are moved onto the main thread, where they
 * refresh the face rectangle overlay and select the segment under the cursor for the face in
 * EditStatus.selectedFace. Dragging the seek bar writes into the selected segment's
 * ShrinkEditInfo, first creating a segment at the cursor if none covers it. Each finished drag
 * pushes a snapshot of every shrink segment onto a local step stack. Undo, redo and activity step
 * events feed a step to restoreSteps, which brings the pool and progress bar into line with it.
 * onViewInflated must run before onShow, because it binds the views and builds the menu that
 * onShow uses.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.ShrinkEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.view.BubbleTextFormatter;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.beauty.body.base.DetectTipPanel;
import app.detect.cache.DetectUtils;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.ShrinkPanelBinding;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ShrinkPanel extends DetectTipPanel {
    /**
     * Generation counter for delayed toggle clicks: every manual toggle click and every scheduled
     * click bumps it, so a pending delayed click fires only if nothing else touched the toggle in
     * the meantime.
     */
    private int toggleToken;
    /**
     * Generation counter for the delayed rectangle clear; only the most recently scheduled clear
     * takes effect.
     */
    private int menuToken;

    private ShrinkPanelBinding binding;
    private SmartRecyclerView menuRecycler;
    private AdjustBubbleSeekBar strengthSeekBar;
    private ImageView toggleView;
    private MenuAdapter3 menuAdapter;

    /**
     * Panel-local undo history. onShow seeds it with the activity's current shrink step, each
     * committed edit pushes a full snapshot, and onExit hands the current entry back to the
     * activity.
     */
    private final StepStacker<SegmentStep<ShrinkEditInfo>> stepStacker = new StepStacker<>();

    private List<MenuBean> menuList;
    /**
     * Segment that seek bar edits go to; it is null when no segment of the selected face covers
     * the cursor, and it is cleared whenever the face changes or its segment is deleted.
     */
    private EditSegment<ShrinkEditInfo> selectedSegment;
    private MenuBean selectedMenu;
    /**
     * Set once the first face range has been selected in trial mode, so initFaceRects does that
     * work only once per panel instance.
     */
    private boolean faceRectsInited;
    /**
     * True when a pro-only adjustment is in use without the feature unlocked; isTouchBlocked
     * reports it directly.
     */
    private boolean proEdited;

    public ShrinkPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onViewInflated() {
        binding = ShrinkPanelBinding.bind(panelView);
        menuRecycler = binding.shrinkMenuList;
        strengthSeekBar = binding.shrinkSeekBar;
        toggleView = activity.extraIcon3;
        strengthSeekBar.setSeekBarListener(seekBarListener);
        initMenu();
    }

    private void bindToggleClick() {
        toggleView.setOnClickListener(this::onToggleClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelect() {
        activity.getPersonMarkView().setRectSelectListener(this::selectFace);
    }

    /**
     * Handles a tap on a face rectangle. It swaps which face's segments the progress bar shows,
     * reselects the segment under the cursor for the new face, and records the change as an undo
     * step.
     */
    private void selectFace(int faceIndex) {
        // Scheduled before the early return so that even a tap on the already-selected face, or a
        // miss, toggles the overlay after 500 ms unless another toggle action happens first.
        scheduleToggleClick();
        if (faceIndex < 0 || EditStatus.selectedFace == faceIndex) {
            return;
        }
        activity.pausePlayback();
        setFaceSegmentsVisible(EditStatus.selectedFace, false, -1);
        setFaceSegmentsVisible(faceIndex, true, -1);
        EditStatus.selectedFace = faceIndex;
        selectedSegment = null;
        activity.getPersonMarkView().setSelectRect(faceIndex);
        selectSegmentAt(getCurrentPosition());
        refreshSeekBarState();
        pushSegmentStep();
    }

    @Override
    public int getStepId() {
        return FuncType.SHRINK;
    }

    @Override
    public int getStubId() {
        return R.id.stub_shrink_panel;
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        if (!isPanelShowing()) return;
        if (editHost != null && !editHost.isDecoderPlaying() && !TapGuard.skipFrame()) {
            updateFaceDetect(editHost.getDecoderPositionUs());
        }
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        if (TapGuard.skipFrame()) {
            return;
        }
        if (!isPanelShowing() || isActivityGone()) {
            return;
        }
        // Player callbacks can arrive off the UI thread, so view work is posted to the main
        // thread.
        ThreadUtils.runOnMainThread(() -> onPlaybackTime(timeUs));
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        if (TapGuard.skipFrame()) {
            return;
        }
        if (!isPanelShowing() || isActivityGone()) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> onSegmentUpdate(currentUs));
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> onSeek(timeUs));
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelShowing() && !isActivityGone() && selectSegmentAt(timeUs)) {
            refreshSeekBarState();
        }
    }

    @Override
    public void onProStateChanged() {
        if (isInflated()) {
            refreshProState();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getShrinkFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getShrinkFilter().setEnabled(true);
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        if (step != null && step.editType != FuncType.SHRINK) {
            return;
        }
        if (isPanelShowing()) {
            // While the panel is open, the local stack is moved forward and its entry is restored
            // instead of the step passed in.
            restoreSteps(stepStacker.next());
            selectSegmentIfFound(getCurrentPosition());
            refreshUndoRedo();
            refreshProState();
            refreshSeekBarState();
        } else {
            // With the panel closed, the step supplied by the activity is applied directly.
            restoreSteps((SegmentStep<ShrinkEditInfo>) step);
            refreshProState();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        restoreSteps((SegmentStep<ShrinkEditInfo>) step);
        refreshProState();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (isPanelShowing()) {
            restoreSteps(stepStacker.prev());
            selectSegmentIfFound(getCurrentPosition());
            refreshUndoRedo();
            refreshProState();
            refreshSeekBarState();
        } else {
            if (oldStep != null && oldStep.editType == FuncType.SHRINK
                    && (newStep == null || newStep.editType == FuncType.SHRINK)) {
                restoreSteps((SegmentStep<ShrinkEditInfo>) newStep);
                refreshProState();
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_shrink));
        initFaceRects();
        bindToggleClick();
        bindRectSelect();
        setPanelVisible(true);
        updateFaceDetect(editHost.getDecoderPositionUs());
        setFaceSegmentsVisible(EditStatus.selectedFace, true, -1);
        selectSegmentAt(getCurrentPosition());
        refreshSeekBarState();
        pushCurrentStep();
        refreshUndoRedo();
        refreshMenuState(true);
        updateProFlag(true);
        // With no menu chosen yet, the first item (shrink) is selected through the adapter so the
        // seek bar has a target.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        setPanelVisible(false);
        toggleView.setSelected(false);
        toggleView.setVisibility(View.INVISIBLE);
        setFaceSegmentsVisible(EditStatus.selectedFace, false, -1);
        selectedSegment = null;
        updateProFlag(false);
    }

    @Override
    public void onStop() {
        if (toggleView.isSelected()) {
            toggleView.callOnClick();
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // Rebuilds the pool from the activity's current shrink step, then empties the local
        // history so undo cannot go back past the reset.
        SegmentStep<ShrinkEditInfo> defaultStep = (SegmentStep<ShrinkEditInfo>) activity.peekStep(FuncType.SHRINK);
        restoreSteps(defaultStep);
        stepStacker.clear();
        refreshProState();
    }

    @Override
    public void onExit() {
        super.onExit();
        undoPendingStep();
        refreshProState();
    }

    @Override
    public boolean canExit() {
        return !toggleView.isShown() || !toggleView.isSelected();
    }

    /**
     * Selecting a menu item only records it and reloads the seek bar from the selected segment; it
     * always returns true, so the adapter goes ahead with the selection.
     */
    private boolean handleMenuSelect(int newPosition, MenuBean menuItem, boolean userAction) {
        selectedMenu = menuItem;
        updateSeekBar();
        return true;
    }

    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }

        boolean edit = false;
        boolean bottomEdit = false;
        for (EditSegment<ShrinkEditInfo> segment : SegmentPool.getInstance().getShrinkSegmentList()) {
            if (segment.editInfo.editShrink()) {
                edit = true;
            } else if (segment.editInfo.editNeckV()) {
                bottomEdit = true;
            }
        }
        if (edit || bottomEdit) {
            EventReporter.reportShrinkUsed();
        }
    }

    @Override
    public long getCurrentPosition() {
        return activity.getProgressBar().getCurrentTime();
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public boolean isTouchBlocked() {
        return proEdited;
    }

    /**
     * The local stack is cleared first. The current entry is then pushed to the activity only when
     * it is not the very step object the activity already holds, so an unchanged session adds no
     * history entry.
     */
    private void undoPendingStep() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (currentStep != null && currentStep != activity.peekStep(FuncType.SHRINK)) {
            activity.pushStep(currentStep);
        }
    }

    /**
     * Reconciles the pool with a step. Segments whose id is already present are updated in place,
     * missing ones are added as copies, and pool ids absent from the step are deleted. A null step
     * or null segment list deletes every shrink segment.
     */
    private void restoreSteps(SegmentStep<ShrinkEditInfo> step) {
        switchFaceFromStep(step);
        // The id list is read before any segment is added, so the deletion loop below never
        // removes segments that were just added from the step.
        List<Integer> currentSegmentIds = SegmentPool.getInstance().findShrinkSegmentsId();
        if (null != step) {
            if (null != step.segments) {
                for (EditSegment<ShrinkEditInfo> stepSegment : step.segments) {
                    boolean existInCurrent = false;
                    for (int id : currentSegmentIds) {
                        if (stepSegment.id == id) {
                            restoreSegment(stepSegment);
                            existInCurrent = true;
                            break;
                        }
                    }
                    if (!existInCurrent) addSegmentToVideo(stepSegment);
                }
                for (int id : currentSegmentIds) {
                    if (!step.isExistId(id)) {
                        deleteSegmentById(id);
                    }
                }
                updateProFlag(isPanelShowing());
                hideEditPanel();
                return;
            }
        }
        for (int id : currentSegmentIds) {
            deleteSegmentById(id);
        }
        updateProFlag(isPanelShowing());
        hideEditPanel();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshMenuState(boolean notifyData) {
        proEdited = hasUsedPro() && !VipManager.getInstance().isFeatureOpen();
        activity.selectMenuPair(1400, proEdited, notifyData);
        if (null != menuAdapter && isPanelShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void refreshProState() {
        refreshMenuState(false);
    }

    /**
     * Recomputes usedPro on each pro menu item by scanning all shrink segments for that item's
     * edit, and resets non-pro items to false. It returns true when any pro item is in use, or
     * false before the menu is built.
     */
    private boolean hasUsedPro() {
        boolean use = false;
        if (menuList == null) {
            return false;
        }
        List<EditSegment<ShrinkEditInfo>> segments = SegmentPool.getInstance().getShrinkSegmentList();
        for (MenuBean menuBean : menuList) {
            if (menuBean.proBean()) {
                menuBean.usedPro = false;
                for (EditSegment<?> segment : segments) {
                    if (menuBean.id == 1400 && ((ShrinkEditInfo) segment.editInfo).editShrink()) {
                        menuBean.usedPro = true;
                        break;
                    }
                    if (menuBean.id == 1401 && ((ShrinkEditInfo) segment.editInfo).editNeckV()) {
                        menuBean.usedPro = true;
                        break;
                    }
                    if (menuBean.id == 1403 && ((ShrinkEditInfo) segment.editInfo).editNeckH()) {
                        menuBean.usedPro = true;
                        break;
                    }
                }
                use = use || menuBean.usedPro;
            } else {
                menuBean.usedPro = false;
            }
        }
        return use;
    }

    private void onPlaybackTime(long currentTimeUs) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }
        updateFaceDetect(currentTimeUs);
        switchFaceIfNeeded(currentTimeUs);
    }

    /**
     * The seek bar is reloaded only when no segment of the selected face covers the new time, so
     * it shows the empty state in the gap.
     */
    private void onSegmentUpdate(long seekDurationUs) {
        updateFaceDetect(seekDurationUs);
        switchFaceIfNeeded(seekDurationUs);
        if (null == SegmentPool.getInstance().findContainTimeShrinkSegment(seekDurationUs, EditStatus.selectedFace)) {
            updateSeekBar();
        }
    }

    private void onSeek(long timeUs) {
        updateFaceDetect(timeUs);
        if (selectSegmentAt(getCurrentPosition())) {
            refreshSeekBarState();
        }
    }

    /**
     * Manual toggle. Bumping the token cancels any delayed click that is still pending. Turning it
     * on pauses playback and draws the face rectangles; turning it off removes them.
     */
    private void onToggleClick(View v) {
        toggleToken++;
        if (!toggleView.isSelected()) {
            toggleView.setSelected(true);
            activity.pausePlayback();
            activity.refreshEditorView();
            updateFaceDetect(editHost.getDecoderPositionUs());
        } else {
            toggleView.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    /**
     * Example: two face taps 200 ms apart set the token to 1 and then 2. When the first timer
     * fires, its 1 no longer matches 2, so only the second timer clicks the toggle.
     */
    private void scheduleToggleClick() {
        int token = ++toggleToken;
        ThreadUtils.runOnMainThreadDelayed(() -> clickToggleIfSame(token), 500);
    }

    private void clickToggleIfSame(int token) {
        if (isPanelShowing() && !isActivityGone() && token == toggleToken) {
            toggleView.callOnClick();
        }
    }

    /**
     * Clears the face rectangles 500 ms after an automatic face switch unless a newer switch has
     * scheduled its own clear.
     */
    private void scheduleMenuClick() {
        int token = ++menuToken;
        ThreadUtils.runOnMainThreadDelayed(() -> clearRectsIfSame(token), 500);
    }

    private void clearRectsIfSame(int token) {
        if (isPanelShowing() && !isActivityGone() && token == menuToken) {
            toggleView.setSelected(false);
            activity.getPersonMarkView().setRects(null);
        }
    }

    private void pushCurrentStep() {
        SegmentStep<ShrinkEditInfo> editStep = (SegmentStep<ShrinkEditInfo>) activity.peekStep(FuncType.SHRINK);
        stepStacker.push(editStep);
    }

    /**
     * Snapshots every shrink segment through instanceCopy(true) together with the selected face,
     * so undoing can restore both the segment values and which face was active.
     */
    private void pushSegmentStep() {
        List<EditSegment<ShrinkEditInfo>> shrinkList = SegmentPool.getInstance().getShrinkSegmentList();

        List<EditSegment<ShrinkEditInfo>> segments = new ArrayList<>(shrinkList.size());

        for (EditSegment<ShrinkEditInfo> shrinkEditSegment : shrinkList) {
            EditSegment<ShrinkEditInfo> segment = shrinkEditSegment.instanceCopy(true);
            segments.add(segment);
        }

        SegmentStep<ShrinkEditInfo> step = new SegmentStep<>(
                8, segments, EditStatus.selectedFace);
        stepStacker.push(step);
        refreshUndoRedo();
    }

    private void refreshUndoRedo() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Applies the face stored in a step. A null step means face 0. With the panel hidden, only the
     * index changes. With it visible, the segment visibility swaps, the rectangles are shown, a
     * tip with the 1-based face number appears, and the rectangles are cleared after a delay.
     */
    private void switchFaceFromStep(SegmentStep<ShrinkEditInfo> step) {
        int newFace = (null != step ? step.person : 0);
        if (newFace == EditStatus.selectedFace) {
            return;
        }

        if (!isPanelShowing()) {
            EditStatus.selectedFace = newFace;
            return;
        }

        activity.pausePlayback();
        activity.refreshEditorView();
        setFaceSegmentsVisible(EditStatus.selectedFace, false, -1);
        setFaceSegmentsVisible(newFace, true, -1);
        EditStatus.selectedFace = newFace;
        toggleView.setSelected(true);
        updateFaceDetect(editHost.getDecoderPositionUs());

        String faceTip = String.format(getString(R.string.switch_face), newFace + 1);
        activity.showTipAbove(true, faceTip);
        selectedSegment = null;
        scheduleMenuClick();
    }

    /**
     * Reads the cached features for the time. A first value of 0 shows the no-face toast while not
     * playing. A first value of 1 or less, or no data, hides the toggle and overlay; larger values
     * show the toggle, and the rectangles are drawn only if the toggle is selected.
     */
    private void updateFaceDetect(long currentTimeUs) {
        if (isActivityGone()) {
            return;
        }
        float[] detectedFaces = DetectUtils.getFaceFeatures(currentTimeUs);
        boolean hasFace = detectedFaces != null && detectedFaces[0] > 1;
        boolean faceLost = detectedFaces != null && detectedFaces[0] == 0;
        activity.showToastDefault(faceLost && !activity.isEditorPlaying(), getString(R.string.no_face_tip));
        initFaceRects();

        if (!hasFace) {
            hideView(toggleView);
            activity.getPersonMarkView().setRects(null);
            return;
        }

        clearActionPending();
        toggleView.setVisibility(View.VISIBLE);

        if (toggleView.isSelected()) {
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBounds(detectedFaces));
        }

        showMultiFaceTip(detectedFaces);
    }

    /**
     * Falls back to face 0 when the selected face index is beyond what the cached features report.
     * For example, with selectedFace 2 and a first value of 2, 2 + 1 > 2 holds, so the panel
     * switches to face 0 and shows the tip for face 1.
     */
    private void switchFaceIfNeeded(long timeUs) {
        if (isUnavailable() || !isPanelShowing()) {
            return;
        }
        float[] detectedFaces = DetectUtils.getFaceFeatures(timeUs);
        boolean recoveredFace = detectedFaces != null && detectedFaces[0] > 0 && EditStatus.selectedFace + 1 > detectedFaces[0];
        if (!recoveredFace) {
            return;
        }

        setFaceSegmentsVisible(EditStatus.selectedFace, false, -1);
        EditStatus.selectedFace = 0;
        setFaceSegmentsVisible(EditStatus.selectedFace, true, -1);
        toggleView.setSelected(true);
        updateFaceDetect(editHost.getDecoderPositionUs());

        String faceTip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTipAbove(true, faceTip);
        selectedSegment = null;
        scheduleMenuClick();
    }

    /**
     * Only in trial mode, and only once: selects the range of the first detected face rectangle.
     * If no rectangles can be parsed, the flag stays unset, so later calls try again.
     */
    private void initFaceRects() {
        if (activity.trialing && !faceRectsInited && null != editHost) {
            float[] detectedFaces = DetectUtils.getFaceFeatures(editHost.getDecoderPositionUs());
            RectF[] rects = FaceRectUtils.parseFaceBounds(detectedFaces);
            if (rects == null) {
                return;
            }
            faceRectsInited = true;
            selectRange(rects[0]);
        }
    }

    /**
     * Shown at most once, guarded by the EditStatus flag. It pauses playback, draws all face
     * rectangles with the current one selected, and turns the toggle on so the user sees that
     * faces can be chosen.
     */
    private void showMultiFaceTip(float[] detectedFaces) {
        if (!EditStatus.showedMultiFaceSelect) {
            EditStatus.setShowedMultiFaceSelect();
            activity.pausePlayback();
            activity.refreshEditorView();
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceBounds(detectedFaces));
            toggleView.setSelected(true);
            showDetectTip(DetectData.InfoType.FACE, getString(R.string.choose_face_tip));
        }
    }

    /**
     * Maps the seek bar value to the field that matches the selected menu by dividing by 100; for
     * example, 35 becomes 0.35. It does nothing without a menu, a segment or an editor host.
     */
    private void applyStrengthValue(float progress) {
        if (selectedMenu == null || selectedSegment == null || editHost == null) {
            return;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_SHRINK_AUTO:
                selectedSegment.editInfo.size = progress / 100.0f;
                break;
            case MenuConst.MENU_NECK_LENGTH:
                selectedSegment.editInfo.offsetV = progress / 100.0f;
                break;
            case 1403:
                selectedSegment.editInfo.offsetH = progress / 100.0f;
                break;
        }
        hideEditPanel();
    }

    /**
     * Inverse of applyStrengthValue, scaled by the bar's max. For example, offsetV 0.35 with max
     * 100 gives progress 35. With no segment selected the bar reads 0, and with no menu selected
     * it is hidden.
     */
    private void updateSeekBar() {
        if (selectedMenu == null) {
            strengthSeekBar.setVisibility(View.INVISIBLE);
            return;
        } else {
            strengthSeekBar.setVisibility(View.VISIBLE);
        }
        if (selectedSegment == null) {
            strengthSeekBar.setProgress(0);
            return;
        }

        switch (selectedMenu.id) {
            case MenuConst.MENU_SHRINK_AUTO:
                float size = selectedSegment.editInfo.size;
                strengthSeekBar.setProgress((int) (size * strengthSeekBar.getMax()));
                break;
            case MenuConst.MENU_NECK_LENGTH:
                float offsetV = selectedSegment.editInfo.offsetV;
                strengthSeekBar.setProgress((int) (offsetV * strengthSeekBar.getMax()));
                break;
            case 1403:
                float offsetH = selectedSegment.editInfo.offsetH;
                strengthSeekBar.setProgress((int) (offsetH * strengthSeekBar.getMax()));
                break;
        }
    }

    /**
     * A copy goes into the pool. Its progress bar entry is shown only when the segment belongs to
     * the selected face and the panel is open.
     */
    private void addSegmentToVideo(EditSegment<ShrinkEditInfo> segment) {
        SegmentPool.getInstance().addShrinkSegment(segment.instanceCopy(true));
        boolean showProgress = segment.editInfo.targetIndex == EditStatus.selectedFace && isPanelShowing();
        activity.getProgressBar().insertSegment(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), showProgress, false);
    }

    /**
     * Copies intensity and time range from the step into the existing pool segment rather than
     * replacing it, so references to that object, including selectedSegment, stay valid.
     */
    private void restoreSegment(EditSegment<ShrinkEditInfo> segment) {
        EditSegment<ShrinkEditInfo> existSegment = SegmentPool.getInstance().findShrinkSegment(segment.id);
        existSegment.editInfo.changeIntensity(segment.editInfo);
        existSegment.startTime = segment.startTime;
        existSegment.endTime = segment.endTime;
        activity.getProgressBar().updateSegmentRange(segment.id, segment.startTime, segment.endTime);
        if (selectedSegment != null && segment.id == selectedSegment.id) {
            updateSeekBar();
        }
    }

    /**
     * Shows or hides on the progress bar every shrink segment that targets the given face, passing
     * the mode value through.
     */
    private void setFaceSegmentsVisible(int faceIndex, boolean visible, int mode) {
        List<Integer> segmentIds = SegmentPool.getInstance().findShrinkSegmentsId(faceIndex);
        activity.getProgressBar().setSegmentsVisible(segmentIds, visible, mode);
    }

    private void setPanelVisible(boolean visible) {
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getPersonMarkView().setFace(true);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    /**
     * Creates a segment for the selected face that ends at the next segment's start or at the
     * video's end. It starts at the cursor when isValidSelection rejects the face's current ids,
     * and at 0 otherwise. It returns false and adds nothing when checkSegmentLength rejects the
     * range.
     */
    private boolean createSegmentAtCursor() {
        long startTime = 0;
        List<Integer> currentIds = SegmentPool.getInstance().findShrinkSegmentsId(EditStatus.selectedFace);
        if (!isValidSelection(currentIds)) {
            startTime = activity.getProgressBar().getCurrentTime();
        }
        long endTime = editHost.getDurationUs();
        EditSegment<ShrinkEditInfo> nextSegment = SegmentPool.getInstance().findNextShrinkSegment(startTime, EditStatus.selectedFace);
        if (null != nextSegment) {
            endTime = nextSegment.startTime;
        }
        if (!checkSegmentLength(startTime, endTime)) {
            return false;
        }

        EditSegment<ShrinkEditInfo> segment;
        EditSegment<ShrinkEditInfo> currentSegment = SegmentPool.getInstance().findContainTimeShrinkSegment(startTime, EditStatus.selectedFace);
        // When a segment already covers the start time, the new one begins as a copy of its
        // values; otherwise every value starts at 0.
        if (currentSegment != null) {
            segment = currentSegment.instanceCopy(false);
            segment.startTime = startTime;
            segment.endTime = endTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTime;
            segment.endTime = endTime;
            ShrinkEditInfo editInfo = new ShrinkEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            editInfo.size = 0f;
            editInfo.offsetV = 0;
            editInfo.offsetH = 0;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addShrinkSegment(segment);
        activity.getProgressBar().addSegment(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), true);
        selectedSegment = segment;
        return true;
    }

    /**
     * Moves progress bar selection to the segment of the selected face covering the time. It
     * returns true only when the selection actually changed, so callers refresh the seek bar only
     * then.
     */
    private boolean selectSegmentAt(long timeUs) {
        EditSegment<ShrinkEditInfo> segment = SegmentPool.getInstance().findContainTimeShrinkSegment(timeUs, EditStatus.selectedFace);
        if (segment != null && segment != selectedSegment) {
            if (selectedSegment != null)
                activity.getProgressBar().setSegmentSelected(selectedSegment.id, false);
            activity.getProgressBar().setSegmentSelected(segment.id, true);

            selectedSegment = segment;
            return true;
        }
        return false;
    }

    private void selectSegmentIfFound(long timeUs) {
        if (selectSegmentAt(timeUs)) {
            activity.pausePlayback();
        }
    }

    /**
     * Removes the segment from the pool and the progress bar, dropping the selection if it pointed
     * at that segment, and reloads the seek bar only while the panel is visible.
     */
    private void deleteSegmentById(int segmentId) {
        SegmentPool.getInstance().deleteShrinkSegment(segmentId);
        if (selectedSegment != null && selectedSegment.id == segmentId) {
            selectedSegment = null;
        }
        activity.getProgressBar().deleteSegment(segmentId);
        if (isPanelShowing()) {
            refreshSeekBarState();
        }
    }

    private void refreshSeekBarState() {
        updateSeekBar();
    }

    private final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            applyStrengthValue(progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(false);
            if (selectedSegment != null) {
                activity.pausePlayback();
            } else if (editHost != null) {
                if (selectSegmentAt(getCurrentPosition())) {
                    refreshSeekBarState();
                    activity.pausePlayback();
                } else {
                    applyLastSegment();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            applyStrengthValue(seekBar.getProgress());
            activity.setControlsEnabled(true);
            if (selectedSegment == null) {
                updateSeekBar();
            } else {
                pushSegmentStep();
                refreshProState();
            }
        }
    };

    /**
     * Stops playback before creating a segment at the cursor; the seek bar refresh and the undo
     * entry follow only when a segment was created.
     */
    private void applyLastSegment() {
        if (editHost == null) {
            return;
        }
        activity.stopPlayback(true);
        boolean created = createSegmentAtCursor();
        if (created) {
            refreshSeekBarState();
            pushSegmentStep();
        }
    }

    /**
     * With the panel open, the filter is always on. When it is closed, the filter stays on only if
     * at least one segment holds non-default values.
     */
    private void updateProFlag(boolean isOpenPanel) {
        if (isOpenPanel) {
            editHost.getShrinkFilter().setEnabled(true);
            return;
        }
        List<EditSegment<ShrinkEditInfo>> segments = SegmentPool.getInstance().getShrinkSegmentList();
        boolean pro = false;
        for (EditSegment<ShrinkEditInfo> segment : segments) {
            ShrinkEditInfo editInfo = segment.editInfo;
            if (editInfo != null && !editInfo.isDefault()) {
                pro = true;
                break;
            }
        }
        editHost.getShrinkFilter().setEnabled(pro);
    }

    private final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = this::handleMenuSelect;

    /**
     * Builds the two menu entries (shrink, and neck marked pro) and lays them out at equal widths.
     * For example, on a 1080 px screen where 160 dp is 480 px, each item gets (1080 - 480) / 2 =
     * 300 px.
     */
    private void initMenu() {
        menuList = new ArrayList<>(3);

        MenuBean shrinkBean = new MenuBean(MenuConst.MENU_SHRINK_AUTO, getString(R.string.menu_shrink)
                , R.drawable.xt_selector_shrink_menu, false, "shrink");
        menuList.add(shrinkBean);

        MenuBean neckBean = new MenuBean(MenuConst.MENU_NECK_LENGTH, getString(R.string.menu_neck)
                , R.drawable.xt_selector_neck_menu, true, "neck");
        menuList.add(neckBean);

        // adapter
        menuAdapter = new MenuAdapter3();
        int itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(160)) / menuList.size();
        menuAdapter.setItemWidth(itemWidth);
        menuAdapter.setItemMargin(0);
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setData(menuList);
        menuAdapter.setListener(menuSelectListener);

        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }
}
