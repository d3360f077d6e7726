/*
 * Runs the preset half of the relight editor. It shows a horizontal list of presets, downloads a
 * preset when it is tapped, and writes the chosen preset into the shared RelightPresetModel. It
 * also offers a slider editor for that preset's flavors and a draggable gobo overlay for preset
 * type 4. A tap goes through choosePreset, then a download or selectPreset, then a model update,
 * then commitEdit (relightPanel.pushCurrentStep) and refreshEditPanel
 * (relightPanel.applyRelightInfo). The flavor editor snapshots the model on entry, restores the
 * snapshot on back and commits on done. initView must run first, since every other method uses the
 * views, adapter and gobo it creates without null checks.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.RelightPresetAdapter;
import com.weltetec.xt.bean.RelightPresetBean;
import app.billing.EventReporter;
import com.weltetec.xt.manager.relight.RelightPresetManager;
import com.weltetec.xt.render.core.editor.BaseCutoutEditor;
import com.weltetec.xt.util.AnimUtil;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ClickThrottle;
import app.util.CollectionUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.model.image.relight.RelightPresetModel;
import com.weltetec.xt.view.AdjustSeekBar2;
import com.weltetec.xt.view.CenterLayoutManager;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.LightSaturationSeekBar;
import com.weltetec.xt.view.LightTemperatureSeekBar2;
import com.weltetec.xt.view.RelightColorSeekBar2;
import com.weltetec.xt.view.manual.GoboStickerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rendering and step history are left to relightPanel; this class only mutates presetModel in
 * place and asks relightPanel to re-render or record a step.
 */
@SuppressLint({"NonConstantResourceId", "InflateParams"})
public class RelightPresetPanel {

    // Released in onDestroy and nulled there, so a second onDestroy call does nothing.
    private Unbinder unbinder;
    private final ImageEditActivity activity;
    private final BaseCutoutEditor featureController;
    private final EditRelightPanel relightPanel;

    private View panelView;
    @BindView
    LinearLayout mLlContainer;
    @BindView
    ScrollView mSvEdit;
    @BindView
    RecyclerView mRvPreset;
    @BindView
    RelativeLayout mRlEdit;

    // The model relightPanel renders from; it is replaced by setPresetModel and edited in place by
    // selectPreset, the sliders and the gobo listener.
    private RelightPresetModel presetModel;
    // Snapshot taken when the flavor editor opens; it is non-null only while an edit can still be
    // cancelled.
    private RelightPresetModel savedModel;
    // Selected preset; it is null after showAndReset, under a non-zero relight type, or when the
    // model's preset id is not in the list.
    private RelightPresetBean currentPreset;
    // Last preset the user tapped. A finished download is applied only if its preset is still
    // pending. So after tapping A (downloading) and then B (downloaded), B's selectPreset clears
    // this field, and A's later success just refreshes A's list item.
    private RelightPresetBean pendingPreset;
    private CenterLayoutManager layoutManager;
    // One seek bar per flavor, in the same order as presetModel.flavorsBeans, so index i addresses
    // both lists.
    private final List<View> seekBarViews = new ArrayList<>();
    private RelightPresetAdapter presetAdapter;
    // Names of presets whose scroll hint already played; the hint runs once per name for this
    // panel's lifetime.
    private final Set<String> tipPresetNames = new HashSet<>();
    // Makes the preset id from the launch intent apply at most once, even though show runs many
    // times.
    private boolean intentConsumed = false;
    private GoboStickerView gobo;
    private IdentifyControlView identifyView;
    // Set by clickEditDone and cleared only through resetEditSaved.
    public boolean editSaved;
    private List<RelightPresetBean> presetBeans = new ArrayList<>();
    // Limits the projector toast to the first type 4 selection.
    private boolean tipShown = false;

    public RelightPresetPanel(ImageEditActivity activity, BaseCutoutEditor featureController, EditRelightPanel relightPanel) {
        this.activity = activity;
        this.featureController = featureController;
        this.relightPanel = relightPanel;
    }

    View initView() {
        // Inflated without a parent and kept GONE until show or showAndReset makes it visible.
        panelView = LayoutInflater.from(activity).inflate(R.layout.panel_relight_preset, null);
        panelView.setVisibility(View.GONE);
        // Binding has to precede setupPresetList and the rest, which use the bound views.
        unbinder = ButterKnife.bind(this, panelView);
        setupPresetList();
        setupGobo();
        // Must follow setupPresetList because it feeds the adapter created there.
        loadPresetList();
        return panelView;
    }

    void hide() {
        // INVISIBLE makes isShowing false, which updateGoboVisibility reads to hide the gobo,
        // while the panel keeps its layout space.
        panelView.setVisibility(View.INVISIBLE);
        updateGoboVisibility();
        dismissIdentifyHighlight();
    }

    void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    // ===================== 预设列表 =====================

