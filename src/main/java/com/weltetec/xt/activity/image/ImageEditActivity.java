package com.weltetec.xt.activity.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.TutorialActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.ExportConfig;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.model.DetectIdGenerator;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.IdGenerator;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.PersonMarkView;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.export.ImageExportView;
import com.weltetec.xt.view.manual.TransformView;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.beauty.menu.ActivityStack;
import app.beauty.menu.EditSessionStore;
import app.beauty.menu.ZoomController;
import app.billing.VipManager;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.EditMatrix;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.edit.export.EditModule;
import app.edit.export.ExportModule;
import app.edit.export.MoleDetectModule;
import app.edit.export.RoundTemplateController;
import app.edit.panel.EditBase;
import app.edit.panel.RoundEditBase;
import app.filter.round.ImageDrawer;
import app.image.edit.panel.BlurPanel;
import app.image.edit.panel.BodyBeautyPanel;
import app.image.edit.panel.BodyMagicPanel;
import app.image.edit.panel.CartoonEditPanel;
import app.image.edit.panel.CropPanel;
import app.image.edit.panel.CurveTonePanel;
import app.image.edit.panel.EffectPanel;
import app.image.edit.panel.EnhancePanel;
import app.image.edit.panel.FaceBeautyPanel;
import app.image.edit.panel.FaceMagicPanel;
import app.image.edit.panel.FacePlumpPanel;
import app.image.edit.panel.FaceRetouchPanel;
import app.image.edit.panel.FilterPanel;
import app.image.edit.panel.FreeStretchPanel;
import app.image.edit.panel.GrainPanel;
import app.image.edit.panel.HairPanel;
import app.image.edit.panel.HslPanel;
import app.image.edit.panel.MakeupBrushPanel;
import app.image.edit.panel.MakeupPanel;
import app.image.edit.panel.ManualShrinkPanel;
import app.image.edit.panel.PatchEditPanel;
import app.image.edit.panel.RemovePanel;
import app.image.edit.panel.ReshapePanel;
import app.image.edit.panel.SelectiveToneEditor;
import app.image.edit.panel.SideFaceEditPanel;
import app.image.edit.panel.SkinTonePanel;
import app.image.edit.panel.SmoothBodyPanel;
import app.image.edit.panel.SplitTonePanel;
import app.image.edit.panel.StereoTouchUpPanel;
import app.image.edit.panel.TemplatePanel;
import app.image.edit.panel.ToneAdjustPanel;
import app.imageedit.ui.ImageMenuSelectHandler;
import app.imageedit.ui.ImageSubMenuSelectHandler;
import app.imageedit.ui.PermissionHelper;
import app.menu.config.MenuConfig;
import app.permission.MediaPermissions;
import app.render.pipeline.CompareListener;
import app.toast.ToastUtils;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.MenuAdapter3;
import app.ui.binding.EditorPanelBinding;
import app.ui.toast.ToastStyler;
import app.util.ClickThrottle;
import app.util.NetworkMonitor;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import com.weltetec.xt.activity.image.panel.EditStickerPanel;
import com.weltetec.xt.activity.image.panel.EditTattooPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The photo editor. It shows the photo through {@link ImageDrawer}, lists the tools in a main and a
 * sub menu and opens one {@link EditBase} panel per tool. A confirmed panel exports the edited
 * photo into a {@link RoundStep}; the steps form the editor-wide history that undo and redo walk.
 */
@SuppressLint("NonConstantResourceId")
public class ImageEditActivity extends BaseActivity {

    /** The template panel's pick of photos from the album. */
    public static final int REQUEST_ALBUM = 103;

    public EditorPanelBinding binding;
    public XConstraintLayout rootLayout;
    public FrameLayout videoLayout;
    /** Holds the control and mask views the panels add over the photo (EditBase.getContainer). */
    public FrameLayout container;
    public SurfaceView renderSurface;
    public View surfaceMaskView;
    public TransformView transformView;
    public SmartConstraintLayout topBar;
    public ConstraintLayout bottomBar;
    public ConstraintLayout bottomTab;
    public LinearLayout bottomPanel;
    public FrameLayout panelContainer;
    public FrameLayout abovePanelContainer;
    public FrameLayout templateLayout;
    public FrameLayout hairContainer;
    public FrameLayout resultContainer;
    public SmartRecyclerView mainMenuList;
    public SmartRecyclerView subMenuList;
    public SmartRecyclerView bottomMenuList;
    public FrameLayout mainMenusContainer;
    public FrameLayout subMenusContainer;
    public View splitLine;
    public View splitLine2;
    public ImageView backButton;
    public ImageView saveButton;
    public RelativeLayout resolutionLayout;
    public ImageExportView exportView;
    public TextView exportText;
    public ImageView cancelButton;
    public ImageView confirmButton;
    public ImageView cancelBackground;
    public ImageView doneBackground;
    public ImageView tutorialButton;
    public ImageView tutorialIcon;
    public ImageView undoButton;
    public ImageView redoButton;
    public ImageView undoBackground;
    public ConstraintLayout undoArea;
    public ProView proView;
    public ImageView compareButton;
    public TextView titleView;
    public ImageView panelIcon;
    public ImageView panelTopShadow;
    public ConstraintLayout autoTab;
    public ConstraintLayout manualTab;
    public TextView autoText;
    public TextView manualText;
    public View autoLine;
    public View manualLine;
    /** The face and body pickers: each shows the detected people to pick from. */
    public ImageView faceView;
    public ImageView bodyView;
    public CardView zoomResetView;
    public AdjustBubbleSeekBar toneSeekBar;
    public TextView tipView;

    public ImageEditMedia editMedia;
    public EditLog editLog;
    /** Opened again from the project the home screen offered to restore. */
    public boolean fromHome;
    /** The stereo panel was opened from the beauty panel's touch-up tool. */
    public boolean fromTouchUp;

