/*
 * Manages the camera screen's aspect-ratio menu and resizes the preview to match. A horizontal
 * menu built at creation lists the ratio ids; a click stores the id in CameraConfig and calls
 * applyRatio, which computes the SurfaceView's new size and top offset from the root view. It can
 * animate a curtain over the change, then updates the ratio icon, the bottom menu margin, the
 * focal length label and the light/dark styling, and notifies the activity. The curtain, the
 * disabled ratio icon and the loading dialog are set up together in showCurtain and undone
 * together in removeCurtainView, which runs when the panel hides. Ids 0 to 3 stand for full
 * screen, 9:16, 3:4 and 1:1.
 */
package com.weltetec.xt.activity.camera.panel;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.adapter.BaseMenuAdapter;
import com.weltetec.xt.adapter.RatioMenuAdapter;
import app.billing.EventReporter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.config.CameraConfig;
import com.weltetec.xt.config.CameraStyleConfig;
import app.dialog.LoadingDialog;
import app.util.ClickThrottle;
import com.weltetec.xt.util.MathUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.camera.CameraCurtainView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CameraRatioPanel extends BasePanel {

    @BindView(R.id.rv_ratio_menus)
    SmartRecyclerView rvRatioMenus;

    private List<MenuBean> menuBeans;
    /**
     * Non-null only while a curtain view is attached to the root view; the close callback in
     * removeCurtainView clears it.
     */
    private CameraCurtainView curtainView;
    /**
     * Created lazily when first shown and set back to null on dismiss, so each show after a
     * dismiss builds a new dialog.
     */
    private LoadingDialog ratioDialog;

    public CameraRatioPanel(CameraActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_camera_ratio;
    }

    @Override
    protected void addPanelView() {
        // A height of 0 leaves the panel's height to its constraints rather than its content.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.j = activity.clTopBar.getId();
        lp.t = 0;
        lp.v = 0;
        activity.rootView.addView(panelView, lp);
    }

    @Override
    protected void onPanelCreate() {
        super.onPanelCreate();
        initRatioMenus();
    }

    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        EventReporter.report("cam_ratio", "4.6.0");
    }

    @Override
    public void onPanelDismiss() {
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        removeCurtainView();
    }

    @Override
    public void onPanelSave() {
        super.onPanelSave();
        // Reports the ratio id in effect when the panel saves; an id outside 0 to 3 reports
        // nothing.
        switch (CameraConfig.getRatio()) {
            case 3:
                EventReporter.report("cam_ratio_1v1_save", "4.6.0");
                break;
            case 2:
                EventReporter.report("cam_ratio_3v4_save", "4.6.0");
                break;
            case 1:
                EventReporter.report("cam_ratio_9v16_save", "4.6.0");
                break;
            case 0:
                EventReporter.report("cam_ratio_full_save", "4.6.0");
                break;
        }
    }

    public int getRatioIndex() {
        return CameraConfig.getRatio();
    }

    public int getRatioPosition() {
        // Maps the stored ratio id to 0 or 1: id 0 gives 0, id 1 gives 1 only in full-screen mode
        // and 0 otherwise, and every other id gives 1.
        int ratio = CameraConfig.getRatio();
        if (ratio == 0) {
            return 0;
        } else if (ratio == 1) {
            if (CameraActivity.isFullScreen()) {
                return 1;
            } else {
                return 0;
            }
        } else if (ratio == 2) {
            return 1;
        } else {
            return 1;
        }
    }

    private void removeCurtainView() {
        if (curtainView == null) return;

        // The cleanup runs only once the curtain's close animation calls back, not right away.
        curtainView.close(object -> {
            // The panel may have been destroyed, or the curtain already removed, by the time the
            // close animation finishes.
            if (isDestroyed() || curtainView == null) return;

            // Undoes the ratio icon lock and the loading dialog that showCurtain set up.
            activity.ratioMenuIv.setEnabled(true);
            activity.rootView.removeView(curtainView);
            toggleRatioDialog(false);
            curtainView = null;
        });
    }

    private boolean onMenuClick(int position, MenuBean menuBean, boolean first) {
        // Clicks within 500 ms of the last one are ignored; every path returns true.
        if (ClickThrottle.isThrottled(500L)) {
            return true;
        }

        // Picking the current ratio only hides the panel and does not lay out the preview again.
        if (CameraConfig.getRatio() == menuBean.id) {
            setPanelVisible(false);
            return true;
        }
        setPanelVisible(false);
        // The new id is stored first so that trackRatioEvent reads it. fromUser is true, so the
        // change plays the curtain animation.
        CameraConfig.setRatio(menuBean.id);
        selectRatio(menuBean.id, true);
        trackRatioEvent();
        return true;
    }

    private void trackRatioEvent() {
        int ratio = CameraConfig.getRatio();
        if (ratio == 3) {
            EventReporter.report("cam_ratio_1v1", "4.6.0");
        } else if (ratio == 2) {
            EventReporter.report("cam_ratio_3v4", "4.6.0");
        } else if (ratio == 1) {
            EventReporter.report("cam_ratio_9v16", "4.6.0");
        } else if (ratio == 0) {
            EventReporter.report("cam_ratio_full", "4.6.0");
        }
    }

    // 预览区切换比例 ----------------------------

    public void selectRatio(int ratioPosition, boolean fromUser) {
        applyRatio(ratioPosition, fromUser, false);
    }

    public void applyRatio(int ratioPosition, boolean fromUser, boolean force) {
        // Target width/height ratio. For example, position 2 gives 0.75, and position 0 gives the
        // root view's own ratio.
        float ratio = getRatioValue(ratioPosition);
        SurfaceView surfaceView = activity.cameraSv;
        // -1 stands for a SurfaceView that has no size yet, so the comparison fails and the new
        // layout is always applied.
        float oriRatio = surfaceView.getWidth() == 0 || surfaceView.getHeight() == 0 ? -1f :
                surfaceView.getWidth() * 1f / surfaceView.getHeight();
        // If the preview already has the target ratio, nothing happens unless force is set.
        if (MathUtil.isEqualWithin(oriRatio, ratio)) {
            if (!force) {
                return;
            }
        }

        int width = activity.rootView.getWidth();
        // The preview always spans the root width. For example, a width of 1080 gives a height of
        // 1440 at 0.75, 1920 at 9:16 and 1080 at 1:1.
        int height = Math.round(width / ratio);
        int y;

        // The top offset depends on the ratio and on full-screen mode: full screen starts at the
        // top, and 9:16 sits below the top bar only in full-screen mode.
        if (ratioPosition == 0) {
            y = 0;
        } else if (ratioPosition == 1) {
            if (CameraActivity.isFullScreen()) {
                y = activity.clTopBar.getBottom();
            } else {
                y = 0;
            }
        } else if (ratioPosition == 2) {
            // In full-screen mode, 3:4 is centred in the space above the bottom bar and shifted
            // down by the status bar height, clamped at 0; otherwise it lines up with the top of
            // the top bar.
            if (CameraActivity.isFullScreen()) {
                int bottomBarHeight = activity.getBottomBarHeight();
                y = Math.max(0,
                        (int) ((activity.rootView.getHeight() - bottomBarHeight - height) * 0.5f) + ScreenUtils.getStatusBarHeight());
            } else {
                y = activity.clTopBar.getTop();
            }
        } else if (ratioPosition == 3) {
            // 1:1 is always centred this way. For example, a root height of 2340, a bottom bar of
            // 500, a height of 1080 and a status bar of 80 give (2340 - 500 - 1080) * 0.5 + 80 =
            // 460.
            int bottomBarHeight = activity.getBottomBarHeight();
            y = Math.max(0,
                    (int) ((activity.rootView.getHeight() - bottomBarHeight - height) * 0.5f) + ScreenUtils.getStatusBarHeight());
        } else {
            y = 0;
        }

        // The current and target preview bounds drive the curtain animation; the target bounds
        // also set the menu and label margins.
        Rect oriRect = new Rect(0, surfaceView.getTop(),
                surfaceView.getWidth(), surfaceView.getTop() + surfaceView.getHeight());
        Rect newRect = new Rect(0, y, width, y + height);
        // The SurfaceView layout params are changed before the dependent margins are updated and
        // the activity is notified of the new ratio.
        Runnable action = () -> {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = width;
            params.height = height;
            params.topMargin = y;
            surfaceView.setLayoutParams(params);

            updateRatioIcon(ratioPosition);
            updateBottomMenuMargin(ratioPosition, newRect);
            updateFocalLengthMargin(newRect.bottom);
            activity.notifyRatioChanged(ratioPosition);
        };

        if (fromUser) {
            // User changes apply the layout from a posted callback after the curtain is added;
            // other changes apply it at once.
            showCurtain(oriRect, newRect, success -> action.run());
        } else {
            action.run();
        }
    }

    private void updateRatioIcon(int ratioPosition) {
        int iconRes = getRatioIconRes(ratioPosition);
        // 0 means the position has no icon, so the current icon stays.
        if (iconRes != 0) {
            activity.ratioMenuIv.setImageResource(iconRes);
        }
    }

    private int getRatioIconRes(int ratioPosition) {
        switch (ratioPosition) {
            case 0:
                return R.drawable.xt_selector_cam_size_full;
            case 1:
                return R.drawable.xt_selector_cam_size_9_16;
            case 2:
                return R.drawable.xt_selector_cam_size3_4;
            case 3:
                return R.drawable.xt_selector_cam_size1_1;
        }
        return 0;
    }

    private float getRatioValue(int ratioPosition) {
        switch (ratioPosition) {
            case 0:
                return activity.rootView.getWidth() * 1f / activity.rootView.getHeight();
            case 1:
                return 9f / 16f;
            case 2:
                return 0.75f;
        }
        // Position 3 and any unknown position fall back to a square ratio.
        return 1f;
    }

    private void showCurtain(Rect oldBounds, Rect newBounds, androidx.core.util.Consumer<Object> action) {
        int playerSvIndex = activity.rootView.indexOfChild(activity.cameraSv);
        CameraCurtainView curtainView = new CameraCurtainView(activity);
        ViewGroup.LayoutParams curtainLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserting the curtain at the index just after the SurfaceView draws it directly over the
        // preview, below the later children of the root view.
        activity.rootView.addView(curtainView, playerSvIndex + 1, curtainLp);

        // The layout change is posted to the root view so that it runs after the curtain has been
        // added, and is skipped if the panel is destroyed by then.
        activity.rootView.post(() -> {
            if (isDestroyed()) return;
            action.accept(null);
        });

        // The ratio icon stays disabled until removeCurtainView enables it again.
        activity.ratioMenuIv.setEnabled(false);
        curtainView.animate(oldBounds, newBounds, 600L);
        this.curtainView = curtainView;
        toggleRatioDialog(true);
    }

    private void updatePanelSelection(int p) {
        // Dark styling is used only for position 1, which is the 3:4 and 1:1 layouts, as passed by
        // updateBottomMenuMargin.
        boolean dark = p == 1;

        findView(R.id.cl_panel_bar).setSelected(dark);

        // The panel bar follows p alone, but every other control stays light while
        // CameraStyleConfig reports blocked.
        dark = dark && !CameraStyleConfig.isBlocked();

        findView(R.id.tv_album_menu).setSelected(dark);
        findView(R.id.view_album_menu).setSelected(dark);
        findView(R.id.tv_style_menu).setSelected(dark);
        findView(R.id.tv_beauty_menu).setSelected(dark);
        findView(R.id.tv_filter_menu).setSelected(dark);
        findView(R.id.tv_adjust_menu).setSelected(dark);
        findView(R.id.tv_video_save_menu).setSelected(dark);
        findView(R.id.iv_panel_hide).setSelected(dark);
        findView(R.id.tv_video_duration).setSelected(dark);
        findView(R.id.tv_shoot_shutter).setSelected(dark);
        findView(R.id.viewPresetBg).setSelected(dark);

        TextView resetTv = (TextView) findView(R.id.tv_panel_reset);
        resetTv.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(activity, dark ? R.color.color_cam_menu_reset_dark
                : R.color.color_cam_menu_reset_light));
        resetTv.setCompoundDrawablesWithIntrinsicBounds(dark ? R.drawable.selector_cam_panel_reset_dark :
                R.drawable.selector_cam_panel_reset_light, 0, 0, 0);

        TextView deleteMenuTv = (TextView) findView(R.id.tv_video_delete_menu);
        deleteMenuTv.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(activity,
                dark ? R.color.xt_selector_cam_model_dark : R.color.xt_selector_cam_mode_light));
        deleteMenuTv.setCompoundDrawablesWithIntrinsicBounds(
                0, dark ? R.drawable.xt_selector_cam_reset_dark : R.drawable.xt_selector_cam_reset_light, 0, 0);

        TextView saveMenuTv = (TextView) findView(R.id.tv_video_save_menu);
        saveMenuTv.setCompoundDrawablesWithIntrinsicBounds(
                0, dark ? R.drawable.xt_selector_cam_save_dark : R.drawable.xt_selector_cam_save_light, 0, 0);

        // Both labels get the same colour list for a given dark value.
        TextView oriTv = (TextView) findView(R.id.tvOriginal);
        oriTv.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(activity, dark ? R.color.color_ce8e53_928b85 : R.color.color_cb7e36_dbcdbe));
        TextView natrTv = (TextView) findView(R.id.tvNatural);
        natrTv.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(activity, !dark ? R.color.color_cb7e36_dbcdbe : R.color.color_ce8e53_928b85));
    }

    private void updateModeView(int p) {
        // While blocked, the mode view is always treated as light and left enabled.
        if (CameraStyleConfig.isBlocked()) {
            p = 0;
        }

        // The camera mode control is enabled only for the light layout.
        activity.cameraModeView.setModeEnabled(p == 0);
    }

    private void updateMenuBarSelection(int p) {
        // While blocked, the top menu bar icons always use the light state.
        if (CameraStyleConfig.isBlocked()) {
            p = 0;
        }

        boolean selected = p == 1;
        findView(com.weltetec.moledetect.R.id.iv_back).setSelected(selected);
        findView(R.id.iv_menu_ratio).setSelected(selected);
        findView(R.id.iv_menu_more).setSelected(selected);
        findView(R.id.iv_menu_direction).setSelected(selected);
        findView(R.id.iv_menu_burst).setSelected(selected);
        findView(R.id.ivFlash).setSelected(selected);
    }

    private void toggleRatioDialog(boolean b) {
        // Showing reuses an existing dialog; hiding when there is no dialog does nothing.
        if (b && ratioDialog == null) {
            ratioDialog = new LoadingDialog(activity);
            ratioDialog.setCancelable(true);
        }

        if (b) {
            ratioDialog.show();
        } else if (ratioDialog != null) {
            ratioDialog.dismiss();
            ratioDialog = null;
        }
    }

    private void initRatioMenus() {
        int itemCount = 3;
        float screenRatio = activity.rootView.getWidth() * 1f / activity.rootView.getHeight();
        // The full-screen entry is offered only when the screen's own ratio equals 9:16, so the
        // menu has 4 items instead of 3.
        if (MathUtil.isEqual(screenRatio, 9f / 16)) {
            itemCount = 4;
        }

        menuBeans = new ArrayList<>(4);
        if (itemCount == 4) {
            menuBeans.add(new MenuBean(0, "", R.drawable.cam_nav_btn_sizefull_n));
        }
        menuBeans.add(new MenuBean(1, null, R.drawable.cam_nav_btn_size9_16_n));
        menuBeans.add(new MenuBean(2, null, R.drawable.cam_nav_btn_size4_3_n));
        menuBeans.add(new MenuBean(3, null, R.drawable.cam_nav_btn_size1_1_n));
        BaseMenuAdapter menuAdapter = new RatioMenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(this::onMenuClick);
        rvRatioMenus.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvRatioMenus.setHasFixedSize(true);
        ((SimpleItemAnimator) rvRatioMenus.getItemAnimator()).setSupportsChangeAnimations(false);
        rvRatioMenus.setAdapter(menuAdapter);
        // The spacing decoration is added in a posted callback and receives the final item count.
        rvRatioMenus.post(() -> rvRatioMenus.addItemDecoration(
                new RatioMenuAdapter.SpaceDecoration(menuBeans.size())));

        updateArrowPosition();
    }

    private void updateBottomMenuMargin(int ratioPosition, Rect newRect) {
        float margin = 0;
        // Each branch sets the light (0) or dark (1) state of the menu bar, the panel, the mode
        // view and the activity's panel mode; only 9:16 in full-screen mode gives a bottom margin
        // that is not zero.
        if (ratioPosition == 0) {
            updateMenuBarSelection(0);
            updatePanelSelection(0);
            activity.setPanelMode(0);
            updateModeView(0);
        } else if (ratioPosition == 1) {
            if (CameraActivity.isFullScreen()) {
                updatePanelSelection(0);
                updateMenuBarSelection(1);
                updateModeView(1);
                activity.setPanelMode(1);
                // This is the gap between the preview's bottom and the root's bottom minus the
                // mode view height, floored at 0. For example, 2340 - 2100 - 100 gives 140.
                margin = Math.max(0, activity.rootView.getHeight() - newRect.bottom
                        - activity.cameraModeView.getHeight());
            } else {
                updatePanelSelection(0);
                updateMenuBarSelection(0);
                updateModeView(0);
                activity.setPanelMode(0);
            }
        } else if (ratioPosition == 2) {
            if (CameraActivity.isFullScreen()) {
                updateMenuBarSelection(1);
            } else {
                updateMenuBarSelection(0);
            }
            updatePanelSelection(1);
            updateModeView(1);
            activity.setPanelMode(1);
        } else if (ratioPosition == 3) {
            updatePanelSelection(1);
            updateMenuBarSelection(1);
            updateModeView(1);
            activity.setPanelMode(1);
        } else {
            updatePanelSelection(1);
            updateMenuBarSelection(1);
            updateModeView(1);
            activity.setPanelMode(1);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) activity.clBottomMenu.getLayoutParams();
        // The margin is reset to 0 for every ratio except full-screen 9:16.
        lp.bottomMargin = (int) margin;
        activity.clBottomMenu.setLayoutParams(lp);
    }

    private void updateFocalLengthMargin(int newRectBottom) {
        int marginBottom = newRectBottom;
        int offset = ScreenUtils.dpToPx(50.0F);
        // The label's top margin is 50dp above the preview's bottom edge, capped at the root
        // height minus 250dp. For example, at 3 px per dp, a bottom of 1900 gives 1750, which is
        // capped to 2340 - 750 = 1590.
        marginBottom -= offset;

        int limit = ScreenUtils.dpToPx(250.0F);
        marginBottom = Math.min(activity.rootView.getHeight() - limit, marginBottom);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) activity.focalLengthTv.getLayoutParams();
        lp.topMargin = marginBottom;
        activity.focalLengthTv.setLayoutParams(lp);
    }

    private void updateArrowPosition() {
        ImageView arrowIv = (ImageView) findView(R.id.iv_ratio_panel_arrow);
        // Posted so that the icon and arrow widths are measured before they are read.
        arrowIv.post(() -> {
            if (isDestroyed()) return;
            // Centres the arrow under the ratio icon. For example, an icon at x 300 that is 96
            // wide, a panel left of 0 and an arrow 40 wide give 348 - 20 = 328.
            float tx = activity.ratioMenuIv.getX() + 0.5f * activity.ratioMenuIv.getWidth() - panelView.getLeft()
                    - 0.5f * arrowIv.getWidth();
            arrowIv.setTranslationX(tx);
        });
    }
}
