/*
 * Drives the camera style panel. A background load builds the effect catalogue. Tile taps,
 * category taps, swipes and seek bar moves then all update shared selection state: selectedEffect,
 * flavorId, adjustTab and the favourite / last-edit mode flags. applyEffect is the central step:
 * it fills default adjusters, restores last-edit values, syncs the seek bar, category strip and
 * flavor strip, and finally hands the effect to the EffectPass renderer through
 * pushEffectToRenderer. The flavor strip, the seek bar and its tabs are created once and added
 * straight into the activity's root layout rather than the panel view. Last-edit values are
 * written on hide and stop and reread on show, and swipe and selection logic do nothing useful
 * until the catalogue has loaded.
 */
package app.camera.panel;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.adapter.CameraEffectAdapter;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEffectEditBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.FlavorView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.beauty.menu.FeatureGate;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.EffectConfigUtils;
import app.effect.adjust.AdjustParamBuilder;
import app.prefs.CameraStatusStore;
import app.camera.drawer.EffectPass;
import app.ui.adapter.EffectFlavorAdapter;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.StyleBindingLayout;
import app.ui.toast.ToastHelper;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Camera style (effect) panel: the effect grid, the category tabs, the flavor strip and the
 * intensity seek bar with its makeup / filter / sticker tabs.
 */
@SuppressLint("NonConstantResourceId")
public class CameraStylePanel extends ResettablePanel {

    /** Landmark types returned by {@link EffectBean#usedLandmarkType()}. */
    private static final int LANDMARK_FACE = 2;
    /**
     * Types 2 and 6 count as face types in isFullscreen and checkFaceDetection; the body types
     * below are used by isClosable and checkFaceDetection.
     */
    private static final int LANDMARK_FACE_EAR = 6;
    private static final int LANDMARK_BODY = 3;
    private static final int LANDMARK_BODY_POSE = 5;

    /**
     * These tab values also index the arrays from getAdjustFlags and getIntensities, so the order
     * 0 = makeup, 1 = filter, 2 = sticker must match those arrays.
     */
    private static final int ADJUST_TAB_MAKEUP = 0;
    private static final int ADJUST_TAB_FILTER = 1;
    private static final int ADJUST_TAB_STICKER = 2;

    // --- Adapters and their widgets, built on inflate -------------------------------------
    private ResTabAdapter<EffectGroup> groupAdapter;
    /**
     * Shows the full flat list, the favourites or the last-edit list, depending on favouriteMode
     * and lastEditMode.
     */
    private CameraEffectAdapter effectAdapter;
    private EffectFlavorAdapter flavorAdapter;
    /**
     * Created by initSeekBar and added to the activity root layout; initSeekBar does nothing while
     * this is non-null, so the bar and its tabs are built only once.
     */
    private AdjustBubbleSeekBar seekBar;
    /**
     * Pick which adjuster kind the seek bar edits; updateAdjustButtons shows them only when the
     * selected effect has at least two kinds.
     */
    private ImageView filterTab, stickerTab, makeupTab;
    /**
     * Added to the activity root by ensureFlavorView; shown only when the selected effect has more
     * than one flavour.
     */
    private FlavorView flavorView;

    // --- View handles cached on inflate ---------------------------------------------------
    private StyleBindingLayout binding;
    /**
     * Its selected state mirrors selectedEffect == null through updateNoneButton.
     */
    private ImageView noneButton;
    private SmartRecyclerView groupRecycler, effectRecycler;
    private ToastHelper toast;

    // --- Tile / category / catalogue state ------------------------------------------------
    private List<EffectGroup> groups;
    /**
     * All groups' effectBeans joined in group order; grid positions index into this list when
     * neither mode flag is set.
     */
    private List<EffectBean> effectBeans;
    /**
     * Newest favourite first; toggleFavourite refuses to grow it past 10 entries.
     */
    private List<EffectBean> favouriteBeans;
    /**
     * Replaced by a fresh list on every refreshLastEdit, so contains checks in swipe code use the
     * latest copy.
     */
    private List<EffectBean> lastEditBeans;

    /** The tile the user picked — compared by identity against rows in the adapter. */
    private EffectBean selectedEffect;
    /**
     * -1 means no tile; scrollToSelected passes it to the adapter unchanged.
     */
    private int selectedPosition = -1;
    /** The layer group the seek bar drives (0 = makeup, 1 = filter, 2 = sticker). */
    private int adjustTab = ADJUST_TAB_FILTER;
    /**
     * Category strip adapter position; 0 is the last-edit entry while hasLastEditBeans is true,
     * which refreshLastEdit uses to decide whether to refill the grid.
     */
    private int selectedGroupIndex = -1;

    // --- Mode flags ------------------------------------------------------------------------
    private boolean favouriteMode;
    /**
     * onGroupSelected sets at most one of favouriteMode and lastEditMode; refreshFavorite clears
     * them once the selection is no longer part of the list shown.
     */
    private boolean lastEditMode;
    /**
     * Decides whether the strip shows the extra last-edit entry and whether position 0 means that
     * entry.
     */
    private boolean hasLastEditBeans;

    // --- Loading flags ---------------------------------------------------------------------
    private boolean effectsLoaded;
    /**
     * Set before a background load starts and cleared in onEffectsLoaded; while it is set, further
     * loadEffectsAsync calls return without running their callback.
     */
    private boolean loadingEffects = false;
    /**
     * Serialises loadEffects so two background runs never fill groups and the bean lists at the
     * same time.
     */
    private final Object loadLock = new Object();

    /** Set once the feature-intent jump to an effect has been handled. */
    private boolean pendingFeatureJump = false;

    /** The flavour the user picked. */
    private String flavorId;

    /** When true, the next tile selection is accepted even while the panel is hidden. */
    private boolean selectWhileHidden;

    /**
     * Passes the activity and the panel key "style" to ResettablePanel.
     */
    public CameraStylePanel(CameraActivity activity) {
        super(activity, "style");
    }

    @Override
    public int getLayoutId() {
        return R.layout.panel_edit_style;
    }

    @Override
    public int getPanelHeight() {
        // Fixed 248 dp height, converted to pixels for the current screen density.
        return ScreenUtils.dpToPx(248.0F);
    }

    @Override
    public boolean isTipEnabled() {
        return false;
    }

    // =======================================================================
    // Panel lifecycle
    // =======================================================================

    @Override
    public void onInflated() {
        // The cached handles below are read by almost every other method, so they must be set
        // before the recyclers are built and the load starts.
        StyleBindingLayout binding = StyleBindingLayout.bind(getView());
        this.binding = binding;
        effectRecycler = binding.rvEffect;
        groupRecycler = binding.rvGroup;
        noneButton = binding.ivNone;
        // The none button clears the selection through the same path as a reset.
        binding.btnNone.setOnClickListener(view -> resetSelection());
        // Adapters and recyclers must exist before the load starts, because onEffectsLoaded pushes
        // data into the adapters and its callback touches noneButton.
        setupRecyclers();
        // When the catalogue arrives, either the feature-intent jump runs or the none tile is
        // marked selected.
        loadEffectsAsync(this::selectNoneOnShow);
        initSeekBar();
    }

    public void onInflated2() {
    }

    @Override
    public void onReset2() {
        // If the catalogue is still loading, clearing is deferred to onLoadResult; otherwise it
        // happens at once.
        clearSelectionWhenLoaded();
    }

