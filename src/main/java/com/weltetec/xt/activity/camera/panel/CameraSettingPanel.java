/*
 * Runs the camera settings popup: a horizontal menu row (timer, grid, tap capture, quality) plus
 * an auto-hide switch and a stable-view switch, each backed by a value in CameraPrefs. initMenus
 * runs once from onPanelCreated; it fills the adapter, sends clicks to onMenuItemClick and hooks
 * up both switches. A click changes one pref, applies any side effect (grid overlay, high-quality
 * flag) and reports an event. getMenuIconRes reads the prefs again to choose each item's icon, so
 * icons follow the stored state. Opening the panel resyncs the stable-view switch, and closing it
 * reports the saved flash, quality and facing state.
 */
package com.weltetec.xt.activity.camera.panel;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.MenuBean;
import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.ui.adapter.MenuAdapter;
import com.weltetec.xt.u.CameraPrefs;
import com.weltetec.xt.view.camera.CameraGridView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class CameraSettingPanel extends BasePanel {

    /**
     * Grid overlay placed over the camera view, or null when none is attached; addGridView and
     * removeGridView keep it in step with the root layout, so at most one overlay is ever added by
     * this panel.
     */
    private CameraGridView gridView;

    // views and adapters
    @BindView(R.id.rv_setting_menus)
    SmartRecyclerView rvMenus;
    /**
     * Set in initMenus; alignSwitches checks it for null before reading the item spacing.
     */
    private MenuAdapter menuAdapter;

    @BindView(R.id.switchView)
    SwitchCompat switchView;
    @BindView(R.id.switchStableView)
    SwitchCompat switchStableView;

    public CameraSettingPanel(CameraActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_camera_setting;
    }

    @Override
    protected void attachPanelView() {
        // Width wraps the content, and the panel sits just below the top bar, centred between the
        // parent's start and end edges.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
        lp.topToBottom = activity.clTopBar.getId();
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.rootView.addView(panelView, lp);
    }

    @Override
    public boolean isOutsideTouch(float rawX, float rawY) {
        // A point counts as outside when it lies past any of the four edges, so a point exactly on
        // an edge counts as inside.
        return rawX < panelView.getX() || rawX > panelView.getX() + panelView.getWidth()
                || rawY < panelView.getY() || rawY > panelView.getY() + panelView.getHeight();
    }

    @Override
    protected void onPanelCreated() {
        super.onPanelCreated();

        initMenus();
    }

    /**
     * Chooses an item's icon from the current pref. Timer values 1, 2 and 3 give the 3s, 7s and
     * 10s icons, and any other value, 0 included, gives the plain timer icon. Ids with no case
     * return 0.
     */
    private int getMenuIconRes(MenuBean menuBean) {
        int res = 0;
        switch (menuBean.id) {
            case 1:
                int mode = CameraPrefs.getTimer();
                if (mode == 1) {
                    res = R.drawable.cam_pop_btn_time3s;
                } else if (mode == 2) {
                    res = R.drawable.cam_pop_btn_time7s;
                } else if (mode == 3) {
                    res = R.drawable.cam_pop_btn_time10s;
                } else {
                    res = R.drawable.cam_pop_btn_time;
                }
                break;
            case 2:
                res = CameraPrefs.isGridOn() ? R.drawable.cam_pop_btn_grid_on : R.drawable.cam_pop_btn_grid_off;
                break;
            case 3:
                res = CameraPrefs.isTapCapture() ? R.drawable.cam_pop_btn_tap : R.drawable.cam_pop_btn_snap;
                break;
            case 4:
                // Quality 0 shows the SD icon and any other value shows HD.
                res = CameraPrefs.getQuality() == 0 ? R.drawable.cam_pop_btn_sd : R.drawable.cam_pop_btn_hd;
                break;
            case 5:
                res = CameraPrefs.isBurstOn() ? R.drawable.cam_btn_burst_on : R.drawable.cam_btn_burst_off;
                break;
        }
        return res;
    }

    private void initMenus() {
        // Only ids 1 to 4 are listed; they must match the cases in getMenuIconRes and
        // onMenuItemClick, since the id alone decides an item's icon and action.
        List<MenuBean> items = new ArrayList<>(5);
        items.add(new MenuBean(1, getString(R.string.cam_timer), R.drawable.cam_pop_btn_time));
        items.add(new MenuBean(2, getString(R.string.cam_grid), R.drawable.cam_pop_btn_grid));
        items.add(new MenuBean(3, getString(R.string.cam_tap), R.drawable.cam_pop_btn_grid_2));
        items.add(new MenuBean(4, getString(R.string.cam_quality), R.drawable.cam_pop_btn_quality));

        menuAdapter = new MenuAdapter();
        menuAdapter.setData(items);
        menuAdapter.setIconProvider(this::getMenuIconRes);
        menuAdapter.setItemClickListener(this::onMenuItemClick);

        rvMenus.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // With change animations off, an item refreshed after a click is redrawn in place rather
        // than with the default cross-fade.
        if (rvMenus.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvMenus.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        rvMenus.setAdapter(menuAdapter);
        menuAdapter.bindRecyclerView(rvMenus);

        boolean autoHide = CameraPrefs.isAutoHide();
        switchView.setChecked(autoHide);
        // The auto-hide switch only stores its value and has no other effect in this class.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> CameraPrefs.setAutoHide(isChecked));
        boolean stableView = CameraPrefs.isStableView();
        switchStableView.setChecked(stableView);
        // The pref is written first because applyStableView reads it back instead of taking
        // isChecked.
        switchStableView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CameraPrefs.setStableView(isChecked);
            applyStableView();
        });
        // Must follow setAdapter, because alignSwitches measures a child of the menu list.
        alignSwitches();
    }

    // positions the panel under the "more" button and lines the switches up with the menu items
    private void alignSwitches() {
        FrameLayout fl = (FrameLayout) findView(R.id.fl_setting_panel);
        // The post defers the work until after layout, when widths and positions are known; the
        // isReleased check skips it if the panel was torn down in the meantime.
        fl.post(() -> {
            if (isReleased()) {
                return;
            }

            View iv = activity.moreMenuIv;
            // Starts from the centre of the more button. Example, if dpToPx doubles its input: a
            // button at x=300 with width 40 has centre 320, and in left-to-right layouts 320 − 12
            // − 368 gives −60.
            float x = iv.getX() + iv.getWidth() * 0.5f;
            if (LanguageUtils.isRtl()) {
                x -= ScreenUtils.dpToPx(20);
            } else {
                x -= ScreenUtils.dpToPx(12) * 0.5f;
                x -= ScreenUtils.dpToPx(184);
            }
            fl.setX(x);

            // The fourth menu child is the reference. If it is not laid out, the margins keep
            // their layout values. Example: child width 80, switch width 40 and spacing 10 give 40
            // − 20 + 10 = 30 px end margin, with the int cast dropping any fraction.
            View v = rvMenus.getChildAt(3);
            if (v != null) {
                float x2 = v.getWidth() / 2f - switchView.getWidth() / 2f;

                if (menuAdapter != null) {
                    x2 += menuAdapter.getItemSpacing();
                }

                LinearLayout.LayoutParams paramsLl = (LinearLayout.LayoutParams) switchView.getLayoutParams();
                paramsLl.setMarginEnd((int) x2);
                switchView.setLayoutParams(paramsLl);
                paramsLl = (LinearLayout.LayoutParams) switchStableView.getLayoutParams();
                paramsLl.setMarginEnd((int) x2);
                switchStableView.setLayoutParams(paramsLl);
            }
        });

    }

    /**
     * Reads the stored value so the camera always gets what was saved, whatever the caller's
     * state.
     */
    private void applyStableView() {
        boolean stableView = CameraPrefs.isStableView();
        CameraController.getInstance().setStableView(stableView);
    }

    @Override
    protected void onPanelOpened() {
        super.onPanelOpened();

        // setChecked fires the change listener only when the value differs, so on a mismatch the
        // same value is written back and applyStableView runs again.
        boolean stableView = CameraPrefs.isStableView();
        switchStableView.setChecked(stableView);

        // statistics
        EventReporter.report("cam_setting", "4.6.0");
    }

    @Override
    public void onLockChanged(boolean isLocked) {

    }

    @Override
    public void onSettingChanged() {
        // Reapplies the grid pref, adding or removing the overlay to match.
        updateGridView();
    }

    @Override
    public void onTabChanged(int tab) {
        // do nothing
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // do nothing
    }

    @Override
    public void onPanelClosed() {
        super.onPanelClosed();

        // statistics.
        // FlashMode.
        int flashMode = CameraPrefs.getFlashMode();
        // Judging by the event names, 0 is off, 1 on, 2 auto and 3 always; any other value reports
        // nothing.
        if (flashMode == 0) {
            EventReporter.report("cam_flash_off_save", "4.6.0");
        } else if (flashMode == 1) {
            EventReporter.report("cam_flash_on_save", "4.6.0");
        } else if (flashMode == 3) {
            EventReporter.report("cam_flash_always_save", "4.6.0");
        } else if (flashMode == 2) {
            EventReporter.report("cam_flash_auto_save", "4.6.0");
        }
        // Quality.
        int qua = CameraPrefs.getQuality();
        if (qua == 0) {
            EventReporter.report("cam_savewith_quality_SD", "4.6.0");
        } else if (qua == 1) {
            EventReporter.report("cam_savewith_quality_HD", "4.6.0");
        }
        // Facing and flash mode when in Video mode.
        int cameraFacing = CameraPrefs.getCameraFacing();
        // Only mode 1 reports here. Any quality other than 1 is labelled sd, and any facing other
        // than 0 is labelled rear. The front camera folds flash modes 1–3 into always, while the
        // rear keeps auto apart. Example: quality 1, facing 1, flash 2 gives
        // cam_video_hd_rear_auto_save.
        if (activity.getModeHelper().getMode() == 1) {
            String videoQuality = qua == 1 ? "hd" : "sd";
            String facing = cameraFacing == 0 ? "front" : "rear";
            if (cameraFacing == 0) {
                if (flashMode == 1 || flashMode == 2 || flashMode == 3) {
                    EventReporter.report(String.format("cam_video_%s_%s_always_save", videoQuality, facing), "4.6.0");
                } else {
                    EventReporter.report(String.format("cam_video_%s_%s_off_save", videoQuality, facing), "4.6.0");
                }
            } else {
                if (flashMode == 1 || flashMode == 3) {
                    EventReporter.report(String.format("cam_video_%s_%s_always_save", videoQuality, facing), "4.6.0");
                } else if (flashMode == 2) {
                    EventReporter.report(String.format("cam_video_%s_%s_auto_save", videoQuality, facing), "4.6.0");
                } else {
                    EventReporter.report(String.format("cam_video_%s_%s_off_save", videoQuality, facing), "4.6.0");
                }
            }
        }
    }

    // timer --> grid --> tap --> quality.
    private boolean onMenuItemClick(int position, MenuBean item, boolean longClick) {
        // A click within 500 ms of the last one is dropped but still returns true, so it counts as
        // handled.
        if (ClickThrottle.isFastClick(500L)) {
            return true;
        }
        // Each id runs one handler; an id with no case does nothing.
        switch (item.id) {
            case 1:
                cycleTimer();
                break;
            case 2:
                toggleGrid();
                break;
            case 3:
                toggleTouchCapture();
                break;
            case 4:
                toggleQuality();
                break;
            case 5:
                toggleBurst();
                break;
        }
        return true;
    }

    private void cycleTimer() {
        int timerValue = nextTimerValue(CameraPrefs.getTimer());
        CameraPrefs.setTimer(timerValue);
        logTimerSetting();
    }

    private void toggleGrid() {
        CameraPrefs.setGridOn(!CameraPrefs.isGridOn());
        updateGridView();
        logGridSetting();
    }

    private void toggleTouchCapture() {
        CameraPrefs.setTapCapture(!CameraPrefs.isTapCapture());
        logTouchSetting();
    }

    private void toggleQuality() {
        int value = nextQualityValue(CameraPrefs.getQuality());
        CameraPrefs.setQuality(value);
        // Only value 1 turns high quality on.
        CameraController.setHighQuality(value == 1);
        logQualitySetting();
    }

    private void toggleBurst() {
        CameraPrefs.setBurstOn(!CameraPrefs.isBurstOn());
        logBurstSetting();
    }

    /**
     * Cycles 0→1→2→3→0, and an unknown value restarts at 0. Example: for current value 3, i is 3
     * and (3+1)%4 selects index 0.
     */
    private int nextTimerValue(int currentValue) {
        int[] values = new int[]{0, 1, 2, 3};
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentValue) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * Alternates 0 and 1, and any other value falls back to 0.
     */
    private int nextQualityValue(int currentValue) {
        int[] values = new int[]{0, 1};
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentValue) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    private void updateGridView() {
        if (CameraPrefs.isGridOn()) {
            addGridView();
        } else {
            removeGridView();
        }
    }

    private void addGridView() {
        if (gridView != null) {
            return;
        }
        // Inserting at index+1 draws the grid just above the camera view. Zero sizes with all four
        // edges tied to the camera view make the overlay match its bounds.
        int index = activity.rootView.indexOfChild(activity.cameraSv);
        gridView = new CameraGridView(activity);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, 0);
        lp.startToStart = activity.cameraSv.getId();
        lp.endToEnd = activity.cameraSv.getId();
        lp.topToTop = activity.cameraSv.getId();
        lp.bottomToBottom = activity.cameraSv.getId();
        activity.rootView.addView(gridView, index + 1, lp);
    }

    private void removeGridView() {
        if (gridView == null) {
            return;
        }
        activity.rootView.removeView(gridView);
        // Clearing the field lets a later addGridView attach a fresh overlay.
        gridView = null;
    }

    /**
     * Judging by the event names, timer values 0–3 stand for 0, 3, 7 and 10 seconds; other values
     * report nothing.
     */
    private void logTimerSetting() {
        int timerValue = CameraPrefs.getTimer();
        if (timerValue == 0) {
            EventReporter.report("cam_timer_0", "4.6.0");
        } else if (timerValue == 1) {
            EventReporter.report("cam_timer_3", "4.6.0");
        } else if (timerValue == 2) {
            EventReporter.report("cam_timer_7", "4.6.0");
        } else if (timerValue == 3) {
            EventReporter.report("cam_timer_10", "4.6.0");
        }
    }

    private void logGridSetting() {
        EventReporter.report(CameraPrefs.isGridOn() ? "cam_grid_on" : "cam_grid_off", "4.6.0");
    }

    private void logTouchSetting() {
        EventReporter.report(CameraPrefs.isTapCapture() ? "cam_touch_on" : "cam_touch_off", "4.6.0");
    }

    private void logQualitySetting() {
        int video = CameraPrefs.getQuality();
        if (video == 0) {
            EventReporter.report("cam_quality_SD", "4.6.0");
        } else if (video == 1) {
            EventReporter.report("cam_quality_HD", "4.6.0");
        }
    }

    private void logBurstSetting() {
        if (CameraPrefs.isBurstOn()) {
            EventReporter.report("cam_burst_on", "4.6.0");
        } else {
            EventReporter.report("cam_burst_off", "4.6.0");
        }
    }

}
