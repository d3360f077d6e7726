/*
 * Runs the video relight editing panel. It keeps relight segments in the shared SegmentPool in
 * step with the timeline's segment controller, and hosts a preset page and a manual page in a view
 * pager whose models follow the segment under the play cursor. Adding, clearing, undo and redo all
 * change the pool and then call refreshRender so the editor re-applies segment effects. A local
 * StepStacker holds the snapshots that saveStepState takes while the panel is open: onPanelShow
 * seeds it with the activity's current step of this panel's type, and onDone hands the top
 * snapshot back to the activity. Face landmarks from the current frame feed an overlay of control
 * points, and the remaining methods report analytics and the pro tip state from the segments' edit
 * info.
 */
package com.weltetec.xt.activity.video.panel;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.RelightPresetBean;
import app.billing.VipManager;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.manager.relight.RelightPresetManager;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.relight.Relight;
import com.weltetec.xt.model.video.relight.RelightEditInfo;
import com.weltetec.xt.model.video.relight.RelightManualModel;
import com.weltetec.xt.model.video.relight.RelightPresetModel;
import com.weltetec.xt.view.UnableScrollViewPager;
import com.weltetec.xt.view.relight.RelightControlView2;
import com.weltetec.xt.detect.ai.AiBeautyManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.feature.PanelType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EditRelightPanel extends BaseEditPanel {
    /**
     * Pager pages, filled once by addPanelViews: the preset page first and the manual page second,
     * matching the indexes that switchToPresetMode and switchToManualMode pass to setCurrentItem.
     */
    private final List<View> pageViews = new ArrayList<>(2);
    // 效果调整
    private RelightPresetPanel presetPanel;
    // 手动调整
    private RelightManualPanel manualPanel;
    // 0: 效果调整, 1: 手动调整
    @Relight.Type
    private int mode = 0;
    /**
     * Set by the first call of initFromFeatureIntent, so the feature intent picks the starting
     * page only on the first show of this panel.
     */
    private boolean entered;
    // 面部检测重试标记
    private boolean faceDetectRetried;
    // 打光控制点视图
    private RelightControlView2 controlView;
    /**
     * Holds the two pages from pageViews; its adapter and page listener are installed by
     * setupViewPager during initPanels.
     */
    @BindView
    UnableScrollViewPager viewPager;

    /**
     * Its visibility comes from updateButtons and its enabled state from updateClearEnabled; the
     * click listener is attached in onPanelShow and removed in onPanelHidden.
     */
    @Deprecated
    ImageView clearButton;

    /**
     * prepareEdit triggers its listener through callOnClick when no segment is selected, so the
     * add path is shared with a user tap.
     */
    @Deprecated
    ImageView addButton;
    /**
     * Inflated by createOverlapTip, added to the overlay layout on show and removed on hide;
     * updateOverlapTip decides its visibility.
     */
    public View overlapTipView;

    /**
     * The pool segment under the cursor, or null. After addNewSegment it is the very object that
     * was put into the pool.
     */
    protected EditSegment<RelightEditInfo> currentSegment;

    /**
     * Snapshot copies made by saveSegments; restoreSavedSegments applies them once and resets this
     * to null.
     */
    private List<EditSegment<RelightEditInfo>> savedSegments;

    /**
     * Local undo history of whole-pool snapshots while the panel is open, pushed by
     * pushCurrentStep and saveStepState and walked by undo and redo.
     */
    private final StepStacker<SegmentStep<RelightEditInfo>> stepStack = new StepStacker<>();

    /**
     * Does nothing until the editor is ready. A successful add is followed by a snapshot so it can
     * be undone; when addNewSegment refuses the range a failure event is sent, and the add event
     * is sent either way.
     */
    private final View.OnClickListener onAddClick = view -> {
        if (editor == null || !editor.isReady()) return;
        activity.setEdited(true);
        if (addNewSegment()) {
            onSegmentAdded();
            saveStepState();
            // Mode 1 is the manual page.
            if (mode == 1) {
                manualPanel.showControl(); // 新增片段, 显示控制点
            }
        } else {
            EventReporter.report("relight_add_fail", "2.7.0");
        }
        EventReporter.report("relight_add", "2.7.0");
    };

    /**
     * Needs a selected segment. Video is stopped before the confirm dialog, and the actual
     * deletion happens in onClearConfirmed.
     */
    private final View.OnClickListener onClearClick = view -> {
        if (currentSegment == null)
            return;
        activity.stopVideo();
        showClearDialog();
        EventReporter.report("relight_clear", "2.7.0");
        EventReporter.report("relight_clear_pop", "2.7.0");
    };

    public EditRelightPanel(VideoEditActivity activity) {
        super(activity);
        preloadResources();
    }

    /**
     * Preset loading runs on a background thread so constructing the panel does not wait for it.
     */
    private void preloadResources() {
        // 异步预加载
        ThreadUtils.runBackground(() -> {
            RelightPresetManager.getInstance().preload();
        });
    }

    /**
     * Hands the latest local snapshot to the activity's history unless it is already the
     * activity's top step of this panel's type, so leaving without edits adds no duplicate step;
     * the local history is then emptied.
     */
    private void clearStepStack() {
        EditStep peek = stepStack.peekCurrent();
        if (peek != null && peek != activity.peekStep(39)) {
            activity.addStep(peek);
        }
        stepStack.clear();
    }

    /**
     * The pool receives a copy while the timeline entry uses the original's id and times. The free
     * flag is true only for targetIndex 0 while the panel is showing.
     */
    private void addSegmentToPool(EditSegment<RelightEditInfo> segment) {
        SegmentPool.getInstance().addRelightSegment(segment.instanceCopy(true));
        boolean free = segment.editInfo.targetIndex == 0 && isShowing();
        activity.getSegmentController().addSegment(segment.id, segment.startTime, segment.endTime,
                editor.getDuration(), free, false);
    }

    /**
     * Makes the pool match a snapshot. A null step, or one with null segments, deletes every
     * relight segment. Otherwise each snapshot segment updates the pool segment with the same id
     * or is added when absent, and pool ids missing from the snapshot are deleted. Example: pool
     * ids {1,2,3}, snapshot {2,4} gives 2 updated, 4 added, 1 and 3 deleted.
     */
    private void applyStep(SegmentStep<RelightEditInfo> peek) {
        List<Integer> ids = SegmentPool.getInstance().findRelightSegmentsId();
        if (peek == null || peek.segments == null) {
            for (Integer id : ids) {
                deleteSegment(id);
            }
        } else {
            for (EditSegment<RelightEditInfo> stepSegment : peek.segments) {
                boolean ok = false;
                for (Integer id : ids) {
                    if (stepSegment.id == id) {
                        updateSegmentInPool(stepSegment);
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    addSegmentToPool(stepSegment);
                }
            }
            // 当前的可能id比step里的id多
            for (Integer id : ids) {
                if (!peek.isExistId(id)) {
                    deleteSegment(id);
                }
            }
        }
        // While showing, the effect is forced visible; when hidden, it stays visible only if some
        // segment carries edit info.
        updateEditEnabled(isShowing());
        refreshRender();
    }

    /**
     * Moves forward one snapshot; with nothing to redo, the checker is called with false and
     * nothing changes. After applying, the segment under the play time is selected (stopping
     * playback if the selection changed), buttons and models are refreshed, and both sub-panels
     * are told.
     */
    private void redo() {
        if (!stepStack.hasNext()) {
            ArgumentChecker.check(false, "");
            return;
        }
        SegmentStep<RelightEditInfo> next = stepStack.next();
        applyStep(next);
        // The result of isTimeAdvanced is not used here.
        long nextStartTime = getPlayTime();
        isTimeAdvanced(nextStartTime);
        selectSegmentAndStop(nextStartTime);
        refreshAfterStep();
        presetPanel.onRedo();
        manualPanel.onRedo();
        refreshRender();
    }

    private void releaseControlView() {
        if (controlView != null) {
            controlView.onRelease();
            controlView = null;
        }
    }

    /**
     * Enables or disables on the timeline only the segment ids that the pool returns for the given
     * relight type.
     */
    private void setSegmentsEnabled(int relightType, boolean enable) {
        List<Integer> ids = SegmentPool.getInstance().findRelightSegmentsId(relightType);
        activity.getSegmentController().setSegmentsEnabled(ids, enable, -1);
    }

    /**
     * Creates the overlay view once, full size at the top, with its own touch handling disabled.
     * Every call then copies the preview viewport into the transform helper and resets the overlay
     * sizes, so points map onto the current preview area before they are rebuilt from the current
     * frame.
     */
    private void showControlView() {
        if (controlView == null) {
            controlView = new RelightControlView2(activity);
            controlView.setDisableTouchEvent(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.gravity = Gravity.TOP;
            getOverlayLayout().addView(controlView, lp);
        }
        if (null != editor) {
            int[] previewRect = editor.getPreviewView().getViewport();
            activity.getTransformHelper().setViewport(previewRect[0], previewRect[1],
                    previewRect[2], previewRect[3]);
            controlView.setTransformHelper(activity.getTransformHelper());
            // Entries 2 and 3 of the viewport array are passed as the preview size next to the
            // overlay's own width and height.
            controlView.setSizes(getOverlayLayout().getWidth(), getOverlayLayout().getHeight(),
                    previewRect[2], previewRect[3]);
        }

        // build control points
        List<RelightControlView2.RelightFacePoint> ctrlItems = buildFaceControlItems();
        if (!ctrlItems.isEmpty() && controlView != null) {
            controlView.showFacePoints(ctrlItems);
        }
    }

    /**
     * Mode is set before syncModelsFromSegment and before the manual page is shown, so the manual
     * panel already holds the current segment's model when it appears.
     */
    private void switchToManualMode() {
        EventReporter.report("relight_manual_total", "4.4.0");
        mode = 1;
        syncModelsFromSegment();
        manualPanel.show();
        presetPanel.hide();
        viewPager.setCurrentItem(1);
    }

    /**
     * Hiding also clears the rects so a later show does not draw stale faces; setFace(false) is
     * applied in both cases.
     */
    private void setFaceDetectVisible(boolean visible) {
        activity.getFaceRectView()
                .setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceRectView()
                .setFace(false);
        if (!visible) {
            activity.getFaceRectView()
                    .setRects(null);
        }
    }

    /**
     * After the preset page appears, checkPresetType4 may show the projector tip.
     */
    private void switchToPresetMode() {
        EventReporter.report("relight_presets_total", "4.3.0");
        EventReporter.report("relight_presets_enter", "4.3.0");
        mode = 0;
        presetPanel.show();
        manualPanel.hide();
        viewPager.setCurrentItem(0);
        checkPresetType4();
    }

    private void showGuide() {
    }

    /**
     * Seeds the local history with the activity's top step of this panel's type, which may be
     * null, so undo can return to the state before the panel opened.
     */
    private void pushCurrentStep() {
        SegmentStep<RelightEditInfo> step = (SegmentStep<RelightEditInfo>) activity.peekStep(39);
        stepStack.push(step);
    }

    /**
     * Mirror of redo: steps back one snapshot, or calls the checker with false when there is
     * nothing to undo.
     */
    private void undo() {
        if (!stepStack.hasPrev()) {
            ArgumentChecker.check(false, "");
            return;
        }
        SegmentStep<RelightEditInfo> prev = stepStack.prev();
        applyStep(prev);
        long nextStartTime = getPlayTime();
        isTimeAdvanced(nextStartTime);
        selectSegmentAndStop(nextStartTime);
        refreshAfterStep();
        presetPanel.onUndo();
        manualPanel.onUndo();
        refreshRender();
    }

    /**
     * The new range starts at 0 when the pool has no relight segments, otherwise at the cursor,
     * and ends at the start of the next segment or at the video duration. Example: cursor at 2s
     * with the next segment at 5s gives 2s to 5s; with no next segment in a 10s video it gives 2s
     * to 10s. A start inside an existing segment copies that segment's edit info; otherwise
     * default models are created and handed to the sub-panels.
     */
    private boolean addNewSegment() {
        long segStart;
        if (isEmptySegments(SegmentPool.getInstance().findRelightSegmentsId())) {
            segStart = 0L;
        } else {
            segStart = activity.getSegmentController().getCursorTime();
        }
        long timeLimit = editor.getDuration();
        EditSegment<RelightEditInfo> nextSegment = SegmentPool.getInstance().findNextRelightSegment(
                segStart, 0);
        long segEnd = nextSegment != null ? nextSegment.startTime : timeLimit;
        if (!checkSegmentDuration(segStart, segEnd)) {
            return false;
        }
        EditSegment<RelightEditInfo> inner = SegmentPool.getInstance().findContainTimeRelightSegment(segStart);
        EditSegment<RelightEditInfo> segment;
        if (inner != null) {
            segment = inner.instanceCopy(false);
            segment.startTime = segStart;
            segment.endTime = segEnd;
        } else {
            segment = new EditSegment<>();
            segment.startTime = segStart;
            segment.endTime = segEnd;
            RelightEditInfo editInfo = new RelightEditInfo();
            editInfo.presetModel = new RelightPresetModel();
            editInfo.manualModel = RelightManualModel.makeDefaultOne();
            // True only when nothing was selected and the panel is in manual mode; enterEditMode
            // reads it together with hasEditFace and hasEditAtmosphere.
            editInfo.manualModel.emptySeg = currentSegment == null && mode == 1;
            editInfo.relightType = mode;
            editInfo.targetIndex = 0;
            segment.editInfo = editInfo;
            presetPanel.setModel(editInfo.presetModel);
            manualPanel.setModel(editInfo.manualModel);
        }
        // The segment itself goes into the pool, is selected on the timeline and becomes
        // currentSegment.
        SegmentPool.getInstance().addRelightSegment(segment);
        activity.getSegmentController().addSegmentAndSelect(segment.id, segment.startTime, segment.endTime,
                timeLimit, true);
        currentSegment = segment;
        return true;
    }

    /**
     * Both sub-panels get null models when there is no selected segment or it has no edit info.
     */
    private void syncModelsFromSegment() {
        if (currentSegment != null && currentSegment.editInfo != null) {
            presetPanel.setModel(currentSegment.editInfo.presetModel);
            manualPanel.setModel(currentSegment.editInfo.manualModel);
        } else {
            presetPanel.setModel(null);
            manualPanel.setModel(null);
        }
    }

    private boolean isTimeAdvanced(long nextStartTime) {
        return true;
    }

    /**
     * Overwrites the pool segment with the same id using a copy of the step's edit info and its
     * times, then moves the timeline entry. Callers only call this for ids they found in the pool.
     */
    private void updateSegmentInPool(EditSegment<RelightEditInfo> stepSegment) {
        EditSegment<RelightEditInfo> segment = SegmentPool.getInstance().findRelightSegment(stepSegment.id);
        segment.editInfo = stepSegment.editInfo.instanceCopy();
        segment.startTime = stepSegment.startTime;
        segment.endTime = stepSegment.endTime;
        activity.getSegmentController().updateSegment(stepSegment.id, stepSegment.startTime, stepSegment.endTime);
    }

    /**
     * Returns true only on the first show when the media carries a feature intent. The manual page
     * is chosen when the intent's panel map holds an Integer under the manual id key that the
     * manual panel accepts; any other value becomes -1 and the preset page is used.
     */
    private boolean initFromFeatureIntent() {
        if (entered) return false;
        entered = true;
        if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
            FeatureIntent intent = activity.editMedia.featureIntent;
            if (intent.fromRelightStrategy()) {
                EventReporter.logEventNow("prelit_home_enter", "3.0.0");
                EventReporter.logEventNow("prelit_home_enter_" + intent.name, "3.0.0");
            }
            Object manualFeature = intent.panelMap.get("relightVideoManualId");
            int manualId = manualFeature instanceof Integer ? (Integer) manualFeature : -1;
            if (manualPanel != null && manualPanel.selectById(manualId)) {
                switchToManualMode();
            } else {
                switchToPresetMode();
            }
            return true;
        }
        return false;
    }

    private void updateClearEnabled() {
        clearButton.setEnabled(currentSegment != null);
    }

    /**
     * True forces the effect visible; false shows it only if at least one pool segment has edit
     * info.
     */
    private void updateEditEnabled(boolean drag) {
        if (drag) {
            editor.getRelightFilter().setEffectVisible(true);
        } else {
            boolean enabled = false;
            for (EditSegment<RelightEditInfo> segment : SegmentPool.getInstance().getRelightSegmentList()) {
                if (segment.editInfo != null) {
                    enabled = true;
                    break;
                }
            }
            editor.getRelightFilter().setEffectVisible(enabled);
        }
    }

    private void checkPresetType4() {
        //只要存在用了打光预设4的片段, 就提示
        for (EditSegment<RelightEditInfo> segment : SegmentPool.getInstance().getRelightSegmentList()) {
            if (segment.editInfo != null && segment.editInfo.relightType == 0
                    && segment.editInfo.presetModel.getPresetType() == 4) {
                activity.showProjectorTip();
                break;
            }
        }
    }

    /**
     * Button states are refreshed before the sub-panel models are re-pointed at the selected
     * segment.
     */
    private void refreshAfterStep() {
        updateClearEnabled();
        updateButtons();
        syncModelsFromSegment();
    }

    /**
     * Starts on page 0 without animation. The manual page is used only when the selected segment
     * is not preset type and carries manual data (not emptySeg, or an edited face or atmosphere).
     * That switch waits 300 ms and is skipped if the panel was destroyed meanwhile.
     */
    private void enterEditMode() {
        viewPager.setCurrentItem(0, false);

        if (currentSegment != null
                && currentSegment.editInfo.relightType != 0) {
            // 只要有值 就变
            if (!currentSegment.editInfo.manualModel.emptySeg
                    || currentSegment.editInfo.manualModel.hasEditFace
                    || currentSegment.editInfo.manualModel.hasEditAtmosphere) {
                boolean hasFaceSpark = currentSegment.editInfo.manualModel.faceLightScheme.hasEffect();
                boolean hasDimLight = currentSegment.editInfo.manualModel.atmosphereLightScheme.hasEffect();
                if (hasDimLight) {
                    // A menu is chosen only when the atmosphere light has an effect, and which one
                    // depends on whether the face light also has one.
                    manualPanel.selectMenu(hasFaceSpark ? 3200 : 3202);
                }
                EventReporter.report("relight", "4.4.0");
                EventReporter.report("relight_manual_enter", "4.4.0");
                ThreadUtils.runUiDelayed(() -> {
                    if (isDestroyed()) return;
                    switchToManualMode();
                }, 300);
            } else {
                switchToPresetMode();
            }
        } else {
            switchToPresetMode();
        }
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Playback stops only when the selection actually changed.
     */
    private boolean selectSegmentAndStop(long nextStartTime) {
        boolean selected = selectSegmentAtTime(nextStartTime);
        if (selected) {
            activity.stopVideo();
        }
        return selected;
    }

    /**
     * Clears currentSegment when it is the one deleted, so nothing keeps pointing at a removed
     * segment.
     */
    private void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteRelightSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentController().removeSegment(segmentId);
    }

    /**
     * The same value serves as the step type in peekStep, SegmentStep and the editType checks of
     * this class.
     */
    @Override
    protected int getPanelType() {
        return 39;
    }

    /**
     * Counts segments per target index and reports one bucket event per target that has any.
     * Example: a count of 7 reports relight_effect_9, 21 reports relight_effect_30, 31 reports
     * relight_effect_30max. edited is true when any target has at least one segment.
     */
    private void reportDone() {
        EventReporter.report("relight_done", "2.7.0");

        List<EditSegment<RelightEditInfo>> all = SegmentPool.getInstance().getRelightSegmentList();
        int maxFaces = EditConstants.maxFaceCount;
        int[] counts = new int[maxFaces];
        for (EditSegment<RelightEditInfo> seg : all) {
            if (seg.editInfo.targetIndex > maxFaces) {
                continue;
            }
            counts[seg.editInfo.targetIndex]++;
        }

        // Preset events are sent once per distinct name, not once per segment.
        Set<String> presetNames = collectPresetNames();
        for (String presetName : presetNames) {
            EventReporter.report("relight_preset_" + presetName + "_done", "4.1.0");
            if (activity.modelMode) {
                EventReporter.report("model_relight_preset_" + presetName + "_done", "2.7.0");
            }
        }
        if (!presetNames.isEmpty()) {
            EventReporter.report("relight_donewithedit_presets", "4.1.0");
        }

        // Preset adjustments count only for preset-type segments, and face and atmosphere effects
        // only for manual-type segments.
        boolean hasPresetEdit = false;
        boolean hasAtm = false;
        boolean hasFace = false;
        for (EditSegment<RelightEditInfo> seg : all) {
            if (seg.editInfo == null) continue;
            if (seg.editInfo.presetModel != null && seg.editInfo.presetModel.adjustEffect()
                    && seg.editInfo.relightType == 0) {
                hasPresetEdit = true;
            }
            if (seg.editInfo.manualModel != null && seg.editInfo.manualModel.hasFaceLightEffect()
                    && seg.editInfo.relightType == 1) {
                hasFace = true;
            }
            if (seg.editInfo.manualModel != null && seg.editInfo.manualModel.hasAtmosphereLightEffect()
                    && seg.editInfo.relightType == 1) {
                hasAtm = true;
            }
        }

        if (hasPresetEdit) {
            EventReporter.report("relight_presets_adjust_done", "4.1.0");
        }
        if (hasFace && hasAtm) {
            EventReporter.report("relight_donewithedit_face&atm", "4.4.0");
        }
        if (!hasFace && hasAtm) {
            EventReporter.report("relight_donewithedit_atm", "4.4.0");
        }
        if (hasFace && !hasAtm) {
            EventReporter.report("relight_donewithedit_face", "4.4.0");
        }
        // The manual done event also requires the panel to be in manual mode when done is pressed.
        if (hasFace || hasAtm) {
            if (mode == 1) {
                // 只要做了手动操作
                EventReporter.report("relight_donewithedit_manual", "4.4.0");
            }
        }

        boolean edited = false;
        for (int i = 0; i < maxFaces; i++) {
            int count = counts[i];
            if (count == 0) continue;
            if (count > 30) {
                EventReporter.report("relight_effect_30max", "2.7.0");
            } else if (count > 20) {
                EventReporter.report("relight_effect_30", "2.7.0");
            } else if (count > 12) {
                EventReporter.report("relight_effect_20", "2.7.0");
            } else if (count > 9) {
                EventReporter.report("relight_effect_12", "2.7.0");
            } else if (count > 6) {
                EventReporter.report("relight_effect_9", "2.7.0");
            } else if (count > 3) {
                EventReporter.report("relight_effect_6", "2.7.0");
            } else if (count > 0) {
                EventReporter.report("relight_effect_3", "2.7.0");
            }
            edited = true;
        }
        if (edited) {
            EventReporter.report("relight_donewithedit", "2.7.0");
        }

        reportUpdateDone(41, edited);
        reportEditDone(41, edited, new ArrayList<>(presetNames));
    }

    /**
     * Collects the distinct names of non-zero presets used by preset-type segments, prefixing hot
     * presets with "hot_"; the set collapses segments that share a preset.
     */
    private Set<String> collectPresetNames() {
        Set<String> presetNames = new HashSet<>();
        for (EditSegment<RelightEditInfo> seg : SegmentPool.getInstance().getRelightSegmentList()) {
            if (seg.editInfo == null) {
                continue;
            }
            RelightPresetBean bean = RelightPresetManager.getPreset(
                    seg.editInfo.presetModel.presetId);
            if (bean != null && bean.getPresetId() != 0
                    && seg.editInfo.relightType == 0) {
                String name = bean.isHot() ? "hot_" + bean.getName() : bean.getName();
                presetNames.add(name);
            }
        }
        return presetNames;
    }

    /**
     * When the first detection returns null, one retry is scheduled a second later through
     * showControlView and an empty list is returned. faceDetectRetried is not reset in this class,
     * so later null results just return empty. A null result or a first value of zero or less
     * means no face points.
     */
    private List<RelightControlView2.RelightFacePoint> buildFaceControlItems() {
        List<RelightControlView2.RelightFacePoint> ctrlItems = new ArrayList<>();
        float[] faceDetResult = BodyDetector.getFaceData(editor.getCurrentFrame());
        if (faceDetResult == null && !faceDetectRetried) {
            faceDetectRetried = true;
            ThreadUtils.runUiDelayed(() -> {
                if (isDestroyed()) return;
                showControlView();
            }, 1000);
            return ctrlItems;
        }
        if (faceDetResult == null || faceDetResult[0] <= 0) {
            ctrlItems.clear();
            return ctrlItems;
        }
        RectF[] boundingBox = FaceRectUtils.getFaceRects(faceDetResult);
        List<RelightControlView2.RelightFacePoint> cp = new ArrayList<>();
        float[] shape212 = new float[212];
        float[] rotTrans = new float[4];
        // One point per face, up to both maxFaceCount and the number of rects, stopping at the
        // first face whose landmarks cannot be read. The landmark and box arrays are reused for
        // every face.
        for (int i = 0; i < EditConstants.maxFaceCount; ++i) {
            if (i >= boundingBox.length) {
                break;
            }

            if (!FaceRectUtils.getFaceLandmarks(faceDetResult, i, shape212, rotTrans)) {
                break;
            }
            // Landmarks and box are mapped to view coordinates before any geometry is taken from
            // them.
            FaceRectUtils.mapToView(shape212);
            FaceRectUtils.mapToView(rotTrans);

            RectF face = FaceRectUtils.toRectF(rotTrans);
            PointF center = new PointF(face.centerX(), face.centerY());
            // Radius is half the larger side: a 200 by 160 box gives 100.
            float faceRadius = (float) Math.max(face.width(), face.height()) / 2;

            PointF noseTip = FaceRectUtils.getPoint(shape212, 8);
            PointF chinBottom = FaceRectUtils.getPoint(shape212, 24);
            PointF browLeft = FaceRectUtils.getPoint(shape212, 104);
            PointF browRight = FaceRectUtils.getPoint(shape212, 105);
            // Roll in degrees of the line between the two brow points. Example: left at (100,200)
            // and right at (200,210) gives atan2(10,100), about 5.7 degrees.
            float browRoll = (float) Math.toDegrees(Math.atan2(browRight.y - browLeft.y, browRight.x - browLeft.x));

            cp.add(RelightControlView2.RelightFacePoint.create(center, faceRadius, noseTip, chinBottom, browRoll,
                    EditConst.RELIGHT_FACE_LIGHT_COLOR_DEFAULT));
        }

        ctrlItems.clear();
        ctrlItems.addAll(cp);
        return ctrlItems;
    }

    /**
     * Only hides the overlay; showControlView is what shows points again.
     */
    private void refreshControlView() {
        if (controlView != null) {
            controlView.hide();
        }
    }

    /**
     * The order of the two adds fixes the page indexes: preset at 0, manual at 1.
     */
    private void addPanelViews() {
        ConstraintLayout pageRelight = (ConstraintLayout) panelView;
        View auto = presetPanel.getView();
        pageViews.add(auto);
        View custom = manualPanel.getView();
        pageViews.add(custom);
    }

    /**
     * Inflated without a parent; onPanelShow attaches it to the overlay layout.
     */
    private void createOverlapTip() {
        overlapTipView = LayoutInflater.from(activity).inflate(R.layout.view_relight_overlap_tip, null);
        overlapTipView.setVisibility(View.INVISIBLE);
    }

    /**
     * The adapter hands out the same two views held in pageViews, and isViewFromObject compares
     * identity because instantiateItem returns the view itself. Selecting a page makes that page's
     * view visible.
     */
    private void setupViewPager() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View pageView = pageViews.get(position);
                container.addView(pageView);
                return pageView;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageViews.get(position).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The sub-panels must exist before addPanelViews reads their views, and pageViews must be
     * filled before setupViewPager, whose adapter counts it.
     */
    private void initPanels() {
        manualPanel = new RelightManualPanel(activity, editor, this);
        presetPanel = new RelightPresetPanel(activity, editor, this);
        int[] previewRect = editor.getPreviewView().getViewport();
        activity.getTransformHelper().setViewport(previewRect[0], previewRect[1],
                previewRect[2], previewRect[3]);
        addPanelViews();
        createOverlapTip();
        setupViewPager();
    }

    /**
     * True only for non-pro users whose edit info is preset type with a pro preset that has an
     * effect, or manual type with an atmosphere light effect. A face light alone never counts, and
     * null edit info or another type gives false.
     */
    private boolean hasRelightEffect(RelightEditInfo editInfo) {
        if (VipManager.getInstance().isPro()) {
            return false;
        }
        if (editInfo == null) {
            return false;
        }
        if (editInfo.relightType == 0) {
            return editInfo.presetModel.pro &&
                    editInfo.presetModel.hasEffect();
        } else if (editInfo.relightType == 1) { //补光灯不付费
            return editInfo.manualModel.hasAtmosphereLightEffect();
        }
        return false;
    }

    /**
     * The relight effect is hidden while a finger is down and shown again on release; a render is
     * requested for every event, moves included.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (editor == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getRelightFilter().setEffectVisible(false);
            presetPanel.setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getRelightFilter().setEffectVisible(true);
            presetPanel.setTouching(false);
        }
        editor.requestRender();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_relight_panel;
    }

    /**
     * Ignored while hidden or busy; the preset panel is told on the UI thread.
     */
    @Override
    public void onPlayStarted() {
        if (!isShowing() || isBusy()) return;
        ThreadUtils.runUi(() -> {
            if (presetPanel != null) {
                presetPanel.onPlayStarted();
            }
        });
        EventReporter.report("relight_play", "2.7.0");
    }

    /**
     * After a stop, the segment under the play time is selected, and buttons and models are
     * refreshed only when the selection changed.
     */
    @Override
    public void onPlayStopped(long currentTimeUs) {
        if (isBusy() || !isShowing()) return;
        ThreadUtils.runUi(() -> {
            boolean userSelected = selectSegmentAtTime(getPlayTime());
            if (userSelected) {
                refreshAfterStep();
            }
            if (presetPanel != null && manualPanel != null) {
                presetPanel.onPlayStopped();
                manualPanel.onPlayStopped();
            }
        });
        EventReporter.report("relight_stop", "2.7.0");
    }

    @Override
    public void onTick(long currentTimeUs, int curSecond) {
    }

    /**
     * Forwarded on the UI thread, and only once both sub-panels exist.
     */
    @Override
    public void onRangeUpdated(long start, long end, long rangeValue,
                               long originRange, long originDuration, boolean max) {
        ThreadUtils.runUi(() -> {
            if (presetPanel != null && manualPanel != null) {
                presetPanel.onRangeUpdated();
                manualPanel.onRangeUpdated();
            }
        });
    }

    /**
     * Throttled calls are dropped. The showing and busy checks are repeated inside the posted
     * runnable because the panel may hide or become busy before it runs.
     */
    @Override
    public void onRangeChanged(long start, long end, long rangeValue, long originRangeValue) {
        if (ClickThrottle.isThrottled()) return;
        if (!(isShowing() && !isBusy())) return;
        ThreadUtils.runUi(() -> {
            if (isBusy() || !isShowing()) return;
            boolean userSelected = selectSegmentAtTime(getPlayTime());
            if (userSelected) {
                refreshAfterStep();
            }
            updateOverlapTip(false);
            if (presetPanel != null && manualPanel != null) {
                presetPanel.onRangeChanged();
                manualPanel.onRangeChanged();
            }
            refreshControlView();
        });
    }

    @Override
    public boolean isSegmentEdit() {
        return true;
    }

    /**
     * Deletes the selected segment, records a snapshot so the clear can be undone, then refreshes
     * buttons, render, pro tip and overlap tip before notifying the sub-panels.
     */
    @Override
    protected void onClearConfirmed(boolean ok) {
        if (ok) {
            EditSegment<RelightEditInfo> segment = currentSegment;
            if (segment == null)
                return;
            deleteSegment(segment.id);
            saveStepState();
            refreshAfterStep();
            refreshRender();
            updateProState();
            updateOverlapTip(false);
            if (presetPanel != null && manualPanel != null) {
                presetPanel.onSegmentCleared();
                manualPanel.onSegmentCleared();
            }
            EventReporter.report("relight_clear_yes", "2.7.0");
        } else {
            EventReporter.report("relight_clear_no", "2.7.0");
        }
    }

    @Override
    public void onPanelDetach() {
        if (manualPanel != null && presetPanel != null) {
            manualPanel.onDetach();
            presetPanel.onDetach();
        }
    }

    /**
     * Applies the activity's step to the pool and pauses and clears the AI beauty work.
     */
    @Override
    public void onStepUndone(EditStep s) {
        SegmentStep<RelightEditInfo> curStep = (SegmentStep<RelightEditInfo>) s;
        applyStep(curStep);
        AiBeautyManager.getInstance().pause();
        AiBeautyManager.getInstance().clear();
        updateProState();
    }

    /**
     * While showing, a switch is handled as a local undo after the manual panel's beforeUndo.
     * While hidden, the after step is applied only when before is of this panel's type and after
     * is null or also of this type.
     */
    @Override
    public void onStepSwitched(EditStep before, EditStep after) {
        if (isShowing()) {
            manualPanel.beforeUndo();
            undo();
            updateUndoRedo();
            updateProState();
        } else {
            if (before != null && before.editType == 39
                    && (after == null || after.editType == 39)) {
                applyStep((SegmentStep<RelightEditInfo>) after);
                updateProState();
            }
        }
    }

    /**
     * Steps of other types are ignored, but a null step passes; while hidden, applyStep(null) then
     * deletes every relight segment.
     */
    @Override
    public void onStepRedo(EditStep s) {
        if (s != null && s.editType != 39) {
            return;
        }
        if (isShowing()) {
            redo();
            updateUndoRedo();
            updateProState();
        } else {
            applyStep((SegmentStep<RelightEditInfo>) s);
            updateProState();
        }
    }

    /**
     * Discards the panel's edits by re-applying the activity's top step of this type (null removes
     * all relight segments) and emptying the local history.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyStep((SegmentStep<RelightEditInfo>) activity.peekStep(39));
        stepStack.clear();
        updateProState();
        if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
            FeatureIntent intent = activity.editMedia.featureIntent;
            if (intent.fromRelightStrategy()) {
                EventReporter.logEventNow("prelit_home_editback", "3.0.0");
            }
        }
        EventReporter.report("relight_back", "2.7.0");
    }

    /**
     * Save events cover distinct presets, any manual effect, face light direction and atmosphere
     * light. The save reports use 17 and markPresetUsed uses 41.
     */
    @Override
    public void onSaveReport() {
        Set<String> presetNames = collectPresetNames();
        for (String name : presetNames) {
            EventReporter.report("relight_preset_" + name + "_save", "4.1.0");
        }
        if (!presetNames.isEmpty()) {
            EventReporter.report("savewith_relight_presets", "4.1.0");
            markPresetUsed(41);
        }

        List<EditSegment<RelightEditInfo>>
                all = SegmentPool.getInstance().getRelightSegmentList();
        for (EditSegment<RelightEditInfo> seg : all) {
            if (seg.editInfo != null &&
                    seg.editInfo.manualModel != null &&
                    seg.editInfo.manualModel.hasAnyEffect()) {
                EventReporter.report("savewith_relight_manual", "4.4.0");
                break;
            }
        }

        reportUpdateSave(17, true);
        reportEditSave(17, true);

        boolean hasManLight = false;
        boolean leftLight = false;
        boolean rightLight = false;
        boolean midLight = false;
        boolean hasAtm = false;
        for (EditSegment<RelightEditInfo> seg : all) {
            if (seg.editInfo == null) continue;
            if (seg.editInfo.manualModel != null && seg.editInfo.manualModel.hasFaceLightEffect()) {
                hasManLight = true;
                if (seg.editInfo.manualModel.faceLightScheme != null) {
                    // Only the first light source decides the direction, using the same threshold
                    // on both sides: dirX 0.5 counts as left, -0.5 as right, 0.1 as mid.
                    double dirX = seg.editInfo.manualModel.faceLightScheme.lightSourceArray.get(0).dir[0];
                    if (dirX >= 0.33333333333333337) {
                        leftLight = true;
                    } else if (dirX <= -0.33333333333333337) {
                        rightLight = true;
                    } else {
                        midLight = true;
                    }
                }
            }
            if (seg.editInfo.manualModel != null && seg.editInfo.manualModel.hasAtmosphereLightEffect()) {
                hasAtm = true;
            }
        }
        if (leftLight) {
            EventReporter.report("relight_face_left", "4.4.0");
        }
        if (midLight) {
            EventReporter.report("relight_face_mid", "4.4.0");
        }
        if (rightLight) {
            EventReporter.report("relight_face_right", "4.4.0");
        }
        if (hasAtm && hasManLight) {
            // 保存人脸与氛围光特效
            EventReporter.report("savewith_relight_face&atm", "4.4.0");
        }
        if (!hasAtm && hasManLight) {
            // 保存人脸光特效
            EventReporter.report("savewith_relight_face", "4.4.0");
        }
        if (hasAtm && !hasManLight) {
            // 保存氛围灯特效
            EventReporter.report("savewith_relight_atm", "4.4.0");
        }

        if (activity.editMedia != null && activity.editMedia.featureIntent != null) {
            FeatureIntent intent = activity.editMedia.featureIntent;
            if (intent.fromRelightStrategy()) {
                EventReporter.logEventNow("prelit_home_save", "3.0.0");
                EventReporter.logEventNow("prelit_home_save_" + activity.editMedia.featureIntent.name, "3.0.0");
            }
        }
    }

    /**
     * Skipped while the preset panel is loading. The snapshot holds a copy of every pool segment,
     * so later pool edits do not alter it.
     */
    void saveStepState() {
        if (presetPanel.isLoading()) return;
        List<EditSegment<RelightEditInfo>> segments = SegmentPool.getInstance().getRelightSegmentList();
        List<EditSegment<RelightEditInfo>> copy = new ArrayList<>(segments.size());
        for (EditSegment<RelightEditInfo> seg : segments) {
            copy.add(seg.instanceCopy(true));
        }
        SegmentStep<RelightEditInfo> step = new SegmentStep<>(39, copy, 0);
        stepStack.push(step);
        updateUndoRedo();
        updateProState();
    }

    /**
     * super.onDone runs first, then the history is handed over, then the done events are reported.
     */
    @Override
    public void onDone() {
        super.onDone();
        clearStepStack();
        updateProState();
        reportDone();
    }

    /**
     * Applies the snapshot from saveSegments: same ids are updated, missing ones re-added and any
     * others deleted. With no snapshot, savedSegments becomes an empty list, so every current
     * relight segment is deleted. The snapshot is cleared afterwards so it is used only once.
     */
    void restoreSavedSegments() {
        List<EditSegment<RelightEditInfo>> segments = SegmentPool.getInstance().getRelightSegmentList();
        if (savedSegments == null) {
            savedSegments = new ArrayList<>(0);
        }
        List<Integer> currentIds = new ArrayList<>(segments.size());
        LinkedList<Integer> savedIds = new LinkedList<>();
        for (EditSegment<RelightEditInfo> seg : segments) {
            currentIds.add(seg.id);
        }
        for (EditSegment<RelightEditInfo> seg : savedSegments) {
            savedIds.add(seg.id);
        }
        for (EditSegment<RelightEditInfo> saved : savedSegments) {
            boolean exists = false;
            for (Integer id : currentIds) {
                if (saved.id == id) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                updateSegmentInPool(saved);
            } else {
                addSegmentToPool(saved);
            }
        }
        // 删除保存时不存在的片段
        for (Integer id : currentIds) {
            boolean kept = false;
            for (Integer savedId : savedIds) {
                if (savedId.intValue() == id) {
                    kept = true;
                    break;
                }
            }
            if (!kept) {
                deleteSegment(id);
            }
        }
        savedSegments = null;
    }

    /**
     * Copies every pool segment so restoreSavedSegments can roll back later.
     */
    void saveSegments() {
        List<EditSegment<RelightEditInfo>> segments = SegmentPool.getInstance().getRelightSegmentList();
        savedSegments = new ArrayList<>(segments.size());
        for (EditSegment<RelightEditInfo> seg : segments) {
            savedSegments.add(seg.instanceCopy(true));
        }
    }

    void setPanelExpanded(boolean expanded) {
    }

    /**
     * Changes only the selected segment's type; nothing is refreshed here.
     */
    void setManualType() {
        if (currentSegment != null) {
            currentSegment.editInfo.relightType = 1;
        }
    }

    void setPresetType() {
        if (currentSegment != null) {
            currentSegment.editInfo.relightType = 0;
        }
    }

    /**
     * Rolls back to the saved snapshot, then reselects at the play time and refreshes buttons and
     * models.
     */
    void restoreAndRefresh() {
        restoreSavedSegments();
        selectSegmentAtTime(getPlayTime());
        updateButtons();
        syncModelsFromSegment();
    }

    /**
     * Gives preset type 0 when nothing is selected.
     */
    int getCurrentRelightType() {
        return currentSegment != null ? currentSegment.editInfo.relightType : 0;
    }

    /**
     * Switches to the other page, hides the overlay and updates the pro tip.
     */
    public void toggleMode() {
        if (mode == 0) {
            switchToManualMode();
        } else {
            switchToPresetMode();
        }
        refreshControlView();
        updateProState();
    }

    /**
     * Segment effects are updated first, the effect refresh runs on the render thread, and the
     * overlay is hidden.
     */
    void refreshRender() {
        editor.updateSegmentEffects();
        editor.runOnRenderThread(() -> editor.refreshEffect());
        refreshControlView();
    }

    /**
     * The pro tip is keyed by 41 and reflects hasProEffect.
     */
    void updateProState() {
        activity.updateProTip(41, hasProEffect(), false);
    }

    @Override
    protected void onPanelCreated() {
        super.onPanelCreated();
        initPanels();
    }

    /**
     * Preset-type segments are enabled on the timeline, the tip view is attached once, the segment
     * at the play time is selected, listeners are set and history is seeded before the overlay
     * points and sub-panels are shown. The feature intent, or else enterEditMode, chooses the page
     * last.
     */
    @Override
    protected void onPanelShow() {
        super.onPanelShow();

        setSegmentsEnabled(0, true);
        if (overlapTipView.getParent() == null) {
            getOverlayLayout().addView(overlapTipView);
        }
        selectSegmentAtTime(getPlayTime());
        addButton.setOnClickListener(onAddClick);
        clearButton.setOnClickListener(onClearClick);
        pushCurrentStep();
        updateUndoRedo();
        showControlView();

        refreshAfterStep();
        showGuide();
        updateEditEnabled(true);
        AiBeautyManager.getInstance().pause();
        AiBeautyManager.getInstance().clear();
        presetPanel.onPanelShow();
        manualPanel.onPanelShow();
        syncModelsFromSegment();
        boolean intentProcess = initFromFeatureIntent();
        if (!intentProcess) {
            enterEditMode();
        }
        updateOverlapTip(false);
        EventReporter.report("relight", "4.3.0");
    }

    /**
     * Undoes what show set up: listeners are detached, preset-type segments are disabled, and the
     * selection is cleared so the next show reselects. Effect visibility then falls back to
     * whether the pool holds edited segments.
     */
    @Override
    protected void onPanelHidden() {
        super.onPanelHidden();
        presetPanel.onPanelHidden();
        manualPanel.onPanelHidden();
        setFaceDetectVisible(false);
        clearButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        addButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);
        activity.touchLayer.setTouchable(true);
        setSegmentsEnabled(0, false);
        currentSegment = null;
        getOverlayLayout().removeView(overlapTipView);
        updateEditEnabled(false);
        updateOverlapTip(true);
        refreshControlView();
        updateProState();
    }

    /**
     * The preset panel gets the first chance to consume back.
     */
    @Override
    public boolean interceptBack() {
        if (presetPanel.interceptBack()) return true;
        return super.interceptBack();
    }

    /**
     * Does nothing until the panel has been initialized.
     */
    @Override
    public void onPanelPaused() {
        if (isInitialized()) {
            updateProState();
            if (presetPanel != null && manualPanel != null) {
                manualPanel.onPanelPaused();
                presetPanel.onPanelPaused();
            }
        }
    }

    @Override
    public void onPanelResume() {
        super.onPanelResume();
        if (manualPanel != null) {
            manualPanel.onPanelResume();
        }
    }

    @Override
    public void onSeekStart() {
        if (manualPanel != null && presetPanel != null) {
            manualPanel.onSeekStart();
            presetPanel.onSeekStart();
        }
    }

    @Override
    public void onSeekEnd() {
        super.onSeekEnd();
        if (manualPanel != null) {
            manualPanel.onSeekEnd();
        }
    }

    /**
     * Since isTimeAdvanced returns true, the refresh and sub-panel updates run on every time
     * change while shown and not busy; the overlap tip stays hidden during time changes.
     */
    @Override
    public void onTimeChanged(long currentTimeUs) {
        if (isShowing() && !isBusy()) {
            boolean advanced = isTimeAdvanced(currentTimeUs);
            boolean userSelected = selectSegmentAtTime(currentTimeUs) || advanced;
            refreshControlView();
            if (userSelected) {
                refreshAfterStep();
                manualPanel.onTimeChanged();
                presetPanel.onTimeChanged();
            }
            updateOverlapTip(true);
        }
    }

    @Override
    public void onTimelineChanged() {
        refreshControlView();
    }

    /**
     * Returns false when the segment at the time is already selected, including when both are
     * null. Otherwise it moves the selection marks on the timeline, re-points the models and hides
     * the tip.
     */
    public boolean selectSegmentAtTime(long time) {
        EditSegment<RelightEditInfo> segment = SegmentPool.getInstance().findContainTimeRelightSegment(time);
        if (segment == currentSegment)
            return false;
        if (currentSegment != null) {
            activity.getSegmentController().setSegmentSelected(currentSegment.id, false);
        }
        if (segment != null) {
            activity.getSegmentController().setSegmentSelected(segment.id, true);
        }
        currentSegment = segment;
        syncModelsFromSegment();
        updateOverlapTip(true);
        return true;
    }

    /**
     * Add and clear are visible only when at least one relight segment exists; clear is enabled
     * only with a selection.
     */
    void updateButtons() {
        List<Integer> ids = SegmentPool.getInstance().findRelightSegmentsId();
        boolean hasSegment = ids.size() > 0;
        clearButton.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
        addButton.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
        updateClearEnabled();
    }

    /**
     * Always hides first. The tip shows only when not asked to hide, the panel is showing,
     * playback is stopped, and the segment under the play time is a different object from the
     * selected one.
     */
    void updateOverlapTip(boolean hide) {
        overlapTipView.setVisibility(View.INVISIBLE);
        if (!hide && isShowing() && !activity.isPlaying()) {
            EditSegment<RelightEditInfo> inner = SegmentPool.getInstance()
                    .findContainTimeRelightSegment(getPlayTime());
            if (inner != null && currentSegment != null && inner != currentSegment) {
                overlapTipView.setVisibility(View.VISIBLE);
                getOverlayLayout().bringChildToFront(overlapTipView);
            }
        }
    }

    /**
     * In preset mode the selection is refreshed first; if nothing is selected, the add listener
     * runs, which does nothing while the editor is not ready.
     */
    void prepareEdit() {
        activity.setEdited(true);
        if (mode == 0) {
            selectSegmentAtTime(getPlayTime());
        }
        if (currentSegment == null) {
            addButton.callOnClick();
        }
    }

    /**
     * A selected manual light takes priority over a preset ambience selection; null before
     * initialization or when neither is selected.
     */
    @Override
    public PanelType currentLightType() {
        if (isInitialized() && manualPanel.isLightSelected()) {
            return manualPanel.getLightType();
        } else if (isInitialized() && presetPanel.isAmbienceSelected()) {
            return PanelType.AMBIENCE_LAMP;
        }
        return null;
    }

    /**
     * While showing, the selected segment is checked first, then every pool segment, skipping null
     * entries.
     */
    @Override
    public boolean hasProEffect() {
        if (isShowing() && currentSegment != null) {
            if (hasRelightEffect(currentSegment.editInfo)) {
                return true;
            }
        }
        for (EditSegment<RelightEditInfo> seg : SegmentPool.getInstance().getRelightSegmentList()) {
            if (seg == null || seg.editInfo == null) {
                continue;
            }
            if (hasRelightEffect(seg.editInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only for an update feature intent whose menuId equals the given panel value. The flag
     * is purchase for pro intents and update otherwise, so an intent named glow that is not pro
     * reports glow_update_done. Presets count for any segment with a non-zero preset, manual
     * effects only for manual-type segments.
     */
    @Override
    protected void reportUpdateDone(int curEditPanel, boolean hasEdit) {
        if (activity.editMedia.featureIntent == null || !activity.editMedia.featureIntent.fromUpdate()
                || activity.editMedia.featureIntent.menuId != curEditPanel) {
            return;
        }
        String purchaseFlag = "update";
        if (activity.editMedia.featureIntent.pro) {
            purchaseFlag = "purchase";
        }

        List<EditSegment<RelightEditInfo>> segments =
                SegmentPool.getInstance().getRelightSegmentList();
        boolean usePreset = false;
        boolean useProjector = false;
        for (EditSegment<RelightEditInfo> seg : segments) {
            if (seg.editInfo != null && seg.editInfo.presetModel != null) {
                RelightPresetBean bean = RelightPresetManager.getPreset(
                        seg.editInfo.presetModel.presetId);
                if (bean != null && bean.getPresetId() != 0) {
                    usePreset = true;
                    if (bean.isProjector())
                        useProjector = true;
                }
            }
        }

        boolean hasEffect = false;
        for (EditSegment<RelightEditInfo> seg : segments) {
            if (seg.editInfo != null && seg.editInfo.manualModel != null
                    && seg.editInfo.manualModel.hasAnyEffect()
                    && seg.editInfo.relightType == 1) {
                hasEffect = true;
            }
        }
        String updatePanelDoneString = String.format("%s_%s_done", activity.editMedia.featureIntent.name, purchaseFlag);

        EventReporter.report(updatePanelDoneString, "2.9.0");
        if (useProjector) {
            EventReporter.report(String.format("%s_%s_donewithedit", "projector", purchaseFlag), "2.9.0");
        }

        if (hasEffect) {
            EventReporter.report(String.format("%s_%s_donewithedit", "relight1", purchaseFlag), "2.9.0");
        }
        if (usePreset) {
            EventReporter.report(String.format("%s_%s_donewithedit", "preset", purchaseFlag), "2.9.0");
        }
    }

    /**
     * Same gate as reportUpdateDone. The projector event here depends on preset type 4, and the
     * events read, for example, projector_purchase_save.
     */
    @Override
    protected void reportUpdateSave(int curEditPanel, boolean hasEdit) {
        if (activity.editMedia.featureIntent == null || !activity.editMedia.featureIntent.fromUpdate()
                || activity.editMedia.featureIntent.menuId != curEditPanel) {
            return;
        }
        List<EditSegment<RelightEditInfo>> segments =
                SegmentPool.getInstance().getRelightSegmentList();
        boolean usePreset = false;
        boolean useSys = false;
        for (EditSegment<RelightEditInfo> seg : segments) {
            if (seg.editInfo != null) {
                RelightPresetBean presetBean = RelightPresetManager.getPreset(
                        seg.editInfo.presetModel.presetId);
                if (presetBean != null && presetBean.getPresetId() != 0) {
                    usePreset = true;
                    if (presetBean.getPresetType() == 4) {
                        useSys = true;
                    }
                }
            }
        }

        boolean hasEffect = false;
        for (EditSegment<RelightEditInfo> seg : segments) {
            if (seg.editInfo != null && seg.editInfo.manualModel != null
                    && seg.editInfo.manualModel.hasAnyEffect()
                    && seg.editInfo.relightType == 1) {
                hasEffect = true;
            }
        }

        if (useSys) {
            EventReporter.report(String.format("%s_%s_save", "projector", activity.editMedia.featureIntent.pro ? "purchase" : "update"), "2.9.0");
        }
        if (hasEffect) {
            EventReporter.report(String.format("%s_%s_save", "relight1", activity.editMedia.featureIntent.pro ? "purchase" : "update"), "2.9.0");
        }

        if (usePreset) {
            EventReporter.report(String.format("%s_%s_save", "presets", activity.editMedia.featureIntent.pro ? "purchase" : "update"), "2.9.0");
        }
    }

    /**
     * Releases both sub-panels and then the overlay control view.
     */
    @Override
    public void onPanelDestroy() {
        super.onPanelDestroy();
        if (presetPanel != null) {
            presetPanel.onDestroy();
        }
        if (manualPanel != null) {
            manualPanel.onDestroy();
        }
        releaseControlView();
    }

}
