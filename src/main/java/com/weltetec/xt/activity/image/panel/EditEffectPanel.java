/*
 * Drives the effect panel of the image editor. The user picks an effect from a grouped list, the
 * favorites list or the last-edit list, picks a flavor, and can fine-tune per-layer intensities
 * with sliders. A tap flows from effectClickListener through selectEffect into applySelection. If
 * a needed model or the segmentation feature is missing, applySelection starts the request and
 * re-clicks the item once it arrives. Otherwise it builds the round's adjusters with
 * applyEffectBean, records a FuncStep and checks detection. All per-image state lives in RoundPool
 * under the current round id and is read through currentEffectInfo. Undo and redo walk
 * projectorLayoutManager in feature mode and apply RoundSteps otherwise.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.adapter.FlavorAdapter;
import com.weltetec.xt.adapter.GroupTabAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEffectEditBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.config.FeatureConfig;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.detect.bitmap.BitmapSaver;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.AdjustParam;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.layer.adjust.LayerAdjusterFactory;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.manager.FavoriteStore;
import com.weltetec.xt.manager.LastEditStore;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.effect.EffectListManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundEffectInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.gl.util.TextureUtil;
import com.weltetec.xt.render.image.editor.ColorPickTool;
import com.weltetec.xt.tutorial.TutorialInfo;
import com.weltetec.xt.util.AnimUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.TipToast;
import com.weltetec.xt.view.manual.FilterControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.utils.SeekBarStyle;

import core.vision.model.BodyModelManager;
import core.vision.model.download.FeatureType;
import core.vision.model.download.ProFeatureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Panel whose round payload is RoundEffectInfo. The base class is built with PanelType.BODY.FACE,
 * and onInitViews must run before any listener here fires, because the listeners use the recyclers
 * and the filter control view.
 */
@SuppressLint("NonConstantResourceId")
public class EditEffectPanel extends BaseEditPanel<RoundEffectInfo> {
    // Effect list
    @BindView
    SmartRecyclerView groupsRv;
    /**
     * Horizontal effect list. It shows favoriteEffects, lastEditEffects or allEffects, depending
     * on the inFavorite and inLastEdit flags.
     */
    @BindView
    SmartRecyclerView effectsRv;
    /**
     * Slider panel. Its on-screen state decides whether Cancel reverts, whether Done pushes a
     * single step, and whether a flavor pick records a step immediately.
     */
    @BindView
    ConstraintLayout adjustPanel;
    /**
     * Holds one row per adjust param id. createAdjustRow builds the rows and refreshAdjustParams
     * adds, reorders and removes them.
     */
    @BindView
    LinearLayout llAdjustContainer;
    /**
     * Selected when the current round has no effect, which updateNoneState derives from the round
     * rather than from selectedEffect.
     */
    @BindView
    ImageView noneIv;

    TextView panelNameView;
    private GroupTabAdapter<EffectGroup> groupAdapter;
    private EffectAdapter effectAdapter;

    /**
     * Stored in every FuncStep. Outside feature mode it is compared with EditStep.editType to
     * decide whether an undo or redo step belongs to this panel.
     */
    private final int editType;
    /**
     * Mode 17 selects the effect stub, the effect analytics calls and the last flag of loadGroups.
     * Any other value takes the AR sticker branches, and 68 also sets the AR sticker title.
     */
    private final int mode;

    /**
     * Recomputed by updateProState and reported through isUsingPro.
     */
    private boolean hasProEffect;

    // Flavor
    private SmartRecyclerView flavorRv;
    private FlavorAdapter flavorAdapter;

    /**
     * inLastEdit and inFavorite say which list effectAdapter currently shows. Every place that
     * sets one to true clears the other, so at most one is true, and both false means the full
     * list.
     */
    private boolean inLastEdit;
    private boolean inFavorite;
    /**
     * When true, group tab 0 is the last-edit tab, so position 0 is handled before the favorites
     * check in groupSelectListener.
     */
    private boolean hasLastEdit;
    /**
     * Limits the hair identify failure toast to one per selection. applySelection clears it for
     * each new effect.
     */
    private boolean identifyFailed;

    // Data
    private List<EffectGroup> groups;
    /**
     * Every group's effects flattened in group order. Scroll-to-group logic and swipe navigation
     * in the full list rely on this order.
     */
    private List<EffectBean> allEffects;
    private List<EffectBean> favoriteEffects;
    private List<EffectBean> lastEditEffects;
    /**
     * The effect last applied through applySelection. It is compared by reference, so a second tap
     * on the same bean opens the adjust panel.
     */
    private EffectBean selectedEffect;

    private TipToast tipToast;
    // Identify View
    private IdentifyControlView identifyView;
    /**
     * Whether the last hair bitmap read had content. It is reset on hide, cancel and done.
     */
    private boolean bitmapValid;

    /**
     * Set once loadVnnHairBitmap has stored a bitmap. prepareLandmarks starts hair detection again
     * only while this is false.
     */
    private boolean vnnHairReady = false;
    /**
     * Volatile one-shot guard, so the effect requested through the feature intent is scrolled to
     * and clicked only once per panel.
     */
    private volatile boolean effectScrolled = false;

    private FilterControlView filterControlView;

    // adjust edit
    private final Map<String, AdjustParam> adjustParams = new HashMap<>();
    /**
     * The four adjust maps are kept in step by refreshAdjustParams and createAdjustRow and are
     * keyed by param id. barKeyMap is the reverse lookup that lets the shared seekBarListener find
     * which param a bar drives.
     */
    private final Map<String, LinearLayout> adjustLayouts = new HashMap<>();
    private final Map<String, AdjustBubbleSeekBar> adjustBars = new HashMap<>();
    private final Map<AdjustBubbleSeekBar, String> barKeyMap = new HashMap<>();
    /**
     * Snapshot of the round's effect info taken when the adjust panel opens. revertAdjustEdit
     * restores adjusters and flavor from it and then nulls it, so a second revert does nothing.
     */
    private RoundEffectInfo.EffectInfo effectInfoCopy;

    /**
     * Set on the UI thread after the first full background load. Later loadEffects(true) calls
     * then fall through to the lighter last-edit refresh.
     */
    private boolean dataLoaded = false;

    public EditEffectPanel(ImageEditActivity activity, int editType, int mode) {
        super(activity, PanelType.BODY.FACE);
        this.editType = editType;
        this.mode = mode;
    }

    /**
     * Builds the group tab adapter and the effect adapter and attaches both to horizontal
     * smooth-scrolling lists. Change animations are disabled so notifyItemChanged updates, such as
     * favorite toggles and download progress, redraw in place without a crossfade. Ends with
     * initFlavorRv, which needs the activity's root view and bottom bar.
     */
    private void setupRecyclers() {
        groupAdapter = new GroupTabAdapter<EffectGroup>() {
            @Override
            protected String getItemText(EffectGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setItemSpacing(ScreenUtils.dpToPx(2));
        groupAdapter.setSelectListener(groupSelectListener);
        ((SimpleItemAnimator) groupsRv.getItemAnimator()).setSupportsChangeAnimations(false);
        groupsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        groupsRv.setSpeed(0.5f);
        groupsRv.setAdapter(groupAdapter);

        effectAdapter = new EffectAdapter(true);
        effectAdapter.setMode(0);
        effectAdapter.setClickListener(effectClickListener);
        effectAdapter.setAdapterListener(effectAdapterListener);

        effectsRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) effectsRv.getItemAnimator()).setSupportsChangeAnimations(false);
        effectsRv.setHasFixedSize(true);
        effectsRv.setSpeed(0.5f);
        effectsRv.setAdapter(effectAdapter);
        effectsRv.addOnScrollListener(scrollListener);

        initFlavorRv();
    }

    /**
     * Feature mode uses this panel's own step stack for the undo and redo buttons. Otherwise the
     * activity refreshes them from its global history.
     */
    private void updateStepButtons() {
        if (activity.isFeatureMode()) {
            activity.updateUndoRedo(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
        } else {
            activity.refreshUndoRedo();
        }
    }

    //region adjust pipeline

    private void refreshAdjustParams() {
        // Rebuilds the slider rows to match the params of the current round's adjusters. If the
        // same param id appears in several adjusters, the first one wins. Rows whose id
        // disappeared are removed, surviving rows are relabelled, and new ids get fresh rows. For
        // example, old ids {a, b} and new ids {b, c}: row a is removed, row b is taken out and
        // re-added, and row c is created and added. With no round, the existing rows are left
        // untouched.
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        if (effectInfo == null) {
            return;
        }
        Map<String, AdjustParam> newParams = new HashMap<>();
        // build params
        for (LayerAdjuster layerAdjuster : effectInfo.adjusters) {
            List<AdjustParam> params = layerAdjuster.adjustParams;
            if (params == null) {
                continue;
            }
            for (AdjustParam adjustParam : params) {
                // putIfAbsent-style check, so a later adjuster cannot override the display name,
                // min or max of a param already collected.
                if (!newParams.containsKey(adjustParam.id)) {
                    newParams.put(adjustParam.id, adjustParam);
                }
            }
        }
        // remove old params
        List<String> removeIds = new ArrayList<>();
        for (String paramId : adjustParams.keySet()) {
            if (!newParams.containsKey(paramId)) {
                removeIds.add(paramId);
            }
        }
        // Each removed id is dropped from all three view maps and from the container, so barKeyMap
        // never points at a bar that is no longer shown.
        for (String removeId : removeIds) {
            AdjustBubbleSeekBar seekBar = adjustBars.remove(removeId);
            LinearLayout layout = adjustLayouts.remove(removeId);
            barKeyMap.remove(seekBar);
            llAdjustContainer.removeView(layout);
        }
        // update adjust Params
        adjustParams.clear();
        adjustParams.putAll(newParams);
        // add new params's views
        for (Map.Entry<String, AdjustParam> entry : adjustParams.entrySet()) {
            if (!adjustLayouts.containsKey(entry.getKey())) {
                LinearLayout layout = createAdjustRow(entry.getValue());
                llAdjustContainer.addView(layout);
            } else {
                LinearLayout layout = adjustLayouts.get(entry.getKey());
                TextView textView = (TextView) layout.getChildAt(0);
                textView.setText(entry.getValue().displayName);
                // 调整顺序
                llAdjustContainer.removeView(layout);
                llAdjustContainer.addView(layout);
            }
        }
    }

    /**
     * Type code groups for adjusters: filter {1, 4, 5, 10}, material {2, 3, 6, 8, 9} and morph
     * {11}. The groups do not overlap. They decide which intensity a slider, a saved last edit or
     * a restored last edit touches, and each such adjuster is cast to SimpleLayerAdjuster.
     */
    private boolean isFilterAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 1 || type == 4 || type == 5 || type == 10;
    }