    @Override
    public void onPause() {
        if (isInflated() && effectAdapter != null) {
            // Rebinds every grid row while the panel's views exist.
            effectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBack() {
        // initSeekBar is a no-op once the bar exists. The flag lets the next tile selection
        // through shouldSelect even if the panel is hidden; resetSelection or applyEffect clear it
        // again.
        initSeekBar();
        selectWhileHidden = true;
        clearSelectionWhenLoaded();
    }

    // =======================================================================
    // Panel bus callbacks
    // =======================================================================

    @Override
    public void onSelected(int ratio) {
        // A ratio of 0 switches the strip to transparent, the grid to collect mode and the none
        // button to its alternate icon; any other ratio reverts all three.
        boolean transparent = ratio == 0;
        if (groupAdapter != null) {
            groupAdapter.setTransparent(transparent);
        }
        if (effectAdapter != null) {
            effectAdapter.setCollectMode(transparent);
        }
        if (noneButton != null) {
            noneButton.setImageResource(transparent ? R.drawable.cam_tab_btn_none2
                    : R.drawable.xt_selector_filter_none);
        }
    }

    @Override
    public void onModeChange(int ratioMode) {
        // Nothing is laid out until both the preview surface and the flavor strip exist.
        if (activity.surfaceView == null || flavorView == null) {
            return;
        }
        updateFlavorLayout(ratioMode);
        updateBottomViewsVisibility(true);
    }

    @Override
    public void onSwipe(int direction) {
        // Swipes that ClickThrottle reports inside its 300 ms window are ignored, so one gesture
        // burst moves at most one effect.
        if (ClickThrottle.isWithinInterval(300L)) {
            return;
        }
        // Direction 3 moves to the next effect; any other direction moves to the previous one.
        onEffectSwipeChanged(direction == 3);
    }

    /** While a finger is down the effect is switched off so the original preview shows. */
    @Override
    public void onTouch(MotionEvent event) {
        // With no render state, or when CameraStatusStore reports a pro preset, touches never
        // toggle the effect.
        if (state == null || CameraStatusStore.isProPreset()) {
            return;
        }
        // Only DOWN and UP switch the pass; MOVE and all other actions leave its enabled state
        // unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            state.getEffectPass().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            state.getEffectPass().setEnabled(true);
        }
    }

    /** Whether the selected effect needs face landmarks. */
    @Override
    public boolean isFullscreen() {
        if (selectedEffect == null || state == null) {
            return false;
        }
        // For example, an effect reporting type 6 returns true here and false from isClosable.
        int landmarkType = selectedEffect.usedLandmarkType();
        return landmarkType == LANDMARK_FACE || landmarkType == LANDMARK_FACE_EAR;
    }

    /** Whether the selected effect needs body landmarks. */
    @Override
    public boolean isClosable() {
        if (selectedEffect == null || state == null) {
            return false;
        }
        // Types 3 and 5 are the body types; no effect type makes both this and isFullscreen true.
        int landmarkType = selectedEffect.usedLandmarkType();
        return landmarkType == LANDMARK_BODY || landmarkType == LANDMARK_BODY_POSE;
    }

    public boolean isEffectApplied() {
        // True only when some simple adjuster has a non-zero intensity, so a selected effect
        // dragged down to 0 counts as not applied.
        return hasNonZeroIntensity(selectedEffect);
    }

    @Override
    public boolean isBlocking() {
        // Blocks only a pro effect that is visibly applied while VipManager reports the feature
        // closed; a pro effect at intensity 0 never blocks.
        boolean effectProEffect;
        if (selectedEffect != null && selectedEffect.isProEffect()) {
            effectProEffect = hasNonZeroIntensity(selectedEffect);
        } else {
            effectProEffect = false;
        }
        return effectProEffect && !VipManager.getInstance().isFeatureOpen();
    }

    @Override
    public void onPhotoSaved() {
        // Save events go out only for an effect with visible intensity; the group-level save event
        // also needs a non-empty group name.
        if (selectedEffect != null && hasNonZeroIntensity(selectedEffect)) {
            EventReporter.reportEffectSaveDetail(selectedEffect.groupName, selectedEffect.name.en);
            EventReporter.reportEffectSaveCategory(selectedEffect.groupName);
            EventReporter.reportEffectSave(selectedEffect.name.en);
            if (!TextUtils.isEmpty(selectedEffect.groupName)) {
                EventReporter.reportEffectGroupSave(selectedEffect.groupName);
            }
        }
    }

    // =======================================================================
    // State-driven query
    // =======================================================================

    /** Layers of the selected flavour of the given effect, or null. */
    public List<EffectLayer> getLayer(EffectBean bean) {
        // Matches flavorId against the effect's flavour ids; no effect, no picked flavour or no
        // match gives null, which makes onIntensityChanged return without changes.
        if (bean != null && flavorId != null) {
            for (EffectFlavor flavor : bean.flavors) {
                if (flavorId.equals(flavor.id)) {
                    return flavor.layers;
                }
            }
        }
        return null;
    }

    // =======================================================================
    // Visibility / show / hide
    // =======================================================================

    @Override
    public void onAfterShow() {
        // Reports a group show only when the effect is visibly applied and belongs to a named
        // group.
        super.onAfterShow();
        if (hasNonZeroIntensity(selectedEffect) && !TextUtils.isEmpty(selectedEffect.groupName)) {
            EventReporter.reportEffectGroupShow(selectedEffect.groupName);
        }
    }

    @Override
    public void onAfterHide() {
        super.onAfterHide();
        // The last edit is written first so this session's intensities are kept.
        // updateAdjustButtons, setFlavorViewVisible and updateBottomViewsVisibility all consult
        // isShown, so after hiding they remove the seek bar, tabs, flavor strip and contrast
        // button.
        saveLastEdit();
        updateAdjustButtons();
        setFlavorViewVisible(false);
        updateBottomViewsVisibility(false);
        activity.moreButton.setVisibility(View.VISIBLE);
        activity.getPresetMenu().showGuideIfNeeded();

        if (selectedEffect != null) {
            // Use events are reported on every hide that has a selection, regardless of intensity.
            EventReporter.reportEffectUseCategory(selectedEffect.groupName);
            EventReporter.reportEffectUse(selectedEffect.name.en);
        }

        if (state != null) {
            // Detaches the landmark listener so face- and body-lost tips stop while the panel is
            // hidden.
            state.getEffectPass().setListener(null);
        }
    }

    @Override
    public void onStop() {
        // Saving before refreshing lets the last-edit list include the effect that was just
        // stored.
        saveLastEdit();
        refreshLastEdit();
    }

    @Override
    public void onShown() {
        // Activity-driven layout comes first, then the last-edit list, the landmark check and the
        // seek bar state, so tabs and the flavor strip reflect the current selection before the
        // listener is attached.
        super.onShown();
        if (activity != null) {
            activity.moreButton.setVisibility(View.GONE);
            onSelected(activity.getRatio());
            onModeChange(activity.getRatioMode());
        }

        refreshLastEdit();
        checkFaceDetection();
        updateAdjustTab();
        updateAdjustButtons();
        refreshFlavors();
        // Reset is offered only while an effect is selected.
        setResetEnabled(!isNoEffect());

        if (state == null) {
            return;
        }
        // Shows a tip when the detector loses the face or body the effect needs.
        state.getEffectPass().setListener(new EffectPass.LandmarkListener() {
            @Override
            public void onFaceLost() {
                ThreadUtils.runOnMainThread(() -> showTip(getString(R.string.cam_identify_fail)));
            }

            @Override
            public void onBodyLost() {
                ThreadUtils.runOnMainThread(() -> showTip(getString(R.string.cam_identify_body_fail)));
            }
        });
    }

    // =======================================================================
    // Catalogue loading
    // =======================================================================

    private void loadEffectsAsync(Consumer<Boolean> callback) {
        // A load already in progress swallows this call together with its callback.
        if (loadingEffects) {
            return;
        }
        loadingEffects = true;
        ThreadUtils.runInBackground(() -> loadEffects(callback));
    }

    /** Loads the groups, the favourites and the last-edit list, then the flat bean list. */
    private void loadEffects(Consumer<Boolean> callback) {
        // The catalogue is built only once; later runs skip to posting onEffectsLoaded, which
        // pushes the same lists to the adapters again.
        synchronized (loadLock) {
            if (!effectsLoaded) {
                groups = EffectConfigUtils.loadEffectGroups(true, true, 2);
                favouriteBeans = EffectConfigUtils.getCollectedEffects(groups, CollectionManager.RES_TYPE.CAM_STYLE, true, true);
                lastEditBeans = EffectConfigUtils.getLastEditEffects(groups, LastEditManager.RES_TYPE.CAM_STYLE_EFFECT, true, true);
                // Recorded here because onGroupSelected and refreshLastEdit use it to decide what
                // position 0 of the strip means.
                hasLastEditBeans = !lastEditBeans.isEmpty();
                EffectConfigUtils.copyEffectNames(groups, favouriteBeans);
                EffectConfigUtils.copyEffectNames(groups, lastEditBeans);

                effectBeans = new ArrayList<>();
                for (EffectGroup group : groups) {
                    if (group.effectBeans != null) {
                        try {
                            // Appending at size() behaves like addAll; the catch only logs, so a
                            // group that fails leaves its beans out and the load continues with
                            // the next group.
                            effectBeans.addAll(effectBeans.size(), group.effectBeans);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // When the activity is gone nothing is posted, so the callback never runs.
            if (isActivityGone()) {
                return;
            }
            ThreadUtils.runOnMainThread(() -> onEffectsLoaded(callback));
        }
    }

    /** Push the loaded data to the adapters, then notify the callback. */
    private void onEffectsLoaded(Consumer<Boolean> callback) {
        // Runs on the main thread; loadingEffects is cleared first so a new load can start even
        // when the panel is unavailable.
        loadingEffects = false;
        if (isUnavailable()) {
            return;
        }
        if (effectAdapter != null) {
            effectAdapter.setEffectGroups(groups);
            effectAdapter.setData(effectBeans);
        }
        if (groupAdapter != null) {
            groupAdapter.setData(groups);
            // The extra last-edit entry in the strip appears only when there are last-edit beans;
            // selectAfterExtras then sets the strip's selection.
            groupAdapter.setShowCollection(hasLastEditBeans);
            groupAdapter.selectAfterExtras();
        }
        // Set only after the adapters have their data, so clearSelectionWhenLoaded never clears
        // against an empty grid.
        effectsLoaded = true;
        if (callback != null) {
            callback.accept(Boolean.TRUE);
        }
    }

    private void onLoadResult(Boolean result) {
        // onEffectsLoaded passes only TRUE, so a completed load always finishes the clear.
        if (result) {
            finishLoad();
        }
    }

    private void clearSelectionWhenLoaded() {
        // Before the first load completes, the clear waits for onLoadResult; if a load is already
        // running, this request is dropped with it.
        if (!effectsLoaded) {
            loadEffectsAsync(this::onLoadResult);
            return;
        }
        finishLoad();
    }

    private void finishLoad() {
        // Clearing runs only while the activity exists, then the reset action is turned off
        // because nothing is selected.
        if (isActivityGone()) {
            return;
        }
        resetSelection();
        setResetEnabled(false);
    }

    private void scrollToEffectById(String id) {
        // The index from indexOfId is passed unchanged to the scroll, then the tile is selected by
        // id.
        if (isUnavailable()) {
            return;
        }
        effectRecycler.smoothScrollToMiddle(effectAdapter.indexOfId(id));
        effectAdapter.selectById(id);
    }

    private void selectNoneOnShow(Boolean loaded) {
        // A pending feature jump takes priority; otherwise the none tile is marked selected and
        // the grid is told the current selectedPosition.
        if (!tryJumpFeature()) {
            noneButton.setSelected(true);
            scrollToSelected();
        }
    }

    // =======================================================================
    // Effect list adapter actions
    // =======================================================================

    boolean onGroupSelected(int position, EffectGroup group, boolean userClick) {
        // Position 0 means the last-edit list only while hasLastEditBeans is true; a null group at
        // any other position means favourites; a real group returns to the full list. Each branch
        // acts only on an actual mode change, so tapping the same entry twice does not reload the
        // grid. Example: with last edits present, tapping position 0 from the full list sets
        // lastEditMode and loads lastEditBeans.
        selectedGroupIndex = position;
        updateGroupSelection(position, group, userClick);
        if (hasLastEditBeans && position == 0) {
            if (!lastEditMode) {
                lastEditMode = true;
                favouriteMode = false;
                effectAdapter.setCollectionData(lastEditBeans);
                refreshSelection();
            }
        } else if (group == null && !favouriteMode) {
            favouriteMode = true;
            lastEditMode = false;
            effectAdapter.setRecommendData(favouriteBeans);
            refreshSelection();
        } else if (group != null && (favouriteMode || lastEditMode)) {
            favouriteMode = false;
            lastEditMode = false;
            effectAdapter.setData(effectBeans);
            refreshSelection();
        }
        // Always accepts the strip selection.
        return true;
    }

    private void refreshSelection() {
        // Keeps the highlighted tile, the flavour strip and the none button in step after the
        // grid's data source changes.
        effectAdapter.setSelectedItem(selectedEffect);
        refreshFlavors();
        updateNoneButton();
    }

    boolean onFlavorSelected(int position, EffectFlavor flavor, boolean userClick) {
        // Always accepts the flavour tap; setFlavor ignores it when there is no selection.
        setFlavor(flavor);
        return true;
    }

    /** Applies the tapped tile (or none when {@code bean} is null). */
    private boolean applyEffect(int position, EffectBean bean, boolean userClick) {
        // Any selection uses up the one-time hidden-selection allowance.
        selectWhileHidden = false;
        // A user tap on the tile already selected is refused; a non-user call with the same bean
        // still re-applies it.
        if (bean == selectedEffect && userClick) {
            return false;
        }

        if (effectRecycler != null) {
            // position is -1 when clearing and is passed to the scroll unchanged.
            effectRecycler.smoothScrollToMiddle(position);
        }

        if (bean != null) {
            // Each new selection starts from the flavour returned by getFirstFlavor(false);
            // restoreLastEdit may replace it below.
            EffectFlavor flavor = bean.getFirstFlavor(false);
            if (flavor != null) {
                flavorId = flavor.id;
                List<EffectLayer> layers = flavor.layers;
                // Fill in default adjusters when the effect has none or all of them are zero.
                if (layers != null && bean.adjusters.isEmpty()) {
                    // copyAdjusters clears first, so the defaults built for this flavour replace
                    // the old list rather than extend it.
                    copyAdjusters(bean, AdjustParamBuilder.createAdjusters(EffectManager.EffectMode.CAMERA, flavor, layers));
                } else if (layers != null && bean.isAdjusterZero()) {
                    copyAdjusters(bean, AdjustParamBuilder.createAdjusters(EffectManager.EffectMode.CAMERA, flavor, layers));
                }
            }
        }

        // Every step below reads selectedEffect and flavorId. restoreLastEdit must run before the
        // seek bar, the flavor strip and the renderer are updated, because it may change flavorId
        // and the intensities.
        selectedEffect = bean;
        selectedPosition = position;
        restoreLastEdit(bean);
        setResetEnabled(!isNoEffect());
        showEffectToast();
        updateAdjustTab();
        refreshIntensity();
        selectGroupForEffect(bean);
        refreshFlavors();
        updateNoneButton();
        requestRefresh();
        // Runs before the renderer update so the low-end flag is set when the effect is pushed.
        applyMakeupState();

        pushEffectToRenderer();

        // The activity recomputes its capture state for the new effect, for example for
        // isBlocking.
        activity.updateCaptureState();

        // Checks landmarks right away so a missing face or body shows a tip as soon as the effect
        // is picked.
        checkFaceDetection();
        if (selectedEffect != null) {
            EventReporter.reportEffectClick(selectedEffect.name.en);
        }
        return true;
    }

    /** Hands the selected effect, flavour and adjusters to the renderer. */
    private void pushEffectToRenderer() {
        // With no selection the pass gets null for the effect and adjusters and is disabled;
        // otherwise it is enabled again, which also undoes a touch-down disable.
        if (state == null) {
            return;
        }
        EffectPass pass = state.getEffectPass();
        pass.setEffect(selectedEffect, flavorId, selectedEffect == null ? null : selectedEffect.adjusters);
        state.getEffectPass().setEnabled(selectedEffect != null);
    }

    private void applyMakeupState() {
        // Acts only when FeatureGate is disabled and the effect has makeup: beauty is switched off
        // in the activity and the pass enters low-end mode; onMakeupDisabled leaves low-end mode
        // under the same conditions.
        if (FeatureGate.isDisabled()) {
            if (selectedEffect != null && selectedEffect.hasMakeUp()) {
                activity.applyStyleOrBeauty(false);
                state.getEffectPass().setLowEnd(true);
            }
        }
    }

    public void onMakeupDisabled() {
        if (FeatureGate.isDisabled()) {
            if (selectedEffect != null && selectedEffect.hasMakeUp()) {
                state.getEffectPass().setLowEnd(false);
            }
        }
    }

    /** Restores the saved intensities and flavour of a last-edit tile. */
    private void restoreLastEdit(EffectBean bean) {
        // Applies only to a last-edit tile picked while the last-edit list is showing; the saved
        // flavour is used only if the effect still has it. Each adjuster takes the saved value for
        // its kind, using the same kind mapping as saveLastEdit.
        if (bean != null && bean.lastEdit) {
            LastEffectEditBean lastEditBean = bean.lastEditBean;
            if (lastEditBean != null && lastEditMode) {
                if (bean.flavorExist(lastEditBean.flavorId)) {
                    flavorId = lastEditBean.flavorId;
                }
                for (LayerAdjuster adjuster : bean.adjusters) {
                    if (isMorphAdjuster(adjuster)) {
                        ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.morphIntensity;
                    } else if (isLutAdjuster(adjuster)) {
                        ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.lutIntensity;
                    } else if (isMaterialAdjuster(adjuster)) {
                        ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.materialIntensity;
                    } else if (isStrengthAdjuster(adjuster)) {
                        ((AdjustLayerAdjuster) adjuster).setStrength(lastEditBean.strengthIntensity);
                    }
                }
            }
        }
    }

    private void updateGroupSelection(int position, EffectGroup group, boolean userClick) {
        if (userClick && group != null) {
            // A user tap on a real group scrolls the grid to that group's offset; the favourites
            // and last-edit entries skip this.
            int offset = effectAdapter.getGroupOffset(group.name);
            effectRecycler.scrollToLeft(offset);
        }
        scrollGroupToPosition(position);
        if (userClick) {
            // Only a user tap clears the group's new mark here; selectGroupForEffect clears it
            // when a tile is picked.
            handleNewPack(group);
        }
        if (group == null) {
            boolean showLastEdit = hasLastEditBeans;
        } else {
            EventReporter.reportEffectClickCategory(group.name);
        }
    }

    /** Clears the "new" mark of a group; returns whether it had one. */
    private boolean handleNewPack(EffectGroup group) {
        // Stores the group's type and name with NewPackManager; the in-memory newPack flag itself
        // is not changed here.
        if (group != null && group.newPack) {
            NewPackManager.addByKey(group.type, group.name);
            return true;
        }
        return false;
    }

    private void selectGroupForEffect(EffectBean bean) {
        // Inside the favourite or last-edit lists the strip stays on that entry; only the full
        // list moves the strip to the effect's own group, and the strip is redrawn when a new mark
        // was cleared.
        if (!favouriteMode && !lastEditMode) {
            EffectGroup group = EffectConfigUtils.findGroupOfBean(groups, bean);
            scrollGroupTo(group);
            if (handleNewPack(group)) {
                groupAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updateNoneButton() {
        if (noneButton == null) {
            return;
        }
        // Selected exactly when there is no effect.
        noneButton.setSelected(selectedEffect == null);
    }

    private void scrollToSelected() {
        if (effectAdapter != null && effectRecycler != null) {
            // Both the adapter and the recycler must exist, as before inflation neither does.
            effectAdapter.selectIndex(selectedPosition);
        }
    }

    public void resetSelection() {
        // With nothing selected, only the hidden-selection allowance is dropped. Otherwise
        // applyEffect(-1, null, false) clears the renderer and the UI; userClick is false, so the
        // same-tile guard cannot block it.
        if (selectedEffect == null) {
            selectWhileHidden = false;
            return;
        }
        applyEffect(-1, null, false);
        if (effectAdapter != null) {
            // Clears the grid highlight after applyEffect, because applyEffect does not touch the
            // adapter's selected item.
            effectAdapter.setSelectedItem(null);
        }
    }

    /** Jumps to the effect named by the feature intent, if any. */
    private boolean tryJumpFeature() {
        // The jump is marked handled before posting, so a later call gets no pending id. The post
        // runs the scroll on a later main-thread turn, after the grid has its data.
        String targetEffectId = this.getPendingEffectId();
        if (TextUtils.isEmpty(targetEffectId)) {
            return false;
        }
        pendingFeatureJump = true;
        groupRecycler.post(() -> scrollToEffectById(targetEffectId));
        return true;
    }

    // =======================================================================
    // Category strip (groups + favourites / last-edit)
    // =======================================================================

    private Map<String, Object> getFeaturePanelMap() {
        // Returns null when there is no feature intent or the intent has no panel map.
        FeatureIntent featureIntent = activity.featureIntent;
        if (featureIntent != null) {
            Map<String, Object> panelMap = featureIntent.panelMap;
            if (panelMap != null) {
                return panelMap;
            }
        }
        return null;
    }

    private String getPendingEffectId() {
        Map<String, Object> panelMap = getFeaturePanelMap();
        // An empty string means no jump: it is returned once the jump is handled, or while groups,
        // either adapter or the intent map is missing. Otherwise the raw map value is returned,
        // and a null value also counts as empty in tryJumpFeature.
        if (pendingFeatureJump || groups == null || groupAdapter == null || effectAdapter == null || panelMap == null) {
            return "";
        }
        return (String) panelMap.get("effectBeanId");
    }

    /**
     * Rebuilds the last-edit list from storage; the grid is refilled only when the strip sits on
     * position 0 and there are entries.
     */
    private void refreshLastEdit() {
        if (groups == null) {
            return;
        }
        List<EffectBean> beans = EffectConfigUtils.getLastEditEffects(groups, LastEditManager.RES_TYPE.CAM_STYLE_EFFECT, true, true);
        hasLastEditBeans = !beans.isEmpty();
        EffectConfigUtils.copyEffectNames(groups, beans);

        // A fresh list, so swipe code and the adapter see the new entries rather than the old
        // list.
        lastEditBeans = new ArrayList<>();
        lastEditBeans.addAll(beans);
        if (groupAdapter != null) {
            groupAdapter.setShowCollection(hasLastEditBeans);
            if (hasLastEditBeans && selectedGroupIndex == 0) {
                effectAdapter.setCollectionData(lastEditBeans);
            }
        }
    }

    /**
     * Stores one record keyed by the effect id, holding the flavour and each adjuster kind's
     * intensity; kinds the effect lacks keep LastEffectEditBean's default values.
     */
    private void saveLastEdit() {
        if (selectedEffect == null) {
            return;
        }
        LastEffectEditBean editBean = new LastEffectEditBean();
        editBean.setName(selectedEffect.id);
        editBean.flavorId = flavorId;

        for (LayerAdjuster adjuster : selectedEffect.adjusters) {
            if (isMorphAdjuster(adjuster)) {
                editBean.morphIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isLutAdjuster(adjuster)) {
                editBean.lutIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isMaterialAdjuster(adjuster)) {
                editBean.materialIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isStrengthAdjuster(adjuster)) {
                editBean.strengthIntensity = ((AdjustLayerAdjuster) adjuster).getStrength();
            }
        }
        LastEditManager.saveEdit(LastEditManager.RES_TYPE.CAM_STYLE_EFFECT.name(), editBean, LastEffectEditBean.class);
    }

    /** Adds or removes a tile (and its hot-package twin) from the favourites. */
    private void toggleFavourite(int position, EffectBean bean) {
        // Hot-package ids carry a three-character prefix, so the twin id comes from dropping it or
        // from adding "ho_" to a plain id. Example: "ho_abc" pairs with "abc", and "abc" pairs
        // with "ho_abc".
        VibrationHelper.vibrateDefault();
        String oppositeId;
        if (bean.isHotPackageBean()) {
            oppositeId = bean.id.substring(3);
        } else {
            oppositeId = "ho_" + bean.id;
        }
        EffectBean oppositeBean = findEffectById(oppositeId);

        // Removal takes both ids out of storage and out of the list; with no twin, remove(null)
        // finds nothing to remove.
        if (bean.collected) {
            if (oppositeBean != null) {
                CollectionManager.removeCollection(CollectionManager.RES_TYPE.CAM_STYLE, oppositeBean.id);
                oppositeBean.collected = false;
            }
            CollectionManager.removeCollection(CollectionManager.RES_TYPE.CAM_STYLE, bean.id);
            bean.collected = false;

            favouriteBeans.remove(oppositeBean);
            favouriteBeans.remove(bean);
            // In the favourites list the whole list is reloaded; in other lists only the two
            // affected rows are redrawn.
            if (favouriteMode) {
                effectAdapter.setRecommendData(favouriteBeans);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.indexOfItem(oppositeBean));
                effectAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            // The cap is 10 favourites; a full list shows a toast and changes nothing.
            if (favouriteBeans.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
                return;
            }
            // Only this bean's id goes into storage; the twin is only marked as collected in
            // memory.
            CollectionManager.addCollection(CollectionManager.RES_TYPE.CAM_STYLE, bean.id);
            bean.collected = true;
            if (oppositeBean != null) {
                oppositeBean.collected = true;
            }

            // New favourites go to the front of the list.
            favouriteBeans.add(0, bean);
            if (favouriteMode) {
                effectAdapter.setRecommendData(favouriteBeans);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.indexOfItem(oppositeBean));
                effectAdapter.notifyItemChanged(position);
            }
            ToastUtils.showText(getString(R.string.collect_to_favourite));
        }
    }

    // =======================================================================
    // Seek bar + adjust tabs (makeup / filter / sticker)
    // =======================================================================

    private void setupRecyclers() {
        // Adapters must exist before they are attached below. Turning off change animations makes
        // notifyItemChanged redraw rows without a cross-fade.
        initAdapters();
        RecyclerView groupRecycler = this.groupRecycler;
        if (groupRecycler != null && groupRecycler.getItemAnimator() != null) {
            ((SimpleItemAnimator) this.groupRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
            this.groupRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
            this.groupRecycler.setSpeed(0.5f);
            this.groupRecycler.setAdapter(groupAdapter);
        }
        RecyclerView effectRecycler = this.effectRecycler;
        if (effectRecycler != null && effectRecycler.getItemAnimator() != null) {
            ((SimpleItemAnimator) this.effectRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
            // Five tiles per row; the scroll listener casts the manager to LinearLayoutManager,
            // which GridLayoutManager extends.
            this.effectRecycler.setLayoutManager(new GridLayoutManager(activity, 5));
            this.effectRecycler.setAdapter(effectAdapter);
            this.effectRecycler.setSpeed(0.5f);
            this.effectRecycler.addOnScrollListener(scrollListener);
        }
        // The flavor strip needs flavorAdapter, so it is built after initAdapters.
        ensureFlavorView();
    }

    private void ensureFlavorView() {
        // Added once to the activity root, anchored at the end edge between the shortcut and menu
        // layouts; index 1 places it just after the root's first child when there is one.
        if (flavorView == null && activity != null) {
            flavorView = new FlavorView(activity);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.endToEnd = 0;
            params.topToBottom = activity.shortcutLayout.getId();
            params.bottomToTop = activity.menuLayout.getId();
            params.setMarginEnd(ScreenUtils.dpToPx(18.0F));
            params.topMargin = ScreenUtils.dpToPx(5.0F);
            params.bottomMargin = ScreenUtils.dpToPx(5.0F);
            int index = activity.rootLayout.getChildCount() > 0 ? 1 : 0;
            activity.rootLayout.addView(flavorView, index, params);
            flavorView.setAdapter(flavorAdapter);
            // Folding changes the strip's size, so both callbacks recompute its constraints for
            // the current ratio mode.
            flavorView.setListener(new FlavorView.FoldListener() {
                @Override
                public void onCollapse() {
                    if (selectedEffect != null) {
                        updateFlavorLayout(activity.getRatioMode());
                    }
                }

                @Override
                public void onExpand() {
                    if (selectedEffect != null) {
                        updateFlavorLayout(activity.getRatioMode());
                    }
                }
            });
        }
    }

    private void initSeekBar() {
        // Needs the activity and runs only once, since every view below is added to the root
        // layout.
        if (activity == null || seekBar != null) {
            return;
        }
        seekBar = new AdjustBubbleSeekBar(activity, null, false, true);
        seekBar.setSeekBarElevation(2.0f);
        seekBar.setGapSize(ScreenUtils.dpToPx(7.0F));
        // Width 0 with start and end constraints lets the bar stretch from the parent start to the
        // contrast button.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ScreenUtils.dpToPx(30.0F));
        params.startToStart = 0;
        params.bottomToBottom = activity.contrastButton.getId();
        params.endToStart = activity.contrastButton.getId();
        params.topToTop = activity.contrastButton.getId();
        params.leftMargin = ScreenUtils.dpToPx(15.0F);
        params.rightMargin = ScreenUtils.dpToPx(15.0F);
        activity.rootLayout.addView(seekBar, params);

        // The tab row sits above the contrast button, aligned to the parent start.
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(30.0F));
        layoutParams.bottomToTop = activity.contrastButton.getId();
        layoutParams.startToStart = 0;
        layoutParams.setMarginStart(ScreenUtils.dpToPx(18.0F));
        activity.rootLayout.addView(tabs, layoutParams);

        filterTab = new ImageView(activity);
        stickerTab = new ImageView(activity);
        makeupTab = new ImageView(activity);
        // The tabs read filter, sticker, makeup from left to right, which is not the index order
        // of the ADJUST_TAB constants.
        tabs.addView(filterTab, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(34.0F), ScreenUtils.dpToPx(30.0F)));
        tabs.addView(stickerTab, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(34.0F), ScreenUtils.dpToPx(30.0F)));
        tabs.addView(makeupTab, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(34.0F), ScreenUtils.dpToPx(30.0F)));
        filterTab.setImageResource(R.drawable.xt_selector_cam_tab_option_filter);
        stickerTab.setImageResource(R.drawable.xt_selector_cam_tab_option_sticker);
        makeupTab.setImageResource(R.drawable.xt_selector_cam_tab_option_makeup);

        filterTab.setOnClickListener(tabClickListener);
        stickerTab.setOnClickListener(tabClickListener);
        makeupTab.setOnClickListener(tabClickListener);

        // Starts full; refreshIntensity sets the real value once an effect is chosen.
        seekBar.setProgress(100);
        seekBar.setSeekBarListener(seekBarListener);

        updateAdjustButtons();
    }

    private void updateAdjustButtons() {
        if (seekBar != null) {
            // The seek bar keeps its space (INVISIBLE) when hidden, while the tabs collapse
            // (GONE).
            seekBar.setVisibility(isShown() && selectedEffect != null ? View.VISIBLE : View.INVISIBLE);
        }

        boolean[] flags = getAdjustFlags();
        // A tab appears only when the effect has at least two adjuster kinds; with one kind the
        // bar alone drives it. Example: flags {false, true, true} give count 2 and show the filter
        // and sticker tabs.
        int count = 0;
        for (boolean flag : flags) {
            if (flag) {
                count++;
            }
        }

        if (filterTab != null) {
            filterTab.setVisibility(isShown() && flags[ADJUST_TAB_FILTER] && count > 1 ? View.VISIBLE : View.GONE);
            filterTab.setSelected(adjustTab == ADJUST_TAB_FILTER);
        }
        if (stickerTab != null) {
            stickerTab.setVisibility(isShown() && flags[ADJUST_TAB_STICKER] && count > 1 ? View.VISIBLE : View.GONE);
            stickerTab.setSelected(adjustTab == ADJUST_TAB_STICKER);
        }
        if (makeupTab != null) {
            makeupTab.setVisibility(isShown() && flags[ADJUST_TAB_MAKEUP] && count > 1 ? View.VISIBLE : View.GONE);
            makeupTab.setSelected(adjustTab == ADJUST_TAB_MAKEUP);
        }
    }

    private void updateAdjustTab() {
        boolean[] flags = getAdjustFlags();
        // Defaults to the filter tab; when the effect has no filter adjuster, sticker wins over
        // makeup. Example: flags {true, false, true} give sticker, {true, false, false} give
        // makeup, and all false leave filter.
        adjustTab = ADJUST_TAB_FILTER;
        if (!flags[ADJUST_TAB_FILTER]) {
            if (flags[ADJUST_TAB_FILTER]) {
                adjustTab = ADJUST_TAB_FILTER;
            } else if (flags[ADJUST_TAB_STICKER]) {
                adjustTab = ADJUST_TAB_STICKER;
            } else if (flags[ADJUST_TAB_MAKEUP]) {
                adjustTab = ADJUST_TAB_MAKEUP;
            }
        }
    }

    /**
     * Moves the bar to the active tab's stored intensity scaled by the bar's maximum; for example
     * 0.4 with a maximum of 100 gives progress 40.
     */
    private void refreshIntensity() {
        if (selectedEffect != null) {
            boolean[] flags = getAdjustFlags();
            float[] intensities = getIntensities(selectedEffect.adjusters);
            // When the active tab's kind is absent, the bar stays where it is.
            if (adjustTab >= 0 && flags[adjustTab]) {
                int progress = (int) (intensities[adjustTab] * seekBar.getMax());
                seekBar.setProgressInternal(progress, false);
            }
        }
        updateAdjustButtons();
    }

    /** Which seek bar tabs the selected effect has: {makeup/strength, filter, sticker}. */
    private boolean[] getAdjustFlags() {
        // No selection means all three tab kinds are absent.
        if (selectedEffect == null) {
            return new boolean[3];
        }
        boolean morph = false, lut = false, material = false, strength = false;
        for (LayerAdjuster adjuster : selectedEffect.adjusters) {
            if (isMorphAdjuster(adjuster)) {
                morph = true;
            } else if (isLutAdjuster(adjuster)) {
                lut = true;
            } else if (isMaterialAdjuster(adjuster)) {
                material = true;
            } else if (isStrengthAdjuster(adjuster)) {
                strength = true;
            }
        }
        // Morph and strength adjusters share slot 0, so the makeup tab drives strength too.
        return new boolean[]{morph || strength, lut, material};
    }

    /**
     * If an effect has both morph and strength adjusters, slot 0 holds whichever comes last in the
     * list.
     */
    private float[] getIntensities(List<LayerAdjuster> adjusters) {
        float[] result = new float[3];
        for (LayerAdjuster adjuster : adjusters) {
            if (isMorphAdjuster(adjuster)) {
                result[0] = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isLutAdjuster(adjuster)) {
                result[1] = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isMaterialAdjuster(adjuster)) {
                result[2] = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isStrengthAdjuster(adjuster)) {
                result[0] = ((AdjustLayerAdjuster) adjuster).getStrength();
            }
        }
        return result;
    }

    /** Adjusters driven by the makeup tab. */
    private boolean isMorphAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 11 || type == 25;
    }

    /** Adjusters driven by the filter tab. */
    private boolean isLutAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 1 || type == 4 || type == 5 || type == 10;
    }

    /** Adjusters driven by the sticker tab. */
    private boolean isMaterialAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 2 || type == 3 || type == 6 || type == 8 || type == 9;
    }

    private boolean isStrengthAdjuster(LayerAdjuster adjuster) {
        // Matched by class rather than by type; every caller tests it last, so an
        // AdjustLayerAdjuster whose type matches an earlier test is handled by that test.
        return adjuster instanceof AdjustLayerAdjuster;
    }

    /**
     * The bubble text uses this to label the makeup tab as strength.
     */
    private boolean hasStrengthLayer() {
        if (selectedEffect == null) {
            return false;
        }
        for (LayerAdjuster adjuster : selectedEffect.adjusters) {
            if (isStrengthAdjuster(adjuster)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the layers of the current flavour and updates only adjusters of the active tab's kind.
     * Example: on the filter tab at 0.6, a layer of a LUT type sets its adjuster to 0.6, while
     * sticker layers keep their values.
     */
    private void onIntensityChanged(float intensity) {
        List<EffectLayer> layers = getLayer(selectedEffect);
        if (layers == null) {
            return;
        }
        for (EffectLayer layer : layers) {
            // findAdjusterByType returns the first match, so layers that share a type all update
            // the same adjuster; layers with no adjuster are skipped.
            LayerAdjuster adjuster = findAdjusterByType(selectedEffect.adjusters, layer.type);
            if (adjuster == null) {
                continue;
            }
            if (adjustTab == ADJUST_TAB_FILTER && isLutAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            } else if (adjustTab == ADJUST_TAB_STICKER && isMaterialAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            } else if (adjustTab == ADJUST_TAB_MAKEUP && isMorphAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = intensity;
            } else if (adjustTab == ADJUST_TAB_MAKEUP && isStrengthAdjuster(adjuster)) {
                ((AdjustLayerAdjuster) adjuster).setStrength(intensity);
            }
        }
        requestRefresh();
        setResetEnabled(!isNoEffect());

        // Sent again to the renderer on each change, so the preview follows the drag.
        pushEffectToRenderer();
    }

    /** Replaces the effect's adjusters with copies of the given ones. */
    public void copyAdjusters(EffectBean bean, List<LayerAdjuster> adjusters) {
        // The list is cleared even when adjusters is null, which leaves the effect with no
        // adjusters.
        bean.adjusters.clear();
        if (adjusters == null) {
            return;
        }
        for (LayerAdjuster adjuster : adjusters) {
            // Each adjuster is added through instanceCopy rather than as the passed object.
            bean.adjusters.add(adjuster.instanceCopy());
        }
    }

    // =======================================================================
    // Flavor views / recipe lookup
    // =======================================================================

    private void refreshFlavors() {
        // With no selection or no flavours the strip is emptied; otherwise the highlight follows
        // flavorId, which may match no flavour and then selects null.
        if (selectedEffect == null || selectedEffect.flavors == null || selectedEffect.flavors.isEmpty()) {
            flavorAdapter.setData(null);
            flavorAdapter.selectItem(null);
        } else {
            flavorAdapter.setData(selectedEffect.flavors);
            EffectFlavor selectedFlavor = selectedEffect.getFlavorById(flavorId);
            flavorAdapter.selectItem(selectedFlavor);
        }
        // Fewer than two flavours hides the strip.
        setFlavorViewVisible(flavorAdapter.getItemCount() > 1);
    }

    /**
     * Scans every group; the break leaves only the inner loop, so when several groups hold the id
     * the last group's bean is returned; null when none matches.
     */
    private EffectBean findEffectById(String id) {
        EffectBean result = null;
        for (EffectGroup group : groups) {
            for (EffectBean bean : group.effectBeans) {
                if (id.equals(bean.id)) {
                    result = bean;
                    break;
                }
            }
        }
        return result;
    }

    public LayerAdjuster findAdjusterByType(List<LayerAdjuster> adjusters, int type) {
        for (LayerAdjuster adjuster : adjusters) {
            if (adjuster.type == type) {
                return adjuster;
            }
        }
        return null;
    }

    private void setFlavor(EffectFlavor flavor) {
        // Ignored with no selection; the adjusters are kept and only the flavour sent to the
        // renderer changes.
        if (selectedEffect != null && flavor != null) {
            flavorId = flavor.id;
            pushEffectToRenderer();
        }
    }

    private void setFlavorViewVisible(boolean visible) {
        if (flavorView != null) {
            // Visible only while the panel is shown, and showing the strip also unfolds it.
            flavorView.setVisibility(isShown() && visible ? View.VISIBLE : View.GONE);
            if (visible) {
                flavorView.setFolded(false);
            }
        }
    }

    private void updateBottomViewsVisibility(boolean visible) {
        // The hint position depends on the contrast button, so the activity recomputes it after
        // each change.
        activity.contrastButton.setVisibility(visible && isShown() ? View.VISIBLE : View.GONE);
        activity.updateHintPosition();
    }

    // =======================================================================
    // Adapters + listeners
    // =======================================================================

    private void initAdapters() {
        groupAdapter = new ResTabAdapter<EffectGroup>() {
            @Override
            public String getName(EffectGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        // Strip entries are labelled with the group's display name for the current language.
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2.0F));
        groupAdapter.setListener(groupListener);
        groupAdapter.setTransparent(true);

        effectAdapter = new CameraEffectAdapter();
        effectAdapter.setSegmentCheckEnabled(false);
        effectAdapter.setSelectListener(effectListener);
        effectAdapter.setDownloadListener(downloadListener);

        flavorAdapter = new EffectFlavorAdapter();
        flavorAdapter.setListener(flavorListener);
    }

    /** Follows the user's scroll through the grid with the category strip. */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // True only between a user drag and the next idle state, so programmatic scrolls do not
        // move the category strip.
        private boolean scrolling = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                scrolling = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrolling = false;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Follows the full list only; the favourite and last-edit lists do not map to groups.
            if (!scrolling || favouriteMode || lastEditMode || effectBeans == null) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            int last = llm.findLastVisibleItemPosition();
            int first = llm.findFirstVisibleItemPosition();
            EffectGroup group;

            // At the top the first row's group is used, near the end (last visible index above
            // size - 2) the last visible tile's group, and otherwise the middle tile's. Example:
            // first 10 and last 24 in a list of 60 pick the group at 17.
            if (first == 0) {
                group = effectAdapter.findGroupAt(first);
            } else if (last > effectBeans.size() - 2) {
                group = effectAdapter.findGroupAt(last);
            } else {
                int center = (first + last) / 2;
                group = effectAdapter.findGroupAt(center);
            }
            scrollGroupTo(group);
        }
    };

    private void scrollGroupTo(EffectGroup group) {
        if (group == null) {
            return;
        }
        // Adds the strip's extra entries to the group's list index to get its adapter position; a
        // group not in groups gives -1 plus the extras.
        int groupIndex = groups.indexOf(group) + groupAdapter.getExtraCount();
        scrollGroupToPosition(groupIndex);
    }

    private void scrollGroupToPosition(int groupAdapterPosition) {
        groupAdapter.changeSelectPosition(groupAdapterPosition);
        // Negative positions scroll to 0.
        groupRecycler.smoothScrollToMiddle(Math.max(groupAdapterPosition, 0));
    }

    /**
     * Download callbacks go to a CameraEffectListener built with this panel.
     */
    private final CameraEffectAdapter.DownloadListener downloadListener = new CameraEffectListener(this);

    private final CameraEffectAdapter.SelectListener effectListener = new CameraEffectAdapter.SelectListener() {
        @Override
        public boolean shouldSelect(int position, EffectBean bean, boolean byUser) {
            // Accepts a selection while shown, or once while hidden when selectWhileHidden is set;
            // the flag is cleared when a selection is accepted. Invalid tiles are refused with a
            // toast before applyEffect runs.
            if (!isActivityGone() && (isShown() || selectWhileHidden)) {
                selectWhileHidden = false;
                if (byUser && bean != null && !TextUtils.isEmpty(bean.groupName)) {
                    EventReporter.reportEffectGroupSelect(bean.groupName);
                }
                if (bean != null && bean.invalid) {
                    ToastUtils.showText(getString(R.string.effect_inapplicable));
                    return false;
                }
                return applyEffect(position, bean, byUser);
            }
            return false;
        }

        @Override
        public void onItemFocused(int position, EffectBean bean) {
            // A focused tile toggles its favourite state.
            toggleFavourite(position, bean);
        }
    };

    private final SelectableAdapter.SelectionListener<EffectGroup> groupListener = this::onGroupSelected;

    private final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Frames that TapGuard skips are dropped; the final value still arrives through
            // onStopTrackingTouch.
            if (TapGuard.skipFrame()) {
                return;
            }
            // Progress is scaled to 0..1; for example 75 of a maximum of 100 gives 0.75.
            onIntensityChanged((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            onIntensityChanged((float) seekBar.getProgress() / seekBar.getMax());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            String progressStr;
            // Positive values get a plus sign, so 30 shows "+30" and 0 shows "0". The label names
            // the active tab, with strength replacing makeup when the effect has a strength
            // adjuster.
            if (progress > 0.0F) {
                progressStr = String.format(Locale.getDefault(), "+%d", (int) progress);
            } else {
                progressStr = String.format(Locale.getDefault(), "%d", (int) progress);
            }
            if (adjustTab == ADJUST_TAB_MAKEUP) {
                if (hasStrengthLayer()) {
                    progressStr = activity.getString(R.string.text_title_effect_param_strength) + ": " + progressStr;
                } else {
                    progressStr = activity.getString(R.string.text_title_effect_param_makeup) + ": " + progressStr;
                }
            } else if (adjustTab == ADJUST_TAB_FILTER) {
                progressStr = activity.getString(R.string.text_title_effect_param_filter) + ": " + progressStr;
            } else if (adjustTab == ADJUST_TAB_STICKER) {
                progressStr = activity.getString(R.string.text_title_effect_param_sticker) + ": " + progressStr;
            }
            return progressStr;
        }
    };

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == filterTab) {
                adjustTab = ADJUST_TAB_FILTER;
            } else if (v == stickerTab) {
                adjustTab = ADJUST_TAB_STICKER;
            } else if (v == makeupTab) {
                adjustTab = ADJUST_TAB_MAKEUP;
            }
            // Moves the bar to the new tab's stored value and updates which tab icon is selected.
            refreshIntensity();
        }
    };

