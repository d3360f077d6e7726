/*
 * Runs the video editor's tone adjustment panel: a pager of tone menu groups, a bottom tab bar for
 * choosing the group, and two seek bars that write per-menu values between 0 and 1 into the
 * ToneEditInfo of the tone segment under the playhead, creating a segment when none is there. Each
 * finished drag or clear snapshots every tone segment into a panel-local StepStacker that drives
 * undo and redo, and applyToneStep makes the SegmentPool and the timeline match a snapshot. On
 * close, the top snapshot is handed to the activity's step history. The lifecycle order matters:
 * onPanelShow builds menus and views, onPanelEnter seeds the stack and selects the first entries,
 * and onPanelHide restores timeline visibility and the renderer state.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.activity.video.panel.BaseEditPanel;
import com.weltetec.xt.adapter.BaseMenuAdapter;
import com.weltetec.xt.adapter.BaseSelectAdapter;
import app.ui.adapter.MenuListAdapter;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.common.EditAnalytics;
import com.weltetec.xt.common.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.data.menu.MenuDataCache;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.ToneEditInfo;
import com.weltetec.xt.panel.PanelType;
import app.util.GeometryUtil;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditTonePanel extends BaseEditPanel {

    @BindView
    AdjustBubbleSeekBar unidirectionalSb;
    @BindView
    AdjustBubbleSeekBar bidirectionalSb;
    @BindView
    ViewPager vpMenus;
    /**
     * Not bound from the panel layout; onPanelShow takes the activity's shared bottom menu list,
     * so it is null until the panel has been shown once.
     */
    SmartRecyclerView bottomMenuView;

    /**
     * Maps a pager page index to the menu on that page whose slider was last moved away from its
     * default, so returning to the page reselects it. It is cleared in onPanelHide.
     */
    private final Map<Integer, MenuBean> lastSelectedMenus = new HashMap<>();
    private SingleSelectAdapter<MenuBean> menuAdapter;
    private SmoothLinearLayoutManager menuLayoutManager;
    /**
     * Filled from MenuDataCache on every onPanelShow; one pager page and one bottom tab per entry,
     * with the entry's subMenuBeans as that page's items.
     */
    private List<MenuBean> menuGroups;
    /**
     * All groups' sub menus flattened in group order; used for id lookup and edit-state refresh,
     * and a null value makes those helpers return early.
     */
    private List<MenuBean> subMenuList;
    private FilterControlView filterControlView;
    /**
     * The tone menu that both seek bars edit, set when an item is chosen on any pager page.
     */
    private MenuBean selectedMenu;
    /**
     * The tone segment that covers the playhead and receives slider edits, or null when none
     * covers it; kept in step with the timeline highlight by updateSelectedSegment.
     */
    private EditSegment<ToneEditInfo> currentSegment;

    /**
     * Panel-local undo and redo history of full tone-segment snapshots; onPanelEnter seeds it with
     * the activity's last tone step, and onBack and clearCurrentStep empty it.
     */
    private final StepStacker<SegmentStep<ToneEditInfo>> stepStacker = new StepStacker<>();

    public EditTonePanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Finds the tone segment containing the given time, moves the timeline highlight from the old
     * segment to the new one, and returns true only when the selection actually changed, so
     * callers can skip UI refreshes.
     */
    private boolean updateSelectedSegment(long seekTimeUs) {
        EditSegment<ToneEditInfo> targetSegment = SegmentPool.getInstance().findContainTimeToneSegment(seekTimeUs, 0);

        // Both null counts as unchanged, so no timeline call is made and false comes back.
        if (targetSegment == currentSegment) {
            return false;
        }

        if (currentSegment != null) {
            activity.getTimeline().setSegmentSelected(currentSegment.id, false);
        }
        if (targetSegment != null) {
            activity.getTimeline().setSegmentSelected(targetSegment.id, true);
        }
        currentSegment = targetSegment;
        return true;
    }

    /**
     * Same as updateSelectedSegment, but it also stops playback when the selection changes, so the
     * user does not keep playing past the segment they were editing.
     */
    private boolean updateSegmentAndStop(long seekTimeUs) {
        boolean segmentSelectedChanged = updateSelectedSegment(seekTimeUs);
        if (segmentSelectedChanged) {
            activity.stopVideo();
        }

        return segmentSelectedChanged;
    }

    /**
     * Enabling always turns the tone renderer on; disabling leaves it on only if some pooled
     * segment still holds a value away from its default, so finished edits stay visible in the
     * preview after the panel hides.
     */
    private void setEditEnabled(boolean enable) {
        if (enable) {
            player.getToneRenderer().setEnabled(true);
        } else {
            // Stays false for an empty pool or segments without editInfo, which turns the renderer
            // off.
            boolean toneModified = false;
            List<EditSegment<ToneEditInfo>> toneSegmentList = SegmentPool.getInstance().getToneSegmentList();
            for (EditSegment<ToneEditInfo> segment : toneSegmentList) {
                if (segment.editInfo == null) {
                    continue;
                }
                toneModified |= hasEffectiveTone(segment.editInfo);
            }
            player.getToneRenderer().setEnabled(toneModified);
        }
    }

    /**
     * Builds one pager page: a horizontal list of the group's sub menus at the given position.
     * Picking an item centres it, makes it selectedMenu, loads its stored value into the matching
     * seek bar and updates the filter arrows.
     */
    private View createMenuView(int position) {
        SmartRecyclerView smartRecyclerView = new SmartRecyclerView(activity);
        smartRecyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        smartRecyclerView.setHasFixedSize(true);
        smartRecyclerView.setSpeed(0.5f);
        ((SimpleItemAnimator) smartRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        MenuBean menuBean = menuGroups.get(position);
        MenuListAdapter menuAdapter = new MenuListAdapter();
        menuAdapter.setMenuType(11);
        menuAdapter.setShowEditState(true);
        menuAdapter.setSelectable(true);
        menuAdapter.setShowDivider(false);
        menuAdapter.setShowName(true);
        // Returning true accepts the selection; the selection state itself lives in the adapter.
        menuAdapter.setSelectListener(new BaseSelectAdapter.MenuSelectListener<MenuBean>() {
            @Override
            public boolean onSelect(int absolutePosition, MenuBean menu, boolean fromUser) {
                smartRecyclerView.smoothScrollToMiddle(absolutePosition);
                selectedMenu = menu;
                updateSeekBarProgress();
                updateFilterArrows(absolutePosition);
                EventReporter.report("edit_" + selectedMenu.innerName, "1.8.0");
                return true;
            }
        });

        smartRecyclerView.setAdapter(menuAdapter);
        menuAdapter.setData(menuBean.subMenuBeans);
        return smartRecyclerView;
    }

    /**
     * Removes the segment from the pool and the timeline, and drops currentSegment when it is the
     * removed one, so later slider edits cannot write into a deleted segment.
     */
    private void removeToneSegment(int id) {
        SegmentPool.getInstance().deleteToneSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getTimeline().removeSegment(id);
    }

    private boolean canPlayTone() {
        return true;
    }

    /**
     * Sends analytics on close: one event per tone menu that any segment holds away from its
     * default, a bucketed count of segments per target index, and a summary event if any segment
     * was counted. It returns before sending anything when the menus were never built.
     */
    private void reportEditStats() {
        if (subMenuList == null) {
            return;
        }

        EventReporter.report("edit_done", "1.8.0");

        boolean isModified = false;
        List<EditSegment<ToneEditInfo>> toneSegmentList = SegmentPool.getInstance().getToneSegmentList();
        int targetCount = EditConstants.MAX_FACE_COUNT;
        // One counter per target index below MAX_FACE_COUNT; segments whose targetIndex is at or
        // above it are skipped entirely, including their menu values.
        int[] effectCountArr = new int[targetCount];
        Set<Integer> editedMenuSet = new ArraySet<>();

        for (EditSegment<ToneEditInfo> segment : toneSegmentList) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }

            if (segment.editInfo.targetIndex < targetCount) {
                effectCountArr[segment.editInfo.targetIndex]++;
            } else {
                continue;
            }

            Map<Integer, Float> map = segment.editInfo.toneProgress;
            for (Integer menuId : map.keySet()) {
                if (menuId == null) {
                    continue;
                }

                MenuBean menu = findMenuById(menuId);
                if (menu == null) {
                    continue;
                }

                float defaultValue;
                if (isUnidirectionalTone(menuId)) {
                    defaultValue = 0f;
                } else {
                    defaultValue = 0.5f;
                }
                Float prog = map.get(menuId);
                // editedMenuSet makes sure each menu is reported once, even when several segments
                // edit it.
                if (!editedMenuSet.contains(menuId) && prog != null && GeometryUtil.isNotEqual(prog, defaultValue)) {
                    editedMenuSet.add(menuId);
                    EventReporter.report(String.format("edit_%s_done", menu.innerName), "1.8.0");
                }
            }
        }

        // Buckets each non-zero count by its upper bound; for example 5 segments pass count > 3
        // and report beauty_effect_6, and 15 pass count > 12 and report beauty_effect_20.
        for (int count : effectCountArr) {
            if (count != 0) {
                isModified = true;
                if (count > 30) {
                    EventReporter.report("beauty_effect_30max", "1.4.0");
                } else if (count > 20) {
                    EventReporter.report("beauty_effect_30", "1.4.0");
                } else if (count > 12) {
                    EventReporter.report("beauty_effect_20", "1.4.0");
                } else if (count > 9) {
                    EventReporter.report("beauty_effect_12", "1.4.0");
                } else if (count > 6) {
                    EventReporter.report("beauty_effect_9", "1.4.0");
                } else if (count > 3) {
                    EventReporter.report("beauty_effect_6", "1.4.0");
                } else if (count > 0) {
                    EventReporter.report("beauty_effect_3", "1.4.0");
                }
            }
        }

        if (isModified) {
            EventReporter.report("edit_donewithedit", "1.8.0");
        }
    }

    /**
     * Returns the adapter of the list the pager currently shows, looked up through the child view
     * at the current item's index. It returns null when that child is missing or is not a
     * SmartRecyclerView with a MenuListAdapter, which callers treat as nothing to do.
     */
    private BaseMenuAdapter getCurrentMenuAdapter() {
        View childView = vpMenus.getChildAt(vpMenus.getCurrentItem());

        if (childView instanceof SmartRecyclerView) {
            SmartRecyclerView menuView = (SmartRecyclerView) childView;

            if (menuView.getAdapter() instanceof MenuListAdapter) {
                return (MenuListAdapter) menuView.getAdapter();
            }
        }

        return null;
    }

    /**
     * Picks a special track background for two menu ids and the default progress track for every
     * other menu.
     */
    private int getTrackDrawableRes(int menuId) {
        if (menuId == 1609) {
            return R.drawable.drawable_temp_color_seek_bar;
        } else if (menuId == 1702) {
            return R.drawable.drawable_hue_color_seek_bar;
        } else {
            return R.drawable.xt_seekbar_progress2;
        }
    }

    /**
     * Creates the swipe and arrow overlay only once; it reads the preview viewport into the
     * activity's transform helper before attaching the overlay over the whole panel container.
     */
    private void initFilterControl() {
        if (filterControlView == null) {
            filterControlView = new FilterControlView(activity);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int[] rect = player.getPreviewView().getViewport();
            activity.getTransformHelper().setViewport(rect[0], rect[1], rect[2], rect[3]);
            filterControlView.setTransformHelper(activity.getTransformHelper());
            filterControlView.setVisibility(View.VISIBLE);
            getPanelContainer().addView(filterControlView, lp);
            filterControlView.setFilterChangeListener(filterListener);
        }
    }

    /**
     * Rebuilds the menu data, then wires the pager to one page per group and the bottom tab bar to
     * the same groups, so a tab position and a page index refer to the same group.
     */
    private void setupMenus() {
        menuGroups = new ArrayList<>();
        MenuDataCache.loadToneMenus(menuGroups);
        subMenuList = new ArrayList<>();
        for (MenuBean menu : menuGroups) {
            if (menu == null || menu.subMenuBeans == null) {
                continue;
            }

            subMenuList.addAll(menu.subMenuBeans);
        }

        // Keeps up to two pages on each side of the current one alive, so their adapters and item
        // selections survive short swipes.
        vpMenus.setOffscreenPageLimit(2);
        vpMenus.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return menuGroups.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View menuView = createMenuView(position);
                container.addView(menuView);
                return menuView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        vpMenus.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Syncs the bottom tab without notifying its listener, then restores the page's
                // remembered menu, or selects its first item, and refreshes the edit markers for
                // the newly shown list.
                menuAdapter.selectPosition(position, false);
                MenuBean selectMenu = lastSelectedMenus.get(position);
                BaseMenuAdapter menuAdapter = getCurrentMenuAdapter();
                if (menuAdapter != null) {
                    if (selectMenu == null) {
                        // 该组没选中菜单，选中第一个
                        menuAdapter.callSelectPosition(0);
                    } else {
                        menuAdapter.selectItem(selectMenu);
                    }
                }

                refreshMenuEditStates();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Bottom tab adapter that shows each group's name; its listener switches the pager page.
        menuAdapter = new SingleSelectAdapter<MenuBean>() {
            @Override
            protected String getText(MenuBean data) {
                return data.name;
            }
        };
        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        bottomMenuView.setLayoutManager(menuLayoutManager);
        SimpleItemAnimator animator = (SimpleItemAnimator) (bottomMenuView.getItemAnimator());
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setData(menuGroups);
    }

    private void bindSeekBars() {
        unidirectionalSb.setSeekBarListener(seekBarListener);
        bidirectionalSb.setSeekBarListener(seekBarListener);
    }

    /**
     * Returns true as soon as any stored value differs from its default (0 for unidirectional
     * menus, 0.5 for the rest); for example {1700: 0.0} gives false, while any non-unidirectional
     * id at 0.6 gives true. Null values are ignored.
     */
    private boolean hasEffectiveTone(ToneEditInfo toneInfo) {
        if (toneInfo == null) {
            return false;
        }

        boolean hasTone = false;
        for (Map.Entry<Integer, Float> entry : toneInfo.toneProgress.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            hasTone = GeometryUtil.isNotEqual(isUnidirectionalTone(entry.getKey()) ? 0.0f : 0.5f, entry.getValue());
            if (hasTone) {
                return true;
            }
        }

        return hasTone;
    }

    // 默认值为 0 的调色菜单，其余菜单默认值为 0.5
    private boolean isUnidirectionalTone(int menuId) {
        return menuId == 1700
                || menuId == 1704
                || menuId == 1705
                || menuId == 1623
                || menuId == 1624
                || menuId == 1626;
    }

    /**
     * Collapses the panel's history into the activity's history: the top snapshot is pushed there
     * only when it exists and is not already the activity's last tone step, so a panel session
     * with no edits adds nothing.
     */
    private void clearCurrentStep() {
        EditStep top = stepStacker.peekCurrent();
        stepStacker.clear();

        if (top == null || top == activity.getLastEditStep(getEditType())) {
            return;
        }
        activity.addEditStep(top);
    }

    /**
     * Snapshots every tone segment by deep copy, so later slider edits on the pooled segments do
     * not change the recorded step, then pushes it and refreshes the undo and redo buttons.
     */
    private void pushToneStep() {
        List<EditSegment<ToneEditInfo>> toneList = new ArrayList<>(SegmentPool.getInstance().getToneSegmentList());
        List<EditSegment<ToneEditInfo>> toneCopyList = new ArrayList<>(toneList.size());
        for (EditSegment<ToneEditInfo> segment : toneList) {
            toneCopyList.add((EditSegment<ToneEditInfo>) segment.instanceCopy(true));
        }
        SegmentStep<ToneEditInfo> toneStep = new SegmentStep<>(getEditType(), toneCopyList, 0);
        stepStacker.push(toneStep);

        updateUndoRedoState();
    }

    /**
     * Adds a copy of the snapshot segment to the pool so the step stays unchanged when the new
     * segment is edited; it shows on the timeline only while the panel is showing and the segment
     * targets the selected face.
     */
    private void addSegmentFromStep(EditSegment<ToneEditInfo> segment) {
        EditSegment<ToneEditInfo> realSegment = (EditSegment<ToneEditInfo>) segment.instanceCopy(true);
        SegmentPool.getInstance().addToneSegment(realSegment);
        boolean changeVisible = segment.editInfo.targetIndex == EditStatus.selectedFace && isShowing();
        activity.getTimeline()
                .addSegment(segment.id, segment.startTime, segment.endTime, player.getDuration(), changeVisible, false);
    }

    /**
     * Makes the pool match a snapshot: segments with known ids are updated in place, unknown ids
     * are added, and pooled ids missing from the step are removed. The id list is read before
     * adding, so new segments are never caught by the removal loop.
     */
    private void applyToneStep(SegmentStep<ToneEditInfo> step) {
        List<Integer> itemIds = SegmentPool.getInstance().findToneSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<ToneEditInfo> segment : step.segments) {
                boolean exist = false;
                for (Integer id : itemIds) {
                    if (segment.id == id) {
                        exist = true;
                        updateExistingSegment(segment);
                        break;
                    }
                }

                if (!exist) {
                    addSegmentFromStep(segment);
                }
            }

            for (Integer id : itemIds) {
                if (!step.isExistId(id)) {
                    removeToneSegment(id);
                }
            }

            setEditEnabled(isShowing());
            requestRender();
        } else {
            for (Integer id : itemIds) {
                removeToneSegment(id);
            }
            setEditEnabled(isShowing());
            requestRender();
        }

    }

    /**
     * Recomputes the edit marker for each menu in the visible page from currentSegment's values,
     * and notifies only the items whose marker flipped, to avoid rebinding the whole list.
     */
    private void refreshMenuEditStates() {
        if (!isShowing()) {
            return;
        }

        if (subMenuList == null) {
            return;
        }

        ToneEditInfo toneEditInfo = currentSegment == null ? null : currentSegment.editInfo;
        BaseMenuAdapter menuAdapter = getCurrentMenuAdapter();
        if (menuAdapter == null) {
            return;
        }

        for (MenuBean menu : subMenuList) {
            if (menuAdapter.indexOfId(menu.id) < 0) {
                // 当前不显示的菜单不刷新
                continue;
            }
            boolean preHasEdit = menu.hasEdit;
            // Reset first so that with no current segment every visible marker ends up cleared.
            menu.hasEdit = false;

            if (toneEditInfo != null) {
                Float progress = toneEditInfo.toneProgress.get(menu.id);
                if (progress == null) {
                    continue;
                }
                float defaultValue;
                if (isUnidirectionalTone(menu.id)) {
                    defaultValue = 0f;
                } else {
                    defaultValue = 0.5f;
                }
                menu.hasEdit = GeometryUtil.isNotEqual(progress, defaultValue);
            }

            if (preHasEdit != menu.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(menu));
            }
        }
    }

    /**
     * Shows or hides on the timeline the tone segments that findToneSegmentsId returns for
     * argument 0.
     */
    private void updateSegmentVisibility(boolean visible) {
        List<Integer> segmentIds = SegmentPool.getInstance().findToneSegmentsId(0);
        int toneAlpha = -1;
        activity.getTimeline().setSegmentsVisible(segmentIds, visible, toneAlpha);
    }

    /**
     * Seeds the panel history with the activity's last tone step, so the first undo inside the
     * panel returns to the state the panel opened with.
     */
    private void pushCurrentStep() {
        SegmentStep<ToneEditInfo> toneStep = (SegmentStep<ToneEditInfo>) activity.getLastEditStep(getEditType());
        stepStacker.push(toneStep);
    }

    private void setFilterVisible(boolean visible) {
        if (filterControlView != null) {
            filterControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enables the overlay's next arrow unless the position is the last sub menu, and the previous
     * arrow unless it is the first; with five sub menus, position 0 gives (true, false) and
     * position 4 gives (false, true).
     */
    private void updateFilterArrows(int position) {
        if (filterControlView == null || subMenuList == null) {
            return;
        }

        filterControlView.setSwitchEnabled(position < subMenuList.size() - 1, position > 0);
    }

    /**
     * Shows exactly one seek bar for selectedMenu and loads the value stored in currentSegment,
     * falling back to the menu's default when there is no segment or no value. With no menu
     * selected, both bars are hidden.
     */
    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.INVISIBLE);
            return;
        }

        ToneEditInfo toneEditInfo = currentSegment == null ? null : currentSegment.editInfo;
        Float sliderValue = toneEditInfo == null ? null : toneEditInfo.toneProgress.get(selectedMenu.id);
        if (isUnidirectionalTone(selectedMenu.id)) {
            // Unidirectional values map straight onto 0..max; a stored 0.3 with max 100 shows as
            // 30.
            int progress = (int) (Float.valueOf(sliderValue == null ? 0f : sliderValue) * unidirectionalSb.getMax());
            bidirectionalSb.setVisibility(View.INVISIBLE);
            unidirectionalSb.setVisibility(View.VISIBLE);
            unidirectionalSb.setProgress(progress);
        } else {
            // Bidirectional values are centred on zero; with getAbsoluteMax 200 and getMax 100, a
            // stored 0.25 becomes 50 - 100 = -50 and the default 0.5 becomes 0.
            int progress = (int) (Float.valueOf(sliderValue == null ? 0.5f : sliderValue) * bidirectionalSb.getAbsoluteMax())
                    - bidirectionalSb.getMax();
            bidirectionalSb.setTrackDrawable(getTrackDrawableRes(selectedMenu.id));
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.VISIBLE);
            bidirectionalSb.setProgress(progress);
        }
    }

    /**
     * Copies the snapshot into the pooled segment instead of replacing the object, so references
     * such as currentSegment stay valid; it expects the id to exist in the pool, which
     * applyToneStep checks first.
     */
    private void updateExistingSegment(EditSegment<ToneEditInfo> segment) {
        EditSegment<ToneEditInfo> existSegment = SegmentPool.getInstance().findToneSegment(segment.id);
        existSegment.editInfo.updateInfo(segment.editInfo);
        existSegment.startTime = segment.startTime;
        existSegment.endTime = segment.endTime;
        activity.getTimeline().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    private void refreshSeekAndMenus() {
        updateSeekBarProgress();
        refreshMenuEditStates();
    }

    private void updateUndoRedoState() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Creates a tone segment from the cursor to the next segment's start, or to the end of the
     * video. When no tone segment exists yet it starts at 0, so the first edit covers the video
     * from the beginning. It returns false when canAddSegment refuses the range.
     */
    private boolean addSegmentBeforeCurrent() {
        long timeUs = 0L;
        List<Integer> allTid = SegmentPool.getInstance().findToneSegmentsId(0);
        // For example, with a 10 s video, the cursor at 3 s and a next segment at 7 s, the new
        // range is 3 s to 7 s.
        if (!isEmptyList(allTid)) {
            timeUs = activity.getTimeline().getCursorTime();
        }
        long currentTime = player.getDuration();
        long endTime = currentTime;

        EditSegment<ToneEditInfo> nextSegment = SegmentPool.getInstance()
                .findNextToneSegment(timeUs, 0);
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        }
        if (!canAddSegment(timeUs, endTime)) {
            return false;
        }

        // When a segment already covers the start time, the new segment takes over its values
        // through a copy; otherwise it starts with an empty ToneEditInfo for target 0.
        EditSegment<ToneEditInfo> lastSegment = SegmentPool.getInstance()
                .findContainTimeToneSegment(timeUs, 0);
        EditSegment<ToneEditInfo> newSegment;
        if (lastSegment == null) {
            newSegment = new EditSegment<>();
            newSegment.startTime = timeUs;
            newSegment.endTime = endTime;
            ToneEditInfo toneInfo = new ToneEditInfo();
            toneInfo.targetIndex = 0;
            newSegment.editInfo = toneInfo;
        } else {
            newSegment = (EditSegment<ToneEditInfo>) lastSegment.instanceCopy(false);
            newSegment.startTime = timeUs;
            newSegment.endTime = endTime;
        }

        SegmentPool.getInstance().addToneSegment(newSegment);
        activity.getTimeline().addNewSegment(
                newSegment.id, newSegment.startTime, newSegment.endTime, currentTime, true
        );

        currentSegment = newSegment;
        return true;
    }

    /**
     * Turns a seek bar position into the stored 0..1 value and writes it into currentSegment for
     * selectedMenu. Unidirectional: 40 of 100 gives 0.4. Bidirectional: (progress + max) / (2 ×
     * max), so -50 of 100 gives 0.25 and 0 gives 0.5.
     */
    private void onSeekProgressChanged(int progress, int maxProgress) {
        if (selectedMenu == null || currentSegment == null || player == null) {
            return;
        }

        float finalProgressF = 0F;
        if (isUnidirectionalTone(selectedMenu.id)) {
            finalProgressF = 1F * progress / maxProgress;
        } else {
            finalProgressF = (1F * (progress + maxProgress)) / (2 * maxProgress);
        }

        currentSegment.editInfo.toneProgress.put(selectedMenu.id, finalProgressF);
        requestRender();

        // 记录当前页已修改的菜单
        if (isUnidirectionalTone(selectedMenu.id)) {
            // Only a value away from the default is remembered, so moving a slider back to the
            // default does not change the page's remembered menu.
            if (GeometryUtil.isNotEqual(finalProgressF, 0.0F)) {
                lastSelectedMenus.put(vpMenus.getCurrentItem(), selectedMenu);
            }
        } else {
            if (GeometryUtil.isNotEqual(finalProgressF, 0.5F)) {
                lastSelectedMenus.put(vpMenus.getCurrentItem(), selectedMenu);
            }
        }
    }

    @Override
    protected int getEditType() {
        return 7;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_tone_panel;
    }

    @Override
    public PanelType getPanelController() {
        return null;
    }

    /**
     * Re-selects the segment under the playhead during playback on the UI thread, because it
     * updates the timeline and the seek bars, and refreshes the controls only when the segment
     * changed.
     */
    @Override
    public void onPlayProgress(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            boolean segmentChanged = updateSelectedSegment(getCurrentTime());
            if (segmentChanged) {
                refreshSeekAndMenus();
            }
        });

        EventReporter.report("edit_stop", " 4.7.0");
    }

    @Override
    public void onPlayRangeChanged(long minPlayTimeUs, long maxPlayTimeUs, long exportStartTimeUs,
                                   long exportEndTimeUs) {
    }

    @Override
    public void onPlayClick() {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> canPlayTone());

        EventReporter.report("edit_play", "4.7.0");
    }

    /**
     * While a finger is down, the renderer shows the unedited frame; lifting it shows the tone
     * edits again, giving a press-to-compare preview.
     */
    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        if (player == null) {
            return;
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            player.getToneRenderer().setShowOriginal(true);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            player.getToneRenderer().setShowOriginal(false);
        }
    }

    /**
     * Hides the panel's controls, forgets remembered menus, hides tone segments on the timeline
     * and clears the selection, then leaves the renderer on only if some tone edit remains.
     */
    @Override
    protected void onPanelHide() {
        super.onPanelHide();
        bottomMenuView.setVisibility(View.INVISIBLE);
        setFilterVisible(false);
        activity.setPanelShowing(false);
        lastSelectedMenus.clear();

        updateSegmentVisibility(false);
        currentSegment = null;
        setEditEnabled(false);
    }

    /**
     * Builds menus, seek bar listeners and the overlay each time the panel is shown;
     * bottomMenuView has to be taken from the activity first because setupMenus configures it.
     */
    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        bottomMenuView = activity.rvBottomMenu;
        setupMenus();
        bindSeekBars();
        initFilterControl();
    }

    /**
     * Prepares a new editing session: seeds the panel history, shows and selects tone segments,
     * loads the controls, enables the renderer, and points the shared bottom list at this panel's
     * tab adapter and layout manager.
     */
    @Override
    protected void onPanelEnter() {
        super.onPanelEnter();
        bottomMenuView.setVisibility(View.VISIBLE);
        updateTipView(null);
        // Must come before any slider change pushes a snapshot, so the activity's last step stays
        // at the bottom of the panel history.
        pushCurrentStep();
        updateSegmentVisibility(true);
        updateSelectedSegment(getCurrentTime());
        refreshSeekAndMenus();
        updateUndoRedoState();
        setEditEnabled(true);
        activity.setPanelShowing(true);
        if (menuLayoutManager != null) {
            bottomMenuView.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            bottomMenuView.setAdapter(menuAdapter);
            menuAdapter.callSelectPosition(0);
        }
        vpMenus.setCurrentItem(0, false);
        // Posted because the pager's page views may not exist yet; after layout the first item of
        // the first page is selected, which loads its value into a seek bar.
        vpMenus.post(() -> {
            if (isUnavailable()) {
                return;
            }
            BaseMenuAdapter adapter = getCurrentMenuAdapter();
            if (adapter != null) {
                adapter.callSelectPosition(0);
            }
        });
        refreshMenuEditStates();
        setFilterVisible(true);
        EventReporter.report("edit_enter", "1.8.0");
    }

    /**
     * On confirmation, deletes only the segment under the playhead and records the result as a new
     * undo step; with no current segment nothing changes.
     */
    @Override
    protected void onClearConfirm(boolean clear) {
        if (!clear) {
            EventReporter.report("edit_clear_no", "4.7.0");
            return;
        }

        if (currentSegment == null) {
            return;
        }

        removeToneSegment(currentSegment.id);
        refreshSeekAndMenus();
        pushToneStep();
        requestRender();
        EventReporter.report("edit_clear_yes", "4.7.0");
    }

    /**
     * Throws away the panel's edits by restoring the activity's last tone step, then empties the
     * panel history so clearCurrentStep has nothing to commit.
     */
    @Override
    public void onBack() {
        super.onBack();
        applyToneStep((SegmentStep<ToneEditInfo>) activity.getLastEditStep(getEditType()));
        stepStacker.clear();
        EventReporter.report("edit_back", "1.8.0");
    }

    /**
     * Commits the panel's top snapshot to the activity history before reporting, so the reported
     * state is the committed one.
     */
    @Override
    public void onPanelClose() {
        super.onPanelClose();
        clearCurrentStep();
        reportEditStats();
    }

    @Override
    public void onPanelDestroy() {
        super.onPanelDestroy();
    }

    /**
     * Linear search over the flattened sub menus; returns null when the menus are missing, empty
     * or have no match.
     */
    public MenuBean findMenuById(int menuId) {
        if (subMenuList == null || subMenuList.isEmpty()) {
            return null;
        }

        for (MenuBean menu : subMenuList) {
            if (menu.id == menuId) {
                return menu;
            }
        }

        return null;
    }

    /**
     * Reports each tone menu held away from its default by any segment with a target index below
     * MAX_FACE_COUNT, once per menu, and records the save as edited when at least one menu counts.
     * It does nothing before the panel is initialized.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }

        boolean hasSavedEdit = false;
        List<EditSegment<ToneEditInfo>> toneSegmentList = SegmentPool.getInstance().getToneSegmentList();
        int targetCount = EditConstants.MAX_FACE_COUNT;
        int[] effectCountArr = new int[targetCount];
        Set<Integer> editedMenuSet = new ArraySet<>();

        for (EditSegment<ToneEditInfo> segment : toneSegmentList) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }

            if (segment.editInfo.targetIndex >= targetCount) {
                continue;
            }

            Map<Integer, Float> map = segment.editInfo.toneProgress;
            for (Integer menuId : map.keySet()) {
                if (menuId == null) {
                    continue;
                }

                MenuBean menu = findMenuById(menuId);
                if (menu == null) {
                    continue;
                }

                float defaultValue;
                if (isUnidirectionalTone(menuId)) {
                    defaultValue = 0f;
                } else {
                    defaultValue = 0.5f;
                }
                Float prog = map.get(menuId);
                if (!editedMenuSet.contains(menuId) && prog != null && GeometryUtil.isNotEqual(prog, defaultValue)) {
                    editedMenuSet.add(menuId);
                    EventReporter.report(String.format("edit_%s_save", menu.innerName), "1.8.0");
                    EditAnalytics.recordSaveMenu(menu.innerName);
                    hasSavedEdit = true;
                }
            }
        }

        if (hasSavedEdit) {
            EditAnalytics.recordSaveWithEdit();
            EventReporter.report("savewith_edit", "1.9.0");
            addSaveFeature(6);
        }
    }

    /**
     * checkSegmentAtTime always returns true, so a seek always refreshes the seek bars and edit
     * markers; the selection is still updated for the new time.
     */
    @Override
    public void onSeekTo(long seekTimeUs) {
        if (isUnavailable()) {
            return;
        }

        boolean segmentChanged = checkSegmentAtTime(seekTimeUs);
        segmentChanged |= updateSelectedSegment(seekTimeUs);
        if (segmentChanged) {
            refreshSeekAndMenus();
        }
    }

    /**
     * When the panel is hidden, the activity's step is applied only if the old step is a tone step
     * and the new one is null or a tone step. When showing, undo moves the panel's own history
     * back one snapshot instead.
     */
    @Override
    public void onStepChanged(EditStep oldStep, EditStep newStep) {
        if (!isShowing()) {
            if (oldStep != null && oldStep.editType == getEditType() &
                    (newStep == null || newStep.editType == getEditType())) {
                applyToneStep((SegmentStep<ToneEditInfo>) newStep);
            }
            return;
        }

        // After applying the snapshot the playhead segment may have been removed or re-added, so
        // the selection, buttons and controls are refreshed from the new pool state.
        applyToneStep(stepStacker.prev());
        long pts = getCurrentTime();
        checkSegmentAtTime(pts);
        updateSegmentAndStop(pts);
        updateUndoRedoState();
        refreshSeekAndMenus();
        refreshMenuEditStates();
    }

    /**
     * Ignores redo steps of other edit types; while hidden it applies the activity's step
     * directly, and while showing it moves forward in the panel history.
     */
    @Override
    public void onRedo(EditStep redoStep) {
        if (redoStep != null && redoStep.editType != getEditType()) {
            return;
        }
        if (!isShowing()) {
            applyToneStep((SegmentStep<ToneEditInfo>) redoStep);
            return;
        }

        applyToneStep(stepStacker.next());

        long pts = getCurrentTime();
        checkSegmentAtTime(pts);
        updateSegmentAndStop(pts);
        updateUndoRedoState();
        refreshSeekAndMenus();
    }

    /**
     * Applies a step chosen by the activity, whether or not the panel is showing.
     */
    @Override
    public void onStepApplied(EditStep step) {
        applyToneStep((SegmentStep<ToneEditInfo>) step);
    }

    @Override
    public void onVideoStop() {
        EventReporter.report("edit_stop", "1.8.0");
    }

    @Override
    public void onVideoPlay() {
        EventReporter.report("edit_play", "1.8.0");
    }

    /**
     * Always returns true; onSeekTo relies on this to refresh the controls on every seek.
     */
    private boolean checkSegmentAtTime(long currentTimeUs) {
        return true;
    }
    
    /**
     * A left swipe or arrow selects the next item in the visible page and a right one selects the
     * previous item; the adapter's selection listener then updates the seek bar.
     */
    private final FilterControlView.FilterChangeListener filterListener = new FilterControlView.FilterChangeListener() {
        @Override
        public void onSwitch(boolean left) {
            activity.onFilterSwiped();
            BaseMenuAdapter adapter = getCurrentMenuAdapter();
            if (adapter == null) {
                return;
            }

            if (left) {
                adapter.selectNext();
            } else {
                adapter.selectPrevious();
            }
        }
    };

    /**
     * Switches the pager only when the third argument is true; otherwise the tab selection is
     * accepted without changing pages. It rejects null data and calls made while the panel is
     * unavailable.
     */
    private final BaseSelectAdapter.MenuSelectListener<MenuBean> menuSelectListener = new BaseSelectAdapter.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean data, boolean doubleClick) {
            if (isUnavailable() || data == null) {
                return false;
            }

            if (doubleClick) {
                vpMenus.setCurrentItem(position, false);
            }
            return true;
        }
    };


    /**
     * Every progress change updates the stored value and re-renders immediately; a snapshot is
     * only taken when tracking stops.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public String getBubbleText(AdjustBubbleSeekBar adjustBubbleSeekBar, float progress) {
            return AdjustBubbleSeekBar.SeekBarListener.super.getBubbleText(adjustBubbleSeekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar adjustBubbleSeekBar, int progress, boolean fromUser) {
            onSeekProgressChanged(progress, adjustBubbleSeekBar.getMax());
        }

        // With a segment already under the playhead, the drag edits it directly after stopping
        // playback. Otherwise, once the player is ready, it re-checks the selection and creates a
        // new segment so the drag has somewhere to write.
        @Override
        public void onStartTracking(AdjustBubbleSeekBar adjustBubbleSeekBar) {
            activity.setSeekBarTouching(true);
            if (currentSegment != null) {
                activity.stopVideo();
                return;
            }

            if (player == null) {
                return;
            }

            if (!player.isReady()) {
                return;
            }

            boolean segmentChanged = updateSelectedSegment(getCurrentTime());
            if (segmentChanged) {
                refreshSeekAndMenus();
                activity.stopVideo();
            }
            activity.stopVideo();

            // A newly added segment is pushed as its own undo step, separate from the value change
            // pushed when the drag ends.
            boolean segmentAdded = addSegmentBeforeCurrent();
            if (segmentAdded) {
                onSegmentAdded();
                pushToneStep();
            }
        }

        // Ends a drag with one final write, marker refresh and snapshot, so each drag makes one
        // undo step for the value.
        @Override
        public void onStopTracking(AdjustBubbleSeekBar adjustBubbleSeekBar) {
            activity.setSeekBarTouching(false);
            if (player == null) {
                return;
            }

            // With no segment to hold the value, the bar is reset to 0 without notifying listeners
            // and no step is pushed.
            if (currentSegment == null) {
                adjustBubbleSeekBar.updateProgress(0, false);
                return;
            }
            player.requestRefresh();
            onSeekProgressChanged(adjustBubbleSeekBar.getProgress(), adjustBubbleSeekBar.getMax());
            refreshMenuEditStates();
            pushToneStep();
        }
    };


}
