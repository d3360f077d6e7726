/*
 * Drives the manual relighting panel of the image editor, which has four menus: face light,
 * catchlight, atmosphere light and background light. Seek bars, preset lists and draggable light
 * markers in a RelightControlView edit per-face or shared view models. Each change is copied into
 * the RelightManualModel schemes and pushed to the render through relightPanel.applyEffect and
 * requestRender. setModel reads those schemes back into the view models and refreshes the controls
 * of whichever menu is shown. The face and catchlight menus first need a face: the panel zooms to
 * a chosen face, opens a face chooser when there are several faces and none is chosen, or opens a
 * retry overlay when none were detected. getPanelView must run before the other entry points,
 * because it inflates and binds every view they use.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.BgColorAdapter;
import com.weltetec.xt.adapter.EyeStickerAdapter;
import com.weltetec.xt.adapter.RelightMenuAdapter;
import com.weltetec.xt.adapter.SelectAdapter;
import com.weltetec.xt.bean.EyeStickerBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.RelightBaseBean;
import com.weltetec.xt.bean.RelightColorBean;
import com.weltetec.xt.controller.PhotoDisplayController;
import com.weltetec.xt.engine.editor.impl.BaseCutoutEditor;
import com.weltetec.xt.engine.model.face.data.FaceInfo;
import com.weltetec.xt.engine.model.relight.math.LightDirUtil;
import app.billing.EventReporter;
import com.weltetec.xt.manager.relight.RelightPresetManager;
import com.weltetec.xt.mode.PanelType;
import com.weltetec.xt.model.image.relight.AtLightViewModel;
import com.weltetec.xt.model.image.relight.BgLightViewModel;
import com.weltetec.xt.model.image.relight.EyeLightViewModel;
import com.weltetec.xt.model.image.relight.FaceLightViewModel;
import com.weltetec.xt.model.image.relight.RelightManualModel;
import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightSource;
import com.weltetec.xt.model.relight3d.background.BgLightScheme;
import com.weltetec.xt.model.relight3d.eye.EyeLightScheme;
import com.weltetec.xt.model.relight3d.face.FaceLightDirectionalLightSource;
import com.weltetec.xt.model.relight3d.face.FaceLightScheme;
import app.util.ClickThrottle;
import app.util.ColorUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.AtLightSwitchView;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.LightSaturationSeekBar;
import com.weltetec.xt.view.PersonSelectView;
import com.weltetec.xt.view.RelightColorSeekBar;
import com.weltetec.xt.view.manual.RelightControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 重打光手动调节面板：人脸光、眼神光、氛围光、背景光。
 */
public class RelightManualPanel {
    /**
     * Sign vector applied to the atmosphere-light coordinates in applyAtLightToModel and
     * loadAtLightState. It is also applied to the face-light direction in applyFaceLightToModel
     * and loadFaceState. Saving and loading use the same vector.
     */
    private static final float[] ATMOS_LIGHT_DIR = {-1.0f, 1.0f, -1.0f};
    /**
     * Sign vector applied to catchlight positions when eyelightPos is written, and again when
     * loadEyeState reads it back.
     */
    private static final float[] EYE_LIGHT_DIR = {1f, -1f, 1f};
    /**
     * Sign vector applied to the background light direction in applyBgLightToModel and
     * loadBgLightState.
     */
    private static final float[] BG_LIGHT_DIR = {-1.0f, 1.0f, -1.0f};
    private ImageEditActivity activity;
    /**
     * Editor that supplies the render helper (image size, viewport, vertices) and the surface
     * height. Touch on it is blocked while a face zoom animates.
     */
    private BaseCutoutEditor editMedia;
    /**
     * Owning relight panel: source of the face infos and relight type, and target of applyEffect,
     * requestRender and onAdjustFinished.
     */
    private final EditRelightPanel relightPanel;
    /**
     * Set by getPanelView and cleared by releaseButterKnife.
     */
    private Unbinder unbinder;
    /**
     * Horizontal list of the four first-level menus; showIdentifyHighlight highlights its children
     * at positions 2 and 3.
     */
    @BindView
    SmartRecyclerView menusRv;
    @BindView
    ScrollView faceAdjustPanel;
    @BindView
    AdjustSeekBar faceMixSeekBar;
    @BindView
    AdjustSeekBar faceLightnessSeekBar;
    @BindView
    AdjustSeekBar faceVibranceSeekBar;
    @BindView
    AdjustSeekBar faceSoftnessSeekBar;

    @BindView
    LinearLayout eyesAdjustPanel;

    @BindView
    SmartRecyclerView eyeStickersRv;

    @BindView
    AdjustSeekBar eyesMixSeekBar;

    /**
     * Opens the face chooser. Its selected state marks that a chooser is open, and
     * onMultiFaceClick reads that state.
     */
    @BindView
    ImageView multiFaceIv;
    @BindView
    ScrollView backgroundAdjustPanel;

    @BindView
    SmartRecyclerView bgColorsRv;

    @BindView
    AdjustSeekBar bgMixSeekBar;
    @BindView
    ScrollView atmosphereAdjustPanel;
    /**
     * 面板根视图
     */
    private View panelView;
    /**
     * 模型
     */
    private RelightManualModel relightModel;
    /**
     * 打光手动界面
     */
    private RelightControlView controlView;
    /**
     * 人脸识别失败时的提示界面
     */
    private IdentifyControlView identifyView;
    /**
     * 头部选择界面
     */
    private PersonSelectView personSelectView;
    /**
     * Atmosphere switches added to the activity root. The click listeners keep exactly one of them
     * selected, and isLeftAtSelected decides which light the atmosphere controls edit.
     */
    private AtLightSwitchView leftAtSwitch;
    private AtLightSwitchView rightAtSwitch;
    /**
     * 一级菜单
     */
    private List<MenuBean> menuBeans;
    private RelightMenuAdapter menuAdapter;
    /**
     * 当前选中的人脸索引
     */
    private int selectedFaceIndex = -1;
    /**
     * Display scale recorded when a face zoom finishes; -1 means none is recorded, and
     * refocusSavedFace compares against this value.
     */
    private float savedScrollOffset = -1.0f;
    /**
     * First face index ever set through setFaceIndex; buildFaceSwitchAction falls back to it when
     * the model has no selected face.
     */
    private int initialFaceIndex = -1;
    /**
     * 是否已根据传入的菜单id选择过一级菜单
     */
    private boolean faceIdApplied = false;

    /**
     * 各人脸的打光参数
     */
    private final List<FaceLightViewModel> faceLightModels = new ArrayList<>(3);
    /**
     * Per-face catchlight view models, created on demand by getEyeModel.
     */
    private final List<EyeLightViewModel> eyeLightModels = new ArrayList<>(3);
    /**
     * Background light values shared by all faces.
     */
    private final BgLightViewModel bgLightModel = new BgLightViewModel();
    /**
     * Atmosphere values for the left and right lights, plus one softness shared by both.
     */
    private final AtLightViewModel atLightModel = new AtLightViewModel();
    /**
     * Scroll views that already played the scroll-down-and-back animation, so scrollPanelIntoView
     * runs it at most once per view for this panel instance.
     */
    private final List<ScrollView> scrolledPanels = new ArrayList<>(2);

    /**
     * 氛围光参数
     */
    @BindView
    RelightColorSeekBar atColorSeekBar;
    @BindView
    AdjustSeekBar atSoftnessSeekBar;
    @BindView
    AdjustSeekBar atLightnessSeekBar;
    @BindView
    LightSaturationSeekBar atSaturationSeekBar;
    /**
     * 记录当前一级菜单项
     */
    private MenuBean selectedMenu;
    /**
     * Menu that was selected before the current one. menuSelectListener sets it before any menu
     * handler runs, and the zoom decisions read it.
     */
    private MenuBean previousMenu;
    private EyeStickerAdapter eyeStickerAdapter;
    /**
     * 背景颜色
     */
    @BindView
    RelightColorSeekBar bgColorSeekBar;

    private BgColorAdapter bgColorAdapter;
    /**
     * Set once the face or catchlight handler has run its first face selection since the panel was
     * shown; onPanelHidden and resetState clear it.
     */
    private boolean guideBusy;
    /**
     * Set on the first entry to the background menu. That first entry enables a disabled scheme;
     * later entries only show the undo toast.
     */
    private boolean bgLightToggled;
    /**
     * Atmosphere counterpart of bgLightToggled, read and set by toggleAtmosphere.
     */
    private boolean atmosphereToggled;
    /**
     * Keeps the catchlight tip toast to one showing until resetState.
     */
    private boolean eyeTipShown;
    /**
     * Set when the panel is hidden after being visible. On the next menu refresh the current light
     * view fades once if an effect exists, and then the flag is cleared.
     */
    private boolean pendingRefresh;
    /**
     * Captured from the model on entering the atmosphere menu; refreshMenuPending passes it to
     * setControlModeActive.
     */
    private boolean atLightEnabled;
    /**
     * Only stores references. Views are created later by getPanelView and initControlAndSwitch.
     */
    public RelightManualPanel(ImageEditActivity activity, BaseCutoutEditor editMedia, EditRelightPanel relightPanel) {
        super();
        this.activity = activity;
        this.editMedia = editMedia;
        this.relightPanel = relightPanel;
    }

    /**
     * Re-applies the current model to the render; showPanel calls this after selecting a menu.
     */
    private void onModelChanged() {
        notifyEditorChanged();
    }
    private void refreshLightState() {
        // Skipped until the control view exists and the panel is visible. For the catchlight menu,
        // visibility follows the chosen sticker. For the other menus, light display is enabled
        // only when relightPanel reports type 1; otherwise all light display is turned off.
        if (controlView == null || !isPanelShown()) {
            return;
        }
        if (selectedMenu != null && selectedMenu.id == 3203) {
            updateEyeVisibility(false);
        } else {
            setLightEnabled(relightPanel.getRelightType() == 1);
        }
        // The current light view fades in only when the selected menu's scheme has an effect. For
        // example, on the face menu at least one face scheme must be counted by
        // effectiveFaceLightCount.
        boolean show = false;
        if (selectedMenu != null && selectedMenu.id == 3200) {
            if (relightModel != null) {
                show = relightModel.effectiveFaceLightCount() > 0;
            }
        } else if (selectedMenu != null && selectedMenu.id == 3203) {
            if (relightModel != null) {
                show = relightModel.effectiveEyelightCount() > 0;
            }
        } else if (selectedMenu != null && selectedMenu.id == 3202) {
            if (relightModel != null) {
                show = relightModel.hasAtmosphereLightEffect();
            }
        } else if (selectedMenu != null && selectedMenu.id == 3201) {
            if (relightModel != null) {
                show = relightModel.hasBgLightEffect();
            }
        }
        if (show) {
            controlView.fadeCurrentLightView();
        }
    }