    private final SelectableAdapter.SelectionListener<EffectFlavor> flavorListener = this::onFlavorSelected;

    // =======================================================================
    // Small panel prompts
    // =======================================================================

    private void showEffectToast() {
        // The name toast appears only while the panel is shown, so hidden or programmatic clears
        // stay silent.
        if (!isShown()) {
            return;
        }
        String name = selectedEffect == null ? getString(R.string.none) : selectedEffect.getNameByLanguage();
        // Built once and reused; each selection shows the effect name for 1000 ms.
        if (toast == null) {
            toast = new ToastHelper(activity);
            toast.setTextColor("#ffbe83")
                    .setTextSize(18)
                    .setBold(true)
                    .setPadding(20, 12)
                    .setOffsetY(ScreenUtils.dpToPx(150.0F))
                    .setBackgroundRes(R.drawable.xt_bg_tip_toast)
                    .setAnimated(true);
        }
        toast.show(name, 1000L);
    }

    void showNetError() {
        if (isShown()) {
            // Shown only while the panel is visible.
            ToastUtils.showTextNow(getString(R.string.net_error));
        }
    }

    private boolean isNoEffect() {
        return selectedEffect == null;
    }

    /** Whether any simple adjuster of the selected effect has an intensity other than zero. */
    private boolean hasNonZeroIntensity(EffectBean bean) {
        // Only SimpleLayerAdjuster instances are tested, through GeometryUtil.isNotEqual against
        // 0.
        boolean result = false;
        if (bean != null) {
            for (LayerAdjuster adjuster : selectedEffect.adjusters) {
                if (adjuster instanceof SimpleLayerAdjuster && GeometryUtil.isNotEqual(((SimpleLayerAdjuster) adjuster).intensity, 0.0F)) {
                    result = true;
                }
            }
        }
        return result;
    }

