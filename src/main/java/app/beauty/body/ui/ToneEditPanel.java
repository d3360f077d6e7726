/*
 * Runs the tone-adjustment panel of the video editor. A bottom tab list of tool groups drives a
 * three-page ViewPager of tool lists, and picking a tool sets selectedMenu. The two seek bars then
 * write 0..1 values, keyed by menu id, into the ToneEditInfo of the tone segment under the
 * playhead. Segments live in the shared SegmentPool and are mirrored on the activity's progress
 * bar. Each committed change pushes a deep copy of all tone segments onto a local StepStacker that
 * drives undo and redo, and on exit the newest snapshot is handed to the activity's step history.
 * Saved AdjustEditRecords and a one-key preset button write whole value sets into the current
 * segment.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.record.AdjustEditRecord;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.ToneEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import ui.inflate.ViewInflater;
import app.view.BubbleTextFormatter;
import app.beauty.menu.EditOverlay;
import app.menu.config.MenuConfigs;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.billing.SettingsStore;
import app.beauty.body.base.RecordPanel;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.MenuAdapter2;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.AdjustMenuBinding;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class ToneEditPanel extends RecordPanel<AdjustEditRecord> {
    /**
     * Created once by initOneKeyButton in the constructor and placed in the activity's root layout
     * rather than in the panel view. It is made visible in onShow and hidden again in onHide.
     */
    public ConstraintLayout onekeyButton;
    public TextView oneKeyLabel;

    /**
     * Set in onViewInflated. Every view field below that comes from it is null until the panel
     * stub has been inflated.
     */
    public AdjustMenuBinding binding;
    public FrameLayout segmentContainer;
    /**
     * Bidirectional bar, bound from sbBidirectionalTone. It is used for tools whose neutral value
     * is 0.5, so its progress runs from -max to max.
     */
    public AdjustBubbleSeekBar coarseSeekBar;
    /**
     * Unidirectional bar, bound from sbUnidirectionalTone. It is used for tools for which
     * isNoDefaultTone is true, whose neutral value is 0.
     */
    public AdjustBubbleSeekBar fineSeekBar;

    /**
     * Has a fixed count of three pages. Whether the "my edit" tab exists decides how page
     * positions map to menuGroups and tab positions.
     */
    public ViewPager menuPager;// 二级菜单
    public SmartRecyclerView toneRecycler;
    /**
     * Points at the activity's shared featureList. onShow rebinds this panel's adapter and layout
     * manager to it, because other panels use the same view.
     */
    public SmartRecyclerView menuRecycler;
    public BottomTabAdapter<MenuBean> menuAdapter; // 底部菜单
    /**
     * Tool currently chosen inside a page, set by scrollToMenuItem. Seek-bar changes are stored
     * under its id, and null hides both bars.
     */
    public MenuBean selectedMenu; // 当前选中的菜单
    public SmoothLinearLayoutManager menuLayoutManager;

    public TextView leftLabel;

    public TextView hintText;// 提示文本
    /**
     * Keys are pager page indices, not tab indices. An entry is added only when a value leaves its
     * default, so returning to a page reselects the tool last moved away from neutral. It is
     * cleared in onHide.
     */
    public final Map<Integer, MenuBean> pageMenuMap = new HashMap<>(); // 页面位置 -> 该页最后调节的菜单
    /**
     * Pool segment that contains the playhead, or null. Most edit paths create or look it up
     * first, and it is reset to null on hide and when its id is deleted.
     */
    public EditSegment<ToneEditInfo> currentSegment;
    /**
     * Built by initMenus. prepareSaveRecord may insert the "my edit" group at index 0, and the
     * code detects that by checking whether size() > 3.
     */
    public List<MenuBean> menuGroups;
    /**
     * Flat list of every group's sub-menus. It is used for id lookups and for the edited markers
     * on the tool lists.
     */
    public List<MenuBean> menuItems;// 二级菜单，具体工具的菜单
    /**
     * Local undo history while the panel is open. Its base is the activity's tone step captured by
     * pushEditStep in onShow, and it is cleared by popCurrentStep and onReset.
     */
    public final StepStacker<SegmentStep<ToneEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Used both as the target index passed to every SegmentPool tone lookup and as the first
     * position selected in a page.
     */
    public final int defaultIndex = 0;
    /**
     * Overlay created in initFilterControl over the preview. Its swipe callbacks move the
     * selection to the next or previous tool.
     */
    public FilterControlView filterControl; // 滤镜控制视图

    /**
     * initOneKeyButton runs here, so activity.rootLayout and bottomBarLayout must already exist
     * when the panel is constructed.
     */
    public ToneEditPanel(VideoEditActivity activity) {
        super(activity);
        initOneKeyButton();
    }

    public final FilterControlView.FilterChangeListener filterListener = this::applyFilterState;

    /**
     * A true argument moves the current page to the next tool, false to the previous one. Nothing
     * happens if no page adapter can be found.
     */
    private void applyFilterState(boolean next) {
        activity.hideGuideTip();
        MenuAdapter3 page = getCurrentPage();
        if (page != null) {
            if (next) {
                page.selectNext();
            } else {
                page.selectPrevious();
            }
        }
    }

    /**
     * Listener for the bottom group tabs. The boolean it returns goes back to the adapter and is
     * false when the panel is unavailable or the menu is null.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener =
            new SelectableAdapter.SelectionListener<MenuBean>() {

        @Override
        public boolean onBeforeSelect(int position, MenuBean menu, boolean jumpFirst) {
            if (isUnavailable()) {
                return false;
            }
            if (menu == null) {
                return false;
            }
            // The "my edit" tab does not switch pages. It toggles the records panel, and
            // selectMenuInPanel's result becomes the return value.
            if (menu.id == MenuConst.MENU_MY_EDIT) {
                return selectMenuInPanel(menu);
            } else {
                if (jumpFirst) {
                    PagerAdapter pagerAdapter = menuPager.getAdapter();
                    Objects.requireNonNull(pagerAdapter);
                    // When "my edit" occupies tab 0, menuGroups has 4 entries against 3 pages, so
                    // the tab position is shifted down. For example, tab 2 opens page 1, while
                    // without "my edit" tab 2 opens page 2.
                    int menuIndex = menuGroups.size() > pagerAdapter.getCount() ? position - 1 : position;
                    // The records panel is closed before paging so the tool list and seek bars are
                    // shown for the new group.
                    setPanelVisible(false);
                    menuPager.setCurrentItem(menuIndex, false);
                }
                return true;
            }
        }
    };

    public final View.OnClickListener clickListener = this::onEditClicked;

    /**
     * Toggles the one-key preset on the segment under the playhead, creating a segment there first
     * if none exists.
     */
    private void onEditClicked(View view) {
        // Clicks less than 200 ms after the previous accepted one are dropped, so a double tap
        // does not toggle twice.
        if (!ClickThrottle.isIntervalElapsed(200L)) {
            return;
        }
        if (isUnavailable()) {
            return;
        }
        if (currentSegment == null) {
            ensureSegment();
        }
        // Segment creation can fail, for example when GL is not ready or the free span is too
        // short, so this check is repeated after ensureSegment.
        if (currentSegment == null || currentSegment.editInfo == null) {
            return;
        }
        if (currentSegment.editInfo.usedOneKey) {
            resetToneOneKey(currentSegment.editInfo);
        } else {
            applyOneKeyValues(currentSegment.editInfo);
            requestEditTip();
        }
        // After the values change: re-render, relabel the button, drop the applied-record link if
        // the values no longer match it, refresh the save entry, then snapshot the pool for undo.
        onUpdate();
        updateOneKeyButton();
        removeStaleRecord();
        updateSaveButton();
        pushCurrentStep();
    }

    /**
     * Does nothing on a second call. The button is anchored 10dp above ll_video_bar and centred
     * between its start and end edges.
     */
    public final void initOneKeyButton() {
        if (onekeyButton != null) {
            return;
        }
        onekeyButton = (ConstraintLayout) ViewInflater.inflate(activity, R.layout.layout_tone_onekey, null);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomToTop = R.id.ll_video_bar;
        layoutParams.startToStart = R.id.ll_video_bar;
        layoutParams.endToEnd = R.id.ll_video_bar;
        layoutParams.bottomMargin = ScreenUtils.dpToPx(10.0f);
        // Inserting at the bottom bar's index places the button before that bar among the root's
        // children, so the bar is drawn over it where they overlap.
        int bottomIndex = activity.rootLayout.indexOfChild(activity.bottomBarLayout);
        activity.rootLayout.addView(onekeyButton, bottomIndex, layoutParams);
        onekeyButton.setOnClickListener(clickListener);

        oneKeyLabel = onekeyButton.findViewById(R.id.tvOneKey);
        onekeyButton.setVisibility(View.GONE);
    }


    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getStubId() {
        return R.id .stub_tone_panel;
    }

    /**
     * Order matters: views are bound first, initMenus needs menuPager and menuRecycler, and
     * initFilterControl needs editHost's renderer viewport. The record-list views are then handed
     * to the base class.
     */
    @Override
    public void onViewInflated() {
        super.onViewInflated();
        binding = AdjustMenuBinding.bind(panelView);
        menuPager = binding.vpMenus;
        coarseSeekBar = binding.sbBidirectionalTone;
        fineSeekBar = binding.sbUnidirectionalTone;
        toneRecycler = binding.rvAdjustMenus;
        leftLabel = binding.tvAdjustRecordsEmpty;
        hintText = binding.tvRecordsTip;
        segmentContainer = binding.flRecordsEmpty;

        menuRecycler = activity.featureList;

        initMenus();
        bindSeekBars();
        initFilterControl();
        bindViewsAndSetup(toneRecycler, leftLabel, hintText, segmentContainer);
    }

    public final void bindSeekBars(){
        fineSeekBar.setSeekBarListener(seekBarListener);
        coarseSeekBar.setSeekBarListener(seekBarListener);
    }

    /**
     * One listener is shared by both bars. Values are written live while dragging for preview, and
     * the undo snapshot is taken only when the drag ends.
     */
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean byUser) {
            setProgressFromSeekBar(progress, seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Activity controls are disabled for the whole drag and re-enabled in
            // onStopTrackingTouch.
            activity.setControlsEnabled(false);
            if (currentSegment != null) {
                activity.pausePlayback();
            } else {
                // With no current segment, the code first tries to adopt an existing segment at
                // the playhead. Only when there is none does it create a new one starting there,
                // which needs the GL context to be ready.
                if (editHost != null && editHost.isGlReady()) {
                    // A segment was found, so the bars are refreshed to its values and no new
                    // segment or undo step is made.
                    if(updateSegmentAtTime(getCurrentPosition())){
                        refreshMenuAndRecord();
                        activity.pausePlayback();
                        return;
                    }
                    activity.pausePlayback();
                    boolean created = createSegmentAtTime();
                    if (created) {
                        // 点击seekbar时如果没有segment则创建新的segment
                        pushCurrentStep();
                    }
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            if (editHost == null) {
                return;
            }
            // No segment could be found or created, so the thumb snaps back to 0 and nothing is
            // stored.
            if (currentSegment == null) {
                seekBar.setProgressInternal(0, false);
                return;
            }
            // The value is written once more from the final progress, so the stored value matches
            // where the thumb was released before the record check and the snapshot.
            editHost.resetSegmentState();
            int progress = seekBar.getProgress();
            // 更新当前segment的调色数据
            setProgressFromSeekBar(progress, seekBar.getMax());
            removeStaleRecord();
            refreshMenuProgress();
            updateSaveButton();
            pushCurrentStep();
        }
    };

    /**
     * The second argument receives the bar's max. For unidirectional tools the ratio is
     * progress/max, so 30 of 100 gives 0.3. For bidirectional tools -max..max maps to 0..1, so -50
     * of 100 gives 50/200 = 0.25 and 0 gives 0.5.
     */
    public final void setProgressFromSeekBar(int progress, int secondaryProgress){
        if (selectedMenu == null || currentSegment == null || editHost == null) {
            return;
        }
        float ratio;
        if (isNoDefaultTone(selectedMenu.id)) {
            ratio = (progress * 1.0f) / (secondaryProgress);
        } else {
            ratio = ((progress + secondaryProgress) * 1.0f) / (secondaryProgress * 2);
        }
        // Overwrites the value for the selected tool id in the segment's map. This assumes
        // editInfo is non-null, as it is for segments built by createSegmentAtTime.
        currentSegment.editInfo.toneProgress.put(selectedMenu.id, ratio);

        onUpdate();
        if (isNoDefaultTone(selectedMenu.id)) {
            // Moving a value back to its default does not remove an earlier page entry. Entries
            // are only added.
            if (GeometryUtil.isNotEqual(ratio, 0f)) {
                pageMenuMap.put(menuPager.getCurrentItem(), selectedMenu);
            }
        } else {
            if (GeometryUtil.isNotEqual(ratio, 0.5f)) {
                pageMenuMap.put(menuPager.getCurrentItem(), selectedMenu);
            }
        }
    }

    /**
     * Temperature and hue get coloured track drawables, and every other tool uses the dark track.
     */
    public final int getSeekDrawableRes(int menuId){
        if (menuId == MenuConst.MENU_TONE_TEMP) {
            return R.drawable.xt_drawable_temp_color_seek_bar;
        } else if (menuId == MenuConst.MENU_TONE_HUE) {
            return R.drawable.xt_drawable_hue_color_seek_bar;
        } else {
            return R.drawable.xt_seekbar_progress_dark;
        }
    }

    /**
     * 调色的某些项单独特殊处理，默认值为0而不是0.5
     */
    public final boolean isNoDefaultTone(int menuId) {
        // The listed ids store 0 as their neutral value and use fineSeekBar. Every other tool is
        // neutral at 0.5 on coarseSeekBar.
        return menuId == 1700
                || menuId == MenuConst.MENU_TONE_LARGE
                || menuId == MenuConst.MENU_TONE_CLARITY
                || menuId == MenuConst.MENU_TONE_FADE
                || menuId == MenuConst.MENU_TONE_DISPERSION
                || menuId == MenuConst.MENU_TONE_GLOW;
    }

    @Override
    public int getStepId() {
        return FuncType.TONE;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public void onGuideDismissed() {
        EditStatus.setAdjustShowedUseLastRecord(2);
    }

    /**
     * Copies the current segment's one-key flag and values into a new record named from the
     * current time in milliseconds. It writes a preview image to that record's cover path, then
     * persists the record. Returns false when there is no segment.
     */
    @Override
    public boolean canSaveRecord() {
        if (currentSegment == null) {
            return false;
        }

        ToneEditInfo editInfo = currentSegment.editInfo;
        long time = System.currentTimeMillis();
        String name = EditRecordStore.toJpgName(String.valueOf(time));
        String filePath = EditRecordStore.getCoverPath(name);
        // 创建调色的编辑记录
        AdjustEditRecord editRecord = new AdjustEditRecord(name, time);
        editRecord.usedOneKey = editInfo.usedOneKey;
        // The record gets its own map filled from the segment, so later edits to the segment do
        // not change this record's map.
        editRecord.toneProgress.clear();
        editRecord.toneProgress.putAll(editInfo.toneProgress);

        captureRecordPreview(filePath);

        EditRecordStore.saveAdjustRecord(editRecord);
        EditStatus.setSavedAdjustEditRecord();
        return true;
    }

    @Override
    public List<AdjustEditRecord> loadRecords() {
        return EditRecordStore.getAdjustRecords();
    }

    /**
     * pushEditStep runs first so that the base of the local undo stack is the activity's step from
     * before any edit here. Segments are then enabled on the progress bar and the one under the
     * playhead is bound.
     */
    @Override
    public void onShow() {
        super.onShow();
        menuRecycler.setVisibility(View.VISIBLE);

        pushEditStep();

        updatePoolSegmentIds(true);
        updateSegmentAtTime(getCurrentPosition());
        refreshMenuAndRecord();
        updateUndoRedo();
        syncUndoStepAndSave(true);
        activity.setOverlayVisible(true);
        if (menuLayoutManager != null) {
            menuRecycler.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            menuRecycler.setAdapter(menuAdapter);
            // With "my edit" present, tab 0 belongs to it, so tab 1 is selected to match pager
            // page 0.
            menuAdapter.callSelectPosition(menuGroups.size() > 3 ? 1 : 0);
        }
        // 触发显示，先显示第一个item
        menuPager.setCurrentItem(0,false);
        // Posted because the pager's page views are added only after the pending layout, and
        // selectFirstPage needs the page's adapter.
        menuPager.post(this::selectFirstPage);
        refreshMenuProgress();
        updateSaveButton();

        setFilterVisible(true);
        // 一键按钮
        onekeyButton.setVisibility(View.VISIBLE);
    }

    /**
     * 触发显示二级菜单的第一个item
     */
    private void selectFirstPage() {
        // Selects defaultIndex on whichever page is current when the posted call runs. It returns
        // if the panel became unavailable in the meantime.
        if (isUnavailable()) {
            return;
        }
        MenuAdapter3 page = getCurrentPage();
        if (page != null) {
            page.callSelectPosition(defaultIndex);
        }
    }

    /**
     * Shows the bar that matches the selected tool: coarse for 0.5-neutral tools, fine otherwise,
     * including when no tool is selected. The page list is hidden together with the bar.
     */
    @Override
    public void onVisibilityChanged(boolean hidden) {
        if (selectedMenu != null && !isNoDefaultTone(selectedMenu.id)) {
            coarseSeekBar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        } else {
            fineSeekBar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        menuPager.setVisibility(hidden ? View.GONE : View.VISIBLE);

        if (hidden) {
            menuRecycler.scrollToPosition(0);
        } else {
            menuAdapter.selectItem(selectedMenu);
            // refreshSelectedView sets visibility again from selectedMenu and the record list's
            // visibility, and loads the segment's value into the bar.
            refreshSelectedView();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        menuRecycler.setVisibility(View.INVISIBLE);

        setFilterVisible(false);
        activity.setOverlayVisible(false);
        pageMenuMap.clear();
        updatePoolSegmentIds(false);
        currentSegment = null;
        syncUndoStepAndSave(false);
        EditOverlay.removeOverlay(activity);
        updateOneKeyButton();
        onekeyButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void refreshRecordList() {
        menuRecycler.scrollToPosition(0);
        menuRecycler.post(this::selectFirstItem);
    }
    /**
     * 选中主菜单的第一个工具
     */
    private void selectFirstItem() {
        // Anchors the saved-record tip on the first visible tab, which is "my edit" once
        // prepareSaveRecord has run.
        if (isUnavailable()) {
            return;
        }
        View firstView = menuRecycler.getChildAt(0);
        showSavedTip(firstView);
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.adjustRecordCount();
    }

    /**
     * Adds the "my edit" group at index 0 at most once. Tab margins shrink from 20dp to 10dp. The
     * pager keeps three pages, so from here on tab and page indices differ by one.
     */
    @Override
    public void prepareSaveRecord() {
        if (!menuGroups.isEmpty() && menuGroups.get(0).id == MenuConst.MENU_MY_EDIT) {
            return;
        }
        MenuBean myEdit = new MenuBean(MenuConst.MENU_MY_EDIT, getString(R.string.menu_myedit), "myedit");
        menuGroups.add(0, myEdit);
        if (menuAdapter != null) {
            menuAdapter.setItemMarginDp(10);
            menuAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onRecordSelected(AdjustEditRecord r, boolean unselect) {
        if (unselect) {
            clearEditRecord();
        } else {
            applyRecordWithTip(r);
        }
    }
    /**
     * 应用编辑记录，如果有记录被修改，弹出提示
     */
    public final void applyRecordWithTip(AdjustEditRecord record) {
        // Applying a record needs a segment, so one is found or created at the playhead first.
        if (!ensureCurrentSegment()) {
            return;
        }
        Runnable applyTask = () -> applyRecord(record);
        ToneEditInfo editInfo = currentSegment.editInfo;
        // 当前没应用记录，且有调整过参数，如果不是记录当前的参数，提示是否移除当前的参数
        boolean needConfirm = editInfo.record == null
                && editInfo.isAdjusted()
                && !sameRecordValues(record, editInfo);
        if (needConfirm) {
            // Confirmation is asked only when no record is applied, the segment has its own
            // adjustments, and they differ from the chosen record. The callback then runs
            // applyTask.
            confirmUseEdit(confirmed -> applyTask.run());
        } else {
            applyTask.run();
        }
    }

    /**
     * Prefers the existing segment at the playhead, refreshing views and pausing playback. If
     * there is none it creates one. Returns whether a segment is now current.
     */
    public final boolean ensureCurrentSegment() {
        if (currentSegment == null) {
            boolean updated = updateSegmentAtTime(getCurrentPosition());
            if (updated) {
                refreshMenuAndRecord();
                activity.pausePlayback();
            } else {
                ensureSegment();
            }
        }
        return currentSegment != null;
    }

    /**
     * 当前位置没有片段时，新建一个片段
     */
    public final void ensureSegment() {
        // Requires the GL context. Playback is stopped so the new segment starts at a fixed
        // playhead, and an undo snapshot is pushed only if creation succeeded.
        if (editHost != null && editHost.isGlReady()) {
            activity.stopPlayback(true);
            if (createSegmentAtTime()) {
                pushCurrentStep();
            }
        }
    }

    /**
     * 直接比较数值，判断记录与当前的参数是否一致
     */
    public final boolean sameRecordValues(AdjustEditRecord record, ToneEditInfo editInfo) {
        // Compares over the union of both key sets, treating a missing key as its default. For
        // example, a record without BRIGHTNESS equals a segment holding 0.5 for it. Keys in the
        // listed set default to 0.5 and all others default to 0.
        Set<Integer> keys = new HashSet<>(record.toneProgress.keySet());
        keys.addAll(editInfo.toneProgress.keySet());
        for (Integer key : keys) {
            Float recordProgress = record.toneProgress.get(key);
            Float cacheProgress = editInfo.toneProgress.get(key);
            float defaultValue = (key == MenuConst.MENU_TONE_BRIGHTNESS || key == MenuConst.MENU_TONE_EXPOSURE || key == MenuConst.MENU_TONE_HIGHLIGHT || key == MenuConst.MENU_TONE_SHADOW || key == MenuConst.MENU_TONE_CONTRAST || key == MenuConst.MENU_TONE_SATURATION || key == MenuConst.MENU_TONE_VIBRANCE || key == MenuConst.MENU_TONE_AMBIANCE || key == MenuConst.MENU_TONE_TEMP || key == MenuConst.MENU_TONE_HUE || key == MenuConst.MENU_TONE_VIGNETTE) ? 0.5f : 0;
            // 判断改进度是否相等
            if (recordProgress == null) {
                recordProgress = defaultValue;
            }
            if (cacheProgress == null) {
                cacheProgress = defaultValue;
            }
            if (!GeometryUtil.isEqual(recordProgress, cacheProgress)) {
                return false;
            }
        }
        return true;
    }
    /**
     * 应用编辑记录
     */
    private void applyRecord(AdjustEditRecord record) {
        // The segment takes the record's values first, then the views are refreshed and a single
        // undo snapshot is pushed.
        saveRecordToSegment(record);
        notifyRecordSelected(record);
        updateOneKeyButton();
        updateSaveButton();
        refreshSelectedView();
        refreshMenuProgress();
        pushCurrentStep();
    }

    /**
     * 将记录的参数写入当前片段
     */
    public final void saveRecordToSegment(AdjustEditRecord record) {
        // Replaces the segment's values instead of merging them. The record reference is kept so
        // removeStaleRecord can later notice manual edits.
        if (currentSegment == null) {
            return;
        }
        ToneEditInfo editInfo = currentSegment.editInfo;
        editInfo.record = record;
        editInfo.toneProgress.clear();
        editInfo.toneProgress.putAll(record.toneProgress);
        editInfo.usedOneKey = record.usedOneKey;
        setEditPanelVisible(true);
    }

    public final void removeStaleRecord() {
        if (currentSegment == null) {
            return;
        }
        // A segment whose values still equal its applied record keeps the link. Any difference
        // unlinks the record and clears the selection in the record list.
        ToneEditInfo editInfo = currentSegment.editInfo;
        if (editInfo == null) {
            return;
        }
        if (editInfo.record == null) {
            return;
        }

        // 跟应用的记录参数对比，如果不一致则说明被修改，移除记录标识
        if (!sameRecordValues(editInfo.record, editInfo)) {
            editInfo.record = null;
            notifyRecordSelected(null);
        }
    }
    /**
     * An empty map reads as every tool at its default, so this returns the segment to neutral
     * while the segment itself stays on the timeline.
     */
    public final void clearEditRecord() {
        if (currentSegment == null) {
            return;
        }
        ToneEditInfo editInfo = currentSegment.editInfo;
        editInfo.record = null;
        editInfo.toneProgress.clear();
        editInfo.usedOneKey = false;
        setEditPanelVisible(true);
        notifyRecordSelected(null);
        updateOneKeyButton();
        updateSaveButton();
        pushCurrentStep();
    }
    @Override
    public void onReset() {
        super.onReset();
        applyStep((SegmentStep) activity.peekStep(FuncType.TONE));
        stepStacker.clear();
    }


    /**
     * Views are refreshed from currentSegment, and the record list is then re-synced to the record
     * that segment has applied.
     */
    public final void refreshMenuAndRecord() {
        refreshSelectedView();
        refreshMenuProgress();
        updateSaveButton();
        syncRecordFromSegment();
    }

    @Override
    public void onExit() {
        super.onExit();
        popCurrentStep();
        collectEditedMenus();
    }

    @Override
    public void onTimeChanged(long time) {
        if (isUnavailable()) {
            return;
        }
        boolean inPlay = alwaysReturnTrue(time);
        boolean changed = updateSegmentAtTime(time) || inPlay;
        if (changed) {
            refreshMenuAndRecord();
        }
    }
    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {

    }
    @Override
    public void onTimeSeek(long time) {
        if (isUnavailable()) {
            return;
        }
        activity.runOnUiThread(this::syncSegmentAtTime);
    }
    @Override
    public void onPlayStopped() {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runAsync(this::alwaysTrue);
    }
    /**
     * While a finger is down the touch controller is set to bypass, and the bypass is lifted when
     * the finger goes up.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getTouchController().setBypassedLater(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getTouchController().setBypassedLater(false);
        }
    }

    public final boolean alwaysTrue() {
        return true;
    }
    public final boolean alwaysReturnTrue(long ms) {
        return true;
    }

    /**
     * While the panel is hidden, a replacement is applied only when the old step is a tone step
     * and the new one is a tone step or null. While the panel shows, the replacement acts as undo
     * and steps back in the local stack.
     */
    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isPanelShowing()) {
            boolean oldAdjust = oldStep != null && oldStep.editType == FuncType.TONE;
            boolean newAdjust = newStep == null || newStep.editType == FuncType.TONE;
            if (oldAdjust & newAdjust) {
                applyStep((SegmentStep) newStep);
            }
        } else {
            applyStep(stepStacker.prev());
            long currentPosition = getCurrentPosition();
            alwaysReturnTrue(currentPosition);
            updateSegmentAndRefresh(currentPosition);
            updateUndoRedo();
            refreshMenuAndRecord();
            refreshMenuProgress();
            updateOneKeyButton();
            updateSaveButton();
        }
    }

    /**
     * Steps of other edit types are ignored. While the panel shows this acts as redo and moves
     * forward in the local stack instead of using newStep.
     */
    @Override
    public void onStepChanged(EditStep newStep) {
        if (newStep != null && newStep.editType != FuncType.TONE) {
            return;
        }
        if (!isPanelShowing()) {
            applyStep((SegmentStep) newStep);
        } else {
            applyStep(stepStacker.next());
            long currentPosition = getCurrentPosition();
            alwaysReturnTrue(currentPosition);
            updateSegmentAndRefresh(currentPosition);
            updateUndoRedo();
            refreshMenuAndRecord();
            updateOneKeyButton();
            updateSaveButton();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        applyStep((SegmentStep) step);
    }

    /**
     * Returns whether the playhead's segment changed, and pauses playback when it did.
     */
    public final boolean updateSegmentAndRefresh(long currentPosition) {
        boolean updated = updateSegmentAtTime(currentPosition);
        if (updated) {
            activity.pausePlayback();
        }
        return updated;
    }

    /**
     * Hops to the editor thread first and then to the UI thread before showing the overlay,
     * checking availability again at each hop.
     */
    public final void requestEditTip() {
        editHost.postToEditor(this::runOnUiThreadRefresh);
    }

    private void runOnUiThreadRefresh() {
        if (isUnavailable()) {
            return;
        }
        activity.runOnUiThread(this::refreshOnUi);
    }

    private void refreshOnUi() {
        if (isUnavailable()) {
            return;
        }
        updateOverlay();
    }

    public final void updateOverlay() {
        EditOverlay.showVideoOverlay(activity);
    }

    @Override
    public void reloadRecords() {
        EditStatus.setAdjustShowedRecordPresetTip();
    }

    @Override
    public void captureEditState() {
        EditStatus.setAdjustShowedEditRecordSaveTip();
    }

    @Override
    public boolean isGuideBlocked() {
        return EditStatus.adjustShowedEditRecordSaveTip;
    }

    @Override
    public boolean isAutoRefreshDisabled() {
        return EditStatus.adjustShowedRecordPresetTip;
    }

    @Override
    public void onRecordsChanged() {
        EditRecordStore.flushAdjustRecords();
    }

    @Override
    public void onRecordDeleted(AdjustEditRecord record) {
        if (getRecordCount() == 0) {
            setPanelVisible(false);
        }
    }

    @Override
    public void detachRecord(AdjustEditRecord record) {
        EditRecordStore.removeAdjustRecord(record);
    }

    /**
     * Returns true only when the segment object changes, moving the progress-bar highlight from
     * the old id to the new one. Moving the playhead inside the same segment returns false.
     */
    public final boolean updateSegmentAtTime(long time) {
        EditSegment<ToneEditInfo> newSegment = SegmentPool.getInstance().findContainTimeToneSegment(time, defaultIndex);
        if (newSegment == currentSegment) {
            return false;
        }
        if (currentSegment != null) {
            activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
        }
        if (newSegment != null) {
            activity.getProgressBar().setSegmentSelected(newSegment.id, true);
        }
        currentSegment = newSegment;
        return true;
    }

    /**
     * Updates the edited marker only for tools on the current page, and notifies just the rows
     * whose marker flipped.
     */
    public final void refreshMenuProgress() {
        if (!isPanelShowing()) {
            return;
        }
        if (menuItems == null) {
            return;
        }
        ToneEditInfo editInfo = currentSegment == null ? null : currentSegment.editInfo;
        MenuAdapter3 page = getCurrentPage();
        if (page == null) {
            return;
        }
        for (MenuBean menu : menuItems) {
            if (page.indexOfId(menu.id) < 0) {
                continue;
            }
            boolean hadEdit = menu.hasEdit;
            menu.hasEdit = false;
            if (editInfo != null) {
                Float progress = editInfo.toneProgress.get(menu.id);
                if (progress != null) {
                    float defaultValue = isNoDefaultTone(menu.id) ? 0.0f : 0.5f;
                    // A value counts as an edit when it differs from that tool's neutral value, 0
                    // or 0.5.
                    if (GeometryUtil.isBoxedDifferent(progress, defaultValue)) {
                        menu.hasEdit = true;
                    }
                }
            }
            if (hadEdit != menu.hasEdit) {
                page.notifyItemChanged(page.indexOfItem(menu));
            }
        }
    }

    /**
     * The button is selected and its label reads "close" while the current segment uses the
     * one-key preset. With no segment it shows the "on" state.
     */
    public final void updateOneKeyButton() {
        ToneEditInfo editInfo = currentSegment == null ? null : currentSegment.editInfo;
        boolean used = editInfo != null && editInfo.usedOneKey;
        onekeyButton.setSelected(used);
        oneKeyLabel.setText(getString(used ? R.string.menu_tone_close : R.string.menu_tone_on));
    }

    public void updateSaveButton() {
        if (myEditEntry == null) {
            return;
        }
        boolean enabled = currentSegment != null && currentSegment.editInfo.isAdjusted();
        myEditEntry.setEnabled(enabled);
    }

    /**
     * Turning one-key off writes 0.5 to its four keys instead of removing them.
     */
    public final void resetToneOneKey(ToneEditInfo editInfo) {
        if (editInfo == null) {
            return;
        }
        editInfo.usedOneKey = false;
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_BRIGHTNESS, 0.5f);
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_CONTRAST, 0.5f);
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_VIBRANCE, 0.5f);
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_EXPOSURE, 0.5f);
    }

    /**
     * Fixed preset: brightness, vibrance and exposure 0.55, and contrast 0.65, on the 0..1 scale.
     */
    public final void applyOneKeyValues(ToneEditInfo editInfo) {
        if (editInfo == null) {
            return;
        }
        editInfo.usedOneKey = true;
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_BRIGHTNESS, 0.55f);
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_CONTRAST, 0.65f);
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_VIBRANCE, 0.55f);
        editInfo.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_EXPOSURE, 0.55f);
    }

    /**
     * The new segment ends where the next tone segment starts, or at the video's end. For example,
     * with a 10 s video, playhead at 3 s and the next segment starting at 7 s, it spans 3 s to 7
     * s. Spans that checkSegmentLength rejects create nothing.
     */
    public final boolean createSegmentAtTime() {
        List<Integer> containId = SegmentPool.getInstance().findToneSegmentsId(defaultIndex);
        boolean validSelection = isValidSelection(containId);
        long start = validSelection ? 0L : activity.getProgressBar().getPlaybackPosition();
        long duration = editHost.getDurationUs();
        EditSegment<ToneEditInfo> nextSegment = SegmentPool.getInstance().findNextToneSegment(start, defaultIndex);
        long end = nextSegment != null ? nextSegment.startTime : duration;
        if (!checkSegmentLength(start, end)) {
            return false;
        }
        EditSegment<ToneEditInfo> segment = SegmentPool.getInstance().findContainTimeToneSegment(start, defaultIndex);
        // If a segment already covers the start, its values are copied into the new span.
        // Otherwise the new segment starts with empty info targeting defaultIndex.
        if (segment != null) {
            segment = segment.instanceCopy(false);
            segment.startTime = start;
            segment.endTime = end;
        } else {
            segment = new EditSegment<>();
            segment.startTime = start;
            segment.endTime = end;
            ToneEditInfo editInfo = new ToneEditInfo();
            editInfo.targetIndex = defaultIndex;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addToneSegment(segment);
        activity.getProgressBar().insertSegment(segment.id, segment.startTime, segment.endTime, duration, true);
        currentSegment = segment;
        return true;
    }

    /**
     * 恢复一个被删除的片段，通过撤销操作
     */
    public final void addSegmentFromPanel(EditSegment<ToneEditInfo> segment) {
        SegmentPool.getInstance().addToneSegment(segment.instanceCopy(true));
        boolean addToSelected = segment.editInfo.targetIndex == EditStatus.selectedFace && isPanelShowing();
        activity.getProgressBar().addSegment(
                segment.id, segment.startTime, segment.endTime,
                editHost.getDurationUs(), addToSelected, false
        );
    }

    /**
     * Drops currentSegment if it is the deleted one, so later edits do not go to a segment that
     * has left the pool.
     */
    public final void deleteSegment(int id) {
        SegmentPool.getInstance().deleteToneSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().removeSegment(id);
    }

    /**
     * Overwrites the existing pool object in place, so a currentSegment pointing at it keeps
     * seeing the restored values and range.
     */
    public final void copySegmentToPool(EditSegment<ToneEditInfo> segment) {
        EditSegment<ToneEditInfo> inPoolSegment = SegmentPool.getInstance().findToneSegment(segment.id);
        inPoolSegment.editInfo.updateInfo(segment.editInfo);
        // 需要同步记录数据
        inPoolSegment.editInfo.record = segment.editInfo.record;
        inPoolSegment.startTime = segment.startTime;
        inPoolSegment.endTime = segment.endTime;
        activity.getProgressBar().updateSegmentRange(segment.id, segment.startTime, segment.endTime);
    }

    /**
     * Reconciles the pool with a snapshot: ids in both are overwritten, ids only in the step are
     * added, and ids only in the pool are deleted. A null step removes every tone segment.
     */
    public final void applyStep(SegmentStep<ToneEditInfo> newStep) {
        // The ids are read before any additions, so segments added in the first loop are never
        // considered for deletion.
        List<Integer> bottomIds = SegmentPool.getInstance().findToneSegmentsId();
        if (newStep == null || newStep.segments == null) {
            // 回到最初的状态，删除所有的片段
            for (Integer id : bottomIds) {
                deleteSegment(id);
            }
            syncUndoStepAndSave(isPanelShowing());
            onUpdate();
            return;
        }
        // 根据操作的片段，片段池已存在 - 覆盖，不存在 - 新建
        for (EditSegment<ToneEditInfo> segment : newStep.segments) {
            boolean isContains = false;
            for (int id : bottomIds) {
                if (segment.id == id) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                copySegmentToPool(segment);
            } else {
                addSegmentFromPanel(segment);
            }
        }
        // 以步骤为标准 - 删除多余的
        for (int id : bottomIds) {
            if (!newStep.isExistId(id)) {
                deleteSegment(id);
            }
        }
        syncUndoStepAndSave(isPanelShowing());
        onUpdate();
    }

    /**
     * Deep-copies every tone segment, so later edits in the pool cannot alter this snapshot. The
     * undo and redo buttons are refreshed afterwards.
     */
    public final void pushCurrentStep() {
        List<EditSegment<ToneEditInfo>> segments = SegmentPool.getInstance().getToneSegmentList();
        List<EditSegment<ToneEditInfo>> newSegments = new ArrayList<>(segments.size());
        for (EditSegment<ToneEditInfo> segment : segments) {
            EditSegment<ToneEditInfo> newSegment = segment.instanceCopy(true);
            newSegments.add(newSegment);
        }
        SegmentStep<ToneEditInfo> newStep = new SegmentStep<>(FuncType.TONE, newSegments, 0);
        stepStacker.push(newStep);
        updateUndoRedo();
    }

    /**
     * 将当前记步最近的状态提交给页面，并清空记步栈
     */
    public final void popCurrentStep() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        // 均未变化，不需要push
        if (currentStep == null || currentStep == activity.peekStep(FuncType.TONE)) {
            return;
        }
        activity.pushStep(currentStep);
    }

    /**
     * 记录进入调节前的步骤
     */
    public final void pushEditStep() {
        // This can push null when no tone step exists yet. Undoing back to it then makes applyStep
        // remove every tone segment.
        SegmentStep<ToneEditInfo> step = (SegmentStep<ToneEditInfo>) activity.peekStep(FuncType.TONE);
        stepStacker.push(step);
    }

    /**
     * Touch handling stays enabled while the panel shows. After hiding, it stays enabled only if
     * some segment still deviates from neutral.
     */
    public final void syncUndoStepAndSave(boolean showing) {
        if (showing) {
            editHost.getTouchController().setEnabledLater(true);
        } else {
            boolean used = false;
            List<EditSegment<ToneEditInfo>> segments = SegmentPool.getInstance().getToneSegmentList();
            for (EditSegment<ToneEditInfo> segment : segments) {
                if (segment.editInfo == null) {
                    continue;
                }
                used |= hasAdjustment(segment.editInfo);
            }
            editHost.getTouchController().setEnabledLater(used);
        }
    }

    /**
     * 是否有偏离默认值的调色参数
     */
    public final boolean hasAdjustment(ToneEditInfo editInfo) {
        if (editInfo == null) {
            return false;
        }
        for (Map.Entry<Integer, Float> entry : editInfo.toneProgress.entrySet()) {
            if (entry.getValue() == null
                    || !GeometryUtil.isDifferentFromBoxed(isNoDefaultTone(entry.getKey()) ? 0.0f : 0.5f, entry.getValue())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Marks this target's tone segments on the progress bar as editable or not.
     */
    public final void updatePoolSegmentIds(boolean editable) {
        List<Integer> bottomIds = SegmentPool.getInstance().findToneSegmentsId(defaultIndex);
        activity.getProgressBar().setSegmentsEnabled(bottomIds, editable, -1);
    }

    private void syncSegmentAtTime() {
        if (updateSegmentAtTime(getCurrentPosition())) {
            refreshMenuAndRecord();
        }
    }

    /**
     * Points the record list at the record the current segment has applied, or at none.
     */
    public final void syncRecordFromSegment() {
        ToneEditInfo editInfo = currentSegment == null ? null : currentSegment.editInfo;
        notifyRecordSelected(editInfo == null ? null : editInfo.record);
    }

    // ===================================== 底部菜单部分代码 =====================================

    public final void initMenus() {
        menuGroups = new ArrayList<>();
        MenuConfigs.addToneTabMenus(menuGroups);
        menuItems = new ArrayList<>();
        for (MenuBean menuBean : menuGroups) {
            if (menuBean == null || menuBean.subMenuBeans == null) {
                continue;
            }
            menuItems.addAll(menuBean.subMenuBeans);
        }
        if (EditStatus.savedAdjustEditRecord) {
            prepareSaveRecord();
        }
        menuPager.setOffscreenPageLimit(2);
        menuPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // 如果有《我的调节》，那么二级菜单对应的位置需要加1
                int menuIndex = menuGroups.size() > 3 ? position + 1 : position;

                View view = createMenuPage(menuIndex);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // 当二级菜单ViewPager滑动时，底部菜单也跟随
        menuPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pagePosition) {
                // Keeps the bottom tab in step with a swiped page, using the same one-position
                // offset.
                if (menuGroups.size() > 3) {
                    //如果有《我的调节》, 那么底部菜单对应的位置需要加1
                    menuAdapter.selectPosition(pagePosition + 1, false);
                } else {
                    menuAdapter.selectPosition(pagePosition, false);
                }
                // Reselects the tool last moved away from neutral on this page, or the first tool
                // if there is none.
                MenuBean targetMenu = pageMenuMap.get(pagePosition);
                MenuAdapter3 page = getCurrentPage();

                if (page != null) {
                    // 判断是否有之前选中的工具, 有的话选中, 没有的话选中具体工具列表中的第一个工具
                    if (targetMenu == null) {
                        page.callSelectPosition(defaultIndex);
                    } else {
                        page.selectItem(targetMenu);
                    }
                }
                refreshMenuProgress();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        menuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setAutoWidth(true);
        menuAdapter.setItemMarginDp(20);
        menuAdapter.setLightTheme(true);
        menuLayoutManager = new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL);
        menuRecycler.setLayoutManager(menuLayoutManager);
        // Change animations are turned off so that notifyItemChanged redraws tabs in place without
        // a cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        menuAdapter.setListener(menuSelectListener);
        menuAdapter.setData(menuGroups);
    }

    public final void collectEditedMenus() {
        if (menuItems == null) {
            return;
        }
        List<EditSegment<ToneEditInfo>> segments = SegmentPool.getInstance().getToneSegmentList();
        int[] targetCounts = new int[SettingsStore.maxFace];
        Set<Integer> editedIds = new ArraySet<>();
        for (EditSegment<ToneEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            if (segment.editInfo.targetIndex >= targetCounts.length) {
                continue;
            }
            targetCounts[segment.editInfo.targetIndex]++;
            Set<Integer> editedKeys = segment.editInfo.toneProgress.keySet();
            Map<Integer, Float> progressMap = segment.editInfo.toneProgress;
            for (Integer key : editedKeys) {
                if (key == null) {
                    continue;
                }

                MenuBean menuBean = findMenuById(key);
                if (menuBean == null) {
                    continue;
                }

                float defaultValue = isNoDefaultTone(key) ? 0.0f : 0.5f;
                Float cacheValue = progressMap.get(key);
                if (editedIds.contains(key) || cacheValue == null) {
                    continue;
                }
                if (GeometryUtil.isBoxedDifferent(cacheValue, defaultValue)) {
                    editedIds.add(key);
                }
            }
        }
    }

    /**
     * 上报调节过的调色工具
     */
    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }
        List<EditSegment<ToneEditInfo>> segments = SegmentPool.getInstance().getToneSegmentList();
        int[] targetCounts = new int[SettingsStore.maxFace];
        Set<Integer> reportedIds = new ArraySet<>();
        boolean reported = false;
        for (EditSegment<ToneEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            if (segment.editInfo.targetIndex >= targetCounts.length) {
                continue;
            }
            Map<Integer, Float> progressMap = segment.editInfo.toneProgress;
            for (Integer key : progressMap.keySet()) {
                if (key == null) {
                    continue;
                }
                MenuBean menuBean = findMenuById(key);
                if (menuBean == null) {
                    continue;
                }
                float defaultValue = isNoDefaultTone(key) ? 0.0f : 0.5f;
                Float cacheValue = progressMap.get(key);
                if (!reportedIds.contains(key) && cacheValue != null && GeometryUtil.isBoxedDifferent(cacheValue, defaultValue)) {
                    reportedIds.add(key);
                    EventReporter.reportToneItemUsed(menuBean.innerName);
                    reported = true;
                }
            }
        }
        if (reported) {
            EventReporter.reportToneUsed();
        }
    }

    /**
     * Called from a page's adapter. It centres the tapped tool, makes it the selected tool, loads
     * its value into a bar and updates the swipe directions. It always returns true.
     */
    private boolean scrollToMenuItem(SmartRecyclerView recyclerView, int position, MenuBean menu, boolean first) {
        recyclerView.smoothScrollToMiddle(position);
        selectedMenu = menu;
        refreshSelectedView();
        updateArrows(position);
        return true;
    }

    /**
     * 根据二级菜单当前选中的位置, 更新左右滑动切换是否可用
     *
     * @param position 二级菜单当前选中的item
     */
    public final void updateArrows(int position) {
        if (filterControl == null || menuItems == null) {
            return;
        }
        boolean enableNext = position < menuItems.size() - 1;
        boolean enablePrevious = position > 0;
        filterControl.setSwipeDirections(enableNext, enablePrevious);
    }


    /**
     * position is a menuGroups index, already shifted when "my edit" is present, and that group's
     * sub-menus fill the page's list.
     */
    public final View createMenuPage(int position) {
        SmartRecyclerView recyclerView = new SmartRecyclerView(activity);
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setSpeed(0.5f);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        MenuBean menu = menuGroups.get(position);

        MenuAdapter2 adapter = new MenuAdapter2();
        adapter.setLightTheme(true);
        adapter.setFullWidthWhenFew(true);
        adapter.setProCheckEnabled(false);
        adapter.setEditModeEnabled(true);
        adapter.setListener((itemPosition, item, first) -> scrollToMenuItem(recyclerView, itemPosition, item, first));
        recyclerView.setAdapter(adapter);
        adapter.setData(menu.subMenuBeans);
        return recyclerView;
    }

    /**
     * Finds the page by the pager's current index among its child views. Returns null when that
     * child is missing or has another adapter.
     */
    public final MenuAdapter3 getCurrentPage() {
        View childAt = menuPager.getChildAt(menuPager.getCurrentItem());
        if (childAt instanceof SmartRecyclerView) {
            SmartRecyclerView recyclerView = (SmartRecyclerView) childAt;
            if (recyclerView.getAdapter() instanceof MenuAdapter2) {
                return (MenuAdapter2) recyclerView.getAdapter();
            }
        }
        return null;
    }
    /**
     * 获取二级菜单中对应的item,通过menu的id判断
     */

    public MenuBean findMenuById(int menuId) {
        if (menuItems != null && !menuItems.isEmpty()) {
            for (MenuBean menu : menuItems) {
                if (menu.id == menuId) {
                    return menu;
                }
            }
        }
        return null;
    }

    /**
     * Both bars are hidden when no tool is selected or the record list is visible. For a fine
     * tool, 0.3 with max 100 gives 30. For a coarse tool, with getAbsoluteMax 200 and getMax 100,
     * 0.25 gives 50 - 100 = -50, the inverse of setProgressFromSeekBar.
     */
    public final void refreshSelectedView() {
        boolean hidden = selectedMenu == null || toneRecycler.getVisibility() == View.VISIBLE;
        if (hidden) {
            fineSeekBar.setVisibility(View.INVISIBLE);
            coarseSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        ToneEditInfo editInfo = currentSegment == null ? null : currentSegment.editInfo;
        Float progress = editInfo == null ? null : editInfo.toneProgress.get(selectedMenu.id);
        if (isNoDefaultTone(selectedMenu.id)) {
            int value = (int) (((progress == null ? 0.0f : progress) * fineSeekBar.getMax()));
            coarseSeekBar.setVisibility(View.INVISIBLE);
            fineSeekBar.setVisibility(View.VISIBLE);
            fineSeekBar.setProgress(value);
        } else {
            int value = ((int) (((progress == null ? 0.5f : progress) * coarseSeekBar.getAbsoluteMax())) - coarseSeekBar.getMax());
            int drawable = getSeekDrawableRes(selectedMenu.id);
            coarseSeekBar.setTrackDrawable(drawable);
            fineSeekBar.setVisibility(View.INVISIBLE);
            coarseSeekBar.setVisibility(View.VISIBLE);
            coarseSeekBar.setProgress(value);
        }

    }

    public final void updateUndoRedo() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Tapping "my edit" while it is not the selected tab opens the records panel, and tapping it
     * again while selected closes the panel.
     */
    public final boolean selectMenuInPanel(MenuBean menu) {
        boolean showMenu = !menuAdapter.isSelected(menu);
        setPanelVisible(showMenu);
        return showMenu;
    }

    public final void setFilterVisible(boolean visible) {
        if (filterControl != null) {
            filterControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Created once. The renderer viewport's four ints set up the activity's preview rect, which
     * the overlay uses to map touches, and the overlay fills the panel container.
     */
    public final void initFilterControl() {
        if (filterControl == null) {
            filterControl = new FilterControlView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int[] previewRect = editHost.getEditorRender().getViewport();
            activity.getPreviewRect().setupImage(previewRect[0], previewRect[1], previewRect[2], previewRect[3]);
            filterControl.setTransformHelper(activity.getPreviewRect());
            filterControl.setVisibility(View.VISIBLE);
            getContainer().addView(filterControl, layoutParams);
            filterControl.setFilterChangeListener(filterListener);
        }
    }
}