    public ImageDrawer imageEditor;
    public final ZoomController zoomController = new ZoomController();
    public PersonMarkView personMarkView;

    public ExportModule exportModule;
    public MoleDetectModule detectModule;
    public RoundTemplateController templateController;
    public final List<EditModule> modules = new ArrayList<>(3);

    //-----------panels------------//
    public FaceBeautyPanel faceBeautyPanel;
    public FaceRetouchPanel faceRetouchPanel;
    public FaceMagicPanel faceMagicPanel;
    public MakeupPanel makeupPanel;
    public MakeupBrushPanel makeupBrushPanel;
    public SkinTonePanel skinTonePanel;
    public HairPanel hairPanel;
    public StereoTouchUpPanel stereoPanel;
    public FacePlumpPanel facePlumpPanel;
    public SideFaceEditPanel sideFacePanel;
    public ManualShrinkPanel shrinkPanel;
    public ReshapePanel reshapePanel;
    public CartoonEditPanel cartoonPanel;
    public BodyBeautyPanel bodyBeautyPanel;
    public BodyMagicPanel bodyMagicPanel;
    public FreeStretchPanel freeStretchPanel;
    public SmoothBodyPanel smoothBodyPanel;
    public EditTattooPanel tattooPanel;
    public EditStickerPanel stickerPanel;
    public CropPanel cropPanel;
    public ToneAdjustPanel tonePanel;
    public SelectiveToneEditor selectivePanel;
    public EnhancePanel enhancePanel;
    public BlurPanel blurPanel;
    public HslPanel hslPanel;
    public CurveTonePanel curveTonePanel;
    public SplitTonePanel splitTonePanel;
    public GrainPanel grainPanel;
    public FilterPanel filterPanel;
    public EffectPanel effectPanel;
    public EffectPanel arStickerPanel;
    public PatchEditPanel patchPanel;
    public RemovePanel removePanel;
    public TemplatePanel templatePanel;

    public final List<EditBase> panels = new ArrayList<>(34);
    /** The panel the user has open, or null on the main menu. */
    public EditBase currentPanel;
    /** The panel whose own steps undo and redo walk, while it edits. */
    public EditBase editingPanel;
    /** Set by startPanelEdit: the attached panel edits inside its tool (filter, effect). */
    public boolean inPanelEdit;

    //-----------menu------------//
    public final List<MenuBean> mainMenuBeans = new ArrayList<>(10);
    public final List<MenuBean> allMenuBeans = new ArrayList<>(40);
    public BottomTabAdapter<MenuBean> mainMenuAdapter;
    public MenuAdapter3 subMenuAdapter;
    public MenuBean selectedMainMenu;
    public MenuBean selectedSubMenu;
    public final ImageMenuSelectHandler mainMenuListener = new ImageMenuSelectHandler(this);
    public final ImageSubMenuSelectHandler subMenuListener = new ImageSubMenuSelectHandler(this);

    //-----------history------------//
    public final StepStacker<RoundStep> stepStacker = new StepStacker<>();
    /** Bumped by each incrementAndShowIcons call, so only the latest caller shows the icons again. */
    public int iconsRequestId;
    public boolean savingRound;
    /** Keys the detection results of the photo as it is now; a new photo gets a new id. */
    public int detectId;
    public boolean adjusting;
    public boolean lastProState;
    public boolean released;
    public boolean saveOnExit;

    public LoadingDialog loadingDialog;

    public final CompareListener drawListener = new CompareListener() {
        @Override
        public void onContextCreated() {
        }

        @Override
        public void onContextShutdown() {
        }

        @Override
        public void onSurfaceCreated() {
        }

        @Override
        public void onSurfaceDestroyed() {
        }

        @Override
        public void onSizeChanged(int width, int height) {
            runOnUiThread(() -> onImageSizeChanged(width, height));
        }

        @Override
        public void onSourceLoaded(boolean success) {
            runOnUiThread(() -> onPhotoLoaded(success));
        }

        @Override
        public void onBitmapLoaded() {
            runOnUiThread(() -> refreshTransform());
        }
    };