    // =======================================================================
    // Face readout
    // =======================================================================

    /** Shows a tip when the selected effect needs a face or body that is not detected. */
    private void checkFaceDetection() {
        // Effects not flagged landmarkNecessary never show a tip. A detector array that is null or
        // has 0 as its first value counts as nothing detected.
        int landmarkType = selectedEffect == null ? 1 : selectedEffect.usedLandmarkType();
        boolean landmarkNecessary = selectedEffect != null && selectedEffect.landmarkNecessary;
        if (!landmarkNecessary) {
            return;
        }
        if (landmarkType == LANDMARK_FACE || landmarkType == LANDMARK_FACE_EAR) {
            float[] faceInfo = DetectData.faceInfo.faceInfo;
            boolean faceMissing = faceInfo == null || faceInfo[0] == 0.0f;
            if (faceMissing) {
                showTip(getString(R.string.cam_identify_fail));
            }
        } else if (landmarkType == LANDMARK_BODY || landmarkType == LANDMARK_BODY_POSE) {
            float[] bodyInfo = DetectData.bodyInfo.bodyInfo;
            boolean bodyMissing = bodyInfo == null || bodyInfo[0] == 0.0f;
            if (bodyMissing) {
                showTip(getString(R.string.cam_identify_body_fail));
            }
        }
    }