    private boolean isMaterialAdjuster(LayerAdjuster adjuster) {
        int type = adjuster.type;
        return type == 2 || type == 3 || type == 6 || type == 8 || type == 9;
    }

    private boolean isMorphAdjuster(LayerAdjuster adjuster) {
        return adjuster.type == 11;
    }

    /**
     * Flags the effect filter for a forced update after a selection, undo or redo, even when the
     * shown round id itself has not changed.
     */
    private void updateImageEditorState() {
        if (imageEditor != null) {
            imageEditor.getEffectFilter().setForceUpdate(true);
        }
    }

    /**
     * Entry point for taps. Shows the name tip, keeps any existing round (clearVnnHair false) and
     * records a step.
     */
    private boolean selectEffect(int effectIndex, EffectBean effectBean, boolean needApplyToImage) {
        return applySelection(effectIndex, effectBean, needApplyToImage, true, false, false);
    }

    /**
     * Returns true only when the selection was applied. It returns false when the tap was deferred
     * for a model or segmentation download, or when a second tap on the selected adjustable effect
     * opened the adjust panel. Deferred paths later call clickById, which re-enters this method.
     * For an applied selection, selectedEffect is set first, then the bean is applied, and only
     * then are flavors, the none state and the step recorded, so the step snapshot holds the new
     * adjusters.
     */
    private boolean applySelection(
            int effectIndex,
            EffectBean effectBean,
            boolean fromProClick,
            boolean showTip,
            boolean clearVnnHair,
            boolean skipStepRecord
    ) {
        effectsRv.smoothScrollToMiddle(effectIndex);
        List<Integer> faceFeatures = effectBean != null
                ? effectBean.usedLandmarkTypes()
                : Collections.emptyList();
        if (!faceFeatures.isEmpty()) {
            for (Integer feature : faceFeatures) {
                // Features 3 and 5 need the body model. If it is not ready, model 2 is requested
                // and the same effect is clicked again once the request completes, provided the
                // panel is still valid.
                if (!BodyModelManager.INS.isReady() && (feature == 3 || feature == 5)) {
                    activity.requestModel(2, () -> {
                        if (isInvalid()) {
                            return;
                        }
                        effectAdapter.clickById(effectBean.id);
                    });
                    return false;
                } else if (!ProFeatureManager.getInstance().isDownloaded(FeatureType.SEGMENT)) {
                    if (feature == 4 || feature == 5 || feature == 6) {
                        ProFeatureManager.FeatureCallback callback = new ProFeatureManager.FeatureCallback() {
                            // Lets onProgress post only one item refresh, at the first progress
                            // report, instead of one per progress tick.
                            boolean start = false;

                            @Override
                            public void onFailed() {
                                ThreadUtils.runUi(() -> {
                                    if (isInvalid()) {
                                        return;
                                    }
                                    // On failure the item is redrawn and the user sees the network
                                    // error. The selection never changes, so tapping again starts
                                    // a new attempt.
                                    ToastUtils.show(activity.getString(R.string.net_error));
                                    int effectPosition = effectAdapter.getPosition(effectBean);
                                    effectAdapter.notifyItemChanged(effectPosition);
                                });
                            }

                            @Override
                            public void onProgress(float progress) {
                                if (!start) {
                                    start = true;
                                    ThreadUtils.runUi(() -> {
                                        if (isInvalid()) {
                                            return;
                                        }
                                        int effectPosition = effectAdapter.getPosition(effectBean);
                                        effectAdapter.notifyItemChanged(effectPosition);
                                    });
                                }
                            }

                            @Override
                            public void onSuccess() {
                                ThreadUtils.runUi(() -> {
                                    if (isInvalid()) {
                                        return;
                                    }
                                    effectAdapter.clickById(effectBean.id);
                                });
                            }
                        };
                        // A download already in progress only gets the extra callback, so repeated
                        // taps never start a second download.
                        if (ProFeatureManager.getInstance().isDownloading(FeatureType.SEGMENT)) {
                            ProFeatureManager.getInstance().addCallback(FeatureType.SEGMENT, callback);
                        } else {
                            ProFeatureManager.getInstance().download(FeatureType.SEGMENT, callback);
                        }
                        EditAnalytics.segmentDownloadStart();
                        return false;
                    }
                }
            }
        }
        // enter adjust if already selected
        if (effectBean != null && selectedEffect == effectBean && effectBean.canAdjust()) {
            startAdjustEditing();
            return false;
        }
        // Cleared so the hair identify failure toast may show again for the new selection.
        identifyFailed = false;
        selectedEffect = effectBean;
        updateFilterControl(effectIndex);
        if (showTip) {
            showEffectTip();
        }

        // Landmark detection is checked before the bean is applied, and prepareLandmarks hides the
        // effect while it starts a detection.
        prepareLandmarks(effectBean);
        syncGroupSelection(effectIndex, effectBean);
        // clearVnnHair true makes applyEffectBean read the round without creating one, so clearing
        // the selection never creates an empty round.
        applyEffectBean(effectBean, clearVnnHair);
        refreshFlavors();
        updateNoneState();
        updateProState();
        // record edit step
        if (!skipStepRecord) {
            pushEffectStep();
        }
        updateIdentify();
        updateImageEditorState();
        activity.notifyEdited();
        // analytics
        EditAnalytics.effectSelected();
        trackEffectApplied();
        return true;
    }

    /**
     * Opens the slider panel, which rebuilds the rows, then moves each bar to the round's stored
     * value, then snapshots the effect info. currentEffectInfo(true) creates a round if none
     * exists, so the snapshot is only null when no round can be obtained.
     */
    private void startAdjustEditing() {
        showAdjustPanel(true);
        // update progress
        restoreAdjustBars();
        // record origin
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(true);
        if (effectInfo != null) {
            effectInfoCopy = effectInfo.instanceCopy();
        } else {
            effectInfoCopy = null;
        }
        EventReporter.report("effects_edit", "3.6.0");
    }

    /**
     * Taps are ignored while the panel is invalid. enterEffectEdit runs before selectEffect, so
     * outside feature mode a baseline step holding the pre-tap round is pushed ahead of the
     * selection's own step. Undo can then return to the state before the effect.
     */
    private final EffectAdapter.EffectClickListener effectClickListener = new EffectAdapter.EffectClickListener() {
        @Override
        public boolean onItemClick(int position, EffectBean bean, boolean fromProClick) {
            // 如果未到达面板， 不允许使用功能
            if (isInvalid()) {
                return false;
            }
            enterEffectEdit();
            return selectEffect(position, bean, fromProClick);
        }

        @Override
        public void onCollectClick(int position, EffectBean bean) {
            toggleFavorite(position, bean);
        }
    };

    /**
     * Keeps the group tabs in step with the effect list, but only for user-driven scrolls. The
     * flag is raised on DRAGGING and lowered on IDLE, so the fling after a drag still counts,
     * while programmatic smooth scrolls that never enter DRAGGING do not move the tabs.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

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
            // Only the full list is grouped. Favorites and last-edit lists do not sync tabs.
            if (scrolling && !inFavorite && !inLastEdit) {
                if (allEffects == null) {
                    return;
                }
                if (recyclerView.getLayoutManager() == null) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                final EffectGroup group;
                // Picks the item whose group is highlighted: the first item when the list is at
                // its start, the last visible item near the end, and otherwise the middle of the
                // visible range. Example: visible items 10 to 20 in a 50-item list give item 15.
                // If the last visible index is 49, which is greater than 48, item 49 is used.
                if (firstVisibleItemPosition == 0) {
                    group = effectAdapter.getGroupAt(firstVisibleItemPosition);
                } else if (lastVisibleItemPosition > allEffects.size() - 2) {
                    group = effectAdapter.getGroupAt(lastVisibleItemPosition);
                } else {
                    int i = (firstVisibleItemPosition + lastVisibleItemPosition) / 2;
                    group = effectAdapter.getGroupAt(i);
                }
                scrollToGroup(group);
            }
        }
    };

    private final EffectAdapter.EffectAdapterListener effectAdapterListener = new EffectAdapterCallback(this);

    /**
     * While the slider panel is open, a flavor change does not record a step. Done then records
     * one step for all adjust changes, and Cancel restores the flavor from the snapshot.
     */
    private final MenuAdapter5.MenuSelectListener<EffectFlavor> flavorSelectListener = (position, flavor, fromUser) -> {
        flavorRv.smoothScrollToMiddle(position);
        onFlavorSelected(flavor);
        if (!isAdjustPanelShown()) {
            pushEffectStep();
        }
        trackFlavorSet(flavor);
        return true;
    };