    /**
     * Closes any open photo editor first, so one editor runs at a time.
     */
    public static void launch(Activity activity, ImageEditMedia media, EditLog editLog) {
        ActivityStack.finishActivity(ImageEditActivity.class);
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("editLog", editLog);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_image_edit;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        EditorPanelBinding views = EditorPanelBinding.bind(getContentView());
        binding = views;
        rootLayout = views.rootLayout;
        videoLayout = views.videoLayout;
        container = views.controlContainer;
        renderSurface = views.renderSurface;
        surfaceMaskView = views.surfaceMaskView;
        transformView = views.transformView;
        topBar = views.topBarLayout;
        bottomBar = views.bottomAreaContainer;
        bottomTab = views.bottomTabContainer;
        bottomPanel = views.bottomPanel;
        panelContainer = views.panelContainer;
        abovePanelContainer = views.abovePanelContainer;
        templateLayout = views.templateContainer;
        hairContainer = views.hairContainer;
        resultContainer = views.resultContainer;
        mainMenuList = views.mainMenuList;
        subMenuList = views.subMenuList;
        bottomMenuList = views.bottomMenuList;
        mainMenusContainer = views.mainMenusContainer;
        subMenusContainer = views.subMenusContainer;
        splitLine = views.splitLine;
        splitLine2 = views.splitLine2;
        backButton = views.editBackIcon;
        saveButton = views.editSaveIcon;
        resolutionLayout = views.resolutionLayout;
        exportView = views.exportView;
        exportText = views.exportText;
        cancelButton = views.cancelIcon;
        confirmButton = views.checkIcon;
        cancelBackground = views.cancelBackground;
        doneBackground = views.doneBackground;
        tutorialButton = views.tutorialsIcon;
        tutorialIcon = views.tutorials2Icon;
        undoButton = views.undoIcon;
        redoButton = views.redoIcon;
        undoBackground = views.undoBackground;
        undoArea = views.undoAreaContainer;
        proView = views.proTopView;
        compareButton = views.contrastIcon;
        titleView = views.panelNameText;
        panelIcon = views.icon;
        panelTopShadow = views.panelTopShadow;
        autoTab = views.autoContainer;
        manualTab = views.manualContainer;
        autoText = views.autoText;
        manualText = views.manualText;
        autoLine = views.autoLineView;
        manualLine = views.manualLine;
        faceView = views.multiFaceIcon;
        bodyView = views.multiBodyIcon;
        zoomResetView = views.fitCenterButton;
        toneSeekBar = views.unidirectionalToneSeekBar;
        tipView = views.toastText;

        backButton.setOnClickListener(v -> clickBack());
        saveButton.setOnClickListener(v -> clickSave());
        resolutionLayout.setOnClickListener(v -> clickResolution());
        cancelButton.setOnClickListener(v -> clickOpCancel());
        confirmButton.setOnClickListener(v -> clickOpDone());
        tutorialButton.setOnClickListener(v -> clickTutorials());
        tutorialIcon.setOnClickListener(v -> clickTutorials());
        undoButton.setOnClickListener(v -> clickUndo());
        redoButton.setOnClickListener(v -> clickRedo());
        proView.setOnClickListener(v -> clickProTip());
        compareButton.setOnTouchListener((v, event) -> touchContrast(event));
        autoTab.setOnClickListener(v -> clickAuto());
        manualTab.setOnClickListener(v -> clickManual());
        exportText.setOnClickListener(v -> onClickExportBtn());
        zoomResetView.setOnClickListener(v -> onBtnFitCenterClick());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditLog log = getIntent().getParcelableExtra("editLog");
        editLog = log == null ? new EditLog() : log;
        editMedia = getIntent().getParcelableExtra("editMedia");
        // Missing or invalid media ends the editor before any shared state is touched.
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
            return;
        }
        fromHome = editMedia.fromLastEdit();
        // Rounds, ids and detection results of a previous session are dropped first.
        EditStatus.reset();
        IdGenerator.reset();
        DetectIdGenerator.reset();
        DetectData.clear();
        RoundPool.getInstance().clear();
        detectId = DetectIdGenerator.genId();
        DetectData.currentIndex = detectId;
        VipManager.getInstance().onEditStart();

        initModules();
        initPanels();
        initMenus();
        initExportView();
        refreshUndoRedo();
        lastProState = VipManager.getInstance().isProUnlocked();
        refreshProView(false);
        initEditor();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!VipManager.getInstance().isVip() && !VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshProState();
        for (EditBase panel : panels) {
            panel.onResume();
        }
        EditSessionStore.markProjectEditing();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (EditBase panel : panels) {
            panel.onStop();
        }
        if (VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        showLoadingDialog(false);
        release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (currentPanel != null) {
            if (!currentPanel.onBack()) {
                clickOpCancel();
            }
            return;
        }
        clickBack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        refreshProState();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    // ==================== set up ====================

    public final void initModules() {
        exportModule = new ExportModule(this);
        detectModule = new MoleDetectModule(this);
        templatePanel = new TemplatePanel(this);
        templateController = new RoundTemplateController(this, templatePanel);
        modules.add(exportModule);
        modules.add(detectModule);
        modules.add(templateController);
        for (EditModule module : modules) {
            module.onCreate();
        }
    }

    public final void initPanels() {
        panels.add(faceBeautyPanel = new FaceBeautyPanel(this));
        panels.add(faceRetouchPanel = new FaceRetouchPanel(this));
        panels.add(faceMagicPanel = new FaceMagicPanel(this));
        panels.add(makeupPanel = new MakeupPanel(this));
        panels.add(makeupBrushPanel = new MakeupBrushPanel(this));
        panels.add(skinTonePanel = new SkinTonePanel(this));
        panels.add(hairPanel = new HairPanel(this));
        panels.add(stereoPanel = new StereoTouchUpPanel(this));
        panels.add(facePlumpPanel = new FacePlumpPanel(this));
        panels.add(sideFacePanel = new SideFaceEditPanel(this));
        panels.add(shrinkPanel = new ManualShrinkPanel(this));
        panels.add(reshapePanel = new ReshapePanel(this));
        panels.add(cartoonPanel = new CartoonEditPanel(this));
        panels.add(bodyBeautyPanel = new BodyBeautyPanel(this));
        panels.add(bodyMagicPanel = new BodyMagicPanel(this));
        panels.add(freeStretchPanel = new FreeStretchPanel(this));
        panels.add(smoothBodyPanel = new SmoothBodyPanel(this));
        panels.add(tattooPanel = new EditTattooPanel(this));
        panels.add(stickerPanel = new EditStickerPanel(this));
        panels.add(cropPanel = new CropPanel(this));
        panels.add(tonePanel = new ToneAdjustPanel(this));
        panels.add(selectivePanel = new SelectiveToneEditor(this));
        panels.add(enhancePanel = new EnhancePanel(this));
        panels.add(blurPanel = new BlurPanel(this));
        panels.add(hslPanel = new HslPanel(this));
        panels.add(curveTonePanel = new CurveTonePanel(this));
        panels.add(splitTonePanel = new SplitTonePanel(this));
        panels.add(grainPanel = new GrainPanel(this));
        panels.add(filterPanel = new FilterPanel(this));
        panels.add(effectPanel = new EffectPanel(this, FuncType.EFFECT, MenuConst.MENU_EFFECT));
        panels.add(arStickerPanel = new EffectPanel(this, FuncType.AR_STICKER, MenuConst.MENU_AR_STICKER));
        panels.add(patchPanel = new PatchEditPanel(this));
        panels.add(removePanel = new RemovePanel(this));
        panels.add(templatePanel);
    }

    public final void initMenus() {
        MenuConfig.fillMainMenus(mainMenuBeans, allMenuBeans);
        mainMenuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean item) {
                return item.name;
            }
        };
        mainMenuAdapter.setData(mainMenuBeans);
        mainMenuAdapter.setListener(mainMenuListener);
        mainMenuList.setLayoutManager(new SmoothLinearLayoutManager(this, 0));
        ((SimpleItemAnimator) mainMenuList.getItemAnimator()).setSupportsChangeAnimations(false);
        mainMenuList.setAdapter(mainMenuAdapter);