    /** Places the flavor strip for the given ratio mode. */
    private void updateFlavorLayout(int mode) {
        if (flavorView == null || activity == null) {
            return;
        }
        int margin = ScreenUtils.dpToPx(5.0F);
        // Mode 3 uses positionFlavorView, posted through hintText so that root and menu sizes have
        // been measured.
        if (mode == 3) {
            activity.hintText.post(() -> positionFlavorView(margin));
            return;
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) flavorView.getLayoutParams();
        layoutParams.endToEnd = 0;
        // -1 is ConstraintLayout's unset value, clearing any anchor left over from
        // positionFlavorView.
        layoutParams.topToTop = -1;
        layoutParams.topToBottom = activity.shortcutLayout.getId();
        layoutParams.bottomToBottom = -1;
        layoutParams.topMargin = margin;
        // Unfolded, the strip spans from the shortcut layout to the menu; folded, it hangs 60 dp
        // below the shortcut layout with no bottom anchor.
        if (!flavorView.isFolded()) {
            layoutParams.bottomToTop = activity.menuLayout.getId();
            layoutParams.bottomMargin = margin;
        } else {
            layoutParams.bottomToTop = -1;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = ScreenUtils.dpToPx(60.0F);
        }
        flavorView.setLayoutParams(layoutParams);
    }

