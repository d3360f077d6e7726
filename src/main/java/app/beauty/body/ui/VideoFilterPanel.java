/*
 * Drives the video editor's filter panel. It shows lookup-table filters from grouped lists, or
 * from favourite and last-edit lists, and applies the chosen filter and intensity to the filter
 * segment under the playhead. Filter data loads on a background thread and reaches the two
 * adapters on the UI thread. A tap, a swipe or a finished download goes through selectFilter and
 * applyFilterSelection, which write the bean and intensity into the current segment and request a
 * render. Each committed change pushes a SegmentStep snapshot of every filter segment onto the
 * panel's own step stack. onShow seeds that stack from the activity's step, undo and redo replay
 * it through applySegmentStep, and onExit hands the top step back to the activity.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FilterEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;

import app.beauty.body.base.DetectTipPanel;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.FilterResources;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.FilterPanelBindingLayout;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NonConstantResourceId")
public class VideoFilterPanel extends DetectTipPanel {

    private FilterPanelBindingLayout binding;
    private SmartRecyclerView filterRecycler;
    private RecyclerView groupRecycler;
    private ImageView originalIcon;
    private FilterAdapter filterAdapter;
    private FilterControlView controlView;
    /**
     * The filter currently shown as selected, or null for none. It is set by applyFilterSelection,
     * refreshSelectedFilter, clearSelection and setBeanIntensity.
     */
    private FilterBean selectedFilter;
    private AdjustBubbleSeekBar intensitySeekBar;
    /**
     * True when VipManager reports the feature closed and any filter segment holds a pro bean.
     * isTouchBlocked returns this value.
     */
    private boolean proLocked;
    /**
     * The filter segment that contains the playhead, as tracked by updateCurrentSegment. It is
     * null when no segment covers that time.
     */
    private EditSegment<FilterEditInfo> currentSegment;
    /**
     * Makes the panel-enter event report only once for each panel instance.
     */
    private boolean hintShown = false;
    private List<FilterGroup> groups;
    /**
     * The collected filters. toggleCollect adds new ones at the front and refuses to add once
     * there are 10.
     */
    private List<FilterBean> favouriteFilters;
    private List<FilterBean> lastEditFilters;
    /**
     * True from the end of onShow until onExit or onReset. The filter-name tip is shown only while
     * this is true.
     */
    private boolean shown;
    /**
     * favouriteMode and lastEditMode are never both true. Either one makes the filter list show
     * that list instead of the grouped data.
     */
    private boolean favouriteMode;
    private boolean lastEditMode;
    /**
     * The panel's own undo and redo history. onShow seeds it with the activity's current step, and
     * onReset and restoreEditStep clear it.
     */
    private final StepStacker<SegmentStep<FilterEditInfo>> stepStack = new StepStacker<>();
    private ResTabAdapter<FilterGroup> groupAdapter;
    private SmartLinearLayoutManager filterLayoutManager;
    private SmartLinearLayoutManager groupLayoutManager;
    /**
     * When true, tab 0 is the last-edit tab, so group tabs start at 2 instead of 1 (see
     * groupOffset).
     */
    private boolean hasLastEdit;
    /**
     * Keeps the filter name requested by the feature intent from being applied more than once.
     */
    private boolean featureApplied;
    private final int index = 0;
    /**
     * Holds, for each filter name, the intensity as a fraction of the seek bar's max.
     * applyFilterSelection reads it back, and onHide clears it.
     */
    private final HashMap<String, Float> intensityByName = new HashMap<>();

    /**
     * Receives swipes on the preview overlay. A true argument moves to the next filter and false
     * to the previous one.
     */
    private final FilterControlView.FilterChangeListener filterChangeListener = this::onFilterChanged;

    private AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress updates are ignored, so restoring a filter's stored progress
            // does not write it back into the segment.
            if (fromUser) applyIntensity(seekBar);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Other editor controls are disabled and playback is paused for as long as the finger
            // is on the bar.
            activity.setControlsEnabled(false);
            if (currentSegment != null) activity.pausePlayback();
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            // The order matters: the final progress is applied first, the step is pushed next so
            // the snapshot includes it, and then the fraction is remembered by filter name.
            applyIntensity(seekBar);
            pushSegmentStep();
            saveCurrentIntensity();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    private final SelectableAdapter.SelectionListener<FilterGroup> groupClickListener = this::onGroupChanged;

    private final FilterAdapter.FilterItemListener filterClickListener = new FilterAdapter.FilterItemListener() {
        @Override
        public void onFilterSelected(FilterBean bean) {
            // Every tap goes through setInterceptMoment(400L) before anything else.
            setInterceptMoment(400L);
            // A null bean is the adapter item that opens the filter picker, with request code
            // 10096. It does not change the selection.
            if (bean == null) {
                DownloadManageActivity.startFilterPicker(activity, 10096);
                return;
            }
            // Spaces in group and filter names become underscores in the reported event values.
            if (!TextUtils.isEmpty(bean.groupName))
                EventReporter.reportFilterClickCategory(bean.groupName.replaceAll(" ", "_"));
            if (!TextUtils.isEmpty(bean.name))
                EventReporter.reportFilterClick(bean.name.replaceAll(" ", "_"));

            selectFilter(bean);
        }

        @Override
        public void onFilterAction(int position, FilterBean bean) {
            toggleCollect(position, bean);
        }
    };

    public VideoFilterPanel(VideoEditActivity activity) {
        // The seek bar is looked up in the activity's root layout rather than the panel view, so
        // it exists before the panel is inflated.
        super(activity);
        intensitySeekBar = activity.rootLayout.findViewById(R.id.sb_bottom_unidirectional_tone);
    }

    /**
     * Download callbacks are moved to the UI thread. Only the state and the bean are passed on.
     */
    private void onDownloadProgress(FilterBean bean, String groupName, long current, long max, final DownloadState state) {
        ThreadUtils.runOnUi(() -> onDownloadStateChanged(state, bean));
    }

    /**
     * Centres the named filter in the list and selects it. Nothing happens before the adapter
     * exists.
     */
    private void scrollFilterListToName(String name) {
        if (filterAdapter != null) {
            filterRecycler.smoothScrollToMiddle(filterAdapter.indexOfName(name));
            filterAdapter.selectByName(name);
        }
    }

    /**
     * Runs on the UI thread and stops if the activity is gone. The feature-intent filter is tried
     * here because the data it needs has just arrived.
     */
    private void applyFilterData(List result, List tabModels) {
        if (isActivityGone()) return;
        filterAdapter.setData(result);
        groupAdapter.setData(tabModels);
        groupAdapter.setShowCollection(hasLastEdit);
        tryApplyFeatureFilter();
    }

    private void loadFilterData() {
        // Runs on a background thread through loadFilterDataAsync. Each adapter gets its own list
        // built from the loaded groups.
        groups = FilterResources.loadFilterGroups(1);
        favouriteFilters = FilterResources.collectHotFilters(groups);
        lastEditFilters = FilterResources.getLastEditFilters(groups);
        // This flag decides the group tab offset and whether the collection tab is shown.
        hasLastEdit = !lastEditFilters.isEmpty();
        List result = new ArrayList(groups);
        List tabModels = new ArrayList(groups);
        if (isActivityGone()) return;
        activity.runOnUiThread(() -> applyFilterData(result, tabModels));
    }

    /**
     * Handles three tab cases. With hasLastEdit set, position 0 switches to the last-edit list. A
     * null group switches to favourites. A real group chosen while either special mode is on
     * restores the full grouped list. A switch happens only when the mode actually changes, and
     * the method always returns true. For example, tapping tab 0 twice with last edits present
     * switches once, and the second tap only moves the tab highlight.
     */
    private boolean onGroupSelected(int position, FilterGroup group, boolean smooth) {
        applyGroupSelection(position, group, false, smooth);
        if (hasLastEdit && position == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                favouriteMode = false;
                filterAdapter.showSearchResults(lastEditFilters);
                updateLastEditArrows();
                refreshSelectedFilter();
            }
            return true;
        }
        if (group == null && !favouriteMode) {
            favouriteMode = true;
            lastEditMode = false;
            filterAdapter.showCollection(favouriteFilters);
            updateArrowsForTime();
            refreshSelectedFilter();
            return true;
        }
        if (group != null && (favouriteMode || lastEditMode)) {
            favouriteMode = false;
            lastEditMode = false;
            filterAdapter.setData(groups);
            // Uses the filter at the decoder position. Swiping on is allowed unless that bean is
            // the last in its group, and swiping back is always allowed.
            long time = editHost.getDecoderPositionUs();
            EditSegment filterSegment = SegmentPool.getInstance().findContainTimeFilterSegment(time, 0);
            FilterBean bean = filterSegment != null ? ((FilterEditInfo) filterSegment.editInfo).getFilterBean() : null;
            controlView.setSwipeDirections(!FilterResources.isLastInGroup(groups, bean), true);
            refreshSelectedFilter();
        }
        return true;
    }

    public boolean onGroupChanged(int position, FilterGroup group, boolean smooth) {
        return onGroupSelected(position, group, smooth);
    }

    @Override
    public int getStepId() {
        return FuncType.FILTER;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getStubId() {
        return R.id.stub_filter_panel;
    }

    @Override
    public boolean isTouchBlocked() {
        return proLocked;
    }

    /**
     * Skipped while the panel is unavailable. The selection is refreshed only when the playhead
     * has entered a different segment.
     */
    private void syncSegmentOnPlay() {
        if (isUnavailable()) return;
        if (updateCurrentSegment(getCurrentPosition()))
            refreshSelectedFilterOnChange();
    }

    /**
     * Has no availability check of its own, because onTimeSeek checks before posting this call.
     */
    private void syncSegmentAtCurrent() {
        if (updateCurrentSegment(getCurrentPosition()))
            refreshSelectedFilterOnChange();
    }

    private void onNoneClick(View v) {
        resetFilter();
    }

    /**
     * Does the same work as scrollFilterListToName and serves onExtraData.
     */
    private void scrollFilterListToFilter(String name) {
        if (filterAdapter != null) {
            filterRecycler.smoothScrollToMiddle(filterAdapter.indexOfName(name));
            filterAdapter.selectByName(name);
        }
    }

    private void scrollToIndex(int targetPosition) {
        scrollToIndexWithFlag(targetPosition, true);
    }

    /**
     * Highlights a tab and scrolls it to half the screen width minus 70dp from the left. Only -1
     * reaches the else branch, because getChildAt returns null for a negative index, so -1 scrolls
     * the tab strip back to the start.
     */
    private void scrollToIndexWithFlag(int targetPosition, boolean updateIcon) {
        if (!isPanelShowing() || groupRecycler == null) return;
        groupAdapter.changeSelectPosition(targetPosition);
        View target = groupRecycler.getChildAt(targetPosition);
        if (target != null || targetPosition != -1) {
            groupLayoutManager.scrollToPositionWithOffset(targetPosition, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0F));
        } else {
            groupLayoutManager.scrollToPosition(0);
        }
        // The "none" icon is selected for index -1, but only while the adapter has a selected
        // bean.
        if (updateIcon && filterAdapter.selectedBean != null) {
            originalIcon.setSelected(targetPosition == -1);
        }
    }

    @Override
    public void onHide() {
        // Clears remembered intensities, hides the bar, the duration text and the overlay, and
        // unmarks segments on the progress bar. After that the filter drawer stays enabled only if
        // some segment still has a filter.
        super.onHide();
        intensityByName.clear();
        activity.setEditPanelShown(false);
        intensitySeekBar.setVisibility(View.GONE);
        activity.durationText.setVisibility(View.INVISIBLE);
        setPanelVisible(false);
        updateSegmentSelection(false);
        currentSegment = null;
        updateEditFlags(false);
    }

    /**
     * Finds the group by name and shifts the index past the leading tabs. For example, with last
     * edits present, the group at index 2 maps to tab 4. A group that is not found maps to -1.
     */
    private void scrollToGroup(FilterGroup targetGroup) {
        for (int i = 0; i < groups.size(); i++) {
            FilterGroup group = groups.get(i);
            if (group.name.equals(targetGroup.name)) {
                scrollToIndex(i + groupOffset());
                return;
            }
        }
        scrollToIndex(-1);
    }

    @Override
    public void onViewInflated() {
        // Views must be bound before initViews, which builds the recyclers and the overlay from
        // them.
        binding = FilterPanelBindingLayout.bind(panelView);
        filterRecycler = binding.rvFilter;
        groupRecycler = binding.rvFilterTab;
        originalIcon = binding.ivFilterNone;
        binding.btnFilterNone.setOnClickListener(this::onNoneClick);
        initViews();
    }

    private void scrollToGroupWithFlag(FilterGroup targetGroup, boolean updateIcon) {
        for (int i = 0; i < groups.size(); i++) {
            FilterGroup group = groups.get(i);
            if (group.name.equals(targetGroup.name)) {
                scrollToIndexWithFlag(i + groupOffset(), updateIcon);
                return;
            }
        }
        scrollToIndexWithFlag(-1, updateIcon);
    }

    private void refreshStepButtons() {
        // The undo and redo buttons reflect only the panel's local stack, not the activity's
        // history.
        activity.updateUndoRedoButtons(stepStack.hasPrev(), stepStack.hasNext());
    }

    @Override
    public void onReset() {
        super.onReset();
        shown = false;
        // Re-applies the step the activity last recorded for filters, which discards the panel's
        // edits, and then empties the local stack.
        applySegmentStep((SegmentStep) activity.peekStep(getStepId()));
        stepStack.clear();
        updateProState();
    }

    @Override
    public void onExit() {
        super.onExit();
        shown = false;
        // Last edits are saved first. The local top step is then handed to the activity, and use
        // events are reported for each filter segment.
        saveLastEdits();
        restoreEditStep();
        recordNewPackUsage();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onUpdate() {
        super.onUpdate();
        // Rebinds every filter item and recomputes the pro lock, but only once the adapter exists.
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
            updateProState();
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Acts on a null step or a filter step. While the panel is hidden, the given step is
        // applied directly. While it is showing, the panel instead replays stepStack.next() and
        // compares the old selection with the new one, so the name tip appears only when the
        // filter changed.
        if (step == null || step.editType == getStepId()) {
            if (!isPanelShowing()) {
                applySegmentStep((SegmentStep) step);
                updateProState();
                return;
            }
            applySegmentStep(stepStack.next());
            saveCurrentIntensity();
            FilterBean oldFilterBean = selectedFilter;
            syncSegmentAndReset(getCurrentPosition());
            refreshStepButtons();
            refreshSelectedFilterOnChange();
            updateProState();
            if (selectedFilter != oldFilterBean && shown) {
                showFilterName(selectedFilter == null ? activity.getString(R.string.none) : selectedFilter.getDisplayNameByLanguage());
            }
        }
    }

    @Override
    public void onExtraData(Map<String, Object> extras) {
        super.onExtraData(extras);
        // A "filterName" extra scrolls to and selects that filter. The call is posted so it runs
        // after the recycler has laid out.
        Object o = extras.get("filterName");
        if (!(o instanceof String)) {
            return;
        }
        final String name = (String) o;
        filterRecycler.post(() -> scrollFilterListToFilter(name));
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Applies the activity's step to the segment pool and recomputes the pro lock.
        applySegmentStep((SegmentStep) step);
        updateProState();
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
        // Reports export events for every segment that has a filter, and reports the overall saved
        // events once if there was at least one.
        boolean reported = false;
        for (EditSegment<FilterEditInfo> segment : SegmentPool.getInstance().getFilterSegmentList()) {
            if (segment.editInfo != null && segment.editInfo.getFilterBean() != null) {
                FilterBean filterBean = segment.editInfo.getFilterBean();
                if (filterBean == null) continue;
                reported = true;
                if (!TextUtils.isEmpty(filterBean.groupName))
                    EventReporter.reportFilterExportCategory(filterBean.groupName.replaceAll(" ", "_"));
                if (!TextUtils.isEmpty(filterBean.name))
                    EventReporter.reportFilterExport(filterBean.name.replaceAll(" ", "_"));
            }
        }
        if (reported) {
            EventReporter.reportFilterSaved();
            EventReporter.reportFilterSavedVideo();
        }
    }

    @Override
    public void onShow() {
        // The steps run in a set order. Segments are marked on the progress bar, the segment at
        // the playhead is found, the selection is refreshed, the local stack is seeded with the
        // activity's step, and the filter drawer is enabled. The segment's filter is then
        // force-scrolled into view. After onExit or onReset, shown is still false at that point,
        // so this selection does not pop the name tip.
        super.onShow();
        activity.setEditPanelShown(true);
        filterAdapter.setMarketDark(true);
        if (!hintShown) {
            hintShown = true;
            EventReporter.reportFilterPanelEnter();
        }
        activity.durationText.setText(getString(R.string.menu_filter));
        updateSegmentSelection(true);
        updateCurrentSegment(getCurrentPosition());
        refreshSelectedFilterOnChange();
        pushCurrentStep();
        refreshStepButtons();
        updateEditFlags(true);
        if (currentSegment != null && currentSegment.editInfo != null) {
            applyFilterSelection(currentSegment.editInfo.getFilterBean(), true);
        }
        updateSeekBarVisibility();
        setPanelVisible(true);
        shown = true;
        // Tries the feature-intent filter again in case the data loaded before the panel was
        // shown.
        tryApplyFeatureFilter();
    }

    /**
     * Moves forward inside the scope that is active. In favourite mode with a collected bean, it
     * steps through favourites. For example, with 3 favourites at index 1, it selects index 2 and
     * then disables swiping on (2 < 2 is false). At the end of the list it still returns true, so
     * the caller does not jump to another group. Last-edit mode works the same way. Otherwise it
     * moves within the bean's group and returns false at the group's last filter, so advanceFilter
     * moves on to the next group.
     */
    private boolean selectNextFilter(FilterBean filterBean) {
        if (filterBean == null) return false;
        int favouriteIndex = indexOfFilter(favouriteFilters, filterBean);
        if (favouriteMode && filterBean.collected && favouriteIndex != -1) {
            if (favouriteIndex >= 0 && favouriteIndex < favouriteFilters.size() - 1) {
                selectFilter(favouriteFilters.get(++favouriteIndex));
            }
            controlView.setSwipeDirections(favouriteIndex < favouriteFilters.size() - 1, favouriteIndex != 0);
            return true;
        }
        int lastEditIndex = indexOfFilter(lastEditFilters, filterBean);
        if (lastEditMode && filterBean.lastEdit && lastEditIndex != -1) {
            if (lastEditIndex >= 0 && lastEditIndex < lastEditFilters.size() - 1) {
                selectFilter(lastEditFilters.get(++lastEditIndex));
            }
            controlView.setSwipeDirections(lastEditIndex < lastEditFilters.size() - 1, lastEditIndex != 0);
            return true;
        }
        FilterGroup group = FilterResources.findGroupByBeanName(groups, filterBean);
        if (group == null) return false;
        int groupIndex = indexOfFilter(group.filters, filterBean);
        if (groupIndex >= 0 && groupIndex < group.filters.size() - 1) {
            selectFilter(group.filters.get(groupIndex + 1));
            return true;
        }
        return false;
    }

    /**
     * A bean that belongs to no group, including null, goes to the first filter of the first
     * group. From the last group nothing happens.
     */
    private void selectNextGroup(FilterBean filterBean) {
        if (groups == null || groups.isEmpty()) return;
        FilterGroup group = findGroupByBean(filterBean);
        if (group == null) {
            FilterGroup nextGroup = groups.get(0);
            selectGroup(nextGroup, false);
            selectFilter(groups.get(0).filters.get(0));
        } else {
            int groupIndex = groups.indexOf(group);
            if (groupIndex >= 0 && groupIndex < groups.size() - 1) {
                FilterGroup nextGroup = groups.get(groupIndex + 1);
                selectGroup(nextGroup, false);
                selectFilter(nextGroup.filters.get(0));
            }
        }
    }

    /**
     * Mirrors selectNextFilter in the other direction. Inside a group it returns false at index 0,
     * so navigateBackFilter moves to the previous group.
     */
    private boolean selectPreviousFilter(FilterBean filterBean) {
        if (filterBean == null) return false;
        int favouriteIndex = indexOfFilter(favouriteFilters, filterBean);
        if (favouriteMode && filterBean.collected && favouriteIndex != -1) {
            if (favouriteIndex > 0 && favouriteIndex <= favouriteFilters.size() - 1) {
                selectFilter(favouriteFilters.get(--favouriteIndex));
            }
            controlView.setSwipeDirections(favouriteIndex < favouriteFilters.size() - 1, favouriteIndex != 0);
            return true;
        }
        int lastEditIndex = indexOfFilter(lastEditFilters, filterBean);
        if (lastEditMode && filterBean.lastEdit && lastEditIndex != -1) {
            if (lastEditIndex > 0 && lastEditIndex <= lastEditFilters.size() - 1) {
                selectFilter(lastEditFilters.get(--lastEditIndex));
            }
            controlView.setSwipeDirections(lastEditIndex < lastEditFilters.size() - 1, lastEditIndex != 0);
            return true;
        }
        FilterGroup group = FilterResources.findGroupByBeanName(groups, filterBean);
        if (group == null) return false;
        int groupIndex = indexOfFilter(group.filters, filterBean);
        if (groupIndex > 0 && groupIndex <= group.filters.size() - 1) {
            selectFilter(group.filters.get(groupIndex - 1));
            return true;
        }
        return false;
    }

    @Override
    public void onTimeChanged(long time) {
        // Updates currentSegment for playback time and refreshes the selection only when the
        // segment changed.
        if (isUnavailable()) return;
        if (updateCurrentSegment(time))
            refreshSelectedFilterOnChange();
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        // Range callbacks are moved to the UI thread before the segment is re-synced.
        ThreadUtils.runOnUi(() -> syncSegmentOnPlay());
    }

    /**
     * A null bean, an unknown group or the first group clears the selection to "none". Otherwise
     * the last filter of the previous group is selected.
     */
    private void selectPreviousGroup(FilterBean filterBean) {
        if (filterBean == null) {
            clearSelection();
            return;
        }
        FilterGroup group = findGroupByBean(filterBean);
        if (group == null) {
            clearSelection();
            return;
        }
        int groupIndex = groups.indexOf(group);
        if (groupIndex <= 0) {
            clearSelection();
            return;
        }
        FilterGroup nextGroup = groups.get(groupIndex - 1);
        if (nextGroup != null) {
            selectGroup(nextGroup, false);
            selectFilter(nextGroup.filters.get(nextGroup.filters.size() - 1));
        }
    }

    private void ensureFilterSegment() {
        // Does nothing until the GL renderer is ready. A step is pushed only if a segment was
        // actually created.
        if (editHost == null || !editHost.isGlReady()) return;
        activity.pausePlayback();
        if (createLeadingSegment()) pushSegmentStep();
    }

    private void onDownloadStateChanged(DownloadState state, FilterBean filterBean) {
        updateDownloadState(state, filterBean);
    }

    public void updateDownloadState(DownloadState state, FilterBean filterBean) {
        // Ignores beans that are not in the adapter's current list (matched by name) and ignores
        // calls while the panel is hidden or the activity is finishing.
        List<FilterBean> beans = filterAdapter != null
                ? filterAdapter.beans : null;
        int index = beans != null ? indexOfFilter(beans, filterBean) : -1;
        if (filterBean == null || state == null || index == -1) {
            return;
        }
        if (!isPanelShowing() || activity.isFinishedOrDestroyed()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            // On success the bean is applied only if its resources are present on disk, and a step
            // is pushed. On failure the item is redrawn and a network error toast is shown.
            if (!FilterResources.isDownloaded(filterBean)) return;
            filterBean.downloadState = state;
            applyFilterSelection(filterBean, false);
            pushSegmentStep();
        } else if (state == DownloadState.FAIL) {
            filterBean.downloadState = state;
            refreshFilterItem(filterBean);
            ToastUtils.showTextNow(getString(R.string.net_error));
        }
    }

    // Adds a segment from the start of the video up to the next filter segment.
    private boolean createLeadingSegment() {
        long total = editHost.getDurationUs();
        // The segment ends where the next filter segment after time 0 starts, or at the video's
        // end. For example, in a 10 s video with a segment starting at 4 s, the new segment covers
        // 0–4 s.
        EditSegment next = SegmentPool.getInstance().findNextFilterSegment(0, 0);
        long end = next != null ? next.startTime : total;
        // No segment is added when checkSegmentLength rejects the span.
        if (!checkSegmentLength(0, end)) return false;
        EditSegment<FilterEditInfo> found = SegmentPool.getInstance().findContainTimeFilterSegment(0, 0);
        EditSegment segment;
        // If a segment already covers time 0, it is reused through instanceCopy(false) with its
        // bounds reset. Otherwise a segment with empty FilterEditInfo and target index 0 is
        // created.
        if (found != null) {
            segment = found.instanceCopy(false);
            segment.startTime = 0;
            segment.endTime = end;
        } else {
            segment = new EditSegment();
            segment.startTime = 0;
            segment.endTime = end;
            FilterEditInfo info = new FilterEditInfo();
            info.targetIndex = 0;
            segment.editInfo = info;
        }
        SegmentPool.getInstance().addFilterSegment(segment);
        activity.getProgressBar().addSegment(segment.id, segment.startTime, segment.endTime, total, true);
        currentSegment = segment;
        return true;
    }

    private void restoreEditStep() {
        // The top step is read before the stack is cleared. It is pushed to the activity only if
        // it differs from the activity's current filter step, so unchanged visits add no history
        // entry.
        EditStep currentStep = stepStack.peekCurrent();
        stepStack.clear();
        if (currentStep != null && currentStep != activity.peekStep(getStepId()))
            activity.pushStep(currentStep);
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isPanelShowing()) {
            // While hidden, the panel reacts only when the old step is a filter step and the new
            // one is null or also a filter step.
            if (oldStep != null && oldStep.editType == getStepId() && (newStep == null || newStep.editType == getStepId())) {
                applySegmentStep((SegmentStep) newStep);
                updateProState();
            }
            return;
        }
        // While showing, the panel replays stepStack.prev() instead of the given steps and follows
        // the same refresh sequence as onStepChanged.
        applySegmentStep(stepStack.prev());
        saveCurrentIntensity();
        FilterBean oldFilterBean = selectedFilter;
        syncSegmentAndReset(getCurrentPosition());
        refreshStepButtons();
        refreshSelectedFilterOnChange();
        updateProState();
        if (selectedFilter != oldFilterBean && shown) {
            showFilterName(selectedFilter == null ? activity.getString(R.string.none) : selectedFilter.getDisplayNameByLanguage());
        }
    }

    private void saveCurrentIntensity() {
        if (currentSegment != null && currentSegment.editInfo != null) {
            FilterEditInfo editInfo = currentSegment.editInfo;
            FilterBean filterBean = editInfo.getFilterBean();
            if (filterBean == null) return;
            String lutName = filterBean.name;
            // Converts progress to a fraction of the bar's max. For example, 70 of 100 is stored
            // as 0.7 under the bean's name.
            float intensity = (filterBean.intensityPro * 1.0F / intensitySeekBar.getMax());
            intensityByName.put(lutName, intensity);
        }
    }

    private void pushSegmentStep() {
        // Builds a new step from instanceCopy(true) of every filter segment in the pool, pushes it
        // and refreshes the undo and redo buttons.
        List<EditSegment<FilterEditInfo>> segments = SegmentPool.getInstance().getFilterSegmentList();
        List<EditSegment<FilterEditInfo>> segmentCopy = new ArrayList<>(segments.size());
        for (EditSegment<FilterEditInfo> segment : segments) {
            segmentCopy.add(segment.instanceCopy(true));
        }
        SegmentStep newStep = new SegmentStep(getStepId(), segmentCopy, 0);
        stepStack.push(newStep);
        refreshStepButtons();
    }

    private void applyGroupSelection(int position, FilterGroup group, boolean updateIcon, boolean updateNewPack) {
        // A null group, the favourites tab, only moves the tab highlight. A real group is marked
        // as seen in NewPackManager when it is a new pack and updateNewPack is set.
        if (group == null) {
            scrollToIndexWithFlag(position, updateIcon);
            return;
        }
        if (group.newPack && updateNewPack) NewPackManager.addByKey(group.type, group.name);
        selectGroup(group, updateIcon);
    }

    private void addSegmentCopy(EditSegment<FilterEditInfo> segment) {
        // Puts a copy of a step's segment back into the pool and onto the progress bar. It is
        // shown as selected only when its target index is 0 and the panel is showing.
        SegmentPool.getInstance().addFilterSegment(segment.instanceCopy(true));
        boolean selected = segment.editInfo.targetIndex == 0 && isPanelShowing();
        activity.getProgressBar().restoreSegment(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), selected, false);
    }

    private void selectGroup(FilterGroup group, boolean updateIcon) {
        // Highlights the tab, scrolls the filter list so the group's first item sits at the left
        // edge, and allows swiping back only for a non-null group.
        scrollToGroupWithFlag(group, updateIcon);
        int pos = indexOfGroup(group);
        filterLayoutManager.scrollToPositionWithOffset(pos, 0);
        controlView.setSwipeDirections(true, group != null);
        updateSeekBarVisibility();
    }

    private void applySegmentStep(SegmentStep<FilterEditInfo> step) {
        // Makes the pool match the step. Ids already in the pool are updated in place, new ids are
        // added, and pool ids missing from the step are deleted. For example, a pool {1,2} and a
        // step {2,3} update 2, add 3 and delete 1. A null step, or one without segments, deletes
        // every filter segment.
        List<Integer> allId = SegmentPool.getInstance().findFilterSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<FilterEditInfo> stepSegment : step.segments) {
                boolean exist = false;
                for (Integer id : allId) {
                    if (stepSegment.id == id) {
                        exist = true;
                        break;
                    }
                }
                if (exist) updateSegmentFromStep(stepSegment);
                else addSegmentCopy(stepSegment);
            }
            for (Integer id : allId) {
                if (!step.isExistId(id)) deleteFilterSegment2(id);
            }
            updateEditFlags(isPanelShowing());
            editHost.requestRender();
            return;
        }
        for (Integer id : allId) deleteFilterSegment2(id);
        updateEditFlags(isPanelShowing());
        editHost.requestRender();
    }

    private void selectFilter(FilterBean filterBean) {
        // Taps are ignored while a bean is downloading. A downloaded bean is applied and a step is
        // pushed. A failed bean restarts its download and redraws its item. A null bean or any
        // other state does nothing.
        if (filterBean != null && filterBean.downloadState == DownloadState.ING) return;
        if (filterBean != null && filterBean.downloadState == DownloadState.SUCCESS) {
            applyFilterSelection(filterBean, false);
            pushSegmentStep();
        } else if (filterBean != null && filterBean.downloadState == DownloadState.FAIL) {
            FilterResources.download(filterBean, (groupName, current, max, state) -> onDownloadProgress(filterBean, groupName, current, max, state));
            int position = filterAdapter.indexOfBean(filterBean);
            filterAdapter.notifyItemChanged(position);
        }
    }

    private void clearFilterAdapterSelection() {
        if (filterAdapter != null) {
            filterAdapter.selectBean(null);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearSelection() {
        activity.pausePlayback();
        selectedFilter = null;
        clearFilterAdapterSelection();
        updateSeekBarVisibility();
        controlView.setSwipeDirections(true, false);
        filterAdapter.notifyDataSetChanged();
        originalIcon.setSelected(true);
        if (shown) {
            showFilterName(activity.getString(R.string.none));
        }
        syncIntensityToSegment();
        updateProState();
    }

    private void saveLastEdits() {
        // Saves one LastEditBean per segment that has a filter. Beans in the "Hot" group get the
        // "ho_" prefix that toggleCollect also uses. The intensity comes from the bar's current
        // position, so 50 of 100 is saved as 0.5 for every segment.
        List<EditSegment<FilterEditInfo>> segments = SegmentPool.getInstance().getFilterSegmentList();
        for (EditSegment<FilterEditInfo> segment : segments) {
            if (segment.editInfo != null && segment.editInfo.getFilterBean() != null) {
                FilterBean filterBean = segment.editInfo.getFilterBean();
                LastEditBean editBean = new LastEditBean();
                String lutName = filterBean.lutName;
                if ("Hot".equals(filterBean.groupName)) {
                    lutName = "ho_" + filterBean.lutName;
                }
                editBean.setName(lutName);
                float intensity = (float) intensitySeekBar.getProgress() / intensitySeekBar.getMax();
                editBean.setParams(new float[]{intensity});
                LastEditManager.saveByType(LastEditManager.RES_TYPE.FILTER, editBean);
            }
        }
    }

    private void tryApplyFeatureFilter() {
        // Called from both applyFilterData and onShow, whichever has the intent, groups and
        // adapter ready. featureApplied is set only once a name is found, so earlier calls can
        // retry later.
        if (!featureApplied) {
            FeatureIntent intent = activity.editMedia.featureIntent;
            if (intent == null || intent.panelMap == null || groups == null || filterAdapter == null) {
                return;
            }
            Object o = intent.panelMap.get("filterName");
            final String name = o instanceof String ? (String) o : null;
            if (name == null) return;
            featureApplied = true;
            filterRecycler.post(() -> scrollFilterListToName(name));
        }
    }

    private void applyFilterSelection(FilterBean filterBean, boolean forceScroll) {
        // Requires a downloaded bean, an adapter and an edit host. Playback is paused, and a
        // leading segment is created when none covers the playhead.
        if (filterBean == null || filterAdapter == null) {
            return;
        }
        if (filterBean.downloadState != DownloadState.SUCCESS) {
            return;
        }
        if (editHost == null) {
            return;
        }
        activity.pausePlayback();
        updateCurrentSegment(getCurrentPosition());
        if (currentSegment == null) ensureFilterSegment();
        if (currentSegment == null) return;
        // The list scrolls only when the filter differs from the current selection or forceScroll
        // is set. Without groups the bean is only selected.
        if (groups == null) {
            filterAdapter.selectBean(filterBean);
        } else if (selectedFilter == null || !filterBean.name.equals(selectedFilter.name) || forceScroll) {
            selectFilterAndScroll(filterBean);
        }
        selectedFilter = filterBean;
        if (shown) {
            showFilterName(filterBean.getDisplayNameByLanguage());
        }
        // The segment receives the bean's own intensityPro here. The remembered fraction below
        // moves only the bar. For example, a remembered 0.4 with max 100 sets the bar to 40.
        syncIntensityToSegment();
        updateIntensityVisibility();
        updateProState();
        updateSeekBarVisibility();
        String name = filterBean.name;
        float progress = filterBean.intensityPro;
        Float aFloat = intensityByName.get(name);
        if (aFloat != null) {
            progress = aFloat * intensitySeekBar.getMax();
        }
        intensitySeekBar.setProgressInternal((int) progress, false);
        if (groups != null) {
            controlView.setSwipeDirections(!FilterResources.isLastInGroup(groups, selectedFilter), true);
        }
    }

    private void updateEditFlags(boolean filterPanelShown) {
        // While the panel shows, the drawer is always on. Otherwise it is on only if at least one
        // segment has a filter.
        if (filterPanelShown) {
            editHost.getFilterDrawer().setEnabled(true);
        } else {
            boolean hasFilter = false;
            List<EditSegment<FilterEditInfo>> filterSegmentList = SegmentPool.getInstance().getFilterSegmentList();
            for (EditSegment<FilterEditInfo> segment : filterSegmentList) {
                if (segment.editInfo != null && segment.editInfo.getFilterBean() != null) {
                    hasFilter = true;
                    break;
                }
            }
            editHost.getFilterDrawer().setEnabled(hasFilter);
        }
    }

    private void advanceFilter(FilterBean filterBean) {
        if (selectNextFilter(filterBean)) return;
        selectNextGroup(filterBean);
    }

    private boolean updateCurrentSegment(long time) {
        // Compares segments by identity and returns true only on a change. The old segment is
        // unmarked on the progress bar and the new one is marked.
        EditSegment<FilterEditInfo> segment = SegmentPool.getInstance().findContainTimeFilterSegment(time, 0);
        if (segment == currentSegment) return false;
        if (currentSegment != null) activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
        if (segment != null) activity.getProgressBar().setSegmentSelected(segment.id, true);
        currentSegment = segment;
        return true;
    }

    private void navigateBackFilter(FilterBean filterBean) {
        if (filterBean == null) return;
        if (selectPreviousFilter(filterBean)) return;
        selectPreviousGroup(filterBean);
    }

    private void syncSegmentAndReset(long time) {
        // Playback pauses only when the playhead's segment actually changed.
        if (updateCurrentSegment(time)) activity.pausePlayback();
    }

    /**
     * Acts only on a bean of the last-edit list itself, not on a segment's copy of one, and
     * converts the saved fraction to seek-bar units: 0.7 with a max of 100 gives 70.
     */
    private void syncIntensityFromLastEdit(FilterBean filterBean) {
        if (lastEditMode && filterBean != null) {
            for (FilterBean lastEdit : lastEditFilters) {
                if (lastEdit == filterBean) {
                    filterBean.intensityPro = (int) (lastEdit.lastEditBean.getParams()[0] * intensitySeekBar.getMax());
                }
            }
        }
    }

    public void resetFilter() {
        // Does nothing when no filter is selected. Otherwise it clears the selection, records a
        // step and re-renders.
        if (selectedFilter == null) {
            return;
        }
        clearSelection();
        pushSegmentStep();
        editHost.requestRender();
    }

    private void updateSegmentSelection(boolean active) {
        // Shows or hides the filter segments (findFilterSegmentsId(0)) on the progress bar.
        List<Integer> segmentsId = SegmentPool.getInstance().findFilterSegmentsId(0);
        activity.getProgressBar().setSegmentsShown(segmentsId, active, -1);
    }

    private void deleteFilterSegment2(int id) {
        SegmentPool.getInstance().deleteFilterSegment(id);
        // If the deleted segment is the current one, currentSegment is dropped so it is not used
        // afterwards.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().deleteSegment(id);
    }

    public void showFilterName(String displayName) {
        activity.showTipText(displayName);
    }

    private void recordNewPackUsage() {
        // Reports a use event for each segment that has a filter and a target index of at most 1.
        for (EditSegment<FilterEditInfo> segment : SegmentPool.getInstance().getFilterSegmentList()) {
            if (segment.editInfo == null || segment.editInfo.targetIndex > 1) continue;
            FilterBean filterBean = segment.editInfo.getFilterBean();
            if (filterBean == null) continue;
            if (!TextUtils.isEmpty(filterBean.groupName))
                EventReporter.reportFilterUseCategory(filterBean.groupName.replaceAll(" ", "_"));
            if (!TextUtils.isEmpty(filterBean.name))
                EventReporter.reportFilterUse(filterBean.name.replaceAll(" ", "_"));
        }
    }

    private void pushCurrentStep() {
        // Seeds the local stack with the activity's current filter step.
        SegmentStep currentStep = (SegmentStep) activity.peekStep(getStepId());
        stepStack.push(currentStep);
    }

    private FilterGroup findGroupByBean(FilterBean filterBean) {
        // Matches by the bean's groupName, unlike FilterResources.findGroupByBeanName, which the
        // other lookups use.
        if (filterBean == null || groups == null || groups.isEmpty()) return null;
        for (FilterGroup group : groups) {
            if (filterBean.groupName.equals(group.name))
                return group;
        }
        return null;
    }

    private void updateArrowsForTime() {
        // Sets the swipe arrows for the favourites list from the filter at the decoder position.
        // Nothing changes when that filter is not a collected favourite.
        long time = editHost.getDecoderPositionUs();
        EditSegment segment = SegmentPool.getInstance().findContainTimeFilterSegment(time, 0);
        FilterBean filterBean = segment != null ? ((FilterEditInfo) segment.editInfo).getFilterBean() : null;
        int index = indexOfFilter(favouriteFilters, filterBean);
        if (filterBean == null || index == -1 || !filterBean.collected) return;
        controlView.setSwipeDirections(index < favouriteFilters.size() - 1, index != 0);
    }

    // Finds a filter with the same LUT that belongs to a different group.
    private FilterBean findFilterByNames(String groupName, String lutName) {
        FilterBean sibling = null;
        for (FilterGroup group : groups) {
            for (FilterBean f : group.filters) {
                // A group's scan stops at its first filter that carries groupName. Later matches
                // overwrite earlier ones, so the last matching group wins.
                if (groupName.equals(f.groupName)) break;
                if (lutName.equals(f.lutName)) {
                    sibling = f;
                    break;
                }
            }
        }
        return sibling;
    }

    private void setPanelVisible(boolean visible) {
        if (controlView != null)
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int indexOfGroup(FilterGroup group) {
        // Gives the adapter position of the group's first filter: the sizes of all earlier groups
        // plus 1 when the market header shows. For example, with a header and groups of 5 and 8,
        // the third group starts at 14. A group that is not found gives the total item count.
        int index = 0;
        if (filterAdapter.isMarketHeaderShown()) index++;
        for (FilterGroup g : groups) {
            if (g.name.equals(group.name)) break;
            index += g.filters.size();
        }
        return index;
    }

    private void setBeanIntensity(FilterBean beanWithProgress, int intensity) {
        // Has an effect only while something is selected. It then replaces the selection with the
        // given bean and stores the intensity on it.
        if (selectedFilter != null) {
            selectedFilter = beanWithProgress;
            selectedFilter.intensityPro = intensity;
        }
    }

    private int indexOfFilter(List<FilterBean> filters, FilterBean filter) {
        // Matches by name and skips null entries. It returns -1 for a null list, a null bean or no
        // match.
        int index = -1;
        if (filters != null && filter != null) {
            for (int i = 0; i < filters.size(); i++) {
                FilterBean filterBean = filters.get(i);
                if (filterBean == null) continue;
                if (filterBean.name.equals(filter.name)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private int groupOffset() {
        // One leading tab for favourites, plus the last-edit tab when there are last edits.
        return hasLastEdit ? 2 : 1;
    }

    private void refreshSelectedFilter() {
        // Reloads the selection from the current segment. The bar shows the bean's intensityPro,
        // or 0 when there is no filter.
        FilterBean filterBean = currentSegment != null ? currentSegment.editInfo.getFilterBean() : null;
        selectedFilter = filterBean;
        filterAdapter.selectBean(selectedFilter);
        updateIntensityVisibility();
        updateSeekBarVisibility();
        intensitySeekBar.setProgressInternal(selectedFilter != null ? selectedFilter.intensityPro : 0, false);
    }

    private void refreshSelectedFilterOnChange() {
        refreshSelectedFilter();
    }

    private void refreshFilterItem(FilterBean filterBean) {
        // Only a bean that is in the adapter gets redrawn.
        int position = filterAdapter.indexOfBean(filterBean);
        if (position >= 0) {
            filterAdapter.notifyItemChanged(position);
        }
    }

    private void onFilterChanged(boolean next) {
        if (filterAdapter == null || filterAdapter.beans == null) return;
        // Reads the filter at the decoder position. With no filter there, both special modes end
        // and the grouped list returns. A mode also ends when the filter is not in that mode's
        // list. The move then goes forward or back from that filter.
        activity.onResumeEditor();
        long time = editHost.getDecoderPositionUs();
        EditSegment segment = SegmentPool.getInstance().findContainTimeFilterSegment(time, 0);
        FilterBean filterBean = segment != null ? ((FilterEditInfo) segment.editInfo).getFilterBean() : null;
        if (filterBean == null) {
            favouriteMode = false;
            lastEditMode = false;
            filterAdapter.setData(groups);
        }
        int index = indexOfFilter(favouriteFilters, filterBean);
        if (filterBean != null && favouriteMode && index == -1) {
            favouriteMode = false;
            filterAdapter.setData(groups);
        }
        int lastEditIndex = indexOfFilter(lastEditFilters, filterBean);
        if (filterBean != null && lastEditMode && lastEditIndex == -1) {
            lastEditMode = false;
            filterAdapter.setData(groups);
        }
        if (next) advanceFilter(filterBean);
        else navigateBackFilter(filterBean);
    }

    private void updateLastEditArrows() {
        // Sets the swipe arrows for the last-edit list. Nothing changes when the playhead's filter
        // is not a last-edit entry.
        long time = editHost.getDecoderPositionUs();
        EditSegment segment = SegmentPool.getInstance().findContainTimeFilterSegment(time, 0);
        FilterBean filterBean = segment != null ? ((FilterEditInfo) segment.editInfo).getFilterBean() : null;
        int index = indexOfFilter(lastEditFilters, filterBean);
        if (filterBean == null || index == -1 || !filterBean.lastEdit) return;
        controlView.setSwipeDirections(index < lastEditFilters.size() - 1, index != 0);
    }

    private void toggleCollect(int position, FilterBean filterBean) {
        // Collection keys use "ho_" plus the lookup-table name for hot-package beans. The sibling
        // is the same lookup table in another group, and it mirrors the collected flag.
        VibrationHelper.vibrateDefault();
        String lutName = filterBean.lutName;
        if (filterBean.isHotPackageBean()) lutName = "ho_" + lutName;
        FilterBean sibling = findFilterByNames(filterBean.groupName, filterBean.lutName);
        if (filterBean.collected) {
            String finalLutName = lutName;
            boolean hasPrefix = finalLutName.startsWith("ho_");
            // Removal deletes both the prefixed key and the plain key, so the favourite is removed
            // whichever form it was stored under.
            CollectionManager.remove(CollectionManager.RES_TYPE.FILTER, hasPrefix ? finalLutName : ("ho_" + finalLutName));
            CollectionManager.remove(CollectionManager.RES_TYPE.FILTER, filterBean.lutName);
            if (sibling != null) sibling.collected = false;
            filterBean.collected = false;
            favouriteFilters.remove(sibling);
            favouriteFilters.remove(filterBean);
            if (favouriteMode) {
                filterAdapter.showCollection(favouriteFilters);
            } else {
                filterAdapter.notifyItemChanged(filterAdapter.indexOfBean(sibling));
                filterAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            // Adding stops at 10 favourites. A new favourite goes to the front of the list.
            if (favouriteFilters.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;
            }
            CollectionManager.add(CollectionManager.RES_TYPE.FILTER, lutName);
            filterBean.collected = true;
            if (sibling != null) sibling.collected = true;
            favouriteFilters.add(0, filterBean);
            if (favouriteMode) {
                filterAdapter.showCollection(favouriteFilters);
            } else {
                filterAdapter.notifyItemChanged(filterAdapter.indexOfBean(sibling));
                filterAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    private void updateProState() {
        // The lock is cleared first and set only when the feature is closed and a segment uses a
        // pro bean. The result is then passed to the activity's menu.
        proLocked = false;
        if (!VipManager.getInstance().isFeatureOpen()) {
            for (EditSegment<FilterEditInfo> segment : SegmentPool.getInstance().getFilterSegmentList()) {
                if (segment != null && segment.editInfo != null) {
                    FilterBean filterBean = segment.editInfo.getFilterBean();
                    if (filterBean != null && filterBean.proBean()) {
                        proLocked = true;
                        break;
                    }
                }
            }
        }
        activity.selectMenuPair(5, proLocked, false);
    }

    private void loadFilterDataAsync() {
        ThreadUtils.runBackground(this::loadFilterData);
    }

    private void updateIntensityVisibility() {
        // Selects the "none" icon when the current segment has no filter.
        EditSegment<FilterEditInfo> first = currentSegment;
        FilterEditInfo info = first != null ? first.editInfo : null;
        boolean hide = info == null || info.getFilterBean() == null;
        originalIcon.setSelected(hide);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // While pressed, render without the filter so the original can be compared.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getFilterDrawer().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release the drawer is enabled again only while the panel shows. Other actions
            // leave it unchanged.
            editHost.getFilterDrawer().setEnabled(isPanelShowing());
        }
    }

    private void createFilterControl() {
        // Built once, as a full-size overlay. The editor handler is set up with the display
        // viewport rectangle so the overlay can map touches onto the image.
        if (controlView == null) {
            controlView = new FilterControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int[] areas = editHost.getDisplayInfo().getViewport();
            activity.getEditorHandler().setupImage(areas[0], areas[1], areas[2], areas[3]);
            controlView.setTransformHelper(activity.getEditorHandler());
            controlView.setVisibility(View.VISIBLE);
            getContainer().addView(controlView, lp);
            controlView.setFilterChangeListener(filterChangeListener);
        }
    }

    private void applyIntensity(AdjustBubbleSeekBar seekBar) {
        // Needs a current segment that has a filter. The bar's progress is stored on the bean and
        // its fraction on the segment. For example, 30 of 100 stores 0.3.
        if (currentSegment == null || currentSegment.editInfo == null || currentSegment.editInfo.getFilterBean() == null) {
            return;
        }
        FilterBean filterBean = currentSegment.editInfo.getFilterBean();
        if (filterBean == null) {
            return;
        }
        int progress = seekBar.getProgress();
        filterBean.intensityPro = progress;
        currentSegment.editInfo.setIntensity(progress * 1.0F / seekBar.getMax());
        setBeanIntensity(filterBean, filterBean.intensityPro);
        updateProState();
        editHost.requestRender();
    }

    private void initRecyclers() {
        // Both lists scroll horizontally. Data loading starts before the click listeners are
        // attached, and its results arrive later on the UI thread.
        filterAdapter = new FilterAdapter(true, true, false);
        groupAdapter = new ResTabAdapter<FilterGroup>() {
            @Override
            public String getName(FilterGroup bean) {
                return bean.getDisplayNameByLanguage();
            }
        };
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2.0F));
        ((SimpleItemAnimator) groupRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        filterRecycler.setLayoutManager(filterLayoutManager);
        filterRecycler.setAdapter(filterAdapter);
        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        groupRecycler.setLayoutManager(groupLayoutManager);
        groupRecycler.setAdapter(groupAdapter);
        loadFilterDataAsync();
        filterAdapter.setListener(filterClickListener);
        groupAdapter.setListener(groupClickListener);
        // Keeps the group tab in step with the filters in view, but only in the grouped list. When
        // the first and last visible items belong to different groups, the middle item's group
        // wins. For example, with items 3 and 11 visible, item 7 decides.
        filterRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager) || favouriteMode || lastEditMode)
                    return;
                LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                int lastPosition = manager.findLastVisibleItemPosition();
                int firstPosition = manager.findFirstVisibleItemPosition();
                FilterGroup firstGroup = filterAdapter.getGroupAt(firstPosition);
                FilterGroup lastGroup = filterAdapter.getGroupAt(lastPosition);
                if (firstGroup != lastGroup) {
                    int middlePosition = (firstPosition + lastPosition) / 2;
                    FilterGroup middleGroup = filterAdapter.getGroupAt(middlePosition);
                    if (middleGroup != null) scrollToGroup(middleGroup);
                } else scrollToGroup(firstGroup);
            }
        });
    }

    private void updateSeekBarVisibility() {
        // While the panel shows, the bar is visible only when a filter is selected and the
        // duration text shows otherwise. While hidden, the duration text is always shown.
        boolean showTime = true;
        if (intensitySeekBar != null && isPanelShowing()) {
            showTime = selectedFilter == null;
            intensitySeekBar.setVisibility(showTime ? View.INVISIBLE : View.VISIBLE);
        }
        activity.durationText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
    }

    private void initSeekBar() {
        // The bar starts at 100, and the visibility update then decides whether it actually shows.
        intensitySeekBar.setVisibility(View.VISIBLE);
        intensitySeekBar.setSeekBarListener(seekBarListener);
        intensitySeekBar.setProgress(100);
        updateSeekBarVisibility();
    }

    private void updateSegmentFromStep(EditSegment<FilterEditInfo> stepSegment) {
        // Assumes the segment exists, which applySegmentStep checks by id first. It copies the
        // filter, intensity and bounds, and moves the segment on the progress bar.
        EditSegment segment = SegmentPool.getInstance().findFilterSegment(stepSegment.id);
        ((FilterEditInfo) segment.editInfo).setFilterBean(stepSegment.editInfo.getFilterBean());
        ((FilterEditInfo) segment.editInfo).setIntensity(stepSegment.editInfo.getIntensity());
        segment.startTime = stepSegment.startTime;
        segment.endTime = stepSegment.endTime;
        activity.getProgressBar().updateSegment(stepSegment.id, stepSegment.startTime, stepSegment.endTime);
    }

    private void initViews() {
        // The "none" icon starts selected. The recyclers must exist before the overlay and the
        // seek bar are set up.
        originalIcon.setSelected(true);
        initRecyclers();
        createFilterControl();
        initSeekBar();
    }

    /**
     * A null selection writes intensity 0 and clears the segment's filter. In last-edit mode the
     * bean's progress is first reloaded from its saved parameters, so the segment and the bar both
     * take it.
     */
    private void syncIntensityToSegment() {
        if (currentSegment == null) return;
        syncIntensityFromLastEdit(selectedFilter);
        currentSegment.editInfo.setIntensity(selectedFilter == null ? 0f : selectedFilter.intensityPro * 1.0F / intensitySeekBar.getMax());
        currentSegment.editInfo.setFilterBean(selectedFilter);
        editHost.requestRender();
    }

    @Override
    public void onTimeSeek(long curPos) {
        // Checked here, then moved to the UI thread before the segment at the current position is
        // re-synced.
        if (isUnavailable()) return;
        ThreadUtils.runOnUi(() -> syncSegmentAtCurrent());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectFilterAndScroll(FilterBean filterBean) {
        // Runs before applyFilterSelection updates selectedFilter, so ori is the previous filter's
        // group. The tab switches only when the group changes in the grouped list.
        filterAdapter.selectBean(filterBean);
        FilterGroup gr = FilterResources.findGroupByBeanName(groups, filterBean);
        FilterGroup ori = findGroupByBean(selectedFilter);
        if (gr != null && ori != gr && !favouriteMode && !lastEditMode) {
            selectGroup(gr, true);
        }

        if (gr != null && gr.newPack) {
            NewPackManager.addByType(NewPackManager.RES_TYPE.FILTER, gr.name);
            groupAdapter.notifyDataSetChanged();
        }
        // Scrolls the chosen item to half the screen width minus 25dp from the left.
        filterLayoutManager.scrollToPositionWithOffset(filterAdapter.indexOfBean(filterBean), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F));
    }
}
