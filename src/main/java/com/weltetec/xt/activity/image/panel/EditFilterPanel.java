/*
 * Runs the image editor's filter panel, which has a horizontal filter list grouped under scrolling
 * tabs, an intensity seek bar, and a swipe control that moves to the next or previous filter. A
 * pick goes through selectFilter. It either applies a downloaded filter through applyFitler, or
 * retries a failed download whose result comes back through onDownloadStateChanged. Applying
 * writes the filter and its intensity into the current round's RoundFilterInfo in RoundPool and
 * requests a render. Each change pushes a FuncStep holding the pool's round for the current id,
 * and undo and redo replay those steps in edit mode or whole RoundSteps outside it. The current
 * filter and group live on the menu adapter, and the showingCollected and showingLastEdit flags
 * choose which list the adapter and the navigation work on.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.c0.EditAnalytics;
import com.weltetec.xt.c0.FavoriteStore;
import com.weltetec.xt.c0.LastEditStore;
import com.weltetec.xt.c0.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.c0.t1.FilterDataUtil;
import com.weltetec.xt.d0.f.b0.ImageEditor;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundFilterInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.r.GroupTabAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.weltetec.xt.view.manual.FilterControlView;
import com.weltetec.xt.w.PanelType;
import com.weltetec.xt.y.PanelInfo;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.utils.SeekBarStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 滤镜
 */
@SuppressLint("NonConstantResourceId")
public class EditFilterPanel extends BaseEditPanel<RoundFilterInfo> {
    // 壳UI控件
    @BindView(R.id.rv_menus)
    SmartRecyclerView menusRv;
    /**
     * Tab positions are shifted from filterGroups indexes by tabOffset(), because one or two
     * non-group tabs come first.
     */
    @BindView(R.id.rv_tab)
    RecyclerView tabRv;
    @BindView(R.id.iv_none)
    ImageView noneIv;
    /**
     * Built in code by createSeekBar, not bound from the layout. Its max converts between the
     * integer intensityPro and the 0..1 intensity fraction kept in RoundFilterInfo.
     */
    AdjustBubbleSeekBar intensitySeekBar;

    /**
     * Created by showToast on first use and reused for every later filter-name tip.
     */
    private TipToast bubbleTip;

    // 操作UI控件
    private FilterControlView controlView;

    // 模块UI控件
    public FilterAdapter menuAdapter;
    public GroupTabAdapter<FilterGroup> tabAdapter;
    private SmartLinearLayoutManager menuLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;

    // 数据
    private List<FilterGroup> filterGroups;
    /**
     * Favorites, newest first; toggleCollect refuses to add once the list holds 10.
     */
    private List<FilterBean> collectedFilters;
    /**
     * Rebuilt on every loadFilters call; whether it is empty decides hasLastEdit.
     */
    private List<FilterBean> lastEditFilters;

    /**
     * Makes scrollToFeatureFilter act at most once per panel instance, even though data can finish
     * loading after several entries.
     */
    private boolean featureApplied = false;
    /**
     * The panel-enter analytics event is sent only on the first onEnter.
     */
    private boolean tabTracked = false;
    /**
     * Lets setLoading skip repeated calls with the same value, so the adapter and the activity
     * mask are touched only on a real change.
     */
    private boolean loading = false;
    /**
     * Set on the UI thread after the first background load; until then onEnter starts a full load
     * again.
     */
    private boolean dataLoaded = false;
    /**
     * When true, tab 0 is the last-edit tab and every group tab shifts right by one more (see
     * tabOffset).
     */
    private boolean hasLastEdit;
    /**
     * True while the adapter shows the collected list instead of the grouped one; the tab listener
     * sets this flag and clears showingLastEdit.
     */
    private boolean showingCollected;
    /**
     * True while the adapter shows the last-edit list; navigation and tab following then use
     * lastEditFilters instead of the groups.
     */
    private boolean showingLastEdit;
    /**
     * True after onEnter or prepareEdit, and false after onHide or onShow. It decides whether
     * applying or clearing a filter shows the name tip.
     */
    private boolean toastEnabled;

    /**
     * Maps a filter name to the last intensity fraction (0..1) used with it in this visit;
     * applyFitler prefers it over the filter's default. Cleared on exit, hide and reload.
     */
    private final HashMap<String, Float> intensityCache = new HashMap<>();

    public EditFilterPanel(ImageEditActivity editActivity) {
        super(editActivity, PanelType.BODY.FACE);
    }

    /**
     * Swipes on the control view land here; isRight true moves to the next item, false to the
     * previous.
     */
    private FilterControlView.FilterChangeListener filterChangeListener = (isRight) -> applyFilterChange(isRight);

