/*
 * Drives the camera's filter picker: a horizontal strip of filters grouped under tabs, plus a
 * favourites tab and, when any exist, a tab of recently edited filters. loadData reads the groups,
 * favourites and last-edit entries on a background thread and hands them to FilterAdapter and
 * GroupTabAdapter on the UI thread. A tap or a panel gesture then goes through selectFilter, which
 * starts a download for a failed filter or passes a ready one to applyFilter. applyFilter stores
 * the choice in both the currentFilter field and the adapter's selection, moves the strip and tab
 * highlight, and sends the filter and seek-bar intensity to the camera's filter controller. The
 * collectedMode and lastEditMode flags decide which list the strip shows and which list
 * next/previous navigation walks.
 */
package com.weltetec.xt.activity.camera.panel;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.AppState;
import com.weltetec.xt.helper.FilterHelper;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import app.billing.EventReporter;
import com.weltetec.xt.manager.EditAnalytics;
import com.weltetec.xt.manager.FavoriteStore;
import com.weltetec.xt.manager.LastEditStore;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.filter.FilterDataUtil;
import app.util.ClickThrottle;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.model.camera.FilterInfo;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.adapter.GroupTabAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.common.ActionGuard;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * filterAdapter, tabAdapter and intensitySeekBar are created in onInit and initViews, and methods
 * such as scrollToGroup, callSelectNone and applyFilter use them directly, so those setup calls
 * must run before the panel is used.
 */
public class CameraFilterPanel extends BaseFilterPanel {
    // 滤镜
    public FilterAdapter filterAdapter;
    /**
     * Tab strip over filterGroups; its positions are shifted by getTabOffset, so a group's tab
     * index is its group index plus 1, or plus 2 while the last-edit tab is shown.
     */
    public GroupTabAdapter<FilterGroup> tabAdapter;

    /**
     * Adapter position of the applied filter, or -1 after callSelectNone; scrollToCurrentFilter
     * uses -1 to scroll to the start instead of centering an item.
     */
    private int currentPosition = -1;
    @BindView(R.id.filter_none_iv)
    ImageView noneIv;
    private AdjustBubbleSeekBar intensitySeekBar;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    private SmartLinearLayoutManager menusLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;
    @BindView(R.id.tab_rv)
    RecyclerView tabRv;
    /**
     * collectedMode and lastEditMode say which list the strip shows; every place that sets one to
     * true sets the other to false, and with both false the strip shows all of filterGroups.
     */
    private boolean collectedMode;
    private boolean showTips;
    private List<FilterGroup> filterGroups;
    private List<FilterBean> collectedFilters;
    private List<FilterBean> lastEditFilters;
    private boolean lastEditMode;
    /**
     * True when the last-edit list is non-empty; it adds a tab at position 0 and shifts every
     * group tab one further right.
     */
    private boolean hasLastEditGroup;

    private TipToast tipToast;
    /**
     * Filter last applied to the camera, kept apart from the adapter's selectedFilter, which is
     * set to instanceCopy() of it; this field is what gets saved, reported and written into edit
     * info.
     */
    private FilterBean currentFilter;

    /**
     * Stays -1 until the first offset arrives after onPanelShow, which is what starts the
     * focal-length animation once per showing.
     */
    private int lastPanelOffset = -1;
    /**
     * Set only on the UI thread after loadData has handed data to the adapters; resetData clears
     * it so the next load reads the groups again.
     */
    private boolean dataLoaded;
    @BindView(R.id.rl_filter_none)
    RelativeLayout rlFilterNone;
    private boolean autoScrolled = false; // 标记是否已自动滚动
    /**
     * Whether the feature intent carried a filter name at the last load; when it did, restoring
     * the saved filter from edit info is skipped.
     */
    private boolean hasNameIntent = false;
    @BindView(R.id.cl_panel)
    ConstraintLayout clPanel;

    public CameraFilterPanel(CameraActivity activity) {
        super(activity, "filter");
    }

