/*
 * Runs a camera filter picker: a horizontal list of filters, a tab strip of filter groups with
 * optional favourites and last-edit tabs, an intensity seek bar placed in the activity's root
 * layout, and the preview filter pass reached through `state`. Filter data is loaded on a
 * background thread under `lock`, copied, and handed to both adapters on the main thread, and then
 * a callback decides what to show: the default filter, a filter restored from edit info, or one
 * named in the feature intent. Taps, swipes and tab changes end in applyFilter, which hands
 * downloaded filters to applyDownloadedFilter; that method updates selectedFilter, the adapter's
 * selection, the seek bar and the preview. The collectedMode and lastEditMode flags decide whether
 * the list shows all groups, favourites or last-edited filters, and next/previous navigation
 * follows the same flags. Intensity is saved as a last edit when the panel stops or hides.
 */
package app.camera.panel;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.helper.CameraEditDataHelper;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.model.camera.FilterInfo;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.prilaren.album.view.SmartRecyclerView;

import app.beauty.menu.FeatureFlags;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.FilterResources;
import app.prefs.CameraStatusStore;
import app.view.BubbleTextFormatter;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.FilterPanelSimpleBindingLayout;
import app.ui.toast.ToastHelper;
import app.util.ClickThrottle;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers under the key "filter" in the base panel. Views are bound in onInflated and adapters
 * are built in ensureAdapters, which is why several methods check for null before they touch them.
 */
public class CameraFilterPanel extends ResettablePanel {

    /**
     * Held for the whole of loadFilterDataAsync, so background loads started close together run
     * one after another instead of rebuilding filterGroups at the same time.
     */
    public final Object lock = new Object();

    public FilterPanelSimpleBindingLayout binding;
    public ConstraintLayout contentLayout;
    public SmartRecyclerView filterRecyclerView;
    public RecyclerView groupRecyclerView;
    public ImageView noneIcon;
    public RelativeLayout bottomBar;
    public ToastHelper hintBubble;
    public ToastHelper descBubble;
    public ToastHelper nameBubble;
    public AdjustBubbleSeekBar intensitySeekBar;
    public FilterAdapter filterAdapter;
    public ResTabAdapter<FilterGroup> groupAdapter;
    public SmartLinearLayoutManager filterLayoutManager;
    public SmartLinearLayoutManager groupLayoutManager;
    /**
     * The panel's own record of the applied filter, used for saving, reporting and edit info. The
     * adapter's selection, returned by getCurrentFilter, is a separate object built by
     * instanceCopy, so code that changes intensity writes to both.
     */
    public FilterBean selectedFilter;
    public List<FilterBean> collectedFilters;
    public List<FilterBean> lastEditFilters;
    public List<FilterGroup> filterGroups;
    /**
     * Adapter position of selectedFilter, or -1 when nothing is applied. locateSelectedFilter uses
     * -1 to scroll back to the start.
     */
    public int selectedFilterIndex = -1;
    /**
     * Ratio last handled by onModeChange. onShown resets it to -1 so the bottom bar is refreshed
     * the first time after each show.
     */
    public int lastPanelState = -1;
    /**
     * Set once a filter named by the intent has been scheduled and never cleared, so that locate
     * happens at most once for this panel.
     */
    public boolean pendingLocate = false;
    public boolean hasPendingName = false;
    /**
     * Tab position that includes the extra tabs. When hasLastEdit is true, 0 is the last-edit tab,
     * which onGroupSelect and refreshLastEditData both check.
     */
    public int selectedGroupIndex = -1;
    /**
     * The shown code never sets this and lastEditMode true together. While either is on, the
     * filter list holds favourites or last edits instead of the grouped data.
     */
    public boolean collectedMode;
    public boolean lastEditMode;
    public boolean hasLastEdit;
    public boolean tipEnabled;
    /**
     * Set on the main thread by applyFilterData and cleared by resetDataLoaded. While false,
     * applyDataOrLoad loads data before it applies anything.
     */
    public boolean dataLoaded;

