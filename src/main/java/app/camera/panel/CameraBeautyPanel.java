/*
 * Runs the camera's live beauty panel. A top tab row picks a main category, and that category
 * decides which lower list is shown: a flat beauty list, a retouch tab row over a pager of per-tab
 * lists, or a makeup tab row over a strip of makeup items. Picking an item writes its id into the
 * matching info object (BeautyInfo, FaceRetouchInfo, BodyInfo or CosmeticInfo), and one of two
 * seek bars in the activity's root layout reads and writes that item's intensity. After each
 * change, saveAdjustState hands copies of the infos to the render passes on the state's thread,
 * and refreshEditedStates redraws the edit marks. Makeup groups load lazily: a background thread
 * loads them, the UI thread turns them into menus, and then the pending callback runs. onInflated
 * must run first, because it binds the lists and creates the seek bars and adapters.
 */
package app.camera.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.helper.CameraEditDataHelper;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.camera.BeautyInfo;
import com.weltetec.xt.model.camera.BodyInfo;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.model.camera.CosmeticInfo;
import com.weltetec.xt.model.camera.FaceRetouchInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.CenterLayoutManager;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.view.BubbleTextFormatter;
import app.beauty.menu.EditSessionStore;
import app.beauty.menu.FeatureFlags;
import app.beauty.menu.FeatureGate;
import app.beauty.menu.MenuBuilder;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.CosmeticResources;
import app.prefs.CameraStatusStore;
import app.ui.adapter.BaseTabAdapter;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.MenuAdapter2;
import app.ui.adapter.MenuTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.BeautyMenuLayoutBinding;
import app.util.Assertions;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述:美颜panel
 */
@SuppressLint("NonConstantResourceId")
public class CameraBeautyPanel extends ResettablePanel {

    /**
     * Hint label created on first use by showToast and attached to the window's decor view rather
     * than the panel; it is rebuilt whenever a different bottom margin is requested.
     */
    TextView toastView;

    /**
     * Binding over the inflated panel view; set in onInflated, and every list field below is
     * copied out of it there.
     */
    BeautyMenuLayoutBinding viewBinding;

    /**
     * Top row of main categories, backed by mainAdapter.
     */
    SmartRecyclerView tabList;
    /**
     * Flat list of beauty items, visible only while the beauty category is selected.
     */
    SmartRecyclerView beautyList;
    /**
     * Second-level tab row shared by the retouch and makeup categories; showMenuPanels swaps its
     * data when the category changes.
     */
    SmartRecyclerView menuList;

    /**
     * Strip of makeup beans for the selected cosmetic group, refilled by menuSelectListener when a
     * group tab is chosen.
     */
    SmartRecyclerView makeupList;
    /**
     * One page per retouch sub-tab, each page a list built by createPageView; pages are tagged
     * with their position as a string so getCurrentPageView can find the visible one.
     */
    ViewPager pager;

    /**
     * Container made visible for the retouch and makeup categories and hidden for the others.
     */
    ConstraintLayout optionContainer;

    MenuTabAdapter mainAdapter;
    MenuAdapter2 beautyAdapter;
    /**
     * Adapter of menuList; getMenuAdapter exposes it so the pager listener and outside code can
     * drive tab selection.
     */
    private BaseTabAdapter<MenuBean> menuAdapter;
    MakeupAdapter makeupAdapter;

    /**
     * Seek bar shown when the selected item is one-directional; created in initSeekBars and added
     * to the activity's root layout, not to the panel view, so it must be hidden explicitly when
     * the panel hides.
     */
    AdjustBubbleSeekBar intensityBar;

    /**
     * Seek bar that refreshSeekBar shows whenever isOneDirection returns false, so it serves
     * two-directional beauty, body and retouch items; makeup items use intensityBar because
     * isOneDirection is always true for makeup.
     */
    AdjustBubbleSeekBar makeupBar;

    /**
     * Strip behind the lists whose background colour onSelected switches with light mode.
     */
    View backgroundView;

    /**
     * Last ratio value seen by onModeChange; -1 means none has been seen since onShown.
     */
    private int lastPageIndex = -1;

    // 美颜数值编辑的状态:底部tab和子分类
    List<MenuBean> menuBeans;
    /**
     * Selected second-level tab (a retouch sub-tab or a cosmetic group); its id is written into
     * the matching info's tabId.
     */
    MenuBean selectedTab;
    /**
     * Selected main category; most branching in the panel keys on its id or on beautyTabId, which
     * selectTab keeps equal to it.
     */
    MenuBean selectedMenu;
    /**
     * Item picked inside the current category; selectTab clears it, so the seek bars stay hidden
     * until an item is picked again.
     */
    MenuBean selectedSubMenu;
    /**
     * The next three fields keep the last item picked per category; syncEditMode copies
     * selectedSubMenu into them, and ensureInfos seeds a new info's editMode from them.
     */
    MenuBean selectedBeautyItem;
    MenuBean faceMenuBean;
    MenuBean bodyMenuBean;
    /**
     * Id of the selected main category; loadEditInfo restores it from CameraEditInfo, and
     * restoreTab maps it back to a tab index.
     */
    int beautyTabId;
    /**
     * Makeup bean currently picked in makeupList; refreshSeekBar hides both bars when it is the
     * none bean.
     */
    MakeupBean selectedMakeup;

    /**
     * Edit state per category. The getters below create these on demand, and saveAdjustState sends
     * copies of them to the render passes.
     */
    BeautyInfo beautyInfo;
    FaceRetouchInfo faceRetouchInfo;
    BodyInfo bodyInfo;
    CosmeticInfo cosmeticInfo;

    /**
     * Light styling flag set in onSelected; pager pages created later read it so that they match
     * the current mode.
     */
    private boolean lightMode;

    /**
     * Sequence number of face-detect callbacks, so only the newest posted update may change the
     * hint; onShown resets it to 0.
     */
    private int intensityRequestId = 0;
    /**
     * Last face-detect result shown to the user; updateFaceDetectHint changes the hint only when
     * this flips.
     */
    private boolean faceDetected = false;

    public CameraBeautyPanel(CameraActivity activity) {
        super(activity, "beautify");
    }

