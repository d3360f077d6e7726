/*
 * Runs the live camera screen by wiring a CameraDrawer renderer to a SurfaceView, three controller
 * modules and seven tabbed panels, and keeping them in step. Renderer callbacks arrive through
 * cameraListener, are moved to the UI thread and fanned out to every module and panel. Tab taps,
 * preset switches, flash toggles and back presses are handled the same way. Shared state lives in
 * CameraSetupStore (flash, mode, ratio, direction, quality), in CameraStatusStore (the original or
 * HD preset), and in the CameraEditInfo that panels fill and EditSessionStore saves. onCreate must
 * run initLayout, initModules, initMenus and initCamera in that order, and release tears the
 * renderer down at most once.
 */
package com.weltetec.xt.activity.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.view.ShutterView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.camera.CameraAlbumView;
import com.weltetec.xt.view.camera.CameraModeView;
import com.prilaren.album.bean.MediaType;

import app.dialog.BlockDialog;
import app.dialog.ConfirmDialog;
import app.dialog.NoticeDialog;
import app.dialog.OverlayDialog;
import app.dialog.VipUnlockDialog;
import d.j.b.w.dranetra.DraneTraShareDialog;
import d.j.b.w.dialogs.AnchoredEnterAnimator;
import d.j.b.w.dialogs.StableModeDialog;
import app.camera.CameraCaptureController;
import app.camera.CameraControllerBase;
import app.camera.CameraFocusTouchController;
import app.camera.CameraPermissionController;
import app.camera.panel.AnimatedPanel;
import app.camera.panel.BurstPanel;
import app.camera.panel.CameraBeautyPanel;
import app.camera.panel.CameraFilterPanel;
import app.camera.panel.CameraPanel;
import app.camera.panel.CameraRatioPanel;
import app.camera.panel.CameraSettingPanel;
import app.camera.panel.CameraStylePanel;
import app.camera.panel.ResettablePanel;
import app.camera.panel.TonePanel;
import app.filter.pool.FilterPoolManager;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.EditSessionStore;
import app.beauty.menu.FeatureFlags;
import app.beauty.menu.FeatureGate;
import app.permission.PermissionHelper;
import app.billing.EventReporter;
import app.billing.ScreenCaptureManager;
import app.billing.SettingsStore;
import app.billing.SizeCalculator;
import app.billing.VipManager;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import app.config.DevicePerformance;
import app.config.NewTagManager;
import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.prefs.UserDataStore;
import app.render.pipeline.RendererHost;
import app.camera.drawer.CameraDrawer;
import app.camera.drawer.PassHost;
import app.util.ActivityTransitions;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.SystemUiUtils;
import app.ui.binding.CameraScreenBinding;
import app.util.ThreadUtils;
import app.util.ViewAnimations;
import app.util.ViewPointUtils;
import app.image.ImageLoader;
import app.toast.ToastUtils;
import ads.reward.RewardAdManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.core.util.Consumer;

import org.greenrobot.eventbus.Subscribe;
import permissions.dispatcher.PermissionUtils;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({"NonConstantResourceId", "NeedOnRequestPermissionsResult"})
public class CameraActivity extends BaseActivity {

    // True only when height over width is strictly greater than 16:9. For example, 2340x1080 gives
    // about 2.17 and counts as wide, while an exact 1920x1080 screen gives the same float as
    // 16f/9f and does not.
    public static boolean isWideScreen() {
        return (float) ScreenUtils.getRealScreenHeight() / ScreenUtils.getScreenWidth() > 16f / 9f;
    }

    public ImageView backButton;
    public ImageView flashButton;
    public ConstraintLayout topBarLayout;
    public ImageView switchCameraButton;
    public ImageView moreButton;
    public ImageView tipAnchorView;
    public ImageView contrastButton;
    public CameraAlbumView albumView;
    public TextView hintText;
    public TextView tipText;
    public RelativeLayout shortcutLayout;
    public CameraModeView modeView;
    public ImageView shutterButton;
    public ConstraintLayout presetLayout;
    public TextView originalPresetText;
    public CameraScreenBinding binding;
    public TextView hdPresetText;
    // Blocking dialog shown from onCreate while the camera starts. setSensorEnabled creates it on
    // demand and drops it again when it is dismissed.
    public BlockDialog sensorModule;
    public XConstraintLayout rootLayout;
    // Null until initCamera runs and again after release, so every use after setup checks it
    // first.
    public CameraDrawer cameraController;
    public SurfaceView surfaceView;
    public FeatureIntent featureIntent;
    // The panel whose bottom sheet is open, or null when only the tab row is showing.
    // getPanelHeight, updateShutterPosition and dismissMenuIfOpen read it.
    public CameraPanel currentMenu;
    public TextView titleText;
    public TextView subtitleText;
    // Loaded from EditSessionStore in onCreate and reloaded on each preset switch. syncEditInfo
    // creates it if it is still null and lets every panel write into it before it is saved.
    public CameraEditInfo editInfo;
    public ScreenCaptureManager screenCaptureManager;
    // VIP state seen at the last check. refreshVipState compares against it, so panels are only
    // refreshed when the state actually flips.
    public boolean hasVipPrivilege;
    // Set on the first release call so that the later calls from finish, onPause, onStop and
    // onDestroy return at once instead of destroying the drawer twice.
    public boolean released;
    public ConstraintLayout bottomPanel;
    // Makes startInitialMode open the tab requested by featureIntent only once, even though both
    // the renderer callback and the permission result can trigger it.
    public boolean initialMenuApplied;
    public LinearLayout menuLayout;
    public CameraBeautyPanel beautyMenu;
    public CameraFilterPanel filterMenu;
    public CameraStylePanel styleMenu;
    public TonePanel adjustMenu;
    // Held so that updateWindowInsets can remove itself after the first pass that finds the
    // content view.
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public ConstraintLayout shutterLayout;
    public ShutterView shutterView;
    // Once created, it is never cleared, so the stable-mode tip appears at most once per activity
    // instance.
    public StableModeDialog tipDialog;
    // Keyed by tab button view. onMenuClick and handleMenuTouch look panels up through these keys.
    // Panels are walked in the order initMenus adds them, so on start the filter panel takes its
    // saved filter before the tone panel's restore saves the edit info again.
    public final Map<View, CameraPanel> menuByView = new LinkedHashMap<>(5);
    // Filled only by initModules, in capture, focus-touch, permission order. findModule looks
    // entries up by exact class.
    public final List<CameraControllerBase> modules = new ArrayList<>(5);
    // Last output width and height reported by the renderer, cached so that a repeated size does
    // not reopen the camera.
    public final int[] previewSize = new int[2];

    // One-shot flags, one per preset. showOriginalToast clears them so each preset toast appears
    // at most once per activity instance.
    public boolean showOriginalToast = true;
    public boolean showHdToast = true;

    // Renderer event sink, registered in initCamera before the camera opens. Every callback that
    // touches views first hops to the UI thread. It checks isFinishedOrDestroyed again inside the
    // runnable, because the activity may finish between posting and running.
    public final RendererHost cameraListener = new RendererHost() {
        @Override
        public void setRecording(boolean success) {
            // Forwards the recording flag to every module and panel through setLayoutMode.
            if (isFinishedOrDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                setLayoutMode(success);
            });
        }