    public final FilterAdapter.FilterItemListener filterClickListener = new FilterAdapter.FilterItemListener() {
        @Override
        public void onFilterSelected(FilterBean bean) {
            // Runs before the null check, so a tap with no bean still sets the interval.
            setInterceptTime(500L);
            if (bean == null) {
                return;
            }
            // The pro preset reports only an auto-selfie click. Otherwise the category and name
            // are reported with spaces replaced, so "Warm Tone" is sent as "Warm_Tone".
            if (CameraStatusStore.isProPreset()) {
                EventReporter.reportAutoSelfieClick(bean.name);
            } else {
                if (!TextUtils.isEmpty(bean.groupName)) {
                    EventReporter.reportFilterClickCategory(bean.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(bean.name)) {
                    EventReporter.reportFilterClick(bean.name.replaceAll(" ", "_"));
                }
            }
            applyFilter(bean);
        }

        @Override
        public void onFilterAction(int position, FilterBean bean) {
            // The item's secondary action toggles the favourite state of the filter at that
            // adapter position.
            toggleFavorite(position, bean);
        }
    };

    public final SelectableAdapter.SelectionListener<FilterGroup> groupSelectListener = new FilterGroupListener(this);

    public final AdjustBubbleSeekBar.ProgressListener intensityListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only drags made by the user update the preview live. Progress set from code is
            // ignored here.
            if (fromUser && getCurrentFilter() != null) {
                applyIntensity(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The final value is applied on release whether or not the change came from the user.
            // applyIntensity returns early when nothing is selected.
            applyIntensity(seekBar);
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public CameraFilterPanel(CameraActivity activity) {
        super(activity, "filter");
    }

    /**
     * Creates the bar once and does nothing on later calls. It aligns itself to
     * activity.contrastButton at top and bottom, so that button must already exist, and it spans
     * the parent minus the side margins.
     */
    public final void initIntensitySeekBar() {
        if (activity == null || intensitySeekBar != null) {
            return;
        }
        intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
        intensitySeekBar.setSeekBarElevation(2f);
        intensitySeekBar.setGapSize(ScreenUtils.dpToPx(7.0f));
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = activity.contrastButton.getId();
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = activity.contrastButton.getId();
        // The 63dp margin sits on the left in RTL and on the right otherwise.
        if (LanguageUtils.isRtlLocale()) {
            params.leftMargin = ScreenUtils.dpToPx(63.0f);
            params.rightMargin = ScreenUtils.dpToPx(15.0f);
        } else {
            params.leftMargin = ScreenUtils.dpToPx(15.0f);
            params.rightMargin = ScreenUtils.dpToPx(63.0f);
        }
        // Added to the activity's root layout instead of the panel view, so its visibility is
        // managed by hand in updateSeekBarVisibility and onAfterHide.
        activity.rootLayout.addView(intensitySeekBar, params);
        intensitySeekBar.setProgress(100);
        updateSeekBarVisibility();
        // The listener is attached after setProgress(100), so that starting value never reaches
        // applyIntensity.
        intensitySeekBar.setSeekBarListener(intensityListener);
    }

    /**
     * Turns the seek bar position into a 0..1 intensity, for example 60 of a max of 100 gives 0.6,
     * and sends it to the filter pass. The progress is written to both selectedFilter and the
     * adapter's selected bean because they are separate objects.
     */
    public final void applyIntensity(AdjustBubbleSeekBar seekBar) {
        FilterBean currentFilter = getCurrentFilter();
        if (currentFilter == null) {
            return;
        }
        if (selectedFilter != null) {
            selectedFilter.intensityPro = seekBar.getProgress();
        }
        currentFilter.intensityPro = seekBar.getProgress();
        float intensity = seekBar.getProgress() * 1.0f / seekBar.getMax();
        state.getFilterPass().setIntensity(intensity);
        requestRefresh();
        // Reset is enabled only while CameraEditDataHelper does not see selectedFilter as the
        // default.
        setResetEnabled(!hasEditedIntensity());
    }

    /**
     * True when the helper judges selectedFilter to be the default filter. Every caller negates
     * this result to decide whether reset is enabled.
     */
    public final boolean hasEditedIntensity() {
        return CameraEditDataHelper.isDefaultFilter(selectedFilter);
    }

    /**
     * The bar becomes INVISIBLE rather than GONE, so it keeps its layout space. It is hidden while
     * the panel is not shown, while nothing is selected, and for the filter named "Original",
     * which has no strength to adjust.
     */
    public final void updateSeekBarVisibility() {
        if (intensitySeekBar == null) {
            return;
        }
        FilterBean currentFilter = getCurrentFilter();
        if (!isShown() || currentFilter == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if ("Original".equals(currentFilter.name)) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        } else {
            intensitySeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Rebinds every item so the list reflects any state that changed while the panel was away.
        if (isInflated() && filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when the adapter highlights neither a filter nor a group, which is the "None"
     * state set by selectNoneFilter.
     */
    public boolean isNoFilterSelected() {
        return getCurrentFilter() == null && getCurrentGroup() == null;
    }

    public final void scrollToGroup(FilterGroup group) {
        scrollToGroupAt(group, true);
    }

    /**
     * An intensity of 0 counts as no effect. Export and save reports and isBlocking all depend on
     * this check.
     */
    public final boolean hasIntensity(FilterBean bean) {
        return bean != null && bean.intensityPro != 0;
    }

    /**
     * Reports export events only for a filter with non-zero intensity. In the pro preset it also
     * sets FeatureFlags.appliedAiPreset.
     */
    @Override
    public void onStart() {
        if (selectedFilter == null) {
            return;
        }
        if (hasIntensity(selectedFilter)) {
            if (CameraStatusStore.isProPreset()) {
                EventReporter.reportAutoSelfieExport(selectedFilter.name);
            } else {
                if (!TextUtils.isEmpty(selectedFilter.groupName)) {
                    EventReporter.reportFilterExportCategory(selectedFilter.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(selectedFilter.name)) {
                    EventReporter.reportFilterExport(selectedFilter.name.replaceAll(" ", "_"));
                }
            }
            if (CameraStatusStore.isProPreset()) {
                FeatureFlags.appliedAiPreset = true;
            }
        }
    }

    public void resetToNone() {
        selectNoneFilter();
    }

    /**
     * Matches groups by name, and the tab position adds getGroupOffset for the extra tabs. For
     * example, the group at list index 2 with the last-edit tab shown maps to tab 4. A null or
     * unknown group scrolls to -1, which clears the tab selection. filterGroups must already be
     * loaded.
     */
    public final void scrollToGroupAt(FilterGroup group, boolean select) {
        for (int i = 0; i < filterGroups.size(); i++) {
            if (group != null && filterGroups.get(i).name.equals(group.name)) {
                int groupOffset = getGroupOffset();
                scrollToIndex(i + groupOffset, select);
                return;
            }
        }
        scrollToIndex(-1, select);
    }

    /**
     * ViewGroup.getChildAt returns null for -1, so the fallback scroll to the start runs exactly
     * when index is -1. Any other index is scrolled so the tab sits half a screen width minus 70dp
     * from the left, which places it near the centre.
     */
    public final void scrollToIndex(int index, boolean unselectFilter) {
        if (!isShown() || groupRecyclerView == null) {
            return;
        }
        groupAdapter.changeSelectPosition(index);
        View targetView = groupRecyclerView.getChildAt(index);

        if (targetView != null || index != -1) {
            groupLayoutManager.scrollToPositionWithOffset(index, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0f));
        } else {
            groupLayoutManager.scrollToPosition(0);
        }
        // The none icon is updated only when the caller asked for it and a filter is highlighted.
        // It turns on only for index -1.
        if (unselectFilter && filterAdapter.selectedBean != null) {
            noneIcon.setSelected(index == -1);
        }
    }

    /**
     * The ratio and mode are re-applied first, then the last-edit list and seek bar are refreshed.
     * Tips are switched on last, so only selections made after this point show a name bubble.
     */
    @Override
    public void onShown() {
        super.onShown();
        lastPanelState = -1;
        if (activity != null) {
            onSelected(activity.getRatio());
            onModeChange(activity.getRatioMode());
        }
        refreshLastEditData();
        updateSeekBarVisibility();
        tipEnabled = true;
        setResetEnabled(!hasEditedIntensity());
    }

    public boolean isIntensityAdjusting() {
        if (state == null) {
            return false;
        }
        // Reports whether the filter pass is active. With no state, the answer is false.
        return state.getFilterPass().isActive();
    }

    @Override
    public void onStop() {
        // Saves before refreshing so the filter that was just saved shows up in the last-edit
        // list.
        saveLastEdit();
        refreshLastEditData();
    }

    @Override
    public void createView() {
        super.createView();
        // The panel starts invisible after its view is built.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (state == null) {
            return;
        }
        // While a finger is down the filter pass is disabled, and it is enabled again on release.
        // Other actions leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            state.getFilterPass().setDisabled(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            state.getFilterPass().setDisabled(false);
        }
    }

    /**
     * Scrolls the tabs first and then picks the list contents. With last edits present, tab 0
     * shows the last-edit list. A null group on any other tab switches to favourites. A real group
     * chosen while a special mode is on restores the full grouped data. The method returns true in
     * every case.
     */
    public boolean onGroupSelect(int index, FilterGroup group, boolean fromUser) {
        selectedGroupIndex = index;
        scrollToGroupOrIndex(index, group, false, fromUser);
        // Once last-edit mode is already on, picking tab 0 again does not reload the list.
        if (hasLastEdit && index == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                collectedMode = false;
                filterAdapter.showSearchResults(lastEditFilters);
            }
            return true;
        }
        if (group == null && !collectedMode) {
            collectedMode = true;
            lastEditMode = false;
            filterAdapter.showCollection(collectedFilters);
            return true;
        }
        if (group != null && (collectedMode || lastEditMode)) {
            collectedMode = false;
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }
        return true;
    }

    /**
     * Stores a reference to selectedFilter, which may be null. restoreFromEditInfo later reads it
     * back to restore the filter and its intensity.
     */
    @Override
    public void onEditInfo(CameraEditInfo editInfo) {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.filterBean = selectedFilter;
        editInfo.filterInfo = filterInfo;
    }

    @Override
    public void onSelected(int ratio) {
        // A ratio of 0 switches the tabs, the favourite markers and the none icon to their
        // transparent style.
        boolean isTransparent = ratio == 0;
        if (groupAdapter != null) {
            groupAdapter.setTransparent(isTransparent);
        }
        if (filterAdapter != null) {
            filterAdapter.setCollectSelectedState(isTransparent);
        }
        if (noneIcon != null) {
            noneIcon.setImageResource(isTransparent ? R.drawable.cam_tab_btn_none2 : R.drawable.xt_selector_filter_none);
        }
    }

    @Override
    public void onAttach() {
        // Can run before inflation. Both calls create their objects only once, so repeating them
        // is harmless.
        ensureAdapters();
        initIntensitySeekBar();
    }

    @Override
    public int getPanelHeight() {
        // The pro preset uses a shorter panel, 120dp instead of 140dp, because updateLayoutHeight
        // also hides the bottom bar there.
        if (CameraStatusStore.isProPreset()) {
            return ScreenUtils.dpToPx(120.0f);
        }
        return ScreenUtils.dpToPx(140.0f);
    }

    @Override
    public int getLayoutId() {
        return R.layout.panel_edit_filter_camera;
    }

    /**
     * Turns the filter off: it clears the adapter highlight, disables the pass with a null filter
     * at 0, and resets both indices. state, filterAdapter and groupAdapter must be non-null. The
     * tab selection is cleared only outside favourites mode, so the favourites tab stays
     * highlighted.
     */
    public void selectNoneFilter() {
        clearSelection();
        state.getFilterPass().setDisabled(true);
        state.getFilterPass().setFilter(null, 0f);
        updateSeekBarVisibility();
        filterAdapter.notifyDataSetChanged();
        if (noneIcon != null) {
            noneIcon.setSelected(true);
        }
        selectedFilter = null;
        selectedFilterIndex = -1;
        selectedGroupIndex = -1;
        setResetEnabled(!hasEditedIntensity());
        if (!collectedMode) {
            groupAdapter.changeSelectPosition(-1);
        }
        if (tipEnabled) {
            showTip2(activity.getString(R.string.none));
        }
        requestRefresh();
    }

    public final void clearSelection() {
        setAdapterSelected(null);
        setAdapterGroup(null);
    }

    /**
     * Returns true only the first time a non-empty filter name is found in the intent. The scroll
     * is posted so it runs after the list has laid out the newly set data.
     */
    public final boolean locatePendingFilter() {
        if (filterRecyclerView == null || filterAdapter == null) {
            return false;
        }
        String name = getFilterNameFromIntent();
        if (pendingLocate || TextUtils.isEmpty(name)) {
            return false;
        }
        pendingLocate = true;
        filterRecyclerView.post(() -> scrollToFilterName(name));
        return true;
    }

    private void scrollToFilterName(String name) {
        // Checked again because the posted task runs later, when the panel may no longer be
        // usable.
        if (isUnavailable()) {
            return;
        }
        int index = filterAdapter.indexOfName(name);
        filterRecyclerView.smoothScrollToMiddle(index);
        filterAdapter.selectByName(name);
    }

    /**
     * Acts only while this panel is the activity's current menu. The bottom bar is refreshed
     * whenever the ratio differs from lastPanelState, including the first call after onShown set
     * it to -1.
     */
    @Override
    public void onModeChange(int ratio) {
        if (activity == null) {
            return;
        }
        CameraPanel currentMenu = activity.currentMenu;
        if (currentMenu == null) {
            return;
        }
        if (currentMenu == this) {
            if (lastPanelState == -1) {
                lastPanelState = ratio;
                updateBottomBar(true);
            } else if (lastPanelState != ratio) {
                lastPanelState = ratio;
                updateBottomBar(true);
            }
        }
    }

    /**
     * Ignores a bean that is not in the adapter's current list, matched by name, and also ignores
     * a finished or destroyed activity. SUCCESS is applied only once FilterResources confirms the
     * files are present. FAIL marks and redraws the item, with a toast if the panel is visible.
     * Every other state is ignored.
     */
    public void onFilterDownloadState(DownloadState state, FilterBean bean) {
        int position = -1;
        if (filterAdapter != null && filterAdapter.beans != null) {
            position = indexOfFilter(filterAdapter.beans, bean);
        }
        if (bean == null || state == null || position == -1 || activity.isFinishedOrDestroyed()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            if (!FilterResources.isDownloaded(bean)) {
                return;
            }
            bean.downloadState = state;
            applyDownloadedFilter(bean);
            return;
        }
        if (state == DownloadState.FAIL) {
            bean.downloadState = state;
            refreshFilterItem(bean);
            if (isShown()) {
                ToastUtils.showTextNow(getString(R.string.net_error));
            }
        }
    }

    /**
     * Keeps the group tabs in step with the filter list as it scrolls. If the first and last
     * visible items belong to the same group, that group is picked. Otherwise the group at the
     * middle position is used: first 4 and last 10 give position 7. The favourites and last-edit
     * lists are skipped because their positions do not map to groups.
     */
    public final void syncGroupOnScroll(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) {
            return;
        }
        if (collectedMode || lastEditMode) {
            return;
        }
        LinearLayoutManager linearManager = (LinearLayoutManager) manager;
        int lastVisibleItem = linearManager.findLastVisibleItemPosition();
        int firstVisibleItem = linearManager.findFirstVisibleItemPosition();
        FilterGroup bean = filterAdapter.getGroupAt(firstVisibleItem);
        FilterGroup beanLast = filterAdapter.getGroupAt(lastVisibleItem);
        // Groups are compared by reference here, not by name.
        if (bean != beanLast) {
            int mid = (firstVisibleItem + lastVisibleItem) / 2;
            FilterGroup beanMid = filterAdapter.getGroupAt(mid);
            if (beanMid != null) {
                scrollToGroup(beanMid);
            }
        } else {
            scrollToGroup(bean);
        }
    }

    /**
     * A null bean or one still downloading does nothing. A downloaded filter is applied. A failed
     * one starts a new download and redraws its item. Any other download state is left alone.
     */
    public final void applyFilter(FilterBean bean) {
        if (bean != null && bean.downloadState == DownloadState.ING) {
            return;
        }
        if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
            applyDownloadedFilter(bean);
        } else if (bean != null && bean.downloadState == DownloadState.FAIL) {
            // The progress callback is sent back to the main thread by onDownloadProgress before
            // it touches views.
            FilterResources.download(bean, (max, progress, target, state) -> {
                onDownloadProgress(bean, max, progress, target, state);
            });
            int position = filterAdapter.indexOfBean(bean);
            filterAdapter.notifyItemChanged(position);
        }
    }

    private void onDownloadProgress(FilterBean bean, String max, long progress, long target, DownloadState state) {
        // Only the state and bean go on to onFilterDownloadState, posted to the main thread.
        ThreadUtils.runOnMain(() -> applyDownloadState(state, bean));
    }

    /**
     * Rebuilds the last-edit list for the current preset type and shows or hides the extra tab to
     * match. If that tab is selected, its list is reloaded.
     */
    public final void refreshLastEditData() {
        if (filterGroups == null) {
            return;
        }
        if (CameraStatusStore.isProPreset()) {
            lastEditFilters = FilterResources.getLastEditFilters(filterGroups, LastEditManager.RES_TYPE.CAM_PATTERN);
        } else {
            lastEditFilters = FilterResources.getLastEditFilters(filterGroups, LastEditManager.RES_TYPE.CAM_FILTER);
        }
        hasLastEdit = !lastEditFilters.isEmpty();
        if (groupAdapter != null) {
            groupAdapter.setShowCollection(hasLastEdit);
            if (hasLastEdit && selectedGroupIndex == 0) {
                filterAdapter.showSearchResults(lastEditFilters);
            }
        }
    }

    /**
     * A null group goes straight to the index, while a real group goes through selectGroup. A new
     * pack is marked as seen only when autoSelect is true, which onGroupSelect passes as fromUser.
     */
    public final void scrollToGroupOrIndex(int index, FilterGroup group, boolean unselectFilter, boolean autoSelect) {
        if (group == null) {
            scrollToIndex(index, unselectFilter);
        } else {
            if (group.newPack && autoSelect) {
                NewPackManager.addByKey(group.type, group.name);
            }
            selectGroup(group, unselectFilter);
        }
    }

    /**
     * Forces the next requestFilterData call to reload groups, favourites and last edits.
     */
    public void resetDataLoaded() {
        dataLoaded = false;
        filterGroups = null;
    }

    @Override
    public boolean isBlocking() {
        FilterBean bean = getCurrentFilter();
        // Because && stops early and hasIntensity returns false for null, proBean is never called
        // on a null bean. The result is true for a pro filter with non-zero intensity when the VIP
        // feature is not open.
        return hasIntensity(bean) && bean.proBean() && !VipManager.getInstance().isFeatureOpen();
    }

    /**
     * Highlights the group's tab, marks it in the adapter, and scrolls the filter list so the
     * group's first item sits at the left edge.
     */
    public final void selectGroup(FilterGroup bean, boolean unselectFilter) {
        scrollToGroupAt(bean, unselectFilter);
        filterAdapter.selectedGroup = bean;
        int groupStartIndex = getGroupStartIndex(bean);
        if (filterLayoutManager != null) {
            filterLayoutManager.scrollToPositionWithOffset(groupStartIndex, 0);
        }
        updateSeekBarVisibility();
    }

    /**
     * Re-applies selectedFilter and scrolls to it. With no selection, it scrolls to the start, and
     * in the pro preset it highlights "Original" by name. The group tab is synced only when the
     * filter's group can be found.
     */
    public final void locateSelectedFilter() {
        if (filterAdapter == null || filterRecyclerView == null) {
            return;
        }
        if (selectedFilter != null) {
            applyFilter(selectedFilter);
        }
        if (selectedFilterIndex == -1) {
            filterRecyclerView.scrollToPosition(0);
            if (CameraStatusStore.isProPreset()) {
                filterAdapter.selectByName("Original");
            }
            return;
        }
        filterRecyclerView.smoothScrollToMiddle(selectedFilterIndex);
        FilterGroup bean = FilterResources.findGroupByGroupName(filterGroups, selectedFilter);
        if (bean != null) {
            scrollToGroup(bean);
        }
    }

    private void onNoneClick(View view) {
        resetToNone();
    }

    /**
     * From a group, this moves to the next group's first filter. From the last group, it moves to
     * "None". With no group highlighted, it starts at the first group. Each group is expected to
     * hold at least one filter, because filters.get(0) is called directly.
     */
    public final void selectNextGroup() {
        if (filterGroups == null || filterGroups.isEmpty()) {
            return;
        }
        if (getCurrentGroup() != null) {
            int index = filterGroups.indexOf(getCurrentGroup());
            if (index >= 0 && index < filterGroups.size() - 1) {
                FilterGroup nextBean = filterGroups.get(index + 1);
                selectGroup(nextBean, true);
                applyFilter(nextBean.filters.get(0));
            } else if (index == filterGroups.size() - 1) {
                selectNoneFilter();
            }
        } else {
            selectGroup(filterGroups.get(0), true);
            applyFilter(filterGroups.get(0).filters.get(0));
        }
    }

    /**
     * In favourites or last-edit mode the list wraps: size 3 at index 2 goes to 0, and a single
     * item stays put. It still returns true so the caller does not move to another group. In the
     * grouped list the step stays inside the group, and on the last filter it returns false so
     * selectNextFilterOrGroup moves on. With only a group highlighted, the group's first filter is
     * picked.
     */
    public final boolean selectNextFilter() {
        FilterBean currentBean = getCurrentFilter();
        FilterGroup currentGroup = getCurrentGroup();
        if (currentBean != null) {
            if (collectedFilters != null) {
                int index = indexOfFilter(collectedFilters, currentBean);
                if (collectedMode && currentBean.collected && index != -1) {
                    int size = collectedFilters.size();
                    if (index >= 0 && index < size - 1) {
                        applyFilter(collectedFilters.get(index + 1));
                    } else if (index == size - 1 && index != 0) {
                        applyFilter(collectedFilters.get(0));
                    }
                    return true;
                }
            }
            if (lastEditFilters != null) {
                int index = indexOfFilter(lastEditFilters, currentBean);
                if (lastEditMode && currentBean.lastEdit && index != -1) {
                    int size = lastEditFilters.size();
                    if (index >= 0 && index < lastEditFilters.size() - 1) {
                        applyFilter(lastEditFilters.get(index + 1));
                    } else if (index == size - 1 && index != 0) {
                        applyFilter(lastEditFilters.get(0));
                    }
                    return true;
                }
            }
            if (filterGroups != null) {
                FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, currentBean);
                if (group == null) {
                    return false;
                }
                int index = indexOfFilter(group.filters, currentBean);
                if (index >= 0 && index < group.filters.size() - 1) {
                    applyFilter(group.filters.get(index + 1));
                    return true;
                }
            }
        } else if (currentGroup != null) {
            applyFilter(currentGroup.filters.get(0));
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous group's last filter, or to "None" from the first group. When nothing
     * is highlighted at all, it wraps to the last group's last filter. A highlighted filter
     * without a group also leads to "None".
     */
    public final void selectPreviousGroup() {
        if (filterGroups == null) {
            return;
        }
        if (getCurrentGroup() != null) {
            int index = filterGroups.indexOf(getCurrentGroup());
            if (index > 0) {
                FilterGroup preBean = filterGroups.get(index - 1);
                if (preBean != null) {
                    selectGroup(preBean, true);
                    applyFilter(preBean.filters.get(preBean.filters.size() - 1));
                }
            } else {
                selectNoneFilter();
            }
        } else if (isNoFilterSelected()) {
            int lastIndex = filterGroups.size() - 1;
            if (lastIndex >= 0) {
                FilterGroup lastBean = filterGroups.get(lastIndex);
                if (lastBean != null) {
                    selectGroup(lastBean, true);
                    applyFilter(lastBean.filters.get(lastBean.filters.size() - 1));
                }
            }
        } else {
            selectNoneFilter();
        }
    }

    /**
     * Counts the items before the group: 1 for the market header if it is shown, plus the sizes of
     * all earlier groups. With the header shown and earlier groups of 5 and 8, the third group
     * starts at 14. An unknown group gives the total item count.
     */
    public int getGroupStartIndex(FilterGroup bean) {
        int index = filterAdapter.isMarketHeaderShown() ? 1 : 0;
        for (FilterGroup filterGroup : filterGroups) {
            if (filterGroup.name.equals(bean.name)) {
                break;
            } else {
                index += filterGroup.filters.size();
            }
        }
        return index;
    }

    /**
     * This mirrors selectNextFilter in the other direction. In a special list, index 0 of 3 wraps
     * to 2. In a group, the first filter returns false so the caller moves to the previous group's
     * last filter. With no filter highlighted, it always returns false.
     */
    public final boolean selectPreviousFilter() {
        FilterBean currentBean = getCurrentFilter();
        if (currentBean != null) {
            if (collectedFilters != null) {
                int index = indexOfFilter(collectedFilters, currentBean);
                int size = collectedFilters.size();
                if (collectedMode && currentBean.collected && index != -1) {
                    if (index > 0 && index <= size - 1) {
                        applyFilter(collectedFilters.get(index - 1));
                    } else if (index == 0 && size != 1) {
                        applyFilter(collectedFilters.get(size - 1));
                    }
                    return true;
                }
            }
            if (lastEditFilters != null) {
                int index = indexOfFilter(lastEditFilters, currentBean);
                int size = lastEditFilters.size();
                if (lastEditMode && currentBean.lastEdit && index != -1) {
                    if (index > 0 && index <= size - 1) {
                        applyFilter(lastEditFilters.get(index - 1));
                    } else if (index == 0 && size != 1) {
                        applyFilter(lastEditFilters.get(size - 1));
                    }
                    return true;
                }
            }
            if (filterGroups != null) {
                FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, currentBean);
                if (group == null) {
                    return false;
                }
                int index = indexOfFilter(group.filters, getCurrentFilter());
                if (index > 0 && index <= group.filters.size() - 1) {
                    applyFilter(group.filters.get(index - 1));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before stepping, this leaves favourites or last-edit mode when the current filter is not in
     * that list, or when nothing is selected, and restores the grouped data. That way the step
     * happens within the groups.
     */
    public final void refreshAfterSelection(boolean isIncrease) {
        if (filterAdapter == null || filterAdapter.beans == null) {
            return;
        }
        FilterBean currentBean = getCurrentFilter();
        if (currentBean == null) {
            collectedMode = false;
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }
        int collectedIndex = indexOfFilter(collectedFilters, currentBean);
        if (currentBean != null && collectedMode && collectedIndex == -1) {
            collectedMode = false;
            filterAdapter.setData(filterGroups);
        }
        int lastEditIndex = indexOfFilter(lastEditFilters, currentBean);
        if (currentBean != null && lastEditMode && lastEditIndex == -1) {
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }
        if (isIncrease) {
            selectNextFilterOrGroup();
        } else {
            selectPreviousFilterOrGroup();
        }
    }

    public final void selectNextFilterOrGroup() {
        if (selectNextFilter()) {
            return;
        }
        selectNextGroup();
    }

    public final void selectPreviousFilterOrGroup() {
        if (selectPreviousFilter()) {
            return;
        }
        selectPreviousGroup();
    }

    /**
     * Either applies the default at once, or loads the data first and applies the default from the
     * callback.
     */
    public final void applyDataOrLoad() {
        if (!dataLoaded) {
            requestFilterData(this::onDataReadyCallback);
            return;
        }
        applyDefaultFilter();
    }

    /**
     * Stores the strength in the filter's own scale: intensityPro / seek max * max. For example,
     * 60 of 100 with max 1.5 gives 0.9. Hot-package filters are saved under "ho_" plus the LUT
     * name, the key used by toggleFavorite. intensitySeekBar must exist.
     */
    public final void saveLastEdit() {
        if (selectedFilter != null) {
            LastEditBean lastEditBean = new LastEditBean();
            String name = selectedFilter.lutName;
            if (selectedFilter.isHotPackageBean()) {
                name = "ho_" + selectedFilter.lutName;
            }
            lastEditBean.setName(name);
            float max = selectedFilter.max;
            float params = selectedFilter.intensityPro * 1f / intensitySeekBar.getMax() * max;
            lastEditBean.setParams(new float[]{params});
            if (CameraStatusStore.isProPreset()) {
                LastEditManager.saveByType(LastEditManager.RES_TYPE.CAM_PATTERN, lastEditBean);
            } else {
                LastEditManager.saveByType(LastEditManager.RES_TYPE.CAM_FILTER, lastEditBean);
            }
        }
    }

    /**
     * Applies a downloaded filter. An intensity of 0 becomes 80, so a fresh filter starts at 80 of
     * the seek range. The list highlight, group tab, new-pack mark and scroll change only when the
     * filter differs by name from the current one. The pass, seek bar and none icon are always
     * updated.
     */
    public final void applyDownloadedFilter(FilterBean bean) {
        if (bean == null || filterAdapter == null || bean.downloadState != DownloadState.SUCCESS || state == null) {
            return;
        }
        if (bean.intensityPro == 0) {
            bean.intensityPro = 80;
        }
        selectedFilter = bean;
        selectedFilterIndex = filterAdapter.indexOfBean(bean);
        setResetEnabled(!hasEditedIntensity());
        FilterBean current = getCurrentFilter();
        if (current == null || !bean.name.equals(current.name)) {
            refreshFilterItem(current);
            setAdapterSelected(bean);
            refreshFilterItem(bean);
            FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, bean);
            // The group is switched only in the grouped list. In favourites or last-edit mode the
            // tabs stay as they are.
            if (group != null && getCurrentGroup() != group && !collectedMode && !lastEditMode) {
                selectGroup(group, true);
            }
            if (group != null && group.newPack) {
                NewPackManager.addByType(NewPackManager.RES_TYPE.FILTER, group.name);
                groupAdapter.notifyDataSetChanged();
            }
            if (filterRecyclerView != null) {
                filterRecyclerView.smoothScrollToMiddle(selectedFilterIndex);
            }
        }
        updateSeekBarVisibility();
        // Turned back on because selectNoneFilter or a touch may have disabled it.
        state.getFilterPass().setDisabled(false);
        if (tipEnabled) {
            showFilterTip(bean);
        }
        // Runs before the intensity is computed, so in last-edit mode the saved strength replaces
        // the value set above.
        syncLastEditIntensity(bean);
        float intensity = bean.intensityPro * 1.0f / intensitySeekBar.getMax();
        state.getFilterPass().setFilter(bean, intensity);
        intensitySeekBar.setProgressInternal(bean.intensityPro, false);
        requestRefresh();
        if (noneIcon != null) {
            noneIcon.setSelected(false);
        }
    }

    public void showFilterTip(FilterBean bean) {
        // The pro preset shows the name and the description. Otherwise only the name is shown.
        if (CameraStatusStore.isProPreset()) {
            showNameAndDescTip(bean);
        } else {
            showFilterNameTip(bean);
        }
    }

    /**
     * Favourites are stored under "ho_" plus the LUT name for hot-package filters. originBean is
     * the same LUT found in another group by findFilterByName, and both copies have their flag and
     * list row updated. The list is capped at 10, and new favourites go to the front.
     */
    public final void toggleFavorite(int position, FilterBean bean) {
        VibrationHelper.vibrateDefault();
        String lutName = bean.lutName;
        if (bean.isHotPackageBean()) {
            lutName = "ho_" + lutName;
        }
        FilterBean originBean = findFilterByName(bean.groupName, bean.lutName);
        if (bean.collected) {
            CollectionManager.RES_TYPE type = CameraStatusStore.isProPreset() ? CollectionManager.RES_TYPE.CAM_PATTERN : CollectionManager.RES_TYPE.CAM_FILTER;
            // Both the "ho_" key and the plain LUT name are removed, so the entry goes whichever
            // form it was saved under.
            CollectionManager.removeCollection(type, lutName.startsWith("ho_") ? lutName : ("ho_" + lutName));
            CollectionManager.removeCollection(type, bean.lutName);
            if (originBean != null) {
                originBean.collected = false;
            }
            bean.collected = false;
            collectedFilters.remove(originBean);
            collectedFilters.remove(bean);
            if (collectedMode) {
                filterAdapter.showCollection(collectedFilters);
            } else {
                // Outside favourites mode, only the two affected rows are redrawn. In favourites
                // mode the list is rebuilt, because removing an item changes its positions.
                filterAdapter.notifyItemChanged(filterAdapter.indexOfBean(originBean));
                filterAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            if (collectedFilters.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;
            }
            if (CameraStatusStore.isProPreset()) {
                CollectionManager.addCollection(CollectionManager.RES_TYPE.CAM_PATTERN, lutName);
            } else {
                CollectionManager.addCollection(CollectionManager.RES_TYPE.CAM_FILTER, lutName);
            }
            bean.collected = true;
            if (originBean != null) {
                originBean.collected = true;
            }
            collectedFilters.add(0, bean);
            if (collectedMode) {
                filterAdapter.showCollection(collectedFilters);
            } else {
                filterAdapter.notifyItemChanged(filterAdapter.indexOfBean(originBean));
                filterAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    /**
     * Does nothing before the adapters exist. A null group clears the group highlight.
     */
    public final void setAdapterGroup(FilterGroup group) {
        if (filterAdapter != null) {
            filterAdapter.selectedGroup = group;
        }
    }

    public final void setAdapterSelected(FilterBean bean) {
        if (filterAdapter != null) {
            // The adapter's selection is the result of bean.instanceCopy(). indexOfFilter and
            // applyDownloadedFilter match filters by name, not by identity.
            filterAdapter.selectedBean = bean == null ? null : bean.instanceCopy();
        }
    }

    public void setTipEnabled(boolean oneKeyFilterEnable) {
        this.tipEnabled = oneKeyFilterEnable;
    }

    /**
     * Builds the bubble on first use, at 35% of the screen height, so a 2000px screen gives an
     * offset of 700. Each call shows the text for 1000 ms.
     */
    public void showTip2(String name) {
        if (name == null || TextUtils.isEmpty(name)) {
            return;
        }
        if (hintBubble == null) {
            hintBubble = new ToastHelper(activity);
            float layoutBottomH = ScreenUtils.getScreenHeight() * 0.35F;
            hintBubble.setTextColor("#D98333").setTextSize(18).setBold(true).setPadding(17, 9).setOffsetY((int) layoutBottomH).setBackgroundRes(R.drawable.xt_shape_bg_ccffffff_10dp).setAnimated(true);
        }
        hintBubble.show(name, 1000L);
    }

    @Override
    public void onAfterHide() {
        // Saves the current strength as a last edit, then hides the seek bar and the contrast
        // button, which live outside the panel's view.
        super.onAfterHide();
        saveLastEdit();
        intensitySeekBar.setVisibility(View.INVISIBLE);
        updateBottomBar(false);
    }

    /**
     * Every group is scanned, and a match in a later group replaces an earlier one, so the last
     * match wins. The result is null when nothing matches. filterGroups must be loaded.
     */
    public final FilterBean findFilterByName(String groupName, String lutName) {
        Iterator<FilterGroup> iterator = filterGroups.iterator();
        FilterBean result = null;
        while (iterator.hasNext()) {
            for (FilterBean filterBean : iterator.next().filters) {
                // the bean's own group is skipped; only a copy in another group is returned
                if (groupName.equals(filterBean.groupName)) {
                    break;
                }
                if (lutName.equals(filterBean.lutName)) {
                    result = filterBean;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The order of choice is the filter found by CameraEditDataHelper, then "Original" in the pro
     * preset, then "None". Reset is disabled at the end because this is the default state.
     */
    public final void applyDefaultFilter() {
        if (isActivityGone() || filterGroups == null) {
            return;
        }
        FilterBean editFilterBean = CameraEditDataHelper.findFilterBean(filterGroups);
        if (editFilterBean != null) {
            applyFilter(editFilterBean);
        } else if (CameraStatusStore.isProPreset()) {
            FilterBean originBean = findOriginalFilter();
            if (originBean == null) {
                selectNoneFilter();
            } else {
                applyFilter(originBean);
            }
        } else {
            selectNoneFilter();
        }
        setResetEnabled(false);
    }

    private void restoreFilterInfo(FilterInfo filterInfo, Boolean dataLoaded) {
        // A filter named in the intent takes priority, and a load that did not succeed also stops
        // the restore.
        hasPendingName = !TextUtils.isEmpty(getFilterNameFromIntent());
        if (hasPendingName || !dataLoaded) {
            return;
        }
        FilterBean bean = filterInfo.filterBean;
        if (bean == null) {
            return;
        }
        // The saved bean is mapped back to the live instance in the loaded groups by name, and
        // only its intensity is copied over.
        FilterGroup group = FilterResources.findGroupByBeanName(filterGroups, bean);
        if (group == null) {
            return;
        }
        int index = indexOfFilter(group.filters, bean);
        FilterBean filter1 = group.filters.get(index);
        selectedFilter = filter1;
        filter1.intensityPro = bean.intensityPro;
        applyFilter(filter1);
        setResetEnabled(!hasEditedIntensity());
    }

    public final void updateBottomBar(boolean visibility) {
        // The contrast button is shown only when asked and while this panel is visible. The hint
        // is then repositioned to match.
        activity.contrastButton.setVisibility(visibility && isShown() ? View.VISIBLE : View.GONE);
        activity.updateHintPosition();
    }

    public final void setupRecyclerViews() {
        // Tab change animations are turned off, so redrawing the selected tab runs without the
        // change animation. The scroll listener keeps the tabs in step with the filter list, and
        // both lists scroll horizontally.
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2.0f));
        SimpleItemAnimator animator = (SimpleItemAnimator) groupRecyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        filterAdapter.setListener(filterClickListener);
        groupAdapter.setListener(groupSelectListener);
        filterRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                syncGroupOnScroll(recyclerView);
            }
        });
        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        filterRecyclerView.setAdapter(filterAdapter);
        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        groupRecyclerView.setLayoutManager(groupLayoutManager);
        groupRecyclerView.setAdapter(groupAdapter);
    }

    public void updateLayoutHeight() {
        // Before inflation, contentLayout and bottomBar do not exist yet.
        if (!isInflated()) {
            return;
        }
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.height = getPanelHeight();
        // The "None" bar is hidden in the pro preset, which matches the shorter height from
        // getPanelHeight.
        if (CameraStatusStore.isProPreset()) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
        view.setLayoutParams(params);
    }

    public final void refreshFilterItem(FilterBean bean) {
        // Only a bean that the adapter can find is redrawn. Any other position is ignored.
        int position = filterAdapter.indexOfBean(bean);
        if (position >= 0) {
            filterAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Creates each adapter once. Tabs are labelled with the group's localized display name and
     * start in the transparent style.
     */
    public final void ensureAdapters() {
        if (filterAdapter == null) {
            filterAdapter = new FilterAdapter(false, false, true);
        }
        if (groupAdapter == null) {
            groupAdapter = new ResTabAdapter<FilterGroup>() {
                @Override
                public String getName(FilterGroup bean) {
                    return bean.getDisplayNameByLanguage();
                }
            };
            groupAdapter.setTransparent(true);
        }
    }

    // the group tabs start after the collection tab, and after the last-edit tab when it is shown
    public final int getGroupOffset() {
        return hasLastEdit ? 2 : 1;
    }

    private void applyDownloadState(DownloadState state, FilterBean bean) {
        onFilterDownloadState(state, bean);
    }

    @Override
    public void onReset2() {
        // After the base reset, the default filter is applied again, loading the data first if it
        // has been cleared.
        super.onReset2();
        applyDataOrLoad();
    }

    @Override
    public void onSwipe(int direction) {
        super.onSwipe(direction);
        // Swipes closer together than 300 ms are dropped. Direction 3 steps forward, and every
        // other direction steps back.
        if (ClickThrottle.isWithinInterval(300L)) {
            return;
        }
        refreshAfterSelection(3 == direction);
    }

    /**
     * There are three results: "" when there is no intent or panel map, null when "filterName" is
     * missing or not a String, and the name otherwise. Callers use TextUtils.isEmpty, so "" and
     * null are handled the same way.
     */
    public final String getFilterNameFromIntent() {
        FeatureIntent featureIntent = activity.featureIntent;
        if (featureIntent != null) {
            Map<String, Object> panelMap = featureIntent.panelMap;
            if (panelMap != null) {
                Object filterName = panelMap.get("filterName");
                return filterName instanceof String ? (String) filterName : null;
            }
        }
        return "";
    }

    @Override
    public void onBack() {
        // Going back restores the filter saved in the activity's edit info, or the default when
        // there is none.
        restoreFromEditInfo();
    }

    /**
     * Only last-edit mode uses the saved strength. If several entries share the LUT name, the last
     * one wins.
     */
    public final void syncLastEditIntensity(FilterBean bean) {
        if (!lastEditMode) {
            return;
        }
        for (FilterBean lastEditFilter : lastEditFilters) {
            if (lastEditFilter.lutName.equals(bean.lutName)) {
                // This reverses a saved last-edit value into seek bar progress. For example, a
                // stored 0.4 with max 0.5 on a range of 100 gives 80.
                bean.intensityPro = (int) (lastEditFilter.lastEditBean.getParams()[0] / lastEditFilter.max * intensitySeekBar.getMax());
            }
        }
    }

    public final FilterBean getCurrentFilter() {
        // Returns the adapter's highlighted bean, or null before the adapter exists.
        return filterAdapter == null ? null : filterAdapter.selectedBean;
    }

    /**
     * Matches by name, not by identity, because the adapter's selection and the list items are
     * separate objects. A null bean gives -1, null entries are skipped, and beans itself must not
     * be null.
     */
    public final int indexOfFilter(List<FilterBean> beans, FilterBean bean) {
        if (bean == null) {
            return -1;
        }
        for (int i = 0; i < beans.size(); i++) {
            FilterBean fb = beans.get(i);
            if (fb != null && fb.name.equals(bean.name)) {
                return i;
            }
        }
        return -1;
    }

    public final FilterGroup getCurrentGroup() {
        return filterAdapter == null ? null : filterAdapter.selectedGroup;
    }

    /**
     * Shows the localized name in the hint bubble. A null bean or an empty name shows nothing.
     */
    public void showFilterNameTip(FilterBean bean) {
        if (bean == null) {
            return;
        }
        String tip = bean.getDisplayNameByLanguage();
        if (TextUtils.isEmpty(tip)) {
            return;
        }
        showTip2(tip);
    }

    /**
     * The name bubble sits at 13% of the screen height plus the status bar and shows for 1000 ms.
     * The description bubble sits at 43% with a shadow and no background and shows for 1500 ms. A
     * missing description still leaves the name shown.
     */
    public final void showNameAndDescTip(FilterBean bean) {
        if (bean == null) {
            return;
        }
        String tip1 = bean.getDisplayNameByLanguage();
        if (TextUtils.isEmpty(tip1)) {
            return;
        }
        if (nameBubble == null) {
            nameBubble = new ToastHelper(activity);
            float offsetY = ScreenUtils.getScreenHeight() * 0.13f + ScreenUtils.getStatusBarHeightFallback();
            nameBubble.setTextColor("#FFFFFF").setTextSize(18).setPadding(13, 10).setOffsetY((int) offsetY).setBackgroundRes(R.drawable.xt_shape_bg_ccce8e53_10dp).setAnimated(true);
        }
        nameBubble.show(tip1, 1000L);
        String tip2 = bean.getDescriptionStr();
        if (TextUtils.isEmpty(tip2)) {
            return;
        }
        if (descBubble == null) {
            descBubble = new ToastHelper(activity);
            float layoutHeight = ScreenUtils.getScreenHeight() * 0.43f;
            descBubble.setTextColor("#FFFFFF").setTextSize(14).setShadow(ScreenUtils.dpToPx(2.0f), 0f, 0f, Color.parseColor("#33000000")).setBold(true).setOffsetY((int) layoutHeight).setBackgroundRes(0).setAnimated(true);
        }
        descBubble.show(tip2, 1500L);
    }

    @Override
    public void onInflated() {
        // The order matters: views are bound, the height is set, the adapters are created, and
        // only then are the lists wired to them. The seek bar is added next, and the data load
        // comes last.
        FilterPanelSimpleBindingLayout panelBinding = FilterPanelSimpleBindingLayout.bind(getView());
        binding = panelBinding;
        contentLayout = panelBinding.clContent;
        filterRecyclerView = panelBinding.rvFilter;
        groupRecyclerView = panelBinding.rvGroup;
        noneIcon = panelBinding.ivNone;
        bottomBar = panelBinding.rlNone;
        bottomBar.setOnClickListener(view -> onNoneClick(view));
        noneIcon.setSelected(true);
        updateLayoutHeight();
        ensureAdapters();
        setupRecyclerViews();
        initIntensitySeekBar();
        requestFilterData(loaded -> onFirstDataLoaded(loaded));
    }

    @Override
    public void onPhotoSaved() {
        super.onPhotoSaved();
        if (selectedFilter == null) {
            return;
        }
        // Save events go only to the standard filter mode, and only when the filter has non-zero
        // intensity.
        if (hasIntensity(selectedFilter) && !CameraStatusStore.isProPreset()) {
            if (!TextUtils.isEmpty(selectedFilter.groupName)) {
                EventReporter.reportFilterSaveCategory(selectedFilter.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(selectedFilter.name)) {
                EventReporter.reportFilterSave(selectedFilter.name.replaceAll(" ", "_"));
            }
        }
    }

    /**
     * When edit info holds a filter, both special modes are left, and the restore runs once the
     * data is ready. Otherwise the default filter is applied.
     */
    public final void restoreFromEditInfo() {
        if (activity == null) {
            return;
        }
        CameraEditInfo editInfo = activity.getEditInfo();
        if (editInfo != null) {
            FilterInfo filterInfo = editInfo.filterInfo;
            if (filterInfo != null && filterInfo.filterBean != null) {
                collectedMode = false;
                lastEditMode = false;
                requestFilterData((loaded) -> {
                    restoreFilterInfo(filterInfo, loaded);
                });
                return;
            }
        }
        applyDataOrLoad();
    }

    public final void requestFilterData(androidx.core.util.Consumer<Boolean> callback) {
        // Loading runs in the background. The callback is later called on the main thread by
        // applyFilterData.
        ThreadUtils.runInBackground(() -> {
            loadFilterDataAsync(callback);
        });
    }

    private void loadFilterDataAsync(androidx.core.util.Consumer<Boolean> callback) {
        synchronized (lock) {
            // Data is reloaded only when nothing has been loaded or the groups are empty.
            // Favourites and last edits are rebuilt for the same preset type: 3 for the pro preset
            // and 2 otherwise.
            if (!dataLoaded || filterGroups == null || filterGroups.isEmpty()) {
                if (CameraStatusStore.isProPreset()) {
                    filterGroups = FilterResources.loadFilterGroups(3);
                    collectedFilters = FilterResources.collectHotFilters(filterGroups, CollectionManager.RES_TYPE.CAM_PATTERN);
                    lastEditFilters = FilterResources.getLastEditFilters(filterGroups, LastEditManager.RES_TYPE.CAM_PATTERN);
                } else {
                    filterGroups = FilterResources.loadFilterGroups(2);
                    collectedFilters = FilterResources.collectHotFilters(filterGroups, CollectionManager.RES_TYPE.CAM_FILTER);
                    lastEditFilters = FilterResources.getLastEditFilters(filterGroups, LastEditManager.RES_TYPE.CAM_FILTER);
                }
                hasLastEdit = !lastEditFilters.isEmpty();
            }
            // Each adapter gets its own copy of the list, made while the lock is still held.
            List<FilterGroup> newData = new ArrayList<>(filterGroups);
            List<FilterGroup> newTabData = new ArrayList<>(filterGroups);
            // If the activity has gone, the callback is never called.
            if (isActivityGone()) {
                return;
            }
            ThreadUtils.runOnMain(() -> applyFilterData(newData, newTabData, callback));
        }
    }

    /**
     * Sets both adapters, then selects the first real group after the extra tabs and records that
     * tab index. The callback always receives TRUE.
     */
    private void applyFilterData(List<FilterGroup> newData, List<FilterGroup> newTabData, androidx.core.util.Consumer<Boolean> callback) {
        if (isActivityGone()) {
            return;
        }
        if (filterAdapter != null) {
            filterAdapter.setData(newData);
        }
        if (groupAdapter != null) {
            groupAdapter.setData(newTabData);
            groupAdapter.setShowCollection(hasLastEdit);
            selectedGroupIndex = groupAdapter.getExtraCount();
            groupAdapter.selectAfterExtras();
        }
        dataLoaded = true;
        if (callback != null) {
            callback.accept(Boolean.TRUE);
        }
    }

    private void onDataReadyCallback(Boolean loaded) {
        // The default is applied only when the load reports success.
        if (loaded) {
            applyDefaultFilter();
        }
    }

    /**
     * The loaded flag is ignored. A filter named in the intent takes priority over re-locating the
     * previous selection.
     */
    private void onFirstDataLoaded(Boolean loaded) {
        hasPendingName = !TextUtils.isEmpty(getFilterNameFromIntent());
        if (hasPendingName) {
            locatePendingFilter();
        } else {
            locateSelectedFilter();
        }
    }

    /**
     * Returns the first bean named "Original" in group order, skipping null groups, null filter
     * lists and null beans. The result is null when there is none or the data is not loaded.
     */
    public final FilterBean findOriginalFilter() {
        if (filterGroups == null) {
            return null;
        }
        for (FilterGroup group : filterGroups) {
            if (group == null || group.filters == null) {
                continue;
            }
            for (FilterBean bean : group.filters) {
                if (bean != null && "Original".equals(bean.name)) {
                    return bean;
                }
            }
        }
        return null;
    }
}
