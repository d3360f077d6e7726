/*
 * Drives the filter panel of the image editor: it shows filter groups as tabs over a horizontal
 * filter list, applies the chosen filter and its intensity to the current edit round, and records
 * each change so it can be undone. Data loads on a background thread and is handed to the adapters
 * on the UI thread; clicks, swipes on the control view and seek-bar drags all end in applyFilter
 * or updateFilterInfo, which write the round's RoundFilterInfo and ask for a render. The current
 * selection lives in the adapter's selectedBean and selectedGroup, and the showingFavourites and
 * showingLastEdit flags decide which list swipes move through. While a panel edit is active, steps
 * go to stepStack as FuncStep snapshots; otherwise undo and redo act on RoundPool through
 * RoundStep objects.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundFilterInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;

import app.config.FilterResources;
import app.billing.VipManager;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.ScreenUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.FilterPanelBindingLayout;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Panel for one edit round of filters. Its fields hold the views it builds, the two adapters and
 * their layout managers, the loaded group and favourite lists, and mode flags that every
 * navigation method reads.
 */
@SuppressLint("NonConstantResourceId")
public class FilterPanel extends
        RoundEditBase<RoundFilterInfo> {
    private FilterPanelBindingLayout binding;
    private SmartRecyclerView filterRecyclerView;
    private RecyclerView groupRecyclerView;

    private ImageView noneButton;
    private FilterControlView controlView;
    private AdjustBubbleSeekBar intensitySeekBar;

    private FilterAdapter filterAdapter;
    private ResTabAdapter<FilterGroup> groupAdapter;

    private SmartLinearLayoutManager filterLayoutManager;
    private SmartLinearLayoutManager groupLayoutManager;

    /**
     * Full group list from FilterResources. It stays null until loadFilterData runs, so code that
     * walks it expects the panel to have been entered once.
     */
    private List<FilterGroup> filterGroups;
    /**
     * Hot filters from the loaded groups, used as the favourites list. toggleFavourite edits it in
     * place and caps it at 10 entries.
     */
    private List<FilterBean> favouriteFilters;

    /**
     * Set once a feature intent's filter has been scrolled to, so applyFeatureIntent acts at most
     * once per panel instance.
     */
    private boolean featureFilterApplied = false;
    private boolean firstEntered = false;
    /**
     * Last value given to setCompareMode; repeated calls with the same value return early.
     */
    private boolean compareMode = false;
    /**
     * True while the list shows favourites. Swipes then move within favouriteFilters, and the
     * scroll listener stops syncing group tabs.
     */
    private boolean showingFavourites;
    private List<FilterBean> lastEditFilters;
    private boolean hasLastEdit;
    /**
     * True while the list shows the last-edit filters. This also switches applyFilter to the saved
     * intensity in restoreLastEditIntensity.
     */
    private boolean showingLastEdit;
    /**
     * Becomes true in applyLoadedData; after that, refreshFilterData only refreshes the last-edit
     * list instead of reloading every group.
     */
    private boolean groupsLoaded = false;

    /**
     * Controls whether applying a filter or resetting to none shows the filter name as a tip. It
     * is set on entering the panel and cleared on prepare and cancel.
     */
    private boolean showNoneLabel;

    private final FilterControlView.FilterChangeListener filterChangeListener = this::onFilterChange;

    /**
     * Intensity (0 to 1) last chosen per filter name in this session. applyFilter prefers it over
     * the bean's stored intensityPro, so switching away from a filter and back keeps the user's
     * value.
     */
    private final HashMap<String, Float> intensityByName = new HashMap<>();

    public FilterPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    /**
     * Skips the call when the activity is invalid, because this runs 50 ms after setCompareMode,
     * by which time the activity may be gone.
     */
    private void updateCompareIcons(boolean isCompareMode) {
        if (isActivityInvalid()) return;
        activity.switchCompareIcons(isCompareMode);
    }

    // region 外部控制

    @Override
    public int getFuncType() {
        return FuncType.FILTER;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_filter_panel;
    }

    /**
     * The panel counts as previewing exactly when a pro filter with nonzero intensity is in any
     * filter round and the feature is not unlocked.
     */
    @Override
    public boolean isPreviewing() {
        return hasProFilterApplied();
    }

    @Override
    public void onViewCreated() {
        // Binds the inflated stub and builds the lists, control view and seek bar. Most other
        // methods expect this to have run, since they use filterAdapter, noneButton and
        // controlView directly.
        binding = FilterPanelBindingLayout.bind(contentView);
        filterRecyclerView = binding.rvFilter;
        groupRecyclerView = binding.rvFilterTab;
        noneButton = binding.ivFilterNone;
        binding.btnFilterNone.setOnClickListener(view -> onResetButtonClick(view));
        setupViews();
    }

    @Override
    public void onEditPrepare() {
        // Clears per-session state before an edit begins, so intensities chosen in an earlier
        // session are not reused.
        showNoneLabel = false;
        intensityByName.clear();
    }

    @Override
    public void onEditStart() {
        // Starts from an empty step stack and no current round, then shows the none state with the
        // control view hidden. The filter pass is released on the GL thread because it owns GL
        // resources.
        stepStack.clear();
        clearCurrentRound();
        setCompareMode(false);
        bindRound();
        resetFilterState(false);
        setControlVisible(false);
        noneButton.setSelected(false);
        imageEditor.runOnGlThread(this::resetPreviewOnRelease);
    }

    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }
        // Reports one start/end pair, then a category event and a name event for each applied
        // filter, with spaces turned into underscores; for example, the group "Warm Tone" becomes
        // "Warm_Tone". Null beans and empty names are skipped.
        List<FilterBean> usingFilterList = collectFilterBeans();
        if (!usingFilterList.isEmpty()) {
            EventReporter.reportFilterSelectStart();
            EventReporter.reportFilterSelectEnd();
            for (FilterBean filterBean : usingFilterList) {
                if (filterBean == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(filterBean.groupName)) {
                    EventReporter.reportFilterExportCategory(filterBean.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(filterBean.name)) {
                    EventReporter.reportFilterExport(filterBean.name.replaceAll(" ", "_"));
                }
            }
        }
    }

    @Override
    public void onEditFinish() {
        // Tears down the session like onEditStart, refreshes the last-edit list in the background,
        // and then reports statistics for the filters left in RoundPool.
        resetFilterState(false);
        stepStack.clear();
        intensityByName.clear();
        setCompareMode(false);
        bindRound();
        resetFilterState(false);
        setControlVisible(false);
        noneButton.setSelected(false);
        imageEditor.runOnGlThread(this::resetPreviewOnReset);
        refreshFilterData(false);
        List<FilterBean> usingFilterList = collectFilterBeans();
        if (usingFilterList.size() == 0) {
            return;
        }
        EventReporter.reportFilterStatsStart();
        boolean proFilterUsed = false;
        // Tracks whether any hot package filter was used while reporting each filter's group and
        // name.
        for (int i = 0; i < usingFilterList.size(); i++) {
            FilterBean filterBean = usingFilterList.get(i);
            if (filterBean.isHotPackageBean() && !proFilterUsed) {
                proFilterUsed = true;
            }
            if (!TextUtils.isEmpty(filterBean.groupName)) {
                EventReporter.reportFilterUseCategory(filterBean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(filterBean.name)) {
                EventReporter.reportFilterUse(filterBean.name.replaceAll(" ", "_"));
            }
        }

        // Buckets the intensity of each filter round. The exact values 0.8 and 1.0 are checked
        // first, then thresholds from high to low. For example, 0.85 reports above-80, 0.8 reports
        // 80, 0.6 reports above-50, and a negative value reports nothing.
        List<EditRound<RoundFilterInfo>> roundFilterList = RoundPool.getInstance().getFilterRoundList();
        for (EditRound<RoundFilterInfo> round : roundFilterList) {
            if (round.editInfo != null && round.editInfo.getFilterBean() != null) {
                float intensity = round.editInfo.progress;
                if (intensity == 0.8f) {
                    EventReporter.reportIntensity80();
                } else if (intensity == 1.0f) {
                    EventReporter.reportIntensity100();
                } else if (intensity >= 0.8f) {
                    EventReporter.reportIntensityAbove80();
                } else if (intensity >= 0.7f) {
                    EventReporter.reportIntensityAbove70();
                } else if (intensity >= 0.5f) {
                    EventReporter.reportIntensityAbove50();
                } else if (intensity >= 0.3f) {
                    EventReporter.reportIntensityAbove30();
                } else if (intensity >= 0.0f) {
                    EventReporter.reportIntensityAbove0();
                }
            }
        }
    }

    @Override
    public void onEnterEdit() {
        // The enter event is reported only on the first entry for this panel instance. The list
        // data is loaded on the first entry and only refreshed on later ones.
        super.onEnterEdit();
        if (!firstEntered) {
            firstEntered = true;
            EventReporter.reportFilterEnter();
        }

        keepOnExit = false;
        bindRound();
        updateSeekBarVisibility();
        setControlVisible(true);
        refreshFilterData(true);
        showNoneLabel = true;
    }

    @Override
    public void onEditCancel() {
        // Cancelling stores the current round's filter and intensity as the last edit before the
        // session state is discarded.
        showNoneLabel = false;
        saveLastEdit();
    }

    @Override
    public void onShow() {
        super.onShow();
        setControlVisible(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        setControlVisible(false);
    }

    @Override
    public void restoreVisibility() {
        // Returns the panel to the none state with the control view hidden and releases the filter
        // pass on the GL thread.
        super.restoreVisibility();
        intensityByName.clear();
        setCompareMode(false);
        bindRound();
        resetToNone();
        setControlVisible(false);
        imageEditor.runOnGlThread(this::resetPreviewOnExit);
    }

    @Override
    public boolean canUndo() {
        // Undo is offered only when a filter is selected and the seek bar is not at 0.
        return getCurrentFilter() != null && intensitySeekBar.getProgress() != 0;
    }

    @Override
    public void onStepReplaced(EditStep toBeReplaced, EditStep newStep) {
        // Outside a panel edit, undo works on whole rounds: a replaced step of this panel's type
        // removes its round through undoRound. Inside a panel edit, the previous FuncStep is
        // applied and the UI is rebuilt from the round.
        if (!activity.isInPanelEdit()) {
            boolean preHasSticker = toBeReplaced != null && toBeReplaced.editType == getFuncType();
            if (preHasSticker) {
                undoRound((RoundStep<RoundFilterInfo>) toBeReplaced, (RoundStep) newStep);
                updateMenuState();
            }
            return;
        }
        // Order matters: the round is restored first, then its intensity is remembered, then the
        // undo/redo buttons and the selected filter are refreshed from the restored round.
        applyFuncStep(stepStack.prev());
        saveCurrentIntensity();
        updateUndoRedo();
        refreshCurrentFilter();
    }

    @Override
    public void onStepApplied(EditStep lastStep) {
        // Ignores steps from other panels; a null step still passes through.
        if (lastStep != null && lastStep.editType != getFuncType()) {
            return;
        }
        if (!activity.isInPanelEdit()) {
            // Outside a panel edit, redo re-adds a copy of the step's round to RoundPool and
            // reruns detection on its image.
            applyRoundStep((RoundStep<RoundFilterInfo>) lastStep);
            updateMenuState();
            return;
        }
        applyFuncStep(stepStack.next());
        saveCurrentIntensity();
        updateUndoRedo();
        refreshCurrentFilter();
    }

    @Override
    public void onSelectRound(int roundId) {
        // Selecting a round removes it from the filter pool; the code here does not re-add it.
        RoundPool.getInstance().deleteFilterRound(roundId);
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step.round != null) {
            // Stores a copy of the loaded round, so later edits do not change the step that holds
            // it.
            RoundPool.getInstance().addFilterRound(step.round.instanceCopy());
        }
        updateMenuState();
    }

    @Override
    public void onExtrasLoaded(Map<String, Object> extras) {
        super.onExtrasLoaded(extras);
        // A String "filterName" extra is scrolled to and selected after the list's next layout
        // pass; other types are ignored.
        Object filterName = extras.get("filterName");
        if (filterName instanceof String) {
            filterRecyclerView.post(() -> scrollToFilterByName((String) filterName));
        }
    }

    @Override
    public void onRootReady() {
        super.onRootReady();
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
            updateMenuState();
        }
    }

    @Override
    public EditRound<RoundFilterInfo> createRound(int roundId) {
        // Each new round starts with an empty RoundFilterInfo carrying the same id and is
        // registered in RoundPool straight away.
        EditRound<RoundFilterInfo> filterRound = new EditRound<>(roundId);
        filterRound.editInfo = new RoundFilterInfo(filterRound.id);
        RoundPool.getInstance().addFilterRound(filterRound);
        return filterRound;
    }

    @Override
    public void onUndo() {
        // Detaches the click listener during undo so taps on the list are ignored; onStop attaches
        // it again.
        FilterAdapter adapter = filterAdapter;
        if (adapter != null) {
            adapter.setListener(null);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // Holding a finger on the image bypasses the filter pass, showing the image without it;
        // lifting the finger turns the filter back on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getFilterPass().setBypassSync(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getFilterPass().setBypassSync(false);
        }
    }

    @Override
    public void onStop() {
        FilterAdapter adapter = filterAdapter;
        if (adapter != null) {
            adapter.setListener(filterClickListener);
        }
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // An index of -1 unbinds the filter pass from every round.
            imageEditor.getFilterPass().setFilterIndexAsync(-1);
        }
    }
    // endregion

    // region 数据加载

    private void loadFilterData() {
        // Runs on a background thread. Fields are assigned here, but the adapters get their lists
        // only in applyLoadedData on the UI thread, each with its own copy.
        List<FilterGroup> groups = FilterResources.loadFilterGroups(0);
        List<FilterBean> hot = FilterResources.collectHotFilters(groups);
        List<FilterBean> lastEdit = FilterResources.getLastEditFilters(groups);
        filterGroups = groups;
        favouriteFilters = hot;
        lastEditFilters = lastEdit;
        hasLastEdit = !lastEdit.isEmpty();
        List<FilterGroup> filters = new ArrayList<>(groups);
        List<FilterGroup> groupSnapshot = new ArrayList<>(groups);
        if (isActivityInvalid()) {
            return;
        }
        // The activity is checked both before posting and again inside applyLoadedData, because it
        // can finish between the two.
        activity.runOnUiThread(() -> applyLoadedData(filters, groupSnapshot));
    }

    private void applyLoadedData(List<FilterGroup> filters,
                                 List<FilterGroup> groups) {
        if (isActivityInvalid()) return;
        // Fills both adapters and shows the last-edit tab only when there are last-edit filters.
        // It then applies a pending filter request from the feature intent.
        groupsLoaded = true;
        filterAdapter.setData(filters);
        groupAdapter.setData(groups);
        groupAdapter.setShowCollection(hasLastEdit);
        groupAdapter.selectAfterExtras();
        applyFeatureIntent();
    }

    private void applyFeatureIntent() {
        // Needs a featureIntent whose panelMap holds a String "filterName", plus loaded groups and
        // an adapter; otherwise it returns without setting the one-time flag.
        if (featureFilterApplied || activity.editMedia.featureIntent == null) return;
        Map<String, Object> panelMap = activity.editMedia.featureIntent.panelMap;
        if (panelMap == null || filterGroups == null || filterAdapter == null) return;
        Object filterName = panelMap.get("filterName");
        String name = filterName instanceof String ? (String) filterName : null;
        if (name == null) return;
        featureFilterApplied = true;
        filterRecyclerView.post(() -> scrollToFilterName(name));
    }

    private void scrollToFilterName(String name) {
        if (filterAdapter == null) return;
        // Scrolls the list so the named filter sits in the middle, then marks it selected in the
        // adapter.
        int index = filterAdapter.indexOfName(name);
        filterRecyclerView.smoothScrollToMiddle(index);
        filterAdapter.selectByName(name);
    }

    private void scrollToFilterByName(String name) {
        if (filterAdapter == null) return;
        int index = filterAdapter.indexOfName(name);
        filterRecyclerView.smoothScrollToMiddle(index);
        filterAdapter.selectByName(name);
    }

    private void refreshFilterData(boolean showDownloaded) {
        // The first entry loads every group; later entries only recompute the last-edit list,
        // because groupsLoaded is already true.
        if (showDownloaded && !groupsLoaded) {
            ThreadUtils.runInBackground(this::loadFilterData);
        } else {
            ThreadUtils.runInBackground(this::refreshLastEditFilters);
        }
    }

    private void refreshLastEditFilters() {
        // Runs in the background and touches the tab UI on the main thread only when the last-edit
        // tab appears or disappears.
        List<FilterBean> lastEdit = FilterResources.getLastEditFilters(filterGroups);
        lastEditFilters = lastEdit;
        boolean newHasLastEdit = !lastEdit.isEmpty();
        if (hasLastEdit != newHasLastEdit) {
            hasLastEdit = newHasLastEdit;
            ThreadUtils.runOnMain(this::refreshGroupTabs);
        }
    }

    private void refreshGroupTabs() {
        if (isActivityInvalid()) return;
        groupAdapter.setShowCollection(hasLastEdit);
    }
    // endregion

    // region 画面操作

    private void onResetButtonClick(View v) {
        resetFilter();
    }

    public void resetToNone() {

        // Uses showNoneLabel, so the "none" tip appears only while the panel has been entered and
        // not cancelled.
        resetFilterState(showNoneLabel);
    }

    public void resetFilterState(boolean showNoneName) {
        // Clears the selection and freezes the filter pass, so the image renders without a filter.
        // Only forward swipes remain allowed, and the round's filter is set to null at intensity
        // 0.
        clearSelection();
        imageEditor.getFilterPass().setFrozenSync(true);
        updateSeekBarVisibility();
        controlView.setSwipeDirections(true, false);
        filterAdapter.notifyDataSetChanged();
        noneButton.setSelected(true);
        if (showNoneName) {
            showFilterName(activity.getString(R.string.none));
        }
        clearFilterInfo();
        updateMenuState();
    }

    private void clearFilterInfo() {
        // Does nothing when there is no current round, since it passes false and so never creates
        // one.
        RoundFilterInfo info = getFilterInfo(false);
        if (info != null) {
            info.updateFilterInfo(null, 0f);
            requestRender();
        }
    }

    private void updateMenuState() {
        boolean enabled = hasProFilterApplied();
        // Updates the activity's pro marker for slot 5 from the same check as isPreviewing.
        activity.updateProState(5, enabled);
    }

    public void setCompareMode(boolean isCompareMode) {
        if (isCompareMode == compareMode) {
            return;
        }
        compareMode = isCompareMode;
        // Changes the adapter's marker style at once; the activity's compare icons follow 50 ms
        // later on the main thread.
        filterAdapter.setMarketDark(isCompareMode);
        ThreadUtils.runOnMainDelayed(() -> updateCompareIcons(isCompareMode), 50);
    }

    private void selectGroupTab(FilterGroup group) {
        selectGroupTabWithScroll(group, true);
    }

    private void scrollToGroupTab(FilterGroup group, boolean animate, boolean centerItem) {
        // Converts a group to its tab position. Groups come after one favourites tab, or after two
        // tabs when a last-edit tab exists; for example, with a last-edit tab the third group (i =
        // 2) is tab 4. A null or unknown group gives -1.
        int targetIndex = -1;
        for (int i = 0; i < filterGroups.size(); i++) {
            if (group != null && filterGroups.get(i).name.equals(group.name)) {
                targetIndex = i + getGroupOffset();
                break;
            }
        }
        scrollToGroup(targetIndex, animate, centerItem);
    }

    private void selectGroupTabWithScroll(FilterGroup group, boolean animate) {
        scrollToGroupTab(group, animate, true);
    }

    private void selectGroup(FilterGroup group, boolean animate) {
        selectGroupAndScroll(group, animate, true);
    }

    private void selectGroupAndScroll(FilterGroup group, boolean animate, boolean centerItem) {
        // Syncs the tab bar, marks the group selected, and scrolls the filter list to the group's
        // first item. Backward swipes are allowed only while something is selected.
        scrollToGroupTab(group, animate, centerItem);
        filterAdapter.selectedGroup = group;
        int position = indexOfGroup(group);
        filterLayoutManager.scrollToPositionWithOffset(position, 0);
        controlView.setSwipeDirections(true, !isNoFilterSelected());
        updateSeekBarVisibility();
    }

    public int indexOfGroup(FilterGroup group) {
        // Returns the flat list position of the group's first filter by adding the sizes of
        // earlier groups, plus 1 when the market header is shown. For example, with the header and
        // earlier groups of 5 and 7 filters, the third group starts at 13. The group must not be
        // null; an unknown group yields the total item count.
        int i = filterAdapter.isMarketHeaderShown() ? 1 : 0;
        for (FilterGroup g : filterGroups) {
            if (g.name.equals(group.name)) {
                break;
            }
            i += g.filters.size();
        }
        return i;
    }

    private void scrollToGroup(int groupIndex, boolean animate, boolean centerItem) {
        // Only acts while the panel is visible and the tab views exist.
        if (!isViewVisible() || groupRecyclerView == null || groupLayoutManager == null) {
            return;
        }
        groupAdapter.changeSelectPosition(groupIndex);
        View itemView = groupRecyclerView.getChildAt(groupIndex);
        // -1, meaning favourites or none, scrolls the tabs to the start. Otherwise, when
        // centering, the tab's left edge is placed half a screen minus 70 dp from the left, which
        // roughly centers it.
        if (itemView == null && groupIndex == -1) {
            groupLayoutManager.scrollToPosition(0);
        } else if (centerItem) {
            groupLayoutManager.scrollToPositionWithOffset(
                    groupIndex,
                    ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70));

        } else {
            groupRecyclerView.scrollToPosition(groupIndex);
        }
        // The none button is selected only when the tab index is -1, and only for animated moves
        // while a filter is selected.
        if (animate && filterAdapter.selectedBean != null) {
            noneButton.setSelected(groupIndex == -1);
        }
    }

    private void updateSeekBarVisibility() {
        if (intensitySeekBar != null) {
            boolean visible = getCurrentFilter() != null;
            // INVISIBLE rather than GONE keeps the seek bar's layout space while no filter is
            // selected.
            intensitySeekBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setControlVisible(boolean visible) {
        if (controlView != null) {
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    // endregion

    // region 列表 & 点击逻辑

    private void initRecyclerViews() {
        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        // The three flags passed to FilterAdapter set its display options, and its click listener
        // can later be swapped out by onUndo and onStop.
        filterAdapter = new FilterAdapter(true, true, false);
        filterAdapter.setListener(filterClickListener);
        filterRecyclerView.setAdapter(filterAdapter);

        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        groupRecyclerView.setLayoutManager(groupLayoutManager);
        groupAdapter = new ResTabAdapter<FilterGroup>() {
            @Override
            public String getName(FilterGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        // Tab item change animations are turned off so changing the selected tab does not flash.
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2));

        if (groupRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            SimpleItemAnimator animator = (SimpleItemAnimator) groupRecyclerView.getItemAnimator();
            animator.setSupportsChangeAnimations(false);
        }
        groupAdapter.setListener(groupSelectListener);
        groupRecyclerView.setAdapter(groupAdapter);

        // Keeps the group tab in step with list scrolling, except in favourites or last-edit mode,
        // where the list is not split by group.
        filterRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager) || showingFavourites || showingLastEdit) {
                    return;
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastItem = linearLayoutManager.findLastVisibleItemPosition();
                int firstItem = linearLayoutManager.findFirstVisibleItemPosition();

                // When the visible range spans two groups, the group under the middle item wins;
                // for example, first 8 and last 14 pick position 11.
                FilterGroup firstFilterItem = filterAdapter.getGroupAt(firstItem);
                FilterGroup lastFilterItem = filterAdapter.getGroupAt(lastItem);
                if (firstFilterItem != lastFilterItem) {
                    int index = (firstItem + lastItem) / 2;
                    FilterGroup group = filterAdapter.getGroupAt(index);
                    if (group != null) {
                        selectGroupTab(group);
                    }
                } else {
                    selectGroupTab(firstFilterItem);
                }
            }
        });
    }

    private boolean selectGroupItem(int index, FilterGroup group, boolean animate) {
        // Scrolls to the chosen tab, then switches the list. Tab 0 is the last-edit list when one
        // exists, a null group means favourites, and any real group restores the full grouped
        // list.
        onItemSelected(index, group, false, animate);
        if (hasLastEdit && index == 0) {
            if (!showingLastEdit) {
                showingLastEdit = true;
                showingFavourites = false;
                filterAdapter.showSearchResults(lastEditFilters);
                updateLastEditNav();
            }
            return true;
        }
        if (group == null && !showingFavourites) {
            showingFavourites = true;
            showingLastEdit = false;
            filterAdapter.showCollection(favouriteFilters);
            updateFavouriteNav();
            return true;
        } else if (group != null && (showingFavourites || showingLastEdit)) {
            showingFavourites = false;
            showingLastEdit = false;
            filterAdapter.setData(filterGroups);
            // Back in the grouped list, forward swipes depend on whether the current filter is the
            // last in its group, and backward swipes are always allowed.
            boolean hasNext = !FilterResources.isLastInGroup(filterGroups, getCurrentFilter());
            controlView.setSwipeDirections(hasNext, true);
        }
        return true;
    }

    private final SelectableAdapter.SelectionListener<FilterGroup> groupSelectListener = new FilterGroupSelectListener(this);

    public boolean onGroupTabSelected(int index, FilterGroup group, boolean animate) {
        return selectGroupItem(index, group, animate);
    }

    private void updateFavouriteNav() {
        // When the current filter is a favourite, swipes are limited to the list bounds: forward
        // unless it is last, backward unless it is first.
        FilterBean current = getCurrentFilter();
        int index = indexOfFilter(favouriteFilters, current);
        boolean inFavourite = current != null && index != -1 && current.collected;
        if (inFavourite) {
            boolean hasNext = index < favouriteFilters.size() - 1;
            controlView.setSwipeDirections(hasNext, index != 0);
        }
    }

    private void updateLastEditNav() {
        FilterBean current = getCurrentFilter();
        int index = indexOfFilter(lastEditFilters, current);
        boolean inLastEdit = current != null && index != -1 && current.lastEdit;
        if (inLastEdit) {
            boolean hasNext = index < lastEditFilters.size() - 1;
            controlView.setSwipeDirections(hasNext, index != 0);
        }
    }

    public int indexOfFilter(List<FilterBean> filterBeans, FilterBean filterBean) {
        // Matches by name, not by identity, and returns the first match or -1. A null bean always
        // gives -1.
        if (filterBean == null) return -1;

        int index = -1;
        for (int i = 0; i < filterBeans.size(); i++) {
            FilterBean bean = filterBeans.get(i);
            if (bean != null && bean.name.equals(filterBean.name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int getGroupOffset() {
        return hasLastEdit ? 2 : 1;
    }

    private void onItemSelected(int group, FilterGroup item, boolean animate, boolean centerItem) {
        // A null group (the favourites or last-edit tab) only moves the tab bar. A real group that
        // is a new pack is marked as seen only on centered selections.
        if (item == null) {
            scrollToGroupPosition(group, animate);
            return;
        }

        if (item.newPack && centerItem) {
            NewPackManager.addByKey(item.type, item.name);
        }
        selectGroupAndScroll(item, animate, centerItem);
    }

    private void scrollToGroupPosition(int group, boolean animate) {
        scrollToGroup(group, animate, true);
    }

    private void handleFilterClick(FilterBean filter) {
        // Taps during a download are ignored. A downloaded filter is applied and recorded as a
        // step. A failed one starts a new download whose progress is handled on the main thread,
        // and its item is redrawn to show the new state.
        if (filter != null && filter.downloadState == DownloadState.ING) {
            return;
        }
        if (filter != null && filter.downloadState == DownloadState.SUCCESS) {
            applyFilter(filter);
            pushFilterStep();
        } else if (filter != null && filter.downloadState == DownloadState.FAIL) {
            FilterResources.download(filter, (key, soFarBytes, totalBytes, state) ->
                    ThreadUtils.runOnMain(() -> onDownloadUpdate(state, filter)));
            int index = filterAdapter.indexOfBean(filter);
            filterAdapter.notifyItemChanged(index);
        }
    }

    private final FilterAdapter.FilterItemListener filterClickListener = new FilterAdapter.FilterItemListener() {
        @Override
        public void onFilterSelected(FilterBean filter) {
            // Blocks further touches for 500 ms. A null bean is the entry that opens the download
            // manager with request code 10096. Otherwise the panel edit is started if needed
            // before the click is reported and handled.
            setInterceptDelay(500L);
            if (filter == null) {
                DownloadManageActivity.startFilterPicker(activity, 10096);
            } else {
                resetToNoneState();
                if (!TextUtils.isEmpty(filter.groupName)) {
                    EventReporter.reportFilterClickCategory(filter.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(filter.name)) {
                    EventReporter.reportFilterClick(filter.name.replaceAll(" ", "_"));
                }
                handleFilterClick(filter);
            }
        }

        @Override
        public void onFilterAction(int index, FilterBean filter) {
            toggleFavourite(index, filter);
        }
    };

    private void resetPreviewOnExit() {
        imageEditor.getFilterPass().onRelease();
    }

    private void resetPreviewOnReset() {
        imageEditor.getFilterPass().onRelease();
    }

    private void resetPreviewOnRelease() {
        imageEditor.getFilterPass().onRelease();
    }

    private void setupViews() {
        // Creates the adapters first, since the control view and seek bar callbacks read
        // filterAdapter.
        initRecyclerViews();
        initControlView();
        initIntensitySeekBar();
        intensitySeekBar.setSeekBarListener(seekBarListener);
    }

    private void initIntensitySeekBar() {
        // Built once and added to the activity's root layout, centred vertically on the bottom bar
        // and stretched from the parent start (id 0) to the bar's end with fixed margins. It
        // starts at 100.
        if (intensitySeekBar == null && activity != null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            intensitySeekBar.adjustBubbleOffset(getBubbleOffset());

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.topToTop = activity.bottomBar.getId();
            params.bottomToBottom = activity.bottomBar.getId();
            params.endToEnd = activity.bottomBar.getId();
            params.startToStart = 0;
            params.setMarginStart(ScreenUtils.dpToPx(89));
            params.setMarginEnd(ScreenUtils.dpToPx(50));
            activity.rootLayout.addView(intensitySeekBar, params);
            intensitySeekBar.setSeekBarListener(seekBarListener);
            intensitySeekBar.setProgress(100);
            updateSeekBarVisibility();
        }
    }

    private void initControlView() {
        // Built once and stretched over the panel container. The zoom controller is first set up
        // from the post pass viewport values so swipes map to the image area.
        if (controlView == null) {
            controlView = new FilterControlView(activity);
            FrameLayout.LayoutParams arg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            int[] rect = imageEditor.getPostPass().getViewportInfo();
            activity.getZoomController().setupImage(rect[0], rect[1], rect[2], rect[3]);
            controlView.setTransformHelper(activity.getZoomController());
            controlView.setVisibility(View.VISIBLE);
            getContainer().addView(controlView, arg);
            controlView.setFilterChangeListener(filterChangeListener);
        }
    }
    // endregion

    // region 切换逻辑

    private boolean moveToPrevFilter() {
        // Backward step inside whichever list is shown: favourites, last edit, or the current
        // filter's group. In the first two modes it returns true even at the first item, and the
        // swipe directions are updated.
        FilterBean current = getCurrentFilter();
        if (current != null) {
            int index = indexOfFilter(favouriteFilters, current);
            boolean inFavourites = current.collected && index != -1;
            if (showingFavourites && inFavourites) {
                if (index > 0 && index <= favouriteFilters.size() - 1) {
                    index--;
                    FilterBean bean = favouriteFilters.get(index);
                    handleFilterClick(bean);
                }
                boolean hasNext = index < favouriteFilters.size() - 1;
                controlView.setSwipeDirections(hasNext, index != 0);
                return true;
            }
            index = indexOfFilter(lastEditFilters, current);
            boolean inLastEdit = current.lastEdit && index != -1;
            if (showingLastEdit && inLastEdit) {
                if (index > 0 && index <= lastEditFilters.size() - 1) {
                    index--;
                    FilterBean bean = lastEditFilters.get(index);
                    handleFilterClick(bean);
                }
                boolean hasNext = index < lastEditFilters.size() - 1;
                controlView.setSwipeDirections(hasNext, index != 0);
                return true;
            }
            // In the grouped list it returns false at a group's first filter, letting moveBack go
            // to the previous group. resetToNoneState runs first so a panel edit is active.
            FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, current);
            if (group == null) {
                return false;
            }
            int prevIndex = indexOfFilter(group.filters, getCurrentFilter());
            if (prevIndex > 0 && prevIndex <= group.filters.size() - 1) {
                FilterBean prev = group.filters.get(prevIndex - 1);
                handleFilterClick(prev);
                return true;
            }
        }
        resetToNoneState();
        return false;
    }

    private boolean moveToNextFilter() {
        // Mirrors moveToPrevFilter. With no filter but a selected group, it applies that group's
        // first filter. At a group's last filter it returns false, so moveNext moves on to the
        // next group.
        FilterBean current = getCurrentFilter();
        FilterGroup currentGroup = getCurrentGroup();
        if (current != null) {
            int index = indexOfFilter(favouriteFilters, current);
            boolean inFavourites = current.collected && index != -1;
            if (showingFavourites && inFavourites) {
                // Example: with 4 favourites and the current at index 3, nothing is applied;
                // forward swipe becomes false and backward stays true.
                if (index >= 0 && index < favouriteFilters.size() - 1) {
                    index++;
                    FilterBean bean = favouriteFilters.get(index);
                    handleFilterClick(bean);
                }
                boolean hasNext = index < favouriteFilters.size() - 1;
                controlView.setSwipeDirections(hasNext, index != 0);
                return true;
            }

            index = indexOfFilter(lastEditFilters, current);
            boolean inLastEdit = current.lastEdit && index != -1;
            if (showingLastEdit && inLastEdit) {
                if (index >= 0 && index < lastEditFilters.size() - 1) {
                    index++;
                    FilterBean bean = lastEditFilters.get(index);
                    handleFilterClick(bean);
                }
                boolean hasNext = index < lastEditFilters.size() - 1;
                controlView.setSwipeDirections(hasNext, index != 0);
                return true;
            }

            FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, current);
            if (group == null) {
                return false;
            }
            int nextIndex = indexOfFilter(group.filters, current);
            if (nextIndex >= 0 && nextIndex < group.filters.size() - 1) {
                FilterBean next = group.filters.get(nextIndex + 1);
                handleFilterClick(next);
                return true;
            }
        } else if (currentGroup != null) {
            FilterBean firstFilter = currentGroup.filters.get(0);
            handleFilterClick(firstFilter);
            return true;
        }
        resetToNoneState();
        return false;
    }

    private void moveToNextGroup() {
        // With nothing selected it opens the first group and applies its first filter. From the
        // last group it does nothing.
        if (filterGroups == null || filterGroups.isEmpty()) return;

        if (getCurrentGroup() != null) {
            int nextGroupIndex = filterGroups.indexOf(getCurrentGroup());
            if (nextGroupIndex >= 0 && nextGroupIndex < filterGroups.size() - 1) {
                FilterGroup group = filterGroups.get(nextGroupIndex + 1);
                selectGroup(group, true);
                FilterBean first = group.filters.get(0);
                handleFilterClick(first);
            }
        } else {
            selectGroup(filterGroups.get(0), true);
            FilterBean first = filterGroups.get(0).filters.get(0);
            handleFilterClick(first);
        }
    }

    private void moveToPrevGroup() {
        // Moves to the previous group's last filter; from the first group, or with no group, it
        // resets to none.
        if (getCurrentGroup() != null) {
            int prevGroupIndex = filterGroups.indexOf(getCurrentGroup());
            if (prevGroupIndex > 0) {
                FilterGroup group = filterGroups.get(prevGroupIndex - 1);
                if (group != null) {
                    selectGroup(group, true);
                    List<FilterBean> filters = group.filters;
                    FilterBean last = filters.get(filters.size() - 1);
                    handleFilterClick(last);
                }
            } else {
                resetToNone();
            }
        } else {
            resetToNone();
        }
    }

    public boolean isNoFilterSelected() {
        // True only when neither a filter nor a group is selected, which also stops backward
        // swipes in moveBack.
        return getCurrentFilter() == null && getCurrentGroup() == null;
    }

    // endregion

    // region 滤镜操作

    private void onFilterChange(boolean swipeLeft) {
        // A swipe on the image moves through filters. If the current filter is missing from the
        // favourites or last-edit list being shown, the grouped list is restored first, so the
        // move uses group order.
        if (filterAdapter == null || filterAdapter.beans == null) {
            return;
        }

        activity.tutorialButton.setVisibility(View.GONE);
        FilterBean current = getCurrentFilter();
        if (current == null) {
            showingFavourites = false;
            showingLastEdit = false;
            filterAdapter.setData(filterGroups);
        }
        int currentFavouriteIndex = indexOfFilter(favouriteFilters, current);

        // 收藏模式下有滤镜选中，但是收藏夹内无此滤镜
        if (current != null && showingFavourites && currentFavouriteIndex == -1) {
            showingFavourites = false;
            filterAdapter.setData(filterGroups);
        }
        currentFavouriteIndex = indexOfFilter(lastEditFilters, current);

        if (current != null && showingLastEdit && currentFavouriteIndex == -1) {
            showingLastEdit = false;
            filterAdapter.setData(filterGroups);
        }
        if (swipeLeft) {
            moveNext();
        } else {
            moveBack();
        }
    }

    private void toggleFavourite(int index, FilterBean filterBean) {
        VibrationHelper.vibrateDefault();
        // Collection keys use the LUT name, with "ho_" in front for hot package filters. Removal
        // deletes both the prefixed and the plain key, so either stored form is cleared.
        String realName = filterBean.lutName;
        if (filterBean.isHotPackageBean()) {
            realName = "ho_" + realName;
        }
        // Finds the matching bean in the full group list, so its heart state can be updated along
        // with the tapped bean, which may come from the favourites list.
        FilterBean filterInAll = findFilterBean(filterBean.groupName, filterBean.lutName);
        if (filterBean.collected) {
            CollectionManager.RES_TYPE resType = CollectionManager.RES_TYPE.FILTER;
            CollectionManager.removeCollect(resType, realName.startsWith("ho_") ? realName : "ho_" + realName);
            CollectionManager.removeCollect(resType, filterBean.lutName);
            if (filterInAll != null) {
                filterInAll.collected = false;
            }
            filterBean.collected = false;

            favouriteFilters.remove(filterInAll);
            favouriteFilters.remove(filterBean);
            if (showingFavourites) {
                filterAdapter.showCollection(favouriteFilters);
            } else {
                int indexOfFavourite = filterAdapter.indexOfBean(filterInAll);
                filterAdapter.notifyItemChanged(indexOfFavourite);
                filterAdapter.notifyItemChanged(index);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            // At most 10 favourites. New ones go to the front of the list.
            if (favouriteFilters.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;
            }
            CollectionManager.addCollect(CollectionManager.RES_TYPE.FILTER, realName);
            filterBean.collected = true;
            if (filterInAll != null) {
                filterInAll.collected = true;
            }
            favouriteFilters.add(0, filterBean);
            if (showingFavourites) {
                filterAdapter.showCollection(favouriteFilters);
            } else {
                int indexOfFavourite = filterAdapter.indexOfBean(filterInAll);
                filterAdapter.notifyItemChanged(indexOfFavourite);
                filterAdapter.notifyItemChanged(index);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    private FilterBean findFilterBean(String groupName, String lutName) {
        // Within each group, the scan of that group ends at the first bean whose groupName equals
        // groupName; otherwise it takes a bean with a matching lutName. The outer loop keeps
        // going, so a match in a later group replaces an earlier one.
        FilterBean filterBean = null;
        for (FilterGroup group : filterGroups) {
            for (FilterBean bean : group.filters) {
                if (groupName.equals(bean.groupName)) {
                    break;
                } else if (lutName.equals(bean.lutName)) {
                    filterBean = bean;
                    break;
                }
            }
        }
        return filterBean;
    }

    public void onDownloadUpdate(DownloadState state, FilterBean data) {
        // Updates for beans no longer in the adapter's current list are dropped, as are updates
        // while the panel is hidden or the activity is finishing.
        int index = filterAdapter != null && filterAdapter.beans != null
                ? indexOfFilter(filterAdapter.beans, data) : -1;
        if (data == null || state == null || index == -1) return;
        if (isViewVisible() && !activity.isFinishedOrDestroyed()) {
            if (state == DownloadState.SUCCESS) {
                // A reported success is applied only if the files are confirmed downloaded, and it
                // is then recorded as a step like a click.
                if (FilterResources.isDownloaded(data)) {
                    data.downloadState = state;
                    applyFilter(data);
                    pushFilterStep();
                }
            } else if (state == DownloadState.FAIL) {
                data.downloadState = state;
                notifyItemChangedFor(data);
                ToastUtils.showTextNow(getString(R.string.net_error));
            }
        }
    }

    private void applyFilter(FilterBean filter) {
        // Only downloaded filters are applied. Reselecting the same name skips the list and tab
        // updates but still resets intensity and rendering.
        if (filter == null || filterAdapter == null || filter.downloadState != DownloadState.SUCCESS) return;
        if (imageEditor == null) return;

        FilterBean oldFilter = getCurrentFilter();
        if (oldFilter == null || !filter.name.equals(oldFilter.name)) {
            notifyItemChangedFor(oldFilter);
            setCurrentFilter(filter);
            notifyItemChangedFor(filter);

            // The tab follows the new filter's group only in the grouped list, so favourites and
            // last-edit views are not switched away.
            FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, filter);
            if (group != null && getCurrentGroup() != group) {
                if (!showingFavourites && !showingLastEdit) {
                    selectGroup(group, true);
                }
            }
            if (group != null && group.newPack) {
                NewPackManager.addByType(NewPackManager.RES_TYPE.FILTER, group.name);
                groupAdapter.notifyDataSetChanged();
            }
            int filterIndex = filterAdapter.indexOfBean(filter);

            // Places the applied filter's item about half a screen minus 25 dp from the left edge.
            filterLayoutManager.scrollToPositionWithOffset(
                    filterIndex,
                    ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25));
        }
        updateSeekBarVisibility();
        imageEditor.getFilterPass().setFrozenSync(false);
        if (showNoneLabel) {
            showFilterName(filter.getDisplayNameByLanguage());
        }
        restoreLastEditIntensity(filter);

        String filterName = filter.name;
        // Example: intensityPro 80 with a max of 100 gives 0.8. A value saved for this name in
        // intensityByName replaces it, and the seek bar is set back to (int)(0.8 × 100) = 80
        // without firing a user change.
        float progress = filter.intensityPro * 1.0f / intensitySeekBar.getMax();
        Float manualProgress = intensityByName.get(filterName);
        if (manualProgress != null) {
            progress = manualProgress;
        }
        updateFilterInfo(filter, progress);
        updateMenuState();

        intensitySeekBar.setProgressInternal((int) (progress * intensitySeekBar.getMax()), false);

        // After applying, backward swipes are always allowed and forward swipes only when the
        // filter is not last in its group.
        boolean hasNext = !FilterResources.isLastInGroup(filterGroups, filter);
        boolean hasPrev = true;
        controlView.setSwipeDirections(hasNext, hasPrev);
        noneButton.setSelected(false);
    }

    private boolean hasProFilterApplied() {
        // Unlocked users never see the pro state. Otherwise a single pro bean with nonzero
        // intensity in any filter round is enough.
        if (VipManager.getInstance().isFeatureOpen()) return false;
        List<FilterBean> usingFilterList = collectFilterBeans();
        for (int i = 0; i < usingFilterList.size(); i++) {
            FilterBean filterBean = usingFilterList.get(i);
            if (filterBean.proBean() && filterBean.intensityPro != 0) {
                return true;
            }
        }
        return false;
    }

    private List<FilterBean> collectFilterBeans() {
        // Collects the filter bean of every round in RoundPool, not just the current one, skipping
        // rounds without info or bean.
        List<FilterBean> beans = new ArrayList<>();

        List<EditRound<RoundFilterInfo>> filterRoundList = RoundPool.getInstance().getFilterRoundList();
        for (EditRound<RoundFilterInfo> round : filterRoundList) {
            if (round.editInfo != null && round.editInfo.getFilterBean() != null) {
                beans.add(round.editInfo.getFilterBean());
            }
        }
        return beans;
    }

    public void resetFilter() {
        // Makes sure a panel edit is active, then clears the filter and records a step only when
        // the round had a filter, so pressing none twice adds no extra undo step.
        resetToNoneState();
        RoundFilterInfo info = getFilterInfo(false);
        if (info != null && info.getFilterBean() != null) {
            resetToNone();
            pushFilterStep();
        }
        noneButton.setSelected(true);
    }

    private void resetToNoneState() {
        // Starting a panel edit happens once. It turns on compare mode, binds the round to the
        // filter pass, and pushes the first step as the baseline for undo.
        if (activity.isInPanelEdit()) {
            return;
        }
        setCompareMode(true);
        activity.startPanelEdit();
        bindRound();
        pushFilterStep();
        setControlVisible(true);
        showNoneLabel = true;
    }

    private void moveNext() {
        // Swiping forward tries the next filter in the current list, then the next group.
        if (moveToNextFilter()) return;
        moveToNextGroup();
    }

    private void moveBack() {
        // Swiping back does nothing with no selection; otherwise it tries the previous filter,
        // then the previous group.
        if (isNoFilterSelected()) return;
        if (moveToPrevFilter()) return;
        moveToPrevGroup();
    }

    private void ensureCurrentRound() {
        // Creates the current round and its info when a seek-bar drag starts, so the drag has a
        // round to write to.
        getCurrentInfo(true);
    }

    // endregion

    // region Round 管理

    private void updateRoundInfo(EditRound<RoundFilterInfo> step) {
        // Copies the filter and progress from a step's round into the live round with the same id
        // in RoundPool.
        RoundFilterInfo info = RoundPool.getInstance().findFilterRound(step.id).editInfo;
        info.updateFilterInfo(step.editInfo.getFilterBean(), step.editInfo.progress);
    }

    private void addRoundCopy(EditRound<RoundFilterInfo> roundCopy) {
        // Adds a copy so the step stack's snapshot is not shared with the live round. It becomes
        // the panel's current round only while the view is visible.
        EditRound<RoundFilterInfo> round = roundCopy.instanceCopy();
        RoundPool.getInstance().addFilterRound(round);
        if (isViewVisible()) {
            editRound = round;
        }
    }

    private RoundFilterInfo getCurrentInfo(boolean createIfAbsent) {
        EditRound<RoundFilterInfo> round = getCurrentRound(createIfAbsent);
        if (round == null) {
            return null;
        }
        if (round.editInfo == null && createIfAbsent) {
            round.editInfo = new RoundFilterInfo(round.id);
        }
        return round.editInfo;
    }

    private void refreshCurrentFilter() {
        // Rebuilds the selection from the round after undo or redo: the round's filter is
        // reapplied, or the panel resets to none when it has no filter.
        RoundFilterInfo info = getCurrentInfo(false);
        if (info != null && info.getFilterBean() != null) {
            applyFilter(info.getFilterBean());
        } else {
            resetToNone();
        }
        requestRender();
    }

    private void applyRoundStep(RoundStep<RoundFilterInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addFilterRound(step.round.instanceCopy());
        }

        if (step.roundImage != null) {
            // When the step has an image, detection is rerun on its path.
            startIdentify(step.roundImage.path);
        }
    }

    private void undoRound(RoundStep<RoundFilterInfo> step, RoundStep newStep) {
        // The pre pass follows the step that remains: its texture is cleared when there is no
        // image, otherwise detection is rerun on that image. A null replaced step removes every
        // filter round.
        if (newStep == null || newStep.roundImage == null) {
            imageEditor.getPrePass().clearTexture();
        } else {
            startIdentify(newStep.roundImage.path);
        }
        if (step == null) {
            RoundPool.getInstance().clearFilterRound();
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().deleteFilterRound(step.round.id);
        }
    }

    private void applyFuncStep(FuncStep<RoundFilterInfo> step) {
        // A step without a round means the state before any filter, so the current round is
        // removed and cleared. Otherwise the round is added if missing, or updated when the ids
        // match.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteFilterRound(getEditId());
            clearCurrentRound();
            return;
        }

        EditRound<RoundFilterInfo> currentRound = getCurrentRound(false);

        if (currentRound == null) {
            addRoundCopy(step.round);
        } else if (currentRound.id == step.round.id) {
            updateRoundInfo(step.round);
        }
    }

    private void pushFilterStep() {
        // Snapshots a copy of the current round, or null when there is none, so later edits do not
        // change the pushed step.
        EditRound<RoundFilterInfo> filterRound = RoundPool.getInstance().findFilterRound(getEditId());
        EditRound<RoundFilterInfo> round = filterRound != null ? filterRound.instanceCopy() : null;
        FuncStep<RoundFilterInfo> newStep = new FuncStep<>(getFuncType(), round, 0);
        stepStack.push(newStep);
        updateUndoRedo();
    }

    private void updateUndoRedo() {
        // Inside a panel edit the buttons reflect this panel's own stack; outside it the activity
        // recomputes them.
        if (activity.isInPanelEdit()) {
            activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
        } else {
            activity.refreshUndoRedo();
        }
    }

    private void saveCurrentIntensity() {
        RoundFilterInfo info = getCurrentInfo(false);
        if (info != null && info.getFilterBean() != null) {
            String name = info.getFilterBean().name;
            // Stores intensityPro as a fraction of the seek bar's max; for example, 65 of 100 is
            // saved as 0.65.
            float intensity = info.getFilterBean().intensityPro * 1.0f / intensitySeekBar.getMax();
            intensityByName.put(name, intensity);
        }
    }

    private void saveLastEdit() {
        RoundFilterInfo info = getCurrentInfo(false);
        if (info != null && info.getFilterBean() != null) {
            LastEditBean editBean = new LastEditBean();
            FilterBean bean = info.getFilterBean();
            // The saved name is the LUT name, with "ho_" in front for hot package filters, and the
            // only parameter is the round's progress.
            String groupName = bean.lutName;
            groupName = bean.isHotPackageBean() ? "ho_" + bean.lutName : groupName;
            editBean.setName(groupName);
            float param = info.progress;
            float[] params = new float[]{param};

            editBean.setParams(params);
            LastEditManager.saveByType(LastEditManager.RES_TYPE.FILTER, editBean);
        }
    }

    /**
     * 最新编辑模式下，恢复上次编辑的强度
     */
    public void restoreLastEditIntensity(FilterBean filterBean) {
        // Only in last-edit mode. It rewrites the bean's intensityPro from the saved first
        // parameter, for example 0.65 × 100 = 65, which applyFilter then turns back into a
        // fraction.
        if (!showingLastEdit) {
            return;
        }
        for (FilterBean bean : lastEditFilters) {
            if (bean.lutName.equals(filterBean.lutName)) {
                filterBean.intensityPro = (int) (bean.lastEditBean.getParams()[0] * intensitySeekBar.getMax());
            }
        }
    }

    private RoundFilterInfo getFilterInfo(boolean createIfAbsent) {
        // Returns null when there is no round and createIfAbsent is false. With true, both the
        // round and its info are created if needed.
        EditRound<RoundFilterInfo> round = getCurrentRound(createIfAbsent);
        if (round == null) {
            return null;
        }
        RoundFilterInfo info = round.editInfo;
        if (info == null && createIfAbsent) {
            info = createFilterInfo();
            round.editInfo = info;
        }
        return info;
    }

    private RoundFilterInfo createFilterInfo() {
        EditRound<RoundFilterInfo> round = getCurrentRound(true);
        return new RoundFilterInfo(round.id);
    }

    private void updateFilterInfo(FilterBean filterBean, float intensity) {
        // Always creates the round and info if missing, because a filter or intensity change must
        // be stored somewhere before rendering.
        RoundFilterInfo info = getFilterInfo(true);
        if (info != null) {
            info.updateFilterInfo(filterBean, intensity);
            requestRender();
        }
    }

    private FilterBean getCurrentFilter() {
        return filterAdapter == null ? null : filterAdapter.selectedBean;
    }

    private FilterGroup getCurrentGroup() {
        return filterAdapter == null ? null : filterAdapter.selectedGroup;
    }

    private void setCurrentFilter(FilterBean filterBean) {
        if (filterAdapter != null) {
            // Stores instanceCopy() of the bean, not the bean itself, so the selected bean and the
            // list item are separate references.
            filterAdapter.selectedBean = filterBean == null ? null : filterBean.instanceCopy();
        }
    }

    private void setCurrentGroup(FilterGroup f) {
        if (filterAdapter != null) {
            filterAdapter.selectedGroup = f;
        }
    }

    private void clearSelection() {
        setCurrentFilter(null);
        setCurrentGroup(null);
    }

    private void bindRound() {
        // Points the filter pass at the round for the current edit id.
        imageEditor.getFilterPass().setFilterIndexSync(getEditId());
    }
    // endregion

    // region 辅助方法

    private void notifyItemChangedFor(FilterBean bean) {
        // Beans not in the current list give a negative index and are skipped.
        int index = filterAdapter.indexOfBean(bean);
        if (index >= 0) {
            filterAdapter.notifyItemChanged(index);
        }
    }

    public void showFilterName(String name) {
        activity.showTip(name);
    }

    private AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags with a filter selected change the image while moving.
            if (fromUser && getCurrentFilter() != null) {
                applyIntensityFromBar(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The round must exist before the first progress change is written.
            ensureCurrentRound();
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // When a drag ends, the final value is applied, one undo step is recorded for the
            // whole drag, and the value is remembered for this filter name.
            applyIntensityFromBar(seekBar);
            pushFilterStep();
            saveCurrentIntensity();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    private void applyIntensityFromBar(AdjustBubbleSeekBar seekBar) {
        if (getCurrentFilter() != null) {
            // The progress goes into the selected bean's intensityPro and, divided by 100, into
            // the round's info; for example, progress 70 becomes 0.7.
            getCurrentFilter().intensityPro = seekBar.getProgress();
            updateFilterInfo(getCurrentFilter(), seekBar.getProgress() / 100f);
            updateMenuState();
        }
    }
    //endregion
}
