/*
 * Lets the user pick a color filter and its strength for the video being edited, keeping the
 * choice as filter segments (target index 0) in the shared SegmentPool and redrawing after each
 * change. List taps, group tabs and next/previous swipes on an overlay control all lead to
 * playFilter and applyFilter, which find or create the segment under the playhead, write the bean
 * and intensity into it through syncCurrentSegment, and snapshot every filter segment onto a local
 * step stack. State is shared through currentSegment, currentFilter and the
 * favoriteMode/lastEditMode flags, which choose whether the adapter shows all groups, favorites or
 * last-edited filters. onShowPanel must push the activity's current step as the stack's base
 * before any pushStep; onCancel re-applies that base, and onDone hands the top snapshot to the
 * activity only if it is a different object.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.adapter.GroupTabAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.manager.FavoriteStore;
import com.weltetec.xt.manager.LastEditStore;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.resource.FilterDataUtil;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FilterEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.type.PanelType;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Panel for edit type 6; every SegmentStep it builds or applies carries that same type, the value
 * getEditType returns.
 */
@SuppressLint("NonConstantResourceId")
public class EditFilterPanel extends BaseEditPanel {
    /**
     * Set on the first show only, so the filter-enter analytics event is logged once per panel
     * instance rather than on every show.
     */
    private boolean entered = false;

    /**
     * Horizontal strip of filter items; while it scrolls in full-list mode, the group tab follows
     * the group of the visible items.
     */
    @BindView(R.id.rv_menus)
    SmartRecyclerView menusRv;
    @BindView(R.id.rv_tabs)
    RecyclerView tabRv;
    /**
     * Its selected state means the segment under the playhead has no filter; updateNoneState and
     * selectTab drive it.
     */
    @BindView(R.id.iv_none)
    ImageView noneIv;

    // 滤镜分类
    public GroupTabAdapter<FilterGroup> groupTabAdapter;
    // 滤镜列表
    public FilterAdapter filterAdapter;
    /**
     * Found in the activity's root view, not in this panel's stub, so onHidePanel has to hide it
     * explicitly.
     */
    AdjustBubbleSeekBar seekBar;

    private SmartLinearLayoutManager menuLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;

    /**
     * Undo/redo stack for one panel session: onShowPanel pushes the activity's current step as its
     * base, each pushStep adds a snapshot, and onCancel and onDone clear it.
     */
    private final StepStacker<SegmentStep<FilterEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Intensity per filter name as a 0..1 fraction of the seek bar max, written after a drag or an
     * undo/redo; cleared in onHidePanel, so it lasts one session.
     */
    private final HashMap<String, Float> intensityCache = new HashMap<>();

    /**
     * Overlay above the video that reports next/previous swipes; created once by initFilterControl
     * and only shown or hidden afterwards.
     */
    private FilterControlView filterControlView;
    /**
     * Filter segment under the playhead on target 0, or null when none covers it; replaced only
     * through updateCurrentSegment, createFirstSegment and deleteSegment.
     */
    private EditSegment<FilterEditInfo> currentSegment;
    /**
     * Filter shown as selected; null means "none", which hides the seek bar and lets clickNone
     * return early.
     */
    private FilterBean currentFilter;
    /**
     * Filled on a background thread by loadData and null until then; findFilter, getGroupPosition
     * and selectGroup iterate it without a null check.
     */
    private List<FilterGroup> filterGroups;
    private List<FilterBean> favoriteFilters;
    private List<FilterBean> lastEditFilters;
    /**
     * The code always sets one of these two false when it sets the other true, so at most one
     * special list is shown at a time.
     */
    private boolean favoriteMode;
    private boolean lastEditMode;
    /**
     * Keeps the feature intent's filter name from being applied more than once; set only after a
     * name is actually found.
     */
    private boolean filterNameApplied;
    /**
     * Recomputed by updateProState from the pool's segments and returned by isUsingPro.
     */
    private boolean hasProFilter;

    /**
     * True from the end of onShowPanel until onCancel or onDone; gates the floating filter-name
     * tip.
     */
    private boolean showTip;
    private TipToast tipToast;
    /**
     * True when a last-edit list exists; it adds an extra leading tab, which changes both
     * getTabOffset and which tab index the tab listener treats as last-edit.
     */
    private boolean hasLastEdit;


    public EditFilterPanel(VideoEditActivity activity) {
        super(activity);
        // The seek bar lives in the activity layout, so it can be looked up here before the
        // panel's own views are bound.
        seekBar = activity.rootView.findViewById(R.id.sb_bottom_unidirectional_tone);
    }

    /**
     * Handles a swipe from the overlay. It reads the filter from the segment under the playhead
     * rather than currentFilter, drops out of favorites or last-edit mode when that filter is not
     * in the shown list, and then steps forward or back.
     */
    private void onFilterChanged(boolean next) {
        // Before loadData has filled the adapter there is nothing to step through, so swipes are
        // ignored.
        if (filterAdapter == null || filterAdapter.items == null) {
            return;
        }

        activity.onFilterSwitch();

        long currentTime = videoEditor.getCurrentPosition();
        EditSegment<FilterEditInfo> segment = SegmentPool.getInstance().findContainTimeFilterSegment(currentTime, 0);
        FilterBean _currentFilter = segment != null ? segment.editInfo.getFilterBean() : null;
        // No filter under the playhead: the special lists have nothing to step from, so the full
        // group list comes back and selectNext starts from the first group.
        if (_currentFilter == null) {
            favoriteMode = false;
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }
        // Lists are matched by filter name through indexOfFilter, so a segment's bean matches its
        // list entry even when it is another object.
        int index = indexOfFilter(favoriteFilters, _currentFilter);
        if (_currentFilter != null && favoriteMode && index == -1) {
            favoriteMode = false;
            filterAdapter.setData(filterGroups);
        }

        int lastEditIndex = indexOfFilter(lastEditFilters, _currentFilter);
        if (_currentFilter != null && lastEditMode && lastEditIndex == -1) {
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
        }
        // Swiping back from "none" does nothing, because selectPrev returns on a null filter.
        if (next) {
            selectNext(_currentFilter);
        } else {
            selectPrev(_currentFilter);
        }
    }

    /**
     * Maps a group to its tab by name, shifted past the leading special tabs; with a last-edit
     * tab, group 0 becomes tab 2, and an unknown group selects tab -1.
     */
    private void selectGroup(FilterGroup groupSelected) {
        for (int i = 0; i < filterGroups.size(); i++) {
            if (filterGroups.get(i).name.equals(groupSelected.name)) {
                selectTab(i + getTabOffset());
                return;
            }
        }
        selectTab(-1);
    }