    private final FilterAdapter.FilterItemListener filterSelectListener = new FilterAdapter.FilterItemListener() {
        @Override
        public void onFilterSelected(FilterBean filter) {
            // Runs before the null check, so blockClick is applied even when the tapped item
            // carries no filter.
            blockClick(500L);

            if (filter == null) {
                return;
            }

            // Pattern mode reports the name as is; otherwise group and filter name are reported
            // separately with spaces turned into underscores, e.g. "Soft Light" becomes
            // "Soft_Light".
            if (ActionGuard.isPatternMode()) {
                EditAnalytics.camPatternClick(filter.name);
            }else {
                if (!TextUtils.isEmpty(filter.groupName)) {
                    EditAnalytics.camFilterGroupClick(filter.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(filter.name)) {
                    EditAnalytics.camFilterClick(filter.name.replaceAll(" ", "_"));
                }
            }
            // Analytics fire before selectFilter, so a tap on a filter that is still downloading
            // is reported too, even though selectFilter ignores it.
            selectFilter(filter);
        }

        @Override
        public void onFavoriteClicked(int position, FilterBean filter) {
            toggleFavorite(position, filter);
        }
    };

    /**
     * Flips the favourite flag on the tapped filter and on its twin from findFilterByGroupAndLut,
     * updates FavoriteStore and the in-memory collectedFilters, then redraws either the whole
     * favourites list or just the two changed items.
     */
    private void toggleFavorite(int position, FilterBean filter) {
        ClickThrottle.record();

        // hot package filters are stored with a "ho_" prefix
        String filterName = filter.lutName;
        // Example: a hot-package filter with LUT "abc" is stored as "ho_abc"; any other filter
        // uses the bare LUT name.
        if (filter.isHotPackageBean()) {
            filterName = "ho_" + filterName;
        }

        // The same LUT can sit in another group; that copy's collected flag is kept in step so
        // both items show the same state. May be null when no other group holds the LUT.
        FilterBean mainPageFilter = findFilterByGroupAndLut(filter.groupName, filter.lutName);

        if (filter.collected) {
            FavoriteStore.FavoriteType type = ActionGuard.isPatternMode() ? FavoriteStore.FavoriteType.CAM_PATTERN : FavoriteStore.FavoriteType.CAM_FILTER;
            // Both the "ho_"-prefixed key and the plain LUT name are removed, so the entry is
            // cleared whichever of the two forms was stored; the favourite type follows pattern
            // mode as in the add branch.
            FavoriteStore.remove(type, (!filterName.startsWith("ho_") ? "ho_" + filterName : filterName));
            FavoriteStore.remove(type, filter.lutName);
            if (mainPageFilter != null) {
                mainPageFilter.collected = false;
            }
            filter.collected = false;
            // Removal uses equals on each object; List.remove of null or of an item not in the
            // list leaves the list unchanged.
            collectedFilters.remove(mainPageFilter);
            collectedFilters.remove(filter);
            // In favourites mode the shown list itself changed, so the adapter reloads it; in
            // other modes only the twin's and the tapped item's positions are redrawn.
            if (collectedMode) {
                filterAdapter.setCollectedData(collectedFilters);
            } else {
                filterAdapter.notifyItemChanged(filterAdapter.getPosition(mainPageFilter));
                filterAdapter.notifyItemChanged(position);
            }
            EventReporter.logFeatureEvent("filter_" + filter.groupName + "_" + filter.name + "_unfavor", "3.4.0");
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            // Favourites are capped at 10; the eleventh add is refused with a toast before any
            // flag, store or list changes.
            if (collectedFilters.size() >= 10) {
                ToastUtils.show(getString(R.string.collect_up));
                return;
            }
            EventReporter.logFeatureEvent("filter_" + filter.groupName + "_" + filter.name + "_favor", "3.4.0");
            if (ActionGuard.isPatternMode()) {
                FavoriteStore.add(FavoriteStore.FavoriteType.CAM_PATTERN, filterName);
            }else {
                FavoriteStore.add(FavoriteStore.FavoriteType.CAM_FILTER, filterName);
            }
            filter.collected = true;
            if (mainPageFilter != null) {
                mainPageFilter.collected = true;
            }
            // New favourites go to the front, so the favourites tab lists the newest first.
            collectedFilters.add(0, filter);
            if (collectedMode) {
                filterAdapter.setCollectedData(collectedFilters);
            } else {
                filterAdapter.notifyItemChanged(filterAdapter.getPosition(mainPageFilter));
                filterAdapter.notifyItemChanged(position);
            }
            ToastUtils.show(getString(R.string.collect_to_favourite));
        }
    }

    // finds a filter with the same LUT in a group other than the filter's own group
    private FilterBean findFilterByGroupAndLut(String groupName, String lutName) {
        // The outer loop keeps going after a match, so when several other groups hold the LUT the
        // match in the last of them wins. The inner break on a matching groupName leaves a group
        // as soon as its first filter carries the searched name, which skips the filter's own
        // group.
        FilterBean filterBean = null;
        for (FilterGroup group : filterGroups) {
            for (FilterBean filter : group.filters) {
                if (groupName.equals(filter.groupName)) {
                    break;
                }
                if (lutName.equals(filter.lutName)) {
                    filterBean = filter;
                    break;
                }
            }
        }

        return filterBean;
    }

    /**
     * Gets the new tab position and its group. onGroupClicked scrolls first, then the mode flags
     * switch the adapter's data. Position 0 is the last-edit tab while hasLastEditGroup is set,
     * and a null group switches to the favourites list. Every path returns true.
     */
    private final MenuAdapter5.MenuSelectListener<FilterGroup> groupSelectListener = (newSelectPosition, currentGroup, allowScroll) -> {
        onGroupClicked(newSelectPosition, currentGroup, false, allowScroll);
        // Tested before the null-group case so position 0 opens the last-edit list even when its
        // group is null; setLastEditData runs only on entering the mode, not on a repeated tap.
        if (hasLastEditGroup && newSelectPosition == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                collectedMode = false;
                filterAdapter.setLastEditData(lastEditFilters);
            }
            return true;
        }

        // Leaving either special list for a real group reloads all filterGroups; a tap on a group
        // while already in group mode keeps the data and only scrolls.
        if (currentGroup == null && !collectedMode) {
            collectedMode = true;
            lastEditMode = false;
            filterAdapter.setCollectedData(collectedFilters);
            return true;
        } else if (currentGroup != null && (collectedMode || lastEditMode)) {
            collectedMode = false;
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
            return true;
        }
        return true;
    };

    /**
     * A null group only moves the tab highlight; a real group also marks a new pack as read (only
     * when allowScroll is set) and scrolls the strip to the group's first item.
     */
    private void onGroupClicked(int position, FilterGroup group, boolean fromMenu, boolean allowScroll) {
        if (group == null) {
            scrollTabTo(position, fromMenu);
            return;
        }

        if (group.newPack && allowScroll) {
            NewPackHelper.markReadByType(group.type, group.name);
        }
        scrollToGroup(group, fromMenu);
    }