    /**
     * Switches the effect list between the last-edit, favorites and full lists. With hasLastEdit,
     * tab 0 is the last-edit tab. A null group is the favorites tab. A real group returns to the
     * full list only when leaving one of the other two. Each branch acts only when the mode
     * actually changes and always reports the click as handled.
     */
    private final MenuAdapter5.MenuSelectListener<EffectGroup> groupSelectListener = (position, group, fromUser) -> {
        onGroupSelected(position, group, fromUser);
        // 如果有last edit收藏时，lastEdit为第一个，且为true
        if (hasLastEdit && position == 0) {
            if (!inLastEdit) {
                inLastEdit = true;
                inFavorite = false;
                effectAdapter.setLastEditData(lastEditEffects);
                refreshEffectSelection();
                updateFilterControl(position);
            }
            return true;
        }
        if (group == null && !inFavorite) {
            inFavorite = true;
            inLastEdit = false;
            effectAdapter.setFavoriteData(favoriteEffects);
            refreshEffectSelection();
            updateFilterControl(position);
            return true;
        }
        if (group != null && (inFavorite || inLastEdit)) {
            inFavorite = false;
            inLastEdit = false;
            effectAdapter.setData(allEffects);
            refreshEffectSelection();
            updateFilterControl(position);
        }
        return true;
    };
    //endregion