    /**
     * Touch start makes sure the round has filter info to write into. During a drag, only user
     * changes with a filter selected are applied. On release the final value is applied, one undo
     * step is pushed for the whole drag, and the intensity is cached for the filter.
     */
    AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onStartTouch(AdjustBubbleSeekBar seekBar) {
            EditFilterPanel.this.ensureEditInfo();
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && getCurrentFilter() != null) {
                EditFilterPanel.this.applyIntensity(seekBar);
            }

        }

        @Override
        public void onStopTouch(AdjustBubbleSeekBar seekBar) {
            EditFilterPanel.this.applyIntensity(seekBar);
            // Pushing here rather than in onProgressChanged gives one undo step per drag instead
            // of one per progress tick.
            EditFilterPanel.this.pushFilterStep();
            EditFilterPanel.this.rememberIntensity();
        }
    };

    //////////////////////////////////////////////Operation
    private MenuAdapter5.MenuSelectListener<FilterGroup> tabSelectListener = (int position, FilterGroup group, boolean isSure) -> {
        // Moves the tab highlight and list first, then swaps the adapter data if the tab kind
        // changed. For example, with hasLastEdit set, tapping position 0 loads lastEditFilters,
        // and tapping a real group while collected is shown restores the full grouped list.
        onGroupSelected(position, group, false, isSure);
        // Position 0 is the last-edit tab only when hasLastEdit is set; without it, a null group
        // means the collected tab.
        if (hasLastEdit && position == 0) { // 上次编辑组
            if (!showingLastEdit) {
                showingLastEdit = true;
                showingCollected = false;
                menuAdapter.setLastEditData(lastEditFilters);
                updateLastEditNav();
            }
        } else if (group == null && !showingCollected) { // 收藏页
            showingCollected = true;
            showingLastEdit = false;
            menuAdapter.setCollectedData(collectedFilters);
            updateFilterNav();
        } else if (group != null && (showingCollected || showingLastEdit)) {
            showingCollected = false;
            showingLastEdit = false;
            menuAdapter.setData(filterGroups);
            controlView.setNavEnabled(!FilterDataUtil.isLastFilter(filterGroups, getCurrentFilter()), true);
        }
        return true;
    };

    private FilterAdapter.FilterItemListener filterItemListener = new FilterAdapter.FilterItemListener() {
        @Override
        public void onFilterClick(FilterBean bean) {
            lockClick(500L); // 防抖
            // A null bean is the adapter entry that opens the download management screen rather
            // than a filter.
            if (bean == null) {
                DownloadManageActivity.start(activity, 10096);
                return;
            }

            // Enters edit mode on the first pick and pushes a baseline step before anything
            // changes, so the first applied filter can be undone.
            prepareEdit();

            // Spaces become underscores before group and filter names go into analytics events;
            // the same conversion is used in every event below.
            if (!TextUtils.isEmpty(bean.groupName)) {
                // 点击切换滤镜
                EditAnalytics.clickFilterGroup(bean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(bean.name)) {
                // 点击切换滤镜
                EditAnalytics.clickFilterName(bean.name.replaceAll(" ", "_"));
            }

            selectFilter(bean);
        }

        @Override
        public void onCollectClick(int position, FilterBean bean) {
            EditFilterPanel.this.toggleCollect(position, bean);
        }
    };

    ///////////////////////////////////////////////Update
    @Override
    public void onDataRefresh() {
        super.onDataRefresh();

        // Views may not be built yet when data refreshes, so the list and pro tag are refreshed
        // only once the adapter exists.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
            notifyFilterState();
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Steps of another edit type are ignored; only type 6, the value getEditType returns, is
        // handled here.
        if (step != null && step.editType != 6) {
            return;
        }
        // Outside edit mode the step comes from the global history as a RoundStep: its round and
        // image are put back and the pro tag rechecked.
        if (!activity.isInEditMode()) {
            applyRoundStep((RoundStep) step);
            notifyFilterState();
            return;
        }

        // Inside edit mode redo advances the panel's own stepStack. The intensity is re-cached,
        // the undo/redo buttons updated, and the list and seek bar rebuilt from the round.
        applyFuncStep(stepStack.next());
        rememberIntensity();

        updateRoundNav();
        refreshFromRound();
    }

    @Override
    public void onStepUndo(EditStep step, EditStep peekStep) {
        // Outside edit mode, undo reverts the RoundStep, using peekStep as the state to return to;
        // other edit types are left alone.
        if (!activity.isInEditMode()) {
            if (step != null && step.editType == 6) {
                restoreRoundStep((RoundStep) step, (RoundStep) peekStep);
                notifyFilterState();
            }
            return;
        }

        // Inside edit mode the previous FuncStep is replayed; applyFuncStep treats a null step or
        // one with no round as "no filter" and deletes the round.
        applyFuncStep(stepStack.prev());
        rememberIntensity();

        updateRoundNav();
        refreshFromRound();
    }

    @Override
    public void onRoundStepRestored(RoundStep step) {
        // Puts the step round's instanceCopy back into the pool, then rechecks whether the
        // remaining filters need an unlock.
        if (step.round != null) {
            RoundPool.getInstance().addFilterRound(step.round.instanceCopy());
        }
        notifyFilterState();
    }

    @Override
    public boolean needsUnlock() {
        // Unlock is needed only for non-Pro users who have a pro filter applied with a nonzero
        // intensityPro.
        return hasProFilter();
    }

    @Override
    protected boolean hasAdjustedIntensity() {
        // True only with a filter selected and the seek bar above 0.
        return getCurrentFilter() != null && intensitySeekBar.getProgress() != 0;
    }

    @Override
    public void reportFilterUsage() {
        // Nothing is reported unless the panel was used and at least one round in the pool carries
        // a filter. After that come two save events and then one group and one name event per
        // applied filter, skipping null entries.
        if (!isUsed()) {
            return;
        }
        List<FilterBean> list = this.getAppliedFilters();
        if (list.isEmpty()) {
            return;
        }
        EditAnalytics.saveWithFilter();

        EditAnalytics.saveWithFilterFromPanel();

        for (FilterBean bean : list) {
            if (bean == null) {
                continue;
            }
            if (!TextUtils.isEmpty(bean.groupName)) {
                // 滤镜组
                EditAnalytics.savedFilterGroup(bean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(bean.name)) {
                // 滤镜名
                EditAnalytics.savedFilterName(bean.name.replaceAll(" ", "_"));
            }
        }
    }

    @Override
    protected void onEnter() {
        // Binds the filter module to the current round before the seek bar and control view are
        // shown, then starts loading data. toastEnabled is set last so nothing during setup pops a
        // tip.
        super.onEnter();
        if (!tabTracked) {
            tabTracked = true;
            EditAnalytics.enterFilterPanel();
        }
        edited = false;
        showGuide(null);
        bindRound();
        updateSeekBarVisibility();
        setPanelVisible(true);
        loadFilters(true);
        toastEnabled = true;
    }

    @Override
    protected void onExit() {
        // Drops cached intensities, hides the mask, rebinds, clears the selection and hides the
        // control view. The filter module's release is queued on imageEditor so it runs in order
        // with the editor's other queued work.
        super.onExit();
        intensityCache.clear();
        this.setLoading(false);
        this.bindRound();
        callSelectNone();
        setPanelVisible(false);
        imageEditor.queueEvent(() -> {
            imageEditor.getFilterModule().release();
        });
    }

    @Override
    public void attachItemListener() {
        if (menuAdapter != null) {
            menuAdapter.setItemListener(filterItemListener);
        }
    }

    @Override
    public void detachItemListener() {
        if (menuAdapter != null) {
            menuAdapter.setItemListener(null);
        }
    }

    @Override
    protected void onReset() {
        stepStack.clear();

        resetEditRound();
        this.setLoading(false);
        this.bindRound();
        this.selectNone(false);

        setPanelVisible(false);
        noneIv.setSelected(false);
        imageEditor.queueEvent(() -> {
            imageEditor.getFilterModule().release();
        });
    }

    @Override
    public void applyPanelMap(Map<String, Object> panelMap) {
        // Only a String "filterName" entry is used. The scroll and selection are posted to the
        // list so they run after pending layout.
        super.applyPanelMap(panelMap);

        Object objectFilterName = panelMap.get("filterName");
        if (!(objectFilterName instanceof String)) {
            return;
        }
        String filterName = (String) objectFilterName;

        menusRv.post(() -> {
            if (menuAdapter != null) {
                int i = menuAdapter.indexOfName(filterName);
                menusRv.smoothScrollToMiddle(i);
                menuAdapter.selectByName(filterName);
            }
        });
    }

    @Override
    protected void onReload() {
        commitEdit();
        stepStack.clear();

        intensityCache.clear();
        this.setLoading(false);
        this.bindRound();
        this.selectNone(false);

        setPanelVisible(false);
        noneIv.setSelected(false);
        imageEditor.queueEvent(() -> {
            imageEditor.getFilterModule().release();
        });

        loadFilters(false);


        // Rounds in the pool after the commit decide which "done" analytics events are sent; with
        // none carrying a filter, no events are sent.
        List<FilterBean> appliedFilters = this.getAppliedFilters();
        if (appliedFilters.size() == 0) {
            return;
        }

        EditAnalytics.doneWithFilter();

        boolean b = false;
        for (int i = 0; i < appliedFilters.size(); i++) {
            FilterBean bean = appliedFilters.get(i);
            if (bean.isHotPackageBean()) {
                if (!b) {
                    b = true;
                }
            }
            boolean isCollected = bean.collected;
            boolean isHistory = bean.lastEdit;

            if (!TextUtils.isEmpty(bean.groupName)) {
                // 滤镜组
                EditAnalytics.doneFilterGroup(bean.groupName.replaceAll(" ", "_"));
            }
            if (!TextUtils.isEmpty(bean.name)) {
                // 滤镜名
                EditAnalytics.doneFilterName(bean.name.replaceAll(" ", "_"));
            }
        }

        // Each pool round with a filter reports one intensity bucket.
        for (EditRound round : RoundPool.getInstance().getFilterRoundList()) {
            RoundBaseInfo editInfo = round.editInfo;
            if (editInfo != null && ((RoundFilterInfo) editInfo).getFilterBean() != null) {
                float progress = ((RoundFilterInfo) round.editInfo).progress;
                // Exact 0.8 and exact 1 get their own events before the ranges. For example 0.8
                // reports 80, 0.85 reports 80-100, 0.75 reports 70-80, 0.4 reports 30-50 and 0.2
                // reports 0-30; a negative value matches no bucket.
                if (progress == 0.8f) {
                    // 滤镜强度为80%
                    EditAnalytics.filterIntensity80();
                } else if (progress == 1) {
                    // 滤镜强度为100%
                    EditAnalytics.filterIntensity100();
                } else if (progress >= 0.8f) {
                    // 滤镜强度为80-100
                    EditAnalytics.filterIntensity80To100();
                } else if (progress >= 0.7f) {
                    // 滤镜强度为70-80
                    EditAnalytics.filterIntensity70To80();
                } else if (progress >= 0.5f) {
                    // 滤镜强度为50-70
                    EditAnalytics.filterIntensity50To70();
                } else if (progress >= 0.3f) {
                    // 滤镜强度为30-50
                    EditAnalytics.filterIntensity30To50();
                } else if (progress >= 0f) {
                    // 滤镜强度为0-30
                    EditAnalytics.filterIntensity0To30();
                }
            }
        }
    }

    @OnClick
    public void clickNone() {
        prepareEdit();

        RoundFilterInfo bean = getFilterInfo(false);

        if (bean != null && bean.getFilterBean() != null) {
            callSelectNone();
            pushFilterStep();
        }
        noneIv.setSelected(true);
    }

    public void callSelectNone() {
        // Shows the "none" tip only while toastEnabled is set.
        selectNone(toastEnabled);
    }

    @Override
    protected void onHide() {
        // Leaving view turns tips off and forgets per-filter intensities.
        toastEnabled = false;
        intensityCache.clear();
    }

    @Override
    protected void onShow() {
        // Saves the current filter and intensity as the last edit, so the next last-edit list can
        // offer it.
        toastEnabled = false;
        saveLastEdit();
    }

    @Override
    public int getEditType() {
        // Matched against step.editType in onStepChanged and onStepUndo, and used as the type of
        // every FuncStep this panel pushes.
        return 6;
    }

    @Override
    public PanelInfo getPanelInfo() {
        return null;
    }

    @Override
    protected int getViewStubId() {
        return R.id.stub_filter_panel;
    }

    @Override
    public void onTouchImage(MotionEvent event) {
        super.onTouchImage(event);
        // While a finger is down on the image the original is shown; lifting it shows the filtered
        // result again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getFilterModule().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getFilterModule().setShowOriginal(false);
        }
    }

    ////////////////////////////////////////////////Inner
    private void prepareEdit() {
        // Runs once per edit session: later calls return at once because edit mode is already on.
        if (activity.isInEditMode()) {
            return;
        }

        // Loading is shown before edit mode starts. The module is bound to the round id, and a
        // baseline step records the round as it was before this session's first change.
        setLoading(true);
        activity.enterEditMode();
        bindRound();
        pushFilterStep();

        setPanelVisible(true);
        toastEnabled = true;
    }

    private boolean hasProFilter() {
        // Pro users never need an unlock; for others, any applied filter with pro == 1 and nonzero
        // intensityPro does.
        if (VipManager.getInstance().isPro()) {
            return false;
        }

        List<FilterBean> list = this.getAppliedFilters();
        for (int i = 0; i < list.size(); i++) {
            FilterBean bean = list.get(i);
            if (bean.pro == 1 && bean.intensityPro != 0) {
                return true;
            }
        }
        return false;
    }

    public void selectNone(boolean withTip) {
        // Clears adapter selection, disables the filter module and hides the seek bar. Navigation
        // gets next enabled and previous disabled, since "none" sits before the first filter.
        clearCurrentFilter();
        imageEditor.getFilterModule().setDisabled(true);

        updateSeekBarVisibility();
        controlView.setNavEnabled(true, false);
        menuAdapter.notifyDataSetChanged();

        noneIv.setSelected(true);

        if (withTip) {
            showToast(activity.getString(R.string.none));
        }

        // Keeps the round but empties its filter and sets progress to 0, then renders and rechecks
        // the pro tag.
        clearFilterInfo();
        notifyFilterState();
    }

    public void setLoading(boolean isLoading) {
        // The adapter is updated at once, but the activity mask waits 50 ms and is skipped if the
        // panel was destroyed meanwhile.
        if (isLoading == this.loading) {
            return;
        }
        this.loading = isLoading;
        menuAdapter.setLoading(isLoading);
        ThreadUtils.runUiDelayed(() -> {
            if (isDestroyed()) return;

            activity.setLoadingMask(isLoading);
        }, 50L);
    }

    public void showToast(String text) {
        // Empty text shows nothing. The tip is built once and offset by 35% of screen height, so a
        // 2000 px screen gives 700 px; each tip lasts 1000 ms.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (this.bubbleTip == null) {
            this.bubbleTip = new TipToast(activity);
            float offsetY = ScreenUtils.getScreenHeight() * 0.35f;
            TipToast tip = this.bubbleTip;
            tip.setTextColor("#D98333");
            tip.setTextSize(18);
            tip.setBold(true);
            tip.setPadding(17, 9);
            tip.setOffsetY((int) offsetY);
            tip.setBackgroundRes(R.drawable.xt_shape_bg_ccffffff_10dp);
            tip.setCenter(true);
        }
        this.bubbleTip.show(text, 1000L);
    }

    /**
     * Acts only when the bean is in the adapter's current items (matched by name), the panel is
     * showing and the activity is alive.
     */
    public void onDownloadStateChanged(DownloadState downloadState, FilterBean bean) {
        FilterAdapter adapter = this.menuAdapter;
        List<FilterBean> items;
        int index;
        if (adapter != null && (items = adapter.items) != null) {
            index = indexOfFilter(items, bean);
        } else {
            index = -1;
        }
        if (bean != null && downloadState != null && index != -1 && isShowing() && !activity.isDestroy()) {
            // A SUCCESS report counts only once FilterDataUtil.isFilterReady agrees. The filter is
            // then applied and a step pushed, as a direct pick would do.
            if (downloadState == DownloadState.SUCCESS) {
                if (!FilterDataUtil.isFilterReady(bean)) {
                    return;
                }
                bean.downloadState = downloadState;
                applyFitler(bean);
                pushFilterStep();
                return;
            }
            // On failure the cell is redrawn with its failed state and a network error toast is
            // shown; other states are ignored.
            if (downloadState == DownloadState.FAIL) {
                bean.downloadState = downloadState;
                refreshItem(bean);
                ToastUtils.showLong(getString(R.string.net_error));
            }
        }
    }

    /**
     * Returns true when it handled the move, so selectNextItem does not jump groups.
     */
    private boolean selectNextFilter() {
        FilterBean bean = getCurrentFilter();
        FilterGroup group = getCurrentGroup();

        if (bean != null) {
            int idx = indexOfFilter(collectedFilters, bean);
            // Collected view: step forward within the favorites. With 3 favorites and the current
            // at index 1, index 2 is selected, then nav becomes (2 < 2 = false, 2 != 0 = true), so
            // next is disabled and previous enabled. At the end nothing changes but true is still
            // returned.
            if (showingCollected && bean.collected && idx != -1) {
                if (idx >= 0 && idx < collectedFilters.size() - 1) {
                    idx++;
                    selectFilter(collectedFilters.get(idx));
                }
                controlView.setNavEnabled(idx < collectedFilters.size() - 1, idx != 0);
                return true;
            }

            int idx2 = indexOfFilter(lastEditFilters, bean);
            // Last-edit view works the same way over lastEditFilters.
            if (showingLastEdit && bean.lastEdit && idx2 != -1) {
                if (idx2 >= 0 && idx2 < lastEditFilters.size() - 1) {
                    idx2++;
                    selectFilter(lastEditFilters.get(idx2));
                }
                controlView.setNavEnabled(idx2 < lastEditFilters.size() - 1, idx2 != 0);
                return true;
            }

            // Grouped view: move within the filter's own group; at the group's last filter false
            // is returned and the caller moves to the next group.
            FilterGroup belongGroup = FilterDataUtil.findGroup(filterGroups, bean);
            if (belongGroup == null) {
                return false;
            }
            int index = indexOfFilter(belongGroup.filters, bean);
            if (index >= 0 && index < belongGroup.filters.size() - 1) {
                selectFilter(belongGroup.filters.get(index + 1));
                return true;
            } else {
                return false;
            }
        } else if (group != null) {
            selectFilter(group.filters.get(0));
            return true;
        } else {
            return false;
        }
    }

    private void selectNextGroup() {
        // An empty or unloaded group list does nothing.
        List<FilterGroup> list = filterGroups;
        if (list == null || list.isEmpty()) {
            return;
        }

        FilterGroup group = getCurrentGroup();
        // At the last group nothing happens. With no group selected, the first group and its first
        // filter are chosen.
        if (group != null) {
            int index = filterGroups.indexOf(group);
            if (index >= 0 && index < filterGroups.size() - 1) {
                FilterGroup nextGroup = filterGroups.get(index + 1);
                selectGroup(nextGroup, true);
                selectFilter(nextGroup.filters.get(0));
            }
        } else {
            selectGroup(filterGroups.get(0), true);
            selectFilter(filterGroups.get(0).filters.get(0));
        }
    }

    /**
     * Mirror of selectNextFilter; with no current filter it returns false, so the caller falls
     * through to selectPrevGroup.
     */
    private boolean selectPrevFilter() {
        FilterBean bean = getCurrentFilter();

        if (bean != null) {
            int index = indexOfFilter(collectedFilters, bean);
            // Collected view: step back within the favorites and refresh nav from the new index;
            // at index 0 nothing moves but true is returned.
            if (showingCollected && bean.collected && index != -1) {
                if (index > 0 && index <= collectedFilters.size() - 1) {
                    index--;
                    selectFilter(collectedFilters.get(index));
                }
                controlView.setNavEnabled(index < collectedFilters.size() - 1, index != 0);
                return true;
            }

            int index2 = indexOfFilter(lastEditFilters, bean);
            // Last-edit view steps back the same way over lastEditFilters.
            if (showingLastEdit && bean.lastEdit && index2 != -1) {
                if (index2 > 0 && index2 <= lastEditFilters.size() - 1) {
                    index2--;
                    selectFilter(lastEditFilters.get(index2));
                }
                controlView.setNavEnabled(index2 < lastEditFilters.size() - 1, index2 != 0);
                return true;
            }

            // Grouped view: at the group's first filter false is returned, and selectPrevGroup
            // goes to the previous group's last filter.
            FilterGroup belongGroup = FilterDataUtil.findGroup(filterGroups, bean);
            if (belongGroup == null) {
                return false;
            }
            int index3 = indexOfFilter(belongGroup.filters, getCurrentFilter());
            if (index3 > 0 && index3 <= belongGroup.filters.size() - 1) {
                selectFilter(belongGroup.filters.get(index3 - 1));
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void selectPrevGroup() {
        FilterGroup group = getCurrentGroup();
        // Stepping back from the first group, or with no group at all, clears the selection to
        // "none".
        if (group != null) {
            int index = filterGroups.indexOf(group);
            if (index > 0) {
                FilterGroup prevGroup = filterGroups.get(index - 1);
                if (prevGroup != null) {
                    selectGroup(prevGroup, true);
                    selectFilter(prevGroup.filters.get(prevGroup.filters.size() - 1));
                }
            } else {
                callSelectNone();
            }
        } else {
            callSelectNone();
        }
    }

    private void pushFilterStep() {
        // Records the pool's round for the current id as it is now, or null when there is none.
        // Replaying a step with a null round deletes the round in applyFuncStep.
        EditRound<RoundFilterInfo> originRound = RoundPool.getInstance().findFilterRound(getEditRoundId());
        EditRound<RoundFilterInfo> originRoundClone = originRound != null ? originRound.instanceCopy() : null;
        FuncStep<RoundFilterInfo> step = new FuncStep<>(6, originRoundClone, 0);

        // 将记录推入栈中
        stepStack.push(step);
        // Refreshes the undo/redo buttons so they reflect the new stack.
        updateRoundNav();
    }

    private void saveFilterRound(EditRound<RoundFilterInfo> round) {
        // Adds the round's instanceCopy to the pool; it becomes editRound only while the panel is
        // showing.
        EditRound<RoundFilterInfo> insertRound = round.instanceCopy();
        RoundPool.getInstance().addFilterRound(insertRound);
        if (isShowing()) {
            editRound = insertRound;
        }
    }

    private void applyFuncStep(FuncStep<RoundFilterInfo> step) {
        // Three outcomes. With no current round, the step's round is added. With the same id, its
        // filter and progress overwrite the pool's round. With a different id, nothing changes.
        if (step != null && step.round != null) {
            EditRound<RoundFilterInfo> round = getEditRound(false);
            if (round == null) {
                saveFilterRound(step.round);
            } else if (round.id == step.round.id) {
                syncRoundInfo(step.round);
            }
        } else {
            RoundPool.getInstance().deleteFilterRound(getEditRoundId());
            resetEditRound();
        }
    }

    private void applyRoundStep(RoundStep<RoundFilterInfo> step) {
        if (step == null) {
            return;
        }
        // Puts the round back into the pool and, when the step carries an image, loads that image
        // with its size.
        if (step.round != null) {
            RoundPool.getInstance().addFilterRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void onGroupSelected(int position, FilterGroup group, boolean isClickOnSame, boolean byClick) {
        // A null group (the collected or last-edit tab) only moves the tab highlight, without
        // scrolling the list.
        if (group == null) {
            scrollTabToNone(position, isClickOnSame);
            return;
        }

        // New-pack clicks are reported only for real taps, not for programmatic selection.
        if (group.newPack && byClick) {
            NewPackHelper.onGroupClicked(group.type, group.name);
        }
        scrollToGroup(group, isClickOnSame, byClick);
    }

    private void applyFitler(FilterBean selectFilter) {
        if (selectFilter == null) {
            return;
        }

        // Only downloaded filters can be applied; pending or failed ones return here.
        if (selectFilter.downloadState != DownloadState.SUCCESS) {
            return; // 未下载完成，或下载失败
        }

        if (menuAdapter == null) {
            return;
        }

        if (imageEditor == null) {
            return;
        }

        FilterBean nowFilter = getCurrentFilter();
        // Filters are compared by name. Switching redraws the old and new cells, updates the
        // selection and moves the group tab, except in collected or last-edit view where the
        // groups are not shown.
        if (nowFilter == null || !selectFilter.name.equals(nowFilter.name)) {
            refreshItem(nowFilter);
            setCurrentFilter(selectFilter);
            refreshItem(selectFilter);

            // 定位组
            FilterGroup filterGroup = FilterDataUtil.findGroup(filterGroups, selectFilter);
            if (filterGroup != null && getCurrentGroup() != filterGroup && !showingCollected && !showingLastEdit) {
                selectGroup(filterGroup, true);
            }

            // 消除new标签
            if (filterGroup != null && filterGroup.newPack) {
                NewPackHelper.onPackUsed(NewPackHelper.NewPackType.FILTER, filterGroup.name);
                tabAdapter.notifyDataSetChanged();
            }

            // 居中滚动
            final int targetIndex = menuAdapter.indexOf(selectFilter);
            // Centres the item: offset is half screen width minus 25dp. For example, 1080 px wide
            // at density 3 gives 540 - 75 = 465 px.
            int offsetX = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0f);
            menuLayoutManager.scrollToPositionWithOffset(targetIndex, offsetX);
        }

        updateSeekBarVisibility();

        // 生效滤镜
        imageEditor.getFilterModule().setDisabled(false);

        // 弹出提示
        if (toastEnabled) {
            showToast(selectFilter.getDisplayNameByLanguage());
        }

        syncIntensityWithLast(selectFilter);

        // 恢复上次强度
        String filterName = selectFilter.name;
        // Default intensity is intensityPro over the seek bar max, so 80 with max 100 gives 0.8. A
        // value cached earlier in this visit replaces it.
        float intensity = selectFilter.intensityPro * 1.0f / intensitySeekBar.getMax();
        Float lastIntensity = intensityCache.get(filterName);
        if (lastIntensity != null) {
            intensity = lastIntensity;
        }

        // 应用选择的滤镜并记录
        updateFilterInfo2(selectFilter, intensity);

        // The round is written and rendered before the pro tag check, so the check sees the new
        // filter.
        notifyFilterState();
        // 应用滤镜强度
        intensitySeekBar.updateProgress((int) (intensity * intensitySeekBar.getMax()), false);

        // 启用下一项/前一项，禁用取消选择
        boolean hideCollect = FilterDataUtil.isLastFilter(filterGroups, selectFilter);
        controlView.setNavEnabled(!hideCollect, true);
        noneIv.setSelected(false);
    }

    private void selectGroup(FilterGroup selectGroup, boolean isClickOnSame) {
        // Programmatic group changes always centre the tab (isSure true).
        scrollToGroup(selectGroup, isClickOnSame, true);
    }

    private void selectNextItem() {
        // Tries within the current list or group first, then falls to the next group.
        if (selectNextFilter()) {
            return;
        }
        selectNextGroup();
    }

    private void selectPrevItem() {
        // With nothing selected there is nothing before, so previous does nothing.
        if (isSelectionEmpty()) {
            return;
        }
        if (selectPrevFilter()) {
            return;
        }
        selectPrevGroup();
    }

    private void selectFilter(FilterBean bean) {
        // Taps during a download are ignored.
        if (bean != null && bean.downloadState == DownloadState.ING) {
            return;
        }

        // Downloaded filters are applied and a step pushed. Failed ones start a new download whose
        // callback hops to the UI thread before calling onDownloadStateChanged, and the cell is
        // redrawn. Other states do nothing.
        if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
            // 需要下载并已下载完成，立即应用
            applyFitler(bean);
            pushFilterStep();
        } else if (bean != null && bean.downloadState == DownloadState.FAIL) {
            // 需要下载但下载失败
            // 再次下载
            FilterDataUtil.downloadFilter(bean, (key, current, total, downloadState) -> {
                ThreadUtils.runUi(() -> {
                    onDownloadStateChanged(downloadState, bean);
                });
            });

            // 刷新
            final int index = menuAdapter.indexOf(bean);
            menuAdapter.notifyItemChanged(index);
        }
    }

    private void syncIntensityWithLast(FilterBean curFilter) {
        // Only in last-edit view does the saved intensity replace the filter's default.
        if (!showingLastEdit) {
            return;
        }
        for (FilterBean filterBean : lastEditFilters) { // 同步强度
            // Matches by lutName and scales the saved fraction to seek bar units, so 0.6 with max
            // 100 sets intensityPro to 60.
            if (filterBean.lutName.equals(curFilter.lutName)) {
                curFilter.intensityPro = (int) (filterBean.lastEditBean.getParams()[0] * intensitySeekBar.getMax());
            }
        }
    }

    private void setCurrentFilter(FilterBean selectFilter) {
        if (menuAdapter != null) {
            // Stores the bean's instanceCopy as the selection; elsewhere filters are matched by
            // name through indexOfFilter rather than by identity.
            menuAdapter.selectedFilter = selectFilter == null ? null : selectFilter.instanceCopy();
        }
    }

    private void setCurrentGroup(FilterGroup group) {
        if (menuAdapter != null) {
            menuAdapter.selectedGroup = group;
        }
    }

    private void ensureEditInfo() {
        // Creates the round and its filter info if missing, so seek bar writes have a target.
        getEditInfo(true);
    }

    private void scrollToFeatureFilter() {
        // Runs after data loads, at most once. It needs a launch intent carrying a "filterName"
        // String plus loaded groups and a built adapter.
        if (featureApplied) {
            return;
        }
        FeatureIntent featureIntent = activity.editIntent.featureIntent;
        if (featureIntent == null) {
            return;
        }
        Map<String, Object> panelMap = featureIntent.panelMap;
        if (panelMap == null) {
            return;
        }
        if (filterGroups == null) {
            return;
        }
        if (menuAdapter == null) {
            return;
        }

        Object objectFilterName = panelMap.get("filterName");
        String targetName = null;
        if (objectFilterName instanceof String) {
            targetName = (String) objectFilterName;
        }

        if (targetName == null) {
            return;
        }

        // Marked done before the posted scroll so a second load cannot queue it again.
        featureApplied = true;

        final String finalTargetName = targetName;
        menusRv.post(() -> {
            if (menuAdapter != null) {
                int index = menuAdapter.indexOfName(finalTargetName);
                menusRv.smoothScrollToMiddle(index);
                menuAdapter.selectByName(finalTargetName);
            }
        });
    }

    private void restoreRoundStep(RoundStep<RoundFilterInfo> undoneStep, RoundStep peekStep) {
        // The image goes back to the step before the undone one, or to the base image when there
        // is none.
        if (peekStep != null && peekStep.roundImage != null) {
            updateImage(peekStep.roundImage.path, peekStep.roundImage.width, peekStep.roundImage.height);
        } else {
            imageEditor.getBaseModule().resetImage();
        }

        // A null undone step clears every filter round; otherwise only that step's round is
        // removed.
        if (undoneStep == null) {
            RoundPool.getInstance().clearFilterRound();
        } else if (undoneStep.round != null) {
            RoundPool.getInstance().deleteFilterRound(undoneStep.round.id);
        }
    }

    private void saveLastEdit() {
        // Saves lutName, prefixed with "ho_" for hot-package filters, plus the current progress as
        // the single parameter.
        RoundFilterInfo filterInfo = getEditInfo(false);
        if (filterInfo != null && filterInfo.getFilterBean() != null) {
            LastEditBean item = new LastEditBean();
            FilterBean filterBean = filterInfo.getFilterBean();
            String lutName = filterBean.lutName;
            item.setName(filterBean.isHotPackageBean() ? "ho_" + filterBean.lutName : lutName);
            item.setParams(new float[]{filterInfo.progress});
            LastEditStore.save(LastEditStore.CacheKey.FILTER, item);
        }
    }

    private void clearCurrentFilter() {
        // Clears both filter and group on the adapter, which makes isSelectionEmpty true.
        setCurrentFilter(null);
        setCurrentGroup(null);
    }

    private void rememberIntensity() {
        // Caches intensityPro over the seek bar max under the filter's name, e.g. 70 of 100 stores
        // 0.7.
        RoundFilterInfo filterInfo = getEditInfo(false);
        if (filterInfo != null && filterInfo.getFilterBean() != null) {
            String key = filterInfo.getFilterBean().name;
            float val = filterInfo.getFilterBean().intensityPro * 1.0f / intensitySeekBar.getMax();
            intensityCache.put(key, val);
        }
    }

    public boolean isSelectionEmpty() {
        // True only when neither a filter nor a group is selected on the adapter.
        return getCurrentFilter() == null && getCurrentGroup() == null;
    }

    private void scrollToGroup(FilterGroup group, boolean isClickOnSame, boolean isSure) {
        // Updates the tab, then the adapter group, then scrolls so the group's first item sits at
        // the left edge. Previous is enabled only when something is selected.
        selectTabForGroup(group, isClickOnSame, isSure);

        menuAdapter.selectedGroup = group;

        final int firstPositionInGroup = indexOfGroup(group);

        menuLayoutManager.scrollToPositionWithOffset(firstPositionInGroup, 0);

        controlView.setNavEnabled(true, !isSelectionEmpty());
        updateSeekBarVisibility();
    }

    private void refreshFromRound() {
        // Re-applies the round's filter, or clears to none when the round has none, then renders.
        RoundFilterInfo filterInfo = getEditInfo(false);
        if (filterInfo != null && filterInfo.getFilterBean() != null) {
            applyFitler(filterInfo.getFilterBean());
        } else {
            callSelectNone();
        }
        requestRender();
    }

    private void loadFilters(boolean firstLoad) {
        // The first load runs once per panel: groups, favorites and last-edit lists are built off
        // the UI thread.
        if (firstLoad && !dataLoaded) {
            ThreadUtils.runBackground(() -> {
                filterGroups = FilterDataUtil.loadFilterGroups(0);
                collectedFilters = FilterDataUtil.getCollectedFilters(filterGroups);
                lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups);
                hasLastEdit = !lastEditFilters.isEmpty();

                // Each adapter gets its own list, so changes to one's list do not reach the other.
                List<FilterGroup> adapterData = new ArrayList<>(filterGroups);
                List<FilterGroup> tabData = new ArrayList<>(filterGroups);

                // Destruction is checked both before and after the hop to the UI thread, because
                // the panel can be torn down in between.
                if (isDestroyed()) {
                    return;
                }

                activity.runOnUiThread(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    dataLoaded = true;
                    menuAdapter.setData(adapterData);
                    tabAdapter.setData(tabData);
                    tabAdapter.setShowLastEdit(hasLastEdit);
                    tabAdapter.refreshTabs();
                    scrollToFeatureFilter();
                });
            });
        } else {
            // Later calls only recompute the last-edit list and show or hide its tab when its
            // presence changed.
            ThreadUtils.runBackground(() -> {
                lastEditFilters = FilterDataUtil.getLastEditFilters(filterGroups);
                final boolean prevHasLastEdit = hasLastEdit;
                hasLastEdit = !lastEditFilters.isEmpty();
                if (prevHasLastEdit != hasLastEdit) {
                    ThreadUtils.runUi(() -> {
                        if (isDestroyed()) {
                            return;
                        }
                        tabAdapter.setShowLastEdit(hasLastEdit);
                    });
                }
            });
        }
    }

    private void scrollTabToNone(int position, boolean isClickOnSame) {
        // Tab changes for the collected or last-edit tab always use the centred scroll.
        scrollTabTo(position, isClickOnSame, true);
    }

    private void applyFilterChange(boolean isRight) {
        // Does nothing until the adapter has items.
        if (menuAdapter == null || menuAdapter.items == null) {
            return;
        }

        activity.dismissTips();
        // 校正状态
        FilterBean selectFilter = getCurrentFilter();
        // Before moving, fall back to the grouped list when nothing is selected, or when the
        // current filter is no longer in the collected or last-edit list being shown (for example
        // after it was unfavorited).
        if (selectFilter == null) {
            showingCollected = false;
            showingLastEdit = false;
            menuAdapter.setData(filterGroups);
        }
        int idx = indexOfFilter(collectedFilters, selectFilter);
        if (selectFilter != null && showingCollected && idx == -1) {
            showingCollected = false;
            // 切换
            menuAdapter.setData(filterGroups);
        }
        int idx2 = indexOfFilter(lastEditFilters, selectFilter);
        if (selectFilter != null && showingLastEdit && idx2 == -1) {
            showingLastEdit = false;
            // 切换
            menuAdapter.setData(filterGroups);
        }

        if (isRight) {
            selectNextItem();
        } else {
            selectPrevItem();
        }
    }

    private void updateSeekBarVisibility() {
        // The seek bar stays in layout (INVISIBLE) so surrounding views do not shift when no
        // filter is selected.
        if (intensitySeekBar != null) {
            boolean show = getCurrentFilter() != null;
            intensitySeekBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setPanelVisible(boolean visible) {
        // GONE removes the swipe control from layout; it is shown again by onEnter and
        // prepareEdit.
        if (controlView != null) {
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void toggleCollect(int position, FilterBean itemCopy) {
        // Hot-package filters are stored under "ho_" + lutName. Removal deletes both the prefixed
        // and the plain key, so for lutName "abc" both "ho_abc" and "abc" are removed.
        ClickThrottle.onClick();
        String name = itemCopy.lutName;
        if (itemCopy.isHotPackageBean()) {
            name = "ho_" + name;
        }

        // Both the tapped copy and the matching entry in filterGroups get the new collected flag,
        // so every list shows it.
        FilterBean data = findFilterByLut(itemCopy.groupName, itemCopy.lutName);
        if (itemCopy.collected) {
            String favoriteKey = name.startsWith("ho_") ? name : "ho_" + name;
            FavoriteStore.remove(FavoriteStore.FavoriteType.FILTER, favoriteKey);
            FavoriteStore.remove(FavoriteStore.FavoriteType.FILTER, itemCopy.lutName);

            if (data != null) {
                data.collected = false;
            }
            itemCopy.collected = false;
            this.collectedFilters.remove(data);
            this.collectedFilters.remove(itemCopy);
            // The collected view reloads its whole list; other views redraw just the two affected
            // cells.
            if (showingCollected) {
                menuAdapter.setCollectedData(collectedFilters);
            } else {
                int itemIdx = menuAdapter.indexOf(data);
                menuAdapter.notifyItemChanged(itemIdx);
                menuAdapter.notifyItemChanged(position);
            }
            // 成功移除收藏
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            // At most 10 favorites; an 11th add is refused with a toast and nothing is stored.
            if (collectedFilters.size() >= 10) {
                ToastUtils.show(getString(R.string.collect_up));
                return;
            }

            FavoriteStore.add(FavoriteStore.FavoriteType.FILTER, name);
            itemCopy.collected = true;
            if (data != null) {
                data.collected = true;
            }
            // New favorites go to the front of collectedFilters.
            this.collectedFilters.add(0, itemCopy);
            if (showingCollected) {
                menuAdapter.setCollectedData(collectedFilters);
            } else {
                int itemIdx = menuAdapter.indexOf(data);
                menuAdapter.notifyItemChanged(itemIdx);
                menuAdapter.notifyItemChanged(position);
            }
            ToastUtils.show(getString(R.string.collect_to_favourite)); // 成功添加至收藏夹
        }
    }

    private FilterBean findFilterByLut(String groupName, String name) {
        FilterBean fBean = null;
        for (FilterGroup filterGroup : filterGroups) {
            List<FilterBean> list = filterGroup.filters;
            for (FilterBean bean : list) {
                if (groupName.equals(bean.groupName)) {
                    break;
                }
                if (name.equals(bean.lutName)) {
                    fBean = bean;
                    break;
                }
            }
        }
        return fBean;
    }

    public int indexOfGroup(FilterGroup group) {
        // Position of the group's first filter in the adapter: sizes of earlier groups, plus 1
        // when the adapter shows a none item. With sizes 5 and 8 before it and a none item, the
        // third group starts at 14. A group that is not found yields the total count.
        int index = menuAdapter.hasNoneItem() ? 1 : 0;
        for (FilterGroup fg : filterGroups) {
            if (fg.name.equals(group.name)) {
                break;
            }
            index += fg.filters.size();
        }
        return index;
    }

    private FilterGroup getCurrentGroup() {
        return menuAdapter == null ? null : menuAdapter.selectedGroup;
    }

    private void clearFilterInfo() {
        // Keeps the round but empties its filter and sets progress to 0, then renders; a missing
        // round is left as is.
        RoundFilterInfo filterInfo = getFilterInfo(false);
        if (filterInfo != null) {
            filterInfo.updateFilterInfo(null, 0f);
            requestRender();
        }
    }

    private List<FilterBean> getAppliedFilters() {
        // One entry per pool round that carries a filter, in pool order; rounds without one are
        // skipped.
        List<FilterBean> list = new ArrayList<>();
        for (EditRound round : RoundPool.getInstance().getFilterRoundList()) {
            RoundBaseInfo editInfo = round.editInfo;
            if (editInfo == null || ((RoundFilterInfo) editInfo).getFilterBean() == null) {
                continue;
            }
            list.add(((RoundFilterInfo) round.editInfo).getFilterBean());
        }
        return list;
    }

    private void applyIntensity(AdjustBubbleSeekBar seekBar) {
        // Seek progress is stored as intensityPro and as progress / 100 for the round, so 65 gives
        // 0.65.
        if (getCurrentFilter() != null) {
            getCurrentFilter().intensityPro = seekBar.getProgress();
            updateFilterInfo2(getCurrentFilter(), seekBar.getProgress() / 100f);
            notifyFilterState();
        }
    }

    @Override
    protected void resetSeekBar() {
        ImageEditor editor = this.imageEditor;
        if (editor != null) {
            editor.getFilterModule().selectRound(-1);
        }
    }

    private void focusGroup(FilterGroup group) {
        focusGroupAt(group, true);
    }

    //////////////////////////////////////////Data
    @Override
    protected EditRound<RoundFilterInfo> createRound(int id) {
        // The new round gets empty filter info and is registered in the pool at once.
        EditRound<RoundFilterInfo> round = new EditRound<>(id);
        round.editInfo = new RoundFilterInfo(round.id);
        RoundPool.getInstance().addFilterRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteFilterRound(id);
    }

    private void bindRound() {
        // Points the filter module at the current round id; called whenever the panel enters,
        // exits, resets or starts editing.
        imageEditor.getFilterModule().bindRound(getEditRoundId());
    }

    private void syncRoundInfo(EditRound<RoundFilterInfo> round) {
        // Expects the pool to hold a round with this id; applyFuncStep calls it only when the
        // current round has that id.
        RoundFilterInfo editInfo = RoundPool.getInstance().findFilterRound(round.id).editInfo;
        editInfo.updateFilterInfo(round.editInfo.getFilterBean(), round.editInfo.progress);
    }

    private RoundFilterInfo getEditInfo(boolean needCreate) {
        // With needCreate false a missing round or info returns null; with true both are created.
        EditRound<RoundFilterInfo> round = getEditRound(needCreate);
        if (round == null) {
            return null;
        }
        if (round.editInfo == null && needCreate) {
            round.editInfo = new RoundFilterInfo(round.id);
        }
        return round.editInfo;
    }

    private RoundFilterInfo getFilterInfo(boolean needCreate) {
        // Like getEditInfo, but new info comes from createEditInfo.
        EditRound<RoundFilterInfo> round = getEditRound(needCreate);
        if (round == null) {
            return null;
        }
        RoundFilterInfo editInfo = round.editInfo;
        if (editInfo == null && needCreate) {
            editInfo = createEditInfo();
            round.editInfo = editInfo;
        }
        return editInfo;
    }

    @Override
    protected void onPanelInit() {
        setupViews();
    }

    private void initRecyclerViews() {
        menuLayoutManager = new SmartLinearLayoutManager(activity);
        menuLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menusRv.setLayoutManager(menuLayoutManager);
        menuAdapter = new FilterAdapter(true, true, false);
        menuAdapter.setItemListener(filterItemListener);
        menusRv.setAdapter(menuAdapter);

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabAdapter = new GroupTabAdapter<FilterGroup>() {
            @Override
            protected String getTabName(FilterGroup target) {
                return target.getDisplayNameByLanguage();
            }
        };
        tabAdapter.setItemSpacing(ScreenUtils.dpToPx(2.0f));
        ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);
        tabAdapter.setSelectListener(tabSelectListener);
        tabRv.setAdapter(tabAdapter);

        // The tab follows the list only in grouped view. When the first and last visible items
        // belong to different groups, the group at the middle position wins; positions 10 and 20
        // check 15.
        menusRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager && !showingCollected && !showingLastEdit) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    int lastPosition = llm.findLastVisibleItemPosition();
                    int firstPosition = llm.findFirstVisibleItemPosition();
                    FilterGroup firstGroup = menuAdapter.getGroupAt(firstPosition);
                    FilterGroup lastGroup = menuAdapter.getGroupAt(lastPosition);
                    if (firstGroup != lastGroup) {
                        int midPosition = (firstPosition + lastPosition) / 2;
                        FilterGroup midGroup = menuAdapter.getGroupAt(midPosition);
                        if (midGroup != null) {
                            focusGroup(midGroup);
                        }
                    } else {
                        focusGroup(firstGroup);
                    }
                }
            }
        });

    }

    private void focusGroupAt(FilterGroup group, boolean byClick) {
        selectTabForGroup(group, byClick, true);
    }

    private void createSeekBar() {
        // Built once, attached to the activity root with 89dp start and 50dp end margins, and
        // starting at progress 100.
        if (intensitySeekBar == null && activity != null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            intensitySeekBar.setStyle(SeekBarStyle.DEFAULT);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.i = activity.flAbovePanelContainer.getId();
            lp.l = activity.flAbovePanelContainer.getId();
            lp.v = activity.flAbovePanelContainer.getId();
            lp.t = 0;
            lp.setMarginStart(ScreenUtils.dpToPx(89.0f));
            lp.setMarginEnd(ScreenUtils.dpToPx(50.0f));
            activity.rootView.addView(intensitySeekBar, lp);
            intensitySeekBar.setSeekBarListener(this.seekBarListener);
            intensitySeekBar.setProgress(100);
            updateSeekBarVisibility();
        }
    }

    private void selectTabForGroup(FilterGroup group, boolean byClick, boolean isSure) {
        // Tab index is the group's index plus tabOffset(): with a last-edit tab, group 3 maps to
        // tab 5. A null or unknown group gives -1.
        for (int i = 0; i < filterGroups.size(); i++) {
            if (group != null && filterGroups.get(i).name.equals(group.name)) {
                scrollTabTo(i + tabOffset(), byClick, isSure);
                return;
            }
        }
        scrollTabTo(-1, byClick, isSure);
    }

    private int tabOffset() {
        // Tabs before the first group: 1, or 2 when a last-edit tab exists.
        return hasLastEdit ? 2 : 1;
    }

    private void scrollTabTo(int position, boolean isClickOnSame, boolean isSure) {
        // Does nothing while the panel is hidden or before the tab views exist.
        if (!isShowing() || tabRv == null || tabLayoutManager == null) {
            return;
        }
        tabAdapter.changeSelectPosition(position);
        View targetView = tabRv.getChildAt(position);

        // Position -1 scrolls to the start. A sure selection centres the tab with an offset of
        // half screen width minus 70dp; otherwise a plain scroll.
        if (targetView == null && position == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else if (isSure) {
            final int leftPadding = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0f);
            tabLayoutManager.scrollToPositionWithOffset(position, leftPadding);
        } else {
            tabRv.scrollToPosition(position);
        }
        // With a filter selected, the none icon follows whether the tab position is -1.
        if (isClickOnSame && menuAdapter.selectedFilter != null) {
            noneIv.setSelected(position == -1);
        }
    }

    private void updateRoundNav() {
        // In edit mode the buttons follow this panel's stack; outside it the activity's global
        // history.
        if (activity.isInEditMode()) {
            activity.updateStepButtons(stepStack.hasPrev(), stepStack.hasNext());
        } else {
            activity.updateGlobalStepButtons();
        }
    }

    private void refreshItem(FilterBean filter) {
        // Only cells present in the adapter are redrawn.
        int index = menuAdapter.indexOf(filter);
        if (index >= 0) {
            menuAdapter.notifyItemChanged(index);
        }
    }

    private void updateFilterInfo2(FilterBean bean, float progress) {
        // Creates filter info when missing, so writing a filter never fails for lack of a round.
        RoundFilterInfo filterInfo = getFilterInfo(true);
        if (filterInfo != null) {
            filterInfo.updateFilterInfo(bean, progress);
            requestRender();
        }
    }

    private RoundFilterInfo createEditInfo() {
        // Forces the round to exist and builds info tied to its id.
        EditRound<RoundFilterInfo> round = getEditRound(true);
        RoundFilterInfo info = new RoundFilterInfo(round.id);
        return info;
    }

    private void updateFilterNav() {
        FilterBean bean = getCurrentFilter();
        int idx = indexOfFilter(collectedFilters, bean);
        // Leaves nav unchanged unless the current filter is a favorite shown in the list;
        // otherwise next and previous follow its index.
        if (bean == null || idx == -1 || !bean.collected) {
            return;
        }
        controlView.setNavEnabled(idx < collectedFilters.size() - 1, idx != 0);
    }

    private void updateLastEditNav() {
        FilterBean bean = getCurrentFilter();
        int idx = indexOfFilter(lastEditFilters, bean);
        // Same as updateFilterNav, over the last-edit list.
        if (bean == null || idx == -1 || !bean.lastEdit) {
            return;
        }
        controlView.setNavEnabled(idx < lastEditFilters.size() - 1, idx != 0);
    }

    private int indexOfFilter(List<FilterBean> list, FilterBean filter) {
        // Matches by name, skipping null entries; returns the first match, or -1 for a null filter
        // or no match.
        if (filter == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            FilterBean fb = list.get(i);
            if (fb != null && fb.name.equals(filter.name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void ensureControlView() {
        // Built once. The transform helper gets the editor's display rectangle before being handed
        // to the view, which then fills the operation layer.
        if (controlView == null) {
            controlView = new FilterControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int[] showRect = imageEditor.getDisplayModule().getShowRect();
            activity.getTransformHelper().setShowRect(showRect[0], showRect[1], showRect[2], showRect[3]);
            controlView.setTransformHelper(activity.getTransformHelper());
            controlView.setVisibility(View.VISIBLE);
            getOperationLayer().addView(controlView, lp);
            controlView.setFilterChangeListener(this.filterChangeListener);
        }
    }

    private void setupViews() {
        // The adapters are built first so the seek bar's visibility check can read the selection.
        this.initRecyclerViews();
        ensureControlView();
        createSeekBar();
        intensitySeekBar.setSeekBarListener(this.seekBarListener);
    }

    private FilterBean getCurrentFilter() {
        // Selection lives on the adapter, so this is null until the views are built.
        return menuAdapter == null ? null : menuAdapter.selectedFilter;
    }

    private void notifyFilterState() {
        // Refreshes the activity's pro tag with whether an unlock is needed now.
        activity.updateProTag(5, hasProFilter());
    }
}