    /**
     * Must run after onInflated has bound the views: menuList, makeupList and pager are used
     * without null checks. tabList and beautyList get their layout manager and adapter only when
     * they exist and already have an item animator.
     */
    private void initAdapters() {
        mainAdapter = new MenuTabAdapter();
        mainAdapter.setOnMenuClickListener(menuTabClickListener);
        // Change animations are turned off so that selection and edit-mark refreshes redraw rows
        // without the change animation.
        if (tabList != null && tabList.getItemAnimator() != null) {
            //noinspection ConstantConditions
            ((SimpleItemAnimator) tabList.getItemAnimator()).setSupportsChangeAnimations(false);
            tabList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
            tabList.setAdapter(mainAdapter);
        }
        // 如果数据页面还没加载完成,默认加上二级页面,防止面板起来的时候没有数据
        ensureMenus();

        // Starts in the light theme; onSelected later switches it to match the camera mode.
        beautyAdapter = new MenuAdapter2();
        beautyAdapter.disableDownloadMode();
        beautyAdapter.setEditModeEnabled(true);
        beautyAdapter.setHighlightSelected(true);
        beautyAdapter.setListener(subMenuSelectListener);
        beautyAdapter.setLightTheme(true);
        if (beautyList != null && beautyList.getItemAnimator() != null) {
            //noinspection ConstantConditions
            ((SimpleItemAnimator) beautyList.getItemAnimator()).setSupportsChangeAnimations(false);
            beautyList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
            beautyList.setAdapter(beautyAdapter);
        }

        // Tabs are labelled with the bean's name; collection marks are turned off for this row.
        menuAdapter = new BaseTabAdapter<MenuBean>() {
            @Override
            public String getItemName(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setCollectionEnabled(false);
        menuAdapter.setListener(menuSelectListener);
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuList.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menuList.setAdapter(menuAdapter);


        // Selection goes to MakeupSelectListener, lock taps to makeupActionListener, and the
        // download callback to MakeupListener; setShowNone(false) is set before any data arrives.
        makeupAdapter = new MakeupAdapter();
        makeupAdapter.setShowNone(false);
        makeupAdapter.setListener(makeupSelectListener);
        makeupAdapter.setLockListener(makeupActionListener);
        makeupAdapter.setDownloadListener(makeupScrollListener);
        makeupList.setLayoutManager(new CenterLayoutManager(activity, CenterLayoutManager.HORIZONTAL, false));
        if (makeupList.getItemAnimator() instanceof SimpleItemAnimator) {
            //noinspection ConstantConditions
            ((SimpleItemAnimator) makeupList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        makeupList.setAdapter(makeupAdapter);
        makeupList.setSpeed(0.5f);

        // Swiping the pager selects the matching tab with the second argument false, while a
        // tapped tab moves the pager only when onBeforeSelect sees fromUser, so the two don't keep
        // driving each other.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                getMenuAdapter(CameraBeautyPanel.this).selectItem(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Static accessors like this one let code outside the class reach private fields and methods
     * without widening their visibility.
     */
    public static BaseTabAdapter<MenuBean> getMenuAdapter(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.menuAdapter;
    }

    private final MenuTabAdapter.OnMenuTabClickListener menuTabClickListener = (position, item) -> onTabClicked(position, item);

    /**
     * Only the position is used; selectTab reads the bean back from mainAdapter itself.
     */
    private void onTabClicked(int position, MenuBean item) {
        selectTab(position);
    }

    /**
     * Central category switch. It highlights and centres the tab, records the category, clears the
     * sub-item and makeup picks, then either waits for the cosmetic groups (makeup) or shows the
     * panels right away. A null bean returns before any state changes.
     */
    private void selectTab(int index) {
        if (mainAdapter == null) {
            return;
        }
        MenuBean menu = mainAdapter.getItem(index);
        if (menu == null) {
            return;
        }
        mainAdapter.setSelectedIndex(index);
        tabList.smoothScrollToMiddle(index);

        selectedMenu = menu;
        beautyTabId = selectedMenu.id;
        // Reset is enabled for the new category only when its info holds non-default values.
        setResetEnabled(!isDefaultState(beautyTabId));

        selectedSubMenu = null;
        selectedMakeup = null;
        // Makeup needs cosmeticMenus before showMenuPanels can fill menuList, so the restore is
        // deferred until loadMenusThen has them; if they are already loaded it runs at once.
        if (beautyTabId == MenuConst.MENU_MAKEUP) {
            loadMenusThen(() -> {
                restoreSelectedMenu();
            });
        } else {
            showMenuPanels(selectedMenu);
            scrollToSelectedSub(selectedMenu.id);
            refreshSeekBar();
        }
    }


    /**
     * Handles picks in the second-level tab row. It returns false when the panel is unavailable or
     * the item is null; otherwise it records the tab in the current category's info and returns
     * true.
     */
    private final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int index, MenuBean item, boolean fromUser) {
            if (isUnavailable()) {
                return false;
            }
            if (item == null) {
                return false;
            }
            menuList.smartShow(index);
            selectedTab = item;
            // For retouch, only user picks move the pager; selections that come from a pager swipe
            // arrive with fromUser false while the pager is already on that page.
            if (beautyTabId == MenuConst.MENU_RETOUCH) {
                getFaceRetouchInfo().tabId = selectedTab.id;
                if (fromUser) {
                    setPagerItem(index);
                }
            } else if (beautyTabId == MenuConst.MENU_MAKEUP) {
                getCosmeticInfo().tabId = selectedTab.id;
                // For makeup the strip is refilled from the group with the same id; if no group
                // matches, the previous beans stay in the strip.
                CosmeticGroup group = findCosmeticGroup(item.id);
                if (group != null) {
                    makeupAdapter.setData(group.makeupBeans);
                }
            }
            // Re-selects the remembered item for the new tab: the face page selection is posted,
            // and the makeup selection runs directly.
            refreshTab();
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    /**
     * Shared by beautyList and by every pager page's adapter; it always accepts the selection.
     */
    private final SelectableAdapter.SelectionListener<MenuBean> subMenuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int index, MenuBean item, boolean fromUser) {
            onSubMenuSelected(index, item, fromUser);
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    /**
     * Shared by both seek bars. The value is progress divided by max, for example progress 37 with
     * a max of 100 gives 0.37.
     */
    private final AdjustBubbleSeekBar.ProgressListener intensitySeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(com.weltetec.xt.view.AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // While TapGuard.skipFrame() returns true, intermediate drag values are skipped.
            // onStopTracking applies the final position without this check, so the release value
            // always lands.
            if (TapGuard.skipFrame()) {
                return;
            }
            float value = progress / (float) seekBar.getMax();
            applyIntensity(value);
        }

        @Override
        public void onStartTrackingTouch(com.weltetec.xt.view.AdjustBubbleSeekBar seekBar) {
            // Creates any missing info before the first value arrives, so applyIntensity writes
            // into instances whose editMode is seeded from the last picked items.
            ensureInfos();
        }

        @Override
        public void onStopTrackingTouch(com.weltetec.xt.view.AdjustBubbleSeekBar seekBar) {
            // Applies the final position even when skipFrame would skip it, then refreshes the
            // edit marks once per drag instead of on every frame.
            float value = seekBar.getProgress() / (float) seekBar.getMax();
            applyIntensity(value);
            refreshEditedStates();
        }

        @Override
        public String getProgressText(com.weltetec.xt.view.AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Page count equals the number of retouch sub-tabs, or 0 when menuBeans has no retouch entry
     * or that entry has no sub menus.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            MenuBean bean = findMenuBean(menuBeans, MenuConst.MENU_RETOUCH);
            if (bean != null && bean.subMenuBeans != null) {
                return bean.subMenuBeans.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Keeps the PagerAdapter default (POSITION_UNCHANGED), so a data-set change does not
            // recreate pages that already exist.
            return super.getItemPosition(object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View pageView = createPageView(position);
            // The tag must be the position as a string, because getCurrentPageView looks pages up
            // with findViewWithTag(String.valueOf(currentItem)).
            pageView.setTag(String.valueOf(position));
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    };

    private final SelectableAdapter.SelectionListener<MakeupBean> makeupSelectListener = new MakeupSelectListener(this);

    /**
     * Applies a makeup bean. A user tap brings the item into view and reports analytics (the look
     * name for the looks group, and the group name whenever it is present); a programmatic pick
     * posts a centring scroll instead. Null beans and an unavailable panel return false.
     */
    boolean selectMakeup(int index, MakeupBean bean, boolean fromUser) {
        if (isUnavailable()) {
            return false;
        }
        if (bean == null) {
            return false;
        }

        if (fromUser) {
            makeupList.smartShow(index);
            if (bean.groupId == MenuConst.MENU_COSMETIC_LOOKS && !TextUtils.isEmpty(bean.name)) {
                EventReporter.reportAutoSelfieMakeupSetClick(bean.name);
            }
            if (!TextUtils.isEmpty(bean.groupName)) {
                EventReporter.reportAutoSelfieMakeupClick(bean.groupName);
            }
        } else {
            makeupList.post(() -> scrollMakeupToMiddle(index));
        }

        // Set before applyMakeup because notifyMakeupEdited and syncEditMode both read
        // selectedMakeup.
        selectedMakeup = bean;
        applyMakeup(bean);

        //刷新编辑状态
        syncEditMode();
        // 重置按钮
        boolean isDefaultAllMakeup = isDefaultState(beautyTabId);
        setResetEnabled(!isDefaultAllMakeup);
        return true;
    }

    /**
     * Public entry used by MakeupSelectListener; it only delegates.
     */
    public boolean onMakeupSelected(int index, MakeupBean bean, boolean fromUser) {
        return selectMakeup(index, bean, fromUser);
    }

    private final MakeupAdapter.LockListener makeupActionListener = new MakeupAdapter.LockListener() {
        @Override
        public boolean isUnlocked(MakeupBean item) {
            // Only beans of the looks group can count as unlocked, and only when a makeup info for
            // that group exists; the check then holds if more than one makeup info is stored or
            // the stored bean answers isDisableAny(9).
            if (item.groupId != MenuConst.MENU_COSMETIC_LOOKS) {
                return false;
            }
            CosmeticInfo cosmeticInfo = CameraBeautyPanel.this.cosmeticInfo;
            if (cosmeticInfo == null) {
                return false;
            }
            CosmeticInfo.MakeupInfo makeupInfo = cosmeticInfo.findMakeupInfoByGroupId(item.groupId);
            if (makeupInfo == null) {
                return false;
            }
            return cosmeticInfo.getInfoSize() > 1 || makeupInfo.makeupBean.isDisableAny(9);
        }

        @Override
        public void onLockedClick(MakeupBean bean) {
            // The group's old info is read before updateMakeup so its intensity can be copied onto
            // the info that updateMakeup returns; the tapped bean replaces the group's bean either
            // way.
            CosmeticInfo cosmeticInfo = getCosmeticInfo();

            CosmeticInfo.MakeupInfo makeupInfo = cosmeticInfo.findMakeupInfoByGroupId(bean.groupId);
            CosmeticInfo.MakeupInfo updateInfo = cosmeticInfo.updateMakeup(bean);
            // 继承强度
            if (makeupInfo != null && updateInfo != null) {
                updateInfo.intensity = makeupInfo.intensity;
            }
            // 重新刷强度
            requestRefresh();
            saveAdjustState();
        }
    };

    private final MakeupAdapter.DownloadListener makeupScrollListener = new MakeupListener(this);

    /**
     * Returns the field directly, so it may be null, unlike getFaceRetouchInfoOf, which creates
     * the info when missing.
     */
    public static CosmeticInfo getCosmeticInfoOf(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.cosmeticInfo;
    }

    public static FaceRetouchInfo getFaceRetouchInfoOf(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.getFaceRetouchInfo();
    }

    public static MakeupAdapter getMakeupAdapterOf(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.makeupAdapter;
    }

    public static int getBeautyTabIdOf(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.beautyTabId;
    }

    public static MenuBean getSelectedTabOf(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.selectedTab;
    }

    /**
     * Stores and returns the given tab without any of the side effects that menuSelectListener
     * performs.
     */
    public static MenuBean setSelectedTabOf(CameraBeautyPanel cameraBeautyPanel, MenuBean selectedTab){
        cameraBeautyPanel.selectedTab = selectedTab;
        return selectedTab;
    }

    public static CosmeticGroup findCosmeticGroupOf(CameraBeautyPanel cameraBeautyPanel, int id) {
        return cameraBeautyPanel.findCosmeticGroup(id);
    }

    public static View createPageViewOf(CameraBeautyPanel cameraBeautyPanel, int position) {
        return cameraBeautyPanel.createPageView(position);
    }

    public static List getMenuBeansOf(CameraBeautyPanel cameraBeautyPanel) {
        return cameraBeautyPanel.menuBeans;
    }

    public static MenuBean findMenuBeanOf(CameraBeautyPanel cameraBeautyPanel, List<MenuBean> menuBeans, int id){
        return cameraBeautyPanel.findMenuBean(menuBeans, id);
    }

    public static void refreshEditedStatesOf(CameraBeautyPanel cameraBeautyPanel){
        cameraBeautyPanel.refreshEditedStates();
    }

    public static void ensureInfosOf(CameraBeautyPanel cameraBeautyPanel){
        cameraBeautyPanel.ensureInfos();
    }

    public static void applyIntensityOf(CameraBeautyPanel cameraBeautyPanel, float value){
        cameraBeautyPanel.applyIntensity(value);
    }

    public static void onSubMenuSelectedOf(CameraBeautyPanel cameraBeautyPanel, int index, MenuBean item, boolean fromUser){
        cameraBeautyPanel.onSubMenuSelected(index, item, fromUser);
    }

    public static void setPagerItemOf(CameraBeautyPanel cameraBeautyPanel, int position){
        cameraBeautyPanel.setPagerItem(position);
    }

    public static void refreshTabOf(CameraBeautyPanel cameraBeautyPanel){
        cameraBeautyPanel.refreshTab();
    }

    public static void saveAdjustStateOf(CameraBeautyPanel cameraBeautyPanel){
        cameraBeautyPanel.saveAdjustState();
    }


    /**
     * Runs as the loadMenusThen callback for makeup, either synchronously when menus already exist
     * or on the UI thread after buildCosmeticMenus; it needs selectedMenu to be non-null.
     */
    private void restoreSelectedMenu() {
        showMenuPanels(selectedMenu);
        // 滚动到选中位置
        scrollToSelectedSub(selectedMenu.id);
        // 刷新数值
        refreshSeekBar();
    }

    // 按分类显示对应的菜单列表
    private void showMenuPanels(MenuBean menu) {
        // Everything is hidden first, so a category switch never leaves the previous list showing;
        // categories other than the three handled, such as body, end with every list hidden.
        if (menu == null) {
            return;
        }
        optionContainer.setVisibility(View.INVISIBLE);
        beautyList.setVisibility(View.INVISIBLE);
        menuList.setVisibility(View.INVISIBLE);
        makeupList.setVisibility(View.INVISIBLE);
        pager.setVisibility(View.INVISIBLE);
        if (menu.id == MenuConst.MENU_BEAUTY) {
            beautyList.setVisibility(View.VISIBLE);
            if (beautyAdapter != null) {
                // The beauty list gets the category's own sub menus, so its rows are the MenuBean
                // objects that refreshEditedStates marks.
                beautyAdapter.setDataList(menu.subMenuBeans, true);
            }
        } else if (menu.id == MenuConst.MENU_RETOUCH) {
            optionContainer.setVisibility(View.VISIBLE);
            menuList.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            if (menuAdapter != null) {
                menuAdapter.setData(menu.subMenuBeans);
            }
        } else if (menu.id == MenuConst.MENU_MAKEUP) {
            optionContainer.setVisibility(View.VISIBLE);
            menuList.setVisibility(View.VISIBLE);
            makeupList.setVisibility(View.VISIBLE);
            if (menuAdapter != null) {
                // The makeup tab row shows cosmeticMenus built from the loaded groups, not the
                // makeup menu's own subMenuBeans.
                menuAdapter.setData(cosmeticMenus);
            }
        }
    }

    /**
     * Re-selects what the category's info remembers. For beauty and body, an editMode of -1 means
     * nothing to select. For retouch and makeup, the stored tabId is looked up among the
     * category's sub menus; an id that is not found, such as -1, selects index 0.
     */
    private void scrollToSelectedSub(int id) {
        if (id == MenuConst.MENU_BODY) {
            if (getBodyInfo().editMode != -1) {
                beautyAdapter.selectById(getBodyInfo().editMode);
            }
        } else if (id == MenuConst.MENU_BEAUTY) {
            if (getBeautyInfo().editMode != -1) {
                beautyAdapter.selectById(getBeautyInfo().editMode);
            }
        } else if (id == MenuConst.MENU_RETOUCH) {
            FaceRetouchInfo info = getFaceRetouchInfo();
            MenuBean menu = findMenuBean(menuBeans, MenuConst.MENU_RETOUCH);
            if (menu != null) {
                int subIndex = indexOfSubMenu(menu.subMenuBeans, info.tabId);
                menuAdapter.selectItem(subIndex == -1 ? 0 : subIndex, true);
            }
        } else if (id == MenuConst.MENU_MAKEUP) {
            CosmeticInfo info = getCosmeticInfo();
            MenuBean menu = findMenuBean(menuBeans, MenuConst.MENU_MAKEUP);
            if (menu != null) {
                int subIndex = indexOfSubMenu(menu.subMenuBeans, info.tabId);
                menuAdapter.selectItem(subIndex == -1 ? 0 : subIndex, true);
            }
        }
    }

    private void setPagerItem(int index) {
        if (pager == null || index < 0) {
            return;
        }
        // A failed page change is printed and ignored rather than passed to the caller.
        try {
            pager.setCurrentItem(index, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getCurrentPageView() {
        // Returns null when the current page has not been instantiated yet; callers check for this
        // with instanceof.
        return pager.findViewWithTag(String.valueOf(pager.getCurrentItem()));
    }

    private void scrollBeautyToMiddle(int position) {
        // Posted scroll targets re-check availability, because the panel may have gone away before
        // the post runs.
        if (isUnavailable()) {
            return;
        }
        beautyList.scrollToMiddleQuickly(position);
    }

    private void scrollMakeupToMiddle(int position) {
        if (isUnavailable()) {
            return;
        }
        makeupList.scrollToMiddleQuickly(position);
    }

    private void scrollToSelectedMakeup() {
        if (selectedMakeup == null || makeupList == null) {
            return;
        }
        // The index is resolved now and the scroll is posted; an id missing from the adapter
        // (negative index) scrolls the strip back to the start instead.
        final int position = makeupAdapter.indexOfId(selectedMakeup.id);
        makeupList.post(() -> scrollMakeupListTo(position));
    }

    private void scrollMakeupListTo(int position) {
        if (isUnavailable()) {
            return;
        }
        if (position >= 0) {
            makeupList.smoothScrollToMiddle(position);
        } else {
            makeupList.scrollToPosition(0);
        }
    }

    private void scrollViewToMiddle(SmartRecyclerView view, int position) {
        if (isUnavailable()) {
            return;
        }
        view.scrollToMiddleQuickly(position);
    }

    /**
     * Builds one retouch page: a horizontal list whose adapter holds the items under the retouch
     * sub-tab at that index. An out-of-range index, a null sub-tab or missing data gives an empty
     * list rather than an error. The page takes the current lightMode and shares
     * subMenuSelectListener with beautyList.
     */
    private View createPageView(int index) {
        SmartRecyclerView view = new SmartRecyclerView(activity);
        view.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        view.setHasFixedSize(true);
        view.setSpeed(0.5f);
        if (view.getItemAnimator() instanceof SimpleItemAnimator) {
            //noinspection ConstantConditions
            ((SimpleItemAnimator) view.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        MenuAdapter2 adapter = new MenuAdapter2();
        adapter.setLightTheme(lightMode);
        adapter.setHighlightSelected(true);
        adapter.setEditModeEnabled(true);
        adapter.setListener(subMenuSelectListener);
        view.setAdapter(adapter);

        MenuBean menuBean = findMenuBean(menuBeans, MenuConst.MENU_RETOUCH);
        if (menuBean != null && menuBean.subMenuBeans != null
                && index >= 0 && index < menuBean.subMenuBeans.size()) {
            MenuBean subMenu = menuBean.subMenuBeans.get(index);
            if (subMenu == null) {
                return view;
            }

            if (subMenu.subMenuBeans != null) {
                adapter.setData(subMenu.subMenuBeans);
            }
        }

        return view;
    }

    @Override
    public void onAttach() {
        super.onAttach();
    }

    @Override
    public void refreshMenus() {
        // Runs only after inflation. For retouch only the visible page's adapter is refreshed;
        // pages off screen are not touched here.
        if (isInflated()) {
            if (beautyAdapter != null) {
                beautyAdapter.notifyDataSetChanged();
            }
            if (makeupAdapter != null) {
                makeupAdapter.notifyDataSetChanged();
            }
            MenuAdapter2 subAdapter = getFaceSubAdapter();
            if (subAdapter != null) {
                subAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSelected(int mode) {
        // Light styling is used when the pro preset is on or the mode is 0. The flag is stored so
        // that pager pages created later use it too.
        boolean light = CameraStatusStore.isProPreset() || mode == 0;
        lightMode = light;
        if (mainAdapter != null) {
            mainAdapter.setLightMode(light);
        }
        if (beautyAdapter != null) {
            beautyAdapter.setLightTheme(light);
        }
        if (menuAdapter != null) {
            menuAdapter.setTransparentIcons(light);
        }
        MenuAdapter2 subAdapter = getFaceSubAdapter();
        if (subAdapter != null) {
            subAdapter.setLightTheme(light);
        }
        if (backgroundView != null) {
            if (light) {
                backgroundView.setBackgroundColor(Color.parseColor("#33F0EEE9"));
            } else {
                backgroundView.setBackgroundColor(Color.parseColor("#CCF0EEE9"));
            }
        }
    }

    @Override
    public boolean isClosable() {
        // Closable only when the body info reports a body adjustment; with no body info it returns
        // false.
        return bodyInfo != null && bodyInfo.isBodyAdjust();
    }

    @Override
    public boolean isFullscreen() {
        // Fullscreen when any of the basic beauty, face retouch or body shrink edits is active;
        // makeup is not considered.
        boolean basicAdjust = beautyInfo != null && beautyInfo.isAdjusted();
        boolean faceRetouchAdjust = faceRetouchInfo != null && faceRetouchInfo.isAdjust();
        boolean bodyAdjust = bodyInfo != null && bodyInfo.isShrinkAdjust();
        return basicAdjust || faceRetouchAdjust || bodyAdjust;
    }

    /**
     * Getters that create the info on demand, so callers such as isDefaultState never see null;
     * unlike ensureInfos, they don't seed editMode.
     */
    private BeautyInfo getBeautyInfo() {
        if (beautyInfo == null) {
            beautyInfo = new BeautyInfo();
        }
        return beautyInfo;
    }

    private BodyInfo getBodyInfo() {
        if (bodyInfo == null) {
            bodyInfo = new BodyInfo();
        }
        return bodyInfo;
    }

    private FaceRetouchInfo getFaceRetouchInfo() {
        if (faceRetouchInfo == null) {
            faceRetouchInfo = new FaceRetouchInfo();
        }
        return faceRetouchInfo;
    }

    CosmeticInfo getCosmeticInfo() {
        if (cosmeticInfo == null) {
            cosmeticInfo = new CosmeticInfo();
        }
        return cosmeticInfo;
    }

    /**
     * -1 stands for "no item", the same sentinel that the infos' editMode uses.
     */
    private int getSelectedBeautyId() {
        return selectedBeautyItem != null ? selectedBeautyItem.id : -1;
    }

    private int getFaceEditId() {
        return faceMenuBean != null ? faceMenuBean.id : -1;
    }

    private int getBodyEditId() {
        return bodyMenuBean != null ? bodyMenuBean.id : -1;
    }

    /**
     * Creates both bars once, in the activity's root ConstraintLayout, with their top and bottom
     * tied to the contrast button so they are vertically centred on it. The 63dp margin goes on
     * the left in RTL locales and on the right otherwise. Both start hidden at progress 0 and use
     * the same listener.
     */
    private void initSeekBars() {
        if (activity == null) {
            return;
        }

        if (intensityBar == null) {
            ConstraintLayout.LayoutParams params2 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params2.bottomToBottom = activity.contrastButton.getId();
            params2.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            params2.topToTop = activity.contrastButton.getId();
            if (LanguageUtils.isRtlLocale()) {
                params2.leftMargin = ScreenUtils.dpToPx(63);
                params2.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                params2.leftMargin = ScreenUtils.dpToPx(15);
                params2.rightMargin = ScreenUtils.dpToPx(63);
            }
            intensityBar = new AdjustBubbleSeekBar(activity, null, false, true);
            intensityBar.setSeekBarElevation(2);
            intensityBar.setGapSize(ScreenUtils.dpToPx(7));
            activity.rootLayout.addView(intensityBar, params2);
            intensityBar.setProgress(0);
            // Starts hidden; refreshSeekBar decides later which bar, if either, to show.
            setIntensityBarVisible(false);
            intensityBar.setSeekBarListener(intensitySeekListener);
        }

        if (makeupBar == null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToBottom = activity.contrastButton.getId();
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToTop = activity.contrastButton.getId();
            if (LanguageUtils.isRtlLocale()) {
                params.leftMargin = ScreenUtils.dpToPx(63);
                params.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                params.leftMargin = ScreenUtils.dpToPx(15);
                params.rightMargin = ScreenUtils.dpToPx(63);
            }
            makeupBar = new AdjustBubbleSeekBar(activity, null, true, true);
            makeupBar.setSeekBarElevation(2);
            makeupBar.setGapSize(ScreenUtils.dpToPx(7));
            makeupBar.setTrackDrawable(R.drawable.xt_seekbar_progress2);
            makeupBar.setProgressTextColor("#FFBE83");
            activity.rootLayout.addView(makeupBar, params);
            makeupBar.setProgress(0);
            setMakeupBarVisible(false);
            makeupBar.setSeekBarListener(intensitySeekListener);
        }
    }

    private void setIntensityBarVisible(boolean isShow) {
        if (intensityBar != null) {
            // Shown only when requested and the panel is shown; otherwise it is INVISIBLE, which
            // keeps its layout space in the root layout.
            intensityBar.setVisibility(isShow && isShown() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setMakeupBarVisible(boolean isShow) {
        if (makeupBar != null) {
            makeupBar.setVisibility(isShow && isShown() ? View.VISIBLE : View.INVISIBLE);
        }
    }


    private void registerFaceDetectCallback() {
        final CameraBeautyPanel origin = this;
        // The detect pass reports through requestIntensityUpdate, which moves the handling onto
        // the UI thread.
        state.getDetectPass().setListener(origin::requestIntensityUpdate);
    }

    /**
     * Each callback bumps the id and posts its own copy, so an update applies only if no newer
     * callback followed it. For example, callbacks 5 (no face) and 6 (face) posted back to back:
     * when 5 runs the id is already 6, so only 6 changes the hint.
     */
    private void requestIntensityUpdate(boolean detected) {
        intensityRequestId += 1;
        int currentId = intensityRequestId;
        ThreadUtils.runOnUiThread(() -> updateFaceDetectHint(detected, currentId));
    }

    private void updateFaceDetectHint(boolean detected, int requestId) {
        if (isUnavailable()) {
            return;
        }
        // The hint changes only when the result flips, the request is the newest one and the panel
        // is shown; the toast appears when no face is detected and hides when one is.
        if (faceDetected != detected && requestId == intensityRequestId && isShown()) {
            faceDetected = detected;
            showToastAt25(!faceDetected, getString(R.string.cam_identify_fail));
        }
    }


    /**
     * The label is centred in the decor view, which the cast requires to be a FrameLayout. If an
     * existing label has a different bottom margin, it is removed and the call recurses once to
     * rebuild it. Showing also needs non-empty text; otherwise the label goes GONE and keeps its
     * old text.
     */
    public void showToast(boolean show, int bottomMargin, String toast) {
        if (isActivityGone()) {
            return;
        }
        if (toastView == null) {
            toastView = new TextView(activity);
            toastView.setTextColor(Color.parseColor("#FF6B6B6B"));
            toastView.setTextSize(14);
            int padding = ScreenUtils.dpToPx(10);
            toastView.setPadding(padding,padding,padding,padding);
            toastView.setGravity(Gravity.CENTER);
            toastView.setBackgroundResource(R.drawable.xt_bg_toast_light);
            FrameLayout viewGroup = (FrameLayout) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.bottomMargin = bottomMargin;
            viewGroup.addView(toastView, params);
        } else {
            // 边距变化时重新创建
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toastView.getLayoutParams();
            FrameLayout viewGroup = (FrameLayout) activity.getWindow().getDecorView();
            if (params.bottomMargin != bottomMargin) {
                viewGroup.removeView(toastView);
                toastView = null;
                showToast(show, bottomMargin, toast);
                return;
            }
        }
        // This clears show for empty text, so showToastAt25(false, "") and showToast(true, m, "")
        // both hide the label.
        show = show & !TextUtils.isEmpty(toast);
        if (show) {
            toastView.setText(toast);
        }
        toastView.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public void showToastAt25(boolean show, String toast) {
        showToast(show, ScreenUtils.dpToPx(25), toast);
    }

    @Override
    public int getPanelHeight() {
        // The panel height is a fixed 160dp, whatever the content.
        return ScreenUtils.dpToPx(160);
    }

    @Override
    public int getLayoutId() {
        return R.layout.panel_edit_beauty_camera;
    }

    @Override
    public void onInflated() {
        // Order matters: the views are bound first, then the seek bars are created, then the
        // adapters, which need the bound lists. When FeatureGate.isDisabled, the cosmetic groups
        // start loading now with no callback.
        super.onInflated();

        viewBinding = BeautyMenuLayoutBinding.bind(getView());
        tabList = viewBinding.beautyTabList;
        beautyList = viewBinding.beautyMenuList;
        backgroundView = viewBinding.splitView;
        optionContainer = viewBinding.areaLayout;
        menuList = viewBinding.tabList;
        makeupList = viewBinding.menuList;
        pager = viewBinding.menuPager;

        initSeekBars();
        initAdapters();

        if (FeatureGate.isDisabled()) {
            loadMenusThen(null);
        }
    }

    /**
     * If both lists already exist, the callback runs synchronously on the caller's thread.
     * Otherwise loading starts on a background thread, and the lock is held only while that task
     * is scheduled, not while it runs.
     */
    private void loadMenusThen(Runnable runnable) {
        if (cosmeticGroups != null && cosmeticMenus != null) {
            // 加载过
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        synchronized (lock) {
            // Groups are loaded on a worker thread and menus are built on the main thread.
            // The callback runs only after both steps complete.
            ThreadUtils.runBackground(() -> loadCosmeticGroups(runnable));
        }
    }

    /**
     * Written on the background thread in loadCosmeticGroups and read on the UI thread;
     * cosmeticMenus is built from it on the UI thread, so both lists must be set before
     * loadMenusThen treats loading as done.
     */
    private List<CosmeticGroup> cosmeticGroups;
    private List<MenuBean> cosmeticMenus;

    private final Object lock = new Object();

    /**
     * When no groups come back, nothing is posted: the callback never runs and cosmeticMenus stays
     * unset, so a later loadMenusThen tries again because its check needs both lists.
     */
    private void loadCosmeticGroups(Runnable runnable) {
        cosmeticGroups = CosmeticResources.loadCameraCosmeticGroups();
        if (cosmeticGroups.isEmpty()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> buildCosmeticMenus(runnable));
    }

    private void buildCosmeticMenus(Runnable runnable) {
        // If the panel has become unavailable, building is skipped, which also drops the callback;
        // the next loadMenusThen call reloads.
        if (isUnavailable()) {
            return;
        }
        cosmeticMenus = new ArrayList<>();
        // Adds one tab per group in load order, labelled by getCosmeticGroupName from the group
        // id.
        for (CosmeticGroup group : cosmeticGroups) {
            cosmeticMenus.add(new MenuBean(group.id,
                    getCosmeticGroupName(group.id), -1, true, group.name));
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Creates only the infos that are missing and leaves existing ones untouched. Each new info's
     * editMode is seeded from the last picked item (-1 when none), and the new face info also
     * records the recent mode for selectedTab.
     */
    private void ensureInfos() {
        if (beautyInfo == null) {
            beautyInfo = new BeautyInfo();
            beautyInfo.editMode = getSelectedBeautyId();
        }
        if (bodyInfo == null) {
            bodyInfo = new BodyInfo();
            bodyInfo.editMode = getBodyEditId();
        }
        if (faceRetouchInfo == null) {
            faceRetouchInfo = new FaceRetouchInfo();
            faceRetouchInfo.editMode = getFaceEditId();
            faceRetouchInfo.updateRecentMode(selectedTab, faceMenuBean);
        }
    }

    /**
     * Fills menuBeans from MenuBuilder only when it is null or empty, then hands the list to the
     * tab row if mainAdapter exists. Before initAdapters the list is only built; initAdapters
     * calls this again to push it.
     */
    public void ensureMenus() {
        if (menuBeans == null || menuBeans.isEmpty()) {
            menuBeans = new ArrayList<>(2);
            MenuBuilder.addMainMenus(menuBeans);
        }
        if (mainAdapter != null) {
            mainAdapter.setData(menuBeans);
        }
    }

    /**
     * Rebuilds menuBeans in a fixed order: a fresh beauty menu, then the existing retouch and
     * makeup entries if present. Any other entry of the old list, such as a body menu, is dropped.
     * mainAdapter is not updated here; the next ensureMenus call passes the new list.
     */
    public void prepareMenus() {
        if (menuBeans != null && !menuBeans.isEmpty()) {
            List<MenuBean> menus = new ArrayList<>(3);
            // 1.美颜
            ArrayList<MenuBean> beautyMenus = new ArrayList<>(11);
            MenuBuilder.addBeautyMenus(beautyMenus);
            menus.add(new MenuBean(MenuConst.MENU_BEAUTY, getString(R.string.cam_beauty), beautyMenus, "beauty"));
            // 2.美容
            MenuBean faceMenu = findMenuBean(menuBeans, MenuConst.MENU_RETOUCH);
            if (faceMenu != null) {
                menus.add(faceMenu);
            }
            // 3.美妆
            MenuBean makeupMenu = findMenuBean(menuBeans, MenuConst.MENU_MAKEUP);
            if (makeupMenu != null) {
                menus.add(makeupMenu);
            }
            menuBeans = menus;
        } else {
            ensureMenus();
        }
    }

    /**
     * Linear search that returns the first bean with the id, or null for a null or empty list.
     */
    private MenuBean findMenuBean(List<MenuBean> menuBeans, int id) {
        if (menuBeans == null || menuBeans.isEmpty()) {
            return null;
        }
        for (MenuBean menu : menuBeans) {
            if (menu.id == id) {
                return menu;
            }
        }
        return null;
    }

    /**
     * Index in menuBeans, or -1 when it is missing; restoreTab turns -1 into the first tab.
     */
    public int indexOfMenuBean(int id) {
        if (menuBeans == null || menuBeans.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfSubMenu(List<MenuBean> subMenus, int id) {
        if (subMenus == null || subMenus.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < subMenus.size(); i++) {
            if (subMenus.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps cosmetic group ids to localised tab names. An unknown id fails the assertion and, if
     * that call returns, falls back to the looks name.
     */
    private String getCosmeticGroupName(int groupId) {
        switch (groupId) {
            case MenuConst.MENU_COSMETIC_LOOKS:
                return getString(R.string.cosmetic_looks);
            case MenuConst.MENU_COSMETIC_LIPSTICK:
                return getString(R.string.cosmetic_lipstick);
            case MenuConst.MENU_COSMETIC_EYESHADOW:
                return getString(R.string.cosmetic_eyeshadow);
            case MenuConst.MENU_COSMETIC_EYELINER:
                return getString(R.string.cosmetic_eyeliner);
            case MenuConst.MENU_COSMETIC_EYELASH:
                return getString(R.string.cosmetic_mascara);
            case MenuConst.MENU_COSMETIC_HIGHLIGHT:
                return getString(R.string.cosmetic_highlight);
            case MenuConst.MENU_COSMETIC_SHADING:
                return getString(R.string.cosmetic_contour);
            case MenuConst.MENU_COSMETIC_SAIHONG:
                return getString(R.string.cosmetic_blush);
            case MenuConst.MENU_COSMETIC_EYEBROW:
                return getString(R.string.cosmetic_eyebrows);
            case MenuConst.MENU_COSMETIC_MEITONG:
                return getString(R.string.cosmetic_lens);
            case MenuConst.MENU_COSMETIC_EYELID:
                return getString(R.string.cosmetic_eyelid);
            case MenuConst.MENU_COSMETIC_MOLE:
                return getString(R.string.cosmetic_mole);
            default:
                Assertions.assertTrue(false);
                return getString(R.string.cosmetic_looks);
        }
    }

    private CosmeticGroup findCosmeticGroup(int groupId) {
        return findCosmeticGroupIn(groupId, cosmeticGroups);
    }

    private CosmeticGroup findCosmeticGroupIn(int groupId, List<CosmeticGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        for (CosmeticGroup group : groups) {
            if (group.id == groupId) {
                return group;
            }
        }
        return null;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Reset on each show so that callbacks posted before this show can't match a newer id by
        // accident after the counter restarts.
        intensityRequestId = 0;

        // Cleared so the next onModeChange call always shows the compare button.
        lastPageIndex = -1;

        if (activity != null) {
            onSelected(activity.getRatio());
            onModeChange(activity.getRatioMode());
        }

        // Re-selects the saved category, which also rebuilds the lists and the seek bar for it.
        restoreTab();

        //刷新重置按钮
        boolean isDefaultAll = isDefaultState(beautyTabId);
        setResetEnabled(!isDefaultAll);

        refreshEditedStates();

        // Seeds the hint from the last detection: a non-null array whose first element is above 0
        // counts as a face; a null array counts as no face and shows the hint.
        faceDetected = DetectData.faceInfo.faceInfo != null && DetectData.faceInfo.faceInfo[0] > 0;
        if (!faceDetected) {
            showToastAt25(true, getString(R.string.cam_identify_fail));
        }
        // Without a render state the face-detect callback is not registered, so the hint keeps the
        // value set above until the next show.
        if (state == null) {
            return;
        }

        registerFaceDetectCallback();
    }

    @Override
    public void onAfterShow() {
        // 保存美妆埋点
        CosmeticInfo cosmeticInfo = getCosmeticInfo();
        // Analytics only: for each stored makeup, it reports the look name for the looks group and
        // the category when a group name is present; null entries and null beans are skipped.
        if (cosmeticInfo.makeupInfoList.isEmpty()) {
            return;
        }
        for (CosmeticInfo.MakeupInfo makeupInfo : cosmeticInfo.makeupInfoList) {
            if (makeupInfo == null) {
                continue;
            }
            if (makeupInfo.makeupBean == null) {
                continue;
            }
            if (makeupInfo.makeupBean.groupId == MenuConst.MENU_COSMETIC_LOOKS
                    && !TextUtils.isEmpty(makeupInfo.makeupBean.name)) {
                EventReporter.reportAutoSelfieMakeupUse(makeupInfo.makeupBean.name);
            }
            if(!TextUtils.isEmpty(makeupInfo.makeupBean.groupName)) {
                EventReporter.reportAutoSelfieBeautyCategory(makeupInfo.makeupBean.groupName);
            }
        }
    }

    @Override
    public void onAfterHide() {
        // The seek bars and compare button live in the activity's layout, not the panel, so they
        // must be hidden here explicitly.
        setIntensityBarVisible(false);
        setMakeupBarVisible(false);
        setCompareButtonVisible(false);
        showToastAt25(false, "");
    }

    /**
     * Acts only while this panel is the activity's current menu. Both branches show the compare
     * button: the first call after onShown and any change of ratio do so, while a repeated ratio
     * does nothing.
     */
    @Override
    public void onModeChange(int newRatio) {
        // 仅当前面板为激活面板时处理
        if (activity != null && activity.currentMenu != null && activity.currentMenu == this) {
            if (lastPageIndex == -1) {
                lastPageIndex = newRatio;

                // 展示对比按钮
                setCompareButtonVisible(true);
            } else if (lastPageIndex != newRatio) {
                lastPageIndex = newRatio;

                // 展示对比按钮
                setCompareButtonVisible(true);
            }
        }
    }

    private void setCompareButtonVisible(boolean isShow) {
        // Uses GONE unless the panel is shown, then asks the activity to reposition its hint after
        // the change of visibility.
        activity.contrastButton.setVisibility(isShow && isShown() ? View.VISIBLE : View.GONE);
        activity.updateHintPosition();
    }

    /**
     * While a finger is down, the beauty filter and the three render passes are disabled so the
     * preview is shown without effects; ACTION_UP turns them back on. Other actions, including
     * ACTION_CANCEL, change nothing.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (state == null) {
            return;
        }
        // 按下时关闭效果,抬起时恢复
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            state.getBeautyFilter().setEnabledDeferred(false);
            state.getGroupKeyPass().setEnabled(false);
            state.getFaceRetouchPass().setEnabled(false);
            state.getShrinkHeadPass().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            state.getBeautyFilter().setEnabledDeferred(true);
            state.getGroupKeyPass().setEnabled(true);
            state.getFaceRetouchPass().setEnabled(true);
            state.getShrinkHeadPass().setEnabled(true);
        }
    }

    @Override
    public void onReset2() {
        // Clears the intensities of the current beauty, retouch or body category before
        // resetAndRefresh restores its defaults; for makeup, resetToDefault's makeup branch does
        // the clearing.
        if (beautyTabId == MenuConst.MENU_BEAUTY) {
            getBeautyInfo().resetIntensities();
        } else if (beautyTabId == MenuConst.MENU_RETOUCH) {
            getFaceRetouchInfo().resetIntensities();
        } else if (beautyTabId == MenuConst.MENU_BODY) {
            getBodyInfo().resetIntensities();
        }
        resetAndRefresh(false);
    }

    private void resetAndRefresh(boolean immediate) {
        resetToDefault(immediate, true);
    }

    /**
     * With immediate, it resets all three infos, plus makeup when cosmetic is true; otherwise it
     * resets only the current category, and makeup only when cosmetic is true. Afterwards it
     * pushes state to the passes, refreshes the bar and marks, and disables reset.
     */
    private void resetToDefault(boolean immediate, boolean cosmetic) {
        // The face editMode is saved before the reset and written back after it, so the selected
        // retouch item stays selected once its values are defaulted.
        int recentMode = getFaceRetouchInfo().editMode;

        if (immediate) {
            getBeautyInfo().trySetToDefault();
            getFaceRetouchInfo().trySetToDefault();
            getBodyInfo().trySetToDefault();
            if (cosmetic) {
                resetMakeup();
            }
        } else {
            if (beautyTabId == MenuConst.MENU_BEAUTY) {
                getBeautyInfo().trySetToDefault();
            } else if (beautyTabId == MenuConst.MENU_RETOUCH) {
                getFaceRetouchInfo().trySetToDefault();
            } else if (beautyTabId == MenuConst.MENU_BODY) {
                getBodyInfo().trySetToDefault();
            } else if (beautyTabId == MenuConst.MENU_MAKEUP) {
                if (cosmetic) {
                    resetMakeup();
                }
            }
        }

        saveAdjustState();
        getFaceRetouchInfo().editMode = recentMode;
        refreshSeekBar();
        requestRefresh();
        setResetEnabled(false);
        refreshEditedStates();

    }

    public void resetMakeup() {
        // Clears every stored makeup, then re-selects the group's first bean, or nothing, through
        // refreshMakeupSelection; remembered makeupIntensities are kept.
        getCosmeticInfo().cleanInfo();
        refreshMakeupSelection();
    }

    private void refreshTab() {
        // Only retouch and makeup have a second-level selection to restore; other categories do
        // nothing here.
        if (beautyTabId == MenuConst.MENU_RETOUCH) {
            refreshFaceSubMenu();
        } else if (beautyTabId == MenuConst.MENU_MAKEUP) {
            refreshMakeupSelection();
        }
    }

    private void refreshFaceSubMenu() {
        // Posted to the pager so it runs on a later pass of the UI loop, after the current page
        // change has been handled.
        pager.post(() -> refreshFaceSubMenuSelection());
    }

    // 选中当前脸部分类下最近编辑的子项
    private void refreshFaceSubMenuSelection() {
        // Selects, in the visible page, the last item edited under the current face tab, or the
        // first item when there is none (indexOfId -1 becomes 0), then reapplies the theme and
        // refreshes the edit marks.
        if (isUnavailable()) {
            return;
        }
        FaceRetouchInfo info = getFaceRetouchInfo();
        if (findMenuBean(menuBeans, MenuConst.MENU_RETOUCH) != null) {
            int recentMode = info.findRecentMode(info.tabId);
            MenuAdapter2 subAdapter = getFaceSubAdapter();
            if (subAdapter != null) {
                int position = subAdapter.indexOfId(recentMode);
                subAdapter.callSelectPosition(position == -1 ? 0 : position);
                subAdapter.setLightTheme(lightMode);
            }
        }
        refreshEditedStates();
    }

    private void refreshMakeupSelection() {
        // Runs only when FeatureGate.isDisabled. It prefers the stored bean of the current group,
        // resolved by id through the adapter so that the selected object is the adapter's own
        // instance; otherwise it falls back to the group's first bean, then to no selection.
        if (makeupAdapter != null && FeatureGate.isDisabled()) {
            CosmeticInfo cosmeticInfo = getCosmeticInfo();
            CosmeticInfo.MakeupInfo makeupInfo = cosmeticInfo.findMakeupInfoByGroupId(cosmeticInfo.tabId);
            if (makeupInfo != null && makeupInfo.makeupBean != null) {
                MakeupBean updateBean = makeupAdapter.findById(makeupInfo.makeupBean.id);
                makeupAdapter.setSelectedItem(updateBean);
                selectedMakeup = updateBean;
            } else {
                CosmeticGroup group = findCosmeticGroup(cosmeticInfo.tabId);
                if (group != null && group.makeupBeans != null && group.makeupBeans.size() > 0) {
                    MakeupBean none = group.makeupBeans.get(0);
                    selectedMakeup = none;
                    makeupAdapter.setSelectedItem(none);
                } else {
                    makeupAdapter.setSelectedItem(null);
                    selectedMakeup = null;
                }
            }
            scrollToSelectedMakeup();
            refreshSeekBar();
        }
    }

    @Override
    public boolean isLocked() {
        return super.isLocked();
    }

    /**
     * Unknown ids count as not default, so callers enable reset for them; for example, beautyTabId
     * -1 gives false.
     */
    protected boolean isDefaultState(int menuId) {
        switch (menuId) {
            case MenuConst.MENU_BEAUTY:
                return getBeautyInfo().isDefault();
            case MenuConst.MENU_RETOUCH:
                return getFaceRetouchInfo().isDefault();
            case MenuConst.MENU_MAKEUP:
                return getCosmeticInfo().isDefault();
            case MenuConst.MENU_BODY:
                return getBodyInfo().isDefault();
            default:
                return false;
        }
    }

    @Override
    public void onEditInfo(CameraEditInfo cameraEditInfo) {
        // Assigns the panel's own info instances, not copies; cosmetic info is not included here
        // and is read from EditSessionStore by loadEditInfo.
        cameraEditInfo.beautyInfo = getBeautyInfo();
        cameraEditInfo.bodyInfo = getBodyInfo();
        cameraEditInfo.faceRetouchInfo = getFaceRetouchInfo();
        cameraEditInfo.beautyTabId = selectedMenu != null ? selectedMenu.id : -1;
    }

    /**
     * Tips are shown only for user picks. User picks bring the row into view with smartShow, and
     * programmatic picks post a centring scroll. After recording the item, it syncs editMode and
     * the bar; edit marks are refreshed here only for the face shape tab.
     */
    private void onSubMenuSelected(int index, MenuBean item, boolean fromUser) {
        if (fromUser) {
            maybeShowBodySlimTip(item);
            maybeShowFaceShapeTip(item);
        }
        if (beautyTabId == MenuConst.MENU_BEAUTY) {
            if (fromUser) {
                beautyList.smartShow(index);
            } else {
                beautyList.post(() -> scrollBeautyToMiddle(index));
            }
        } else if (beautyTabId == MenuConst.MENU_RETOUCH) {
            View pageView = getCurrentPageView();
            if (pageView instanceof SmartRecyclerView) {
                SmartRecyclerView view = (SmartRecyclerView) pageView;
                if (fromUser) {
                    view.smartShow(index);
                } else {
                    view.post(() -> scrollViewToMiddle(view, index));
                }
            }
        }
        selectedSubMenu = item;

        syncEditMode();
        // 更新面板
        refreshSeekBar();
        // 刷新此分类下的Tab角标
        if (beautyTabId == MenuConst.MENU_RETOUCH
                && getFaceRetouchInfo().tabId == FaceEnum.RESHAPE_TYPE_SHAPE.ordinal()) {
            refreshEditedStates();
        }
    }

    // 将当前选中项同步为各编辑信息的editMode
    private void syncEditMode() {
        // Writes the picked item into the per-category remembered item and its id (or -1) into the
        // info's editMode. For retouch it also stores tabId and the recent mode per tab; for
        // makeup it sets tabId, and sets editMode from selectedMakeup only when a tab is selected.
        if (selectedMenu == null) {
            return;
        }
        int id = selectedMenu.id;
        if (id == MenuConst.MENU_BEAUTY) {
            selectedBeautyItem = selectedSubMenu;
            getBeautyInfo().editMode = selectedBeautyItem != null ? selectedBeautyItem.id : -1;
        } else if (id == MenuConst.MENU_BODY) {
            bodyMenuBean = selectedSubMenu;
            getBodyInfo().editMode = bodyMenuBean != null ? bodyMenuBean.id : -1;
        } else if (id == MenuConst.MENU_RETOUCH) {
            faceMenuBean = selectedSubMenu;
            getFaceRetouchInfo().editMode = faceMenuBean != null ? faceMenuBean.id : -1;
            getFaceRetouchInfo().tabId = selectedTab != null ? selectedTab.id : -1;
            if (selectedTab != null) {
                getFaceRetouchInfo().updateRecentMode(selectedTab, faceMenuBean);
            }
        } else if (id == MenuConst.MENU_MAKEUP) {
            getCosmeticInfo().tabId = selectedTab != null ? selectedTab.id : -1;
            if (selectedTab != null) {
                getCosmeticInfo().editMode = selectedMakeup != null ? selectedMakeup.id : -1;
            }
        }
    }

    private boolean isFaceShapeId(int id) {
        // True only for the five face shape entries, compared by FaceEnum ordinal.
        return id == FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || id == FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || id == FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || id == FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || id == FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    private boolean isBodySlimId(int id) {
        return id == MenuConst.MENU_AUTO_SLIM
                || id == MenuConst.MENU_AUTO_SLIM1
                || id == MenuConst.MENU_AUTO_SLIM2
                || id == MenuConst.MENU_AUTO_SLIM3;
    }

    private void maybeShowFaceShapeTip(MenuBean menu) {
        // Each tip shows at most once: the flag is set before the tip is shown, so later picks
        // return at the first check.
        if (EditStatus.showedCamFaceShapeSelectTip) {
            return;
        }
        if (menu == null || !isFaceShapeId(menu.id) || isActivityGone()) {
            return;
        }
        EditStatus.setShowedCamFaceShapeSelectTip();
        showTip(getString(R.string.face_shape_select_tip));
    }

    private void maybeShowBodySlimTip(MenuBean menu) {
        if (EditStatus.showedCamBodySlimSelectTip) {
            return;
        }
        if (menu == null || !isBodySlimId(menu.id) || isActivityGone()) {
            return;
        }
        EditStatus.setShowedCamBodySlimSelectTip();
        showTip(getString(R.string.face_shape_select_tip));
    }

    @Override
    public void onBack() {
        // Going back reloads the saved edit state, discarding this panel's unsaved values in
        // favour of the activity's CameraEditInfo.
        loadEditInfo();
    }


    /**
     * 加载保存的美颜信息
     */
    private void loadEditInfo() {
        // Restores from the activity's CameraEditInfo when all three infos are present: missing
        // local infos become copies, and existing ones take only the valid intensities. Otherwise
        // everything except makeup is reset to default, with retouch preselected when the feature
        // intent asks for it. cosmeticInfo is replaced from EditSessionStore in both cases.
        if (activity == null) {
            return;
        }
        ensureMenus();
        cosmeticInfo = EditSessionStore.getCosmeticInfo();

        CameraEditInfo cameraEditInfo = activity.getEditInfo();
        if (cameraEditInfo != null && cameraEditInfo.beautyInfo != null && cameraEditInfo.bodyInfo != null &&
                cameraEditInfo.faceRetouchInfo != null) {
            if (beautyInfo == null) {
                beautyInfo = cameraEditInfo.beautyInfo.instanceCopy();
            } else {
                beautyInfo.copyPresetValidIntensities(cameraEditInfo.beautyInfo);
            }
            if (bodyInfo == null) {
                bodyInfo = cameraEditInfo.bodyInfo.instanceCopy();
            } else {
                bodyInfo.copyValidIntensities(cameraEditInfo.bodyInfo);
            }
            if (faceRetouchInfo == null) {
                faceRetouchInfo = cameraEditInfo.faceRetouchInfo.copyInstance();
            } else {
                faceRetouchInfo.copyValidIntensities(cameraEditInfo.faceRetouchInfo);
            }
            // The tab id is restored before refreshSeekBar and restoreTab, because both read it to
            // choose the category.
            beautyTabId = cameraEditInfo.beautyTabId;
            refreshSeekBar();
            restoreTab();
            saveAdjustState();
            requestRefresh();
            setResetEnabled(!isDefaultState(beautyTabId));
            // 编辑红点
            refreshEditedStates();
        } else {
            if (activity != null && activity.featureIntent != null && activity.featureIntent.menuId == MenuConst.MENU_RETOUCH) {
                beautyTabId = MenuConst.MENU_RETOUCH;
            }
            resetToDefault(true, false);
        }
    }

    /**
     * Returns early when there is no render state; updateCaptureState runs first, on the calling
     * thread. Each pass receives the result of instanceCopy or copyInstance, taken when the block
     * runs, rather than the panel's field itself.
     */
    private void saveAdjustState() {
        if (state == null) {
            return;
        }
        activity.updateCaptureState();
        // The flags are evaluated now, before the posted block runs. The infos themselves are
        // read when the block runs.
        boolean basicAdjust = beautyInfo != null && beautyInfo.isAdjusted();
        boolean faceRetouchAdjust = faceRetouchInfo != null && faceRetouchInfo.isAdjust();
        boolean shapeAdjust = bodyInfo != null && bodyInfo.isBodyAdjust();
        boolean bodyAdjust = bodyInfo != null && bodyInfo.isShrinkAdjust();
        boolean cosmeticAdjust = cosmeticInfo != null && cosmeticInfo.isAdjust();

        state.postToThread(() -> {
            state.getBeautyFilter().setBeautyEnabled(basicAdjust);
            if (beautyInfo != null) {
                state.getBeautyFilter().setBeautyInfo(beautyInfo.instanceCopy());
            }
            state.getFaceRetouchPass().applyEnabled(faceRetouchAdjust);
            if (faceRetouchInfo != null) {
                state.getFaceRetouchPass().setRetouchInfo(faceRetouchInfo.copyInstance());
            }
            // The face flag and info go to both the face retouch and the shrink-head pass.
            state.getShrinkHeadPass().applyEnabled(faceRetouchAdjust);
            if (faceRetouchInfo != null) {
                state.getShrinkHeadPass().setRetouchInfo(faceRetouchInfo.copyInstance());
            }
            // The group key pass is enabled when either the shape or the shrink flag of the body
            // info is set.
            state.getGroupKeyPass().applyEnabled(shapeAdjust || bodyAdjust);
            if (bodyInfo != null) {
                state.getGroupKeyPass().setBodyInfo(bodyInfo.instanceCopy());
            }
        });
    }

    /**
     * Replaces the group's makeup with the given bean, then reapplies any intensity remembered for
     * that bean id. For example, a bean set to 0.4, followed by another bean and then this one
     * again, gets 0.4 back.
     */
    private void applyMakeup(MakeupBean menu) {
        CosmeticInfo cosmeticInfo = getCosmeticInfo();
        CosmeticInfo.MakeupInfo newMakeupInfo = cosmeticInfo.updateMakeup(menu);
        Float intensity = makeupIntensities.get(menu.id);
        if (intensity != null) {
            cosmeticInfo.setMakeupIntensity(menu.id, intensity);
        }

        refreshSeekBar();
        requestRefresh();
        saveAdjustState();
        notifyMakeupEdited();
    }

    private void notifyMakeupEdited() {
        // Notifies the activity only when FeatureGate.isDisabled and a makeup is selected.
        if (FeatureGate.isDisabled() && selectedMakeup != null) {
            activity.applyStyleOrBeauty(true);
        }
    }

    /**
     * Writes the value into the current category's info; with no category it returns before
     * pushing anything. Shrink-head takes the raw value. Other two-directional retouch items map
     * [0,1] to [0.5,1], so 0.3 becomes 0.5 + 0.15 = 0.65. Makeup stores the value and also
     * remembers it per bean id.
     */
    private void applyIntensity(float value) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == MenuConst.MENU_BEAUTY) {
            getBeautyInfo().updateIntensity(value);
        } else if (selectedMenu.id == MenuConst.MENU_BODY) {
            getBodyInfo().updateIntensity(value);
        } else if (selectedMenu.id == MenuConst.MENU_RETOUCH) {
            if (selectedSubMenu != null && selectedSubMenu.id == MenuConst.MENU_SHRINK_AUTO) {
                getFaceRetouchInfo().setShrinkHeadSize(value);
            } else {
                // 双向项: 拖动条的[0,1]映射到强度[0.5,1]
                if (!isOneDirection()) {
                    value = 0.5f + 0.5f * value;
                }
                getFaceRetouchInfo().updateIntensity(value);
            }
        } else if (selectedMenu.id == MenuConst.MENU_MAKEUP) {
            if (selectedMakeup != null) {
                getCosmeticInfo().setMakeupIntensity(selectedMakeup.id, value);
                makeupIntensities.put(selectedMakeup.id, value);
            }
        }

        boolean isDefaultAll = isDefaultState(beautyTabId);
        setResetEnabled(!isDefaultAll);
        requestRefresh();
        saveAdjustState();
    }

    /**
     * Per-bean makeup intensities chosen in this panel, keyed by bean id; applyMakeup reapplies
     * them, and neither resetMakeup nor resetToDefault clears them.
     */
    private final Map<Integer, Float> makeupIntensities = new HashMap<>();

    // 刷新以下调节百分比
    private void refreshSeekBar() {
        // 默认隐藏
        setIntensityBarVisible(false);
        setMakeupBarVisible(false);
        if (selectedMenu == null) {
            return;
        }
        //美妆选中无效果项时不显示拖动条
        if (selectedMenu.id == MenuConst.MENU_MAKEUP && selectedMakeup != null && selectedMakeup.isNoneBean()) {
            return;
        }
        //未选中子项时不显示拖动条
        if (selectedMenu.id == MenuConst.MENU_BEAUTY && selectedSubMenu == null) return;
        if (selectedMenu.id == MenuConst.MENU_RETOUCH && selectedSubMenu == null)
            return;
        // At most one bar is shown: intensityBar for one-directional items and makeupBar
        // otherwise. Progress is the rounded intensity times max; for example, with max 100, a
        // retouch intensity of 0.65 maps back to (0.65 - 0.5) * 2 = 0.3 and shows 30.
        boolean oneDir = isOneDirection();
        setIntensityBarVisible(oneDir);
        setMakeupBarVisible(!oneDir);
        AdjustBubbleSeekBar seekBar = oneDir ? intensityBar : makeupBar;
        seekBar.setProgress(Math.round(getCurrentIntensity() * seekBar.getMax()));
    }

    /**
     * Reads the intensity that the visible bar should show, on the same [0,1] scale that
     * applyIntensity receives.
     */
    private float getCurrentIntensity() {
        if (selectedMenu == null) {
            return 0f;
        }
        if (selectedMenu.id == MenuConst.MENU_BEAUTY) {
            return getBeautyInfo().getIntensity();
        } else if (selectedMenu.id == MenuConst.MENU_BODY) {
            return getBodyInfo().getIntensity();
        } else if (selectedMenu.id == MenuConst.MENU_RETOUCH) {
            if (selectedSubMenu != null && selectedSubMenu.id == MenuConst.MENU_SHRINK_AUTO) {
                return getFaceRetouchInfo().shrinkHeadSize;
            }
            // 双向项: 强度[0.5,1]映射回拖动条的[0,1]
            if (isOneDirection()) {
                return getFaceRetouchInfo().getCurLeftIntensity();
            } else {
                // Inverse of the mapping in applyIntensity, for example 0.75 becomes (0.75 - 0.5)
                // * 2 = 0.5.
                return (getFaceRetouchInfo().getCurLeftIntensity() - 0.5f) * 2;
            }
        }
        if (selectedMenu.id == MenuConst.MENU_MAKEUP) {
            // For makeup, the intensity comes from the stored bean of the selected tab's group,
            // not from selectedMakeup; with no tab or no stored bean it is 0.
            if (selectedTab == null) {
                return 0f;
            }
            CosmeticInfo.MakeupInfo makeupInfo = getCosmeticInfo().findMakeupInfoByGroupId(selectedTab.id);
            if (makeupInfo == null || makeupInfo.makeupBean == null) {
                return 0f;
            }
            return getCosmeticInfo().getMakeupIntensity(makeupInfo.makeupBean.id);
        }
        return 0f;
    }

    /**
     * 此子项是否是单方向
     */
    private boolean isOneDirection() {
        // Beauty: every item except skin is one-directional. Body: only the neck and broad items.
        // Retouch: the FaceMenuBean flag, and false for a plain MenuBean or no item. Makeup, and
        // no category at all, count as one-directional; any other category counts as
        // two-directional.
        if (selectedMenu == null) {
            return true;
        }
        if (selectedMenu.id == MenuConst.MENU_BEAUTY) {
            if (selectedSubMenu == null) return true;
            return selectedSubMenu.id != MenuConst.MENU_BEAUTY_SKIN;
        } else if (selectedMenu.id == MenuConst.MENU_BODY) {
            if (selectedSubMenu == null) return true;
            return selectedSubMenu.id == MenuConst.MENU_NECK_AUTO || selectedSubMenu.id == MenuConst.MENU_BROAD_AUTO;
        } else if (selectedMenu.id == MenuConst.MENU_RETOUCH) {
            if (selectedSubMenu instanceof FaceMenuBean) {
                return ((FaceMenuBean) selectedSubMenu).isOneDir;
            }
        } else if (selectedMenu.id == MenuConst.MENU_MAKEUP) {
            return true;
        }
        return false;
    }

    // tab角标
    private void refreshEditedStates() {
        // Recomputes every sub menu's hasEdit from the infos and notifies only rows whose mark
        // changed: beauty rows through beautyAdapter, and retouch leaf rows through the visible
        // page's adapter only. A retouch tab is marked when any leaf under it is adjusted. Nothing
        // happens while the panel is hidden.
        if (!isShown()) {
            return;
        }
        if (menuBeans == null) {
            return;
        }
        BeautyInfo beautyInfo = getBeautyInfo();
        BodyInfo bodyInfo = getBodyInfo();
        FaceRetouchInfo faceInfo = getFaceRetouchInfo();

        MenuAdapter2 subAdapter = getFaceSubAdapter();
        for (MenuBean tab : menuBeans) {
            if (tab.subMenuBeans == null) {
                continue;
            }
            for (MenuBean menu : tab.subMenuBeans) {
                boolean hasEdit = menu.hasEdit;
                // Cleared before recomputing, so a retouch tab with no leaves falls through the
                // continue below and stays unmarked.
                menu.hasEdit = false;
                if (tab.id == MenuConst.MENU_BEAUTY) {
                    if (beautyInfo != null && beautyInfo.isAdjusted(menu.id)) {
                        menu.hasEdit = true;
                    }
                } else if (tab.id == MenuConst.MENU_BODY) {
                    if (bodyInfo != null && bodyInfo.isAdjust(menu.id)) {
                        menu.hasEdit = true;
                    }
                } else if (tab.id == MenuConst.MENU_RETOUCH) {
                    if (menu.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean subMenu : menu.subMenuBeans) {
                        boolean subHasEdit = subMenu.hasEdit;
                        subMenu.hasEdit = faceInfo != null && faceInfo.isAdjust(subMenu.id);
                        if (subMenu.hasEdit) {
                            menu.hasEdit = true;
                        }
                        if (subHasEdit != subMenu.hasEdit && subAdapter != null) {
                            subAdapter.notifyItemChanged(subAdapter.indexOfItem(subMenu));
                        }
                    }
                }
                if (hasEdit != menu.hasEdit && tab.id == MenuConst.MENU_BEAUTY) {
                    beautyAdapter.notifyItemChanged(beautyAdapter.indexOfItem(menu));
                }
            }
        }

    }

    private MenuAdapter2 getFaceSubAdapter() {
        // Returns null until the pager exists and its current page has a MenuAdapter2, so callers
        // must null-check the result.
        if (pager == null) {
            return null;
        }
        View view = getCurrentPageView();
        if (view instanceof SmartRecyclerView) {
            SmartRecyclerView recyclerView = (SmartRecyclerView) view;
            if (recyclerView.getAdapter() instanceof MenuAdapter2) {
                return (MenuAdapter2) recyclerView.getAdapter();
            }
        }
        return null;
    }

    public void restoreTab() {
        // An id missing from menuBeans gives -1, which Math.max turns into 0, the first tab.
        int tabIndex = indexOfMenuBean(beautyTabId);
        tabIndex = Math.max(tabIndex, 0);
        selectTab(tabIndex);
    }

    public boolean isAllDefault(){
        // Only beauty and body are checked. A category missing from menuBeans, or one with no sub
        // menus, counts as default; retouch and makeup are not considered.
        MenuBean beautyMenuBean = findMenuBean(menuBeans, MenuConst.MENU_BEAUTY);
        boolean isDefaultBeauty = beautyMenuBean == null || beautyMenuBean.subMenuBeans == null || CameraEditDataHelper.isDefaultBeauty(beautyInfo);
        MenuBean bodyMenuBean = findMenuBean(menuBeans, MenuConst.MENU_BODY);
        boolean isDefaultBody = bodyMenuBean == null || bodyMenuBean.subMenuBeans == null || CameraEditDataHelper.isDefaultBody(bodyInfo);
        return isDefaultBeauty && isDefaultBody;
    }

    @Override
    public void onStop() {
        // Records cosmetic use only when some makeup is applied at the time the panel stops.
        if (getCosmeticInfo().isAdjust()) {
            FeatureFlags.cosmeticUsed = true;
        }
    }

    public void onRelease() {
    }

    public boolean isAdjustable() {
        return true;
    }

    boolean hasBeautyChanges() {
        return !getBeautyInfo().isDefault();
    }

    public boolean hasFaceChanges() {
        return !getFaceRetouchInfo().isDefault();
    }

    /**
     * 面板上是否存在需要Pro权限的项
     */
    @Override
    public boolean isBlocking() {
        // Returns true only when some used item needs pro and VipManager reports the feature as
        // not open. The menus are found by the raw ids 7, 1 and 24, and makeup counts only when it
        // is adjusted and holds pro info.
        if (menuBeans == null || menuBeans.size() <= 0) {
            return false;
        }
        boolean blocked = false;
        BeautyInfo beautyInfo = getBeautyInfo();
        BodyInfo bodyInfo = getBodyInfo();
        FaceRetouchInfo faceRetouchInfo = getFaceRetouchInfo();
        CosmeticInfo cosmeticInfo = getCosmeticInfo();
        MenuBean beautyMenu = findMenuBean(menuBeans, 7);
        if (beautyMenu != null && beautyInfo.checkUsedPro(beautyMenu.subMenuBeans)) {
            blocked = true;
        }
        MenuBean bodyMenu = findMenuBean(menuBeans, 1);
        if (bodyMenu != null) {
            // The short-circuit skips later pro checks once an earlier one has already set
            // blocked.
            blocked = blocked || bodyInfo.checkUsedPro(bodyMenu.subMenuBeans);
        }
        MenuBean faceMenu = findMenuBean(menuBeans, 24);
        if (faceMenu != null) {
            blocked = blocked || faceRetouchInfo.checkUsedPro(faceMenu.subMenuBeans);
        }
        // 美妆
        blocked = blocked || (cosmeticInfo.isAdjust() && cosmeticInfo.hasProInfo());

        if (beautyAdapter != null) {
            //筛选选中+刷新子条目PRO标签
            beautyAdapter.notifyDataSetChanged();
        }
        return blocked && !VipManager.getInstance().isFeatureOpen();
    }

    void onFaceDetectFailed() {
        showNetError();
    }

    private void showNetError() {
        // Shows the network error toast only while the panel is shown.
        if (isShown()) {
            ToastUtils.showTextNow(getString(R.string.net_error));
        }
    }
}
