/*
 * Runs the relight preset strip of the video editor. It shows a horizontal list of presets, an
 * edit sheet with one seek bar per flavor of the selected preset, and a draggable gobo overlay for
 * type 4 presets. choosePreset downloads a preset if needed. selectPreset then copies the preset's
 * id, pro flag, flavors and preset item into the shared RelightPresetModel and asks the owning
 * EditRelightPanel to apply and redraw. The adapter's tap callback builds the seek bars, each
 * tagged with its flavor index, and opens the edit sheet; bar callbacks write progress back into
 * the model by that tag. currentBean, pendingBean, the root view's visibility and the owner's
 * relight type decide what is selected and when the overlay and face tip show.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.RelightPresetBean;
import app.billing.EventReporter;
import com.weltetec.xt.manager.relight.RelightPresetManager;
import com.weltetec.xt.render.video.editor.VideoEditor;
import app.util.ThreadUtils;
import com.weltetec.xt.util.AnimUtil;
import com.weltetec.xt.util.download.DownloadState;
import app.util.GeometryUtil;
import app.util.ListUtils;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.model.video.relight.RelightPresetModel;
import com.weltetec.xt.adapter.RelightPresetAdapter;
import com.weltetec.xt.view.AdjustSeekBar2;
import com.weltetec.xt.view.CenterLayoutManager;
import com.weltetec.xt.view.LightSaturationSeekBar;
import com.weltetec.xt.view.LightTemperatureSeekBar2;
import com.weltetec.xt.view.RelightColorSeekBar2;
import com.weltetec.xt.view.manual.VideoGoboStickerView;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.feature.PanelType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Not a View itself: createView inflates the layout and binds the fields. Any method that touches
 * bound views, presetAdapter or goboView needs createView to have run first, and unbind releases
 * the bindings.
 */
@SuppressLint({"NonConstantResourceId", "InflateParams"})
public class RelightPresetPanel {

    private final VideoEditActivity activity;
    private final VideoEditor editor;
    // Owner panel that holds the current segment, applies preset changes, redraws and saves steps;
    // this class forwards those calls to it.
    private final EditRelightPanel relightPanel;
    private ConstraintLayout rootView;
    // Created in initGoboView and added to the activity's control layout, not to rootView, so its
    // visibility is driven separately through updateGoboVisibility.
    private VideoGoboStickerView goboView;

    // Holds one inflated row per flavor; buildFlavorViews clears and refills it.
    @BindView(R.id.seek_bar_container)
    LinearLayout mLlContainer;
    @BindView(R.id.preset_list)
    RecyclerView mRvPreset;
    // Shown in place of the seek bars when no preset, or the preset with id 0, is current.
    @BindView(R.id.tv_non_adjust_tip)
    TextView mTvNonAdjustTip;
    // Edit sheet; its visibility is the edit-mode flag read by isEditVisible, isEditShown,
    // onPresetDownloaded and updateEditTip.
    @BindView(R.id.rl_edit)
    RelativeLayout mRlEdit;
    @BindView(R.id.sv_edit)
    ScrollView mSvEdit;
    // Hidden while the edit sheet is open and shown again when it closes.
    @BindView(R.id.iv_switch)
    public ImageView ivSwitch;

    private CenterLayoutManager centerLayoutManager;
    private RelightPresetAdapter presetAdapter;
    // Bars in flavor order, so entry i matches presetModel.flavorsBeans entry i and the tag on row
    // i; resetDefaultFlavors and syncFlavorViews index into it by that position.
    private final List<View> seekBarViews = new ArrayList<>();

    // Shared model assigned through setPresetModel and rewritten here by selectPreset, flavor
    // edits and overlay drags.
    private RelightPresetModel presetModel;
    // Preset shown as selected; null when none matches or the owner's relight type is not 0.
    private RelightPresetBean currentBean;
    // Last preset the user asked for. A finished download selects its preset only if it is still
    // this one, so a later tap on another preset wins. selectPreset clears it.
    private RelightPresetBean pendingBean;
    // Makes the preset id from the launch feature intent apply at most once per panel instance.
    private boolean featureIntentApplied = false;
    private Unbinder unbinder;
    // Limits the projector toast to once per panel instance.
    private boolean toastShown = false;

    // 打开过调节面板的预设
    private final Set<String> expandedNames = new HashSet<>();

    // Starts empty and is replaced only by a non-empty list from the manager; findPresetById and
    // onCloseTapped read it.
    private List<RelightPresetBean> presetList = new ArrayList<>();