    /**
     * Adds or removes a filter from favorites in FavoriteStore, on the clicked bean and on its
     * counterpart found by group and lut name, and refreshes whichever list is shown.
     */
    private void toggleFavorite(int position, FilterBean filterBean) {
        ClickThrottle.record();
        // Favorite keys are the lut name, with "ho_" prefixed for hot-package beans, e.g. lut "A"
        // becomes "ho_A".
        String favKey = filterBean.lutName;
        if (filterBean.isHotPackageBean()) {
            favKey = "ho_" + favKey;
        }
        FilterBean orginFilterBean = findFilter(filterBean.groupName, filterBean.lutName);
        if (filterBean.collected) {
            // 取消收藏
            String removeKey = !favKey.startsWith("ho_") ? "ho_" + favKey : favKey;
            FavoriteStore.remove(FavoriteStore.FavoriteType.FILTER, removeKey);
            FavoriteStore.remove(FavoriteStore.FavoriteType.FILTER, filterBean.lutName);

            if (orginFilterBean != null) {
                orginFilterBean.collected = false;
            }
            filterBean.collected = false;
            // Both objects are removed because the favorites list may hold either the clicked bean
            // or its group-list counterpart.
            favoriteFilters.remove(orginFilterBean);
            favoriteFilters.remove(filterBean);
            // In favorite mode the list itself changed, so it is rebuilt; otherwise only the two
            // rows' heart states need redrawing.
            if (favoriteMode) {
                filterAdapter.setFavoriteData(favoriteFilters);
            } else {
                filterAdapter.notifyItemChanged(filterAdapter.getPosition(orginFilterBean));
                filterAdapter.notifyItemChanged(position);
            }

            EventReporter.report("filter_" + filterBean.groupName + "_" + filterBean.name + "_unfavor", "3.4.0");
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            // 添加收藏
            if (favoriteFilters.size() < 10) {
                EventReporter.report("filter_" + filterBean.groupName + "_" + filterBean.name + "_favor", "3.4.0");
                FavoriteStore.add(FavoriteStore.FavoriteType.FILTER, favKey);

                filterBean.collected = true;
                if (orginFilterBean != null) {
                    orginFilterBean.collected = true;
                }
                // New favorites go to the front, so the favorites list reads newest first.
                favoriteFilters.add(0, filterBean);
                if (favoriteMode) {
                    filterAdapter.setFavoriteData(favoriteFilters);
                } else {
                    filterAdapter.notifyItemChanged(filterAdapter.getPosition(orginFilterBean));
                    filterAdapter.notifyItemChanged(position);
                }

                ToastUtils.show(getString(R.string.collect_to_favourite));
            } else {
                ToastUtils.show(getString(R.string.collect_up));
            }
        }
    }

    /**
     * Same name lookup as the one-argument version, but passes fromRv through to selectTab, which
     * uses it to decide whether to touch the none icon.
     */
    private void selectGroup(FilterGroup groupSelected, boolean fromRv) {
        for (int i = 0; i < filterGroups.size(); i++) {
            if (filterGroups.get(i).name.equals(groupSelected.name)) {
                selectTab(i + getTabOffset(), fromRv);
                return;
            }
        }
        selectTab(-1, fromRv);
    }

