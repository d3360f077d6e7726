/*
 * Runs the panel that switches the camera preview between full-screen, 9:16, 3:4 and 1:1 framing,
 * and restyles the camera chrome to match. Picking a menu item stores the choice in
 * CameraSetupStore and calls applyRatioLayout. That method works out the preview's target height
 * and top offset, then shows a curtain view over the preview. Once the curtain is attached,
 * applyPreviewSize resizes the SurfaceView, swaps the switch button icon and sets light or dark
 * styling through applyPanelLayout. The curtain and the loading overlay are held in curtainView
 * and previewHelper. They stay up until dismissCurtain or onReset clears them and re-enables the
 * switch button.
 */
package app.camera.panel;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.util.Consumer;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.camera.CameraCurtainView;
import com.prilaren.album.view.SmartRecyclerView;

import app.prefs.CameraSetupStore;
import app.prefs.CameraStatusStore;
import app.ui.adapter.MenuAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.RatioPanelBinding;
import app.dialog.LoadingDialog;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraRatioPanel extends AnimatedPanel {

    /**
     * Built by setupRatioMenu. The full-screen entry (id 0) is present only when the root is not
     * already 9:16, so the list holds three or four items.
     */
    public List<MenuBean> menuItems;
    public RatioPanelBinding binding;
    public SmartRecyclerView recyclerView;
    /**
     * Loading dialog shown while a ratio transition runs. It is created lazily by
     * setOverlayActive(true) and set back to null on deactivation.
     */
    public LoadingDialog previewHelper;
    /**
     * Curtain currently covering the preview, or null when no transition is pending. Set by
     * showCurtainAnimated and cleared by dismissCurtain.
     */
    public CameraCurtainView curtainView;

    public CameraRatioPanel(CameraActivity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.panel_camera_ratio;
    }

    @Override
    public void onInflated() {
        super.onInflated();
        binding = RatioPanelBinding.bind(getView());
        recyclerView = binding.rvRatioMenus;
        setupRatioMenu();
    }

    @Override
    public void onShown() {
        super.onShown();
    }

    @Override
    public void createView() {
        // A height of 0 under ConstraintLayout means match constraints, so the panel spans full
        // width and starts just below the top bar.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        params.topToBottom = activity.topBarLayout.getId();
        params.startToStart = 0;
        params.endToEnd = 0;
        activity.rootLayout.addView(view, params);
    }

    public final void updateTextSelection(TextView textView, boolean selected) {
        textView.setSelected(selected);
        setTextShadow(textView, selected);
    }

    /**
     * Undoes what showCurtainAnimated set up, but only after the curtain reports it is ready.
     * Returns at once if no curtain exists.
     */
    public final void dismissCurtain() {
        CameraCurtainView certainView = curtainView;
        if (certainView == null) {
            return;
        }
        certainView.startCurtainIfReady(ignore -> {
            // Re-checks the field inside the callback because another dismiss or reset may already
            // have removed the curtain and nulled it.
            if (isActivityGone() || curtainView == null) {
                return;
            }
            activity.switchCameraButton.setEnabled(true);
            activity.rootLayout.removeView(curtainView);
            setOverlayActive(false);
            curtainView = null;
        });
    }

    public int getStoredRatio() {
        return CameraSetupStore.getRatio();
    }

    public int getRatioPanelIndex() {
        int storedRatio = CameraSetupStore.getRatio();
        if (storedRatio == 0) {
            return 0;
        }
        if (storedRatio == 1) {
            return CameraActivity.isWideScreen() ? 0 : 0;
        }
        if (storedRatio == 2) {
            return 1;
        }
        return 1;
    }

    public final void setupRatioMenu() {
        menuItems = new ArrayList<>(4);
        // At 0.5625 (9:16) a full-screen option would frame the same area as the 9:16 item, so it
        // is added only when the root ratio differs.
        if (GeometryUtil.isNotEqual((float) activity.rootLayout.getWidth() / activity.rootLayout.getHeight(), 0.5625f)) {
            menuItems.add(new MenuBean(0, "", R.drawable.cam_nav_btn_sizefull_n));
        }
        menuItems.add(new MenuBean(1, null, R.drawable.cam_nav_btn_size9_16_n));
        menuItems.add(new MenuBean(2, null, R.drawable.cam_nav_btn_size4_3_n));
        menuItems.add(new MenuBean(3, null, R.drawable.cam_nav_btn_size1_1_n));

        SelectableAdapter adapter = new MenuAdapter();
        adapter.setData(menuItems);
        adapter.setListener(new MenuListener(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);

        // Turning off change animations stops the default cross-fade when an item is rebound for a
        // selection change.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(adapter);
        // Posted so the decoration is added after the adapter has been attached and the items laid
        // out.
        recyclerView.post(CameraRatioPanel.this::addRecyclerDecoration);
        setupArrow();
    }

    private void addRecyclerDecoration() {
        recyclerView.addItemDecoration(new MenuAdapter.CenterItemDecoration(menuItems.size()));
    }

    public final void setupArrow() {
        ImageView arrow = (ImageView) findView(R.id.iv_ratio_panel_arrow);
        // Posted so the button and arrow widths are measured. Example: button x 900 and width 100
        // give centre 950; with panel left 0 and arrow width 40, the translation is 930.
        arrow.post(() -> {
            if (isActivityGone()) {
                return;
            }
            View button = activity.switchCameraButton;
            float buttonCenterX = button.getX() + button.getWidth() * 0.5f;
            float arrowTranslationX = buttonCenterX - view.getLeft() - arrow.getWidth() * 0.5f;
            arrow.setTranslationX(arrowTranslationX);
        });
    }

    /**
     * Always returns true, so the click counts as handled even when throttled. Picking the stored
     * ratio again only hides the panel. A new ratio is saved first and then applied with the
     * curtain animation.
     */
    public final boolean onRatioItemClick(int position, MenuBean item, boolean firstClick) {
        if (ClickThrottle.isWithinInterval(500L)) {
            return true;
        }

        if (CameraSetupStore.getRatio() == item.id) {
            setPanelVisible(false);
            return true;
        }

        setPanelVisible(false);
        CameraSetupStore.setRatio(item.id);
        applyRatio(item.id, true);
        return true;
    }

    public void applyRatio(int ratio, boolean animate) {
        applyRatioLayout(ratio, animate, false);
    }

    /**
     * Resizes the preview to ratio type, which is 0 for full, 1 for 9:16, 2 for 3:4 and 3 for 1:1.
     * The work is skipped when the preview already has that ratio, unless force is set. With
     * animIfChange, the resize waits until the curtain is on screen.
     */
    public void applyRatioLayout(int type, boolean animIfChange, boolean force) {
        float ratio = getAspectRatio(type);

        SurfaceView preview = activity.surfaceView;
        // An unmeasured preview yields -1, which never equals a positive target ratio, so the
        // first layout always runs.
        float curRatio = preview.getWidth() != 0 && preview.getHeight() != 0 ? (float) preview.getWidth() / preview.getHeight() : -1;

        if (GeometryUtil.isEqual(curRatio, ratio) && !force) {
            return;
        }

        int width = activity.rootLayout.getWidth();
        // Height follows from the full root width. Example: width 1080 gives 1920 for 9:16, 1440
        // for 3:4 and 1080 for 1:1.
        int height = Math.round(width / ratio);
        int preTop;
        if (type == 0) {
            preTop = 0;
        } else if (type == 1) {
            preTop = CameraActivity.isWideScreen() ? activity.topBarLayout.getBottom() : 0;
        } else if (type == 2) {
            if (CameraActivity.isWideScreen()) {
                // Centres the preview in the space above the bottom panel and shifts it down by
                // the status bar height, clamped at 0. Example: root 2340, panel 600 and 1:1
                // height 1080 give (2340-600-1080)/2 = 330 plus the status bar height.
                preTop = Math.max(0, (int) ((activity.rootLayout.getHeight() - activity.getPanelHeight() - height) * 0.5f) + ScreenUtils.getStatusBarHeightFallback());
            } else {
                preTop = activity.topBarLayout.getTop();
            }
        } else if (type == 3) {
            preTop = Math.max(0, (int) ((activity.rootLayout.getHeight() - activity.getPanelHeight() - height) * 0.5f) + ScreenUtils.getStatusBarHeightFallback());
        } else {
            preTop = 0;
        }
        // The current and target bounds are handed to the curtain so it can animate between the
        // old and new preview frames.
        Rect curPreviewBounds = new Rect(0, preview.getTop(), preview.getWidth(), preview.getTop() + preview.getHeight());
        Rect toPreviewBounds = new Rect(0, preTop, width, preTop + height);

        Runnable action = () -> applyPreviewSize(preview, width, height, preTop, type, toPreviewBounds);
        if (animIfChange) {
            showCurtainAnimated(curPreviewBounds, toPreviewBounds, ignore -> action.run());
        } else {
            action.run();
        }
    }

    /**
     * Type 0 follows the live root size, so full-screen matches the device. Type 3 and any unknown
     * type fall back to a square (1f).
     */
    public final float getAspectRatio(int type) {
        switch (type) {
            case 0:
                return (float) activity.rootLayout.getWidth() / activity.rootLayout.getHeight();
            case 1:
                return 0.5625f;
            case 2:
                return 0.75f;
            default:
                return 1f;
        }
    }

    /**
     * 展示动画遮罩来过渡画面比例切换的画面效果
     */
    public final void showCurtainAnimated(Rect from, Rect to, Consumer<Object> onCurtainShowed) {
        // Inserting at index + 1 places the curtain directly above the SurfaceView in drawing
        // order, so it covers the preview without hiding views added after it.
        int index = activity.rootLayout.indexOfChild(activity.surfaceView);
        CameraCurtainView certainView = new CameraCurtainView(activity);
        activity.rootLayout.addView(certainView, index + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The resize callback is posted so it runs after the curtain has been attached. Nothing
        // runs if the activity is gone by then.
        activity.rootLayout.post(() -> {
            if (isActivityGone()) {
                return;
            }
            onCurtainShowed.accept(null);
        });
        // The switch button stays disabled and the overlay stays shown until dismissCurtain
        // restores both.
        activity.switchCameraButton.setEnabled(false);
        certainView.setAnimationArgs(from, to, 600L);
        curtainView = certainView;
        setOverlayActive(true);
    }

    @Override
    public void onReset() {
        super.onReset();
        dismissCurtain();
    }

    /**
     * Order matters here. The SurfaceView layout params change first, then the icon and panel
     * styling, and the activity is told about the new ratio last.
     */
    private void applyPreviewSize(SurfaceView preview, int width, int height, int top, int type, Rect previewBound) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) preview.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lp.topMargin = top;
        preview.setLayoutParams(lp);
        updateShutterImage(type);
        applyPanelLayout(type, previewBound);
        activity.onPreviewScaled(type);
    }

    public final void updateShutterImage(int ratio) {
        int icon = getRatioIcon(ratio);
        // Unknown types map to 0, and in that case the current icon is kept rather than cleared.
        if (icon != 0) {
            activity.switchCameraButton.setImageResource(icon);
        }
    }

    public final int getRatioIcon(int ratio) {
        switch (ratio) {
            case 0:
                return R.drawable.xt_selector_cam_size_full;
            case 3:
                return R.drawable.xt_selector_cam_size1_1;
            case 2:
                return R.drawable.xt_selector_cam_size3_4;
            case 1:
                return R.drawable.xt_selector_cam_size_9_16;
            default:
                return 0;
        }
    }

    /**
     * Mode 0 selects light styling and mode 1 selects dark styling. Full and 9:16 use light; 3:4
     * and 1:1 use dark. Only 9:16 on a wide screen computes a non-zero shutter bottom margin;
     * every other case resets it to 0.
     */
    public final void applyPanelLayout(int type, Rect previewBound) {
        float bottomMargin = 0;
        switch (type) {
            case 1:
                if (CameraActivity.isWideScreen()) {
                    updateMenuColors(0);
                    updateIconSelection(1);
                    updateShutterEnabled(0);
                    activity.setPresetMode(0);
                    // This is the space left below the preview minus the mode bar height, clamped
                    // at 0. Example: top bar bottom 150 and height 1920 put the preview bottom at
                    // 2070. Root 2340 minus 2070 minus a mode bar of 100 gives 170.
                    bottomMargin = Math.max(0, activity.rootLayout.getHeight() - previewBound.bottom - activity.modeView.getHeight());
                } else {
                    updateMenuColors(0);
                    updateIconSelection(0);
                    updateShutterEnabled(0);
                    activity.setPresetMode(0);
                }
                break;
            case 0:
                updateIconSelection(0);
                updateMenuColors(0);
                activity.setPresetMode(0);
                updateShutterEnabled(0);
                break;
            case 2:
                if (CameraActivity.isWideScreen()) {
                    updateIconSelection(1);
                } else {
                    updateIconSelection(0);
                }
                updateMenuColors(1);
                updateShutterEnabled(1);
                activity.setPresetMode(1);
                break;
            case 3:
            default:
                updateMenuColors(1);
                updateIconSelection(1);
                updateShutterEnabled(1);
                activity.setPresetMode(1);
                break;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) activity.shutterLayout.getLayoutParams();
        lp.bottomMargin = (int) bottomMargin;
        activity.shutterLayout.setLayoutParams(lp);
    }

    public final void updateMenuColors(int mode) {
        boolean isLongScreen = (mode == 1);

        // The panel bar follows the requested mode even in the pro preset. Every view after it is
        // forced to the unselected state when the pro preset is on.
        findView(R.id.cl_panel_bar).setSelected(isLongScreen);
        if (CameraStatusStore.isProPreset()) {
            isLongScreen = false;
        }
        findView(R.id.view_album_menu).setSelected(isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_album_menu), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_style_menu), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_beauty_menu), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_filter_menu), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_adjust_menu), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_video_save_menu), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_shoot_shutter), isLongScreen);
        updateTextSelection((TextView) findView(R.id.tv_video_duration), isLongScreen);
        findView(R.id.iv_panel_hide).setSelected(isLongScreen);

        findView(R.id.clPreset).setSelected(isLongScreen);

        TextView tv = (TextView) findView(R.id.tv_panel_reset);
        // The reset label and its icon are switched between light and dark resources directly,
        // since they are not driven by the selected state.
        tv.setTextColor(AppCompatResources.getColorStateList(activity, isLongScreen ? R.color.xt_selector_cam_new_menu_text_dark : R.color.xt_selector_cam_new_menu_text_light));
        tv.setCompoundDrawablesWithIntrinsicBounds(isLongScreen ? R.drawable.xt_selector_cam_panel_reset_dark : R.drawable.xt_selector_cam_panel_reset_light, 0, 0, 0);
        setTextShadow(tv, isLongScreen);

        tv = (TextView) findView(R.id.tv_video_delete_menu);
        tv.setTextColor(AppCompatResources.getColorStateList(activity, isLongScreen ? R.color.xt_selector_cam_model_dark : R.color.xt_selector_cam_mode_light));
        tv.setCompoundDrawablesWithIntrinsicBounds(0, isLongScreen ? R.drawable.xt_selector_cam_reset_dark : R.drawable.xt_selector_cam_reset_light, 0, 0);
        setTextShadow(tv, isLongScreen);

        tv = (TextView) findView(R.id.tv_video_save_menu);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, isLongScreen ? R.drawable.xt_selector_cam_save_dark : R.drawable.xt_selector_cam_save_light, 0, 0);
        setTextShadow(tv, isLongScreen);

        tv = (TextView) findView(R.id.tvOriginal);
        tv.setTextColor(AppCompatResources.getColorStateList(activity, isLongScreen ? R.color.xt_color_ce8e53_928b85 : R.color.xt_color_cb7e36_dbcdbe));

        tv = (TextView) findView(R.id.tvNatural);
        tv.setTextColor(AppCompatResources.getColorStateList(activity, !isLongScreen ? R.color.xt_color_cb7e36_dbcdbe : R.color.xt_color_ce8e53_928b85));
    }

    /**
     * The pro preset always forces mode 0, so applyTheme receives true and the light theme stays.
     */
    public final void updateShutterEnabled(int mode) {
        if (CameraStatusStore.isProPreset()) {
            mode = 0;
        }
        activity.modeView.applyTheme(mode == 0);
    }

    public final void updateIconSelection(int mode) {
        // Like updateShutterEnabled, the pro preset forces the unselected state on every top-bar
        // icon.
        if (CameraStatusStore.isProPreset()) {
            mode = 0;
        }
        boolean isLongScreen = (mode == 1);
        findView(com.weltetec.moledetect.R.id.iv_back).setSelected(isLongScreen);
        findView(R.id.iv_menu_ratio).setSelected(isLongScreen);
        findView(R.id.iv_menu_more).setSelected(isLongScreen);
        findView(R.id.iv_menu_direction).setSelected(isLongScreen);
        findView(R.id.iv_menu_burst).setSelected(isLongScreen);
        findView(R.id.ivFlash).setSelected(isLongScreen);
    }

    public final void setTextShadow(TextView tv, boolean isLongScreen) {
        // Selected text gets no shadow (radius 0). Unselected text gets a 2px shadow in black at
        // 0xCC alpha, about 80% opacity.
        if (isLongScreen) {
            tv.setShadowLayer(0f, 0f, 0f, 0xCC000000);
        } else {
            tv.setShadowLayer(2f, 0f, 0f, 0xCC000000);
        }
    }

    public final void setOverlayActive(boolean active) {
        // Activating reuses an existing dialog and calls show again. Deactivating with no dialog
        // does nothing. After a dismissal, the next activation creates a fresh dialog.
        if (active && previewHelper == null) {
            previewHelper = new LoadingDialog(activity);
            previewHelper.setAutoDismiss(true);
        }

        if (active) {
            previewHelper.show();
        } else if (previewHelper != null) {
            previewHelper.dismiss();
            previewHelper = null;
        }
    }

    @Override
    public void onAttach() {
    }

}
