/*
 * Runs the tattoo tool of the image editor. Tattoo groups load on a background thread into a
 * horizontal sticker list and a group tab bar. A chosen sticker becomes a StickerView inside a
 * StickerHolderView laid over the image. Every edit (blend, brighten, rotation, flips, eraser or
 * paint mask) is written into the first StickerItemInfo of the current round's RoundStickerInfo,
 * which RoundPool holds. Snapshots of that round are pushed onto the step stack for undo and redo.
 * Rendering goes through the editor's sticker effect: each view's canvas bitmap is uploaded as a
 * texture, and a map from image name to texture id is handed to the effect on its worker thread.
 * onShow must run before the holder exists, and restoreVisibility tears it down again.
 */
package com.weltetec.xt.activity.image.panel;

import app.view.BubbleTextFormatter;
import app.prefs.DebugConfig;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.transition.TransitionManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.StickerAdapter;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStickerInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;
import com.weltetec.xt.view.manual.sticker.StickerHolderView;
import com.weltetec.xt.view.manual.sticker.StickerView;
import com.prilaren.album.view.SmartRecyclerView;

import app.ui.adapter.MenuPanelHost;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.billing.EventReporter;
import app.billing.StickerCache;
import app.billing.TextureRenderer;
import app.billing.VipManager;
import app.ui.binding.TattooPanelBindingLayout;
import app.filter.round.MagnifierRenderer;
import app.filter.round.RoundStickerEffect;
import app.edit.panel.RoundEditBase;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressLint("NonConstantResourceId")
public class EditTattooPanel extends RoundEditBase<RoundStickerInfo> {
    /**
     * Panel root. applyPage starts a delayed transition on it when a page change is animated.
     */
    public ConstraintLayout container;

    /**
     * Index 0 of pageViews, so it is visible exactly when page is STICKER.
     */
    public ConstraintLayout stickerLayout;
    /**
     * Index 1 of pageViews, shown on the EDIT page.
     */
    public ConstraintLayout editLayout;

    /**
     * Shown only while the current menu is the reshape entry.
     */
    public LinearLayout reshapeLayout;
    /**
     * Shown only while the current menu is the pencil (eraser/paint) entry.
     */
    public LinearLayout eraseLayout;
    /**
     * Shown only while the current menu is the rotate entry.
     */
    public LinearLayout rotateLayout;

    /**
     * Not from the binding: initSeekBars creates it once and adds it to the activity's root
     * layout. Like editBlendSeekBar, it drives the selected sticker's blend.
     */
    public AdjustBubbleSeekBar bubbleSeekBar;
    public AdjustBubbleSeekBar editBlendSeekBar;
    public AdjustBubbleSeekBar brightenSeekBar;
    /**
     * Maps progress 0..100 linearly onto the brush radius range EditConst.STICKER_MIN..STICKER_MAX
     * for the eraser or the paint brush.
     */
    public AdjustBubbleSeekBar eraserSeekBar;
    /**
     * Sets the blur of whichever brush is active: the eraser when the pencil menu state is 0,
     * otherwise the paint brush.
     */
    public AdjustBubbleSeekBar blurSeekBar;
    public AdjustBubbleSeekBar rotateXSeekBar;
    public AdjustBubbleSeekBar rotateYSeekBar;

    public SmartRecyclerView stickerRecycler;
    public SmartRecyclerView groupRecycler;
    public RecyclerView editMenuRecycler;
    public ImageView noneButton;
    public ImageView eraserIcon;

    /**
     * Current page. Its ordinal indexes pageViews, and cancel and confirm branch on it.
     */
    public PAGE page = PAGE.STICKER;

    /**
     * Shows stickers either grouped (setData) or as a flat collected or last-edit list
     * (setStickerList).
     */
    public StickerAdapter stickerAdapter;
    public ResTabAdapter<StickerGroup> groupAdapter;
    public MenuPanelHost menuAdapter;

    public StickerConfigManager.STICKER_TYPE stickerType = StickerConfigManager.STICKER_TYPE.TATTOO;
    /**
     * Last selected tool menu. Several checks return early while it is null. When its id is
     * MENU_STICKER_PENCIL it is cast to AttachableMenu to read its state.
     */
    public MenuBean currentMenu;
    public SmartLinearLayoutManager stickerLayoutManager;
    public SmartLinearLayoutManager groupLayoutManager;
    /**
     * Filled by loadStickerConfig on a background thread. It stays null until then, so group
     * lookups and applyFeatureIntent wait for applyStickerLists.
     */
    public List<StickerGroup> groups;
    /**
     * Mutated by toggleCollect. New favourites go to the front, and the list holds at most 10.
     */
    public List<StickerBean> collectedBeans;
    public List<StickerBean> lastEditBeans;
    /**
     * Created by ensureStickerHolder in onShow and set back to null by removeStickerHolder after
     * restoreVisibility. Methods that can run outside that window check it for null.
     */
    public StickerHolderView stickerHolder;
    /**
     * True while the sticker list shows favourites. Group auto-selection from scrolling and from
     * sticker selection is skipped then.
     */
    public boolean collectedMode;
    /**
     * True while the list shows last-edited stickers. onStickerReady then restores each sticker's
     * saved blend and brighten.
     */
    public boolean lastEditMode;
    /**
     * Set from the loaded last-edit list. When true, tab position 0 is the last-edit tab.
     */
    public boolean hasLastEdit;
    /**
     * Views switched by applyPage, in PAGE ordinal order.
     */
    public List<View> pageViews;

    // 记录编辑信息
    public RoundStickerInfo currentInfo;
    /**
     * Checked by handleMenuSelection. Code that resets the menu to position 0 clears it around the
     * callSelectPosition call.
     */
    public boolean menuCallbackEnabled = true;
    public TextView titleView;
    public ImageView cancelButton;
    public ImageView confirmButton;

    public TattooPanelBindingLayout binding;

    /**
     * Passes the face info type up to the base panel.
     */
    public EditTattooPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getLayoutId() {
        // Returns the id of the stub that inflates this panel's layout.
        return R.id.stub_tattoo_panel;
    }

    @Override
    public void onViewCreated() {
        // Binding fields are copied first because initViews and the seek bar setup read them. The
        // title, cancel and confirm views come from the activity rather than from this layout.
        binding = TattooPanelBindingLayout.bind(contentView);
        container = binding.container;

        stickerLayout = binding.clTattooSticker;
        editLayout = binding.llTattooEdit;

        reshapeLayout = binding.llTattooReshape;
        eraseLayout = binding.llTattooErase;
        rotateLayout = binding.llTattooRotate;

        brightenSeekBar = binding.sbTattooBrighten;
        editBlendSeekBar = binding.sbTattooEditBlend;
        eraserSeekBar = binding.sbTattooEraser;
        blurSeekBar = binding.sbTattooBlur;
        rotateXSeekBar = binding.sbTattooRotateX;
        rotateYSeekBar = binding.sbTattooRotateY;

        stickerRecycler = binding.rvTattooSticker;
        groupRecycler = binding.rvTattooTab;

        editMenuRecycler = binding.rvTattooEditMenus;
        eraserIcon = binding.ivTattooEraser;
        noneButton = binding.ivTattooNone;
        // The "none" button removes the current sticker through deselectSticker.
        noneButton.setOnClickListener(this::onNoneClick);
        titleView = activity.titleView;
        cancelButton = activity.cancelButton;
        confirmButton = activity.confirmButton;
        // initViews needs the recyclers and seek bars bound above. bindClickListeners needs the
        // activity buttons taken just before.
        initViews();
        bindClickListeners();
        boolean debugMode = DebugConfig.isDebugEnabled();
    }

    @Override
    public void initEditView() {
        // Skipped until the editor exists. Otherwise it passes -1 as the effect's info index.
        if (imageEditor != null) {
            imageEditor.getStickerEffect().setInfoIndexAsync(-1);
        }
    }

    public final void initViews() {
        // The order must match PAGE: STICKER is ordinal 0 for stickerLayout, EDIT is ordinal 1 for
        // editLayout.
        pageViews = Arrays.asList(new View[]{stickerLayout, editLayout});
        initAdapters();
        initSeekBars();
    }