    void showAndReset() {
        panelView.setVisibility(View.VISIBLE);
        mRvPreset.setVisibility(View.VISIBLE);
        mRlEdit.setVisibility(View.INVISIBLE);
        hideGobo();
        // Clears the selection without touching presetModel, so the list shows nothing chosen
        // until the user taps.
        currentPreset = null;
        presetAdapter.clearSelection();
        resetPresetScroll();
    }

    void show() {
        panelView.setVisibility(View.VISIBLE);
        updateGoboVisibility();
        // Under a non-zero relight type, switches relightPanel to preset mode, records the current
        // state as a step and re-renders.
        if (relightPanel.getRelightType() != 0) {
            relightPanel.setPresetType();
            commitEdit();
            refreshEditPanel();
        }
        // A preset requested by the launch intent takes precedence; otherwise the list selection
        // is re-synced to the current model.
        if (!handleIntentPreset()) {
            setPresetModel(presetModel);
        }
    }

    public void setPresetModel(RelightPresetModel model) {
        this.presetModel = model;
        // A non-zero relight type means no preset is selected. Otherwise the selection follows
        // model.presetId; an id missing from the list gives null, and scrollToCurrentPreset then
        // does nothing.
        if (relightPanel.getRelightType() != 0) {
            currentPreset = null;
            presetAdapter.setSelectedItem(null);
        } else {
            currentPreset = findPresetById(model.presetId);
            presetAdapter.setSelectedItem(currentPreset);
            scrollToCurrentPreset();
        }
        updateGoboVisibility();
        if (relightPanel.getRelightType() == 0 && model != null && model.getPresetType() == 4) {
            activity.dismissTips();
        }
    }


    private void setupPresetList() {
        // Turns off change animations, so the notifyItemChanged calls from download progress
        // redraw an item in place.
        if (mRvPreset.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) mRvPreset.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        layoutManager = new CenterLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRvPreset.setLayoutManager(layoutManager);
        presetAdapter = new RelightPresetAdapter();
        mRvPreset.setAdapter(presetAdapter);
        presetAdapter.setListener(presetListener);
    }

    private void loadPresetList() {
        // A null or empty list returns before setData, so the adapter stays empty.
        presetBeans = RelightPresetManager.getInstance().getPresetBeans();
        if (presetBeans == null || presetBeans.isEmpty()) {
            return;
        }
        presetAdapter.setData(presetBeans);
    }

    RelightPresetAdapter.OnPresetClickListener presetListener = new RelightPresetAdapter.OnPresetClickListener() {
        @Override
        public boolean onSelect(int position, RelightPresetBean data, boolean manual) {
            // Only user-made selections act; a hot preset is reported under its own event key.
            if (manual) {
                choosePreset(data);
                if (data.isHot()) {
                    EventReporter.report("relight_preset_hot_" + data.getName(), "4.3.0");
                } else {
                    EventReporter.report("relight_preset_" + data.getName(), "4.3.0");
                }
            }
            return false;
        }

        @Override
        public void onEditClick(int position, RelightPresetBean data, boolean click) {
            // Opening the editor is ignored while the face identify overlay is up.
            if (isIdentifyShowing())
                return;
            enterEdit();
            EventReporter.report("relight_presets2_adjust_enter", "4.3.0");
        }
    };

    private void choosePreset(RelightPresetBean preset) {
        pendingPreset = preset;
        // A preset already downloading is only marked pending; its finished download will apply
        // it.
        if (preset != null && preset.downloadState == DownloadState.ING) {
            return;
        }
        if (!RelightPresetManager.isDownloaded(preset)) {
            // The download callback may arrive off the main thread, so it is forwarded to the main
            // thread before any view is touched.
            RelightPresetManager.download(preset,
                    (url, current, total, downloadState) ->
                            ThreadUtils.runOnMain(() -> onDownloadStateChanged(downloadState, preset)));
            // Redraws the item so it can show its new download state.
            refreshPresetItem(preset);
        } else {
            selectPreset(preset);
            scrollToCurrentPreset();
        }
    }

    private void refreshPresetItem(RelightPresetBean preset) {
        if (presetAdapter != null && presetAdapter.getData() != null) {
            // indexOf gives -1 for a preset not in the adapter's list, and no item is refreshed
            // then.
            int pos = presetAdapter.getData().indexOf(preset);
            if (pos >= 0) presetAdapter.notifyItemChanged(pos);
        }
    }

    private void scrollToCurrentPreset() {
        if (currentPreset == null)
            return;
        int pos = presetAdapter.getPosition(currentPreset);
        // Only positive positions scroll; position 0 and a missing preset (negative) are skipped.
        // post delays the scroll until pending layout has run.
        if (pos > 0) {
            mRvPreset.post(() -> mRvPreset.smoothScrollToPosition(pos));
        }
    }

