/*
 * Lets the user adjust shrink and neck values on time segments of a video, one selected face at a
 * time. Segments live in the shared SegmentPool and are mirrored into the player's segment track.
 * EditStatus.selectedFace decides whose segments are enabled and editable. A seek-bar drag selects
 * or creates a segment under the playhead, writes the menu's field as progress/100, and on release
 * pushes a snapshot into a local StepStacker. Undo and redo walk that stack while the panel is
 * shown and rebuild pool and player through applySegmentStep. Back restores the activity's
 * committed step of type 8, and confirm hands the stack's current snapshot to the activity.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.manager.EditAnalytics;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.ShrinkEditInfo;
import com.weltetec.xt.panel.PanelType;
import com.weltetec.xt.render.video.editor.VideoEditor;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class EditShrinkPanel extends BaseEditPanel {
    @BindView(R.id.sb_adjust)
    AdjustBubbleSeekBar adjustSb;
    @BindView(R.id.rv_menus)
    SmartRecyclerView menusRv;
    private MenuAdapter4 menuAdapter;
    private List<MenuBean> menuBeans;

    /**
     * Local undo/redo history of pool snapshots. onShow seeds it with the activity's committed
     * step, and onBack and onConfirm (via undoLastStep) clear it.
     */
    private final StepStacker<SegmentStep<ShrinkEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Borrowed from the activity in onInit; it toggles face-choosing mode, and its selected state
     * means face rectangles are shown for picking.
     */
    ImageView multiFaceView;
    /**
     * The selected face's segment under the playhead, whose values the seek bar shows and edits.
     * It is null after hide, after a face switch, or when its id is deleted.
     */
    private EditSegment<ShrinkEditInfo> selectedSegment;
    /**
     * Generation counters for the 500 ms delayed tasks: each task captures an incremented value
     * and acts only if the counter is unchanged when it runs. A manual tap on the face button also
     * bumps faceTapCount, which cancels a pending scheduleFaceClick.
     */
    private int faceTapCount;
    private int faceSwitchCount;

    /**
     * Recomputed by updateProState and returned from isProLocked.
     */
    private boolean needsProUnlock;
    private MenuBean selectedMenu;
    /**
     * Set once a face rectangle has been scrolled to, so showFaceInitialTip scrolls at most once
     * per panel instance.
     */
    private boolean faceTipShown;

    public EditShrinkPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.id.stub_shrink_panel;
    }

    @Override
    protected void onInit() {
        multiFaceView = activity.multiFaceIv;
        // The listener is attached before initMenus, so selecting the first menu can already drive
        // updateAdjustProgress.
        adjustSb.setSeekBarListener(seekBarListener);
        initMenus();
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Order matters below: the selected face's segments are enabled before selectSegmentAtTime
        // looks one up, and pushCurrentStep runs before updateUndoRedoState so the buttons reflect
        // the seeded stack.
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.menu_shrink));
        showFaceInitialTip();

        bindMultiFaceButton();
        bindRectSelectListener();
        setMultiFaceVisible(true);
        refreshFaceDetection(videoEditor.getCurrentTime());
        setFaceSegmentsEnabled(EditStatus.selectedFace, true, -1);

        selectSegmentAtTime(getCurrentTime());
        refreshSegmentUi();
        pushCurrentStep();
        updateUndoRedoState();
        updateProState(true);

        // Passing true always enables the editor's edit control while the panel is visible.
        updateShrinkDefault(true);

        // selectedMenu survives onHide, so the first menu is auto-selected only on the first show.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
        EventReporter.report("shrink_enter", "2.0.0");
    }

    /**
     * Runs only while the activity is detecting faces and the tip has not been shown. If toRects
     * returns null, the flag stays false, so the next refreshFaceDetection call retries.
     */
    private void showFaceInitialTip() {
        if (activity.isFaceDetecting && !faceTipShown && videoEditor != null) {
            float[] faces = BodyDetector.detectFaces(videoEditor.getCurrentTime());
            RectF[] rects = FaceRectUtils.toRects(faces);
            if (rects == null) {
                return;
            }
            faceTipShown = true;
            scrollTo(rects[0]);
        }
    }

    @Override
    public PanelType getPanelType() {
        return null;
    }

    @Override
    public long getCurrentTime() {
        return activity.getPlayer().getCurrentTime();
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isShowing() && !isDestroyed()) {
            boolean sync = onTimeSynced(timeUs);
            boolean modified = selectSegmentAtTime(timeUs);
            if (modified || sync) {
                refreshSegmentUi();
            }
        }
    }

    private boolean isPlayReady() {
        return true;
    }

    @Override
    public void onPlay() {
        if (!isShowing() || isDestroyed()) {
            return;
        }
        ThreadUtils.runAsync(this::isPlayReady);
        EventReporter.report("shrink_play", "1.4.0");
    }

    @Override
    public void onStop(long timeUs) {
        if (isDestroyed() || !isShowing()) {
            return;
        }
        // The work touches views, so it is posted with runOnUiThread. It reselects from the
        // player's current time rather than timeUs.
        activity.runOnUiThread(() -> {
            refreshFaceDetection(timeUs);
            if (selectSegmentAtTime(getCurrentTime())) {
                refreshSegmentUi();
            }
            EventReporter.report("shrink_stop", "1.4.0");
        });
    }

    @Override
    public void onUpdateFrame(long timeUs, int textureId) {
        if (!isShowing() || videoEditor == null) {
            return;
        }
        // Skips face detection while the editor is busy or clicks are throttled.
        if (videoEditor.isBusy() || ClickThrottle.isThrottled()) {
            return;
        }
        refreshFaceDetection(videoEditor.getCurrentTime());
    }

    private boolean onTimeSynced(long timeUs) {
        return true;
    }

    @Override
    public boolean isProLocked() {
        return needsProUnlock;
    }

    @Override
    protected int getStepType() {
        // Must match the key used with activity.getStep(8), the editType checks in onRedo and
        // onUndo, and the type given to new SegmentStep objects.
        return 8;
    }

    @Override
    protected void onClearResult(boolean selected) {
        if (!selected) {
            EventReporter.report("shrink_clear_no", "1.4.0");
            return;
        }
        if (selectedSegment == null) {
            return;
        }
        deleteSegmentById(selectedSegment.id);
        pushSegmentStep();
        onEditChanged();
        refreshProButtons();
        EventReporter.report("shrink_clear_yes", "1.4.0");
    }

    @Override
    public void onBack() {
        // Discards in-panel edits by re-applying the activity's committed step, then drops the
        // local history so stale snapshots cannot be redone later.
        super.onBack();
        applySegmentStep((SegmentStep<ShrinkEditInfo>) activity.getStep(8));
        stepStacker.clear();
        refreshProButtons();
        EventReporter.report("shrink_back", "1.4.0");
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        // Must run before refreshProButtons so the pro state is computed from the committed
        // segments.
        undoLastStep();
        refreshProButtons();
        reportShrinkDone();
    }

    @Override
    public void onRefresh() {
        if (isActive()) {
            refreshProButtons();
        }
    }

    @Override
    public void onRedo(EditStep step) {
        if (step == null || step.editType == 8) {
            if (!isShowing()) {
                applySegmentStep((SegmentStep<ShrinkEditInfo>) step);
                refreshProButtons();
            } else {
                applySegmentStep(stepStacker.next());
                long time = getCurrentTime();
                onTimeSynced(time);
                selectSegmentAndStop(time);
                updateUndoRedoState();
                refreshProButtons();
                refreshSegmentUi();
            }
        }
    }

    @Override
    public void onStepChanged(EditStep stepInfo) {
        // The cast is unchecked. A null step reaches applySegmentStep, which removes every shrink
        // segment and falls back to face 0.
        SegmentStep<ShrinkEditInfo> step = (SegmentStep<ShrinkEditInfo>) stepInfo;
        applySegmentStep(step);
        refreshProButtons();
    }

    @Override
    public void onSave() {
        if (!isActive()) {
            return;
        }
        boolean shrink = false;
        boolean neck = false;
        boolean side = false;
        for (EditSegment<ShrinkEditInfo> segment : SegmentPool.getInstance().getShrinkSegmentList()) {
            if (segment.editInfo.editShrink()) {
                shrink = true;
            } else {
                if (segment.editInfo.editNeckV()) {
                    neck = true;
                }
                if (segment.editInfo.editNeckH()) {
                    side = true;
                }
            }
        }
        if (shrink) {
            EventReporter.report("savewith_shrink_shrink", "2.0.0");
        }
        if (neck) {
            EventReporter.report("savewith_shrink_neck", "2.0.0");
        }
        if (side) {
            EventReporter.report("savewith_shrink_side", "2.0.0");
        }
        if (shrink || neck) {
            EditAnalytics.trackSave();
            EventReporter.report("savewith_shrink", "2.0.0");
            saveMenu(1400);
        }
    }

    @Override
    protected void onHide() {
        // The selected face's segments are disabled in the player before selectedSegment is
        // cleared. updateShrinkDefault(false) then leaves the edit control enabled only if some
        // segment holds non-default values.
        super.onHide();

        activity.tvPanelName.setVisibility(View.INVISIBLE);
        setMultiFaceVisible(false);
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        setFaceSegmentsEnabled(EditStatus.selectedFace, false, -1);
        selectedSegment = null;

        updateShrinkDefault(false);
    }

    @Override
    public boolean canLeave() {
        // Leaving is refused only while the face button is on screen and selected, meaning
        // face-choosing mode is open.
        return !multiFaceView.isShown() || !multiFaceView.isSelected();
    }

    @Override
    public void onExitFaceMode() {
        if (multiFaceView.isSelected()) {
            // callOnClick goes through the toggle listener, which deselects the button and clears
            // the face rectangles.
            multiFaceView.callOnClick();
        }
    }

    @Override
    public void onUndo(EditStep stepInfo, EditStep prevStepInfo) {
        // The non-short-circuit & evaluates both null-checked operands. When hidden, a null
        // prevStepInfo is applied as a null step, removing all shrink segments. When shown, the
        // local stack moves back and the same reselect sequence as onRedo follows.
        if (!isShowing()) {
            if ((stepInfo != null && stepInfo.editType == 8) &
                    (prevStepInfo == null || prevStepInfo.editType == 8)) {
                SegmentStep<ShrinkEditInfo> prevStep = (SegmentStep<ShrinkEditInfo>) prevStepInfo;
                applySegmentStep(prevStep);
                refreshProButtons();
            }
        } else {
            applySegmentStep(stepStacker.prev());
            long time = getCurrentTime();
            onTimeSynced(time);
            selectSegmentAndStop(time);
            updateUndoRedoState();
            refreshProButtons();
            refreshSegmentUi();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        // The edit control is disabled while a finger is down and re-enabled on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getEditControl().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getEditControl().setEnabled(true);
        }
    }

    @Override
    public void onPlayTick(long currUs, long minUs, long maxUs, long offsetTick) {
        if (ClickThrottle.isThrottled() || !isShowing() || isDestroyed()) {
            return;
        }
        // The panel may be hidden or destroyed between posting and running, so the state is
        // checked again inside the runnable.
        activity.runOnUiThread(() -> {
            if (isDestroyed() || !isShowing()) {
                return;
            }
            refreshFaceDetection(currUs);
            checkFaceIndexOverflow(currUs);
        });
    }

    @Override
    public void onPlaybackChanged(long playUs, long currUs, long lastUs, long minUs, long maxUs, boolean seek) {
        if (ClickThrottle.isThrottled() || !isShowing() || isDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> {
            refreshFaceDetection(currUs);
            checkFaceIndexOverflow(currUs);
            // When no segment of the selected face covers currUs, the bar is redrawn from whatever
            // selectedSegment still holds, or 0 if there is none.
            if (SegmentPool.getInstance().findContainTimeShrinkSegment(currUs, EditStatus.selectedFace) == null) {
                updateAdjustProgress();
            }
        });
    }

    private void bindMultiFaceButton() {
        // Turning the button on stops playback, refreshes the rectangles, and opens the faces
        // panel. Turning it off clears the rectangles.
        multiFaceView.setOnClickListener(v -> {
            faceTapCount += 1;
            if (!multiFaceView.isSelected()) {
                multiFaceView.setSelected(true);
                activity.stopVideo();
                activity.pausePlayback();
                refreshFaceDetection(videoEditor.getCurrentTime());
                showFacesPanel();
                EventReporter.report("shrink_multiple_on", "1.4.0");
            } else {
                multiFaceView.setSelected(false);
                activity.getFaceRectView().setRects(null);
                EventReporter.report("shrink_multiple_off", "1.4.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelectListener() {
        // scheduleFaceClick is queued before any check, so 500 ms after any rectangle tap the face
        // button toggles off unless another tap intervenes. Picking a new index moves player
        // enablement from the old face to the new one, clears the selection, and pushes a step so
        // the face switch can be undone.
        activity.getFaceRectView().setRectSelectListener(selectIndex -> {
            scheduleFaceClick();
            if (selectIndex >= 0) {
                if (EditStatus.selectedFace == selectIndex) {
                    return;
                }
                activity.stopVideo();
                setFaceSegmentsEnabled(EditStatus.selectedFace, false, -1);
                setFaceSegmentsEnabled(selectIndex, true, -1);
                EditStatus.selectedFace = selectIndex;
                selectedSegment = null;
                activity.getFaceRectView().setSelectRect(selectIndex);
                selectSegmentAtTime(getCurrentTime());
                refreshSegmentUi();
                pushSegmentStep();
            }
        });
    }

    private void tryAddSegment() {
        if (videoEditor == null) {
            return;
        }
        // Loading is shown around the insertion. "shrink_add" is reported whether or not the add
        // succeeded.
        activity.setLoading(true);
        if (tryAddNewSegment()) {
            updateExistingSegment2();
            refreshSegmentUi();
            pushSegmentStep();
        } else {
            EventReporter.report("shrink_add_fail ", "2.0.0");
        }
        activity.setLoading(false);
        EventReporter.report("shrink_add", "2.0.0");
    }

    private void pushCurrentStep() {
        // Seeds the stack with the activity's committed step object. undoLastStep later compares
        // against it by reference.
        SegmentStep<ShrinkEditInfo> current = (SegmentStep<ShrinkEditInfo>) activity.getStep(8);
        stepStacker.push(current);
    }

    private void updateUndoRedoState() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void undoLastStep() {
        // If nothing was pushed after the seed, the current entry is the same object as
        // activity.getStep(8) and nothing is applied. Otherwise the newest snapshot is handed to
        // the activity. The stack is cleared either way.
        EditStep prev = stepStacker.peekCurrent();
        stepStacker.clear();
        if (prev == null || prev == activity.getStep(8)) {
            return;
        }
        activity.applyStep(prev);
    }

    /**
     * Needs a menu, a segment and an editor. The bar's integer progress is scaled down by 100, so
     * progress 35 stores 0.35 into the field chosen by the menu id.
     */
    private void applyAdjustValue(float progress) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedSegment == null) {
            return;
        }
        if (videoEditor == null) {
            return;
        }
        if (selectedMenu.id == 1400) {
            selectedSegment.editInfo.size = progress / 100f;
        } else if (selectedMenu.id == 1401) {
            selectedSegment.editInfo.offsetV = progress / 100f;
        } else if (selectedMenu.id == 1403) {
            selectedSegment.editInfo.offsetH = progress / 100f;
        }
        onEditChanged();
    }

    /**
     * The inverse of applyAdjustValue, scaling by the bar's max. With max 100, a size of 0.35
     * shows as 35; the int cast truncates, so 0.359 also shows 35.
     */
    private void updateAdjustProgress() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);
        if (selectedSegment == null) {
            adjustSb.setProgress(0);
            return;
        }
        if (selectedMenu.id == 1400) {
            adjustSb.setProgress((int) (selectedSegment.editInfo.size * adjustSb.getMax()));
        } else if (selectedMenu.id == 1401) {
            adjustSb.setProgress((int) (selectedSegment.editInfo.offsetV * adjustSb.getMax()));
        } else if (selectedMenu.id == 1403) {
            adjustSb.setProgress((int) (selectedSegment.editInfo.offsetH * adjustSb.getMax()));
        }
    }

    /**
     * Reconciles pool and player with a snapshot. The step's face is switched to first. Each step
     * segment then updates the pool entry with the same id or is added. Pool ids missing from the
     * step are deleted. The id list is captured before adding, so segments added here are never
     * deleted in the same pass.
     */
    private void applySegmentStep(SegmentStep<ShrinkEditInfo> step) {
        switchToStepFace(step);

        List<Integer> playerSegmentIds = SegmentPool.getInstance().findShrinkSegmentsId();
        // 将segment设置为step中的数据
        if (step != null && step.segments != null) {
            for (EditSegment<ShrinkEditInfo> segment : step.segments) {
                boolean updated = false;
                for (int id : playerSegmentIds) {
                    if (segment.id == id) {
                        updateExistingSegment(segment);
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    addSegmentToPool(segment);
                }
            }

            // 移除不在step中的segment
            for (int id : playerSegmentIds) {
                if (!step.isExistId(id)) {
                    deleteSegmentById(id);
                }
            }
            updateShrinkDefault(isShowing());
            onEditChanged();
            return;
        }
        // step中没有segment
        for (int id : playerSegmentIds) {
            deleteSegmentById(id);
        }
        updateShrinkDefault(isShowing());
        onEditChanged();
    }

    /**
     * The id comes from the pool's own id list, so the lookup is expected to succeed. Values are
     * copied into the existing pool object rather than replacing it, so selectedSegment keeps
     * pointing at the live entry.
     */
    private void updateExistingSegment(EditSegment<ShrinkEditInfo> segment) {
        EditSegment<ShrinkEditInfo> exist = SegmentPool.getInstance().findShrinkSegment(segment.id);
        exist.editInfo.changeIntensity(segment.editInfo);
        exist.startTime = segment.startTime;
        exist.endTime = segment.endTime;
        activity.getPlayer().updateSegment(segment.id, segment.startTime, segment.endTime);
        if (selectedSegment != null && segment.id == selectedSegment.id) {
            updateAdjustProgress();
        }
    }

    private void addSegmentToPool(EditSegment<ShrinkEditInfo> segment) {
        // The pool receives instanceCopy(true) rather than the step's own object. The player marks
        // it selected only if it belongs to the current face and the panel is showing.
        SegmentPool.getInstance().addShrinkSegment(segment.instanceCopy(true));
        activity.getPlayer().insertSegment(segment.id, segment.startTime, segment.endTime,
                videoEditor.getDuration(), segment.editInfo.targetIndex == EditStatus.selectedFace && isShowing(), false);
    }

    /**
     * 刷新人脸检测数据，处理获取不到人脸的逻辑，显示人脸框
     */
    private void refreshFaceDetection(long timeUs) {
        if (isLoading) {
            return;
        }
        float[] result = BodyDetector.detectFaces(timeUs);

        boolean hasFace = result != null && result[0] > 1.0f;
        boolean noFace = result != null && result[0] == 0.0f;
        activity.showFaceTip(noFace && !activity.isTipShown(), getString(R.string.no_face_tip));
        showFaceInitialTip();
        if (!hasFace) {
            hideView(multiFaceView);
            activity.getFaceRectView().setRects(null);
            return;
        }
        showFaceArea();
        multiFaceView.setVisibility(View.VISIBLE);
        if (multiFaceView.isSelected()) {
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceRectView().setRects(FaceRectUtils.toRects(result));
        }
        showMultiFaceTip(result);
    }

    private void showMultiFaceTip(float[] result) {
        // Guarded by a flag stored in EditStatus, so on the first sighting of several faces the
        // panel pauses, shows the rectangles, opens the faces panel and shows the choose-face tip.
        if (!EditStatus.showedMultiFaceSelect) {
            EditStatus.setShowedMultiFaceSelect();
            activity.stopVideo();
            activity.pausePlayback();
            activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
            activity.getFaceRectView().setRects(FaceRectUtils.toRects(result));
            multiFaceView.setSelected(true);
            showPanelTip(DetectManager.DetectType.FACE, getString(R.string.choose_face_tip));
            showFacesPanel();
        }
    }

    private void showFacesPanel() {
        switchPanel(PanelType.FACES);
    }

    /**
     * Every call site passes -1 as the transition direction.
     */
    private void setFaceSegmentsEnabled(int faceIndex, boolean selected, int transitionDirection) {
        List<Integer> segmentsId = SegmentPool.getInstance().findShrinkSegmentsId(faceIndex);
        activity.getPlayer().setSegmentsEnabled(segmentsId, selected, transitionDirection);
    }

    private void setMultiFaceVisible(boolean visible) {
        activity.getFaceRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // setFace(true) is applied on both show and hide. Hiding also clears the rectangles so
        // they do not reappear stale.
        activity.getFaceRectView().setFace(true);
        if (!visible) {
            activity.getFaceRectView().setRects(null);
        }
    }

    /**
     * Counts segments per face index, skipping indices at or above MAX_FACE_COUNT. Each edit kind
     * is reported at most once through doneTracked. When a segment newly matches several kinds,
     * the last one's model event wins. Example buckets: a count of 10 reports "shrink_effect_12",
     * 4 reports "shrink_effect_6", and 31 reports "shrink_effect_30max".
     */
    private void reportShrinkDone() {
        EventReporter.report("shrink_done", "1.4.0");
        List<EditSegment<ShrinkEditInfo>> segments = SegmentPool.getInstance().getShrinkSegmentList();
        int maxFaceCount = EditConstants.MAX_FACE_COUNT;
        int[] faceEffect = new int[maxFaceCount];
        List<Integer> doneTracked = new ArrayList<>(3);
        for (EditSegment<ShrinkEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= maxFaceCount) {
                continue;
            }
            faceEffect[segment.editInfo.targetIndex]++;
            String modelEvent = null;

            if (!doneTracked.contains(1400) && segment.editInfo.editShrink()) {
                doneTracked.add(1400);
                modelEvent = String.format("model_%s_done", "shrink");
                EventReporter.report(String.format("shrink_%s_done", "shrink"), "2.0.0");
            }
            if (!doneTracked.contains(1401) && segment.editInfo.editNeckV()) {
                doneTracked.add(1401);
                EventReporter.report(String.format("shrink_%s_done", "neck"), "2.0.0");
                modelEvent = String.format("model_%s_done", "neck");
            }
            if (!doneTracked.contains(1403) && segment.editInfo.editNeckH()) {
                doneTracked.add(1403);
                EventReporter.report(String.format("shrink_%s_done", "side"), "2.0.0");
                modelEvent = String.format("model_%s_done", "side");
            }
            if (activity.isModelTracking && modelEvent != null) {
                EventReporter.report(modelEvent, "2.0.0");
            }
        }
        boolean faceEdited = false;
        for (int count : faceEffect) {
            if (count == 0) {
                continue;
            }
            faceEdited = true;
            if (count > 30) {
                EventReporter.report("shrink_effect_30max", "2.0.0");
            } else if (count > 20) {
                EventReporter.report("shrink_effect_30", "2.0.0");
            } else if (count > 12) {
                EventReporter.report("shrink_effect_20", "2.0.0");
            } else if (count > 9) {
                EventReporter.report("shrink_effect_12", "2.0.0");
            } else if (count > 6) {
                EventReporter.report("shrink_effect_9", "2.0.0");
            } else if (count > 3) {
                EventReporter.report("shrink_effect_6", "2.0.0");
            } else if (count > 0) {
                EventReporter.report("shrink_effect_3", "2.0.0");
            }
        }

        if (faceEdited) {
            EventReporter.report("shrink_donewithedit", "2.0.0");
        }
    }

    private void deleteSegmentById(int id) {
        SegmentPool.getInstance().deleteShrinkSegment(id);
        // selectedSegment is cleared before the player removal, so UI refreshes never read a
        // deleted segment.
        if (selectedSegment != null && selectedSegment.id == id) {
            selectedSegment = null;
        }
        activity.getPlayer().removeSegment(id);
        if (isShowing()) {
            refreshSegmentUi();
        }
    }

    private void switchToStepFace(SegmentStep<ShrinkEditInfo> step) {
        // A null step means face 0. When hidden, only the static index changes. When shown, player
        // enablement moves to the new face and the tip shows the index plus one, so index 1 reads
        // as face 2. The face rectangles close after 500 ms.
        int faceIndex = step == null ? 0 : step.person;
        if (faceIndex != EditStatus.selectedFace) {
            if (!isShowing()) {
                EditStatus.selectedFace = faceIndex;
                return;
            }
            activity.stopVideo();
            activity.pausePlayback();
            setFaceSegmentsEnabled(EditStatus.selectedFace, false, -1);
            setFaceSegmentsEnabled(faceIndex, true, -1);
            EditStatus.selectedFace = faceIndex;
            multiFaceView.setSelected(true);
            refreshFaceDetection(videoEditor.getCurrentTime());
            String tip = String.format(getString(R.string.switch_face), faceIndex + 1);
            activity.showTip(true, tip);
            selectedSegment = null;
            scheduleFaceDeselect();
        }
    }

    private void pushSegmentStep() {
        // Snapshots every shrink segment of all faces via instanceCopy(true), tagged with the
        // current face, so later edits to pool objects do not change pushed history.
        List<EditSegment<ShrinkEditInfo>> segments = SegmentPool.getInstance().getShrinkSegmentList();
        List<EditSegment<ShrinkEditInfo>> newSegments = new ArrayList<>(segments.size());
        for (EditSegment<ShrinkEditInfo> segment : segments) {
            EditSegment<ShrinkEditInfo> copy = segment.instanceCopy(true);
            newSegments.add(copy);
        }
        SegmentStep<ShrinkEditInfo> step = new SegmentStep<>(8, newSegments, EditStatus.selectedFace);
        stepStacker.push(step);
        updateUndoRedoState();
    }

    private boolean selectSegmentAtTime(long timeUs) {
        // Returns true only when a different segment of the selected face covers the time. With no
        // segment there, selectedSegment is left as is and false is returned.
        EditSegment<ShrinkEditInfo> temp = SegmentPool.getInstance().findContainTimeShrinkSegment(timeUs, EditStatus.selectedFace);
        if (temp != null && temp != selectedSegment) {
            if (selectedSegment != null) {
                activity.getPlayer().setSegmentSelected(selectedSegment.id, false);
            }
            activity.getPlayer().setSegmentSelected(temp.id, true);
            selectedSegment = temp;
            return true;
        }
        return false;
    }

    private boolean selectSegmentAndStop(long timeUs) {
        boolean modified = selectSegmentAtTime(timeUs);
        if (modified) {
            activity.stopVideo();
        }
        return modified;
    }

    private boolean tryAddNewSegment() {
        long startTime = 0L;
        // When isEmptyFace is true for the face's ids the new segment starts at 0, otherwise at
        // the player's current time. It ends at the next segment's start or the video end.
        // Example: at 2 s with a next segment at 5 s, the range is [2 s, 5 s].
        if (!isEmptyFace(SegmentPool.getInstance().findShrinkSegmentsId(EditStatus.selectedFace))) {
            startTime = activity.getPlayer().getCurrentTime();
        }
        long duration = videoEditor.getDuration();
        long endTime = duration;
        EditSegment<ShrinkEditInfo> nextSegment = SegmentPool.getInstance().findNextShrinkSegment(startTime, EditStatus.selectedFace);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        }
        if (canInsertRange(startTime, endTime)) {
            EditSegment<ShrinkEditInfo> copySegment = SegmentPool.getInstance().findContainTimeShrinkSegment(startTime, EditStatus.selectedFace);
            EditSegment<ShrinkEditInfo> segment;
            // A segment already covering the start time lends its values through
            // instanceCopy(false). Otherwise the new segment starts at zero for all three fields
            // on the selected face.
            if (copySegment != null) {
                segment = copySegment.instanceCopy(false);
                segment.startTime = startTime;
                segment.endTime = endTime;
            } else {
                segment = new EditSegment<>();
                segment.startTime = startTime;
                segment.endTime = endTime;
                ShrinkEditInfo editInfo = new ShrinkEditInfo();
                editInfo.targetIndex = EditStatus.selectedFace;
                editInfo.size = 0f;
                editInfo.offsetV = 0f;
                editInfo.offsetH = 0f;
                segment.editInfo = editInfo;
            }
            SegmentPool.getInstance().addShrinkSegment(segment);
            // The new segment is added as selected in the player and becomes selectedSegment, so
            // the ongoing drag edits it.
            activity.getPlayer().addSegment(segment.id, segment.startTime, segment.endTime, duration, true);
            selectedSegment = segment;
            return true;
        }
        return false;
    }

    private void refreshSegmentUi() {
        updateAdjustProgress();
        countShrinkSegments();
    }

    private void countShrinkSegments() {
        SegmentPool.getInstance().findShrinkSegmentsId().size();
    }

    private void checkFaceIndexOverflow(long timeUs) {
        // Skipped while playing. Example: selectedFace 2 with 2 faces detected gives 3 > 2, so the
        // face resets to 0. A count of 0 is treated as no detection and ignored.
        if (isPlaying() || !isShowing()) {
            return;
        }
        float[] result = BodyDetector.detectFaces(timeUs);
        boolean overflow = result != null && result[0] > 0.0f && EditStatus.selectedFace + 1 > result[0];
        if (overflow) {
            setFaceSegmentsEnabled(EditStatus.selectedFace, false, -1);
            EditStatus.selectedFace = 0;
            setFaceSegmentsEnabled(EditStatus.selectedFace, true, -1);
            multiFaceView.setSelected(true);
            refreshFaceDetection(videoEditor.getCurrentTime());
            String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
            activity.showTip(true, tip);
            selectedSegment = null;
            scheduleFaceDeselect();
        }
    }

    /**
     * onProgressChanged writes the value for user and programmatic changes alike.
     * onStopTrackingTouch pushes one undo step per drag instead of one per progress change.
     */
    private AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            applyAdjustValue(progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // A drag needs a target segment. An already selected one only stops the video.
            // Otherwise one covering the playhead is selected, and failing that a new one is
            // created.
            activity.setTouchable(true);
            if (selectedSegment != null) {
                activity.stopVideo();
            } else if (videoEditor != null && selectSegmentAtTime(getCurrentTime())) {
                refreshSegmentUi();
                activity.stopVideo();
            } else {
                tryAddSegment();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            applyAdjustValue(seekBar.getProgress());
            activity.setTouchable(false);
            // If the add failed, the bar is reset from the unchanged state instead of pushing a
            // step.
            if (selectedSegment != null) {
                pushSegmentStep();
                refreshProButtons();
            } else {
                updateAdjustProgress();
            }
        }
    };

    private void updateShrinkDefault(boolean defaultValue) {
        // True always enables the edit control. False enables it only when some segment with
        // non-null edit info holds non-default values.
        if (defaultValue) {
            videoEditor.getEditControl().setEnabled(true);
            return;
        }
        boolean segmentInfo = false;
        for (EditSegment<ShrinkEditInfo> segment : SegmentPool.getInstance().getShrinkSegmentList()) {
            if (segment.editInfo != null && !segment.editInfo.isDefault()) {
                segmentInfo = true;
                break;
            }
        }
        videoEditor.getEditControl().setEnabled(segmentInfo);
    }

    private void refreshProButtons() {
        updateProState(false);
    }

    private void updateProState(boolean refreshPlayer) {
        // Locked when any pro-flagged menu's effect is present in the pool and the user is not
        // pro. The result is passed to setMenuEnabled(1400, ...) with refreshPlayer.
        if (hasUsedProEffect() && !VipManager.getInstance().isPro()) {
            needsProUnlock = true;
        } else {
            needsProUnlock = false;
        }
        activity.setMenuEnabled(1400, needsProUnlock, refreshPlayer);

        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rewrites usedPro on every menu bean; non-pro beans are always false. With the beans from
     * initMenus, only neck is pro, so a segment with editNeckV locks while shrink-only edits never
     * do.
     */
    private boolean hasUsedProEffect() {
        if (menuBeans == null) {
            return false;
        }
        boolean used = false;
        // record pro status
        List<EditSegment<ShrinkEditInfo>> segments = SegmentPool.getInstance().getShrinkSegmentList();
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            for (EditSegment<ShrinkEditInfo> segment : segments) {
                if (menuBean.id == 1400 && segment.editInfo.editShrink()) {
                    menuBean.usedPro = true;
                    break;
                } else if (menuBean.id == 1401 && segment.editInfo.editNeckV()) {
                    menuBean.usedPro = true;
                    break;
                } else if (menuBean.id == 1403 && segment.editInfo.editNeckH()) {
                    menuBean.usedPro = true;
                    break;
                }
            }
            used |= menuBean.usedPro;
        }
        return used;
    }

    private void initMenus() {
        menuBeans = new ArrayList<>(3);

        MenuBean shrinkBean = new MenuBean(1400,
                getString(R.string.menu_shrink),
                R.drawable.xt_selector_shrink_menu,
                false, "shrink");
        menuBeans.add(shrinkBean);

        MenuBean neckBean = new MenuBean(1401,
                getString(R.string.menu_neck),
                R.drawable.xt_selector_neck_menu,
                true, "neck");
        menuBeans.add(neckBean);

        menuAdapter = new MenuAdapter4();
        // Items share the screen width minus 160 dp. Example: on a 1080 px screen where
        // dpToPx(160) gives 480, each of the two items is 300 px wide.
        int itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(160.0f)) / menuBeans.size();
        menuAdapter.setItemWidth(itemWidth);
        menuAdapter.setSpacing(0);
        menuAdapter.setCenter(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnMenuSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private void scheduleFaceDeselect() {
        // Cancelled by any later face switch that bumps faceSwitchCount. Otherwise it closes the
        // face rectangles 500 ms after a switch.
        int tag = ++faceSwitchCount;
        ThreadUtils.postDelayed(() -> {
            if (!isShowing() || isDestroyed()) {
                return;
            }
            if (tag != faceSwitchCount) {
                return;
            }
            multiFaceView.setSelected(false);
            activity.getFaceRectView().setRects(null);
        }, 500L);
    }

    private void scheduleFaceClick() {
        // The delayed click toggles face-choosing mode off after a rectangle tap, unless any tap
        // bumps faceTapCount first.
        int tag = ++faceTapCount;
        ThreadUtils.postDelayed(() -> {
            if (!isShowing() || isDestroyed()) {
                return;
            }
            if (tag != faceTapCount) {
                return;
            }
            multiFaceView.callOnClick();
        }, 500L);
    }

    private MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, newMenu, userInteract) -> {
        // A user selection also switches to the shrink panel. Returning true accepts the
        // selection, and updateAdjustProgress then shows the new menu's field for the current
        // segment.
        selectedMenu = newMenu;
        if (userInteract) {
            switchPanel(PanelType.SHRINK);
        }

        EventReporter.report("shrink_" + newMenu.innerName, "1.4.0");
        if (activity.isModelTracking) {
            EventReporter.report("model_" + newMenu.innerName, "1.4.0");
        }

        updateAdjustProgress();
        return true;
    };
}
