/*
 * Runs the camera settings popup: a horizontal menu of four settings (timer, grid, tap, quality)
 * and three switches (auto save, stable mode, camera shortcut). Every value is read from and
 * written straight to CameraSetupStore or SettingsStore. Menu clicks cycle or toggle a stored
 * value. The adapter re-reads each icon through getMenuIcon, so the icons track the store. The
 * grid setting adds or removes a CameraGridView pinned over the preview. After layout, the panel
 * is positioned under the more button and the switches are aligned to the fourth menu column.
 */
package app.camera.panel;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.camera.CameraGridView;
import com.prilaren.album.view.SmartRecyclerView;

import app.billing.SettingsStore;
import app.prefs.CameraSetupStore;
import app.ui.adapter.TextMenuAdapter;
import app.ui.binding.SettingsMenuBinding;
import app.util.ClickThrottle;
import app.util.LanguageUtils;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class CameraSettingPanel extends AnimatedPanel {

    public SettingsMenuBinding binding;
    public SmartRecyclerView recyclerView;
    public SwitchCompat firstSwitch;
    public SwitchCompat secondSwitch;
    public TextMenuAdapter menuAdapter;
    /**
     * Grid overlay currently added to the root layout, or null when the grid is off. addGrid and
     * removeGrid keep at most one instance.
     */
    public CameraGridView gridView;

    public CameraSettingPanel(CameraActivity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.panel_camera_setting;
    }

    @Override
    public void onInflated() {
        super.onInflated();
        binding = SettingsMenuBinding.bind(getView());
        recyclerView = binding.rvSettingMenus;
        firstSwitch = binding.switchView;
        secondSwitch = binding.switchStableView;
        setupMenu();
    }

    @Override
    public void onShown() {
        super.onShown();
        // setChecked fires the listener only when the state actually changes. A changed store
        // value therefore also re-syncs the beauty filter through onSwitchToggled.
        boolean mEnable = CameraSetupStore.isStableMode();
        secondSwitch.setChecked(mEnable);
    }

    @Override
    public void createView() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
        params.topToBottom = activity.topBarLayout.getId();
        params.startToStart = 0;
        params.endToEnd = 0;
        activity.rootLayout.addView(view, params);
    }

    @Override
    public void onAttach() {
        // Makes the overlay match the stored grid setting each time the panel is attached.
        refreshGrid();
    }

    @Override
    public boolean isTouchOutside(float x, float y) {
        // Uses getX and getY, so translations count. Points exactly on an edge count as inside.
        return x < view.getX()
                || x > view.getX() + view.getWidth()
                || y < view.getY()
                || y > view.getY() + view.getHeight();
    }

    public final int getMenuIcon(MenuBean bean) {
        switch (bean.id) {
            case 1: {
                // Timer values 1, 2 and 3 each have their own drawable. A value of 0 or any
                // unknown value shows the plain timer icon.
                int timer = CameraSetupStore.getTimer();
                if (timer == 1) {
                    return R.drawable.cam_pop_btn_time3s;
                }
                if (timer == 2) {
                    return R.drawable.cam_pop_btn_time7s;
                }
                if (timer == 3) {
                    return R.drawable.cam_pop_btn_time10s;
                }
                return R.drawable.cam_pop_btn_time;
            }
            case 2:
                return CameraSetupStore.isGridEnabled() ? R.drawable.cam_pop_btn_grid_on : R.drawable.cam_pop_btn_grid_off;
            case 3:
                return CameraSetupStore.isTapEnabled() ? R.drawable.cam_pop_btn_tap : R.drawable.cam_pop_btn_snap;
            case 4:
                return CameraSetupStore.getQuality() == 0 ? R.drawable.cam_pop_btn_sd : R.drawable.cam_pop_btn_hd;
            // Ids outside 1 to 4 return 0, meaning no icon.
            default:
                return 0;
        }
    }

    /**
     * Advances to the next state with wrap-around, so 0 becomes 1 and 1 becomes 0. Any value
     * outside the table resets to 0.
     */
    public final int nextTwoState(int current) {
        int[] states = {0, 1};
        for (int i = 0; i < states.length; i++) {
            if (states[i] == current) {
                return states[(i + 1) % states.length];
            }
        }
        return states[0];
    }

    /**
     * Same cycling over four states. Example: 3 becomes (3 + 1) % 4 = 0, 1 becomes 2, and an
     * unknown 7 resets to 0.
     */
    public final int nextFourState(int current) {
        int[] states = {0, 1, 2, 3};
        for (int i = 0; i < states.length; i++) {
            if (states[i] == current) {
                return states[(i + 1) % states.length];
            }
        }
        return states[0];
    }

    public final void setupMenu() {
        List<MenuBean> items = new ArrayList<>(5);
        items.add(new MenuBean(1, getString(R.string.cam_timer), R.drawable.cam_pop_btn_time));
        items.add(new MenuBean(2, getString(R.string.cam_grid), R.drawable.cam_pop_btn_grid));
        items.add(new MenuBean(3, getString(R.string.cam_tap), R.drawable.cam_pop_btn_grid_2));
        items.add(new MenuBean(4, getString(R.string.cam_quality), R.drawable.cam_pop_btn_quality));
        menuAdapter = new TextMenuAdapter();
        menuAdapter.setData(items);
        // Icons are resolved from the store at bind time, so a click that changes a value only
        // needs a rebind to show the new icon.
        menuAdapter.setIconProvider(this::getMenuIcon);
        menuAdapter.setListener(this::onMenuItemClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(menuAdapter);
        menuAdapter.prepareIndicator(recyclerView);

        boolean autoSave = CameraSetupStore.isAutoSave();
        // Each switch is given its stored value before its listener is attached, so this setup
        // step writes nothing back to the stores.
        firstSwitch.setChecked(autoSave);
        firstSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> CameraSetupStore.setAutoSave(isChecked));

        boolean stable = CameraSetupStore.isStableMode();
        secondSwitch.setChecked(stable);
        secondSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchToggled(buttonView, isChecked));

        boolean isCameraShortcut = SettingsStore.isCameraShortcut();
        binding.switchCameraView.setChecked(isCameraShortcut);
        binding.switchCameraView.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsStore.setCameraShortcut(isChecked));

        positionPanelLater();
    }

    private void onSwitchToggled(CompoundButton ignored1, boolean isChecked) {
        CameraSetupStore.setStableMode(isChecked);
        syncPreviewSwitch();
    }

    public final void positionPanelLater() {
        FrameLayout panel = (FrameLayout) findView(R.id.fl_setting_panel);
        // Posted so the more button and the menu rows are measured before the position is worked
        // out.
        panel.post(() -> positionSettingPanel(panel));
    }

    private void positionSettingPanel(FrameLayout panel) {
        if (isActivityGone()) {
            return;
        }
        float anchor = activity.moreButton.getX() + activity.moreButton.getWidth() * 0.5f;
        if (LanguageUtils.isRtlLocale()) {
            // In RTL the panel starts 20dp left of the button centre. In LTR it extends left from
            // the button centre. Example at density 3: anchor 1000 gives 1000 - 18 - 552 = 430.
            panel.setX(anchor - ScreenUtils.dpToPx(20f));
        } else {
            panel.setX(anchor - ScreenUtils.dpToPx(12f) * 0.5f - ScreenUtils.dpToPx(184f));
        }
        // The switches are aligned under the fourth menu item. If fewer than four rows are laid
        // out, the margins stay unchanged.
        View childAt = recyclerView.getChildAt(3);
        if (childAt != null) {
            // Half the item width minus half the switch width lines the two centres up. Example:
            // item 200 and switch 100 give 50, plus the adapter's indicator offset.
            float v = childAt.getWidth() / 2.0f - firstSwitch.getWidth() / 2.0f;
            if (menuAdapter != null) {
                v += menuAdapter.getIndicatorOffset();
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) firstSwitch.getLayoutParams();
            params.setMarginEnd((int) v);
            firstSwitch.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) secondSwitch.getLayoutParams();
            params.setMarginEnd((int) v);
            secondSwitch.setLayoutParams(params);
        }
    }

    /**
     * Always returns true. Clicks within the 500 throttle window are swallowed without changing
     * anything.
     */
    public final boolean onMenuItemClick(int position, MenuBean item, boolean firstClick) {
        if (ClickThrottle.isWithinInterval(500L)) {
            return true;
        }

        switch (item.id) {
            case 1:
                cycleTimer();
                break;
            case 2:
                toggleGrid();
                break;
            case 3:
                toggleTapShutter();
                break;
            case 4:
                cycleQuality();
                break;
            case 5:
                togglePreview();
                break;
        }
        return true;
    }

    public final void togglePreview() {
        boolean preview = CameraSetupStore.isPreviewEnabled();
        CameraSetupStore.setPreviewEnabled(!preview);
    }

    public final void cycleQuality() {
        int quality = nextTwoState(CameraSetupStore.getQuality());
        CameraSetupStore.setQuality(quality);
        // Besides persisting the value, this pushes it to the shared camera state, where quality 1
        // means high quality.
        state.setHighQuality(quality == 1);
    }

    public final void toggleTapShutter() {
        CameraSetupStore.setTapEnabled(!CameraSetupStore.isTapEnabled());
    }

    public final void cycleTimer() {
        CameraSetupStore.setTimer(nextFourState(CameraSetupStore.getTimer()));
    }

    public final void toggleGrid() {
        boolean grid = CameraSetupStore.isGridEnabled();
        CameraSetupStore.setGridEnabled(!grid);
        refreshGrid();
    }

    public final void refreshGrid() {
        boolean grid = CameraSetupStore.isGridEnabled();
        if (grid) {
            addGrid();
        } else {
            removeGrid();
        }
    }

    /**
     * Does nothing if a grid already exists. Otherwise the grid goes directly above the
     * SurfaceView. With size 0 and all four edges constrained to the preview, it follows the
     * preview through every ratio change.
     */
    public final void addGrid() {
        if (gridView != null) {
            return;
        }
        int index = activity.rootLayout.indexOfChild(activity.surfaceView);
        gridView = new CameraGridView(activity);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.startToStart = activity.surfaceView.getId();
        params.endToEnd = activity.surfaceView.getId();
        params.topToTop = activity.surfaceView.getId();
        params.bottomToBottom = activity.surfaceView.getId();
        activity.rootLayout.addView(gridView, index + 1, params);
    }

    /**
     * Does nothing when no grid is shown, so refreshGrid can call it repeatedly.
     */
    public final void removeGrid() {
        if (gridView == null) {
            return;
        }
        activity.rootLayout.removeView(gridView);
        gridView = null;
    }

    public final void syncPreviewSwitch() {
        boolean mEnable = CameraSetupStore.isStableMode();
        // The stored stable-mode flag drives the skin setting of the shared beauty filter.
        state.getBeautyFilter().setSkinEnabled(mEnable);
    }

    public void onCameraModeChanged(int mode) {
    }

    public void onPanelToggled(boolean shown) {
    }

    public void onRecordingChanged(boolean recording) {
    }

}
