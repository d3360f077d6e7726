/*
 * Runs the tone-adjustment panel of the image editor: three ViewPager pages of tone effects, a tab
 * strip kept in step with them, two seek bars and a one-key preset button. Dragging a seek bar
 * turns its progress into a float in the current round's RoundToneInfo.toneProgress, asks for a
 * render, and then pushes a copy of the round onto stepStack for undo and redo. Saved records are
 * copied into and out of toneProgress, and isRecordSameAsInfo decides whether the live values
 * still match the linked record. When the optional "my edit" tab is first in menuList, every tab
 * index is one more than its page index. onViewCreated must run before onShow, because it binds
 * the views and builds the pages that onShow selects.
 */
package app.image.edit.panel;

import androidx.viewpager.widget.PagerAdapter;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundToneInfo;
import com.weltetec.xt.model.record.AdjustEditRecord;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import ui.inflate.ViewInflater;
import app.beauty.menu.EditOverlay;
import app.billing.EditRecordStore;
import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.view.BubbleTextFormatter;
import app.geometry.EditHistory;
import app.edit.export.ExportModule;
import app.edit.panel.EditRecordPanel;
import app.menu.config.MenuConfig;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.MenuAdapter2;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.AdjustMenuBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps its edits per round in RoundPool, and when the panel is hidden it also responds to
 * round-level steps. A value counts as unedited at 0 for tones where isCenteredTone is true and at
 * 0.5 for all other tones.
 */
public class ToneAdjustPanel extends EditRecordPanel<RoundToneInfo, AdjustEditRecord> {

    // region views
    public AdjustMenuBinding binding;
    /**
     * Floating one-key preset button. The constructor creates it once and adds it to the
     * activity's root layout, not to this panel's content view.
     */
    public ConstraintLayout oneKeyLayout;
    public TextView oneKeyText;
    public FilterControlView filterControl;
    public SmartRecyclerView menuRecycler;
    public SmartRecyclerView recordRecycler;
    public TextView leftLabel;
    public TextView rightLabel;
    public FrameLayout container;
    public ViewPager menuPager;
    public AdjustBubbleSeekBar sideSeekBar;       // 双向
    public AdjustBubbleSeekBar centerSeekBar;     // 单向
    // endregion

    // region menu — 菜单数据（tab 列表 / 平铺列表 / 各页记住的已调节项）
    public List<MenuBean> menuList;
    /**
     * Every sub-menu of every tab in one flat list. refreshMenuEdited and updateArrowButtons read
     * it.
     */
    public List<MenuBean> allMenus;
    /**
     * Filled by applyToneValue only when a value moves off its default. onPageSelected reads it to
     * reselect that item, and restoreVisibility clears it.
     */
    public final Map<Integer, MenuBean> lastSelectedMenus = new HashMap<>();  // page index -> last adjusted menu
    // endregion

    // region adapter — tab 级 adapter；page 级 adapter 由 createMenuPage 生成
    public BottomTabAdapter<MenuBean> menuAdapter;
    public SmoothLinearLayoutManager menuLayoutManager;
    // endregion

    // region state — selectedMenu 是当前选中子效果
    public MenuBean selectedMenu;
    // endregion


    public ToneAdjustPanel(ImageEditActivity activity) {
        // The panel is created with face detection data as its info type. initOneKeyView runs in
        // the constructor, so oneKeyLayout exists before onShow or restoreVisibility use it.
        super(activity, DetectData.InfoType.FACE);
        initOneKeyView();
    }

    @Override
    public int getFuncType() {
        return FuncType.TONE;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return com.cherisher.face.beauty.editor.R.id.stub_tone_panel;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();

        // recordRecycler, the two seek bars and the empty-state views come from the panel's own
        // layout. menuRecycler is the activity's shared bottom list, and onShow installs this
        // panel's tab adapter on it each time.
        binding = AdjustMenuBinding.bind(contentView);
        recordRecycler = binding.rvAdjustMenus;
        centerSeekBar = binding.sbUnidirectionalTone;
        sideSeekBar = binding.sbBidirectionalTone;
        leftLabel = binding.tvAdjustRecordsEmpty;
        rightLabel = binding.tvRecordsTip;
        container = binding.flRecordsEmpty;
        menuPager = binding.vpMenus;
        menuRecycler = activity.bottomMenuList;

        initMenuPages();
        bindSeekBarListeners();
        bindViewsWithContainer(recordRecycler, leftLabel, rightLabel, container);
    }