        @Override
        public void prepareSurface() {
            // Before the surface is prepared, every module gets onHide and every panel gets
            // onPause.
            if (isFinishedOrDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                pauseModules();
            });
        }

        @Override
        public void setPaused(boolean paused) {
            // Besides forwarding the flag, this dismisses the blocking dialog that onCreate put up
            // with setSensorEnabled(true).
            if (isFinishedOrDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                setModulesEnabled(paused);
                setSensorEnabled(false);
            });
        }

        @Override
        public void setMirrored(boolean mirrored) {
            if (isFinishedOrDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                setMenusShown(mirrored);
            });
        }

        @Override
        public void setVisible(boolean visible) {
            // setMenusHidden forwards the flag and then re-evaluates the flash 50 ms later.
            if (isFinishedOrDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if (isFinishedOrDestroyed()) {
                    return;
                }
                setMenusHidden(visible);
            });
        }

        @Override
        public void startRecording() {
            // Asks for the stable-mode tip. showTipDialog itself skips it once stable mode is
            // stored or the dialog already exists.
            if (!isFinishedOrDestroyed() && !isFinishing()) {
                runOnUiThread(() -> {
                    if (!isFinishedOrDestroyed() && !isFinishing()) {
                        showTipDialog();
                    }
                });
            }
        }

        @Override
        public void setLooping(boolean looping) {
            // Only the true case does anything. The renderer's first looping signal applies the
            // requested start tab and shows the filter-loading overlay.
            if (looping && !isFinishedOrDestroyed()) {
                runOnUiThread(() -> {
                    if (isFinishedOrDestroyed()) {
                        return;
                    }
                    startInitialMode();
                    resetMenusAndLoading();
                });
            }
        }

        @Override
        public void setOutputSize(int width, int height) {
            // Runs on the caller's thread without a UI hop. Only a real size change reopens the
            // camera; for example, a second 1280x720 report after the first is ignored.
            if (previewSize[0] != width || previewSize[1] != height) {
                previewSize[0] = width;
                previewSize[1] = height;
                updateCameraConfig();
            }
        }

        @Override
        public void releaseHost() {
            // Relies on getPresetMenu and getOrientationModule being non-null, which holds because
            // initModules always adds both controllers.
            getPresetMenu().triggerShutter();
            getOrientationModule().resetZoom();
        }

        @Override
        public void stop() {
        }
    };
    public final View.OnClickListener menuClickListener;

    public CameraActivity() {
        // One shared listener for every tab view. It is built in the constructor and attached by
        // bindMenuClicks.
        menuClickListener = view -> onMenuClick(view);
    }

    private void updateWindowInsets(View contentView) {
        // The first child of android.R.id.content is the inflated screen. If it is not there yet,
        // nothing is measured and the listener stays attached for the next layout pass.
        View screenView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (screenView != null) {
            Rect visibleArea = new Rect();
            contentView.getWindowVisibleDisplayFrame(visibleArea);
            int top = visibleArea.top;
            // A positive top edge of the visible frame is taken directly as the status bar height.
            if (top > 0) {
                ScreenUtils.setStatusBarHeight(top);
            } else {
                // Otherwise the height is derived. For example, a 2400 px screen with a 2232 px
                // content view and a 96 px navigation bar gives 2400 - (2232 + 96) = 72 px, which
                // is stored only if it differs.
                int statusBarHeight = ScreenUtils.getScreenHeight() - (screenView.getHeight() + ScreenUtils.getNavigationBarHeight(this));
                if (statusBarHeight != ScreenUtils.getStatusBarHeight()) {
                    ScreenUtils.setStatusBarHeight(statusBarHeight);
                }
            }
            // Removing the listener after a successful measurement keeps this work to a single
            // layout pass.
            if (layoutListener != null) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                layoutListener = null;
            }
        }
    }

    private void updateRatioFromCamera() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // findMenu throws if the ratio panel is missing, but initMenus always registers one before
        // postRatioUpdate can run.
        int ratio = CameraSetupStore.getRatio();
        ((CameraRatioPanel) findMenu(CameraRatioPanel.class)).applyRatio(ratio, false);
    }

    private void resetIntercept(Object o) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // Called when the shutter animation from animatePanel finishes. It lets touches reach the
        // children again.
        rootLayout.setIntercept(false);
    }

    private void updateShutterPosition() {
        // With no open panel the shutter sits in its layout position. Otherwise its centre is
        // moved to 35.5 dp above the root's bottom, the same end point that animatePanel animates
        // to. For example, if 35.5 dp is 106 px, a 2000 px root and a shutter with top 1700 and
        // height 200 give 2000 - 106 - 1800 = 94 px.
        if (currentMenu == null) {
            shutterView.setTranslationY(0.0F);
        } else {
            float center = shutterView.getTop() + shutterView.getHeight() * 0.5F;
            float offset = rootLayout.getHeight() - ScreenUtils.dpToPx(35.5F) - center;
            shutterView.setTranslationY(offset);
        }
    }

    private void onTipDialogResult(boolean confirmed) {
        // Declining stores nothing. Confirming persists stable mode, which stops showTipDialog
        // from ever offering the tip again, and turns on skin processing in the beauty filter.
        if (confirmed) {
            CameraSetupStore.setStableMode(true);
            cameraController.getBeautyFilter().setSkinEnabled(true);
        }
    }

    public static void start(Activity activity, FeatureIntent featureIntent) {
        // The extra key "featureIntent" is the one onCreate and exitCamera read back.
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("featureIntent", featureIntent);
        activity.startActivity(intent);
        // Runs after the new camera activity is started, with CameraActivity as the class that
        // ActivityStack.finishAllExcept keeps.
        ActivityStack.finishAllExcept(CameraActivity.class);
    }

    private void removeLoadingView(View loadingView) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // The preset toast is shown only after the loading overlay is gone, so the two do not
        // overlap on screen.
        rootLayout.removeView(loadingView);
        showOriginalToast();
    }

    private void removeLoadingViewDelayed(View loadingView) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // Adds a fixed 100 ms on top of the one-second minimum kept by dismissLoadingAfter.
        ThreadUtils.postDelayed(() -> removeLoadingView(loadingView), 100L);
    }

    // Keeps the loading view on screen for at least one second in total.
    private void dismissLoadingAfter(long start, View loadingView) {
        // The time already spent waiting for the filter pool counts toward the second. For
        // example, a task that ran 300 ms after start waits another 700 ms, then 100 ms more in
        // removeLoadingViewDelayed.
        long cost = System.currentTimeMillis() - start;
        ThreadUtils.postDelayed(() -> removeLoadingViewDelayed(loadingView), 1000L - cost);
    }

    public final void initCamera() {
        (cameraController = new CameraDrawer()).bindSurfaceView(surfaceView);
        cameraController.setEventListener(cameraListener);
        cameraController.initCameraAsync(this, this);
        cameraController.setPreviewSizes(SizeCalculator.getPreviewSize(), SizeCalculator.getMaxSize());
        // initMenus already called this while cameraController was still null, so the panels
        // receive the live drawer only here. Modules get it next, in the same way.
        bindControllerToMenus();
        bindControllerToModules();
        // Posted to rootLayout, so the stored ratio is applied once the current UI message,
        // including pending layout, has run.
        postRatioUpdate();
    }

    public final void setModulesEnabled(boolean enabled) {
        // Passes the same flag to each module's onFlashChanged and each panel's onBusyChange.
        for (CameraControllerBase module : modules) {
            module.onFlashChanged(enabled);
        }
        for (CameraPanel m : menuByView.values()) {
            m.onBusyChange(enabled);
        }
    }

    public final void initModules() {
        // Adding the capture controller first means it comes first in every module fan-out. Each
        // module gets onShow as soon as all three exist, and gets the drawer only later, in
        // bindControllerToModules.
        modules.add(new CameraCaptureController(this));
        modules.add(new CameraFocusTouchController(this));
        modules.add(new CameraPermissionController(this));
        for (CameraControllerBase module : modules) {
            module.onShow();
        }
    }

    public final void setMenusShown(boolean mirrored) {
        // Passes the flag to each module's onRecordingChanged and each panel's onPreviewChange.
        for (CameraControllerBase module : modules) {
            module.onRecordingChanged(mirrored);
        }
        for (CameraPanel m : menuByView.values()) {
            m.onPreviewChange(mirrored);
        }
    }

    public final void initMenus() {
        // The tab views come from the layout by id. The burst, ratio and settings panels are not
        // kept in fields, so code reaches them only through findMenu.
        styleMenu = new CameraStylePanel(this);
        View styleB = findViewById(R.id.tv_style_menu);
        menuByView.put(styleB, styleMenu);
        View burstB = findViewById(R.id.iv_menu_burst);
        menuByView.put(burstB, new BurstPanel(this));
        View ratioB = findViewById(R.id.iv_menu_ratio);
        menuByView.put(ratioB, new CameraRatioPanel(this));
        View moreB = findViewById(R.id.iv_menu_more);
        menuByView.put(moreB, new CameraSettingPanel(this));
        filterMenu = new CameraFilterPanel(this);
        View filterB = findViewById(R.id.tv_filter_menu);
        menuByView.put(filterB, filterMenu);
        beautyMenu = new CameraBeautyPanel(this);
        View beautyB = findViewById(R.id.tv_beauty_menu);
        menuByView.put(beautyB, beautyMenu);
        adjustMenu = new TonePanel(this);
        View adjustB = findViewById(R.id.tv_adjust_menu);
        menuByView.put(adjustB, adjustMenu);

        // In onCreate this runs before initCamera, so the panels receive a null controller here.
        // Click wiring and onAttach then follow in insertion order.
        bindControllerToMenus();
        bindMenuClicks();
        initMenuModules();
    }

    // A horizontal swipe on the preview (2 right, 3 left) goes to every panel; the filter and
    // style panels step through their items.
    public void onSwipe(int direction) {
        for (CameraPanel menu : menuByView.values()) {
            menu.onSwipe(direction);
        }
    }

    public final void setMenusHidden(boolean visible) {
        // Passes the flag to each module's onSoundChanged and each panel's onWindowFocus.
        for (CameraControllerBase module : modules) {
            module.onSoundChanged(visible);
        }
        for (CameraPanel m : menuByView.values()) {
            m.onWindowFocus(visible);
        }
        // The flash is re-checked after a 50 ms delay rather than at once. The activity may be
        // gone by then, hence the guard.
        ThreadUtils.postDelayed(() -> {
            if (isFinishedOrDestroyed()) {
                return;
            }
            updateFlashMode();
        }, 50L);
    }

    public final void postRatioUpdate() {
        rootLayout.post(this::updateRatioFromCamera);
    }

    public void refreshMenus() {
        for (CameraPanel m : menuByView.values()) {
            m.onStop();
        }
    }

    public final void initLayout() {
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) topBarLayout.getLayoutParams();
        // Pushes the top bar below the status bar, using the fallback height because
        // updateWindowInsets has not measured yet at this point.
        lp.topMargin = ScreenUtils.getStatusBarHeightFallback();
        topBarLayout.setLayoutParams(lp);

        // This first reading is the baseline that refreshVipState compares against later.
        hasVipPrivilege = VipManager.getInstance().isFeatureOpen();

        refreshVipCheck();

        updateFlashIcon();

        updatePresetButtons();
        // Called with false because no panels exist yet: the update branch calls findMenu, which
        // would throw. getPresetMenu also returns null here, since the modules list is still
        // empty.
        updateMenuStyle(false);
        countCameraOpen();
    }

    public final void resetMenus() {
        // Sends onBack to every panel in insertion order.
        for (CameraPanel m : menuByView.values()) {
            m.onBack();
        }
    }

    public boolean isStyleMenuActive() {
        CameraPanel styleMenu = this.styleMenu;
        return styleMenu != null && styleMenu.isShown();
    }

    public void setFilterValue(int value) {
        // Slider progress goes to whichever panel is open. With none open, it goes to the filter
        // panel.
        CameraPanel currentMenu = this.currentMenu;
        if (currentMenu != null) {
            currentMenu.onProgress(value);
            return;
        }
        findMenu(CameraFilterPanel.class).onProgress(value);
    }

    public void applyStyleOrBeauty(boolean fromBeauty) {
        // Turning on one look resets the other: true disables makeup in the style panel, and false
        // resets makeup in the beauty panel.
        if (fromBeauty) {
            styleMenu.onMakeupDisabled();
        } else {
            beautyMenu.resetMakeup();
        }
    }

    public void onModeChanged(int index) {
        // On a mode change, every panel gets onAfterShow and then onPhotoSaved, every module gets
        // onPause, and the index is logged by trackCaptureEvent.
        for (CameraPanel menu : menuByView.values()) {
            menu.onAfterShow();
            menu.onPhotoSaved();
        }
        for (CameraControllerBase module : modules) {
            module.onPause();
        }
        trackCaptureEvent(index);
    }

    public final void refreshVipState() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // No change since the last check means no work. For example, a cached false that now reads
        // true updates the cache, refreshes every panel and hides the reward shortcut, because
        // shouldShowReward returns false for VIP users.
        if (hasVipPrivilege == VipManager.getInstance().isFeatureOpen()) {
            return;
        }
        hasVipPrivilege = VipManager.getInstance().isFeatureOpen();
        for (CameraPanel delegate : menuByView.values()) {
            delegate.refreshMenus();
        }
        updateShortcutVisibility();
        refreshVipCheck();
    }

    public void onPreviewScaled(int type) {
        for (CameraPanel menu : menuByView.values()) {
            // The shutter position is posted so that it reads the shutter and root sizes after any
            // layout changes the panels make for the new type.
            menu.onOrientation(type);
        }
        updateHintPosition();
        rootLayout.post(this::updateShutterPosition);
    }

    public final void releaseModules() {
        // Runs only from release, so each module's onDestroyView and each panel's onResume are
        // called once per activity instance.
        for (CameraControllerBase module : modules) {
            module.onDestroyView();
        }
        for (CameraPanel m : menuByView.values()) {
            m.onResume();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setupViews() {
        super.setupViews();
        CameraScreenBinding cameraBinding = CameraScreenBinding.bind(getContentView());
        binding = cameraBinding;
        rootLayout = cameraBinding.rootView;
        surfaceView = cameraBinding.svCamera;
        bottomPanel = cameraBinding.clPanelBar;
        menuLayout = cameraBinding.llBottomBar;
        shutterLayout = cameraBinding.clBottomMenu;
        shutterView = cameraBinding.viewShutter;
        titleText = cameraBinding.tvText;
        subtitleText = cameraBinding.tvDebugInfo;
        backButton = cameraBinding.ivBack;
        flashButton = cameraBinding.ivFlash;
        topBarLayout = cameraBinding.clTopBar;
        switchCameraButton = cameraBinding.ivMenuDirection;
        moreButton = cameraBinding.ivMenuMore;
        // The tip anchor and the more button are the same view. The stable-mode tip animates in
        // from that button's position.
        tipAnchorView = cameraBinding.ivMenuMore;
        contrastButton = cameraBinding.ivContrast;
        CameraAlbumView album = albumView = cameraBinding.viewAlbumMenu;
        hintText = cameraBinding.tvFocalLength;
        tipText = cameraBinding.tvPanelReset;
        shortcutLayout = cameraBinding.proBar;
        modeView = cameraBinding.viewCameraMode;
        shutterButton = cameraBinding.ivIcon;
        presetLayout = cameraBinding.clPreset;
        originalPresetText = cameraBinding.tvOriginal;
        hdPresetText = cameraBinding.tvNatural;
        album.setOnClickListener(v -> openAlbum());
        binding.tvAlbumMenu.setOnClickListener(v -> openAlbum());
        binding.proBar.setOnClickListener(v -> onRewardLayoutClick());
        binding.tvOriginal.setOnClickListener(v -> applyOriginalPreset());
        binding.tvNatural.setOnClickListener(v -> applyHdPreset());
        binding.ivBack.setOnClickListener(v -> onBackRequested());
        // The flash button calls onShutterClicked, which cycles the stored flash setting.
        binding.ivFlash.setOnClickListener(v -> onShutterClicked());
        // Returning true consumes the down event, so the contrast button keeps receiving the move
        // and up events of the same gesture for dispatchTouch.
        binding.ivContrast.setOnTouchListener((v, event) -> {
            dispatchTouch(event);
            return true;
        });
    }

    public void setPresetMode(int presetType) {
        // With the HD preset stored, every panel receives type 0, whatever was requested.
        if (CameraStatusStore.isProPreset()) {
            presetType = 0;
        }
        for (CameraPanel menu : menuByView.values()) {
            menu.onSelected(presetType);
        }
    }

    public final void syncEditInfo() {
        Collection<CameraPanel> values = menuByView.values();
        // Created empty on first use. Each panel then writes its own settings into the shared
        // object in insertion order.
        if (editInfo == null) {
            editInfo = new CameraEditInfo();
        }
        for (CameraPanel menu : values) {
            menu.onEditInfo(editInfo);
        }
    }

    public void handleMenuTouch(MotionEvent ev) {
        // Closes each shown AnimatedPanel when the touch lands outside both its tab button and its
        // panel area. A touch on the panel's own tab is skipped here and left to onMenuClick,
        // which toggles the panel.
        for (Map.Entry<View, CameraPanel> entry : menuByView.entrySet()) {
            if (!(entry.getValue() instanceof AnimatedPanel)) {
                continue;
            }
            AnimatedPanel menu = (AnimatedPanel) entry.getValue();
            if (!menu.isShown()) {
                continue;
            }
            if (!ViewPointUtils.isOutsideView(entry.getKey(), ev.getX(), ev.getY())) {
                continue;
            }
            if (!menu.isTouchOutside(ev.getX(), ev.getY())) {
                continue;
            }
            menu.setPanelVisible(false);
        }
    }

    public final void showTipDialog() {
        // The tipDialog check means a second startRecording callback in the same instance shows
        // nothing.
        if (!CameraSetupStore.isStableMode() && tipDialog == null) {
            tipDialog = new StableModeDialog(this).setEnterAnimator(new AnchoredEnterAnimator(tipAnchorView.getX(), tipAnchorView.getY()));
            tipDialog.setListener(confirmed -> onTipDialogResult(confirmed));
            // A failure in show, for example when the window can no longer take a dialog, is
            // printed and otherwise ignored.
            try {
                tipDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onShutterClicked() {
        if (ClickThrottle.isWithinInterval(500L)) {
            return;
        }
        // The next value depends on mode and lens through nextFlashMode. updateFlashMode may then
        // rewrite the stored value to one the camera supports.
        CameraSetupStore.setFlash(nextFlashMode(CameraSetupStore.getFlash()));
        updateFlashIcon();
        updateFlashMode();
    }

    public final void resetMenusAndLoading() {
        resetMenus();
        showFilterLoading();
    }

    public void onMenuSelected(CameraPanel menu) {
        // Closing a resettable panel reverses onMenuChanged: the shutter animates back, the bar
        // slides down 200 dp and hides, the tab row returns, and the edit info is saved. For any
        // other panel, currentMenu becomes the first panel still shown, or null if there is none.
        if (menu instanceof ResettablePanel) {
            animatePanel(false);
            bottomPanel.setVisibility(View.GONE);
            ViewAnimations.slideVertically(bottomPanel, 0, ScreenUtils.dpToPx(200.0F));
            menuLayout.setVisibility(View.VISIBLE);
            currentMenu = null;
            saveEditInfo();
        } else {
            currentMenu = findActiveMenu();
        }
        // getPanelHeight, which this uses, depends on currentMenu, so this must run after
        // currentMenu is reassigned above.
        updateHintPosition();
    }

    public void onMenuChanged(CameraPanel menu) {
        // Opening a resettable panel shrinks the shutter, slides the panel bar up from 200 dp
        // below, and makes the tab row invisible while it keeps its space.
        if (menu instanceof ResettablePanel) {
            animatePanel(true);
            bottomPanel.setVisibility(View.VISIBLE);
            ViewAnimations.slideVertically(bottomPanel, ScreenUtils.dpToPx(200.0F), 0);
            menuLayout.setVisibility(View.INVISIBLE);
        }
        updateHintPosition();
        currentMenu = menu;
    }

    public void updateCameraConfig() {
        if (cameraController == null) {
            return;
        }
        // No camera is opened without the runtime CAMERA permission. In that case the call returns
        // quietly, and a later size report or config change can try again.
        if (!PermissionUtils.hasSelfPermissions(this, "android.permission.CAMERA")) {
            return;
        }
        // Direction 0 requests the front camera, and quality 1 requests the high-quality path.
        boolean front = CameraSetupStore.getDirection() == 0;
        boolean qualityHigh = CameraSetupStore.getQuality() == 1;
        cameraController.requestOpenCamera(front, qualityHigh);
    }

    public final void updatePresetButtons() {
        // When FeatureGate.isAlwaysEnabled is false, the whole preset switcher is hidden and
        // neither button is styled.
        if (!FeatureGate.isAlwaysEnabled()) {
            presetLayout.setVisibility(View.GONE);
            return;
        }
        // Both buttons are reset first, so exactly one ends up selected, bold and on the white
        // rounded background.
        originalPresetText.setSelected(false);
        originalPresetText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        originalPresetText.setBackgroundResource(0);
        hdPresetText.setSelected(false);
        hdPresetText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        hdPresetText.setBackgroundResource(0);

        if (CameraStatusStore.isProPreset()) {
            hdPresetText.setSelected(true);
            hdPresetText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            hdPresetText.setBackgroundResource(R.drawable.xt_shape_bg_ffffff_61dp);
        } else {
            originalPresetText.setSelected(true);
            originalPresetText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            originalPresetText.setBackgroundResource(R.drawable.xt_shape_bg_ffffff_61dp);
        }
    }

    public void updateMenuStyle(boolean update) {
        // HD preset styling uses a black background and the HD panel and contrast drawables. The
        // original preset uses white.
        if (CameraStatusStore.isProPreset()) {
            rootLayout.setBackgroundColor(Color.BLACK);
            bottomPanel.setBackgroundResource(R.drawable.xt_selector_cam_panel_hd_bg);
            contrastButton.setImageResource(R.drawable.edit_tab_btn_contrast2);
        } else {
            rootLayout.setBackgroundColor(Color.WHITE);
            bottomPanel.setBackgroundResource(R.drawable.xt_selector_cam_panel_bg);
            contrastButton.setImageResource(R.drawable.edit_tab_btn_contrast);
        }

        if (CameraStatusStore.isProPreset()) {
            // In the HD preset the style tab is hidden, and the filter tab, relabelled as the mode
            // tab, is moved onto its spot. Constraints are first cleared with -1, which is
            // ConstraintLayout's unset value, and then pinned to all four edges of the style tab.
            findViewById(R.id.tv_style_menu).setVisibility(View.INVISIBLE);
            TextView adju = (TextView) findViewById(R.id.tv_adjust_menu);
            // The adjust tab stays hidden while video is recording. getPresetMenu is null before
            // initModules, so that case counts as not recording.
            if (getPresetMenu() != null && getPresetMenu().isVideoRecording()) {
                adju.setVisibility(View.INVISIBLE);
            } else {
                adju.setVisibility(View.VISIBLE);
            }
            TextView fitleT = (TextView) findViewById(R.id.tv_filter_menu);
            fitleT.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cam_tab_btn_mode_full, 0, 0);
            fitleT.setText(getString(R.string.cam_menu_mode));

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) fitleT.getLayoutParams();
            lp.bottomToBottom = -1;
            lp.endToEnd = -1;
            lp.startToEnd = -1;
            lp.topToTop = -1;
            lp.startToStart = R.id.tv_style_menu;
            lp.endToEnd = R.id.tv_style_menu;
            lp.topToTop = R.id.tv_style_menu;
            lp.bottomToBottom = R.id.tv_style_menu;
            fitleT.setLayoutParams(lp);

            TextView beautyT = (TextView) findViewById(R.id.tv_beauty_menu);
            lp = (ConstraintLayout.LayoutParams) beautyT.getLayoutParams();
            lp.endToStart = R.id.tv_adjust_menu;
            beautyT.setLayoutParams(lp);

            PassHost drawer = this.cameraController;
            if (drawer != null) {
                // The drawer's effect pass is off in the HD preset and on in the original one.
                // This is skipped while the drawer does not exist yet.
                drawer.getEffectPass().setEnabled(false);
            }
        } else {
            findViewById(R.id.tv_style_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_adjust_menu).setVisibility(View.INVISIBLE);
            TextView filterT = (TextView) findViewById(R.id.tv_filter_menu);
            filterT.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.xt_selector_cam_filter, 0, 0);
            filterT.setText(getString(R.string.Filter));
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) filterT.getLayoutParams();
            lp.startToStart = -1;
            lp.endToEnd = -1;
            lp.topToTop = -1;
            lp.bottomToBottom = -1;

            // In the original preset the filter tab sits between the beauty tab and the parent's
            // end (0 is the parent id) and is centred vertically on the shutter placeholder.
            lp.bottomToBottom = R.id.view_shutter_placeholder;
            lp.endToEnd = 0;
            lp.startToEnd = R.id.tv_beauty_menu;
            lp.topToTop = R.id.view_shutter_placeholder;
            filterT.setLayoutParams(lp);

            TextView beautyT = (TextView) findViewById(R.id.tv_beauty_menu);
            lp = (ConstraintLayout.LayoutParams) beautyT.getLayoutParams();
            lp.endToStart = R.id.tv_filter_menu;
            beautyT.setLayoutParams(lp);

            PassHost drawer = this.cameraController;
            if (drawer != null) {
                drawer.getEffectPass().setEnabled(true);
            }
        }

        // Only a preset switch passes true. The beauty panel rebuilds its menus and tab, the
        // filter panel rebuilds its adapters and reloads its data, and the ratio layout is
        // reapplied with the current ratio.
        if (update) {
            CameraBeautyPanel beauty = (CameraBeautyPanel) findMenu(CameraBeautyPanel.class);
            beauty.prepareMenus();
            beauty.restoreTab();
            CameraFilterPanel filter = (CameraFilterPanel) findMenu(CameraFilterPanel.class);
            filter.ensureAdapters();
            filter.resetDataLoaded();
            ((CameraRatioPanel) findMenu(CameraRatioPanel.class)).applyRatioLayout(getRatio(), false, true);
        }
    }

    public final void trackCaptureEvent(int index) {
        // Index 0 logs enable events and index 1 logs disable events for each feature in use. Any
        // other index logs nothing.
        if (styleMenu != null && styleMenu.isEffectApplied()) {
            if (index == 0) {
                EventReporter.logStyleEnable();
            } else if (index == 1) {
                EventReporter.logStyleDisable();
            }
        }
        if (beautyMenu != null && beautyMenu.hasFaceChanges()) {
            if (index == 0) {
                EventReporter.logFaceEnable();
            } else if (index == 1) {
                EventReporter.logFaceDisable();
            }
        }
        if (beautyMenu != null && beautyMenu.isClosable()) {
            if (index == 0) {
                EventReporter.logBodyEnable();
            } else if (index == 1) {
                EventReporter.logBodyDisable();
            }
        }
        if (filterMenu != null && filterMenu.isIntensityAdjusting()) {
            if (index == 0) {
                EventReporter.logFilterEnable();
            } else if (index == 1) {
                EventReporter.logFilterDisable();
            }
        }
    }

    public void startInitialMode() {
        if (!PermissionUtils.hasSelfPermissions(this, "android.permission.CAMERA")) {
            return;
        }
        if (initialMenuApplied) {
            return;
        }
        // A negative menuId means no start tab is requested, and then initialMenuApplied stays
        // false. Ids 17 and 68 open the style tab, 24 opens the beauty tab on beauty tab 24, and 5
        // or 6 open the filter tab.
        if (featureIntent != null && featureIntent.menuId >= 0) {
            modeView.setMode(featureIntent.menuId);
            if (isBeautyFeature()) {
                onMenuClick(findViewById(R.id.tv_style_menu));
            } else if (featureIntent.menuId == 24) {
                CameraEditInfo info = getEditInfo();
                if (info != null) {
                    info.beautyTabId = 24;
                }
                onMenuClick(findViewById(R.id.tv_beauty_menu));
            } else if (featureIntent.menuId == 5) {
                onMenuClick(findViewById(R.id.tv_filter_menu));
            } else if (isFilterFeature()) {
                onMenuClick(findViewById(R.id.tv_filter_menu));
            }
            // Set for every non-negative id, even ones that only changed the mode, so later calls
            // do nothing.
            initialMenuApplied = true;
        }
    }

    public void saveEditInfo() {
        // The panels write into editInfo first, so the stored copy reflects their current
        // settings.
        syncEditInfo();
        EditSessionStore.saveCameraEditInfo(editInfo);
    }

    public final void countCameraOpen() {
        // Counts every creation of this screen. The counter is never reset here, so the check
        // below uses the total number of opens.
        int shortcutCount = UserDataStore.getInt("CONTINUOUS_OPEN_CAMERA_COUNT", 0) + 1;
        UserDataStore.putInt("CONTINUOUS_OPEN_CAMERA_COUNT", shortcutCount);
        // On the third open, the shortcut dialog is shown once. The shown flag is stored before
        // the dialog appears, so dismissing it without choosing still prevents it from coming
        // back.
        if (shortcutCount >= 3 && !UserDataStore.getBoolean("SHOWED_CAMERA_SHORTCUT_DIALOG", false)) {
            EventReporter.logShortcutDialogShow();
            UserDataStore.putBoolean("SHOWED_CAMERA_SHORTCUT_DIALOG", true);
            new ConfirmDialog(this)
                    .setMessage(getString(R.string.camera_shortcut_content))
                    .setCancelText(getString(R.string.camera_shortcut_no))
                    .setConfirmText(getString(R.string.camera_shortcut_yes))
                    .setListener(new ConfirmDialog.OnChoiceListener() {
                        @Override
                        public void onChoice(boolean cancelOrConfirm) {
                            // Yes turns the camera shortcut on. No shows a follow-up notice and
                            // changes no setting.
                            if (cancelOrConfirm) {
                                EventReporter.logShortcutDialogYes();
                                SettingsStore.setCameraShortcut(true);
                            } else {
                                new NoticeDialog(CameraActivity.this)
                                        .setMessage(CameraActivity.this.getString(R.string.camera_shortcut_content2))
                                        .setConfirmText(CameraActivity.this.getString(R.string.camera_shortcut_ok))
                                        .show();
                            }
                        }
                    })
                    .show();
        }
    }

    public final void trackPageEnter() {
        EventReporter.logCameraEntry();
        if (featureIntent != null) {
            // Type 8 logs its name only when one is given, and type 10 has its own event. The tier
            // event always fires, with every tier other than 1 or 2 counted as other.
            if (featureIntent.type == 8) {
                if (!TextUtils.isEmpty(featureIntent.name)) {
                    EventReporter.logFeatureName(featureIntent.name);
                }
            } else if (featureIntent.type == 10) {
                EventReporter.logFeatureType10();
            }
        }
        if (FeatureFlags.flagA) {
            EventReporter.logFlagA();
        }
        if (FeatureFlags.flagB) {
            EventReporter.logFlagB();
        }
        if (FeatureGate.getTier() == 1) {
            EventReporter.logTierOne();
        } else if (FeatureGate.getTier() == 2) {
            EventReporter.logTierTwo();
        } else {
            EventReporter.logTierOther();
        }
    }

    public final void showOriginalToast() {
        int screenHeight = ScreenUtils.getScreenHeight();
        // The toast position is given as a fraction of screen height. For example, if 61 dp is 183
        // px on a 2400 px screen, the fraction is about 0.076.
        float rateY = (float) ScreenUtils.dpToPx(61.0F) / screenHeight;
        if (CameraStatusStore.isStandardPreset()) {
            if (showOriginalToast) {
                showOriginalToast = false;
                ToastUtils.showWithProgress(getString(R.string.camera_preset_original_toast), rateY);
            }
        } else if (CameraStatusStore.isProPreset() && showHdToast) {
            showHdToast = false;
            ToastUtils.showWithProgress(getString(R.string.camera_preset_hd_toast), rateY);
        }
    }

    public final void trackPerformance() {
        // It reads maxAverageCostMs from the drawer, which is why release calls it before
        // destroying the drawer.
        if (cameraController == null) {
            return;
        }
        String perform;
        // Picks a device-tier label, or the last label when no tier check matches.
        if (DevicePerformance.isTierThree()) {
            perform = "高端机";
        } else if (DevicePerformance.isTierTwo()) {
            perform = "中端机";
        } else if (DevicePerformance.isTierOne()) {
            perform = "低端机";
        } else {
            perform = "未知";
        }
        // Memory is rounded up to whole gigabytes, so 3.2 GB reports as "4".
        String memory = String.valueOf((int) Math.ceil(DevicePerformance.getMemoryGb()));
        long avg = cameraController.maxAverageCostMs;
        // Costs above 150 ms fall in the high bucket, above 100 ms in the middle one, and
        // everything else in the low one. Exactly 150 ms therefore counts as middle.
        if (avg > 150L) {
            EventReporter.reportDeviceRenderTime(perform, memory);
            if (FeatureGate.isFeatureAllowed()) {
                EventReporter.logRenderHighA();
            } else {
                EventReporter.logRenderHighB();
            }
        } else if (avg > 100L) {
            EventReporter.reportDeviceMemoryRenderRange(perform, memory);
            if (FeatureGate.isFeatureAllowed()) {
                EventReporter.logRenderMidA();
            } else {
                EventReporter.logRenderMidB();
            }
        } else {
            EventReporter.reportDeviceMemoryRender(perform, memory);
            if (FeatureGate.isFeatureAllowed()) {
                EventReporter.logRenderLowA();
            } else {
                EventReporter.logRenderLowB();
            }
        }
    }

    public boolean showRewardIfNeeded() {
        if (shouldShowReward()) {
            // Unlike showBillingPage, this also passes the flag that hides the pre-reward dialog.
            // The return value tells the caller whether the billing page was opened.
            XTBillingActivity.start(this, new HashMap<String, Object>() {
                {
                    put("KEY_ENTER_FROM_TYPE", 18);
                    put("KEY_HIDE_PRE_REWARD_DIALOG", Boolean.TRUE);
                }
            });
            return true;
        }
        return false;
    }

    public final void bindControllerToModules() {
        for (CameraControllerBase module : modules) {
            module.setCaptureListener(cameraController);
        }
    }

    public void openAlbum() {
        if (ClickThrottle.isWithinInterval(500L)) {
            return;
        }
        EventReporter.logAlbumOpen();
        EditIntent intent = new EditIntent(0);
        intent.fromType = 9;
        MediaType type = MediaType.IMAGE;
        // When FeatureGate.isVersionAboveThree is true the album shows all media types, otherwise
        // only images.
        AlbumActivity.open(this, FeatureGate.isVersionAboveThree() ? MediaType.ALL : type, null, intent);
    }

    public final void bindControllerToMenus() {
        for (CameraPanel m : menuByView.values()) {
            m.setState(cameraController);
        }
    }

    public void onBackRequested() {
        if (ClickThrottle.isWithinInterval(500L)) {
            return;
        }
        // getPresetMenu is assumed non-null here, which holds once initModules has run. Back is
        // ignored while video mode is active, and after that an open panel is closed before the
        // screen can be left.
        if (getPresetMenu().isVideoModeActive()) {
            return;
        }
        if (dismissMenuIfOpen()) {
            return;
        }
        exitCamera();
        onLeave();
    }

    public final void setSensorEnabled(boolean enabled) {
        // The dialog is created only when enabling. Disabling dismisses it and drops the
        // reference, so the next enable builds a new one.
        if (enabled && sensorModule == null) {
            sensorModule = new BlockDialog(this);
        }
        if (enabled) {
            sensorModule.showDialog();
        } else {
            OverlayDialog dialog = sensorModule;
            if (dialog != null) {
                dialog.dismissDialog();
                sensorModule = null;
            }
        }
    }

    public void applyHdPreset() {
        if (ClickThrottle.isWithinInterval(800L)) {
            return;
        }
        // Switching to the preset that is already stored does nothing.
        if (CameraStatusStore.isProPreset()) {
            return;
        }
        EventReporter.logPresetChange();
        ToastUtils.dismiss();
        // Preset 1 is the HD preset. The edit info is reloaded from the store before
        // updateMenuStyle(true) rebuilds the panels, so they start from the saved session rather
        // than the in-memory edits of the other preset.
        CameraStatusStore.writeInt("presetType", 1);
        updatePresetButtons();
        editInfo = EditSessionStore.getCameraEditInfo();
        updateMenuStyle(true);
        if (beautyMenu != null) {
            beautyMenu.onBack();
        }
        if (filterMenu != null) {
            filterMenu.setTipEnabled(false);
            filterMenu.onBack();
        }
        if (adjustMenu != null) {
            adjustMenu.onBack();
        }
        showFilterLoading();
    }

    public final void showFilterLoading() {
        // The loading view is wrap-sized and centred horizontally, 61 dp below the status bar.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(-2, -2);
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.topToTop = 0;

        lp.topMargin = ScreenUtils.dpToPx(61.0F);
        lp.topMargin += ScreenUtils.getStatusBarHeightFallback();

        View loadingView = LayoutInflater.from(this).inflate(R.layout.view_camera_filter_loading, null);
        rootLayout.addView(loadingView, lp);
        // The start time is taken before the task is queued, so time spent waiting in the filter
        // pool counts toward the one-second minimum.
        long start = System.currentTimeMillis();
        FilterPoolManager.getInstance().postToPool(() -> dismissLoadingAfter(start, loadingView));
    }

    public void applyOriginalPreset() {
        if (ClickThrottle.isWithinInterval(800L)) {
            return;
        }
        if (CameraStatusStore.isStandardPreset()) {
            return;
        }
        EventReporter.logPresetChange();
        ToastUtils.dismiss();
        // Preset 0 is the original preset. The steps mirror applyHdPreset.
        CameraStatusStore.writeInt("presetType", 0);
        updatePresetButtons();
        editInfo = EditSessionStore.getCameraEditInfo();
        updateMenuStyle(true);
        if (beautyMenu != null) {
            beautyMenu.onBack();
        }
        if (filterMenu != null) {
            filterMenu.setTipEnabled(false);
            filterMenu.onBack();
        }
        if (adjustMenu != null) {
            adjustMenu.onBack();
        }
        showFilterLoading();
    }

    public final void onMenuClick(View v) {
        if (ClickThrottle.isWithinInterval(400L)) {
            return;
        }
        // Views that are not tab buttons are ignored. Otherwise the panel's visibility is toggled.
        CameraPanel m = menuByView.get(v);
        if (m == null) {
            return;
        }
        m.setPanelVisible(!m.isShown());
    }

    public void onRewardLayoutClick() {
        if (ClickThrottle.isWithinInterval(500L)) {
            return;
        }
        showBillingPage();
    }

    public final void startScreenCapture() {
        // Any earlier manager is stopped before it is replaced, so repeated onResume calls do not
        // leave several listeners running.
        ScreenCaptureManager manager = screenCaptureManager;
        if (manager != null) {
            manager.stopListen();
        }
        (screenCaptureManager = ScreenCaptureManager.create(this)).setListener(new ScreenCaptureManager.ScreenshotListener() {
            @Override
            public void onScreenshotDetected(String path) {
            }

            @Override
            public void onVideoDetected(String path) {
            }
        });
        screenCaptureManager.startListen();
    }

    @Override
    public void finish() {
        // release is idempotent, so it is harmless that onPause, onStop and onDestroy may call it
        // again.
        super.finish();
        release();
    }

    public final CameraControllerBase findModule(Class<? extends CameraControllerBase> clazz) {
        for (CameraControllerBase module : modules) {
            // Matches the exact runtime class only, so a subclass does not match. Returns null
            // when no module matches, unlike findMenu, which throws.
            if (module.getClass() == clazz) {
                return module;
            }
        }
        return null;
    }

    public final void stopScreenCapture() {
        ScreenCaptureManager manager = screenCaptureManager;
        if (manager != null) {
            manager.stopListen();
            screenCaptureManager = null;
        }
    }

    public final CameraPanel findMenu(Class<? extends CameraPanel> clazz) {
        for (CameraPanel menu : menuByView.values()) {
            if (menu.getClass() == clazz) {
                return menu;
            }
        }
        throw new RuntimeException("?");
    }

    public void exitToMain() {
        // Leaves for the album instead of the main screen, using the same slide-out animation as
        // exitCamera.
        AlbumActivity.reopenAlbum(this);
        overridePendingTransition(0, R.anim.xt_slide_right_out);
        finish();
    }

    public final CameraPanel findActiveMenu() {
        // Returns the first shown panel in insertion order, or null if none is shown.
        for (CameraPanel menu : menuByView.values()) {
            if (menu.isShown()) {
                return menu;
            }
        }
        return null;
    }

    public void showBillingPage() {
        XTBillingActivity.start(this, new HashMap<String, Object>() {
            {
                put("KEY_ENTER_FROM_TYPE", 18);
            }
        });
    }

    public final boolean isBeautyFeature() {
        return featureIntent != null && featureIntent.menuId >= 0 && (featureIntent.menuId == 17 || featureIntent.menuId == 68);
    }

    public void dispatchTouch(MotionEvent ev) {
        CameraDrawer drawer = cameraController;
        // Touches are ignored until the GL surface is ready. The contrast button looks pressed for
        // every action except ACTION_UP.
        if (drawer != null && drawer.isGlSurfaceReady()) {
            contrastButton.setPressed(ev.getAction() != MotionEvent.ACTION_UP);
            for (CameraPanel menu : menuByView.values()) {
                menu.onTouch(ev);
            }
        }
    }

    public final boolean isFilterFeature() {
        return featureIntent != null && featureIntent.menuId >= 0 && featureIntent.menuId == 6;
    }

    // Adjusts the stored flash setting to what the current capture mode and lens support.
    public final void updateFlashMode() {
        if (cameraController != null && !isFinishedOrDestroyed()) {
            int flash = CameraSetupStore.getFlash();
            int mode = CameraSetupStore.getMode();
            CameraDrawer drawer = cameraController;
            if (drawer == null) {
                return;
            }
            // Stored values run 0 to 3 and are shown by getFlashIconRes as off, on, auto and
            // always. In mode 0 on the front lens, any non-zero value is stored as 1 and the
            // controller is not called.
            if (mode == 0) {
                if (drawer.isFrontCamera()) {
                    if (flash == 0) {
                        cameraController.setFlashMode(0);
                    } else if (flash == 1 || flash == 3 || flash == 2) {
                        CameraSetupStore.setFlash(1);
                    }
                } else {
                    // On the rear lens in mode 0 the stored value is translated for the
                    // controller, so stored 1 becomes 2, 2 becomes 3, and 3 becomes 1.
                    if (flash == 0) {
                        cameraController.setFlashMode(0);
                    } else if (flash == 2) {
                        cameraController.setFlashMode(3);
                    } else if (flash == 1) {
                        cameraController.setFlashMode(2);
                    } else if (flash == 3) {
                        cameraController.setFlashMode(1);
                    }
                    // After coming from mode 1 with the always setting stored, mode 0 downgrades
                    // it to on, both in the controller and in the store, and records mode 0 as the
                    // previous mode.
                    if (CameraSetupStore.getPreMode() == 1 && flash == 3) {
                        cameraController.setFlashMode(2);
                        CameraSetupStore.setFlash(1);
                        CameraSetupStore.setPreMode(CameraSetupStore.getMode());
                    }
                }
            } else {
                // In mode 2 any non-zero value becomes the always setting, and only the rear lens
                // turns the controller on. This branch returns before the icon refresh below.
                if (mode == 2) {
                    if (flash == 0) {
                        drawer.setFlashMode(0);
                    } else if (flash == 1 || flash == 3 || flash == 2) {
                        CameraSetupStore.setFlash(3);
                        if (!cameraController.isFrontCamera()) {
                            cameraController.setFlashMode(1);
                        }
                    }
                    return;
                }
                if (mode == 1) {
                    if (drawer.isFrontCamera()) {
                        if (flash == 0) {
                            cameraController.setFlashMode(0);
                        } else if (flash == 1 || flash == 3 || flash == 2) {
                            CameraSetupStore.setFlash(1);
                        }
                    } else if (flash == 0) {
                        cameraController.setFlashMode(0);
                    } else if (flash == 2) {
                        cameraController.setFlashMode(3);
                    } else if (flash == 1 || flash == 3) {
                        cameraController.setFlashMode(1);
                        CameraSetupStore.setFlash(3);
                    }
                }
            }
            updateFlashIcon();
        }
    }

    public BurstPanel getFilterMenu() {
        return (BurstPanel) findMenu(BurstPanel.class);
    }

    public void updateCaptureState() {
        boolean hasOpen = false;
        Collection<CameraPanel> menus = menuByView.values();
        for (CameraPanel menu : menus) {
            // hasOpen is true when any panel is fullscreen, and hasMenu is true when any panel is
            // closable. Both go to the drawer's detect pass.
            if (hasOpen || menu.isFullscreen()) {
                hasOpen = true;
                break;
            }
        }
        boolean hasMenu = false;
        for (CameraPanel menu : menus) {
            if (hasMenu || menu.isClosable()) {
                hasMenu = true;
                break;
            }
        }
        PassHost drawer = cameraController;
        if (drawer != null) {
            drawer.getDetectPass().setDetectEnabled(hasOpen, hasMenu);
        }
    }

    public int getRatio() {
        return ((CameraRatioPanel) findMenu(CameraRatioPanel.class)).getRatioPanelIndex();
    }

    public final void updateFlashIcon() {
        flashButton.setImageResource(getFlashIconRes());
    }

    public CameraCaptureController getPresetMenu() {
        return (CameraCaptureController) findModule(CameraCaptureController.class);
    }

    public void updateHintPosition() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) surfaceView.getLayoutParams();
        // The hint sits 30 dp above whichever is higher on screen, the top of the bottom panel or
        // the bottom of the preview. For example, a 2000 px root, a 570 px panel and 90 px for 30
        // dp give 1340, while a preview with top margin 200 and height 1440 gives 1550, so 1340 is
        // used. It is 50 dp higher again when the contrast button is visible.
        int rt = Math.min(rootLayout.getHeight() - getPanelHeight() - ScreenUtils.dpToPx(30.0F),
                lp.topMargin + lp.height - ScreenUtils.dpToPx(30.0F));
        if (contrastButton.getVisibility() == View.VISIBLE) {
            rt -= ScreenUtils.dpToPx(50.0F);
        }
        lp = (ConstraintLayout.LayoutParams) hintText.getLayoutParams();
        lp.topMargin = rt;
        hintText.setLayoutParams(lp);
    }

    public CameraFocusTouchController getOrientationModule() {
        return (CameraFocusTouchController) findModule(CameraFocusTouchController.class);
    }

    public void updateShortcutVisibility() {
        if (shouldShowReward()) {
            shortcutLayout.setVisibility(View.VISIBLE);
        } else {
            shortcutLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result other than RESULT_OK is ignored. Code 85 opens the share dialog, 101 marks
        // a successful reward and re-checks VIP state, and 100 loads the image picked in the album
        // as the thumbnail.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 85) {
            new DraneTraShareDialog(this).show();
        } else if (requestCode == 101) {
            ToastUtils.showText(getString(R.string.billing_reward_success));
            VipManager.getInstance().setSuppressed(true);
            refreshVipState();
        } else if (requestCode == 100 && data != null) {
            String path = data.getStringExtra("INPUT_ALBUM_IMAGE_PATH");
            CameraCaptureController presetMenu = getPresetMenu();
            if (presetMenu != null && !TextUtils.isEmpty(path)) {
                presetMenu.loadThumbnail(path, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared-element transition is enabled before super.onCreate.
        ActivityTransitions.enableSharedElementTransition(this);
        super.onCreate(savedInstanceState);
        SystemUiUtils.setTransparentStatusBar(this);
        featureIntent = (FeatureIntent) getIntent().getParcelableExtra("featureIntent");
        // A filter feature forces the HD preset (1) and a beauty feature forces the original
        // preset (0). The value is written to CameraStatusStore before any panel reads it.
        if (isFilterFeature()) {
            CameraStatusStore.writeInt("presetType", 1);
            updatePresetButtons();
            updateMenuStyle(false);
        } else if (isBeautyFeature()) {
            CameraStatusStore.writeInt("presetType", 0);
            updatePresetButtons();
            updateMenuStyle(false);
        }
        editInfo = EditSessionStore.getCameraEditInfo();
        ImageLoader.clearMemoryIfLowEnd();
        NewTagManager.setMode("camera");
        VipManager.getInstance().resetSuppressed();
        FeatureFlags.init();
        // The blocking dialog stays up until the renderer's setPaused callback dismisses it.
        setSensorEnabled(true);
        // Order matters here. initLayout runs while modules, panels and the drawer are absent,
        // which is why its helpers null-check them. initCamera runs last, so its bind calls reach
        // the modules and panels already created.
        initLayout();
        initModules();
        initMenus();
        initCamera();
        attachLayoutListener();
        trackPageEnter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The edit info is saved and the panels are detached before release destroys the drawer.
        // By this point release may already have run from onPause or onStop.
        destroyModules();
        release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A finishing activity releases the camera here, without waiting for onStop or onDestroy.
        if (isFinishing()) {
            release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionResult(this, permissions, grantResults, () -> PermissionHelper.showPermissionDeniedDialog(this), null, null);
        CameraPermissionController permissionModule = (CameraPermissionController) findModule(CameraPermissionController.class);
        if (permissionModule != null) {
            permissionModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both flags default to true, so a flag that was never written counts as denied. The start
        // tab is applied only when both permissions are known to be granted.
        boolean sdPermissionFail = CameraStatusStore.readBoolean("sdPermissionDenied", true);
        boolean camPermissionFail = CameraStatusStore.readBoolean("cameraPermissionDenied", true);
        if (!sdPermissionFail && !camPermissionFail) {
            startInitialMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeModules();
        refreshVipState();
        startScreenCapture();
        // Preloads a reward ad only when the save screen will want one.
        if (EditSaveActivity.shouldShowSaveAd()) {
            RewardAdManager.getInstance().ensureLoaded(App.appContext);
        }
        // The rating flag is consumed once. A return within 3 seconds of rating shows the failure
        // toast and returns, so no trial starts. A later return closes any rating dialog still
        // held and starts the yearly trial.
        if (VipManager.rated) {
            VipManager.rated = false;
            if (System.currentTimeMillis() - VipManager.ratedTime < TimeUnit.SECONDS.toMillis(3L)) {
                ToastUtils.showText(getString(R.string.text_content_rate_for_paid_failed));
                return;
            }
            WeakReference<VipUnlockDialog> dialogRef = VipManager.ratingDialogRef;
            VipUnlockDialog dialog = dialogRef != null ? dialogRef.get() : null;
            if (dialog != null) {
                dialog.dismiss();
                VipManager.ratingDialogRef = null;
            }
            VipManager.getInstance().startYearlyTrial();
            ToastUtils.showText(getString(R.string.paid_dialog_free_vip_toast));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // VIP events are subscribed only while purchase is closed. The isRegistered check avoids
        // registering the same subscriber twice across start and stop cycles.
        if (!VipManager.getInstance().isPurchaseOpen() && !VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().unregister(this);
        }
        // Screenshot listening is tied to the visible period: it starts in onResume and stops
        // here.
        stopScreenCapture();
        if (isFinishing()) {
            release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        refreshVipState();
    }

    public CameraEditInfo getEditInfo() {
        return editInfo;
    }

    public void refreshVipCheck() {
        VipManager.getInstance().isFeatureOpen();
    }

    public final int getFlashIconRes() {
        int flash = CameraSetupStore.getFlash();
        // Any value other than 1, 2 or 3 shows the flash-off icon.
        if (flash == 1) {
            return R.drawable.xt_selector_cam_flash_on;
        }
        if (flash == 2) {
            return R.drawable.xt_selector_cam_flash_auto;
        }
        if (flash == 3) {
            return R.drawable.xt_selector_cam_flash_aways;
        }
        return R.drawable.xt_selector_cam_flash_off;
    }

    public boolean canLeave() {
        if (beautyMenu == null) {
            return true;
        }
        // Leaving is allowed when there is no beauty panel, or when it reports all of its settings
        // at their defaults.
        return beautyMenu.isAllDefault();
    }

    // Returns the flash setting that follows the current one in the cycle the camera supports.
    public final int nextFlashMode(int current) {
        if (cameraController == null) {
            return current;
        }
        // Each mode and lens has its own cycle, and the value after the last one wraps to the
        // first. For example, with the rear lens in mode 0, 1 goes to 3 and 2 wraps to 0. An
        // unknown mode gives 0.
        int mode = CameraSetupStore.getMode();
        int[] modes;
        if (mode == 0) {
            if (cameraController.isFrontCamera()) {
                modes = new int[]{0, 1};
            } else {
                modes = new int[]{0, 1, 3, 2};
            }
        } else if (mode == 2) {
            modes = new int[]{0, 3};
        } else if (mode == 1) {
            if (cameraController.isFrontCamera()) {
                modes = new int[]{0, 3};
            } else {
                modes = new int[]{0, 3, 2};
            }
        } else {
            return 0;
        }
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == current) {
                return modes[(i + 1) % modes.length];
            }
        }
        // A stored value that is not in this cycle, such as 2 on the front lens, restarts the
        // cycle at its first entry, 0.
        return modes[0];
    }

    public boolean isFilterPanelActive() {
        if (filterMenu == null) {
            return false;
        } else {
            return filterMenu.isIntensityAdjusting();
        }
    }

    public final void release() {
        if (released) {
            return;
        }
        // The flag is set before any teardown work, so a call made during teardown returns
        // immediately.
        released = true;
        releaseModules();
        // Runs before the drawer is destroyed and nulled, because it reads the drawer's cost
        // figures.
        trackPerformance();
        CameraDrawer drawer = cameraController;
        if (drawer != null) {
            drawer.destroy();
            cameraController = null;
        }
    }

    public void attachLayoutListener() {
        View contentView = getWindow().getDecorView();
        // When there is no decor view yet, this retries every 100 ms until one exists.
        if (contentView == null) {
            ThreadUtils.postDelayed(this::attachLayoutListener, 100L);
            return;
        }
        layoutListener = () -> updateWindowInsets(contentView);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public final void bindMenuClicks() {
        for (View v : menuByView.keySet()) {
            v.setOnClickListener(menuClickListener);
        }
    }

    public boolean shouldShowReward() {
        // VIP users never see the reward prompt. Otherwise any blocking panel triggers it. The
        // style panel is skipped while the HD preset hides it.
        if (VipManager.getInstance().isFeatureOpen()) {
            return false;
        }
        boolean extraCondition = false;
        for (CameraPanel menu : menuByView.values()) {
            if (!CameraStatusStore.isProPreset() || !(menu instanceof CameraStylePanel)) {
                if (extraCondition || menu.isBlocking()) {
                    extraCondition = true;
                    break;
                }
            }
        }

        CameraCaptureController presetMenu = getPresetMenu();
        // With no blocking panel, the capture controller decides. With no capture controller, the
        // answer is false.
        if (!extraCondition && presetMenu != null) {
            return presetMenu.canStartVideo();
        }
        return extraCondition;
    }

    public int getPanelHeight() {
        CameraPanel menu = currentMenu;
        int res;
        // A resettable panel uses its own height, plus 50 dp unless the style panel is showing.
        // Every other case assumes 190 dp.
        if (menu instanceof ResettablePanel) {
            res = ((ResettablePanel) menu).getPanelHeight();
            if (!isStyleMenuActive()) {
                res += ScreenUtils.dpToPx(50.0F);
            }
        } else {
            res = ScreenUtils.dpToPx(190.0F);
        }
        return res;
    }

    public final void animatePanel(boolean opening) {
        // The offset is the one updateShutterPosition uses. Opening moves the shutter down to it
        // while shrinking it to 60%, and closing reverses both. The root intercepts touches until
        // resetIntercept runs at the end of the animation.
        float center = shutterView.getTop() + shutterView.getHeight() * 0.5F;
        float offset = rootLayout.getHeight() - ScreenUtils.dpToPx(35.5F) - center;
        rootLayout.setIntercept(true);
        Consumer<Object> callback = o -> resetIntercept(o);
        if (opening) {
            ViewAnimations.animateYAndScale(shutterView, new float[]{0.0F, offset}, new float[]{1.0F, 0.6F}, callback);
            return;
        }
        ViewAnimations.animateYAndScale(shutterView, new float[]{offset, 0.0F}, new float[]{0.6F, 1.0F}, callback);
    }

    public int getBottomMargin() {
        return ((ConstraintLayout.LayoutParams) surfaceView.getLayoutParams()).topMargin;
    }

    public final void initMenuModules() {
        for (CameraPanel m : menuByView.values()) {
            m.onAttach();
        }
    }

    public int getRatioMode() {
        return ((CameraRatioPanel) findMenu(CameraRatioPanel.class)).getStoredRatio();
    }

    public final void destroyModules() {
        // The edit info is saved while the panels are still attached, so each one can still write
        // its settings before onDetach.
        saveEditInfo();
        for (CameraPanel m : menuByView.values()) {
            m.onDetach();
        }
    }

    public boolean dismissMenusOrBack(boolean force) {
        boolean menuShown = false;
        // Every shown panel is closed, not just currentMenu.
        for (CameraPanel menu : menuByView.values()) {
            if (menu.isShown()) {
                menu.setPanelVisible(false);
                menuShown = true;
            }
        }
        // Returns true when any panel was closed. When none was open and force is false, the
        // capture controller's tryCapture result is returned instead.
        if (menuShown || force) {
            return menuShown;
        }
        return getPresetMenu().tryCapture();
    }

    public final void resumeModules() {
        for (CameraControllerBase module : modules) {
            module.onResume();
        }
    }

    public void exitCamera() {
        // When another activity sits below in the task, finishing simply returns to it. As the
        // task root, the screen opens the album for a featureIntent where fromRamadan is true, and
        // the main screen with its back stack cleared otherwise.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        FeatureIntent featureIntent = (FeatureIntent) getIntent().getParcelableExtra("featureIntent");
        if (featureIntent != null && featureIntent.fromRamadan()) {
            exitToMain();
            return;
        }
        XtMainActivity.launchClearTop(this, false);
        overridePendingTransition(0, R.anim.xt_slide_right_out);
        finish();
    }

    public final void setLayoutMode(boolean recording) {
        for (CameraControllerBase module : modules) {
            module.onBurstChanged(recording);
        }
        for (CameraPanel m : menuByView.values()) {
            m.onRecordChange(recording);
        }
    }

    public final boolean dismissMenuIfOpen() {
        CameraPanel menu = currentMenu;
        // Only currentMenu is checked. Any other panel still shown stays open, and back then exits
        // the screen.
        if (menu != null && menu.isShown()) {
            currentMenu.setPanelVisible(false);
            return true;
        }
        return false;
    }

    public final void pauseModules() {
        for (CameraControllerBase module : modules) {
            module.onHide();
        }
        for (CameraPanel m : menuByView.values()) {
            m.onPause();
        }
    }

    public void closeMenus() {
        for (CameraPanel m : menuByView.values()) {
            if (m.isShown()) {
                m.setPanelVisible(false);
            }
        }
    }

    public void onFlashChanged(int mode) {
        // After the new mode reaches every module and panel, the flash is re-checked, because each
        // mode supports a different set of flash settings.
        for (CameraControllerBase module : modules) {
            module.onModeChanged(mode);
        }
        for (CameraPanel menu : menuByView.values()) {
            menu.onModeChange(mode);
        }
        updateFlashMode();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_camera;
    }

    // Hook run after leaving the camera; nothing to do here.
    public final void onLeave() {
    }
}