    // Adapter callbacks. onPresetSelected acts only when downloadTap is true: it chooses the
    // preset and logs an event whose name marks hot presets separately.
    private final RelightPresetAdapter.OnPresetListener presetListener = new RelightPresetAdapter.OnPresetListener() {

        @Override
        public void onPresetTapped(int index, RelightPresetBean item, boolean change) {
            // Enters the edit sheet whatever index or change flag the adapter passes.
            onEnterAdjust();
        }

        @Override
        public boolean onPresetSelected(int index, RelightPresetBean item, boolean downloadTap) {
            if (downloadTap) {
                choosePreset(item);
                if (item.isHot()) {
                    EventReporter.onEvent("relight_preset_hot_" + item.getName(), "4.3.0");
                } else {
                    EventReporter.onEvent("relight_preset_" + item.getName(), "4.3.0");
                }
            }
            return false;
        }
    };

    // Same pattern for every bar listener. Touch start pauses playback, and only user drags write
    // the bar's value into the flavor at the bar's tag. Release writes the final value again
    // whether or not the last change came from the user.
    private final LightTemperatureSeekBar2.OnSeekBarChangedListener tempListener = new LightTemperatureSeekBar2.OnSeekBarChangedListener() {
        @Override
        public void onStartTrackingTouch(LightTemperatureSeekBar2 seekBar, int proc) {
            stopVideo();
        }

        @Override
        public void onProgressChanged(LightTemperatureSeekBar2 seekBar, int proc, boolean fromUser) {
            if (fromUser) {
                applyFlavorProgress(seekBar, seekBar.getProgress());
            }
        }

        @Override
        public void onStopTrackingTouch(LightTemperatureSeekBar2 seekBar, int proc) {
            applyFlavorProgress(seekBar, seekBar.getProgress());
            previewFlavor(seekBar, seekBar.getProgress());
        }
    };

    // Also attached to the edit type 2 rows, which use the same bar class.
    private final LightSaturationSeekBar.OnSeekBarChangedListener saturationListener = new LightSaturationSeekBar.OnSeekBarChangedListener() {
        @Override
        public void onStartTrackingTouch(LightSaturationSeekBar seekBar, int proc) {
            stopVideo();
        }

        @Override
        public void onProgressChanged(LightSaturationSeekBar seekBar, int proc, boolean fromUser) {
            if (fromUser) {
                applyFlavorProgress(seekBar, seekBar.getProgress());
            }
        }

        @Override
        public void onStopTrackingTouch(LightSaturationSeekBar seekBar, int proc) {
            applyFlavorProgress(seekBar, seekBar.getProgress());
            previewFlavor(seekBar, seekBar.getProgress());
        }
    };

    // Colour bar listener. Each colour change first runs the preset type 9 reset and pushes the
    // colour to the saturation bars, and only then stores the colour bar's own progress.
    private final RelightColorSeekBar2.OnSeekBarChangedListener colorListener = new RelightColorSeekBar2.OnSeekBarChangedListener() {
        @Override
        public void onStartTrackingTouch(RelightColorSeekBar2 seekBar, int color) {
            stopVideo();
        }

        @Override
        public void onProgressChanged(RelightColorSeekBar2 seekBar, int color, boolean fromUser) {
            if (fromUser) {
                resetDefaultFlavors();
                applyColorToSaturation(color);
                applyFlavorProgress(seekBar, seekBar.getProgress());
            }
        }

        @Override
        public void onStopTrackingTouch(RelightColorSeekBar2 seekBar, int color) {
            resetDefaultFlavors();
            applyColorToSaturation(color);
            applyFlavorProgress(seekBar, seekBar.getProgress());
            previewFlavor(seekBar, seekBar.getProgress());
        }
    };


    // AdjustSeekBar2 reports integer steps, so each value is divided by the bar's max before it is
    // stored.
    private final AdjustSeekBar2.AdjustListener adjustListener = new AdjustSeekBar2.AdjustListener() {
        @Override
        public void onAdjustStart(AdjustSeekBar2 seekBar) {
            stopVideo();
        }

        @Override
        public void onAdjustProgress(AdjustSeekBar2 seekBar, int proc, boolean fromUser) {
            if (fromUser) {
                // Example: progress 50 on a bar with max 100 is stored as 0.5.
                applyFlavorProgress(seekBar, proc * 1f / seekBar.getMax());
            }
        }

        @Override
        public void onAdjustFinished(AdjustSeekBar2 seekBar) {
            applyFlavorProgress(seekBar, seekBar.getProgress() * 1f / seekBar.getMax());
            previewFlavor(seekBar, seekBar.getProgress() * 1f / seekBar.getMax());
        }

    };

    // Overlay callbacks. Drags update the model live, the end of a drag commits, and closing the
    // overlay falls back to the first preset.
    private final VideoGoboStickerView.StickerListener stickerListener = new VideoGoboStickerView.StickerListener() {

        @Override
        public void onTransformed() {
            if (presetModel == null) {
                return;
            }
            // 投影预设
            if (presetModel.getPresetType() == 4) {
                // While dragging, a type 4 preset's overlay size and corners follow the view and
                // the model's card item is realigned before each redraw; other preset types ignore
                // transforms.
                presetModel.goboSize = goboView.getGoboSize();
                presetModel.goboVert = goboView.getGoboVerts();
                presetModel.adjustGoboCardItemPosition();
                refreshPreview();
            }
        }

        @Override
        public void onTransformEnded() {
            // With the edit sheet open, nothing is committed here; the sheet's Done button commits
            // instead.
            if (isEditVisible()) {
                return;
            }
            commitPresetChange();
            refreshPreview();
        }

        @Override
        public void onCloseTapped() {
            // Falls back to the first preset in presetList, so that list must not be empty when
            // the close button is tapped.
            selectPreset(presetList.get(0));
            updateEditTip();
        }

    };

