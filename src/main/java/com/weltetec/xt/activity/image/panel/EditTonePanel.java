/*
 * Runs the tone adjustment panel. Tone menus are loaded as pages: a tab list sits in the
 * activity's shared bottom recycler, and a ViewPager holds one recycler of sub-menus per page.
 * Picking a sub-menu shows either a 0..1 slider or a slider centred on 0.5. Dragging it writes the
 * normalized value into the current round's RoundToneInfo.toneProgress, keyed by menu id, and
 * pushes a copied round onto the panel's step stacker for in-panel undo and redo. When the panel
 * is hidden, undo and redo act on RoundPool through round steps. Save and apply scan every pooled
 * round for values moved off their defaults to report usage.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuListAdapter;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.analytics.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectHelper;
import com.weltetec.xt.manager.menu.EffectResourceManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundToneInfo;
import com.weltetec.xt.tool.ToolHandle;
import app.util.GeometryUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.view.manual.FilterControlView;
import com.weltetec.xt.view.manual.SelectivePointsInfo;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditTonePanel extends BaseEditPanel<RoundToneInfo> {
    private List<MenuBean> menuBeans; // 色彩的多页主菜单列表
    /**
     * Maps a ViewPager page index to the last menu on that page whose value was moved off its
     * default. onPageSelected uses it to restore that selection, and onHide clears it.
     */
    private final Map<Integer, MenuBean> pageSelectedMenus = new HashMap<>();
    SmartRecyclerView menuRecycler;
    private SmoothLinearLayoutManager menuLayoutManager;
    private SingleSelectAdapter<MenuBean> menuAdapter;
    /**
     * The sub-menu currently driving the sliders. While it is null, both sliders are hidden and
     * slider callbacks change nothing.
     */
    private MenuBean selectedMenu;
    private List<MenuBean> allSubMenus; // 所有子菜单集合
    @BindView(R.id.sb_bidirectional_tone)
    AdjustBubbleSeekBar bidirectionalSb;
    @BindView(R.id.sb_unidirectional_tone)
    AdjustBubbleSeekBar unidirectionalSb;
    @BindView(R.id.vpMenus)
    ViewPager vpMenus;
    /**
     * Created once, on the first show, by initFilterControl. Its swipe callbacks move the
     * selection left or right through the current page.
     */
    private FilterControlView filterControlView;

    public EditTonePanel(ImageEditActivity activity) {
        super(activity, DetectHelper.DetectType.FACE);
    }

    @Override
    public int getEditType() {
        // Edit type 7 is the value that onNextStep and onUndo compare with step.editType, and the
        // type given to every FuncStep built in pushToneStep.
        return 7;
    }

    @Override
    protected int getStubLayoutId() {
        return R.id.stub_tone_panel;
    }

    @Override
    protected void onViewInit() {
        super.onViewInit();
        // This recycler belongs to the activity and other panels can use it, so onShow attaches
        // this panel's layout manager and tab adapter again each time.
        menuRecycler = activity.rlBottomMenu;
        initMenus();

        bindSeekBarListeners();
    }

    @Override
    protected EditRound<RoundToneInfo> createRound(int id) {
        EditRound<RoundToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundToneInfo(round.id);
        RoundPool.getInstance().addToneRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteToneRound(id);
    }

    @Override
    public void restoreRound(RoundStep roundStep) {
        if (null != roundStep) {
            RoundPool.getInstance().addToneRound(roundStep.round);
        }
    }

    @Override
    public void onTouch(MotionEvent ev) {
        if (imageEditor == null) {
            return;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getToneFilter().setShowRoundId(-1);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getToneFilter().setShowRoundId(this.getCurrentRoundId());
        }
    }

    @Override
    public void onNextStep(EditStep step) {
        if (isShowing()) {
            applyFuncStep((FuncStep<RoundToneInfo>) getStepStacker().next());
            refreshAfterStep();
            updateUndoRedoState();
        } else {
            if (step == null || step.editType == 7) {
                applyRoundStep((RoundStep<RoundToneInfo>) step);
            }
        }
    }

    @Override
    public void onUndo(EditStep step, EditStep prevStep) {
        if (isShowing()) {
            applyFuncStep((FuncStep<RoundToneInfo>) getStepStacker().prev());
            refreshAfterStep();
            updateUndoRedoState();
        } else {
            if (step == null || step.editType == 7) {
                undoRoundStep((RoundStep<RoundToneInfo>) step, (RoundStep<RoundToneInfo>) prevStep);
            }
        }
    }

    @Override
    protected void onCancel() {
        stepStacker.clear();
        EventReporter.report("edit_back", "2.1.0");
    }

    @Override
    protected void onApply() {
        stepStacker.clear();
        reportDoneEvents(); // 完成事件
    }

    @Override
    public void onSave() {
        if (!isViewInitialized()) {
            return;
        }
        List<RoundToneInfo> allToneInfo = new ArrayList<>();
        for (EditRound<RoundToneInfo> editRound : RoundPool.getInstance().getToneRoundList()) {
            allToneInfo.add(editRound.editInfo);
        }
        boolean hasEdit = false;
        boolean hasCategoryA = false; // A类
        boolean hasCategoryB = false; // B类
        boolean hasCategoryC = false; // C类
        boolean hasCategorySelective = false; //框选调节
        Set<Integer> eventSet = new ArraySet<>();
        for (MenuBean menu : allSubMenus) {
            for (RoundToneInfo toneInfo : allToneInfo) {
                // Any round whose last selective entry has points sets the selective flag,
                // whatever its menu values are. Because this check sits inside the menu loop, it
                // runs only when allSubMenus is not empty.
                SelectivePointsInfo selectivePointsInfo = toneInfo.findLastSelectivePointsInfo();
                if (selectivePointsInfo != null && !selectivePointsInfo.points.isEmpty()) {
                    hasCategorySelective = true;
                }
                Float progress = toneInfo.toneProgress.get(menu.id);
                if (eventSet.contains(menu.id) || null == progress) {
                    continue;
                }

                // A bidirectional value of 0.5 is unmodified; 0.62 counts as modified.
                boolean isModify = GeometryUtil.isNotEqual(progress, isUnidirectionalTone(menu.id) ? 0f : 0.5f);
                if (isModify) {
                    hasEdit = true;
                    eventSet.add(menu.id);
                    EventReporter.report(String.format("edit_%s_save", menu.innerName), "2.1.0");
                    EditAnalytics.logToneItemSave(menu.innerName);
                    // A menu may belong to more than one category, so each flag is tested on its
                    // own.
                    if (EffectResourceManager.getCategoryAMenus().contains(menu)) {
                        hasCategoryA = true;
                    }
                    if (EffectResourceManager.getCategoryBMenus().contains(menu)) {
                        hasCategoryB = true;
                    }
                    if (EffectResourceManager.getCategoryCMenus().contains(menu)) {
                        hasCategoryC = true;
                    }
                }
            }
        }
        // 有功能微调
        if (hasEdit) {
            EditAnalytics.logToneSave();
            EventReporter.report("savewith_edit", "1.9.0");
        }

        if (hasCategoryA) {
            EditAnalytics.logCategoryASave();
        }
        if (hasCategoryB) {
            EditAnalytics.logCategoryBSave();
        }
        if (hasCategoryC) {
            EditAnalytics.logCategoryCSave();
        }
        if (hasCategorySelective) {
            EventReporter.report("savewith_edit_selective", "3.8.0");
        }
        // Either a slider edit or a selective edit marks the function as used.
        if (hasEdit || hasCategorySelective) {
            markFuncUsed(6);
        }
    }

    @Override
    protected boolean hasToneEdit() {
        RoundToneInfo toneInfo = getRoundToneInfo(false);
        if (null == toneInfo) {
            return false;
        }
        Set<Map.Entry<Integer, Float>> toneSet = toneInfo.toneProgress.entrySet();
        List<SelectivePointsInfo> selectivePointsInfoList = toneInfo.selectivePointsInfoList;
        for (Map.Entry<Integer, Float> entry : toneSet) {
            if (null == entry.getValue()) {
                continue;
            }
            boolean isModify = GeometryUtil.isNotEqual(isUnidirectionalTone(entry.getKey()) ? 0f : 0.5f, entry.getValue());
            if (isModify) {
                return true;
            }
        }
        for (SelectivePointsInfo selectivePointsInfo : selectivePointsInfoList) {
            for (SelectivePointsInfo.SelectivePoint point : selectivePointsInfo.points) {
                for (Map.Entry<Integer, Float> entry : point.toneProgress.entrySet()) {
                    if (null == entry.getValue()) continue;
                    boolean isModify = GeometryUtil.isNotEqual(isUnidirectionalTone(entry.getKey()) ? 0f : 0.5f, entry.getValue());
                    if (isModify) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public ToolHandle getToolHandle() {
        return null;
    }

    @Override
    public boolean isPanelEnabled() {
        return super.isPanelEnabled();
    }

    @Override
    public boolean isPanelActive() {
        return super.isPanelActive();
    }

    /**
     * When autoCreate is false this returns null if there is no current round. Slider code passes
     * true so that it always has an info object to write into.
     */
    protected RoundToneInfo getRoundToneInfo(boolean autoCreate) {
        EditRound<RoundToneInfo> editRound = getCurrentRound(autoCreate);
        if (editRound != null) {
            return editRound.editInfo;
        }
        return null;
    }

    // ----------------------------------------------- private -----------------------------------------------
    private void reportDoneEvents() {
        if (null == allSubMenus) {
            return;
        }
        EventReporter.report("edit_done", "2.1.0");
        List<RoundToneInfo> allToneInfo = new ArrayList<>();
        List<EditRound<RoundToneInfo>> allToneRound = RoundPool.getInstance().getToneRoundList();
        for (EditRound<RoundToneInfo> editRound : allToneRound) {
            allToneInfo.add(editRound.editInfo);
        }
        if (0 == allToneRound.size()) {
            return;
        }
        Set<Integer> eventSet = new ArraySet<>(allSubMenus.size());
        for (RoundToneInfo toneInfo : allToneInfo) {
            for (MenuBean menu : allSubMenus) {
                Float progress = toneInfo.toneProgress.get(menu.id);
                if (eventSet.contains(menu.id) || null == progress) {
                    continue;
                }
                boolean isModify = GeometryUtil.isNotEqual(progress, isUnidirectionalTone(menu.id) ? 0f : 0.5f);
                if (isModify) {
                    eventSet.add(menu.id);
                    EventReporter.report(String.format("edit_%s_done", menu.innerName), "2.1.0");
                }
            }
        }
        if (0 != eventSet.size()) {
            EventReporter.report("edit_donewithedit", "2.1.0");
        }
    }

    /**
     * These six ids use a 0..1 range where 0 means unchanged. Every other id is bidirectional, and
     * 0.5 means unchanged. Every modified check and both slider mappings depend on this split.
     */
    private boolean isUnidirectionalTone(int funcId) {
        return funcId == 1700 ||
                funcId == 1704 ||
                funcId == 1705 ||
                funcId == 1623 ||
                funcId == 1624 ||
                funcId == 1626;
    }

    private @NonNull
    StepStacker<FuncStep<RoundToneInfo>> getStepStacker() {
        return stepStacker;
    }

    /**
     * A null step, or a step without a round, stands for the state before any edit: the current
     * round is deleted from the pool and reset. Otherwise, a copy of the step's round is added if
     * there is no current round. If the ids match, the pooled round is updated in place. A step
     * for any other id changes nothing before the render.
     */
    private void applyFuncStep(FuncStep<RoundToneInfo> step) {
        if (null == step || step.round == null) {
            RoundPool.getInstance().deleteToneRound(this.getCurrentRoundId());
            resetCurrentRound();
        } else {
            EditRound<RoundToneInfo> round = getCurrentRound(false);
            if (null == round) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                updateRoundInfo(step.round);
            }
        }
        requestRender();
    }

    private void updateRoundInfo(EditRound<RoundToneInfo> round) {
        // Writes into the pooled round's info instead of replacing the round, so holders of the
        // pooled object see the step's values.
        RoundToneInfo toneInfo = RoundPool.getInstance().findToneRound(round.id).editInfo;
        toneInfo.updateInfo(round.editInfo);
    }

    /**
     * Takes an instanceCopy of the pooled round so later slider moves cannot change the stored
     * step. If there is no round yet, the step holds null, and applyFuncStep treats that as a
     * reset. onShow calls this first, so the earliest undo returns to the state on entry.
     */
    private void pushToneStep(StepStacker<FuncStep<RoundToneInfo>> stacker) {
        if (!isShowing()) {
            return;
        }
        EditRound<RoundToneInfo> round = RoundPool.getInstance().findToneRound(this.getCurrentRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundToneInfo> step = new FuncStep<>(7, round, 0);
        stacker.push(step);
        updateUndoRedoState();
    }

    /**
     * Adds a copy so the pool and the step history hold separate objects, then reloads the image
     * recorded with the step, if there is one.
     */
    private void applyRoundStep(RoundStep<RoundToneInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addToneRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            loadRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    /**
     * The copy becomes currentRound only while the panel is showing. When hidden, it is just
     * pooled.
     */
    private void addRoundCopy(EditRound<RoundToneInfo> round) {
        round = round.instanceCopy();
        RoundPool.getInstance().addToneRound(round);
        if (isShowing()) {
            currentRound = round;
        }
    }

    /**
     * Restores the image saved with the previous step, or the holder's original image if there is
     * none. A null step means undoing back to before any tone round, so the whole tone pool is
     * cleared; otherwise only that step's round is removed.
     */
    private void undoRoundStep(RoundStep<RoundToneInfo> step, RoundStep<RoundToneInfo> prevStep) {
        if (prevStep != null && prevStep.roundImage != null) {
            loadRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            imageEditor.getImageHolder().restoreImage();
        }
        if (step == null) {
            RoundPool.getInstance().clearToneRound();
        } else {
            if (step.round != null) {
                RoundPool.getInstance().deleteToneRound(step.round.id);
            }
        }
    }

    private void refreshAfterStep() {
        updateSeekBars();
        refreshMenuEditState();
    }

    /**
     * 刷新子菜单的编辑状态
     */
    private void refreshMenuEditState() {
        // Only menus on the current page's adapter are checked; others return a negative position
        // and are skipped. hasEdit lives on the shared MenuBean, and notifyItemChanged runs only
        // when the flag flips, so unchanged items are not rebound.
        if (!isShowing()) return;
        if (null == allSubMenus) {
            return;
        }
        RoundToneInfo toneInfo = getRoundToneInfo(false);
        MenuAdapter4 adapter = getCurrentMenuAdapter();
        if (null == adapter) {
            return;
        }

        for (MenuBean menu : allSubMenus) {
            int pos = adapter.findPositionById(menu.id);
            if (pos < 0) {
                continue;
            }
            boolean oldStatus = menu.hasEdit;
            menu.hasEdit = false;
            if (null != toneInfo) {
                Float progress = toneInfo.toneProgress.get(menu.id);
                if (null != progress) {
                    boolean modified = GeometryUtil.isNotEqual(progress, isUnidirectionalTone(menu.id) ? 0f : 0.5f);
                    if (modified) {
                        menu.hasEdit = true;
                    }
                }
            }
            if (oldStatus != menu.hasEdit) {
                adapter.notifyItemChanged(adapter.indexOf(menu));
            }
        }
    }

    /**
     * Points the tone filter at the current round so the display matches the panel's round.
     */
    private void syncToneDisplay() {
        if (imageEditor != null) {
            imageEditor.getToneFilter().setShowRoundId(this.getCurrentRoundId());
        }
    }

    /**
     * Fills menuBeans through the loader, then flattens every page's sub-menus into allSubMenus,
     * skipping null pages and null lists. Save, done and edit-mark logic all iterate that flat
     * list.
     */
    private void initMenus() {
        EffectResourceManager.loadToneMenus(menuBeans = new ArrayList<>());
        allSubMenus = new ArrayList<>();
        for (MenuBean pageMenu : menuBeans) {
            if (pageMenu != null && pageMenu.subMenuBeans != null) {
                allSubMenus.addAll(pageMenu.subMenuBeans);
            }
        }

        // Keeps up to two pages on each side of the current one alive as pager children.
        vpMenus.setOffscreenPageLimit(2);

        vpMenus.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return menuBeans.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page is a new recycler. destroyItem removes it, and the page view doubles
                // as the key object checked in isViewFromObject.
                View page = createMenuPage(position);
                container.addView(page);
                return page;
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
                menuAdapter.setSelected(position, false);
                MenuBean selected = pageSelectedMenus.get(position);
                MenuAdapter4 adapter = getCurrentMenuAdapter();
                if (adapter != null) {
                    if (selected == null) {
                        adapter.callSelectPosition(0);
                    } else {
                        adapter.selectItem(selected);
                    }
                }

                refreshMenuEditState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        menuAdapter = new SingleSelectAdapter<MenuBean>() {
            @Override
            protected String getItemName(MenuBean item) {
                return item.name;
            }
        };

        menuLayoutManager = new SmoothLinearLayoutManager(activity, SmoothLinearLayoutManager.HORIZONTAL);
        menuRecycler.setLayoutManager(menuLayoutManager);
        // Without change animations, notifyItemChanged from refreshMenuEditState rebinds items
        // without the default cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        // Tab taps go to menuSelectListener, which moves the pager only for user clicks.
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setData(menuBeans);
    }

    private View createMenuPage(int index) {
        SmartRecyclerView recycler = new SmartRecyclerView(activity);
        recycler.setLayoutManager(new SmoothLinearLayoutManager(activity, SmoothLinearLayoutManager.HORIZONTAL));
        recycler.setHasFixedSize(true);
        recycler.setSpeed(0.5f);
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);

        MenuBean menuBean = menuBeans.get(index);
        MenuListAdapter adapter = new MenuListAdapter();
        adapter.setItemType(11);
        adapter.setEditMarkEnabled(true);
        adapter.setNameVisible(true);
        adapter.setProEnabled(false);
        adapter.setCenterSelected(true);
        // Selecting a sub-menu centres it, makes it the slider target, shows the matching slider
        // and updates the swipe arrows. It always returns true.
        adapter.setSelectListener(new MenuAdapter5.MenuSelectListener<MenuBean>() {
            @Override
            public boolean onSelect(int position, MenuBean item, boolean userClick) {
                recycler.smoothScrollToMiddle(position);
                selectedMenu = item;
                updateSeekBars();
                updateArrowVisibility(position);
                EventReporter.report("edit_" + selectedMenu.innerName, "2.1.0");
                return true;
            }
        });
        recycler.setAdapter(adapter);
        adapter.setData(menuBean.subMenuBeans);
        // The page index is stored under the vpMenus id key, and getCurrentMenuAdapter matches on
        // it.
        recycler.setTag(R.id.vpMenus, index);

        return recycler;
    }

    private MenuAdapter4 getCurrentMenuAdapter() {
        // Pager children are not guaranteed to be in page order, so the current page is found by
        // its index tag. Returns null when no child carries the current index or its adapter is
        // not a MenuListAdapter.
        View resPage = null;
        for (int i = 0; i < vpMenus.getChildCount(); i++) {
            View child = vpMenus.getChildAt(i);
            if (Integer.valueOf(vpMenus.getCurrentItem()).equals(child.getTag(R.id.vpMenus))) {
                resPage = child;
                break;
            }
        }
        if (resPage instanceof SmartRecyclerView) {
            SmartRecyclerView recycler = (SmartRecyclerView) resPage;
            if (recycler.getAdapter() instanceof MenuListAdapter) {
                return (MenuListAdapter) recycler.getAdapter();
            }
        }
        return null;
    }

    private void bindSeekBarListeners() {
        unidirectionalSb.setSeekBarListener(seekBarListener);
        bidirectionalSb.setSeekBarListener(seekBarListener);
    }

    private void updateSeekBars() {
        // A missing value falls back to the default, 0 or 0.5, so an untouched menu shows the
        // unchanged position. For a unidirectional menu, 0.3 with a max of 100 gives 30. The
        // bidirectional value is scaled by the absolute max and then shifted down by max.
        if (selectedMenu == null) {
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.INVISIBLE);
            return;
        }
        RoundToneInfo info = getRoundToneInfo(false);
        Float progress = info == null ? null : info.toneProgress.get(selectedMenu.id);
        boolean unidirectionalTone = isUnidirectionalTone(selectedMenu.id);
        if (unidirectionalTone) {
            int value = (int) (1f * (progress == null ? 0f : progress) * unidirectionalSb.getMax());
            bidirectionalSb.setVisibility(View.INVISIBLE);
            unidirectionalSb.setVisibility(View.VISIBLE);
            unidirectionalSb.setProgress(value);
        } else {
            int value = (int) (1f * (progress == null ? 0.5f : progress) * bidirectionalSb.getAbsoluteMax());
            value = value - bidirectionalSb.getMax();
            // Menus 1609 and 1702 get their own track drawables; all others share one.
            bidirectionalSb.setTrackDrawable(getSeekBarTrack(selectedMenu.id));
            unidirectionalSb.setVisibility(View.INVISIBLE);
            bidirectionalSb.setVisibility(View.VISIBLE);
            bidirectionalSb.setProgress(value);
        }
    }

    private int getSeekBarTrack(int menuId) {
        if (menuId == 1609) {
            return R.drawable.drawable_temp_color_seek_bar;
        } else if (menuId == 1702) {
            return R.drawable.drawable_hue_color_seek_bar;
        } else {
            return R.drawable.xt_seekbar_progress2;
        }
    }

    private void updateArrowVisibility(int position) {
        // setArrowsEnabled takes the right flag first. Left is enabled for any position above 0;
        // right is enabled while position is below allSubMenus.size() - 1.
        if (filterControlView != null && allSubMenus != null) {
            boolean showRight = position < allSubMenus.size() - 1;
            boolean showLeft = position > 0;
            filterControlView.setArrowsEnabled(showRight, showLeft);
        }
    }

    /**
     * Every progress change is written into the round. User drags also interrupt any render in
     * progress and flag the filter as adjusting before asking for a new render. Releasing the
     * thumb applies the final value, refreshes edit marks and pushes one undo step, so a whole
     * drag becomes a single step.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            applyToneProgress(selectedMenu, progress, seekBar.getMax());
            if (fromUser) {
                if (imageEditor != null) {
                    imageEditor.interruptRender();
                    imageEditor.getToneFilter().setAdjusting(true);
                }
                requestRender();
            }
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar seekBar) {
            if (imageEditor == null) {
                return;
            }
            imageEditor.interruptRender();
            applyToneProgress(selectedMenu, seekBar.getProgress(), seekBar.getMax());
            refreshMenuEditState();
            requestRender();

            pushToneStep(getStepStacker());
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar seekBar) {
            // Creates the current round before a drag starts, so the values written during the
            // drag and the step pushed at its end have a round to use.
            getRoundToneInfo(true);
        }

        @Override
        public String getBubbleText(AdjustBubbleSeekBar adjustBubbleSeekBar, float v) {
            return BubbleTextFormatter.format(this, adjustBubbleSeekBar, v);
        }
    };

    private void updateUndoRedoState() {
        // Enables undo and redo from the panel's own stack, not the activity's global history.
        activity.updateUndoRedo(getStepStacker().hasPrev(), getStepStacker().hasNext());
    }

    private void applyToneProgress(MenuBean menu, int progress, int max) {
        // A unidirectional value is progress / max. A bidirectional value is (progress + max) / (2
        // * max): with max 100, -40 gives 0.3, 0 gives 0.5 and 100 gives 1. pageSelectedMenus is
        // updated only when the value leaves its default, so moving back to the default keeps the
        // earlier entry.
        if (menu == null || imageEditor == null) return;

        float toneProgress = isUnidirectionalTone(menu.id) ? 1f * progress / max : 1f * (progress + max) / (max * 2);
        RoundToneInfo roundToneInfo = getRoundToneInfo(true);
        roundToneInfo.toneProgress.put(menu.id, toneProgress);

        if (isUnidirectionalTone(menu.id)) {
            if (GeometryUtil.isNotEqual(toneProgress, 0f)) {
                pageSelectedMenus.put(vpMenus.getCurrentItem(), menu);
            }
        } else {
            if (GeometryUtil.isNotEqual(toneProgress, 0.5f)) {
                pageSelectedMenus.put(vpMenus.getCurrentItem(), menu);
            }
        }
    }

    private void initFilterControl() {
        // The canvas viewport's four values are passed on to the transform helper on every show.
        // The control view itself is built once and added full size to the control layout.
        int[] arr = imageEditor.getCanvas().getViewport();
        activity.getTransformHelper().setViewport(arr[0], arr[1], arr[2], arr[3]);
        activity.getTransformHelper().setTransformEnabled(true);
        if (filterControlView == null) {
            filterControlView = new FilterControlView(activity);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            filterControlView.setTransformHelper(activity.getTransformHelper());
            filterControlView.setVisibility(View.VISIBLE);
            getControlLayout().addView(filterControlView, flp);
            filterControlView.setFilterChangeListener(filterChangeListener);
        }
    }

    private void setFilterControlVisible(boolean show) {
        if (filterControlView != null) {
            filterControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        initFilterControl();

        setFaceSelectListener(null);
        syncToneDisplay();
        pushToneStep(stepStacker);
        activity.setToneMode(true);
        if (menuLayoutManager != null) {
            menuRecycler.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            menuRecycler.setAdapter(menuAdapter);
            menuAdapter.callSelectPosition(0);
        }
        vpMenus.setCurrentItem(0, false);
        vpMenus.post(() -> {
            if (isDestroyed()) {
                return;
            }
            MenuAdapter4 adapter = getCurrentMenuAdapter();
            if (adapter != null) {
                adapter.callSelectPosition(0);
            }
        });

        refreshMenuEditState();
        updateUndoRedoState();
        setFilterControlVisible(true);
        EventReporter.report("edit_enter", "2.1.0");
    }

    @Override
    protected void onHide() {
        super.onHide();
        syncToneDisplay();
        setFilterControlVisible(false);
        imageEditor.getToneFilter().release();
        activity.setToneMode(false);
        pageSelectedMenus.clear();
    }

    @Override
    protected void resetCursor() {
        if (imageEditor != null) {
            imageEditor.getToneFilter().setCursorRoundId(-1);
        }
    }

    private final FilterControlView.FilterChangeListener filterChangeListener = new FilterControlView.FilterChangeListener() {
        @Override
        public void onFilterSwitch(boolean isLeft) {
            if (selectedMenu == null) {
                return;
            }
            activity.hideHintViews();
            MenuAdapter4 adapter = getCurrentMenuAdapter();
            if (adapter != null) {
                if (isLeft) {
                    adapter.selectLeft();
                } else {
                    if (selectedMenu.id == 1600) {
                        return;
                    }
                    adapter.selectRight();
                }
            }
        }
    };

    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean item, boolean userClick) {
            if (isDestroyed() || item == null) {
                return false;
            }
            if (userClick) {
                vpMenus.setCurrentItem(position, false);
            }
            return true;
        }
    };
}
