/*
 * Camera panel that edits tone settings. Each tone menu in a horizontal list maps a menu id to a
 * stored float in ToneInfo.toneProgress. Picking a menu shows one of two seek bars, and dragging
 * it writes the value back. Each change refreshes the preview, the reset button, the edited marks
 * on menu items and the preset highlight, then pushes the ToneInfo to the tone filter and saves it
 * through the activity. Preset menus replace all values with a preset. Going back restores the
 * activity's saved edit info. All tone state goes through obtainToneInfo, which creates the
 * ToneInfo on first use.
 */
package app.camera.panel;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.helper.CameraEditDataHelper;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.model.camera.ToneInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.SmartLinearLayoutManager;

import app.beauty.menu.FeatureFlags;
import app.beauty.menu.MenuBuilder;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.prefs.CameraStatusStore;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.ToneMenuAdapter;
import app.ui.binding.ToneMenuBinding;
import app.view.BubbleTextFormatter;
import app.util.GeometryUtil;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TonePanel extends ResettablePanel {

    /**
     * Default value for menus that isUnipolarMenu rejects, which use the centered bar. 0.5 is its
     * midpoint.
     */
    private final static float DEFAULT_SINGLE_SIDE_TONE_VALUE = 0.5f;
    /**
     * Default value for menus that isUnipolarMenu accepts, which use the fraction bar.
     */
    private final static float DEFAULT_TWO_SIDE_TONE_VALUE = 0.0f;
    public ToneMenuBinding binding;

    public MenuBean selectedMenu;
    public List<MenuBean> menuBeans;
    public ToneMenuAdapter toneAdapter;
    public ToneInfo toneInfo;
    /**
     * Last ratio mode seen by onModeChange while this panel is current. onShown sets it back to
     * -1, so the next mode call always shows the top bar.
     */
    public int cachedValue = -1;

    /**
     * Shown only for unipolar menus. It lives in the activity's root layout, not in this panel's
     * view.
     */
    public AdjustBubbleSeekBar fractionSeekBar;
    /**
     * Shown for every other menu. It also lives in the activity's root layout.
     */
    public AdjustBubbleSeekBar centeredSeekBar;

    @Override
    public int getLayoutId() {
        return R.layout.panel_camera_tone;
    }

    @Override
    public int getPanelHeight() {
        return ScreenUtils.dpToPx(120);
    }

    public TonePanel(CameraActivity activity) {
        super(activity, "tone");
    }

    @Override
    public void onAttach() {
        super.onAttach();
        initMenuAdapter();
        initSeekBars();
    }

    @Override
    public void onInflated() {
        super.onInflated();
        // initRecyclerLayout reads binding, so it must run after this bind.
        binding = ToneMenuBinding.bind(view);
        initRecyclerLayout();
    }

    public final void initMenuAdapter() {
        menuBeans = new ArrayList<>();
        MenuBuilder.addToneMenus(menuBeans);

        toneAdapter = new ToneMenuAdapter();
        toneAdapter.setProCheckEnabled(true);
        toneAdapter.setEditModeEnabled(true);
        toneAdapter.setItemMargin(10);
        toneAdapter.setListener(menuSelectListener);
        toneAdapter.setData(menuBeans);
    }

    public final void initRecyclerLayout() {
        LinearLayoutManager layoutManager = new SmartLinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        binding.rvToneMenus.setLayoutManager(layoutManager);
        binding.rvToneMenus.setAdapter(toneAdapter);
    }

    /**
     * The argument is a menu id, not a list index. Because this runs from a post, it checks
     * availability again, since the panel may have become unavailable in the meantime.
     */
    private void selectPositionDeferred(int position) {
        if (isUnavailable()) {
            return;
        }

        selectAdapterPosition(position);
    }

    public final void initSeekBars() {
        // The null checks let this run again on a later attach without adding the bars a second
        // time.
        if (activity == null) {
            return;
        }
        // SingleSide seekBar
        if (fractionSeekBar == null) {
            // Width 0 with both left and right constraints stretches the bar across the parent,
            // less its margins. Its top and bottom are tied to the contrast button, so it sits on
            // that button's row.
            fractionSeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            fractionSeekBar.setSeekBarElevation(2);
            fractionSeekBar.setGapSize(ScreenUtils.dpToPx(7));
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftToLeft = 0;
            params.bottomToBottom = activity.contrastButton.getId();
            params.rightToRight = 0;
            params.topToTop = activity.contrastButton.getId();
            // The 63dp gap goes on the right in left-to-right layouts and on the left in RTL, so
            // it always stays at the line's end side.
            if (LanguageUtils.isRtlLocale()) {
                params.leftMargin = ScreenUtils.dpToPx(63);
                params.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                params.leftMargin = ScreenUtils.dpToPx(15);
                params.rightMargin = ScreenUtils.dpToPx(63);
            }
            // Adding the bar to the root layout means hiding this panel's view does not hide it.
            // onAfterHide and updateSeekBarVisibility hide it explicitly.
            activity.rootLayout.addView(fractionSeekBar, params);
            fractionSeekBar.setProgress(100);
            fractionSeekBar.setVisibility(View.INVISIBLE);
            fractionSeekBar.setSeekBarListener(seekBarListener);
        }
        // CenteredSeekBar
        if (centeredSeekBar == null) {
            // Same layout as the fraction bar, so the two bars overlap exactly and only one is
            // shown at a time.
            centeredSeekBar = new AdjustBubbleSeekBar(activity, null, true, true);
            centeredSeekBar.setSeekBarElevation(2);
            centeredSeekBar.setGapSize(ScreenUtils.dpToPx(7));
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftToLeft = 0;
            params.bottomToBottom = activity.contrastButton.getId();
            params.rightToRight = 0;
            params.topToTop = activity.contrastButton.getId();
            if (LanguageUtils.isRtlLocale()) {
                params.leftMargin = ScreenUtils.dpToPx(63);
                params.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                params.leftMargin = ScreenUtils.dpToPx(15);
                params.rightMargin = ScreenUtils.dpToPx(63);
            }
            activity.rootLayout.addView(centeredSeekBar, params);
            centeredSeekBar.setProgress(100);
            centeredSeekBar.setVisibility(View.INVISIBLE);
            centeredSeekBar.setSeekBarListener(seekBarListener);
        }
    }

    @Override
    public void onSelected(int ratio) {
        super.onSelected(ratio);
        // The list uses the light theme when a pro preset is active or when ratio is 0.
        boolean isLight = CameraStatusStore.isProPreset() || ratio == 0;
        if (toneAdapter != null) {
            toneAdapter.setLightTheme(isLight);
        }
    }

    @Override
    public void onReset2() {
        // Clearing the selection first makes resetToneInfo hide both bars, and makes its progress
        // sync do nothing.
        selectedMenu = null;
        resetToneInfo();
    }


    @Override
    public boolean isTipEnabled() {
        return true;
    }

    @Override
    public void onModeChange(int ratio) {
        // The top bar is refreshed only when the mode changes while this panel is current. A
        // repeated call with the same ratio does nothing.
        if (activity != null && activity.currentMenu == this) {
            if (cachedValue == -1) {
                cachedValue = ratio;
                updateTopBarVisibility(true);
            } else if (cachedValue != ratio) {
                cachedValue = ratio;
                updateTopBarVisibility(true);
            }
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        // Forces the onModeChange call below to show the top bar.
        cachedValue = -1;
        if (activity != null) {
            onSelected(activity.getRatio());
            onModeChange(activity.getRatioMode());
        }
        ToneInfo info = obtainToneInfo();
        int menuId = info.menuId;
        if (menuId != 0) {
            // Posted so the menu is selected after the list has laid out. This restores the menu
            // chosen before the panel was hidden.
            selectMenuLater(menuId);
        }
        updateSeekBarVisibility();
        setResetEnabled(!isToneDefault());
        updateEditedMarks();
    }

    @Override
    public void onAfterHide() {
        super.onAfterHide();
        selectedMenu = null;
        // The bars sit outside the panel view, so they must be hidden here by hand.
        fractionSeekBar.setVisibility(View.INVISIBLE);
        centeredSeekBar.setVisibility(View.INVISIBLE);
        updateTopBarVisibility(false);
    }

    @Override
    public void onPhotoSaved() {
        super.onPhotoSaved();
        // A fresh menu list is built, so the report does not depend on the adapter's list.
        ToneInfo toneInfo = obtainToneInfo();
        List<MenuBean> menus = new ArrayList<>();
        MenuBuilder.addToneMenus(menus);
        boolean anyEdited = false;
        for (MenuBean menuBean : menus) {
            if (menuBean == null) {
                continue;
            }
            Float progress = toneInfo.toneProgress.get(menuBean.id);
            if (progress == null) {
                // A menu never touched has no entry and is not reported.
                continue;
            }
            boolean edited = false;
            // A menu counts as edited when its value differs from its default: 0.0 for unipolar
            // menus and 0.5 for the rest. For example, 0.5 on a centered menu is not reported,
            // while 0.62 is.
            float standard = isUnipolarMenu(menuBean.id) ? DEFAULT_TWO_SIDE_TONE_VALUE : DEFAULT_SINGLE_SIDE_TONE_VALUE;
            if (GeometryUtil.isBoxedDifferent(progress, standard)) {
                edited = true;
                anyEdited = true;
            }
            if (edited) {
                EventReporter.reportToneCapture(menuBean.name);
            }
        }
        if (anyEdited) {
            FeatureFlags.toneUsed = true;
        }
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuSelectListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int position, MenuBean item, boolean isClick) {
            if (item == null) {
                // Returning false rejects the selection in the adapter.
                return false;
            }
            if (binding != null) {
                binding.rvToneMenus.smoothScrollToMiddle(position);
            }
            EventReporter.reportAutoSelfieClick(item.name);

            selectedMenu = item;
            // The id is kept in ToneInfo so that onShown and restoreFromEditInfo can select this
            // menu again.
            obtainToneInfo().menuId = selectedMenu.id;

            // Only preset menus change values here. The visibility and sync calls after it then
            // match the bars to the new menu.
            applySelectedDefault();
            updateSeekBarVisibility();
            syncSeekBarProgress();
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean isFromUser) {
            // Changes dropped here are not lost, because onStopTrackingTouch applies the bar's
            // final progress again.
            if (TapGuard.skipFrame()) {
                return;
            }
            applySeekProgress(progress, seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            applySeekProgress(seekBar.getProgress(), seekBar.getMax());
            // Edited marks are recomputed only when the drag ends, not on every step.
            updateEditedMarks();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progressF) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progressF);
        }
    };

    public final void applySeekProgress(int progress, int max) {
        if (selectedMenu == null) {
            return;
        }

        // Unipolar values are progress/max: progress 50 of max 100 stores 0.5. Centered values are
        // 0.5*progress/max + 0.5: progress 40 of max 100 stores 0.7, and progress 0 stores the 0.5
        // default.
        float step;
        if (isUnipolarMenu(selectedMenu.id)) {
            step = 1.0f * progress / max;
        } else {
            step = 0.5f * progress / max + 0.5f;
        }
        obtainToneInfo().toneProgress.put(selectedMenu.id, step);

        requestRefresh();
        // A manual change may no longer match the highlighted preset, so its highlight is cleared
        // if needed.
        deselectIfDefault();
        setResetEnabled(!isToneDefault());
        notifyToneChanged();
    }

    public final void updateSeekBarVisibility() {
        if (!isInflated()) {
            return;
        }
        // At most one bar is visible. Both are hidden when no menu is picked, the panel is
        // unavailable, or a preset is picked, since presets have no slider.
        if (selectedMenu == null || isUnavailable() || isPresetSelected()) {
            fractionSeekBar.setVisibility(View.INVISIBLE);
            centeredSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (isUnipolarMenu(selectedMenu.id)) {
            fractionSeekBar.setVisibility(View.VISIBLE);
            centeredSeekBar.setVisibility(View.INVISIBLE);
        } else {
            fractionSeekBar.setVisibility(View.INVISIBLE);
            centeredSeekBar.setVisibility(View.VISIBLE);
        }
    }

    public final void syncSeekBarProgress() {
        if (!isInflated()) {
            return;
        }
        // This reads the toneInfo field directly, not through obtainToneInfo.
        if (selectedMenu == null || isPresetSelected()) {
            return;
        }
        Float progress = toneInfo.toneProgress.get(selectedMenu.id);
        if (isUnipolarMenu(selectedMenu.id)) {
            if (progress == null) {
                progress = DEFAULT_TWO_SIDE_TONE_VALUE;
            }
            // Inverse of applySeekProgress for the fraction bar. A missing value falls back to
            // 0.0, so the bar starts at its minimum.
            int progressPercent = (int) (progress * fractionSeekBar.getMax());
            fractionSeekBar.setProgress(progressPercent);
        } else {
            if (progress == null) {
                progress = DEFAULT_SINGLE_SIDE_TONE_VALUE;
            }
            progress -= 0.5f;
            // The stored value is moved around 0.5. With an absolute max of 100, a stored 0.7
            // becomes 20. The 1e-5 stops a float product just below a whole number from truncating
            // to the number below.
            int progressPercent = (int) (progress * centeredSeekBar.getAbsoluteMax() + 1e-5f);
            centeredSeekBar.setProgress(progressPercent);
        }
    }

    public final void selectMenuLater(int id) {
        binding.rvToneMenus.post(() -> selectPositionDeferred(id));
    }

    public final void selectAdapterPosition(int position) {
        if (menuBeans == null || toneAdapter == null) {
            return;
        }
        // The value passed in is a menu id, and the adapter looks it up by id.
        toneAdapter.selectById(position);
    }

    public final void updateEditedMarks() {
        if (!isInflated()) {
            return;
        }
        if (!isShown()) {
            return;
        }

        if (menuBeans == null) {
            return;
        }

        ToneInfo toneInfo = obtainToneInfo();
        for (MenuBean menuBean : menuBeans) {
            if (menuBean == null) {
                continue;
            }
            // The old flag is kept so that only items whose mark actually flips get redrawn.
            boolean modified = menuBean.hasEdit;
            menuBean.hasEdit = false;
            Float progress = toneInfo.toneProgress.get(menuBean.id);
            float standard = isUnipolarMenu(menuBean.id) ? DEFAULT_TWO_SIDE_TONE_VALUE : DEFAULT_SINGLE_SIDE_TONE_VALUE;
            // A menu with no stored value never shows as edited.
            if (progress != null && GeometryUtil.isBoxedDifferent(progress, standard)) {
                menuBean.hasEdit = true;
            }
            if (modified != menuBean.hasEdit) {
                toneAdapter.notifyItemChanged(toneAdapter.getPosition(menuBean));
            }
        }
    }

    public final void notifyToneChanged() {
        // Does nothing without state. Otherwise it pushes the current tone, turns rendering on
        // and saves the edit info.
        if (state != null) {
            state.getToneFilter().setToneInfo(obtainToneInfo());
            state.getToneFilter().setEnabled(true);
            activity.saveEditInfo();
        }
    }

    public final void applySelectedDefault() {
        if (selectedMenu == null || !isPresetSelected()) {
            return;
        }

        int type = selectedMenu.id;
        ToneInfo toneInfo = obtainToneInfo();
        // Each preset menu loads its own preset values. For any other preset id the values stay as
        // they are, but the refresh steps below still run.
        if (type == MenuConst.MENU_TONE_PRESET_VIVID) {
            toneInfo.setToDefault(CameraEditDataHelper.tonePresetTwo.instanceCopy());
        } else if (type == MenuConst.MENU_TONE_PRESET_SATURATION) {
            toneInfo.setToDefault(CameraEditDataHelper.tonePresetThree.instanceCopy());
        } else if (type == MenuConst.MENU_TONE_PRESET_EXPO) {
            toneInfo.setToDefault(CameraEditDataHelper.tonePresetFour.instanceCopy());
        }

        updateSeekBarVisibility();
        syncSeekBarProgress();
        requestRefresh();
        updateEditedMarks();
        setResetEnabled(!isToneDefault());
        notifyToneChanged();
    }

    public final void deselectIfDefault() {
        // The adapter's preset item is the highlighted preset, which is separate from
        // selectedMenu.
        MenuBean lastSelectedTone = toneAdapter.getPresetItem();
        if (lastSelectedTone == null) {
            return;
        }

        int id = lastSelectedTone.id;
        ToneInfo embedTone = obtainToneInfo();
        ToneInfo standard = null;
        if (id == MenuConst.MENU_TONE_PRESET_VIVID) {
            standard = CameraEditDataHelper.tonePresetTwo.instanceCopy();
        } else if (id == MenuConst.MENU_TONE_PRESET_SATURATION) {
            standard = CameraEditDataHelper.tonePresetThree.instanceCopy();
        } else if (id == MenuConst.MENU_TONE_PRESET_EXPO) {
            standard = CameraEditDataHelper.tonePresetFour.instanceCopy();
        }
        // While the current values still equal the highlighted preset, the highlight stays. Any
        // difference clears it and redraws that item.
        if (embedTone.isDefault(standard)) {
            return;
        }

        toneAdapter.setPresetItem(null);
        toneAdapter.notifyItemChanged(toneAdapter.getPosition(lastSelectedTone));
    }

    public final void resetToneInfo() {
        obtainToneInfo().setToDefault();
        updateSeekBarVisibility();
        syncSeekBarProgress();
        requestRefresh();
        updateEditedMarks();
        setResetEnabled(false);
        notifyToneChanged();
        // Once values are back to default, a highlighted preset that differs from the defaults
        // loses its highlight. Selection -1 then clears the list selection.
        deselectIfDefault();
        toneAdapter.callSelectPosition(-1);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (state == null) {
            return;
        }

        // The tone filter is off while a finger is down and back on when it lifts, so the preview
        // shows without tone during the press.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            state.getToneFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            state.getToneFilter().setEnabled(true);
        }
    }

    @Override
    public void onEditInfo(CameraEditInfo editInfo) {
        // Hands over the same ToneInfo instance this panel keeps editing.
        editInfo.toneInfo = obtainToneInfo();
    }

    @Override
    public boolean isBlocking() {
        // Nothing blocks when the feature is open or the menus are not built.
        if (menuBeans == null || VipManager.getInstance().isFeatureOpen()) {
            return false;
        }

        boolean result = false;
        Map<Integer, Float> progressMap = obtainToneInfo().toneProgress;
        for (MenuBean menuBean : menuBeans) {
            if (menuBean == null) {
                continue;
            }

            // usedPro is recomputed for each menu the loop reaches.
            menuBean.usedPro = false;
            Float progress = progressMap.get(menuBean.id);
            if (progress == null) {
                // The scan stops at the first menu with no stored value. Later menus keep their
                // earlier usedPro and are not checked.
                break;
            }

            float standard = isUnipolarMenu(menuBean.id) ? DEFAULT_TWO_SIDE_TONE_VALUE : DEFAULT_SINGLE_SIDE_TONE_VALUE;
            // A menu blocks only when it is a pro menu and its value differs from its default. The
            // first such menu ends the scan with true.
            if (GeometryUtil.isBoxedDifferent(progress, standard) && menuBean.proBean()) {
                menuBean.usedPro = true;
            }
            if (menuBean.usedPro) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        if (isInflated() && toneAdapter != null) {
            // Rebinds every item, so pro and edit state shown in the list match the current data.
            toneAdapter.notifyDataSetChanged();
        }
    }

    public final boolean isPresetSelected() {
        return ToneInfo.isPresetTone(selectedMenu);
    }

    public final boolean isToneDefault() {
        ToneInfo toneInfo = obtainToneInfo();
        return toneInfo.isDefault();
    }

    public final ToneInfo obtainToneInfo() {
        // Lazily created, so callers never receive null.
        if (toneInfo == null) {
            toneInfo = new ToneInfo();
        }

        return toneInfo;
    }

    @Override
    public void onBack() {
        restoreFromEditInfo();
    }

    public final void restoreFromEditInfo() {
        if (activity == null) {
            return;
        }

        CameraEditInfo editInfo = activity.getEditInfo();
        // Loads the saved edit info's ToneInfo and pushes it to the filter. Without saved tone
        // info, everything resets to defaults.
        if (editInfo != null && editInfo.toneInfo != null) {
            this.toneInfo = editInfo.toneInfo.instanceCopy();
            notifyToneChanged();
        } else {
            resetToneInfo();
        }

        ToneInfo toneInfo = obtainToneInfo();
        int id = presetIdOf(toneInfo);
        if (id != 0) {
            // First highlights the preset whose values match, then selects the last chosen menu.
            // The menu id selection runs last.
            selectAdapterPosition(id);
        }
        id = toneInfo.menuId;
        if (id != 0) {
            selectAdapterPosition(id);
        }
    }

    public final int presetIdOf(ToneInfo toneInfo) {
        if (toneInfo == null) {
            return 0;
        }

        int id = 0;
        // Presets are checked in a fixed order and the first match wins. Returns 0 when the values
        // match none of them or toneInfo is null.
        if (toneInfo.isDefault(CameraEditDataHelper.tonePresetTwo.instanceCopy())) {
            id = MenuConst.MENU_TONE_PRESET_VIVID;
        } else if (toneInfo.isDefault(CameraEditDataHelper.tonePresetThree.instanceCopy())) {
            id = MenuConst.MENU_TONE_PRESET_SATURATION;
        } else if (toneInfo.isDefault(CameraEditDataHelper.tonePresetFour.instanceCopy())) {
            id = MenuConst.MENU_TONE_PRESET_EXPO;
        }
        return id;
    }

    public final boolean isUnipolarMenu(int id) {
        // Menus listed here store 0..1 on the fraction bar with default 0.0. Every other menu uses
        // the centered bar with default 0.5.
        return id == 1700 || id == MenuConst.MENU_TONE_LARGE
                || id == MenuConst.MENU_TONE_CLARITY || id == MenuConst.MENU_TONE_FADE
                || id == MenuConst.MENU_TONE_DISPERSION || id == MenuConst.MENU_TONE_GLOW;
    }

    public final void updateTopBarVisibility(boolean show) {
        // The contrast button shows only when requested and the panel is shown. Otherwise it is
        // GONE, and the activity then moves its hint to match.
        activity.contrastButton.setVisibility(show && isShown() ? View.VISIBLE : View.GONE);
        activity.updateHintPosition();
    }
}
