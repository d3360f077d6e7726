/*
 * Runs a video-editor panel that edits a stretch adjustment per time segment. Each segment holds a
 * FreeStretchEditInfo with direction, auto-protect flag, manual head count, a normalized
 * rectangle, manual circles and a scale. Input from the seek bar, the menu row and drags on
 * FreeStretchControlView goes through saveEditInfo into the selected segment's info; applyChanges
 * then renders it, and pushSegmentStep records a snapshot of every segment in SegmentPool. Undo
 * and redo replay those snapshots through applyStep, which brings the pool and the player in line
 * with a step. On show, the activity's cached step becomes the undo baseline; back restores it,
 * and done hands the newest snapshot to the activity.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import com.weltetec.xt.c0.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.c0.EditAnalytics;
import com.weltetec.xt.d0.f.e0.ColorSampler;
import com.weltetec.xt.d0.f.e0.VideoEditor;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FreeStretchEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import app.ui.adapter.MenuAdapter3;
import com.weltetec.xt.r.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.manual.FreeStretchControlView;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.w.f.BitmapSaver;
import com.weltetec.xt.w.h.BodyDetector;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps isVertical, autoProtectOn and manualMode as a working copy of the selected segment's info.
 * loadFromInfo copies them out of the segment and saveToInfo copies them back, so the two only
 * diverge between a toggle and its save.
 */