    /** Centres the flavor strip in the space above the menu (square ratio mode). */
    private void positionFlavorView(int margin) {
        int rootW = activity.rootLayout.getWidth();
        ViewGroup.LayoutParams menuParams = activity.menuLayout.getLayoutParams();
        // The top offset is half the height left after the menu and a square as wide as the root.
        // Example: a 1080 x 2200 root with a 600 px menu gives (2200 - 600 - 1080) / 2 = 260; a
        // negative result becomes 0.
        int marginTop = Math.max(0, (int) ((activity.rootLayout.getHeight() - menuParams.height - rootW) * 0.5F));
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) flavorView.getLayoutParams();
        layoutParams.endToEnd = 0;
        layoutParams.topToTop = 0;
        layoutParams.topToBottom = -1;
        layoutParams.topMargin = marginTop + margin;

        // Unfolded, the strip's bottom aligns with the hint text; folded, it keeps only its top
        // anchor.
        if (!flavorView.isFolded()) {
            layoutParams.bottomToTop = -1;
            layoutParams.bottomToBottom = activity.hintText.getId();
            layoutParams.bottomMargin = margin;
        } else {
            layoutParams.bottomToTop = -1;
            layoutParams.bottomToBottom = -1;
            layoutParams.bottomMargin = 0;
        }