    /**
     * Keeps the tab highlight in step with manual scrolling of the strip, and only in group mode,
     * since the favourites and last-edit lists do not follow group tabs.
     */
    private void onMenuScrolled(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if ((layoutManager instanceof LinearLayoutManager) && !collectedMode && !lastEditMode) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            FilterGroup firstAchieve = filterAdapter.getGroup(firstItemPosition);
            FilterGroup lastAchieve = filterAdapter.getGroup(lastItemPosition);
            // When the visible range spans two groups, the item in the middle decides. Example:
            // first visible 3, last visible 9, so item 6 picks the tab; if 6 belongs to the second
            // group, that tab lights up.
            if (firstAchieve != lastAchieve) {
                FilterGroup middleAchieve = filterAdapter.getGroup((firstItemPosition + lastItemPosition) / 2);
                if (middleAchieve != null) {
                    highlightTab(middleAchieve);
                }
            } else {
                highlightTab(firstAchieve);
            }
        }
    }

    private void highlightTab(FilterGroup group) {
        scrollMenuToGroup(group, true);
    }

    /**
     * Live changes are applied only when the user makes them and a filter is selected;
     * onStopTrackingTouch applies the final value without those checks, and onIntensityChanged
     * returns early when no filter is selected.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
            if (!fromUser) return;

            if (getCurrentFilter() == null) return;
            onIntensityChanged(bar);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
            onIntensityChanged(bar);
        }
    };

    /**
     * Moves the selection one step for a panel state change. It first drops favourites or
     * last-edit mode when the selected filter is not in that list, so that navigation walks
     * filterGroups instead.
     */
    private void restoreSelection(boolean foldOperation) {
        if (filterAdapter == null || filterAdapter.items == null) return;

        FilterBean filter = getCurrentFilter();

        if (filter == null) {
            collectedMode = false;
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }

        // indexOfFilter returns -1 for a null filter, so the filter != null checks keep these
        // branches out of the no-selection case handled above.
        int indexInCollected = indexOfFilter(collectedFilters, filter);
        if (filter != null && collectedMode && indexInCollected == -1) {
            collectedMode = false;
            filterAdapter.setData(filterGroups);
        }

        int indexInLastEdit = indexOfFilter(lastEditFilters, filter);
        if (filter != null && lastEditMode && indexInLastEdit == -1) {
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }

        // foldOperation true steps forward through selectNextItem; false steps back through
        // selectPreviousItem.
        if (foldOperation) {
            selectNextItem();
        } else {
            selectPreviousItem();
        }
    }

    /**
     * Re-selects currentFilter, which may apply it or start its download, then scrolls. With no
     * position it goes to the strip's start and in pattern mode selects "Original" by name;
     * otherwise it centers the item and highlights its group's tab.
     */
    private void scrollToCurrentFilter() {
        if (filterAdapter == null || menusRv == null || menusLayoutManager == null) return;

        if (currentFilter != null) {
            selectFilter(currentFilter);
        }

        if (currentPosition == -1) {
            menusRv.scrollToPosition(0);
            if (ActionGuard.isPatternMode()) {
                filterAdapter.selectByName("Original");
            }
        } else {
            menusRv.smoothScrollToMiddle(currentPosition);
            FilterGroup filterGroup = FilterDataUtil.findGroup(filterGroups, currentFilter);
            if (filterGroup != null) {
                highlightTab(filterGroup);
            }
        }
    }

    /**
     * A filter that is null or not fully downloaded, or a missing adapter or camera controller,
     * makes this return before any state changes.
     */
    private void applyFilter(FilterBean filter) {
        if (filter == null) {
            return;
        }

        if (filterAdapter == null) {
            return;
        }

        if (filter.downloadState != DownloadState.SUCCESS) {
            return;
        }

        if (cameraController == null) {
            return;
        }

        // A zero intensity is read as never set and starts at 80; with a seek-bar max of 100 that
        // is sent to the controller as 0.8.
        if (filter.intensityPro == 0) {
            filter.intensityPro = 80;
        }

        // currentFilter and currentPosition change before getCurrentFilter below, which still
        // reads the adapter's older selection, so lastFilter is the previous choice.
        currentFilter = filter;
        currentPosition = filterAdapter.getPosition(filter);

        showProTip(!isFilterAvailable());

        EventReporter.report("cam_filter_" + filter.name, "4.2.0");

        int cameraMode = activity.getModeManager().getMode();
        if (cameraMode == 0) {
            EventReporter.report("cam_photo_filter_" + filter.name, "4.2.0");
        } else if (cameraMode == 1) {
            EventReporter.report("cam_video_filter_" + filter.name, "4.2.0");
        }

        FilterBean lastFilter = getCurrentFilter();
        // Adapter work runs only when the name differs from the previous selection: the old and
        // new items are redrawn, the strip jumps to the new filter's group when that group is not
        // current and the strip shows groups, and the item is centered.
        if (lastFilter == null || !filter.name.equals(lastFilter.name)) {
            refreshFilterItem(lastFilter);

            setAdapterCurrentFilter(filter);
            refreshFilterItem(filter);

            FilterGroup filterGroup = FilterDataUtil.getGroup(filterGroups, filter);
            if (filterGroup != null && getCurrentGroup() != filterGroup && !collectedMode && !lastEditMode) {
                scrollToGroup(filterGroup, true);
            }
            // Applying a filter from a new pack marks that pack as read and redraws every tab so
            // its new-pack state updates.
            if (filterGroup != null && filterGroup.newPack) {
                NewPackHelper.markRead(NewPackHelper.NewPackType.FILTER, filterGroup.name);
                tabAdapter.notifyDataSetChanged();
            }
            if (menusRv != null) {
                menusRv.smoothScrollToMiddle(currentPosition);
            }
        }

        updateSeekBarVisibility();

        // Ends any press-and-hold preview of the unfiltered image that onPanelTouch may have
        // started, before the new filter is set.
        cameraController.getFilterController().setShowOrigin(false);

        if (showTips) {
            showTip(filter.getDisplayNameByLanguage());
        }

        // In last-edit mode the saved intensity replaces the filter's own before it is sent to the
        // camera and the seek bar.
        syncLastEditIntensity(filter);
        float intensityValue = filter.intensityPro * 1.f / intensitySeekBar.getMax();
        cameraController.getFilterController().setFilter(filter, intensityValue);
        intensitySeekBar.updateProgress(filter.intensityPro, false);

        notifyEffectChanged();
        if (noneIv != null) {
            noneIv.setSelected(false);
        }
    }

    /**
     * Turns a saved last-edit param back into seek-bar progress. Example: param 0.6, filter max
     * 1.0, seek-bar max 100 gives (int)(0.6 / 1.0 * 100) = 60. Entries are matched by lutName, and
     * a later match overwrites an earlier one.
     */
    private void syncLastEditIntensity(FilterBean newFilter) {
        if (!lastEditMode) {
            return;
        }

        for (FilterBean filter : lastEditFilters) {
            if (filter.lutName.equals(newFilter.lutName)) {
                newFilter.intensityPro = (int) (filter.lastEditBean.getParams()[0] / filter.max * intensitySeekBar.getMax());
            }
        }
    }

    /**
     * Moves to the first filter of the next group. From the last group it clears the selection,
     * and from no group it starts at the first filter of the first group, so repeated forward
     * steps cycle through "none".
     */
    private void selectNextGroup() {
        if (filterGroups == null || filterGroups.isEmpty()) {
            return;
        }

        if (getCurrentGroup() != null) {
            int indexOfCurrent = filterGroups.indexOf(getCurrentGroup());
            if (indexOfCurrent >= 0 && indexOfCurrent < filterGroups.size() - 1) {
                FilterGroup nextGroup = filterGroups.get(indexOfCurrent + 1);

                scrollToGroup(nextGroup, true);
                // The strip is scrolled before selectFilter, so applyFilter then finds this group
                // already current and does not scroll to it again.
                selectFilter(nextGroup.filters.get(0));
            } else if (indexOfCurrent == filterGroups.size() - 1) {
                callSelectNone();
            }
        } else {
            FilterGroup nextGroup = filterGroups.get(0);
            scrollToGroup(nextGroup, true);
            selectFilter(filterGroups.get(0).filters.get(0));
        }
    }

    /**
     * Backward counterpart of selectNextGroup: from the first group it clears the selection, from
     * no selection at all it wraps to the last filter of the last group, and a filter with no
     * selected group also clears.
     */
    private void selectPreviousGroup() {
        if (filterGroups == null) {
            return;
        }

        if (getCurrentGroup() != null) {
            int indexOfCurrent = filterGroups.indexOf(getCurrentGroup());
            if (indexOfCurrent > 0) {
                FilterGroup previousGroup = filterGroups.get(indexOfCurrent - 1);
                if (previousGroup != null) {
                    scrollToGroup(previousGroup, true);

                    List<FilterBean> filters = previousGroup.filters;
                    selectFilter(filters.get(filters.size() - 1));
                }
            } else {
                callSelectNone();
            }
        } else if (isNoSelection()) {
            int lastIndex = filterGroups.size() - 1;
            if (lastIndex >= 0) {
                FilterGroup lastFilterGroup = filterGroups.get(lastIndex);

                if (lastFilterGroup != null) {
                    scrollToGroup(lastFilterGroup, true);

                    List<FilterBean> filters = lastFilterGroup.filters;
                    selectFilter(filters.get(filters.size() - 1));
                }
            }
        } else {
            callSelectNone();
        }
    }

    public boolean isNoSelection() {
        return getCurrentFilter() == null && getCurrentGroup() == null;
    }

    /**
     * Steps back one filter within the list the strip shows. In favourites and last-edit mode it
     * wraps from the first item to the last and returns true even when a one-item list leaves
     * nothing to move to. In group mode it returns false at a group's first filter, so
     * selectPreviousItem moves on to the previous group.
     */
    private boolean selectPreviousFilter() {
        FilterBean currentFilter = getCurrentFilter();
        if (currentFilter != null) {
            if (collectedFilters != null) {
                int indexOfCurrentInCollected = indexOfFilter(collectedFilters, currentFilter);
                int collectSize = collectedFilters.size();
                // Example with three favourites at indexes 0 to 2: from 2 it selects 1, from 0 it
                // wraps to 2; with a single favourite nothing is selected but true is still
                // returned.
                if (collectedMode && currentFilter.collected && indexOfCurrentInCollected != -1) {
                    if (indexOfCurrentInCollected > 0 && indexOfCurrentInCollected <= collectSize - 1) {
                        selectFilter(collectedFilters.get(indexOfCurrentInCollected - 1));
                    } else if (indexOfCurrentInCollected == 0 && collectSize != 1) {
                        selectFilter(collectedFilters.get(collectSize - 1));
                    }
                    return true;
                }
            }
            if (lastEditFilters != null) {
                int indexOfCurrentInLastEdit = indexOfFilter(lastEditFilters, currentFilter);
                int collectSize = lastEditFilters.size();
                if (lastEditMode && currentFilter.lastEdit && indexOfCurrentInLastEdit != -1) {
                    if (indexOfCurrentInLastEdit > 0 && indexOfCurrentInLastEdit <= collectSize - 1) {
                        selectFilter(lastEditFilters.get(indexOfCurrentInLastEdit - 1));
                    } else if (indexOfCurrentInLastEdit == 0 && collectSize != 1) {
                        selectFilter(lastEditFilters.get(collectSize - 1));
                    }
                    return true;
                }
            }

            if (filterGroups != null) {
                // A filter found in no group returns false, and the caller falls back to group
                // navigation.
                FilterGroup currentFilterGroup = FilterDataUtil.getGroup(filterGroups, currentFilter);
                if (currentFilterGroup == null) {
                    return false;
                }

                int indexOfCurrent = indexOfFilter(currentFilterGroup.filters, getCurrentFilter());
                if (indexOfCurrent > 0 && indexOfCurrent <= currentFilterGroup.filters.size() - 1) {
                    selectFilter(currentFilterGroup.filters.get(indexOfCurrent - 1));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Forward counterpart of selectPreviousFilter, wrapping from the last favourite or last-edit
     * item to the first; with no filter but a selected group it picks that group's first filter.
     */
    private boolean selectNextFilter() {
        FilterBean currentFilter = getCurrentFilter();
        FilterGroup currentGroup = getCurrentGroup();
        if (currentFilter != null) {
            if (collectedFilters != null) {
                int indexOfCurrentInCollected = indexOfFilter(collectedFilters, currentFilter);
                int collectSize = collectedFilters.size();
                if (collectedMode && currentFilter.collected && indexOfCurrentInCollected != -1) {

                    // Example with three favourites: from 0 it selects 1, from 1 it selects 2, and
                    // from 2 it wraps to 0.
                    if (indexOfCurrentInCollected >= 0 && indexOfCurrentInCollected < collectSize - 1) {
                        selectFilter(collectedFilters.get(indexOfCurrentInCollected + 1));
                    } else if (indexOfCurrentInCollected == collectSize - 1 && indexOfCurrentInCollected != 0) {
                        selectFilter(collectedFilters.get(0));
                    }
                    return true;
                }
            }

            if (lastEditFilters != null) {
                int indexOfCurrentInLastEdit = indexOfFilter(lastEditFilters, currentFilter);
                int collectSize = lastEditFilters.size();
                if (lastEditMode && currentFilter.lastEdit && indexOfCurrentInLastEdit != -1) {

                    if (indexOfCurrentInLastEdit >= 0 && indexOfCurrentInLastEdit < lastEditFilters.size() - 1) {
                        selectFilter(lastEditFilters.get(indexOfCurrentInLastEdit + 1));
                    } else if (indexOfCurrentInLastEdit == collectSize - 1 && indexOfCurrentInLastEdit != 0) {
                        selectFilter(lastEditFilters.get(0));
                    }
                    return true;
                }
            }

            if (filterGroups != null) {
                FilterGroup currentFilterGroup = FilterDataUtil.getGroup(filterGroups, currentFilter);
                if (currentFilterGroup == null) {
                    return false;
                }

                int indexOfCurrent = indexOfFilter(currentFilterGroup.filters, currentFilter);
                // At a group's last filter this returns false, so selectNextItem continues into
                // the next group.
                if (indexOfCurrent >= 0 && indexOfCurrent < currentFilterGroup.filters.size() - 1) {
                    selectFilter(currentFilterGroup.filters.get(indexOfCurrent + 1));
                    return true;
                }
            }
        } else {
            if (currentGroup != null) {
                selectFilter(currentGroup.filters.get(0));
                return true;
            }
        }

        return false;
    }

    /**
     * Tries a step inside the current list first and changes group only when that reports no move.
     */
    private void selectNextItem() {
        if (selectNextFilter()) {
            return;
        }
        selectNextGroup();
    }

    private void selectPreviousItem() {
        if (selectPreviousFilter()) {
            return;
        }
        selectPreviousGroup();
    }

    /**
     * Navigation reads the adapter's selection rather than the currentFilter field; null before
     * the adapter exists.
     */
    private FilterBean getCurrentFilter() {
        return filterAdapter == null ? null : filterAdapter.selectedFilter;
    }

    private FilterGroup getCurrentGroup() {
        return filterAdapter == null ? null : filterAdapter.selectedGroup;
    }

    /**
     * Saves the current filter as a last-edit entry, converting seek-bar progress into the
     * filter's own range. Example: progress 60, seek-bar max 100, filter max 1.0 gives a param of
     * 0.6, which syncLastEditIntensity turns back into 60. Hot-package filters get the "ho_"
     * prefix, as in toggleFavorite.
     */
    private void reportLastEdit() {
        if (currentFilter != null) {
            LastEditBean lastEditBean = new LastEditBean();
            String name = currentFilter.lutName;
            if (currentFilter.isHotPackageBean()) {
                name = "ho_" + currentFilter.lutName;
            }
            lastEditBean.setName(name);
            lastEditBean.setParams(new float[]{
                    currentFilter.intensityPro * 1.0f / intensitySeekBar.getMax() * currentFilter.max
            });
            if (ActionGuard.isPatternMode()) {
                LastEditStore.save(LastEditStore.CacheKey.CAM_PATTERN, lastEditBean);
            } else {
                LastEditStore.save(LastEditStore.CacheKey.CAM_FILTER, lastEditBean);
            }
        }
    }

    /**
     * The TipToast is built on first use and reused after that; its width is 35% of the screen,
     * e.g. 378 px on a 1080 px wide screen. Each call shows the text with a duration argument of
     * 1000.
     */
    public void showTip(String text) {
        if (TextUtils.isEmpty(text)) return;

        if (tipToast == null) {
            tipToast = new TipToast(activity);

            float imageWidth = ScreenUtils.getScreenWidth() * 0.35f;
            tipToast.setTextColor("#D98333");
            tipToast.setTextSize(18);
            tipToast.setBold(true);
            tipToast.setGravity(Gravity.CENTER, 9);
            tipToast.setWidth((int) imageWidth);
            tipToast.setBackgroundResource(R.drawable.xt_shape_bg_ccffffff_10dp);
            tipToast.setCenter(true);
        }

        tipToast.show(text, 1000);
    }

    public int getGroupOffset(FilterGroup filterGroup) {
        // Counts the strip items before the group's first filter. Example: with the none item
        // present and earlier groups of 5 and 7 filters, the third group starts at 1 + 5 + 7 = 13.
        int offset = 0;
        offset = filterAdapter.hasNoneItem() ? 1 : offset;
        for (FilterGroup group : filterGroups) {
            // Groups are matched by name; when no name matches, the result is the total item
            // count.
            if (group.name.equals(filterGroup.name)) {
                break;
            }
            offset += group.filters.size();
        }
        return offset;
    }

    /**
     * A filter that is still downloading is ignored, a downloaded one is applied, and a failed one
     * starts a new download; null and any other state do nothing.
     */
    private void selectFilter(FilterBean filter) {
        if (filter != null && filter.downloadState == DownloadState.ING) {
            return;
        }

        if (filter != null && filter.downloadState == DownloadState.SUCCESS) {
            applyFilter(filter);
            return;
        }

        if (filter != null && filter.downloadState == DownloadState.FAIL) {
            // The download callback is sent to the UI thread before onDownloadStateChanged, which
            // may then apply the filter; the item is redrawn right after the download starts.
            FilterDataUtil.download(filter, (key, current, total, state) -> ThreadUtils.runUiThread(() -> onDownloadStateChanged(state, filter)));

            int index = filterAdapter.getPosition(filter);
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Stores the result of instanceCopy() rather than the filter itself, which is why
     * onIntensityChanged writes the intensity to both this selection and currentFilter.
     */
    private void setAdapterCurrentFilter(FilterBean filter) {
        if (filterAdapter != null) {
            filterAdapter.selectedFilter = filter == null ? null : filter.instanceCopy();
        }
    }

    private void setAdapterCurrentGroup(FilterGroup filterGroup) {
        if (filterAdapter != null) {
            filterAdapter.selectedGroup = filterGroup;
        }
    }

    /**
     * Selects FilterHelper's default filter, or clears to none when it returns null, and hides the
     * pro tip either way; skipped when the panel is destroyed or groups are not loaded.
     */
    private void applyDefaultFilter() {
        if (isDestroyed()) return;

        if (filterGroups == null) {
            return;
        }

        FilterBean defaultFilter = FilterHelper.getDefaultFilter(filterGroups);
        if (defaultFilter != null) {
            selectFilter(defaultFilter);
        } else {
            callSelectNone();
        }
        showProTip(false);
    }

    private void refreshFilterItem(FilterBean filter) {
        // Filters the adapter gives no position for are skipped.
        int index = filterAdapter.getPosition(filter);
        if (index >= 0) {
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Highlights the group's tab, makes it the adapter's selected group, then snaps the strip so
     * the group's first item sits at the start with offset 0.
     */
    private void scrollToGroup(FilterGroup group, boolean selectTab) {
        scrollMenuToGroup(group, selectTab);
        filterAdapter.selectedGroup = group;
        int offset = getGroupOffset(group);
        if (menusLayoutManager != null) {
            menusLayoutManager.scrollToPositionWithOffset(offset, 0);
        }
        updateSeekBarVisibility();
    }

    /**
     * Maps a group to its tab index by name. Example: the second group (index 1) with the
     * last-edit tab present gives 1 + 2 = 3; a null or unknown group passes -1 to scrollTabTo.
     */
    private void scrollMenuToGroup(FilterGroup group, boolean selectTab) {
        for (int groupIndex = 0; groupIndex < filterGroups.size(); groupIndex++) {
            if (group == null) {
                break;
            }
            if (filterGroups.get(groupIndex).name.equals(group.name)) {
                scrollTabTo(groupIndex + getTabOffset(), selectTab);
                return;
            }
        }
        scrollTabTo(-1, selectTab);
    }

    // tabs placed before the groups: the favourites tab, plus the last-edit tab when present
    private int getTabOffset() {
        return hasLastEditGroup ? 2 : 1;
    }

    /**
     * Loads data first when needed and applies the default only on a successful load; once loaded,
     * the default is applied directly.
     */
    private void selectDefaultFilter() {
        if (!dataLoaded) {
            loadData(aBoolean -> {
                if (aBoolean) {
                    applyDefaultFilter();
                }
            });
        } else {
            applyDefaultFilter();
        }
    }

    /**
     * Progress is sent as a fraction of the seek-bar max, e.g. 45 of 100 gives 0.45; the pro tip
     * is re-checked because a new intensity changes isFilterAvailable's input.
     */
    private void onIntensityChanged(AdjustBubbleSeekBar seekBar) {
        FilterBean filter = getCurrentFilter();
        if (filter == null) return;

        if (currentFilter != null) {
            currentFilter.intensityPro = seekBar.getProgress();
        }
        filter.intensityPro = seekBar.getProgress();

        float progress = filter.intensityPro * 1.0f / seekBar.getMax();
        cameraController.getFilterController().setIntensity(progress);

        notifyEffectChanged();
        showProTip(!isFilterAvailable());
    }

    private boolean applyFilterFromIntent() {
        String filterName = getIntentFilterName();

        // Runs at most once per panel instance, since autoScrolled is only ever set to true.
        if (autoScrolled || TextUtils.isEmpty(filterName)) return false;

        autoScrolled = true;
        // The scroll and select are posted to menusRv so they run after data just given to the
        // adapter has been laid out, and are dropped if the panel was released in between.
        menusRv.post(() -> {
            if (isReleased()) {
                return;
            }
            menusRv.smoothScrollToMiddle(filterAdapter.getPositionByName(filterName));
            filterAdapter.selectByName(filterName);
        });

        return true;
    }

    /**
     * The seek bar is shown only while the panel is showing and a filter other than "Original" is
     * selected; INVISIBLE keeps its space in the layout.
     */
    private void updateSeekBarVisibility() {
        if (intensitySeekBar == null) return;

        FilterBean filter = getCurrentFilter();
        if (isShowing() && filter != null) {
            if ("Original".equals(filter.name)) {
                intensitySeekBar.setVisibility(View.INVISIBLE);
            } else {
                intensitySeekBar.setVisibility(View.VISIBLE);
            }
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until the panel shows and tabRv is bound. Index -1 with no child there scrolls
     * to the start; other indexes are scrolled to near the middle with offset half the screen
     * width minus 70dp, e.g. 540 - 210 = 330 px on a 1080 px screen at density 3.
     */
    private void scrollTabTo(int index, boolean selectTab) {
        if (!isShowing()) return;
        if (tabRv == null) return;

        tabAdapter.changeSelectPosition(index);

        View curItem = tabRv.getChildAt(index);
        if (curItem == null && index == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            tabLayoutManager.scrollToPositionWithOffset(index, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70));
        }

        if (selectTab) {
            // The none button follows the tab highlight only while a filter is selected: selected
            // at index -1, cleared otherwise.
            if (filterAdapter.selectedFilter != null) {
                noneIv.setSelected(index == -1);
            }
        }
    }

    // filter name passed in through the feature intent's panel map
    private String getIntentFilterName() {
        // Returns "" while data, adapters or the intent are not ready, and null when the entry is
        // missing or not a String; callers test with TextUtils.isEmpty, which treats both as
        // empty.
        if (filterGroups == null || tabAdapter == null || filterAdapter == null) {
            return "";
        }

        if (menusRv == null || activity.featureIntent == null || activity.featureIntent.panelMap == null) {
            return "";
        }
        Object filterNameObj = activity.featureIntent.panelMap.get("filterName");

        return filterNameObj instanceof String ? (String) filterNameObj : null;
    }

    /**
     * With no saved filter in the edit info it falls back to the default; otherwise it waits for
     * data and re-selects the saved filter from the loaded groups.
     */
    private void restoreFromEditInfo() {
        if (activity == null) return;

        CameraEditInfo editInfo = activity.getEditInfo();
        if (editInfo == null || editInfo.filterInfo == null || editInfo.filterInfo.filterBean == null) {
            selectDefaultFilter();
        } else {
            FilterInfo filterInfo = editInfo.filterInfo;
            loadData(dataLoad -> {
                // A filter name in the intent takes priority, and onPanelShow applies that name
                // instead.
                hasNameIntent = !TextUtils.isEmpty(getIntentFilterName());
                if (hasNameIntent) {
                    return;
                }

                if (!dataLoad) {
                    return;
                }

                FilterBean filterBean = filterInfo.filterBean;
                if (filterBean == null) {
                    return;
                }

                FilterGroup filterGroup = FilterDataUtil.getGroup(filterGroups, filterBean);
                if (filterGroup == null) {
                    return;
                }
                // The saved bean is looked up by name inside its group, so the instance from the
                // loaded groups is the one selected; only the intensity is copied from the saved
                // bean.
                FilterBean realFilterBean = filterGroup.filters.get(indexOfFilter(filterGroup.filters, filterBean));

                // A pro filter without VIP falls back to the default filter instead.
                if (realFilterBean.proBean() && !VipManager.getInstance().isVip()) {
                    selectDefaultFilter();
                    return;
                }

                // currentFilter is set before selectFilter, so isFilterAvailable checks this
                // filter even when it is not downloaded yet and applyFilter returns early.
                currentFilter = realFilterBean;
                realFilterBean.intensityPro = filterBean.intensityPro;
                selectFilter(realFilterBean);
                showProTip(!isFilterAvailable());
            });
        }
    }

    /**
     * Matches by name rather than identity, so a copy from another list or the adapter still finds
     * its entry; null entries are skipped and the first match wins.
     */
    private int indexOfFilter(List<FilterBean> filterList, FilterBean filter) {
        if (filter == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < filterList.size(); i++) {
            FilterBean currentFilter = filterList.get(i);
            if (currentFilter == null) {
                continue;
            }
            if (currentFilter.name.equals(filter.name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private boolean isFilterAvailable() {
        return FilterHelper.isUnlocked(currentFilter);
    }

    /**
     * Zero means not adjusted; applyFilter replaces 0 with 80, so any filter that was applied
     * counts as adjusted.
     */
    private boolean hasAdjustedIntensity(FilterBean filterBean) {
        return filterBean != null && filterBean.intensityPro != 0;
    }

    /**
     * Must run after initAdapters since it wires listeners and attaches both adapters; change
     * animations on the tab list are turned off so highlight changes redraw without the default
     * crossfade.
     */
    private void setupViews() {
        tabAdapter.setItemSpacing(ScreenUtils.dpToPx(2f));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) tabRv.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        filterAdapter.setItemListener(filterSelectListener);
        tabAdapter.setSelectListener(groupSelectListener);

        menusRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onMenuScrolled(recyclerView);
            }
        });

        menusLayoutManager = new SmartLinearLayoutManager(activity);
        menusLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menusRv.setLayoutManager(menusLayoutManager);
        menusRv.setAdapter(filterAdapter);

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabRv.setAdapter(tabAdapter);
    }

    /**
     * Built once and added to the activity's root view rather than the panel, constrained against
     * contrastIv; it starts at progress 100 and its visibility comes from updateSeekBarVisibility.
     */
    private void initIntensitySeekBar() {
        if (activity != null && intensitySeekBar == null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            intensitySeekBar.setSeekBarElevation(2);
            intensitySeekBar.setGapSize(ScreenUtils.dpToPx(7.0f));

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.e = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.l = activity.contrastIv.getId();
            layoutParams.h = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.i = activity.contrastIv.getId();
            // Right-to-left layouts swap the two margins, so the wider 63dp gap moves from the
            // right side to the left.
            if (LanguageUtils.isRtl()) {
                layoutParams.leftMargin = ScreenUtils.dpToPx(63.0f);
                layoutParams.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(15);
                layoutParams.rightMargin = ScreenUtils.dpToPx(63.0f);
            }
            activity.rootView.addView(intensitySeekBar, layoutParams);
            intensitySeekBar.setProgress(100);
            updateSeekBarVisibility();

            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    @Override
    public void refreshAdapter() {
        if (!isInitialized()) return;

        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    public boolean isAdjusting() {
        if (cameraController == null) {
            return false;
        }

        return cameraController.getFilterController().isAdjusting();
    }

    @OnClick(R.id.filter_none_iv)
    public void onClickNoneBtn() {
        callSelectNone();
    }

    /**
     * Resets to no filter: clears the adapter selection, shows the original image with a null
     * filter, selects the none button and drops currentFilter and currentPosition. The tab
     * highlight is cleared only outside favourites mode, so the favourites tab stays selected
     * there.
     */
    public void callSelectNone() {
        clearSelectionState();
        cameraController.getFilterController().setShowOrigin(true);
        cameraController.getFilterController().setFilter(null, 0);
        updateSeekBarVisibility();
        filterAdapter.notifyDataSetChanged();
        if (noneIv != null) {
            noneIv.setSelected(true);
        }
        currentFilter = null;
        currentPosition = -1;
        showProTip(!isFilterAvailable());

        if (!collectedMode) {
            tabAdapter.changeSelectPosition(-1);
        }

        if (showTips) {
            showTip(activity.getString(R.string.none));
        }

        notifyEffectChanged();
    }

    private void clearSelectionState() {
        setAdapterCurrentFilter(null);
        setAdapterCurrentGroup(null);
    }

    @Override
    public void fillEditInfo(CameraEditInfo output) {
        // Stores currentFilter itself; restoreFromEditInfo later looks it up by name in the loaded
        // groups and copies its intensity.
        output.filterInfo = new FilterInfo();
        output.filterInfo.filterBean = currentFilter;
    }

    @Override
    public void onShoot() {
        reportFilterEvent("_shoot");
    }

    @Override
    public void reportSave() {
        // Save analytics need a current filter; group and name events fire only for a non-zero
        // intensity, and only then is patternSaved set in pattern mode.
        if (currentFilter == null) return;

        reportFilterEvent("_save");
        if (hasAdjustedIntensity(currentFilter)) {
            if (ActionGuard.isPatternMode()) {
                EditAnalytics.camPatternSave(currentFilter.name);
            }else {
                if (!TextUtils.isEmpty(currentFilter.groupName)) {
                    EditAnalytics.camFilterGroupSave(currentFilter.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(currentFilter.name)) {
                    EditAnalytics.camFilterSave(currentFilter.name.replaceAll(" ", "_"));
                }
            }
            if (ActionGuard.isPatternMode()) {
                AppState.patternSaved = true;
            }
        }
    }

    @Override
    public void onTabModeChanged(int tabMode) {
        // Tab mode 0 turns on photo style in both adapters and picks the matching none icon; any
        // other value picks the other style.
        boolean isPhone = tabMode == 0;

        if (tabAdapter != null) {
            tabAdapter.setPhotoStyle(isPhone);
        }
        if (filterAdapter != null) {
            filterAdapter.setPhotoStyle(isPhone);
        }
        if (noneIv != null) {
            if (isPhone) {
                noneIv.setImageResource(R.drawable.cam_tab_btn_none2);
            } else {
                noneIv.setImageResource(R.drawable.xt_selector_filter_none);
            }
        }
    }

    public void onDownloadStateChanged(DownloadState downloadState, FilterBean filter) {
        int index = -1;
        // Handles a result only while the filter is still in the adapter's items and the activity
        // is alive.
        if (filterAdapter != null && filterAdapter.items != null) {
            index = indexOfFilter(filterAdapter.items, filter);
        }
        if (filter == null || downloadState == null || index == -1 || activity.isActivityDestroyed()) {
            return;
        }

        if (downloadState == DownloadState.SUCCESS) {
            // A reported success is accepted only after checkFiles passes; until then the state
            // stays as it was and nothing is applied.
            if (FilterDataUtil.checkFiles(filter)) {
                filter.downloadState = downloadState;
                applyFilter(filter);
            }
        } else if (downloadState == DownloadState.FAIL) {
            // A failure is stored on the filter and its item redrawn; the network error toast
            // appears only while the panel is showing.
            filter.downloadState = downloadState;
            refreshFilterItem(filter);
            if (isShowing()) {
                ToastUtils.showError(getString(R.string.net_error));
            }
        }
    }

    /**
     * Forces the next loadData to read groups, favourites and last-edit lists again; the adapters
     * keep their current data until then.
     */
    public void resetData() {
        dataLoaded = false;
        filterGroups = null;
    }

    @Override
    public boolean isProFilterLocked() {
        FilterBean filterBean = getCurrentFilter();
        // Locked only when the selected filter has a non-zero intensity, pro equal to 1, and the
        // user is not VIP.
        return hasAdjustedIntensity(filterBean) && filterBean.pro == 1
                && !VipManager.getInstance().isVip();
    }

    private void loadData(androidx.core.util.Consumer<Boolean> callback) {
        ThreadUtils.runBackground(() -> {
            // Reloads only when nothing is loaded yet or the groups are empty; pattern mode passes
            // 3 to loadGroups and uses the pattern keys, other modes pass 2 and the filter keys.
            if (!dataLoaded || filterGroups == null || filterGroups.isEmpty()) {
                if (ActionGuard.isPatternMode()) {
                    filterGroups = FilterDataUtil.loadGroups(3);
                    collectedFilters = FilterDataUtil.getCollectedFilters(filterGroups,
                            FavoriteStore.FavoriteType.CAM_PATTERN);
                    lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups, LastEditStore.CacheKey.CAM_PATTERN);
                } else {
                    filterGroups = FilterDataUtil.loadGroups(2);
                    collectedFilters = FilterDataUtil.getCollectedFilters(filterGroups,
                            FavoriteStore.FavoriteType.CAM_FILTER);
                    lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups, LastEditStore.CacheKey.CAM_FILTER);
                }

                hasLastEditGroup = !lastEditFilters.isEmpty();
            }

            // Each adapter gets its own copy of the list, so later changes to one list do not
            // alter the other or filterGroups.
            List<FilterGroup> filterGroupList = new ArrayList<>(filterGroups);
            List<FilterGroup> tabGroupList = new ArrayList<>(filterGroups);

            // Checked on both threads, so a panel destroyed during loading gets no data and the
            // callback is not called.
            if (isDestroyed()) {
                return;
            }

            ThreadUtils.runUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }

                if (filterAdapter != null) {
                    filterAdapter.setData(filterGroupList);
                }
                if (tabAdapter != null) {
                    tabAdapter.setData(tabGroupList);
                    tabAdapter.setHasLastEdit(hasLastEditGroup);
                    tabAdapter.refresh();
                }

                dataLoaded = true;
                if (callback != null) {
                    // The callback is only ever given true; a destroyed panel skips it instead.
                    callback.accept(Boolean.TRUE);
                }
            });
        });
    }

    @Override
    protected void onExit() {
        super.onExit();
        if (currentFilter == null) {
            return;
        }
        // Done analytics fire only outside pattern mode and only for a filter with a non-zero
        // intensity.
        if (hasAdjustedIntensity(currentFilter)) {
            if (!ActionGuard.isPatternMode()) {
                if (!TextUtils.isEmpty(currentFilter.groupName)) {
                    EditAnalytics.camFilterGroupDone(currentFilter.groupName.replaceAll(" ", "_"));
                }
                if (!TextUtils.isEmpty(currentFilter.name)) {
                    EditAnalytics.camFilterDone(currentFilter.name.replaceAll(" ", "_"));
                }
            }
        }
    }

    @Override
    protected void onResumed() {
        super.onResumed();
        // Re-applies the default filter on every resume, loading data first when needed.
        selectDefaultFilter();
    }

    @Override
    public void initViews() {
        initAdapters();
        initIntensitySeekBar();
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_filter_camera;
    }

    /**
     * Reacts only while this panel is the current one. It runs the focal-length animation on the
     * first offset after showing; later changes only record the offset.
     */
    @Override
    public void onPanelOffsetChanged(int offset) {
        if (activity == null) {
            return;
        }

        BasePanel curPanel = activity.currentPanel;
        if (curPanel == null || curPanel != this) {
            return;
        }

        // onPanelShow sets lastPanelOffset to -1 and then calls this method directly, so the
        // animation starts on that call when this panel is current.
        if (lastPanelOffset == -1) {
            lastPanelOffset = offset;
            animateFocalLengthTop(true);
        } else if (lastPanelOffset != offset) {
            lastPanelOffset = offset;
        }
    }

    private void animateFocalLengthTop(boolean show) {
        // Posted so the layout params are read after pending layout. Showing moves the label up by
        // 36.67dp only while the panel is showing; hiding moves it back down by the same amount.
        activity.focalLengthTv.post(() -> {
            ConstraintLayout.LayoutParams focalLayoutParams = (ConstraintLayout.LayoutParams) activity.focalLengthTv.getLayoutParams();
            if (show && isShowing()) {
                focalLayoutParams.topMargin -= ScreenUtils.dpToPx(36.67f);
                activity.focalLengthTv.setLayoutParams(focalLayoutParams);
            } else if (!show) {
                focalLayoutParams.topMargin += ScreenUtils.dpToPx(36.67f);
                activity.focalLengthTv.setLayoutParams(focalLayoutParams);
            }

            // contrastIv is visible only while showing, and the seek bar is constrained against
            // it.
            activity.contrastIv.setVisibility(show && isShowing() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onPanelTouch(MotionEvent event) {
        if (cameraController == null) {
            return;
        }

        // Holding a finger on the panel shows the unfiltered image; lifting it brings the filter
        // back.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cameraController.getFilterController().setShowOrigin(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            cameraController.getFilterController().setShowOrigin(false);
        }
    }

    @Override
    public void onRestore() {
        restoreFromEditInfo();
    }

    @Override
    public void onPanelStateChanged(int state) {
        super.onPanelStateChanged(state);

        // State changes within 300 ms of the last recorded click are ignored, so quick repeated
        // gestures do not skip several items.
        if (ClickThrottle.isFastClick(300)) {
            return;
        }

        // State 3 steps forward; every other state steps back.
        restoreSelection(3 == state);
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        // Reset before onPanelOffsetChanged is called below so the focal-length animation runs for
        // this showing.
        lastPanelOffset = -1;
        if (activity != null) {
            onTabModeChanged(activity.getTabMode());
            onPanelOffsetChanged(activity.getPanelOffset());
        }

        // The last-edit list is rebuilt on every show, so entries saved by onPanelClosed appear
        // next time; the tab adapter learns whether that tab exists.
        if (filterGroups != null) {
            if (ActionGuard.isPatternMode()) {
                lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups, LastEditStore.CacheKey.CAM_PATTERN);
            } else {
                lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups, LastEditStore.CacheKey.CAM_FILTER);
            }
            hasLastEditGroup = !lastEditFilters.isEmpty();
            if (tabAdapter != null) {
                tabAdapter.setHasLastEdit(hasLastEditGroup);
            }
        }

        updateSeekBarVisibility();

        // Tips are turned on from the first show onward, so name toasts appear for later
        // selections.
        showTips = true;
        showProTip(!isFilterAvailable());

        // Once data is ready, a filter name from the intent wins over scrolling back to the
        // current filter.
        loadData(dataLoad -> {
            hasNameIntent = !TextUtils.isEmpty(getIntentFilterName());

            if (hasNameIntent) {
                applyFilterFromIntent();
            } else {
                scrollToCurrentFilter();
            }
        });

        EventReporter.report("cam_filter", "4.2.0");
        EventReporter.report("cam_filter_menu_pop", "4.2.0");
        int cameraMode = activity.getModeManager().getMode();
        if (cameraMode == 0) {
            EventReporter.report("cam_photo_filter", "4.2.0");
            EventReporter.report("cam_photo_filter_menu_pop", "4.2.0");
        } else if (cameraMode == 1) {
            EventReporter.report("cam_video_filter", "4.2.0");
            EventReporter.report("cam_video_filter_menu_pop", "4.2.0");
        }
    }

    @Override
    protected void onPanelHide() {
        super.onPanelHide();
        panelView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPanelClosed() {
        super.onPanelClosed();
        // Closing saves the current filter and intensity as the newest last-edit entry, hides the
        // seek bar and moves the focal-length label back down.
        reportLastEdit();
        intensitySeekBar.setVisibility(View.INVISIBLE);

        EventReporter.report("cam_filter_menu_close", "4.2.0");
        int cameraMode = activity.getModeManager().getMode();
        if (cameraMode == 0) {
            EventReporter.report("cam_photo_filter_menu_close", "4.2.0");
        } else if (cameraMode == 1) {
            EventReporter.report("cam_video_filter_menu_close", "4.2.0");
        }
        animateFocalLengthTop(false);
    }

    /**
     * Reports per-mode events. Example: "_shoot" in mode 0 with filter "Soft" and non-zero
     * intensity sends cam_filter_shoot, cam_filter_Soft_shoot, cam_photo_filter_shoot and
     * cam_photo_filter_Soft_shoot; with zero intensity only cam_photo_filter_shoot goes out.
     */
    private void reportFilterEvent(String eventType) {
        if (eventType == null) return;

        int cameraMode = activity.getModeManager().getMode();
        boolean hasAdjustedIntensity = hasAdjustedIntensity(currentFilter);

        if (hasAdjustedIntensity) {
            EventReporter.report("cam_filter" + eventType, "4.2.0");
            EventReporter.report("cam_filter_" + currentFilter.name + eventType, "4.2.0");
        }

        if (cameraMode == 0) {
            EventReporter.report("cam_photo_filter" + eventType, "4.2.0");
            if (hasAdjustedIntensity) {
                EventReporter.report("cam_photo_filter_" + currentFilter.name + eventType, "4.2.0");
            }
        } else if (cameraMode == 1) {
            EventReporter.report("cam_video_filter" + eventType, "4.2.0");
            if (hasAdjustedIntensity) {
                EventReporter.report("cam_video_filter_" + currentFilter.name + eventType, "4.2.0");
            }
        }
    }

    @Override
    protected void onInit() {
        // Order matters: the layout is set for the mode, adapters must exist before setupViews
        // attaches them, and the seek bar comes last.
        noneIv.setSelected(true);
        updateLayoutForMode();
        initAdapters();
        setupViews();
        initIntensitySeekBar();
    }

    private void initAdapters() {
        // Created lazily because both onInit and initViews call this; the null checks keep a
        // second call from replacing adapters that already hold data and listeners.
        if (filterAdapter == null) {
            filterAdapter = new FilterAdapter(false, false, true);
        }
        if (tabAdapter == null) {
            tabAdapter = new GroupTabAdapter<FilterGroup>() {
                @Override
                protected String getItemName(FilterGroup group) {
                    return group.getDisplayNameByLanguage();
                }
            };
            tabAdapter.setPhotoStyle(true);
        }
    }

    public void updateLayoutForMode() {
        // Pattern mode uses a 105dp panel with the strip pulled 15dp lower and hides the none
        // button; other modes use 120dp, a 5dp bottom margin and show the none button.
        if (!isInitialized()) return;
        ViewGroup.LayoutParams panelLayoutParams = clPanel.getLayoutParams();
        ViewGroup.MarginLayoutParams rvMarginParams = (ViewGroup.MarginLayoutParams) menusRv.getLayoutParams();

        if (ActionGuard.isPatternMode()) {
            panelLayoutParams.height = ScreenUtils.dpToPx(105);
            rvMarginParams.bottomMargin = -ScreenUtils.dpToPx(15);

            rlFilterNone.setVisibility(View.GONE);
        } else {
            panelLayoutParams.height = ScreenUtils.dpToPx(120);
            rvMarginParams.bottomMargin = ScreenUtils.dpToPx(5);

            rlFilterNone.setVisibility(View.VISIBLE);
        }

        panelView.setLayoutParams(panelLayoutParams);
    }
}