    // Only stores collaborators; no view exists until createView runs.
    public RelightPresetPanel(VideoEditActivity activity, VideoEditor editor, EditRelightPanel relightPanel) {
        this.activity = activity;
        this.editor = editor;
        this.relightPanel = relightPanel;
    }

    // Inflates one row for a flavor and picks the layout and bar class by edit type. It wires the
    // matching listener and appends the bar to seekBarViews, so rows must be created in flavor
    // order. Each layout root must be a RelativeLayout or the cast fails.
    private ViewGroup createFlavorView(RelightPresetBean.FlavorsBean flavorsBean) {
        int editType = flavorsBean.getEditType();
        ViewGroup viewGroup;
        AdjustSeekBar2 seekBar;
        switch (editType) {
            case 4:
                viewGroup = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_icon_color_seekbar, null);
                RelightColorSeekBar2 colorSeekBar = viewGroup.findViewById(R.id.seek_bar);
                colorSeekBar.setOnSeekBarChangedListener(colorListener);
                seekBarViews.add(colorSeekBar);
                break;
            case 5:
                viewGroup = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_icon_saturation_seekbar, null);
                LightSaturationSeekBar saturationSeekbar = viewGroup.findViewById(R.id.seek_bar);
                saturationSeekbar.setOnSeekBarChangedListener(saturationListener);
                seekBarViews.add(saturationSeekbar);
                break;
            case 2:
                viewGroup = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_icon_temperature_seekbar, null);
                // Edit type 2 uses the saturation bar class and listener; syncFlavorViews later
                // gives it a fixed two-colour gradient.
                LightSaturationSeekBar temperatureSeekbar = viewGroup.findViewById(R.id.seek_bar);
                temperatureSeekbar.setOnSeekBarChangedListener(saturationListener);
                seekBarViews.add(temperatureSeekbar);
                break;
            case 9:
                viewGroup = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_icon_temp_seekbar, null);
                LightTemperatureSeekBar2 temperatureSeekBar = viewGroup.findViewById(R.id.seek_bar);
                temperatureSeekBar.setOnSeekBarChangedListener(tempListener);
                seekBarViews.add(temperatureSeekBar);
                break;
            // Every other edit type gets an AdjustSeekBar2 with an icon from iconForEditType; type
            // 3 also takes the flavor's min and max as its range and turns on speed mode.
            default:
                viewGroup = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_icon_seekbar, null);
                seekBar = viewGroup.findViewById(R.id.adjust_bar);
                seekBar.setSeekBarListener(adjustListener);
                seekBar.setStartIcon(iconForEditType(editType));
                seekBarViews.add(seekBar);
                if (editType == 3) {
                    seekBar.setRange(flavorsBean.getMin(), flavorsBean.getMax());
                    seekBar.setSpeedMode(true);
                }
                break;
        }
        return viewGroup;
    }


    private void hideGoboView() {
        goboView.setVisibility(View.GONE);
    }

    // A null or empty list from the manager leaves presetList, which starts empty, and the adapter
    // unchanged.
    private void loadPresets() {
        List<RelightPresetBean> presets = RelightPresetManager.getInstance().getPresets();
        if (presets == null || presets.isEmpty()) {
            return;
        }
        presetList = presets;
        presetAdapter.setData(presetList);
    }

    // Turning off change animations makes notifyItemChanged, used for download state updates,
    // rebind rows without a cross-fade.
    private void initPresetList() {
        if (mRvPreset.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) mRvPreset.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        centerLayoutManager = new CenterLayoutManager(activity);
        centerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRvPreset.setLayoutManager(centerLayoutManager);
        presetAdapter = new RelightPresetAdapter();
        mRvPreset.setAdapter(presetAdapter);
        presetAdapter.setListener(presetListener);
    }

    // The overlay fills the activity's control layout, starts hidden and shares the activity's
    // transform helper.
    private void initGoboView() {
        goboView = new VideoGoboStickerView(activity);
        goboView.setOnStickerListener(stickerListener);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        goboView.setVisibility(View.GONE);
        goboView.setTransformHelper(activity.getTransformHelper());
        activity.controlLayout.addView(goboView, layoutParams);
    }


    private boolean isEditVisible() {
        return mRlEdit.getVisibility() == View.VISIBLE;
    }

    // Only positions above 0 trigger a scroll.
    private void scrollToPreset(RelightPresetBean bean) {
        int position = presetAdapter.getPosition(bean);
        if (position > 0) {
            mRvPreset.smoothScrollToPosition(position);
        }
    }

    // Download callback, reached through ThreadUtils.runOnThread. It ignores presets no longer in
    // the adapter. While the owner is disabled or the activity is busy, a result is dropped
    // without updating its state. SUCCESS is recorded only if isDownloaded confirms it and the
    // edit sheet is closed, and the preset is selected only if it is still pendingBean. FAIL marks
    // the row and shows a network error toast.
    private void onPresetDownloaded(DownloadState state, RelightPresetBean bean) {
        int index = -1;
        if (presetAdapter != null && presetAdapter.getItems() != null) {
            index = presetAdapter.getItems().indexOf(bean);
        }
        if (bean == null || state == null || index == -1) {
            return;
        }
        if (!relightPanel.isEnabled() || activity.isBusy()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            if (RelightPresetManager.isDownloaded(bean) && relightPanel.isEnabled() && mRlEdit.getVisibility() != View.VISIBLE) {
                bean.downloadState = state;
                notifyPresetChanged(bean);
                if (pendingBean == bean) {
                    selectPreset(bean);
                    scrollToCurrentPreset();
                }
            }
        } else if (state == DownloadState.FAIL) {
            bean.downloadState = state;
            notifyPresetChanged(bean);
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    private void stopVideo() {
        activity.stopVideo();
    }

    private void previewFlavor(View v, float value) {

    }

    private void commitPresetChange() {
        relightPanel.applyPresetChange();
    }

    private void refreshPreview() {
        relightPanel.refreshPreview();
    }

    // The scroll is posted to the list's message queue, so it runs after work already queued, such
    // as the layout after setSelected; position 0 is not scrolled to.
    private void scrollToCurrentPreset() {
        if (currentBean == null) return;
        final int position = presetAdapter.getPosition(currentBean);
        if (position > 0) {
            mRvPreset.post(() -> mRvPreset.smoothScrollToPosition(position));
        }
    }


    // Returns at once if the preset's id matches currentBean's. Otherwise it clears pendingBean
    // and notifies the owner. It then stops, changing nothing else, unless there is a current
    // segment with edit info, a downloaded preset and a model.
    private void selectPreset(RelightPresetBean bean) {
        if (currentBean != null && currentBean.getPresetId() == bean.getPresetId()) {
            return;
        }
        pendingBean = null;
        relightPanel.onPanelShown();
        if (relightPanel.currentSegment == null) {
            return;
        }
        if (relightPanel.currentSegment.editInfo == null) {
            return;
        }
        if (!RelightPresetManager.isDownloaded(bean)) {
            return;
        }
        if (presetModel == null) {
            return;
        }

        relightPanel.setPresetType();
        // Model fields are rewritten only when the model holds a different id. If the model
        // already holds this id, for example after setPresetModel left currentBean null, only the
        // selection, commit, redraw, scroll, overlay and tip steps below run.
        if (presetModel.presetId != bean.getPresetId()) {
            currentBean = bean;
            presetAdapter.setSelected(bean);
            presetModel.presetId = bean.getPresetId();
            presetModel.pro = bean.isPro();
            // Flavors go into a new list, copied item by item with FlavorsBean.copy, so the
            // model's list is not the bean's list.
            presetModel.flavorsBeans = ListUtils.copyList(bean.getFlavors(), RelightPresetBean.FlavorsBean::copy);
            // Type 4 preset: loads the projector, resets the overlay to its default corners and
            // selects it, then copies the overlay's size and corners into the model. Other types
            // clear both fields.
            if (bean.getPresetType() == 4) {
                activity.ensureProjectorLoaded();
                goboView.resetGoboVerts();
                goboView.setGoboSelected(true);
                presetModel.goboSize = goboView.getGoboSize();
                presetModel.goboVert = goboView.getGoboVerts();
                if (!toastShown) {
                    toastShown = true;
                    ToastUtils.show(getString(R.string.relight_projector_toast));
                }
            } else {
                presetModel.goboSize = null;
                presetModel.goboVert = null;
            }
            // The preset item is taken with instanceCopy, or set to null, before the model's two
            // adjust methods run in this order.
            presetModel.presetItem = bean.getPresetItem() != null ? bean.getPresetItem().instanceCopy() : null;
            presetModel.adjustFlavorsByPresetItem();
            presetModel.adjustGoboCardItemPosition();
        }
        presetAdapter.setSelected(bean);
        commitPresetChange();
        refreshPreview();
        scrollToCurrentPreset();
        updateGoboVisibility();
        updateFaceDetectTip();
    }

    // Finds the flavor through the bar's integer tag set in buildFlavorViews; an untagged view
    // would fail the cast. An empty flavor list or a tag past its end is ignored. After the write,
    // the model's preset item is adjusted from the flavors, the preview redraws, and a step is
    // saved only for pro presets.
    private void applyFlavorProgress(View v, float value) {
        if (presetModel == null) {
            return;
        }
        if (presetModel.flavorsBeans.isEmpty()) {
            return;
        }
        if (presetModel.flavorsBeans.size() <= (int) v.getTag()) {
            return;
        }
        RelightPresetBean.FlavorsBean flavorsBean = presetModel.flavorsBeans.get((int) v.getTag());
        if (flavorsBean != null) {
            flavorsBean.setProgress(value);
        }
        presetModel.adjustPresetItemByFlavors();

        refreshPreview();
        if (presetModel.pro) {
            // 如果是高级预设，才存step
            saveStep();
        }
    }

    // The edit sheet takes the list's place (INVISIBLE keeps the list's space), preview turns off,
    // transform turns on, and the sheet slides up from 140dp below.
    private void enterEditMode() {
        expandEditPanel();
        mRlEdit.setVisibility(View.VISIBLE);
        mRvPreset.setVisibility(View.INVISIBLE);
        mTvNonAdjustTip.setVisibility(View.GONE);
        mSvEdit.setVisibility(View.VISIBLE);
        activity.setPreviewEnabled(false);
        activity.setTransformEnabled(true);
        ivSwitch.setVisibility(View.GONE);
        AnimUtil.translateY(mRlEdit, ScreenUtils.dpToPx(140), 0);
    }

    // Reverses enterEditMode but leaves the tip and scroll view visibilities for updateEditTip to
    // set on the next opening.
    private void exitEditMode() {
        mRlEdit.setVisibility(View.INVISIBLE);
        mRvPreset.setVisibility(View.VISIBLE);
        activity.setPreviewEnabled(true);
        activity.setTransformEnabled(false);
        ivSwitch.setVisibility(View.VISIBLE);
        AnimUtil.translateY(mRlEdit, 0, ScreenUtils.dpToPx(140));
    }


    // Only for preset type 9. Every edit type 1 flavor of currentBean has its bar set to 40 and
    // its model value set to 40/max, for example 0.4 when max is 100. seekBarViews is indexed by
    // the bean's flavor index, which holds because the model's flavors are copied from the bean in
    // the same order.
    private void resetDefaultFlavors() {
        if (currentBean == null) return;
        if (currentBean.getPresetType() != 9) {
            return;
        }
        for (int i = 0; i < currentBean.getFlavors().size(); i++) {
            RelightPresetBean.FlavorsBean flavorsBean = currentBean.getFlavors().get(i);
            if (flavorsBean.getEditType() == 1) {
                View view = seekBarViews.get(i);
                if (view instanceof AdjustSeekBar2) {
                    AdjustSeekBar2 seekBar = (AdjustSeekBar2) view;
                    seekBar.setProgress(40);
                    applyFlavorProgress(view, 40.f / seekBar.getMax());
                }
            }
        }
    }

    // Every saturation-class bar, including the edit type 2 rows, takes the colour as its end
    // colour. A bar sitting at 0 is moved to 0.5, and that value is stored in the model.
    private void applyColorToSaturation(int color) {
        for (View view : seekBarViews) {
            if (view instanceof LightSaturationSeekBar) {
                LightSaturationSeekBar seekBar = (LightSaturationSeekBar) view;
                seekBar.setEndColor(color);
                if (GeometryUtil.equals(seekBar.getProgress(), 0f)) {
                    seekBar.setProgress(0.5f);
                    applyFlavorProgress(view, 0.5f);
                }
            }
        }
    }

    // The first time a preset with four or more flavors opens its sheet (tracked by name), the
    // scroll view jumps to the bottom, then scrolls back to the top after 500 ms.
    private void expandEditPanel() {
        if (currentBean == null) return;
        if (expandedNames.contains(currentBean.getName()) || currentBean.getFlavors().size() < 4) {
            return;
        }
        expandedNames.add(currentBean.getName());
        mSvEdit.post(() -> mSvEdit.scrollTo(0, mSvEdit.getHeight()));
        ThreadUtils.postDelayed(() -> mSvEdit.smoothScrollTo(0, 0), 500L);
    }

    // Reads relightVideoPresetId from the launch feature intent's panel map; a missing or
    // non-Integer value becomes -1 and is ignored. Once a valid id is read, the intent is marked
    // used even if no preset matches. A match is chosen in a posted task, and returning true makes
    // showPanel skip setPresetModel.
    private boolean restoreFeatureIntentPreset() {
        if (featureIntentApplied || activity.editMedia == null || activity.editMedia.featureIntent == null
                || activity.editMedia.featureIntent.panelMap == null) {
            return false;
        }

        Map<String, Object> panelMap = activity.editMedia.featureIntent.panelMap;
        Object presetIdObj = panelMap.get("relightVideoPresetId");
        int presetId = presetIdObj instanceof Integer ? (int) presetIdObj : -1;
        if (presetId < 0) {
            return false;
        }
        featureIntentApplied = true;
        RelightPresetBean bean = findPresetById(presetId);
        if (bean != null) {
            mRvPreset.post(() -> {
                if (presetAdapter == null) {
                    return;
                }
                scrollToPreset(bean);
                choosePreset(bean);
            });
            return true;
        }
        return false;
    }

    // Does nothing unless the relight type is 0. The tip shows only when the detector result is
    // non-null with first value 0, the panel is visible, the activity is not editing presets, and
    // the current preset needs face detection. Past the type check, every call sends show or hide
    // to the activity.
    private void updateFaceDetectTip() {
        if (relightPanel.currentRelightType() != 0) {
            return;
        }
        float[] faceInfo = BodyDetector.detectFaces(editor.currentFrame());
        boolean showTip = true;
        if (!(faceInfo != null && faceInfo[0] == 0.0F) || !isRootVisible() || activity.isPresetEditing()
                || currentBean == null || !currentBean.isFaceDetect()) {
            showTip = false;
        }

        activity.showPresetToast(showTip, getString(R.string.relight_presets_toast));
    }

    // Rebinds only the row of that preset; a preset not in the adapter is ignored.
    private void notifyPresetChanged(RelightPresetBean preset) {
        if (presetAdapter == null || presetAdapter.getItems() == null) {
            return;
        }
        int index = presetAdapter.getItems().indexOf(preset);
        if (index < 0) {
            return;
        }
        presetAdapter.notifyItemChanged(index);
    }

    // Acts only while the sheet is visible: no preset, or preset id 0, shows the no-adjust tip in
    // place of the bars.
    private void updateEditTip() {
        if (mRlEdit.getVisibility() != View.VISIBLE) {
            return;
        }
        if (currentBean == null || currentBean.getPresetId() == 0) {
            mSvEdit.setVisibility(View.INVISIBLE);
            mTvNonAdjustTip.setVisibility(View.VISIBLE);
        } else {
            mSvEdit.setVisibility(View.VISIBLE);
            mTvNonAdjustTip.setVisibility(View.GONE);
        }
    }

    // Edit types without a case here get the default light icon.
    private int iconForEditType(int editType) {
        int iconId;
        switch (editType) {
            default:
                iconId = R.drawable.bar_icon_light;
                break;
            case 6:
                iconId = R.drawable.photoedit_icon_bar_relight_soft;
                break;
            case 3:
                iconId = R.drawable.bar_icon_speed;
                break;
            case 7:
                iconId = R.drawable.bar_icon_amlight;
                break;
            case 8:
                iconId = R.drawable.bar_icon_lenses;
                break;
            case 5:
                iconId = R.drawable.bar_relight_icon_sat;
                break;
        }
        return iconId;
    }

    private String getString(int resId) {
        return activity.getResources().getString(resId);
    }

    // Hides the panel and clears the selection but keeps presetModel and the flavor rows. The
    // overlay hides because rootView is no longer visible.
    void resetPanel() {
        rootView.setVisibility(View.INVISIBLE);
        currentBean = null;
        presetAdapter.setSelected(null);
        updateGoboVisibility();
    }

    // Must run before the other entry points. It binds fields, then builds the list and overlay,
    // then loads presets. The view starts GONE, and showPanel makes it visible.
    View createView() {
        rootView = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.panel_video_relight_preset, null);
        rootView.setVisibility(View.GONE);
        unbinder = ButterKnife.bind(this, rootView);

        initPresetList();
        initGoboView();
        loadPresets();
        return rootView;
    }

    // Back closes the edit sheet through clickEditBack and reports the event handled, even when
    // the 500 ms throttle swallows the click.
    public boolean handleBack() {
        if (isEditVisible()) {
            clickEditBack();
            return true;
        }
        return false;
    }

    boolean isRootVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    // True hides the overlay outright; false lets updateGoboVisibility decide.
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            hideGoboView();
        } else {
            updateGoboVisibility();
        }
    }

    public void onPanelResumed() {
        updateEditTip();
        updateFaceDetectTip();
    }

    void unbind() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    // Rebuilds the flavor rows from the current model and refreshes the face tip.
    public void onPresetModelChanged() {
        updateFaceDetectTip();
        buildFlavorViews();
    }

    public void onTimelineSeekStart() {
        updateEditTip();
        if (relightPanel.currentRelightType() == 0) {
            updateFaceDetectTip();
        }
    }

    // After a seek, the overlay is shown again when it still applies, but left unselected.
    public void onSeekEnd() {
        updateGoboVisibility();
        goboView.setGoboSelected(false);
    }

    public void onTimelineChanged() {
        updateFaceDetectTip();
        updateGoboVisibility();
    }

    public void onPanelDestroyed() {
        resetPanel();
    }


    // Both sheet buttons ignore repeat clicks within 500 ms. Back closes the sheet, has the owner
    // restore its mode, saves a step and redraws, without applyPresetChange.
    @OnClick(R.id.tv_back)
    public void clickEditBack() {
        if (ClickThrottle.isFastClick(500)) {
            Log.d("TAG", "hideEdit: back fast");
            return;
        }
        EventReporter.onEvent("relight_presets_adjust_back", "4.1.0");
        exitEditMode();
        relightPanel.restoreMode();
        saveStep();
        refreshPreview();
    }

    // Done closes the sheet, commits through the owner and redraws, without saving a step here.
    @OnClick(R.id.tv_done)
    public void clickEditDone() {
        if (ClickThrottle.isFastClick(500)) {
            Log.d("TAG", "hideEdit: done fast");
            return;
        }
        EventReporter.onEvent("relight_presets_adjust_save", "4.1.0");
        exitEditMode();
        commitPresetChange();
        refreshPreview();
    }

    public void notifyPresetDataChanged() {
        if (presetAdapter != null) {
            presetAdapter.notifyDataSetChanged();
        }
    }

    public void refreshFlavorViews() {
        buildFlavorViews();
    }

    public void onPanelPaused() {

    }

    public void onPanelStopped() {

    }

    public void onFaceDetectChanged() {
        updateFaceDetectTip();
    }

    public void onPanelShowing() {

    }

    // The root is made visible first, so updateGoboVisibility and the face tip see it. For relight
    // types other than 0, the owner switches to preset type and redraws. A feature-intent preset,
    // when found, replaces restoring the selection from the current model.
    void showPanel() {
        rootView.setVisibility(View.VISIBLE);
        updateGoboVisibility();
        if (relightPanel.currentRelightType() != 0) {
            relightPanel.setPresetType();
            refreshPreview();
        }
        relightPanel.switchPanelType(PanelType.AMBIENCE_LAMP);
        if (!restoreFeatureIntentPreset()) {
            setPresetModel(presetModel);
        }
        updateFaceDetectTip();
    }

    // Switches the owner's relight mode and commits only when a segment is selected.
    @OnClick(R.id.iv_switch)
    void onSwitchPanel() {
        relightPanel.switchRelightMode();
        if (relightPanel.currentSegment != null) {
            commitPresetChange();
        }
    }

    public boolean isEditShown() {
        return mRlEdit.getVisibility() == View.VISIBLE;
    }

    public void onPresetTipRefresh() {
        updateFaceDetectTip();
    }

    // Records the request as pendingBean first, so a finished download can tell whether it is
    // still wanted. A preset already downloading is left alone. A missing preset starts a download
    // and redraws its row. A downloaded preset is selected and scrolled to at once.
    private void choosePreset(RelightPresetBean beauty) {
        pendingBean = beauty;
        if (beauty != null && beauty.downloadState == DownloadState.ING) {
            return;
        }
        if (!RelightPresetManager.isDownloaded(beauty)) {
            // Every download callback, whatever its state, goes to onPresetDownloaded, which acts
            // only on SUCCESS and FAIL.
            RelightPresetManager.download(beauty, (url, current, total, state) -> {
                ThreadUtils.runOnThread(() -> {
                    onPresetDownloaded(state, beauty);
                });
            });
            notifyPresetChanged(beauty);
            return;
        }
        selectPreset(beauty);
        scrollToCurrentPreset();
    }

    // Linear search by id that returns null when nothing matches.
    private RelightPresetBean findPresetById(int presetId) {
        for (RelightPresetBean preset : presetList) {
            if (preset.getPresetId() == presetId) {
                return preset;
            }
        }
        return null;
    }

    // Stores the shared model and mirrors its selection. For relight types other than 0, nothing
    // is selected. For type 0, the preset with the model's id is selected, or id 0 when the model
    // is null, and null if none matches. Flavor rows are not rebuilt here; onPresetModelChanged
    // does that.
    public void setPresetModel(RelightPresetModel presetModel) {
        this.presetModel = presetModel;
        if (relightPanel.currentRelightType() != 0) {
            currentBean = null;
            presetAdapter.setSelected(null);
        } else {
            int presetId = 0;
            if (presetModel != null) {
                presetId = presetModel.presetId;
            }
            RelightPresetBean bean = findPresetById(presetId);
            currentBean = bean;
            presetAdapter.setSelected(bean);
            scrollToCurrentPreset();
        }
        updateGoboVisibility();
        if (relightPanel.currentRelightType() == 0 && presetModel != null && presetModel.getPresetType() == 4) {
            activity.ensureProjectorLoaded();
        }
    }

    // Shows the overlay only when the panel is visible, the activity is not editing presets, the
    // relight type is 0 and the model is a type 4 preset; every other case hides it. The view
    // receives goboVert.clone() rather than the model's own object, and onTransformed copies the
    // view's corners back.
    public void updateGoboVisibility() {
        if (!isRootVisible() || activity.isPresetEditing() || relightPanel.currentRelightType() != 0) {
            hideGoboView();
            return;
        }
        if (presetModel == null) {
            hideGoboView();
            return;
        }
        if (presetModel.getPresetType() != 4) {
            hideGoboView();
            return;
        }
        goboView.setVisibility(View.VISIBLE);
        goboView.setGoboVerts(presetModel.goboVert.clone());
    }

    // 按模型中的参数刷新各调节条，颜色条的颜色会传给其后的饱和度条
    private void syncFlavorViews() {
        // Requires seekBarViews to have been built from this flavor list, index for index, because
        // each entry is cast to the class its edit type expects.
        if (presetList == null) {
            return;
        }
        if (presetModel == null || presetModel.flavorsBeans.isEmpty()) {
            return;
        }
        List<RelightPresetBean.FlavorsBean> flavorsBeans = presetModel.flavorsBeans;
        // The colour starts at the default, so a saturation bar with no colour bar before it uses
        // DEFAULT_COLOR. For flavors [colour, saturation], the saturation bar takes the colour
        // bar's colour after its progress is set.
        int color = RelightColorSeekBar2.DEFAULT_COLOR;
        for (int i = 0; i < flavorsBeans.size(); i++) {
            RelightPresetBean.FlavorsBean flavorsBean = flavorsBeans.get(i);
            if (flavorsBean != null) {
                int editType = flavorsBean.getEditType();
                float progress = flavorsBean.getProgress();
                AdjustSeekBar2 adjustSeekBar;
                switch (editType) {
                    case 9:
                        LightTemperatureSeekBar2 temperatureSeekbar = (LightTemperatureSeekBar2) seekBarViews.get(i);
                        temperatureSeekbar.setProgress(progress);
                        break;
                    case 4:
                        RelightColorSeekBar2 colorSeekBar = (RelightColorSeekBar2) seekBarViews.get(i);
                        colorSeekBar.setProgress(progress);
                        color = colorSeekBar.getColor();
                        break;
                    case 5:
                        LightSaturationSeekBar saturationSeekBar = (LightSaturationSeekBar) seekBarViews.get(i);
                        saturationSeekBar.setEndColor(color);
                        saturationSeekBar.setProgress(progress);
                        break;
                    case 2:
                        LightSaturationSeekBar softSeekBar = (LightSaturationSeekBar) seekBarViews.get(i);
                        softSeekBar.setColors(Color.parseColor("#f6fcff"), Color.parseColor("#71b9ff"));
                        softSeekBar.setProgress(progress);
                        break;
                    default:
                        // Default bars are clipped at the screen bottom edge of the video
                        // thumbnail bar, and their progress is scaled back to integer steps, for
                        // example 0.4 with max 100 gives 40.
                        int maxClipY = ScreenUtils.getLocationOnScreen(activity.videoThumbnailBar)[1] + activity.videoThumbnailBar.getHeight();
                        adjustSeekBar = (AdjustSeekBar2) seekBarViews.get(i);
                        adjustSeekBar.setMaxClipY(maxClipY);
                        adjustSeekBar.setProgress((int) (progress * adjustSeekBar.getMax()));
                        break;
                }
            }
        }
    }

    // An empty flavor list returns early and leaves the old rows. Otherwise all rows are rebuilt
    // as 40dp rows, and every direct child of row i is tagged with i for applyFlavorProgress.
    private void buildFlavorViews() {
        if (presetModel == null || presetModel.flavorsBeans.isEmpty()) {
            return;
        }
        List<RelightPresetBean.FlavorsBean> flavorsBeans = presetModel.flavorsBeans;
        mLlContainer.removeAllViews();
        seekBarViews.clear();
        for (int i = 0; i < flavorsBeans.size(); i++) {
            RelightPresetBean.FlavorsBean flavorsBean = flavorsBeans.get(i);
            ViewGroup view = createFlavorView(flavorsBean);
            for (int j = 0; j < view.getChildCount(); j++) {
                view.getChildAt(j).setTag(i);
            }
            mLlContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(40)));
        }
        // Centres the rows in the owner's root height minus 35dp. Example at 3 px per dp with a
        // 1000 px root: h = 895, three rows give sh = 360, so the top margin is (895 - 360) / 2 =
        // 267. When the rows reach or exceed h, the margin is 0.
        int h = relightPanel.getRootView().getHeight() - ScreenUtils.dpToPx(35);
        int sh = flavorsBeans.size() * ScreenUtils.dpToPx(40);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSvEdit.getLayoutParams();
        params.topMargin = sh < h ? (h - sh) / 2 : 0;
        mSvEdit.setLayoutParams(params);
        syncFlavorViews();
    }

    // Stops playback and selects the segment at the current frame. It rebuilds the rows before
    // opening the sheet, so the sheet opens with the model's current values, then asks the owner
    // to cache segments.
    private void onEnterAdjust() {
        activity.stopVideo();
        relightPanel.selectSegmentAtTime(relightPanel.videoEditor.currentFrame());
        EventReporter.onEvent("relight_presets_adjust_enter", "4.3.0");
        buildFlavorViews();
        enterEditMode();
        relightPanel.cacheSegments();
    }

    private void saveStep() {
        relightPanel.saveStepState();
    }

}
