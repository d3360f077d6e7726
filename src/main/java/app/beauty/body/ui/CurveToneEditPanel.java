/*
 * Edits per-segment tone curves over a video timeline, one curve setting per time segment kept in
 * the shared SegmentPool. onShow seeds a local undo stack with the activity's current curve-tone
 * step, makes sure a segment covers the playhead, and syncs the curve view and channel buttons.
 * Edits from the CurveView callback or the channel buttons write straight into curSegment's edit
 * info, and each finished gesture pushes a deep snapshot of every curve segment. Undo, redo and
 * outside step changes replay a snapshot through applyStepSegments, which reconciles the pool and
 * the progress-bar mantles with it. onExit hands the last local step back to the activity.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.CurveToneEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.CurveView;

import app.billing.EventReporter;
import app.util.FontManager;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.beauty.body.base.DetectTipPanel;
import app.ui.binding.RgbPanelBinding;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class CurveToneEditPanel extends DetectTipPanel {
    /**
     * Set in onViewInflated; the channel and selection methods dereference it, so they need the
     * panel inflated first.
     */
    public RgbPanelBinding binding;
    /**
     * Local history of pool snapshots. Its first entry is whatever the activity held for this edit
     * type when the panel was shown, possibly null. It is cleared on reset and on exit.
     */
    public final StepStacker<SegmentStep<CurveToneEditInfo>> stepStacker = new StepStacker<>();

    public final int initialIndex = 0;

    public CurveToneEditPanel(final VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onShow() {
        super.onShow();

        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_curve_tone));
        setSegmentsVisible(true);
        setCurveViewVisible(true);
        // The baseline is pushed before ensureCurveSegment. A segment created on show then gets
        // its own snapshot above it, so undo can return to the state before showing.
        pushInitialStep();
        if (curSegment == null) {
            ensureCurveSegment();
        }
        // Returns false without redrawing when the segment at the playhead is already current.
        selectSegmentAt(getCurrentPosition());
        refreshCurveView();
        updateUndoRedoState();
        // Passing true turns the renderer on while the panel is open, whether or not any curve has
        // been changed.
        updateCurveUsedFlag(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        setSegmentsVisible(false);
        setCurveViewVisible(false);
        toolLayout.setVisibility(View.GONE);
        // Dropping the selection makes the next show pick the segment again and re-highlight its
        // mantle.
        curSegment = null;
        // With false, the renderer stays on only if some segment really has curve adjustments.
        updateCurveUsedFlag(false);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Runs after the superclass exit so the final local step reaches the activity last.
        restoreStepAfterExit();
    }

    @Override
    public int getStubId() {
        return R.id.stub_curve_tone_panel;
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();
        binding = RgbPanelBinding.bind(panelView);
        binding.cvRgbContainer.setOnClickListener(this::onChannelClick);
        binding.cvRContainer.setOnClickListener(this::onChannelClick);
        binding.cvGContainer.setOnClickListener(this::onChannelClick);
        binding.cvBContainer.setOnClickListener(this::onChannelClick);
        binding.tvRgbTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvRTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvGTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvBTitle.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());

        // The curve view is sized from the container here. A container not yet laid out measures
        // zero, and the 40dp minimum then applies.
        initCurveViews();

        // The four viewport values are passed through in array order.
        int[] safeArea = editHost.getViewportHelper().getViewport();
        activity.getEditorHandler().setupImage(safeArea[0], safeArea[1], safeArea[2], safeArea[3]);
    }

    @Override
    public void onReset() {
        super.onReset();
        // Restores the pool to the activity's current curve step, then drops local history. No
        // undo baseline exists again until the next onShow.
        applyStepSegments((SegmentStep<CurveToneEditInfo>) activity.peekStep(FuncType.CURVE_TONE));
        stepStacker.clear();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // A null step passes through and, applied, clears every curve segment. Steps of other edit
        // types are ignored.
        if (step != null && step.editType != FuncType.CURVE_TONE) {
            return;
        }

        // While hidden, the incoming step is applied as given. While shown, the panel replays the
        // entry returned by its own stacker's next() instead.
        if (!isPanelShowing()) {
            applyStepSegments((SegmentStep<CurveToneEditInfo>) step);
            return;
        }

        applyStepSegments(stepStacker.next());
        selectSegmentAndRefresh(getCurrentPosition());
        updateUndoRedoState();
        refreshCurveView();
    }

    @Override
    public void onStepApplied(EditStep step) {
        applyStepSegments((SegmentStep<CurveToneEditInfo>) step);
    }

    @Override
    public void onStepReplaced(EditStep step, EditStep prevStep) {
        if (!isPanelShowing()) {
            // Only apply when both steps belong to the curve tone edit
            if ((step != null && step.editType == FuncType.CURVE_TONE) && (prevStep == null || prevStep.editType == FuncType.CURVE_TONE)) {
                applyStepSegments((SegmentStep<CurveToneEditInfo>) prevStep);
            }
            return;
        }

        // While shown, the step comes from the local stack's prev(), not from the arguments.
        applyStepSegments(stepStacker.prev());
        selectSegmentAndRefresh(getCurrentPosition());
        updateUndoRedoState();
        refreshCurveView();
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
        List<EditSegment<CurveToneEditInfo>> segments = SegmentPool.getInstance().getCurveToneSegmentList();
        // Reports at most one save event per save, and only when at least one segment has curve
        // adjustments. An empty or null list reports nothing.
        if (segments == null || segments.size() == 0) {
            return;
        }
        for (EditSegment<CurveToneEditInfo> segment : segments) {
            if (segment != null && segment.editInfo != null && segment.editInfo.isCurveAdjustUsed()) {
                EventReporter.logCurveToneSaved();
                return;
            }
        }
    }

    @Override
    public void onTimeChanged(long now) {
        if (!isPanelShowing() || isActivityGone()) {
            return;
        }
        // Refreshes only when the covering segment changes, not on every tick.
        if (selectSegmentAt(now)) {
            refreshCurveView();
        }
    }

    @Override
    public void onTimeSeek(long now) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }
        // The posted task reads getCurrentPosition when it runs, not the now argument.
        ThreadUtils.post(CurveToneEditPanel.this::syncSegmentAtPlayhead);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        // Hold to compare with the original, release to show the curve effect again
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Pressing shows the picture without curves.
            editHost.getCurveToneRenderer().setCurveEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release, curves come back only if the panel is still showing.
            editHost.getCurveToneRenderer().setCurveEnabled(isPanelShowing());
        }
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        if (!isPanelShowing()) {
            return;
        }

        activity.getProgressBar().updateTick();
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {

    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {

    }

    // ====================== Data ======================

    public EditSegment<CurveToneEditInfo> curSegment;

    /**
     * Returns true when a segment covers the playhead or one could be created. Playback is stopped
     * before createCurveSegment reads the progress bar's time. A snapshot is pushed only on
     * successful creation, so a failed attempt adds no undo entry.
     */
    public final boolean ensureCurveSegment() {
        selectSegmentAt(getCurrentPosition());
        if (curSegment == null) {
            activity.stopPlayback(true);
            if (createCurveSegment()) {
                pushSnapshot();
            }
        }
        return curSegment != null;
    }

    /**
     * Start is 0 unless isValidSelection rejects the id list, in which case it is the playhead.
     * End is the start of the next segment after that, or the clip duration. Example: duration
     * 10s, playhead 3s, next segment at 7s, giving a 3s–7s segment. Settings are copied from a
     * segment covering the start time, if any; otherwise fresh info with targetIndex 0 is used.
     */
    public final boolean createCurveSegment() {
        long startTime = 0;
        List<Integer> curveToneSegmentsId = SegmentPool.getInstance().findCurveToneSegmentsId(0);
        if (!isValidSelection(curveToneSegmentsId)) {
            startTime = activity.getProgressBar().getCurrentTimeUs();
        }

        long duration = editHost.getDuration();
        EditSegment<CurveToneEditInfo> nextSegment = SegmentPool.getInstance().findNextCurveToneSegment(startTime, 0);
        long endTime = duration;
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        }
        // When checkSegmentLength rejects the span, nothing is added and curSegment is left
        // unchanged.
        if (!checkSegmentLength(startTime, endTime)) {
            return false;
        }

        EditSegment<CurveToneEditInfo> newSegment;
        EditSegment<CurveToneEditInfo> segment = SegmentPool.getInstance().findContainTimeCurveToneSegment(startTime, 0);
        if (segment != null) {
            // instanceCopy(false) is used here, unlike the true passed for snapshots and step
            // copies.
            newSegment = segment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            CurveToneEditInfo info = new CurveToneEditInfo();
            info.targetIndex = 0;
            newSegment.editInfo = info;
        }

        SegmentPool.getInstance().addCurveToneSegment(newSegment);
        activity.getProgressBar().saveMantle(newSegment.id, newSegment.startTime, newSegment.endTime, duration, true);
        // The new segment becomes current directly, without selectSegmentAt, so its mantle state
        // comes from saveMantle's last argument.
        curSegment = newSegment;
        return true;
    }

    /**
     * Returns true only when the selection moves to a different segment. If no segment covers the
     * time, curSegment keeps its old value and false is returned. On a change, the old mantle is
     * unhighlighted before the new one is highlighted.
     */
    public final boolean selectSegmentAt(long time) {
        EditSegment<CurveToneEditInfo> segment = SegmentPool.getInstance().findContainTimeCurveToneSegment(time, 0);
        if (segment == null) {
            return false;
        }
        if (segment != curSegment) {
            if (curSegment != null) {
                activity.getProgressBar().drawMantle(curSegment.id, false);
            }
            activity.getProgressBar().drawMantle(segment.id, true);
        } else {
            return false;
        }
        curSegment = segment;
        return true;
    }

    public final void selectSegmentAndRefresh(long time) {
        if (selectSegmentAt(time)) {
            // Playback pauses only when the selection actually moved.
            activity.pausePlayback();
        }
    }

    private void syncSegmentAtPlayhead() {
        if (selectSegmentAt(getCurrentPosition())) {
            refreshCurveView();
        }
    }

    public final void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteCurveToneSegment(segmentId);
        // Clears the selection when it was the deleted segment, so later edits don't go to a
        // segment no longer in the pool.
        if (curSegment != null && curSegment.id == segmentId) {
            curSegment = null;
        }
        activity.getProgressBar().drawMantleId(segmentId);
    }

    public final void updateUndoRedoState() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * When inactive, scans the pool and stops at the first segment whose curve adjustments are
     * used; segments with null info are skipped. Example: [null info, unused, used] turns curves
     * on. An empty list turns them off.
     */
    public final void updateCurveUsedFlag(boolean active) {
        if (active) {
            editHost.getCurveToneRenderer().setCurveEnabled(true);
            return;
        }
        List<EditSegment<CurveToneEditInfo>> segments = SegmentPool.getInstance().getCurveToneSegmentList();
        boolean used = false;
        for (EditSegment<CurveToneEditInfo> segment : segments) {
            if (segment.editInfo == null) {
                continue;
            }
            used = segment.editInfo.isCurveAdjustUsed();
            if (used) {
                break;
            }
        }
        editHost.getCurveToneRenderer().setCurveEnabled(used);
    }

    // ====================== 曲线 UI ======================

    public LinearLayout toolLayout;

    public CurveView curveView;

    /**
     * Each view is built once behind a null check, so inflating again adds no duplicates. The tool
     * strip is centred across the activity's surface container, starts GONE, and resets the curve
     * when tapped.
     */
    public final void initCurveViews() {
        if (toolLayout == null) {
            toolLayout = new LinearLayout(activity);
            toolLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            textView.setTextColor(Color.parseColor("#ff928b85"));
            textView.setText(getString(R.string.menu_curve_tone));
            textView.setGravity(Gravity.CENTER);
            toolLayout.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(R.drawable.edit_tab_btn_hsl_revocation);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            toolLayout.addView(imageView, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(24.0F), ViewGroup.LayoutParams.MATCH_PARENT));

            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            activity.surfaceContainer.addView(toolLayout, lp);

            toolLayout.setVisibility(View.GONE);
            toolLayout.setOnClickListener(this::onResetClick);
        }

        if (curveView == null) {
            curveView = new CurveView(activity);
            // Square side is 90% of the container's shorter edge. Example: 1080×800 px gives 720
            // px, never less than 40dp.
            float size = 0.9f * Math.min(getContainer().getWidth(), getContainer().getHeight());
            size = Math.max(size, ScreenUtils.dpToPx(40.0F));
            int sizePx = (int) size;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = Gravity.CENTER;
            getContainer().addView(curveView, lp);
            curveView.setVisibility(View.GONE);
            curveView.setCallback(new CurveView.TouchCallback() {

                @Override
                public void onTouchDown() {
                    activity.pausePlayback();
                }

                @Override
                public void onCurveChanged(int colorType, List<PointF> points) {
                    // ensureCurveSegment may create a segment mid-drag and push its snapshot.
                    if (!ensureCurveSegment() || curSegment == null) {
                        return;
                    }
                    CurveToneEditInfo editInfo = curSegment.editInfo;
                    // Writes into the pool's own segment object, so the preview follows the drag
                    // without a snapshot per move.
                    editInfo.curveValueForEdit.setColorType(colorType);
                    editInfo.curveValueForEdit.getValue(colorType).setAllPoints(points);
                    hideEditPanel();
                }

                @Override
                public void onTouchUp() {
                    // One undo entry per gesture, taken when the finger lifts.
                    pushSnapshot();
                    updateUndoRedoState();
                    updateToolVisibility();
                    hideEditPanel();
                }
            });
        }
    }

    /**
     * The reset strip and the duration label swap: the strip shows only when the current segment
     * has curve adjustments. INVISIBLE keeps their layout space.
     */
    public final void updateToolVisibility() {
        if (curSegment == null) {
            if (toolLayout != null) {
                toolLayout.setVisibility(View.INVISIBLE);
            }
            activity.durationText.setVisibility(View.VISIBLE);
            return;
        }
        boolean used = curSegment.editInfo != null && curSegment.editInfo.isCurveAdjustUsed();
        if (toolLayout != null) {
            toolLayout.setVisibility(used ? View.VISIBLE : View.INVISIBLE);
        }
        activity.durationText.setVisibility(used ? View.INVISIBLE : View.VISIBLE);
    }

    private void onResetClick(View view) {
        resetCurve();
    }

    public final void onChannelClick(View view) {
        if (!ensureCurveSegment() || curSegment == null) {
            return;
        }

        CurveToneEditInfo editInfo = curSegment.editInfo;
        // Color types: 0 = RGB, 1 = red, 2 = green, 3 = blue
        if (view == binding.cvRgbContainer) {
            editInfo.curveValueForEdit.setColorType(0);
        } else if (view == binding.cvRContainer) {
            editInfo.curveValueForEdit.setColorType(1);
        } else if (view == binding.cvGContainer) {
            editInfo.curveValueForEdit.setColorType(2);
        } else if (view == binding.cvBContainer) {
            editInfo.curveValueForEdit.setColorType(3);
        }
        // A channel switch counts as its own undo step.
        pushSnapshot();
        updateUndoRedoState();
        updateChannelSelection(editInfo.curveValueForEdit.getColorType());
        if (curveView != null) {
            curveView.setCurveValue(editInfo.curveValueForEdit);
        }
        activity.pausePlayback();
    }

    public final void resetCurve() {
        resetInterceptMoment();
        // With no covering segment, ensureCurveSegment may create one just to reset it, pushing
        // two snapshots.
        activity.stopPlayback(true);
        if (!ensureCurveSegment() || curSegment == null) {
            return;
        }
        curSegment.editInfo.resetCurveAdjust();
        pushSnapshot();
        refreshCurveView();
        updateUndoRedoState();
        updateToolVisibility();
        hideEditPanel();
    }

    /**
     * First shows a mask over every channel whose curve changed. Then it selects the requested
     * container and hides that one's mask. Example: red and blue changed, type 1 selects R, hides
     * R's mask and leaves B's visible. Types outside 0–3 leave selection states untouched.
     */
    public final void updateChannelSelection(int colorType) {
        if (curSegment != null) {
            CurveToneEditInfo editInfo = curSegment.editInfo;
            binding.vRgbBgMask.setVisibility(editInfo.curveValueForEdit.getRgbValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
            binding.vRBgMask.setVisibility(editInfo.curveValueForEdit.getRedValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
            binding.vGBgMask.setVisibility(editInfo.curveValueForEdit.getGreenValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
            binding.vBBgMask.setVisibility(editInfo.curveValueForEdit.getBlueValue().isChanged() ? View.VISIBLE : View.INVISIBLE);
        }

        if (colorType == 0) {
            binding.cvRgbContainer.setSelected(true);
            binding.cvRContainer.setSelected(false);
            binding.cvGContainer.setSelected(false);
            binding.cvBContainer.setSelected(false);
            binding.vRgbBgMask.setVisibility(View.INVISIBLE);
        } else if (colorType == 1) {
            binding.cvRgbContainer.setSelected(false);
            binding.cvRContainer.setSelected(true);
            binding.cvGContainer.setSelected(false);
            binding.cvBContainer.setSelected(false);
            binding.vRBgMask.setVisibility(View.INVISIBLE);
        } else if (colorType == 2) {
            binding.cvRgbContainer.setSelected(false);
            binding.cvRContainer.setSelected(false);
            binding.cvGContainer.setSelected(true);
            binding.cvBContainer.setSelected(false);
            binding.vGBgMask.setVisibility(View.INVISIBLE);
        } else if (colorType == 3) {
            binding.cvRgbContainer.setSelected(false);
            binding.cvRContainer.setSelected(false);
            binding.cvGContainer.setSelected(false);
            binding.cvBContainer.setSelected(true);
            binding.vBBgMask.setVisibility(View.INVISIBLE);
        }
    }

    public final void setCurveViewVisible(boolean visible) {
        if (curveView != null) {
            // Hides with INVISIBLE, whereas initCurveViews starts the view GONE.
            curveView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void refreshCurveView() {
        // With no segment, the RGB channel is selected and the tool strip hidden.
        if (curSegment == null) {
            updateChannelSelection(0);
            updateToolVisibility();
            return;
        }
        CurveToneEditInfo editInfo = curSegment.editInfo;
        if (curveView != null) {
            curveView.setCurveValue(editInfo.curveValueForEdit);
        }
        updateChannelSelection(editInfo.curveValueForEdit.getColorType());
        updateToolVisibility();
    }

    /**
     * Copies values into the pool's segment with the same id instead of replacing it, so a
     * curSegment reference stays valid. applyStepSegments calls it only for ids it found in the
     * pool.
     */
    public final void updateSegmentValue(EditSegment<CurveToneEditInfo> segment) {
        if (segment == null || segment.editInfo == null || segment.editInfo.curveValueForEdit == null) {
            return;
        }
        EditSegment<CurveToneEditInfo> target = SegmentPool.getInstance().findCurveToneSegment(segment.id);
        target.editInfo.updateCurveValue(segment.editInfo);
        target.startTime = segment.startTime;
        target.endTime = segment.endTime;
        activity.getProgressBar().addMantleRange(segment.id, segment.startTime, segment.endTime);
    }

    // ====================== StepStack ======================

    public final void restoreStepAfterExit() {
        // The stack is cleared first. Its top step is pushed to the activity only if it is not the
        // very object the activity already holds.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(FuncType.CURVE_TONE)) {
            activity.pushStep(step);
        }
    }

    public final void pushInitialStep() {
        // May push null when the activity has no curve step; replaying null deletes all segments.
        stepStacker.push((SegmentStep<CurveToneEditInfo>) activity.peekStep(FuncType.CURVE_TONE));
    }

    public final void pushSnapshot() {
        List<EditSegment<CurveToneEditInfo>> list = SegmentPool.getInstance().getCurveToneSegmentList();
        List<EditSegment<CurveToneEditInfo>> newList = new ArrayList<>(list.size());
        for (EditSegment<CurveToneEditInfo> segment : list) {
            // Deep copies, so later live edits in the pool don't alter recorded history.
            newList.add(segment.instanceCopy(true));
        }
        SegmentStep<CurveToneEditInfo> newStep = new SegmentStep<>(FuncType.CURVE_TONE, newList, 0);
        stepStacker.push(newStep);
        updateUndoRedoState();
    }

    /**
     * Reconciles the pool with the step. A null step deletes everything. Otherwise ids in both are
     * updated, step segments missing from the pool are added as copies, and pool ids absent from
     * the step are deleted. Example: pool {1,2}, step {2,3} updates 2, adds 3, deletes 1.
     * existingIds is read before adding, so new copies are never deleted.
     */
    public final void applyStepSegments(SegmentStep<CurveToneEditInfo> step) {
        List<Integer> existingIds = SegmentPool.getInstance().findCurveToneSegmentsId();
        if (step == null || step.segments == null) {
            for (Integer id : existingIds) {
                deleteSegment(id);
            }
            updateCurveUsedFlag(isPanelShowing());
        } else {
            for (EditSegment<CurveToneEditInfo> segment : step.segments) {
                boolean contains = false;
                for (Integer id : existingIds) {
                    if (segment.id == id) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    updateSegmentValue(segment);
                } else {
                    addSegmentCopy(segment);
                }
            }
            for (Integer id : existingIds) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
            updateCurveUsedFlag(isPanelShowing());
        }
        hideEditPanel();
    }

    public final void setSegmentsVisible(boolean visible) {
        List<Integer> curveSegmentIds = SegmentPool.getInstance().findCurveToneSegmentsId(0);
        activity.getProgressBar().drawMantles(curveSegmentIds, visible, -1);
    }

    public final void addSegmentCopy(EditSegment<CurveToneEditInfo> segment) {
        // The pool keeps its own copy, so the step's instance stays untouched. The mantle is shown
        // only for targetIndex 0 segments while the panel shows.
        SegmentPool.getInstance().addCurveToneSegment(segment.instanceCopy(true));
        boolean show = segment.editInfo.targetIndex == 0 && isPanelShowing();
        activity.getProgressBar().buildMantle(segment.id, segment.startTime, segment.endTime, editHost.getDuration(), show, false);
    }

    @Override
    public int getStepId() {
        return FuncType.CURVE_TONE;
    }

    @Override
    public Tutorials getTutorial() {
        // No tutorial is offered for this panel.
        return null;
    }
}