        subMenuAdapter = new MenuAdapter3();
        subMenuAdapter.setProCheckEnabled(true);
        subMenuAdapter.setListener(subMenuListener);
        subMenuList.setLayoutManager(new SmoothLinearLayoutManager(this, 0));
        ((SimpleItemAnimator) subMenuList.getItemAnimator()).setSupportsChangeAnimations(false);
        subMenuList.setAdapter(subMenuAdapter);
        showMainMenu(true);
    }

    public final void initExportView() {
        exportView.setActivity(this);
        exportView.setOriPath(editMedia.originalUri);
        exportView.setEstimatePath(editMedia.editUri);
        Size size = editMedia.getRotatedSize();
        exportView.setExportSize(size.getWidth(), size.getHeight(), true);
    }

    public final void initEditor() {
        showLoadingDialog(true);
        imageEditor = new ImageDrawer();
        imageEditor.setListener(drawListener);
        imageEditor.bindSurfaceView(renderSurface);
        for (EditModule module : modules) {
            module.setTaskQueue(imageEditor);
        }
        for (EditBase panel : panels) {
            panel.setEditor(imageEditor);
        }
        // Content URIs need the context to open; anything else is a file path.
        if (editMedia.editUri != null && editMedia.editUri.startsWith("content:")) {
            imageEditor.setSourceUri(getApplicationContext(), Uri.parse(editMedia.editUri));
        } else {
            imageEditor.setSourcePath(editMedia.editUri);
        }
    }

    /**
     * The first load of the photo: panels attach their state, a saved project is restored, and a
     * tool asked for by the feature intent opens.
     */
    public final void onPhotoLoaded(boolean success) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        showLoadingDialog(false);
        if (!success) {
            ToastUtils.show(getString(R.string.image_load_failed));
            finish();
            return;
        }
        refreshTransform();
        for (EditBase panel : panels) {
            panel.onRootReady();
        }
        if (!restoreProject()) {
            saveProject();
            applyFeatureIntent();
        }
    }

    // ==================== menus and panels ====================

    public boolean onMenuSelected(int position, MenuBean menu, boolean fromClick) {
        if (menu == null || adjusting) {
            return false;
        }
        selectedMainMenu = menu;
        if (menu.subMenuBeans != null && !menu.subMenuBeans.isEmpty()) {
            subMenuAdapter.setData(menu.subMenuBeans);
            subMenuAdapter.changeSelectPosition(-1);
            subMenusContainer.setVisibility(View.VISIBLE);
            return true;
        }
        subMenusContainer.setVisibility(View.GONE);
        openMenu(menu);
        // A tool without sub menus opens at once and leaves no tab selected behind it.
        return false;
    }

    public boolean onSubMenuSelected(int position, MenuBean menu, boolean fromClick) {
        if (menu == null || adjusting) {
            return false;
        }
        openMenu(menu);
        return false;
    }

    /**
     * Opens the panel of one tool. Body reshape and body manual open the same panel in its auto
     * and manual modes.
     */
    public final boolean openMenu(MenuBean menu) {
        EditBase panel = findPanel(menu.id);
        if (panel == null || currentPanel != null || imageEditor == null || !imageEditor.isReady()) {
            return false;
        }
        selectedSubMenu = menu;
        if (panel == bodyBeautyPanel) {
            bodyBeautyPanel.setEditMode(menu.id == 57 ? BodyBeautyPanel.MANUAL : BodyBeautyPanel.AUTO);
        } else if (panel == stickerPanel) {
            stickerPanel.switchStickerType(stickerTypeOf(menu.id));
            stickerPanel.setTutorialType(menu.id);
        }
        showPanel(panel, menu.name);
        return true;
    }

    /**
     * Maps a menu id (MenuConfig) to its panel; null for an id no panel serves.
     */
    public EditBase findPanel(int menuId) {
        switch (menuId) {
            case 7:
            case 63:
                return faceBeautyPanel;
            case 24:
                return faceRetouchPanel;
            case 53:
                return faceMagicPanel;
            case 48:
                return makeupPanel;
            case 73:
                return makeupBrushPanel;
            case 54:
                return skinTonePanel;
            case 55:
                return hairPanel;
            case 14:
                return stereoPanel;
            case 71:
                return facePlumpPanel;
            case 66:
                return sideFacePanel;
            case 25:
                return shrinkPanel;
            case 3:
                return reshapePanel;
            case 45:
                return cartoonPanel;
            case 56:
            case 57:
                return bodyBeautyPanel;
            case 62:
                return bodyMagicPanel;
            case 39:
                return freeStretchPanel;
            case 51:
                return smoothBodyPanel;
            case 20:
                return tattooPanel;
            case 58:
            case 59:
            case 60:
            case 61:
                return stickerPanel;
            case 23:
                return cropPanel;
            case 6:
                return tonePanel;
            case 1703:
                return selectivePanel;
            case 46:
                return enhancePanel;
            case 21:
                return blurPanel;
            case 67:
                return hslPanel;
            case 70:
                return curveTonePanel;
            case 69:
                return splitTonePanel;
            case 65:
                return grainPanel;
            case 5:
                return filterPanel;
            case 17:
                return effectPanel;
            case 68:
                return arStickerPanel;
            case 4:
                return patchPanel;
            case 18:
                return removePanel;
            case 72:
                return templatePanel;
            default:
                return null;
        }
    }

    public static StickerConfigManager.STICKER_TYPE stickerTypeOf(int menuId) {
        switch (menuId) {
            case 59:
                return StickerConfigManager.STICKER_TYPE.CLEAVAGE;
            case 60:
                return StickerConfigManager.STICKER_TYPE.CLAVICLE;
            case 61:
                return StickerConfigManager.STICKER_TYPE.PECTORALS;
            default:
                return StickerConfigManager.STICKER_TYPE.ABS;
        }
    }

    /**
     * The panel's own bar replaces the menus; its name shows on the bar.
     */
    public final void showPanel(EditBase panel, String name) {
        currentPanel = panel;
        showMainMenu(false);
        // The hair tool has its own bar (its back first leaves its adjust mode) in place of the editor's.
        bottomPanel.setVisibility(panel == hairPanel ? View.GONE : View.VISIBLE);
        titleView.setText(name);
        titleView.setVisibility(View.VISIBLE);
        // The panel's views are made (hidden) before attaching starts the edit, which resets them;
        // showing then sets up its first step.
        if (!panel.isViewInflated()) {
            panel.inflateView();
            panel.getContentView().setVisibility(View.GONE);
        }
        panel.onAttach();
        panel.setVisibleState(true);
        panel.onEnterEdit();
        updateTutorialButton(panel);
        refreshUndoRedo();
    }

    public final void showMainMenu(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mainMenusContainer.setVisibility(visibility);
        subMenusContainer.setVisibility(show && selectedMainMenu != null
                && selectedMainMenu.subMenuBeans != null ? View.VISIBLE : View.GONE);
        bottomPanel.setVisibility(show ? View.GONE : View.VISIBLE);
        // The tools share the tab row: each puts its own tabs back as it shows.
        bottomMenuList.setAdapter(null);
        bottomMenuList.setVisibility(show ? View.GONE : View.VISIBLE);
        topBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            bottomTab.setVisibility(View.GONE);
        }
    }

    /**
     * EditBase.restoreVisibility: the hidden panel hands the screen back to the menus.
     */
    public void restorePanels(boolean keepOnExit) {
        showMainMenu(true);
        titleView.setText("");
        setAdjusting(false);
        if (!keepOnExit) {
            selectedSubMenu = null;
            subMenuAdapter.changeSelectPosition(-1);
        }
    }

    /**
     * A fullscreen panel covers the photo with its own view and keeps the menus' screen: only the
     * template panel does.
     */
    public boolean isFullscreenPanel(EditBase panel) {
        return panel != null && panel == templatePanel && templateController.hasTemplate();
    }

    public boolean shouldHideTemplate() {
        return currentPanel != null && currentPanel != templatePanel;
    }

    public void recordPanel(EditBase panel) {
        editingPanel = panel;
        inPanelEdit = false;
    }

    /**
     * A panel that closes stops editing; saved tells whether it left a round in the history.
     */
    public void recordPanelIf(EditBase panel, boolean saved) {
        if (editingPanel == panel) {
            editingPanel = null;
        }
        if (currentPanel == panel) {
            currentPanel = null;
        }
        refreshUndoRedo();
    }

    /** A panel that edits inside a tool (filter, effect) takes over undo and redo. */
    public void startPanelEdit() {
        editingPanel = currentPanel;
        inPanelEdit = true;
        refreshUndoRedo();
    }

    public boolean isPanelEditing() {
        return editingPanel != null;
    }

    public boolean isInPanelEdit() {
        return inPanelEdit && editingPanel != null;
    }

    /** A round was saved: every panel sees the new photo. */
    public void onPanelChanged(EditBase panel) {
        refreshPanels();
        refreshProView(false);
    }

    public void refreshPanels() {
        for (EditBase panel : panels) {
            panel.onDataChanged();
        }
    }

    public void clickOpCancel() {
        if (ClickThrottle.isWithinInterval(800L) || currentPanel == null) {
            return;
        }
        EditBase panel = currentPanel;
        panel.onCancel();
        // A cancelled panel keeps none of its steps, so closing it saves nothing.
        if (panel instanceof RoundEditBase) {
            ((RoundEditBase<?>) panel).stepStack.clear();
        }
        panel.onDetach();
        closePanel(panel);
    }

    public void clickOpDone() {
        if (ClickThrottle.isWithinInterval(800L) || currentPanel == null) {
            return;
        }
        EditBase panel = currentPanel;
        if (panel.onDone()) {
            return;
        }
        panel.onConfirm();
        panel.onDetach();
        closePanel(panel);
    }

    public final void closePanel(EditBase panel) {
        if (currentPanel == panel) {
            currentPanel = null;
        }
        showMainMenu(true);
        updateTutorialButton(null);
        refreshUndoRedo();
        refreshProView(false);
    }

    /** The panel's auto and manual tabs; a panel that has them calls this as it switches. */
    public void setAutoMode(boolean auto) {
        bottomTab.setVisibility(View.VISIBLE);
        autoText.setSelected(auto);
        manualText.setSelected(!auto);
        autoLine.setVisibility(auto ? View.VISIBLE : View.INVISIBLE);
        manualLine.setVisibility(auto ? View.INVISIBLE : View.VISIBLE);
    }

    public void clickAuto() {
        if (currentPanel != null && !adjusting) {
            currentPanel.switchToAutoMode();
        }
    }

    public void clickManual() {
        if (currentPanel != null && !adjusting) {
            currentPanel.switchToManualMode();
        }
    }

    /**
     * True while a slider or brush is held: menus and history stay still until it is let go.
     */
    public void setAdjusting(boolean adjusting) {
        this.adjusting = adjusting;
        boolean enabled = !adjusting;
        bottomBar.setEnabled(enabled);
        undoButton.setClickable(enabled);
        redoButton.setClickable(enabled);
        compareButton.setEnabled(enabled);
        cancelButton.setClickable(enabled);
        confirmButton.setClickable(enabled);
    }

    public void setNavigationVisible(boolean visible) {
        bottomTab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setToolbarVisible(boolean visible) {
        undoArea.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void updateTutorialButton(EditBase panel) {
        Tutorials tutorial = panel == null ? null : panel.getTutorial();
        // The tutorial button on the open tool's bar (the top bar hides while a tool is open).
        tutorialIcon.setVisibility(tutorial != null ? View.VISIBLE : View.GONE);
    }

    public void clickTutorials() {
        if (!ClickThrottle.isIntervalElapsed(1000L)) {
            return;
        }
        Tutorials tutorial = currentPanel == null ? null : currentPanel.getTutorial();
        TutorialActivity.launch(this, tutorial, 100);
    }

    public final void applyFeatureIntent() {
        FeatureIntent featureIntent = editMedia.featureIntent;
        if (featureIntent == null || featureIntent.menuId <= 0) {
            return;
        }
        Pair<MenuBean, MenuBean> menus = findMenuPair(featureIntent.menuId);
        if (menus != null && menus.first != null) {
            mainMenuAdapter.selectItem(menus.first);
            onMenuSelected(mainMenuBeans.indexOf(menus.first), menus.first, false);
            if (menus.second != null) {
                subMenuAdapter.selectItem(menus.second);
                openMenu(menus.second);
            }
        } else if (findPanel(featureIntent.menuId) != null) {
            // A tool with no menu entry (cartoon) opens straight from the intent.
            MenuBean menu = new MenuBean(featureIntent.menuId, "", featureIntent.menuId + "");
            openMenu(menu);
        }
    }

    /**
     * (main menu, sub menu) of a menu id: the sub menu is null for a main menu tool.
     */
    public final Pair<MenuBean, MenuBean> findMenuPair(int menuId) {
        for (MenuBean main : mainMenuBeans) {
            if (main.id == menuId) {
                return new Pair<>(main, null);
            }
            if (main.subMenuBeans == null) {
                continue;
            }
            for (MenuBean sub : main.subMenuBeans) {
                if (sub.id == menuId) {
                    return new Pair<>(main, sub);
                }
            }
        }
        return null;
    }

    // ==================== history ====================

    public void clickUndo() {
        if (!ClickThrottle.isIntervalElapsed(200L) || adjusting) {
            return;
        }
        undo();
    }

    public void clickRedo() {
        if (!ClickThrottle.isIntervalElapsed(200L) || adjusting) {
            return;
        }
        redo();
    }

    /**
     * An editing panel walks its own steps. Otherwise the history goes back one round: every panel
     * sees the undone step and the one now current, and the panel of the undone step shows the
     * photo of the step before it.
     */
    public final void undo() {
        if (editingPanel != null) {
            editingPanel.onStepReplaced(null, null);
            return;
        }
        if (!stepStacker.hasCurrent()) {
            return;
        }
        RoundStep origin = stepStacker.getCurrent();
        stepStacker.prev();
        RoundStep target = stepStacker.getCurrent();
        for (EditBase panel : panels) {
            panel.onStepReplaced(origin, target);
        }
        newDetectId();
        refreshUndoRedo();
        saveProject();
    }

    public final void redo() {
        if (editingPanel != null) {
            editingPanel.onStepApplied(null);
            return;
        }
        if (!stepStacker.hasNext()) {
            return;
        }
        RoundStep step = stepStacker.next();
        for (EditBase panel : panels) {
            panel.onStepApplied(step);
        }
        newDetectId();
        refreshUndoRedo();
        saveProject();
    }

    /**
     * RoundEditBase.saveCurrentRound: a confirmed panel's round and the photo it made.
     */
    public void addRoundStep(RoundStep step) {
        stepStacker.push(step);
        refreshUndoRedo();
        saveProject();
    }

    /** The latest step of one tool up to the current one, or null. */
    public RoundStep getRoundStep(int funcType) {
        return stepStacker.peekCurrent(funcType);
    }

    public RoundStep getCurrentStep() {
        return stepStacker.getCurrent();
    }

    /** Undo and redo follow the editing panel's steps, or the history on the main menu. */
    public void refreshUndoRedo() {
        if (editingPanel == null) {
            updateUndoRedo(stepStacker.hasCurrent(), stepStacker.hasNext());
        }
    }

    public void updateUndoRedo(boolean undoEnabled, boolean redoEnabled) {
        undoButton.setEnabled(undoEnabled);
        redoButton.setEnabled(redoEnabled);
    }

    /**
     * Hides the history icons while a round is being saved; returns the request id, and a later
     * call with show true shows them only while no newer request was made.
     */
    public int incrementAndShowIcons(boolean show) {
        iconsRequestId++;
        undoArea.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        compareButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        return iconsRequestId;
    }

    // ==================== compare ====================

    /**
     * Holding the compare button shows the photo as it was opened; an open panel decides itself.
     */
    public boolean touchContrast(MotionEvent event) {
        if (imageEditor == null || !imageEditor.isReady()) {
            return false;
        }
        int action = event.getActionMasked();
        compareButton.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
        if (currentPanel != null) {
            currentPanel.onTouch(event);
        } else if (action == MotionEvent.ACTION_DOWN) {
            imageEditor.setFlipAndTransform(true, null);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            imageEditor.setFlipAndTransform(false, null);
        }
        return true;
    }

    public boolean isCompareTouched() {
        return compareButton != null && compareButton.isPressed();
    }

    public void switchCompareIcons(boolean show) {
        compareButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    // ==================== pro ====================

    /**
     * Marks a tool's menu as using pro content; the pro bar shows while any menu does.
     */
    public void updateProState(int menuId, boolean usedPro) {
        Pair<MenuBean, MenuBean> menus = findMenuPair(menuId);
        if (menus == null) {
            return;
        }
        if (menus.second != null) {
            menus.second.usedPro = usedPro;
        }
        if (menus.first != null) {
            menus.first.usedPro = (menus.second == null && usedPro) || menus.first.isSubMenusUsedPro();
        }
        refreshProView(true);
    }

    public boolean hasProMenu() {
        if (VipManager.getInstance().isProUnlocked()) {
            return false;
        }
        for (MenuBean menu : mainMenuBeans) {
            if (menu.usedPro) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProView(boolean animate) {
        if (mainMenuAdapter != null) {
            mainMenuAdapter.notifyDataSetChanged();
        }
        if (subMenuAdapter != null) {
            subMenuAdapter.notifyDataSetChanged();
        }
        if (hasProMenu()) {
            proView.setTextShown(false);
        } else {
            proView.hide();
        }
    }

    public final void refreshProState() {
        if (lastProState == VipManager.getInstance().isProUnlocked()) {
            return;
        }
        lastProState = VipManager.getInstance().isProUnlocked();
        for (EditBase panel : panels) {
            panel.onDataChanged();
        }
        refreshProView(false);
    }

    public void clickProTip() {
        if (!ClickThrottle.isIntervalElapsed(800L)) {
            return;
        }
        gotoPurchase();
    }

    /** Callers that are clicks (the export sheet, the pro bar) have passed their own click guard. */
    public void gotoPurchase() {
        XTBillingActivity.start(this, new HashMap<String, Object>() {
            {
                put("KEY_ENTER_FROM_TYPE", 10);
            }
        });
    }

    // ==================== export ====================

    public void clickSave() {
        if (ClickThrottle.isWithinInterval(800L) || imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        exportView.showPanel(false);
    }

    public void clickResolution() {
        exportView.togglePanel();
    }

    public void onClickExportBtn() {
        exportView.exportOrExit();
    }

    /**
     * ImageExportView's export button: pro content stops at the purchase page for a user who has
     * not paid; otherwise the photo is saved to the album once the permission is held.
     */
    public void startExport() {
        if (hasProMenu()) {
            gotoPurchase();
            return;
        }
        if (MediaPermissions.needsMediaPermissions()) {
            PermissionHelper.requestExportMedia(this);
        } else {
            PermissionHelper.requestExportStorage(this);
        }
    }

    public void onExportStorageGranted() {
        exportModule.saveEdit();
    }

    public void onExportMediaGranted() {
        exportModule.saveEdit();
    }

    public void onSaveStorageGranted() {
        exportModule.saveEdit();
    }

    public void onSaveMediaGranted() {
        exportModule.saveEdit();
    }

    public void onLoadStorageGranted() {
        openAlbum(false, 1);
    }

    public void onLoadMediaGranted() {
        openAlbum(false, 1);
    }

    public void onIndexedStorageGranted(int index) {
        openAlbum(true, index);
    }

    public void onIndexedMediaGranted(int index) {
        openAlbum(true, index);
    }

    /**
     * The template panel picks photos for its frames from the album.
     */
    public void openAlbum(boolean replace, int count) {
        AlbumActivity.openAlbumForResult(this, REQUEST_ALBUM, replace, count);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM) {
            List<AlbumMedia> medias = resultCode == RESULT_OK && data != null
                    ? data.getParcelableArrayListExtra("medias") : null;
            templateController.applyAlbumMedia(medias, false);
        } else if (requestCode == 10096 && currentPanel != null && resultCode == RESULT_OK && data != null) {
            // The resource picker's choice (DownloadManageActivity, TemplateManageActivity) goes to the open panel.
            List selectList = (List) data.getSerializableExtra("KEY_RESOURCE_CHOOSE");
            if (selectList != null && !selectList.isEmpty()) {
                currentPanel.onExtrasLoaded((Map) selectList.get(0));
            }
        }
    }

    public ExportConfig getExportConfig() {
        return exportView.getExportConfig();
    }

    public ExportModule getExportModule() {
        return exportModule;
    }

    public MoleDetectModule getDetectHandler() {
        return detectModule;
    }

    public RoundTemplateController getTemplateHelper() {
        return templateController;
    }

    // ==================== photo and display ====================

    public ZoomController getZoomController() {
        return zoomController;
    }

    /**
     * The drawer reports a new size of the photo (crop, template): the display is fitted again.
     */
    public void onImageSizeChanged(int width, int height) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        exportView.setSizeIfChanged(width, height);
        refreshTransform();
    }

    public void refreshTransform() {
        if (imageEditor == null || !imageEditor.isReady()) {
            return;
        }
        // The photo as shown: its texture fitted into the view by the post pass.
        int[] shown = imageEditor.getPostPass().getViewportInfo();
        zoomController.setupImage(transformView.getWidth(), transformView.getHeight(), shown[2], shown[3]);
        if (personMarkView != null) {
            personMarkView.updateTransform(zoomController.getDisplayMatrix(), zoomController.getBaseRect());
        }
    }

    /**
     * The render-size image rect moved by the edit matrix of that id, as four corners x,y: top-left,
     * top-right, bottom-left, bottom-right (so [2]-[0] is its width and [5]-[1] its height). An
     * unknown id leaves the rect as it is.
     */
    public float[] getMatrixVertices(int matrixId) {
        Size size = imageEditor.getRenderSize();
        float w = size.getWidth();
        float h = size.getHeight();
        float[] vertices = {0f, 0f, w, 0f, 0f, h, w, h};
        EditMatrix editMatrix = MatrixPool.getInstance().getMatrixById(matrixId);
        if (editMatrix != null) {
            editMatrix.matrix.mapPoints(vertices);
        }
        return vertices;
    }

    public void onBtnFitCenterClick() {
        zoomController.zoomBack();
        zoomResetView.setVisibility(View.GONE);
        refreshTransform();
    }

    public int getTopOffset() {
        int[] location = new int[2];
        transformView.getLocationOnScreen(location);
        return location[1];
    }

    /** The frames around the detected people, over the photo; made on first use. */
    public PersonMarkView getPersonMarkView() {
        if (personMarkView == null) {
            personMarkView = new PersonMarkView(this);
            personMarkView.setViewSize(transformView.getWidth(), transformView.getHeight());
            container.addView(personMarkView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            personMarkView.setVisibility(View.INVISIBLE);
        }
        return personMarkView;
    }

    public int getRoundId() {
        return detectId;
    }

    public void setDetectId(int id) {
        detectId = id;
    }

    public final void newDetectId() {
        detectId = DetectIdGenerator.genId();
        DetectData.currentIndex = detectId;
    }

    public void onIdentifyClosed() {
        if (currentPanel != null) {
            clickOpCancel();
        }
    }

    // ==================== tips and dialogs ====================

    public void showTip(String text) {
        showTip(text, 0, 2000L);
    }

    public void showTip(String text, long duration) {
        showTip(text, 0, duration);
    }

    /**
     * A short message over the photo, offsetY below its usual place, gone after duration ms.
     */
    public void showTip(String text, int offsetY, long duration) {
        if (isFinishedOrDestroyed() || TextUtils.isEmpty(text)) {
            return;
        }
        tipView.setText(text);
        tipView.setTranslationY(offsetY);
        tipView.setVisibility(View.VISIBLE);
        tipView.removeCallbacks(hideTipTask);
        tipView.postDelayed(hideTipTask, duration);
    }

    public void showStyledTip(ToastStyler style, String text, int offsetY, long duration) {
        style.applyStyle(tipView);
        showTip(text, offsetY, duration);
    }

    public final Runnable hideTipTask = () -> {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    };

    /** Hides the tip at once (it would go by itself after its time). */
    public void hideTip() {
        if (tipView != null) {
            tipView.removeCallbacks(hideTipTask);
        }
        hideTipTask.run();
    }

    public void showLoadingDialog(boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Runs succeed once the asset pack is on the device; failed when it cannot be had.
     */
    public void downloadAssets(AssetsType assetsType, Runnable succeed, Runnable failed) {
        if (AssetsDeliveryManager.getInstance().isDownloaded(assetsType)) {
            if (succeed != null) {
                succeed.run();
            }
            return;
        }
        if (!NetworkMonitor.isNetworkAvailable()) {
            ToastUtils.show(getString(R.string.net_error));
            if (failed != null) {
                failed.run();
            }
            return;
        }
        showLoadingDialog(true);
        AssetsDeliveryManager.getInstance().startDownload(assetsType, new AssetsDeliveryManager.DownloadListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnMain(() -> onDownloadDone(succeed));
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnMain(() -> onDownloadDone(failed));
            }
        });
    }

    private void onDownloadDone(Runnable next) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        showLoadingDialog(false);
        if (next != null) {
            next.run();
        }
    }

    // ==================== leave ====================

    public void clickBack() {
        if (isFinishing() || !ClickThrottle.isIntervalElapsed(1000L)) {
            return;
        }
        if (currentPanel != null) {
            clickOpCancel();
            return;
        }
        // Nothing to lose: leave without asking.
        if (stepStacker.empty()) {
            quit();
            return;
        }
        new InteractDialog(this)
                .setSize(ScreenUtils.dpToPx(260.0F), ScreenUtils.dpToPx(190.0F))
                .setTitleColor(Color.parseColor("#666666"))
                .setTitleText(getString(R.string.Quit))
                .setContentText(getString(R.string.edit_back_tip))
                .setContentColor(Color.parseColor("#666666"))
                .setPositiveText(getString(R.string.back_yes))
                .setNegativeText(getString(R.string.back_no))
                .setCallback(new InteractDialog.Callback() {
                    @Override
                    public void onPositive() {
                        quit();
                    }

                    @Override
                    public void onNegative() {
                    }
                })
                .showDialog();
    }

    public final void quit() {
        saveOnExit = true;
        if (isTaskRoot()) {
            XtMainActivity.launchClearTop(this, false);
        }
        finish();
    }

    // ==================== project ====================

    public final void saveProject() {
        EditSessionStore.saveProject(stepStacker, null, editMedia, editLog);
    }

    /**
     * Reopens the history of the project the home screen offered: the photo of its current step
     * is loaded and every panel replays the steps up to it.
     */
    public final boolean restoreProject() {
        ProjectSnapshot project = EditSessionStore.takePendingProject();
        if (!editMedia.fromLastEdit() || project == null || project.invalid()) {
            return false;
        }
        List<EditStep> steps = project.stepStacker.stepList;
        List<RoundStep> roundSteps = new ArrayList<>(steps.size());
        for (EditStep step : steps) {
            if (step instanceof RoundStep) {
                roundSteps.add((RoundStep) step);
            }
        }
        stepStacker.restore(roundSteps, project.stepStacker.listPointer);
        for (int i = 0; i <= stepStacker.currentPointer(); i++) {
            RoundStep step = roundSteps.get(i);
            for (EditBase panel : panels) {
                panel.onStepApplied(step);
            }
        }
        refreshUndoRedo();
        refreshProView(false);
        return true;
    }

    public final void release() {
        if (released) {
            return;
        }
        released = true;
        for (EditBase panel : panels) {
            panel.onRelease();
        }
        for (EditModule module : modules) {
            module.onDestroy();
        }
        if (imageEditor != null) {
            imageEditor.destroy();
            imageEditor = null;
        }
        RoundPool.getInstance().clear();
        EditSessionStore.clearProjectEditing(saveOnExit && stepStacker.empty());
    }
}
