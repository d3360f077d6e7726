/*
 * Drives the manual relighting panel of the video editor. A two-entry menu switches between a
 * face-light page with four sliders and an atmosphere page with color, lightness and saturation
 * controls for a left and a right light, while an overlay control view on the video lets the user
 * drag the active light. Every slider tick or drag writes into a small view model, copies it into
 * the RelightManualModel schemes, then asks EditRelightPanel to update its edit info and
 * re-render; loading runs the other way, from the schemes into the view models and then into the
 * widgets. The host must call inflatePanel before showPanel, and attachViews creates the overlay
 * and the two light switches that release removes again. Visibility of the overlay, the top tip
 * and the undo toast depends on the current segment, the relight type reported by EditRelightPanel
 * and whether the selected mode has already been edited.
 */
package com.weltetec.xt.activity.video.panel;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Consumer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.RelightMenuAdapter;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.constant.PanelType;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.helper.RelightColorHelper;
import com.weltetec.xt.manager.TutorialManager;
import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightSource;
import com.weltetec.xt.model.relight3d.face.FaceLightDirectionalLightSource;
import com.weltetec.xt.model.relight3d.face.FaceLightScheme;
import com.weltetec.xt.model.video.relight.AtLightViewModel;
import com.weltetec.xt.model.video.relight.FaceLightViewModel;
import com.weltetec.xt.model.video.relight.RelightManualModel;
import com.weltetec.xt.prefs.TutorialPrefs;
import com.weltetec.xt.render.relight.core.math.LightVectorUtil;
import com.weltetec.xt.render.video.editor.VideoEditor;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ColorUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar2;
import com.weltetec.xt.view.AtLightSwitchView;
import com.weltetec.xt.view.LightSaturationSeekBar;
import com.weltetec.xt.view.RelightColorSeekBar;
import com.weltetec.xt.view.RelightVideoControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RelightManualPanel {
    private final EditRelightPanel relightPanel;
    /**
     * Sign factors applied to light directions both when a scheme is loaded into the view models
     * and when the view models are saved back, so the same triple is used on both sides of the
     * conversion.
     */
    private static final float[] defaultLightDir = new float[]{-1f, 1f, -1f};
    private VideoEditActivity videoActivity;
    private VideoEditor editor;

    private View panelView;
    private Unbinder unbinder;
    /**
     * Bound by ButterKnife in inflatePanel; these widgets stay null until that call.
     */
    @BindView
    SmartRecyclerView menusRv;
    @BindView
    ScrollView faceAdjustPanel;
    @BindView
    ScrollView atmosphereAdjustPanel;

    @BindView
    AdjustSeekBar2 faceMixSeekBar;
    @BindView
    AdjustSeekBar2 faceLightnessSeekBar;
    @BindView
    AdjustSeekBar2 faceVibranceSeekBar;
    @BindView
    AdjustSeekBar2 faceSoftnessSeekBar;

    @BindView
    RelightColorSeekBar atColorSeekBar;
    @BindView
    AdjustSeekBar2 atLightnessSeekBar;
    @BindView
    LightSaturationSeekBar atSaturationSeekBar;

    /**
     * Overlay drawn over the video in the activity's controlLayout; created by addControlView, so
     * most methods check it for null first.
     */
    private RelightVideoControlView controlView;
    /**
     * Selectors for the two atmosphere lights; the left one is selected when created, and
     * isLeftLightSelected reports false while they do not exist.
     */
    private AtLightSwitchView leftLightSwitch;
    private AtLightSwitchView rightLightSwitch;
    /**
     * Every adjustable widget, filled by the two bind methods; used to enable or disable them
     * together during a light drag and to set the clip line on the AdjustSeekBar2 ones.
     */
    private final List<View> seekBarViews = new ArrayList<>();
    private List<MenuBean> menuBeans;
    private RelightMenuAdapter menuAdapter;
    private MenuBean selectedMenu;

    /**
     * Menu id to select on the next selectCurrentMenu; -1 means none, and it goes back to -1 once
     * a matching menu has been selected.
     */
    private int pendingMenuId = -1;
    private RelightManualModel relightModel;
    /**
     * Relight type of the current segment as cached by loadRelightType; -1 until then and after
     * resetPanel. showUndoToastIfNeeded compares it with the live type.
     */
    private int currentRelightType = -1;
    /**
     * Set once an id has been read from the feature intent, so the intent can choose the menu only
     * on one showPanel.
     */
    private boolean intentMenuConsumed = false;

    /**
     * Face slider values as fractions of each seek bar's max plus the dragged light coordinates;
     * saveFaceModel and loadFaceFromScheme convert between this and the face scheme.
     */
    private final FaceLightViewModel faceViewModel = new FaceLightViewModel(0);
    /**
     * Separate color, saturation, lightness and coordinates for the left and right atmosphere
     * lights; which side the widgets edit depends on the selected switch.
     */
    private final AtLightViewModel atViewModel = new AtLightViewModel();

    public RelightManualPanel(VideoEditActivity videoActivity, VideoEditor editor, EditRelightPanel relightPanel) {
        this.videoActivity = videoActivity;
        this.editor = editor;
        this.relightPanel = relightPanel;
    }

    /**
     * Selects the menu whose id was stored by setPendingMenuId and clears the id; if no menu
     * carries that id, the id stays pending for a later call.
     */
    private void selectPendingMenu() {
        if (pendingMenuId < 0) {
            return;
        }
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id != pendingMenuId) {
                continue;
            }
            menuAdapter.selectItem(menuBean);
            pendingMenuId = -1;
            break;
        }
    }

    /**
     * Answers whether the menu list holds an entry with this id; divider entries are skipped so
     * their id never matches, and the answer is false before the menus are built.
     */
    public boolean hasMenuId(int menuId) {
        if (menuBeans == null) {
            return false;
        }
        for (MenuBean menuBean : menuBeans) {
            if (menuBean instanceof DivideMenuBean) {
                continue;
            }
            if (menuBean.id == menuId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-evaluates overlay visibility, the top tip and the undo toast; the undo toast here is not
     * limited by undoToastShown.
     */
    public void refreshOnResume() {
        updateControlVisibility(true);
        updateRelightToast();
        showUndoToastIfNeeded();
    }

    // 3200: face light menu, 3202: atmosphere light menu
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, menuBean, fromUser) -> {
        // The selection is recorded before dispatch because the select methods, updateEditedHint
        // and showUndoToastIfNeeded all read selectedMenu.
        selectedMenu = menuBean;
        switch (menuBean.id) {
            case 3200:
                selectFaceMenu();
                break;
            case 3202:
                selectAtmosphereMenu();
                break;
            default:
                ArgumentChecker.check(false);
                break;
        }
        // Common follow-up for either mode: repositions the overlay lights, updates the switch
        // visibility, applies the hint and may show the undo toast once.
        afterLightChanged();
        return true;
    };

    /**
     * Picks the menu to show: a pending id first, then the previously selected entry, or position
     * 0 (the face menu, per the order in initMenus) when nothing has been selected yet.
     */
    private void selectCurrentMenu() {
        selectPendingMenu();
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        } else {
            menuAdapter.selectItem(selectedMenu);
        }
    }

    /**
     * Fades out the overlay's current light depending on whether the selected mode already has
     * edits in the current segment. With toLightEdit true it fades when the mode was edited (menu
     * and switch changes); with false it fades when the mode was not yet edited (start of a slider
     * drag). Nothing happens without a segment or during playback.
     */
    private void updateEditedHint(boolean toLightEdit) {
        if (relightPanel.currentSegment == null) {
            return;
        }
        if (videoActivity.isPlaying()) {
            return;
        }
        if (toLightEdit) {
            if (selectedMenu.id == 3200 && relightPanel.currentSegment.editInfo.manualModel.hasEditFace) {
                controlView.fadeOutCurrentLight();
            } else if (selectedMenu.id == 3202 && relightPanel.currentSegment.editInfo.manualModel.hasEditAtmosphere) {
                controlView.fadeOutCurrentLight();
            }
        } else {
            if (selectedMenu.id == 3200 && !relightPanel.currentSegment.editInfo.manualModel.hasEditFace) {
                controlView.fadeOutCurrentLight();
            } else if (selectedMenu.id == 3202 && !relightPanel.currentSegment.editInfo.manualModel.hasEditAtmosphere) {
                controlView.fadeOutCurrentLight();
            }
        }
    }

    /**
     * Replaces the model and reloads both view models, the overlay state and the menu flags from
     * it; the edit methods below write into this same instance.
     */
    public void setModel(RelightManualModel relightModel) {
        this.relightModel = relightModel;
        reloadFromModel();
    }

    /**
     * Limits the undo toast from afterLightChanged to once per panel show; resetPanel clears it.
     */
    private boolean undoToastShown;

    public void refreshLightUi() {
        updateRelightToast();
        updateControlVisibility(true);
    }

    public void refreshEffectUi() {
        updateRelightToast();
        updateControlVisibility(true);
    }

    public void refreshAtmosphereUi() {
        updateRelightToast();
        updateControlVisibility(true);
    }

    public void refreshMaskUi() {
        // The top tip is refreshed only for relight type 1 here, while overlay visibility is
        // updated for any type.
        if (relightPanel.currentRelightType() == 1) {
            updateRelightToast();
        }
        updateControlVisibility(true);
    }

    /**
     * Both view models are filled from the schemes before refreshControlState and the menu flags
     * read the model.
     */
    private void reloadFromModel() {
        loadFaceFromScheme();
        loadAtmosphereFromScheme();
        refreshControlState();
        refreshMenuAdapter();
    }

    /**
     * Applies the relight type to the overlay: type 1, treated as manual here, shows the light and
     * face location, any other type hides them. A mode not yet edited stops there; an edited mode
     * fades the light out when paused in manual mode.
     */
    private void refreshControlState() {
        if (controlView == null || relightPanel.currentSegment == null || selectedMenu == null) {
            return;
        }
        boolean isManual = relightPanel.currentRelightType() == 1;
        setControlLightVisible(isManual);
        if (!relightModel.hasEditFace && selectedMenu.id == 3200
                || !relightModel.hasEditAtmosphere && selectedMenu.id == 3202) {
            return;
        }
        if (!videoActivity.isPlaying() && isManual) {
            controlView.fadeOutCurrentLight();
        }
    }

    /**
     * Flags are updated before notifying so the adapter redraws with the new usedPro values; they
     * are still updated when the adapter does not exist yet.
     */
    private void refreshMenuAdapter() {
        updateUsedProFlags();
        if (menuAdapter == null) {
            return;
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Clears usedPro on every entry and sets it only on the atmosphere menu when the model has an
     * atmosphere light effect; returns whether any flag was set, and false when menus or model are
     * missing.
     */
    private boolean updateUsedProFlags() {
        boolean showNew = false;
        if (menuBeans == null || relightModel == null) {
            return showNew;
        }
        for (MenuBean menuBean : menuBeans) {
            menuBean.usedPro = false;
            if (menuBean.id == 3202 && relightModel.hasAtmosphereLightEffect()) {
                menuBean.usedPro = true;
                showNew = true;
            }
        }
        return showNew;
    }

    public void disableSeekBars() {
        setSeekBarsEnabled(false);
    }

    public void enableSeekBars() {
        setSeekBarsEnabled(true);
    }

    public void notifyMenuChanged() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the menu list in display order face (position 0), divider (1), atmosphere (2);
     * consumeIntentMenu and selectCurrentMenu rely on these positions. The adapter keeps a
     * selection and scrolls to it, and the list runs horizontally.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(2);
        menuBeans.add(new MenuBean(3200, getString(R.string.p_relight_face), R.drawable.selector_relight_face_menu, false, "face"));
        menuBeans.add(new DivideMenuBean());
        menuBeans.add(new MenuBean(3202, getString(R.string.p_relight_atmosphere), R.drawable.selector_relight_atmosphere_menu, true, "atmosphere"));

        menuAdapter = new RelightMenuAdapter();
        menuAdapter.setSelectMode(true);
        menuAdapter.setScrollToSelected(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnMenuSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new LinearLayoutManager(videoActivity, RecyclerView.HORIZONTAL, false));
        menusRv.setAdapter(menuAdapter);
    }

    public void showControl() {
        updateControlVisibility(true);
    }

    /**
     * Returns an empty string once the activity reference is null instead of resolving the
     * resource.
     */
    public String getString(int resId) {
        return videoActivity != null ? videoActivity.getResources().getString(resId) : "";
    }

    private void setupFaceControls() {
        bindFaceControls();
    }

    /**
     * Scales and moves the overlay so its render area covers the video display area, reading left
     * and top at indexes 0 and 1 and the opposite corner at 4 and 5. Example: left 100, top 200,
     * corner 1180 and 1920 give a 1080 by 1720 area; with a 540 by 860 render size the scale is 2
     * on both axes, and the translation moves the view center onto the area center (640, 1060).
     */
    public void syncControlToFrame() {
        if (controlView == null) {
            return;
        }
        if (isPanelInvalid()) {
            return;
        }

        // Works on a clone so the display area's own vertex array is not touched here.
        float[] drawRectArr = videoActivity.displayArea.getVertices().clone();
        float left = drawRectArr[0], top = drawRectArr[1], rightBottomX = drawRectArr[4], rightBottomY = drawRectArr[5];
        float width = rightBottomX - left, height = rightBottomY - top;

        int showWidth = controlView.getRenderWidth(), showHeight = controlView.getRenderHeight();
        float transformX = left + width / 2.0f - controlView.getCenterX();
        float transformY = top + height / 2.0f - controlView.getCenterY();
        controlView.setScaleX(width / showWidth);
        controlView.setScaleY(height / showHeight);
        controlView.setTranslationX(transformX);
        controlView.setTranslationY(transformY);
    }

    private void setupAtControls() {
        bindAtControls();
    }

    /**
     * Shows the target page and makes the other INVISIBLE rather than GONE, so both pages keep
     * their layout space.
     */
    private void showOnlyPanel(View targetPanel) {
        faceAdjustPanel.setVisibility(faceAdjustPanel != targetPanel ? View.INVISIBLE : View.VISIBLE);
        atmosphereAdjustPanel.setVisibility(atmosphereAdjustPanel != targetPanel ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * isShown is false when any ancestor is hidden, so this also reflects the GONE set by
     * resetPanel.
     */
    public boolean isPanelShown() {
        return this.panelView != null && this.panelView.isShown();
    }

    /**
     * Returns false only when the activity is alive, the panel has been inflated and the relight
     * panel is showing; the delayed tasks check it because they can run after the panel or
     * activity has gone away.
     */
    public boolean isPanelInvalid() {
        if (videoActivity != null && !videoActivity.isFinishing() && !videoActivity.isDestroyed() && panelView != null) {
            if (relightPanel != null && relightPanel.isShowing()) {
                return false;
            }
        }
        return true;
    }

    private final RelightVideoControlView.ControlListener controlListener = new RelightVideoControlView.ControlListener() {
        @Override
        public void onPressStart() {
            // A press pauses playback, marks the activity as editing, hides the face display
            // through the relight panel, shows the light and locks all sliders until
            // onLightRelease.
            videoActivity.stopVideo();
            videoActivity.setEditing(true);
            relightPanel.onFaceVisibilityChanged(false);
            setControlLightVisible(true);
            setSeekBarsEnabled(false);
        }

        @Override
        public void onPressEnd() {
            // Re-aligns the overlay with the frame once the press ends.
            refreshControlThen(null);
        }

        @Override
        public void onBgLightMove(float x, float y, float z) {

        }

        @Override
        public void onFaceLightMove(float x, float y, float z) {
            // Face drags go to the face view model and are saved and rendered on every move.
            updateFaceCoords(x, y, z);
        }

        @Override
        public void onEyeLightMove(float x, float y, float z) {

        }

        @Override
        public void onLightRelease() {
            // Undoes what onPressStart set: the editing flag, the face display and the slider
            // lock.
            videoActivity.setEditing(false);
            relightPanel.onFaceVisibilityChanged(true);
            setSeekBarsEnabled(true);
        }

        @Override
        public void onLightMove(float x, float y, float z) {
            // Atmosphere drags update whichever light the switches have selected.
            updateAtLightCoords(x, y, z);
        }

        @Override
        public void onDragEnd() {
            // After a drag the relight panel finishes the edit and the menu pro flags are
            // recomputed.
            refreshAfterEdit();
        }
    };

    /**
     * Posts a jump to the bottom of each page not yet scrolled, 10 ms later; the 200 ms smooth
     * scroll to the top from the select methods then runs on that page. Only those top scrolls set
     * the two flags and nothing in this class clears them, so the jump happens only until a page
     * has been scrolled back once.
     */
    private void schedulePanelScroll() {
        if (!facePanelScrolled) {
            faceAdjustPanel.postDelayed(() -> {
                if (isPanelInvalid()) {
                    return;
                }
                faceAdjustPanel.scrollTo(0, faceAdjustPanel.getHeight());
            }, 10);
        }
        if (!atmospherePanelScrolled) {
            atmosphereAdjustPanel.postDelayed(() -> {
                if (isPanelInvalid()) {
                    return;
                }
                atmosphereAdjustPanel.scrollTo(0, atmosphereAdjustPanel.getHeight());
            }, 10);
        }
    }

    /**
     * Set once a page has been scrolled back to the top; while false, showPanel's bottom jump and
     * the select method's top scroll still run for that page.
     */
    private boolean facePanelScrolled;
    private boolean atmospherePanelScrolled;

    /**
     * Hooks the four face sliders to their listeners and registers them for enabling and clipping;
     * runs once per inflation.
     */
    private void bindFaceControls() {
        faceMixSeekBar.setSeekBarListener(faceMixListener);

        faceLightnessSeekBar.setSeekBarListener(faceLightnessListener);

        faceVibranceSeekBar.setSeekBarListener(faceVibranceListener);

        faceSoftnessSeekBar.setSeekBarListener(faceSoftnessListener);

        seekBarViews.add(faceMixSeekBar);
        seekBarViews.add(faceLightnessSeekBar);
        seekBarViews.add(faceVibranceSeekBar);
        seekBarViews.add(faceSoftnessSeekBar);
    }

    /**
     * The color bar reports value changes and operation start and end separately, and the
     * saturation bar uses its own listener type; all three widgets are registered in seekBarViews.
     */
    private void bindAtControls() {
        atColorSeekBar.setThumbResponse(true);
        atColorSeekBar.setOnChangeListener(atColorChangeListener);
        atColorSeekBar.setOnOperationListener(atColorOperationListener);

        atLightnessSeekBar.setSeekBarListener(atLightnessListener);

        atSaturationSeekBar.setOnSeekBarChangedListener(atSaturationListener);

        seekBarViews.add(atColorSeekBar);
        seekBarViews.add(atLightnessSeekBar);
        seekBarViews.add(atSaturationSeekBar);
    }

    /**
     * Used to lock every slider during a light drag and unlock it afterwards.
     */
    private void setSeekBarsEnabled(boolean enabled) {
        for (View view : seekBarViews) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Updates the activity's top tip with a 55 dp offset, only for relight type 1. It passes true
     * when the body detector returns a result for the current time whose first value is 0, the
     * panel is visible, playback is paused, and the current segment is of type 1 with an effective
     * face scheme; any failed condition passes false.
     */
    public void updateRelightToast() {
        if (relightPanel.currentRelightType() != 1) {
            return;
        }
        float[] faceRects = BodyDetector.detect(editor.getCurrentTime());
        videoActivity.setTopTip(faceRects != null && faceRects[0] == 0 && isPanelShown()
                        && !videoActivity.isPlaying() && relightPanel.currentSegment != null
                        && relightPanel.currentSegment.editInfo.manualModel.faceLightScheme.hasEffect()
                        && relightPanel.currentSegment.editInfo.relightType == 1,
                ScreenUtils.dpToPx(55), getString(R.string.relight_manual_toast));
    }

    /**
     * Lets the relight panel finish the edit, then recomputes the pro flags because the edit may
     * have added or removed an atmosphere effect.
     */
    private void refreshAfterEdit() {
        relightPanel.onEditFinished();
        refreshMenuAdapter();
    }

    private void saveChanges() {
        commitRelightChanges();
    }

    /**
     * Caches the segment's type so showUndoToastIfNeeded can later see that the live type moved
     * away from 1; without a segment the old value stays.
     */
    public void loadRelightType() {
        if (relightPanel.currentSegment != null) {
            this.currentRelightType = relightPanel.currentSegment.editInfo.relightType;
        }
    }

    /**
     * Shows the selected light's saturation after a color pick, changing a saturation of exactly 0
     * to 0.5 first, so that light keeps 0.5 from then on; nonzero values pass through unchanged.
     * The bar's end color follows the picked color.
     */
    private void updateSaturation(int color) {
        if (isLeftLightSelected()) {
            atViewModel.leftSat = atViewModel.leftSat == 0 ? 0.5f : atViewModel.leftSat;
            atSaturationSeekBar.setProgress(atViewModel.leftSat);
        } else {
            atViewModel.rightSat = atViewModel.rightSat == 0 ? 0.5f : atViewModel.rightSat;
            atSaturationSeekBar.setProgress(atViewModel.rightSat);
        }
        atSaturationSeekBar.setEndColor(color);
    }

    /**
     * False whenever the switches have not been created, so right-light values are used then.
     */
    private boolean isLeftLightSelected() {
        return leftLightSwitch != null && leftLightSwitch.isSelected();
    }

    /**
     * Showing only enables the light and the face location; hiding also turns the light view off.
     */
    private void setControlLightVisible(boolean visible) {
        if (controlView == null) {
            return;
        }
        if (visible) {
            controlView.setEnableShowLight(true);
            controlView.setShowFaceLoc(true);
        } else {
            controlView.setShowLightView(false);
            controlView.setEnableShowLight(false);
            controlView.setShowFaceLoc(false);
        }
    }

    /**
     * Each switch shows its light's color scaled first by saturation, then by lightness, so both
     * switches follow slider changes.
     */
    private void refreshSwitchColors() {
        if (leftLightSwitch != null) {
            int color = ColorUtils.applyFactor(ColorUtils.applyFactor(atViewModel.leftColor, atViewModel.leftSat), atViewModel.leftLightnessIntensity);
            leftLightSwitch.setLightColor(color);
        }
        if (rightLightSwitch != null) {
            int color = ColorUtils.applyFactor(ColorUtils.applyFactor(atViewModel.rightColor, atViewModel.rightSat), atViewModel.rightLightnessIntensity);
            rightLightSwitch.setLightColor(color);
        }
    }

    /**
     * Shows the undo toast and reveals the overlay when the live relight type is no longer 1 while
     * the cached type is still 1 and the segment's manual model keeps an effect in the selected
     * mode. Example: a segment cached as type 1 with a face effect whose live type has changed,
     * with the face menu selected, shows it; an atmosphere-only effect with the face menu selected
     * does not. Returns whether it was shown.
     */
    private boolean showUndoToastIfNeeded() {
        if (selectedMenu != null && isPanelShown() && relightModel != null) {
            if (relightPanel.currentSegment == null) {
                return false;
            }
            if (relightPanel.currentRelightType() != 1) {
                if (currentRelightType == 1) {
                    if ((relightPanel.currentSegment.editInfo.manualModel.hasFaceLightEffect() && selectedMenu.id == 3200)
                            || (relightPanel.currentSegment.editInfo.manualModel.hasAtmosphereLightEffect() && selectedMenu.id == 3202)) {
                        ToastUtils.show(getString(R.string.p_relight_undo_toast), 0.6f);
                        setControlLightVisible(true);
                        controlView.clearLightAnimation();
                        controlView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps the selected menu to its PanelType; null when nothing or an unknown id is selected.
     */
    PanelType currentLightType() {
        if (selectedMenu == null) {
            return null;
        }
        switch (selectedMenu.id) {
            case 3200:
                return PanelType.FACE_LIGHT;
            case 3202:
                return PanelType.ATMOSPHERE_LIGHT;
        }
        return null;
    }

    /**
     * Shows the tutorial for the selected mode once; the shown flag is stored only when the
     * activity reports that it displayed the tutorial, so a tutorial not displayed is offered
     * again next time. The group id is "tutorials_" plus the type name.
     */
    private void showTutorialIfNeeded() {
        PanelType panelType = currentLightType();
        if (panelType == null) {
            return;
        }
        if (TutorialPrefs.isShown(panelType.getTutorialKey())) {
            return;
        }
        String tutorialGroupId = "tutorials_" + panelType.getTypeName();
        if (videoActivity.showTutorial(TutorialManager.getTutorial(panelType), tutorialGroupId)) {
            TutorialPrefs.setShown(panelType.getTutorialKey());
        }
    }

    /**
     * Writes both atmosphere lights from the view model into the scheme and commits. On the first
     * edit of the mode one light is given intensity 0.3: left 0.6 with right 0 sets right to 0.3;
     * left 0 with right nonzero sets left to 0.3; a nonzero left sets right to 0.3 whatever right
     * was; both 0 stay 0. The widgets are then resynced so they show the forced value.
     */
    private void saveAtmosphereModel() {
        if (relightModel == null) {
            return;
        }
        if (!relightModel.hasEditAtmosphere) {
            if (atViewModel.leftLightnessIntensity != 0) {
                atViewModel.rightLightnessIntensity = 0.3f;
            } else if (atViewModel.rightLightnessIntensity != 0) {
                atViewModel.leftLightnessIntensity = 0.3f;
            }
            syncAtControlsFromModel();
        }
        AtmosphereLightScheme scheme = relightModel.atmosphereLightScheme;
        scheme.disabled = false;
        scheme.leftLightSource.intensity = atViewModel.leftLightnessIntensity;
        // Coordinates are copied before scaling, so the view model arrays that later drags write
        // into are never handed to scale.
        float[] leftLightCoord = Arrays.copyOf(atViewModel.leftCoordinates, atViewModel.leftCoordinates.length);
        scheme.leftLightSource.faceLightDir = LightVectorUtil.scale(leftLightCoord, -1f, 1f, -1f);
        scheme.leftLightSource.ambientLightDir = LightVectorUtil.scale(leftLightCoord, -1f, 1f, -1f);
        scheme.leftLightSource.oriColor = ColorUtils.toColorArray(atViewModel.leftColor);
        // The picked color is kept as oriColor and color is that color with the saturation
        // applied; loadAtmosphereFromScheme reads saturation back from color and the picked color
        // from oriColor.
        scheme.leftLightSource.color = RelightColorHelper.applySaturation(scheme.leftLightSource.oriColor, atViewModel.leftSat);
        scheme.rightLightSource.intensity = atViewModel.rightLightnessIntensity;
        float[] rightLightCoord = Arrays.copyOf(atViewModel.rightCoordinates, atViewModel.rightCoordinates.length);
        scheme.rightLightSource.faceLightDir = LightVectorUtil.scale(rightLightCoord, -1f, 1f, -1f);
        scheme.rightLightSource.ambientLightDir = LightVectorUtil.scale(rightLightCoord, -1f, 1f, -1f);
        scheme.rightLightSource.oriColor = ColorUtils.toColorArray(atViewModel.rightColor);
        scheme.rightLightSource.color = RelightColorHelper.applySaturation(scheme.rightLightSource.oriColor, atViewModel.rightSat);
        // Marking the mode as edited stops the 0.3 default on later saves and lets the overlay be
        // shown for this mode.
        relightModel.hasEditAtmosphere = true;
        commitRelightChanges();
    }

    /**
     * Selects a menu requested by the feature intent's "relightVideoManualId" entry, at most once.
     * Only an Integer value of 0 or more counts; the consumed flag is set as soon as such an id is
     * read, even if its position is then not found. A position of 0 or below returns false,
     * letting showPanel fall back to selectCurrentMenu, whose default is position 0 anyway.
     */
    private boolean consumeIntentMenu() {
        if (intentMenuConsumed) {
            return false;
        }
        if (videoActivity.editMedia == null) {
            return false;
        }
        if (videoActivity.editMedia.featureIntent == null) {
            return false;
        }
        if (videoActivity.editMedia.featureIntent.panelMap != null) {
            Object idObj = videoActivity.editMedia.featureIntent.panelMap.get("relightVideoManualId");
            int id = -1;
            if (idObj instanceof Integer) {
                id = (int) idObj;
            }
            if (id < 0) {
                return false;
            }
            intentMenuConsumed = true;
            Pair result = menuAdapter.findPositionById(id);
            if (result == null || (int) result.first <= 0) {
                return false;
            }
            menuAdapter.callSelectPosition((int) result.first);
            return true;
        }
        return false;
    }

    /**
     * Smooth-scrolls the face page to the top 200 ms later, after showPanel's 10 ms bottom jump,
     * and only the first time; the delayed task exits if the panel has become invalid meanwhile.
     */
    private void scrollFacePanelToTop() {
        ThreadUtils.runUiDelayed(() -> {
            if (isPanelInvalid()) {
                return;
            }
            if (!facePanelScrolled) {
                facePanelScrolled = true;
                faceAdjustPanel.smoothScrollTo(0, 0);
            }
        }, 200);
    }

    /**
     * Same as the face page, using the atmosphere page and its own flag.
     */
    private void scrollAtmospherePanelToTop() {
        ThreadUtils.runUiDelayed(() -> {
            if (isPanelInvalid()) {
                return;
            }
            if (!atmospherePanelScrolled) {
                atmospherePanelScrolled = true;
                atmosphereAdjustPanel.smoothScrollTo(0, 0);
            }
        }, 200);
    }

    /**
     * Does nothing without an editor; otherwise aligns the overlay with the frame and then runs
     * the callback with null, so callers act on an aligned overlay.
     */
    private void refreshControlThen(Consumer<Object> run) {
        if (editor == null) {
            return;
        }
        syncControlToFrame();
        if (run != null) run.accept(null);
    }


    // face light view

    private void updateFaceControl() {
        // The face light point defaults to the center (0.5, 0.5) and is moved to the view model's
        // x and y only when it reports adjusted coordinates.
        RelightVideoControlView.LightPoint faceLightPos = RelightVideoControlView.LightPoint.create(new PointF(0.5f, 0.5f), 0.5f,
                new PointF(0.5f, 0.5f), Color.parseColor("#735DF0"));
        if (faceViewModel.isAdjustCoordinates()) {
            faceLightPos.lightPoint = new PointF(faceViewModel.coordinates[0], faceViewModel.coordinates[1]);
        }
        controlView.setFacePos(faceLightPos);
        controlView.setRelightMode(1);
    }

    /**
     * z is stored as well; it reaches the scheme through saveFaceModel, while the overlay only
     * uses x and y.
     */
    private void updateFaceCoords(float x, float y, float z) {
        faceViewModel.coordinates[0] = x;
        faceViewModel.coordinates[1] = y;
        faceViewModel.coordinates[2] = z;
        saveFaceModel();
    }

    /**
     * Each face slider listener follows the same cycle: start marks editing, asks the relight
     * panel for a new segment and applies the hint; each progress tick stores progress divided by
     * max and saves, so rendering follows the drag; finish clears editing, updates overlay
     * visibility and finishes the edit. Example: progress 30 of max 100 stores 0.3.
     */
    private final AdjustSeekBar2.AdjustListener faceMixListener = new AdjustSeekBar2.AdjustListener() {
        @Override
        public void onAdjustProgress(AdjustSeekBar2 seekBar, int p, boolean fromUser) {
            faceViewModel.mixIntensity = p / (float) seekBar.getMax();
            saveFaceModel();
        }

        @Override
        public void onAdjustStart(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(true);
            relightPanel.addNewSegment();
            updateEditedHint(false);
        }

        @Override
        public void onAdjustFinished(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(false);
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    private final AdjustSeekBar2.AdjustListener faceLightnessListener = new AdjustSeekBar2.AdjustListener() {
        @Override
        public void onAdjustProgress(AdjustSeekBar2 seekBar, int p, boolean fromUser) {
            faceViewModel.lightnessIntensity = p / (float) seekBar.getMax();
            saveFaceModel();
        }

        @Override
        public void onAdjustStart(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(true);
            relightPanel.addNewSegment();
            updateEditedHint(false);
        }

        @Override
        public void onAdjustFinished(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(false);
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    private final AdjustSeekBar2.AdjustListener faceVibranceListener = new AdjustSeekBar2.AdjustListener() {
        @Override
        public void onAdjustProgress(AdjustSeekBar2 seekBar, int p, boolean fromUser) {
            faceViewModel.vibranceIntensity = p / (float) seekBar.getMax();
            saveFaceModel();
        }

        @Override
        public void onAdjustStart(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(true);
            relightPanel.addNewSegment();
            updateEditedHint(false);
        }

        @Override
        public void onAdjustFinished(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(false);
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    private final AdjustSeekBar2.AdjustListener faceSoftnessListener = new AdjustSeekBar2.AdjustListener() {
        @Override
        public void onAdjustProgress(AdjustSeekBar2 seekBar, int p, boolean fromUser) {
            faceViewModel.softnessIntensity = p / (float) seekBar.getMax();
            saveFaceModel();
        }

        @Override
        public void onAdjustStart(AdjustSeekBar2 seekBar) {
            // Same steps as the other face listeners, with setEditing(true) called after the
            // segment is added instead of before.
            relightPanel.addNewSegment();
            updateEditedHint(false);
            videoActivity.setEditing(true);
        }

        @Override
        public void onAdjustFinished(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(false);
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    /**
     * Copies the face view model into the selected face scheme and commits; does nothing without a
     * model or a selected scheme. Only the first light source of the scheme is written.
     */
    private void saveFaceModel() {
        if (relightModel == null || relightModel.selectedFaceLightScheme() == null) {
            return;
        }
        // face light
        FaceLightScheme scheme = relightModel.selectedFaceLightScheme();
        scheme.disabled = false;
        scheme.blendPercentage = faceViewModel.mixIntensity;
        scheme.vibrance = faceViewModel.vibranceIntensity;
        FaceLightDirectionalLightSource faceLight = scheme.lightSourceArray.get(0);
        // The 0–1 slider value is spread over 0.5 to 1.7 by GeometryUtil.lerp; loadFaceFromScheme
        // maps the intensity back with mapRange over the same bounds.
        faceLight.intensity = GeometryUtil.lerp(faceViewModel.lightnessIntensity, 0.5f, 1.7f);
        faceLight.softness = faceViewModel.softnessIntensity;
        faceLight.dir = LightVectorUtil.multiply(faceViewModel.coordinates, defaultLightDir);
        // Flagging the face mode as edited changes the overlay visibility and hint decisions that
        // check hasEditFace.
        relightModel.hasEditFace = true;
        // The tip depends on the face scheme having an effect, which this save may change.
        updateRelightToast();
        commitRelightChanges();
    }

    /**
     * Every edit path ends here: the relight panel updates its edit info first, then a render is
     * requested, so the render sees the new values.
     */
    private void commitRelightChanges() {
        relightPanel.updateEditInfo();
        relightPanel.requestRender();
    }

    /**
     * Inverse of the slider listeners: each fraction times the bar's max, truncated by the int
     * cast, e.g. 0.337 with max 100 gives 33; setProgressInternal is called with false.
     */
    private void syncFaceControlsFromModel() {
        int progress = (int) (faceViewModel.mixIntensity * faceMixSeekBar.getMax());
        faceMixSeekBar.setProgressInternal(progress, false);
        progress = (int) (faceViewModel.lightnessIntensity * faceLightnessSeekBar.getMax());
        faceLightnessSeekBar.setProgressInternal(progress, false);
        progress = (int) (faceViewModel.vibranceIntensity * faceVibranceSeekBar.getMax());
        faceVibranceSeekBar.setProgressInternal(progress, false);
        progress = (int) (faceViewModel.softnessIntensity * faceSoftnessSeekBar.getMax());
        faceSoftnessSeekBar.setProgressInternal(progress, false);
    }

    /**
     * Redraws the overlay lights for the selected mode; other ids are ignored.
     */
    private void refreshControlForMenu() {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 3200:
                updateFaceControl();
                break;
            case 3202:
                updateAtLightControl();
                break;
        }
    }

    // at view

    private void updateAtLightControl() {
        // Both atmosphere lights are handed to the overlay in left, right order, and the active
        // index 0 or 1 follows the selected switch.
        if (controlView == null) {
            return;
        }
        RelightVideoControlView.LightPoint leftLightPos = RelightVideoControlView.LightPoint.create(new PointF(0.5f, 0.5f), 0.5f,
                new PointF(atViewModel.leftCoordinates[0], atViewModel.leftCoordinates[1]), Color.parseColor("#735DF0"));
        RelightVideoControlView.LightPoint rightLightPos = RelightVideoControlView.LightPoint.create(new PointF(0.5f, 0.5f), 0.5f,
                new PointF(atViewModel.rightCoordinates[0], atViewModel.rightCoordinates[1]), Color.parseColor("#735DF0"));

        controlView.setAtLightPoss(Arrays.asList(leftLightPos, rightLightPos));
        controlView.setRelightMode(4);
        controlView.setAtLightIndex(isLeftLightSelected() ? 0 : 1);
    }

    /**
     * The drag coordinates go to the selected light only, then both lights are saved.
     */
    private void updateAtLightCoords(float x, float y, float z) {
        if (isLeftLightSelected()) {
            atViewModel.leftCoordinates[0] = x;
            atViewModel.leftCoordinates[1] = y;
            atViewModel.leftCoordinates[2] = z;
        } else {
            atViewModel.rightCoordinates[0] = x;
            atViewModel.rightCoordinates[1] = y;
            atViewModel.rightCoordinates[2] = z;
        }
        saveAtmosphereModel();
    }

    /**
     * A color pick stores the color for the selected light, normalises its saturation, recolors
     * the switches and saves; unlike the saturation listener there is no fromUser check here.
     */
    private final RelightColorSeekBar.ChangeListener atColorChangeListener = (RelightColorSeekBar view, int color, boolean fromUser) -> {
        if (isLeftLightSelected()) {
            atViewModel.leftColor = color;
        } else {
            atViewModel.rightColor = color;
        }
        updateSaturation(color);
        refreshSwitchColors();
        saveAtmosphereModel();
    };

    /**
     * Start opens a new segment and applies the hint; end updates overlay visibility and finishes
     * the edit. Unlike the slider listeners it does not change the editing flag.
     */
    private final RelightColorSeekBar.OperationListener atColorOperationListener = new RelightColorSeekBar.OperationListener() {
        @Override
        public void onOperationStart(RelightColorSeekBar seekBar, int p) {
            relightPanel.addNewSegment();
            updateEditedHint(false);
        }

        @Override
        public void onOperationEnd(RelightColorSeekBar seekBar, int p) {
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    /**
     * Lightness is stored per light as progress over max and saved on each tick; the switches are
     * recolored at start, on every tick and at the end.
     */
    private final AdjustSeekBar2.AdjustListener atLightnessListener = new AdjustSeekBar2.AdjustListener() {
        @Override
        public void onAdjustProgress(AdjustSeekBar2 seekBar, int p, boolean fromUser) {
            if (isLeftLightSelected()) {
                atViewModel.leftLightnessIntensity = p / (float) seekBar.getMax();
            } else {
                atViewModel.rightLightnessIntensity = p / (float) seekBar.getMax();
            }
            saveAtmosphereModel();
            refreshSwitchColors();
        }

        @Override
        public void onAdjustStart(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(true);
            relightPanel.addNewSegment();
            refreshSwitchColors();
            updateEditedHint(false);
        }

        @Override
        public void onAdjustFinished(AdjustSeekBar2 seekBar) {
            videoActivity.setEditing(false);
            refreshSwitchColors();
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    private final LightSaturationSeekBar.OnSeekBarChangedListener atSaturationListener = new LightSaturationSeekBar.OnSeekBarChangedListener() {
        @Override
        public void onProgressChanged(LightSaturationSeekBar seekBar, int progress, boolean fromUser) {
            // Changes that report fromUser false, such as programmatic progress updates, are
            // ignored; only user drags write the saturation.
            if (!fromUser) return;
            if (isLeftLightSelected()) {
                // The bar's own progress is stored directly as the saturation, the same scale that
                // the 0.5 default in updateSaturation uses.
                atViewModel.leftSat = seekBar.getProgress();
            } else {
                atViewModel.rightSat = seekBar.getProgress();
            }
            saveAtmosphereModel();
            refreshSwitchColors();
        }

        @Override
        public void onStartTrackingTouch(LightSaturationSeekBar seekBar, int progress) {
            videoActivity.setEditing(true);
            relightPanel.addNewSegment();
            updateEditedHint(false);
        }

        @Override
        public void onStopTrackingTouch(LightSaturationSeekBar seekBar, int progress) {
            videoActivity.setEditing(false);
            updateControlVisibility(true);
            refreshAfterEdit();
        }
    };

    /**
     * Pushes the selected light's values into the three atmosphere widgets, starting from the
     * right light and switching to the left when it is selected. Lightness is converted like the
     * face sliders, e.g. 0.3 with max 100 gives 30.
     */
    private void syncAtControlsFromModel() {
        float intensity = atViewModel.rightLightnessIntensity;
        float sat = atViewModel.rightSat;
        int color = atViewModel.rightColor;
        if (isLeftLightSelected()) {
            intensity = atViewModel.leftLightnessIntensity;
            sat = atViewModel.leftSat;
            color = atViewModel.leftColor;
        }
        atSaturationSeekBar.setEndColor(color);
        atSaturationSeekBar.setProgress(sat);
        int progress = (int) (intensity * atLightnessSeekBar.getMax());
        atLightnessSeekBar.setProgressInternal(progress, false);
        atColorSeekBar.applyColor(color, false);
    }

    /**
     * Clicking the already selected switch does nothing; otherwise selection moves, the overlay
     * and widgets switch to that light and the hint is reapplied.
     */
    private final View.OnClickListener leftSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (leftLightSwitch.isSelected()) {
                return;
            }
            leftLightSwitch.setSelected(true);
            rightLightSwitch.setSelected(false);
            updateAtLightControl();
            syncAtControlsFromModel();
            updateEditedHint(true);
        }
    };

    private final View.OnClickListener rightSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rightLightSwitch.isSelected()) {
                return;
            }
            leftLightSwitch.setSelected(false);
            rightLightSwitch.setSelected(true);
            updateAtLightControl();
            syncAtControlsFromModel();
            updateEditedHint(true);
        }
    };

    /**
     * Fills the face view model from the model's face scheme, or from a fresh default scheme when
     * there is none. Widgets and overlay are updated only while the face menu is selected and the
     * panel is shown; otherwise they get the values on the next selectFaceMenu.
     */
    private void loadFaceFromScheme() {
        FaceLightScheme scheme = (relightModel == null || relightModel.faceLightScheme == null) ? FaceLightScheme.makeVideoDefaultOne() : relightModel.faceLightScheme;
        FaceLightDirectionalLightSource faceLight = scheme.lightSourceArray.get(0);
        faceViewModel.disable = scheme.disabled;
        faceViewModel.mixIntensity = scheme.blendPercentage;
        faceViewModel.vibranceIntensity = scheme.vibrance;
        faceViewModel.lightnessIntensity = GeometryUtil.mapRange(faceLight.intensity, 0.5f, 1.7f, 0f, 1f);
        faceViewModel.softnessIntensity = faceLight.softness;
        // The stored direction gets the same (-1, 1, -1) factors that saveFaceModel applies.
        faceViewModel.setCoordinates(LightVectorUtil.multiply(faceLight.dir, defaultLightDir));
        if (selectedMenu != null && selectedMenu.id == 3200 && isPanelShown()) {
            syncFaceControlsFromModel();
            updateFaceControl();
        }
    }

    /**
     * Fills both atmosphere lights of the view model from the scheme or a default one. Saturation
     * is recovered from the saturated color while the widget color comes from oriColor, mirroring
     * saveAtmosphereModel; widgets, switch colors and overlay are refreshed only while the
     * atmosphere menu is selected and the panel is shown.
     */
    private void loadAtmosphereFromScheme() {
        AtmosphereLightScheme scheme = (relightModel == null || relightModel.atmosphereLightScheme == null) ? AtmosphereLightScheme.makeVideoDefaultOne() : relightModel.atmosphereLightScheme;
        atViewModel.softnessIntensity = scheme.softness;
        AtmosphereLightSource leftLight = scheme.leftLightSource;
        atViewModel.leftSat = RelightColorHelper.getSaturation(leftLight.color);
        atViewModel.leftColor = ColorUtils.toColorInt(leftLight.oriColor);
        atViewModel.leftLightnessIntensity = leftLight.intensity;
        // Directions come from faceLightDir; saveAtmosphereModel writes the same value to
        // ambientLightDir, which is not read back here.
        atViewModel.setLeftCoordinates(LightVectorUtil.multiply(leftLight.faceLightDir, defaultLightDir));

        AtmosphereLightSource rightLight = scheme.rightLightSource;
        atViewModel.rightSat = RelightColorHelper.getSaturation(rightLight.color);
        atViewModel.rightColor = ColorUtils.toColorInt(rightLight.oriColor);
        atViewModel.rightLightnessIntensity = rightLight.intensity;
        atViewModel.setRightCoordinates(LightVectorUtil.multiply(rightLight.faceLightDir, defaultLightDir));
        if (selectedMenu != null && selectedMenu.id == 3202 && isPanelShown()) {
            syncAtControlsFromModel();
            refreshSwitchColors();
            updateAtLightControl();
        }
    }

    /**
     * INVISIBLE keeps the switches laid out; the null checks cover the time before attachViews and
     * after release.
     */
    private void setSwitchVisibility(boolean visible) {
        if (leftLightSwitch != null) {
            leftLightSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (rightLightSwitch != null) {
            rightLightSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateControlVisibility(boolean visible) {
        applyControlVisibility(visible, false);
    }

    /**
     * The overlay may be shown only while the panel is visible and the selected mode has been
     * edited in the current segment; otherwise it is hidden whatever was asked. With showIfReady,
     * a change to visible first realigns the overlay with the frame and only then shows it;
     * otherwise visibility is set directly. Nothing happens before the overlay exists or without a
     * segment.
     */
    private void applyControlVisibility(boolean visible, boolean showIfReady) {
        if (controlView == null || relightPanel.currentSegment == null) {
            return;
        }
        boolean canShow = isPanelShown() && (selectedMenu.id != 3200
                || relightPanel.currentSegment.editInfo.manualModel.hasEditFace) && (selectedMenu.id != 3202 || relightPanel.currentSegment.editInfo.manualModel.hasEditAtmosphere);
        if (canShow) {
            boolean shownStateChanged = controlView.isShown() != visible;
            if (showIfReady && shownStateChanged && visible) {
                refreshControlThen((result) -> controlView.setVisibility(View.VISIBLE));
            } else {
                controlView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
            return;
        }
        controlView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the panel with GONE along with the overlay and switches, and forgets the undo toast
     * state and the cached relight type, so the undo toast can appear again only after
     * loadRelightType caches type 1 again.
     */
    void resetPanel() {
        panelView.setVisibility(View.GONE);
        updateControlVisibility(false);
        setSwitchVisibility(false);
        setPanelActive(false);
        undoToastShown = false;
        currentRelightType = -1;
    }

    private void setPanelActive(boolean active) {
        // noop
    }

    /**
     * Detaches the overlay; a later attachViews creates a fresh one because addControlView checks
     * for null.
     */
    private void removeControlView() {
        if (controlView != null) {
            videoActivity.controlLayout.removeView(controlView);
            controlView = null;
        }
    }

    private void removeSwitchViews() {
        if (leftLightSwitch != null) {
            videoActivity.rootView.removeView(leftLightSwitch);
            leftLightSwitch = null;
        }
        if (rightLightSwitch != null) {
            videoActivity.rootView.removeView(rightLightSwitch);
            rightLightSwitch = null;
        }
    }

    public void onPanelHiddenHook() {
    }

    /**
     * Inflates at most once and keeps the view; binding and initPanelViews run only on that first
     * call, so listeners and seekBarViews are set up once. The panel starts GONE until showPanel.
     */
    View inflatePanel() {
        if (panelView != null) {
            return panelView;
        }
        panelView = LayoutInflater.from(videoActivity).inflate(R.layout.panel_video_relight_manual, null);
        panelView.setVisibility(View.GONE);
        unbinder = ButterKnife.bind(this, panelView);
        initPanelViews();
        return panelView;
    }

    /**
     * Bottom jumps are scheduled, the panel is made visible before a menu is selected so the
     * isPanelShown checks on the selection path can pass, the intent menu is preferred over the
     * current one, then the current values are committed and the tip and overlay refreshed.
     */
    void showPanel() {
        schedulePanelScroll();
        panelView.setVisibility(View.VISIBLE);
        if (!consumeIntentMenu()) {
            selectCurrentMenu();
        }
        setPanelActive(true);
        saveChanges();
        updateRelightToast();
        updateControlVisibility(true);
    }

    /**
     * Hands the back action to the relight panel, then finishes the edit only if a segment is
     * still current afterwards.
     */
    @OnClick
    public void clickRelightManualBack() {
        relightPanel.onManualBack();
        if (relightPanel.currentSegment != null) {
            refreshAfterEdit();
        }
    }

    void unbindViews() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * Full teardown: hides everything, removes overlay and switches from the activity layouts and
     * forgets the selection, so the next show starts at position 0 unless a pending or intent id
     * applies.
     */
    void release() {
        resetPanel();
        removeControlView();
        removeSwitchViews();
        setPanelActive(false);
        selectedMenu = null;
    }

    /**
     * Creates the overlay and the two switches when missing; both steps leave existing views
     * alone.
     */
    void attachViews() {
        addControlView();
        addSwitchViews();
    }

    void applyControlRefresh() {
        refreshControlThen(null);
    }

    void scheduleControlRefresh() {
        refreshControlThen(null);
    }

    /**
     * The stored id is applied by the next selectCurrentMenu, which showPanel calls when the
     * intent does not choose a menu.
     */
    public void setPendingMenuId(int id) {
        this.pendingMenuId = id;
    }

    public void refreshLightState() {
        updateControlVisibility(true);
        updateRelightToast();
        showUndoToastIfNeeded();
    }

    /**
     * Menus and both pages are wired before the clip line is set, because the clip loop reads the
     * seekBarViews filled by the bind methods.
     */
    private void initPanelViews() {
        initMenus();
        setupFaceControls();
        setupAtControls();
        updateSeekBarMaxClip();
    }

    /**
     * The clip line is the screen bottom of the video thumbnail bar, measured at inflation: a bar
     * at y 1500 with height 120 gives 1620. Only AdjustSeekBar2 widgets receive it.
     */
    private void updateSeekBarMaxClip() {
        int maxClipY = ScreenUtils.getLocationOnScreen(videoActivity.videoThumbnailBar)[1] + videoActivity.videoThumbnailBar.getHeight();
        for (View view : seekBarViews) {
            if (view instanceof AdjustSeekBar2) {
                ((AdjustSeekBar2) view).setMaxClipY(maxClipY);
            }
        }
    }

    /**
     * The overlay fills controlLayout, is given the layout size, the player's video size, the
     * activity's transform helper and the drag listener, and starts INVISIBLE until
     * applyControlVisibility allows it.
     */
    private void addControlView() {
        if (controlView == null) {
            controlView = new RelightVideoControlView(videoActivity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.TOP;
            videoActivity.controlLayout.addView(controlView, layoutParams);
            Size size = editor.getPlayer().getVideoSize();
            controlView.setTransformHelper(videoActivity.getTransformHelper());
            controlView.setSizes(videoActivity.controlLayout.getWidth(), videoActivity.controlLayout.getHeight(), size.getWidth(), size.getHeight());
            controlView.setControlListener(controlListener);
            controlView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both switches are pinned to both horizontal edges of the parent, hence centered, 11 dp above
     * the bottom bar, then shifted 25 dp left and right so they sit side by side. The left one
     * starts selected, which isLeftLightSelected relies on.
     */
    private void addSwitchViews() {
        if (leftLightSwitch != null) {
            return;
        }
        leftLightSwitch = new AtLightSwitchView(videoActivity, true);
        leftLightSwitch.setImageResource(R.drawable.selector_relight_atmosphere_left);
        leftLightSwitch.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 0 is the parent id
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.bottomToTop = videoActivity.bottomBar.getId();
        lp.bottomMargin = ScreenUtils.dpToPx(11);
        leftLightSwitch.setTranslationX(ScreenUtils.dpToPx(-25));
        videoActivity.rootView.addView(leftLightSwitch, lp);

        rightLightSwitch = new AtLightSwitchView(videoActivity, false);
        rightLightSwitch.setImageResource(R.drawable.selector_relight_atmosphere_right);
        rightLightSwitch.setVisibility(View.INVISIBLE);
        lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.bottomToTop = videoActivity.bottomBar.getId();
        lp.bottomMargin = ScreenUtils.dpToPx(11);
        rightLightSwitch.setTranslationX(ScreenUtils.dpToPx(25));
        videoActivity.rootView.addView(rightLightSwitch, lp);

        leftLightSwitch.setOnClickListener(leftSwitchClickListener);
        rightLightSwitch.setOnClickListener(rightSwitchClickListener);

        leftLightSwitch.setSelected(true);
    }

    /**
     * Switch visibility is posted so it runs after the page change from showOnlyPanel has taken
     * effect; the switches are visible only while the atmosphere page is shown. The undo toast is
     * tried only until it has appeared once since the last resetPanel.
     */
    private void afterLightChanged() {
        refreshControlForMenu();
        atmosphereAdjustPanel.post(() -> setSwitchVisibility(atmosphereAdjustPanel.isShown()));
        updateEditedHint(true);
        if (!undoToastShown && showUndoToastIfNeeded()) {
            undoToastShown = true;
        }
    }

    /**
     * Atmosphere mode: shows its page, schedules the top scroll, updates the overlay, loads the
     * selected light into the widgets, recolors the switches and offers the tutorial.
     */
    private void selectAtmosphereMenu() {
        showOnlyPanel(atmosphereAdjustPanel);
        scrollAtmospherePanelToTop();
        updateControlVisibility(true);
        setControlLightVisible(true);
        syncAtControlsFromModel();
        refreshSwitchColors();
        showTutorialIfNeeded();
    }

    /**
     * Face mode: the widgets are synced from the view model before the overlay visibility is
     * updated.
     */
    private void selectFaceMenu() {
        showOnlyPanel(faceAdjustPanel);
        scrollFacePanelToTop();
        syncFaceControlsFromModel();
        updateControlVisibility(true);
        setControlLightVisible(true);
        showTutorialIfNeeded();
    }

}