    public final void initOneKeyView() {
        // Guard so the button is inflated and added to the root layout only once.
        if (oneKeyLayout != null) return;

        oneKeyLayout = (ConstraintLayout) ViewInflater.inflate(activity, com.cherisher.face.beauty.editor.R.layout.layout_tone_onekey, null);

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The button is centred vertically on the container above the panel. A constraint target
        // of 0 is ConstraintLayout's parent id, so it is pinned to both parent edges, and the 15dp
        // start margin then sets its horizontal place.
        lp.topToTop = com.cherisher.face.beauty.editor.R.id.fl_above_panel_container;
        lp.bottomToBottom = com.cherisher.face.beauty.editor.R.id.fl_above_panel_container;
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.setMarginStart(ScreenUtils.dpToPx(15));

        // The button is inserted at the bottom bar's current index, so it sits just before the
        // bottom bar in the root layout's child order.
        int index = activity.rootLayout.indexOfChild(activity.bottomBar);
        activity.rootLayout.addView(oneKeyLayout, index, lp);

        oneKeyLayout.setOnClickListener(oneKeyClickListener);
        oneKeyText = oneKeyLayout.findViewById(com.cherisher.face.beauty.editor.R.id.tvOneKey);
        oneKeyLayout.setVisibility(View.GONE);
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Sets the tone filter's round index to -1 when the edit view starts. onTouch uses the
            // same value while a finger is down.
            imageEditor.getToneFilter().setRoundIndexAsync(-1);
        }
    }

    public final void initMenuPages() {
        menuList = new ArrayList<>();
        MenuConfig.addToneTabs(menuList);
        allMenus = new ArrayList<>();
        // Null tabs and tabs without sub-menus are skipped, so allMenus holds only real effect
        // entries.
        for (MenuBean menu : menuList) {
            if (menu == null || menu.subMenuBeans == null) {
                continue;
            }
            allMenus.addAll(menu.subMenuBeans);
        }

        // If an edit record was saved before, the "my edit" tab is added to menuList here, before
        // the pager adapter and tab adapter read the list.
        if (EditStatus.savedAdjustEditRecord) {
            prepareEdit();
        }

        // With three pages, an offscreen limit of 2 keeps every page alive whichever one is
        // current.
        menuPager.setOffscreenPageLimit(2);
        menuPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Skip the leading "my edit" tab when it is present; it has no page.
                if (menuList.size() > 3) {
                    // Example: menuList is [my edit, light, color, detail], so page 0 is built
                    // from menuList[1]. Without the extra tab, page 0 is built from menuList[0].
                    position += 1;
                }
                View recyclerView = createMenuPage(position);
                container.addView(recyclerView);
                return recyclerView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                // Always three pages. The tab count is 3 or 4, depending on whether prepareEdit
                // added the leading tab.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        });

        menuPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager-to-tab mapping is the reverse of the tab listener's mapping: page 1
                // highlights tab 2 when "my edit" is first.
                if (menuList.size() > 3) {
                    menuLayoutManager.scrollToPosition(position + 1);
                    menuAdapter.selectPosition(position + 1, false);
                } else {
                    menuLayoutManager.scrollToPosition(position);
                    menuAdapter.selectPosition(position, false);
                }
                MenuBean lastMenu = lastSelectedMenus.get(position);
                MenuAdapter3 currentAdapter = getCurrentPageAdapter();
                if (currentAdapter != null) {
                    // A page with no remembered adjusted item opens on its first item. Otherwise
                    // the item last moved off its default on that page is selected again, which
                    // also refreshes selectedMenu and the seek bars through the page listener.
                    if (lastMenu == null) {
                        currentAdapter.callSelectPosition(0);
                    } else {
                        currentAdapter.selectItem(lastMenu);
                    }
                }

                refreshMenuEdited();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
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

        menuLayoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        menuRecycler.setLayoutManager(menuLayoutManager);
        // Change animations are turned off so that selection updates through notifyItemChanged
        // rebind in place instead of cross-fading.
        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        menuAdapter.setListener(menuSelectListener);
        menuAdapter.setData(menuList);
    }

    /**
     * Selection hook for the tab strip. Returning false cancels the selection.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean menu, boolean notify) {
            if (isInactive() || menu == null) {
                return false;
            }

            if (menu.id == MenuConst.MENU_MY_EDIT) {
                // The "my edit" tab opens no page. It toggles the record panel, and is selected
                // only when that call opens the panel.
                return toggleMenu(menu);
            }

            // The page switch happens only when notify is true. The pager's own onPageSelected
            // calls selectPosition with false, so the two listeners do not trigger each other.
            if (notify) {
                int index = position;
                PagerAdapter pagerAdapter = menuPager.getAdapter();
                Objects.requireNonNull(pagerAdapter);
                // More tabs than pages: the first tab has no page.
                if (menuList.size() > pagerAdapter.getCount()) {
                    // Converts a tab index to a page index. Example: with 4 tabs and 3 pages, tab
                    // 2 maps to page 1. Leaving the record panel visible here would cover the
                    // chosen page, so it is hidden first.
                    index--;
                }
                menuLayoutManager.scrollToPosition(index);
                setPanelVisible(false);
                menuPager.setCurrentItem(index, false);
            }

            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    // region value — 纯 model 计算（tab 路由 / 选中态）
    public final MenuAdapter3 getCurrentPageAdapter() {
        // Looks up the page view by the pager's child position equal to the current item. Returns
        // null when that child is not a recycler with a matching adapter, and every caller checks
        // for null.
        View child = menuPager.getChildAt(menuPager.getCurrentItem());
        if (child instanceof SmartRecyclerView) {
            SmartRecyclerView rv = (SmartRecyclerView) child;
            if (rv.getAdapter() instanceof MenuAdapter2) {
                return (MenuAdapter2) rv.getAdapter();
            }
        }
        return null;
    }

    public final boolean toggleMenu(MenuBean menu) {
        // Opens the record panel when the "my edit" tab is not already selected and closes it when
        // it is. The returned value becomes the tab's selection result.
        boolean visible = !menuAdapter.isSelected(menu);
        setPanelVisible(visible);
        return visible;
    }

    /**
     * Builds one pager page: a horizontal list of the sub-menus of menuList[position]. The caller
     * has already shifted position past the "my edit" tab.
     */
    public final View createMenuPage(int position) {
        SmartRecyclerView recyclerView = new SmartRecyclerView(activity);
        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setSpeed(0.5f);
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        MenuBean menu = menuList.get(position);

        MenuAdapter2 adapter = new MenuAdapter2();
        adapter.setLightTheme(true);
        adapter.hasBadge = true;
        adapter.setHighlightSelected(false);
        adapter.setFullWidthWhenFew(true);

        adapter.setListener(new SelectableAdapter.SelectionListener<MenuBean>() {
            @Override
            public boolean onBeforeSelect(int position, MenuBean menu, boolean notify) {
                // Choosing an effect centres it, makes it the target of the seek bars, and updates
                // the swipe directions on the image overlay.
                recyclerView.smoothScrollToMiddle(position);
                selectedMenu = menu;
                refreshSeekBars();
                updateArrowButtons(position);
                return true;
            }

            @Override
            public void onDisabledClick() {
                ListenerHelper.ignoreListener(this);
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.setData(menu.subMenuBeans);

        return recyclerView;
    }
    // endregion

    // region pipeline — touch 时切换预览的 round
    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // While a finger is down on the image, the tone filter uses round index -1. On release it
        // switches back to the current edit id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getToneFilter().updateRoundIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getToneFilter().updateRoundIndexAsync(getEditId());
        }
    }

    /**
     * Points the tone filter at the round of the current edit id.
     */
    public final void updateRoundId() {
        if (imageEditor != null) {
            imageEditor.getToneFilter().updateRoundIndexAsync(getEditId());
        }
    }
    // endregion

    // region lifecycle
    @Override
    public void onShow() {
        super.onShow();

        // The filter overlay and zoom setup need imageEditor's viewport, so they are refreshed on
        // every show.
        initFilterControl();
        updateRoundId();

        // Pushes the starting state as the base of the local undo stack, so the first adjustment
        // can be undone back to it.
        pushCurrentStep(stepStack);
        activity.switchCompareIcons(true);

        if (menuLayoutManager != null) {
            menuRecycler.setLayoutManager(menuLayoutManager);
        }
        if (menuAdapter != null) {
            menuRecycler.setAdapter(menuAdapter);
            menuLayoutManager.scrollToPosition(0);
            // Selects the first real effect tab: index 1 when "my edit" occupies index 0,
            // otherwise index 0.
            menuAdapter.callSelectPosition(menuList.size() > 3 ? 1 : 0);
        }

        menuPager.setCurrentItem(0, false);
        // Posted so it runs on a later pass of the message loop, after setCurrentItem(0) has had a
        // chance to attach the page views that getCurrentPageAdapter reads.
        menuPager.post(this::selectFirstItem);

        refreshMenuEdited();
        updateUndoRedo();
        refreshSaveButton();
        syncRecordState();

        setToolVisible(true);
        oneKeyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();

        // Hiding the panel switches the tone filter back to the current round, turns off the
        // selective mode, and forgets the per-page remembered selections.
        updateRoundId();
        setToolVisible(false);
        imageEditor.getToneFilter().setSelectiveMode(false);
        activity.switchCompareIcons(false);

        lastSelectedMenus.clear();
        EditOverlay.removeOverlay(activity);

        refreshOneKeyButton();
        oneKeyLayout.setVisibility(View.GONE);
    }

    private void selectFirstItem() {
        if (isInactive()) {
            return;
        }
        MenuAdapter3 adapter = getCurrentPageAdapter();
        if (adapter != null) {
            adapter.callSelectPosition(0);
        }
    }

    public final void setToolVisible(boolean visible) {
        if (filterControl != null) {
            filterControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing while the panel is hidden. The round is deep-copied with instanceCopy, so later
     * slider changes on the pool's round do not alter the stored step. When no round exists, a
     * step with a null round is pushed, and restoreFuncStep treats that as "delete the round".
     */
    public final void pushCurrentStep(StepStacker<FuncStep<RoundToneInfo>> stepStacker) {
        if (!isViewVisible()) {
            return;
        }
        EditRound<RoundToneInfo> round = RoundPool.getInstance().findToneRound(getEditId());
        if (round != null) {
            round = round.instanceCopy();
        }
        stepStacker.push(new FuncStep<>(FuncType.TONE, round, 0));
        updateUndoRedo();
    }
    // endregion

    // region step/undo
    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step != null) {
            // Rounds restored from a loaded step are registered in the shared pool so later
            // lookups by id find them.
            RoundPool.getInstance().addToneRound(step.round);
        }
    }

    @Override
    public void onAfterSave() {
        // Analytics only. Reports each tone effect that any round moved off its default, plus one
        // summary event per group that had such a change.
        if (RoundPool.getInstance().getToneRoundList().isEmpty()) {
            return;
        }
        List<RoundToneInfo> infoList = new ArrayList<>();
        for (EditRound<RoundToneInfo> round : RoundPool.getInstance().getToneRoundList()) {
            infoList.add(round.editInfo);
        }
        Set<Integer> doneIds = new ArraySet<>();
        List<MenuBean> lightList = MenuConfig.lightToneMenus();
        List<MenuBean> colorList = MenuConfig.colorToneMenus();
        List<MenuBean> detailList = MenuConfig.detailToneMenus();
        boolean hasLight = false;
        boolean hasColor = false;
        boolean hasDetail = false;
        boolean hasAny = false;
        List<MenuBean> menuBeans = new ArrayList<>();
        menuBeans.addAll(lightList);
        menuBeans.addAll(colorList);
        menuBeans.addAll(detailList);
        for (MenuBean menuBean : menuBeans) {
            for (RoundToneInfo toneInfo : infoList) {
                Float value = toneInfo.toneProgress.get(menuBean.id);
                // doneIds makes sure each menu id is reported once, even when several rounds
                // changed it. A centered tone counts as used when it is not 0, any other tone when
                // it is not 0.5.
                if (!doneIds.contains(menuBean.id) && value != null
                        && GeometryUtil.isBoxedDifferent(value, isCenteredTone(menuBean.id) ? 0 : 0.5f)) {
                    doneIds.add(menuBean.id);
                    EventReporter.toneMenuUsed(menuBean.innerName);
                    if (lightList.contains(menuBean)) {
                        hasLight = true;
                    }
                    if (colorList.contains(menuBean)) {
                        hasColor = true;
                    }
                    if (detailList.contains(menuBean)) {
                        hasDetail = true;
                        hasAny = true;
                    } else {
                        hasAny = true;
                    }
                }
            }
        }
        if (hasAny) {
            EventReporter.toneUsed();
        }
        if (hasLight) {
            EventReporter.lightToneUsed();
        }
        if (hasColor) {
            EventReporter.colorToneUsed();
        }
        if (hasDetail) {
            EventReporter.detailToneUsed();
        }
    }
    // endregion

    // region save/record
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void prepareEdit() {
        // Idempotent: the "my edit" tab is inserted at most once, always at index 0. This shifts
        // the tab-to-page mapping used throughout the class by one.
        if (!menuList.isEmpty() && menuList.get(0).id == MenuConst.MENU_MY_EDIT) {
            return;
        }
        menuList.add(0, new MenuBean(MenuConst.MENU_MY_EDIT, getString(com.cherisher.face.beauty.editor.R.string.menu_myedit), "myedit"));
        if (menuAdapter != null) {
            // The smaller item margin makes room for the extra tab. The whole list is rebound
            // because every index has shifted.
            menuAdapter.setItemMarginDp(10);
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<AdjustEditRecord> loadRecords() {
        return EditRecordStore.getAdjustRecords();
    }

    @Override
    public void onRecordDeleted(AdjustEditRecord record) {
        EditRecordStore.removeAdjustRecord(record);
    }

    @Override
    public int getRecordCount() {
        return EditRecordStore.adjustRecordCount();
    }

    @Override
    public boolean isRecordReady() {
        // The "use last record" prompt is offered at most twice. onRecordReady increments the
        // counter, and dismissLastRecord sets it straight to 2 so the prompt stops.
        if (EditStatus.adjustShowedUseLastRecord >= 2) {
            return false;
        }
        // The first record arrives through a callback, so this returns true before the record is
        // known.
        EditRecordStore.getFirstAdjustRecord(this::onRecordReady);
        return true;
    }
    // endregion

    // region value — 纯 model 计算（seekBar 值反算）
    public RoundToneInfo getRoundToneInfo(boolean createWhenAbsent) {
        // With createWhenAbsent false this returns null when no round exists. With true it relies
        // on getCurrentRound to create one, which goes through createRound.
        EditRound<RoundToneInfo> round = getCurrentRound(createWhenAbsent);
        return round != null ? round.editInfo : null;
    }

    public final void syncRecordState() {
        RoundToneInfo info = getRoundToneInfo(false);
        // Tells the record list which record, if any, the current values are linked to.
        notifyRecordAdded(info != null ? info.record : null);
    }

    public final void refreshSeekBars() {
        if (selectedMenu == null) {
            centerSeekBar.setVisibility(View.INVISIBLE);
            sideSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        RoundToneInfo info = getRoundToneInfo(false);
        Float value = info == null ? null : info.toneProgress.get(selectedMenu.id);
        if (isCenteredTone(selectedMenu.id)) {
            // One-way mapping, the inverse of applyToneValue: value 0.3 with a max of 100 gives
            // progress 30. A missing value shows as 0.
            int progress = (int) (Float.valueOf(value != null ? value : 0f) * centerSeekBar.getMax());
            sideSeekBar.setVisibility(View.INVISIBLE);
            centerSeekBar.setVisibility(View.VISIBLE);
            centerSeekBar.setProgress(progress);
        } else {
            // Two-way mapping: when getAbsoluteMax is twice getMax, for example 200 and 100, value
            // 0.75 gives 150 - 100 = 50, and a missing value of 0.5 gives 0.
            int progress = (int) (Float.valueOf(value != null ? value : 0.5f) * sideSeekBar.getAbsoluteMax()) - sideSeekBar.getMax();
            sideSeekBar.setTrackDrawable(getSeekBarDrawable(selectedMenu.id));
            centerSeekBar.setVisibility(View.INVISIBLE);
            sideSeekBar.setVisibility(View.VISIBLE);
            sideSeekBar.setProgress(progress);
        }

        // While the record list is showing, both seek bars stay hidden, whatever branch ran above.
        if (recordRecycler.getVisibility() == View.VISIBLE) {
            centerSeekBar.setVisibility(View.INVISIBLE);
            sideSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    // endregion

    // region onekey / record — 一键应用/重置 + 记录保存与应用
    @Override
    public boolean canSaveRecord() {
        RoundToneInfo info = getRoundToneInfo(false);
        if (info == null) {
            return false;
        }
        // The timestamp names both the record and its cover image. Only the progress values and
        // the one-key flag are copied, so later slider moves do not touch the saved record.
        long currentTimeMillis = System.currentTimeMillis();
        String name = EditRecordStore.toJpgName(String.valueOf(currentTimeMillis));
        String coverPath = EditRecordStore.getCoverPath(name);
        AdjustEditRecord record = new AdjustEditRecord(name, currentTimeMillis);
        record.usedOneKey = info.usedOneKey;
        record.toneProgress.clear();
        record.toneProgress.putAll(info.getToneProgress());
        captureCover(coverPath);
        EditRecordStore.saveAdjustRecord(record);
        EditStatus.setSavedAdjustEditRecord();
        EventReporter.adjustRecordSaved();
        return true;
    }

    @Override
    public void saveEditState() {
        EditStatus.setAdjustShowedEditRecordSaveTip();
    }

    @Override
    public boolean isEditing() {
        return EditStatus.adjustShowedEditRecordSaveTip;
    }

    private void onRecordReady(AdjustEditRecord record) {
        if (isInactive() || record == null) {
            return;
        }
        // Runs in the record store's callback. Counts one more showing of the prompt, then moves
        // to the UI thread to show the view.
        EditStatus.setAdjustShowedUseLastRecord(EditStatus.adjustShowedUseLastRecord + 1);
        activity.runOnUiThread(() -> showLastRecordView(record));
    }

    @Override
    public void applyRecord() {
        EditStatus.setAdjustShowedRecordPresetTip();
    }

    @Override
    public boolean isSaveBlocked() {
        return EditStatus.adjustShowedRecordPresetTip;
    }

    @Override
    public void dismissLastRecord() {
        // Setting the counter to 2 reaches the limit checked in isRecordReady, so the prompt is
        // not offered again.
        EditStatus.setAdjustShowedUseLastRecord(2);
    }

    @Override
    public void onRecordUsed(AdjustEditRecord record) {
        RoundToneInfo info = getRoundToneInfo(true);
        if (info == null) {
            return;
        }
        // Scrolls the tab strip back and selects index 0. If the current values are all defaults,
        // the first record entry is refreshed as well.
        menuRecycler.scrollToPosition(0);
        menuAdapter.callSelectPosition(0);
        if (!info.isAdjusted()) {
            refreshRecordAt(0);
        }
    }

    @Override
    public void onRecordSelected(AdjustEditRecord record, boolean isDelete) {
        // When the flag is true every tone value is cleared. Otherwise the record is applied,
        // possibly after a confirmation.
        if (isDelete) {
            clearAllEdits();
        } else {
            applyRecordConfirm(record);
        }
    }

    @Override
    public void onRecordRemoved(AdjustEditRecord record) {
        if (getRecordCount() == 0) {
            updateEmptyHint();
        }
    }

    @Override
    public void finishEdit() {
        menuRecycler.scrollToPosition(0);
        // Posted so the first tab's view exists after the scroll before the saved tip is anchored
        // to it.
        menuRecycler.post(this::showTipOnFirstTab);
    }

    private void showTipOnFirstTab() {
        if (isInactive()) {
            return;
        }
        showSavedTip(menuRecycler.getChildAt(0));
    }

    public final void applyRecordConfirm(AdjustEditRecord record) {
        RoundToneInfo info = getRoundToneInfo(true);
        if (info == null) {
            return;
        }
        Runnable runnable = () -> doApplyRecord(record);
        // Ask before overwriting unsaved adjustments that differ from the record.
        if (info.record == null && info.isAdjusted() && !isRecordSameAsInfo(record, info)) {
            confirmUseEdit(confirmed -> runnable.run());
        } else {
            runnable.run();
        }
        EventReporter.adjustRecordApplied();
    }

    private void doApplyRecord(AdjustEditRecord record) {
        // Order matters: the values and the record link are set first, then every view reads them,
        // and last the result is pushed as one undoable step.
        applyRecordToInfo(record);
        notifyRecordAdded(record);
        refreshOneKeyButton();
        refreshSaveButton();
        refreshSeekBars();
        refreshMenuEdited();
        pushCurrentStep(stepStack);
    }

    public final void applyRecordToInfo(AdjustEditRecord record) {
        RoundToneInfo info = getRoundToneInfo(true);
        if (info == null) {
            return;
        }
        // Replaces all values rather than merging them, so tones the record never set fall back to
        // their defaults.
        info.record = record;
        info.usedOneKey = record.usedOneKey;
        info.toneProgress.clear();
        info.toneProgress.putAll(record.toneProgress);
        requestRender();
    }

    /**
     * Clears the values, the link and the one-key flag in one go, then pushes a step so the reset
     * itself can be undone.
     */
    public final void clearAllEdits() {
        RoundToneInfo info = getRoundToneInfo(true);
        if (info == null) {
            return;
        }
        info.record = null;
        info.usedOneKey = false;
        info.toneProgress.clear();
        requestRender();
        notifyRecordAdded(null);
        refreshOneKeyButton();
        refreshSeekBars();
        refreshSaveButton();
        refreshMenuEdited();
        pushCurrentStep(stepStack);
    }

    /**
     * Drops the record link as soon as the live values no longer match it. That keeps a modified
     * edit from still showing as the applied record.
     */
    public final void validateRecord() {
        RoundToneInfo info = getRoundToneInfo(true);
        if (info != null && info.record != null) {
            AdjustEditRecord currentRecord = info.record;
            if (!isRecordSameAsInfo(currentRecord, info)) {
                // 修改记录了
                info.record = null;
                notifyRecordAdded(null);
            }
        }
    }

    @Override
    public void onRecordListChanged() {
        EditRecordStore.flushAdjustRecords();
    }

    /**
     * Compares over the union of both key sets. A key missing on one side counts as that tone's
     * default, so {brightness: 0.5} matches an empty map.
     */
    public final boolean isRecordSameAsInfo(AdjustEditRecord record, RoundToneInfo info) {
        Set<Integer> keys = new HashSet<>(record.toneProgress.keySet());
        keys.addAll(info.toneProgress.keySet());
        for (Integer key : keys) {
            Float recordValue = record.toneProgress.get(key);
            Float infoValue = info.toneProgress.get(key);
            float defValue;
            if (key == MenuConst.MENU_TONE_BRIGHTNESS || key == MenuConst.MENU_TONE_EXPOSURE || key == MenuConst.MENU_TONE_HIGHLIGHT || key == MenuConst.MENU_TONE_SHADOW || key == MenuConst.MENU_TONE_CONTRAST
                    || key == MenuConst.MENU_TONE_SATURATION || key == MenuConst.MENU_TONE_VIBRANCE || key == MenuConst.MENU_TONE_AMBIANCE || key == MenuConst.MENU_TONE_TEMP || key == MenuConst.MENU_TONE_HUE
                    || key == MenuConst.MENU_TONE_VIGNETTE) {
                // These tones rest at 0.5 here. Every other key rests at 0.
                defValue = 0.5f;
            } else {
                defValue = 0f;
            }
            if (recordValue == null) {
                recordValue = defValue;
            }
            if (infoValue == null) {
                infoValue = defValue;
            }
            if (!GeometryUtil.isEqual(recordValue, infoValue)) {
                return false;
            }
        }

        return true;
    }

    public final View.OnClickListener oneKeyClickListener = v -> onOneKeyClick(v);

    private void onOneKeyClick(View v) {
        // Taps closer together than 200 ms are ignored.
        if (!ClickThrottle.isIntervalElapsed(200L)) {
            return;
        }

        if (isInactive()) {
            return;
        }
        RoundToneInfo info = getRoundToneInfo(false);
        // The button toggles. When the preset is on it is reset; when off it is applied, and a tip
        // is shown after the next draw.
        boolean isOpen = info != null && info.usedOneKey;
        if (isOpen) {
            resetOneKey(info);
        } else {
            applyOneKeyValues();
            runWhenEditorReady();
        }
        requestRender();
        refreshOneKeyButton();

        // The preset changes toneProgress, so a linked record may no longer match and is unlinked
        // here before the step is pushed.
        validateRecord();
        refreshSaveButton();
        pushCurrentStep(getStepStacker());
    }

    /**
     * Turns the preset on by writing fixed values to its four tone ids. The round is created first
     * if it does not exist.
     */
    public final void applyOneKeyValues() {
        RoundToneInfo info = getRoundToneInfo(true);
        info.usedOneKey = true;
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_BRIGHTNESS, 0.55f);
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_CONTRAST, 0.65f);
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_VIBRANCE, 0.55f);
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_EXPOSURE, 0.55f);
    }

    public final void runWhenEditorReady() {
        // Queues onOneKeyRendered on the editor's draw path. The tip appears only after the preset
        // has been drawn, and onOneKeyRendered hops back to the UI thread for it.
        imageEditor.runOnDraw(this::onOneKeyRendered);
    }

    private void onOneKeyRendered() {
        if (isInactive()) {
            return;
        }
        activity.runOnUiThread(this::onOneKeyFinished);
    }

    /**
     * Writes 0.5 rather than removing the keys. For ids that isCenteredTone does not list, 0.5 is
     * the default, so they count as unedited again.
     */
    public final void resetOneKey(RoundToneInfo info) {
        if (info == null) {
            return;
        }
        info.usedOneKey = false;
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_BRIGHTNESS, 0.5f);
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_CONTRAST, 0.5f);
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_VIBRANCE, 0.5f);
        info.toneProgress.put(MenuConst.MENU_TONE_ONE_KEY_EXPOSURE, 0.5f);
    }

    public final void refreshOneKeyButton() {
        RoundToneInfo info = getRoundToneInfo(false);
        boolean open = info != null && info.usedOneKey;
        // The selected state and the label both show whether the preset is currently on.
        oneKeyLayout.setSelected(open);
        oneKeyText.setText(getString(open ? com.cherisher.face.beauty.editor.R.string.menu_tone_close : com.cherisher.face.beauty.editor.R.string.menu_tone_on));
    }

    private void onOneKeyFinished() {
        if (isInactive()) {
            return;
        }
        showOneKeyTip();
    }

    public final void showOneKeyTip() {
        EditOverlay.showOverlay(activity);
    }

    public void refreshSaveButton() {
        if (myEditBtn == null) {
            return;
        }
        RoundToneInfo info = getRoundToneInfo(false);
        // The save button is enabled only while the current round has adjustments.
        boolean adjusted = info != null && info.isAdjusted();
        myEditBtn.setEnabled(adjusted);
    }
    // endregion


    // region step/undo — 单功能撤销（RoundStep / FuncStep）
    public final void updateUndoRedo() {
        // Reflects the panel's local step stack, not the activity-wide history.
        boolean enableUndo = getStepStacker().hasPrev();
        boolean enableRedo = getStepStacker().hasNext();
        activity.updateUndoRedo(enableUndo, enableRedo);
    }

    @Override
    public boolean isDetached() {
        return super.isDetached();
    }


    /**
     * Re-reads every view that depends on the current RoundToneInfo after a step changes it.
     */
    public final void refreshAll() {
        refreshSeekBars();
        refreshMenuEdited();
        refreshSaveButton();
        syncRecordState();
    }

    @Override
    public void onEditStart() {
        // Starting or finishing an edit discards the local steps so they cannot reach into another
        // session.
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // While hidden, the panel replays only round-level tone steps, or a null step, into the
        // pool. While visible, it advances its own stack and restores that snapshot.
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.TONE) {
                restoreRoundStep((RoundStep<RoundToneInfo>) step);
            }
        } else {
            restoreFuncStep(getStepStacker().next());
            refreshAll();
            updateUndoRedo();
            refreshOneKeyButton();
        }
    }

    @Override
    public void onStepReplaced(EditStep from, EditStep to) {
        // The undo counterpart of onStepApplied: round-level undo while hidden, one step back on
        // the local stack while visible.
        if (!isViewVisible()) {
            if (from == null || from.editType == FuncType.TONE) {
                undoRoundStep((RoundStep<RoundToneInfo>) from, (RoundStep<RoundToneInfo>) to);
            }
        } else {
            restoreFuncStep(getStepStacker().prev());
            refreshAll();
            updateUndoRedo();
            refreshOneKeyButton();
        }
    }

    public final void restoreFuncStep(FuncStep<RoundToneInfo> step) {
        // A null step or a null round means no round existed at that point, so the current round
        // is deleted.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteToneRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundToneInfo> editRound = getCurrentRound(false);
            if (editRound == null) {
                // When no round is current, a copy of the snapshot is added. When the ids match,
                // the snapshot's info is copied into the existing round in place. With a different
                // id only the render is requested.
                addRoundFromStep(step.round);
            } else if (editRound.id == step.round.id) {
                updateRoundInfo(step.round);
            }
        }
        requestRender();
    }

    public final void addRoundFromStep(EditRound<RoundToneInfo> round) {
        // Copied, so the pool's round and the step's snapshot never share state. The copy becomes
        // editRound only while the panel is visible.
        EditRound<RoundToneInfo> newRound = round.instanceCopy();
        RoundPool.getInstance().addToneRound(newRound);
        if (isViewVisible()) {
            editRound = newRound;
        }
    }

    public final void updateRoundInfo(EditRound<RoundToneInfo> round) {
        EditRound<RoundToneInfo> localRound = RoundPool.getInstance().findToneRound(round.id);
        localRound.editInfo.updateInfo(round.editInfo);
    }

    public final void undoRoundStep(RoundStep<RoundToneInfo> from, RoundStep<RoundToneInfo> to) {
        // Rebuilds the pre-pass texture from the earlier step's image, or clears it when there is
        // none. Then it removes the round that the undone step added, or all tone rounds when the
        // step is null.
        if (to != null && to.roundImage != null) {
            startIdentify(to.roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (from == null) {
            RoundPool.getInstance().clearToneRound();
        } else if (from.round != null) {
            RoundPool.getInstance().deleteToneRound(from.round.id);
        }
    }

    public final void restoreRoundStep(RoundStep<RoundToneInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            // Redo adds a copy of the step's round to the pool and restarts identification on its
            // image.
            RoundPool.getInstance().addToneRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final StepStacker<FuncStep<RoundToneInfo>> getStepStacker() {
        return stepStack;
    }

    @Override
    public EditRound<RoundToneInfo> createRound(int id) {
        // New rounds start with empty tone values and go straight into the pool, where
        // findToneRound(id) can find them.
        EditRound<RoundToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundToneInfo(round.id);
        RoundPool.getInstance().addToneRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int id) {
        // Selecting a round id removes that id's tone round from the pool.
        RoundPool.getInstance().deleteToneRound(id);
    }
    // endregion

    // region value — 纯 model 计算
    // Tones that start at 0 and go one way only; the others rest at 0.5.
    public final boolean isCenteredTone(int menuId) {
        return menuId == 1700 || menuId == MenuConst.MENU_TONE_LARGE || menuId == MenuConst.MENU_TONE_CLARITY || menuId == MenuConst.MENU_TONE_FADE
                || menuId == MenuConst.MENU_TONE_DISPERSION || menuId == MenuConst.MENU_TONE_GLOW;
    }
    // endregion

    // region seekbar — 拖动
    public final void bindSeekBarListeners() {
        centerSeekBar.setSeekBarListener(seekBarListener);
        sideSeekBar.setSeekBarListener(seekBarListener);
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            // The bubble label text is produced by the shared formatter.
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Makes sure a round exists before the first progress callback writes into it.
            getRoundToneInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            if (imageEditor == null) {
                return;
            }

            // Commits the drag as one undo step. onProgressChanged only writes the value and
            // renders, so a whole drag produces a single pushed step here.
            imageEditor.pauseRender();
            applyToneValue(selectedMenu, seekBar.getProgress(), seekBar.getMax());
            validateRecord();
            refreshMenuEdited();
            refreshSaveButton();
            requestRender();
            pushCurrentStep(getStepStacker());
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Writes the value on every change, including ones set in code by refreshSeekBars.
            // Rendering is requested only for changes made by the user.
            applyToneValue(selectedMenu, progress, seekBar.getMax());
            if (fromUser) {
                if (imageEditor != null) {
                    imageEditor.pauseRender();
                }
                requestRender();
            }
        }
    };
    // endregion

    // region base
    public final void applyToneValue(MenuBean menu, int progress, int max) {
        if (menu == null || imageEditor == null) return;
        float value;
        boolean reset;
        if (isCenteredTone(menu.id)) {
            // One-way tones: value = progress / max, so 25 of 100 gives 0.25.
            value = (progress * 1.0f) / max;
            reset = GeometryUtil.isNotEqual(value, 0);
        } else {
            // Two-way tones: progress runs from -max to max, and value = (progress + max) / (2 *
            // max). With max 100, -100 gives 0, 0 gives 0.5, and 50 gives 0.75.
            value = (progress + max) * 1.0f / (2 * max);
            reset = GeometryUtil.isNotEqual(value, 0.5f);
        }
        getRoundToneInfo(true).toneProgress.put(menu.id, value);
        // The menu is remembered for its page only when its value is off the default. A move back
        // to the default leaves the earlier entry in place.
        if (reset) {
            lastSelectedMenus.put(menuPager.getCurrentItem(), menu);
        }
    }

    @Override
    public boolean canUndo() {
        // True when any tone value, either in toneProgress or in the selective-point history,
        // differs from its default. Null values are skipped.
        RoundToneInfo info = getRoundToneInfo(false);
        if (info == null) {
            return false;
        }
        Set<Map.Entry<Integer, Float>> entrySet = info.toneProgress.entrySet();
        List<EditHistory> editHistories = info.selectivePointsInfoList;
        for (Map.Entry<Integer, Float> entry : entrySet) {
            if (entry.getValue() == null) {
                continue;
            }
            float reset = isCenteredTone(entry.getKey()) ? 0 : 0.5f;
            if (GeometryUtil.isDifferentFromBoxed(reset, entry.getValue())) {
                return true;
            }
        }
        for (EditHistory history : editHistories) {
            for (EditHistory.EditItem item : history.items) {
                for (Map.Entry<Integer, Float> entry : item.values.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    float reset = isCenteredTone(entry.getKey()) ? 0 : 0.5f;
                    if (GeometryUtil.isDifferentFromBoxed(reset, entry.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void initFilterControl() {
        // The four viewport values from the post pass set up the zoom controller each time, so it
        // matches the current image.
        int[] textureRect = imageEditor.getPostPass().getViewportInfo();
        activity.getZoomController().setupImage(textureRect[0], textureRect[1], textureRect[2], textureRect[3]);
        activity.getZoomController().setTouchEnabled(true);
        // The overlay is created once and kept. Later calls only refresh the zoom setup.
        if (filterControl == null) {
            filterControl = new FilterControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            filterControl.setTransformHelper(activity.getZoomController());
            filterControl.setVisibility(View.VISIBLE);
            getContainer().addView(filterControl, lp);
            filterControl.setFilterChangeListener(filterListener);
        }
    }

    public final FilterControlView.FilterChangeListener filterListener = new FilterControlView.FilterChangeListener() {
        @Override
        public void onFilterChange(boolean swipeNext) {
            // Swiping on the image moves to the next or previous effect on the current page. A
            // backward swipe does nothing while brightness is selected.
            if (selectedMenu == null) {
                return;
            }
            MenuAdapter3 adapter = getCurrentPageAdapter();
            if (adapter != null) {
                if (swipeNext) {
                    adapter.selectNext();
                } else {
                    if (selectedMenu.id == MenuConst.MENU_TONE_BRIGHTNESS) {
                        return;
                    }
                    adapter.selectPrevious();
                }
            }
        }
    };

    public final void updateArrowButtons(int position) {
        if (filterControl != null && allMenus != null) {
            // Forward is allowed unless position is the last index of allMenus, backward unless
            // position is 0.
            boolean canForward = position < allMenus.size() - 1;
            boolean canBackward = position > 0;
            filterControl.setSwipeDirections(canForward, canBackward);
        }
    }

    @Override
    public void onPanelToggled(boolean visible) {
        // When the record panel opens, the active seek bar and the page pager are hidden. When it
        // closes they come back and the tab adapter is asked to select selectedMenu.
        if (selectedMenu != null && !isCenteredTone(selectedMenu.id)) {
            sideSeekBar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        } else {
            centerSeekBar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
        menuPager.setVisibility(visible ? View.GONE : View.VISIBLE);

        if (visible) {
            menuRecycler.scrollToPosition(0);
        } else {
            menuAdapter.selectItem(selectedMenu);
        }
    }

    public final int getSeekBarDrawable(int menuId) {
        // Temperature and hue get their own colour tracks. Every other two-way tone uses the
        // default dark track.
        if (menuId == MenuConst.MENU_TONE_TEMP) {
            return com.cherisher.face.beauty.editor.R.drawable.xt_drawable_temp_color_seek_bar;
        } else if (menuId == MenuConst.MENU_TONE_HUE) {
            return com.cherisher.face.beauty.editor.R.drawable.xt_drawable_hue_color_seek_bar;
        } else {
            return com.cherisher.face.beauty.editor.R.drawable.xt_seekbar_progress_dark;
        }
    }

    /**
     * Updates the edited badges only for menus on the current page. It returns early while hidden
     * or when no page adapter is found.
     */
    public final void refreshMenuEdited() {
        if (!isViewVisible()) {
            return;
        }
        if (allMenus == null) {
            return;
        }
        RoundToneInfo editInfo = getRoundToneInfo(false);
        MenuAdapter3 adapter = getCurrentPageAdapter();
        if (adapter == null) {
            return;
        }
        for (MenuBean menu : allMenus) {
            if (adapter.indexOfId(menu.id) < 0) {
                continue;
            }
            boolean adjusted = menu.hasEdit;
            menu.hasEdit = false;
            if (editInfo != null) {
                Float value = editInfo.toneProgress.get(menu.id);
                if (value != null) {
                    // The same default rule as elsewhere: 0 for centered tones, 0.5 for the rest.
                    // A missing value counts as unedited.
                    float defValue = isCenteredTone(menu.id) ? 0 : 0.5f;
                    if (GeometryUtil.isBoxedDifferent(value, defValue)) {
                        menu.hasEdit = true;
                    }
                }
            }
            // Only items whose badge state actually changed are rebound, which avoids rebinding
            // the whole page on every drag.
            if (adjusted != menu.hasEdit) {
                adapter.notifyItemChanged(adapter.indexOfItem(menu));
            }
        }
    }
    // endregion

}
