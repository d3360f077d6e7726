/*
 * Runs a video editing screen: it loads the chosen video into a VideoDrawer, shows it on the
 * SurfaceView, and lets one editing panel at a time work on it. The startup order is fixed.
 * onCreate builds every panel, the menus, the undo and touch wiring and the export view, and then
 * initEditor loads the video. Once the render listener reports the video is prepared,
 * onVideoPrepared fits the preview, attaches all panels and starts detection. The first rendered
 * frame then restores a saved project or applies the feature intent. Menu taps open a panel into
 * currentFeature; confirm or cancel clears it and brings the main menus back. Render, zoom, touch,
 * undo and redo events go to the open panel first. The step history in stepStacker is persisted
 * through saveProject. guideAction ties a pending save or back action to the permission result.
 */
package com.weltetec.xt.activity.video;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.TutorialActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.model.DetectIdGenerator;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.IdGenerator;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.project.bean.DetectInfoSnapshot;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.PersonMarkView;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.export.VideoExportView;
import com.weltetec.xt.view.manual.BaseTouchView;
import com.weltetec.xt.view.manual.TransformView;
import com.weltetec.xt.view.seekbar.IVideoSeekBar;
import com.weltetec.xt.view.seekbar.VideoThumbnailBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.videoedit.VideoEditMenuListener;
import app.videoedit.VideoEditPermissionHelper;
import app.videoedit.VideoEditSubMenuListener;
import app.beauty.body.ui.BeautyPanel;
import app.beauty.body.ui.BodyBeautyPanel;
import app.beauty.body.ui.BodyMagicPanel;
import app.beauty.body.ui.CurveToneEditPanel;
import app.beauty.body.ui.EffectPanel;
import app.beauty.body.ui.FaceMagicPanel;
import app.beauty.body.ui.FacePlumpPanel;
import app.beauty.body.ui.FaceReshapePanel;
import app.beauty.body.ui.FreeStretchPanel;
import app.beauty.body.ui.GrainPanel;
import app.beauty.body.ui.HslPanel;
import app.beauty.body.ui.ShrinkPanel;
import app.beauty.body.ui.SkinTonePanel;
import app.beauty.body.ui.SlimFaceEditPanel;
import app.beauty.body.ui.SmoothBodyPanel;
import app.beauty.body.ui.SplitTonePanel;
import app.beauty.body.ui.StereoFacePanel;
import app.beauty.body.ui.ToneEditPanel;
import app.beauty.body.ui.VideoFilterPanel;
import app.beauty.body.base.BasePanel;
import app.beauty.body.base.RecordPanel;
import app.video.edit.controller.BasePresenter;
import app.video.edit.controller.ExportPresenter;
import app.video.edit.controller.VideoTimelinePresenter;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.EditorPanelBinding2;
import app.detect.cache.DetectUtils;
import app.detect.video.DetectController;
import app.detect.video.PoseDetector;
import app.video.detect.VideoDetectManager;
import app.face.detect2.AcneDetector;
import app.dialog.AssetsDownloadDialog;
import app.dialog.DefaultDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dialog.SafeDialog;
import app.dialog.VipUnlockDialog;
import d.j.b.w.dranetra.DraneTraShareDialog;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.EditSessionStore;
import app.beauty.menu.FeatureFlags;
import app.beauty.menu.ZoomController;
import app.menu.config.MenuConfig;
import app.menu.config.MenuConfigs;
import app.permission.MediaPermissions;
import app.permission.PermissionHelper;
import app.render.pipeline.RenderListener;
import app.beauty.editor.render.RenderStateListener;
import app.render.effect.VideoDrawer;
import app.billing.EventReporter;
import app.billing.ScreenCaptureManager;
import app.billing.SettingsStore;
import app.billing.SizeCalculator;
import app.billing.VipManager;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import app.config.NewTagManager;
import app.util.ClickThrottle;
import app.util.ColorUtils;
import app.util.NetworkMonitor;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.util.ViewAnimations;
import app.image.ImageLoader;
import app.toast.ToastUtils;
import app.ui.toast.ToastHelper;
import ads.reward.RewardAdManager;
import uninstall.util.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class VideoEditActivity extends BaseActivity {

    /**
     * View binding for the content view. setupViews copies its children into the fields below, so
     * every view field stays null until setupViews has run.
     */
    public EditorPanelBinding2 binding;
    public XConstraintLayout rootLayout;
    public FrameLayout previewContainer;
    public FrameLayout surfaceContainer;
    public SurfaceView surfaceView;
    public View loadingView;
    public ImageView playButton;
    public ImageView backButton;
    public ImageView saveButton;
    public RelativeLayout topBar;
    public TextView titleText;
    public VideoExportView exportView;
    public ConstraintLayout panelLayout;
    public ImageView confirmButton;
    public ImageView cancelButton;
    public ImageView tutorialButton;
    public ImageView tutorialIcon;
    public ImageView undoButton;
    public ImageView redoButton;
    public ConstraintLayout playControlLayout;
    public ProView proView;
    public ImageView contrastButton;
    public TransformView transformView;
    public VideoThumbnailBar thumbnailBar;
    public TextView durationText;
    public TextView timeText;
    public View maskView;
    public TextView stepText;
    public View bottomMask;
    public ConstraintLayout headerLayout;
    public ConstraintLayout bottomBarLayout;
    public CardView cardView;
    public ImageView panelIcon;
    public ImageView historyIcon;
    public ImageView extraIcon1;
    public ImageView extraIcon2;
    public View topDivider;
    public View bottomDivider;
    public ImageView logoView;
    public ImageView extraIcon3;
    public ImageView extraIcon4;
    public SmartRecyclerView featureList;
    public TextView toastView;
    public ConstraintLayout menuGuideLayout;
    // the auto and manual tabs of the body tools
    public ConstraintLayout autoTabButton;
    public ConstraintLayout manualTabButton;
    public View autoTabIndicator;
    public View manualTabIndicator;

    // menu
    public SmartConstraintLayout sideMenuContainer;
    public ConstraintLayout panelBackground;
    public ConstraintLayout menuLayout;
    public SmartRecyclerView mainMenuList;
    public SmartRecyclerView subMenuList;
    public BottomTabAdapter<MenuBean> mainMenuAdapter;
    public MenuAdapter3 subMenuAdapter;
    public SmoothLinearLayoutManager subMenuLayoutManager;
    /**
     * Last menu item whose click went through to a panel switch; both click handlers set it after
     * their switch.
     */
    public MenuBean lastMenuBean;
    /**
     * Most recent sub-menu item the user tapped. A finished asset download reselects its item only
     * while it is still this one and no panel is open.
     */
    public MenuBean pendingMenu;

    /**
     * Turns preview gestures into displayed corner points, which are pushed into the engine's
     * transform filter. It is the same object returned by getZoomController, getEditorHandler and
     * getPreviewRect.
     */
    public final ZoomController zoomController = new ZoomController();
    /**
     * Fitted size of the video inside the preview, set by layoutPreview. It starts at 1x1, so a
     * person mark view created before the first layout is sized 1x1.
     */
    public volatile Size previewSize = new Size(1, 1);
    /**
     * Rendering and playback engine, created in initEditor and set back to null by release. Most
     * callers check it for null, and many also check isPrepared, before using it.
     */
    public VideoDrawer editEngine;
    /**
     * Detection controller created in onVideoPrepared. Menus listed in interceptForDetect wait on
     * it, and startSave forces it to finish.
     */
    public DetectController detectTask;
    /**
     * Height of transformView at the last preview layout. An unchanged height makes layoutPreview
     * return early, so repeated global layout passes do no work.
     */
    public int lastViewHeight;
    public PersonMarkView personMarkView;

    //-----------face------------//
    public BeautyPanel beautyPanel;
    public FaceReshapePanel faceReshapePanel;
    public ShrinkPanel shrinkPanel;
    public StereoFacePanel stereoFacePanel;
    public SkinTonePanel skinTonePanel;
    public CurveToneEditPanel curveTonePanel;
    public HslPanel hslPanel;
    public GrainPanel grainPanel;
    public SplitTonePanel splitTonePanel;
    public FacePlumpPanel facePlumpPanel;

    //-----------body------------//
    public EffectPanel effectPanel;
    public EffectPanel arStickerPanel;
    public VideoFilterPanel videoFilterPanel;
    public ToneEditPanel toneEditPanel;
    public FreeStretchPanel freeStretchPanel;
    public SmoothBodyPanel smoothBodyPanel;
    public SlimFaceEditPanel slimFacePanel;
    public BodyBeautyPanel bodyBeautyPanel;
    public FaceMagicPanel faceMagicPanel;
    public BodyMagicPanel bodyMagicPanel;

    //-----------video------------//
    public ExportPresenter exportHelper;
    public VideoTimelinePresenter progressController;

    //-----------menu------------//
    public final List<BasePresenter> basePresenters = new ArrayList<>(3);
    /**
     * Every panel, in the order initPanels creates them. All broadcast loops (undo, redo, pro
     * state, save, resume, release, open and close) walk this list in that order.
     */
    public final List<BasePanel> panels = new ArrayList<>(20);
    /**
     * Panels handed in through addPendingPanel or addFeature.
     */
    public final List<BasePanel> pendingPanels = new ArrayList<>(2);
    /**
     * The panel that is open now, or null while the main menus show. Render, zoom, touch, undo,
     * redo, contrast and back events go to it first.
     */
    public BasePanel currentFeature;
    /**
     * Top-level menu items, filled by MenuConfigs.buildMainMenus together with allMenuBeans.
     * findMainMenu, findParentMenu and hasProMenu read only this list.
     */
    public final List<MenuBean> mainMenuBeans = new ArrayList<>(10);
    /**
     * Flat list of menu items that findMenuPair searches before the main list.
     */
    public final List<MenuBean> allMenuBeans = new ArrayList<>(18);
    // history
    public final StepStacker<EditStep> stepStacker = new StepStacker<>();
    // intent
    public VideoEditMedia editMedia;
    public EditLog editLog;
    /**
     * Copied from editMedia in initEditor and passed to VideoDetectManager.initialize once the
     * video is prepared.
     */
    public boolean useModel;
    /**
     * When true, onResume does not mark the project as being edited.
     */
    public boolean trialing;
    /**
     * Changes the way out. When permission is already held, quit goes straight back to the album,
     * and a denied back permission still goes to the album.
     */
    public boolean firstLaunchEdit;

    // guards the delayed play-state check so that only the latest one runs
    public int playTick;

    /**
     * False only when the media carries a feature intent with projectEnable off. It gates
     * markProjectEditing, clearProjectEditing and saveProject.
     */
    public boolean projectEnabled = true;
    /**
     * Set by the first release call so later calls return at once. Download callbacks and the tab
     * animation check it too.
     */
    public boolean released = false;
    /**
     * Set on every path that leaves for the album or the main screen. release then clears the
     * editing mark with a saved record.
     */
    public boolean saveOnExit = false;
    // action waiting for the permission result: 0 back, 1 save
    public int guideAction = -1;
    /**
     * Asset type of the latest downloadAssets call. The cancel button on the download overlay
     * removes that type's listener.
     */
    public AssetsType pendingAssetsType;
    /**
     * Pro-unlock state seen last. refreshProState compares against it so the panels hear only real
     * changes.
     */
    public boolean lastProState;
    /**
     * Cleared by initExportView when even the largest export size is small. getExportSize then
     * derives the size from the video instead of the export view.
     */
    public boolean useExportView = true;

    // dialog
    public LoadingDialog loadingDialog;
    public DefaultDialog defaultDialog;
    public AssetsDownloadDialog downloadDialog;
    /**
     * Screenshot listener. onResume replaces it each time and onStop stops it and drops it.
     */
    public ScreenCaptureManager resumeHelper;
    /**
     * Running preview theme animation. A new animation cancels the old one, and release cancels it
     * too.
     */
    public ValueAnimator tabAnimator;
    public HighlightView identifyHighlight;
    public HighlightView guideHighlight;
    /**
     * Both toast helpers are created on first use. Their vertical offset is computed only then and
     * is not recomputed later.
     */
    public ToastHelper tipToast;
    public ToastHelper hintToast;

    // 渲染
    public final RenderStateListener renderListener = new RenderListener() {
        // Makes the first-frame preparation run once per activity, since this listener is a final
        // field of the activity.
        public boolean firstFrame = true;

        private void onFirstFrameLoaded(Boolean loaded) {
            onFirstFrame();
        }

        private void onPreparedOnUi(boolean success) {
            onVideoPrepared(success);
        }

        // Runs on the UI thread from the posted callback. It skips the render request once the
        // activity is going away or release has set the engine to null.
        private void refreshOnSurfaceReady() {
            if (!isFinishedOrDestroyed() && !isFinishing() && editEngine != null) {
                editEngine.requestRender();
            }
        }

        @Override
        public void onPlayTimeUpdate(long currentUs) {
            progressController.onPlayTimeUpdate(currentUs);
        }

        @Override
        public void onSurfaceReady() {
            super.onSurfaceReady();
            FrameLayout container = previewContainer;
            if (container != null) {
                // The post puts the render request on the UI thread, after whatever the surface
                // callback's thread is doing.
                container.post(() -> refreshOnSurfaceReady());
            }
        }

        @Override
        public void onPlayStopped() {
            if (currentFeature != null) {
                currentFeature.onPlayStopped();
            }
        }

        @Override
        public void onFirstFrameRendered() {
            if (firstFrame) {
                firstFrame = false;
                // The loaded callback reaches onFirstFrame, which posts setupAfterFirstFrame to
                // the main thread; that is where the project restore starts.
                editEngine.prepareFirstFrame(loaded -> onFirstFrameLoaded(loaded));
            }
        }

        @Override
        public void onFrameRendered(long surfaceFrameCount) {
            if (currentFeature != null) {
                currentFeature.onFrameRendered(surfaceFrameCount);
            }
        }

        @Override
        public void onProgress(long currentUs, long originTimestampUs, long totalUs, long startUs, long endUs, boolean fastSeek) {
            // One progress tick feeds three listeners: the timeline, the open panel, and the
            // detection data source. The data source is moved to the same time so detection
            // follows playback.
            progressController.onProgress(currentUs, originTimestampUs, totalUs, startUs, endUs, fastSeek);
            if (currentFeature != null) {
                currentFeature.onProgress(currentUs, originTimestampUs, totalUs, startUs, endUs, fastSeek);
            }
            VideoDetectManager.getInstance().seekDataSource(currentUs);
        }

        @Override
        public void onPrepared(boolean success) {
            if (isFinishedOrDestroyed()) {
                return;
            }
            // The result is handled on the UI thread by onVideoPrepared, which checks again that
            // the activity is still alive.
            runOnUiThread(() -> onPreparedOnUi(success));
        }

        @Override
        public void onSeekProgress(long sizeUs, long framesCount, long fps, long frameUs) {
            progressController.onSeekProgress(sizeUs, framesCount, fps, frameUs);
            if (currentFeature != null) {
                currentFeature.onSeekProgress(sizeUs, framesCount, fps, frameUs);
            }
        }

        @Override
        public void onPlayStarted() {
        }

        @Override
        public void onRenderReleased() {
        }
    };

    // 手势缩放
    public final ZoomController.ZoomListener zoomListener = new ZoomController.ZoomListener() {
        @Override
        public void onTouchDown() {
            if (currentFeature != null) {
                currentFeature.onZoomStart();
            }
        }

        @Override
        public void onPointerCountChanged(int zoomMode) {
            if (currentFeature != null) {
                currentFeature.onZoomModeChanged(zoomMode);
            }
        }

        @Override
        public void onSettled() {
            if (currentFeature != null) {
                currentFeature.onZoomFinish();
            }
            // Undoes the freeze that pauseForTouch set at the start of the gesture, once the zoom
            // has settled.
            if (editEngine != null) {
                editEngine.setFrozen(false);
            }
        }

        @Override
        public void onMatrixChanged() {
            if (editEngine != null) {
                // Pushes the new displayed points to the transform filter without waiting. Without
                // an engine, neither the filter nor the panel is updated.
                editEngine.getTransformFilter().setVerticesAsync(zoomController.getDisplayedPoints());
                if (currentFeature != null) {
                    currentFeature.onZoomUpdate();
                }
            }
        }
    };

    // 触屏
    public final BaseTouchView.TouchEventListener touchListener = new BaseTouchView.TouchEventListener() {
        @Override
        public void pointerDown(MotionEvent event) {
            // A second finger starts a pinch only when pauseForTouch allows it. It refuses while
            // the open panel intercepts preview touches.
            if (pauseForTouch()) {
                zoomController.onSecondPointerDown(event);
            }
        }

        @Override
        public void pointerUp(MotionEvent event) {
            if (event.getPointerCount() == 2) {
                // getPointerCount still includes the finger being lifted. A count of 2 means one
                // finger remains, and clearing moveEnabled stops that finger from panning in
                // onSingleMove.
                transformView.moveEnabled = false;
            }
        }

        @Override
        public void touchCancel(MotionEvent event) {
            if (editEngine != null) {
                // An interrupted gesture snaps the image back inside its bounds, the same as a
                // normal touch up.
                zoomController.animateToBounds();
            }
        }

        @Override
        public boolean touchDown(MotionEvent event) {
            // Touches are taken only once the engine is prepared. Returning false tells the touch
            // view this gesture is not handled, either because no video is ready or because the
            // open panel refuses transforms.
            if (editEngine != null && editEngine.isPrepared()) {
                if (currentFeature != null && !currentFeature.canTransform()) {
                    return false;
                }
                if (currentFeature != null) {
                    currentFeature.onTransformStart();
                }
                zoomController.onTouchDown(event);
                int[] transformVertex = editEngine.getTransformFilter().getViewport();
                // The zoom controller starts from the four values of the filter's current
                // viewport, so a new gesture continues from the image as it is shown now.
                zoomController.setupImage(transformVertex[0], transformVertex[1], transformVertex[2], transformVertex[3]);
                transformView.moveEnabled = true;
                return true;
            }
            return false;
        }

        @Override
        public void touchUp(MotionEvent event) {
            if (editEngine != null) {
                zoomController.animateToBounds();
            }
        }

        @Override
        public void touchMove(MotionEvent event) {
            // Moves are throttled to one per frame interval. A single-finger pan needs onDown to
            // have set moveEnabled, and it also needs pauseForTouch to succeed.
            if (editEngine != null && TapGuard.skipFrame()) {
                if (transformView.moveEnabled && pauseForTouch()) {
                    zoomController.onTouchMove(event);
                    editEngine.getTransformFilter().setVerticesAsync(zoomController.getDisplayedPoints());
                }
            }
        }

        @Override
        public void twoPointerMove(MotionEvent event) {
            // A move with more than two pointers is ignored. Unlike touchMove it does not need
            // moveEnabled, so a pinch goes on even after the single-finger pan was switched off.
            if (editEngine != null && TapGuard.skipFrame() && event.getPointerCount() <= 2) {
                zoomController.onTouchMove(event);
                editEngine.getTransformFilter().setVerticesAsync(zoomController.getDisplayedPoints());
            }
        }
    };

    public final SelectableAdapter.SelectionListener<MenuBean> mainMenuSelectListener = new VideoEditMenuListener(this);

    public final SelectableAdapter.SelectionListener<MenuBean> subMenuSelectListener = new VideoEditSubMenuListener(this);

    /**
     * Finishes any running instance of this screen before starting the new one, with no
     * transition. Every other activity is finished after the start, so only the new editor stays
     * on the ActivityStack.
     */
    public static void launch(Activity activity, VideoEditMedia media, EditLog editLog) {
        ActivityStack.finishActivity(VideoEditActivity.class);
        Intent intent = new Intent(activity, VideoEditActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("editLog", editLog);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        ActivityStack.finishAllExcept(VideoEditActivity.class);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        EditorPanelBinding2 viewBinding = EditorPanelBinding2.bind(getContentView());
        binding = viewBinding;
        rootLayout = viewBinding.rootView;
        previewContainer = viewBinding.flVideoPanel;
        surfaceContainer = viewBinding.flControl;
        surfaceView = viewBinding.svVideo;
        loadingView = viewBinding.viewSurfaceMask;
        sideMenuContainer = viewBinding.clTopBar;
        panelBackground = viewBinding.clBottomPanel;
        menuLayout = viewBinding.clMainMenu;
        mainMenuList = viewBinding.rvMainMenus;
        subMenuList = viewBinding.rvSubMenus;
        playButton = viewBinding.ivPlay;
        backButton = viewBinding.ivBack;
        saveButton = viewBinding.ivSave;
        topBar = viewBinding.rlResolution;
        titleText = viewBinding.tvResolutionBtn;
        exportView = viewBinding.viewExport;
        panelLayout = viewBinding.clBottomBar;
        confirmButton = viewBinding.ivCheck;
        cancelButton = viewBinding.ivCancel;
        tutorialButton = viewBinding.ivTutorials;
        tutorialIcon = viewBinding.ivTutorials2;
        undoButton = viewBinding.ivUndo;
        redoButton = viewBinding.ivRedo;
        playControlLayout = viewBinding.clUndoArea;
        proView = viewBinding.viewProTop;
        EditorPanelBinding2 views = binding;
        contrastButton = views.ivContrast;
        transformView = views.viewTransform;
        thumbnailBar = views.thumbnailBarVideo;
        durationText = views.tvPanelName;
        timeText = views.tvAuto;
        maskView = views.bgMainMenus;
        stepText = views.tvManual;
        bottomMask = views.bgSubMenus;
        headerLayout = views.clBottomTab;
        bottomBarLayout = views.clBottomBar;
        cardView = views.llVideoBar;
        panelIcon = views.ivIcon;
        historyIcon = views.ivUndoBg;
        extraIcon1 = views.ivBtnMaskLeft;
        extraIcon2 = views.ivBtnMaskRight;
        topDivider = views.splitView;
        bottomDivider = views.splitView2;
        logoView = views.ivResolution;
        extraIcon3 = views.ivMultiFace;
        extraIcon4 = views.ivMultiBody;
        featureList = views.bottomRecyclerView;
        autoTabButton = views.clAuto;
        manualTabButton = views.clManual;
        autoTabIndicator = views.autoLineView;
        manualTabIndicator = views.manualLineView;
        views.ivPlay.setOnClickListener(view -> onPlayClick(view));
        binding.ivCheck.setOnClickListener(view -> onConfirmClick(view));
        binding.ivCancel.setOnClickListener(view -> onCancelClick(view));
        binding.rlResolution.setOnClickListener(view -> onExportClick(view));
        binding.ivSave.setOnClickListener(view -> onSaveClick(view));
        binding.viewProTop.setOnClickListener(view -> onProClick(view));
        binding.ivTutorials.setOnClickListener(view -> onTutorialClick(view));
        binding.ivTutorials2.setOnClickListener(view -> onTutorialIconClick(view));
        binding.ivBack.setOnClickListener(view -> onBackClick(view));
    }

    private void onPlayClick(View view) {
        togglePlay();
    }

    private void onConfirmClick(View view) {
        confirmPanel();
    }

    private void onCancelClick(View view) {
        cancelPanel();
    }

    private void onExportClick(View view) {
        showExportView();
    }

    private void onSaveClick(View view) {
        onSave();
    }

    private void onProClick(View view) {
        openPro();
    }

    private void onTutorialClick(View view) {
        showTutorial();
    }

    private void onTutorialIconClick(View view) {
        showTutorial();
    }

    private void onBackClick(View view) {
        tryQuit();
    }

    /**
     * The download dialog is created on first use and reused for every later download prompt.
     */
    public final AssetsDownloadDialog getDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new AssetsDownloadDialog(this, null);
        }
        return downloadDialog;
    }

    public EditStep peekCurrentStep(int editType) {
        return stepStacker.peekCurrent(editType);
    }

    /**
     * Created on first use and sized from previewSize at that moment; later changes to previewSize
     * are not applied here. It is constrained to all four edges of previewContainer and inserted
     * right after transformView in the root, so it draws above the preview.
     */
    public PersonMarkView getPersonMarkView() {
        PersonMarkView view = personMarkView;
        if (view != null) {
            return view;
        }
        personMarkView = new PersonMarkView(this);
        personMarkView.setViewSize(previewSize.getWidth(), previewSize.getHeight());
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(previewSize.getWidth(), previewSize.getHeight());
        layoutParams.topToTop = previewContainer.getId();
        layoutParams.startToStart = previewContainer.getId();
        layoutParams.endToEnd = previewContainer.getId();
        layoutParams.bottomToBottom = previewContainer.getId();
        ViewGroup root = rootLayout;
        root.addView(personMarkView, root.indexOfChild(transformView) + 1, layoutParams);
        return personMarkView;
    }

    public XConstraintLayout getRootLayout() {
        return rootLayout;
    }

    public ZoomController getZoomController() {
        return zoomController;
    }

    public VideoTimelinePresenter getProgressController() {
        return progressController;
    }

    /**
     * With the export view on, the size the user chose there is used. Otherwise SizeCalculator
     * derives it from the engine's video size, which needs a non-null engine.
     */
    public Size getExportSize() {
        Size exportSize;
        if (useExportView) {
            exportSize = exportView.getExportSize();
        } else {
            Size size = editEngine.getVideoSize();
            exportSize = SizeCalculator.getExportSize(size.getWidth(), size.getHeight());
        }
        return exportSize;
    }

    // call after edit load.
    public boolean isEditLoaded() {
        // True only after the engine has reported its first frame; a released or missing engine
        // gives false.
        VideoDrawer drawer = editEngine;
        return drawer != null && drawer.hasFirstFrame();
    }

    public boolean isContrastPressed() {
        ImageView button = contrastButton;
        return button != null && button.isPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_edit;
    }

    /**
     * Called by the main menu selection listener. The result is the handler's return value: true
     * when the item opened a sub-menu list.
     */
    public boolean onMainMenuClick(int position, MenuBean item, boolean byUser) {
        return handleMainMenuClick(position, item, byUser);
    }

    public boolean onSubMenuClick(int position, MenuBean item, boolean byUser) {
        return handleSubMenuClick(position, item, byUser);
    }

    /**
     * Setup order matters. Invalid media ends the screen before any engine exists, and the
     * session-wide static state is reset next. Panels and the progress presenter are built before
     * initEditor, because engine callbacks reach them as soon as loading starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeatureFlags.init(false);
        EditLog log = getIntent().getParcelableExtra("editLog");
        editLog = log;
        editLog = log == null ? new EditLog() : log;
        VideoEditMedia media = getIntent().getParcelableExtra("editMedia");
        editMedia = media;
        trialing = media != null && media.trialing;
        firstLaunchEdit = media != null && media.fromFirstLaunchEdit();
        BaseEditMedia baseMedia = editMedia;
        // A missing or invalid media object shows a toast and finishes. The return keeps
        // initPanels and initEditor from running on null media.
        if (baseMedia == null || !baseMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
            return;
        }
        FeatureIntent featureIntent = editMedia.featureIntent;
        // Project saving stays on unless an explicit feature intent turns it off.
        projectEnabled = featureIntent == null || featureIntent.projectEnable;
        ImageLoader.clearMemoryIfLowEnd();
        // These resets clear static editing state, ids and detection data that would otherwise
        // carry over from an earlier editing session in the same process.
        EditStatus.reset();
        IdGenerator.reset();
        DetectIdGenerator.reset();
        DetectData.clear();
        NewTagManager.setMode("video");
        NewTagManager.init();
        VipManager.getInstance().onEditStart();
        initPanels();
        initEditor();
        logEnter();
    }

    @Override
    public void onDestroy() {
        // release returns at once if onPause already ran it while finishing.
        releaseDialogs();
        destroyPanels();
        release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases early when the activity is finishing, so the engine and detection stop before
        // onDestroy.
        if (isFinishing()) {
            release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback pauses whenever the screen is hidden. The VIP subscription registered in
        // onStart and the screenshot listener from onResume are both dropped here.
        pauseVideo();
        if (VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().unregister(this);
        }
        ScreenCaptureManager manager = resumeHelper;
        if (manager != null) {
            manager.stopListen();
            resumeHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // An open panel takes the back press entirely; only with no panel open does back try to
        // leave the screen.
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onBackPressed();
            return;
        }
        tryQuit();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result reaches both helpers in turn, as the existing comment below explains.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers receive every result: the generic one runs the deny callback, and the
        // request-code helper routes granted save and back results (so a grant runs its step once).
        PermissionHelper.onRequestPermissionsResult(this, permissions, grantResults, null, this::onPermissionDenied, null);
        VideoEditPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 85 with OK shows the share dialog. Code 101 with OK marks the reward as
        // unlocked and refreshes pro state. Code 10096 hands the first chosen resource map to the
        // open panel, but only when a panel is open and data came back.
        if (requestCode == 85 && resultCode == RESULT_OK) {
            new DraneTraShareDialog(this).show();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            ToastUtils.show(getString(R.string.billing_reward_success));
            VipManager.getInstance().setRewardUnlocked(true);
            refreshProState();
        } else if (requestCode == 10096 && currentFeature != null && resultCode == RESULT_OK && data != null) {
            // 图片素材选择返回
            List selectList = (List) data.getSerializableExtra("KEY_RESOURCE_CHOOSE");
            if (selectList != null && !selectList.isEmpty()) {
                currentFeature.onResourceChosen((Map) selectList.get(0));
            }
        }
    }

    @Override
    public void onResume() {
        // Order on resume: pro state, then the panels, an ad preload when the save flow would show
        // one, the editing mark, and a fresh screenshot listener.
        super.onResume();
        refreshProState();
        resumePanels();
        if (EditSaveActivity.shouldShowSaveAd()) {
            RewardAdManager.getInstance().preloadAds(App.appContext);
        }
        // A trial session does not mark the project as being edited.
        if (!trialing) {
            markProjectEditing();
        }
        ScreenCaptureManager manager = resumeHelper;
        // Stops any listener left from an earlier resume before a new one is created and started.
        if (manager != null) {
            manager.stopListen();
        }
        resumeHelper = ScreenCaptureManager.create(this);
        resumeHelper.setListener(new ScreenCaptureManager.ScreenshotListener() {
            @Override
            public void onScreenshotDetected(String path) {
            }

            @Override
            public void onVideoDetected(String path) {
            }
        });
        resumeHelper.startListen();
        // Handles the return from the rate flow once; the flag is cleared first.
        if (VipManager.rateClicked) {
            VipManager.rateClicked = false;
            // Elapsed time since the rate click decides the outcome. Coming back 2 s after the
            // click shows the failure toast. Coming back 5 s after dismisses the rating dialog if
            // it is still referenced, grants free VIP and shows the success toast.
            if (System.currentTimeMillis() - VipManager.rateClickTime < TimeUnit.SECONDS.toMillis(3L)) {
                ToastUtils.show(getString(R.string.text_content_rate_for_paid_failed));
            } else {
                WeakReference<VipUnlockDialog> dialogRef = VipManager.ratingDialogRef;
                SafeDialog ratingDialog;
                if (dialogRef != null) {
                    ratingDialog = dialogRef.get();
                } else {
                    ratingDialog = null;
                }
                if (ratingDialog != null) {
                    ratingDialog.dismiss();
                    VipManager.ratingDialogRef = null;
                }
                VipManager.getInstance().grantFreeVip();
                ToastUtils.show(getString(R.string.paid_dialog_free_vip_toast));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a user who is not VIP listens for VIP changes, and a second registration is
        // avoided. onStop unregisters.
        if (!VipManager.getInstance().isVip() && !VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        // Runs on the main thread per the subscription mode. refreshProState ignores events that
        // do not change the unlock state.
        refreshProState();
    }

    /**
     * Captures the pose mode and whether detection has finished, so a restored project can mark
     * detection complete without running it again.
     */
    public final DetectInfoSnapshot createDetectInfoSnapshot() {
        DetectInfoSnapshot ret = new DetectInfoSnapshot();
        ret.detectMode = PoseDetector.getPoseMode();
        DetectController controller = detectTask;
        ret.poppedChangeMode = controller != null && controller.isFinished();
        return ret;
    }

    /**
     * Restores only when the media came from the last edit, a valid pending project exists and the
     * engine is alive. The step list is restored with its cursor on the last step. Returning true
     * tells setupAfterFirstFrame to skip applyFeatureIntent; the consumer is then called later, at
     * the end of the restore chain.
     */
    public final boolean restoreLastEdit(Consumer<Object> consumer) {
        ProjectSnapshot project = EditSessionStore.takePendingProject();
        boolean fromLastEdit = editMedia.fromLastEdit();
        int maxSegmentId = 0;
        if (fromLastEdit && project != null && !project.invalid() && editEngine != null) {
            List<EditStep> stepList = project.stepStacker.stepList;
            stepStacker.restore(stepList, stepList.size() - 1);
            refreshUndoRedo();
            // restore segment id
            for (int i = stepList.size() - 1; i >= 0; i--) {
                EditStep step = stepList.get(i);
                if (step instanceof SegmentStep) {
                    int max = ((SegmentStep) step).getMaxSegmentId();
                    if (max > 0) {
                        maxSegmentId = max;
                        break;
                    }
                }
            }
            IdGenerator.reset(maxSegmentId + 1);
            // The engine stays in restoring mode until restoreProject has let every panel rebuild
            // from the restored steps.
            editEngine.setRestoringProject(true);
            runOnUiThread(() -> restoreProject(project, consumer));
            return true;
        }
        // Without a restorable project the current state is saved as the starting project, and the
        // consumer runs at once on the calling thread.
        saveProject();
        consumer.accept(null);
        return false;
    }

    /**
     * Runs on the UI thread. Detection is marked complete from the snapshot, each panel rebuilds
     * from the restored history, and a render is requested. finishRestore is then queued on the
     * engine, so the consumer runs only when the engine reaches that event.
     */
    private void restoreProject(ProjectSnapshot snapshot, Consumer<Object> consumer) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        DetectController controller = detectTask;
        if (controller != null) {
            DetectInfoSnapshot detectInfo = snapshot.detectInfo;
            if (detectInfo != null) {
                controller.completeIfEnabled(detectInfo.detectMode, detectInfo.poppedChangeMode);
            }
        }
        for (BasePanel panel : panels) {
            panel.onProjectRestored();
        }
        editEngine.setRestoringProject(false);
        editEngine.requestRender();
        editEngine.queueEvent(() -> finishRestore(consumer));
    }

    private void finishRestore(Consumer<Object> consumer) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // The consumer, which dismisses the loading view, is sent back to the UI thread.
        runOnUiThread(() -> consumer.accept(null));
    }

    /**
     * Opens the menu the feature intent names. The main menu is selected first so its sub-menu
     * list is loaded before the sub item is selected by id. An id of 0 or less, or an id not
     * found, does nothing.
     */
    public final void applyFeatureIntent() {
        FeatureIntent featureIntent = editMedia.featureIntent;
        if (featureIntent != null) {
            int id = featureIntent.menuId;
            if (id > 0) {
                Pair<MenuBean, MenuBean> menus = findMenuPair(id);
                if (menus == null) {
                    return;
                }
                if (menus.first != null) {
                    mainMenuAdapter.selectItem(findMainMenu(menus.first.id));
                }
                if (menus.second != null) {
                    subMenuAdapter.selectById(menus.second.id);
                }
            }
        }
    }

    /**
     * Runs when there is no feature intent or its type is 2, and only while the body-magic guide
     * has not been shown and body assets are ready. The index of id 62 is taken in the body main
     * menu list (the last match wins) and used as a position in subMenuList.
     */
    public final void guideBodyMagic() {
        BaseEditMedia media = editMedia;
        if (media != null) {
            FeatureIntent featureIntent = media.featureIntent;
            if (featureIntent != null && featureIntent.type != 2) {
                return;
            }
        }
        if (!EditStatus.showedEditBodyMagicMask && GPDeliveryManager.INS.isBodyReady()) {
            List<MenuBean> bodyMenuBeans = MenuConfigs.getBodyMainMenus();
            int pos = -1;
            for (int i = 0; i < bodyMenuBeans.size(); i++) {
                if (bodyMenuBeans.get(i).id == 62) {
                    pos = i;
                }
            }
            if (pos == -1) {
                return;
            }
            subMenuList.smoothScrollToMiddle(pos);
            int finalPos = pos;
            // Posted so the guide is placed after the scroll and layout have moved the item into
            // view.
            rootLayout.post(() -> showBodyMagicGuide(finalPos));
        }
    }

    /**
     * Same flow as guideBodyMagic, for item id 53 in the face menus. It needs the segment assets
     * to be downloaded.
     */
    public final void guideFaceMagic() {
        BaseEditMedia media = editMedia;
        if (media != null) {
            FeatureIntent featureIntent = media.featureIntent;
            if (featureIntent != null && featureIntent.type != 2) {
                return;
            }
        }
        if (!EditStatus.showedEditFaceMagicMask && AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            List<MenuBean> faceMenuBeans = MenuConfigs.getFaceMenus();
            int pos = -1;
            for (int i = 0; i < faceMenuBeans.size(); i++) {
                if (faceMenuBeans.get(i).id == 53) {
                    pos = i;
                }
            }
            if (pos == -1) {
                return;
            }
            subMenuList.smoothScrollToMiddle(pos);
            int finalPos = pos;
            rootLayout.post(() -> showFaceMagicGuide(finalPos));
        }
    }

    /**
     * Both menu adapters rebind so their pro badges update. The pro bar is shown when usedPro is
     * true or any main menu carries a pro flag. With animate true and the bar already visible it
     * is left as it is; with animate false, showText runs again.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProView(boolean usedPro, boolean animate) {
        RecyclerView.Adapter mainAdapter = mainMenuAdapter;
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
        RecyclerView.Adapter subAdapter = subMenuAdapter;
        if (subAdapter != null) {
            subAdapter.notifyDataSetChanged();
        }
        boolean showProView = usedPro || hasProMenu();
        if (showProView && (proView.getVisibility() != View.VISIBLE || !animate)) {
            proView.setVisibility(View.VISIBLE);
            proView.showText();
        } else if (!showProView) {
            proView.hide();
        }
    }

    /**
     * The main menu stays flagged while any of its sub-menus is still pro. Example: clearing one
     * sub while another sub is pro leaves mainMenu.usedPro true.
     */
    public final void updateMenuPro(MenuBean mainMenu, MenuBean subMenu, boolean usedPro, boolean animate) {
        if (mainMenu != null && proView != null) {
            if (subMenu != null) {
                subMenu.usedPro = usedPro;
            }
            mainMenu.usedPro = usedPro || mainMenu.isSubMenusUsedPro();
            refreshProView(usedPro, animate);
        }
    }

    /**
     * An id that findMenuPair does not know changes nothing.
     */
    public void updateMenuProById(int menuId, boolean usedPro, boolean animate) {
        Pair<MenuBean, MenuBean> menus = findMenuPair(menuId);
        if (menus != null) {
            updateMenuPro(menus.first, menus.second, usedPro, animate);
        }
    }

    /**
     * Each panel hears that saving finished. The editing mark is then cleared without keeping a
     * record.
     */
    public void onSaveFinished() {
        for (BasePanel panel : panels) {
            panel.onSaveFinished();
        }
        clearProjectEditing(false);
    }

    public void notifyPlayTime(long timestamp) {
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onPlayTimeChanged(timestamp);
        }
    }

    public final void destroyPanels() {
        for (BasePanel panel : panels) {
            panel.onActivityDestroy();
        }
    }

    public final void onFirstFrame() {
        ThreadUtils.runOnMain(() -> setupAfterFirstFrame());
    }

    /**
     * A decode failure on an mp4 shows the decoder error, and on any other format the
     * unsupported-format message; either way the screen quits. A frame with zero area, such as
     * 1920x0, also quits. Otherwise the preview is fitted, panels are attached, and detection is
     * set up and started.
     */
    public final void onVideoPrepared(boolean success) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        VideoDrawer drawer = editEngine;
        if (drawer == null) {
            return;
        }
        int decoderError = R.string.decoder_err_tip;
        if (!success) {
            ToastUtils.show(getString(!editMedia.isMp4() ? R.string.video_format_unsupported : decoderError));
            quit();
            return;
        }
        Size rotateSize = drawer.getVideoSize();
        int frameWidth = rotateSize.getWidth();
        int frameHeight = rotateSize.getHeight();
        if (frameWidth * frameHeight == 0) {
            ToastUtils.show(getString(R.string.decoder_err_tip));
            quit();
            return;
        }
        observePreviewLayout(frameWidth, frameHeight);
        attachPanels();
        logVideoInfo();
        VideoDetectManager.getInstance().initialize(editMedia.editUri, useModel);
        // Detection seeks and preparation feed onDetectProgress and redraw the detection progress
        // on the timeline. A seek is dropped once the activity is finishing.
        VideoDetectManager.getInstance().setListener(new VideoDetectManager.PlaybackListener() {
            @Override
            public void onSeek(long currentUs) {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                onDetectProgress(currentUs);
                getProgressController().refreshDetectProgress();
            }

            @Override
            public void onPrepared() {
                onDetectProgress(0L);
                getProgressController().refreshDetectProgress();
            }
        });
        // Each acne-detected frame timestamp is recorded in both the face and body effect frame
        // caches.
        VideoDetectManager.getInstance().setAcneListener(new AcneDetector.DetectListener() {
            @Override
            public void onFrame(long timestampUs) {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                editEngine.getFaceEffect().getFrameCache().onFrameDetected(timestampUs);
                editEngine.getBodyEffect().getFrameCache().onFrameDetected(timestampUs);
            }

            @Override
            public void onFinish() {
            }
        });
        // The controller's callback starts the detection decoder, and it checks first that the
        // activity is still alive.
        detectTask = new DetectController(this, () -> startVideoDetect());
        detectTask.startDetect(editMedia.editUri);
    }

    public final void logVideoInfo() {
        VideoDrawer drawer = editEngine;
        if (drawer != null && drawer.isPrepared()) {
            TextUtils.isEmpty(editLog.playLog);
            Size maxVideoSize = editEngine.getVideoSize();
            if (Math.min(maxVideoSize.getWidth(), maxVideoSize.getHeight()) > 1440) {
            }
            long duration = editEngine.getDuration();
            if (duration <= 300000L && duration <= 60000L) {
                int durationLevel = duration < 30000L ? -1 : duration == 30000L ? 0 : 1;
            }
            if (editMedia.fromShare()) {
                editMedia.fromAlbumShare();
            } else {
                editMedia.fromNormal();
            }
        }
    }

    private void startVideoDetect() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        VideoDetectManager.getInstance().startDecoder();
    }

    /**
     * Fits the video aspect into the full screen width and the current transformView height.
     * Example: screen 1080, view 1500, video 1000x500 gives scale 2.0 > 0.72, so the preview is
     * 1080x540. A video of 1080x1920 gives scale 0.5625, so the width is round(1500*0.5625) = 844
     * and the preview is 844x1500.
     */
    private void layoutPreview(int width, int height) {
        if (isFinishedOrDestroyed() || editEngine == null || transformView.getHeight() == 0) {
            return;
        }
        if (lastViewHeight == transformView.getHeight()) {
            return;
        }
        lastViewHeight = transformView.getHeight();
        int screenWidth = ScreenUtils.getScreenWidth();
        float surfaceWidth = screenWidth;
        int surfaceHeight = lastViewHeight;
        float scale = width * 1.0F / height;
        int targetWidth;
        if (scale > surfaceWidth * 1.0F / surfaceHeight) {
            surfaceHeight = Math.round(surfaceWidth / scale);
            targetWidth = screenWidth;
        } else {
            targetWidth = Math.round(surfaceHeight * scale);
        }
        previewSize = new Size(targetWidth, surfaceHeight);
        // Both containers take the whole screen width and view height; only previewSize holds the
        // fitted size.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) previewContainer.getLayoutParams();
        params.width = screenWidth;
        params.height = lastViewHeight;
        previewContainer.setLayoutParams(params);
        ViewGroup.MarginLayoutParams surfaceParams = (ConstraintLayout.LayoutParams) surfaceContainer.getLayoutParams();
        surfaceParams.width = screenWidth;
        surfaceParams.height = lastViewHeight;
        surfaceContainer.setLayoutParams(surfaceParams);
        // A render is requested after the new layout params take effect.
        previewContainer.post(() -> refreshPreview());
    }

    public final void observePreviewLayout(int width, int height) {
        ViewGroup view = transformView;
        if (view == null) {
            return;
        }
        // The listener stays registered, so each later layout pass calls layoutPreview. Its height
        // check makes passes that change nothing return early.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> layoutPreview(width, height));
    }

    /**
     * The order of creation is the order of the panels list, which every broadcast follows. After
     * the panels come the menus, undo, touch and export view. The pro state is captured, and the
     * logo is chosen from the media's rotated size, which needs editMedia to be non-null.
     */
    public final void initPanels() {
        faceReshapePanel = new FaceReshapePanel(this);
        panels.add(faceReshapePanel);

        shrinkPanel = new ShrinkPanel(this);
        panels.add(shrinkPanel);

        beautyPanel = new BeautyPanel(this);
        panels.add(beautyPanel);

        stereoFacePanel = new StereoFacePanel(this);
        panels.add(stereoFacePanel);

        skinTonePanel = new SkinTonePanel(this);
        panels.add(skinTonePanel);

        curveTonePanel = new CurveToneEditPanel(this);
        panels.add(curveTonePanel);

        hslPanel = new HslPanel(this);
        panels.add(hslPanel);

        grainPanel = new GrainPanel(this);
        panels.add(grainPanel);

        splitTonePanel = new SplitTonePanel(this);
        panels.add(splitTonePanel);

        facePlumpPanel = new FacePlumpPanel(this);
        panels.add(facePlumpPanel);

        effectPanel = new EffectPanel(this, FuncType.EFFECT, MenuConst.MENU_EFFECT);
        panels.add(effectPanel);

        arStickerPanel = new EffectPanel(this, FuncType.AR_STICKER, MenuConst.MENU_AR_STICKER);
        panels.add(arStickerPanel);

        videoFilterPanel = new VideoFilterPanel(this);
        panels.add(videoFilterPanel);

        toneEditPanel = new ToneEditPanel(this);
        panels.add(toneEditPanel);

        freeStretchPanel = new FreeStretchPanel(this);
        panels.add(freeStretchPanel);

        slimFacePanel = new SlimFaceEditPanel(this);
        panels.add(slimFacePanel);

        smoothBodyPanel = new SmoothBodyPanel(this);
        panels.add(smoothBodyPanel);

        // The timeline presenter is the only entry in basePresenters. It must exist before
        // initEditor, since render callbacks call it directly.
        progressController = new VideoTimelinePresenter(this);
        basePresenters.add(progressController);

        bodyBeautyPanel = new BodyBeautyPanel(this);
        panels.add(bodyBeautyPanel);

        faceMagicPanel = new FaceMagicPanel(this);
        panels.add(faceMagicPanel);

        bodyMagicPanel = new BodyMagicPanel(this);
        panels.add(bodyMagicPanel);

        initMenus();
        initUndoRedo();
        initTouch();
        initExportView();
        refreshUndoRedo();
        refreshProView(false, true);
        lastProState = VipManager.getInstance().isProUnlocked();
        updateLogo(editMedia.getRotatedSize().getWidth(), editMedia.getRotatedSize().getHeight());
    }

    /**
     * Gets the largest export size SizeCalculator allows for a 4096x2304 source, as long side and
     * short side. The export view is turned off only when both sides are under 1280 and 720.
     * Example: 1920x1080 keeps it, and 1280x600 keeps it too, since one side passes.
     */
    public final void initExportView() {
        exportView.setActivity(this);
        Size maxVideoSize = SizeCalculator.getExportSize(4096, 2304);
        int baseWidth = Math.max(maxVideoSize.getWidth(), maxVideoSize.getHeight());
        int baseHeight = Math.min(maxVideoSize.getWidth(), maxVideoSize.getHeight());
        if (baseWidth < 1280 && baseHeight < 720) {
            useExportView = false;
            return;
        }
        exportView.setSourceSize(baseWidth, baseHeight);
        Size rotateSize = editMedia.getRotatedSize();
        exportView.applyVideoSize(rotateSize.getWidth(), rotateSize.getHeight());
        exportView.setEstimatePath(editMedia.originalUri);
    }

    public final void initMenus() {
        // Fills both menu lists before the adapters are given data.
        MenuConfigs.buildMainMenus(mainMenuBeans, allMenuBeans);
        mainMenuAdapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean item) {
                return item.name;
            }
        };
        mainMenuAdapter.setData(mainMenuBeans);
        mainMenuAdapter.setListener(mainMenuSelectListener);
        // Orientation 0 is horizontal. Change animations are turned off on both lists, so the
        // frequent notifyDataSetChanged calls from pro refresh rebind items without a cross-fade.
        mainMenuList.setLayoutManager(new SmoothLinearLayoutManager(this, 0));
        ((SimpleItemAnimator) mainMenuList.getItemAnimator()).setSupportsChangeAnimations(false);
        mainMenuList.setAdapter(mainMenuAdapter);

        subMenuAdapter = new MenuAdapter3();
        subMenuAdapter.setClickEnabled(true);
        subMenuAdapter.setItemMargin(6);
        subMenuAdapter.setProCheckEnabled(true);
        subMenuAdapter.setListener(subMenuSelectListener);
        SmoothLinearLayoutManager manager = subMenuLayoutManager = new SmoothLinearLayoutManager(this, 0);
        subMenuList.setLayoutManager(manager);
        ((SimpleItemAnimator) subMenuList.getItemAnimator()).setSupportsChangeAnimations(false);
        subMenuList.setAdapter(subMenuAdapter);

        boolean show = true;
        Pair<MenuBean, MenuBean> menus = null;
        // A feature intent is resolved only for a fresh edit with a menu id above 0 that is
        // neither 1 nor 2.
        if (editMedia != null && !editMedia.fromLastEdit()
                && editMedia.featureIntent != null
                && editMedia.featureIntent.menuId > 0
                && editMedia.featureIntent.menuId != 1
                && editMedia.featureIntent.menuId != 2) {
            menus = findMenuPair(editMedia.featureIntent.menuId);
            if (menus != null && !editMedia.featureIntent.fromBanner()) {
                editMedia.featureIntent.fromRecommend();
            }
        }
        // When the intent came from a banner or a recommendation and its menu was found, the main
        // menu is not shown here. The default selection of main menu id 2 is skipped as well.
        if (menus != null && editMedia != null && editMedia.featureIntent != null
                && editMedia.featureIntent.menuId > 0
                && !editMedia.fromLastEdit()) {
            if (editMedia.featureIntent.fromBanner() || editMedia.featureIntent.fromRecommend()) {
                show = false;
            }
        }
        if (show) {
            showMainMenu(true);
            mainMenuAdapter.selectItem(findMainMenu(2));
        }
    }

    public final void initTouch() {
        // All preview touches reach touchListener, and zoom results come back through
        // zoomListener.
        transformView.setOnTouchListener(touchListener);
        zoomController.setListener(zoomListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initUndoRedo() {
        undoButton.setOnClickListener(view -> onUndoClick(view));
        redoButton.setOnClickListener(view -> onRedoClick(view));
        // The contrast button uses a touch listener instead of a click, so holding it compares and
        // releasing it ends the compare.
        contrastButton.setOnTouchListener((view, event) -> onContrastTouch(view, event));
    }

    private boolean onContrastTouch(View view, MotionEvent event) {
        // Every event is consumed, so the button also receives the UP that ends the compare.
        handleContrastTouch(event);
        return true;
    }

    private void onUndoClick(View view) {
        tryUndo();
    }

    private void onRedoClick(View view) {
        tryRedo();
    }

    public void tryUndo() {
        // Taps within 200 ms of the previous throttled click are ignored.
        if (!ClickThrottle.isIntervalElapsed(200L)) {
            return;
        }
        undo();
    }

    public void tryRedo() {
        if (!ClickThrottle.isIntervalElapsed(200L)) {
            return;
        }
        redo();
    }

    public final void logEnter() {
        EventReporter.logVideoEditEnter();
        BaseEditMedia media = editMedia;
        if (media != null) {
            EditIntent editIntent = media.editIntent;
            // Intents with fromType 8 log an extra enter event.
            if (editIntent != null && editIntent.fromType == 8) {
                EventReporter.logVideoEditEnterFromIntent();
            }
        }
    }

    public void cancelPanel() {
        // Taps within 800 ms of the last one are ignored. A panel that intercepts cancel stays
        // open. Otherwise it is cancelled and cleared before the main menu comes back, so the
        // close broadcast sees no open panel. With no panel open the main menu is still re-shown.
        if (ClickThrottle.isWithinInterval(800L)) {
            return;
        }
        BasePanel panel = currentFeature;
        if (panel != null) {
            if (panel.interceptCancel()) {
                return;
            }
            currentFeature.onCancel();
            currentFeature = null;
        }
        backToMainMenu(panel);
    }

    public void confirmPanel() {
        if (ClickThrottle.isWithinInterval(800L)) {
            return;
        }
        BasePanel panel = currentFeature;
        // A panel that intercepts confirm keeps itself open. Otherwise onConfirm commits its work
        // and the main menu comes back.
        if (panel != null) {
            if (panel.interceptConfirm()) {
                return;
            }
            currentFeature.onConfirm();
            currentFeature = null;
        }
        backToMainMenu(panel);
    }

    /**
     * closedPanel may be null when no panel was open. Each panel is still notified.
     */
    public void backToMainMenu(BasePanel closedPanel) {
        refreshUndoRedo();
        showMainMenu(true);
        setPlayControlVisible(true);
        updateEffectPro(true);
        notifyPanelClosed(closedPanel);
        rootLayout.requestLayout();
    }

    public final void notifyPanelClosed(BasePanel closedPanel) {
        for (BasePanel operatePanel : panels) {
            operatePanel.onPanelClosed(closedPanel);
        }
    }

    public final void notifyPanelOpened(BasePanel openedPanel) {
        for (BasePanel operatePanel : panels) {
            operatePanel.onPanelOpened(openedPanel);
        }
    }

    /**
     * Clearing the selected state and bumping playTick through resetPlayButton drops any delayed
     * play. When syncTime is true, the detection source moves to the paused position.
     */
    public void pausePlayback(boolean syncTime) {
        if (editEngine == null) {
            return;
        }
        playButton.setSelected(false);
        resetPlayButton();
        editEngine.pause();
        if (syncTime) {
            VideoDetectManager.getInstance().seekDataSource(editEngine.getCurrentTime());
        }
    }

    /**
     * Needs a prepared engine. guideAction is set to 1 before the permission check, so whichever
     * path follows ends in startSave. The save button is disabled briefly while the permission
     * request is open.
     */
    public void onSave() {
        VideoDrawer drawer = editEngine;
        if (drawer == null || !drawer.isPrepared()) {
            return;
        }
        EventReporter.logVideoEditSave();
        EditIntent editIntent = editMedia.editIntent;
        if (editIntent != null && editIntent.fromType == 8) {
            EventReporter.logVideoEditSaveFromIntent();
        }
        removeMenuGuide();
        guideAction = 1;
        if (PermissionHelper.hasPermissions(this)) {
            onPermissionGranted();
            return;
        }
        TapGuard.disableViewBriefly(this, saveButton);
        requestSavePermission();
    }

    /**
     * Detaches the guide overlay and sets clipChildren back to true on the two menu lists and
     * their containers. It does nothing when no guide is attached.
     */
    public final void removeMenuGuide() {
        ViewGroup group = menuGuideLayout;
        if (group != null && group.getParent() != null) {
            ((ViewGroup) menuGuideLayout.getParent()).removeView(menuGuideLayout);
            mainMenuList.setClipChildren(true);
            subMenuList.setClipChildren(true);
            panelBackground.setClipChildren(true);
            rootLayout.setClipChildren(true);
        }
    }

    public void openPro() {
        // Opens the billing screen at most once per 800 ms.
        if (!ClickThrottle.isIntervalElapsed(800L)) {
            return;
        }
        launchVip();
    }

    public void showExportView() {
        if (ClickThrottle.isWithinInterval(800L)) {
            return;
        }
        VideoDrawer drawer = editEngine;
        // The export dialog is told whether any panel used a pro feature. Every panel is checked.
        if (drawer != null && drawer.isPrepared()) {
            boolean proUsed = false;
            for (BasePanel panel : panels) {
                if (panel.isProUsed()) {
                    proUsed = true;
                }
            }
            exportView.show(proUsed);
        }
    }

    /**
     * A tap while the engine is seeking is deferred through delayPlay instead of being dropped.
     * Other taps within 400 ms are ignored. A selected button means playing, so it pauses, syncing
     * detection only while a panel is open; otherwise it plays.
     */
    public void togglePlay() {
        VideoDrawer drawer = editEngine;
        if (drawer == null || !drawer.isPrepared()) {
            return;
        }
        if (editEngine.isSeeking()) {
            delayPlay();
            return;
        }
        if (!ClickThrottle.isIntervalElapsed(400L)) {
            return;
        }
        if (playButton.isSelected()) {
            pausePlayback(currentFeature != null);
            notifyPlayPaused();
        } else {
            play();
            notifyPlayStarted();
        }
    }

    public final void delayPlay() {
        // The button is disabled until checkPlayState runs, so more taps cannot queue more checks.
        playButton.setEnabled(false);
        scheduleCheckPlay(++playTick);
    }

    public final void scheduleCheckPlay(int tick) {
        // The check runs 300 ms later on the main thread with the tick captured now.
        ThreadUtils.runOnMainDelayed(() -> checkPlayState(tick), 300L);
    }

    public void pauseVideo() {
        pausePlayback(false);
    }

    public void play() {
        VideoDrawer drawer = editEngine;
        // Does nothing if the engine is missing or already playing. The freeze from a touch is
        // lifted before play starts.
        if (drawer != null && !drawer.isPlaying()) {
            playButton.setSelected(true);
            editEngine.setFrozen(false);
            editEngine.play();
        }
    }

    public final void resetPlayButton() {
        // Incrementing the tick makes any waiting checkPlayState see a stale value and return.
        playTick++;
        playButton.setEnabled(true);
        playButton.setImageResource(R.drawable.xt_selector_play);
    }

    /**
     * Example: a tap during a seek schedules tick 3. At 300 ms the engine is still seeking, so
     * tick 3 is rescheduled. At 600 ms it is done, so the button is enabled and togglePlay runs.
     * If a pause bumps playTick to 4 in between, the tick-3 check returns.
     */
    private void checkPlayState(int tick) {
        if (playTick != tick || isFinishedOrDestroyed()) {
            return;
        }
        VideoDrawer drawer = editEngine;
        if (drawer == null || !drawer.isPrepared()) {
            return;
        }
        if (editEngine.isSeeking()) {
            scheduleCheckPlay(tick);
            return;
        }
        playButton.setEnabled(true);
        playButton.setImageResource(R.drawable.xt_selector_play);
        togglePlay();
    }

    public void tryQuit() {
        // Ignored while finishing or within 1 s of the last throttled click. An empty history
        // leaves at once; otherwise the user must confirm.
        if (isFinishing() || !ClickThrottle.isIntervalElapsed(1000L)) {
            return;
        }
        if (stepStacker.empty()) {
            quit();
            return;
        }
        showQuitDialog();
    }

    public void quit() {
        // When other activities sit below this one, finishing returns to them. The permission and
        // album handling below runs only when this activity is the task root.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        guideAction = 0;
        // With permission held, a first-launch edit goes straight to the album. Otherwise
        // onPermissionGranted runs the pending action for guideAction 0, which is also
        // backToAlbum.
        if (PermissionHelper.hasPermissions(this)) {
            if (firstLaunchEdit) {
                onBackPermissionGranted();
            } else {
                onPermissionGranted();
            }
            return;
        }
        saveOnExit = true;
        BaseEditMedia media = editMedia;
        if (media != null) {
            EditIntent editIntent = media.editIntent;
            // Without permission, backPage 101 goes to the main screen with clear-top instead of
            // asking. Every other case requests the back permission.
            if (editIntent != null && editIntent.backPage == 101) {
                XtMainActivity.launchClearTop(this, false);
                return;
            }
        }
        requestBackPermission();
    }

    /**
     * Only the positive button acts; it runs quit. The negative button just closes the dialog.
     */
    public final void showQuitDialog() {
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

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProState() {
        // Returns early when the unlock state has not changed. Example: unlocked goes from false
        // to true, so every panel, the export view and the pro bar refresh once, and a repeat VIP
        // event then returns here.
        if (lastProState == VipManager.getInstance().isProUnlocked()) {
            return;
        }
        lastProState = VipManager.getInstance().isProUnlocked();
        for (BasePanel panel : panels) {
            panel.onProStateChanged();
        }
        VideoExportView view = exportView;
        if (view != null) {
            view.refresh();
        }
        refreshProView(false, true);
    }

    /**
     * Hides the main menus and activates the panel. The other panels hear of the opening before
     * currentFeature is assigned. The panel view and its icon slide up from 122 dp below.
     */
    public final void showPanel(BasePanel panel, boolean showPlayControl, boolean effectPro) {
        showMainMenu(false);
        panel.setActive(true);
        setPlayControlVisible(showPlayControl);
        updateEffectPro(effectPro);
        notifyPanelOpened(panel);
        rootLayout.requestLayout();
        currentFeature = panel;
        ViewAnimations.slideVertically(panel.getPanelView(), ScreenUtils.dpToPx(122.0F), 0);
        ViewAnimations.slideVertically(panelIcon, ScreenUtils.dpToPx(122.0F), 0);
        updateTutorialButton(false);
    }

    /**
     * Keeps the play controls visible and passes true for effect pro.
     */
    public void openPanel(BasePanel panel) {
        showPanel(panel, true, true);
    }

    /**
     * Resets the zoom only when the engine reports a transform. The open panel hears of the reset
     * either way.
     */
    public void resetTransformIfChanged() {
        VideoDrawer drawer = editEngine;
        if (drawer != null && drawer.isTransformChanged()) {
            zoomController.resetTouch();
            editEngine.getTransformFilter().setVertices(zoomController.getDisplayedPoints());
        }
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onTransformReset();
        }
    }

    /**
     * Also interrupts any gesture on the transform view before resetting. It is called each time
     * the main menus are shown or hidden.
     */
    public void resetTransform() {
        if (editEngine != null) {
            transformView.interrupt();
            zoomController.resetTouch();
            editEngine.getTransformFilter().setVertices(zoomController.getDisplayedPoints());
        }
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onTransformReset();
        }
    }

    /**
     * Needs a prepared engine. The button shows pressed for any action but UP. Menus and undo and
     * redo are locked on DOWN and unlocked on UP. An open panel handles the compare itself; with
     * no panel, the engine shows the unedited video while the button is held.
     */
    public void handleContrastTouch(MotionEvent event) {
        VideoDrawer drawer = editEngine;
        if (drawer == null || !drawer.isPrepared()) {
            return;
        }
        contrastButton.setPressed(event.getAction() != MotionEvent.ACTION_UP);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lockMenuControls(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            lockMenuControls(false);
        }
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onContrastTouch(event);
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editEngine.setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editEngine.setShowOriginal(false);
        }
    }

    public void setToastTranslationY(int offsetY) {
        TextView view = toastView;
        if (view != null) {
            view.setTranslationY(offsetY);
        }
    }

    public void onSavePermissionGranted() {
        startSave();
    }

    public void onSaveLegacyPermissionGranted() {
        startSave();
    }

    /**
     * Returns false once pro is unlocked. Otherwise the first panel that used pro opens the
     * billing screen and returns true, which stops startSave.
     */
    public final boolean showVipIfProUsed() {
        if (VipManager.getInstance().isProUnlocked()) {
            return false;
        }
        Iterator<BasePanel> iterator = panels.iterator();
        boolean proUsed = false;
        while (iterator.hasNext()) {
            if (iterator.next().isProUsed()) {
                proUsed = true;
                break;
            }
        }
        if (proUsed) {
            launchVip();
            return true;
        }
        return false;
    }

    /**
     * Detection is forced to finish so the export has data for the whole video. The export
     * presenter is created and attached once, on the first save, and reused after that.
     */
    public void startSave() {
        if (showVipIfProUsed()) {
            return;
        }
        DetectController controller = detectTask;
        if (controller != null && !controller.isFinished()) {
            detectTask.forceFinish();
        }
        if (exportHelper == null) {
            exportHelper = new ExportPresenter(this);
            exportHelper.attach(editEngine);
        }
        exportHelper.start();
        notifySaveStart();
    }

    /**
     * Panels hear of the save before presenters do.
     */
    public final void notifySaveStart() {
        for (BasePanel panel : panels) {
            panel.onSaveStart();
        }
        for (BasePresenter basePresenter : basePresenters) {
            basePresenter.onSaveStart();
        }
    }

    public final void resumePanels() {
        for (BasePanel panel : panels) {
            panel.onResume();
        }
    }

    public final void releasePanels() {
        for (BasePanel panel : panels) {
            panel.onRelease();
        }
        for (BasePresenter basePresenter : basePresenters) {
            basePresenter.release();
        }
    }

    public final void notifyPlayPaused() {
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onPlayPaused();
        }
    }

    public final void notifyPlayStarted() {
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onPlayStarted();
        }
    }

    public final void notifyMainMenuSelected(int menuId) {
        for (BasePanel panel : panels) {
            panel.onMainMenuSelected(menuId);
        }
    }

    public void requestSavePermission() {
        // The helper path is chosen by MediaPermissions.needsMediaPermissions; either path ends in
        // a save callback defined here.
        if (MediaPermissions.needsMediaPermissions()) {
            VideoEditPermissionHelper.saveWithPermissionCheck(this);
        } else {
            VideoEditPermissionHelper.saveLegacyWithPermissionCheck(this);
        }
    }

    /**
     * Runs on the main thread after the first frame. The face and body limits are applied before
     * any restore. A restore in progress replaces the feature intent; otherwise the loading view
     * is already gone, since restoreLastEdit called the consumer synchronously.
     */
    private void setupAfterFirstFrame() {
        if (isFinishedOrDestroyed() || editEngine == null) {
            return;
        }
        applyDetectLimits();
        if (restoreLastEdit(result -> onProjectLoaded(result))) {
            return;
        }
        applyFeatureIntent();
    }

    public final void applyDetectLimits() {
        VideoDrawer drawer = editEngine;
        if (drawer != null) {
            drawer.setMaxFaceCount(SettingsStore.maxFace);
            editEngine.setMaxBodyCount(SettingsStore.maxBody);
        }
    }

    private void onProjectLoaded(Object result) {
        // Removes the surface mask and the loading dialog that initEditor showed.
        previewContainer.removeView(loadingView);
        showLoadingDialog(false);
    }

    /**
     * The tutorial shown is the open panel's, or none on the main menu. The engine is stopped and
     * the panel told playback paused before the tutorial activity starts with request code 100.
     */
    private void openTutorial() {
        BasePanel panel = currentFeature;
        Tutorials tutorials = panel == null ? null : panel.getTutorial();
        editEngine.stop();
        notifyPlayPaused();
        TutorialActivity.launch(this, tutorials, 100);
    }

    public void showTutorial() {
        // At most once per second, and only with an engine. When tutorial assets are not ready,
        // the download dialog runs the same launch once they arrive.
        if (ClickThrottle.isIntervalElapsed(1000L) && editEngine != null) {
            removeMenuGuide();
            Runnable runnable = () -> openTutorial();
            if (GPDeliveryManager.INS.isTutorialReady()) {
                runnable.run();
            } else {
                EventReporter.logTutorialDownload();
                getDownloadDialog().showDownload(4, runnable);
            }
        }
    }

    public void performConfirm() {
        // Goes through the confirm button's own click listener, so the 800 ms throttle and the
        // panel's confirm intercept apply.
        confirmButton.callOnClick();
    }

    public void showFloatTip(boolean show, int offsetY, String text) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // The tip's top margin is the menu height (when visible) plus the transformView height,
        // minus 68 dp and minus offsetY. Example at density 3: 120 + 1400 - 204 = 1316, and
        // offsetY 60 gives 1256.
        int mainMenuHeight = sideMenuContainer.getVisibility() == View.VISIBLE ? sideMenuContainer.getHeight() : 0;
        int marginTop = mainMenuHeight + transformView.getHeight() - DensityUtil.dpToPx(68.0F);
        TextView view = toastView;
        if (view == null) {
            // The tip is a TextView added once to the window's decor view, horizontally centered
            // at the top.
            toastView = new TextView(this);
            toastView.setTextColor(Color.parseColor("#FF342D27"));
            toastView.setTextSize(14.0F);
            int horizontalPadding = ScreenUtils.dpToPx(15.0F);
            int verticalPadding = ScreenUtils.dpToPx(5.0F);
            toastView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            toastView.setGravity(Gravity.CENTER);
            toastView.setBackgroundResource(R.drawable.xt_bg_toast_light);
            FrameLayout container = (FrameLayout) getWindow().getDecorView();
            FrameLayout.LayoutParams pms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            pms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            pms.topMargin = marginTop - offsetY;
            container.addView(toastView, pms);
        } else {
            FrameLayout.LayoutParams pms = (FrameLayout.LayoutParams) view.getLayoutParams();
            FrameLayout container = (FrameLayout) getWindow().getDecorView();
            // A new margin removes the view and calls this method again. That call takes the
            // creation branch, so the recursion stops after one level.
            if (pms.topMargin != marginTop - offsetY) {
                container.removeView(toastView);
                toastView = null;
                showFloatTip(show, offsetY, text);
                return;
            }
        }
        // Shown only when show is true and text is not empty. Otherwise the view is set to GONE
        // and keeps its old text.
        boolean visible = show & !TextUtils.isEmpty(text);
        if (visible) {
            toastView.setText(text);
        }
        toastView.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    public void showBottomTip(boolean show, String text) {
        // The bottom tip is the float tip lifted by 20 dp.
        showFloatTip(show, ScreenUtils.dpToPx(20.0F), text);
    }

    /**
     * Unlike lockControls, it leaves the contrast button alone, since it is called while that
     * button is held.
     */
    public void lockMenuControls(boolean locked) {
        boolean enabled = !locked;
        sideMenuContainer.setEnabled(enabled);
        undoButton.setClickable(enabled);
        redoButton.setClickable(enabled);
    }

    public void lockControls(boolean locked) {
        // Locks the menu container, undo, redo and the contrast button together. It is skipped
        // once the activity is finishing.
        if (isFinishedOrDestroyed()) {
            return;
        }
        boolean enabled = !locked;
        sideMenuContainer.setEnabled(enabled);
        undoButton.setClickable(enabled);
        redoButton.setClickable(enabled);
        contrastButton.setEnabled(enabled);
    }

    private void refreshPreview() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        VideoDrawer drawer = editEngine;
        if (drawer != null) {
            drawer.requestRender();
        }
    }

    public void setPlayControlVisible(boolean visible) {
        // INVISIBLE keeps the control row's space, so the layout does not shift when a panel hides
        // it.
        playControlLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void updateEffectPro(boolean effectPro) {
    }

    /**
     * An aspect of 1 or more picks the first logo and taller frames the second. Example: 1920x1080
     * gives 1.78, so the first; 1080x1920 gives the second. A zero or negative area changes
     * nothing.
     */
    public void updateLogo(float width, float height) {
        if (width * height <= 0.0F) {
            return;
        }
        if (width * 1.0F / height >= 1.0F) {
            logoView.setImageResource(R.drawable.home_nav_logo);
        } else {
            logoView.setImageResource(R.drawable.home_nav_logo2);
        }
    }

    /**
     * Empty text keeps the current title.
     */
    public void setTitleText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        titleText.setText(text);
    }

    /**
     * An open panel handles undo itself and gets null steps. Otherwise the current step and the
     * previous step of the same edit type are read before the cursor moves back, so each panel can
     * roll its own type back to that earlier step.
     */
    public final void undo() {
        BasePanel panel = currentFeature;
        EditStep prevStep = null;
        if (panel != null) {
            panel.onUndo(null, null);
            return;
        }
        EditStep currentStep = stepStacker.peekCurrent();
        if (currentStep != null) {
            prevStep = stepStacker.peekPrev(currentStep.editType);
        }
        stepStacker.prev();
        for (BasePanel operatePanel : panels) {
            operatePanel.onUndo(currentStep, prevStep);
        }
        refreshUndoRedo();
    }

    public final void redo() {
        BasePanel currentPanel = currentFeature;
        if (currentPanel != null) {
            currentPanel.onRedo(null);
            return;
        }
        // The step now under the cursor is broadcast, so each panel can reapply its own edit type.
        EditStep redoStep = stepStacker.next();
        for (BasePanel panel : panels) {
            panel.onRedo(redoStep);
        }
        refreshUndoRedo();
    }

    /**
     * Every new step is persisted at once through saveProject.
     */
    public void pushStep(EditStep step) {
        stepStacker.push(step);
        saveProject();
    }

    public void refreshUndoRedo() {
        // Undo needs a step under the cursor; redo needs a step after it.
        setUndoRedoEnabled(stepStacker.hasCurrent(), stepStacker.hasNext());
    }

    public void setUndoRedoEnabled(boolean undoEnable, boolean redoEnable) {
        undoButton.setEnabled(undoEnable);
        redoButton.setEnabled(redoEnable);
    }

    public void requestBackPermission() {
        // Either helper path ends in one of the back callbacks below, which both go to the album.
        if (MediaPermissions.needsMediaPermissions()) {
            VideoEditPermissionHelper.backWithPermissionCheck(this);
        } else {
            VideoEditPermissionHelper.backLegacyWithPermissionCheck(this);
        }
    }

    public void launchVip() {
        // The billing screen is told it was opened from this editor with enter type 20.
        XTBillingActivity.start(this, new HashMap<String, Object>() {
            {
                put("KEY_ENTER_FROM_TYPE", 20);
            }
        });
    }

    public void onBackPermissionGranted() {
        backToAlbum();
    }

    public void onBackLegacyPermissionGranted() {
        backToAlbum();
    }

    /**
     * Marks the session for a saved record on release. A recommended intent opens the full album;
     * any other intent reopens the album. The screen then slides out to the right and finishes.
     */
    public void backToAlbum() {
        saveOnExit = true;
        BaseEditMedia media = editMedia;
        FeatureIntent featureIntent;
        if (media != null && (featureIntent = media.featureIntent) != null && featureIntent.fromRecommend()) {
            AlbumActivity.openAlbumAll(this);
        } else {
            AlbumActivity.reopenAlbum(this);
        }
        overridePendingTransition(0, R.anim.xt_slide_right_out);
        finish();
    }

    /**
     * guideAction 0 on a first-launch edit was already handled by the direct album call in quit,
     * so only the reset happens. Every other case runs the waiting save or back step.
     */
    public void onPermissionGranted() {
        if (guideAction == 0 && firstLaunchEdit) {
            guideAction = -1;
            return;
        }
        runPendingAction();
        guideAction = -1;
    }

    /**
     * A denial still carries the action out. Save goes ahead with startSave, and back goes to the
     * album by one route or the other. Either way guideAction returns to -1.
     */
    public void onPermissionDenied() {
        if (guideAction != 0) {
            runPendingAction();
            guideAction = -1;
        } else {
            if (firstLaunchEdit) {
                onBackPermissionGranted();
            } else {
                runPendingAction();
            }
            guideAction = -1;
        }
    }

    /**
     * Runs the action that waited for the media permission: guideAction 1 the save, 0 the way
     * back to the album.
     */
    private void runPendingAction() {
        if (guideAction == 1) {
            onSavePermissionGranted();
        } else if (guideAction == 0) {
            onBackPermissionGranted();
        }
    }

    public void addPendingPanel(BasePanel panel) {
        pendingPanels.add(panel);
    }

    /**
     * Cuts a rounded rectangle around the confirm button, scaled to 0.69 with 6 dp corners, into
     * the download overlay. It runs only while that overlay is still showing.
     */
    private void highlightConfirmButton() {
        HighlightView view = identifyHighlight;
        if (view != null && view.isShowing() && !isFinishedOrDestroyed()) {
            identifyHighlight.addHighlight(new HighlightView.HighlightBuilder()
                    .view(confirmButton, HighlightView.HighlightType.Rectangle)
                    .scale(0.69F)
                    .cornerRadius(ScreenUtils.dpToPx(6.0F))
                    .build())
                    .invalidate();
        }
    }

    /**
     * With the asset missing and no network, the failed runnable runs at once and no overlay is
     * shown. Otherwise any old overlay is replaced by a progress overlay, and the listener is
     * attached to a running download or starts a new one.
     */
    @SuppressLint("SetTextI18n")
    public void downloadAssets(AssetsType assetsType, Runnable succeed, Runnable failed) {
        if (!AssetsDeliveryManager.getInstance().isDownloaded(assetsType) && !NetworkMonitor.isNetworkAvailable()) {
            ToastUtils.show(getString(R.string.net_error));
            if (failed != null) {
                failed.run();
            }
            return;
        }
        HighlightView view = identifyHighlight;
        if (view != null) {
            view.dismiss();
            identifyHighlight = null;
        }
        identifyHighlight = new HighlightView(getActivity()).show();
        LayoutInflater.from(this).inflate(R.layout.view_image_identifying, identifyHighlight, true);
        TextView tvTip = (TextView) identifyHighlight.findViewById(R.id.tv_tip);
        tvTip.setText(getString(R.string.text_downloading_advance_model));
        // The cancel button removes this type's listener, dismisses the overlay and closes the
        // open panel as on confirm.
        identifyHighlight.findViewById(com.weltetec.moledetect.R.id.tv_cancel).setOnClickListener(v -> onCancelDownloadClick(v));
        // Posted with no delay so the highlight is added after the overlay has been laid out.
        ThreadUtils.runOnMainDelayed(() -> highlightConfirmButton(), 0L);
        AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
            // Every listener callback is moved to the main thread. Success and failure first
            // dismiss the overlay and then run their runnable, unless the activity is finishing or
            // destroyed.
            private void onSuccessOnUi(Runnable runnable) {
                if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    identifyHighlight.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

            private void onFailureOnUi(Runnable runnable) {
                if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    identifyHighlight.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                    ToastUtils.show(getContext().getString(R.string.net_error));
                }
            }

            private void updateProgress(TextView tipView, float progress) {
                if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    // Progress is a fraction. Example: 0.425 becomes " 42 %" on a second line
                    // under the downloading text.
                    tipView.setText(getString(R.string.text_downloading_advance_model) + "\n"
                            + String.format(Locale.getDefault(), " %d %%", Integer.valueOf((int) (progress * 100.0F))));
                }
            }

            @Override
            public void onProgress(float progress) {
                ThreadUtils.runOnMain(() -> updateProgress(tvTip, progress));
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnMain(() -> onSuccessOnUi(succeed));
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnMain(() -> onFailureOnUi(failed));
            }
        };
        pendingAssetsType = assetsType;
        // A download already running for this type gets the listener added instead of starting
        // again.
        if (AssetsDeliveryManager.getInstance().isDownloading(assetsType)) {
            AssetsDeliveryManager.getInstance().addListener(assetsType, listener);
        } else {
            AssetsDeliveryManager.getInstance().startDownload(assetsType, listener);
        }
    }

    private void showBodyMagicGuide(int pos) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // The item is centered above the guide bubble, and the guide is recorded as shown.
        showMenuGuide(getString(R.string.edit_body_magic_mask_text), pos, true, EditStatus::setShowedEditBodyMask);
    }

    private void showFaceMagicGuide(int pos) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // The bubble aligns to the item's start instead of its center.
        showMenuGuide(getString(R.string.edit_face_mask_text), pos, false, EditStatus::setShowedEditFaceMask);
    }

    /**
     * Replaces any guide on screen. When the item at pos is laid out, a 54x63 dp region centered
     * on it is computed, and the tip bubble is added with its bottom margin measured from the
     * item's top. The bubble is aligned horizontally after layout. done runs even when the item
     * was not found, so the guide counts as shown.
     */
    public final void showMenuGuide(String tip, int pos, boolean center, Runnable done) {
        HighlightView view = guideHighlight;
        if (view != null) {
            view.dismiss();
            guideHighlight = null;
        }
        guideHighlight = new HighlightView(this);
        guideHighlight.setMaskColor2(0x00FFFFFF);
        View menuView = subMenuLayoutManager.findViewByPosition(pos);
        if (menuView != null) {
            int[] location = new int[2];
            menuView.getLocationOnScreen(location);
            int regionWidth = ScreenUtils.dpToPx(54.0F);
            int regionHeight = ScreenUtils.dpToPx(63.0F);
            float centerX = location[0] + menuView.getWidth() / 2.0F;
            float width = regionWidth;
            float left = centerX - width / 2.0F;
            float centerY = location[1] + menuView.getHeight() / 2.0F;
            float height = regionHeight;
            float top = centerY - height / 2.0F;
            RectF imageRegion = new RectF(left, top, width + left, height + top);
            View container = LayoutInflater.from(this).inflate(R.layout.view_free_stretch_guide, null);
            View triangleView = container.findViewById(R.id.iv_triangle);
            ((TextView) container.findViewById(R.id.tv_protect)).setText(tip);
            FrameLayout.LayoutParams pms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            pms.gravity = Gravity.BOTTOM;
            // Assuming the overlay spans the screen, this bottom margin puts the bubble's bottom
            // edge 8 dp below the item's top edge.
            pms.bottomMargin = ScreenUtils.getScreenHeight() - location[1] - ScreenUtils.dpToPx(8.0F);
            guideHighlight.addView(container, pms);
            if (center) {
                guideHighlight.post(() -> alignGuideCenter(location, menuView, container));
            } else {
                guideHighlight.post(() -> alignGuideStart(triangleView, container, imageRegion, regionWidth, left));
            }
        }
        HighlightView highlight = guideHighlight;
        // Touching outside the guide dismisses it.
        highlight.setOutsideTouchListener(highlight::dismiss);
        guideHighlight.show();
        done.run();
    }

    /**
     * Centers the measured bubble over the item. Example: item at x 300, 180 wide, and bubble 400
     * wide give 300 + 90 - 200 = 190.
     */
    private void alignGuideCenter(int[] location, View menuView, View container) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        int targetX = (int) (location[0] + menuView.getWidth() / 2.0F - container.getWidth() / 2.0F);
        int startX = location[0];
        menuView.getWidth();
        container.getWidth();
        container.setX(targetX);
    }

    /**
     * The triangle's end alignment is removed so its x can be set directly. Left to right: the
     * bubble starts at the region's left and the triangle is moved half the region minus half of
     * 24 dp, which at density 3 is 81 - 36 = 45 px. Right to left mirrors this against the
     * region's right edge.
     */
    private void alignGuideStart(View triangleView, View container, RectF imageRegion, int regionWidth, float startX) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) triangleView.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_END);
        triangleView.setLayoutParams(params);
        if (BaseActivity.isRtl()) {
            container.setX(imageRegion.right - container.getWidth());
            triangleView.setX((int) -(regionWidth / 2.0F - ScreenUtils.dpToPx(24.0F) / 2.0F));
        } else {
            container.setX(startX);
            triangleView.setX((int) (regionWidth / 2.0F - ScreenUtils.dpToPx(24.0F) / 2.0F));
        }
    }

    private void onCancelDownloadClick(View v) {
        if (pendingAssetsType != null) {
            AssetsDeliveryManager.getInstance().removeListener(pendingAssetsType);
        }
        identifyHighlight.dismiss();
        confirmPanel();
    }

    /**
     * Runs when a detection that held back the menu finishes. Id 17 is reselected through the main
     * adapter and any other id through the sub adapter.
     */
    private void reselectMenu(MenuBean menu) {
        if (menu.id == 17) {
            mainMenuAdapter.callSelectItem(menu);
        } else {
            subMenuAdapter.selectItem(menu);
        }
    }

    public final void markProjectEditing() {
        if (projectEnabled) {
            EditSessionStore.markProjectEditing();
        }
    }

    public final void clearProjectEditing(boolean saveRecord) {
        if (projectEnabled) {
            EditSessionStore.clearProjectEditing(saveRecord);
        }
    }

    /**
     * Runs once, from onPause while finishing or from onDestroy. It stops the animation, engine,
     * detection, detect manager, panels, presenters and segment pool, in that order. After it,
     * editEngine is null, and callbacks that check released or the engine skip their work.
     */
    public final void release() {
        if (released) {
            return;
        }
        released = true;
        ValueAnimator animator = tabAnimator;
        if (animator != null) {
            animator.cancel();
            tabAnimator = null;
        }
        VideoDrawer drawer = editEngine;
        if (drawer != null) {
            drawer.stop();
            editEngine.release();
            editEngine = null;
        }
        DetectController controller = detectTask;
        if (controller != null) {
            controller.releaseResources();
            detectTask = null;
        }
        VideoDetectManager.getInstance().release();
        releasePanels();
        SegmentPool.getInstance().clear();
        // When the session is leaving through a back path, the editing mark is cleared and a
        // record is kept.
        if (saveOnExit) {
            clearProjectEditing(true);
        }
    }

    public final void releaseDialogs() {
        if (defaultDialog != null) {
            throw null;
        }
    }

    public final void saveProject() {
        if (projectEnabled) {
            // Stores the step history, detection state, media and log together as the project to
            // restore later.
            EditSessionStore.saveProject(stepStacker, createDetectInfoSnapshot(), editMedia, editLog);
        }
    }

    /**
     * The loading dialog shown here stays until onProjectLoaded dismisses it. The engine is
     * created and wired to the listener and surface once. A URI string loads through the content
     * resolver path; anything else loads as a file path.
     */
    public final void initEditor() {
        showLoadingDialog(true);
        useModel = editMedia.useModel;
        if (editEngine == null) {
            editEngine = new VideoDrawer();
            editEngine.setRenderListener(renderListener);
            editEngine.setSurfaceView(surfaceView);
        }
        if (UriUtils.isUriString(editMedia.editUri)) {
            editEngine.loadVideoUri(getApplicationContext(), editMedia.buildEditUri());
        } else {
            editEngine.loadVideoPath(editMedia.editUri);
        }
    }

    /**
     * Each panel and presenter gets the engine before the timeline is built. The progress type is
     * cleared so no face or body progress shows at first.
     */
    public final void attachPanels() {
        for (BasePanel panel : panels) {
            panel.attachDrawer(editEngine);
        }
        for (BasePresenter basePresenter : basePresenters) {
            basePresenter.attach(editEngine);
        }
        progressController.initTimeline();
        getProgressController().setProgressType(null);
    }

    /**
     * The dialog blocks touches while shown. Hiding it drops the reference, so the next show
     * creates a new dialog.
     */
    public void showLoadingDialog(boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setTouchBlocked(true);
        }
        if (show) {
            loadingDialog.show();
        } else {
            LoadingDialog dialog = loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Returns false with no engine or while the open panel intercepts preview touches, and no
     * transform happens then. Otherwise the engine is frozen and playback paused with detection
     * synced; zoomListener.onSettled lifts the freeze.
     */
    public final boolean pauseForTouch() {
        if (editEngine == null) {
            return false;
        }
        BasePanel panel = currentFeature;
        if (panel != null && panel.interceptsPreviewTouch()) {
            return false;
        }
        editEngine.setFrozen(true);
        pausePlayback(true);
        return true;
    }

    public void seekTo(long timeUs, boolean precise, boolean update) {
        VideoDrawer drawer = editEngine;
        if (drawer != null && drawer.isPrepared()) {
            // Seeks only on a prepared engine; the flags are passed through unchanged.
            editEngine.seekTo(timeUs, precise, update);
        }
    }

    /**
     * The open panel hears of each detected timestamp. A render is requested only when that
     * timestamp is the frame on screen. The detected face and body counts are then logged, each
     * category once per flag.
     */
    public void onDetectProgress(long timeUs) {
        BasePanel panel = currentFeature;
        if (panel != null) {
            panel.onDetectUpdate(timeUs, 0);
        }
        VideoDrawer drawer = editEngine;
        if (drawer != null && timeUs == drawer.getCurrentTime()) {
            editEngine.requestRender();
        }
        float[] bodyCounts = DetectUtils.getLandmarks(timeUs);
        if (bodyCounts != null) {
            // The first value of the landmark array is compared as a count: 0 for none, 1 for
            // single, more than 1 for multi.
            if (bodyCounts[0] == 0.0F) {
                if (!FeatureFlags.bodyNoneLogged) {
                    EventReporter.logBodyNone();
                    FeatureFlags.bodyNoneLogged = true;
                }
            } else if (bodyCounts[0] == 1.0F) {
                if (!FeatureFlags.bodySingleLogged) {
                    EventReporter.logBodySingle();
                    FeatureFlags.bodySingleLogged = true;
                }
            } else if (bodyCounts[0] > 1.0F) {
                if (!FeatureFlags.bodyMultiLogged) {
                    EventReporter.logBodyMulti();
                    FeatureFlags.bodyMultiLogged = true;
                }
                // Every multi-body result logs the next unlogged tier. Example: the first logs
                // tier 1, the second tier 2, and after tier 4 nothing more is logged.
                if (!FeatureFlags.bodyMultiLogged1) {
                    EventReporter.logBodyMulti1();
                    FeatureFlags.bodyMultiLogged1 = true;
                } else if (!FeatureFlags.bodyMultiLogged2) {
                    EventReporter.logBodyMulti2();
                    FeatureFlags.bodyMultiLogged2 = true;
                } else if (!FeatureFlags.bodyMultiLogged3) {
                    EventReporter.logBodyMulti3();
                    FeatureFlags.bodyMultiLogged3 = true;
                } else if (!FeatureFlags.bodyMultiLogged4) {
                    EventReporter.logBodyMulti4();
                    FeatureFlags.bodyMultiLogged4 = true;
                }
            }
        }
        float[] faceCounts = DetectUtils.getFaceFeatures(timeUs);
        if (faceCounts != null) {
            if (faceCounts[0] == 0.0F) {
                if (!FeatureFlags.faceNoneLogged) {
                    EventReporter.logFaceNone();
                    FeatureFlags.faceNoneLogged = true;
                }
            } else if (faceCounts[0] == 1.0F) {
                if (!FeatureFlags.faceSingleLogged) {
                    EventReporter.logFaceSingle();
                    FeatureFlags.faceSingleLogged = true;
                }
            } else if (faceCounts[0] > 1.0F) {
                if (!FeatureFlags.faceMultiLogged) {
                    EventReporter.logFaceMulti();
                    FeatureFlags.faceMultiLogged = true;
                }
                // Same stepping as the body tiers: each multi-face result logs the next of the
                // four tiers still unlogged.
                if (!FeatureFlags.faceMultiLogged1) {
                    EventReporter.logFaceMulti1();
                    FeatureFlags.faceMultiLogged1 = true;
                } else if (!FeatureFlags.faceMultiLogged2) {
                    EventReporter.logFaceMulti2();
                    FeatureFlags.faceMultiLogged2 = true;
                } else if (!FeatureFlags.faceMultiLogged3) {
                    EventReporter.logFaceMulti3();
                    FeatureFlags.faceMultiLogged3 = true;
                } else if (!FeatureFlags.faceMultiLogged4) {
                    EventReporter.logFaceMulti4();
                    FeatureFlags.faceMultiLogged4 = true;
                }
            }
        }
    }

    /**
     * val runs from 0 to 1 and sets the transform filter's alpha. It also blends each pair of
     * colors from the first toward the second. The panel background gets a new drawable on each
     * frame, with only the top corners rounded by 15 dp.
     */
    private void onTabAnimUpdate(ValueAnimator anim) {
        if (isFinishedOrDestroyed() || released) {
            return;
        }
        float val = (Float) anim.getAnimatedValue();
        editEngine.getTransformFilter().setAlphaAsync(val);
        editEngine.requestRender();

        // 背景
        int bgColor = ColorUtils.blend(
                Color.parseColor("#1B1B1B"),
                Color.parseColor("#FFFFFF"), val);
        GradientDrawable panelBgDrawable = new GradientDrawable();
        panelBgDrawable.setColor(bgColor);
        panelBgDrawable.setCornerRadii(new float[]{
                ScreenUtils.dpToPx(15.0F), ScreenUtils.dpToPx(15.0F),
                ScreenUtils.dpToPx(15.0F), ScreenUtils.dpToPx(15.0F),
                0.0F, 0.0F, 0.0F, 0.0F});
        panelBgDrawable.setShape(GradientDrawable.RECTANGLE);
        panelBackground.setBackground(panelBgDrawable);
        cardView.setCardBackgroundColor(bgColor);

        int rootBgColor = ColorUtils.blend(
                Color.parseColor("#000000"),
                Color.parseColor("#FEFCF9"), val);
        rootLayout.setBackgroundColor(rootBgColor);

        // The divider color is the blend with alpha 128, about half opacity.
        int dividerColor = ColorUtils.withAlpha(ColorUtils.blend(
                Color.parseColor("#44413f"),
                Color.parseColor("#F0EEE9"), val), 128);
        topDivider.setBackgroundColor(dividerColor);
        bottomDivider.setBackgroundColor(dividerColor);
    }

    /**
     * Dark runs 0 to 1 and light runs 1 to 0 over 300 ms. Any running animation is cancelled
     * first, so two animations never write the colors at the same time.
     */
    public final void animateTabTheme(boolean light) {
        int end = !light ? 1 : 0;
        ValueAnimator animator = tabAnimator;
        if (animator != null) {
            animator.cancel();
            tabAnimator = null;
        }
        tabAnimator = ObjectAnimator.ofFloat(new float[]{(float) (light ? 1 : 0), end});
        tabAnimator.setDuration(300L);
        tabAnimator.addUpdateListener(valueAnimator -> onTabAnimUpdate(valueAnimator));
        tabAnimator.start();
    }

    /**
     * The icons cross-fade over 300 ms, matching the color animation started at the end. Without
     * an engine nothing changes.
     */
    public void switchTabTheme(boolean light) {
        if (editEngine == null) {
            return;
        }
        if (light) {
            TransitionDrawable historyTransition = new TransitionDrawable(new Drawable[]{
                    getResources().getDrawable(R.drawable.edit_tab_btn_history_bg),
                    getResources().getDrawable(R.drawable.edit_tab_btn_history_bg2)
            });
            historyIcon.setImageDrawable(historyTransition);
            historyTransition.startTransition(300);

            TransitionDrawable contrastTransition = new TransitionDrawable(new Drawable[]{
                    getResources().getDrawable(R.drawable.edit_tab_btn_contrast),
                    getResources().getDrawable(R.drawable.edit_tab_btn_contrast2)
            });
            contrastButton.setImageDrawable(contrastTransition);
            contrastTransition.startTransition(300);
        } else {
            TransitionDrawable historyTransition = new TransitionDrawable(new Drawable[]{
                    getResources().getDrawable(R.drawable.edit_tab_btn_history_bg2),
                    getResources().getDrawable(R.drawable.edit_tab_btn_history_bg)
            });
            historyIcon.setImageDrawable(historyTransition);
            historyTransition.startTransition(300);

            TransitionDrawable contrastTransition = new TransitionDrawable(new Drawable[]{
                    getResources().getDrawable(R.drawable.edit_tab_btn_contrast2),
                    getResources().getDrawable(R.drawable.edit_tab_btn_contrast)
            });
            contrastButton.setImageDrawable(contrastTransition);
            contrastTransition.startTransition(300);
        }
        animateTabTheme(light);
    }

    /**
     * Selects the main menu first, so its sub list is loaded, and then the sub item by id. An
     * unknown id does nothing.
     */
    public void selectMenu(int menuId) {
        Pair<MenuBean, MenuBean> menus = findMenuPair(menuId);
        if (menus == null) {
            return;
        }
        if (menus.first != null) {
            mainMenuAdapter.selectItem(findMainMenu(menus.first.id));
        }
        if (menus.second != null) {
            subMenuAdapter.selectById(menus.second.id);
        }
    }

    public final MenuBean findMainMenu(int id) {
        for (MenuBean menu : mainMenuBeans) {
            if (menu.id == id) {
                return menu;
            }
        }
        return null;
    }

    /**
     * A main menu counts as its own parent when the ids match. Otherwise the first main menu that
     * lists a sub with the same id is returned, or null.
     */
    public final MenuBean findParentMenu(MenuBean subMenu) {
        for (MenuBean mainMenu : mainMenuBeans) {
            if (mainMenu.id == subMenu.id) {
                return mainMenu;
            }
            List subMenus = mainMenu.subMenuBeans;
            if (subMenus != null) {
                for (MenuBean sub : (List<MenuBean>) subMenus) {
                    if (sub.id == subMenu.id) {
                        return mainMenu;
                    }
                }
            }
        }
        return null;
    }

    /**
     * allMenuBeans is searched first and returns the item with its parent. Ids found only among
     * the main menus return the main menu with a null sub. An unknown id gives null.
     */
    public final Pair<MenuBean, MenuBean> findMenuPair(int menuId) {
        for (MenuBean subMenu : allMenuBeans) {
            if (subMenu.id == menuId) {
                return Pair.create(findParentMenu(subMenu), subMenu);
            }
        }
        for (MenuBean mainMenu : mainMenuBeans) {
            if (mainMenu.id == menuId) {
                return Pair.create(mainMenu, null);
            }
        }
        return null;
    }

    public final boolean hasProMenu() {
        for (MenuBean mainMenu : mainMenuBeans) {
            if (mainMenu.usedPro) {
                return true;
            }
        }
        return false;
    }

    public void setMenuContainerVisible(boolean show) {
        sideMenuContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the menus with an empty sub list loads the first main menu's sub items. Main menu
     * and panel bar swap visibility. Both showing and hiding reset the zoom and pause playback.
     */
    public final void showMainMenu(boolean show) {
        if (show && (subMenuAdapter.getItems() == null || subMenuAdapter.getItems().isEmpty())
                && !mainMenuBeans.isEmpty() && mainMenuBeans.get(0).subMenuBeans != null) {
            subMenuAdapter.setData(mainMenuBeans.get(0).subMenuBeans);
        }
        menuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        panelLayout.setVisibility(!show ? View.VISIBLE : View.GONE);
        if (show) {
            getProgressController().setProgressType(null);
            ViewAnimations.slideVertically(mainMenuList, ScreenUtils.dpToPx(120.0F), 0);
            ViewAnimations.fadeIn(subMenuList, 600L);
            updateTutorialButton(true);
        }
        setMenuContainerVisible(show);
        if (show) {
            ViewAnimations.slideVertically(sideMenuContainer, ScreenUtils.dpToPx(-45.0F), 0);
        }
        resetTransform();
        pauseVideo();
    }

    /**
     * On the main menus the tutorial button is hidden. In a panel it shows only for the listed
     * panel types. It sits at the top start for record panels and otherwise above the contrast
     * button at the end.
     */
    public final void updateTutorialButton(boolean mainMenu) {
        if (mainMenu) {
            tutorialButton.setVisibility(View.INVISIBLE);
        } else {
            BasePanel panel = currentFeature;
            if (panel instanceof FaceReshapePanel ||
                    panel instanceof BeautyPanel ||
                    panel instanceof SkinTonePanel ||
                    panel instanceof StereoFacePanel ||
                    panel instanceof BodyBeautyPanel ||
                    panel instanceof FreeStretchPanel ||
                    panel instanceof FacePlumpPanel) {
                ConstraintLayout.LayoutParams pms = new ConstraintLayout.LayoutParams(
                        ScreenUtils.dpToPx(44.0F), ScreenUtils.dpToPx(44.0F));
                if (currentFeature instanceof RecordPanel) {
                    pms.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    pms.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    pms.topMargin = ScreenUtils.dpToPx(3.0F);
                    pms.setMarginStart(ScreenUtils.dpToPx(54.0F));
                } else {
                    pms.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    pms.setMarginEnd(ScreenUtils.dpToPx(10.0F));
                    pms.bottomToTop = R.id.iv_contrast;
                }
                tutorialButton.setLayoutParams(pms);
                tutorialButton.setVisibility(View.VISIBLE);
            } else {
                tutorialButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void switchToBodyProgress() {
        // The timeline shows body detection progress while body loading starts.
        getProgressController().setProgressType(IVideoSeekBar.ProgressType.BODY);
        VideoDetectManager.getInstance().startBodyLoading();
    }

    public void switchToFaceProgress() {
        getProgressController().setProgressType(IVideoSeekBar.ProgressType.FACE);
        VideoDetectManager.getInstance().startFaceLoading();
    }

    /**
     * Empty text is ignored. The position is fixed at creation, halfway down transformView, and
     * each tip stays for 1 s.
     */
    public void showCenterTip(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (hintToast == null) {
            hintToast = new ToastHelper(this);
            float offsetY = transformView.getHeight() * 0.5F + transformView.getY();
            hintToast.setTextColor("#D98333").setTextSize(18).setBold(true).setPadding(17, 9).setOffsetY((int) offsetY)
                    .setBackgroundRes(R.drawable.xt_shape_bg_ccffffff_10dp);
        }
        hintToast.show(text, 1000L);
    }

    /**
     * The helper is shared with showPanelTipAt. Whichever method creates it first fixes the
     * offset; here it is 10 dp above the panel background.
     */
    public void showPanelTip(boolean show, String text) {
        if (tipToast == null) {
            tipToast = new ToastHelper(this);
            int[] location = new int[2];
            panelBackground.getLocationOnScreen(location);
            float offsetY = location[1] - ScreenUtils.dpToPx(10.0F);
            tipToast.setOffsetY((int) offsetY);
        }
        tipToast.show(text, 500L);
    }

    /**
     * On first creation the offset puts the tip's bottom at tipHeight below the panel background
     * top, using the measured height of this text.
     */
    public void showPanelTipAt(boolean show, String text, float tipHeight, long duration) {
        if (tipToast == null) {
            tipToast = new ToastHelper(this);
            int[] location = new int[2];
            panelBackground.getLocationOnScreen(location);
            float offsetY = location[1] + tipHeight - tipToast.measureHeight(text);
            tipToast.setOffsetY((int) offsetY);
        }
        tipToast.show(text, duration);
    }

    /**
     * An item with sub-menus opens its list from the start, runs the magic guide for ids 2 and 1,
     * tells the panels, and returns true. Other items need a prepared engine and must pass the
     * detection gate. After the menu list scrolls they switch to their panel, and the method
     * returns false.
     */
    private boolean handleMainMenuClick(int pos, MenuBean itemData, boolean clickByUser) {
        if (itemData.hasSubMenus()) {
            mainMenuList.smartShow(pos);
            subMenuAdapter.setData(itemData.subMenuBeans);
            subMenuList.scrollToPosition(0);
            int id = itemData.id;
            if (id == 2) {
                guideFaceMagic();
            } else if (id == 1) {
                guideBodyMagic();
            }
            notifyMainMenuSelected(itemData.id);
            return true;
        }
        VideoDrawer drawer = editEngine;
        if (drawer != null && drawer.isPrepared()) {
            if (interceptForDetect(itemData)) {
                return false;
            }
            // The scroll waits 80 ms so the selection change settles first.
            ThreadUtils.runOnMainDelayed(() -> scrollMainMenuToMiddle(pos), 80L);
            switch (itemData.id) {
                case 5:
                    showPanel(videoFilterPanel, true, false);
                    break;
                case 6:
                    showPanel(toneEditPanel, true, false);
                    break;
                case 17:
                    showPanel(effectPanel, true, false);
                    break;
                case 68:
                    showPanel(arStickerPanel, true, false);
                    break;
                default:
                    break;
            }
            lastMenuBean = itemData;
        }
        return false;
    }

    private void scrollMainMenuToMiddle(int pos) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        mainMenuList.smoothScrollToMiddle(pos);
    }

    private void scrollSubMenuToMiddle(int pos) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        subMenuList.smoothScrollToMiddle(pos);
    }

    /**
     * Needs a prepared engine and must pass the detection gate. When the item's assets are
     * missing, a download starts or is joined and no panel opens now. Otherwise the list scrolls
     * and the id picks the panel. The method returns false in every case.
     */
    private boolean handleSubMenuClick(int pos, MenuBean itemData, boolean clickByUser) {
        VideoDrawer drawer = editEngine;
        if (drawer == null || !drawer.isPrepared()) {
            return false;
        }
        if (interceptForDetect(itemData)) {
            return false;
        }
        pendingMenu = itemData;
        AssetsType assetsType = MenuConfig.assetsTypeOf(itemData.id);
        // the feature needs downloadable assets that are not available yet
        if (assetsType != null && !AssetsDeliveryManager.getInstance().isDownloaded(assetsType)) {
            AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
                // Success rebinds the list. The item is reselected only if it is still the latest
                // tap and no panel has opened since.
                private void onDownloaded(MenuBean menu) {
                    if (released) {
                        return;
                    }
                    subMenuAdapter.notifyDataSetChanged();
                    if (pendingMenu == menu && currentFeature == null) {
                        subMenuAdapter.selectItem(menu);
                    }
                }

                private void onDownloadFailed(int index) {
                    if (released) {
                        return;
                    }
                    subMenuAdapter.notifyItemChanged(index);
                    ToastUtils.show(getString(R.string.net_error));
                }

                @Override
                @SuppressLint("NotifyDataSetChanged")
                public void onSuccess() {
                    ThreadUtils.runOnMain(() -> onDownloaded(itemData));
                }

                @Override
                public void onFailure() {
                    ThreadUtils.runOnMain(() -> onDownloadFailed(pos));
                }

                @Override
                public void onProgress(float progress) {
                }
            };
            if (AssetsDeliveryManager.getInstance().isDownloading(assetsType)) {
                AssetsDeliveryManager.getInstance().addListener(assetsType, listener);
            } else {
                AssetsDeliveryManager.getInstance().startDownload(assetsType, listener);
            }
            // Posted so the tapped item rebinds after the click handling returns.
            rootLayout.post(() -> notifySubMenuItemChanged(pos));
            return false;
        }
        ThreadUtils.runOnMainDelayed(() -> scrollSubMenuToMiddle(pos), 80L);
        switch (itemData.id) {
            case 5:
                // Id 5 from the sub list hides the play controls, while the main list keeps them
                // for the same panel.
                showPanel(videoFilterPanel, false, false);
                break;
            case 6:
                showPanel(toneEditPanel, true, false);
                break;
            case 7:
                openPanel(beautyPanel);
                switchToFaceProgress();
                break;
            case 14:
                openPanel(stereoFacePanel);
                switchToFaceProgress();
                break;
            case 17:
                openPanel(effectPanel);
                break;
            case 24:
                openPanel(faceReshapePanel);
                switchToFaceProgress();
                break;
            case 39:
                openPanel(freeStretchPanel);
                switchToFaceProgress();
                break;
            case 43:
                openPanel(slimFacePanel);
                switchToFaceProgress();
                break;
            case 51:
                // Without the segment assets and without a network, a toast shows and no panel
                // opens; the same holds for ids 54 and 71.
                if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT) && !NetworkMonitor.isNetworkAvailable()) {
                    ToastUtils.show(getString(R.string.net_error));
                } else {
                    showPanel(smoothBodyPanel, true, false);
                }
                break;
            case 62:
                // Both progress types are set in turn, so the body type set last is the one that
                // stays.
                openPanel(bodyMagicPanel);
                switchToFaceProgress();
                switchToBodyProgress();
                break;
            case 65:
                showPanel(grainPanel, true, false);
                break;
            case 1400:
                openPanel(shrinkPanel);
                switchToFaceProgress();
                break;
            case 53:
                openPanel(faceMagicPanel);
                switchToFaceProgress();
                break;
            case 54:
                if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT) && !NetworkMonitor.isNetworkAvailable()) {
                    ToastUtils.show(getString(R.string.net_error));
                } else {
                    showPanel(skinTonePanel, true, false);
                }
                break;
            case 56:
                // One body beauty panel serves ids 56 and 57; the menu type is set before the
                // panel opens.
                bodyBeautyPanel.setMenuType(1);
                openPanel(bodyBeautyPanel);
                switchToBodyProgress();
                break;
            case 57:
                bodyBeautyPanel.setMenuType(2);
                openPanel(bodyBeautyPanel);
                switchToBodyProgress();
                break;
            case 67:
                showPanel(hslPanel, true, false);
                break;
            case 68:
                openPanel(arStickerPanel);
                break;
            case 69:
                showPanel(splitTonePanel, true, false);
                break;
            case 70:
                showPanel(curveTonePanel, true, false);
                break;
            case 71:
                if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT) && !NetworkMonitor.isNetworkAvailable()) {
                    ToastUtils.show(getString(R.string.net_error));
                    break;
                }
                showPanel(facePlumpPanel, true, false);
                break;
            default:
                break;
        }
        lastMenuBean = itemData;
        return false;
    }

    private void notifySubMenuItemChanged(int index) {
        subMenuAdapter.notifyItemChanged(index);
    }

    // menus that have to wait for a running detection before they can be opened
    public final boolean interceptForDetect(MenuBean item) {
        // When a listed item is tapped while detection is running, addPendingIfActive queues a
        // reselect for later and returns true, which stops the click. Other items, or no running
        // detection, let the click through.
        Integer[] menuIds = {16, 13, 11, 10, 8, 1401, 9, 17};
        boolean interruptClick = false;
        if (Arrays.asList(menuIds).contains(item.id)) {
            DetectController controller = detectTask;
            if (controller != null && controller.addPendingIfActive(() -> reselectMenu(item))) {
                interruptClick = true;
            }
        }
        return interruptClick;
    }

    // ---- the same work under the names the panels and presenters call ----

    public VideoTimelinePresenter getProgressBar() {
        return progressController;
    }

    public EditStep peekStep(int editType) {
        return peekCurrentStep(editType);
    }

    /**
     * Pauses without syncing the detection source.
     */
    public void pausePlayback() {
        pauseVideo();
    }

    public void stopPlayback(boolean syncTime) {
        pausePlayback(syncTime);
    }

    public boolean isEditorPlaying() {
        return editEngine != null && editEngine.isPlaying();
    }

    public boolean isPlaying() {
        return isEditorPlaying();
    }

    public boolean isComparing() {
        return isContrastPressed();
    }

    /**
     * The sense is inverted for lockControls: enabled true unlocks.
     */
    public void setControlsEnabled(boolean enabled) {
        lockControls(!enabled);
    }

    /** A control on the preview is being dragged: the menus wait until it is let go. */
    public void setAdjusting(boolean adjusting) {
        lockControls(adjusting);
    }

    public void refreshEditorView() {
        refreshPreview();
    }

    public void updateUndoRedoButtons(boolean undoEnable, boolean redoEnable) {
        setUndoRedoEnabled(undoEnable, redoEnable);
    }

    /** The zoom of the preview, which on-image controls map their points through. */
    public ZoomController getEditorHandler() {
        return zoomController;
    }

    public ZoomController getPreviewRect() {
        return zoomController;
    }

    public void selectMenuPair(int menuId, boolean usedPro, boolean animate) {
        updateMenuProById(menuId, usedPro, animate);
    }

    public void updateProFeature(int menuId, boolean usedPro, boolean animate) {
        updateMenuProById(menuId, usedPro, animate);
    }

    public void showTipAbove(boolean show, String text) {
        showPanelTip(show, text);
    }

    public void showTipText(String text) {
        showCenterTip(text);
    }

    public void showToastDefault(boolean show, String text) {
        showBottomTip(show, text);
    }

    public void setTextTranslationY(int offsetY) {
        setToastTranslationY(offsetY);
    }

    public void setMenuVisible(boolean visible) {
        setMenuContainerVisible(visible);
    }

    /**
     * Both of these forward to updateEffectPro with the flag unchanged.
     */
    public void setOverlayVisible(boolean visible) {
        updateEffectPro(visible);
    }

    public void setEditPanelShown(boolean shown) {
        updateEffectPro(shown);
    }

    /** A panel gives up (its assets could not be had): it closes as on confirm. */
    public void onSaveAction() {
        confirmPanel();
    }

    /**
     * Closes the open panel through the confirm path, including its 800 ms throttle and intercept.
     */
    public void closeCurrentPanel() {
        confirmPanel();
    }

    /**
     * Only pauses playback.
     */
    public void onResumeEditor() {
        pauseVideo();
    }

    public void hideGuideTip() {
        removeMenuGuide();
    }

    /**
     * Stores the panel with addPendingPanel; it is not added to the panels list.
     */
    public void addFeature(BasePanel panel) {
        addPendingPanel(panel);
    }
}