    /**
     * Loads groups, favorites and last-edit filters off the UI thread, then fills both adapters on
     * the UI thread with their own copies of the group list.
     */
    private void loadData() {
        ThreadUtils.runBackground(() -> {
            filterGroups = FilterDataUtil.loadGroups(1);
            favoriteFilters = FilterDataUtil.getCollectedFilters(filterGroups);
            lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups);
            hasLastEdit = !lastEditFilters.isEmpty();
            List<FilterGroup> filterGroupList = new ArrayList<>(filterGroups);
            List<FilterGroup> tabs = new ArrayList<>(filterGroups);
            // Released is checked before posting and again inside the posted block, because the
            // panel can be released while either step waits.
            if (isReleased()) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (isReleased()) {
                    return;
                }
                filterAdapter.setData(filterGroupList);
                groupTabAdapter.setData(tabs);

                groupTabAdapter.setHasLastEdit(hasLastEdit);
                // Runs again here because the call at the end of onShowPanel returns early while
                // filterGroups is still null.
                applyFeatureFilter();
            });
        });
    }

    private void updateStepButtons() {
        // Undo is enabled while the stack has an earlier entry and redo while it has a later one.
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Builds the swipe overlay once, full size (-1 is MATCH_PARENT), after passing the renderer's
     * four-value display area to the activity's transform helper that the overlay then uses.
     */
    private void initFilterControl() {
        if (filterControlView == null) {
            filterControlView = new FilterControlView(activity);
            FrameLayout.LayoutParams filterControlLp = new FrameLayout.LayoutParams(-1, -1);
            int[] ints = videoEditor.getRenderHelper().getDisplayArea();
            activity.getTransformHelper().setDisplayArea(ints[0], ints[1], ints[2], ints[3]);
            filterControlView.setTransformHelper(activity.getTransformHelper());
            filterControlView.setVisibility(View.VISIBLE);
            getControlLayout().addView(filterControlView, filterControlLp);
            filterControlView.setFilterChangeListener(filterChangeListener);
        }
    }

    /**
     * Creates the filter and group-tab adapters, gives both lists horizontal layout managers, and
     * links the filter strip's scrolling to the selected tab.
     */
    private void initRecyclerViews() {
        filterAdapter = new FilterAdapter(true, true, false);
        groupTabAdapter = new GroupTabAdapter<FilterGroup>() {
            @Override
            protected String getItemText(FilterGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupTabAdapter.setItemMargin(ScreenUtils.dpToPx(2.0f));
        ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);

        menuLayoutManager = new SmartLinearLayoutManager(activity);
        menuLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menusRv.setLayoutManager(menuLayoutManager);
        menusRv.setAdapter(filterAdapter);

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabRv.setAdapter(groupTabAdapter);

        filterAdapter.setItemListener(filterItemListener);
        groupTabAdapter.setSelectListener(menuSelectListener);
        // Keeps the selected group tab in step with the strip; skipped in favorite and last-edit
        // modes because those lists are not ordered by group.
        menusRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager _manager = recyclerView.getLayoutManager();
                if (_manager instanceof LinearLayoutManager && !favoriteMode && !lastEditMode) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) _manager;
                    //获取最后一个可见view的位置
                    int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    //获取第一个可见view的位置
                    int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                    // itemLast holds the group at the first visible position and iteFirst the one
                    // at the last; when they differ, the middle item decides, e.g. visible 4..12
                    // gives position 8.
                    FilterGroup itemLast = filterAdapter.getGroupAt(firstItemPosition);
                    FilterGroup iteFirst = filterAdapter.getGroupAt(lastItemPosition);
                    if (itemLast != iteFirst) {
                        int middleItemPosition = (firstItemPosition + lastItemPosition) / 2;
                        FilterGroup newGroup = filterAdapter.getGroupAt(middleItemPosition);
                        if (newGroup != null) {
                            selectGroup(newGroup);
                        }
                    } else {
                        selectGroup(itemLast);
                    }
                }
            }
        });
    }

    /**
     * Starts at 100, then updateSeekBarVisibility hides the bar unless a filter is current.
     */
    private void initSeekBar() {
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setSeekBarListener(seekBarListener);
        seekBar.setProgress(100);
        updateSeekBarVisibility();
    }

    private void initViews() {
        // Nothing is chosen when the panel is built, so "none" starts selected.
        noneIv.setSelected(true);
        initRecyclerViews();
        initFilterControl();
        initSeekBar();
    }

    /**
     * Steps forward inside the list being shown and returns true when it handled the step. In
     * favorite or last-edit mode the step stays in that list; at its end nothing is played, but it
     * still returns true, so no group jump happens. In the full list it returns false at a group's
     * end, so selectNext moves to the next group.
     */
    private boolean nextInList(FilterBean filter) {
        if (filter != null) {
            int index = indexOfFilter(favoriteFilters, filter);
            if (favoriteMode && filter.collected && index != -1) {
                if (index >= 0 && index < favoriteFilters.size() - 1) {
                    index++;
                    playFilter(favoriteFilters.get(index));
                }
                // The first flag is true while there is a later item and the second while there is
                // an earlier one; e.g. 3 favorites, index 1 moves to 2 and gives (false, true).
                filterControlView.setSwitchEnabled(index < favoriteFilters.size() - 1, index != 0);
                return true;
            } else {
                index = indexOfFilter(lastEditFilters, filter);
                if (lastEditMode && filter.lastEdit && index != -1) {
                    if (index >= 0 && index < lastEditFilters.size() - 1) {
                        index++;
                        playFilter(lastEditFilters.get(index));
                    }
                    filterControlView.setSwitchEnabled(index < lastEditFilters.size() - 1, index != 0);
                    return true;
                }
            }
            // Full-list case: the next filter in the same group, looked up by name.
            FilterGroup g = FilterDataUtil.findGroupOfFilter(filterGroups, filter);
            if (g == null) {
                return false;
            }
            int i = indexOfFilter(g.filters, filter);
            if (i >= 0 && i < g.filters.size() - 1) {
                playFilter(g.filters.get(i + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the first filter of the next group. With no known group, such as after "none", it
     * starts at the first filter of the first group; at the last group it does nothing.
     */
    private void nextGroup(FilterBean filter) {
        if (filterGroups == null || filterGroups.isEmpty()) {
            return;
        }
        FilterGroup g = findGroup(filter);
        if (g != null) {
            int i = filterGroups.indexOf(g);
            if (i >= 0 && i < filterGroups.size() - 1) {
                g = filterGroups.get(i + 1);
                scrollToGroup(g, false);
                playFilter(g.filters.get(0));
            }
        } else {
            g = filterGroups.get(0);
            scrollToGroup(g, false);
            playFilter(filterGroups.get(0).filters.get(0));
        }
    }

    /**
     * Mirror of nextInList: steps back inside the shown list, and in the full list returns false
     * at a group's first filter so prevGroup can move on.
     */
    private boolean prevInList(FilterBean filter) {
        if (filter != null) {
            int index = indexOfFilter(favoriteFilters, filter);
            if (favoriteMode && filter.collected && index != -1) {
                // Already at the list's first item: index stays 0, nothing plays, and the switches
                // are still refreshed with prev disabled.
                if (index > 0 && index <= favoriteFilters.size() - 1) {
                    index--;
                    playFilter(favoriteFilters.get(index));
                }
                filterControlView.setSwitchEnabled(index < favoriteFilters.size() - 1, index != 0);
                return true;
            } else {
                index = indexOfFilter(lastEditFilters, filter);
                if (lastEditMode && filter.lastEdit && index != -1) {
                    if (index > 0 && index <= lastEditFilters.size() - 1) {
                        index--;
                        playFilter(lastEditFilters.get(index));
                    }
                    filterControlView.setSwitchEnabled(index < lastEditFilters.size() - 1, index != 0);
                    return true;
                }
            }
            FilterGroup g = FilterDataUtil.findGroupOfFilter(filterGroups, filter);
            if (g == null) {
                return false;
            }
            int i = indexOfFilter(g.filters, filter);
            if (i > 0 && i <= g.filters.size() - 1) {
                playFilter(g.filters.get(i - 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the last filter of the previous group. From the first group, or without a group, it
     * falls through to callSelectNone, so swiping back past the very first filter lands on "none".
     */
    private void prevGroup(FilterBean filter) {
        if (filter != null) {
            FilterGroup g = findGroup(filter);
            if (g != null) {
                int i = filterGroups.indexOf(g);
                if (i > 0) {
                    g = filterGroups.get(i - 1);
                    if (g != null) {
                        scrollToGroup(g, false);
                        playFilter(g.filters.get(g.filters.size() - 1));
                    }
                    return;
                }
            }
        }

        callSelectNone();
    }

    /**
     * Needs a prepared editor. On success the new segment is recorded with pushStep; the
     * "filter_add" event is sent whether or not a segment was created.
     */
    private void addFilterSegment() {
        if (videoEditor == null || !videoEditor.isPrepared()) {
            return;
        }
        activity.stopVideo();

        boolean created = createFirstSegment();
        if (created) {
            onSegmentAdded();
            pushStep();
        } else {
            EventReporter.report("filter_add_fail", "4.7.0");
        }

        EventReporter.report("filter_add", "4.7.0");
    }

    /**
     * Called on done. The top snapshot goes to the activity only when it is not the very base
     * object pushed in onShowPanel, so a session without changes adds no step. The peek is taken
     * before clear() empties the stack.
     */
    private void restoreStep() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();

        if (currentStep == null || currentStep == activity.getCurrentStep(6)) {
            return;
        }
        activity.addEditStep(currentStep);
    }

    /**
     * Records every filter segment as instanceCopy(true) results rather than the pool's own
     * objects, under edit type 6, then refreshes undo/redo.
     */
    private void pushStep() {
        List<EditSegment<FilterEditInfo>> filterSegments = SegmentPool.getInstance().getFilterSegmentList();
        List<EditSegment<FilterEditInfo>> backupSegments = new ArrayList<>(filterSegments.size());
        for (EditSegment<FilterEditInfo> segment : filterSegments) {
            EditSegment<FilterEditInfo> _segment = segment.instanceCopy(true);
            backupSegments.add(_segment);
        }
        SegmentStep<FilterEditInfo> segmentStep = new SegmentStep<>(6, backupSegments, 0);
        stepStacker.push(segmentStep);
        updateStepButtons();
    }

    /**
     * Puts instanceCopy(true) of the step's segment into the pool, so the stored step object is
     * not the one the pool holds. The track view is drawn as main only for target 0 while the
     * panel is showing.
     */
    private void addSegment(EditSegment<FilterEditInfo> segment) {
        SegmentPool.getInstance().addFilterSegment(segment.instanceCopy(true));
        FilterEditInfo editInfo = segment.editInfo;
        boolean isMainTrack = editInfo.targetIndex == 0 && isShowing();
        activity.getSegmentHelper().addSegmentView(segment.id, segment.startTime, segment.endTime, videoEditor.getDuration(), isMainTrack, false);
    }

    /**
     * Makes the pool match a step by id: ids in both are updated in place, ids only in the step
     * are added, and ids only in the pool are deleted. E.g. pool {1,2} and step {2,3} update 2,
     * add 3 and delete 1. A null step, or a step with null segments, removes every filter segment.
     */
    private void applyStep(SegmentStep<FilterEditInfo> segmentStep) {
        // Ids are captured before any add, so a segment added from the step is never considered
        // for deletion.
        List<Integer> segIds = SegmentPool.getInstance().findFilterSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<FilterEditInfo> segment : segmentStep.segments) {
                boolean existed = false;
                for (int segId : segIds) {
                    if (segment.id == segId) {
                        existed = true;
                        break;
                    }
                }
                if (existed) {
                    updateSegment(segment);
                } else {
                    addSegment(segment);
                }
            }

            for (int segId : segIds) {
                boolean existed = segmentStep.isExistId(segId);
                if (!existed) {
                    deleteSegment(segId);
                }
            }

            updateEditState(isShowing());
            requestRender();
            return;
        }
        for (int segId : segIds) {
            deleteSegment(segId);
        }
        updateEditState(isShowing());
        requestRender();
    }

    private void clearSelection() {
        if (filterAdapter != null) {
            filterAdapter.setSelected(null);
        }
    }

    /**
     * Stores one LastEditBean per segment that has a filter, naming Hot-group filters with the
     * "ho_" prefix used for favorite keys. The single parameter is the seek bar's current position
     * as a fraction, e.g. 60 of 100 stores 0.6.
     */
    private void saveLastEdits() {
        List<EditSegment<FilterEditInfo>> segments = SegmentPool.getInstance().getFilterSegmentList();
        for (EditSegment<FilterEditInfo> segment : segments) {
            if (segment.editInfo == null || segment.editInfo.getFilterBean() == null) {
                continue;
            }
            FilterBean filterBean = segment.editInfo.getFilterBean();

            LastEditBean lastEditBean = new LastEditBean();
            String name = filterBean.lutName;
            if ("Hot".equals(filterBean.groupName)) {
                name = "ho_" + filterBean.lutName;
            }
            lastEditBean.setName(name);
            lastEditBean.setParams(new float[]{seekBar.getProgress() / (float) seekBar.getMax()});
            LastEditStore.save(LastEditStore.CacheKey.FILTER, lastEditBean);
        }
    }

    /**
     * Central apply path: only fully downloaded filters are used. It stops playback, finds or
     * creates the segment under the playhead, scrolls the strip, writes the filter into the
     * segment and sets the seek bar. fromSeek forces the scroll even when the name is unchanged.
     */
    private void applyFilter(FilterBean filterBean, boolean fromSeek) {
        if (filterBean == null || filterAdapter == null) {
            return;
        }
        if (filterBean.downloadState != DownloadState.SUCCESS || videoEditor == null) {
            return;
        }

        activity.stopVideo();

        long currentTime = getCurrentTime();
        updateCurrentSegment(currentTime);
        // No segment under the playhead: addFilterSegment tries to create one; if that fails too,
        // nothing is applied.
        if (currentSegment == null) {
            addFilterSegment();
        }
        if (currentSegment == null) {
            return;
        }

        if ("Hot".equals(filterBean.groupName)) {
            EventReporter.logSelect("filter_hot", "2.5.0");
            EventReporter.logSelect("filter_popular_" + filterBean.name, "2.5.0");
        }
        EventReporter.logSelect("filter_" + filterBean.groupName + "_" + filterBean.name, "1.8.0");

        // Groups not loaded yet: only mark the item, since scrollToFilter needs filterGroups.
        if (filterGroups == null) {
            filterAdapter.setSelected(filterBean);
        } else if (currentFilter == null || !filterBean.name.equals(currentFilter.name) || fromSeek) {
            // Runs before currentFilter is replaced, so scrollToFilter compares the new filter's
            // group with the previous filter's and moves the tab only on a group change.
            scrollToFilter(filterBean);
        }
        currentFilter = filterBean;

        if (showTip) {
            showTip(filterBean.getDisplayNameByLanguage());
        }

        syncCurrentSegment();

        updateNoneState();
        updateProState();

        updateSeekBarVisibility();
        // The bar shows the bean's default unless this session cached a value for the name; e.g.
        // cached 0.4 with max 100 shows 40.
        int progress = filterBean.intensityPro;
        String key = filterBean.name;
        Float intensity = intensityCache.get(key);
        if (intensity != null) {
            progress = (int) (intensity * seekBar.getMax());
        }
        seekBar.updateProgress(progress, false);
        if (filterGroups != null) {
            // Next is disabled only on the very last filter of all groups; previous stays enabled,
            // since stepping back from the first filter reaches "none".
            filterControlView.setSwitchEnabled(!FilterDataUtil.isLastFilter(filterGroups, currentFilter), true);
        }
    }

    /**
     * With a null filter nextInList returns false, so nextGroup starts from the first filter of
     * the first group.
     */
    private void selectNext(FilterBean filter) {
        if (nextInList(filter)) {
            return;
        }

        nextGroup(filter);
    }

    private void selectPrev(FilterBean filter) {
        if (filter == null) {
            return;
        }

        if (prevInList(filter)) {
            return;
        }

        prevGroup(filter);
    }

    /**
     * Acts only on a bean of the last-edit list itself, not on a segment's copy of one. The
     * last-edit params hold a 0..1 fraction; for example, 0.75 with a max of 100 gives
     * intensityPro 75.
     */
    private void syncLastEditIntensity(FilterBean filterBean) {
        if (lastEditMode && filterBean != null) {
            for (FilterBean filter : lastEditFilters) {
                if (filter == filterBean) {
                    filterBean.intensityPro = (int) (filter.lastEditBean.getParams()[0] * seekBar.getMax());
                }
            }
        }
    }

    private void setSegmentsVisible(boolean visible) {
        // Only segments on target 0 are shown or hidden.
        List<Integer> segIds = SegmentPool.getInstance().findFilterSegmentsId(0);
        activity.getSegmentHelper().showSegmentViews(segIds, visible, -1);
    }

    /**
     * Creates a segment from time 0 up to the start of the next filter segment on target 0, or to
     * the full duration; e.g. duration 10000 with the next segment starting at 4000 gives 0..4000.
     * If one already covers time 0, a copy of it (instanceCopy(false)) with those times is used.
     * The new segment is drawn selected and becomes currentSegment.
     */
    private boolean createFirstSegment() {
        long duration = videoEditor.getDuration();
        EditSegment<FilterEditInfo> nextSegment = SegmentPool.getInstance().findNextFilterSegment(0, 0);
        long endTime = nextSegment != null ? nextSegment.startTime : duration;
        // canAddSegment may refuse the range, in which case nothing is added and applyFilter gives
        // up.
        boolean accept = canAddSegment(0, endTime);
        if (!accept) {
            return false;
        }
        EditSegment<FilterEditInfo> poolSegment = SegmentPool.getInstance().findContainTimeFilterSegment(0, 0);
        EditSegment<FilterEditInfo> editSegment = null;
        if (poolSegment != null) {
            editSegment = poolSegment.instanceCopy(false);
            editSegment.startTime = 0;
            editSegment.endTime = endTime;
        } else {
            editSegment = new EditSegment<>();
            editSegment.startTime = 0;
            editSegment.endTime = endTime;
            FilterEditInfo editInfo = new FilterEditInfo();
            editInfo.targetIndex = 0;
            editSegment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addFilterSegment(editSegment);
        activity.getSegmentHelper().addSelectedSegmentView(editSegment.id, editSegment.startTime, editSegment.endTime, duration, true);
        currentSegment = editSegment;
        return true;
    }

    /**
     * Pushes the activity's current filter step unchanged; restoreStep later compares by identity
     * with this same object to tell whether anything changed.
     */
    private void pushCurrentStep() {
        SegmentStep<FilterEditInfo> currentStep = (SegmentStep<FilterEditInfo>) activity.getCurrentStep(6);
        stepStacker.push(currentStep);
    }

    /**
     * Caches the segment filter's intensity as a fraction by name; e.g. intensityPro 80 with max
     * 100 stores 0.8, which applyFilter later turns back into 80.
     */
    private void rememberIntensity() {
        if (currentSegment != null && currentSegment.editInfo != null) {
            FilterBean filterBean = currentSegment.editInfo.getFilterBean();
            if (filterBean == null) {
                return;
            }
            String key = filterBean.name;
            float intensity = filterBean.intensityPro * 1.0f / seekBar.getMax();
            intensityCache.put(key, intensity);
        }
    }

    /**
     * Sets the swipe switches from the playhead filter's place in the favorites list; when that
     * filter is not a favorite, the switches are left as they were.
     */
    private void updateFavoriteState() {
        long currentTime = videoEditor.getCurrentPosition();
        EditSegment<FilterEditInfo> segment = SegmentPool.getInstance().findContainTimeFilterSegment(currentTime, 0);
        FilterBean filter = segment != null ? segment.editInfo.getFilterBean() : null;
        int index = indexOfFilter(favoriteFilters, filter);
        if (filter != null && index != -1 && filter.collected) {
            filterControlView.setSwitchEnabled(index < favoriteFilters.size() - 1, index != 0);
        }
    }

    /**
     * A null group is a leading special tab: with a last-edit tab, index 0 reports last-edit and
     * the other reports favorites. A real group scrolls the strip, and a new pack is marked
     * clicked only on a user action.
     */
    private void onGroupSelected(int index, FilterGroup group, boolean fromRv, boolean userAction) {
        if (group == null) {
            selectTab(index, fromRv);
            if (hasLastEdit && index == 0) {
                EventReporter.report("filter_lastedit", "3.4.0");
            } else {
                EventReporter.report("filter_favor", "3.4.0");
            }
        } else {
            if (group.newPack && userAction) {
                NewPackHelper.onGroupClick(group.type, group.name);
            }
            scrollToGroup(group, fromRv);
        }
    }

    @Override
    protected int getEditType() {
        return 6;
    }

    private void setPanelVisible(boolean visible) {
        if (filterControlView != null) {
            filterControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects the group's tab, then scrolls the strip so the group's first filter sits at the left
     * edge (offset 0). Next is enabled, and previous only for a real group.
     */
    private void scrollToGroup(FilterGroup groupSelected, boolean fromRv) {
        selectGroup(groupSelected, fromRv);
        int groupPosition = getGroupPosition(groupSelected);
        menuLayoutManager.scrollToPositionWithOffset(groupPosition, 0);

        filterControlView.setSwitchEnabled(true, groupSelected != null);
        updateSeekBarVisibility();
    }

    /**
     * Only acts while some filter is current, replacing currentFilter with the given bean and
     * storing the intensity on it.
     */
    private void updateFilterIntensity(FilterBean filterBean, int intensityPro) {
        if (currentFilter != null) {
            currentFilter = filterBean;
            currentFilter.intensityPro = intensityPro;
        }
    }

    /**
     * Downloading beans are ignored; downloaded ones are applied and recorded as a step; failed
     * ones start a new download whose result returns on the UI thread to onDownloadResult, and the
     * row is redrawn. Null or other states do nothing.
     */
    private void playFilter(FilterBean filterBean) {
        if (filterBean != null && filterBean.downloadState == DownloadState.ING) {
            return;
        }
        if (filterBean != null && filterBean.downloadState == DownloadState.SUCCESS) {
            applyFilter(filterBean, false);
            pushStep();
        } else if (filterBean != null && filterBean.downloadState == DownloadState.FAIL) {
            FilterDataUtil.download(filterBean, (groupId, lutId, categoryId, downloadState) -> ThreadUtils.runOnUi(() -> onDownloadResult(downloadState, filterBean)));
            int index = filterAdapter.getPosition(filterBean);
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Rebuilds the selection, none icon and seek bar from currentSegment alone; with no segment
     * the bar is set to 0 and hidden.
     */
    private void refreshFilterState() {
        FilterBean filterBean;
        if (currentSegment != null) {
            filterBean = currentSegment.editInfo.getFilterBean();
        } else {
            filterBean = null;
        }
        currentFilter = filterBean;
        filterAdapter.setSelected(currentFilter);
        updateNoneState();

        updateSeekBarVisibility();
        seekBar.updateProgress(currentFilter != null ? currentFilter.intensityPro : 0, false);
    }


    private boolean onTimeSync(long currentTime) {
        return true;
    }

    private void refreshItem(FilterBean filterBean) {
        int index = filterAdapter.getPosition(filterBean);
        // A bean no longer in the adapter (-1) is skipped rather than passed to notifyItemChanged.
        if (index >= 0) {
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Applies a filter name passed in the editor's feature intent ("filterName" in its panel map),
     * scrolling it to the middle of the strip and selecting it. It returns without setting the
     * flag while groups, adapter or a string name are missing, so a later call can still apply it.
     */
    private void applyFeatureFilter() {
        if (filterNameApplied) {
            return;
        }
        if (activity.editMedia.featureIntent != null) {
            Map<String, Object> panelMap = activity.editMedia.featureIntent.panelMap;
            if (panelMap != null && filterGroups != null && filterAdapter != null) {
                Object filterNameObj = panelMap.get("filterName");
                String filterName = null;
                if (filterNameObj instanceof String) {
                    filterName = (String) filterNameObj;
                }
                if (filterName == null) {
                    return;
                }
                filterNameApplied = true;
                String finalFilterName = filterName;
                // Posted to the strip so it runs from the view's message queue, after the data
                // just set on the adapter.
                menusRv.post(() -> {
                    FilterAdapter _filterAdapter = this.filterAdapter;
                    if (_filterAdapter != null) {
                        menusRv.smoothScrollToMiddle(_filterAdapter.getPositionByName(finalFilterName));
                        this.filterAdapter.selectByName(finalFilterName);
                    }
                });
            }
        }
    }

    /**
     * Like updateFavoriteState, but positions the switches within the last-edit list.
     */
    private void updateLastEditPosition() {
        long currentTime = videoEditor.getCurrentPosition();
        EditSegment<FilterEditInfo> segment = SegmentPool.getInstance().findContainTimeFilterSegment(currentTime, 0);
        FilterBean filter = segment != null ? segment.editInfo.getFilterBean() : null;
        int index = indexOfFilter(lastEditFilters, filter);
        if (filter != null && index != -1 && filter.lastEdit) {
            filterControlView.setSwitchEnabled(index < lastEditFilters.size() - 1, index != 0);
        }
    }

    /**
     * The parameter is the panel's showing state. While showing, the renderer is always on;
     * otherwise it stays on only if some filter segment still holds a filter, so clearing all
     * filters turns filter rendering off.
     */
    private void updateEditState(boolean push) {
        if (push) {
            videoEditor.getFilterRenderer().setEnable(true);
        } else {
            List<EditSegment<FilterEditInfo>> filterSegmentList = SegmentPool.getInstance().getFilterSegmentList();
            for (EditSegment<FilterEditInfo> segment : filterSegmentList) {
                if (segment.editInfo == null || segment.editInfo.getFilterBean() == null) {
                    continue;
                }
                videoEditor.getFilterRenderer().setEnable(true);
                return;
            }
            videoEditor.getFilterRenderer().setEnable(false);
        }
    }

    /**
     * For non-pro users, flags pro use when any filter segment holds a bean with pro == 1; pro
     * users always end with false. The result is also passed to the activity.
     */
    private void updateProState() {
        hasProFilter = false;
        if (!VipManager.getInstance().isPro()) {
            List<EditSegment<FilterEditInfo>> segments = SegmentPool.getInstance().getFilterSegmentList();
            for (EditSegment<FilterEditInfo> segment : segments) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                FilterBean filterBean = segment.editInfo.getFilterBean();
                if (filterBean != null && filterBean.pro == 1) {
                    hasProFilter = true;
                    break;
                }
            }
        }
        activity.setProUsed(5, hasProFilter, false);
    }

    /**
     * Returns true only when a different segment (or null) now covers the time, moving the
     * selection highlight from the old segment view to the new one.
     */
    private boolean updateCurrentSegment(long currentTime) {
        EditSegment<FilterEditInfo> segment = SegmentPool.getInstance().findContainTimeFilterSegment(currentTime, 0);
        if (segment == currentSegment) {
            return false;
        }
        if (currentSegment != null) {
            activity.getSegmentHelper().setSegmentSelected(currentSegment.id, false);
        }
        if (segment != null) {
            activity.getSegmentHelper().setSegmentSelected(segment.id, true);
        }

        currentSegment = segment;
        return true;
    }

    private void updateNoneState() {
        FilterEditInfo editInfo = currentSegment != null ? currentSegment.editInfo : null;
        boolean selected = editInfo == null || editInfo.getFilterBean() == null;
        noneIv.setSelected(selected);
    }

    /**
     * Stops playback only when the segment under the playhead changed.
     */
    private boolean updateSegmentAndStop(long currentTime) {
        boolean changed = updateCurrentSegment(currentTime);
        if (changed) {
            activity.stopVideo();
        }
        return changed;
    }

    /**
     * Writes the bar position to the segment's bean as intensityPro and to its edit info as a
     * fraction; e.g. 35 of max 100 stores 35 and 0.35. The local currentFilter shadows the field,
     * which updateFilterIntensity then updates.
     */
    private void onIntensityChanged(AdjustBubbleSeekBar seekBar) {
        if (currentSegment == null || currentSegment.editInfo == null || currentSegment.editInfo.getFilterBean() == null) {
            return;
        }
        FilterBean currentFilter = currentSegment.editInfo.getFilterBean();
        if (currentFilter == null) {
            return;
        }

        int progress = seekBar.getProgress();
        currentFilter.intensityPro = progress;
        currentSegment.editInfo.setIntensity(progress * 1.0f / seekBar.getMax());
        updateFilterIntensity(currentFilter, currentFilter.intensityPro);

        updateProState();
        requestRender();
    }

    /**
     * Clears currentSegment when it is the deleted one, so later code never holds a segment the
     * pool no longer has.
     */
    private void deleteSegment(int segId) {
        SegmentPool.getInstance().deleteFilterSegment(segId);
        if (currentSegment != null && currentSegment.id == segId) {
            currentSegment = null;
        }
        activity.getSegmentHelper().removeSegmentView(segId);
    }

    /**
     * The seek bar and the panel name label swap places: the bar shows only while showing with a
     * filter current, and the label takes the spot otherwise. INVISIBLE keeps the layout space.
     */
    private void updateSeekBarVisibility() {
        boolean visible = false;
        if (seekBar != null && isShowing()) {
            visible = currentFilter != null;
            seekBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        activity.tvPanelName.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Sends per-filter "done" events for segments with target index 0 or 1, then one aggregate
     * event each for hot, favorite and last-edit use.
     */
    private void reportUsage() {
        List<EditSegment<FilterEditInfo>> filterSegmentList = SegmentPool.getInstance().getFilterSegmentList();
        boolean hot = false;
        boolean collect = false;
        boolean lastEdit = false;
        int[] tracks = new int[1];
        for (EditSegment<FilterEditInfo> segment : filterSegmentList) {
            if (segment.editInfo == null || segment.editInfo.targetIndex > 1) {
                continue;
            }
            FilterBean filterBean = segment.editInfo.getFilterBean();
            if (filterBean == null) {
                continue;
            }
            if ("Hot".equals(filterBean.groupName)) {
                hot = true;
                EventReporter.logUsage("filter_popular_" + filterBean.name + "_done", "2.5.0");
            }
            if (filterBean.collected) {
                collect = true;
                EventReporter.logFeature("filter_" + filterBean.groupName + "_" + filterBean.name + "_favor_done", "3.4.0");
            }
            if (filterBean.lastEdit) {
                lastEdit = true;
            }

            EventReporter.logUsage("filter_" + filterBean.groupName + "_" + filterBean.name + "_done", "1.8.0");
            if (!TextUtils.isEmpty(filterBean.groupName)) {
                EditAnalytics.logFilterGroupDone(filterBean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(filterBean.name)) {
                EditAnalytics.logFilterDone(filterBean.name.replaceAll(" ", "_"));
            }
        }
        if (hot) {
            EventReporter.logUsage("filter_hot_done", "2.5.0");
        }
        if (collect) {
            EventReporter.logFeature("filter_favor_done", "3.4.0");
        }
        if (lastEdit) {
            EventReporter.logFeature("filter_lastedit_done", "3.4.0");
        }

        boolean effect = false;
        for (int track : tracks) {
            if (track != 0) {
                if (track > 30) {
                    EventReporter.report("effects_effect_30max", "2.8.0");
                } else if (track > 20) {
                    EventReporter.report("effects_effect_30", "2.8.0");
                } else if (track > 12) {
                    EventReporter.report("effects_effect_20", "2.8.0");
                } else if (track > 9) {
                    EventReporter.report("effects_effect_12", "2.8.0");
                } else if (track > 6) {
                    EventReporter.report("effects_effect_9", "2.8.0");
                } else if (track > 3) {
                    EventReporter.report("effects_effect_6", "2.8.0");
                } else if (track > 0) {
                    EventReporter.report("effects_effect_3", "2.8.0");
                }
                effect = true;
            }
        }

        if (effect) {
            EventReporter.report("filter_donewithedit", "1.8.0");
            if (activity.fromModel) {
                EventReporter.report("model_filter_done", "1.8.0");
            }
        } else {
            EventReporter.report("filter_none_done", "1.8.0");
        }
    }

    /**
     * Called from applyStep only for ids already in the pool, so findFilterSegment finds the
     * segment to overwrite in place.
     */
    private void updateSegment(EditSegment<FilterEditInfo> segment) {
        EditSegment<FilterEditInfo> poolSegment;
        poolSegment = SegmentPool.getInstance().findFilterSegment(segment.id);
        poolSegment.editInfo.setFilterBean(segment.editInfo.getFilterBean());
        poolSegment.editInfo.setIntensity(segment.editInfo.getIntensity());
        poolSegment.startTime = segment.startTime;
        poolSegment.endTime = segment.endTime;
        activity.getSegmentHelper().updateSegmentView(segment.id, segment.startTime, segment.endTime);
    }

    /**
     * Matches by the bean's groupName string; null when the filter or groups are missing or no
     * name matches.
     */
    private FilterGroup findGroup(FilterBean filter) {
        if (filter != null && filterGroups != null && !filterGroups.isEmpty()) {
            for (FilterGroup group : filterGroups) {
                if (filter.groupName.equals(group.name)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Writes currentFilter into the current segment. A null filter leaves intensity 0 and no
     * filter bean. In last-edit mode the stored intensity first replaces the bean's intensityPro,
     * so the segment and the seek bar both take it.
     */
    private void syncCurrentSegment() {
        EditSegment<FilterEditInfo> segment = currentSegment;
        if (segment == null) {
            return;
        }
        syncLastEditIntensity(currentFilter);
        // Intensity is stored as a fraction, e.g. intensityPro 70 with max 100 gives 0.7; a null
        // filter stores 0.
        segment.editInfo.setIntensity(currentFilter == null ? 0 : currentFilter.intensityPro * 1.0f / seekBar.getMax());
        segment.editInfo.setFilterBean(currentFilter);
        requestRender();
    }

    /**
     * Within each group the scan stops at the first bean whose groupName equals groupName, or at
     * the first whose lutName matches; the last match across all groups is returned.
     */
    private FilterBean findFilter(String groupName, String lutName) {
        FilterBean found = null;
        for (FilterGroup filterGroup : filterGroups) {
            for (FilterBean filterBean : filterGroup.filters) {
                if (groupName.equals(filterBean.groupName)) {
                    break;
                }
                if (lutName.equals(filterBean.lutName)) {
                    found = filterBean;
                    break;
                }
            }
        }
        return found;
    }

    private void refreshState() {
        refreshFilterState();
    }

    /**
     * Selects the bean, moves the group tab when the group changes in full-list mode, marks a new
     * pack as used and sends mode-specific clicks, then centers the item.
     */
    private void scrollToFilter(FilterBean filterBean) {
        filterAdapter.setSelected(filterBean);
        FilterGroup newGroup = FilterDataUtil.findGroupOfFilter(filterGroups, filterBean);
        FilterGroup currentGroup = findGroup(currentFilter);
        if (newGroup != null && currentGroup != newGroup && !favoriteMode && !lastEditMode) {
            scrollToGroup(newGroup, true);
        }
        if (newGroup != null && newGroup.newPack) {
            NewPackHelper.markUsed(NewPackHelper.NewPackType.FILTER, newGroup.name);
            groupTabAdapter.notifyDataSetChanged();
        }
        if (favoriteMode) {
            EventReporter.report("filter_" + filterBean.groupName + "_" + filterBean.name + "_favor_click", "3.4.0");
            EventReporter.report("filter_favor_click", "3.4.0");
        }
        if (lastEditMode) {
            EventReporter.report("filter_lastedit_click", "3.4.0");
        }
        // 移到中间
        int filterPosition = filterAdapter.getPosition(filterBean);
        // Offset from the left edge is half the screen width minus 25dp; e.g. a 1080px screen at
        // density 3 gives 540 - 75 = 465px.
        int w = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0f);
        menuLayoutManager.scrollToPositionWithOffset(filterPosition, w);
    }

    /**
     * Matches by name, not identity, so a segment's bean matches its list entry. A null list or
     * filter gives -1.
     */
    private int indexOfFilter(List<FilterBean> list, FilterBean filter) {
        if (list == null || filter == null) {
            return -1;
        } else {
            for (int i = 0; i < list.size(); i++) {
                FilterBean _filter = list.get(i);
                if (_filter != null && _filter.name.equals(filter.name)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private void selectTab(int position) {
        selectTab(position, true);
    }

    /**
     * Tabs before the first group: favorites always, plus last-edit when it exists; e.g. 2 gives
     * tab 0 last-edit, tab 1 favorites, tab 2 the first group.
     */
    private int getTabOffset() {
        return hasLastEdit ? 2 : 1;
    }

    /**
     * Ignored while hidden. Tab -1 with no child view scrolls to the start; any other position is
     * placed half a screen minus 70dp from the left. The none icon follows the tab only when
     * fromRv is set and the strip has a selection.
     */
    private void selectTab(int position, boolean fromRv) {
        if (!isShowing() || tabRv == null) {
            return;
        }

        groupTabAdapter.changeSelectPosition(position);
        View tabView = tabRv.getChildAt(position);
        if (tabView == null && position == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            int sw = ScreenUtils.getScreenWidth();
            int w = sw / 2 - ScreenUtils.dpToPx(70.0f);
            tabLayoutManager.scrollToPositionWithOffset(position, w);
        }
        if (fromRv && filterAdapter.selectedItem != null) {
            noneIv.setSelected(position == -1);
        }
    }

    /**
     * On confirm, deletes the whole segment under the playhead, not only its filter, and records
     * that as a step.
     */
    @Override
    protected void onClearConfirm(boolean accepted) {
        if (!accepted) {
            EventReporter.report("filter_clear_no", "4.7.0");
            return;
        }
        if (currentSegment == null) {
            return;
        }
        deleteSegment(currentSegment.id);
        refreshState();

        pushStep();
        requestRender();
        updateProState();

        EventReporter.report("filter_clear_yes", "4.7.0");
    }

    /**
     * Order matters: the segment under the playhead is found before the state refresh, and the
     * base step is pushed before anything can call pushStep. The existing filter is re-applied
     * with fromSeek true so the strip scrolls to it.
     */
    @Override
    protected void onShowPanel() {
        super.onShowPanel();
        activity.setFilterEditing(true);
        filterAdapter.setPanelShowing(true);
        if (!entered) {
            entered = true;
            EditAnalytics.logFilterEnter();
        }
        activity.tvPanelName.setText(getString(R.string.menu_filter));
        setExtraPanel(null);
        setSegmentsVisible(true);
        updateCurrentSegment(getCurrentTime());
        refreshState();
        pushCurrentStep();
        updateStepButtons();
        updateEditState(true);

        EventReporter.report("filter_enter", "1.8.0");
        if (currentSegment != null && currentSegment.editInfo != null) {
            applyFilter(currentSegment.editInfo.getFilterBean(), true);
        }
        updateSeekBarVisibility();
        setPanelVisible(true);
        loadData();
        // Set only after that re-apply, so entering the panel shows no name tip for the filter
        // already in place.
        showTip = true;

        applyFeatureFilter();
    }

    @Override
    protected void onHidePanel() {
        super.onHidePanel();
        // Dropping the cache ends per-filter intensity memory with the session; the renderer stays
        // on only if segments still hold filters.
        intensityCache.clear();
        activity.setFilterEditing(false);
        seekBar.setVisibility(View.GONE);
        activity.tvPanelName.setVisibility(View.INVISIBLE);
        setPanelVisible(false);
        setSegmentsVisible(false);
        currentSegment = null;
        updateEditState(false);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_filter_panel;
    }

    @Override
    protected void onInitPanel() {
        initViews();
        if (activity.fromModel) {
            EventReporter.report("model_filter", "1.8.0");
        }
    }

    /**
     * Ignores results for beans no longer shown (matched by name), or when the panel is hidden or
     * the activity is exiting. Success is checked with verifyDownload before the state changes and
     * the filter is applied as a step; failure marks the row and shows a network error.
     */
    public void onDownloadResult(DownloadState downloadState, FilterBean filterBean) {
        int index = (filterAdapter != null && filterAdapter.items != null) ? indexOfFilter(filterAdapter.items, filterBean) : -1;
        if (filterBean == null
                || downloadState == null
                || index == -1
                || !isShowing()
                || activity.isExiting()) {
            return;
        }
        if (downloadState == DownloadState.SUCCESS) {
            boolean download = FilterDataUtil.verifyDownload(filterBean);
            if (!download) {
                return;
            }
            filterBean.downloadState = downloadState;
            applyFilter(filterBean, false);
            pushStep();
        } else if (downloadState == DownloadState.FAIL) {
            filterBean.downloadState = downloadState;
            refreshItem(filterBean);
            ToastUtils.showLong(getString(R.string.net_error));
        }
    }

    /**
     * Leaves the segment in place but writes a null filter and zero intensity into it through
     * syncCurrentSegment; it pushes no step itself.
     */
    public void callSelectNone() {
        activity.stopVideo();

        currentFilter = null;
        EventReporter.report("filter_none", "1.8.0");

        clearSelection();
        updateSeekBarVisibility();
        filterControlView.setSwitchEnabled(true, false);

        filterAdapter.notifyDataSetChanged();
        noneIv.setSelected(true);

        if (showTip) {
            showTip(activity.getString(R.string.none));
        }

        syncCurrentSegment();
        updateProState();
    }

    /**
     * Strip position of a group's first filter: one for the none item, if present, plus the sizes
     * of all earlier groups; e.g. sizes 5 and 8 put the third group at 1 + 5 + 8 = 14. An unknown
     * group gives the total item count.
     */
    public int getGroupPosition(FilterGroup filterGroup) {
        int index = filterAdapter.hasNoneItem() ? 1 : 0;
        for (FilterGroup group : filterGroups) {
            if (group.name.equals(filterGroup.name)) {
                break;
            }
            index += group.filters.size();
        }
        return index;
    }

    private final FilterControlView.FilterChangeListener filterChangeListener = next -> onFilterChanged(next);

    /**
     * Only user drags change the intensity while moving; the final value is applied again on
     * release, recorded as one step per drag, and cached.
     */
    AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                onIntensityChanged(seekBar);
            }
        }

        @Override
        public void onStartTouch(AdjustBubbleSeekBar seekBar) {
            // Playback stops at touch start only when there is a segment to adjust.
            activity.setSeeking(true);
            if (currentSegment != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTouch(AdjustBubbleSeekBar seekBar) {
            activity.setSeeking(false);
            onIntensityChanged(seekBar);
            pushStep();
            rememberIntensity();
        }
    };

    /**
     * Tab taps: the last-edit tab shows the last-edit list, the favorites tab (null group) shows
     * favorites, and a group tap while in either mode brings back the full list and resets the
     * switches from the playhead filter. It always returns true.
     */
    private MenuAdapter5.MenuSelectListener<FilterGroup> menuSelectListener = (position, group, isLast) -> {
        onGroupSelected(position, group, false, isLast);
        if (hasLastEdit && position == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                favoriteMode = false;
                filterAdapter.setLastEditData(lastEditFilters);
                updateLastEditPosition();
                refreshFilterState();
            }
            return true;
        } else if (group == null && !favoriteMode) {
            favoriteMode = true;
            lastEditMode = false;
            filterAdapter.setFavoriteData(favoriteFilters);
            updateFavoriteState();
            refreshFilterState();
            return true;
        } else if (group != null && (favoriteMode || lastEditMode)) {
            favoriteMode = false;
            lastEditMode = false;
            filterAdapter.setData(filterGroups);
            long currentTime = videoEditor.getCurrentPosition();
            EditSegment<FilterEditInfo> segment = SegmentPool.getInstance().findContainTimeFilterSegment(currentTime, 0);
            FilterBean _currentFilter = segment != null ? segment.editInfo.getFilterBean() : null;
            filterControlView.setSwitchEnabled(!FilterDataUtil.isLastFilter(filterGroups, _currentFilter), true);
            refreshFilterState();
        }
        return true;
    };

    /**
     * A null bean is the entry that opens the download manager. Names go to analytics with spaces
     * replaced by underscores.
     */
    private FilterAdapter.FilterItemListener filterItemListener = new FilterAdapter.FilterItemListener() {
        @Override
        public void onFilterClick(FilterBean filterBean) {
            // Blocks touches for 400 ms so rapid taps do not start overlapping applies.
            blockTouch(400L);

            if (filterBean == null) {
                DownloadManageActivity.start(activity, 10096);
                return;
            }
            if (!TextUtils.isEmpty(filterBean.groupName)) {
                EditAnalytics.logFilterGroupClick(filterBean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(filterBean.name)) {
                EditAnalytics.logFilterClick(filterBean.name.replaceAll(" ", "_"));
            }
            playFilter(filterBean);
        }

        @Override
        public void onCollectClick(int index, FilterBean filterBean) {
            toggleFavorite(index, filterBean);
        }
    };

    @Override
    public void onPlayProgress(long playTime) {
        // Inactive panels ignore playback; otherwise the state is refreshed when onTimeSync or the
        // segment lookup reports a change.
        if (isInactive()) {
            return;
        }
        boolean r = onTimeSync(playTime);
        boolean changed = updateCurrentSegment(playTime);

        if (changed || r) {
            refreshState();
        }
    }

    @Override
    public void onPlayRangeChanged(long totalStartTime, long totalEndTime, long videoStartTime,
                                   long videoEndTime) {
        // Posted to the UI thread, and the inactive check is done inside the posted block, at the
        // time it runs.
        ThreadUtils.runOnUi(() -> {
            if (isInactive()) {
                return;
            }
            boolean changed = updateCurrentSegment(getCurrentTime());
            if (changed) {
                refreshState();
            }
        });
    }

    @Override
    public void onVideoPlay() {
        if (isInactive()) {
            return;
        }
        EventReporter.report("filter_play", "4.7.0");
    }

    @Override
    public void onVideoStop(long playTime) {
        if (isInactive()) {
            return;
        }
        // The segment lookup runs on the UI thread after the stop, so the selection follows the
        // final playhead.
        ThreadUtils.runOnUi(() -> {
            boolean changed = updateCurrentSegment(getCurrentTime());
            if (changed) {
                refreshState();
            }
        });
        EventReporter.report("filter_stop", " 4.7.0");
    }


    @Override
    public void onCancel() {
        super.onCancel();
        showTip = false;

        EventReporter.report("filter_back", "1.8.0");

        // Re-applies the activity's current filter step, dropping everything done in this session.
        applyStep((SegmentStep<FilterEditInfo>) activity.getCurrentStep(6));
        stepStacker.clear();
        updateProState();
    }

    @Override
    public void onDone() {
        super.onDone();
        showTip = false;
        // Last edits are saved before restoreStep and reportUsage, from the segments as they stand
        // at done.
        saveLastEdits();

        EventReporter.report("filter_done", "1.8.0");
        restoreStep();
        reportUsage();
    }

    @Override
    public PanelType getPanelType() {
        return null;
    }

    @OnClick(R.id.iv_none)
    public void clickNone() {
        // Already "none": no step is recorded.
        if (currentFilter == null) {
            return;
        }
        callSelectNone();

        pushStep();
        requestRender();
    }

    @Override
    public boolean isUsingPro() {
        return hasProFilter;
    }

    /**
     * Applies a step the activity restores and recomputes pro use.
     */
    @Override
    public void onRestoreStep(EditStep materialStep) {
        applyStep((SegmentStep<FilterEditInfo>) materialStep);
        updateProState();
    }

    @Override
    public void onPurchased() {
        super.onPurchased();
        // Redraws every row and recomputes pro use after a purchase.
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();

            updateProState();
        }
    }

    /**
     * Acts only for a null step or a filter step. While hidden it applies the given step; while
     * showing it takes the next snapshot from the local stack instead.
     */
    @Override
    public void onRedo(EditStep materialStep) {
        if (materialStep == null || materialStep.editType == 6) {
            if (!isShowing()) {
                applyStep((SegmentStep<FilterEditInfo>) materialStep);
                updateProState();
            } else {
                applyStep(stepStacker.next());
                rememberIntensity();
                // Taken after applyStep but before refreshState, so it still holds the previous
                // selection; the tip shows when the selected object changed.
                FilterBean last = currentFilter;
                long currentTime = getCurrentTime();
                onTimeSync(currentTime);
                updateSegmentAndStop(currentTime);
                updateStepButtons();

                refreshState();
                updateProState();
                if (currentFilter != last && showTip) {
                    showTip(currentFilter == null ? activity.getString(R.string.none) : currentFilter.getDisplayNameByLanguage());
                }
            }
        }
    }

    /**
     * While hidden, applies redoStep only when the undo step is a filter step and redoStep is null
     * or also a filter step. While showing, both are ignored and the local stack's previous
     * snapshot is applied.
     */
    @Override
    public void onUndo(EditStep undoStep, EditStep redoStep) {
        if (!isShowing()) {
            if (undoStep != null && undoStep.editType == 6 && (redoStep == null || redoStep.editType == 6)) {
                applyStep((SegmentStep<FilterEditInfo>) redoStep);

                updateProState();
            }
            return;
        }

        applyStep(stepStacker.prev());
        rememberIntensity();
        FilterBean last = currentFilter;
        long currentTime = getCurrentTime();
        onTimeSync(currentTime);
        updateSegmentAndStop(currentTime);
        updateStepButtons();

        refreshState();
        updateProState();
        if (currentFilter != last && showTip) {
            showTip(currentFilter == null ? activity.getString(R.string.none) : currentFilter.getDisplayNameByLanguage());
        }
    }

    /**
     * Builds the tip once, 35% of the screen height down, and shows each name for 1000 ms; empty
     * text shows nothing.
     */
    public void showTip(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (tipToast == null) {
            tipToast = new TipToast(activity);
            float y = ScreenUtils.getScreenHeight() * 0.35f;
            tipToast.setTextColor("#D98333");
            tipToast.setTextSize(18);
            tipToast.setBold(true);
            tipToast.setGravity(Gravity.CENTER, 9);
            tipToast.setOffsetY((int) y);
            tipToast.setBackgroundRes(R.drawable.xt_shape_bg_ccffffff_10dp);
            tipToast.setAutoHide(true);
        }
        tipToast.show(text, 1000L);
    }

    /**
     * Counts each filter segment holding a filter for analytics, then sends one aggregate event
     * per kind of use and the save events when any filter was used.
     */
    @Override
    public void onSave() {
        super.onSave();
        boolean hot = false;
        boolean filter = false;
        boolean lastEdit = false;
        boolean collect = false;
        List<EditSegment<FilterEditInfo>> segmentList = SegmentPool.getInstance().getFilterSegmentList();
        for (EditSegment<FilterEditInfo> segment : segmentList) {
            if (segment.editInfo == null || segment.editInfo.getFilterBean() == null) {
                continue;
            }
            FilterBean filterBean = segment.editInfo.getFilterBean();
            if (filterBean == null) {
                continue;
            }
            markFeatureUsed(5);
            filter = true;
            if ("Hot".equals(filterBean.groupName)) {
                hot = true;
            }
            if (filterBean.lastEdit) {
                lastEdit = true;
            }
            if (filterBean.collected) {
                collect = true;
            }
            if (!TextUtils.isEmpty(filterBean.groupName)) {
                EditAnalytics.logFilterGroupSave(filterBean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(filterBean.name)) {
                EditAnalytics.logFilterNameSave(filterBean.name.replaceAll(" ", "_"));
            }
        }
        if (hot) {
            EventReporter.report("filter_hot_save", "2.5.0");
        }
        if (lastEdit) {
            EventReporter.report("filter_lastedit_save", "3.4.0");
        }
        if (collect) {
            EventReporter.report("filter_favor_save", "3.4.0");
        }
        if (filter) {
            EditAnalytics.logFilterSave();
            EditAnalytics.logEditSave();
        }
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        super.onCompareTouch(event);
        // Pressing compare turns filter rendering off to show the unfiltered video; releasing
        // turns it back on only while the panel is showing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getFilterRenderer().setEnable(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getFilterRenderer().setEnable(isShowing());
        }
    }

    /**
     * Unlike applyFeatureFilter, this path has no once-only flag and no check that the groups are
     * loaded.
     */
    @Override
    public void onFeatureParams(Map<String, Object> param) {
        super.onFeatureParams(param);
        Object filterNameObj = param.get("filterName");
        if (!(filterNameObj instanceof String)) {
            return;
        }
        String filterName = (String) filterNameObj;
        menusRv.post(() -> {
            FilterAdapter _filterAdapter = this.filterAdapter;
            if (_filterAdapter != null) {
                menusRv.smoothScrollToMiddle(_filterAdapter.getPositionByName(filterName));
                this.filterAdapter.selectByName(filterName);
            }
        });
    }
}