    private final FilterControlView.FilterChangeListener filterChangeListener = next -> {
        // Handles a swipe on the preview. Nothing happens until the effect lists have loaded.
        if (allEffects == null) {
            return;
        }
        activity.onFilterSwipe();
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        EffectBean effectBean = effectInfo != null ? effectInfo.effectBean : null;
        // If the current effect is missing from the shown favorites or last-edit list, or there is
        // no effect, the panel falls back to the full list before navigating.
        if (effectBean == null) {
            inFavorite = false;
            inLastEdit = false;
            effectAdapter.setData(allEffects);
        }
        if (effectBean != null && inFavorite && !favoriteEffects.contains(effectBean)) {
            inFavorite = false;
            effectAdapter.setData(allEffects);
        }
        if (effectBean != null && inLastEdit && !lastEditEffects.contains(effectBean)) {
            inLastEdit = false;
            effectAdapter.setData(allEffects);
        }
        // Navigates inside the favorites list and recomputes the arrow states from the new index.
        // Example: favorites [A, B, C] with B selected and a forward swipe gives index 2, selects
        // C, and sets next disabled and previous enabled.
        if (inFavorite && effectBean != null && effectBean.collected && favoriteEffects.contains(effectBean)) {
            int currFavoriteIndex = favoriteEffects.indexOf(effectBean);
            if (next) {
                if (currFavoriteIndex >= 0 && currFavoriteIndex < favoriteEffects.size() - 1) {
                    currFavoriteIndex += 1;
                    effectAdapter.selectNext(effectBean);
                }
            } else {
                if (currFavoriteIndex > 0 && currFavoriteIndex <= favoriteEffects.size() - 1) {
                    currFavoriteIndex -= 1;
                    effectAdapter.selectPrev(effectBean);
                }
            }
            filterControlView.setNavigationEnabled(currFavoriteIndex < favoriteEffects.size() - 1, currFavoriteIndex != 0);
        } else if (inLastEdit && effectBean != null && effectBean.lastEdit && lastEditEffects.contains(effectBean)) {
            int currentEditIndex = lastEditEffects.indexOf(effectBean);
            if (next) {
                if (currentEditIndex >= 0 && currentEditIndex < lastEditEffects.size() - 1) {
                    currentEditIndex += 1;
                    effectAdapter.selectNext(effectBean);
                }
            } else {
                if (currentEditIndex > 0 && currentEditIndex <= lastEditEffects.size() - 1) {
                    currentEditIndex -= 1;
                    effectAdapter.selectPrev(effectBean);
                }
            }
            filterControlView.setNavigationEnabled(currentEditIndex < lastEditEffects.size() - 1, currentEditIndex != 0);
        } else {
            // Full-list navigation. A backward swipe for which selectPrev reports false clears the
            // effect through callSelectNone.
            if (next) {
                effectAdapter.selectNext(effectBean);
            } else if (!effectAdapter.selectPrev(effectBean)) {
                callSelectNone();
            }
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Intermediate values are dropped while ClickThrottle is busy. onStopTrackingTouch
            // always applies the final position, so the last value is never lost.
            if (ClickThrottle.isBusy()) {
                return;
            }
            applyIntensity(seekBar, (float) progress / seekBar.getMax());
        }

        @Override
        public String getBubbleText(AdjustBubbleSeekBar seekBar, float progress) {
            // Bubble text shows positive values with a plus sign and truncates toward zero: 35.7
            // shows "+35", -12.4 shows "-12" and 0 shows "0". The param's display name is added in
            // front when the bar is known.
            String progressStr = progress > 0
                    ? String.format(Locale.getDefault(), "+%d", (int) progress)
                    : String.format(Locale.getDefault(), "%d", (int) progress);
            String key = barKeyMap.get(seekBar);
            AdjustParam adjustParam = adjustParams.get(key);
            if (adjustParam != null) {
                progressStr = adjustParam.displayName + ": " + progressStr;
            }
            return progressStr;
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            // Ensures a round exists before dragging, so applyIntensity during the drag finds
            // effect info.
            currentEffectInfo(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The final position is applied regardless of throttling, and then the pro state is
            // rechecked for the final values.
            applyIntensity(seekBar, (float) seekBar.getProgress() / seekBar.getMax());
            activity.setAdjusting(false);
            updateProState();
        }
    };

    /**
     * adjust edit
     */

    private LinearLayout createAdjustRow(AdjustParam adjustParam) {
        // Builds one 20dp-high row holding a label of at least 50dp and a seek bar that fills the
        // rest. The bar is registered in barKeyMap, adjustBars and adjustLayouts. The caller must
        // add the returned row to llAdjustContainer.
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams layP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(20));
        layP.topMargin = ScreenUtils.dpToPx(9);
        layP.setMarginStart(ScreenUtils.dpToPx(28));
        layP.setMarginEnd(ScreenUtils.dpToPx(28));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(layP);

        TextView textView = new TextView(activity);
        LinearLayout.LayoutParams tvP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvP.gravity = Gravity.CENTER_VERTICAL;
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setText(adjustParam.displayName);
        textView.setTextColor(Color.parseColor("#ff928b85"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setLayoutParams(tvP);
        textView.setMinWidth(ScreenUtils.dpToPx(50));
        layout.addView(textView);

        AdjustBubbleSeekBar seekBar = new AdjustBubbleSeekBar(activity);
        LinearLayout.LayoutParams seekP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekP.gravity = Gravity.CENTER_VERTICAL;
        seekP.setMarginStart(ScreenUtils.dpToPx(8));
        seekBar.setLayoutParams(seekP);
        seekBar.setSeekBarListener(seekBarListener);
        layout.addView(seekBar);

        barKeyMap.put(seekBar, adjustParam.id);
        adjustBars.put(adjustParam.id, seekBar);
        adjustLayouts.put(adjustParam.id, layout);
        return layout;
    }

    /**
     * Writes one slider's 0..1 value into every adjuster it drives. "makeup", "filter" and
     * "sticker" map to the morph, filter and material intensities. Any other key is a parameter of
     * an AdjustLayerAdjuster, and also sets the material intensity.
     */
    private void applyIntensity(AdjustBubbleSeekBar seekBar, float progress) {
        // Works only on a round that has an effect and layers. A bar not in barKeyMap gives a null
        // key, which matches none of the named keys.
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        if (effectInfo == null || effectInfo.effectBean == null) return;
        List<EffectLayer> effectLayers = effectInfo.getEffectLayers();
        if (effectLayers == null) {
            return;
        }
        String progressKey = barKeyMap.get(seekBar);
        // Adjusters are looked up per layer type, so several layers of the same type update the
        // same adjuster more than once with the same value.
        for (EffectLayer effectLayer : effectLayers) {
            LayerAdjuster adjuster = effectInfo.getAdjusterByType(effectLayer.type);
            if (adjuster == null) continue;
            if (isMaterialAdjuster(adjuster) && !"makeup".equals(progressKey) && !"filter".equals(progressKey)) {
                ((SimpleLayerAdjuster) adjuster).intensity = progress;
            }
            // The else-if chain lets each adjuster take at most one of the named or parameter
            // branches for a given slider.
            if (isMorphAdjuster(adjuster) && "makeup".equals(progressKey)) {
                ((SimpleLayerAdjuster) adjuster).intensity = progress;
            } else if (isFilterAdjuster(adjuster) && "filter".equals(progressKey)) {
                ((SimpleLayerAdjuster) adjuster).intensity = progress;
            } else if (isMaterialAdjuster(adjuster) && "sticker".equals(progressKey)) {
                ((SimpleLayerAdjuster) adjuster).intensity = progress;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                AdjustLayerAdjuster adjustLayerAdjuster = (AdjustLayerAdjuster) adjuster;
                AdjustParam adjustParam = adjustParams.get(progressKey);
                // The 0..1 fraction is mapped into the param's min..max with GeometryUtil.toRange.
                // restoreAdjustBars maps back with fromRange.
                float realProgress = GeometryUtil.toRange(progress, adjustParam.min, adjustParam.max);
                adjustLayerAdjuster.setParameter(progressKey, realProgress);
            }
        }
        // A single render runs after every adjuster has been updated.
        updateRender();
    }

    private void restoreAdjustBars() {
        // update progress
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        // For each slider, the first adjuster that matches its key supplies the value. A bar with
        // no matching adjuster is set to 0. Example: an intensity of 0.6 on a bar whose max is 100
        // sets position 60.
        if (effectInfo == null || effectInfo.effectBean == null) return;
        for (Map.Entry<String, AdjustBubbleSeekBar> barEntry : adjustBars.entrySet()) {
            String key = barEntry.getKey();
            AdjustBubbleSeekBar bar = barEntry.getValue();
            float progress = 0;
            for (LayerAdjuster adjuster : effectInfo.adjusters) {
                if (isMorphAdjuster(adjuster) && "makeup".equals(key)) {
                    progress = ((SimpleLayerAdjuster) adjuster).intensity;
                    break;
                } else if (isFilterAdjuster(adjuster) && "filter".equals(key)) {
                    progress = ((SimpleLayerAdjuster) adjuster).intensity;
                    break;
                } else if (isMaterialAdjuster(adjuster) && "sticker".equals(key)) {
                    progress = ((SimpleLayerAdjuster) adjuster).intensity;
                    break;
                } else if (adjuster instanceof AdjustLayerAdjuster) {
                    AdjustLayerAdjuster adjustLayerAdjuster = (AdjustLayerAdjuster) adjuster;
                    AdjustParam adjustParam = adjustParams.get(key);
                    float edProgress = adjustLayerAdjuster.getParameter(key);
                    progress = GeometryUtil.fromRange(edProgress, adjustParam.min, adjustParam.max);
                    break;
                }
            }
            // The cast truncates: 0.657 on a max of 100 becomes 65.
            int i = (int) (progress * bar.getMax());
            bar.updateProgress(i, false);
        }
    }

    /**
     * View.isShown is true only if the panel and all its ancestors are visible.
     */
    private boolean isAdjustPanelShown() {
        return adjustPanel.isShown();
    }

    /**
     * Records a FuncStep holding a copy of the current round, or null when there is none, so later
     * edits cannot alter the stored step. A null round in a step means "no round", which
     * restoreEffectStep turns into a delete.
     */
    private void pushEffectStep() {
        EditRound<RoundEffectInfo> round = RoundPool.getInstance().findEffectRound(getCurrentRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundEffectInfo> step = new FuncStep<>(editType, round, 0);
        projectorLayoutManager.push(step);
        updateStepButtons();
    }

    /**
     * Stores a copy so the pool round and the step's round are separate objects. curRound is
     * switched only while the panel is showing.
     */
    private void addRoundToPool(EditRound<RoundEffectInfo> round) {
        round = round.instanceCopy();
        RoundPool.getInstance().addEffectRound(round);
        if (isShowing()) {
            curRound = round;
        }
    }

    /**
     * Applies an undo or redo step. A null step or round deletes the current round. With no
     * current round, the step's round is added as a copy. With a current round of the same id,
     * only its effect info is updated. A different id leaves the pool unchanged and only
     * re-renders.
     */
    private void restoreEffectStep(FuncStep<RoundEffectInfo> step) {
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteEffectRound(getCurrentRoundId());
            clearCurrentRound();
        } else {
            EditRound<RoundEffectInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundToPool(step.round);
            } else if (round.id == step.round.id) {
                updateEffectInfo(step.round);
            }
        }
        updateRender();
    }

    // 退出调节面板恢复原始数值
    private void revertAdjustEdit() {
        // Works only when both the round and the snapshot exist. Otherwise it returns without
        // rendering, so a second cancel does nothing.
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        if (effectInfo != null && effectInfoCopy != null) {
            effectInfo.updateAdjusters(effectInfoCopy.adjusters);
            effectInfo.flavorId = effectInfoCopy.flavorId;
            refreshFlavors();
            effectInfoCopy = null;
        } else {
            return;
        }
        updateRender();
    }

    /**
     * Precondition: the pool holds a round with the step's id, which restoreEffectStep ensures by
     * comparing ids first.
     */
    private void updateEffectInfo(EditRound<RoundEffectInfo> round) {
        EditRound<RoundEffectInfo> curround = RoundPool.getInstance().findEffectRound(round.id);
        RoundEffectInfo curinfo = curround.editInfo;
        RoundEffectInfo info = round.editInfo;
        curinfo.updateEffectInfo(info.effectInfo);
    }

    /**
     * Outside feature mode it starts an edit session: the activity enters edit, segmentation
     * detection is requested up front, a baseline step is pushed, the preview is switched to this
     * round, and the swipe control and flavor strip are shown.
     */
    private void enterEffectEdit() {
        if (!activity.isFeatureMode()) {
            setLocked(true);
            activity.startEdit();
            loadSegment();
            pushEffectStep();
            updateImageEditorEffect();
            setFilterControlVisible(true);
            updateRvVisibility();
        }
    }

    /**
     * The preview shows only the effect of the current round id.
     */
    private void updateImageEditorEffect() {
        imageEditor.getEffectFilter().setShowRoundId(getCurrentRoundId());
    }

    /**
     * Mode 17 reports the effect click and any other mode the AR sticker click, both by the
     * effect's English name.
     */
    private void trackEffectApplied() {
        if (selectedEffect == null) return;
        if (mode == 17) {
            EditAnalytics.effectItemClick(selectedEffect.name.en);
        } else {
            EditAnalytics.arStickerItemClick(selectedEffect.name.en);
        }
    }

    /**
     * Redo outside feature mode: re-adds a copy of the step's round and swaps in the step's stored
     * image when it carries one.
     */
    private void applyRoundStep(RoundStep<RoundEffectInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            EditRound<RoundEffectInfo> step = roundStep.round.instanceCopy();
            RoundPool.getInstance().addEffectRound(step);
        }
        if (roundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = roundStep.roundImage;
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    //region init


    private void initFlavorRv() {
        // The flavor strip is built in code and added to the activity's root layout rather than
        // the panel's own layout, so updateRvVisibility must hide it whenever the panel is not
        // showing.
        flavorRv = new SmartRecyclerView(activity);
        flavorRv.setHorizontalFadingEdgeEnabled(true);
        flavorRv.setFadingEdgeLength(ScreenUtils.dpToPx(20));
        flavorRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ConstraintLayout.LayoutParams flavorLP = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        flavorLP.t = 0;
        flavorLP.v = 0;
        flavorLP.k = activity.bottomBar.getId();
        flavorLP.setMarginStart(ScreenUtils.dpToPx(110));
        flavorLP.setMarginEnd(ScreenUtils.dpToPx(70));
        flavorLP.bottomMargin = ScreenUtils.dpToPx(10);
        activity.rootView.addView(flavorRv, flavorLP);

        flavorAdapter = new FlavorAdapter();
        flavorAdapter.setSelectListener(flavorSelectListener);

        ((SimpleItemAnimator) flavorRv.getItemAnimator()).setSupportsChangeAnimations(false);
        flavorRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        flavorRv.setHasFixedSize(true);
        flavorRv.addItemDecoration(flavorAdapter.getItemDecoration());
        flavorRv.setAdapter(flavorAdapter);
    }

    //endregion

    //region adapter

    private void refreshAdapter() {
        // Skips the full rebind while hidden. Pro changes are rebound the next time the panel
        // refreshes.
        if (effectAdapter != null && isShowing()) {
            effectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches the adapter's listeners on release so late adapter callbacks do not reach a
     * released panel.
     */
    private void releaseAdapters() {
        if (effectAdapter != null) {
            effectAdapter.setSelectListener(null);
            effectAdapter.setAdapterListener(null);
        }
    }

    //endregion

    //region utils

    private void onFlavorSelected(EffectFlavor flavor) {
        // Ignores the pick if there is no round or no flavor. Otherwise it stores the flavor id
        // and re-renders.
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        if (effectInfo == null || flavor == null) {
            return;
        }
        effectInfo.flavorId = flavor.id;
        updateRender();
    }

    /**
     * Only user taps scroll the effect list to the group's first item. Programmatic tab changes
     * from scrollToGroup do not, which avoids a loop with the scroll listener. The tab is moved in
     * both cases. A null group is the favorites or last-edit tab, and the report name is chosen by
     * the same hasLastEdit and position 0 test as groupSelectListener.
     */
    private void onGroupSelected(int position, EffectGroup group, boolean fromUser) {
        if (fromUser) {
            if (group != null) {
                int groupTabIndex = effectAdapter.getGroupStartPosition(group.name);
                effectsRv.scrollToLeft(groupTabIndex);
            }
        }
        scrollGroupTo(position);
        if (fromUser) {
            checkNewPack(group);
        }
        if (group == null) {
            EventReporter.report("effect_" + (hasLastEdit && position == 0 ? "lastedit" : "favor"), "3.4.0");
        } else {
            EditAnalytics.effectGroupClick(group.name);
        }
    }

    /**
     * Segmentation is requested through the base detection path with no callback.
     */
    private void loadSegment() {
        requestDetect(PanelType.BODY.SEGMENT, null);
    }

    /**
     * Sets the swipe arrows. In favorites or last-edit mode they follow the selected effect's
     * index in that list. Otherwise they follow the given position. Example: 30 items at position
     * 0 gives next enabled and previous disabled.
     */
    private void updateFilterControl(int position) {
        if (filterControlView == null || effectAdapter == null) {
            return;
        }
        if (inFavorite && selectedEffect != null && selectedEffect.collected && favoriteEffects.contains(selectedEffect)) {
            int index = favoriteEffects.indexOf(selectedEffect);
            filterControlView.setNavigationEnabled(index < favoriteEffects.size() - 1, index != 0);
            return;
        }

        if (inLastEdit && selectedEffect != null && selectedEffect.lastEdit && lastEditEffects.contains(selectedEffect)) {
            int index = lastEditEffects.indexOf(selectedEffect);
            filterControlView.setNavigationEnabled(index < lastEditEffects.size() - 1, index != 0);
            return;
        }

        boolean hasNext = position < effectAdapter.getItemCount() - 1;
        boolean hasPrev = position > 0;
        filterControlView.setNavigationEnabled(hasNext, hasPrev);
    }

    /**
     * Shows the hair failure toast at most once per selection, and never when the hair bitmap had
     * content.
     */
    private void showIdentifyFailed() {
        if (isInvalid() || identifyFailed || bitmapValid) {
            return;
        }
        identifyFailed = true;
        ToastUtils.show(getString(R.string.effect_hair_identify_failed));
    }

    /**
     * Created once and laid over the preview. The transform helper bounds come from the GL
     * viewport, so imageEditor must already be initialized when onInitViews runs.
     */
    private void initFilterControl() {
        if (filterControlView == null) {
            filterControlView = new FilterControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int[] viewport = imageEditor.getTextureHelper().getViewport();
            activity.getTransformHelper().setBounds(viewport[0], viewport[1], viewport[2], viewport[3]);
            filterControlView.setTransformHelper(activity.getTransformHelper());
            filterControlView.setVisibility(View.VISIBLE);
            getControlLayout().addView(filterControlView, lp);
            filterControlView.setFilterChangeListener(filterChangeListener);
        }
    }

    /**
     * Resets the round to the effect's default flavor from getFirstFlavor(true) and builds fresh
     * adjusters from that flavor's layers. A null bean clears the flavor and passes null
     * adjusters. Last-edit values are applied on top before the render.
     */
    private void applyEffectBean(EffectBean effectBean, boolean clearVnnHair) {
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(!clearVnnHair);
        if (effectInfo == null) return;
        EffectFlavor first = effectBean != null ? effectBean.getFirstFlavor(true) : null;
        List<EffectLayer> effectLayers = first != null ? first.layers : null;
        List<LayerAdjuster> layerAdjusters = effectLayers != null ? LayerAdjusterFactory.create(first, effectLayers) : null;
        effectInfo.effectBean = effectBean;
        effectInfo.flavorId = first != null ? first.id : null;
        effectInfo.updateAdjusters(layerAdjusters);
        // 恢复上一次调节
        restoreLastEdit(effectInfo);
        updateRender();
        trackFlavorSet(first);
    }

    // last edit 时各图层强度和调节参数替换为上一次调节的值
    private void restoreLastEdit(RoundEffectInfo.EffectInfo effectInfo) {
        // Runs only in the last-edit tab and for a bean flagged lastEdit that has saved values. A
        // saved flavor is used only if the bean still has it. Intensities are replaced per
        // adjuster group, and AdjustLayerAdjuster parameters are merged with putAll.
        if (effectInfo == null || effectInfo.effectBean == null || !effectInfo.effectBean.lastEdit) {
            return;
        }
        LastEffectEditBean lastEditBean = effectInfo.effectBean.lastEditBean;
        if (lastEditBean != null && inLastEdit) {
            EffectBean effectBean = effectInfo.effectBean;
            if (effectBean.flavorExist(lastEditBean.flavorId)) {
                effectInfo.flavorId = lastEditBean.flavorId;
            }
            List<LayerAdjuster> adjusters = effectInfo.adjusters;
            // 参数替换
            for (LayerAdjuster adjuster : adjusters) {
                if (isMorphAdjuster(adjuster)) {
                    ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.morphIntensity;
                } else if (isFilterAdjuster(adjuster)) {
                    ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.lutIntensity;
                } else if (isMaterialAdjuster(adjuster)) {
                    ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.materialIntensity;
                } else if (adjuster instanceof AdjustLayerAdjuster) {
                    ((AdjustLayerAdjuster) adjuster).parameter.putAll(lastEditBean.adjustParameter);
                }
            }
        }
    }

    private void saveLastEdit() {
        // Persists the current round's effect id, flavor and per-group intensities under the
        // EFFECT cache key. Nothing is saved when there is no effect or no adjusters. If several
        // adjusters share a group, the last one in the list sets the saved intensity.
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        if (effectInfo == null || effectInfo.effectBean == null || effectInfo.adjusters.isEmpty()) {
            return;
        }
        LastEffectEditBean lastEditBean = new LastEffectEditBean();
        lastEditBean.setName(effectInfo.effectBean.id);
        lastEditBean.flavorId = effectInfo.flavorId;
        List<LayerAdjuster> adjusters = effectInfo.adjusters;
        // 参数缓存
        for (LayerAdjuster adjuster : adjusters) {
            if (isMorphAdjuster(adjuster)) {
                lastEditBean.morphIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isFilterAdjuster(adjuster)) {
                lastEditBean.lutIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isMaterialAdjuster(adjuster)) {
                lastEditBean.materialIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                AdjustLayerAdjuster adjusterAdjuster = (AdjustLayerAdjuster) adjuster;
                lastEditBean.adjustParameter.putAll(adjusterAdjuster.parameter);
            }
        }

        LastEditStore.save(LastEditStore.CacheKey.EFFECT.name(), lastEditBean, LastEffectEditBean.class);
    }

    private void scrollToRequestedEffect() {
        // One-shot, and it needs the groups and adapter to be loaded, which is why loadEffects
        // calls it after binding data. The id comes from the "effectBeanId" entry only when it is
        // a String. The work is posted so it runs after the adapter has laid out the new data.
        if (effectScrolled || activity.editIntent.featureIntent == null) {
            return;
        }
        FeatureIntent featureIntent = activity.editIntent.featureIntent;
        if (featureIntent == null) {
            return;
        }
        Map<String, Object> panelMap = featureIntent.panelMap;
        if (panelMap == null) {
            return;
        }
        if (groups == null || effectAdapter == null) {
            return;
        }
        Object effectBeanId = panelMap.get("effectBeanId");
        String effectId = effectBeanId instanceof String ? (String) effectBeanId : null;
        if (effectId == null) {
            return;
        }
        effectScrolled = true;
        effectsRv.post(() -> {
            int index = effectAdapter.getPositionById(effectId);
            effectsRv.smoothScrollToMiddle(index);
            effectAdapter.clickById(effectId);
        });
    }

    /**
     * Re-derives selectedEffect from the round after a list switch or undo/redo, marks it in the
     * adapter and scrolls it to the middle after layout. The posted scroll checks isReleased
     * first.
     */
    private void refreshEffectSelection() {
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        selectedEffect = effectInfo != null ? effectInfo.effectBean : null;
        effectAdapter.setSelectedItem(selectedEffect);
        if (selectedEffect != null) {
            effectsRv.post(() -> {
                if (isReleased()) {
                    return;
                }
                int index = effectAdapter.getPositionById(selectedEffect.id);
                effectsRv.smoothScrollToMiddle(index);
            });
        }
        updateNoneState();
        refreshFlavors();
    }

    /**
     * Event name combines group name, effect id and flavor id. Nothing is sent without a selection
     * or flavor.
     */
    private void trackFlavorSet(EffectFlavor flavor) {
        if (selectedEffect == null || flavor == null) {
            return;
        }
        EventReporter.report(String.format(
                "effects_%s_%s_set%s",
                selectedEffect.groupName,
                selectedEffect.id,
                flavor.id
        ), "3.6.0");
    }

    /**
     * Shows the flavor strip only when the effect has more than one flavor. With a single flavor,
     * the strip's data and selection are cleared.
     */
    private void refreshFlavors() {
        RoundEffectInfo.EffectInfo effectInfo = currentEffectInfo(false);
        boolean hasFlavors = effectInfo != null && effectInfo.getFlavorsSize() > 1;
        if (hasFlavors) {
            flavorAdapter.setData(effectInfo.effectBean.flavors);
            EffectFlavor flavor = effectInfo.effectBean.getFlavorById(effectInfo.flavorId);
            flavorAdapter.setSelectedItem(flavor);
        } else {
            flavorAdapter.setData(null);
            flavorAdapter.setSelectedItem(null);
        }
    }

    /**
     * Returns true when a new pack was marked viewed, so callers know the tab badges need a
     * refresh.
     */
    private boolean checkNewPack(EffectGroup group) {
        if (group != null && group.newPack) {
            NewPackHelper.markViewed(group.type, group.name);
            return true;
        }
        return false;
    }

    /**
     * Toggles a favorite together with its twin: a hot-package bean drops the first three
     * characters of its id, any other bean gains the "ho_" prefix. Example: "abc" pairs with
     * "ho_abc". Both flags change together. Removing deletes both ids from the store, while adding
     * stores only the tapped id. New favorites go to the front of the list, and once the list
     * holds 10 entries, adding only shows a toast.
     */
    private void toggleFavorite(int position, EffectBean effectBean) {
        ClickThrottle.mark();
        String reversedId = effectBean.isHotPackageBean() ? effectBean.id.substring(3) : "ho_" + effectBean.id;
        EffectBean counterpart = findEffectById(reversedId);
        if (effectBean.collected) {
            if (counterpart != null) {
                FavoriteStore.remove(FavoriteStore.FavoriteType.EFFECT, counterpart.id);
                counterpart.collected = false;
            }
            FavoriteStore.remove(FavoriteStore.FavoriteType.EFFECT, effectBean.id);
            effectBean.collected = false;

            favoriteEffects.remove(counterpart);
            favoriteEffects.remove(effectBean);

            if (inFavorite) {
                effectAdapter.setFavoriteData(favoriteEffects);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.getPosition(counterpart));
                effectAdapter.notifyItemChanged(position);
            }
            EventReporter.report("effect_" + effectBean.groupName + "_" + effectBean.id + "_unfavor", "3.4.0");
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            if (favoriteEffects.size() < 10) {
                EventReporter.report("effect_" + effectBean.groupName + "_" + effectBean.id + "_favor", "3.4.0");
                FavoriteStore.add(FavoriteStore.FavoriteType.EFFECT, effectBean.id);
                effectBean.collected = true;

                if (counterpart != null) {
                    counterpart.collected = true;
                }
                favoriteEffects.add(0, effectBean);

                if (inFavorite) {
                    effectAdapter.setFavoriteData(favoriteEffects);
                } else {
                    effectAdapter.notifyItemChanged(effectAdapter.getPosition(counterpart));
                    effectAdapter.notifyItemChanged(position);
                }
                ToastUtils.show(getString(R.string.collect_to_favourite));
            } else {
                ToastUtils.show(getString(R.string.collect_up));
            }
        }
    }

    /**
     * The break leaves only the inner loop, so if the id appears in several groups the match from
     * the last such group is returned. Returns null when it is absent.
     */
    private EffectBean findEffectById(String id) {
        EffectBean target = null;
        for (EffectGroup group : groups) {
            for (EffectBean e : group.effectBeans) {
                if (id.equals(e.id)) {
                    target = e;
                    break;
                }
            }
        }
        return target;
    }

    /**
     * Pro users never count as using a pro effect. Otherwise every effect round in the pool is
     * checked, not only the current one, and the activity's pro tip is updated either way.
     */
    private void updateProState() {
        hasProEffect = false;
        if (!VipManager.getInstance().isPro()) {
            List<EditRound<RoundEffectInfo>> rounds = RoundPool.getInstance().getEffectRoundList();
            for (EditRound<RoundEffectInfo> roundEffectInfo : rounds) {
                if (roundEffectInfo.editInfo.useProEffect()) {
                    hasProEffect = true;
                    break;
                }
            }
        }
        activity.updateProTip(mode, hasProEffect);
    }

    /**
     * toCreate is passed to getCurrentRound. Returns null when there is no round and none is
     * created.
     */
    private RoundEffectInfo.EffectInfo currentEffectInfo(boolean toCreate) {
        EditRound<RoundEffectInfo> round = getCurrentRound(toCreate);
        if (round == null) {
            return null;
        }
        return round.editInfo.effectInfo;
    }

    private void updateNoneState() {
        RoundEffectInfo.EffectInfo info = currentEffectInfo(false);
        boolean selected = info == null || info.effectBean == null;
        noneIv.setSelected(selected);
    }

    /**
     * Dismisses and forgets the identify overlay so a new one can be shown.
     */
    private void removeIdentifyView() {
        if (identifyView != null) {
            identifyView.dismiss();
            identifyView = null;
        }
    }

    /**
     * While adjusting, the bottom menu and swipe control are hidden. The param rows are rebuilt
     * before the 150dp slide-in, and the panel slides back down when closed.
     */
    private void showAdjustPanel(boolean show) {
        adjustPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        activity.setBottomMenuVisible(!show);
        setFilterControlVisible(!show);
        if (show) {
            refreshAdjustParams();
            AnimUtil.translateY(adjustPanel, ScreenUtils.dpToPx(150), 0);
        } else {
            AnimUtil.translateY(adjustPanel, 0, ScreenUtils.dpToPx(150));
        }
    }

    /**
     * Shows the effect name, or the "none" text, for one second. The toast is built once and
     * reused.
     */
    private void showEffectTip() {
        String name = selectedEffect == null ? getString(R.string.none) : selectedEffect.getNameByLanguage();
        if (tipToast == null) {
            tipToast = new TipToast(activity);
            tipToast.setTextColor("#ffbe83");
            tipToast.setTextSize(18);
            tipToast.setBold(true);
            tipToast.setPadding(12, 5);
            tipToast.setMinWidth(ScreenUtils.dpToPx(100));
            tipToast.setBackgroundRes(R.drawable.bg_tip_toast);
            tipToast.setTouchable(true);
        }
        tipToast.show(name, 1000L);
    }

    private void refreshPanelState() {
        refreshEffectSelection();
    }

    /**
     * Finds the first detection this effect still lacks and starts it. Face, body and hair are
     * checked per feature code, and segmentation is considered only when nothing else is missing
     * for features 4, 5 or 6. The effect is hidden while detection starts and then shown again. A
     * detection of the same type already running is not restarted.
     */
    private void prepareLandmarks(EffectBean effectBean) {
        if (effectBean == null) {
            return;
        }
        PanelType.BODY catchBodyType = null;
        for (Integer feature : effectBean.usedLandmarkTypes()) {
            if (feature == 2 || feature == 6) {
                if (PanelType.faceMap.get(getImageKey()) == null) {
                    catchBodyType = PanelType.BODY.FACE;
                }
            } else if (feature == 3 || feature == 5) {
                if (PanelType.bodyFaceMap.get(getImageKey()) == null) {
                    catchBodyType = PanelType.BODY.BODY;
                }
            } else if (feature == 7) {
                if (!vnnHairReady) {
                    catchBodyType = PanelType.BODY.VNN_HAIR;
                }
            }
            if (catchBodyType == null && (feature == 4 || feature == 6 || feature == 5)) {
                Portrait portrait = PanelType.portraitMap.get(getImageKey());
                if (portrait == null || portrait.isEmpty()) {
                    catchBodyType = PanelType.BODY.SEGMENT;
                }
            }
            if (catchBodyType != null) {
                break;
            }
        }
        if (catchBodyType != null && (!detecting || detectingType != catchBodyType)) {
            imageEditor.getEffectFilter().setShowRoundId(-1);
            startDetect(catchBodyType);
            imageEditor.getEffectFilter().setShowRoundId(getCurrentRoundId());
        }
    }

    /**
     * Null-safe, because onCancel and onDone may run before the control exists.
     */
    private void setFilterControlVisible(boolean isVisible) {
        if (filterControlView != null) {
            filterControlView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The flavor strip sits in the activity root, so it must follow the panel's visibility
     * explicitly.
     */
    private void updateRvVisibility() {
        flavorRv.setVisibility(isShowing() ? View.VISIBLE : View.GONE);
    }

    /**
     * Undo outside feature mode: restores the image stored in the current step, or the original
     * image. A null previous step clears every effect round. Otherwise the round with the previous
     * step's id is deleted.
     */
    private void undoRound(RoundStep<RoundEffectInfo> roundEffectInfo, RoundStep roundStepImage) {
        if (roundStepImage != null && roundStepImage.roundImage != null) {
            RoundStep.RoundImage roundImage = roundStepImage.roundImage;
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.getImageRenderer().restoreOrigin();
        }
        if (roundEffectInfo == null) {
            RoundPool.getInstance().clearEffectRound();
        } else {
            if (roundEffectInfo.round != null) {
                RoundPool.getInstance().deleteEffectRound(roundEffectInfo.round.id);
            }
        }
    }

    private void updateIdentify() {
        // Decides whether to show the manual identify overlay. A face or body landmark array whose
        // first value is zero or below counts as missing, and segmentation is missing without a
        // segment path. Feature 7 returns early after the hair check. The overlay is skipped while
        // a highlight is shown or detection is running, and appears 300ms after the tip.
        RoundEffectInfo roundEffectInfo = RoundPool.getInstance().getRoundEffectInfo(getCurrentRoundId());
        List<Integer> faceFeatures = roundEffectInfo != null && roundEffectInfo.effectInfo.effectBean != null
                ? roundEffectInfo.effectInfo.effectBean.usedLandmarkTypes()
                : Collections.emptyList();
        PanelType.BODY lackType = null;
        for (Integer feature : faceFeatures) {
            if (feature == 2 || feature == 6) {
                float[] faceLandmarks = PanelType.faceMap.get(getImageKey());
                if (faceLandmarks != null && faceLandmarks[0] <= 0) {
                    lackType = PanelType.BODY.FACE;
                }
            } else if (feature == 3 || feature == 5) {
                float[] bodyLandmarks = PanelType.bodyFaceMap.get(getImageKey());
                if (bodyLandmarks != null && bodyLandmarks[0] <= 0) {
                    lackType = PanelType.BODY.BODY;
                }
            } else if (feature == 7) {
                removeIdentifyView();
                if (vnnHairReady && !bitmapValid) {
                    showIdentifyFailed();
                }
                return;
            } else if (feature == 4) {
                Portrait portrait = PanelType.portraitMap.get(getImageKey());
                if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                    lackType = PanelType.BODY.SEGMENT;
                }
            }
            if (lackType != null) {
                break;
            }
        }

        removeIdentifyView();
        if (lackType == null) {
            return;
        }
        if (highlightView != null && highlightView.isShowing()) {
            return;
        }
        if (detecting) {
            return;
        }
        Pair<String, String> identifyLabel = getIdentifyTips(lackType);
        showTip(identifyLabel.first, identifyLabel.second);
        PanelType.BODY finalLackType = lackType;
        ThreadUtils.runUiDelayed(() -> {
            if (isInvalid()) {
                return;
            }
            dismissTip();
            showIdentifyView(finalLackType);
        }, 300L);
    }

    private void loadEffects(boolean isUpdate) {
        // The first call with isUpdate loads groups, favorites and last edits on a background
        // thread and then binds them on the UI thread, which is where dataLoaded is set. Any other
        // call only recomputes the last-edit list and toggles its tab when its presence has
        // changed.
        if (isUpdate && !dataLoaded) {
            ThreadUtils.runBackground(() -> {
                // The device level flag and the mode test are passed to the loader, which builds
                // the groups.
                groups = EffectListManager.loadGroups(true, FeatureConfig.getDeviceLevel() <= 2, 0, mode == 17);
                favoriteEffects = EffectListManager.getFavoriteEffects(groups, false);
                lastEditEffects = EffectListManager.getLastEditEffects(groups, false);
                hasLastEdit = !lastEditEffects.isEmpty();

                allEffects = new ArrayList<>(32);
                for (EffectGroup group : groups) {
                    if (group.effectBeans != null) {
                        allEffects.addAll(group.effectBeans);
                    }
                }
                // Skips the UI binding if the panel was released during the load.
                if (isReleased()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (isInvalid()) {
                        return;
                    }
                    dataLoaded = true;
                    effectAdapter.setGroups(groups);
                    effectAdapter.setData(allEffects);
                    groupAdapter.setData(groups);
                    groupAdapter.setShowLastEdit(hasLastEdit);
                    groupAdapter.selectDefault();
                    scrollToRequestedEffect();
                });
            });
        } else {
            ThreadUtils.runBackground(() -> {
                lastEditEffects = EffectListManager.getLastEditEffects(groups, false);
                boolean newLastEdit = !lastEditEffects.isEmpty();
                if (hasLastEdit != newLastEdit) {
                    hasLastEdit = newLastEdit;
                    ThreadUtils.runUi(() -> {
                        if (isReleased()) {
                            return;
                        }
                        groupAdapter.setShowLastEdit(hasLastEdit);
                    });
                }
            });
        }
    }

    /**
     * Reports entry to the panel and notifies the base class of this mode.
     */
    private void trackEnter() {
        EventReporter.report("effects_enter", "2.8.0");
        onMenuEnter(mode);
    }

    public void clearSelection(boolean fromUser) {
        applyNoneSelection(fromUser, false);
    }

    /**
     * Does nothing when nothing is selected. Otherwise it applies a null effect at index -1
     * without creating a round, then clears the adapter's selection.
     */
    public void applyNoneSelection(boolean fromUser, boolean skipStepRecord) {
        if (selectedEffect == null) {
            return;
        }
        applySelection(-1, null, false, fromUser, true, skipStepRecord);
        if (effectAdapter != null) {
            effectAdapter.selectItem(null);
        }
    }

    /**
     * Math.max keeps the scroll target non-negative, for example when a group is not found and
     * indexOf returns -1.
     */
    private void scrollGroupTo(int pos) {
        groupAdapter.changeSelectPosition(pos);
        groupsRv.smoothScrollToMiddle(Math.max(pos, 0));
    }

    /**
     * Only in the full list: moves the tab to the effect's group and refreshes the tabs if that
     * group's new-pack badge was just cleared.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void syncGroupSelection(int effectPosition, EffectBean effectBean) {
        if (inFavorite || inLastEdit) {
            return;
        }
        EffectGroup newSelectedGroup = EffectListManager.findGroup(groups, effectBean);
        scrollToGroup(newSelectedGroup);
        if (checkNewPack(newSelectedGroup)) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tab positions include header tabs. For example, with a header count of 2, group index 3 is
     * tab 5.
     */
    private void scrollToGroup(EffectGroup group) {
        if (group == null) {
            return;
        }
        int groupPosition = groups.indexOf(group);
        int groupTabPosition = groupPosition + groupAdapter.getHeaderCount();
        scrollGroupTo(groupTabPosition);
    }
    //endregion

    //region abstract panel

    @Override
    protected void onInitViews() {
        // Order matters: the recyclers, including the flavor strip, exist before the filter
        // control attaches its listener.
        panelNameView = activity.tvPanelName;
        setupRecyclers();
        initFilterControl();
    }

    @Override
    public TutorialInfo getTutorialInfo() {
        return null;
    }

    /**
     * Only an activated panel recomputes its pro state and rebinds its items.
     */
    @Override
    public void onProStateChanged() {
        if (isActivated()) {
            updateProState();
            refreshAdapter();
        }
    }

    public void showNetError() {
        ToastUtils.showLong(getString(R.string.net_error));
    }

    @Override
    public void onRoundStepLoad(RoundStep step) {
        // The loaded step's round is added to the pool directly, without a copy.
        if (step != null) {
            RoundPool.getInstance().addEffectRound(step.round);
        }
        updateProState();
    }

    @Override
    protected void onPreviewReset() {
        // Resets the effect filter's edit round to -1.
        if (imageEditor != null) {
            imageEditor.getEffectFilter().setEditRoundId(-1);
        }
    }

    @Override
    public void onSave() {
        // Reports every round that carries an effect, then whether any effect was used at all, and
        // passes that flag to the base menu save and usage records.
        if (!isActivated()) return;
        List<EditRound<RoundEffectInfo>> effectRoundList = RoundPool.getInstance().getEffectRoundList();
        for (EditRound<RoundEffectInfo> round : effectRoundList) {
            if (round.editInfo.effectInfo.effectBean == null) continue;
            // 特效使用
            EditAnalytics.effectApplySave(round.editInfo.effectInfo.effectBean.groupName, round.editInfo.effectInfo.effectBean.name.en);
            EditAnalytics.effectGroupSave(round.editInfo.effectInfo.effectBean.groupName);
            if (mode == 17) {
                EditAnalytics.effectItemSave(round.editInfo.effectInfo.effectBean.name.en);
            } else {
                EditAnalytics.arStickerItemSave(round.editInfo.effectInfo.effectBean.name.en);
            }
        }
        boolean used = false;
        for (EditRound<RoundEffectInfo> round : effectRoundList) {
            if (round.editInfo.effectInfo.effectBean != null) {
                used = true;
                break;
            }
        }
        if (used) {
            EventReporter.report("savewith_effects", "2.8.0");
            if (mode == 17) {
                EditAnalytics.effectSaveWith();
            } else {
                EditAnalytics.arStickerSaveWith();
            }
        }

        onMenuSave(mode, used);
        recordMenuUsed(mode, used);

        FeatureIntent featureIntent = activity.editIntent.featureIntent;
        if (featureIntent != null && featureIntent.fromRecommend()) {
            trackRecommendSave(mode);
        }
    }

    @Override
    protected void onShow() {
        // Loads the effect lists on the first show, with later shows only refreshing last edits,
        // and points the preview at the current round.
        super.onShow();
        firstShow = false;
        if (mode == 68) {
            panelNameView.setText(getString(R.string.menu_ar_sticker));
        } else {
            panelNameView.setText(getString(R.string.menu_effect));
        }
        updateGuide(null);
        loadEffects(true);
        updateImageEditorEffect();
        setFilterControlVisible(true);
        updateRvVisibility();
        trackEnter();
    }

    @Override
    public void onRedo(EditStep step) {
        // Outside feature mode only steps of this edit type, or a null step, are applied. Feature
        // mode walks this panel's own stack instead. oldEffect is read before refreshPanelState
        // re-derives the selection, so the tip appears only when the effect actually changed.
        if (!activity.isFeatureMode()) {
            boolean isMatch = step == null || step.editType == editType;
            if (isMatch) {
                RoundStep effectInfo = (RoundStep) step;
                applyRoundStep(effectInfo);
                updateProState();
            }
            return;
        }
        FuncStep<RoundEffectInfo> funcStep = projectorLayoutManager.next();
        restoreEffectStep(funcStep);
        EffectBean oldEffect = selectedEffect;
        updateStepButtons();
        updateProState();
        refreshPanelState();
        updateImageEditorState();
        if (selectedEffect != oldEffect) {
            showEffectTip();
        }
    }

    @Override
    public void onUndo(EditStep prevStep, EditStep currStep) {
        // Mirrors onRedo: outside feature mode the previous and current steps drive undoRound, and
        // in feature mode the projector's previous step is restored.
        if (!activity.isFeatureMode()) {
            boolean isMatch = prevStep == null || prevStep.editType == editType;
            if (isMatch) {
                RoundStep basicUndo = (RoundStep) prevStep;
                RoundStep imageUndo = (RoundStep) currStep;
                undoRound(basicUndo, imageUndo);
                updateProState();
            }
            return;
        }
        FuncStep<RoundEffectInfo> funcStep = projectorLayoutManager.prev();
        restoreEffectStep(funcStep);
        EffectBean oldEffect = selectedEffect;
        updateStepButtons();
        updateProState();
        refreshPanelState();
        updateImageEditorState();
        if (selectedEffect != oldEffect) {
            showEffectTip();
        }
    }

    @OnClick
    public void callSelectNone() {
        enterEffectEdit();
        clearSelection(true);
        noneIv.setSelected(true);
    }

    @Override
    protected void onDetectResult(boolean needRender) {
        // The identify overlay is re-evaluated on every detection result, and a render runs only
        // when requested.
        updateIdentify();
        if (needRender) {
            updateRender();
        }
    }

    @Override
    public int getEditType() {
        return editType;
    }

    @Override
    public boolean onClickCancel() {
        // With the slider panel open, Cancel restores the snapshot and closes it, and the event is
        // consumed so the panel itself stays open.
        if (isAdjustPanelShown()) {
            revertAdjustEdit();
            showAdjustPanel(false);
            return true;
        }
        return super.onClickCancel();
    }

    @Override
    public boolean onClickDone() {
        // With the slider panel open, Done keeps the values and records them as a single step.
        if (isAdjustPanelShown()) {
            showAdjustPanel(false);
            pushEffectStep();
            return true;
        }
        return super.onClickDone();
    }

    @Override
    public boolean isUsingPro() {
        return hasProEffect;
    }

    @Override
    protected void startDetect(PanelType.BODY type) {
        // Hair is read from the rendered texture and segmentation goes through loadSegment. Other
        // types use the base detection.
        if (type == PanelType.BODY.VNN_HAIR) {
            loadVnnHairBitmap();
        } else if (type == PanelType.BODY.SEGMENT) {
            loadSegment();
        } else {
            super.startDetect(type);
        }
    }

    @Override
    public void onPreviewTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // Pressing the preview hides the effect by showing round -1, and releasing shows the
        // current round again, so the user can compare with the original.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getEffectFilter().setShowRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getEffectFilter().setShowRoundId(getCurrentRoundId());
        }
    }

    @Override
    public void onRelease() {
        // Adapter listeners are detached before the base release.
        releaseAdapters();
        super.onRelease();
    }

    @Override
    protected int getStubId() {
        // Mode 17 inflates the effect stub. Any other mode inflates the AR sticker stub.
        return mode == 17 ? R.id.stub_effect_panel : R.id.stub_ar_sticker_panel;
    }

    @Override
    protected void onHide() {
        // Resets the hair state and effect filter so the next show starts fresh.
        super.onHide();
        setLocked(false);
        updateImageEditorEffect();
        setFilterControlVisible(false);
        updateRvVisibility();
        imageEditor.getEffectFilter().reset();
        vnnHairReady = false;
        bitmapValid = false;
    }

    @Override
    protected IdentifyControlView showIdentifyView(PanelType.BODY type) {
        // The tip's bottom is placed from the effect list's on-screen top, shifted up by the seek
        // bar offset, plus 40dp. Example: a list at y 1600 with an offset of 100 on a 2000px
        // window gives 400px plus 40dp. The effect list is highlighted without blocking touches.
        // Returns null when creation throws a NullPointerException.
        removeIdentifyView();
        int[] location = new int[2];
        effectsRv.getLocationOnScreen(location);
        location[1] -= SeekBarStyle.topOffset;
        int playerMaxHeight = activity.getWindow().getDecorView().getHeight() - location[1];
        playerMaxHeight += ScreenUtils.dpToPx(40);
        String identifyTxt = type == PanelType.BODY.FACE ? getString(R.string.effect_manual_identify_face) : getString(R.string.effect_manual_identify_body);
        try {
            IdentifyControlView view = super.showIdentifyView(type);
            identifyView = view;
            view.setTipText(identifyTxt);
            view.setTipBottom(playerMaxHeight);
            HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
            builder.setTarget(effectsRv, HighlightView.HighlightShape.Rectangle);
            builder.setRadius(0);
            builder.setIntercept(false);
            view.setHighlight(builder.build());
            view.invalidate();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return identifyView;
    }

    public void setLocked(boolean locked) {
    }

    @Override
    protected void onCancel() {
        // Discards this session's steps and round, then clears the selection without recording a
        // step, since the stack is already empty.
        projectorLayoutManager.clear();
        clearCurrentRound();
        vnnHairReady = false;
        bitmapValid = false;
        setLocked(false);
        applyNoneSelection(false, true);
        setFilterControlVisible(false);
        updateRvVisibility();

        noneIv.setSelected(false);
        imageEditor.getEffectFilter().reset();

        updateProState();

        EventReporter.report("effects_back", "2.8.0");
        onMenuBack(mode);
        recordMenuBack(mode);
    }

    @Override
    protected void onDone() {
        // Keeps the rounds in the pool but clears the step stack and selection. The last-edit tab
        // is refreshed in the background.
        resetIdentify();
        projectorLayoutManager.clear();
        imageEditor.getEffectFilter().reset();
        vnnHairReady = false;
        bitmapValid = false;
        setLocked(false);
        applyNoneSelection(false, true);
        setFilterControlVisible(false);
        updateRvVisibility();

        noneIv.setSelected(false);
        loadEffects(false);

        updateProState();
        trackEffectsDone();
    }

    public void trackEffectsDone() {
        // Sends done analytics for each round with an effect: the favorite state, hot-package
        // usage reported once, the chosen flavor and the group and item for the mode.
        List<EditRound<RoundEffectInfo>> roundEffectList = RoundPool.getInstance().getEffectRoundList();
        List<String> results = new ArrayList<>(roundEffectList.size());
        for (EditRound<RoundEffectInfo> roundEffect : roundEffectList) {
            EffectBean effectBean = roundEffect.editInfo.effectInfo.effectBean;
            if (effectBean == null) {
                continue;
            }
            RoundEffectInfo.EffectInfo effectInfo = roundEffect.editInfo.effectInfo;
            EffectBean effect = effectInfo.effectBean;
            if (effect.collected) {
                EventReporter.report("effect_" + effectBean.groupName + "_" + effectBean.id + "_favor_done", "3.4.0");
            }
            boolean lastEdit = effect.lastEdit;
            if (effectBean.isHotPackageBean()) {
                EventReporter.trackOnce("effect_popular_" + effectBean.id + "_done", "2.5.0");
            }
            String result = effectBean.groupName + "_" + effectBean.id;
            EffectFlavor effectFlavor = effect.getFlavorById(effectInfo.flavorId);
            if (effectFlavor != null) {
                EventReporter.report(String.format(
                        "effects_%s_%s_set%s_done",
                        effectBean.groupName,
                        effectBean.id,
                        effectFlavor.id
                ), "3.6.0");
            }
            EditAnalytics.effectGroupDone(effectBean.groupName);
            if (mode == 17) {
                EditAnalytics.effectItemDone(effectBean.name.en);
            } else {
                EditAnalytics.arStickerItemDone(effectBean.name.en);
            }
            results.add(result);
        }
    }

    @Override
    protected void onSaveLastEdit() {
        saveLastEdit();
    }

    private void loadVnnHairBitmap() {
        // Needs an initialized editor. The texture is read into a bitmap inside the texture
        // callback, every bitmap already in bitmapMap is recycled, and the map is left holding
        // only this image's bitmap. Hair validity goes to the filter at once, and the panel flags
        // are set on the UI thread before onDetectResult re-checks identification without
        // rendering.
        if (imageEditor == null || !imageEditor.isInitialized()) {
            return;
        }
        imageEditor.getTextureHelper().readTexture(new ColorPickTool.BitmapCallback() {
            @Override
            protected void onTexture(int textureId, int width, int height) {
                Size size = imageEditor.getTextureHelper().getTextureSize();
                Bitmap bitmap = TextureUtil.readBitmap(textureId, 0, 0, size.getWidth(), size.getHeight(), false);
                bitmap = BitmapSaver.convert(bitmap, true);
                for (Iterator<Bitmap> iterator = PanelType.bitmapMap.values().iterator(); iterator.hasNext(); ) {
                    Bitmap b = iterator.next();
                    if (BitmapUtil.isUsable(b)) b.recycle();
                }
                PanelType.bitmapMap.clear();
                PanelType.bitmapMap.put(getImageKey(), bitmap);

                boolean valid = BitmapUtil.hasContent(bitmap);
                imageEditor.getEffectFilter().setHairValid(valid);

                if (isInvalid()) {
                    return;
                }
                ThreadUtils.runUi(() -> {
                    if (isInvalid()) {
                        return;
                    }
                    bitmapValid = valid;
                    vnnHairReady = true;
                    onDetectResult(false);
                });
            }
        });
    }

    @Override
    protected EditRound<RoundEffectInfo> createRound(int roundId) {
        EditRound<RoundEffectInfo> editRound = new EditRound<>(roundId);
        editRound.editInfo = new RoundEffectInfo(editRound.id);
        RoundPool.getInstance().addEffectRound(editRound);
        return editRound;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteEffectRound(roundId);
    }

    //endregion

}
