/*
 * Runs the video editor's body-reshaping panel. The user picks a preset from a horizontal list and
 * tunes its strength with a seek bar, and the values are written into time segments in
 * SegmentPool, each tagged with a body index and shown on the activity's segment track. Each
 * committed change pushes a snapshot of all body segments and the selected body onto a local
 * StepStacker; undo, redo and step-applied callbacks rebuild the pool and track from such a
 * snapshot through applyStepSegments. The selected body lives in the shared static
 * EditStatus.selectedBody, which segment lookups, the rect overlay and snapshots all read. Player
 * callbacks re-run body detection for the current time on the main thread to refresh the rect
 * overlay, the multi-body button and the no-body tip.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.animation.Animator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.adapter.MagicFilterAdapter;
import com.weltetec.xt.bean.BodyMagicConfigBean;
import com.weltetec.xt.bean.BodyMagicValueBean;
import com.weltetec.xt.detect.DetectHelper;
import com.weltetec.xt.detect.body.BodyDetector;
import app.billing.EventReporter;
import com.weltetec.xt.manager.config.MagicDataLoader;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BodyMagicInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.panel.PanelSpec;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.RecyclerScrollHelper;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditBodyMagicPanel extends BaseEditPanel {
    @BindView(R.id.body_magic_rv)
    SmartRecyclerView rvFilter;
    @BindView(R.id.sb_body_magic)
    AdjustBubbleSeekBar adjustSb;
    /**
     * Not bound by ButterKnife: onPanelCreate takes the activity's multi-body button. Its selected
     * state decides whether body rects are drawn in refreshBodyRects.
     */
    ImageView multiBodyView;

    /**
     * Segment of the selected body that edits are written to. It is null until one is selected or
     * created, and is reset when that segment is removed or the body is switched.
     */
    private EditSegment<BodyMagicInfo> currentSegment;
    private MagicFilterAdapter magicAdapter;
    /**
     * Panel-local undo history; each entry holds every body segment plus the selected body index.
     * It is cleared on show and when the last step is reverted.
     */
    private final StepStacker<SegmentStep<BodyMagicInfo>> stepStacker = new StepStacker<>();

    /**
     * Set on panel create and cleared on the first entry, so the first-use toast shows once per
     * created panel.
     */
    private boolean firstTipPending;
    /**
     * Set on each entry and consumed by the first finished adjustment, so the enhance animation
     * plays at most once per entry.
     */
    private boolean enhanceAnimPending = false;

    /**
     * Preset last chosen in the list. While it is null, seek bar drags change nothing.
     */
    private BodyMagicConfigBean magicConfig;
    /**
     * Incremented per rect selection so scheduleAutoClick can drop delayed clicks that a newer
     * selection has superseded.
     */
    private int clickToken;
    /**
     * Full-size animation view added over transformView; kept so it can be removed on replay or
     * hide.
     */
    private LottieAnimationView enhanceAnimView;

    public EditBodyMagicPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getPanelMode() {
        // The same value is the edit type of this panel's steps, checked in revertLastStep,
        // onRedoStep and onStepChanged.
        return 51;
    }

    @Override
    public PanelSpec getPanelSpec() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.id.stub_body_magic_panel;
    }

    private void initMagicButton() {
        // Toggles rect display: selecting stops and resets playback and draws the rects for the
        // current time, deselecting clears them.
        multiBodyView.setOnClickListener(v -> {
            if (!multiBodyView.isSelected()) {
                multiBodyView.setSelected(true);
                activity.stopVideo();
                activity.resetPlayback();
                refreshBodyRects(host.getCurrentTime());
            } else {
                multiBodyView.setSelected(false);
                activity.getBodyRectView().setRects(null);
            }
        });
    }

    private void initRectSelectListener() {
        activity.getBodyRectView().setRectSelectListener(i -> {
            // Scheduled on every callback, including a negative or unchanged index, so the button
            // click follows the last touch.
            scheduleAutoClick();
            if (i >= 0 && EditStatus.selectedBody != i) {
                activity.stopVideo();
                EditStatus.selectedBody = i;
                activity.getBodyRectView().setSelectRect(EditStatus.selectedBody);
                // The newly selected body may have no segment at the playhead, in which case one
                // is created starting there.
                if (!selectSegmentAtTime(getCurrentTime())) {
                    createSegmentAtCurrentTime();
                }
                updateFilterSelected();
                updateAdjustSeekBar();
                // The snapshot is pushed after the segment and UI are updated, so undo lands on
                // this selection.
                pushBodyStep();
            }
        });
    }

    @Override
    public void onUndoStep() {
        super.onUndoStep();
        revertLastStep();
    }

    /**
     * Restores the latest local snapshot on undo, unless it is the step the activity already holds
     * for this panel, and empties the local history.
     */
    private void revertLastStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();

        // Nothing to apply when no step was pushed, or when the latest one is already the
        // activity's step.
        if (step == null || step == activity.getStepByType(51)) {
            return;
        }
        activity.applyStep(step);
    }

    /**
     * Snapshots the whole body segment list with instanceCopy(true), not the pool's own objects,
     * so later edits to the pool do not change the stored step.
     */
    private void pushBodyStep() {
        List<EditSegment<BodyMagicInfo>> bodyMagicSegmentList = SegmentPool.getInstance().getBodyMagicSegmentList();
        List<EditSegment<BodyMagicInfo>> copySegments = new ArrayList<>(bodyMagicSegmentList.size());
        for (EditSegment<BodyMagicInfo> bodyMagicInfoEditSegment : bodyMagicSegmentList) {
            copySegments.add(bodyMagicInfoEditSegment.instanceCopy(true));
        }
        SegmentStep<BodyMagicInfo> step = new SegmentStep<>(51, copySegments, EditStatus.selectedBody);
        stepStacker.push(step);
        updateStepButtons();
    }

    /**
     * Stores instanceCopy(true) of the step segment rather than the step's object, then draws it
     * on the track; playToEnd is true only for the selected body's segment while the panel is
     * active.
     */
    private void addSegmentToPool(EditSegment<BodyMagicInfo> segment) {
        SegmentPool.getInstance().addBodyMagicSegment(segment.instanceCopy(true));

        boolean playToEnd = segment.editInfo.targetIndex == EditStatus.selectedBody && isActive();
        activity.getSegmentEditor().addSegmentWithTrack(segment.id, segment.startTime, segment.endTime, host.getTotalDuration(), playToEnd, false);
    }

    /**
     * Makes the pool and track match a snapshot: switches the body first, then updates, adds or
     * removes by id. Example: pool ids {1, 2} and step ids {2, 3} update 2, add 3 and remove 1. A
     * null step or null segment list removes every body segment.
     */
    private void applyStepSegments(SegmentStep<BodyMagicInfo> step) {
        switchSelectedBody(step);

        // Captured before any adds, so segments added below are not hit by the removal loop.
        List<Integer> idList = SegmentPool.getInstance().findBodyMagicSegmentsId();
        if (step == null || step.segments == null) {
            for (Integer id : idList) {
                removeSegmentById(id);
            }
            updateUsedState(isActive());
            refreshPanel();
            return;
        }
        for (EditSegment<BodyMagicInfo> segment : step.segments) {
            boolean exist = false;
            for (Integer id : idList) {
                if (segment.id == id) {
                    updateExistingSegment(segment);
                    exist = true;
                    break;
                }
            }
            // add segment
            if (!exist) {
                addSegmentToPool(segment);
            }
        }

        for (Integer id : idList) {
            if (!step.isExistId(id)) {
                removeSegmentById(id);
            }
        }
        updateUsedState(isActive());
        refreshPanel();
    }

    /**
     * Writes the preset into the current segment's info at strength targetProgress; with no
     * current segment nothing changes. A null or TYPE_NONE bean resets the info instead.
     */
    private void applyMagicValues(BodyMagicConfigBean bean, float targetProgress) {
        BodyMagicInfo info = getCurrentInfo(true);
        if (info == null) {
            return;
        }
        if (bean != null) {
            info.magicName = bean.name;
        }
        if (bean == null || bean.type == BodyMagicConfigBean.TYPE_NONE) {
            info.reset();
            return;
        }
        // Remembers the strength per body in the preset, so choosing it again restores this value
        // through getCurTargetAdjustProgress.
        magicConfig.updateTargetAdjustProgress(EditStatus.selectedBody, targetProgress);
        info.adjustProgress = targetProgress;
        info.slimBodyMode = bean.slimBodyMode;
        info.slimBodyIntensity = interpolateIntensity(bean.slimBody, targetProgress);
        info.boobIntensity = interpolateIntensity(bean.boob, targetProgress);
        info.hipIntensity = interpolateIntensity(bean.hip, targetProgress);
        info.liftIntensity = interpolateIntensity(bean.lift, targetProgress);
        info.bellyIntensity = interpolateIntensity(bean.belly, targetProgress);
        info.longLegIntensity = interpolateIntensity(bean.longLeg, targetProgress);
        info.shrinkHeadIntensity = interpolateIntensity(bean.shrinkHead, targetProgress);
        info.longNeckIntensity = interpolateIntensity(bean.longNeck, targetProgress);
        info.slimLegIntensity = interpolateIntensity(bean.slimLeg, targetProgress);
        info.neckIntensity = interpolateIntensity(bean.neck, targetProgress);
        info.shoulderIntensity = interpolateIntensity(bean.shoulder, targetProgress);
        info.broadIntensity = interpolateIntensity(bean.broad, targetProgress);
        info.slimArmsIntensity = interpolateIntensity(bean.slimArms, targetProgress);
    }

    private void setEditViewVisible(boolean visible) {
        activity.getBodyRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getBodyRectView().setFace(false);
        if (!visible) {
            // Hiding also drops the drawn rects so stale boxes do not reappear on the next show.
            activity.getBodyRectView().setRects(null);
        }
    }

    private void playLottieAnimation() {
        // Input is intercepted while the animation runs and released only in onAnimationEnd.
        activity.rootView.setIntercept(true);
        // A previous animation view is removed first, so at most one is attached.
        if (enhanceAnimView != null) {
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }
        enhanceAnimView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        enhanceAnimView.setAnimation("lottie/enhance/data.json");
        enhanceAnimView.setImageAssetsFolder("lottie/enhance/images");
        enhanceAnimView.setRepeatCount(0);
        activity.transformView.addView(enhanceAnimView, params);
        enhanceAnimView.p();
        enhanceAnimView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Skips touching the activity when the panel is gone by the time the animation
                // ends.
                if (isPanelDestroyed()) return;
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Makes EditStatus.selectedBody match the step's person, using 0 for a null step. While
     * inactive it only stores the index; while active it also stops playback, shows the rects and
     * a switch tip.
     */
    private void switchSelectedBody(SegmentStep<BodyMagicInfo> step) {
        int person = 0;
        if (step != null) {
            person = step.person;
        }
        if (person == EditStatus.selectedBody) {
            return;
        }
        if (!isActive()) {
            EditStatus.selectedBody = person;
            return;
        }
        activity.stopVideo();
        activity.resetPlayback();

        EditStatus.selectedBody = person;
        multiBodyView.setSelected(true);
        refreshBodyRects(host.getCurrentTime());

        // Shown 1-based: person 1 gives 2 in the tip.
        String tip = String.format(getString(R.string.switch_body), person + 1);
        activity.setSwitchTip(true, tip);
        // Cleared because the old segment belongs to the previous body.
        currentSegment = null;
    }

    /**
     * Commits a strength: applies it, refreshes, pushes one undo step, then after a player-thread
     * round trip clears the loading state and plays any pending enhance animation.
     */
    private void onAdjustProgress(float adjustProgress) {
        setLoading(true);
        applyMagicValues(magicConfig, adjustProgress);
        refreshPanel();
        pushBodyStep();
        host.runOnPlayer(() -> {
            ThreadUtils.runOnMain(() -> {
                // The activity may be finishing by the time the player callback returns.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                setLoading(false);
                finishEnhanceAnimation();
            });
        });
    }

    private void setTouchEnabled(boolean enable) {
        if (host != null) {
            host.getBottomBar().setMenuEnabled(enable);
        }
    }

    private void updateNoBodyTip(float[] rects) {
        // Shown only when detection returned an array whose first element is 0, no processing is
        // running and a preset has been chosen.
        boolean show = rects != null && rects[0] == 0f && !activity.isProcessing() && magicConfig != null;
        activity.setNoBodyTip(show, getString(R.string.no_body_tip));
    }

    /**
     * Re-runs body detection for timeUs. The button appears only when the first element of the
     * result exceeds 1; otherwise it is hidden and the rects cleared. Nothing happens while the
     * panel is locked.
     */
    private void refreshBodyRects(long timeUs) {
        if (isLocked) return;
        float[] multiBodyRects = BodyDetector.detectRects(timeUs);
        boolean exit = multiBodyRects != null && multiBodyRects[0] > 1;
        updateNoBodyTip(multiBodyRects);
        if (!exit) {
            hideView(multiBodyView);
            activity.getBodyRectView().setRects(null);
            return;
        }
        prepareOverlay();
        multiBodyView.setVisibility(View.VISIBLE);
        // Rects are drawn only while the multi-body button is selected, with the current body
        // highlighted.
        if (multiBodyView.isSelected()) {
            activity.getBodyRectView().setSelectRect(EditStatus.selectedBody);
            activity.getBodyRectView().setRects(FaceRectUtils.toRectFs(multiBodyRects));
        }
        showMultiBodyTip(multiBodyRects);
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        setEditViewVisible(false);
        magicAdapter.setSelectedIndex(-1);
        // Without a host the remaining cleanup, including the overlay clear on the player, is
        // skipped.
        if (host == null) return;
        multiBodyView.setSelected(false);
        multiBodyView.setVisibility(View.INVISIBLE);
        host.runOnPlayer(() -> host.getEditorOverlay().clear());
        // Cancels the one-time animation so it does not play after the panel is left.
        enhanceAnimPending = false;
        if (enhanceAnimView != null) {
            enhanceAnimView.clearAnimation();
            activity.transformView.removeView(enhanceAnimView);
            enhanceAnimView = null;
        }
    }

    @Override
    public void onPanelCreate() {
        super.onPanelCreate();
        multiBodyView = activity.multiBodyIv;
        firstTipPending = true;
        initBodyViews();
    }

    @Override
    public void onPanelShow() {
        super.onPanelShow();

        // Starts from the activity's stored step for this panel, then empties the local history so
        // undo cannot go past it.
        SegmentStep<BodyMagicInfo> step = (SegmentStep<BodyMagicInfo>) activity.getStepByType(51);
        applyStepSegments(step);
        stepStacker.clear();
    }

    @Override
    public void onRedoStep(EditStep step) {
        // A null step passes this check and is applied, which removes every body segment.
        if (step != null && step.editType != 51) {
            return;
        }
        // While inactive the given step is applied as is; while active the local history's next
        // snapshot is used instead.
        if (!isActive()) {
            applyStepSegments((SegmentStep<BodyMagicInfo>) step);
            return;
        }
        step = stepStacker.next();
        applyStepSegments((SegmentStep<BodyMagicInfo>) step);
        selectSegmentAndStop(getCurrentTime());
        updateStepButtons();
        updateFilterSelected();
        updateAdjustSeekBar();
    }

    @Override
    public void onStepApplied(EditStep step) {
        applyStepSegments((SegmentStep<BodyMagicInfo>) step);
    }

    @Override
    public void onStepChanged(EditStep undoStep, EditStep redoStep) {
        if (!isActive()) {
            // While inactive, redoStep is applied only if the undone step was this panel's and the
            // step to restore is null or also this panel's.
            boolean undo = undoStep != null && undoStep.editType == 51;
            boolean redo = redoStep == null || redoStep.editType == 51;
            if (undo & redo) {
                applyStepSegments((SegmentStep<BodyMagicInfo>) redoStep);
            }
            return;
        }
        // While active, undo walks back in the local history instead of using the activity's
        // steps.
        EditStep step = stepStacker.prev();
        applyStepSegments((SegmentStep<BodyMagicInfo>) step);
        selectSegmentAndStop(getCurrentTime());
        updateStepButtons();
        updateFilterSelected();
        updateAdjustSeekBar();
    }

    @Override
    public void onPanelDestroy() {
        super.onPanelDestroy();
        // Reporting runs only when the panel is destroyed, covering the segments left in the pool.
        saveBodyMagicData();
    }

    @Override
    public void onPanelEnter() {
        super.onPanelEnter();
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.menu_magic));

        // Ensures a current segment exists for the selected body at the playhead before the UI
        // reads it.
        if (!selectSegmentAtTime(getCurrentTime())) {
            createSegmentAtCurrentTime();
        }
        loadFilterList();
        // Listeners are set again on each entry, replacing the earlier ones.
        initMagicButton();
        initRectSelectListener();
        setEditViewVisible(true);
        updateUsedState(true);
        // This first push is the base snapshot that later undo returns to.
        pushBodyStep();
        updateAdjustSeekBar();
        refreshBodyRects(host.getCurrentTime());

        if (firstTipPending) {
            firstTipPending = false;
            ToastUtils.show(getString(R.string.body_magic_first_tip));
            ThreadUtils.runDelayed(ToastUtils::cancel, 2000);
        }
        // Armed last, so the first committed adjustment of this entry plays the animation.
        enhanceAnimPending = true;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The bottom menu is disabled for the length of a touch and enabled again on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTouchEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setTouchEnabled(true);
        }
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isUpdateBlocked()) return;
        // Detection and view updates are posted to the main thread; the panel may be destroyed
        // before the post runs.
        ThreadUtils.runOnMain(() -> {
            if (isPanelDestroyed()) {
                return;
            }
            refreshBodyRects(timeUs);
        });
    }

    @Override
    public void onSeekProgress(long seekTimeUs, int progress) {
        // Only while paused: during playback onFrameUpdate and onTimeChanged handle the refresh.
        if (host == null || host.isPlaying() || isUpdateBlocked()) {
            return;
        }
        refreshBodyRects(host.getCurrentTime());
    }

    @Override
    public void onFrameUpdate(long currentTime, long startTime, long endTime, long duration) {
        if (ClickThrottle.isThrottled() || isUpdateBlocked()) return;
        ThreadUtils.runOnMain(() -> {
            // Checked again because the blocked state can change between posting and running.
            if (isUpdateBlocked()) return;
            refreshBodyRects(currentTime);
        });
    }

    @Override
    public void onSegmentUpdate(long id, long currentTimeUs, long startTime, long endTime, long totalDuration, boolean isChange) {
        if (ClickThrottle.isThrottled() || isUpdateBlocked()) return;
        ThreadUtils.runOnMain(() -> refreshBodyRects(currentTimeUs));
    }

    /**
     * Adds a segment for the selected body from the playhead to the start of the next segment
     * returned for that body, or to the end. A body with no segments starts at 0. Example:
     * playhead 5 s and next segment starting at 7 s give 5 to 7 s. Returns false and adds nothing
     * if isRangeValid rejects the range.
     */
    private boolean createSegmentAtCurrentTime() {
        long startTime;
        if (isEmpty(SegmentPool.getInstance().findBodyMagicSegmentsId(EditStatus.selectedBody))) {
            startTime = 0;
        } else {
            startTime = activity.getSegmentEditor().getPlayheadTime();
        }
        long endTime = host.getTotalDuration();
        EditSegment segment = SegmentPool.getInstance().findNextBodyMagicSegment(startTime, EditStatus.selectedBody);
        if (segment != null) {
            endTime = segment.startTime;
        }
        if (!isRangeValid(startTime, endTime)) {
            return false;
        }
        EditSegment<BodyMagicInfo> newSegment;
        // A segment already covering the start lends its settings through instanceCopy(false);
        // otherwise a fresh info targets the selected body.
        EditSegment<BodyMagicInfo> oldSegment = SegmentPool.getInstance().findContainTimeBodyMagicSegment(startTime, EditStatus.selectedBody);
        if (oldSegment != null) {
            newSegment = oldSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            BodyMagicInfo editInfo = new BodyMagicInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addBodyMagicSegment(newSegment);
        activity.getSegmentEditor().insertSegment(newSegment.id, newSegment.startTime, newSegment.endTime, host.getTotalDuration(), true);
        currentSegment = newSegment;
        return true;
    }

    /**
     * Copies settings and range into the pool's segment with the same id and moves it on the
     * track; callers pass only ids taken from the pool.
     */
    private void updateExistingSegment(EditSegment<BodyMagicInfo> updateSegment) {
        EditSegment<BodyMagicInfo> oldSegment = SegmentPool.getInstance().findBodyMagicSegment(updateSegment.id);
        oldSegment.editInfo.update(updateSegment.editInfo);
        oldSegment.startTime = updateSegment.startTime;
        oldSegment.endTime = updateSegment.endTime;
        activity.getSegmentEditor().updateSegment(updateSegment.id, updateSegment.startTime, updateSegment.endTime);
    }

    private void updateUsedState(boolean justShow) {
        // On show the menu is simply enabled; otherwise it is enabled only if any segment's info
        // reports isUsed.
        if (justShow) {
            host.getBottomBar().setMenuEnabled(true);
            return;
        }
        boolean used = false;
        for (EditSegment<BodyMagicInfo> segment : SegmentPool.getInstance().getBodyMagicSegmentList()) {
            BodyMagicInfo bodyMagicInfo = segment.editInfo;
            if (bodyMagicInfo != null && bodyMagicInfo.isUsed()) {
                used = true;
                break;
            }
        }
        host.getBottomBar().setMenuEnabled(used);
    }

    private void showMultiBodyTip(float[] rects) {
        // Runs once, gated by a flag in EditStatus: it pauses, shows and selects the rects, and
        // shows the choose-body tip.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.resetPlayback();
        activity.getBodyRectView().setSelectRect(EditStatus.selectedBody);
        activity.getBodyRectView().setRects(FaceRectUtils.toRectFs(rects));
        multiBodyView.setSelected(true);
        showPanelTip(DetectHelper.DetectType.BODY, getString(R.string.choose_body_tip));
    }

    /**
     * Selects the segment of the selected body that covers timeUs and marks it on the track.
     * Returns false when none covers it and also when the covering one is already current.
     */
    private boolean selectSegmentAtTime(long timeUs) {
        EditSegment<BodyMagicInfo> segment = SegmentPool.getInstance().findContainTimeBodyMagicSegment(timeUs, EditStatus.selectedBody);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getSegmentEditor().setSegmentSelected(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getSegmentEditor().setSegmentSelected(currentSegment.id, true);
            return true;
        }
        return false;
    }

    private boolean selectSegmentAndStop(long timeUs) {
        boolean contain = selectSegmentAtTime(timeUs);
        if (contain) {
            activity.stopVideo();
        }
        return contain;
    }

    private void updateAdjustSeekBar() {
        // The bar is hidden when there is no current segment, or when its preset is unknown or the
        // none preset.
        BodyMagicInfo editInfo = getCurrentInfo(false);
        if (editInfo == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        BodyMagicConfigBean selectedMagic = magicAdapter.findBean(editInfo.magicName);
        if (selectedMagic == null || selectedMagic.isNoneBean()) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);
        // Stored progress is 0 to 1 and scaled to the bar: 0.35 with max 100 gives 35, truncated
        // by the cast.
        int progress = (int) (editInfo.adjustProgress * adjustSb.getMax());
        adjustSb.setProgress(progress);
    }

    private void finishEnhanceAnimation() {
        if (!enhanceAnimPending) {
            return;
        }
        enhanceAnimPending = false;
        playLottieAnimation();
    }

    private void removeSegmentById(int segmentId) {
        // currentSegment is cleared if it was the removed one, so edits never target a deleted
        // segment.
        SegmentPool.getInstance().deleteBodyMagicSegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getSegmentEditor().removeSegment(segmentId);
    }

    private void updateFilterSelected() {
        if (magicAdapter == null) return;
        BodyMagicInfo editInfo = getCurrentInfo(false);
        // Falls back to position 0 when there is no current segment.
        int selectedPosition = 0;
        if (editInfo != null) {
            selectedPosition = magicAdapter.indexOfName(editInfo.magicName);
        }
        magicAdapter.setSelectedIndex(selectedPosition);
        RecyclerScrollHelper.scrollToIndex(rvFilter, selectedPosition, false);
    }

    /**
     * Hands getV four points at progress -1, 0, 0.5 and 1 with values taken from the array; {a, b,
     * c} gives (-1, a), (0, 0), (0.5, b), (1, c). The array needs at least three elements.
     */
    private float interpolateIntensity(float[] intensities, float progress) {
        float n2 = intensities[0], s = intensities[1], p2 = intensities[2];
        BodyMagicValueBean valueBean = new BodyMagicValueBean(new BodyMagicValueBean.VPBean(-1, n2),
                new BodyMagicValueBean.VPBean(0, 0), new BodyMagicValueBean.VPBean(0.5f, s),
                new BodyMagicValueBean.VPBean(1f, p2));
        return valueBean.getV(progress);
    }

    private BodyMagicInfo getCurrentInfo(boolean origin) {
        if (currentSegment == null) {
            return null;
        }
        return currentSegment.editInfo;
    }

    private void updateStepButtons() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void saveBodyMagicData() {
        List<EditSegment<BodyMagicInfo>> list = SegmentPool.getInstance().getBodyMagicSegmentList();
        // An empty pool reports nothing, not even the start event.
        if (list == null || list.size() == 0) {
            return;
        }
        EventReporter.trackBodyMagicSaveStart();
        for (EditSegment<BodyMagicInfo> segment : list) {
            // Each segment with a non-empty magic name reports that name; duplicates are reported
            // once per segment.
            if (segment != null && segment.editInfo != null && !TextUtils.isEmpty(segment.editInfo.magicName)) {
                EventReporter.trackBodyMagicName(segment.editInfo.magicName);
            }
        }
    }

    private void loadFilterList() {
        // The list is loaded off the main thread and applied on it, skipped if the panel was
        // destroyed meanwhile.
        ThreadUtils.runInBackground(() -> {
            List<BodyMagicConfigBean> list = MagicDataLoader.getInstance().loadBodyMagicList();

            ThreadUtils.runOnMain(() -> {
                if (isPanelDestroyed()) {
                    return;
                }
                magicAdapter.setData(list);
                updateFilterSelected();
            });
        });
    }

    private void initFilterRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvFilter.setLayoutManager(llm);
        magicAdapter = new MagicFilterAdapter();
        magicAdapter.setFilterSelectListener(filterSelectListener);
        rvFilter.setAdapter(magicAdapter);
        DefaultItemAnimator animator = (DefaultItemAnimator) rvFilter.getItemAnimator();
        if (animator != null) {
            // Change animations are turned off so selection updates rebind items without a
            // cross-fade.
            animator.setSupportsChangeAnimations(false);
        }
    }

    private void initBodyViews() {
        initFilterRecycler();
        adjustSb.setSeekBarListener(seekBarListener);
    }

    // Clicks the multi-body button after a short delay unless a newer selection came in.
    private void scheduleAutoClick() {
        // Only the latest token still matches when the delay ends, so a burst of selections within
        // 500 ms yields one click, which runs the toggle set up in initMagicButton.
        final int token = ++clickToken;
        ThreadUtils.runDelayed(() -> {
            if (!isActive() || isPanelDestroyed() || token != clickToken) {
                return;
            }
            multiBodyView.callOnClick();
        }, 500);
    }

    /**
     * Choosing a preset makes it current, applies it to the current body at that body's last
     * strength for it, and commits that as one undo step.
     */
    private final MagicFilterAdapter.FilterSelectListener filterSelectListener = (int position, BodyMagicConfigBean filterBean) -> {
        magicConfig = filterBean;
        onAdjustProgress(magicConfig.getCurTargetAdjustProgress(EditStatus.selectedBody));
        updateAdjustSeekBar();
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (magicConfig == null) {
                    return;
                }
                // During a drag the strength is applied and shown live but no undo step is pushed;
                // the step is pushed once on release.
                float adjustProgress = progress * 1.0f / seekBar.getMax();
                applyMagicValues(magicConfig, adjustProgress);
                refreshPanel();
            }

        }

        @Override
        public String formatText(AdjustBubbleSeekBar bubbleSeekBar, float progress) {
            return BubbleTextFormatter.format(this, bubbleSeekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setTouchEnabled(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setTouchEnabled(false);
            // Commits the final position, e.g. 60 of max 100 gives 0.6.
            float adjustProgress = seekBar.getProgress() * 1.0f / seekBar.getMax();
            onAdjustProgress(adjustProgress);
        }
    };

}