    private void createSwitchViews() {
        // Runs once, because the left switch doubles as the created flag. Both switches are
        // centred horizontally in the ConstraintLayout root (0 is the parent id, -2 is wrap
        // content) and sit 11dp above the bottom bar. They are shifted 25dp left and right of
        // centre and stay invisible until the atmosphere menu shows them.
        if (leftAtSwitch != null) {
            return;
        }
        leftAtSwitch = new AtLightSwitchView(activity, true);
        leftAtSwitch.setImageResource(R.drawable.selector_relight_atmosphere_left);
        leftAtSwitch.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-2, -2);
        params.startToStart = 0;
        params.endToEnd = 0;
        params.bottomToTop = activity.bottomBar.getId();
        params.bottomMargin = ScreenUtils.dpToPx(11.0f);
        leftAtSwitch.setTranslationX(ScreenUtils.dpToPx(-25.0f));
        activity.rootView.addView(leftAtSwitch, params);
        rightAtSwitch = new AtLightSwitchView(activity, false);
        rightAtSwitch.setImageResource(R.drawable.selector_relight_atmosphere_right);
        rightAtSwitch.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams params1 = new ConstraintLayout.LayoutParams(-2, -2);
        params1.startToStart = 0;
        params1.endToEnd = 0;
        params1.bottomToTop = activity.bottomBar.getId();
        params1.bottomMargin = ScreenUtils.dpToPx(11.0f);
        rightAtSwitch.setTranslationX(ScreenUtils.dpToPx(25.0f));
        activity.rootView.addView(rightAtSwitch, params1);
        leftAtSwitch.setOnClickListener(leftAtClickListener);
        rightAtSwitch.setOnClickListener(rightAtClickListener);
        // Left is the default atmosphere light; syncAtLightControls and the click listeners expect
        // one switch to be selected.
        leftAtSwitch.setSelected(true);
    }

    private Runnable buildFaceSwitchAction() {
        // Must run before the loaders. It compares the old selected index with the model's before
        // overwriting selectedFaceIndex, which the loaders' refresh calls then read. A change
        // counts only when both indices are non-negative and differ: 0 to 1 counts, -1 to 0 does
        // not.
        boolean faceChanged = false;
        if (selectedFaceIndex >= 0 && relightModel.selectedFaceIdx >= 0 && selectedFaceIndex != relightModel.selectedFaceIdx) {
            faceChanged = true;
        }
        // When the model has no selected face, fall back to the first face chosen in this panel,
        // or -1 if there was none.
        selectedFaceIndex = relightModel.selectedFaceIdx;
        if (selectedFaceIndex < 0) {
            selectedFaceIndex = initialFaceIndex;
        }
        boolean isFaceSelect = isPanelShown() && selectedMenu != null && (selectedMenu.id == 3200 || selectedMenu.id == 3203);
        boolean changed = faceChanged;
        boolean faceOrEye = isFaceSelect;
        // The zoom and tip run later through the returned Runnable, after loadModelState has
        // refreshed every control, and only while the face or catchlight menu is visible. The tip
        // shows the face number 1-based, so index 1 appears as 2.
        return () -> {
            if (changed && faceOrEye) {
                focusFaceRect(selectedFaceIndex);
                String format = String.format(getString(R.string.switch_face), selectedFaceIndex + 1);
                activity.showTip(true, format);
            }
        };
    }

    private void initControlView() {
        // Created once and placed at the top of the control layout, full width and as tall as the
        // editor surface. setRenderSize reads the layout's width, so the layout must already be
        // measured. The view stays invisible until a menu shows it.
        if (controlView == null) {
            controlView = new RelightControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editMedia.getSurfaceHeight());
            lp.gravity = Gravity.TOP;
            activity.controlLayout.addView(controlView, lp);
            Size surfaceSize = editMedia.getRenderHelper().getImageSize();
            controlView.setTransformHelper(activity.getDisplayController());
            controlView.setRenderSize(activity.controlLayout.getWidth(), editMedia.getSurfaceHeight(), surfaceSize.getWidth(), surfaceSize.getHeight());
            controlView.setControlListener(controlListener);
            controlView.setTouchListener(controlTouchListener);
            controlView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean updateMenuUsedPro() {
        // Returns false and leaves every flag untouched until both the menus and the model exist.
        if (menuBeans == null || relightModel == null) {
            return false;
        }
        boolean anyPro = false;
        // Each flag is cleared before it is tested, so a removed effect also clears its badge.
        // Face is flagged by any scheme with an effect, and catchlight only by an active scheme
        // that uses a pro sticker. Background and atmosphere are flagged whenever their effect
        // exists. The method returns whether any flag ended up set.
        for (MenuBean bean : menuBeans) {
            bean.usedPro = false;
            if (bean.id == 3200) {
                for (FaceLightScheme s : relightModel.faceLightSchemes) {
                    if (s.hasEffect()) {
                        bean.usedPro = true;
                        anyPro = true;
                        break;
                    }
                }
            } else if (bean.id == 3203) {
                for (EyeLightScheme s : relightModel.eyeLightSchemes) {
                    if (s.hasEffect() && RelightPresetManager.getInstance().isProEyeSticker(s.eyelightID)) {
                        bean.usedPro = true;
                        anyPro = true;
                        break;
                    }
                }
            } else if (bean.id == 3201) {
                if (relightModel.hasBgLightEffect()) {
                    bean.usedPro = true;
                    anyPro = true;
                }
            } else if (bean.id == 3202) {
                if (relightModel.hasAtmosphereLightEffect()) {
                    bean.usedPro = true;
                    anyPro = true;
                }
            }
        }
        return anyPro;
    }

    private RelightControlView.LightPos buildFaceControlPoint() {
        // Builds the control-view anchor for the selected face, or returns null without a valid
        // selection. The rect is stretched upward by 20% of its height and clamped to 0..1. For
        // example, (0.3, 0.4, 0.5, 0.6) gets top 0.36 and centre (0.4, 0.48), and its larger side
        // 0.24 gives radius 0.12.
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (selectedFaceIndex < 0 || selectedFaceIndex >= faceInfos.size()) {
            return null;
        }
        FaceInfo faceInfo = faceInfos.get(selectedFaceIndex);
        RectF faceRect = new RectF(faceInfo.rect[0], faceInfo.rect[1], faceInfo.rect[2], faceInfo.rect[3]);
        faceRect.set(Math.max(faceRect.left, 0f),
                Math.max(faceRect.top - 0.2f * faceRect.height(), 0f),
                Math.min(faceRect.right, 1f),
                Math.min(faceRect.bottom, 1f));
        PointF faceCenter = new PointF(faceRect.centerX(), faceRect.centerY());
        float faceWidth = Math.max(faceRect.width(), faceRect.height());

        // Landmarks 8 and 24 are passed on as getLandmarkPoint returns them; landmarks 104 and 105
        // only feed the angle below.
        PointF leftEye = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 8);
        PointF rightEye = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 24);

        PointF eyeLeft = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 104);
        PointF eyeRight = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 105);

        Size surfaceSize = editMedia.getRenderHelper().getImageSize();

        // Scaled to image pixels so the angle reflects the real aspect ratio. In a 1000x2000
        // image, points (0.4, 0.5) and (0.6, 0.52) become (400, 1000) and (600, 1040), and
        // atan2(40, 200) gives about 11.3 degrees. In normalized units the same points would give
        // about 5.7.
        eyeLeft.set(eyeLeft.x * surfaceSize.getWidth(), eyeLeft.y * surfaceSize.getHeight());
        eyeRight.set(eyeRight.x * surfaceSize.getWidth(), eyeRight.y * surfaceSize.getHeight());

        float eyeLineDegree = (float) Math.toDegrees(Math.atan2(eyeRight.y - eyeLeft.y, eyeRight.x - eyeLeft.x));
        return RelightControlView.LightPos.createWithEye(
                faceCenter,
                faceWidth / 2f,
                leftEye,
                rightEye,
                eyeLineDegree,
                Color.parseColor("#735DF0"));
    }

    private void notifyEditorChanged() {
        // Every model write ends here: the effect is re-applied and a frame requested, so edits
        // show live while a control moves.
        relightPanel.applyEffect();
        relightPanel.requestRender();
    }

    private RelightControlView.LightPos buildFaceControlPointFallback() {
        // Same computation as buildFaceControlPoint. updateFacePoint uses this builder, and
        // updateEyePoint uses the other.
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (selectedFaceIndex < 0 || selectedFaceIndex >= faceInfos.size()) {
            return null;
        }
        FaceInfo faceInfo = faceInfos.get(selectedFaceIndex);
        RectF faceRect = new RectF(faceInfo.rect[0], faceInfo.rect[1], faceInfo.rect[2], faceInfo.rect[3]);
        faceRect.set(Math.max(faceRect.left, 0f),
                Math.max(faceRect.top - 0.2f * faceRect.height(), 0f),
                Math.min(faceRect.right, 1f),
                Math.min(faceRect.bottom, 1f));
        PointF faceCenter = new PointF(faceRect.centerX(), faceRect.centerY());
        float faceWidth = Math.max(faceRect.width(), faceRect.height());

        PointF leftEye = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 8);
        PointF rightEye = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 24);
        PointF eyeLeft = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 104);
        PointF eyeRight = FaceRectUtils.getLandmarkPoint(faceInfo.landmarks, 105);

        Size surfaceSize = editMedia.getRenderHelper().getImageSize();
        eyeLeft.set(eyeLeft.x * surfaceSize.getWidth(), eyeLeft.y * surfaceSize.getHeight());
        eyeRight.set(eyeRight.x * surfaceSize.getWidth(), eyeRight.y * surfaceSize.getHeight());

        float eyeLineDegree = (float) Math.toDegrees(Math.atan2(eyeRight.y - eyeLeft.y, eyeRight.x - eyeLeft.x));
        return RelightControlView.LightPos.createWithEye(
                faceCenter, faceWidth / 2f, leftEye, rightEye, eyeLineDegree, Color.parseColor("#735DF0"));
    }

    /**
     * 缩放到指定人脸区域
     */
    private void focusFaceRect(int index) {
        // Zooms to the face rect enlarged by a factor of 1.8, with a target scale of 3.0. An index
        // outside the face list does nothing.
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (index < faceInfos.size() && index >= 0) {
            FaceInfo faceInfo = faceInfos.get(index);
            float[] rect = faceInfo.rect;
            zoomToRect(GeometryUtil.scaleRect(new RectF(rect[0], rect[1], rect[2], rect[3]), 1.8f), 3.0f);
        }
    }

    /**
     * 缩放到指定区域
     */
    protected final void zoomToRect(RectF expandRect, float scaleTimes) {
        PhotoDisplayController photoController = activity.getDisplayController();
        // The viewport is copied from the render helper on first use, before the detach check, so
        // it is set even if no animation follows.
        if (!photoController.isViewportSet()) {
            int[] rect = editMedia.getRenderHelper().getViewport();
            photoController.setViewport(rect[0], rect[1], rect[2], rect[3]);
        }
        if (isPanelDetached()) {
            return;
        }
        // Hides the controls and blocks touch for the animation. finishFaceSelect lifts this only
        // when the callback reports a true result.
        beginFaceSelect();
        photoController.animateToRect(expandRect, scaleTimes, (result) -> {
            if (isPanelDetached()) {
                return;
            }
            // The render helper takes the animated vertices so the rendered image follows the
            // zoom, whatever the result.
            editMedia.getRenderHelper().setVertices(photoController.getVertices());
            if (result) {
                finishFaceSelect();
            }
        });
    }

    /**
     * 选择一级菜单，默认第一个
     */
    private void selectDefaultMenu() {
        // With no remembered menu the first position (face light) is selected; otherwise the
        // remembered menu is handed back to the adapter.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        } else {
            menuAdapter.selectItem(selectedMenu);
        }
    }

    private void toggleAtmosphere(boolean fromUser) {
        // On the first entry since the panel was shown, a disabled atmosphere scheme is switched
        // on with the current view-model values. Later entries leave it alone and show the undo
        // toast while it stays disabled. Either way, relightPanel and the menu badges are
        // refreshed.
        if (!atmosphereToggled) {
            atmosphereToggled = true;
            if (relightModel != null && relightModel.atmosphereLightScheme != null && relightModel.atmosphereLightScheme.disabled) {
                applyAtLightToModel();
            }
        } else if (relightModel != null && relightModel.atmosphereLightScheme != null && relightModel.atmosphereLightScheme.disabled) {
            showUndoToast();
        }
        refreshEditorState();
    }

    private void showAdjustPanel(View panel) {
        // Only the matching panel becomes visible and the other three become GONE; a view that is
        // none of them hides all four.
        faceAdjustPanel.setVisibility(faceAdjustPanel == panel ? View.VISIBLE : View.GONE);
        eyesAdjustPanel.setVisibility(eyesAdjustPanel == panel ? View.VISIBLE : View.GONE);
        backgroundAdjustPanel.setVisibility(backgroundAdjustPanel == panel ? View.VISIBLE : View.GONE);
        atmosphereAdjustPanel.setVisibility(atmosphereAdjustPanel == panel ? View.VISIBLE : View.GONE);
    }

    private void toggleBackground(boolean fromUser) {
        // Background counterpart of toggleAtmosphere. The first entry enables a disabled scheme
        // through applyBgLightToModel; later entries only show the toast while it stays disabled.
        if (!bgLightToggled) {
            bgLightToggled = true;
            if (relightModel != null && relightModel.bgLightScheme != null && !relightModel.bgLightScheme.enabled) {
                applyBgLightToModel();
            }
        } else if (relightModel != null && relightModel.bgLightScheme != null && !relightModel.bgLightScheme.enabled) {
            showUndoToast();
        }
        refreshEditorState();
    }

    private void showUndoToast() {
        ToastUtils.showAt(getString(R.string.p_relight_undo_toast), 0.6f);
    }

    private boolean startEyeFaceSelection() {
        // Returns false without doing anything once the first selection has run since the panel
        // was shown; onEyesMenu then does its lighter refresh. With no faces, the retry overlay
        // opens. With several faces and none chosen, the chooser opens. With exactly one face,
        // index 0 is selected. With several faces and a choice, that face is reselected if it is
        // still in range.
        if (guideBusy) {
            return false;
        }
        guideBusy = true;
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (faceInfos.isEmpty()) {
            showIdentifyHighlight();
        } else if (faceInfos.size() > 1 && selectedFaceIndex < 0) {
            showFaceChooser(faceInfos, false);
        } else if (faceInfos.size() == 1) {
            selectEyeFace(0);
        } else {
            if (selectedFaceIndex < faceInfos.size()) {
                selectEyeFace(selectedFaceIndex);
            }
        }
        return true;
    }

    private void showIdentifyHighlight() {
        // Builds the detection-failure overlay only when detection has finished and no overlay is
        // open. It highlights the cancel button, the relight switch, and the menu items at
        // positions 2 and 3. initMenus puts the atmosphere and background menus at those
        // positions.
        if (editMedia != null && editMedia.isDetectFinished() && identifyView == null) {
            activity.resetTransform();
            HighlightView highlightView = new IdentifyControlView(activity, true);
            HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
            builder.setTarget(activity.opCancelIv, HighlightView.HighlightShape.Rectangle);
            builder.setSizeRatio(0.69f);
            builder.setCornerRadius(ScreenUtils.dpToPx(6.0f));
            highlightView.addHighlight(builder.build());
            identifyView = (IdentifyControlView) highlightView;

            // The holder array lets the posted lambda store the two menu children for the click
            // listener further down. They are read after layout; until the post runs, both entries
            // are null.
            final View[] button = new View[2];
            menusRv.post(() -> {
                if (isPanelDetached() || identifyView == null) {
                    return;
                }
                button[0] = menusRv.getChildAt(2);
                button[1] = menusRv.getChildAt(3);

                HighlightView.HighlightBuilder builder6 = new HighlightView.HighlightBuilder();
                builder6.setTarget(button[0], HighlightView.HighlightShape.Circle);
                builder6.setSizeRatio(0.65f);
                identifyView.addHighlight(builder6.build());

                HighlightView.HighlightBuilder builder9 = new HighlightView.HighlightBuilder();
                builder9.setTarget(button[1], HighlightView.HighlightShape.Circle);
                builder9.setSizeRatio(0.65f);
                identifyView.addHighlight(builder9.build());
                identifyView.invalidate();
            });
            HighlightView.HighlightBuilder builder5 = new HighlightView.HighlightBuilder();
            builder5.setTarget(relightPanel.ivSwitch, HighlightView.HighlightShape.Rectangle);
            identifyView.addHighlight(builder5.build());
            // Image rect in display coordinates, shifted down by the surface's top offset, becomes
            // the identify area.
            RectF bounds = activity.displayController.getImageRect();
            bounds.offset(0, activity.getSurfaceTop());
            identifyView.setIdentifyRect(bounds);
            identifyView.setTipText(getString(R.string.image_identify_face_fail));
            identifyView.show();
            // Bottom margin is the bottom bar height, plus the status bar height, plus 10dp.
            int vOffset = activity.bottomBar.getHeight() + ScreenUtils.getStatusBarHeight(activity) + ScreenUtils.dpToPx(10.0f);
            identifyView.setBottomMargin(vOffset);
            // Clearing the field on dismiss lets the next call build a new overlay.
            identifyView.setOnDismissListener(() -> identifyView = null);
            identifyView.setOnHighlightClickListener((view) -> {
                if (view == activity.opCancelIv) {
                    EventReporter.report("relight2_faceid_0_back", "4.3.0");
                } else if (view == button[0]) {
                    EventReporter.report("relight2_faceid_0_atm", "4.3.0");
                } else if (view == button[1]) {
                    EventReporter.report("relight2_faceid_0_BG", "4.3.0");
                }
            });
            // 重试
            identifyView.findViewById(R.id.tv_identify).setOnClickListener(v -> {
                // Retries detection inside the framed rect; the outcome arrives in
                // onFaceIdentifyResult. The overlay is then dismissed, and the dismiss listener
                // clears identifyView.
                openFaceIdentify(identifyView.getFormatIdentifyRect());
                identifyView.dismiss();
                EventReporter.report("relight2_faceid_0_re", "4.3.0");
            });
        }
    }

    private boolean startFaceLightSelection() {
        // Face-light twin of startEyeFaceSelection; it ends in selectFace instead of
        // selectEyeFace.
        if (guideBusy) {
            return false;
        }
        guideBusy = true;
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (faceInfos.isEmpty()) {
            showIdentifyHighlight();
        } else if (faceInfos.size() > 1 && selectedFaceIndex < 0) {
            showFaceChooser(faceInfos, false);
        } else if (faceInfos.size() == 1) {
            selectFace(0);
        } else {
            if (selectedFaceIndex < faceInfos.size()) {
                selectFace(selectedFaceIndex);
            }
        }
        return true;
    }

    private void showFaceChooser(List<FaceInfo> faceInfos, boolean fromMultiFaceButton) {
        // The display transform is reset before the chooser opens. Face rects are extended upward
        // by 20% of their height without clamping, so (0.3, 0.4, 0.5, 0.6) gets top 0.36.
        // syncPersonMatrix later keeps the chooser in step with pans and zooms.
        activity.resetTransform();
        RectF[] rects = new RectF[faceInfos.size()];
        for (int i = 0; i < faceInfos.size(); i++) {
            FaceInfo info = faceInfos.get(i);
            float[] rect = info.rect;
            float diff = (rect[3] - rect[1]) * 0.2f;
            rects[i] = new RectF(rect[0], rect[1] - diff, rect[2], rect[3]);
        }
        int[] location = ScreenUtils.getLocationOnScreen(activity.surfaceLayout);
        Size imageSize = activity.displayController.getImageSize();
        float containerHeight = activity.displayController.containerHeight;
        float containerWidth = activity.displayController.containerWidth;

        // The frame rect is the image centred in its container, offset by the surface layout's
        // screen position. For example, a 900-wide image in a 1080-wide container starts 90px in.
        float x = location[0] + (containerWidth - imageSize.getWidth()) * 0.5f;
        float y = location[1] + (containerHeight - imageSize.getHeight()) * 0.5f;
        RectF validRect = new RectF(x, y, x + imageSize.getWidth(), y + imageSize.getHeight());

        personSelectView = new PersonSelectView(activity);
        PersonSelectView view = personSelectView;
        view.setFrameRect(validRect);
        view.setFaceType(true);
        view.setSelectRectIndex(selectedFaceIndex);
        view.setRects(rects);
        view.setEnableTouchListen(true);

        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder();
        builder.setTarget(activity.opCancelIv, HighlightView.HighlightShape.Rectangle);
        builder.setSizeRatio(0.69f);
        builder.setCornerRadius(ScreenUtils.dpToPx(6.0f));
        view.addHighlight(builder.build());
        view.invalidate();

        HighlightView.HighlightBuilder builderTutorial = new HighlightView.HighlightBuilder();
        builderTutorial.setTarget(activity.tutorialsIv, HighlightView.HighlightShape.Rectangle);
        builderTutorial.setSizeRatio(0.69f);
        builderTutorial.setCornerRadius(ScreenUtils.dpToPx(6.0f));
        builderTutorial.setClickable(false);
        view.addHighlight(builderTutorial.build());
        view.invalidate();

        // Only when the chooser is opened from the multi-face button are that button and the done
        // button added as highlights.
        if (fromMultiFaceButton) {
            HighlightView.HighlightBuilder operationBuilder = new HighlightView.HighlightBuilder();
            operationBuilder.setTarget(multiFaceIv, HighlightView.HighlightShape.Circle);
            operationBuilder.setSizeRatio(0.76f);
            view.addHighlight(operationBuilder.build());

            HighlightView.HighlightBuilder doneBuilder = new HighlightView.HighlightBuilder();
            doneBuilder.setTarget(activity.opDoneIv, HighlightView.HighlightShape.Rectangle);
            doneBuilder.setSizeRatio(0.69f);
            doneBuilder.setCornerRadius(ScreenUtils.dpToPx(6.0f));
            view.addHighlight(doneBuilder.build());
            view.invalidate();
        }
        view.show();

        // 提示文字
        TextView tipTv = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_edit_tip, null);
        tipTv.setText(getString(R.string.choose_face_tip));
        int[] bottomLocation = ScreenUtils.getLocationOnScreen(activity.bottomBar);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The tip sits 8dp below the bottom bar's top edge on screen.
        params.topMargin = bottomLocation[1] + ScreenUtils.dpToPx(8.0f);
        view.addView(tipTv, params);

        // Pan and pinch gestures on the chooser are forwarded to the activity's transform view; a
        // tapped face goes to onRectSelected.
        view.setHandleTouchListener(personSelectListener);
        view.setRectSelectListener((index) ->
                onRectSelected(index)
        );

        int[] loc = ScreenUtils.getLocationOnScreen(activity.surfaceLayout);
        // Touchable area: the surface layout's screen position and width, with the editor surface
        // height.
        RectF validR = new RectF(loc[0], loc[1], loc[0] + activity.surfaceLayout.getWidth(), loc[1] + editMedia.getSurfaceHeight());
        view.setValidRect(validR);
        // On dismiss the field is cleared. If the panel is still visible, the multi-face button is
        // deselected and shown again.
        view.setOnDismissListener(() -> {
            personSelectView = null;
            if (isPanelShown()) {
                multiFaceIv.setSelected(false);
                multiFaceIv.setVisibility(View.VISIBLE);
            }
        });

        // Selected marks the chooser as open for onMultiFaceClick. The button itself is visible
        // only if it opened the chooser. syncEditorMode then reports FACES, because the chooser is
        // shown.
        multiFaceIv.setSelected(true);
        multiFaceIv.setVisibility(fromMultiFaceButton ? View.VISIBLE : View.INVISIBLE);
        syncEditorMode();
    }

    private void checkFaceLightDisabled() {
        // Shows the undo toast when the selected face's scheme is missing or disabled; nothing
        // happens while no face is selected.
        if (currentFaceModel() == null) {
            return;
        }
        if (relightModel != null && (relightModel.selectedFaceLightScheme() == null || relightModel.selectedFaceLightScheme().disabled)) {
            showUndoToast();
        }
    }

    private void syncEditorMode() {
        // Passes the mode from currentEditorMode to relightPanel.applyTutorial.
        relightPanel.applyTutorial(currentEditorMode());
    }

    private boolean applyIntentFaceId() {
        // Selects a first-level menu requested through the feature intent key
        // relightImageManualId, at most once per panel instance. faceIdApplied is set before the
        // lookup, so an unknown id is not retried. Position 0 or a missing item returns false, and
        // showPanel falls back to selectDefaultMenu.
        if (faceIdApplied || activity.currentMedia == null || activity.currentMedia.featureIntent == null || activity.currentMedia.featureIntent.panelMap == null) {
            return false;
        }
        int menuId = -1;
        Object value = activity.currentMedia.featureIntent.panelMap.get("relightImageManualId");
        if (value instanceof Integer) {
            menuId = (Integer) value;
        }
        if (menuId < 0) {
            return false;
        }
        faceIdApplied = true;
        Pair result = menuAdapter.findItemById(menuId);
        if (result == null || (Integer) result.first <= 0) {
            return false;
        }
        menuAdapter.callSelectPosition((Integer) result.first);
        return true;
    }

    private void finishFaceSelect() {
        // Runs when a face zoom completes. It shows the catchlight or face controls after a
        // transform sync and saves the reached scale for refocusSavedFace. It then lifts the touch
        // blocks set in beginFaceSelect.
        if (selectedMenu != null && selectedMenu.id == 3203) {
            updateEyeVisibility(true);
        } else {
            setControlVisibility(true, true);
        }
        savedScrollOffset = activity.displayController.getScale();
        activity.rootView.setIntercept(false);
        if (editMedia != null) {
            editMedia.setTouchBlocked(false);
        }
    }

    private void showEyeLightTip() {
        // Once until resetState: briefly shows the light marker and toasts the catchlight hint.
        if (eyeTipShown) {
            return;
        }
        eyeTipShown = true;
        controlView.showLightTemporarily();
        String toast = getString(R.string.menu_prettify_eyes_light_tips);
        ToastUtils.show(toast);
    }

    /**
     * 开始选择人脸--移动到人脸位置
     */
    private void beginFaceSelect() {
        // 隐藏可用控件
        setControlShown(false);
        // Root interception and editor touch stay blocked until finishFaceSelect.
        activity.rootView.setIntercept(true);
        if (editMedia != null) {
            editMedia.setTouchBlocked(true);
        }
    }

    private void clearSavedOffset() {
        // Called on entering background or atmosphere. When the previous menu was face, catchlight
        // or none, the saved zoom scale is dropped and the display transform reset.
        boolean faceOrEyeMenu = previousMenu == null || previousMenu.id == 3200 || previousMenu.id == 3203;
        if (faceOrEyeMenu) {
            // 切换到其他二级菜单  恢复初始偏移量
            savedScrollOffset = -1.0f;
            activity.resetTransform();
        }
    }

    private boolean refocusSavedFace() {
        // Re-zooms to the selected face when the previous menu was background, atmosphere or none,
        // and the saved scale is unknown or differs from the current one by more than 0.2. With
        // 3.0 saved, a current 2.7 re-zooms but 2.9 does not. Returns true when a zoom started, so
        // callers skip their own visibility update.
        boolean savedMenu = previousMenu == null || previousMenu.id == 3201 || previousMenu.id == 3202;
        if (!savedMenu || selectedFaceIndex < 0) {
            return false;
        }
        float offset = activity.displayController.getScale();
        if (savedScrollOffset < 0 || Math.abs(offset - savedScrollOffset) > 0.2f) {
            focusFaceRect(selectedFaceIndex);
            return true;
        }
        return false;
    }

    private void scrollPanelIntoView(ScrollView scrollView) {
        // Plays once per scroll view. After layout it jumps to the bottom, and 400ms later it
        // smooth-scrolls back to the top if the panel is still shown.
        if (scrollView != null && !scrolledPanels.contains(scrollView)) {
            scrolledPanels.add(scrollView);
            scrollView.post(() -> {
                if (isPanelDetached()) {
                    return;
                }
                scrollView.scrollTo(0, scrollView.getHeight());
            });
            ThreadUtils.runOnUiDelayed(() -> {
                if (isActivityFinished()) {
                    return;
                }
                if (isPanelShown()) {
                    scrollView.smoothScrollTo(0, 0);
                }
            }, 400);
        }
    }

    private void checkLightSchemeOff() {
        // After a model load, shows the undo toast when the relight type is not 1, or when the
        // shown menu's scheme is missing or disabled. The catchlight menu is checked only through
        // the relight type.
        if (selectedMenu == null || !isPanelShown()) {
            return;
        }
        boolean off = relightPanel.getRelightType() != 1;
        if (!off) {
            if (selectedMenu.id == 3200) {
                FaceLightScheme scheme = relightModel.selectedFaceLightScheme();
                off = scheme == null || scheme.disabled;
            } else if (selectedMenu.id == 3201) {
                off = relightModel.bgLightScheme == null || !relightModel.bgLightScheme.enabled;
            } else if (selectedMenu.id == 3202) {
                off = relightModel.atmosphereLightScheme == null || relightModel.atmosphereLightScheme.disabled;
            }
        }
        if (off) {
            showUndoToast();
        }
    }

    private void setControlModeActive(boolean mode) {
        // Fades the atmosphere markers in or out; does nothing before the control view exists.
        if (controlView != null) {
            controlView.fadeAtLightViews(mode);
        }
    }

    private void ensureFaceIdentify() {
        // Opens the retry overlay when no faces are known; showIdentifyHighlight skips it if one
        // is already open.
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (faceInfos.isEmpty()) {
            showIdentifyHighlight();
        }
    }

    private void refreshAtLightPoints() {
        // Both atmosphere markers use the image centre (0.5, 0.5) with radius 0.5 as their anchor,
        // and their stored coordinates as light points. Mode 4 is the mode set for the atmosphere
        // menu. The active marker follows the selected switch: 0 for left, 1 for right.
        if (controlView == null) {
            return;
        }
        PointF leftPoint = new PointF(atLightModel.leftCoordinates[0], atLightModel.leftCoordinates[1]);
        RelightControlView.LightPos left = RelightControlView.LightPos.create(new PointF(0.5f, 0.5f), 0.5f, leftPoint, Color.parseColor("#735DF0"));
        PointF rightPoint = new PointF(atLightModel.rightCoordinates[0], atLightModel.rightCoordinates[1]);
        RelightControlView.LightPos right = RelightControlView.LightPos.create(new PointF(0.5f, 0.5f), 0.5f, rightPoint, Color.parseColor("#735DF0"));
        controlView.setAtLightPoss(Arrays.asList(left, right));
        controlView.setRelightMode(4);
        controlView.setAtLightIndex(isLeftAtSelected() ? 0 : 1);
    }

    private void refreshBgLightEffect() {
        // Background variant of the pending fade: after a re-show, the light view fades once if
        // the light effect is enabled. pendingRefresh is cleared even when nothing fades.
        boolean needRefresh = relightModel != null && relightModel.isEnableLightEffect();
        if (needRefresh && pendingRefresh) {
            controlView.fadeCurrentLightView();
        }
        pendingRefresh = false;
    }

    private void syncAtLightControls() {
        // Starts from the right light's values and overrides them when the left switch is
        // selected; softness is shared. Each bar position is the 0..1 value times the bar maximum,
        // truncated, so 0.355 with a maximum of 100 gives 35.
        float brightness = atLightModel.rightLightnessIntensity;
        int color = atLightModel.rightColor;
        float saturation = atLightModel.rightSatIntensity;
        if (isLeftAtSelected()) {
            brightness = atLightModel.leftLightnessIntensity;
            color = atLightModel.leftColor;
            saturation = atLightModel.leftSatIntensity;
        }
        int progress = (int) (atLightModel.softnessIntensity * atSoftnessSeekBar.getMax());
        atSoftnessSeekBar.setProgress(progress, false);
        progress = (int) (brightness * atLightnessSeekBar.getMax());
        atLightnessSeekBar.setProgress(progress, false);
        atColorSeekBar.setColor(color, false);
        atSaturationSeekBar.setBaseColor(color);
        atSaturationSeekBar.setProgress(saturation, false);
    }

    private void flushEyePending() {
        // Catchlight variant of the pending fade, keyed on effectiveEyelightCount; pendingRefresh
        // is cleared either way.
        boolean needRefresh = relightModel != null && relightModel.effectiveEyelightCount() > 0;
        if (needRefresh && pendingRefresh) {
            controlView.fadeCurrentLightView();
        }
        pendingRefresh = false;
    }

    private void updateAtLightColors() {
        // Each switch is tinted with its own colour, scaled first by its saturation and then by
        // its lightness.
        if (leftAtSwitch != null) {
            int color = ColorUtils.scaleColor(atLightModel.leftColor, atLightModel.leftSatIntensity);
            color = ColorUtils.scaleColor(color, atLightModel.leftLightnessIntensity);
            leftAtSwitch.setLightColor(color);
        }
        if (rightAtSwitch != null) {
            int color = ColorUtils.scaleColor(atLightModel.rightColor, atLightModel.rightSatIntensity);
            color = ColorUtils.scaleColor(color, atLightModel.rightLightnessIntensity);
            rightAtSwitch.setLightColor(color);
        }
    }

    private void flushFacePending() {
        // Face-light variant of the pending fade, keyed on effectiveFaceLightCount.
        boolean needRefresh = relightModel != null && relightModel.effectiveFaceLightCount() > 0;
        if (needRefresh && pendingRefresh) {
            controlView.fadeCurrentLightView();
        }
        pendingRefresh = false;
    }

    private void setAtIndicatorVisible(boolean visible) {
        // refreshAfterMenuChange shows the switches only while the atmosphere panel is shown, and
        // onPanelHidden hides them.
        if (leftAtSwitch != null) {
            leftAtSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (rightAtSwitch != null) {
            rightAtSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void refreshMenuPending() {
        // Runs the selected menu's pending step after a menu switch. For atmosphere, the markers
        // fade according to atLightEnabled.
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 3200) {
            flushFacePending();
        } else if (selectedMenu.id == 3203) {
            flushEyePending();
        } else if (selectedMenu.id == 3201) {
            refreshBgLightEffect();
        } else if (selectedMenu.id == 3202) {
            setControlModeActive(atLightEnabled);
        }
    }

    private void syncBgColorSelection() {
        // Non-negative ids select the matching preset; a negative id clears the list selection.
        int id = bgLightModel.colorId;
        if (id >= 0) {
            bgColorAdapter.selectColorId(id);
        } else {
            bgColorAdapter.clearSelection();
        }
    }

    private void updateBgLightPoint() {
        // Background marker anchored at the image centre with radius 0.5; mode 3 is the mode set
        // for the background menu.
        if (controlView == null) {
            return;
        }
        PointF displayCenter = new PointF(0.5f, 0.5f);
        PointF bgPoint = new PointF(bgLightModel.coordinates[0], bgLightModel.coordinates[1]);
        RelightControlView.LightPos pos = RelightControlView.LightPos.create(displayCenter, 0.5f, bgPoint, Color.parseColor("#735DF0"));
        controlView.setBgPos(pos);
        controlView.setRelightMode(3);
    }

    private void removeSwitchViews() {
        // Removes and forgets both switches, so createSwitchViews can build new ones.
        if (leftAtSwitch != null) {
            activity.rootView.removeView(leftAtSwitch);
            leftAtSwitch = null;
        }
        if (rightAtSwitch != null) {
            activity.rootView.removeView(rightAtSwitch);
            rightAtSwitch = null;
        }
    }

    private void syncBgMixControls() {
        // The bar position is mixIntensity times the bar maximum, truncated. The colour bar takes
        // the stored colour string through Color.parseColor.
        int progress = (int) (bgLightModel.mixIntensity * bgMixSeekBar.getMax());
        bgMixSeekBar.setProgress(progress, false);
        bgColorSeekBar.setColor(Color.parseColor(bgLightModel.color), false);
    }

    private void removeControlView() {
        // Removes and forgets the control view so initControlView can create a new one.
        if (controlView != null) {
            activity.controlLayout.removeView(controlView);
            controlView = null;
        }
    }

    private void openFaceIdentify(RectF identifyRect) {
        relightPanel.identifyFace(identifyRect, () -> onFaceIdentifyResult());
    }

    private void updateEyePoint() {
        // Catchlight marker. It uses the face anchor, and once the view model's coordinates have
        // been adjusted, they replace the default light point. It needs a valid selected face and
        // the control view; mode 2 is the catchlight mode.
        RelightControlView.LightPos pos = buildFaceControlPoint();
        if (pos != null && controlView != null) {
            EyeLightViewModel vm = currentEyeModel();
            if (vm.isAdjustCoordinates()) {
                pos.lightPoint = new PointF(vm.coordinates[0], vm.coordinates[1]);
            }
            controlView.setEyePos(pos);
            controlView.setRelightMode(2);
        }
    }

    private void setMultiFaceClick(boolean visible) {
        // Clicks pass through ClickThrottle. Hiding or resetting the panel removes the listener.
        if (!visible) {
            multiFaceIv.setOnClickListener(null);
            return;
        }
        multiFaceIv.setOnClickListener(v -> {
            if (ClickThrottle.isFastClick()) {
                return;
            }
            onMultiFaceClick();
        });
    }

    private void updateEyeVisibility(boolean smooth) {
        // The catchlight controls show only on the catchlight menu with a real sticker chosen. If
        // they should show and either the visibility changes or smooth is requested, the transform
        // is synced first so the marker lands on the zoomed image. Otherwise visibility is set
        // directly. Light display is enabled in both branches, and the control view must already
        // exist.
        EyeLightViewModel vm = currentEyeModel();
        boolean emptyEye = vm == null || vm.stickerBean == null || vm.stickerBean.isNoneBean();
        boolean eyeMenu = selectedMenu != null && selectedMenu.id == 3203;
        boolean target = !emptyEye && eyeMenu;
        boolean diff = target != controlView.isShown();
        if (target && (diff || smooth)) {
            boolean shown = target;
            refreshTransformThen((ignored) -> {
                setControlShown(shown);
                setLightEnabled(true);
            });
        } else {
            setControlShown(target);
            setLightEnabled(true);
        }
    }

    /**
     * 返回特定的眼神光参数实体类，如果不存在则创建
     *
     * @param index 人脸索引
     */
    private EyeLightViewModel getEyeModel(int index) {
        // Returns null for a negative index. Otherwise it finds the model by face index or appends
        // a new one, so each face keeps its catchlight settings across menu switches.
        if (index < 0) {
            return null;
        }
        for (EyeLightViewModel vm : eyeLightModels) {
            if (vm.index == index) {
                return vm;
            }
        }
        EyeLightViewModel vm = new EyeLightViewModel(index);
        eyeLightModels.add(vm);
        return vm;
    }

    private void onMultiFaceClick() {
        // While the chooser is open this only shows the controls; otherwise it opens the chooser
        // from the button and hides the controls.
        if (multiFaceIv.isSelected()) {
            setControlShown(true);
            return;
        }
        showFaceChooser(relightPanel.getFaceInfos(), true);
        setControlShown(false);
    }

    private void updateEyeMixVisibility() {
        // The strength bar becomes INVISIBLE, keeping its space, when no sticker or the none
        // sticker is chosen.
        EyeLightViewModel vm = currentEyeModel();
        boolean emptyEye = vm == null || vm.stickerBean == null || vm.stickerBean.isNoneBean();
        eyesMixSeekBar.setVisibility(emptyEye ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 返回特定的人脸打光参数实体类，如果不存在则创建
     *
     * @param index 人脸索引
     */
    private FaceLightViewModel getFaceModel(int index) {
        // Face-light twin of getEyeModel: null for a negative index, otherwise found by index or
        // appended.
        if (index < 0) {
            return null;
        }
        for (FaceLightViewModel vm : faceLightModels) {
            if (vm.index == index) {
                return vm;
            }
        }
        FaceLightViewModel vm = new FaceLightViewModel(index);
        faceLightModels.add(vm);
        return vm;
    }

    /**
     * 释放ButterKnife
     */
    void releaseButterKnife() {
        // Calls after the first do nothing, since unbinder is cleared.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    private void syncEyeMixSeekBar() {
        // Bar position is mixIntensity times the bar maximum, truncated; nothing changes with no
        // selected face.
        EyeLightViewModel vm = currentEyeModel();
        if (vm == null) {
            return;
        }
        int progress = (int) (vm.mixIntensity * eyesMixSeekBar.getMax());
        eyesMixSeekBar.setProgress(progress, false);
    }

    /**
     * 获取该人脸索引所对应的眼神光数据
     */
    private EyeLightViewModel currentEyeModel() {
        return getEyeModel(selectedFaceIndex);
    }

    /**
     * 初始化UI窗口
     */
    private void initSubviews() {
        // Runs once from getPanelView, after ButterKnife has bound the views these steps use.
        initMenus();
        initFaceControls();
        initEyeControls();
        initBgWidgets();
        initAtControls();
    }

    private void updateEyeSticker() {
        // Marks the face's sticker in the list, then updates the strength bar's visibility.
        EyeLightViewModel vm = currentEyeModel();
        if (vm != null) {
            eyeStickerAdapter.setSelectedSticker(vm.stickerBean);
        }
        updateEyeMixVisibility();
    }

    /**
     * 获取该人脸索引所对应的人脸打光数据
     */
    private FaceLightViewModel currentFaceModel() {
        return getFaceModel(selectedFaceIndex);
    }

    private void applyBgColors(List<RelightColorBean> colors) {
        // Called on the UI thread with the preset colours. When the adapter reports a default
        // colour, the background model takes its id and hex string, but the list shows no
        // selection.
        bgColorAdapter.setColors(colors);
        String color = bgColorAdapter.getDefaultColor();
        if (!TextUtils.isEmpty(color)) {
            bgLightModel.colorId = bgColorAdapter.getDefaultColorId();
            bgLightModel.color = color;
            bgColorAdapter.clearSelection();
        }
    }

    private void updateFacePoint() {
        // Face-light marker: the same steps as updateEyePoint, using the fallback builder and mode
        // 1.
        RelightControlView.LightPos pos = buildFaceControlPointFallback();
        if (pos != null && controlView != null) {
            FaceLightViewModel vm = currentFaceModel();
            if (vm.isAdjustCoordinates()) {
                pos.lightPoint = new PointF(vm.coordinates[0], vm.coordinates[1]);
            }
            controlView.setFacePos(pos);
            controlView.setRelightMode(1);
        }
    }

    /**
     * 切换菜单后刷新控制点、氛围光开关和光源显示
     */
    private void refreshAfterMenuChange() {
        // Runs after every menu handler. The atmosphere switches follow the panel visibility that
        // showAdjustPanel set.
        updatePointForMenu();
        setAtIndicatorVisible(atmosphereAdjustPanel.isShown());
        refreshMenuPending();
    }

    private void syncFaceSeekBars() {
        // Copies the four face values (0..1) into their bars as value times bar maximum,
        // truncated.
        FaceLightViewModel vm = currentFaceModel();
        if (vm == null) {
            return;
        }
        int progress = (int) (vm.mixIntensity * faceMixSeekBar.getMax());
        faceMixSeekBar.setProgress(progress, false);
        progress = (int) (vm.lightnessIntensity * faceLightnessSeekBar.getMax());
        faceLightnessSeekBar.setProgress(progress, false);
        progress = (int) (vm.vibranceIntensity * faceVibranceSeekBar.getMax());
        faceVibranceSeekBar.setProgress(progress, false);
        progress = (int) (vm.softnessIntensity * faceSoftnessSeekBar.getMax());
        faceSoftnessSeekBar.setProgress(progress, false);
    }

    private void syncBgColorSeekBar() {
        // Selects the preset whose hex string matches the colour bar's current colour.
        int progress = bgColorSeekBar.getColor();
        String hueColor = ColorUtils.toHexString(progress);
        bgColorAdapter.selectByColor(hueColor);
    }

    private void setAtCoordinates(float x, float y, float z) {
        // Writes the dragged position into whichever atmosphere light is selected, then pushes it
        // to the model.
        if (isLeftAtSelected()) {
            float[] coords = atLightModel.leftCoordinates;
            coords[0] = x;
            coords[1] = y;
            coords[2] = z;
        } else {
            float[] coords = atLightModel.rightCoordinates;
            coords[0] = x;
            coords[1] = y;
            coords[2] = z;
        }
        applyAtLightToModel();
    }

    private void updatePointForMenu() {
        // Dispatches by menu id to the matching marker update: 3200 face, 3203 catchlight, 3201
        // background, 3202 atmosphere, as assigned in initMenus.
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 3200) {
            updateFacePoint();
        } else if (selectedMenu.id == 3203) {
            updateEyePoint();
        } else if (selectedMenu.id == 3201) {
            updateBgLightPoint();
        } else if (selectedMenu.id == 3202) {
            refreshAtLightPoints();
        }
    }

    private void setBgCoordinates(float x, float y, float z) {
        // Stores the dragged background position and pushes it to the model, which also enables
        // the background scheme.
        bgLightModel.coordinates[0] = x;
        bgLightModel.coordinates[1] = y;
        bgLightModel.coordinates[2] = z;
        applyBgLightToModel();
    }

    private void setLightEnabled(boolean visible) {
        // Enabling turns on light display and the face location marker. Disabling turns both off
        // and also hides the light view.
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

    private void onFaceIdentifyResult() {
        // Outcome of a detection retry: no faces reopens the overlay, several faces open the
        // chooser, and exactly one is selected for the current menu.
        List<FaceInfo> faceInfos = relightPanel.getFaceInfos();
        if (faceInfos.isEmpty()) {
            showIdentifyHighlight();
        } else if (faceInfos.size() > 1) {
            showFaceChooser(faceInfos, false);
        } else {
            onRectSelected(0);
        }
        if (faceInfos.size() > 0) {
            EventReporter.report("relight2_faceid_0_re_Y", "4.3.0");
        }
    }

    private void onAtmosphereMenu(boolean fromUser) {
        // Shows the atmosphere panel and plays its scroll animation. It resets the face zoom when
        // leaving face or catchlight, hides the multi-face button, and loads the selected light's
        // values into the controls. atLightEnabled is captured before toggleAtmosphere may enable
        // the scheme.
        showAdjustPanel(atmosphereAdjustPanel);
        scrollPanelIntoView(atmosphereAdjustPanel);
        clearSavedOffset();
        setMultiFaceVisible(true);
        setControlShown(true);
        setLightEnabled(true);
        syncAtLightControls();
        updateAtLightColors();
        atLightEnabled = relightModel != null && relightModel.isEnableAtLightEffect();
        toggleAtmosphere(fromUser);
        syncEditorMode();
    }

    private void setControlShown(boolean visible) {
        // Plain visibility change with no transform sync.
        setControlVisibility(visible, false);
    }

    private void setEyeCoordinates(float x, float y, float z) {
        // Stores the dragged catchlight position for the selected face, then pushes it to the
        // model.
        EyeLightViewModel vm = currentEyeModel();
        if (vm == null) {
            return;
        }
        vm.coordinates[0] = x;
        vm.coordinates[1] = y;
        vm.coordinates[2] = z;
        applyEyeLightToModel();
    }

    private void onBackgroundMenu(boolean fromUser) {
        // Same setup as the atmosphere menu. The preset matching the colour bar is reselected
        // before toggleBackground may enable the scheme.
        showAdjustPanel(backgroundAdjustPanel);
        scrollPanelIntoView(backgroundAdjustPanel);
        clearSavedOffset();
        setMultiFaceVisible(true);
        setControlShown(true);
        setLightEnabled(true);
        syncBgMixControls();
        syncBgColorSeekBar();
        toggleBackground(fromUser);
    }

    private void setControlVisibility(boolean visible, boolean smooth) {
        // Only a smooth change from hidden to shown syncs the transform first; every other case
        // sets VISIBLE or INVISIBLE directly. Does nothing before the control view exists.
        if (controlView == null) {
            return;
        }
        boolean diff = visible != controlView.isShown();
        if (smooth && diff && visible) {
            refreshTransformThen((ignored) -> controlView.setVisibility(View.VISIBLE));
        } else {
            controlView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void selectEyeFace(int index) {
        // Stores the index and zooms to the face. It then refreshes the marker, bar and sticker,
        // writes the catchlight scheme and refreshes the editor state.
        setFaceIndex(index);
        focusFaceRect(selectedFaceIndex);
        updateEyePoint();
        syncEyeMixSeekBar();
        updateEyeSticker();
        applyEyeLightToModel();
        refreshEditorState();
    }

    private void onEyesMenu() {
        // The first call after a show runs face selection. Later calls refresh the sticker, open
        // the retry overlay if there are no faces, and either re-zoom to the saved face or update
        // control visibility directly.
        showAdjustPanel(eyesAdjustPanel);
        syncEyeMixSeekBar();
        setMultiFaceVisible(false);

        if (!startEyeFaceSelection()) {
            updateEyeSticker();
            ensureFaceIdentify();
            if (!refocusSavedFace()) {
                updateEyeVisibility(false);
            }
        }
        syncEditorMode();
    }

    private void setFaceCoordinates(float x, float y, float z) {
        FaceLightViewModel vm = currentFaceModel();
        if (vm == null) {
            return;
        }
        float[] coords = vm.coordinates;
        coords[0] = x;
        coords[1] = y;
        coords[2] = z;
        applyFaceLightToModel();
    }

    private void onFaceMenu() {
        // Like the catchlight menu, but the controls are shown at once and the undo toast appears
        // when the face scheme is off. Arriving from the catchlight menu without a re-zoom only
        // syncs the transform.
        showAdjustPanel(faceAdjustPanel);
        scrollPanelIntoView(faceAdjustPanel);
        syncFaceSeekBars();
        setMultiFaceVisible(false);
        setControlShown(true);
        setLightEnabled(true);

        if (!startFaceLightSelection()) {
            ensureFaceIdentify();
            checkFaceLightDisabled();
            if (!refocusSavedFace()) {
                if (previousMenu != null && previousMenu.id == 3203) {
                    refreshTransformThen(null);
                }
            }
        }
        syncEditorMode();
    }

    private void setMultiFaceVisible(boolean visible) {
        // true hides the multi-face button (GONE); false shows it only when more than one face was
        // detected.
        if (visible) {
            multiFaceIv.setVisibility(View.GONE);
        } else {
            boolean hasMore = relightPanel.getFaceInfos().size() > 1;
            multiFaceIv.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        }
    }

    private void selectFace(int index) {
        // Face-light twin of selectEyeFace.
        setFaceIndex(index);
        focusFaceRect(selectedFaceIndex);
        updateFacePoint();
        syncFaceSeekBars();
        applyFaceLightToModel();
        refreshEditorState();
    }

    private void onRectSelected(int index) {
        // A face chosen in the chooser or after a retry is applied to the face or catchlight menu
        // and ignored for the others.
        int id = selectedMenu.id;
        if (id == 3200) {
            selectFace(index);
        } else if (id == 3203) {
            selectEyeFace(index);
        }
    }

    /**
     * 同步人脸选择界面的变换矩阵
     */
    private void syncPersonMatrix() {
        // Keeps the chooser's face boxes aligned with the image while it is panned or zoomed.
        if (personSelectView != null) {
            personSelectView.setTransformMatrix(activity.displayController.getTransformMatrix());
        }
    }

    private void setFaceIndex(int index) {
        // initialFaceIndex keeps only the first index ever set.
        selectedFaceIndex = index;
        if (initialFaceIndex < 0) {
            initialFaceIndex = index;
        }
    }

    /**
     * 氛围光参数
     */
    private void initAtControls() {
        bindAtControls();
    }

    /**
     * 将氛围光参数写入模型
     */
    private void applyAtLightToModel() {
        // Writes both atmosphere lights and the shared softness, always enabling the scheme.
        // Coordinates are copied before LightDirUtil.multiply, so the view model's arrays are not
        // passed in. The face and ambient directions of each light get the same computed value.
        if (relightModel == null) {
            return;
        }
        AtmosphereLightScheme scheme = relightModel.atmosphereLightScheme;
        scheme.disabled = false;
        scheme.softness = atLightModel.softnessIntensity;

        AtmosphereLightSource leftLight = scheme.leftLightSource;
        leftLight.intensity = atLightModel.leftLightnessIntensity;
        // The light colour combines colour and saturation; oriColor keeps only the picked colour,
        // and loadAtLightState reads it back.
        leftLight.color = ColorUtils.toLightColor(atLightModel.leftColor, atLightModel.leftSatIntensity);
        leftLight.oriColor = ColorUtils.toOriColor(atLightModel.leftColor);
        float[] leftCoords = Arrays.copyOf(atLightModel.leftCoordinates, atLightModel.leftCoordinates.length);
        leftLight.faceLightDir = LightDirUtil.multiply(leftCoords, ATMOS_LIGHT_DIR);
        leftLight.ambientLightDir = LightDirUtil.multiply(leftCoords, ATMOS_LIGHT_DIR);

        AtmosphereLightSource rightLight = scheme.rightLightSource;
        rightLight.intensity = atLightModel.rightLightnessIntensity;
        rightLight.color = ColorUtils.toLightColor(atLightModel.rightColor, atLightModel.rightSatIntensity);
        rightLight.oriColor = ColorUtils.toOriColor(atLightModel.rightColor);
        float[] rightCoords = Arrays.copyOf(atLightModel.rightCoordinates, atLightModel.rightCoordinates.length);
        rightLight.faceLightDir = LightDirUtil.multiply(rightCoords, ATMOS_LIGHT_DIR);
        rightLight.ambientLightDir = LightDirUtil.multiply(rightCoords, ATMOS_LIGHT_DIR);
        notifyEditorChanged();
    }

    /**
     * 绑定氛围光SeekBar
     */
    private void bindAtControls() {
        // The atmosphere listeners write into whichever light the switches select.
        atColorSeekBar.setThumbResponse(true);
        atColorSeekBar.setOnChangeListener(atColorChangeListener);
        atColorSeekBar.setOnOperationListener(atColorOperationListener);
        atLightnessSeekBar.setSeekBarListener(atLightnessListener);
        atSoftnessSeekBar.setSeekBarListener(atSoftnessListener);
        atSaturationSeekBar.setOnSeekBarChangedListener(atSaturationListener);
    }

    private void applyBgLightToModel() {
        // Enables the background scheme and writes strength, colour string, direction and preset
        // id; the coordinates are copied before the sign vector is applied.
        if (relightModel == null) {
            return;
        }
        BgLightScheme scheme = relightModel.bgLightScheme;
        scheme.enabled = true;
        scheme.lightIntensity = bgLightModel.mixIntensity;
        scheme.colorStr = bgLightModel.color;
        scheme.direction = LightDirUtil.multiply(Arrays.copyOf(bgLightModel.coordinates, bgLightModel.coordinates.length), BG_LIGHT_DIR);
        scheme.bgColorId = bgLightModel.colorId;
        notifyEditorChanged();
    }

    private void initBgWidgets() {
        initBgColorRv();
        bindBgControls();
    }

    /**
     * 将眼神光参数写入模型
     */
    private void applyEyeLightToModel() {
        // selectedFaceIdx is written before selectedEyeLightScheme is read, so the returned scheme
        // belongs to the face being edited. A null sticker is stored as id -1.
        EyeLightViewModel vm = currentEyeModel();
        if (vm == null || relightModel == null) {
            return;
        }
        relightModel.selectedFaceIdx = selectedFaceIndex;
        EyeLightScheme scheme = relightModel.selectedEyeLightScheme();
        if (scheme == null) {
            return;
        }
        scheme.eyelightIntensity = vm.mixIntensity;
        scheme.eyelightID = vm.stickerBean != null ? vm.stickerBean.id : -1;
        scheme.eyelightPos = LightDirUtil.multiply(vm.coordinates, EYE_LIGHT_DIR);
        notifyEditorChanged();
    }

    private void initBgColorRv() {
        // Preset colours load on a background thread. Both the worker and the UI callback check
        // the activity state, so a finished activity never receives the list.
        bgColorAdapter = new BgColorAdapter();
        bgColorAdapter.setSelectListener(bgColorSelectListener);
        bgColorsRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) bgColorsRv.getItemAnimator()).setSupportsChangeAnimations(false);
        bgColorsRv.setAdapter(bgColorAdapter);
        ThreadUtils.runBackground(() -> {
            final List<RelightColorBean> colors = RelightPresetManager.getInstance().getBgColors();
            if (isActivityFinished()) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (isActivityFinished()) {
                    return;
                }
                applyBgColors(colors);
            });
        });
    }

    private void applyFaceLightToModel() {
        // Same ordering as applyEyeLightToModel; only the first light source of the scheme is
        // written. Lightness goes through GeometryUtil.lerp with bounds 0.5 and 1.7, and
        // loadFaceState maps the source intensity back with the same bounds.
        FaceLightViewModel vm = currentFaceModel();
        if (vm == null || relightModel == null) {
            return;
        }
        relightModel.selectedFaceIdx = selectedFaceIndex;
        FaceLightScheme scheme = relightModel.selectedFaceLightScheme();
        if (scheme == null) {
            return;
        }
        scheme.disabled = false;
        scheme.blendPercentage = vm.mixIntensity;
        scheme.vibrance = vm.vibranceIntensity;
        FaceLightDirectionalLightSource lightSource = scheme.lightSourceArray.get(0);
        lightSource.intensity = GeometryUtil.lerp(vm.lightnessIntensity, 0.5f, 1.7f);
        lightSource.softness = vm.softnessIntensity;
        lightSource.dir = LightDirUtil.multiply(vm.coordinates, ATMOS_LIGHT_DIR);
        notifyEditorChanged();
    }

    /**
     * 背景参数
     */
    private void bindBgControls() {
        bgColorSeekBar.setThumbResponse(true);
        bgColorSeekBar.setOnChangeListener(bgColorChangeListener);
        bgColorSeekBar.setOnOperationListener(bgColorOperationListener);
        bgMixSeekBar.setSeekBarListener(bgMixListener);
    }

    /**
     * 同步控制视图和人脸选择视图的变换，然后执行回调
     */
    private void refreshTransformThen(final androidx.core.util.Consumer<Object> callback) {
        // Without an editor nothing runs, not even the callback. Otherwise the control view is
        // aligned first, then the chooser, then the callback gets null.
        if (editMedia == null) {
            return;
        }
        refreshTransform();
        syncPersonMatrix();
        if (callback != null) {
            callback.accept(null);
        }
    }

    private void initEyeStickerRv() {
        // The sticker list loads on a background thread and reaches the adapter on the UI thread
        // unless the activity has finished.
        eyeStickerAdapter = new EyeStickerAdapter();
        eyeStickerAdapter.setSelectListener(eyeStickerSelectListener);
        eyeStickersRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        eyeStickersRv.setHasFixedSize(true);
        ((SimpleItemAnimator) eyeStickersRv.getItemAnimator()).setSupportsChangeAnimations(false);
        eyeStickersRv.setAdapter(eyeStickerAdapter);
        ThreadUtils.runBackground(() -> {
            final List<EyeStickerBean> stickers = RelightPresetManager.getInstance().getEyeStickers();
            if (isActivityFinished()) {
                return;
            }
            activity.runOnUiThread(() -> eyeStickerAdapter.setData(stickers));
        });
    }

    private void refreshEditorState() {
        // Called after each finished adjustment; relightPanel.onAdjustFinished runs before the pro
        // badges are recomputed.
        relightPanel.onAdjustFinished();
        refreshMenus();
    }

    private void initEyeControls() {
        initEyeStickerRv();
        eyesMixSeekBar.setSeekBarListener(eyeMixListener);
    }

    private void loadModelState() {
        // Order matters. The switch action is built first, because it compares and then overwrites
        // selectedFaceIndex, which the loaders' refresh calls read. Next, the four loaders fill
        // the view models. Then the toast and light state are decided from the loaded schemes, and
        // the zoom-and-tip action runs last.
        Runnable switchAction = buildFaceSwitchAction();
        loadFaceState();
        loadEyeState();
        loadBgLightState();
        loadAtLightState();
        checkLightSchemeOff();
        refreshLightState();
        refreshMenus();
        switchAction.run();
    }

    /**
     * 从模型读取氛围光参数
     */
    private void loadAtLightState() {
        // Reads the atmosphere scheme back: colour from oriColor, saturation from the combined
        // light colour, intensity, and coordinates from faceLightDir with the same sign vector.
        // The visible controls refresh only while the atmosphere menu is shown.
        AtmosphereLightScheme scheme = relightModel.atmosphereLightScheme;
        if (scheme == null) {
            return;
        }
        atLightModel.softnessIntensity = scheme.softness;
        AtmosphereLightSource leftLight = scheme.leftLightSource;
        atLightModel.leftColor = ColorUtils.fromOriColor(leftLight.oriColor);
        atLightModel.leftSatIntensity = ColorUtils.getSaturation(leftLight.color);
        atLightModel.leftLightnessIntensity = leftLight.intensity;
        atLightModel.setLeftCoordinates(LightDirUtil.multiply(leftLight.faceLightDir, ATMOS_LIGHT_DIR));
        AtmosphereLightSource rightLight = scheme.rightLightSource;
        atLightModel.rightColor = ColorUtils.fromOriColor(rightLight.oriColor);
        atLightModel.rightSatIntensity = ColorUtils.getSaturation(rightLight.color);
        atLightModel.rightLightnessIntensity = rightLight.intensity;
        atLightModel.setRightCoordinates(LightDirUtil.multiply(rightLight.faceLightDir, ATMOS_LIGHT_DIR));
        if (selectedMenu != null && selectedMenu.id == 3202 && isPanelShown()) {
            syncAtLightControls();
            updateAtLightColors();
            refreshAtLightPoints();
        }
    }

    private void initFaceControls() {
        bindFaceControls();
    }

    private void bindFaceControls() {
        faceMixSeekBar.setSeekBarListener(faceMixListener);
        faceLightnessSeekBar.setSeekBarListener(faceLightnessListener);
        faceVibranceSeekBar.setSeekBarListener(faceVibranceListener);
        faceSoftnessSeekBar.setSeekBarListener(faceSoftnessListener);
    }

    /**
     * 从模型读取背景光参数
     */
    private void loadBgLightState() {
        // Reads strength, colour string, preset id and direction, applying the same sign vector
        // used when saving. The controls refresh only while the background menu is shown.
        BgLightScheme scheme = relightModel.bgLightScheme;
        if (scheme == null) {
            return;
        }
        bgLightModel.color = scheme.colorStr;
        bgLightModel.setCoordinates(LightDirUtil.multiply(scheme.direction, BG_LIGHT_DIR));
        bgLightModel.mixIntensity = scheme.lightIntensity;
        bgLightModel.colorId = scheme.bgColorId;
        if (selectedMenu != null && selectedMenu.id == 3201 && isPanelShown()) {
            syncBgMixControls();
            updateBgLightPoint();
            syncBgColorSelection();
        }
    }

    private void initMenus() {
        // Menu order is face, catchlight, atmosphere, background, and showIdentifyHighlight relies
        // on positions 2 and 3. The catchlight entry uses the constructor without the boolean that
        // the other three pass.
        menuBeans = new ArrayList<>(4);
        menuBeans.add(new MenuBean(3200, getString(R.string.p_relight_face), R.drawable.selector_relight_face_menu, true, "face"));
        menuBeans.add(new MenuBean(3203, getString(R.string.p_relight_catchlight), R.drawable.selector_relight_eyes, "catchlight"));
        menuBeans.add(new MenuBean(3202, getString(R.string.p_relight_atmosphere), R.drawable.selector_relight_atmosphere_menu, true, "atmosphere"));
        menuBeans.add(new MenuBean(3201, getString(R.string.p_relight_background), R.drawable.xt_selector_relight_background_menu, true, "background"));
        menuAdapter = new RelightMenuAdapter();
        menuAdapter.setShowProTag(true);
        menuAdapter.setSelectable(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        menusRv.setAdapter(menuAdapter);
    }

    /**
     * 从模型读取眼神光参数
     */
    private void loadEyeState() {
        // Fills one view model per scheme index, creating missing ones, and resolves each
        // catchlight id back to its sticker bean. The controls refresh only while the catchlight
        // menu is shown.
        List<EyeLightScheme> schemes = relightModel.eyeLightSchemes;
        if (schemes == null || schemes.isEmpty()) {
            return;
        }
        for (int i = 0; i < schemes.size(); i++) {
            EyeLightViewModel vm = getEyeModel(i);
            if (vm == null) {
                continue;
            }
            EyeLightScheme s = schemes.get(i);
            vm.stickerBean = RelightPresetManager.getInstance().getEyeSticker(s.eyelightID);
            vm.mixIntensity = s.eyelightIntensity;
            vm.setCoordinates(LightDirUtil.multiply(s.eyelightPos, EYE_LIGHT_DIR));
        }
        if (selectedMenu != null && selectedMenu.id == 3203 && isPanelShown()) {
            updateEyeSticker();
            updateEyeVisibility(false);
            syncEyeMixSeekBar();
            updateEyePoint();
        }
    }

    private boolean isLeftAtSelected() {
        // False before the switches exist, so atmosphere edits made then go to the right light.
        return leftAtSwitch != null && leftAtSwitch.isSelected();
    }

    /**
     * 从模型读取人脸光参数
     */
    private void loadFaceState() {
        // Fills one view model per scheme from its first light source, mapping intensity from
        // 0.5..1.7 to 0..1. The controls refresh only while the face menu is shown.
        List<FaceLightScheme> schemes = relightModel.faceLightSchemes;
        if (schemes == null || schemes.isEmpty()) {
            return;
        }
        for (int i = 0; i < schemes.size(); i++) {
            FaceLightViewModel vm = getFaceModel(i);
            if (vm == null) {
                continue;
            }
            FaceLightScheme s = schemes.get(i);
            FaceLightDirectionalLightSource source = s.lightSourceArray.get(0);
            vm.disable = s.disabled;
            vm.mixIntensity = s.blendPercentage;
            vm.vibranceIntensity = s.vibrance;
            vm.lightnessIntensity = GeometryUtil.mapRange(source.intensity, 0.5f, 1.7f, 0.0f, 1.0f);
            vm.softnessIntensity = source.softness;
            vm.setCoordinates(LightDirUtil.multiply(source.dir, ATMOS_LIGHT_DIR));
        }
        if (selectedMenu != null && selectedMenu.id == 3200 && isPanelShown()) {
            syncFaceSeekBars();
            updateFacePoint();
        }
    }

    /**
     * 面板是否打开，即可见，可调节
     */
    public boolean isPanelShown() {
        // True only after inflation, while the panel view and all its ancestors are visible.
        return panelView != null && panelView.isShown();
    }

    /**
     * 面板是否已不可用
     */
    public boolean isPanelDetached() {
        // True when the activity is gone, the panel view is not inflated, or the owning panel is
        // not showing. Posted and animation callbacks check it before touching views.
        return activity == null || activity.isFinishing() || activity.isDestroyed() || panelView == null || relightPanel == null || !relightPanel.isShowing();
    }

    void showPanel() {
        // Made visible first, so isPanelShown holds true during the menu handler that the
        // selection below triggers.
        panelView.setVisibility(View.VISIBLE);
        if (!applyIntentFaceId()) {
            selectDefaultMenu();
        }
        setMultiFaceClick(true);
        onModelChanged();
        relightPanel.notifyStepChanged();
    }

    /**
     * 返回当前activity是否关闭
     */
    public boolean isActivityFinished() {
        // Async loaders check this before handing results to the UI.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 按图像当前位置同步控制视图的缩放与平移
     */
    public void refreshTransform() {
        // Fits the control view over the image's current on-screen quad, reading vertices 0 and 1
        // as one corner and 4 and 5 as the opposite one. Scale is the displayed size over the
        // render size, and the translation moves the view's centre to the quad centre. Corners
        // (100, 200) and (700, 1000) with a 600x800 render give scale 1 and centre (400, 600).
        if (controlView == null || isPanelDetached()) {
            return;
        }
        float[] mat = activity.displayController.getVertices().clone();
        float leftTopX = mat[0];
        float leftTopY = mat[1];
        float rightBottomX = mat[4];
        float rightBottomY = mat[5];
        float doneWidth = rightBottomX - leftTopX;
        float doneHeight = rightBottomY - leftTopY;
        int realWidth = controlView.getRenderWidth();
        int realHeight = controlView.getRenderHeight();

        float centerX = leftTopX + doneWidth / 2f;
        float centerY = leftTopY + doneHeight / 2f;
        float x = centerX - controlView.getCenterX();
        float y = centerY - controlView.getCenterY();

        float scaleX = doneWidth / realWidth;
        float scaleY = doneHeight / realHeight;

        controlView.setScaleX(scaleX);
        controlView.setScaleY(scaleY);
        controlView.setTranslationX(x);
        controlView.setTranslationY(y);
    }

    public boolean hasMenuId(int id) {
        // False until getPanelView has built the menus.
        if (menuBeans == null) {
            return false;
        }
        for (MenuBean b : menuBeans) {
            if (b.id == id) {
                return true;
            }
        }
        return false;
    }

    public String getString(int id) {
        // Returns empty text once the activity reference is gone.
        return activity != null ? activity.getResources().getString(id) : "";
    }

    PanelType currentEditorMode() {
        // An open chooser takes priority; the background menu and no menu both return null.
        if (personSelectView != null && personSelectView.isShown()) {
            return PanelType.FACES;
        }
        if (selectedMenu == null) {
            return null;
        }
        if (selectedMenu.id == 3200) {
            return PanelType.FACE_LIGHT;
        }
        if (selectedMenu.id == 3203) {
            return PanelType.CATCHLIGHT;
        }
        if (selectedMenu.id == 3202) {
            return PanelType.ATMOSPHERE_LIGHT;
        }
        return null;
    }

    void resetState() {
        // Full teardown; panelView must exist, because onPanelHidden uses it. It removes the
        // control view and switches, drops the multi-face listener, and forgets the menus, face
        // indices and one-shot flags, so the next show falls back to the first menu.
        onPanelHidden();
        removeControlView();
        removeSwitchViews();
        setMultiFaceVisible(true);
        setMultiFaceClick(false);
        selectedMenu = null;
        previousMenu = null;
        selectedFaceIndex = -1;
        initialFaceIndex = -1;
        guideBusy = false;
        bgLightToggled = false;
        atmosphereToggled = false;
        eyeTipShown = false;
        pendingRefresh = false;
    }

    void initControlAndSwitch() {
        // Must run before a menu is shown, since most handlers silently skip their work without
        // the control view.
        initControlView();
        createSwitchViews();
    }

    void onEditorRefresh() {
        // Recomputes the pro badges and redraws the sticker list.
        refreshMenus();
        if (eyeStickerAdapter != null) {
            eyeStickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * previousMenu is captured before the handler runs, because the handlers' zoom decisions read
     * it. The shared marker, switch and pending-refresh step then runs for every menu.
     */
    private final SelectAdapter.MenuSelectListener<MenuBean> menuSelectListener = (position, item, fromUser) -> {
        previousMenu = selectedMenu;
        selectedMenu = item;
        switch (item.id) {
            case 3200:
                onFaceMenu();
                EventReporter.report("relight2_manual_face_clicktimes", "4.6.0");
                break;
            case 3201:
                onBackgroundMenu(fromUser);
                EventReporter.report("relight2_manual_bg_clicktimes", "4.6.0");
                break;
            case 3202:
                onAtmosphereMenu(fromUser);
                EventReporter.report("relight2_manual_atmos_clicktimes", "4.6.0");
                break;
            case 3203:
                onEyesMenu();
                EventReporter.report("relight2_manual_eyes_clicktimes", "4.6.0");
                break;
            default:
                break;
        }
        refreshAfterMenuChange();
        return true;
    };

    /**
     * Moves forwarded to the transform view are followed by a transform sync, so the chooser and
     * control view track the image.
     */
    private final PersonSelectView.HandleTouchListener personSelectListener = new PersonSelectView.HandleTouchListener() {
        @Override
        public void onSingleDown(MotionEvent ev) {
            activity.transformView.handleSingleDown(ev);
        }

        @Override
        public void onMultiDown(MotionEvent ev) {
            activity.transformView.handleMultiDown(ev);
        }

        @Override
        public void onSingleUp(MotionEvent ev) {
            activity.transformView.handleSingleUp(ev);
        }

        @Override
        public void onMultiUp(MotionEvent ev) {
            activity.transformView.handleMultiUp(ev);
        }

        @Override
        public void onSingleMove(MotionEvent ev) {
            activity.transformView.handleSingleMove(ev);
            refreshTransformThen(null);
        }

        @Override
        public void onMultiMove(MotionEvent ev) {
            activity.transformView.handleMultiMove(ev);
            refreshTransformThen(null);
        }
    };

    private final RelightControlView.TouchListener controlTouchListener = new RelightControlView.TouchListener() {
        // Hides the face location marker while a light is dragged and restores its earlier state
        // on touch end; cancel does not restore it.
        private boolean showFaceLocBeforeTouch = false;

        @Override
        public void onTouchEnd(MotionEvent event) {
            if (controlView != null) {
                controlView.setShowFaceLoc(showFaceLocBeforeTouch);
            }
        }

        @Override
        public void onTouchMove(MotionEvent event) {
        }

        @Override
        public void onTouchCancel(MotionEvent event) {
        }

        @Override
        public void onTouchStart(MotionEvent event) {
            if (controlView != null) {
                showFaceLocBeforeTouch = controlView.isShowFaceLoc();
                controlView.setShowFaceLoc(false);
            }
        }
    };

    private final RelightControlView.ControlListener controlListener = new RelightControlView.ControlListener() {
        // With pendingRestore, onAdjustEnd re-enables light display only after a drag has begun. A
        // drag start marks the activity as adjusting and disables relightPanel's switch, and
        // onLightHide lifts both. Light position callbacks go straight to the set-coordinates
        // methods.
        private boolean pendingRestore;

        @Override
        public void onAdjustEnd() {
            if (pendingRestore) {
                pendingRestore = false;
                setLightEnabled(true);
            }
        }

        @Override
        public void onAdjustStart() {
            activity.setAdjusting(true);
            relightPanel.setSwitchEnabled(false);
            pendingRestore = true;
        }

        @Override
        public void onAdjustHold() {
            refreshTransformThen(null);
        }

        @Override
        public void onAdjustRelease() {
            refreshEditorState();
        }

        @Override
        public void onFaceLightChanged(float x, float y, float z) {
            setFaceCoordinates(x, y, z);
        }

        @Override
        public void onEyeLightChanged(float x, float y, float z) {
            setEyeCoordinates(x, y, z);
        }

        @Override
        public void onBgLightChanged(float x, float y, float z) {
            setBgCoordinates(x, y, z);
        }

        @Override
        public void onLightHide() {
            activity.setAdjusting(false);
            relightPanel.setSwitchEnabled(true);
        }

        @Override
        public void onAtLightChanged(float x, float y, float z) {
            setAtCoordinates(x, y, z);
        }
    };

    /**
     * Slider pattern shared by the listeners below: progress over maximum becomes a 0..1 value, so
     * 35 of 100 gives 0.35. The value is written to the model on every change, and releasing the
     * thumb clears adjusting and runs refreshEditorState.
     */
    private final AdjustSeekBar.AdjustSeekBarListener faceMixListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            FaceLightViewModel vm = currentFaceModel();
            if (vm == null) {
                return;
            }
            vm.mixIntensity = 1f * progress / seekBar.getMax();
            applyFaceLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener faceLightnessListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Lightness is stored as 0..1; applyFaceLightToModel maps it onto the 0.5..1.7 light
            // intensity.
            FaceLightViewModel vm = currentFaceModel();
            if (vm == null) {
                return;
            }
            vm.lightnessIntensity = 1f * progress / seekBar.getMax();
            applyFaceLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener faceVibranceListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Vibrance goes to the scheme unchanged as a 0..1 value.
            FaceLightViewModel vm = currentFaceModel();
            if (vm == null) {
                return;
            }
            vm.vibranceIntensity = 1f * progress / seekBar.getMax();
            applyFaceLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener faceSoftnessListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Softness goes to the first light source unchanged.
            FaceLightViewModel vm = currentFaceModel();
            if (vm == null) {
                return;
            }
            vm.softnessIntensity = 1f * progress / seekBar.getMax();
            applyFaceLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final SelectAdapter.MenuSelectListener<EyeStickerBean> eyeStickerSelectListener = (position, item, fromUser) -> {
        // Scrolls the picked sticker to the middle. The none sticker is stored as null, which
        // applyEyeLightToModel writes as id -1. Visibility, the one-time tip and the report follow
        // even with no selected face, and the report is skipped for none.
        eyeStickersRv.smoothScrollToMiddle(position);
        EyeLightViewModel vm = currentEyeModel();
        if (vm != null) {
            if (item.isNoneBean()) {
                item = null;
            }
            vm.stickerBean = item;
            applyEyeLightToModel();
            refreshEditorState();
        }
        updateEyeMixVisibility();
        updateEyeVisibility(false);
        showEyeLightTip();
        if (item != null) {
            EventReporter.report("relight_catchlight_" + item.id, "4.3.0");
        }
        return true;
    };

    private final AdjustSeekBar.AdjustSeekBarListener eyeMixListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Catchlight strength for the selected face only; other faces keep theirs.
            EyeLightViewModel vm = currentEyeModel();
            if (vm == null) {
                return;
            }
            vm.mixIntensity = 1f * progress / seekBar.getMax();
            applyEyeLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final SelectAdapter.MenuSelectListener<RelightBaseBean> bgColorSelectListener = (position, item, fromUser) -> {
        // A tapped preset is cast to RelightColorBean. Its hex string and id go to the model, and
        // the colour bar and marker are updated before the scheme is written.
        RelightColorBean bean = (RelightColorBean) item;
        bgLightModel.color = bean.color;
        bgLightModel.colorId = bean.id;
        bgColorSeekBar.setColor(Color.parseColor(bean.color), false);
        updateBgLightPoint();
        applyBgLightToModel();
        refreshEditorState();
        return true;
    };

    private final RelightColorSeekBar.ChangeListener bgColorChangeListener = (seekBar, progress, fromUser) -> {
        // The bar reports a colour int, stored as a hex string. Only user drags reselect a
        // matching preset, but every change is written to the model.
        String color = ColorUtils.toHexString(progress);
        bgLightModel.color = color;
        if (fromUser) {
            bgColorAdapter.selectByColor(color);
        }
        applyBgLightToModel();
    };

    private final RelightColorSeekBar.OperationListener bgColorOperationListener = new RelightColorSeekBar.OperationListener() {
        @Override
        public void onOperationStart(RelightColorSeekBar seekBar, int progress) {
            // A bar drag first keeps the currently selected preset id in the model, then clears
            // the list selection.
            bgLightModel.colorId = bgColorAdapter.getSelectedColorId();
            bgColorAdapter.clearSelection();
        }

        @Override
        public void onOperationEnd(RelightColorSeekBar seekBar, int progress) {
            refreshEditorState();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener bgMixListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Background strength is shared by all faces.
            bgLightModel.mixIntensity = 1f * progress / seekBar.getMax();
            applyBgLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final View.OnClickListener leftAtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the already selected switch does nothing. Otherwise the selection moves to
            // the left light, and the markers, fade and controls follow it.
            if (leftAtSwitch.isSelected()) {
                return;
            }
            leftAtSwitch.setSelected(true);
            rightAtSwitch.setSelected(false);
            refreshAtLightPoints();
            setControlModeActive(true);
            syncAtLightControls();
        }
    };

    private final View.OnClickListener rightAtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Right-light twin of the left listener.
            if (rightAtSwitch.isSelected()) {
                return;
            }
            leftAtSwitch.setSelected(false);
            rightAtSwitch.setSelected(true);
            refreshAtLightPoints();
            setControlModeActive(true);
            syncAtLightControls();
        }
    };

    private final RelightColorSeekBar.ChangeListener atColorChangeListener = (seekBar, color, fromUser) -> {
        // The colour goes to the selected light, becomes the saturation bar's base, retints the
        // switches and is written to the model.
        if (isLeftAtSelected()) {
            atLightModel.leftColor = color;
        } else {
            atLightModel.rightColor = color;
        }
        atSaturationSeekBar.setBaseColor(color);
        updateAtLightColors();
        applyAtLightToModel();
    };

    private final RelightColorSeekBar.OperationListener atColorOperationListener = new RelightColorSeekBar.OperationListener() {
        @Override
        public void onOperationStart(RelightColorSeekBar seekBar, int progress) {
            activity.setAdjusting(true);
        }

        @Override
        public void onOperationEnd(RelightColorSeekBar seekBar, int progress) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener atLightnessListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Lightness applies to the selected light only, and the switch tint follows it.
            if (isLeftAtSelected()) {
                atLightModel.leftLightnessIntensity = 1f * progress / seekBar.getMax();
            } else {
                atLightModel.rightLightnessIntensity = 1f * progress / seekBar.getMax();
            }
            updateAtLightColors();
            applyAtLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final AdjustSeekBar.AdjustSeekBarListener atSoftnessListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Softness is shared by both atmosphere lights.
            atLightModel.softnessIntensity = 1f * progress / seekBar.getMax();
            applyAtLightToModel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            refreshEditorState();
        }
    };

    private final LightSaturationSeekBar.OnSeekBarChangedListener atSaturationListener = new LightSaturationSeekBar.OnSeekBarChangedListener() {
        @Override
        public void onStopTrackingTouch(LightSaturationSeekBar seekBar, int progress) {
            activity.setAdjusting(false);
            refreshEditorState();
        }

        @Override
        public void onProgressChanged(LightSaturationSeekBar seekBar, int progress, boolean fromUser) {
            // Saturation is read from seekBar.getProgress() rather than from the int argument, and
            // stored on the selected light.
            if (isLeftAtSelected()) {
                atLightModel.leftSatIntensity = seekBar.getProgress();
            } else {
                atLightModel.rightSatIntensity = seekBar.getProgress();
            }
            updateAtLightColors();
            applyAtLightToModel();
        }

        @Override
        public void onStartTrackingTouch(LightSaturationSeekBar seekBar, int progress) {
            activity.setAdjusting(true);
        }
    };

    public void setModel(RelightManualModel model) {
        // Replacing the model reloads every view model and refreshes the controls of the visible
        // menu; the loaders read the model directly.
        relightModel = model;
        loadModelState();
    }

    void onPanelHidden() {
        // Records whether the panel was visible before hiding it. A re-show then gets one pending
        // fade. The atmosphere first-entry flag survives only when the panel was already hidden,
        // so each real show can re-enable a disabled atmosphere scheme once.
        boolean wasShown = isPanelShown();
        panelView.setVisibility(View.GONE);
        setControlShown(false);
        setAtIndicatorVisible(false);
        setMultiFaceVisible(true);
        setMultiFaceClick(false);
        guideBusy = false;
        pendingRefresh = wasShown;
        atmosphereToggled = !wasShown && atmosphereToggled;
        bgLightToggled = !wasShown && atmosphereToggled;
    }

    void updateTransform() {
        // Public hook that only syncs the control view and chooser transforms.
        refreshTransformThen(null);
    }

    void refreshMenus() {
        updateMenuUsedPro();
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    View getPanelView() {
        // Inflates once and starts hidden. The annotated fields are bound before initSubviews uses
        // them, and later calls return the same view.
        if (panelView != null) {
            return panelView;
        }
        panelView = LayoutInflater.from(activity).inflate(R.layout.panel_relight_manual, null);
        panelView.setVisibility(View.GONE);
        unbinder = ButterKnife.bind(this, panelView);
        initSubviews();
        return panelView;
    }

    void syncTransform() {
        // Same transform sync as updateTransform.
        refreshTransformThen(null);
    }

}
