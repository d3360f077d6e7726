/*
 * Runs the chest-reshape panel of the video editor. A two-item menu switches between an automatic
 * intensity slider and a manual mode, where a BreastControlView overlay on the preview is dragged
 * to place the shape. Edits live as time-ranged EditSegment<BoobsEditInfo> entries in the shared
 * SegmentPool, filtered by the body index in EditStatus.selectedBody and mirrored on the
 * activity's timeline. Playback, seek and track callbacks re-run body detection, pick the segment
 * under the playhead into currentSegment, and redraw the seek bar, overlay and buttons through
 * refreshAll. Committed changes are snapshot into a local StepStacker; onNext hands the top
 * snapshot to the activity, while onBack restores the activity's stored step.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.constant.PanelType;
import com.weltetec.xt.detect.DetectGuide;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.BreastControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class EditBoobPanel extends BaseVideoEditPanel {
    //功能条
    @BindView(R.id.boob_bottom)
    SmartRecyclerView rvChest;
    @BindView(R.id.sb_adjust_chest)
    AdjustSeekBar sbChest;
    /**
     * Its selected state means the body-selection rectangles are open; isTouchable,
     * deselectMultiBody and updateMultiBodyVisibility all read it.
     */
    @BindView(R.id.ib_chest_tip)
    ImageView multiBodyIv;
    @Deprecated
    ImageView clearBtn;
    @Deprecated
    ImageView addBtn;

    //当前选择编辑项
    private MenuBean selectedMenu; //用于在切换到编辑该界面时 显示正确的seekBar状态
    /**
     * Segment of the selected body that the seek bar and overlay write into, or null when none has
     * been picked. It is nulled on body switch, on deleting that id and on panel hide, but not
     * when the playhead merely leaves its range.
     */
    private EditSegment<BoobsEditInfo> currentSegment;
    /**
     * Cached result of updateProState, returned by isUsedPro without rescanning segments.
     */
    private boolean hasProMenu;
    private MenuAdapter4 menuAdapter;
    // 自定义控制
    private BreastControlView breastControlView;

    /**
     * Holds SegmentStep snapshots only while the panel is open. onEnter pushes the activity's
     * stored step as the base, and onNext and onBack both clear it.
     */
    private StepStacker stepStacker = new StepStacker<>();
    /**
     * Generation counter for delayedBodyClick: a pending delayed click fires only if no other
     * click has bumped this value in the meantime. The multi-body click listener also increments
     * it, so a real tap cancels any pending one.
     */
    private int multiClickCount;
    /**
     * Same generation pattern for delayedBodyDeselect, kept separate so a pending deselect and a
     * pending click do not cancel each other.
     */
    private int deleteClickCount;
    /**
     * Cleared the first time showNoBodyTip actually shows the tip.
     */
    private boolean firstNoBodyTip = true;

    public EditBoobPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getPanelType() {
        // The same 12 keys this panel's EditStep in the activity and is the editType checked in
        // onUndo and onStepChanged.
        return 12;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_chest_panel;
    }

    @Override
    protected void onPanelInit() {
        // The listeners and the overlay are set up before initMenuData, so the adapter and views
        // exist by the time the first menu item is selected.
        sbChest.setSeekBarListener(seekBarListener);
        initBreastControlView();
        initMenuRecycler();
        initMenuData();
    }

    /**
     * 提前初始化乳房编辑view
     */
    private void initBreastControlView() {
        // The overlay is created once; later init calls reuse the existing view.
        if (breastControlView != null) {
            return;
        }
        // The overlay is sized to the activity's preview size and centered in the control
        // container, so its coordinates match the preview canvas.
        Size canvasSize = activity.previewSize;
        breastControlView = new BreastControlView(activity);

        // The renderer's viewport is pushed into the shared transform helper before the overlay
        // gets it, so overlay touches map onto the rendered video area.
        int[] crop = videoEditor.getRenderInfo().getViewport();
        activity.getTransformHelper().setViewport(crop[0], crop[1], crop[2], crop[3]);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(canvasSize.getWidth(), canvasSize.getHeight());
        params.gravity = Gravity.CENTER;
        // Starts hidden; only updateBreastViewVisibility and updateMultiBodyVisibility show it
        // later.
        breastControlView.setVisibility(View.GONE);
        getControlContainer().addView(breastControlView, params);

        breastControlView.setTransformHelper(activity.getTransformHelper());
        breastControlView.setSize(canvasSize.getWidth(), canvasSize.getHeight());
        breastControlView.setControlListener(breastControlListener);
    }

    private BreastControlView.ControlListener breastControlListener = new BreastControlView.ControlListener() {
        @Override
        public void onControlStart() {
            // 增加一条空白手动编辑信息
            if (currentSegment != null && currentSegment.editInfo.getLastManualBoobsInfo().intensity != 0) {
                BoobsEditInfo.ManualBreastInfo breastInfo = new BoobsEditInfo.ManualBreastInfo();
                currentSegment.editInfo.manualBreastInfos.add(breastInfo);
                saveManualInfo();
                updateSeekBar(); // 重置seekbar
            }
            // The user-touching flag stays set for the whole drag and is cleared in onControlEnd.
            activity.setUserTouching(true);
        }

        @Override
        public void onControlMove() {
            // Moves inside ClickThrottle's fast-click window are dropped to limit re-renders. The
            // final position is still written by onControlEnd.
            if (ClickThrottle.isFastClick()) return;
            saveManualInfo();
            requestRender();
        }

        @Override
        public void onControlEnd() {
            // The flag is cleared before the null check, so it resets even when no segment is
            // selected.
            activity.setUserTouching(false);
            if (currentSegment == null) return;
            saveManualInfo();
        }

        @Override
        public void onControlCancel() {

        }
    };

    /* 底部 */

    private void initMenuRecycler() {
        // The menu uses MenuAdapter4, while its selection callback is typed as
        // MenuAdapter5.MenuSelectListener.
        menuAdapter = new MenuAdapter4();
        menuAdapter.setShowText(true);
        menuAdapter.setShowProTag(true);
        menuAdapter.setMenuSelectListener(menuListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvChest.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) rvChest.getItemAnimator()).setSupportsChangeAnimations(false);
        rvChest.setAdapter(menuAdapter);
    }

    private void initMenuData() {
        // Builds exactly two items, id 800 (auto) and id 801 (manual). The first is selected by
        // default, and those ids drive every auto or manual branch in this panel.
        List<MenuBean> menus = new ArrayList<>(2);
        menus.add(new MenuBean(800, getString(R.string.menu_chest_auto), R.drawable.selector_chest_menu, true, "auto"));
        menus.add(new MenuBean(801, getString(R.string.menu_chest_munual), R.drawable.selector_function_manual, "manual"));
        menuAdapter.setData(menus);
        menuAdapter.setSelectedItem(menus.get(0));
    }

    @Override
    public long getCurrentTime() {
        return activity.getTimeline().getCurrentTime();
    }

    private boolean isAutoMenu(MenuBean menuBean) {
        // A null menu counts as auto, so with nothing selected updateMultiBodyVisibility keeps the
        // overlay hidden.
        return menuBean == null || menuBean.id == 800;
    }

    private final MenuAdapter5.MenuSelectListener<MenuBean> menuListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onMenuSelected(int position, MenuBean menuBean, boolean justRefresh) {
            selectedMenu = menuBean;
            updateSeekBar();
            // Manual mode turns off the activity's touch view, so drags reach the overlay. It
            // closes body selection and then either stops playback or, when already paused, places
            // the overlay from the current segment.
            if (selectedMenu.id == 801) {
                // 拦截onTouch监听
                activity.touchView.setTouchEnabled(false);
                activity.prepareManualEdit();
                deselectMultiBody();
                if (activity.isPlaying()) {
                    activity.stopVideo();
                } else {
                    updateBreastPos();
                }
                updateMultiBodyVisibility();
                EventReporter.report("boob_manual", "2.8.0");
            } else {
                activity.touchView.setTouchEnabled(true);
                EventReporter.report("boob_auto", "2.8.0");
            }

            // This runs after the branch and after updateMultiBodyVisibility, so the overlay ends
            // up visible exactly when the panel shows the manual item.
            updateBreastViewVisibility();
            long time = videoEditor.getPlayTime();
            if (!bodiesMode) {
                showNoBodyTip(BodyDetector.getBodies(time));
            }
            // Only the auto item moves the selection back to body 0 when fewer bodies are detected
            // at the playhead than the selected index needs.
            if (selectedMenu.id == 800) {
                switchBodyIfNeeded(time);
            }
            // Always reports the selection as handled.
            return true;
        }
    };

    /* CENTER */

    private void deselectMultiBody() {
        // Closes selection by going through the button's click listener, so the listener clears
        // the rectangles and bumps multiClickCount too.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    /* SEEK BAR */

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;
            // Stores a fraction of the bar's max, e.g. progress 50 on a max of 100 gives 0.5.
            // Programmatic setProgress calls from updateSeekBar are ignored by the fromUser check.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setUserTouching(true);
            updateMultiBodyVisibility();
            // With a segment already selected, touching the bar only pauses playback.
            if (currentSegment != null) {
                activity.stopVideo();
                return;
            }
            if (videoEditor != null) {
                // Otherwise a segment covering the playhead for the selected body is picked if one
                // exists; failing that, the add listener creates one so the drag has somewhere to
                // write.
                if (selectSegmentAtTime(getCurrentTime())) {
                    refreshAll();
                    activity.stopVideo();
                } else {
                    addBtn.callOnClick();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setUserTouching(false);
            updateMultiBodyVisibility();
            // With no segment the bar snaps back to 0. Otherwise the final value is applied again,
            // snapshot for undo and the pro state rechecked, so one drag makes one history step.
            if (currentSegment == null) {
                updateSeekBar();
            } else {
                applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
                pushSegmentStep();
                refreshProState();
            }
        }
    };

    private void updateSeekBar() {
        // The bar is hidden only when no menu is selected. With a menu but no segment it shows 0.
        if (selectedMenu == null) {
            sbChest.setVisibility(View.INVISIBLE);
            return;
        } else {
            sbChest.setVisibility(View.VISIBLE);
        }
        if (currentSegment == null) {
            sbChest.setProgress(0);
        } else {
            if (selectedMenu.id == 800) {
                float intensity = currentSegment.editInfo.autoBoobIntensity;
                // Shows the stored intensity on half the absolute max. For example, intensity 0.5
                // with an absolute max of 100 gives progress 25.
                sbChest.setProgress((int) (intensity * sbChest.getAbsoluteMax() / 2f));
            } else if (selectedMenu.id == 801) {
                float intensity = currentSegment.editInfo.getLastManualBoobsInfo().intensity;
                sbChest.setProgress((int) (intensity * sbChest.getAbsoluteMax() / 2f));
            }
        }
    }

    /* BOTTOM */

    @Override
    protected void onClearConfirm(boolean confirm) {
        if (confirm) {
            // Removes only the current segment, then snapshots so the delete can be undone.
            if (currentSegment == null) return;
            deleteSegment(currentSegment.id);
            pushSegmentStep();
            requestRender();
            refreshProState();
            EventReporter.report("boob_clear_yes", "1.4.0");
        } else {
            EventReporter.report("boob_clear_no", "1.4.0");
        }
    }

    /* video control */

    @Override
    public void onPlay() {
        // Ignored once released or hidden; the UI work is posted to the UI thread because this
        // callback can arrive from playback.
        if (isReleased() || !isShowing()) {
            return;
        }
        ThreadUtils.runOnUi(this::updateMultiBodyVisibility);
        // deleteCurrentSegment does not touch the pool or currentSegment; it only unmarks the
        // segment on the timeline and refreshes the controls.
        ThreadUtils.runOnUi(this::deleteCurrentSegment);
        EventReporter.report("boob_play", "2.3.0");
    }

    private boolean deleteCurrentSegment() {
        if (currentSegment == null) return false;
        activity.getTimeline().setSegmentSelected(currentSegment.id, false);
        refreshAll();
        return true;
    }

    @Override
    public void onSeekProgress(long p, int progressX1000) {
        // Seeks while busy, without an editor or during playback only skip; otherwise body
        // detection is refreshed for the new time.
        if (isBusy() || videoEditor == null || videoEditor.isPlaying()) {
            return;
        }
        updateBodyDetect(videoEditor.getPlayTime());
    }

    @Override
    public void onPlayProgress(long p) {
        if (isReleased() || !isShowing()) {
            return;
        }
        // Body detection, overlay visibility and segment selection are redone on the UI thread for
        // each progress tick, skipped while busy.
        ThreadUtils.runOnUi(() -> {
            if (isBusy()) return;
            updateBodyDetect(p);
            updateBreastViewVisibility();
            updateMultiBodyVisibility();

            if (selectSegmentAtTime(getCurrentTime())) {
                refreshAll();
            }
        });
        EventReporter.report("boob_stop", "2.3.0");
    }

    @Override
    public void onTrackChanged(long st, long et, long progress, long allDur) {
        // Throttled by ClickThrottle's fast-action window. Showing and released are checked again
        // inside the posted runnable because the panel may hide before it runs.
        if (ClickThrottle.isFastAction() || !isShowing() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased() || !isShowing()) {
                return;
            }
            updateBodyDetect(st);
            switchBodyIfNeeded(st);
            // A segment that no longer covers the track start is unmarked on the timeline, and the
            // controls are redrawn.
            if (checkSegmentOutOfRange(st)) {
                refreshAll();
            }
        });
    }

    @Override
    public void onTrackUpdated(long progress, long saveTime, long st, long et, long allDur, boolean seek) {
        if (ClickThrottle.isFastAction() || !isShowing() || isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            updateBodyDetect(saveTime);
            switchBodyIfNeeded(saveTime);
            // When the selected body has no segment at saveTime, only the seek bar is resynced.
            if (SegmentPool.getInstance().findContainTimeBoobSegment(saveTime, EditStatus.selectedBody) == null) {
                updateSeekBar();
            }
        });
    }

    @Override
    public void onPlayTime(long playTime) {
        if (!isShowing() || isReleased()) {
            return;
        }
        // Both checks are evaluated before the if, so leaving the old segment's range always
        // unmarks it even when a new segment is also selected.
        boolean outOfRange = checkSegmentOutOfRange(playTime);
        boolean select = selectSegmentAtTime(playTime);
        if (select || outOfRange) {
            refreshAll();
        }
    }

    private boolean checkSegmentOutOfRange(long time) {
        // Only the timeline mark is removed; currentSegment keeps its value until
        // selectSegmentAtTime finds another one or a body switch clears it.
        if (currentSegment != null && !currentSegment.timeWithin(time)) {
            activity.getTimeline().setSegmentSelected(currentSegment.id, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isTouchable() {
        // Touch is refused only while the multi-body button is on screen and selected, i.e. while
        // the user is picking a body.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    public void collapseMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (videoEditor == null) return;
        // Only DOWN and UP change the boob filter's touching flag; other actions leave it
        // unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getBoobFilter().setTouching(true);
            updateMultiBodyVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getBoobFilter().setTouching(false);
            updateMultiBodyVisibility();
        }
    }

    private void bindMultiBodyClick() {
        multiBodyIv.setOnClickListener(view -> {
            // Incrementing here cancels any pending delayedBodyClick, so a real tap is not toggled
            // back 500 ms later.
            ++multiClickCount;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.prepareBodySelect();
                // Runs after setSelected(true), so updateBodyDetect draws the body rectangles on
                // this pass.
                updateBodyDetect(videoEditor.getPlayTime());
                setBodiesPanelType();
                updateMultiBodyVisibility();
                EventReporter.report("boob_multiple_on", "2.3.0");
            } else {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateMultiBodyVisibility();
                EventReporter.report("boob_multiple_off", "2.3.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelectListener() {
        // Each rectangle tap schedules a delayed toggle of the multi-body button, which closes the
        // selection after 500 ms unless another tap comes first. A negative index or the already
        // selected body changes nothing else.
        activity.getRectView().setRectSelectListener(rectIndex -> {
            delayedBodyClick();
            if (rectIndex >= 0 && EditStatus.selectedBody != rectIndex) {
                activity.stopVideo();
                // Unmarks the old body's segments and marks the new body's. currentSegment is
                // nulled so selectSegmentAtTime picks a segment of the new body, and the snapshot
                // records selectedBody, so undo restores the previous body.
                setBodySegmentsSelected(EditStatus.selectedBody, false);
                setBodySegmentsSelected(rectIndex, true);
                EditStatus.selectedBody = rectIndex;
                currentSegment = null;
                activity.getRectView().setSelectRect(rectIndex);
                selectSegmentAtTime(getCurrentTime());
                refreshAll();
                pushSegmentStep(); //这次选择也要进入history列表
            }
        });
    }

    /**
     * 延迟触发多人按钮点击，期间有新的点击则取消，用于收起身体选择
     */
    private void delayedBodyClick() {
        // The count is captured per call. Two taps 200 ms apart capture, say, 5 and 6; the first
        // runnable then sees 6, not 5, and returns, so only the second fires.
        int clickCount = ++multiClickCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isShowing() || isReleased() || clickCount != multiClickCount) {
                return;
            }
            multiBodyIv.callOnClick();
        }, 500);
    }

    /**
     * 延迟收起身体选择，期间再次调用则取消上一次
     */
    private void delayedBodyDeselect() {
        // Same cancellation as delayedBodyClick, using its own counter.
        int deleteCount = ++deleteClickCount;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isShowing() || isReleased() || deleteCount != deleteClickCount) {
                return;
            }
            multiBodyIv.setSelected(false);
            activity.getRectView().setRects(null);
            updateMultiBodyVisibility();
        }, 500);
    }

    /* STEP */

    private void undoLastStep() {
        // Takes the top snapshot, clears the local stack and hands the snapshot to the activity
        // only if it is a different object from the stored step. With no edits the top is the base
        // that pushCurrentStep took from the activity, so nothing is added.
        EditStep current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.getEditStep(12)) {
            activity.addEditStep(current);
        }
    }

    private void pushCurrentStep() {
        // The base for in-panel undo is the activity's current step. If that is null, stepping
        // back to it removes every segment through applySegmentStep.
        SegmentStep<BoobsEditInfo> step = (SegmentStep) activity.getEditStep(12);
        stepStacker.push(step);
    }

    private void pushSegmentStep() {
        // Stores an instanceCopy of each pool segment rather than the pool objects, because
        // applyIntensity and saveManualInfo change pool segments in place.
        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        List<EditSegment<BoobsEditInfo>> copies = new ArrayList<>(segments.size());
        for (EditSegment<BoobsEditInfo> info : segments) {
            EditSegment<BoobsEditInfo> copy = info.instanceCopy(true);
            copies.add(copy);
        }
        // Records selectedBody along with the segments, so applying the step also restores which
        // body was being edited.
        SegmentStep<BoobsEditInfo> step = new SegmentStep<>(12, copies, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedo();
    }

    private void applySegmentStep(SegmentStep<BoobsEditInfo> step) {
        // The body is switched first, so the timeline marks set during reconciliation match the
        // restored body.
        switchBody(step);
        //添加或更新步骤里存在的
        List<Integer> saved = SegmentPool.getInstance().findBoobSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<BoobsEditInfo> segment : step.segments) {
                boolean update = false;
                for (int id : saved) {
                    if (segment.id == id) {
                        update = true;
                        break;
                    }
                }
                if (update) {
                    updateSegment(segment);
                } else {
                    addSegmentToPool(segment);
                }
            }
            //删除步骤里不存在的
            for (int id : saved) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
        } else {
            //删除所有
            for (int id : saved) {
                deleteSegment(id);
            }
        }
        // While showing, the filter is forced on; when hidden, it is enabled only if some segment
        // still holds an edit.
        updateHasEdit(isShowing());
        requestRender();
    }

    private void switchBodyIfNeeded(long time) {
        if (isBusy() || !isShowing()) return;
        float[] bodies = BodyDetector.getBodies(time);
        // Switches only in auto mode with a nonzero first detection value that is not above the
        // selected index. For example, first value 2 and selectedBody 2 gives 3 > 2, so the
        // selection moves to body 0.
        boolean switchedBody = bodies != null && bodies[0] > 0
                && selectedMenu != null
                && selectedMenu.id == 800
                && EditStatus.selectedBody + 1 > bodies[0];
        if (switchedBody) {
            setBodySegmentsSelected(EditStatus.selectedBody, false);
            EditStatus.selectedBody = 0;
            setBodySegmentsSelected(0, true);
            multiBodyIv.setSelected(true);
            updateBodyDetect(videoEditor.getPlayTime());
            // The tip shows the body number one-based; the list is shown now and closed 500 ms
            // later by delayedBodyDeselect.
            String tip = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.setSwitchBodyTipVisible(true, tip);
            currentSegment = null;
            delayedBodyDeselect();
        }
    }

    private void switchBody(SegmentStep<BoobsEditInfo> step) {
        // A null step means body 0.
        int targetBody = step != null ? step.person : 0;
        if (targetBody == EditStatus.selectedBody) { //对应的person不变不切换
            return;
        } else if (!isShowing()) { //当前不在美体界面,只更新person的值,不需触发切换时的相关逻辑
            EditStatus.selectedBody = targetBody;
            return;
        }
        activity.stopVideo();
        activity.prepareBodySelect();
        setBodySegmentsSelected(EditStatus.selectedBody, false);
        setBodySegmentsSelected(targetBody, true);
        EditStatus.selectedBody = targetBody;
        multiBodyIv.setSelected(true);
        updateBodyDetect(videoEditor.getPlayTime());
        String tip = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.setSwitchBodyTipVisible(true, tip);
        currentSegment = null;
        delayedBodyDeselect();
    }

    private void setBodySegmentsSelected(int targetBody, boolean selected) {
        List<Integer> segmentIdList = SegmentPool.getInstance().findBoobSegmentsId(targetBody);
        // Marks or unmarks every segment of one body on the timeline; -1 is passed through to the
        // timeline as is.
        activity.getTimeline().setSegmentsSelected(segmentIdList, selected, -1);
    }

    @Override
    public void onSave() {
        // Before the panel has been initialized, nothing is reported.
        if (!isInitialized()) {
            return;
        }
        List<EditSegment<BoobsEditInfo>> list = SegmentPool.getInstance().getBoobSegmentList();
        boolean autoEdit = false;
        boolean manualEdit = false;
        if (list != null && list.size() != 0) {
            for (EditSegment<BoobsEditInfo> segment : list) {
                if (segment.editInfo == null) {
                    continue;
                }
                // A segment counts as auto-edited when its intensity is not equal to 0 per
                // GeometryUtil, and as manual when useManual says so. Segments without editInfo
                // are skipped.
                if (GeometryUtil.isNotEqual(segment.editInfo.autoBoobIntensity, 0f)) {
                    autoEdit = true;
                }
                if (segment.editInfo.useManual()) {
                    manualEdit = true;
                }
            }

            if (autoEdit || manualEdit) {
                EventReporter.report("savewith_boob", "2.3.0");
                // Save usage is recorded once per save when any segment carries either kind of
                // edit.
                recordSaveUsage(13);
            }
            if (autoEdit) {
                EventReporter.report("savewith_boob_auto", "2.3.0");
            }
            if (manualEdit) {
                EventReporter.report("savewith_boob_manual", "2.3.0");
            }
        }
    }

    @Override
    public void onUndo(EditStep step) {
        // Steps of another edit type are ignored; a null step passes this check.
        if (step != null && step.editType != 12) {
            return;
        }
        // When hidden, the activity's step is applied. When showing, the passed step is ignored
        // and the stacker's next() snapshot is applied, followed by reselection at the playhead
        // and a redraw.
        if (!isShowing()) {
            applySegmentStep((SegmentStep<BoobsEditInfo>) step);
            refreshProState();
        } else {
            applySegmentStep((SegmentStep<BoobsEditInfo>) stepStacker.next());
            long time = getCurrentTime();
            checkSegmentOutOfRange(time);
            selectSegmentAtTimeAndStop(time);
            updateUndoRedo();
            refreshProState();
            refreshAll();
        }
    }

    @Override
    public void onStepChanged(EditStep oldStep, EditStep newStep) {
        // When showing, the stacker's prev() snapshot is applied. When hidden, a change is applied
        // only if the old step is of this type and the new one is null or of this type.
        if (isShowing()) {
            applySegmentStep((SegmentStep<BoobsEditInfo>) stepStacker.prev());
            long time = getCurrentTime();
            checkSegmentOutOfRange(time);
            selectSegmentAtTimeAndStop(time);
            updateUndoRedo();
            refreshProState();
            refreshAll();
        } else if (oldStep != null && oldStep.editType == 12
                && (newStep == null || newStep.editType == 12)) {
            applySegmentStep((SegmentStep<BoobsEditInfo>) newStep);
            refreshProState();
        }
    }

    @Override
    public void onRedo(EditStep step) {
        // Applies the passed step directly, with no type check and no use of the local stack.
        applySegmentStep((SegmentStep<BoobsEditInfo>) step);
        refreshProState();
    }

    private void updateUndoRedo() {
        // The undo and redo buttons follow only the local stack, so they reflect edits made since
        // the panel was entered.
        activity.setUndoRedoState(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void onNext() {
        super.onNext();
        // The panel's last snapshot is committed to the activity after the base class handles the
        // panel exit.
        undoLastStep();
        refreshProState();
        reportDoneStats();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Rolls the pool back to the activity's stored step, discarding in-panel edits, and then
        // empties the local stack.
        applySegmentStep((SegmentStep<BoobsEditInfo>) activity.getEditStep(12));
        stepStacker.clear();
        refreshProState();
        EventReporter.report("boob_back", "2.3.0");
    }

    private void reportDoneStats() {
        EventReporter.report("boob_done", "2.3.0");
        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        // Segments whose targetIndex is at or beyond MAX_BODY_COUNT are skipped so the per-body
        // count array stays in bounds.
        int length = EditConstants.MAX_BODY_COUNT;
        int[] effect = new int[length];
        boolean reshaped = false;
        List<Integer> menuIdList = new ArrayList<>(1);
        for (EditSegment<BoobsEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= length) {
                continue;
            }
            effect[segment.editInfo.targetIndex]++;
            // The auto event is guarded by menuIdList, so it fires at most once; the manual event
            // has no such guard and fires for each manual segment.
            if (!menuIdList.contains(800) && GeometryUtil.isNotEqual(segment.editInfo.autoBoobIntensity, 0)) {
                EventReporter.report(String.format("%s_auto_done", "boob"), "2.8.0");
                menuIdList.add(800);
            }
            if (segment.editInfo.useManual()) {
                EventReporter.report(String.format("%s_manual_done", "boob"), "2.8.0");
                menuIdList.add(801);
            }
        }
        // Each body's segment count falls into one bucket. For example, 10 segments is above 9 and
        // reports the _12 event, while 31 reports _30max; bodies with no segments report nothing.
        for (int effectTime : effect) {
            if (effectTime != 0) {
                reshaped = true;
                if (effectTime > 30) {
                    EventReporter.report("boob_effect_30max", "1.4.0");
                } else if (effectTime > 20) {
                    EventReporter.report("boob_effect_30", "1.4.0");
                } else if (effectTime > 12) {
                    EventReporter.report("boob_effect_20", "1.4.0");
                } else if (effectTime > 9) {
                    EventReporter.report("boob_effect_12", "1.4.0");
                } else if (effectTime > 6) {
                    EventReporter.report("boob_effect_9", "1.4.0");
                } else if (effectTime > 3) {
                    EventReporter.report("boob_effect_6", "1.4.0");
                } else if (effectTime > 0) {
                    EventReporter.report("boob_effect_3", "1.4.0");
                }
            }
        }
        if (reshaped) {
            EventReporter.report("boob_donewithedit", "2.3.0");
        }
    }

    @Override
    public void onRefresh() {
        // Pro state is refreshed only once the panel views exist.
        if (isInitialized()) {
            refreshProState();
        }
    }

    @Override
    public boolean isUsedPro() {
        return hasProMenu;
    }

    @Override
    public PanelType getMenuType() {
        return bodiesMode ? PanelType.BODIES : PanelType.BOOB;
    }

    private void applyIntensity(float value) {
        // No snapshot here; onStopTrackingTouch pushes one when the drag ends.
        if (selectedMenu == null || currentSegment == null || videoEditor == null) {
            return;
        }
        // The auto item writes the segment-wide intensity; any other item writes the intensity of
        // the latest manual entry.
        if (selectedMenu.id == 800) {
            currentSegment.editInfo.autoBoobIntensity = value;
        } else {
            currentSegment.editInfo.getLastManualBoobsInfo().intensity = value;
        }

        updateMultiBodyVisibility();
        requestRender();
    }

    /**
     * 根据身体检测结果更新多人切换按钮
     */
    private void updateBodyDetect(long progress) {
        // Skipped in bodiesMode, where body selection is handled outside this panel.
        if (bodiesMode) {
            return;
        }
        float[] bodies = BodyDetector.getBodies(progress);
        // Multiple bodies means a first detection value above 1. The no-body tip and overlay
        // visibility update before the early return, so they run in either case.
        boolean hasBody = bodies != null && bodies[0] > 1;
        showNoBodyTip(bodies);
        updateMultiBodyVisibility();
        if (!hasBody) {
            hideView(multiBodyIv);
            activity.getRectView().setRects(null);
            return;
        }

        onShowMultiBody();

        multiBodyIv.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
        // Aligns the button's top margin with the seek bar's current y position.
        params.topMargin = (int) sbChest.getY();
        multiBodyIv.setLayoutParams(params);

        // Rectangles are drawn only while selection is open; otherwise the button shows but the
        // rectangles keep their last state.
        if (multiBodyIv.isSelected()) {
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectView().setRects(FaceRectUtils.toRects(bodies));
        }
        showMultiBodyTip(bodies);
    }

    private void showMultiBodyTip(float[] detectResults) {
        // The EditStatus flag is set before anything is shown, so the automatic body picker and
        // its guide appear only the first time multiple bodies are detected.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.prepareBodySelect();
        activity.getRectView().setSelectRect(EditStatus.selectedBody);
        activity.getRectView().setRects(FaceRectUtils.toRects(detectResults));
        multiBodyIv.setSelected(true);
        showGuideTip(DetectGuide.GuideType.BODY, getString(R.string.choose_body_tip));
        setBodiesPanelType();
    }

    private void setBodiesPanelType() {
        changePanelType(PanelType.BODIES);
    }

    /**
     * 根据当前的时间,设置被选中的段落
     */
    private boolean selectSegmentAtTime(long time) {
        // Returns true only when a different covering segment is found. When none covers the time,
        // currentSegment and the timeline marks stay as they are; callers pair this with
        // checkSegmentOutOfRange to unmark.
        EditSegment<BoobsEditInfo> segment = SegmentPool.getInstance().findContainTimeBoobSegment(time, EditStatus.selectedBody);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeline().setSegmentSelected(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getTimeline().setSegmentSelected(segment.id, true);
            return true;
        }
        return false;
    }

    /**
     * 根据当前的时间,设置被选中的段落并停止视频
     */
    private boolean selectSegmentAtTimeAndStop(long time) {
        boolean ret = selectSegmentAtTime(time);
        if (ret) {
            activity.stopVideo();
        }
        return ret;
    }

    private void showNoBodyTip(float[] detectResults) {
        // Shown only when detection ran and its first value is 0, playback is paused and the auto
        // item is selected; a null result hides the tip.
        boolean show = detectResults != null && detectResults[0] == 0
                && !activity.isPlaying()
                && selectedMenu != null
                && selectedMenu.id == 800;
        activity.setNoBodyTipVisible(show, getString(R.string.no_body_tip));
        if (show && firstNoBodyTip) {
            firstNoBodyTip = false;
        }
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // Order matters: listeners and the rectangle view are set up before detection, and the
        // selected body's segments are marked before the segment at the playhead is picked.
        setPanelType(PanelType.BOOB);
        bindMultiBodyClick();
        bindRectSelectListener();
        setRectVisible(true);
        updateBreastViewVisibility();
        updateBodyDetect(videoEditor.getPlayTime());
        addBtn.setOnClickListener(addClickListener);
        clearBtn.setOnClickListener(clearClickListener);
        setBodySegmentsSelected(EditStatus.selectedBody, true);
        selectSegmentAtTime(getCurrentTime());
        // Reselects position 0 whenever the auto item is not current, so the panel always opens on
        // the auto item, for instance after undo or back left the manual one selected.
        if (selectedMenu == null || selectedMenu.id != 800) {
            menuAdapter.callSelectPosition(0);// 防止记录回退等操作时 不在第一项的问题
        }
        refreshAll();
        // The base step is pushed after the initial selection and redraw, so the first in-panel
        // undo returns to the state at entry.
        pushCurrentStep();
        updateUndoRedo();
        // The default pro check and the forced-on filter make the effect visible while editing,
        // even before any segment has an edit.
        updateProState(true);
        updateHasEdit(true);
        EventReporter.report("boob_enter", "2.3.0");
    }

    private void setRectVisible(boolean visible) {
        // The rectangle view is always switched to body mode; hiding it also clears its
        // rectangles.
        activity.getRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getRectView().setFace(false);
        if (!visible) {
            activity.getRectView().setRects(null);
        }
    }

    private boolean updateHasEdit(boolean isDefault) {
        // The default path turns the filter on and returns false without scanning. Otherwise a
        // single segment with nonzero auto intensity or manual use turns it on; for example, one
        // segment with intensity 0 and no manual edit turns it off.
        if (isDefault) {
            videoEditor.getBoobFilter().setHasEdit(true);
            return false;
        }
        boolean hasEdit = false;
        for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
            if (segment.editInfo == null) {
                continue;
            }
            if (GeometryUtil.isNotEqual(segment.editInfo.autoBoobIntensity, 0)
                    || segment.editInfo.useManual()) {
                hasEdit = true;
            }
            if (hasEdit) {
                break;
            }
        }
        videoEditor.getBoobFilter().setHasEdit(hasEdit);
        return true;
    }

    @Override
    protected void onPanelHide() {
        // The touch view is re-enabled because the manual item disables it. The body's segments
        // are unmarked, and the filter is then decided from the data alone.
        super.onPanelHide();
        setRectVisible(false);
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        clearBtn.setVisibility(View.INVISIBLE);
        addBtn.setVisibility(View.INVISIBLE);
        addBtn.setOnClickListener(null);
        clearBtn.setOnClickListener(null);
        activity.touchView.setTouchEnabled(true); // 还原选项
        updateBreastViewVisibility();

        setBodySegmentsSelected(EditStatus.selectedBody, false);
        currentSegment = null;
        updateHasEdit(false);
    }

    /**
     * The seek bar reads currentSegment before updateBreastPos seeds a missing manual position, so
     * callers must set currentSegment first.
     */
    private void refreshAll() {
        updateSeekBar();
        updateClearBtn();
        updateBreastPos();
        updateButtons();
    }

    private void updateClearBtn() {
        clearBtn.setEnabled(currentSegment != null);
    }

    private final View.OnClickListener addClickListener = view -> {
        // Segments are added only once the editor is ready. The snapshot follows refreshAll, so
        // the history step includes the new segment.
        if (videoEditor == null || !videoEditor.isReady()) {
            return;
        }
        activity.setSegmentChanged(true);
        if (addSegment()) {
            onSegmentAdded();
            refreshAll();
            pushSegmentStep();
        } else {
            EventReporter.report("boob_add_fail", "1.4.0");
        }
        EventReporter.report("boob_add", "1.4.0");
    };

    private final View.OnClickListener clearClickListener = view -> {
        // The confirm dialog's answer comes back through onClearConfirm.
        if (currentSegment == null) return;
        activity.stopVideo();
        showClearDialog();
        EventReporter.report("boob_clear", "1.4.0");
        EventReporter.report("boob_clear_pop", "1.4.0");
    };

    private boolean addSegment() {
        List<Integer> segments = SegmentPool.getInstance().findBoobSegmentsId(EditStatus.selectedBody);
        // The first segment of a body starts at 0; later ones start at the playhead. Each runs to
        // the next segment's start or the video duration. For example, with no segments and a
        // duration of 10000 the segment spans 0 to 10000.
        long start = isListEmpty(segments) ? 0 : activity.getTimeline().getCurrentTime();
        long progress = videoEditor.getDuration();
        long end;
        EditSegment<BoobsEditInfo> next = SegmentPool.getInstance().findNextBoobSegment(start, EditStatus.selectedBody);
        end = next != null ? next.startTime : progress;
        // Returns false, and the add is reported as failed, when checkSegmentDuration rejects the
        // range.
        if (!checkSegmentDuration(start, end)) {
            return false;
        }
        // pool
        BoobsEditInfo editInfo;
        // If a segment already covers the start, the new one is an instanceCopy(false) of it with
        // a new range, so it inherits the current settings. Otherwise it gets fresh info aimed at
        // the selected body.
        EditSegment<BoobsEditInfo> copy = SegmentPool.getInstance().findContainTimeBoobSegment(start, EditStatus.selectedBody);
        if (copy != null) {
            copy = copy.instanceCopy(false);
            copy.startTime = start;
            copy.endTime = end;
        } else {
            copy = new EditSegment<>();
            copy.startTime = start;
            copy.endTime = end;
            editInfo = new BoobsEditInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            copy.editInfo = editInfo;
        }
        SegmentPool.getInstance().addBoobSegment(copy);
        // view
        activity.getTimeline().addSegment(copy.id, copy.startTime, copy.endTime, progress, true);
        currentSegment = copy;
        return true;
    }

    private void addSegmentToPool(EditSegment<BoobsEditInfo> copy) {
        // The pool receives an instanceCopy, so the step's snapshot is not changed by later edits.
        // The timeline entry is flagged as shown only for the selected body while the panel is
        // open.
        SegmentPool.getInstance().addBoobSegment(copy.instanceCopy(true));
        boolean show = copy.editInfo.targetIndex == EditStatus.selectedBody && isShowing();
        activity.getTimeline().restoreSegment(copy.id, copy.startTime, copy.endTime, videoEditor.getDuration(), show, false);
        if (isShowing()) {
            updateClearBtn();
        }
    }

    private void deleteSegment(int id) {
        // The pool entry is removed first. currentSegment is cleared if it was the deleted one, so
        // later writes never go to a removed segment.
        SegmentPool.getInstance().deleteBoobSegment(id);
        //被删除的可能是selectID的片段
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimeline().deleteSegment(id);
        if (isShowing()) {
            //重置按钮状态
            refreshAll();
        }
    }

    private void updateButtons() {
        // Counts segments across all bodies, so both buttons appear as soon as any body has a
        // segment.
        int preSize = SegmentPool.getInstance().findBoobSegmentsId().size();
        boolean hasSegment = preSize > 0;
        clearBtn.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
        addBtn.setVisibility(!hasSegment ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateSegment(EditSegment<BoobsEditInfo> target) {
        // Expects the id to exist in the pool, which applySegmentStep checks before calling.
        // Intensities and times are copied into the pooled object, and the overlay and slider are
        // refreshed only if it is the current segment.
        EditSegment segment = SegmentPool.getInstance().findBoobSegment(target.id);
        ((BoobsEditInfo) segment.editInfo).changeIntensity(target.editInfo);
        segment.startTime = target.startTime;
        segment.endTime = target.endTime;
        if (currentSegment != null && target.id == currentSegment.id) {
            updateBreastPos();
            updateSeekBar();
        }
        activity.getTimeline().updateSegmentTime(target.id, target.startTime, target.endTime);
    }

    private void updateMultiBodyVisibility() {
        if (breastControlView == null || multiBodyIv == null) {
            return;
        }
        // Governs breastControlView, not multiBodyIv. The overlay shows only with selection
        // closed, playback paused, the bar not being dragged, a non-auto item and compare mode
        // off.
        boolean visibleMulti = !multiBodyIv.isSelected() && !activity.isPlaying()
                && !sbChest.isTracking()
                && !isAutoMenu(selectedMenu)
                && !activity.isComparing();
        breastControlView.setVisibility(visibleMulti ? View.VISIBLE : View.GONE);
    }

    private void updateBreastViewVisibility() {
        if (breastControlView == null) {
            return;
        }
        // It can override updateMultiBodyVisibility and the reverse, so whichever runs last
        // decides the overlay.
        boolean visible = isShowing()
                && selectedMenu != null
                && selectedMenu.id == 801;
        breastControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean hasUsedPro() {
        if (menuAdapter.getData() == null) return false;
        List<EditSegment<BoobsEditInfo>> segments = SegmentPool.getInstance().getBoobSegmentList();
        boolean hasPro = false;
        // Non-pro items are reset to unused. A pro item is marked used only when it is id 800 and
        // some segment has a nonzero auto intensity; the assignment inside the condition both sets
        // usedPro and ends the loop.
        for (MenuBean menuBean : menuAdapter.getData()) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
            } else {
                menuBean.usedPro = false;
                for (EditSegment<BoobsEditInfo> segment : segments) {
                    if (menuBean.id == 800
                            && (menuBean.usedPro = GeometryUtil.isNotEqual(segment.editInfo.autoBoobIntensity, 0))) {
                        break;
                    }
                }
                if (hasPro || menuBean.usedPro) {
                    hasPro = true;
                }
            }
        }
        return hasPro;
    }

    private void refreshProState() {
        updateProState(false);
    }

    /**
     * 刷新付费状态
     */
    private void updateProState(boolean isDefault) {
        // The pro tip is raised only when a pro item was used and the user is not a pro
        // subscriber. The adapter is rebound so its pro tags follow the usedPro flags.
        hasProMenu = hasUsedPro() && !VipManager.getInstance().isPro();
        activity.updateProTip(13, hasProMenu, isDefault);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void saveManualInfo() {
        if (currentSegment == null) return;
        // Keeps the overlay's position object and normalized values: center x and radius are
        // divided by the overlay width, center y by its height. For example, width 1000 and center
        // x 250 gives 0.25, and radius 100 gives 0.1.
        BoobsEditInfo.ManualBreastInfo manualBreastInfo = currentSegment.editInfo.getLastManualBoobsInfo();
        BoobsEditInfo.BreastPos pos = breastControlView.getCurrentPos();
        manualBreastInfo.breastPos = pos;

        manualBreastInfo.centerX = pos.getCenterX() / breastControlView.getSizeWidth();
        manualBreastInfo.centerY = pos.getCenterY() / breastControlView.getSizeHeight();
        manualBreastInfo.radius = pos.getRadius() / breastControlView.getSizeWidth();
    }

    /**
     * 更新乳房调整界面
     */
    private void updateBreastPos() {
        // Without a segment, only visibility is updated.
        if (currentSegment == null) {
            updateBreastViewVisibility();
            return;
        }

        BoobsEditInfo.BreastPos pos = currentSegment.editInfo.getLastManualBoobsInfo().breastPos;
        // A manual entry with no position yet gets a copy of the overlay's current one, so a
        // freshly appended entry starts where the overlay already is.
        if (pos == null && breastControlView.getCurrentPos() != null) {
            pos = breastControlView.getCurrentPos().instanceCopy();
            currentSegment.editInfo.getLastManualBoobsInfo().breastPos = pos;
        }
        breastControlView.setPos(pos);
        updateBreastViewVisibility();
    }
}