    public final void initSeekBars() {
        // Created only on the first call. The width is MATCH_PARENT (-1) and the height
        // WRAP_CONTENT (-2). The bar is centred vertically on the bottom bar and runs from the
        // parent start (constraint id 0) to the bottom bar's end, with 89dp and 50dp margins.
        if (bubbleSeekBar == null) {
            bubbleSeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            bubbleSeekBar.adjustBubbleOffset(getBubbleOffset());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-1, -2);
            layoutParams.topToTop = activity.bottomBar.getId();
            layoutParams.bottomToBottom = activity.bottomBar.getId();
            layoutParams.endToEnd = activity.bottomBar.getId();
            layoutParams.startToStart = 0;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(89.0F));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(50.0F));
            activity.rootLayout.addView(bubbleSeekBar, layoutParams);
            bubbleSeekBar.setSeekBarListener(seekBarListener);
            bubbleSeekBar.setProgress(100);
            // Starts hidden. updateControlsVisibility shows it once a sticker is selected on the
            // sticker page.
            bubbleSeekBar.setVisibility(View.INVISIBLE);
        }
        // Runs after the creation block because resetSeekBars sets progress on bubbleSeekBar.
        resetSeekBars();
        // The listener is attached again on every call, including calls that reuse an existing
        // bubble bar.
        bubbleSeekBar.setSeekBarListener(seekBarListener);
        editBlendSeekBar.setSeekBarListener(seekBarListener);
        brightenSeekBar.setSeekBarListener(seekBarListener);
        blurSeekBar.setSeekBarListener(seekBarListener);
        eraserSeekBar.setSeekBarListener(seekBarListener);
        rotateYSeekBar.setSeekBarListener(seekBarListener);
        rotateXSeekBar.setSeekBarListener(seekBarListener);
        // Returns early until a menu and the holder exist, so the first call from onViewCreated
        // only takes effect later.
        updateControlsVisibility();
    }

    @Override
    public void onResume() {
        // Redraws the selected sticker when the activity resumes. It does nothing while the holder
        // is absent.
        invalidateSelected();
    }


    public final void initAdapters() {
        initStickerRecyclers();
        initMenuAdapter();
    }

    public final void bindClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    public final void scrollStickersTop() {
        RecyclerView recyclerView = stickerRecycler;
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Runs only once both adapters exist. The two scrolls are posted so they run after the layout
     * pass that notifyDataSetChanged triggers.
     */
    public final void refreshGroupsIfReady() {
        if (stickerAdapter != null && groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
            syncSelectionState();
            stickerRecycler.post(this::scrollStickersToStart);
            groupRecycler.post(this::scrollGroupsToStart);
        }
    }

    private void scrollStickersToStart() {
        stickerRecycler.scrollToLeft(0);
    }

    private void scrollGroupsToStart() {
        groupRecycler.scrollToLeft(0);
    }

    public final void updateControlsVisibility() {
        // Each branch below uses the bubble bar, the menu and the holder, so nothing happens until
        // all three exist.
        if (bubbleSeekBar == null || currentMenu == null || stickerHolder == null) {
            return;
        }
        // The blend bubble shows only when a sticker is selected and the sticker page is active.
        // On the edit page, editBlendSeekBar takes its place.
        bubbleSeekBar.setVisibility(stickerHolder.getSelectedSticker() != null && isStickerPage() ? View.VISIBLE : View.INVISIBLE);
        // The icon shows the eraser while the pencil menu is in state 0 and the brush otherwise.
        eraserIcon.setImageResource(isEraserActive() ? R.drawable.body_icon_eraser : R.drawable.body_icon_brush);
        eraseLayout.setVisibility(currentMenu.id == MenuConst.MENU_STICKER_PENCIL ? View.VISIBLE : View.INVISIBLE);
        reshapeLayout.setVisibility(currentMenu.id == MenuConst.MENU_STICKER_RESHAPE ? View.VISIBLE : View.INVISIBLE);
        rotateLayout.setVisibility(currentMenu.id == MenuConst.MENU_STICKER_ROTATE ? View.VISIBLE : View.INVISIBLE);
    }

    public final boolean isStickerPage() {
        return page == PAGE.STICKER;
    }

    private void onNoneClick(View view) {
        deselectSticker();
    }

    private void onCancelClick(View view) {
        // On the edit page, cancel only leaves the edit page and reverts it. On the sticker page,
        // it hands cancellation of the whole tool to the activity.
        if (page == PAGE.EDIT) {
            cancelEdit();
        } else {
            activity.clickOpCancel();
        }
    }

    // 取消编辑
    public void cancelEdit() {
        // saveEditState restores the round from the snapshot taken when the edit page opened. The
        // holder then leaves edit mode, the page switches back and the menu returns to its first
        // entry without a user callback.
        setDefaultInterceptDelay();
        saveEditState();
        stickerHolder.applyEditMode(false);
        switchPage(PAGE.STICKER);
        menuCallbackEnabled = false;
        menuAdapter.callSelectPosition(0);
        menuCallbackEnabled = true;
        refreshSeekBars();
        updateUndoRedo();
    }

    /**
     * Collects the image names of the current sticker views and rebuilds the round items from
     * currentInfo, keeping only matching names. Names are added only while the stack's current
     * step carries a round with edit info; otherwise the set stays empty and updateStickerItems
     * keeps no items.
     */
    public final void saveEditState() {
        Set<String> stickerNameSet = new HashSet<>();
        for (StickerView stickerView : stickerHolder.getStickerViewList()) {
            if (stepStack.getCurrent() != null && stepStack.getCurrent().round != null && stepStack.getCurrent().round.editInfo != null)
                stickerNameSet.add(stickerView.stickerBean.imageName);
        }
        // Order matters: the round data is rebuilt first, pushed into the views, and only then are
        // mask paths compared against the views.
        updateStickerItems(stickerNameSet);
        applyStickerItems();
        refreshMasks();
    }

    private void onConfirmClick(View view) {
        // On the edit page, confirm keeps the edits and leaves the page. On the sticker page, the
        // activity finishes the tool.
        if (page == PAGE.EDIT) {
            confirmEdit();
        } else {
            activity.clickOpDone();
        }
    }

    // 确定编辑
    public void confirmEdit() {
        // Unlike cancelEdit, no saveEditState runs, so the values edited on the edit page stay in
        // the round.
        setDefaultInterceptDelay();
        stickerHolder.applyEditMode(false);
        switchPage(PAGE.STICKER);
        menuCallbackEnabled = false;
        menuAdapter.callSelectPosition(0);
        menuCallbackEnabled = true;
        refreshSeekBars();
        updateUndoRedo();
    }

    /**
     * Every sticker view receives the round's first item info. Views without vertices, or a round
     * without items, are left untouched.
     */
    public final void applyStickerItems() {
        for (int i = 0; i < stickerHolder.getStickerViewList().size(); i++) {
            RoundStickerInfo roundInfo = getRoundInfo();
            StickerView stickerView = stickerHolder.getStickerViewList().get(i);
            if (roundInfo != null && stickerView != null && stickerView.vertices != null && currentMenu != null && roundInfo.getFirstStickerItemInfo() != null) {
                stickerView.applyStickerItemInfo(roundInfo.getFirstStickerItemInfo());
            }
        }
    }

    /**
     * For each view, a mask path that differs from the view's path is loaded and rendered
     * asynchronously. When the path is unchanged, only the last view forces a full texture sync.
     * For example, with two unchanged views only index 1 schedules the sync.
     */
    public final void refreshMasks() {

        for (int i = 0; i < stickerHolder.getStickerViewList().size(); i++) {
            RoundStickerInfo roundInfo = getRoundInfo();
            StickerView stickerView = stickerHolder.getStickerViewList().get(i);
            if (stickerView != null) {
                RoundStickerInfo.StickerItemInfo itemInfo = roundInfo.getFirstStickerItemInfo();
                if (itemInfo != null) {
                    if (!TextUtils.equals(itemInfo.maskFilePath, stickerView.maskFilePath)) {
                        // Copied into an effectively final local so the callback lambda can
                        // capture the loop position.
                        int index = i;
                        StickerCache.loadBitmapAsync(itemInfo.maskFilePath, (path, bitmap) -> applyStickerMask(stickerView, itemInfo, index, path, bitmap));
                    } else {
                        if (i == stickerHolder.getStickerViewList().size() - 1) {
                            scheduleSyncStickers(true, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored once the panel is hidden. The view's path is set before rendering so a later
     * comparison sees it as current.
     */
    private void applyStickerMask(StickerView stickerView, RoundStickerInfo.StickerItemInfo itemInfo, int index, String path, Bitmap maskBitmap) {
        if (!isViewVisible()) {
            return;
        }
        stickerView.maskFilePath = itemInfo.maskFilePath;
        imageEditor.getStickerEffect().renderStickerAsync(itemInfo, maskBitmap, () -> postStickerReady(index));
    }

    /**
     * Moves the effect's completion callback onto the UI thread before the holder is read.
     */
    private void postStickerReady(int index) {
        ThreadUtils.runOnUiThread(() -> onStickerIndexReady(index));
    }

    /**
     * Only the callback for the last view index forces the full sync. This matches the rule
     * refreshMasks uses for unchanged paths.
     */
    private void onStickerIndexReady(int index) {
        if (isActivityInvalid()) return;
        if (index == stickerHolder.getStickerViewList().size() - 1) {
            scheduleSyncStickers(true, true);
        }
    }

    @Override
    public void onShow() {
        // Order matters. The effect is pointed at this round, the holder is created before any
        // call that uses it, and the page and modes are reset. The effect is enabled, an initial
        // step is pushed, the texture renderer is initialised on the GL thread, and a fresh edit
        // info replaces the round's. Only then does config loading start.
        super.onShow();
        StickerConfigManager.setCurrentType(StickerConfigManager.STICKER_TYPE.TATTOO);
        loadTattooRound();
        ensureStickerHolder();
        collectedMode = false;
        lastEditMode = false;
        applyPage(PAGE.STICKER, false);
        setHolderVisible(true);
        stickerHolder.resetDefaults();
        imageEditor.getStickerEffect().setEnabledSync(true);
        pushCurrentStep();
        initTextureAsync();
        createEditInfo();
        loadStickerConfigAsync();

        // The menu reset runs with menuCallbackEnabled off so the programmatic selection skips
        // that check. applyFeatureIntent usually returns here because groups load later;
        // applyStickerLists calls it again.
        updateControlsVisibility();
        menuCallbackEnabled = false;
        menuAdapter.callSelectPosition(0);
        menuCallbackEnabled = true;
        scrollStickersTop();
        refreshGroupsIfReady();
        applyFeatureIntent();
    }

    public final void notifyActivity() {
        // Tells the activity whether any tattoo in the pool needs the paid tier.
        activity.updateProState(20, hasProStickers());
    }

    public final boolean hasProStickers() {
        // Always false once the VIP feature is open. Otherwise every tattoo round in the pool is
        // scanned, not just the current one.
        if (VipManager.getInstance().isFeatureOpen()) {
            return false;
        }
        List<StickerBean> poolBeans = getPoolStickerBeans();
        for (StickerBean bean : poolBeans) {
            if (bean != null && bean.proBean()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPreviewing() {
        return hasProStickers();
    }

    public final void selectGroupForBean(StickerBean stickerBean) {
        // Selects the first group whose name equals the bean's group name. Opening a new pack
        // records it as seen and redraws the tabs so the badge clears.
        for (int i = 0; i < groups.size(); i++) {
            if (stickerBean != null && groups.get(i) != null && groups.get(i).name != null && groups.get(i).name.equals(stickerBean.groupName)) {
                StickerGroup group = groups.get(i);
                if (group != null && group.newPack) {
                    NewPackManager.addByKey(group.type, group.name);
                    groupAdapter.notifyDataSetChanged();
                }
                selectGroupItem(groups.get(i));
                break;
            }
        }
    }

    public final void initTextureAsync() {
        // TextureRenderer.init runs on the editor's GL thread, and nothing happens while the
        // editor is null.
        if (imageEditor != null) {
            imageEditor.runOnGlThread(this::initTextureRenderer);
        }
    }

    private void initTextureRenderer() {
        TextureRenderer.init(activity.getZoomController());
    }

    public final void initStickerRecyclers() {
        ((SimpleItemAnimator) stickerRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        stickerLayoutManager = new SmartLinearLayoutManager(activity);
        stickerLayoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
        stickerRecycler.setLayoutManager(stickerLayoutManager);
        stickerAdapter = new StickerAdapter(true);
        stickerRecycler.setAdapter(stickerAdapter);
        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
        groupAdapter = new ResTabAdapter<StickerGroup>() {
            @Override
            public String getName(StickerGroup group) {
                // Tab labels come from the group's language-specific display name.
                return group.getDisplayNameByLanguage();
            }
        };
        groupAdapter.itemMargin = ScreenUtils.dpToPx(2.0F);
        ((SimpleItemAnimator) groupRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        groupRecycler.setSpeed(0.5f);
        groupRecycler.setLayoutManager(groupLayoutManager);
        groupRecycler.setAdapter(groupAdapter);
        stickerAdapter.setSelectListener(stickerSelectListener);
        groupAdapter.setListener(groupListener);
        // When scrolling changes state in grouped mode, the group of the middle visible sticker is
        // highlighted. For example, first visible 4 and last visible 10 give centre 7. The flat
        // collected and last-edit lists have no groups, so they are skipped.
        stickerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager &&
                        (!collectedMode && !lastEditMode)) {
                    LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                    int center = ((manager.findLastVisibleItemPosition() + manager.findFirstVisibleItemPosition()) / 2);
                    StickerGroup group = stickerAdapter.getGroupAt(center);
                    if (group != null) {
                        selectGroupItem(group);
                    }

                }
            }
        });
    }

    public final void initMenuAdapter() {
        // menuSelectListener records the item in currentMenu before selection. initMenus then sets
        // menuListener after loading the data.
        menuAdapter = new MenuPanelHost();
        menuAdapter.setListener(menuSelectListener);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        editMenuRecycler.setLayoutManager(manager);
        editMenuRecycler.setItemAnimator(null);
        editMenuRecycler.setAdapter(menuAdapter);
        initMenus();
    }

    public final void initMenus() {
        // Adds five entries: reshape, rotate, the pencil (an AttachableMenu with eraser and paint
        // states), and two NotClickableMenu flips. The first entry starts selected.
        List<MenuBean> menuItems = new ArrayList<>(3);
        menuItems.add(new MenuBean(MenuConst.MENU_STICKER_RESHAPE, getString(R.string.menu_sticker_adjust), R.drawable.xt_selector_transform_menu,"reshape"));//美形
        menuItems.add(new MenuBean(MenuConst.MENU_STICKER_ROTATE, getString(R.string.menu_sticker_rotate), R.drawable.xt_selector_rotate_menu,"rotate"));//旋转
        menuItems.add(new AttachableMenu(MenuConst.MENU_STICKER_PENCIL, getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu,
                getString(R.string.menu_smooth_eraser), R.drawable.xt_selector_eraser_menu2,
                getString(R.string.menu_sticker_paint), R.drawable.xt_selector_paint_menu, false,"eraser"));//橡皮擦
        menuItems.add(new NotClickableMenu(MenuConst.MENU_STICKER_HORIZONTAL, getString(R.string.menu_sticker_horizontal), R.drawable.xt_selector_horizontal_menu,"horizontal"));//横向镜像翻转
        menuItems.add(new NotClickableMenu(MenuConst.MENU_STICKER_VERTICAL, getString(R.string.menu_sticker_vertical), R.drawable.xt_selector_vertical_menu,"vertical"));//纵向镜像翻转
        menuAdapter.setData(menuItems);
        menuAdapter.setSelectedItem(menuItems.get(0));
        menuAdapter.setListener(menuListener);
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean fromUser) {
            // Stores the item before the adapter applies the selection and always allows it.
            currentMenu = item;
            return true;
        }
    };

    public final SelectableAdapter.SelectionListener<StickerGroup> groupListener = this::handleGroupSelection;

    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = this::handleMenuSelection;

    public boolean handleMenuSelection(int position, MenuBean item, boolean fromUser) {
        if (menuCallbackEnabled) {
            MenuBean menu = currentMenu;
            if (menu.id == MenuConst.MENU_STICKER_PENCIL) {
                int state = ((AttachableMenu) menu).state;
            }
        }
        int id = item.id;
        // The flip entries act once on the selected sticker and return before currentMenu changes,
        // so the active tool panel stays as it was.
        if (id == MenuConst.MENU_STICKER_VERTICAL || id == MenuConst.MENU_STICKER_HORIZONTAL) {
            applyStickerFlip(id == MenuConst.MENU_STICKER_VERTICAL, id == MenuConst.MENU_STICKER_HORIZONTAL);
            return true;
        }
        currentMenu = item;
        updateControlsVisibility();
        // Seek bars are reloaded from the round only for user taps. Programmatic resets leave
        // their values alone.
        if (fromUser) {
            refreshSeekBars();
        }
        updateUndoRedo();
        // Turns mask drawing on or off for the selected sticker to match the new menu.
        applySelectedStickerState();
        return true;
    }

    public boolean handleGroupSelection(int position, StickerGroup group, boolean fromUser) {
        // The tab strip is updated first. Tab 0 with last edits shows the last-edit list. A null
        // group (the collection tab) shows favourites. A real group restores the grouped data only
        // if a flat list was showing. For example, hasLastEdit true and position 0 enter
        // lastEditMode once; a repeat tap changes nothing.
        selectGroup(position, group, false, fromUser);
        if (hasLastEdit && position == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                collectedMode = false;
                stickerAdapter.setStickerList(lastEditBeans);
            }
            return true;
        }
        if (group == null && !collectedMode) {
            collectedMode = true;
            lastEditMode = false;
            stickerAdapter.setStickerList(collectedBeans);
            return true;
        }
        if (group != null && (collectedMode || lastEditMode)) {
            collectedMode = false;
            lastEditMode = false;
            stickerAdapter.setData(groups);
        }
        return true;
    }

    public final void selectGroup(int position, StickerGroup group, boolean smooth, boolean fromUser) {
        // A null group only moves the tab highlight. It has no stickers to jump to.
        if (group == null) {
            scrollGroupTo(position, smooth);
            return;
        }
        // A new pack is recorded as seen only on a user tap, not when scrolling selects it.
        if (group.newPack && fromUser) {
            NewPackManager.addByKey(group.type, group.name);
        }
        scrollToGroup(group, smooth);
        stickerAdapter.currentGroup = group;
        // Jumps the sticker list so the group's first sticker sits at the left edge.
        int stickerPosition = indexOfGroup(group);
        stickerLayoutManager.scrollToPositionWithOffset(stickerPosition, 0);
        updateControlsVisibility();
    }

    public final void applySelectedStickerState() {
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (stickerView == null) {
            return;
        }
        // The mask is drawn only under the pencil menu. The holder's eraserMode follows the menu
        // state, 0 meaning eraser, and the saved radius and blur of that brush are applied again.
        stickerView.setDrawMask(currentMenu.id == MenuConst.MENU_STICKER_PENCIL);
        if (currentMenu.id == MenuConst.MENU_STICKER_PENCIL) {
            stickerHolder.eraserMode = ((AttachableMenu) currentMenu).state == 0;
            if (isEraserActive()) {
                stickerHolder.applyEraserRadius(true, stickerHolder.eraserRadius);
                stickerHolder.applyEraserBlur(false, stickerHolder.eraserBlur);
            } else {
                stickerHolder.applyPaintRadius(true, stickerHolder.paintRadius);
                stickerHolder.applyPaintBlur(false, stickerHolder.paintBlur);
            }
        }
    }

    public final boolean isEraserActive() {
        // True only for the pencil menu in state 0. The cast is safe because the pencil entry is
        // built as AttachableMenu.
        return currentMenu != null && currentMenu.id == MenuConst.MENU_STICKER_PENCIL && ((AttachableMenu) currentMenu).state == 0;
    }

    public final boolean isEraserMenu() {
        return currentMenu != null && currentMenu.id == MenuConst.MENU_STICKER_PENCIL;
    }

    /**
     * Menu taps set only one of the two flags. After toggling, the round item is updated, a forced
     * sync without full re-upload is scheduled, and an undo step is pushed.
     */
    public final void applyStickerFlip(boolean vertical, boolean horizontal) {
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (currentMenu == null || stickerView == null) {
            return;
        }
        if (vertical) {
            stickerView.toggleVerticalFlip();
        }
        if (horizontal) {
            stickerView.toggleHorizontalFlip();
        }
        updateStickerItemInfo();
        scheduleSyncStickers(true, false);
        pushCurrentStep();
    }

    public void deselectSticker() {
        // Does nothing when no sticker is selected. Otherwise it behaves like selecting the "none"
        // entry.
        if (stickerHolder.getSelectedSticker() == null) {
            return;
        }
        applyStickerSelection(null);
    }

    public final void updateUndoRedo() {
        // Enables the activity's undo and redo buttons from this panel's step stack.
        StepStacker<FuncStep<RoundStickerInfo>> stacker = getStepStacker();
        activity.updateUndoRedo(stacker.hasPrev(), stacker.hasNext());
    }

    public AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags with a selected sticker change anything. The blend bars share one
            // setter, and the non-forced sync may be dropped while updates come too fast.
            if (fromUser && stickerHolder.getSelectedSticker() != null) {
                StickerView stickerView = stickerHolder.getSelectedSticker();
                if (seekBar == bubbleSeekBar || seekBar == editBlendSeekBar) {
                    setBlendProgress(stickerView, progress);
                } else if (seekBar == brightenSeekBar) {
                    setBrightenProgress(stickerView, progress);
                } else if (seekBar == blurSeekBar) {
                    setBlurProgress(stickerView, progress);
                } else if (seekBar == eraserSeekBar) {
                    setRadiusProgress(stickerView, progress);
                } else if (seekBar == rotateYSeekBar) {
                    setRotateYProgress(stickerView, progress);
                } else if (seekBar == rotateXSeekBar) {
                    setRotateXProgress(stickerView, progress);
                }
                stickerView.invalidate();
                updateStickerItemInfo();
                scheduleSyncStickers(false, false);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            StickerView stickerView = stickerHolder.getSelectedSticker();
            if (stickerView != null) {
                // Fixes the pivot before a drag starts, so rotation changes turn the sticker about
                // a stable point.
                stickerView.updatePivot();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Both rotation guides and the brush previews are hidden when the drag ends.
            clearSelectionFlags();
            // The eraser radius and blur bars only change brush settings, not the sticker, so they
            // push no undo step. Every other bar forces a sync, stores the item info and pushes a
            // step.
            if (seekBar != eraserSeekBar && seekBar != blurSeekBar) {
                scheduleSyncStickers(true, false);
                updateStickerItemInfo();
                pushStepTo(getStepStacker());
            }
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    public final void setBlendProgress(StickerView stickerView, int progress) {
        // Progress 0..100 becomes a 0..1 blend. For example, 75 gives 0.75.
        stickerView.blend = progress / 100f;
    }

    public final void setBrightenProgress(StickerView stickerView, int progress) {
        stickerView.brighten = progress / 100f;
    }

    public final void setBlurProgress(StickerView stickerView, int progress) {
        // The blur goes to the eraser or the paint brush depending on the pencil state.
        if (isEraserActive()) {
            stickerHolder.applyEraserBlur(true, progress / 100f);
        } else {
            stickerHolder.applyPaintBlur(true, progress / 100f);
        }
    }

    public final void setRadiusProgress(StickerView stickerView, int progress) {
        // Linear map from progress to radius. For example, 50 gives STICKER_MIN + (STICKER_MAX −
        // STICKER_MIN) / 2. refreshSeekBars applies the inverse.
        float radius = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100f;
        if (isEraserActive()) {
            stickerHolder.applyEraserRadius(false, radius);
        } else {
            stickerHolder.applyPaintRadius(false, radius);
        }
    }

    public final void setRotateYProgress(StickerView stickerView, int progress) {
        // The vertical guide stays visible until clearSelectionFlags runs when the drag stops.
        stickerView.showVerticalGuide = true;
        stickerView.setRotateY(progress / 100f);
    }

    public final void setRotateXProgress(StickerView stickerView, int progress) {
        stickerView.showHorizontalGuide = true;
        stickerView.setRotateX(progress / 100f);
    }

    private void scrollToBean(StickerBean bean) {
        // The offset, half the screen width minus 25dp, puts the item near the middle of the
        // screen.
        int position = stickerAdapter.items.indexOf(bean);
        stickerLayoutManager.scrollToPositionWithOffset(position, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F));
    }

    public final void selectGroupItem(StickerGroup stickerGroup) {
        scrollToGroup(stickerGroup, true);
    }

    public final void selectGroupIndex(int position) {
        scrollGroupTo(position, true);
    }

    public final List<StickerBean> getAllStickerBeans() {
        // Returns the beans of the sticker views in the holder right now.
        return collectStickerBeans();
    }

    public final List<StickerBean> collectStickerBeans() {
        List<StickerBean> stickerBeans = new ArrayList<>();
        // Returns an empty list while the holder does not exist.
        if (stickerHolder == null) {
            return stickerBeans;
        }
        for(StickerView view : stickerHolder.getStickerViewList()){
            stickerBeans.add(view.stickerBean);
        }
        return stickerBeans;
    }

    public final List<StickerBean> getPoolStickerBeans() {
        List<StickerBean> stickerBeans = new ArrayList<>();
        // Gathers the beans of every item in every tattoo round in the pool. Rounds without info
        // or items add nothing.
        for (EditRound<RoundStickerInfo> round : RoundPool.getInstance().getTattooEditRoundList()) {
            RoundStickerInfo editInfo = round.editInfo;
            if (editInfo != null && editInfo.stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo info : editInfo.stickerItemInfos) {
                    stickerBeans.add(info.stickerBean);
                }
            }
        }
        return stickerBeans;
    }

    /**
     * Uploads only the selected sticker's canvas, at its index, and records the texture under its
     * image name. It is called from a GL-thread task during mask drawing.
     */
    public final void saveStickerIndex() {
        if (stickerHolder == null) {
            return;
        }
        int selectedStickerIndex = stickerHolder.getSelectedStickerIndex();
        final StickerView stickerView = stickerHolder.getSelectedSticker();
        if (selectedStickerIndex >= 0 && stickerView != null) {
            // 获取最新的mask绘制到屏幕
            int textureId = TextureRenderer.renderBitmapById(stickerView.getCanvasBitmap(), selectedStickerIndex);
            imageEditor.getStickerEffect().indexByName.put(stickerView.stickerBean.imageName, textureId);
        }
    }

    public final void scheduleSyncStickers(boolean needForce, boolean index) {
        // Skip non-forced syncs while updates come in too quickly
        if (!TapGuard.allowTick(41L) && !needForce) {
            return;
        }
        // The second flag asks the worker to upload every sticker again, not only when the count
        // changed.
        imageEditor.getStickerEffect().postToWorker(() -> syncStickerIndexes(index));
    }

    private void syncStickerIndexes(boolean needSaveAll) {
        if (stickerHolder == null) {
            return;
        }
        // A new texture map is built when a full save is asked for or when the effect's map size
        // differs from the number of views. The map is handed over only if every view got a
        // texture (id other than -1). For example, with two views of which one fails, the size is
        // 1, not 2, and the old map stays.
        if (needSaveAll || imageEditor.getStickerEffect().indexByName.size() != stickerHolder.getStickerViewList().size()) {
            Map<String, Integer> keyValueMap = new HashMap<>();
            for (int i = 0; i < stickerHolder.getStickerViewList().size(); i++) {
                StickerView stickerView = stickerHolder.getStickerViewList().get(i);
                int textureId = TextureRenderer.renderBitmapById(stickerView.getCanvasBitmap(), i);
                if (textureId != -1) {
                    keyValueMap.put(stickerView.stickerBean.imageName, textureId);
                }
            }
            if (keyValueMap.size() == stickerHolder.getStickerViewList().size()) {
                imageEditor.getStickerEffect().setIndexMap(keyValueMap);
            }
        }
    }

    public final StickerAdapter.StickerSelectListener stickerSelectListener = new StickerAdapter.StickerSelectListener() {
        @Override
        public void onStickerReselected(StickerBean stickerBean) {
            // Tapping the already selected sticker opens the edit page. currentInfo keeps a copy
            // of the round so cancelEdit can restore it.
            if (!isViewVisible()) {
                return;
            }
            if (!isEditPage()) {
                menuAdapter.callSelectPosition(0);
            }
            currentInfo = getRoundInfo().instanceCopy();
            switchPage(PAGE.EDIT);
            stickerHolder.applyEditMode(true);
            refreshSeekBars();
        }

        @Override
        public void onStickerSelected(StickerBean stickerBean) {
            // A null bean stands for the entry that opens the tattoo picker screen, started with
            // request code 10096.
            if (stickerBean == null) {
                DownloadManageActivity.startTattooPicker(activity, 10096);
                return;
            }
            onStickerClicked(stickerBean);
        }

        @Override
        public void onStickerLongPressed(int position, StickerBean stickerBean) {
            // A long press adds or removes a favourite.
            toggleCollect(position, stickerBean);
        }
    };

    public final boolean isEditPage() {
        return page == PAGE.EDIT;
    }

    public final void switchPage(PAGE target) {
        // Switches pages without a transition.
        applyPage(target, false);
    }

    public final void applyPage(PAGE target, boolean useTransition) {
        // With a transition, the delayed transitions start before the page state changes so the
        // visibility changes below are animated.
        if (useTransition) {
            TransitionManager.beginDelayedTransition(container);
            TransitionManager.beginDelayedTransition(activity.rootLayout);
        }
        page = target;
        updateControlsVisibility();
        if (useTransition) {

            TransitionManager.beginDelayedTransition(activity.rootLayout);
        }
        for (int i = 0; i < pageViews.size(); i++) {
            View child = pageViews.get(i);
            // Only the view whose index equals the target ordinal stays visible. The other becomes
            // GONE.
            child.setVisibility(target.ordinal() == i ? View.VISIBLE : View.GONE);
        }
        updateTitle();
    }

    public final void updateTitle() {
        // Shows the tattoo title on the sticker page and the edit title on the edit page.
        PAGE currentPage = page;
        if (currentPage == PAGE.STICKER) {
            titleView.setText(getString(R.string.menu_tattoo));
        } else if (currentPage == PAGE.EDIT) {
            titleView.setText(getString(R.string.sticker_edit_tattoo));
        }
    }

    public final void saveRound(EditRound<RoundStickerInfo> round) {
        // The pool keeps its own copy. The panel adopts that copy as editRound only while it is
        // visible.
        EditRound<RoundStickerInfo> clone = round.instanceCopy();
        RoundPool.getInstance().addTattooRound(clone);
        if (isViewVisible()) {
            editRound = clone;
        }
    }

    public final void updateRound(EditRound<RoundStickerInfo> round) {
        // Expects the pool to hold a round with this id. Items are copied in from the step's copy,
        // or cleared when the step has none. The file path and bean list are then copied.
        EditRound<RoundStickerInfo> poolRound = RoundPool.getInstance().findTattooRound(round.id);
        RoundStickerInfo info = round.editInfo.instanceCopy();
        RoundStickerInfo.StickerItemInfo itemInfo = info.getFirstStickerItemInfo();
        if (itemInfo != null) {
            poolRound.editInfo.updateStickerItemInfo(itemInfo);
        } else {
            poolRound.editInfo.stickerItemInfos.clear();
        }
        RoundStickerInfo poolInfo = poolRound.editInfo;
        poolInfo.filePath = info.filePath;
        poolInfo.stickerBeanList = info.copySickerBeanList();
    }

    public final void restoreFromStep(FuncStep<RoundStickerInfo> step) {
        // With a real step, a missing current round is recreated from it, a round with the same id
        // is updated, and a different id changes nothing. A null step or a step without a round
        // deletes the current round and clears it.
        if (step != null && step.round != null) {
            EditRound<RoundStickerInfo> round = getCurrentRound(false);
            if (round == null) {
                saveRound(step.round);
            } else if (round.id == step.round.id) {
                updateRound(step.round);
            }
        } else {
            RoundPool.getInstance().deleteTattooRound(getEditId());
            clearCurrentRound();
        }
    }

    /**
     * Used while the panel is hidden. The step's round goes back into the pool, and its image is
     * identified again.
     */
    public final void restoreRoundStep(RoundStep<RoundStickerInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addTattooRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            startIdentify(roundImage.path);
        }
    }

    public final void undoRoundStep(RoundStep<RoundStickerInfo> step, RoundStep previousStep) {
        RoundStep.RoundImage roundImage;
        // Identifies the previous step's image again, or clears the pre-pass texture when there is
        // none. A null step removes all tattoo rounds; otherwise only the step's own round is
        // deleted.
        if (previousStep != null && (roundImage = previousStep.roundImage) != null) {
            startIdentify(roundImage.path);
        } else {
            imageEditor.getPrePass().clearTexture();
        }
        if (step == null) {
            RoundPool.getInstance().clearTattooRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteTattooRound(step.round.id);
        }
    }

    private void cancel() {
        // The current items' blend and brighten are remembered before the tool is left.
        saveLastEdits();
        setDefaultInterceptDelay();
    }

    @Override
    public void onExtrasLoaded(Map<String, Object> extras) {
        super.onExtrasLoaded(extras);
        // Waits until groups are loaded and the adapter and holder exist. Only a String extra
        // named tattooName is used.
        if (groups == null || stickerAdapter == null || stickerHolder == null) {
            return;
        }
        Object nameObj = extras.get("tattooName");
        String targetName = nameObj instanceof String ? (String) nameObj : null;
        if (targetName == null) {
            return;
        }
        // Marks the name as applied so applyFeatureIntent does not select it a second time.
        tattooNameApplied = true;
        // Posted so the scroll runs after the list has laid out.
        stickerRecycler.post(() -> scrollToStickerName(targetName));
    }

    /**
     * Once set, applyFeatureIntent returns immediately.
     */
    public boolean tattooNameApplied = false;

    private void revealStickerName(String name) {
        if (stickerAdapter != null) {
            // Scrolls the named sticker to the middle of the list and selects it through the
            // adapter.
            int position = stickerAdapter.indexOfStickerName(name);
            stickerRecycler.smoothScrollToMiddle(position);
            stickerAdapter.selectStickerByName(name);
        }
    }

    private void scrollToStickerName(String tattooName) {
        if (stickerAdapter != null) {
            int position = stickerAdapter.indexOfStickerName(tattooName);
            stickerRecycler.smoothScrollToMiddle(position);
            stickerAdapter.selectStickerByName(tattooName);
        }
    }

    public final void applyFeatureIntent() {
        // Applies the feature intent's tattooName once. It needs the loaded config, which is why
        // onShow and applyStickerLists both call it.
        if (tattooNameApplied) {
            return;
        }
        FeatureIntent intent = activity.editMedia.featureIntent;
        if (intent == null || intent.panelMap == null) {
            return;
        }
        if (groups == null || stickerAdapter == null || stickerHolder == null) {
            return;
        }
        Object nameObj = intent.panelMap.get("tattooName");
        String targetName = nameObj instanceof String ? (String) nameObj : null;
        if (targetName == null) {
            return;
        }
        tattooNameApplied = true;
        stickerRecycler.post(() -> revealStickerName(targetName));
    }

    public final boolean isStickerPresent() {
        // Has side effects both ways. An empty holder resets the page and controls; otherwise the
        // most recently added sticker is selected.
        if (stickerHolder.getStickerViewList().isEmpty()) {
            resetToStickerPage();
            return false;
        }
        stickerHolder.selectLatestSticker();
        return true;
    }

    public final void resetToStickerPage() {
        // Refreshes controls, seek bars and undo state, then returns to the sticker page.
        updateControlsVisibility();
        refreshSeekBars();
        updateUndoRedo();
        switchPage(PAGE.STICKER);
    }

    public final void syncSelectionState() {
        // The none button is selected when the round has no sticker. Otherwise the adapter
        // selection follows the round's bean, and its group is selected only in grouped mode.
        RoundStickerInfo.StickerItemInfo itemInfo = getFirstItem();
        boolean hasSelectedItem = itemInfo != null && itemInfo.stickerBean != null;
        noneButton.setSelected(!hasSelectedItem);
        if (hasSelectedItem) {
            if (!collectedMode && !lastEditMode) {
                selectGroupForBean(itemInfo.stickerBean);
            }
            stickerAdapter.setSelectedSticker(itemInfo.stickerBean);
        } else {
            stickerAdapter.setSelectedSticker(null);
        }
    }

    public final void syncSelectedInfo() {
        RoundStickerInfo.StickerItemInfo itemInfo = getFirstItem();
        StickerView stickerView = stickerHolder.getSelectedSticker();
        // Makes the holder match the round. No item and no view leaves things alone. A missing
        // item removes the views. The same bean just receives the item. A different bean replaces
        // the views with a new sticker that receives the item.
        if (itemInfo != null || stickerView != null) {
            if (itemInfo == null) {
                clearStickerViews();
            } else if (stickerView != null && Objects.equals(itemInfo.stickerBean, stickerView.stickerBean)) {
                stickerView.applyStickerItemInfo(itemInfo);
            } else {
                clearStickerViews();
                stickerHolder.addSticker(itemInfo.stickerBean, false);
                stickerHolder.getSelectedSticker().applyStickerItemInfo(itemInfo);
            }
        }
    }

    public final void updateProgressFromSelection() {
        // Shows the bubble at the bean's intensityPro when a sticker is selected and hides it
        // (GONE) otherwise.
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (stickerView != null && stickerView.stickerBean != null) {
            bubbleSeekBar.setVisibility(View.VISIBLE);
            bubbleSeekBar.setProgress(stickerView.stickerBean.intensityPro);
            return;
        }
        bubbleSeekBar.setVisibility(View.GONE);
    }

    public final void setConfirmEnabled(boolean enabled) {
        // Cancel and confirm are switched together so neither can be pressed while a mask export
        // runs.
        cancelButton.setEnabled(enabled);
        confirmButton.setEnabled(enabled);
    }

    public final BaseMaskControlView.MaskControlListener maskControlListener = new BaseMaskControlView.MaskControlListener() {

        // Cleared by onDrawEnd and set again by onFinish. finished and preview follow the start
        // and finish callbacks.
        public boolean canDraw = true;
        public boolean finished = false;
        public boolean preview = false;

        @Override
        public void onDrawStart() {
            // The magnifier is turned on when a stroke starts.
            imageEditor.getMagnifier().setEnabled(true);
        }

        @Override
        public void onDrawEnd() {
            // Copies the holder's eraser or paint mode into the round item when a stroke ends.
            syncEraserFlag();
            canDraw = false;
        }

        @Override
        public void onDrawPreview(boolean finished, float[] posRegion) {
            // finished is the view's show flag: true while the stroke is drawn, false once it ends.
            // && binds tighter than ||. This returns when the holder is gone, or when an
            // intermediate event follows too soon after the previous tap.
            if (!TapGuard.allowTick(41L) && finished || stickerHolder == null) {
                return;
            }
            // The activity's adjusting state follows the show flag.
            activity.setAdjusting(finished);
            final StickerView stickerView = stickerHolder.getSelectedSticker();
            preview = !finished;
            if (stickerView != null) {
                // Work happens only with a selected sticker, and the texture upload and magnifier
                // run on the GL thread.
                imageEditor.getStickerEffect().postToGlThread(() -> applyPreviewResult(finished, posRegion));
            }
        }

        private void applyPreviewResult(boolean finished, float[] posRegion) {
            // The stroke's canvas is uploaded on every accepted event, so the effect shows the
            // mask while it is being drawn.
            saveStickerIndex();
            imageEditor.getMagnifier().setEnabled(finished);
            imageEditor.getMagnifier().magnify(posRegion, activity.zoomController.getDisplayMatrix(), magnifierListener);
            // Only the event that ends the stroke requests a mask export here. The export keeps
            // cancel and confirm disabled until the saved mask path comes back.
            if (!finished && stickerHolder != null) {
                ThreadUtils.runOnUiThread(() -> requestMaskRenderIfActive());
            }
        }

        private void requestMaskRenderIfActive() {
            // Nothing runs once the activity is invalid.
            if (isActivityInvalid()) return;
            requestMaskRender();
        }


        @Override
        public void onFinish() {
            canDraw = true;
            // Marks the gesture as finished and allows drawing again.
            finished = true;
        }

        @Override
        public void onStart() {
            // The inverted mask stays on from stroke start until onMaskSaved turns it off.
            imageEditor.getStickerEffect().setInvertMaskAsync(true);
            preview = false;
            finished = false;
        }
    };

    public final void requestMaskRender() {
        // The loading state and the disabled buttons last until onMaskSaved.
        showLoading(true);
        setConfirmEnabled(false);
        // Captures the first item's rendered mask from the effect.
        imageEditor.getStickerEffect().captureStickerAsync(getRoundInfo().getFirstStickerItemInfo(), new RoundStickerEffect.ResultCallback() {
            private void onMaskBitmap(Bitmap bitmap) {
                if (isActivityInvalid()) {
                    return;
                }
                saveMaskBitmap(bitmap);
            }

            @Override
            public void onResult(Bitmap bitmap) {
                // Stops if the holder was torn down in the meantime.
                if (stickerHolder == null) {
                    return;
                }
                BaseMaskControlView stickerView = stickerHolder.getSelectedSticker();
                // The canvas is cleared to transparent once the capture holds the strokes. The
                // bitmap is saved only when the selected sticker has a valid canvas.
                if (stickerView != null && BitmapUtil.isBitmapValid(stickerView.getCanvasBitmap())) {
                    stickerView.getCanvasBitmap().eraseColor(0);
                    ThreadUtils.runOnUiThread(() -> onMaskBitmap(bitmap));
                }
            }
        });
    }

    public final void saveMaskBitmap(Bitmap bitmap) {
        // The saved file path comes back through postMaskSaved onto the UI thread.
        StickerCache.saveMaskAsync(bitmap, (path, maskBitmap) -> postMaskSaved(path, maskBitmap));
    }

    private void postMaskSaved(String path, Bitmap bitmap) {
        ThreadUtils.runOnUiThread(() -> onMaskSaved(bitmap, path));
    }

    private void onMaskSaved(Bitmap bitmap, String maskFilePath) {
        if (isActivityInvalid()) {
            return;
        }
        // Runs before the holder check, so the inverted mask is cleared even after teardown.
        imageEditor.getStickerEffect().setInvertMaskAsync(false);
        if (stickerHolder == null) {
            return;
        }
        RoundStickerInfo.StickerItemInfo itemInfo = getRoundInfo().getFirstStickerItemInfo();
        // The bitmap is recycled once its file exists; only the path is kept.
        BitmapUtil.recycleBitmap(bitmap);
        // The path is stored in the item and the view, an undo step is pushed, and the views are
        // synced. Buttons and loading are restored only when an item exists and the panel is
        // visible.
        if (itemInfo != null && isViewVisible()) {
            itemInfo.maskFilePath = maskFilePath;
            pushCurrentStep();
            syncSelectedInfo();
            stickerHolder.getSelectedSticker().maskFilePath = maskFilePath;
            requestRender();
            setConfirmEnabled(true);
            showLoading(false);
        }
    }

    public final void invalidateSelected() {
        if (stickerHolder == null) {
            return;
        }
        // Redraws the selected sticker when one exists.
        ViewGroup stickerView = stickerHolder.getSelectedSticker();
        if (stickerView != null) {
            stickerView.invalidate();
        }
    }

    public final void syncEraserFlag() {
        RoundStickerInfo roundInfo = getRoundInfo();
        StickerView stickerView = stickerHolder.getSelectedSticker();
        // The flag is written only for a laid-out sticker (vertices set) whose round already has
        // an item.
        if (roundInfo != null && stickerView != null && stickerView.vertices != null && currentMenu != null && roundInfo.getFirstStickerItemInfo() != null) {
            roundInfo.getFirstStickerItemInfo().eraser = stickerHolder.eraserMode;
        }
    }

    public final void clearSelectionFlags() {
        // Clears both rotation guides and the holder's preview and radius circles, then redraws.
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (stickerView != null) {
            stickerView.showVerticalGuide = false;
            stickerView.showHorizontalGuide = false;
            stickerHolder.previewVisible = false;
            stickerHolder.radiusVisible = false;
            stickerView.invalidate();
            stickerHolder.invalidate();
        }
    }

    public final MagnifierRenderer.MagnifierListener magnifierListener = new MagnifierRenderer.MagnifierListener() {

        @Override
        public void onDrawMagnifier(Canvas canvas, float[] posRegion, RectF visibleRegion) {
            if (stickerHolder == null) {
                return;
            }
            float x = posRegion[0];
            float y = posRegion[1];
            // The overlay is cleared and then scaled so the visible region fills the canvas. For
            // example, a 200px canvas and a 50px-wide region give scale 4. The translation moves
            // the region's top-left to the origin, and the cursor circle is drawn at posRegion[0],
            // posRegion[1].
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int saveCount = canvas.save();
            canvas.scale(canvas.getWidth() / visibleRegion.width(), canvas.getHeight() / visibleRegion.height());
            canvas.translate(-visibleRegion.left, -visibleRegion.top);
            final StickerView stickerView = stickerHolder.getSelectedSticker();
            if (stickerView != null) {
                stickerView.drawCursorCircle(canvas, x, y);
            }
            canvas.restoreToCount(saveCount);
        }
    };

    public final void onStickerClicked(StickerBean stickerBean) {
        // A bean still downloading is ignored. A downloaded bean is placed at once. A failed one
        // starts a new download and redraws its item to show progress. Other states do nothing.
        if (stickerBean != null && stickerBean.downloadState == DownloadState.ING) {
            return;
        }
        if (stickerBean != null && stickerBean.downloadState == DownloadState.SUCCESS) {
            applyStickerSelection(stickerBean);
        } else if (stickerBean != null && stickerBean.downloadState == DownloadState.FAIL) {
            StickerConfigManager.downloadCurrent(stickerBean,
                    (name, progress, total, downloadState) -> postDownloadState(stickerBean, name, progress, total, downloadState));
            int position = stickerAdapter.items.indexOf(stickerBean);
            stickerAdapter.notifyItemChanged(position);
        }
    }

    private void postDownloadState(StickerBean stickerBean, String name, long progress, long total, DownloadState downloadState) {
        // Download progress arrives off the UI thread and is posted back. Only the state and bean
        // are passed on.
        ThreadUtils.runOnUiThread(() -> onDownloadState(downloadState, stickerBean));
    }
    private void onDownloadState(DownloadState downloadState, StickerBean stickerBean) {
        if (isActivityInvalid()) return;
        handleDownloadState(downloadState, stickerBean);
    }
    public void handleDownloadState(DownloadState downloadState, StickerBean stickerBean) {
        // Ignored when the bean is no longer in the adapter's current list, for example after
        // switching to favourites.
        if (stickerBean == null || downloadState == null || !stickerAdapter.items.contains(stickerBean)) {
            return;
        }
        if (!isViewVisible() || activity.isFinishedOrDestroyed()) return;
        stickerBean.downloadState = downloadState;
        refreshItem(stickerBean);
        if (downloadState == DownloadState.SUCCESS) {
            // A finished download places the sticker at once. A failure shows a network error
            // toast.
            applyStickerSelection(stickerBean);
        } else if (downloadState == DownloadState.FAIL) {
            ToastUtils.showTextNow(getString(R.string.net_error));
        }
    }

    public final void applyStickerSelection(StickerBean stickerBean) {
        // A null bean removes the sticker. An undo step is pushed only when something was actually
        // removed, and the selection, controls and pro state are refreshed either way.
        if (stickerBean == null) {
            if (getFirstItem() != null) {
                clearStickerViews();
                clearStickerItems();
                pushStepTo(getStepStacker());
            }
            syncSelectionState();
            updateControlsVisibility();
            updateProgressFromSelection();
            notifyActivity();
            return;
        }
        if (stickerBean.downloadState != DownloadState.SUCCESS || imageEditor == null || stickerHolder == null) {
            return;
        }

        setDefaultInterceptDelay();
        // At most five sticker views; the same 5 fills the tip text.
        if (stickerHolder.getStickerViewList().size() >= 5) {
            String tip = String.format(getString(R.string.sticker_count_tip), 5);
            ToastUtils.showText(tip);
            return;
        }
        stickerRecycler.post(() -> scrollToBean(stickerBean));
        if (!collectedMode && !lastEditMode) {
            selectGroupForBean(stickerBean);
        }
        //更新数据
        RoundStickerInfo info = getRoundInfo();
        // The old items are cleared so onStickerReady records the new sticker's info as the
        // round's first item.
        if (info != null && !info.getStickerItemInfos().isEmpty()) {
            info.stickerItemInfos.clear();
        }

        clearStickerViews();
        // The new item info is added later in onStickerReady, once the view has been laid out.
        stickerHolder.addSticker(stickerBean, true);
        updateControlsVisibility();
        updateProgressFromSelection();
        notifyActivity();
    }

    public final StickerView.StickerListener stickerListener = new StickerView.StickerListener() {
        @Override
        public void onStickerReady(StickerView stickerView, boolean needResize) {
            if (!isViewVisible()) {
                return;
            }
            applyLastEditParams(stickerView);
            if (getFirstItem() == null) {
                RoundStickerInfo roundInfo = getRoundInfo();
                RoundStickerInfo.StickerItemInfo itemInfo = stickerView.getStickerItemInfo();
                roundInfo.stickerItemInfos.add(itemInfo);
            } else {
                stickerView.applyStickerItemInfo(getRoundInfo().getFirstStickerItemInfo());
            }
            if(needResize){
                pushStepTo(getStepStacker());
            }
            scheduleSyncStickers(true, true);
            syncSelectionState();
            updateControlsVisibility();
            refreshSeekBars();
            notifyActivity();
        }

        // A null view means a tap outside any sticker, which resets the page. Otherwise the tap
        // time is recorded and the mask listener attached.
        @Override
        public void onStickerTap(StickerView stickerView) {
            if (!isViewVisible() || isActivityInvalid()) {
                return;
            }
            if (stickerView == null) {
                resetToStickerPage();
                return;
            }
            stickerView.lastTouchTime = System.currentTimeMillis();
            updateControlsVisibility();
            refreshSeekBars();
            stickerView.setOnDrawControlListener(maskControlListener);
            updateUndoRedo();
        }

        // Same flow as reselecting the sticker in the list: snapshot the round and open the edit
        // page.
        @Override
        public void onEditClick(StickerView stickerView) {
            if (!isViewVisible()) {
                return;
            }
            if (!isEditPage()) {
                menuAdapter.callSelectPosition(0);
            }
            currentInfo = getRoundInfo().instanceCopy();
            switchPage(PAGE.EDIT);
            stickerHolder.applyEditMode(true);
            refreshSeekBars();
        }

        @Override
        public void onDeleteClick(StickerView stickerView) {
            if (!isViewVisible()) {
                return;
            }
            // Removes the view and clears all items, then pushes the step. If none remain,
            // isStickerPresent resets the page and a full sync runs; otherwise the latest sticker
            // is selected.
            stickerHolder.removeSticker(stickerView);
            clearStickerItems();
            pushStepTo(getStepStacker());
            syncSelectionState();
            notifyActivity();
            if (!isStickerPresent()) {
                scheduleSyncStickers(true, true);
            }
        }


        @Override
        public void onStickerRelease(StickerView stickerView) {
            // Releases during mask drawing push no step here; the mask flow pushes its own step in
            // onMaskSaved.
            if (!stickerView.drawMask && isViewVisible()) {
                updateStickerItemInfo();
                pushCurrentStep();
            }
        }

        @Override
        public void onStateChanged(boolean invalidate, boolean refreshMask) {
            if (!isViewVisible()) {
                return;
            }
            // Under the eraser menu the item is not updated on each change. The mask path and
            // eraser flag are stored by the mask flow.
            if (!isEraserMenu()) {
                updateStickerItemInfo();
            }
            scheduleSyncStickers(invalidate, refreshMask);
        }
    };

    public final RoundStickerInfo.StickerItemInfo getFirstItem() {
        // getRoundInfo creates the info when missing, so this never dereferences null.
        return getRoundInfo().getFirstStickerItemInfo();
    }

    public final void createEditInfo() {
        // Replaces the current round's info with a fresh empty one for this round's id.
        getCurrentRound(true).editInfo = createRoundInfo().instanceCopy();
    }

    // 加载信息--------------------------------
    public final RoundStickerInfo createRoundInfo() {
        EditRound<RoundStickerInfo> round = getCurrentRound(true);
        return new RoundStickerInfo(round.id);
    }

    public final RoundStickerInfo getRoundInfo() {
        // Creates the current round if needed, and its info lazily, so callers always get an
        // object.
        EditRound<RoundStickerInfo> round = getCurrentRound(true);
        if (round.editInfo == null) {
            round.editInfo = new RoundStickerInfo(round.id);
        }
        return round.editInfo;
    }

    public final void updateStickerItemInfo() {
        RoundStickerInfo roundInfo = getRoundInfo();
        StickerView stickerView = stickerHolder.getSelectedSticker();
        // Copies the selected view's state into the round only for a laid-out sticker that already
        // has an item.
        if (roundInfo != null && stickerView != null && stickerView.vertices != null && currentMenu != null && roundInfo.getFirstStickerItemInfo() != null) {
            roundInfo.updateStickerItemInfo(stickerView.getStickerItemInfo());
        }
    }

    public final void updateStickerItems(Set<String> stickerNameSet) {
        List<RoundStickerInfo.StickerItemInfo> stickerItemInfos = new ArrayList<>();
        // Keeps copies of the snapshot items whose image names are in the set. A null snapshot
        // leaves the list empty. The rest of the snapshot is then copied into the round before the
        // items are replaced.
        if (currentInfo != null) {
            for (int i = 0; i < currentInfo.stickerItemInfos.size(); i++) {
                if (stickerNameSet.contains(currentInfo.stickerItemInfos.get(i).stickerBean.imageName)) {
                    stickerItemInfos.add(currentInfo.stickerItemInfos.get(i).instanceCopy());
                }
            }
        }
        RoundStickerInfo roundInfo = getRoundInfo();
        roundInfo.updateRoundStickerInfo(currentInfo);
        roundInfo.stickerItemInfos = stickerItemInfos;
    }

    public final void clearStickerViews() {
        // Iterates a copy because removeSticker changes the holder's list. A forced full sync
        // follows so the effect drops the removed textures.
        List<StickerView> stickerViews = new ArrayList<>(stickerHolder.getStickerViewList());
        for (StickerView stickerView : stickerViews) {
            stickerHolder.removeSticker(stickerView);
        }
        scheduleSyncStickers(true, true);
    }

    public final void clearStickerItems() {
        getRoundInfo().stickerItemInfos.clear();
    }

    public final void pushCurrentStep() {
        // The step carries a copy of the pool round for this edit id. When the pool has none, the
        // step's round is null, which restoreFromStep treats as deleting the round.
        EditRound<RoundStickerInfo> currentRound = RoundPool.getInstance().findTattooRound(getEditId());
        EditRound<RoundStickerInfo> clone = currentRound == null ? null : currentRound.instanceCopy();
        FuncStep<RoundStickerInfo> step = new FuncStep<>(FuncType.TATTOO, clone, EditStatus.selectedFace);
        StepStacker<FuncStep<RoundStickerInfo>> stacker = getStepStacker();
        if (stacker != null) {
            stacker.push(step);
            updateUndoRedo();
        }
    }

    public final void pushStepTo(StepStacker<FuncStep<RoundStickerInfo>> stacker) {
        // Same as pushCurrentStep but onto the given stacker. Nothing is pushed when the stacker
        // is null.
        EditRound<RoundStickerInfo> currentRound = RoundPool.getInstance().findTattooRound(getEditId());
        EditRound<RoundStickerInfo> clone = currentRound == null ? null : currentRound.instanceCopy();
        FuncStep<RoundStickerInfo> step = new FuncStep<>(FuncType.TATTOO, clone, EditStatus.selectedFace);
        if (stacker != null) {
            stacker.push(step);
            updateUndoRedo();
        }
    }

    public final void refreshItem(final Object item) {
        // Redraws the item only when it is in the adapter's current list.
        int position = stickerAdapter.items.indexOf(item);
        if (position >= 0) {
            stickerAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onEditStart() {
        // Clears the round and the undo history, recycles the holder and resets the seek bars
        // before the pro state is reported again.
        clearCurrentRound();
        stepStack.clear();
        resetStickerHolder();
        notifyActivity();
    }

    public final void refreshSeekBars() {
        if (stickerHolder == null) {
            return;
        }
        RoundStickerInfo roundInfo = getRoundInfo();
        StickerView stickerView = stickerHolder.getSelectedSticker();
        // Loads the bars from the round only for a laid-out sticker with an item. Values in 0..1
        // become progress by ×100 and truncation, so blend 0.6 gives 60. The radius uses the
        // inverse of setRadiusProgress, so STICKER_MIN gives 0 and STICKER_MAX gives 100.
        if (roundInfo != null
                && stickerView != null
                && stickerView.vertices != null
                && currentMenu != null
                && roundInfo.getFirstStickerItemInfo() != null
        ) {
            RoundStickerInfo.StickerItemInfo itemInfo = roundInfo.getFirstStickerItemInfo();
            bubbleSeekBar.setProgress((int) (itemInfo.blend * 100));
            editBlendSeekBar.setProgress((int) (itemInfo.blend * 100));
            brightenSeekBar.setProgress((int) (itemInfo.brighten * 100));
            blurSeekBar.setProgress((int) ((isEraserActive() ? stickerHolder.eraserBlur : stickerHolder.paintBlur) * 100));
            float progress = isEraserActive() ? stickerHolder.eraserRadius : stickerHolder.paintRadius;
            eraserSeekBar.setProgress((int) ((progress - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * 100));
            rotateYSeekBar.setProgress((int) (itemInfo.rotateY * 100));
            rotateXSeekBar.setProgress((int) (itemInfo.rotateX * 100));
        }


    }

    public final void refreshMaskState() {
        // After undo or redo, a changed mask path is loaded and rendered with a loading indicator.
        // An unchanged path only forces a sync, and no item or sticker forces a full sync.
        RoundStickerInfo.StickerItemInfo itemInfo = getRoundInfo().getFirstStickerItemInfo();
        StickerView stickerView = stickerHolder.getSelectedSticker();
        if (itemInfo != null && stickerView != null) {
            if (!TextUtils.equals(itemInfo.maskFilePath, stickerView.maskFilePath)) {
                showLoading(true);
                StickerCache.loadBitmapAsync(itemInfo.maskFilePath, (path, bitmap) -> postStickerBitmap(stickerView, itemInfo, path, bitmap));
            } else {
                scheduleSyncStickers(true, false);
            }
        } else {
            scheduleSyncStickers(true, true);
        }
    }

    private void postStickerBitmap(StickerView stickerView, RoundStickerInfo.StickerItemInfo itemInfo, String path, Bitmap bitmap) {
        // The loaded mask is moved to the UI thread; the path argument is not needed there.
        ThreadUtils.runOnUiThread(() -> applyStickerBitmap(stickerView, itemInfo, bitmap));
    }

    private void applyStickerBitmap(StickerView stickerView, RoundStickerInfo.StickerItemInfo itemInfo, Bitmap bitmap) {
        // The loading indicator is hidden even when the panel has been hidden since the load
        // started.
        if (isActivityInvalid()) return;
        showLoading(false);
        if (!isViewVisible()) {
            return;
        }

        stickerView.maskFilePath = itemInfo.maskFilePath;
        // Once rendering finishes, postRefresh forces a full texture sync on the UI thread.
        imageEditor.getStickerEffect().renderStickerAsync(itemInfo, bitmap, this::postRefresh);

    }

    private void postRefresh() {
        ThreadUtils.runOnUiThread(this::refreshEditFlags);
    }

    private void refreshEditFlags() {
        if (isActivityInvalid()) {
            return;
        }
        scheduleSyncStickers(true, true);
    }

    public final void applyLastEditParams(StickerView stickerView) {
        // Only in last-edit mode. params[0] is blend and params[1] is brighten, the order
        // saveLastEdits writes.
        if (!lastEditMode) {
            return;
        }
        for (StickerBean bean : lastEditBeans) {
            if (bean.imageName.equals(stickerView.stickerBean.imageName)) {
                stickerView.blend = bean.lastEditBean.getParams()[0];
                stickerView.brighten = bean.lastEditBean.getParams()[1];
            }
        }
    }

    public final void ensureStickerHolder() {
        // Created once per show. Its height is the editor's viewport height and its width the full
        // container. Both listeners are attached before it is added.
        if (stickerHolder == null) {
            int actualHeight = imageEditor.getViewportHeight();
            stickerHolder = new StickerHolderView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, actualHeight);
            stickerHolder.setVisibility(View.VISIBLE);
            stickerHolder.setTransformHelper(activity.getZoomController());
            stickerHolder.setOnStickerListener(stickerListener);
            stickerHolder.setOnDrawControlListener(maskControlListener);
            getContainer().addView(stickerHolder, layoutParams);
        }
    }

    public final void loadTattooRound() {
        // Points the sticker effect at the round with this panel's edit id.
        imageEditor.getStickerEffect().setTattooIndexAsync(getEditId());
    }

    public final void scrollToGroup(StickerGroup stickerGroup, boolean smooth) {
        // Tab positions are offset by the adapter's extra tabs. For example, with one extra tab,
        // group index 2 is tab 3. An unknown group scrolls with position -1.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(stickerGroup.name)) {
                int position = i + groupAdapter.getExtraCount();
                scrollGroupTo(position, smooth);
                return;
            }
        }
        scrollGroupTo(-1, smooth);
    }

    public int indexOfGroup(StickerGroup oldGroup) {
        // Sums the sticker counts of the groups before the target, plus 1 for a market entry. For
        // example, with a market and groups A (3), B (5), then target C, the result is 1 + 3 + 5 =
        // 9. A missing group yields the total count.
        int position = stickerAdapter.hasMarket() ? 1 : 0;
        for (StickerGroup group : groups) {
            if (group.name.equals(oldGroup.name)) {
                break;
            }
            position += group.getStickers().size();
        }
        return position;
    }

    public final void scrollGroupTo(int position, boolean smooth) {
        // Centres the selected tab: half the screen, minus 55dp, minus half the tab width when the
        // tab is laid out. Position -1 with no view scrolls back to the start.
        groupAdapter.changeSelectPosition(position);
        View view = groupLayoutManager.findViewByPosition(position);
        if (view == null && position == -1) {
            groupLayoutManager.scrollToPosition(0);
        } else {
            float offset = view == null ? 0.0F : (view.getWidth() / 2.0F);
            groupLayoutManager.scrollToPositionWithOffset(position, (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(55.0F) - offset));
        }
    }

    public final void loadStickerConfigAsync() {
        // Config is read on a background thread and applied on the UI thread.
        ThreadUtils.runBackground(this::loadStickerConfig);
    }

    private void loadStickerConfig() {
        stickerType = StickerConfigManager.STICKER_TYPE.TATTOO;
        groups = StickerConfigManager.loadGroups(stickerType);
        collectedBeans = StickerConfigManager.getCollectedStickers();
        lastEditBeans = StickerConfigManager.getLastEditStickers();
        hasLastEdit = !lastEditBeans.isEmpty();
        // Two separate copies are handed over so the sticker adapter and the tab adapter do not
        // share one list.
        List<StickerGroup> adapterGroups = new ArrayList<>(groups);
        List<StickerGroup> displayGroups = new ArrayList<>(groups);
        activity.runOnUiThread(() -> applyStickerLists(adapterGroups, displayGroups));
    }

    private void applyStickerLists(List<StickerGroup> adapterGroups, List<StickerGroup> displayGroups) {
        // Dropped when the activity is gone by the time the load finishes.
        if (isActivityInvalid()) {
            return;
        }
        stickerAdapter.setData(adapterGroups);
        groupAdapter.setData(displayGroups);
        groupAdapter.setShowCollection(hasLastEdit);
        noneButton.setSelected(true);
        groupAdapter.notifyDataSetChanged();
        // The first real group after the extra tabs starts selected.
        int defaultPosition = groupAdapter.getExtraCount();
        selectGroupIndex(defaultPosition);
        applyFeatureIntent();
    }

    public final void toggleCollect(int position, StickerBean bean) {
        // Removing a favourite also refreshes the collected list when it is showing. Adding is
        // refused at 10 favourites, and new favourites go to the front of the list.
        VibrationHelper.vibrateDefault();
        if (bean.collected) {
            CollectionManager.removeCollect(CollectionManager.RES_TYPE.TATTOO, bean.imageName);
            bean.collected = false;
            collectedBeans.remove(bean);
            if (collectedMode) {
                stickerAdapter.setStickerList(collectedBeans);
            } else {
                stickerAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            if (collectedBeans.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;

            }
            CollectionManager.addCollect(CollectionManager.RES_TYPE.TATTOO, bean.imageName);
            bean.collected = true;
            collectedBeans.add(0, bean);
            if (collectedMode) {
                stickerAdapter.setStickerList(collectedBeans);
            } else {
                stickerAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    @Override
    public int getFuncType() {
        // Identifies this panel's steps as tattoo steps.
        return FuncType.TATTOO;
    }

    @Override
    public void onGestureEnd() {
        super.onGestureEnd();
    }

    @Override
    public void onRootReady() {
        super.onRootReady();
        // Redraws the stickers and reports the pro state again once the root is ready.
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
            notifyActivity();
        }
    }

    /**
     * The ordinal indexes pageViews, so the order must match how that list is built.
     */
    public enum PAGE {
        STICKER,
        EDIT
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // While a finger is down the effect is disabled and the overlay hidden. Both come back on
        // ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getStickerEffect().setEnabledSync(false);
            stickerHolder.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getStickerEffect().setEnabledSync(true);
            stickerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void restoreVisibility() {
        // Tears the tool down. The bubble bar is hidden, the effect returns to this round and is
        // disabled, and the tabs reset. GL resources are released on the GL thread, after which
        // the holder is removed on the UI thread. The sticker cache is cleared and pending work
        // reset.
        super.restoreVisibility();
        if (bubbleSeekBar != null) {
            bubbleSeekBar.setVisibility(View.GONE);
        }
        loadTattooRound();
        groupAdapter.changeSelectPosition(0);
        groupLayoutManager.scrollToPosition(0);
        imageEditor.getStickerEffect().setEnabledSync(false);
        imageEditor.getStickerEffect().postToGlThread(this::clearEditorState);
        setHolderVisible(false);
        StickerCache.clearStickerCache();
        imageEditor.getStickerEffect().resetPending();
    }

    private void clearEditorState() {
        // Release is scheduled on the GL thread, and only afterwards is the holder removed on the
        // UI thread.
        imageEditor.getStickerEffect().scheduleRelease();
        imageEditor.getMagnifier().scheduleRelease();
        ThreadUtils.runOnUiThread(() -> removeStickerHolder());
    }

    private void removeStickerHolder() {
        if (isActivityInvalid()) {
            return;
        }
        getContainer().removeView(stickerHolder);
        // Set to null so the next onShow builds a new holder.
        stickerHolder=null;
    }

    public final void setHolderVisible(boolean visible) {
        // Skipped when the holder is gone or the activity is invalid.
        if (stickerHolder == null|| isActivityInvalid()) {
            return;
        }
        stickerHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAfterSave() {
        super.onAfterSave();
        // Reports a saved tattoo only when any round in the pool holds stickers.
        final List<StickerBean> stickerBeans = getPoolStickerBeans();
        if (!stickerBeans.isEmpty()) {
            EventReporter.reportTattooSaved();
        }
    }

    public final void saveLastEdits() {
        // Stores each item's blend and brighten under the sticker type. applyLastEditParams reads
        // them back in that order.
        RoundStickerInfo roundInfo = getRoundInfo();
        if (roundInfo == null || roundInfo.stickerItemInfos.isEmpty()) {
            return;
        }
        for (RoundStickerInfo.StickerItemInfo info : roundInfo.stickerItemInfos) {
            LastEditBean lastEditBean = new LastEditBean();
            lastEditBean.setName(info.stickerBean.imageName);
            lastEditBean.setParams(new float[]{info.blend, info.brighten});
            LastEditManager.saveByKey(stickerType.name(), lastEditBean);
        }
    }

    public final StepStacker<FuncStep<RoundStickerInfo>> getStepStacker() {
        return stepStack;
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Redo handling. Steps of other tools are ignored. A hidden panel restores the round from
        // the step itself, while a visible one takes the next step from its own stack and resyncs
        // views, bars and masks.
        if (step != null && step.editType != FuncType.TATTOO) {
            return;
        }
        if (!isViewVisible()) {
            restoreRoundStep((RoundStep<RoundStickerInfo>) step);
            notifyActivity();
            return;
        }

        restoreFromStep(getStepStacker().next());
        updateUndoRedo();
        syncSelectedInfo();
        syncSelectionState();
        updateControlsVisibility();
        refreshSeekBars();
        refreshMaskState();
        notifyActivity();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // Undo handling, mirroring onStepApplied with the previous step from the stack.
        boolean isTattooStep = oldStep != null && oldStep.editType == FuncType.TATTOO;
        // A hidden panel only undoes its own rounds; another tool's step is none of its business.
        if (!isViewVisible()) {
            if (isTattooStep) {
                undoRoundStep((RoundStep<RoundStickerInfo>) oldStep, (RoundStep) newStep);
                notifyActivity();
            }
            return;
        }
        restoreFromStep(getStepStacker().prev());
        updateUndoRedo();
        syncSelectedInfo();
        syncSelectionState();
        updateControlsVisibility();
        refreshSeekBars();
        refreshMaskState();
        notifyActivity();
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        // Adds a copy of a loaded round to the pool and reports the pro state again.
        if (step.round != null) {
            RoundPool.getInstance().addTattooRound(step.round.instanceCopy());
        }
        notifyActivity();
    }

    @Override
    public EditRound createRound(int roundId) {
        // New rounds are registered in the pool right away, so findTattooRound can find them.
        EditRound round = new EditRound<>(roundId);
        RoundPool.getInstance().addTattooRound(round);
        return round;
    }

    @Override
    public void onSelectRound(int roundId) {
        // Selecting a round deletes that id from the tattoo pool.
        RoundPool.getInstance().deleteTattooRound(roundId);
    }

    @Override
    public void onEditCancel() {
        cancel();
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.TATTOOS;
    }

    @Override
    public void onEditFinish() {
        // When no sticker is placed, the holder and history are kept. Otherwise both are reset.
        final List<StickerBean> allStickerBeans = getAllStickerBeans();
        if (allStickerBeans.isEmpty()) {
            return;
        }

        resetStickerHolder();
        stepStack.clear();
    }

    @Override
    public boolean canUndo() {
        return true;
    }

    public final void resetStickerHolder() {
        // Recycles the holder when it exists, then resets the bars and undo buttons.
        StickerHolderView holder = stickerHolder;
        if (holder != null) {
            holder.recycle();
        }
        resetSeekBars();
        updateUndoRedo();
    }

    public final void resetSeekBars() {
        // Defaults: blend 100 (full), brighten and both rotations 0, radius at the minimum, blur
        // 40. Only the bars change, not the stickers.
        bubbleSeekBar.setProgress(100);
        editBlendSeekBar.setProgress(100);
        brightenSeekBar.setProgress(0);
        rotateYSeekBar.setProgress(0);
        rotateXSeekBar.setProgress(0);
        eraserSeekBar.setProgress(0);
        blurSeekBar.setProgress(40);
    }

}
