/*
 * Drives a video-editor panel that stretches the frame over time segments and can keep faces or
 * hand-placed circles from being distorted. Menu taps, seek bar drags and control-view gestures
 * write settings into the current EditSegment, which is the pooled segment under the playhead.
 * Each finished gesture deep-copies every free-stretch segment into a local StepStacker so undo
 * and redo work while the panel is open. On exit the newest local step is pushed to the activity,
 * and steps from the activity are turned back into pool segments by applyStepSegments. Face
 * rectangles for the automatic circles come from a background skin scan of a captured frame, and
 * the results are posted back to the UI thread.
 */
package app.beauty.body.ui;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FreeStretchEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.manual.FreeStretchControlView;
import com.prilaren.album.view.SmartRecyclerView;

import app.view.BubbleTextFormatter;
import app.beauty.body.base.DetectTipPanel;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.detect.cache.DetectUtils;
import app.portrait.face.PortraitFaceUtil;
import app.render.effect.EditBgFilter;
import app.render.effect.VideoDrawer;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.MenuListAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.FreeStretchTipBinding;
import app.util.FaceRectUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FreeStretchPanel extends DetectTipPanel {
    private static final String TAG = "EditFreeStretchPanel";
    /**
     * Target index passed to the pool and progress-bar lookups; addSegment highlights a restored
     * segment only when its targetIndex equals this value.
     */
    public final int SEGMENT_INDEX = 0;
    
    public ConstraintLayout container;
    public SmartRecyclerView menuRecycler;
    public FreeStretchControlView controlView;
    public AdjustBubbleSeekBar adjustSeekBar;
    public MenuAdapter3 menuAdapter;
    /**
     * Inflated on the first call to showProtectHead and then reused; it stays null until a manual
     * mode other than 0 is set.
     */
    public View protectHead;
    
    /**
     * Once initMenu has run it holds four entries in a fixed order: direction at 0, a divider at
     * 1, auto at 2 and manual at 3. Every icon setter checks for a size of exactly 4 and indexes
     * by these positions, so reordering the list here breaks them.
     */
    public final List<MenuBean> menuBeans = new ArrayList<>(4);
    public boolean autoOn = true;
    public boolean vertical;
    /**
     * Moves 0 → 1 → 2 → 3 and back to 0 on each manual tap.
     */
    public int manualMode = 0; // 0初始 1 一个点 2两个点 3三个点
    /**
     * Grows on every showProtectHead call; a delayed hide acts only if its captured value still
     * matches, so only the newest show can hide the view.
     */
    public int protectHeadShowId;
    public boolean guideShown;
    /**
     * The pool segment that covers the playhead and receives edits, or null when none covers it.
     * selectSegmentAt, createSegment, deleteSegment and onHide change it.
     */
    public EditSegment<FreeStretchEditInfo> currentSegment;
    /**
     * Local history while the panel is open. onShow seeds it with the activity's current step,
     * each finished edit pushes a full snapshot, and commitPendingStep or onReset empties it.
     */
    public final StepStacker<SegmentStep<FreeStretchEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Set once any face-feature lookup returns data, so checkFaceData stops querying after that.
     */
    public boolean faceDataReady;
    /**
     * True only when some segment is adjusted and VipManager reports the feature as not open;
     * isTouchBlocked returns it.
     */
    public boolean hasAdjustment;

    public FreeStretchTipBinding binding;
    public final SelectableAdapter.SelectionListener<MenuBean> menuItemListener = new FreeStretchMenuSelectListener(this);
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Fires while dragging, so the segment's scale follows the thumb live; no snapshot is
            // taken until the drag ends.
            applyScale(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // A drag with no segment under the playhead first tries to create one that runs from
            // the target time to the next segment or to the end of the video.
            if (currentSegment == null) {
                createSegment();
            }
            activity.setAdjusting(true);
            setControlVisible(false);
            // If createSegment was rejected by checkSegmentLength, currentSegment is still null
            // and the else branch tries to pick up an existing segment at the playhead.
            if (currentSegment != null) {
                activity.pausePlayback();
            } else if (editHost != null){
                if (selectSegmentAt(getCurrentPosition())) {
                    syncFromSegment();
                    activity.pausePlayback();
                } else {
                    selectSegmentOnPlayhead();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            setControlVisible(true);
            // With no segment to hold the value, the thumb goes back to 0 so the bar never shows a
            // scale that was not stored.
            if (currentSegment == null) {
                seekBar.setProgressInternal(0, false);
            } else {
                applyScale(seekBar, seekBar.getProgress());
                refreshMenuState();
                // A press and release without movement records no undo step.
                if (seekBar.hasProgressChanged()) {
                    saveSnapshotStep();
                }
            }
        }
    };
    public final FreeStretchControlView.ControlListener controlListener = new FreeStretchControlView.ControlListener() {
        @Override
        public void onStart() {
            activity.setAdjusting(true);
        }

        @Override
        public void onChange() {
            // When TapGuard.skipFrame() returns true this callback is skipped, so not every change
            // event writes the control-view state back into the segment.
            if (!TapGuard.skipFrame()) {
                saveCurrentSegment();
                hideEditPanel();
            }
        }

        @Override
        public void onEnd() {
            activity.setAdjusting(false);
            // Without a segment there is nowhere to save the gesture, so no snapshot is pushed.
            if (currentSegment == null) {
                return;
            }
            saveCurrentSegment();
            hideEditPanel();
            saveSnapshotStep();
        }
    };


    public FreeStretchPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStepId() {
        return FuncType.FREE_STRETCH;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.STRETCH;
    }

    @Override
    public int getStubId() {
        return R.id.stub_free_stretch_panel;
    }

    @Override
    public boolean isTouchBlocked() {
        // Touch is blocked only while an adjusted segment exists and the feature is not open; see
        // refreshAdjustState.
        return hasAdjustment;
    }

    @Override
    public boolean canExit() {
        return false;
    }


    @Override
    public void onReset() {
        super.onReset();
        // The activity's current free-stretch step is made authoritative: the pool is rebuilt from
        // it before the local history is dropped.
        applyStepSegments((SegmentStep<FreeStretchEditInfo>) activity.peekStep(FuncType.FREE_STRETCH));
        refreshMenuState();
        stepStacker.clear();
    }

    @Override
    public void onEditEnd() {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            //在ui线程还原控制点的视图显示、选中状态
            updateMenuAndControl();
        });
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            //在ui线程还原控制点的视图显示、选中状态
            updateSegmentOnSeek();
        });
    }

    private void updateMenuAndControl() {
        if (isUnavailable()) {
            return;
        }
        // Runs after posting to the UI thread, so isUnavailable is checked again because the panel
        // may have gone away in between.
        updateAutoMenuIcon();
        updateControlVisibility();
    }

    @Override
    public void onViewInflated() {
        binding = FreeStretchTipBinding.bind(panelView);

        container = binding.clFreeStretchEdit;
        menuRecycler = binding.rvFreeStretchMenus;
        adjustSeekBar = binding.sbFreeStretch;

        initMenu();
        initControlView();
        initSeekBar();
    }

    /**
     * Guarded because setVertical, setManualMode and updateAutoMenuIcon can run before initMenu
     * has created the adapter.
     */
    public final void notifyMenuChanged() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // The pending step must reach the activity before refreshMenuState recomputes the adjusted
        // state from the pool.
        commitPendingStep();
        refreshMenuState();
    }

    /**
     * Hands only the newest local snapshot to the activity, which collapses a whole session into
     * one activity step. The identity check skips the push when nothing was edited, because the
     * top of the stack is then the same object onShow seeded it with.
     */
    public final void commitPendingStep() {
        EditStep current = stepStacker.peekCurrent();
        // Cleared before the push so a nested step callback sees an empty local history.
        stepStacker.clear();
        if (current != null && current != activity.peekStep(FuncType.FREE_STRETCH)) {
            activity.pushStep(current);
        }
    }

    public final void onAutoMenuClick() {
        // forcePause is true, so playback always stops, and the segment under the playhead is
        // selected before its flag changes.
        refreshAtTime(getCurrentPosition(), true);
        setAutoProtect(!autoOn);
        if (currentSegment != null) {
            saveCurrentSegment();
            hideEditPanel();
            saveSnapshotStep();
        }
        // The capture runs even when no segment exists, so the user briefly sees which faces auto
        // mode would protect.
        showAutoCircleIfOn();
    }

    public final void onManualMenuClick() {
        long timeUs = getCurrentPosition();
        refreshAtTime(timeUs, true);
        if (controlView == null) {
            return;
        }
        boolean addCircle = false;
        boolean circlesCleared = false;
        // Each tap adds one more circle until there are three, and the fourth tap clears them.
        // When case 0 cannot place a circle, a tip explains why; when case 1 or 2 fails, the mode
        // stays as it is without any message.
        switch (manualMode) {
            case 0 -> {
                addCircle = controlView.addCircleCenter();
                if (addCircle) {
                    setManualMode(1);
                } else {
                    activity.showTipAbove(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
            }
            case 1 -> {
                addCircle = controlView.addCircleBefore();
                if (addCircle) {
                    setManualMode(2);
                }
            }
            case 2 -> {
                addCircle = controlView.addCircleAfter();
                if (addCircle) {
                    setManualMode(3);
                }
            }
            case 3 -> {
                circlesCleared = true;
                setManualMode(0);
                controlView.clearManualCircles(true);
            }
        }
        saveCurrentSegment();
        // Clearing the circles writes to the segment but pushes no undo step, so undo after a
        // clear goes back to the state before the last circle was added.
        if (currentSegment != null && !circlesCleared) {
            saveSnapshotStep();
        }
    }

    public final void onDirectionMenuClick() {
        refreshAtTime(getCurrentPosition(), true);
        setVertical(!vertical);
        saveCurrentSegment();
        hideEditPanel();
        if (currentSegment != null) {
            saveSnapshotStep();
        }
    }

    /**
     * instanceCopy(true) is used for every segment so later edits to pool objects cannot change a
     * snapshot already on the stack. For example, with segments 4 and 7 in the pool, the pushed
     * step holds copies of both, and undoing restores both ranges and settings.
     */
    public final void saveSnapshotStep() {
        List<EditSegment<FreeStretchEditInfo>> segments = SegmentPool.getInstance().getFreeStretchSegmentList();
        List<EditSegment<FreeStretchEditInfo>> copySegments = new ArrayList<>(segments.size());
        for (EditSegment<FreeStretchEditInfo> s : segments) {
            copySegments.add(s.instanceCopy(true));
        }
        SegmentStep<FreeStretchEditInfo> segmentStep = new SegmentStep<>(FuncType.FREE_STRETCH, copySegments, 0);
        stepStacker.push(segmentStep);
        updateUndoRedo();
    }

    @Override
    public void onUpdate() {
        if (isInflated()) {
            refreshMenuState();
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        // The duration label is shared with the activity, so hiding it here undoes the text set in
        // onShow.
        activity.durationText.setVisibility(View.INVISIBLE);
        updateControlVisibility();
        applySegmentSelection(false);
        // Dropped after deselection so the next onShow picks the segment fresh from the playhead.
        currentSegment = null;
        refreshMenuState();

        // With false, the effect filter stays enabled only when some pooled segment is adjusted;
        // otherwise stretching is turned off while the panel is closed.
        setAdjustedState(false);
    }

    /**
     * Returns true on the first segment whose info reports adjusted(); an empty pool or only null
     * infos give false.
     */
    public final boolean hasAdjustedSegment() {
        for (EditSegment<FreeStretchEditInfo> s : SegmentPool.getInstance().getFreeStretchSegmentList()) {
            FreeStretchEditInfo info = s.editInfo;
            if (info != null && info.adjusted()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }
        // Only hasAdjusted decides whether the usage event is sent; the direction, auto and manual
        // flags serve just to end the scan early.
        boolean hasVertical = false;
        boolean hasHorizontal = false;
        boolean hasAuto = false;
        boolean hasAdjusted = false;
        for (EditSegment<FreeStretchEditInfo> s : SegmentPool.getInstance().getFreeStretchSegmentList()) {
            FreeStretchEditInfo info = s.editInfo;
            if (!info.adjusted()) {
                continue;
            }
            if (info.isVertical) {
                hasVertical = true;
            } else {
                hasHorizontal = true;
            }
            if (info.autoOn()) {
                hasAuto = true;
            }
            boolean hasManual = info.getManualProtectCount() > 0;
            hasAdjusted = true;
            // every kind of use is already found, no need to look further
            if (hasVertical && hasHorizontal && hasAuto && hasManual) {
                break;
            }
        }
        if (hasAdjusted) {
            EventReporter.freeStretchUsed();
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.Stretch));
        // The control overlay is shown even while playing here; updateControlVisibility is what
        // later hides it during playback.
        setControlVisible(true);

        // The guide waits for the capture callback so the forced auto circle can draw around faces
        // that have already been found.
        runAutoCircleCapture(this::showGuideOnce);

        applySegmentSelection(true);
        // Must come before syncFromSegment, which reads currentSegment to fill the menu, seek bar
        // and control view.
        selectSegmentAt(getCurrentPosition());
        syncFromSegment();
        checkFaceData();

        // Seeds the local history with the activity's step so the first undo inside the panel has
        // a state to return to.
        pushCurrentStep();
        updateUndoRedo();

        refreshAdjustState(true);

        // true keeps the effect filter on for the whole time the panel is visible, adjusted or
        // not.
        setAdjustedState(true);
    }

    /**
     * Highlights or unhighlights every free-stretch segment with target index SEGMENT_INDEX on the
     * progress bar in one call.
     */
    public final void applySegmentSelection(boolean selected) {
        List<Integer> ids = SegmentPool.getInstance().findFreeStretchSegmentsId(SEGMENT_INDEX);
        activity.getProgressBar().setSegmentsSelected(ids, selected, -1);
    }

    /**
     * Runs at most once per panel instance because guideShown is never reset in this class.
     */
    public final void showGuideOnce() {
        if (guideShown || controlView == null) {
            return;
        }

        guideShown = true;

        HighlightView highlightView = new HighlightView(activity);
        highlightView.setMaskColor2(0xffffff);
        // Takes the third child of the menu list, which matches the auto entry's position in
        // menuBeans when every item is laid out.
        View aotoButtonView = menuRecycler.getChildAt(2);
        if (aotoButtonView != null) {
            int[] loc = new int[2];
            aotoButtonView.getLocationOnScreen(loc);
            int button_height = aotoButtonView.getHeight();
            int button_width = aotoButtonView.getWidth() - button_height;
            float x = loc[0] + button_width / 2f;
            float y = loc[1];
            RectF rectF = new RectF(x, y, x + button_height, y + button_height);
            View tipView = LayoutInflater.from(activity).inflate(R.layout.view_free_stretch_guide, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            // Places the tip 10dp above the button's top edge. For example, with a 2000px real
            // screen height and the button top at 1800px, the margin is 200 plus 10dp in pixels
            // from the bottom.
            int margin = (ScreenUtils.getRealScreenHeight() - loc[1]) + ScreenUtils.dpToPx(10.0f);
            params.bottomMargin = margin;
            highlightView.addView(tipView, params);
        }
        highlightView.show();

        // Forces the auto circle to show for the one second the guide stays up; finishGuide turns
        // the force off again.
        controlView.setForceShowAutoCircle(true);
        ThreadUtils.runOnUiDelayed(() -> finishGuide(highlightView), 1000L);
    }

    private void finishGuide(HighlightView highlightView) {
        // The delayed call can arrive after the panel is gone, so the views are not touched in
        // that case.
        if (isUnavailable()) {
            return;
        }
        highlightView.dismiss();
        controlView.setForceShowAutoCircle(false);
    }

    /**
     * Pushes whatever the activity holds, which may be null when there are no free-stretch edits
     * yet.
     */
    public final void pushCurrentStep() {
        SegmentStep<FreeStretchEditInfo> step = (SegmentStep<FreeStretchEditInfo>) activity.peekStep(FuncType.FREE_STRETCH);
        stepStacker.push(step);
    }

    @Override
    public void onStop() {
    }


    @Override
    public void onStepReplaced(EditStep previous, EditStep current) {
        // While the panel is hidden, an activity-level undo of a free-stretch step applies the
        // activity's new step directly. Steps of other edit types are ignored.
        if (!isPanelShowing()) {
            if (previous != null && previous.editType == FuncType.FREE_STRETCH
                    && (current == null || current.editType == FuncType.FREE_STRETCH)) {
                applyStepSegments((SegmentStep<FreeStretchEditInfo>) current);
                refreshMenuState();
            }
            return;
        }

        // apply prev step
        EditStep targetStep = stepStacker.prev();
        applyStepSegments((SegmentStep<FreeStretchEditInfo>) targetStep);

        // forcePause is false, so playback pauses only if the restored segments change which
        // segment is under the playhead.
        refreshAtTime(getCurrentPosition(), false);
        updateUndoRedo();
        refreshMenuState();
        syncFromSegment();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // A null step counts as a free-stretch step because it means every free-stretch segment
        // should be removed.
        if (step == null || step.editType == FuncType.FREE_STRETCH) {
            if (!isPanelShowing()) {
                applyStepSegments((SegmentStep<FreeStretchEditInfo>) step);
                refreshMenuState();
                return;
            }

            // apply next step
            EditStep targetStep = stepStacker.next();
            applyStepSegments((SegmentStep<FreeStretchEditInfo>) targetStep);

            refreshAtTime(getCurrentPosition(), false);
            updateUndoRedo();
            refreshMenuState();
            syncFromSegment();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // The control view is reset before the segments change so circles from the old state do
        // not remain.
        if (controlView != null) {
            controlView.reset();
        }
        applyStepSegments((SegmentStep<FreeStretchEditInfo>) step);
        refreshMenuState();
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        // The UI is reloaded only when the playhead crosses into a different segment, not on every
        // tick.
        if (selectSegmentAt(timeUs)) {
            syncFromSegment();
        }
    }

    /**
     * Returns true only when the playhead lies in a pooled segment other than the current one.
     * Leaving all segments returns false and keeps currentSegment on the last segment. For
     * example, moving from segment 3 into segment 5 deselects 3 and selects 5 on the progress bar.
     */
    public final boolean selectSegmentAt(long timeUs) {
        EditSegment<FreeStretchEditInfo> segment = SegmentPool.getInstance().findContainTimeFreeStretchSegment(timeUs);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getProgressBar().setSegmentSelected(currentSegment.id, true);
            return true;
        }
        return false;
    }

    public final void syncFromSegment() {
        loadSegmentState();
        showScaleOnSeekBar();
        //先恢复分段信息到界面上
        loadSegmentToControl();
    }

    /**
     * The set* calls update the menu icons and control view as well as the fields, so the menu
     * shows the segment's direction, auto and manual state.
     */
    public final void loadSegmentState() {
        if (currentSegment != null) {
            FreeStretchEditInfo info = currentSegment.editInfo;

            vertical = info.isVertical;
            autoOn = info.autoProtectOpen;
            manualMode = info.manualMode;
            setVertical(vertical);
            setAutoProtect(autoOn);
            setManualMode(manualMode);
        }
    }

    /**
     * When isValidSelection rejects the selected ids, the segment starts at the playhead;
     * otherwise targetUs keeps its start value of 0. It ends at the start of the next segment, or
     * at the video duration when none follows. For example, a playhead at 2s with a next segment
     * at 5s gives a 2s–5s range, and with no next segment on a 10s video it gives 2s–10s.
     */
    public final void createSegment() {
        long targetUs = 0;
        if (!isValidSelection(SegmentPool.getInstance().findFreeStretchSegmentsId(SEGMENT_INDEX))) {
            targetUs = activity.getProgressBar().getCurrentTime();
        }
        long durationUs = editHost.getDuration();

        long endUs;
        EditSegment<FreeStretchEditInfo> nextSegment = SegmentPool.getInstance().findNextFreeStretchSegment(targetUs, SEGMENT_INDEX);
        if (nextSegment != null) {
            endUs = nextSegment.startTime;
        } else {
            endUs = durationUs;
        }
        if (!checkSegmentLength(targetUs, endUs)) {
            return;
        }
        EditSegment<FreeStretchEditInfo> segment;
        EditSegment<FreeStretchEditInfo> sampleSegment = SegmentPool.getInstance().findContainTimeFreeStretchSegment(targetUs);
        // A segment already covering the start time gives its settings to the new one; only the
        // range is replaced.
        if (sampleSegment != null) {
            segment = sampleSegment.instanceCopy(false);
            segment.startTime = targetUs;
            segment.endTime = endUs;
        } else {
            segment = new EditSegment<>();
            segment.startTime = targetUs;
            segment.endTime = endUs;
            FreeStretchEditInfo info = new FreeStretchEditInfo();
            segment.editInfo = info;

            // A fresh info takes direction, auto, manual and box settings from the panel's current
            // fields and control view; if the control view is null it keeps its defaults.
            saveEditInfo(info);
        }
        SegmentPool.getInstance().addFreeStretchSegment(segment);

        // The final true highlights the new segment on the progress bar right away.
        activity.getProgressBar().addSegment(segment.id, segment.startTime, segment.endTime, durationUs, true);
        currentSegment = segment;

    }

    public final void loadSegmentToControl() {
        if (currentSegment == null || controlView == null) {
            return;
        }
        FreeStretchEditInfo info = currentSegment.editInfo;
        setVertical(info.isVertical);
        setAutoProtect(info.autoProtectOpen);
        ArrayList<PointF> centers = new ArrayList<>();
        ArrayList<Float> radii = new ArrayList<>();
        info.getManualCenters(centers);
        info.getManualRadii(radii);
        // Centers and radii are filled by the info into parallel lists, and setManualCircles
        // receives them as matched pairs.
        controlView.setManualCircles(centers, radii);
        // The box is stored in normalised coordinates by saveEditInfo and handed back the same way
        // here.
        RectF rect = new RectF(info.left, info.top, info.right, info.bottom);
        controlView.setBoxInBounds(rect);
    }

    public final void setControlVisible(boolean visible) {
        if (controlView != null) {
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void setAutoProtect(boolean value) {
        autoOn = value;
        updateAutoMenuIcon();
        if (controlView != null) {
            controlView.setAutoOn(autoOn);
        }
    }

    public void setVertical(boolean value) {
        vertical = value;
        if (controlView != null) {
            controlView.setVertical(value);
        }
        // Before initMenu the list is empty, so only the field and the control view change.
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean bean = menuBeans.get(0);
        if (bean == null) {
            return;
        }
        // The direction entry's icon shows the current orientation; the adapter then redraws.
        bean.iconId = value ? R.drawable.edit_tab_btn_direction2 : R.drawable.edit_tab_btn_direction;
        notifyMenuChanged();
    }

    public final void setManualMode(int mode) {
        manualMode = mode;
        // Any manual mode other than 0 flashes the protect-head hint, including when a segment is
        // loaded in manual mode.
        boolean manual = mode != 0;
        if (manual) {
            showProtectHead();
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean bean = menuBeans.get(3);
        if (bean == null) {
            return;
        }

        // A mode outside 0–3 matches no case and leaves the menu entry as it was.
        switch (mode) {
            case 0 -> {
                bean.iconId = R.drawable.edit_tab_btn_manual;
                bean.name = getString(R.string.menu_free_stretch_manual);
                notifyMenuChanged();
            }
            case 1 -> {
                bean.iconId = R.drawable.edit_tab_btn_1head;
                bean.name = getString(R.string.menu_free_stretch_manual_one);
                notifyMenuChanged();
            }
            case 2 -> {
                bean.iconId = R.drawable.edit_tab_btn_2head;
                bean.name = getString(R.string.menu_free_stretch_manual_two);
                notifyMenuChanged();
            }
            case 3 -> {
                bean.iconId = R.drawable.edit_tab_btn_3head;
                bean.name = getString(R.string.menu_free_stretch_manual_three);
                notifyMenuChanged();
            }
        }
    }

    public final void updateAutoMenuIcon() {
        MenuBean bean = getAutoMenuBean();
        if (bean == null) {
            return;
        }
        if (autoOn) {
            bean.iconId = R.drawable.edit_tab_btn_auto_on;
        } else {
            bean.iconId = R.drawable.edit_tab_btn_auto_off;
        }
        notifyMenuChanged();
    }

    public final void showProtectHead() {
        if (protectHead == null) {
            // Inflated with attachToRoot false so it can be added below with its own constraint
            // parameters.
            protectHead = LayoutInflater.from(activity).inflate(R.layout.view_protect_head, container, false);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 0 here refers to the parent, so the view is centered horizontally at the top of the
            // container, 10dp down.
            params.startToStart = 0;
            params.endToEnd =
                    0;
            params.topToTop =
                    0;
            params.topMargin = ScreenUtils.dpToPx(10.0f);

            container.addView(protectHead, params);
        }
        protectHead.setVisibility(View.VISIBLE);

        // For example, shows at 0s and 0.5s get ids 1 and 2. The timer from the first fires at
        // 1.0s, finds 2, and does nothing, so the hint stays until 1.5s.
        int showId = ++protectHeadShowId;
        container.postDelayed(() -> hideProtectHead(showId), 1000L);
    }

    private void hideProtectHead(int showId) {
        if (isActivityGone()) {
            return;
        }
        if (showId == protectHeadShowId) {
            // When the ids match, the view is made INVISIBLE rather than GONE, so its space in the
            // layout is kept.
            protectHead.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Routes by the bean's own id (3000 direction, 3001 auto, 3002 manual), not by the id
     * argument. It returns true for every input, including a null bean or the divider.
     */
    private boolean dispatchMenuClick(int id, MenuBean mode, boolean pro) {
        if (mode != null) {
            switch (mode.id) {
                case 3000 -> {
                    onDirectionMenuClick();
                    return true;
                }
                case 3001 -> {
                    onAutoMenuClick();
                    return true;
                }
                case 3002 -> {
                    onManualMenuClick();
                    return true;
                }
            }
        }
        return true;
    }

    public final void runAutoCircleCapture(Runnable onReady) {
        if (controlView == null) {
            return;
        }
        // The frame comes back through a callback, and detection is moved to a background thread
        // so it stays off the thread that delivered the bitmap.
        editHost.getBgFilter().readCropped(null, new EditBgFilter.ReadCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                ThreadUtils.runBackground(() -> processCapture(bitmap, onReady));
            }
        });
    }

    private void processCapture(Bitmap bitmap, Runnable onReady) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "onCaptured: invalid bitmap");
            return;
        }
        // Width and height are read before the bitmap is recycled because they are needed to
        // normalise the detected coordinates.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float[] values = PortraitFaceUtil.detectSkin(bitmap);
        BitmapUtil.recycleBitmap(bitmap);
        // The result is rejected when it is null, its first value is below 1, or it holds fewer
        // than 212 values; the old circles are then cleared on the UI thread.
        if (values == null || values[0] < 1 || values.length < 106 * 2) {
            ThreadUtils.runOnUi(this::clearAutoCircles);
            return;
        }
        values = DetectUtils.normalizeLandmarks(values, width, height);
        // Sorting by x keeps the rectangles in left-to-right order before parseFaceBounds turns
        // them into face bounds.
        values = DetectUtils.sortFacesByX(values);
        RectF[] faceRects = FaceRectUtils.parseFaceBounds(values);
        ThreadUtils.runOnUi(() -> applyAutoCircles(faceRects, onReady));
    }

    private void clearAutoCircles() {
        if (controlView != null) {
            controlView.setAutoCircleRectFs(null);
        }
    }

    /**
     * onReady runs only after a successful detection, so a failed scan does not open the guide or
     * flash the circle.
     */
    private void applyAutoCircles(RectF[] faceRects, Runnable onReady) {
        if (controlView != null) {
            controlView.setAutoCircleRectFs(faceRects);
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    public final void showAutoCircleIfOn() {
        if (autoOn) {
            runAutoCircleCapture(() -> showAutoCircleBriefly());
        }
    }

    private void hideAutoCircle() {
        controlView.setShowAutoCircle(false);
    }

    /**
     * Shows the auto circle for 300ms after an auto-menu tap.
     */
    private void showAutoCircleBriefly() {
        if (controlView != null) {
            controlView.setShowAutoCircle(true);
            ThreadUtils.runOnUiDelayed(() -> hideAutoCircle(), 300L);
        }
    }

    public final void updateControlVisibility() {
        if (controlView != null) {
            // The overlay is shown only when the panel is visible and the editor is not playing.
            controlView.setVisibility(isPanelShowing() && !activity.isEditorPlaying() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Uses the progress bar time, so the playhead position the user sees decides which segment
        // is selected.
        return activity.getProgressBar().getCurrentTime();
    }

    public final void refreshAtTime(long timeUs, boolean forcePause) {
        if (selectSegmentAt(timeUs) || forcePause) {
            activity.pausePlayback();
        }
    }

    /**
     * Playing state can change with a seek, so visibility is refreshed even when the segment stays
     * the same.
     */
    private void updateSegmentOnSeek() {
        if (isUnavailable()) {
            return;
        }
        updateControlVisibility();
        if (selectSegmentAt(getCurrentPosition())) {
            syncFromSegment();
        }
    }

    /**
     * Does nothing when a segment is already selected, so a selection made in the same gesture is
     * not replaced.
     */
    public final void selectSegmentOnPlayhead() {
        if (currentSegment != null) {
            return;
        }
        if (selectSegmentAt(getCurrentPosition())) {
            syncFromSegment();
            activity.pausePlayback();
        }
    }

    public final void saveCurrentSegment() {
        if (currentSegment == null) {
            return;
        }
        EditSegment<FreeStretchEditInfo> segment = currentSegment;
        FreeStretchEditInfo info = segment.editInfo;
        saveEditInfo(info);
    }

    /**
     * Copies the panel's fields and the control view's current geometry into the info. Callers
     * must set vertical, autoOn and manualMode first, or stale values are written.
     */
    public final void saveEditInfo(FreeStretchEditInfo info) {
        if (controlView == null) {
            return;
        }
        info.isVertical = vertical;
        info.autoProtectOpen = autoOn;
        info.manualMode = manualMode;
        RectF rect = controlView.getLineNormalizeRectF();
        info.left = rect.left;
        info.right = rect.right;
        info.top = rect.top;
        info.bottom = rect.bottom;
        info.updateManualCircles(controlView.getManualCenters(), controlView.getManualRadiis());
    }

    public final void refreshMenuState() {
        refreshAdjustState(false);
    }

    /**
     * forceUpdate is passed on to the activity's menu pair update only from onShow; all other
     * callers pass false.
     */
    public final void refreshAdjustState(boolean forceUpdate) {
        boolean valid = hasAdjustedSegment();
        hasAdjustment = valid && !VipManager.getInstance().isFeatureOpen();
        activity.selectMenuPair(39, hasAdjustment, forceUpdate);

        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null before initMenu has filled the four entries, and callers skip the icon change
     * in that case.
     */
    public final MenuBean getAutoMenuBean() {
        if (menuBeans.size() != 4) {
            return null;
        }
        return menuBeans.get(2);
    }

    /**
     * Reflects only the local history, so while the panel is open the buttons ignore the
     * activity's own undo stack.
     */
    public final void updateUndoRedo() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Brings the pool into line with the step by id: matching ids are updated, ids missing from
     * the pool are added as copies, and pool ids missing from the step are deleted. For example, a
     * pool of {1, 2} and a step of {2, 3} updates 2, adds 3 and deletes 1. currentIds is taken
     * before any additions, so new segments are never deleted here.
     */
    public final void applyStepSegments(SegmentStep<FreeStretchEditInfo> step) {
        List<Integer> currentIds = SegmentPool.getInstance().findFreeStretchSegmentsId();
        List<EditSegment<FreeStretchEditInfo>> stepSegments = step != null ? step.segments : null;
        if (stepSegments != null) {
            for (EditSegment<FreeStretchEditInfo> s : stepSegments) {
                boolean found = false;
                for (int id : currentIds) {
                    if (s.id == id) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    updateSegmentFrom(s);
                } else {
                    addSegment(s);
                }
            }

            for (int id : currentIds) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
        } else {
            for (int id : currentIds) {
                deleteSegment(id);
            }
        }

        // Recomputed after the pool changes, so removing the last adjusted segment turns the
        // effect filter off when the panel is hidden.
        setAdjustedState(isPanelShowing());
        hideEditPanel();
    }

    /**
     * Expects the id to be in the pool; applyStepSegments calls it only for ids it found there.
     */
    public final void updateSegmentFrom(EditSegment<FreeStretchEditInfo> s) {
        EditSegment<FreeStretchEditInfo> target = SegmentPool.getInstance().findFreeStretchSegment(s.id);
        FreeStretchEditInfo info = target.editInfo;
        info.updateInfo(s.editInfo);
        target.startTime = s.startTime;
        target.endTime = s.endTime;
        activity.getProgressBar().updateSegment(s.id, s.startTime, s.endTime);
    }

    public final void addSegment(EditSegment<FreeStretchEditInfo> s) {
        // A copy is stored so the step's own segment objects stay untouched for later undo or
        // redo.
        SegmentPool.getInstance().addFreeStretchSegment(s.instanceCopy(true));
        boolean showing = SEGMENT_INDEX == s.editInfo.targetIndex && isPanelShowing();
        activity.getProgressBar().insertSegment(s.id, s.startTime, s.endTime, editHost.getDuration(),
                showing, false);
    }

    public final void deleteSegment(int id) {
        SegmentPool.getInstance().deleteFreeStretchSegment(id);
        // currentSegment must not point at a segment that is no longer pooled, or later edits
        // would be written into a detached object.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().deleteSegment(id);
    }

    public final void checkFaceData() {
        if (faceDataReady) {
            return;
        }

        // If the lookup returns null, faceDataReady stays false and onShow or onProgress try
        // again.
        float[] faceFeatures = DetectUtils.getFaceFeaturesNearby(0L);
        // Auto protection is turned off only when the first feature value is exactly 0 and the
        // editor is paused.
        boolean disabled = faceFeatures != null && faceFeatures[0] == 0 && !activity.isEditorPlaying();
        if (disabled) {
            setAutoProtect(false);
        }
        if (faceFeatures != null) {
            faceDataReady = true;
        }
    }

    /**
     * The effect filter stays on while isShow is true; otherwise it stays on only if at least one
     * pooled segment has adjusted info.
     */
    public final void setAdjustedState(boolean isShow) {
        boolean has = isShow;
        if (!has) {
            Iterator<EditSegment<FreeStretchEditInfo>> iterator = SegmentPool.getInstance().getFreeStretchSegmentList()
                    .iterator();
            while (iterator.hasNext()) {
                FreeStretchEditInfo info = iterator.next().editInfo;
                if (info != null && info.adjusted()) {
                    has = true;
                    break;
                }
            }
        }
        editHost.getEffectFilter().setEnabled(has);
    }

    public final void showScaleOnSeekBar() {
        int progress = 0;
        if (currentSegment != null) {
            // The scale in 0–1 maps to seek-bar units with truncation. For example, scale 0.355 on
            // a max of 100 gives progress 35.
            progress = (int) (currentSegment.editInfo.scale * adjustSeekBar.getMax());
        }
        adjustSeekBar.setProgress(progress);
    }

    /**
     * The inverse of showScaleOnSeekBar. For example, progress 35 on a max of 100 stores a scale
     * of 0.35. Nothing is written while editHost is null.
     */
    public final void applyScale(AdjustBubbleSeekBar seekBar, int progress) {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }

        if (editHost != null) {
            currentSegment.editInfo.scale = progress * 1.0f / seekBar.getMax();
            hideEditPanel();
        }
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        VideoDrawer drawer = editHost;
        // Face data is checked only while the decoder is paused and the panel is showing.
        if (drawer == null || drawer.isDecoderPlaying()) {
            return;
        }
        if (!isPanelShowing()) {
            return;
        }
        checkFaceData();
    }

    public final void initMenu() {
        // Cleared first so a second inflation does not leave eight entries, which would fail every
        // size-4 check.
        menuBeans.clear();
        MenuBean menu = new MenuBean(3000, getString(R.string.menu_free_stretch_direction), R.drawable.edit_tab_btn_direction, true, "direction");
        menuBeans.add(menu);
        // The divider sits at index 1, so menu positions 0, 2 and 3 are used by the icon setters.
        DivideMenuBean divideMenuBean = new DivideMenuBean();
        menuBeans.add(divideMenuBean);
        MenuBean autoMenu = new MenuBean(3001, getString(R.string.menu_free_stretch_auto), R.drawable.edit_tab_btn_auto_on, true, "auto");
        menuBeans.add(autoMenu);
        MenuBean manualMenu = new MenuBean(3002, getString(R.string.menu_free_stretch_manual), R.drawable.edit_tab_btn_manual, true, "manual");
        menuBeans.add(manualMenu);
        menuAdapter = new MenuListAdapter();
        // The adapter receives the same list object, so icon changes made in place show up after
        // notifyMenuChanged.
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setListener(menuItemListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menuRecycler.setLayoutManager(layoutManager);
        menuRecycler.setAdapter(menuAdapter);
    }

    public final void initSeekBar() {
        adjustSeekBar.setProgress(0);
        adjustSeekBar.setSeekBarListener(seekBarListener);
    }

    public final void initControlView() {
        // Created once; later inflations reuse the overlay and its listener.
        if (controlView == null) {
            controlView = new FreeStretchControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            controlView.setVisibility(View.GONE);
            getContainer().addView(controlView, params);
            Size targetSize = activity.previewSize;
            controlView.setImage(false);
            controlView.setShowAutoCircleWhenTouch(false);
            // The box layout is sized from the container's size at this moment and the activity's
            // preview size.
            controlView.setBoxLayout(getContainer().getWidth(), getContainer().getHeight(),
                    targetSize.getWidth(), targetSize.getHeight());
            controlView.setControlListener(controlListener);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        VideoDrawer drawer = editHost;
        if (drawer == null) {
            return;
        }
        // While a finger is down, the overlay is hidden and the effect filter is suppressed. On
        // release the filter is restored, and the overlay returns only if the editor is not
        // playing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setControlVisible(false);
            drawer.getEffectFilter().setSuppressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!activity.isEditorPlaying()) {
                setControlVisible(true);
            }
            drawer.getEffectFilter().setSuppressed(false);
        }
    }

    public boolean onMenuClick(int id, MenuBean menuBean, boolean pro) {
        return dispatchMenuClick(id, menuBean, pro);
    }
}