        flavorView.setLayoutParams(layoutParams);
    }

    // =======================================================================
    // Swipe between effects
    // =======================================================================

    /** Shows a toast and returns true when the effect at {@code index} cannot be applied. */
    private boolean checkInvalid(int index, List<EffectBean> beans) {
        // The caller must pass an index inside beans; the swipe code checks the bounds first.
        if (beans.get(index).invalid) {
            ToastUtils.showText(getString(R.string.effect_inapplicable));
            return true;
        }
        return false;
    }

    /** Leaves the favourite / last-edit list when the selection is no longer part of it. */
    private void refreshFavorite() {
        // With no selection, both lists are left for the full list; otherwise a list is left only
        // when it no longer holds the selected effect.
        if (selectedEffect == null) {
            favouriteMode = false;
            lastEditMode = false;
            effectAdapter.setData(effectBeans);
        }
        if (selectedEffect != null && favouriteMode && !favouriteBeans.contains(selectedEffect)) {
            favouriteMode = false;
            effectAdapter.setData(effectBeans);
        }
        if (selectedEffect != null && lastEditMode && !lastEditBeans.contains(selectedEffect)) {
            lastEditMode = false;
            effectAdapter.setData(effectBeans);
        }
    }

    /** Selects the next or previous effect of the current list. */
    private void onEffectSwipeChanged(boolean next) {
        // Within favourites or last edits, an invalid neighbour stops the swipe with a toast, and
        // a one-item list does not move. When selectNext or selectLast reports no tile, the
        // selection wraps to the other end. Example: with three favourites and the third selected,
        // a next swipe wraps to index 0.
        if (effectBeans == null) {
            return;
        }
        refreshFavorite();
        if (favouriteMode && selectedEffect != null && selectedEffect.collected && favouriteBeans.contains(selectedEffect)) {
            int index = favouriteBeans.indexOf(selectedEffect);
            if (next) {
                // The neighbour check runs only when a tile exists at index + 1; at the end of the
                // list the wrap below handles the move.
                if (index >= 0 && index < favouriteBeans.size() - 1 && this.checkInvalid(index + 1, favouriteBeans)) {
                    return;
                }
                if (favouriteBeans.size() == 1) {
                    return;
                }
                if (!effectAdapter.selectNext(selectedEffect)) {
                    effectAdapter.selectIndex(0);
                }
            } else {
                // The previous-tile check needs index above 0; the first tile wraps to the last
                // entry instead.
                if (index > 0 && index <= favouriteBeans.size() - 1 && this.checkInvalid(index - 1, favouriteBeans)) {
                    return;
                }
                if (favouriteBeans.size() == 1) {
                    return;
                }
                if (!effectAdapter.selectLast(selectedEffect)) {
                    effectAdapter.selectIndex(favouriteBeans.size() - 1);
                }
            }
        } else if (lastEditMode && selectedEffect != null && selectedEffect.lastEdit && lastEditBeans.contains(selectedEffect)) {
            int index = lastEditBeans.indexOf(selectedEffect);
            if (next) {
                if (index >= 0 && index < lastEditBeans.size() - 1 && this.checkInvalid(index + 1, lastEditBeans)) {
                    return;
                }
                if (lastEditBeans.size() == 1) {
                    return;
                }
                if (!effectAdapter.selectNext(selectedEffect)) {
                    effectAdapter.selectIndex(0);
                }
            } else {
                if (index > 0 && index <= lastEditBeans.size() - 1 && this.checkInvalid(index - 1, lastEditBeans)) {
                    return;
                }
                if (lastEditBeans.size() == 1) {
                    return;
                }
                if (!effectAdapter.selectLast(selectedEffect)) {
                    effectAdapter.selectIndex(lastEditBeans.size() - 1);
                }
            }
        } else if (next) {
            // In the full list, running off either end clears the selection instead of wrapping.
            if (!effectAdapter.selectNext(selectedEffect)) {
                resetSelection();
            }
        } else {
            if (!effectAdapter.selectLast(selectedEffect)) {
                resetSelection();
            }
        }
    }

}