public class EditFreeStretchPanel extends BaseEditPanel {
    /**
     * Progress maps linearly to the selected segment's scale as progress divided by the bar's max.
     */
    @BindView(R.id.seek_bar)
    AdjustBubbleSeekBar sb;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.cl_root)
    ConstraintLayout clRoot;

    /**
     * Created lazily by initControlView during onPanelInit and null before that, which is why
     * nearly every method checks it first.
     */
    private FreeStretchControlView freeStretchView;

    /**
     * Fixed order: direction at 0, divider at 1, auto at 2, manual at 3. getAutoMenu, setVertical
     * and setManualMode read by these indexes and do nothing unless the list holds exactly four
     * entries.
     */
    private final List<MenuBean> menuBeans = new ArrayList<>(4);
    private MenuAdapter4 menuAdapter;
    /**
     * Dispatches by the ids given in initMenus. The divider and any other id fall through
     * untouched, and the listener returns true in every case.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (position, item, isClick) -> {
        if (item != null) {
            switch (item.id) {
                case 3000: {
                    toggleDirection();
                    break;
                }
                case 3001: {
                    toggleAutoProtect();
                    break;
                }
                case 3002: {
                    onManualClick();
                    break;
                }
            }
        }
        return true;
    };
    /**
     * Written only by updateAdjustedState: true when some segment is adjusted and VipManager
     * reports the user is not pro.
     */
    private boolean hasAdjusted;

    /**
     * Holds SegmentStep snapshots of the whole free-stretch segment list. The first entry is the
     * activity's cached step, pushed in onPanelShow, and later entries come from pushSegmentStep.
     */
    private StepStacker<SegmentStep<FreeStretchEditInfo>> stepStacker = new StepStacker<>();
    /**
     * The live pool segment being edited, not a copy. It stays null until a segment covers the
     * playhead or createSegment makes one, and it is cleared by deleteSegment and onPanelDismiss.
     */
    private EditSegment<FreeStretchEditInfo> currentSegment;
    private boolean isVertical;
    /**
     * Starts on, so a segment created before any toggle is saved with auto protect enabled.
     */
    private boolean autoProtectOn = true;
    private View protectHeadView;
    /**
     * Bumped on every showProtectHead call so that only the most recent delayed hide takes effect.
     */
    private int protectHeadToken;
    /**
     * Keeps the guide to a single showing for the lifetime of this panel instance.
     */
    private boolean guideShown;
    /**
     * Set once BodyDetector returns a non-null point array, after which checkProtectState stops
     * probing.
     */
    private boolean protectInitialized;

    // Number of manually protected heads: 0 (none) to 3
    private int manualMode = 0;

    public EditFreeStretchPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * The null guard makes repeated calls harmless. The view is added hidden and sized to both the
     * container and the activity's preview size, so its normalized coordinates map onto the
     * preview.
     */
    private void initControlView() {
        if (freeStretchView == null) {
            freeStretchView = new FreeStretchControlView(activity);
            // -1 is MATCH_PARENT, so the control view covers the whole container.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            freeStretchView.setVisibility(View.GONE);
            getContainer().addView(freeStretchView, lp);

            Size previewSize = activity.previewSize;
            freeStretchView.setImage(false);
            freeStretchView.setShowAutoCircleWhenTouch(false);
            freeStretchView.setViewSize(getContainer().getWidth(), getContainer().getHeight(), previewSize.getWidth(), previewSize.getHeight());
            freeStretchView.setControlListener(controlListener);
        }
    }

    /**
     * Clears and rebuilds the list so the four-entry index layout holds even if called again.
     */
    private void initMenus() {
        menuBeans.clear();

        menuBeans.add(new MenuBean(3000, getString(R.string.menu_free_stretch_direction), R.drawable.edit_tab_btn_direction, true, "direction"));
        menuBeans.add(new DivideMenuBean());
        menuBeans.add(new MenuBean(3001, getString(R.string.menu_free_stretch_auto), R.drawable.edit_tab_btn_auto_on, true, "auto"));
        menuBeans.add(new MenuBean(3002, getString(R.string.menu_free_stretch_manual), R.drawable.edit_tab_btn_manual, true, "manual"));

        (menuAdapter = new MenuAdapter3()).setShowDivider(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setListener(menuClickListener);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(activity);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        menusRv.setLayoutManager(layoutManager1);
        menusRv.setAdapter(menuAdapter);
    }

    /**
     * Starts at zero; loadPanelState later moves it to the selected segment's scale through
     * syncScaleProgress.
     */
    private void initSeekBar() {
        sb.setProgress(0);
        sb.setSeekBarListener(seekBarListener);
    }

    private void notifyMenuChanged() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops playback and selects the segment under the playhead before flipping, so the save lands
     * on that segment. With no segment, only the panel flag changes, and createSegment writes it
     * into the next new segment via saveToInfo. showAutoCircles runs either way and flashes the
     * detected circles when the new state is on.
     */
    private void toggleAutoProtect() {
        long currentTime = getCurrentTime();
        selectAndStop(currentTime, true);
        setAutoProtect(!autoProtectOn);
        if (currentSegment != null) {
            saveEditInfo();
            applyChanges();
            pushSegmentStep();
        }
        showAutoCircles();
        logAutoClick();
    }

    /**
     * Runs after the flag flips, so it reports the new state. onPanelShow also calls it to report
     * the state on entry.
     */
    private void logAutoClick() {
        if (autoProtectOn) {
            EventReporter.report("stretch_auto_on", "3.8.0");
        } else {
            EventReporter.report("stretch_auto_off", "3.8.0");
        }
    }

    /**
     * Unlike toggleAutoProtect, saveEditInfo and applyChanges run even without a segment.
     * saveEditInfo then returns early, so only the render is refreshed and no step is pushed.
     */
    private void toggleDirection() {
        long currentTime = getCurrentTime();
        selectAndStop(currentTime, true);
        setVertical(!isVertical);
        saveEditInfo();
        applyChanges();
        if (currentSegment != null) {
            pushSegmentStep();
        }
        EventReporter.report("stretch_direction_clicktimes", "3.8.0");
    }

    /**
     * Called after onManualClick has changed the mode, so it reports the mode just chosen. Values
     * outside 0 to 3 report nothing.
     */
    private void logManualClick() {
        switch (manualMode) {
            case 0:
                EventReporter.report("stretch_manual_none", "3.8.0");
                break;
            case 1:
                EventReporter.report("stretch_manual_1", "3.8.0");
                break;
            case 2:
                EventReporter.report("stretch_manual_2", "3.8.0");
                break;
            case 3:
                EventReporter.report("stretch_manual_3", "3.8.0");
                break;
        }
    }

    /**
     * Called when the guide closes, from showGuide's delayed runnable.
     */
    private void switchToStretchTool() {
        switchPanelType(PanelType.STRETCH);
    }

    // Cycles the manual protection through 0 to 3 heads
    private void onManualClick() {
        // stop is true, so playback always halts here, even when the segment under the playhead is
        // already selected.
        long currentTime = getCurrentTime();
        selectAndStop(currentTime, true);

        if (freeStretchView == null) {
            return;
        }
        // Only the wrap from 3 back to 0 leaves this true, so that transition records no undo
        // step. Cases 0 to 2 push a step even when the head count did not change; for example,
        // mode 0 with no room shows the toast and still pushes an unchanged snapshot.
        boolean skipPushStep = true;
        switch (manualMode) {
            case 0: {
                if (freeStretchView.canAddOneHead()) {
                    setManualMode(1);
                } else {
                    activity.showToast(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                skipPushStep = false;
                break;
            }
            case 1: {
                // Cases 1 and 2 stay in their current mode without a toast when the view reports
                // no room for another head.
                if (freeStretchView.canAddTwoHeads()) {
                    setManualMode(2);
                }
                skipPushStep = false;
                break;
            }
            case 2: {
                if (freeStretchView.canAddThreeHeads()) {
                    setManualMode(3);
                }
                skipPushStep = false;
                break;
            }
            case 3: {
                setManualMode(0);
                // Resetting to zero heads also asks the view to show heads again.
                freeStretchView.setShowHeads(true);
                break;
            }
            default: {
                skipPushStep = false;
            }
        }
        // Writes the new manualMode and the view's current manual circles into the selected
        // segment.
        saveEditInfo();
        if (currentSegment != null && !skipPushStep) {
            pushSegmentStep();
        }
        logManualClick();
    }

    /**
     * Pushes the activity's cached step for this edit type, so the stacker's bottom entry is the
     * state on entering the panel.
     */
    private void pushCurrentStep() {
        SegmentStep cachedStep = (SegmentStep) activity.getCachedStep(getEditType());
        stepStacker.push(cachedStep);
    }

    /**
     * Reads the top snapshot, then empties the stacker. The activity restores that snapshot only
     * when it is a different object from the cached baseline, which happens once anything was
     * pushed after entry.
     */
    private void discardCurrentStep() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (currentStep != null && currentStep != activity.getCachedStep(getEditType())) {
            activity.restoreStep(currentStep);
        }
    }

    /**
     * Snapshots every segment through instanceCopy(true) into a new list, records it on the
     * stacker and refreshes the undo and redo buttons.
     */
    private void pushSegmentStep() {
        List<EditSegment<FreeStretchEditInfo>> freeStretchSegmentList = SegmentPool.getInstance().getFreeStretchSegmentList();
        List<EditSegment<FreeStretchEditInfo>> backList = new ArrayList<>(freeStretchSegmentList.size());
        for (int i = 0; i < freeStretchSegmentList.size(); i++) {
            EditSegment<FreeStretchEditInfo> editInfoEditSegment = freeStretchSegmentList.get(i);
            backList.add(editInfoEditSegment.instanceCopy(true));
        }
        SegmentStep step = new SegmentStep(getEditType(), backList, 0);
        stepStacker.push(step);
        updateUndoRedoState();
    }

    /**
     * The buttons reflect only this panel's stacker, not the activity's wider history.
     */
    private void updateUndoRedoState() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Stores a copy in the pool and registers the original's id and times with the player.
     * coverRemoved is true only for targetIndex 0 while editing is active; for example, a segment
     * with targetIndex 1 always passes false.
     */
    private void addSegmentCopy(EditSegment<FreeStretchEditInfo> editSegment) {
        EditSegment<FreeStretchEditInfo> editSegmentCopy = editSegment.instanceCopy(true);
        SegmentPool.getInstance().addFreeStretchSegment(editSegmentCopy);
        boolean coverRemoved = (editSegment.editInfo.targetIndex == 0) && isEditingActive();

        activity.getPlayer().updateSegment(editSegment.id, editSegment.startTime, editSegment.endTime, videoEditor.getVideoTime(), coverRemoved, false);
    }

    /**
     * Brings the pool in line with a snapshot. For example, with pool ids {1, 2} and a step
     * holding segments 2 and 3: segment 2 is updated in place, 3 is added as a copy and 1 is
     * deleted. A null step, or one with null segments, deletes every free-stretch segment. Both
     * paths then push the segment list to the player and re-render.
     */
    private void applyStep(SegmentStep<FreeStretchEditInfo> segmentStep) {
        // Ids are read before any change, so segments added by this call are never revisited by
        // the deletion loop below.
        List<Integer> segments = SegmentPool.getInstance().findFreeStretchSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            List<EditSegment<FreeStretchEditInfo>> segmentList = segmentStep.segments;
            for (EditSegment<FreeStretchEditInfo> item : segmentList) {
                boolean find = false;
                for (int id : segments) {
                    if (item.id == id) {
                        // Updating in place, instead of replacing, keeps references such as
                        // currentSegment pointing at live pool objects.
                        updateExistingSegment(item);
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    addSegmentCopy(item);
                }
            }

            for (int id : segments) {
                if (!segmentStep.isExistId(id)) {
                    deleteSegment(id);
                }
            }
            updateSegmentsToEngine(isEditingActive());
            applyChanges();
        } else {
            for (int id : segments) {
                deleteSegment(id);
            }
            updateSegmentsToEngine(isEditingActive());
            applyChanges();
        }
    }

    /**
     * Picks the new segment's range. It starts at time 0 when findFreeStretchSegmentsId(0) finds
     * nothing, otherwise at the playhead. It ends at the start of the next segment after that
     * point, or at videoEditor.getVideoTime() when there is none. For example, with one segment
     * from 3000 to 5000 and the playhead at 1000, the range is 1000 to 3000, provided
     * isTimeRangeFree accepts it.
     */
    private boolean createSegment() {
        long leftTime = 0;
        if (!isIdListEmpty(SegmentPool.getInstance().findFreeStretchSegmentsId(0))) {
            leftTime = activity.getPlayer().getPosition();
        }

        long currentTime = videoEditor.getVideoTime();
        EditSegment nextSegment = SegmentPool.getInstance().findNextFreeStretchSegment(leftTime, 0);
        long rightTime = currentTime;
        if (nextSegment != null) {
            rightTime = nextSegment.startTime;
        }

        if (isTimeRangeFree(leftTime, rightTime)) {
            EditSegment<FreeStretchEditInfo> cloneSegment = SegmentPool.getInstance().findContainTimeFreeStretchSegment(leftTime);
            EditSegment<FreeStretchEditInfo> newSegment;
            // A segment that contains leftTime is cloned via instanceCopy(false), so its settings
            // carry over with new bounds. Otherwise the info starts from the panel's current state
            // through saveToInfo, which leaves defaults when the control view is null.
            if (cloneSegment != null) {
                newSegment = cloneSegment.instanceCopy(false);
                newSegment.startTime = leftTime;
                newSegment.endTime = rightTime;
            } else {
                newSegment = new EditSegment<>();
                newSegment.startTime = leftTime;
                newSegment.endTime = rightTime;
                newSegment.editInfo = new FreeStretchEditInfo();

                saveToInfo(newSegment.editInfo);
            }

            SegmentPool.getInstance().addFreeStretchSegment(newSegment);
            activity.getPlayer().addSegment(newSegment.id, newSegment.startTime, newSegment.endTime, currentTime, true);

            // A new segment becomes the selection directly, without the player deselect done in
            // selectSegmentAtTime.
            currentSegment = newSegment;
            return true;
        }
        return false;
    }

    /**
     * Acts only when nothing is selected, and stops playback only if a segment was actually found
     * at the playhead.
     */
    private void selectAndStopIfNeeded() {
        if (currentSegment == null) {
            if (selectSegmentAtTime(getCurrentTime())) {
                loadPanelState();
                activity.stopVideo();
            }
        }
    }

    /**
     * Returns true only when the selection moves to a different segment; the previous one is
     * deselected in the player first. When no segment covers the time, currentSegment keeps its
     * old value instead of being cleared.
     */
    private boolean selectSegmentAtTime(long time) {
        EditSegment<FreeStretchEditInfo> segment = SegmentPool.getInstance().findContainTimeFreeStretchSegment(time);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getPlayer().setSegmentSelected(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getPlayer().setSegmentSelected(segment.id, true);
            return true;
        }
        return false;
    }

    /**
     * Segments with null info are skipped, so an empty pool or an all-null list yields false.
     */
    private boolean hasAdjustedSegment() {
        for (EditSegment<FreeStretchEditInfo> editSegment : SegmentPool.getInstance().getFreeStretchSegmentList()) {
            if (editSegment.editInfo != null && editSegment.editInfo.adjusted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the field, the menu icon and the control view in step; every auto-protect change in
     * this panel goes through here.
     */
    private void setAutoProtect(boolean on) {
        autoProtectOn = on;
        updateAutoIcon();
        if (freeStretchView != null) {
            freeStretchView.setAutoOn(on);
        }
    }

    /**
     * A non-zero mode shows the protect-head indicator even when the menus are not built yet. The
     * label and icon change only when the four menus exist, and a mode above 3 leaves them
     * untouched.
     */
    private void setManualMode(int mode) {
        manualMode = mode;

        boolean manual = mode != 0;
        if (manual) {
            showProtectHead();
        }

        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean menu = menuBeans.get(3);
        if (menu == null) {
            return;
        }
        switch (mode) {
            case 0: {
                menu.iconId = R.drawable.edit_tab_btn_manual;
                menu.name = getString(R.string.menu_free_stretch_manual);
                notifyMenuChanged();
                break;
            }
            case 1: {
                menu.iconId = R.drawable.edit_tab_btn_1head;
                menu.name = getString(R.string.menu_free_stretch_manual_one);
                notifyMenuChanged();
                break;
            }
            case 2: {
                menu.iconId = R.drawable.edit_tab_btn_2head;
                menu.name = getString(R.string.menu_free_stretch_manual_two);
                notifyMenuChanged();
                break;
            }
            case 3: {
                menu.iconId = R.drawable.edit_tab_btn_3head;
                menu.name = getString(R.string.menu_free_stretch_manual_three);
                notifyMenuChanged();
                break;
            }
        }
    }

    private void setControlVisible(boolean visible) {
        if (freeStretchView != null) {
            freeStretchView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateAutoIcon() {
        MenuBean autoMenu = getAutoMenu();
        if (autoMenu == null) {
            return;
        }
        if (autoProtectOn) {
            autoMenu.iconId = R.drawable.edit_tab_btn_auto_on;
        } else {
            autoMenu.iconId = R.drawable.edit_tab_btn_auto_off;
        }
        notifyMenuChanged();
    }

    private MenuBean getAutoMenu() {
        if (menuBeans.size() != 4) {
            return null;
        }
        return menuBeans.get(2);
    }

    /**
     * Public so the direction can also be set from outside. It updates the field, the control view
     * and the direction icon in that order.
     */
    public void setVertical(boolean vertical) {
        isVertical = vertical;
        if (freeStretchView != null) {
            freeStretchView.setVertical(vertical);
        }
        if (menuBeans.size() != 4) {
            return;
        }
        MenuBean menu = menuBeans.get(0);
        if (menu == null) {
            return;
        }
        menu.iconId = isVertical ? R.drawable.edit_tab_btn_direction2 : R.drawable.edit_tab_btn_direction;
        notifyMenuChanged();
    }

    /**
     * The order matters. loadFromInfo restores the flags and menus, the seek bar follows the
     * segment's scale, and the segment geometry is pushed into the view last. With no segment
     * selected, the flags stay as they are and the bar drops to 0.
     */
    private void loadPanelState() {
        loadFromInfo();
        syncScaleProgress();
        onStateSettled();
        loadSegmentToControl();
    }

    private void onStateSettled() {
    }

    /**
     * Repeats the direction and auto settings already applied by loadFromInfo, then loads the
     * manual circles with their radii and the normalized rectangle into the view. Manual mode
     * itself is not set here.
     */
    private void loadSegmentToControl() {
        if (currentSegment == null || freeStretchView == null) {
            return;
        }
        FreeStretchEditInfo editInfo = currentSegment.editInfo;

        setVertical(editInfo.isVertical);
        setAutoProtect(editInfo.autoProtectOpen);

        ArrayList<PointF> manualCircles = new ArrayList<>();
        ArrayList<Float> manualRadiis = new ArrayList<>();
        editInfo.getManualCenters(manualCircles);
        editInfo.getManualRadii(manualRadiis);
        freeStretchView.setManualCircles(manualCircles, manualRadiis);

        RectF normalizeRect = new RectF(editInfo.left, editInfo.top, editInfo.right, editInfo.bottom);
        freeStretchView.setNormalizeRect(normalizeRect);
    }

    /**
     * The view is visible only while editing is active and the activity is not processing.
     */
    private void updateControlVisibility() {
        if (freeStretchView != null) {
            freeStretchView.setVisibility(isEditingActive() && !activity.isProcessing() ? View.VISIBLE : View.GONE);
        }
    }

    private void saveEditInfo() {
        if (currentSegment == null) {
            return;
        }
        FreeStretchEditInfo editInfo = currentSegment.editInfo;
        saveToInfo(editInfo);
    }

    /**
     * Does nothing when the control view is null. Otherwise it copies the three flags and reads
     * the rectangle and manual circles back out of the view, so the view's geometry is what gets
     * stored.
     */
    private void saveToInfo(FreeStretchEditInfo editInfo) {
        if (freeStretchView == null) {
            return;
        }

        editInfo.isVertical = isVertical;
        editInfo.autoProtectOpen = autoProtectOn;
        editInfo.manualMode = manualMode;

        RectF coordinateNormalizeRectF = freeStretchView.getLineNormalizeRectF();
        editInfo.left = coordinateNormalizeRectF.left;
        editInfo.right = coordinateNormalizeRectF.right;
        editInfo.top = coordinateNormalizeRectF.top;
        editInfo.bottom = coordinateNormalizeRectF.bottom;

        editInfo.updateManualCircles(freeStretchView.getManualCenters(), freeStretchView.getManualRadiis());
    }

    /**
     * Scales the stored fraction back to bar units, truncating. For example, max 100 and scale
     * 0.357 give progress 35; no segment gives 0.
     */
    private void syncScaleProgress() {
        int progress = currentSegment != null ? (int) (sb.getMax() * currentSegment.editInfo.scale) : 0;
        sb.setProgress(progress);
    }

    /**
     * Assigns the fields and then calls the setters, which assign them again and refresh the
     * icons. A non-zero manualMode therefore also flashes the protect-head indicator.
     */
    private void loadFromInfo() {
        if (currentSegment != null) {
            FreeStretchEditInfo editInfo = currentSegment.editInfo;
            isVertical = editInfo.isVertical;
            autoProtectOn = editInfo.autoProtectOpen;
            manualMode = editInfo.manualMode;

            setVertical(isVertical);
            setAutoProtect(autoProtectOn);
            setManualMode(manualMode);
        }
    }

    /**
     * Passes force as false, unlike onPanelShow, which forces the menu-state update.
     */
    private void refreshState() {
        updateAdjustedState(false);
    }

    /**
     * Starting a drag with no selection first tries to create a segment at the playhead. Touches
     * are locked and the control view hidden while sliding, and playback stops once a segment
     * exists.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            if (currentSegment == null) {
                createSegment();
            }
            activity.setTouchLock(true);
            setControlVisible(false);
            if (currentSegment != null) {
                activity.stopVideo();
            } else {
                if (videoEditor != null) {
                    if (selectSegmentAtTime(getCurrentTime())) {
                        loadPanelState();
                        activity.stopVideo();
                    } else {
                        selectAndStopIfNeeded();
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            applyScale(seekBar, progress);
        }

        // Without a segment the bar snaps back to 0 silently, since no segment holds the value it
        // showed. Otherwise the final value is applied, the adjusted state refreshed, and a step
        // pushed only when hasChanged reports a difference.
        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            activity.setTouchLock(false);
            setControlVisible(true);
            if (currentSegment == null) {
                seekBar.setProgressSilently(0, false);
                return;
            }

            applyScale(seekBar, seekBar.getProgress());
            refreshState();

            if (seekBar.hasChanged()) {
                pushSegmentStep();
            }
        }

        @Override
        public String formatValue(AdjustBubbleSeekBar seekBar, float value) {
            return BubbleTextFormatter.format(this, seekBar, value);
        }
    };

    /**
     * Stores progress as a fraction of the bar's max; for example, 40 of 100 gives 0.4. It does
     * nothing without a segment, its info or the editor.
     */
    private void applyScale(AdjustBubbleSeekBar seekBar, int progress) {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        if (videoEditor == null) {
            return;
        }
        currentSegment.editInfo.scale = progress * 1.0f / seekBar.getMax();
        applyChanges();
    }


    /**
     * The indicator is inflated once, pinned in clRoot with a 10 dp top margin, and hidden 1000 ms
     * after the latest call. For example, calls at 0 ms and 600 ms give tokens 1 and 2: the first
     * runnable sees a mismatch and returns, and the second hides the view at 1600 ms.
     */
    private void showProtectHead() {
        if (protectHeadView == null) {
            protectHeadView = LayoutInflater.from(activity).inflate(R.layout.view_protect_head, clRoot, false);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.t = 0;
            lp.v = 0;
            lp.i = 0;
            lp.topMargin = ScreenUtils.dpToPx(10.0f);
            clRoot.addView(protectHeadView, lp);
        }
        protectHeadView.setVisibility(View.VISIBLE);
        int token = ++protectHeadToken;
        clRoot.postDelayed(() -> {
            // Also skips the hide once the panel has been dismissed.
            if (isDismissed() || token != protectHeadToken) {
                return;
            }
            protectHeadView.setVisibility(View.INVISIBLE);
        }, 1000);
    }

    /**
     * Probes BodyDetector at time 0. When points exist, the first value is 0 and the activity is
     * not processing, auto protect is turned off. A null result leaves protectInitialized false,
     * so onFrameUpdate retries on later paused frames.
     */
    private void checkProtectState() {
        if (protectInitialized) {
            return;
        }
        float[] playerProtectHead = BodyDetector.getPointsAt(0L);
        boolean mediaFile = playerProtectHead != null && playerProtectHead[0] == 0 && !activity.isProcessing();
        if (mediaFile) {
            setAutoProtect(false);
        }
        if (playerProtectHead != null) {
            protectInitialized = true;
        }
    }

    /**
     * Runs at most once, and only when the control view exists. The flag is set before building,
     * so a failure further down still counts as shown.
     */
    private void showGuide() {
        if (guideShown) {
            return;
        }
        if (freeStretchView == null) {
            return;
        }

        guideShown = true;
        HighlightView highlightView = new HighlightView(activity);
        // Uses the third child view of the menu list; when no such child exists, only the
        // auto-circle highlight is shown.
        View v = menusRv.getChildAt(2);
        if (v != null) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Centres a square of the item's height inside it. For example, a 120 by 80 item gives
            // gap 20, a square from x+20 to x+100, and a circle size of 80 times 1.22, or 97.6.
            float gap = (v.getWidth() - v.getHeight()) / 2f;
            RectF rectF = new RectF(location[0] + gap, location[1], location[0] + gap + v.getHeight(), location[1] + v.getHeight());
            View hintView = LayoutInflater.from(activity).inflate(R.layout.view_free_stretch_guide, null);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, -2);
            flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Places the hint above the highlighted item: screen height minus the item's top, plus
            // 10 dp.
            flp.bottomMargin = ScreenUtils.getScreenHeight() - location[1] + ScreenUtils.dpToPx(10.0f);
            highlightView.addView(hintView, flp);

            HighlightView.HighlightBuilder b = new HighlightView.HighlightBuilder();
            b.addCircle(new PointF(rectF.centerX(), rectF.centerY()), rectF.width() * 1.22f);
            highlightView.setHighlightCircle(b.build());
        }

        HighlightView.AutoCircleBuilder autoCircleBuilder = new HighlightView.AutoCircleBuilder();
        autoCircleBuilder.addRect(freeStretchView.getAutoCirclesFormatRectF());

        highlightView.setAutoCircles(autoCircleBuilder.build());

        highlightView.show();

        freeStretchView.setForceShowAutoCircle(true);
        // After 1000 ms the overlay closes, the forced circles are turned off and the panel
        // switches to the STRETCH tool, unless the panel was released first.
        ThreadUtils.postDelayed(() -> {
            if (isReleased()) {
                return;
            }
            highlightView.dismiss();
            freeStretchView.setForceShowAutoCircle(false);
            switchToStretchTool();
        }, 1000);
    }

    /**
     * Skipped while auto protect is off. After a successful detection the circles show for 300 ms.
     */
    private void showAutoCircles() {
        if (!autoProtectOn) {
            return;
        }

        captureAutoCircles(() -> {
            if (freeStretchView != null) {
                freeStretchView.setShowAutoCircle(true);
                ThreadUtils.postDelayed(() -> freeStretchView.setShowAutoCircle(false), 300);
            }
        });
    }

    /**
     * Captures the current frame and runs landmark detection off the main thread. Width and height
     * are read before the bitmap is recycled because the pixel conversion needs them. On any
     * rejection, done never runs, so showGuide and the circle flash happen only after a successful
     * detection.
     */
    private void captureAutoCircles(Runnable done) {
        if (freeStretchView == null) {
            return;
        }
        videoEditor.getBitmapCapture().capture(null, new ColorSampler.BitmapCaptureListener() {
            @Override
            protected void onCaptured(Bitmap cap) {
                ThreadUtils.runOnBackground(() -> {
                    if (cap == null || cap.isRecycled()) {
                        Log.e("EditFreeStretchPanel", "onCaptured: invalid bitmap");
                        return;
                    }
                    int w = cap.getWidth();
                    int h = cap.getHeight();
                    float[] detect = BitmapSaver.detectLandmarks(cap);
                    BitmapUtil.recycle(cap);

                    // Rejects a null result, a first value below 1.0, or fewer than 212 values.
                    // Any stale auto circles are cleared on the main thread instead.
                    if (detect == null || detect[0] < 1.0f || detect.length < 212) {
                        ThreadUtils.runOnMain(() -> {
                            if (freeStretchView != null) {
                                freeStretchView.setAutoCircleRectFs(null);
                            }
                        });
                        return;
                    }

                    PointF[] protectHeads = BodyDetector.toPixels(detect, w, h);
                    PointF[] normalizePoints = BodyDetector.toNormalized(protectHeads);
                    RectF[] rects = FaceRectUtils.toRects(normalizePoints);

                    // View updates and the callback are sent back to the main thread; the view is
                    // checked for null again there.
                    ThreadUtils.runOnMain(() -> {
                        if (freeStretchView != null) {
                            freeStretchView.setAutoCircleRectFs(rects);
                        }
                        if (done != null) {
                            done.run();
                        }
                    });
                });
            }
        });
    }

    private void onEmptyTick() {
    }

    /**
     * Returns true for every time, so the show flag in onSeekTo is always true.
     */
    private boolean isTimeValid(long time) {
        return true;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_free_stretch_panel;
    }

    /**
     * This value tags every step this panel creates and filters the steps it accepts in onUndo and
     * onStepChanged.
     */
    @Override
    protected int getEditType() {
        return 37;
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.STRETCH;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean hasAdjusted() {
        return hasAdjusted;
    }

    @Override
    protected void onPanelInit() {
        initMenus();
        initControlView();
        initSeekBar();
    }

    @Override
    public void onRangeChanged(long level1Left, long level1Right, long level2Left, long level2Right) {
    }

    @Override
    public void onSegmentUpdated(long level1Left, long level1Right, long level2Left, long level2Right, long seekTime, boolean play) {
    }

    /**
     * Acts only on a confirmed delete with a segment selected. deleteSegment clears
     * currentSegment, so the following loadPanelState resets the bar to 0 and skips the view load
     * before the step is pushed.
     */
    @Override
    protected void onDeleteSegment(boolean delete) {
        if (!delete) {
            return;
        }
        if (currentSegment == null) {
            return;
        }
        deleteSegment(currentSegment.id);
        loadPanelState();
        pushSegmentStep();
        applyChanges();
        refreshState();
    }

    /**
     * Because isTimeValid always returns true, the panel state is reloaded on every seek, even
     * when the selection did not change.
     */
    @Override
    public void onSeekTo(long time) {
        if (isReleased()) {
            return;
        }

        boolean show = isTimeValid(time);

        boolean selected = selectSegmentAtTime(time);
        if (selected || show) {
            loadPanelState();
        }
    }

    /**
     * Posts to the main thread and checks release again inside, since the panel may be released
     * before the runnable runs. The state reloads only when playback crosses into a different
     * segment.
     */
    @Override
    public void onPlayProgress(long time) {
        if (isReleased()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            if (isReleased()) {
                return;
            }
            updateControlVisibility();

            long currentTime = getCurrentTime();
            boolean selected = selectSegmentAtTime(currentTime);
            if (selected) {
                loadPanelState();
            }
        });
    }

    @Override
    public void onFrameUpdate(long time, int frame) {
        // Protect probing runs only on paused frames while editing is active.
        if (videoEditor != null && !videoEditor.isPlaying() && isEditingActive()) {
            checkProtectState();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBack() {
        super.onBack();
        // Restores the snapshot taken on entry, then empties the stacker so a later show starts
        // with fresh history.
        SegmentStep<FreeStretchEditInfo> cacheStep = (SegmentStep<FreeStretchEditInfo>) activity.getCachedStep(getEditType());
        applyStep(cacheStep);
        refreshState();
        stepStacker.clear();
        EventReporter.report("stretch_back", "3.8.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // Must run before refreshState so the adjusted state reflects whichever snapshot the
        // activity restored.
        discardCurrentStep();
        refreshState();
        reportEffectStats();
    }

    @Override
    public void onPlayPaused() {
        if (isPanelActive()) {
            refreshState();
        }
    }

    /**
     * Reports only while the panel is active. Each adjusted segment sets hasEffect, and the scan
     * stops early once direction both ways, auto and manual have all been seen.
     */
    @Override
    public void onSave() {
        if (!isPanelActive()) {
            return;
        }
        boolean hasVertical = false;
        boolean hasHorizontal = false;
        boolean hasAutoProtect = false;
        boolean hasEffect = false;
        boolean hasManual = false;
        for (EditSegment<FreeStretchEditInfo> segment : SegmentPool.getInstance().getFreeStretchSegmentList()) {
            if (!segment.editInfo.adjusted()) {
                continue;
            }
            if (segment.editInfo.isVertical) {
                hasVertical = true;
            } else {
                hasHorizontal = true;
            }
            if (segment.editInfo.autoOn()) {
                hasAutoProtect = true;
            }
            if (segment.editInfo.getManualProtectCount() > 0) {
                hasManual = true;
            }
            hasEffect = true;
            if (hasVertical && hasHorizontal && hasAutoProtect && hasManual) {
                break;
            }
        }
        if (hasEffect) {
            markFeatureUsed(39);
            EditAnalytics.logStretchSaved();
            EventReporter.report("savewith_stretch", "3.8.0");
        }
        if (hasHorizontal) {
            EventReporter.report("savewith_stretch_direction_horizontal", "3.8.0");
        }
        if (hasVertical) {
            EventReporter.report("savewith_stretch_direction_vertical", "3.8.0");
        }
        if (hasAutoProtect) {
            EventReporter.report("savewith_stretch_auto", "3.8.0");
        }
        if (hasManual) {
            EventReporter.report("savewith_stretch_manual", "3.8.0");
        }
    }

    @Override
    public void onVideoReady() {
        if (isReleased()) {
            return;
        }
        // The UI work is posted to the main thread and the release check repeated there.
        ThreadUtils.runOnMain(() -> {
            if (isReleased()) {
                return;
            }
            updateAutoIcon();
            updateControlVisibility();
            onEmptyTick();
        });
    }

    @Override
    public void onPanelClear() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onUndo(EditStep step) {
        // Steps of another edit type are ignored; a null step passes through.
        if (step != null && step.editType != getEditType()) {
            return;
        }

        // While editing, the panel ignores the given step and applies stacker.next() instead. It
        // then reselects at the playhead without forcing a stop and reloads the panel state.
        if (isEditingActive()) {
            SegmentStep<FreeStretchEditInfo> curStep = stepStacker.next();
            applyStep(curStep);

            long currentTime = getCurrentTime();
            isTimeValid(currentTime);
            selectAndStop(currentTime, false);
            updateUndoRedoState();
            refreshState();
            loadPanelState();
        } else {
            applyStep((SegmentStep<FreeStretchEditInfo>) step);
            refreshState();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStepChanged(EditStep oldStep, EditStep newStep) {
        if (isEditingActive()) {
            SegmentStep<FreeStretchEditInfo> curStep = stepStacker.prev();
            applyStep(curStep);

            long currentTime = getCurrentTime();
            isTimeValid(currentTime);
            selectAndStop(currentTime, false);
            updateUndoRedoState();
            refreshState();
            loadPanelState();
        } else {
            // Outside the panel, newStep is applied only when oldStep belongs to this panel and
            // newStep is null or belongs to it too. A null newStep makes applyStep delete every
            // segment.
            boolean inPanel = oldStep != null && oldStep.editType == getEditType();
            boolean outPanel = newStep == null || newStep.editType == getEditType();
            if (inPanel & outPanel) {
                applyStep((SegmentStep<FreeStretchEditInfo>) newStep);
                refreshState();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStepApplied(EditStep step) {
        // The control view's transient state is reset before the step's segments are applied.
        if (freeStretchView != null) {
            freeStretchView.resetState();
        }
        applyStep((SegmentStep<FreeStretchEditInfo>) step);
        refreshState();
    }

    @Override
    public long getCurrentTime() {
        return activity.getPlayer().getPosition();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        // Only DOWN and UP are handled. The view hides while a finger is down and returns on
        // release unless the activity is processing, and the track control is told about the
        // touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setControlVisible(false);
            videoEditor.getTrackControl().setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!activity.isProcessing()) {
                setControlVisible(true);
            }
            videoEditor.getTrackControl().setTouching(false);
        }
    }

    /**
     * For example, an adjusted segment with a pro user gives false, and no adjusted segment always
     * gives false.
     */
    private void updateAdjustedState(boolean force) {
        hasAdjusted = hasAdjustedSegment() && !VipManager.getInstance().isPro();
        activity.updateMenuState(39, hasAdjusted, force);
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the ids from findFreeStretchSegmentsId(0) to the player in one call.
     */
    private void updateSegmentsToEngine(boolean applyTargetCover) {
        List<Integer> segments = SegmentPool.getInstance().findFreeStretchSegmentsId(0);
        activity.getPlayer().updateSegments(segments, applyTargetCover, -1);
    }

    /**
     * Forcing marks the track adjusted without scanning, as onPanelShow does. Otherwise the flag
     * is true only if some segment's info is adjusted.
     */
    private void updateAdjustedFlag(boolean force) {
        if (force) {
            videoEditor.getTrackControl().setAdjusted(true);
            return;
        }
        boolean adjusted = false;
        for (EditSegment<FreeStretchEditInfo> segment : SegmentPool.getInstance().getFreeStretchSegmentList()) {
            if (segment.editInfo != null && segment.editInfo.adjusted()) {
                adjusted = true;
                break;
            }
        }
        videoEditor.getTrackControl().setAdjusted(adjusted);
    }

    private void selectAndStop(long time, boolean stop) {
        // The non-short-circuit | always attempts the selection. Playback stops when the selection
        // changed or a stop was requested; with stop false and the same segment, nothing stops.
        if (selectSegmentAtTime(time) | stop) {
            activity.stopVideo();
        }
    }

    /**
     * Expects the id to exist in the pool, as applyStep only calls it for ids it found there. The
     * live object takes the snapshot's info and times, then the player is updated.
     */
    private void updateExistingSegment(EditSegment<FreeStretchEditInfo> oldSegment) {
        EditSegment<FreeStretchEditInfo> freeStretchSegment = SegmentPool.getInstance().findFreeStretchSegment(oldSegment.id);
        freeStretchSegment.editInfo.updateInfo(oldSegment.editInfo);
        freeStretchSegment.startTime = oldSegment.startTime;
        freeStretchSegment.endTime = oldSegment.endTime;

        activity.getPlayer().modifySegment(oldSegment.id, oldSegment.startTime, oldSegment.endTime);
    }

    /**
     * Clears the selection when it is the removed segment, so later saves cannot write into a
     * deleted object.
     */
    private void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteFreeStretchSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getPlayer().removeSegment(segmentId);
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.menu_shrink));
        setControlVisible(true);
        // The capture is asynchronous, so the guide appears only after detection finishes, while
        // the rest of this method has already run.
        captureAutoCircles(this::showGuide);
        updateSegmentsToEngine(true);
        selectSegmentAtTime(getCurrentTime());
        loadPanelState();
        checkProtectState();
        // The baseline must be pushed before updateUndoRedoState so the buttons reflect a stacker
        // that holds only the entry state.
        pushCurrentStep();
        updateUndoRedoState();
        updateAdjustedState(true);
        updateAdjustedFlag(true);
        logAutoClick();
        EventReporter.report("stretch_enter", "3.8.0");
    }

    @Override
    protected void onPanelDismiss() {
        super.onPanelDismiss();
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        updateControlVisibility();
        updateSegmentsToEngine(false);
        // Cleared so the next show selects afresh from the playhead.
        currentSegment = null;
        refreshState();
        updateAdjustedFlag(false);
    }


    /**
     * The drag listener locks touches while dragging. Intermediate moves save and render unless
     * ClickThrottle drops them, and the end of a drag saves, renders and pushes one undo step.
     */
    private final FreeStretchControlView.FreeStretchControlListener controlListener = new FreeStretchControlView.FreeStretchControlListener() {
        @Override
        public void onDragStart() {
            activity.setTouchLock(true);
        }

        @Override
        public void onDragChanged() {
            // Dropped moves are not lost: onDragEnd saves the final geometry.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            saveEditInfo();
            applyChanges();
        }

        @Override
        public void onDragEnd() {
            activity.setTouchLock(false);
            // Without a segment the drag only unlocks touches; nothing is stored or recorded.
            if (currentSegment == null) {
                return;
            }
            saveEditInfo();
            applyChanges();
            pushSegmentStep();
        }
    };

    /**
     * Every adjusted segment sets hasEffect whatever its manual count, and a count of 0 also sets
     * hasManual0. All segments, adjusted or not, are tallied per targetIndex, which must lie below
     * EditConstants.targetCount.
     */
    private void reportEffectStats() {
        EventReporter.report("stretch_done", "3.8.0");

        boolean hasEffect = false;
        boolean hasHorizontal = false;
        boolean hasVertical = false;
        boolean hasAutoProtect = false;

        boolean hasManual0 = false;
        boolean hasManual1 = false;
        boolean hasManual2 = false;
        boolean hasManual3 = false;

        List<EditSegment<FreeStretchEditInfo>> segments = SegmentPool.getInstance().getFreeStretchSegmentList();
        int targetCount = EditConstants.targetCount;
        int[] lens = new int[targetCount];
        for (EditSegment<FreeStretchEditInfo> segment : segments) {
            if (segment.editInfo.adjusted()) {
                if (segment.editInfo.isVertical) {
                    hasVertical = true;
                } else {
                    hasHorizontal = true;
                }
                if (segment.editInfo.autoOn()) {
                    hasAutoProtect = true;
                }
                int manualProtectCount = segment.editInfo.getManualProtectCount();
                if (manualProtectCount == 0) {
                    hasManual0 = true;
                }
                if (manualProtectCount == 1) {
                    hasManual1 = true;
                    hasEffect = true;
                } else if (manualProtectCount == 2) {
                    hasManual2 = true;
                    hasEffect = true;
                } else if (manualProtectCount == 3) {
                    hasManual3 = true;
                    hasEffect = true;
                } else {
                    hasEffect = true;
                }
            }
            int targetIndex = segment.editInfo.targetIndex;
            lens[targetIndex]++;
        }
        if (hasEffect) {
            EventReporter.report("stretch_donewithedit", "3.8.0");
        }
        if (hasHorizontal) {
            EventReporter.report("stretch_direction_horizontal_done", "3.8.0");
        }
        if (hasVertical) {
            EventReporter.report("stretch_direction_vertical_done", "3.8.0");
        }
        if (hasAutoProtect) {
            EventReporter.report("stretch_auto_done", "3.8.0");
        }
        if (hasManual0) {
            EventReporter.report("stretch_manual_none_done", "3.8.0");
        }
        if (hasManual1) {
            EventReporter.report("stretch_manual_1_done", "3.8.0");
        }
        if (hasManual2) {
            EventReporter.report("stretch_manual_2_done", "3.8.0");
        }
        if (hasManual3) {
            EventReporter.report("stretch_manual_3_done", "3.8.0");
        }

        // Each target with segments reports one bucket. For example, 7 segments exceed 6 and
        // report effect_9, 25 report effect_30, and 31 report effect_30max.
        for (int i = 0; i < targetCount; i++) {
            int len = lens[i];
            if (len == 0) {
                continue;
            }
            if (len > 30) {
                EventReporter.report("stretch_effect_30max", "3.8.0");
            } else if (len > 20) {
                EventReporter.report("stretch_effect_30", "3.8.0");
            } else if (len > 12) {
                EventReporter.report("stretch_effect_20", "3.8.0");
            } else if (len > 9) {
                EventReporter.report("stretch_effect_12", "3.8.0");
            } else if (len > 6) {
                EventReporter.report("stretch_effect_9", "3.8.0");
            } else if (len > 3) {
                EventReporter.report("stretch_effect_6", "3.8.0");
            } else if (len > 0) {
                EventReporter.report("stretch_effect_3", "3.8.0");
            }
        }
    }
}