    private void scrollToPreset(RelightPresetBean preset) {
        int pos = presetAdapter.getPosition(preset);
        // Same check as scrollToCurrentPreset without post; its caller already runs inside a
        // posted runnable.
        if (pos > 0) {
            mRvPreset.smoothScrollToPosition(pos);
        }
    }

    private void resetPresetScroll() {
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    // Selecting updates the list highlight first, then either asks for face detection or rebuilds
    // the model from the preset, records a step and re-renders.
    private void selectPreset(RelightPresetBean preset) {
        currentPreset = preset;
        pendingPreset = null;
        presetAdapter.setSelectedItem(preset);

        dismissIdentifyHighlight();

        // A face-detect preset with no detected faces leaves the model unchanged and opens the
        // identify overlay. currentPreset is already set, so applyCurrentPreset can re-run this
        // selection after detection.
        if (preset.isFaceDetect() && relightPanel.getFaceInfos().isEmpty()) {
            hideGobo();
            showFaceIdentify();
            return;
        }

        relightPanel.setPresetType();

        // Model fields are rebuilt only when the preset id changes. Reselecting the same preset
        // keeps slider tweaks and gobo geometry, but still commits and re-renders.
        if (presetModel.presetId != preset.getPresetId()) {
            presetModel.presetId = preset.getPresetId();
            presetModel.pro = preset.isPro();
            // Flavors go through FlavorsBean.copy and the preset item through instanceCopy. Slider
            // edits then write into the model's objects instead of the list's beans.
            presetModel.flavorsBeans = CollectionUtils.map(preset.getFlavors(), RelightPresetBean.FlavorsBean::copy);
            // Type 4 starts the gobo from its reset state, selected, and stores its size and
            // vertices in the model.
            if (preset.getPresetType() == 4) {
                activity.dismissTips();
                gobo.resetGobo();
                gobo.setGoboSelected(true);
                presetModel.goboSize = gobo.getGoboSize();
                presetModel.goboVert = gobo.getGoboVerts();
                if (!tipShown) {
                    tipShown = true;
                    ToastUtils.show(getString(R.string.relight_projector_toast));
                }
            } else {
                // Other types carry no gobo geometry, which updateGoboVisibility relies on by
                // checking the type first.
                presetModel.goboSize = null;
                presetModel.goboVert = null;
            }
            presetModel.presetItem = preset.getPresetItem() != null ? preset.getPresetItem().instanceCopy() : null;
            // Flavors are aligned to the new preset item before the gobo card position is derived.
            presetModel.adjustFlavorsByPresetItem();
            presetModel.adjustGoboCardItemPosition();
        }
        commitEdit();
        refreshEditPanel();
        updateGoboVisibility();
    }

    // ===================== 下载 & 识别 =====================

    private void onDownloadStateChanged(DownloadState state, RelightPresetBean preset) {
        // Callbacks for presets no longer in the adapter are ignored.
        int pos = presetAdapter != null && presetAdapter.getData() != null
                ? presetAdapter.getData().indexOf(preset) : -1;
        if (preset == null || state == null || pos == -1)
            return;
        // With the relight panel hidden or the activity exiting, the callback is dropped before
        // downloadState is written.
        if (!relightPanel.isShowing() || activity.isExiting())
            return;
        if (state == DownloadState.SUCCESS) {
            // Success acts only once the files count as downloaded. It is also skipped while the
            // flavor editor is open, so an edit in progress is not replaced.
            if (RelightPresetManager.isDownloaded(preset)) {
                if (!relightPanel.isShowing() || mRlEdit.getVisibility() == View.VISIBLE)
                    return;
                preset.downloadState = state;
                refreshPresetItem(preset);
                // Applies the preset only if it is still the last one tapped.
                if (pendingPreset == preset) {
                    selectPreset(preset);
                    scrollToCurrentPreset();
                }
            }
        } else if (state == DownloadState.FAIL) {
            // A failure is recorded on the bean so its item redraws, and a network error toast is
            // shown.
            preset.downloadState = state;
            refreshPresetItem(preset);
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    private void showFaceIdentify() {
        // Does nothing without an initialized controller, or when an overlay already exists, so
        // overlays never stack.
        if (null == featureController || !featureController.isInitialized() || identifyView != null)
            return;
        activity.dismissTips();

        HighlightView newIdentifyView = new IdentifyControlView(activity, true);
        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
        // First highlight is on the activity's cancel button, shrunk to 0.69 with 6dp corners; the
        // second covers this panel.
        builder.setTarget(activity.opCancelIv, HighlightView.HighlightShape.Rectangle);
        builder.setScale(0.69f);
        builder.setCornerRadius(ScreenUtils.dpToPx(6.0F));
        newIdentifyView.addHighlight(builder.build());
        identifyView = (IdentifyControlView) newIdentifyView;

        HighlightView.HighlightBuilder builder2 = new HighlightView.HighlightBuilder();
        builder2.setTarget(panelView, HighlightView.HighlightShape.Rectangle);
        builder2.setTouchable(false);
        builder2.setCornerRadius(0.0f);
        identifyView.addHighlight(builder2.build());

        RectF rectF = activity.displayView.getImageRect();
        rectF.offset(0, activity.getContainerOffsetY());
        identifyView.setIdentifyRect(rectF);
        identifyView.setTipText(getString(R.string.image_identify_face_fail));
        identifyView.show();
        // Keeps the tip above the bottom bar. For example, a 150px bar plus a 60px navigation bar
        // plus 40dp (120px at density 3) gives 330px.
        int offset = activity.bottomBar.getHeight() + ScreenUtils.getNavigationBarHeight(activity) + ScreenUtils.dpToPx(40.0F);
        identifyView.setBottomMargin(offset);
        // Clearing the field on dismiss lets showFaceIdentify create a new overlay later.
        identifyView.setOnDismissListener(() -> identifyView = null);

        // Retry reads the rect chosen in the overlay, starts detection and dismisses the overlay
        // at once; the detection result arrives later through identifyFace.
        identifyView.findViewById(R.id.tv_identify).setOnClickListener(v -> {
            EventReporter.report("relight2_faceid_0_re", "4.3.0");
            identifyFace(identifyView.getFormatIdentifyRect(), () -> {
                if (relightPanel.getFaceInfos().size() > 0) {
                    EventReporter.report("relight2_faceid_0_re_Y", "4.3.0");
                }
            });
            identifyView.dismiss();
        });
    }

    private void identifyFace(RectF identifyRect, Runnable callback) {
        // After detection, the caller's callback runs first, then applyCurrentPreset either
        // reopens the overlay or selects the preset.
        relightPanel.detectFace(identifyRect, () -> {
            if (callback != null) callback.run();
            applyCurrentPreset();
        });
    }

    private void dismissIdentifyHighlight() {
        if (identifyView != null) identifyView.dismiss();
    }

    private void applyCurrentPreset() {
        // Still no faces means the overlay is shown again; otherwise the pending face-detect
        // preset is applied now.
        if (relightPanel.getFaceInfos().isEmpty()) {
            showFaceIdentify();
        } else {
            selectPreset(currentPreset);
            scrollToCurrentPreset();
        }
    }

    // ===================== 编辑面板 =====================

    private void enterEdit() {
        // The backup must be taken before the sliders appear, so clickEditBack can undo every
        // slider change.
        backupModel();
        buildFlavorViews();
        showEditPanel();
    }

    private void commitEdit() {
        relightPanel.pushCurrentStep();
    }

    private void onPresetChanged() {
        relightPanel.notifyStepChanged();
    }

    @OnClick
    public void clickEditBack() {
        // Taps within 500ms of the previous one are logged and dropped.
        if (ClickThrottle.isFastClick(500L)) {
            Log.d("TAG", "hideEdit: back fast");
            return;
        }
        // The list is shown first; restoreBackup then reverts the model, re-renders and notifies
        // the step change.
        showPresetList();
        restoreBackup();
    }

    @OnClick
    public void clickEditDone() {
        if (ClickThrottle.isFastClick(500L)) {
            Log.d("TAG", "hideEdit: done fast");
            return;
        }
        // Done keeps the edited model and records it as a step.
        showPresetList();
        commitEdit();
        refreshEditPanel();
        editSaved = true;
        EventReporter.report("relight_presets2_adjust_save", "4.3.0");
    }

    private void showEditPanel() {
        showEditTip();
        mRlEdit.setVisibility(View.VISIBLE);
        mRvPreset.setVisibility(View.INVISIBLE);

        // Hides the activity menu and marks it as editing while the slider area slides up from
        // 140dp below.
        activity.setMenuVisible(false);
        activity.setEditingState(true);
        AnimUtil.translateY(mRlEdit, ScreenUtils.dpToPx(140), 0);
    }

    private void showPresetList() {
        mRlEdit.setVisibility(View.INVISIBLE);
        mRvPreset.setVisibility(View.VISIBLE);

        // Mirrors showEditPanel: menu back, editing state off, slider area animated back down by
        // 140dp.
        activity.setMenuVisible(true);
        activity.setEditingState(false);
        AnimUtil.translateY(mRlEdit, 0, ScreenUtils.dpToPx(140));
    }

    private void backupModel() {
        // Snapshot via instanceCopy, so later slider changes to presetModel do not reach it.
        savedModel = presetModel.instanceCopy();
    }

    private void restoreBackup() {
        // Restores at most once per backup, because the snapshot is nulled after copying back.
        if (savedModel != null) {
            savedModel.copyTo(presetModel);
            savedModel = null;
            refreshEditPanel();
            updateGoboVisibility();
            onPresetChanged();
        }
    }

    private void refreshEditPanel() {
        relightPanel.applyRelightInfo();
    }

    public void resetEditSaved() {
        editSaved = false;
    }

    public void forceHide() {
        hide();
    }

    private void buildFlavorViews() {
        List<RelightPresetBean.FlavorsBean> flavors = presetModel.flavorsBeans;
        // Returns before clearing, so with no flavors the container keeps its previous rows.
        if (flavors.isEmpty()) return;


        mLlContainer.removeAllViews();
        seekBarViews.clear();

        for (int i = 0; i < flavors.size(); i++) {
            ViewGroup flavorView = createFlavorView(flavors.get(i));
            // the tag holds the flavor index used when a seek bar changes
            for (int j = 0; j < flavorView.getChildCount(); j++) {
                // Only direct children of the row are tagged, so the seek bar must be a direct
                // child of the inflated layout for applyFlavorProgress to find its index.
                flavorView.getChildAt(j).setTag(i);
            }
            // Full width (-1 is MATCH_PARENT) and a fixed 40dp per row, which the centering below
            // assumes.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, ScreenUtils.dpToPx(40));
            mLlContainer.addView(flavorView, layoutParams);
        }

        // Centers short slider lists vertically. At density 3 with a 600px edit area: 600 - 105 =
        // 495px available. Three flavors take 360px, giving a top margin of (495 - 360) / 2 = 67.
        // Five flavors take 600px, giving 0, and the scroll view scrolls instead.
        int containerHeight = mRlEdit.getHeight() - ScreenUtils.dpToPx(35);
        int contentHeight = flavors.size() * ScreenUtils.dpToPx(40);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSvEdit.getLayoutParams();
        layoutParams.topMargin = contentHeight < containerHeight ? (containerHeight - contentHeight) / 2 : 0;
        mSvEdit.setLayoutParams(layoutParams);
        // Runs after the views exist, because it reads seekBarViews by flavor index.
        syncFlavorViewsProgress();
    }


    private void showEditTip() {
        if (currentPreset == null)
            return;
        // Plays once per preset name, only for presets with four or more flavors. It jumps the
        // scroll view to the bottom, then smooth-scrolls back to the top after 500ms.
        if (!tipPresetNames.contains(currentPreset.getName()) && currentPreset.getFlavors().size() >= 4) {
            tipPresetNames.add(currentPreset.getName());
            mSvEdit.post(() -> mSvEdit.scrollTo(0, mSvEdit.getHeight()));
            ThreadUtils.runOnMainDelayed(() -> mSvEdit.smoothScrollTo(0, 0), 500L);
        }
    }

    // ===================== Flavor 视图创建 =====================

    private ViewGroup createFlavorView(RelightPresetBean.FlavorsBean flavor) {
        // Each edit type gets its own row layout and seek bar class. The bar is appended to
        // seekBarViews in call order, which keeps index i aligned with the flavor list.
        switch (flavor.getEditType()) {
            case 2: {
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.layout_icon_temperature_seekbar, null);
                LightSaturationSeekBar seekBar = layout.findViewById(R.id.seek_bar);
                seekBar.setOnSeekBarChangedListener(saturationListener);
                seekBarViews.add(seekBar);
                return layout;
            }
            case 9: {
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.layout_icon_temp_seekbar, null);
                LightTemperatureSeekBar2 seekBar = layout.findViewById(R.id.seek_bar);
                seekBar.setOnSeekBarChangedListener(temperatureListener);
                seekBarViews.add(seekBar);
                return layout;
            }
            case 4: {
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.layout_icon_color_seekbar, null);
                RelightColorSeekBar2 seekBar = layout.findViewById(R.id.seek_bar);
                seekBar.setOnSeekBarChangedListener(colorListener);
                seekBarViews.add(seekBar);
                return layout;
            }
            case 5: {
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.layout_icon_saturation_seekbar, null);
                LightSaturationSeekBar seekBar = layout.findViewById(R.id.seek_bar);
                seekBar.setOnSeekBarChangedListener(saturationListener);
                seekBarViews.add(seekBar);
                return layout;
            }
            // Any other edit type uses the generic bar with an icon from getFlavorIcon; type 3
            // also gets the flavor's min and max and speed mode.
            default: {
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.layout_icon_seekbar, null);
                AdjustSeekBar2 seekBar = layout.findViewById(R.id.adjust_bar);
                seekBar.setSeekBarListener(adjustListener);
                seekBar.setStartIcon(getFlavorIcon(flavor.getEditType()));
                seekBarViews.add(seekBar);
                if (flavor.getEditType() == 3) {
                    seekBar.setRange(flavor.getMin(), flavor.getMax());
                    seekBar.setSpeedMode(true);
                }
                return layout;
            }
        }
    }

    private int getFlavorIcon(int editType) {
        // Unlisted edit types fall back to the generic light icon.
        switch (editType) {
            case 8:
                return R.drawable.bar_icon_lenses;
            case 7:
                return R.drawable.bar_icon_amlight;
            case 6:
                return R.drawable.photoedit_icon_bar_relight_soft;
            case 5:
                return R.drawable.bar_relight_icon_sat;
            case 3:
                return R.drawable.bar_icon_speed;
            default:
                return R.drawable.bar_icon_light;
        }
    }

    // Pushes the model's flavor values into the bars built by buildFlavorViews. progressColor
    // carries the color of a type 4 bar to type 5 bars that come after it. So a saturation row
    // listed before the color row gets DEFAULT_COLOR instead.
    private void syncFlavorViewsProgress() {
        List<RelightPresetBean.FlavorsBean> flavors = presetModel.flavorsBeans;
        if (presetBeans == null || flavors.isEmpty()) {
            return;
        }
        int progressColor = RelightColorSeekBar2.DEFAULT_COLOR;
        for (int i = 0; i < flavors.size(); i++) {
            RelightPresetBean.FlavorsBean flavor = flavors.get(i);
            // A null flavor is skipped but i still advances, so bars and flavors stay aligned.
            if (flavor == null) continue;

            int editType = flavor.getEditType();
            float progress = flavor.getProgress();

            switch (editType) {
                case 9: {
                    LightTemperatureSeekBar2 tempSeekBar = (LightTemperatureSeekBar2) seekBarViews.get(i);
                    tempSeekBar.setProgress(progress);
                    break;
                }
                case 4: {
                    RelightColorSeekBar2 colorSeekBar = (RelightColorSeekBar2) seekBarViews.get(i);
                    colorSeekBar.setProgress(progress);
                    progressColor = colorSeekBar.getColor();
                    break;
                }
                case 5: {
                    LightSaturationSeekBar saturationSeekBar = (LightSaturationSeekBar) seekBarViews.get(i);
                    saturationSeekBar.setEndColor(progressColor);
                    saturationSeekBar.setProgress(progress);
                    break;
                }
                case 2: {
                    LightSaturationSeekBar saturationSeekBar = (LightSaturationSeekBar) seekBarViews.get(i);
                    saturationSeekBar.setColors(Color.parseColor("#f6fcff"), Color.parseColor("#71b9ff"));
                    saturationSeekBar.setProgress(progress);
                    break;
                }
                default: {
                    AdjustSeekBar2 adjustSeekBar = (AdjustSeekBar2) seekBarViews.get(i);
                    // Generic bars store a fraction in the model, scaled here to integer steps;
                    // for example 0.42 with a max of 100 becomes 42.
                    adjustSeekBar.setProgress((int) (progress * adjustSeekBar.getMax()));
                    break;
                }
            }
        }
    }

    private void onSeekTouchStop() {
    }

    private void onSeekValueCommitted(View seekBar, float value) {
    }

    // ===================== SeekBar 监听器 =====================

    private void applyFlavorProgress(View seekBar, float progress) {
        // Finds the flavor through the seek bar's tag, writes the progress, rebuilds the preset
        // item from the flavors and re-renders. Only pro presets also notify a step change on
        // every move.
        List<RelightPresetBean.FlavorsBean> flavors = presetModel.flavorsBeans;
        if (flavors.isEmpty())
            return;

        // The tag is set in buildFlavorViews; a bar without one would fail this unboxing.
        int idx = (int) seekBar.getTag();
        RelightPresetBean.FlavorsBean flavor = flavors.get(idx);
        if (flavor != null) {
            flavor.setProgress(progress);
        }
        presetModel.adjustPresetItemByFlavors();
        refreshEditPanel();
        if (presetModel.pro) {
            onPresetChanged();
        }
    }

    private final LightTemperatureSeekBar2.OnSeekBarChangedListener temperatureListener =
            new LightTemperatureSeekBar2.OnSeekBarChangedListener() {
                @Override
                public void onProgressChanged(LightTemperatureSeekBar2 seekBar, int progress, boolean fromUser) {
                    // The fromUser filter keeps programmatic setProgress calls, such as those in
                    // syncFlavorViewsProgress, from writing back into the model.
                    if (fromUser) {
                        applyFlavorProgress(seekBar, seekBar.getProgress());
                    }
                }

                @Override
                public void onProgressCommit(LightTemperatureSeekBar2 seekBar, int progress) {
                    // A commit writes the value even when no user-driven change event came before
                    // it.
                    applyFlavorProgress(seekBar, seekBar.getProgress());
                    onSeekValueCommitted(seekBar, seekBar.getProgress());
                }

                @Override
                public void onTouchStop(LightTemperatureSeekBar2 seekBar, int progress) {
                    onSeekTouchStop();
                }
            };

    private final LightSaturationSeekBar.OnSeekBarChangedListener saturationListener =
            new LightSaturationSeekBar.OnSeekBarChangedListener() {
                @Override
                public void onProgressCommit(LightSaturationSeekBar seekBar, int progress) {
                    applyFlavorProgress(seekBar, seekBar.getProgress());
                    onSeekValueCommitted(seekBar, seekBar.getProgress());
                }

                @Override
                public void onProgressChanged(LightSaturationSeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        applyFlavorProgress(seekBar, seekBar.getProgress());
                    }
                }

                @Override
                public void onTouchStop(LightSaturationSeekBar seekBar, int progress) {
                    onSeekTouchStop();
                }
            };

    private final RelightColorSeekBar2.OnSeekBarChangedListener colorListener =
            new RelightColorSeekBar2.OnSeekBarChangedListener() {
                @Override
                public void onProgressChanged(RelightColorSeekBar2 seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Order matters: default light values are seeded first, then saturation
                        // bars get the color, and only then is the color flavor's own progress
                        // written.
                        applyDefaultAdjustValues();
                        applyColorToSaturation(progress);
                        applyFlavorProgress(seekBar, seekBar.getProgress());
                    }
                }

                @Override
                public void onProgressCommit(RelightColorSeekBar2 seekBar, int progress) {
                    applyDefaultAdjustValues();
                    applyColorToSaturation(progress);
                    applyFlavorProgress(seekBar, seekBar.getProgress());
                    onSeekValueCommitted(seekBar, seekBar.getProgress());
                }

                @Override
                public void onTouchStop(RelightColorSeekBar2 seekBar, int progress) {
                    onSeekTouchStop();
                }
            };

    private void applyDefaultAdjustValues() {
        // For preset type 9, any edit type 1 bar still at zero jumps to 40 steps, and the model
        // gets 40 / max; for example 0.4 with a max of 100.
        if (currentPreset != null && currentPreset.getPresetType() == 9) {
            for (int i = 0; i < currentPreset.getFlavors().size(); i++) {
                RelightPresetBean.FlavorsBean flavorsBean = currentPreset.getFlavors().get(i);
                if (flavorsBean.getEditType() == 1) {
                    // Indexes seekBarViews with currentPreset's flavor positions, which relies on
                    // the model's flavors being in the same order as the preset's.
                    View seekBar = seekBarViews.get(i);
                    if (seekBar instanceof AdjustSeekBar2) {
                        AdjustSeekBar2 adjustSeekBar = (AdjustSeekBar2) seekBar;
                        if (GeometryUtil.isEqual(adjustSeekBar.getProgress(), 0)) {
                            adjustSeekBar.setProgress(40);
                            applyFlavorProgress(seekBar, 40f / adjustSeekBar.getMax());
                        }
                    }
                }
            }
        }
    }

    private void applyColorToSaturation(int color) {
        // Type 9 raises a zero type 5 bar to full (1.0). Any other preset raises every zero
        // saturation bar to 0.5. Both branches recolor the bars they visit.
        if (currentPreset != null && currentPreset.getPresetType() == 9) {
            for (int i = 0; i < currentPreset.getFlavors().size(); i++) {
                RelightPresetBean.FlavorsBean flavorsBean = currentPreset.getFlavors().get(i);
                if (flavorsBean.getEditType() == 5) {
                    View seekBar = seekBarViews.get(i);
                    if (seekBar instanceof LightSaturationSeekBar) {
                        LightSaturationSeekBar saturationBar = (LightSaturationSeekBar) seekBar;
                        saturationBar.setEndColor(color);
                        if (GeometryUtil.isEqual(saturationBar.getProgress(), 0)) {
                            saturationBar.setProgress(1.0f);
                            applyFlavorProgress(seekBar, 1.0f);
                        }
                    }
                }
            }
        } else {
            for (View seekBar : seekBarViews) {
                if (seekBar instanceof LightSaturationSeekBar) {
                    LightSaturationSeekBar saturationBar = (LightSaturationSeekBar) seekBar;
                    saturationBar.setEndColor(color);
                    if (GeometryUtil.isEqual(saturationBar.getProgress(), 0)) {
                        saturationBar.setProgress(0.5f);
                        applyFlavorProgress(seekBar, 0.5f);
                    }
                }
            }
        }
    }

    private final AdjustSeekBar2.AdjustListener adjustListener =
            new AdjustSeekBar2.AdjustListener() {
                @Override
                public void onProgressCommit(AdjustSeekBar2 seekBar) {
                    // Generic bars report integer steps, normalized to a fraction; for example 25
                    // of 100 gives 0.25.
                    applyFlavorProgress(seekBar, seekBar.getProgress() * 1f / seekBar.getMax());
                    onSeekValueCommitted(seekBar, seekBar.getProgress() * 1f / seekBar.getMax());
                }

                @Override
                public void onTouchStop(AdjustSeekBar2 seekBar) {
                    onSeekTouchStop();
                }

                @Override
                public void onProgressChanged(AdjustSeekBar2 seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        applyFlavorProgress(seekBar, progress * 1f / seekBar.getMax());
                    }
                }
            };

    // ===================== 投影灯 (Gobo) =====================

    private void setupGobo() {
        // A full-size overlay added to the activity's control layout, hidden until a type 4 preset
        // is active and sharing the activity's transform helper.
        gobo = new GoboStickerView(activity);
        gobo.setOnStickerListener(goboListener);
        FrameLayout.LayoutParams goboParams = new FrameLayout.LayoutParams(-1, -1);
        gobo.setVisibility(View.GONE);
        gobo.setTransformHelper(activity.getTransformHelper());
        activity.controlLayout.addView(gobo, goboParams);
    }

    private void updateGoboVisibility() {
        // Visible only while this panel is visible, the relight type is 0 and the model is type 4.
        // The type check comes before the vertices are read, so a null goboVert from another type
        // is never cloned.
        if (isShowing() && relightPanel.getRelightType() == 0
                && presetModel.getPresetType() == 4) {
            gobo.setVisibility(View.VISIBLE);
            gobo.setGoboVerts(presetModel.goboVert.clone());
        } else {
            hideGobo();
        }
    }

    private void hideGobo() {
        gobo.setVisibility(View.GONE);
    }

    public void setGoboHidden(boolean hidden) {
        // Hiding is unconditional; un-hiding re-evaluates the same conditions as
        // updateGoboVisibility.
        if (hidden) {
            hideGobo();
        } else {
            updateGoboVisibility();
        }
    }

    private final GoboStickerView.StickerListener goboListener = new GoboStickerView.StickerListener() {
        @Override
        public void onGoboRemoved() {
            selectPreset(presetBeans.get(0));
            if (isEditShowing())
                showPresetList();
        }

        @Override
        public void onTransformEnd() {
            // While the flavor editor is open, gobo moves are not recorded as steps; otherwise
            // each finished drag records one.
            if (isEditShowing())
                return;
            commitEdit();
            refreshEditPanel();
        }

        @Override
        public void onTransform() {
            // Live drags copy gobo geometry into the model and re-render without recording a step.
            // Only type 4 is expected here, and any other type fails ArgumentChecker.
            if (presetModel.getPresetType() == 4) {
                presetModel.goboSize = gobo.getGoboSize();
                presetModel.goboVert = gobo.getGoboVerts();
                presetModel.adjustGoboCardItemPosition();
                refreshEditPanel();
            } else {
                ArgumentChecker.check(false);
            }
        }
    };

    // ===================== 公共查询 =====================

    public boolean onBackPressed() {
        // Back closes the flavor editor through the same path as its back button, reverting
        // changes; it returns false when the editor is not open.
        if (isEditShowing()) {
            clickEditBack();
            return true;
        }
        return false;
    }

    boolean isShowing() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    private boolean isIdentifyShowing() {
        return identifyView != null && identifyView.isShowing();
    }

    private boolean isEditShowing() {
        return mRlEdit.getVisibility() == View.VISIBLE;
    }

    void notifyPresetListChanged() {
        if (presetAdapter != null) {
            presetAdapter.notifyDataSetChanged();
        }
    }

    private boolean handleIntentPreset() {
        // Returns false when the intent has been used or the activity carries no panel map.
        if (intentConsumed || activity.editMedia == null || activity.editMedia.featureIntent == null
                || activity.editMedia.featureIntent.panelMap == null)
            return false;
        Object param = activity.editMedia.featureIntent.panelMap.get("relightImagePresetId");
        // A missing or non-Integer value becomes -1 and is treated as no request.
        int specificPresetId = param instanceof Integer ? (int) param : -1;
        if (specificPresetId < 0)
            return false;

        // Marked consumed before the lookup, so an unknown id is also tried only once. That case
        // returns false, and show falls back to setPresetModel.
        intentConsumed = true;
        RelightPresetBean targetPreset = findPresetById(specificPresetId);
        if (targetPreset != null) {
            // Posted so scrolling and selection happen after the list has laid out its items.
            // Returning true makes show skip setPresetModel.
            mRvPreset.post(() -> {
                if (presetAdapter != null) {
                    scrollToPreset(targetPreset);
                    choosePreset(targetPreset);
                }
            });
            return true;
        }
        return false;
    }

    private RelightPresetBean findPresetById(int id) {
        // Linear search by preset id; returns null when no preset matches.
        for (RelightPresetBean preset : presetBeans) {
            if (preset.getPresetId() == id)
                return preset;
        }
        return null;
    }

    private String getString(int resId) {
        return activity.getResources().getString(resId);
    }
}
