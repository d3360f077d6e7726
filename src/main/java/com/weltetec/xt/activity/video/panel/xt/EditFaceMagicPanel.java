/*
 * Runs the face magic effect panel of the video editor, where the user picks a magic effect and
 * its intensity for the selected face over a time segment. The UI path goes from a tap or download
 * result through applyMagicBean to the current segment in SegmentPool, which is then rendered by
 * the host's magic renderer and tracked on the timeline. Each committed change is snapshotted into
 * the local stepStacker, which onRedo and onStepChanged walk while the panel shows. When the panel
 * is hidden they apply the activity's steps instead. On exit the last local step is handed back to
 * the activity. The panel also owns the group tabs, the seek bar, a one-shot Lottie animation and
 * the pro-state flag.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import app.ui.adapter.FaceMagicAdapter;
import app.ui.adapter.MenuAdapter;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicGroup;
import com.weltetec.xt.config.PanelType;
import com.weltetec.xt.manager.EditAnalytics;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.resource.FaceMagicManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FaceMagicEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.render.video.host.BodyMagicPanelHost;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class EditFaceMagicPanel extends BaseEditPanel {

    @BindView(R.id.rv_filter)
    SmartRecyclerView rvFilter;
    @BindView(R.id.seek_bar)
    AdjustBubbleSeekBar seekBar;
    @BindView(R.id.tab_rv)
    RecyclerView tabRv;

    /**
     * Local undo history for this panel session only: it gets a baseline in onPanelShow, is
     * extended by pushFaceMagicStep, and is cleared in restoreLastStep and onSegmentsRestored.
     */
    private final StepStacker<SegmentStep<FaceMagicEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Segment that taps and the seek bar edit; it is set by createSegmentAtPlayhead or
     * selectSegmentAt and set to null when deleteSegment removes it.
     */
    private EditSegment<FaceMagicEditInfo> currentSegment;
    private SmartLinearLayoutManager filterLayoutManager;
    private FaceMagicAdapter filterAdapter;
    private SmartLinearLayoutManager tabLayoutManager;
    private SingleSelectAdapter<FaceMagicGroup> tabAdapter;
    private LottieAnimationView lottieView;
    private List<FaceMagicGroup> groups;
    private boolean updateSuspended;
    private boolean magicEditable;
    private boolean showTip;
    /**
     * Layout mode reported by FaceMagicManager after groups load; -1 until then, so the analytics
     * methods record no mode-specific event before loading finishes.
     */
    private int panelType = -1;
    private boolean pendingAnimation = false;
    private TipToast toast;
    /**
     * Last intensity per bean name, so returning to an effect restores its slider value; segments
     * without a bean use the empty-string key, and the map is cleared when the panel closes.
     */
    private final HashMap<String, Float> intensityMap = new HashMap<String, Float>();

    public EditFaceMagicPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_magic_panel;
    }

    @Override
    protected void onPanelOpened() {
        super.onPanelOpened();
        setupPanel();
    }

    private void setupPanel() {
        initViews();
    }

    /**
     * Returns null, so this panel supplies no PanelType to callers.
     */
    @Override
    public PanelType getEditInfoProvider() {
        return null;
    }

    @Override
    public void onSegmentsRestored() {
        super.onSegmentsRestored();
        // 50 is the edit type this panel reports from getEditType; the activity's latest step of
        // that type is treated as the restored state.
        SegmentStep<FaceMagicEditInfo> faceMagicSegmentStep = (SegmentStep<FaceMagicEditInfo>) activity.getEditStep(50);
        applyStepSegments(faceMagicSegmentStep);
        // The local history is cleared after restore so undo cannot return to steps from before
        // it.
        stepStacker.clear();
    }

    @Override
    public void onPanelExit() {
        super.onPanelExit();
        // Hands the last local step to the activity before the analytics run.
        restoreLastStep();
        trackApplyStats();
    }

    @Override
    protected void onPanelClosed() {
        super.onPanelClosed();
        setFaceTrackingVisible(false);
        updateMagicState();
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        // With no host the method returns here, so the seek bar, intensity map, renderer and
        // animation view are left untouched.
        if (host == null) {
            return;
        }
        seekBar.setVisibility(View.GONE);
        intensityMap.clear();
        showTip = false;
        // The renderer release is queued on the render thread rather than run on the UI thread.
        host.runOnRenderThread(() -> host.getMagicRenderer().release());
        pendingAnimation = false;
        if (lottieView != null) {
            lottieView.clearAnimation();
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
    }

    @Override
    public void onRedo(EditStep step) {
        // Steps of another edit type are ignored; a null step still passes, and while the panel
        // shows the step argument is not used at all.
        if (step != null && step.editType != 50) {
            return;
        }
        if (isShowing()) {
            // While showing, redo walks the local stacker forward, then re-syncs the pool, the
            // saved intensity, the selected bean and the slider to that step.
            SegmentStep<FaceMagicEditInfo> segmentStep = stepStacker.next();
            applyStepSegments(segmentStep);
            saveIntensity();
            activity.stopVideo();
            updateHistoryButtons();
            restoreCurrentBean();
            updateSeekBar();
            updateMagicState();
        } else {
            SegmentStep<FaceMagicEditInfo> segmentStep = (SegmentStep<FaceMagicEditInfo>) step;
            applyStepSegments(segmentStep);
            updateMagicState();
        }
    }

    @Override
    public void onStepChanged(EditStep prev, EditStep next) {
        if (isShowing()) {
            // While showing, this is treated as an undo: the local stacker steps back and the
            // passed steps are ignored.
            SegmentStep<FaceMagicEditInfo> segmentStep = stepStacker.prev();
            applyStepSegments(segmentStep);
            saveIntensity();
            activity.stopVideo();
            updateHistoryButtons();
            restoreCurrentBean();
            updateSeekBar();
            updateMagicState();
        } else {
            // When hidden, the activity's step is applied only when prev was a magic step and next
            // is either absent or a magic step; a null next removes every magic segment through
            // applyStepSegments.
            if ((prev != null && prev.editType == 50) & (next == null || next.editType == 50)) {
                SegmentStep<FaceMagicEditInfo> segmentStep = (SegmentStep<FaceMagicEditInfo>) next;
                applyStepSegments(segmentStep);
                updateMagicState();
            }
        }
    }

    @Override
    public void onStepRestored(EditStep step) {
        if (host != null) {
            // The renderer is switched on before the step is applied; applyStepSegments then sets
            // its final state from whether the panel is showing and whether any segment has a
            // bean.
            host.getMagicRenderer().setEnabled(true);
        }
        SegmentStep<FaceMagicEditInfo> segmentStep = (SegmentStep<FaceMagicEditInfo>) step;
        applyStepSegments(segmentStep);
    }

    @Override
    public void onVideoResume() {
        super.onVideoResume();
        updateMagicState();
    }

    @Override
    public void onPanelTouch(MotionEvent event) {
        if (host == null) {
            return;
        }
        // Pressing turns the effect off; on release it comes back only while the panel shows, so
        // after the panel closes a touch leaves it off.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            host.getMagicRenderer().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean baseEditing = isShowing();
            host.getMagicRenderer().setEnabled(baseEditing);
        }
    }

    @Override
    protected void onPanelCommit() {
        super.onPanelCommit();
        trackSegmentStats();
    }

    @Override
    public boolean isMagicEnabled() {
        // magicEditable is cached by updateMagicState, so this reflects the segments as of its
        // last call.
        return magicEditable && !VipManager.getInstance().isPro();
    }

    @Override
    public int getEditType() {
        return 50;
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        // Keeps applyMagicBean from writing to the segment until restoreCurrentBean clears this
        // flag after groups load.
        updateSuspended = true;
        activity.tvPanelName.setVisibility(View.VISIBLE);
        activity.tvPanelName.setText(getString(R.string.menu_magic));
        setFaceTrackingVisible(true);
        loadGroups();
        // Picks up an existing segment under the playhead for the selected face before the
        // baseline step is pushed.
        selectSegmentAt(getPlayTime());
        pushSegmentStep();
        updateHistoryButtons();
        updateFaceMagicEnabled(true);
        showTip = true;

        // The enhance animation plays once, after the first applyMagicBean call that gets past the
        // suspension check and finishes a render.
        pendingAnimation = true;
    }

    /**
     * Adds a segment for the selected face that runs from the playhead, or from 0 when that face
     * has none yet, up to the start of the next segment or the video end. For example, with the
     * playhead at 2000 and the next segment starting at 5000, the range is 2000 to 5000. Returns
     * false and leaves currentSegment unchanged when canAddSegment rejects the range.
     */
    private boolean createSegmentAtPlayhead() {
        long border;
        if (noSegments(SegmentPool.getInstance().findFaceMagicSegmentsId(EditStatus.selectedFace))) {
            border = 0;
        } else {
            border = activity.getTimeline().getCurrentTime();
        }
        long duration = host.getDuration();
        EditSegment<FaceMagicEditInfo> nextSegment = SegmentPool.getInstance().findNextFaceMagicSegment(border, EditStatus.selectedFace);
        long end;
        if (nextSegment != null) {
            end = nextSegment.startTime;
        } else {
            end = duration;
        }
        if (!canAddSegment(border, end)) {
            return false;
        }
        EditSegment<FaceMagicEditInfo> newSegment;
        EditSegment<FaceMagicEditInfo> oldSegment = SegmentPool.getInstance().findContainTimeFaceMagicSegment(border, EditStatus.selectedFace);
        // If an existing segment already covers the start time, the new segment is built from
        // instanceCopy(false) of it with the new range, so it keeps that segment's edit info;
        // otherwise it gets a fresh info aimed at the selected face.
        if (oldSegment != null) {
            newSegment = oldSegment.instanceCopy(false);
            newSegment.startTime = border;
            newSegment.endTime = end;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = border;
            newSegment.endTime = end;
            FaceMagicEditInfo editInfo = new FaceMagicEditInfo();
            editInfo.targetIndex = EditStatus.selectedFace;
            newSegment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addFaceMagicSegment(newSegment);
        activity.getTimeline().addSegment(newSegment.id, newSegment.startTime, newSegment.endTime, duration, true);
        currentSegment = newSegment;
        return true;
    }

    private void updateHistoryButtons() {
        boolean undoEnabled = stepStacker.hasPrev();
        boolean redoEnabled = stepStacker.hasNext();
        activity.updateUndoRedo(undoEnabled, redoEnabled);
    }

    private void pushSegmentStep() {
        // Pushes the activity's current magic step as the baseline, so the first local undo
        // returns to the state the panel opened with.
        SegmentStep<FaceMagicEditInfo> segmentStep = (SegmentStep<FaceMagicEditInfo>) activity.getEditStep(50);
        stepStacker.push(segmentStep);
    }

    private FaceMagicBean getSelectedBean() {
        return filterAdapter == null ? null : filterAdapter.selectedBean;
    }

    private void setSelectedBean(FaceMagicBean selectedBean) {
        if (filterAdapter != null) {
            // The adapter is given instanceCopy() of the bean rather than the bean itself.
            filterAdapter.selectedBean = selectedBean == null ? null : selectedBean.instanceCopy();
        }
    }

    /**
     * Counts the items of all groups before the first one whose name matches, which gives the
     * adapter position of that group's first item. With groups of 3 and 5 items, the third group
     * starts at 8; an unknown name returns the total item count.
     */
    public int getGroupItemIndex(FaceMagicGroup group) {
        int index = 0;

        for (FaceMagicGroup magicGroup : groups) {
            if (magicGroup.name.equals(group.name)) {
                break;
            }
            index += magicGroup.magics.size();
        }

        return index;
    }

    /**
     * Same count as getGroupItemIndex, matched by name: with groups of 3 and 5 items, the third
     * group's offset is 8.
     */
    public int getGroupItemOffset(FaceMagicGroup group) {
        int offset = 0;

        for (FaceMagicGroup magicGroup : groups) {
            if (magicGroup.name.equals(group.name)) {
                break;
            }

            offset += magicGroup.magics.size();

        }
        return offset;
    }

    private void setFaceTrackingVisible(boolean visible) {
        // setFace(true) is called whether the view is being shown or hidden; hiding also clears
        // its rects.
        activity.getFaceView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getFaceView().setFace(true);
        if (!visible) {
            activity.getFaceView().setRects(null);
        }
    }

    private void initViews() {
        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvFilter.setLayoutManager(filterLayoutManager);
        filterAdapter = new FaceMagicAdapter();
        filterAdapter.setType(0);
        filterAdapter.setDownloadListener(downloadListener);
        rvFilter.setAdapter(filterAdapter);
        rvFilter.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linear = (LinearLayoutManager) layoutManager;

                    // Highlight the tab of the group in the middle of the visible items
                    int lastVisibleItem = linear.findLastVisibleItemPosition();
                    int firstVisibleItem = linear.findFirstVisibleItemPosition();
                    FaceMagicGroup firstGroup = filterAdapter.getGroup(firstVisibleItem);
                    FaceMagicGroup lastGroup = filterAdapter.getGroup(lastVisibleItem);
                    // When the visible range spans two groups, the group at the middle position
                    // wins. With items 4 to 10 visible, position 7 decides the tab.
                    if (firstGroup != lastGroup) {
                        int midIndex = (firstVisibleItem + lastVisibleItem) / 2;
                        FaceMagicGroup midGroup = filterAdapter.getGroup(midIndex);
                        selectGroupTab(midGroup);
                    } else {
                        selectGroupTab(firstGroup);
                    }
                }
            }
        });

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabAdapter = new SingleSelectAdapter<FaceMagicGroup>() {
            @Override
            protected String getText(FaceMagicGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);
        tabAdapter.setSelectListener(groupSelectListener);
        tabAdapter.setShowSelect(true);
        tabRv.setAdapter(tabAdapter);
        SimpleItemAnimator rvFilterItemAnimator;
        // Change animations are turned off on both lists so notifyItemChanged from selection and
        // download updates does not flicker.
        rvFilterItemAnimator = (DefaultItemAnimator) rvFilter.getItemAnimator();
        if (rvFilterItemAnimator != null) {
            rvFilterItemAnimator.setSupportsChangeAnimations(false);
        }
        // The tab row starts hidden, and nothing in this panel makes it visible again.
        tabRv.setVisibility(View.GONE);
        seekBar.setSeekBarListener(seekBarListener);
    }

    private void loadGroups() {
        // Groups are read off the UI thread, and the adapters are filled back on the UI thread,
        // where the callback does nothing once the panel is released.
        ThreadUtils.runBackground(() -> {
            groups = FaceMagicManager.getInstance().loadGroups();
            ThreadUtils.runUiThread(() -> {
                if (isReleased()) return;

                filterAdapter.setData(groups);
                tabAdapter.setData(groups);
                tabAdapter.resetSelect();
                // Runs only after the adapter has data, so the fallback to the first bean can find
                // one.
                restoreCurrentBean();

                panelType = FaceMagicManager.getInstance().getPanelType();
                if (panelType == 0) {
                    EditAnalytics.magicEnterMode0();
                } else if (panelType == 1) {
                    EditAnalytics.magicEnterMode1();
                }
            });
        });
    }

    /**
     * Ignores results for beans not in the adapter list by name, and any result while the panel is
     * hidden or the activity is busy.
     */
    public void onDownloadResult(DownloadState state, FaceMagicBean bean) {
        int index = -1;
        if (filterAdapter != null && filterAdapter.beans != null) {
            index = indexOfBean(filterAdapter.beans, bean);
        }
        if (bean == null || state == null || index == -1) {
            return;
        }
        if (!isShowing() || activity.isBusy()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {

            // The manager is checked again before applying, so a success report for assets not yet
            // on disk is dropped.
            if (!FaceMagicManager.getInstance().isDownloaded(bean)) {
                return;
            }
            if (bean.filterBean != null) {
                bean.filterBean.downloadState = state;
            }
            applyMagicBean(bean);

            filterAdapter.notifyItemChanged(filterAdapter.getPosition(bean));
            updateSeekBar();
            // A successful download counts as an edit, so it pushes a step like a tap does.
            pushFaceMagicStep();
            updateMagicState();
        } else if (state == DownloadState.FAIL) {
            refreshBeanItem(bean);
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    /**
     * Runs in two stages. The first stage needs downloaded assets and a host; it makes sure a
     * segment exists, moves the selection, the group tab and the scroll position to the bean, and
     * clears any new-pack badge. The second stage is skipped while updates are suspended; it shows
     * the name toast and writes the bean and intensity into the current segment.
     */
    private void applyMagicBean(FaceMagicBean bean) {
        if (bean == null || filterAdapter == null) {
            return;
        }
        if (bean.getAssetsDownloadState() != DownloadState.SUCCESS) {
            return;
        }
        if (host == null) {
            return;
        }

        ensureSegment();
        FaceMagicBean selectedBean = getSelectedBean();

        // Beans are compared by name, so choosing the same effect again skips the reselect and the
        // scroll but still reapplies it to the segment.
        if (selectedBean == null || !bean.name.equals(selectedBean.name)) {
            // The old item is refreshed before the selection moves so its highlight is redrawn
            // off.
            refreshBeanItem(selectedBean);
            setSelectedBean(bean);
            refreshBeanItem(bean);
            FaceMagicGroup group = FaceMagicManager.getInstance().findGroup(groups, bean);
            if (group != null && getSelectedGroup() != group) {
                selectGroup(group, true);
            }
            if (group != null && group.newPack) {
                NewPackHelper.removeNewPack(NewPackHelper.NewPackType.FILTER, group.name);
                tabAdapter.notifyDataSetChanged();
            }
            // Places the bean 25dp left of screen centre; on a 1080px wide screen with dpToPx(25)
            // at 75 the offset is 465.
            filterLayoutManager.scrollToPositionWithOffset(filterAdapter.getPosition(bean), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25));
        }

        if (updateSuspended) return;

        if (showTip) {
            showToast(bean.getDisplayNameByLanguage());
        }

        // createSegmentAtPlayhead can fail, which leaves no segment to write to.
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.update(bean);
        // Starts from the bean's default intensity, then takes the value saved in intensityMap for
        // the segment's bean name if one exists.
        currentSegment.editInfo.intensity = bean.beautifyIntensity;
        String name = currentSegment.editInfo.faceMagicBean != null ? currentSegment.editInfo.faceMagicBean.name : "";
        Float value = intensityMap.get(name);
        if (value != null) {
            currentSegment.editInfo.intensity = value;
        }
        showLoading(true);
        requestRender();
        // The task queued on the render thread runs after the render just requested, so the
        // loading view hides and the pending animation starts once the frame is processed.
        host.runOnRenderThread(() -> ThreadUtils.runUiThread(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            showLoading(false);
            applyPendingAnimation();
        }));
    }

    /**
     * Clears the flag before playing so the animation runs at most once per panel show.
     */
    private void applyPendingAnimation() {
        if (!pendingAnimation) {
            return;
        }
        pendingAnimation = false;
        playEnhanceAnimation();
    }

    private void playEnhanceAnimation() {
        // Touches on the root view are intercepted until the animation's end callback clears this,
        // unless the panel is released first.
        activity.rootView.setIntercept(true);
        // Any previous animation view is removed first, so at most one stays attached to
        // transformView.
        if (lottieView != null) {
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
        lottieView = new LottieAnimationView(activity);
        // The view is sized to fill transformView.
        ViewGroup.LayoutParams vLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lottieView.setAnimation("lottie/enhance/data.json");
        lottieView.setImageAssetsFolder("lottie/enhance/images");
        lottieView.setRepeatCount(0);
        activity.transformView.addView(lottieView, vLp);
        lottieView.p();
        lottieView.f(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // The end callback may arrive after the panel is released; it then returns without
                // touching the activity.
                if (isReleased()) {
                    return;
                }
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });
    }

    private void refreshBeanItem(FaceMagicBean bean) {
        // A negative position, for a null bean or one not in the list, is skipped.
        int position = filterAdapter.getPosition(bean);
        if (position >= 0) {
            filterAdapter.notifyItemChanged(position);
        }
    }


    /**
     * The slider is hidden when there is no bean to adjust, including the "none" bean. Otherwise
     * intensity is scaled to the slider range: 0.6 with a max of 100 gives progress 60.
     */
    private void updateSeekBar() {
        if (currentSegment == null || currentSegment.editInfo == null
                || currentSegment.editInfo.faceMagicBean == null
                || currentSegment.editInfo.faceMagicBean.isNoneBean()) {
            seekBar.setVisibility(View.GONE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            int progress = (int) (currentSegment.editInfo.intensity * seekBar.getMax());
            seekBar.setProgress(progress);
        }
    }

    private void selectGroupTab(FaceMagicGroup group) {
        scrollToGroup(group, true);
    }

    private void scrollToGroup(FaceMagicGroup group, boolean scrollTab) {
        for (int i = 0; i < groups.size(); i++) {
            FaceMagicGroup g = groups.get(i);
            // Groups are matched by name rather than by reference.
            if (g.name.equals(group.name)) {
                scrollTabToPosition(i);
                return;
            }
        }
        // With no match, -1 is passed, which clears the tab selection and scrolls the tabs to the
        // start.
        scrollTabToPosition(-1);
    }

    private void scrollTabToPosition(int pos) {
        tabAdapter.changeSelectPosition(pos);
        View targetItemView = tabLayoutManager.findViewByPosition(pos);
        if (targetItemView == null && pos == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            // Centres the tab: half the screen width, minus 55dp, minus half the item width. For
            // example, with 1080px, dpToPx(55) at 165 and a 200px item, the offset is 540 - 165 -
            // 100 = 275. An item not yet laid out counts as 0 wide.
            tabLayoutManager.scrollToPositionWithOffset(pos, (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(55) - (targetItemView == null ? 0 : targetItemView.getWidth() / 2f)));
        }
    }

    /**
     * Overwrites the pool segment with the same id from the step, giving it instanceCopy() of the
     * step's bean, and moves its timeline block to match.
     */
    private void updateSegment(EditSegment<FaceMagicEditInfo> targetSegment) {
        EditSegment<FaceMagicEditInfo> segment = SegmentPool.getInstance().findFaceMagicSegment(targetSegment.id);
        segment.editInfo.faceMagicBean = targetSegment.editInfo.faceMagicBean.instanceCopy();
        segment.editInfo.intensity = targetSegment.editInfo.intensity;
        segment.startTime = targetSegment.startTime;
        segment.endTime = targetSegment.endTime;
        activity.getTimeline().updateSegmentTime(targetSegment.id, targetSegment.startTime, targetSegment.endTime);
    }

    /**
     * Reconciles the pool with the step. Ids present in both are updated in place, step segments
     * missing from the pool are added, and pool segments absent from the step are deleted. A null
     * step, or one with no segment list, deletes every magic segment. The id list is read once
     * before the changes, so segments added here are not checked for deletion.
     */
    private void applyStepSegments(SegmentStep<FaceMagicEditInfo> segmentStep) {
        List<Integer> allSegmentIds = SegmentPool.getInstance().findFaceMagicSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<FaceMagicEditInfo> targetSegment : segmentStep.segments) {
                boolean find = false;
                for (int allSegmentId : allSegmentIds) {
                    if (targetSegment.id == allSegmentId) {
                        updateSegment(targetSegment);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    addSegmentToPool(targetSegment);
                }
            }
            for (int allSegmentId : allSegmentIds) {
                if (!segmentStep.isExistId(allSegmentId)) {
                    deleteSegment(allSegmentId);
                }
            }
            // After the pool changes, the renderer is enabled while showing, or otherwise only if
            // some segment still has a bean.
            updateEditEnabled(isShowing());
            requestRender();
        } else {
            for (int faceMagicSegmentId : allSegmentIds) {
                deleteSegment(faceMagicSegmentId);
            }
            updateEditEnabled(isShowing());
            requestRender();
        }
    }

    private void addSegmentToPool(EditSegment<FaceMagicEditInfo> targetSegment) {
        SegmentPool.getInstance().addFaceMagicSegment(targetSegment.instanceCopy(true));
        // A segment targeting face 0 is restored as full-time only while the panel is showing.
        boolean isFullTimeSegment = targetSegment.editInfo.targetIndex == 0 && isShowing();
        activity.getTimeline().restoreSegment(targetSegment.id, targetSegment.startTime, targetSegment.endTime, host.getDuration(), isFullTimeSegment, false);
    }

    private void updateEditEnabled(boolean baseEditing) {
        if (baseEditing) {
            host.getMagicRenderer().setEnabled(true);
        } else {
            boolean faceMagicEnabled = false;
            List<EditSegment<FaceMagicEditInfo>> faceMagicSegmentList = SegmentPool.getInstance().getFaceMagicSegmentList();
            for (EditSegment<FaceMagicEditInfo> segment : faceMagicSegmentList) {
                if (segment.editInfo == null) {
                    continue;
                }
                // The loop stops at the first segment with a bean, so the result is true if any
                // segment carries one.
                faceMagicEnabled = segment.editInfo.faceMagicBean != null;
                if (faceMagicEnabled) {
                    break;
                }
            }
            host.getMagicRenderer().setEnabled(faceMagicEnabled);
        }
    }

    private void deleteSegment(int id) {
        SegmentPool.getInstance().deleteFaceMagicSegment(id);
        // The panel's current segment reference is dropped when its segment is deleted, so later
        // edits create a new one.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimeline().removeSegment(id);
    }

    private void ensureSegment() {
        if (currentSegment == null) {
            // The activity is flagged as editing before the segment is created, even if creation
            // then fails.
            activity.setEditing(true);
            createSegmentAtPlayhead();
        }
    }

    private void updateFaceMagicEnabled(boolean baseEditing) {
        if (baseEditing) {
            host.getMagicRenderer().setEnabled(true);
        } else {
            boolean faceMagicEnabled = false;
            List<EditSegment<FaceMagicEditInfo>> faceMagicSegmentList = SegmentPool.getInstance().getFaceMagicSegmentList();
            for (EditSegment<FaceMagicEditInfo> segment : faceMagicSegmentList) {
                // Gives the same result as updateEditEnabled: true if at least one segment has a
                // bean.
                if (segment.editInfo == null
                        || segment.editInfo.faceMagicBean == null) {
                    continue;
                }
                faceMagicEnabled = true;
            }
            host.getMagicRenderer().setEnabled(faceMagicEnabled);
        }
    }

    private void restoreLastStep() {
        // The top local step is read before the stacker is cleared. It goes back to the activity
        // only if it is a different object from the activity's current magic step, so a session
        // with no changes adds nothing.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step == null || step == activity.getEditStep(50)) {
            return;
        }
        activity.addEditStep(step);
    }

    /**
     * Finds a bean by name, skipping null entries; a null bean or no match gives -1.
     */
    private int indexOfBean(List<FaceMagicBean> list, FaceMagicBean filterBean) {
        if (filterBean == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            FaceMagicBean bean = list.get(i);
            if (bean != null && bean.name.equals(filterBean.name)) {
                return i;
            }
        }
        return -1;
    }

    private void setIntensity(int progress) {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        // Converts slider progress back to a 0..max fraction; progress 35 on a max of 100 gives
        // 0.35.
        currentSegment.editInfo.intensity = progress / (float) seekBar.getMax();
        requestRender();
    }

    private void saveIntensity() {
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        String name = currentSegment.editInfo.faceMagicBean != null ? currentSegment.editInfo.faceMagicBean.name : "";
        // Keyed by the segment's bean name, so the value is restored when that bean is applied
        // again.
        intensityMap.put(name, currentSegment.editInfo.intensity);
    }

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(false);
            // A step is pushed once per drag, when the finger lifts, not on every progress change.
            pushFaceMagicStep();
            saveIntensity();
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change intensity, so setProgress from updateSeekBar does not write
            // back into the segment.
            if (fromUser) {
                setIntensity(progress);
            }
        }
    };

    private FaceMagicGroup getSelectedGroup() {
        return filterAdapter == null ? null : filterAdapter.selectedGroup;
    }

    /**
     * Every tap blocks clicks for 500 and is ignored while a download is running. A downloaded
     * bean is applied and recorded as a step. A failed bean starts a new download whose result
     * returns on the UI thread to onDownloadResult, unless the panel is detached by then.
     */
    private final FaceMagicAdapter.DownloadListener downloadListener = bean -> {
        blockClick(500);
        if (bean != null && bean.getAssetsDownloadState() == DownloadState.ING) {
            return;
        }
        if (bean != null && bean.getAssetsDownloadState() == DownloadState.SUCCESS) {
            applyMagicBean(bean);
            updateSeekBar();
            pushFaceMagicStep();
            updateMagicState();
        } else if (bean != null && bean.getAssetsDownloadState() == DownloadState.FAIL) {
            FaceMagicManager.getInstance().download(bean, (state) -> {
                ThreadUtils.runUiThread(() -> {
                    if (isDetached()) {
                        return;
                    }
                    onDownloadResult(state, bean);
                });
            });
            int position = filterAdapter.getPosition(bean);
            // The item is refreshed right away so it can show the new download state.
            filterAdapter.notifyItemChanged(position);
        }
    };
    /**
     * Tab picks are forwarded with autoSelect false, and the listener always returns true.
     */
    private final MenuAdapter.MenuSelectListener<FaceMagicGroup> groupSelectListener = (index, model, selectedByUser) -> {
        onGroupSelected(index, model, false, selectedByUser);
        return true;
    };

    /**
     * A null group only moves the tab selection to the given index. Otherwise it clears the
     * new-pack badge when the user picked the tab, selects the group and scrolls its first item to
     * the left edge of the list.
     */
    private void onGroupSelected(int index, FaceMagicGroup group, boolean autoSelect, boolean selectedByUser) {
        if (group == null) {
            scrollTabToPosition(index);
            return;
        }
        if (group.newPack && selectedByUser) {
            NewPackHelper.markPackSeen(group.type, group.name);
        }
        scrollToGroup(group, autoSelect);
        filterAdapter.selectedGroup = group;
        int offset = getGroupItemIndex(group);
        filterLayoutManager.scrollToPositionWithOffset(offset, 0);
    }

    /**
     * Used from applyMagicBean. It moves the tab and the list like onGroupSelected does, but never
     * changes new-pack state.
     */
    private void selectGroup(FaceMagicGroup group, boolean autoSelect) {
        scrollToGroup(group, autoSelect);
        filterAdapter.selectedGroup = group;
        int offset = getGroupItemOffset(group);
        filterLayoutManager.scrollToPositionWithOffset(offset, 0);
    }

    public void showToast(String groupName) {
        // Empty names show nothing.
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        // The toast is built once and reused. Its width is capped at 35% of the screen, for
        // example 378px on a 1080px screen.
        if (toast == null) {
            toast = new TipToast(activity);
            float leftWidth = ScreenUtils.getScreenWidth() * 0.35f;
            toast.setTextColor("#D98333");
            toast.setTextSize(18);
            toast.setBold(true);
            toast.setGravity(Gravity.CENTER, 9);
            toast.setMaxWidth((int) leftWidth);
            toast.setBackground(R.drawable.xt_shape_bg_ccffffff_10dp);
            toast.setAutoDismiss(true);
        }
        // The label is shown with a duration argument of 1000, and the toast is set to dismiss
        // itself.
        toast.show(groupName, 1000);
    }

    /**
     * The segment's own bean wins. Otherwise the first adapter bean is applied. Updates are
     * resumed on both paths.
     */
    private void restoreCurrentBean() {
        // A segment copied from one that already covers the playhead carries that segment's bean
        // into the first branch.
        ensureSegment();
        if (currentSegment != null && currentSegment.editInfo != null && currentSegment.editInfo.faceMagicBean != null) {
            FaceMagicBean faceMagicBean = currentSegment.editInfo.faceMagicBean;
            applyMagicBean(faceMagicBean);
            updateSuspended = false;
            return;
        }
        if (filterAdapter != null && filterAdapter.beans != null && !filterAdapter.beans.isEmpty()) {
            applyMagicBean(filterAdapter.beans.get(0));
        }
        updateSuspended = false;
    }

    /**
     * Snapshots every magic segment in the pool, each taken through instanceCopy(true), as a
     * type-50 step tagged with the selected face, then pushes it and refreshes the undo and redo
     * buttons.
     */
    private void pushFaceMagicStep() {
        List<EditSegment<FaceMagicEditInfo>> faceMagicSegmentList = SegmentPool.getInstance().getFaceMagicSegmentList();
        List<EditSegment<FaceMagicEditInfo>> segments = new ArrayList<>(faceMagicSegmentList.size());
        for (EditSegment<FaceMagicEditInfo> segment : faceMagicSegmentList) {
            segments.add(segment.instanceCopy(true));
        }
        SegmentStep<FaceMagicEditInfo> segmentStep = new SegmentStep<>(50, segments, EditStatus.selectedFace);
        stepStacker.push(segmentStep);
        updateHistoryButtons();
    }

    /**
     * Moves the timeline highlight to the segment under the given time for the selected face. It
     * returns false and changes nothing if there is none or it is already current.
     */
    private boolean selectSegmentAt(long playheadTime) {
        EditSegment<FaceMagicEditInfo> segment = SegmentPool.getInstance().findContainTimeFaceMagicSegment(playheadTime, EditStatus.selectedFace);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeline().setSegmentSelected(currentSegment.id, false);
            }
            activity.getTimeline().setSegmentSelected(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateMagicState() {
        // The pro prompt is raised only when some segment uses a pro bean and the user is not pro.
        // The result is cached for isMagicEnabled.
        boolean magicEditable = hasProMagic() && !VipManager.getInstance().isPro();
        this.magicEditable = magicEditable;
        activity.updateProState(53, magicEditable, false);
        // The whole list is redrawn only while the panel shows, so item badges track the new
        // state.
        if (filterAdapter != null && isShowing()) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    private boolean hasProMagic() {
        List<EditSegment<FaceMagicEditInfo>> segList = SegmentPool.getInstance().getFaceMagicSegmentList();
        for (EditSegment<FaceMagicEditInfo> segment : segList) {
            if (segment.editInfo == null
                    || segment.editInfo.faceMagicBean == null) {
                continue;
            }
            FaceMagicBean faceMagicBean = segment.editInfo.faceMagicBean;
            // A bean counts as pro only when its pro field equals 1.
            if (faceMagicBean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    private void trackApplyStats() {
        if (panelType == 0) {
            EditAnalytics.magicDoneMode0();
        } else if (panelType == 1) {
            EditAnalytics.magicDoneMode1();
        }
        // The effect events are recorded only when the adapter's selected bean is a real, named
        // effect rather than the "none" type.
        FaceMagicBean selectedBean = getSelectedBean();
        if (selectedBean != null
                && selectedBean.type != FaceMagicBean.TYPE_NONE
                && !TextUtils.isEmpty(selectedBean.name)) {
            if (panelType == 0) {
                EditAnalytics.magicDoneWithEffectMode0();
            } else if (panelType == 1) {
                EditAnalytics.magicDoneWithEffectMode1();
            }
        }
    }

    private void trackSegmentStats() {
        if (panelType == 0) {
            EditAnalytics.magicSaveMode0();
        } else if (panelType == 1) {
            EditAnalytics.magicSaveMode1();
        }
        List<EditSegment<FaceMagicEditInfo>> faceMagicSegments = SegmentPool.getInstance().getFaceMagicSegmentList();
        // With no segments, only the mode save event is sent.
        if (faceMagicSegments == null || faceMagicSegments.size() == 0) {
            return;
        }
        EditAnalytics.magicSaveWithEffect();
        if (panelType == 0) {
            EditAnalytics.magicSaveWithEffectMode0();
        } else if (panelType == 1) {
            EditAnalytics.magicSaveWithEffectMode1();
        }
        // One item event per segment with a named bean, so an effect used in two segments is
        // counted twice.
        for (EditSegment<FaceMagicEditInfo> segment : faceMagicSegments) {
            if (segment == null || segment.editInfo == null || segment.editInfo.faceMagicBean == null) {
                continue;
            }
            FaceMagicBean bean = segment.editInfo.faceMagicBean;
            if (TextUtils.isEmpty(bean.name)) {
                continue;
            }
            EditAnalytics.magicSaveItem(bean.name);
        }
    }
}
